/*
 * Support screen that shows the connected toy's serial, software and firmware versions and the app
 * version, and runs the screen's actions: feedback email, diagnostics email, disconnect, history
 * reset, troubleshooting page and back. On attach it binds views, subscribes to
 * "ToyConnectedNotification" and fills the labels; on detach it unsubscribes and unbinds, so the
 * bound fields are only usable while attached. The toy field, captured by refreshLabels and the
 * disconnect confirmation, is shared by the reset flow and the notification handler.
 * historyResetPending marks a started reset, so a disconnect during it triggers a reconnect
 * instead of the lost-connection dialog. Saved state wraps the parent's state in a Bundle, and
 * children do not save their own.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.Profile;
import com.draletix.NotificationCenter;
import com.draletix.android.Application;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v3.screens.TermsWebViewScreen;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as a notification observer, a page in the flow navigation and the exit listener for the
 * troubleshooting web view.
 */
@SuppressLint("NewApi")
public class SupportView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver, FlowPage, TermsWebView.ExitListener {

    /**
     * Each bound field is filled by SupportView$$ViewBinder on attach and set to null on detach.
     */
    @Bind(R.id.backButton)
    ImageButton backButton;

    @Bind(R.id.supportLabel)
    TextView supportLabel;

    @Bind(R.id.deviceIDTitleLabel)
    TextView deviceIDTitleLabel;

    @Bind(R.id.deviceIDLabel)
    TextView deviceIDLabel;

    @Bind(R.id.firmwareTitleLabel)
    TextView firmwareTitleLabel;

    @Bind(R.id.firmwareLabel)
    TextView firmwareLabel;

    @Bind(R.id.softwareTitleLabel)
    TextView softwareTitleLabel;

    @Bind(R.id.softwareLabel)
    TextView softwareLabel;

    @Bind(R.id.mobileTitleLabel)
    TextView mobileTitleLabel;

    @Bind(R.id.mobileLabel)
    TextView mobileLabel;

    @Bind(R.id.feedbackButton)
    Button feedbackButton;

    @Bind(R.id.sendDiagButton)
    Button sendDiagButton;

    @Bind(R.id.disconnectButton)
    Button disconnectButton;

    @Bind(R.id.resetButton)
    Button resetButton;

    @Bind(R.id.troubleButton)
    Button troubleButton;

    /**
     * Last toy read from CharacterManager; null when no toy is current, and read by the reset,
     * notification and alarm diagnostics code.
     */
    private ToyDevice toy;
    private ConfirmDialog lostConnectionDialog;
    /**
     * The same Bundle instance is filled and returned on every save.
     */
    Bundle savedState = new Bundle();
    /**
     * Set after clearAccount succeeds; cleared when a notification finds the toy connected or no
     * toy recorded.
     */
    boolean historyResetPending = false;

    public SupportView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Makes the framework call onSaveInstanceState for this view.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Binding must come before refreshLabels, which dereferences the bound fields.
        ButterKnife.bind(this);

