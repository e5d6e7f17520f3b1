/*
 * Static BLE settings: address prefixes, the service and characteristic UUIDs, and a connect
 * timeout. The fields are non-final, so they can be changed at runtime.
 */
package app.ble.constants;

/**
 * 蓝牙常量选择
 */
public class BleConstants {
    public static String directModeAddress = "98:B6:E9:";

    public static String serviceUuid = "d7f010e0-660d-46e9-96c3-19c4148bdab5";
    public static String notifyCharUuid = "d7f010e1-660d-46e9-96c3-19c4148bdab5";
    public static String writeCharUuid = "d7f010e2-660d-46e9-96c3-19c4148bdab5";
    /**
     * Standard Client Characteristic Configuration descriptor, which is written to turn
     * notifications on.
     */
    public static String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static String switchAddress = "98:B6:ED:";
    public static String singleChipAddress = "98:B6:EC:";
    //连接超时
    public static int connectTimeout =10000;

}
