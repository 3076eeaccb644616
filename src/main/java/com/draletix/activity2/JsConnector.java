/*
 * Exposes Java methods to Rhino JavaScript activity scripts and runs those scripts, so a script
 * can drive speech recognition, audio, motion sensing, profile storage and content packs by
 * calling global functions. The constructor creates one top-level scope, binds each script-visible
 * name to a public method of this class through ReflectiveBinding, and executes an initial script.
 * loadActivity later compiles further scripts and runs them in that same scope. Most bridge
 * methods run on the script's thread: they first block while paused, do nothing once aborted, and
 * forward to the ActivityManager2 held in speechEngine. Blocking calls start work on a new thread
 * and poll a volatile flag that a matching setter, such as setCommandDone or consumeTap, flips
 * from another thread.
 */
package com.draletix.activity2;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.draletix.AlarmManager;
import com.draletix.AsyncTaskHandler;
import com.draletix.ContentPackManager;
import com.draletix.Pack;
import com.draletix.PackDownloadTask;
import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.ShakeDetector;
import com.draletix.SleepManager;
import com.draletix.ToyMessenger;
import com.draletix.UserSession;
import com.draletix.audio.AudioPlaybackManager;
import com.draletix.audio.EffectManager;
import com.draletix.audio.MusicPlayer;
import com.draletix.android.Application;
import com.draletix.android.R;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.wifi.WifiConnectionManager;
import com.calveza.AudioRecorder;

import java.io.InputStream;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ScriptableObject so the instance can be the parent scope of every bound function;
 * ReflectiveBinding relies on that to route each call back to this object.
 */
public class JsConnector extends ScriptableObject {
    public static String connectorKey = "_connectorKey";
    /**
     * Lowercase words that isAffirmative looks for among the space-separated words of an answer.
     * negativeWords is filled in the same static block, but isNegative checks its own literal "no"
     * prefix instead of this list.
     */
    public static final ArrayList<String> affirmativeWords = new ArrayList<>();
    public static final ArrayList<String> negativeWords;

    static {
        affirmativeWords.add("sure");
        affirmativeWords.add("ok");
        affirmativeWords.add("yes");
        affirmativeWords.add("please");
        negativeWords = new ArrayList<>();
        negativeWords.add("no");
    }

    /**
     * Target of most bridge calls. loadActivity and resume fetch the ActivityManager2 singleton
     * into it, and listen does the same when startSpeech is true. abort and pause set it to null,
     * which turns many methods into no-ops and ends several wait loops.
     */
    ActivityManager2 speechEngine;

    /**
     * Latest recognizer result, its final flag and its confidence level. setSpeechResult writes
     * all three together and listen polls them; clearSpeech resets only the text.
     */
    private String recognizedSpeech;
    /**
     * Only ever set to an empty string, by setSayTextDone, and returned by getPendingValue; it is
     * null until that first happens.
     */
    private String pendingValue;
    private int speechLevel;
    private boolean speechFinal;
    /**
     * Once abort sets it, no method in this class clears it, so the connector stays inert for
     * good; the wait loops poll it from the script thread, hence volatile.
     */
    private volatile boolean aborted = false;
    /**
     * Each of these flags pairs a waiting method with a setter called from another thread:
     * commandDone with setCommandDone, sayTextDone with setSayTextDone, signalReceived with
     * setSignal, and tapWaiting with consumeTap. speechDetected is also set through
     * setSpeechDetected while listen runs.
     */
    private volatile boolean commandDone;
    private volatile boolean sayTextDone;
    private volatile boolean signalReceived;
    private volatile boolean speechDetected;
    private volatile boolean tapWaiting;
    /**
     * Set by pause and cleared by resume. waitWhilePaused spins on it, and the loops in listen and
     * waitForToss also end when it is set.
     */
    private volatile boolean paused;
    /**
     * animationDone is set by markAnimationDone. accelWaiting and accelReading are set by
     * setAccelerometerReading, tossWaiting is cleared by stopWaitingForToss, and motionWaiting by
     * stopWaitingForMovement.
     */
    private volatile boolean animationDone;
    private volatile boolean accelWaiting;
    private volatile String accelReading;
    private volatile boolean tossWaiting;
    private volatile boolean motionWaiting;
    /**
     * Reported to scripts by isActivityAborted. It is reset to false before each script runs and
     * set by markActivityAborted, which end calls.
     */
    private volatile boolean activityAborted;

    /**
     * True from loadActivity until end; it is only read through isRunning.
     */
    private boolean running = false;
    /**
     * Top-level scope shared by the initial script, every bridge function and each script
     * loadActivity runs, so functions and variables defined earlier stay visible to later scripts.
     * It stays null when the constructor receives an empty string.
     */
    private Scriptable scriptContext = null;

    /**
     * Set by markStopped. playAnimationAndWait clears it before waiting, while listen, waitSeconds
     * and the sensor waits only read it, so a stop stays in effect until the next
     * playAnimationAndWait.
     */
    private boolean stopped;

    /**
     * The string passed in is compiled as script source, not opened as a file. An empty string
     * returns before any scope exists, which leaves scriptContext null.
     */
    public JsConnector(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        // exit() in the finally block pairs with this enter() call on every path, including failures.
        Context.enter();

        activityAborted = false;

        try {
            // ImporterTopLevel gives the scope the standard JavaScript objects plus importPackage
            // and importClass, and it needs a current Context, hence the enter call above.
            scriptContext = new ImporterTopLevel(Context.getCurrentContext());

            // Binds each script-visible name to a public method of this class. Several names share
            // one method: cWaitForTap and cWaitForUser both reach waitForTap, and the four cStore
            // functions all reach storeValue, so the stored type is decided only when the value is
            // read back. If any method lookup fails, the remaining bindings and the script are
            // skipped and the catch below aborts the connector.
            registerBridge("cListenFor", "listenForPhrases", String.class, String.class);
            registerBridge("cNext", "sendAndEnd", String.class);
            registerBridge("cSay", "playAnimationAndWait", String.class);
            registerBridge("cSayText", "sayTextAndWait", String.class);
            registerBridge("cIsNameAvailable", "isSpeaking");
            registerBridge("cSayName", "pauseBriefly");
            registerBridge("cWait", "waitSeconds", String.class);
            registerBridge("cWaitForTap", "waitForTap", String.class);
            registerBridge("cWaitForUser", "waitForTap", String.class);
            registerBridge("cWaitForToss", "waitForToss", String.class);
            registerBridge("cWaitForAcceleration", "readAccelerometer", String.class);
            registerBridge("cWaitForMotion", "waitForMovement", String.class);
            registerBridge("cLogMilestone", "setMicGain", String.class);
            registerBridge("cLogPackCompletion", "finishActivity");
            registerBridge("cIsMusicAvailable", "isMusicAvailable");
            registerBridge("cPlayMusic", "playMusic");
            registerBridge("cStopMusic", "stopMusic");
            registerBridge("cStandby", "standby");
            registerBridge("cSleep", "sleep");
            registerBridge("cShutdown", "shutdown");
            registerBridge("cCheckForInterruption", "checkForInterruption");
            registerBridge("cResumeAfterInterruption", "sleep");
            registerBridge("cClearInterruption", "resumeFromSleep");
            registerBridge("cFriendGoesNext", "setBackgroundMusic", String.class);
            registerBridge("cAnimate", "setEffectVolume", String.class, String.class);
            registerBridge("cQueueAnimation", "queueAnimation", String.class, String.class, String.class);
            registerBridge("cStopAnimation", "stopAnimation");
            registerBridge("cWaitForAnimationToComplete", "waitForSignal");
            registerBridge("cCanInterruptActivity", "setMicEnabled", String.class);
            registerBridge("cHandleAccelerometerInput", "setSpeakerEnabled", String.class);
            registerBridge("cGetAccelX", "getAccelX");
            registerBridge("cGetAccelY", "getAccelY");
            registerBridge("cGetAccelZ", "getAccelZ");
            registerBridge("cOnTap", "sayImmediately", String.class);
            registerBridge("cNewSkipAction", "sayImmediately", String.class);
            registerBridge("cConsoleLog", "consoleLog", String.class);
            registerBridge("cSetVolume", "setVolume", String.class);
            registerBridge("cGetVolume", "getVolume");
            registerBridge("cGetBatteryLevel", "getBatteryLevel");
            registerBridge("cVibrate", "vibrate");
            registerBridge("cStopVibrate", "stopVibrate");
            registerBridge("cCanVibrate", "canVibrate");
            registerBridge("cIsPhysicalToy", "isPhysicalToy");
            registerBridge("cEnd", "end");
            registerBridge("cGetInt", "getStoredInt", String.class);
            registerBridge("cStoreInt", "storeValue", String.class, String.class);
            registerBridge("cGetFloat", "getStoredFloat", String.class);
            registerBridge("cStoreFloat", "storeValue", String.class, String.class);
            registerBridge("cGetString", "getValue", String.class);
            registerBridge("cStoreString", "storeValue", String.class, String.class);
            registerBridge("cGetBool", "getStoredBoolean", String.class);
            registerBridge("cStoreBool", "storeValue", String.class, String.class);
            registerBridge("cPlayEffect", "playEffect", String.class);
            registerBridge("cAwardCoins", "setSpeechVolume", String.class);
            registerBridge("cNotifyApp", "sendCommandAndWait", String.class);
            registerBridge("cScheduleAlarm", "scheduleAlarm", String.class, String.class, String.class);
            registerBridge("cCancelAlarm", "cancelAlarm", String.class);
            registerBridge("cPlayBackgroundEffect", "showText", String.class);
            registerBridge("cWaitForBackgroundEffectsToComplete", "waitForBackgroundEffectsToComplete");
            registerBridge("cStopBackgroundEffects", "startAnimation");
            registerBridge("cStopBackgroundEffect", "playAnimation", String.class);
            registerBridge("cLoopBackgroundEffect", "playEffect", String.class);
            registerBridge("cSwapBackgroundEffect", "queueAnimation", String.class, String.class, String.class);
            registerBridge("cUnlockItem", "unlockItem", String.class);
            registerBridge("cIsItemUnlocked", "isItemUnlocked", String.class);
            registerBridge("cMakeGetRequest", "httpGet", String.class, String.class);
            registerBridge("cMakePutRequest", "httpPost", String.class, String.class, String.class);
            registerBridge("cGetBirthday", "getBirthday");
            registerBridge("cGetName", "getName");
            registerBridge("cGetGender", "getGender");
            registerBridge("cGetLanguage", "getLanguage");
            registerBridge("cScheduleNotificationAfterTime", "scheduleNotification", String.class, String.class);
            registerBridge("cActivateItem", "activateItem", String.class);
            registerBridge("cDeactivateItem", "deactivateItem", String.class);
            registerBridge("cActivatePack", "activatePack", String.class);
            registerBridge("cDeactivatePack", "deactivateCustomization", String.class);
            registerBridge("cRestartActivity", "startSpeech");
            registerBridge("cResumeActivityAtBeginning", "stopSpeech");
            registerBridge("cGetActiveCustomizations", "getActiveCustomizations");
            registerBridge("cGetCurrentActivityID", "getCurrentActivityID");
            registerBridge("cListenForSomething", "listenWithTimeout", String.class);
            registerBridge("cIsToyOnline", "isToyOnline");
            registerBridge("cIsPackDownloaded", "isPackDownloaded", String.class);
            registerBridge("cDownloadPack", "activatePack", String.class);
            registerBridge("cGetWifiStatus", "getWifiStatus");
            registerBridge("cInstallFirmWareUpgrade", "installFirmWareUpgrade");
            registerBridge("cIsActivityAborted", "isActivityAborted");

            // Level -1 selects Rhino's interpreter rather than generating JVM bytecode, which the
            // Android runtime cannot load.
            Context.getCurrentContext().setOptimizationLevel(-1);

            Script activityClosure = Context.getCurrentContext().compileString(fileName, "Activity", 1, null);

            // Runs the script's top-level code on the calling thread, so any bridge that blocks,
            // such as a tap wait, blocks the constructor as well.
            activityClosure.exec(Context.getCurrentContext(), scriptContext);

        } catch (Exception e) {
            // Any compile, runtime or binding failure leaves the connector aborted and not
            // running, so later bridge calls return at once.
            AppLog.error(e);
            abort();
            end();
        } finally {
            Context.exit();
        }
    }

