package com.android.soundrecorder.view;

import android.content.Context;

/**
 * The support library's divider between rows (orientation 1) or columns (0), under the name the
 * file list uses.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
