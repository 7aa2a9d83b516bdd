/*
 * Robolectric tests of the recorder screen. They cover starting, pausing, resuming and stopping
 * with the timer and level ring, and the ring's shape after a stop that follows a resume. They
 * also cover the save dialog with a typed name and marks written to MediaStore and the mark
 * database, discarding with the don't-ask-again box, and the live mark list shown newest first
 * with rename and delete. Host prepares the environment before each test and launches the
 * activity. click and run settle Host after each action, and the ring's private fields are read by
 * reflection.
 */
package com.dalrira.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.soundrecorder.bean.MarkBean;
import com.android.soundrecorder.filelist.FileListActivity;
import com.android.soundrecorder.host.Host;
import com.android.soundrecorder.host.ShadowMicrophone;
import com.android.soundrecorder.util.DatabaseHelper;
import com.android.soundrecorder.view.MySoundView;
import com.android.soundrecorder.view.WavePoint;
import com.dalrira.android.app.QkAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {
    private QH_SoundRecorder activity;

    @Before
    public void start() throws Exception {
        // Animations off (as in developer options): the ring's animators would move the test clock.
        ValueAnimator.setDurationScale(0f);
        Host.setup();
        activity = Host.launch(Host.launcherIntent()).get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private void run(int seconds) {
        // Runs the main looper's simulated clock forward by the given seconds, then settles Host.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        Host.settle();
    }

    private String timer() {
        // Reads the ring view's private recordTime text, which holds the elapsed time as
        // "hh:mm:ss".
        return ReflectionHelpers.getField((MySoundView) activity.findViewById(R.id.soundview), "recordTime");
    }

    private float level() {
        // Reads the ring view's private soundValue, the input level it currently draws.
        return ReflectionHelpers.getField((MySoundView) activity.findViewById(R.id.soundview), "soundValue");
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<File> recordings() {
        List<File> found = new ArrayList<>();
        collect(Host.STORAGE, found);
        return found;
    }

    private static void collect(File dir, List<File> found) {
        // Walks the storage tree depth first and collects only files, so folders never count as
        // recordings.
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(f, found);
            } else {
                found.add(f);
            }
        }
    }

    private QkAlertDialog stopAndGetDialog() {
        click(R.id.stopButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns only a dialog that is still showing, so an earlier dismissed dialog counts as
        // none.
        return dialog != null && dialog.isShowing() ? (QkAlertDialog) dialog : null;
    }

    @Test
    public void recordPauseResumeStop() {
        click(R.id.recordButton);
        // Starting creates the recording file at once.
        assertEquals(1, recordings().size());
        // While recording, the label shows the recording_paused string and while paused the
        // audio_db_album_name string, so it flips with each press.
        assertEquals(activity.getString(R.string.recording_paused), label(R.id.tv_record));
        assertTrue(activity.findViewById(R.id.stopButton).isEnabled());
        run(2);
        // Two simulated seconds of recording give "00:00:02".
        assertEquals("00:00:02", timer());

        click(R.id.recordButton);
        assertEquals(activity.getString(R.string.audio_db_album_name), label(R.id.tv_record));
        run(3);
        click(R.id.recordButton);
        assertEquals(activity.getString(R.string.recording_paused), label(R.id.tv_record));
        run(1);
        // The 3 s spent paused are not counted: 2 s + 1 s after resuming gives "00:00:03".
        assertEquals("00:00:03", timer());
        // The level ring follows the input: a rise shows at once, a fall eases down.
        ShadowMicrophone.setLevel(16384);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Input 16384 must read as level 0.5 within 500 ms.
        assertEquals(0.5f, level(), 0.01f);
        ShadowMicrophone.setLevel(0);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Half a second after the input drops to 0, the level has only eased to 0.2.
        assertEquals(0.2f, level(), 0.01f);

        // With the save prompt on, stopping shows a dialog, disables the stop button, resets the
        // label and leaves a non-empty file.
        assertNotNull(stopAndGetDialog());
        assertFalse(activity.findViewById(R.id.stopButton).isEnabled());
        assertEquals(activity.getString(R.string.audio_db_album_name), label(R.id.tv_record));
        assertTrue(recordings().get(0).length() > 0);
    }

    @Test
    public void stopRightAfterResumeHoldsStoppedShape() {
        // Animations on: the stop must end the ring's wave animators rather than let them run on.
        ValueAnimator.setDurationScale(1f);
        click(R.id.recordButton);
        run(1);
        click(R.id.recordButton);
        // Resumes without settling, so the stop comes before the resume's effects have run.
        activity.findViewById(R.id.recordButton).performClick();
        assertNotNull(stopAndGetDialog());
        MySoundView ring = (MySoundView) activity.findViewById(R.id.soundview);
        float radius = ReflectionHelpers.getField(ring, "radius");
        int x = ReflectionHelpers.getField(ring, "originX");
        int y = ReflectionHelpers.getField(ring, "originY");
        List<WavePoint> points = ReflectionHelpers.getField(ring, "firstWavePoints");
        for (WavePoint p : points) {
            // Every point of the first wave must lie on a circle of 0.9 times the radius around
            // the origin, within half a pixel.
            assertEquals(0.9f * radius, (float) Math.hypot(p.x - x, p.y - y), 0.5f);
        }
    }

    @Test
    public void saveUnderTypedNameWithMarks() throws Exception {
        click(R.id.recordButton);
        run(1);
        click(R.id.markButton);
        run(1);
        click(R.id.recordButton);
        click(R.id.recordButton);
        run(1);
        click(R.id.markButton);
        // Marks fall at 1 s and 3 s, since the pause and resume in between take no simulated time.
        QkAlertDialog dialog = stopAndGetDialog();
        ((EditText) dialog.findViewById(R.id.rename_edit_text)).setText("Meeting");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        List<File> files = recordings();
        assertEquals(1, files.size());
        File saved = files.get(0);
        // The typed name is used with the .aac extension.
        assertEquals("Meeting.aac", saved.getName());
        long id;
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{saved.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            // The MediaStore row is found by file path. Its duration must be 3000 ms, give or take
            // 500.
            assertEquals(3000, c.getLong(1), 500);
        }
        // Marks are keyed by the MediaStore id of the saved file.
        List<MarkBean> marks = DatabaseHelper.getInstance(activity).getMarkDao().queryForEq("audioId", id);
        assertEquals(1, marks.size());
        // Times are stored in milliseconds with a trailing pipe, such as "1004|3012|". Labels are
        // stored as whole seconds.
        assertTrue(marks.get(0).getMarkTimeList().matches("1\\d{3}\\|3\\d{3}\\|"));
        assertEquals("00:00:01|00:00:03|", marks.get(0).getMarkTimeStrList());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Saving goes on to start the file list.
        assertEquals(FileListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void discardThenDontAskAgain() throws Exception {
        click(R.id.recordButton);
        run(1);
        QkAlertDialog dialog = stopAndGetDialog();
        // Ticking the box and pressing the negative button deletes the file and stays on the
        // recorder.
        dialog.findViewById(R.id.rename_checkbox).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(recordings().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.recordButton);
        run(1);
        String name = recordings().get(0).getName();
        // Clears the latest dialog so stopAndGetDialog returns null unless a new dialog shows.
        ShadowDialog.reset();
        // Once the box was ticked, stopping shows no dialog and keeps the file under its own name,
        // with one MediaStore row.
        assertNull(stopAndGetDialog());
        assertEquals(name, recordings().get(0).getName());
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            assertEquals(1, c.getCount());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void marksNewestFirstRenameAndDelete() {
        // Marks at 1 s and 2 s; the newer one is row 0 with index "2".
        RecyclerView list = recordTwoMarks();
        assertEquals(2, list.getChildCount());
        assertEquals("2", rowText(list, 0, R.id.tv_mark_index));
        assertEquals("00:00:02", rowText(list, 0, R.id.tv_mark_time));
        assertEquals("00:00:01", rowText(list, 1, R.id.tv_mark_time));

        renameRow(list, 0, " ");
        // A blank name gives exactly the empty_file_name toast.
        assertEquals(activity.getString(R.string.empty_file_name), ShadowToast.getTextOfLatestToast());
        renameRow(list, 0, "a/b");
        // A name with a slash gives a toast starting with rename_no and leaves the label
        // unchanged.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.rename_no)));
        assertEquals("00:00:02", rowText(list, 0, R.id.tv_mark_time));
        renameRow(list, 0, "Intro");
        assertEquals("Intro", rowText(list, 0, R.id.tv_mark_time));

        // The row button's dialog deletes through its negative button; here the older mark goes.
        list.getChildAt(1).findViewById(R.id.btn_mark_delete).performClick();
        ((QkAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(1); // the list animates the removal, then the renumbering of the rows above it
        assertEquals(1, list.getChildCount());
        assertEquals("Intro", rowText(list, 0, R.id.tv_mark_time));
    }

    @Test
    public void deleteNewestMarkKeepsTheOtherShown() {
        RecyclerView list = recordTwoMarks();
        list.getChildAt(0).findViewById(R.id.btn_mark_delete).performClick();
        ((QkAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        // Only the deleted row goes; the one left stays shown, not removed and added again.
        assertEquals(1, list.getChildCount());
        assertEquals("00:00:01", rowText(list, 0, R.id.tv_mark_time));
        // Alpha 1 shows the remaining row is fully drawn.
        assertEquals(1f, list.getChildAt(0).getAlpha(), 0f);
    }

    private RecyclerView recordTwoMarks() {
        click(R.id.recordButton);
        run(1);
        click(R.id.markButton);
        run(1);
        click(R.id.markButton);
        // The mark list is the first child of the layout_recyclerview container.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.layout_recyclerview)).getChildAt(0);
        return list;
    }

    private void renameRow(RecyclerView list, int row, String name) {
        // The row's button opens the dialog, where the positive button applies the typed name.
        list.getChildAt(row).findViewById(R.id.btn_mark_delete).performClick();
        QkAlertDialog dialog = (QkAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // Reads a text view inside the row currently laid out at that child position.
        View child = list.getChildAt(row);
        return ((TextView) child.findViewById(id)).getText().toString();
    }
}
