/*
 * End-to-end Robolectric tests of the record screen, QH_SoundRecorder, driven through its buttons,
 * launch intents and system broadcasts. Host.setup prepares each test with an emptied volume
 * folder, a new media provider and a freshly bound BackRecordService. A test launches the activity
 * through Host.launch and records by clicking the record button and advancing the main looper's
 * clock. It then checks the outcome through RecordServiceClient's static state, media store rows,
 * toasts, dialogs and the activity result. Every helper that acts ends with Host.settle, so
 * main-looper work and the service connection are done before anything is asserted.
 */
package com.dalrira.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.soundrecorder.host.Host;
import com.android.soundrecorder.util.RecordServiceClient;
import com.android.soundrecorder.util.RecorderUtils;
import com.android.soundrecorder.util.SettingsPrefs;
import com.android.soundrecorder.util.StorageUtils;
import com.dalrira.android.app.QkAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordSystemTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Host.setup empties the volume folder, installs a new media provider and binds a new
        // BackRecordService, so each test starts with no files, no rows and no recording.
        Host.setup();
    }

    @After
    public void tearDown() {
        // StorageUtils caches the external path in a static field; clearing it makes the next test
        // resolve the path again against its own volume setup.
        ReflectionHelpers.setStaticField(StorageUtils.class, "cachedExternalPath", null);
        // The storage type and the talking flag are statics as well, so resetting them keeps one
        // test's volume choice or call state out of the next test.
        StorageUtils.setStorageType(0);
        RecorderUtils.setTalking(false);
    }

    /**
     * Settling after the click lets handlers posted to the main looper, and replies from the
     * service, run before the caller asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.settle();
    }

    /**
     * Advancing the main looper's clock by the given seconds makes callbacks the recorder
     * scheduled within that span fire, as time passing on a device would; record(a, 2) covers two
     * seconds of them.
     */
    private static void record(Activity a, int seconds) {
        click(a, R.id.recordButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Host.settle();
    }

    /**
     * Recording state of the activity's task as RecordServiceClient keeps it; the tests below
     * expect 0 after a stop and 1 while recording.
     */
    private static int state(Activity a) {
        return RecordServiceClient.getStatusFor(a.getTaskId());
    }

    /**
     * A GET_CONTENT request for the given MIME type, aimed at the activity the launcher intent
     * resolves to.
     */
    private Intent pick(String type) {
        return new Intent(Intent.ACTION_GET_CONTENT).setType(type)
                .setComponent(Host.launcherIntent().getComponent());
    }

    /**
     * Host.setup installs a new provider for each test, so this count covers only what the current
     * test saved.
     */
    private int rows() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            return c.getCount();
        }
    }

    /** The latest dialog, once the state change (handed over by a worker thread) has shown it. */
    private static Dialog shown() {
        // Up to 30 settles give the worker thread time to post the dialog; if none appears, the
        // result is null and the caller's next use fails.
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == null; i++) {
            Host.settle();
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The message is read from the dialog's own TextView by id, because the Dialog API has no
     * getter for it.
     */
    private static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.qkwidget_message)).getText().toString();
    }

    private static void ok(Dialog d) {
        ((QkAlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    @Test
    public void pickAudioRecordsAmrAndReturnsTheNewRow() {
        // An audio/amr pick should end with the activity finishing and returning the new media row
        // once the save dialog is confirmed.
        QH_SoundRecorder a = Host.launch(pick("audio/amr")).get();
        record(a, 2);
        click(a, R.id.stopButton);
        ok(shown());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Uri uri = shadowOf(a).getResultIntent().getData();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // More than 6 bytes means audio follows the 6-byte "#!AMR\n" header that
            // MediaDurations checks for.
            assertTrue(c.getString(0).endsWith(".amr") && new File(c.getString(0)).length() > 6);
            assertEquals("audio/amr", c.getString(1));
            assertTrue(c.getLong(2) >= 2000);
        }
    }

    @Test
    public void pickOfUnknownTypeIsCanceled() {
        // The recorder cannot produce this MIME type, so the activity finishes at once without
        // recording.
        QH_SoundRecorder a = Host.launch(pick("image/png")).get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void sizeLimitStopsTheRecording() {
        // With 32-byte, 20 ms AMR frames, 1000 bytes hold (1000 - 6) / 32 = 31 frames, about 620
        // ms, so the limit must stop the recording well before the three seconds run out.
        Intent limited = Host.launcherIntent().putExtra("android.provider.MediaStore.extra.MAX_BYTES", 1000L);
        QH_SoundRecorder a = Host.launch(limited).get();
        record(a, 3);
        assertEquals(0, state(a));
        assertTrue(RecordServiceClient.getRecordPath().endsWith(".amr"));
        assertTrue(RecordServiceClient.getRecordedLength() < 3000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backgroundRecordingShowsTheNotificationUntilBack() throws Exception {
        ActivityController<QH_SoundRecorder> c = Host.launch(Host.launcherIntent());
        QH_SoundRecorder a = c.get();
        record(a, 1);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(1, state(a));
        // Pausing and stopping the activity leaves the recording running in the background, which
        // is when the service shows its foreground notification.
        c.pause().stop();
        Host.settle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(Host.service.get()).getLastForegroundNotification();
        assertEquals(1, shadowOf(nm).size());
        assertEquals("channel_1", n.getChannelId());
        String before = n.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(before.endsWith(RecorderUtils.formatTime(a, RecordServiceClient.getElapsedSeconds())));
        // Once the clock moves two seconds on, the elapsed time in the text must change. The loop
        // compares notifications by identity and allows up to 40 × 100 ms of real time, so it ends
        // as soon as the service posts any newer one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        for (int i = 0; i < 40 && n == shadowOf(Host.service.get()).getLastForegroundNotification(); i++) {
            Thread.sleep(100);
            Host.settle();
        }
        String after = shadowOf(Host.service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
        assertTrue(after.endsWith(RecorderUtils.formatTime(a, RecordServiceClient.getElapsedSeconds())));
        assertFalse(before.equals(after));
        // Coming back to the screen removes the notification, but the recording goes on.
        c.restart().resume();
        Host.settle();
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, state(a));
    }

    @Test
    public void ringingCallSavesAndCallBlocksRecording() {
        QH_SoundRecorder a = Host.launch(Host.launcherIntent()).get();
        record(a, 2);
        TelephonyManager tm = a.getSystemService(TelephonyManager.class);
        // A ringing call must stop the recording and save it, leaving exactly one media row and
        // the saved toast.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        Host.settle();
        assertEquals(0, state(a));
        assertEquals(1, rows());
        assertEquals(a.getString(R.string.file_is_saved), ShadowToast.getTextOfLatestToast());
        // The phone is idle again, but TelecomManager reports a call in progress, so the record
        // button must be refused with the talking toast.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(a.getSystemService(TelecomManager.class)).setIsInCall(true);
        click(a, R.id.recordButton);
        assertEquals(a.getString(R.string.talking), ShadowToast.getTextOfLatestToast());
        assertEquals(0, state(a));
    }

    @Test
    public void unusableStorageGivesTheErrorToast() {
        QH_SoundRecorder a = Host.launch(Host.launcherIntent()).get();
        // 100 free and 100 available blocks of 4 KiB give only 400 KiB, which is too little to
        // start recording.
        ShadowStatFs.registerStats(Host.STORAGE, Host.BLOCKS, 100, 100);
        click(a, R.id.recordButton);
        assertEquals(a.getString(R.string.Recorder_error_message_disk_space), ShadowToast.getTextOfLatestToast());
        // Space is ample again, so the next refusal can only come from the unmounted external
        // storage state.
        ShadowStatFs.registerStats(Host.STORAGE, Host.BLOCKS, Host.FREE_BLOCKS, Host.FREE_BLOCKS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(a, R.id.recordButton);
        assertEquals(a.getString(R.string.error_sdcard_access), ShadowToast.getTextOfLatestToast());
        // The volume list is replaced by a primary volume that is itself unmounted, while the
        // external state stays unmounted; this case gives the disk-space message rather than the
        // access error.
        ShadowStorageManager volumes = Shadow.extract(app.getSystemService(StorageManager.class));
        volumes.resetStorageVolumeList();
        volumes.addStorageVolume(new StorageVolumeBuilder("primary", Host.STORAGE, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_UNMOUNTED).build());
        click(a, R.id.recordButton);
        assertEquals(a.getString(R.string.Recorder_error_message_disk_space), ShadowToast.getTextOfLatestToast());
        assertEquals(0, state(a));
    }

    @Test
    public void recordingStopsWhenTheFreeSpaceRunsOut() {
        QH_SoundRecorder a = Host.launch(Host.launcherIntent()).get();
        click(a, R.id.recordButton);
        // Free space drops to 2 blocks (8 KiB) after recording has begun; five seconds on the
        // clock let the recorder notice, stop and show a dialog.
        ShadowStatFs.registerStats(Host.STORAGE, Host.BLOCKS, 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.settle();
        assertEquals(0, state(a));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sdCardSpaceWithoutACardIsNone() {
        // No SD volume has been added in this test, so storage type 1 reports no space and zero
        // bytes.
        assertFalse(StorageUtils.hasSpace(app, 1));
        assertEquals(0, StorageUtils.getAvailableBytes(app, 1));
    }

    @Test
    public void shutdownSavesTheRecording() {
        QH_SoundRecorder a = Host.launch(Host.launcherIntent()).get();
        record(a, 2);
        // The shutdown broadcast must save the recording in progress, so it both stops and leaves
        // one row.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Host.settle();
        assertEquals(0, state(a));
        assertEquals(1, rows());
    }

    @Test
    public void localeChangeClosesTheSaveDialogKeepingTheFile() {
        QH_SoundRecorder a = Host.launch(Host.launcherIntent()).get();
        record(a, 2);
        click(a, R.id.stopButton);
        Dialog save = shown();
        assertTrue(save.isShowing());
        // A locale change must dismiss the save dialog but keep the recorded file on disk.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Host.settle();
        assertFalse(save.isShowing());
        assertTrue(new File(RecordServiceClient.getRecordPath()).length() > 0);
    }

    @Test
    public void sdCardEjectDiscardsItsRecording() {
        // A removable volume in its own folder, with the same free space as the primary one;
        // storage_path setting 1 makes the recorder write to it.
        File sd = new File("target/extsd").getAbsoluteFile();
        sd.mkdirs();
        ShadowStorageManager volumes = Shadow.extract(app.getSystemService(StorageManager.class));
        volumes.addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        ShadowStatFs.registerStats(sd, Host.BLOCKS, Host.FREE_BLOCKS, Host.FREE_BLOCKS);
        SettingsPrefs.saveSetting(app, "storage_path", 1);
        QH_SoundRecorder a = Host.launch(Host.launcherIntent()).get();
        record(a, 2);
        File file = new File(RecordServiceClient.getRecordPath());
        assertTrue(file.getPath().startsWith(sd.getPath()) && file.exists());
        // Ejecting the card's path must stop the recording and delete its partial file.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(sd)));
        Host.settle();
        assertEquals(0, state(a));
        assertFalse(file.exists());
    }

    @Test
    public void recorderErrorsShowDialogsAndFatalOnesClose() throws Exception {
        QH_SoundRecorder a = Host.launch(Host.launcherIntent()).get();
        // A plain file where the recordings folder should be stands in the way of creating the
        // folder, so starting to record fails with the sdcard access error in a dialog.
        File folder = new File(Host.STORAGE, StorageUtils.getFolderName());
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        click(a, R.id.recordButton);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.error_sdcard_access), message(d));
        ok(d);
        assertFalse(a.isFinishing());
        // The error broadcast is limited to this package and carries the activity's task id. With
        // error code 2, the internal-error dialog appears, and confirming it finishes the
        // activity.
        app.sendBroadcast(new Intent(RecorderUtils.recordErrorAction).setPackage(app.getPackageName())
                .putExtra("taskID", a.getTaskId()).putExtra("error", 2));
        Host.settle();
        d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.Recorder_error_message_internal), message(d));
        ok(d);
        assertTrue(a.isFinishing());
    }
}
