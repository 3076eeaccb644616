/*
 * Declares the Bluetooth toy connection contract: UUID strings for the data, OTA and bond services
 * and characteristics, framing and map-key constants, and operations for sending text, querying
 * link, authorization and bond state, heartbeat, reconnecting, scanning and pause/resume.
 */
package com.draletix.ble.connection;

/**
 * 蓝牙连接接口
 */
public interface SmartToyConnection {
    // ========== 核心常量定义 ==========
    String DEVICE_SERVICE_UUID  = "1EAEBABD-4CE8-48C3-A1FC-FBE733E1E6EB";
    /**
     * Interface fields are implicitly public static final, so every implementation shares these
     * compile-time constants.
     */
    String MESSAGE_START_MARKER = "#MS";
    String MESSAGE_END_MARKER   = "#ME";
    int    CHUNK_SIZE       = 20;
    
    // 通用常量
    String COMPLETE_MESSAGE_KEY = "completeMessage";
    String COMPLETE_MESSAGE_JSON_KEY = "completeMessageJsonString";
    String ASSOCIATED_CENTRAL_KEY = "associatedCentral";
    String TIMESTAMP_KEY = "timestamp";
    int HEADER_LENGTH = 4;
    
    String TX_CHARACTERISTIC_UUID = "38A561E5-D18A-4C92-9F73-DBC0E5CD2E13";
    String RX_CHARACTERISTIC_UUID = "81E4C615-62F2-48B6-8BE4-96DCD0801BB7";
    /**
     * Differs from RX_CHARACTERISTIC_UUID only in its final hex digit, 8 versus 7.
     */
    String RX_CHARACTERISTIC_ALT_UUID = "81E4C615-62F2-48B6-8BE4-96DCD0801BB8";

    // OTA升级的服务和特征UUID
    String OTA_SERVICE_UUID = "740563D5-3736-4033-87B5-029C38CCC893";
    String OTA_CHARACTERISTIC_UUID = "740563D5-3736-4033-87B5-029C38CCC894";

    /**
     * Differs from DEVICE_SERVICE_UUID only in its final hex digit, A versus B.
     */
    String BOND_SERVICE_UUID = "1EAEBABD-4CE8-48C3-A1FC-FBE733E1E6EA";

    // ========== 核心方法 ==========
    void sendMessage(String message);
    boolean isConnected();
    boolean isAuthorized();
    boolean isBonded();
    void startHeartbeat();
    void stopHeartbeat();
    void disconnect();
    void reconnect();
    boolean isScanning();
    void onPause();
    void onResume();
}
