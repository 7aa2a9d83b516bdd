/*
 * A RecyclerView with no behaviour of its own; its one constructor takes attributes, which is the
 * form layout inflation calls.
 */
package com.android.soundrecorder.filelist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FileListRecyclerView extends RecyclerView {
    public FileListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
