/*
 * Shows progress with a drawable set as the view's own background: circular when the type
 * attribute or setType gives CIRCULAR, linear for any other value. Progress, max, stroke and speed
 * calls all forward to that drawable. When autostart is on and getProgressMode() is 1, attach,
 * detach and visibility changes start and stop the drawable; in any other case it runs only on
 * explicit start() and stop(). Changing the type or applying a style builds a new drawable, so
 * values set on the old one are not kept.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dalrira.android.res.R;
import com.dalrira.android.widget.drawble.CircularProgressDrawable;
import com.dalrira.android.widget.drawble.LinearProgressDrawable;
import com.dalrira.android.widget.drawble.ProgressDrawable;

public class QkProgressView extends View {
    public static final int CIRCULAR = 1;
    public static final int LINEAR = 0;
    public static final int MODE_BUFFER = 2;
    public static final int MODE_QUERY = 3;
    public static final int STOKE_SIZE_BIG = 69888;
    public static final int STOKE_SIZE_NORMAL = 69632;
    public static final int STOKE_SIZE_SMALL = 65536;
    public static final int STOKE_SIZE_XBIG = 69904;
    public static final int TRAVEL_FALST = 3;
    public static final int TRAVEL_NORMAL = 2;
    public static final int TRAVEL_SLOW = 1;
    /**
     * True by default; when false, attach, detach and visibility changes never start or stop the
     * drawable.
     */
    private boolean mAutostart;
    /**
     * Also the view's background, so all drawing happens in this drawable.
     */
    private ProgressDrawable mProgressDrawable;

    /**
     * LINEAR (0) or CIRCULAR (1); any other value still gets a linear drawable.
     */
    private int mType;

    public QkProgressView(Context context) {
        this(context, null);
    }

    public QkProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QkProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public QkProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        // Defaults are set before init so that the attributes read in applyStyle take precedence.
        this.mAutostart = true;
        this.mType = LINEAR;
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.qkwidget_QkProgressView, defStyleAttr, defStyleRes);
        // Without the attribute the type defaults to LINEAR.
        this.mType = a.getInt(R.styleable.qkwidget_QkProgressView_progressView_type, LINEAR);
        a.recycle();
        if (this.mType == CIRCULAR) {
            this.mProgressDrawable = new CircularProgressDrawable(context);
        } else {
            this.mProgressDrawable = new LinearProgressDrawable(context);
        }
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(this.mProgressDrawable);
        } else {
            setBackgroundDrawable(this.mProgressDrawable);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        applyStyle(context, attrs, defStyleAttr, defStyleRes);
    }

    public void applyStyle(int styleId) {
        // Reads the type from the style resource alone, with no AttributeSet, and replaces the
        // drawable with a new one.
        applyStyle(getContext(), null, 0, styleId);
    }

    public float getMax() {
        return this.mProgressDrawable.getMax();
    }

    public float getProgress() {
        return this.mProgressDrawable.getProgress();
    }

    public ProgressDrawable getProgressDrawable() {
        return this.mProgressDrawable;
    }

    public int getProgressMode() {
        // A circular view gives 1 and a linear one its drawable's mode, so a linear drawable
        // reporting 1 is also driven by the autostart hooks; with no drawable the result is -1.
        return this.mProgressDrawable != null ? this.mType == CIRCULAR ? 1 : ((LinearProgressDrawable) this.mProgressDrawable).getProgressMode() : -1;
    }

    public float getSecondaryProgress() {
        return this.mProgressDrawable.getSecondaryProgress();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getProgressMode() == 1 && this.mAutostart) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before super.onDetachedFromWindow, while the view is still attached.
        if (getProgressMode() == 1 && this.mAutostart) {
            stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Passed on every layout so the drawable follows the view's current layout direction,
        // which can change after construction.
        this.mProgressDrawable.setCustomLayoutDirection(getLayoutDirection());
    }

    @Override
    protected void onVisibilityChanged( View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView can be this view or an ancestor; visibility is that view's new value.
        boolean isCircularMode = getProgressMode() == 1;
        if (isCircularMode && this.mAutostart) {
            // Any other value restarts the animation.
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                stop();
            } else {
                start();
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.mAutostart = autoStart;
    }

    public void setHasAnimation(boolean hasAnimation) {
        this.mProgressDrawable.setHasAnimation(hasAnimation);
    }

    public void setMax(float max) {
        this.mProgressDrawable.setMax(max);
    }

    public void setProgress(float progress) {
        this.mProgressDrawable.setProgress(progress);
    }

    public void setSecondaryProgress(float secondaryProgress) {
        this.mProgressDrawable.setSecondaryProgress(secondaryProgress);
    }

    public void setStrokeColors( int... strokeColors) {
        // The colors are passed on as an array.
        this.mProgressDrawable.strokeColors(strokeColors);
    }

    public void setStrokeSize(int strokeSize) {
        this.mProgressDrawable.strokeSize(strokeSize);
    }

    public void setTravelSpeed(int speed) {
        this.mProgressDrawable.travelSpeed(speed);
    }

    public void setType(int type) {
        // A new drawable is created only when the type really changes, so progress settings are
        // lost then. The old drawable is stopped, and a new circular one starts as on attach.
        if (this.mType != type) {
            stop();
            this.mType = type;
            if (this.mType == CIRCULAR) {
                this.mProgressDrawable = new CircularProgressDrawable(getContext());
            } else {
                this.mProgressDrawable = new LinearProgressDrawable(getContext());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(this.mProgressDrawable);
            } else {
                setBackgroundDrawable(this.mProgressDrawable);
            }
            // Starts only when attach or visibility would have started it; a detached or hidden
            // view waits for those hooks.
            if (getProgressMode() == 1 && this.mAutostart && isAttachedToWindow() && isShown()) {
                start();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Setting the same visibility again changes nothing and neither starts nor stops the
        // drawable.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (getProgressMode() == 1 && this.mAutostart) {
                if (visibility == View.GONE || visibility == View.INVISIBLE) {
                    stop();
                } else {
                    start();
                }
            }
        }
    }

    public void start() {
        // The null check makes start() and stop() do nothing when there is no drawable.
        if (this.mProgressDrawable != null) {
            this.mProgressDrawable.start();
        }
    }

    public void stop() {
        if (this.mProgressDrawable != null) {
            this.mProgressDrawable.stop();
        }
    }
}
