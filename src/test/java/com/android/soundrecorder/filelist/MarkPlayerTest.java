/*
 * Robolectric tests that record a clip with two marks, follow it into the file list, open it in
 * the mark player, and check playback, the mark list, seeking, pausing, adding, renaming and
 * deleting marks. Each check is made against both the views and the single mark row in the
 * database. recordWithMarks drives the recorder on the looper's simulated clock through advance.
 * nextFileList builds the list from the intent the recorder started, and open expands the first
 * row and presses its Open action. The recorder is kept in a field so a test can go back to it and
 * reopen the list.
 */
package com.android.soundrecorder.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.soundrecorder.bean.MarkBean;
import com.android.soundrecorder.filelist.listitem.MediaItem;
import com.android.soundrecorder.host.Host;
import com.android.soundrecorder.util.DatabaseHelper;
import com.android.soundrecorder.util.RecorderUtils;
import com.dalrira.android.app.QkAlertDialog;
import com.dalrira.android.soundrecorder.QH_SoundRecorder;
import com.dalrira.android.soundrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarkPlayerTest {
    private QH_SoundRecorder recorder;

    /**
     * Moves the paused main looper's clock forward by ms and runs every task falling due in that
     * span, so recording times and player positions follow this clock rather than wall time.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Records with marks at 1.5 s and 3.5 s, saved at once (prompt off); the file list it opens. */
    private FileListActivity recordWithMarks() throws Exception {
        Host.setup();
        // With the save prompt turned off, stopping saves at once and starts the file list. commit
        // writes synchronously, so the setting is in place before the recorder launches.
        RuntimeEnvironment.getApplication().getSharedPreferences(RecorderUtils.recordPrefsName,
                Context.MODE_PRIVATE).edit().putBoolean(RecorderUtils.saveAlertKey, false).commit();
        recorder = Host.launch(Host.launcherIntent()).get();
        recorder.findViewById(R.id.recordButton).performClick();
        Host.settle();
        // Marks land at 1.5 s and 1.5 + 2 = 3.5 s, and the recording stops at 4.5 s.
        advance(1500);
        recorder.findViewById(R.id.markButton).performClick();
        advance(2000);
        recorder.findViewById(R.id.markButton).performClick();
        advance(1000);
        recorder.findViewById(R.id.stopButton).performClick();
        Host.settle();
        return nextFileList();
    }

    private FileListActivity nextFileList() {
        // getNextStartedActivity takes the intent off the recorder's queue, so each call needs a
        // new start, such as the list button press in the second test.
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(recorder).getNextStartedActivity()).setup().get();
        Host.settle();
        return list;
    }

    /** Opens the first row's inline player, then its Open action (the player with marks). */
    private static ListView open(FileListActivity list) {
        list.findViewById(R.id.file_list_recording_layout).performClick();
        Host.settle();
        list.findViewById(R.id.file_list_open).performClick();
        Host.settle();
        return (ListView) list.findViewById(R.id.listview);
    }

    private static List<String> shown(ListView marks) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < marks.getChildCount(); i++) {
            texts.add(((TextView) marks.getChildAt(i).findViewById(R.id.tv_mark_time)).getText().toString());
        }
        return texts;
    }

    /**
     * Asserts that exactly one mark row exists, so all of a recording's mark times and labels are
     * read from that one row.
     */
    private static MarkBean stored(Context context) throws Exception {
        List<MarkBean> rows = DatabaseHelper.getInstance(context).getMarkDao().queryForAll();
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static String text(FileListActivity list, int id) {
        // Looking inside layout_player keeps the lookup on the player's own views.
        return ((TextView) list.findViewById(R.id.layout_player).findViewById(id)).getText().toString();
    }

    @Test
    public void openedRecordingPlaysListsItsMarksAndSeeksToOne() throws Exception {
        FileListActivity list = recordWithMarks();
        ListView marks = open(list);
        // After 1.2 s of playback the clock shows whole seconds, so it reads 00:00:01.
        advance(1200);
        MediaItem item = list.getCurrentItem();
        assertEquals(item.getTitle(), text(list, R.id.player_title));
        assertEquals(list.getString(R.string.filelist_playing), text(list, R.id.player_status));
        assertEquals("00:00:01", text(list, R.id.tv_current_time));
        assertEquals(RecorderUtils.formatTime(list, item.getDuration() / 1000), text(list, R.id.tv_total_time));
        MarkBean row = stored(list);
        // The stored label string is the shown labels joined by pipes with a trailing pipe, so
        // labels A and B are stored as "A|B|".
        assertEquals(row.getMarkTimeStrList(), String.join("|", shown(marks)) + "|");
        // The first mark's time in milliseconds is the first field of the pipe-separated time
        // list.
        int first = Integer.parseInt(row.getMarkTimeList().split("\\|")[0]);
        marks.performItemClick(marks.getChildAt(0), 0, 0);
        Host.settle();
        // Tapping the first mark row seeks the player exactly to that stored time.
        assertEquals(first, list.getPlayerController().getPosition());
        advance(1000);
        int progress = ((SeekBar) list.findViewById(R.id.player_panel).findViewById(R.id.player_progress)).getProgress();
        // The seek bar runs from 0 to 100 as a share of the duration. A mark at 1500 ms in a 4500
        // ms clip gives 100 * 1500 / 4500 = 33, and a second later progress must be at least that.
        assertTrue(progress >= 100 * first / item.getDuration());
        // The play button now pauses. The position read right after must still hold a second
        // later, with the status showing paused.
        list.findViewById(R.id.player_play).performClick();
        int paused = list.getPlayerController().getPosition();
        advance(1000);
        assertEquals(list.getString(R.string.filelist_paused), text(list, R.id.player_status));
        assertEquals(paused, list.getPlayerController().getPosition());
    }

    @Test
    public void markAddedWhilePlayingIsStoredInOrderRenamedAndDeleted() throws Exception {
        FileListActivity list = recordWithMarks();
        ListView marks = open(list);
        advance(1000);
        // The position is taken after about a second of playback. The new time is appended at the
        // end of the stored list, yet it is shown first because it falls before the 1.5 s and 3.5
        // s marks.
        int at = list.getPlayerController().getPosition();
        list.findViewById(R.id.player_mark).performClick();
        Host.settle();
        assertTrue(stored(list).getMarkTimeList().endsWith("|" + at + "|"));
        assertEquals(RecorderUtils.formatTime(list, at / 1000), shown(marks).get(0));
        // Two back presses are needed before the list activity finishes. The list button then
        // starts a new list, and the new mark must still be shown there.
        list.onBackPressed();
        list.onBackPressed();
        assertTrue(list.isFinishing());
        recorder.findViewById(R.id.listButton).performClick();
        list = nextFileList();
        marks = open(list);
        List<String> before = shown(marks);
        assertEquals(RecorderUtils.formatTime(list, at / 1000), before.get(0));
        // Two recorded marks plus the one added while playing.
        assertEquals(3, before.size());

        // A blank name is refused with the empty_file_name toast and a name containing the pipe
        // separator with the rename_no toast. Either way the shown labels stay unchanged.
        for (String bad : new String[]{" ", "a|b"}) {
            rename(marks, 0, bad);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(
                    bad.trim().isEmpty() ? R.string.empty_file_name : R.string.rename_no)));
            assertEquals(before, shown(marks));
        }
        rename(marks, 0, "Intro");
        assertEquals("Intro", shown(marks).get(0));
        // The rename is written through, so the stored label string now starts with the new label.
        assertTrue(stored(list).getMarkTimeStrList().startsWith("Intro|"));

        // The same row button opens a dialog whose negative button deletes the mark, while its
        // positive button renames it, as rename does.
        marks.getChildAt(1).findViewById(R.id.btn_mark_delete).performClick();
        ((QkAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(Arrays.asList("Intro", before.get(2)), shown(marks));
        // split drops the trailing empty field, so "a|b|" counts as 2 times, one fewer than
        // before.
        assertEquals(2, stored(list).getMarkTimeList().split("\\|").length);
    }

    /**
     * Types name into the row's dialog and confirms with the positive button, which renames the
     * mark at position.
     */
    private static void rename(ListView marks, int position, String name) {
        marks.getChildAt(position).findViewById(R.id.btn_mark_delete).performClick();
        QkAlertDialog dialog = (QkAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }
}
