/*
 * Measures ambient loudness through the microphone and turns it into a toy volume setting. When
 * auto volume is enabled and the activity manager is not available for input, startAutoVolume
 * starts a recording on a background HandlerThread. sampleAmplitude then polls that recording
 * every 50 ms until five nonzero readings arrive, and folds them into a running average that
 * updateVolumePercent maps to a volume band and sends to the toy. All measurement state is static
 * and shared through the singleton, so getInstance must run before anything posts to handler. Each
 * measurement, finished or failed, ends by calling checkActivityTrigger.
 */
package com.draletix;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;

import com.draletix.activity2.ActivityManager2;
import com.draletix.android.Application;
import com.draletix.util.AppLog;

import org.json.JSONObject;

public class AutoVolumeController {

    /**
     * Weight given to the newest reading in getSmoothedLevel; the previous level keeps the
     * remaining 0.4.
     */
    private static final double SMOOTHING_FACTOR = 0.6;

    private static AutoVolumeController instance = null;

    private MediaRecorder recorder = null;
    private static boolean recording = false;
    private static HandlerThread handlerThread = null;
    private static boolean autoVolumeEnabled = false;
    private static long amplitudeSum = 0;
    private static int sampleCount = 0;
    /**
     * Running average carried across measurements; it is never reset, so earlier rounds keep
     * weight in later results.
     */
    private static double averageAmplitude = 0;
    /**
     * True from the start of a measurement until it fails or until ten seconds after it succeeds;
     * while true, startAutoVolume does nothing at all.
     */
    private static boolean adjusting = false;
    private static boolean completed = true;

    // Start by assuming that we use 90% volume.
    private static float volumePercent = 0.90f;
    private static Handler handler = null;

    private double smoothedLevel = 0.0;

