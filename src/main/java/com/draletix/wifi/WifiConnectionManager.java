/*
 * A single shared instance drives Android Wi-Fi: it scans, connects to a named network (visible or
 * hidden), tries lists of candidate networks one after another, and keeps a JSON cache of networks
 * in Preferences. A named connection flows connectTo → connectWithScanResults → connect for a
 * visible SSID, or into connectHiddenNetwork and the candidate list, which tryNextCandidate
 * consumes head first through WifiConnector callbacks that update wifiState and connecting. The
 * static candidate list, attemptCounts (at most two tries per "ssid,password" key until a success
 * or clearAttemptCounts) and the scanning/connecting flags are shared by all paths. Receivers and
 * posted runnables run on one HandlerThread, while candidate passes start on new threads.
 */
package com.draletix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.draletix.AsyncTaskHandler;
import com.draletix.Preferences;
import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.draletix.wifi.networkevents.receiver.NetworkConnectionChangeReceiver;

import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Simple API for connecting to networks, removing networks and checking network status
 *
 */

public class WifiConnectionManager implements WifiStateMonitor.WifiStateListener {
    /**
     * Represents an idle state of connecting
     */
    public static final int STATE_IDLE = 0;
    /**
     * Represents an connecting state of connecting
     */
    public static final int STATE_CONNECTING = 1;

    /**
     * Nothing in this class assigns it, and it has the same value 2 as STATE_WAITING, so comparing
     * getWifiState() against either constant matches both.
     */
    public static final int STATE_RETRYING = 2;

    public static final int STATE_WAITING = 2;

    /**
     * Represents an connecting failed state of connecting to
     */
    public static final int STATE_FAILED = 3;

    /**
     * Represents an connecting succeed state of connecting to
     */
    public static final int STATE_CONNECTED = 4;

    /**
     * Represents an unknown security
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * Represents an open security
     */

    public static final String OPEN_SECURITY = "Open";

    /**
     * Preference keys that reconnectCachedTask reads back to retry the most recently received
     * credentials.
     */
    public static final String KEY_LATEST_SSID = "LATEST_NETWORK_SSID_RECEIVED";
    public static final String KEY_LATEST_PASSWORD = "LATEST_NETWORK_PASSWORD_RECEIVED";

    /**
     * Field names of each cached network object; tryCachedNetworks only uses entries holding
     * exactly these three fields.
     */
    public static final String KEY_SSID = "ssid";
    public static final String KEY_SECURITY = "security";
    public static final String KEY_PASSWORD = "password";

    /**
     * Substrings matched against ScanResult.capabilities; WPA is also the first security tried for
     * a hidden network.
     */
    public static final String SECURITY_WPA = "WPA";
    public static final String SECURITY_PSK = "PSK";
    public static final String SECURITY_WEP = "WEP";
    public static final String SECURITY_EAP = "EAP";

    /**
     * The cache maps index keys "0", "1", … to network objects, and the mapping maps each SSID to
     * its index key.
     */
    public static final String KEY_NETWORKS_CACHE = "SUCCESSFUL_NETWORKS_CACHE";
    public static final String KEY_NETWORKS_CACHE_MAPPING = "SUCCESSFUL_NETWORKS_CACHE_MAPPING";
    private static WifiConnectionManager instance;
    /**
     * Shared by every candidate pass; element 0 is the network being attempted, and each new pass
     * clears the list first.
     */
    private static ArrayList<WifiNetwork> candidateNetworks = new ArrayList<>();
    private static boolean sessionFlag = false;
    private final IntentFilter stateFilter;

