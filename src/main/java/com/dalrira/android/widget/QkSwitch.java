package com.dalrira.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalrira.android.res.R;

/** A check box whose mark is a plain track that changes colour when checked. */
public class QkSwitch extends QkCompoundButton {
    public QkSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Replaces the mark taken from the check box style with the switch track.
        setButtonDrawable(R.drawable.qkwidget_switch_button);
    }
}
