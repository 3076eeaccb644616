/*
 * Turns accelerometer readings into motion events for a single ActivityManager2 listener. One
 * shared instance registers itself with the Android sensor service in start(). Each reading in
 * onSensorChanged is scaled from m/s² to units of gravity, shifted into a three-sample history and
 * passed through a fixed chain of detectors, where the first one that fires decides what, if
 * anything, is reported. The detectors keep their counters and timestamps in fields, so each
 * expects to be called once per reading. getAcceleration can start the sensor on demand and, off
 * the main thread, wait for the first reading before returning values in m/s².
 */
package com.draletix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.draletix.activity2.ActivityManager2;
import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.util.Date;

public class ShakeDetector implements SensorEventListener {
    public enum EventType {
        kEventTypeShake,
        kEventTypeUpsideDown,
        kEventTypeDrop,
        kEventTypeFall,
        kEventTypeRoll,
        kEventTypeTumbleForward,
        kEventTypeTumbleBackward,
        kEventTypeToss,
        kEventTypeImpact,
        kEventTypeSideways
    }

    /**
     * Marks the history as empty; detectors compare prevX against it, so none of them runs until
     * at least two readings have arrived.
     */
    private static final float UNSET_VALUE = 999.99f;
    private static final float IMPACT_THRESHOLD = 2.0f;
    /**
     * Compared with AppUtils.getTimeDifference results against lastEventTime, so detectors that
     * share that timestamp also share one cooldown.
     */
    private static final float COOLDOWN_MS = 200.0f;
    /**
     * The jump in g between two consecutive readings that counts as one shake step.
     */
    private static final float SHAKE_THRESHOLD = 1.2f;

    /**
     * Created and initialised on the first getInstance call.
     */
    private static ShakeDetector instance = null;
    /**
     * Current, previous and second-previous readings, in units of gravity.
     */
    private float x, y, z, prevX, prevY, prevZ, prevPrevX, prevPrevY, prevPrevZ;
    /**
     * Length of the reading vector in g; about 1 when the device lies still.
     */
    private double magnitude, prevMagnitude;

    ActivityManager2 listener;
    Date lastEventTime, lastSampleTime, flipTime;
    float flipLevel, tiltLevel;
    boolean flipped;
    int shakeCount;
    Date firstShakeTime, lastShakeTime;
    Date tumbleStartTime, lastTiltTime, startTime;
    boolean ready, tumbleDetected;

    boolean highTilt;
    int highTiltCount;

    int upsideDownCount;
    Boolean upsideDown;
    Date lastUpsideDownCheck;

    int sidewaysCount;
    Boolean sideways;
    Date lastSidewaysCheck;

    /**
     * Leaky counter of low-magnitude readings, shared by detectFreeFall and detectTumble.
     */
    int tossCount;

    SensorManager sensorManager = null;
    Sensor accelerometer = null;
    private boolean listening = false;
    /**
     * Volatile because getAcceleration may poll it from a worker thread while sensor callbacks set
     * it.
     */
    private volatile boolean sensorDataReceived = false;
    private boolean tumbleActive = false;

    /**
     * Euclidean distance between the current and previous readings. Example: prev (0,0,1), current
     * (0,1.5,0) gives sqrt(1+2.25)=1.80, which exceeds 1.2.
     */
    private boolean exceedsThreshold(double threshold) {
        float deltaX = x - prevX;
        float deltaY = y - prevY;
        float deltaZ = z - prevZ;
        return (Math.sqrt(deltaX*deltaX + deltaY*deltaY + deltaZ*deltaZ) > threshold);
    }

    public static ShakeDetector getInstance() {
        if (instance == null) {
            instance = new ShakeDetector();
            instance.init();
        }
        return instance;
    }

    /**
     * Setting timestamps to now makes every interval count from creation rather than from the
     * first reading.
     */
    private void init() {
        lastEventTime = new java.util.Date();

        firstShakeTime = new java.util.Date();
        lastShakeTime = new Date();

        lastUpsideDownCheck = new java.util.Date();

        lastSidewaysCheck = new java.util.Date();

        x = y = z = UNSET_VALUE;
        prevX = prevY = prevZ = UNSET_VALUE;
        prevPrevX = prevPrevY = prevPrevZ = UNSET_VALUE;
        magnitude = prevMagnitude = UNSET_VALUE;

        flipped = false;
        flipLevel = 0.0f;
        tiltLevel = 0.0f;
        startTime = new java.util.Date();
        lastTiltTime = new java.util.Date();
        ready = false;
    }

