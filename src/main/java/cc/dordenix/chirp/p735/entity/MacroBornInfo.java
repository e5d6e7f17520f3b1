/*
 * One cell of the macro editor grid, for one key at one step. key is fixed, while status,
 * direction and flag can change; flag is not a constructor argument and starts at 0.
 */
package cc.dordenix.chirp.p735.entity;

/**
 * 宏编辑中的一格(按键 x 步骤)
 */
public class MacroBornInfo {

    private String key;
    private int status;
    private int direction;
    private int flag;

    public MacroBornInfo(String key, int status, int direction) {
        this.key = key;
        this.status = status;
        this.direction = direction;
    }

    public String getKey() {
        return key;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
