/*
 * Contract for the BLE central side: checking Bluetooth, scanning, connecting to and forgetting
 * devices by name, sending messages to a ToyDevice with a ready callback, and lifecycle hooks. It
 * also carries constants shared by implementations.
 */
package com.draletix.mobile.ble.central;

import com.draletix.ToyMessenger;
import com.draletix.mobile.toy.ToyDevice;

public interface BleCentralApi {
    /**
     * Interface fields are implicitly public static final, so these markers, the packet size and
     * the retry limit are constants visible to every implementation.
     */
    String startMarker = "#MS";
    String endMarker = "#ME";
    int packetSize = 20;

    public enum BleSendingStatus {
        kBleSendingStatusNone,
        kBleSendingStatusStart,
        kBleSendingStatusStartSent,
        kBleSendingStatusEnd,
        kBleSendingStatusEndSent,
        kBleSendingStatusMid,
    }

    // UUIDs...
    String serviceUuid = "38A561E5-D18A-4C92-9F73-DBC0E5CD2E13";
    String writeCharacteristicUuid = "81E4C615-62F2-48B6-8BE4-96DCD0801BB7";
    String notifyCharacteristicUuid = "740563D5-3736-4033-87B5-029C38CCC893";
    String descriptorUuid = "1EAEBABD-4CE8-48C3-A1FC-FBE733E1E6EA";

    int maxRetries = 5;

    public boolean isBluetoothEnabled();
    public void startScan();
    public boolean isServiceReady();
    public void onPause();
    public void onResume();
    public void sendMessage(ToyDevice toyDevice, Object json, ToyMessenger.MessageType messageType, BleCentralProvider.CentralCallback callback);
    public void resetSession();
    public void connectDevice(String deviceName, boolean force);
    public void forgetDevice(String deviceName);
    public String getDeviceAddress();
    public boolean isConnected();
    public boolean isConnecting();
    public void setAutoConnect(boolean autoConnect);
    public void release();
}
