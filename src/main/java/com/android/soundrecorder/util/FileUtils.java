package com.android.soundrecorder.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.android.soundrecorder.bean.MarkBean;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.dalrira.android.soundrecorder.R;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * File name helpers for recordings. A name's suffix is the part from its last dot.
 */
public class FileUtils {

    /**
     * A leading dot does not start a suffix. ".nomedia" stays whole, and "a.b.amr" gives "a.b".
     */
    public static String getDisplayName(File file, boolean withSuffix) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return withSuffix || dot <= 0 ? name : name.substring(0, dot);
    }

    public static String getBaseName(File file, boolean withSuffix) {
        return getDisplayName(file, withSuffix);
    }

    /** The suffix with its dot (".amr"; callers pass withDot true); "" when there is none. */
    public static String getSuffix(File file, boolean withDot) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Same dot rule as getDisplayName: "a.b.amr" gives ".amr", and ".nomedia" gives "".
        return dot <= 0 ? "" : name.substring(dot);
    }

    public static boolean exists(String path) {
        return fileExists(path);
    }

    public static boolean fileExists(String path) {
        return RecorderUtils.fileExists(path);
    }

    /** The file renamed to newName in the same folder, keeping its suffix. */
    public static File buildRenamedFile(File file, String newName) {
        // A file with no suffix gets none: "memo" renamed to "x" becomes "x".
        return new File(file.getParent(), newName + getSuffix(file, true));
    }

    /**
     * True when newName is a valid new name for file: not blank, no invalid characters, not too
     * long, not the current name and not taken. With showToast a refusal is explained by a toast
     * (an unchanged name is refused silently).
     */
    public static boolean needsRename(Context context, File file, String newName, boolean showToast) {
        // Checks run in order and the first failure sets the message, so a blank name is reported
        // as empty rather than as invalid.
        String message = null;
        if (NameValidator.isBlank(newName)) {
            message = context.getString(R.string.empty_file_name);
        } else if (NameValidator.containsInvalidChars(newName)) {
            message = context.getString(R.string.rename_no) + "\\ / : * ? \" < > | '";
        } else if (!NameValidator.isLengthValid(newName)) {
            message = context.getString(R.string.Recorder_error_message_file_limit);
        } else if (newName.equals(getDisplayName(file, false))) {
            return false;
        } else if (buildRenamedFile(file, newName).exists()) {
            message = context.getString(R.string.rename_fail);
        }
        if (message != null && showToast) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        return message == null;
    }

    /**
     * Renames the recording being saved (no media-store row yet), keeping its suffix, and points
     * the service at it. Returns true when renamed; with showToast a refusal is toasted.
     */
    public static boolean renameFile(Context context, File file, String newName, boolean showToast) {
        if (!needsRename(context, file, newName, showToast)) {
            return false;
        }
        boolean renamed = file.renameTo(buildRenamedFile(file, newName));
        // The service learns the new name only when the rename on disk worked.
        if (renamed) {
            RecordServiceClient.setRecordName(newName);
        } else if (showToast) {
            Toast.makeText(context, R.string.rename_fail, Toast.LENGTH_SHORT).show();
        }
        return renamed;
    }

    /**
     * Deletes the file, its media-store row and its marks. False only when the file could not be
     * deleted.
     */
    public static boolean deleteFile(File file, Context context) {
        // A file that is already gone counts as deleted, so its row and marks are still removed.
        if (file.exists() && !file.delete()) {
            return false;
        }
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        // The id is read before the row is deleted, since afterwards the marks could no longer be
        // matched to it.
        long id = FileOperations.getMediaId(resolver, path);
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
        if (id >= 0) {
            try {
                DeleteBuilder<MarkBean, Integer> builder =
                        DatabaseHelper.getInstance(context).getMarkDao().deleteBuilder();
                // Removes every MarkBean stored for this row.
                builder.where().eq("audioId", id);
                builder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /** file:// Uris of the files directly in dir. */
    public static Collection<Uri> listFiles(File dir) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Null when dir is missing or unreadable, which yields an empty list. Subfolders are
        // skipped, and the order is whatever the file system gives.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    uris.add(Uri.fromFile(f));
                }
            }
        }
        return uris;
    }
}
