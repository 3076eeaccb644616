/*
 * Hosts the app's whole screen flow in one activity and ties its lifecycle to the shared
 * singletons for Bluetooth, sound, orientation, sockets and network monitoring. onCreate sets up
 * the window, services, locale and a FlowDelegate whose default history starts at SplashScreen.
 * Each normal onResume posts work 500 ms later; the first time after creation, that work also runs
 * onCreateDelayed. onPause stores the pause time and, while shouldKillAppOnPause is true, kills
 * the process once the socket has disconnected; onResume restarts the app instead of resuming
 * after more than an hour away or when forceRestartOnResume is set. A static instance lets static
 * helpers drive a shared progress dialog, and the class also relays an authorization result to the
 * toy, reacts to connectivity changes and picks the next screen from profile and toy state.
 */
package com.bravelio.spiderman;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.c_2;
import com.amazon.identity.auth.device.api.authorization.e;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.CrashlyticsListener;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.draletix.AsyncTaskHandler;
import com.draletix.ContentPackManager;
import com.draletix.NotificationCenter;
import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.ToyMessenger;
import com.draletix.UserSession;
import com.draletix.android.Application;
import com.draletix.core.CoreServices;
import com.draletix.mobile.activity.MobileActivity;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.Localizer;
import com.draletix.mobile.app.OrientationLocker;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.app.ToyEnergyStore;
import com.draletix.mobile.app.ToyMessageHandler;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.audio.SoundManager;
import com.draletix.mobile.ui.flow.FlowDelegate;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.pathview.AnimatedFlowView;
import com.draletix.mobile.ui.pathview.FramePathContainerView;
import com.draletix.mobile.ui.pathview.GsonParceler;
import com.draletix.mobile.ui.v3.screens.DashboardScreen;
import com.draletix.mobile.ui.v3.screens.NetworksListScreen;
import com.draletix.mobile.ui.v3.screens.SelectionScreen;
import com.draletix.mobile.ui.v3.screens.SplashScreen;
import com.draletix.mobile.ui.v3.views.SelectionView;
import com.draletix.mobile.ui.v3.views.SettingsView;
import com.draletix.mobile.ui.v4.screens.ContentDownloadScreen;
import com.draletix.mobile.ui.v4.screens.IntroScreen;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.wifi.networkevents.NetworkEventsMonitor;
import com.draletix.wifi.networkevents.NetworkState;
import com.draletix.wifi.networkevents.events.ConnectivityEvent;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback roles: NotificationObserver is served by handleNotification,
 * DispatchChangeHelper by dispatch (screen changes reach the container through it), and
 * ConnectivityListener by onConnectivityChanged.
 */
@SuppressLint("NewApi")
public class MainActivity extends MobileActivity implements NotificationCenter.NotificationObserver, FlowManager.DispatchChangeHelper, NetworkEventsMonitor.ConnectivityListener {

    /**
     * Preferences key under which onPause stores the wall-clock milliseconds of the last pause;
     * timeSpentInBackground reads the same key back.
     */
    public static String BackgroundTimeKey = "BackgroundTimeKey";

    /**
     * Notification name that onConfigurationChanged posts after re-initialising the auto-layout
     * config, so observers can re-measure.
     */
    public static final String CONFIGRATION_CHANGED_NOTIFICATION = "CONFIGRATION_CHANGED_NOTIFICATION";
    /**
     * Preferences key read in onCreate; its string value is passed to setLanguage, which falls
     * back to the device language when nothing is stored.
     */
    public static final String SELCTED_LANGUAGE = "SELCTED_LANGUAGE";
    public static final String TUTORIAL_SHOWN_KEY = "TutorialShown";


    /**
     * Static handle to the most recently created activity, set at the top of onCreate and returned
     * by getInstance; the static helpers below reach the activity through it and do nothing or
     * fail quietly while it is null.
     */
    private static MainActivity instance;

    /**
     * Holds at most one dialog: setUserInteractionEnabled(false, ...) creates it only when this is
     * null, and setUserInteractionEnabled(true, ...) or onDestroy dismisses it and resets this to
     * null, so null means no dialog is on screen.
     */
    public ProgressDialog progressDialog = null;

    /**
     * -1 is the sentinel for "no pause recorded": onPause writes the current time here and
     * onResume reads it once and resets it to -1, so the one-hour check runs only on the first
     * resume after a pause.
     */
    private long _pauseTimeInterval = -1;

    /**
     * Created in onCreate; getSystemService consults it first, and the null check there covers
     * calls made before it exists.
     */
    FlowDelegate flowDelegate;
    /**
     * Static gate read by dispatchTouchEvent; it turns false on a single-pointer ACTION_UP and
     * back to true 100 ms later, and touches arriving in between are consumed without delivery.
     */
    public static boolean processTouches = true;

    /**
     * Recomputed on every dispatch: true when the flow history holds zero or one entry.
     */
    private boolean isRootView = false;

    /**
     * Request code passed to requestPermissions in requestBluetoothScanPermission and matched in
     * onRequestPermissionsResult; both must use the same value.
     */
    public static final int kScanPermissionRequestID = 101;
    /**
     * While true, onPause tears down the socket and then kills the process. loginAVS and the
     * no-internet dialog's Settings button clear it before leaving the app; the auth error and
     * cancel callbacks and a JSON failure in loginAVS set it back to true.
     */
    private boolean shouldKillAppOnPause = true;
    /**
     * Set by the no-internet dialog's Settings button; the next onResume clears it and restarts
     * the app after 1 ms instead of resuming.
     */
    private boolean forceRestartOnResume = false;

    /**
     * Null until loginAVS stores the caller's verifier; the authorization success callback copies
     * it into the toy payload under "ACV".
     */
    private String codeVerifier = null;

    /* Request context for the Amazon authorization */
    private com.amazon.identity.auth.device.api.a.b_2 requestContext;

