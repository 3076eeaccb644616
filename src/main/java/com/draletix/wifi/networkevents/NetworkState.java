package com.draletix.wifi.networkevents;

/**
 * Connectivity states reported by NetworkConnectionChangeReceiver. The plain connected states
 * come from NetworkUtils.getNetworkType; the internet ping then refines Wi-Fi to HAS_INTERNET or
 * HAS_NO_INTERNET and mobile to MOBILE_CONNECTED or HAS_NO_INTERNET.
 */
public enum NetworkState {
    UNKNOWN,
    OFFLINE,
    WIFI_CONNECTED,
    MOBILE_CONNECTED,
    WIFI_CONNECTED_HAS_INTERNET,
    WIFI_CONNECTED_HAS_NO_INTERNET,
    MOBILE_CONNECTED_HAS_NO_INTERNET
}
