/*
 * Icon and key name for one left-hand row of the macro editor; only resId is readable here.
 */
package cc.dordenix.chirp.p735.entity;

/**
 * 宏编辑左侧的一行按键
 */
public class MacroDeputyInfo {

    private int resId;
    private String key;

    public MacroDeputyInfo(int resId, String key) {
        this.resId = resId;
        this.key = key;
    }

    public int getResId() {
        return resId;
    }
}