    /**
     * Built lazily by initMenuPhrases the first time defaultActivityPhrases is called.
     */
    private ArrayList<String> _menuActivityPhrases = null;
    /**
     * Parsed lazily by initMenuPhrasesHandlesMap; stays null if parsing fails.
     */
    private JSONObject _menuActivitiesMap = null;

    /**
     * Non-null exactly while showInternetNotAvailableDialog has a dialog up; it stops a second
     * dialog from stacking and backs isShowingNoInternetDialogue.
     */
    private AlertDialog noInternetDialog = null;

    /**
     * Filled by ButterKnife.bind in onCreate through the generated binder and reset to null by
     * ButterKnife.unbind in onDestroy.
     */
    @Bind(R.id.container)
    public FramePathContainerView container;

    /**
     * Chooses a language code in two fallback steps, then applies it app-wide. Example: a null or
     * "" argument on a device set to French gives "fr"; if getLanguageNameForCode("fr") returns
     * null, "en" is used instead. The chosen locale is written into a copy of the application
     * resources' configuration and its language is handed to AppUtils.
     */
    public void setLanguage(String localeCode) {

        // Both null and the empty string mean no saved choice, so the device default language is
        // used.
        if (localeCode == null || localeCode.equals("")) {
            localeCode = Locale.getDefault().getLanguage();
        }

        AppLog.error(localeCode);

        // A null name marks the code as unsupported, and English becomes the fallback.
        if (com.draletix.mobile.common.AppUtils.getLanguageNameForCode(localeCode) == null) {
            localeCode = "en";
        }

        // Uses the application context's resources, so the locale change is not limited to this
        // activity's own Resources object.
        Resources res = getApplicationContext().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        // Copies the current configuration so that only the locale changes and all other fields
        // (orientation, density and so on) keep their values.
        _config = new Configuration(res.getConfiguration());
        _config.locale = new Locale(localeCode);
        // updateConfiguration needs the display metrics as well; passing the current ones keeps
        // the layout scaling unchanged.
        res.updateConfiguration(_config, dm);
        // Passes only the language part of the new locale, for example "en" rather than a full
        // tag.
        AppUtils.setLanguage(_config.locale.getLanguage());
    }

    /**
     * Last configuration built by setLanguage; null until setLanguage first runs.
     */
    Configuration _config;

    /**
     * Schedules a relaunch of this activity with a copy of its current intent, then kills the
     * process. Example: a delay of 2000 makes the alarm fire about two seconds after now on the
     * RTC clock, which does not wake a sleeping device. FLAG_CANCEL_CURRENT with request code 0
     * replaces any relaunch already pending from an earlier call.
     */
    public void restartApplication(int delay) {
        AppLog.error("Restart application called %d", delay);
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm must be registered before the kill, because no code in this process runs after
        // killProcess.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
        Process.killProcess(Process.myPid());
    }

