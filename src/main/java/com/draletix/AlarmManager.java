package com.draletix;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.draletix.activity2.ActivityManager2;
import com.draletix.android.Application;
import com.draletix.ble.connection.BleConnection;
import com.draletix.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the class that manages all the scheduling of alarms.
 */
public class AlarmManager extends BroadcastReceiver {

    /**
     * Profile keys are these prefixes followed by the alarm handle. Without a selected profile,
     * Preferences keys are used instead: "ATM" or "ARD" plus the handle, then "_" and the selected
     * profile id.
     */
    public static final String ALARM_TIME = "ALARM_TIME_";
    public static final String REPEAT_DAYS_PREFIX = "REPEAT_DAYS_";
    public static final String ALARM_HANDLE_KEY = "ALARM_HANDLE";
    /**
     * Comma-separated list of handles. It is stored per profile and also mirrored app-wide in
     * Preferences; refreshScheduledAlarms compares the two to find alarms removed since the last
     * run.
     */
    public static final String SCHEDULED_ALARMS_KEY = "SCHEDULED_ALARMS";
    /**
     * Followed by the alarm time string, not the handle, so handles with the same time share one
     * saved timestamp.
     */
    public static final String SCHEDULED_ALARMS_WITH_DATE_KEY = "SCHEDULED_ALARMS_WITH_DATE";

    /**
     * Action of every alarm broadcast; together with the handle's hashCode as request code it
     * identifies the PendingIntent to replace or cancel.
     */
    public static final String ALARM_INTENT_ACTION = "script.alarm";

