/*
 * Shows the Wi-Fi networks a connected toy reports, plus a trailing OTHER NETWORK row, and drives
 * a request for the toy to join the chosen one. Attaching reads the mode from the current
 * NetworksListScreen, subscribes to NotificationCenter keys, asks the toy for its SSIDs and arms
 * poll or setup-screen timers on a main-looper handler; detaching and onFlowHidden cancel them.
 * Notifications carry results back: SSID updates rebuild the list through updateNetworks, and the
 * connection-result keys, added by subscribeConnectionEvents when onNetworkSelected starts an
 * attempt, end it. connectionState and pendingNetwork track that attempt across the handlers and
 * timeout runnables.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.NotificationCenter;
import com.draletix.Preferences;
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
import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v3.screens.ConnectingScreen;
import com.draletix.mobile.ui.v3.screens.NetworkSettingsScreen;
import com.draletix.mobile.ui.v3.screens.NetworksListScreen;
import com.draletix.mobile.ui.v3.screens.OtherNetworkSettingsScreen;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.draletix.wifi.WifiConnectionManager;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All delayed work goes through handler, which is bound to the main looper, so the runnables run
 * on the UI thread; updateNetworks separately hops to the main thread for its adapter refresh.
 */
@SuppressLint("NewApi")
public class NetworksListView extends AutoRelativeLayout implements SwipeRefreshLayout.OnRefreshListener, NotificationCenter.NotificationObserver, FlowPage, NetworkSettingsView.NetworkSelectionListener {
    @Bind(R.id.wifiSetupLabel)
    CustomTextView wifiSetupLabel;
    @Bind(R.id.wifiSetupDescLabel)
    CustomTextView wifiSetupDescLabel;
    @Bind(R.id.macLabel)
    CustomTextView macLabel;
    @Bind(R.id.networksList)
    ListView networksList;
    @Bind(R.id.backButton)
    ImageButton backButton;

    @Bind(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    /**
     * The current toy, re-read from CharacterManager on attach, on ConnectedToNetwork, in
     * onNetworkSelected and in every timeout and poll runnable.
     */
    private ToyDevice toyNetwork;
    /**
     * Rows for real networks only; the adapter adds the OTHER NETWORK row after them. Null until
     * initViews, then replaced whole by each updateNetworks call rather than edited in place.
     */
    private ArrayList<WifiConnectionManager.WifiNetwork> networks;
    /**
     * Supplied by the screen; set busy when an attempt starts and released on each end path:
     * success, failure, no internet, either timeout, or the page being hidden.
     */
    private BusyListener busyListener;
    /**
     * Copied from the screen on each attach. When true the back button shows, back navigation is
     * allowed and open networks go through onNetworkSelected; otherwise open networks are sent
     * straight to the toy and success advances to the next screen.
     */
    private boolean bleMode = false;
    /**
     * Public and kept across attaches: the first attach requests SSIDs and runs initViews, later
     * attaches skip both and keep the existing list.
     */
    public boolean initialized = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The saved custom network from preferences, or null when absent or its SSID is empty;
     * appended to the list only when the scan lacks its SSID.
     */
    private WifiConnectionManager.WifiNetwork otherNetwork;
    /**
     * Target of the in-flight attempt, set at the end of onNetworkSelected and cleared when it
     * succeeds, fails or times out; on success its SSID fills an empty toy status.
     */
    private WifiConnectionManager.WifiNetwork pendingNetwork;

    /**
     * Reused on every save; the parent's state is stored under this class's name, the same key
     * onRestoreInstanceState reads back.
     */
    Bundle savedState = new Bundle();

    public NetworksListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns on state saving for this view; the framework still saves only views that have an
        // id.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) return;

        // Binding on every attach pairs with the unbind in onDetachedFromWindow, which sets the
        // view fields to null while detached.
        ButterKnife.bind(this);
        // Precondition: the current path must be a NetworksListScreen, or this cast throws.
        NetworksListScreen settingsScreen2 = ((NetworksListScreen) Path.getPath(getContext()));
        bleMode = settingsScreen2.getEnabled();
        busyListener = settingsScreen2.getSelectedItem();

        // Each key added here is removed in onDetachedFromWindow; the connection-result keys are
        // handled separately by subscribeConnectionEvents.
        NotificationCenter.getInstance().addObserver("ONUN", this);
        NotificationCenter.getInstance().addObserver("NetworkSSIDsUpdated", this);
        NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);
        // connectionState outlives detachment, so an attempt started before a detach gets its
        // result notifications again once reattached.
        if (connectionState == ConnectionState.STARTED) {
            subscribeConnectionEvents();
        }

