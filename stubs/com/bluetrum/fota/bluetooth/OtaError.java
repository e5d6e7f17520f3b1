// Stand-in for Bluetrum's FOTA error type (com.bluetrum.fota): the one error the app checks for.
package com.bluetrum.fota.bluetooth;

public enum OtaError {
    REPORT_FROM_DEVICE("Error reported by the device");

    private final String description;
    byte deviceErrorCode;

    OtaError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public byte getDeviceErrorCode() {
        return deviceErrorCode;
    }
}