    private WifiManager wifiManager;
    /**
     * Filled by ScanResultsReceiver; stays null until the first scan-results broadcast arrives.
     */
    private List<ScanResult> scanResults;
    private ScanResultsReceiver scanReceiver;
    private boolean scanning;
    /**
     * Set while an attempt or candidate pass runs; connectTo, startScan, connectToScanList and
     * tryCachedNetworks return early while it is true.
     */
    private boolean connecting;
    /**
     * Read by connectToResult and connectToScanList, so it must be set before they run.
     */
    private String password;
    /**
     * The attempt in progress; wifiStateReceiver forwards network state changes to it while it is
     * non-null.
     */
    private WifiConnector connectAttempt;
    private WifiStateMonitor wifiToggler;
    private int wifiState = STATE_IDLE;
    private HandlerThread wifiThread;
    /**
     * Handler on wifiThread; receivers, connector callbacks, monitors and scan polling all run
     * through it.
     */
    private Handler handler;
    private boolean receiverRegistered;
    /**
     * Tries per "ssid,password" key, e.g. "Home,secret" → 1 after the first try and 2 after the
     * second, after which that pair is refused.
     */
    private HashMap<String, Integer> attemptCounts;

    private JSONObject cachedNetworks;
    private JSONObject cacheKeyMapping;

