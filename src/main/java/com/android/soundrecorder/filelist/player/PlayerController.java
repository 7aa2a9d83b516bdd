/*
 * Plays one selected recording for either a full player panel or a list-row panel, depending on
 * which constructor built the controller. Clicks and seek-bar drags lead to startPlayback, which
 * builds a MediaPlayer and prepares it asynchronously; once prepared, audio focus is requested and
 * playback starts, and only then do pause, resume and seek act. The player, the prepared flag, the
 * current item and pausedByFocus are shared between the UI listeners, the MediaPlayer callbacks
 * and the audio-focus listener. refreshUi pushes position, title and play status to whichever
 * panel exists and, while playing, posts progressUpdater about once a second, while stop and
 * resetDisplay return the display to position zero.
 */
package com.android.soundrecorder.filelist.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.soundrecorder.bean.MarkTimeBean;
import com.android.soundrecorder.filelist.listitem.BaseListItem;
import com.android.soundrecorder.filelist.listitem.MediaItem;
import com.android.soundrecorder.util.RecordServiceClient;
import com.android.soundrecorder.util.RecorderUtils;
import com.android.soundrecorder.view.ListPlayPanel;
import com.dalrira.android.app.QkAlertDialog;
import com.dalrira.android.soundrecorder.R;

import java.io.IOException;
import java.util.ArrayList;

