// Stand-in for the launcher's badge ContentProvider content://com.solmevia.launcher.badge/badge
// (update_badge_count, diff_update_badge_count): keeps the badge count of each package/class.
package com.solmevia.stand;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BadgeProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.solmevia.launcher.badge";

    private final Map<String, Integer> counts = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final String key = extras.getString("package_name") + "/" + extras.getString("class_name");
        switch (method) {
            case "update_badge_count":
                counts.put(key, extras.getInt("badge_count"));
                break;
            case "diff_update_badge_count":
                counts.put(key, getBadgeCount(extras.getString("package_name"), extras.getString("class_name"))
                        + extras.getInt("diff_badge_count"));
                break;
            default:
                return null;
        }
        return new Bundle();
    }

    /** The count the launcher shows for a package and class (class null when none was given). */
    public int getBadgeCount(String packageName, String className) {
        final Integer count = counts.get(packageName + "/" + className);
        return count == null ? 0 : count;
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
