/*
 * Builds the byte frames sent to a BLE device and can scramble or unscramble finished frames. Most
 * builders lay out a frame as opcode, length, sequence byte, random byte and payload.
 * appendChecksum then adds an 8-bit table checksum, and toByteArray narrows the ints to bytes. The
 * sequence, bit and parity counters live on the shared singleton, so every build advances state
 * that later frames see. encodePacket and decodePacket form a reversible transform over whole
 * frames of at most 20 bytes.
 */
package app.ble.connect;

import android.os.Build;

import java.util.Random;

import app.ble.util.BitStringUtil;

public class PacketBuilder {
    /**
     * Lookup table for computeCrc. With 256 entries, every index it is read with must fall in
     * 0..255.
     */
    public final int[] crcTable = new int[]{0, 121, 242, 139, 51, 74, 193, 184, 102, 31, 148, 237, 85, 44, 167, 222, 204, 181, 62, 71, 255, 134, 13, 116, 170, 211, 88, 33, 153, 224, 107, 18, 79, 54, 189, 196, 124, 5, 142, 247, 41, 80, 219, 162, 26, 99, 232, 145, 131, 250, 113, 8, 176, 201, 66, 59, 229, 156, 23, 110, 214, 175, 36, 93, 158, 231, 108, 21, 173, 212, 95, 38, 248, 129, 10, 115, 203, 178, 57, 64, 82, 43, 160, 217, 97, 24, 147, 234, 52, 77, 198, 191, 7, 126, 245, 140, 209, 168, 35, 90, 226, 155, 16, 105, 183, 206, 69, 60, 132, 253, 118, 15, 29, 100, 239, 150, 46, 87, 220, 165, 123, 2, 137, 240, 72, 49, 186, 195, 235, 146, 25, 96, 216, 161, 42, 83, 141, 244, 127, 6, 190, 199, 76, 53, 39, 94, 213, 172, 20, 109, 230, 159, 65, 56, 179, 202, 114, 11, 128, 249, 164, 221, 86, 47, 151, 238, 101, 28, 194, 187, 48, 73, 241, 136, 3, 122, 104, 17, 154, 227, 91, 34, 169, 208, 14, 119, 252, 133, 61, 68, 207, 182, 117, 12, 135, 254, 70, 63, 180, 205, 19, 106, 225, 152, 32, 89, 210, 171, 185, 192, 75, 50, 138, 243, 120, 1, 223, 166, 45, 84, 236, 149, 30, 103, 58, 67, 200, 177, 9, 112, 251, 130, 92, 37, 174, 215, 111, 22, 157, 228, 246, 143, 4, 125, 197, 188, 55, 78, 144, 233, 98, 27, 163, 218, 81, 40};
    /**
     * Scratch array that every buildConfigCommand call rewrites. Its six entries also make that
     * frame's length field 11.
     */
    public final int[] commandBuffer = new int[6];
    /**
     * Advanced by encodeBits. Its low bit and low three bits are packed into the third byte of
     * each write frame.
     */
    public int counter = 0;
    /**
     * Raw count behind nextSequence. It only grows; the byte sent is derived from it.
     */
    public int sequence = 0;
    /**
     * Set by buildFeatureRequest to the sequence byte it sent. The before, all, turbo and macro
     * key fields below do the same for their own builders.
     */
    public int featureSequence = 0;
    public int beforeKeysSequence = 0;
    public int allKeysSequence = 0;
    public int turboKeysSequence = 0;
    public int macroKeysSequence = 0;
    /**
     * Counts down in nextLengthCode. Starting at 8 makes the first non-empty frame use 7.
     */
    public int bitCounter = 8;
    /**
     * Body masks for encodePacket and decodePacket, one per byte from index 4. With 15 entries, a
     * frame may be at most 20 bytes.
     */
    public final int[] maskTable = new int[]{51, 99, 157, 121, 242, 219, 162, 26, 170, 33, 139, 232, 116, 211, 88};
    public Random random = new Random();
    public static PacketBuilder instance;

