/*
 * Drives RecorderEngine through its recording life cycle by advancing the main looper's clock
 * instead of sleeping, so elapsed and recorded lengths come out exact. Each test builds a
 * recording engine with start, moves time with wait, and checks several things. These are the
 * state numbers the engine reports (1 while recording, 2 while paused, 0 when stopped), the
 * recorded file, and the broadcasts it sends, read back through broadcasts.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;

import com.android.soundrecorder.util.RecorderUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecorderEngineTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Owner id 7 is what broadcasts expects in every intent's taskID extra. The record folder is
     * the per-test temporary folder, so files from one test never show up in another.
     */
    private RecorderEngine start() {
        RecorderEngine engine = new RecorderEngine(app);
        engine.setOwnerId(7);
        engine.setRecordFolder(dir.getRoot().getPath());
        engine.setSampleRate(48000);
        engine.setChannelCount(1);
        engine.startRecording(MediaRecorder.OutputFormat.AAC_ADTS, ".aac", app,
                MediaRecorder.AudioSource.MIC, MediaRecorder.AudioEncoder.AAC);
        return engine;
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever was scheduled in that span.
     */
    private static void wait(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Labels each broadcast: state plus the state extra for a state change, the action itself
     * otherwise. It fails if any broadcast lacks taskID 7.
     */
    private List<String> broadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            assertEquals(7, i.getIntExtra("taskID", -1));
            seen.add(i.getAction().equals(RecorderUtils.stateChangeAction)
                    ? "state" + i.getIntExtra("state", -1) : i.getAction());
        }
        return seen;
    }

    @Test
    public void statesAndLengthsAcrossPauseAndResume() {
        RecorderEngine engine = start();
        File file = engine.getRecordFile();
        assertEquals(1, engine.getState());
        assertEquals(dir.getRoot(), file.getParentFile());
        assertTrue(file.getName().endsWith(".aac"));
        wait(1500);
        assertEquals(1500, engine.getElapsedMillis());
        // Whole seconds round down, so 1500 ms reads as 1.
        assertEquals(1, engine.getElapsedSeconds());

        engine.pauseRecording();
        assertEquals(2, engine.getState());
        wait(5000);
        // Time spent paused does not count: 5000 ms later the length is still 1500.
        assertEquals(1500, engine.getRecordedLength());
        engine.resumeRecording();
        assertEquals(1, engine.getState());
        wait(1000);
        // Reset comes after 1000 more ms of recording. Waiting afterwards adds nothing, so the
        // length is 1500 + 1000 = 2500 and elapsed time reads 2 whole seconds.
        engine.resetRecording();
        assertEquals(0, engine.getState());
        wait(1000);
        assertEquals(2500, engine.getRecordedLength());
        assertEquals(2, engine.getElapsedTime());
        assertTrue(file.length() > 0);

        // Naming keeps the extension and the folder. forgetRecording then drops the engine's file
        // and length but leaves Named.aac on disk.
        engine.setRecordName("Named");
        assertEquals(new File(dir.getRoot(), "Named.aac"), engine.getRecordFile());
        assertTrue(engine.getRecordFile().exists());
        engine.forgetRecording();
        assertNull(engine.getRecordFile());
        assertEquals(0, engine.getRecordedLength());
        assertTrue(new File(dir.getRoot(), "Named.aac").exists());
        // Pause, resume and reset each sent one state change. The rename and forget calls sent
        // nothing.
        assertEquals(List.of("state1", "state2", "state1", "state0"), broadcasts());
    }

    @Test
    public void stopAsksToSaveAndDiscardDeletes() {
        RecorderEngine engine = start();
        wait(1000);
        engine.stopRecording();
        // Stopping sends state 0 and then the save action, and leaves the file on disk for the
        // save step.
        assertEquals(List.of("state1", "state0", RecorderUtils.recordSaveAction), broadcasts());
        assertTrue(engine.getRecordFile().exists());

        engine = start();
        File file = engine.getRecordFile();
        wait(1000);
        engine.pauseRecording();
        // Deleting while paused returns to state 0 with zero length and removes the file.
        engine.deleteRecording();
        assertEquals(0, engine.getState());
        assertEquals(0, engine.getRecordedLength());
        assertFalse(file.exists());
    }
}