        // In a layout editor preview, notification registration and data lookups are skipped.
        if (!this.isInEditMode())
        {
            NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);
            refreshLabels();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Balances the addObserver in onAttachedToWindow so a detached view stops receiving
        // connection notifications.
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);

        ButterKnife.unbind(this);
    }

    @Override
    protected void finalize()
    {
        // Only logs, so the log shows when the view is garbage collected.
        AppLog.debug( "Support view finalized");
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        super.onSaveInstanceState();
        // The parent's state is stored under the class name, the key onRestoreInstanceState reads
        // back.
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());

        return savedState;
    }

    /**
     * Applies fonts, refreshes the toy snapshot and fills the labels; with no current toy the
     * three toy labels keep their earlier text. The mobile label reads, for example, "v2.1.0 (57)"
     * for version name 2.1.0 and version code 57.
     */
    public void refreshLabels() {

        supportLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_TITLE));

        deviceIDTitleLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        deviceIDLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        firmwareTitleLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        firmwareLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        softwareTitleLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        softwareLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        mobileTitleLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        mobileLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        feedbackButton.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        sendDiagButton.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        disconnectButton.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        resetButton.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));
        troubleButton.setTypeface(Fonts.getTypeface(Fonts.FONT_BODY));

        // This snapshot is what resetHistory later acts on.
        toy = CharacterManager.getInstance().getCurrentToy();

        if (toy != null)
        {
            deviceIDLabel.setText(toy.getToySerialNumber());
            softwareLabel.setText(toy.getToyAppVersion());
            firmwareLabel.setText(toy.getToyFirmwareVersion());
        }

        mobileLabel.setText(String.format("v%s (%d)", com.draletix.util.AppUtils.getCurrentVersionName(), com.draletix.util.AppUtils.getAppVersionCode()));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // A state that is not a Bundle is passed to the parent unchanged.
        if (state instanceof  Bundle) {

            Bundle savedState = (Bundle) state;
            state = savedState.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);

    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Saves only this view's own state; the labels and buttons inside do not save or restore
        // theirs.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        dispatchThawSelfOnly(container);
    }

    @Override
    public FlowManager.AnimationType getFlowEnterDirection()
    {
        // Enter and exit use matching left-side animations; goBack uses the same exit type.
        return FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE;
    }

    @Override
    public FlowManager.AnimationType getFlowExitDirection()
    {
        return FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
    }

    @Override
    public void onFlowShown()
    {
    }

    @Override
    public void onFlowHidden()
    {
    }

    @Override
    public boolean allowsBackNavigation()
    {
        return true;
    }

    // =====================================================================================================================
    // User Actions

    @OnClick(R.id.sendDiagButton)
    public void sendDiagnostics(View v)
    {
        // Looks up the current toy afresh rather than using the field; with no toy nothing is
        // sent.
        final ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
        if (toy != null)
        {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Diagnostics Information for Spider-Man");
            emailIntent.putExtra(Intent.EXTRA_TEXT, buildDiagnosticsText(toy));
            try
            {
                // The chooser lets the user pick a mail app; if none can handle it the exception
                // is only logged.
                MainActivity.getInstance().startActivity(Intent.createChooser(emailIntent, "Send Feedback..."));
            }
            catch (ActivityNotFoundException yelpException)
            {
                AppLog.warn(yelpException);
            }
        }
    }

    /**
     * Builds System, Mobile and Communication sections, each ending with a blank line. The charge
     * value is scaled by 100 and floored, so 0.876 becomes 87.6, then 87, printed as "Charge:
     * 87%".
     */
    private String buildDiagnosticsText(final ToyDevice toy) {

        StringBuilder sb = new StringBuilder();

        sb.append("[System]");
        sb.append("\n");

        {
            boolean isCharging = toy.isCharging();
            double chargingPercent = toy.getChargingPercent();
            double chargingPercent2 = chargingPercent * 100.0;
            double chargingPercent3 = Math.floor(chargingPercent2);
            sb.append(String.format("Charging: %b\n", isCharging));
            // %% prints a literal percent sign after the number.
            sb.append(String.format("Charge: %.0f%%\n", chargingPercent3));
        }

        sb.append(String.format("Serial: %s\n", toy.getToySerialNumber()));
        sb.append(String.format("Software Version: %s\n", toy.getToyAppVersion()));
        sb.append(String.format("Firmware Version: %s\n", toy.getToyFirmwareVersion()));

        String macAddress = toy.getMacAddress();
        // The MAC line is left out when the address is null or empty.
        if (!TextUtils.isEmpty(macAddress))
        {
            sb.append(String.format("MAC Address: %s\n", macAddress));
        }

        sb.append("\n");

        sb.append("[Mobile]");
        sb.append("\n");

        String networkType = AppUtils.getNetworkType(MainActivity.getInstance());
        sb.append(String.format("Network Type: %s\n", networkType));

        String version = com.draletix.util.AppUtils.getCurrentVersionName();
        int buildNumber = com.draletix.util.AppUtils.getAppVersionCode();
        // The int build number goes through %s, which prints its decimal form.
        sb.append(String.format("App Version: %s (%s)\n", version, buildNumber));

        String osVersion = Build.VERSION.RELEASE;
        sb.append(String.format("OS Version: %s\n", osVersion));

        int apiLevel = Build.VERSION.SDK_INT;
        sb.append(String.format("OS API Level: %s\n", apiLevel));

        String buildVersion = System.getProperty("os.version");
        String buildId = Build.VERSION.INCREMENTAL;
        sb.append(String.format("OS Build Version: %s(%s)\n", buildVersion, buildId));

        String manufacturer = Build.MANUFACTURER;
        sb.append(String.format("Manufacturer: %s\n", manufacturer));

        String model = Build.MODEL;
        String product = Build.PRODUCT;
        sb.append(String.format("Model (Product): %s(%s)\n", model, product));

        sb.append("\n");
        sb.append("[Communication]");
        sb.append("\n");

        {
            // The WiFi line reports the socket connection state from SocketConnectionManager.
            boolean isWiFiConnected = SocketConnectionManager.getInstance().isConnected();
            sb.append(String.format("WiFi: %b\n", isWiFiConnected));

            boolean isBLEConnected = toy.isBleConnected();
            sb.append(String.format("Bluetooth: %b\n", isBLEConnected));
        }

        {
            String teamSocketId = com.draletix.util.AppUtils.getTeamSocketId();
            sb.append(String.format("Team ID: %s\n", teamSocketId));
        }

        sb.append("\n");

        return sb.toString();
    }

    /**
     * Prints each value twice, once with the default locale and once with Locale.US, so locale
     * formatting differences show side by side. Reads the toy field and its profile keys. Any
     * exception is caught and its text appended, so the result holds whatever was built before the
     * failure.
     */
    public String getAlarmDiagnosticsInfo()
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            String timeZone = TimeZone.getDefault().getID();
            sb.append(String.format("TimeZone: %s", timeZone));

            sb.append(String.format(Locale.US, "\nTimeZone US: %s", timeZone));

            Profile profile = toy.getProfile();
            String alarmTimeStr = null;
            // Without a profile, no profile line is written and the alarm time shows "Not Set".
            if (profile != null) {
                alarmTimeStr = profile.getString("ALARM_TIME_alarm.wake");
                String repeatDays = profile.getString("REPEAT_DAYS_alarm.wake");
                String alarms = profile.getString("SCHEDULED_ALARMS");

                sb.append(String.format("\nProfile Data: %s ::: %s ::: %s", alarmTimeStr, repeatDays, alarms));
                sb.append(String.format(Locale.US, "\nProfile Data US: %s ::: %s ::: %s", alarmTimeStr, repeatDays, alarms));
            }
            sb.append(String.format("\nAlarm Time: %s", alarmTimeStr == null ? "Not Set" : alarmTimeStr));
            sb.append(String.format(Locale.US, "\nAlarm Time US: %s", alarmTimeStr == null ? "Not Set" : alarmTimeStr));

            Calendar calendar = Calendar.getInstance();
            // Calendar.HOUR runs 0 to 11 and AM_PM is 0 or 1; at 14:05 this prints "2:5 1", since
            // %d adds no padding.
            int hrs_ = calendar.get(Calendar.HOUR);
            int mins_ = calendar.get(Calendar.MINUTE);
            int amPmInt_ = calendar.get(Calendar.AM_PM);
            sb.append(String.format("\nInitial Time: %d:%d %d", hrs_, mins_, amPmInt_));
            sb.append(String.format(Locale.US, "\nInitial Time US: %d:%d %d", hrs_, mins_, amPmInt_));

            if (!TextUtils.isEmpty(alarmTimeStr))
            {
                // "K:mm" parses an hour from 0 to 11; "7:30" gives HOUR 7, MINUTE 30, AM_PM 0. A
                // ParseException falls into the catch below.
                calendar.setTime(new SimpleDateFormat("K:mm").parse(alarmTimeStr));

                int hrs = calendar.get(Calendar.HOUR);
                int mins = calendar.get(Calendar.MINUTE);
                int amPmInt = calendar.get(Calendar.AM_PM);
                sb.append(String.format("\nAlarm Set Time(Formatted): %d:%d %d", hrs, mins, amPmInt));
                sb.append(String.format(Locale.US, "\nAlarm Set Time(Formatted) US: %d:%d %d", hrs, mins, amPmInt));
            }

            int alarmHrs = 18;
            int alarmMins = 30;
            sb.append(String.format("\nAlarm Message Time(Formatted): %d:%s", alarmHrs, alarmMins));
            sb.append(String.format(Locale.US, "\nAlarm Message Time(Formatted) US: %d:%s", alarmHrs, alarmMins));
        }
        catch (Exception ex)
        {
            AppLog.debug(ex);

            // The error text is appended directly after the last line written, with no newline
            // before it.
            sb.append(ex.toString());
        }

        return sb.toString();
    }

    @OnClick(R.id.feedbackButton)
    public void sendFeedback(View v)
    {
        // Unlike diagnostics, feedback is sent whether or not a toy is current.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on the Spider-Man Experience");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Have you been having any issues?");
        try {
            MainActivity.getInstance().startActivity(Intent.createChooser(emailIntent, "Send Feedback..."));
        }
        catch (ActivityNotFoundException yelpException)
        {
            AppLog.warn(yelpException);
        }
    }

    @OnClick(R.id.backButton)
    public void goBack(View v)
    {
        FlowManager flowManager = FlowManager.getFlowManager(MainActivity.getInstance());
        flowManager.goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    @OnClick(R.id.disconnectButton)
    public void disconnectToy()
    {
        // Only the positive choice does any work.
        AppUtils.showConfirmDialog("Warning", "Are you sure you want to disconnect this mobile device from Spider-Man?", new AppUtils.ActionCallback() {
            @Override
            public void onPositive() {
                // Unsubscribing first keeps the notifications from this disconnect out of
                // handleNotification, so they cannot open the lost-connection dialog.
                NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", SupportView.this);
                toy = CharacterManager.getInstance().getCurrentToy();

                // Reset Team Id
                com.draletix.util.AppUtils.setTeamSocketId("");
                // Drops the socket link before the Bluetooth link is torn down.
                SocketConnectionManager.getInstance().disconnect(null);

                // The target reset and disconnect run only when there is a toy. remove and onResume run even
                // when toy is null.
                if (toy != null) {

                    // Clears the active device, then removes the toy by its BLE name from the
                    // known devices.
                    BleCentralProvider.getInstance().connectDevice(null, false);
                    BleCentralProvider.getInstance().forgetDevice(toy.getBleDeviceName());
                }
                CharacterManager.getInstance().remove(toy, false, null);
                BleCentralProvider.getInstance().onResume();

                FlowManager flowManager = FlowManager.getFlowManager(MainActivity.getInstance());
                // The user is sent to the turn-on screen after the disconnect.
                flowManager.navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
            }

            @Override
            public void onNegative() {
            }
        }, "Yes", "No");
    }

    @OnClick(R.id.resetButton)
    public void resetHistory()
    {
        // Uses the snapshot from refreshLabels or the disconnect flow, not a fresh lookup; with no
        // toy the click does nothing.
        final ToyDevice toy = this.toy;

        if (toy != null) {

            // The toy link is checked before the socket, so only the first failing check is
            // reported.
            if (!toy.isConnected()) {
                AppUtils.showConfirmDialog("Error", "Cannot connect with the toy at the moment.", null, "OK", null);
            }
            else if (!SocketConnectionManager.getInstance().isConnected()) {
                AppUtils.showConfirmDialog("Error", "Spider-Man is not connected to internet. Please check your configuration or try another network.", null, "OK", null);
            }
            else {

                AppUtils.showConfirmDialog("Warning", "Are you sure you want to reset all history on Spider-Man?", new AppUtils.ActionCallback() {
                    @Override
                    public void onPositive() {
                        // The connection checks are repeated in performHistoryReset, since state
                        // can change while the dialog is open.
                        performHistoryReset();
                    }

                    @Override
                    public void onNegative() {
                    }
                }, "Reset", "Cancel");
            }
        }
    }

    @OnClick(R.id.troubleButton)
    public void openTroubleshooting()
    {
        FlowManager flowManager = FlowManager.getFlowManager(MainActivity.getInstance());
        // Passing this as exit listener routes the web view's exit to onExit.
        flowManager.navigateTo(new TermsWebViewScreen("https://support.company.example/category/spider-man", this), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    // =====================================================================================================================

    public void performHistoryReset()
    {
        // Runs off the calling thread and re-checks both connections first. UI changes go through
        // post to reach the view's thread. If clearAccount succeeds, historyResetPending is set so
        // the expected disconnect leads to a reconnect; if it fails, interaction is re-enabled and
        // an error is shown.
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {

                if (!toy.isConnected()) {
                    AppUtils.showConfirmDialog("Error", "Cannot connect with the toy at the moment.", null, "OK", null);
                }
                else if (!SocketConnectionManager.getInstance().isConnected()) {
                    AppUtils.showConfirmDialog("Error", "Spider-Man is not connected to internet. Please check your configuration or try another network.", null, "OK", null);
                }
                else {

                    post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.setUserInteractionEnabled(false, "Please wait...");
                        }
                    });

                    // clearAccount runs on the executor thread, so this wait does not block the
                    // view's thread.
                    if (toy.clearAccount())
                    {
                        historyResetPending = true;
                    }
                    else {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.setUserInteractionEnabled(true, null);
                            }
                        });
                        AppUtils.showConfirmDialog("Error", "Failed to reset history.", null, "OK", null);
                    }
                }
            }
        });
    }

    // NotificationCenter.NotificationObserver
    @Override
    public void handleNotification(String eventName, Object... args) {

        // Only the toy connection event is handled; other names are ignored.
        if (eventName.equals("ToyConnectedNotification")) {

            // A disconnect during a pending reset resumes BLE scanning instead of warning the
            // user.
            if (toy != null && !toy.isConnected()) {

                if (historyResetPending) {
                    // establish connection again
                    BleCentralProvider.getInstance().onResume();
                } else {
                    showLostConnectionDialog();
                }
            }
            else {
                // A connected toy, or no toy recorded, ends any pending reset and closes a
                // lost-connection dialog.
                historyResetPending = false;

                dismissDialog(lostConnectionDialog);
            }
        }
    }

    // =====================================================================================================================

    @Override
    public void onExit()
    {

        // does nothing at the moment
    }

    // =====================================================================================================================

    public void showLostConnectionDialog() {

        // Closing the previous dialog first keeps at most one lost-connection dialog open.
        dismissDialog(lostConnectionDialog);

        lostConnectionDialog = new ConfirmDialog("Oops! Lost connection with the toy.", new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onPositiveClick() {
                // Choosing OK resumes BLE and returns to the turn-on screen.
                BleCentralProvider.getInstance().onResume();

                FlowManager flowManager = FlowManager.getFlowManager(MainActivity.getInstance());
                flowManager.navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
            }

            @Override
            public void onDismissed() {
            }
        }, "OK", false);

        lostConnectionDialog.show();
    }

    private void dismissDialog(ConfirmDialog dialog) {
        // Accepts null, since no lost-connection dialog may have been shown yet.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
