/*
 * Shows a MediaItem in a list row and routes the row's clicks. The delete, rename and open buttons
 * go to AudioHelper. In selection mode any other tap toggles the check and is reported to the
 * action listener. Outside selection mode a tap opens the row's own PlayerController, or the play
 * button drives that controller through play, pause and resume. What bind shows comes from the
 * item's opened and playing flags rather than from the holder, because a holder is reused for
 * other rows.
 */
package com.android.soundrecorder.filelist.holder;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soundrecorder.filelist.FileListRecyclerAdapter;
import com.android.soundrecorder.filelist.listitem.BaseListItem;
import com.android.soundrecorder.filelist.listitem.MediaItem;
import com.android.soundrecorder.filelist.player.PlayerController;
import com.android.soundrecorder.util.AudioHelper;
import com.android.soundrecorder.util.RecorderUtils;
import com.android.soundrecorder.view.ListPlayPanel;
import com.dalrira.android.soundrecorder.R;

/**
 * A recording row: a tap opens its inline player and plays, a long press starts the selection,
 * and in selection mode a tap toggles the check.
 */
public class RecordingItemHolder extends FileListItemHolder implements View.OnClickListener,
        View.OnLongClickListener {
    private Context context;
    private FileListRecyclerAdapter.OnPlayerListener playerListener;
    private AudioHelper audioHelper;
    private TextView titleView, dateView, durationView;
    private CheckBox checkBox;
    private View playLayout;
    private ImageView playButton;
    private ListPlayPanel playPanel;
    private MediaItem item;
    private PlayerController player;

    public RecordingItemHolder(View itemView, int layoutId, Context context,
            FileListRecyclerAdapter.OnPlayerListener playerListener, AudioHelper audioHelper) {
        super(itemView);
        this.context = context;
        this.playerListener = playerListener;
        this.audioHelper = audioHelper;
        // The row view comes from the layoutId the adapter passes in. The play button and the
        // three action buttons share this listener, and onClick tells them apart by id or by
        // identity.
        View rowLayout = itemView.findViewById(layoutId);
        rowLayout.setOnClickListener(this);
        rowLayout.setOnLongClickListener(this);
        titleView = itemView.findViewById(R.id.file_list_title);
        dateView = itemView.findViewById(R.id.file_list_date);
        durationView = itemView.findViewById(R.id.file_list_duration);
        checkBox = itemView.findViewById(R.id.file_list_check);
        playLayout = itemView.findViewById(R.id.file_list_play_layout);
        playButton = itemView.findViewById(R.id.file_list_play);
        playPanel = itemView.findViewById(R.id.file_list_play_panel);
        playButton.setOnClickListener(this);
        itemView.findViewById(R.id.file_list_delete).setOnClickListener(this);
        itemView.findViewById(R.id.file_list_rename).setOnClickListener(this);
        itemView.findViewById(R.id.file_list_open).setOnClickListener(this);
    }

    @Override
    public void bind(BaseListItem baseItem, int position) {
        // Assumes the item is a MediaItem; any other BaseListItem throws ClassCastException here.
        item = (MediaItem) baseItem;
        titleView.setText(item.getTitle());
        // getDate is in seconds and DateFormat takes milliseconds, so 90 becomes 90000.
        // getDuration is in milliseconds and formatTime takes seconds, so 125400 is shown as
        // formatTime(125).
        dateView.setText(DateFormat.format("yyyy-MM-dd HH:mm", item.getDate() * 1000L));
        durationView.setText(RecorderUtils.formatTime(context, item.getDuration() / 1000));
        checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(item.isChecked());
        // Selection mode hides an opened panel but leaves the item's opened flag as it is, so the
        // panel shows again when the row is bound after selection mode ends.
        boolean opened = !selectionMode && item.isOpened();
        playLayout.setVisibility(opened ? View.VISIBLE : View.GONE);
        if (opened) {
            playPanel.updatePlayerStatus(item.isPlaying(), playButton);
        }
    }

    @Override
    public void onClick(View v) {
        // A click that arrives before the first bind has no item, so it is dropped.
        if (item == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.file_list_delete) {
            audioHelper.onDelete(item);
        } else if (id == R.id.file_list_rename) {
            audioHelper.onRename(item);
        } else if (id == R.id.file_list_open) {
            audioHelper.onOpen(item);
        } else if (selectionMode) {
            boolean checked = !item.isChecked();
            checkBox.setChecked(checked);
            if (actionListener != null) {
                actionListener.onCheckChanged(item, checked);
            }
        } else if (v == playButton && player != null && player.isCurrent(item)) {
            if (player.isIdle()) {
                player.play();
            } else if (player.isPlaying()) {
                player.pause();
            } else {
                player.resume();
            }
        } else if (v != playButton && item.isOpened()) {
            // A second tap closes the row and releases its player.
            playerListener.releasePlayer();
            item.setOpened(false);
            playLayout.setVisibility(View.GONE);
        } else {
            openPlayer();
        }
    }

    /** Releases the player of any other row, then plays this one in its own panel. */
    private void openPlayer() {
        playerListener.releasePlayer();
        // A new controller is made on every open and bound to this row's panel and button;
        // AudioHelper gets the adapter position, the controller and the item before playback
        // starts.
        player = new PlayerController(context, playPanel, playButton);
        player.setItem(item);
        audioHelper.onPlayerAttached(getAdapterPosition(), player, item);
        playLayout.setVisibility(View.VISIBLE);
        player.play();
    }

    @Override
    public boolean onLongClick(View v) {
        if (item != null && actionListener != null) {
            actionListener.onLongClick(item);
        }
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }
}
