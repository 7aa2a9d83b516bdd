// Stands in for the microphone and encoder: a MediaRecorder writes its format's frames into the output file for the time recorded.
package com.android.soundrecorder.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private static volatile int level;
    private boolean paused;
    private long recordedMs;
    private long since;
    private long frames;

    /** The input level (0..32767) every recorder hears from now on; 0 is silence. */
    public static void setLevel(int value) {
        level = value;
    }

    private boolean adts() {
        return getOutputFormat() == MediaRecorder.OutputFormat.AAC_ADTS;
    }

    private int rate() {
        for (int i = 0; i < MediaDurations.RATES.length; i++) {
            if (MediaDurations.RATES[i] == getAudioSamplingRate()) {
                return i;
            }
        }
        return 4; // 44100 Hz, the AAC default
    }

    private byte[] header() {
        if (adts()) {
            return new byte[0];
        }
        if (getOutputFormat() == MediaRecorder.OutputFormat.AMR_NB) {
            return "#!AMR\n".getBytes();
        }
        // 3GPP: an ftyp box, then an mdat box running to the end of the file, holding AMR-NB frames.
        return new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 0, 0,
                'i', 's', 'o', 'm', '3', 'g', 'p', '4', 0, 0, 0, 0, 'm', 'd', 'a', 't'};
    }

    /** One frame of silence: an ADTS (AAC LC) frame sized by the bit rate, or an AMR-NB 12.2 kbit/s frame. */
    private byte[] frame() {
        if (!adts()) {
            byte[] f = new byte[MediaDurations.AMR_FRAME_BYTES];
            f[0] = 0x3C;
            return f;
        }
        int bitRate = getAudioEncodingBitRate() > 0 ? getAudioEncodingBitRate() : 128000;
        int len = Math.max(8, bitRate / 8 * MediaDurations.ADTS_SAMPLES / MediaDurations.RATES[rate()]);
        int ch = Math.max(1, getAudioChannels());
        byte[] f = new byte[len];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xF1;
        f[2] = (byte) (1 << 6 | rate() << 2 | ch >> 2);
        f[3] = (byte) ((ch & 3) << 6 | len >> 11);
        f[4] = (byte) (len >> 3);
        f[5] = (byte) ((len & 7) << 5 | 0x1F);
        f[6] = (byte) 0xFC;
        return f;
    }

    /** Appends the frames due for the time recorded since the last write. */
    private synchronized void write() {
        if (getState() != STATE_RECORDING || paused) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        recordedMs += now - since;
        since = now;
        long due = adts() ? recordedMs * MediaDurations.RATES[rate()] / MediaDurations.ADTS_SAMPLES / 1000
                : recordedMs / MediaDurations.AMR_FRAME_MS;
        if (due <= frames) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath(), true)) {
            byte[] f = frame();
            for (; frames < due; frames++) {
                out.write(f);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @Implementation
    protected void prepare() {
        try {
            new FileOutputStream(getOutputPath()).close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.prepare();
    }

    @Override
    @Implementation
    protected void start() {
        try (FileOutputStream out = new FileOutputStream(getOutputPath(), true)) {
            out.write(header());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.start();
        recordedMs = frames = 0;
        paused = false;
        since = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected void pause() {
        write();
        paused = true;
    }

    @Implementation
    protected void resume() {
        paused = false;
        since = SystemClock.elapsedRealtime();
    }

    @Override
    @Implementation
    protected void stop() {
        write();
        super.stop();
    }

    @Override
    @Implementation
    protected void release() {
        write();
        super.release();
    }

    @Implementation
    protected int getMaxAmplitude() {
        write();
        // Returns the last set level on every call while recording, and 0 otherwise; a real
        // MediaRecorder returns the largest amplitude sampled since the previous call. The written
        // frames stay silent whatever the level.
        return getState() == STATE_RECORDING && !paused ? level : 0;
    }
}
