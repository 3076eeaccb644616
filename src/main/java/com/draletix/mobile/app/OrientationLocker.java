/*
 * Singleton that sets the host activity's requested screen orientation from the device's physical
 * tilt. setup() builds an OrientationEventListener bound to MainActivity, onResume() enables it
 * and onPause() disables it, so setup() has to run before either lifecycle call. While
 * autoRotateEnabled is true, the listener switches between portrait and reverse portrait.
 * Otherwise it switches between the two landscape modes. isPortrait records the last portrait
 * choice, so each crossing sends only one request.
 */
package com.draletix.mobile.app;

import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.bravelio.spiderman.MainActivity;
import com.draletix.mobile.common.AppUtils;
import com.draletix.util.AppLog;

public class OrientationLocker {

	private static OrientationLocker instance;

	private OrientationEventListener orientationListener;
	private boolean isPortrait = true;
	private boolean userLocked = false;
	private boolean autoRotateEnabled = true;
	private int savedRotationSetting = 0;
	private int orientation = 0;

	private OrientationLocker() {

	}

	/**
	 * Created lazily on first call; every later call returns the same object.
	 */
	public static OrientationLocker getInstance() {
		if (instance == null) {
			instance = new OrientationLocker();
		}
		return instance;
	}

	public void setup() {
		orientationListener = new OrientationEventListener(MainActivity.getInstance(), SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int deg) {
				if (autoRotateEnabled) {
					// The isPortrait check makes a request only when the tilt crosses to the other
					// half. Holding the phone near 0 degrees while already portrait sends no
					// repeated setRequestedOrientation calls.
					if (!isPortrait && AppUtils.isNearZeroDegrees(deg)) {
						isPortrait = true;
						setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else if (isPortrait && AppUtils.isNearOneEightyDegrees(deg)) {
						isPortrait = false;
						setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					}
				} else {
					// This branch keeps no state, so every sensor event near 90 or 270 degrees
					// issues the request again. Note the mapping: 90 degrees gives reverse
					// landscape and 270 gives landscape.
					if (AppUtils.isNearNinetyDegrees(deg)) {
						setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					} else if (AppUtils.isNearTwoSeventyDegrees(deg)) {
						setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
			}
		};
	}

	private void setOrientation(int orientation) {
		MainActivity.getInstance().setRequestedOrientation(orientation);
	}

	public void setAutoRotateEnabled(boolean isEnabled) {
		autoRotateEnabled = isEnabled;
	}

	/**
	 * Unlike setAutoRotateEnabled, this also forces an orientation at once: portrait when enabled,
	 * landscape when disabled.
	 */
	public void applyAutoRotate(boolean isEnabled) {
		autoRotateEnabled = isEnabled;
		if (autoRotateEnabled) {
			setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public void onPause() {
		// Throws if setup() was never called, because orientationListener is still null.
		orientationListener.disable();
	}

	public void onResume() {
		try {
			// If reading the system setting fails, the error is logged and savedRotationSetting
			// keeps its previous value, which is 0 at first.
			savedRotationSetting = Settings.System.getInt(MainActivity.getInstance().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception e) {
			AppLog.error(e);
		}
		// On devices without a usable sensor the listener stays disabled and the orientation
		// changes only through applyAutoRotate.
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
	}
}
