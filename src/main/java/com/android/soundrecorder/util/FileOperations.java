/*
 * Keeps MediaStore audio rows and the marks database in step with recording files on disk. Rows
 * are matched by absolute path in the _data column, and getMediaId is the lookup the other methods
 * build on. insertRecord adds a row and then files its marks against the new row id. moveFile
 * renames on disk first and only then rewrites the row.
 */
package com.android.soundrecorder.util;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.soundrecorder.bean.MarkBean;
import com.android.soundrecorder.bean.MarkTimeBean;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Media-store work for recordings; rows are found by their _data path.
 */
public class FileOperations {
    private static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * The path is bound as the one selection argument, so it is never spliced into the SQL.
     */
    private static final String WHERE_DATA = MediaStore.Audio.Media.DATA + " = ?";

    /** The _id of the audio row for path, or -1. */
    static long getMediaId(ContentResolver resolver, String path) {
        Cursor c = resolver.query(AUDIO_URI, new String[]{MediaStore.Audio.Media._ID},
                WHERE_DATA, new String[]{path}, null);
        try {
            // A null or empty cursor gives -1; when several rows share the path, the first one
            // returned wins.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean existsInMediaStore(ContentResolver resolver, File file) {
        return getMediaId(resolver, file.getAbsolutePath()) >= 0;
    }

    /**
     * Inserts the row for a new recording and stores its marks as one MarkBean for that row.
     * Returns the row's Uri (null when the insert gave none).
     */
    public static Uri insertRecord(Context context, File file, long durationMs, String mimeType,
            ArrayList<MarkTimeBean> marks) {
        // MediaStore date columns are in seconds, hence the division of the millisecond clock.
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, FileUtils.getDisplayName(file, false));
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.DATE_ADDED, now);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, now);
        Uri uri = context.getContentResolver().insert(AUDIO_URI, values);
        // Marks are only stored when the insert produced a row, since the MarkBean is keyed by
        // that row's id.
        if (uri != null && marks != null && !marks.isEmpty()) {
            String timeList = "";
            String timeStrList = "";
            // Each mark adds its value and a trailing bar, so marks whose times print as 1500 and
            // 3000 give "1500|3000|"; the display strings are joined the same way.
            for (MarkTimeBean mark : marks) {
                timeList += mark.getTime() + "|";
                timeStrList += mark.getTimeStr() + "|";
            }
            MarkBean bean = new MarkBean();
            bean.setAudioId(ContentUris.parseId(uri));
            bean.setDuration(durationMs);
            bean.setMarkTimeList(timeList);
            bean.setMarkTimeStrList(timeStrList);
            try {
                // A failure here is only printed: the media row stays and the Uri is still
                // returned.
                DatabaseHelper.getInstance(context).getMarkDao().create(bean);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /** Renames from to to and points its media-store row at the new file. */
    public static boolean moveFile(Context context, File from, File to) {
        // On a failed rename the media store is left alone, so the row and the file still agree.
        if (!from.renameTo(to)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, to.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, FileUtils.getDisplayName(to, false));
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, to.getName());
        // The row is still found by its old path; the update's row count is not checked.
        context.getContentResolver().update(AUDIO_URI, values, WHERE_DATA,
                new String[]{from.getAbsolutePath()});
        return true;
    }

    /** The file's duration in ms, 0 when it can't be read. */
    public static long getDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            // MediaPlayer reports -1 when the duration is unknown, and the clamp turns that into
            // 0.
            return Math.max(0, player.getDuration());
        } catch (Exception e) {
            return 0;
        } finally {
            // This runs on both the return and the exception path.
            player.release();
        }
    }

    /** The content Uri of the audio row for path, or null. */
    public static Uri getMediaUri(String path) {
        long id = getMediaId(ActivityThread.currentApplication().getContentResolver(), path);
        return id >= 0 ? ContentUris.withAppendedId(AUDIO_URI, id) : null;
    }
}
