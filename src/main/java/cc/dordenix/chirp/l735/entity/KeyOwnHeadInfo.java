/*
 * One tab at the top of key settings, with a label, an icon resId, a checked icon resCheckId and a
 * checked state. The text and checked state can change after construction; the two icons cannot.
 */
package cc.dordenix.chirp.l735.entity;

/**
 * 按键设置顶部的一个标签
 */
public class KeyOwnHeadInfo {

    private String text;
    private int resId;
    private int resCheckId;
    private boolean checked;

    public KeyOwnHeadInfo(String text, int resId, int resCheckId, boolean checked) {
        this.text = text;
        this.resId = resId;
        this.resCheckId = resCheckId;
        this.checked = checked;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getResId() {
        return resId;
    }

    public int getResCheckId() {
        return resCheckId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
