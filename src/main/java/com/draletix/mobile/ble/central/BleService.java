/*
 * Bound service that holds at most one GATT connection and turns its asynchronous callbacks into
 * calls on a single GattEventListener. A client binds, obtains the instance through LocalBinder,
 * sets the listener, calls initialize and then connect; the connected event schedules service
 * discovery, whose result is passed to the listener. Reads, writes and notification setup all go
 * through the shared bluetoothGatt field, and their completions come back as listener events.
 * Notification setup is a chain: readDescriptor's success enables notifications, and the resulting
 * descriptor write is reported as characteristic data. Unbinding or close releases the connection.
 */
package com.draletix.mobile.ble.central;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.draletix.android.Application;
import com.draletix.util.AppLog;

import java.util.List;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BleService extends Service {
    /**
     * Characteristic is null in onCharacteristicError when service discovery itself failed, so
     * implementations must accept null there.
     */
    public interface GattEventListener {
        public void onDeviceConnected(BluetoothDevice device);
        public void onDeviceDisconnected(BluetoothDevice device);
        public void onCharacteristicData(BluetoothDevice device, BluetoothGattCharacteristic characteristic);
        public void onServicesDiscovered(BluetoothDevice device);
        public void onCharacteristicError(BluetoothDevice device, BluetoothGattCharacteristic characteristic);
        public void onCharacteristicWritten(BluetoothDevice device, BluetoothGattCharacteristic characteristic);
        public void onCharacteristicWriteFailed(BluetoothDevice device, BluetoothGattCharacteristic characteristic);
        public void onDeviceError(BluetoothDevice device);
    }

    /**
     * One binder for all clients; it only hands back this object, so clients must run in the same
     * process.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current connection: replaced by connect, cleared by close, and null-checked by each read,
     * write, notification and service helper.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Must be set before connect, because the GATT callbacks call it without a null check and only
     * onConnectionStateChange catches the exception.
     */
    private GattEventListener eventListener;

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service object after
         * binding.
         */
        BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Unbinding closes the connection so it does not outlive the clients, and the cleared field
     * lets a later connect start fresh.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Close any existing Gatt connection.
        close();

        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is looked up once and kept; only the adapter lookup repeats on later
            // calls.
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                AppLog.error("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched on every call, so initialize can be retried after a failure;
        // connect and the helpers refuse to run while it is null.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            AppLog.error("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    // Status codes 133 and 137 are treated as GATT errors.
    private boolean isGattErrorCode(int deviceCode) {
        return deviceCode == 133 || deviceCode == 137;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *   is reported asynchronously through the
     *   {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *   callback.
     */
    public boolean connect(final String address) {
        // Fails before touching any existing connection, so an earlier connection stays open.
        if (bluetoothAdapter == null || address == null) {
            AppLog.error("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            AppLog.error("BLE device not found, could not connect");
            return false;
        }

        // The callbacks report this captured device for every event except connection state
        // changes, which use gatt.getDevice().
        final BluetoothDevice _device = device;

        // Release any previous connection before connecting again.
        try {
            // The old connection is disconnected and closed before the field is overwritten; a
            // failure there is logged and the new connection is still attempted.
            final BluetoothGatt _gatt = this.bluetoothGatt;
            if (_gatt != null) {
                _gatt.disconnect();
                _gatt.close();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }

        // With autoConnect false this is a direct attempt; connectGatt returns at once and the
        // outcome arrives in onConnectionStateChange.
        this.bluetoothGatt = device.connectGatt(
                this,
                /* autoConnect */ false,
                new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        AppLog.error( "BLE OnConnectionStateChange status: " + status  + ", newState: " + newState);

                        try {
                            // Only the connected and disconnected states are acted on; the status
                            // code is only logged, so a state arriving with an error status is
                            // handled the same as with any other status.
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                AppLog.info("BLE device connected, deviceId = " + gatt.getDevice().getAddress() + ", deviceName = " + gatt.getDevice().getName());

                                // The listener hears of the connection before services are
                                // discovered, so the device's characteristics are not yet
                                // available to it.
                                eventListener.onDeviceConnected(gatt.getDevice());

                                // Discover services after a 2 second delay.
                                AppLog.info("BLE try and discover services in 2s...");

                                Application.getInstance().scheduleOnExecutor(new Runnable(){
                                    @Override
                                    public void run() {
                                        Application.getInstance().runOnMainThread(new Runnable(){
                                            @Override
                                            public void run() {
                                                AppLog.error("BLE discovering services....");

                                                try {
                                                    // The field is read when the delayed task runs, not
                                                    // the gatt argument, so if close or another connect
                                                    // ran during the delay, discovery is skipped or
                                                    // targets the newer connection.
                                                    if (bluetoothGatt != null){
                                                        AppLog.info("BLE discoverServices returned, success starting? " + bluetoothGatt.discoverServices());
                                                    } else {
                                                        AppLog.error( "BLE Gatt null when we try to discover services on a connected device.");
                                                    }
                                                } catch (Exception ex) { AppLog.debug(ex); }
                                            }});
                                    }}, 2.0);
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                // The connection object is not closed here; it stays in the field
                                // until close or the next connect releases it.
                                AppLog.error("BLE device disconnected, deviceId = " + gatt.getDevice().getAddress()  + ", deviceName = " + gatt.getDevice().getName());

                                eventListener.onDeviceDisconnected(gatt.getDevice());
                            }
                        } catch (Exception ex) {
                            AppLog.error(ex);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        AppLog.error("Discover services succeeded? " + (status == BluetoothGatt.GATT_SUCCESS) + ", here is the status - " + status);
                        AppLog.error("# of services found: " + bluetoothGatt.getServices().size());

                        // A failed discovery reaches the listener as onCharacteristicError with a
                        // null characteristic.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            eventListener.onServicesDiscovered(_device);
                        } else {
                            eventListener.onCharacteristicError(_device, null);
                        }
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                        // Successful reads use the same onCharacteristicData event as
                        // notifications, with nothing telling the two apart.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            AppLog.error("onCharacteristicRead: uuid = " + characteristic.getUuid());
                            eventListener.onCharacteristicData(_device, characteristic);
                        } else {
                            eventListener.onCharacteristicError(_device, characteristic);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                        AppLog.error("onCharacteristicChanged: uuid = " + characteristic.getUuid());
                        // Notifications enabled through setNotification arrive here and go to the
                        // listener as data events.
                        eventListener.onCharacteristicData(_device, characteristic);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                        AppLog.error("onCharacteristicWrite: uuid = " + characteristic.getUuid() + ", status = " + status);

                        // This status, not the boolean from writeCharacteristic, tells whether the
                        // remote device accepted the write.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            eventListener.onCharacteristicWritten(_device, characteristic);
                        } else {
                            eventListener.onCharacteristicWriteFailed(_device, characteristic);
                        }
                    }

                    @Override
                    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        // A successful read of the descriptor, as started by readDescriptor, is
                        // followed by enabling notifications on its characteristic, which writes
                        // the descriptor and leads to onDescriptorWrite.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            AppLog.error("onDescriptorRead: uuid = " + descriptor.getUuid());

                            setNotification(descriptor.getCharacteristic(), true);
                        } else {
                            eventListener.onCharacteristicError(_device, descriptor.getCharacteristic());
                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        // The finished notification setup reaches the listener as
                        // onCharacteristicData for the owning characteristic rather than as its
                        // own event.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            AppLog.error("onDescriptorWrite: uuid = " + descriptor.getUuid());

                            eventListener.onCharacteristicData(_device, descriptor.getCharacteristic());
                        } else {
                            eventListener.onCharacteristicError(_device, descriptor.getCharacteristic());
                        }
                    }
                });

        // When connectGatt returns null the field stays null, so the helpers below return early
        // until a later connect succeeds.
        if (this.bluetoothGatt == null) {
            AppLog.error( "BLE GATT was NULL");
            return false;
        }

        AppLog.error("BLE GATT is STATE_CONNECTING");
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        AppLog.error("BluetoothGatt.disconnect()");

        try {
            // cancelDiscovery stops any classic device scan in progress; exceptions from either
            // call are ignored, and one from the first skips the second.
            this.bluetoothGatt.disconnect();
            this.bluetoothAdapter.cancelDiscovery();
        } catch (Exception ex) {
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        AppLog.error("BluetoothGatt.close()");

        try {
            this.bluetoothGatt.close();
            // With the field cleared, connect skips its own cleanup and the helpers return early
            // until the next connect.
            this.bluetoothGatt = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        AppLog.error("readCharacteristic = " + characteristic.getUuid());

        // When a read is started, its result is forwarded as onCharacteristicData, or as
        // onCharacteristicError on a failed status.
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            AppLog.error("BluetoothAdapter not initialized");
            return;
        }
        this.bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes a given characteristic and its values to the associated remote device.
     *
     * <p>Once the write is completed, the{@code BluetoothGattCallback#onCharacteristicWrite} callback is
     * triggered with either {@link BluetoothGatt#GATT_SUCCESS} or {@link BluetoothGatt#GATT_FAILURE}.
     *
     * @param characteristic The characteristic to write to.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        AppLog.error( "writeCharacteristic = " + characteristic.getUuid() + ", " + characteristic.getStringValue(0));

        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            AppLog.error("BluetoothAdapter not initialized");
            return false;
        }

        // True only means the write was started; the outcome arrives later through
        // onCharacteristicWritten or onCharacteristicWriteFailed.
        boolean flag = this.bluetoothGatt.writeCharacteristic(characteristic);
        AppLog.error("writeCharacterstic result: " + flag);
        return flag;
    }

    /**
     * Enables or disables notification on a given characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            AppLog.error("BluetoothAdapter not initialized");
            return;
        }

        // setCharacteristicNotification only changes local delivery of notifications; the
        // descriptor write below tells the remote device, and it is skipped when the local call
        // returns false.
        boolean flag = this.bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (flag == true) {
            AppLog.error("setCharacteristicNotification flag = " + flag + ", characteristic.getDescriptors() = " + characteristic.getDescriptors().size());

            // Assumes the first descriptor is the one that controls notifications; a
            // characteristic with no descriptors makes get(0) throw.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Completion arrives in onDescriptorWrite.
            this.bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void readDescriptor(BluetoothGattCharacteristic characteristic)
    {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            AppLog.error("BLE Central: BluetoothAdapter not initialized");
            return;
        }

        AppLog.error("BLE Central:  readDescriptor = " + characteristic.getUuid() + ", characteristic.getDescriptors() = " + characteristic.getDescriptors().size());

        try {
            // Reading the first descriptor starts the notification setup chain through
            // onDescriptorRead; an empty descriptor list is caught and logged.
            boolean flag = this.bluetoothGatt.readDescriptor(characteristic.getDescriptors().get(0));
            AppLog.error("BLE Central: readDescriptor = " + characteristic.getUuid() + ", flag = " + flag);
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedServices() {
        // Returns null, not an empty list, when there is no connection.
        if (this.bluetoothGatt == null) {
            AppLog.error("_bluetoothGatt is NULL inside getSupportedServices");
            return null;
        }

        // Before discovery completes this list can be empty.
        return this.bluetoothGatt.getServices();
    }

    public void setEventListener(GattEventListener listener) {
        // Only one listener is kept; setting another replaces it for all later callbacks.
        this.eventListener = listener;
    }
}
