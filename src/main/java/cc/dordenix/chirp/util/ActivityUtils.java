/*
 * Tracks the most recently resumed Activity in a shared static weak reference so other code can
 * ask for its class name. register must run once with the Application before getCurrentActivity
 * can return anything but an empty string; after that, each resume overwrites the reference and
 * destroying that same activity clears it.
 */
package cc.dordenix.chirp.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 记录前台(最上层)的 Activity, 由 App 注册
 */
public class ActivityUtils {

    /**
     * Weak so an Activity can still be garbage-collected; get() may then return null, which
     * getCurrentActivity treats as no activity.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Identity check, so destroying an older activity that is no longer on top leaves
                // the reference to the resumed one in place.
                if (current.get() == activity) {
                    current = new WeakReference<>(null);
                }
            }
        });
    }

    /**
     * 当前 Activity 的完整类名, 没有时返回 ""
     */
    public static String getCurrentActivity(Context context) {
        Activity activity = current.get();
        return activity == null ? "" : activity.getClass().getName();
    }
}
