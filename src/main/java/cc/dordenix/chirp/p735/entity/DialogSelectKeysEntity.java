/*
 * One selectable key in the key picker dialog: an icon resource, a checked state and a fixed
 * typicalValue. Only checked can change after construction.
 */
package cc.dordenix.chirp.p735.entity;

/**
 * 选择按键弹框中的一个按键
 */
public class DialogSelectKeysEntity {

    private int resId;
    private boolean checked;
    private int typicalValue;

    public DialogSelectKeysEntity(int resId, boolean checked, int typicalValue) {
        this.resId = resId;
        this.checked = checked;
        this.typicalValue = typicalValue;
    }

    public int getResId() {
        return resId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getTypicalValue() {
        return typicalValue;
    }
}