    /**
     * Schedule alarm according to all specified parameters. Will automatically calculate days until next alarm if repeat days is non-null.
     * @param handle alarm handle.
     * @param time alarm time (HH:MM)
     * @param repeatDays string of alarm repeat days.
     */
    public static void scheduleAlarm(String handle, String time, String repeatDays) {
        // Nothing is stored or scheduled unless the app runs as an embedded toy and both time and
        // handle are given.
        if (Application.getInstance().isEmbeddedToy() && time != null && handle != null) {
            try {
                if (ProfileManager.getSelectedProfile() != null) {
                    ProfileManager.getSelectedProfile().setValue(ALARM_TIME + handle, time);
                    // Repeat days are written only when given; previously stored ones are not
                    // cleared here.
                    if (!TextUtils.isEmpty(repeatDays)) {
                        ProfileManager.getSelectedProfile().setValue(REPEAT_DAYS_PREFIX + handle, repeatDays);
                    }

                    String scheduledAlarms = ProfileManager.getSelectedProfile().getString(SCHEDULED_ALARMS_KEY);
                    // We need to save this handle so it's activity can be triggered when needed!
                    if (scheduledAlarms == null || scheduledAlarms.length() <= 0) {
                        scheduledAlarms = handle;
                    } else {
                        // Just making sure we don't add already scheduled alarm more than once.
                        if (!Arrays.asList(scheduledAlarms.split(",")).contains(handle)) {
                            scheduledAlarms += "," + handle;
                        }
                    }
                    ProfileManager.getSelectedProfile().setValue(SCHEDULED_ALARMS_KEY, scheduledAlarms);
                    // The app-wide mirror gets the same list.
                    Preferences.put(SCHEDULED_ALARMS_KEY, scheduledAlarms);
                }
                else {
                    Preferences.put(String.format("%s_%s", "ATM" + handle, ProfileManager.getSelectedProfileId()), time);

                    String scheduledAlarms = Preferences.getString(String.format("%s_%s", SCHEDULED_ALARMS_KEY, ProfileManager.getSelectedProfileId()));
                    if (!TextUtils.isEmpty(repeatDays)) {
                        Preferences.put(String.format("%s_%s", "ARD" + handle, ProfileManager.getSelectedProfileId()), repeatDays);
                    }

                    // We need to save this handle so it's activity can be triggered when needed!
                    if (scheduledAlarms == null || scheduledAlarms.length() <= 0) {
                        scheduledAlarms = handle;
                    } else {
                        if (!Arrays.asList(scheduledAlarms.split(",")).contains(handle)) {
                            scheduledAlarms += "," + handle;
                        }
                    }
                    Preferences.put(String.format("%s_%s", SCHEDULED_ALARMS_KEY, ProfileManager.getSelectedProfileId()), scheduledAlarms);
                    Preferences.put(SCHEDULED_ALARMS_KEY, scheduledAlarms);
                }

                // Stays null for one-time alarms, which selects the within-24-hours rule below.
                ArrayList<Integer> alarmDays = null;
                if (!TextUtils.isEmpty(repeatDays)) {
                    alarmDays = new ArrayList<Integer>();
                    // repeatDays must be a JSON array of integers, compared later with
                    // Calendar.DAY_OF_WEEK values. Malformed input throws and is only logged,
                    // after the time and list have already been stored.
                    JSONArray days = (JSONArray)new JSONArray(repeatDays);
                    for (int i=0; i<days.length(); i++) {
                        alarmDays.add(days.getInt(i));
                    }
                }

                // time must be "HH:MM" with a 24-hour hour; anything else throws here and is only
                // logged.
                int alarmHour =  Integer.valueOf(time.split(":")[0]);
                int alarmMinutes = Integer.valueOf(time.split(":")[1]);

                // Starts from today's date with the alarm's time of day; seconds and milliseconds
                // are zeroed so the alarm fires on the minute.
                Calendar alarmTime = Calendar.getInstance();
                alarmTime.set(Calendar.HOUR_OF_DAY, alarmHour);
                alarmTime.set(Calendar.MINUTE, alarmMinutes);
                alarmTime.set(Calendar.SECOND, 0);
                alarmTime.set(Calendar.MILLISECOND, 0);

                int daysUntilNextAlarm = 0;
                if (alarmDays != null) { // If day of week is specified we need to calculate which dom is next.
                    daysUntilNextAlarm = daysUntilNextAlarm(alarmDays, alarmTime);
                } else {
                    // If no days are defined then this alarm should always go through are repeat within 24 h only if time is not hit in current day.
                    if (alarmTime.after(Calendar.getInstance())) {
                        daysUntilNextAlarm = 0;
                    } else {
                        daysUntilNextAlarm = 1;
                    }
                }
                AppLog.debug("Alarm set for days ahead = %d", daysUntilNextAlarm);
                if (daysUntilNextAlarm > 0) {
                    // Calendar.add carries over into the next month or year, e.g. the last day of
                    // a year plus 1 gives day 1 of the next.
                    alarmTime.add(Calendar.DAY_OF_YEAR, daysUntilNextAlarm);
                }

                AppLog.debug("Alarm Manager: Alarm set for %s to call %s", alarmTime.getTime().toString(), handle);
                Intent alarmIntent = new Intent(ALARM_INTENT_ACTION);
                alarmIntent.putExtra(ALARM_HANDLE_KEY, handle);
                // The request code is handle.hashCode(), the same value cancelAlarm and
                // cancelAllAlarms use, so all of them address the same PendingIntent for a handle;
                // FLAG_UPDATE_CURRENT refreshes its extras.
                PendingIntent executeAlarmIntent = PendingIntent.getBroadcast(Application.getInstance().getApplicationContext(), handle.hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                android.app.AlarmManager alarmManager = (android.app.AlarmManager) Application.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(executeAlarmIntent); // Cancel any existing scheduled alarms for this handle (if any).
                // Alarm type is passed as the raw value 4.
                alarmManager.setExact(4, alarmTime.getTimeInMillis(), executeAlarmIntent);

                // Saved so refreshScheduledAlarms can tell whether a one-time alarm's minute has
                // already passed.
                long alarmDateTimestamp = toTimestamp(alarmTime);

                AppLog.verbose("Scheduled alarm timestamp " + alarmDateTimestamp);
                Preferences.putLong(SCHEDULED_ALARMS_WITH_DATE_KEY + time, alarmDateTimestamp);
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
    }

    /**
     * Get the alarm time (24 hour base) for specific handle.
     * @param handle alarm handle
     * @return alarm time (HH:MM)
     */
    public static String getAlarmTime(String handle) {
        // Null when nothing is stored or the lookup throws.
        String alarmTime = null;
        try {
            if (ProfileManager.getSelectedProfile() != null) {
                alarmTime = ProfileManager.getSelectedProfile().getString(ALARM_TIME + handle);
            } else {
                alarmTime = Preferences.getString(String.format("%s_%s", "ATM" + handle, ProfileManager.getSelectedProfileId()));
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
        return alarmTime;
    }

    /**
     * Returns true if alarm has repeat days.
     * @param handle alarm handle.
     * @return true if alarm has repeat days, false otherwise!
     */
    public static Boolean hasRepeatDays(String handle) {
        // Any exception counts as having no repeat days.
        Boolean hasRepeatDays = false;
        try {
            String repeatDays = null;
            if (ProfileManager.getSelectedProfile() != null) {
                repeatDays = ProfileManager.getSelectedProfile().getString(REPEAT_DAYS_PREFIX + handle);
            } else {
                repeatDays = Preferences.getString(String.format("%s_%s", "ARD" + handle, ProfileManager.getSelectedProfileId()));
            }
            hasRepeatDays = !TextUtils.isEmpty(repeatDays);
        } catch (Exception e) {
            AppLog.error(e);
        }

        return hasRepeatDays;
    }

    /**
     * Refresh all scheduled alarms. Alarms will be re-calculated.
     */
    public static void refreshScheduledAlarms() {
        try {

            // Per-profile list; appScheduledAlarms below is the app-wide mirror as last written.
            String scheduledAlarms = null;
            if (ProfileManager.getSelectedProfile() != null) {
                scheduledAlarms = ProfileManager.getSelectedProfile().getString(SCHEDULED_ALARMS_KEY);
            } else {
                scheduledAlarms = Preferences.getString(String.format("%s_%s", SCHEDULED_ALARMS_KEY, ProfileManager.getSelectedProfileId()));
            }
            String appScheduledAlarms = Preferences.getString(SCHEDULED_ALARMS_KEY);

            String[] splitScheduledAlarms = null;
            ArrayList<String> alarmsToCancel = new ArrayList<String>();

            // Refresh all alarms set.
            if (scheduledAlarms != null && scheduledAlarms.length() > 0) {
                splitScheduledAlarms = scheduledAlarms.split(",");
                for (int i=0; i<splitScheduledAlarms.length; i++) {
                    String handle = splitScheduledAlarms[i];
                    String alarmTime = null;
                    String alarmRepeatDays = null;
                    if (ProfileManager.getSelectedProfile() != null) {
                        alarmTime = ProfileManager.getSelectedProfile().getString(ALARM_TIME + handle);
                        alarmRepeatDays = ProfileManager.getSelectedProfile().getString(REPEAT_DAYS_PREFIX + handle);
                    } else {
                        alarmTime = Preferences.getString(String.format("%s_%s", "ATM" + handle, ProfileManager.getSelectedProfileId()));
                        alarmRepeatDays = Preferences.getString(String.format("%s_%s", "ARD" + handle, ProfileManager.getSelectedProfileId()));
                    }

                    // Looked up by alarm time, not handle. A value of 0 is taken to mean nothing
                    // was saved, and such an alarm is scheduled again.
                    long savedTimestamp = Preferences.getLong(SCHEDULED_ALARMS_WITH_DATE_KEY + alarmTime);
                    long currentTimestamp = toTimestamp(Calendar.getInstance());
                    AppLog.debug("Saved timestamp = %s, Current timestamp = %s", savedTimestamp, currentTimestamp);
                    // A one-time alarm whose saved minute is at or before now counts as already
                    // fired: it is collected for cancelling and its saved timestamp removed.
                    // Repeating alarms and those still ahead are scheduled again, which replaces
                    // any pending system alarm.
                    if (savedTimestamp != 0 && savedTimestamp <= currentTimestamp && TextUtils.isEmpty(alarmRepeatDays)) {
                        AppLog.info("Alarm for time %s will be cancelled", alarmTime);
                        alarmsToCancel.add(handle);
                        ArrayList<String> delKeys = new ArrayList<String>();
                        delKeys.add(SCHEDULED_ALARMS_WITH_DATE_KEY + alarmTime);
                        Preferences.removeKeys(delKeys);
                    } else {
                        // scheduleAlarm only acts when the app runs as an embedded toy.
                        scheduleAlarm(handle, alarmTime, alarmRepeatDays);
                    }
                }
            }

            // Now we should find and remove any alarm that is deleted between last run.
            if (appScheduledAlarms != null && appScheduledAlarms.length() > 0) {
                String[] splitAppScheduledAlarms = appScheduledAlarms.split(",");
                for (int i=0; i<splitAppScheduledAlarms.length; i++) {
                    String handle = splitAppScheduledAlarms[i];
                    Boolean cancelAlarm = true;
                    // A handle collected above is cancelled even though it is still in the profile
                    // list.
                    if (!alarmsToCancel.contains(handle)) {
                        for (int j=0; splitScheduledAlarms != null && j<splitScheduledAlarms.length; j++) {
                            // Case-insensitive, matching the comparison in cancelAlarm.
                            if (handle.equalsIgnoreCase(splitScheduledAlarms[j])) {
                                cancelAlarm = false;
                                break;
                            }
                        }
                    }

                    if (cancelAlarm) {
                        // cancelAlarm rewrites both stored lists; the arrays split earlier stay
                        // unchanged for the rest of this loop.
                        cancelAlarm(handle);
                        // One profile update is scheduled for each cancelled handle.
                        ProfileManager.scheduleProfileUpdate(true);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * This method cancels all scheduled alarms in the alarm manager.
     * @param cancelSavedAlarms true if you wish to also clear the saved list of scheduled alarms
     */
    public static void cancelAllAlarms(boolean cancelSavedAlarms) {
        try {
            String scheduledAlarms = null;
            if (ProfileManager.getSelectedProfile() != null) {
                scheduledAlarms = ProfileManager.getSelectedProfile().getString(SCHEDULED_ALARMS_KEY);
            } else {
                scheduledAlarms = Preferences.getString(String.format("%s_%s", SCHEDULED_ALARMS_KEY, ProfileManager.getSelectedProfileId()));
            }

            // Lists are cleared only when the stored profile list is non-empty; stored times and
            // repeat days are kept.
            if (scheduledAlarms != null && scheduledAlarms.length() > 0) {
                String[] splitScheduledAlarms = scheduledAlarms.split(",");
                for (int i=0; i<splitScheduledAlarms.length; i++) {
                    String handle = splitScheduledAlarms[i];
                    Intent alarmIntent = new Intent(ALARM_INTENT_ACTION);
                    alarmIntent.putExtra(ALARM_HANDLE_KEY, handle);
                    // Same action, handle extra and request code as in scheduleAlarm, so the
                    // matching system alarm is cancelled.
                    PendingIntent executeAlarmIntent = PendingIntent.getBroadcast(Application.getInstance().getApplicationContext(), handle.hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    android.app.AlarmManager alarmManager = (android.app.AlarmManager) Application.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(executeAlarmIntent); // Cancel any existing scheduled alarms for this handle (if any).
                }

                // Clear the saved list of scheduled alarms.
                if (cancelSavedAlarms) {
                    if (ProfileManager.getSelectedProfile() != null) {
                        ProfileManager.getSelectedProfile().setValue(SCHEDULED_ALARMS_KEY, "");
                    } else {
                        Preferences.put(String.format("%s_%s", SCHEDULED_ALARMS_KEY,  ProfileManager.getSelectedProfileId()), "");
                    }
                    Preferences.put(SCHEDULED_ALARMS_KEY, "");
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * This method cancels alarm with specific handle (will cancel alarm in alarm manager and remove it as well from profile)
     * @param handle toy alarm handle
     */
    public static void cancelAlarm(String handle) {
        // handle must not be null: hashCode is called before the try, so a null handle throws to
        // the caller. The system alarm is cancelled even if the list update below fails.
        Intent alarmIntent = new Intent(ALARM_INTENT_ACTION);
        alarmIntent.putExtra(ALARM_HANDLE_KEY, handle);
        PendingIntent executeAlarmIntent = PendingIntent.getBroadcast(Application.getInstance().getApplicationContext(), handle.hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) Application.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(executeAlarmIntent); // Cancel any existing scheduled alarms for this handle (if any).

        try {
            String scheduledAlarms = null;
            if (ProfileManager.getSelectedProfile() != null) {
                scheduledAlarms = ProfileManager.getSelectedProfile().getString(SCHEDULED_ALARMS_KEY);
            } else {
                scheduledAlarms = Preferences.getString(String.format("%s_%s", SCHEDULED_ALARMS_KEY, ProfileManager.getSelectedProfileId()));
            }
            if (scheduledAlarms != null && scheduledAlarms.length() > 0) {
                String[] splitScheduledAlarms = scheduledAlarms.split(",");
                // Rebuilds the list without every case-insensitive match of handle, e.g. removing
                // "a" from "a,b,A" gives "b".
                String newSavedAlarms = "";
                for (int i=0; i<splitScheduledAlarms.length; i++) {
                    String alarmHandle = splitScheduledAlarms[i];
                    if (!alarmHandle.equalsIgnoreCase(handle)) {
                        if (newSavedAlarms.length() > 0) {
                            newSavedAlarms = newSavedAlarms + ",";
                        }
                        newSavedAlarms = newSavedAlarms + alarmHandle;
                    }
                }
                if (ProfileManager.getSelectedProfile() != null) {
                    ProfileManager.getSelectedProfile().setValue(SCHEDULED_ALARMS_KEY, newSavedAlarms);
                } else {
                    Preferences.put(String.format("%s_%s", SCHEDULED_ALARMS_KEY, ProfileManager.getSelectedProfileId()), newSavedAlarms);
                }
                // The profile list and the app-wide mirror get the same result.
                Preferences.put(SCHEDULED_ALARMS_KEY, newSavedAlarms);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * This method will calculate in how many days next specified repeat date of the week will happen.
     * @param alarmDays days of the week for this alarm.
     * @param alarmTime time or alarm.
     * @return 0 if the alarm is later today, otherwise number of days until next alarm (1-7 days).
     */
    private static int daysUntilNextAlarm(ArrayList<Integer> alarmDays, Calendar alarmTime) {
        // Day numbers are Calendar.DAY_OF_WEEK values, 1 for Sunday to 7 for Saturday, read from
        // the alarm calendar, which is set to today.
        int nowDOW = alarmTime.get(Calendar.DAY_OF_WEEK);
        boolean isLaterToday = false;
        if (alarmDays.contains(nowDOW)) {
            // A day matching today still counts only if the alarm time is ahead of now.
            isLaterToday = alarmTime.after(Calendar.getInstance());
        }

        if (!isLaterToday) { // If alarm is not later today (or day doesnt match this week), then we need to calculate min days between days of the week!
            // Sorts the caller's list in place so the first later day, or else the earliest day,
            // is picked.
            Collections.sort(alarmDays, new Comparator<Integer>() {
                @Override public int compare(final Integer o1, final Integer o2) {
                    return compareIntegers(o1, o2);
                }
                public int compareIntegers( Integer a, Integer b ){
                    if( a.equals(b) ) return 0;
                    return a < b ? -1 : 1;
                }
            });
            Integer possibleDay = null;

            for (Integer day : alarmDays) {
                if (day > nowDOW) {
                    possibleDay = day;
                    break;
                }
            }
            if (possibleDay == null) {
                possibleDay = alarmDays.get(0);
            }

            // With today 4 (Wednesday): days [2, 6] give 6 - 4 = 2; days [2] give 2 - 4 = -2, plus
            // 7 = 5; days [4] after today's time has passed give 0, plus 7 = 7.
            int daysLeft = possibleDay - nowDOW;
            if (daysLeft < 0) {
                daysLeft += 7;
            } else if (daysLeft == 0) { // Some day next week!
                daysLeft += 7;
            }
            return daysLeft;
        }
        return 0; // If alarm should be set up today, return 0 so we can set it for today.
    }

    /**
     * Handles a fired alarm: reschedules a repeating alarm or cancels a one-time one, reports the fired alarm
     * over the network or BLE and passes the alarm's activity to the activity manager, waking the toy first if it sleeps.
     * @param context context of app on this device
     * @param intent intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Held for the whole handler; every return path below releases it.
        Application.getInstance().acquireWakeLock();
        AppLog.debug("Alarm received.");
        Bundle intentExtras = intent.getExtras();
        // A broadcast without extras or a handle only takes and releases the wake lock.
        if (intentExtras != null) {
            String alarmHandle = intentExtras.getString(ALARM_HANDLE_KEY);
            if (alarmHandle != null) {
                AppLog.debug("Alarm handle: " + alarmHandle);
                String alarmTime = null;
                String repeatDays = null;
                try {
                    if (ProfileManager.getSelectedProfile() != null) {
                        alarmTime = ProfileManager.getSelectedProfile().getString(ALARM_TIME + alarmHandle);
                        repeatDays = ProfileManager.getSelectedProfile().getString(REPEAT_DAYS_PREFIX + alarmHandle);
                    } else {
                        alarmTime = Preferences.getString(String.format("%s_%s", "ATM" + alarmHandle, ProfileManager.getSelectedProfileId()));
                        repeatDays = Preferences.getString(String.format("%s_%s", "ARD" + alarmHandle, ProfileManager.getSelectedProfileId()));
                    }
                } catch (Exception e) {
                    AppLog.error(e);
                    // Released here because this early return skips the release at the end.
                    Application.getInstance().releaseWakeLock();
                    return;
                }

                // A repeating alarm is scheduled for its next occurrence. This runs before the
                // report below, so a fired one-time alarm is already gone from the list sent over
                // BLE.
                if (!TextUtils.isEmpty(repeatDays)) {
                    scheduleAlarm(alarmHandle, alarmTime, repeatDays);
                } else {
                    cancelAlarm(alarmHandle);
                }

                try {
                    // The network is preferred over BLE; if neither is available the firing is
                    // only logged.
                    if (AsyncTaskHandler.getInstance().isActive()) {
                        AppLog.debug("Alarm: network available. Send profile update to server.");
                        ProfileManager.scheduleProfileUpdate(true);
                    } else if (BleConnection.getInstance().isConnected()) {
                        AppLog.debug("Alarm: network NOT available. Send alarm fired through BLE.");
                        ToyMessenger.getInstance().sendMessage(ToyMessenger.MessageType.ALARM_FIRED, ProfileManager.getSelectedProfile() != null
                                ? ProfileManager.getSelectedProfile().getString(SCHEDULED_ALARMS_KEY)
                                : Preferences.getString(String.format("%s_%s", SCHEDULED_ALARMS_KEY, ProfileManager.getSelectedProfileId())));
                    } else {
                        AppLog.debug("Alarm: network and BLE not available. Cannot send update of alarm fired.");
                    }
                } catch (Exception e) {
                    AppLog.error(e);
                }

                try {
                    // Final so the delayed Runnable can capture it; holds a single reference
                    // carrying the alarm handle.
                    final ArrayList<JSONObject> pendingActivities = new ArrayList<JSONObject>();
                    JSONObject activityReference = new JSONObject();
                    activityReference.putOpt("handle", alarmHandle);
                    pendingActivities.add(activityReference);
                    // If toy is in sleep mode, we need to wake it!
                    if (!ActivityManager2.getInstance().isRunning()) {
                        AppLog.debug("Alarm fired while toy was in sleep.");
                        Application.getInstance().getSmartToyApplicationDelegate().wakeToyFromSleep();
                        // While the toy wakes, the activities are handed over after the delay
                        // given to the executor rather than right away.
                        Application.getInstance().scheduleOnExecutor(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityManager2.getInstance().setPendingActivities(pendingActivities);
                                }
                        }, 2.0);
                    } else {
                        ActivityManager2.getInstance().setPendingActivities(pendingActivities);
                    }
                } catch (Exception e) {
                    AppLog.error(e);
                }
            }
        }
        Application.getInstance().releaseWakeLock();
    }

    /**
     * Encodes the date as a number built from year, day of year, hour and minute.
     */
    private static long toTimestamp(Calendar date) {
        // A null date gives 0.
        long timestamp = 0;
        try {
            if (date != null) {
                int year = date.get(Calendar.YEAR); // year
                int dateDay = date.get(Calendar.DAY_OF_YEAR);
                int hour = date.get(Calendar.HOUR_OF_DAY);
                int min = date.get(Calendar.MINUTE);

                // Seconds are dropped. Later minutes always give larger values, even across years,
                // because day of year (at most 366) times 10000 plus hour and minute stays below
                // 10000000. Day 45 at 07:30 of year Y gives Y * 10000000 + 450730.
                timestamp = (year * 10000000L + dateDay * 10000 + hour * 100 + min);
            }
        } catch (Exception e) {
        } catch (Throwable e) {
        }

        return timestamp;
    }
}
