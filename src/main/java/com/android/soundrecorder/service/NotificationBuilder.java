/*
 * Builds the recording service's ongoing notifications. Both come from one builder with the same
 * title, a fixed microphone icon, no time stamp and a tap that starts QH_SoundRecorder as a
 * launcher entry would; only the content text differs. The recording notification reads the
 * engine's state and elapsed seconds, while the other shows a fixed running-in-background text.
 */
package com.android.soundrecorder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.soundrecorder.RecorderEngine;
import com.android.soundrecorder.util.RecorderUtils;
import com.dalrira.android.soundrecorder.QH_SoundRecorder;
import com.dalrira.android.soundrecorder.R;

/**
 * The service's foreground notifications, on channel "channel_1"; a tap brings the record screen
 * back the way the launcher does.
 */
public class NotificationBuilder {
    private final Context context;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    /** Shows recording or paused and the time recorded; recordedTime (s) is the length kept at the last pause. */
    public Notification createRecordingNotification(RecorderEngine engine, long recordedTime) {
        boolean recording = engine.getState() == 1;
        // While the engine is recording, its live length is used; in any other state the caller's
        // recordedTime is shown, so 75 is shown as formatTime(75).
        long seconds = recording ? engine.getElapsedSeconds() : recordedTime;
        String state = context.getString(recording ? R.string.record_notification_recording
                : R.string.record_notification_paused);
        return builder().setContentText(state + "  " + RecorderUtils.formatTime(context, seconds)).build();
    }

    public Notification createNotification() {
        return builder().setContentText(context.getString(R.string.recorder_run_background)).build();
    }

    private Notification.Builder builder() {
        Intent intent = new Intent(context, QH_SoundRecorder.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent,
        // updating its extras; FLAG_IMMUTABLE is the mutability flag that Android 12 and later
        // require to be stated.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Channel constructors exist only from Android 8 (O); earlier versions use the constructor
        // without a channel. From O on, the notification appears only if a channel with this id
        // exists.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "channel_1") : new Notification.Builder(context);
        // setOngoing stops the user from swiping the notification away, and setShowWhen(false)
        // hides its time stamp.
        return builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(contentIntent).setOngoing(true).setShowWhen(false);
    }
}
