/*
 * Chooses a mounted volume to record on and estimates how long recording can continue there.
 * checkStorage maps mounted volumes by removability and follows the storage_path preference. It
 * falls back from a full external card to internal storage and publishes the chosen type through
 * StorageUtils.setStorageType. It leaves the directory in path, or sets path to null with status 2
 * when no suitable volume has room. getRemainingTime combines free space and an optional file size
 * cap with a byte rate measured from the service's current recording. reset seeds both time
 * anchors with -1 and then rechecks storage.
 */
package com.android.soundrecorder.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.Gravity;
import android.widget.Toast;

import com.dalrira.android.soundrecorder.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StorageSpaceMonitor {
    private final int stateNone = 0;
    private final int stateOk = 1;
    private final String externalKey = "externalSD";
    private final String innerKey = "innerSD";
    /**
     * Status values: 0 none, 2 no room or storage runs out first, 4 volume list unavailable;
     * getRemainingTime also sets 1 when the file size cap is reached first.
     */
    private int status = stateNone;
    private Context context;
    /**
     * Type passed to StorageUtils.getAvailableBytes: 1 selects the SD card, and any other value
     * selects the primary external storage.
     */
    private int storageType = 0;
    /**
     * lastAvailable and baseTime anchor the free-space countdown at the time the free byte count
     * last changed.
     */
    private long lastAvailable;
    /**
     * lastFileLength and baseFileTime play the same role for the size of the record file.
     */
    private long lastFileLength;
    private long baseTime;
    private long baseFileTime;
    private int bytesPerSecond;
    private File recordFile;
    private long maxFileSize;
    /**
     * Chosen recording directory, or null when checkStorage found no usable volume.
     */
    private String path = null;

    public StorageSpaceMonitor(Context context) {
        this.context = context;
    }

    @SuppressLint({"NewApi"})
    private Map<String, String> getVolumePaths() {
        // Returns null when the context, the storage manager or the volume list is missing, and an
        // empty map when nothing is mounted. Volumes are walked from last to first, so when two
        // mounted volumes have the same removability, the one earliest in the list keeps the key.
        HashMap<String, String> map = null;
        if (this.context != null) {
            StorageManager storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager != null) {
                StorageVolume[] volumes = storageManager.getVolumeList();
                if (volumes != null) {
                    map = new HashMap<>();
                    String state = null;
                    for (int j = volumes.length - 1; j >= 0; j--) {
                        state = storageManager.getVolumeState(volumes[j].getPath());
                        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
                            if (volumes[j].isRemovable()) {
                                map.put(this.externalKey, volumes[j].getPath());
                            } else {
                                map.put(this.innerKey, volumes[j].getPath());
                            }
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * Returns the seconds left as the lower of the storage and file-size estimates; the result can
     * go negative once the space or the cap is used up.
     */
    public long getRemainingTime() {
        long availableBytes = StorageUtils.getAvailableBytes(this.context, this.storageType);
        long currTime = System.currentTimeMillis();
        // The anchor moves only when free space changes, so between filesystem updates the time
        // elapsed since the anchor is subtracted and the countdown still drops each second.
        if (this.baseTime == -1L || availableBytes != this.lastAvailable) {
            this.baseTime = currTime;
            this.lastAvailable = availableBytes;
        }

        // The rate is measured on the recording: the sample's bytes over its recorded length in ms
        // (getRecordedLength). Until the sample has bytes it is 1, which avoids dividing by zero.
        long recordedMs = RecordServiceClient.getRecordedLength();
        this.bytesPerSecond = recordedMs > 0L
                ? (int) (new File(RecordServiceClient.getRecordPath()).length() * this.millisPerSecond / recordedMs) : 0;
        if (this.bytesPerSecond == 0) {
            this.bytesPerSecond = 1;
        }

        // Example: a 64,000-byte file after 4000 ms gives 64,000 * 1000 / 4000 = 16,000 bytes/s.
        // Then 16,000,000 free bytes with 10 s since the anchor give 1000 - 10 = 990 s.
        long storageRemainingTime = this.lastAvailable / this.bytesPerSecond - (currTime - this.baseTime) / this.millisPerSecond;
        long fileRemainingTime;
        // Without a file cap only storage limits the time, so both estimates are equal and status
        // is 2.
        if (this.recordFile == null) {
            this.status = 2;
            fileRemainingTime = storageRemainingTime;
        } else {
            this.recordFile = new File(this.recordFile.getAbsolutePath());
            long fileLength = this.recordFile.length();
            if (this.baseFileTime == -1L || fileLength != this.lastFileLength) {
                this.baseFileTime = currTime;
                this.lastFileLength = fileLength;
            }

            // Example: a 10,000,000-byte cap, a 2,000,000-byte file and 16,000 bytes/s give 500 -
            // 0 - 1 = 499 s. Against 990 s of storage, status becomes 1 and 499 is returned.
            fileRemainingTime = (this.maxFileSize - fileLength) / this.bytesPerSecond - (currTime - this.baseFileTime) / this.millisPerSecond - 1L;
            // 1: the file size limit is reached first, 2: the free storage runs out first
            if (storageRemainingTime >= fileRemainingTime) {
                this.status = 1;
            } else {
                this.status = 2;
            }
        }

        return Math.min(storageRemainingTime, fileRemainingTime);
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    /**
     * Clearing both anchors makes the next getRemainingTime re-anchor on its first call. warned is
     * not cleared, so the fallback toast still appears at most once per instance.
     */
    public void reset(Context context) {
        this.status = this.stateNone;
        this.baseTime = -1L;
        this.baseFileTime = -1L;
        this.checkStorage(context);
    }

    public void setFile(String filePath, long maxFileSize) {
        this.recordFile = new File(filePath);
        this.maxFileSize = maxFileSize;
    }

    public int getStatus() {
        return this.status;
    }

    public void checkStorage(Context context) {
        this.status = this.stateNone;
        this.path = null;
        Map<String, String> paths = this.getVolumePaths();
        if (paths == null) {
            this.status = 4;
        } else {
            // An unset preference is treated as 1, which prefers the external card. Values other
            // than 0 or 1 match no case and leave status 0 and path null.
            int storagePath = SettingsPrefs.getSetting(context, "storage_path", -1);
            if (storagePath == -1) {
                storagePath = 1;
            }

            long availableBlocks = 0L;
            long blockSize = 0L;
            switch (storagePath) {
                // Preference 0: internal storage first, and the external card only when no
                // internal volume is mounted.
                case 0:
                    if (paths.containsKey(this.innerKey)) {
                        this.path = paths.get(this.innerKey).trim();
                        StorageUtils.setStorageType(0);
                        File dir = new File(this.path);
                        StatFs stat = null;

                        // If StatFs throws, the block count and block size stay 0, and the space
                        // test below rejects the volume.
                        try {
                            stat = new StatFs(dir.getAbsolutePath());
                            availableBlocks = stat.getAvailableBlocks();
                            blockSize = stat.getBlockSize();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The minimum is 10485760 bytes; for example, 2000 free blocks of 4096
                        // bytes (8,192,000 bytes) fall short.
                        if (blockSize * availableBlocks < this.minFreeSpace) {
                            this.status = 2;
                            this.path = null;
                        }
                    } else if (paths.containsKey(this.externalKey)) {
                        this.path = paths.get(this.externalKey).trim();
                        File dir = new File(this.path);
                        // Type 1 is published only for a writable card; otherwise the type set by
                        // an earlier check stays as it was.
                        if (dir.canWrite()) {
                            StorageUtils.setStorageType(1);
                        }

                        StatFs stat = null;

                        try {
                            stat = new StatFs(dir.getAbsolutePath());
                            availableBlocks = stat.getAvailableBlocks();
                            blockSize = stat.getBlockSize();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // When the external card is short of space and an internal volume exists,
                        // recording falls back to internal storage. Without an internal volume,
                        // there is no usable volume.
                        if (blockSize * availableBlocks < this.minFreeSpace && paths.containsKey(this.innerKey)) {
                            this.path = paths.get(this.innerKey).trim();
                            StorageUtils.setStorageType(0);
                            File innerDir = new File(this.path);

                            StatFs innerStat = null;

                            // If this StatFs throws, the external card's figures remain, and since
                            // they were too low, the internal volume is rejected too.
                            try {
                                innerStat = new StatFs(innerDir.getAbsolutePath());
                                availableBlocks = innerStat.getAvailableBlocks();
                                blockSize = innerStat.getBlockSize();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (blockSize * availableBlocks < this.minFreeSpace) {
                                this.status = 2;
                                this.path = null;
                            } else if (!this.warned) {
                                this.handler.sendEmptyMessage(1);
                                this.warned = true;
                            }
                        } else if (blockSize * availableBlocks < this.minFreeSpace) {
                            this.status = 2;
                            this.path = null;
                        }
                    } else {
                        this.status = 2;
                    }
                    break;
                // Preference 1: the external card first, and internal storage when no card is
                // mounted or the card lacks room.
                case 1:
                    if (paths.containsKey(this.externalKey)) {
                        this.path = paths.get(this.externalKey).trim();
                        File dir = new File(this.path);
                        // An unwritable card still becomes path, but StorageUtils is told to use
                        // type 0.
                        if (dir.canWrite()) {
                            StorageUtils.setStorageType(1);
                        } else {
                            StorageUtils.setStorageType(0);
                        }

                        StatFs stat = null;

                        try {
                            stat = new StatFs(dir.getAbsolutePath());
                            availableBlocks = stat.getAvailableBlocks();
                            blockSize = stat.getBlockSize();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (blockSize * availableBlocks < this.minFreeSpace && paths.containsKey(this.innerKey)) {
                            this.path = paths.get(this.innerKey).trim();
                            File innerDir = new File(this.path);
                            StorageUtils.setStorageType(0);
                            StatFs innerStat = null;

                            try {
                                innerStat = new StatFs(innerDir.getAbsolutePath());
                                availableBlocks = innerStat.getAvailableBlocks();
                                blockSize = innerStat.getBlockSize();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (blockSize * availableBlocks < this.minFreeSpace) {
                                this.status = 2;
                                this.path = null;
                            } else if (!this.warned) {
                                this.handler.sendEmptyMessage(1);
                                this.warned = true;
                            }
                        } else if (blockSize * availableBlocks < this.minFreeSpace) {
                            this.status = 2;
                            this.path = null;
                        }
                    } else if (paths.containsKey(this.innerKey)) {
                        this.path = paths.get(this.innerKey).trim();
                        StorageUtils.setStorageType(0);
                        File dir = new File(this.path);
                        StatFs stat = null;

                        try {
                            stat = new StatFs(dir.getAbsolutePath());
                            availableBlocks = stat.getAvailableBlocks();
                            blockSize = stat.getBlockSize();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (blockSize * availableBlocks < this.minFreeSpace) {
                            this.status = 2;
                            this.path = null;
                        }
                    } else {
                        this.status = 2;
                    }
            }
        }

    }

    public String getPath() {
        return this.path;
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * the monitor, and that thread needs a Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 1:
                    Resources res = StorageSpaceMonitor.this.context.getResources();
                    String dirName = res.getString(R.string.normal_recordings_dir);
                    // Builds the folder name shown in the toast: a system property value, or a
                    // fixed default when the property is empty, followed by the normal recordings
                    // folder string.
                    String name = SystemProperties.get("ro.qiku.display.mark", "").equals("") ? "360OS" : SystemProperties.get("ro.qiku.display.mark", "");
                    name = name + dirName;
                    name = File.separator + name;
                    String warning = String.format(res.getString(R.string.lack_for_exterstorage), new Object[]{name});
                    Toast toast = Toast.makeText(StorageSpaceMonitor.this.context, warning, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 20);
                    toast.show();
                default:
            }
        }
    };
    private final int blockCount = 8;
    private final int stateReady = 1;
    private final int minBlocks = 10;
    private final int millisPerSecond = 1000;
    private final int bytesPerKilobyte = 1024;
    /**
     * Minimum free bytes a volume needs to be used: 10 * 1024 * 1024.
     */
    private long minFreeSpace = 10485760L;
    /**
     * Set after the first fallback toast and never reset in this class.
     */
    private boolean warned = false;
}
