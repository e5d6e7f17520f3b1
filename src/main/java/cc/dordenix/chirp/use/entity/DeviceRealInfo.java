/*
 * One peripheral entry of a list, holding an id, a name and a file URL; it has only the default
 * constructor, so the setters fill every field.
 */
package cc.dordenix.chirp.use.entity;

/**
 * 外设(右侧列表)
 */
public class DeviceRealInfo {

    private int id;
    private String name;
    private String fileUrl;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
