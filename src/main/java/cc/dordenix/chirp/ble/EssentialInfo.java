/*
 * Plain holder for values read from a connected controller: ids, firmware version, mode, battery,
 * name, a feature JSON string, a key list and system fields. Most fields have only setters here;
 * getters exist only for pid, version, battery and featureJson.
 */
package cc.dordenix.chirp.ble;

import java.util.ArrayList;

/**
 * 已连接手柄的基础信息, 每次连接新建一个
 */
public class EssentialInfo {

    private String vid;
    private String pid;
    private String version;
    private int mode;
    private int battery;
    private String deviceName;
    private String featureJson;
    private ArrayList<Integer> keyList;
    private String guid;
    private String systemTime;
    private String systemVersion;
    private String userCode;

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFeatureJson() {
        return featureJson;
    }

    public void setFeatureJson(String featureJson) {
        this.featureJson = featureJson;
    }

    /**
     * Keeps the caller's list object, so later changes to that list show through.
     */
    public void setKeyList(ArrayList<Integer> keyList) {
        this.keyList = keyList;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setSystemTime(String systemTime) {
        this.systemTime = systemTime;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }
}
