// Stand-in for the JPush Android client (cn.jpush.android.api.JPushInterface), which no registry serves:
// keeps the application that init ran in and plays the push backend
// through deliverNotification(), which posts a notification whose tap opens the app's notification-opened activity.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class JPushInterface {

    private static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    private static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    // the app's activity that opens a tapped notification declares this action
    private static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    // the application that init ran in (push lives as long as the app's process)
    private static Context initialized;
    private static int notificationId;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        initialized = context.getApplicationContext();
    }

    public static void setBadgeNumber(Context context, int number) {
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
    }

    public static void deleteAlias(Context context, int sequence) {
    }

    /**
     * Plays a push arriving: posts a notification (only once init ran in this app) and returns its id, or -1.
     */
    public static int deliverNotification(Context context, String title, String alert) {
        if (initialized != context.getApplicationContext()) {
            return -1;
        }
        Intent open = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName());
        ResolveInfo target = context.getPackageManager().resolveActivity(open, 0);
        if (target == null) {
            open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            open.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        open.putExtra(EXTRA_NOTIFICATION_TITLE, title).putExtra(EXTRA_ALERT, alert)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = ++notificationId;
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("jpush", "JPush", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(id, new Notification.Builder(context, "jpush")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(alert)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
        return id;
    }
}
