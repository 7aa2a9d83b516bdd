/*
 * A compound playback panel that inflates list_play_panel and holds a MarkSeekBar between a
 * current-time label and a total-time label. Callers attach their own listeners and push state in:
 * setMarkTimeList hands the mark list to the bar, and updateProgress, fed milliseconds, sets the
 * bar's percent position, both labels and the bar's total time. Marks appear only after
 * updateProgress has passed a non-zero total, because the bar skips drawing them while its total
 * is zero.
 */
package com.android.soundrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.soundrecorder.bean.MarkTimeBean;
import com.android.soundrecorder.util.RecorderUtils;
import com.dalrira.android.soundrecorder.R;

import java.util.ArrayList;

public class ListPlayPanel extends LinearLayout {

    private MarkSeekBar progressBar;
    private TextView currentTimeView,totalTimeView;

    public ListPlayPanel(Context context) {
        super(context);
        initView(context);
    }

    public ListPlayPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ListPlayPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ListPlayPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.list_play_panel, this);
        progressBar = findViewById(R.id.player_progress);
        // Zeroing the padding makes MarkSeekBar's mRealWidth (its width minus padding) equal its
        // full width, so marks span the whole bar.
        progressBar.setPadding(0, 0, 0, 0);
        currentTimeView = findViewById(R.id.tv_current_time);
        totalTimeView = findViewById(R.id.tv_total_time);
    }
    public void setMarkTimeList(ArrayList<MarkTimeBean> markList){
        progressBar.setMarkTimeList(markList);
    }
    /**
     * The listener goes on whatever view is passed, which need not be inside this panel.
     */
    public void setPlayerButtonClickListener(View.OnClickListener onClickListener, View view) {
        view.setOnClickListener(onClickListener);
    }

    public void setPlayerSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        progressBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * playButton must be an ImageView, or the cast throws ClassCastException.
     */
    public void updatePlayerStatus(boolean isPlaying,View playButton) {
        if (isPlaying) {
            ((ImageView) playButton).setImageResource(R.drawable.icon_list_pause);
        } else {
            ((ImageView) playButton).setImageResource(R.drawable.icon_list_play);
        }
    }

    public void updateProgress(long curTime,long totalTime){
        // Progress is a percentage of totalTime; a zero total gives 0 instead of dividing by zero,
        // and 30000 of 120000 ms gives 25.
        int progress = totalTime == 0 ? 0 : (int) ((100 * curTime)/totalTime);
        progressBar.setProgress(progress);
        // Rounds to the nearest second, then clamps to the total's whole seconds: 119600 of 119800
        // ms rounds to 120 but is clamped to 119, so the current label never exceeds the total.
        long curSeconds = Math.round(1f*curTime/1000);
        if(curSeconds >= totalTime/1000){
            curSeconds = totalTime/1000;
        }
        currentTimeView.setText(RecorderUtils.formatTime(getContext(),curSeconds));
        totalTimeView.setText(RecorderUtils.formatTime(getContext(),totalTime/1000));
        progressBar.setTotalTime(totalTime);
    }
}
