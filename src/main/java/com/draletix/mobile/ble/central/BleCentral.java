/*
 * Runs the phone side of a Bluetooth LE link to a toy: it scans for advertising devices, picks
 * one, sets up its GATT characteristics through the bound BleService, and then exchanges chunked,
 * encoded JSON messages with it. Scan and connect decisions run on a main-looper Handler, while
 * GATT events from BleService are re-posted onto the shared BLE HandlerThread, and both paths read
 * and write the same connection flags, service map, characteristic list and write queue. After
 * services are found, sendNextPendingCall first drains the cached characteristics, then sends the
 * GET_TOY_INFO handshake, then serves queued writes one at a time, with each success callback
 * pulling the next. Incoming INFO replies update or create the current toy and its team id, while
 * errors, disconnects and timeouts end in resetConnection followed by a new scan. onResume,
 * onPause and resetSession bracket this cycle and add or remove the adapter state receiver.
 */
package com.draletix.mobile.ble.central;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.draletix.android.Application;
import com.draletix.NotificationCenter;
import com.draletix.Preferences;
import com.draletix.ToyMessenger;
import com.draletix.UserSession;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.app.ToyMessageHandler;
import com.draletix.mobile.ble.BluetoothStateMonitor;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.bravelio.spiderman.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleCentral implements BleCentralApi {

  /**
   * UUID of the toy's GATT service; onServicesFound matches it with equalsIgnoreCase, so the case
   * of the platform's UUID string does not matter.
   */
  static final String SMART_DEVICE_SERVICE_UUID = "38A561E5-D18A-4C92-9F73-DBC0E5CD2E13";
  /**
   * Characteristic whose notified values are the incoming message chunks; onDataReceived only
   * assembles data arriving on this UUID.
   */
  static final String DATA_RECEIVED_CHARACTERISTIC_UUID = "740563D5-3736-4033-87B5-029C38CCC893";
  /**
   * Characteristic that outgoing chunks are written to; the private sendMessage looks it up in
   * each stored service.
   */
  static final String DATA_SEND_CHARACTERISTIC_UUID = "81E4C615-62F2-48B6-8BE4-96DCD0801BB7";
  /**
   * Characteristic that receives the "1" acknowledgement after every incoming chunk; writes to it
   * skip the write callback in onCharacteristicWritten.
   */
  static final String POST_MESSAGE_SENT_CHARACTERISTIC_UUID = "1EAEBABD-4CE8-48C3-A1FC-FBE733E1E6EA";
  /**
   * Monitor for writeCharacteristic, so a retry fired from _timeoutHandler and a fresh write from
   * another thread never run at the same time.
   */
  static final String WRITE_LOCK = "BLE_WRITE_LOCK";
  /**
   * Set by serviceConnection once the bind succeeds and set back to null in onServiceDisconnected;
   * being static, it is shared by every BleCentral instance.
   */
  public static BleService bleService = null;
  /**
   * Started at most once, in initBle; the GATT listener re-posts its work onto this thread through
   * bleHandler.
   */
  public static HandlerThread bleThread = new HandlerThread("BLE Thread");
  /**
   * Rebuilt on each construction around bleThread's looper.
   */
  public static Handler bleHandler = null;
  // Receives GATT events from BleService
  BleService.GattEventListener bleServiceListener = new BleService.GattEventListener() {
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
      // Any GATT event counts as a sign of life: this handler and the ones below reset _retryCount
      // and clear _timeoutHandler, which cancels both the 10-second connect timeout from connectTo
      // and the pending write retry from writeCharacteristic. Unlike the others, this one runs on
      // the caller's thread.
      _retryCount = 0;
      _timeoutHandler.removeCallbacksAndMessages(null);
      AppLog.error("BLE Central: onDeviceConnected. " + device.getAddress());
    }

    @Override
    public void onDeviceError(final BluetoothDevice device) {
      // Re-posted to bleHandler so the error is handled in order with the other GATT events.
      bleHandler.post(new Runnable() {
        @Override
        public void run() {
          _retryCount = 0;
          _timeoutHandler.removeCallbacksAndMessages(null);
          _deviceName = null;
          String address = device.getAddress();
          AppLog.error("BLE CONNECTION ERROR... " + address);
          if (address != null) {
            _services.remove(address);
            // Remembers the failing address; onServicesDiscovered clears it when that same device,
            // or any device while it is null, reports services.
            _lastBleHash = address;
            // The link is only torn down and a scan started once no device is left in _services;
            // with two stored devices, losing one leaves the other running.
            if (_services.size() == 0) {
              forgetDevice(null);
              startScan2();
            }
          } else {
            // Without an address the failing device cannot be picked out, so everything is reset
            // and scanning restarts.
            forgetDevice(null);
            startScan2();
          }
        }
      });
    }

    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
      // While paused, a disconnect may come from onPause's own resetConnection; ignoring it keeps
      // a second reset and rescan from happening, and onPause already reports the toy disconnect
      // after 500 ms.
      if (_isPaused) {
        AppLog.debug("BLE Central:, ignore onDeviceDisconnected callback as ble is paused at the moment");
      } else {
        bleHandler.post(new Runnable() {
          @Override
          public void run() {
            _retryCount = 0;
            _timeoutHandler.removeCallbacksAndMessages(null);
            _deviceName = null;
            String address = device.getAddress();
            AppLog.error("BLE Central: DISCONNECTED... " + address);
            if (address != null) {
              _services.remove(address);
              if (_services.size() == 0) {
                AppLog.error("BLE Central: start scan again... ");
                forgetDevice(null);
                startScan2();
              }
            } else {
              forgetDevice(null);
              startScan2();
            }
            // Runs whether or not a rescan started; markDisconnected only acts when the current
            // toy's stored BLE address equals this one.
            markDisconnected(address);
          }
        });
      }
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device) {
      AppLog.debug("BLE Central: SERVICES DISCOVERED...");
      bleHandler.post(new Runnable() {
        @Override
        public void run() {
          _retryCount = 0;
          _timeoutHandler.removeCallbacksAndMessages(null);
          String address = device.getAddress();
          // _lastBleHash is cleared when it is unset or belongs to this device, so a later error
          // on another device keeps its own mark.
          if (_lastBleHash == null || _lastBleHash.equals(address)) {
            _lastBleHash = null;
          }
          // The service list comes from BleService rather than from the device argument.
          onServicesFound(bleService.getSupportedServices());
        }
      });
    }

    @Override
    public void onCharacteristicData(final BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {
      AppLog.debug("BLE Central: DATA AVAILABLE...");
      bleHandler.post(new Runnable() {
        @Override
        public void run() {
          _retryCount = 0;
          _timeoutHandler.removeCallbacksAndMessages(null);
          // A null characteristic ends the event without calling sendNextPendingCall, so nothing
          // else is sent until another callback arrives.
          if (characteristic != null) {
            byte[] value = characteristic.getValue();
            // An empty or null value leaves data as "", which onDataReceived appends as nothing to
            // the open message.
            String data = "";
            if (value != null && value.length > 0) {
              StringBuilder hexBuilder = new StringBuilder(value.length);
              for (int i = 0; i < value.length; i++) {
                hexBuilder.append(String.format("%02X ", value[i]));
              }
              // Decoded with the platform's default charset.
              data = new String(value);
            }
            // The UUID is passed as text; onDataReceived compares it without regard to case.
            onDataReceived(data, characteristic.getUuid().toString(), device.getAddress());
          }
        }
      });
    }

    @Override
    public void onCharacteristicWritten(BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {
      bleHandler.post(new Runnable() {
        @Override
        public void run() {
          _retryCount = 0;
          _timeoutHandler.removeCallbacksAndMessages(null);
          // _writeCounter is only logged and reset; it does not steer any decision.
          _writeCounter++;
          String cUuid = characteristic.getUuid().toString();
          // Acknowledgement writes carry no callback, so only data writes can reach onReady.
          if (cUuid != null && cUuid.equalsIgnoreCase(POST_MESSAGE_SENT_CHARACTERISTIC_UUID)) {
            AppLog.debug("BLE Central: NOTIFICATION SUCCESS...");
          } else {
            AppLog.debug("BLE Central: WRITE SUCCESS... " + characteristic.getStringValue(0));
            // Only the #ME entry of a message carries the caller's callback, so onReady fires
            // once, after the whole message is written.
            if (_currentWrite != null && _currentWrite.callback != null) {
              _currentWrite.callback.onReady();
            }
          }
          // _currentWrite must be null before sendNextPendingCall, or sendNextWriteCharacteristic
          // would see a busy writer and send nothing.
          _currentWrite = null;
          sendNextPendingCall();
        }
      });
    }

    @Override
    public void onCharacteristicWriteFailed(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
      bleHandler.post(new Runnable() {
        @Override
        public void run() {
          _retryCount = 0;
          _timeoutHandler.removeCallbacksAndMessages(null);
          AppLog.debug("BLE Central: WRITE FAILED...");
          // A failed write is not retried; the whole connection is dropped and scanning restarts.
          forgetDevice(null);
          startScan2();
        }
      });
    }

    @Override
    public void onCharacteristicError(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
      bleHandler.post(new Runnable() {
        @Override
        public void run() {
          _retryCount = 0;
          _timeoutHandler.removeCallbacksAndMessages(null);
          AppLog.debug("BLE Central: ACTION_CALL_FAILED...");
          // A characteristic error skips to the next pending step, so descriptor setup and the
          // write queue keep moving.
          sendNextPendingCall();
        }
      });
    }
  };
  /**
   * Fetched lazily by getLeScanner, and only while the adapter is enabled.
   */
  private BluetoothLeScanner leScanner;
  private ScanCallback mScanCallback;
  // Bluetooth
  private BluetoothManager _bluetoothManager = null;
  private BluetoothAdapter _bleAdapter = null;
  /**
   * _isConnected is set in onServicesFound and _isConnecting in connectTo, and resetConnection
   * clears both; _pendingInitPairing is set once the characteristics are cached and consumed when
   * they are drained.
   */
  private boolean _isConnected = false, _isConnecting = false, _isPaused = false,
      _pendingInitPairing = false;
  /**
   * Set by restartConnection; cleared by the adapter-on broadcast, onPause and resetSession. While
   * set, onResume and startScan2 do nothing.
   */
  private boolean _restartingConnection = false;
  /**
   * All three run on the main looper but are kept apart so each can be cleared alone:
   * resetConnection clears _mainHandler and _timeoutHandler but leaves the restart watchdog on
   * _restartHandler.
   */
  private Handler _mainHandler = null, _timeoutHandler = null, _restartHandler = null;
  // Write Queue
  private PendingCharacteristic _currentWrite = null, _pendingPostWrite = null;
  private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
  /**
   * Characteristics of the matched service still waiting for sendNextPendingCall to pass them to
   * BleService.readDescriptor.
   */
  private ArrayList<BluetoothGattCharacteristic> _cachedCharacteristics =
      new ArrayList<BluetoothGattCharacteristic>();
  /**
   * First-in first-out queue of outgoing writes; each message adds #MS, its chunks and #ME in that
   * order.
   */
  private ArrayList<PendingCharacteristic> writeQueue = new ArrayList<PendingCharacteristic>();
  /**
   * Matched toy services keyed by the device address found through getDeviceAddress(service).
   */
  private HashMap<String, BluetoothGattService> _services =
      new HashMap<String, BluetoothGattService>();
  // Chunking
  private HashMap<String, String> _partialMessages = new HashMap<String, String>();
  /**
   * _cachedDeviceName and _onlyThisDevice are only set through connectDevice and are read by the
   * scan filters.
   */
  private String _cachedDeviceName = null;
  private boolean _onlyThisDevice = false;
  /**
   * _targetAddress survives resetConnection, so a later onServiceConnected connects to it again.
   */
  private String _targetAddress = null, _deviceName = null, _lastBleHash = null;
  private int _connectAttempts = 0, _stupidFlag = 0;
  /**
   * Set before the scan thread starts so that repeated startScan2 calls return early.
   */
  private boolean _scanning;
  private BluetoothStateMonitor bleAdapterHelper;

  /**
   * Number of write attempts without any GATT event in between; writeCharacteristic gives up once
   * it reaches 2.
   */
  private int _retryCount;
  private int _writeCounter = 0;
  /**
   * Integer.MIN_VALUE means no candidate yet, so the first RSSI seen always becomes the nearest.
   */
  private int _nearestRssi = Integer.MIN_VALUE;

  /**
   * Adapter state noted at start-up, or set to false when onResume finds the adapter off, so
   * resetSession can switch it back off.
   */
  private boolean _initialBluetoothEnabled;

  /**
   * Strongest device seen in the current scan window that was not connected at once; stopScan
   * clears it.
   */
  private BluetoothDevice _nearestDevice = null;

  /**
   * Decides in handleMessage whether a toy from another team is announced through a notification
   * or dropped.
   */
  private boolean _autoConnect = false;

  /**
   * The result of initBle is ignored, so an instance exists even without BLE support; _bleAdapter
   * is then null and onResume returns early.
   */
  public BleCentral() {
    initBle();
  }

  private boolean initBle() {
    AppLog.debug("BLE Central: Start BLE");
    // Requires MainActivity.getInstance() to be set when the constructor runs.
    _mainHandler = new Handler(MainActivity.getInstance().getMainLooper());
    _timeoutHandler = new Handler(MainActivity.getInstance().getMainLooper());
    _restartHandler = new Handler(MainActivity.getInstance().getMainLooper());
    try {
      // Thread.start throws if the thread was ever started, so a running thread is kept as is and
      // any exception is only logged.
      if (!bleThread.isAlive()) {
        bleThread.start();
      }
    } catch (Exception exc) {
      AppLog.warn(exc);
    }
    // getLooper blocks until the thread has prepared its looper. The handlers and thread are set
    // up before the support checks, so they exist even when this method returns false.
    bleHandler = new Handler(bleThread.getLooper());

    // Checked before touching the Bluetooth service so devices without BLE return false early.
    if (!MainActivity.getInstance().getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      AppLog.debug("BLE Central: BLE NOT SUPPORTED");
      return false;
    }

    _bluetoothManager = (BluetoothManager) MainActivity.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
    _bleAdapter = _bluetoothManager.getAdapter();

    if (_bleAdapter == null) {
      AppLog.debug("BLE Central: BLE NOT SUPPORTED");
      return false;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Stays null when the adapter is off; getLeScanner fetches it later once Bluetooth is on.
      leScanner = getLeScanner();
    }

    // Remember the adapter state so it can be restored in resetSession()
    _initialBluetoothEnabled = _bleAdapter.isEnabled();

    // Callbacks must exist before any scan starts or stops.
    createScanCallbacks();

    // Bind to the service
    Intent gattServiceIntent = new Intent(MainActivity.getInstance(), BleService.class);
    // BIND_AUTO_CREATE creates the service if needed; until serviceConnection sets bleService,
    // connectTo cannot connect.
    MainActivity.getInstance().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    // Stops monitoring the adapter once bluetooth is on
    final BluetoothManager bluetoothManager =
        (BluetoothManager)MainActivity.getInstance().
            getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    bleAdapterHelper = new BluetoothStateMonitor(MainActivity.getInstance(), bluetoothAdapter, new BluetoothStateMonitor.StateListener() {
      @Override
      public void onBluetoothOn() {
        bleAdapterHelper.stopMonitoring();
      }

      @Override
      public void onBluetoothOff() {
      }
    });

    return true;
  }

  @Override
  public void onResume() {

    // Logs the full state first so the reason for skipping is visible.
    AppLog.debug("BLE Central: BLE on resume - (_bleAdapter != null) = " + (_bleAdapter != null)
        + ", _isConnected = " + _isConnected + ", _isConnecting = " + _isConnecting
        + ", _isScanning = " + _scanning + ", _restartingConnection = " + _restartingConnection);

    // Check whether we are already running
    if (_bleAdapter == null || _isConnected || _isConnecting || _scanning
        || _restartingConnection) {
      return;
    }

    AppLog.debug("BLE Central: Resuming BLE");

    try {
      AppLog.debug("BLE Central: BLE register receivers");

      // Registered on each resume; onPause and resetSession remove it on the main thread.
      MainActivity.getInstance()
          .registerReceiver(_bleAdapterBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    } catch (Exception ex) {
      AppLog.warn(ex);
    }

    _isPaused = false;

    // With the adapter off, it is marked as initially off so resetSession turns it off again, and
    // restartConnection switches it on; the scan then starts from the STATE_ON broadcast.
    if (!_bleAdapter.isEnabled()) {
      _initialBluetoothEnabled = false;
      restartConnection();
    } else {
      // A short delay lets the resume finish before scanning.
      _mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          startScan2();
        }
      }, 100);
    }

  }

  @Override
  public void onPause() {

    // Check whether we are already stopped
    if (_isPaused) {
      AppLog.debug("BLE Central: BLE already paused");
      return;
    }

    _isPaused = true;

    // Clean up
    resetConnection();

    // Cancels the 30-second restart watchdog, which would otherwise call onPause and onResume
    // again.
    _restartHandler.removeCallbacksAndMessages(null);

    // Clear flag
    _restartingConnection = false;

    AppLog.debug("BLE Central: BLE un-register receivers");

    // The receiver is removed on the main thread; if it was never registered the exception is only
    // logged.
    Application.getInstance().runOnMainThread(new Runnable() {
      public void run() {

        try {
          AppLog.debug("BLE Central: BLE un-register _bleAdapterBroadcastReceiver from Main thread");

          MainActivity.getInstance().unregisterReceiver(_bleAdapterBroadcastReceiver);
        } catch (Exception ex) {
          // seems like it to be not registered, so let us do nothing
          AppLog.debug(ex);
        }
      }
    });

    // Posted after resetConnection has cleared _mainHandler, so this 500 ms task survives; it
    // marks the current toy inactive over BLE and reports its disconnect.
    if (_bleAdapter != null) {
      // Do not stop scan immediately
      _mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          AppLog.debug("BLE Central: Stopping BLE");

          ToyDevice obj = CharacterManager.getInstance().getCurrentToy();
          if (obj != null) {
            obj.setBleActive(false);
            ToyMessageHandler.getInstance().handleToyDisconnect(obj);
          }

        }
      }, 500);
    }

  }

  /**
   * Clears the scan flag and the nearest candidate first, so a pending scan-window task finds no
   * device to connect to.
   */
  public void stopScan() {
    AppLog.debug("BLE Central: Stopped BLE scan");

    _scanning = false;
    _nearestRssi = Integer.MIN_VALUE;
    _nearestDevice = null;
    try {
      if (_bleAdapter != null) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          if (mLeScanCallback == null) {
            createScanCallbacks();
          }

          _bleAdapter.stopLeScan(mLeScanCallback);
        } else {
          if (mScanCallback == null) {
            // re-create
            createScanCallbacks();
          }

          leScanner = getLeScanner();
          // On newer SDKs the scanner is only told to stop while the adapter is on; any exception
          // is logged and ignored.
          if (leScanner != null && _bleAdapter != null && _bleAdapter.isEnabled()) {
            leScanner.stopScan(mScanCallback);
          }
        }
      }
    } catch (Exception exc) {
      AppLog.debug(exc);
    }
  }

  /**
   * Fetches the scanner only while the adapter is enabled and keeps it in leScanner for later
   * calls.
   */
  public BluetoothLeScanner getLeScanner() {
    if (leScanner == null && _bleAdapter != null && _bleAdapter.isEnabled()) {
      leScanner = _bleAdapter.getBluetoothLeScanner();
      AppLog.error("BLE Central: creating scanner object! %b", leScanner == null ? false : true);
    }

    return leScanner;
  }

  /**
   * Starts one scan window and decides at its end whether to connect or scan again.
   */
  public void startScan2() {

    AppLog.debug("BLE Central: BLE startScan - _isConnected = " + _isConnected
        + ", _isConnecting = " + _isConnecting + ", _isScanning = " + _scanning
        + ", _restartingConnection = " + _restartingConnection + ", _isPaused = " + _isPaused
        + ", _cachedDeviceName = " + _cachedDeviceName + ", onlyThisDevice = " + _onlyThisDevice);

    // Returns without scanning while paused, connecting, connected, restarting or with the adapter
    // off.
    if (_isConnecting || _scanning || _isPaused || _restartingConnection || _isConnected
        || !_bleAdapter.isEnabled()) {
      return;
    }

    if (mLeScanCallback == null) {
      // re-create
      createScanCallbacks();
    }

    // Debounce scan requests
    _scanning = true;

    // The scan starts on a new thread, while the follow-up timers run on _mainHandler after 8000
    // ms.
    new Thread(new Runnable() {
      public void run() {

        boolean scanWillStart = false;
        try {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanWillStart = _bleAdapter.startLeScan(mLeScanCallback);
          } else {
            leScanner = getLeScanner();
            if (leScanner != null && _bleAdapter != null && _bleAdapter.isEnabled()) {
              leScanner.startScan(null,
                  new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                      .build(), mScanCallback);
              scanWillStart = true;
            } else {
              scanWillStart = false;
            }
          }

          AppLog.debug("BLE Central: Started BLE scan");
        } catch (Exception exc) {
          AppLog.debug(exc);
        }

        AppLog.debug("BLE Central: Did the scan start? " + scanWillStart);

        // A scan that did not start clears _scanning so the retry 8 seconds later passes the guard
        // in startScan2.
        if (!scanWillStart) {
          _scanning = false;

          // Try again after the scan window instead of at once
          _mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              startScan2();
            }
          }, 8000);
        } else {
          // Connect to the nearest device found after the scan window
          _mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

              // No candidate after the window: stopScan clears _scanning so startScan2 can begin a
              // fresh window. If onDeviceFound connected at once, connectTo already cleared
              // _mainHandler and this task never runs.
              if (_nearestDevice == null) {
                _mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    stopScan();
                    startScan2();
                  }
                });
              } else {
                // Connects to the strongest device seen in the window.
                connectToDevice(_nearestDevice);
              }
            }
          }, 8000);
        }

      }
    }).start();
  }

  /**
   * Builds only the callback style that matches the running SDK.
   */
  private void createScanCallbacks() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
          onDeviceFound(device, rssi);
        }
      };
    } else {
      mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          // Each result goes to onDeviceFound; batch results are only logged.
          onDeviceFound(result.getDevice(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
          for (ScanResult result : results) {
            AppLog.info("Batch ScanResult - Results", result.toString());
          }
        }

        @Override
        public void onScanFailed(int errorCode) {
          AppLog.error("Scan Failed Error Code: " + errorCode);
          // A failed scan clears the flag and tries again after 8 seconds.
          _scanning = false;
          _mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              AppLog.debug("BLE Central: Unable to start the scan, restart connection...");
              startScan2();
            }
          }, 8000);
        }
      };
    }
  }

  /**
   * Called on the scanner's callback thread; only devices with a non-empty name starting with "ST"
   * pass, and the choice is made on _mainHandler.
   */
  public void onDeviceFound(final BluetoothDevice device, final int rssi) {
    final String deviceName = device.getName();
    if (!TextUtils.isEmpty(deviceName) && deviceName.startsWith("ST")) {
      _mainHandler.post(new Runnable() {
        @Override
        public void run() {
          AppLog.error("BLE Central: %s device found with rssi: %d", device.getName(), rssi);
          // With onlyThisDevice and a cached name, only devices whose name contains that name are
          // connected, regardless of signal strength; others are ignored.
          if (_onlyThisDevice && !TextUtils.isEmpty(_cachedDeviceName)) {
            if (deviceName.contains(_cachedDeviceName)) {
              AppLog.error("BLE Central: cached %s device found with rssi: %d", device.getName(), rssi);
              connectToDevice(device);
            }
          } else {

            // Connect at once to the cached or a very near device, otherwise remember the nearest one

            if (isCachedDevice(deviceName) || isVeryNear(rssi)) {
              AppLog.error("BLE Central: cached or very near,  %s device found with rssi: %d, _cachedDeviceName is ", device.getName(), rssi, _cachedDeviceName);
              connectToDevice(device);
            } else {
              // Otherwise the strongest signal is kept for the end of the window: results at -70,
              // -55 and -80 leave the -55 device as _nearestDevice.
              if (rssi > _nearestRssi) {
                _nearestDevice = device;
                _nearestRssi = rssi;
                AppLog.error("BLE Central: %s device with rssi: %d, this is the nearest device found.", device.getName(), rssi);
              }
            }
          }
        }
      });
    }
  }

  /**
   * Substring match: a cached name of "12" matches "ST12" and "ST123"; an empty or null cached
   * name matches nothing. deviceName must be non-null.
   */
  public boolean isCachedDevice(String deviceName) {
    boolean result;
    if (!TextUtils.isEmpty(_cachedDeviceName) && deviceName.contains(_cachedDeviceName)) {
      result = true;
    } else {
      result = false;
    }
    AppLog.error("BLE Central: cached: %b ", result);
    return result;
  }

  /**
   * Only used when no cached name is set; then an RSSI of -40 or more, such as -38, connects at
   * once, while -41 waits for the scan window. With a cached name it is always false.
   */
  public boolean isVeryNear(int rssi) {
    boolean result;
    if (TextUtils.isEmpty(_cachedDeviceName)) {
      if (rssi >= -40) {
        result = true;
      } else {
        result = false;
      }
    } else {
      result = false;
    }
    AppLog.error("BLE Central: nearest: %b ", result);
    return result;
  }

  /**
   * Posts the "TFOBLE" notification with the device name before connecting; any exception is
   * logged and no connection starts.
   */
  private void connectToDevice(BluetoothDevice device) {
    try {
      NotificationCenter.getInstance().postNotification("TFOBLE",
          device.getName());
      String address = device.getAddress();
      String name = device.getName();
      AppLog.debug("BLE Central: Try to connect to this device: " + name + ", " + address);
      connectTo(address, name);
    } catch (Exception ex) {
      AppLog.debug(ex);
    }
  }

  /**
   * Runs on _mainHandler; _isConnecting blocks new scans until resetConnection, and clearing
   * _mainHandler cancels any pending scan-window task or delayed startScan2 so they cannot start a
   * second connection.
   */
  private void connectTo(final String address, final String name) {
    _mainHandler.post(new Runnable() {
      public void run() {

        _connectAttempts = 0;
        _isConnecting = true;
        _targetAddress = address;
        _deviceName = name;

        // Clean-up
        _mainHandler.removeCallbacksAndMessages(null);

        // ensure device is a clean slate
        if (_bleAdapter != null) {
          AppLog.debug("BLE Central: Cleanup existing adapter (stop scan and cancel discovery).");
          stopScan();
        }

        AppLog.debug("BLE Central: Connecting...");
        logConnectedDevices();
        // Without a bound service or target address nothing is connected here; onServiceConnected
        // retries with the stored target once binding completes.
        if (bleService == null || _targetAddress == null) {
          startScan2();
        } else {
          // A false result resets at once; on true, a 10-second timeout on _timeoutHandler resets
          // and rescans, and any GATT callback cancels it because each one clears _timeoutHandler.
          boolean result = bleService.connect(_targetAddress);
          if (result == false) {
            forgetDevice(null);
            startScan2();
          } else {
            // Give up and rescan if the connection does not complete in time
            _timeoutHandler.postDelayed(new Runnable() {
              @Override
              public void run() {

                forgetDevice(null);
                startScan2();
              }
            }, 10 * 1000);
          }
        }
      }
    });
  }

  // Code to manage Service lifecycle.
  private final ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      AppLog.debug("BLE Central: Received onServiceConnected.");
      // Binder cast works only for an in-process BleService exposing LocalBinder.
      bleService = ((BleService.LocalBinder) service).getService();
      if (bleService == null || !bleService.initialize()) {
        AppLog.debug("BLE Central: Unable to initialize Bluetooth");
      } else {
        // The listener is only installed after initialize succeeds, so a failed init leaves GATT
        // events unobserved.
        bleService.setEventListener(bleServiceListener);
        // A target chosen before binding, or kept across resetConnection, is connected as soon as
        // the service is ready.
        if (_targetAddress != null) {
          // Perform device connection
          connectTo(_targetAddress, _deviceName);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      AppLog.debug("BLE Central: BLE call to onServiceDisconnected.");
      // bleService becomes null, so later connectTo calls fall back to scanning.
      bleService.close();
      bleService = null;
    }
  };

  /**
   * Only chunks on the data-received characteristic are assembled; any other UUID just advances
   * sendNextPendingCall.
   */
  private void onDataReceived(String data, String characteristicUUID, String address) {

    AppLog.debug("BLE Central: data = " + data + ", from uuid = " + characteristicUUID);
    if (characteristicUUID != null && characteristicUUID.equalsIgnoreCase(DATA_RECEIVED_CHARACTERISTIC_UUID)) {
      synchronized (this) {

        /*
        * Messages arrive in chunks framed by #MS and #ME tags; the collected
        * message is handled once the #ME tag arrives. Each chunk is acknowledged
        * with a post notification so that the next one is sent.
        */

        try {

          // Tags compare without regard to case. Example: "#MS", "abc", "def", "#ME" leaves
          // "abcdef" in the map and passes it to handleMessage.
          if (data.equalsIgnoreCase("#MS")) {
            // START CHUNK DATA
            _partialMessages.put(address, "");
          } else if (data.equalsIgnoreCase("#ME")) {
            // END CHUNK DATA
            handleMessage(_partialMessages.get(address), address);
            // The buffer is removed after handling, so the next #MS starts fresh for this address.
            _partialMessages.remove(address);
            // A finished message also lets queued setup steps or writes continue.
            sendNextPendingCall();
          } else {
            // CONTINUE CHUNK DATA
            String fullMsg = _partialMessages.get(address);
            fullMsg += data;
            _partialMessages.put(address, fullMsg);
          }

          // Every chunk, including both tags, is acknowledged before the toy sends the next one.
          sendPostNotification(address);
        } catch (Exception exc) {
          AppLog.debug(exc);
          // On failure no acknowledgement is sent; the queue is advanced instead.
          sendNextPendingCall();
        }
      }
    } else {
      sendNextPendingCall();
    }

  }

  private void handleMessage(final String message, String address) {
    try {
      // The assembled text is decoded by AppUtils.xorDecodeBase64 before JSON parsing.
      String messageJson = AppUtils.xorDecodeBase64(message);
      JSONObject json = new JSONObject(messageJson);

      String id = json.optString("ID");
      json.optString("type");
      String operation = json.optString("OP");
      String data = json.optString("DT");
      // OP holds a MessageType ordinal, the same number release and sendMessage write with
      // ordinal(); a non-numeric or out-of-range value throws and is caught at the end, dropping
      // the message.
      int opInt = Integer.parseInt(operation.toUpperCase());

      ToyMessenger.MessageType op = ToyMessenger.MessageType.values()[opInt];
      if (op == ToyMessenger.MessageType.INFO) {
        AppLog.verbose("BLE IN OP: %s  Message = %s", op.toString(), message);
        ToyDevice oToy = CharacterManager.getInstance().getCurrentToy();

        // For INFO, the DT field is itself a JSON string.
        JSONObject infoJson = new JSONObject(data);

        String teamId = infoJson.optString("TSI");
        String ourTeamId = AppUtils.getTeamSocketId();
        String animalId = infoJson.optString("TCI");
        String ledState = infoJson.optString("ICS");
        String connectionStatus = infoJson.optString("SSID");

        // Missing character id and LED state fall back to "10" and "OFF".
        if (TextUtils.isEmpty(animalId)) animalId = "10";
        if (TextUtils.isEmpty(ledState)) ledState = "OFF";

        // A mismatch only counts when both the app and the toy report a team id and they differ.
        if (!TextUtils.isEmpty(ourTeamId) && !TextUtils.isEmpty(teamId) && !ourTeamId.equals(teamId)) {
          // Case: toy reports a different team than the one cached by the app
          ToyDevice obj = CharacterManager.getInstance().getCurrentToy();
          String bleDeviceName = null;
          if (obj != null) {
            bleDeviceName = obj.getBleDeviceName();
          }
          // When the current toy's saved BLE name equals the connected device's name, the phone
          // joins the toy's team, clears the toy's account id and API token, saves, reconnects the
          // socket and calls BleCentralProvider.release.
          if (!TextUtils.isEmpty(bleDeviceName) && !TextUtils.isEmpty(_deviceName) && bleDeviceName.equals(_deviceName)) {
            AppLog.error("BLE: %s is cached but have joined another team, force change mobile's team from %s to %s", id, AppUtils.getTeamSocketId(), teamId);
            // case: toy belongs to another team
            AppUtils.setTeamSocketId(teamId);
            if (obj != null) {
              obj.setAccountId(null);
              obj.setApiToken(null);
              CharacterManager.getInstance().save();
            }
            SocketConnectionManager.getInstance().retryConnection();
            BleCentralProvider.getInstance().release();
          } else if (_autoConnect) {
            // With auto-connect, the toy's team id is posted as a "TWDTN" notification instead of
            // changing teams.
            NotificationCenter.getInstance().postNotification("TWDTN", teamId);
          } else {
            // Otherwise the link is dropped; forgetDevice ignores the id and resets everything.
            forgetDevice(id);
          }
        } else {

          // Toy reports no team: if the app's team id differs from the toy id, the socket is
          // disconnected, and the toy id becomes the team id. Example: app team "A", toy id "B"
          // leads to a disconnect and team "B".
          if (TextUtils.isEmpty(teamId)) {
            // case: toy is not joined to any team
            if (!TextUtils.isEmpty(ourTeamId) && !ourTeamId.equals(id)) {
              SocketConnectionManager.getInstance().disconnect(null);
            }

            teamId = id;
          }

          AppUtils.setTeamSocketId(teamId);

          String petId = infoJson.optString("TPI");
          boolean alwaysOn = infoJson.optBoolean("STM");
          boolean isCharging = infoJson.optBoolean("CHG", false);
          // PER defaults to 1 and VOL to 0 when absent.
          float perMin = (float) infoJson.optDouble("PER", 1);

          float toyVolume = 0;
          if (infoJson.has("VOL")) {
            toyVolume = (float) infoJson.optDouble("VOL");
          }
          // The reply belongs to the current toy, so its stored state is refreshed in place.
          if (oToy != null && oToy.getToyId().equals(id)) {
            oToy.setInSetupMode(alwaysOn);
            AppLog.debug("BLE Central: Found a cached toy");
            oToy.setBleActive(true);
            // The BLE address is stored through setLastError; markDisconnected compares against it
            // later.
            oToy.setLastError(address);
            oToy.setLedState(ledState);

            // Refreshing is true only when an SSID is reported and the LED state is not "OFF";
            // with no SSID it is false whatever the LED state.
            if (!TextUtils.isEmpty(connectionStatus)) {
              oToy.setConnectionStatus(connectionStatus);
              // OFF|ON
              if (ledState.equals("OFF")) {
                oToy.setRefreshing(false);
              } else {
                oToy.setRefreshing(true);
              }
            } else {
              oToy.setRefreshing(false);
            }

            oToy.setSetupDone(false);
            oToy.setCharging(isCharging);
            oToy.setChargingPercent(perMin);
            oToy.playBeepSound();
            oToy.requestToyStats();
            oToy.setBleDeviceName(_deviceName);
            oToy.setCharacterId(animalId);
            oToy.setProductId(petId);
            SocketConnectionManager.getInstance().retryConnection();
            ToyMessageHandler.getInstance().notifyToyConnected(oToy);
            oToy.playConnectSoundNow();
            oToy.setToyVolume(toyVolume);
            // Once the socket is connected, BLE is torn down through onPause, and a toy not in
            // setup mode becomes current and is saved.
            if (SocketConnectionManager.getInstance().isConnected()) {
              onPause();
              if (!oToy.isInSetupMode()) {
                CharacterManager.getInstance().setCurrentToy(oToy);
                CharacterManager.getInstance().save();
              }
            }
          } else if (oToy == null || !oToy.isConnected()) {
            // The old current toy, which may be null, is removed before the new one is added.
            CharacterManager.getInstance().remove(oToy, false, null);
            AppLog.debug("BLE Central: New toy case or old toy was not found");
            HashMap<String, String> toyMap = new HashMap<String, String>();
            toyMap.put("toyID", id);//From the Toy
            ToyDevice oNewToy = new ToyDevice(toyMap);
            oNewToy.setLastError(address);
            oNewToy.setLedState(ledState);

            if (!TextUtils.isEmpty(connectionStatus)) {
              oNewToy.setConnectionStatus(connectionStatus);

              // OFF|ON
              if (ledState.equals("OFF")) {
                oNewToy.setRefreshing(false);
              } else {
                oNewToy.setRefreshing(true);
              }
            } else {
              oNewToy.setRefreshing(false);
            }

            oNewToy.setBleActive(true);
            oNewToy.setSetupDone(false);
            oNewToy.setCharging(isCharging);
            oNewToy.setChargingPercent(perMin);
            oNewToy.setBleDeviceName(_deviceName);
            oNewToy.setCharacterId(animalId);
            oNewToy.setProductId(petId);
            oNewToy.playBeepSound();
            oNewToy.requestToyStats();
            oNewToy.setInSetupMode(alwaysOn);
            CharacterManager.getInstance().add(oNewToy);
            oNewToy.setToyVolume(toyVolume);
            ToyMessageHandler.getInstance().notifyNewToyConnected(oNewToy);

            // A toy in setup mode is added but not made current or saved.
            if (!oNewToy.isInSetupMode()) {
              CharacterManager.getInstance().setCurrentToy(oNewToy);
              CharacterManager.getInstance().save();
            }
          }

        }

      } else {
        // Other operations are forwarded with the ACC account id to ToyMessageHandler.
        AppLog.verbose("%s IN OP: %s Room ID: %s Message = %s", ToyMessenger.ConnectionChannel.BLE, op.toString(), AppUtils.getTeamSocketId(), message);
        // Inform other handlers about the message (Direct)
        String accountId = json.optString("ACC");
        ToyMessageHandler.getInstance().handleMessage(op, data, accountId, id, ToyMessenger.ConnectionChannel.BLE);
      }
    } catch (Exception exc) {
      AppLog.warn(exc);
    }

  }

  /**
   * A null list does nothing; a list without the toy service resets and rescans.
   */
  public void onServicesFound(List<BluetoothGattService> supportedServices) {
    if (supportedServices != null) {
      for (BluetoothGattService service : supportedServices) {

        String serviceUuid = service.getUuid().toString();
        AppLog.error("BLE Central: Discovered service " + serviceUuid);

        if (serviceUuid.equalsIgnoreCase(SMART_DEVICE_SERVICE_UUID)) {
          // The device address comes from reflection; a null address aborts the setup and rescans.
          String id = getDeviceAddress(service);

          if(id==null){
            AppLog.error("BLE Central: Error, device id is null.");
            // Reset
            resetConnection();

            // Retry
            startScan2();
            return;
          }

          // Hold reference
          synchronized (_services) {
            _services.put(id, service);
          }

          // Set flag
          _isConnected = true;

          // Scanning stops once the service is matched and _isConnected is set.
          stopScan();

          AppLog.error("BLE Central: Smart Toy service matched!");


          // Every characteristic of the service is cached; sendNextPendingCall later skips those
          // not among the three known UUIDs.
          List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
          for (BluetoothGattCharacteristic characteristic : characteristics) {

            AppLog.error("BLE Central: Found characteristic "
                    + characteristic.getUuid().toString());
            synchronized (_cachedCharacteristics) {
              _cachedCharacteristics.add(characteristic);
            }
          }

          // Mark ready
          _pendingInitPairing = true;
          // Starts draining the characteristics; the pairing handshake follows when the list is
          // empty.
          sendNextPendingCall();

          // Only one device
          return;
        }
      }

      // Reached only when no service matched; only the first matching service is ever used.
      resetConnection();

      // Retry
      startScan2();
    }
  }


  /**
   * Works in three phases: drain cached characteristics, send the pairing handshake once, then
   * serve pending writes.
   */
  public void sendNextPendingCall() {

    if (_cachedCharacteristics != null && _cachedCharacteristics.size() > 0) {


      // The head is read before removal, so the list acts as a queue.
      BluetoothGattCharacteristic bleCharacteristic = _cachedCharacteristics.get(0);

      synchronized (_cachedCharacteristics) {
        _cachedCharacteristics.remove(0);
      }

      String cUuid = bleCharacteristic.getUuid().toString();

      AppLog.error("BLE Central: sendNextPendingCall: " + cUuid);

      if (cUuid.equalsIgnoreCase(DATA_RECEIVED_CHARACTERISTIC_UUID)
          || cUuid.equalsIgnoreCase(POST_MESSAGE_SENT_CHARACTERISTIC_UUID)
          || cUuid.equalsIgnoreCase(DATA_SEND_CHARACTERISTIC_UUID)) {

        AppLog.error("BLE Central: set notify to these characteristics");

        // Only one descriptor read is issued per call; the drain continues when a listener
        // callback or incoming data calls sendNextPendingCall again.
        bleService.readDescriptor(bleCharacteristic);
      } else {
        // Unknown characteristics are skipped by recursion, at most one level per cached entry.
        sendNextPendingCall();
      }
    } else {

      // The handshake is sent once per connection, right after the cached characteristics run out.
      if (_pendingInitPairing) {
        _pendingInitPairing = false;
        release();
      } else if (_pendingPostWrite != null || writeQueue.size() > 0) {
        sendNextWriteCharacteristic();
      }
    }
  }

  /**
   * Builds and sends the GET_TOY_INFO handshake.
   */
  @Override
  public void release() {
    AppLog.error("BLE Central: send init pairing call");

    JSONObject obj = new JSONObject();
    try {
      JSONObject objDT = new JSONObject();
      try {
        ToyDevice connectingToy = CharacterManager.getInstance().getCurrentToy();
        // Wi-Fi credentials from Preferences are only included when the current toy is animating,
        // and empty values are left out.
        if (connectingToy != null && connectingToy.isAnimating()) {
          String ssid = Preferences.getString("SSID");
          String pass = Preferences.getString("PWD");
          if (!TextUtils.isEmpty(ssid)) objDT.put("SSID", ssid);
          if (!TextUtils.isEmpty(pass)) objDT.put("PWD", pass);
        }

        String teamSocketId = AppUtils.getTeamSocketId();
        if (!TextUtils.isEmpty(teamSocketId))
          objDT.put("TSI", teamSocketId);

        objDT.put("CIA", CharacterManager.getInstance().getToysJson());
      } catch (JSONException exc) {
        AppLog.error(exc);
      }

      obj.put("OP", ToyMessenger.MessageType.GET_TOY_INFO.ordinal());
      obj.put("DT", objDT.toString());

      // putOpt leaves ACC out when the user id is null.
      obj.putOpt("ACC", UserSession.getUserId());

    } catch (JSONException ex) {
      AppLog.warn(ex);
    }

    String packetJson = obj.toString();

    // The JSON is encoded with AppUtils.xorEncodeBase64 before chunking; handleMessage applies the
    // matching decode to incoming text.
    packetJson = AppUtils.xorEncodeBase64(packetJson);
    AppLog.verbose("BLE OUT OP: %s Message = %s", ToyMessenger.MessageType.GET_TOY_INFO.toString(), packetJson);

    // The handshake is queued with no completion callback.
    sendMessage(packetJson,null);
  }

  /**
   * Queues the message for the first stored service that has the data-send characteristic, then
   * stops, so only one device receives it.
   */
  private synchronized void sendMessage(String packetJson ,BleCentralProvider.CentralCallback callback) {
    UUID uuid = UUID.fromString(DATA_SEND_CHARACTERISTIC_UUID);

    List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

    Iterator iterator = _services.keySet().iterator();
    while (iterator.hasNext()) {
      String key = (String) iterator.next();
      BluetoothGattService service = _services.get(key);
      BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
      if (characteristic != null) {
        if (uuid.equals(characteristic.getUuid())) {
          characteristics.add(characteristic);

          //HANDLE MESSAGE FRAGMENTAION BEGINS
          PendingCharacteristic startMessage = new PendingCharacteristic();
          startMessage.characteristic = characteristic;
          startMessage.deviceName = "#MS";
          startMessage.deviceAddress = key;
          writeQueue.add(startMessage);

          // The text is cut into pieces of at most 20 chars: a 45-char packet gives 20, 20 and 5,
          // so the queue gets five writes with #MS and #ME.
          int maxChunkSize = 20;
          int totalLength = packetJson.length();
          int from = 0;
          while (from < totalLength) {
            int diff = totalLength - from;
            int chunkSize = (diff > maxChunkSize) ? maxChunkSize : diff;
            String chunkData = packetJson.substring(from, from + chunkSize);

            PendingCharacteristic pendingCharacteristic = new PendingCharacteristic();
            pendingCharacteristic.characteristic = characteristic;
            pendingCharacteristic.deviceName = chunkData;//A Chunk
            pendingCharacteristic.deviceAddress = key;
            writeQueue.add(pendingCharacteristic);

            from += chunkSize;
            AppLog.verbose("BLE Central: Chunk = %s, size = %d", chunkData, chunkSize);
          }

          PendingCharacteristic endMessage = new PendingCharacteristic();
          endMessage.characteristic = characteristic;
          endMessage.deviceName = "#ME";
          endMessage.deviceAddress = key;
          // Only the closing tag carries the callback, so onReady reports the whole message.
          endMessage.callback=callback;
          writeQueue.add(endMessage);

          // Starts writing if idle; if a write is in flight, the queue waits for its success
          // callback.
          sendNextWriteCharacteristic();//Send

          break;
        }
      }
    }
  }

  /**
   * Queues the one-character acknowledgement for a received chunk; a null device id is only
   * logged.
   */
  public void sendPostNotification(String deviceId) {
    AppLog.error("BLE Central: sendPostNotification");
    try {

      synchronized (this) {

        BluetoothGattCharacteristic characteristic = null;

        if (deviceId != null) {
          BluetoothGattService service = _services.get(deviceId);
          characteristic = service
              .getCharacteristic(UUID.fromString(POST_MESSAGE_SENT_CHARACTERISTIC_UUID));

          // The slot holds one acknowledgement, so an unsent earlier one is replaced rather than
          // queued; its deviceName field carries the payload "1".
          _pendingPostWrite = new PendingCharacteristic();
          _pendingPostWrite.characteristic = characteristic;
          _pendingPostWrite.deviceName = "1";
          sendNextWriteCharacteristic();
        } else {
          AppLog.error("BLE Central: sendPostNotification deviceId = null");
        }
      }
    } catch (Exception exc) {
      AppLog.debug(exc);
    }
  }

  /**
   * Keeps one write in flight: when idle, the pending acknowledgement goes first, then the queue
   * head; when busy, the success callback calls back in later.
   */
  private synchronized void sendNextWriteCharacteristic() {
    if (_currentWrite == null) {
      AppLog.error("BLE Central: sendNextWriteCharacteristic - idle " + writeQueue.size());
      if (_pendingPostWrite != null) {
        _currentWrite = _pendingPostWrite;

        _pendingPostWrite = null;
        sendCurrentWrite();
      } else if (writeQueue.size() != 0) {
        PendingCharacteristic modelToBleOperation = writeQueue.get(0);
        // delete from the queue

        writeQueue.remove(0);

        // mark as default
        _currentWrite = modelToBleOperation;

        sendCurrentWrite();
      }
    } else {
      AppLog.error("BLE Central: sendNextWriteCharacteristic - busy - wait till next call");
    }
  }

  /**
   * A missing characteristic clears _currentWrite and falls back to sendNextPendingCall so the
   * queue does not stall.
   */
  private void sendCurrentWrite() {
    try {

      if (_currentWrite == null || _currentWrite.characteristic == null) {
        _currentWrite = null;
        AppLog.debug("BLE Central: _currentModel or its characteristic is null - abort and sendNextPendingCall");
        sendNextPendingCall();
        return;
      }

      if (_currentWrite != null && _currentWrite.deviceName != null) {

        AppLog.debug("BLE Central: sendData");

        // Send data to device
        _currentWrite.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // WRITE_TYPE_DEFAULT asks for a response, so onCharacteristicWritten confirms each chunk
        // before the next is sent; the deviceName field holds the text to write.
        _currentWrite.characteristic.setValue(_currentWrite.deviceName);
        // The return value is not used here; writeCharacteristic retries on its own timer.
        writeCharacteristic(_currentWrite.characteristic);

        if (_currentWrite != null && _currentWrite.deviceName != null) {
          AppLog.debug("BLE Central: Sent: " + _currentWrite.deviceName + ", size: "
                  + _currentWrite.deviceName.getBytes().length);
        }
      } else {
        AppLog.debug("BLE Central: data was NULL.. Return");
      }
    } catch (Exception exc) {
      AppLog.debug(exc);
    }
  }

  @Override
  public boolean isConnected() {
    return _isConnected;
  }

  @Override
  public boolean isConnecting() {
    return _isConnecting;
  }

  /**
   * Clears all link state but keeps _targetAddress, _cachedDeviceName and _onlyThisDevice, so the
   * next scan uses the same filters.
   */
  public void resetConnection() {
    // Cleanup
    stopScan();

    if (bleService != null) {
      // Disconnect and close are queued to the main thread, so they may run after the field resets
      // below.
      Application.getInstance().runOnMainThread(new Runnable() {
        @Override
        public void run() {
          bleService.disconnect();
          bleService.close();
        }
      });
    }
    // Cleanup
    _lastBleHash = null;
    _isConnected = false;
    _isConnecting = false;
    _services.clear();
    _deviceName = null;
    _connectAttempts = 0;
    _currentWrite = null;
    writeQueue.clear();
    _pendingPostWrite = null;
    _retryCount = 0;
    // Clears every pending _mainHandler task, including scan-window timers, delayed startScan2
    // calls and scan retries.
    _mainHandler.removeCallbacksAndMessages(null);
    _timeoutHandler.removeCallbacksAndMessages(null);
    _writeCounter = 0;
    synchronized (_cachedCharacteristics) {
      _cachedCharacteristics.clear();
    }

  }


  /**
   * Toggles the adapter to recover and arms a 30-second watchdog; the flag makes repeat calls do
   * nothing until it is cleared.
   */
  private void restartConnection() {
    // Log
    AppLog.error("BLE Central: Restart connection called, _restartingConnection = " + _restartingConnection);
    if (!_restartingConnection) {

      // Force clean-up
      _restartingConnection = true;

      // Disconnect
      _mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {


          // Runs 100 ms later so callers finish before the link is torn down.
          resetConnection();

          // Restart
          _restartHandler.removeCallbacksAndMessages(null);
          // If no STATE_ON broadcast cleared the flag within 30 seconds, BLE is force-paused and
          // resumed 5 seconds later; onPause clears the flag so onResume passes its guard.
          _restartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              AppLog.error("BLE Central: BLE restart flag cleared after time out");
              // Disable the restart
              if (_restartingConnection) {
                AppLog.error("BLE Central: BLE force restart after time out");
                Application.getInstance().runOnMainThread(new Runnable() {
                  @Override
                  public void run() {
                    AppLog.error("BLE Central: BLE Force Pause");

                    onPause();

                  }
                });

                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    AppLog.error("BLE Central: BLE Force Resume");
                    onResume();
                  }
                }, 5000);
              }
            }
          }, 30000);
          // Force restart
          if (_bleAdapter.isEnabled()) {
            // An enabled adapter is only disabled here; the watchdog's later onResume finds it off
            // and calls restartConnection again, which then enables it.
            _bleAdapter.disable();
          } else {
            _bleAdapter.enable();
          }
        }
      }, 100);
    }
  }

  private String getDeviceAddress(BluetoothGattService service) {
    String deviceId = null;
    try {

      // BluetoothGattService.getDevice() is hidden, so it is called through reflection
      Method method = service.getClass().getDeclaredMethod("getDevice");
      method.setAccessible(true);
      BluetoothDevice device = (BluetoothDevice) method.invoke(service);

      // Any failure, such as the method not existing, returns null, which onServicesFound handles
      // by rescanning.
      deviceId = device.getAddress();
    } catch (Exception exc) {
      AppLog.warn(exc);
    }

    return deviceId;
  }

  /**
   * Logs GATT-connected devices with their bond state; it changes nothing.
   */
  private void logConnectedDevices() {
    // Debugging
    try {
      List<BluetoothDevice> devices =
          _bluetoothManager
              .getConnectedDevices(BluetoothProfile.GATT);
      for (BluetoothDevice device : devices) {
        AppLog
            .error("BLE Central: Connected device = " + device.getAddress() + ", bond_state = " + device.getBondState());
      }
    } catch (Exception exc) {
      AppLog.warn(exc);
    }
  }

  /**
   * Returns the first stored address, or "" when _services is empty and the iterator throws.
   */
  private String getFirstConnectedAddress() {
    Map.Entry<String, BluetoothGattService> entry = null;
    try {
      entry = _services.entrySet().iterator().next();
    } catch (Exception ex) {
      AppLog.warn(ex);
    }
    return (entry != null) ? entry.getKey() : "";
  }

  /**
   * Each call counts one attempt and arms a retry: 4000 ms after an accepted write, 1000 ms after
   * a refused one. With no GATT event in between, the first write raises _retryCount to 1, the
   * retry raises it to 2, and the next timeout finds 2 and resets and rescans instead.
   */
  private boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
    boolean ret = false;
    synchronized (WRITE_LOCK) {
      try {

        // force kill any write retry if success in fact
        AppLog.verbose("BLE Central: retry handler cancelled - write counter = %d and retry count %d", _writeCounter, _retryCount);

        // Clearing _timeoutHandler drops any earlier retry so only one timer is pending.
        _timeoutHandler.removeCallbacksAndMessages(null);
        if (_retryCount >= 2) {
          // Try to disconnect at this point of time
          AppLog.verbose("BLE Central: this is the culprit +++++ ", _currentWrite==null?"null":_currentWrite.deviceName);

          forgetDevice(null);
          startScan2();
          return ret;
        }
        // Without a bound service no write happens and no retry is armed, leaving the writer busy
        // until a reset.
        if (bleService != null) {
          AppLog.error("BLE Central: retry handler started");
          ret = bleService.writeCharacteristic(characteristic);
          _retryCount++;
          AppLog.error("BLE Central: _retryCount increased to " + _retryCount + " errorFree " + ret);

          // Retry in case we do not hear outgoing
          _timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              AppLog.error("BLE Central: retry handler FIRED");
              writeCharacteristic(characteristic);
            }
          }, ret == true ? 4000 : 1000);
        }
      } catch (Exception exc) {
        AppLog.warn(exc);
      }
    }

    return ret;
  }

  /**
   * Listens for Bluetooth adapter state changes.
   **/
  private final BroadcastReceiver _bleAdapterBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        // STATE_ON only matters during an adapter restart: the watchdog and flag are cleared and a
        // scan starts 100 ms later. STATE_OFF is only logged.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
          AppLog.debug("BLE Central: Adapter became enabled.");
          if (_restartingConnection) {
            _restartHandler.removeCallbacksAndMessages(null);

            _restartingConnection = false;
            _mainHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                startScan2();
              }
            }, 100);
          }
        } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
          AppLog.debug("BLE Central: Adapter became disabled.");

        }

      }
    }
  };

  @Override
  public boolean isBluetoothEnabled() {
    // False when the device had no adapter at start-up.
    return (_bleAdapter != null && _bleAdapter.isEnabled());
  }

  @Override
  public void startScan() {
  }

  @Override
  public boolean isServiceReady() {

    // Only checks the BLE feature, not the adapter state or the service binding.
    if (!MainActivity.getInstance().getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      AppLog.error("BLE Central: BLE NOT SUPPORTED");
      return false;
    }

    return true;
  }

  @Override
  public void sendMessage(ToyDevice toy, Object objData, ToyMessenger.MessageType messageType , BleCentralProvider.CentralCallback callback) {

    JSONObject obj = new JSONObject();

    try {
      // Same packet shape as the handshake: operation ordinal, DT as text, the toy's id and the
      // account id when present.
      obj.put("OP", messageType.ordinal());
      obj.put("DT", objData.toString());
      obj.putOpt("ID", toy.getToyId());

      obj.putOpt("ACC", UserSession.getUserId());

    } catch (JSONException ex) {
      AppLog.warn(ex);
    }

    String packetJson = obj.toString();

    packetJson = AppUtils.xorEncodeBase64(packetJson);
    AppLog.verbose("BLE OUT OP: %s Message = %s", messageType.toString(), packetJson);
    // The callback is attached to the closing #ME write and fires once the whole message is
    // written.
    sendMessage(packetJson,callback);
  }

  private boolean markDisconnected(String address) {
    boolean ret = false;
    // Check whether the disconnected device is our current cached toy via ble
    // Connection, only then mark disconnected!
    AppLog.error("BLE Central: Toy disconnected on BLE");
    ToyDevice oBleToy = CharacterManager.getInstance().getCurrentToy();
    // Only the current toy whose stored BLE address equals the disconnected address is marked; the
    // result reports whether that happened.
    if (oBleToy != null && oBleToy.getLastError() != null && oBleToy.getLastError().equals(address)) {
      AppLog.error("BLE Central: Mark disconnected on BLE" + oBleToy.getToyId());
      oBleToy.setBleActive(false);

      ToyMessageHandler.getInstance().handleToyDisconnect(oBleToy);

      ret = true;
    }

    if (ret == false) {
      AppLog.error("BLE Central: Could not mark as disconnected on BLE - Some Issue?");
    }

    return ret;
  }

  @Override
  public void resetSession() {

    // Like onPause without the delayed toy notification, plus it restores the adapter to its
    // start-up state.
    AppLog.debug(String.format("BLE Central: set bluetooth settings to %b", _initialBluetoothEnabled));

    _isPaused = true;

    // Clean up
    resetConnection();

    _restartHandler.removeCallbacksAndMessages(null);

    // Clear flag
    _restartingConnection = false;

    AppLog.debug("BLE Central: BLE un-register receivers");

    Application.getInstance().runOnMainThread(new Runnable() {
      public void run() {

        try {
          AppLog.debug("BLE Central: BLE un-register _bleAdapterBroadcastReceiver from Main thread");

          MainActivity.getInstance().unregisterReceiver(_bleAdapterBroadcastReceiver);
        } catch (Exception ex) {
          // seems like it to be not registered, so let us do nothing
        }
      }
    });

    // Turn bluetooth off again if it was off initially
    if (_bleAdapter != null && !_initialBluetoothEnabled && _bleAdapter.isEnabled()) {
      AppLog.debug("BLE Central: disable BLE");

      // Bluetooth is only switched off when it was off at start-up, or found off by onResume, and
      // is on now.
      _bleAdapter.disable();
    }
  }

  @Override
  public void connectDevice(String deviceName, boolean onlyThisDevice) {
    AppLog.error("BLE Central: Find Toy %s and only this one %b", deviceName, onlyThisDevice);

    _cachedDeviceName = deviceName;
    _onlyThisDevice = onlyThisDevice;
  }

  @Override
  public void forgetDevice(String id) {
    AppLog.error("BLE Central: disconnect device, param %b", _onlyThisDevice);

    resetConnection();
  }

  @Override
  public String getDeviceAddress() {
    return _deviceName;
  }

  @Override
  public void setAutoConnect(boolean autoConnect) {
    this._autoConnect = autoConnect;
  }
}
