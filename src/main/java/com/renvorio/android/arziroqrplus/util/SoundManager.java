/*
 * Wraps one ToneGenerator on the notification stream at full volume, and each play call starts a
 * 300 ms tone on it; once release() has run, every play call does nothing.
 */
package com.renvorio.android.arziroqrplus.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Plays the short result sounds: an acknowledge tone for success, an error tone for warnings. */
public class SoundManager {
    private static final int DURATION_MS = 300;
    private ToneGenerator tones;

    public SoundManager(Context context) {
        tones = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    }

    public void playSuccessSound() {
        if (tones != null) tones.startTone(ToneGenerator.TONE_PROP_ACK, DURATION_MS);
    }

    public void playWarningSound() {
        if (tones != null) tones.startTone(ToneGenerator.TONE_SUP_ERROR, DURATION_MS);
    }

    /**
     * The generator is nulled after release, so later play or release calls are skipped instead of
     * reaching a released generator.
     */
    public void release() {
        if (tones != null) tones.release();
        tones = null;
    }
}
