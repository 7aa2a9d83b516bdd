/*
 * A compound button that takes the framework radio button style as its default.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class QkRadioButton extends QkCompoundButton {
    public QkRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.radioButtonStyle);
    }
}
