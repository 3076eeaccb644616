/*
 * Process-wide singleton linking a connectivity listener to a broadcast receiver. start must run
 * first: it checks and stores the context and listener and builds the receiver. register,
 * unregister and checkConnectivity then use these, and before start they throw
 * NullPointerException.
 */
package com.draletix.wifi.networkevents;

import android.content.Context;
import android.content.IntentFilter;

import com.draletix.wifi.networkevents.events.ConnectivityEvent;
import com.draletix.wifi.networkevents.receiver.NetworkConnectionChangeReceiver;

public final class NetworkEventsMonitor {

    private static NetworkEventsMonitor INSTANCE = new NetworkEventsMonitor();

    private Preconditions preconditions;
    private NetworkConnectionChangeReceiver receiver;
    private Context context;
    private ConnectivityListener listener;

    private NetworkEventsMonitor() {
    }

    public static NetworkEventsMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * A null argument throws IllegalArgumentException before context, listener or receiver change.
     */
    public void start(Context context, ConnectivityListener eventsListener) {
        this.preconditions = new Preconditions();
        preconditions.checkArgumentNotNull(context, "context == null");
        preconditions.checkArgumentNotNull(eventsListener, "eventsListener == null");
        this.context = context;
        this.listener = eventsListener;
        this.receiver = new NetworkConnectionChangeReceiver(listener);
    }

    /**
     * Listens for connectivity and Wi-Fi state broadcasts; pair with unregister on the same
     * context.
     */
    public void register() {
        registerFilters(context);
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Runs the receiver's check directly, without waiting for a broadcast.
     */
    public void checkConnectivity() {
        receiver.verifyInternetConnection(context);
    }

    private void registerFilters(Context context) {
        IntentFilter networkStatusBroadcastIntentFilter = new IntentFilter();
        networkStatusBroadcastIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkStatusBroadcastIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
        context.registerReceiver(receiver, networkStatusBroadcastIntentFilter);
    }

    /**
     * Connectivity listener interface
     */
    public interface ConnectivityListener {
        public void onConnectivityChanged(ConnectivityEvent connectivityEvent);
    }

}