public class PlayerController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private final int STATE_IDLE = 0;
    private final int STATE_READY = 1;

    /**
     * Application context, used for the audio service and color lookups; the plain context is kept
     * for the toast and the dialog.
     */
    private Context appContext;
    private Context context;
    /**
     * Exactly one of playerPanel and listPanel is set, by the constructor used, and the other
     * stays null, so every UI update checks both. markButton, statusView and bottomTextView are
     * set only with playerPanel and are touched only inside its null checks.
     */
    private PlayerPanel playerPanel;
    private ListPlayPanel listPanel;
    private View playButton;
    private Button markButton;
    private TextView statusView;
    /**
     * The recording being shown; replaced by showItem or setItem and cleared only by clear, which
     * stops the player first.
     */
    private MediaItem currentItem;
    // 1 while playback is paused because audio focus was lost temporarily
    private int pausedByFocus = 0;
    private MediaPlayer mediaPlayer = null;
    /**
     * False from creation until onPrepared, while prepareAsync is in flight. pause, seek, resume
     * and isPlaying all do nothing until it turns true; stop then only releases the player.
     */
    private boolean prepared = false;
    private TextView bottomTextView;
    private TelecomManager telecomManager;

    /**
     * Created on the constructing thread, so progress ticks run there. A leftover tick after stop
     * does nothing and does not repost, because both branches of refreshUi need a player.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick refreshes with skipTick false, so while playing the full panel keeps
     * reposting itself about once a second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            refreshUi(false);
        }
    };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion;
     * stop has already released the player.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            stop();
            return true;
        }
    };

    /**
     * Transient losses, ducking included, pause and set pausedByFocus, so pause keeps focus and a
     * later gain resumes. Permanent loss stops and releases the player. A gain with no
     * focus-caused pause changes nothing.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            pausedByFocus = 1;
                            pause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            stop();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (pausedByFocus == 1) {
                                resume();
                                pausedByFocus = 0;
                            }
                            break;
                    }
                }
            };

    /**
     * Full-panel variant: wires the play button and the seek bar. The play click toggles: no
     * player starts playback, a playing player pauses, and otherwise resume runs, which does
     * nothing while the player is still preparing.
     */
    public PlayerController(Context context, PlayerPanel playerPanel, View playButton, Button markButton, TextView statusView, TextView bottomTextView) {
        this.appContext = context.getApplicationContext();
        this.context = context;
        this.playerPanel = playerPanel;
        this.playButton = playButton;
        this.markButton = markButton;
        this.statusView = statusView;
        this.bottomTextView = bottomTextView;
        telecomManager = (TelecomManager) this.context.getSystemService(Context.TELECOM_SERVICE);
        this.playerPanel.setPlayerButtonClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {
                // The cached talking flag is compared with TelecomManager and updated only when
                // they differ, then read again below. Without a telecom service the cached flag
                // alone decides.
                boolean inCall = RecorderUtils.isTalking();
                boolean isInCall = false;
                if (null != telecomManager) {
                    isInCall = telecomManager.isInCall();
                    if(isInCall != inCall){
                        RecorderUtils.setTalking(telecomManager.isInCall());
                    }
                }
                if (RecorderUtils.isTalking()) {
                    Toast.makeText(context, context.getString(R.string.talking), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (mediaPlayer == null) {
                        play();
                    } else if (mediaPlayer.isPlaying()) {
                        pause();
                    } else {
                        resume();
                    }
                }
            }
        }, playButton);
        this.playerPanel.setPlayerSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is treated as a percentage of the duration: progress 25 with a 200000
                // ms item gives pos 50000. The queued tick is removed first, and seek with
                // fromUser true calls refreshUi(false), which may post a new one.
                if (fromUser){
                    handler.removeCallbacks(progressUpdater);
                    if(currentItem != null) {
                        int pos = (int) (progress / 100f * currentItem.getDuration());
                        seek(pos, fromUser);
                        playerPanel.setCurrentTimeVisible(true);
                    }
                }else{
                    // Changes not made by the user, such as those from refreshUi, hide the
                    // current-time label.
                    playerPanel.setCurrentTimeVisible(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When there is no player, or it is still preparing, letting go of the thumb
                // starts playback at the dropped position. stop inside startPlayback discards a
                // preparation in flight. A prepared player was already moved in onProgressChanged.
                if (mediaPlayer == null || !prepared) {
                    int pos = (int) (seekBar.getProgress() / 100f * currentItem.getDuration());
                    startPlayback(pos);
                }
            }
        });
    }

    /**
     * List-row variant: only the seek bar is wired here, so play and pause come from the caller,
     * and no in-call check is made.
     */
    public PlayerController(Context context, ListPlayPanel listPlayPanel, View playButton){
        this.appContext = context.getApplicationContext();
        this.context = context;
        this.listPanel = listPlayPanel;
        this.playButton = playButton;
        this.listPanel.setPlayerSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser){
                    handler.removeCallbacks(progressUpdater);

                    // Same percentage mapping as the full panel, with no current-time label to
                    // show.
                    int pos = (int)(progress / 100f * currentItem.getDuration());
                    seek(pos, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer == null || !prepared) {
                    int pos = (int) (seekBar.getProgress() / 100f * currentItem.getDuration());
                    startPlayback(pos);
                }
            }
        });
    }

    /**
     * Uses listPanel, which only the second constructor sets.
     */
    public void updateStatus(boolean playing) {
        listPanel.updatePlayerStatus(playing, playButton);
    }

    public boolean isIdle() {
        return mediaPlayer == null;
    }

    /**
     * Null or any non-MediaItem item is never current; otherwise MediaItem.equals decides.
     */
    public boolean isCurrent(BaseListItem item) {
        if (item instanceof MediaItem) {
            return item.equals(currentItem);
        }
        return false;
    }

    /**
     * Unlike setItem, this neither resets the display nor touches the player; refreshUi shows the
     * new title against any existing player's position.
     */
    public void showItem(MediaItem item) {
        currentItem = item;
        refreshUi(false);
    }

    /**
     * False while the player is still preparing, even if prepareAsync has been called.
     */
    public boolean isPlaying() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * A seekPos of -1 starts from the beginning; any other value is handed to
     * SeekOnPreparedListener, which seeks right after starting.
     */
    private void startPlayback(int seekPos) {
        // Releases any earlier player first, one still preparing included.
        stop(); // release previous running instance
        if (currentItem == null) {
            return;
        }
        // check for file
        if (!RecorderUtils.fileExists(currentItem.getPath())) {
            showFileNotFoundDialog();
            resetDisplay();
        } else {
            if( playerPanel != null) {
                playerPanel.setVisibility(View.VISIBLE);
            }
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(currentItem.getPath());
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(errorListener);
                // The prepared callback that carries the seek position; it performs the focus
                // request and start once preparation ends.
                mediaPlayer.setOnPreparedListener(new SeekOnPreparedListener(seekPos));
                // Cleared before prepareAsync so every call made during preparation sees an
                // unprepared player.
                prepared = false;
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // After a failed setDataSource the player is released and the reference dropped,
                // so isIdle reports true again and the next click retries play().
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }

            // The list panel shows playing at once, before preparation has finished.
            refreshUi(false);
            if(listPanel != null){
                listPanel.updatePlayerStatus(true, playButton);
            }
        }
    }

    public MediaItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Milliseconds into the track, or -1 when idle or still preparing.
     */
    public int getPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public void play() {
        startPlayback(-1);
    }

    /**
     * A pause from the user gives up audio focus, but a pause caused by focus loss keeps the focus
     * listener registered, so AUDIOFOCUS_GAIN can resume playback.
     */
    public void pause() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.pause();
            refreshUi(false);
            if(listPanel != null){
                listPanel.updatePlayerStatus(false, playButton);
            }
            if (pausedByFocus == 0) {
                abandonAudioFocus();
            }
        }
    }

    /**
     * Ignored until prepared; drags made earlier are handled by onStopTrackingTouch.
     */
    public void seek(int position, boolean fromUser){
        if(mediaPlayer != null && prepared){
            mediaPlayer.seekTo(position);
            // refreshUi is called with true for a programmatic seek, so the full panel does not
            // queue a second tick. User seeks may post one.
            refreshUi(!fromUser);
        }
    }


    /**
     * Requests focus on every resume; if it is denied, the player is stopped and released rather
     * than left paused.
     */
    public void resume() {
        if (mediaPlayer != null && prepared) {
            int focusResult = requestAudioFocus();
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != focusResult) {
                if (Log.isLoggable("Player", Log.DEBUG)) {
                    Log.d("Player", "requestAudioFocus failed!");
                }
                stop();
                return;
            } else {
                pausedByFocus = 0;
                mediaPlayer.start();
                refreshUi(false);
                if(listPanel != null){
                    listPanel.updatePlayerStatus(true, playButton);
                }
            }
        }
    }

    /**
     * Afterwards isIdle is true; the display is reset only when a player existed.
     */
    public void stop() {
        // Focus is always given up, even when no player exists to stop.
        abandonAudioFocus();
        pausedByFocus = 0;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
            }
            // A player that is still preparing, or failed to, is released without stop().
            if (prepared) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            resetDisplay();
        }
    }

    /**
     * Stops and hides but keeps currentItem, unlike clear.
     */
    public void release() {
        stop();
        hidePanel();
    }

    /**
     * The item's status becomes NONE so the list no longer marks it.
     */
    protected void hidePanel() {
        if (currentItem != null){
            currentItem.setPlayStatus(MediaItem.PlayStatus.NONE);
        }

        if(playerPanel != null){
            playerPanel.setVisibility(View.GONE);
        }
    }
    public View getPanel(){
        return playerPanel;
    }

    public void clear() {
        stop();
        currentItem = null;
        hidePanel();
    }

    /**
     * Puts the item at position 0 with PAUSE status and gives the full panel its disabled mark and
     * bottom-text look.
     */
    private void resetDisplay() {
        // Also removes the recording service's background notification; this runs after every stop
        // or item change while an item is selected.
        if (currentItem != null) {
            RecordServiceClient.removeNotification();
            currentItem.setPlayStatus(MediaItem.PlayStatus.PAUSE);
            if(playerPanel != null) {
                playerPanel.updateTitle(currentItem.getTitle());
                playerPanel.updateProgress(0, currentItem.getDuration());
                playerPanel.updatePlayerStatus(false, playButton, statusView);
                markButton.setBackgroundResource(R.drawable.player_pannel_mark_disable);
                bottomTextView.setTextColor(ContextCompat.getColor(appContext, R.color.bottom_text_unenable));
            }

            if(listPanel != null){
                listPanel.updateProgress(0, currentItem.getDuration());
                listPanel.updatePlayerStatus(false, playButton);
            }
        }
    }

    /**
     * Needs currentItem whenever a player exists, which startPlayback ensures before creating one
     * and clear keeps by stopping before nulling it. skipTick affects only the full panel; the
     * list branch posts a tick on every call while playing.
     */
    private void refreshUi(boolean skipTick) {
        if (playerPanel != null && mediaPlayer != null) {
            playerPanel.updateTitle(currentItem.getTitle());
            playerPanel.updateProgress(mediaPlayer.getCurrentPosition(), currentItem.getDuration());
            boolean isPlaying = mediaPlayer.isPlaying();

            playerPanel.updatePlayerStatus(isPlaying, playButton, statusView);
            markButton.setBackgroundResource(R.drawable.playpannel_mark_background);
            bottomTextView.setTextColor(ContextCompat.getColor(appContext, R.color.bottom_text_enable));
            if (isPlaying) {
                // Ticks repost themselves from this branch, and manual refreshes add
                // another tick each time they are called while playing.
                if (!skipTick) {
                    handler.postDelayed(progressUpdater, 1000);
                }
                currentItem.setPlayStatus(MediaItem.PlayStatus.PLAYING);
            } else {
                currentItem.setPlayStatus(MediaItem.PlayStatus.PAUSE);
            }
        }

        if(listPanel != null && mediaPlayer != null){
            listPanel.updateProgress(mediaPlayer.getCurrentPosition(), currentItem.getDuration());
            if(mediaPlayer.isPlaying()){
                handler.postDelayed(progressUpdater, 1000);
                currentItem.setPlayStatus(MediaItem.PlayStatus.PLAYING);
            }else{
                currentItem.setPlayStatus(MediaItem.PlayStatus.PAUSE);
            }
        }
    }

    /**
     * A single OK button that only dismisses; playback is not retried.
     */
    private void showFileNotFoundDialog() {
        QkAlertDialog.QkAlertDialogBuilder builder = new QkAlertDialog.QkAlertDialogBuilder(context);
        builder.setMessage(context.getString(R.string.file_not_exist));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(R.string.button_ok, listener);
        QkAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Long-term focus on the music stream; the same listener object is passed to abandonAudioFocus
     * so the request is matched.
     */
    private int requestAudioFocus() {
        final AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        return am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus() {
        final AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(focusListener);
    }

    /**
     * At the end of the track the player is released and the display returns to zero, so the next
     * click starts over through play().
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
    }

    /**
     * Prepared callback carrying a seek target. A drag to 50% of a 200000 ms item gives
     * seekPosition 100000; playback starts at 0 and then jumps to 100000.
     */
    private class SeekOnPreparedListener implements MediaPlayer.OnPreparedListener{
        private int seekPosition = -1;

        public SeekOnPreparedListener(int pos){
            seekPosition = pos;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Does nothing once the controller no longer holds a player; a focus denial stops and
            // releases it.
            if(PlayerController.this.mediaPlayer != null){
                final int focusResult = requestAudioFocus();
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != focusResult) {
                    if (Log.isLoggable("Player", Log.DEBUG)) {
                        Log.d("Player", "requestAudioFocus failed!");
                    }
                    stop();
                    return;
                } else {
                    PlayerController.this.prepared = true;
                    PlayerController.this.mediaPlayer.start();
                    if(seekPosition != -1){
                        PlayerController.this.mediaPlayer.seekTo(seekPosition);
                    }
                    refreshUi(false);

                }
            }
        }
    }

    /**
     * Same focus-and-start steps as SeekOnPreparedListener, without a seek.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if(this.mediaPlayer != null){
            final int focusResult = requestAudioFocus();
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != focusResult) {
                if (Log.isLoggable("Player", Log.DEBUG)) {
                    Log.d("Player", "requestAudioFocus failed!");
                }
                stop();
                return;
            } else {
                prepared = true;
                this.mediaPlayer.start();
                refreshUi(false);
            }
        }
    }

    /**
     * The old item's status becomes NONE and the new one is shown at zero; a player that exists is
     * left as it is.
     */
    public void setItem(MediaItem mediaItem) {
        if (currentItem != null) {
            currentItem.setPlayStatus(MediaItem.PlayStatus.NONE);
        }

        currentItem = mediaItem;

        resetDisplay();
    }

    /**
     * Hands the marks to whichever panel this controller drives.
     */
    public void setMarkTimeList(ArrayList<MarkTimeBean> markList) {
        if(playerPanel != null){
            playerPanel.setMarkTimeList(markList);
        }
        if (listPanel != null){
            listPanel.setMarkTimeList(markList);
        }
    }
}