    /**
     * Final XOR layer. Its 40 entries give two 20-byte windows, at offset 0 or 20. Entries 3 and
     * 23 are equal, which lets decodePacket choose the window from byte 3 before removing the XOR.
     */
    public final int[] xorTable = new int[]{161, 82, 213, 163, 245, 137, 246, 143, 240, 157, 72, 147, 234, 52, 49, 186, 195, 77, 198, 235, 73, 96, 216, 163, 218, 42, 83, 141, 244, 97, 24, 191, 174, 215, 111, 81, 228, 160, 217, 146};

    /**
     * Synchronized so concurrent builders draw from the one Random. The result is 0..255 and fits
     * a byte slot.
     */
    public final synchronized int nextRandomByte() {
        return random.nextInt(256);
    }

    /**
     * The null check runs under the class lock, so racing callers create only one instance.
     */
    public static synchronized void createInstance() {
        if (instance == null) {
            instance = new PacketBuilder();
        }
    }

    /**
     * The unlocked null check only lets callers skip the locked path once the instance exists.
     */
    public static PacketBuilder getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    // Returns -1 or -2 for device brands that need adjusted command values, 0 otherwise.
    public final int detectBrandMode() {
        // Brands are compared exactly, case included. For example, Xiaomi on SDK 27 yields -1,
        // while Xiaomi on SDK 28 falls through to 0.
        if (!"vivo".equals(Build.BRAND) && !"OPPO".equals(Build.BRAND)) {
            if ("Xiaomi".equals(Build.BRAND) && Build.VERSION.SDK_INT <= 27) {
                return -1;
            }
            if ("Redmi".equals(Build.BRAND)) {
                return -1;
            }
            if (!"meizu".equals(Build.BRAND) && !"OASYS".equals(Build.BRAND)) {
                return 0;
            }
            return -2;
        }
        // Only vivo and OPPO reach here: -2 up to SDK 27 and -1 after.
        if (Build.VERSION.SDK_INT <= 27) {
            return -2;
        }
        return -1;
    }

    /**
     * Overwrites only bytes 4 and 5: 13, 6 for mode -1 and 10, 6 for mode -2. Other devices keep
     * the caller's values. The buffer needs at least six entries.
     */
    public final void adjustForDevice(int[] buffer) {
        if (detectBrandMode() == -1) {
            buffer[4] = 13;
            buffer[5] = 6;
        } else if (detectBrandMode() == -2) {
            buffer[4] = 10;
            buffer[5] = 6;
        }
    }

    // Upper 3 bits: rolling counter, lower 5 bits: payload length + 5.
    public final int nextLengthCode(int[] payload) {
        // A null or empty payload returns 5 and leaves bitCounter untouched.
        if (payload == null || payload.length <= 0) {
            return 5;
        }
        // Resetting at 0 makes the values cycle 7, 6, ..., 0, 7.
        if (bitCounter == 0) {
            bitCounter = 8;
        }
        bitCounter--;
        // For example, bitCounter 7 and a 3-byte payload give bits 111 and 01000, so the result is
        // 11101000 = 232.
        return Integer.parseInt(BitStringUtil.padLeft(Integer.toBinaryString(bitCounter % 8), 3)
                + BitStringUtil.padLeft(Integer.toBinaryString(payload.length + 5), 5), 2);
    }

    // Packs a parity bit, the given bit pattern and a 3-bit counter into one byte.
    public final int encodeBits(String bitPattern) {
        // Incremented before use, so the first call uses 1.
        counter++;
        // Adding an int to a String concatenates, giving one parity digit, then the pattern, then
        // three counter digits. A 4-bit pattern therefore yields 8 bits. For example, counter 1
        // and pattern 0010 give 1 0010 001 = 145.
        String combined = counter % 2
                + bitPattern
                + BitStringUtil.padLeft(Integer.toBinaryString(counter % 8), 3);
        return Integer.parseInt(combined, 2);
    }

