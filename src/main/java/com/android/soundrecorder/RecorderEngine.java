package com.android.soundrecorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.soundrecorder.util.RecorderUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The recorder behind BackRecordService, with the names its binder and the client use. The screen
 * is told what happens by broadcasts (RecorderUtils actions) carrying the owner id as "taskID".
 */
public class RecorderEngine {
    /** Implemented by the record screen; the broadcasts land on these. */
    public interface Listener {
        void onSaveRequested();
        void onStateChanged(int state);
        void onRecordEvent(int what, int extra);
        void onError(int error);
    }

    private static final String TAG = "RecorderEngine";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private File sampleFile;
    private String folder;
    private String extension = "";
    // 0 idle, 1 recording, 2 paused
    private int state = 0;
    /**
     * Stays -1 until setOwnerId is called, and every broadcast carries it as "taskID".
     */
    private int ownerId = -1;
    private int maxSeconds = 0;
    /**
     * These apply to the next startRecording only, which sets all three back to 0 once it has
     * tried to start. A value of 0 leaves the recorder's own default.
     */
    private int channels, sampleRate, bitRate;
    // Length recorded before the running part, and when the running part began.
    private long keptMs;
    private long segmentStart;

    // Sends the max-duration info once the recorded length reaches setMaxDuration's limit.
    private final Runnable limitCheck = new Runnable() {
        @Override
        public void run() {
            // The time left is measured from the recorded length, so pauses do not count. For
            // example, a 60 s limit with 45 000 ms recorded waits another 15 000 ms.
            long left = maxSeconds * 1000L - lengthMs();
            // A run left over from before a pause or stop does nothing.
            if (state != 1) {
                return;
            }
            if (left > 0) {
                handler.postDelayed(this, left);
            } else {
                // This only reports the limit. The recorder keeps running, and the check is not
                // posted again.
                send(RecorderUtils.recordInfoAction, null, 0);
            }
        }
    };

    public RecorderEngine(Context context) {
        this.context = context;
    }

    /** Stores the owner (task) id sent with every broadcast. */
    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    /** The owner id given to setOwnerId. */
    public int getOwnerId() {
        return ownerId;
    }

    /** The folder new recordings go in. */
    public void setRecordFolder(String folder) {
        this.folder = folder;
    }

    /** The sample is now name + its extension in the same folder. */
    public void setRecordName(String name) {
        // There is nothing to rename before a start or after the sample was forgotten.
        if (sampleFile == null) {
            return;
        }
        // The extension is the one given to the last startRecording.
        File file = new File(sampleFile.getParentFile(), name + extension);
        // The file is moved only when the old one exists and the new name is free.
        if (sampleFile.exists() && !file.exists()) {
            sampleFile.renameTo(file);
        }
        sampleFile = file;
    }

    /** The maximum duration in seconds; 0 means none. */
    public void setMaxDuration(int seconds) {
        maxSeconds = seconds;
    }

