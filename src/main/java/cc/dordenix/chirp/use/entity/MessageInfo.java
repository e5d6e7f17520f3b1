/*
 * Holds one message: id, title, alert text, creation time kept as a string, and extras kept as an
 * unparsed JSON string that readers must decode themselves.
 */
package cc.dordenix.chirp.use.entity;

/**
 * 消息; extras 为 JSON 字符串
 */
public class MessageInfo {

    private int id;
    private String title;
    private String alert;
    private String createTime;
    /**
     * Stored as raw text with no parsing or validation, so malformed JSON only shows up where it
     * is read.
     */
    private String extras;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
