/*
 * Holds one turbo grid row: the icon resource, the key value, whether the key supports turbo and
 * auto, and its current state in clickStatus. The combo fragment builds these from the device
 * lists and cycles clickStatus on taps.
 */
package cc.dordenix.chirp.l735.entity;

/**
 * 说明: Combo数据
 */
public class ComboEntity {

    /**
     * 按键资源id
     */
    private int keyResId;

    /**
     * 按键键值
     */
    private int keyValue;

    /**
     * 是否手动
     */
    private boolean isManual;

    /**
     * 是否自动
     */
    private boolean isAuto;

    /**
     * 0 关
     * 1 开
     * 2 自动
     */
    private int clickStatus;

    /**
     * No checks are made: clickStatus may be given any int, and isAuto does not force isManual;
     * the fragment's tap handler tests isAuto first.
     */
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
