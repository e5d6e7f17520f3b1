/*
 * Turns broadcast intents into IPushCallback calls. onReceive fetches the listener stored on the
 * shared PushService singleton and drops the intent when none is set, so the app must call
 * setPushCallback before events arrive. handleMessage reads an integer type code plus string
 * extras and switches on the code. Unknown codes are ignored, including 0, the default when the
 * type extra is absent.
 */
package com.solmevia.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class PushReceiver extends BroadcastReceiver {

    /*package*/
    static final String KEY_MESSAGE_ID = "key_message_id";
    /**
     * Both message-id and app-data keys are package-visible so SkyPushAgent can republish them as
     * public constants for apps reading the same extras.
     */
    static final String KEY_APP_DATA = "key_app_data";

    /**
     * Type code for a pass-through message, handed to onReceivePassThroughMessage.
     */
    private static final int MSG_PROCESS = 1;

    private static final int MSG_NOTIFICATION_ARRIVED = 10;
    /**
     * Codes 11 and 21 to 23 equal IPushCallback's click-type constants; each case still passes the
     * IPushCallback constant explicitly rather than the raw code.
     */
    private static final int MSG_NOTIFICATION_CLICKED = 11;
    private static final int MSG_NOTIFICATION_CANCEL = 12;
    private static final int MSG_NOTIFICATION_KEY1 = 21;
    private static final int MSG_NOTIFICATION_KEY2 = 22;
    private static final int MSG_NOTIFICATION_KEY3 = 23;
    private static final int MSG_REGISTER = 31;
    private static final int MSG_UNREGISTER = 32;

    /**
     * Extra names the sending side must use; any key it leaves out reads as null for strings or 0
     * for ints.
     */
    private static final String KEY_MESSAGE_TYPE = "key_message_type";
    private static final String KEY_RID = "key_rid";
    private static final String KEY_ERROR_CODE = "key_error_code";
    private static final String KEY_ERROR_MSG = "key_error_msg";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The callback is read on each broadcast, so replacing it with setPushCallback takes
        // effect for the next intent.
        final IPushCallback callback = PushService.INSTANCE.getPushCallBack();
        SkyPushLogger.i("onReceive: " + intent + ", " + callback);
        if (callback == null) {
            return;
        }
        handleMessage(intent, callback);
    }

    private void handleMessage(Intent intent, IPushCallback callback) {
        final int messageType = intent.getIntExtra(KEY_MESSAGE_TYPE, 0);
        final String messageId = intent.getStringExtra(KEY_MESSAGE_ID);
        final String appData = intent.getStringExtra(KEY_APP_DATA);
        // An absent error code reads as 0, which the register and unregister cases treat as
        // success.
        final int errorCode = intent.getIntExtra(KEY_ERROR_CODE, 0);
        final String errorMsg = intent.getStringExtra(KEY_ERROR_MSG);

        SkyPushLogger.i("handleMessage, messageType: " + messageType + ", messageId: " + messageId + ", "
                        + "errorCode: " + errorCode + ", errorMsg: " + errorMsg);
        switch (messageType) {
            case MSG_NOTIFICATION_ARRIVED:
                SkyPushLogger.i("onNotificationMessageArrived: " + messageId);
                callback.onNotificationMessageArrived(messageId, appData);
                break;
            case MSG_NOTIFICATION_CLICKED:
                SkyPushLogger.i("onNotificationMessageClicked 0: " + messageId);
                callback.onNotificationMessageClicked(IPushCallback.MSG_NOTIFICATION_CLICKED, messageId, appData);
                break;
            case MSG_NOTIFICATION_KEY1:
                SkyPushLogger.i("onNotificationMessageClicked 1: " + messageId);
                callback.onNotificationMessageClicked(IPushCallback.MSG_NOTIFICATION_KEY1, messageId, appData);
                break;
            case MSG_NOTIFICATION_KEY2:
                SkyPushLogger.i("onNotificationMessageClicked 2: " + messageId);
                callback.onNotificationMessageClicked(IPushCallback.MSG_NOTIFICATION_KEY2, messageId, appData);
                break;
            case MSG_NOTIFICATION_KEY3:
                SkyPushLogger.i("onNotificationMessageClicked 3: " + messageId);
                callback.onNotificationMessageClicked(IPushCallback.MSG_NOTIFICATION_KEY3, messageId, appData);
                break;
            case MSG_NOTIFICATION_CANCEL:
                SkyPushLogger.i("onNotificationMessageCancel: " + messageId);
                callback.onNotificationMessageCancel(messageId, appData);
                break;
            case MSG_PROCESS:
                SkyPushLogger.i("onReceivePassThroughMessage: " + messageId);
                callback.onReceivePassThroughMessage(messageId, appData);
                break;
            case MSG_REGISTER:
                // Success also requires a non-empty rid: a null or empty rid is reported as
                // ERROR_CODE_UNKNOWN together with whatever errorMsg was sent, possibly null.
                if (errorCode == 0) {
                    final String rid = intent.getStringExtra(KEY_RID);
                    if (TextUtils.isEmpty(rid)) {
                        SkyPushLogger.i("onRegisterError: " + rid);
                        callback.onRegisterError(IPushCallback.ERROR_CODE_UNKNOWN, errorMsg);
                    } else {
                        SkyPushLogger.i("onRegister: " + rid);
                        callback.onRegister(rid);
                    }
                } else {
                    SkyPushLogger.i("onRegisterError: " + errorCode + ", " + errorMsg);
                    callback.onRegisterError(errorCode, errorMsg);
                }
                break;
            case MSG_UNREGISTER:
                // Unlike registration, a successful unregister passes the rid through even when it
                // is null or empty.
                if (errorCode == 0) {
                    final String rid = intent.getStringExtra(KEY_RID);
                    SkyPushLogger.i("onUnRegister: " + rid);
                    callback.onUnRegister(rid);
                } else {
                    SkyPushLogger.i("onRegisterError: " + errorCode + ", " + errorMsg);
                    callback.onUnRegisterError(errorCode, errorMsg);
                }
                break;
            default:
                break;
        }
    }
}
