/*
 * Turns connectivity broadcasts into ConnectivityEvents for one listener. A broadcast or a direct
 * verifyInternetConnection call classifies the active network. OFFLINE is dispatched at once,
 * while Wi-Fi, mobile and UNKNOWN start a background ping that refines the state by whether the
 * server answered. The static checkInProgress flag allows one ping thread at a time across
 * instances, and the static ignoreEvents flag suppresses checks and dispatches. Listeners are
 * called on the main thread.
 */
package com.draletix.wifi.networkevents.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.draletix.util.AppLog;
import com.draletix.wifi.networkevents.NetworkEventsMonitor;
import com.draletix.wifi.networkevents.NetworkState;
import com.draletix.wifi.networkevents.NetworkUtils;
import com.draletix.wifi.networkevents.events.ConnectivityEvent;

public final class NetworkConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Public and set from outside; while true, both verification and dispatch do nothing.
     */
    public static boolean ignoreEvents = false;

    /**
     * Volatile so the ping thread's reset in finally is seen elsewhere; it is claimed under the
     * class lock in notifyNetworkState.
     */
    private static volatile boolean checkInProgress = false;
    private NetworkEventsMonitor.ConnectivityListener listener;

    Context context;

    public NetworkConnectionChangeReceiver(NetworkEventsMonitor.ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only CONNECTIVITY_ACTION triggers a check; the registered Wi-Fi state action is filtered
        // out here.
        if (!intent.getAction().equals("android.net.wifi.STATE_CHANGE")
                && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            AppLog.error("WIFI: %s event", intent.getAction());
            verifyInternetConnection(context);
        }
    }

    public void verifyInternetConnection(Context context) {
        // This unlocked read can let two callers through; notifyNetworkState re-checks under the
        // class lock.
        if (!ignoreEvents && !checkInProgress) {
            AppLog.error("WIFI: verifyInternetConnection");
            this.context = context;
            final NetworkState networkStatus = NetworkUtils.getNetworkType(context);

            if (networkStatus.equals(NetworkState.UNKNOWN)) {
                notifyNetworkState(networkStatus);
            } else if (networkStatus.equals(NetworkState.WIFI_CONNECTED)) {
                notifyNetworkState(networkStatus);
            } else if (networkStatus.equals(NetworkState.MOBILE_CONNECTED)) {
                notifyNetworkState(networkStatus);
            } else if (networkStatus.equals(NetworkState.OFFLINE)) {
                dispatchEvent(new ConnectivityEvent(networkStatus));
            }
        }
        else {
            AppLog.error("WIFI: ignoring network change event %b %b", ignoreEvents, checkInProgress);
        }
    }

    /**
     * Claims the single check slot under the class lock; a caller finding it taken returns with no
     * ping or event. The winning thread pings, maps the result and dispatches, then frees the slot
     * in finally even if an exception was thrown.
     */
    public void notifyNetworkState(final NetworkState networkState) {

        AppLog.debug("Network Status = " + networkState);
        boolean startCheck;
        synchronized (NetworkConnectionChangeReceiver.class) {
            startCheck = !checkInProgress;
            checkInProgress = true;
        }
        if (startCheck) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long startTime = System.currentTimeMillis();
                        boolean status = NetworkUtils.pingServer();
                        // One retry after 2 s, only if the first ping failed within 6 s: a failure
                        // after 1 s retries, one after 10 s does not.
                        if (!status && System.currentTimeMillis() - startTime < 6000) {
                            Thread.sleep(2000);
                            status = NetworkUtils.pingServer();
                        }
                        AppLog.error("Ping Status: %b Time: %d", status, System.currentTimeMillis() - startTime);
                        NetworkState newState;
                        // Mobile success keeps MOBILE_CONNECTED; every other start state, UNKNOWN
                        // included, maps to a Wi-Fi variant.
                        if (networkState.equals(NetworkState.MOBILE_CONNECTED)) {
                            newState = status ? NetworkState.MOBILE_CONNECTED : NetworkState.MOBILE_CONNECTED_HAS_NO_INTERNET;
                        } else {
                            newState = status ? NetworkState.WIFI_CONNECTED_HAS_INTERNET : NetworkState.WIFI_CONNECTED_HAS_NO_INTERNET;
                        }
                        final NetworkState finalState = newState;

                        ConnectivityEvent connectivityEvent = new ConnectivityEvent(finalState);
                        dispatchEvent(connectivityEvent);

                    } catch (Exception ex) {
                        AppLog.warn(ex);
                    } finally {
                        checkInProgress = false;
                    }
                }
            }).start();
        }
    }

    /**
     * ignoreEvents is checked when dispatching, not when a posted runnable later runs.
     */
    public synchronized void dispatchEvent(final ConnectivityEvent connectivityEvent) {

        if (!ignoreEvents) {
            if (Looper.myLooper() == Looper.getMainLooper())
                this.listener.onConnectivityChanged(connectivityEvent);
            else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectivityChanged(connectivityEvent);
                    }
                });
            }
        }
    }

    /**
     * True while a ping thread holds the check slot.
     */
    public static boolean isPingInProgress() {
        return checkInProgress;
    }
}
