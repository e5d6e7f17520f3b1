/*
 * Gives the app a single object that turns its requests into calls on the PollState, BleManager,
 * DeviceResponseHandler and PacketBuilder singletons. Most read methods first set PollState's
 * priority level, zero a chunk index field and empty the matching buffer on DeviceResponseHandler,
 * then request chunk 0, so each read starts from nothing. Write methods zero their page counters
 * or call a PollState method before sending. The UI and test-mode methods pair a priority change
 * with entering or leaving operation mode, which toggles PollState.active. Every read returns
 * void, so results have to be picked up elsewhere, such as the listeners ListenerManager installs
 * on DeviceResponseHandler.
 */
package com.dorravo.sdk.util.common;

import app.ble.constants.BleConstants;
import app.ble.connect.BleManager;
import app.ble.connect.PacketBuilder;
import app.ble.connect.DeviceResponseHandler;
import app.ble.connect.PollState;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

/**
 * 蓝牙工具类
 */

public class BleUtils {
    /**
     * 对外暴露的常量 -----------------------------------------------------------------------------------------
     */
    // 宣告蓝牙设备的直连模式的物理地址
    public final String directModeAddress = BleConstants.directModeAddress;

    // 宣告蓝牙设备的转接模式的物理地址
    public final String switchAddress = BleConstants.switchAddress;

    // 宣告连接单片机时蓝牙设备的物理地址
    public final String singleChipAddress = BleConstants.singleChipAddress;

    // 宣告连接设备的超时时间
    public final int connectTimeOut_time = BleConstants.connectTimeout;

    /**
     * 公共类型传出常量 -----------------------------------------------------------------------------------------
     */
    // 宣告通信时的 GUID
    public final String SERVER_UUID_COMMUNICATION = BleConstants.serviceUuid;

    // 宣告往设备写入数据时的 GUID
    public final String CHARACTERISTIC_UUID_WRITE = BleConstants.writeCharUuid;

    // 宣告从设备读取返回数据时的 GUID
    public final String CHARACTERISTIC_UUID_READ = BleConstants.notifyCharUuid;

    // 宣告设备通知的客户端配置的 GUID
    public final String CLIENT_CHARACTERISTIC_CONFIG = BleConstants.descriptorUuid;

    // 蓝牙的单例对象
    public static volatile BleUtils instance;

    /**
     * 公共类型对外暴露功能方法 -----------------------------------------------------------------------------------------
     */
    // 设置当前 UI 处于活跃状态
    public void UIBecomeActive(int currentGearCount) {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(currentGearCount);

        // 进入 CK 设备的操作通信模式
        this.enterCKDeviceOperationMode();
    }

    // 设置当前 UI 处于非活跃状态
    public void UIBecomeInactive() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(6);

        // 退出 CK 设备的操作通信模式
        this.exitCKDeviceOperationMode();