    /**
     * Required by ScriptableObject; Rhino uses the returned name when it describes this object.
     */
    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    /**
     * Runs another script in the scope built by the constructor, so it can call the bridges and
     * anything the earlier script defined. It blocks while paused, then sets running and attaches
     * this connector to the ActivityManager2 singleton before executing; the script runs to
     * completion on the calling thread.
     */
    public void loadActivity(String activityName) {
        waitWhilePaused();

        Context.enter();

        activityAborted = false;

        try {

            // Optimization level is a per-Context setting, and this enter creates a fresh Context
            // once the constructor's has been exited, so the level is set again here.
            Context.getCurrentContext().setOptimizationLevel(-1);

            Script activityClosure = Context.getCurrentContext().compileString(activityName, "Activity", 1, null);

            // running and the engine are set before exec, so both are in place when the script's
            // first bridge call executes.
            setRunning(true);
            speechEngine = ActivityManager2.getInstance();
            speechEngine.setCurrentConnector(this);


            // Logs, as milliseconds, the value that stopTimer returns for the "loadActivity_Total"
            // timer.
            AppLog.info("loadActivity time: %d ms", Application.getInstance().stopTimer("loadActivity_Total"));

            activityClosure.exec(Context.getCurrentContext(), scriptContext);

        } catch (Exception e) {
            AppLog.error(e);
            abort();
            end();
        } finally {
            Context.exit();
        }
    }
    
    // lookup failures propagate to the constructor, which aborts the activity
	private void registerBridge(String cFunction, String jFunction, Class<?>... args) throws Exception {
		// getMethod finds only public methods and needs the exact parameter list, which is why
		// each registration repeats String.class once per argument. Because the parameters are
		// declared as String, Rhino's FunctionObject converts script values to text: cWait(1.5)
		// arrives as "1.5", and an omitted argument arrives as "undefined".
		Method m;
		if (args.length > 0) {
			m = JsConnector.class.getMethod(jFunction, (Class<?>[])args);
        }
        else {
        	m = JsConnector.class.getMethod(jFunction);
        }
        
		// The connector is passed as the parent scope; ReflectiveBinding later uses it as the
		// receiver of the Java call.
		FunctionObject a = new ReflectiveBinding(cFunction,  m, this);

		// Defines the function as a global property of the shared scope, replacing any earlier
		// value with the same name.
		scriptContext.put(cFunction, scriptContext, a);
    }

    /**
     * Bound to cRestartActivity; it asks the engine to reload the current activity unless the
     * connector is aborted or detached.
     */
    public void startSpeech() {
        waitWhilePaused();

        if (!aborted && speechEngine != null) {
            speechEngine.reloadCurrentActivity();
        }
    }

    /**
     * Bound to cResumeActivityAtBeginning; it asks the engine to reload the saved activity under
     * the same conditions.
     */
    public void stopSpeech() {
        waitWhilePaused();

        if (!aborted && speechEngine != null) {
            speechEngine.reloadSavedActivity();
        }
    }

    /**
     * seconds must be integer text such as "90"; a value like "1.5" makes Integer.parseInt throw
     * back into the script. Nothing happens when the connector is aborted or detached, or when
     * either argument is null.
     */
    public void scheduleNotification(String body, String seconds)
    {
        waitWhilePaused();

        if (!aborted && speechEngine != null && body != null && seconds != null) {
            int s = Integer.parseInt(seconds);

            Application.getInstance().getSmartToyApplicationDelegate().scheduleNotificationAfterTime(body, s);
        }
    }

    /**
     * Runs one voice-assistant turn when the network handler reports active and the AvsClient is
     * activated. It plays the start sound, waits 500 ms, then polls every 25 ms until playback
     * ends, so the sound finishes before recording is enabled. It then records while listening for
     * any speech for up to 8 seconds, and if anything but "<timeout>" comes back it plays the stop
     * sound and sends the drained recording.
     */
    public void activateVoiceAssistant()
    {
        waitWhilePaused();

        try
        {
            if (!aborted)
            {
                if (!AsyncTaskHandler.getInstance().isActive())
                {
                    AppLog.debug("AVS network not connected to use voice assistant.");
                }
                else if (com.amazon.avs.AvsClient.getInstance().isActivated())
                {
                    AppLog.debug("Listen for speech to send to AVS voice assistant");

                    AudioPlaybackManager.getInstance().playAsset(AudioPlaybackManager.voiceAssistStartSound, null);

                    Thread.sleep(500);

                    while (AudioPlaybackManager.getInstance().isAudioPlaying())
                    {
                        if (aborted) {
                            break;
                        }

                        Thread.sleep(25);
                    }

                    // Recording is enabled only around the listen call. It is disabled again
                    // afterwards, and also in the catch block, so an exception does not leave it
                    // on.
                    AudioRecorder.setRecordedAudioEnabled(true);

                    // listenWithTimeout passes no phrase list, so any recognized speech returns
                    // "<unrecognized>" rather than the words. That value still counts as speech
                    // here, because only "<timeout>" is rejected.
                    String response = listenWithTimeout(String.valueOf(8.0f));

                    if (!aborted && !response.equalsIgnoreCase("<timeout>"))
                    {
                        AudioPlaybackManager.getInstance().playAsset(AudioPlaybackManager.voiceAssistStopSound, null);

                        com.amazon.avs.AvsClient.getInstance().sendSpeech(AudioRecorder.drainRecordedAudio());
                    }
                    AudioRecorder.setRecordedAudioEnabled(false);
                }
                else
                {
                    AppLog.debug("AVS voice assistant not activated");
                }
            }
        }
        catch (Exception ex)
        {
            AppLog.error(ex);
            AudioRecorder.setRecordedAudioEnabled(false);
        }
    }

