/*
 * Mutable holder for one combo key: the image resource drawn for it, the value it stands for,
 * whether it is triggered manually and/or automatically, and its current trigger status.
 */
package cc.dordenix.chirp.use.entity;

public class ComboEntity {
    private int keyResId;//图片资源
    private int keyValue;//按钮值
    /**
     * The manual and auto flags are independent; nothing here stops both from being true or both
     * false.
     */
    private boolean isManual;//是否人工触发
    private boolean isAuto;//是否自动触发
    /**
     * A plain int with no allowed values defined in this class.
     */
    private int clickStatus;//触发状态

    public ComboEntity(int keyResId, int keyValue, boolean isManual, boolean isAuto, int clickStatus) {
        this.keyResId = keyResId;
        this.keyValue = keyValue;
        this.isManual = isManual;
        this.isAuto = isAuto;
        this.clickStatus = clickStatus;
    }

    public int getKeyResId() {
        return keyResId;
    }

    public void setKeyResId(int keyResId) {
        this.keyResId = keyResId;
    }

    public int getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(int keyValue) {
        this.keyValue = keyValue;
    }

    public boolean isManual() {
        return isManual;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setAuto(boolean auto) {
        isAuto = auto;
    }

    public int getClickStatus() {
        return clickStatus;
    }

    public void setClickStatus(int clickStatus) {
        this.clickStatus = clickStatus;
    }
}
