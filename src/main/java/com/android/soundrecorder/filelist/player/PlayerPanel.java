/*
 * A vertical LinearLayout that inflates player_panel into itself and offers setters to a
 * controller. updateProgress turns millisecond positions into a bar from 0 to 100 and into
 * formatted time labels. updatePlayerStatus switches the play icon and the status text, and mark
 * times are passed on to the MarkSeekBar. The play button and the status view are passed in on
 * each call rather than kept by the panel.
 */
package com.android.soundrecorder.filelist.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.soundrecorder.bean.MarkTimeBean;
import com.android.soundrecorder.util.RecorderUtils;
import com.android.soundrecorder.view.MarkSeekBar;
import com.dalrira.android.soundrecorder.R;

import java.util.ArrayList;

/**
 * The full player of the player screen: like ListPlayPanel, plus the title, the play button's
 * state, the status text and the time shown while the bar is dragged.
 */
public class PlayerPanel extends LinearLayout {
    private TextView titleView, seekTimeView, currentTimeView, totalTimeView;
    private MarkSeekBar progressBar;

    public PlayerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.player_panel, this);
        titleView = findViewById(R.id.player_title);
        seekTimeView = findViewById(R.id.player_seek_time);
        progressBar = findViewById(R.id.player_progress);
        currentTimeView = findViewById(R.id.tv_current_time);
        totalTimeView = findViewById(R.id.tv_total_time);
    }

    /**
     * Only attaches the listener to the given view; the panel keeps no reference to the view.
     */
    public void setPlayerButtonClickListener(View.OnClickListener listener, View view) {
        view.setOnClickListener(listener);
    }

    public void setPlayerSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        progressBar.setOnSeekBarChangeListener(listener);
    }

    public void setCurrentTimeVisible(boolean visible) {
        seekTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateTitle(String title) {
        titleView.setText(title);
    }

    /** Times in ms; the bar runs 0 to 100. */
    public void updateProgress(long curTime, long totalTime) {
        // Percent of the total, computed in long: 30000 of 120000 ms gives 25. A total of 0 shows
        // 0 instead of dividing by zero.
        progressBar.setProgress(totalTime == 0 ? 0 : (int) (100 * curTime / totalTime));
        // Rounds to the nearest second but never above the total's whole seconds: 119600 of 119800
        // ms rounds to 120 and is capped at 119, so the current time never reads past the total.
        long curSeconds = Math.min(Math.round(curTime / 1000f), totalTime / 1000);
        String cur = RecorderUtils.formatTime(getContext(), curSeconds);
        currentTimeView.setText(cur);
        // The drag label gets the same text; setCurrentTimeVisible toggles whether it is shown.
        seekTimeView.setText(cur);
        totalTimeView.setText(RecorderUtils.formatTime(getContext(), totalTime / 1000));
        progressBar.setTotalTime(totalTime);
    }

    /**
     * playButton must be an ImageView, or the cast throws ClassCastException.
     */
    public void updatePlayerStatus(boolean isPlaying, View playButton, TextView statusView) {
        ((ImageView) playButton).setImageResource(isPlaying ? R.drawable.icon_list_pause
                : R.drawable.icon_list_play);
        statusView.setText(isPlaying ? R.string.filelist_playing : R.string.filelist_paused);
    }

    public void setMarkTimeList(ArrayList<MarkTimeBean> markList) {
        progressBar.setMarkTimeList(markList);
    }
}
