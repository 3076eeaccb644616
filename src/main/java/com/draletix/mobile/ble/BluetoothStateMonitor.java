/*
 * Registers a broadcast receiver for adapter state changes on the given activity as soon as it is
 * constructed, and forwards the final on and off states to an optional listener until
 * stopMonitoring unregisters it. It also reports whether the adapter is enabled and can ask the
 * user to turn Bluetooth on.
 */
package com.draletix.mobile.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothStateMonitor {
    public interface StateListener {
        public void onBluetoothOn();
        public void onBluetoothOff();
    }

    private Activity activity;
    private StateListener stateListener;
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver receiver;

    public BluetoothStateMonitor(
            Activity activity, BluetoothAdapter adapter, final StateListener listener) {
        this.activity = activity;
        this.bluetoothAdapter = adapter;
        this.stateListener = listener;

        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Turning-on and turning-off transitions are ignored, and a missing extra reads as
                // -1, which matches neither state.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    if (listener != null) {
                        listener.onBluetoothOn();
                    }
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    if (listener != null) {
                        listener.onBluetoothOff();
                    }
                }
            }
        };

        activity.registerReceiver(
                this.receiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED )
        );
    }

    public void stopMonitoring() {
        if (this.receiver != null && this.activity != null) {
            this.activity.unregisterReceiver(this.receiver);
            // Nulling the receiver makes a second stopMonitoring call a no-op instead of
            // unregistering twice.
            this.receiver = null;
        }
    }

    public boolean isBluetoothEnabled() {
        return (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled());
    }

    public void requestEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1 identifies the result in the activity's onActivityResult; the result is
        // not handled here.
        this.activity.startActivityForResult(enableBtIntent, 1);
    }
}
