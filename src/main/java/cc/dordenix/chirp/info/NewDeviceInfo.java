/*
 * Serializable device-model entry for the carousel page, so it can be put in an Intent or Bundle.
 * It holds an image name and URL, model, pid, button labels and a connected flag.
 */
package cc.dordenix.chirp.info;

import java.io.Serializable;

/**
 * 设备轮播页的设备型号; 字段名即与 swiper 页面交换的 JSON 字段
 */
public class NewDeviceInfo implements Serializable {

    private int id;
    private String imgName;
    private String imgurl;
    private String internalModel;
    private String pid;
    private String btnName;
    private String btnConnectName;
    /**
     * false until setConnected is called.
     */
    private boolean connected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public void setInternalModel(String internalModel) {
        this.internalModel = internalModel;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public void setBtnConnectName(String btnConnectName) {
        this.btnConnectName = btnConnectName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
