package com.draletix.ble.connection;

import com.draletix.android.Application;

/**
 * The toy's single BLE link: a facade over the BlePeripheral that advertises the toy's service
 * and talks to the phone. Only the embedded toy is a peripheral; in the other app types there is
 * no peripheral, so the link is never connected or advertising and its calls do nothing.
 */
public class BleConnection {

    private static BleConnection instance = null;

    private final BlePeripheral peripheral;

    private BleConnection() {
        peripheral = Application.getInstance().isEmbeddedToy() ? new BlePeripheral() : null;
    }

    public static synchronized BleConnection getInstance() {
        if (instance == null) {
            instance = new BleConnection();
        }
        return instance;
    }

    public boolean isConnected() {
        return peripheral != null && peripheral.isConnected();
    }

    public boolean isAdvertising() {
        return peripheral != null && peripheral.isScanning();
    }

    /**
     * Sends one message to the connected phone, split into chunks by the peripheral.
     */
    public void writeMessage(String message) {
        if (peripheral != null) {
            peripheral.sendMessage(message);
        }
    }

    /**
     * Switches Bluetooth on, or starts advertising again when it is on.
     */
    public void onResume() {
        if (peripheral != null) {
            peripheral.onResume();
        }
    }

    /**
     * Restarts advertising by cycling the adapter.
     */
    public void reconnect() {
        if (peripheral != null) {
            peripheral.reconnect();
        }
    }
}
