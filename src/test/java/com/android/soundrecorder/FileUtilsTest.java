/*
 * Checks two storage helpers against a fresh storage folder prepared by Host.setup: renaming a
 * recording with FileUtils.renameFile, and saving a recording with its marks through
 * FileOperations.insertRecord, then reading the marks back with RecorderUtils.parseMarkTimes. Each
 * test makes small files in Host.STORAGE with create. It then asserts on return values, the latest
 * toast text, and what is left on disk or in the mark table.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.net.Uri;

import com.android.soundrecorder.bean.MarkBean;
import com.android.soundrecorder.bean.MarkTimeBean;
import com.android.soundrecorder.host.Host;
import com.android.soundrecorder.util.DatabaseHelper;
import com.android.soundrecorder.util.FileOperations;
import com.android.soundrecorder.util.FileUtils;
import com.android.soundrecorder.util.RecorderUtils;
import com.dalrira.android.soundrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The fixed 64-byte size lets renameFileRefusals check that taken.aac still holds its own
     * bytes after a refused rename onto its name.
     */
    private static File create(String name) throws Exception {
        File file = new File(Host.STORAGE, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file;
    }

    /**
     * Each refusal must return false, show a toast whose text begins with the expected message,
     * and leave the source file in place. startsWith allows more text after the message.
     */
    private void assertRefused(File file, String name, String toast) {
        assertFalse(FileUtils.renameFile(app, file, name, true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(toast));
        assertTrue(file.exists());
    }

    @Test
    public void renameFileRefusals() throws Exception {
        Host.setup();
        File file = create("rec.aac");
        File taken = create("taken.aac");
        // Three refusals in turn: a name of only spaces counts as empty, a colon is refused as a
        // bad name, and an existing name fails.
        assertRefused(file, "  ", app.getString(R.string.empty_file_name));
        assertRefused(file, "a:b", app.getString(R.string.rename_no));
        assertRefused(file, "taken", app.getString(R.string.rename_fail));
        // With the last argument false, the same clash still fails but shows no toast, so the
        // count taken here must not change.
        int toasts = ShadowToast.shownToastCount();
        assertFalse(FileUtils.renameFile(app, file, "taken", false));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The clash left taken.aac intact and created no new file, so the folder still holds
        // exactly rec.aac and taken.aac.
        assertEquals(64, taken.length());
        assertEquals(2, Host.STORAGE.list().length);
    }

    /**
     * Builds a mark at the given millisecond time with its label.
     */
    private static MarkTimeBean mark(long time, String text) {
        MarkTimeBean bean = new MarkTimeBean();
        bean.setTime(time);
        bean.setTimeStr(text);
        return bean;
    }

    @Test
    public void savedMarksLists() throws Exception {
        Host.setup();
        // The marks are given out of time order, 3200 before 1500, so the test can tell stored
        // order from parsed order.
        ArrayList<MarkTimeBean> marks = new ArrayList<>(List.of(mark(3200, "Chorus"), mark(1500, "Intro")));
        Uri uri = FileOperations.insertRecord(app, create("song.aac"), 4000, "audio/aac", marks);
        // One recording's marks are found by the media id parsed from the uri that insertRecord
        // returns.
        List<MarkBean> rows = DatabaseHelper.getInstance(app).getMarkDao()
                .queryForEq("audioId", ContentUris.parseId(uri));
        assertEquals(1, rows.size());
        // Both lists are stored in the given order as one string, with a pipe after every entry:
        // 3200 then 1500 gives 3200|1500|.
        assertEquals("3200|1500|", rows.get(0).getMarkTimeList());
        assertEquals("Chorus|Intro|", rows.get(0).getMarkTimeStrList());

        ArrayList<MarkTimeBean> read = new ArrayList<>();
        // Parsing works with a null first argument, and the result comes back sorted by time, so
        // Intro at 1500 is first.
        RecorderUtils.parseMarkTimes(null, new ArrayList<>(rows), read);
        assertEquals(2, read.size());
        assertEquals(1500, read.get(0).getTime());
        assertEquals("Intro", read.get(0).getTimeStr());
        assertEquals(3200, read.get(1).getTime());
        assertEquals("Chorus", read.get(1).getTimeStr());

        // A recording saved with an empty mark list adds no mark row at all.
        Uri silent = FileOperations.insertRecord(app, create("talk.aac"), 4000, "audio/aac", new ArrayList<>());
        assertTrue(DatabaseHelper.getInstance(app).getMarkDao()
                .queryForEq("audioId", ContentUris.parseId(silent)).isEmpty());
    }
}
