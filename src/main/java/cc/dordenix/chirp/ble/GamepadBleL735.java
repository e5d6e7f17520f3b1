/*
 * Wraps one OTAUtils instance in a process-wide singleton that sends gamepad commands over BLE and
 * receives every reply through the OTACallBack methods below. A scan collects named devices,
 * deduplicated by address, and announces each one on an Across topic. A successful connect saves
 * the device's name and address, then runs a chain of reads spaced on the main-thread Handler:
 * each reply schedules the next request and fills one shared EssentialInfo. Connection status 0 is
 * posted only once the feature JSON arrives. The remaining read/write pairs forward replies to
 * Across topics, reshaping stick and rocker values on the way, and receiveWriteDevDataType routes
 * write completions by menu type.
 */
package cc.dordenix.chirp.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.SpUtil;

import com.nordevia.ota.sdk.OTAUtils;
import com.nordevia.ota.sdk.ble.OTACallBack;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 735芯片升级包
 */
public class GamepadBleL735 implements OTACallBack {

    /**
     * Private, so the only instance is the one the holder class creates.
     */
    private GamepadBleL735() {
    }

    /**
     * Holder idiom: the instance is built once, when get() first loads this nested class, under
     * the JVM's class-initialisation locking.
     */
    private static class SingletonHolder {
        private static final GamepadBleL735 instance = new GamepadBleL735();
    }

    public static GamepadBleL735 get() {
        return SingletonHolder.instance;
    }

    /**
     * The field initialiser reads App.context, so the context must be set before get() is first
     * called. Passing this routes every SDK callback to the singleton.
     */
    private OTAUtils otaUtils = new OTAUtils(App.context, this);
    /**
     * Devices reported in the current scan, one entry per address. starScan replaces it, and
     * connectDevice searches it for a matching address.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    /**
     * Created on each successful connect and filled piece by piece by the callbacks. It is null
     * until the first onConnected(true), and getInfo returns whatever has been filled so far.
     */
    private EssentialInfo mEssentialInfo;
    /**
     * Last value reported by onConnected; it does not change when a connect is merely requested.
     */
    private boolean isConnected;
    /**
     * Set by connectDevice or autoConnect before the link comes up, because onConnected reads the
     * name and address from it.
     */
    private BluetoothDevice mBluetoothDevice;
    private Gson gson = new Gson();
    /**
     * Posts the delayed reads to the main thread, which keeps each request a fixed time after the
     * previous reply.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void starScan() {
        // A new list rather than clear(): the dedupe check in onDeviceSearch starts empty, so
        // every device is announced again on each scan.
        deviceList = new ArrayList<>();
        try {
            // A failure to start the scan is only printed; the caller gets no signal.
            otaUtils.starScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopScan() {
        otaUtils.stopScan();

    }

    public EssentialInfo getInfo() {
        return mEssentialInfo;
    }

    public void disConnectDevice() {
        otaUtils.disConnectDevice();
    }

    public void connectDevice(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        // getRemoteDevice builds an object for any well-formed address, even one never scanned,
        // and throws IllegalArgumentException for a malformed one. The loop swaps in the scanned
        // instance when the addresses match.
        mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        for (int i = 0; i < deviceList.size(); i++) {
            BluetoothDevice device = deviceList.get(i);
            if (mac.equals(deviceList.get(i).getAddress())) {
                mBluetoothDevice = device;
                break;
            }
        }
        // The order matters: stop scanning, drop any current link, then connect. The outcome
        // arrives later through onConnected.
        otaUtils.stopScan();
        otaUtils.disConnectDevice();
        otaUtils.connectDevice(mac);
    }

    @Override
    public void onConnected(boolean connected) {
        Logger.print("L735:onConnected=== :" + connected);
        // Stored before branching, so a disconnect also clears the flag.
        isConnected = connected;
        if (connected) {
            // The name and address go into App statics and SpUtil. "bluetooth_mac" is the key
            // autoConnect reads back on later launches.
            App.bleName = mBluetoothDevice.getName();
            App.bleMac = mBluetoothDevice.getAddress();
            SpUtil.getInstance().setString("AppbleName", App.bleName);
            SpUtil.getInstance().setString("AppbleMac", App.bleMac);
            SpUtil.getInstance().setString("bluetooth_mac", mBluetoothDevice.getAddress());

            // A fresh object per connection drops the previous device's data. It must exist before
            // any later callback writes into it.
            mEssentialInfo = new EssentialInfo();
            // Starts the info chain 500 ms after the link is up. The connected status is not
            // posted here but from receiveDevFertureJson.
            handler.postDelayed(() -> {
                otaUtils.readDevInfo();
            }, 500);
        } else {
            // Status 1 means disconnected; status 0 is sent only at the end of the info chain.
            Across.get().post("ble_connect_status_action", new Event(1));
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Reconnects to the last saved address. Unlike connectDevice, it does not stop a scan or drop
     * a link first, and it does nothing when no address was saved.
     */
    public void autoConnect() {
        String address = SpUtil.getInstance().getString("bluetooth_mac", null);
        if (!TextUtils.isEmpty(address)) {
            mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            otaUtils.connectDevice(address);
        }
    }

