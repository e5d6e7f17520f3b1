// Stand-in for the OEM system app com.solmevia.mscoreservice: its ContentProvider content://com.solmevia.push.provider
// (register, unregister, get_rid, resumePush, pausePush, isPushResume) and the broadcasts it sends the app's
// com.solmevia.push.sdk.PushReceiver. The OEM push backend behind it is played by deliver().
package com.solmevia.stand;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.UUID;

public class PushProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.solmevia.push.provider";
    private static final String RECEIVER = "com.solmevia.push.sdk.PushReceiver";
    private static final int MSG_REGISTER = 31;
    private static final int MSG_UNREGISTER = 32;

    private String rid;
    private boolean resumed = true;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final Bundle result = new Bundle();
        switch (method) {
            case "register":
                if (rid == null) {
                    rid = UUID.randomUUID().toString();
                }
                send(MSG_REGISTER, null, null);
                break;
            case "unregister":
                send(MSG_UNREGISTER, null, null);
                rid = null;
                break;
            case "get_rid":
                result.putString("rid", rid);
                break;
            case "resumePush":
                resumed = true;
                break;
            case "pausePush":
                resumed = false;
                break;
            case "isPushResume":
                result.putInt("resume", resumed ? 1 : 0);
                break;
            default:
                return null;
        }
        return result;
    }

    /** The backend hands a message (PushReceiver's key_message_type) to the registered app; none while paused. */
    public boolean deliver(int messageType, String messageId, String appData) {
        if (rid == null || !resumed) {
            return false;
        }
        send(messageType, messageId, appData);
        return true;
    }

    private void send(int messageType, String messageId, String appData) {
        // the system app addresses the SDK's receiver in the calling app, which here shares this stand-in's process
        final Intent intent = new Intent().setClassName(getContext().getPackageName(), RECEIVER);
        intent.putExtra("key_message_type", messageType);
        intent.putExtra("key_message_id", messageId);
        intent.putExtra("key_app_data", appData);
        intent.putExtra("key_rid", rid);
        intent.putExtra("key_error_code", 0);
        getContext().sendBroadcast(intent);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
