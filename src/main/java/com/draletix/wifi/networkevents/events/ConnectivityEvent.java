/*
 * Immutable wrapper for one NetworkState, logged at debug level on creation; a null status throws
 * NullPointerException in the constructor's log call.
 */
package com.draletix.wifi.networkevents.events;

import com.draletix.util.AppLog;
import com.draletix.wifi.networkevents.NetworkState;

/**
 * POJO class for holding the connectivity status events.
 */

public final class ConnectivityEvent {

    private final NetworkState status;

    public ConnectivityEvent(NetworkState status) {
        this.status = status;

        AppLog.debug(String.format("ConnectivityChanged: %s", status.toString()));
    }

    public NetworkState getStatus() {
        return status;
    }
}