    /**
     * The length field equals the whole frame size: four header bytes, the payload and the
     * checksum. Null or empty counts as zero payload bytes.
     */
    public final int computeLength(int[] payload) {
        if (payload == null || payload.length <= 0) {
            return 5;
        }
        return payload.length + 5;
    }

    /**
     * Even counts set the high bit, so results alternate between the two halves: 1 gives 1, 2
     * gives 130, 3 gives 3, 128 gives 128 and 129 gives 1.
     */
    public final synchronized int nextSequence() {
        sequence++;
        if (sequence % 2 == 0) {
            return (sequence % 128) + 128;
        }
        return sequence % 128;
    }

    /**
     * Returns a new array one entry longer. The checksum covers every input value, opcode
     * included, and each value must stay in 0..255 for the table lookup.
     */
    public final int[] appendChecksum(int[] payload) {
        int[] result = new int[payload.length + 1];
        for (int i = 0; i < payload.length; ) {
            result[i] = payload[i];
            i++;
        }
        result[payload.length] = computeCrc(payload);
        return result;
    }

    /**
     * Narrowing keeps the low 8 bits, so 232 becomes -24 while the octet on the wire is unchanged.
     */
    public final byte[] toByteArray(int[] data) {
        byte[] result = new byte[data.length];
        int i = 0;
        while (i < data.length) {
            result[i] = (byte) data[i];
            i++;
        }
        return result;
    }

    /**
     * Java evaluates array initializers left to right, so nextSequence runs before nextRandomByte
     * in each builder like this. Four payload bytes give length 9.
     */
    public byte[] buildResetFactoryCommand() {
        return toByteArray(appendChecksum(new int[]{22, computeLength(new int[]{3, 223, 169, 2}), nextSequence(), nextRandomByte(), 3, 223, 169, 2}));
    }

    public byte[] buildTestModeExitCommand() {
        return toByteArray(appendChecksum(new int[]{28, computeLength(new int[]{2, 223, 172}), nextSequence(), nextRandomByte(), 2, 223, 171}));
    }

    public byte[] buildHeaderRequest() {
        // Same frame as buildTestModeExitCommand, under a different opcode.
        return toByteArray(appendChecksum(new int[]{30, computeLength(new int[]{2, 223, 172}), nextSequence(), nextRandomByte(), 2, 223, 171}));
    }

    public byte[] buildSensorCalibrationCommand() {
        // Opcode 29 is shared with buildConfigCommand and buildModeCommand. The value-bearing byte
        // after 223 and 171 tells these frames apart.
        return toByteArray(appendChecksum(new int[]{29, computeLength(new int[]{3, 223, 171, 16}), nextSequence(), nextRandomByte(), 3, 223, 171, 16}));
    }

    public byte[] buildGuidRequest(int value) {
        // Single-value requests like this always have length 6 and a 6-byte frame.
        return toByteArray(appendChecksum(new int[]{147, computeLength(new int[]{value}), nextSequence(), nextRandomByte(), value}));
    }

    public byte[] buildLamplightRequest(int value) {
        return toByteArray(appendChecksum(new int[]{183, computeLength(new int[]{value}), nextSequence(), nextRandomByte(), value}));
    }

    public byte[] buildMacroKeysRequest(int value1, int value2) {
        // The zeros are placeholders filled below. Keeping the sequence in a local makes the value
        // stored in macroKeysSequence and the one written into the frame identical.
        int[] payload = new int[]{176, 0, 0, 0, value1, value2};
        int[] lengthInput = new int[]{value1, value2};
        int seq = nextSequence();
        macroKeysSequence = seq;
        // The length counts only the two values, giving 7, which matches the 7-byte frame.
        payload[1] = computeLength(lengthInput);
        payload[2] = seq;
        payload[3] = nextRandomByte();
        payload[4] = value1;
        payload[5] = value2;
        return toByteArray(appendChecksum(payload));
    }

