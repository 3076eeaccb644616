/*
 * Holds constants for the connectivity package: a log tag, the action and extra key of the
 * internet-state broadcast, a check URL and a 10-second server timeout.
 */
package com.draletix.wifi.networkevents;

public final class NetworkEventsConstants {

    // Logging general information
    public static final String TAG = "NetworkEvents";

    // Intent Action and extra
    public static final String INTENT = "networkevents.intent.action.INTERNET_CONNECTION_STATE_CHANGED";
    public static final String EXTRA_CONNECTED = "networkevents.intent.extra.CONNECTED_TO_INTERNET";

    public static final String URL = "http://www.vendor.example";

    // Server timeout
    public static final int TIMEOUT_MS = 10000; // 10 sec.

}
