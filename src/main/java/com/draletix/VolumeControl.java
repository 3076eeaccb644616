/*
 * Declares the operations a toy backend offers. They cover volume, including an animated change
 * with optional ducking, keyed settings and sounds, listening and recording, playback and
 * connection queries, modes, states and animations, and the wake, sleep and resume callbacks.
 */
package com.draletix;

public interface VolumeControl {
    void setVolume(float value);

    void setVolumeAnimated(float value, boolean duck);

    /**
     * The Integer parameters are boxed, so the signatures accept null.
     */
    void setSetting(String key, Integer code);

    void setSettingInRange(String key, Integer starting, Integer ending);

    void playSound(String key);

    void stopSound(String key);

    void startListening();

    void stopListening();

    boolean isPlaying();

    boolean isMuted();

    boolean isConnected();

    float getProgress();

    void pauseAll();

    void resumeAll();

    boolean isReady();

    void reset();

    void startRecording();

    void stopRecording();

    boolean isRecording();

    /**
     * The toy's modes and states ("IDLE", "WAKE", "SLEEP", "OFF", ...) and its animations, as the
     * activity engine drives them.
     */
    void setMode(String mode);

    void setState(String key, Integer value);

    void setValues(String dimension, Integer first, Integer second);

    void clear();

    void sendAnimation(String animation);

    void showListening();

    void hideListening();

    void notifyStopped();

    void onWake();

    void onSleep();

    void onResume();
}
