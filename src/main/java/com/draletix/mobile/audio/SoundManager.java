/*
 * Plays short sound effects and one looping background track through a shared, lazily created
 * instance. Clips go through a SoundPool that keeps one loaded sample and reloads only when a
 * different resource is requested. The loop uses a single MediaPlayer. stop hands that player to a
 * background thread, which fades it out over about two seconds and then releases it. The fading
 * flag keeps a second stop from starting another fade while the first is running.
 */
package com.draletix.mobile.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;

public class SoundManager
{
    public static SoundManager instance = null;
    private int soundId = -1;
    private int loadedResId = -1;
    private MediaPlayer mediaPlayer = null;
    /**
     * Volatile because the fade thread clears it while calls from other threads read it.
     */
    private volatile boolean fading = false;
    /**
     * Created with room for at most one simultaneous stream.
     */
    private SoundPool soundPool = new SoundPool(1, 3, 0);

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void playSound(int resId) {
        // Example: playSound(A) twice in a row loads A once. A later playSound(B) unloads A's
        // sample and loads B, so the pool holds one sample at a time.
        if (this.soundId == -1 || this.loadedResId != resId) {
            if (this.soundId != -1) {
                this.soundPool.unload(this.soundId);
            }
            this.soundId = this.soundPool.load(MainActivity.getInstance(), resId, 1);
            this.loadedResId = resId;
        }
        AppLog.debug("Sound: playing " + resId);
        this.soundPool.play(this.soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public void playLooping(Context context, int resId) {
        try {
            // Does nothing while a player exists, including one that is still fading out. A new
            // track starts only after the fade thread has set mediaPlayer to null.
            if (this.mediaPlayer == null) {
                this.mediaPlayer = MediaPlayer.create(context, resId);
                this.mediaPlayer.setLooping(true);
                this.mediaPlayer.start();
            }
        } catch (Exception ex) {
            AppLog.warn(ex);
        }

    }
    
    public void stop(Context context) {
        try {
            if (this.mediaPlayer != null && !this.fading) {
                this.fading = true;
                this.fadeOutAndRelease();
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }

    }
    
    public void pause(Context context) {
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    public void resume(Context context) {
        try {
            if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.start();
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }
    
    private void fadeOutAndRelease() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    float volume = 1.0f;
                    // Starts at 1.0 and lowers the volume by 0.05 every 100 ms. The loop ends near
                    // 0.05 after about nineteen steps, or earlier if playback has already stopped.
                    while (volume > 0.05) {
                        if (SoundManager.this.mediaPlayer.isPlaying()) {
                            volume -= 0.05f;
                            SoundManager.this.mediaPlayer.setVolume(volume, volume);
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ex) {
                                AppLog.debug(ex);
                            }
                        } else {
                            break;
                        }
                    }
                    SoundManager.this.mediaPlayer.reset();
                    SoundManager.this.mediaPlayer.release();
                    SoundManager.this.mediaPlayer = null;
                } catch (Exception e) {
                    AppLog.debug(e);
                    // Repeats the cleanup after a failure, so the player is still released and
                    // nulled where possible.
                    try {
                        SoundManager.this.mediaPlayer.reset();
                        SoundManager.this.mediaPlayer.release();
                        SoundManager.this.mediaPlayer = null;
                    } catch (Exception ex) {
                        AppLog.debug(ex);
                    }
                } finally {
                    // Cleared in finally so that stop can start a new fade even after an error.
                    SoundManager.this.fading = false;
                }

            }

        }).start();
    }
}
