package com.nordevia.ota.sdk.util;

import com.nordevia.ota.sdk.OTAUtils;

/**
 * State of a firmware upload.
 */
public class Util {

    private static long haveOffSet;

    private static long otaDataAllLength;

    private static long one_sendhOffSet;

    private static boolean isLast;

    /** bytes sent so far */
    public static long getHaveOffSet() {
        return haveOffSet;
    }

    public static void setHaveOffSet(long offSet) {
        haveOffSet = offSet;
    }

    /** size of the firmware file */
    public static long getOtaDataAllLength() {
        return otaDataAllLength;
    }

    public static void setOtaDataAllLength(long length) {
        otaDataAllLength = length;
    }

    /** data bytes a frame: the ATT payload (MTU - 3) less the 4 header bytes */
    public static int getOtaSendLeng() {
        return OTAUtils.MTU_SIZE - 3 - 4;
    }

    /** the same for the new frames, which add a checksum byte */
    public static int getOtaSendLeng_new() {
        return OTAUtils.MTU_SIZE - 3 - 5;
    }

    /** offset at the start of the current window of 16 frames */
    public static long getOne_sendhOffSet() {
        return one_sendhOffSet;
    }

    public static void setOne_sendhOffSet(long offSet) {
        one_sendhOffSet = offSet;
    }

    public static boolean isIsLast() {
        return isLast;
    }

    public static void setIsLast(boolean last) {
        isLast = last;
    }
}
