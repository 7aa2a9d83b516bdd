/*
 * Checks the settings screens and the recording config through the launcher activity. The settings
 * icon opens SettingsActivity, whose rows offer a format and a storage location, and the
 * app-preferences entry opens SettingActivity with a switch for the save prompt. Tests move
 * between screens as a user would: they pause and stop the recorder screen when a settings screen
 * opens and restart it when one closes. They then record two seconds with record and check the
 * file name or folder with recording. One test rewrites a config file and restores it, and the
 * cached SD card path is cleared after every test.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.android.soundrecorder.host.Host;
import com.android.soundrecorder.util.AppInitializer;
import com.android.soundrecorder.util.RecordConfig;
import com.android.soundrecorder.util.StorageUtils;
import com.dalrira.android.app.QkAlertDialog;
import com.dalrira.android.soundrecorder.QH_SoundRecorder;
import com.dalrira.android.soundrecorder.R;
import com.dalrira.android.widget.QkSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * configHidesIconAndSetsFormatAndFolder overwrites this file and puts back the bytes it read
     * first.
     */
    private static final File CONFIG = new File("system/etc/soundrecord_config.xml");
    /**
     * Made absolute so the storage volume and the statfs stats registered in addSdCard name the
     * same path.
     */
    private static final File SD = new File("target/extsd").getAbsoluteFile();
    private ActivityController<QH_SoundRecorder> screen;

    @After
    public void forgetSdCard() {
        // StorageUtils keeps the external path in a static field that outlives the test. Clearing
        // it stops one test's SD card from being seen by the next.
        ReflectionHelpers.setStaticField(StorageUtils.class, "cachedExternalPath", null);
    }

    @Test
    public void settingsIconOpensSettingsAndAmrIsRecorded() throws Exception {
        start();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.img_setting).getVisibility());
        SettingsActivity settings = openSettings();
        // Row 0 lists the formats in this order, so pick(1) chooses AMR and the next recording
        // gets the .amr extension.
        assertArrayEquals(new String[]{"AAC", "AMR", "3GPP"}, choices(settings, 0));
        pick(1);
        closeSettings(settings);
        record();
        assertTrue(recording(Host.STORAGE).endsWith(".amr"));
    }

    @Test
    public void sdCardIsOfferedOnlyWhenWritable() throws Exception {
        start();
        SettingsActivity settings = openSettings();
        // Without a mounted removable volume, only phone storage is offered. Once addSdCard
        // registers a mounted volume with free blocks, the SD choice appears second.
        assertArrayEquals(new String[]{settings.getString(R.string.phone_path)}, choices(settings, 1));
        closeSettings(settings);
        addSdCard();
        settings = openSettings();
        assertArrayEquals(new String[]{settings.getString(R.string.phone_path),
                settings.getString(R.string.SD_path)}, choices(settings, 1));
    }

    @Test
    public void recordsWhereTheConfigAndSettingsSay() throws Exception {
        start();
        addSdCard();
        // Adding a card alone does not move recordings: the first one still lands in phone storage
        // until the location row is set to the card.
        record();
        assertTrue(recording(Host.STORAGE).endsWith(".aac"));
        // Pressing the negative button on the save prompt discards the recording. Each later
        // recording call therefore finds exactly one file in its folder.
        discard();
        SettingsActivity settings = openSettings();
        choices(settings, 1);
        pick(1);
        closeSettings(settings);
        record();
        recording(SD);
        discard();
        settings = openSettings();
        choices(settings, 1);
        pick(0);
        closeSettings(settings);
        record();
        recording(Host.STORAGE);
    }

    @Test
    public void settingSwitchTurnsSavePromptOffAndOn() throws Exception {
        start();
        QkSwitch prompt = openSetting();
        assertTrue(prompt.isChecked());
        // With the switch off and the recorder screen restarted, stopping saves at once: no dialog
        // appears, and the media store gains one row.
        prompt.performClick();
        screen.restart().resume();
        record();
        assertNull(ShadowDialog.getLatestDialog());
        try (Cursor rows = screen.get().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        prompt = openSetting();
        assertFalse(prompt.isChecked());
        prompt.performClick();
        screen.restart().resume();
        record();
        // Switching it back on brings the prompt back after the next stop.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void configHidesIconAndSetsFormatAndFolder() throws Exception {
        // The shipped bytes are kept so finally can restore them even when an assertion fails.
        byte[] shipped = Files.readAllBytes(CONFIG.toPath());
        try {
            // With this config, the asserts below expect a hidden settings icon and a single .3gpp
            // recording inside MyRecs under the storage root.
            Files.write(CONFIG.toPath(), ("<config><tag>false</tag><sampleRate>0</sampleRate>"
                    + "<audioSource>2</audioSource><folder>MyRecs</folder></config>").getBytes(StandardCharsets.UTF_8));
            start();
            assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.img_setting).getVisibility());
            record();
            String[] files = new File(Host.STORAGE, "MyRecs").list();
            // list gives null when MyRecs was never made. That counts as zero files, so the assert
            // reports a count instead of failing on null.
            assertEquals(1, files == null ? 0 : files.length);
            assertTrue(files[0], files[0].endsWith(".3gpp"));
        } finally {
            Files.write(CONFIG.toPath(), shipped);
            // The restored file is reloaded and initialisation rerun so later tests do not start
            // from this test's config.
            RecordConfig.loadConfig();
            AppInitializer.init();
        }
    }

    private void start() throws Exception {
        Host.setup();
        screen = Host.launch(Host.launcherIntent());
    }

    private void addSdCard() throws Exception {
        // Removes leftovers from an earlier run. Reversing the walk order puts children before
        // their folders, since File.delete cannot remove a folder that still has entries.
        if (SD.exists()) {
            List<File> old = new ArrayList<>();
            Files.walk(SD.toPath()).forEach(p -> old.add(p.toFile()));
            Collections.reverse(old);
            old.forEach(File::delete);
        }
        SD.mkdirs();
        // Registers the folder as a mounted, removable volume and gives it block counts, so
        // free-space checks find room on it.
        ShadowStorageManager volumes = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class));
        volumes.addStorageVolume(new StorageVolumeBuilder("sd", SD, "SD card", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        ShadowStatFs.registerStats(SD, Host.BLOCKS, Host.FREE_BLOCKS, Host.FREE_BLOCKS);
    }

    private SettingsActivity openSettings() {
        screen.get().findViewById(R.id.img_setting).performClick();
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The settings activity is built separately instead of launched, so the recorder screen's
        // pause and stop are driven by hand.
        screen.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private void closeSettings(SettingsActivity settings) {
        settings.findViewById(R.id.iv_back).performClick();
        assertTrue(settings.isFinishing());
        // Back must finish settings, and the recorder screen is then restarted and resumed as on
        // returning to it.
        screen.restart().resume();
        Host.settle();
    }

    // Opens the save-prompt screen as the system's app-info screen does.
    private QkSwitch openSetting() {
        screen.pause().stop();
        // Resolving ACTION_APPLICATION_PREFERENCES within the app's own package checks which
        // activity is registered for it. The explicit class name then starts exactly that one.
        Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(screen.get().getPackageName());
        ResolveInfo found = screen.get().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(found);
        assertEquals(SettingActivity.class.getName(), found.activityInfo.name);
        intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get().findViewById(R.id.qkswitch);
    }

    // Clicks the settings row and returns the choices its dialog lists.
    private static String[] choices(SettingsActivity settings, int row) {
        ListView rows = settings.findViewById(R.id.listview);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        // The dialog it opens is then read through list.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        ListView list = list();
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.getItemAtPosition(i).toString();
        }
        return names;
    }

    private static ListView list() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The choice list lives in the dialog under an id from the widget library's resources, not
        // the app's.
        return dialog.findViewById(com.dalrira.android.res.R.id.qkwidget_select_list);
    }

    private static void pick(int position) {
        ListView list = list();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Picking a choice must also close the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Records two seconds and stops.
    private void record() {
        screen.get().findViewById(R.id.recordButton).performClick();
        Host.settle();
        // Two seconds of looper time pass between start and stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.get().findViewById(R.id.stopButton).performClick();
        Host.settle();
    }

    // The one recording in root's record folder.
    private static String recording(File root) {
        File file = new File(root, StorageUtils.getFolderName());
        String[] names = file.list();
        // The folder path is the failure message, so a failed check names the folder searched. A
        // missing folder counts as zero files.
        assertEquals(file.toString(), 1, names == null ? 0 : names.length);
        assertTrue(new File(file, names[0]).length() > 0);
        return names[0];
    }

    private static void discard() {
        ((QkAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
    }
}
