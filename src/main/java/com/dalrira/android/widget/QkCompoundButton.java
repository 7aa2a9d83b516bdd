package com.dalrira.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Base of the QK check box, radio button and switch; styled as a framework check box unless a
 * subclass passes its own style.
 */
public class QkCompoundButton extends CompoundButton {
    public QkCompoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public QkCompoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the state without the check animation; listeners are told as by setChecked. */
    public void setCheckedImmediately(boolean checked) {
        setChecked(checked);
        // Must come after setChecked, so the drawables jump to the new state rather than the old
        // one.
        jumpDrawablesToCurrentState();
    }
}
