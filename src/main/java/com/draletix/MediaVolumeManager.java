package com.draletix;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.draletix.android.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the device volume.  All objects should use this class
 * to send, watch, or query the device volume.
 */
public class MediaVolumeManager {

    static final int VOLUME_CHECK_DELAY_MS = 1000;

    private static final float PERCENT_SCALE = 100f;

    private static MediaVolumeManager instance = null;

    /**
     * Zero until attachPlayer runs. Every volume method below needs attachPlayer to have returned
     * true first, or it divides by zero or uses a null manager.
     */
    private static float maxVolume;

    /**
     * Interface for volume listeners.
     * Calls are made on the main thread.
     */
    public interface VolumeListener {
        void onVolumeChanged(float volume);
    }

    public enum FeedbackMode {
        PLAY_SOUND,
        SHOW_DIALOG,
        PLAY_SOUND_AND_SHOW_DIALOG,
        NONE;

        /**
         * Maps the mode to AudioManager flags. The combined mode ORs the two single flags, and
         * NONE asks the system to suppress sound and vibration.
         */
        public int toFlags() {
            switch (this) {
                case PLAY_SOUND:
                    return AudioManager.FLAG_PLAY_SOUND;
                case SHOW_DIALOG:
                    return AudioManager.FLAG_SHOW_UI;
                case PLAY_SOUND_AND_SHOW_DIALOG:
                    return FeedbackMode.PLAY_SOUND.toFlags() |
                            FeedbackMode.SHOW_DIALOG.toFlags();
                default:
                    return AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
            }
        }
    }

    private FeedbackMode feedbackMode = FeedbackMode.SHOW_DIALOG;
    private float duckFactor = 1;
    private AudioManager audioManager = null;
    private MediaPlayer mediaPlayer = null;
    private boolean ducked = false;
    private final Handler handler = new Handler();
    private volatile boolean monitoringStopped;
    private volatile float lastReportedVolume;
    private final List<VolumeListener> volumeListeners = new ArrayList<>();

    public static synchronized MediaVolumeManager getInstance() {
        if (instance == null) {
            instance = new MediaVolumeManager();
        }
        return instance;
    }

    private MediaVolumeManager() {
    }

    /**
     * Gives the volume manager the media player that needs the volume managed.
     * @param player  the player
     * @return whether a non-null player was passed and the manager is ready to use
     */
    public boolean attachPlayer(final MediaPlayer player) {
        if (player == null) {
            return false;
        } else {
            audioManager = (AudioManager)Application.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            mediaPlayer = player;
            maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            return true;
        }
    }

    public boolean hasPlayer() {
        return (audioManager != null) && (mediaPlayer != null);
    }

    /**
     * Sets the overall device volume.
     * @param volume specifies the volume.  One is the loudest, and
     *         any value less than one is quieter, down to zero which is
     *         essentially muted (though the sound is still playing).
     */
    public void setVolume(final float volume) {
        // Converts the 0..1 ratio to a stream index, rounding up so any nonzero request lands on
        // at least step one. With a maximum of 15, 0.5 gives ceil(7.5) = 8.
        int systemVolume = (int)Math.ceil(volume*maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, feedbackMode.toFlags());
        // if the volume didn't go where we put it, account for that with the player volume
        float actualVolume = getSystemVolumeRatio();
        // The system may clamp or round the index, so the player is scaled to make up the
        // difference when it is at least one percentage point. With 8/15 ≈ 0.533 against a
        // requested 0.5, duckFactor = 0.5 / 0.533 ≈ 0.94. Below that threshold duckFactor returns
        // to one.
        if (Math.abs(actualVolume - volume)*PERCENT_SCALE >= 1) {
            float systemEmpirical = actualVolume;
            duckFactor = volume/systemEmpirical;
            mediaPlayer.setVolume(duckFactor, duckFactor);
        } else {
            duckFactor = 1;
            mediaPlayer.setVolume(duckFactor, duckFactor);
        }
    }

