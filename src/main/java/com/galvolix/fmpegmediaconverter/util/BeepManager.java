/*
 * Plays a short notification beep and a vibration, gated by three settings. updatePrefs must run
 * after the setters and before playBeepSoundAndVibrate, because it reads the ringer mode and
 * creates the tone generator; a play call made before it does not beep. With release-when-finished
 * set, the generator is released after the first play, so a later beep needs another updatePrefs.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Beeps and vibrates once to tell the user that the work is done. The beep is skipped while the
 * ringer is silent or on vibrate.
 */
public class BeepManager {
    /**
     * Also the delay before the generator is released, so the tone is not cut short.
     */
    private static final int BEEP_DURATION_MS = 200;
    private static final long VIBRATE_DURATION_MS = 200L;

    private final Context context;
    private boolean beepEnabled;
    private boolean vibrateEnabled;
    private boolean releaseWhenFinished;
    /**
     * Result of the last updatePrefs, not the raw setting: false until that has run.
     */
    private boolean playBeep;
    private ToneGenerator toneGenerator;

    public BeepManager(Context context) {
        // The application context is kept so that holding this object does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public void setBeepEnabled(boolean beepEnabled) {
        this.beepEnabled = beepEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    public void setReleaseWhenFinished(boolean releaseWhenFinished) {
        this.releaseWhenFinished = releaseWhenFinished;
    }

    /** Applies the settings: decides whether to beep and prepares the tone generator for it. */
    public synchronized void updatePrefs() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is read only here, so a later change is not seen until the next update.
        playBeep = beepEnabled && audioManager != null
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (playBeep && toneGenerator == null) {
            // The ToneGenerator constructor throws a RuntimeException when it cannot be
            // initialised; the beep is then skipped while vibration still works.
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                toneGenerator = null;
            }
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 the VibrationEffect form is used; older levels take the plain
                    // duration call.
                    vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(VIBRATE_DURATION_MS);
                }
            }
        }
        if (releaseWhenFinished) {
            close();
        }
    }

    /**
     * The field is cleared at once, so a new updatePrefs creates a fresh generator while the old
     * one waits on the main thread to be released.
     */
    private synchronized void close() {
        if (toneGenerator != null) {
            // Releasing stops the tone, so the release waits until the beep has played.
            final ToneGenerator generator = toneGenerator;
            toneGenerator = null;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    generator.release();
                }
            }, BEEP_DURATION_MS);
        }
    }
}
