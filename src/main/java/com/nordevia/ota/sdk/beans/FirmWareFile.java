package com.nordevia.ota.sdk.beans;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A firmware file: its bytes and their CRC.
 */
public class FirmWareFile {

    /** the bytes of the file, none if it can't be read */
    public static byte[] toByteArray(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static byte[] fileToByteArray(String path) {
        return toByteArray(path);
    }

    /** CRC-16/XMODEM (polynomial 0x1021, start 0) */
    public static int CRC_XModem(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