    /**
     * Polls every 50 ms on the background thread. Zero readings are skipped, and if recording is
     * false the measurement ends and the activity manager is told to continue.
     */
    private void sampleAmplitude() {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (recording) {
                    // getMaxAmplitude reports the peak since the previous call, so quiet spells
                    // can read zero; those readings are skipped and do not count toward the five.
                    int v = recorder.getMaxAmplitude();
                    if (v == 0) {
                        sampleAmplitude();
                    } else {
                        sampleCount++;
                        amplitudeSum += v;
                        if (sampleCount >= 5) {
                            // The old average weighs ten and each new reading one: an average of
                            // 2000 and readings summing to 15000 give (20000 + 15000) / 15 ≈ 2333.
                            averageAmplitude =
                                    (averageAmplitude * 10 + amplitudeSum) / (sampleCount + 10);
                            sampleCount = 0;
                            amplitudeSum = 0;
                            // The recorder is stopped and released before the new band is chosen
                            // and before checkActivityTrigger runs.
                            getInstance().stop();
                            getInstance().updateVolumePercent();
                            completed = true;
                            ActivityManager2.getInstance().checkActivityTrigger();
                            // wait 10 seconds to try adjusting volume again
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    adjusting = false;
                                }
                            }, 10000);
                        } else {
                            sampleAmplitude();
                        }
                    }
                } else {
                    // Reached when start() failed or the recorder was stopped; the average is left
                    // as it was and adjusting is cleared at once.
                    completed = true;
                    ActivityManager2.getInstance().checkActivityTrigger();
                    adjusting = false;
                }
            }
        }, 50);
    }

    public void startAutoVolume() {
        if (!adjusting) {
            adjusting = true;
            // only try to set auto volume if it is enabled
            if (autoVolumeEnabled && !ActivityManager2.getInstance().isAvailableForInput()) {
                completed = false;
                // Both steps run on the handler thread, so start() finishes before the first poll
                // is queued.
                handler.post(new Runnable() {
                    public void run() {
                        getInstance().start();
                        getInstance().sampleAmplitude();
                    }
                });
            } else {
                // just tell the activity manager that it can proceed as normal
                ActivityManager2.getInstance().checkActivityTrigger();
                adjusting = false;
            }
        }
    }

    /**
     * The null check is not synchronized; the HandlerThread and Handler are created only with the
     * first instance.
     */
    public static AutoVolumeController getInstance() {
        if (instance == null) {
            instance = new AutoVolumeController();
            handlerThread = new HandlerThread("VolumeController");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return instance;
    }

    public void start() {
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Audio is discarded; only the getMaxAmplitude readings are used.
            recorder.setOutputFile("/dev/null");

            try {
                recorder.prepare();
                recorder.start();
                smoothedLevel = 0.0;
                // recording becomes true only after prepare and start succeed; on failure the
                // recorder is released and nulled so a later start() can try again.
                recording = true;
                AppLog.debug("Auto Volume: Recorder started");
            } catch (Exception e) {
                recorder.release();
                recorder = null;
                AppLog.warn(e);
            }
        }
    }

    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
                recording = false;
                AppLog.debug("Auto Volume: Recorder Stopped");
            } catch (Exception e) {
                // Even if stop throws, the recorder is released and recording cleared, which ends
                // the sampleAmplitude loop.
                recording  = false;
                recorder.release();
                recorder = null;
                AppLog.warn(e);
            }
        }
    }

    public double getDecibels() {
        if (recorder != null) {
            int r = recorder.getMaxAmplitude();
            //32767 is max value given from the recorder func: getMaxAmplitude()
            double amplitude = Math.abs(r);
            // A reading of 1000 gives 60 dB; a reading of zero gives negative infinity from
            // Math.log10.
            return (20.0 * Math.log10(amplitude));
        } else {
            return 1;
        }
    }

    public double getNormalizedAmplitude() {
        if (recorder != null) {
            // The peak divided by 2700, so 5400 gives 2.0; the result is not capped at one.
            return (recorder.getMaxAmplitude() / 2700.0);
        }
        return 0;
    }

    public double getSmoothedLevel() {
        // Reads the recorder on each call: starting from 0, two readings of 1.0 give 0.6 and then
        // 0.84.
        smoothedLevel = (SMOOTHING_FACTOR * getNormalizedAmplitude()) + ((1 - SMOOTHING_FACTOR) * smoothedLevel);
        return smoothedLevel;
    }

    public void setAutoVolumeEnabled(boolean enabled) {
        autoVolumeEnabled = enabled;
        Preferences.put("AVE", autoVolumeEnabled);
    }

    public boolean isAutoVolumeEnabled() {
        return autoVolumeEnabled;
    }

    public void updateVolumePercent() {
        float newValue;
        // Upper bounds are exclusive; an average of 2333 falls under 2500 and yields 0.85.
        if (averageAmplitude < 1500.0) {
            newValue = 0.80f;
        } else if (averageAmplitude < 2500.0) {
            newValue = 0.85f;
        } else if (averageAmplitude < 4000.0) {
            newValue = 0.90f;
        } else if (averageAmplitude < 5000.0) {
            newValue = 0.95f;
        } else {
            newValue = 1.0f;
        }
        // Nothing is stored or sent when the band is unchanged.
        if (newValue != volumePercent) {
            volumePercent = newValue;
            Application.getInstance().getSmartToyApplicationDelegate().
                    setVolumePercent(volumePercent);
            // send the new volume percent to the toy
            final float volume = volumePercent;
            Application.getInstance().runOnExecutor(new Runnable() {
                public void run() {
                    JSONObject json = new JSONObject();
                    try {
                        // The volume is sent as a string under VOL, such as "0.85".
                        json.putOpt("VOL", Float.toString(volume));
                    } catch (Exception e) {
                        AppLog.warn(e);
                    }
                    ToyMessenger.getInstance().sendMessage(
                            ToyMessenger.MessageType.TOY_VOLUME_UPDATED, json.toString());
                }
            });
        }
    }

    public boolean isRunning() {
        // Also true during the ten-second cooldown, not only while recording.
        return adjusting;
    }

    public boolean isCompleted() {
        return completed;
    }
}
