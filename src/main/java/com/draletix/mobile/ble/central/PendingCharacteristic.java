/*
 * Mutable holder tying a characteristic to its ready callback and the name and address of its
 * device.
 */
package com.draletix.mobile.ble.central;

import android.bluetooth.BluetoothGattCharacteristic;

class PendingCharacteristic {
    public BluetoothGattCharacteristic characteristic = null;
    public BleCentralProvider.CentralCallback callback;
    public String deviceName = null;
    public String deviceAddress = null;
}
