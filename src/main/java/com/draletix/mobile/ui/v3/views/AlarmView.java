/*
 * Alarm editing page for the currently selected toy: it loads the wake alarm's time, on/off state
 * and repeat days from the toy's Profile and sends changes back over the socket connection. On
 * attach, views are bound and setupUi turns profile strings into hourIndex, minuteIndex, isAm and
 * repeatDays, which the wheels, AM/PM labels, repeat switch and day buttons then keep updated.
 * onSaveClicked turns those fields into a SET_ALARM message, sends it on a background executor,
 * writes the profile only if the send succeeded, and hops back to the main thread to go back or
 * show an error. Turning the enable switch off sends a removal at once, while turning it on only
 * unlocks the controls until Save. settings, toyConnection and repeatDays are shared between the
 * UI thread and those executor tasks.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.kyleduo.switchbutton.SwitchButton;
import com.draletix.android.Application;
import com.draletix.NotificationCenter;
import com.draletix.Profile;
import com.draletix.ToyMessenger;
import com.draletix.util.AppLog;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.mobile.ui.views.WheelView;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AlarmView extends AutoRelativeLayout implements FlowPage
{
    @Bind(R.id.backButton)
    ImageButton backButton;

    @Bind(R.id.titleLabel)
    CustomTextView titleLabel;

    @Bind(R.id.saveButton)
    Button saveButton;

    @Bind(R.id.wheelOne)
    WheelView hourWheel;

    @Bind(R.id.wheelTwo)
    WheelView minuteWheel;

    @Bind(R.id.enableAlarmSwitch)
    SwitchButton enableAlarmSwitch;

    @Bind(R.id.colonLabel)
    TextView colonLabel;

    @Bind(R.id.amLabel)
    CustomTextView amLabel;

    @Bind(R.id.pmLabel)
    CustomTextView pmLabel;

    @Bind(R.id.repeatLabel)
    CustomTextView repeatLabel;

    @Bind(R.id.repeatSwitch)
    SwitchButton repeatSwitch;

    @Bind(R.id.blocker)
    View blocker;

    @Bind(R.id.centerBG)
    View centerBG;

    @Bind(R.id.redBorderOne)
    View redBorderOne;

    @Bind(R.id.redBorderTwo)
    View redBorderTwo;

    @Bind(R.id.daysLayout)
    AutoLinearLayout daysLayout;

    @Bind(R.id.monday)
    TextView monday;

    @Bind(R.id.tuesday)
    TextView tuesday;

    @Bind(R.id.wednesday)
    TextView wednesday;

    @Bind(R.id.thursday)
    TextView thursday;

    @Bind(R.id.friday)
    TextView friday;

    @Bind(R.id.saturday)
    TextView saturday;

    @Bind(R.id.sunday)
    TextView sunday;

    /**
     * These hold label strings from resources. hourIndex and minuteIndex point into these arrays,
     * and onSaveClicked parses the chosen hour label as an integer.
     */
    private String[] hourLabels;
    private String[] minuteLabels;
    private int hourIndex;
    private int minuteIndex;
    /**
     * isAm is set by onAmSelected, onPmSelected and setInitialTime. onSaveClicked adds 12 hours
     * when it is false.
     */
    private boolean isAm;
    private ToyDevice toyConnection;
    /**
     * repeatDays holds the day numbers taken from the day buttons' tags, in the order they were
     * tapped, not sorted. It is stored as JSON array text under REPEAT_DAYS_alarm.wake, or as an
     * empty string when it has no entries.
     */
    private JSONArray repeatDays;
    /**
     * settings is reassigned from toyConnection.getProfile() in setupUi, onSaveClicked and
     * onEnableAlarmChanged, and the executor tasks those methods start read it later.
     */
    private Profile settings;

    /**
     * A single Bundle kept for the view's lifetime; each save writes the parent state into it
     * under the same key.
     */
    Bundle outState = new Bundle();

    public AlarmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is needed for onSaveInstanceState to be called for this view at all.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // isInEditMode is true in the layout editor, where there is no toy and no profile to load.
        // Because binding and setupUi run on every attach, any unsaved wheel or day choices are
        // reloaded from the profile when the page is attached again.
        if (!isInEditMode())
        {
            ButterKnife.bind(this);
            // The reset runs before setupUi, so loadRepeatDays starts from an empty list and a
            // parse failure leaves it empty.
            repeatDays = new JSONArray();
            setupUi();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After unbind the view fields are null, so no handler should run on a detached page.
        ButterKnife.unbind(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // The parent state is wrapped under the class name; onRestoreInstanceState unwraps it with
        // the same key.
        outState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return outState;
    }

    public void setupUi() {
        // The thumb size and margin are design values scaled by AutoUtils to the screen width. The
        // negative margins let the thumb extend past the track on every side.
        int thumbSize = AutoUtils.getPercentWidthSize(85);
        Drawable thumbDrawable = createThumbDrawable(thumbSize);
        enableAlarmSwitch.setThumbDrawable(thumbDrawable);
        enableAlarmSwitch.setBackRadius(thumbSize);
        int thumbMargin = AutoUtils.getPercentWidthSize(12);
        enableAlarmSwitch.setThumbMargin(-thumbMargin, -thumbMargin, -thumbMargin, -thumbMargin);

        // The repeat switch gets its own instance made from the same constant state, because a
        // single Drawable object keeps only one set of bounds and one callback.
        repeatSwitch.setThumbDrawable(thumbDrawable.getConstantState().newDrawable());
        repeatSwitch.setThumbMargin(-thumbMargin, -thumbMargin, -thumbMargin, -thumbMargin);

        centerBG.setBackground(getCenterBGDrawable());

        hourLabels = getResources().getStringArray(R.array.alarm_hours);
        minuteLabels = getResources().getStringArray(R.array.alarm_minutes);

        titleLabel.setTypeface(Fonts.getTypeface(Fonts.TITLE_FONT));
        repeatLabel.setTypeface(Fonts.getTypeface(Fonts.REGULAR_FONT));
        amLabel.setTypeface(Fonts.getTypeface(Fonts.EMPHASIS_FONT));
        amLabel.setTextColor(Color.WHITE);
        pmLabel.setTypeface(Fonts.getTypeface(Fonts.REGULAR_FONT));
        colonLabel.setTypeface(Fonts.getTypeface(Fonts.EMPHASIS_FONT));
        saveButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON_FONT));

        hourWheel.setFontSize(54);
        isAm = true;

        // This assumes that a current toy and its profile exist; neither is checked for null here.
        toyConnection = CharacterManager.getInstance().getCurrentToy();
        settings = toyConnection.getProfile();

        String scheduledAlarms = settings.getString("SCHEDULED_ALARMS");
        String alarmTime = settings.getString("ALARM_TIME_alarm.wake");
        // The alarm counts as on only when the comma-separated SCHEDULED_ALARMS value contains
        // alarm.wake. With that value empty, the repeat days and the stored time are both ignored.
        final boolean areAlarmsEnabled = !TextUtils.isEmpty(scheduledAlarms)
                && scheduledAlarms.contains("alarm.wake");
        if (areAlarmsEnabled) {
            alarmTime = settings.getString("ALARM_TIME_alarm.wake");
            loadRepeatDays();
        } else {
            repeatDays = new JSONArray();
        }

        // setCheckedNoEvent sets the repeat switch without running onRepeatChanged, which would
        // otherwise clear the repeatDays just loaded.
        if (repeatDays.length() > 0) {
            repeatSwitch.setCheckedNoEvent(true);
            refreshDayButtons();
            daysLayout.setVisibility(View.VISIBLE);
        } else {
            repeatSwitch.setCheckedNoEvent(false);
            daysLayout.setVisibility(View.INVISIBLE);
        }

        // The indices start at 0 so that a failed parse still leaves valid positions for the
        // wheels.
        hourIndex = 0;
        minuteIndex = 0;
        try {
            // With no stored time, or with the alarm off, the wheels start at the current time of
            // day.
            Calendar date = Calendar.getInstance();
            if (!TextUtils.isEmpty(alarmTime) && areAlarmsEnabled) {
                // The pattern sets only the hour and minute. If parse throws, setInitialTime is
                // skipped and the indices stay at 0 with isAm true.
                date.setTime(new SimpleDateFormat("K:mm").parse(alarmTime));
            }

            setInitialTime(date);
        } catch (Exception e) {
            AppLog.warn(e);
        }

        // The wheel listeners only record the selected index; nothing is sent until Save.
        hourWheel.setItems(Arrays.asList(hourLabels), hourIndex);
        hourWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onWheelItemSelected(int selectedIndex, String item) {
                AppLog.debug("selectedIndex: " + selectedIndex + ", item: " + item);
                hourIndex = selectedIndex;
            }
        });

        minuteWheel.setFontSize(54);
        minuteWheel.setItems(Arrays.asList(minuteLabels), minuteIndex);
        minuteWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onWheelItemSelected(int selectedIndex, String item) {
                AppLog.debug("selectedIndex: " + selectedIndex + ", item: " + item);
                minuteIndex = selectedIndex;
            }
        });

        // Calling the handler here applies the label styling as well as setting isAm.
        if (isAm) {
            this.onAmSelected();
        } else {
            this.onPmSelected();
        }

        enableAlarmSwitch.setCheckedNoEvent(areAlarmsEnabled);
        // disableAlarmControls runs after the wheels are filled, so it is the last thing that
        // decides their enabled state.
        if (!areAlarmsEnabled)
        {
            disableAlarmControls();
        }
    }

    /**
     * The three wake alarm keys are read from the toy's current profile and written back into
     * settings with putAndSave. Nothing happens when there is no toy connection or no profile.
     */
    public void saveAlarmSettings()
    {
        if (toyConnection != null && toyConnection.getProfile() != null)
        {
            settings.putAndSave("ALARM_TIME_alarm.wake",
                    toyConnection.getProfile().getString("ALARM_TIME_alarm.wake"));
            settings.putAndSave("REPEAT_DAYS_alarm.wake",
                    toyConnection.getProfile().getString("REPEAT_DAYS_alarm.wake"));
            settings.putAndSave("SCHEDULED_ALARMS",
                    toyConnection.getProfile().getString("SCHEDULED_ALARMS"));
        }
    }

    /**
     * When the stored value is empty or is not valid JSON, repeatDays keeps its previous contents;
     * the error is only logged.
     */
    private void loadRepeatDays()
    {
        if (settings != null) {
            try {
                String repeatString = settings.getString("REPEAT_DAYS_alarm.wake");
                if (!TextUtils.isEmpty(repeatString)) {
                    repeatDays = new JSONArray(repeatString);
                }
            } catch (Exception exception) {
                AppLog.warn(exception);
            }
        }
    }

    /**
     * Worked example: 3:45 PM gives HOUR 3, MINUTE 45 and AM_PM PM, which becomes hourIndex 2,
     * minuteIndex 45 and isAm false. 12:10 AM gives HOUR 0, which maps to hourIndex 11.
     */
    public void setInitialTime(Calendar time) {
        int hour = time.get(Calendar.HOUR);
        int minute = time.get(Calendar.MINUTE);
        int ampm = time.get(Calendar.AM_PM);

        AppLog.debug("Alarm: %d:%d %d", hour, minute, ampm);

        // isAm is only ever cleared here, never set, so callers must reset it to true beforehand,
        // as setupUi does.
        if (ampm == Calendar.PM) {
            isAm = false;
        }

        // The hour wheel starts at 1, so 12 o'clock (HOUR == 0) maps to the last entry
        hourIndex = hour - 1;
        if (hourIndex < 0) {
            hourIndex = 11;
        }
        // The minute is used directly as an index into minuteLabels.
        minuteIndex = minute;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The Bundle produced by onSaveInstanceState is unwrapped here, so the parent receives
            // the same state it produced.
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is saved and restored, not the state of its children. The
        // wheels and switches are therefore always rebuilt from the profile in setupUi.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public FlowManager.AnimationType getFlowEnterDirection() {
        return FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE;
    }

    @Override
    public FlowManager.AnimationType getFlowExitDirection() {
        return FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
    }

    @Override
    public void onFlowShown() {}

    @Override
    public void onFlowHidden() {}

    @Override
    public boolean allowsBackNavigation() {
        return true;
    }

    @OnClick(R.id.saveButton)
    public void onSaveClicked() {
        // The profile is read again at click time, so a profile that changed since setupUi is the
        // one that gets updated.
        settings = toyConnection.getProfile();
        if (settings != null) {
            if (!toyConnection.isConnected()) {
                AppUtils.showConfirmDialog("Error", "Cannot connect with the toy at the moment.", null, "OK", null);
            } else {
                // Save is disabled and input is blocked until the executor task reports back on
                // the main thread, where one of its two result paths turns them back on.
                saveButton.setEnabled(false);
                MainActivity.setUserInteractionEnabled(false, "Please wait...");
                // The labels are read on the main thread and captured as final values, so later
                // wheel movement cannot change what is sent.
                final String hourLabel = hourLabels[hourIndex];
                final String minuteLabel = minuteLabels[minuteIndex];
                final int hour12 = Integer.parseInt(hourLabel);
                // Convert the 12-hour wheel selection to 24-hour time
                final int hour24 = (hour12 == 12 ? 0 : hour12) + (isAm ? 0 : 12);
                // Worked example: hour 19 with the minute label of index 5 gives 19 followed by a
                // colon and that label.
                final String alarmTime = String.format("%d:%s", hour24, minuteLabel);
                AppLog.debug("Alarm: time %s", alarmTime);
                final String repeat = Boolean.toString(repeatSwitch.isChecked());

                Application.getInstance().runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        String scheduledAlarms = settings.getString("SCHEDULED_ALARMS");
                        // The wake alarm is added to the existing list only when it is missing.
                        // For example, a list holding only another alarm gains ",alarm.wake" at
                        // the end, and an empty or null value becomes just alarm.wake.
                        if (scheduledAlarms != null && scheduledAlarms.length() > 0) {
                            if (!scheduledAlarms.contains("alarm.wake")) {
                                scheduledAlarms += ",alarm.wake";
                            }
                        } else {
                            scheduledAlarms = "alarm.wake";
                        }

                        try {
                            final JSONObject data = new JSONObject();
                            data.putOpt("ALARM_TIME_alarm.wake", alarmTime);
                            // An empty repeat list is sent as an empty string rather than as an
                            // empty JSON array, matching what is stored locally just below.
                            data.putOpt("REPEAT_DAYS_alarm.wake", repeatDays.length() == 0 ? "" : repeatDays.toString());
                            data.putOpt("SCHEDULED_ALARMS", scheduledAlarms);
                            // The profile is written only when trySend reports success, so a
                            // failed send leaves the stored alarm as it was.
                            final boolean success = SocketConnectionManager.getInstance().trySend(toyConnection, data.toString(), ToyMessenger.MessageType.SET_ALARM, null);
                            if (success)
                            {
                                settings.putAndSave("ALARM_TIME_alarm.wake", alarmTime);
                                settings.putAndSave("REPEAT_DAYS_alarm.wake", repeatDays.length() == 0 ? "" : repeatDays.toString());
                                settings.putAndSave("SCHEDULED_ALARMS", scheduledAlarms);
                                CharacterManager.getInstance().save();
                                // The notification is posted after the save so that listeners
                                // reload profiles that already hold the new alarm.
                                NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification");
                            }
                            // UI changes are posted back to the main thread because this code runs
                            // on the executor.
                            Application.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.setUserInteractionEnabled(true, null);
                                    if (success) {
                                        onBackClicked();
                                    } else {
                                        saveButton.setEnabled(true);
                                        AppUtils.showConfirmDialog("Oops!", "Something went wrong, please try again.", null, "OK", null);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // An exception here also covers profile writes made after a successful
                            // send; the user still sees the generic error and can press Save
                            // again.
                            AppLog.warn(e);
                            Application.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.setUserInteractionEnabled(true, null);
                                    saveButton.setEnabled(true);
                                    AppUtils.showConfirmDialog("Oops!", "Something went wrong, please try again.", null, "OK", null);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @OnClick(R.id.backButton)
    public void onBackClicked() {
        FlowManager flowManager = FlowManager.getFlowManager(MainActivity.getInstance());
        flowManager.goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    @OnClick(R.id.amLabel)
    public void onAmSelected() {
        amLabel.setTypeface(Fonts.getTypeface(Fonts.EMPHASIS_FONT));
        amLabel.setTextColor(Color.WHITE);
        amLabel.setStroke(true);
        pmLabel.setTypeface(Fonts.getTypeface(Fonts.REGULAR_FONT));
        pmLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.v4_transparent_white_2));
        pmLabel.setStroke(false);
        isAm = true;
    }

    @OnClick(R.id.pmLabel)
    public void onPmSelected() {
        amLabel.setTypeface(Fonts.getTypeface(Fonts.REGULAR_FONT));
        amLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.v4_transparent_white_2));
        amLabel.setStroke(false);
        pmLabel.setTypeface(Fonts.getTypeface(Fonts.EMPHASIS_FONT));
        pmLabel.setTextColor(Color.WHITE);
        pmLabel.setStroke(true);
        isAm = false;
    }

    @OnCheckedChanged(R.id.enableAlarmSwitch)
    public void onEnableAlarmChanged() {
        // The switch has already changed when this runs, so every failure path puts it back with
        // setCheckedNoEvent to avoid running this handler again.
        final boolean enabled = enableAlarmSwitch.isChecked();
        AppLog.debug("enabled %b", enabled);
        settings = toyConnection.getProfile();

        if (settings == null) {
            enableAlarmSwitch.setCheckedNoEvent(!enabled);
            return;
        }

        if (!toyConnection.isConnected()) {
            enableAlarmSwitch.setCheckedNoEvent(!enabled);
            AppUtils.showConfirmDialog("Error", "Cannot connect with the toy at the moment.", null, "OK", null);
        } else {
            if (enabled)
            {
                blocker.setVisibility(View.GONE);
                repeatSwitch.setEnabled(true);
                saveButton.setEnabled(true);
                // The repeat list is reset just before the check below, so when enabling, the days
                // stay hidden until the user turns repeat on again.
                repeatDays = new JSONArray();

                if (repeatDays.length() > 0) {
                    repeatSwitch.setCheckedNoEvent(true);
                    daysLayout.setVisibility(View.VISIBLE);
                    refreshDayButtons();
                }

                saveButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v3_material_button));

                redBorderOne.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v4_selection_column_bg));
                redBorderTwo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v4_selection_column_bg));

                hourWheel.setEnabled(true);
                minuteWheel.setEnabled(true);

                if (isAm)
                {
                    amLabel.setTextColor(Color.WHITE);
                    amLabel.setStroke(true);
                    pmLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.v4_transparent_white_2));
                    pmLabel.setStroke(false);
                }
                else
                {
                    pmLabel.setTextColor(Color.WHITE);
                    pmLabel.setStroke(true);
                    amLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.v4_transparent_white_2));
                    amLabel.setStroke(false);
                }
            }
            else
            {
                // The controls are locked before the toy confirms. If the send fails,
                // showAlarmStillOn turns the switch back on on the main thread.
                disableAlarmControls();

                Application.getInstance().runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        String scheduledAlarms = settings.getString("SCHEDULED_ALARMS");
                        // Worked example: a list holding another alarm followed by alarm.wake
                        // becomes just that other alarm, and a list holding only alarm.wake
                        // becomes an empty string. A null or empty list sends nothing.
                        if (scheduledAlarms != null && scheduledAlarms.length() > 0) {
                            // Drop the wake alarm from the comma-separated list of scheduled alarms
                            String[] alarms = scheduledAlarms.split(",");
                            scheduledAlarms = "";
                            for (int i = 0; i < alarms.length; i++) {
                                String alarm = alarms[i];
                                if (!alarm.equalsIgnoreCase("alarm.wake")) {
                                    if (scheduledAlarms.length() > 0) {
                                        scheduledAlarms += ",";
                                    }
                                    scheduledAlarms += alarm;
                                }
                            }

                            try {
                                final JSONObject data = new JSONObject();
                                data.putOpt("SCHEDULED_ALARMS", scheduledAlarms);
                                // Only SCHEDULED_ALARMS is sent, so the stored time and repeat
                                // days stay in the profile for the next time the alarm is enabled.
                                final boolean success = SocketConnectionManager.getInstance().trySend(toyConnection, data.toString(), ToyMessenger.MessageType.SET_ALARM, null);
                                if (success)
                                {
                                    settings.putAndSave("SCHEDULED_ALARMS", scheduledAlarms);
                                    CharacterManager.getInstance().save();
                                    NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification");
                                } else {
                                    showAlarmStillOn();
                                }
                            } catch (Exception e2) {
                                try
                                {
                                    AppLog.warn(e2);
                                }
                                catch (Exception e)
                                {
                                    AppLog.error(e);
                                }
                                showAlarmStillOn();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The toy did not take the alarm off: the switch goes back on, which unlocks the controls
     * again, and the user is told. If the toy is no longer connected, the switch's handler turns it
     * off again and says so.
     */
    private void showAlarmStillOn() {
        Application.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                enableAlarmSwitch.setChecked(true);
                if (enableAlarmSwitch.isChecked()) {
                    AppUtils.showConfirmDialog("Oops!", "Something went wrong, please try again.", null, "OK", null);
                }
            }
        });
    }

    /**
     * Turning repeat off also empties repeatDays, so the day choices are lost even if the user
     * turns repeat back on before saving.
     */
    @OnCheckedChanged(R.id.repeatSwitch)
    public void onRepeatChanged() {
        boolean enabled = repeatSwitch.isChecked();
        AppLog.debug("repeat %b", enabled);

        if (enabled) {
            daysLayout.setVisibility(View.VISIBLE);
        } else {
            daysLayout.setVisibility(View.INVISIBLE);
            repeatDays = new JSONArray();
            refreshDayButtons();
        }
    }

    /**
     * disableAlarmControls shows the blocker view over the controls and greys out whichever of AM
     * or PM is selected. setCheckedNoEvent turns repeat off without running onRepeatChanged, so
     * repeatDays keeps its entries.
     */
    public void disableAlarmControls()
    {
        blocker.setVisibility(View.VISIBLE);
        repeatSwitch.setEnabled(false);
        repeatSwitch.setCheckedNoEvent(false);
        daysLayout.setVisibility(View.INVISIBLE);
        saveButton.setEnabled(false);
        saveButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v3_material_button_disabled));

        hourWheel.setEnabled(false);
        minuteWheel.setEnabled(false);

        if (isAm) {
            amLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.switch_gray_bg));
        } else {
            pmLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.switch_gray_bg));
        }
    }

    @OnClick({R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday})
    public void onDayTapped(View v) {
        TextView button = (TextView)v;
        // Each day button carries its day number in its tag
        int addDay = Integer.parseInt((String) button.getTag());

        AppLog.debug("Days: %d %d", addDay, repeatDays.length());

        // A tap toggles that day. Example: with [1, 3], tapping 3 gives [1], and tapping 5 then
        // gives [1, 5].
        if (repeatDays.length() > 0) {
            for (int i = 0; i < repeatDays.length(); i++) {
                try {
                    // An entry that cannot be cast to int is logged and skipped, and the scan
                    // continues with the next index.
                    int day = (int) repeatDays.get(i);
                    if (day == addDay) {
                        // The method returns right after removing an entry, so the index shift
                        // caused by remove never affects the loop.
                        repeatDays.remove(i);
                        setDayTextColor(button, R.drawable.v3_material_button_text_transparent);
                        button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v4_material_button_transparent_border));
                        AppLog.debug("Days: %s", repeatDays.toString());
                        return;
                    }
                } catch (Exception e) {
                    AppLog.warn(e);
                }
            }

            repeatDays.put(addDay);
            setDayTextColor(button, R.drawable.v3_material_button_text);
            button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v4_material_border_button));
        } else {
            repeatDays.put(addDay);
            setDayTextColor(button, R.drawable.v3_material_button_text);
            button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v4_material_border_button));
        }
    }

    /**
     * When the color resource cannot be read as a color state list, the text keeps its current
     * color and the error is only logged.
     */
    public void setDayTextColor(TextView button, int resId)
    {
        try
        {
            button.setTextColor(ContextCompat.getColorStateList(getContext(), resId));
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }
    }

    /**
     * Each button's tag is checked against repeatDays to choose its style; this has to run after
     * repeatDays changes outside onDayTapped.
     */
    public void refreshDayButtons() {
        styleDayButton(monday, isDayRepeated(monday));
        styleDayButton(tuesday, isDayRepeated(tuesday));
        styleDayButton(wednesday, isDayRepeated(wednesday));
        styleDayButton(thursday, isDayRepeated(thursday));
        styleDayButton(friday, isDayRepeated(friday));
        styleDayButton(saturday, isDayRepeated(saturday));
        styleDayButton(sunday, isDayRepeated(sunday));
    }

    private void styleDayButton(TextView button, boolean isRepeated)
    {
        if (isRepeated)
        {
            setDayTextColor(button, R.drawable.v3_material_button_text);
            button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v4_material_border_button));
        }
        else
        {
            setDayTextColor(button, R.drawable.v3_material_button_text_transparent);
            button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v4_material_button_transparent));
        }
    }

    /**
     * The check is a linear scan over repeatDays. An unparsable tag or entry is treated as not
     * repeated.
     */
    private boolean isDayRepeated(TextView button)
    {
        try {
            int day = Integer.parseInt((String) button.getTag());
            for (int i = 0; i < repeatDays.length(); i++) {
                if ((int) repeatDays.get(i) == day) {
                    AppLog.debug("Days: is repeated %d", day);
                    return true;
                }
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }

        AppLog.debug("Days: is not repeated %s", (String)button.getTag());
        return false;
    }

    @NonNull
    private GradientDrawable createThumbDrawable(int thumbSize)
    {
        // Both gradient colors are the same, so the fill is flat; only the oval shape, the size
        // and the outline stroke give the thumb its look.
        GradientDrawable outer = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF000000, 0xFF000000});
        outer.setShape(GradientDrawable.OVAL);
        outer.setSize(thumbSize, thumbSize);
        outer.setStroke(AutoUtils.getPercentWidthSize(3), Color.parseColor("#80FFFFFF"));
        return outer;
    }

    @NonNull
    private GradientDrawable getCenterBGDrawable()
    {
        int cornerRadius = AutoUtils.getPercentWidthSize(15);
        // The same flat fill as the thumb is used, as a rounded rectangle behind the time wheels.
        GradientDrawable outer = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF000000, 0xFF000000});
        outer.setShape(GradientDrawable.RECTANGLE);
        outer.setCornerRadius(cornerRadius);
        return outer;
    }
}
