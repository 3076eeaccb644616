/*
 * Static helpers for network checks: classifying the active network, probing a server over HTTP,
 * scanning Wi-Fi and testing whether a TCP port answers. checkNetworkWhenEmbedded asks the
 * NetworkEventsMonitor singleton to re-check only when Application reports an embedded toy.
 * checkBlockedPort reports an unreachable port through ToyMessenger. Both pingServer and
 * checkBlockedPort block on network I/O.
 */
package com.draletix.wifi.networkevents;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.draletix.android.Application;
import com.draletix.AsyncTaskHandler;
import com.draletix.ToyMessenger;
import com.draletix.http.HttpRequests;
import com.draletix.http.HttpResponse2;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public final class NetworkUtils {

    public static void checkNetworkWhenEmbedded() {
        if (Application.getInstance().isEmbeddedToy()) {
            try {
                // Any exception, such as the monitor not yet started, is logged and dropped.
                NetworkEventsMonitor.getInstance().checkConnectivity();
            }
            catch (Exception ex) {
                AppLog.warn(ex);
            }
        }
    }

    /**
     * Wi-Fi and mobile map to their states; no active network or any other type gives OFFLINE, and
     * UNKNOWN is never returned.
     */
    public static NetworkState getNetworkType(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkState.WIFI_CONNECTED;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkState.MOBILE_CONNECTED;
            }
        }
        return NetworkState.OFFLINE;
    }

    /**
     * Picks one of two fixed endpoints by whether the test app runs, and counts a status from 200
     * to 399 as reachable; a null response or any exception gives false.
     */
    public static boolean pingServer() {
        boolean ping = false;
        try {
            HttpResponse2 response = HttpRequests.get(ToyMessenger.isTestAppRunning() ? "http://203.0.113.18:3000/" :
                    "https://www.vendor-org.example/test", null, null, null);
            if (response != null && (200<= response.getCode() && response.getCode() <= 399)) {
                ping = true;
            }
        }
        catch (Exception ex) {
            AppLog.error(ex);
        }
        return ping;
    }

    /**
     * Utility method that checks whether a mobile or Wi-Fi network is active
     */
    public static boolean isConnected(Context context) {
        boolean connectedMobile = (NetworkUtils.getNetworkType(context) == NetworkState.MOBILE_CONNECTED);
        boolean connectedWifi = (NetworkUtils.getNetworkType(context) == NetworkState.WIFI_CONNECTED);
        return (connectedWifi || connectedMobile) ? true : false;
    }

    /**
     * Returns the last completed scan; startWifiScan only requests one, whose results arrive
     * later.
     */
    public static List<ScanResult> getWifiScanResults(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi.getScanResults();

    }

    public static void startWifiScan(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.startScan();
    }

    /**
     * Connects with the timeout in milliseconds and closes at once; a refusal, a timeout or a bad
     * host is logged and gives false.
     */
    private static boolean canConnect(String hostAddress, int port, int timeout) {
        boolean result = false;
        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(hostAddress, port);
            socket.connect(socketAddress, timeout);
            socket.close();
            result = true;
        }
        catch (ConnectException ex) {
            AppLog.warn(ex);
        }
        catch (Exception ex) {
            AppLog.warn(ex);
        }
        return result;
    }

    /**
     * Runs only while AsyncTaskHandler is active. Resolves the host of AppUtils.SERVER_URL to an
     * address, keeping the fixed fallback if that fails, and tries port 3443 for up to 30 s. On
     * failure it sends NETWORK_PORT_BLOCKED with the port under key NP, e.g. {"NP":3443}.
     */
    public static void checkBlockedPort() {
        if (AsyncTaskHandler.getInstance().isActive()) {
            AppLog.debug("Check for blocked port.");
            int port = 3443;
            String hostname = "203.0.113.83";
            try {
                URL url = new URL(AppUtils.SERVER_URL);
                hostname = InetAddress.getByName(url.getHost()).getHostAddress();
                port = Integer.valueOf("3443");
            }
            catch (Exception ex) {
                AppLog.warn(ex);
            }

            boolean result = canConnect(hostname, port, 30000);
            if (!result) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("NP", port);
                    String payload = jsonObject.toString();
                    ToyMessenger.getInstance().sendMessage(ToyMessenger.MessageType.NETWORK_PORT_BLOCKED, payload);
                }
                catch (Exception ex) {
                    AppLog.warn(ex);
                }
            }
        }
    }


}
