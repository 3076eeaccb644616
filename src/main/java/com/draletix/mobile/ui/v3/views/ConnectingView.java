/*
 * Shows a "connecting" screen while the app waits for the current toy to come online, then shows
 * success or moves to another screen. setupView reads mode flags from the current ConnectingScreen
 * and schedules statusCheckTask. After that, the outcome is driven by NotificationCenter events in
 * handleNotification and by three delayed Runnables on flowHandler: statusCheckTask,
 * connectCheckTask and connectTimeoutTask. Most exits navigate through FlowManager or
 * MainActivity. While the FAQ page is open, those navigations are stored in pendingAction, and
 * onExit runs it when the page closes. dotsHandler separately animates the dots beside
 * primaryLabel.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.draletix.NotificationCenter;
import com.draletix.Preferences;
import com.draletix.ToyMessenger;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.FlowManager.AnimationType;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v3.screens.ConnectingScreen;
import com.draletix.mobile.ui.v3.screens.NetworksListScreen;
import com.draletix.mobile.ui.v3.screens.TermsWebViewScreen;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.v4.views.FunTipEightView;
import com.draletix.mobile.ui.v4.views.FunTipElevenView;
import com.draletix.mobile.ui.v4.views.FunTipFiveView;
import com.draletix.mobile.ui.v4.views.FunTipFourView;
import com.draletix.mobile.ui.v4.views.FunTipNineView;
import com.draletix.mobile.ui.v4.views.FunTipOneView;
import com.draletix.mobile.ui.v4.views.FunTipSevenView;
import com.draletix.mobile.ui.v4.views.FunTipSixView;
import com.draletix.mobile.ui.v4.views.FunTipTenView;
import com.draletix.mobile.ui.v4.views.FunTipThreeView;
import com.draletix.mobile.ui.v4.views.FunTipTwoView;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.mobile.ui.views.circularprogress.CircularProgressView;
import com.draletix.util.AppLog;
import com.draletix.wifi.WifiConnectionManager;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ConnectingView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver, FlowPage, TermsWebView.ExitListener {
    /**
     * The current toy. setupView and two of the tasks reload it from CharacterManager, and the
     * ToyConnectedNotification branch replaces it with the matching notification argument.
     */
    ToyDevice toy;
    /**
     * The network taken from the screen. It is only checked for null in setupView, where null with
     * searching false hides the progress layout and description.
     */
    private WifiConnectionManager.WifiNetwork wifiConfig;

    @Bind(R.id.backButton)
    ImageButton backButton;
    @Bind(R.id.nextButton)
    Button nextButton;

    @Bind(R.id.descLabel)
    TextView descLabel;
    @Bind(R.id.faqButton)
    ImageButton faqButton;

    @Bind(R.id.progressIndicator)
    CircularProgressView progressIndicator;
    @Bind(R.id.funTipsLayout)
    AutoRelativeLayout funTipsLayout;

    @Bind(R.id.connectingLayout)
    AutoRelativeLayout connectingLayout;
    @Bind(R.id.primaryLabel)
    CustomTextView primaryLabel;

    @Bind(R.id.dotsLabel)
    CustomTextView dotsLabel;
    /**
     * A navigation stored instead of run while faqOpened is true. onExit runs and clears it, and
     * showOnline discards it. Storing a new one overwrites the old, so only the last survives.
     */
    private Runnable pendingAction;

    // Animated dots
    private int dotsIndex = 0;

    /**
     * dotsTask shows these four strings in order, one step per second, so the label reads empty,
     * ".", "..", "..." and then starts over.
     */
    private String noDots = "";
    private String oneDot = ".";
    private String twoDots = "..";
    private String threeDots = "...";

    /**
     * Kept separate from flowHandler so that the frequent
     * flowHandler.removeCallbacksAndMessages(null) calls never stop the dots animation.
     */
    private Handler dotsHandler = new Handler(Looper.getMainLooper());
    private boolean dotsPaused = false;

    /**
     * Carries the three status Runnables. Many branches clear it entirely with
     * removeCallbacksAndMessages(null) before acting, which cancels any still-queued task so it
     * cannot navigate after the decision.
     */
    Handler flowHandler = new Handler(Looper.getMainLooper());

    /**
     * Copied from the screen's getEnabled and returned by allowsBackNavigation.
     */
    private boolean skipEnabled = false;
    /**
     * Copied from the screen's getSecured. True selects the path that scans for the cached toy
     * over BLE; false selects the path that waits on the socket connection.
     */
    private boolean searching = false;
    /**
     * Limits setupView to the first attach. A detach and reattach rebinds views and re-registers
     * observers, but does not rerun setup or reschedule statusCheckTask.
     */
    private boolean initialized = false;
    /**
     * Set only in showOnline's success branch. It switches onNextClicked from forget-and-retry to
     * proceeding.
     */
    private boolean connectedShown = false;
    /**
     * True from onFaqClicked until onExit. While it is set, navigations are deferred into
     * pendingAction.
     */
    private boolean faqOpened = false;
    /**
     * Counts TFOBLE notifications since the last reset. Only the first one, when the count is 1
     * after the increment, gets past the check.
     */
    private int toyFoundCount = 0;

    /**
     * A single Bundle reused on every save, holding the superclass state under this class's name.
     */
    Bundle savedState = new Bundle();

    public ConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Save enabled makes the framework call onSaveInstanceState and onRestoreInstanceState for
        // this view when it has an id.
        this.setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding has to come before setupView, which reads the bound views.
        ButterKnife.bind(this);
        // In layout preview the observers and setup are skipped, so the view renders only its
        // inflated layout.
        if (!isInEditMode()) {
            // TFOBLE and kProfilesDownloadedNotification are not added here. statusCheckTask and
            // ensureProfileThenProceed subscribe to them only when their paths need them.
            NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);
            NotificationCenter.getInstance().addObserver("ConnectedToNetwork", this);
            NotificationCenter.getInstance().addObserver("kTTN", this);
            NotificationCenter.getInstance().addObserver("NWIN", this);
            NotificationCenter.getInstance().addObserver("NCFN", this);
            if (!initialized) {
                setupView();
                initialized = true;
            }

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Covers the two names added later by tasks as well as the five added on attach.
        NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification", this);
        NotificationCenter.getInstance().removeObserver("ConnectedToNetwork", this);
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
        NotificationCenter.getInstance().removeObserver("kTTN", this);
        NotificationCenter.getInstance().removeObserver("NWIN", this);
        NotificationCenter.getInstance().removeObserver("TFOBLE", this);
        NotificationCenter.getInstance().removeObserver("NCFN", this);
        // Only the two connect tasks are cancelled here. onFlowHidden clears the whole queue.
        flowHandler.removeCallbacks(connectTimeoutTask);
        flowHandler.removeCallbacks(connectCheckTask);
        ButterKnife.unbind(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // Stores the superclass state under the class name, which is the key
        // onRestoreInstanceState reads back.
        savedState.putParcelable(this.getClass().getName(), super.onSaveInstanceState()); // save state
        return savedState;
    }

    /**
     * Reads the current path as a ConnectingScreen, so the cast throws ClassCastException if
     * another screen type is current. It copies skipEnabled, wifiConfig and searching from that
     * screen before anything checks them.
     */
    public void setupView() {
        progressIndicator.setCurrentSweepAngle(0.0f);
        ConnectingScreen currentScreen = (ConnectingScreen) Path.getPath(getContext());
        this.skipEnabled = currentScreen.getEnabled();
        this.wifiConfig = currentScreen.getNetwork();
        this.searching = currentScreen.getSecured();
        this.toy = CharacterManager.getInstance().getCurrentToy();

        nextButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON_FONT));
        primaryLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        dotsLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        descLabel.setTypeface(Fonts.getTypeface(Fonts.DESCRIPTION_FONT));
        // Passing true starts the dots animation next to "CONNECTING".
        setPrimaryText("CONNECTING", true);

        // Searching mode shows a description and one random fun tip while the scan runs.
        if (searching) {
            descLabel.setText("Searching for Spider-Man...");
            funTipsLayout.setVisibility(VISIBLE);
            showRandomFunTip();
        }
        // With no network and searching off, the progress layout and description are hidden, but
        // the status check below still runs.
        if (wifiConfig == null && !searching) {
            connectingLayout.setVisibility(INVISIBLE);
            descLabel.setVisibility(INVISIBLE);
        }

        // The first status check runs one second after setup, and statusCheckTask decides which
        // path the screen takes.
        flowHandler.postDelayed(statusCheckTask, 1000);
    }


    // Shows the success state once the toy is online.
    private void showOnline() {
        try {
            // Cancels every queued task and pending navigation, and unsubscribes from every name
            // except kProfilesDownloadedNotification. After this, no timer or event can override
            // the result.
            flowHandler.removeCallbacksAndMessages(null);
            pendingAction = null;
            NotificationCenter.getInstance().removeObserver("ConnectedToNetwork", this);
            NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
            NotificationCenter.getInstance().removeObserver("kTTN", this);
            NotificationCenter.getInstance().removeObserver("NWIN", this);
            NotificationCenter.getInstance().removeObserver("TFOBLE", this);
            NotificationCenter.getInstance().removeObserver("NCFN", this);

            // A setup-mode toy found while searching, with no account id, no API token and no
            // socket connection, goes straight to the next setup screen. Any other case turns this
            // screen into its success state.
            if (toy.isInSetupMode() && searching && TextUtils.isEmpty(toy.getAccountId()) && TextUtils.isEmpty(toy.getApiToken()) && !SocketConnectionManager.getInstance().isConnected()) {
                AppLog.debug("Connecting >>> cached toy got connected that is in setup mode after the factory reset");
                MainActivity.getInstance().navigateToNextScreen(false);
            } else {
                // From here the Next button proceeds instead of forgetting the toy.
                connectedShown = true;

                nextButton.setVisibility(VISIBLE);
                funTipsLayout.setVisibility(INVISIBLE);
                nextButton.setText("NEXT");
                // setPrimaryText with false pauses and hides the dots alongside the stopped
                // progress animation.
                progressIndicator.setAnimate(false);
                setPrimaryText("SUCCESS!", false);
                descLabel.setText("Spider-Man is online!");
            }
        } catch (Exception e) {
            // Any exception, such as one from a null toy, is logged and the screen stays as it
            // was.
            AppLog.error(e);
        }
    }

    public void showConnectionError(boolean isAuth) {

        // Acts only for a toy in setup mode; for any other toy nothing is shown. isAuth picks the
        // wrong-password text over the generic failure. The dialog has no listener, and navigation
        // to the network list happens at once without waiting for OK.
        if (toy != null && toy.isInSetupMode()) {
            String message;
            String title;
            if (isAuth) {
                message = getResources().getString(R.string.network_connection_auth_failed_msg);
                title = "Incorrect Password";
            } else {
                message = getResources().getString(R.string.network_connection_failed_msg);
                title = "Error";
            }

            AppUtils.showConfirmDialog(title, message, null, getResources().getString(R.string.ok), null);

            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new NetworksListScreen(false, null)), AnimationType.FORWARD_ANIMATE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Unwraps the Bundle written by onSaveInstanceState. Any other Parcelable is passed to the
        // superclass unchanged.
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            state = b.getParcelable(this.getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves only this view's own state, so its children write nothing into the container.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Restores only this view's own state, to match the save side.
        dispatchThawSelfOnly(container);
    }

    @Override
    public AnimationType getFlowEnterDirection() {
        return AnimationType.ADD_LEFT_IN_ANIMATE;
    }

    @Override
    public AnimationType getFlowExitDirection() {
        return AnimationType.REMOVE_LEFT_OUT_ANIMATE;
    }

    @Override
    public void onFlowShown() {
    }

    @Override
    public void onFlowHidden() {
        flowHandler.removeCallbacks(connectTimeoutTask);
        // Clears every queued task, so no timer navigates after the screen has been hidden.
        flowHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean allowsBackNavigation() {
        // Back navigation is allowed only when the screen was opened with getEnabled true.
        return skipEnabled;
    }

    @Override
    public void handleNotification(String name, Object... args) {
        if (name.equals("kProfilesDownloadedNotification")) {
            // Once profiles arrive, the check runs again. If the toy's profile is still null it
            // subscribes and downloads once more; otherwise it proceeds.
            ensureProfileThenProceed();
        } else if (name.equals("ConnectedToNetwork")) {
        } else if (name.equals("TFOBLE")) {
            // args[0] is read as the found BLE device name. The count goes up on every
            // notification, so only the first sighting gets past the check below.
            toyFoundCount++;
            String bleDeviceName = (String) args[0];
            if (toyFoundCount <= 1) {
                // A first sighting that matches the toy moves connectCheckTask from 60 seconds out
                // to 10 seconds out. The 60-second connectTimeoutTask stays queued, and the
                // observer stays registered, so later sightings only raise the count.
                if (bleDeviceName.equals(toy.getBleDeviceName())) {
                    flowHandler.removeCallbacks(connectCheckTask);
                    flowHandler.postDelayed(connectCheckTask, 1000 * 10); // try connecting after 10 secs.
                    AppLog.info("BLE Central: Toy found %s", bleDeviceName);
                } else if (toyFoundCount == 1) {
                    NotificationCenter.getInstance().removeObserver("TFOBLE", this);
                    toyFoundCount = 0;
                    AppLog.info("BLE Central: Toy not found %s, now we should show turn toy on screen.", toy.getBleDeviceName());
                    flowHandler.removeCallbacksAndMessages(null);


                    if (faqOpened) {
                        pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                BleCentralProvider.getInstance().onResume();
                                FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), AnimationType.FORWARD_ANIMATE);
                            }
                        };
                    } else {
                        BleCentralProvider.getInstance().onResume();
                        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), AnimationType.FORWARD_ANIMATE);
                    }
                }
            }
        } else if (name.equals("kTTN")) {
            // Cancels every task. A setup-mode toy shows success; any other toy goes through the
            // profile check toward the dashboard.
            flowHandler.removeCallbacksAndMessages(null);
            if (toy.isInSetupMode()) {
                showOnline();
            } else
                ensureProfileThenProceed();
        } else if (name.equals("ToyConnectedNotification")) {

            // Only a notification carrying the same toy, by equals, is acted on, and its argument
            // then replaces the stored toy.
            if (args.length > 0) {

                ToyDevice toy = (ToyDevice) args[0];
                if (this.toy != null && toy != null && toy.equals(this.toy)) {

                    this.toy = toy;
                    // In searching mode the handler acts only when isConnected is true; it also
                    // clears the BLE scan target. Outside searching mode it acts only when
                    // isConnected is false.
                    if (searching) {
                        if (toy.isConnected()) {
                            // cached toy found and connected.
                            flowHandler.removeCallbacksAndMessages(null);
                            BleCentralProvider.getInstance().connectDevice(null, false);
                            if (toy.isInSetupMode()) {
                                AppLog.info("play setup bg music");
                                // A setup-mode toy plays its theme sound just before success is
                                // shown.
                                toy.playThemeSound();
                                showOnline();
                            } else {
                                ensureProfileThenProceed();
                            }

                        }
                    } else {
                        if (!toy.isConnected()) {
                            // The disconnect resumes BLE, cancels every task and goes to the
                            // profile check, which ends on the dashboard.
                            BleCentralProvider.getInstance().onResume();
                            flowHandler.removeCallbacksAndMessages(null);
                            ensureProfileThenProceed();
                        }
                    }
                }
            }

        } else if (name.equals("NWIN")) {
            // Tasks are cancelled even when the argument is missing or names another toy. For the
            // same toy, Retry asks the toy to test reachability and queues a fresh 60-second
            // connectTimeoutTask. Change, or dismissing the dialog, removes every saved network
            // from the toy and returns to the network list.
            flowHandler.removeCallbacksAndMessages(null);
            if (args.length > 0) {
                ToyDevice toyDevice = (ToyDevice) args[0];
                if (toy != null && toyDevice != null && toyDevice.equals(toy)) {
                    // now network is not available.
                    new ConfirmDialog(getResources().getString(R.string.network_without_internet_msg), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            toy.testInternetReachability();
                            flowHandler.postDelayed(connectTimeoutTask, 1000 * 60);
                        }

                        @Override
                        public void onNegativeClick() {
                            toy.removeAllWifiNetworks();
                            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new NetworksListScreen(false, null)), AnimationType.FORWARD_ANIMATE);
                        }

                        @Override
                        public void onDismissed() {
                            toy.removeAllWifiNetworks();
                            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new NetworksListScreen(false, null)), AnimationType.FORWARD_ANIMATE);

                        }
                    }, getResources().getString(R.string.retry), getResources().getString(R.string.change), true).show();
                }
            }
        } else if (name.equals("NCFN")) {

            flowHandler.removeCallbacksAndMessages(null);
            // Clears the saved SSID and password before the error is reported.
            Preferences.remove("SSID");
            Preferences.remove("PWD");

            // isAuth becomes true only when the JSON's NF field parses to the index of
            // AUTH_FAILURE in LoginFailureReason. For example, NF "abc" throws
            // NumberFormatException and an index past the enum's end throws
            // ArrayIndexOutOfBoundsException. Both are caught and leave isAuth false, as does an
            // empty or missing NF.
            boolean isAuth = false;
            if (args.length > 0) {
                try {
                    JSONObject json = new JSONObject((String) args[0]);
                    String failedReason = json.optString("NF");
                    if (!TextUtils.isEmpty(failedReason)) {
                        int reason = Integer.parseInt(failedReason);
                        ToyMessenger.LoginFailureReason lfReason = ToyMessenger.LoginFailureReason.values()[reason];
                        isAuth = lfReason == ToyMessenger.LoginFailureReason.AUTH_FAILURE;
                    }
                } catch (Exception e) {
                    AppLog.error(e);
                }
            }
            // Also called when there are no arguments, which shows the generic error.
            showConnectionError(isAuth);
        }
    }


    /**
     * Runs after the BLE wait: 10 seconds after a matching sighting, or 60 seconds after the scan
     * starts. It reloads the toy and always calls connectDevice(null, false) first. A connected
     * setup-mode toy shows success, and any other connected toy goes straight to the dashboard
     * without the profile check. A missing or unconnected toy leads to the turn-on screen. Both
     * navigations are deferred while the FAQ page is open.
     */
    Runnable connectCheckTask = new Runnable() {
        @Override
        public void run() {
            toy = CharacterManager.getInstance().getCurrentToy();
            BleCentralProvider.getInstance().connectDevice(null, false);
            if (toy != null && toy.isConnected()) {
                if (toy.isInSetupMode()) {
                    showOnline();
                } else {
                    if (faqOpened) {
                        pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.getInstance().navigateToDashboard();
                            }
                        };
                    } else {
                        MainActivity.getInstance().navigateToDashboard();
                    }
                }
            } else {

                if (faqOpened) {
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            BleCentralProvider.getInstance().onResume();
                            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), AnimationType.FORWARD_ANIMATE);
                        }
                    };
                } else {
                    BleCentralProvider.getInstance().onResume();
                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), AnimationType.FORWARD_ANIMATE);
                }

            }
        }
    };
    /**
     * Runs once, one second after setupView, and picks the path. When searching, a connected
     * cached toy finishes at once; otherwise a BLE scan for its name starts, TFOBLE is subscribed,
     * and both connect tasks are queued 60 seconds out. When not searching, a live socket finishes
     * at once, a toy not in setup mode goes to the profile check, and a setup-mode toy waits for
     * connectTimeoutTask. A null toy does nothing, leaving the screen to notifications.
     */
    Runnable statusCheckTask = new Runnable() {
        @Override
        public void run() {

            if (toy != null) {
                if (searching) {
                    if (toy.isConnected()) {
                        // cached toy found and connected.
                        if (toy.isInSetupMode()) {
                            showOnline();
                        } else {
                            ensureProfileThenProceed();
                        }
                    } else {
                        // scan for the cached toy over BLE
                        BleCentralProvider.getInstance().connectDevice(toy.getBleDeviceName(), false);
                        BleCentralProvider.getInstance().onResume();
                        // Removing first leaves exactly one connectCheckTask queued.
                        flowHandler.removeCallbacks(connectCheckTask);
                        flowHandler.postDelayed(connectTimeoutTask, 60 * 1000);
                        NotificationCenter.getInstance().addObserver("TFOBLE", ConnectingView.this);
                        flowHandler.postDelayed(connectCheckTask, 60 * 1000);
                    }
                } else {
                    if (SocketConnectionManager.getInstance().isConnected()) {
                        if (toy.isInSetupMode()) {
                            showOnline();
                        } else {
                            AppLog.debug("check 2");
                            ensureProfileThenProceed();
                        }
                    } else {
                        if (!toy.isInSetupMode()) {
                            AppLog.debug("check 3");
                            ensureProfileThenProceed();
                        } else {
                            flowHandler.postDelayed(connectTimeoutTask, 60 * 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Fires 60 seconds after it is queued, either by statusCheckTask or by Retry in the
     * no-internet dialog, and reloads the toy. When searching, only a connected toy finishes here;
     * an unconnected one is left alone. When not searching, with a socket connection a setup-mode
     * toy shows success and any other moves to the next screen. Without a socket, a toy whose
     * isConnected is false goes to the turn-on screen, otherwise the connection error is shown.
     */
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            toy = CharacterManager.getInstance().getCurrentToy();

            if (toy != null) {
                if (searching) {
                    if (toy.isConnected()) {
                        // cached toy found and connected.
                        if (toy.isInSetupMode()) {
                            showOnline();
                        } else {
                            AppLog.debug("check 4");
                            ensureProfileThenProceed();
                        }
                    }
                } else {
                    if (SocketConnectionManager.getInstance().isConnected()) {
                        if (toy.isInSetupMode()) {
                            showOnline();
                        } else {
                            if (faqOpened) {
                                pendingAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.getInstance().navigateToNextScreen(false);
                                    }
                                };
                            } else {
                                MainActivity.getInstance().navigateToNextScreen(false);
                            }
                        }
                    } else {
                        // The deferred version checks isConnected when onExit runs it, not now, so
                        // the toy's state may have changed by then.
                        if (faqOpened) {
                            pendingAction = new Runnable() {
                                @Override
                                public void run() {
                                    if (!toy.isConnected()) {
                                        BleCentralProvider.getInstance().onResume();
                                        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), AnimationType.FORWARD_ANIMATE);
                                    } else {
                                        showConnectionError(false);
                                    }
                                }
                            };
                        } else {
                            if (!toy.isConnected()) {
                                BleCentralProvider.getInstance().onResume();
                                FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), AnimationType.FORWARD_ANIMATE);
                            } else {
                                showConnectionError(false);
                            }
                        }

                    }
                }
            }
        }
    };

    @OnClick(R.id.nextButton)
    public void onNextClicked(View view) {
        if (toy != null) {
            // After success, a setup-mode toy goes to the next setup screen and any other toy to
            // the dashboard. Before success, the button gives up on this attempt: it cancels
            // tasks, drops the socket connection, forgets the toy's BLE device and goes to the
            // turn-on screen. A null toy makes the button do nothing.
            if (connectedShown == true) {
                if (toy.isInSetupMode()) {
                    MainActivity.getInstance().navigateToNextScreen(toy.isInSetupMode());
                } else {
                    MainActivity.getInstance().navigateToDashboard();
                }
            } else {
                // switch to turn toy on screen but clearing toy objects.
                flowHandler.removeCallbacks(connectCheckTask);
                flowHandler.removeCallbacks(connectTimeoutTask);
                flowHandler.removeCallbacksAndMessages(null);
                // the disconnect below is no toy lost for this screen to act on (it would go on to the dashboard)
                NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
                SocketConnectionManager.getInstance().disconnect(null);
                BleCentralProvider.getInstance().forgetDevice(toy.getBleDeviceName());
                BleCentralProvider.getInstance().onResume();
                FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), AnimationType.FORWARD_ANIMATE);
            }
        }
    }

    @OnClick(R.id.faqButton)
    public void onFaqClicked(View view) {
        // The flag is set before navigating, so any result arriving while the FAQ page is up is
        // deferred. This view is passed as the page's exit listener, and its onExit clears the
        // flag.
        faqOpened = true;
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new TermsWebViewScreen("https://support.example/category/toy-help", this), AnimationType.ADD_LEFT_IN_ANIMATE);
    }

    @Override
    public void onExit() {
        faqOpened = false;
        // pendingAction is cleared before the action runs, so it runs at most once.
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null)
            action.run();
    }

    /**
     * Without a profile, it subscribes to kProfilesDownloadedNotification, requests an API token
     * first when none is set, and starts the download; the notification then calls back here. With
     * a profile, it unsubscribes and goes to the dashboard, deferred while the FAQ page is open.
     */
    public void ensureProfileThenProceed() {
        if (toy.getProfile() == null) {
            NotificationCenter.getInstance().addObserver("kProfilesDownloadedNotification", this);
            AppLog.debug("Toy's profile is null, download it first");
            if (TextUtils.isEmpty(toy.getApiToken())) {
                toy.requestApiToken();
            }
            CharacterManager.getInstance().downloadProfile(toy);
        } else {
            AppLog.info("looks like we are good to go now, status %b:%b", toy.isBleConnected(), SocketConnectionManager.getInstance().isConnected());
            NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification", this);
            if (faqOpened) {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getInstance().navigateToDashboard();
                    }
                };
            } else {
                MainActivity.getInstance().navigateToDashboard();
            }
        }
    }

    public void showRandomFunTip() {
        // Adds one tip view to funTipsLayout, chosen by randomInRange(0, maxVal). Cases 0 to 10
        // map in order to the eleven tip views, and a value with no case adds nothing.
        int maxVal = 10;
        // A toy whose app version code is below 372 lowers the upper bound from 10 to 8, which
        // narrows the tips that can be reached.
        if (toy != null && toy.getAppVersionCode() < 372) {
            maxVal = 8;
        }
        int randomNumber = com.draletix.util.AppUtils.randomInRange(0, maxVal);
        AppLog.info("random generated %s", randomNumber);
        switch (randomNumber) {
            case 0:
                FunTipOneView funTipOneView = new FunTipOneView(MainActivity.getInstance());
                funTipsLayout.addView(funTipOneView);
                break;
            case 1:

                FunTipTwoView funTipTwoView = new FunTipTwoView(MainActivity.getInstance());
                funTipsLayout.addView(funTipTwoView);
                break;
            case 2:

                FunTipThreeView funTipThreeView = new FunTipThreeView(MainActivity.getInstance());
                funTipsLayout.addView(funTipThreeView);
                break;
            case 3:

                FunTipFourView funTipFourView = new FunTipFourView(MainActivity.getInstance());
                funTipsLayout.addView(funTipFourView);
                break;
            case 4:

                FunTipFiveView funTipFiveView = new FunTipFiveView(MainActivity.getInstance());
                funTipsLayout.addView(funTipFiveView);
                break;
            case 5:

                FunTipSixView funTipSixView = new FunTipSixView(MainActivity.getInstance());
                funTipsLayout.addView(funTipSixView);
                break;
            case 6:

                FunTipSevenView funTipSevenView = new FunTipSevenView(MainActivity.getInstance());
                funTipsLayout.addView(funTipSevenView);
                break;
            case 7:

                FunTipEightView funTipEightView = new FunTipEightView(MainActivity.getInstance());
                funTipsLayout.addView(funTipEightView);
                break;
            case 8:

                FunTipNineView funTipNineView = new FunTipNineView(MainActivity.getInstance());
                funTipsLayout.addView(funTipNineView);
                break;
            case 9:

                FunTipTenView funTipTenView = new FunTipTenView(MainActivity.getInstance());
                funTipsLayout.addView(funTipTenView);
                break;
            case 10:

                FunTipElevenView funTipElevenView = new FunTipElevenView(MainActivity.getInstance());
                funTipsLayout.addView(funTipElevenView);
                break;

        }
    }

    /**
     * Shows the text for dotsIndex and advances it, wrapping from 3 back to 0. For example, index
     * 2 shows "..", the next run shows "..." and resets to 0. It reposts itself every second until
     * dotsPaused is set, and an exception ends the loop because the repost is then skipped.
     */
    private Runnable dotsTask = new Runnable() {
        @Override
        public void run() {
            try {
                String textValue = null;
                if (dotsIndex == 0) {
                    dotsIndex += 1;
                    textValue = noDots;
                } else if (dotsIndex == 1) {
                    dotsIndex += 1;
                    textValue = oneDot;
                } else if (dotsIndex == 2) {
                    dotsIndex += 1;
                    textValue = twoDots;
                } else if (dotsIndex == 3) {
                    dotsIndex = 0;
                    textValue = threeDots;
                }
                dotsLabel.setText(textValue);
                if (!dotsPaused)
                    dotsHandler.postDelayed(dotsTask, 1000);
            } catch (Exception ex) {
            }
        }
    };

    public void pauseDots() {
        try {
            // Setting the flag also stops a run already in progress from reposting, and
            // removeCallbacks drops the one still queued.
            dotsPaused = true;
            dotsLabel.setVisibility(View.INVISIBLE);
            dotsHandler.removeCallbacks(dotsTask);
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    public void resumeDots() {
        try {
            dotsPaused = false;
            dotsLabel.setVisibility(View.VISIBLE);
            // The first update lands one second later, and dotsIndex carries on from where it
            // stopped rather than resetting.
            dotsHandler.postDelayed(dotsTask, 1000);
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    public void setPrimaryText(String desc, boolean invalidate) {
        // The label text is set either way. invalidate true starts or resumes the dots; false
        // pauses and hides them.
        primaryLabel.setText(desc);
        if (invalidate) {
            resumeDots();
        } else {
            pauseDots();
        }
    }


}