    /**
     * A missing or non-numeric timeout keeps the 8-second default; "undefined" from an omitted
     * script argument also fails to parse and falls back to it.
     */
    public String listenWithTimeout(String timeout) {
        float timeoutSeconds = 8;
        try {
            timeoutSeconds = Float.parseFloat(timeout);
        } catch (Exception e) {
            // keep the default timeout
        }


        return listen(null, null, timeoutSeconds, false);
    }

    /**
     * Accepts the phrase list as text, either a JSON-like array or comma-separated words. For
     * example '["yes", "no thanks"]' loses its brackets and quotes to become 'yes, no thanks',
     * then is split on commas and trimmed to "yes" and "no thanks". That stripped string is also
     * passed to listen as the grammar kind used for the model lookup. An empty list returns
     * "<timeout>" without listening and without waiting out a pause.
     */
    public String listenForPhrases(String phrases, String timeoutSeconds) {

        String[] listenPhraseList;
        if (TextUtils.isEmpty(phrases)) {
            return "<timeout>";
        }
        else {
            phrases = phrases.replace("[", "");
            phrases = phrases.replace("]", "");
            phrases = phrases.replace("\"", "");
            listenPhraseList = phrases.split(",");

            for (int i = 0; i < listenPhraseList.length; ++i)   {
                listenPhraseList[i] = listenPhraseList[i].trim();
            }
        }

        // Same fallback as listenWithTimeout: a timeout that does not parse as a float keeps 8
        // seconds.
        float seconds = 8.0f;
        try {
            seconds = Float.parseFloat(timeoutSeconds);
        } catch (Exception e) {
            // keep the default timeout
        }

        // the "something" keyword listens for any speech
        if (listenPhraseList.length == 1 && listenPhraseList[0].equalsIgnoreCase("something")) {
            return listenWithTimeout(timeoutSeconds);
        }

        return listen(listenPhraseList, phrases, seconds, false);
    }

