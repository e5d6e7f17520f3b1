/*
 * Holds a user's profile: id, name, phone, score, a file id, a file URL and mail. Every field can
 * be set, but only the name and the file URL can be read back through this class.
 */
package cc.dordenix.chirp.use.entity;

/**
 * 用户信息
 */
public class UserInfo {

    private int id;
    private String name;
    private String phone;
    private int score;
    /**
     * fileId and fileUrl are separate fields; setting one does not change the other.
     */
    private int fileId;
    private String fileUrl;
    private String mail;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
