/*
 * Receives raw BLE notification packets from a controller, checks their trailing CRC, and
 * assembles replies that span several packets into IntBuffer entries in packetBuffers, keyed by
 * the request's command byte. Each completed reply becomes listener callbacks, mostly JSON strings
 * or integer lists. A type-25 reply is matched to its request through BleManager's response map,
 * keyed by the reply's sequence value. Incomplete chunked reads ask for the next chunk through
 * PollState counters, and completed reads reset those counters. Decoders store key lists in fields
 * that later decoders read, so those reads must complete first.
 */
package app.ble.connect;

import com.dorravo.sdk.interf.OnButtonStatusListener;
import com.dorravo.sdk.interf.OnReadBasicInfoListener;
import com.dorravo.sdk.interf.OnReadDataListener;
import com.dorravo.sdk.interf.OnReadFeatureListener;
import com.dorravo.sdk.interf.OnReadOtaGuidListener;
import com.dorravo.sdk.interf.OnWriteDataListener;
import com.dorravo.sdk.util.common.BleUtils;

import app.ble.util.BitStringUtil;
import app.device.IntBuffer;
import app.text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备响应解析。
 *
 * <p>经 {@link #onPacketReceived(byte[])} 校验封包后按命令合包到 {@link #packetBuffers}，
 * 完整后触发各监听回调。
 */
public class DeviceResponseHandler {

    public final String tag = "g";

    /**
     * Reports whether the reply for a command is fully assembled. A command with no buffer counts
     * as complete. A full buffer is removed from packetBuffers as a side effect, so callers must
     * fetch the buffer with get before calling this. A second call on the same reply still returns
     * true, but by then the data can no longer be read from the map.
     */
    public final boolean isPacketComplete(int command) {
        if (!packetBuffers.containsKey(command)) {
            return true;
        }
        IntBuffer buffer = packetBuffers.get(command);
        assert buffer != null;
        // capacity is the expected total fixed by the first chunk. Once length reaches it, for
        // example capacity 10 and length 10, the slot is freed, so the next request for this
        // command starts a new buffer.
        if (buffer.capacity <= buffer.length) {
            packetBuffers.remove(command);
            return true;
        }
        return false;
    }

    /**
     * 清除电池信息的缓存
     */
    public final void clearBatteryBuffer() {
        packetBuffers.remove(29);
    }

    /**
     * Decodes the assembled battery reply into one of eight states for basicInfoListener. In this
     * class it is called only from the 0x1D branch, when the device bean's rssi field is 2, and
     * clearBatteryBuffer runs straight after it.
     */
    public final void handleBatteryInfo() {
        IntBuffer buffer29 = packetBuffers.get(29);
        // The buffer is read before isPacketComplete, which would remove it. The length check
        // guards the read of value 3.
        if (isPacketComplete(29) && buffer29 != null && buffer29.buffer != null && buffer29.buffer.length >= 4) {

            int[] device_battery_status = buffer29.buffer;

            // The four flags are characters 3, 2, 1 and 0 of the bit string, taken as first to
            // fourth. Example: for s beginning "0101", fourth is '0', third '1', second '0' and
            // first '1'. First is set, second is clear and third is set, so state 3 is sent.
            String s = BitStringUtil.toBits(device_battery_status[3]);//设备电池状态
            String first = s.substring(3, 4);
            String second = s.substring(2, 3);
            String third = s.substring(1, 2);
            String fourth = s.substring(0, 1);

            if (basicInfoListener != null) {
                // A set first flag picks states 1 to 4 and a clear one picks 5 to 8. Within each
                // group, the other three flags all clear gives the lowest state; otherwise the
                // first set flag among second, third and fourth decides.
                if (first.equals("1")) {
                    if ("0".equals(second) && third.equals("0") && fourth.equals("0")) {
                        basicInfoListener.receiveDeviceBattery(1);
                    } else if (second.equals("1")) {
                        basicInfoListener.receiveDeviceBattery(2);
                    } else if (third.equals("1")) {
                        basicInfoListener.receiveDeviceBattery(3);
                    } else if (fourth.equals("1")) {
                        basicInfoListener.receiveDeviceBattery(4);
                    }
                } else {
                    if (second.equals("0") && third.equals("0") && fourth.equals("0")) {
                        basicInfoListener.receiveDeviceBattery(5);
                    } else if (second.equals("1")) {
                        basicInfoListener.receiveDeviceBattery(6);
                    } else if (third.equals("1")) {
                        basicInfoListener.receiveDeviceBattery(7);
                    } else if (fourth.equals("1")) {
                        basicInfoListener.receiveDeviceBattery(8);
                    }
                }
            }

            // Value 8 exists only in replies of nine or more values. The key is written to
            // PollState only while the stored key is still zero. A nonzero key therefore stays
            // until something else resets it, while a received zero lets a later reply set it.
            if (device_battery_status.length >= 9) {
                //传感器校准key，只记录第一次
                if (PollState.getInstance().sensorCalibrationKey == 0) {
                    PollState.getInstance().sensorCalibrationKey = device_battery_status[8];

                    if (basicInfoListener != null) {
                        basicInfoListener.receiveCKDeviceSensorCalibrationKey(device_battery_status[8]);
                    }
                }
            }

        }
    }

    /**
     * Reassembly buffers keyed by the unsigned command byte of the request each reply answers. The
     * field is null until initBuffers runs, and onPacketReceived uses it with no check, so
     * initBuffers must be called before the first packet. Calling initBuffers again drops every
     * partly assembled reply.
     */
    public HashMap<Integer, IntBuffer> packetBuffers;

    /**
     * 重置合包buffer
     */
    public void initBuffers() {
        packetBuffers = new HashMap<>();
    }

    /**
     * Lazily created shared instance returned by getInstance.
     */
    public static DeviceResponseHandler instance;

    /**
     * Callback targets assigned from outside. Every callback site checks its listener for null. An
     * unset listener only means that result is dropped; buffers and PollState counters still
     * advance.
     */
    public OnReadFeatureListener featureListener;
    public OnReadBasicInfoListener basicInfoListener;
    public OnReadDataListener dataListener;
    public OnButtonStatusListener buttonStatusListener;
    public OnReadOtaGuidListener otaGuidListener;
    public OnWriteDataListener writeListener;

    public DeviceResponseHandler() {

    }

    /**
     * Synchronized, and it rechecks for null, so concurrent first calls still create a single
     * instance.
     */
    public static synchronized void createInstance(){
        if (instance == null){
            instance = new DeviceResponseHandler();
        }
    }

    /**
     * Only calls made while instance is still null enter the synchronized createInstance.
     */
    public static DeviceResponseHandler getInstance(){
        if (instance == null){
            createInstance();
        }
        return instance;
    }

    public void onStart() {
    }


    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
    /**
     * 响应解析：数据处理的入口，接收到数据后在此处校验数据的合法性，并解析
     */
    public void onPacketReceived(byte[] data) {
        // Null or empty input is ignored. Any other packet needs at least its CRC byte.
        if (data == null || data.length == 0) {
            return;
        }
        // Copies the bytes as unsigned values 0 to 255, so comparisons with codes such as 0x93 or
        // 0xB1 match. As a raw byte, 0xB1 would be negative.
        int[] temp = new int[data.length];

        for (int i = 0; i < data.length; i++) {
            temp[i] = data[i] & 0XFF;
        }

        // 校验
        byte crc = data[data.length - 1];

        // The last byte is the checksum over all earlier bytes. computeCrc gets the unsigned
        // values without it, and its result is narrowed to a byte before comparison with the raw
        // signed byte, so only the low eight bits count. A mismatch drops the packet with no
        // callback and no change to buffers.
        byte checksum = (byte) PacketBuilder.getInstance().computeCrc(Arrays.copyOfRange(temp, 0, temp.length - 1));

        if (crc != checksum) {
            return;
        }

        // 实体命令解析
        switch (temp[0]) {
            // Type 25 carries a reply to an earlier request. Value 2 is the sequence value used to
            // find that request, values from 4 up to the last are payload, and the last byte is
            // the CRC.
            case 25:  //底包校验返回
            {
                // Fewer than five bytes leaves no room for the header and CRC. Such packets skip
                // both the reply decoding and the mode check at the end of this case.
                if (temp.length < 5) {
                    break;
                }
                // The response map is keyed by the sequence byte and holds the bytes of the
                // request sent. An unknown sequence skips decoding, but the mode check below still
                // runs. Byte 0 of the matched request, taken unsigned, picks the buffer and the
                // decoder.
                if (BleManager.getInstance().getResponses().containsKey((byte) temp[2])) {
                    byte[] command_source = BleManager.getInstance().getResponses().get((byte) temp[2]);

                    //取出详细数据内容
                    int[] command_detail = Arrays.copyOfRange(temp, 4, temp.length - 1);

                    //合包
                    assert command_source != null;
                    // The payload runs from value 4 up to, but not including, the CRC. A
                    // continuation chunk is appended at the current length only if it fits the
                    // capacity fixed by the first chunk. A chunk that would overflow is dropped
                    // whole, and the buffer stays incomplete. Example: with capacity 10 and length
                    // 8, a 3-value chunk is ignored.
                    if (packetBuffers.containsKey((command_source[0] & 0xFF))) {
                        IntBuffer buffer = packetBuffers.get((command_source[0] & 0xFF));
                        try {
                            assert buffer != null;
                            if (buffer.length + command_detail.length <= buffer.getCapacity()) {

                                /*** 表整合后的新数据*/
                                buffer.writeAt(buffer.length, command_detail);
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // An index error from writeAt is printed and the chunk is lost; the
                            // dispatch below still runs.
                            e.printStackTrace();
                        }
                    } else {
                        // First chunk of a reply: how its capacity is set depends on the command.
                        IntBuffer buffer = new IntBuffer();
                        // For 0x98, 0x9A and 0xA4 to 0xA7 with more than two payload values, the
                        // whole payload is the reply. Capacity equals its length, so the reply is
                        // complete at once. With two or fewer values these commands fall through
                        // to the last branch instead.
                        if ((0x98 == (command_source[0] & 0xFF) || 0x9A == (command_source[0] & 0xFF) || 0xA5 == (command_source[0] & 0xFF) || 0xA4 == (command_source[0] & 0xFF) || 0xA6 == (command_source[0] & 0xFF) || 0xA7 == (command_source[0] & 0xFF))
                                && 2 < command_detail.length) {
                            //整包作为数据，不带分包数量
                            buffer.setCapacity(command_detail.length);
                            buffer.writeAt(0, Arrays.copyOfRange(command_detail, 0, command_detail.length));
                        } else if (0xA8 == (command_source[0] & 0xFF)) {
                            buffer.setCapacity(command_detail.length);
                            buffer.writeAt(0, Arrays.copyOfRange(command_detail, 0, command_detail.length));
                        } else if (command_detail.length > 0) {
                            //第一个数据为总长度
                            buffer.setCapacity(command_detail[0]);
                            // Otherwise payload value 0 is the total count of data values and the
                            // rest is the first part. Example: payload 10, 1, 2, 3, 4 gives
                            // capacity 10 with four values stored. Six more values from later
                            // chunks are then needed before isPacketComplete returns true.
                            buffer.writeAt(0, Arrays.copyOfRange(command_detail, 1, command_detail.length));
                        }
                        // The buffer is stored even when nothing was written to it, so later
                        // chunks find it as a continuation.
                        packetBuffers.put((command_source[0] & 0xFF), buffer);
                    }

                    // The first switch handles write acknowledgements and the second decodes read
                    // replies. No command code appears in both.
                    int command = command_source[0] & 0xFF;
                    switch (command) {
                        // Commands 49 to 52 finish with a single reply. The listener gets a fixed
                        // code, 2 to 5 in order, and the buffer is dropped so it cannot hold back
                        // the next write of the same command.
                        case 49://命令式切换模式:进入boot

                            if (writeListener != null) {
                                writeListener.writeDeviceFunctionDataSuccess(2);
                            }
                            packetBuffers.remove(49);
                            break;
                        case 50://断开蓝牙连接

                            if (writeListener != null) {
                                writeListener.writeDeviceFunctionDataSuccess(3);
                            }
                            packetBuffers.remove(50);

                            break;
                        case 51://重置工厂设置

                            if (writeListener != null) {
                                writeListener.writeDeviceFunctionDataSuccess(4);
                            }
                            packetBuffers.remove(51);

                            break;
                        case 52://校准完成设备传感器

                            if (writeListener != null) {
                                writeListener.writeDeviceFunctionDataSuccess(5);
                            }
                            packetBuffers.remove(52);

                            break;
                        case 53://宏数据
                            // Macro, joystick and light writes span several pages, and each
                            // acknowledgement counts one page in PollState. Only when the counter
                            // equals that write's page count does the listener get its code (7, 1
                            // or 6) and BitStringUtil get reset. The buffer is dropped at that
                            // point whether or not a listener is set. Because the test is
                            // equality, completion fires only at the last page.
                            PollState.getInstance().macroIndex++;

                            if (PollState.getInstance().macroIndex == PollState.getInstance().macroPageCount) {
                                if (writeListener != null) {
                                    BitStringUtil.reset();
                                    writeListener.writeDeviceFunctionDataSuccess(7);
                                }
                                packetBuffers.remove(53);

                            }
                            break;
                        case 54://摇杆参数
                            // Same page counting as the macro branch, using pageIndex and
                            // pageCount.
                            PollState.getInstance().pageIndex++;

                            if (PollState.getInstance().pageIndex == PollState.getInstance().pageCount) {
                                if (writeListener != null) {
                                    BitStringUtil.reset();
                                    writeListener.writeDeviceFunctionDataSuccess(1);
                                }
                                packetBuffers.remove(54);
                            }
                            break;
                        case 55://灯光数据
                            PollState.getInstance().lampIndex++;

                            if (PollState.getInstance().lampIndex == PollState.getInstance().lampPageCount) {
                                if (writeListener != null) {
                                    BitStringUtil.reset();
                                    writeListener.writeDeviceFunctionDataSuccess(6);
                                }
                                packetBuffers.remove(55);
                            }
                            break;
                    }

                    switch (command) {
                        // The GUID is read in chunks. When complete, up to 16 values are copied
                        // into a zero-filled 16-slot array, so a short reply ends in zeros and
                        // extra values are ignored. Each value becomes two hex characters, giving
                        // a 32-character string. The chunk counter is reset for the next read.
                        case 0x93: {//获取GUID

                            IntBuffer buffer = packetBuffers.get(0x93);
                            if (isPacketComplete(0x93) && buffer != null) {
                                int[] data_guid = buffer.buffer;

                                int[] temp_guid = new int[16];
                                System.arraycopy(data_guid, 0, temp_guid, 0, Math.min(16, data_guid.length));

                                PollState.getInstance().guidChunkIndex = 0;

                                if (otaGuidListener != null) {
                                    StringBuilder builder = new StringBuilder();
                                    for (int i = 0; i < 16; i++) {
                                        builder.append(BitStringUtil.padLeft(Integer.toHexString(temp_guid[i]), 2));
                                    }
                                    otaGuidListener.receiveCKDeviceGuid(builder.toString());
                                }
                            } else {
                                // While the reply is incomplete, the counter advances and the next
                                // chunk is requested at once, so each incomplete chunk here sends
                                // one new request.
                                PollState.getInstance().guidChunkIndex++;
                                PollState.getInstance().requestGuid(PollState.getInstance().guidChunkIndex);
                            }
                        }
                        break;
                        case 0x91: {//获取设备信息，vid,pid
                            IntBuffer buffer_91 = packetBuffers.get(0x91);

                            // Device info needs at least six assembled values. Anything less,
                            // including an incomplete reply, sends the info request again, and
                            // this repeats until a long enough reply arrives.
                            if (isPacketComplete(0x91) && buffer_91 != null && buffer_91.buffer != null && buffer_91.buffer.length >= 6) {
                                int[] device_basic_information = buffer_91.buffer;
                                // vid and pid each join two values as padded hex: values 0 and 1
                                // for vid, values 2 and 3 for pid. For example, 0x12 and 0x04 give
                                // "1204".
                                BleManager.getInstance().deviceBean.vid = BitStringUtil.padLeft(Integer.toHexString(device_basic_information[0]), 2) + BitStringUtil.padLeft(Integer.toHexString(device_basic_information[1]), 2);//转成16进制vid
                                BleManager.getInstance().deviceBean.pid = BitStringUtil.padLeft(Integer.toHexString(device_basic_information[2]), 2) + BitStringUtil.padLeft(Integer.toHexString(device_basic_information[3]), 2);//转成16进制pid
                                // productType is the first four characters of the pid's
                                // 16-character bit string, read as binary. Example: pid "a1b2"
                                // gives "1010000110110010", so productType is 10.
                                String temp_pid = BitStringUtil.toBits(Integer.parseInt(BleManager.getInstance().deviceBean.getPid(), 16), 16);
                                BleManager.getInstance().deviceBean.productType = Integer.parseInt(temp_pid.substring(0, 4), 2);
                                // version is the unpadded hex of value 4, a dot, then the padded
                                // hex of value 5, so 1 and 5 give "1.05". The address field gets
                                // the same two values padded, "0105".
                                BleManager.getInstance().deviceBean.version = Integer.toHexString(device_basic_information[4]) + "." + BitStringUtil.padLeft(Integer.toHexString(device_basic_information[5]), 2);

                                BleManager.getInstance().deviceBean.setAddress(BitStringUtil.padLeft(Integer.toHexString(device_basic_information[4]), 2) + BitStringUtil.padLeft(Integer.toHexString(device_basic_information[5]), 2));

                                String temp_channel;

                                String temp_rssi = "";
                                // Only a reply of exactly seven values carries the link byte. Six
                                // values, or eight or more, take the else branch, which sets mode
                                // and rssi to 0 and leaves channel and link type as they were.
                                if (device_basic_information.length == 7) {
                                    // The link byte splits into three parts. Characters 0 to 2
                                    // give the value stored as rssi, character 3 gives the link
                                    // type, and characters 4 to 7 give the channel. Example:
                                    // "01001010" gives rssi 2, link type 0 and channel 10.
                                    String temp_info = BitStringUtil.toBits(device_basic_information[6]);

                                    temp_channel = temp_info.substring(4, 8);
                                    String temp_rssi1 = temp_info.substring(3, 4);
                                    temp_rssi = temp_info.substring(0, 3);
                                    BleManager.getInstance().deviceBean.channel = Integer.parseInt(temp_channel, 2);//频道
                                    BleManager.getInstance().deviceBean.setLinkType(Integer.parseInt(temp_rssi1, 2));
                                    BleManager.getInstance().deviceBean.setRssi(Integer.parseInt(temp_rssi, 2));


                                    // mode copies that three-bit value, except when it is 2. Then
                                    // channels 0, 7 and 8 give mode 1 and any other channel gives
                                    // mode 2, so the example above yields mode 2.
                                    if (Integer.parseInt(temp_rssi, 2) == 2) {
                                        if (Integer.parseInt(temp_channel, 2) != 0 && Integer.parseInt(temp_channel, 2) != 7 && Integer.parseInt(temp_channel, 2) != 8) {
                                            BleManager.getInstance().deviceBean.mode = 2;
                                        } else {
                                            BleManager.getInstance().deviceBean.mode = 1;
                                        }
                                    } else {
                                        BleManager.getInstance().deviceBean.mode = Integer.parseInt(temp_rssi, 2);
                                    }

                                } else {
                                    BleManager.getInstance().deviceBean.mode = 0;
                                    BleManager.getInstance().deviceBean.setRssi(0);
                                }


                                if (basicInfoListener != null) {


                                    basicInfoListener.receiveDeviceInfo(BleManager.getInstance().deviceBean.vid, BleManager.getInstance().deviceBean.getPid(),
                                            BleManager.getInstance().deviceBean.version,
                                            BleManager.getInstance().deviceBean.channel);


                                }

                            } else {

                                BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildInfoRequest());

                            }
                        }
                        break;
                        case 0x90: {//获取设备名称
                            IntBuffer buffer_90 = packetBuffers.get(0x90);
                            // The low eight bits of each value become one byte, and the bytes are
                            // decoded as UTF-8. A multibyte character split across chunks is
                            // therefore rebuilt whole. If decoding throws, the name stays empty
                            // and is still stored and reported.
                            if (isPacketComplete(0x90) && buffer_90 != null) {
                                int[] nameData = buffer_90.buffer;

                                // The values are already 0 to 255, so the casts through char and
                                // then byte keep each value as its own byte.
                                char[] chars = new char[nameData.length];
                                int i = 0;
                                for (int c : nameData) {
                                    chars[i] = (char) c;
                                    i++;
                                }

                                byte[] bytes = new byte[chars.length];
                                for (int j = 0; j < chars.length; j++) {
                                    bytes[j] = (byte) chars[j];
                                }

                                String name = "";
                                try {
                                    name = new String(bytes, "UTF-8");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                BleManager.getInstance().deviceBean.setDeviceName(name);

                                PollState.getInstance().nameChunkIndex = 0;

                                if (basicInfoListener != null){
                                    basicInfoListener.receiveDeviceName(name);
                                }
                            } else {
                                // Incomplete: the name chunk counter advances and that chunk is
                                // requested.
                                PollState.getInstance().nameChunkIndex++;
                                PollState.getInstance().requestName(PollState.getInstance().nameChunkIndex);
                            }
                        }
                        break;
                        case 0x16://恢复出厂设置

                            // The factory reset reply is discarded unread, and the listener is
                            // told of success.
                            packetBuffers.remove(0x16);

                            if (basicInfoListener != null){
                                basicInfoListener.receiveCKDeviceResetFactorySuccess();
                            }
                            break;
                        case 0x1D: {//电池信息
                            // Battery data is decoded only when the rssi field, set from the
                            // device info link byte, is 2; otherwise the reply is discarded.
                            // clearBatteryBuffer runs either way, so a battery reply is never
                            // assembled across packets.
                            int rssi = BleManager.getInstance().deviceBean.rssi;
                            if (rssi == 2) {
                                handleBatteryInfo();
                            }

                            clearBatteryBuffer();
                        }
                        break;

                        case 0xB1: {//读取摇杆数据
                            IntBuffer buffer_b1 = packetBuffers.get(0xB1);

                            // Joystick reads are not re-requested when incomplete; the branch
                            // waits for later chunks of the same reply. A complete reply shorter
                            // than 14 values gives no callback.
                            if (isPacketComplete(0xB1) && buffer_b1 != null) {
                                int[] deviceJoystickData = buffer_b1.buffer;

                                if (deviceJoystickData.length >= 14) {
                                    // Values 0 to 5 are the left stick's numbers and value 6 packs
                                    // its flags. A flag is 1 when its character is not '0':
                                    // characters 7, 6 and 5 give X reverse, Y reverse and swap.
                                    // Example: value 6 = 3, "00000011", gives X and Y reverse 1
                                    // and swap 0.
                                    int[] left_rocker = {deviceJoystickData[0],//0中点死区
                                            deviceJoystickData[1],//1边缘死区
                                            deviceJoystickData[2],//2 X1
                                            deviceJoystickData[3],//3 Y1
                                            deviceJoystickData[4],//4 X2
                                            deviceJoystickData[5],//5 Y2
                                            !String.valueOf(BitStringUtil.toBits(deviceJoystickData[6]).charAt(7)).equals("0") ? 1 : 0,//6反转X
                                            !String.valueOf(BitStringUtil.toBits(deviceJoystickData[6]).charAt(6)).equals("0") ? 1 : 0,//7反转Y
                                            !String.valueOf(BitStringUtil.toBits(deviceJoystickData[6]).charAt(5)).equals("0") ? 1 : 0};//8摇杆互换

                                    // The right stick uses values 7 to 12 and only characters 7
                                    // and 6 of value 13. Swap is reported once, from the left
                                    // stick.
                                    int[] right_rocker = {deviceJoystickData[7], //0中点死区
                                            deviceJoystickData[8], //1边缘死区
                                            deviceJoystickData[9], //2 X1
                                            deviceJoystickData[10], //3 Y1
                                            deviceJoystickData[11], //4 X2
                                            deviceJoystickData[12], //5 Y2
                                            !String.valueOf(BitStringUtil.toBits(deviceJoystickData[13]).charAt(7)).equals("0") ? 1 : 0,//6反转X
                                            !String.valueOf(BitStringUtil.toBits(deviceJoystickData[13]).charAt(6)).equals("0") ? 1 : 0};//7反转Y

                                    if (dataListener != null){
                                        // The priority level is set just before each callback. It
                                        // is 4 for stick and trigger data, 5 for motor, turbo,
                                        // light and changed keys, 3 for macros, and 6 for
                                        // features.
                                        BleUtils.getInstance().setCKDevicePriorityLevel(4);


                                        JSONObject main = new JSONObject();

                                        try {
                                            main.put("leftRockerMidpointDeadZone", left_rocker[0]);
                                            main.put("leftRockerEdgeDeadZone", left_rocker[1]);
                                            main.put("leftRockerX1", left_rocker[2]);
                                            main.put("leftRockerY1", left_rocker[3]);
                                            main.put("leftRockerX2", left_rocker[4]);
                                            main.put("leftRockerY2", left_rocker[5]);
                                            main.put("leftRockerXReverse", left_rocker[6]);
                                            main.put("leftRockerYReverse", left_rocker[7]);
                                            main.put("rockerExchange", left_rocker[8]);
                                            main.put("rightRockerMidpointDeadZone", right_rocker[0]);
                                            main.put("rightRockerEdgeDeadZone", right_rocker[1]);
                                            main.put("rightRockerX1", right_rocker[2]);
                                            main.put("rightRockerY1", right_rocker[3]);
                                            main.put("rightRockerX2", right_rocker[4]);
                                            main.put("rightRockerY2", right_rocker[5]);
                                            main.put("rightRockerXReverse", right_rocker[6]);
                                            main.put("rightRockerYReverse", right_rocker[7]);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        dataListener.receiveDeviceRockerData(main.toString());
                                    }
                                }
                            }
                        }
                        break;

                        case 0xB2: {//读取扳机数据
                            IntBuffer buffer_b2 = packetBuffers.get(0xB2);

                            if (isPacketComplete(0xB2) && buffer_b2 != null) {
                                int[] data_b2 = buffer_b2.buffer;

                                // Trigger replies use the same 14-value layout: left values 0 to
                                // 5, flags in 6, right values 7 to 12. Only character 5 of value 6
                                // is read, as triggerExchange, and value 13 is not used.
                                if (data_b2.length >= 14) {

                                    int[] left_trigger = {
                                            data_b2[0],//0左扳机最小死区
                                            data_b2[1],//1左扳机最大死区
                                            data_b2[2],//2左扳机X1
                                            data_b2[3],//3左扳机Y1
                                            data_b2[4],//4左扳机X2
                                            data_b2[5],//5左扳机Y2
                                            !String.valueOf(BitStringUtil.toBits(data_b2[6]).charAt(5)).equals("0") ? 1 : 0,//6扳机互换

                                    };

                                    int[] right_trigger = {
                                            data_b2[7],//0右扳机最小死区
                                            data_b2[8],//1右扳机最大死区
                                            data_b2[9],//2右扳机X1
                                            data_b2[10],//3右扳机Y1
                                            data_b2[11],//4右扳机X2
                                            data_b2[12],//5右扳机Y2
                                    };

                                    if (dataListener != null){
                                        BleUtils.getInstance().setCKDevicePriorityLevel(4);

                                        JSONObject main = new JSONObject();

                                        try {
                                            main.put("leftTriggerMinDeadZone", left_trigger[0]);
                                            main.put("leftTriggerMaxDeadZone", left_trigger[1]);
                                            main.put("leftTriggerX1", left_trigger[2]);
                                            main.put("leftTriggerY1", left_trigger[3]);
                                            main.put("leftTriggerX2", left_trigger[4]);
                                            main.put("leftTriggerY2", left_trigger[5]);
                                            main.put("triggerExchange", left_trigger[6]);
                                            main.put("rightTriggerMinDeadZone", right_trigger[0]);
                                            main.put("rightTriggerMaxDeadZone", right_trigger[1]);
                                            main.put("rightTriggerX1", right_trigger[2]);
                                            main.put("rightTriggerY1", right_trigger[3]);
                                            main.put("rightTriggerX2", right_trigger[4]);
                                            main.put("rightTriggerY2", right_trigger[5]);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        dataListener.receiveDeviceTriggerData(main.toString());

                                    }
                                }

                            }
                        }
                        break;

                        case 0xB3: {//读取马达数据
                            IntBuffer buffer_b3 = packetBuffers.get(0xB3);
                            // A motor reply needs eight values: four motor values, then four
                            // values for the shutdown time.
                            if (isPacketComplete(0xB3) && buffer_b3 != null && buffer_b3.buffer != null && buffer_b3.buffer.length >= 8) {
                                int[] motor = new int[5];
                                int[] data_b3 = buffer_b3.buffer;
                                motor[0] = data_b3[0];
                                motor[1] = data_b3[1];
                                motor[2] = data_b3[2];
                                motor[3] = data_b3[3];
                                //自动关机时间：4字节小端，单位5ms，换算为分钟
                                motor[4] = (int) (Long.parseLong(BitStringUtil.toBits(data_b3[7])
                                        + BitStringUtil.toBits(data_b3[6])
                                        + BitStringUtil.toBits(data_b3[5])
                                        + BitStringUtil.toBits(data_b3[4]), 2) * 5L / 60000L);
                                // Value 7 is the most significant byte, so the four joined bit
                                // strings form the 32-bit count. Parsing it as a long keeps counts
                                // above 2^31 positive, and the quotient fits an int. Example:
                                // values 4 to 7 = 0x60, 0xEA, 0, 0 give 60000, and 60000 times 5
                                // divided by 60000 gives 5.
                                if (dataListener != null) {
                                    BleUtils.getInstance().setCKDevicePriorityLevel(5);
                                    JSONObject main = new JSONObject();
                                    try {
                                        main.put("motor1", motor[0]);
                                        main.put("motor2", motor[1]);
                                        main.put("motor3", motor[2]);
                                        main.put("motor4", motor[3]);
                                        main.put("autoShutdownTime", motor[4]);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dataListener.receiveDeviceMotorData(main.toString());
                                }
                            }
                        }
                        break;

                        case 0xB4: {//获取turbo数据

                            IntBuffer buffer_b4 = packetBuffers.get(0xB4);
                            // Turbo states need nine values: values 3 to 5 hold primary flags and
                            // 6 to 8 secondary flags. The string is cut to the size of
                            // turboPrimaryKeys, so handleSupportTurboList must already have filled
                            // that list. State i then belongs to key i.
                            if (isPacketComplete(0xB4) && buffer_b4 != null && buffer_b4.buffer != null && buffer_b4.buffer.length >= 9) {

                                turboPrimaryStates.clear();
                                int[] data_b4 = buffer_b4.buffer;

                                // Each bit string is reversed before joining, so position i
                                // belongs to value 3 + i / 8, counted from its last character.
                                // Example: value 3 = 0x05 reverses to "10100000". With four
                                // primary keys, the states are 1, 0, 1, 0.
                                String turbo_first = StringUtils.reverse(BitStringUtil.toBits(data_b4[3])) + StringUtils.reverse(BitStringUtil.toBits(data_b4[4])) + StringUtils.reverse(BitStringUtil.toBits(data_b4[5]));

                                String actual_turbo_first = turbo_first.substring(0, turboPrimaryKeys.size());

                                for (int i = 0; i < turboPrimaryKeys.size(); i++) {
                                    if (StringUtils.isCharEqual(actual_turbo_first, i, "1")) {
                                        turboPrimaryStates.add(1);
                                    } else {
                                        turboPrimaryStates.add(0);
                                    }
                                }

                                // Secondary states come from values 6 to 8 against
                                // turboSecondaryKeys, in the same way. An empty key list yields an
                                // empty state list.
                                turboSecondaryStates.clear();

                                String turbo_second = StringUtils.reverse(BitStringUtil.toBits(data_b4[6])) + StringUtils.reverse(BitStringUtil.toBits(data_b4[7])) + StringUtils.reverse(BitStringUtil.toBits(data_b4[8]));

                                String actual_turbo_second = turbo_second.substring(0, turboSecondaryKeys.size());

                                for (int i = 0; i < turboSecondaryKeys.size(); i++) {
                                    if (StringUtils.isCharEqual(actual_turbo_second, i, "1")) {
                                        turboSecondaryStates.add(1);
                                    } else {
                                        turboSecondaryStates.add(0);
                                    }
                                }

                                if (dataListener != null) {
                                    BleUtils.getInstance().setCKDevicePriorityLevel(5);

                                    // Value 0 is reported multiplied by 10; values 1 and 2 are not
                                    // read.
                                    dataListener.receiveDeviceTurboData(turboPrimaryStates, turboSecondaryStates, data_b4[0] * 10);
                                }


                            }
                        }
                        break;
                        case 0xB5://获取宏数据
                            // Macro, changed-key and light replies decode in their own methods,
                            // which also request further chunks.
                            handleMacroData();
                            break;
                        case 0xB6://获取改键之后的键码
                            handleKeyChangeList();
                            break;
                        case 0xB7://获取灯光数据
                            handleLamplight();
                            break;

                        case 176://获取手柄基础数据：特征、所有键码、改键键码、支持的Turbo按键、支持的宏按键

                            // Five reads share command 176 and therefore the 0xB0 buffer. The
                            // sequence value temp[2] is compared with the sequence each read was
                            // sent with in PacketBuilder to pick the decoder. These reads must not
                            // overlap, or their chunks would merge into one buffer.
                            if (temp[2] == PacketBuilder.getInstance().featureSequence) {
                                handleFeature();
                            } else if (temp[2] == PacketBuilder.getInstance().allKeysSequence) {
                                handleAllKeyList();
                            } else if (temp[2] == PacketBuilder.getInstance().beforeKeysSequence) {
                                handleBeforeKeyList();
                            } else if (temp[2] == PacketBuilder.getInstance().turboKeysSequence) {
                                handleSupportTurboList();
                            } else if (temp[2] == PacketBuilder.getInstance().macroKeysSequence) {
                                handleSupportMacroList();
                            }
                            break;
                    }

                }

                // Runs for every type-25 packet of five or more bytes, whether or not it matched a
                // request. When the sequence value equals the tx power field, an 8-byte packet
                // sets mode 0. A 9-byte packet whose value 7 equals the status field sets mode 1.
                // Either can replace the mode set from device info.
                if (temp[2] == BleManager.getInstance().getDeviceBean().getTxPower() && (data.length == 8 || data.length == 9)) {
                    if (data.length == 8) {
                        BleManager.getInstance().getDeviceBean().setMode(0);
                    }
                    if (data.length == 9 && (temp[7] == BleManager.getInstance().getDeviceBean().getStatus())) {
                        BleManager.getInstance().getDeviceBean().setMode(1);
                    }
                }

                break;
            }
            case 0x1f: // 接收到APP下发按键命令
            {
                // Key command packets need six or more bytes. A packet of 20 or more bytes whose
                // value 6 is 0x5c is skipped; for shorter packets, the || stops before value 6 is
                // read.
                if (temp.length >= 6 && (data.length < 20 || temp[6] != 0x5c)) {
                    ArrayList<Integer> key_list = new ArrayList<>();
                    // Keys are values 5 up to the CRC, so a 6-byte packet gives an empty list.
                    int[] temp_key = Arrays.copyOfRange(temp, 5, temp.length - 1);
                    for (int i : temp_key) {
                        key_list.add(i);
                    }

                    if (buttonStatusListener != null) {
                        buttonStatusListener.receiveCKDeviceIssuedKey(key_list);
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Key codes that can be recorded in a macro, in device order. handleMacroData reads each
     * step's state characters in this order, so this list must be filled before macro data is
     * read.
     */
    public final ArrayList<Integer> macroKeyList = new ArrayList<>();//录制宏键码的支持
    /**
     * Turbo key lists filled by handleSupportTurboList. The 0xB4 branch cuts its bit strings to
     * these sizes and matches states to keys by index.
     */
    public final ArrayList<Integer> turboPrimaryKeys = new ArrayList<>();
    public final ArrayList<Integer> turboSecondaryKeys = new ArrayList<>();
    /**
     * Filled by handleMacroData. macroSteps holds one list per step, and macroHeader holds the
     * macro number, cycle and loop flag. Both are cleared at the start of each full decode.
     */
    public final ArrayList<ArrayList<Integer>> macroSteps = new ArrayList<>();
    public final ArrayList<Integer> macroHeader = new ArrayList<>();
    /**
     * Rebuilt on each complete turbo reply and passed to the listener as these same list objects.
     */
    public final ArrayList<Integer> turboPrimaryStates = new ArrayList<>();
    public final ArrayList<Integer> turboSecondaryStates = new ArrayList<>();
    /**
     * Changed key codes. Position i matches position i of beforeChangeKeys, which supplies values
     * for any zeros.
     */
    public final ArrayList<Integer> afterChangeKeys = new ArrayList<>();
    public final ArrayList<Integer> beforeChangeKeys = new ArrayList<>();
    public final ArrayList<Integer> allKeys = new ArrayList<>();

    /**
     * Decodes the feature reply held under 0xB0 into flags and small arrays, reported as one JSON
     * string. Fewer than ten values leaves every feature at zero, but the listener is still
     * called. Unlike the other 0xB0 decoders, it requests no further chunk while the reply is
     * incomplete.
     */
    public final void handleFeature() {
        IntBuffer buffer_b = packetBuffers.get(0xB0);
        if (isPacketComplete(0xB0) && buffer_b != null) {

            //合包
            int b0_feature[] = buffer_b.buffer;

            //这里进行type解析，摇杆按键等类型
            int[] rocker = new int[3];
            int[] trigger = new int[3];
            int[] motor = new int[5];
            int[] macro = new int[9];
            int[] lamplight = new int[5];
            boolean hasOtaValue = false;
            boolean canModify = false;
            boolean hasSensor = false;

            boolean hasTurbo = false;

            if (b0_feature.length >= 10) {
                if (b0_feature[5] > 0) {
                    canModify = true;
                }
                // Rocker support needs value 0 above 1, while the other features need only above
                // 0. Characters 6 and 7 of its bit string become entries 1 and 2.
                if (b0_feature[0] > 1) {
                    String rocker_bits = BitStringUtil.toBits(b0_feature[0]);

                    rocker[0] = 1;
                    rocker[1] = StringUtils.isCharEqual(rocker_bits, 6, "1") ? 1 : 0;
                    rocker[2] = StringUtils.isCharEqual(rocker_bits, 7, "1") ? 1 : 0;
                }
                if (b0_feature[1] > 0) {
                    String trigger_bits = BitStringUtil.toBits(b0_feature[1]);

                    trigger[0] = 1;
                    trigger[1] = StringUtils.isCharEqual(trigger_bits, 6, "1") ? 1 : 0;
                    trigger[2] = StringUtils.isCharEqual(trigger_bits, 7, "1") ? 1 : 0;
                }
                // Motor entries 1 to 4 come from characters 7 down to 4. Example: value 2 = 3,
                // "00000011", gives 1, 1, 1, 0, 0.
                if (b0_feature[2] > 0) {
                    String motor_bits = BitStringUtil.toBits(b0_feature[2]);

                    motor[0] = 1;
                    motor[1] = StringUtils.isCharEqual(motor_bits, 7, "1") ? 1 : 0;
                    motor[2] = StringUtils.isCharEqual(motor_bits, 6, "1") ? 1 : 0;
                    motor[3] = StringUtils.isCharEqual(motor_bits, 5, "1") ? 1 : 0;
                    motor[4] = StringUtils.isCharEqual(motor_bits, 4, "1") ? 1 : 0;
                }

                if (b0_feature[3] > 0) {
                    hasTurbo = true;

                }
                // Macro entries 1 to 8 map characters 7 down to 0, so entry 1 is the last
                // character.
                if (b0_feature[4] > 0) {
                    String macro_bits = BitStringUtil.toBits(b0_feature[4]);

                    macro[0] = 1;
                    macro[1] = StringUtils.isCharEqual(macro_bits, 7, "1") ? 1 : 0;
                    macro[2] = StringUtils.isCharEqual(macro_bits, 6, "1") ? 1 : 0;
                    macro[3] = StringUtils.isCharEqual(macro_bits, 5, "1") ? 1 : 0;
                    macro[4] = StringUtils.isCharEqual(macro_bits, 4, "1") ? 1 : 0;
                    macro[5] = StringUtils.isCharEqual(macro_bits, 3, "1") ? 1 : 0;
                    macro[6] = StringUtils.isCharEqual(macro_bits, 2, "1") ? 1 : 0;
                    macro[7] = StringUtils.isCharEqual(macro_bits, 1, "1") ? 1 : 0;
                    macro[8] = StringUtils.isCharEqual(macro_bits, 0, "1") ? 1 : 0;

                }
                // Light entries 1 to 4 come from characters 7, 6, 5 and 4 through 7 - i.
                if (b0_feature[6] > 0) {
                    String lamplight_bits = BitStringUtil.toBits(b0_feature[6]);

                    lamplight[0] = 1;
                    for (int i = 0; i < 4; i++) {
                        lamplight[i + 1] = StringUtils.isCharEqual(lamplight_bits, 7 - i, "1") ? 1 : 0;
                    }
                }
                // OTA depends only on character 0 of value 8; value 7 is not read.
                if (String.valueOf(BitStringUtil.toBits(b0_feature[8]).charAt(0)).equals("1")) {
                    hasOtaValue = true;
                }

                if (b0_feature[9] > 0) {
                    hasSensor = true;
                }

            }

            if (featureListener != null) {

                JSONObject main1 = new JSONObject();
                try {

                    JSONArray rocker_array = new JSONArray();
                    JSONArray trigger_array = new JSONArray();
                    JSONArray motor_array = new JSONArray();
                    JSONArray macro_array = new JSONArray();
                    JSONArray lamplught_array = new JSONArray();

                    for (int i = 0; i < rocker.length; i++) {
                        rocker_array.put(rocker[i]);
                    }
                    for (int i = 0; i < trigger.length; i++) {
                        trigger_array.put(trigger[i]);
                    }
                    for (int i = 0; i < motor.length; i++) {
                        motor_array.put(motor[i]);
                    }
                    for (int i = 0; i < macro.length; i++) {
                        macro_array.put(macro[i]);
                    }
                    for (int i = 0; i < lamplight.length; i++) {
                        lamplught_array.put(lamplight[i]);
                    }

                    main1.put("isHasOta", hasOtaValue ? 1 : 0); //是否有OTA功能 1有
                    main1.put("isHasChangeKey", canModify ? 1 : 0); //是否支持改键 1支持
                    main1.put("rockerArray", rocker_array); //摇杆功能
                    main1.put("triggerArray", trigger_array); //扳机功能
                    main1.put("motorArray", motor_array); //马达功能
                    main1.put("isHasTurbo", hasTurbo ? 1 : 0); //是否支持turbo 1支持
                    main1.put("macroArray", macro_array);//录制宏功能
                    main1.put("lamplightArray", lamplught_array); //灯光功能
                    main1.put("isHasSensor", hasSensor ? 1 : 0);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                BleUtils.getInstance().setCKDevicePriorityLevel(6);
                featureListener.receiveCKDeviceFeature(main1.toString());

            }
        }

    }

    /**
     * Decodes the full key list from the 0xB0 buffer. Value 0 is skipped and the rest is
     * run-length coded. A value up to 0x80 is a key; a value v above 0x80 appends v - 129 keys,
     * each one more than the last. Example: 5, 0x84 gives 5, 6, 7, 8. A run must follow at least
     * one plain key.
     */
    public final void handleAllKeyList() {
        IntBuffer buffer_b = packetBuffers.get(0xB0);
        if (isPacketComplete(0xB0) && buffer_b != null) {
            allKeys.clear();

            //合包

            int b0_feature[] = buffer_b.buffer;

            // The chunk counter resets once the reply is complete, even when it holds no keys. A
            // reply of one value or fewer gives no callback.
            PollState.getInstance().allKeysChunkIndex = 0;
            if (b0_feature != null && b0_feature.length > 1) {
                List<Integer> data = new ArrayList<>();

                for (int i = 1; i < b0_feature.length; i++) {
                    data.add(b0_feature[i]);
                }
                while (data.size() > 0) {

                    // 大于0x80表示按前一个键码连续递增若干个
                    if (data.get(0) > 0x80) {
                        int temp = data.get(0);

                        for (int i = 0; i < temp - 129; i++) {

                            allKeys.add(allKeys.get(allKeys.size() - 1) + 1);
                        }
                    } else {
                        allKeys.add(data.get(0));
                    }
                    data.remove(0);
                }

                if (basicInfoListener != null) {

                    basicInfoListener.receiveDeviceAllKeyList(allKeys);
                }


            }

            return;
        }
        // Incomplete: the next chunk is requested through PollState. The second argument differs
        // per list: 2 here, 3 for before-change keys, 4 for turbo keys, 5 for macro keys.
        PollState.getInstance().allKeysChunkIndex++;

        PollState.getInstance().requestAllKeys(
                PollState.getInstance().allKeysChunkIndex,
                2
        );
    }

    /**
     * Builds the changed-key list from the 0xB6 buffer, with no skipped first value and no run
     * coding. An empty reply copies beforeChangeKeys. Otherwise each 0 is replaced by the
     * before-change key at the same index: before 1, 2, 3 and reply 0, 7, 0 give 1, 7, 3. When the
     * reply holds a zero, beforeChangeKeys must be at least that long.
     */
    public final void handleKeyChangeList() {
        IntBuffer buffer_b6 = packetBuffers.get(0xB6);
        if (isPacketComplete(0xB6) && buffer_b6 != null) {
            afterChangeKeys.clear();

            //合包
            int b6_feature[] = buffer_b6.buffer;
            PollState.getInstance().afterKeysChunkIndex = 0;
            if (b6_feature.length == 0) {
                afterChangeKeys.addAll(beforeChangeKeys);
            } else {
                for (int i : b6_feature) {
                    afterChangeKeys.add(i);
                }

                if (beforeChangeKeys.size() > 0) {
                    for (int i = 0; i < afterChangeKeys.size(); i++) {
                        if (afterChangeKeys.get(i) == 0x00000000) {
                            afterChangeKeys.set(i, beforeChangeKeys.get(i));
                        }
                    }
                }
            }
            if (dataListener != null) {
                BleUtils.getInstance().setCKDevicePriorityLevel(5);

                dataListener.receiveDeviceAfterKeyChangeList(afterChangeKeys);
            }

        }else{
            PollState.getInstance().afterKeysChunkIndex++;
            PollState.getInstance().requestAfterKeys(PollState.getInstance().afterKeysChunkIndex);

        }


    }

    /**
     * Decodes the before-change list with the same skipped first value and run coding as
     * handleAllKeyList. The listener is called only when the list is not empty.
     * handleKeyChangeList later reads this list to fill zeros.
     */
    public final void handleBeforeKeyList() {
        IntBuffer buffer_b = packetBuffers.get(0xB0);
        if (isPacketComplete(0xB0) && buffer_b != null) {

            beforeChangeKeys.clear();

            //合包
            int b0_feature[] = buffer_b.buffer;

            PollState.getInstance().beforeKeysChunkIndex = 0;
            if (b0_feature != null && b0_feature.length > 1) {
                List<Integer> data = new ArrayList<>();

                for (int i = 1; i < b0_feature.length; i++) {
                    data.add(b0_feature[i]);
                }
                while (data.size() > 0) {

                    if (data.get(0) > 0x80) {
                        int temp = data.get(0);

                        for (int i = 0; i < temp - 129; i++) {

                            beforeChangeKeys.add(beforeChangeKeys.get(beforeChangeKeys.size() - 1) + 1);
                        }
                    } else {
                        beforeChangeKeys.add(data.get(0));
                    }
                    data.remove(0);
                }

                if (dataListener != null && beforeChangeKeys.size() > 0) {

                    dataListener.receiveDeviceBeforeKeyChangeList(beforeChangeKeys);
                }


            }

        }else{
            PollState.getInstance().beforeKeysChunkIndex++;

            PollState.getInstance().requestBeforeKeys(
                    PollState.getInstance().beforeKeysChunkIndex,
                    3
            );
        }

    }

    /**
     * Decodes the turbo key lists. Value 0 is the primary count, and the rest use the run coding
     * of handleAllKeyList. Values fill the primary list until it reaches that count, the next
     * value is skipped as a separator, and later values go to the secondary list. Example: 2, 10,
     * 0x82, 0, 20, 21 gives primary 10, 11 and secondary 20, 21.
     */
    public final void handleSupportTurboList() {
        IntBuffer buffer_b = packetBuffers.get(0xB0);
        if (isPacketComplete(0xB0) && buffer_b != null) {

            //合包
            //Turbo 按键
            int[] b0_feature = buffer_b.buffer;


            PollState.getInstance().turboKeysChunkIndex = 0;
            // Both lists are cleared once the reply is complete, even if it is too short to refill
            // them. That also leaves the next 0xB4 states empty.
            turboPrimaryKeys.clear();
            turboSecondaryKeys.clear();
            if (b0_feature != null && b0_feature.length > 1) {
                int turbo_key_count = b0_feature[0];

                List<Integer> data = new ArrayList<>();

                for (int i = 1; i < b0_feature.length; i++) {
                    data.add(b0_feature[i]);
                }
                int flag = 0;
                while (data.size() > 0) {

                    // 先填满第一组，之后跳过一个分隔值再填第二组
                    if (turboPrimaryKeys.size() < turbo_key_count) {
                        if (data.get(0) > 0x80) {
                            int temp = data.get(0);

                            for (int i = 0; i < temp - 129; i++) {

                                turboPrimaryKeys.add(turboPrimaryKeys.get(turboPrimaryKeys.size() - 1) + 1);
                            }
                        } else {
                            turboPrimaryKeys.add(data.get(0));
                        }
                    } else {
                        flag++;
                        if (flag != 1) {
                            if (data.get(0) > 0x80) {
                                int temp = data.get(0);

                                for (int i = 0; i < temp - 129; i++) {

                                    turboSecondaryKeys.add(turboSecondaryKeys.get(turboSecondaryKeys.size() - 1) + 1);
                                }
                            } else {
                                turboSecondaryKeys.add(data.get(0));
                            }
                        }
                    }
                    data.remove(0);
                }

                if (dataListener != null && turboPrimaryKeys.size() > 0) {

                    dataListener.receiveDeviceSupportTurboList(turboPrimaryKeys, turboSecondaryKeys);
                }
            }

        }else{
            PollState.getInstance().turboKeysChunkIndex++;
            PollState.getInstance().requestTurboKeys(
                    PollState.getInstance().turboKeysChunkIndex,
                    4
            );
        }
    }

    /**
     * Decodes the macro-capable key list with the same skipped first value and run coding, and
     * reports it only when it is not empty. handleMacroData depends on this order.
     */
    public final void handleSupportMacroList() {
        IntBuffer buffer_b = packetBuffers.get(0xB0);
        if (isPacketComplete(0xB0) && buffer_b != null) {

            macroKeyList.clear();
            int[] b0_feature = buffer_b.buffer;
            PollState.getInstance().macroKeysChunkIndex = 0;
            //合包
            //宏录制键码
            if (b0_feature != null && b0_feature.length > 1) {


                List<Integer> data = new ArrayList<>();

                for (int i = 1; i < b0_feature.length; i++) {
                    data.add(b0_feature[i]);
                }
                while (data.size() > 0) {

                    if (data.get(0) > 0x80) {
                        int temp = data.get(0);

                        for (int i = 0; i < temp - 129; i++) {

                            macroKeyList.add(macroKeyList.get(macroKeyList.size() - 1) + 1);
                        }
                    } else {
                        macroKeyList.add(data.get(0));
                    }
                    data.remove(0);
                }

                if (dataListener != null && macroKeyList.size() > 0) {

                    dataListener.receiveDeviceSupportMacroList(macroKeyList);
                }
            }

        }else{
            PollState.getInstance().macroKeysChunkIndex++;

            PollState.getInstance().requestMacroKeys(
                    PollState.getInstance().macroKeysChunkIndex,
                    5
            );
        }

    }

    /**
     * Decodes light settings from 0xB7 in groups of six values: three colour values, two values
     * for speed and switch, then brightness. Values past the last full group are ignored.
     */
    public final void handleLamplight() {
        IntBuffer buffer_b7 = packetBuffers.get(0xB7);
        if (isPacketComplete(0xB7) && buffer_b7 != null) {

            int[] data_b7 = buffer_b7.buffer;

            PollState.getInstance().lamplightChunkIndex = 0;


            // data is reused for every group. Its values go into a new JSON object before the next
            // group overwrites them.
            int[] data = new int[6];
            JSONArray lamplight_array = new JSONArray();

            JSONObject lamplight_main = new JSONObject();
            try {

                for (int i = 0; i < data_b7.length / 6; i++) {

                    JSONObject object = new JSONObject();

                    data[0] = data_b7[i * 6];//灯光r
                    data[1] = data_b7[i * 6 + 1];//g
                    data[2] = data_b7[i * 6 + 2];//b

                    String temp_data = BitStringUtil.toBits(data_b7[i * 6 + 3]);//灯光呼吸率
                    String temp_data1 = BitStringUtil.toBits(data_b7[i * 6 + 4]);//灯光呼吸开关
                    // Speed is a 12-bit number: characters 4 to 7 of value 4 form the high part
                    // and all of value 3 the low part. The switch is character 0 of value 4.
                    // Example: values 3 = 0x10 and 4 = 0x82 give "0010" + "00010000" = 528, with
                    // switch 1.
                    data[3] = Integer.parseInt(temp_data1.substring(4,8)+temp_data,2);
                    data[4] = String.valueOf(temp_data1.charAt(0)).equals("1") ? 1 : 0;

                    data[5] = data_b7[i * 6 + 5];//灯光亮度

                    object.put("R", data[0]);//red
                    object.put("G", data[1]);//green
                    object.put("B", data[2]);//blue
                    object.put("breathSpeed", data[3]);//呼吸速率
                    object.put("breathSwitch", data[4]);//呼吸开关
                    object.put("brightness", data[5]);//亮度

                    lamplight_array.put(i, object);
                }

                //最外层对象
                lamplight_main.put("lamplight", lamplight_array);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            if (dataListener != null) {
                BleUtils.getInstance().setCKDevicePriorityLevel(5);

                dataListener.receiveDeviceLamplightData(lamplight_main.toString());

            }


        }else{
            // Incomplete: the light chunk counter advances and that chunk is requested.
            PollState.getInstance().lamplightChunkIndex++;
            PollState.getInstance().requestLamplightData(PollState.getInstance().lamplightChunkIndex);
        }
    }

    /**
     * Decodes one macro, numbered by PollState.readMacroNumber, from the 0xB5 buffer: two header
     * values, then five values per step. Step states are read against macroKeyList, which must be
     * loaded first. While incomplete, it requests the next chunk itself through PacketBuilder and
     * BleManager rather than a PollState method.
     */
    public final void handleMacroData() {
        IntBuffer buffer_b5 = packetBuffers.get(0xB5);
        if (isPacketComplete(0xB5) && buffer_b5 != null) {
            int[] data_b5 = buffer_b5.buffer;


            JSONObject macro_main = new JSONObject();
            try {

                // Six values or fewer count as an empty macro. The listener gets only the macro
                // number and step count 0, and macroSteps and the chunk counter are left as they
                // were.
                if (data_b5.length <= 6) {
                    macro_main.put("macroIndex", PollState.getInstance().readMacroNumber);
                    macro_main.put("stepNumber", 0);

                    if (dataListener != null){
                        BleUtils.getInstance().setCKDevicePriorityLevel(3);
                        dataListener.receiveDeviceMacroData(macro_main.toString());
                    }

                    return;
                }

                // 去掉前2个字节的宏头部
                int[] step_data = new int[data_b5.length - 2];
                System.arraycopy(data_b5, 2, step_data, 0, data_b5.length - 2);

                PollState.getInstance().macroDataChunkIndex = 0;

                // 设置宏数据
                macroSteps.clear();
                macroHeader.clear();
                String a = BitStringUtil.toBits(data_b5[0]);
                String b = BitStringUtil.toBits(data_b5[1]);
                // Cycle is a 12-bit number: characters 4 to 7 of header value 1 form the high part
                // and header value 0 the low part, times 5. Character 0 of value 1 is the loop
                // flag. Example: 0x64 and 0x80 give 100, so cycle 500 and loop 1.
                String state = b.substring(4, 8) + a;
                boolean isloop = StringUtils.isCharEqual(b, 0, "1");

                //循环次数
                int cycle = Integer.parseInt(state, 2) * 5;
                macroHeader.add(PollState.getInstance().readMacroNumber);
                macroHeader.add(cycle);
                macroHeader.add(isloop ? 1 : 0);
                ArrayList<Integer> recordList = new ArrayList<>();

                // Each step is three state values followed by two time values. A trailing
                // remainder shorter than five values is ignored.
                for (int j = 0; j < step_data.length / 5; j++) {

                    ArrayList<Integer> stepStateList = new ArrayList<>();
                    String c = BitStringUtil.toBits(step_data[3 + j * 5]);
                    String d = BitStringUtil.toBits(step_data[4 + j * 5]);
                    // Step time takes value 4 as the high byte and value 3 as the low byte, times
                    // 5. Example: 0x2C and 0x01 give 300, so 1500.
                    int step = Integer.parseInt(d + c, 2) * 5;
                    recordList.add(step);

                    String v1 = BitStringUtil.toBits(step_data[j * 5]);
                    String v2 = BitStringUtil.toBits(step_data[1 + j * 5]);
                    String v3 = BitStringUtil.toBits(step_data[2 + j * 5]);
                    // Each state value's bit string is reversed, so the joined 24 characters run
                    // from the lowest bit of the first value upward. macroKeyList decides how many
                    // characters each key takes.
                    String center = StringUtils.reverse(v1) + StringUtils.reverse(v2) + StringUtils.reverse(v3);
                    StringBuilder stringBuilder = new StringBuilder(center);

                    for (int k = 0; k < macroKeyList.size(); k++) {
                        int keyValue = macroKeyList.get(k);

                        // Keys 18 and 19 take four characters, which are reversed back and read as
                        // binary i. The stored value is i + 1 for i below 8, and 0 otherwise.
                        // Example: "1100" reverses to "0011", so i is 3 and 4 is stored. Every
                        // other key takes one character, stored as 0 or 1.
                        if (keyValue == 18 || keyValue == 19) {
                            // 这两个键码占4位
                            String s = stringBuilder.substring(0, 4);
                            StringBuilder reverse = new StringBuilder(s).reverse();

                            int i = Integer.parseInt(reverse.toString(), 2);
                            int next = 0;
                            if (i < 8) {
                                next = i + 1;
                            }

                            stepStateList.add(next);
                            stringBuilder.delete(0, 4);
                        } else {
                            stepStateList.add(String.valueOf(stringBuilder.charAt(0)).equals("1") ? 1 : 0);
                            stringBuilder.deleteCharAt(0);
                        }

                    }
                    macroSteps.add(stepStateList);
                }
                JSONArray macro_array2 = new JSONArray();
                for (int i = 0; i < macroSteps.size(); i++) {
                    JSONObject object = new JSONObject();
                    JSONArray list = new JSONArray();
                    for (int j = 0; j < macroSteps.get(i).size(); j++) {

                        list.put(macroSteps.get(i).get(j));

                    }
                    object.put("stepStateList", list);
                    // stepTime is paired with its step by index, because recordList and macroSteps
                    // grow together.
                    object.put("stepTime", recordList.get(i));

                    macro_array2.put(i, object);

                }
                //最外层对象
                macro_main.put("macroData", macro_array2);
                macro_main.put("macroIndex", macroHeader.get(0));
                macro_main.put("cycleTime", macroHeader.get(1));
                macro_main.put("burstMode", macroHeader.get(2));
                macro_main.put("stepNumber", macroSteps.size());


            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (dataListener != null){
                BleUtils.getInstance().setCKDevicePriorityLevel(3);
                dataListener.receiveDeviceMacroData(macro_main.toString());
            }
        }else{

            // Incomplete: the next chunk of the same macro is requested along with the macro
            // number.
            PollState.getInstance().macroDataChunkIndex++;

            BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance()
                    .buildMacroRequest(
                            PollState.getInstance().macroDataChunkIndex,
                            PollState.getInstance().readMacroNumber
                    ));
        }


    }
}