        // Config command 6 is sent after the priority drop and the operation-mode exit;
        // exitCKDeviceTestMode sends the same command at the same point.
        PollState.getInstance().sendConfigCommand(6);
    }

    // 进入 CK 设备换键后的效果
    public void cKDeviceAfterEffect() {
        // Argument 1 is the mode that enterCKDeviceTestMode selects when its gear count is 1.
        PollState.getInstance().sendTestMode(1);
    }

    // 进入 CK 设备换键前的效果
    public void cKDeviceBeforeEffect() {
        // The exit is sent before the new mode, so this switch always passes through an exit
        // before mode 0 is set.
        PollState.getInstance().sendTestModeExit();

        // Mode 0 is sent only after the exit above.
        PollState.getInstance().sendTestMode(0);
    }

    // 开始连接设备
    public void connectDevice(Context context, BluetoothDevice device) {
        // The third argument is fixed to true for every connection made through this class.
        PollState.getInstance().connect(context, device, true);
    }

    // 判断当前连接设备的状态
    public boolean currentDeviceIsConnected() {
        // Takes no device, so this reports BleManager's single connection state rather than that
        // of a particular device.
        return BleManager.getInstance().isConnected();
    }

    // 断开连接设备
    public void disConnectDevice(BluetoothDevice device) {
        // Goes straight to BleManager, so there is no operation-mode exit or priority change on
        // disconnect.
        BleManager.getInstance().disconnect(device);
    }

    // 进入 CK 设备传感器校准
    public void enterCKDeviceSensorCalibration() {
        // The calibration counter is zeroed before the request, so each calibration run counts
        // from zero.
        PollState.getInstance().sensorCalibrationKey = 0;

        // 设置校准模式
        PollState.getInstance().sendSensorCalibration();
    }

    // 进入 CK 设备测试模式
    public void enterCKDeviceTestMode(int currentGearCount) {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(3);

        // 进入 CK 设备的操作通信模式
        this.enterCKDeviceOperationMode();

        // 判断所需调整到那个模式
        if (currentGearCount == 1) {
            // Only a gear count of exactly 1 reaches this branch.
            this.cKDeviceAfterEffect();
        } else {
            // Every other gear count, including 0 and negative values, takes the before-change
            // effect.
            this.cKDeviceBeforeEffect();
        }
    }

    // 退出 CK 设备测试模式
    public void exitCKDeviceTestMode() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(6);

        // 退出 CK 设备的操作通信模式
        this.exitCKDeviceOperationMode();

        // Here config command 6 comes before the test mode exit, the reverse of
        // cKDeviceBeforeEffect, where the exit comes first.
        PollState.getInstance().sendConfigCommand(6);

        PollState.getInstance().sendTestModeExit();
    }

    // 返回 CHARACTERISTIC_UUID_READ
    public String getCHARACTERISTIC_UUID_READ() {
        // These getters return the final fields, which take their BleConstants values when the
        // singleton is constructed.
        return CHARACTERISTIC_UUID_READ;
    }

    // 返回 CHARACTERISTIC_UUID_WRITE
    public String getCHARACTERISTIC_UUID_WRITE() {
        return CHARACTERISTIC_UUID_WRITE;
    }

    // 返回 CLIENT_CHARACTERISTIC_CONFIG
    public String getCLIENT_CHARACTERISTIC_CONFIG() {
        return CLIENT_CHARACTERISTIC_CONFIG;
    }

    // 返回 connectTimeOut_time
    public int getConnectTimeOut_time() {
        return connectTimeOut_time;
    }

    // 返回 directModeAddress
    public String getDirectModeAddress() {
        return directModeAddress;
    }

    // 返回 SERVER_UUID_COMMUNICATION
    public String getSERVER_UUID_COMMUNICATION() {
        return SERVER_UUID_COMMUNICATION;
    }

    // 返回 singleChipAddress
    public String getSingleChipAddress() {
        return singleChipAddress;
    }

    // 返回 switchAddress
    public String getSwitchAddress() {
        return switchAddress;
    }

    // 读取设备支持的功能
    public void readCKDeviceFeature() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 执行查询操作
        PollState.getInstance().requestFeature(1);
    }

    // 读取设备的基本信息
    public void readDeviceInfo() {
        // Unlike most reads, this one changes neither the priority level nor any chunk index.
        PollState.getInstance().requestInfo();
    }

    // 接收设备换键后的按键列表
    public void readDeviceAfterKeyChangeList() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 接收设备换键后的按键列表
        PollState.getInstance().afterKeysChunkIndex = 0;
        // The shared list is emptied so it does not still hold keys from an earlier read when the
        // new one starts.
        DeviceResponseHandler.getInstance().afterChangeKeys.clear();
        // Always starts from chunk 0, matching the index reset above.
        PollState.getInstance().requestAfterKeys(0);
    }

    // 读取全部哪些物理按键可以映射，响应后通知 UI
    public void readDeviceAllKeyList() {
        // No priority change here, unlike the before and after key-change reads.
        PollState.getInstance().allKeysChunkIndex = 0;
        DeviceResponseHandler.getInstance().allKeys.clear();
        // The second argument differs per list: 2 here, 3 for before-change keys, 4 for turbo
        // keys, 5 for macro keys.
        PollState.getInstance().requestAllKeys(0, 2);
    }

    // 接收设备未映射按健列表
    public void readDeviceBeforeKeyChangeList() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 接收设备换键前的按键列表
        PollState.getInstance().beforeKeysChunkIndex = 0;
        DeviceResponseHandler.getInstance().beforeChangeKeys.clear();
        PollState.getInstance().requestBeforeKeys(0, 3);
    }

    // 读取灯光配置
    public void readDeviceLamplightData() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 接收灯光配置文本
        PollState.getInstance().lamplightChunkIndex = 0;
        // The reset step here is the handler's onStart() call rather than clearing a named list.
        DeviceResponseHandler.getInstance().onStart();
        PollState.getInstance().requestLamplightData(0);
    }

    // 读取宏数据
    public void readDeviceMacroData(int key) {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 接收宏数据
        PollState.getInstance().macroDataChunkIndex = 0;
        DeviceResponseHandler responseHandler = DeviceResponseHandler.getInstance();
        // Both the step list and the header list are cleared, so the new read does not start with
        // either part from a previous macro.
        responseHandler.macroSteps.clear();
        responseHandler.macroHeader.clear();

        // 调用设备宣读宏数据
        PollState state = PollState.getInstance();
        // The key is stored on PollState and also passed directly into the request packet below.
        state.readMacroNumber = key;
        state.macroDataChunkIndex = 0;
        // The index was set to 0 just above, so this branch runs on every call and drops queued
        // writes and the buffered packet entry for 181 before the new request.
        if (state.macroDataChunkIndex == 0) {
            BleManager.getInstance().removeQueuedWrites(181);
            DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(181));
        }
        // Unlike the other reads, the request is built with PacketBuilder and queued on BleManager
        // here rather than through a PollState request method.
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildMacroRequest(state.macroDataChunkIndex, key));
    }

    // 读取设备名称
    public void readDeviceName() {
        PollState.getInstance().nameChunkIndex = 0;
        // Resets only the name chunk index; no priority change and no buffer cleared here.
        PollState.getInstance().requestName(0);
    }

    // 读取设备支持的宏按键
    public void readDeviceSupportMacroList() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 读取设备支持的宏按键列表
        PollState.getInstance().macroKeysChunkIndex = 0;
        DeviceResponseHandler.getInstance().macroKeyList.clear();
        // Argument 5 is the macro-key variant of the list request.
        PollState.getInstance().requestMacroKeys(0, 5);
    }

    // 读取设备支持的连发按键
    public void readDeviceSupportTurboList() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 读取设备支持的连发按键列表
        PollState.getInstance().turboKeysChunkIndex = 0;
        DeviceResponseHandler responseHandler = DeviceResponseHandler.getInstance();
        // Turbo keys arrive as two lists, matching receiveDeviceSupportTurboList's two parameters,
        // so both are cleared.
        responseHandler.turboPrimaryKeys.clear();
        responseHandler.turboSecondaryKeys.clear();
        PollState.getInstance().requestTurboKeys(0, 4);
    }

    // 写入键值映射改变的数据
    public void writeDeviceKeyChangeData(ArrayList<Integer> primaryKeyList, ArrayList<Integer> deputyKeyList) {
        // 设置包序号和读取尝试的计数的初始值
        PollState state = PollState.getInstance();
        // Both key-change page counters are zeroed before sending; lamplight and macro writes
        // reset their own pair of counters the same way.
        state.pageCount = 0;
        state.pageIndex = 0;

        // 发送设备配置的换键数据
        PollState.getInstance().sendKeyChange(primaryKeyList, deputyKeyList);
    }

    // 写入灯光改变的数据
    public void writeDeviceLamplightData(String data) {
        // 设置包序号和读取尝试的计数的初始值
        PollState state = PollState.getInstance();
        state.lampPageCount = 0;
        state.lampIndex = 0;

        // 发送设备配置的灯光数据
        PollState.getInstance().sendLampLight(data);
    }

    // 写入宏改变的数据
    public void writeDeviceMacroData(String data) {
        // 设置包序号和读取尝试的计数的初始值
        PollState state = PollState.getInstance();
        state.macroPageCount = 0;
        state.macroIndex = 0;

        // 发送设备配置的宏数据
        PollState.getInstance().sendMacro(data);
    }

    // 获取单例
    public static BleUtils getInstance() {
        // Double-checked locking: the volatile field lets this unlocked check skip the lock once
        // the instance exists.
        if (instance == null) {
            synchronized (BleUtils.class) {
                // Checked again under the lock so two threads that both saw null do not each
                // create an instance.
                if (instance == null) {
                    instance = new BleUtils();
                }
            }
        }
        return instance;
    }

    // 进入 CK 设备的操作通信模式
    public void enterCKDeviceOperationMode() {
        // 标记进入操作模式并取消待执行的任务
        PollState state = PollState.getInstance();
        // Setting active and cancelling any pending keepAliveTask on PollState's handler happen
        // before entering operation mode, so a queued keep-alive run is removed first.
        state.active = true;
        state.handler.removeCallbacks(state.keepAliveTask);
        state.enterOperationMode();
    }

    // 退出 CK 设备的操作通信模式
    public void exitCKDeviceOperationMode() {
        // Only clears active and calls exitOperationMode; keepAliveTask is not rescheduled here.
        PollState.getInstance().active = false;
        PollState.getInstance().exitOperationMode();
    }

    // 蓝牙通信的优先级
    public void setCKDevicePriorityLevel(int level) {
        // Only stores the value; this class passes 2 for reads, 3 for test mode, 6 when going
        // inactive, and the caller's value in UIBecomeActive.
        PollState.getInstance().priorityLevel = level;
    }

    // 读取设备 GUID
    public void readCKDeviceGuid() {
        PollState.getInstance().guidChunkIndex = 0;
        // Like the name read, this resets only its chunk index before requesting chunk 0.
        PollState.getInstance().requestGuid(0);
    }

    // 开始进行设备 Ota 升级
    public void startOtaUpgrade() {
        // Config command 1 is sent while still in operation mode, then the mode is exited; unlike
        // UIBecomeInactive, the priority level is left as it is.
        PollState.getInstance().sendConfigCommand(1);
        exitCKDeviceOperationMode();
    }

    // 设置设备出厂设置
    public void writeCKDeviceResetFactory() {
        // Sent directly, with no priority change or mode switch.
        PollState.getInstance().sendResetFactory();
    }

    // 向设备设置马达的数据
    public void writeDeviceMotorData(String motorDataString) {
        // Each config write first calls a different PollState method: onReady for motor, onPause
        // for rocker, onResume for trigger and onDisconnect for turbo; keep each pairing when
        // changing a write.
        PollState.getInstance().onReady();
        PollState.getInstance().sendMotorConfig(motorDataString);
    }

    // 接收设备马达的数据
    public void readDeviceMotorData() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 接收马达配置
        PollState.getInstance().refresh();
        // Each config read first calls its own PollState reset method (refresh, refreshState,
        // refreshStatus, clearTurboStates) and then requests chunk 0.
        PollState.getInstance().requestMotorData(0);
    }

    // 向设备设置摇杆数据
    public void writeDeviceRockerData(String rockerDataString) {
        PollState.getInstance().onPause();
        PollState.getInstance().sendRockerConfig(rockerDataString);
    }

    // 接收设备摇杆数据
    public void readDeviceRockerData() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 接收摇杆配置
        PollState.getInstance().refreshState();
        PollState.getInstance().requestRockerData(0);
    }

    // 向设备设置扳机数据
    public void writeDeviceTriggerData(String TriggerDataString) {
        PollState.getInstance().onResume();
        PollState.getInstance().sendTriggerConfig(TriggerDataString);
    }

    // 接收设备扳机的数据
    public void readDeviceTriggerData() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 接收扳机配置
        PollState.getInstance().refreshStatus();
        PollState.getInstance().requestTriggerData(0);
    }

    // 向设备设置自动连发的数据
    public void writeDeviceTurboData(ArrayList<Integer> primaryKeyList, ArrayList<Integer> deputyKeyList, int keyReleases) {
        PollState.getInstance().onDisconnect();
        // keyReleases is forwarded unchanged as the third argument after the two key lists.
        PollState.getInstance().sendTurboConfig(primaryKeyList, deputyKeyList, keyReleases);
    }

    // 读取设备连发的数据
    public void readDeviceTurboData() {
        // 设置当前 蓝牙服务通信 的优先级
        this.setCKDevicePriorityLevel(2);

        // 接收连发配置
        PollState.getInstance().clearTurboStates();
        PollState.getInstance().requestTurboData(0);
    }

}
