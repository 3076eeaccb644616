/*
 * Runs the toy's scripted activities: it picks an activity for a handle from the activated content
 * packs, reads its script from the content provider and runs it in a pooled JavaScript connector
 * on a dedicated thread. Motion, button, speech, playback and conversation callbacks become
 * interrupts, skips or results passed to the current connector. The flags running,
 * readyForActivity and loadingActivity gate loading, and the repeating updateTimers call drives
 * checkActivityTrigger, which plays the wake activity once and later advances when the connector
 * has aborted and stopped. An interrupted activity is parked in the saved* fields and
 * pausedConnector, and resumeActivity restores it. One shared instance, static handler threads and
 * a static connector pool carry this state across calls.
 */
package com.draletix.activity2;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.draletix.AsyncTaskHandler;
import com.draletix.AutoVolumeController;
import com.draletix.ConversationHub;
import com.draletix.ContentPackManager;
import com.draletix.InteractionTracker;
import com.draletix.Pack;
import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.ShakeDetector;
import com.draletix.SleepManager;
import com.draletix.StatKeys;
import com.draletix.ToyMessenger;
import com.draletix.UserSession;
import com.draletix.VolumeControl;
import com.draletix.audio.AudioPlayer;
import com.draletix.audio.AudioPlaybackManager;
import com.draletix.audio.EffectManager;
import com.draletix.android.Application;
import com.draletix.contentprovider.SmartToyContentProvider;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.wwm.WWMWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityManager2 implements AudioPlaybackManager.PlaybackListener, ConversationHub.ConversationListener {
  /**
   * Upper bound checked by retryActivityHandle with <=, so a handle is reloaded while the counter
   * is 0 through 30, giving 31 reloads before the activity is skipped and the counter reset.
   */
  private static final int MAX_RELOAD_ATTEMPTS = 30;
  /**
   * Seconds. Used to reset idleTimer after an impact while stopped, and multiplied by 1000 in
   * canHandleMessage to get the millisecond window after the last bump in which a conversation may
   * start.
   */
  public static float interactionTimeout = 6.0f;
  private static ExecutorService executor = null;
  private static ActivityManager2 instance = null;
  /**
   * Activities queued for the embedded toy. Element 0 is the one being played; finishActivity
   * reports and removes it before playing the next, and powerDown reports only the head before
   * clearing the whole list.
   */
  private static ArrayList<JSONObject> pendingActivities = null;
  /**
   * A second button press within this many milliseconds of lastTapTimestamp counts as a double
   * press. Single-press handling and a stored wake handle are both delayed by this window so a
   * double press can cancel them first.
   */
  private static long doublePressWindow = 500; // ms
  /**
   * Background looper for light work after a load: sleep-manager notices, keyword extraction and
   * clearing playback on abort.
   */
  private static HandlerThread activityLoadThread = null;
  private static Handler activityLoadHandler = null;
  /**
   * Looper for delayed button actions. powerDown and triggerDoublePress clear everything queued on
   * it, which cancels pending single-press skips and deferred wake handles.
   */
  private static HandlerThread tapThread = null;
  private static Handler tapHandler;
  /**
   * Pre-built connectors, topped up to 30 by refillConnectorPool on a background thread and popped
   * by evaluateScript. Stack extends Vector, so the filler thread's push and the script thread's
   * pop are individually synchronized.
   */
  private static Stack<JsConnector> connectorPool = new Stack<>();
  /**
   * Shared monitor object for every read and write of newPacksDownloadList.
   */
  public static String newPacksListLock = "NEW_PACKS_LIST_MUTEX";
  private static TextToSpeech textToSpeech = null;
  /**
   * Maps a handle to a map of activity id to pack id. Filled per handle by findActivityIds and
   * rebuilt wholesale by cacheActivityIds; an empty result is cached too, so a missing handle is
   * not queried again until the next rebuild.
   */
  private static HashMap<String, HashMap> activityIdCache = new HashMap<>();
  /**
   * True while cacheActivityIds rebuilds the cache; cacheActivities then drops its per-handle
   * writes so they cannot mix with the rebuild.
   */
  private static boolean cachingActivityIds = false;
  protected boolean running;
  protected VolumeControl toyDevice;
  protected String currentActivity;
  protected boolean motionActivityActive;
  /**
   * Seconds left before another motion event may act. Each handled motion sets it to 0.5, and
   * updateTimers counts it down by its time step.
   */
  protected float motionCooldown;
  public boolean paused = false;
  public boolean backgrounded = false;
  private boolean bootPending = true;
  /**
   * The saved* fields below hold an interrupted activity. A non-null savedActivityId is the test
   * for whether one exists (hasSavedActivity, interruptActivity).
   */
  private String savedActivityId;
  private String activityId;
  private String packId;
  private String packVersion;
  private String savedPackId;
  private String savedPackVersion;
  private String activityJson;
  private String savedActivity;
  /**
   * Handle to load when the current activity is skipped. The value "<ignore>" blocks
   * interruptions, motion activities and skips.
   */
  private String skipAction;
  private String savedSkipAction;
  private JsConnector pausedConnector;
  private JsConnector currentConnector;
  private boolean musicPlaying;
  private boolean defaultToyMode;
  private boolean interruptionIgnored;
  private boolean motionInterruptDisabled;
  private boolean wokenUp;
  private boolean readyForActivity;
  private String currentScript;
  private String savedScript;
  private String savedJson;
  /**
   * Grows by each time step only in default toy mode and is zeroed otherwise; isPlayTimeAllowed
   * turns false once it reaches 5 seconds.
   */
  private double elapsedSeconds;
  /**
   * Question counter for the current pack's play-through. 0 means not yet read from preferences;
   * abort and pause reset it to 0.
   */
  private int playthroughIndex;
  private String nextActivity;
  private boolean waitingForTap;
  private boolean waitingForToss;
  private boolean waitingForAcceleration;
  private boolean waitingForMotion;
  private boolean loadingActivity;
  private boolean motionUpdateScheduled = false;
  private long lastInteractionTime;
  private long lastTapTimestamp = 0;
  public boolean doublePressInProgress = false;
  private float idleTimer;
  private long activityStartTime = 0;
  private boolean forceOff;
  private boolean refillingConnectors = false;
  private boolean audioFound;
  /**
   * Consecutive reloads made by retryActivityHandle because playback failed; reset on success or
   * when the limit is hit.
   */
  private int reloadAttempts;
  private Date lastBumpTime;
  private boolean bumpInProgress;
  private AudioPlayer activeSound;
  /**
   * In-memory copy of the persisted pack-id-to-version map, loaded lazily under newPacksListLock
   * and set back to null by clearNewPacksList so the next access reloads it.
   */
  private JSONObject newPacksDownloadList = null;

  /**
   * Failures are logged and null is returned. instance is assigned before the threads and pool
   * are set up, so if a later step throws, no retry happens.
   */
  public static ActivityManager2 getInstance() {
    if (instance == null) {
      try {
        instance = new ActivityManager2();
        if (activityLoadThread == null) {
          activityLoadThread = new HandlerThread("LoadActivityHelper");
          activityLoadThread.start();
          activityLoadHandler = new Handler(activityLoadThread.getLooper());
        }
        if (tapThread == null) {
          tapThread = new HandlerThread("TapHandlerThread");
          tapThread.start();
          tapHandler = new Handler(tapThread.getLooper());
        }
        // Starts the background fill of the connector pool once the load and tap threads exist, so
        // the first evaluateScript usually finds connectors ready.
        instance.refillConnectorPool();
      } catch (Exception e) {
        AppLog.error(e);
      }
    }
    return instance;
  }

  /**
   * Posted 1000 ms after a double press is taken or a second press arrives, so further presses in
   * that second are not treated as a new double press.
   */
  private Runnable doublePressResetTask = new Runnable() {
    @Override
    public void run() {
      doublePressInProgress = false;
    }
  };

  private Handler motionHandler = null;
  /**
   * Started lazily by the first onMotionEvent, which also builds motionHandler on its looper.
   */
  private HandlerThread impactThread = new HandlerThread("Impact_Handler_Thread");
  /**
   * Impact activities are posted with this delay so that a shake, toss or upside-down event
   * arriving within 350 ms can remove the pending impact callback and take its place.
   */
  private int impactDelayMs = 350;

  public ActivityManager2() {
    setup();
  }

  /**
   * Registers this instance as the listener of the shake detector, conversation hub and playback
   * manager. The conversation hub is muted when the toy is playing or the app is not in
   * interactive mode. During construction toyDevice is still null, so the mute step is skipped
   * until setup runs again.
   */
  public void setup() {
    running = false;
    ShakeDetector.getInstance().setListener(this);
    lastBumpTime = null;
    ConversationHub.getInstance().setListener(this);
    AudioPlaybackManager.getInstance().setListener(this);

    if (toyDevice != null) {
      if (toyDevice.isPlaying() || !isInteractiveMode()) {
        ConversationHub.getInstance().setMuted(true);
      } else {
        ConversationHub.getInstance().setMuted(false);
      }
    }
  }

  /**
   * Shake detection runs only while the toy is not playing and the app is in interactive mode; the
   * embedded toy and a detached device are left unchanged.
   */
  public void reload() {
    if (toyDevice == null || Application.getInstance().isEmbeddedToy()) {
      return;
    }
    if (toyDevice.isPlaying() || !isInteractiveMode()) {
      ShakeDetector.getInstance().stop();
    } else {
      ShakeDetector.getInstance().start();
    }
  }

  public boolean isWaitingForTap() {
    return waitingForTap;
  }

  /**
   * Each start-waiting method sets a flag that onMotionEvent, onButtonPress and resume check to
   * route input to the connector instead of interrupting the activity. On the embedded toy the
   * sleep countdown restarts so the toy can sleep while it waits.
   */
  public void startWaitingForTap() {
    if (Application.getInstance().isEmbeddedToy()) {
      SleepManager.getInstance().startSleepCountdown();
    }
    AppLog.debug("Wait for tap");
    waitingForTap = true;
    sendToyAnimation("WaitingForTap");
  }

  public void stopWaitingForTap() {
    waitingForTap = false;
    sendToyAnimation("NotWaitingForTap");
  }

  public boolean isWaitingForToss() {
    return waitingForToss;
  }

  public void startWaitingForToss() {
    AppLog.debug("Wait for toss");
    if (Application.getInstance().isEmbeddedToy()) {
      SleepManager.getInstance().startSleepCountdown();
    }
    waitingForToss = true;
  }

  public void stopWaitingForToss() {
    waitingForToss = false;
  }

  public boolean isWaitingForAcceleration() {
    return waitingForAcceleration;
  }

  public void startWaitingForAcceleration() {
    AppLog.debug("Wait for acceleration");
    if (Application.getInstance().isEmbeddedToy()) {
      SleepManager.getInstance().startSleepCountdown();
    }
    waitingForAcceleration = true;
  }

  public void stopWaitingForAcceleration() {
    waitingForAcceleration = false;
  }

  public boolean isWaitingForMotion() {
    return waitingForMotion;
  }

  /**
   * Guarded by the flag so the IR sensor is switched on and off only on a real change, even if a
   * script asks repeatedly.
   */
  public void startWaitingForMotion() {
    if (!waitingForMotion) {
      waitingForMotion = true;
      AppLog.debug("Wait for motion");
      if (Application.getInstance().isEmbeddedToy()) {
        SleepManager.getInstance().startSleepCountdown();
      }
      Application.getInstance().getSmartToyApplicationDelegate().enableIRSensor(true);
    }
  }

  public void stopWaitingForMotion() {

    if (waitingForMotion) {
      waitingForMotion = false;

      Application.getInstance().getSmartToyApplicationDelegate().enableIRSensor(false);
    }
  }

  public long getLastInteractionTime() {
    return lastInteractionTime;
  }

  /**
   * With forMobileApp the result ignores running and loadingActivity. Otherwise a stopped manager
   * allows interruption, and a running one allows it only if interruptions are enabled, no load is
   * underway and skipAction is not "<ignore>" in any letter case. Example: running, enabled, not
   * loading, skipAction "menu" gives true; skipAction "<IGNORE>" gives false.
   */
  public boolean isInterruptionAllowed(boolean forMobileApp) {
    boolean result;
    if (forMobileApp) {
      result = !interruptionIgnored && !(skipAction != null && skipAction.equalsIgnoreCase("<ignore>"));

      AppLog.error("allowInterruption forMobileApp = %b: !_ignoreInterruption=%b, _skipAction=%s",
              !running, !interruptionIgnored, loadingActivity ? false : true, skipAction);
    } else {
      result = !running || (!interruptionIgnored && !loadingActivity &&
              !(skipAction != null && skipAction.equalsIgnoreCase("<ignore>")));
      AppLog.error("allowInterruption = %b: !_running=%b, !_ignoreInterruption=%b, !_loadingActivity=%b, _skipAction=%s",
              result, !running, !interruptionIgnored, loadingActivity ? false : true, skipAction);
    }
    return result;
  }

  public void skipActivity() {
    if (isInterruptionAllowed(false)) {
      AppLog.debug("Skip activity");

      // Read before clearing because interruptActivity pauses the activity, and pausing clears
      // skipAction.
      String idActivityID = skipAction;
      AudioPlaybackManager.getInstance().stopListening(null);
      // Clearing the saved state first leaves savedActivityId null, so interruptActivity takes its
      // save-and-pause branch for the activity being skipped.
      clearActivityState();
      interruptActivity();

      // A skip is counted only when the activity had run for more than 5 seconds.
      if (System.currentTimeMillis() - activityStartTime > 5 * 1000) {
        InteractionTracker.getInstance().recordSkip();
      }

      if (idActivityID != null) {
        loadActivity(idActivityID);
      } else {
        loadActivity("menu");
      }
    }
  }

  public void setNextActivity(String name) {
    synchronized (this) {
      nextActivity = name;
    }
  }


  /**
   * save when an activity is complete on the toy and upload to the server
   */
  public void saveActivityCompletion() {
    // Stores the pack's play-through question index, then marks the activity complete for the
    // selected profile once; only on the first completion is an upload queued, and never for
    // profile "0". The logger receives the profile id as its second argument.
    if (this.activityId != null) {
      Preferences.put(String.format("PlaythroughQuestionIndex_ForPack%s", this.packId), Integer.toString(this.playthroughIndex));
      String key = String.format("ActivityCompleted_%s_%s", this.activityId, ProfileManager.getSelectedProfileId());
      if (!Preferences.getBoolean(key)) {
        Preferences.put(key, Boolean.toString(true));
        // Upload
        if (!ProfileManager.getSelectedProfileId().equals("0")) {
          AsyncTaskHandler.getInstance().enqueueTask(new ActivityCompletionLogger(this.activityId, ProfileManager.getSelectedProfileId()), AsyncTaskHandler.TaskPriority.Sleep);
        }
      }
    }
  }

  /**
   * Holds the instance lock so nextActivity cannot change between the null check and the load.
   * Completion of the finished activity is saved before the next one loads, and the reentrant lock
   * lets setNextActivity clear the field afterwards.
   */
  public void loadNextActivity() {
    synchronized (this) {
      if (nextActivity == null) {
        AppLog.error("Error: Next activity is null in loadNextActivity");
        loadActivity("menu");
      } else {
        saveActivityCompletion();
        loadActivity(nextActivity);
        setNextActivity(null);
      }
    }
  }

  /**
   * return true if the activity exists on the toy
   *
   * @param name the name of the activity to load
   * @return boolean - if the activity exists on the toy
   */
  public boolean loadActivity(String name) {
    // No activity starts while the toy messenger is syncing or updating, in setup mode or during
    // shutdown.
    if (ToyMessenger.isSyncing() || ToyMessenger.isUpdating()) {
      return false;
    }
    AppLog.error("loadActivity = %s", name);
    if (Application.getInstance().getSmartToyApplicationDelegate().isToyInSetupMode()) {
      AppLog.error("Setup Toy: is in setup Mode should not play any activity.");
      return false;
    }
    if (Application.getInstance().getSmartToyApplicationDelegate().isShutdownInitiated()) {
      AppLog.error("Shutdown initiated. Don't load activity.");
      return false;
    }
    // The literal string "null" is treated like an empty handle.
    if (!TextUtils.isEmpty(name) && !name.equals("null")) {
      boolean result = true;
      // Only "wake" may load while the toy device is already playing. This line reads toyDevice,
      // so a device must be attached.
      boolean isWake = name.compareTo("wake") == 0;
      if (!isWake && toyDevice.isPlaying()) {
        result = false;
      }
      if (result) {
        // A load is accepted only while running and when no other load is underway;
        // loadingActivity is cleared in finally on every path, including thrown exceptions.
        if (running && !loadingActivity) {
          try {
            loadingActivity = true;
            currentActivity = name;

            Application.getInstance().startTimer("loadActivity_Total");

            // Reaching the skip-check menu after more than 5 seconds of the previous activity
            // counts as a skip, the same rule as skipActivity.
            if (currentActivity.compareTo("menu.checkForSkip") == 0) {
              if (System.currentTimeMillis() - activityStartTime > 5 * 1000) {
                InteractionTracker.getInstance().recordSkip();
              }
            }
            // Builds a pack id to version map for activated packs. A pack not in the current packs
            // JSON uses its saved version from preferences. A listed pack uses its metadata
            // version when that version's database file exists, and the saved version otherwise.
            // With no pack metadata at all, the whole saved map is used.
            JSONObject activeJson = new JSONObject();
            ArrayList<Pack> packs = ContentPackManager.getPacksMetadataFor(ProfileManager.getSelectedProfileId());
            JSONObject saved;
            try {
              saved = new JSONObject(Preferences.getString("ContentPacks"));
            } catch (JSONException e) {
              saved = new JSONObject();
              AppLog.error(e);
            }
            if (packs != null && packs.size() > 0) {
              for (int i = 0; i < packs.size(); i++) {
                Pack pack = packs.get(i);
                String id = pack.getId();
                if (pack.getActivated()) {
                  // Only get activities for activated packs. This saves time looking for the
                  // activity ids in the database
                  try {
                    if (TextUtils.isEmpty(ContentPackManager.getPacksJson().optString(id))) {
                      if (!TextUtils.isEmpty(saved.optString(id))) {
                        activeJson.put(id, saved.getString(id));
                      } else {
                        AppLog.debug("Pack not downloaded: " + id);
                      }
                    } else {
                      if (ContentPackManager.fileExists(ContentPackManager.getDatabasePathFor(pack.getId(), pack.getVersionId()))) {
                        activeJson.put(pack.getId(), pack.getVersionId());
                      } else {
                        // getString throws JSONException when the pack has no saved entry; the
                        // catch below then leaves the pack out.
                        if (!TextUtils.isEmpty(saved.getString(id))) {
                          activeJson.put(id, saved.optString(id));
                        }
                      }
                    }
                  } catch (JSONException e) {
                    AppLog.error(e);
                  }
                }
              }
            } else {
              activeJson = saved;
            }

            HashMap<String, String> activities = findActivityIds(name, activeJson);
            // No matching activity: any bump is cancelled and loadingActivity is cleared before
            // the fallback, so the nested loadActivity call is not refused as a concurrent load.
            // Skipping the menu reload when the handle is already "menu" prevents endless
            // recursion.
            if (activities.size() == 0) {
              AppLog.error("Activity not found, handle: " + name);
              if (bumpInProgress) {
                cancelBump();
              }
              loadingActivity = false;

              // On the embedded toy, "battery.low" returns to the interrupted activity, an empty
              // pending queue falls back to the menu, and a non-empty queue loads "menu.error".
              if (Application.getInstance().isEmbeddedToy()) {
                if (name.equals("battery.low")) {
                  // Resume the previous activity.
                  resumeActivity();
                } else if (pendingActivities == null || pendingActivities.isEmpty()) {
                  if (!name.equals("menu")) {
                    loadActivity("menu");
                  }
                } else {
                  loadActivity("menu.error");
                }
              } else {
                if (!name.equals("menu")) {
                  loadActivity("menu");
                }
              }

              Application.getInstance().stopTimer("loadActivity_Total");
              return false;
            }

            // When there are multiple content packs, the activity can exist in multiple packs. Get a list
            // of activities out of the selection here
            HashMap<String, String> playableActivities = new HashMap<>();
            // Activities the selected profile has already visited are left out so repeated loads
            // of one handle rotate through its activities.
            for (String id : activities.keySet()) {
              if (!Preferences.getBoolean(String.format("ActivityVisited_%s_%s", id, ProfileManager.getSelectedProfileId()))) {
                playableActivities.put(id, activities.get(id));
              }
            }

            // Once every activity for the handle has been visited, their visited flags are removed
            // and all of them become playable again.
            if (playableActivities.size() == 0) {
              // We played them all. Reset visited activities to 0 and play any of the activities
              for (String id : activities.keySet()) {
                Preferences.remove(String.format("ActivityVisited_%s_%s", id, ProfileManager.getSelectedProfileId()));
                playableActivities.put(id, activities.get(id));
              }
            }

            if (playableActivities.size() > 0) {
              String id = null;
              String packId = null;
              // Prefers the activities with the highest interaction ratio not above 1; a missing
              // ratio counts as 0. Example: ratios A=0.4, B=0.4, C=1.5 and D missing give C
              // skipped, D replaced once A raises the high mark, and a random pick between A and
              // B. If every candidate is above 1, the pick is random over all playable ones.
              HashMap<String, String> ratios = InteractionTracker.getInstance().getActivityRatios();
              if (ratios != null && ratios.size() > 0) {
                ArrayList<String> high = new ArrayList<>(playableActivities.keySet());
                ArrayList<String> eligible = new ArrayList<>();
                float highestRatio = 0;
                for (int i = 0; i < high.size(); i++) {
                  String key = high.get(i);
                  if (key == null) {
                    continue;
                  }
                  String value = ratios.get(key);

                  float ratio = value != null ? Float.parseFloat(value) : 0;
                  if (ratio > 1) {
                    // Skip
                    continue;
                  }
                  if (ratio > highestRatio) {
                    highestRatio = ratio;
                    eligible.clear();
                    eligible.add(high.get(i));
                    continue;
                  }
                  if (ratio == highestRatio) {
                    eligible.add(high.get(i));
                  }
                }
                if (eligible.size() > 0) {
                  id = eligible.get(AppUtils.randomInRange(0, eligible.size() - 1));
                } else {
                  id = high.get(AppUtils.randomInRange(0, high.size() - 1));
                }
              }
              // Reached when no ratios are available; picks uniformly from the playable
              // activities.
              if (id == null) {
                id = new ArrayList<>(playableActivities.keySet()).get(AppUtils.randomInRange(0, playableActivities.size() - 1));
              }
              packId = playableActivities.get(id);

              // Now start the activity
              activityLoadHandler.post(new Runnable() {
                @Override
                public void run() {
                  SleepManager.getInstance().handleActivity("idle");
                }
              });
              // The version passed on is the one chosen for the winning pack in activeJson.
              startActivity(id, packId, activeJson.optString(packId));
            }
          } catch (Exception e) {
            AppLog.warn(e);
          } finally {
            loadingActivity = false;
          }
        } else {
          result = false;
        }
      }
      return result;
    }

    return false;
  }

  /**
   * Returns activity id to pack id for a handle. The cache is keyed only by handle, so a cached
   * result is reused even if activeJson has changed. Each pack database is queried with LIKE
   * '%name%', then rows are kept only if the handle equals the name or contains a comma. Example
   * for "menu": "menu" and "idle,menu" are kept, "menu.error" is dropped. An empty map is cached
   * as well.
   */
  private HashMap<String, String> findActivityIds(String name, JSONObject activeJson) {
    // Check the cache
    HashMap<String, String> activities = activityIdCache.get(name);
    if (activities == null) {
      activities = new HashMap<>();

      try {
        ContentResolver resolver = Application.getInstance().getApplicationContext().getContentResolver();
        String[] columns = {"id", "handle"};
        // names() is null for an empty object, but the loop then runs zero times and never reads
        // keys.
        JSONArray keys = activeJson.names();
        for (int j = 0; j < activeJson.length(); j++) {
          String key = keys.optString(j);
          Cursor cursor = resolver.query(buildPackUri(key, activeJson.optString(key)), columns, "handle LIKE ?", new String[]{"%" + name + "%"}, null);
          if (cursor != null) {
            try {
              cursor.moveToFirst();
              while (!cursor.isAfterLast()) {
                String key2 = cursor.getString(cursor.getColumnIndex("handle"));
                if (!key2.equals(name) && !key2.contains(",")) {
                  cursor.moveToNext();
                  continue;
                }
                String id = cursor.getString(cursor.getColumnIndex("id"));
                if (id != null) {
                  activities.put(id, key);
                }
                cursor.moveToNext();
              }
            } catch (Exception e) {
              AppLog.error(e);
            } finally {
              cursor.close();
            }
          }
        }
      } catch (Exception e) {
        AppLog.error(e);
      }
      // Cache the activity ids
      cacheActivities(name, activities);
    }

    return activities;
  }

  /**
   * Starts a known activity directly, using the version recorded for the pack in the current packs
   * JSON.
   */
  public boolean loadActivityForPack(String id, String packId) {
    return startActivity(id, packId, ContentPackManager.getPacksJson().optString(packId));
  }

  /**
   * Aborts whatever is running, records the start and the visited flag on the executor, and reads
   * script, skip action and JSON for the activity. When the row is found, keyword extraction runs
   * on the load thread, bookkeeping runs on the executor and the script runs on its own thread. A
   * missing row or any failure, including a non-numeric id or invalid activity JSON, loads the
   * menu instead. The result is true on every path.
   */
  public boolean startActivity(final String activityId, String packId, final String packVersion) {

    abortActivity();

    Application.getInstance().runOnExecutor(new Runnable() {
      @Override
      public void run() {
        InteractionTracker.getInstance().recordActivityStart(activityId);

        Preferences.put(String.format("ActivityVisited_%s_%s", activityId, ProfileManager.getSelectedProfileId()), Boolean.toString(true));
      }
    });


    ContentResolver resolver = Application.getInstance().getApplicationContext().getContentResolver();
    this.activityId = activityId;
    this.packId = packId;
    this.packVersion = packVersion;
    // After the first started activity, playWakeActivity plays "idle" instead of "boot.wake".
    bootPending = false;
    activityStartTime = System.currentTimeMillis();

    final int[] wasFound = {0};
    try {
      String[] columns = {"script", "skipAction", "json"};
      Uri uri = buildActivityUri(Long.valueOf(this.activityId), this.packId, this.packVersion);
      Cursor cursor = resolver.query(uri, columns, null, null, null);
      try {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        wasFound[0] = 1;
        currentScript = cursor.getString(cursor.getColumnIndex("script"));
        try {
          // If the column cannot be read, the activity becomes non-skippable by setting
          // "<ignore>".
          skipAction = cursor.getString(cursor.getColumnIndex("skipAction"));
        } catch (Exception e) {
          AppLog.error(e);
          skipAction = "<ignore>";
        }
        int index = cursor.getColumnIndex("json");
        if (index > -1) {
          activityJson = cursor.getString(index);
          if (activityJson != null && activityJson.length() > 0) {
            // Parsing fails on invalid activity JSON
            JSONObject json = new JSONObject(activityJson);
            if (json != null) {

            }
          }
        }
        activityLoadHandler.post(new Runnable() {
          @Override
          public void run() {
            AppLog.debug("Cobalt: extract keywords from scrip START");
            final ArrayList<String> keywordList = extractKeywords(currentScript);
            AppLog.debug("Cobalt: extract keywords from scrip END");
            AudioPlaybackManager.getInstance().setKeywords(keywordList);
            AppLog.debug("Loading activity: " + currentActivity + " (id " + ActivityManager2.this.activityId + ")");
            // Only the "idle" handle starts the sleep countdown and turns on the IR sensor; any
            // other activity refreshes the sleep timer and turns the sensor off.
            if (currentActivity != null && currentActivity.equals("idle")) {
              SleepManager.getInstance().startSleepCountdown();
              Application.getInstance().getSmartToyApplicationDelegate().enableIRSensor(true);
            } else {
              SleepManager.getInstance().refreshSleepTimer();
              Application.getInstance().getSmartToyApplicationDelegate().enableIRSensor(false);
            }
          }
        });
        // Passing null stops any listening left from the previous activity.
        playAudio(null);
        AppUtils.addActivityLog(currentActivity, activityId);
        Application.getInstance().runOnExecutor(new Runnable() {
          @Override
          public void run() {
            // Starting an activity removes its pack from the new-packs list.
            updateNewPacksList(packId, packVersion, false);
            ToyMessenger.getInstance().sendCurrentActivity();
            savePhraseIndex();
            Application.getInstance().getSmartToyApplicationDelegate()
                    .createSmartToyStat(StatKeys.StatType.Running_Activity, null);
          }
        });
        final Runnable task = new Runnable() {
          @Override
          public void run() {
            try {
              evaluateScript(currentScript);
            } catch (Exception e) {
              AppLog.error(e);
              // Ignore errors, load next activity
              loadNextActivity();
            }
          }
        };
        // The script runs on a fresh thread in its own thread group with a requested stack size of
        // 200000 bytes.
        Thread thread = new Thread(new ThreadGroup("JS"), task, "EvaluateJS", 200000);
        thread.start();
      }
      } finally {
        cursor.close();
      }
    } catch (Exception e) {
      AppLog.error(e);
      wasFound[0] = 0;
    }
    if (wasFound[0] == 0) {
      AppLog.error("Activity not found, ID: " + activityId);
      loadMenu();
    }
    return true;
  }

  public void loadMenu() {
    loadActivity("menu");
  }

  public void runOnExecutor(Runnable task) {
    try {
      Application.getInstance().runOnExecutor(task);
    } catch (Exception e) {
      AppLog.error(e);
    }
  }

  /**
   * Runs only when running, ready, and the script is still the current one; a script thread
   * started for an activity that has since been replaced therefore does nothing.
   */
  public void evaluateScript(final String script) {
    synchronized (this) {
      if (!running || !readyForActivity || currentScript == null || script == null) {
        return;
      }
      if (!script.equals(currentScript)) {
        return;
      }
    }

    // Single quotes become double quotes and line breaks become spaces, so the script fits inside
    // the single-quoted literal passed to run(...).
    String safeScript = script.replace("'", "\"").replace("\r", " ").replace("\n", " ");

    clearConnector();
    // The pool is topped up when it falls below 5. If it is empty, a connector is built on this
    // thread from the simulator script.
    if (connectorPool.size() < 5) {
      refillConnectorPool();
    }

    if (connectorPool.size() == 0) {
      AppLog.error("JSConnectors not initialized yet");
      currentConnector = new JsConnector(JsConnector.loadSimulatorScript());
    } else {
      currentConnector = connectorPool.pop();
    }
    AppLog.debug(safeScript);
    try {
      currentConnector.loadActivity(" run('" + safeScript + "');");
    } catch (Exception e) {
      AppLog.error(e);
    }
  }

  public JsConnector getPausedConnector() {
    return pausedConnector;
  }

  /**
   * Does nothing while backgrounded. Counts down the idle timer and motion cooldown, keeps the
   * default-mode play clock, and checks for the next activity only when auto volume is off or has
   * completed; the first tick with auto volume on starts it. The embedded toy reschedules itself
   * every 0.1 s, with motionUpdateScheduled keeping at most one tick queued.
   */
  public void updateTimers(float timeStep) {
    if (!backgrounded) {

      if (idleTimer > 0) {
        idleTimer -= timeStep;
      }

      if (defaultToyMode) {
        elapsedSeconds += timeStep;
      } else {
        elapsedSeconds = 0;
      }

      decrementMotionCooldown(timeStep);

      if (!AutoVolumeController.getInstance().isAutoVolumeEnabled()) {
        checkActivityTrigger();
      } else if (!AutoVolumeController.getInstance().isRunning()) {
        AutoVolumeController.getInstance().start();
      } else if (AutoVolumeController.getInstance().isCompleted()) {
        checkActivityTrigger();
      }
      if (Application.getInstance().isEmbeddedToy() && !motionUpdateScheduled) {
        // Schedule another update in 100 ms
        motionUpdateScheduled = true;
        Application.getInstance().scheduleOnExecutor(new Runnable() {
          @Override
          public void run() {
            motionUpdateScheduled = false;
            updateTimers(0.1f);
          }
        }, 0.1);
      }
    }
  }

  /**
   * Called each tick. The first tick after waking sets readyForActivity and plays the wake
   * activity; later ticks load nextActivity once the connector reports an aborted activity and is
   * no longer running, as long as nothing is loading.
   */
  public void checkActivityTrigger() {
    if (toyDevice == null) {
      return;
    }

    if (running && !readyForActivity) {
      readyForActivity = true;
      playWakeActivity();
    } else if (running && readyForActivity && !loadingActivity) {
      if (currentConnector != null && currentConnector.isActivityAborted() && !currentConnector.isRunning()) {
        loadNextActivity();
      }
    }
  }

  /**
   * Pending activities take precedence; a failure there falls back to "wake". Otherwise a stored
   * wake handle is replayed after the double-press window on the tap thread, with
   * "button.doublepress" turned into a real double press. Without a handle, the first wake plays
   * "boot.wake" and later ones "idle".
   */
  public void playWakeActivity() {
    if (Application.getInstance().isEmbeddedToy()) {
      // canHandleIntent returns false here, so this early return is not taken in this class.
      if (canHandleIntent(null)) {
        return;
      }
    }

    // If there's a pending activity, play that now
    if (pendingActivities != null && !pendingActivities.isEmpty()) {
      try {
        playNextPending();
      } catch (Exception e) {
        AppLog.error(e);
        loadActivity("wake");
      }
    } else {
      final String wakeHandle = Application.getInstance().getSmartToyApplicationDelegate().getWakeHandle();
      if (wakeHandle != null) {
        tapHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (wakeHandle.equalsIgnoreCase("button.doublepress")) {
              triggerDoublePress();
            } else {
              loadActivity(wakeHandle);
            }
          }
        }, doublePressWindow);
      } else if (bootPending) {
        loadActivity("boot.wake");
      } else {
        loadActivity("idle");
      }
    }
  }

  private void decrementMotionCooldown(float timeStep) {
    if (motionCooldown > 0) {
      motionCooldown -= timeStep;
    }
  }

  @Override
  public void onListeningStarted() {
    if (Application.getInstance().isEmbeddedToy() || toyDevice != null) {
      // The listening indicator is not shown for the "newActivity" handle.
      if (currentActivity != null && !currentActivity.equalsIgnoreCase("newActivity")) {
        toyDevice.showListening();
      }
    }
  }

  @Override
  public void onListeningStopped() {
    if (Application.getInstance().isEmbeddedToy() || toyDevice != null) {
      if (currentActivity != null && !currentActivity.equalsIgnoreCase("newActivity")) {
        toyDevice.hideListening();
      }
    }
  }

  public void setListenKeywords(ArrayList<String> keywords, String packId, String packVersion) {
    AudioPlaybackManager.getInstance().startListening(keywords, packId, packVersion);
  }

  public void playAudio(String text) {
    AudioPlaybackManager.getInstance().stopListening(text);
  }

  public void sendToyMessage(String text) {
    saveActivityCompletion();
    ConversationHub.getInstance().sendMessage(text);
  }

  /**
   * If nothing is parked yet, the current activity is saved and paused so it can resume later. If
   * one is already parked, the current activity is aborted instead, so the first interrupted
   * activity stays the one that resumes.
   */
  public void interruptActivity() {
    if (running) {
      if (savedActivityId == null) {
        clearActivityState();
        saveCurrentActivity();
        pauseActivity();
      } else {
        abortActivity();
      }
    }
  }

  public void setRunning(boolean value) {
    running = value;
  }

  public void setReadyForActivity(boolean value) {
    readyForActivity = value;
  }

  /**
   * Any older paused connector is aborted before being replaced, so only one paused connector
   * exists at a time.
   */
  public void saveCurrentActivity() {
    if (pausedConnector != null) {
      pausedConnector.abort();
    }
    savedPackId = packId;
    savedActivityId = activityId;
    savedPackVersion = packVersion;
    pausedConnector = currentConnector;
    savedMusicPlaying = musicPlaying;
    savedActivity = currentActivity;
    savedScript = currentScript;
    savedSkipAction = skipAction;
    savedJson = activityJson;
  }

  public boolean hasSavedActivity() {
    return savedActivityId != null;
  }

  public void resetToIdle() {
    clearActivityState();
  }

  /**
   * Ends any bump session, saves completion and updates the idle state. With nothing parked it
   * just looks for the next activity. Otherwise it restores the fields, repeats unspoken text,
   * restarts music if it was playing, restores audio and resumes the connector.
   * restoreActivityState nulls pausedConnector first, so the final clearActivityState does not
   * abort the connector that just resumed.
   */
  public void resumeActivity() {
    if (bumpInProgress) {
      // Cancel a bump in progress
      bumpInProgress = false;
      ConversationHub.getInstance().endSession();
    }

    saveActivityCompletion();

    InteractionTracker.getInstance().checkIdleState();

    // If there isn't an activity interrupted, just start looking for a new one
    if (TextUtils.isEmpty(savedActivityId)) {
      checkActivityTrigger();
      return;
    }

    restoreActivityState();
    speakPendingText();
    if (savedMusicPlaying) {
      playMusic();
    }

    AudioPlaybackManager.getInstance().restoreState();
    if (currentConnector != null) {
      currentConnector.resume();
    }
    clearActivityState();
  }

  public void restoreActivityState() {
    activityId = savedActivityId;
    packId = savedPackId;
    packVersion = savedPackVersion;
    currentActivity = savedActivity;
    currentScript = savedScript;
    skipAction = savedSkipAction;
    currentConnector = pausedConnector;
    pausedConnector = null;
    activityJson = savedJson;
    savedJson = null;
    paused = false;
  }

  public void notifyToyStopped() {
    if (Application.getInstance().isEmbeddedToy() || toyDevice != null) {
      toyDevice.notifyStopped();
    }
  }

  /**
   * Unlike abortActivity, the connector is paused, not aborted, and stays reachable through
   * pausedConnector, which saveCurrentActivity set just before. Audio state is saved for
   * restoreState. With no current script, only the paused flag and listening are touched.
   */
  private void pauseActivity() {
    paused = true;
    AudioPlaybackManager.getInstance().stopListening(null);
    if (TextUtils.isEmpty(currentScript)) {
      return;
    }
    synchronized (this) {
      stopSpeech();
      stopMusicAndReset();
      if (currentConnector != null) {
        currentConnector.pause();
      }
      clearConnector();
      if (running) {
        if (musicPlaying) {
          musicPlaying = false;
        }

        toyDevice.setMode("IDLE");
        AudioPlaybackManager.getInstance().saveState();
        AudioPlaybackManager.getInstance().stopListening(null);
        onListeningStopped();
      }

      interruptionIgnored = false;
      motionActivityActive = false;
      audioFound = false;
      playthroughIndex = 0;
      stopWaitingForTap();
      stopWaitingForAcceleration();
      stopWaitingForMotion();
      stopWaitingForToss();
      clearScript();
      clearJson();
      clearSkipAction();
      clearActivityIds();
    }
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * Ends the current activity for good: speech and music stop, the connector is aborted, playback
   * is cleared on the load thread, and all per-activity fields and wait flags are reset. With no
   * script, only listening is stopped.
   */
  public void abortActivity() {
    if (TextUtils.isEmpty(currentScript)) {
      AudioPlaybackManager.getInstance().stopListening(null);
      return;
    }
    synchronized (this) {
      stopSpeech();
      stopMusicAndReset();
      com.amazon.avs.AvsClient.getInstance().abort();
      if (running) {
        if (musicPlaying) {
          musicPlaying = false;
        }
        toyDevice.setMode("IDLE");
        activityLoadHandler.post(new Runnable() {
          @Override
          public void run() {
            AudioPlaybackManager.getInstance().clearPlayback();
            AudioPlaybackManager.getInstance().stopListening(null);
          }
        });
        onListeningStopped();
      }

      interruptionIgnored = false;
      motionActivityActive = false;
      audioFound = false;
      playthroughIndex = 0;
      if (currentConnector != null) {
        currentConnector.abort();
      }
      stopWaitingForTap();
      stopWaitingForAcceleration();
      stopWaitingForMotion();
      stopWaitingForToss();
      clearScript();
      clearJson();
      clearSkipAction();
      clearActivityIds();
      clearConnector();
    }
  }

  public void setInterruptionEnabled(boolean enabled) {
    interruptionIgnored = !enabled;
  }

  public void setMotionEnabled(boolean enabled) {
    motionInterruptDisabled = !enabled;
  }

  /**
   * The device's onWake is called only on a change from stopped to running; resume() then
   * continues any parked activity.
   */
  public void wakeUp() {
    toyDevice.setMode("WAKE");
    // Stop all sounds
    AudioPlaybackManager.getInstance().clearPlayback();
    if (!running && toyDevice != null) {
      toyDevice.onWake();
    }
    running = true;
    wokenUp = true;
    resume();
  }

  /**
   * Playback of a handle failed. If this activity has not played any audio yet and may be
   * interrupted, the same handle is reloaded, which tends to pick another activity because visited
   * ones are skipped first; after the limit the activity is skipped. If audio did play before, the
   * connector is only marked stopped.
   */
  public void retryActivityHandle(String text, int trigger) {
    if (!AudioPlaybackManager.getInstance().playFileWithDelay(text, packId, packVersion, trigger)) {
      if (!audioFound && isInterruptionAllowed(false)) {
        if (reloadAttempts <= MAX_RELOAD_ATTEMPTS) {
          // We tried to play audio and the current activity has no audio
          AppLog.debug("Try to reload the handle to find an activity of the same type that isn't missing audio");
          reloadAttempts++;
          loadActivity(currentActivity);
        } else {
          AppLog.debug("Tried several times and couldn't find an activity with this handle, skipping activity.");
          reloadAttempts = 0;
          skipActivity();
        }
      } else if (currentConnector != null) {
        currentConnector.markStopped();
      }
    } else {
      reloadAttempts = 0;
      audioFound = true;
    }
  }

  /**
   * The speech engine is created on first use, and the init callback calls sayText again with the
   * same text; a failed init marks the connector's speech as done so the script does not wait.
   * Text is dropped while the engine is already speaking. The text doubles as the utterance id,
   * and finishing or failing marks the connector's speech done.
   */
  public void sayText(String text) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      if (textToSpeech == null) {
        final String pendingText = text;
        textToSpeech = new TextToSpeech(Application.getInstance().getApplicationContext(), new TextToSpeech.OnInitListener() {
          @Override
          public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
              sayText(pendingText);
            } else if (currentConnector != null) {
              currentConnector.setSayTextDone(true);
            }
          }
        });
        return;
      }
      if (!textToSpeech.isSpeaking()) {
        textToSpeech.setLanguage(Locale.US);
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, text);
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override
          public void onStart(String s) {
            AppLog.error("sayText - " + s + " - Speech Started");
          }

          @Override
          public void onDone(String s) {
            AppLog.error("sayText - " + s + " Speech Completed");
            currentConnector.setSayTextDone(true);
          }

          @Override
          public void onError(String s) {
            AppLog.error("sayText - " + s + " Speech Failed");
            currentConnector.setSayTextDone(true);
          }
        });
      }
    }
  }

  public void stopSpeech() {
    if (textToSpeech != null) {
      textToSpeech.stop();
    }
  }

  /**
   * Used after a resume: text the connector had not spoken yet is said again, or speech is marked
   * done when there is none.
   */
  public void speakPendingText() {
    if (currentConnector != null) {
      String text = currentConnector.getPendingValue();
      if (TextUtils.isEmpty(text)) {
        currentConnector.setSayTextDone(true);
      } else {
        sayText(text);
      }
    }
  }

  /**
   * Plays the recorded name audio of the selected profile. When there is none and no earlier
   * player remains in activeSound, the connector's command is marked done so the script does not
   * wait for playback.
   */
  public void playUserSound() {
    if (hasUserSound()) {
      activeSound = null;
      Profile user = ProfileManager.getSelectedProfile();
      if (user != null) {
        activeSound = AudioPlaybackManager.getInstance().createPlayer(ContentPackManager.getNameAudioPath(user.getName()));
      }
    }
    if (activeSound != null) {
      AudioPlaybackManager.getInstance().startPlayer(activeSound);
    } else if (currentConnector != null) {
      currentConnector.setCommandDone(true);
    }
  }

  public boolean hasUserSound() {
    Profile user = ProfileManager.getSelectedProfile();
    return user != null && !TextUtils.isEmpty(ContentPackManager.getNameAudioPath(user.getName()));
  }

  public boolean isWokenUp() {
    return wokenUp;
  }

  /**
   * A null value sets the key as a device mode; otherwise the key is set as a state with that
   * value.
   */
  public void sendToyState(String key, Integer value) {
    if (toyDevice != null) {
      if (value == null) {
        toyDevice.setMode(key);
      } else {
        toyDevice.setState(key, value);
      }
    }
  }

  public void sendToyValue(String dimension, Integer red, Integer green) {
    if (toyDevice != null) {
      toyDevice.setValues(dimension, red, green);
    }
  }

  public void clearToy() {
    if (toyDevice != null) {
      toyDevice.clear();
    }
  }

  public void completeCurrentScript() {
    if (currentConnector != null) {
      currentConnector.setSignal(true);
    }
  }

  private void stopMusicAndReset() {
    AudioPlaybackManager.getInstance().stopAlert();
    musicPlaying = false;
  }

  /**
   * In interactive mode the coins are also added to a per-profile tally of coins earned on the
   * toy.
   */
  public void addCoins(Integer coins) {
    ProfileManager.addCoins(coins);
    if (isInteractiveMode() && ProfileManager.getSelectedProfile() != null) {
      String key = String.format("%s_%s", "CoinsEarnedInToy", ProfileManager.getSelectedProfileId());
      Preferences.putInt(key, Preferences.getInt(key) + coins.intValue());
    }
  }

  public void sendToyAnimation(String txt) {
    if (Application.getInstance().isEmbeddedToy() || toyDevice != null) {
      toyDevice.sendAnimation(txt);
      if (currentConnector != null) {
        currentConnector.markAnimationDone();
      }
    }
  }

  /**
   * Numbers responses per pack: the counter is read from preferences on the first call after a
   * reset, then incremented, so a stored index of 2 records this answer under "3". When the pack
   * has no play-through id, one is requested from the server and each stored response is posted
   * and removed from preferences, stopping at the first failed post and leaving the rest stored.
   */
  public void recordPlaythroughResponse(int index) throws JSONException {
    if (playthroughIndex == 0) {
      playthroughIndex = Preferences.getInt(String.format("PlaythroughQuestionIndex_ForPack%s", packId));
    }
    playthroughIndex++;
    String key = String.format("PlayThroughResponses_ForPack%s", packId);
    JSONObject json = TextUtils.isEmpty(Preferences.getString(key)) ? new JSONObject() : new JSONObject(Preferences.getString(key));
    json.put(Integer.toString(playthroughIndex), Integer.toString(index));
    Preferences.put(key, json.toString());

    // When there's no play-through id, this is the first time we're recording a response to a play-through
    // from the toy, so we should get one from the server and post all responses.
    String existingId = Preferences.getString(String.format("PlayThroughID_ForPack%s", packId));
    if (TextUtils.isEmpty(existingId)) {

      String id = ServerApi.startPlaythrough(packId, ProfileManager.getSelectedProfileId());
      if (!TextUtils.isEmpty(id)) {
        Preferences.put(String.format("PlayThroughID_ForPack%s", packId), id);

        // Fire off multiple posts, if one fails we'll just call it quits.
        for (int i = 0; i < json.length(); i++) {
          String qId = json.names().optString(i);
          if (!ServerApi.updatePlaythrough(id, json.optInt(qId), Integer.valueOf(qId))) {
            return;
          }
          JSONObject list = new JSONObject(Preferences.getString(String.format("PlayThroughResponses_ForPack%s", packId)));
          list.remove(qId);
          Preferences.put(String.format("PlayThroughResponses_ForPack%s", packId), list.toString());
        }
      }
    }
  }

  /**
   * A tap start or end counts as an interaction, saves completion and sends the toy to sleep, not
   * off.
   */
  public void handleTapStart() {
    lastInteractionTime = System.currentTimeMillis();
    saveActivityCompletion();
    powerDown(true, false);
    if (Application.getInstance().isEmbeddedToy()) {
      SleepManager.getInstance().resetSleepOnInteraction();
    }
  }

  public void handleTapEnd() {
    lastInteractionTime = System.currentTimeMillis();
    saveActivityCompletion();
    powerDown(true, false);
    if (Application.getInstance().isEmbeddedToy()) {
      SleepManager.getInstance().resetSleepOnInteraction();
    }
  }

  public void programRequestedShutdown() {
    Application.getInstance().getSmartToyApplicationDelegate().programRequestedShutdown();
  }

  public void setForceOff() {
    forceOff = true;
  }

  public void clearForceOff() {
    forceOff = false;
  }

  /**
   * Aborts the activity and any bump, clears queued tap actions and the wake handle. Only if
   * running or forced does it report the first pending activity, clear the queue and pick a mode:
   * OFF when neither off nor force is set, or when forceOff is set; otherwise a yawn plays and the
   * mode is SLEEP. Example: powerDown(true, false) while running gives SLEEP; powerDown(false,
   * false) gives OFF. forceOff is cleared at the end, so it applies to one call only.
   */
  public void powerDown(boolean off, boolean force) {
    abortActivity();
    if (bumpInProgress) {
      ConversationHub.getInstance().endSession();
      bumpInProgress = false;
    }
    currentActivity = null;
    readyForActivity = false;
    loadingActivity = false;

    tapHandler.removeCallbacksAndMessages(null);

    clearActivityState();
    Application.getInstance().getSmartToyApplicationDelegate().setWakeHandle(null);

    if (running || force) {
      running = false;
      toyDevice.onSleep();
      // Complete and clear pending activities
      if (pendingActivities != null && !pendingActivities.isEmpty()) {
        ToyMessenger.getInstance().packCompleted(pendingActivities.get(0));
        pendingActivities.clear();
      }
      if (!off && !force || forceOff) {
        toyDevice.setMode("OFF");
      } else {
        AudioPlaybackManager.getInstance().clearPlayback();
        AudioPlaybackManager.getInstance().playAsset(AudioPlaybackManager.sleepYawnSound, null);
        toyDevice.setMode("SLEEP");
      }
    }

    WWMWrapper.getInstance().Dy();
    WWMWrapper.getInstance().Dz();
    forceOff = false;
  }

  /**
   * Stops sensing, aborts the activity and stops playback callbacks before the device reference is
   * dropped.
   */
  public void detachToy() {
    if (Application.getInstance().isEmbeddedToy() || toyDevice != null) {
      ShakeDetector.getInstance().stop();
      abortActivity();
      AudioPlaybackManager.getInstance().removeListener(this);
      if (bumpInProgress) {
        ConversationHub.getInstance().endSession();
        bumpInProgress = false;
      }
      currentActivity = null;
      readyForActivity = false;
      toyDevice = null;
    }
  }

  /**
   * Speech and playback callbacks are passed to the current connector, which is how a running
   * script learns of them; they are dropped when no connector exists.
   */
  @Override
  public void onSpeechDetected() {
    if (currentConnector != null) {
      currentConnector.setSpeechDetected(true);
    }
  }

  @Override
  public void onPartialResult(String text, int time) {
    if (currentConnector != null) {
      currentConnector.setSpeechResult(text, false, time);
    }
  }

  @Override
  public void onKeywordMatched(String word, int time) {
    if (currentConnector != null) {
      currentConnector.setSpeechResult(word, true, time);
    }
  }

  @Override
  public void onPlaybackFinished() {
    if (currentConnector != null) {
      currentConnector.setCommandDone(true);
    }
    motionActivityActive = false;
  }

  /**
   * Falls back to the menu when the alert cannot be played.
   */
  public boolean playMusic() {
    musicPlaying = AudioPlaybackManager.getInstance().playAlert();

    if (!musicPlaying) {
      AppLog.error("Error: Play music not supported.");
      loadActivity("menu");
    }
    return musicPlaying;
  }

  public boolean isMusicPlaying() {
    return musicPlaying;
  }

  public void setMusicPlaying(boolean value) {
    musicPlaying = value;
  }

  public void stopMusic() {
    AudioPlaybackManager.getInstance().stopAlert();
  }

  /**
   * Strings are compared by reference here: the paused connector is aborted unless the current
   * handle is the very object saved with it. All saved fields and the playback manager's saved
   * state are then cleared.
   */
  public void clearActivityState() {
    if (pausedConnector != null && currentActivity != savedActivity) {
      pausedConnector.abort();
    }
    savedActivityId = null;
    savedPackId = null;
    savedPackVersion = null;
    savedActivity = null;
    savedScript = null;
    savedSkipAction = null;
    savedJson = null;
    paused = false;
    pausedConnector = null;
    AudioPlaybackManager.getInstance().clearSavedState();
  }

  public void setSkipAction(String action) {
    skipAction = action;
  }

  public void clearSkipAction() {
    // Setting skipAction to null also lifts the "<ignore>" block that isInterruptionAllowed
    // applies.
    if (skipAction != null) {
      skipAction = null;
    }
  }

  private void clearScript() {
    currentScript = null;
  }

  private void clearJson() {
    activityJson = null;
  }

  private void clearActivityIds() {
    activityId = null;
    packId = null;
    packVersion = null;
  }

  private void clearConnector() {
    if (currentConnector != null) {
      currentConnector = null;
    }
  }

  public boolean isWiredHeadsetOn() {
    // "audio" is the value of Context.AUDIO_SERVICE.
    AudioManager manager = (AudioManager) Application.getInstance().getApplicationContext().getSystemService("audio");
    return manager.isWiredHeadsetOn();
  }

  /**
   * A motion interrupts the activity only when running, interruptible, motion allowed, no wait
   * active, no music or motion activity, and the cooldown has passed. Shake, upside-down and toss
   * load their activity at once; impact is deferred and checked again. Separately, a waiting
   * script receives toss or acceleration events, and an impact while stopped starts bump
   * detection.
   */
  public void onMotionEvent(ShakeDetector.EventType EventType) {
    synchronized (this) {
      synchronized (this) {
        // The impact thread and its handler are created on the first event, after which
        // motionHandler is reused.
        if (!impactThread.isAlive()) {
          impactThread.start();
        }
        if (motionHandler == null) {
          motionHandler = new Handler(impactThread.getLooper());
        }
        if (running && (EventType == ShakeDetector.EventType.kEventTypeToss || EventType == ShakeDetector.EventType.kEventTypeShake) && Application.getInstance().isEmbeddedToy()) {
          SleepManager.getInstance().resetSleepOnInteraction();
        }
        InteractionTracker.getInstance().recordInteraction(InteractionTracker.InteractionType.kInteractionTypeMovement);
        if (!(skipAction != null && skipAction.equals("<ignore>")) && running && !waitingForTap && !musicPlaying && !waitingForToss &&
                !waitingForAcceleration && !motionActivityActive && motionCooldown <= 0 && isInterruptionAllowed(false) && !motionInterruptDisabled) {
          if (EventType == ShakeDetector.EventType.kEventTypeShake) {
            // Dropping a deferred impact lets the more specific event replace it.
            motionHandler.removeCallbacksAndMessages(null);

            AppLog.debug("Play shake activity");
            motionCooldown = 0.5f;
            clearActivityState();
            interruptActivity();
            motionActivityActive = true;
            loadActivity("accel.shake");
          } else if (EventType == ShakeDetector.EventType.kEventTypeUpsideDown) {
            motionHandler.removeCallbacksAndMessages(null);
            AppLog.debug("Play upside-down activity");
            motionCooldown = 0.5f;
            clearActivityState();
            interruptActivity();
            motionActivityActive = true;
            loadActivity("accel.upsidedown");
          } else if (EventType == ShakeDetector.EventType.kEventTypeToss) {
            motionHandler.removeCallbacksAndMessages(null);
            AppLog.debug("Play toss activity");
            motionCooldown = 0.5f;
            clearActivityState();
            interruptActivity();
            motionActivityActive = true;
            loadActivity("accel.tossed");
          } else if (EventType == ShakeDetector.EventType.kEventTypeImpact) {
            motionHandler.removeCallbacksAndMessages(null);
            motionHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                // The conditions are checked again after the delay, since an activity or cooldown
                // may have started during it.
                if (!motionActivityActive && motionCooldown <= 0 && running && isInterruptionAllowed(false) && !motionInterruptDisabled && !(skipAction != null && skipAction.equals("<ignore>"))) {
                  AppLog.debug("Play impact activity");
                  motionCooldown = 0.5f;
                  clearActivityState();
                  interruptActivity();
                  motionActivityActive = true;
                  loadActivity("accel.impact");
                }
              }
            }, impactDelayMs);
          }
        }
        // A toss or a shake satisfies a toss wait. The cooldown and flag are set only when a
        // connector exists to receive the result.
        if (waitingForToss && (EventType == ShakeDetector.EventType.kEventTypeToss || EventType == ShakeDetector.EventType.kEventTypeShake) && motionCooldown <= 0) {
          if (currentConnector != null) {
            motionActivityActive = true;
            motionCooldown = 0.5f;
            waitingForToss = false;
            currentConnector.stopWaitingForToss();
          }
        }
        // Each acceleration event is passed as its "accel.*" handle string; impact is again
        // delayed so a following event can replace it.
        if (waitingForAcceleration && motionCooldown <= 0) {
          if (currentConnector != null) {
            if (EventType == ShakeDetector.EventType.kEventTypeShake) {
              motionHandler.removeCallbacksAndMessages(null);
              motionActivityActive = true;
              motionCooldown = 0.5f;
              waitingForAcceleration = false;
              currentConnector.setAccelerometerReading("accel.shake");
            } else if (EventType == ShakeDetector.EventType.kEventTypeUpsideDown) {
              motionHandler.removeCallbacksAndMessages(null);
              motionActivityActive = true;
              motionCooldown = 0.5f;
              waitingForAcceleration = false;
              currentConnector.setAccelerometerReading("accel.upsidedown");
            } else if (EventType == ShakeDetector.EventType.kEventTypeToss) {
              motionHandler.removeCallbacksAndMessages(null);
              motionActivityActive = true;
              motionCooldown = 0.5f;
              waitingForAcceleration = false;
              currentConnector.setAccelerometerReading("accel.tossed");
            } else if (EventType == ShakeDetector.EventType.kEventTypeImpact) {
              motionHandler.removeCallbacksAndMessages(null);

              motionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  motionActivityActive = true;
                  motionCooldown = 0.5f;
                  waitingForAcceleration = false;
                  if (currentConnector != null) {
                    currentConnector.setAccelerometerReading("accel.impact");
                  }
                }
              }, impactDelayMs);
            } else if (EventType == ShakeDetector.EventType.kEventTypeSideways) {
              motionHandler.removeCallbacksAndMessages(null);
              motionActivityActive = true;
              motionCooldown = 0.5f;
              waitingForAcceleration = false;
              currentConnector.setAccelerometerReading("accel.sideways");
            }
          }
        }
        // An impact while stopped may be another toy bumping this one: bump waiting starts and the
        // idle timer is reset to interactionTimeout.
        if (!running && EventType == ShakeDetector.EventType.kEventTypeImpact) {
          startBumpDetection();
          idleTimer = interactionTimeout;
        }
      }
    }
  }

  public void vibrate() {
    // "vibrator" is the value of Context.VIBRATOR_SERVICE.
    Vibrator v = (Vibrator) Application.getInstance().getApplicationContext().getSystemService("vibrator");
    // Vibrate for 500 milliseconds
    v.vibrate(500);
  }

  public boolean isVibrationAvailable() {
    return true;
  }

  public void setDefaultToyMode(boolean value) {
    defaultToyMode = value;
  }

  public boolean isPlayTimeAllowed() {
    return !defaultToyMode || elapsedSeconds < 5;
  }

  /**
   * The stored per-user app mode overrides default toy mode: 1 forces non-interactive, 2 forces
   * interactive, and any other value keeps defaultToyMode.
   */
  public boolean isInteractiveMode() {
    boolean result = defaultToyMode;
    switch (Preferences.getInt(String.format("AppMode-%s", UserSession.getUserId()))) {
      case 1:
        result = false;
        break;
      case 2:
        result = true;
        break;
    }
    return result;
  }

  /**
   * Detaches from the conversation hub, stops shake detection and clears all activity state when
   * the object is collected.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    ConversationHub hub = ConversationHub.getInstance();
    hub.setListener(null);
    hub.reset();
    ShakeDetector.getInstance().stop();
    stopMusicAndReset();
    clearScript();
    clearJson();
    clearSkipAction();
    clearConnector();
    clearActivityIds();
    clearActivityState();
    activeSound = null;
    lastBumpTime = null;
    nextActivity = null;
  }

  /**
   * Exact handle match across activated packs, using current packs JSON versions. Unvisited ids
   * are returned first; if every one was visited, all are returned. Unlike loadActivity, visited
   * flags are not reset here.
   */
  public ArrayList<String> findActivityIdsForHandle(String handle) {
    ContentResolver resolver = Application.getInstance().getApplicationContext().getContentResolver();
    String[] columns = {"id"};
    HashMap<String, String> map = new HashMap<>();
    ArrayList<Pack> packs = ContentPackManager.getPacksMetadataFor(ProfileManager.getSelectedProfileId());
    for (int i = 0; i < packs.size(); i++) {
      Pack pack = packs.get(i);
      String id = pack.getId();
      if (pack.getActivated()) {
        Cursor cursor = resolver.query(buildPackUri(id, ContentPackManager.getPacksJson().optString(id)), columns, "handle = ?", new String[]{handle}, null);
        if (cursor != null) {
          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
            String key = cursor.getString(cursor.getColumnIndex("id"));
            map.put(key, id);
            cursor.moveToNext();
          }
          cursor.close();
        }
      }
    }
    ArrayList<String> result = new ArrayList<>();
    for (String key : map.keySet()) {
      if (!Preferences.getBoolean(String.format("ActivityVisited_%s_%s", key, ProfileManager.getSelectedProfileId()))) {
        result.add(key);
      }
    }
    if (result.size() == 0) {
      for (String key : map.keySet()) {
        result.add(key);
      }
    }
    return result;
  }

  /**
   * optInt yields 0 when the snapshot has no "id".
   */
  public int getSnapshotVersionId(String packId) throws JSONException {
    String json = ContentPackManager.readPackSnapshot(packId);
    JSONObject obj = new JSONObject(json);
    return obj.optInt("id");
  }

  /**
   * lastBumpTime is refreshed on every call, which keeps the window in canHandleMessage open, but
   * the hub is put into waiting only when no bump is in progress.
   */
  public void startBumpDetection() {
    lastBumpTime = new Date();
    if (!bumpInProgress) {
      ConversationHub hub = ConversationHub.getInstance();
      hub.setListener(this);
      hub.setWaiting(true);
    }
  }

  /**
   * Stops hub waiting, ends the session and returns to any parked activity.
   */
  private void cancelBump() {
    ConversationHub hub = ConversationHub.getInstance();
    hub.setWaiting(false);
    hub.endSession();
    bumpInProgress = false;
    resumeActivity();
  }

  public void sendActivityEvent(String eventName) {
    AudioPlaybackManager.getInstance().queueOrPlayFile(eventName, packId, packVersion);
  }

  public void playActivityAudio(String uri) {
    AudioPlaybackManager.getInstance().playFileWithTag(uri, packId, packVersion, false, null);
  }

  public void pauseAudio() {
    AudioPlaybackManager.getInstance().pauseAudio();
  }

  public void resumeAudio() {
    AudioPlaybackManager.getInstance().stopQueuePlayback();
  }

  public void setToyMode(String mode) {
    EffectManager.getInstance().stopEffect(mode);
  }

  public void playActivityLoop(String uri) {
    AudioPlaybackManager.getInstance().playFileWithTag(uri, packId, packVersion, true, null);
  }

  public void playAudioForHandle(String d, String handle, boolean loop) {
    AudioPlaybackManager.getInstance().playFileWithTag(handle, packId, packVersion, loop, d);
  }

  /**
   * Marks a bump, sets readyForActivity so the next tick does not play the wake activity, wakes
   * the toy and parks the current activity so the bump end can resume it.
   */
  public void prepareBumpActivity() {
    bumpInProgress = true;
    readyForActivity = true;
    wakeUp();
    toyDevice.setMode("IDLE");
    interruptActivity();
  }


  //  ConversationHubListener

  public void onBumpDetected(ConversationHub hub) {
    prepareBumpActivity();
    loadActivity("bump");
  }

  /**
   * The handle received is used as an activity id within pack "5".
   */
  public void onBumpWithHandle(ConversationHub hub, String handle) {
    prepareBumpActivity();
    loadActivityForPack(handle, "5");
  }

  /**
   * Ending and releasing a bump both return to the parked activity, but only if a bump was in
   * progress.
   */
  public void onBumpEnded(ConversationHub hub) {
    if (bumpInProgress) {
      bumpInProgress = false;
      resumeActivity();
    }
  }

  public void onBumpReleased(ConversationHub hub) {
    if (bumpInProgress) {
      bumpInProgress = false;
      resumeActivity();
    }
  }

  public void onMessageActivity(String handle, ConversationHub hub) {
    if (!bumpInProgress) {
      prepareBumpActivity();
    }

    loadActivity(handle);
  }

  /**
   * A start-conversation message is accepted only within interactionTimeout of the last bump.
   * Example: with 6.0 s, a bump 4000 ms ago allows it and one 7000 ms ago does not. Other message
   * types skip that time check.
   */
  public boolean canHandleMessage(ConversationHub hub, ConversationHub.MessageType type) {
    return !bumpInProgress &&
            (isInterruptionAllowed(false) || motionActivityActive) &&
            !toyDevice.isPlaying() &&
            (type != ConversationHub.MessageType.kMessageStartConversation || (lastBumpTime != null && !(AppUtils.getTimeDifference(new Date(), lastBumpTime) > interactionTimeout * 1000)));
  }

  /**
   * Only a start-conversation message carries extras: the local bump activity ids and the snapshot
   * version of pack "5". Other types get null.
   */
  public HashMap<String, Object> buildMessageExtras(ConversationHub hub, ConversationHub.MessageType type) throws JSONException {
    HashMap<String, Object> map = null;
    if (type == ConversationHub.MessageType.kMessageStartConversation) {
      ArrayList<String> list = findActivityIdsForHandle("bump");
      int version = getSnapshotVersionId("5");
      map = new HashMap<>();
      map.put("IDs", list);
      map.put("SnapshotVersionID", version);
    }

    return map;
  }

  /**
   * Returns the first local bump id also present in the offered list, following the local list's
   * order.
   */
  public String findMatchingActivity(ConversationHub hub, ArrayList<String> activityIds) {
    ArrayList<String> list = findActivityIdsForHandle("bump");
    for (String key : list) {
      for (String string : activityIds) {
        if (string.equals(key)) {
          return key;
        }
      }
    }

    return null;
  }

  /**
   * Returns -1 when the snapshot cannot be parsed.
   */
  public int getActivityIdForSnapshot(ConversationHub hub, String snapshotId) {
    int id = -1;
    try {
      id = getSnapshotVersionId(snapshotId);
    } catch (JSONException e) {
      AppLog.error(e);
    }
    return id;
  }

  public void onContentPackChanged(ContentPackManager contentPackManager) {
    if (!bumpInProgress) {
      prepareBumpActivity();
    }
  }


  /**
   * Both query parameters select which pack database the content provider reads.
   */
  private Uri buildPackUri(String id, String versionId) {
    return SmartToyContentProvider.ACTIVITIES_URI.buildUpon().appendQueryParameter("content_pack_id", id).build().buildUpon().
            appendQueryParameter("content_pack_version_id", versionId).build();
  }

  private Uri buildActivityUri(long activityId, String packId, String packVersion) {
    return SmartToyContentProvider.ACTIVITIES_URI.buildUpon().appendQueryParameter("activity_id", Long.toString(activityId)).
            build().buildUpon().
            appendQueryParameter("content_pack_id", packId).
            build().buildUpon().
            appendQueryParameter("content_pack_version_id", packVersion).
            build();
  }

  /**
   * Reports a finished pack. call() returns false on every path; the server result only decides
   * whether profiles are saved. The profile "0" check reads the currently selected profile, not
   * the stored packRecord.
   */
  class PackCompletionLogger extends AsyncTaskHandler.AsyncTask2<Boolean> {
    private String packId;
    private Profile packRecord;

    public PackCompletionLogger(String packId, Profile packRecord) {
      this.packId = packId;
      this.packRecord = packRecord;
      setPersistent(false);
      setTag(String.format("PackCompletionLogger_%s_%s", packId, packRecord.getProfile()));
    }

    @Override
    public Boolean call() {
      if (ProfileManager.getSelectedProfile().getProfile().equals("0")) {
        return false;
      }
      if (ServerApi.completePack(packId, packRecord.getProfile())) {
        ProfileManager.saveProfiles();
      }
      return false;
    }
  }

  /**
   * Non-persistent task; the tag combines activity id and the second argument, which
   * saveActivityCompletion fills with the profile id.
   */
  class ActivityCompletionLogger extends AsyncTaskHandler.AsyncTask2<Boolean> {
    private String activityId;
    private String versionId;

    public ActivityCompletionLogger(String activityId, String versionId) {
      this.activityId = activityId;
      this.versionId = versionId;
      setPersistent(false);
      setTag(String.format("ActivityCompletionLogger_%s_%s", activityId, versionId));
    }

    @Override
    public Boolean call() {
      return ServerApi.completeActivity(activityId, versionId);
    }
  }

  public void setCurrentConnector(JsConnector connector) {
    this.currentConnector = connector;
  }

  private void refreshBrightness(float oldVolume) {
    Application.getInstance().getSmartToyApplicationDelegate().refreshBrightness(oldVolume);
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isNotRunning() {
    return !running;
  }

  public boolean isReadyForActivity() {
    return readyForActivity;
  }

  /**
   * Measures the time since lastTapTimestamp, which recordButtonPress sets. Within the window the
   * press is a double press, unless a load is running, a double press is already in progress, or
   * the activity is an intro; the intro screen 2 and single-press intros are exempt only when
   * interruption is allowed. A refused double press is stored as the wake handle for later. A
   * single press waits out the window, then either feeds a tap wait or skips the activity.
   */
  public void onButtonPress() {
    if (!running) {
      return;
    }
    long duration = System.currentTimeMillis() - lastTapTimestamp;
    if (duration < doublePressWindow) {
      tapHandler.removeCallbacks(doublePressResetTask);
      tapHandler.postDelayed(doublePressResetTask, 1000);
      if (!loadingActivity &&
              (currentActivity == null || !currentActivity.contains("intro") || (currentActivity.contains("intro.screen.2") || currentActivity.contains("intro.single.button.press")) && isInterruptionAllowed(false)) &&
              !doublePressInProgress) {
        triggerDoublePress();
      } else {
        Application.getInstance().getSmartToyApplicationDelegate().setWakeHandle("button.doublepress");
      }
    } else {
      // triggerDoublePress clears every callback on the tap thread, so a second press within the
      // window cancels this skip.
      tapHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (currentConnector != null && isWaitingForTap()) {
            currentConnector.consumeTap();
          } else {
            skipActivity();
          }
        }
      }, doublePressWindow);
    }
  }

  public void recordButtonPress() {
    lastTapTimestamp = System.currentTimeMillis();
  }


  /**
   * Plays the double-tap sound and parks the current activity before loading the double-press
   * handle; the in-progress flag blocks further double presses for a second.
   */
  public void triggerDoublePress() {
    tapHandler.removeCallbacksAndMessages(null);
    tapHandler.postDelayed(doublePressResetTask, 1000);
    doublePressInProgress = true;
    AudioPlaybackManager.getInstance().playEffect(AudioPlaybackManager.doubleTapSound);
    clearActivityState();
    interruptActivity();
    WWMWrapper.getInstance().Dy();
    loadActivity("button.doublepress");
  }

  /**
   * Tells the script its movement wait has ended and turns the IR sensor off.
   */
  public void cancelMotionWait() {
    if (running) {
      if (currentConnector != null && isWaitingForMotion()) {
        currentConnector.stopWaitingForMovement();
        stopWaitingForMotion();
      }
    }
  }

  /**
   * Clears the background flag. While running, a tap wait is answered, or else a parked activity
   * resumes and shake detection is refreshed. The closing updateTimers(0) restarts the timer loop
   * that backgrounding had stopped.
   */
  public void resume() {
    backgrounded = false;
    if (running) {
      if (currentConnector != null && isWaitingForTap()) {
        currentConnector.consumeTap();
      } else if (hasSavedActivity()) {
        resumeActivity();
        reload();
      }
    } else if (!isNotRunning()) {
      toyDevice.onResume();
      reload();
    }
    updateTimers(0);
  }

  /**
   * Backgrounding parks the running activity so resume can continue it.
   */
  public void pause() {
    backgrounded = true;
    if (running) {
      interruptActivity();
    }
  }

  public void unlockItem(String id) {
    Application.getInstance().getSmartToyApplicationDelegate().unlockItem(id);
  }

  public void activateItem(String id) {
    Application.getInstance().getSmartToyApplicationDelegate().activateItem(id);
  }

  public void deactivateItem(String id) {
    Application.getInstance().getSmartToyApplicationDelegate().deactivateItem(id);
  }

  public boolean isItemUnlocked(String id) {
    return Application.getInstance().getSmartToyApplicationDelegate().isItemUnlocked(id);
  }

  /**
   * On the embedded toy, the head pending activity is reported complete, removed and the next one
   * played; an emptied list plays nothing. The current pack is then marked completed for the
   * selected profile and reported to the server.
   */
  public void finishActivity() {
    if (Application.getInstance().isEmbeddedToy()) {
      synchronized (this) {
        if (pendingActivities != null && pendingActivities.size() > 0) {
          try {
            JSONObject obj = pendingActivities.get(0);
            ToyMessenger.getInstance().packCompleted(obj);

            if (pendingActivities != null && pendingActivities.size() > 0) {
              pendingActivities.remove(0);
            }

            playNextPending();
          } catch (Exception e) {
            AppLog.error(e);
          }
        }
      }
    }

    String packId = this.packId;
    Profile record = ProfileManager.getSelectedProfile();
    if (record != null) {
      // Record pack completion
      record.markPackCompleted(packId);
      AsyncTaskHandler.getInstance().enqueueTask(new PackCompletionLogger(packId, record), AsyncTaskHandler.TaskPriority.Priority);
    }
  }

  /**
   * The saved fields are copied to locals because clearActivityState wipes them before the
   * restart.
   */
  public void reloadSavedActivity() {
    String activityId = savedActivityId;
    String packId = savedPackId;
    String packVersion = savedPackVersion;
    currentActivity = savedActivity;
    clearActivityState();
    startActivity(activityId, packId, packVersion);
  }

  public void reloadCurrentActivity() {
    startActivity(activityId, packId, packVersion);
  }

  /**
   * true records a timeout and advances the sleep countdown; false records an answer and resets
   * sleep.
   */
  public void recordInteraction(boolean result) {
    InteractionTracker.getInstance().recordInteraction(
            result ? InteractionTracker.InteractionType.kInteractionTypeTimeout : InteractionTracker.InteractionType.kInteractionTypeAnswer);
    if (Application.getInstance().isEmbeddedToy()) {
      if (result) {
        SleepManager.getInstance().onTimeoutTick();
      } else {
        SleepManager.getInstance().resetSleepOnInteraction();
      }
    }
  }

  public String getActivityId() {
    return activityId;
  }

  public String getCurrentActivity() {
    return currentActivity;
  }

  /**
   * An empty or null queue clears pending activities and loads the skip-check menu. Otherwise the
   * toy is woken, the list is stored and its head played.
   */
  public void setPendingActivities(ArrayList<JSONObject> pending) {
    if (pending == null || pending.size() == 0) {
      synchronized (this) {
        if (pendingActivities != null) {
          pendingActivities.clear();
        }
      }
      loadActivity("menu.checkForSkip");
    } else {
      Application.getInstance().getSmartToyApplicationDelegate().wakeToyFromSleep();
      if (!isRunning()) {
        wakeUp();
      }
      synchronized (this) {
        pendingActivities = pending;
      }
      playNextPending();
    }
  }

  /**
   * Loads the head on the main thread without removing it; finishActivity removes it after
   * completion.
   */
  public void playNextPending() {
    synchronized (this) {
      if (pendingActivities.size() > 0) {
        final JSONObject obj = pendingActivities.get(0);

        Application.getInstance().runOnMainThread(new Runnable() {
          @Override
          public void run() {
            AppLog.error("Playing - " + obj.optString("handle"));
            ActivityManager2.getInstance().loadActivity(obj.optString("handle"));
          }
        });
      }
    }
  }

  public boolean canHandleIntent(Intent intent) {
    return false;
  }

  public void onIdleTick() {
  }

  /**
   * Checks the saved pack-version map in preferences for any non-empty version of the pack.
   */
  public boolean hasContentPack(String packId) {
    JSONObject json;
    try {
      json = new JSONObject(Preferences.getString("ContentPacks"));
    } catch (JSONException e) {
      json = new JSONObject();
      AppLog.error(e);
    }
    return !TextUtils.isEmpty(json.optString(packId));
  }

  private boolean savedMusicPlaying;

  /**
   * Only a connection made over the QR channel interrupts the activity and plays the Wi-Fi
   * activity.
   */
  public void onWifiConnected() {
    if (ToyMessenger.getConnectionChannel().equals(ToyMessenger.ConnectionChannel.QR)) {
      interruptActivity();
      loadActivity("wifi.connect");
    }
  }

  public void onUpgradeRequest() {
    loadActivity("smarttoy.upgrade");
  }

  public Pack findContentPack(String packId) {
    ArrayList<Pack> packs = ContentPackManager.getPacksMetadataFor(ProfileManager.getSelectedProfileId());
    for (Pack p : packs) {
      if (p.getId().equals(packId)) {
        return p;
      }
    }
    return null;
  }

  /**
   * True when stopped. While running, false if not yet ready, or if nothing is loading and the
   * connector has aborted and stopped, the state in which checkActivityTrigger is about to load
   * the next activity.
   */
  public boolean isAvailableForInput() {
    return (!running || readyForActivity) &&
            (!running || !readyForActivity || loadingActivity || currentConnector == null ||
                    !currentConnector.isActivityAborted() || currentConnector.isRunning());
  }

  /**
   * Finds each listenFor([...] call and takes the text between the first quote and the first
   * closing quote-bracket, joining items split by exactly ", " with commas and lowercasing.
   * Example: listenFor(["Yes", "No"] gives "yes,no". A null script throws inside the try, and an
   * empty list is returned.
   */
  public ArrayList<String> extractKeywords(String script) {
    ArrayList<String> keywords = new ArrayList<String>();
    try {
      String pattern = "listenFor\\(\\[\"(.*?)\"\\]";
      Pattern r = Pattern.compile(pattern);
      Matcher matcher = r.matcher(script);
      while (matcher.find()) {
        String phrase = matcher.group(1).replace("\", \"", ",").toLowerCase();
        AppLog.error("Cobalt: Keyword group = %s", phrase);
        keywords.add(phrase);
      }
    } catch (Exception e) {
      AppLog.warn(e);
    }
    return keywords;
  }

  public void setToyDevice(VolumeControl device) {
    toyDevice = device;
  }

  public VolumeControl getToyDevice() {
    return toyDevice;
  }

  /**
   * Skipped while cacheActivityIds is rebuilding the cache.
   */
  public void cacheActivities(String name, HashMap<String, String> activities) {
    if (!cachingActivityIds) {
      activityIdCache.put(name, activities);
    }
  }

  /**
   * Clears and rebuilds the whole handle cache from all activities in the active packs, chosen by
   * the same version rules as loadActivity. Comma-separated handles are split and trimmed, so a
   * row with "idle, wake" is indexed under both "idle" and "wake". The caching flag is reset in
   * finally even if a query fails.
   */
  public void cacheActivityIds() {
    cachingActivityIds = true;
    activityIdCache.clear();

    JSONObject activeJson = new JSONObject();
    ArrayList<Pack> packs = ContentPackManager.getPacksMetadataFor(ProfileManager.getSelectedProfileId());
    JSONObject saved;
    try {
      saved = new JSONObject(Preferences.getString("ContentPacks"));
    } catch (JSONException e) {
      saved = new JSONObject();
      AppLog.error(e);
    }
    if (packs != null && packs.size() > 0) {
      for (int i = 0; i < packs.size(); i++) {
        Pack pack = packs.get(i);
        String id = pack.getId();
        if (pack.getActivated()) {
          try {
            if (TextUtils.isEmpty(ContentPackManager.getPacksJson().optString(id))) {
              if (!TextUtils.isEmpty(saved.optString(id))) {
                activeJson.put(id, saved.getString(id));
              } else {
                AppLog.debug("Pack not downloaded: " + id);
              }
            } else {
              if (ContentPackManager.fileExists(ContentPackManager.getDatabasePathFor(pack.getId(), pack.getVersionId()))) {
                activeJson.put(pack.getId(), pack.getVersionId());
              } else {
                if (!TextUtils.isEmpty(saved.getString(id))) {
                  activeJson.put(id, saved.optString(id));
                }
              }
            }
          } catch (JSONException e) {
            AppLog.error(e);
          }
        }
      }
    } else {
      activeJson = saved;
    }

    try {
      ContentResolver resolver = Application.getInstance().getApplicationContext().getContentResolver();
      String[] columns = {"id", "handle"};
      JSONArray keys = activeJson.names();
      for (int j = 0; j < activeJson.length(); j++) {
        String key = keys.optString(j);
        Cursor cursor = resolver.query(buildPackUri(key, activeJson.optString(key)), columns, null, null, null);
        if (cursor != null) {
          try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
              String key2 = cursor.getString(cursor.getColumnIndex("handle"));
              String[] split = key2.split(",");
              for (String n : split) {
                if (n != null) {
                  // Check the cache
                  String handle = n.trim();
                  HashMap<String, String> activities = activityIdCache.get(handle);
                  if (activities == null) {
                    activities = new HashMap<>();
                  }
                  String id = cursor.getString(cursor.getColumnIndex("id"));
                  if (id != null) {
                    activities.put(id, key);
                  }
                  activityIdCache.put(handle, activities);
                }
              }

              cursor.moveToNext();
            }
          } catch (Exception e) {
            AppLog.error(e);
          } finally {
            cursor.close();
          }
        }
      }
    } catch (Exception e) {
      AppLog.error(e);
    } finally {
      cachingActivityIds = false;
      AppLog.error("Activity IDs. Caching completed");
    }
  }

  /**
   * Aims for 30 connectors. The count missing is fixed when the call starts, and
   * refillingConnectors allows only one filler thread at a time; each connector is built from a
   * single loaded simulator script.
   */
  public void refillConnectorPool() {
    final int missing = 30 - connectorPool.size();
    if (missing != 0) {
      if (!refillingConnectors) {
        refillingConnectors = true;
        new Thread(new Runnable() {
          @Override
          public void run() {
            String simScript = JsConnector.loadSimulatorScript();
            for (int i = 0; i < missing; i++) {
              JsConnector connector = new JsConnector(simScript);
              connectorPool.push(connector);
            }
            refillingConnectors = false;
          }
        }).start();
      }
    }
  }

  /**
   * Looks up the handle with saved pack versions and reads the script of the first id in the map's
   * iteration order. When no activity matches, indexing the empty array throws, the warning is
   * logged and null is returned.
   */
  public String getScriptForHandle(String handle) {
    String script = null;
    try {
      JSONObject json;
      try {
        json = new JSONObject(Preferences.getString("ContentPacks"));
      } catch (JSONException e) {
        json = new JSONObject();
        AppLog.warn(e);
      }

      HashMap<String, String> activityIds = findActivityIds(handle, json);
      String[] ids = new String[activityIds.keySet().size()];
      String id = activityIds.keySet().toArray(ids)[0];
      String packId = activityIds.get(id);
      String packVersion = json.optString(packId);

      ContentResolver resolver = Application.getInstance().getApplicationContext().getContentResolver();
      String[] columns = {"script", "skipAction", "json"};
      Cursor cursor = resolver.query(buildActivityUri(Long.valueOf(id), packId, packVersion), columns, null, null, null);
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        script = cursor.getString(cursor.getColumnIndex("script"));
      }
      cursor.close();
    } catch (Exception e) {
      AppLog.warn(e);
    }

    return script;
  }

  /**
   * The index is the current handle's position in the default phrase list, stored as a string in
   * the profile's "_phrases" array. Duplicates are detected by searching the raw JSON for the
   * quoted index, so index 3 is added only if "\"3\"" is absent, and profiles are saved only after
   * a change.
   */
  private void savePhraseIndex() {
    // records IDs of phrases that have been said
    try {
      ArrayList<String> list = Application.getInstance().getSmartToyApplicationDelegate().defaultActivityPhrases();
      if (list != null && ProfileManager.getSelectedProfile() != null) {
        int index = list.indexOf(currentActivity);
        if (index >= 0) {
          String phrasesJson = ProfileManager.getSelectedProfile().getString("_phrases");
          boolean needsUpdate = false;
          JSONArray array;
          if (TextUtils.isEmpty(phrasesJson)) {
            array = new JSONArray();
            array.put("" + index);
            needsUpdate = true;
          } else {
            array = new JSONArray(phrasesJson);
            if (!phrasesJson.contains("\"" + index + "\"")) {
              array.put("" + index);
              needsUpdate = true;
            }
          }

          if (needsUpdate) {
            ProfileManager.getSelectedProfile().setValue("_phrases", array.toString());
            ProfileManager.saveProfiles();
          }
        }
      }
    } catch (Exception e) {
      AppLog.warn(e);
    }
  }

  /**
   * Compares each recognized result with the single keyword, ignoring case.
   */
  public boolean hasAttackKeyword() {
    ArrayList<String> keywords = AudioPlaybackManager.getInstance().getRecognizedResults();
    if (keywords != null) {
      for (String name : keywords) {
        if (name.equalsIgnoreCase("attack")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns a JSON array of the pack ids in the new-packs list, or null when the list is empty or
   * reading fails. The list is loaded from preferences on first use.
   */
  public String getNewPacksJson() {
    String result = null;
    synchronized (newPacksListLock) {
      try {
        if (newPacksDownloadList == null) {
          String listJson = Preferences.getString("NEW_PACKS_DOWNLOAD_LIST");
          if (listJson == null) {
            newPacksDownloadList = new JSONObject();
          } else {
            newPacksDownloadList = new JSONObject(listJson);
          }
        }
        if (newPacksDownloadList.length() > 0) {

          JSONArray array = new JSONArray();
          Iterator<String> iterator = newPacksDownloadList.keys();
          while (iterator.hasNext()) {
            String key = iterator.next();
            array.put(key);
          }
          result = array.toString();
        } else {
          result = null;
        }
      } catch (Exception e) {
        AppLog.warn(e);
      }
    }
    return result;
  }

  /**
   * true adds or updates the pack's version and false removes it; the whole map is written back to
   * preferences after each change.
   */
  public void updateNewPacksList(String packId, String packVersion, boolean addOrRemove) {
    synchronized (newPacksListLock) {
      try {
        if (newPacksDownloadList == null) {
          String listJson = Preferences.getString("NEW_PACKS_DOWNLOAD_LIST");
          if (TextUtils.isEmpty(listJson)) {
            newPacksDownloadList = new JSONObject();
          } else {
            newPacksDownloadList = new JSONObject(listJson);
          }
        }

        if (addOrRemove) {
          newPacksDownloadList.put(packId, packVersion);
        } else {
          newPacksDownloadList.remove(packId);
        }

        String list = newPacksDownloadList.toString();
        Preferences.putString("NEW_PACKS_DOWNLOAD_LIST", list);
        AppLog.error("Pack: New packs list updated by adding/removing (%b) pack id = %s, json = %s", addOrRemove, packId, list);
      } catch (Exception e) {
        AppLog.warn(e);
      }
    }
  }

  /**
   * Setting the field to null makes the next reader reload from preferences, which is now empty.
   */
  public void clearNewPacksList() {
    synchronized (newPacksListLock) {
      try {
        Preferences.remove("NEW_PACKS_DOWNLOAD_LIST");
        newPacksDownloadList = null;
      } catch (Exception e) {
        AppLog.warn(e);
      }
    }
  }

}
