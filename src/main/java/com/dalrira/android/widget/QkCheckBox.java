/*
 * A compound button that takes the framework check box style as its default.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class QkCheckBox extends QkCompoundButton {
    public QkCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.checkboxStyle);
    }
}
