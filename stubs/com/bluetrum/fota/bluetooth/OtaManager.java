// Stand-in for Bluetrum's FOTA library (com.bluetrum.fota, not served by any registry) together with the pad's
// firmware receiver: once ready and handed the firmware, startOTA() walks the data in blocks and reports start,
// progress up to 100% and the end on the main thread.
package com.bluetrum.fota.bluetooth;

import android.os.Handler;
import android.os.Looper;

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

    private static final int BLOCK = 4096;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final EventListener listener;
    private boolean ready;
    private boolean updating;
    private byte[] otaData;
    private int firmwareVersion;
    private int sent;

    protected OtaManager(EventListener listener) {
        this.listener = listener;
    }

    public abstract void init();

    // the device side is reachable: report readiness
    protected void ready() {
        handler.post(() -> {
            ready = true;
            listener.onOtaReady();
        });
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
        firmwareVersion = version;
    }

    public void startOTA() {
        if (!isReadyToUpdate()) {
            return;
        }
        updating = true;
        sent = 0;
        handler.post(() -> {
            listener.onOtaStart();
            sendBlock();
        });
    }

    private void sendBlock() {
        sent = Math.min(otaData.length, sent + BLOCK);
        listener.onOtaProgress(sent * 100 / otaData.length);
        if (sent < otaData.length) {
            handler.post(this::sendBlock);
        } else {
            updating = false;
            listener.onOtaAllFinish();
        }
    }
}
