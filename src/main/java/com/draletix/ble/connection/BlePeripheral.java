/*
 * Runs the device as a BLE GATT peripheral: it builds a primary service with three
 * characteristics, opens a GATT server once the adapter is on, and advertises that service so a
 * central can connect. Adapter state broadcasts drive the lifecycle: STATE_ON schedules
 * advertiseWhenEnabled, which re-runs init and startGattServer, whose onServiceAdded starts
 * advertising on a worker thread; STATE_OFF resets the sending state and turns the adapter back
 * on. Incoming writes are framed by "#MS" and "#ME" markers, reassembled per device address and
 * passed to ToyMessenger. Outgoing messages are queued and sent one at a time as "#MS", UTF-8
 * chunks of at most 20 bytes, then "#ME", as indications on the connection characteristic; after
 * the first marker, each step is triggered by a central write to the post characteristic.
 * reconnect cycles the adapter, with a 20-second timeout that retries if the adapter stays off.
 */
package com.draletix.ble.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;

import com.draletix.android.Application;
import com.draletix.ToyMessenger;
import com.draletix.StatKeys;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * This peripheral handles bluetooth communication on android versions 5.0 and above (LOLLIPOP)
 **/
@TargetApi(21)
public class BlePeripheral implements SmartToyConnection {
	//region Enumerations
	public enum BleInitState {
		/**
		 * advertiseWhenEnabled skips re-initialisation only while the state is Advertising, and
		 * isScanning reports true only for that state.
		 */
		kBleInitStateDisabled, // Hardware switched off
		kBleInitStateEnabled, // Hardware switched on, but no initialization sequence has been commenced
		kBleInitStateInitializing, // Restart in progress
		kBleInitStateServiceAdded, // Ready to advertise
		kBleInitStateSuccessfullyAdvertised, // Successfully advertising
		kBleInitStateFailedToAdvertise,//Failed to advertise
		kBleInitStateAdvertising // Advertising started (already 'enabled')
	}

	/**
	 * Drives sendPendingChunk: Start sends the "#MS" marker and moves to Mid, Mid sends data
	 * chunks until the text is used up and moves to End, and End sends "#ME" and returns to None.
	 */
	public enum BleSendingStatus {
		kBleSendingStatusNone,
		kBleSendingStatusStart,
		kBleSendingStatusStartSent,
		kBleSendingStatusEnd,
		kBleSendingStatusEndSent,
		kBleSendingStatusMid
	}
	//endregion

	//region Members

	// Connection information
	private Context context;
	/**
	 * Replaced on each startGattServer call, which closes the previous instance first; all request
	 * callbacks answer through this field.
	 */
	private BluetoothGattServer gattServer;
	/**
	 * Target of every outgoing indication; set when a complete message arrives while
	 * initialCallPending is true, or from a queued message's associated central, and cleared on
	 * disconnect or adapter-off.
	 */
	private BluetoothDevice connectedCentral;
	private BleSendingStatus sendingStatus;
	private String pendingData; // Internally queued for actually sending
	/**
	 * The field is assigned only in postData, to the connection characteristic built in init, and
	 * is nulled when a message ends or the link is reset.
	 */
	private BluetoothGattCharacteristic postCharacteristic;
	/**
	 * Non-null while a message is in flight; sendNextQueuedMessage starts a new message only when
	 * this is null, which sends messages strictly one after another.
	 */
	private HashMap<String, Object> currentMessage;
	/**
	 * FIFO of pending messages, each a map holding "completeMessage" (a map with the JSON text)
	 * and "associatedCentral" (the central connected when it was queued).
	 */
	private ArrayList<HashMap<String, Object>> messageQueue;
	private BleInitState initState;
	private BluetoothGattService gattService;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Reported by isConnected; set when the first complete message arrives after stopHeartbeat,
	 * cleared by a matching disconnect and by resetAdvertising.
	 */
	private boolean connected = false;
	/**
	 * Set by stopHeartbeat and consumed by the next "#ME" in processReceivedData.
	 */
	private boolean initialCallPending = false;
	/**
	 * Character index into pendingData where the next chunk starts; it counts chars, not UTF-8
	 * bytes.
	 */
	private int sendOffset;
	/**
	 * Reassembly buffers keyed by the central's address, so writes from different centrals are
	 * collected separately.
	 */
	private HashMap<String, String> partialMessages = new HashMap<String, String>();
	// Handler for any connection events (work on the main queue)
	private Handler handler = new Handler(Application.getInstance().getApplicationContext().getMainLooper());
	/**
	 * Kept apart from handler so the 20-second restart timeout survives resetAdvertising clearing
	 * handler, and so it can be cancelled without touching other main-thread work.
	 */
	private Handler restartTimeoutHandler = new Handler(Application.getInstance().getApplicationContext().getMainLooper());
	/**
	 * Stops reconnect from stacking restarts; cleared by onBluetoothEnabled or when the timeout
	 * fires.
	 */
	private boolean restartScheduled;