    public byte[] buildMotorRequest(int value) {
        return toByteArray(appendChecksum(new int[]{179, computeLength(new int[]{value}), nextSequence(), nextRandomByte(), value}));
    }

    public byte[] buildRockerRequest(int value) {
        return toByteArray(appendChecksum(new int[]{177, computeLength(new int[]{value}), nextSequence(), nextRandomByte(), value}));
    }

    public byte[] buildTurboRequest(int value) {
        return toByteArray(appendChecksum(new int[]{180, computeLength(new int[]{value}), nextSequence(), nextRandomByte(), value}));
    }

    public byte[] buildTriggerRequest(int value) {
        return toByteArray(appendChecksum(new int[]{178, computeLength(new int[]{value}), nextSequence(), nextRandomByte(), value}));
    }

    public byte[] buildNameRequest(int value) {
        return toByteArray(appendChecksum(new int[]{144, computeLength(new int[]{value}), nextSequence(), nextRandomByte(), value}));
    }

    /**
     * Modes 1 to 3 pick fixed pairs and skip device adjustment. Modes 4 to 6, and any other value,
     * go through adjustForDevice. For example, mode 6 on a -2 device sends 10, 6 instead of 10, 2.
     * An unknown mode sends the same pair as mode 5.
     */
    public byte[] buildConfigCommand(int mode) {
        // commandBuffer is shared, so each call resets all six slots before choosing bytes 4 and
        // 5.
        commandBuffer[0] = 5;
        commandBuffer[1] = 223;
        commandBuffer[2] = 171;
        commandBuffer[3] = 0;
        commandBuffer[4] = 0;
        commandBuffer[5] = 0;
        if (mode == 1) {
            commandBuffer[4] = 2;
            commandBuffer[5] = 14;
        } else if (mode == 2) {
            commandBuffer[4] = 2;
            commandBuffer[5] = 12;
        } else if (mode == 3) {
            commandBuffer[4] = 6;
            commandBuffer[5] = 5;
        } else {
            if (mode == 4) {
                commandBuffer[4] = 6;
                commandBuffer[5] = 2;
            } else if (mode == 5) {
                commandBuffer[4] = 10;
                commandBuffer[5] = 3;
            } else if (mode == 6) {
                commandBuffer[4] = 10;
                commandBuffer[5] = 2;
            } else {
                commandBuffer[4] = 10;
                commandBuffer[5] = 3;
            }
            adjustForDevice(commandBuffer);
        }
        // Only slots 4 and 5 come from the buffer; the other payload bytes are written literally.
        // Six payload bytes give length 11.
        return toByteArray(appendChecksum(new int[]{29, computeLength(commandBuffer), nextSequence(), nextRandomByte(), 5, 223, 171, 0, commandBuffer[4], commandBuffer[5]}));
    }

    /**
     * Mode 0 and any unlisted mode send the 3-byte base payload. Mode 4 sends the device-adjusted
     * pair, which defaults to 10, 2. Modes 6 and 7 send the fixed pairs that buildConfigCommand
     * uses for modes 1 and 2.
     */
    public byte[] buildModeCommand(int mode) {
        int[] basePayload = new int[]{2, 223, 171};
        if (mode == 0) {
            return toByteArray(appendChecksum(new int[]{29, computeLength(new int[]{2, 223, 171}), nextSequence(), nextRandomByte(), 2, 223, 171}));
        }
        if (mode == 4) {
            // A fresh array, so the shared commandBuffer is left alone.
            int[] payload = new int[]{5, 223, 171, 0, 10, 2};
            adjustForDevice(payload);
            return toByteArray(appendChecksum(new int[]{29, computeLength(payload), nextSequence(), nextRandomByte(), 5, 223, 171, 0, payload[4], payload[5]}));
        }
        if (mode == 6) {
            return toByteArray(appendChecksum(new int[]{29, computeLength(new int[]{5, 223, 171, 0, 2, 14}), nextSequence(), nextRandomByte(), 5, 223, 171, 0, 2, 14}));
        }
        if (mode == 7) {
            return toByteArray(appendChecksum(new int[]{29, computeLength(new int[]{5, 223, 171, 0, 2, 12}), nextSequence(), nextRandomByte(), 5, 223, 171, 0, 2, 12}));
        }
        return toByteArray(appendChecksum(new int[]{29, computeLength(basePayload), nextSequence(), nextRandomByte(), 2, 223, 171}));
    }

