/*
 * Drives a Bluetooth LE device from an Android app: scanning, GATT connection, reading and writing
 * device settings, and firmware upload, with results reported to an OTACallBack. Outbound requests
 * are built as byte arrays, turned into hex strings by HexString and written through sendCommand,
 * which reports error 1003 when BleUtils refuses the write. Inbound notifications arrive in the
 * inner OTAUtilsCallBackImpl, whose onReviceData dispatches on the first and third bytes to
 * parsers that turn payloads into scalars, integer lists or Gson JSON for the listener. Connecting
 * sends a version request at once, and its reply decides which of two timer-driven upload schemes
 * startOTA uses. Both schemes share the send offset and total length kept in Util's static state
 * and the static sequence number S_id, while macro reads and writes are multi-step exchanges in
 * which each device reply triggers the next request.
 */
package com.nordevia.ota.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.nordevia.ota.sdk.beans.FirmWareFile;
import com.nordevia.ota.sdk.beans.GHICMacroDataModel;
import com.nordevia.ota.sdk.beans.GHICmacroDataLiteModel;
import com.nordevia.ota.sdk.beans.GhicDevLamplightDataModel;
import com.nordevia.ota.sdk.beans.GhicFeatureModel;
import com.nordevia.ota.sdk.beans.GhicMotorDataModel;
import com.nordevia.ota.sdk.beans.GhicTiggerDataModel;
import com.nordevia.ota.sdk.ble.BleCallBack;
import com.nordevia.ota.sdk.ble.BleScanner;
import com.nordevia.ota.sdk.ble.OTACallBack;
import com.nordevia.ota.sdk.ble.OTAUtilsCallBack;
import com.nordevia.ota.sdk.util.BleUtils;
import com.nordevia.ota.sdk.util.HexString;
import com.nordevia.ota.sdk.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OTAUtils {
    /**
     * Rolling sequence number written into byte 1 of the 0x21 frames sent by getPower,
     * getVersions, sendOtaData, sendOtaFinishData and sendCrcData; each of them advances it first,
     * wrapping 255 to 0. It is static, so every OTAUtils instance shares one counter.
     */
    public static int S_id = 0; //当前流水号

    /**
     * GATT callback handed to connectGatt; init links it to the same OTAUtilsCallBackImpl the
     * scanner uses, so connection changes and notifications reach onConnectChange and
     * onReviceData.
     */
    private BleCallBack mBleCallBack;

    private Context mContext;

    private OTACallBack callBack;

    /**
     * Set by connectDevice and null before the first call; every frame is written to it through
     * sendCommand, and close and disConnectDevice release it.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Written only by onConnectChange. All senders except getPower, getVersions and sendCrcData
     * check it and drop the frame without any callback when it is false, and connectDevice uses it
     * to skip reconnecting.
     */
    private boolean isConnected;

    private BleScanner mBleScanner;

    /**
     * State for the windowed upload used when isNewOtaType is true: mTimer_new ticks every
     * period_new ms, count_new counts packets and idle ticks in the current window, r_num_new
     * counts acks since the last check, sendID_new numbers packets 0 to 15 within a window, and
     * reSendCount_new counts window rewinds between progress checkpoints. The static fields are
     * shared by all instances.
     */
    private Timer mTimer_new = null;
    private TimerTask mTimerTask_new = null;
    private static int period_new = 10;
    private static int delay_new = 1;
    private long r_num_new;
    private static int count_new = 0;
    public static int sendID_new = 0;
    public int reSendCount_new = 0;
    /**
     * Set from the device type byte of the version reply (0x84 gives true, 0x04 false); it decides
     * which scheme startOTA starts and how 0x06 acks are counted, so the version reply must arrive
     * before startOTA is called.
     */
    private boolean isNewOtaType = false;

    /**
     * Legacy upload burst timer: each tick sends one chunk and count reaching 16 ends the burst.
     * init sets period from the Android version.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private static int period = 30;
    private static int delay = 5;
    private static int count = 0;

    /**
     * Ack-wait timer that runs between legacy bursts; seccount counts its ticks, and 100 ticks
     * abort the upload.
     */
    private Timer secTimer = null;
    private TimerTask secTimerTask = null;
    private static int secperiod = 30;
    private static int secdelay = 5;
    private static int seccount = 0;

    /**
     * Byte 4 of the latest legacy 0x06 ack; startOTA clears it, and the ack-wait timer aborts the
     * upload as soon as it is non-zero.
     */
    private int checkValue = 0;

    /**
     * r_num counts legacy acks received and S_num counts chunks written; the ack-wait timer
     * resumes sending only when they match. UpPro keeps the last progress percentage, which
     * decides whether a failed legacy upload is retried through sendCrcData (under 10) or reported
     * as failed.
     */
    private  long r_num;
    private  long S_num;
    private static float UpPro;

    /**
     * Pause in milliseconds between the ack of the final windowed packet and sendOtaFinishData; it
     * blocks the thread that delivered the ack.
     */
    private int sleepTime = 500;

    /**
     * Selects between two orderings of the first four buttons in the turbo, key-change and
     * macro-step parsers and writers: 1 picks one ordering and any other value the alternate. It
     * is assigned in the device-name (0x23) branch of receiveL735Data.
     */
    private int isL735 = 1;

    /**
     * Macro being read: created by the 0x40 reply and filled by 0x41 replies, which use it without
     * a null check, so a 0x41 reply must not arrive before a 0x40 reply.
     */
    private GHICMacroDataModel macroDataModel;

    /**
     * Macro being written, parsed from JSON in writeDevMacroData; WriteMacroInfo,
     * writeMacroListData and the 0x42 reply handler all read it.
     */
    private GHICMacroDataModel writeMacroDataModel;

    private int devModel;


    /**
     * Firmware path kept by startOTA for the timer tasks, which re-read the file for every chunk.
     */
    String OTAfilePath;

    public static int MTU_SIZE = 23;



    /**
     * callBack must not be null, since every scanner, connection and data event is forwarded to
     * it.
     */
    public OTAUtils(Context mContext, OTACallBack callBack) {
        this.mContext = mContext;
        this.callBack = callBack;
        init();
    }

    /**
     * Creates the scanner and GATT callback once, both bound to one OTAUtilsCallBackImpl, and
     * picks the default tick periods.
     */
    private void init(){
        OTAUtilsCallBackImpl mOTAUtilsCallBack = new OTAUtilsCallBackImpl();
        if (mBleScanner == null){
            mBleScanner = new BleScanner(mContext, mOTAUtilsCallBack);
        }

        if (mBleCallBack == null){
            mBleCallBack = new BleCallBack();
            mBleCallBack.setOtaUtilsCallBack(mOTAUtilsCallBack);
        }

        // Android 9 and later use 47 ms for legacy bursts and 10 ms for the windowed scheme, older
        // versions 45 ms and 25 ms. Both fields are static, so creating another instance resets
        // them, including a period_new raised during a running upload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            //android9 period
            period = 47;
            period_new = 10;
        }else {
            period = 45;
            period_new = 25;
        }
    }


    /**
     * The only path from the BLE layer into this class; it forwards each event to callBack and
     * updates upload state on the way.
     */
    private class OTAUtilsCallBackImpl implements OTAUtilsCallBack{

        @Override
        public void onDeviceSearch(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            callBack.onDeviceSearch(bluetoothDevice, rssi, scanRecord);
        }

        /**
         * On connect it sends the version request and resets the shared upload offset to 0 before
         * reporting onConnected, so the reply that sets isNewOtaType is already requested when the
         * listener hears of the connection.
         */
        @Override
        public void onConnectChange(boolean isConnect) {
            isConnected = isConnect;
            if (isConnected){
                getVersions();
                Util.setHaveOffSet(0);
            }
            callBack.onConnected(isConnected);
        }

        /**
         * Forwards the raw notification first, then dispatches: byte 0 is the frame header (0x21
         * for upload and status replies, 0xd0 for settings replies, 0xd4 for test values), byte 1
         * a sequence or status byte and byte 2 the reply type. Bytes 0 to 2 are read before any
         * length check, so a notification must have at least three bytes.
         */
        @Override
        public void onReviceData(byte[] data) {
            callBack.onReceive(data);
            int first = data[0] & 0xff;
            int second = data[1] & 0xff;
            int deviceType = data[2] & 0xff;

            // Version reply: type 0x04 selects the legacy upload and 0x84 the windowed one before
            // the fields are parsed.
            if ((deviceType == 0x04 || deviceType == 0x84) && first == 0x21){
                if (deviceType == 0x04){
                    isNewOtaType = false;
                }
                if (deviceType == 0x84){
                    isNewOtaType = true;
                }
                getAppVersion(data);
            }else if (deviceType == 0xA && first == 0x21) {//power

                // Power reply; GetDevPower checks the length itself.
                GetDevPower(data);

            }else if ((deviceType == 0x06) && (first == 0x21 || first == 0x00)) {
                // Chunk ack, with header 0x21 or 0x00. Exactly one of the two blocks below runs,
                // chosen by isNewOtaType.
                if (isNewOtaType){

                    // Any ack counts as progress for the window timer, which clears r_num_new each
                    // time it looks.
                    r_num_new ++;
                    setPro_new();
                    // Byte 1 echoes the packet ID, and sendOtaData_new adds 128 to the ID of the
                    // final packet, so 0x80 or more means the last packet was acknowledged.
                    // Example: a final packet with ID 3 goes out as 0x83.
                    if (second >= 0x80) {
                        stopTimer_new();
                        try {
                            Thread.sleep(sleepTime);
                            sendOtaFinishData();
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            ex.printStackTrace();
                        }

                    }
                }

                if (!isNewOtaType){
                    // Legacy ack: counted against S_num, with its status byte kept for the
                    // ack-wait timer; setPro may then stop the timers and send the finish frame.
                    r_num++;
                    checkValue = data[4] & 0xff;
                    setPro();
                }
            }else if ((deviceType == 0x08 && first == 0x21) ) {
                // Upload result, the answer to sendOtaFinishData.
                checkUpDate(data);
            }else if (deviceType == 0x02 && first == 0x21){ //crc
               // Reply to the CRC frame from sendCrcData.
               crcCheck((data));
            }else if ( first == 0xd0){
                // Settings replies, dispatched on byte 1 in receiveL735Data.
                receiveL735Data(data);
            } else if ( first == 0xd4 && second == 0x03 && data.length >= 3){
                int keyValue = data[2] & 0xff;

                int key2Value = data[3] & 0xff;
                int key3Value = data[4] & 0xff;
                int lxValue = data[5] & 0xff;
                int lyValue = data[6] & 0xff;
                int rxValue = data[7] & 0xff;
                int ryValue = data[8] & 0xff;
                int ltValue = data[9] & 0xff;
                int rtValue = data[10] & 0xff;
                int rawLxValue = data[11] & 0xff;
                int rawLyValue = data[12] & 0xff;
                int rawRxValue = data[13] & 0xff;
                int rawRyValue = data[14] & 0xff;
                callBack.receiveTestModelValue(keyValue, key2Value,key3Value,lxValue,lyValue,rxValue,ryValue,ltValue,rtValue,rawLxValue,rawLyValue,rawRxValue,rawRyValue);



            }

        }

        @Override
        public void onError(int code) {
            // Scanner and GATT errors pass straight through; refused writes arrive separately as
            // code 1003 from sendCommand.
            callBack.onError(code);
        }
    }

    /**
     * First step of a macro write: sends index, step count, cycle time and burst mode as 0x50 0x43
     * with length 5. The device's 0x43 reply then starts writeMacroListData(0), and each 0x42
     * reply moves on to the next packet.
     */
    private void WriteMacroInfo(){
        // The cycle time goes out in 10 ms units, little-endian, and the 0x40 parser multiplies by
        // 10 on the way back. Example: 1230 becomes 123, sent as 0x7B then 0x00. Values above
        // 655350 lose their high bits.
        int cycletime = writeMacroDataModel.cycleTime/10;
        byte[] macroInfo = new byte[]{
                80,
                67,
                5,
                (byte) writeMacroDataModel.getMacroIndex(),
                (byte) writeMacroDataModel.getStepNumber(),
                (byte) (cycletime &0xff),
                (byte) ((cycletime &0xff00) >> 8),
                (byte) writeMacroDataModel.getBurstModel()
        };
        String MacroInfoStr = HexString.hexifyByteArray(macroInfo);
        if (isConnected){
            sendCommand(mBluetoothGatt,MacroInfoStr,false);
        }
    }

    /**
     * Parses the version reply; frames shorter than 11 bytes give empty strings with the error
     * flag set.
     */
    private void getAppVersion(byte[] data){
        if (data.length < 11){
            callBack.onReceiveDeviceInfO("","","","","",true);
            return;
        }
        // Bytes 8 and 9 are taken as two characters, while bytes 4 to 7 are printed as signed
        // decimal numbers; week joins two of them, so bytes 1 and 2 give "12".
        char b1 = (char) data[8];
        char b2 = (char) data[9];
        String battey =   String.valueOf(b1) + String.valueOf(b2);

        byte c1 = data[4];
        byte c2 = data[5];
        byte c3 = data[6];
        byte c4 = data[7];
        String  week =  String.valueOf(c1) + String.valueOf(c2);
        String   year =  String.valueOf(c3);
        String  month =    String.valueOf(c4);

        // The name runs from byte 10 to the first zero byte or the end of the frame, each byte
        // taken as one character.
        String deviceName = "";
        int length = data.length - 10;
        if (length > 0){
            for (int i = 0; i < length; i++) {
                byte name =  data[i + 10];
                if (name != 0x00){
                    deviceName += String.valueOf((char) name);
                }else {
                    break;
                }
            }
        }

        callBack.onReceiveDeviceInfO(week,year,month,battey,deviceName, false);
    }

    /**
     * Handles 0xd0 settings replies: byte 1 is the command, byte 2 the declared payload length,
     * and the payload starts at byte 3. Most branches require both command and length to match, so
     * a reply with an unexpected length is ignored without any callback.
     */
    public void receiveL735Data(byte[] data){
        int command = data[1] & 0xff;
        int length = data[2] & 0xff;

        if (command == 0x22 && length == 7){           //get devi version
            if (data.length < 10){
                return;
            }
            // Positions in the hex string map to bytes two characters each: characters 6 to 10 are
            // bytes 3 and 4, 10 to 14 are bytes 5 and 6. Example: bytes 3 and 4 of 0x01 0x02 give
            // "0102".
            String dataStr = HexString.hexifyByteArray(data);
            String deviceVersion = dataStr.substring(6,10);
            String bootLoaderVersion = dataStr.substring(10,14);
            // The build time is "byte8:byte7" in decimal, so 14 and 30 give "14:30".
            String userBuiltTime = String.valueOf(data[8] & 0xff) + ":" + String.valueOf(data[7] & 0xff) ;
            int keyLayoutVersion = data[9] & 0xff;
            callBack.receiveDevInfo(deviceVersion,bootLoaderVersion,userBuiltTime,keyLayoutVersion);

        }else if (command == 0x23){ //get device Name
            // Takes up to length bytes from byte 3, stopping at the first zero byte.
            String deviceName = "";
            for (int i = 0; i < length; i++) {
                byte name =  data[i + 3];
                if (name != 0x00){
                    deviceName += String.valueOf((char) name);
                }else {
                    break;
                }
            }
            if (deviceName.contains("")){
                isL735 = 1;
            }else {
                isL735 = 0;
            }
            callBack.receiveDevName(deviceName);
        }else if(command == 0x24 && length == 1){ //get device power
            int battery = data[3] & 0xff;
            callBack.receiveDevBattery(battery);
        }else if (command == 0x25 && length == 11){ //get device features

            // Each feature byte is split into bits and stored in a fixed order that is not plain
            // bit order. Lamplight takes bits 0, 1, 2, 3 then 7 of byte 3, so 0x81 gives [1, 0, 0,
            // 0, 1]; bits 4 to 6 are not used.
            GhicFeatureModel ghicFeatureModel = new GhicFeatureModel();
            int lamplightlist = data[3] & 0xff; //Lamplight List
            int l1 = (lamplightlist >> 7) & 1;
            int l2 = lamplightlist & 1;
            int l3 = (lamplightlist >> 1) & 1;
            int l4 = (lamplightlist >> 2) & 1;
            int l5 = (lamplightlist >> 3) & 1;

            ghicFeatureModel.lamplightArray.add(l2);
            ghicFeatureModel.lamplightArray.add(l3);
            ghicFeatureModel.lamplightArray.add(l4);
            ghicFeatureModel.lamplightArray.add(l5);
            ghicFeatureModel.lamplightArray.add(l1);

            // Rocker flags are stored as bits 7, 1, 0 of byte 4.
            int rocklist = data[4] & 0xff; //rock list
            int r1 = rocklist & 1;
            int r2 = (rocklist >> 1) & 1;
            int r3 = (rocklist >> 7) & 1;

            ghicFeatureModel.rockArray.add(r3);
            ghicFeatureModel.rockArray.add(r2);
            ghicFeatureModel.rockArray.add(r1);

            // Macro flags are bits 7, 5, 4, 3, 2, 1, 0 of byte 5, then bits 1 and 0 of byte 6; bit
            // 6 of byte 5 is skipped.
            int macrolist = data[5] & 0xff; //macro list
            int m1 = macrolist & 1;
            int m2 = (macrolist >> 1) & 1;
            int m3 = (macrolist >> 2) & 1;
            int m4 = (macrolist >> 3) & 1;
            int m5 = (macrolist >> 4) & 1;
            int m6 = (macrolist >> 5) & 1;
            int m7 = (macrolist >> 7) & 1;

            int macrolist2 = data[6] & 0xff;
            int m8 = macrolist2 & 1;
            int m9 = (macrolist2 >> 1) & 1;
            ghicFeatureModel.macroArray.add(m7);
            ghicFeatureModel.macroArray.add(m6);
            ghicFeatureModel.macroArray.add(m5);
            ghicFeatureModel.macroArray.add(m4);
            ghicFeatureModel.macroArray.add(m3);
            ghicFeatureModel.macroArray.add(m2);
            ghicFeatureModel.macroArray.add(m1);
            ghicFeatureModel.macroArray.add(m9);
            ghicFeatureModel.macroArray.add(m8);

            // Trigger flags are bits 7, 1, 0 of byte 7.
            int triggerlist = data[7] & 0xff; //Trigger List
            int t1 = triggerlist & 1;
            int t2 = (triggerlist >> 1) & 1;
            int t3 = (triggerlist >> 7) & 1;
            ghicFeatureModel.tiggerArray.add(t3);
            ghicFeatureModel.tiggerArray.add(t2);
            ghicFeatureModel.tiggerArray.add(t1);

            // Motor flags come from byte 11, bits 7, 3, 2, 1, 0; bytes 8 to 10 hold single-value
            // flags.
            int motorlist = data[11] & 0xff;
            int motor1 = (motorlist >> 7) & 1;
            int motor2 = (motorlist >> 3) & 1;
            int motor3 = (motorlist >> 2) & 1;
            int motor4 = (motorlist >> 1) & 1;
            int motor5 = motorlist & 1;
            ghicFeatureModel.motorArray.add(motor1);
            ghicFeatureModel.motorArray.add(motor2);
            ghicFeatureModel.motorArray.add(motor3);
            ghicFeatureModel.motorArray.add(motor4);
            ghicFeatureModel.motorArray.add(motor5);


            // The remaining flags are whole bytes 8, 9, 10, 12 and 13.
            ghicFeatureModel.setIsHasOta(data[8] & 0xff);
            ghicFeatureModel.setIsHasChangeKey(data[9] & 0xff);
            ghicFeatureModel.setIsHasSensor(data[10] & 0xff);
            ghicFeatureModel.setIsHasTurbo(data[12] & 0xff);
            ghicFeatureModel.setIsSupportMacroStepExpansion(data[13] &0xff);

            String ghicFeatureModelJsonStr = new Gson().toJson(ghicFeatureModel);
            callBack.receiveDevFertureJson(ghicFeatureModelJsonStr);

        }else if ( command == 0x27 && length == 1){ //get device restore factory
            // Result of the factory reset request sent by writeRestoreFactory.
            int  recover = data[3] & 0xff;
            callBack.receiveDevRestoreFactory(recover);
        }else if ( command == 0x28 && length == 9){ //get device before change key list
            List<Integer> deviceBeforeList = new ArrayList<Integer>();
            int r1 = data[3] & 0xff;
            deviceBeforeList.add(r1 &1);
            deviceBeforeList.add(4);
            deviceBeforeList.add((r1 >> 1) &1);
            deviceBeforeList.add(2);
            deviceBeforeList.add((r1 >> 2) &1);
            deviceBeforeList.add(1);
            deviceBeforeList.add((r1 >> 3) &1);
            deviceBeforeList.add(3);
            deviceBeforeList.add((r1 >> 4) &1);
            deviceBeforeList.add(5);
            deviceBeforeList.add((r1 >> 5) &1);
            deviceBeforeList.add(6);
            deviceBeforeList.add((r1 >> 6) &1);
            deviceBeforeList.add(93);
            deviceBeforeList.add((r1 >> 7) &1);
            deviceBeforeList.add(94);

            int r2 = data[4] & 0xff;
            deviceBeforeList.add((r2 >> 2) &1);
            deviceBeforeList.add(16);
            deviceBeforeList.add((r2 >> 3) &1);
            deviceBeforeList.add(13);
            deviceBeforeList.add((r2 >> 4) &1);
            deviceBeforeList.add(15);
            deviceBeforeList.add((r2 >> 5) &1);
            deviceBeforeList.add(14);
            deviceBeforeList.add((r2 >> 6) &1);
            deviceBeforeList.add(17);
            deviceBeforeList.add((r2 >> 7) &1);
            deviceBeforeList.add(95);

            int r3 = data[5] & 0xff;
            deviceBeforeList.add(r3 &1);
            deviceBeforeList.add(96);
            deviceBeforeList.add((r3 >> 1) &1);
            deviceBeforeList.add(100);
            deviceBeforeList.add((r3 >> 2) &1);
            deviceBeforeList.add(97);
            deviceBeforeList.add((r3 >> 3) &1);
            deviceBeforeList.add(98);

        }else if ( command == 0x2f && length == 3){ //get device all key list
            // Key list: each set bit of bytes 3, 4 and 5 adds one fixed key code in bit order, so
            // the list holds only supported keys. Example: byte 3 of 0x05 sets bits 0 and 2 and
            // yields 4 then 1. Bits 6 and 7 of byte 5 add nothing.
            List<Integer> deviceAllList = new ArrayList<Integer>();
            int r1_1 = data[3] & 0xff;
            int r1_1_1 = r1_1 & 1;
            if (r1_1_1 == 1){
                deviceAllList.add(4);
            }
            int r1_1_2 = (r1_1 >> 1) & 1;
            if (r1_1_2 == 1){
                deviceAllList.add(2);
            }
            int r1_1_3 = (r1_1 >> 2) & 1;
            if (r1_1_3 == 1){
                deviceAllList.add(1);
            }
            int r1_1_4 = (r1_1 >> 3) & 1;
            if (r1_1_4 == 1){
                deviceAllList.add(3);
            }
            int r1_1_5 = (r1_1 >> 4) & 1;
            if (r1_1_5 == 1){
                deviceAllList.add(5);
            }
            int r1_1_6 = (r1_1 >> 5) & 1;
            if (r1_1_6 == 1){
                deviceAllList.add(6);
            }
            int r1_1_7 = (r1_1 >> 6) & 1;
            if (r1_1_7 == 1){
                deviceAllList.add(93);
            }
            int r1_1_8 = (r1_1 >> 7) & 1;
            if (r1_1_8 == 1){
                deviceAllList.add(94);
            }

            int r2_1 = data[4] & 0xff;
            int r2_1_1 = r2_1 & 1;
            if (r2_1_1 == 1){
                deviceAllList.add(0xb);
            }
            int r2_1_2 = (r2_1 >> 1) & 1;
            if (r2_1_2 == 1){
                deviceAllList.add(0xc);
            }
            int r2_1_3 = (r2_1 >> 2) & 1;
            if (r2_1_3 == 1){
                deviceAllList.add(0x10);
            }
            int r2_1_4 = (r2_1 >> 3) & 1;
            if (r2_1_4 == 1){
                deviceAllList.add(0xd);
            }
            int r2_1_5 = (r2_1 >> 4) & 1;
            if (r2_1_5 == 1){
                deviceAllList.add(0xf);
            }
            int r2_1_6 = (r2_1 >> 5) & 1;
            if (r2_1_6 == 1){
                deviceAllList.add(0xe);
            }
            int r2_1_7 = (r2_1 >> 6) & 1;
            if (r2_1_7 == 1){
                deviceAllList.add(0x11);
            }
            int r2_1_8 = (r2_1 >> 7) & 1;
            if (r2_1_8 == 1){
                deviceAllList.add(0x5f);
            }

            int r3_1 = data[5] & 0xff;
            int r3_1_1 = r3_1 & 1;
            if (r3_1_1 == 1){
                deviceAllList.add(0x60);
            }
            int r3_1_2 = (r3_1 >> 1) & 1;
            if (r3_1_2 == 1){
                deviceAllList.add(0x64);
            }
            int r3_1_3 = (r3_1 >> 2) & 1;
            if (r3_1_3 == 1){
                deviceAllList.add(0x61);
            }
            int r3_1_4 = (r3_1 >> 3) & 1;
            if (r3_1_4 == 1){
                deviceAllList.add(0x62);
            }

            int r3_1_5 = (r3_1 >> 4) & 1;
            if (r3_1_5 == 1){
                deviceAllList.add(0x7);
            }

            int r3_1_6 = (r3_1 >> 5) & 1;
            if (r3_1_6 == 1){
                deviceAllList.add(0x8);
            }



            callBack.receiveDevAllKeyList(deviceAllList);
        }else if ( command == 0x29 && length == 2){ //get device displacement sensor
            // Calibration reply: the two payload bytes are passed on unchanged.
            int r1 = data[3] & 0xff;
            int r2 = data[4] & 0xff;
            List<Integer> rList = new ArrayList<Integer>();
            rList.add(r1);
            rList.add(r2);
            callBack.receiveEnterSensorCalibration(rList);
        }else if ( command == 0x38 && length == 5){ //get device motor data
            // Motor settings: four one-byte values, then the shutdown time little-endian in bytes
            // 7 and 8, so 0x2C then 0x01 gives 300. writeDevMotorData sends the time in the same
            // byte order.
            GhicMotorDataModel ghicMotorDataModel = new GhicMotorDataModel();
            ghicMotorDataModel.setMotor1(data[3] & 0xff);
            ghicMotorDataModel.setMotor2(data[4] & 0xff);
            ghicMotorDataModel.setMotor3(data[5] & 0xff);
            ghicMotorDataModel.setMotor4(data[6] & 0xff);
            int sleem = (data[7] & 0xff);
            int sleemD = (data[8] & 0xff);
            int shutdowntime = (sleemD << 8) + sleem;
            ghicMotorDataModel.setShutDownTime(shutdowntime);

            String ghicMotorDataModelJsonStr = new Gson().toJson(ghicMotorDataModel);
            callBack.receiveDevMotorData(ghicMotorDataModelJsonStr);

        }else if ( command == 0x36 && length == 13){ //get device Trigger data
            // Trigger settings: bytes 3 to 15 map one-to-one onto the model's setters, the left
            // trigger first, the exchange flag at byte 9, then the right trigger.
            GhicTiggerDataModel ghicTiggerDataModel = new GhicTiggerDataModel();
            ghicTiggerDataModel.setLeftTiggerMinDeadBead(data[3] & 0xff);
            ghicTiggerDataModel.setLeftTiggerMaxDeadBead(data[4] & 0xff);
            ghicTiggerDataModel.setLeftTiggerX1(data[5] & 0xff);
            ghicTiggerDataModel.setLeftTiggerY1(data[6] & 0xff);
            ghicTiggerDataModel.setLeftTiggerX2(data[7] & 0xff);
            ghicTiggerDataModel.setLeftTiggerY2(data[8] & 0xff);
            ghicTiggerDataModel.setTiggerExchange(data[9] & 0xff);
            ghicTiggerDataModel.setRightTiggerMinDeadBead(data[10] & 0xff);
            ghicTiggerDataModel.setRightTiggerMaxDeadBead(data[11] & 0xff);
            ghicTiggerDataModel.setRightTiggerX1(data[12] & 0xff);
            ghicTiggerDataModel.setRightTiggerY1(data[13] & 0xff);
            ghicTiggerDataModel.setRightTiggerX2(data[14] & 0xff);
            ghicTiggerDataModel.setRightTiggerY2(data[15] & 0xff);

            String ghicTiggerDataModelJsonStr = new Gson().toJson(ghicTiggerDataModel);
            callBack.receiveDevTiggerData(ghicTiggerDataModelJsonStr);

        }else if ( command == 0x3a && length == 7){ //get Device LampLight Data
            // Lamplight settings: bytes 3 to 9, in the same order writeDevLamplightData writes
            // them.
            GhicDevLamplightDataModel ghicDevLamplightDataModel = new GhicDevLamplightDataModel();
            ghicDevLamplightDataModel.setLampLightModel(data[3] & 0xff);
            ghicDevLamplightDataModel.setBreathSwitch(data[4] & 0xff);
            ghicDevLamplightDataModel.setBreathSpeed(data[5] & 0xff);
            ghicDevLamplightDataModel.setBrightness(data[6] & 0xff);
            ghicDevLamplightDataModel.setR(data[7] & 0xff);
            ghicDevLamplightDataModel.setG(data[8] & 0xff);
            ghicDevLamplightDataModel.setB(data[9] & 0xff);

            String ghicDevLamplightDataModelJsonStr = new Gson().toJson(ghicDevLamplightDataModel);
            callBack.receiveDevLamplightData(ghicDevLamplightDataModelJsonStr);

        }else if ( command == 0x3c && length == 8){ //get Device support turbo list
            // Turbo support: each list always has 16 entries, one per bit, holding the key code of
            // a supported key or 0. The first four codes depend on isL735: 4, 2, 1, 3 when it is
            // 1, otherwise 3, 1, 2, 4. Example with isL735 at 1: byte 3 of 0x09 gives 4, 0, 0, 3
            // as the first four entries. turbo1List reads bytes 3 and 4; bytes 5 and 6 are not
            // read.
            List<Integer> turbo1List = new ArrayList<Integer>();
            int r3_1 = data[3] & 0xff;
            int r3_1_1 = r3_1 & 1;
            if (r3_1_1 == 1){
                turbo1List.add(((isL735 == 1) ? 4 : 3));
            }else {
                turbo1List.add(0);
            }
            int r3_1_2 = (r3_1 >> 1) & 1;
            if (r3_1_2 == 1){
                turbo1List.add((isL735 == 1) ? 2 : 1);
            }else {
                turbo1List.add(0);
            }
            int r3_1_3 = (r3_1 >> 2) & 1;
            if (r3_1_3 == 1){
                turbo1List.add((isL735 == 1) ? 1 : 2);
            }else {
                turbo1List.add(0);
            }
            int r3_1_4 = (r3_1 >> 3) & 1;
            if (r3_1_4 == 1){
                turbo1List.add(((isL735 == 1) ? 3 : 4));
            }else {
                turbo1List.add(0);
            }

            int r3_1_5 = (r3_1 >> 4) & 1;
            if (r3_1_5 == 1){
                turbo1List.add(5);
            }else{
                turbo1List.add(0);
            }

            int r3_1_6 = (r3_1 >> 5) & 1;
            if (r3_1_6 == 1){
                turbo1List.add(6);
            }else {
                turbo1List.add(0);
            }

            int r3_1_7 = (r3_1 >> 6) & 1;
            if (r3_1_7 == 1){
                turbo1List.add(7);
            }else {
                turbo1List.add(0);
            }

            int r3_1_8 = (r3_1 >> 7) & 1;
            if (r3_1_8 == 1){
                turbo1List.add(8);
            }else {
                turbo1List.add(0);
            }

            int r3_2_1 = data[4] & 0xff;
            if ((r3_2_1 & 1) == 1){
                turbo1List.add(93);
            }else {
                turbo1List.add(0);
            }
            if (((r3_2_1 >> 1) & 1) == 1){
                turbo1List.add(94);
            }else {
                turbo1List.add(0);
            }
            if (((r3_2_1 >> 2) & 1) == 1){
                turbo1List.add(0xb);
            }else {
                turbo1List.add(0);
            }

            if (((r3_2_1 >> 3) & 1) == 1){
                turbo1List.add(0xc);
            }else {
                turbo1List.add(0);
            }
            if (((r3_2_1 >> 4) & 1) == 1){
                turbo1List.add(0x10);
            }else {
                turbo1List.add(0);
            }
            if (((r3_2_1 >> 5) & 1) == 1){
                turbo1List.add(0xd);
            }else {
                turbo1List.add(0);
            }
            if (((r3_2_1 >> 6) & 1) == 1){
                turbo1List.add(0xf);
            }else {
                turbo1List.add(0);
            }
            if (((r3_2_1 >> 7) & 1) == 1){
                turbo1List.add(0xe);
            }else {
                turbo1List.add(0);
            }

            // The second list uses the same layout from bytes 7 and 8. Because positions are
            // fixed, both lists can be passed back to writeDevTurboData, which only tests each
            // entry for being above 0.
            List<Integer> turbo2List = new ArrayList<Integer>();
            int r4_3 = data[7] & 0xff;
            int r4_3_1 = r4_3 & 1;
            if (r4_3_1 == 1){
                turbo2List.add(isL735 == 1 ? 4 : 3);
            }else {
                turbo2List.add(0);
            }
            int r4_3_2 = (r4_3 >> 1) & 1;
            if (r4_3_2 == 1){
                turbo2List.add(isL735 == 1 ? 2 : 1);
            }else {
                turbo2List.add(0);
            }
            int r4_3_3 = (r4_3 >> 2) & 1;
            if (r4_3_3 == 1){
                turbo2List.add(isL735 == 1 ? 1 : 2);
            }else {
                turbo2List.add(0);
            }

            int r4_3_4 = (r4_3 >> 3) & 1;
            if (r4_3_4 == 1){
                turbo2List.add(isL735 == 1 ? 3 : 4);
            }else {
                turbo2List.add(0);
            }

            int r4_3_5 = (r4_3 >> 4) & 1;
            if (r4_3_5 == 1){
                turbo2List.add(5);
            }else {
                turbo2List.add(0);
            }
            int r4_3_6 = (r4_3 >> 5) & 1;
            if (r4_3_6 == 1){
                turbo2List.add(6);
            }else {
                turbo2List.add(0);
            }

            int r4_3_7 = (r4_3 >> 6) & 1;
            if (r4_3_7 == 1){
                turbo2List.add(7);
            }else {
                turbo2List.add(0);
            }
            int r4_3_8 = (r4_3 >> 7) & 1;
            if (r4_3_8 == 1){
                turbo2List.add(8);
            }else {
                turbo2List.add(0);
            }

            int r4_4_1 = data[8] & 0xff;
            if ((r4_4_1 & 1) == 1){
                turbo2List.add(93);
            }else {
                turbo2List.add(0);
            }
            if (((r4_4_1 >> 1) & 1) == 1){
                turbo2List.add(94);
            }else {
                turbo2List.add(0);
            }
            if (((r4_4_1 >> 2) & 1) == 1){
                turbo2List.add(0xb);
            }else {
                turbo2List.add(0);
            }
            if (((r4_4_1 >> 3) & 1) == 1){
                turbo2List.add(0xc);
            }else {
                turbo2List.add(0);
            }
            if (((r4_4_1 >> 4) & 1) == 1){
                turbo2List.add(0x10);
            }else {
                turbo2List.add(0);
            }
            if (((r4_4_1 >> 5) & 1) == 1){
                turbo2List.add(0xd);
            }else {
                turbo2List.add(0);
            }
            if (((r4_4_1 >> 6) & 1) == 1){
                turbo2List.add(0xf);
            }else {
                turbo2List.add(0);
            }
            if (((r4_4_1 >> 7) & 1) == 1){
                turbo2List.add(0xe);
            }else {
                turbo2List.add(0);
            }
            callBack.receiveDevSupportTurboList(turbo1List,turbo2List);
        }else if ( command == 0x3d && length == 10){ //get device support turbo data
            List<Integer> turbo1 = new ArrayList<Integer>();
            // Turbo settings: the bits of bytes 3 and 4, then of bytes 7 and 8, as raw 0/1 values
            // in plain bit order, 16 per list. writeDevTurboData packs the same byte positions, so
            // these lists round-trip unchanged.
            int turbo1_1 = data[3] & 0xff;
            turbo1.add((turbo1_1 & 1));
            turbo1.add((turbo1_1 >> 1) & 1);
            turbo1.add((turbo1_1 >> 2) & 1);
            turbo1.add((turbo1_1 >> 3) & 1);
            turbo1.add((turbo1_1 >> 4) & 1);
            turbo1.add((turbo1_1 >> 5) & 1);
            turbo1.add((turbo1_1 >> 6) & 1);
            turbo1.add((turbo1_1 >> 7) & 1);

            int turbo1_2 = data[4] & 0xff;
            turbo1.add((turbo1_2 & 1));
            turbo1.add((turbo1_2 >> 1) & 1);
            turbo1.add((turbo1_2 >> 2) & 1);
            turbo1.add((turbo1_2 >> 3) & 1);
            turbo1.add((turbo1_2 >> 4) & 1);
            turbo1.add((turbo1_2 >> 5) & 1);
            turbo1.add((turbo1_2 >> 6) & 1);
            turbo1.add((turbo1_2 >> 7) & 1);

            List<Integer> turbo2 = new ArrayList<Integer>();
            int turbo2_1 = data[7] & 0xff;
            turbo2.add((turbo2_1 & 1));
            turbo2.add((turbo2_1 >> 1) & 1);
            turbo2.add((turbo2_1 >> 2) & 1);
            turbo2.add((turbo2_1 >> 3) & 1);
            turbo2.add((turbo2_1 >> 4) & 1);
            turbo2.add((turbo2_1 >> 5) & 1);
            turbo2.add((turbo2_1 >> 6) & 1);
            turbo2.add((turbo2_1 >> 7) & 1);

            int turbo2_2 = data[8] & 0xff;
            turbo2.add((turbo2_2 & 1));
            turbo2.add((turbo2_2 >> 1) & 1);
            turbo2.add((turbo2_2 >> 2) & 1);
            turbo2.add((turbo2_2 >> 3) & 1);
            turbo2.add((turbo2_2 >> 4) & 1);
            turbo2.add((turbo2_2 >> 5) & 1);
            turbo2.add((turbo2_2 >> 6) & 1);
            turbo2.add((turbo2_2 >> 7) & 1);


            // The third value is little-endian in bytes 11 and 12; 0xF4 then 0x01 gives 500.
            int turbo3 = 0;
            int turboHeight1 = (data[12] & 0xff) << 8;
            int turboLow1 = (data[11] & 0xff);
            turbo3 = turboHeight1 + turboLow1;

            callBack.receiveReadDevTurboData(turbo1,turbo2,turbo3);
        }else if ( command == 0x34 && length == 17){ //get device Rocker Data
            // Rocker settings: payload bytes follow the order midpoint, edge, XS1, YS1, XS2, YS2,
            // X reverse, Y reverse, exchange for the left stick, then the same without exchange
            // for the right. The callback takes the reverse and exchange values before the
            // sensitivity points, so its argument order differs from the byte order;
            // writeDevRockerData takes the same argument order and writes the same byte layout.
            if (data.length >= 20){
                int leftRockerMidpointDeadZone = data[3] & 0xff;
                int leftRockerEdgeDeadZone = data[4] & 0xff;
                int leftRockerXS1 = data[5] & 0xff;
                int leftRockerYS1 = data[6] & 0xff;
                int leftRockerXS2 = data[7] & 0xff;
                int leftRockerYS2 = data[8] & 0xff;
                int leftRockerXReverse = data[9] & 0xff;
                int leftRockerYReverse = data[10] & 0xff;
                int leftRockerExchange = data[11] & 0xff;
                int rightRockerMidpointDeadZone = data[12] & 0xff;
                int rightRockerEdgeDeadZone = data[13] & 0xff;
                int rightRockerXS1 = data[14] & 0xff;
                int rightRockerYS1 = data[15] & 0xff;
                int rightRockerXS2 = data[16] & 0xff;
                int rightRockerYS2 = data[17] & 0xff;
                int rightRockerXReverse = data[18] & 0xff;
                int rightRockerYReverse = data[19] & 0xff;
                callBack.receiveReadDevRockerData(leftRockerMidpointDeadZone,leftRockerEdgeDeadZone,leftRockerXReverse,leftRockerYReverse,leftRockerExchange,rightRockerMidpointDeadZone,rightRockerEdgeDeadZone,rightRockerXReverse,rightRockerYReverse,leftRockerXS1,leftRockerYS1,leftRockerXS2,leftRockerYS2,rightRockerXS1,rightRockerYS1,rightRockerXS2,rightRockerYS2);
            }
        }else if (command == 0x33 && length == 1){            //write dev data type
            // Status of the last write command; the 0x42 handler also reports 8 here when a macro
            // write completes.
            int r1 = data[3] & 0xff;
            callBack.receiveWriteDevDataType(r1);
        }else if (command == 0x31 && length == 18){ //dev after key change list

            if (data.length >= 21){
                List<Integer> afterChangeKeyList = new ArrayList<Integer>();
                int l735Key = 0;
                if (isL735 == 1){
                    l735Key = ghicDataToL735Data(data[5] & 0xff);
                    afterChangeKeyList.add(l735Key);
                    l735Key = ghicDataToL735Data(data[4] & 0xff);
                    afterChangeKeyList.add(l735Key);
                    l735Key = ghicDataToL735Data(data[6] & 0xff);
                    afterChangeKeyList.add(l735Key);
                    l735Key = ghicDataToL735Data(data[3] & 0xff);
                    afterChangeKeyList.add(l735Key);
                }else{
                    l735Key = ghicDataToL735Data(data[4] & 0xff);
                    afterChangeKeyList.add(l735Key);
                    l735Key = ghicDataToL735Data(data[5] & 0xff);
                    afterChangeKeyList.add(l735Key);
                    l735Key = ghicDataToL735Data(data[3] & 0xff);
                    afterChangeKeyList.add(l735Key);
                    l735Key = ghicDataToL735Data(data[6] & 0xff);
                    afterChangeKeyList.add(l735Key);
                }

                l735Key = ghicDataToL735Data(data[7] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[8] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[9] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[10] & 0xff);

                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[16] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[18] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[17] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[15] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[13] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[14] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[11] & 0xff);
                afterChangeKeyList.add(l735Key);
                l735Key = ghicDataToL735Data(data[12] & 0xff);
                afterChangeKeyList.add(l735Key);

                callBack.receiveDevAfterKeyChangeList(afterChangeKeyList);

            }

        }else if (command == 0x2b && length == 1){                       //enter test level mode
            // Reply to enterDevTestLevelModel.
            int r1 = data[3] & 0xff;
            callBack.receiveEnterDevTestLevelModelType(r1);
        }else if (command == 0x3f && length == 5){ //get macro list
            if (data.length >= 8){
                List<Integer> macroList = new ArrayList<Integer>();
                int r1 = data[3] & 0xff;
                if ((r1&1) == 1){
                    macroList.add(4);
                }
                if (((r1 >> 1)&1) == 1){
                    macroList.add(2);
                }
                if (((r1 >> 2)&1) == 1){
                    macroList.add(1);
                }
                if (((r1 >> 3)&1) == 1){
                    macroList.add(3);
                }
                if (((r1 >> 4)&1) == 1){
                    macroList.add(5);
                }
                if (((r1 >> 5)&1) == 1){
                    macroList.add(6);
                }
                if (((r1 >> 6)&1) == 1){
                    macroList.add(7);
                }
                if (((r1 >> 7)&1) == 1){
                    macroList.add(8);
                }

                int r2 = data[4] & 0xff;
                if ((r2&1) == 1){
                    macroList.add(0x5d);
                }
                if (((r2 >> 1)&1) == 1){
                    macroList.add(0x5e);
                }
                if (((r2 >> 2)&1) == 1){
                    macroList.add(0xb);
                }
                if (((r2 >> 3)&1) == 1){
                    macroList.add(0xc);
                }
                if (((r2 >> 4)&1) == 1){
                    macroList.add(0x10);
                }
                if (((r2 >> 5)&1) == 1){
                    macroList.add(0xd);
                }
                if (((r2 >> 6)&1) == 1){
                    macroList.add(0xf);
                }
                if (((r2 >> 7)&1) == 1){
                    macroList.add(0xe);
                }

                int r3 = data[6] & 0xff;
                if ((r3&1) == 1){
                    macroList.add(0x1a);
                }
                if (((r3 >> 1)&1) == 1){
                    macroList.add(0x19);
                }
                if (((r3 >> 2)&1) == 1){
                    macroList.add(0x1b);
                }
                if (((r3 >> 3)&1) == 1){
                    macroList.add(0x18);
                }

                if (((r3 >> 4)&1) == 1){
                    macroList.add(0x22);
                }

                if (((r3 >> 5)&1) == 1){
                    macroList.add(0x21);
                }

                if (((r3 >> 6)&1) == 1){
                    macroList.add(0x23);
                }

                if (((r3 >> 7)&1) == 1){
                    macroList.add(0x20);
                }

                callBack.receiveDevSupportMacroList(macroList);
            }
        }else if (command == 0x44 && length == 4){ //get edv support step list

            // Step counts are bytes 3 to 6 with zero bytes left out, so the list holds zero to
            // four values.
            List<Integer> stepList = new ArrayList<Integer>();
            int r1 = data[3] & 0xff;
            int r2 = data[4] & 0xff;
            int r3 = data[5] & 0xff;
            int r4 = data[6] & 0xff;
            if (r1 > 0){
                stepList.add(r1);
            }

            if (r2 > 0){
                stepList.add(r2);
            }

            if (r3 > 0){
                stepList.add(r3);
            }

            if (r4 > 0){
                stepList.add(r4);
            }

            callBack.receivereadDevSupportStepList(stepList);
        }else if ( command == 0x40 && length == 5){ //get macro info
            // Macro header: starts a new macroDataModel, dropping any steps read before. Cycle
            // time is in 10 ms units, little-endian in bytes 5 and 6, so 0x7B then 0x00 gives
            // 1230. A macro with no steps is delivered at once; otherwise packet 0 is requested
            // and the 0x41 branch continues.
            macroDataModel = new GHICMacroDataModel();
            macroDataModel.macroData = new ArrayList<>();
            macroDataModel.macroIndex = data[3] & 0xff;
            macroDataModel.stepNumber = data[4] & 0xff;
            int cyleTimeD = (data[6] & 0xff) << 8;
            macroDataModel.cycleTime = ((data[5] & 0xff) + cyleTimeD) * 10;
            macroDataModel.burstModel = data[7] & 0xff;

            int stepNumber = macroDataModel.getStepNumber();

            if (stepNumber == 0){
                String macroModelJsonStr = new Gson().toJson(macroDataModel);
                callBack.receiveReadDevMacroData(macroModelJsonStr);
            }else {
                getMacroData(macroDataModel.getMacroIndex(), 0);
            }

        }else if (command == 0x41 && length == 15) { //get macro step
            // Macro step packet: two steps per packet, with the packet number in byte 5. It is
            // used only when macro index and step count match the header held in macroDataModel,
            // so replies for another macro are dropped.
            int macroIndex = data[3] & 0xff;
            int stepNumber = data[4] & 0xff;
            int lastBag = data[5] & 0xff;
            if (macroDataModel.getMacroIndex() == macroIndex && macroDataModel.getStepNumber() == stepNumber){
                List<Integer> key_list = new ArrayList<Integer>();
                GHICmacroDataLiteModel ghicmacroDataLiteModel = new GHICmacroDataLiteModel();
                // The first step's flags come from bytes 6, 7 and 9, 24 in all; with isL735 at 1
                // its low four bits are taken in order 0, 1, 2, 3, otherwise 3, 2, 1, 0. Its time
                // is little-endian in bytes 10 and 11, times 10.
                int r1_2 = data[6] & 0xff;
                int publicD = 0;
                if (isL735 == 1){
                    key_list.add(r1_2&1);
                    key_list.add((r1_2 >> 1)&1);
                    key_list.add((r1_2 >> 2)&1);
                    publicD = (r1_2 >> 3)&1;
                } else{
                    key_list.add((r1_2 >> 3)&1);
                    key_list.add((r1_2 >> 2)&1);
                    key_list.add((r1_2 >> 1)&1);
                    publicD = (r1_2&1);
                }

                key_list.add(publicD);
                key_list.add((r1_2 >> 4)&1);
                key_list.add((r1_2 >> 5)&1);
                key_list.add((r1_2 >> 6)&1);
                key_list.add((r1_2 >> 7)&1);
                int r1_3 = data[7] & 0xff;
                key_list.add(r1_3&1);
                key_list.add((r1_3 >> 1)&1);
                key_list.add((r1_3 >> 2)&1);
                key_list.add((r1_3 >> 3)&1);
                key_list.add((r1_3 >> 4)&1);
                key_list.add((r1_3 >> 5)&1);
                key_list.add((r1_3 >> 6)&1);
                key_list.add((r1_3 >> 7)&1);
                int r1_4 = data[9] & 0xff;
                key_list.add(r1_4&1);
                key_list.add((r1_4 >> 1)&1);
                key_list.add((r1_4 >> 2) & 1);
                key_list.add((r1_4 >> 3) & 1);
                key_list.add((r1_4 >> 4) & 1);
                key_list.add((r1_4 >> 5) & 1);
                key_list.add((r1_4 >> 6) & 1);
                key_list.add((r1_4 >> 7) & 1);

                ghicmacroDataLiteModel.stepStateList = new ArrayList<>(key_list);
                int stepTimeH = (data[11] & 0xff) << 8;
                ghicmacroDataLiteModel.stepTime = ((data[10] & 0xff) + stepTimeH) * 10;

                // Steps are added only while fewer than stepNumber are stored, so the unused
                // second step in the last packet of an odd-length macro is left out.
                if (macroDataModel.getStepNumber() > macroDataModel.getMacroData().size()){
                    macroDataModel.getMacroData().add(ghicmacroDataLiteModel);
                }

                // The second step uses bytes 12, 13 and 15 in plain bit order, with its time in
                // bytes 16 and 17.
                GHICmacroDataLiteModel ghicmacroDataLiteModelS = new GHICmacroDataLiteModel();
                List<Integer> key_list_s = new ArrayList<Integer>();
                int r1_2_s = data[12] & 0xff;
                key_list_s.add(r1_2_s&1);
                key_list_s.add((r1_2_s >> 1)&1);
                key_list_s.add((r1_2_s >> 2)&1);
                key_list_s.add((r1_2_s >> 3)&1);
                key_list_s.add(((r1_2_s >> 4)&1));
                key_list_s.add((r1_2_s >> 5)&1);
                key_list_s.add((r1_2_s >> 6)&1);
                key_list_s.add((r1_2_s >> 7)&1);
                int r1_3_s = data[13] & 0xff;
                key_list_s.add(r1_3_s&1);
                key_list_s.add((r1_3_s >> 1)&1);
                key_list_s.add((r1_3_s >> 2)&1);
                key_list_s.add((r1_3_s >> 3)&1);
                key_list_s.add((r1_3_s >> 4)&1);
                key_list_s.add((r1_3_s >> 5)&1);
                key_list_s.add((r1_3_s >> 6)&1);
                key_list_s.add((r1_3_s >> 7)&1);
                int r1_4_s = data[15] & 0xff;
                key_list_s.add(r1_4_s&1);
                key_list_s.add((r1_4_s >> 1)&1);
                key_list_s.add((r1_4_s >> 2)&1);
                key_list_s.add((r1_4_s >> 3)&1);
                key_list_s.add((r1_4_s >> 4)&1);
                key_list_s.add((r1_4_s >> 5)&1);
                key_list_s.add((r1_4_s >> 6)&1);
                key_list_s.add((r1_4_s >> 7)&1);

                ghicmacroDataLiteModelS.stepStateList = new ArrayList<>(key_list_s);
                int stepTimeS = (data[17] & 0xff) << 8;
                ghicmacroDataLiteModelS.stepTime = ((data[16] & 0xff) + stepTimeS) * 10;

                if (macroDataModel.getStepNumber() > macroDataModel.getMacroData().size()){
                    macroDataModel.getMacroData().add(ghicmacroDataLiteModelS);
                }

                // After packet n, (n+1)*2 steps have been covered. Example with 5 steps: after
                // packet 1, 4 < 5 so packet 2 is requested; after packet 2, 6 >= 5 and the macro
                // is delivered holding 5 steps.
                if ((lastBag + 1) * 2 >= stepNumber){
                    String macroEScapeModelJsonStr = new Gson().toJson(macroDataModel);
                    callBack.receiveReadDevMacroData(macroEScapeModelJsonStr);
                }else {
                    getMacroData(macroIndex,lastBag +1);
                }

            }

        }else if (command == 0x42){ //write dev macro step
            // Step write ack: byte 3 is the status and byte 4 the packet number. Status 0 moves on
            // while steps remain and reports 8 through receiveWriteDevDataType when done; any
            // other status resends the same packet. Example with 5 steps: acks for packets 0 and 1
            // send packets 1 and 2, and the ack for packet 2 reports 8.
            int modelData = data[3] &0xff;
            if (modelData == 0x00){

                if (writeMacroDataModel.getStepNumber() > ((data[4] &0xff) + 1 )  * 2){
                    writeMacroListData((data[4] &0xff) + 1 );
                } else {
                    callBack.receiveWriteDevDataType(8);
                }
            } else {
                writeMacroListData(data[4] & 0xff);
            }

        }else if (command == 0x43) { //write dev macro data

            // Header accepted: step packets start at packet 0. writeMacroDataModel must already be
            // set by writeDevMacroData.
            writeMacroListData(0);
        }


    }

    /**
     * Requests one macro step packet. The step count comes from macroDataModel, so the 0x40 header
     * must have been read first.
     */
    private void getMacroData(int macroIndex,int lastBag){
        byte[] macroListData = new byte[]{
                (byte) 0x50,
                (byte) 0x41,
                (byte) 0x03,
                (byte) macroIndex,
                (byte) macroDataModel.getStepNumber(),
                (byte) lastBag
        };
        String macroDataStr = HexString.hexifyByteArray(macroListData);
        if (isConnected){
            sendCommand(mBluetoothGatt,macroDataStr,false);
        }
    }

    /**
     * Requests a macro header; the reply in the 0x40 branch starts the step reads.
     */
    private void getMacroListData(int macroIndex){
        byte[] macroModelTypeStr = new byte[]{
                (byte) 0x50,
                (byte) 0x40,
                (byte) 0x01,
                (byte) macroIndex
        };
        String macroNumberStr = HexString.hexifyByteArray(macroModelTypeStr);
        if (isConnected){
            sendCommand(mBluetoothGatt,macroNumberStr,false);
        }
    }

    /**
     * Builds step packet number for writeMacroDataModel: packet n carries steps 2n and 2n+1, and a
     * step at or beyond stepNumber is sent as zeros. The byte layout matches what the 0x41 parser
     * reads: three key bytes with a zero between the second and third, then the time with the low
     * byte first.
     */
    private void writeMacroListData(int number){
        int numberTemp = number * 2;

        int key1 = 0,key2 = 0,key3 = 0,step1 = 0,step2 = 0;
        int key5 = 0,key6 = 0,key7 = 0,step3 = 0,step4 = 0;

        if (numberTemp < writeMacroDataModel.getStepNumber()){
            int t1,t2,t3 = 0;
            GHICmacroDataLiteModel ghicmacroDataLiteModel1 = writeMacroDataModel.getMacroData().get(numberTemp);
            ArrayList<Integer> key_list = ghicmacroDataLiteModel1.getStepStateList();

            // When isL735 is not 1, the first four flags of the step list are reversed before
            // packing.
            if (isL735 != 1){

                t1 = key_list.get(0);
                t2 = key_list.get(1);
                t3 = key_list.get(2);
                key_list.set(0,key_list.get(3));

                key_list.set(1,t3);
                key_list.set(2,t2);
                key_list.set(3,t1);

            }

            // Entries 0 to 23 each set one bit; only a value of exactly 1 counts, and the list
            // needs at least 24 entries.
            for (int i = 0; i < 8; i++) {
                if (key_list.get(i) == 1){
                    key1 += 1 << i;
                }
            }

            for (int i = 8; i < 16; i++) {
                if ( key_list.get(i) == 1){
                    key2 += 1 << (i - 8);
                }
            }

            for (int i = 16; i < 24; i++) {
                if ( key_list.get(i) == 1){
                    key3 += 1 << (i - 16);
                }
            }
            // Time in 10 ms units, split into high and low bytes: 2560 becomes 256, giving high
            // 0x01 and low 0x00.
            step1  = (ghicmacroDataLiteModel1.stepTime/10 & 0xff00)>>8;
            step2 = ghicmacroDataLiteModel1.stepTime/10 &0xff;
        }

        // Second step of the packet, packed the same way.
        int numberTemp2 = numberTemp + 1;
        if (numberTemp2 < writeMacroDataModel.getStepNumber()){

            int t1,t2,t3 = 0;
            GHICmacroDataLiteModel ghicmacroDataLiteModel2 = writeMacroDataModel.getMacroData().get(numberTemp2);
            ArrayList<Integer> key_list2 = ghicmacroDataLiteModel2.getStepStateList();

            if (isL735 != 1){

                t1 = key_list2.get(0);
                t2 = key_list2.get(1);
                t3 = key_list2.get(2);
                key_list2.set(0,key_list2.get(3));

                key_list2.set(1,t3);
                key_list2.set(2,t2);
                key_list2.set(3,t1);

            }

            for (int i = 0; i < 8; i++) {
                if (key_list2.get(i) == 1){
                    key5 += 1 << i;
                }
            }

            for (int i = 8; i < 16; i++) {
                if ( key_list2.get(i) == 1){
                    key6 += 1 << (i - 8);
                }
            }

            for (int i = 16; i < 24; i++) {
                if ( key_list2.get(i) == 1){
                    key7 += 1 << (i - 16);
                }
            }
            step3  = (ghicmacroDataLiteModel2.stepTime/10 & 0xff00)>>8;
            step4 = ghicmacroDataLiteModel2.stepTime/10 &0xff;
        }

        byte[] macroInfo = new byte[]{
                0x50,0x42,0x0f,
                (byte) writeMacroDataModel.getMacroIndex(),
                (byte) writeMacroDataModel.getStepNumber(),
                (byte) number,
                (byte) key1,
                (byte) key2,
                (byte) 0,
                (byte) key3,
                (byte) step2,
                (byte) step1,
                (byte) key5,
                (byte) key6,
                (byte) 0,
                (byte) key7,
                (byte) step4,
                (byte) step3
        };
        String macroStr = HexString.hexifyByteArray(macroInfo);
        if (isConnected){
            sendCommand(mBluetoothGatt,macroStr,false);
        }
    }


    /**
     * Requests turbo settings, answered in the 0x3d branch.
     */
    public void readDevTurboData(){
        String turboStr = HexString.hexifyByteArray(new byte[]{0x50, 0x3d, 0x00});
        if (isConnected){
            sendCommand(mBluetoothGatt, turboStr, false);
        }
    }

    /**
     * Packs the first 16 entries of each list into two bytes, bit i set when entry i is above 0,
     * so both the key-code lists and the 0/1 lists work. Example: entries 0 and 9 above 0 give
     * 0x01 and 0x02. Each list needs at least 16 entries, and turbo3 goes out little-endian.
     */
    public void writeDevTurboData(List<Integer> turbo1, List<Integer> turbo2,int turbo3){
        int turbo1_1 = 0;
        for (int i = 0; i < 8; i++) {
            if (turbo1.get(i) > 0){
                turbo1_1 += 1 << i;
            }
        }
        int turbo1_2 = 0;
        for (int i = 8; i < 16; i++) {
            if (turbo1.get(i) > 0){
                turbo1_2 += 1 << (i - 8);
            }
        }
        int turbo2_1 = 0;
        for (int i = 0; i < 8; i++) {
            if (turbo2.get(i) > 0){
                turbo2_1 += 1 << i;
            }
        }
        int turbo2_2 = 0;
        for (int i = 8; i < 16; i++) {
            if (turbo2.get(i) > 0){
                turbo2_2 += 1 << (i - 8);
            }
        }
        int turbo3_1 = (turbo3 & 0xff);
        int turbo3_2 = (turbo3 & 0xff00)>>8;

        byte[] turbo = new byte[]{
                0x50,
                0x3e,
                (byte) 0xa,
                (byte) turbo1_1,
                (byte) turbo1_2,
                (byte) 0,
                (byte) 0,
                (byte) turbo2_1,
                (byte) turbo2_2,
                (byte) 0,
                (byte) 0,
                (byte) turbo3_1,
                (byte) turbo3_2
        };

        String turboDataStr = HexString.hexifyByteArray(turbo);
        if (isConnected){
            sendCommand(mBluetoothGatt,turboDataStr,false);
        }
    }

    /**
     * Asks for the power level with type 0x0a; the reply goes to GetDevPower. It sends without
     * checking isConnected.
     */
    public void getPower(){
        if (S_id < 0xff){
            S_id ++;
        }else {
            S_id = 0;
        }

        String powerStr = "";
        powerStr = HexString.hexifyByteArray(new byte[]{0x21, (byte) S_id, 0x0a, 0x00});
        sendCommand(mBluetoothGatt,powerStr,false);
    }

    /**
     * Version request, type 3, sent on every connect: bytes 4 to 7 carry the phone's day of month,
     * week of year, year divided by 100 and year modulo 100.
     */
    public void getVersions(){
        if (S_id < 0xff){
            S_id ++;
        }else {
            S_id = 0;
        }

        byte[] data = new byte[11];
        data[0] = 33;
        data[1] = (byte) S_id;
        data[2] = 3;

        data[7] = 7;

        Calendar calendar = Calendar.getInstance();
        data[4] = (byte)calendar.get(Calendar.DAY_OF_MONTH);

        data[5] = (byte) calendar.get(Calendar.WEEK_OF_YEAR);
        data[6] = (byte) (calendar.get(Calendar.YEAR)/100);
        data[7] = (byte) (calendar.get(Calendar.YEAR)%100);
        data[8] = (byte) 0x0;
        data[9] = (byte) 0x0;
        data[10] = (byte) 0x0;
        String version = HexString.hexifyByteArray(data);
        sendCommand(mBluetoothGatt,version,false);
    }

    public String strLength(String str,int strLength) {
        if (str.length()<strLength){
            String.format("%0"+(strLength-str.length())+"",0,str);
        }
        return str;
    }

    /**
     * Legacy chunk sender: the chunk size comes from Util.getOtaSendLeng and the position from the
     * shared offset, and the file is read in full on every call. The last chunk is clipped: with
     * 1000 bytes, offset 960 and size 64, 40 bytes go out and the offset reaches 1000. Nothing is
     * sent when the size is 0 or the offset is at the end.
     */
    public void sendOtaData(String filePath){

        int pData = Util.getOtaSendLeng();
        int offset = (int) Util.getHaveOffSet();

        byte[] oTAByteArray = FirmWareFile.fileToByteArray(filePath);

        if (pData != 0 && offset < oTAByteArray.length){
            pData = Math.min(pData, oTAByteArray.length - offset);
            byte[] sendBytes = new byte[pData + 4];
            if (S_id < 0xff){
                S_id ++;
            }else {
                S_id = 0;
            }

            sendBytes[0] = (byte) 0x21;
            sendBytes[1] = (byte) S_id;
            sendBytes[2] = (byte) 0x05;
            sendBytes[3] = (byte) pData;

            for (int i = 0; i < pData; i++) {
                sendBytes[i + 4] = oTAByteArray[i + offset];
            }

            String trueStr = HexString.hexifyByteArray(sendBytes);
            if (isConnected){
                // The offset and S_num advance whenever the write is attempted, whatever
                // sendCommand returns.
                sendCommand(mBluetoothGatt,trueStr,false);
                offset += pData;
                Util.setHaveOffSet(offset);
                S_num ++ ;
            }

        }

    }

    /**
     * Translates device key numbers into the codes used in the lists given to the listener;
     * numbers not in the table pass through unchanged. Example: 8 becomes 93.
     */
    private Integer ghicDataToL735Data(int ghicKey){
        int l735Key = 0;
        switch (ghicKey) {
            case 0:
                l735Key = 4;
                break;
            case 1:
                l735Key = 2;
                break;
            case 2:
                l735Key = 1;
                break;
            case 3:
                l735Key = 3;
                break;
            case 4:
                l735Key = 5;
                break;
            case 5:
                l735Key = 6;
                break;
            case 6:
                l735Key = 7;
                break;
            case 7:
                l735Key = 8;
                break;
            case 8:
                l735Key = 93;
                break;
            case 9:
                l735Key = 94;
                break;
            case 10:
                l735Key = 0xb;
                break;
            case 11:
                l735Key = 0xc;
                break;
            case 12:
                l735Key = 0x10;
                break;
            case 13:
                l735Key = 0xd;
                break;
            case 14:
                l735Key = 0xf;
                break;
            case 15:
                l735Key = 0xe;
                break;
            case 24:
                l735Key = 0x1a;
                break;
            case 25:
                l735Key = 0x19;
                break;
            case 26:
                l735Key = 0x1b;
                break;
            case 27:
                l735Key = 0x18;
                break;
            case 28:
                l735Key = 0x22;
                break;
            case 29:
                l735Key = 0x21;
                break;
            case 30:
                l735Key = 0x23;
                break;
            case 31:
                l735Key = 0x20;
                break;
            case 32:
                l735Key = 30;
                break;
            case 33:
                l735Key = 31;
                break;
            case 34:
                l735Key = 29;
                break;
            case 35:
                l735Key = 28;
                break;
            case 36:
                l735Key = 38;
                break;
            case 37:
                l735Key = 39;
                break;
            case 38:
                l735Key = 37;
                break;
            case 39:
                l735Key = 36;
                break;
            default:
                l735Key = ghicKey;
        }
        return l735Key;
    }
    /**
     * Reverse of ghicDataToL735Data: for every code that method produces from its table this
     * returns the original number, for example 93 back to 8. It also maps 9 and 10 to 8 and 9, and
     * other values pass through.
     */
    private  int L735ToGHICData(int l735Key){

        int ghicKey = 0;
        switch (l735Key) {
            case 2:
                ghicKey = 1;
                break;
            case 1:
                ghicKey = 2;
                break;
            case 3:
                ghicKey = 3;
                break;
            case 4:
                ghicKey = 0;
                break;
            case 5:
                ghicKey = 4;
                break;
            case 6:
                ghicKey = 5;
                break;
            case 7:
                ghicKey = 6;
                break;
            case 8:
                ghicKey = 7;
                break;
            case 9:
                ghicKey = 8;
                break;
            case 10:
                ghicKey = 9;
                break;
            case 93:
                ghicKey = 8;
                break;
            case 94:
                ghicKey = 9;
                break;
            case 0xb:
                ghicKey = 10;
                break;
            case 0xc:
                ghicKey = 11;
                break;
            case 0x10:
                ghicKey = 12;
                break;
            case 0xd:
                ghicKey = 13;
                break;
            case 0xf:
                ghicKey = 14;
                break;
            case 0xe:
                ghicKey = 15;
                break;
            case 0x1a:
                ghicKey = 24;
                break;
            case 0x19:
                ghicKey = 25;
                break;
            case 0x1b:
                ghicKey = 26;
                break;
            case 0x18:
                ghicKey = 27;
                break;
            case 0x22:
                ghicKey = 28;
                break;
            case 0x21:
                ghicKey = 29;
                break;
            case 0x23:
                ghicKey = 30;
                break;
            case 0x20:
                ghicKey = 31;
                break;
            case 28:
                ghicKey = 35;
                break;
            case 29:
                ghicKey = 34;
                break;
            case 30:
                ghicKey = 32;
                break;
            case 31:
                ghicKey = 33;
                break;
            case 36:
                ghicKey = 39;
                break;
            case 37:
                ghicKey = 38;
                break;
            case 38:
                ghicKey = 36;
                break;
            case 39:
                ghicKey = 37;
                break;

            default:
                ghicKey = l735Key;
        }

        return ghicKey;
    }

    /**
     * Legacy progress: the percentage of bytes sent, not acked, over the total length, which must
     * be non-zero. Example: offset 500 of 2000 gives 25.0. Once everything is sent both timers
     * stop and 100 is reported; the finish frame goes out only if r_num equals S_num at that
     * moment.
     */
    private void setPro()
    {
        int offset = (int) Util.getHaveOffSet();
        int length = (int) Util.getOtaDataAllLength();
        int pro = offset * 100 / length;
        float  floatPro = (float) (offset * 100.0 / length);
        callBack.OTAProgress(floatPro, false);
        UpPro = floatPro;
        if(offset >= length)
        {
            stopTimer();
            secStopTimer();
            callBack.OTAProgress(100, false);
            if (getR_num() == getS_num()){
                sendOtaFinishData();
            }
        }
    }


    /**
     * Progress for the windowed scheme; it only reports, since the ack of the final packet is what
     * stops the timer and sends the finish frame.
     */
    private void setPro_new()
    {
        int offset = (int) Util.getHaveOffSet();
        int length = (int) Util.getOtaDataAllLength();
        int pro = offset * 100 / length;

        callBack.OTAProgress((float) (offset * 100.0 / length), false);
        if(offset >= length)
        {
            callBack.OTAProgress(100, false);
        }

    }

    /**
     * Sends a caller-built frame unchanged; sendGeneralData and changeMotoAndColor do the same.
     */
    public void getPhysicalKeyData(byte[] physicalKey){
        String key = HexString.hexifyByteArray(physicalKey);
        if (isConnected){
            sendCommand(mBluetoothGatt,key,false);
        }
    }

    public void sendGeneralData(byte[] generalkey){
        String key = HexString.hexifyByteArray(generalkey);
        if (isConnected){
            sendCommand(mBluetoothGatt,key,false);
        }
    }

    public void changeMotoAndColor(byte[] motoAndColor){
        String color = HexString.hexifyByteArray(motoAndColor);
        if (isConnected){
            sendCommand(mBluetoothGatt,color,false);
        }
    }

    /**
     * Test mode request, 0x2b with one type byte; the reply arrives in the 0x2b branch.
     */
    public void enterDevTestLevelModel(int type){
        String dataStr = HexString.hexifyByteArray(new byte[]{0x50,0x2b,0x01,(byte) type});
        if (isConnected){
            sendCommand(mBluetoothGatt,dataStr,false);
        }
    }

    /**
     * Starts sensor calibration; the answer arrives in the 0x29 branch with two bytes.
     */
    public void enterSensorCalibration(){
        byte[] readData = new byte[]{0x50, 0x29, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }

    /**
     * Writes a key mapping; afterList needs 16 entries in the order receiveDevAfterKeyChangeList
     * delivers them. Each entry is translated with L735ToGHICData and written to the byte the 0x31
     * parser read it from, so a list read from the device can be edited and written back; the
     * first four follow isL735 as in the parser. Bytes 19 and 20 stay zero.
     */
    public  void writeDevKeyChangeData(List<Integer> beforeList,List<Integer> afterList){

        byte[] key = new byte[21];
        key[0] = 0x50;
        key[1] = 0x32;
        key[2] = 0x18;

        if (isL735 == 1) {
            key[3] = (byte) L735ToGHICData(afterList.get(3));
            key[4] = (byte) L735ToGHICData(afterList.get(1));

            key[5] = (byte) L735ToGHICData(afterList.get(0));
            key[6] = (byte) L735ToGHICData(afterList.get(2));
        }else{
            key[3] = (byte) L735ToGHICData(afterList.get(2));
            key[4] = (byte) L735ToGHICData(afterList.get(0));

            key[5] = (byte) L735ToGHICData(afterList.get(1));
            key[6] = (byte) L735ToGHICData(afterList.get(3));
        }

        key[7] = (byte) L735ToGHICData(afterList.get(4));
        key[8] = (byte) L735ToGHICData(afterList.get(5));

        key[9] = (byte) L735ToGHICData(afterList.get(6));
        key[10] = (byte) L735ToGHICData(afterList.get(7));

        key[11] = (byte) L735ToGHICData(afterList.get(14));
        key[12] = (byte) L735ToGHICData(afterList.get(15));

        key[13] = (byte) L735ToGHICData(afterList.get(12));
        key[14] = (byte) L735ToGHICData(afterList.get(13));

        key[15] = (byte) L735ToGHICData(afterList.get(11));
        key[16] = (byte) L735ToGHICData(afterList.get(8));

        key[17] = (byte) L735ToGHICData(afterList.get(10));
        key[18] = (byte) L735ToGHICData(afterList.get(9));

        String dataStr = HexString.hexifyByteArray(key);
        if (isConnected){
            sendCommand(mBluetoothGatt,dataStr,false);
        }
    }

    /**
     * Writes lamplight settings as 0x3b with length 7, in the order the 0x3a reply is parsed.
     */
    public void writeDevLamplightData(int writeLamplightModeInt,int breathSwitchInt,int breathSpeedInt,int brightnessInt,int rInt,int gInt,int bInt){
        byte[] lamplightModeModel = new byte[]{0x50,0x3b,
                0x07,
                (byte) writeLamplightModeInt,(byte) breathSwitchInt,(byte) breathSpeedInt,(byte) brightnessInt,
                (byte) rInt,(byte) gInt,(byte) bInt
        };

        String lamplightStr = HexString.hexifyByteArray(lamplightModeModel);
        if (isConnected){
            sendCommand(mBluetoothGatt,lamplightStr,false);
        }
    }

    /**
     * Motor settings, with the shutdown time split low byte first, so 300 gives 0x2C then 0x01.
     */
    public  void writeDevMotorData(int motor1,int motor2,int motor3,int motor4,int shutDownTime){
        byte[] tempData = new byte[]{0x50,0x39,
                (byte) motor1,(byte) motor2,(byte) motor3,(byte) motor4,
                (byte) (shutDownTime & 0x00ff),(byte) ((shutDownTime & 0xff00)>>8)
        };
        String dataStr = HexString.hexifyByteArray(tempData);
        if (isConnected){
            sendCommand(mBluetoothGatt,dataStr,false);
        }

    }

    /**
     * Factory reset request; the reply arrives in the 0x27 branch.
     */
    public  void writeRestoreFactory(){
        byte tempData[] = new byte[]{0x50, 0x27, 0x00};
        String dataStr = HexString.hexifyByteArray(tempData);
        if (isConnected){
            sendCommand(mBluetoothGatt,dataStr,false);
        }
    }

    /**
     * Each read request from here on is a three-byte frame 0x50, command, 0, and its reply comes
     * back through receiveL735Data in the branch with the same command byte.
     */
    public void readDevInfo(){
        byte[] readData = new byte[]{0x50, 0x22, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDevBattery(){
        byte[] readData = new byte[]{0x50, 0x24, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDevName(){
        byte[] readData = new byte[]{0x50, 0x23, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }

    public void readDevFerture(){
        byte[] readData = new byte[]{0x50, 0x25, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDevRockerData(){
        byte[] readData = new byte[]{0x50, 0x34, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDevLamplightData(){
        byte[] readData = new byte[]{0x50, 0x3a, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDevTiggerData(){
        byte[] readData = new byte[]{0x50, 0x36, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDevMotorData(){
        byte[] readData = new byte[]{0x50, 0x38, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDevSupportMacroList(){
        byte[] readData = new byte[]{0x50, 0x3f, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDevSupportStepList(){
        byte[] readData = new byte[]{0x50, 0x44, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDevSupportTurboList(){
        byte[] readData = new byte[]{0x50, 0x3c, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    public void readDeviceAllKeyList(){
        byte[] readData = new byte[]{0x50, 0x2f, 0x00};
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }
    /**
     * The zero-filled third byte gives the same zero length as the other read requests.
     */
    public void readDevAfterKeyChangeList(){
        byte[] readData = new byte[3];
        readData[0] = 0x50;
        readData[1] = 0x31;
        String readDataStr = HexString.hexifyByteArray(readData);
        if (isConnected){
            sendCommand(mBluetoothGatt,readDataStr,false);
        }
    }

    public void readDevBeforeKeyChangeList(){
        // fixed key order, no request is sent to the device
        List<Integer> beforeKeyList = Arrays.asList(new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 13, 14, 15, 16, 11, 12, 93, 94});
        callBack.receiveDevBeforeKeyChangeList(beforeKeyList);
    }

    /**
     * Starts a macro read: the header request goes first, then the 0x40 and 0x41 replies request
     * the step packets in turn and deliver the whole macro as JSON.
     */
    public void readMacroData(int macroIndex){
        getMacroListData(macroIndex);
    }

    /**
     * Starts a macro write from JSON; the model is kept for the replies that drive the step
     * packets, so a second call replaces the macro mid-write.
     */
    public void writeDevMacroData(String macroJsonStr){
        writeMacroDataModel = new Gson().fromJson(macroJsonStr, GHICMacroDataModel.class);
        WriteMacroInfo();
    }

    /**
     * Writes rocker settings as 0x35 with 17 bytes in the layout the 0x34 reply uses; the
     * arguments come in the same order as receiveReadDevRockerData.
     */
    public  void writeDevRockerData(int leftRockerMidpointDeadZone,int leftRockerEdgeDeadZone,int leftRockerXReverse,int leftRockerYReverse,int leftRockerExchange,int rightRockerMidpointDeadZone,int rightRockerEdgeDeadZone,int rightRockerXReverse,int rightRockerYReverse,int leftRockerXS1,int leftRockerYS1,int leftRockerXS2,int leftRockerYS2,int rightRockerXS1,int rightRockerYS1,int rightRockerXS2,int rightRockerYS2){

        byte[] rocker = new byte[]{0x50,0x35,0x11,
                (byte) leftRockerMidpointDeadZone,(byte) leftRockerEdgeDeadZone,(byte) leftRockerXS1,(byte) leftRockerYS1,(byte) leftRockerXS2,(byte) leftRockerYS2,(byte) leftRockerXReverse,(byte) leftRockerYReverse,
                (byte) leftRockerExchange,(byte) rightRockerMidpointDeadZone,(byte) rightRockerEdgeDeadZone,(byte) rightRockerXS1,(byte) rightRockerYS1,(byte) rightRockerXS2,(byte) rightRockerYS2,(byte) rightRockerXReverse,(byte) rightRockerYReverse
        };

        String rockerStr = HexString.hexifyByteArray(rocker);
        if (isConnected){
            sendCommand(mBluetoothGatt,rockerStr,false);
        }
    }

    /**
     * Finish frame, type 0x08; the device answers with the result handled by checkUpDate.
     */
    public void sendOtaFinishData(){
        if (S_id < 0xff){
            S_id ++;
        }else {
            S_id = 0;
        }

        byte tempData[] = new byte[]{0x21, (byte) S_id, 0x08, 0x00};
        String dataStr = HexString.hexifyByteArray(tempData);

        if (isConnected){
            sendCommand(mBluetoothGatt,dataStr,false);
        }
    }


    /**
     * Found devices come back through onDeviceSearch.
     */
    public void starScan(){
        mBleScanner.scanDevice();
    }

    public void stopScan(){
        mBleScanner.stopScanDevice();
    }

    /**
     * Reports at once when already connected; otherwise opens a GATT link over LE with autoConnect
     * off, adding the 1M PHY mask on Android 8 and later. The outcome arrives later through
     * onConnectChange. getRemoteDevice throws IllegalArgumentException for a string that is not a
     * valid Bluetooth address.
     */
    public void connectDevice(String address){
        if (isConnected){
            callBack.onConnected(isConnected);
            return;
        }

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager)mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mBluetoothGatt = device.connectGatt(mContext,false,mBleCallBack, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        }else {
            mBluetoothGatt = device.connectGatt(mContext,false,mBleCallBack, BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * Starts a firmware upload in the scheme chosen by the version reply, after resetting that
     * scheme's counters and the shared offset. The total length is stored for progress and end
     * detection; an empty file reports failed progress instead.
     */
    public void startOTA(String filePath){
        OTAfilePath = filePath;
        final byte[] mFirmwareBytes = FirmWareFile.toByteArray(filePath);
        if (mFirmwareBytes.length > 0){
            Util.setOtaDataAllLength(mFirmwareBytes.length);

            if (isNewOtaType){
                count_new = 0;
                r_num_new = 0;
                sendID_new = 0;
                Util.setIsLast(false);
                reSendCount_new = 0;
                Util.setHaveOffSet(0);
                startTimer_new();
            }

            if (!isNewOtaType){
                Util.setHaveOffSet(0);
                count = 0;
                checkValue = 0;
                seccount = 0;
                r_num = 0;
                S_num = 0;
                startTimer();
            }
        }else {
            callBack.OTAProgress(0, true);
        }
    }

    /**
     * Sends the CRC-16 XModem of the firmware as type 0x02, low byte first, and resets the shared
     * offset. For an empty file onCRCSuccess(false, true) is reported and the frame is still sent.
     * The ack-wait timer also calls it to restart a legacy upload that failed early.
     */
    public void sendCrcData(String filePath){
        Util.setHaveOffSet(0);
        final byte[] mFirmwareBytes = FirmWareFile.toByteArray(filePath);

        if (S_id < 0xff){
            S_id ++;
        }else {
            S_id = 0;
        }
        byte crcID = (byte) S_id;

        int crcData = FirmWareFile.CRC_XModem(mFirmwareBytes);

        if (mFirmwareBytes.length > 0){
            Util.setOtaDataAllLength(mFirmwareBytes.length);
        }else {
            callBack.onCRCSuccess(false,true);
        }

        byte[] tempData = new byte[]{0x21, crcID, 0x02, 0x02, (byte) (crcData & 0xff), (byte) ((crcData >> 8) & 0xff)};
        String dataStr = HexString.hexifyByteArray(tempData);

        sendCommand(mBluetoothGatt,dataStr,false);

    }

    /**
     * Cancels all three upload timers; the shared offset is kept.
     */
    public void stopUpload(){
        stopTimer_new();
        stopTimer();
        secStopTimer();
    }

    public void close(){
        if (mBluetoothGatt != null){
            mBluetoothGatt.close();
        }
    }

    /**
     * Stops the upload timers, then disconnects and closes the GATT link only when connected;
     * isConnected changes later, when the callback reports the disconnect.
     */
    public void disConnectDevice(){
        stopTimer_new();
        stopTimer();
        if (isConnected){
            if (mBluetoothGatt != null){
                mBluetoothGatt.disconnect();
                stopUpload();
                close();
            }
        }
    }

    public  void setRetryTimes(int count){
        mBleCallBack.setRetryTimes(count);
    }

    /**
     * Every outbound frame passes here; a refused write is reported as error 1003 and returned as
     * false. Only sendOtaData_new uses the result.
     */
    private boolean sendCommand(BluetoothGatt mBluetoothGatt, String data, boolean idenfiy){
        boolean result = BleUtils.sendOTACommand(mBluetoothGatt, data, idenfiy);
        if (!result){
            // send failed
            callBack.onError(1003);
        }
        return result;
    }

    /**
     * Asks BleUtils whether the connected device offers upload; false when not connected.
     */
    public boolean checkOTA(){
        boolean ret = false;
        if (isConnected){
            ret  = BleUtils.checkIsOTA(mBluetoothGatt);
        }
        return ret;
    }

    /**
     * Requests the 2M PHY for both directions on Android 8 and later, returning true there even
     * without a GATT link, and false on older versions.
     */
    public boolean setPHY(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (mBluetoothGatt != null){
                mBluetoothGatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            }
            return true;
        }
        return false;
    }

    /**
     * Accessors for the legacy ack and send counters compared by setPro and the ack-wait timer.
     */
    private long getR_num()
    {
        return  r_num;
    }
    private long getS_num()
    {
        return  S_num;
    }
    private void setR_num(long r_num)
    {
        this.r_num = r_num;
    }
    private void setS_num(long S_num)
    {
        this.S_num = S_num;
    }


    /**
     * Windowed upload: each tick sends one packet until 16 are out, then waits for acks. If any
     * ack came in since the last look, the next window starts; if none comes for about 800 ms, the
     * offset goes back to the window's first packet and the window is resent. Timer.schedule with
     * delay and period runs the task at fixed delay on the Timer's own thread.
     */
    private void startTimer_new(){
        if(mTimer_new  ==  null){
            mTimer_new  =  new  Timer();
        }
        if(mTimerTask_new  == null){
            mTimerTask_new  = new  TimerTask() {
                @Override
                public  void  run() {
                    if (count_new >= 16){
                        // onReviceData increments r_num_new for each ack, and any single ack since
                        // the last check starts the next window.
                        if (r_num_new != 0){
                            r_num_new = 0;
                            count_new = 0;
                        }else {
                            count_new++;
                            // With period_new at 10 the limit is 96, so about 81 idle ticks,
                            // roughly 810 ms, pass before a rewind.
                            if (count_new > 800/period_new + 16){
                                reSendCount_new ++;
                                sendID_new = 0;

                                // Rewinds to the offset recorded when the window's first packet,
                                // ID 0, went out.
                                Util.setHaveOffSet(Util.getOne_sendhOffSet());

                                count_new = 0;
                            }
                        }
                    }else {
                        // Sending stops once the final packet has gone out.
                        if (!Util.isIsLast()){

                            sendOtaData_new(OTAfilePath);
                            count_new ++;
                        }
                    }

                    // at fixed progress points, raise the period if too many resends happened
                    int singleD = 32;
                    // Checkpoints fall at 5, 10, up to 30 percent of the file, rounded down to
                    // multiples of 32 bytes, and the offset must hit them exactly. Example: 64000
                    // bytes gives value 20 and checkpoints 3200, 6400, up to 19200. At each one,
                    // five or more rewinds since the previous checkpoint raise period_new to a
                    // fixed value, and the count restarts either way. Files under 3200 bytes give
                    // value 0, so every checkpoint is offset 0.
                    int value = (int) (Util.getOtaDataAllLength()/100/singleD);

                    if (Util.getHaveOffSet() == value * singleD * 5){
                        if (reSendCount_new >= 5){
                            period_new = 15;
                            reSendCount_new = 0;
                        }else {
                            reSendCount_new = 0;
                        }
                    } else if (Util.getHaveOffSet() == value * singleD * 10){
                        if (reSendCount_new >= 5){
                            period_new = 20;
                            reSendCount_new = 0;
                        }else {
                            reSendCount_new = 0;
                        }
                    } else if (Util.getHaveOffSet() == value * singleD * 15){
                        if (reSendCount_new >= 5){
                            period_new = 25;
                            reSendCount_new = 0;
                        }else {
                            reSendCount_new = 0;
                        }
                    }else if (Util.getHaveOffSet() == value * singleD * 20){
                        if (reSendCount_new >= 5){
                            period_new = 30;
                            reSendCount_new = 0;
                        }else {
                            reSendCount_new = 0;
                        }
                    } else if (Util.getHaveOffSet() == value * singleD * 25){
                        if (reSendCount_new >= 5){
                            period_new = 35;
                            reSendCount_new = 0;
                        }else {
                            reSendCount_new = 0;
                        }
                    }else if (Util.getHaveOffSet() == value * singleD * 30){
                        if (reSendCount_new >= 5){
                            period_new = 40;
                            reSendCount_new = 0;
                        }else {
                            reSendCount_new = 0;
                        }
                    }

                }
            };
        }
        if(mTimer_new  !=  null && mTimerTask_new  !=  null )
            mTimer_new.schedule(mTimerTask_new,delay_new,period_new);
    }


    /**
     * Windowed packet: 0x21, packet ID, 0x05, length, payload, then a one-byte sum of the payload.
     * Summing signed bytes keeps the same low byte as an unsigned sum: 0xF0 and 0x20 give 0x10.
     */
    public void sendOtaData_new(String filePath){

        int pData = Util.getOtaSendLeng_new();
        int offset = (int) Util.getHaveOffSet();

        byte[] oTAByteArray = FirmWareFile.fileToByteArray(filePath);

        int crc = 0;
        if (pData != 0 && offset < oTAByteArray.length){
            pData = Math.min(pData, oTAByteArray.length - offset);
            byte[] sendBytes = new byte[pData + 5];
            // ID 0 marks a window start, and its offset is where the timer rewinds when acks stop.
            if (sendID_new == 0){
                Util.setOne_sendhOffSet(offset);
            }

            // The final packet gets 128 added to its ID and sets the last flag before the write;
            // onReviceData reads the high ID as the end of the upload.
            if (offset + pData >= Util.getOtaDataAllLength()){
                sendID_new += 128;
                Util.setIsLast(true);
            }

            sendBytes[0] = (byte) 0x21;
            sendBytes[1] = (byte) sendID_new;
            sendBytes[2] = (byte) 0x05;
            sendBytes[3] = (byte) pData;

            for (int i = 0; i < pData; i++) {
                sendBytes[i + 4] = oTAByteArray[i + offset];

                crc += oTAByteArray[i + offset];
            }
            sendBytes[4+pData] = (byte) crc;

            String trueStr = HexString.hexifyByteArray(sendBytes);
            if (isConnected){
                // The offset and ID advance only when the write is accepted, so a refused packet
                // is retried on the next tick with the same data. IDs cycle 0 to 15, and after a
                // final packet with ID 128 or more the ID returns to 0.
                if (sendCommand(mBluetoothGatt,trueStr,false)) {
                    Util.setHaveOffSet(offset + pData);
                    if (sendID_new < 0xf) {
                        sendID_new++;
                    } else {
                        sendID_new = 0;
                    }
                }

            }

        }

    }

    /**
     * Legacy burst: each tick sends one chunk; after 16 the timer stops itself and the ack-wait
     * timer takes over, and startTimer is called again for each burst.
     */
    private void startTimer(){
        if(mTimer  ==  null){
            mTimer  =  new  Timer();
        }
        if(mTimerTask  == null){
            mTimerTask  = new  TimerTask() {
                @Override
                public  void  run() {
                    if (count >= 16){
                        count = 0;
                        stopTimer();

                        secStartTimer();

                    }else {
                        sendOtaData(OTAfilePath);
                        count ++;
                    }
                }
            };
        }
        if(mTimer  !=  null && mTimerTask  !=  null )
            mTimer.schedule(mTimerTask,delay,period);
    }

    /**
     * Polls every 30 ms after 5 ms. When acks equal chunks sent it starts the next burst and stops
     * itself. After 100 ticks, about 3 s, or on a non-zero ack status, both timers stop; under 10
     * percent progress the upload restarts through sendCrcData, otherwise failure is reported with
     * OTAProgress(0, true).
     */
    private void secStartTimer(){
        if(secTimer  ==  null){
            secTimer  =  new  Timer();
        }
        if(secTimerTask  == null){
            secTimerTask  = new  TimerTask() {
                @Override
                public  void  run() {

                    if (getR_num() == getS_num()){
                        seccount = 0;
                        startTimer();
                        secStopTimer();
                    }

                    seccount ++;

                    if (seccount == 100 || checkValue != 0){
                        secStopTimer();
                        stopTimer();

                        if (UpPro < 10){
                            sendCrcData(OTAfilePath);
                        }else {
                            callBack.OTAProgress(0, true);
                        }
                    }
                }
            };
        }
        if(secTimer  !=  null && secTimerTask  !=  null )
            secTimer.schedule(secTimerTask,secdelay,secperiod);
    }

    /**
     * Cancels and drops the Timer and task so startTimer builds new ones, since java.util.Timer
     * rejects scheduling after cancel and a TimerTask cannot be scheduled twice. It is called from
     * inside the running task too, which java.util.Timer allows; count is reset for the next
     * burst.
     */
    private void stopTimer(){

        if(mTimer  !=  null){
            mTimer.cancel();
            mTimer  =  null;
        }
        if(mTimerTask  !=  null){
            mTimerTask.cancel();
            mTimerTask  =  null;
        }
        count  =  0;
    }

    /**
     * Same for the ack-wait timer; seccount is not reset here.
     */
    private void secStopTimer(){
        if(secTimer  !=  null){
            secTimer.cancel();
            secTimer  =  null;
        }
        if(secTimerTask  !=  null){
            secTimerTask.cancel();
            secTimerTask  =  null;
        }
    }

    /**
     * Same for the windowed timer, also clearing count_new.
     */
    private void stopTimer_new(){

        if(mTimer_new  !=  null){
            mTimer_new.cancel();
            mTimer_new  =  null;
        }
        if(mTimerTask_new  !=  null){
            mTimerTask_new.cancel();
            mTimerTask_new  =  null;
        }
        count_new  =  0;
    }

    /**
     * Called for every 0x02 reply, reporting health true and no error.
     */
    private void crcCheck(byte[] data){
        boolean health = true;
        boolean isError = false;
        callBack.onCRCSuccess(health,isError);
    }

    /**
     * Upload result: byte 4 equal to 0 means success, and frames of five bytes or fewer report an
     * error. The stored total length is reset to 0 in every case, so setPro and setPro_new need
     * startOTA again before any further ack is handled.
     */
    public void checkUpDate(byte[] data){
        boolean isError = false;

        if (data.length > 5){
            if ((data[4] & 0xff) == 0){
                callBack.onOTASuccess(true,isError);
            }else {
                callBack.onOTASuccess(false,isError);
            }
        }else {
            callBack.onOTASuccess(false,true);
        }
        Util.setOtaDataAllLength(0);
    }


    /**
     * Power reply: byte 4 is the level; frames of five bytes or fewer report 0 with the error
     * flag.
     */
    public void GetDevPower(byte[] userData){

        if (userData.length > 5){
            int PowerInt  = (userData[4] & 0xff);
            callBack.onReceiveDevicePower(PowerInt,false);
        }else {
            callBack.onReceiveDevicePower(0,true);
        }

    }

    /**
     * Stored for callers only; nothing in this class reads it.
     */
    public int getDevModel() {
        return devModel;
    }

    public void setDevModel(int devModel) {
        this.devModel = devModel;
    }


    public OTACallBack getCallBack() {
        return callBack;
    }

    /**
     * The inner handler reads callBack on each event, so a new listener takes effect from the next
     * event.
     */
    public void setCallBack(OTACallBack callBack) {
        this.callBack = callBack;
    }
}
