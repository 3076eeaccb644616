/*
 * Drives the toy setup screen, turning the toy's stored and reported setup state into progress
 * bars, status labels and blocking dialogs. On attach it connects to the toy, registers for a set
 * of named notifications, schedules a reconnect check and runs startSetupCheck once; detach undoes
 * the registrations and timers. Status JSON goes through processSetupStatus to showSetupStep,
 * which picks the bar texts and progress for the current SetupStage. Result codes go through
 * handleSetupStatusJson to dialogs or showSetupComplete. Firmware install progress is animated by
 * a self-reposting runnable. Connection loss is tracked with delayed checks that open a
 * lost-connection dialog, and the network dialog flags stop the same network dialog from being
 * stacked.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.draletix.android.Application;
import com.draletix.NotificationCenter;
import com.draletix.SetupStage;
import com.draletix.ToyMessenger;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.v3.screens.NetworksListScreen;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content download controller
 */
@SuppressLint("NewApi")
public class ContentDownloadView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver {

    /**
     * Name of the notification that, for the current toy, leaves setup mode and opens the
     * dashboard.
     */
    public static final String PLAY_STARTED_NOTIFICATION_NAME = "PLAY_STARTED_NOTIFICATION";
    /**
     * Share of a step's progress that belongs to downloading; the remaining 20% is left for
     * installing. For example, 50 becomes 40 after scaling.
     */
    public static final float PROGRESS_SCALE = 80.f / 100.f;

    @Bind(R.id.updatingLabel)
    TextView updatingLabel;
    @Bind(R.id.beginTrainingLabel)
    TextView beginTrainingLabel;
    @Bind(R.id.firmwareProgressBar)
    UpdateProgressBar firmwareProgressBar;
    @Bind(R.id.softwareProgressBar)
    UpdateProgressBar softwareProgressBar;
    @Bind(R.id.contentProgressBar)
    UpdateProgressBar contentProgressBar;
    @Bind(R.id.startButton)
    Button startButton;