    public void setChannelCount(int channels) {
        this.channels = channels;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * Records a new file in the setRecordFolder folder; the channel count, sample rate and bit rate set
     * before apply to this recording only.
     */
    public void startRecording(int outputFormat, String extension, Context ctx, int audioSource, int audioEncoder) {
        this.extension = extension;
        // This is cleared first so that a failed start leaves no sample behind.
        sampleFile = null;
        keptMs = 0;
        File dir = new File(folder);
        dir.mkdirs();
        // The name has one-second resolution, so starts within the same second get a "_1", "_2",
        // ... suffix before the extension.
        String base = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, base + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + extension);
        }
        try {
            // Creating the file reserves the chosen name. If that fails, error 1 is sent and no
            // recorder is made.
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "can't create " + file, e);
            sendError(1);
            return;
        }
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and options, then
            // output file, then prepare.
            recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(outputFormat);
            recorder.setAudioEncoder(audioEncoder);
            if (channels > 0) {
                recorder.setAudioChannels(channels);
            }
            if (sampleRate > 0) {
                recorder.setAudioSamplingRate(sampleRate);
            }
            if (bitRate > 0) {
                recorder.setAudioEncodingBitRate(bitRate);
            }
            recorder.setOutputFile(file.getPath());
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // An error while recording stops it, keeping the file and its length, and then
                    // reports error 5.
                    resetRecording();
                    sendError(5);
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't start", e);
            recorder.release();
            recorder = null;
            // The reserved, empty file is removed so that a failed start leaves nothing on disk.
            file.delete();
            // The microphone is held by a call (3), or the recorder failed (2).
            int mode = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getMode();
            sendError(mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION ? 3 : 2);
            return;
        } finally {
            // This runs whether the start succeeded or threw.
            channels = sampleRate = bitRate = 0;
        }
        // The sample is set only once recording has begun, so getRecordFile is null during the
        // start.
        sampleFile = file;
        segmentStart = SystemClock.elapsedRealtime();
        setState(1);
        if (maxSeconds > 0) {
            // The first check runs at once and then reschedules itself for the time left.
            handler.post(limitCheck);
        }
    }

    /** Pause. */
    public void pauseRecording() {
        if (state != 1) {
            return;
        }
        recorder.pause();
        handler.removeCallbacks(limitCheck);
        // The running part is banked here, so while paused lengthMs is just keptMs.
        keptMs += SystemClock.elapsedRealtime() - segmentStart;
        setState(2);
    }

    /** Resume after a pause. */
    public void resumeRecording() {
        if (state != 2) {
            return;
        }
        recorder.resume();
        // A new segment starts; keptMs already holds everything recorded before the pause.
        segmentStart = SystemClock.elapsedRealtime();
        setState(1);
        if (maxSeconds > 0) {
            handler.post(limitCheck);
        }
    }

    /** Stop, keeping the file and its length. */
    public void resetRecording() {
        if (state == 0) {
            return;
        }
        // stopRecorder must see state 1 to bank the running part, so the state is changed only
        // afterwards.
        stopRecorder();
        setState(0);
    }

    /** Stop, and ask the owner to save the recording. */
    public void stopRecording() {
        if (state == 0) {
            return;
        }
        resetRecording();
        // This is sent after the idle state broadcast, so the owner sees the stop before the save
        // request.
        send(RecorderUtils.recordSaveAction, null, 0);
    }

    /** Discard: stop if needed and delete the file. */
    public void deleteRecording() {
        // This works from any state; without a recorder only the limit check is removed.
        stopRecorder();
        if (sampleFile != null) {
            sampleFile.delete();
        }
        sampleFile = null;
        keptMs = 0;
        setState(0);
    }

    /** Forget the saved sample (the file stays). */
    public void forgetRecording() {
        // This does not stop a running recorder. initialize stops it first.
        sampleFile = null;
        keptMs = 0;
    }

    /** Back to a fresh idle engine: stop, then forget the sample. */
    public void initialize() {
        resetRecording();
        forgetRecording();
    }

    public int getState() {
        return state;
    }

    public File getRecordFile() {
        return sampleFile;
    }

    /** The sample's length in ms. */
    public long getRecordedLength() {
        return lengthMs();
    }

    /** The running time in ms. */
    public int getElapsedMillis() {
        // The cast to int wraps only past 2^31 ms, about 24.8 days.
        return (int) lengthMs();
    }

    /** The running time in seconds. */
    public int getElapsedSeconds() {
        return (int) (lengthMs() / 1000);
    }

    /** The sample's length so far in seconds. */
    public long getElapsedTime() {
        return lengthMs() / 1000;
    }

    /** The input level 0..32767 while recording. */
    public int getMaxAmplitude() {
        // Returns 0 when paused or idle without touching the recorder, which is null when idle.
        return state == 1 ? recorder.getMaxAmplitude() : 0;
    }

    private long lengthMs() {
        // For example, 30 000 ms kept plus a segment begun 5 000 ms ago gives 35 000 ms.
        return keptMs + (state == 1 ? SystemClock.elapsedRealtime() - segmentStart : 0);
    }

    private void stopRecorder() {
        // The limit check is removed first, so it cannot fire after the stop.
        handler.removeCallbacks(limitCheck);
        if (state == 1) {
            keptMs += SystemClock.elapsedRealtime() - segmentStart;
        }
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws when no valid data was recorded. The stop is still
                // finished, and the recorder released.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "stop failed", e);
            }
            recorder.release();
            recorder = null;
        }
    }

    private void setState(int newState) {
        // Only a real change is broadcast.
        if (state != newState) {
            state = newState;
            send(RecorderUtils.stateChangeAction, "state", newState);
        }
    }

    private void sendError(int error) {
        send(RecorderUtils.recordErrorAction, "error", error);
    }

    private void send(String action, String key, int value) {
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtra("taskID", ownerId);
        if (key != null) {
            intent.putExtra(key, value);
        }
        context.sendBroadcast(intent);
    }
}
