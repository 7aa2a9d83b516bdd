package com.android.soundrecorder.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Int settings stored in the shared preferences file named "setting".
 */
public class SettingsPrefs {
    public SettingsPrefs() {
    }

    public static void saveSetting(Context context, String key, int value) {
        // commit() writes synchronously and blocks the calling thread until the data is stored.
        SharedPreferences.Editor editor = context.getSharedPreferences("setting", 4).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getSetting(Context context, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("setting", 4);
        return prefs.getInt(key, defaultValue);
    }
}
