package com.draletix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.draletix.android.Application;

/**
 * This class is used to either immediately return if wifi state
 * is set or set it and wait for the right state to go into place
 */
public class WifiStateMonitor {
    /**
     * The handler used to handle scheduling work on the same thread as the state changes are delivered on
     */
    private Handler handler;
    /**
     * Intent filter to notify us if the wifi state has changed
     */
    private final IntentFilter intentFilter;

    /**
     * WIFI_STATE_CHANGED_ACTION is sticky, so registering delivers the current state at once. That
     * first delivery is skipped. The flag is reset before each registration, so every registration
     * on the same instance skips it.
     */
    private boolean initialStateSeen;
    private WifiStateListener listener;
    private WifiManager wifiManager;

    public WifiStateMonitor(WifiManager manager, WifiStateListener stateListener, Handler handler) {
        this.listener = stateListener;
        this.handler = handler;
        this.wifiManager = manager;
        initialStateSeen = false;
        intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    /**
     * This Broadcast receiver manages the current wifi state.
     * The first broadcast received after registering is skipped.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                if(initialStateSeen) {
                    handleWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN),
                            intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                }else{
                    initialStateSeen = true;
                }
            }
        }
    };

    /**
     * Listener for when Wifi state changes
     */
    public interface WifiStateListener
    {
        /**
         * Handle wifi state change asynchronously.
         * @param isEnabled - is Wifi enabled?
         */
        public void onWifiEnabledChanged(boolean isEnabled);
    }
    
    /**
     * Handle wifi state here
     * @param state
     * @param previousState
     */
    private void handleWifiState(int state, int previousState)
    {
        if (state == WifiManager.WIFI_STATE_ENABLED)
        {
        	// The receiver is unregistered on the first ENABLED or DISABLED state. ENABLING and
        	// DISABLING are ignored and keep it registered.
        	Application.getInstance().getApplicationContext().unregisterReceiver(stateReceiver);
        	
            //Notify the handler we need to continue
            if(listener != null)
                listener.onWifiEnabledChanged(true);
        }
        else if (state == WifiManager.WIFI_STATE_DISABLED)
        {
        	Application.getInstance().getApplicationContext().unregisterReceiver(stateReceiver);
        	
            //Notify the handler we need to continue
            if(listener != null)
                listener.onWifiEnabledChanged(false);
        }
    }

    public void setWifiEnabled(boolean isEnabled)
    {
        if(isEnabled && wifiManager.isWifiEnabled())
        {
        	//already enabled
            if(listener != null){
                // When Wi-Fi is already in the requested state, the listener is called
                // synchronously on the caller's thread. A real change is reported on the handler's
                // thread.
                listener.onWifiEnabledChanged(isEnabled);
            }

        }
        else if(!isEnabled && !wifiManager.isWifiEnabled())
        {
        	//already disabled;
            if(listener != null){
                listener.onWifiEnabledChanged(isEnabled);
            }
        }
        else
        {
        	//must be disabled, but want to be enabled, or enabled and want to be disabled
            initialStateSeen = false;
            Application.getInstance().getApplicationContext().registerReceiver(stateReceiver, intentFilter, null, handler);
            // The receiver is registered before the change is requested, so the transition
            // broadcast cannot be missed.
            if (!wifiManager.setWifiEnabled(isEnabled)) {
                Application.getInstance().getApplicationContext().unregisterReceiver(stateReceiver);
                if(listener != null)
                    listener.onWifiEnabledChanged(wifiManager.isWifiEnabled());
            }
        }
            
    }
}
