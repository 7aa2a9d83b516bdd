/*
 * Static storage helpers for recordings: fixed root folders built once at class load, lookup of a
 * removable SD card path, free-space figures per storage type, display labels for paths, and the
 * choice of save directory. storageType is a shared static that StorageSpaceMonitor.checkStorage
 * sets and other code reads through getStorageType. getStoragePath combines the storage_path
 * preference with getSavePath and getFullFolderPath. getFolderName lets a folder from RecordConfig
 * replace the default one.
 */
package com.android.soundrecorder.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.android.soundrecorder.bean.StringPair;

import java.io.File;
import java.util.ArrayList;

public class StorageUtils {
    /**
     * Folder under the external storage root: a system property value, or a fixed default when the
     * property is empty, followed by My Records/Normal Records.
     */
    private final static String defaultFolder = (SystemProperties.get("ro.qiku.display.mark", "")
            .equals("") ? "360OS" : SystemProperties.get("ro.qiku.display.mark", ""))
            + File.separator + "My Records/" + "Normal Records";
    /**
     * Static initializers run once at class load, so these roots hold the external storage
     * directory as it was at that moment.
     */
    private final static String externalRoot = Environment.getExternalStorageDirectory().toString();
    private final static String recordRoot = externalRoot + File.separator + defaultFolder;
    private final static String fmRoot = externalRoot + File.separator + "FMRecording";
    private final static String callRoot = externalRoot + File.separator + "CallRecord";

    /**
     * Filled by the first successful lookup and never cleared in this class; while it is null,
     * each call queries again.
     */
    private static String cachedExternalPath;
    private static int storageType = 0;

    public static int getStorageType() {
        return storageType;
    }

    /**
     * Only the second entry of the volume list is considered, and only when it is removable. Any
     * exception, such as a missing storage manager, is logged and leaves the result null.
     */
    public static String getExternalSdPath(Context context) {
        if (cachedExternalPath == null) {
            try {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                StorageVolume[] sv = sm.getVolumeList();
                if (sv.length > 1) {
                    StorageVolume storage = sv[1];
                    if (storage.isRemovable()) {
                        cachedExternalPath = storage.getPath();
                    }
                }
            } catch (Exception e) {
                Log.e("StorageUtils", "couldn't talk to MountService", e);
            }
        }
        return cachedExternalPath;
    }

    /**
     * Rewrites a path that starts with a volume root into a label plus the rest of the path.
     * Internal storage is checked after the SD card, so when both match, the internal label wins.
     * Example: /storage/emulated/0/Rec/a.amr under the internal root /storage/emulated/0 becomes
     * Storage/Internal Storage/Rec/a.amr. A path that matches no root is returned unchanged.
     */
    public static String toDisplayPath(String path, Context context) {
        ArrayList<StringPair> volumes = new ArrayList();
        String externalPath = getExternalSdPath(context);
        String internalPath = Environment.getExternalStorageDirectory().getPath();
        if (externalPath != null) {
            StringPair name = new StringPair();
            name.setFirst(externalPath);
            name.setSecond("Storage/SD Card");
            volumes.add(name);
        }

        if (internalPath != null) {
            StringPair name = new StringPair();
            name.setFirst(internalPath);
            name.setSecond("Storage/Internal Storage");
            volumes.add(name);
        }

        String displayPath = path;

        for (int i = 0; i < volumes.size(); ++i) {
            String volume = volumes.get(i).getFirst();
            if (path.startsWith(volume)) {
                displayPath = volumes.get(i).getSecond();
                // A path equal to the root gets the bare label.
                if (volume.length() < path.length()) {
                    displayPath = displayPath + path.substring(volume.length());
                }
            }
        }

        return displayPath;
    }

    public static void setStorageType(int type) {
        storageType = type;
    }

    /**
     * True only when at least one block is available on the chosen storage.
     */
    public static boolean hasSpace(Context context, int type) {
        return getAvailableBlocks(context, type) > 0L;
    }

    public static long getAvailableBytes(Context context, int type) {
        long result = 0L;
        try {
            StatFs statfs = null;
            // Type 1 means the external SD card (no bytes without one). Any other value means the
            // primary external storage directory.
            if (type == 1) {
                if (getExternalSdPath(context) == null) {
                    return result;
                }
                statfs = new StatFs(getExternalSdPath(context));
            } else {
                statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            }

            long availableBlocks = getAvailableBlocks(context, type);
            long blockSize = statfs.getBlockSizeLong();

            // Example: 1000 counted blocks of 4096 bytes give 4,096,000 bytes. An
            // IllegalArgumentException from StatFs leaves the result at 0.
            result = availableBlocks * blockSize;
        } catch (IllegalArgumentException e) {
            ;
        }

        return result;
    }

    /**
     * Reports the SD card's state only: MEDIA_UNMOUNTED when no card path is known, and
     * MEDIA_UNKNOWN when the manager has no volume for that path.
     */
    public static String getStorageState(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String externalStoragePath = getExternalSdPath(context);
        String externalStorageState = null;
        if (externalStoragePath != null) {
            StorageVolume sv = sm.getStorageVolume(new File(externalStoragePath));
            if (sv != null) {
                externalStorageState = sv.getState();
            } else {
                externalStorageState = Environment.MEDIA_UNKNOWN;
            }
        } else {
            externalStorageState = Environment.MEDIA_UNMOUNTED;
        }

        return externalStorageState;
    }

    /**
     * Unlike isStorageMounted, this checks the primary external storage, not the SD card.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static long getAvailableBlocks(Context context, int type) {
        // One block is subtracted on the SD card, so a card with exactly one free block counts as
        // full. Without an SD card volume there are no blocks on it.
        if (type == 1 && getExternalSdPath(context) == null) {
            return 0L;
        }
        return type == 1 ? new StatFs(getExternalSdPath(context)).getAvailableBlocksLong() - 1L : new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()).getAvailableBlocksLong();
    }

    public static String getFolderName() {
        String result = defaultFolder;
        // The configured folder is used only when loadConfig found the file and a non-empty folder
        // was set.
        if (RecordConfig.isConfigFound() && !RecordConfig.getFolder().equals("")) {
            result = RecordConfig.getFolder();
        }

        Log.e("StorageUtils", "getFolderPath " + result);
        return result;
    }

    public static String getFullFolderPath() {
        return externalRoot + File.separator + getFolderName();
    }

    public static boolean isStorageMounted(Context context) {
        return getStorageState(context).equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Preference 0 returns the internal folder path without creating it. Any other value,
     * including unset, uses the SD card folder, creates it when missing, and falls back to the
     * internal folder when it cannot be written.
     */
    public static String getStoragePath(Context context) {
        String filePath = null;

        if(SettingsPrefs.getSetting(context, "storage_path", -1) == 0) {
            filePath = StorageUtils.getFullFolderPath();
        } else {
            File file = new File(StorageUtils.getSavePath(context));
            if(!file.exists()) {
                file.mkdirs();
            }

            if(!file.canWrite()){
                file = new File(getFullFolderPath());
            }

            Log.e("StorageUtils", "getStoragePath " + file);
            filePath = file.getAbsolutePath();
        }

        return filePath;
    }

    public static String getFmRoot() {
        return fmRoot;
    }

    public static String getSavePath(Context context) {
        return getExternalSdPath(context) + File.separator + getFolderName();
    }

    public static String getCallRoot() {
        return callRoot;
    }
}