	/**
	 * Reset to false by each init, then cached by isBonded once its capability check passes.
	 */
	private boolean bleSupported;

	/**
	 * Worker thread on which advertising start and write-request handling run, away from the GATT
	 * callback thread.
	 */
	private HandlerThread bleThread = new HandlerThread("BLE_Thread");
	private Handler bleHandler = null;
	//endregion

    /***
     * Constructor
     ***/
    public BlePeripheral() {
        // The receiver is registered before init, so the STATE_ON broadcast caused by init's
        // enable call is caught.
        registerStateReceiver();
        init();
    }

    /*** Registers the Bluetooth state receiver to capture and react to changes ***/
    private void registerStateReceiver() {
        // Registered on the application context, so it is not tied to any activity's lifetime.
        Application.getInstance().getApplicationContext().registerReceiver(
			new BroadcastReceiver()
            {
                @Override
				public  void onReceive(Context context, Intent intent)
                {
                    // Only STATE_ON and STATE_OFF are acted on; the turning-on and turning-off
                    // states and a missing extra (read as -1) are ignored.
                    if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)  == BluetoothAdapter.STATE_ON)
                        onBluetoothEnabled();
                    else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)  == BluetoothAdapter.STATE_OFF)
                        onBluetoothDisabled();
                }
			}
                , new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /***
     * Initialization steps for bluetooth connection
     **/
    private void init() {
        context = Application.getInstance().getApplicationContext();

        // Initialize states
        initState = BleInitState.kBleInitStateDisabled;

        // Start the BLE worker thread
        if(!bleThread.isAlive())
            bleThread.start();
        // getLooper waits until the started thread has a looper, so bleHandler is usable on
        // return; a repeated init reuses the running thread but creates a new handler.
        bleHandler = new Handler(bleThread.getLooper());

        // Get the bluetooth adapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // startGattServer uses bluetoothManager only after isBonded passes, which requires API
            // 21, so the fallback branch below never reaches it.
            bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The name set here is what startAdvertising includes in the advertisement.
		bluetoothAdapter.setName(AppUtils.getBleName());

		// Makes isBonded re-run its capability check after every re-initialisation.
		bleSupported = false;

        // Create service
        gattService = new BluetoothGattService(UUID.fromString("38A561E5-D18A-4C92-9F73-DBC0E5CD2E13"), BluetoothGattService.SERVICE_TYPE_PRIMARY);

		// Create connection event characteristic
		BluetoothGattCharacteristic connectionCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("740563D5-3736-4033-87B5-029C38CCC893"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

		// Each characteristic gets one readable and writable descriptor preset to the
		// enable-notification value; onDescriptorReadRequest returns that stored value.
		BluetoothGattDescriptor connectionDescriptor = new BluetoothGattDescriptor(
				UUID.fromString("740563D5-3736-4033-87B5-029C38CCC894"),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
		connectionDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		connectionCharacteristic.addDescriptor(connectionDescriptor);

        // Create post characteristic
        BluetoothGattCharacteristic postCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("1EAEBABD-4CE8-48C3-A1FC-FBE733E1E6EA"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        BluetoothGattDescriptor postDescriptor = new BluetoothGattDescriptor(UUID.fromString("1EAEBABD-4CE8-48C3-A1FC-FBE733E1E6EB"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        postDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        postCharacteristic.addDescriptor(postDescriptor);

        // Create write characteristic
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("81E4C615-62F2-48B6-8BE4-96DCD0801BB7"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        BluetoothGattDescriptor writeDescriptor = new BluetoothGattDescriptor(UUID.fromString("81E4C615-62F2-48B6-8BE4-96DCD0801BB8"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        writeDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        writeCharacteristic.addDescriptor(writeDescriptor);

		// Add characteristics
		gattService.addCharacteristic(connectionCharacteristic);
		// This local postCharacteristic is separate from the field of the same name; the field is
		// assigned only in postData.
		gattService.addCharacteristic(postCharacteristic);
		gattService.addCharacteristic(writeCharacteristic);

		// A new empty queue on every init, so the re-initialisation in advertiseWhenEnabled drops
		// any messages queued before it.
		messageQueue = new ArrayList<HashMap<String, Object>>();

        if(bluetoothAdapter != null)
        {
            // Enabling is asynchronous; the STATE_ON broadcast that follows runs
            // onBluetoothEnabled.
            bluetoothAdapter.enable();
        }
    }

    /***
     * Returns true if this device can act as a BLE peripheral: OS version, multiple advertisement,
     * offloaded filtering and offloaded scan batching support
     **/
    @Override
    public boolean isBonded() {
        // The check runs only while the cached flag is false, so once a device passes it is not
        // queried again until init resets the flag; all three adapter capabilities must be
        // reported.
        if(!bleSupported)
            bleSupported = Build.VERSION.SDK_INT >= 21 && bluetoothAdapter != null
                    && Build.VERSION.SDK_INT >= 21 && bluetoothAdapter != null &&
                    bluetoothAdapter.isMultipleAdvertisementSupported() &&
                    bluetoothAdapter.isOffloadedFilteringSupported() && bluetoothAdapter.isOffloadedScanBatchingSupported();
        return bleSupported;
    }

    /***
     * Called when the app is about to go in background
     **/
    @Override
    public void onPause() {
        // Remove all pending callbacks before turning bluetooth off
        if(isBonded()) {
            // Pending advertise, disable and worker tasks are dropped before the adapter is turned
            // off, so none of them runs after the pause; the STATE_OFF broadcast then runs
            // onDisabledRunnable, which turns the adapter back on.
            initState = BleInitState.kBleInitStateEnabled;
            handler.removeCallbacksAndMessages(null);
            bleHandler.removeCallbacksAndMessages(null);
            initState = BleInitState.kBleInitStateDisabled;
            bluetoothAdapter.disable();
        }
    }

    /***
     * Called when the app enters foreground
     **/
    @Override
    public void onResume() {
        // If the adapter is off, enabling it lets the STATE_ON broadcast schedule advertising;
        // otherwise advertising is scheduled directly with the same 200 ms delay that
        // onBluetoothEnabled uses.
        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
            bluetoothAdapter.enable();
        else if(isBonded()) {
            handler.removeCallbacks(advertiseWhenEnabled); // Replace any pending advertise callback
            handler.postDelayed(advertiseWhenEnabled, 200);
        }
    }

    /***
     * Turns bluetooth on if it is off
     **/
    @Override
    public void disconnect() {
        // Acts only when the adapter is off; an enabled adapter and any open link are left as they
        // are.
        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
        {
            AppLog.debug("Enable bluetooth");
            bluetoothAdapter.enable();
        }
    }

    /***
     * Returns true if the bluetooth adapter exists and is enabled
     **/
    @Override
    public boolean isAuthorized() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /***
     *  Start GATT service
     **/
    synchronized private void startGattServer()
    {
        // Needs an enabled, capable adapter; otherwise, on a capable device, disconnect turns the
        // adapter on so that the later STATE_ON broadcast retries this.
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && isBonded()) {
            // Closing the previous server first leaves only one server holding the service when
            // this runs again after the adapter is re-enabled.
            if (gattServer != null)
                gattServer.close();
            gattServer = bluetoothManager.openGattServer(context, new BluetoothGattServerCallback()
            {
                // on Connection State Change
                @Override
                public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                    if(newState == BluetoothGatt.STATE_CONNECTED) {
                        AppLog.debug("BLE Peripheral: device connected "+device.getAddress());
                    } else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // This wake lock is released in advertiseCallback.onStartSuccess once
                        // advertising resumes.
                        Application.getInstance().acquireWakeLock();
                        AppLog.debug("BLE Peripheral: device disconnected "+device.getAddress());
                        // A null connectedCentral counts as a match, so a disconnect before any
                        // complete message still resets state; when another device disconnects
                        // while a central is tracked, only the running test is ended.
                        if(connectedCentral == null || connectedCentral.getAddress().equals(device.getAddress()))
                        {
                            // Reset all connected centrals and start advertising again
                            messageQueue.clear();
                            connectedCentral = null;
                            currentMessage = null;
                            messageQueue.clear();
                            sendOffset = 0;
                            pendingData = null;
                            sendingStatus = BleSendingStatus.kBleSendingStatusNone;
                            postCharacteristic = null;
                            connected = false;
                            BleConnection.getInstance().reconnect();
                            Application.getInstance().getSmartToyApplicationDelegate().createSmartToyStat(StatKeys.StatType.Bluetooth_Status, null);
                        }
                        // Make sure there are no tests still running
                       ToyMessenger.getInstance().forceEndTest();
                    }
                }

                @Override
                public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                    // Returns the characteristic's whole stored value, echoing the requested
                    // offset.
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
                }

                @Override
                public void onServiceAdded(int status, BluetoothGattService service) {
                    // Advertising starts only after the service is registered, so a central that
                    // connects from the advertisement finds the service; any exception, such as a
                    // missing advertiser, is logged.
                    bleHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                               startAdvertising();
                            } catch (Exception ex) {
                                AppLog.error(ex);
                            }
                        }
                    });

                    AppLog.debug("BLE Peripheral: onServiceAdded");
                }

				@Override
				public void onNotificationSent(BluetoothDevice device, int status) {
					AppLog.debug("BLE Peripheral: onNotificationSent");
				}

				@Override
				public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattCharacteristic characteristic, final boolean preparedWrite, final boolean responseNeeded, final int offset, final byte[] value) {
					// Writes are handed to the single worker thread in arrival order, so
					// handleWriteRequest processes chunks from a central one at a time; exceptions
					// are logged so the thread keeps running.
					bleHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								handleWriteRequest(device,requestId,characteristic,preparedWrite,responseNeeded,offset,value);
							} catch (Exception ex) {
								AppLog.error(ex);
							}
						}
					});

				}

                @Override
                public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                    AppLog.error("BLE Peripheral: onExecuteWrite "+execute);
                    // Acknowledges with no value; each write request has already been handled on
                    // arrival in onCharacteristicWriteRequest.
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }

                @Override
                public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                    AppLog.error("BLE Peripheral: onDescriptorReadRequest "+descriptor.getUuid());
                    gattServer.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,offset,descriptor.getValue());
                }

                @Override
                public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                    AppLog.error("BLE Peripheral: onDescriptorWriteRequest "+descriptor.getUuid());
                    // The response echoes the descriptor's current value and the written bytes are
                    // not stored, so later reads still return the preset value.
                    gattServer.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,offset,descriptor.getValue());
                }
            });

            // If openGattServer returned null, onResume retries: it either enables the adapter or
            // reschedules advertiseWhenEnabled after 200 ms.
            if (gattServer != null) {
                // Registration completes asynchronously in onServiceAdded, which then starts
                // advertising.
                gattServer.addService(gattService);
            } else {
                onResume();
            }
        } else if(bleSupported)
            disconnect();
    }

    /***
     * bytesToString
     **/
    private String bytesToString(byte[] value)
    {
        // Null or empty input yields null; bytes are decoded with the platform default charset,
        // UTF-8 on Android.
        if(value != null && value.length > 0)
        {
            String dataString = new String(value);
            return dataString;
        }
        return null;
    }

    /***
     * Handle Write Request
     **/
    private void handleWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
    {
        // Writes to the post characteristic act as acknowledgements that pace outgoing data: the
        // write is echoed back, then the next step of the current message is sent.
        if(characteristic.getUuid().equals(UUID.fromString("1EAEBABD-4CE8-48C3-A1FC-FBE733E1E6EA"))) {
            // sendResponse runs inside the log string, so removing this log line would also remove
            // the response to the central.
            AppLog.debug("BLE Peripheral: Write POST_NOTIFICATION_UUID: "+bytesToString(value)+" ack: "+gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value));
            sendPendingChunk();
        } else if(characteristic.getUuid().equals(UUID.fromString("81E4C615-62F2-48B6-8BE4-96DCD0801BB7"))) {
            String responseString = bytesToString(value);
            // The response goes out before processing, so the central can write its next chunk
            // while this one is appended.
            boolean ack = gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            AppLog.debug("BLE Peripheral: Write WRITE_CHARACTERISTIC_UUID: device: " + device.getAddress() + " response string : " + responseString + " offset " + offset + " preparedWrite " + preparedWrite + " request " + requestId + " responseNeeded " + responseNeeded + " ack: " + ack);
            processReceivedData(responseString,"81E4C615-62F2-48B6-8BE4-96DCD0801BB7",device);
        } else {
            // As on the post branch, the error response is sent from inside the log expression.
            AppLog.error("BLE Peripheral: Write WRITE_CHARACTERISTIC_UUID GATT_REQUEST_NOT_SUPPORTED : " + bytesToString(value) + " offset " + offset + " ack: " + gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, value));
        }
    }

    /***
     * Process Received Data
     **/
    synchronized private void processReceivedData(String responseString, String receivedCharacteristicUUID, BluetoothDevice device)
    {
        // Synchronized like queueMessage, sendNextQueuedMessage and postData, so completing a
        // frame and advancing the queue do not interleave with new messages being queued.
        AppLog.debug("BLE Peripheral: Data received "+responseString+" from "+receivedCharacteristicUUID);
        String addr = device.getAddress();

        // "#MS" starts or restarts this address's buffer and every other string is appended until
        // "#ME" dispatches the whole text. Example: writes "#MS", "{\"a\":", "1}", "#ME" build "",
        // then "{\"a\":", then "{\"a\":1}", which is handed to ToyMessenger.
        if (responseString.equals("#MS")) {
            partialMessages.put(addr, "");
        } else if (responseString.equals("#ME")) {
            String fullMessage = partialMessages.get(addr);
            ToyMessenger.getInstance().handleIncomingMessage(fullMessage, null, ToyMessenger.ConnectionChannel.BLE);
            partialMessages.remove(addr);

            // The first complete message after stopHeartbeat makes its sender the connected
            // central and answers with the initial info; every later complete message instead
            // tries to start the next queued outgoing message.
            if(initialCallPending) {
                initialCallPending = false;
                connectedCentral = device;
                connected = true;
                Application.getInstance().getSmartToyApplicationDelegate().createSmartToyStat(StatKeys.StatType.Bluetooth_Status, null);
                sendInitialCall();
            } else {
                sendNextQueuedMessage();
            }
        } else {
            String msg = partialMessages.get(addr);

            AppLog.error("BLE Peripheral: Got some data but what is this?");

            partialMessages.put(addr, msg+responseString);
        }



    }

    /***
     * Sends an initial call
     **/
    private void sendInitialCall()
    {
        AppLog.error("BLE sendInitialCall");

        // The toy is woken before the info message is sent.
        Application.getInstance().silentWakeToy();
        ToyMessenger.getInstance().sendInfo(true);
    }

    /*** Marks that the initial call is to be sent after the next complete received message ***/
    @Override
    public void stopHeartbeat()
    {
        initialCallPending = true;
    }

    /*** Stub method, this does nothing in this connection method ***/
    @Override
    public void startHeartbeat()
    {

    }

    /***
     * Stop Advertising
     **/
    synchronized private void stopAdvertising()
    {
        // Failures are only logged, so a reset continues even if advertising cannot be stopped;
        // the same advertiseCallback instance given to startAdvertising is what identifies the
        // advertisement to stop.
        try {
            if (bluetoothAdapter != null) {
                BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                if (bluetoothLeAdvertiser != null) {
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                }
            }
        } catch(Exception ex) {
            AppLog.warn(ex);
        }
    }

    /***
     * Start Advertising
     **/
    private void startAdvertising()
    {
        if(bluetoothAdapter != null) {
            // Set before the request; advertiseCallback later moves the state to Advertising or
            // FailedToAdvertise.
            initState = BleInitState.kBleInitStateServiceAdded;

            BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

            AdvertiseData.Builder advertiseData = new AdvertiseData.Builder();
            advertiseData.setIncludeTxPowerLevel(false); // Drop the tx power level flag
            // Advertises the same UUID as the GATT service, so centrals can filter their scans on
            // it.
            advertiseData.addServiceUuid(new ParcelUuid(UUID.fromString("38A561E5-D18A-4C92-9F73-DBC0E5CD2E13")));
            // The 128-bit service UUID plus the device name must fit the 31-byte advertising
            // payload; a name that is too long makes the start fail, and onStartFailure then
            // cycles the adapter.
            advertiseData.setIncludeDeviceName(true);

            AdvertiseSettings.Builder advertiseSettings = new AdvertiseSettings.Builder();
            advertiseSettings.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
            advertiseSettings.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
            // A timeout of 0 keeps advertising until it is stopped or the adapter turns off.
            advertiseSettings.setTimeout(0);
            advertiseSettings.setConnectable(true);

            // The outcome arrives asynchronously in advertiseCallback.
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings.build(), advertiseData.build(), advertiseCallback);
        }
    }

    /***
     * Initializes and starts the GATT server once bluetooth is enabled
     **/
    private Runnable advertiseWhenEnabled = new Runnable()
    {
        public void run()
        {
            AppLog.debug("Bluetooth enabled, advertise with bleInitState: "+initState);
            if(initState != BleInitState.kBleInitStateAdvertising) // Make sure that we do not run this twice
            {
                // init rebuilds the adapter references, the service and an empty queue, and
                // re-enables the capability check; the state is then set to Enabled before the
                // server opens.
                init();
                initState = BleInitState.kBleInitStateEnabled;
                startGattServer();
            }
        }
    };

    /***
     * Guards against handling the disabled event or requesting a disable more than once
     **/
    boolean disableHandled = false;
    /**
     * disableHandled is cleared in onBluetoothEnabled and disableRequested when onDisabledRunnable
     * runs, so each adapter-off cycle is handled once.
     */
    boolean disableRequested = false;

    /***
     * This will reset the connection state and turn bluetooth back on after it was disabled
     **/
    private Runnable onDisabledRunnable = new Runnable()
    {
        public void run()
        {
            if(!disableHandled) {
                initState = BleInitState.kBleInitStateDisabled;
                disableRequested = false;

                // Reset the connected central and the sending state
                messageQueue.clear();
                connectedCentral = null;
                currentMessage = null;
                messageQueue.clear();
                sendOffset = 0;
                pendingData = null;
                sendingStatus = BleSendingStatus.kBleSendingStatusNone;
                postCharacteristic = null;

                // Set before enabling, so a second STATE_OFF broadcast before the adapter is back
                // on does nothing.
                disableHandled = true;
                if(bluetoothAdapter != null) {
                    AppLog.debug("BLE Peripheral: Enable bluetooth");
                    // The adapter is turned back on whenever it goes off, including after onPause
                    // and onStartFailure; the STATE_ON broadcast then restarts advertising.
                    bluetoothAdapter.enable();
                }
            }
        }
    };

    /***
     * Stop Bluetooth
     **/
    private Runnable disableBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            // Prevents a second disable request before the adapter-off cycle has been handled.
            if(!disableRequested)
            {
            disableRequested = true;
            if(bluetoothAdapter != null) {
                AppLog.debug("BLE Peripheral: Disable bluetooth");
                bluetoothAdapter.disable();
            }
            }
        }
    };

    /***
     * Called when the bluetooth adapter is turned on.
     * Initialize GATT service and start advertising
     **/
    public void onBluetoothEnabled()
    {
        disableHandled = false;

        if(restartScheduled) {
            restartTimeoutHandler.removeCallbacksAndMessages(null); // Bluetooth adapter state changed, cancel restart timeout
            restartScheduled = false;
        }

        AppLog.debug("BLE Peripheral: onBluetoothEnabled");
        handler.removeCallbacks(advertiseWhenEnabled); // Replace any pending advertise callback
        // Together with the removeCallbacks above, the 200 ms delay collapses repeated STATE_ON
        // events into a single advertiseWhenEnabled run.
        handler.postDelayed(advertiseWhenEnabled, 200);
    }

    /***
     * Called when the bluetooth adapter is turned off.
     **/
    public void onBluetoothDisabled()
    {
        // Posted to the main looper, so the reset runs on the same thread as advertiseWhenEnabled
        // and the restart runnables.
        handler.post(onDisabledRunnable);
    }

    /***
     * Send Message
     **/
    @Override
    public void sendMessage(final String message)
    {
        // Queuing runs on the application's executor, so callers do not wait on this object's
        // lock.
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                queueMessage(message);
            }
        });
    }

    /***
     * Queue Message
     **/
    synchronized private void queueMessage(String message)
    {
        // Construct hash that will be sent later
        HashMap<String,Object> messageHash = new HashMap<String, Object>();
        HashMap<String, String> completeMessage = new HashMap<String, String>();
        completeMessage.put("completeMessageJsonString", message);

        messageHash.put("completeMessage", completeMessage);
        // Records the central connected at queuing time, which may be null before the first
        // complete message; sendNextQueuedMessage uses it only when no central is set.
        messageHash.put("associatedCentral", connectedCentral);

        // The list itself is also locked around each access.
        synchronized (messageQueue) {
            messageQueue.add(messageHash);
        }
        // Sends at once if no message is in flight; otherwise the message waits until the current
        // one's "#ME" has been sent.
        sendNextQueuedMessage();
    }

    /*** Connect to a central ***/
    public void switchToCentral(BluetoothDevice central)
    {
        AppLog.debug("BLE Peripheral: Switch to central");
        // Make this central connected
        connectedCentral = central;
    }

    /*** Send the next message in line ***/
    synchronized public void sendNextQueuedMessage()
    {
        AppLog.debug("BLE Peripheral: Check and send next message in queue");

        // A message in flight blocks the queue; it is cleared only after "#ME" is sent or when a
        // reset runs.
        if(currentMessage == null) {
            if(messageQueue.size() > 0) {
                AppLog.debug("BLE Peripheral: Message in queue, lets send it");
                HashMap<String,Object> messageToSend = null;

                synchronized (messageQueue) {
                    messageToSend = messageQueue.get(0);
                }

                HashMap<String, String> message = (HashMap<String, String>) messageToSend.get("completeMessage");
                BluetoothDevice associatedCentral = (BluetoothDevice) messageToSend.get("associatedCentral");

                // The entry is copied and given a timestamp in whole seconds; for example, 12,345
                // ms becomes 12.
                HashMap<String,Object> messageWithTimestamp = new HashMap<String, Object>(messageToSend);
                messageWithTimestamp.put("timestamp", System.currentTimeMillis()/(long)1000);

                synchronized (messageQueue) {
                    // Removed before sending, so a message that fails partway is not taken from
                    // the queue again.
                    messageQueue.remove(0);
                }

                currentMessage = messageWithTimestamp;

                AppLog.error("BLE Peripheral: Switch to central? Why?");
                // The queued central is used only when no central is currently connected.
                if (associatedCentral != null && connectedCentral == null)
                    switchToCentral(associatedCentral);
                postData(message);
            }
        } else {
            AppLog.debug("BLE Peripheral: Already sending a message, check the status");
        }
    }

    /*** Post data to the peripheral ***/
    synchronized public boolean postData(HashMap<String, String> fullMessage)
    {
        AppLog.debug("BLE Peripheral: Post Data - " + fullMessage);

        // If the adapter is off or the text is missing, nothing is sent and currentMessage stays
        // set until a disconnect or adapter-off reset clears it.
        if(isAuthorized()) {
            String postDataString = fullMessage.get("completeMessageJsonString");
            if(postDataString != null)
            {
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                for(BluetoothGattCharacteristic characteristic : characteristics)
                {
                    // Data goes out on the connection characteristic, while the central's writes
                    // to the post characteristic pace it.
                    if(characteristic.getUuid().equals(UUID.fromString("740563D5-3736-4033-87B5-029C38CCC893")))
                    {
                        AppLog.debug("BLE Peripheral: Found the characteristic for the post UUID , set data and post "+characteristic.getUuid());
                        postCharacteristic = characteristic;
                        sendOffset = 0;
                        pendingData = postDataString;
                        // The Start state makes sendPendingChunk send the "#MS" marker first.
                        sendingStatus = BleSendingStatus.kBleSendingStatusStart;
                        sendPendingChunk();
                    }
                }
            }
        }

        return false;
    }

    /*** Queue pending chunk for sending ***/
    synchronized public void sendPendingChunk()
    {
        // Chunks are capped at 20 bytes, the attribute payload that fits the default 23-byte ATT
        // MTU.
        int chunkSize = 20;
        AppLog.debug("BLE Peripheral: Try to send data");

        if(sendingStatus == BleSendingStatus.kBleSendingStatusNone)
            AppLog.debug("BLE Peripheral: No data left to send.");
        else if(sendingStatus == BleSendingStatus.kBleSendingStatusStart)
        {
            AppLog.debug("BLE Peripheral: Sending status 'START'");
            postCharacteristic.setValue("#MS");
            // Passing true requests a confirmed indication; if the call fails the status stays
            // Start, so the next post write retries the marker.
            if(gattServer.notifyCharacteristicChanged(connectedCentral, postCharacteristic, true))
            {
                sendingStatus = BleSendingStatus.kBleSendingStatusMid;
                AppLog.debug("BLE Peripheral: Data sent");
            } else {
                AppLog.error("BLE Peripheral: Data didn't send - some issue?");
            }
        } else if(sendingStatus == BleSendingStatus.kBleSendingStatusEnd)
        {
            AppLog.debug("BLE Peripheral: Sending status 'END'");
            postCharacteristic.setValue("#ME");
            // On success the message is finished and the next queued message starts at once with
            // its own "#MS".
            if(gattServer.notifyCharacteristicChanged(connectedCentral, postCharacteristic, true))
            {
                sendingStatus = BleSendingStatus.kBleSendingStatusNone;
                postCharacteristic = null;
                pendingData = null;
                currentMessage = null;
                sendNextQueuedMessage();
                AppLog.debug("BLE Peripheral: Data sent");
            } else {
                AppLog.error("BLE Peripheral: Data didn't send - some issue?");
            }
        } else {

            if(pendingData == null)
                AppLog.error("BLE Peripheral: data was NULL.. Return");
            else {
                int amToSend = pendingData.length() - sendOffset;

                if (amToSend <= 20) {
                    chunkSize = amToSend;
                }

                // Reached on the write after the last data chunk, so the END marker goes out
                // within the same call.
                if (sendOffset >= pendingData.length()) {
                    sendingStatus = BleSendingStatus.kBleSendingStatusEnd;
                    sendPendingChunk();
                    AppLog.debug("BLE Peripheral: No data left to send, send the 'END' message.");
                } else {
                    // Grows the chunk one code point at a time while its UTF-8 encoding fits in 20
                    // bytes, so multibyte characters and surrogate pairs are never split. Example:
                    // 19 ASCII characters followed by "é" (2 bytes) reach 21 bytes at the 20th
                    // code point, so the chunk is 19 characters.
                    int chunkEnd = sendOffset;
                    while (chunkEnd < pendingData.length()) {
                        int next = pendingData.offsetByCodePoints(chunkEnd, 1);
                        if (pendingData.substring(sendOffset, next).getBytes(StandardCharsets.UTF_8).length > 20)
                            break;
                        chunkEnd = next;
                    }
                    chunkSize = chunkEnd - sendOffset;
                    String chunkString = pendingData.substring(sendOffset, sendOffset + chunkSize);
                    postCharacteristic.setValue(chunkString);

                    // Now tell gatt server to send chunk
                    if (!gattServer.notifyCharacteristicChanged(connectedCentral, postCharacteristic, true)) {
                        AppLog.error("BLE Peripheral: Data failed to send - some issue?");
                    } else {
                        AppLog.debug("BLE Peripheral: Data sent: " + chunkString);
                        // The offset advances only on success, so a failed chunk is resent on the
                        // next post write. Example: 45 ASCII characters go out as 0–20, 20–40 and
                        // 40–45, and the following write sends "#ME".
                        sendOffset += chunkSize;
                    }
                }
            }
        }
    }

    /*** Restart the bluetooth LE advertisement ***/
    @Override
    public void reconnect() {
        AppLog.debug("BLE Peripheral: Restart bluetooth called, restartingConnection = "+restartScheduled);

        // Ignored while a restart is pending, so repeated disconnects cause only one adapter
        // cycle.
        if(!restartScheduled) {
            restartScheduled = true;
            initState = BleInitState.kBleInitStateInitializing;
            // Held until advertiseCallback.onStartSuccess releases it.
            Application.getInstance().acquireWakeLock();
            // After 100 ms, advertising is stopped, main-thread callbacks are cleared and the
            // adapter is toggled; the resulting broadcast continues the cycle.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetAdvertising();

                    // reset adapter if it did not change within 20 seconds
                    restartTimeoutHandler.removeCallbacksAndMessages(null);
                    // If no STATE_ON arrives within 20 seconds to cancel this, the flag is cleared
                    // and, if the adapter is still off, reconnect runs again.
                    restartTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restartScheduled = false;

                            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                                AppLog.error("BLE Peripheral: restart timeout, Enable BLE now");
                                reconnect();
                            } else
                                AppLog.debug("BLE Peripheral: restart timeout, Clear flag");
                        }
                    }, 20000);

                    // Starting from on, the adapter goes off and onDisabledRunnable turns it back
                    // on; starting from off, only the enable is needed.
                    if (bluetoothAdapter.isEnabled()) {
                        AppLog.debug("BLE Peripheral: Disable bluetooth");
                        bluetoothAdapter.disable();
                    } else {
                        AppLog.debug("BLE Peripheral: Enable bluetooth");
                        bluetoothAdapter.enable();
                    }
                }
            }, 100);
        }
    }

    /*** Stop advertising and clear pending callbacks ***/
    public void resetAdvertising()
    {
        stopAdvertising();
        // Also drops any pending advertiseWhenEnabled, disable or reset runnables on the main
        // handler.
        handler.removeCallbacksAndMessages(null);
        connected = false;
    }

    //region Advertisement Callbacks
    /***
     * The advertiseCallback will run once advertising is started and can be used for success and failure handling
     **/
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            // Reaching Advertising stops advertiseWhenEnabled from re-initialising, and isScanning
            // now reports true.
            initState = BleInitState.kBleInitStateAdvertising;
            AppLog.debug("BLE Peripheral: Advertise onStartSuccess");
            // Releases the wake lock taken by reconnect or by a disconnect.
            Application.getInstance().releaseWakeLock();
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            initState = BleInitState.kBleInitStateFailedToAdvertise;
            // Turning the adapter off leads, through onDisabledRunnable, to turning it back on and
            // retrying advertising; disableRequested stops a second request before the off state
            // is handled.
            handler.post(disableBluetoothRunnable);
            AppLog.error("BLE Peripheral: Advertise onStartFailure "+errorCode);
        }
    };
    //endregion

    @Override
    public boolean isConnected() {
        // Becomes true only once a central completes its first message after stopHeartbeat.
        return connected;
    }

    @Override
    public boolean isScanning() {
        // True only after advertiseCallback reports a successful start, and until the next state
        // change.
        return initState == BleInitState.kBleInitStateAdvertising;
    }
}
