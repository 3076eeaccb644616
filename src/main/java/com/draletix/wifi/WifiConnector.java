package com.draletix.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.draletix.ToyMessenger;
import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.draletix.wifi.networkevents.receiver.NetworkConnectionChangeReceiver;

import java.util.List;

import org.json.JSONObject;

/**
 * Class for maintaining Wifi connections to routers with appropriate policies
 * per wifi network.
 *
 */
public class WifiConnector {
	/**
	 * Both values are milliseconds (25 s). This class reads neither; connect takes its timeout as
	 * a parameter.
	 */
	public static final int connectTimeoutMs = 25000;
	public static final int reconnectTimeoutMs = 25000;
	/**
	 * Wifi manager
	 */
	private WifiManager wifiManager;
	/**
	 * Network id returned by addNetwork
	 */
	private int networkId = -1;
	/**
	 * Connection state
	 */
	private boolean connected = false;
	/**
	 * Quoted SSID of the network being connected to.
	 */
	private String targetSsid;
	/**
	 * Handle for using time outs
	 */
	private Handler handler;
	/**
	 * Whether the target network was requested as hidden
	 */
	private boolean hidden = false;
	/**
	 * Timeout of the current connection attempt, in milliseconds
	 */
	private int attemptTimeoutMs;
	/**
	 * Are we trying to auth?
	 */
	private boolean authInProgress = false;
	/**
	 * Callback listener
	 */
	private ConnectionCallback listener;
	
	/**
	 * Runs when a connection attempt completes or times out
	 */
	private Runnable connectionAttemptTask = new Runnable() {

		@Override
		public void run() {
			// This task runs either when the delayed timeout fires or right after a terminal state
			// is posted for the target network.
			AppLog.error("WIFI: Connection attempt complete, isConnected: %b isAuthInProgress:%b", connected, authInProgress);
			// This static flag is cleared whenever an attempt ends, whether by success, failure or
			// timeout.
			NetworkConnectionChangeReceiver.ignoreEvents = false;
			//What failed?
			if(!connected)
			{
				// Removes the configuration added by connect, so a failed attempt leaves no saved
				// network.
				wifiManager.removeNetwork(networkId);
				JSONObject o = new JSONObject();
				try {
					// NF carries the failure reason's ordinal as a string. Reordering
					// LoginFailureReason changes the value the message receiver sees. AUTH_FAILURE
					// is chosen when the attempt ended while authenticating.
					o.putOpt("NF", ""+(authInProgress ? ToyMessenger.LoginFailureReason.AUTH_FAILURE.ordinal() : ToyMessenger.LoginFailureReason.DEFAULT.ordinal()));
				} catch (Exception e) {
					AppLog.warn(e);
				}
				ToyMessenger.getInstance().sendMessage(ToyMessenger.MessageType.NETWORK_CONNECTION_FAILURE, o.toString());
				//Remove it
				networkId = -1;
				targetSsid = null;
			}
			
			//Reset auth state
			authInProgress = false;
			
			//Notify who we may
			if(listener != null)
				listener.onConnectionComplete(connected);
			
		}
	};
	
	
	/**
	 * Constructor
	 * @param wifiManager
	 * @param handler
	 * @param listener callback methods for different connection states
	 */
	public WifiConnector(WifiManager wifiManager, Handler handler, ConnectionCallback listener)
	{
		this.listener = listener;
		this.wifiManager = wifiManager;
		this.handler = handler;
	}
	
