/*
 * Reads and writes int settings in the shared preferences file named setting, opened with
 * MODE_MULTI_PROCESS.
 */
package com.android.soundrecorder.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {
    public SettingsPrefs() {
    }

    public static void saveSetting(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("setting", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(key, value);
        // commit writes synchronously, so a getSetting call right after this returns the new
        // value.
        editor.commit();
    }

    public static int getSetting(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("setting", Context.MODE_MULTI_PROCESS).getInt(key, defaultValue);
    }
}
