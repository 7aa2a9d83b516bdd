/*
 * Base for the progress drawables. It keeps max, progress, secondary progress, stroke size and
 * colours, plus a rotation angle that subclasses draw from. setProgress records its target at once
 * but slides the drawn value, mShownProgress, toward it over 200 ms unless animation is off. start
 * posts a frame tick that advances mRotation and reschedules itself until stop removes it.
 */
package com.dalrira.android.widget.drawble;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import com.dalrira.android.res.R;

/**
 * Progress out of max, drawn by a subclass; while started it turns mRotation at the travel speed.
 */
public abstract class ProgressDrawable extends Drawable implements Animatable {
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;
    /**
     * mProgress is the value last set; mShownProgress is what draw uses, and it trails mProgress
     * during a slide.
     */
    protected float mMax = 100, mProgress, mShownProgress, mSecondaryProgress;
    protected int[] mColors;
    protected float mStrokeSize;
    protected float mRotation;
    protected boolean mRtl;
    private int mSpeed = 2;
    private int mAlpha = 255;
    private boolean mHasAnimation = true;
    private boolean mRunning;
    private ValueAnimator mAnimator;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Each 16 ms frame adds 3 degrees per speed step. At the default speed of 2 that is 6
            // degrees, or a full turn in 60 frames (about a second). The modulo wraps the angle
            // after ten turns so it stays bounded.
            mRotation = (mRotation + 3 * mSpeed) % 3600;
            invalidateSelf();
            // Rescheduling itself keeps the tick running until stop removes it.
            scheduleSelf(this, SystemClock.uptimeMillis() + 16);
        }
    };

    public ProgressDrawable(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mStrokeSize = 4 * mDensity;
        // Uses a single colour by default; strokeColors replaces the array.
        mColors = new int[]{context.getColor(R.color.qkwidget_progress_color)};
    }

    /** Fraction 0..1 of value out of max. */
    protected float fraction(float value) {
        // A max of zero or less gives 0 instead of dividing by it; otherwise the ratio is clamped,
        // so 30 of 100 gives 0.3 and 150 of 100 gives 1.
        return mMax > 0 ? Math.max(0, Math.min(1, value / mMax)) : 0;
    }

    /** Sets the paint colour, keeping the drawable's alpha. */
    protected void paintColor(int color) {
        mPaint.setColor(color);
        // The colour's own alpha is scaled by the drawable's: a colour with alpha 0x80 (128) at
        // drawable alpha 128 paints at 64.
        mPaint.setAlpha((color >>> 24) * mAlpha / 255);
    }

    public float getMax() {
        return mMax;
    }

    public float getProgress() {
        return mProgress;
    }

    public float getSecondaryProgress() {
        return mSecondaryProgress;
    }

    public void setCustomLayoutDirection(int direction) {
        mRtl = direction == View.LAYOUT_DIRECTION_RTL;
        invalidateSelf();
    }

    /** With animation a progress change slides to the new value, without it jumps there. */
    public void setHasAnimation(boolean hasAnimation) {
        mHasAnimation = hasAnimation;
    }

    public void setMax(float max) {
        mMax = max;
        invalidateSelf();
    }

    public void setProgress(float progress) {
        mProgress = progress;
        if (mAnimator != null) {
            // Stopping the running slide lets the new one start from the currently drawn value, so
            // an interrupted slide carries on without a jump.
            mAnimator.cancel();
        }
        if (!mHasAnimation) {
            mShownProgress = progress;
            invalidateSelf();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mShownProgress, progress).setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mShownProgress = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        mAnimator.start();
    }

    public void setSecondaryProgress(float secondaryProgress) {
        mSecondaryProgress = secondaryProgress;
        invalidateSelf();
    }

    public void strokeColors(int... colors) {
        mColors = colors;
        invalidateSelf();
    }

    /** The STOKE_SIZE_* values of QkProgressView hold 1 to 4 set bits: 2dp a bit. */
    public void strokeSize(int size) {
        // Counts set bits rather than using the value: a size with three bits set gives 6 dp,
        // which is 12 px at density 2.
        mStrokeSize = Integer.bitCount(size) * 2 * mDensity;
        invalidateSelf();
    }

    /** TRAVEL_SLOW 1, TRAVEL_NORMAL 2, TRAVEL_FALST 3. */
    public void travelSpeed(int speed) {
        mSpeed = speed;
    }

    @Override
    public void start() {
        // The guard keeps a second start from posting a second tick, which would double the
        // turning speed.
        if (!mRunning) {
            mRunning = true;
            scheduleSelf(mTick, SystemClock.uptimeMillis() + 16);
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(mTick);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
