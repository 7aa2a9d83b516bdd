/*
 * Exercises the recordings list screen end to end, using recordings made with a MediaRecorder and
 * saved to the media store as the record screen saves them. Each test launches the recorder screen
 * in start, saves recordings with save, and opens the list through the recorder's list button. It
 * then taps, long-presses and clicks rows, reading titles, times, icons and visibilities back from
 * views, the store and toasts. Covered are ordering and loading, inline playback with the seek
 * bar, recovery from failures, selection with delete, rename, share and details, read permission,
 * and the call recordings entry served by CallRecords.
 */
package com.android.soundrecorder.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.soundrecorder.bean.MarkTimeBean;
import com.android.soundrecorder.host.Host;
import com.android.soundrecorder.host.MediaDurations;
import com.android.soundrecorder.util.FileOperations;
import com.dalrira.android.app.QkAlertDialog;
import com.dalrira.android.soundrecorder.QH_SoundRecorder;
import com.dalrira.android.soundrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final String WHERE_DATA = MediaStore.Audio.Media.DATA + " = ?";
    /**
     * The folder that save writes into. loaderListsOnlyRecordFoldersAndExistingFiles shows that
     * files outside the record folders are not listed.
     */
    private static final File FOLDER = new File(Host.STORAGE, "360OS/My Records/Normal Records");
    private QH_SoundRecorder recorder;
    private ActivityController<FileListActivity> controller;
    private FileListActivity activity;
    private RecyclerView rows;
    /**
     * Counts saves so each one gets a later DATE_MODIFIED than the one before.
     */
    private int saved;

    @Before
    public void start() throws Exception {
        Host.setup();
        recorder = Host.launch(Host.launcherIntent()).get();
    }

    /** The microphone records for the given seconds; the file is saved as the record screen saves it. */
    private File save(String name, int seconds, long... marks) throws Exception {
        File file = new File(FOLDER, name + ".amr");
        FOLDER.mkdirs();
        MediaRecorder mic = new MediaRecorder();
        mic.setAudioSource(MediaRecorder.AudioSource.MIC);
        mic.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mic.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mic.setOutputFile(file.getPath());
        mic.prepare();
        mic.start();
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        mic.stop();
        mic.release();
        ArrayList<MarkTimeBean> beans = new ArrayList<>();
        for (long ms : marks) {
            MarkTimeBean bean = new MarkTimeBean();
            bean.setTime(ms);
            bean.setTimeStr("m" + ms);
            beans.add(bean);
        }
        FileOperations.insertRecord(recorder, file, seconds * 1000L, "audio/amr", beans);
        // The store dates by the wall clock, which the test clock does not move: a minute apart.
        ContentValues date = new ContentValues();
        // The first save gets 1700000000 and the second 1700000060, so a later save always sorts
        // as newer.
        date.put(MediaStore.Audio.Media.DATE_MODIFIED, 1700000000L + 60 * saved++);
        // Matched by DATA, the column holding the saved file's path.
        recorder.getContentResolver().update(AUDIO, date, WHERE_DATA, new String[]{file.getPath()});
        return file;
    }

    /** Opens the list with the intent the record screen's list button starts. */
    private void openList() {
        recorder.findViewById(R.id.listButton).performClick();
        // Reusing the intent the click started opens the list exactly as the app opens it. The
        // settle afterwards lets the list load before rows are read.
        controller = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(recorder).getNextStartedActivity()).setup();
        activity = controller.get();
        Host.settle();
        rows = (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private View row(int i) {
        // Rows are read as children of the recycler view, so the index counts laid-out rows in
        // display order.
        return rows.getChildAt(i);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        Host.settle();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void tap(int i) {
        click(row(i).findViewById(R.id.file_list_recording_layout));
    }

    private void longPress(int i) {
        row(i).findViewById(R.id.file_list_recording_layout).performLongClick();
        Host.settle();
    }

    private QkAlertDialog dialog() {
        return (QkAlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int which) {
        click(dialog().getButton(which));
    }

    private long stored(String column, File file) {
        try (Cursor c = recorder.getContentResolver().query(AUDIO, new String[]{column}, WHERE_DATA,
                new String[]{file.getPath()}, null)) {
            // -1 means the store has no row for that path. The delete tests use it to check that
            // the entry is gone.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void listsRecordingsNewestFirst() throws Exception {
        File zeta = save("zeta", 2);
        save("alpha", 3);
        // zeta's duration is cleared in the store. The list still shows 00:00:02 and the store
        // holds 2000 again afterwards, so the list fills in a missing duration from the file.
        ContentValues noDuration = new ContentValues();
        noDuration.putNull(MediaStore.Audio.Media.DURATION);
        recorder.getContentResolver().update(AUDIO, noDuration, WHERE_DATA, new String[]{zeta.getPath()});
        openList();

        assertEquals(2, rows.getChildCount());
        // alpha was saved second, so its date is a minute later and it comes first.
        assertEquals("alpha", text(row(0), R.id.file_list_title));
        assertEquals("00:00:03", text(row(0), R.id.file_list_duration));
        assertEquals("zeta", text(row(1), R.id.file_list_title));
        assertEquals("00:00:02", text(row(1), R.id.file_list_duration));
        // The date cell shows DATE_MODIFIED seconds times 1000, formatted to the minute.
        assertEquals(DateFormat.format("yyyy-MM-dd HH:mm", stored(MediaStore.Audio.Media.DATE_MODIFIED, zeta) * 1000)
                .toString(), text(row(1), R.id.file_list_date));
        assertEquals(2000, stored(MediaStore.Audio.Media.DURATION, zeta));
        assertEquals(View.GONE, shown(R.id.list_empty));
    }

    @Test
    public void loaderListsOnlyRecordFoldersAndExistingFiles() throws Exception {
        File zeta = save("zeta", 2);
        File music = new File(Host.STORAGE, "Music/zeta.amr");
        music.getParentFile().mkdirs();
        // Moved under Music, outside the record folders, zeta is not listed. gone has a store row
        // but no file, so it is not listed either.
        FileOperations.moveFile(recorder, zeta, music);
        save("gone", 1).delete();
        openList();
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, shown(R.id.list_empty));

        File fm = new File(Host.STORAGE, "360OS/My Records/FM Records/fm.amr");
        fm.getParentFile().mkdirs();
        // Moving the file into the FM folder makes it appear in the open list without reopening
        // it.
        FileOperations.moveFile(recorder, music, fm);
        Host.settle();
        assertEquals(1, rows.getChildCount());
        assertEquals("fm", text(row(0), R.id.file_list_title));
        assertEquals(View.GONE, shown(R.id.list_empty));
    }

    private int icon(View row) {
        // The play button's icon is identified by the drawable resource it was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.file_list_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsInlineWithSeekBarAndTimes() throws Exception {
        // Marks at 3000 and 1000 ms are passed out of order. The seek bar's list starts at 1000,
        // so it is sorted by time.
        save("zeta", 4, 3000, 1000);
        openList();
        tap(0);
        View row = row(0);
        SeekBar bar = (SeekBar) row.findViewById(R.id.player_progress);
        assertEquals(View.VISIBLE, row.findViewById(R.id.file_list_play_layout).getVisibility());
        assertEquals(R.drawable.icon_list_pause, icon(row));
        assertEquals("00:00:04", text(row, R.id.tv_total_time));
        // markTimes is a private field of the seek bar, read by reflection.
        List<MarkTimeBean> shown = ReflectionHelpers.getField(bar, "markTimes");
        assertEquals(1000, shown.get(0).getTime());
        assertEquals(2, shown.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:00:01", text(row, R.id.tv_current_time));
        // One second into a four-second file is 25 on the bar's 0 to 100 scale.
        assertEquals(25, bar.getProgress());

        // Pausing freezes the position: another second passes and it still reads 00:00:01.
        click(row.findViewById(R.id.file_list_play));
        assertEquals(R.drawable.icon_list_play, icon(row));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:00:01", text(row, R.id.tv_current_time));
        // A user drag to 75 of 100 is 3 seconds into four. After resuming, the time reads
        // 00:00:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 75, true);
        Host.settle();
        click(row.findViewById(R.id.file_list_play));
        assertEquals(R.drawable.icon_list_pause, icon(row));
        assertEquals("00:00:03", text(row, R.id.tv_current_time));
    }

    @Test
    public void seekDragEndedWhilePreparingPlaysFromThere() throws Exception {
        save("zeta", 4);
        openList();
        // Preparing takes 100 ms; a player called in a state it does not allow fails as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Clicked without settle, so preparation is still running when the drag ends 50 ms later.
        row(0).findViewById(R.id.file_list_recording_layout).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        SeekBar bar = (SeekBar) row(0).findViewById(R.id.player_progress);
        // 50 of 100 is 2000 ms. Preparing ends at 100 ms and playback starts from there, so after
        // 1550 ms in all it is at 3450 ms, shown as 00:00:03, with the pause icon.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.icon_list_pause, icon(row(0)));
        assertEquals("00:00:03", text(row(0), R.id.tv_current_time));
    }

    private void playAgain() {
        // One second after pressing play the time must read 00:00:01, which shows playback really
        // started.
        click(row(0).findViewById(R.id.file_list_play));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:00:01", text(row(0), R.id.tv_current_time));
    }

    @Test
    public void playsAgainAfterRefusedFocusOrFailedPreparation() throws Exception {
        save("zeta", 4);
        openList();
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        // When the focus request is refused, the row keeps the play icon. The next press, with
        // focus granted, plays.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tap(0);
        assertEquals(R.drawable.icon_list_play, icon(row(0)));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        playAgain();

        // The next start never prepares: the player reports an unsupported file instead.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, -1));
        tap(0); // closes the row
        tap(0); // opens it and starts again
        // players.get(0) is the first player created after the listener was set. Its
        // unsupported-file error must leave the row ready to play again.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        assertEquals(R.drawable.icon_list_play, icon(row(0)));
        MediaDurations.install();
        playAgain();
    }

    private String selected() {
        return text(activity.getTopLayout(), R.id.tv_item_select);
    }

    /** Which bottom-bar actions take clicks: delete, details, rename, share. */
    private String actions() {
        String s = "";
        // Each id adds 1 when clickable and 0 otherwise, so "1000" means only delete takes clicks.
        for (int id : new int[]{R.id.layout_delete, R.id.layout_detail, R.id.layout_rename, R.id.layout_share}) {
            s += activity.findViewById(id).isClickable() ? "1" : "0";
        }
        return s;
    }

    @Test
    public void selectionCountsAndEnabledActions() throws Exception {
        save("zeta", 1);
        save("alpha", 1);
        openList();
        // A long press enters selection mode with that row selected. The bottom bar shows, the
        // list title hides, and check marks appear on the rows.
        longPress(1);
        assertEquals(View.VISIBLE, shown(R.id.layout_bottom_bar));
        assertEquals(View.GONE, shown(R.id.tv_list_title));
        assertEquals("1 selected", selected());
        assertEquals("1111", actions());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.file_list_check).getVisibility());

        tap(0);
        assertEquals("2 selected", selected());
        // With two rows selected, only delete stays clickable. Details, rename and share are
        // clickable with a single selection.
        assertEquals("1000", actions());
        assertEquals("Deselect all", text(activity.getTopLayout(), R.id.tv_select_all));
        // With all rows selected, the button reads Deselect all. Clicking it selects none, and
        // delete then opens no dialog.
        click(R.id.tv_select_all);
        assertEquals("0 selected", selected());
        assertEquals("0000", actions());
        click(R.id.layout_delete);
        assertFalse(dialog() != null && dialog().isShowing());
        click(R.id.tv_select_all);
        assertEquals("2 selected", selected());

        // The first back press leaves selection mode, and the second finishes the activity.
        activity.onBackPressed();
        Host.settle();
        assertEquals(View.GONE, shown(R.id.layout_bottom_bar));
        assertEquals(View.GONE, row(0).findViewById(R.id.file_list_check).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Long press, select all, delete, confirm: the batch path; returns its progress dialog. */
    private QkAlertDialog deleteAll() {
        // Going through select all makes delete cover every row. After the confirm press, the
        // latest dialog is the progress dialog.
        longPress(0);
        click(R.id.tv_select_all);
        click(R.id.layout_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        return dialog();
    }

    @Test
    public void deletesFromRowAndInBatch() throws Exception {
        File zeta = save("zeta", 1);
        File alpha = save("alpha", 1);
        File beta = save("beta", 1);
        openList();
        // zeta was saved first, so it is oldest and sits in row 2. Tapping it opens the row and
        // shows its delete button.
        tap(2);
        click(row(2).findViewById(R.id.file_list_delete));
        // Cancel keeps the file. Confirm then removes both the file and its store row, leaving two
        // rows.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(zeta.exists());
        click(row(2).findViewById(R.id.file_list_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(zeta.exists());
        assertEquals(-1, stored(MediaStore.Audio.Media._ID, zeta));
        assertEquals(2, rows.getChildCount());

        List<Runnable> background = new ArrayList<>();
        // Background work is captured instead of run, so cancel can be pressed before the batch
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        QkAlertDialog progress = deleteAll();
        // The progress dialog shows the total after a slash: two recordings are left.
        assertEquals("/2", text(progress.getWindow().getDecorView(), R.id.totalnumber));
        click(progress.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The captured task runs only after cancel, and both files survive, so cancelling before
        // the task runs stops the batch.
        background.get(0).run();
        Host.settle();
        assertTrue(alpha.exists() && beta.exists());
        assertEquals(2, rows.getChildCount());

        // With the default executor back, the batch runs to the end. The dialog closes, both files
        // and their store rows go, the empty view shows, and selection mode ends.
        ShadowPausedAsyncTask.overrideExecutor(null);
        progress = deleteAll();
        assertFalse(progress.isShowing());
        assertFalse(alpha.exists() || beta.exists());
        assertEquals(-1, stored(MediaStore.Audio.Media._ID, alpha));
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, shown(R.id.list_empty));
        assertEquals(View.GONE, shown(R.id.layout_bottom_bar));
    }

    private String rename(String name) {
        click(R.id.layout_rename);
        ((EditText) dialog().findViewById(R.id.rename_edit_text)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void renameMovesFileAndRefusesBadNames() throws Exception {
        save("zeta", 1);
        String longName = "x1234567890123456789012345678901234567890123456789012345678901";
        // Over 60 characters only comes from elsewhere: the dialog's field stops at 60.
        File named = new File(FOLDER, longName + ".amr");
        // The long-named recording is the newest, so it is row 0 and is the one renamed below.
        FileOperations.moveFile(recorder, save("alpha", 1), named);
        openList();
        longPress(0);
        click(R.id.layout_rename);
        // The field shows the whole stored name. Confirming it unchanged is refused with the file
        // limit message.
        assertEquals(longName, text(dialog().getWindow().getDecorView(), R.id.rename_edit_text));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.Recorder_error_message_file_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.empty_file_name), rename(" "));
        assertTrue(rename("a:b").startsWith(activity.getString(R.string.rename_no)));
        // zeta is already taken by another recording in the same folder.
        assertEquals(activity.getString(R.string.rename_fail), rename("zeta"));
        assertTrue(named.exists());

        // A valid name moves the file on disk and leaves a store row for the new path. It also
        // updates the row title and ends selection mode.
        rename("omega");
        File omega = new File(FOLDER, "omega.amr");
        assertFalse(named.exists());
        assertTrue(omega.exists());
        assertTrue(stored(MediaStore.Audio.Media._ID, omega) > 0);
        assertEquals("omega", text(row(0), R.id.file_list_title));
        assertEquals(View.GONE, shown(R.id.layout_bottom_bar));
    }

    @Test
    public void reloadShowsRecordingRenamedElsewhereWhileARowIsOpen() throws Exception {
        File zeta = save("zeta", 1);
        save("alpha", 1);
        openList();
        // Opened as a played row opens it, before anything played.
        ((FileListRecyclerAdapter) rows.getAdapter()).setOpenedPosition(0);
        // Moving zeta while a row counts as opened still reloads the list. zeta is older, so its
        // row is second, now titled omega.
        FileOperations.moveFile(recorder, zeta, new File(FOLDER, "omega.amr"));
        Host.settle();
        assertEquals("omega", text(row(1), R.id.file_list_title));
    }

    @Test
    public void shareStartsChooserWithContentUri() throws Exception {
        File zeta = save("zeta", 1);
        openList();
        longPress(0);
        click(R.id.layout_share);
        // Share starts a chooser around an ACTION_SEND for any audio type. The stream is a files
        // content uri built from the store id, with read permission granted to the receiver.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.Files.getContentUri("external", stored(MediaStore.Audio.Media._ID, zeta)), uri);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void detailsShowStoragePath() throws Exception {
        save("zeta", 1);
        openList();
        longPress(0);
        click(R.id.layout_detail);
        // Details replace the storage root with Storage/Internal Storage and then show the path
        // under it.
        assertEquals("Storage/Internal Storage/360OS/My Records/Normal Records/zeta.amr",
                text(dialog().getWindow().getDecorView(), R.id.qkwidget_message));
    }

    @Test
    public void loadsOnceReadPermissionGranted() throws Exception {
        save("zeta", 1);
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        // Read permission is denied before the list opens. The first load shows nothing and asks
        // for permission with request code 1.
        shadowOf(recorder.getApplication()).denyPermissions(read);
        controller = Robolectric.buildActivity(FileListActivity.class,
                new Intent(recorder, FileListActivity.class)).setup();
        activity = controller.get();
        Host.settle();
        rows = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertEquals(0, rows.getChildCount());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(recorder.getApplication()).grantPermissions(read);
        // Granting and then delivering the result by hand starts the load that was skipped.
        activity.onRequestPermissionsResult(1, new String[]{read}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertEquals(1, rows.getChildCount());
    }

    /**
     * A content provider whose query returns count rows of one _id column and whose writes change
     * nothing. count is static so the test can change it between resumes.
     */
    public static class CallRecords extends ContentProvider {
        static int count;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            for (int i = 0; i < count; i++) {
                c.addRow(new Object[]{i});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void callRecordingsEntryOnlyWithCallRecords() throws Exception {
        openList();
        assertEquals(View.GONE, shown(R.id.call_record_linear_layout));
        CallRecords.count = 0;
        // With the provider registered but zero rows, the entry stays hidden and the empty view
        // still shows.
        Robolectric.setupContentProvider(CallRecords.class, "com.dalrira.android.provider.call.records");
        controller.pause().resume();
        assertEquals(View.GONE, shown(R.id.call_record_linear_layout));
        assertEquals(View.VISIBLE, shown(R.id.list_empty));

        CallRecords.count = 2;
        // Pausing and resuming makes the list query again. Two rows show the entry and hide the
        // empty view even with no recordings, and clicking the entry starts the call record
        // action.
        controller.pause().resume();
        assertEquals(View.VISIBLE, shown(R.id.call_record_linear_layout));
        assertEquals(View.GONE, shown(R.id.list_empty));
        click(R.id.call_record_layout);
        assertEquals("qiku.intent.action.CALL_RECORD", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
