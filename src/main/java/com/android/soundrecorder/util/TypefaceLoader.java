package com.android.soundrecorder.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The timer's typeface, a system font. The record screen preloads it off the main thread; the
 * sound view reads typeface.
 */
public class TypefaceLoader {
    public static Typeface typeface;
    public static Typeface instance;

    /**
     * context is not read, because the font is a system family.
     */
    public static Typeface createTypeface(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    /** Loads the typeface into typeface, which the sound view uses, and returns it. */
    public static Typeface load(Context context) {
        // Made on the first call only, so the sound view and later loads share one Typeface.
        if (typeface == null) {
            typeface = createTypeface(context);
        }
        return typeface;
    }
}
