/*
 * Holds one peripheral type for a selectable list: an id that can only be written, a display name,
 * and a checked flag that can only be read.
 */
package cc.dordenix.chirp.use.entity;

/**
 * 外设类型(左侧列表)
 */
public class DevicePilotInfo {

    private int id;
    private String name;
    private boolean checked;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }
}
