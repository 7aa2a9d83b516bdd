/*
 * Runs the recording screen: button clicks pass a permission check and reach handleClick, which
 * starts, pauses, resumes or resets a recording through the static RecordServiceClient calls for
 * this task. The service answers with broadcasts tagged by task id; registerServiceReceiver turns
 * them into serviceHandler messages, which reach onStateChanged, onError, onRecordEvent and
 * onSaveRequested, and most of these end in updateUi. updateUi reads the task's status (0 idle, 1
 * recording, 2 paused) to set the buttons, then runs the timer loop. Saving goes from
 * showSaveDialog or onSaveRequested into saveRecordingWithMarks or saveRecordingNamed, then
 * saveSample, which adds the file to the media store and sets the activity result. The mark list,
 * the error fields and the dialog flags are shared by all these paths. onCreate's background
 * thread registers the receivers and binds the service, and onDestroy waits for it.
 */
package com.dalrira.android.soundrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.soundrecorder.RecorderEngine;
import com.android.soundrecorder.RenameDialog;
import com.android.soundrecorder.SettingsActivity;
import com.android.soundrecorder.bean.MarkTimeBean;
import com.android.soundrecorder.filelist.FileListActivity;
import com.android.soundrecorder.mark.MarkMainListAdapter;
import com.android.soundrecorder.mark.RecyclerMarkAdapter;
import com.android.soundrecorder.util.AppInitializer;
import com.android.soundrecorder.util.FileOperations;
import com.android.soundrecorder.util.FileUtils;
import com.android.soundrecorder.util.NameValidator;
import com.android.soundrecorder.util.PermissionUtils;
import com.android.soundrecorder.util.RecordConfig;
import com.android.soundrecorder.util.RecordServiceClient;
import com.android.soundrecorder.util.RecorderUtils;
import com.android.soundrecorder.util.SettingsPrefs;
import com.android.soundrecorder.util.StatusBarHelper;
import com.android.soundrecorder.util.StorageSpaceMonitor;
import com.android.soundrecorder.util.StorageUtils;
import com.android.soundrecorder.util.TypefaceLoader;
import com.android.soundrecorder.view.ListLinearLayoutManager;
import com.android.soundrecorder.view.MySoundView;
import com.dalrira.android.app.QkAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Acts as its own click listener, as the engine listener whose four callbacks are also fed by
 * serviceHandler, and as the mark adapter's delete listener, which opens the mark rename dialog.
 */
