package com.android.soundrecorder.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list; the mark adapter itself puts the newest mark first.
 */
public class ListLinearLayoutManager extends LinearLayoutManager {
    public ListLinearLayoutManager(Context context) {
        // false keeps the normal order, with item 0 at the top.
        super(context, VERTICAL, false);
    }
}
