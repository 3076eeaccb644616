/*
 * Keeps one sleep manager that tracks whether the device is awake, idle, in standby or asleep, and
 * decides when it goes to standby. Two paths lead there: onTimeoutTick acts once six ticks pass
 * without a reset, and startSleepCountdown posts a delayed task that fires after
 * SLEEP_COUNTDOWN_SECONDS. The reset methods restart or cancel that countdown and clear the tick
 * count. Only startSleepCountdown posts to the handler, and each path first calls
 * removeCallbacksAndMessages(null), so at most one countdown is pending.
 */
package com.draletix;

import android.os.Handler;
import android.text.TextUtils;

import com.draletix.activity2.ActivityManager2;
import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.wwm.WWMWrapper;

public class SleepManager
{
    /**
     * Delay in seconds. The post multiplies it by 1000 because postDelayed takes milliseconds, so
     * the task runs 180000 ms after the last restart.
     */
    public static final int SLEEP_COUNTDOWN_SECONDS = 180;

    private static SleepManager instance = null;

    /**
     * Counts timeout ticks since the last resetTimeouts. It only grows by 1.0 or drops back to 0.
     */
    private float interactionTimeouts = 0;

    private Handler handler = null;
    private SleepState state = SleepState.AWAKE;

    /**
     * new Handler() binds to the calling thread's Looper and throws on a thread without one. The
     * exception is only logged, so handler stays null.
     */
    SleepManager()
    {
        try
        {
            handler = new Handler();
        }
        catch (Exception ex)
        {
            AppLog.error("Must create SmartToySleepManager in main thread.");
        }
    }

    public static SleepManager getInstance()
    {
        if (instance == null)
            instance = new SleepManager();

        return instance;
    }

    public SleepState getState()
    {
        return state;
    }

    /**
     * Ticks one to five only add to the count. From the sixth on, each tick puts the device in
     * standby while interruption is allowed and an activity other than "idle" (in any case) is
     * running. The count is not cleared here, so it stays at 6 or more until resetTimeouts runs.
     */
    public void onTimeoutTick()
    {
        interactionTimeouts += 1.0f;

        //
        // Put the device to sleep if there haven't been any recent interactions
        //
        String activity = ActivityManager2.getInstance().getCurrentActivity();
        if (interactionTimeouts >= 6 &&
            ActivityManager2.getInstance().isInterruptionAllowed(false) &&
            activity != null &&
            !activity.equalsIgnoreCase("idle"))
        {
            AppLog.debug("No Interaction - Multiple Timeouts: Go to sleep automatically");

            handler.removeCallbacksAndMessages(null);
            ActivityManager2.getInstance().setForceOff();
            enterStandby();
        }
    }

    /**
     * Restarts the countdown from zero by first removing earlier pending tasks. If it fires while
     * the delegate reports sleep disabled, it calls this method again, so it retries every 180
     * seconds until sleep is allowed.
     */
    public void startSleepCountdown()
    {
        AppLog.debug("Start sleep countdown, sleep in " + SLEEP_COUNTDOWN_SECONDS);

        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (Application.getInstance().getSmartToyApplicationDelegate().shouldDisableToySleep())
                {
                    AppLog.debug("Sleep currently disabled, try again in a bit.");

                    startSleepCountdown();
                }
                else
                {
                    AppLog.debug("No Interaction - Sleep Timer Expired: Go to sleep automatically");

                    ActivityManager2.getInstance().setForceOff();
                    enterStandby();
                }
            }

        }, SLEEP_COUNTDOWN_SECONDS*1000);
    }

    /**
     * Setup mode keeps the countdown running; in any other mode a pending countdown is cancelled.
     * Exceptions are logged as warnings.
     */
    public void refreshSleepTimer()
    {
        try
        {
            boolean dev = Application.getInstance().getSmartToyApplicationDelegate().isToyInSetupMode();
            if (dev)
            {
                startSleepCountdown();
            }
            else
            {
                handler.removeCallbacksAndMessages(null);
            }
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }
    }

    public void resetTimeouts()
    {
        interactionTimeouts = 0;
    }

    /**
     * Unlike enterStandby, this also turns off the IR and DSP sensors. state changes at once,
     * while putDeviceToSleep runs later on the main thread.
     */
    public void enterSleep()
    {
        state = SleepState.SLEEP;
        handler.removeCallbacksAndMessages(null);
        Application.getInstance().getSmartToyApplicationDelegate().enableIRSensor(false);
        Application.getInstance().getSmartToyApplicationDelegate().enableDSPSensor(false);

        Application.getInstance().runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                Application.getInstance().getSmartToyApplicationDelegate().putDeviceToSleep();
            }

        });
    }

    public void enterStandby()
    {
        state = SleepState.STANDBY;
        handler.removeCallbacksAndMessages(null);

        Application.getInstance().runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                Application.getInstance().getSmartToyApplicationDelegate().putDeviceToSleep();
            }

        });
    }

    public void resetSleepOnInteraction()
    {
        refreshSleepTimer();
        resetTimeouts();
    }

    public void resetSleepOnResume()
    {
        refreshSleepTimer();
        resetTimeouts();
    }

    /**
     * Does the same reset, but skips it when no activity is running or the name equals "idle"
     * exactly, compared case-sensitively.
     */
    public void resetSleepIfActive()
    {
        if (ActivityManager2.getInstance().getCurrentActivity() != null &&
            !ActivityManager2.getInstance().getCurrentActivity().equals("idle"))
        {
            refreshSleepTimer();
            resetTimeouts();
        }
    }

    public void resetSleepOnReset()
    {
        refreshSleepTimer();
        resetTimeouts();
    }

    /**
     * A null or empty name changes nothing. "idle" while WWMWrapper is not running gives IDLE,
     * with DSP on only when the profile is missing. Any other name gives AWAKE with DSP off, but
     * only while the application is running; otherwise state stays as it was.
     */
    public void handleActivity(String activityName)
    {
        boolean profileMissing = ProfileManager.isProfileMissing();

        AppLog.error("Activity Handle = %s, DSP Status = %b", activityName, profileMissing);

        if (!TextUtils.isEmpty(activityName))
        {
            if (activityName.equals("idle") && !WWMWrapper.getInstance().isRunning())
            {
                state = SleepState.IDLE;

                //
                // Enable DSP during idle and if profile is missing
                //
                Application.getInstance().getSmartToyApplicationDelegate().enableDSPSensor(profileMissing);
            }
            else if (Application.getInstance().isRunning())
            {
                state = SleepState.AWAKE;

                //
                // Disable DSP while awake
                //
                Application.getInstance().getSmartToyApplicationDelegate().enableDSPSensor(false);
            }
        }
    }

    public enum SleepState
    {
        AWAKE,
        STANDBY,
        SLEEP,
        IDLE
    }
}
