/*
 * Drives the toy settings screen: on attach it binds its child views, registers with the
 * notification center and, on the first attach only, fills the screen from the current toy and the
 * selected profile. Taps and switch changes either navigate through the flow manager or send
 * commands to the toy, usually after checking the BLE and socket links, and several lock user
 * interaction while they wait. Replies come back later as notifications in handleNotification,
 * which cancels the matching timeout on the shared handler, restores interaction and updates the
 * labels; the timeout runnables do the same cleanup when no reply comes. The view is also handed
 * to the networks list screen as a busy listener, and while busy it skips the reconnect handling.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.kyleduo.switchbutton.SwitchButton;
import com.draletix.NotificationCenter;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.ToyMessenger;
import com.draletix.android.Application;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.app.ToyMessageHandler;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v3.screens.NetworksListScreen;
import com.draletix.mobile.ui.v3.screens.SelectionScreen;
import com.draletix.mobile.ui.v3.screens.SettingsScreen;
import com.draletix.mobile.ui.v3.screens.SupportScreen;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.v4.screens.ContentDownloadScreen;
import com.draletix.mobile.ui.views.CircleProgressBar;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays three callback roles at once: notification observer, flow page for screen transitions, and
 * busy listener for the networks list screen.
 */
@SuppressLint("NewApi")
public class SettingsView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver, FlowPage, NetworksListView.BusyListener {

    /**
     * Filled by the generated binder on every attach and nulled on detach, so these may only be
     * touched while attached.
     */
    @Bind(R.id.backButton) ImageButton backButton;
    @Bind(R.id.superPowerLabel) TextView superPowerLabel;
    @Bind(R.id.settingsLabel) CustomTextView settingsLabel;
    @Bind(R.id.supportButton) Button supportButton;
    @Bind(R.id.troubleshootingButton) Button troubleshootingButton;
    @Bind(R.id.aliasLabel) TextView aliasLabel;
    @Bind(R.id.aliasNameLabel) TextView aliasNameLabel;
    @Bind(R.id.activateAVSLabel) TextView activateAvsLabel;
    @Bind(R.id.editAButton) ImageView editAliasButton;
    @Bind(R.id.superPowerNameLabel) CustomTextView superPowerNameLabel;
    @Bind(R.id.editSPButton) ImageView editSuperPowerButton;
    @Bind(R.id.wifiLabel) TextView wifiLabel;
    @Bind(R.id.wifiNameLabel) DashboardDotAnimationTextView wifiNameLabel;
    @Bind(R.id.editWifiButton) ImageView editWifiButton;
    @Bind(R.id.volumeControlLabel) TextView volumeControlLabel;
    @Bind(R.id.volumeControlSwitch) SwitchButton volumeControlSwitch;
    @Bind(R.id.updateButton) Button updateButton;
    @Bind(R.id.powerOffButton) Button powerOffButton;
    @Bind(R.id.batteryView) CircleProgressBar batteryView;
    @Bind(R.id.batteryPercentage) CustomTextView batteryPercentage;
    @Bind(R.id.batteryLabel) CustomTextView batteryLabel;
    @Bind(R.id.login_with_amazon) Button loginWithAmazonButton;
    @Bind(R.id.logOut) Button logOutButton;
    @Bind(R.id.avsLayout) AutoRelativeLayout avsLayout;
    @Bind(R.id.dspSwitch) SwitchButton dspSwitch;
    @Bind(R.id.dspLabel) CustomTextView dspLabel;
    @Bind(R.id.dspLayout) AutoLinearLayout dspLayout;

    /**
     * Changed only through setBusy; while true, a toy-connected notification refreshes the labels
     * but skips the reconnect and navigation steps.
     */
    private boolean updateInProgress;
    private float lastBatteryLevel;
    /**
     * Created in initViews on the UI thread, so every runnable posted to it runs on the UI thread;
     * it stays null until the first initViews.
     */
    private Handler handler;
    /**
     * Non-null only while the lost-connection dialog is up; reconnectRunnable checks it to avoid
     * stacking a second dialog, and every path that dismisses it also clears it.
     */
    private ConfirmDialog lostConnectionDialog;
    private String autoVolumeKey = "AUTO_VOLUME_KEY";
    /**
     * A single Bundle reused by every save, so each save overwrites the same class-name entry.
     */
    Bundle savedState = new Bundle();
    /**
     * Taken from the settings screen in initViews and may be null, so each use is guarded.
     */
    private NetworksListView.BusyListener networksListener;
    /**
     * Captured when the view is constructed; replaced only when a toy-connected notification
     * arrives.
     */
    private ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
    private Profile profile = ProfileManager.getSelectedProfile();
    private boolean initialized = false;

