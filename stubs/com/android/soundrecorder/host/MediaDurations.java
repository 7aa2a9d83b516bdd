// Stands in for the device's media decoders: a file's duration worked out of the frames ShadowMicrophone wrote.
package com.android.soundrecorder.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class MediaDurations {
    /** ADTS sampling_frequency_index table. */
    static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    static final int AMR_FRAME_BYTES = 32;
    static final int AMR_FRAME_MS = 20;
    static final int ADTS_SAMPLES = 1024;

    private MediaDurations() {
    }

    /** Lets every MediaPlayer learn its data source's duration from the file. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(MediaDurations::info);
    }

    private static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        long ms = durationMs(new File(path));
        return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
    }

    /** The duration in ms by the file's header: AMR-NB, 3GPP (AMR-NB in mdat) or AAC/ADTS; -1 if unknown. */
    public static long durationMs(File file) {
        byte[] b = new byte[32];
        int n;
        try (FileInputStream in = new FileInputStream(file)) {
            n = in.read(b);
        } catch (IOException e) {
            return -1;
        }
        long len = file.length();
        if (n >= 6 && new String(b, 0, 6).equals("#!AMR\n")) {
            // Every frame counts as 32 bytes for 20 ms. A real decoder reads each frame's mode, so
            // other modes would time differently.
            return (len - 6) / AMR_FRAME_BYTES * AMR_FRAME_MS;
        }
        if (n >= 8 && new String(b, 4, 4).equals("ftyp")) {
            int data = ((b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF)) + 8;
            return Math.max(0, len - data) / AMR_FRAME_BYTES * AMR_FRAME_MS;
        }
        if (n >= 7 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xF0) == 0xF0) {
            int rate = RATES[(b[2] >> 2) & 0xF];
            int frame = (b[3] & 3) << 11 | (b[4] & 0xFF) << 3 | (b[5] & 0xFF) >> 5;
            return len / frame * ADTS_SAMPLES * 1000 / rate;
        }
        return -1;
    }
}
