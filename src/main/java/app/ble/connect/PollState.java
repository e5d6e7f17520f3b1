/*
 * Keeps one shared poller that turns app requests and JSON settings into packets built by
 * PacketBuilder and queued on BleManager, while DeviceResponseHandler gathers the replies into
 * per-code packetBuffers and lists. Reads are chunked: each request method takes a chunk index,
 * and when its matching counter is 0 it first drops queued writes and any partial reply for that
 * code, so a new read starts clean. Write methods pack JSON fields into int arrays, splitting wide
 * values into bytes, and payloads longer than 15 values go out as 15-value packets numbered from
 * 0, with page counters kept for progress. A Handler posts keepAliveTask 750 ms after construction
 * and again on enterOperationMode, and exitOperationMode removes it. resetState and resetAll clear
 * counters, write queues and handler collections together.
 */
package app.ble.connect;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import app.ble.util.BitStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollState {
    /**
     * Lazily created singleton, assigned only by ensureInstance.
     */
    public static PollState instance;
    public boolean active;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first builds the instance; that thread must have a Looper.
     */
    public final Handler handler;
    /**
     * Per-kind chunk counters: 0 means a read of that kind is starting, which makes the matching
     * request method purge stale writes and buffers; resetState and resetAll set all of them to 0.
     */
    public int nameChunkIndex;
    public int guidChunkIndex;
    public int afterKeysChunkIndex;
    public int lamplightChunkIndex;
    public int allKeysChunkIndex;
    public int beforeKeysChunkIndex;
    public int turboKeysChunkIndex;
    public int macroKeysChunkIndex;
    public int macroDataChunkIndex;
    public int priorityLevel;
    public int readMacroNumber;
    public int keepAliveMode = 4;
    /**
     * The same Runnable instance is posted and removed, which is what lets removeCallbacks find
     * the pending post.
     */
    public final Runnable keepAliveTask = new PollTask(this);
    /**
     * Page counters for outgoing writes: sendLampLight sets lampPageCount and zeroes lampIndex,
     * sendMacro does the same for the macro pair, and sendKeyChange for pageCount and pageIndex.
     */
    public int lampPageCount = 0;
    public int lampIndex = 0;
    public int macroPageCount = 0;
    public int macroIndex = 0;
    public int pageCount = 0;
    public int pageIndex = 0;
    public int sensorCalibrationKey;
    /**
     * Allocated in the constructor after resetState runs, and emptied by resetAll.
     */
    public ArrayList<Object> pendingList;

    /**
     * All-keys, before-keys, macro-keys and turbo-keys reads share code 176, so starting any of
     * them also discards the others' queued 176 writes and partial reply buffer.
     */
    public void requestAllKeys(int chunkIndex, int kind) {
        if (this.allKeysChunkIndex == 0) {
            BleManager.getInstance().removeQueuedWrites(176);
            DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(176));
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildAllKeysRequest(chunkIndex, kind));
    }

    /**
     * Purges queued writes and reply buffers for a fixed set of codes, then zeroes every chunk and
     * page counter and empties the collections DeviceResponseHandler fills, so the next reads
     * start from nothing.
     */
    public void resetAll() {
        BleManager.getInstance().removeQueuedWrites(152);
        BleManager.getInstance().removeQueuedWrites(154);
        BleManager.getInstance().removeQueuedWrites(165);
        BleManager.getInstance().removeQueuedWrites(164);
        BleManager.getInstance().removeQueuedWrites(166);
        BleManager.getInstance().removeQueuedWrites(167);
        BleManager.getInstance().removeQueuedWrites(176);
        BleManager.getInstance().removeQueuedWrites(182);
        BleManager.getInstance().removeQueuedWrites(179);
        BleManager.getInstance().removeQueuedWrites(183);
        BleManager.getInstance().removeQueuedWrites(55);
        BleManager.getInstance().removeQueuedWrites(180);
        BleManager.getInstance().removeQueuedWrites(52);
        BleManager.getInstance().removeQueuedWrites(51);
        BleManager.getInstance().removeQueuedWrites(181);
        BleManager.getInstance().removeQueuedWrites(53);
        BleManager.getInstance().removeQueuedWrites(54);
        BleManager.getInstance().removeQueuedWrites(177);
        BleManager.getInstance().removeQueuedWrites(49);
        BleManager.getInstance().removeQueuedWrites(178);
        BleManager.getInstance().removeQueuedWrites(50);
        BleManager.getInstance().removeQueuedWrites(147);
        BleManager.getInstance().removeQueuedWrites(168);
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(152));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(154));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(165));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(164));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(166));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(167));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(176));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(182));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(179));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(183));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(55));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(180));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(52));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(51));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(181));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(53));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(54));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(177));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(49));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(178));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(50));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(147));
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(168));
        // pendingList must already exist; the constructor allocates it, so resetAll is only usable
        // on a built instance.
        pendingList.clear();
        // resetState also calls initBuffers and resetQueues on the handler and manager, after the
        // per-code purges above.
        resetState();
        this.beforeKeysChunkIndex = 0;
        DeviceResponseHandler.getInstance().beforeChangeKeys.clear();
        this.afterKeysChunkIndex = 0;
        DeviceResponseHandler.getInstance().afterChangeKeys.clear();
        this.pageCount = 0;
        this.pageIndex = 0;
        // These are the same handler calls that refreshState, refresh and refreshStatus make one
        // at a time.
        DeviceResponseHandler.getInstance().onPause();
        DeviceResponseHandler.getInstance().onResume();
        DeviceResponseHandler.getInstance().onStop();
        this.turboKeysChunkIndex = 0;
        DeviceResponseHandler.getInstance().turboPrimaryKeys.clear();
        DeviceResponseHandler.getInstance().turboSecondaryKeys.clear();
        clearTurboStates();
        this.macroKeysChunkIndex = 0;
        DeviceResponseHandler.getInstance().macroKeyList.clear();
        this.macroDataChunkIndex = 0;
        DeviceResponseHandler.getInstance().macroSteps.clear();
        DeviceResponseHandler.getInstance().macroHeader.clear();
        this.macroPageCount = 0;
        this.macroIndex = 0;
        this.lamplightChunkIndex = 0;
        DeviceResponseHandler.getInstance().onStart();
        this.lampPageCount = 0;
        this.lampIndex = 0;
        this.nameChunkIndex = 0;
        this.guidChunkIndex = 0;
        this.allKeysChunkIndex = 0;
        DeviceResponseHandler.getInstance().allKeys.clear();
    }

    /**
     * Guid reads use code 147; only the first chunk purges it, so later chunks keep the partial
     * reply.
     */
    public void requestGuid(int chunkIndex) {
        if (this.guidChunkIndex == 0) {
            BleManager.getInstance().removeQueuedWrites(147);
            DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(147));
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildGuidRequest(chunkIndex));
    }

    /**
     * Lamplight reads use code 183 and purge only on the first chunk.
     */
    public void requestLamplightData(int chunkIndex) {
        if (this.lamplightChunkIndex == 0) {
            BleManager.getInstance().removeQueuedWrites(183);
            DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(183));
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildLamplightRequest(chunkIndex));
    }

    /**
     * Motor, rocker, trigger and turbo reads purge their code before every request regardless of
     * chunk, so at most the newest request of that kind stays queued.
     */
    public void requestMotorData(int chunkIndex) {
        BleManager.getInstance().removeQueuedWrites(179);
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(179));
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildMotorRequest(chunkIndex));
    }

    public void requestRockerData(int chunkIndex) {
        BleManager.getInstance().removeQueuedWrites(177);
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(177));
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildRockerRequest(chunkIndex));
    }

    public void requestTriggerData(int chunkIndex) {
        BleManager.getInstance().removeQueuedWrites(178);
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(178));
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildTriggerRequest(chunkIndex));
    }

    public void requestTurboData(int chunkIndex) {
        BleManager.getInstance().removeQueuedWrites(180);
        DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(180));
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildTurboRequest(chunkIndex));
    }

    /**
     * Empties both turbo state lists held by DeviceResponseHandler; resetAll calls it after
     * clearing the turbo key lists.
     */
    public void clearTurboStates() {
        DeviceResponseHandler.getInstance().turboPrimaryStates.clear();
        DeviceResponseHandler.getInstance().turboSecondaryStates.clear();
    }

    /**
     * Name reads use code 144 and purge only on the first chunk.
     */
    public void requestName(int chunkIndex) {
        if (this.nameChunkIndex == 0) {
            BleManager.getInstance().removeQueuedWrites(144);
            DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(144));
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildNameRequest(chunkIndex));
    }

    /**
     * After-change key reads use code 182, separate from the shared 176 code.
     */
    public void requestAfterKeys(int chunkIndex) {
        if (this.afterKeysChunkIndex == 0) {
            BleManager.getInstance().removeQueuedWrites(182);
            DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(182));
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildAfterKeysRequest(chunkIndex));
    }

    public void requestMacroKeys(int chunkIndex, int kind) {
        if (this.macroKeysChunkIndex == 0) {
            BleManager.getInstance().removeQueuedWrites(176);
            DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(176));
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildMacroKeysRequest(chunkIndex, kind));
    }

    public void requestTurboKeys(int chunkIndex, int kind) {
        if (this.turboKeysChunkIndex == 0) {
            BleManager.getInstance().removeQueuedWrites(176);
            DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(176));
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildTurboKeysRequest(chunkIndex, kind));
    }

    /**
     * Sends a 9-value packet: a leading 8 (the count of values that follow), four motor levels,
     * then the auto-shutdown value as four bytes, lowest byte first.
     */
    public void sendMotorConfig(String str) {
        String autoShutdownTimeStr;

        // If the JSON fails to parse, entries 1 to 8 stay 0 and the packet is still queued.
        int[] result = new int[9];
        result[0] = 8;

        try {
            JSONObject jsonObject = new JSONObject(str);
            result[1] = jsonObject.optInt("motor1");
            result[2] = jsonObject.optInt("motor2");
            result[3] = jsonObject.optInt("motor3");
            result[4] = jsonObject.optInt("motor4");
            // optInt returns 0 for a missing key, which encodes as four zero bytes.
            if (jsonObject.optInt("autoShutdownTime") >= 357913) {
                // Too large to encode: every byte is sent as 0xFF
                result[5] = 255;
                result[6] = 255;
                result[7] = 255;
                result[8] = 255;
            } else {
                int autoShutdownTime = jsonObject.optInt("autoShutdownTime");
                StringBuilder stringBuilder = new StringBuilder();

                // Inserting each bit at the front builds a 32-character string with the most
                // significant bit first, so substring(24, 32) is the lowest byte.
                for (int i = 0; i < 32; i++) {
                    // The value is multiplied by 60000 and divided by 5 before splitting; e.g. 10
                    // gives 120000 = 0x0001D4C0.
                    boolean bit = ((autoShutdownTime * 60000) / 5 >> i & 1) == 1;
                    stringBuilder.insert(0, bit ? "1" : "0");
                }
                autoShutdownTimeStr = stringBuilder.toString();

                // For 120000 the four bytes come out as 192, 212, 1, 0 in result[5] to result[8].
                result[5] = Integer.parseInt(autoShutdownTimeStr.substring(24, 32), 2);
                result[6] = Integer.parseInt(autoShutdownTimeStr.substring(16, 24), 2);
                result[7] = Integer.parseInt(autoShutdownTimeStr.substring(8, 16), 2);
                result[8] = Integer.parseInt(autoShutdownTimeStr.substring(0, 8), 2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeMotorWrite(result, 0));
    }

    public void requestBeforeKeys(int chunkIndex, int kind) {
        if (this.beforeKeysChunkIndex == 0 || chunkIndex == 0) {
            BleManager.getInstance().removeQueuedWrites(176);
            DeviceResponseHandler.getInstance().packetBuffers.remove(Integer.valueOf(176));
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildBeforeKeysRequest(chunkIndex, kind));
    }

    /**
     * resetState runs before pendingList exists, so it must not touch pendingList; removing
     * callbacks before scheduling leaves exactly one keep-alive post pending.
     */
    public PollState() {
        this.handler = new Handler();
        this.resetState();
        this.pendingList = new ArrayList<>();
        this.handler.removeCallbacks(this.keepAliveTask);
        this.scheduleKeepAlive();
    }

    /**
     * Synchronized so two threads racing through getInstance's unsynchronized null check still
     * create only one instance.
     */
    public static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new PollState();
        }

    }

    public static PollState getInstance() {
        if (instance == null) {
            ensureInstance();
        }

        return instance;
    }

    /**
     * Only forwards to BleManager; no counters or queues are reset here.
     */
    public void connect(Context context, BluetoothDevice device, boolean autoConnect) {
        BleManager.getInstance().connect(context, device, autoConnect);
    }

    /**
     * Each lamp contributes six values (R, G, B, breathSpeed, breathSwitch, brightness); the
     * 12-bit speed is then split across the speed and switch slots, a count is prepended, and the
     * list goes out in 15-value packets.
     */
    public void sendLampLight(String str) {
        ArrayList<Integer> arrayList = new ArrayList<>();

        lampIndex = 0;
        try {
            JSONArray lamplight = new JSONObject(str).optJSONArray("lamplight");
            // A missing "lamplight" array makes requireNonNull throw NullPointerException, which
            // the JSONException catch does not handle.
            for (int i = 0; i < Objects.requireNonNull(lamplight).length(); ++i) {
                JSONObject optJSONObject = (JSONObject) lamplight.get(i);
                arrayList.add(optJSONObject.optInt("R"));
                arrayList.add(optJSONObject.optInt("G"));
                arrayList.add(optJSONObject.optInt("B"));
                arrayList.add(optJSONObject.optInt("breathSpeed"));
                arrayList.add(optJSONObject.optInt("breathSwitch"));
                arrayList.add(optJSONObject.optInt("brightness"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < (arrayList.size() / 6); i++) {
            int index = i * 6;
            int speedIndex = index + 3;
            // Example: speed 300 pads to 000100101100; its low byte 0x2C = 44 replaces the speed
            // slot.
            String speedBits = BitStringUtil.padLeft(Integer.toBinaryString(arrayList.get(speedIndex)), 12);
            // Breath switch becomes the top bit, followed by the upper four bits of the speed
            StringBuilder sb = new StringBuilder(arrayList.get(index + 4) == 1 ? "1000" : "0000");
            // With breathSwitch 1 and speed 300 this gives 10000001 = 129 in the switch slot.
            sb.append(speedBits.substring(0, 4));
            arrayList.set(speedIndex, Integer.parseInt(speedBits.substring(4, 12), 2));
            arrayList.set(index + 4, Integer.parseInt(sb.toString(), 2));
        }
        // The count is taken before insertion, so two lamps give 12 followed by the 12 lamp
        // values, 13 in all.
        arrayList.add(0, arrayList.size());
        // Lists here have 6n+1 entries, which is never a multiple of 15, so size/15 + 1 equals the
        // number of packets sent; 19 values give 2 (15 then 4).
        this.lampPageCount = (arrayList.size() / 15) + 1;
        int packetIndex = -1;

        // Packet indexes run 0, 1, 2 in send order; each pass copies the first 15 values or fewer.
        while(arrayList.size() > 0) {
            int[] iArr;
            List<Integer> list;
            if (arrayList.size() >= 15) {
                iArr = new int[15];

                for(int i3 = 0; i3 < 15; ++i3) {
                    iArr[i3] = arrayList.get(i3);
                }
                ++packetIndex;
                BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeLamplightWrite(iArr, packetIndex));
                list = arrayList.subList(0, 15);
            } else {
                int size = arrayList.size();
                iArr = new int[size];

                for(int i4 = 0; i4 < size; ++i4) {
                    iArr[i4] = arrayList.get(i4);
                }
                ++packetIndex;
                BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeLamplightWrite(iArr, packetIndex));
                list = arrayList.subList(0, size);
            }

            // Clearing the subList view removes those values from arrayList itself, shrinking it
            // until the loop ends.
            list.clear();
        }
    }

    /**
     * Sends only the keys that differ: unchanged positions become 0, changed positions carry the
     * new value, and a leading count precedes them.
     */
    public void sendKeyChange(ArrayList<Integer> beforeKeys, ArrayList<Integer> afterKeys) {
        boolean changed;

        // An empty list on either side counts as no change, which leads to the single empty packet
        // below.
        if (beforeKeys.size() <= 0 || afterKeys.size() <= 0) {
            changed = false;
        } else {
            changed = false;
            // Indexes beforeKeys with afterKeys positions, so beforeKeys must be at least as long
            // as afterKeys.
            for(int i=0;i<afterKeys.size();i++) {
                if (!Objects.equals(beforeKeys.get(i), afterKeys.get(i))) {
                    changed = true;
                    break;
                }
            }
        }

        // Example: 28 keys plus the count make 29 values, giving 29/15 + 1 = 2 pages sent as 15
        // then 14.
        this.pageCount = ((afterKeys.size() + 1) / 15) + 1;
        this.pageIndex = 0;

        if (changed) {
            ArrayList<Integer> arrayList = new ArrayList<>();
            for(int i2 = 0; i2 < afterKeys.size(); ++i2) {
                if (Objects.equals(afterKeys.get(i2), beforeKeys.get(i2))) {
                    arrayList.add(0);
                } else {
                    arrayList.add(afterKeys.get(i2));
                }
            }

            // The prepended count is the number of key values, not counting itself.
            arrayList.add(0, arrayList.size());
            int packetIndex = -1;

            while(arrayList.size() > 0) {
                int[] iArr;
                List<Integer> list3;
                if (arrayList.size() >= 15) {
                    iArr = new int[15];

                    for(int i3 = 0; i3 < 15; ++i3) {
                        iArr[i3] = arrayList.get(i3);
                    }
                    ++packetIndex;
                    BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeKeyChangeWrite(iArr, packetIndex));
                    list3 = arrayList.subList(0, 15);
                } else {
                    int size = arrayList.size();
                    iArr = new int[size];

                    for(int i5 = 0; i5 < arrayList.size(); ++i5) {
                        iArr[i5] = arrayList.get(i5);
                    }
                    ++packetIndex;
                    BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeKeyChangeWrite(iArr, packetIndex));
                    list3 = arrayList.subList(0, size);
                }

                list3.clear();
            }
        } else {
            // With nothing changed, one packet holding a single 0 is sent as index 0 and the page
            // count becomes 1.
            this.pageCount = 1;
            BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeKeyChangeWrite(new int[1], 0));
        }
    }

    /**
     * Does nothing unless both lists are non-null; otherwise packs speed and two 24-bit on/off
     * masks into a 14-value packet whose first value, 13, is the count that follows.
     */
    public void sendTurboConfig(ArrayList<Integer> primaryStates, ArrayList<Integer> secondaryStates, int speedMs) {
        if (primaryStates != null && secondaryStates != null) {
            // Integer division: 95 becomes 9.
            int speed = speedMs / 10;
            StringBuilder primaryBits = new StringBuilder();

            int i4;
            for(i4=0;i4<primaryStates.size();i4++) {
                // Inserting at the front makes element 0 the least significant bit; entries must
                // be 0 or 1, since any other digit makes the base-2 parse below throw
                // NumberFormatException.
                primaryBits.insert(0, String.valueOf(primaryStates.get(i4)));
            }

            int[] payload;
            StringBuilder secondaryBits = new StringBuilder();

            // Example: states [1, 0, 1] give "101", padded to 24 bits, so the low byte is 5 and
            // the middle and high bytes are 0.
            String primaryPadded = BitStringUtil.padLeft(primaryBits.toString(), 24);
            String primaryLow = primaryPadded.substring(16, 24);
            String primaryMiddle = primaryPadded.substring(8, 16);
            String primaryHigh = primaryPadded.substring(0, 8);
            int primary0 = Integer.parseInt(primaryLow, 2);
            int primary1 = Integer.parseInt(primaryMiddle, 2);
            int primary2 = Integer.parseInt(primaryHigh, 2);

            int i5;
            for(i5=0;i5<secondaryStates.size();i5++) {
                secondaryBits.insert(0, String.valueOf(secondaryStates.get(i5)));
            }

            payload = new int[14];
            payload[0] = 13;
            String secondaryPadded = BitStringUtil.padLeft(secondaryBits.toString(), 24);
            String secondaryLow = secondaryPadded.substring(16, 24);
            String secondaryMiddle = secondaryPadded.substring(8, 16);
            String secondaryHigh = secondaryPadded.substring(0, 8);
            int secondary0 = Integer.parseInt(secondaryLow, 2);
            int secondary1 = Integer.parseInt(secondaryMiddle, 2);
            int secondary2 = Integer.parseInt(secondaryHigh, 2);
            payload[1] = speed;
            payload[2] = 0;
            payload[3] = 0;
            payload[4] = primary0;
            payload[5] = primary1;
            payload[6] = primary2;
            payload[7] = secondary0;
            payload[8] = secondary1;
            payload[9] = secondary2;
            // The last four values are fixed and do not depend on the arguments.
            payload[10] = 88;
            payload[11] = 2;
            payload[12] = 88;
            payload[13] = 2;
            BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeTurboWrite(payload, 0));
        }
    }

    public void requestFeature(int kind) {
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildFeatureRequest(kind));
    }

    /**
     * Builds one macro payload: a 3-value header (length, then cycle time and burst flag), then 5
     * values per step (3 key-state bytes, 2 step-time bytes), sent in 15-value packets tagged with
     * macroIndex.
     */
    public void sendMacro(String str) {
        ArrayList stepStates = new ArrayList<>();
        ArrayList stepTimes = new ArrayList<>();

        int i = 0;
        int cycleTime = 0;
        int i2 = 0;
        int macroNumber = 0;
        JSONObject jsonObject;
        JSONArray macroData;
        try {
            jsonObject = new JSONObject(str);
            macroData = jsonObject.optJSONArray("macroData");
            // Missing keys read as 0 through optInt; a stepNumber of 0 leads to the single empty
            // packet below.
            macroNumber = jsonObject.optInt("macroIndex");
            cycleTime = jsonObject.optInt("cycleTime");
            i2 = jsonObject.optInt("burstMode");
            i = jsonObject.optInt("stepNumber");
            if (macroData != null) {
                for(int i3 = 0; i3 < Objects.requireNonNull(macroData).length(); ++i3) {
                    ArrayList arrayList = new ArrayList();

                    JSONObject jsonObject1 = (JSONObject)macroData.get(i3);
                    JSONArray optJSONArray = jsonObject1.optJSONArray("stepStateList");
                    for(int i4=0;i4<Objects.requireNonNull(optJSONArray).length();i4++) {
                        // Each state is cast to Integer, so stepStateList entries must be whole
                        // JSON numbers.
                        arrayList.add((Integer) optJSONArray.get(i4));
                    }

                    stepStates.add(arrayList);
                    stepTimes.add(jsonObject1.optInt("stepTime"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.macroIndex = 0;
        ArrayList<Integer> macroKeyList = DeviceResponseHandler.getInstance().macroKeyList;
        ArrayList payload = new ArrayList();
        // Example: cycleTime 1000 becomes 200 = 000011001000, so cycleLow is 200 and the top
        // nibble is 0000.
        String cycleBits = BitStringUtil.toBits(cycleTime / 5, 12);
        int cycleLow = Integer.parseInt(cycleBits.substring(4, 12), 2);
        // i2 still holds burstMode here and must be 0 or 1 to parse as binary; with burstMode 1
        // and the example above the byte is 10000000 = 128.
        int cycleHigh = Integer.parseInt(new StringBuilder().append(i2).append("000").append(cycleBits.substring(0, 4)).toString(), 2);
        // The first value counts the values after it: 2 header values plus 5 per declared step.
        payload.add(((i*5) + 2));
        payload.add(cycleLow);
        payload.add(cycleHigh);

        // i2 is reused as the step index only after burstMode has been consumed above; steps come
        // from macroData, not from stepNumber.
        for(i2 = 0; i2 < stepStates.size(); ++i2) {
            ArrayList stepState = (ArrayList) stepStates.get(i2);
            StringBuilder stringBuilder = new StringBuilder();

            // Keys 18 and 19 take four bits each, every other key a single bit
            for(int j = 0; j < macroKeyList.size(); ++j) {
                // Key order follows DeviceResponseHandler.macroKeyList, so each stepStateList
                // needs at least that many entries; the first key lands in the least significant
                // bits.
                int id = macroKeyList.get(j);
                String bits = "0";
                if (id != 18 && id != 19) {
                    if ((Integer)stepState.get(j) == 1) {
                        bits = "1";
                    }
                } else {
                    // Example: state 0 gives 1000 and state 3 gives 0 followed by 010, i.e. 0010.
                    bits = (Integer)stepState.get(j) == 0 ? "1000"
                            : "0" + BitStringUtil.padLeft(Integer.toBinaryString((Integer)stepState.get(j) - 1), 3);
                }
                stringBuilder.insert(0, bits);
            }

            String keyBits = stringBuilder.toString();

            // Strings longer than 24 bits are left as they are, and only their first 24 characters
            // are read below.
            if (keyBits.length() < 24) {
                keyBits = BitStringUtil.padLeft(keyBits, 24);
            }

            int keyByte0 = Integer.parseInt(keyBits.substring(16, 24), 2);
            int keyByte1 = Integer.parseInt(keyBits.substring(8, 16), 2);
            int keyByte2 = Integer.parseInt(keyBits.substring(0, 8), 2);
            // Example: stepTime 250 becomes 50, giving a low byte of 50 and a high byte of 0.
            String stepTimeBits = BitStringUtil.padLeft(Integer.toBinaryString((Integer)stepTimes.get(i2) / 5), 16);
            int stepTimeLow = Integer.parseInt(stepTimeBits.substring(8, 16), 2);
            int stepTimeHigh = Integer.parseInt(stepTimeBits.substring(0, 8), 2);
            payload.add(keyByte0);
            payload.add(keyByte1);
            payload.add(keyByte2);
            payload.add(stepTimeLow);
            payload.add(stepTimeHigh);
        }

        // Rounds up: two steps give 3 + 10 = 13 values and 1 page; three steps give 18 values and
        // 2 pages.
        this.macroPageCount = payload.size() % 15 == 0 ? (payload.size() / 15) : (payload.size() / 15) + 1;
        // i is reused as a copy index further down, so this test of stepNumber must come before
        // the send loop.
        if (i == 0) {
            this.macroPageCount = 1;
            int[] result = new int[1];
            BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeMacroWrite(result, 0, macroNumber));
        } else {
            int packetIndex = -1;
            while(payload.size() > 0) {
                List subList;
                if (payload.size() >= 15) {
                    int[] result = new int[15];
                    for(i=0;i<15;i++) {
                        result[i] = (int)payload.get(i);
                    }
                    packetIndex = packetIndex + 1;
                    BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeMacroWrite(result, packetIndex, macroNumber));
                    subList = payload.subList(0, 15);
                } else {
                    int[] result = new int[payload.size()];
                    for(i=0;i<payload.size();i++) {
                        result[i] = (int)payload.get(i);
                    }
                    packetIndex = packetIndex + 1;
                    BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeMacroWrite(result, packetIndex, macroNumber));
                    subList = payload.subList(0, payload.size());
                }
                // Clearing the view removes the sent values from payload so the next pass starts
                // at the next 15.
                subList.clear();
            }
        }
    }

    /**
     * Forwards to DeviceResponseHandler.onStop; resetAll makes the same call during a full reset.
     */
    public void refresh() {
        DeviceResponseHandler.getInstance().onStop();
    }

    public void onConnect() {
    }

    /**
     * Builds a 15-value packet: a leading 14 (values that follow), six left-stick values, a left
     * flag byte, six right-stick values, then a right flag byte.
     */
    public void sendRockerConfig(String str) {
        int[] result = new int[15];
        result[0] = 14;

        try {
            JSONObject jsonObject = new JSONObject(str);
            result[1] = jsonObject.optInt("leftRockerMidpointDeadZone");
            result[2] = jsonObject.optInt("leftRockerEdgeDeadZone");
            result[3] = jsonObject.optInt("leftRockerX1");
            result[4] = jsonObject.optInt("leftRockerY1");
            result[5] = jsonObject.optInt("leftRockerX2");
            result[6] = jsonObject.optInt("leftRockerY2");
            // Flag byte bits are, from bit 2 down, exchange, Y reverse and X reverse; e.g.
            // exchange 1, Y 0, X 1 gives 00000101 = 5.
            String sb1 = "00000" + (jsonObject.optInt("rockerExchange") == 1 ? "1" : "0")
                    + (jsonObject.optInt("leftRockerYReverse") == 1 ? "1" : "0")
                    + (jsonObject.optInt("leftRockerXReverse") == 1 ? "1" : "0");
            result[7] = Integer.parseInt(sb1, 2);
            result[8] = jsonObject.optInt("rightRockerMidpointDeadZone");
            result[9] = jsonObject.optInt("rightRockerEdgeDeadZone");
            result[10] = jsonObject.optInt("rightRockerX1");
            result[11] = jsonObject.optInt("rightRockerY1");
            result[12] = jsonObject.optInt("rightRockerX2");
            result[13] = jsonObject.optInt("rightRockerY2");
            // rockerExchange is written into both flag bytes.
            String sb2 = "00000" + (jsonObject.optInt("rockerExchange") == 1 ? "1" : "0")
                    + (jsonObject.optInt("rightRockerYReverse") == 1 ? "1" : "0")
                    + (jsonObject.optInt("rightRockerXReverse") == 1 ? "1" : "0");
            result[14] = Integer.parseInt(sb2, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeRockerWrite(result, 0));
    }

    /**
     * Forwards to DeviceResponseHandler.onPause.
     */
    public void refreshState() {
        DeviceResponseHandler.getInstance().onPause();
    }

    /**
     * Same 15-value layout as sendRockerConfig, but for the triggers.
     */
    public void sendTriggerConfig(String str) {
        int[] result = new int[15];
        result[0] = 14;

        try {
            JSONObject jsonObject = new JSONObject(str);
            result[1] = jsonObject.optInt("leftTriggerMinDeadZone");
            result[2] = jsonObject.optInt("leftTriggerMaxDeadZone");
            result[3] = jsonObject.optInt("leftTriggerX1");
            result[4] = jsonObject.optInt("leftTriggerY1");
            result[5] = jsonObject.optInt("leftTriggerX2");
            result[6] = jsonObject.optInt("leftTriggerY2");
            // The left flag byte carries only the exchange bit, so it is either 4 or 0.
            String sb1 = "00000" + (jsonObject.optInt("triggerExchange") == 1 ? "1" : "0") + "00";
            result[7] = Integer.parseInt(sb1, 2);
            result[8] = jsonObject.optInt("rightTriggerMinDeadZone");
            result[9] = jsonObject.optInt("rightTriggerMaxDeadZone");
            result[10] = jsonObject.optInt("rightTriggerX1");
            result[11] = jsonObject.optInt("rightTriggerY1");
            result[12] = jsonObject.optInt("rightTriggerX2");
            result[13] = jsonObject.optInt("rightTriggerY2");
            // Its low two bits come from the rightRockerYReverse and rightRockerXReverse fields of
            // the same JSON object.
            String sb2 = "00000" + (jsonObject.optInt("triggerExchange") == 1 ? "1" : "0")
                    + (jsonObject.optInt("rightRockerYReverse") == 1 ? "1" : "0")
                    + (jsonObject.optInt("rightRockerXReverse") == 1 ? "1" : "0");
            result[14] = Integer.parseInt(sb2, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().encodeTriggerWrite(result, 0));
    }

    public void onPause() {
    }

    /**
     * Forwards to DeviceResponseHandler.onResume.
     */
    public void refreshStatus() {
        DeviceResponseHandler.getInstance().onResume();
    }

    public void onResume() {
    }

    public void onDisconnect() {
    }

    public void onReady() {
    }

    // 进入操作模式: 启动 750 ms 保活
    public void enterOperationMode() {
        // Posts without removing first, so calling it twice leaves two pending posts;
        // exitOperationMode's removeCallbacks clears all of them.
        scheduleKeepAlive();
    }

    // 退出操作模式: 停止保活
    public void exitOperationMode() {
        handler.removeCallbacks(keepAliveTask);
    }

    /**
     * Single-packet command with no chunk counter or purge step.
     */
    public void sendTestMode(int mode) {
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildTestModeCommand(mode));
    }

    /**
     * Zeroes every chunk counter and sensorCalibrationKey and resets handler buffers and
     * BleManager queues; page counters and pendingList are not touched here.
     */
    public void resetState() {
        this.nameChunkIndex = 0;
        DeviceResponseHandler.getInstance().initBuffers();
        BleManager.getInstance().resetQueues();
        this.allKeysChunkIndex = 0;
        this.beforeKeysChunkIndex = 0;
        this.afterKeysChunkIndex = 0;
        this.turboKeysChunkIndex = 0;
        this.macroKeysChunkIndex = 0;
        this.lamplightChunkIndex = 0;
        this.macroDataChunkIndex = 0;
        this.guidChunkIndex = 0;
        this.sensorCalibrationKey = 0;
    }

    public void sendConfigCommand(int mode) {
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildConfigCommand(mode));
    }

    /**
     * Schedules one run of keepAliveTask after 750 ms; it does not cancel a post that is already
     * pending.
     */
    public final void scheduleKeepAlive() {
        handler.postDelayed(keepAliveTask, 750L);
    }

    /**
     * This command and the ones that follow each queue one packet from PacketBuilder and leave all
     * counters unchanged.
     */
    public void requestInfo() {
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildInfoRequest());
    }

    public void sendQueryB() {
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildHeaderRequest());
    }

    public void sendTestModeExit() {
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildTestModeExitCommand());
    }

    public void sendResetFactory() {
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildResetFactoryCommand());
    }

    public void sendSensorCalibration() {
        BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildSensorCalibrationCommand());
    }

}
