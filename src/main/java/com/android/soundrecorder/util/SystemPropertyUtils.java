/*
 * Reads an integer system property, falling back to def when it is unset.
 */
package com.android.soundrecorder.util;

import android.os.SystemProperties;

public class SystemPropertyUtils {
    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