	/**
	 * Deregister callbacks to avoid leaks etc
	 */
	public void removeCallbacks()
	{
		// Clears every callback and message queued on this handler, not only the connection
		// timeout.
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
	
	/**
	 * Triggered when connectivity changes. Tracks the detailed state of the
	 * network being connected to.
	 *
	 * @param networkInfo
	 */
	public synchronized void onNetworkStateChanged(NetworkInfo networkInfo)
	{
		String activeSSID = wifiManager.getConnectionInfo().getSSID();
        DetailedState state = networkInfo.getDetailedState();
        
        // Events for any other network are only logged, and the timeout keeps running.
        if(targetSsid != null && activeSSID.equals(targetSsid)){
	        if (state == DetailedState.SCANNING) {
	        	AppLog.error("WIFI: State : SCANNING "+activeSSID);
	        } else if (state == DetailedState.CONNECTING) {
	        	//Kill off timeout timer
	        	handler.removeCallbacks(connectionAttemptTask);
	        	//Re-arm timeout for the next stage
	        	handler.postDelayed(connectionAttemptTask, attemptTimeoutMs);
	        	AppLog.error("WIFI: State : CONNECTING "+activeSSID);
	        } else if (state == DetailedState.AUTHENTICATING) {
	        	// Marked so that a later timeout or FAILED event reports AUTH_FAILURE.
	        	authInProgress = true;
	        	//Kill off timeout timer
	        	handler.removeCallbacks(connectionAttemptTask);
	        	//Re-arm timeout for the next stage
	        	handler.postDelayed(connectionAttemptTask, attemptTimeoutMs);
	        	AppLog.error("WIFI: State : AUTHENTICATING "+activeSSID);
	        }else if(state == DetailedState.OBTAINING_IPADDR)
	        {
	        	
	        	//Now expecting an IP
	        	authInProgress = false;
	        	AppLog.error("WIFI: State : OBTAINING_IPADDR "+activeSSID);
	        	
	        	//Kill off timeout timer
	        	handler.removeCallbacks(connectionAttemptTask);
	            
	        	//Re-arm timeout for the next stage
	        	handler.postDelayed(connectionAttemptTask, attemptTimeoutMs);
	        	//Update the wifi connection manager state
	        	handler.post(new Runnable() {
					@Override
					public void run() {
						WifiConnectionManager.getInstance().setWifiState(1);						
					}
				});
	        	
	        }else if (state == DetailedState.CONNECTED) {
	        	AppLog.error("WIFI: State : CONNECTED "+activeSSID);
	        	connected = true;
	        	//Kill off timeout timer
	        	handler.removeCallbacks(connectionAttemptTask);
	        	// Posting instead of running inline makes the completion run on the handler's
	        	// thread, after this synchronized method returns.
	        	handler.post(connectionAttemptTask);
	        } else if (state == DetailedState.DISCONNECTING) {
	        	AppLog.error("WIFI: State : DISCONNECTING "+activeSSID);
	        	//Kill off timeout timer
	        	handler.removeCallbacks(connectionAttemptTask);
	        	// DISCONNECTING and DISCONNECTED leave connected unchanged, so the task reports
	        	// whatever value it already held.
	        	handler.post(connectionAttemptTask);
	        } else if (state == DetailedState.DISCONNECTED) {
	        	AppLog.error("WIFI: State : DISCONNECTED "+activeSSID);
	        	//Kill off timeout timer
	        	handler.removeCallbacks(connectionAttemptTask);
	        	handler.post(connectionAttemptTask);
	        } else if (state == DetailedState.FAILED) {
	        	AppLog.error("WIFI: State : DISCONNECTED / FAILED "+activeSSID);
	        	connected = false;
	        	//Kill off timeout timer
	        	handler.removeCallbacks(connectionAttemptTask);
	        	handler.post(connectionAttemptTask);
	        }
        }
        else
        {
        	AppLog.error("WIFI: State : "+state+" : not for me, it was for " + activeSSID);
        }
	}
	
	/**
	 * Connect to an SSID, subject to the parameters received
	 * NOTE: This operation involves the use of common <b>time delays</b>.
	 * 
	 * @param ssid
	 * @param auth from scanResult in order to determine type of security/encryption
	 * @param password
	 * @param timeoutMs time to wait for the connection attempt to complete
	 * @param hidden - whether the network is hidden
	 */
	public void connect(String ssid, String auth, String password, int timeoutMs, boolean hidden)
	{
		// WifiConfiguration.SSID expects the name in double quotes, and WifiInfo.getSSID returns
		// it in the same form, which onNetworkStateChanged compares against.
		targetSsid = "\"" + ssid + "\"";
		this.hidden = hidden;
		this.attemptTimeoutMs = timeoutMs;
		connected = false;
		
		//Always add network again
		WifiConfiguration config;
		//If we have credentials, add in secured mode
		if (password != null && !password.isEmpty()) {
			AppLog.error("WIFI: Trying password protected network "+targetSsid);
			// auth is a scan capabilities string such as "[WPA2-PSK-CCMP][ESS]". It must be
			// non-null whenever a password is given. WPA is tested before WEP.
			if (auth.contains("WPA") || auth.contains("PSK")) {
				config = new WifiConfiguration();
				config.SSID = targetSsid;
				//WPA/WPA2: a key of 64 hex digits is used as is, otherwise it is quoted as a passphrase
				if(password.matches("[0-9A-Fa-f]{64}"))
				{
					//pre-hashed key
					config.preSharedKey = password;
				}
				else
				{
					// A passphrase is quoted; a key of exactly 64 hex digits is passed unquoted as
					// the 256-bit pre-shared key.
					config.preSharedKey = "\"" + password + "\"";
				}
				config.hiddenSSID = true;
				
				config.status = WifiConfiguration.Status.ENABLED;
				
				config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				networkId = wifiManager.addNetwork(config);
				AppLog.error("WIFI: Call to addNetwork returned "+networkId);
			} else if (auth.contains("WEP")) {
				config = new WifiConfiguration();
				config.SSID = targetSsid;
				config.hiddenSSID = true;
				if (password.length() != 0) {	
					if ((password.length() == 10 || password.length() == 26 || password.length() == 58) && password.matches("[0-9A-Fa-f]*")) {
						// 10 and 26 hex digits are 40- and 104-bit WEP keys and are passed
						// unquoted; any other key is quoted as ASCII.
						config.wepKeys[0] = password;
					} else {
						config.wepKeys[0] = "\"" + password + "\"";
					}
				}
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				networkId = wifiManager.addNetwork(config);
				AppLog.error("WIFI: Call to addNetwork returned "+networkId);
			}
			else
			{
				connected = false;
				AppLog.error("WIFI: Unknown type of network requested for "+targetSsid);
				handler.post(connectionAttemptTask);
				return;
			}
		}
		else//No credentials, so attempt open
		{
			AppLog.error("WIFI: No password provided. Attempting to connect if this is an open network");
			// Without a password, only capabilities that are not secured lead to a connection
			// attempt.
			if(!WifiConnectionManager.isSecuredCapabilities(auth))
			{
				AppLog.error("WIFI: Trying open network "+targetSsid);
				config = new WifiConfiguration();
				config.SSID = targetSsid;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.hiddenSSID = hidden;
				networkId = wifiManager.addNetwork(config);
				AppLog.error("WIFI: Call to addNetwork returned "+networkId);
			}
			else
			{
				AppLog.error("WIFI: This is not an open network "+targetSsid);
				connected = false;
				handler.post(connectionAttemptTask);
				return;
			}
			
		}

		// The delayed runnable uses this copy, even if networkId changes before it runs.
		final int savedNetworkId = networkId;

		final ConnectivityManager cm =
		 	    (ConnectivityManager)Application.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		//if there is wifi connection now, disconnect first, and perform new connection after 5 seconds
		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
			// While another network is connected, it is dropped first and the new one is enabled 5
			// s later. The timeout starts only after that delay, so the worst case is 5000 + 25000
			// = 30000 ms with the class timeout.
			AppLog.error("Wifi: disable previously connected wifi network");

			//disconnect from the current network
			wifiManager.disconnect();
			
			String delayTimeString = "5000";
			handler.postDelayed(new Runnable() {
				public void run() {
					//try connect new wifi and set timeout
					AppLog.error("Wifi: now connect to wifi " + ssid);
					// Passing true makes the system disable all other configured networks, so only
					// this one is tried.
					wifiManager.enableNetwork(savedNetworkId, true);
		
					wifiManager.reconnect();
		
					handler.postDelayed(connectionAttemptTask, timeoutMs);
				}
			}, Integer.parseInt(delayTimeString));
		} else {
			AppLog.error("Wifi: connect to new wifi network " + ssid +" timeout "+ timeoutMs);
			//try connect new wifi and set timeout
			wifiManager.enableNetwork(savedNetworkId, true);

			wifiManager.reconnect();

			// CONNECTING, AUTHENTICATING and OBTAINING_IPADDR restart this timeout, terminal
			// states cancel it; SCANNING does not.
			handler.postDelayed(connectionAttemptTask, timeoutMs);
		}
	}

