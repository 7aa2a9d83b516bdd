package com.android.soundrecorder;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * SettingsActivity's rows: one title per option (0 format, 1 storage place).
 */
public class OptionsAdapter extends ArrayAdapter<String> {
    public OptionsAdapter(Context context, ArrayList<String> items) {
        // Each option title is shown in the platform's one-line list row layout.
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
