/*
 * Plays the app's spoken and sound audio from a single shared instance, and runs keyword listening
 * alongside it. Content-pack clips play one at a time through currentPlayer. A request that
 * arrives while a clip plays, or while keyword listening is on, goes to the end of the static
 * pendingFiles queue. Each clip's completion callback waits for any remaining time and then starts
 * the next queued file, or tells the single PlaybackListener that playback finished. Bundled asset
 * sounds play on worker threads through their own MediaPlayers, tagged and looping sounds go to
 * EffectManager, and alert music uses a MusicPlayer. saveState and restoreState snapshot and
 * replay both the clip queue and the effects. Keyword listening through SpeechRecognizer makes
 * play requests queue instead of interrupting, and its results reach the same listener.
 */
package com.draletix.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.draletix.AsyncTaskHandler;
import com.draletix.ContentPackManager;
import com.draletix.MediaVolumeManager;
import com.draletix.NotificationCenter;
import com.draletix.Preferences;
import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.calveza.ResultListener;
import com.calveza.cobalt.CobaltModelManager;
import com.calveza.cobalt.SpeechRecognizer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioPlaybackManager implements MediaVolumeManager.VolumeListener
{
    /**
     * Created lazily by getInstance; the class relies on this single instance for its volume
     * registration and for CommonPhrasesTask.
     */
    private static AudioPlaybackManager instance = null;

    /**
     * Static, so every instance shares one clip player. It stays set after a clip ends, which is
     * why the code tests isPlaying() and not just null.
     */
    static private AudioPlayer currentPlayer = null;
    /**
     * Full resolved file paths, played in FIFO order; the head is removed before it is played.
     */
    static private ArrayList<String> pendingFiles = new ArrayList<String>();
    /**
     * While true, every clip play request is queued instead of started.
     */
    private static boolean keywordListening = false;
    private static boolean keywordStopped = false;

    private static ArrayList<Float> volumeHistory = null;

    /**
     * Created on the first playAlert and kept for reuse after stopAlert releases it.
     */
    private static MusicPlayer alertPlayer = null;
    private Context context = null;

    private PlaybackListener listener = null;
    private SpeechRecognizer recognizer = null;

    /**
     * Passed to AudioPlayer.playFile for each clip. queueOrPlayFile sets it false,
     * playFileWithDelay and startPlayer set it true, and restoreState restores the saved value.
     */
    private static boolean interruptible = true;
    private MediaPlayer assetPlayer;
    /**
     * Generation counter for asset playback. stopAssetPlayer increments it, and a worker thread
     * starts its player only if the counter still equals the value taken when its request was
     * made.
     */
    private int assetRequest = 0;
    /**
     * Snapshot written by saveState and consumed by restoreState. The first entry is the clip that
     * was playing, if any.
     */
    static ArrayList<String> savedQueue = null;
    static int savedPosition = 0;
    static HashMap<String, Boolean> savedFlags = null;
    static ArrayList<Integer> savedVolumes = null;
    static boolean savedInterruptible = false;

    public enum RecordState
    {
        NOTREADY,
        READY,
        RECORDING,
        FINISHING,
        PAUSED
    }

    public enum LoadState
    {
        kGSUninitialised,
        kGSAudioManagerInitialising,
        kGSAudioManagerInitilised,
        kGSLoadingSounds,
        kGSOkay,
        kGSFailed,
    }

    public static String bingSound = "bing.mp3";

    public static String downloadAppAlert1Sound = "download-app-alert-1.mp3";
    public static String downloadAppAlert2Sound = "download-app-alert-2.mp3";
    public static String sleepYawnSound = "sleep-yawn.mp3";
    public static String testAppNoiseSound = "test-app-noise.mp3";
    public static String initialSetupSound = "initial-setup.mp3";
    public static String finishedSetupSound = "finished-setup.mp3";
    public static String voiceAssistStartSound = "voice-assist-start.mp3";
    public static String voiceAssistStopSound = "voice-assist-stop.mp3";
    public static String voiceAssistAlarmSound = "voice-assist-alarm.mp3";
    public static String voiceAssistErrorSound = "voice-assist-error.mp3";
    public static String voiceAssistNoResponseSound = "voice-assist-no_response.mp3";
    public static String voiceAssistReactionSound = "voice-assist-reaction.mp3";
    public static String voiceAssistWifiErrorSound = "voice-assist-error-wifi-1.mp3";
    public static String voiceAssistLogin1Sound = "voice-assist-login-1.mp3";
    public static String voiceAssistLogin2Sound = "voice-assist-login-2.mp3";
    public static String bluetoothConnectSound = "bluetooth_connect.mp3";

    public static String techUpdateInProgress1Sound = "tech-update-inprogress-1.mp3";
    public static String techUpdateInProgress2Sound = "tech-update-inprogress-2.mp3";
    public static String techUpdateFinished1Sound = "tech-update-finished-1.mp3";
    public static String techUpdateFinished2Sound = "tech-update-finished-2.mp3";
    public static String serverConnectionError1Sound = "server_connection_error_1.mp3";
    public static String serverConnectionError2Sound = "server_connection_error_2.mp3";

    public static String doubleTapSound = "double_tap.mp3";

    /**
     * The constructor empties the static queue, so building a new instance drops clips queued
     * through any earlier one. If the stored JSON does not parse, the exception is logged and
     * commonPhrases stays null.
     */
    public AudioPlaybackManager(Context context)
    {
        this.context = context;
        // Clear the playback queue
        pendingFiles.clear();

        String qstr = Preferences.getString("CommonPhrases");
        if (!TextUtils.isEmpty(qstr))
        {
            try
            {
                JSONArray q = new JSONArray(qstr);
                commonPhrases = new ArrayList<String>();
                for (int i=0; i<q.length(); i++)
                {
                    commonPhrases.add(q.optString(i));
                }
            }
            catch (Exception e)
            {
                AppLog.warn(e);
            }
        }
    }

    /**
     * Not synchronized; it is called with the application context. Only on devices that are not
     * embedded toys is the instance registered as a volume listener, which is what makes
     * onVolumeChanged fire.
     */
    public static AudioPlaybackManager getInstance()
    {
        if (instance == null)
        {
            instance = new AudioPlaybackManager(Application.getInstance().getApplicationContext());

            // Monitor the volume
            MediaVolumeManager.getInstance().attachPlayer(new MediaPlayer());
            if (!Application.getInstance().isEmbeddedToy())
            {
                MediaVolumeManager.getInstance().setFeedbackMode(MediaVolumeManager.FeedbackMode.NONE);
                MediaVolumeManager.getInstance().addVolumeListener(instance);
                MediaVolumeManager.getInstance().startMonitoring();
            }
        }
        return instance;
    }

    /**
     * Returns false when there is no context or when play() fails. An alert player with no tracks
     * still returns true without playing anything.
     */
    public boolean playAlert()
    {
        if (context == null) return false;
        stopAlert();
        if (alertPlayer == null) alertPlayer = new MusicPlayer(context);
        if (alertPlayer.hasTracks())
        {
            // Play the alert sound
            alertPlayer.shuffleTracks();
            if (!alertPlayer.play()) return false;
        }
        return true;
    }

    public void stopAlert()
    {
        if (alertPlayer != null)
        {
            alertPlayer.releasePlayer();
        }
    }

    public void pauseAlert()
    {
        if (alertPlayer != null)
        {
            alertPlayer.pause();
        }
    }

    public void resumeAlert()
    {
        if (alertPlayer != null && alertPlayer.isPlaying() == false)
        {
            alertPlayer.resume();
        }
    }

    /**
     * Stops clips and EffectManager sounds and empties the queue; the asset, effect and alert
     * players are left alone.
     */
    public void clearPlayback()
    {
        // pendingFiles is checked for null before use.
        if (pendingFiles != null) pendingFiles.clear();
        if (currentPlayer != null)
        {
            currentPlayer.stop();
            currentPlayer = null;
        }

        EffectManager.getInstance().stopAll();
    }

    /**
     * Looks for the file first in the shared packs audio directory, then in the given pack's
     * directory, appending ".mp3" when the path lacks it. For example "hello" becomes "<audio
     * dir>/hello.mp3". A file found in neither place is ignored silently, but interruptible has
     * already been set false.
     */
    public void queueOrPlayFile(String fileName, String contentPackId, String contentPackVersion)
    {
        interruptible = false;

        String file = String.format("%s/%s", ContentPackManager.getPacksAudioDirectory(), fileName);
        if (!file.contains(".mp3")) file += ".mp3";
        if (!ContentPackManager.fileExists(file))
        {
            file = String.format("%s/%s", ContentPackManager.getPackDirectory(contentPackId, contentPackVersion), fileName);
            if (!file.contains(".mp3")) file += ".mp3";
        }
        if (ContentPackManager.fileExists(file))
        {
            if ((currentPlayer != null && currentPlayer.isPlaying()) || keywordListening)
            {
                // Add this file to the queue
                pendingFiles.add(file);
                return;
            }

            // Play this file
            playFile(file);
        }
    }

    /**
     * Bypasses the clip queue. A found file goes straight to EffectManager under the given tag,
     * with 0 as the argument where restoreState passes a saved value from getPositions.
     */
    public void playFileWithTag(final String fileName, String contentpackId, String contentPackVersion, boolean loop, String tag)
    {
        String file = String.format("%s/%s", ContentPackManager.getPacksAudioDirectory(), fileName);
        if (!file.contains(".mp3")) file+=".mp3";
        if (!ContentPackManager.fileExists(file))
        {
            file = String.format("%s/%s", ContentPackManager.getPackDirectory(contentpackId, contentPackVersion), fileName);
            if (!file.contains(".mp3")) file += ".mp3";
        }
        if (ContentPackManager.fileExists(file))
        {
            EffectManager.getInstance().play(file, 0, loop, tag);
        }
    }

    /**
     * Plays at full volume (1.0 on both channels).
     */
    public void playAsset(String fileName, MediaPlayer.OnCompletionListener listener)
    {
        playAssetWithVolume(fileName, 1.0f, listener);
    }

    private MediaPlayer effectPlayer;
    /**
     * Refuses to play while a clip is playing, and ignores a null name. Stopping the previous
     * asset and reading the generation happen under one lock, so a newer request always
     * invalidates an older one. Example: request A captures 5, request B bumps the counter to 6
     * and captures 6. When A's thread finishes prepare() it sees 5 ≠ 6, so it never starts and its
     * player is released at the end.
     */
    private void playAssetWithVolume(final String fileName, final float volume, final MediaPlayer.OnCompletionListener listener)
    {
        if (currentPlayer != null && currentPlayer.isPlaying())
        {
            AppLog.error("Cannot play audio from assets, already an audio is playing.");
            return;
        }
        if (fileName == null)
        {
            return;
        }

        // Stop the asset player
        final int request;
        synchronized (this)
        {
            stopAssetPlayer();
            request = assetRequest;
        }

        // prepare() is synchronous, so the file is loaded on this worker thread rather than on the
        // caller's thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                MediaPlayer player = null;
                try
                {
                    player = new MediaPlayer();
                    AssetFileDescriptor afd = Application.getInstance().getApplicationContext()
                        .getAssets().openFd("embedded_content/content/default" + File.separator + fileName);

                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            // The caller's listener runs before the player is reset and released.
                            // assetPlayer is cleared only if it still refers to this player and
                            // not to a newer one.
                            try
                            {
                                if (listener != null) listener.onCompletion(mp);
                                synchronized (AudioPlaybackManager.this)
                                {
                                    mp.reset();
                                    mp.release();
                                    if (assetPlayer == mp) assetPlayer = null;
                                }
                            }
                            catch (Exception e)
                            {
                                AppLog.warn(e);
                            }
                        }
                    });
                    player.setLooping(false);
                    player.setVolume(volume, volume);
                    AppUtils.applyAssetEqualizer(player);
                    synchronized (AudioPlaybackManager.this)
                    {
                        // Start only if no later request or stop has come in meanwhile
                        if (request == assetRequest)
                        {
                            player.start();
                            assetPlayer = player;
                            // Clearing the local reference hands ownership to assetPlayer, so the
                            // release below applies only to players that were never started or
                            // that failed.
                            player = null;
                        }
                    }
                }
                catch (Exception e)
                {
                    AppLog.warn(e);
                }
                if (player != null) player.release();
            }
        }).start();
    }

    /**
     * Increments the generation even when nothing is playing, which cancels any asset still being
     * prepared on a worker thread. It takes the same lock as those threads.
     */
    public synchronized void stopAssetPlayer()
    {
        assetRequest++;
        if (assetPlayer != null)
        {
            try
            {
                assetPlayer.reset();
                assetPlayer.release();
                assetPlayer = null;
            }
            catch (Exception e)
            {
                AppLog.warn(e);
            }
        }
    }

    /**
     * Releases the previous effect player, then loads and plays the asset on a new thread at full
     * volume. The caller gets no completion callback; the player releases itself when it finishes.
     */
    public void playEffect(final String fileName)
    {
        if (fileName == null)
        {
            return;
        }

        if (effectPlayer != null)
        {
            try
            {
                effectPlayer.reset();
                effectPlayer.release();
                effectPlayer = null;
            }
            catch (Exception e)
            {
                AppLog.warn(e);
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    final MediaPlayer player = new MediaPlayer();
                    // effectPlayer is assigned before the load, so a playEffect that runs during
                    // preparation releases this player.
                    effectPlayer = player;
                    AssetFileDescriptor afd = Application.getInstance().getApplicationContext()
                        .getAssets().openFd("embedded_content/content/default" + File.separator + fileName);

                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            try
                            {
                                mp.reset();
                                mp.release();
                                if (effectPlayer == mp) effectPlayer = null;
                            }
                            catch (Exception e)
                            {
                                AppLog.warn(e);
                            }
                        }
                    });
                    player.setLooping(false);
                    player.setVolume(1.0f, 1.0f);
                    player.start();
                }
                catch (Exception e)
                {
                    AppLog.warn(e);
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread, polling every 100 ms until EffectManager reports active. An
     * interrupt is logged and polling continues.
     */
    public void waitUntilReady()
    {
        while (!EffectManager.getInstance().isActive())
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                AppLog.error(e);
            }
        }
    }

    /**
     * Stops EffectManager sounds only; the clip queue is untouched.
     */
    public void stopQueue()
    {
        EffectManager.getInstance().stopAll();
    }

    /**
     * Resolves the path the same way as queueOrPlayFile. Returns true when the file is queued or
     * started, and false when it is found in neither directory or startPlayback fails. delay is
     * handed on to startPlayback.
     */
    public boolean playFileWithDelay(String fileName, String contentPackId, String contentPackVersion, int delay)
    {
        interruptible = true;

        String file = String.format("%s/%s", ContentPackManager.getPacksAudioDirectory(), fileName);
        if (!file.contains(".mp3")) file += ".mp3";
        if (!ContentPackManager.fileExists(file))
        {
            file = String.format("%s/%s", ContentPackManager.getPackDirectory(contentPackId, contentPackVersion), fileName);
            if (!file.contains(".mp3")) file += ".mp3";
            // A file found in neither directory returns false. When no clip is playing, the queue
            // advances first so that later entries are not stranded.
            if (ContentPackManager.fileExists(file) == false)
            {
                // File not found, continue playing from the queue
                if (currentPlayer == null || !currentPlayer.isPlaying()) playNextOrFinish();
                return false;
            }
        }

        if ((currentPlayer != null && currentPlayer.isPlaying()) ||  keywordListening)
        {
            // Add this file to the queue
            pendingFiles.add(file);
            return true;
        }
        else
        {
            // Play this file
            return startPlayback(file, delay);
        }
    }

    /**
     * Used for queue advancement as well as direct calls. Because it goes through startPlayback, a
     * file popped from the queue is queued again if a clip plays or listening is on.
     */
    public boolean playFile(String file)
    {
        AppLog.debug("AVS - Play audio: " + file);
        return startPlayback(file, 0);
    }

    /**
     * Any playing asset is stopped even when this file ends up queued. Paths containing "http"
     * skip the existence check and are handed to AudioPlayer as they are.
     */
    public boolean startPlayback(String file, final int delay)
    {
        // Stop the asset player
        stopAssetPlayer();

        if ((currentPlayer != null && currentPlayer.isPlaying()) || keywordListening)
        {
            // Add this file to the queue
            pendingFiles.add(file);
            return true;
        }

        // Stop any current playback
        if (currentPlayer != null)
        {
            currentPlayer.stop();
            currentPlayer = null;
        }

        // A missing file drains the queue through playNextOrFinish. Since each missing entry comes
        // back here, consecutive missing entries are skipped until a playable file is found or the
        // queue is empty.
        if (!ContentPackManager.fileExists(file) && !file.contains("http"))
        {
            // File not found, continue playing from the queue
            playNextOrFinish();
            return false;
        }

        try
        {
            // Create a new playback
            currentPlayer = new AudioPlayer();
            currentPlayer.setListener(new AudioPlayer.CompletionListener() {
                @Override
                public void onPlaybackCompleted()
                {
                    // Wait for the rest of the clip that the timer has not yet covered
                    long pausetime = (currentPlayer == null ? 0L : currentPlayer.getDuration())
                            - Application.getInstance().stopTimer("AudioPlayDuration") - delay;
                    if (pausetime < 0)
                    {
                        pausetime = 0;
                    }

                    // new Handler() binds to the Looper of the thread that runs this callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (pendingFiles != null && pendingFiles.size() > 0)
                            {
                                try
                                {
                                    AppLog.debug("AVS - Finished playing");
                                    // Play the next file in the queue
                                    String nextFile = pendingFiles.get(0);
                                    pendingFiles.remove(0);
                                    playFile(nextFile);
                                }
                                catch (Exception e)
                                {
                                    AppLog.error(e);
                                }
                            }
                            else
                            {
                                if (listener != null) listener.onPlaybackFinished();
                            }
                        }
                    }, pausetime);
                }
            });
            AppLog.debug("AVS - Playing audio: " + file);
            currentPlayer.playFile(file, 1.0f, false, interruptible, delay);
        }
        catch (Exception e)
        {
            // A failed start leaves no current player and moves on to the next queued file.
            AppLog.error(e);
            // Continue playing from the queue
            currentPlayer = null;
            playNextOrFinish();
            return false;
        }
        // This returns true once the player has been created and started.
        return true;
    }

    public void pauseAudio()
    {
        try
        {
            if (currentPlayer != null && currentPlayer.isPlaying())
            {
                AppLog.debug("AVS - Pause audio");
                currentPlayer.pause();
            }
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }
    }

    /**
     * Resumes any non-playing player, so calling it after a clip has finished acts on that
     * finished player too.
     */
    public void resumeAudio()
    {
        try
        {
            if (currentPlayer != null && currentPlayer.isPlaying() == false)
            {
                currentPlayer.resume();
            }
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }
    }

    /**
     * Only prepares a player; startPlayer must be called to play it. A missing file notifies
     * onPlaybackFinished and returns null.
     */
    public AudioPlayer createPlayer(String file)
    {
        if (!ContentPackManager.fileExists(file))
        {
            // File not found, report playback finished
            if (listener != null) listener.onPlaybackFinished();
            return null;
        }
        // Create a new player
        AudioPlayer player = AudioPlayer.createPlayer(file, 3.0f, false);
        return player;
    }

    /**
     * Replaces any current clip and marks it interruptible. On completion it reports
     * onPlaybackFinished after duration minus the timer, and it does not advance pendingFiles. A
     * null player just stops the current clip.
     */
    public void startPlayer(AudioPlayer player)
    {
        // Stop any current playback
        if (currentPlayer != null)
        {
            currentPlayer.stop();
            currentPlayer = null;
        }

        interruptible = true;

        if (player != null && currentPlayer == null)
        {
            currentPlayer = player;
            currentPlayer.setListener(new AudioPlayer.CompletionListener() {
                @Override
                public void onPlaybackCompleted()
                {
                    long duration = currentPlayer.getDuration() - Application.getInstance().stopTimer("AudioPlayDuration");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (listener != null) listener.onPlaybackFinished();
                        }
                    }, duration);
                }
            });
            try
            {
                currentPlayer.play();
            }
            catch (Exception e)
            {
                AppLog.error(e);
            }
        }
    }

    public float getVolumeFloor()
    {
        return 0;
    }

    /**
     * Drops at most one oldest entry per call once more than ten are held, then returns the mean
     * of the entries that remain.
     */
    public float getAverageVolume()
    {
        if (volumeHistory == null) volumeHistory = new ArrayList<Float>();
        if (volumeHistory.size() > 10) volumeHistory.remove(0);

        float avg = 0;
        for (int i=0; i<volumeHistory.size(); i++)
        {
            avg += volumeHistory.get(i);
        }
        avg = avg / volumeHistory.size();
        return avg;
    }

    /**
     * Returns 0 when no clip is playing or when reading the level throws.
     */
    public double getPlaybackProgress()
    {
        double progress = 0;
        if (currentPlayer != null && currentPlayer.isPlaying())
        {
            try
            {
                progress = currentPlayer.getCurrentLevel();
            }
            catch (Exception ee)
            { }
        }
        return progress;
    }

    /**
     * Covers the clip player and the asset player only; effects, the effect player and alerts are
     * not counted.
     */
    public boolean isAudioPlaying()
    {
        return (currentPlayer != null && currentPlayer.isPlaying()) || (assetPlayer != null && assetPlayer.isPlaying());
    }

    /**
     * A single listener slot; setting a new listener replaces the previous one. attachListener
     * does the same.
     */
    public void setListener(PlaybackListener listener)
    {
        this.listener = listener;
    }

    public void removeListener(PlaybackListener listener)
    {
        this.listener = null;
    }

    /**
     * Drops the queue and the clip reference without calling stop, unlike clearPlayback.
     */
    public void releaseState()
    {
        pendingFiles = new ArrayList<String>();
        currentPlayer = null;
    }

    public void attachListener(PlaybackListener listener)
    {
        this.listener = listener;
    }

    /**
     * Stops and clears the current clip, then plays the queue head. With an empty queue it reports
     * onPlaybackFinished instead.
     */
    private void playNextOrFinish()
    {
        if (currentPlayer != null)
        {
            currentPlayer.stop();
            currentPlayer = null;
        }

        // Play next file in queue
        if (pendingFiles != null && pendingFiles.size() > 0)
        {
            try
            {
                // Play the next file in the queue
                String nextFile = pendingFiles.get(0);
                pendingFiles.remove(0);
                playFile(nextFile);
            }
            catch (Exception e)
            {
                AppLog.error(e);
            }
        }
        else
        {
            if (listener != null) listener.onPlaybackFinished();
        }
    }

    /**
     * A paused clip reports 0, and seekTo ignores a paused clip as well.
     */
    public int getPlaybackPosition() {
        if (currentPlayer != null && currentPlayer.isPlaying()) return currentPlayer.getCurrentPosition();
        return 0;
    }

    public void seekTo(int position) {
        if (currentPlayer != null && currentPlayer.isPlaying()) currentPlayer.seekTo(position);
    }

    /**
     * If a clip is playing, its source is put at the head of the saved queue together with its
     * position. For example, "a" playing at 1200 ms with [b, c] queued saves [a, b, c] and 1200. A
     * paused clip counts as not playing and is not saved. Effect loop flags and values are
     * captured before clearPlayback stops everything.
     */
    public void saveState() {
        if (savedQueue != null) {
            savedQueue.removeAll(savedQueue);
            savedQueue = null;
        }

        if (pendingFiles != null) {
            savedQueue = new ArrayList<String>(pendingFiles);
        } else {
            savedQueue = new ArrayList<String>();
        }

        if (currentPlayer != null && currentPlayer.isPlaying()) {
            savedQueue.add(0, currentPlayer.getDataSource());
            savedPosition = currentPlayer.getCurrentPosition();
        } else {
            savedPosition = 0;
        }

        savedInterruptible = interruptible;

        if (savedFlags != null) {
            savedFlags.clear();
            savedFlags = null;
        }

        if (savedVolumes != null) {
            savedVolumes.clear();
            savedVolumes = null;
        }

        savedFlags = EffectManager.getInstance().getLoopFlags();
        savedVolumes = EffectManager.getInstance().getPositions();

        clearPlayback();
    }

    public void clearSavedState() {
        savedQueue = null;
        savedPosition = 0;
        savedFlags = null;
        savedVolumes = null;
    }

    /**
     * clearPlayback runs first so the saved head can start at once instead of being queued, unless
     * listening is on. The saved position is passed as startPlayback's delay argument, and the
     * remaining entries are appended after the head has started.
     */
    public void restoreState() {
        clearPlayback();
        try
        {
            if (savedQueue != null && savedQueue.size() > 0 && savedQueue.get(0) != null) {
                int size = savedQueue.size();
                interruptible = savedInterruptible;
                startPlayback(savedQueue.get(0), savedPosition);
                for (int i = 1; i < size; i++)
                {
                    if (savedQueue != null && savedQueue.get(i) != null)
                    {
                        pendingFiles.add(savedQueue.get(i));
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppLog.error(e);
        }

        // Pairs the i-th key in the map's iteration order with the i-th entry of savedVolumes.
        if (savedFlags != null && savedFlags.size() > 0 && savedVolumes != null) {
            int index = 0;
            for (String file : savedFlags.keySet()) {
                EffectManager.getInstance().play(file, savedVolumes.get(index),savedFlags.get(file), null);
                index++;
            }
        }
        // The snapshot is consumed, so a second restoreState only clears playback.
        clearSavedState();
    }

    @Override
    public void onVolumeChanged(float amplitude)
    {
        NotificationCenter.getInstance().postNotification("VolumeLevelChanged", amplitude);
    }

    /**
     * Fades out EffectManager sounds only.
     */
    public void stopQueuePlayback() {
        EffectManager.getInstance().fadeOutAll();
    }

    public void prepareRecognizer()
    {
        SpeechRecognizer.ensureRecorder();
    }

    /**
     * Receives both listening events and onPlaybackFinished. The latter fires when the queue
     * drains, when a file is missing with nothing queued, from createPlayer and from startPlayer's
     * completion.
     */
    public interface PlaybackListener
    {
        void onSpeechDetected();
        void onListeningStarted();
        void onListeningStopped();
        void onPartialResult(String text, int numtries);
        void onKeywordMatched(String keyword, int confidence);
        void onPlaybackFinished();
    }

    /**
     * A null or empty list is ignored and any loaded models are kept.
     */
    public void setKeywords(ArrayList<String> commands) {
        // Set the keywords to listen for
        if (commands != null && commands.size() > 0)
        {
            CobaltModelManager.getInstance().loadModels(commands);
        }
    }

    /**
     * JSON mapping each keyword to an object keyed by language code, whose values are
     * comma-separated aliases; it is read by getSpeechAliases.
     */
    private JSONObject speechDictionary = null;
    /**
     * Fetches common phrases from the server and stores them through the singleton, which also
     * persists them. It returns false only when an exception is thrown; a null or empty result
     * leaves the stored phrases unchanged and returns true.
     */
    static public class CommonPhrasesTask extends AsyncTaskHandler.AsyncTask2<Boolean>
    {
        public CommonPhrasesTask()
        {
            setTag("CommonPhrasesTask");
            setPersistent(true);
            setRequiresApi(false);
            setRequiresActive(true);
        }

        @Override
        public Boolean call()
        {
            try
            {
                ArrayList<String> commonPhrases = ServerApi.getCommonPhrases();
                if (commonPhrases != null && commonPhrases.size() > 0)
                {
                    AudioPlaybackManager.getInstance().setCommonPhrases(commonPhrases);
                }
            }
            catch (Exception e)
            {
                AppLog.warn(e);
                return false;
            }
            return true;
        }
    }

    /**
     * Parses the stored dictionary only once. A missing or empty preference leaves it null, so a
     * later call tries again, and a parse error also resets it to null.
     */
    public void loadSpeechDictionary()
    {
        if (speechDictionary == null)
        {
            try
            {
                Type type = new TypeToken<String>(){}.getType();
                String dict = (String)Preferences.getObject("Speech_Dictionary", type);
                if (dict != null && dict.length() > 0)
                {
                    speechDictionary = new JSONObject(dict);
                }
            }
            catch (Exception e)
            {
                speechDictionary = null;
                AppLog.error(e);
            }
        }
    }

    /**
     * Ignored while already listening, so new keywords or models take effect only after
     * stopListening. The flag is set before the recognizer starts; if configure or start throws,
     * it stays true and clips keep queueing until stopListening.
     */
    public void startListening(ArrayList<String> keywords, String soundModelPath, String spokenModelPath)
    {
        // Stop the asset player
        stopAssetPlayer();

        try
        {
            if (keywordListening == false)
            {
                keywordListening = true;
                keywordStopped = false;

                // Listen for keywords;
                AppLog.debug("Listen for keywords: " + keywords);

                ResultListener rl = new ResultListener()
                {
                    @Override
                    public void onResults(ArrayList<String> keywords)
                    {
                        onKeywordsRecognized(keywords);
                    }
                };
                // An existing recognizer is reused and reconfigured; stopListening discards it, so
                // the next start creates a fresh one.
                if (recognizer == null) recognizer = new SpeechRecognizer();
                recognizer.configure(soundModelPath, spokenModelPath);
                recognizer.start(keywords, rl);

                Application.getInstance().getSmartToyApplicationDelegate().listeningStarted();

                if (listener != null) listener.onListeningStarted();
            }
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }
    }

    /**
     * The file argument goes only to the recognizer's stop. Listener and delegate are notified
     * only if listening was active, but the flag is always cleared. Queued clips are not started
     * here.
     */
    public void stopListening(final String file)
    {
        if (keywordListening)
        {
            keywordStopped = true;

            try
            {
                if (recognizer != null) recognizer.stop(file);

                recognizer = null;
            }
            catch (Exception e)
            {
                AppLog.error(e);
            }

            if (listener != null) listener.onListeningStopped();
            Application.getInstance().getSmartToyApplicationDelegate().listeningStopped();
        }
        keywordListening = false;
    }

    /**
     * onSpeechDetected always fires. A match is reported only while listening, using the first
     * keyword with a fixed confidence of 100.
     */
    public void onKeywordsRecognized(ArrayList<String> keywords)
    {
        if (listener != null) listener.onSpeechDetected();

        if (keywordListening)
        {
            if (listener != null && keywords != null)
            {
                listener.onKeywordMatched(keywords.get(0), 100);
            }
        }
    }

    /**
     * Returns null unless listening is on and a recognizer exists.
     */
    public ArrayList<String> getRecognizedResults() {
        if (keywordListening && recognizer != null)
        {
            return recognizer.getKeywords();
        }
        return null;
    }

    /**
     * Never returns an empty array. With {"hello": {"en": "hi, hey"}} and language "en", "hello"
     * gives [hi, hey, hello]. If an alias already equals the keyword ignoring case, the keyword is
     * not added again. A missing language entry throws, and the result is just [keyword].
     */
    public String[] getSpeechAliases(String keyword)
    {
        ArrayList<String> words = new ArrayList<String>();
        if (speechDictionary != null && speechDictionary.has(keyword))
        {
            try
            {
                JSONObject values = (JSONObject)speechDictionary.get(keyword);
                boolean hasKeyword = false;
                String[] altwords = ((String)values.get(AppUtils.getLanguage())).split(",");
                for (int j = 0; j < altwords.length; j++)
                {
                    words.add(altwords[j].trim());
                    // words starts empty and grows by one per alias, so index j here is the alias
                    // just added.
                    if (words.get(j).equalsIgnoreCase(keyword))
                    {
                        hasKeyword = true;
                    }
                }
                if (hasKeyword == false)
                {
                    // This should be the keyword
                    words.add(keyword);
                }
            }
            catch (Exception e)
            {
                AppLog.error(e);
                // Default to keyword
                words.add(keyword);
            }
        }
        else
        {
            // This should be the keyword
            words.add(keyword);
        }
        return words.toArray(new String[words.size()]);
    }

    /**
     * Returns the duration in milliseconds, or -1 when the file cannot be opened;
     * MediaPlayer.create returns null on failure, and the resulting exception is caught.
     */
    public int getFileDuration(String path)
    {
        int duration;
        try
        {
            File file = new File(path);
            MediaPlayer mp = MediaPlayer.create(Application.getInstance().getApplicationContext(), Uri.fromFile(file));
            duration = mp.getDuration();
            mp.release();
        }
        catch (Exception e)
        {
            AppLog.info(e);
            duration = -1;
        }
        return duration;
    }

    private ArrayList<String> commonPhrases = null;
    /**
     * A null or empty list is ignored. Otherwise the list itself is stored and saved as JSON under
     * the key the constructor reads.
     */
    public void setCommonPhrases(ArrayList<String> commonPhrases)
    {
        if (commonPhrases != null && commonPhrases.size() > 0)
        {
            this.commonPhrases = commonPhrases;

            JSONArray phrases = new JSONArray(this.commonPhrases);
            Preferences.putString("CommonPhrases", phrases.toString());
        }
    }

    /**
     * Returns the stored list itself, or null if none was ever loaded or set.
     */
    public ArrayList<String> getCommonPhrases()
    {
        return this.commonPhrases;
    }
}
