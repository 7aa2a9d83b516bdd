package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

/** A horizontal bar: a faint track, the secondary progress, then the progress, from the start side. */
public class LinearProgressDrawable extends ProgressDrawable {
    public LinearProgressDrawable(Context context) {
        super(context);
    }

    /** 0, determinate: the bar shows progress out of max (QkProgressView reads 1 as indeterminate). */
    public int getProgressMode() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The bar is at most the stroke size tall and is centred vertically.
        float h = Math.min(mStrokeSize, b.height());
        float top = b.exactCenterY() - h / 2;
        int color = mColors[0];
        // Keeps the first colour's RGB with alpha 0x33 for the track and 0x80 for the secondary
        // progress. The drawable's own alpha scales both.
        paintColor((color & 0xFFFFFF) | 0x33000000);
        canvas.drawRect(b.left, top, b.right, top + h, mPaint);
        paintColor((color & 0xFFFFFF) | 0x80000000);
        // Drawn in this order so progress paints over the secondary progress, which paints over
        // the track.
        drawBar(canvas, fraction(mSecondaryProgress), top, h);
        paintColor(color);
        drawBar(canvas, fraction(mShownProgress), top, h);
    }

    private void drawBar(Canvas canvas, float fraction, float top, float h) {
        Rect b = getBounds();
        float len = b.width() * fraction;
        // In RTL the bar grows from the right edge.
        float left = mRtl ? b.right - len : b.left;
        canvas.drawRect(left, top, left + len, top + h, mPaint);
    }
}