    /**
     * The body is empty and super is not called, so nothing is written into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Logs the Base64 text of a SHA digest of each signing certificate of the named package; any
     * failure, such as the package not being installed, is reduced to one fixed log line.
     */
    private void fbHashKey() {
        // Logs the key hash of each signing certificate
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.draletix.parents",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                AppLog.error("KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            AppLog.error("KeyHash:Exception");
        }
    }

    /**
     * Setup order matters here: the static instance is set first so that getInstance() works in
     * the init calls below; window features are requested before setContentView; the views are
     * bound before container is used as the back handler; and Preferences.init runs before the
     * saved language is read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Needs to come before com.draletix.mobile.common.AppUtils.init(getInstance()) further
        // down, which would otherwise receive null.
        instance = MainActivity.this;
        // Reset on every creation so that the first delayed resume of this activity runs
        // onCreateDelayed again.
        _callOnCreateDelayed = true;

        // Android only accepts window feature requests before content is set, so this must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        OrientationLocker.getInstance().setup();
        OrientationLocker.getInstance().applyAutoRotate(true);
        // Initialised here from this activity and again in onConfigurationChanged, so layout
        // scaling follows rotations.
        AutoLayoutConifg.getInstance().init(this);
        new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");

        // The request context is built from this activity; onResume forwards to it, and loginAVS
        // and the authorization listener use it.
        requestContext = com.amazon.identity.auth.device.api.a.b_2.a(this);

        setContentView(R.layout.activity_main);
        // Fills container through the generated binder; the backActionHandler assignment below
        // depends on this.
        ButterKnife.bind(MainActivity.this);


        GsonParceler serializer = new GsonParceler(new Gson());
        // Restore the previously serialized current destination.
        FlowDelegate.FlowState savedFlowState = (FlowDelegate.FlowState) getLastNonConfigurationInstance();
        // onBackPressed asks the container first, and the quit dialog appears only when the
        // container did not handle the press.
        backActionHandler = container;
        // Starting history used by FlowDelegate when there is no retained or saved flow state, so
        // a fresh launch opens on the splash screen.
        ScreenFactory defaultHistoryFactory = ScreenFactory.createScreen(new SplashScreen());

        // Passing this as the last argument makes screen changes come back through dispatch, which
        // forwards them to the container.
        flowDelegate = FlowDelegate.create(savedFlowState, getIntent(), savedInstanceState, serializer,
                defaultHistoryFactory, this);

        // Crashlytics kit with reporting enabled; its listener only logs when the library reports
        // a crash during the previous run.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .disabled(false)
                .listener(new CrashlyticsListener() {
                    @Override
                    public void crashlyticsDidDetectCrashDuringPreviousExecution() {
                        AppLog.error("crashlyticsDidDetectCrashDuringPreviousExecution");
                    }
                })
                .build();

        // Initialize Crashlytics with the chosen Crashlytics instance
        a.a.a.a.d.a(this, crashlyticsKit);
        // A null store means the default in-memory cookie store, and ACCEPT_ORIGINAL_SERVER
        // rejects cookies whose domain does not match the responding host; making it the process
        // default lets java.net HTTP connections share these cookies.
        java.net.CookieManager cookieManager = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        java.net.CookieHandler.setDefault(cookieManager);


        Application.getInstance().initialize(MainActivity.this, 3);
        CharacterManager.getInstance().init();

        // The Bluetooth central is resumed here only when no toy is selected yet.
        if (CharacterManager.getInstance().getCurrentToy() == null) {
            BleCentralProvider.getInstance().onResume();
        }

        com.draletix.mobile.common.AppUtils.init(getInstance());
        Localizer.populateDefaults();
        Preferences.init();

        // When the login JSON loads, missing fields reach AppUtils.initialize as "" because
        // optString returns the empty string for absent keys; for example {"toy":"T1"} gives user,
        // password and productID all "". A null result is only logged.
        JSONObject tiLogin = com.draletix.mobile.common.AppUtils.loadLoginJson();
        if (tiLogin != null) {
            AppUtils.initialize(
                    tiLogin.optString("toy"),
                    tiLogin.optString("user"),
                    tiLogin.optString("password"),
                    "10",
                    tiLogin.optString("productID")
            );
        } else {
            AppLog.error("ERROR: Invalid login.json found");
        }

        CoreServices.getInstance();

        // see if a language code has been saved for this toy
        String savedLocaleCode = Preferences.getString(SELCTED_LANGUAGE);
        // savedLocaleCode is null or empty when no choice was stored, and setLanguage then falls
        // back to the device language.
        setLanguage(savedLocaleCode);

        // The monitor is started with this activity as the listener, registered, and then asked
        // for the current state, so onConnectivityChanged does not have to wait for the first
        // change.
        NetworkEventsMonitor.getInstance().start(this, MainActivity.this);
        NetworkEventsMonitor.getInstance().register();
        NetworkEventsMonitor.getInstance().checkConnectivity();

        Localizer.loadLocalizations();
        ToyMessageHandler.getInstance();
        // The same user id is set again in registerUserWithAnalytics.
        Crashlytics.setUserIdentifier(UserSession.getUserId());

        Crashlytics.setString("version", AppUtils.getAppVersionName());

        // onResume sets the same flag again on every normal resume.
        AsyncTaskHandler.getInstance().setSleepEnabled(true);
    }

    /**
     * True from onCreate until the first delayed resume has run onCreateDelayed.
     */
    private boolean _callOnCreateDelayed = true;

    /**
     * One-time setup deferred until 500 ms after the first normal resume and run on the main
     * thread: it prepares the activity packs directory, icon maps and energy store, counts the
     * launch and starts listening for token errors.
     */
    private void onCreateDelayed() {
        ContentPackManager.ensureActivityPacksDirectory();

        com.draletix.mobile.common.AppUtils.initIconMaps();
        ToyEnergyStore.setup();
        updateNumberOfLaunches();
        // This subscription is what routes "InvalidAPITokenFound" to handleNotification.
        NotificationCenter.getInstance().addObserver("InvalidAPITokenFound", this);
    }

    /**
     * Returns whole seconds between the time stored by the last onPause and now. Example: a stored
     * value of 1,000,000 and a current time of 1,004,500 give 4,500 ms, so 4 is returned.
     */
    @Override
    public long timeSpentInBackground() {
        long backgroundTime = Preferences.getLong(BackgroundTimeKey);
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - backgroundTime;

        // Integer division truncates: a difference of 2,999 gives 2.
        long elapsedTimeInSeconds = elapsedTime / 1000;

        return elapsedTimeInSeconds;
    }

    // backaction we use to double check with the ui delegate if back behavior was intercepted
    private AnimatedFlowView backActionHandler;

    /**
     * Pauses the shared subsystems, clears the screen-on window flags and records the pause time
     * both in memory (for onResume's one-hour check) and in Preferences (for
     * timeSpentInBackground). When shouldKillAppOnPause is true, the process is killed only from
     * the disconnect callback, so the socket is closed first.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Application.getInstance().onPause();
        BleCentralProvider.getInstance().onPause();
        SoundManager.getInstance().pause(this);
        // Clears the four flags that onResumeDelayed adds, so the screen may turn off while the
        // app is in the background.
        setIdleTimerDisabled(false);

        _pauseTimeInterval = System.currentTimeMillis();
        Preferences.putLong(BackgroundTimeKey, _pauseTimeInterval);

        OrientationLocker.getInstance().onPause();

        // Flows that open another activity clear this flag first so that the process survives
        // their return.
        if (shouldKillAppOnPause) {
            SocketConnectionManager.getInstance().disconnect(new Runnable() {
                @Override
                public void run() {
                    Process.killProcess(Process.myPid());
                }
            });
        }
    }

    /**
     * After more than 3,600,000 ms (one hour) in the background, the app restarts after 2 s and
     * returns early without calling super. Example: a pause at t followed by a resume at t +
     * 3,600,001 restarts; exactly t + 3,600,000 does not, because the test is strictly greater.
     * Otherwise a pending forced restart runs, or normal resume work starts and more work is
     * posted 500 ms later.
     */
    @Override
    protected void onResume() {
        if (_pauseTimeInterval != -1) {
            long timeInBackground = System.currentTimeMillis() - _pauseTimeInterval;
            // Cleared before the comparison so that a later resume with no pause in between skips
            // the check.
            _pauseTimeInterval = -1;

            if (timeInBackground > (60 * 60 * 1000)) {
                restartApplication(2000);
                return;
            }
        }

        if (forceRestartOnResume) {
            // Cleared before restarting so that the flag cannot trigger a second restart.
            forceRestartOnResume = false;
            restartApplication(1);
        } else {
            super.onResume();
            // Forwards the resume to the authorization request context created in onCreate.
            requestContext.onResume();
            AsyncTaskHandler.getInstance().setSleepEnabled(true);
            Application.getInstance().onResume();
            SoundManager.getInstance().resume(this);

            // Run the delayed setup 500ms after resuming
            Handler handler = new Handler(getMainLooper());
            // After 500 ms the work is handed to Application.runOnMainThread; on the first run
            // after creation it calls onCreateDelayed, then on every run it starts services and
            // restores the screen-on flags and orientation lock.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Application.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_callOnCreateDelayed) {
                                onCreateDelayed();
                                // The flag is cleared only after onCreateDelayed returns, so later
                                // resumes skip it.
                                _callOnCreateDelayed = false;
                            }

                            AppUtils.startServices();

                            onResumeDelayed();
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Mirrors onPause: adds back the screen-on flags cleared there and resumes the orientation
     * locker.
     */
    private void onResumeDelayed() {
        setIdleTimerDisabled(true);
        OrientationLocker.getInstance().onResume();
    }

    /**
     * Gives the container the first chance to handle back, for example by popping a screen; only a
     * false result leads to the quit confirmation.
     */
    @Override
    public void onBackPressed() {
        if (!backActionHandler.onBackPressed()) {
            showQuitDialog();
        }
    }

    /**
     * Unbinding resets container to null; the progress dialog is looked up through getInstance(),
     * so it is the one held by the most recently created activity.
     */
    @Override
    public void onDestroy() {
        ButterKnife.unbind(this);
        Application.getInstance().onDestroy();
        SoundManager.getInstance().stop(this);

        if (MainActivity.getInstance().progressDialog != null) {
            MainActivity.getInstance().progressDialog.dismiss();
            MainActivity.getInstance().progressDialog = null;
        }

        NetworkEventsMonitor.getInstance().unregister();

        super.onDestroy();
    }

    /**
     * Back goes straight to super. The volume keys change the music stream with the system volume
     * UI showing and then still pass to super, so other handlers see them too.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A YES answer pauses Bluetooth, finishes the activity, runs the destroy cleanup directly and
     * exits the VM; NO just cancels the dialog. Any exception while building or showing the dialog
     * is logged.
     */
    private void showQuitDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // set dialog message
            builder.setTitle("Spider-Man")
                    .setMessage(com.draletix.mobile.common.AppUtils.getLocalizedString(R.string.quit_app_msg))
                    .setCancelable(true)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BleCentralProvider.getInstance().onPause();
                            Intent i = new Intent(MainActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            MainActivity.this.finish();
                            MainActivity.getInstance().onDestroy();
                            System.exit(0);

                        }
                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } catch (Exception exception) {
            AppLog.error(exception);
        }
    }

    /**
     * Returns the activity last assigned in onCreate, or null before any creation.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Keeps one launch counter per app version. Example: versionName "1.2" uses the Preferences
     * key "1.2Launches" and adds one to it. If the package lookup fails, versionName stays "" and
     * the key is plain "Launches".
     */
    private void updateNumberOfLaunches() {
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error(e);
        }

        String launches = String.format("%sLaunches", versionName);
        int count = Preferences.getInt(launches);
        count++;
        Preferences.putInt(launches, count);
    }

    /**
     * true adds, and false clears, the same four window flags: keep the screen on, turn it on,
     * show over the lock screen and dismiss the keyguard. onPause passes false and onResumeDelayed
     * passes true.
     */
    public void setIdleTimerDisabled(boolean shouldDisable) {
        if (!shouldDisable) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * false shows a modal, non-cancellable, indeterminate progress dialog, with "Please wait..."
     * when text is null; if one is already showing, nothing changes, including its message. true
     * dismisses it and resets the field. With no activity instance, nothing happens, and
     * exceptions are logged at debug level.
     */
    public static void setUserInteractionEnabled(boolean interactionEnabled, final String text) {
        try {
            if (MainActivity.getInstance() != null) {
                if (interactionEnabled) {
                    if (MainActivity.getInstance().progressDialog != null) {
                        MainActivity.getInstance().progressDialog.dismiss();
                        MainActivity.getInstance().progressDialog = null;
                    }
                } else {
                    if (MainActivity.getInstance().progressDialog == null) {
                        MainActivity.getInstance().progressDialog = new ProgressDialog(MainActivity.getInstance());
                        MainActivity.getInstance().progressDialog.setCancelable(false);
                        MainActivity.getInstance().progressDialog.setIndeterminate(true);

                        String message = text;
                        if (message == null) {
                            message = "Please wait...";
                        }
                        MainActivity.getInstance().progressDialog.setMessage(message);
                        MainActivity.getInstance().progressDialog.setCanceledOnTouchOutside(false);
                        MainActivity.getInstance().progressDialog.show();
                    }
                }
            }
        } catch (Exception e) {
            AppLog.debug(e);
        }
    }

    /**
     * Hides the soft keyboard for the focused view's window; any exception, including one raised
     * when no view has focus, is swallowed.
     */
    public static void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getInstance().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Re-sends the user id to crash reporting, and pushes the cached profile only when a current
     * toy exists and is connected.
     */
    @Override
    public void registerUserWithAnalytics() {
        Crashlytics.setUserIdentifier(UserSession.getUserId());

        ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
        if (toy != null && toy.isConnected()) {
            ToyMessageHandler.getInstance().sendCachedProfile();
        }
    }

    /**
     * Events with more than one pointer, or arriving while processTouches is false, are consumed
     * by returning true without delivery. Example: a lift at time t blocks a tap that lands at t +
     * 50 ms; one at t + 120 ms goes through.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() <= 1 && processTouches) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // processTouches is static, so the 100 ms block also applies to any other instance
                // of this activity.
                processTouches = false;

                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processTouches = true;
                    }
                }, 100);
            }

            return super.dispatchTouchEvent(ev);
        } else {
            return true;
        }
    }

    /**
     * Re-initialises the auto-layout config for the new configuration before telling observers, so
     * they measure against updated values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AutoLayoutConifg.getInstance().init(this);

        NotificationCenter.getInstance().postNotification(CONFIGRATION_CHANGED_NOTIFICATION);
    }

    @Override
    public void showUpdateAppAlert() {

    }

    @Override
    public String getContentProviderAuthority() {
        return "com.draletix.spiderman.contentprovider.ActionProvider";
    }

    @Override
    public String getProductId() {
        return AppUtils.getProductId();
    }

    @Override
    public String getCharacterId() {
        return null;
    }

    @Override
    public ToyMessenger.CommunicationDelegate getCommunicationDelegate() {
        return null;
    }

    @Override
    public boolean isShutdownInitiated() {
        return false;
    }

    @Override
    public void forceQuitAppOnPause() {

    }

    @Override
    public void programRequestedShutdown() {

    }

    @Override
    public void removeAllWiFiNetworks() {

    }

    @Override
    public ArrayList<String> keysToPersist() {
        return null;
    }

    /**
     * Listener that loginAVS registers on requestContext. d, e and f receive untyped objects and
     * cast them on to the typed a and b methods. The success path sends the result to the current
     * toy; the error and cancel paths set shouldKillAppOnPause back to true and dismiss the
     * progress dialog.
     */
    private c_2 authorizeListener = new c_2() {
        @Override
        public void a(e authorizeResult) {
            // Holding the activity's monitor keeps two deliveries of this callback from
            // interleaving.
            synchronized (MainActivity.this) {
                // Send the authorization result to the toy to enable AVS
                String authCode = authorizeResult.cC();
                String redirectURI = authorizeResult.cF();
                String clientId = authorizeResult.cE();

                requestContext.b(authorizeListener);

                AppLog.error("AVS - %s === %s", clientId, redirectURI);

                String avsAuthCode = authCode;
                String avsClientID = clientId;
                String avsArbURI = redirectURI;
                String avsCodeVerifier = codeVerifier;
                ToyDevice toy = CharacterManager.getInstance().getCurrentToy();

                // With no current toy, the result is dropped and nothing is sent.
                if (toy != null) {
                    try {
                        NotificationCenter.getInstance().postNotification(SettingsView.avsAuthNotification);
                        // putOpt skips null values, so a missing part simply leaves out its key;
                        // for example, if loginAVS was never called, codeVerifier is null and the
                        // payload has no "ACV" entry.
                        JSONObject authorizeJObect = new JSONObject();

                        authorizeJObect.putOpt("AAC", avsAuthCode);
                        authorizeJObect.putOpt("ARU", avsArbURI);
                        authorizeJObect.putOpt("ACI", avsClientID);
                        authorizeJObect.putOpt("ACV", avsCodeVerifier);

                        String payload = authorizeJObect.toString();

                        // The JSON text goes to the toy as an ENABLE_AVS message; any exception
                        // from building or sending is logged as a warning.
                        SocketConnectionManager.getInstance().send(toy, payload, ToyMessenger.MessageType.ENABLE_AVS, null);

                    } catch (Exception e) {
                        AppLog.warn(e);
                    }
                }
            }
        }

        // Restores the kill-on-pause default that loginAVS turned off and clears any progress
        // dialog.
        @Override
        public void b(AuthError authError) {
            shouldKillAppOnPause = true;
            setUserInteractionEnabled(true, null);
        }


        @Override
        public void d(Object o) {
            a((e) o);
        }

        @Override
        public void e(Object o) {
            b((AuthError) o);
        }

        @Override
        public void f(Object o) {
            a((com.amazon.identity.auth.device.api.authorization.a_2) o);
        }

        // Handles a cancellation exactly like an error.
        @Override
        public void a(com.amazon.identity.auth.device.api.authorization.a_2 cancellation) {
            shouldKillAppOnPause = true;
            setUserInteractionEnabled(true, null);
        }
    };

    /**
     * Stores the verifier for the later toy payload and turns off kill-on-pause so that leaving
     * the app during authorization does not end the process. The scope data for serial "SN1" and
     * product "P1" is {"productInstanceAttributes":{"deviceSerialNumber":"SN1"},"productID":"P1"}.
     * With the S256 method, codeChallenge must be the base64url SHA-256 of this same verifier.
     */
    public void loginAVS(String productId, String serialNumber, String codeVerifier, String codeChallenge) {
        requestContext.a(authorizeListener);
        this.codeVerifier = codeVerifier;

        shouldKillAppOnPause = false;

        JSONObject scopeDataJson = new JSONObject();
        JSONObject productInstanceAttributes = new JSONObject();

        try {
            productInstanceAttributes.put("deviceSerialNumber", serialNumber);
            scopeDataJson.put("productInstanceAttributes", productInstanceAttributes);
            scopeDataJson.put("productID", productId);

            com.amazon.identity.auth.device.api.authorization.b_2.a(new com.amazon.identity.auth.device.api.authorization.d.a_2(requestContext).b(com.amazon.identity.auth.device.api.authorization.i.a("alexa:all", scopeDataJson)).b(com.amazon.identity.auth.device.api.authorization.d.b_2.AUTHORIZATION_CODE).g(codeChallenge, "S256").cz());
        } catch (JSONException e) {
            // A JSON failure means no request is made, so kill-on-pause is restored.
            shouldKillAppOnPause = true;
            AppLog.warn(e);
        }
    }

    /**
     * Lets other code choose whether the next onPause kills the process.
     */
    public void setShouldKillAppOnPause(boolean shouldKillAppOnPause) {
        this.shouldKillAppOnPause = shouldKillAppOnPause;
    }

    /**
     * Shows the progress dialog, then on success sends an empty DISABLE_AVS message to the current
     * toy and hides the dialog; on failure it hides the dialog and shows an error message.
     */
    public void logoutAmazon() {
        setUserInteractionEnabled(false, "Please wait...");
        com.amazon.identity.auth.device.api.authorization.b_2.a(this, new com.amazon.identity.auth.device.api.c_2() {
            @Override
            public void d(Object o) {
                a((Void) o);
            }

            @Override
            public void e(Object o) {
                b((AuthError) o);
            }

            public void a(Void voids) {
                ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
                SocketConnectionManager.getInstance().send(toy, "", ToyMessenger.MessageType.DISABLE_AVS, null);
                MainActivity.setUserInteractionEnabled(true, null);
            }

            public void b(AuthError authError) {
                MainActivity.setUserInteractionEnabled(true, null);
                com.draletix.mobile.common.AppUtils.showConfirmDialog("Error", "Unable to logout at the moment, please try again later.", null, "OK", null);
            }
        });
    }

    @Override
    public boolean setTimeZone(String timezoneId) {
        return false;
    }

    /**
     * Builds the list on first use and then returns that same list every time, so all callers
     * share one instance.
     */
    @Override
    public ArrayList<String> defaultActivityPhrases() {
        if (_menuActivityPhrases == null) {
            initMenuPhrases();
        }

        return _menuActivityPhrases;
    }

    private void initMenuPhrases() {
        if (_menuActivityPhrases == null) {
            String windowArray[] = {
                    "play.heroic.music",
                    "what.can.i.say",
                    "lets.chat.phrase.selector",
                    "sweep.phrase.selector",
                    "stop.guard",
                    "show.me.around",
                    "go.to.sleep",
                    "shut.up",
                    "be.quiet",
                    "with.great.power",
                    "secret.identity",
                    "know.peter.parker",
                    "doing.today",
                    "do.when.im.gone",
                    "how.old",
                    "do.for.fun",
                    "get.your.powers",
                    "who.are.your.parents",
                    "costume.uncomfortable",
                    "weather.today",
                    "day.of.week",
                    "the.time.is",
                    "how.are.you",
                    "look.behind.you",
                    "where.do.you.live",
                    "where.spider.bite",
                    "people.saved",
                    "moms.name",
                    "spider.sense.saying",
                    "know.batman",
                    "favorite.color",
                    "who.made.costume",
                    "webbing.made.of",
                    "your.favorite.food",
                    "whats.up.selector",
                    "looking.good",
                    "costume.made.of",
                    "your.best.friend",
                    "your.favorite.superhero",
                    "where.go.to.school",
                    "have.a.girlfriend",
                    "know.other.superheroes",
                    "like.to.shoot.webs",
                    "do.something",
                    "how.do.you.work",
                    "hows.school.logic",
                    "say.something",
                    "what.are.you",
                    "what.can.you.do",
                    "what.can.we.do",
                    "my.super.power",
                    "what.do.you.want.to.do",
                    "whats.my.name",
                    "whats.may.doing",
                    "set.the.alarm",
                    "give.me.update",
                    "current.battery.level",
                    "volume.down",
                    "volume.up",
                    "talk.about.mysterio",
                    "talk.about.electro",
                    "talk.about.doc.ock",
                    "talk.about.kraven",
                    "talk.about.lizard",
                    "talk.about.venom",
                    "talk.about.vulture",
                    "talk.about.carnage",
                    "whos.green.goblin",
                    "know.harry.osborn",
                    "hows.aunt.may",
                    "hows.uncle.ben",
                    "know.avengers",
                    "know.iron.man",
                    "know.tony.stark",
                    "know.thor",
                    "know.captain.america",
                    "know.black.widow",
                    "know.hawkeye",
                    "know.hulk",
                    "know.bruce.banner",
                    "know.black.panther",
                    "know.winter.soldier",
                    "talk.about.j.jonah",
            };
            // Copies into an ArrayList because the Arrays.asList view cannot grow or shrink.
            _menuActivityPhrases = new ArrayList<String>(Arrays.asList(windowArray));
        }
    }

    /**
     * Returns the map from phrase key to display sentence, for example "stop.guard" maps to "Stand
     * down.", so the key text need not match the sentence. If parsing fails, the field stays null,
     * null is returned, and the next call tries again.
     */
    public JSONObject defaultActivitiesHandlesMap() {
        if (_menuActivitiesMap == null) {
            initMenuPhrasesHandlesMap();
        }

        return _menuActivitiesMap;
    }

    private void initMenuPhrasesHandlesMap() {
        if (_menuActivitiesMap == null) {
            String phrasesHandlesString = "{\"be.quiet\":\"Be quiet.\",\"costume.made.of\":\"What's your costume made of?\",\"costume.uncomfortable\":\"Is your costume uncomfortable?\",\"day.of.week\":\"What day is it?\",\"do.for.fun\":\"What do you do for fun?\",\"do.something\":\"Do something.\",\"do.when.im.gone\":\"What do you do when I'm gone?\",\"doing.today\":\"What are we doing?\",\"favorite.color\":\"What's your favorite color?\",\"get.your.powers\":\"How did you get your powers?\",\"give.me.update\":\"Give me an update?\",\"go.to.sleep\":\"Go to sleep.\",\"have.a.girlfriend\":\"Do you have a girlfriend?\",\"how.are.you\":\"How are you?\",\"how.do.you.work\":\"How do you work?\",\"how.old\":\"How old are you?\",\"hows.school.logic\":\"How's school?\",\"know.batman\":\"Do you know Batman?\",\"know.other.superheroes\":\"Do you know any other Super Heroes?\",\"know.peter.parker\":\"Do you know peter parker?\",\"lets.chat.phrase.selector\":\"Let's chat.\",\"like.to.shoot.webs\":\"What's it like to shoot webs?\",\"look.behind.you\":\"Look behind you.\",\"looking.good\":\"Looking good.\",\"moms.name\":\"What's your mom's name?\",\"my.super.power\":\"What's my super power?\",\"people.saved\":\"How many people have you saved?\",\"play.heroic.music\":\"Play heroic music.\",\"say.something\":\"Say something.\",\"secret.identity\":\"What's your secret identity.\",\"set.the.alarm\":\"Set the alarm.\",\"show.me.around\":\"Show me around.\",\"shut.up\":\"Shut up.\",\"spider.sense.saying\":\"What's your spider sense saying?\",\"stop.guard\":\"Stand down.\",\"sweep.phrase.selector\":\"Sweep the room.\",\"the.time.is\":\"What time is it?\",\"weather.today\":\"What's the weather like today?\",\"webbing.made.of\":\"What's your webbing made of?\",\"what.are.you\":\"What are you?\",\"what.can.i.say\":\"What can I say?\",\"what.can.we.do\":\"What can we do?\",\"what.can.you.do\":\"What can you do?\",\"what.do.you.want.to.do\":\"What do you want to do?\",\"whats.may.doing\":\"What's aunt may doing?\",\"whats.my.name\":\"What's my name?\",\"whats.up.selector\":\"What's up?\",\"where.do.you.live\":\"Where do you live?\",\"where.go.to.school\":\"Where do you go to school?\",\"where.spider.bite\":\"Where did the spider bite you?\",\"who.are.your.parents\":\"Who are your parents?\",\"who.made.costume\":\"Who made your costume?\",\"with.great.power\":\"With great power comes great responsibility.\",\"your.best.friend\":\"Who's your best friend?\",\"your.favorite.food\":\"What's your favorite food?\",\"your.favorite.superhero\":\"Who's your favorite Super Hero?\",\"current.battery.level\":\"What's your battery level?\",\"volume.down\":\"Turn the volume down.\",\"volume.up\":\"Turn the volume up.\",\"talk.about.mysterio\":\"Tell me about Mysterio.\",\"talk.about.electro\":\"Tell me about Electro.\",\"talk.about.doc.ock\":\"Tell me about Doc Ock.\",\"talk.about.kraven\":\"Tell me about Kraven.\",\"talk.about.lizard\":\"Tell me about Lizard.\",\"talk.about.venom\":\"Tell me about Venom.\",\"talk.about.vulture\":\"Tell me about Vulture.\",\"talk.about.carnage\":\"Tell me about Carnage.\",\"whos.green.goblin\":\"Tell me about Green Goblin.\",\"know.harry.osborn\":\"Do you know Harry Osborn?\",\"hows.aunt.may\":\"How is Aunt May?\",\"hows.uncle.ben\":\"How is Uncle Ben?\",\"know.avengers\":\"Do you know the Avengers?\",\"know.iron.man\":\"Do you know Iron Man?\",\"know.tony.stark\":\"Do you know Tony Stark?\",\"know.thor\":\"Do you know Thor?\",\"know.captain.america\":\"Do you know Captain America?\",\"know.black.widow\":\"Do you know Black Widow?\",\"know.hawkeye\":\"Do you know Hawkeye?\",\"know.hulk\":\"Do you know Hulk?\",\"know.bruce.banner\":\"Do you know Bruce Banner?\",\"know.black.panther\":\"Do you know Black Panther?\",\"know.winter.soldier\":\"Do you know the Winter Soldier?\",\"talk.about.j.jonah\":\"Tell me about J. Jonah Jameson.\"}";
            try {
                _menuActivitiesMap = new JSONObject(phrasesHandlesString);
            } catch (Exception e) {
                AppLog.warn(e);
            }
        }
    }

    @Override
    public void logExceptionAnalytics(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    @Override
    public void enableDSPSensor(boolean enable) {
        //Nothing to do for now
    }

    @Override
    public void enableIRSensor(boolean enable) {
        //Nothing to do for now
    }

    /**
     * Only WIFI_CONNECTED_HAS_INTERNET and MOBILE_CONNECTED count as online; any other state, such
     * as Wi-Fi without internet, counts as offline. Offline deactivates the async task handler and
     * shows the blocking dialog. Online activates it, logs in again with stored credentials,
     * retries the socket and dismisses the dialog. Both paths then post "ICSN" with the result.
     */
    @Override
    public void onConnectivityChanged(ConnectivityEvent connectivityEvent) {
        AppLog.error("Network State: " + connectivityEvent.getStatus().toString());
        NetworkState networkState = connectivityEvent.getStatus();

        if (!networkState.equals(NetworkState.WIFI_CONNECTED_HAS_INTERNET) && !networkState.equals(NetworkState.MOBILE_CONNECTED)) {
            isWifiNetworkAvailable = false;
            AsyncTaskHandler.getInstance().setActive(isWifiNetworkAvailable);
            AppLog.error("Network State: Toy not connected to internet");

            showInternetNotAvailableDialog(true);

        } else {
            isWifiNetworkAvailable = true;
            AsyncTaskHandler.getInstance().setActive(isWifiNetworkAvailable);
            UserSession.loginWithStoredCredentials();
            AppLog.error("Network State: Toy connected to internet.");
            SocketConnectionManager.getInstance().retryConnection();

            showInternetNotAvailableDialog(false);

        }

        NotificationCenter.getInstance().postNotification("ICSN", isWifiNetworkAvailable);
    }

    /**
     * Despite the name, this is also true on a mobile data connection.
     */
    private boolean isWifiNetworkAvailable;

    /**
     * isRootView is updated before the container runs the transition, and the caller's completion
     * callback is invoked from the container's onDone.
     */
    @Override
    public void dispatch(FlowManager.FlowHistory history, final FlowManager.Callback onDispatchComplete, boolean pop) {

        isRootView = (history.entries.size() <= 1);

        if (container == null) {
            AppLog.info("main UI container is null");
        } else {
            container.dispatch(history,
                    new FlowManager.Callback() {
                        @Override
                        public void onDone() {
                            onDispatchComplete.onDone();
                        }
                    },
                    pop);
        }
    }

    /**
     * Services supplied by the flow delegate take priority; the platform service is used when the
     * delegate is absent or returns null. This covers the casts to AlarmManager and AudioManager
     * in this class.
     */
    @Override
    public Object getSystemService(@NonNull String name) {
        Object service = flowDelegate != null ? flowDelegate.getSystemService(name) : null;
        return service != null ? service : super.getSystemService(name);
    }

    /**
     * Only "InvalidAPITokenFound" is acted on: the stored "ApiToken" is removed first so that the
     * login with stored credentials obtains a fresh one. Other notifications are ignored.
     */
    @Override
    public void handleNotification(String notification, Object... args) {

        if (notification.equals("InvalidAPITokenFound")) {
            String userId = UserSession.getUserId();
            AppLog.error("invalid api token for uid: %s", userId);
            Preferences.remove("ApiToken");
            UserSession.loginWithStoredCredentials();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case kScanPermissionRequestID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    /**
     * Asks for coarse location, which Android requires for Bluetooth LE scanning, only when it is
     * not yet granted; the answer comes back to onRequestPermissionsResult with
     * kScanPermissionRequestID.
     */
    public void requestBluetoothScanPermission() {
        if (ContextCompat.checkSelfPermission(getInstance(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getInstance(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // No rationale is shown.

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(getInstance(),
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        kScanPermissionRequestID);
            }
        }
    }

    @Override
    public boolean shouldDisableToySleep() {
        return false;
    }

    /**
     * Runs on the UI thread and first dismisses any progress dialog. With force true, it shows one
     * non-cancellable dialog unless one already exists, so two offline events in a row leave a
     * single dialog. With force false, it dismisses the dialog if one is up.
     */
    public void showInternetNotAvailableDialog(final boolean force) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.setUserInteractionEnabled(true, null);
                    if (force) {

                        if (noInternetDialog == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                            builder.setMessage(getResources().getString(R.string.no_internet_connection_msg))
                                    .setPositiveButton("Settings",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    try {
                                                        // Both flags are set before leaving: kill-on-pause
                                                        // is off so the Settings screen does not end the
                                                        // process, and returning triggers the 1 ms restart
                                                        // in onResume.
                                                        forceRestartOnResume = true;
                                                        shouldKillAppOnPause = false;

                                                        Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                                        // NEW_TASK starts the system Settings screen in its
                                                        // own task.
                                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(myIntent);

                                                    } catch (Exception e) {
                                                        AppLog.debug(e);
                                                    }
                                                }
                                            }).setCancelable(false);

                            noInternetDialog = builder.create();
                            noInternetDialog.show();
                        }

                    } else if (noInternetDialog != null) {

                        noInternetDialog.dismiss();
                        noInternetDialog = null;

                    }

                } catch (Exception e) {
                    AppLog.debug(e);
                }
            }
        });
    }

    /**
     * True while the no-internet dialog reference is held, that is, from show until dismiss.
     */
    public boolean isShowingNoInternetDialogue() {
        return noInternetDialog != null;
    }


    /**
     * Without a socket connection and with animate false, it goes to the network list. Otherwise
     * it checks in order: no profile or an empty heroNameOne leads to alias selection, an empty
     * powerOne leads to power selection, a toy in setup mode leads to content download, and
     * anything else leads to the dashboard. Every branch uses FORWARD_ANIMATE, and exceptions are
     * logged as warnings.
     */
    public void navigateToNextScreen(boolean animate) {
        try {
            if (!SocketConnectionManager.getInstance().isConnected() && !animate) {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new NetworksListScreen(false, null)), FlowManager.AnimationType.FORWARD_ANIMATE);
                return;
            }

            ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
            Profile selectedProfile = ProfileManager.getSelectedProfile();

            if (selectedProfile == null) {
                AppLog.info("Mobile app's profile is null");
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new SelectionScreen(false, SelectionView.SelectionMode.ALIAS)), FlowManager.AnimationType.FORWARD_ANIMATE);
            } else if (TextUtils.isEmpty(selectedProfile.getString("heroNameOne"))) {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new SelectionScreen(false, SelectionView.SelectionMode.ALIAS)), FlowManager.AnimationType.FORWARD_ANIMATE);
            } else if (TextUtils.isEmpty(selectedProfile.getString("powerOne"))) {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new SelectionScreen(false, SelectionView.SelectionMode.SUPER_POWER)), FlowManager.AnimationType.FORWARD_ANIMATE);
            } else if (toy.isInSetupMode()) {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new ContentDownloadScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
            } else {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new DashboardScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    /**
     * Runs the same chain as navigateToNextScreen without the socket check, plus an intro step: a
     * toy that is not in setup mode and has no recorded runs goes to IntroScreen before the
     * dashboard. Example: a profile with a hero name and a power, and a toy whose hasTimesRan is
     * false, lands on IntroScreen.
     */
    public void navigateToDashboard() {
        try {
            ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
            Profile selectedProfile = ProfileManager.getSelectedProfile();

            if (selectedProfile == null) {
                AppLog.info("Mobile app's profile is null");
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new SelectionScreen(false, SelectionView.SelectionMode.ALIAS)), FlowManager.AnimationType.FORWARD_ANIMATE);
            } else if (TextUtils.isEmpty(selectedProfile.getString("heroNameOne"))) {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new SelectionScreen(false, SelectionView.SelectionMode.ALIAS)), FlowManager.AnimationType.FORWARD_ANIMATE);
            } else if (TextUtils.isEmpty(selectedProfile.getString("powerOne"))) {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new SelectionScreen(false, SelectionView.SelectionMode.SUPER_POWER)), FlowManager.AnimationType.FORWARD_ANIMATE);
            } else if (toy.isInSetupMode()) {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new ContentDownloadScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
            } else if (!toy.hasTimesRan()) {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new IntroScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
            } else {
                FlowManager.getFlowManager(getInstance()).navigateTo(ScreenFactory.createScreen(new DashboardScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    @Override
    public void cancelAllAppAlarms() {

    }

    @Override
    public boolean shouldDownloadThumbForPacks() {
        return true;
    }
}
