/*
 * Wraps one private SharedPreferences file named "chirp" behind a lazily created singleton built
 * from App.context, so App.context must be set before the first getInstance call. Setters use
 * apply, which updates the in-memory values at once and writes them to disk in the background.
 */
package cc.dordenix.chirp.util;

import android.content.Context;
import android.content.SharedPreferences;

import cc.dordenix.chirp.App;

/**
 * SharedPreferences 封装
 */
public class SpUtil {

    private static SpUtil instance;
    private final SharedPreferences sp;

    private SpUtil(Context context) {
        sp = context.getSharedPreferences("chirp", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two threads calling this for the first time at once cannot create two
     * wrappers.
     */
    public static synchronized SpUtil getInstance() {
        if (instance == null) {
            instance = new SpUtil(App.context);
        }
        return instance;
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public void setString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void setInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