    public void start() {
        listening = true;
        sensorManager = (SensorManager)Application.getInstance().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // Listen for accelerometer events if the sensor service is available
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }else {
            accelerometer = null;
        }
        if (accelerometer != null) {
            // A failed registration is only logged; listening stays true and no readings arrive.
            boolean success = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            if (!success) {
                AppLog.error("Could not register accelerometer sensor listener!");
            }
        }
    }

    public ActivityManager2 getListener() {
        return listener;
    }

    public void setListener(ActivityManager2 listener) {
        this.listener = listener;
    }

    /**
     * History, counters and flags are kept, so detection resumes from the old state after start().
     */
    public void stop() {
        listening = false;
        if ( sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        accelerometer = null;
    }

    public float getX() {
        return x;
    }
    public float getY() {
        return y;
    }
    public float getZ() {
        return z;
    }

    /**
     * Sets flipped only when three consecutive y readings exceed 0.96 g; every path returns false,
     * so callers learn of a flip only through flipped and flipTime.
     */
    public boolean detectFlip() {
        if  (prevX == UNSET_VALUE)
            return false;

        if (AppUtils.getTimeDifference(new Date(), lastEventTime) < COOLDOWN_MS)
            return false;

        // Detect flipped
        double flipThreshold = 0.96;
        if (y > flipThreshold && prevY > flipThreshold && prevPrevY > flipThreshold) {
            flipped = true;
            flipLevel = 0.0f;
            flipTime = new Date();
        }
        return false;
    }

    public boolean detectFlipAgain() {
        if  (prevX == UNSET_VALUE)
            return false;

        if (AppUtils.getTimeDifference(new Date(), lastEventTime) < COOLDOWN_MS)
            return false;

        // Detect flipped
        double flipThreshold = 0.96;
        if (y > flipThreshold && prevY > flipThreshold && prevPrevY > flipThreshold) {
            flipped = true;
            flipLevel = 0.0f;
            flipTime = new Date();
        }
        return false;
    }

    public boolean checkDropOne() {
        if (prevX == UNSET_VALUE)
            return false;

        return false;
    }

    public boolean checkDropTwo() {
        if (prevX == UNSET_VALUE)
            return false;

        return false;
    }

    /**
     * A free fall opens a tumble window; an impact inside it returns true and refreshes
     * lastEventTime, while a window older than 2000 is dropped without a result. Calling this
     * alongside onSensorChanged makes detectFreeFall count the same reading twice.
     */
    public boolean detectTumble() {
        if (prevX == UNSET_VALUE)
            return false;

        if (AppUtils.getTimeDifference(new Date(), lastEventTime) < COOLDOWN_MS)
            return false;

        // detectFreeFall is evaluated first on every call, even while a tumble is active, so
        // tossCount keeps changing.
        if (detectFreeFall() || tumbleActive) {
            if (!tumbleActive) {
                tumbleDetected = true;
                tumbleActive = true;
                tumbleStartTime = new Date();
            }

            if (AppUtils.getTimeDifference(new Date(), tumbleStartTime) > 2000) {
                tumbleActive = false;
                tumbleDetected = false;
                return false;
            }

            if (detectImpact()) {
                tumbleActive = false;
                tumbleDetected = false;
                lastEventTime = new Date();
                return true;
            }
        }

        return false;
    }

    /**
     * Readings under 0.3 g raise the count and any other reading lowers it by one, so two low
     * readings must outnumber high ones. Example: 0.2, 0.8, 0.2 gives counts 1, 0, 1 and no
     * result; 0.2 then 0.1 returns true and resets the count.
     */
    public boolean detectFreeFall() {
        if (magnitude < 0.3f) {
            tossCount++;
            if (tossCount >= 2) {
                tossCount = 0;
                return true;
            }
        } else if (tossCount > 0) {
            tossCount--;
        }
        return false;
    }

    /**
     * No cooldown applies, so a spike and its return can both exceed 2.0 g on consecutive
     * readings.
     */
    public boolean detectImpact() {
        if (prevX == UNSET_VALUE)
            return false;

        double threshold = 2.0;
        return exceedsThreshold(threshold);
    }

    /**
     * Samples at most once per 200 interval; a sample with x above 0.7 g adds one and restarts the
     * interval, and a failing sample after the interval resets the count.
     */
    public boolean detectUpsideDown() {
        if (prevX == UNSET_VALUE)
            return false;

        if (AppUtils.getTimeDifference(new Date(), lastUpsideDownCheck) >= 200) {
            if (x > 0.7f) {
                upsideDownCount++;
                lastUpsideDownCheck = new Date();
            } else {
                upsideDownCount = 0;
            }
        }
        // Four qualifying samples are needed, and the count stays above 3 while the pose holds, so
        // this keeps returning true.
        if (upsideDownCount > 3) {
            return true;
        }

        return false;
    }

    public boolean detectSideways() {
        if (prevX == UNSET_VALUE)
            return false;

        if (AppUtils.getTimeDifference(new Date(), lastSidewaysCheck) >= 200) {
            // Sideways means x within ±0.1 g while the total magnitude stays above 0.5 g.
            if (x < 0.1f && x > -0.1f && magnitude > 0.5) {
                sidewaysCount++;
                lastSidewaysCheck = new Date();
            } else {
                sidewaysCount = 0;
            }
        }
        if (sidewaysCount > 3) {
            return true;
        }

        return false;
    }

    /**
     * Four steps within 1200 of the first one make a shake, and readings within 150 of the last
     * step are skipped so one swing is not counted several times. Example: steps at 0, 200, 400
     * and 600 reach count 4 and return true.
     */
    public boolean detectShake(float threshold) {
        if (prevX == UNSET_VALUE)
            return false;

        if (AppUtils.getTimeDifference(new Date(), lastShakeTime) < 150)
            return false;

        // The reading that finds the window expired only clears the count and is not tested as a
        // new step.
        if (shakeCount > 0 && AppUtils.getTimeDifference(new Date(), firstShakeTime) >= 1200) {
            shakeCount = 0;
            AppLog.debug("Clear shake count");
        } else {
            if (exceedsThreshold(threshold)) {
                if (shakeCount == 0)
                    firstShakeTime = new Date();
                lastShakeTime = new Date();
                shakeCount++;
                AppLog.debug("Shake count update: " + shakeCount);
                if (shakeCount > 3) {
                    shakeCount = 0;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Set first so a waiting getAcceleration loop can end.
        sensorDataReceived = true;
        // Dividing by 9.8 gives units of gravity; getAcceleration multiplies back.
        float ax = event.values[0] / 9.8f;
        float ay = event.values[1] / 9.8f;
        float az = event.values[2] / 9.8f;

        // Oldest values are shifted first so nothing is overwritten before it moves down.
        prevPrevX = prevX;
        prevX = x;
        x = ax;
        prevPrevY = prevY;
        prevY = y;
        y = ay;
        prevPrevZ = prevZ;
        prevZ = z;
        z = az;

        prevMagnitude = magnitude;
        magnitude = Math.sqrt(x * x + y * y + z * z);

        // Without a listener the history still advances, but no detector counters or timestamps
        // change.
        if(listener != null) {
            // Order gives priority: shake, then free fall as toss, impact, upside down, sideways;
            // detectors after a match are not called for that reading.
            if (detectShake(SHAKE_THRESHOLD)) {
                AppLog.debug("Shake detected!");
                listener.onMotionEvent(EventType.kEventTypeShake);
            } else if (detectFreeFall()) {
                AppLog.debug("Toss detected!");
                listener.onMotionEvent(EventType.kEventTypeToss);
            } else if (detectImpact()) {
                AppLog.debug("Bump detected!");
                listener.onMotionEvent(EventType.kEventTypeImpact);
            } else if (detectUpsideDown()) {
                // The flag reports upside down once per entry, although detectUpsideDown keeps
                // returning true.
                if (!upsideDown) {
                    upsideDown = true;
                    listener.onMotionEvent(EventType.kEventTypeUpsideDown);
                }
            } else {
                // Any reading that reaches this branch clears the flag, so the next upside-down
                // detection is reported again; shake, toss and impact readings leave both flags
                // unchanged.
                upsideDown = false;
                if (detectSideways()) {
                    if (!sideways) {
                        sideways = true;
                        listener.onMotionEvent(EventType.kEventTypeSideways);
                    }
                } else {
                    sideways = false;
                }
            }
        }
    }

    /**
     * Each qualifying y above 0.7 g refreshes lastEventTime, so the counted readings are spaced by
     * the cooldown; the fourth one sets highTilt and returns true once, until y drops and clears
     * it.
     */
    private boolean detectHighTilt() {
        if  (prevX == UNSET_VALUE)
            return false;

        if (AppUtils.getTimeDifference(new Date(), lastEventTime) < COOLDOWN_MS)
            return false;

        if (y > 0.7f) {
            if (!highTilt) {
                highTiltCount++;
                lastEventTime = new Date();
                if (highTiltCount > 3) {
                    highTilt = true;
                    return true;
                }
            }
        } else {
            highTiltCount = 0;
            highTilt = false;
        }

        return false;
    }

    // Starts the sensor if needed and, when an accelerometer exists and the caller is not on the
    // main thread that delivers readings, blocks until the first reading arrives
    public float[] getAcceleration() {
        // The flag is cleared before restarting so the loop waits for a fresh reading.
        if (listening == false || sensorDataReceived == false) {
            sensorDataReceived = false;
            start();
            while (sensorDataReceived == false && accelerometer != null
                    && Looper.myLooper() != Looper.getMainLooper()) {
                AppLog.error("Waiting for g-sensor to start working");
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

            }
        }
        // If no reading ever arrived, the values come from init, 999.99 × 9.8 ≈ 9799.9 on each
        // axis.
        return new float[] {x * 9.8f, y * 9.8f, z * 9.8f};
    }
}
