/*
 * Peripheral details: id, model, connection method, OTA and file URLs, version, name and type,
 * plus connect and openBle flags.
 */
package cc.dordenix.chirp.info;

/**
 * 外设详情
 */
public class DeviceInfo {

    private int id;
    private String otaUrl;
    private String model;
    private String connectionMethod;
    private String fileUrl;
    private String version;
    private String name;
    private int type;
    /**
     * connect and openBle have getters but no setters in this class, and start as false.
     */
    private boolean connect;
    private boolean openBle;

    public void setId(int id) {
        this.id = id;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setConnectionMethod(String connectionMethod) {
        this.connectionMethod = connectionMethod;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isConnect() {
        return connect;
    }

    public boolean isOpenBle() {
        return openBle;
    }
}