    /**
     * Each dialog field holds the last dialog shown of its kind, so it can be dismissed before a
     * replacement is created or when the screen resets.
     */
    private ConfirmDialog lowPowerDialog;
    private ConfirmDialog chargingDialog;
    private ConfirmDialog networkDialog;
    /**
     * Last stage passed to showSetupStep; installProgressTask stops animating once this is no
     * longer INSTALLING_OS.
     */
    private SetupStage setupStep;
    /**
     * Guards startSetupCheck so that re-attaching the same instance does not reset the bars and
     * rerun the check.
     */
    public boolean setupChecked = false;
    /**
     * True only during the INSTALLING_OS and INSTALLING_APP stages; a disconnect then waits 10
     * minutes before the lost-connection check instead of one minute.
     */
    private boolean installingFirmware = false;
    /**
     * Taken from the ODS flag of the setup state JSON; when true, showSetupComplete goes straight
     * to the dashboard instead of showing the start button.
     */
    private boolean openDashboardAfterSetup = false;
    /**
     * Starts true, so the first detach keeps dialogs and flags as they are; every later detach
     * dismisses all dialogs and resets the flags.
     */
    private boolean skipNextDetach = true;
    private ConfirmDialog lostConnectionDialog;
    /**
     * The two network flags stop showNoInternetDialog and showNetworkFailedDialog from reopening
     * while their dialog is up; each one clears the other, because both share networkDialog.
     */
    private boolean noInternetShown = false;
    private boolean networkFailedShown = false;
    ToyDevice toy;
    /**
     * The same Bundle instance is filled and returned on every save, with the superclass state
     * stored under this class's name.
     */
    Bundle savedState = new Bundle();
    /**
     * Bound to the main looper, so reconnectCheckTask and the delayed BLE resume run on the UI
     * thread; it is separate from the View's own post queue used by installProgressTask.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ContentDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Saving must stay enabled for onSaveInstanceState to be called for this view.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Every observer added here has a matching removeObserver in onDetachedFromWindow; a new
     * notification name needs to be added in both places.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bound here rather than in onFinishInflate because onDetachedFromWindow unbinds, so each
        // attach needs a fresh bind.
        ButterKnife.bind(this);
        // In the layout editor there is no current toy or BLE stack, so all runtime setup is
        // skipped there.
        if (!isInEditMode()) {
            toy = CharacterManager.getInstance().getCurrentToy();
            BleCentralProvider.getInstance().connectDevice(toy.getBleDeviceName(), true);
            NotificationCenter.getInstance().addObserver("kSSUN", this);
            NotificationCenter.getInstance().addObserver("kTSEUN", this);
            NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);
            NotificationCenter.getInstance().addObserver(PLAY_STARTED_NOTIFICATION_NAME, this);
            NotificationCenter.getInstance().addObserver("NWIN", this);
            NotificationCenter.getInstance().addObserver("NCFN", this);
            NotificationCenter.getInstance().addObserver("ConnectedToNetwork", this);
            // The first lost-connection check runs 10 minutes after attach; a
            // ToyConnectedNotification cancels or reschedules it.
            handler.postDelayed(reconnectCheckTask, 10 * 60 * 1000);
            if (!setupChecked) {
                startSetupCheck();
                setupChecked = true;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance().removeObserver("kSSUN", this);
        NotificationCenter.getInstance().removeObserver("kTSEUN", this);
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
        NotificationCenter.getInstance().removeObserver(PLAY_STARTED_NOTIFICATION_NAME, this);
        NotificationCenter.getInstance().removeObserver("NWIN", this);
        NotificationCenter.getInstance().removeObserver("NCFN", this);
        NotificationCenter.getInstance().removeObserver("ConnectedToNetwork", this);
        // installProgressTask is posted on the View's own queue and reconnectCheckTask on handler,
        // so each has to be removed from the queue it was posted to.
        removeCallbacks(installProgressTask);
        handler.removeCallbacks(reconnectCheckTask);
        BleCentralProvider.getInstance().connectDevice(null, false);
        if (skipNextDetach) {
            skipNextDetach = false;
        } else {
            dismissDialog(lostConnectionDialog);
            dismissDialog(lowPowerDialog);
            dismissDialog(chargingDialog);
            dismissDialog(networkDialog);
            noInternetShown = false;
            networkFailedShown = false;
            // Also dismisses any blocking progress dialog left by the EXTRACTING stage.
            setUserInteractionEnabled(true, null);
        }
        // Unbinding nulls the view fields, which is why installProgressTask checks
        // firmwareProgressBar for null before touching it.
        ButterKnife.unbind(this);
    }

    private void dismissDialog(final ConfirmDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The superclass state is wrapped in the shared Bundle under the class name;
     * onRestoreInstanceState unwraps it with the same key before passing it on.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    /**
     * Resets the screen to its checking state, then shows whatever setup data the toy already
     * holds, and finally asks the toy for fresh setup state. While the socket is connected, BLE
     * scanning is paused so the toy is reached over the socket. Cached status takes priority: when
     * a status string exists, the cached state is used only to read ODS and look for a COMPLETE
     * result. Only when no status exists is the cached state passed through handleSetupStatusJson
     * in full.
     */
    public void startSetupCheck() {
        if (toy != null && SocketConnectionManager.getInstance().isConnected()) {
            BleCentralProvider.getInstance().onPause();
        }
        AppLog.debug("is character connected %b %b", toy.isBleConnected(), SocketConnectionManager.getInstance().isConnected());
        updatingLabel.setText("UPDATING");
        updatingLabel.setTypeface(Fonts.getTypeface(Fonts.HEADER_FONT));
        beginTrainingLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        firmwareProgressBar.setPrimaryText("Checking for updated firmware", true);
        firmwareProgressBar.setProgress(0);
        softwareProgressBar.setPrimaryText("Checking for software updates", false);
        softwareProgressBar.setProgress(0);
        contentProgressBar.setPrimaryText("Checking for content updates", false);
        contentProgressBar.setProgress(0);
        startButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON_FONT));
        // The bars stay hidden until showSetupStep reaches a stage that makes them visible, so a
        // cached SETUP_COMPLETE never briefly shows empty bars.
        firmwareProgressBar.setVisibility(INVISIBLE);
        softwareProgressBar.setVisibility(INVISIBLE);
        contentProgressBar.setVisibility(INVISIBLE);
        final String setupStatus = toy.getSetupStatus();
        final String setupState = toy.getSetupState();
        //try to use local data
        if (!TextUtils.isEmpty(setupStatus)) {
            AppLog.debug("Setup: use setup status cached earlier");
            processSetupStatus(setupStatus, false);
            if (!TextUtils.isEmpty(setupState)) {
                try {
                    JSONObject setupStateJson = new JSONObject(setupState);
                    openDashboardAfterSetup = setupStateJson.optBoolean("ODS");
                    // getJSONArray throws when SSR is absent; the catch below logs it, and ODS has
                    // already been read by then.
                    final JSONArray jsonArray = setupStateJson.getJSONArray("SSR");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String error = jsonArray.get(i).toString();
                            final int errorCode = Integer.parseInt(error);
                            // Each SSR entry is an ordinal of UpdateResult; a non-numeric entry or
                            // one outside the enum's range throws and ends the loop via the catch.
                            final ToyMessenger.UpdateResult updateResult = ToyMessenger.UpdateResult.values()[errorCode];
                            switch (updateResult) {
                                case COMPLETE:
                                    showSetupComplete();
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.warn(e);
                }
            }
        } else if (!TextUtils.isEmpty(setupState)) {
            handleSetupStatusJson(setupState);
        }
        //request setup state,
        handler.post(checkSetupStateTask);
    }

    /**
     * Asks the toy for its setup state only when it is connected; otherwise it does nothing, and
     * nothing retries it here.
     */
    Runnable checkSetupStateTask = new Runnable() {
        @Override
        public void run() {
            if (toy != null && toy.isConnected()) {
                AppLog.debug("Setup: get setup state");
                toy.requestSetupState();
            }
        }
    };

    /**
     * Runs a set time after a disconnect, or 10 minutes after attach: it shows the lost-connection
     * dialog if the toy is still offline and otherwise dismisses any open one. Exceptions are
     * logged so a failure cannot break the handler's queue.
     */
    Runnable reconnectCheckTask = new Runnable() {
        @Override
        public void run() {
            try {
                AppLog.debug("Setup: toy was disconnected, is it back online %b %b", toy.isBleConnected(), SocketConnectionManager.getInstance().isConnected());
                if (!toy.isConnected()) {
                    showLostConnectionDialog();
                } else {
                    dismissDialog(lostConnectionDialog);
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Unwraps the Bundle built by onSaveInstanceState using the same key; any other Parcelable
        // is passed to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);

    }

    /**
     * Saves only this view's own state and not the child views' state, so bars and labels are
     * rebuilt from the toy's data instead of being restored.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Moves the screen to one setup stage. Progress above 100 is clamped to 100. Stale power,
     * charging and connection dialogs are closed first. For each stage the matching bars are
     * shown, earlier bars are marked complete, and the current bar gets its text and progress.
     * Stages the switch does not list leave the bars as they are.
     */
    private void showSetupStep(final SetupStage setupStep, final int stepProgress, final boolean animated) {
        int setupProgress = stepProgress > 100 ? 100 : stepProgress;

        dismissDialog(lowPowerDialog);
        dismissDialog(lostConnectionDialog);
        dismissDialog(chargingDialog);
        // && binds tighter than ||, so the network dialog closes when the socket is connected, or
        // when the toy reports a connection status and its LED state is ON.
        if (SocketConnectionManager.getInstance().isConnected() || !TextUtils.isEmpty(toy.getConnectionStatus()) && toy.getLedState().equals("ON")) {
            dismissDialog(networkDialog);
            noInternetShown = false;
            networkFailedShown = false;
        }

        ContentDownloadView.this.setupStep = setupStep;
        // Every stage except EXTRACTING_CONTENT_PACKS removes the blocking progress dialog, which
        // that stage is the one to show.
        if (ContentDownloadView.this.setupStep != SetupStage.EXTRACTING_CONTENT_PACKS) {
            setUserInteractionEnabled(true, null);
        }
        // Cleared here and set again only by the two installing stages, so leaving an install
        // stage returns to the short reconnect wait.
        installingFirmware = false;
        switch (setupStep) {
            case EXTRACTING_CONTENT_PACKS:
                if (progressDialog == null) {
                    setUserInteractionEnabled(false, "Setting up Spider-Man. It can take several minutes.");
                }
                break;
            case CHECKING_OS_UPDATE:
                firmwareProgressBar.setVisibility(VISIBLE);
                softwareProgressBar.setVisibility(VISIBLE);
                contentProgressBar.setVisibility(VISIBLE);
                firmwareProgressBar.setPrimaryText("Checking for updated firmware", true);
                firmwareProgressBar.setProgress(0);
                break;
            case OS_DOWNLOAD_PROGRESS:
                firmwareProgressBar.setVisibility(VISIBLE);
                softwareProgressBar.setVisibility(VISIBLE);
                contentProgressBar.setVisibility(VISIBLE);
                firmwareProgressBar.setPrimaryText("Downloading latest firmware", true);
                // Maps the step's 0–100 download onto this install's slice of the overall bar,
                // then caps it at 99 so it never looks finished before install. With 2 pending
                // installs and 0 done, 50 maps to 20.
                int downProgress = mapDownloadProgress(setupProgress);
                downProgress = downProgress > 99 ? 99 : downProgress;
                firmwareProgressBar.setProgress(downProgress);
                break;
            case INSTALLING_OS:
                firmwareProgressBar.setVisibility(VISIBLE);
                softwareProgressBar.setVisibility(VISIBLE);
                contentProgressBar.setVisibility(VISIBLE);
                installingFirmware = true;//wait longer for the toy to come back if it disconnects
                // The count goes up at most to the pending count, so repeated INSTALLING_OS
                // reports cannot push the install slice past the last install. It is saved at once
                // so a later screen reads the same count.
                if (toy.getPendingInstallsCount() > 0 && toy.getInstalledCount() < toy.getPendingInstallsCount()) {
                    toy.setInstalledCount(toy.getInstalledCount() + 1);
                    CharacterManager.getInstance().save();
                    AppLog.debug("Setup: Incrementing installed count %d", toy.getInstalledCount());
                }
                firmwareProgressBar.setPrimaryText("Installing firmware update", true);
                //progress animation for android
                installProgressTick = 0;
                // Removing first keeps two copies of the task from running and advancing the bar
                // twice as fast if this stage is reported again.
                removeCallbacks(installProgressTask);
                post(installProgressTask);
                break;
            case CHECKING_APP_UPDATE:
                firmwareProgressBar.setVisibility(VISIBLE);
                softwareProgressBar.setVisibility(VISIBLE);
                contentProgressBar.setVisibility(VISIBLE);
                firmwareProgressBar.setProgressComplete("Firmware is up to date!");
                softwareProgressBar.setPrimaryText("Checking for software updates", true);
                softwareProgressBar.setProgress(0);
                break;
            case APP_DOWNLOAD_PROGRESS:
                firmwareProgressBar.setVisibility(VISIBLE);
                softwareProgressBar.setVisibility(VISIBLE);
                contentProgressBar.setVisibility(VISIBLE);
                firmwareProgressBar.setProgressComplete("Firmware is up to date!");
                softwareProgressBar.setPrimaryText("Downloading latest software", true);
                // The software download fills 0–80 of its bar; for example, 50 becomes 40.
                // INSTALLING_APP then starts from 80.
                int scaled = (int) (setupProgress * PROGRESS_SCALE);
                AppLog.debug("Setup: Mapped software Download Progress: [%d-%d] %d -- %d", 0, 80, setupProgress, scaled);
                softwareProgressBar.setProgress(scaled);
                break;
            case INSTALLING_APP:
                firmwareProgressBar.setVisibility(VISIBLE);
                softwareProgressBar.setVisibility(VISIBLE);
                contentProgressBar.setVisibility(VISIBLE);
                installingFirmware = true;
                firmwareProgressBar.setProgressComplete("Firmware is up to date!");
                softwareProgressBar.setPrimaryText("Installing software update", true);
                //progress animation for android
                softwareProgressBar.setProgress(80);
                // Passes 60000 to the bar's own animateProgress, so the app install does not use
                // the tick-based task that the firmware install uses.
                softwareProgressBar.animateProgress(60000);
                break;
            case UPDATING_CONTENT:
                firmwareProgressBar.setVisibility(VISIBLE);
                softwareProgressBar.setVisibility(VISIBLE);
                contentProgressBar.setVisibility(VISIBLE);
                firmwareProgressBar.setProgressComplete("Firmware is up to date!");
                softwareProgressBar.setProgressComplete("Software is up to date!");
                contentProgressBar.setPrimaryText("Checking for content updates", true);
                contentProgressBar.setProgress(0);
                break;
            case CONTENT_UPDATE_PROGRESS:
                firmwareProgressBar.setVisibility(VISIBLE);
                softwareProgressBar.setVisibility(VISIBLE);
                contentProgressBar.setVisibility(VISIBLE);
                firmwareProgressBar.setProgressComplete("Firmware is up to date!");
                softwareProgressBar.setProgressComplete("Software is up to date!");
                contentProgressBar.setPrimaryText("Downloading new content", true);
                contentProgressBar.setProgress(setupProgress);
                break;
            case SETUP_COMPLETE:
                showSetupComplete();
                break;
            default:
                break;
        }

    }

    /**
     * Number of ticks the firmware install animation has run; reset to 0 on each INSTALLING_OS
     * before the task is posted.
     */
    private int installProgressTick = 0;
    /**
     * Advances the firmware bar once every 2424 ms through mapInstallProgress, for ticks 0 to 99,
     * so the full run takes about 242 seconds. When the tick passes 99 it sets the bar one last
     * time and stops reposting. It also stops as soon as the stage is no longer INSTALLING_OS or
     * the views have been unbound.
     */
    private Runnable installProgressTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (setupStep == SetupStage.INSTALLING_OS && firmwareProgressBar != null) {
                    if (installProgressTick > 99) {
                        int progress = mapInstallProgress(installProgressTick);
                        progress = progress > 99 ? 99 : progress;
                        firmwareProgressBar.setProgress(progress);
                        AppLog.debug("Setup: STOP firmware installation timer because it reached 99");
                    } else {
                        int progress = mapInstallProgress(installProgressTick);
                        AppLog.debug("Setup: firmware installation %d", progress);
                        progress = progress > 99 ? 99 : progress;
                        firmwareProgressBar.setProgress(progress);
                        installProgressTick++;
                        postDelayed(installProgressTask, 2424);
                    }
                } else {
                    AppLog.debug("Setup: not installing firmware, no animation required");
                }
            } catch (Exception e) {
                AppLog.warn(e);
            }
        }
    };

    /**
     * Dispatches on the notification name. Any exception from a handler, such as a bad cast of
     * args or a null toy, is logged instead of being thrown back into NotificationCenter.
     */
    @Override
    public void handleNotification(String name, Object... args) {
        try {
            if (name.equals("ConnectedToNetwork")) {
                dismissDialog(networkDialog);
                noInternetShown = false;
                networkFailedShown = false;
            } else if (name.equals("NCFN")) {
                showNetworkFailedDialog();
            } else if (name.equals("NWIN")) {
                AppLog.debug("Setup: kNetworkWithoutInternetNotification");
                showNoInternetDialog();
            } else if (name.equals("kSSUN")) {
                final String setupStatus = toy.getSetupStatus();
                AppLog.debug("Setup: setup status from toy");
                // Here the status is animated, unlike the cached status used in startSetupCheck.
                processSetupStatus(setupStatus, true);
            } else if (name.equals("ToyConnectedNotification")) {
                toy = CharacterManager.getInstance().getCurrentToy();
                AppLog.debug("Setup: status disconnected " + SocketConnectionManager.getInstance().isConnected() + "  " + toy.isBleConnected() + " " + installingFirmware);
                // When the toy has gone offline, how long to wait depends on the stage. During an
                // install the toy may restart, so the lost-connection check waits 10 minutes and
                // BLE scanning resumes after 15 seconds. Otherwise BLE resumes at once and the
                // check runs after one minute. Each path cancels any pending check first, so only
                // one is ever queued.
                if (!toy.isConnected()) {
                    if (installingFirmware) {
                        AppLog.debug("Setup: toy was disconnected to install firmware or apk update, do re-check its status after 10 minutes");
                        handler.removeCallbacks(reconnectCheckTask);
                        handler.postDelayed(reconnectCheckTask, 10 * 60 * 1000);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.debug("Setup: resume ble connection, is toy online on socket %b", SocketConnectionManager.getInstance().isConnected());
                                BleCentralProvider.getInstance().onResume();
                            }
                        }, 15 * 1000);
                    } else {
                        BleCentralProvider.getInstance().onResume();
                        AppLog.debug("Setup: Lost connection");
                        //give toy a minute to reconnect
                        handler.removeCallbacks(reconnectCheckTask);
                        handler.postDelayed(reconnectCheckTask, 60 * 1000);
                    }
                } else {
                    AppLog.debug("Setup: character is connected");
                    handler.removeCallbacks(reconnectCheckTask);
                    dismissDialog(lostConnectionDialog);
                    if (SocketConnectionManager.getInstance().isConnected()) {
                        dismissDialog(networkDialog);
                        noInternetShown = false;
                        networkFailedShown = false;
                        AppLog.debug("Setup: character is connected over socket.io");
                        // Sent only during an install, when the toy has just come back over the
                        // socket.
                        if (SocketConnectionManager.getInstance().getSocketIO() != null && installingFirmware) {
                            AppLog.debug("Setup: sending join message, may be toy does not have mobile app socket.io status");
                            SocketConnectionManager.getInstance().getSocketIO().joinRoom();
                        }
                        // With the socket connected, BLE scanning is paused, matching
                        // startSetupCheck.
                        BleCentralProvider.getInstance().onPause();
                    } else {
                        AppLog.debug("Setup: Connected network: %s and connectivity %s and wifi connected %b", (toy.getConnectionStatus() == null ? "null" : toy.getConnectionStatus()), toy.getLedState(), toy.isRefreshing());
                        if (!TextUtils.isEmpty(toy.getConnectionStatus())) { //Toy is connected to some network, check its internet access
                            toy.testInternetReachability();
                            //keep track of internet availability from now
                            NotificationCenter.getInstance().removeObserver("NWIN", this);
                            NotificationCenter.getInstance().addObserver("NWIN", this);
                        } else if (toy.getLedState().equals("OFF")) {
                            showNetworkFailedDialog();
                        }
                    }
                }
            } else if (name.equals("kTSEUN")) {
                // args needs at least two entries even though only the first, the toy, is read;
                // setup state reported for any other toy is ignored.
                if (args != null && args.length > 1 && toy != null) {
                    AppLog.debug("Setup: received setup state");
                    ToyDevice updatedToy = (ToyDevice) args[0];
                    if (updatedToy != null && updatedToy.equals(toy)) {
                        handleSetupStatusJson(updatedToy.getSetupState());
                    }
                }
            } else if (name.equals(PLAY_STARTED_NOTIFICATION_NAME)) {
                // This local variable shadows the field; the equals check makes sure only the toy
                // on this screen leaves setup mode.
                ToyDevice toy = (ToyDevice) args[0];
                if (toy != null && toy.equals(this.toy)) {
                    toy.setInSetupMode(false);
                    MainActivity.getInstance().navigateToDashboard();
                }
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    /**
     * Reads STS as an index into SetupStage and STP as the progress, both 0 when absent. An
     * unparseable string, or an STS outside the enum, is logged and the screen stays unchanged. An
     * empty or null status is ignored.
     */
    public void processSetupStatus(final String setupStatus, final boolean animated) {
        if (!TextUtils.isEmpty(setupStatus)) {
            try {
                JSONObject setupStatusJson = new JSONObject(setupStatus);
                final int setupStepId = setupStatusJson.optInt("STS", 0);
                final int setupProgress = setupStatusJson.optInt("STP", 0);
                showSetupStep(SetupStage.values()[setupStepId], setupProgress, animated);
            } catch (Exception e) {
                AppLog.warn(e);
            }
        }
    }

    /**
     * Reads ODS into openDashboardAfterSetup, then acts on each SSR result code in order: COMPLETE
     * finishes setup, EXTRACTING_PACKS blocks the UI, NO_INTERNET and LOW_POWER open their
     * dialogs, and UPDATER_NOT_BOUND opens a charging dialog. Any other code is ignored. Several
     * codes in one array each act in turn.
     */
    public void handleSetupStatusJson(final String setupState) {
        try {
            if (!TextUtils.isEmpty(setupState)) {
                final JSONObject setupStateJson = new JSONObject(setupState);
                setupStateJson.optBoolean("SSS");
                openDashboardAfterSetup = setupStateJson.optBoolean("ODS");
                final JSONArray jsonArray = setupStateJson.getJSONArray("SSR");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String error = jsonArray.get(i).toString();
                        final int errorCode = Integer.parseInt(error);
                        final ToyMessenger.UpdateResult updateResult = ToyMessenger.UpdateResult.values()[errorCode];
                        switch (updateResult) {
                            case COMPLETE:
                                showSetupComplete();
                                break;
                            case EXTRACTING_PACKS:
                                if (progressDialog == null) {
                                    setUserInteractionEnabled(false, "Setting up Spider-Man. It can take several minutes.");
                                }
                                break;
                            case NO_INTERNET:
                                showNetworkFailedDialog();
                                break;
                            case LOW_POWER:
                                showLowPowerDialog();
                                break;
                            case UPDATER_NOT_BOUND:
                                // The previous charging dialog is closed before a new one is
                                // created, so repeated reports do not stack dialogs.
                                if (chargingDialog != null) {
                                    dismissDialog(chargingDialog);
                                }
                                chargingDialog = new ConfirmDialog(getResources().getString(R.string.setting_up_toy_charging_msg), false);
                                chargingDialog.show();
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    /**
     * Shows the network-failed dialog once until one of its buttons or dismissal clears the flag;
     * every path leads to the networks list. Any no-internet dialog is replaced, because both
     * share networkDialog.
     */
    public void showNetworkFailedDialog() {
        if (!networkFailedShown) {
            noInternetShown = false;
            networkFailedShown = true;
            dismissDialog(networkDialog);
            networkDialog = new ConfirmDialog(getResources().getString(R.string.network_connection_failed_msg), new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onPositiveClick() {
                    networkFailedShown = false;
                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new NetworksListScreen(false, null)),
                            FlowManager.AnimationType.FORWARD_ANIMATE);
                }

                @Override
                public void onNegativeClick() {
                    networkFailedShown = false;
                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new NetworksListScreen(false, null)),
                            FlowManager.AnimationType.FORWARD_ANIMATE);
                }

                @Override
                public void onDismissed() {
                    networkFailedShown = false;
                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new NetworksListScreen(false, null)),
                            FlowManager.AnimationType.FORWARD_ANIMATE);
                }
            }, getResources().getString(R.string.change), false);
            networkDialog.show();
        }
    }

    /**
     * NWIN is unregistered while this dialog is open, so repeated reachability failures cannot
     * replace it. Retry tests again and registers NWIN so the next failure reopens it. Change and
     * dismiss clear the toy's Wi-Fi networks and go to the networks list.
     */
    private void showNoInternetDialog() {
        if (!noInternetShown) {
            networkFailedShown = false;
            noInternetShown = true;
            NotificationCenter.getInstance().removeObserver("NWIN", ContentDownloadView.this);
            dismissDialog(networkDialog);
            networkDialog = new ConfirmDialog(getResources().getString(R.string.network_without_internet_msg), new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onPositiveClick() {
                    noInternetShown = false;
                    toy.testInternetReachability();
                    NotificationCenter.getInstance().addObserver("NWIN", ContentDownloadView.this);
                }

                @Override
                public void onNegativeClick() {
                    noInternetShown = false;
                    toy.removeAllWifiNetworks();
                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new NetworksListScreen(false, null)),
                            FlowManager.AnimationType.FORWARD_ANIMATE);
                }

                @Override
                public void onDismissed() {
                    noInternetShown = false;
                    toy.removeAllWifiNetworks();
                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new NetworksListScreen(false, null)),
                            FlowManager.AnimationType.FORWARD_ANIMATE);
                }
            }, getResources().getString(R.string.retry), getResources().getString(R.string.change), false);
            networkDialog.show();
        }
    }

    /**
     * Replaces any open low-power dialog instead of adding a second one.
     */
    private void showLowPowerDialog() {
        if (lowPowerDialog != null) {
            dismissDialog(lowPowerDialog);
        }
        lowPowerDialog = new ConfirmDialog(getResources().getString(R.string.low_toy_charging_msg), false);
        lowPowerDialog.show();
    }

    /**
     * Runs on the main thread because it can be reached from notification callbacks, and it
     * touches views. Exceptions inside are caught and dropped.
     */
    private void showSetupComplete() {
        Application.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissDialog(lostConnectionDialog);
                    dismissDialog(lowPowerDialog);
                    dismissDialog(chargingDialog);
                    dismissDialog(networkDialog);
                    noInternetShown = false;
                    networkFailedShown = false;
                    setUserInteractionEnabled(true, null);
                    //reset step counts to 0
                    toy.setInstalledCount(0);
                    toy.setPendingInstallsCount(0);
                    CharacterManager.getInstance().save();
                    firmwareProgressBar.setProgressComplete("Firmware is up to date!");
                    softwareProgressBar.setProgressComplete("Software is up to date!");
                    contentProgressBar.setProgressComplete("Content is up to date!");
                    toy.setInSetupMode(false);
                    updatingLabel.setText("ALL SET!");
                    if (openDashboardAfterSetup) {
                        MainActivity.getInstance().navigateToDashboard();
                    } else {
                        // A toy that has run before gets an update-complete message and a DONE
                        // button; a first run shows the begin-training label with the bars hidden.
                        if (toy.hasTimesRan()) {
                            updatingLabel.setText("UPDATE COMPLETE!");
                            startButton.setText("DONE");
                            beginTrainingLabel.setVisibility(INVISIBLE);
                        } else {
                            beginTrainingLabel.setVisibility(VISIBLE);
                            firmwareProgressBar.setVisibility(INVISIBLE);
                            softwareProgressBar.setVisibility(INVISIBLE);
                            contentProgressBar.setVisibility(INVISIBLE);
                        }
                        startButton.setVisibility(VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Clears every other dialog and the blocking progress dialog before showing this one, so it is
     * the only dialog left. Only OK acts: it resumes BLE scanning and opens TurnOnToyScreen.
     */
    public void showLostConnectionDialog() {
        AppLog.debug("Setup: Lost connection");
        dismissDialog(lowPowerDialog);
        dismissDialog(lostConnectionDialog);
        dismissDialog(chargingDialog);
        dismissDialog(networkDialog);
        noInternetShown = false;
        networkFailedShown = false;
        setUserInteractionEnabled(true, null);
        lostConnectionDialog = new ConfirmDialog(getResources().getString(R.string.lost_toy_connection_msg), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick() {
                BleCentralProvider.getInstance().onResume();
                FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()),
                        FlowManager.AnimationType.FORWARD_ANIMATE);
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onDismissed() {

            }
        }, "OK", false);
        lostConnectionDialog.show();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.startButton)
    public void startButtonClicked() {
        // Unregistered first so that a PLAY_STARTED notification arriving afterwards cannot
        // navigate to the dashboard a second time.
        NotificationCenter.getInstance().removeObserver(PLAY_STARTED_NOTIFICATION_NAME, this);
        SocketConnectionManager.getInstance().send(toy, "", ToyMessenger.MessageType.START_PLAY, null);
        MainActivity.getInstance().navigateToDashboard();
    }

    @SuppressWarnings("unused")
    @OnLongClick(R.id.updatingLabel)
    public boolean onUpdatingLabelLongClick() {
        return false;
    }

    /**
     * Equal share of 100 for each pending install, using integer division, so 3 installs give 33
     * each. It is 0 when nothing is pending, which avoids dividing by zero and keeps every mapped
     * value at 0.
     */
    public int getStepWeight() {
        int setupProgressPercent = 0;
        if (toy.getPendingInstallsCount() > 0) {
            setupProgressPercent = 100 / toy.getPendingInstallsCount();
        }

        return setupProgressPercent;
    }

    public int getDownloadStartProgress() {
        return getStepWeight() * toy.getInstalledCount();
    }

    /**
     * The download of install n covers its slice start plus 80% of the weight. With weight 50 and
     * 1 installed, that is 40 + 50 = 90.
     */
    public int getDownloadEndProgress() {
        int stepWeight = getStepWeight();
        int stepPercentOfDownload = (int) (stepWeight * PROGRESS_SCALE);
        return stepPercentOfDownload + (stepWeight * toy.getInstalledCount());
    }

    public int getInstallStartProgress() {
        int stepWeight = getStepWeight();
        int stepPercentOfDownload = (int) (stepWeight * PROGRESS_SCALE);
        // INSTALLING_OS has already incremented the installed count, so one is taken away to get
        // back to the slice of the install in progress; it is clamped at 0.
        int currentInstalledCount = toy.getInstalledCount() - 1;
        currentInstalledCount = currentInstalledCount < 0 ? 0 : currentInstalledCount;
        return stepPercentOfDownload + (stepWeight * currentInstalledCount);
    }

    public int getInstallEndProgress() {
        int endProgress = getStepWeight();
        if (toy.getPendingInstallsCount() > 0) {
            endProgress *= toy.getInstalledCount();
        }
        return endProgress;
    }

    /**
     * Linear map from 0–100 onto the download range using integer arithmetic. With start 50 and
     * end 90, 25 gives 40 * 25 / 100 + 50 = 60.
     */
    public int mapDownloadProgress(final int downloadProgress) {
        int progressStart = getDownloadStartProgress();
        int progressEnd = getDownloadEndProgress();

        int mappedProgress = ((progressEnd - progressStart) * downloadProgress / 100) + progressStart;
        AppLog.debug("Setup: Mapped Download Progress: [%d-%d] %d -- %d", progressStart, progressEnd, downloadProgress, mappedProgress);
        return mappedProgress;
    }

    /**
     * Linear map of the install tick onto the install range. With 2 pending and 1 installed, the
     * range is 40 to 50, so tick 50 gives 45.
     */
    public int mapInstallProgress(final int installProgress) {
        int progressStart = getInstallStartProgress();
        int progressEnd = getInstallEndProgress();

        int mappedProgress = ((progressEnd - progressStart) * installProgress / 100) + progressStart;
        AppLog.debug("Setup: Mapped Install Progress: [%d-%d] %d -- %d", progressStart, progressEnd, installProgress, mappedProgress);
        return mappedProgress;
    }

    // Init progress dialog if it doesn't exist, otherwise if enabling user interaction hide progress if it exists
    ProgressDialog progressDialog = null;

    /**
     * Keeps at most one blocking dialog. Disabling creates a non-cancelable, indeterminate dialog
     * only if none exists, so a second message is ignored while one is shown. Enabling dismisses
     * the dialog and clears it. Failures, such as a missing activity, are logged.
     */
    public void setUserInteractionEnabled(final boolean enabled, final String message) {
        try {
            if (enabled) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } else {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(MainActivity.getInstance());
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    // A null message falls back to the generic wait text.
                    String progressDialogMessage = (message != null ? message : "Please wait...");
                    progressDialog.setMessage(progressDialogMessage);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }
}
