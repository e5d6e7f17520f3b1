/*
 * Converts between byte arrays and lowercase hex text, in both directions.
 */
package com.nordevia.ota.sdk.util;

public class HexString {

    /** lowercase hex, two digits a byte, no separator */
    public static String hexifyByteArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reads two digits per byte; an odd-length string drops its last digit, so "abc" gives the
     * single byte 0xab.
     */
    public static byte[] parseHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
