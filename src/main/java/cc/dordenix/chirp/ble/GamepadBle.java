/*
 * A process-wide singleton that connects the Android BLE scanner to the gamepad SDK's BleUtils and
 * passes the SDK's replies back to the app as Across events. The constructor registers this object
 * with ListenerManager for every callback type, so each device reply arrives here. A scan runs for
 * up to 10 seconds and posts each named device it finds. connect hands a MAC address to BleUtils.
 * A successful connection stores the device, saves its name and address, and starts a chain of
 * reads. The connected status event is posted only once the feature read that follows the
 * device-info reply comes back. The remaining read and write methods forward to BleUtils, and
 * their receive callbacks repost the result under a Constant action.
 */
package cc.dordenix.chirp.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.SpUtil;

import com.google.gson.Gson;
import com.dorravo.sdk.interf.OnBleConnectListener;
import com.dorravo.sdk.interf.OnButtonStatusListener;
import com.dorravo.sdk.interf.OnReadBasicInfoListener;
import com.dorravo.sdk.interf.OnReadDataListener;
import com.dorravo.sdk.interf.OnReadFeatureListener;
import com.dorravo.sdk.interf.OnReadOtaGuidListener;
import com.dorravo.sdk.interf.OnWriteDataListener;
import com.dorravo.sdk.util.common.BleUtils;
import com.dorravo.sdk.util.common.ListenerManager;

import java.util.ArrayList;

public class GamepadBle implements OnBleConnectListener, OnReadBasicInfoListener, OnReadFeatureListener, OnReadDataListener, OnWriteDataListener, OnButtonStatusListener, OnReadOtaGuidListener {

    /**
     * Guards startScan against a second start and stopScanBle against stopping when no scan runs.
     * It is set only after the scanner has started.
     */
    private boolean isScanning;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Starts as null and is replaced with a fresh object on each successful connection. The
     * receive callbacks that write into it therefore rely on connectionSucceeded having run first.
     */
    private EssentialInfo mEssentialInfo;

