/*
 * A SeekBar that paints a small filled triangle under its track for each mark time.
 * setMarkTimeList stores the list and requests a redraw, setTotalTime supplies the duration that
 * mark times are measured against, and onSizeChanged records the drawable width. onDraw combines
 * all three and skips the marks while the list is null or empty or the total is zero.
 */
package com.android.soundrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.android.soundrecorder.bean.MarkTimeBean;
import com.android.soundrecorder.util.RecorderUtils;

import java.util.ArrayList;

public class MarkSeekBar extends SeekBar {
    private Context context;
    /**
     * Uses the same unit as the MarkTimeBean times; each mark sits at time / totalTime of
     * mRealWidth.
     */
    private long totalTime;
    private Paint paint;
    private int markSizeDp = 4;
    private int markWidth;
    private float markHeight;
    private Path path;
    /**
     * Width between start and end padding, set in onSizeChanged; it stays 0 until the first size
     * change, which places every mark at x 0.
     */
    protected int mRealWidth;
    private ArrayList<MarkTimeBean> markTimes;

    public MarkSeekBar(Context context) {
        super(context);
        initView(context);
    }

    public MarkSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MarkSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        this.context = context;
        paint = new Paint();
        paint.setColor(Color.parseColor("#f36b41"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        path = new Path();
        markWidth = RecorderUtils.dpToPx(this.context,markSizeDp);
        // Height of a triangle mark whose sides are markWidth long
        markHeight = (float) Math.sqrt((Math.pow(markWidth,2) - Math.pow(markWidth/2,2)));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (markTimes != null && markTimes.size() > 0 && totalTime != 0) {
            canvas.save();
            // Moves the origin to the start padding and 1.5dp below the vertical centre; each
            // triangle's apex sits at y 0 and its base markHeight lower, so it points up toward
            // the track.
            canvas.translate(getPaddingStart(),
                    getHeight() / 2 + RecorderUtils.dpToPx(context,1.5f));
            int locationX;
            for (int i=0; i< markTimes.size();i++){
                long time = markTimes.get(i).getTime();
                // For mRealWidth 600, time 30000 and totalTime 120000, x = 600 * 0.25 = 150.
                locationX = (int) (mRealWidth * (time/(float)totalTime));
                path.reset();
                path.moveTo(locationX,0);
                path.lineTo(locationX - markWidth/2,markHeight);
                path.lineTo(locationX + markWidth/2,markHeight);
                path.close();
                canvas.drawPath(path,paint);
            }
            canvas.restore();
        }
        // The bar is drawn after the marks, so the track and thumb paint over any overlap.
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRealWidth = w - getPaddingEnd() - getPaddingStart();
    }

    /**
     * Does not invalidate; the new total takes effect at the next redraw.
     */
    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show at the next redraw.
     */
    public void setMarkTimeList(ArrayList<MarkTimeBean> timeBeans){
        markTimes = timeBeans;
        invalidate();
    }
}