        refreshLayout.setOnRefreshListener(this);

        toyNetwork = CharacterManager.getInstance().getCurrentToy();
        if (toyNetwork != null) {
            BleCentralProvider.getInstance().connectDevice(toyNetwork.getBleDeviceName(), true);
        }
        // When isConnected is true, the list is requested only on the first attach. The spinner
        // appears after 500 ms, and a poll after 15 s covers a reply that never comes.
        if (toyNetwork != null && toyNetwork.isConnected()) {

            if(!initialized) {
                toyNetwork.requestNetworkSsids();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshLayoutState(true);
                    }
                }, 500);
            }
            // Unlike the request and spinner, the poll is armed on every attach while connected,
            // not only the first; it retries each 15 s until the toy's settings array is non-null.
            handler.postDelayed(pollNetworksRunnable, 15000L);


        } else if (!bleMode) {
            // Not connected and in onboarding: after 10 s the setup screen opens, unless an SSID
            // update or a connection notification for this toy cancels it first.
            handler.postDelayed(showSetupScreenRunnable, 10000L);
        }

        if (!initialized) {
            // Runs after ButterKnife.bind and after toyNetwork is read, both of which initViews
            // depends on.
            initViews();
            initialized = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ButterKnife.unbind(this);
        // Only these two timers are cancelled here; connectTimeoutRunnable and toyNotFoundRunnable
        // are cancelled in onFlowHidden or when an attempt ends.
        handler.removeCallbacks(showSetupScreenRunnable);
        handler.removeCallbacks(pollNetworksRunnable);
        NotificationCenter.getInstance().removeObserver("ONUN", this);
        NotificationCenter.getInstance().removeObserver("NetworkSSIDsUpdated", this);
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
        unsubscribeConnectionEvents();
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();

        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());

        return savedState;
    }

    /**
     * Runs once per view instance. Sets fonts, starts with an empty list so the adapter shows just
     * the OTHER NETWORK row, installs the click routing, and sets the back button and MAC label
     * for the current mode and toy.
     */
    public void initViews() {
        wifiSetupLabel.setTypeface(Fonts.getTypeface(Fonts.TITLE_FONT));
        wifiSetupDescLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        macLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));

        WifiConnectionManager.getInstance();
        networks = new ArrayList<WifiConnectionManager.WifiNetwork>();

        loadOtherNetwork();

        // Divider height is AutoUtils' scaling of 30 design units to the screen width.
        networksList.setDividerHeight(AutoUtils.getPercentWidthSize(30));
        networksList.setAdapter(networksAdapter);
        networksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Real rows are 0 to size-1 and the extra row sits at size: with 3 networks, rows
                // 0 to 2 select a network and row 3 opens the custom network screen.
                if (networks != null && position != networks.size()) {



                    WifiConnectionManager.WifiNetwork network = networks.get(position);
                    // Looks up a remembered password by SSID and writes it onto the list's own
                    // object, so the network passed on carries it.
                    network.password = Preferences.getString(network.SSID);

                    // Identity, not SSID, comparison: only the otherNetwork instance that
                    // updateNetworks appended matches, and it reopens the custom settings screen.
                    if (otherNetwork != null && otherNetwork == network) {

                        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(
                                new OtherNetworkSettingsScreen(otherNetwork, bleMode, NetworksListView.this), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);

                    } else {

                        // Secured networks need a password first; the settings screen is handed
                        // this view as its NetworkSelectionListener.
                        if (isSecure(network)) {
                            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(
                                    new NetworkSettingsScreen(network, bleMode, NetworksListView.this), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
                        } else {
                            // An open network is remembered with an empty password under the SSID
                            // and PWD keys; a connection failure (NCFN) removes both.
                            if(toyNetwork != null) {
                                Preferences.putString("SSID", network.SSID);
                                Preferences.putString("PWD", "");
                            }
                            if (bleMode) {
                                // BLE mode rebuilds the network from its SSID and goes through
                                // onNetworkSelected, which adds the busy state, result
                                // subscriptions and timeout.
                                WifiConnectionManager.WifiNetwork newNetwork = new WifiConnectionManager.WifiNetwork(network.SSID, "", "", "4");
                                onNetworkSelected(newNetwork);
                                return;
                            }
                            // Onboarding path: sends the SSID with a null password and moves
                            // straight to ConnectingScreen; no timeout or result subscription is
                            // set up here.
                            ToyMessageHandler.getInstance().connectToSsid(toyNetwork, network.SSID, null);
                            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new ConnectingScreen(network, bleMode, false)), FlowManager.AnimationType.FORWARD_ANIMATE);
                        }
                    }
                } else {
                    // Reached for the extra row; otherNetwork may be null, and the screen then
                    // gets null.
                    FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(
                            new OtherNetworkSettingsScreen(otherNetwork, bleMode, NetworksListView.this), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
                }
            }
        });

        if (bleMode) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        // The MAC line is hidden when there is no toy or it has no MAC yet; the SSID update
        // handler repeats this once the toy reports.
        String macAddress = toyNetwork == null ? null : toyNetwork.getMacAddress();
        if(TextUtils.isEmpty(macAddress)) {
            macLabel.setVisibility(GONE);
        } else{
            macLabel.setVisibility(VISIBLE);
            macLabel.setText(String.format("Spider-Man's MAC Address: %s", macAddress));
        }
    }

    private void loadOtherNetwork() {
        otherNetwork = (WifiConnectionManager.WifiNetwork) Preferences.getObject("OTHERNETWORKKEY", (Type) WifiConnectionManager.WifiNetwork.class);
        // A stored network with an empty SSID counts as none.
        if (otherNetwork!=null&&TextUtils.isEmpty(otherNetwork.SSID)) {
            otherNetwork = null;
        }
    }

    // The last row is always the "OTHER NETWORK" entry
    private BaseAdapter networksAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // One row per network plus the extra row: 3 networks give 4 rows, and an empty or null
            // list gives just the extra row.
            return (networks != null && networks.size() > 0) ? networks.size() + 1 : 1;
        }

        @Override
        public Object getItem(int position) {
            // The click handler indexes networks directly rather than asking the adapter for items
            // or ids.
            return null;
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is a NetworkItemView, so a recycled view can be cast and reused.
            NetworkItemView networkItem = (NetworkItemView) convertView;
            if (networkItem == null) {
                networkItem = new NetworkItemView(MainActivity.getInstance());
            }

            if (networks == null || position==networks.size()) {
                // The extra row passes the toy's connection status only when a toy is set.
                networkItem.setNetwork("OTHER NETWORK", null, true, "4",toyNetwork==null?null:toyNetwork.getConnectionStatus());
            } else {
                if (networks != null && networks.size() > 0) {
                    WifiConnectionManager.WifiNetwork network = networks.get(position);
                    // Real rows require toyNetwork to be non-null, as its status is read directly
                    // here.
                    networkItem.setNetwork(network.SSID, network.capabilities, false, network.maxAttempts, toyNetwork.getConnectionStatus());
                }
            }

            AppLog.debug("get view for position "+position);
            return networkItem;
        }
    };

    public boolean isSecure(WifiConnectionManager.WifiNetwork network) {
        // Empty or missing capabilities count as open; otherwise WifiConnectionManager decides.
        return !TextUtils.isEmpty(network.capabilities) && WifiConnectionManager.isSecuredCapabilities(network.capabilities);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle data = (Bundle) state;
            // Unwraps the bundle written by onSaveInstanceState so the parent sees its own state;
            // any other Parcelable is passed through unchanged.
            state = data.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves and restores only this view's own state, so child views such as the list keep
        // nothing from the hierarchy's saved state.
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
    public void onFlowShown() {

    }

    @Override
    public void onFlowHidden() {
        // Leaving the page releases the busy state and cancels all four timers, which also stops
        // an attempt's timeout.
        if (busyListener != null) {
            busyListener.setBusy(false);
        }
        handler.removeCallbacks(connectTimeoutRunnable);
        handler.removeCallbacks(toyNotFoundRunnable);
        handler.removeCallbacks(showSetupScreenRunnable);
        handler.removeCallbacks(pollNetworksRunnable);

    }

    @Override
    public boolean allowsBackNavigation() {
        // Back is allowed only in BLE mode, matching the back button's visibility.
        return bleMode;
    }

    /**
     * Rebuilds the list from the toy's JSON array, whose items carry SSID, NS and WSS. Parameters
     * shadow the fields of the same names, so clearing otherNetwork here affects only the local
     * copy. Example: scan [A, B] with saved B gives [A, B], while saved C gives [A, B, C].
     */
    private void updateNetworks(JSONArray networksList, WifiConnectionManager.WifiNetwork otherNetwork) {
        networks = new ArrayList<>();
        if (networksList != null && networksList.length() > 0) {
            for (int i = 0; i < networksList.length(); i++) {
                try {
                    JSONObject object = networksList.getJSONObject(i);
                    String ssid = object.optString("SSID");
                    // Entries without an SSID are skipped, and a malformed entry drops only
                    // itself.
                    if (!TextUtils.isEmpty(ssid)) {
                        String capability = object.optString("NS");
                        String strength = object.optString("WSS");

                        WifiConnectionManager.WifiNetwork network = new WifiConnectionManager.WifiNetwork(ssid, null, capability, strength);
                        networks.add(network);
                        if (otherNetwork != null) {
                            if (otherNetwork.SSID != null && network.SSID.equals(otherNetwork.SSID)) {
                                otherNetwork = null;
                            }
                        }
                    }
                } catch (JSONException e) {
                    AppLog.warn(e);
                }
            }
        }

        if (otherNetwork != null) {
            networks.add(otherNetwork);
        }

        // The spinner stop and adapter refresh run on the main thread; the new list is already in
        // place when they run.
        Application.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if(refreshLayout.isRefreshing()) {
                        setRefreshLayoutState(false);
                    }
                    networksAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                }
            }
        });
    }


    @Override
    public void handleNotification(String key, Object... args) {
        try {
            if(key.equals("ONUN")) {
                // Re-reads the saved custom network and rebuilds the list from the toy's current
                // settings.
                reloadNetworks();
            } else if(key.equals("ConnectedToNetwork")) {
                // The toy joined a network: the toy-not-found timer gives way to a 60 s connect
                // timeout while the socket connects.
                handler.removeCallbacks(toyNotFoundRunnable);

                handler.postDelayed(connectTimeoutRunnable, 60000L);

                toyNetwork = CharacterManager.getInstance().getCurrentToy();
                SocketConnectionManager.getInstance().connect();
            } else if(key.equals("NetworkSSIDsUpdated")) {
                // A reply arrived, so the setup-screen and poll timers stop before it is checked;
                // only updates for the current toy are used.
                handler.removeCallbacks(showSetupScreenRunnable);
                handler.removeCallbacks(pollNetworksRunnable);

                if(args.length > 0) {
                    ToyDevice device = (ToyDevice) args[0];
                    if (toyNetwork != null && device != null && device.equals(toyNetwork)) {
                        if (toyNetwork.getSettingsArray() == null || toyNetwork.getSettingsArray().length() == 0) {
                            // An empty or null list triggers another request; no poll is rearmed,
                            // so the next update notification is awaited.
                            device.requestNetworkSsids();

                        } else {
                            setRefreshLayoutState(false);
                            connectionState = ConnectionState.SSIDS_RECIEVED;
                            String macAddress = toyNetwork.getMacAddress();
                            if(TextUtils.isEmpty(macAddress)) {
                                macLabel.setVisibility(GONE);
                            } else{
                                macLabel.setVisibility(VISIBLE);
                                macLabel.setText(String.format("Spider-Man's MAC Address: %s", macAddress));
                            }

                            updateNetworks(device.getSettingsArray(), otherNetwork);
                        }
                    }
                }
            } else if (key.equals("ToyConnectedNotification")) {
                if(args.length > 0) {
                    ToyDevice device = (ToyDevice) args[0];
                    if (toyNetwork != null && device != null && device.equals(toyNetwork)) {

                        handler.removeCallbacks(showSetupScreenRunnable);
                        if (device.isConnected()) {

                            AppLog.error("WIFI: Check: %b", SocketConnectionManager.getInstance().isConnected());

                            // Before any list arrived, a reconnection starts the SSID request and
                            // poll and releases busy. Any other state, including SSIDS_RECIEVED
                            // with no attempt, falls through to the completion check below.
                            if (connectionState == ConnectionState.SSIDS_NOT_RECIEVED) {
                                device.requestNetworkSsids();
                                handler.postDelayed(pollNetworksRunnable, 15000L);

                                if (busyListener != null) {
                                    busyListener.setBusy(false);
                                }

                            } else {
                                handler.removeCallbacks(pollNetworksRunnable);
                                toyNetwork.setAnimating(false);

                                // Completion needs the socket connected; otherwise nothing more
                                // happens here and the connect timeout keeps running.
                                if (SocketConnectionManager.getInstance().isConnected()) {
                                    handler.removeCallbacks(connectTimeoutRunnable);
                                    if (pendingNetwork != null) {
                                        AppLog.debug("WIFI: Finally connected to %s", pendingNetwork.SSID);
                                    }

                                    // Success: BLE is paused, the attempt state is cleared, and
                                    // the pending SSID is written to the toy's status if it was
                                    // still empty.
                                    BleCentralProvider.getInstance().onPause();

                                    connectionState = ConnectionState.IDLE;

                                    unsubscribeConnectionEvents();

                                    if (TextUtils.isEmpty(toyNetwork.getConnectionStatus()) && pendingNetwork != null) {
                                        AppLog.debug("WIFI: some how character's selected ssid was still set to null, now setting %s", pendingNetwork.SSID);
                                        toyNetwork.setConnectionStatus(pendingNetwork.SSID);
                                    }

                                    if (busyListener != null) {
                                        busyListener.setBusy(false);
                                    }

                                    MainActivity.setUserInteractionEnabled(true, null);

                                    // BLE mode leaves the page only if an attempt was pending;
                                    // onboarding advances to the next screen even when none was.
                                    if (bleMode) {
                                        AppLog.info("WIFI: move back to settings");
                                        if (pendingNetwork != null) {
                                            pendingNetwork = null;
                                            this.onBackButtonClicked();
                                        }
                                    } else {
                                        AppLog.info("WIFI: Already on socket, so we can skip this in on-boarding flow");
                                        pendingNetwork = null;
                                        MainActivity.getInstance().navigateToNextScreen(false);
                                    }
                                }
                            }
                        } else {
                            // Toy lost: onboarding stops polling and arms the setup screen for 60
                            // s; BLE mode calls BleCentralProvider.onResume instead.
                            if (!bleMode) {
                                handler.removeCallbacks(pollNetworksRunnable);
                                handler.postDelayed(showSetupScreenRunnable, 60000L);
                            } else {
                                AppLog.info("try to connect over ble as well");
                                BleCentralProvider.getInstance().onResume();
                            }
                        }
                    }
                }
            } else if (key.equals("NWIN")) {
                // The toy joined but has no internet: the attempt ends, the toy's status is
                // cleared and the user chooses to retry or change network.
                handler.removeCallbacks(connectTimeoutRunnable);
                connectionState = ConnectionState.IDLE;
                unsubscribeConnectionEvents();
                AppLog.error("WIFI: %s is connected but internet is not reachable", pendingNetwork.SSID);

                MainActivity.setUserInteractionEnabled(true, null);
                toyNetwork.setConnectionStatus(null);

                if (busyListener != null) {
                    busyListener.setBusy(false);
                }

                new ConfirmDialog(getResources().getString(R.string.network_without_internet_msg), new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        // Retry keeps pendingNetwork, re-subscribes to results, asks the toy to
                        // test reachability and arms a 90 s timeout.
                        MainActivity.setUserInteractionEnabled(false, "Please wait...");
                        subscribeConnectionEvents();
                        toyNetwork.testInternetReachability();
                        handler.postDelayed(connectTimeoutRunnable, 90000L);
                    }

                    @Override
                    public void onNegativeClick() {
                        // Change and dismiss both drop the attempt, remove the toy's Wi-Fi
                        // networks and rebuild the list.
                        pendingNetwork = null;
                        toyNetwork.removeAllWifiNetworks();
                        updateNetworks(toyNetwork.getSettingsArray(), otherNetwork);
                    }

                    @Override
                    public void onDismissed() {
                        pendingNetwork = null;
                        toyNetwork.removeAllWifiNetworks();
                        updateNetworks(toyNetwork.getSettingsArray(), otherNetwork);
                    }

                }, getResources().getString(R.string.retry), getResources().getString(R.string.change), true).show();

            } else if (key.equals("NCFN")) {
                if (busyListener != null) {
                    busyListener.setBusy(false);
                }
                AppLog.error("WIFI: Unable to connect to %s", pendingNetwork.SSID);
                connectionState = ConnectionState.IDLE;
                unsubscribeConnectionEvents();

                MainActivity.setUserInteractionEnabled(true, null);
                boolean authFailure = false;
                // args[0] must be a JSON string whose NF field is an index into
                // LoginFailureReason; a non-numeric or out-of-range value throws, is logged, and
                // the failure is reported as generic.
                if(args.length > 0) {
                    try {
                        AppLog.info("WIFI: check if auth failure is the reason");
                        JSONObject msg = new JSONObject((String)args[0]);

                        String reasonCode = msg.optString("NF");

                        if (!TextUtils.isEmpty(reasonCode)) {
                            int code = Integer.parseInt(reasonCode);

                            if (ToyMessenger.LoginFailureReason.values()[code] == ToyMessenger.LoginFailureReason.AUTH_FAILURE) {
                                AppLog.info("WIFI: failed due to wrong password");
                                authFailure = true;
                            }
                        }
                    } catch (Exception e) {
                        AppLog.error(e);
                    }
                }

                // authFailure picks between the incorrect-password and generic messages.
                String title = authFailure ? "Incorrect Password" : "Error";
                String desc = !authFailure ? getResources().getString(R.string.network_connection_failed_msg) : getResources().getString(R.string.network_connection_auth_failed_msg);
                AppUtils.showConfirmDialog(title, desc, null, getResources().getString(R.string.ok), null);
                pendingNetwork = null;
                // The toy's status is cleared and the saved SSID and PWD are removed, so the
                // failed choice is not kept.
                toyNetwork.setConnectionStatus(null);

                updateNetworks(toyNetwork.getSettingsArray(), otherNetwork);

                Preferences.remove("SSID");
                Preferences.remove("PWD");
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }


    }

    /**
     * Requires toyNetwork to be set, as its settings array is read directly.
     */
    private void reloadNetworks() {
        loadOtherNetwork();
        updateNetworks(toyNetwork.getSettingsArray(), otherNetwork);
    }

    /**
     * Bound both by this annotation and by the generated binder; also called after a successful
     * BLE-mode attempt.
     */
    @OnClick(R.id.backButton)
    public void onBackButtonClicked() {
        FlowManager.getFlowManager(MainActivity.getInstance()).goBack(
                FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    /**
     * Starts at SSIDS_NOT_RECIEVED, becomes SSIDS_RECIEVED when a list is taken, STARTED while an
     * attempt runs and IDLE once one ends.
     */
    private ConnectionState connectionState = ConnectionState.SSIDS_NOT_RECIEVED;

    @Override
    public void onNetworkSelected(WifiConnectionManager.WifiNetwork network) {

        toyNetwork = CharacterManager.getInstance().getCurrentToy();

        if (network.SSID.equals(toyNetwork.getConnectionStatus())) {
            AppUtils.showConfirmDialog("", String.format("%s %s.", getResources().getString(R.string.spidy_already_connected_to_msg), network.SSID), null, getResources().getString(R.string.ok), null);
            return;
        }
        if (busyListener != null) {
            busyListener.setBusy(true);
        }

        // The socket is dropped before the toy is told to switch networks.
        SocketConnectionManager.getInstance().disconnect(null);

        // With BLE up, the SSID and password are sent now under a 90 s timeout; otherwise the toy
        // is animated, BLE resumed, and toyNotFoundRunnable fires after 90 s unless
        // ConnectedToNetwork replaces it.
        if (toyNetwork.isBleConnected()) {
            handler.postDelayed(connectTimeoutRunnable, 90000L);
            ToyMessageHandler.getInstance().connectToSsid(toyNetwork, network.SSID, network.password);
        } else {
            toyNetwork.setAnimating(true);
            BleCentralProvider.getInstance().onResume();
            handler.postDelayed(toyNotFoundRunnable, 90000L);
        }

        // User input stays blocked until a result or timeout path re-enables it.
        MainActivity.setUserInteractionEnabled(false, "Please wait...");

        subscribeConnectionEvents();

        // STARTED lets a reattached view resubscribe, and pendingNetwork names the network for the
        // result handlers.
        connectionState = ConnectionState.STARTED;
        pendingNetwork = network;
    }

    /**
     * Fires 90 s after an attempt began without BLE. If the toy connected meanwhile it does
     * nothing; otherwise it reports the toy missing, ends the attempt, and on the executor
     * unsubscribes and reconnects the socket.
     */
    private Runnable toyNotFoundRunnable = new Runnable() {
        @Override
        public void run() {
            toyNetwork = CharacterManager.getInstance().getCurrentToy();
            toyNetwork.setAnimating(false);

            if (!toyNetwork.isConnected()) {
                String title = "Error";
                String desc = getResources().getString(R.string.spidy_not_found_msg);
                AppUtils.showConfirmDialog(title, desc, null, getResources().getString(R.string.ok), null);

                MainActivity.setUserInteractionEnabled(true, null);
                if (busyListener != null) {
                    busyListener.setBusy(false);
                }
                connectionState = ConnectionState.IDLE;
                pendingNetwork = null;

                Application.getInstance().runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        NetworksListView.this.unsubscribeConnectionEvents();
                        SocketConnectionManager.getInstance().connect();
                    }
                });
            }
        }
    };

    /**
     * Fires when the toy did not finish within 60 or 90 s; unlike toyNotFoundRunnable it reports
     * the timeout unconditionally, then resets the attempt and reconnects the socket on the
     * executor.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            toyNetwork = CharacterManager.getInstance().getCurrentToy();
            String title = "Error";
            String desc = NetworksListView.this.getResources().getString(R.string.spidy_wifi_connection_timeout_msg);
            AppUtils.showConfirmDialog(title, desc, null, getResources().getString(R.string.ok), null);

            MainActivity.setUserInteractionEnabled(true, null);
            if (busyListener != null) {
                busyListener.setBusy(false);
            }
            connectionState = ConnectionState.IDLE;
            pendingNetwork = null;

            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    NetworksListView.this.unsubscribeConnectionEvents();
                    SocketConnectionManager.getInstance().connect();
                }
            });
        }
    };

    /**
     * Adds the three result keys handled in handleNotification; unsubscribeConnectionEvents
     * removes the same three.
     */
    public void subscribeConnectionEvents() {
        NotificationCenter.getInstance().addObserver("NWIN", this);
        NotificationCenter.getInstance().addObserver("NCFN", this);
        NotificationCenter.getInstance().addObserver("ConnectedToNetwork", this);
    }

    public void unsubscribeConnectionEvents() {
        NotificationCenter.getInstance().removeObserver("NWIN", this);
        NotificationCenter.getInstance().removeObserver("NCFN", this);
        NotificationCenter.getInstance().removeObserver("ConnectedToNetwork", this);
    }

    /**
     * Resumes BLE and opens the screen asking the user to turn on the toy; armed 10 s after an
     * unconnected attach or 60 s after a disconnect in onboarding.
     */
    private Runnable showSetupScreenRunnable = new Runnable() {
        @Override
        public void run() {
            BleCentralProvider.getInstance().onResume();
            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
        }
    };

    @Override
    public void onRefresh() {
        if (toyNetwork!=null&&toyNetwork.isConnected()) {
            AppLog.info("WIFI: Refreshing networks list");
            toyNetwork.requestNetworkSsids();
            handler.postDelayed(pollNetworksRunnable, 15000L);
        } else {
            AppLog.info("WIFI: Toy not connected");
            setRefreshLayoutState(false);
        }
    }

    /**
     * States of the SSID fetch and of a connection attempt, kept in connectionState.
     */
    public enum ConnectionState {
        SSIDS_NOT_RECIEVED,
        SSIDS_RECIEVED,
        IDLE,
        STARTED,
        SENT
    }

    private Runnable pollNetworksRunnable = new Runnable() {
        @Override
        public void run() {
                // Re-reads the toy; if it is not connected the poll stops without rescheduling.
                toyNetwork = CharacterManager.getInstance().getCurrentToy();
                if (toyNetwork != null && toyNetwork.isConnected()) {

                    // Only a null array counts as missing here, so an empty array ends polling
                    // with an empty list, unlike the SSID update handler, which re-requests on
                    // empty.
                    if (toyNetwork.getSettingsArray() == null) {
                        AppLog.info("WIFI: Could not get networks list in time, retry.");
                        toyNetwork.requestNetworkSsids();
                        // Reschedules itself every 15 s until an array appears, the toy
                        // disconnects, or a removeCallbacks cancels it.
                        handler.postDelayed(pollNetworksRunnable, 15000L);
                        if (!refreshLayout.isRefreshing()) {
                            setRefreshLayoutState(true);
                        }
                    } else {
                        AppLog.info("WIFI: already received networks list");
                        setRefreshLayoutState(false);
                        connectionState = ConnectionState.SSIDS_RECIEVED;
                        updateNetworks(toyNetwork.getSettingsArray(), otherNetwork);
                    }
                }
        }
    };

    /**
     * Always posts to the main-looper handler, even on the main thread, so the change applies
     * later; an exception, such as from refreshLayout set null by unbind, is logged.
     */
    public void setRefreshLayoutState(final boolean refreshing)
    {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppLog.debug("WIFI: setRefreshLayoutState %b", refreshing);
                        refreshLayout.setRefreshing(refreshing);
                    } catch (Exception ex) {
                        AppLog.error(ex);
                    }
                }
            });
        } catch (Exception ex) {
            AppLog.warn(ex);
        }
    }

    /**
     * Supplied by NetworksListScreen; receives setBusy(true) when an attempt starts and
     * setBusy(false) when it ends.
     */
    public interface BusyListener {
        public void setBusy(boolean busy);
    }
}