    @Override
    public void onDeviceSearch(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
        String name = bluetoothDevice.getName();
        // Unnamed devices are dropped before the dedupe check, so they never reach the list or the
        // listeners.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Logger.print("L735:onDeviceSearch=== :" + name);
        // Counts list entries with the same address and adds the device only when the count is
        // zero. For example, if a device already in the list is reported again, i becomes 1 and
        // nothing is posted.
        int i = 0;
        for (int j = 0; j < deviceList.size(); j++) {
            if (bluetoothDevice.getAddress().equals(deviceList.get(j).getAddress())) {
                i++;
            }
        }
        if (i == 0) {
            deviceList.add(bluetoothDevice);
            Across.get().post("ble_scan_device_result_action", new Event(bluetoothDevice));
        }
    }

    @Override
    public void onError(int code) {
        Logger.print("L735:onError=== :" + code);
    }

    @Override
    public void onReceive(byte[] bytes) {
        Logger.print("L735:onReceive byte[] bytes== :" + Arrays.toString(bytes));
    }

    public void getVersions() {
        otaUtils.getVersions();
    }


    @Override
    public void onReceiveDeviceInfO(String yearDate, String monthDate, String dayDate, String version, String customer_code, Boolean ReceiveErrType) {
        // The error flag is only logged; the values below are still stored.
        if (ReceiveErrType != null && ReceiveErrType) {
            Logger.print("L735:onReceiveDeviceInfO 返回的信息有错");
        }
        Logger.print("L735:onReceiveDeviceInfO 系统版本的年、月、日== :" + yearDate + ":" + monthDate + ":" + dayDate);
        Logger.print("L735:onReceiveDeviceInfO 版本号== :" + version);
        Logger.print("L735:onReceiveDeviceInfO 客户代码== :" + customer_code);

        // The parts are joined with colons, so year "Y", month "M" and day "D" become "Y:M:D".
        // This needs mEssentialInfo, which onConnected(true) creates.
        mEssentialInfo.setSystemTime(yearDate + ":" + monthDate + ":" + dayDate);
        mEssentialInfo.setSystemVersion(version);
        mEssentialInfo.setUserCode(customer_code);


    }

    /**
     * The result comes back through onCRCSuccess, which posts to the upgrade-mode topic.
     */
    public void sendCrcData(String filePath) {
        otaUtils.sendCrcData(filePath);
    }

    public void startOTA(String uri) {
        // Progress arrives through OTAProgress and the end result through onOTASuccess.
        otaUtils.startOTA(uri);
    }

