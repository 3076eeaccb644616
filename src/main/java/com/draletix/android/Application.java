/*
 * Holds a lazily created, process-wide singleton that the host app sets up through initialize with
 * a delegate and an app type. initialize loads the native libraries, creates a 30-thread scheduled
 * pool, sets up the content provider and preferences, and stamps the network-event time. onResume
 * and onPause toggle the running flag. releaseWakeLock weighs that flag together with BLE, socket,
 * task-handler, setup-mode and battery state before dropping the partial wake lock. The context,
 * strings and setup mode all come from the delegate, so initialize must run before most other
 * methods.
 */
package com.draletix.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.draletix.AsyncTaskHandler;
import com.draletix.NotificationCenter;
import com.draletix.NativeLibLoader;
import com.draletix.Preferences;
import com.draletix.ShakeDetector;
import com.draletix.SocketIoManager;
import com.draletix.StatKeys;
import com.draletix.ToyMessenger;
import com.draletix.ble.connection.BleConnection;
import com.draletix.contentprovider.SmartToyContentProvider;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application-wide singleton: loads the native libraries, handles the wake lock and
 * runs tasks on the main thread or on a scheduled executor.
 */
public class Application implements
		AppUtils.ProgressListener {
	/**
	 * Notification to inform the client about the progress of the installation
	 */
	public static final String NOTIFICATION_INSTALLING_RESOURCES = "install_resources";

	/**
	 * App type codes for initialize. UI and embedded types load four extra native libraries;
	 * updater and parent types load only the final one.
	 */
	public static final int SMART_TOY_APP_EMBEDDED = 1;
	public static final int SMART_TOY_APP_UI = 0;
	public static final int SMART_TOY_PARENT = 3;
	public static final int SMART_TOY_SERVICE_UPDATER = 2;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static Application mInstance = null;
	/**
	 * Set when a lock is created in acquireWakeLock and reset to null on release, so wakeLockHeld
	 * reports whether this field is non-null.
	 */
	private PowerManager.WakeLock _wakeLock;

	/**
	 * Null until initialize runs, so runOnExecutor and scheduleOnExecutor depend on initialize
	 * having been called.
	 */
	private ScheduledExecutorService mScheduledThreadExecutorService = null;
	private SmartToyDelegate mApplicationDelegate = null;
	/**
	 * Stays UI until initialize stores the real type; isEmbeddedToy and isParent compare against
	 * it.
	 */
	private int mSmartToyAppType = SMART_TOY_APP_UI;
	/**
	 * Set to true by onResume and to false by onPause; releaseWakeLock and silentWakeToy only act
	 * while it is false.
	 */
	private boolean _isRunning = false;
	/**
	 * Milliseconds since the epoch. releaseWakeLock treats a toy in setup mode as busy for 600000
	 * ms (10 minutes) after this time.
	 */
	private long LAST_SUCCESSFULL_NETWORK_EVENT = 0;
	/**
	 * Maps a timer name to its start time in milliseconds, for startTimer and stopTimer.
	 */
	HashMap<String,Long>timers = new HashMap<String, Long>();

	/**
	 * Controls the way the native libraries are loaded
	 * @param applicationDelegate valid delegate
	 * @param appType valid app type
     */
	public static void loadNativeLibs(SmartToyDelegate applicationDelegate, int appType) {
		// Catching Throwable also covers the Error subclasses that failed library loads throw. Any
		// failure triggers a factory reset through the delegate.
		try {
			if (appType == Application.SMART_TOY_APP_UI || appType == Application.SMART_TOY_APP_EMBEDDED) {
				NativeLibLoader.loadNativeLibrary(applicationDelegate.getApplicationContext(),
						"rubik");
				NativeLibLoader.loadNativeLibrary(applicationDelegate.getApplicationContext(),
						"cobalt-jni");
				NativeLibLoader.loadNativeLibrary(applicationDelegate.getApplicationContext(),
						"webrtc-jni");
				NativeLibLoader.loadNativeLibrary(applicationDelegate.getApplicationContext(),
						"wwm-jni");
			}
			// Every app type loads this library, after the type-specific ones.
			NativeLibLoader.loadNativeLibrary(applicationDelegate.getApplicationContext(),
					"bazinga");
		}
		catch(Throwable e)
		{
            // With a null delegate, the first getApplicationContext call throws and lands here, so
            // the failure is only logged.
            if (applicationDelegate != null)
            {
                applicationDelegate.performFactoryReset();
            }

			AppLog.error(e);
		}
	}

	private Application() {

	}

	/**
	 * Gets the unique instance of Application
	 * 
	 */
	public static Application getInstance() {
		// Lazy creation with no locking; the first caller creates the instance.
		if (mInstance == null)
			mInstance = new Application();
		return mInstance;
	}

	public void initialize(SmartToyDelegate applicationDelegate,
			int type_SMART_TOY_APP) {
		// The delegate must be stored first, because the library loading, the content provider
		// setup and getApplicationContext all read it.
		mApplicationDelegate = applicationDelegate;
		mSmartToyAppType = type_SMART_TOY_APP;

		loadNativeLibs(mApplicationDelegate, type_SMART_TOY_APP);

		// The pool keeps 30 core threads for both immediate and delayed tasks.
		mScheduledThreadExecutorService = Executors.newScheduledThreadPool(
                30);

		// A null authority skips content provider setup altogether.
		if (mApplicationDelegate.getContentProviderAuthority() != null) {
			// Initialize content provider
			SmartToyContentProvider
					.initialize(mApplicationDelegate
							.getContentProviderAuthority());
		}
		
		Preferences.init();

		// Starts a fresh 10-minute window for the setup-mode check in releaseWakeLock.
		updateLastNetworkEventTime();
	}

	public void onPause() {
		_isRunning = false;

		// Only embedded toys shut down services and the shake detector here, although onResume
		// starts services for every type.
		if (getInstance().isEmbeddedToy()) {
			AppUtils.shutdownServices();
			ShakeDetector.getInstance().stop();
		}
	}

	public void onResume() {
		_isRunning = true;

		AppUtils.startServices();
		
		if (getInstance().isEmbeddedToy())
			ShakeDetector.getInstance().start();
	}

	public void onDestroy() {
		AppUtils.clearCache();
	}

	public void acquireWakeLock() {
		try {
			// A lock that is already held is not acquired again, so repeated calls don't stack.
			// Before initialize the context is null, and the resulting exception is logged.
			if (_wakeLock == null) {
				PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
				_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ST_WakeLock");
				_wakeLock.acquire();
				AppLog.debug("Wake lock acquired");
			}
		} catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void releaseWakeLock() {
		try {
			Intent batteryStatus = null;

			try
			{
				// A null receiver returns the sticky battery intent without registering anything.
				// If that fails, the lock is kept.
				batteryStatus = getInstance().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
			catch(Exception e)
			{
				AppLog.warn(e);
				return;
			}

			// A full battery counts as charging too. When the status extra is missing, -1 matches
			// neither state.
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;
			boolean isFullyCharged = status == BatteryManager.BATTERY_STATUS_FULL;

			// Battery level and scale
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// How full is the battery?
			float batteryPct = level / (float) scale;

			// Logs each input of the release decision below at error level. The last flag is true
			// while the last network event is under 10 minutes old.
			AppLog.error("Release wake lock conditions: application.isRunning = %b, BLE.isAdvertising = %b, " +
							"AsyncHandler.tasksPending = %b, AsyncHandler.isPaused = %b, internetAvailable = %b, "
					+ "Socket.parentConnected = %b, BLE.isConnected = %b, isToyInSetup = %b, lastSuccessfulCall = %b",
					getInstance().isRunning(),
					BleConnection.getInstance().isAdvertising(),
					AsyncTaskHandler.getInstance().hasPendingTasks(),
					AsyncTaskHandler.getInstance().isPaused(),
					AsyncTaskHandler.getInstance().isActive(),
					SocketIoManager.getInstance().isParentOnline(),
                    BleConnection.getInstance().isConnected(),
					getInstance().getSmartToyApplicationDelegate()
							.isToyInSetupMode(),
					(System.currentTimeMillis() - LAST_SUCCESSFULL_NETWORK_EVENT) < 600000L);

			if (AsyncTaskHandler.getInstance().hasPendingTasks())
				AsyncTaskHandler.getInstance().logPendingTasks();

			// Release is considered only when all of these hold: the app is paused, BLE is
			// advertising, the task handler is idle (no pending tasks, inactive or paused), the
			// parent is offline, no BLE link exists, and the toy is either out of setup mode or
			// has had no network event for 10 minutes.
			if (!getInstance().isRunning()
					&& BleConnection.getInstance().isAdvertising()
					&& (!AsyncTaskHandler.getInstance().hasPendingTasks()
						|| !AsyncTaskHandler.getInstance().isActive()
						|| AsyncTaskHandler.getInstance().isPaused())

					&& !SocketIoManager.getInstance().isParentOnline()
                    && !BleConnection.getInstance().isConnected()
					&& (!getInstance().getSmartToyApplicationDelegate()
							.isToyInSetupMode() || (System
							.currentTimeMillis() - LAST_SUCCESSFULL_NETWORK_EVENT) >= 600000L)) {

				AppLog.debug("Check to release wake lock");

				// first check if we're charging.
				if (_wakeLock != null
						&& (isCharging == false || isFullyCharged == true || batteryPct > 0.95)) {

					// before disconnecting, check socket connection status, if alive, close it!
					if (SocketIoManager.getInstance().isConnected())
					{
						// An open socket is disconnected first. The callback runs this whole check
						// again, and the lock is released on that later pass once the socket no
						// longer reports a connection.
						SocketIoManager.getInstance().disconnect(new Runnable() {

							@Override
							public void run() {
								getInstance().releaseWakeLock();
							}
						});
					}
					else {
						// Clearing the field lets acquireWakeLock create a new lock and makes
						// wakeLockHeld return false.
						_wakeLock.release();
						_wakeLock = null;
						AppLog.debug("Wake lock released");
					}
				} else {
					
					if (_wakeLock == null)
						AppLog.debug("Wake lock already released");
					else 
						AppLog.debug("Keep wake lock because device is charging and will keep updating the LED");
				}
			}

		} catch (Exception e) {
			AppLog.error(e);
		}

	}

	public boolean wakeLockHeld() {
		return _wakeLock != null;
	}

	public Boolean isChargerConnected() {

		// Only USB or AC power counts. Other plug types, no plug and any exception all return
		// false, never null.
		Boolean isCharging = false;
		// Are we charging / charged?
		Intent intent = null;
		try {
			intent = getApplicationContext().registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			isCharging = plugged == BatteryManager.BATTERY_PLUGGED_USB
					|| plugged == BatteryManager.BATTERY_PLUGGED_AC;
		} catch (Exception e) {
			AppLog.error(e);
		}

		return isCharging;
	}

	/**
	 * Posts the runnable to the main thread.
	 * 
	 * @param runnable task to run
	 */
	public void runOnMainThread(final Runnable runnable) {
        // A new handler is made on each call. The runnable is queued and runs later, even when the
        // caller is already on the main thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(runnable);
	}

	/**
	 * Runs the runnable on the scheduled executor, logging any exception it throws.
	 * 
	 * @param runnable task to run
	 */
	public void runOnExecutor(final Runnable runnable) {
		// The wrapper logs exceptions that would otherwise stay inside the executor's future
		// unseen. Errors that are not Exceptions are not caught.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Exception e) {
					AppLog.error(e);
				}
			}
		};
		mScheduledThreadExecutorService.execute(r);
	}

	public ScheduledFuture scheduleOnExecutor(final Runnable runnable,
			double afterSeconds) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Exception e) {
					AppLog.error(e);
				}
			}
		};
		// Seconds become whole milliseconds by truncation: 1.5 gives 1500 and 0.0004 gives 0,
		// which runs at once. The returned future can cancel the task.
		return mScheduledThreadExecutorService.schedule(r,
				(int) (afterSeconds * 1000.0),
				TimeUnit.MILLISECONDS);
	}

	@Override
	public void onProgress(float progress) {
		// The fraction is turned into a truncated percentage: 0.456 gives 45.6, which is posted as
		// 45.
		NotificationCenter.getInstance().postNotification(NOTIFICATION_INSTALLING_RESOURCES,
				(int)(progress * 100f));
	}

	public SmartToyDelegate getSmartToyApplicationDelegate() {
		return mApplicationDelegate;
	}

	/**
	 * Return the context of the application.
	 * 
	 * @return the delegate's application context, or null without a delegate
	 */
	public Context getApplicationContext() {
		// Returns null before initialize has stored a delegate.
		Context context = null;
		if (mApplicationDelegate != null)
			context = mApplicationDelegate.getApplicationContext();
		return context;
	}

	/**
	 * Tells whether application is running on a HD device
	 */
	public boolean isHD() {
		// Always true, whatever the device.
		return true;
	}

	/**
	 * Returns the string resource with the given id from the delegate.
	 */
	public String getString(int id) {
		// Requires initialize; without a delegate this throws NullPointerException.
		return mApplicationDelegate.getString(id);
	}

	/**
	 * Returns application type.
	 * @return types
	 */
	public int getSmartToyAppType() {
		return mSmartToyAppType;
	}

	public boolean isEmbeddedToy()
	{
		return mSmartToyAppType == SMART_TOY_APP_EMBEDDED;
	}

	public boolean isParent()
	{
		return mSmartToyAppType == SMART_TOY_PARENT;
	}

	/**
	 * Return the status of application. Is it running or not.
	 * @return boolean
	 */
	public boolean isRunning() {
		return _isRunning;
	}

	/**
	 * Returns the package root path.
	 * @return string
     */
	public String getPackageRootPath() {
		String returnString;
		// Any failure, including a null context before initialize, returns null instead of
		// throwing.
		try {
			PackageInfo appInfo = getApplicationContext()
					.getPackageManager()	.getPackageInfo(getApplicationContext().getPackageName(), 0);

			returnString = appInfo.applicationInfo.dataDir;
		} catch (Exception e)
		{
			returnString = null;
		}

		return returnString;
	}

	public void startTimer(String name)
	{
		// Null or empty names are ignored. Starting an existing name again overwrites its start
		// time.
		if (!TextUtils.isEmpty(name))
			timers.put(name, System.currentTimeMillis());
	}

	public long stopTimer(String name)
	{
		Long time = timers.get(name);
		// -1 only marks that a start time was found. An unknown name returns 0; otherwise the
		// timer is removed and the elapsed time returned, for example 1250 - 1000 = 250 ms.
		long delta = time == null ? 0 : -1;

		if (delta != 0) {
			timers.remove(name);
			delta = System.currentTimeMillis() - time;
		}

		return delta;
	}

	public void silentWakeToy() {
		// Does nothing while the app is running. Otherwise the wake runs on the main thread, and
		// the SILENT_WAKE preference is set only outside setup mode.
		if (!isRunning()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run()
				{
					if (!getInstance().getSmartToyApplicationDelegate().isToyInSetupMode())
						Preferences.put("SILENT_WAKE", true);

					getSmartToyApplicationDelegate().wakeToyFromSleep();
				}
			});
		}
	}
	
	/**
	 * Moves the start of the 10-minute setup-mode window that releaseWakeLock checks.
	 */
	public void updateLastNetworkEventTime() {
		LAST_SUCCESSFULL_NETWORK_EVENT = System.currentTimeMillis();
	}

	/**
	 * Callbacks the host application provides to the toy runtime.
	 */
	public interface SmartToyDelegate {
		int OPTION_ONE = 1;
		int OPTION_TWO = 2;
		int OPTION_THREE = 3;
		int OPTION_FOUR = 4;
		int OPTION_FIVE = 5;
		int OPTION_SIX = 6;
		int OPTION_SEVEN = 7;
		int OPTION_EIGHT = 8;
		int OPTION_NINE = 9;
		int OPTION_TEN = 10;
		int OPTION_ELEVEN = 11;
		int OPTION_TWELVE = 12;
		int OPTION_THIRTEEN = 13;

		/* Application Contexts */
		/* ------------------------------------------------------------------ */
		String getProductId();
		String getCharacterId();
		/**
		 * A null result makes initialize skip content provider setup.
		 */
		String getContentProviderAuthority();
		String getWakeHandle();
		String getString(int identifier);
		boolean isReleaseBuild();

		/* Toy Features */
		/* ------------------------------------------------------------------ */
		boolean showLowDiskSpaceAlert();
		void showUpdateAppAlert();
		boolean setTimeZone(String name);
		void setVolumePercent(float level);
		void setWakeHandle(String newWakeHandle);
		void updateItemsIfNeeded(JSONArray parts);
		void scheduleNotificationAfterTime(String notificationName, int afterSeconds);
		void listeningStarted();
		void listeningStopped();
		ArrayList<String> keysToPersist();
		boolean isItemUnlocked(String itemName);
		boolean shouldDisableToySleep();
		boolean shouldDownloadThumbForPacks();
		/**
		 * Source of the context returned by Application.getApplicationContext and used for wake
		 * lock, battery and package lookups.
		 */
		Context getApplicationContext();

		void unlockItem(String itemName);
		void activateItem(String itemName);
		void deactivateItem(String itemName);

		/* Connection */
		/* ------------------------------------------------------------------ */
		void setServerCalls(boolean isEnabled);

		/* Application */
		/* ------------------------------------------------------------------ */
		boolean isToyInSetupMode();
		void removeCurrentWiFiNetwork();
		void removeAllWiFiNetworks();
		void registerUserWithAnalytics();
		/**
		 * Called by loadNativeLibs when loading any native library throws.
		 */
		void performFactoryReset();
		boolean showConnectionProblemAlert();
		boolean showConnectionProblemRetryAlert();
		boolean showConnectionProblemOKAlert();
		/**
		 * Called on the main thread by silentWakeToy.
		 */
		void wakeToyFromSleep();
		void putDeviceToSleep();
		boolean isShutdownInitiated();
		void updateForNewProfile();
		ArrayList<String> defaultActivityPhrases();
		void programRequestedShutdown();
		void showAlert(int optionCode, String message, String title);
		void showMessage(int optionCode, String message, String title);

		/* Misc */
		/* ------------------------------------------------------------------ */
		float getVolumePercent();
		long timeSpentInBackground();
		void refreshBrightness(float degreeOfBrightness);
		void enableIRSensor(boolean sense);
		void enableDSPSensor(boolean sense);
		void cancelAllAppAlarms();

		/* Firmware */
		/* ------------------------------------------------------------------ */
		void installFirmWareUpgrade();

		/* Stats Analytics */
		/* ------------------------------------------------------------------ */
		void createSmartToyStat(StatKeys.StatType type, JSONObject statsPayload);

		/* Communication */
		/* ------------------------------------------------------------------ */
		ToyMessenger.CommunicationDelegate getCommunicationDelegate();

		void logExceptionAnalytics(Throwable t);

		void forceQuitAppOnPause();

	}
}
