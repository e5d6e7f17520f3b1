/*
 * Holds what BleManager knows about the connected device. connect() fills only deviceName and
 * address. Every other field keeps its default unless it is assigned directly.
 */
package app.device;

/**
 * 蓝牙结构类
 */
public class DeviceBean extends BeanBase {
    public DeviceBean() {
    }

    public String deviceName;
    public String address;
    public String vid;
    public String pid;
    public String version;
    public int productType; //产品类型
    public int rssi;

    /**
     * -1 and -100 mark values not yet known, since zero could be a real channel, mode or power.
     */
    public int channel = -1;
    public int mode = -1;
    public int txPower = -100;
    public int status = -1;

    public int getStatus() {
        return status;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setDeviceName(String deviceName) {
    }

    public String getPid() {
        return pid;
    }

    public void setAddress(String address) {
    }

    public int getTxPower() {
        return txPower;
    }

    public void setMode(int mode) {
    }

    public void setChannel(int channel) {
    }

    public void setLinkType(int linkType) {
    }

    @Override
    public String toString() {
        // Prints only the name, address, vid, pid and version.
        return "DeviceBean{" +
                "name='" + deviceName + '\'' +
                ", address='" + address + '\'' +
                ", vid=" + vid +
                ", pid=" + pid +
                ", version='" + version + '\'' +
                '}';
    }
}