    /**
     * Keys that other code posts to the notification center; this view observes all four while
     * attached.
     */
    public static String avsEnabledNotification = "AVS_ENABLED_NOTIF";
    public static String enableAvsFailedNotification = "ENABLE_AVS_FAILED_NOTIF";
    public static String avsAuthNotification = "AVS_AUTH_NOTIF";
    public static String toyVolumeUpdatedNotification = "TOY_VOLUME_UPDATED_NOTIF";

    /**
     * Fires 60 seconds after an update check is requested if no "UTN" reply has arrived, undoing
     * what onUpdateClick set up: the observer, the interaction lock and the busy state.
     */
    private Runnable updateFailedRunnable = new Runnable() {
        @Override
        public void run() {
            NotificationCenter.getInstance().removeObserver("UTN", SettingsView.this);
            MainActivity.setUserInteractionEnabled(true, null);
            if (networksListener != null) {
                networksListener.setBusy(false);
            }
            AppUtils.showConfirmDialog("Error", getResources().getString(R.string.spidy_not_updated_msg),
                    null, getResources().getString(R.string.ok), null);
        }
    };

    /**
     * Posted with a 30 second delay after an update starts or after a toy-connected notification
     * finds the toy disconnected; it then either reports the lost connection or, if the toy came
     * back, clears any dialog.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!toy.isConnected()) {
                MainActivity.setUserInteractionEnabled(true, null);
                if (networksListener != null) {
                    networksListener.setBusy(false);
                }
                // The null check shows the dialog at most once, however often this runnable fires.
                if (lostConnectionDialog == null) {
                    lostConnectionDialog = new ConfirmDialog(getResources().getString(R.string.lost_toy_connection_msg),
                        new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                // Calls the BLE provider's onResume before moving to the power-on
                                // screen, and clears the field so a later loss can show a new
                                // dialog.
                                BleCentralProvider.getInstance().onResume();
                                FlowManager.getFlowManager(MainActivity.getInstance())
                                        .navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
                                lostConnectionDialog = null;
                            }

                            @Override
                            public void onNegativeClick() {

                            }

                            @Override
                            public void onDismissed() {

                            }
                        }, getResources().getString(R.string.ok), false);
                    lostConnectionDialog.show();
                }
            } else {
                // The toy reconnected within the wait, so only the lock and any earlier dialog
                // need clearing.
                MainActivity.setUserInteractionEnabled(true, null);
                if (lostConnectionDialog != null) {
                    lostConnectionDialog.dismiss();
                    lostConnectionDialog = null;
                }
            }
        }
    };

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed for onSaveInstanceState to be called for this view.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding must come before initViews, which reads the fields; rebinding on every attach
        // restores the fields that unbind nulled on the last detach.
        ButterKnife.bind(this);
        // Skipped in the layout editor preview, where no observers are registered and the views
        // are not filled.
        if (!isInEditMode()) {
            NotificationCenter.getInstance().addObserver("SSCN", this);
            NotificationCenter.getInstance().addObserver("kBSUN", this);
            NotificationCenter.getInstance().addObserver("kProfilesDownloadedNotification", this);
            NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);
            NotificationCenter.getInstance().addObserver("NWIN", this);
            NotificationCenter.getInstance().addObserver(avsEnabledNotification, this);
            NotificationCenter.getInstance().addObserver(avsAuthNotification, this);
            NotificationCenter.getInstance().addObserver(enableAvsFailedNotification, this);
            // On a reattach only the observers are registered again; the labels keep whatever the
            // notifications last set.
            if (!initialized) {
                initViews();
                initialized = true;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending timeouts are removed before unbinding so none runs later against nulled fields;
        // "UTN" is removed too because onUpdateClick may have registered it.
        handler.removeCallbacks(updateFailedRunnable);
        handler.removeCallbacks(reconnectRunnable);
        NotificationCenter.getInstance().removeObserver("SSCN", this);
        NotificationCenter.getInstance().removeObserver("kBSUN", this);
        NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification", this);
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
        NotificationCenter.getInstance().removeObserver("NWIN", this);
        NotificationCenter.getInstance().removeObserver("UTN", this);
        NotificationCenter.getInstance().removeObserver(avsEnabledNotification, this);
        NotificationCenter.getInstance().removeObserver(avsAuthNotification, this);
        NotificationCenter.getInstance().removeObserver(enableAvsFailedNotification, this);
        ButterKnife.unbind(this);
    }

    @Override
    protected void finalize() {
        AppLog.info("Settings view finalized");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // Wraps the superclass state in the bundle under this class's name; onRestoreInstanceState
        // reads the same key back.
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    @OnLongClick(R.id.fullVolumeIcon)
    public boolean onFullVolumeIconLongClick() {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State that is not a Bundle is passed to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is frozen; children are neither saved nor restored one by
        // one, and the switches and labels are refilled from the toy instead.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    public void initViews() {
        // The current path must be a SettingsScreen, or the cast throws.
        networksListener = ((SettingsScreen) Path.getPath(getContext())).getSelectedItem();

        settingsLabel.setTypeface(Fonts.getTypeface(Fonts.HEADER_FONT));
        aliasLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        aliasNameLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        superPowerLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        superPowerNameLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        wifiLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        wifiNameLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        volumeControlLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        troubleshootingButton.setTypeface(Fonts.getTypeface(Fonts.EMPHASIS_FONT));
        supportButton.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        updateButton.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        activateAvsLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        powerOffButton.setTypeface(Fonts.getTypeface(Fonts.EMPHASIS_FONT));
        batteryLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        batteryPercentage.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        logOutButton.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        dspLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));

        handler = new Handler();
        // The thumb is 85 layout units scaled to screen width, and the track radius uses the same
        // size; the second size, 12 units, becomes negative margins on all four sides so the thumb
        // draws beyond the track bounds.
        int thumbSize = AutoUtils.getPercentWidthSize(85);
        dspSwitch.setThumbDrawable(createThumbDrawable(thumbSize));
        dspSwitch.setBackRadius(thumbSize);
        thumbSize = AutoUtils.getPercentWidthSize(12);
        dspSwitch.setThumbMargin(-thumbSize, -thumbSize, -thumbSize, -thumbSize);
        // Set without firing the change event, so filling the screen does not call
        // onDspSwitchChanged and send the state back to the toy.
        dspSwitch.setCheckedNoEvent(toy.isDspEnabled());

        // Below app version code 368 the DSP row is hidden; the "SSCN" notification repeats this
        // check.
        if (toy.getAppVersionCode() < 368) {
            dspLayout.setVisibility(GONE);
        }

        refreshToyState();

        if (!isAvsSupported()) {
            avsLayout.setVisibility(GONE);
        }

        // The networks listener stays busy until the page is hidden or an update or reconnect path
        // releases it.
        if (networksListener != null) {
            networksListener.setBusy(true);
        }

        if (toy != null) {
            BleCentralProvider.getInstance().connectDevice(toy.getBleDeviceName(), true);
            // The charging value is treated as a fraction, since updateBattery multiplies it by
            // 100.
            updateBattery((float) toy.getChargingPercent(), toy.isCharging());

            if (profile != null) {
                updateNames(profile);
            }

            // The sync-needed flag picks which controls show: true shows sign-out, false shows
            // sign-in with its label. INVISIBLE keeps their space so the row does not shift.
            if (toy.isSyncNeeded()) {
                loginWithAmazonButton.setVisibility(INVISIBLE);
                activateAvsLabel.setVisibility(INVISIBLE);
                logOutButton.setVisibility(VISIBLE);
            } else {
                loginWithAmazonButton.setVisibility(VISIBLE);
                activateAvsLabel.setVisibility(VISIBLE);
                logOutButton.setVisibility(INVISIBLE);
            }
        }
    }

    private boolean isAvsSupported() {
        return false;
    }

    /**
     * Picks one of three texts; for example an empty connection status shows "NONE", a non-empty
     * one with LED state "ON" and no socket connection shows an animated "CONNECTING", and any
     * other case shows the status text itself.
     */
    private void updateWifiLabel() {
        String network = toy.getConnectionStatus();
        String networkStatus = toy.getLedState();

        if (TextUtils.isEmpty(network)) {
            wifiNameLabel.setTextAndAnimate("NONE", false);
        } else if (!TextUtils.isEmpty(network) && networkStatus.equals("ON")
                && !SocketConnectionManager.getInstance().isConnected()) {
            wifiNameLabel.setTextAndAnimate("CONNECTING", true);
        } else {
            wifiNameLabel.setTextAndAnimate(network, false);
        }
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
    public void onFlowShown() {

    }

    @Override
    public void onFlowHidden() {
        // Cancels both timeouts and releases the networks listener so nothing fires for a page
        // that is no longer shown.
        handler.removeCallbacks(updateFailedRunnable);
        handler.removeCallbacks(reconnectRunnable);
        if (networksListener != null) {
            networksListener.setBusy(false);
        }
    }

    @Override
    public boolean allowsBackNavigation() {
        return true;
    }

    @OnClick(R.id.backButton)
    public void onBackClick() {
        // Uses the same exit animation the page reports from getFlowExitDirection.
        FlowManager.getFlowManager(MainActivity.getInstance())
                .goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    @OnClick(R.id.supportButton)
    public void onSupportClick() {
        FlowManager.getFlowManager(MainActivity.getInstance())
                .navigateTo(new SupportScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    @OnClick(R.id.updateButton)
    public void onUpdateClick() {
        // The update check needs both links up; each failed check shows its own error and changes
        // no state.
        if (toy != null) {
            if (!toy.isConnected()) {
                AppUtils.showConfirmDialog("Error", getResources().getString(R.string.toy_not_connected_msg),
                        null, getResources().getString(R.string.ok), null);
            } else if (!SocketConnectionManager.getInstance().isConnected()) {
                AppUtils.showConfirmDialog("Error", getResources().getString(R.string.spidy_internet_not_connected_msg),
                        null, getResources().getString(R.string.ok), null);
            } else {
                // The observer and the 60 second timeout are set up before the request goes out,
                // so a fast reply cannot be missed and a missing reply still unlocks the screen.
                NotificationCenter.getInstance().addObserver("UTN", this);
                handler.postDelayed(updateFailedRunnable, 1000 * 60);
                MainActivity.setUserInteractionEnabled(false, "Checking for updates...");
                toy.requestToyUpdateCheck();
            }
        }
    }

    @OnClick(R.id.editAButton)
    public void onEditAliasClick() {
        FlowManager.getFlowManager(MainActivity.getInstance())
                .navigateTo(new SelectionScreen(true, SelectionView.SelectionMode.ALIAS), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    @OnClick(R.id.troubleshootingButton)
    public void onTroubleshootingClick() {
    }

    @OnClick(R.id.editSPButton)
    public void onEditSuperPowerClick() {
        FlowManager.getFlowManager(MainActivity.getInstance())
                .navigateTo(new SelectionScreen(true, SelectionView.SelectionMode.SUPER_POWER), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    @OnClick(R.id.editWifiButton)
    public void onEditWifiClick() {
        // Passes this view to the networks list screen, which reports busy changes back through
        // setBusy.
        if (toy.isConnected()) {
            FlowManager.getFlowManager(MainActivity.getInstance())
                    .navigateTo(new NetworksListScreen(true, this), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
        } else {
            AppUtils.showConfirmDialog("Error", getResources().getString(R.string.toy_not_connected_msg),
                    null, getResources().getString(R.string.ok), null);
        }
    }

    @OnCheckedChanged(R.id.volumeControlSwitch)
    public void onVolumeControlChanged() {
        boolean isChecked = volumeControlSwitch.isChecked();
        AppLog.debug("volumeControlSwitch %b", isChecked);
        if (!toy.isConnected()) {
            // Flips the switch back without firing this handler again, so the shown state matches
            // the toy.
            volumeControlSwitch.setCheckedNoEvent(!isChecked);
            AppUtils.showConfirmDialog("Error", getResources().getString(R.string.toy_not_connected_msg),
                    null, getResources().getString(R.string.ok), null);
        } else if (toy != null) {
            toy.toggleAutoVolume(isChecked);
        }
    }

    @Override
    public void handleNotification(String notificationKey, Object... objects) {
        try {
            // Runs the same version check as initViews and resyncs the DSP switch without a change
            // event.
            if (notificationKey.equals("SSCN")) {
                if (toy.getAppVersionCode() < 368) {
                    dspLayout.setVisibility(GONE);
                }

                dspSwitch.setCheckedNoEvent(toy.isDspEnabled());
            } else if (notificationKey.equals("kBSUN")) {
                if (objects != null && objects.length > 0 && toy != null) {
                    // The local shadows the field; the battery is updated only when the reported
                    // toy equals the one this page shows.
                    ToyDevice toy = (ToyDevice) objects[0];
                    if (toy != null) {
                        if (toy.equals(this.toy)) {
                            updateBattery((float) toy.getChargingPercent(), toy.isCharging());
                        }
                    }
                }
            } else if (notificationKey.equals("kProfilesDownloadedNotification")) {
                profile = ProfileManager.getSelectedProfile();
                if (profile != null) {
                    updateNames(profile);
                }
            } else if (notificationKey.equals(avsAuthNotification)) {
                // Locks the screen for at most 30 seconds while authorization completes; the
                // enabled and failed branches, or avsTimeoutRunnable, undo this.
                MainActivity.getInstance().setShouldKillAppOnPause(true);
                MainActivity.setUserInteractionEnabled(false, "Please wait...");
                handler.postDelayed(avsTimeoutRunnable, 30000);
            } else if (notificationKey.equals(avsEnabledNotification)) {
                handler.removeCallbacks(avsTimeoutRunnable);
                MainActivity.getInstance().setShouldKillAppOnPause(true);
                MainActivity.setUserInteractionEnabled(true, null);
                // Sets sync-needed and switches the controls exactly as initViews does when that
                // flag is true.
                toy.setSyncNeeded(true);
                loginWithAmazonButton.setVisibility(INVISIBLE);
                activateAvsLabel.setVisibility(INVISIBLE);
                logOutButton.setVisibility(VISIBLE);
            } else if (notificationKey.equals(enableAvsFailedNotification)) {
                handler.removeCallbacks(avsTimeoutRunnable);
                MainActivity.getInstance().setShouldKillAppOnPause(true);
                MainActivity.setUserInteractionEnabled(true, null);
                // Clearing sync-needed means the sign-in controls show the next time initViews
                // runs.
                toy.setSyncNeeded(false);
                AppUtils.showConfirmDialog("Error", "Failed to activate Amazon voice service.",
                        null, "OK", null);
            } else if (notificationKey.equals("ToyConnectedNotification")) {
                // The current toy is read again because the connected device may be a different
                // instance.
                toy = CharacterManager.getInstance().getCurrentToy();
                if (toy != null) {
                    refreshToyState();

                    if (!updateInProgress) {
                        AppLog.debug("Updating toy reconnected %s %b %b %b", toy.getBleDeviceName(),
                                toy.isBleConnected(), SocketConnectionManager.getInstance().isConnected(),
                                toy.isInSetupMode());
                        // A socket link with the toy in setup mode ends the reconnect wait: the
                        // dialog, the timer, the lock and the busy state are all cleared before
                        // moving to the content download screen.
                        if (SocketConnectionManager.getInstance().isConnected()
                                && toy.isInSetupMode()) {
                            if (lostConnectionDialog != null) {
                                lostConnectionDialog.dismiss();
                                lostConnectionDialog = null;
                            }

                            handler.removeCallbacks(reconnectRunnable);
                            AppLog.debug("Updating toy reconnected %s", toy.getBleDeviceName());
                            MainActivity.setUserInteractionEnabled(true, null);
                            if (networksListener != null) {
                                networksListener.setBusy(false);
                            }
                            FlowManager.getFlowManager(MainActivity.getInstance())
                                    .navigateTo(ScreenFactory.createScreen(new ContentDownloadScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
                        } else if (!toy.isConnected()) {
                            MainActivity.setUserInteractionEnabled(true, null);
                            handler.removeCallbacks(reconnectRunnable);
                            // Removing before posting restarts the 30 second window, so repeated
                            // notifications leave exactly one pending check.
                            handler.postDelayed(reconnectRunnable, 1000 * 30);
                            BleCentralProvider.getInstance().onResume();
                        } else {
                            MainActivity.setUserInteractionEnabled(true, null);
                            if (lostConnectionDialog != null) {
                                lostConnectionDialog.dismiss();
                                lostConnectionDialog = null;
                            }
                        }
                    }
                }
            } else if (notificationKey.equals("UTN")) {
                // Cleanup comes first, so the timeout can no longer fire and the lock is released
                // even when parsing below fails.
                NotificationCenter.getInstance().removeObserver("UTN", this);
                handler.removeCallbacks(updateFailedRunnable);
                MainActivity.setUserInteractionEnabled(true, null);
                try {
                    // The first argument must be a JSON string; a missing or non-string argument
                    // throws and is logged by the catch below.
                    String messageJson = (String) objects[0];
                    if (!TextUtils.isEmpty(messageJson)) {
                        JSONObject jsonObject = new JSONObject(messageJson);
                        if (jsonObject.optBoolean("TUA")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("SSR");
                            boolean canUpdate = true;
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Any blocking status reported by the toy prevents offering the update
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each element is parsed as an int and used as an index into
                                    // the UpdateResult constants; an index past the last constant
                                    // throws and is logged, and no update dialog is shown.
                                    int id = Integer.parseInt(jsonArray.get(i).toString());
                                    ToyMessenger.UpdateResult result = ToyMessenger.UpdateResult.values()[id];
                                    // Each blocking result shows its own dialog, so two blocking
                                    // entries give two dialogs; any other result is ignored and
                                    // leaves canUpdate true.
                                    switch (result) {
                                        case UPDATER_NOT_BOUND:
                                            canUpdate = false;
                                            AppUtils.showConfirmDialog("",
                                                    getResources().getString(R.string.setting_up_toy_charging_msg),
                                                    null, getResources().getString(R.string.ok), null);
                                            break;
                                        case LOW_POWER:
                                            canUpdate = false;
                                            AppUtils.showConfirmDialog("Error",
                                                    getResources().getString(R.string.low_toy_charging_msg),
                                                    null, getResources().getString(R.string.ok), null);
                                            break;
                                        case NO_INTERNET:
                                            canUpdate = false;
                                            AppUtils.showConfirmDialog("Error",
                                                    getResources().getString(R.string.toy_no_internet_msg),
                                                    null, getResources().getString(R.string.ok), null);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            if (canUpdate) {
                                AppUtils.showConfirmDialog("Update available", "This update could take a few minutes. Install now?",
                                        new AppUtils.ActionCallback() {
                                            @Override
                                            public void onNegative() {

                                            }

                                            @Override
                                            public void onPositive() {
                                                // The links are checked again because they may have
                                                // changed while the dialog was open.
                                                if (!toy.isConnected()) {
                                                    AppUtils.showConfirmDialog("Error",
                                                            getResources().getString(R.string.toy_not_connected_msg),
                                                            null, getResources().getString(R.string.ok), null);
                                                } else if (!SocketConnectionManager.getInstance().isConnected()) {
                                                    AppUtils.showConfirmDialog("Error",
                                                            getResources().getString(R.string.spidy_internet_not_connected_msg),
                                                            null, getResources().getString(R.string.ok), null);
                                                } else {
                                                    MainActivity.setUserInteractionEnabled(false, "Please wait...");
                                                    // Counters are reset before the update starts so
                                                    // progress counts begin at zero.
                                                    ToyMessageHandler.getInstance().setIgnoreNextReconnect(true);
                                                    toy.setPendingInstallsCount(0);
                                                    toy.setInstalledCount(0);
                                                    toy.startSetupPatches();
                                                    toy.startToyUpdate();

                                                    // After 3 seconds the 30 second reconnect check is
                                                    // posted and the BLE provider resumed, so the toy is
                                                    // expected back within about 33 seconds of the tap.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AppLog.debug("wait for toy reconnected %s", toy.getBleDeviceName());
                                                            handler.postDelayed(reconnectRunnable, 1000 * 30);
                                                            BleCentralProvider.getInstance().onResume();
                                                        }
                                                    }, 3000);
                                                }
                                            }
                                        }, getResources().getString(R.string.YES), getResources().getString(R.string.NO));
                            }
                        } else {
                            // With no update, one "up-to-date" dialog is shown for each element
                            // whatever its result, or a single dialog when the array is missing or
                            // empty.
                            JSONArray jsonArray = jsonObject.optJSONArray("SSR");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    int id = Integer.parseInt(jsonArray.get(i).toString());
                                    ToyMessenger.UpdateResult result = ToyMessenger.UpdateResult.values()[id];
                                    switch (result) {
                                        case COMPLETE:
                                            AppUtils.showConfirmDialog("No updates found", "Spider-Man is up-to-date.", null,
                                                    getResources().getString(R.string.ok), null);
                                            break;
                                        default:
                                            AppUtils.showConfirmDialog("No updates found", "Spider-Man is up-to-date.", null,
                                                    getResources().getString(R.string.ok), null);
                                            break;
                                    }
                                }
                            } else {
                                AppUtils.showConfirmDialog("No updates found", "Spider-Man is up-to-date.", null,
                                        getResources().getString(R.string.ok), null);
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLog.error(ex);
                }
            } else if (notificationKey.equals("NWIN")) {
                refreshToyState();
            }
        } catch (Exception ex) {
            // Any exception in a branch is logged and dropped, so a failing branch leaves the rest
            // of the page unchanged.
            AppLog.warn(ex);
        }
    }

    private void updateBattery(float batteryLevel, boolean isCharging) {
        // For example a level of 0.456 gives the text "46%" and a progress of 45.6; "%%" prints a
        // literal percent sign.
        batteryPercentage.setText(String.format("%.0f%%", batteryLevel * 100));
        batteryView.setProgress(batteryLevel * 100);
        if (isCharging) {
            // The label is two lines, its second line chosen by the charging flag.
            batteryLabel.setText(String.format("%s\n %s", "BATTERY", "CHARGING"));
        } else {
            batteryLabel.setText(String.format("%s\n %s", "BATTERY", "REMAINING"));
        }
    }

    private void updateNames(Profile profile) {
        try {
            String heroNameOne = profile.getString("heroNameOne");
            String heroNameTwo = profile.getString("heroNameTwo");
            // Empty or null parts become "", so the label never shows "null"; "Iron" with a
            // missing second part gives "Iron " with a trailing space.
            if (TextUtils.isEmpty(heroNameOne)) {
                heroNameOne = "";
            }
            if (TextUtils.isEmpty(heroNameTwo)) {
                heroNameTwo = "";
            }
            aliasNameLabel.setText(String.format("%s %s", heroNameOne, heroNameTwo));

            String powerOne = profile.getString("powerOne");
            String powerTwo = profile.getString("powerTwo");
            if (TextUtils.isEmpty(powerOne)) {
                powerOne = "";
            }
            if (TextUtils.isEmpty(powerTwo)) {
                powerTwo = "";
            }
            superPowerNameLabel.setText(String.format("%s %s", powerOne, powerTwo));
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    private void refreshToyState() {
        if (toy != null) {
            updateWifiLabel();
            // Set without a change event so the refresh does not send the auto-volume setting back
            // to the toy.
            volumeControlSwitch.setCheckedNoEvent(toy.isAutoVolumeControl());
        }
    }

    @Override
    public void setBusy(boolean busy) {
        // When busy ends the labels are refreshed at once, because toy-connected notifications
        // only refresh them and skip the rest while busy.
        updateInProgress = busy;
        if (!busy) {
            refreshToyState();
        }
    }

    @OnClick(R.id.powerOffButton)
    public void onPowerOffClick() {
        if (toy != null) {
            AppLog.info("Power off spider button press");
            AppUtils.showConfirmDialog("Power off Spider-Man?", "You can power him on again by holding the spider button.",
                    new AppUtils.ActionCallback() {
                        @Override
                        public void onNegative() {
                        }

                        @Override
                        public void onPositive() {
                            // Interaction stays locked from the confirmation until one of the
                            // paths below unlocks it.
                            MainActivity.setUserInteractionEnabled(false, "Please wait...");
                            // The send runs on the executor, off the UI thread; post and
                            // postDelayed bring each UI change back to the UI thread.
                            Application.getInstance().runOnExecutor(new Runnable() {
                                @Override
                                public void run() {
                                    // The socket link is tried first; only when trySend reports
                                    // failure is the screen unlocked here.
                                    if (SocketConnectionManager.getInstance().isConnected()) {
                                        if (!SocketConnectionManager.getInstance().trySend(toy,
                                                "", ToyMessenger.MessageType.SHUTDOWN_TOY, null)) {
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MainActivity.setUserInteractionEnabled(true, null);
                                                }
                                            });
                                        }
                                    } else if (toy.isBleConnected()) {
                                        SocketConnectionManager.getInstance().send(toy,
                                                "", ToyMessenger.MessageType.SHUTDOWN_TOY, new BleCentralProvider.CentralCallback() {
                                                    @Override
                                                    public void onReady() {
                                                        AppLog.info("Received ble message sent callback");
                                                        // The BLE provider drops its connection target and
                                                        // forgets the device before the 5 second wait that
                                                        // ends on the power-on screen.
                                                        BleCentralProvider.getInstance().connectDevice(null, false);
                                                        BleCentralProvider.getInstance().forgetDevice(toy.getBleDeviceName());
                                                        postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                MainActivity.setUserInteractionEnabled(true, null);
                                                                BleCentralProvider.getInstance().onResume();
                                                                FlowManager.getFlowManager(MainActivity.getInstance())
                                                                        .navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
                                                            }
                                                        }, 5000);
                                                    }
                                                }
                                        );
                                    } else {
                                        // With neither link up nothing is sent, and the lock is
                                        // released with an error.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity.setUserInteractionEnabled(true, null);
                                                AppUtils.showConfirmDialog("Error", "Toy is not connected at the moment, please try again later.",
                                                        null, "OK", null);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }, getResources().getString(R.string.YES),
                    getResources().getString(R.string.NO));
        }
    }

    @OnClick(R.id.login_with_amazon)
    public void onLoginWithAmazonClick() {
        if (toy != null) {
            AppLog.info("Spider button long press");
            if (toy.isConnected()) {
                if (SocketConnectionManager.getInstance().isConnected()) {
                    String codeVerifier;
                    String codeChallenge;
                    // App termination on pause is switched off for the login; the AVS
                    // notifications and avsTimeoutRunnable switch it back on.
                    MainActivity.getInstance().setShouldKillAppOnPause(false);
                    // The verifier and its SHA-256 challenge form the S256 pair sent with the
                    // login request.
                    codeVerifier = createCodeVerifier();
                    codeChallenge = createCodeChallenge(codeVerifier, "S256");
                    MainActivity.getInstance().loginAVS("SmartToy", toy.getToySerialNumber(), codeVerifier, codeChallenge);
                } else {
                    AppUtils.showConfirmDialog("Error", getResources().getString(R.string.spidy_internet_not_connected_msg),
                            null, getResources().getString(R.string.ok), null);
                }
            } else {
                AppUtils.showConfirmDialog("Error", "Toy is not connected at the moment, please try again later.",
                        null, "OK", null);
            }
        }
    }

    @OnClick(R.id.logOut)
    public void onLogOutAmazonClick() {
        if (toy != null) {
            AppLog.info("Spider button long press");
            if (toy.isConnected()) {
                // The controls switch back at once, without waiting for a reply to the DISABLE_AVS
                // message.
                SocketConnectionManager.getInstance().send(toy, "", ToyMessenger.MessageType.DISABLE_AVS, null);
                toy.setSyncNeeded(false);
                loginWithAmazonButton.setVisibility(VISIBLE);
                activateAvsLabel.setVisibility(VISIBLE);
                logOutButton.setVisibility(INVISIBLE);
            } else {
                AppUtils.showConfirmDialog("Error", "Toy is not connected at the moment, please try again later.",
                        null, "OK", null);
            }
        }
    }

    /**
     * Takes 32 characters from a 62-symbol set, then encodes them as base64url without padding or
     * wrapping. The 32 bytes encode to 43 characters.
     */
    private String createCodeVerifier() {
        // The 32 chars are all ASCII, so getBytes yields exactly 32 bytes for the encoding.
        String codeVerifier = randomString(32);
        codeVerifier = encodeBase64(codeVerifier.getBytes());

        return codeVerifier;
    }

    private String createCodeChallenge(String codeVerifier, String algorithm)
    {

        // Stays null if the digest cannot be created or computed; the exception is only logged.
        String codeChallenge = null;
        try
        {
            // SHA-256 always gives 32 bytes, which encode to 43 base64url characters without
            // padding.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = codeVerifier.getBytes();
            bytes = digest.digest(bytes);
            codeChallenge = encodeBase64(bytes);
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }

        return codeChallenge;
    }

    private String encodeBase64(byte[] bytes)
    {
        // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP with NO_PADDING leaves out
        // newlines and trailing '='.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public String randomString(int length) {
        // A new SecureRandom is made for every call.
        SecureRandom rng = new SecureRandom();

        String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder text = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            // nextInt(62) picks an index from 0 to 61 with equal chance, so each position is any
            // of the 62 symbols.
            text.append(characters.charAt(rng.nextInt(characters.length())));
        }

        return text.toString();
    }

    /**
     * Fires 30 seconds after the AVS auth notification if neither outcome arrives, and undoes its
     * lock.
     */
    private Runnable avsTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any other pending post of itself, so two auth notifications still unlock
            // only once.
            SettingsView.this.handler.removeCallbacks(SettingsView.this.avsTimeoutRunnable);
            MainActivity.getInstance().setShouldKillAppOnPause(true);
            MainActivity.setUserInteractionEnabled(true, null);
        }
    };

    @NonNull
    private GradientDrawable createThumbDrawable(int thumbSize) {
        // Both gradient colors are black, so the oval is filled solid.
        GradientDrawable thumb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.BLACK, Color.BLACK});
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(thumbSize, thumbSize);
        // The border is 3 layout units wide, scaled to screen width, in white at about half
        // opacity.
        thumb.setStroke(AutoUtils.getPercentWidthSize(3), Color.parseColor("#80FFFFFF"));
        return thumb;
    }

    @OnCheckedChanged(R.id.dspSwitch)
    public void onDspSwitchChanged() {
        boolean isChecked = dspSwitch.isChecked();
        AppLog.debug("enabled %b", isChecked);
        if (!toy.isConnected()) {
            // Reverted without a change event so this handler does not run again.
            dspSwitch.setCheckedNoEvent(!isChecked);
            AppUtils.showConfirmDialog("Error", "Cannot connect with the toy at the moment.",
                    null, "OK", null);
        } else {
            toy.setSensorState(isChecked);
            // The toy state is saved on the executor, off the UI thread.
            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    CharacterManager.getInstance().save();
                }
            });
        }
    }
}
