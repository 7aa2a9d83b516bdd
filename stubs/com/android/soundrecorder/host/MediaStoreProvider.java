// Stands in for the system's media provider (authority "media"): audio rows kept in SQLite.
package com.android.soundrecorder.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

public class MediaStoreProvider extends ContentProvider {
    static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    static final Uri FILES = MediaStore.Files.getContentUri("external");
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name makes the database in-memory, so rows last only as long as this
        // provider instance, unlike the platform's media store, which keeps them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
                        + " date_modified INTEGER, title TEXT, title_key TEXT, duration INTEGER,"
                        + " artist_id INTEGER, composer TEXT, album_id INTEGER, track INTEGER, year INTEGER,"
                        + " is_ringtone INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0,"
                        + " is_alarm INTEGER DEFAULT 0, media_type INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {
            }
        };
        return true;
    }

    /** A row Uri (…/<id>) narrows the selection to that _id. */
    private static boolean isRow(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last);
    }

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] args) {
        if (!isRow(uri)) {
            return args;
        }
        String[] all = new String[args == null ? 1 : args.length + 1];
        all[0] = uri.getLastPathSegment();
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    /** Tells observers of the Uri, and of the other collection showing the same rows. */
    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        for (Uri u : new Uri[]{AUDIO, FILES}) {
            if (!uri.toString().startsWith(u.toString())) {
                getContext().getContentResolver().notifyChange(u, null);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every Uri reads the same files table: unlike the platform's MediaStore, an audio Uri is
        // not narrowed to audio rows, and unknown Uris are not rejected.
        Cursor c = helper.getReadableDatabase().query("files", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (uri.getPath().startsWith(AUDIO.getPath())) {
            v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
        }
        long id = helper.getWritableDatabase().insert("files", null, v);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        changed(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().update("files", values, where(uri, selection), args(uri, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().delete("files", where(uri, selection), args(uri, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public String getType(Uri uri) {
        if (!isRow(uri)) {
            return null;
        }
        Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