    /**
     * Set by connectTo and enableWifiAndConnect; tryCachedNetworks does nothing unless the last of
     * these calls passed true.
     */
    private boolean fromCache;

    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // State changes are ignored unless a wake lock is held or the toy is in setup
                // mode.
                if (Application.getInstance().wakeLockHeld() || Application.getInstance().getSmartToyApplicationDelegate().isToyInSetupMode()) {
                    NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Only CONNECTED changes wifiState here; a disconnect leaves the last value in
                    // place.
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        wifiState = STATE_CONNECTED;
                    }
                    if (connectAttempt != null) {
                        connectAttempt.onNetworkStateChanged(info);
                    }
                }
            }
        }
    };

    /**
     * The constructor starts a thread and registers a receiver through Application.getInstance(),
     * so the first call needs the Application instance to exist.
     */
    public static WifiConnectionManager getInstance() {
        if (instance == null) {
            instance = new WifiConnectionManager();
        }
        return instance;
    }

    private class ScanResultsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the system's current result list when the scan broadcast arrives.
            scanResults = wifiManager.getScanResults();
            AppLog.info("WIFI: Scann results = %d", scanResults.size());
            // Clearing the flag lets the 100 ms poll in connectWhenScanComplete go on to connect.
            scanning = false;
        }
    }

    /**
     * Hex digits are not zero-padded, so bytes 0x0A,0xB1 give "a:b1". Returns "" when wlan0
     * reports no hardware address, and the fixed fallback when there is no wlan0 or an exception
     * occurs.
     */
    public String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder address = new StringBuilder();
                    for (byte b : macBytes) {
                        // Masking turns the signed byte into 0–255, e.g. (byte)0xB1 = -79 → 177 →
                        // "b1".
                        address.append(Integer.toHexString(b & 0xFF) + ":");
                    }

                    // Removes the colon appended after the last byte.
                    if (address.length() > 0) {
                        address.deleteCharAt(address.length() - 1);
                    }

                    return address.toString();
                }
            }
        } catch (Exception e) {
            AppLog.verbose(e);
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Same lookup as getWlanMacAddress, but every byte is two digits and the result is upper-case,
     * e.g. 0x0A,0xB1 → "0A:B1".
     */
    public String getWlanMacAddressUpper() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder address = new StringBuilder();
                    for (byte b : macBytes) {
                        // "%2s" left-pads one-digit hex with a space, which is then swapped for
                        // '0': "a" → " a" → "0a".
                        String appendStr = String.format("%2s", Integer.toHexString(b & 0xFF)).replace(' ', '0') + ":";
                        address.append(appendStr);
                    }

                    if (address.length() > 0) {
                        address.deleteCharAt(address.length() - 1);
                    }

                    return address.toString().toUpperCase();
                }
            }
        } catch (Exception e) {
            AppLog.verbose(e);
        }
        return "02:00:00:00:00:00";
    }

    private WifiConnectionManager() {
        scanning = false;

        // The thread must be started before getLooper() can give the handler a looper.
        wifiThread = new HandlerThread("WifiManagerThread");
        wifiThread.start();
        handler = new Handler(wifiThread.getLooper());
        receiverRegistered = false;
        stateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Passing the handler makes wifiStateReceiver run on wifiThread rather than the main
        // thread.
        Application.getInstance().getApplicationContext().registerReceiver(wifiStateReceiver, stateFilter, null, handler);
        scanReceiver = new ScanResultsReceiver();

        wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        attemptCounts = new HashMap<String, Integer>();

        // The cache cacheNetwork stored is read back; with none stored it starts empty.
        try {
            // If either parse throws, both objects reset together so the cache and its mapping
            // stay consistent.
            cachedNetworks = new JSONObject(Preferences.getString(KEY_NETWORKS_CACHE));
            cacheKeyMapping = new JSONObject(Preferences.getString(KEY_NETWORKS_CACHE_MAPPING));
        } catch (Exception e) {
            cachedNetworks = new JSONObject();
            cacheKeyMapping = new JSONObject();
        }
    }

    /**
     * A new SSID gets a key equal to the current entry count (keys "0","1" → new key "2"); a known
     * SSID is overwritten under its old key. A null password is stored as "", and both objects are
     * written to Preferences on every call.
     */
    public void cacheNetwork(String ssid, String security, String password) {
        try {
            JSONObject network = new JSONObject();
            network.put(KEY_SSID, ssid);
            network.put(KEY_SECURITY, security);
            network.put(KEY_PASSWORD, password == null ? "" : password);
            String cacheKey = null;
            // optString returns "" for an absent SSID, so the isEmpty check below treats it as
            // new.
            if (cacheKeyMapping != null && cacheKeyMapping.length() > 0) {
                cacheKey = cacheKeyMapping.optString(ssid);
            }
            if (TextUtils.isEmpty(cacheKey)) {
                // Keys stay dense from 0 to n-1 because entries are only added or overwritten
                // here, which is the range tryCachedNetworks walks.
                cacheKey = "" + cachedNetworks.length();
                AppLog.error("WIFI: adding " + ssid + " in cache with key " + cacheKey);
                cachedNetworks.put(cacheKey, network);
                cacheKeyMapping.put(ssid, cacheKey);
            } else {
                AppLog.error("WIFI: updating cache for " + ssid + " with key " + cacheKey);
                cachedNetworks.put(cacheKey, network);
            }
            Preferences.putString(KEY_NETWORKS_CACHE, cachedNetworks.toString());
            Preferences.putString(KEY_NETWORKS_CACHE_MAPPING, cacheKeyMapping.toString());
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * saveConfiguration runs after each removal. Any exception, including a null
     * configured-network list, is caught and yields false.
     */
    public boolean removeAllNetworks() {
        AppLog.error("Remove ALL Wifi networks");
        try {
            WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> set = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : set) {
                wifiManager.removeNetwork(config.networkId);
                wifiManager.saveConfiguration();
            }
            return true;
        } catch (Exception e) {
            AppLog.warn(e);
            return false;
        }
    }

    /**
     * Returns what saveConfiguration reports, or false when an exception is thrown.
     */
    public boolean removeCurrentNetwork() {
        boolean result = false;
        try {
            WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            wifiManager.removeNetwork(info.getNetworkId());
            result = wifiManager.saveConfiguration();
        } catch (Exception e) {
            AppLog.warn(e);
        }
        return result;
    }

    /**
     * An SSID already cached is retried directly with its stored security. Otherwise two
     * candidates are queued, WPA then WEP, and tried on a new thread.
     */
    private void connectHiddenNetwork(String ssid, final String password) {
        String security = SECURITY_WPA;
        JSONObject cachedNetwork = getCachedNetwork(ssid);
        if (cachedNetwork != null) {
            security = cachedNetwork.optString(KEY_SECURITY);
            AppLog.error("WIFI: " + ssid + " hidden network was once tried with security " + security);
            // Goes straight to connect, bypassing the candidate list and its attempt counting.
            connect(ssid, security, password);
            return;
        }

        String[] allSupportedTypes = new String[]{SECURITY_WPA, SECURITY_WEP};

        // Not in scan results: try the hidden network as WPA first, then as WEP
        candidateNetworks.clear();
        // security is still the WPA default here, so this is the WPA candidate.
        candidateNetworks.add(new WifiNetwork(ssid, password, security, "4"));
        candidateNetworks.add(new WifiNetwork(ssid, password, allSupportedTypes[1], "4"));

        // A separate thread lets the synchronized caller return while the candidates are tried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                tryNextCandidate();
            }
        }).start();
    }

    /**
     * Ignored while connecting. When Wi-Fi is off it is enabled first and the connection continues
     * from the listener on the handler thread; if enabling reports false, nothing is attempted.
     */
    public synchronized void connectTo(String ssid, final String password, boolean isCachedConnection) {
        if (connecting) {
            return;
        }
        fromCache = isCachedConnection;
        if (wifiManager.isWifiEnabled()) {
            connectWithScanResults(ssid, password);
        } else {
            AppLog.error("Enabling WiFi...");
            wifiToggler = new WifiStateMonitor(wifiManager, new WifiStateMonitor.WifiStateListener() {
                @Override
                public void onWifiEnabledChanged(boolean enabled) {
                    AppLog.error("Result, was WiFi enabled? " + enabled);
                    if (enabled) {
                        connectWithScanResults(ssid, password);
                    }
                    // Drops the monitor once it has reported.
                    wifiToggler = null;
                }
            }, handler);
            wifiToggler.setWifiEnabled(true);
        }
    }

    /**
     * A third call for the same ssid/password pair is refused until a success or
     * clearAttemptCounts removes the count. The SSID is matched exactly against the system's
     * current scan results, not the scanResults field.
     */
    private synchronized void connectWithScanResults(String ssid, final String password) {
        String key = ssid + "," + password;
        Integer attempts = attemptCounts.get(key);
        // Example: no entry → stored 1 and proceed; 1 → stored 2 and proceed; 2 → refused.
        if (attempts == null || attempts < 2) {
            if (attempts == null) {
                attemptCounts.put(key, 1);
            } else {
                attemptCounts.put(key, attempts + 1);
            }
            sessionFlag = false;
            // Stored because connectToResult reads the field, not a parameter.
            this.password = password;
            boolean found = false;
            List<ScanResult> results = wifiManager.getScanResults();
            for (ScanResult result : results) {
                if (result.SSID != null && result.SSID.equals(ssid)) {
                    connectToResult(result);
                    found = true;
                    break;
                }
            }
            if (!found) {
                AppLog.error("WIFI: may be network is hidden");
                connectHiddenNetwork(ssid, password);
            }
        } else {
            AppLog.error("WIFI: Failed maximum available tries for " + ssid + ", won't retry again in this session.");
        }
    }

    private void connectToResult(ScanResult result) {
        // The raw capabilities text, e.g. "[WPA2-PSK-CCMP][ESS]", is passed on as the security
        // argument.
        String security = result.capabilities;
        String pasword = this.password;
        String ssid = result.SSID;
        connect(ssid, security, pasword);
    }

    /**
     * connecting stays true until the callback. Success clears the pair's attempt count and sets
     * CONNECTED; failure sets FAILED and nothing is retried.
     */
    private synchronized void connect(final String ssid, String security, final String password) {
        connecting = true;
        connectAttempt = new WifiConnector(wifiManager, handler, new WifiConnector.ConnectionCallback() {
            @Override
            public void onConnectionComplete(boolean success) {
                connecting = false;
                if (success) {
                    connectAttempt = null;
                    // Builds the key from the field at callback time, which matches the key
                    // counted in connectWithScanResults only if the field has not changed
                    // meanwhile.
                    String key = ssid + "," + WifiConnectionManager.this.password;
                    attemptCounts.remove(key);
                    wifiState = STATE_CONNECTED;
                } else {
                    wifiState = STATE_FAILED;
                }
            }
        });
        connectAttempt.connect(ssid, security, password, 25 * 1000, false);
    }

    /**
     * Returns early while scanning or connecting. Registers the scan receiver, then either posts
     * the scan to the handler or enables Wi-Fi, after which onWifiEnabledChanged starts the scan.
     */
    public synchronized void startScan() {
        AppLog.error("WIFI: _isScanning %b, _isTryingConnection %b", scanning, connecting);
        if (scanning || connecting) {
            return;
        }
        scanning = true;
        Application.getInstance().getApplicationContext().registerReceiver(scanReceiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, handler);
        receiverRegistered = true;
        if (wifiManager.isWifiEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug("WIFI: Scanning for networks...");
                    wifiManager.startScan();
                }
            });
        } else {
            AppLog.debug("WIFI: Enable wifi before scanning for networks...");
            wifiToggler = new WifiStateMonitor(wifiManager, this, handler);
            wifiToggler.setWifiEnabled(true);
        }
    }

    /**
     * An unregister failure is only logged, and both flags are reset regardless.
     */
    public void stopScan() {
        if (receiverRegistered) {
            try {
                Application.getInstance().getApplicationContext().unregisterReceiver(scanReceiver);
            } catch (Exception ex) {
                AppLog.error("" + ex.getLocalizedMessage());
            }
        }
        receiverRegistered = false;
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    /**
     * Walks the list from its end, so EAP beats PSK beats WEP: "[WPA2-PSK-CCMP][ESS]" → "PSK",
     * "[WPA2-EAP-CCMP]" → "EAP", "[ESS]" → "Open".
     */
    public static String getSecurityType(ScanResult scanResult) {
        String result = OPEN_SECURITY;
        String capabilities = scanResult.capabilities;
        String[] priorityList = {SECURITY_WEP, SECURITY_PSK, SECURITY_EAP};
        for (int priority = priorityList.length - 1; priority >= 0; priority--) {
            String security = priorityList[priority];
            if (capabilities.contains(security)) {
                result = security;
                break;
            }
        }
        return result;
    }

    /**
     * True when the capabilities contain WEP, PSK or EAP, the same substrings getSecurityType
     * checks.
     */
    public static boolean isSecured(ScanResult scanResult) {
        return scanResult.capabilities.contains(SECURITY_WEP) ||
                scanResult.capabilities.contains(SECURITY_PSK) ||
                scanResult.capabilities.contains(SECURITY_EAP);
    }

    /**
     * The same test as isSecured, applied to a raw capabilities string.
     */
    public static boolean isSecuredCapabilities(String capabilities) {
        return capabilities.contains(SECURITY_WEP) ||
                capabilities.contains(SECURITY_PSK) ||
                capabilities.contains(SECURITY_EAP);
    }

    /**
     * Tries the cached successful networks, newest first, when the last connection came from the cache.
     */
    public void tryCachedNetworks() {
        if (!fromCache) {
            return;
        }
        // Marks a cache pass so the last failure in tryNextCandidate sets STATE_FAILED.
        cacheAttempting = true;
        wifiState = STATE_IDLE;
        // An empty cache fails at once without any attempt.
        if (cachedNetworks.length() <= 0) {
            cacheAttempting = false;
            wifiState = STATE_FAILED;
        } else if (!connecting) {
            connecting = true;
            candidateNetworks.clear();
            AppLog.error("WIFI: Now trying cached networks");
            // Keys are assigned in insertion order, so walking from n-1 down to 0 tries the newest
            // entry first.
            int index = cachedNetworks.length() - 1;
            AppLog.error("WIFI: Cached network size " + (index + 1));
            while (index > -1) {
                // optString returns the stored object's JSON text, which is parsed again below.
                String entry = cachedNetworks.optString("" + index);
                index--;
                if (!TextUtils.isEmpty(entry)) {
                    try {
                        JSONObject network = new JSONObject(entry);
                        AppLog.error("WIFI: Cached network " + network.optString(KEY_SSID) + " with size " + network.length());
                        // Incomplete entries are skipped and never become candidates.
                        if (network.length() == 3) {
                            String ssid = network.optString(KEY_SSID);
                            String security = network.optString(KEY_SECURITY);
                            String networkPassword = network.optString(KEY_PASSWORD);
                            candidateNetworks.add(new WifiNetwork(ssid, networkPassword, security, "4"));
                        }
                    } catch (Exception e) {
                        AppLog.error(e);
                    }
                }
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    tryNextCandidate();
                }
            }).start();
        }
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Listener for the enable started in startScan; the scan is posted only when Wi-Fi came on.
     */
    @Override
    public void onWifiEnabledChanged(boolean enabled) {
        if (enabled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.error("WIFI: Scanning for networks...");
                    wifiManager.startScan();
                }
            });
        }
        wifiToggler = null;
    }

    /**
     * Every scan result becomes a candidate with this one password. The listener rescans even when
     * enabling reports false, and any ongoing attempt is left to connectToScanList's check.
     */
    public synchronized void enableWifiAndConnect(final String password, boolean isCachedConnection) {
        this.fromCache = isCachedConnection;
        this.password = password;
        wifiState = STATE_IDLE;
        if (wifiManager.isWifiEnabled()) {
            rescanAndConnect();
        } else {
            AppLog.error("Enabling WiFi...");
            wifiToggler = new WifiStateMonitor(wifiManager, new WifiStateMonitor.WifiStateListener() {
                @Override
                public void onWifiEnabledChanged(boolean enabled) {
                    AppLog.error("Result, was WiFi enabled? " + enabled);
                    AppLog.error("Scanning for networks...");
                    rescanAndConnect();
                    wifiToggler = null;
                }
            }, handler);
            wifiToggler.setWifiEnabled(true);
        }
    }

    /**
     * Builds one candidate per scan result, in scan order, all with the stored password, then
     * tries them on a new thread.
     */
    private void connectToScanList(List<ScanResult> scanResults) {
        if (connecting) {
            return;
        }
        connecting = true;
        candidateNetworks.clear();
        for (int i = 0; i < scanResults.size(); i++) {
            ScanResult scanResult = scanResults.get(i);
            candidateNetworks.add(new WifiNetwork(scanResult.SSID, password, scanResult.capabilities, "4"));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                tryNextCandidate();
            }
        }).start();
    }

    /**
     * Attempts the first candidate network; on failure it is dropped and the next one is tried.
     */
    public void tryNextCandidate() {
        // Set again because the method is also called directly and recursively.
        connecting = true;

        if (candidateNetworks.size() == 0) {
            connecting = false;
            return;
        }
        final WifiNetwork network = candidateNetworks.get(0);
        String key = network.SSID + "," + network.password;
        Integer attempts = attemptCounts.get(key);
        // Exhausted pairs are skipped recursively, e.g. [A (2 tries), B] drops A and attempts B.
        if (attempts != null && attempts >= 2) {
            AppLog.error("WIFI: Failed maximum available tries for " + network.SSID + ", won't retry again in this session.");
            if (candidateNetworks.size() > 0) {
                candidateNetworks.remove(0);
            }
            tryNextCandidate();
            return;
        } else {
            if (attempts == null) {
                attemptCounts.put(key, 1);
            } else {
                attemptCounts.put(key, attempts + 1);
            }
        }

        AppLog.error("WIFI: Attempting connection to " + network.SSID);
        wifiState = STATE_IDLE;
        connectAttempt = new WifiConnector(wifiManager, handler, new WifiConnector.ConnectionCallback() {
            @Override
            public void onConnectionComplete(boolean success) {
                // The head is removed before branching, so the list always shrinks by one per
                // completed attempt.
                connectAttempt = null;
                if (candidateNetworks.size() > 0) {
                    candidateNetworks.remove(0);
                }
                // A success ends the pass and leaves any remaining candidates in the list.
                if (success) {
                    connecting = false;
                    AppLog.error("WIFI: Connected to " + network.SSID);
                    AppLog.error("WIFI: Network connected: " + network.SSID);
                    AppLog.error("WIFI: Skip attempt for other networks.");
                    String key = network.SSID + "," + network.password;
                    attemptCounts.remove(key);
                    wifiState = STATE_CONNECTED;
                    // Persists the configuration that the successful attempt produced.
                    wifiManager.saveConfiguration();
                } else {
                    AppLog.error("WIFI: Connection failed for " + network.SSID);
                    // On the last failure connecting is cleared; only a cache pass sets FAILED,
                    // while any other pass returns without changing wifiState in this callback.
                    if (candidateNetworks.size() == 0) {
                        connecting = false;
                        if (cacheAttempting) {
                            cacheAttempting = false;
                            wifiState = STATE_FAILED;
                        } else {
                            return;
                        }
                    }
                    // With an empty list after a cache pass this call just clears connecting and
                    // returns.
                    tryNextCandidate();
                }
            }
        });
        // Set right before the attempt starts, after the connector and its callback exist.
        wifiState = STATE_CONNECTING;
        connectAttempt.connect(network.SSID, network.capabilities, network.password, 25 * 1000, true);
    }

    public void setWifiState(int state) {
        wifiState = state;
    }

    /**
     * Order matters: stopScan clears stale flags, startScan sets scanning, and the poll then waits
     * for fresh results.
     */
    public void rescanAndConnect() {
        stopScan();
        startScan();
        connectWhenScanComplete();
    }

    /**
     * Re-checks every 100 ms on the handler until ScanResultsReceiver clears scanning, then
     * connects using the scanResults field.
     */
    public void connectWhenScanComplete() {
        if (!isScanning()) {
            AppLog.error("Got network list, try and connect...");
            connectToScanList(getScanResults());
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectWhenScanComplete();
                }
            }, 100L);
        }
    }

    /**
     * Returns the SSID without quotes ("\"Home\"" → "Home"), or null when Wi-Fi is not connected
     * or the SSID is empty.
     */
    public String getConnectedSsid() {
        Context context = Application.getInstance().getApplicationContext();
        ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi.isConnected()) {
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (wInfo != null && !TextUtils.isEmpty(wInfo.getSSID())) {
                return wInfo.getSSID().replaceAll("\"", "");
            }
        }
        return null;
    }

    /**
     * Performs blocking network I/O, so Android requires a background thread. Any exception leaves
     * code 0, and only HTTP 200 counts as reachable.
     */
    public boolean isVendorSiteReachable() {
        HttpURLConnection conn = null;
        int code = 0;
        try {
            conn = (HttpURLConnection) new URL("http://www.vendor-site.example").openConnection();
            code = conn.getResponseCode();
        } catch (Exception e) {
            AppLog.error(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return code == HttpURLConnection.HTTP_OK;
    }

    /**
     * Same check as isVendorSiteReachable against another fixed URL.
     */
    public boolean isBaiduReachable() {
        HttpURLConnection conn = null;
        int code = 0;
        try {
            conn = (HttpURLConnection) new URL("http://baidu.com/").openConnection();
            code = conn.getResponseCode();
        } catch (Exception ex) {
            AppLog.error(ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return code == HttpURLConnection.HTTP_OK;
    }

    /**
     * Lifts the two-try limit for every ssid/password pair.
     */
    public void clearAttemptCounts() {
        attemptCounts.clear();
    }

    /**
     * Only acts when the requested state differs from the current one; the listener just logs the
     * outcome.
     */
    public void setWifiEnabled(boolean enabled) {
        if (enabled != wifiManager.isWifiEnabled()) {
            AppLog.debug("Updating WiFi status, currently enabled? " + wifiManager.isWifiEnabled());
            WifiStateMonitor monitor = new WifiStateMonitor(wifiManager, new WifiStateMonitor.WifiStateListener() {
                @Override
                public void onWifiEnabledChanged(boolean nowEnabled) {
                    AppLog.debug("WiFi status updated. Now enabled?  " + nowEnabled);
                }
            }, handler);
            monitor.setWifiEnabled(enabled);
        }
    }

    /**
     * Set by tryCachedNetworks and read by the failure branch of tryNextCandidate.
     */
    boolean cacheAttempting = false;
    /**
     * Skips while connecting, pinging or while the async task handler is active. A saved SSID goes
     * through connectTo with "" password turned into null; with no SSID but a password, every scan
     * result is tried with it; with neither, nothing happens.
     */
    Runnable reconnectCachedTask = new Runnable() {
        @Override
        public void run() {
            if (connecting || NetworkConnectionChangeReceiver.isPingInProgress() || AsyncTaskHandler.getInstance().isActive()) {
                return;
            }

            String ssid = Preferences.getString(KEY_LATEST_SSID);
            String password = Preferences.getString(KEY_LATEST_PASSWORD);
            if (TextUtils.isEmpty(ssid)) {
                if (!TextUtils.isEmpty(password)) {
                    enableWifiAndConnect(password, true);
                }
            } else {
                password = TextUtils.isEmpty(password) ? null : password;
                connectTo(ssid, password, true);
            }
        }
    };

    /**
     * Schedules reconnectCachedTask with delay 60.0 only when the cache is non-empty; after
     * enabling, the listener schedules it even if Wi-Fi did not come on.
     */
    public void enableWifiAndReconnect() {
        AppLog.error("WiFi enableWifiAndEnsureConnection");

        if (isWifiEnabled()) {
            if (cachedNetworks.length() != 0) {
                Application.getInstance().scheduleOnExecutor(reconnectCachedTask, 60.0);
            }
        } else {
            WifiStateMonitor monitor = new WifiStateMonitor(wifiManager, new WifiStateMonitor.WifiStateListener() {

                @Override
                public void onWifiEnabledChanged(boolean enabled) {
                    AppLog.error("WiFi status updated. Now enabled?  " + enabled);
                    if (cachedNetworks.length() != 0) {
                        Application.getInstance().scheduleOnExecutor(reconnectCachedTask, 60.0);
                    }
                }
            }, handler);

            monitor.setWifiEnabled(true);
        }
    }

    /**
     * Returns null when the SSID has no mapped key or the lookup throws.
     */
    private JSONObject getCachedNetwork(String ssid) {
        JSONObject cachedNetwork = null;
        try {
            String cacheKey = null;
            if (cacheKeyMapping != null && cacheKeyMapping.length() > 0) {
                cacheKey = cacheKeyMapping.optString(ssid);
            }
            if (!TextUtils.isEmpty(cacheKey)) {
                cachedNetwork = cachedNetworks.getJSONObject(cacheKey);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
        return cachedNetwork;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public int getWifiState() {
        return wifiState;
    }

    public static int getSignalLevel(ScanResult scanResult) {
        // Five steps give levels 0–4; a null result gives 0.
        return scanResult == null ? 0 : WifiManager.calculateSignalLevel(scanResult.level, 5);
    }

    public static int getSignalLevel(ScanResult scanResult, int steps) {
        return scanResult == null ? 0 : WifiManager.calculateSignalLevel(scanResult.level, steps);
    }

    /**
     * Drops the pending connector callbacks; connecting is cleared only when an attempt exists,
     * and the candidate list is left as is.
     */
    public void stopConnecting() {
        if (connectAttempt != null) {
            connectAttempt.removeCallbacks();
            connecting = false;
        }
    }

    /**
     * Holder for one candidate; capabilities holds either a scan result's capabilities text or a
     * security name such as "WPA".
     */
    public static class WifiNetwork {
        public String SSID;
        public String password;
        public String capabilities;
        public String maxAttempts;

        public WifiNetwork(String s, String p, String c, String m) {
            SSID = s;
            password = p;
            capabilities = c;
            maxAttempts = m;
        }
    }
}
