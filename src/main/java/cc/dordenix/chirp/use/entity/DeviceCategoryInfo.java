/*
 * One device category with an id, a name, a picture URL and a checked flag that is false until
 * set. Each of the four fields has both a getter and a setter.
 */
package cc.dordenix.chirp.use.entity;

/**
 * 设备分类
 */
public class DeviceCategoryInfo {

    private int id;
    private String name;
    private String picture;
    private boolean checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
