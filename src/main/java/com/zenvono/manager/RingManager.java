/*
 * Plays the incoming-call alert, the default ringtone together with vibration, and stops it again
 * through one shared instance. startIncomingRing stores the caller's context and creates a
 * MediaPlayer whose presence marks the alert as active. stopIncomingRing uses that stored context
 * to cancel vibration, then stops the ringtone and player. The outgoing-ring methods have empty
 * bodies, so stop only ends the incoming alert.
 */
package com.zenvono.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class RingManager {
    private static RingManager m_instance = null;
    private Ringtone ringtone;

    private static int TONE_RELATIVE_VOLUME = 70;

    private Context context;
    private MediaPlayer m_playerIncomingRing;

    private ToneGenerator m_playerOutgoingRing;
    private AudioManager m_audioManager;
    private int m_audioManagerModeSaved = -2;

    public static RingManager getInstance(Context context) {
        // Builds the instance on the first call, checking again under the class lock so two
        // threads cannot both construct it; later calls return it and ignore their context.
        if (m_instance == null) {
            synchronized (RingManager.class) {
                if (m_instance == null) {
                    m_instance = new RingManager(context);
                }
            }
        }

        return m_instance;
    }

    /**
     * The context argument is not kept; stopping uses the one stored by startIncomingRing.
     */
    private RingManager(Context context) {
    }

    public boolean stop() {
        stopOutgoingRing();
        stopIncomingRing();
        return true;
    }

    public synchronized void startIncomingRing(Context context) {
        // The condition holds only when m_playerIncomingRing is null, so a call while the alert is
        // active does nothing.
        if ((m_playerIncomingRing == null ||
                (!m_playerIncomingRing.isPlaying())) && m_playerIncomingRing == null) {
            this.context = context;
            // vibrate
            Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
            // Each pattern waits 1 s, then alternates 1 s on and 1 s off; from API 29 it loops
            // until cancelled, on API 26 to 28 it plays once for about 5 s, and older devices
            // vibrate for a flat 20 s.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // repeats the pattern from index 1
                    v.vibrate(VibrationEffect.createWaveform(new long[] { 1_000, 1_000, 1_000, 1_000, 1_000 }, 1));
                } else {
                    v.vibrate(VibrationEffect.createWaveform(new long[] { 1_000, 1_000, 1_000, 1_000, 1_000 }, -1));
                }
            } else {
                // Deprecated in API 26
                v.vibrate(20_000);
            }

            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), ringtoneUri);

            ringtone.play();


            // The player is created but not started: the sound comes from the Ringtone, and the
            // player acts as the active flag checked here and in stopIncomingRing.
            m_playerIncomingRing = MediaPlayer.create(context, ringtoneUri);
        }
    }

    public synchronized void stopIncomingRing() {
        // Does nothing unless a player exists; releasing and clearing it lets the next
        // startIncomingRing run again.
        if (m_playerIncomingRing != null) {
            Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
            v.cancel();

            ringtone.stop();

            m_playerIncomingRing.stop();
            m_playerIncomingRing.release();

            m_playerIncomingRing = null;

        }
    }

    public void startOutgoingRing() {
    }

    public void stopOutgoingRing() {
    }
}
