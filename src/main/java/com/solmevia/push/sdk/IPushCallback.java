/*
 * Contract through which push registration results and message events reach the app; PushReceiver
 * calls these methods after decoding each broadcast intent, passing the message id and app data as
 * read from the intent extras.
 */
package com.solmevia.push.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IPushCallback {

    int ERROR_CODE_UNKNOWN = 0;
    int ERROR_CODE_APPID = 1;
    int ERROR_CODE_SIGN = 2;

    /**
     * Click-type values passed to onNotificationMessageClicked; they share their numbers with the
     * message-type codes PushReceiver reads, so both sets must change together.
     */
    int MSG_NOTIFICATION_CLICKED = 11;
    int MSG_NOTIFICATION_KEY1 = 21;
    int MSG_NOTIFICATION_KEY2 = 22;
    int MSG_NOTIFICATION_KEY3 = 23;

    void onUnRegister(String rid);

    void onRegister(String rid);

    void onUnRegisterError(int errorCode, String errorText);

    void onRegisterError(int errorCode, String errorText);

    void onReceivePassThroughMessage(String messageId, String appData);

    void onNotificationMessageArrived(String messageId, String appData);

    void onNotificationMessageClicked(@ClickType int clickType, String messageId, String appData);

    void onNotificationMessageCancel(String messageId, String appData);

    @Retention(RetentionPolicy.SOURCE)
    @interface ErrorCode {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ClickType {
    }
}