    /**
     * Runs for 10000 ms in total with 1000 ms ticks. onTick does nothing, so the timer's only
     * effect is to stop the scan 10 s after startScan.
     */
    private CountDownTimer timer = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            stopScanBle();
        }
    };
    private Gson gson;

    /**
     * The holder class is initialised on the first call, so the instance, and with it the adapter
     * setup and listener registration, is created lazily and only once.
     */
    public static GamepadBle get() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final GamepadBle instance = new GamepadBle();
    }

    /**
     * Gets the adapter through App.context and asks it to switch on. Then it registers this object
     * for each SDK listener type, which routes every callback below here.
     */
    private GamepadBle() {
        BluetoothManager bluetoothManager = (BluetoothManager) App.context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothAdapter.enable();
        ListenerManager.getInstance().setOnBleConnectListener(this);
        ListenerManager.getInstance().setOnReadBasicInfoListener(this);
        ListenerManager.getInstance().setOnChangeKeyReadFeatureListener(this);
        ListenerManager.getInstance().setOnChangeKeyReadDataListener(this);
        ListenerManager.getInstance().setOnChangeKeyWriteDataListener(this);
        ListenerManager.getInstance().setOnButtonStatusListener(this);
        ListenerManager.getInstance().setOnChangeKeyReadOtaGuidListener(this);
        gson = new Gson();
    }

    public EssentialInfo getInfo() {
        return mEssentialInfo;
    }

    /**
     * An empty filter list means every advertising device is reported. If the adapter is off, a
     * toast is shown and isScanning stays false, so a later call can retry. If there is no
     * adapter, the method does nothing.
     */
    public void startScan() {
        if (isScanning) return;
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, mScanCallback);
                isScanning = true;
                // The timer starts only on a real scan start. Because of the early return, a scan
                // that is already running cannot restart or extend it.
                timer.start();
            } else {
                Toast.makeText(App.context, "请打开蓝牙", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The flag is cleared even when Bluetooth is off and stopScan is skipped, so startScan is not
     * blocked afterwards. The timer is not cancelled here, and its later onFinish returns at the
     * guard.
     */
    public void stopScanBle() {
        if (!isScanning) return;
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        isScanning = false;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Devices with no name are dropped, so only named devices reach the scan-result
            // listeners.
            BluetoothDevice device = result.getDevice();
            if(device != null && device.getName() != null){
                Across.get().post(Constant.BLE_SCAN_DEVICE_RESULT_ACTION, new Event(device));
            }
        }
    };

    /**
     * Stops scanning and drops any earlier connection before connecting. The result arrives later
     * through connectionSucceeded, connectionFailed or connectionTimeOut. getRemoteDevice throws
     * IllegalArgumentException for a malformed MAC.
     */
    public void connect(String mac) {
        stopScanBle();
        if (mBluetoothDevice != null) {
            disConnect();
        }
        BleUtils.getInstance().connectDevice(App.context, mBluetoothAdapter.getRemoteDevice(mac));
    }

    /**
     * Uses the address saved under "bluetooth_mac" by connectionSucceeded. It does nothing when
     * that value is missing or empty. Unlike connect, it neither stops a scan nor disconnects a
     * current device.
     */
    public void autoConnect() {
        String mac = SpUtil.getInstance().getString("bluetooth_mac", null);
        if (!TextUtils.isEmpty(mac)) {
            BleUtils.getInstance().connectDevice(App.context, mBluetoothAdapter.getRemoteDevice(mac));
        }
    }

    public void disConnect() {
        // mBluetoothDevice stays null until the first successful connection, and it is never
        // cleared on disconnect.
        BleUtils.getInstance().disConnectDevice(mBluetoothDevice);
    }

    public boolean isConnect() {
        return BleUtils.getInstance().currentDeviceIsConnected();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    //设置上层页面优先级
    public void UIBecomeActive(int page) {
        // This wrapper and the ones down to enterCKDeviceTestMode only forward to BleUtils and
        // keep no state here.
        BleUtils.getInstance().UIBecomeActive(page);
    }

    //上层页面进入后台
    public void UIBecomeInactive() {
        BleUtils.getInstance().UIBecomeInactive();
    }

    //改变上层数据前调用
    public void cKDeviceBeforeEffect() {
        BleUtils.getInstance().cKDeviceBeforeEffect();
    }

    //改变上层数据完成后调用
    public void cKDeviceAfterEffect() {
        BleUtils.getInstance().cKDeviceAfterEffect();
    }

    //设置上层数据优先级
    public void setCKDevicePriorityLevel(int level) {
        BleUtils.getInstance().setCKDevicePriorityLevel(level);
    }

    //发送退出数据命令
    public void exitCKDeviceOperationMode() {
        BleUtils.getInstance().exitCKDeviceOperationMode();
    }

    //发送进入数据命令
    public void enterCKDeviceOperationMode() {
        BleUtils.getInstance().enterCKDeviceOperationMode();
    }

    //退出测试模式命令
    public void exitCKDeviceTestMode() {
        BleUtils.getInstance().exitCKDeviceTestMode();
    }

    //发送进入测试模式命令
    public void enterCKDeviceTestMode(int type) {
        BleUtils.getInstance().enterCKDeviceTestMode(type);
    }

    //蓝牙连接状态 0成功  1失败  2超时
    @Override
    public void connectionFailed(BluetoothDevice bluetoothDevice) {
        // The device argument is ignored. Listeners only learn the status code 1, and code 2 in
        // connectionTimeOut works the same way.
        Across.get().post(Constant.BLE_CONNECT_STATUS_ACTION, new Event(1));
    }
    @Override
    public void connectionSucceeded(BluetoothDevice bluetoothDevice) {
        // The field must be set first because the next lines read the address from it. The address
        // is saved twice: "bluetooth_mac" is the key autoConnect reads back. A new EssentialInfo
        // is created before the reads begin so that their replies fill a clean object. No status
        // is posted here; the connected event waits for receiveCKDeviceFeature.
        this.mBluetoothDevice = bluetoothDevice;
        App.bleName = bluetoothDevice.getName();
        App.bleMac  = mBluetoothDevice.getAddress();
        SpUtil.getInstance().setString("AppbleName", App.bleName);
        SpUtil.getInstance().setString("AppbleMac", App.bleMac);
        SpUtil.getInstance().setString("bluetooth_mac", bluetoothDevice.getAddress());
        mEssentialInfo = new EssentialInfo();
        readDeviceInfo();
    }
    @Override
    public void connectionTimeOut(BluetoothDevice bluetoothDevice) {
        Across.get().post(Constant.BLE_CONNECT_STATUS_ACTION, new Event(2));
    }


    private void readDeviceInfo() {
        // Sends four reads. Their replies come back through receiveDeviceInfo, receiveDeviceName,
        // receiveDeviceAllKeyList and receiveCKDeviceGuid, in whatever order the device answers.
        BleUtils.getInstance().readDeviceInfo();
        BleUtils.getInstance().readDeviceName();
        BleUtils.getInstance().readDeviceAllKeyList();
        BleUtils.getInstance().readCKDeviceGuid();
    }

    /**
     * 基础信息
     * @param vid vid
     * @param pId pid
     * @param version 版本号
     * @param model 型号
     */
    @Override
    public void receiveDeviceInfo(String vid, String pId, String version, int model) {
        Log.e("TAG", "p735-receiveDevInfo: vid:" + vid + ",pid:" + pId + ",version:" + version + ",model=1");
        // Fills in the version fields, and also copies pId into App.pId for global use.
        mEssentialInfo.setVid(vid);
        App.pId = pId;
        mEssentialInfo.setPid(pId);
        mEssentialInfo.setVersion(version);
        mEssentialInfo.setMode(model);
        // The feature read is chained here, so the connected event cannot fire until the
        // device-info reply has arrived.
        BleUtils.getInstance().readCKDeviceFeature();
    }

    /**
     * 电量
     *
     * @param battery 电量值
     */
    @Override
    public void receiveDeviceBattery(int battery) {
        // A repeated value is skipped. The battery level is only stored in EssentialInfo; no event
        // is posted.
        if (battery == mEssentialInfo.getBattery()) return;
        mEssentialInfo.setBattery(battery);
    }

    /**
     * 蓝牙名称
     *
     * @param deviceName 设备名称
     */
    @Override
    public void receiveDeviceName(String deviceName) {
        mEssentialInfo.setDeviceName(deviceName);
    }

    //恢复出厂设置
    public void writeCKDeviceResetFactory() {
        BleUtils.getInstance().writeCKDeviceResetFactory();
    }

    @Override
    public void receiveCKDeviceResetFactorySuccess() {
        Across.get().post(Constant.RECEIVE_DEVICE_RESET_FACTORY_SUCCESS_ACTION, new Event("success"));
    }

    //进入陀螺仪校准
    public void enterCKDeviceSensorCalibration() {
        BleUtils.getInstance().enterCKDeviceSensorCalibration();
    }

    @Override
    public void receiveCKDeviceSensorCalibrationKey(int key) {
        Across.get().post(Constant.RECEIVE_DEVICE_SENSOR_CALIBRATION_ACTION, new Event(key));
    }

    @Override
    public void receiveDeviceAllKeyList(ArrayList<Integer> keyList) {   //接受该手柄支持的所有按键
        // The key list is only stored in EssentialInfo for getInfo callers; no event is posted.
        mEssentialInfo.setKeyList(keyList);
    }

    @Override
    public void receiveCKDeviceFeature(String featureJson) {
        // After this, getInfo has vid, pid, version, mode and the feature JSON. The name, key list
        // and guid replies are not waited for, so they may still be unset when listeners receive
        // status 0.
        mEssentialInfo.setFeatureJson(featureJson);
        Across.get().post(Constant.BLE_CONNECT_STATUS_ACTION, new Event(0));//连接成功，基础信息已读取
    }

    public void writeDeviceKeyChangeData(ArrayList<Integer> beforeChangeKeyData, ArrayList<Integer> afterChangeKeyData) {
        // Both lists are logged as JSON before they are sent. Confirmation arrives later in
        // writeDeviceFunctionDataSuccess with code 0x01.
        Logger.print("P735====--: " + gson.toJson(beforeChangeKeyData));
        Logger.print("P735====--: " + gson.toJson(afterChangeKeyData));
        BleUtils.getInstance().writeDeviceKeyChangeData(beforeChangeKeyData,afterChangeKeyData);
    }
    public void readDeviceBeforeKeyChangeList() {
        BleUtils.getInstance().readDeviceBeforeKeyChangeList();
    }
    @Override
    public void receiveDeviceBeforeKeyChangeList(ArrayList<Integer> beforeChangeKeyData) {   //改键前返回的数据
        // The before and after key lists come back through two separate callbacks and are posted
        // as two separate events.
        Across.get().post(Constant.RECEIVE_DEVICE_MODIFY_KEYS_BEFORE_DATA_ACTION, new Event(beforeChangeKeyData));

    }

    public void readDeviceAfterKeyChangeList() {  //改键后读取数据
        BleUtils.getInstance().readDeviceAfterKeyChangeList();
    }

    @Override
    public void receiveDeviceAfterKeyChangeList(ArrayList<Integer> afterChangeKeyData) {
        Across.get().post(Constant.RECEIVE_DEVICE_MODIFY_KEYS_AFTER_DATA_ACTION, new Event(afterChangeKeyData));

    }


    //2.摇杆
    public void readDeviceRockerData() {
        BleUtils.getInstance().readDeviceRockerData();
    }
    public void writeDeviceRockerData(String rockerJson) {
        // The write is confirmed in writeDeviceFunctionDataSuccess with code 0x02.
        BleUtils.getInstance().writeDeviceRockerData(rockerJson);
    }
    @Override
    public void receiveDeviceRockerData(String rockerJson) {
        Across.get().post(Constant.RECEIVE_DEVICE_ROCKER_DATA_ACTION, new Event(rockerJson));

    }

    //3.扳机
    public void readDeviceTriggerData() {
        BleUtils.getInstance().readDeviceTriggerData();
    }
    public void writeDeviceTriggerData(String triggerJson) {
        // The write is confirmed with code 0x03.
        BleUtils.getInstance().writeDeviceTriggerData(triggerJson);
    }
    @Override
    public void receiveDeviceTriggerData(String triggerJson) {
        Across.get().post(Constant.RECEIVE_DEVICE_TRIGGER_DATA_ACTION, new Event(triggerJson));

    }

    //4.马达
    public void readDeviceMotorData() {
        BleUtils.getInstance().readDeviceMotorData();
    }

    public void writeDeviceMotorData(String motorJson) {

        // The write is confirmed with code 0x04, which also covers the power-off time.
        BleUtils.getInstance().writeDeviceMotorData(motorJson);
    }

    @Override
    public void receiveDeviceMotorData(String motorJson) {
        Across.get().post(Constant.RECEIVE_DEVICE_MOTOR_DATA_ACTION, new Event(motorJson));

    }

    //5.灯光
    public void readDeviceLamplightData() {
        BleUtils.getInstance().readDeviceLamplightData();
    }

    public void writeDeviceLamplightData(String lamplightJson) {
        // The write is confirmed with code 0x06. The turbo write uses 0x05, so the codes do not
        // follow the section numbers.
        BleUtils.getInstance().writeDeviceLamplightData(lamplightJson);
    }

    @Override
    public void receiveDeviceLamplightData(String lamplightJson) {
        Across.get().post(Constant.RECEIVE_DEVICE_LAMP_LIGHT_DATA_ACTION, new Event(lamplightJson));

    }

    //6.连击
    public void readDeviceSupportTurboList() {
        BleUtils.getInstance().readDeviceSupportTurboList();
    }

    //支持连击的按键
    @Override
    public void receiveDeviceSupportTurboList(ArrayList<Integer> beforeTurboList, ArrayList<Integer> afterTurboList) {
        // Both lists travel in one event, which is posted before the logging.
        Across.get().post(Constant.RECEIVE_DEVICE_SUPPORT_TURBO_DATA_ACTION, new Event(beforeTurboList,afterTurboList));
        Logger.print("P735-支持设备连击数据的按键--turboList："+gson.toJson(beforeTurboList));
        Logger.print("P735-支持设备连击数据的按键--autoList："+gson.toJson(afterTurboList));
    }

    //读取连击
    public void readDeviceTurboData() {
        BleUtils.getInstance().readDeviceTurboData();
    }
    //写入连击
    public void writeDeviceTurboData(ArrayList<Integer> turboList, ArrayList<Integer> autoList, int ms) {
        // The interval is passed in milliseconds. The write is confirmed with code 0x05.
        BleUtils.getInstance().writeDeviceTurboData(turboList, autoList,ms);
        Logger.print("P735-写入设备连击数据--turboList："+gson.toJson(turboList));
        Logger.print("P735-写入设备连击数据--autoList："+gson.toJson(autoList));
        Logger.print("P735-写入设备连击数据-ms(毫秒)turboSpeed："+ms);
    }

    @Override
    public void receiveDeviceTurboData(ArrayList<Integer> turboList, ArrayList<Integer> autoList, int ms) {
        Across.get().post(Constant.RECEIVE_DEVICE_TURBO_DATA_ACTION, new Event(turboList, autoList, ms));
        Logger.print("P735-接收设备连击数据--turboList："+gson.toJson(turboList));
        Logger.print("P735-接收设备连击数据-autoList："+gson.toJson(autoList));
        Logger.print("P735-接收设备连击数据-ms(毫秒)turboSpeed："+ms);
    }

    //7.读取宏按键
    public void readDeviceSupportMacroList() {
        BleUtils.getInstance().readDeviceSupportMacroList();
    }

    @Override
    public void receiveDeviceSupportMacroList(ArrayList<Integer> macroList) {
        Across.get().post(Constant.RECEIVE_DEVICE_SUPPORT_MACRO_DATA_ACTION, new Event(macroList));

    }

    public void readDeviceMacroData(int index) {
        // The reply comes through receiveDeviceMacroData as JSON alone, without the index, so a
        // caller that reads several indexes must pair the replies itself.
        BleUtils.getInstance().readDeviceMacroData(index);
    }
    public void writeDeviceMacroData(String macroJson) {
        // The write is confirmed with code 0x07.
        BleUtils.getInstance().writeDeviceMacroData(macroJson);
    }

    @Override
    public void receiveDeviceMacroData(String macroJson) {
        Across.get().post(Constant.RECEIVE_DEVICE_MACRO_DATA_ACTION, new Event(macroJson));

    }


    //8.每种数据写入完成
    @Override
    public void writeDeviceFunctionDataSuccess(int model) {
        // Maps each write code to its WRITE_ action and passes the code as the payload. For
        // example, 0x05 posts WRITE_DEVICE_TURBO_DATA_RESULT_ACTION with 5. Any code outside 0x01
        // to 0x07 is dropped without an event or a log.
        if (model == 0x01) {
            Logger.print("改键写入完成");
            Across.get().post(Constant.WRITE_DEVICE_MODIFY_KEYS_DATA_ACTION, new Event(model));

        } else if (model == 0x02) {
            Logger.print("摇杆写入完成");
            Across.get().post(Constant.WRITE_DEVICE_ROCKER_DATA_RESULT_ACTION, new Event(model));

        } else if (model == 0x03) {
            Logger.print("扳机写入完成");
            Across.get().post(Constant.WRITE_DEVICE_TRIGGER_DATA_RESULT_ACTION, new Event(model));

        } else if (model == 0x04) {
            Logger.print("马达或者关机时间写入完成");
            Across.get().post(Constant.WRITE_DEVICE_MOTOR_DATA_DATA_RESULT_ACTION, new Event(model));

        } else if (model == 0x05) {
            Logger.print("连击写入完成");
            Across.get().post(Constant.WRITE_DEVICE_TURBO_DATA_RESULT_ACTION, new Event(model));

        } else if (model == 0x06) {
            Logger.print("灯光写入完成");
            Across.get().post(Constant.WRITE_DEVICE_LAMP_LIGHT_DATA_RESULT_ACTION, new Event(model));

        }
        else if(model==0x07){
            Logger.print("宏写入完成");
            Across.get().post(Constant.WRITE_DEVICE_MACRO_DATA_RESULT_ACTION, new Event(model));

        }
    }

    @Override
    public void receiveCKDeviceIssuedKey(ArrayList<Integer> ownKeys) {     //本手柄自身的按键
        // Reposts the keys pressed on the gamepad itself. This event is not stored in
        // EssentialInfo.
        Across.get().post(Constant.RECEIVE_DEVICE_BUTTON_KEYS_OWN_ACTION, new Event(ownKeys));
    }

    @Override
    public void receiveCKDeviceGuid(String device_guid) {
        // This is the last reply started by readDeviceInfo. It is only stored, with no event, so
        // it may arrive after the connected status.
        mEssentialInfo.setGuid(device_guid);
    }
}
