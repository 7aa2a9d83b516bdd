/*
 * Builds a recording row from a media store cursor that must be positioned on a row. Columns are
 * read by name: id, path, title, duration and modification time. A missing title falls back to the
 * file's display name, and a duration of zero or less is read from the file itself. It also holds
 * a play status whose changes go to one optional listener. Identity is the media store id, not the
 * path.
 */
package com.android.soundrecorder.filelist.listitem;

import android.database.Cursor;
import android.provider.MediaStore;

import com.android.soundrecorder.util.FileOperations;
import com.android.soundrecorder.util.FileUtils;

import java.io.File;

/**
 * A recording from a media store row (CursorLoaderCallBack.PROJECTION); equal when the row id is.
 */
public class MediaItem extends BaseListItem {
    public enum PlayStatus { NONE, PAUSE, PLAYING }

    public interface PlayStatusListener {
        void onStatusChanged(PlayStatus status);
    }

    private long id;
    private long duration;
    private long date;
    private PlayStatus playStatus = PlayStatus.NONE;
    private PlayStatusListener playStatusListener;

    public MediaItem(Cursor cursor) {
        // getColumnIndex returns -1 for a column missing from the cursor's projection, so the
        // cursor needs every column read here.
        id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        setTitle(title != null ? title : FileUtils.getDisplayName(new File(getPath()), false));
        duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        // The loader writes a missing duration back to the store, but this row still holds 0.
        if (duration <= 0) {
            duration = FileOperations.getDuration(getPath());
        }
        date = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
    }

    public long getId() {
        return id;
    }

    public long getDuration() {
        return duration;
    }

    /** Last modified time in seconds. */
    public long getDate() {
        return date;
    }

    /** The listener hears only real changes. */
    public void setPlayStatus(PlayStatus status) {
        if (playStatus != status) {
            playStatus = status;
            if (playStatusListener != null) {
                playStatusListener.onStatusChanged(status);
            }
        }
    }

    public void setItemPlayStatusListener(PlayStatusListener listener) {
        playStatusListener = listener;
    }

    @Override
    public boolean equals(Object o) {
        // Two MediaItems compare by id alone; against any other BaseListItem the path comparison
        // of the base class applies.
        return o instanceof MediaItem ? id == ((MediaItem) o).id : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id the same way Long.hashCode does, so MediaItems with equal ids hash
        // alike.
        return (int) (id ^ (id >>> 32));
    }
}
