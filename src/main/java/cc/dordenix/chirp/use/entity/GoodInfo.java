/*
 * Groups devices under one category: a category id and name plus a list of GoodDetailInfo entries,
 * each with an id, internal model, name, picture and manual. Both levels are filled through
 * setters; only the category name, the device list, and each device's id, name and picture can be
 * read back.
 */
package cc.dordenix.chirp.use.entity;

import java.util.List;

/**
 * 我的设备: 一个分类及其设备
 */
public class GoodInfo {

    private int categoryId;
    private String name;
    /**
     * Stays null until setDeviceList runs; nothing here creates an empty list.
     */
    private List<GoodDetailInfo> deviceList;

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GoodDetailInfo> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<GoodDetailInfo> deviceList) {
        this.deviceList = deviceList;
    }

    /**
     * 我的设备中的一个设备
     */
    public static class GoodDetailInfo {

        private int id;
        private String internalModel;
        private String name;
        private String picture;
        private String manual;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setInternalModel(String internalModel) {
            this.internalModel = internalModel;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public void setManual(String manual) {
            this.manual = manual;
        }
    }
}