    public byte[] buildTestModeCommand(int value) {
        return toByteArray(appendChecksum(new int[]{27, computeLength(new int[]{3, 223, 171, value}), nextSequence(), nextRandomByte(), 3, 223, 171, value}));
    }

    public byte[] buildMacroRequest(int value1, int value2) {
        return toByteArray(appendChecksum(new int[]{181, computeLength(new int[]{value1, value2}), nextSequence(), nextRandomByte(), value1, value2}));
    }

    // Opcode 0xB6 with a single value.
    public byte[] buildAfterKeysRequest(int value) {
        return toByteArray(appendChecksum(new int[]{182, computeLength(new int[]{value}), nextSequence(), nextRandomByte(), value}));
    }

    // Table-driven 8-bit checksum over the payload.
    public int computeCrc(int[] payload) {
        // Starts at 0 and replaces the running value with the table entry at the running value XOR
        // the next value. An empty payload returns 0.
        int crc = 0;
        for (int item : payload) {
            crc = crcTable[crc ^ item];
        }
        return crc;
    }

    public byte[] buildInfoRequest() {
        // With no payload, the length is 5 and the frame is opcode, length, sequence, random byte
        // and checksum.
        return toByteArray(appendChecksum(new int[]{145, computeLength(null), nextSequence(), nextRandomByte()}));
    }

    public byte[] buildFeatureRequest(int value) {
        // Byte 4 stays 0. lengthInput mirrors the two body bytes, so the length comes out as 7.
        int[] payload = new int[]{176, 0, 0, 0, 0, value};
        int[] lengthInput = new int[]{0, value};
        int seq = nextSequence();
        featureSequence = seq;
        payload[1] = computeLength(lengthInput);
        payload[2] = seq;
        payload[3] = nextRandomByte();
        payload[5] = value;
        return toByteArray(appendChecksum(payload));
    }

    public byte[] buildAllKeysRequest(int value1, int value2) {
        // Same layout as buildMacroKeysRequest, but the sequence is recorded in allKeysSequence.
        int[] payload = new int[]{176, 0, 0, 0, value1, value2};
        int[] lengthInput = new int[]{value1, value2};
        int seq = nextSequence();
        allKeysSequence = seq;
        payload[1] = computeLength(lengthInput);
        payload[2] = seq;
        payload[3] = nextRandomByte();
        payload[4] = value1;
        payload[5] = value2;
        return toByteArray(appendChecksum(payload));
    }

    public byte[] buildTurboKeysRequest(int value1, int value2) {
        // Same layout again, recording the sequence in turboKeysSequence.
        int[] payload = new int[]{176, 0, 0, 0, value1, value2};
        int[] lengthInput = new int[]{value1, value2};
        int seq = nextSequence();
        turboKeysSequence = seq;
        payload[1] = computeLength(lengthInput);
        payload[2] = seq;
        payload[3] = nextRandomByte();
        payload[4] = value1;
        payload[5] = value2;
        return toByteArray(appendChecksum(payload));
    }

    public byte[] buildBeforeKeysRequest(int value1, int value2) {
        // Same layout again, recording the sequence in beforeKeysSequence.
        int[] payload = new int[]{176, 0, 0, 0, value1, value2};
        int[] lengthInput = new int[]{value1, value2};
        int seq = nextSequence();
        beforeKeysSequence = seq;
        payload[1] = computeLength(lengthInput);
        payload[2] = seq;
        payload[3] = nextRandomByte();
        payload[4] = value1;
        payload[5] = value2;
        return toByteArray(appendChecksum(payload));
    }

