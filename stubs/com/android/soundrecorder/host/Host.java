// Stands in for the system's part of hosting the app: a mounted volume with free space, the granted permissions, the media store, microphone and decoders, and BackRecordService created and bound as the system does.
package com.android.soundrecorder.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.android.soundrecorder.service.BackRecordService;
import com.android.soundrecorder.util.DatabaseHelper;
import com.android.soundrecorder.util.RecordServiceClient;
import com.dalrira.android.soundrecorder.QH_SoundRecorder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public final class Host {
    /** The primary volume: one folder for the whole run (the app keeps its path in statics), emptied by each setup. */
    public static final File STORAGE = new File("target/sdcard").getAbsoluteFile();
    /** 4 KiB blocks: a 16 GiB volume with 8 GiB free. */
    public static final int BLOCKS = 4 << 20;
    public static final int FREE_BLOCKS = 2 << 20;
    public static ServiceController<BackRecordService> service;
    private static IBinder binder;

    private Host() {
    }

    public static void setup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        delete(STORAGE);
        STORAGE.mkdirs();
        // As in a new process, the marks database is opened again (on this test's own data folder).
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStorageManager volumes = Shadow.extract(app.getSystemService(StorageManager.class));
        volumes.resetStorageVolumeList();
        volumes.addStorageVolume(new StorageVolumeBuilder("primary", STORAGE, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsEmulated(true).build());
        ShadowStatFs.registerStats(STORAGE, BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMicrophone.setLevel(0);
        MediaDurations.install();
        ReflectionHelpers.setStaticField(RecordServiceClient.class, "service", null); // a new process: no earlier run's binder
        service = Robolectric.buildService(BackRecordService.class).create();
        Intent bind = new Intent(app, BackRecordService.class);
        binder = service.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The launcher's intent: ACTION_MAIN + CATEGORY_LAUNCHER, resolved to the app's activity. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Starts the record screen with the intent and lets it settle (see settle). */
    public static ActivityController<QH_SoundRecorder> launch(Intent intent) {
        if (!QH_SoundRecorder.class.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("intent resolves to " + intent.getComponent());
        }
        ActivityController<QH_SoundRecorder> controller = Robolectric.buildActivity(QH_SoundRecorder.class, intent).setup();
        if (!settle()) {
            throw new IllegalStateException("BackRecordService never connected");
        }
        return controller;
    }

    /**
     * Runs the main looper (short real sleeps between, for onCreate's worker thread) until the
     * service connection has arrived and the looper has stayed idle a while; false if it never came.
     */
    public static boolean settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0, quiet = 0; i < 500 && quiet < 10; i++) {
            main.idle();
            quiet = connected() && main.isIdle() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return connected();
    }

    /** True once RecordServiceClient holds this setup's service binder. */
    public static boolean connected() {
        return ReflectionHelpers.getStaticField(RecordServiceClient.class, "service") == binder;
    }
}