	/**
	 * Given a scan result from the latest scan, determine if the configuration can be found.
	 *
	 * A configuration matches when its SSID equals the scan result's SSID and its BSSID is
	 * either null or equal to the scan result's BSSID.
	 *
	 * @param scanResult
	 *            The scan result to match.
	 * @param configurations
	 *            List of known/configured configurations.
	 */
	public WifiConfiguration findMatchingConfiguration(final ScanResult scanResult,
			final List<WifiConfiguration> configurations) {
		try {
			// Quotes are stripped on both sides, so quoted configuration SSIDs match unquoted scan
			// SSIDs.
			final String ssid = scanResult.SSID.replaceAll("\"", "").trim();
			String bssid = scanResult.BSSID;
			if (bssid != null) {
				bssid = bssid.replaceAll("\"", "").trim();
			}
			if(configurations == null)
				return null;
			for (WifiConfiguration config : configurations) {
				String configSsid = config.SSID;

				if (TextUtils.isEmpty(configSsid))
					continue;// we don't care about configs without ssid

				configSsid = configSsid.replaceAll("\"", "").trim();

				if (configSsid.equals(ssid)) {
					String configBssid = config.BSSID;

					if (configBssid == null && bssid == null) {
						return config;
					} else if (configBssid == null || (configBssid != null && bssid != null && configBssid.equals(bssid))) {
						return config;
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including a null SSID in the scan result, is logged, and no match is
			// returned.
			AppLog.error(e);
		}
		return null;
	}
	
	/**
	 * Callback interface for comms with wifi connection manager
	 */
	public interface ConnectionCallback
	{
		/**
		 * Handle the connection state here
		 * 
		 * @param connected
		 */
		public void onConnectionComplete(boolean connected);
	}
}
