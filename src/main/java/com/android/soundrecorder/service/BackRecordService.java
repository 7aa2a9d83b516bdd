/*
 * Bound service that owns a RecorderEngine and exposes it through an AIDL binder whose calls
 * mostly forward straight to the engine. While the engine state is non-zero, showNotification
 * moves the service to the foreground and starts a timer that sends MSG_UPDATE_NOTIFICATION to a
 * handler each second, which rebuilds the recording notification. cancelNotification ends that
 * cycle, leaves the foreground and clears isBackRuns, which stopRecording reads to pick its toast.
 * onDestroy stops the engine, the timer and the foreground state and then kills its own process.
 */
package com.android.soundrecorder.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.soundrecorder.RecorderEngine;
import com.android.soundrecorder.util.AppInitializer;
import com.android.soundrecorder.util.RecordConfig;
import com.android.soundrecorder.util.SettingsPrefs;
import com.android.soundrecorder.util.StatusBarHelper;
import com.dalrira.android.soundrecorder.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackRecordService extends Service {
    public NotificationManager notificationManager;
    private final String logTag = "BackRecordService";
    private final String logPrefix = "SoundRecord: BackRecordService ";
    private final IBinder binder = new RecordBinder(this);
    /**
     * True while the background notification cycle runs: set by showNotification, cleared by
     * cancelNotification. The handler and stopRecording both read it.
     */
    private boolean isBackRuns = false;
    private Context appContext;
    private NotificationBuilder notificationBuilder = null;
    private RecorderEngine recorder = null;
    /**
     * Doubles as the notification id passed to startForeground, so every foreground notification
     * from this service replaces the previous one.
     */
    private final int MSG_UPDATE_NOTIFICATION = 3;
    private final int MSG_STOPPED = 4;
    /**
     * Used as both the first delay and the period of the notification timer.
     */
    private final int UPDATE_INTERVAL_MS = 1000;
    private final int MSG_STOP_RECORDER = 5;
    private final int MSG_RUN_BACKGROUND = 6;
    private final int MSG_FILE_SAVED = 7;
    /**
     * One Timer for the service's life; tasks come and go, and the timer is cancelled only in
     * onDestroy.
     */
    private Timer timer = new Timer();
    private TimerTask notifyTask;
    /**
     * Elapsed time saved at pause and passed to the notification builder on each rebuild.
     */
    private long recordedTime = 0;
    /**
     * Timer tasks run on the Timer's own thread and send messages here, so startForeground and the
     * toasts run on the handler's thread.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MSG_UPDATE_NOTIFICATION:
                    // Messages still queued after cancelNotification do nothing, because it clears
                    // isBackRuns first. removeMessages drops duplicate updates waiting behind this
                    // one.
                    if (isBackRuns) {
                        removeMessages(MSG_UPDATE_NOTIFICATION);
                        if (notificationBuilder != null) {
                            // If no running process has this exact name, the service stops itself
                            // but still posts the notification in this pass.
                            if (!isProcessRunning("com.dalrira.android.soundrecorder")) {
                                BackRecordService.this.stopSelf();
                                Log.d(logTag, "QH_SoundRecord stopSelf ");
                            }
                            if (isBackRuns) {
                                startForeground(MSG_UPDATE_NOTIFICATION, notificationBuilder.createRecordingNotification(recorder, recordedTime));
                                if (!isBackRuns) {
                                    BackRecordService.this.cancelNotification();
                                }
                            }
                        }
                    }
                    break;
                case MSG_STOP_RECORDER:
                    Toast toast = Toast.makeText(appContext, getResources().getString(R.string.stop_recorder), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 20);
                    toast.show();
                    Log.d(logTag, "QH_SoundRecord STOP_RECORDER ");
                    break;
                case MSG_FILE_SAVED:
                    Toast toast1 = Toast.makeText(appContext, appContext.getResources().getString(R.string.file_is_saved), Toast.LENGTH_SHORT);
                    toast1.setGravity(Gravity.BOTTOM, 0, 20);
                    toast1.show();
                    Log.d(logTag, "QH_SoundRecord FILE_SAVED ");
                    break;
                case MSG_RUN_BACKGROUND:
                    Log.d(logTag, "QH_SoundRecord RUN_BACKGROUND show");
                    Toast toast2 = Toast.makeText(appContext, getResources().getString(R.string.recorder_run_background), Toast.LENGTH_SHORT);
                    toast2.setGravity(Gravity.BOTTOM, 0, 20);
                    toast2.show();
                    Log.d(logTag, "QH_SoundRecord RUN_BACKGROUND ");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each binder method forwards to the service method of the same name.
     */
    static class RecordBinder extends IBackRecordService.Stub {

        /**
         * Weak, so the binder held by clients does not keep the service from being collected.
         */
        WeakReference<BackRecordService> serviceRef;

        RecordBinder(BackRecordService service) {
            serviceRef = new WeakReference<BackRecordService>(service);
        }

        @Override
        public void cancelNotification() {
            serviceRef.get().cancelNotification();
        }

        @Override
        public void showNotification() {
            serviceRef.get().showNotification();
        }

        @Override
        public void resumeRecording() {
            serviceRef.get().resumeRecording();
        }

        @Override
        public void pauseRecording() {
            serviceRef.get().pauseRecording();
        }

        @Override
        public int getRecordingState() {
            return serviceRef.get().getRecordingState();
        }

        @Override
        public String stopRecording() {
            return serviceRef.get().stopRecording();
        }

        @Override
        public int getMaxAmplitude() {
            return serviceRef.get().getMaxAmplitude();
        }

        /**
         * Every binder method has the same single-forward form; none adds checks of its own.
         */
        @Override
        public long getElapsedTime() throws RemoteException {
            return serviceRef.get().getElapsedTime();
        }

        @Override
        public int getOwnerId() throws RemoteException {
            return serviceRef.get().getOwnerId();
        }

        @Override
        public void resetRecording() throws RemoteException {
            serviceRef.get().resetRecording();
        }

        @Override
        public int getElapsedMillis() throws RemoteException {
            return serviceRef.get().getElapsedMillis();
        }

        @Override
        public String getRecordPath() throws RemoteException {
            return serviceRef.get().getRecordPath();
        }

        @Override
        public void forgetRecording() throws RemoteException {
            serviceRef.get().forgetRecording();
        }

        @Override
        public void deleteRecording() throws RemoteException {
            serviceRef.get().deleteRecording();
        }

        @Override
        public long getRecordedLength() throws RemoteException {
            return serviceRef.get().getRecordedLength();
        }

        @Override
        public int getElapsedSeconds() throws RemoteException {
            return serviceRef.get().getElapsedSeconds();
        }

        @Override
        public void removeNotification() throws RemoteException {
            serviceRef.get().removeNotification();
        }

        @Override
        public void startForegroundNotification() throws RemoteException {
            serviceRef.get().startForegroundNotification();
        }

        @Override
        public void setRecordName(String name) throws RemoteException {
            serviceRef.get().setRecordName(name);
        }

        @Override
        public void setMaxDuration(int duration) throws RemoteException {
            serviceRef.get().setMaxDuration(duration);
        }

        @Override
        public void setRecordFolder(String folder) throws RemoteException {
            serviceRef.get().setRecordFolder(folder);
        }

        @Override
        public void initialize() {
            serviceRef.get().initialize();
        }

        @Override
        public void startRecording(boolean isAMR,int source) {
            serviceRef.get().startRecording(isAMR,source);
        }

        @Override
        public void setOwnerId(int ownerId) throws RemoteException {
            serviceRef.get().setOwnerId(ownerId);
        }
    }

    // passed to the recorder whenever a recording is started
    int audioSource = MediaRecorder.AudioSource.MIC;
    public void setOwnerId(int ownerId) {
        recorder.setOwnerId(ownerId);
    }
    private void setRecordName(String name) {
        recorder.setRecordName(name);
    }

    private void setMaxDuration(int seconds) {
        recorder.setMaxDuration(seconds);
    }

    private void setRecordFolder(String folder) {
        recorder.setRecordFolder(folder);
    }

    /**
     * Exact match on process names from getRunningAppProcesses; logs and returns false when none
     * match.
     */
    private boolean isProcessRunning(String processName) {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
            if (processName.equals(appProcess.processName)) {
                return true;
            }
        }
        Log.d(logTag, processName + " is not running");
        return false;
    }

    private int getElapsedSeconds() {
        return recorder.getElapsedSeconds();
    }

    private long getRecordedLength() {
        return recorder.getRecordedLength();
    }

    private void deleteRecording() {
        recorder.deleteRecording();
    }

    private void forgetRecording() {
        recorder.forgetRecording();
    }

    /**
     * Returns an empty string rather than null when the engine has no file.
     */
    private String getRecordPath() {
        String path = "";
        if (recorder.getRecordFile() != null) {
            path = recorder.getRecordFile().getPath();
        }
        return path;
    }

    private int getElapsedMillis() {
        return recorder.getElapsedMillis();
    }

    private void resetRecording() {
        recorder.resetRecording();
    }

    /**
     * Cancels only the task, because the Timer is reused; a new task is built next time since
     * notifyTask is nulled. On Android O and later the status-bar hint is also cleared, and all of
     * the app's notifications are cancelled, not only the foreground one.
     */
    public void cancelNotification() {
        Log.d(logTag, "canselNotification isBackRuns = " + isBackRuns);
        if (notifyTask != null) {
            notifyTask.cancel();
            notifyTask = null;

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatusBarHelper.setStatusBarHint(getApplicationContext(), false, "");
        }
        uiHandler.removeCallbacksAndMessages(MSG_UPDATE_NOTIFICATION);

        isBackRuns = false;
        stopForeground(true);
        notificationManager.cancelAll();
    }

    /**
     * Format comes from the "formate" setting; a missing setting (-1) becomes 0, and isAMR forces
     * 1. Then 0 gives AAC in ADTS at 48 kHz, mono, 256000 bps, ".aac"; 1 gives AMR-NB at 8 kHz,
     * mono, ".amr"; 2 gives 3GPP with AMR-NB, leaving rate and channels to the engine; any other
     * value falls back to the AMR case.
     */
    public void startRecording(boolean isAMR,int source) {
        int format = SettingsPrefs.getSetting(getApplicationContext(), "formate", -1);
        if (format == -1) {
            format = 0;
        }
        Log.d(logTag, "startRecording = " + format);
        if (isAMR){
            format = 1;
            Log.d(logTag, "startRecording 333= " + format);
        }

        switch (format) {
            case 1:
                recorder.setChannelCount(1);
                recorder.setSampleRate(8000);
                recorder.startRecording(MediaRecorder.OutputFormat.AMR_NB, ".amr", this, audioSource
                        , MediaRecorder.AudioEncoder.AMR_NB);
                Log.d(logTag, "amr ");
                break;

            case 0:
                recorder.setBitRate(256000);
                recorder.setSampleRate(48000);
                recorder.setChannelCount(1);
                recorder.startRecording(MediaRecorder.OutputFormat.AAC_ADTS, ".aac", this, audioSource
                        , MediaRecorder.AudioEncoder.AAC);
                Log.d(logTag, "aac ");
                break;

            case 2:
                recorder.startRecording(MediaRecorder.OutputFormat.THREE_GPP, ".3gpp", this, audioSource
                        , MediaRecorder.AudioEncoder.AMR_NB);
                Log.d(logTag, "3gpp ");
                break;
            default:
                recorder.setChannelCount(1);
                recorder.setSampleRate(8000);
                recorder.startRecording(MediaRecorder.OutputFormat.AMR_NB, ".amr", this, audioSource
                        , MediaRecorder.AudioEncoder.AMR_NB);
                break;
        }
    }

    /**
     * Returns early when the engine is idle (state 0) or the cycle is already running. The first
     * notification is posted at once; the timer repeats it after 1000 ms and then every 1000 ms. A
     * fresh task is needed per cycle because a cancelled TimerTask cannot be scheduled again.
     */
    public void showNotification() {
        Log.d(logTag, "showNotification isBackRuns = " + isBackRuns
                + ",state = " + recorder.getState());
        if (recorder.getState() == 0 || isBackRuns) {
            Log.d(logTag, "showNotification return!");
            return;
        }
        isBackRuns = true;
        startForeground(MSG_UPDATE_NOTIFICATION,
                notificationBuilder.createRecordingNotification(recorder, recordedTime));
        if (notifyTask == null) {
            notifyTask = new TimerTask() {
                @Override
                public void run() {
                    // Once the engine goes idle, the next tick ends the whole cycle from the timer
                    // thread.
                    if (recorder != null
                            && recorder.getState() != 0) {
                        uiHandler.sendEmptyMessage(MSG_UPDATE_NOTIFICATION);
                    } else {
                        BackRecordService.this.cancelNotification();
                    }
                }
            };
        }
        timer.schedule(notifyTask, UPDATE_INTERVAL_MS, UPDATE_INTERVAL_MS);
        uiHandler.sendEmptyMessage(MSG_RUN_BACKGROUND);
    }

    public void removeNotification() {
        // Also ends the background timer and its flag, so no later tick shows it again.
        cancelNotification();
    }

    /**
     * Uses the same id, so it replaces any recording notification, but it neither sets isBackRuns
     * nor starts the timer.
     */
    public void startForegroundNotification() {
        startForeground(MSG_UPDATE_NOTIFICATION, notificationBuilder.createNotification());
    }

    public void resumeRecording() {
        recorder.resumeRecording();
    }

    /**
     * The time is captured after pausing, so the notification reflects the paused length.
     */
    public void pauseRecording() {
        recorder.pauseRecording();
        recordedTime = recorder.getElapsedTime();
    }

    /**
     * Acts only while the engine is active: the toast reports stopping from the background or a
     * saved file, then the notification cycle ends. Returns null in every case; the path is
     * available from getRecordPath.
     */
    public String stopRecording() {
        Log.d(logTag, "stopRecording ");
        if (recorder.getState() != 0) {
            recorder.stopRecording();
            if (isBackRuns) {
                Log.d(logTag, "stopRecording 1 isBackRuns "+isBackRuns);
                uiHandler.sendEmptyMessage(MSG_STOP_RECORDER);
            }else{
                Log.d(logTag, "mHandler send FILE_SAVED");
                uiHandler.sendEmptyMessage(MSG_FILE_SAVED);
            }
            cancelNotification();
        }
        return null;
    }

    public int getRecordingState() {
        return recorder.getState();
    }

    public int getMaxAmplitude() {
        return recorder.getMaxAmplitude();
    }

    public long getElapsedTime() {
        return recorder.getElapsedTime();
    }

    public void initialize() {
        recorder.initialize();
    }

    public int getOwnerId() {
        return recorder.getOwnerId();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Config loading decides whether AppInitializer runs. On Android O and later a low-importance
     * channel "channel_1" is registered before any notification is built. The builder and engine
     * are created once per service instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
        if (RecordConfig.loadConfig()) {
            AppInitializer.init();
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_1", "soundrecord_notification", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationBuilder(appContext);
        }

        if (recorder == null) {
            recorder = new RecorderEngine(appContext);
        }
        Log.d(logTag, logPrefix + "onCreate()");
    }

    /**
     * Order matters: the notification is cancelled while the builder still exists, the engine is
     * stopped, the task and timer are cancelled, and the foreground is left. Killing the process
     * ends everything else running in it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (notificationBuilder != null) {
            cancelNotification();
            notificationBuilder = null;
        }

        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }
        if (notifyTask != null) {
            notifyTask.cancel();
            notifyTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        Log.d(logTag, logPrefix + "onDestroy()");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * START_NOT_STICKY: if the system kills the service, it is not recreated without a new start
     * request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

}
