package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An arc of progress out of max (a quarter turn when there is no progress), turning while
 * started; with several stroke colours each turn takes the next one.
 */
public class CircularProgressDrawable extends ProgressDrawable {
    private final RectF mOval = new RectF();

    public CircularProgressDrawable(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Inset by half the stroke on each side so the stroke stays inside the bounds. For
        // example, 48 px bounds with an 8 px stroke give radius 20.
        float r = (Math.min(b.width(), b.height()) - mStrokeSize) / 2;
        mOval.set(b.exactCenterX() - r, b.exactCenterY() - r, b.exactCenterX() + r, b.exactCenterY() + r);
        float f = fraction(mShownProgress);
        float sweep = f > 0 ? 360 * f : 90;
        mPaint.setStrokeWidth(mStrokeSize);
        // One colour per full turn: rotation 750 gives index 2, modulo the colour count.
        paintColor(mColors[(int) (mRotation / 360) % mColors.length]);
        // -90 starts the arc at the top. In RTL it sweeps the other way.
        canvas.drawArc(mOval, -90 + mRotation, mRtl ? -sweep : sweep, false, mPaint);
    }
}
