/*
 * Hands out one process-wide BleCentralApi, created on first request: BleCentral on API 18 and
 * later, otherwise an implementation whose actions do nothing and whose queries report false or
 * null. Creation is guarded by a lock so concurrent first calls build only one instance, and once
 * set it is never replaced.
 */
package com.draletix.mobile.ble.central;

import android.os.Build;

import com.draletix.ToyMessenger;
import com.draletix.mobile.toy.ToyDevice;

public class BleCentralProvider {
    /**
     * A string literal is interned, so any code that synchronizes on the same text shares this
     * monitor.
     */
    public static final String LOCK = "BLE_CENTRAL_LOCK";

    public interface CentralCallback {
        public void onReady();
    }

    private static BleCentralApi instance = null;

    public static BleCentralApi getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                if (Build.VERSION.SDK_INT >= 18) {
                    instance = new BleCentral();
                } else {
                    instance = createFallback();
                }
            }
        }

        // The field is read outside the lock; it was set before the lock was released and is never
        // reset.
        return instance;
    }

    private static BleCentralApi createFallback() {
        // Every query returns false or null and every action is a no-op, so callers need no
        // version check of their own.
        return new BleCentralApi() {
            @Override
            public boolean isBluetoothEnabled() {
                return false;
            }

            @Override
            public void startScan() {
            }

            @Override
            public boolean isServiceReady() {
                return false;
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void sendMessage(ToyDevice toyDevice, Object json, ToyMessenger.MessageType messageType, CentralCallback callback) {

            }

            @Override
            public void resetSession() {

            }

            @Override
            public void connectDevice(String deviceName, boolean forceConnect) {

            }

            @Override
            public void forgetDevice(String deviceName) {

            }

            @Override
            public String getDeviceAddress() {
                return null;
            }

            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public boolean isConnecting() {
                return false;
            }

            @Override
            public void setAutoConnect(boolean autoConnect) {

            }

            @Override
            public void release() {
            }
        };
    }
}