    public void stopUpload() {
        otaUtils.stopUpload();
    }

    @Override
    public void onOTASuccess(boolean success, Boolean ReceiveErrType) {
        // The success flag and the error flag are checked separately. If both are set, 0 is posted
        // and then 1; if success is false and the flag is null or false, nothing is posted.
        if (success) {
            Logger.print("L735--onOTASuccess==OTA升级成功");
            Across.get().post("receive_device_upgrade_finish_action", new Event(0));
        }
        if (ReceiveErrType != null && ReceiveErrType) {
            Across.get().post("receive_device_upgrade_finish_action", new Event(1));
            Logger.print("L735--onOTASuccess==OTA升级失败");
        }
    }

    @Override
    public void OTAProgress(float progress, Boolean ReceiveErrType) {
        // The float is rounded to the nearest int before posting, so 42.5 becomes 43 and 42.4
        // becomes 42.
        Across.get().post("receive_device_upgrade_progress_action", new Event(Math.round(progress)));
        Logger.print("L735--OTAProgress==进度===：" + progress);
        if (ReceiveErrType != null && ReceiveErrType) {
            Logger.print("L735--传输过程中数据有丢失");
        }
    }

    @Override
    public void onCRCSuccess(boolean success, Boolean ReceiveErrType) {
        // Follows the same independent checks as onOTASuccess, with 0 for success and 1 for the
        // error flag.
        if (success) {
            Across.get().post("receive_device_enter_upgrade_mode_action", new Event(0));
            Logger.print("L735--onCRCSuccess==发送CRC成功");
        }
        if (ReceiveErrType != null && ReceiveErrType) {
            Logger.print("L735--onCRCSuccess==发送CRC失败");
            Across.get().post("receive_device_enter_upgrade_mode_action", new Event(1));
        }
    }

    /**
     * @param vid     VID
     * @param pid     PID
     * @param version 主版本号 次版本号
     * @param model   手柄的支持模式
     */
    @Override
    public void receiveDevInfo(String vid, String pid, String version, int model) {
        Log.e("TAG", "L735-receiveDevInfo: vid:" + vid + ",pid:" + pid + ",version:" + version + ",model=" + model);
        // Three PID strings are matched case-insensitively and replaced before being stored. Any
        // other PID is kept as given and is also copied to App.pId.
        if (pid.equalsIgnoreCase("028e"))
            pid = "2009";
        else if (pid.equalsIgnoreCase("027e"))
            pid = "2003";
        else if (pid.equalsIgnoreCase("027f"))
            pid = "2004";
        mEssentialInfo.setVid(vid);
        App.pId = pid;
        mEssentialInfo.setPid(pid);
        mEssentialInfo.setVersion(version);
        mEssentialInfo.setMode(model);
        // Next step of the chain: the device name is requested 500 ms after this reply.
        handler.postDelayed(() -> {
            otaUtils.readDevName();
        }, 500);
    }

    @Override
    public void receiveDevName(String devName) {
        // After the name is stored, the feature JSON is requested 500 ms later.
        mEssentialInfo.setDeviceName(devName);
        Logger.print("L735--receiveDevName==:" + devName);

        handler.postDelayed(() -> {
            otaUtils.readDevFerture();
        }, 500);
    }

    public void getPower() {
        otaUtils.getPower();
    }

    @Override
    public void onReceiveDevicePower(int dev_power, Boolean ReceiveErrType) {
        // Power replies are only logged, including when the error flag is set.
        Logger.print("L735--onReceiveDevicePower==返回设备电量=====：" + dev_power);
        if (ReceiveErrType != null && ReceiveErrType) {
            Logger.print("L735--onReceiveDevicePower==返回设备电量错误");
        }
    }

    public void readDevBattery() {
        otaUtils.readDevBattery();
    }

