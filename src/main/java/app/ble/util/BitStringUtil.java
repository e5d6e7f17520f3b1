/*
 * Turns ints into zero-padded binary strings, most significant bit first, and rewinds the rolling
 * counters of the shared PacketBuilder.
 */
package app.ble.util;

import app.ble.connect.PacketBuilder;

/**
 * 二进制字符串工具
 */
public class BitStringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // 8 位二进制, 高位在前
    public static String toBits(int b) {
        // Masks to the low byte first, so a negative byte still gives 8 digits: -1 becomes 255,
        // that is 11111111.
        return toBits(b & 0xFF, 8);
    }

    // 二进制, 左补 0 到 len 位
    public static String toBits(int value, int len) {
        return padLeft(Integer.toBinaryString(value), len);
    }

    // 左补 0 到 len 位
    public static String padLeft(String s, int len) {
        // A string already len long or longer comes back unchanged; nothing is cut off.
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    // 多包写入完成后, 主机的滚动计数重新开始
    public static void reset() {
        PacketBuilder builder = PacketBuilder.getInstance();
        builder.counter = 0;
        builder.bitCounter = 8;
    }
}