    /**
     * Fetches the system volume by truing the return value of the
     * hardware's volume interface with how it was set, in order to report
     * a true value even if the hardware is louder or quieter than the
     * set rating.  This means that, for instance, the volume might report
     * as one, even if Android restricted the volume to 0.8.
     *
     * @return the system volume where zero is silent and one is loud.
     */
    public float getVolume() {
        // Reverses the compensation in setVolume, so 0.533 × 0.94 reports the requested 0.5.
        return getSystemVolumeRatio()*duckFactor;
    }

    /**
     * Temporarily duck the volume.
     */
    public synchronized void duck() {
        // A factor at or below 0.1 is already at duck level, so ducked stays false and unduck does
        // nothing.
        if (duckFactor > 0.1f) {
            mediaPlayer.setVolume(0.1f, 0.1f);
            ducked = true;
        }
    }

    /**
     * Return the volume to its pre-ducking state.
     */
    public synchronized void unduck() {
        if (ducked) {
            // Restores the compensation factor from setVolume, not full volume.
            mediaPlayer.setVolume(duckFactor, duckFactor);
            ducked = false;
        }
    }

    private float getSystemVolumeRatio() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/maxVolume;
    }

    /**
     * Adds a listener for volume changes.
     * @param listener  the listener
     */
    public synchronized void addVolumeListener(final VolumeListener listener) {
        // Listeners are called in insertion order. Adding one twice calls it twice, and remove
        // drops only the first occurrence.
        volumeListeners.add(listener);
    }

    /**
     * Removes a volume change listener.
     * @param listener  the listener to remove
     */
    public synchronized void removeVolumeListener(final VolumeListener listener) {
        volumeListeners.remove(listener);
    }

    /**
     * Clears all listeners, for cleanup purposes.
     */
    public void clearVolumeListeners() {
        volumeListeners.clear();
    }

    /**
     * Starts monitoring
     */
    public void startMonitoring() {
        monitoringStopped = false;
        // Seeds the baseline so the first poll does not report a change from zero.
        lastReportedVolume = getVolume();
        // The first check runs on the caller's thread. Later checks run on the looper of the
        // thread that first called getInstance, because the Handler was created there.
        pollVolume();
    }

    /**
     * Stops monitoring
     */
    public void stopMonitoring() {
        // Only sets a flag. Any poll already posted runs once more, sees it and stops
        // rescheduling.
        monitoringStopped = true;
    }

    /**
     * Sends a notification that the volume changed.
     * This is done on the main thread.
     * @param volume  the new volume
     */
    private void notifyVolumeChanged(final float volume) {
        // Listeners run on the main thread, not the polling thread.
        Application.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                final List<VolumeListener> listeners;
                synchronized (MediaVolumeManager.this) {
                    listeners = new ArrayList<>(volumeListeners);
                }
                for (VolumeListener listener : listeners) {
                    listener.onVolumeChanged(volume);
                }
            }
        });
    }

    /**
     * Checks for a new volume setting periodically and sends the signal
     * if the property changes a significant amount.
     */
    private void pollVolume() {
        if (!monitoringStopped) {
            float volume = getVolume();
            // notify if the volume changed by more than a percent
            if (Math.abs(volume - lastReportedVolume)*PERCENT_SCALE >= 1) {
                notifyVolumeChanged(volume);
            }
            // The baseline moves on every poll, so each check compares consecutive readings a
            // second apart, not the last value reported.
            lastReportedVolume = volume;
            handler.postDelayed(new Runnable() {
                public void run() {
                    pollVolume();
                }
            }, VOLUME_CHECK_DELAY_MS);
        }
    }

    /**
     * Sets the feedback mode when the volume is changed.
     * @param mode  the new mode
     */
    public void setFeedbackMode(final FeedbackMode mode) {
        feedbackMode = mode;
    }

    /**
     * Returns the current feedback mode.  Default is SHOW_DIALOG.
     * @return the feedback mode
     */
    public FeedbackMode getFeedbackMode() {
        return feedbackMode;
    }
}