    @Override
    public void receiveDevBattery(int battery) {
        Logger.print("L735--receiveDevBattery==读取设备电量响应==:" + battery);

        // An equal reading skips the setter; this method posts nothing either way.
        if (battery == mEssentialInfo.getBattery()) {
            return;
        }

        mEssentialInfo.setBattery(battery);
    }

    @Override
    public void receiveDevFertureJson(String json) {
        mEssentialInfo.setFeatureJson(json);
        Logger.print("L735--receiveDevFertureJson--: " + json);

        // Listeners are told the device is connected only here, once VID, PID, version, mode, name
        // and feature JSON are stored. Battery and key list arrive afterwards.
        Across.get().post("ble_connect_status_action", new Event(0));

        // Nested delays: the battery is read 500 ms after this reply and the key list 1500 ms
        // after it.
        handler.postDelayed(() -> {
            readDevBattery();
            handler.postDelayed(() -> {
                readDeviceAllKeyList();
            }, 1000);
        }, 500);

    }

    public void writeRestoreFactory() {
        otaUtils.writeRestoreFactory();
    }

    @Override
    public void receiveDevRestoreFactory(int status) {
        Logger.print("L735--设备恢复出厂设置响应==0：不成功  1：成功====--: " + status);
        // The status is forwarded unchanged.
        Across.get().post("receive_device_reset_factory_success_action", new Event(status));
    }

    /*
     * 传感器校准
     */
    public void enterSensorCalibration() {
        otaUtils.enterSensorCalibration();
    }

    @Override
    public void receiveEnterSensorCalibration(List<Integer> keyList) {
        // The list is copied into a new ArrayList, so listeners do not hold the list the SDK
        // passed in.
        Across.get().post("receive_device_sensor_calibration_action", new Event(new ArrayList<Integer>(keyList)));
        Logger.print("L735--获取设备传感器校准Key指令响应====--: " + gson.toJson(keyList));

    }

    /*
     * 读设备支持的所有按键数据
     */
    public void readDeviceAllKeyList() {
        otaUtils.readDeviceAllKeyList();
    }

    @Override
    public void receiveDevAllKeyList(List<Integer> keyList) {
        Logger.print("L735--接收设备支持的所有按键数据响应====--: " + gson.toJson(keyList));
        // A copy is stored, so later changes to the SDK's list do not reach EssentialInfo.
        mEssentialInfo.setKeyList(new ArrayList<>(keyList));
    }

    /*
     * 读设备的扳机数据
     */
    public void readDevTiggerData() {
        otaUtils.readDevTiggerData();
    }

    @Override
    public void receiveDevTiggerData(String tiggerData) {
        // The trigger data string is forwarded as received.
        Across.get().post("receive_device_trigger_data_action", new Event(tiggerData));
        Logger.print("L735--读取扳机数据响应====--: " + tiggerData);
    }

    /*
     * 读灯光
     */
    public void readDevLamplightData() {
        otaUtils.readDevLamplightData();
    }

    @Override
    public void receiveDevLamplightData(String lamplightData) {
        Across.get().post("receive_device_lamp_light_data_action", new Event(lamplightData));
        Logger.print("L735--读灯光数据的相应====--: " + lamplightData);
    }

    /*
     * 写灯光
     */
    public void writeDevLamplightData(int ringAmount,
                                      int lightMode, int swichDelayTime,
                                      int customMode_red, int customMode_green, int customMode_blue, int lightTime) {
        // All seven values are passed through in the same order. Completion is reported through
        // receiveWriteDevDataType with menuType 6.
        otaUtils.writeDevLamplightData(ringAmount, lightMode, swichDelayTime, customMode_red, customMode_green, customMode_blue, lightTime);
    }

    /*
     * 获取设备马达数据
     */
    public void readDevMotorData() {
        otaUtils.readDevMotorData();
    }

    @Override
    public void receiveDevMotorData(String motorData) {
        Logger.print("L735--读取马达数据响应====--: " + motorData);
        Across.get().post("receive_device_motor_data_action", new Event(motorData));
    }

