/*
 * Stand-in for Tray's TrayAppPreferences (Tray isn't served): the same typed key-value store on
 * SharedPreferences.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unlike Tray, which keeps its values in a content-provider database that several processes share,
 * this stub uses one private SharedPreferences file, so a change made in one process may not be
 * seen in another.
 */
public class TrayAppPreferences {
    private final SharedPreferences preferences;

    public TrayAppPreferences(Context context) {
        preferences = context.getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void put(String key, float value) {
        preferences.edit().putFloat(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }
}
