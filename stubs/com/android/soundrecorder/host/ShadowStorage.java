// Stands in for the system's volume list: one list of volumes, seen by every context's StorageManager.
package com.android.soundrecorder.host;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(StorageManager.class)
public class ShadowStorage extends ShadowStorageManager {
    private static final List<StorageVolume> VOLUMES = new ArrayList<>();

    @Override
    public void addStorageVolume(StorageVolume volume) {
        VOLUMES.add(volume);
    }

    @Override
    public void resetStorageVolumeList() {
        VOLUMES.clear();
    }

    @Override
    @Implementation
    public StorageVolume[] getVolumeList() {
        return VOLUMES.toArray(new StorageVolume[0]);
    }

    @Override
    @Implementation
    protected List<StorageVolume> getStorageVolumes() {
        return new ArrayList<>(VOLUMES);
    }

    @Override
    @Implementation
    public StorageVolume getStorageVolume(File file) {
        for (StorageVolume volume : VOLUMES) {
            if (file.getAbsolutePath().startsWith(volume.getPathFile().getAbsolutePath())) {
                return volume;
            }
        }
        return null;
    }
}