    /*
     * 写入设备马达数据
     */
    public void writeDevMotorData(String motorData) {
        Logger.print("L735--写入马达数据====--: " + motorData);
        try {
            // A malformed string throws, is caught below, and nothing is written. optInt gives 0
            // for a missing or non-numeric key, so {"motor1":80} sends 80, 0, 0, 0, 0.
            JSONObject jsonObject = new JSONObject(motorData);
            int motor_1 = jsonObject.optInt("motor1");
            int motor_2 = jsonObject.optInt("motor2");
            int motor_3 = jsonObject.optInt("motor3");
            int motor_4 = jsonObject.optInt("motor4");
            // The JSON key "shutDownTime" feeds the SDK's last argument.
            int sleepTime = jsonObject.optInt("shutDownTime");
            otaUtils.writeDevMotorData(motor_1, motor_2, motor_3, motor_4, sleepTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * 返回按键改建前的数据
     */
    @Override
    public void receiveDevBeforeKeyChangeList(List<Integer> beforeList) {
        Across.get().post("receive_device_modify_keys_before_data_action", new Event(new ArrayList<Integer>(beforeList)));
        Logger.print("L735--返回按键改建前的数据====--: " + gson.toJson(beforeList));
    }

    /*
     * 返回按键改建后的数据
     */
    @Override
    public void receiveDevAfterKeyChangeList(List<Integer> afterList) {
        Across.get().post("receive_device_modify_keys_after_data_action", new Event(new ArrayList<Integer>(afterList)));
        Logger.print("L735--返回按键改建后的数据====--: " + gson.toJson(afterList));
    }

    /*
     * 写改建数据
     */
    public void writeDevKeyChangeData(List<Integer> beforeList, List<Integer> afterList) {
        // The write is sent first and logged after, so a throwing call leaves no log line.
        otaUtils.writeDevKeyChangeData(beforeList, afterList);
        Logger.print("L735--写入改建数据====--beforeList: " + gson.toJson(beforeList));
        Logger.print("L735--写入改建数据====--afterList: " + gson.toJson(afterList));
    }

    /*
     * 获取改建前测试指令
     */
    public void readDevBeforeKeyChangeList() {
        otaUtils.readDevBeforeKeyChangeList();
    }

    /*
     * 接获改建后测试指令
     */
    public void readDevAfterKeyChangeList() {
        otaUtils.readDevAfterKeyChangeList();
    }

    /*
     * 设备测试模式的开放和关闭
     */
    public void enterDevTestLevelModel(int type) {
        otaUtils.enterDevTestLevelModel(type);
    }

    /*
     * 更改设备测试模式的指令响应
     */
    @Override
    public void receiveEnterDevTestLevelModelType(int model) {
        // Only 1 counts as success; nothing is posted for either outcome.
        Logger.print("L735--测试模式状态====--: " + (model == 1 ? "成功" : "失败"));
    }

    /*
     * 按键测试模式返回的数据，Y轴数值取反后转发
     */
    @Override
    public void receiveTestModelValue(int keyValue, int key2Value,
                                      int key3Value, int LXValue, int LYValue,
                                      int RXValue, int RYValue, int LTValue,
                                      int RTValue, int Raw_LXValue, int Raw_LYValue,
                                      int Raw_RXValue, int Raw_RYValue) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("keyValue", keyValue);
            jsonObject.put("key2Value", key2Value);
            jsonObject.put("key3Value", key3Value);
            jsonObject.put("LXValue", LXValue);
            // Y axes are flipped as 255 minus the reading, so 200 becomes 55 and 0 becomes 255. X
            // axes and triggers pass unchanged.
            jsonObject.put("LYValue", 255 - LYValue);
            jsonObject.put("RXValue", RXValue);
            jsonObject.put("RYValue", 255 - RYValue);
            jsonObject.put("LTValue", LTValue);
            jsonObject.put("RTValue", RTValue);
            jsonObject.put("Raw_LXValue", Raw_LXValue);
            // The raw Y readings are flipped the same way as the processed ones, so both pairs
            // share one orientation.
            jsonObject.put("Raw_LYValue", 255 - Raw_LYValue);
            jsonObject.put("Raw_RXValue", Raw_RXValue);
            jsonObject.put("Raw_RYValue", 255 - Raw_RYValue);
            Across.get().post("receive_device_button_keys_own_action", new Event(jsonObject.toString()));
            Logger.print("L735--receiveTestModelValue按键测试返回响应数据====--: " + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * 读设备支持的连击按键
     */
    public void readDevSupportTurboList() {
        otaUtils.readDevSupportTurboList();
    }

    @Override
    public void receiveDevSupportTurboList(List<Integer> manualList, List<Integer> autoList) {
        // Both lists are copied and carried in one Event.
        Across.get().post("RECEIVE_DEVICE_SUPPORT_TURBO_DATA_ACTION", new Event(new ArrayList<Integer>(manualList), new ArrayList<Integer>(autoList)));
        Logger.print("L735--设备支持的连击按键响应==支持手动连击的按键==turboList--: " + gson.toJson(manualList));
        Logger.print("L735--设备支持的连击按键响应==支持自动连击的按键==autoList--: " + gson.toJson(autoList));
    }

    /*
     * 获取设备连击数据
     */
    public void readDevTurboData() {
        otaUtils.readDevTurboData();
    }

    @Override
    public void receiveReadDevTurboData(List<Integer> manualList, List<Integer> autoList, int TurboSpeed_ms) {
        // The two list copies and the speed in milliseconds travel together in one Event.
        Across.get().post("RECEIVE_DEVICE_TURBO_DATA_ACTION", new Event(new ArrayList<Integer>(manualList), new ArrayList<Integer>(autoList), TurboSpeed_ms));

        Logger.print("L735-读取设备连击数据的响应-turboList：" + gson.toJson(manualList));
        Logger.print("L735-读取设备连击数据的响应-autoList：" + gson.toJson(autoList));
        Logger.print("L735-读取设备连击数据的响应-ms(毫秒)turboSpeed：" + TurboSpeed_ms);
    }

    /*
     * 写入设备连击数据
     */
    public void writeDevTurboData(List<Integer> manualList, List<Integer> autoList, int TurboSpeed_ms) {
        Logger.print("L735-写入设备连击数据--turboList：" + gson.toJson(manualList));
        Logger.print("L735-写入设备连击数据--autoList：" + gson.toJson(autoList));
        Logger.print("L735-写入设备连击数据-ms(毫秒)turboSpeed：" + TurboSpeed_ms);
        otaUtils.writeDevTurboData(manualList, autoList, TurboSpeed_ms);
    }

    /*
     * 设备摇杆数据的读取
     */
    public void readDevRockerData() {
        // This is the only read here delayed by 500 ms. The reply arrives in
        // receiveReadDevRockerData.
        handler.postDelayed(() -> {
            otaUtils.readDevRockerData();
        }, 500);

    }

    @Override
    public void receiveReadDevRockerData(int leftRockerMidpointDeadZone, int leftRockerEdgeDeadZone, int leftRockerXReverse, int leftRockerYReverse, int leftRockerExchange, int rightRockerMidpointDeadZone, int rightRockerEdgeDeadZone, int rightRockerXReverse, int rightRockerYReverse, int leftRockerXS1, int leftRockerYS1, int leftRockerXS2, int leftRockerYS2, int rightRockerXS1, int rightRockerYS1, int rightRockerXS2, int rightRockerYS2) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("leftRockerMidpointDeadZone", leftRockerMidpointDeadZone);
            jsonObject.put("leftRockerEdgeDeadZone", leftRockerEdgeDeadZone);
            // The cast comes before the division, so 40 gives 40.0 / 100 * 255 = 102.0. Without
            // it, integer 40 / 100 would give 0. Results such as 127.5 for 50 are posted as
            // doubles.
            jsonObject.put("leftRockerX1", (double) leftRockerXS1 / 100 * 255);
            jsonObject.put("leftRockerY1", (double) leftRockerYS1 / 100 * 255);
            jsonObject.put("leftRockerX2", (double) leftRockerXS2 / 100 * 255);
            jsonObject.put("leftRockerY2", (double) leftRockerYS2 / 100 * 255);
            jsonObject.put("leftRockerXReverse", leftRockerXReverse);
            jsonObject.put("leftRockerYReverse", leftRockerYReverse);
            // The left exchange flag is published as "rockerExchange", the same key
            // writeDevRockerData reads back.
            jsonObject.put("rockerExchange", leftRockerExchange);

            jsonObject.put("rightRockerMidpointDeadZone", rightRockerMidpointDeadZone);
            jsonObject.put("rightRockerEdgeDeadZone", rightRockerEdgeDeadZone);
            jsonObject.put("rightRockerX1", (double) rightRockerXS1 / 100 * 255);
            jsonObject.put("rightRockerY1", (double) rightRockerYS1 / 100 * 255);
            jsonObject.put("rightRockerX2", (double) rightRockerXS2 / 100 * 255);
            jsonObject.put("rightRockerY2", (double) rightRockerYS2 / 100 * 255);
            jsonObject.put("rightRockerXReverse", rightRockerXReverse);
            jsonObject.put("rightRockerYReverse", rightRockerYReverse);

            Logger.print("L735-获取设备摇杆数据响应：" + jsonObject.toString());
            Across.get().post("receive_device_rocker_data_action", new Event(jsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * 写入摇杆数据
     */
    public void writeDevRockerData(String rockerData) {
        Logger.print("L735-写入设备摇杆数据：" + rockerData);
        try {
            // A malformed string throws and is caught below, so nothing is written. Missing keys
            // read as 0.
            JSONObject jsonObject = new JSONObject(rockerData);
            int leftRockerMidpointDeadZone = jsonObject.optInt("leftRockerMidpointDeadZone");
            int leftRockerEdgeDeadZone = jsonObject.optInt("leftRockerEdgeDeadZone");

            // optInt truncates doubles, so 127.5 from the read path arrives as 127 and is passed
            // to the SDK as is.
            int leftRockerX1 = jsonObject.optInt("leftRockerX1");
            int leftRockerY1 = jsonObject.optInt("leftRockerY1");
            int leftRockerX2 = jsonObject.optInt("leftRockerX2");
            int leftRockerY2 = jsonObject.optInt("leftRockerY2");
            int leftRockerXReverse = jsonObject.optInt("leftRockerXReverse");
            int leftRockerYReverse = jsonObject.optInt("leftRockerYReverse");
            int rockerExchange = jsonObject.optInt("rockerExchange");

            int rightRockerMidpointDeadZone = jsonObject.optInt("rightRockerMidpointDeadZone");
            int rightRockerEdgeDeadZone = jsonObject.optInt("rightRockerEdgeDeadZone");

            int rightRockerX1 = jsonObject.optInt("rightRockerX1");
            int rightRockerY1 = jsonObject.optInt("rightRockerY1");
            int rightRockerX2 = jsonObject.optInt("rightRockerX2");
            int rightRockerY2 = jsonObject.optInt("rightRockerY2");
            int rightRockerXReverse = jsonObject.optInt("rightRockerXReverse");
            int rightRockerYReverse = jsonObject.optInt("rightRockerYReverse");

            // The argument order matches the parameter order of receiveReadDevRockerData: dead
            // zones, reverse flags and exchange first, then the four left and four right curve
            // points.
            otaUtils.writeDevRockerData(leftRockerMidpointDeadZone, leftRockerEdgeDeadZone, leftRockerXReverse, leftRockerYReverse, rockerExchange,
                    rightRockerMidpointDeadZone, rightRockerEdgeDeadZone, rightRockerXReverse, rightRockerYReverse,
                    leftRockerX1, leftRockerY1, leftRockerX2, leftRockerY2,
                    rightRockerX1, rightRockerY1, rightRockerX2, rightRockerY2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 宏功能的响应
     */
    //支持宏功能的按键列表
    @Override
    public void receiveDevSupportMacroList(List<Integer> macroList) {
        // The key list is copied before posting, like the other list replies.
        Across.get().post("receive_device_support_macro_data_action", new Event(new ArrayList<Integer>(macroList)));
        Logger.print("L735-读取设备支持宏功能的按键的响应：" + gson.toJson(macroList));
    }

    //设备支持的宏步数列表
    @Override
    public void receivereadDevSupportStepList(List<Integer> stepList) {
        // The step list is only logged; no topic receives it.
        Logger.print("L735-读取设备支持的宏步数列表数据响应：" + gson.toJson(stepList));
    }

    //读取宏数据
    @Override
    public void receiveReadDevMacroData(String macroData) {
        // The macro data string is forwarded as received.
        Across.get().post("receive_device_macro_data_action", new Event(macroData));
        Logger.print("L735-读取宏数据：" + macroData);
    }

    /*
     * 获取宏设置支持按键
     */
    public void readDevSupportMacroList() {
        otaUtils.readDevSupportMacroList();
    }

    //读取宏设置的步数
    public void readDevSupportStepList() {
        otaUtils.readDevSupportStepList();
    }

    //读取宏数据
    public void readMacroData(int macroId) {
        // The reply for this macroId comes back through receiveReadDevMacroData.
        otaUtils.readMacroData(macroId);
    }

    //写宏数据
    public void writeDevMacroData(String macroData) {
        // The string is passed unchanged. Completion is reported through receiveWriteDevDataType
        // with menuType 8.
        otaUtils.writeDevMacroData(macroData);
        Logger.print("L735-写入宏的数据：" + macroData);
    }


    /*
     * 写入类型
     */
    @Override
    public void receiveWriteDevDataType(int menuType) {
        Logger.print("L735-menuType=：" + menuType);
        // Each write kind reports back with its menu type: 1 keys, 2 or 7 rocker, 3 trigger, 4
        // motor or shutdown time, 5 turbo, 6 light, 8 macro. Any other value is only logged. The
        // Event carries the type itself, so menuType 7 posts Event(7) on the rocker topic. Topic
        // names differ in letter case and must be matched exactly.
        if (menuType == 1) {
            Logger.print("L735-改键写入完成");
            Across.get().post("write_device_modify_keys_data_action", new Event(menuType));

        } else if (menuType == 3) {
            Logger.print("L735-扳机写入完成");
            Across.get().post("write_device_trigger_data_result_action", new Event(menuType));

        } else if (menuType == 4) {
            Logger.print("L735-马达或者关机时间写入完成");
            Across.get().post("write_device_motor_data_data_result_action", new Event(menuType));

        } else if (menuType == 5) {
            Logger.print("L735-连击写入完成");
            Across.get().post("WRITE_DEVICE_TURBO_DATA_RESULT_ACTION", new Event(menuType));

        } else if (menuType == 6) {
            Logger.print("L735-灯光写入完成");
            Across.get().post("write_device_lamp_light_data_result_action", new Event(menuType));

        } else if (menuType == 2 || menuType == 7) {
            Logger.print("L735-摇杆写入完成");
            Across.get().post("write_device_rocker_data_result_action", new Event(menuType));

        } else if (menuType == 8) {
            Logger.print("L735-宏写入完成");
            Across.get().post("write_device_macro_data_result_action", new Event(menuType));

        }
    }

}