    // Scrambles the header bytes against each other, masks the body, then applies the XOR table.
    public byte[] encodePacket(byte[] payload) {
        // The frame must be at most 20 bytes, or the maskTable and xorTable indexes run past their
        // ends.
        byte[] encoded = new byte[payload.length];
        // Bytes are signed here, so sums such as payload[2] + payload[3] use values in -128..127.
        // Only the low 8 bits survive the cast, and decodePacket relies on that.
        encoded[0] = (byte) (payload[0] ^ (payload[2] + payload[3] - 154));
        encoded[1] = (byte) (payload[1] ^ (payload[2] + payload[3] + 155));
        encoded[2] = (byte) ((payload[2] - 173) ^ payload[3]);
        // Byte 3 depends on nothing else, which lets decodePacket recover it first.
        encoded[3] = (byte) ((payload[3] + 191) ^ 219);
        int idx = 4;
        // The loop stops before the last byte, so the checksum is not masked. The mask index
        // starts at 0 for byte 4.
        while (idx + 1 < payload.length) {
            encoded[idx] = (byte) (payload[idx] ^ (payload[2] + payload[3] - maskTable[idx - 4]));
            idx++;
        }
        encoded[payload.length - 1] = payload[payload.length - 1];
        // Bit 1 of the scrambled byte 3 picks window 0 or 20: (x & 2) is 0 or 2, and times 10
        // gives 0 or 20.
        int offset = (encoded[3] & 2) * 10;
        for (int i = 0; i < encoded.length; ) {
            encoded[i] = (byte) (encoded[i] ^ xorTable[offset + i]);
            i++;
        }
        return encoded;
    }

    // Reverses the scrambling applied by encodePacket.
    public byte[] decodePacket(byte[] payload) {
        byte[] decoded = new byte[payload.length];
        // Un-XORing with xorTable[3] recovers the same bit 1 the encoder tested, whichever window
        // was used.
        int offset = ((payload[3] ^ xorTable[3]) & 2) != 0 ? 20 : 0;
        for (int i = 0; i < payload.length; ) {
            decoded[i] = (byte) (payload[i] ^ xorTable[offset + i]);
            i++;
        }
        // The header steps are undone in reverse: byte 3 first, then byte 2 from it, then bytes 0
        // and 1 from their sum.
        byte base = (byte) ((decoded[3] ^ 219) - 191);
        decoded[3] = base;
        byte mid = (byte) ((decoded[2] ^ base) + 173);
        decoded[2] = mid;
        decoded[1] = (byte) (decoded[1] ^ (155 + (mid + base)));
        decoded[0] = (byte) (decoded[0] ^ ((mid + base) - 154));
        int idx = 4;
        while (idx + 1 < decoded.length) {
            // Uses the already restored bytes 2 and 3, matching the encoder's use of the original
            // values. The last byte was only XORed and stays as it is.
            decoded[idx] = (byte) (decoded[idx] ^ ((decoded[2] + decoded[3]) - maskTable[idx - 4]));
            idx++;
        }
        return decoded;
    }

    /**
     * Write frames put a 4-bit page pattern into byte 2 through encodeBits, and a length code
     * carrying bitCounter into byte 1. Each call advances counter, and bitCounter too when the
     * payload is non-empty; both are shared by every encode*Write method.
     */
    public byte[] encodeRockerWrite(int[] payload, int pageIndex) {
        String bits = BitStringUtil.toBits(pageIndex, 4);
        // Four header slots plus the payload; appendChecksum adds the last byte.
        int[] packet = new int[payload.length + 4];
        packet[0] = 49;
        packet[1] = nextLengthCode(payload);
        packet[2] = encodeBits(bits);
        packet[3] = nextRandomByte();
        for (int i = 0; i < payload.length; ) {
            packet[i + 4] = payload[i];
            i++;
        }
        return toByteArray(appendChecksum(packet));
    }