public class QH_SoundRecorder extends Activity
        implements View.OnClickListener, RecorderEngine.Listener,
        MarkMainListAdapter.OnDeleteListener {

    /**
     * Static, so it is shared by every instance in the process. phoneStateListener reads it when a
     * call starts: a value of 2 anywhere in the table gives callState 2, otherwise a value of 1
     * gives 1, otherwise 0.
     */
    static Hashtable<Integer, Integer> recordStates = new Hashtable<>();
    /**
     * Static and shared like recordStates. handleClick compares it with
     * TelephonyManager.CALL_STATE_OFFHOOK to pick the uplink audio source, and the idle branch of
     * the phone listener compares it to restore the microphone.
     */
    static int callState = 0;
    private TelecomManager telecomManager;
    private RecyclerView markListView;
    /**
     * One list is shared with markAdapter, so every change to it must be followed by an adapter
     * notify call. initViews keeps an existing list, which lets marks survive a layout rebuild.
     */
    private ArrayList<MarkTimeBean> markTimes;
    private RecyclerMarkAdapter markAdapter;
    String timerFormat;
    Button stopButton;
    Button recordButton;
    Button listButton;
    private ImageView settingImage;
    private MySoundView soundView;
    private RenameDialog saveDialog;
    private RenameDialog renameMarkDialog;
    private FrameLayout markListContainer;
    private ImageView markImage;
    private TextView markLabel;
    private TextView recordLabel;
    private TextView stopLabel;
    InputMethodManager inputMethodManager;
    /**
     * Written by saveSample before its finally block reads it. True means the file already had a
     * media store entry, so no new uri is inserted and the save still counts as done.
     */
    private boolean inMediaStore = false;

    /**
     * Comes from the "exit_after_record" extra, which defaults to the pick-audio flag.
     * saveRecordingWithMarks finishes the activity when it is set.
     */
    private boolean exitAfterRecord = false;
    /**
     * True for ACTION_GET_CONTENT or when any size limit is passed in. It forces AMR output, binds
     * with serviceConnection, disables the list button, and makes onStop and onBackPressed save at
     * once rather than keep recording.
     */
    private boolean isGetContentAction = false;
    private SharedPreferences preferences;
    /**
     * updateUi disables the record button when this is false and storageType is 1. storageReceiver
     * sets it back to true when that storage is mounted.
     */
    private boolean recordEnabled = true;
    /**
     * Set from StorageUtils.getStorageType at each fresh start. Code here treats 0 as external
     * storage and 1 as a separately mounted storage, and the storage receivers branch on these two
     * values.
     */
    private int storageType = 0;
    private String recordFolderPath;
    StorageSpaceMonitor storageHelper;
    private TelephonyManager telephonyManager;
    private RecordServiceClient.ServiceBinding serviceBinding;
    /**
     * onDestroy joins this thread, so receivers registered on it can be unregistered only after it
     * has finished.
     */
    private Thread registerThread;// registers receivers and binds the service, see onCreate
    /**
     * Also guards showSaveDialog against building a second dialog, and tells onDestroy to save
     * under the dialog's typed name.
     */
    private boolean saveDialogShown = false;//is save Dialog showing?
    /**
     * Set by the stop button and read in updateUi's idle branch. In a pick-audio session it makes
     * the next idle update prompt for a save; it is then cleared.
     */
    private boolean stopRequested = false;//was the stop button pressed?
    /**
     * The first updateUi only resets the shown time to zero. Later calls start the timer loop
     * through updateRecordTimer.
     */
    private boolean firstUpdate = true;//is first update?
    /**
     * handleClick switches this to VOICE_UPLINK when a call is off hook. The phone listener
     * restores MIC once the call ends.
     */
    int audioSource = MediaRecorder.AudioSource.MIC;// Selected AudioSource
    /**
     * A MIME type. readIntentExtras can take it from the intent, onCreate forces AMR for
     * pick-audio, and saveSample can replace it from the "formate" setting before it passes it to
     * insertRecord.
     */
    String outputFormat = "audio/aac";
    boolean hasError = false;
    String errorMessage = null;
    /**
     * -1 means no byte limit. Any other value turns on pick-audio mode and makes handleClick give
     * the limit to storageHelper.
     */
    long maxFileSize = -1;
    /**
     * Created while the activity is constructed on the main thread, so the timer runnable runs on
     * the main thread and may touch views.
     */
    final Handler uiHandler = new Handler();
    Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            QH_SoundRecorder.this.updateRecordTimer();
        }

    };
    private BroadcastReceiver mediaReceiver = null;
    private IntentFilter mediaFilter = new IntentFilter();
    private IntentFilter shutdownFilter = new IntentFilter();

    /**
     * These are final fields with constant initializers, so they count as constant expressions and
     * can serve as switch labels in both handlers. Both handlers read these codes, and all of them
     * are distinct.
     */
    private final int messageStateChanged = 1;
    private final int messageError = 2;
    private final int messageStopRecord = 3;
    private final int messageSaveRequest = 4;
    private final int messageShowSettings = 5;
    private final int messageHideSettings = 6;
    private final String trueString = "true";
    private final String falseString = "false";

    /**
     * The idle branch of the phone listener resumes a paused recording only when this is set, and
     * clears it afterwards.
     */
    private boolean pausedByCall = false;
    /**
     * 1 after a landscape change. A change back to portrait resets it to 0 without rebuilding
     * views; other configuration changes rebuild the layout.
     */
    private int lastOrientation = 0;
    /**
     * Level from 0 to 1 shown by soundView. updateRecordTimer lets it rise at once but fall by at
     * most 0.3 per tick.
     */
    float smoothedSoundValue = 0;

    /**
     * Starts true and is cleared in onStop. It chooses between a prompt with a dialog and a silent
     * save in updateUi, onError and showSaveDialog.
     */
    private boolean isResumed = true;
    /**
     * When true, the save dialog's dismiss listener keeps the recording instead of discarding it.
     * The locale-change path sets it before dismissing; the dialog's buttons clear it.
     */
    private boolean dialogRenamePending = false;

    private BroadcastReceiver serviceReceiver = null;

    /**
     * Survives layout rebuilds, so initViews can give the new settings icon the visibility the
     * config decided.
     */
    private boolean settingsVisible = false;

    /**
     * All service events arrive here on the main thread.
     */
    private Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message carries its value in a Bundle under the key its sender used ("state" or
            // "error"). Reading a missing key gives 0.
            switch (msg.what) {
                case messageStateChanged: {
                    int state = msg.getData().getInt("state");
                    onStateChanged(state);
                    break;
                }
                case messageError: {
                    int error = msg.getData().getInt("error");
                    onError(error);
                    break;
                }
                case messageStopRecord:
                    // An info broadcast from the service is treated like reaching the maximum
                    // duration: the recording is reset and a save is offered.
                    onRecordEvent(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                    break;
                case messageSaveRequest:
                    onSaveRequested();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lets the registration thread change the settings icon, because these messages are handled on
     * the main thread. A show request in a pick-audio session is turned into a hide.
     */
    private Handler settingsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageShowSettings: {
                    if (isGetContentAction) {
                        settingImage.setVisibility(View.INVISIBLE);
                        settingsVisible = false;
                        break;
                    }
                    settingImage.setVisibility(View.VISIBLE);
                    settingsVisible = true;
                    break;
                }
                case messageHideSettings: {
                    settingImage.setVisibility(View.INVISIBLE);
                    settingsVisible = false;
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Listens for MEDIA_MOUNTED and MEDIA_UNMOUNTED on file uris. The branches are tried in order:
     * a mounted storage of the current type clears the error (type 1 also re-enables recording).
     * The last branch runs only when neither matched; there, mounted storage without space sets
     * the disk-space error.
     */
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (storageType == 0 && StorageUtils.isExternalStorageMounted()) {
                errorMessage = null;
                updateUi();
            } else if (storageType == 1 && StorageUtils.isStorageMounted(QH_SoundRecorder.this)) {
                errorMessage = null;
                recordEnabled = true;
                updateUi();
            } else if (StorageUtils.isStorageMounted(QH_SoundRecorder.this)
                    && !StorageUtils.hasSpace(QH_SoundRecorder.this, storageType)) {
                hasError = true;
                errorMessage = getResources().getString(R.string.Recorder_error_message_disk_space);
                updateUi();
            }
        }
    };

    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("QH_SoundRecorder", "onReceive " + action);
            // On shutdown any recorded length is saved without a toast, after a running or paused
            // recording is reset. With zero length only a running recording is reset, and
            // saveSample then deletes the empty file.
            if (action.equals(Intent.ACTION_SHUTDOWN)) {
                if (RecordServiceClient.getElapsedTime() > 0) {
                    Log.i("QH_SoundRecorder", "onReceive saveSample");
                    if (RecordServiceClient.getStatusFor(getTaskId()) == 1
                            || RecordServiceClient.getStatusFor(getTaskId()) == 2) {
                        RecordServiceClient.resetRecording();
                    }
                    saveSample(false, markTimes);
                } else if (RecordServiceClient.getStatusFor(getTaskId()) == 1) {
                    RecordServiceClient.resetRecording();
                    saveSample(false, markTimes);
                }
            } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                if (RecordServiceClient.getStatusFor(getTaskId()) == 0
                        && RecordServiceClient.getElapsedTime() > 0 && saveDialog != null
                        && saveDialogShown) {
                    dialogRenamePending = true;
                    saveDialog.dismiss();
                    saveDialogShown = false;
                }
                if (renameMarkDialog != null) {
                    renameMarkDialog.dismiss();
                }
            }
        }
    };

    /**
     * Runs on call state changes. When a call ends it restores the microphone source and clears
     * the talking flag, and it resumes a recording that a call paused. When a call rings or is
     * answered it records callState, sets the talking flag, and stops any running or paused
     * recording. The recording is then saved through showSaveDialog(false), with no dialog shown,
     * and a pick-audio session closes.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK
                            && audioSource != MediaRecorder.AudioSource.MIC) {
                        RecordServiceClient.resetRecording();
                        audioSource = MediaRecorder.AudioSource.MIC;
                    }
                    RecorderUtils.setTalking(false);
                    if (RecordServiceClient.getStatusFor(getTaskId()) == 2 && pausedByCall) {
                        RecordServiceClient.resumeRecording();
                        pausedByCall = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (recordStates.containsValue(2)) {
                        callState = 2;
                    } else if (recordStates.containsValue(1)) {
                        callState = 1;
                    } else {
                        callState = 0;
                    }
                    RecorderUtils.setTalking(true);
                    // Statuses 1 (recording) and 2 (paused) both pass this check. For example,
                    // status 2 is reset, the "saved" toast shows, and showSaveDialog(false) saves
                    // straight away because withDialog is false.
                    if (RecordServiceClient.getStatusFor(getTaskId()) >= 1) {
                        RecordServiceClient.resetRecording();
                        Toast.makeText(getApplicationContext(), getString(R.string.file_is_saved),
                                Toast.LENGTH_SHORT).show();
                        showSaveDialog(false);
                        if (isGetContentAction) {
                            finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passed only when binding for a pick-audio session; the normal binding passes null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("QH_SoundRecorder", "onServiceConnected");
            Log.d("QH_SoundRecorder", "onServiceConnected mIsGetContentAction " + isGetContentAction);
            Log.d("QH_SoundRecorder", "onServiceConnected RecordServiceUtils.getCurSampleLength "
                    + RecordServiceClient.getElapsedTime());
            // A pick-audio session that already has recorded data puts the service in the
            // foreground when the binding completes. Every other session is reset.
            if (RecordServiceClient.getElapsedTime() > 0 && isGetContentAction) {
                RecordServiceClient.startForegroundNotification();
                soundView.stopRecordAnimImmediately();
            } else {
                RecordServiceClient.resetRecording();
                soundView.stopRecordAnimImmediately();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Derives the name from whatever path the service currently reports, so after setRecordName
     * the new name is returned.
     */
    private String getFileName(boolean getWithsuffix) {
        String recordPath = RecordServiceClient.getRecordPath();
        File tempFile = new File(recordPath);
        return FileUtils.getDisplayName(tempFile, getWithsuffix);
    }

    /**
     * Returns true only when the recording file exists, even if saveSample then fails. The name is
     * changed only when it differs from the current name without suffix. resetRecording runs
     * before saveSample.
     */
    private boolean saveRecordingNamed(String fileName) {
        boolean toReset;

        boolean exists = FileUtils.exists(RecordServiceClient.getRecordPath());
        if (!exists) {
            Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT)
                    .show();
            toReset = false;
        } else {
            if (fileName != null) {
                if (!fileName.equals(getFileName(false))) {
                    RecordServiceClient.setRecordName(fileName);
                }
            }
            RecordServiceClient.resetRecording();
            // A copy of the list is saved, so clearing markTimes later does not empty the marks
            // being written. The copy is shallow: the mark beans are shared.
            ArrayList<MarkTimeBean> marks = (ArrayList<MarkTimeBean>) markTimes.clone();
            saveSample(false, marks);
            toReset = true;
        }
        return toReset;
    }

    /**
     * Unlike saveRecordingNamed, this goes on when the file is missing: it resets the service,
     * forgets the recording and refreshes the UI instead of saving. Marks and the error flag are
     * cleared in both cases. It returns false only when exitAfterRecord finishes the activity,
     * which tells callers to skip opening the file list.
     */
    private boolean saveRecordingWithMarks(String fileName, ArrayList<MarkTimeBean> marks) {
        boolean hasFile = FileUtils.exists(RecordServiceClient.getRecordPath());
        if (!hasFile) {
            Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT)
                    .show();
        }
        if (fileName != null) {
            if (!fileName.equals(getFileName(false))) {
                RecordServiceClient.setRecordName(fileName);
            }
        }
        hasError = false;
        RecordServiceClient.resetRecording();
        if (hasFile) {
            saveSample(false, marks);
        } else {
            RecordServiceClient.forgetRecording();
            updateUi();
        }
        clearMarks();
        soundView.stopRecordAnimImmediately();

        if (exitAfterRecord) {

            finish();
            return false;
        }
        return true;
    }

    /**
     * Deletes the recording when its elapsed time is zero or less and returns false. Otherwise it
     * adds the file to the media store unless it is already there, then forgets the recording,
     * refreshes the UI and sets RESULT_OK with the uri. The flag controls only the toast.
     */
    private boolean saveSample(boolean showToast, ArrayList<MarkTimeBean> markTimeBeans) {
        Log.i("QH_SoundRecorder", "saveSample MarkTimeBean " + markTimeBeans.size());
        boolean success = false;
        long length = RecordServiceClient.getElapsedTime();
        if (length <= 0) {
            Log.i("QH_SoundRecorder", "saveSample length <= 0");
            RecordServiceClient.deleteRecording();

        } else {
            Log.i("QH_SoundRecorder", "saveSample saveSample length > 0 ");
            Uri uri = null;
            try {
                File sampleFile = new File(RecordServiceClient.getRecordPath());
                // Check whether the file is already in the media database
                inMediaStore = FileOperations.existsInMediaStore(getContentResolver(), sampleFile);
                if (!inMediaStore) {
                    if (!isGetContentAction) {
                        // Only a normal session takes the format from settings: 0 gives AAC, 1 AMR
                        // and 2 3GPP. -1 or any other value keeps the current format. Pick-audio
                        // sessions keep the format set in onCreate.
                        int formate = SettingsPrefs.getSetting(getApplicationContext(), "formate", -1);
                        if (formate != -1) {
                            switch (formate) {
                                case 0:
                                    outputFormat = "audio/aac";
                                    break;
                                case 1:
                                    outputFormat = "audio/amr";
                                    break;
                                case 2:
                                    outputFormat = "audio/3gpp";
                                    break;
                            }
                        }
                    }
                    uri = FileOperations.insertRecord(this,
                            sampleFile, RecordServiceClient.getRecordedLength(),
                            outputFormat, markTimeBeans);
                }
            } catch (UnsupportedOperationException ex) {
                return false;
            } finally {
                // A return in finally wins over any return or exception in the try. So when a new
                // file got no uri, the method ends here with false, and the toast, forget and
                // result steps are skipped.
                if (uri == null && !inMediaStore) {
                    return false;
                }
            }
            if (showToast) {
                showSavedToast();
            }
            RecordServiceClient.forgetRecording();
            updateUi();//update activity status and widget
            // When the file was already in the store, uri is still null here, so the result
            // carries no data uri. The read grant lets the caller of a pick intent open the
            // returned uri.
            setResult(RESULT_OK, new Intent().setData(uri)
                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            success = true;
        }

        return success;
    }

    /**
     * Saves the current recording, with a dialog or without. The marks are copied when this is
     * called, and the saved copy keeps them even after the dialog clears markTimes. Zero recorded
     * length deletes the recording. A dialog already on screen makes the call do nothing.
     */
    private void showSaveDialog(boolean withDialog) {
        final ArrayList<MarkTimeBean> marks = (ArrayList<MarkTimeBean>) markTimes.clone();
        markAdapter.notifyDataSetChanged();
        long curLength = RecordServiceClient.getElapsedTime();
        if (curLength > 0) {
            if (!saveDialogShown) {

                File sampleFile = new File(RecordServiceClient.getRecordPath());
                saveDialog =
                        new RenameDialog(this, sampleFile, true);
                saveDialog.setTitle(R.string.save_dialog_title);
                saveDialog.setMode(3);
                // Discard clears only the marks and flags here. The dismiss listener that follows
                // is not guarded by dialogRenamePending, so it deletes the recording.
                saveDialog.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearMarks();
                        saveDialogShown = false;
                        dialogRenamePending = false;
                    }
                });
                saveDialog.setButton(R.string.rename_dialog_save, new RenameDialog.OnConfirmListener() {

                    @Override
                    public void onConfirm(DialogInterface dialog, int which, String name) {
                        File file = new File(RecordServiceClient.getRecordPath());

                        // Renames the file first. If that fails, the current name is used, so the
                        // save goes ahead under the old name.
                        boolean hasRename = FileUtils.renameFile(QH_SoundRecorder.this, file, name, true);
                        if (!hasRename) {
                            name = getFileName(false);
                        }

                        // A true result means the activity is staying, so the marks are cleared
                        // and the file list is opened. After an exitAfterRecord finish none of
                        // this runs.
                        boolean needToReset = saveRecordingWithMarks(name, marks);
                        if (needToReset) {
                            hideKeyboard();
                            markTimes.clear();
                            saveDialogShown = false;
                            openFileList();
                        }
                        dialogRenamePending = false;
                    }
                });

                // Runs on every dismiss. Unless dialogRenamePending guards it (the locale-change
                // path), it clears the marks and deletes the recording.
                saveDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hideKeyboard();
                        if (!dialogRenamePending) {
                            clearMarks();
                            discardRecording();
                        }
                        saveDialogShown = false;
                    }
                });
                saveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideKeyboard();
                        clearMarks();
                        discardRecording();
                        saveDialogShown = false;
                    }
                });
                saveDialog.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // The checkbox stores the opposite of its state. Ticking it saves false
                        // under saveAlertKey, and later saves then skip the dialog.
                        editor.putBoolean(RecorderUtils.saveAlertKey, !isChecked);
                        editor.commit();
                    }

                });
                saveDialog.setInputText(getFileName(false));
                // The dialog shows only when saveAlertKey is true (the default when unset) and the
                // caller asked for a dialog. For example, a phone call passes false and saves at
                // once, whatever the setting.
                if (preferences.getBoolean(RecorderUtils.saveAlertKey, true) && withDialog) {
                    saveDialog.show();//show save dialog
                    toggleKeyboard();
                    saveDialogShown = true;
                    return;
                }
                boolean needToReset = saveRecordingWithMarks(getFileName(false), marks);
                if (needToReset) {
                    markTimes.clear();
                    // After a silent save the file list opens only when no call is active and the
                    // activity is in the foreground.
                    if (!RecorderUtils.isTalking() && isResumed) {
                        openFileList();
                    }
                }

            }
        } else {
            RecordServiceClient.deleteRecording();
        }
    }

    /**
     * Reads the launch intent once, in onCreate. It sets the output format, size limit, pick-audio
     * and exit flags, and gives the service the "duration" extra, or 0 without an intent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        int maxDuration = 0;
        if (intent != null) {
            // The MIME type chooses the output format. Any other non-null type
            // cancels the request and finishes the activity.
            String mimeType = intent.getType();
            if ("audio/amr".equals(mimeType) || "audio/3gpp".equals(mimeType)||
                    "audio/*".equals(mimeType)||"*/*".equals(mimeType)) {
                outputFormat = mimeType;
            } else if (mimeType != null) {
                // Unknown format value
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            long maxFileSizeOld = intent.getLongExtra(
                    "android.provider.MediaStore.extra.MAX_BYTES", -1);
            long maxFileSizeNew = intent.getLongExtra(
                    "android.intent.extra.sizeLimit", -1);

            // The MediaStore extra wins when both are given. For example, if it is -1 and
            // "android.intent.extra.sizeLimit" is 500000, the limit is 500000.
            maxFileSize = maxFileSizeOld != -1 ? maxFileSizeOld : maxFileSizeNew;

            isGetContentAction = Intent.ACTION_GET_CONTENT
                    .equals(intent.getAction());
            if (maxFileSize != -1) {
                isGetContentAction = true;
            }
            exitAfterRecord = intent.getBooleanExtra("exit_after_record", isGetContentAction);

            //save dialog show how long
            maxDuration = intent.getIntExtra("duration", 0);
        }
        RecordServiceClient.setMaxDuration(maxDuration);
    }

    /**
     * The same label view serves both modes. True shows the list button with the file list label;
     * false shows the mark button with the mark label in the enabled color. Callers set the label
     * color in list mode.
     */
    private void setMarkButtonMode(boolean showListButton) {
        if (showListButton) {
            listButton.setVisibility(View.VISIBLE);
            markImage.setVisibility(View.GONE);
            markLabel.setText(getString(R.string.file_list_activity_label));
        } else {
            listButton.setVisibility(View.GONE);
            markImage.setVisibility(View.VISIBLE);
            markLabel.setText(getString(R.string.mark));
            markLabel.setTextColor(ContextCompat.getColor(this, R.color.bottom_text_enable));
        }
    }

    /**
     * Registers at most once, because serviceReceiver stays non-null until
     * unregisterServiceReceiver. Each of the four actions is used only when its "taskID" extra
     * equals this activity's task id; a missing extra gives -1. Each one becomes a serviceHandler
     * message, so the callbacks run on the main thread.
     */
    private void registerServiceReceiver() {
        if (serviceReceiver == null) {
            serviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null && action.equals(RecorderUtils.stateChangeAction)) {
                        int state = intent.getIntExtra("state", 0);
                        int taskID = intent.getIntExtra("taskID", -1);
                        if (getTaskId() == taskID) {
                            // The state is captured in a local that is effectively final. The
                            // posting thread only sends the message, and handling still happens on
                            // the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Message msgInfo = new Message();
                                    msgInfo.what = messageStateChanged;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("state", state);
                                    msgInfo.setData(bundle);
                                    serviceHandler.sendMessage(msgInfo);
                                }
                            }).start();
                        }
                    }
                    if (action != null && action.equals(RecorderUtils.recordErrorAction)) {
                        int error = intent.getIntExtra("error", 0);
                        int id = intent.getIntExtra("taskID", -1);
                        if (getTaskId() == id) {
                            Message msgInfo = new Message();
                            msgInfo.what = messageError;
                            Bundle bundle = new Bundle();
                            bundle.putInt("error", error);
                            msgInfo.setData(bundle);
                            serviceHandler.sendMessage(msgInfo);
                        }
                    }
                    if (action != null && action.equals(RecorderUtils.recordInfoAction)) {
                        int id = intent.getIntExtra("taskID", -1);
                        if (getTaskId() == id) {
                            Message msgInfo = new Message();
                            msgInfo.what = messageStopRecord;
                            serviceHandler.sendMessage(msgInfo);
                        }
                    }

                    if (action != null && action.equals(RecorderUtils.recordSaveAction)) {
                        int id = intent.getIntExtra("taskID", -1);
                        if (getTaskId() == id) {
                            Message msgInfo = new Message();
                            msgInfo.what = messageSaveRequest;
                            serviceHandler.sendMessage(msgInfo);
                        }
                    }

                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(RecorderUtils.stateChangeAction);
            filter.addAction(RecorderUtils.recordErrorAction);
            filter.addAction(RecorderUtils.recordInfoAction);
            filter.addAction(RecorderUtils.recordSaveAction);

            registerReceiver(serviceReceiver, filter);
        }
    }

    /**
     * Only the record and list buttons need runtime permissions. For every other id, null is
     * passed to PermissionUtils.checkPermissions.
     */
    private String[] getPermissionsForButton(final int id) {
        switch (id) {
            case R.id.stopButton:
                return null;
            case R.id.recordButton:
                return PermissionUtils.getPermissions(PermissionUtils.PermissionType.RECORD);
            case R.id.markButton:
                return null;
            case R.id.listButton:
                return PermissionUtils.getPermissions(PermissionUtils.PermissionType.PLAY);
            default:
                return null;
        }
    }

    /**
     * Called by onCreate and by every rebuilding configuration change. Views and listeners are
     * looked up again, and a new adapter is built around the kept markTimes list. markListView is
     * not rebuilt here, so the rebuild path calls initMarkList afterwards.
     */
    private void initViews() {
        recordButton = findViewById(R.id.recordButton);
        stopButton = findViewById(R.id.stopButton);
        listButton = findViewById(R.id.listButton);
        soundView = findViewById(R.id.soundview);
        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        timerFormat = getResources().getString(R.string.timer_format);
        if (markTimes == null) {
            markTimes = new ArrayList<>();
        }

        markListContainer = findViewById(R.id.layout_recyclerview);

        markAdapter = new RecyclerMarkAdapter(this, markTimes);
        markAdapter.setOnDeleteListener(this);

        markImage = findViewById(R.id.markButton);
        markImage.setOnClickListener(this);
        markLabel = findViewById(R.id.tv_list_mark);
        recordLabel = findViewById(R.id.tv_record);
        stopLabel = findViewById(R.id.tv_stop);
        preferences = getSharedPreferences(RecorderUtils.recordPrefsName, Context.MODE_PRIVATE);

        settingImage = findViewById(R.id.img_setting);
        settingImage.setImageResource(R.drawable.setting_btn);
        // settingsVisible holds the last decision from settingsHandler, so a rebuilt layout keeps
        // the icon's visibility.
        if (settingsVisible) {
            settingImage.setVisibility(View.VISIBLE);
        } else {
            settingImage.setVisibility(View.INVISIBLE);
        }
        settingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QH_SoundRecorder.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Also called from onRequestPermissionsResult with the request code, which onClick set to the
     * view id.
     */
    @SuppressLint("MissingPermission")
    private void handleClick(final int id) {
        switch (id) {
            case R.id.stopButton: {
                Log.i("QH_SoundRecorder", "processClickEvent stop record");
                stopRequested = true;
                // invalidateOptionsMenu follows so the menu reflects the new state; the UI refresh
                // itself comes from the state broadcast.
                RecordServiceClient.resetRecording();
                invalidateOptionsMenu();
                break;
            }
            case R.id.recordButton: {
                Log.i("QH_SoundRecorder", "processClickEvent start or pause record");
                // The mark list is created on the first record press, before any mark can be
                // added.
                if (markListView == null) {
                    initMarkList();
                }
                boolean isCalling = RecorderUtils.isTalking();
                // Brings the talking flag into line with TelecomManager before it is checked, so a
                // call that started without a listener callback still blocks recording.
                if (telecomManager != null && telecomManager.isInCall() != isCalling) {
                    RecorderUtils.setTalking(telecomManager.isInCall());
                }
                if (RecorderUtils.isTalking()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.talking),
                            Toast.LENGTH_SHORT).show();
                } else if (RecordServiceClient.getStatusFor(
                        getTaskId()) == 2) {
                    RecordServiceClient.resumeRecording();
                    updateUi();//resume recording and refresh activity status and widget
                } else if (RecordServiceClient.getStatusFor(
                        getTaskId()) == 1) {
                    RecordServiceClient.pauseRecording();
                    updateUi();//pause recording and refresh activity status and widget
                } else {
                    // A fresh start resets the space monitor, creates the folder and chooses the
                    // storage type. Each failed check sets hasError and errorMessage, shows a
                    // toast and refreshes, and does not start the recording.
                    storageHelper.reset(getApplicationContext());
                    recordFolderPath = createRecordPath();
                    // A null path means storageHelper reported no storage path. A folder that
                    // could not be created still returns a path, with hasError set.
                    if (recordFolderPath == null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.Recorder_error_message_disk_space),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    storageType = StorageUtils.getStorageType();
                    storageHelper.setStorageType(storageType);
                    RecordServiceClient.setRecordFolder(recordFolderPath);
                    if (storageType == 0 && !StorageUtils.isExternalStorageMounted()) {
                        hasError = true;
                        errorMessage = getResources().getString(R.string.error_sdcard_access);
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        updateUi();
                    } else if (storageType == 1 && !StorageUtils.isStorageMounted(this)) {
                        hasError = true;
                        errorMessage = getResources().getString(R.string.error_sdcard_access);
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        updateUi();//update activity status and widget
                    } else if (!StorageUtils.hasSpace(QH_SoundRecorder.this, storageType)) {
                        hasError = true;
                        errorMessage = getResources().getString(R.string.Recorder_error_message_disk_space);
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        updateUi();//update activity status and widget
                    } else {
                        // callState is OFFHOOK only when the call listener found status 2 in
                        // recordStates. In that case only the uplink voice is recorded.
                        if (callState == TelephonyManager.CALL_STATE_OFFHOOK && audioSource == MediaRecorder.AudioSource.MIC) {
                            audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
                            Log.e("QH_SoundRecorder", "Selected Voice Tx only Source: sourcetype" + audioSource);
                        }
                        // readIntentExtras ran before the service was bound, so its max duration is sent again here.
                        RecordServiceClient.setMaxDuration(getIntent().getIntExtra("duration", 0));
                        RecordServiceClient.startRecording(isGetContentAction, getTaskId(), 0);
                        // With a size limit the monitor tracks the new file, so checkStorageError
                        // can stop recording when remaining time reaches zero.
                        if (maxFileSize != -1) {
                            storageHelper.setFile(RecordServiceClient.getRecordPath(), maxFileSize);
                        }
                    }
                    invalidateOptionsMenu();//refresh menu
                }
                break;
            }
            // Adds a mark at the current position in milliseconds. While recording, the exact
            // millisecond count is used; when paused or idle, whole seconds are multiplied by
            // 1000. For example, 65300 ms gives time 65300 and the label formatTime(65).
            case R.id.markButton: {
                Log.i("QH_SoundRecorder", "processClickEvent mark record");
                long markTime;
                boolean isRecording = RecordServiceClient.getStatusFor(getTaskId()) == 1;
                if (isRecording) {
                    markTime = RecordServiceClient.getElapsedMillis();
                } else {
                    markTime = RecordServiceClient.getElapsedTime() * 1000;
                }

                MarkTimeBean bean = new MarkTimeBean();
                bean.setTimeStr(RecorderUtils.formatTime(this, markTime / 1000));
                bean.setTime(markTime);
                // The bean is appended to the list, but row 0 is notified and shown because the
                // adapter displays newest first.
                markTimes.add(bean);
                markAdapter.notifyItemInserted(0);
                markListView.scrollToPosition(0);
                break;
            }
            case R.id.listButton: {
                Log.i("QH_SoundRecorder", "processClickEvent go to listActivity");
                openFileList();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each call adds a new RecyclerView to the container, with a fixed height from dimens,
     * centered, and bound to the shared adapter.
     */
    private void initMarkList() {
        markListView = new RecyclerView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.mina_mark_list_high));
        params.gravity = Gravity.CENTER;
        markListView.setLayoutParams(params);
        markListView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        markListContainer.addView(markListView);
        markListView.setItemAnimator(new DefaultItemAnimator());
        markListView.setLayoutManager(new ListLinearLayoutManager(this));
        markListView.setAdapter(markAdapter);
    }

    /**
     * Returns the folder path under the monitor's storage path, or null when the monitor has none.
     * For example, a path of "/storage/x " is trimmed and joined as "/storage/x" + separator +
     * StorageUtils.getFolderName().
     */
    private String createRecordPath() {
        String recordFolderPath = null;
        String path = storageHelper.getPath();
        if (path != null) {
            // The returned value is ignored. The call runs only for the font-scale reset in
            // getResources.
            getResources();
            recordFolderPath = path.trim() + File.separator + StorageUtils.getFolderName();

            //create folder
            File recordFolder = new File(recordFolderPath);

            try {
                // mkdirs reports a failure by returning false, so that reaches the error path too.
                if (!recordFolder.mkdirs() && !recordFolder.isDirectory()) {
                    throw new IOException("cannot create " + recordFolderPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                hasError = true;
                errorMessage = getResources().getString(R.string.error_sdcard_access);
                updateUi();
            }
        }
        return recordFolderPath;
    }

    /**
     * Clears the error flag, deletes the recording in the service and lets the sound view stop its
     * animation gradually.
     */
    private void discardRecording() {
        hasError = false;
        RecordServiceClient.deleteRecording();
        soundView.stopRecordAnim();
    }

    private void promptSave() {
        showSaveDialog(true);
    }

    /**
     * This is where inputMethodManager is first created. hideKeyboard does nothing until a dialog
     * has called this method.
     */
    private void toggleKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Needs a focused view whose window token it can pass to the input method manager.
     */
    private void hideKeyboard() {
        if (inputMethodManager != null && inputMethodManager.isActive()
                && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Any exception from starting the file list is only logged, and the recorder stays open.
     */
    private void openFileList() {
        try {
            Intent intent = new Intent(this, FileListActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSavedToast() {

        String showText = getResources().getString(R.string.file_is_saved);
        Toast.makeText(getApplicationContext(), showText, Toast.LENGTH_SHORT)
                .show();
    }

    private void unregisterServiceReceiver() {
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

    }

    private void registerMediaReceiver() {
        if (mediaReceiver == null) {
            mediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        if (storageType == 1) {
                            RecordServiceClient.deleteRecording();
                        }
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        hasError = false;
                        updateUi();//update state, should show ui
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addDataScheme("file");
            registerReceiver(mediaReceiver, filter);
        }
    }

    /**
     * Shows the elapsed time and sound level. It reschedules itself every 500 ms only while this
     * task's status is 1 and the activity is resumed. In idle (status 0) it shows the stored
     * length once; when paused or not resumed it does nothing.
     */
    private void updateRecordTimer() {
        int recordState = RecordServiceClient.getStatusFor(getTaskId());
        boolean isRecording = recordState == 1;
        long timeDelta;

        // While recording, the shown time comes from getElapsedSeconds. Otherwise it comes from
        // getElapsedTime, and both go to the same formatter.
        if (isRecording) {
            timeDelta = RecordServiceClient.getElapsedSeconds();
        } else {
            timeDelta = RecordServiceClient.getElapsedTime();
        }
        if (isRecording && isResumed) {
            soundView.setRecordTime(RecorderUtils.formatTime(this, timeDelta));
            checkStorageError();
            // The timer reschedules itself only while recording in the foreground. Once the state
            // leaves 1 or the activity stops, the loop ends, and it must be restarted from
            // onResume or updateUi. A restart replaces the pending tick, so one loop runs.
            uiHandler.removeCallbacks(updateTimerRunnable);
            uiHandler.postDelayed(updateTimerRunnable, 500);

            // The value from getMaxAmplitude is scaled by 32768 to give a level for the sound
            // view. For example, 16384 gives 0.5, and 32768 gives 1.0.
            float rawValue = 1.0f * RecordServiceClient.getMaxAmplitude() / 32768;
            float interpValue;

            // Rising levels show at once, and falling ones drop by at most 0.3 per tick. For
            // example, smoothed 0.8 and raw 0.2 give max(0.2, 0.5) = 0.5; raw 0.9 gives 0.9.
            if (rawValue >= smoothedSoundValue) {
                interpValue = rawValue;
            } else {
                interpValue = Math.max(rawValue, smoothedSoundValue - 0.3f);
            }

            // Clamped so amplitudes over 32768 still give at most 1.0.
            smoothedSoundValue = Math.min(1.0f, interpValue);
            soundView.setSoundValue(smoothedSoundValue);

        } else if (recordState == 0) {

            // Idle: show the recorded length
            soundView.setRecordTime(RecorderUtils.formatTime(this, timeDelta));
        }
    }

    /**
     * Shows zero as formatted by formatTime, without asking the service.
     */
    private void resetRecordTime() {
        soundView.setRecordTime(RecorderUtils.formatTime(this, 0));
    }

    // Stops the recording and offers to save it once the size limit
    // or the free space is used up
    private void checkStorageError() {
        // Runs on every timer tick while recording. Status 1 from the monitor gives the file-limit
        // message, 2 the disk-space message, and anything else clears the message, though hasError
        // is still set.
        long remaining = storageHelper.getRemainingTime();
        if (remaining <= 0) {
            hasError = true;
            switch (storageHelper.getStatus()) {
                case 1:
                    errorMessage = getResources().getString(
                            R.string.Recorder_error_message_file_limit);
                    break;
                case 2:
                    errorMessage = getResources().getString(
                            R.string.Recorder_error_message_disk_space);
                    break;
                default:
                    errorMessage = null;
                    break;
            }
            // The recording is reset before the save prompt, so the dialog works on a stopped
            // file.
            RecordServiceClient.resetRecording();
            promptSave();

        }
    }

    /**
     * Does nothing when the list or adapter does not exist yet or the list is empty, so it is safe
     * to call from any path.
     */
    private void clearMarks(){
        if (markTimes!=null && markAdapter!=null && markTimes.size() > 0 )
        {
            markTimes.clear();
            markAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onSaveRequested() {

        if (saveDialog != null) {
            if (saveDialogShown) {
                saveDialog.dismiss();
            }
            String name = saveDialog.getInputText();
            File file = new File(RecordServiceClient.getRecordPath());
            boolean hasRename = FileUtils.renameFile(this, file, name, false);
            if (!hasRename) {
                name = getFileName(false);
            }
            boolean needToReset = saveRecordingNamed(name);
            if (needToReset) {
                String showText = getString(R.string.file_is_saved);
                Toast.makeText(getApplicationContext(), showText,
                        Toast.LENGTH_SHORT).show();
            }
            updateUi();
        }

    }

    @Override
    public void onStateChanged(int state) {

        if (state == 1) {//recording started, clear the previous error
            hasError = false;
            errorMessage = null;
        }
        updateUi();
    }

    @Override
    public void onRecordEvent(int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            RecordServiceClient.resetRecording();

            promptSave();
            soundView.stopRecordAnim();

            invalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds the button state from the service status for this task, so it can be called after
     * any change. In idle with a recorded length it also finishes the save: it prompts in the
     * foreground, saves silently in the background, and in pick-audio prompts only after the stop
     * button. Finally it restarts the timer through updateRecordTimer.
     */
    public void updateUi() {
        Log.i("QH_SoundRecorder", "updateUi");
        Resources res = getResources();
        int recordState = RecordServiceClient.getStatusFor(getTaskId());
        switch (recordState) {
            case 0: {
                Log.i("QH_SoundRecorder", " IDLE_STATE " + RecordServiceClient.getElapsedTime());
                // Zero length means nothing is waiting to be saved, so only the buttons are reset.
                if (RecordServiceClient.getElapsedTime() == 0) {
                    recordButton.setBackgroundResource(R.drawable.record_start_button);
                    recordButton.setEnabled(true);
                    recordButton.setFocusable(false);
                    recordLabel.setText((getString(R.string.audio_db_album_name)));
                    stopButton.setEnabled(false);
                    stopButton.setFocusable(false);
                    stopButton.setBackgroundResource(R.drawable.stop_btn_unable);
                    stopLabel.setTextColor(ContextCompat.getColor(this,R.color.bottom_text_unenable));
                    soundView.stopRecordAnim();

                } else {
                    recordButton.setBackgroundResource(R.drawable.record_start_button);
                    recordButton.setEnabled(true);
                    recordButton.setFocusable(true);
                    recordLabel.setText((getString(R.string.audio_db_album_name)));
                    stopButton.setEnabled(false);
                    stopButton.setFocusable(false);
                    stopButton.setBackgroundResource(R.drawable.stop_btn_unable);
                    stopLabel.setTextColor(ContextCompat.getColor(this,R.color.bottom_text_unenable));
                    // Mode 1 is the mode onDelete gives the mark rename dialog, so an open mark
                    // rename is closed once recording ends.
                    if (renameMarkDialog != null && renameMarkDialog.getMode() == 1) {
                        renameMarkDialog.dismiss();
                    }
                    if (isGetContentAction) {// pick audio from library
                        // The prompt fires only for a stop the user pressed. An idle update from
                        // any other source in pick-audio only stops the animation.
                        if (stopRequested) {
                            //stop was pressed and need prompt to save
                            promptSave();
                            soundView.stopRecordAnimImmediately();
                            stopRequested = false;
                        } else {
                            //Recorder is used with "pick from library" fuction
                            soundView.stopRecordAnim();
                        }

                    } else {
                        // In the background no dialog can be shown, so the recording is saved
                        // under the save dialog's typed name if one exists, or under "" otherwise.
                        // When renameFile reports failure, the current file name is used.
                        if (!isResumed) {
                            String name = "";
                            if (saveDialog != null) {
                                name = saveDialog.getInputText();
                            }

                            File file = new File(RecordServiceClient.getRecordPath());
                            boolean hasRename = FileUtils.renameFile(this, file, name, false);
                            if (!hasRename) {
                                name = getFileName(false);
                            }

                            boolean needToReset = saveRecordingNamed(name);
                            if (needToReset) {
                                String showText = getString(R.string.file_is_saved);
                                Toast.makeText(getApplicationContext(), showText,
                                        Toast.LENGTH_SHORT).show();
                            }

                            soundView.stopRecordAnim();
                        } else {
                            // promptSave does nothing while a save dialog is already on screen, so
                            // repeated idle updates do not stack dialogs.
                            promptSave();
                            soundView.stopRecordAnimImmediately();
                        }
                    }
                }
                // Marks are kept while the save dialog is open, because its confirm and dismiss
                // paths clear them.
                if (!saveDialogShown) {
                    clearMarks();
                }

                setMarkButtonMode(true);

                if (isGetContentAction) {
                    listButton.setEnabled(false);
                    listButton.setFocusable(false);
                    listButton.setBackgroundResource(R.drawable.list_btn_unable);
                    markLabel.setTextColor(ContextCompat.getColor(this,R.color.bottom_text_unenable));
                } else {
                    listButton.setEnabled(true);
                    listButton.setFocusable(true);
                    listButton.setBackgroundResource(R.drawable.record_list_button);
                    settingImage.setImageResource(R.drawable.setting_btn);
                    settingImage.setClickable(true);
                    markLabel.setTextColor(ContextCompat.getColor(this,R.color.bottom_text_enable));
                }
                break;
            }
            // While recording, the mark button takes the list button's place, and the settings
            // icon cannot be clicked.
            case 1: {
                Log.i("QH_SoundRecorder", " RECORDING_STATE");
                recordButton.setBackgroundResource(R.drawable.record_pause_button);
                recordButton.setEnabled(true);
                recordButton.setFocusable(true);
                recordLabel.setText((getString(R.string.recording_paused)) );

                stopButton.setEnabled(true);
                stopButton.setFocusable(true);
                stopButton.setBackgroundResource(R.drawable.record_stop_button);
                stopLabel.setTextColor(ContextCompat.getColor(this,R.color.bottom_text_enable));

                listButton.setEnabled(false);
                listButton.setFocusable(false);

                setMarkButtonMode(false);

                soundView.startRecordAnim();
                settingImage.setImageResource(R.drawable.setting_unclickable);
                settingImage.setClickable(false);
                break;
            }
            // Paused shows the start image and the same label as idle, so a press resumes. The
            // list button is disabled and marks cannot be added.
            case 2:
                Log.i("QH_SoundRecorder", " PAUSE_STATE");
                recordButton.setBackgroundResource(R.drawable.record_start_button);
                recordButton.setEnabled(true);
                recordButton.setFocusable(true);
                recordLabel.setText(getString(R.string.audio_db_album_name));

                stopButton.setEnabled(true);
                stopButton.setFocusable(true);
                stopButton.setBackgroundResource(R.drawable.record_stop_button);
                stopLabel.setTextColor(ContextCompat.getColor(this,R.color.bottom_text_enable));

                listButton.setEnabled(false);
                listButton.setFocusable(false);
                listButton.setBackgroundResource(R.drawable.list_btn_unable);
                markLabel.setTextColor(ContextCompat.getColor(this,R.color.bottom_text_unenable));

                setMarkButtonMode(true);

                soundView.stopRecordAnim();
                settingImage.setImageResource(R.drawable.setting_unclickable);
                settingImage.setClickable(false);
                break;
        }

        // Runs after the state switch so it can override any state's enabling of the record
        // button.
        if (storageType == 1 && !recordEnabled) {
            recordButton.setEnabled(false);
            recordButton.setFocusable(false);
        }
        // See firstUpdate: only the first call skips the service and shows zero.
        if (firstUpdate) {
            resetRecordTime();
            firstUpdate = false;
        } else {
            updateRecordTimer();
        }
    }

    @Override
    public void onError(int error) {
        Log.d("QH_SoundRecorder", "onError " + error);
        String message = null;
        boolean fatal = false;
        Resources res = getResources();

        switch (error) {
            case 1:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case 2:
                message = res
                        .getString(R.string.Recorder_error_message_internal);
                fatal = true;
                break;
            case 3:
                message = res.getString(R.string.talking);
                fatal = true;
                break;
            case 4:
                message = res.getString(R.string.error_app_unsupported);
                fatal = true;
                break;
            case 5:
                message = res
                        .getString(R.string.Recorder_error_message_internal);
                break;
            case 6:
                if (isResumed) {
                    promptSave();
                } else {
                    showSaveDialog(false);
                    String showText = getString(R.string.file_is_saved);
                    Toast.makeText(getApplicationContext(), showText, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case 7:
                updateUi();//stop state
                break;
        }
        if (message != null) {
            new QkAlertDialog.QkAlertDialogBuilder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, fatal ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int button) {
                            QH_SoundRecorder.this.finish();
                        }
                    } : null).setCancelable(false).show();
        }
    }

    @Override
    public void onDelete(final int position) {
        renameMarkDialog = new RenameDialog(this);
        renameMarkDialog.setTitle(R.string.rename_dialog_title);
        renameMarkDialog.setMode(1);
        renameMarkDialog.setNegativeButton(R.string.delecte_mark,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The size check covers a mark removed by another path after this dialog
                        // opened. The adapter shows the list newest first, so the mark's row is
                        // counted from the end, and the rows above it are renumbered.
                        if (markTimes.size() > position) {
                            // Example: with three marks, removing index 0 leaves size 2, so row 2
                            // is removed and rows 0 to 1 are renumbered.
                            markTimes.remove(position);
                            markAdapter.notifyItemRemoved(markTimes.size() - position);
                            markAdapter.notifyItemRangeChanged(0, markTimes.size() - position);
                        }
                        dialog.dismiss();
                    }
                });
        renameMarkDialog.setButton(R.string.button_ok,
                new RenameDialog.OnConfirmListener() {

                    @Override
                    public void onConfirm(DialogInterface dialog, int which, String name) {
                        // A blank name, or an index no longer in the list, gives the empty-name
                        // toast. Names with forbidden path characters show the list of those
                        // characters and keep the dialog open. Any other name replaces the mark's
                        // label.
                        if (!NameValidator.isBlank(name) && markTimes.size() > position) {
                            if (NameValidator.containsInvalidPathChars(name)) {
                                String nameLimitTip = getString(R.string.rename_no)
                                        + "\\ / ? \" < > | '";
                                Toast.makeText(QH_SoundRecorder.this,
                                        nameLimitTip, Toast.LENGTH_SHORT).show();
                            }else {
                                markTimes.get(position).setTimeStr(name);
                                markAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        } else {
                            //file name empty
                            Toast.makeText(getApplicationContext(),
                                    R.string.empty_file_name, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        renameMarkDialog.setInputText(markTimes.get(position).getTimeStr());
        renameMarkDialog.show();

    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1.0f) {
            Configuration newFontConfig = new Configuration();
            newFontConfig.setToDefaults();
            res.updateConfiguration(newFontConfig, res.getDisplayMetrics());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                createConfigurationContext(newFontConfig);
            }else{
                res.updateConfiguration(newFontConfig, res.getDisplayMetrics());
            }
        }
        return res;
    }
    @Override
    public void onBackPressed() {
        Log.i("QH_SoundRecorder", "onBackPressed");
        switch (RecordServiceClient.getStatusFor(getTaskId())) {
            case 0:
                clearMarks();
                super.onBackPressed();
                break;
            case 1:
            case 2:
                int recordState = RecordServiceClient.getStatusFor(getTaskId());
                if (isGetContentAction) {
                    if (recordState != 0) {
                        RecordServiceClient.resetRecording();
                        String showText = getString(R.string.file_is_saved);
                        Toast.makeText(getApplicationContext(), showText,
                                Toast.LENGTH_SHORT).show();
                        showSaveDialog(false);
                    } else if (RecordServiceClient.getElapsedTime() > 0) {
                        onSaveRequested();
                    }
                    isGetContentAction = false;
                } else {
                    moveTaskToBack(true);
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (!v.isEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handleClick(v.getId());
        } else {
            if(PermissionUtils
                    .checkPermissions(this,
                            getPermissionsForButton(v.getId()),
                            v.getId())) {
                handleClick(v.getId());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("QH_SoundRecorder", " onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //land
            super.onConfigurationChanged(newConfig);
            lastOrientation = 1;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                && lastOrientation == 1) {
            //port
            super.onConfigurationChanged(newConfig);
            lastOrientation = 0;
        } else {
            if (newConfig.fontScale != 1.0f) {// font size change
                getResources();
            }
            super.onConfigurationChanged(newConfig);

            setContentView(R.layout.main);
            initViews();
            initMarkList();
            updateUi();// refresh activity status and widget
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Multi-window is refused with a long toast. finish does not stop the rest of onCreate, so
        // the setup below still runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
                Toast.makeText(getApplicationContext(), getString(R.string.unsupport_multi_window_mode), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        Log.i("QH_SoundRecorder", "onCreate");

        // Loads the shared typeface off the main thread, only while TypefaceLoader.instance is
        // still null.
        new Thread() {
            @Override
            public void run() {
                if (TypefaceLoader.instance == null) {
                    TypefaceLoader.instance = TypefaceLoader.load(QH_SoundRecorder.this);
                }
            }
        }.start();

        storageHelper = new StorageSpaceMonitor(this);

        // Must run before the format override and initViews, because it sets isGetContentAction,
        // which both depend on.
        readIntentExtras();

        if (isGetContentAction) {
            // Replaces any MIME type taken from the intent, so pick-audio always records AMR.
            outputFormat = "audio/amr";
        }

        setContentView(R.layout.main);
        StatusBarHelper.applyNavBarColor(this,ContextCompat.getColor(this, R.color.navigation_bar_color));
        initViews();
        // The default result stays CANCELED until saveSample sets RESULT_OK.
        setResult(RESULT_CANCELED);
        updateUi();

        // Receivers, the service binding and config loading run off the main thread. UI changes
        // must therefore go through settingsHandler, and onDestroy waits for this thread.
        registerThread = new Thread() {
            @Override
            public void run() {
                registerServiceReceiver();
                registerMediaReceiver();
                mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                mediaFilter.addDataScheme("file");
                registerReceiver(storageReceiver, mediaFilter);

                shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
                shutdownFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
                registerReceiver(shutdownReceiver, shutdownFilter);
                if (isGetContentAction) {
                    serviceBinding = RecordServiceClient.bindRecordService(QH_SoundRecorder.this, serviceConnection);
                } else {
                    serviceBinding = RecordServiceClient.bindRecordService(QH_SoundRecorder.this, null);
                }
                telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                telephonyManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
                // A loaded config controls the settings icon: tag "true" shows it and sets a
                // default "storage_path" (the config's value, or 1) when none is stored; tag
                // "false" or an empty tag hides it. Any other tag leaves the icon unchanged. An
                // unset "formate" setting then gets the config format, or 0 (AAC in saveSample's
                // mapping).
                if (RecordConfig.loadConfig()) {
                    AppInitializer.init();
                    if (RecordConfig.loadConfig()) {
                        AppInitializer.init();
                        if (!RecordConfig.tag.equals("")) {
                            if (RecordConfig.tag.equals(trueString)) {
                                settingsHandler.sendEmptyMessage(messageShowSettings);
                                int path = SettingsPrefs.getSetting(QH_SoundRecorder.this, "storage_path", -1);
                                if (path == -1) {
                                    if (RecordConfig.getStoragePath() != -1) {
                                        SettingsPrefs.saveSetting(QH_SoundRecorder.this, "storage_path", RecordConfig.getStoragePath());
                                    } else {
                                        int pathDefaultValue = 1;
                                        SettingsPrefs.saveSetting(QH_SoundRecorder.this, "storage_path", pathDefaultValue);
                                    }
                                }
                            } else if (RecordConfig.tag.equals(falseString)) {
                                settingsHandler.sendEmptyMessage(messageHideSettings);
                            }
                        } else {
                            settingsHandler.sendEmptyMessage(messageHideSettings);
                        }
                        if (RecordConfig.getFormat() != -1 && SettingsPrefs.getSetting(QH_SoundRecorder.this, "formate", -1) == -1) {
                            SettingsPrefs.saveSetting(QH_SoundRecorder.this, "formate", RecordConfig.getFormat());
                        } else if (RecordConfig.getFormat() == -1 && SettingsPrefs.getSetting(QH_SoundRecorder.this, "formate", -1) == -1) {
                            int formatDefaultValue = 0;
                            SettingsPrefs.saveSetting(QH_SoundRecorder.this, "formate", formatDefaultValue);
                        }
                    }
                }
            }
        };
        registerThread.start();
        Log.d("QH_SoundRecorder", "onCreate RecordServiceUtils.getCurSampleLength " + RecordServiceClient.getElapsedTime());
    }

    @Override
    public void onDestroy() {
        Log.i("QH_SoundRecorder", "onDestroy");
        // A quick finish (multi-window) can get here before onCreate's thread has registered.
        try {
            // The join makes the registrations and serviceBinding from onCreate's thread visible
            // and complete before they are undone.
            registerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so that case is only logged.
        try {
            unregisterReceiver(storageReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(shutdownReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Resets the recording first, so the save below works on a stopped file.
        RecordServiceClient.resetRecording();
        if (saveDialogShown) {
            if (saveDialog != null) {
                saveDialog.dismiss();
            }
            String name = saveDialog.getInputText();
            File file = new File(RecordServiceClient.getRecordPath());
            boolean hasRename = FileUtils.renameFile(this, file, name, false);
            if (!hasRename) {
                name = getFileName(false);
            }

            boolean needToReset = saveRecordingNamed(name);
            if (needToReset) {
                String showText = getString(R.string.file_is_saved);
                Toast.makeText(getApplicationContext(), showText,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (!isGetContentAction) {
            {// if length >0, save it
                long length = RecordServiceClient.getElapsedTime();
                if (length > 0) {
                    saveSample(true, markTimes);
                }else{
                    RecordServiceClient.deleteRecording();
                }
            }
        }
        if (serviceBinding != null) {
            RecordServiceClient.unbindRecordService(serviceBinding);
            serviceBinding = null;
        }
        unregisterServiceReceiver();
        if (inputMethodManager != null) {
            inputMethodManager = null;
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("QH_SoundRecorder", "onPause");
        if (soundView != null && soundView.isRecordAnimIsRunning()) {
            soundView.stopRecordAnim();
            soundView.clearListData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (PermissionUtils.isAllGranted(permissions, grantResults)) {
            Log.d("QH_SoundRecorder", "onRequestPermissionsResult got permission");
            handleClick(requestCode);
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.denied_required_permission),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("QH_SoundRecorder", "onResume");
        if (soundView.getPauseState() || soundView.getStopStatus()){
            soundView.buildPoints();
            if(!soundView.getStopStatus()){
                soundView.startRecordAnim();
            }
        }
        // The background notification is cancelled on every resume before the state is read.
        RecordServiceClient.cancelNotification();

        isResumed = true;
        int recordState = RecordServiceClient.getStatusFor(getTaskId());
        if (recordState == 1) {
            soundView.startRecordAnim();
            updateRecordTimer();
        } else if (recordState == 2) {
            long recordTime = RecordServiceClient.getElapsedTime();
            soundView.setRecordTime(RecorderUtils.formatTime(this, recordTime));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
        int recordState = RecordServiceClient.getStatusFor(getTaskId());
        Log.d("QH_SoundRecorder", "onStop recordState = " + recordState);
        if (isGetContentAction) {
            if (recordState != 0) {
                RecordServiceClient.resetRecording();
                String showText = getString(R.string.file_is_saved);
                Toast.makeText(getApplicationContext(), showText,
                        Toast.LENGTH_SHORT).show();
                showSaveDialog(false);
            } else if (RecordServiceClient.getElapsedTime() > 0) {
                onSaveRequested();
            }
        } else {
            if (recordState != 0) {
                Log.d("QH_SoundRecorder", "showNotification()");
                // Outside the privacy space, a running or paused recording shows the background
                // notification when the activity leaves the screen.
                if (!RecorderUtils.isInPrivacySpace(this)) {
                    RecordServiceClient.showNotification();
                }
            }
        }
    }


}
