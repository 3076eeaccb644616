/*
 * Routes JSON messages between the toy and a connected parent app in both directions, and keeps
 * the toy's test and update state. Incoming text is decoded, parsed as JSON, and dispatched by
 * handleIncomingMessage, which maps its numeric operation field to a MessageType and calls the
 * matching CommunicationDelegate method. Outgoing messages are built as a JSON envelope that holds
 * the MessageType ordinal, the device-id checksum and an optional data string. That envelope is
 * encoded and written to BLE or to the socket, depending on which link is up and whether the
 * parent is marked online. Because the wire code is the enum ordinal in both directions,
 * MessageType must keep the same order as the peer's copy. State is shared through static fields:
 * the last inbound channel, the test-app flag and stage, the update flag and two profile-readiness
 * flags. The singleton instance also holds the delegate and a test-result JSON object.
 */
package com.draletix;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.draletix.activity2.ActivityManager2;
import com.draletix.android.Application;
import com.draletix.audio.AudioPlaybackManager;
import com.draletix.ble.connection.BleConnection;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.wifi.WifiConnectionManager;
import com.calveza.cobalt.SpeechRecognizer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToyMessenger {
  /**
   * Created on the first getInstance call and then reused for the life of the process.
   */
  private static ToyMessenger instance = null;
  /**
   * Updated by handleIncomingMessage for every message that gets past the empty-data checks, just
   * before the JSON is parsed. It therefore reflects the most recent channel even when parsing
   * then fails. It reads SOCKET_IO until the first message arrives.
   */
  private static ConnectionChannel connectionChannel = ConnectionChannel.SOCKET_IO;

  /**
   * Mirrored into Preferences under TEST_APP_RUNNING_KEY only when set to true. This lets
   * clearTestDataAfterCrash see a run that never reached setTestAppRunning(false).
   */
  private static boolean testAppRunning = false;
  /**
   * Changed only through setTestStage. Any value other than NONE makes isTestStageActive return
   * true.
   */
  private static TestStage testStage = TestStage.NONE;
  /**
   * Set to true when a START_TOY_UPDATE message is dispatched. Nothing in this class sets it back
   * to false, so isUpdating stays true for the rest of the process.
   */
  private static boolean updateStarted = false;

  /**
   * isProfileReady needs this to be true and profileDownloadPending to be false. With the starting
   * values (true, true), the profile is not ready until setProfileDownloadPending(false) is
   * called.
   */
  private static boolean skimmedProfileAvailable = true;
  private static boolean profileDownloadPending = true;

  public static final String APP_VERSION_CODE_KEY = "AVC";

  /**
   * Compared case-insensitively with "internal" on incoming messages. Any other value, or none,
   * sends the message through the numeric operation switch.
   */
  public static final String MESSAGE_TYPE_KEY = "type";

  /**
   * Outgoing envelopes store the MessageType ordinal here as a JSON integer. Incoming messages
   * read it back as a string and parse it with Integer.parseInt.
   */
  public static final String OPERATION_KEY = "OP";

  /**
   * Carries the payload. Builders such as buildWifiMessage nest a serialized JSON object here as a
   * plain string, so the receiver must parse it a second time.
   */
  public static final String DATA_KEY = "DT";

  /**
   * The send methods fill this with AppUtils.getDeviceIdChecksum(). buildMessageWithProfile puts
   * the caller's data here instead, inside the nested payload.
   */
  public static final String DEVICE_ID_KEY = "ID";

  public static final String TOY_KEY = "TOY";

  public static final String TOY_PRODUCT_ID_KEY = "TPI";
  public static final String TOY_CHIP_ID_KEY = "TCI";

  public static final String ACCEL_X_KEY = "ACX";
  public static final String ACCEL_Y_KEY = "ACY";
  public static final String ACCEL_Z_KEY = "ACZ";

  public static final String EXTRA_KEY = "EXT";
  public static final String AVS_VERSION_KEY = "AVE";

  public static final String STATUS_KEY = "STS";
  public static final String STOP_KEY = "STP";
  public static final String FIRMWARE_KEY = "FW";
  public static final String LOG_FILE_KEY = "LF";
  public static final String ATM_KEY = "ATM";
  public static final String AHN_KEY = "AHN";
  public static final String ARD_KEY = "ARD";
  public static final String SSS_KEY = "SSS";
  public static final String SSR_KEY = "SSR";
  public static final String CAPABILITY_KEY = "CAP";
  public static final String TUA_KEY = "TUA";
  public static final String TUT_KEY = "TUT";
  public static final String PTM_KEY = "PTM";
  public static final String TSI_KEY = "TSI";
  public static final String EYE_KEY = "EYE";
  public static final String AAC_KEY = "AAC";
  public static final String ACI_KEY = "ACI";
  public static final String ARU_KEY = "ARU";
  public static final String ACV_KEY = "ACV";
  public static final String AEN_KEY = "AEN";
  public static final String CSN_KEY = "CSN";
  public static final String NETWORK_STATE_KEY = "NS";
  public static final String STATE_KEY = "ST";

  public static final String ALL_KEY = "ALL";
  public static final String SELECTED_KEY = "SEL";

  /**
   * Read from incoming messages as additionalData and passed as the second argument to
   * playActivity, updateProfileName, updateProfileJson, forceTeamChange and attack.
   * sendMessageOnBle always writes it as an empty string.
   */
  public static final String ACCOUNT_KEY = "ACC";
  public static final String PASSWORD_KEY = "PWD";
  public static final String SSID_KEY = "SSID";
  public static final String WIFI_SECURITY_KEY = "WSS";
  public static final String CST_KEY = "CST";
  public static final String USER_KEY = "USR";
  public static final String USER_PASSWORD_KEY = "UPW";
  public static final String PROFILE_ID_KEY = "PID";
  public static final String PROFILE_NAME_KEY = "PNM";
  public static final String VOLUME_KEY = "VOL";
  public static final String CHARGING_KEY = "CHG";
  public static final String PERCENT_KEY = "PER";
  public static final String BLE_KEY = "BLE";
  public static final String UNLOCK_KEY = "ULK";
  public static final String LED_KEY = "LED";
  public static final String RESULT_KEY = "RES";
  public static final String SERIAL_KEY = "SER";
  public static final String DATA_SET_KEY = "DAT";
  public static final String ACCESS_TOKEN_KEY = "ATOK";
  public static final String VERSION_KEY = "VER";
  public static final String SETUP_MODE_KEY = "STM";
  public static final String UPDATE_INFO_KEY = "UPI";

  /**
   * These labels are keys in the testResults object, and PASS_VALUE or FAIL_VALUE are their
   * values. Within this class, putTestResult is called only with the record, LED, IR and DSP
   * labels; the others are left for outside callers of putTestResult.
   */
  public static final String TOY_BATTERY_PERCENT_LABEL = "Toy Battery Percent";
  public static final String TOY_DATE_LABEL = "Toy Date";
  public static final String IR_TEST_LABEL = "IR Test";
  public static final String DSP_TEST_LABEL = "DSP Test";
  public static final String EYES_TEST_LABEL = "Eyes Test";
  public static final String FIRMWARE_VERSION_LABEL = "Firmware Version";
  public static final String NOISE_TEST_LABEL = "Noise Test";
  public static final String PASS_VALUE = "pass";
  public static final String FAIL_VALUE = "fail";

  /**
   * Preferences key that persists the test-app flag across process restarts. setTestAppRunning
   * writes it and clears it, and clearTestDataAfterCrash reads it.
   */
  public static final String TEST_APP_RUNNING_KEY = "TEST_APP_RUNNING";

  public static final String DSP_KEY = "DSP";
  public static final String IR_KEY = "IR";

  public static final String ACL_KEY = "ACL";
  public static final String CIA_KEY = "CIA";
  public static final String INTERNET_CONNECTED_KEY = "ICS";
  /**
   * sendInfo sends one of these two values under INTERNET_CONNECTED_KEY, depending on
   * AsyncTaskHandler.isActive().
   */
  public static final String ON_VALUE = "ON";
  public static final String OFF_VALUE = "OFF";

  public static final String TIME_ZONE_KEY = "TZ";

  public static final String ECV_KEY = "ECV";

  public static final String ECS_KEY = "ECS";
  public static final String AAI_KEY = "AAI";

  public static final String PJV_KEY = "PJV";

  public static final String ODS_KEY = "ODS";

  public static final String MAC_KEY = "MAC";

  public static final String NF_KEY = "NF";
  public static final String SP_KEY = "SP";
  public static final String NP_KEY = "NP";
  public static final String NPL_KEY = "NPL";
  public static final String BLUETOOTH_TEST_LABEL = "Bluetooth Test";
  public static final String EXTRACTION_TEST_LABEL = "Extraction Test";
  public static final String UPDATER_INSTALLED_LABEL = "Updater Installed";
  public static final String LED_TEST_LABEL = "LED Test";
  public static final String RECORD_TEST_LABEL = "Record Test";
  public static final String SPEECH_RECOGNITION_TEST_LABEL = "Speech Recognition Test";
  public static final String SILENCE_RECOGNITION_TEST_LABEL = "Silence Recognition Test";
  public static final String G_SENSOR_TEST_LABEL = "G-Sensor Test";
  public static final String ACCELEROMETER_VALUE_LABEL = "Accelerometer Value";
  public static final String TOY_APP_VERSION_LABEL = "Toy App Version";
  public static final String TOY_SERIAL_NUMBER_LABEL = "Toy Serial Number";

  public static final String TOKEN_KEY = "TOK";

  /**
   * Null at start and after clearTestResults. putTestResult creates it on first use, so
   * getTestResults can return null when no result has been recorded.
   */
  private JSONObject testResults;

  public enum LoginFailureReason{
    DEFAULT,
    AUTH_FAILURE
  }

  /**
   * Receiver for every dispatched operation, supplied by the application delegate. Most methods
   * get the raw DATA_KEY string exactly as received, with no parsing. A few also get the
   * ACCOUNT_KEY string or the BLE address of the sender.
   */
  public interface CommunicationDelegate {
    void playActivity(String packId, String profileName);
    void sleepToy(String data, String toyBluetoothAddress);
    void batteryStatus(String data, String toyBluetoothAddress);
    void getApiToken(String data, String toyBluetoothAddress);
    void updateProfileName(String profileName, String profileId);
    void updateProfileJson(String json, String profileId);
    void forceTeamChange(String account, String teamId);
    void attack(String damage, String mode);
    void endTest(String data, boolean forceEnd);
    void getToyBatteryStatus(String status);
    void apiToken(String token);
    void toggleVolumeControl(String volumeControl);
    void skipSetup(String data);
    void enableUsbPort(String data);
    void endListenFor(String time);
    void getToyStats(String time);
    void toyStats(String sleepTime);
    void clearAccount(String data);
    void setAlarm(String alarm);
    void testToyRecording(String data);
    void testToyRecordingDone(String result);
    void testToyLed(String data);
    void testToyLedDone(String data);
    void testToyVoiceRecog(String data);
    void testToyVoiceRecogDone(String data);
    void testToyBurnInMode(String data);
    void testToyInitialData(String data);
    void testToyInitialDataSent(String data);
    void testToySilenceRecog(String data);
    void testToySilenceRecogDone(String data);
    void testToyWifiStatus(String data);
    void testToyIrSensor(String data);
    void testToyDspSensor(String data);
    void testToyEyes(String data);
    void testToyNoise(String data);
    void playOnboardingAudio(String data);
    void sendPacksList(String data);

    void connectToSsid(String data);
    void login(String data);
    void updateProfile(String data);

    void packCompleted(String data);
    void info(String data);

    void processNetworkSsids(String data);
    void ssidConnectionStatus(String data);
    void getToyInfo(String data);
    void parentConnectedToSocket(String data);
    void processUnlockCode(String data);
    void registerAccessToken(String data);

    void changeVolume(String data);
    void testToyDeviceInfo(String data);
    void testToyEyesTestModeValue(String data);
    void testToyAecModeTestStart(String data);
    void getProfile(String data);
    void clearNewPacksList(String data);
    void setSensorState(String data);

    void getNetworkSsids();
    void getSetupState();
    void checkAndUpdateToy();
    void startToyUpdate();
    void disconnectBle();
    void testToyEyesTestMode();
    void spiderButtonShortPress();

    void shutdownToy();
    void testInternetReachability();
    void startPlay();
    void removeAllWifiNetworks();
    void removeCurrentWifiNetwork();
    void testToyAecMode();
    void playBeepSound();

    void handleInternal(JSONObject t);

    void setTimeZone(String zone);
  }

  /**
   * Callers of handleIncomingMessage pass the link the message came on. Only QR changes dispatch
   * behavior, by playing a bing effect first.
   */
  public enum ConnectionChannel{
    QR,
    BLE,
    SOCKET_IO
  }

  public enum UpdateType {
    NONE,
    FIRMWARE,
    SOFTWARE,
    CONTENT
  }

  public enum UpdateResult {
    COMPLETE,
    LOW_POWER,
    NO_INTERNET,
    UPDATER_NOT_BOUND,
    EXTRACTING_PACKS
  }

  /**
   * Only stored and reported by this class. Nothing here moves it through the stages.
   */
  public enum TestStage {
    NONE,
    START,
    WAIT_NOISE,
    NOISE,
    WAIT_BURNIN,
    BURNIN
  }

  /**
   * The ordinal of each constant is its code on the wire: LOGIN is 0, SELECT_PROFILE 1,
   * PLAY_ACTIVITY 2, GET_NETWORK_SSIDS 3, CONNECT_TO_SSID 4. Inserting, removing or reordering a
   * constant shifts every later code and changes how the peer reads it.
   */
  public enum MessageType {
    LOGIN,
    SELECT_PROFILE,
    PLAY_ACTIVITY,
    GET_NETWORK_SSIDS,
    CONNECT_TO_SSID,
    QR_SETUP,
    HANDSHAKE,
    SLEEP_TOY,
    PROCESS_UNLOCK_CODE,
    REGISTER_ACCESS_TOKEN,
    CHANGE_VOLUME,
    GET_BATTERY_STATUS,
    TEST_TOY,
    TEST_TOY_EXTRACTION,
    TEST_TOY_RECORDING,
    PACK_COMPLETED,
    INFO,
    PROCESS_NETWORK_SSIDS,
    SSID_CONNECTION_STATUS,
    PARENT_INFO,
    DISCONNECT_TOY,
    PARENT_CONNECTED_TO_SOCKET,
    PARENT_LOGOUT,
    BATTERY_STATUS,
    TEST_TOY_EXTRACTION_DONE,
    TEST_TOY_RECORDING_DONE,
    TEST_TOY_LED,
    TEST_TOY_LED_DONE,
    TEST_TOY_VOICE_RECOG,
    TEST_TOY_VOICE_RECOG_DONE,
    TEST_TOY_CARD_RECOG,
    TEST_TOY_CARD_RECOG_DONE,
    TEST_TOY_BURN_IN_MODE,
    TEST_TOY_VOICE_RECOG_START,
    TEST_TOY_NAME_TEST,
    GET_API_TOKEN,
    API_TOKEN,
    TEST_TOY_INITIAL_DATA,
    TEST_TOY_INITIAL_DATA_SENT,
    PLAY_ACTIVITY_WITHOUT_ACC,
    TEST_TOY_SILENCE_RECOG,
    TEST_TOY_SILENCE_RECOG_DONE,
    TEST_TOY_WIFI_STATUS_UPDATE,
    TEST_TOY_SOCKETIO_CONNECT,
    GET_TOY_INFO,
    TOGGLE_VOLUME_CONTROL,
    TEST_TOY_WIFI_STATUS,
    TEST_TOY_IR_SENSOR,
    TEST_TOY_IR_SENSOR_DONE,
    TEST_TOY_DSP_SENSOR,
    TEST_TOY_DSP_SENSOR_DONE,
    TEST_TOY_G_SENSOR,
    TEST_TOY_G_SENSOR_DONE,
    TEST_TOY_EYES,
    TEST_TOY_EYES_DONE,
    TEST_TOY_END,
    TEST_TOY_END_DONE,
    NONE,
    SETUP_STATUS,
    ENABLE_USB_PORT,
    END_LISTEN_FOR,
    TOY_STATS,
    GET_TOY_STATS,
    UPDATE_PROFILE,
    CLEAR_ACCOUNT,
    NETWORK_WITHOUT_INTERNET,
    GET_SETUP_STATE,
    SETUP_STATE,
    TEST_TOY_NOISE,
    TEST_TOY_NOISE_DONE,
    START_PLAY,
    SET_ALARM,
    ALARM_FIRED,
    NETWORK_CONNECTION_FAILURE,
    CURRENT_ACTIVITY,
    CHECK_AND_UPDATE_TOY,
    TOY_UPDATE_STATUS,
    START_TOY_UPDATE,
    SKIP_SETUP,
    UPDATE_PROFILE_NAME,
    UPDATE_PROFILE_JSON,
    DISCONNECT_BLE,
    TEST_TOY_DEVICE_INFO,
    TEST_TOY_DEVICE_INFO_SENT,
    PLAY_STARTED,
    SPIDER_BUTTON_SHORT_PRESS,
    SHUTDOWN_TOY,
    TEST_TOY_EYES_TEST_MODE,
    TEST_TOY_EYES_TEST_MODE_DONE,
    TEST_TOY_EYES_TEST_MODE_VALUE,
    ENABLE_AVS,
    AVS_ENABLED,
    DISABLE_AVS,
    ENABLE_AVS_FAILED,
    FORCE_TEAM_CHANGE,
    PLAY_ONBOARDING_AUDIO,
    SET_TIME_ZONE,
    TEST_INTERNET_REACHABILITY,
    REMOVE_ALL_WIFI_NETWORKS,
    REMOVE_CURRENT_WIFI_NETWORK,
    TOY_VOLUME_UPDATED,
    TEST_TOY_AEC_MODE,
    TEST_TOY_AEC_MODE_STARTED,
    TEST_TOY_AEC_MODE_TEST_START,
    TEST_TOY_AEC_MODE_TEST_END,
    GET_PROFILE,
    ATTACK,
    PROFILE_JSON_VERSION,
    PLAY_BEEP_SOUND,
    UPDATE_SKIMMED_PROFILE,
    NETWORK_PORT_BLOCKED,
    CLEAR_NEW_PACKS_LIST, SET_SENSOR_STATE}

  /**
   * Stays null until getCommunicationDelegate finds a non-null delegate on the application; after
   * that it is reused.
   */
  private CommunicationDelegate communicationDelegate;

  /**
   * Cached because values() returns a fresh array on every call. The incoming operation number is
   * used directly as the index into this array.
   */
  private MessageType[] messageTypes = MessageType.values();

  private ToyMessenger() {}

  public static ToyMessenger getInstance() {
    if(instance == null) {
      instance = new ToyMessenger();
    }

    return instance;
  }

  /**
   * Asks the application delegate again on every call while no delegate is cached, and caches it
   * once one is returned. It can still return null, which the dispatch code checks before calling
   * it.
   */
  public CommunicationDelegate getCommunicationDelegate() {
    if(communicationDelegate == null){
      communicationDelegate = Application.getInstance().getSmartToyApplicationDelegate().getCommunicationDelegate();
    }

    return communicationDelegate;
  }

  /**
   * Returns true only when the operation number maps to a switch case, the operation is non-empty
   * and a delegate exists. This includes the grouped cases that do nothing. It returns false on
   * shutdown, on empty or undecodable data, for internal messages, for unlisted types and when any
   * exception occurs. Because it is synchronized, messages arriving on different channels are
   * dispatched one at a time.
   */
  public synchronized boolean handleIncomingMessage(String data, String toyBluetoothAddress, ConnectionChannel connectChannel) {
    boolean messageHandled = false;

    // Checked before decoding, so no message reaches the delegate once shutdown has begun.
    if(Application.getInstance().getSmartToyApplicationDelegate().isShutdownInitiated()){
      AppLog.error("Shutdown initiated. Don't process incoming messages.");
      return messageHandled;
    }

    if(TextUtils.isEmpty(data)) {
      AppLog.error("Bad message data");
      return messageHandled;
    }

    // The raw text is decoded first. An empty result is treated the same as empty input.
    String decodedData = AppUtils.xorDecodeBase64(data);

    if(TextUtils.isEmpty(decodedData)) {
      AppLog.error("Bad message data");
      return messageHandled;
    }

    try {
      connectionChannel = connectChannel;
      JSONObject message = new JSONObject(decodedData);
      // org.json's optString returns an empty string for a missing key, so a message without
      // "type", "OP", "ACC" or "DT" still gets this far with empty fields.
      String type = message.optString(MESSAGE_TYPE_KEY);
      String operation = message.optString(OPERATION_KEY);
      String additionalData = message.optString(ACCOUNT_KEY);
      String dataSet = message.optString(DATA_KEY);

      // Internal messages skip the operation lookup, and the whole parsed object goes to
      // handleInternal. messageHandled stays false on this path, so the caller always sees false
      // for them.
      if(type != null && type.toLowerCase().equals("internal")){
        AppLog.debug("MessageType => "+type+"; operation => "+operation);

        if(getCommunicationDelegate() != null) {
          getCommunicationDelegate().handleInternal(message);
        }
      }else {

        // Parent may have gone offline; re-check its status in the background
        if(SocketIoManager.getInstance().isConnected() && !SocketIoManager.getInstance().isParentOnline()){
          // SocketIoCheckTask asks the server whether the parent is online and stores the answer.
          // The send methods use that answer to choose between the socket and BLE.
          AsyncTaskHandler.getInstance().enqueueTask(new SocketIoCheckTask(), AsyncTaskHandler.TaskPriority.Priority);
        }

        // The operation string is parsed to an int and used as an array index. For example, "4"
        // selects CONNECT_TO_SSID. A non-numeric or out-of-range value throws, which is caught at
        // the end of the method and returns false.
        MessageType messageType = messageTypes[Integer.parseInt(operation)];

        AppLog.error("MessageType => "+type+"; operation => "+messageType.toString());

        if(!TextUtils.isEmpty(operation) && getCommunicationDelegate() != null) {
          // Messages from a QR scan play an audible bing before they are dispatched, as feedback
          // that the scan was read.
          if(connectChannel == ConnectionChannel.QR) {
            AudioPlaybackManager.getInstance().playEffect(AudioPlaybackManager.bingSound);
          }

          // Most cases forward dataSet unparsed. SLEEP_TOY, BATTERY_STATUS and GET_API_TOKEN also
          // pass the sender's BLE address. PLAY_ACTIVITY, the profile updates, FORCE_TEAM_CHANGE
          // and ATTACK pass additionalData as well.
          switch (messageType) {
            case LOGIN:
              getCommunicationDelegate().login(dataSet);
              break;
            case PLAY_ACTIVITY:
            case PLAY_ACTIVITY_WITHOUT_ACC:
              getCommunicationDelegate().playActivity(dataSet, additionalData);
              break;
            case GET_NETWORK_SSIDS:
              getCommunicationDelegate().getNetworkSsids();
              break;
            case CONNECT_TO_SSID:
              getCommunicationDelegate().connectToSsid(dataSet);
              break;
            // These types are accepted but trigger no action. They still fall through to
            // messageHandled = true, so the caller sees them as handled.
            case QR_SETUP:
            case PARENT_INFO:
            case DISCONNECT_TOY:
            case PARENT_LOGOUT:
            case HANDSHAKE:
            case TEST_TOY:
            case TEST_TOY_EXTRACTION:
            case TEST_TOY_EXTRACTION_DONE:
            case TEST_TOY_NAME_TEST:
            case TEST_TOY_WIFI_STATUS_UPDATE:
            case TEST_TOY_SOCKETIO_CONNECT:
            case TEST_TOY_G_SENSOR:
            case TEST_TOY_IR_SENSOR_DONE:
            case TEST_TOY_DSP_SENSOR_DONE:
            case TEST_TOY_G_SENSOR_DONE:
            case TEST_TOY_EYES_DONE:
            case TEST_TOY_END_DONE:
            case TEST_TOY_DEVICE_INFO_SENT:
            case TOY_VOLUME_UPDATED:
            case ALARM_FIRED:
            case TOY_UPDATE_STATUS:
            case PLAY_STARTED:
              break;
            case SLEEP_TOY:
              getCommunicationDelegate().sleepToy(dataSet, toyBluetoothAddress);
              break;
            case GET_TOY_INFO:
              getCommunicationDelegate().getToyInfo(dataSet);
              break;
            case PARENT_CONNECTED_TO_SOCKET:
              getCommunicationDelegate().parentConnectedToSocket(dataSet);
              break;
            case PROCESS_UNLOCK_CODE:
              getCommunicationDelegate().processUnlockCode(dataSet);
              break;
            case REGISTER_ACCESS_TOKEN:
              getCommunicationDelegate().registerAccessToken(dataSet);
              break;
            case CHANGE_VOLUME:
              getCommunicationDelegate().changeVolume(dataSet);
              break;
            case GET_BATTERY_STATUS:
              getCommunicationDelegate().getToyBatteryStatus(dataSet);
              break;
            case BATTERY_STATUS:
              getCommunicationDelegate().batteryStatus(dataSet, toyBluetoothAddress);
              break;
            case PACK_COMPLETED:
              getCommunicationDelegate().packCompleted(dataSet);
              break;
            case INFO:
              getCommunicationDelegate().info(dataSet);
              break;
            case PROCESS_NETWORK_SSIDS:
              getCommunicationDelegate().processNetworkSsids(dataSet);
              break;
            case SSID_CONNECTION_STATUS:
              getCommunicationDelegate().ssidConnectionStatus(dataSet);
              break;
            case TEST_TOY_INITIAL_DATA:
              getCommunicationDelegate().testToyInitialData(dataSet);
              break;
            case TEST_TOY_INITIAL_DATA_SENT:
              getCommunicationDelegate().testToyInitialDataSent(dataSet);
              break;
            case TEST_TOY_RECORDING:
              getCommunicationDelegate().testToyRecording(dataSet);
              break;
            case TEST_TOY_RECORDING_DONE:
              getCommunicationDelegate().testToyRecordingDone(dataSet);
              break;
            case TEST_TOY_LED:
              getCommunicationDelegate().testToyLed(dataSet);
              break;
            case TEST_TOY_LED_DONE:
              getCommunicationDelegate().testToyLedDone(dataSet);
              break;
            case TEST_TOY_VOICE_RECOG:
              getCommunicationDelegate().testToyVoiceRecog(dataSet);
              break;
            case TEST_TOY_VOICE_RECOG_DONE:
              getCommunicationDelegate().testToyVoiceRecogDone(dataSet);
              break;
            case TEST_TOY_BURN_IN_MODE:
              getCommunicationDelegate().testToyBurnInMode(dataSet);
              break;
            case API_TOKEN:
              getCommunicationDelegate().apiToken(dataSet);
              break;
            case GET_API_TOKEN:
              getCommunicationDelegate().getApiToken(dataSet, toyBluetoothAddress);
              break;
            case TEST_TOY_SILENCE_RECOG:
              getCommunicationDelegate().testToySilenceRecog(dataSet);
              break;
            case TEST_TOY_SILENCE_RECOG_DONE:
              getCommunicationDelegate().testToySilenceRecogDone(dataSet);
              break;
            case TEST_TOY_WIFI_STATUS:
              getCommunicationDelegate().testToyWifiStatus(dataSet);
              break;
            case TOGGLE_VOLUME_CONTROL:
              getCommunicationDelegate().toggleVolumeControl(dataSet);
              break;
            case TEST_TOY_IR_SENSOR:
              getCommunicationDelegate().testToyIrSensor(dataSet);
              break;
            case TEST_TOY_DSP_SENSOR:
              getCommunicationDelegate().testToyDspSensor(dataSet);
              break;
            case TEST_TOY_EYES:
              getCommunicationDelegate().testToyEyes(dataSet);
              break;
            case TEST_TOY_END:
              // Ends the test with forceEnd false. forceEndTest is the path that passes true.
              getCommunicationDelegate().endTest(dataSet, false);
              break;
            case SKIP_SETUP:
              getCommunicationDelegate().skipSetup(dataSet);
              break;
            case ENABLE_USB_PORT:
              getCommunicationDelegate().enableUsbPort(dataSet);
              break;
            case END_LISTEN_FOR:
              getCommunicationDelegate().endListenFor(dataSet);
              break;
            case GET_TOY_STATS:
              getCommunicationDelegate().getToyStats(dataSet);
              break;
            case TOY_STATS:
              getCommunicationDelegate().toyStats(dataSet);
              break;
            case UPDATE_PROFILE:
              getCommunicationDelegate().updateProfile(dataSet);
              break;
            case CLEAR_ACCOUNT:
              getCommunicationDelegate().clearAccount(dataSet);
              break;
            case GET_SETUP_STATE:
              getCommunicationDelegate().getSetupState();
              break;
            case TEST_TOY_NOISE:
              getCommunicationDelegate().testToyNoise(dataSet);
              break;
            case START_PLAY:
              // START_PLAY, ENABLE_AVS, DISABLE_AVS and PLAY_ONBOARDING_AUDIO go through this
              // class's own methods, which add checks or threading before or instead of the
              // delegate call.
              startPlay();
              break;
            case SET_ALARM:
              getCommunicationDelegate().setAlarm(dataSet);
              break;
            case CHECK_AND_UPDATE_TOY:
              getCommunicationDelegate().checkAndUpdateToy();
              break;
            case START_TOY_UPDATE:
              // Set before the delegate call, so isUpdating already reports true while
              // startToyUpdate runs.
              updateStarted = true;
              getCommunicationDelegate().startToyUpdate();
              break;

            case UPDATE_PROFILE_NAME:
              getCommunicationDelegate().updateProfileName(dataSet, additionalData);
              break;
            case UPDATE_PROFILE_JSON:
              getCommunicationDelegate().updateProfileJson(dataSet, additionalData);
              break;
            case DISCONNECT_BLE:
              getCommunicationDelegate().disconnectBle();
              break;
            case TEST_TOY_DEVICE_INFO:
              getCommunicationDelegate().testToyDeviceInfo(dataSet);
              break;
            case SPIDER_BUTTON_SHORT_PRESS:
              getCommunicationDelegate().spiderButtonShortPress();
              break;
            case SHUTDOWN_TOY:
              getCommunicationDelegate().shutdownToy();
              break;
            case TEST_TOY_EYES_TEST_MODE:
              getCommunicationDelegate().testToyEyesTestMode();
              break;
            case TEST_TOY_EYES_TEST_MODE_VALUE:
              getCommunicationDelegate().testToyEyesTestModeValue(dataSet);
              break;
            case ENABLE_AVS:
              enableAvs(dataSet);
              break;
            case DISABLE_AVS:
              disableAvs();
              break;
            case FORCE_TEAM_CHANGE:
              getCommunicationDelegate().forceTeamChange(dataSet, additionalData);
              break;
            case PLAY_ONBOARDING_AUDIO:
              playOnboardingAudio(dataSet);
              break;
            case SET_TIME_ZONE:
              getCommunicationDelegate().setTimeZone(dataSet);
              break;
            case TEST_INTERNET_REACHABILITY:
              getCommunicationDelegate().testInternetReachability();
              break;
            case REMOVE_ALL_WIFI_NETWORKS:
              getCommunicationDelegate().removeAllWifiNetworks();
              break;
            case REMOVE_CURRENT_WIFI_NETWORK:
              getCommunicationDelegate().removeCurrentWifiNetwork();
              break;
            case TEST_TOY_AEC_MODE:
              getCommunicationDelegate().testToyAecMode();
              break;
            case TEST_TOY_AEC_MODE_TEST_START:
              getCommunicationDelegate().testToyAecModeTestStart(dataSet);
              break;
            case GET_PROFILE:
              getCommunicationDelegate().getProfile(dataSet);
              break;
            case ATTACK:
              getCommunicationDelegate().attack(dataSet, additionalData);
              break;
            case PLAY_BEEP_SOUND:
              getCommunicationDelegate().playBeepSound();
              break;
            case CLEAR_NEW_PACKS_LIST:
              getCommunicationDelegate().clearNewPacksList(dataSet);
              break;
            case SET_SENSOR_STATE:
              getCommunicationDelegate().setSensorState(dataSet);
              break;
            default:
              // Reached by constants with no case of their own, such as SELECT_PROFILE or
              // CURRENT_ACTIVITY. The method returns false without setting messageHandled.
              return messageHandled;
          }

          messageHandled = true;
        }
      }
    } catch (Exception e) {
      // Catches JSON parse errors, bad operation numbers and any exception thrown by a delegate
      // method. They are only logged, and the method returns false.
      AppLog.warn(e);
    }

    return messageHandled;
  }

  /**
   * Drops the request while AudioPlaybackManager reports any audio playing, not only onboarding
   * audio. A repeated request therefore does not restart or overlap playback.
   */
  public void playOnboardingAudio(String audio) {
    if(AudioPlaybackManager.getInstance().isAudioPlaying()) {
      AppLog.debug("already playing onboarding audio.");
    } else {
      getCommunicationDelegate().playOnboardingAudio(audio);
    }
  }

  /**
   * Parsing and authorization run on the application executor, so the synchronized
   * handleIncomingMessage returns without waiting. The four fields are read with optString, so
   * missing ones arrive as empty strings. Errors are only logged, and nothing is reported back to
   * the sender.
   */
  private void enableAvs(final String avsJson) {
    Application.getInstance().runOnExecutor(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject json=new JSONObject(avsJson);
          String AccessToken=json.optString(AAC_KEY);
          String TokenUrl=json.optString(ARU_KEY);
          String ClientId=json.optString(ACI_KEY);
          String DeviceSerial=json.optString(ACV_KEY);
          com.amazon.avs.AvsClient.getInstance().authorize(AccessToken, TokenUrl, ClientId, DeviceSerial);
        } catch (Exception e) {
          AppLog.warn(e);
        }
      }
    });
  }

  /**
   * Runs on the caller's thread, which for an incoming DISABLE_AVS is inside the synchronized
   * dispatch.
   */
  private void disableAvs() {
    com.amazon.avs.AvsClient.getInstance().logout();
  }

  public void startPlay() {
    getCommunicationDelegate().startPlay();
  }

  /**
   * Produces the bare envelope with no device id and no encoding. For example, data "x" with
   * CONNECT_TO_SSID gives {"OP":4,"DT":"x"}. Null data leaves out "DT", while an empty string is
   * still written.
   */
  public String buildMessage(String data, MessageType messageType){
    JSONObject message = new JSONObject();
    try {
      message.putOpt(OPERATION_KEY, messageType.ordinal());

      if(data != null){
        message.putOpt(DATA_KEY, data);
      }

    } catch (Exception e) {
      AppLog.error(e);
    }

    return message.toString();
  }

  /**
   * Returns an empty string, not JSON, when data is empty. Otherwise it nests the user id,
   * selected profile id, the given data as "ID" and the stored Wi-Fi SSID and password into the
   * DATA_KEY string. org.json's put removes a key when the value is null, so a missing user or
   * profile id simply drops that field.
   */
  public String buildMessageWithProfile(MessageType messageType, String data) {
    if(TextUtils.isEmpty(data)) {
      return "";
    }

    String currentWifiSsid = Preferences.getString(SSID_KEY);
    String currentUserId = UserSession.getUserId();
    String currentProfileId = ProfileManager.getSelectedProfileId();

    JSONObject message = new JSONObject();

    try {
      message.put(CST_KEY, currentUserId);
      message.put(PROFILE_ID_KEY, currentProfileId);
      message.put(DEVICE_ID_KEY, data);

      if(currentWifiSsid != null) {
        message.put(SSID_KEY, currentWifiSsid);
      }

      String wifiPassword = Preferences.getString(PASSWORD_KEY);

      if(wifiPassword != null) {
        message.put(PASSWORD_KEY, wifiPassword);
      }
    } catch (JSONException e) {
      AppLog.error(e);
    }

    return buildMessage(message.toString(), messageType);
  }

  /**
   * Fire-and-forget send. The socket is tried first and BLE second, and the caller gets no
   * delivery result.
   */
  public void sendMessage(MessageType messageType, String data){
    sendMessageToChannel(messageType, data, false);
  }

  /**
   * Same routing as sendMessage, but returns whether the message was handed off. See
   * sendMessageForResult for how that value is worked out.
   */
  public boolean sendMessageWithResult(MessageType messageType, String data){
    return sendMessageForResult(messageType, data, false);
  }

  // sendOnBle prefers BLE over the socket; otherwise the socket is tried first
  public void sendMessageToChannel(MessageType messageType, String data, boolean sendOnBle){
    // The envelope adds the device-id checksum to what buildMessage produces. If building it
    // fails, nothing is sent.
    JSONObject message = new JSONObject();
    try {
      message.putOpt(OPERATION_KEY, messageType.ordinal());
      message.putOpt(DEVICE_ID_KEY, AppUtils.getDeviceIdChecksum());

      if(data != null){
        message.putOpt(DATA_KEY, data);
      }

    } catch (Exception e) {
      AppLog.error(e);
      return;
    }

    // The JSON text is encoded before sending. An empty encoding stops the send.
    String encoded = AppUtils.xorEncodeBase64(message.toString());

    if(TextUtils.isEmpty(encoded)) {
      return;
    }

    // Only one transport is used per call. When neither BLE nor an online-parent socket is
    // available, the message is dropped with no log or error.
    if(sendOnBle){
      if(BleConnection.getInstance().isConnected()) {
        BleConnection.getInstance().writeMessage(encoded);
      }else if (SocketIoManager.getInstance().isConnected() && SocketIoManager.getInstance().isParentOnline()) {
        SocketIoManager.getInstance().postMessageAsync(encoded);
      }
    }else {
      if (SocketIoManager.getInstance().isConnected() && SocketIoManager.getInstance().isParentOnline()) {
        SocketIoManager.getInstance().postMessageAsync(encoded);
      } else if(BleConnection.getInstance().isConnected()) {
        BleConnection.getInstance().writeMessage(encoded);
      }
    }
  }

  /**
   * Uses postMessage, not postMessageAsync, so the socket path returns that call's own result. A
   * BLE write counts as success once issued. The result is false if encoding fails or no usable
   * link exists.
   */
  private boolean sendMessageForResult(MessageType messageType, String data, boolean sendOnBle) {
    boolean result = false;
    JSONObject message = new JSONObject();

    try {
      message.putOpt(OPERATION_KEY, messageType.ordinal());
      message.putOpt(DEVICE_ID_KEY, AppUtils.getDeviceIdChecksum());

      if(data != null){
        message.putOpt(DATA_KEY, data);
      }

    } catch (Exception e) {
      AppLog.error(e);
      return result;
    }

    String encoded = AppUtils.xorEncodeBase64(message.toString());

    if(TextUtils.isEmpty(encoded)) {
      return result;
    }

    if(sendOnBle){
      if(BleConnection.getInstance().isConnected()) {
        BleConnection.getInstance().writeMessage(encoded);
        result = true;
      }else if (SocketIoManager.getInstance().isConnected() && SocketIoManager.getInstance().isParentOnline()) {
        result = SocketIoManager.getInstance().postMessage(encoded);
        return result;
      }
    }else {
      if (SocketIoManager.getInstance().isConnected() && SocketIoManager.getInstance().isParentOnline()) {
        result = SocketIoManager.getInstance().postMessage(encoded);
        return result;
      } else if(BleConnection.getInstance().isConnected()) {
        BleConnection.getInstance().writeMessage(encoded);
        result = true;
      }
    }

    return result;
  }

  /**
   * Uses BLE whenever it is connected. Otherwise it uses the socket when connected, without
   * checking whether the parent is online. It also adds an empty ACCOUNT_KEY. A JSON build error
   * is only logged, and the partly built envelope is still sent.
   */
  public void sendMessageOnBle(MessageType messageType, String data){
    JSONObject message = new JSONObject();

    try {
      message.putOpt(OPERATION_KEY, messageType.ordinal());
      message.putOpt(ACCOUNT_KEY, "");
      message.putOpt(DEVICE_ID_KEY, AppUtils.getDeviceIdChecksum());

      if(data != null){
        message.putOpt(DATA_KEY, data);
      }

    } catch (Exception e) {
      AppLog.error(e);
    }

    if(SocketIoManager.getInstance().isConnected() || BleConnection.getInstance().isConnected()) {
      String encoded = AppUtils.xorEncodeBase64(message.toString());

      if(TextUtils.isEmpty(encoded)) {
        return;
      }

      if(BleConnection.getInstance().isConnected()) {
        BleConnection.getInstance().writeMessage(encoded);
      } else {
        SocketIoManager.getInstance().postMessageAsync(encoded);
      }
    }
  }

  /**
   * The envelope keeps an empty "DT" field, because putOpt skips only null values.
   */
  public String buildEmptyMessage(MessageType type){
    return buildMessage("", type);
  }

  /**
   * The SSID and encrypted password are nested as a JSON string under DATA_KEY. putOpt leaves out
   * whichever of the two is null.
   */
  public String buildWifiMessage(String ssid, String encryptedPassword, MessageType type) {
    JSONObject jsonData = new JSONObject();

    try {
      jsonData.putOpt(SSID_KEY, ssid);
      jsonData.putOpt(PASSWORD_KEY, encryptedPassword);
    } catch (JSONException e) {
      AppLog.error(e);
    }

    return buildMessage(jsonData.toString(), type);
  }

  /**
   * Nests the profile name as JSON inside DATA_KEY. A null name gives an empty object, "{}".
   */
  public String buildProfileNameMessage(String profileName, MessageType type) {
    JSONObject jsonData = new JSONObject();

    try {
      jsonData.putOpt(PROFILE_NAME_KEY, profileName);
    } catch (JSONException e) {
      AppLog.error(e);
    }

    return buildMessage(jsonData.toString(), type);
  }

  public String buildPacksMessage(ArrayList<Pack> packs, MessageType messageType) {
    return buildMessage(buildPacksJson(packs), messageType);
  }

  /**
   * Builds a JSON array with one object per pack, holding its "packId",
   * its "index" in the list and its "handle".
   * @param packs ArrayList of pack objects to send
   * @return a JSON description of the packs being sent.
   */
  public String buildPacksJson(ArrayList<Pack> packs) {
    // Iterates over a shallow copy, so changes the caller makes to its list during the loop do not
    // affect the output.
    ArrayList<Pack> packList = new ArrayList<>(packs);

    JSONArray packArray = new JSONArray();

    for (int i = 0; i < packList.size(); ++i) {
      JSONObject packJSON = new JSONObject();

      Pack pack = packList.get(i);
      // The helper tag takes priority over lesson. Lesson handles always use level 1. For example,
      // a pack with id "abc" tagged lesson at position 0 becomes
      // {"packId":"abc","index":"0","handle":"lesson.abc.p1"}.
      boolean isHelper = pack.getTags().contains("helper");
      boolean isLesson = pack.getTags().contains("lesson");
      final int lessonLevel = 1;

      try {
        packJSON.putOpt("packId", pack.getId());
        // The index is stored as a string, not a JSON number.
        packJSON.putOpt("index", i + "");

        if(isHelper) {
          packJSON.putOpt("handle", String.format("helper.%s", pack.getId()));
        } else if(isLesson) {
          packJSON.putOpt("handle", String.format("lesson.%s.p%d", pack.getId(), lessonLevel));
        } else {
          packJSON.putOpt("handle", String.format("pack.%s", pack.getId()));
        }

      } catch (JSONException e) {
        AppLog.error(e);
      }

      // An object whose puts failed is still added, so every input pack gives exactly one array
      // entry.
      packArray.put(packJSON);
    }

    return packArray.toString();
  }

  /**
   * Always returns true, whether or not sendMessage found a link to deliver on.
   */
  public boolean packCompleted(JSONObject json) {
    boolean completed = true;

    sendMessage(MessageType.PACK_COMPLETED, json.toString());

    return completed;
  }

  public void sendSleepToy() {
    // When the parent is not reachable over the socket, the toy is also put to sleep locally
    // through the delegate, with null data and address. SLEEP_TOY is still sent afterwards in
    // every case.
    if((!SocketIoManager.getInstance().isConnected() ||
        !SocketIoManager.getInstance().isParentOnline()) &&
        getCommunicationDelegate() != null){
      getCommunicationDelegate().sleepToy(null, null);
    }

    sendMessage(MessageType.SLEEP_TOY, null);
  }

  /**
   * Only forwards to the delegate. Nothing is sent from here, and the call is skipped when no
   * delegate is available.
   */
  public void sendPacksList(String data){
    if(getCommunicationDelegate() != null) {
      getCommunicationDelegate().sendPacksList(data);
    }
  }

  /**
   * Static nested task that submits the stored reference token. The "process-reference-token" flag
   * is cleared only when the server call returns true. After a false result or an exception, the
   * flag stays set and the next submitReferenceToken call queues the task again. It always returns
   * true, so the task result does not reflect success.
   */
  private static class SubmitReferenceTokenTask extends AsyncTaskHandler.AsyncTask2<Boolean> {
    private String referenceToken;
    private String productId;

    public SubmitReferenceTokenTask(String referenceToken, String productId) {
      this.referenceToken = referenceToken;
      this.productId = productId;
      setTag("SubmitReferenceTokenAsyncTask");
      setPersistent(false);
    }

    @Override
    public Boolean call() {
      try {
        if(ServerApi.submitReferenceToken(referenceToken, AppUtils.getDeviceIdChecksum(), productId)){
          Preferences.put("process-reference-token", false);
          Preferences.commit();
        }
      } catch (Exception e) {
        AppLog.warn(e);
      }

      return true;
    }
  }

  /**
   * Queues a submission only when the flag is set and the selected profile id is not "0". The
   * selected profile id is what gets sent as the product id.
   */
  public static void submitReferenceToken(){
    String productId = ProfileManager.getSelectedProfileId();

    boolean processToken = Preferences.getBoolean("process-reference-token");

    if(!productId.equals("0") && processToken){
      String referenceToken = Preferences.getString("smarttoy-reference-token");

      AsyncTaskHandler.getInstance().enqueueTask(new SubmitReferenceTokenTask(referenceToken, productId), AsyncTaskHandler.TaskPriority.Priority);
    }
  }

  /**
   * Records "Record Test" as pass or fail, then sends TEST_TOY_RECORDING_DONE with {"RES":true} or
   * {"RES":false}.
   */
  public void sendRecordingTestResult(boolean success) {
    JSONObject message = new JSONObject();
    try {
      message.putOpt(RESULT_KEY, success);
    } catch (Exception e) {
      AppLog.warn(e);
    }

    putTestResult(RECORD_TEST_LABEL, success ? PASS_VALUE : FAIL_VALUE);

    sendMessage(MessageType.TEST_TOY_RECORDING_DONE, message.toString());
  }

  public void sendBatteryStatus() {
    JSONObject message = new JSONObject();

    Context context = Application.getInstance().getApplicationContext();

    // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
    // broadcast without keeping a registration.
    Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    //noinspection ConstantConditions
    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL;

    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // The percentage is sent as a fraction, not out of 100. For example, level 45 with scale 100
    // gives 0.45. Charging is true for both the charging and the full status.
    float batteryPercent = level / (float) scale;

    try {
      message.putOpt(CHARGING_KEY, isCharging);
      message.putOpt(PERCENT_KEY, batteryPercent);

      getInstance().sendMessage(MessageType.BATTERY_STATUS, message.toString());
    } catch (Exception e) {
      AppLog.warn(e);
    }
  }

  /**
   * Sends GET_API_TOKEN to the parent. sendApiTokenRequest instead calls the delegate directly and
   * sends nothing.
   */
  public void requestApiToken() {
    AppLog.debug("Async Task: get api token from parent");
    sendMessage(MessageType.GET_API_TOKEN, null);
  }

  public void sendLedTestDone() {
    // Always records a pass. This method has no failure path.
    putTestResult(LED_TEST_LABEL, PASS_VALUE);
    sendMessage(MessageType.TEST_TOY_LED_DONE, null);
  }

  public static ConnectionChannel getConnectionChannel() {
    return connectionChannel;
  }

  /**
   * The preference survives a process restart. If it is still set, the run ended without
   * setTestAppRunning(false), so the same teardown is run now.
   */
  public static void clearTestDataAfterCrash() {
    if(Preferences.getBoolean(TEST_APP_RUNNING_KEY)){
      AppLog.error("Clear test app data after crash");
      setTestAppRunning(false);
    }
  }

  /**
   * The static flag changes at once. Starting writes the preference and switches to the local
   * server on the caller's thread. Stopping schedules the Wi-Fi removal, the preference removal
   * and the switch back to the production server on the executor, after the given delay.
   */
  public static void setTestAppRunning(boolean running) {
    testAppRunning = running;

    if(testAppRunning){
      Preferences.put(TEST_APP_RUNNING_KEY, true);
      AppUtils.useLocalServer();
    }else{
      Application.getInstance().scheduleOnExecutor(new Runnable() {
        @Override
        public void run() {
          Application.getInstance().getSmartToyApplicationDelegate().removeAllWiFiNetworks();
          Preferences.remove(TEST_APP_RUNNING_KEY);
          AppUtils.useProductionServer();
        }
      }, 0.5);
    }
  }

  public static boolean isTestAppRunning() {
    return testAppRunning;
  }

  /**
   * True until the content data paths are set up, which AppUtils.initialize does at start.
   */
  public static boolean isSyncing() {
    return !ContentPackManager.isInitialized();
  }

  /**
   * True once the parent started a toy software update; the toy restarts when it is installed.
   */
  public static boolean isUpdating() {
    return updateStarted;
  }

  /**
   * True for every stage except NONE.
   */
  public static boolean isTestStageActive() {
    return testStage != TestStage.NONE;
  }

  public static TestStage getTestStage() {
    return testStage;
  }

  public static void setTestStage(TestStage testStage) {
    ToyMessenger.testStage = testStage;
  }

  /**
   * Maps a test request to its DONE type. IR and DSP also record pass or fail, and G-sensor only
   * maps the type. Any other type is sent unchanged with no result recorded. For example,
   * TEST_TOY_IR_SENSOR with pass false records "IR Test":"fail" and sends TEST_TOY_IR_SENSOR_DONE
   * with {"RES":false}.
   */
  public void sendTestResult(MessageType testMessageType, boolean pass) {
    MessageType sendMessageType = testMessageType;


    switch (testMessageType) {
      case TEST_TOY_IR_SENSOR:
        sendMessageType = MessageType.TEST_TOY_IR_SENSOR_DONE;
        putTestResult(IR_TEST_LABEL, pass ? PASS_VALUE : FAIL_VALUE);
        break;
      case TEST_TOY_DSP_SENSOR:
        sendMessageType = MessageType.TEST_TOY_DSP_SENSOR_DONE;
        putTestResult(DSP_TEST_LABEL, pass ? PASS_VALUE : FAIL_VALUE);
        break;
      case TEST_TOY_G_SENSOR:
        sendMessageType = MessageType.TEST_TOY_G_SENSOR_DONE;
        break;
    }

    JSONObject message = new JSONObject();
    try {
      message.putOpt(RESULT_KEY, pass);
    } catch (Exception e) {
      AppLog.warn(e);
    }

    getInstance().sendMessage(sendMessageType, message.toString());
  }

  /**
   * When the caller asks for BLE, the internet is active and the parent is not online, it first
   * asks the socket manager to reconnect if disconnected. It then reports battery, ids, SSID,
   * internet state, volume and setup mode in one INFO message.
   */
  public void sendInfo(boolean sendOnBle) {
    Application.getInstance().acquireWakeLock();

    if(sendOnBle && AsyncTaskHandler.getInstance().isActive()
            && !SocketIoManager.getInstance().isParentOnline()) {
      SocketIoManager.getInstance().reconnectIfDisconnected();
    }

    JSONObject message = new JSONObject();

    try {
      Context context = Application.getInstance().getApplicationContext();

      Intent powerStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      //noinspection ConstantConditions
      int chargingStatus = powerStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      boolean isCharging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
              chargingStatus == BatteryManager.BATTERY_STATUS_FULL;

      int level = powerStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = powerStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // The same fraction as in sendBatteryStatus, between 0 and 1 when the broadcast carries
      // valid values.
      float batteryLevel = level / (float) scale;

      String ssid = WifiConnectionManager.getInstance().getConnectedSsid();

      message.putOpt(CHARGING_KEY, isCharging);
      message.putOpt(PERCENT_KEY, batteryLevel);
      message.putOpt(TSI_KEY, AppUtils.getTeamSocketId());
      message.putOpt(TOY_CHIP_ID_KEY, AppUtils.getApiVersion());
      message.putOpt(TOY_PRODUCT_ID_KEY, AppUtils.getProductId());

      // The SSID is left out when the device is not connected to Wi-Fi, rather than being sent
      // empty.
      if(!TextUtils.isEmpty(ssid)) {
        message.putOpt(SSID_KEY, ssid);
      }

      String internetStatus = AsyncTaskHandler.getInstance().isActive() ? ON_VALUE : OFF_VALUE;
      message.putOpt(INTERNET_CONNECTED_KEY, internetStatus);
      message.putOpt(VOLUME_KEY, Preferences.getFloat(VOLUME_KEY));

    } catch (Exception e) {
      AppLog.warn(e);
    }

    try {
      // Kept in its own try block, so the setup-mode flag is still added even if the first block
      // threw partway through.
      message.putOpt(SETUP_MODE_KEY, Application.getInstance().getSmartToyApplicationDelegate().isToyInSetupMode());
    } catch (Exception e) {
      AppLog.warn(e);
    }

    // sendOnBle picks which transport is tried first. See sendMessageToChannel.
    getInstance().sendMessageToChannel(MessageType.INFO, message.toString(), sendOnBle);
  }

  public void sendApiTokenRequest() {
    getCommunicationDelegate().getApiToken(null, null);
  }

  /**
   * Creates the results object on first use. Writing the same label again overwrites the earlier
   * value.
   */
  public void putTestResult(String label, String result) {
    try {
      if(testResults == null) {
        testResults = new JSONObject();
      }

      testResults.putOpt(label, result);
    } catch (Exception e) {
      AppLog.warn(e);
    }
  }

  public JSONObject getTestResults() {
    return testResults;
  }

  /**
   * After this call, getTestResults returns null until the next putTestResult.
   */
  public void clearTestResults() {
    testResults = null;
  }

  /**
   * Has no effect unless the test app is running. It ends the test through the delegate with
   * forceEnd true and no data.
   */
  public void forceEndTest() {
    if(isTestAppRunning()) {
      AppLog.error("Test App: forceEndTest");

      getCommunicationDelegate().endTest(null, true);
    }
  }

  /**
   * Runs on a new thread, so the caller returns at once. If the audio file exists, it runs batch
   * recognition and sends the recognizer's sessionId. Otherwise it sends "<timeout>". Either
   * result goes out as TEST_TOY_AEC_MODE_TEST_END under RESULT_KEY. An exception is only logged,
   * and no result is sent.
   */
  public void runVoiceRecognitionTest(final String audioPath){
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String rec;
          if(ContentPackManager.fileExists(audioPath)) {
            String languages[]={
                    "play heroic music",
                    "what can i say",
                    "practice our powers",
                    "training mission",
                    "do a sweep",
                    "sweep the room",
                    "i dont know",
                    "im not sure",
                    "show me around",
                    "with great power comes great responsibility",
                    "whats your secret identity",
                    "do you know peter parker",
                    "what are we doing",
                    "what do you do when im gone",
                    "how old are you",
                    "what do you do for fun",
                    "how did you get your powers",
                    "who are your parents",
                    "is your costume uncomfortable",
                    "whats the weather like today",
                    "what day is it",
                    "what time is it",
                    "how are you",
                    "hows it going",
                    "hows life",
                    "how you doing",
                    "hows your day",
                    "how have you been",
                    "look behind you",
                    "where do you live",
                    "where did the spider bite you",
                    "how many people have you saved",
                    "whats your moms name",
                    "whats your spider sense saying",
                    "whats your spider sense telling you",
                    "do you know batman",
                    "whats your favorite color",
                    "who made your costume",
                    "who made your suit",
                    "what is your webbing made of",
                    "whats your favorite food",
                    "whats up",
                    "what have you been up to",
                    "whats going on",
                    "what have you been doing",
                    "sup",
                    "looking good",
                    "whats your costume made of",
                    "whos your best friend",
                    "who is your favorite superhero",
                    "where do you go to school",
                    "do you have a girlfriend",
                    "do you know any other superheroes",
                    "what is it like to shoot webs",
                    "do something",
                    "how do you work",
                    "how does this work",
                    "say something",
                    "what are you",
                    "what can you do",
                    "what can we do",
                    "whats my super power",
                    "what do you want to do",
                    "spider man",
                    "whats my secret identity",
                    "whats my name",
                    "whats aunt may doing",
                    "set the alarm",
                    "set my alarm",
                    "wake me up",
                    "fuck you",
                    "mother fucker",
                    "you suck",
                    "screw you",
                    "give me an update",
                    "start the sales demo",
                    "start main mysterio mission",
                    "play electro main mission",
                    "look something up",
                    "can i ask you a question",
                    "can you look something up",
                    "can i ask you something",
                    "ocean test mode",
                    "start the secret meeting",
                    "use my power",
                    "activate developer mode",
                    "whats your battery level",
                    "how much battery do you have",
                    "do you need to charge",
                    "turn the volume down",
                    "volume down",
                    "turn down the volume",
                    "speak quieter",
                    "talk quieter",
                    "turn the volume up",
                    "volume up",
                    "turn up the volume",
                    "speak louder",
                    "talk louder",
            };
            // With the default model turned off, the recognizer uses the config and model files
            // found from the comma-separated phrase string below.
            boolean useDefaultModel=false;
            String modelPath="play heroic music,lets have fun,what can I say,lets have some fun,lets play,play a game with me,practice our powers,training mission,go on a mission,fight some bad guys,lets kick some butt,lets chat,tell me a joke,make me laugh,say something funny,go on patrol,patrol the city,sweep the area,do a sweep,sweep the room,stand down,stop guarding my room,the coast is clear,guard my room,whats the crime report,tell me a story,i dont know,im not sure,show me around,go to sleep,take a break,with great power comes great responsibility,whats your secret identity,do you know peter parker,what are we doing,what do you do when im gone,how old are you,what do you do for fun,how did you get your powers,who are your parents,is your costume uncomfortable,whats the weather like today,what day is it,what time is it,how are you,hows it going,hows life,look behind you,where do you live,where did the spider bite you,how many people have you saved,whats your moms name,whats your spider sense saying,do you know batman,whats your favorite color,who made your costume,what is your webbing made of,whats your favorite food,whats up,looking good,whats your costume made of,whos your best friend,where do you go to school,do you have a girlfriend,do you know any other superheroes,what is it like to shoot webs,do something,how do you work,how does this work,hows school,say something,what are you,what can you do,what can we do,whats my super power,what do you want to do,spider man,spidey,whats my secret identity,whats my name,whats aunt may doing,set the alarm,set my alarm,wake me up,test eye animations,fuck,fuck you,mother fucker,you suck,screw you,shit,bitch,dumb ass,activate demo mode,start the sales demo,start main mysterio mission";
            // The first returned path is used as the model config file and the second as the model
            // file, so the list must contain at least two entries.
            ArrayList<String> paths=ContentPackManager.getModelConfigPaths(modelPath);
            String modelConfigFileName = paths.get(0);
            String modelFileName = paths.get(1);
            // Passed to recognizeBatch as 1 when CobaltModelManager reports the model file already
            // loaded, and as 0 otherwise.
            boolean singleKeywordMode = com.calveza.cobalt.CobaltModelManager.getInstance().isLoaded(modelFileName);

            SpeechRecognizer recognizer = new SpeechRecognizer();
            rec = recognizer.recognizeBatch(audioPath, languages, useDefaultModel, modelConfigFileName, modelFileName, singleKeywordMode?1:0, 0).sessionId;
          } else {
            rec = "<timeout>";
          }
          JSONObject data = new JSONObject();
          data.putOpt(RESULT_KEY, rec);
          ToyMessenger.getInstance().sendMessage(MessageType.TEST_TOY_AEC_MODE_TEST_END, data.toString());
        } catch (Exception e) {
          AppLog.warn(e);
        }
      }
    }).start();
  }

  /**
   * Sends nothing itself. It asks the delegate for the profile with null data, and the delegate
   * decides what to send.
   */
  public void sendProfileUpdateOnBle() {
    AppLog.debug("sendProfileUpdateOnBLE");
    getCommunicationDelegate().getProfile(null);
  }

  /**
   * The value from isInterruptionAllowed(true) is sent as the AAI flag of the current-activity
   * message.
   */
  public void sendCurrentActivity() {
    boolean isPlaying = ActivityManager2.getInstance().isInterruptionAllowed(true);

    sendCurrentActivityState(isPlaying);
  }

  /**
   * Sends only when an activity name is present. CAPABILITY_KEY carries the name and AAI_KEY
   * carries the flag. With no current activity, nothing is sent.
   */
  public void sendCurrentActivityState(boolean isPlaying) {
    String onActivity = ActivityManager2.getInstance().getCurrentActivity();

    if(!TextUtils.isEmpty(onActivity)) {
      JSONObject message = new JSONObject();
      try {
        message.putOpt(CAPABILITY_KEY, onActivity);
        message.putOpt(AAI_KEY, isPlaying);
      } catch (Exception e) {
        AppLog.warn(e);
      }

      getInstance().sendMessage(MessageType.CURRENT_ACTIVITY, message.toString());
    }
  }

  /**
   * Ready only when a skimmed profile is available and no download is still pending.
   */
  public boolean isProfileReady() {
    return  skimmedProfileAvailable && !profileDownloadPending;
  }

  /**
   * Although this is an instance method, it writes the static field, so the value is shared by the
   * whole process.
   */
  public void setSkimmedProfileAvailable(boolean skimmedProfileAvailable) {
    AppLog.error("Skimmed profile avaialble = %b", skimmedProfileAvailable);

    ToyMessenger.skimmedProfileAvailable = skimmedProfileAvailable;
  }

  public void setProfileDownloadPending(boolean b){
    profileDownloadPending = b;
  }

  /**
   * Inner task queued by handleIncomingMessage when the socket is connected but the parent is
   * marked offline. It queries the server with the team socket id, stores the result as the
   * parent-online flag and records a socket status stat.
   */
  private class SocketIoCheckTask extends AsyncTaskHandler.AsyncTask2<Boolean>{

    public SocketIoCheckTask(){
      setTag("SocketIOCheckAsyncTask");
      setPersistent(false);
    }

    @Override
    public Boolean call() {
      try {
        JSONObject response = ServerApi.getParentOnlineStatus(AppUtils.getTeamSocketId());
        boolean isOnline = false;

        if (response != null) {
          isOnline = response.optBoolean("isParentOnline");
        }
        // A null response, or a response without "isParentOnline", stores false, because
        // optBoolean defaults to false.
        SocketIoManager.getInstance().setParentOnline(isOnline);
        Application.getInstance().getSmartToyApplicationDelegate().createSmartToyStat(StatKeys.StatType.SocketIO_Status, null);
      } catch (Exception e) {
        AppLog.warn(e);
      }

      return true;
    }
  }
}