    /**
     * Same layout as encodeRockerWrite, with opcode 51.
     */
    public byte[] encodeMotorWrite(int[] payload, int pageIndex) {
        String bits = BitStringUtil.toBits(pageIndex, 4);
        int[] packet = new int[payload.length + 4];
        packet[0] = 51;
        packet[1] = nextLengthCode(payload);
        packet[2] = encodeBits(bits);
        packet[3] = nextRandomByte();
        for (int i = 0; i < payload.length; ) {
            packet[i + 4] = payload[i];
            i++;
        }
        return toByteArray(appendChecksum(packet));
    }

    /**
     * Same layout, with opcode 50.
     */
    public byte[] encodeTriggerWrite(int[] payload, int pageIndex) {
        String bits = BitStringUtil.toBits(pageIndex, 4);
        int[] packet = new int[payload.length + 4];
        packet[0] = 50;
        packet[1] = nextLengthCode(payload);
        packet[2] = encodeBits(bits);
        packet[3] = nextRandomByte();
        for (int i = 0; i < payload.length; ) {
            packet[i + 4] = payload[i];
            i++;
        }
        return toByteArray(appendChecksum(packet));
    }

    /**
     * Same layout, with opcode 52.
     */
    public byte[] encodeTurboWrite(int[] payload, int pageIndex) {
        String bits = BitStringUtil.toBits(pageIndex, 4);
        int[] packet = new int[payload.length + 4];
        packet[0] = 52;
        packet[1] = nextLengthCode(payload);
        packet[2] = encodeBits(bits);
        packet[3] = nextRandomByte();
        for (int i = 0; i < payload.length; ) {
            packet[i + 4] = payload[i];
            i++;
        }
        return toByteArray(appendChecksum(packet));
    }

    /**
     * Same layout, with opcode 55.
     */
    public byte[] encodeLamplightWrite(int[] payload, int pageIndex) {
        String bits = BitStringUtil.toBits(pageIndex, 4);
        int[] packet = new int[payload.length + 4];
        packet[0] = 55;
        packet[1] = nextLengthCode(payload);
        packet[2] = encodeBits(bits);
        packet[3] = nextRandomByte();
        for (int i = 0; i < payload.length; ) {
            packet[i + 4] = payload[i];
            i++;
        }
        return toByteArray(appendChecksum(packet));
    }

    /**
     * Same layout, with opcode 54.
     */
    public byte[] encodeKeyChangeWrite(int[] payload, int pageIndex) {
        String bits = BitStringUtil.toBits(pageIndex, 4);
        int[] packet = new int[payload.length + 4];
        packet[0] = 54;
        packet[1] = nextLengthCode(payload);
        packet[2] = encodeBits(bits);
        packet[3] = nextRandomByte();
        for (int i = 0; i < payload.length; ) {
            packet[i + 4] = payload[i];
            i++;
        }
        return toByteArray(appendChecksum(packet));
    }

    /**
     * The top three bits of the length code carry macroNumber instead of bitCounter, which this
     * method leaves unchanged. For example, macroNumber 2 and a 4-byte payload give 010 and 01001,
     * so the code is 01001001 = 73. An empty payload gives 5.
     */
    public byte[] encodeMacroWrite(int[] payload, int pageIndex, int macroNumber) {
        String bits = BitStringUtil.toBits(pageIndex, 4);
        int[] packet = new int[payload.length + 4];
        packet[0] = 53;
        packet[1] = payload.length > 0
                ? Integer.parseInt(BitStringUtil.padLeft(Integer.toBinaryString(macroNumber), 3)
                + BitStringUtil.padLeft(Integer.toBinaryString(payload.length + 5), 5), 2)
                : 5;
        packet[2] = encodeBits(bits);
        packet[3] = nextRandomByte();
        for (int i = 0; i < payload.length; ) {
            packet[i + 4] = payload[i];
            i++;
        }
        return toByteArray(appendChecksum(packet));
    }
}
