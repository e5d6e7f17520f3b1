// Stand-in for Bluetrum's FOTA library (com.bluetrum.fota, not served by any registry): once ready and handed the
// firmware, startOTA() hands it to the device block by block (send(), in the subclass), reports the progress from
// what the device says it has taken, the end once it has it all, and onOtaError when the device refuses it; the
// listener hears each on the main thread.
package com.bluetrum.fota.bluetooth;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public abstract class OtaManager {

    public interface EventListener {
        void onOtaReady();

        void onOtaStart();

        void onOtaProgress(int percent);

        void onOtaStop();

        void onOtaOneFinish();

        void onOtaAllFinish();

        void onOtaPause();

        void onOtaContinue();

        void onOtaError(OtaError error);

        void onReceiveVersion(int version);

        void onTWSDisconnected();

        void onReceiveChannel(boolean isLeft);

        void onReceiveIsTWS(boolean isTWS);

        void onReceiveTWSConnected(boolean isTWSConnected);
    }

    private static final int BLOCK = 128;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final EventListener listener;
    private boolean ready;
    private boolean updating;
    private byte[] otaData;

    protected OtaManager(EventListener listener) {
        this.listener = listener;
    }

    public abstract void init();

    // hands one block of the firmware to the device
    protected abstract void send(byte[] block);

    // the device side is reachable: ready to update from now on
    protected void ready() {
        ready = true;
        handler.post(listener::onOtaReady);
    }

    // the device has taken this many bytes of the firmware in all
    protected void taken(int count) {
        if (!updating) {
            return;
        }
        listener.onOtaProgress(count * 100 / otaData.length);
        if (count < otaData.length) {
            send(Arrays.copyOfRange(otaData, count, Math.min(otaData.length, count + BLOCK)));
        } else {
            updating = false;
            listener.onOtaAllFinish();
        }
    }

    // the device refused the firmware with this error code
    protected void refused(byte code) {
        updating = false;
        OtaError.REPORT_FROM_DEVICE.deviceErrorCode = code;
        listener.onOtaError(OtaError.REPORT_FROM_DEVICE);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        ready = false;
        updating = false;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isReadyToUpdate() {
        return ready && !updating && otaData != null && otaData.length > 0;
    }

    public void setOtaData(byte[] data) {
        otaData = data;
    }

    public void setOtaFirmwareVersion(int version) {
    }

    public void startOTA() {
        if (!isReadyToUpdate()) {
            return;
        }
        updating = true;
        handler.post(() -> {
            listener.onOtaStart();
            send(Arrays.copyOf(otaData, Math.min(otaData.length, BLOCK)));
        });
    }
}