    /**
     * Returns the matched phrase from the list, "<unrecognized>" when speech was heard but matched
     * nothing, or "<timeout>" when none was heard or when abort, pause or a missing engine cut the
     * wait short. Every return except the final else branch reports the outcome through
     * recordInteraction when an engine is attached: true for a timeout, false for heard speech.
     */
    public String listen(String[] phrases, String grammarKind, float timeoutSeconds, boolean startSpeech) {
        waitWhilePaused();

        AppLog.debug("JSConnector: Listen Called");

        Application.getInstance().startTimer("CobaltModelLoading");

        if (startSpeech) {
            speechEngine = ActivityManager2.getInstance();
            speechEngine.setCurrentConnector(this);
        }

        if (aborted || stopped) {
            if (speechEngine != null) {
                speechEngine.recordInteraction(true);
            }

            return "<timeout>";
        }

        String[] listenPhraseList = phrases;
        ArrayList<String> listenPhrases = new ArrayList<String>();

        // without a phrase list any speech is accepted
        boolean bVoiceAssistEnabled = (phrases == null);

        // The returned list is read by position, index 0 as the model path and index 1 as the
        // grammar path, so it must hold at least two entries for any grammarKind, including null.
        ArrayList<String> modelConfig = ContentPackManager.getModelConfigPaths(grammarKind);
        String modelPath = modelConfig.get(0);
        String grammarPath = modelConfig.get(1);

        // Detection state and the previous text are both cleared before listening, so a result
        // left over from an earlier call cannot satisfy this wait.
        speechDetected = false;
        clearSpeech();

        // Phrases are lowercased with the device locale, then the common phrases are appended as
        // they are, so common phrases also become possible return values.
        if (!bVoiceAssistEnabled) {
            listenPhrases = new ArrayList<String>();

            for (int i = 0; i < listenPhraseList.length; i++) {
                listenPhrases.add(listenPhraseList[i].toLowerCase(Locale.getDefault()));
            }

            ArrayList<String> commonPhrases = AudioPlaybackManager.getInstance().getCommonPhrases();
            if (commonPhrases != null && commonPhrases.size() > 0) {
                AppLog.error("Adding common phrases: %d", commonPhrases.size());
                listenPhrases.addAll(commonPhrases);
            }
        }

        ArrayList<String> allAliases = new ArrayList<String>();
        HashMap<String,HashMap<String, String>> dictionaryAliasList = new HashMap<String, HashMap<String, String>>();

        AppLog.debug("Cobalt Dictionary Lookup start");

        // For each phrase that has aliases, builds a map from each alias to itself, keyed by the
        // phrase, and adds the aliases to the flat list given to the recognizer. A phrase for
        // which getSpeechAliases returns null is left out of both, so it can never be returned as
        // a match.
        for (String listenPhrase : listenPhrases) {

            String phrase = listenPhrase.trim();

            String[] itemSynonyms = AudioPlaybackManager.getInstance().getSpeechAliases(phrase);

            if (itemSynonyms != null) {
                HashMap<String, String> itemSynonymsList = new HashMap<String, String>();
                for (int i = 0; i < itemSynonyms.length; i++) {
                    allAliases.add(itemSynonyms[i]);
                    itemSynonymsList.put(itemSynonyms[i], itemSynonyms[i]);
                }
                dictionaryAliasList.put(phrase, itemSynonymsList);
            }
        }
        AppLog.debug("Cobalt Dictionary Lookup end");

        // A second check catches an abort that arrived during the alias lookup, before recognition
        // is started.
        if (aborted) {
            if (speechEngine != null) {
                speechEngine.recordInteraction(true);
            }

            return "<timeout>";
        }

        if (speechEngine != null) {
            AppLog.debug("Listen Started");
            // In the open-listening case the keyword list is null rather than the empty alias
            // list.
            speechEngine.setListenKeywords(bVoiceAssistEnabled ? null : allAliases, modelPath, grammarPath);
        }

        // elapsed counts 50 ms ticks rather than clock time, so each pass adds 0.05 even when a
        // sleep was interrupted or took longer.
        float elapsed = 0;

        // The wait ends on the first of these: the timeout runs out, a final result arrives, a
        // partial result with speechLevel of at least 100 arrives, the script aborts, or the
        // connector is paused. Detected speech cuts the remaining wait to 2 seconds. A partial
        // result with level 60 keeps the wait
        // going; the same text at level 100 ends it.
        while (    (speechEngine != null)
                && (elapsed < timeoutSeconds)
                && (   (recognizedSpeech == null)
                || (!speechFinal && speechLevel < 100))
                && !aborted
                && !paused) {
            // Example: with an 8-second timeout and speech detected at 3 seconds, 5 seconds
            // remain, so elapsed resets to 0 and the limit becomes 2, ending the wait by 5 seconds
            // in total. If speech is detected at 6.5 seconds, only 1.5 remain and the original
            // limit stands.
            if (speechDetected && (timeoutSeconds - elapsed) > 2.0f) {
                elapsed = 0;
                timeoutSeconds = 2.0f;
            }

            elapsed += 0.05f;

            try
            {
                long sleep_time = (long)(1000 * 0.05f);
                Thread.sleep(sleep_time);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }

        // The result is classified, and playAudio(null) called, only when the loop ended with an
        // engine attached and without a pause or abort; otherwise the method returns "<timeout>".
        if (!paused && !aborted && speechEngine != null) {
            if (speechEngine != null) {
                speechEngine.playAudio(null);
            }

            if (recognizedSpeech != null)
            {
                AppLog.debug("Speech Detected");
                speechDetected = true;

                if (!bVoiceAssistEnabled) {

                    // Matching is an exact, whole-string lookup of the lowercased result in each
                    // phrase's alias map. The first phrase whose map contains it is returned, and
                    // HashMap iteration order decides between phrases that share an alias. For
                    // example, if "yes" has the aliases "yes" and "yeah", a result of "Yeah"
                    // returns "yes".
                    String bestMatch = recognizedSpeech.toLowerCase();

                    Iterator dictionaryIt = dictionaryAliasList.keySet().iterator();

                    while (dictionaryIt.hasNext())
                    {
                        String key = (String) dictionaryIt.next();

                        HashMap<String, String> match = dictionaryAliasList.get(key);

                        if ((match.get(bestMatch)) != null) {
                            if (speechEngine != null) {
                                speechEngine.recordInteraction(false);
                            }

                            // phrases addressed to Alexa get no special handling
                            if (!bestMatch.contains("suit lady") && bestMatch.contains("alexa")) {
                            }
                            AppLog.error("Listen Result: " + key);

                            return key;
                        }
                    }
                }
            }

            // speechDetected is always true here when recognizedSpeech was non-null, so any
            // unmatched text, and any open-listening result, returns "<unrecognized>".
            if (speechDetected) {
                if (speechEngine != null) {
                    speechEngine.recordInteraction(false);
                }

                AppLog.error("Listen Result: Unrecognized");

                return "<unrecognized>";
            }
            else {
                if (speechEngine != null) {
                    speechEngine.recordInteraction(true);
                }

			AppLog.error("Listen Result: No Speech -> Timeout");

            return "<timeout>";
        }
        }
        else {
            return "<timeout>";
        }
    }

    /**
     * Input words are split on single spaces and compared case-sensitively with the lowercase
     * list, so "ok" counts but "OK" does not. Example: "sure thing" is affirmative, while "no
     * sure" finds "sure" but isNegative sees the leading "no " and the result is false.
     */
    public boolean isAffirmative(String input) {
        // this method checks to see if the text of the input parameter contains an affirmative expression

        String[] inputWords;

        // split the input phrase into words
        inputWords = input.split(" ");

        boolean responseFound = false;

        // search through each word in the input phrase looking for a word present in the list of affirmative words
        outerloop:
        for (int x = 0; x < affirmativeWords.size(); x++) // iterate over all affirmative words
        {
            for (int y = 0; y < inputWords.length; y++) // iterate over all input words
            {
                // stop looking if we have found the response
                if (affirmativeWords.get(x).toLowerCase().compareTo(inputWords[y]) == 0)
                {
                    responseFound = true;
                    break outerloop;
                }
            }
        }

        if (responseFound)
        {
            if (isNegative(input)) // we may have a negative expression as well
            {
                return false; // a negative expression wins over an affirmative one
            }
            else // we have an affirmative expression
            {
                return true;
            }
        }
        // we didn't find an affirmative expression
        return false;
    }

    /**
     * Only a leading "no" is considered. It counts when the input is exactly "no", starts with "no
     * ", or the last speechLevel is above 50. So "nope" is negative at level 60 but not at level
     * 40, and "know" never is.
     */
    public boolean isNegative(String input) {
        boolean bNegative = false;

        if (input.length() >= 2 && input.substring(0, 2).compareTo("no") == 0)
        {
            if ((input.length() == 2) || // we have a single word response of "no"
                (speechLevel > 50) || // we are more than 50% sure so let's assume we heard a single "no"
                (input.substring(0, 3).compareTo("no ") == 0)) // we have a multi-word response that starts with "no"
            {
                bNegative = true;
            }
        }
        return bNegative;
    }

    /**
     * Bound to cNext. It hands the next activity to the engine and then aborts, so every later
     * bridge call from the running script returns immediately.
     */
    public void sendAndEnd(String parameters) {
        waitWhilePaused();

        if ((speechEngine != null) && (parameters != null) && !aborted) {
            speechEngine.setNextActivity(parameters);
            abort();
        }
    }

    /**
     * Bound to cPlayBackgroundEffect; it forwards the text to playActivityAudio without waiting.
     */
    public void showText(String text) {
        waitWhilePaused();

        if (speechEngine != null && text != null && !aborted) {
            speechEngine.playActivityAudio(text);
        }
    }

    /**
     * Starts the engine call on a new thread and polls every 50 ms until setCommandDone(true) or
     * an abort; there is no timeout. A failure inside the thread is only logged, and the wait
     * still depends on setCommandDone or abort.
     */
    public void speakAndWait(final String text) {
        waitWhilePaused();

        if (speechEngine != null && text != null && !aborted) {
            commandDone = false;

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        speechEngine.sendActivityEvent(text);
                    }
                    catch (Exception e)
                    {
                        AppLog.error(e);
                    }
                }
            }).start();

            while (!aborted && !commandDone)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException ex)
                {
                    AppLog.error(ex);
                }
            }
        }
    }

    /**
     * Bound to cSay. It works like speakAndWait, but it also clears stopped first and treats
     * markStopped as a third way to end the wait, so a stop issued before the call has no effect
     * on it.
     */
    public void playAnimationAndWait(final String key) {
        waitWhilePaused();

        if (speechEngine != null && key != null && !aborted) {
            // The flags are reset before the thread starts, so a completion reported quickly by
            // that thread cannot be overwritten afterwards.
            commandDone = false;
            stopped = false;

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        speechEngine.retryActivityHandle(key, 0);
                    }
                    catch (Exception e)
                    {
                        AppLog.error(e);
                    }
                }
            }).start();

            while (!aborted && !commandDone && !stopped)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException ex)
                {
                    AppLog.error(ex);
                }
            }
        }
    }

    /**
     * Bound to cSayText. It waits, with no timeout, for setSayTextDone(true), which also sets
     * pendingValue to an empty string. Only that call or an abort ends the wait; a pause does not.
     */
    public void sayTextAndWait(final String text) {
        waitWhilePaused();

        if (speechEngine != null && text != null && !aborted) {
            sayTextDone = false;

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        speechEngine.sayText(text);
                    }
                    catch (Exception e)
                    {
                        AppLog.error(e);
                    }
                }
            }).start();

            while (!aborted && !sayTextDone)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException ex)
                {
                    AppLog.error(ex);
                }
            }
            AppLog.error("sayText complete");
        }
    }

    /**
     * Bound to cSayName. Unlike the other command waits, this one gives up after 4000 ms of
     * counted sleep; elapsed grows by 50 only after a sleep that was not interrupted.
     */
    public void pauseBriefly()
    {
        waitWhilePaused();

        if (!aborted && (speechEngine != null))
        {
            commandDone = false;

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        speechEngine.playUserSound();
                    }
                    catch (Exception e)
                    {
                        AppLog.error(e);
                    }
                }
            }).start();

            float elapsed = 0;

            while (!aborted && !commandDone && elapsed < 4000)
            {
                try
                {
                    long sleep_time = (long)(50);
                    Thread.sleep(sleep_time);
                    elapsed += 50;
                }
                catch (InterruptedException ex)
                {
                    AppLog.error(ex);
                }
            }
        }
    }

    /**
     * Reads the selected profile's value first. When there is no profile or its value is empty, it
     * falls back to the preference named key_profileId, for example "score_7" for key "score" and
     * profile id "7". Whatever the preference lookup yields is returned, possibly null or empty.
     */
    public String getValue(String key) {
        waitWhilePaused();

        String value = null;
        if (ProfileManager.getSelectedProfile() != null) {
            value = ProfileManager.getSelectedProfile().getString(key);
        }

        if (TextUtils.isEmpty(value)) {
            // if the profile has no value for the key, then check the preferences keyed by profile id
            value = Preferences.getString(String.format("%s_%s", key, ProfileManager.getSelectedProfileId()));
        }

        return value;
    }

    /**
     * A null key skips the lookup and yields 0, and an empty or missing stored value also yields
     * 0. Stored text that is not an integer, such as "2.5" written through cStoreFloat, makes
     * Integer.valueOf throw.
     */
    public Integer getStoredInt(String key) {
        String value = "0";
        if (key != null) {
            value = getValue(key);
            if (TextUtils.isEmpty(value)) {
                value = "0";
            }
        }

        return Integer.valueOf(value);
    }

    /**
     * Same defaults as getStoredInt, using "0.0"; integer text such as "3" parses as 3.0.
     */
    public Float getStoredFloat(String key) {
        String value = "0.0";
        if (key != null) {
            value = getValue(key);
            if (TextUtils.isEmpty(value)) {
                value = "0.0";
            }
        }

        return Float.valueOf(value);
    }

    /**
     * Boolean.valueOf is true only for "true" in any case, so any other stored text, including "1"
     * or "yes", reads as false.
     */
    public Boolean getStoredBoolean(String key) {
        String value = "false";
        if (key != null) {
            value = getValue(key);
            if (TextUtils.isEmpty(value)) {
                value = "false";
            }
        }

        return Boolean.valueOf(value);
    }


    /**
     * Writes either to the selected profile, followed by a scheduled profile update, or, when no
     * profile is selected, to the preference named key_profileId. Every value is stored as text,
     * which is why the typed getters parse it on the way back.
     */
    public void storeValue(String key, String value) {
        waitWhilePaused();

        if ((key != null) && (value != null) && !aborted) {
            Profile profile = ProfileManager.getSelectedProfile();


            if (profile != null) {
                AppLog.error("JS: storeValue = (%s,%s)", key, value);

                profile.setValue(key, value);
                ProfileManager.scheduleProfileUpdate(false);
            }
            else {
                // write to the preferences with the profile id to make the key unique
                Preferences.put(String.format("%s_%s", key, ProfileManager.getSelectedProfileId()), value);
            }
        }
    }

    /**
     * Sleeps in 10 ms steps until the given seconds pass, an abort, or markStopped; "1.5" gives
     * about 150 passes. A pause set during the wait does not end it, and non-numeric text makes
     * parseFloat throw.
     */
    public void waitSeconds(String param) {
        waitWhilePaused();

        if (param != null) {
            float seconds = Float.parseFloat(param);
            float elapsed = 0;

            while (!aborted && !stopped && elapsed < seconds) {
                elapsed += 0.01f;

                try
                {
                    long sleep_time = (long)(1000 * 0.01f);
                    Thread.sleep(sleep_time);
                }
                catch (InterruptedException ex)
                {
                    AppLog.error(ex);
                }
            }
        }
    }

    /**
     * Bound to cWaitForTap and cWaitForUser. Returns true at once when the connector is aborted,
     * stopped or detached, and true when consumeTap ended the wait in time. Returns false on
     * timeout, or when an abort, pause or detach is in effect once the wait ends. An empty value
     * or "undefined" means no limit.
     */
    public boolean waitForTap(String timeout) {
        boolean tapped = false;
        long timeoutMillis;

        if (aborted || stopped || (speechEngine == null)) {
            return true;
        }

        waitWhilePaused();

        // startTime is taken after any pause, so time spent paused does not count against the
        // timeout.
        long startTime = System.currentTimeMillis();

        if (aborted || paused || (speechEngine == null)) {
            return tapped;
        }

        // tapWaiting is set before the engine is told to expect a tap, so a consumeTap that
        // arrives at once is not ignored.
        tapWaiting = true;

        speechEngine.startWaitingForTap();

        if (TextUtils.isEmpty(timeout) || timeout.equalsIgnoreCase("undefined")) {
            timeoutMillis = 0;
        }
        else {
            // Example: "2.5" becomes 2500 ms. The cast truncates, so "0.0004" becomes 0 and means
            // no limit.
            timeoutMillis = (long)(Float.parseFloat(timeout) * 1000.0f);
        }

        while (!aborted && tapWaiting) {
            if (timeoutMillis != 0) {
                if ((System.currentTimeMillis() - startTime) >= timeoutMillis) {
                    break;
                }
            }

            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }

        tapWaiting = false;

        if (aborted || paused || (speechEngine == null)) {
            return tapped;
        }

        speechEngine.stopWaitingForTap();

        // A timeout of 0 always counts as tapped; otherwise the elapsed time decides, so a tap
        // that lands after the limit reads as a timeout.
        if (timeoutMillis == 0 || (System.currentTimeMillis() - startTime) < timeoutMillis || aborted) {
            tapped = true;
        }

        // On an embedded toy a timeout feeds the sleep logic through onTimeoutTick, and a tap
        // resets the sleep countdown.
        if (Application.getInstance().isEmbeddedToy()) {
            if (!tapped) {
                SleepManager.getInstance().onTimeoutTick();
            }
            else {
                SleepManager.getInstance().resetSleepOnInteraction();
            }
        }

        return tapped;
    }

    /**
     * Same contract as waitForTap, but stopWaitingForToss ends the wait. Unlike the tap wait, a
     * pause also ends this loop, and the result is then false. On an embedded toy a successful
     * toss calls resetSleepOnResume instead of resetSleepOnInteraction.
     */
    public boolean waitForToss(String timeout) {
        boolean thrown = false;
        long timeoutMillis;

        if (aborted || stopped || (speechEngine == null)) {
            return true;
        }

        waitWhilePaused();

        if (aborted || paused || (speechEngine == null)) {
            return thrown;
        }

        tossWaiting = true;
        long startTime = System.currentTimeMillis();

        speechEngine.startWaitingForToss();

        if (TextUtils.isEmpty(timeout) || timeout.equalsIgnoreCase("undefined")) {
            timeoutMillis = 0;
        }
        else {
            timeoutMillis = (long)(Float.parseFloat(timeout) * 1000.0f);
        }

        while (!aborted && !paused && tossWaiting) {
            if (timeoutMillis != 0) {
                if ((System.currentTimeMillis() - startTime) >= timeoutMillis) {
                    break;
                }
            }

            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }

        tossWaiting = false;

        if (aborted || paused || (speechEngine == null)) {
            return thrown;
        }

        speechEngine.stopWaitingForToss();

        if (timeoutMillis == 0 || (System.currentTimeMillis() - startTime) < timeoutMillis || aborted) {
            thrown = true;
        }

        if (Application.getInstance().isEmbeddedToy()) {
            if (!thrown) {
                SleepManager.getInstance().onTimeoutTick();
            }
            else {
                SleepManager.getInstance().resetSleepOnResume();
            }
        }

        return thrown;
    }

    /**
     * Reports a toss by clearing the flag. waitForToss then leaves its loop and reports success if
     * the limit has not passed.
     */
    public void stopWaitingForToss() {
        tossWaiting = false;
    }

    /**
     * Bound to cWaitForAcceleration. Returns the vector text handed to setAccelerometerReading, or
     * "accel.none" on timeout and when the connector is aborted, stopped, paused or detached. The
     * reading is reset before waiting, so an earlier vector is not returned.
     */
    public String readAccelerometer(String timeout) {
        String vector = "accel.none";
        long timeoutMillis;

        if (aborted || stopped || (speechEngine == null)) {
            return vector;
        }

        waitWhilePaused();

        if (aborted || paused || (speechEngine == null)) {
            return vector;
        }

        accelWaiting = true;
        accelReading = "accel.none";
        long startTime = System.currentTimeMillis();

        speechEngine.startWaitingForAcceleration();

        if (TextUtils.isEmpty(timeout) || timeout.equalsIgnoreCase("undefined")) {
            timeoutMillis = 0;
        }
        else {
            timeoutMillis = (long)(Float.parseFloat(timeout) * 1000.0f);
        }

        while (!aborted && accelWaiting) {
            if (timeoutMillis != 0) {
                if ((System.currentTimeMillis() - startTime) >= timeoutMillis) {
                    break;
                }
            }

            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }

        accelWaiting = false;

        if (aborted || paused || (speechEngine == null)) {
            return vector;
        }

        speechEngine.stopWaitingForAcceleration();

        // thrown only selects which SleepManager call is made on an embedded toy; the return value
        // is the reading itself.
        boolean thrown = true;

        if (timeoutMillis != 0 && (System.currentTimeMillis() - startTime) >= timeoutMillis && !aborted) {
            thrown = false;
        }

        if (Application.getInstance().isEmbeddedToy()) {
            if (!thrown) {
                SleepManager.getInstance().onTimeoutTick();
            }
            else {
                SleepManager.getInstance().resetSleepOnResume();
            }
        }

        return accelReading;
    }

    /**
     * Ends the wait in readAccelerometer and supplies the value it returns.
     */
    public void setAccelerometerReading(String vector) {
        accelWaiting = false;
        accelReading = vector;
    }

    /**
     * Bound to cWaitForMotion. Same contract as waitForTap, but stopWaitingForMovement ends the
     * wait. After a normal end it always refreshes the sleep timer, whether motion arrived or the
     * limit passed.
     */
    public boolean waitForMovement(String timeout) {
        boolean moved = false;
        long timeoutMillis;

        if (aborted || stopped || (speechEngine == null)) {
            return true;
        }

        waitWhilePaused();

        if (aborted || paused || (speechEngine == null)) {
            return moved;
        }

        motionWaiting = true;
        long startTime = System.currentTimeMillis();

        speechEngine.startWaitingForMotion();

        if (TextUtils.isEmpty(timeout) || timeout.equalsIgnoreCase("undefined")) {
            timeoutMillis = 0;
        }
        else {
            timeoutMillis = (long)(Float.parseFloat(timeout) * 1000.0f);
        }

        while (!aborted && motionWaiting) {
            if (timeoutMillis != 0) {
                if ((System.currentTimeMillis() - startTime) >= timeoutMillis) {
                    break;
                }
            }

            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }

        motionWaiting = false;

        if (aborted || paused || (speechEngine == null)) {
            return moved;
        }

        speechEngine.stopWaitingForMotion();
        SleepManager.getInstance().refreshSleepTimer();

        if (timeoutMillis == 0 || (System.currentTimeMillis() - startTime) < timeoutMillis || aborted) {
            moved = true;
        }

        return moved;
    }

    public void stopWaitingForMovement() {
        motionWaiting = false;
    }

    /**
     * Bound to cLogMilestone. The level must be integer text. It is parsed on the calling thread,
     * so bad text throws to the script, while failures in the engine call are only logged on the
     * new thread. The method does not wait.
     */
    public void setMicGain(String level) {
        waitWhilePaused();

        if (speechEngine == null || (level == null)) {
            return;
        }

        final int gain = Integer.parseInt(level);

        if (!aborted)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        speechEngine.recordPlaythroughResponse(gain);
                    }
                    catch (Exception e)
                    {
                        AppLog.error(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Bound to cNotifyApp. It clears animationDone, sends the command on a new thread and polls
     * every 10 ms until markAnimationDone or an abort; there is no timeout. For
     * "ACTIVATE_VOICE_ASSISTANT" the voice-assistant turn runs on this thread, alongside the send,
     * before the wait begins.
     */
    public void sendCommandAndWait(String command) {
        waitWhilePaused();

        if (speechEngine == null || (command == null)) {
            return;
        }

        final String animation = command;

        animationDone = false;

        if (!aborted)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        speechEngine.sendToyAnimation(animation);
                    }
                    catch (Exception e)
                    {
                        AppLog.error(e);
                    }
                }
            }).start();

            if (animation.equalsIgnoreCase("ACTIVATE_VOICE_ASSISTANT")) {
                activateVoiceAssistant();
            }

        }

        while ((!aborted && !animationDone)) {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }
    }

    public void markAnimationDone() {
        animationDone = true;
    }

    /**
     * Bound to cScheduleAlarm. It returns immediately: the alarm is scheduled and then the profile
     * update requested on a new thread, and a failure there is only logged. data may be null.
     */
    public void scheduleAlarm(String id, String hours, String data)
    {
        waitWhilePaused();

        if (aborted || (speechEngine == null) || (id == null) || (hours == null))
        {
            return;
        }

        final String alarmId = id;
        final String alarmTime = hours;
        final String alarmData = data;

        if (!aborted)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AlarmManager.scheduleAlarm(alarmId, alarmTime, alarmData);
                        ProfileManager.scheduleProfileUpdate(false);
                    }
                    catch (Exception e)
                    {
                        AppLog.error(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Bound to cCancelAlarm. It mirrors scheduleAlarm, cancelling on a new thread and then
     * scheduling a profile update.
     */
    public void cancelAlarm(final String id) {
        waitWhilePaused();

        if (aborted || (speechEngine == null) || (id == null))
        {
            return;
        }

        if (!aborted)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AlarmManager.cancelAlarm(id);
                        ProfileManager.scheduleProfileUpdate(false);
                    }
                    catch (Exception e)
                    {
                        AppLog.error(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Bound to cAwardCoins. The amount must be integer text such as "25"; it is parsed here and
     * added as coins on a new thread, so the call returns at once.
     */
    public void setSpeechVolume(String level) {
        waitWhilePaused();

        if (level == null) {
            return;
        }

        final int amount = Integer.parseInt(level);

        if (!aborted) {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        speechEngine.addCoins(Integer.valueOf(amount));
                    }
                    catch (Exception e)
                    {
                        AppLog.error(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Bound to cAnimate. An empty or "undefined" level sends a null volume to sendToyState; any
     * other level must be integer text.
     */
    public void setEffectVolume(String soundName, String level) {
        waitWhilePaused();

        if (speechEngine == null || (soundName == null) || aborted) {
            return;
        }

        Integer amount = null;

        if (!TextUtils.isEmpty(level) && !level.equalsIgnoreCase("undefined")) {
            amount = Integer.parseInt(level);
        }

        final String name = soundName;
        final Integer volume = amount;

        speechEngine.sendToyState(name, volume);
    }

    /**
     * Bound to cIsNameAvailable; it reports whether the engine has a user sound, or false when
     * aborted or detached.
     */
    public boolean isSpeaking() {
        waitWhilePaused();

        if (!aborted && (speechEngine != null))
        {
            return speechEngine.hasUserSound();
        }

        return false;
    }

    /**
     * Bound to cIsMusicAvailable. Returns false when aborted or when the "EnableMusic" preference
     * reads true; otherwise it reports whether the music player has tracks.
     */
    public boolean isMusicAvailable() {
        waitWhilePaused();

        boolean musicDisabledInPrefs = Preferences.getBoolean("EnableMusic");

        if (!aborted && !musicDisabledInPrefs)
        {
            return MusicPlayer.getInstance().hasTracks();
        }

        return false;
    }

    /**
     * Bound to cPlayMusic. It marks music as playing, posts the actual start to the main thread,
     * then blocks in 30 ms steps until the engine reports music stopped, an abort, or pause or
     * abort clears the engine reference. Setting the flag first keeps the loop from ending before
     * the posted start runs.
     */
    public void playMusic() {
        waitWhilePaused();

        if (aborted || (speechEngine == null)) {
            return;
        }

        speechEngine.setMusicPlaying(true);

        Application.getInstance().runOnMainThread(new Runnable(){
            @Override
            public void run() {
                speechEngine.playMusic();
            }
        });

        while ((!aborted && (speechEngine != null)) && speechEngine.isMusicPlaying()) {
            try
            {
                Thread.sleep(30);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }
    }

    public void stopMusic() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.stopMusic();
    }

    /**
     * Volume defaults to 1 and length to 0. The duration is given in seconds and sent in
     * milliseconds, so "1.5" becomes 1500.
     */
    public void playEffectTimed(String effect, String level, String duration) {
        waitWhilePaused();

        if (speechEngine == null || (effect == null) || aborted) {
            return;
        }

        Integer volume = 1;
        Integer length = 0;

        if (!TextUtils.isEmpty(level) && !level.equalsIgnoreCase("undefined")) {
            volume = Integer.parseInt(level);
        }

        if (!TextUtils.isEmpty(duration) && !duration.equalsIgnoreCase("undefined")) {
            length = (int)(Float.parseFloat(duration) * 1000);
        }

        final String name = effect;
        final Integer amount = volume;
        final Integer value = length;

        speechEngine.sendToyValue(name, amount, value);
    }

    public void stopAllAudio() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.clearToy();
    }

    /**
     * Bound to cWaitForAnimationToComplete. It discards any earlier signal, then waits with no
     * timeout for setSignal(true); an abort, or a pause that clears speechEngine, also ends it.
     */
    public void waitForSignal() {
        waitWhilePaused();

        if (aborted) {
            return;
        }

        signalReceived = false;

        while ((speechEngine != null) && !signalReceived && !aborted) {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }
    }

    /**
     * Waits with no limit until no background effect plays any more, or an abort. A looping
     * effect keeps it waiting until it is stopped.
     */
    public void waitForBackgroundEffectsToComplete() {
        waitWhilePaused();

        while (!aborted && EffectManager.getInstance().isActive()) {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }
    }

    /**
     * Bound to cCanInterruptActivity. Boolean.parseBoolean treats only "true", in any case, as
     * true, so "undefined" or "1" disables interruption.
     */
    public void setMicEnabled(String param) {
        waitWhilePaused();

        if (speechEngine == null || (param == null)) {
            return;
        }

        boolean enable = Boolean.parseBoolean(param);

        if (!aborted) {
            speechEngine.setInterruptionEnabled(enable);
        }
    }


    /**
     * Bound to cHandleAccelerometerInput; it uses the same true-only parsing to switch motion
     * handling.
     */
    public void setSpeakerEnabled(String param) {
        waitWhilePaused();

        if (aborted || (speechEngine == null) || (param == null)) {
            return;
        }

        boolean enable = Boolean.parseBoolean(param);
        speechEngine.setMotionEnabled(enable);
    }

    /**
     * vibrate and stopVibrate, bound to cVibrate and cStopVibrate, forward to the engine's tap
     * start and tap end handlers.
     */
    public void vibrate() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.handleTapStart();
    }

    public void stopVibrate()
    {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.handleTapEnd();
    }

    /**
     * Each power and idle bridge forwards one engine call: cShutdown to programRequestedShutdown,
     * cStandby to notifyToyStopped, cSleep and cResumeAfterInterruption to resumeActivity, and
     * cClearInterruption to resetToIdle.
     */
    public void shutdown() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.programRequestedShutdown();
    }

    public void standby() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.notifyToyStopped();
    }


    public void sleep() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.resumeActivity();
    }

    public void resumeFromSleep() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.resetToIdle();
    }

    /**
     * Always returns null once any pause has ended.
     */
    public String getCurrentSpeech() {
        waitWhilePaused();

        return null;
    }

    /**
     * Bound to cFriendGoesNext; it passes the text to sendToyMessage.
     */
    public void setBackgroundMusic(String music) {
        waitWhilePaused();

        if (speechEngine == null || (music == null) || aborted) {
            return;
        }

        speechEngine.sendToyMessage(music);
    }

    /**
     * Bound to cCheckForInterruption; it calls the engine's vibrate.
     */
    public void checkForInterruption() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.vibrate();
    }

    /**
     * Gives callers outside this class access to the private pause wait.
     */
    public void waitIfPaused() {
        waitWhilePaused();
    }

    /**
     * stopAnimation, bound to cStopAnimation, pauses engine audio; startAnimation, bound to
     * cStopBackgroundEffects, resumes it.
     */
    public void stopAnimation() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.pauseAudio();
    }

    public void startAnimation() {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.resumeAudio();
    }

    /**
     * Bound to cStopBackgroundEffect; it passes the name to setToyMode.
     */
    public void playAnimation(String animation) {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.setToyMode(animation);
    }

    /**
     * Bound to both cPlayEffect and cLoopBackgroundEffect; each starts the named activity loop.
     */
    public void playEffect(String name) {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.playActivityLoop(name);
    }

    /**
     * Bound to cQueueAnimation and cSwapBackgroundEffect. loop is read with Boolean.valueOf, so
     * only "true", in any case, loops; an omitted argument, passed as "undefined", does not.
     */
    public void queueAnimation(String name, String animation, String loop) {
        waitWhilePaused();

        if (speechEngine == null || aborted) {
            return;
        }

        speechEngine.playAudioForHandle(name, animation, Boolean.valueOf(loop));
    }


    /**
     * canVibrate and isPhysicalToy report false when aborted or detached.
     */
    public boolean canVibrate() {
        waitWhilePaused();

        if (!aborted && (speechEngine != null))
        {
            return speechEngine.isVibrationAvailable();
        }

        return false;
    }


    public boolean isPhysicalToy() {
        waitWhilePaused();

        if (!aborted && (speechEngine != null))
        {
            return speechEngine.isInteractiveMode();
        }

        return false;
    }

    /**
     * say and sayImmediately store the text as the engine's skip action; cOnTap and cNewSkipAction
     * both reach sayImmediately.
     */
    public void say(String skipCommand) {
        sayImmediately(skipCommand);
    }

    public void sayImmediately(String skipCommand) {
        waitWhilePaused();

        if (skipCommand != null && !aborted && speechEngine != null) {
            speechEngine.setSkipAction(skipCommand);
        }
    }

    /**
     * Bound to cConsoleLog; script text goes through AppLog.error, so it appears at error level.
     */
    public void consoleLog(String text) {
        waitWhilePaused();

        if (aborted || (text == null))
        {
            return;
        }

        AppLog.error(text);
    }

    /**
     * Bound to cSetVolume. The value is applied synchronously, then listeners are notified on the
     * executor with a JSON message holding the original text; "0.5" is sent as {"VOL":"0.5"}.
     * Non-numeric text throws before anything changes.
     */
    public void setVolume(String percentage) {
        waitWhilePaused();

        if (percentage == null)
        {
            return;
        }

        float value = Float.parseFloat(percentage);

        if (!aborted)
        {
            // setVolumePercent sets the actual value for the app as well as for the toy if on a toy
            Application.getInstance().getSmartToyApplicationDelegate().setVolumePercent(value);

            Application.getInstance().runOnExecutor(new Runnable()
            {
                @Override
                public void run()
                {
                    // notify listeners of the new volume
                    final JSONObject json = new JSONObject();
                    try
                    {
                        json.putOpt("VOL", percentage);
                    }
                    catch (Exception ex)
                    {
                        AppLog.warn(ex);
                    }

                    ToyMessenger.getInstance().sendMessage(ToyMessenger.MessageType.TOY_VOLUME_UPDATED, json.toString());
                }
            });

        }
    }

    /**
     * Returns 1.0 rather than the stored volume once aborted.
     */
    public float getVolume() {
        waitWhilePaused();

        if (!aborted)
        {
            return Application.getInstance().getSmartToyApplicationDelegate().getVolumePercent();
        }

        return 1.0f;
    }

    /**
     * The accelerometer getters return ShakeDetector's current axis value, or 0 once aborted; they
     * do not wait for a new reading.
     */
    public float getAccelX() {
        waitWhilePaused();

        if (!aborted) {
            return ShakeDetector.getInstance().getX();
        }

        return 0;
    }

    public float getAccelY() {
        waitWhilePaused();

        if (!aborted) {
            return ShakeDetector.getInstance().getY();
        }

        return 0;
    }

    public float getAccelZ() {
        waitWhilePaused();

        if (!aborted) {
            return ShakeDetector.getInstance().getZ();
        }

        return 0;
    }

    /**
     * registerReceiver with a null receiver returns the sticky battery broadcast without
     * registering anything. Level divided by scale gives a fraction: 45 of 100 gives 0.45. If both
     * extras are missing, -1 / -1 yields 1.0. A null intent throws, and the exception is logged
     * and 0 returned.
     */
    public float getBatteryLevel() {
        waitWhilePaused();

        if (!aborted)
        {
            try
            {
                Intent intent = Application.getInstance().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                return ((float)level / (float)scale);
            }
            catch (Exception ex)
            {
                AppLog.error(ex);
            }
        }

        return 0;
    }

    /**
     * Sets the flag that scripts read through cIsActivityAborted; it stops nothing by itself.
     */
    public void markActivityAborted()
    {
        activityAborted = true;
    }

    /**
     * Bound to cEnd and also called on script failure. It waits out any pause, then marks the
     * activity aborted and not running. It does not set aborted, so bridges keep working after a
     * script calls cEnd.
     */
    public void end() {
        waitWhilePaused();
        markActivityAborted();

        setRunning(false);
    }

    public boolean isActivityAborted()
    {
        return activityAborted;
    }

    /**
     * Every polling loop in this class checks aborted, and most bridges check it or the engine
     * reference, so this ends waits and turns later calls into no-ops.
     */
    public void abort() {
        aborted = true;
        speechEngine = null;
    }

    public void clearSpeech() {
        this.recognizedSpeech = null;
    }


    /**
     * Called with each recognizer result. listen ends its wait when isFinal is true or level
     * reaches 100, and isNegative reads level, treating a value above 50 as confident.
     */
    public void setSpeechResult(String speech, boolean isFinal, int level) {
        clearSpeech();

        this.speechFinal = isFinal;
        this.recognizedSpeech = speech;
        this.speechLevel = level;
    }

    public void setCommandDone(boolean done) {
        commandDone = done;
    }

    /**
     * Also sets pendingValue to an empty string on every call, whether done is true or false.
     */
    public void setSayTextDone(boolean done) {
        this.pendingValue = "";
        sayTextDone = done;
    }

    public String getPendingValue()
    {
        return pendingValue;
    }

    public void setSignal(boolean signal) {
        signalReceived = signal;
    }

    public void setSpeechDetected(boolean detected) {
        speechDetected = detected;
    }

    /**
     * Returns true, and ends the loop in waitForTap, only when a tap wait is pending and the
     * connector is not aborted; otherwise the tap is ignored and false is returned.
     */
    public boolean consumeTap() {
        if (!aborted && tapWaiting) {
            tapWaiting = false;
            return true;
        }

        return false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Clears the engine reference as well as setting paused, so loops that test speechEngine end.
     * resume reattaches the current singleton rather than any engine held before.
     */
    public void pause() {
        paused = true;
        speechEngine = null;
    }

    public void resume() {
        paused = false;
        speechEngine = ActivityManager2.getInstance();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Spins in 10 ms steps while paused; an abort releases it so a paused script can still wind
     * down. Most bridges call it first, before their abort checks.
     */
    private void waitWhilePaused() {
        while (paused && !aborted) {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                AppLog.error(ex);
            }
        }
    }

    /**
     * Reads the raw jssimulator resource into a string, or returns null when reading fails.
     */
    public static String loadSimulatorScript() {
        String result = null;

        try {
            InputStream activityStream = Application.getInstance().getApplicationContext().getResources().openRawResource(R.raw.jssimulator);
            result = AppUtils.readStreamToString(activityStream);
        }
        catch (Exception ex) {
            AppLog.error(ex);
        }

        return result;
    }

    /**
     * The item bridges forward the item id to the engine. isItemUnlocked returns false when
     * aborted, detached or given null.
     */
    public boolean isItemUnlocked(String item) {
        waitWhilePaused();

        if (aborted || (speechEngine == null) || (item == null)) {
            return false;
        }

        return speechEngine.isItemUnlocked(item);
    }

    public void unlockItem(String item) {
        waitWhilePaused();

        if (aborted || (speechEngine == null) || (item == null)) {
            return;
        }

        speechEngine.unlockItem(item);
    }

    public void activateItem(String item) {
        waitWhilePaused();

        if (aborted || (speechEngine == null) || (item == null)) {
            return;
        }

        speechEngine.activateItem(item);
    }

    public void deactivateItem(String item) {
        waitWhilePaused();

        if (aborted || (speechEngine == null) || (item == null)) {
            return;
        }

        speechEngine.deactivateItem(item);
    }

    /**
     * Ends playAnimationAndWait and waitSeconds. listen and the tap, toss, accelerometer and
     * motion waits check it only on entry, and then return immediately.
     */
    public void markStopped() {
        stopped = true;
    }

    /**
     * Bound to cMakeGetRequest. Returns "0" without a request when aborted or given a null
     * argument; otherwise it returns whatever ServerApi.sendRequest returns.
     */
    public String httpGet(String api, String script) {
        waitWhilePaused();

        if (aborted || (api == null) || (script == null)) {
            return "0";
        }

        return ServerApi.sendRequest("GET", api, script, null);

    }

    /**
     * Bound to cMakePutRequest; it passes the method "POST" and data to sendRequest, with the same
     * "0" result on abort or a null argument.
     */
    public String httpPost(String api, String script, String data) {
        waitWhilePaused();

        if (aborted || (api == null) || (script == null) || (data == null)) {
            return "0";
        }

        return ServerApi.sendRequest("POST", api, script, data);
    }

    /**
     * The profile getters return an empty string when no profile is selected, and they do not
     * check aborted.
     */
    public String getBirthday() {
        waitWhilePaused();

        if (ProfileManager.getSelectedProfile() != null)
        {
            return ProfileManager.getSelectedProfile().getBirthdate();
        }

        return "";
    }

    public String getName() {
        waitWhilePaused();

        if (ProfileManager.getSelectedProfile() != null)
        {
            return ProfileManager.getSelectedProfile().getName();
        }

        return "";
    }

    public String getGender() {
        waitWhilePaused();

        if (ProfileManager.getSelectedProfile() != null)
        {
            return ProfileManager.getSelectedProfile().getGender();
        }

        return "";
    }

    public String getLanguage() {
        waitWhilePaused();

        return AppUtils.getLanguage();
    }

    /**
     * Bound to cLogPackCompletion; it asks the engine to finish the activity.
     */
    public void finishActivity() {
        waitWhilePaused();

        if (aborted || (speechEngine == null)) {
            return;
        }

        speechEngine.finishActivity();
    }


    /**
     * For each pack in the selected profile's metadata whose id matches and which is not yet
     * active, asks UserSession to activate it, marks the metadata and saves it. An unknown or
     * already active id does nothing.
     */
    public void activateCustomization(String customization) {
        waitWhilePaused();

        if (customization == null) {
            return;
        }

        if (!aborted) {
            ArrayList<Pack> packs = ContentPackManager.getPacksMetadataFor(ProfileManager.getSelectedProfileId());
            if (packs != null) {
                Iterator<Pack> tempPack = packs.iterator();
                while (tempPack.hasNext()) {
                    Pack pack = tempPack.next();
                    if ((pack.getId().equals(customization)) && (!pack.getActivated())) {
                        ArrayList<String> activateList = new ArrayList<String>();
                        activateList.add(customization);
                        UserSession.activatePacks(activateList, ProfileManager.getSelectedProfileId());
                        // mark the pack metadata as activated and save it
                        pack.setActivated(true);
                        ContentPackManager.saveCurrentMetadata();
                    }
                }
            }
        }
    }

    /**
     * Bound to cDeactivatePack. It is the reverse of activateCustomization: it acts only on
     * matching packs that are currently active and saves the metadata after each change.
     */
    public void deactivateCustomization(String customization) {
        waitWhilePaused();

        if (customization == null) {
            return;
        }

        if (!aborted) {
            ArrayList<Pack> packs = ContentPackManager.getPacksMetadataFor(ProfileManager.getSelectedProfileId());
            if (packs != null) {
                Iterator<Pack> tempPack = packs.iterator();
                while (tempPack.hasNext()) {
                    Pack pack = tempPack.next();
                    if ((pack.getId().equals(customization)) && (pack.getActivated())) {
                        ArrayList<String> deactivateList = new ArrayList<String>();
                        deactivateList.add(customization);
                        UserSession.deactivatePacks(deactivateList, ProfileManager.getSelectedProfileId());
                        // mark the pack metadata as deactivated and save it
                        pack.setActivated(false);
                        ContentPackManager.saveCurrentMetadata();
                    }
                }
            }
        }
    }

    /**
     * Returns the ids of the selected profile's activated packs as a JSON array, e.g. ["12","40"].
     */
    public String getActiveCustomizations() {
        // Lists every activated pack in metadata order, whether or not the connector is aborted.
        waitWhilePaused();

        JSONArray active = new JSONArray();
        for (Pack pack : ContentPackManager.getPacksMetadataFor(ProfileManager.getSelectedProfileId())) {
            if (pack.getActivated()) {
                active.put(pack.getId());
            }
        }

        return active.toString();
    }

    /**
     * Returns an empty string when aborted or detached.
     */
    public String getCurrentActivityID() {
        waitWhilePaused();

        if (!aborted && speechEngine != null) {
            return speechEngine.getActivityId();
        }
        else {
            return "";
        }
    }

    /**
     * Reports the network task handler's state only while an engine is attached; after abort or
     * pause the answer is false, because both clear the engine reference.
     */
    public boolean isToyOnline() {
        waitWhilePaused();

        if (speechEngine == null) {
            return false;
        }
        else {
            return AsyncTaskHandler.getInstance().isActive();
        }
    }

    /**
     * Bound to cIsPackDownloaded. The download check goes to the ActivityManager2 singleton
     * directly, so it works while detached. On an embedded toy, a downloaded pack found in the
     * profile's metadata is marked active in memory without saving. If it was not yet active and
     * the profile id is not "0", a server activation task is queued with ASAP priority.
     */
    public boolean isPackDownloaded(String tempID) {
        boolean isDownloaded = false;

        waitWhilePaused();

        if (!TextUtils.isEmpty(tempID)) {
            isDownloaded = ActivityManager2.getInstance().hasContentPack(tempID);
            AppLog.error("Pack " + tempID + " isDownloaded? " + isDownloaded);
            if (isDownloaded && Application.getInstance().isEmbeddedToy()) {
                ArrayList<Pack> packList = ContentPackManager.getPacksMetadataFor(ProfileManager.getSelectedProfileId());
                for (int packMetaIndex = 0; packMetaIndex < packList.size(); packMetaIndex++) {
                    // find this pack in the metadata list to check whether it's activated
                    if (packList.get(packMetaIndex).getId().equals(tempID)) {
                        AppLog.error("Pack " + tempID + " activated? " + packList.get(packMetaIndex).getActivated());
                        if (!ProfileManager.getSelectedProfileId().equals("0") && !(packList.get(packMetaIndex).getActivated())) {
                            // activate the downloaded pack on the server unless the profile id is "0"
                            PackCheckTask packCheckTask = new PackCheckTask(tempID);
                            AsyncTaskHandler.getInstance().enqueueTask(packCheckTask, AsyncTaskHandler.TaskPriority.ASAP);
                        }
                        packList.get(packMetaIndex).setActivated(true);
                        break;
                    }
                }
            }
        }

        return isDownloaded;
    }

    /**
     * Background task that asks the server to activate one pack; the result is false when that
     * call throws.
     */
    public class PackCheckTask extends AsyncTaskHandler.AsyncTask2<Boolean> {

        private String packName;

        public PackCheckTask(String packName) {
            this.packName = packName;
        }

        @Override
        public Boolean call() {
            boolean results = false;

            try {
                results = ServerApi.activatePack(packName);
            } catch (Exception e) {
                AppLog.error(e);
            }

            return results;
        }
    }
    /**
     * Bound to cActivatePack and cDownloadPack. An id not found in the selected profile's metadata
     * does nothing. Otherwise the pack is marked active in memory, a server activation task is
     * queued unless the profile id is "0", and a download task is queued after it, both with ASAP
     * priority. Nothing waits for either task, and aborted is not checked.
     */
    public void activatePack(String packID) {
        // marks the pack as activated, activates it on the server and downloads it
        waitWhilePaused();

        if (!TextUtils.isEmpty(packID)) {
            Pack tempPack = null;
            ArrayList<Pack> packList = ContentPackManager.getPacksMetadataFor(ProfileManager.getSelectedProfileId());
            for (int packMetaIndex = 0; packMetaIndex < packList.size(); packMetaIndex++) {
                // find this pack in the metadata list
                if (packList.get(packMetaIndex).getId().equals(packID)) {
                    tempPack = packList.get(packMetaIndex);
                    break;
                }
            }
            if (tempPack == null) {
                return;
            }
            tempPack.setActivated(true);
            if (!ProfileManager.getSelectedProfileId().equals("0")) {
                PackCheckTask packCheckTask = new PackCheckTask(packID);
                AsyncTaskHandler.getInstance().enqueueTask(packCheckTask, AsyncTaskHandler.TaskPriority.ASAP);
            }

            PackDownloadTask packDownloadTask = new PackDownloadTask(tempPack);
            AsyncTaskHandler.getInstance().enqueueTask(packDownloadTask, AsyncTaskHandler.TaskPriority.ASAP);


        }
    }

    /**
     * Bound to cGetWifiStatus. Maps the manager's state codes: 0 and 1 to CONNECTING, 2 and 3 to
     * FAILED, 4 to CONNECTED, and anything else to DISCONNECTED. An aborted connector reports
     * ABORTED without asking the manager.
     */
    public String getWifiStatus() {
        String state = "";

        if (aborted) {
            return "ABORTED";
        }

        switch(WifiConnectionManager.getInstance().getWifiState()) {
            case 0:
                state = "CONNECTING";
                break;
            case 1:
                state = "CONNECTING";
                break;
            case 2:
                state = "FAILED";
                break;
            case 3:
                state = "FAILED";
                break;
            case 4:
                state = "CONNECTED";
                break;
            default:
                state = "DISCONNECTED";
                break;
        }


        return state;

    }

    public boolean isAborted() {
        return aborted;
    }

    /**
     * Bound to cInstallFirmWareUpgrade; unlike the other bridges it neither waits out a pause nor
     * checks aborted.
     */
    public void installFirmWareUpgrade() {

        Application.getInstance().getSmartToyApplicationDelegate().installFirmWareUpgrade();

    }

    /**
     * FunctionObject calls a non-static method on the script's this value and rejects one that is
     * not a JsConnector. This subclass substitutes the parent scope, which registerBridge sets to
     * the connector, so a bound function works however the script invokes it.
     */
    private static class ReflectiveBinding extends FunctionObject {

        private ReflectiveBinding(String cName, Member vdd, Scriptable parent) {
            super(cName, vdd, parent);
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
             // The receiver passed by the script is not used; getParentScope() is passed in its place.
             return super.call(context, scope, getParentScope(), args);
         }

    }
}
