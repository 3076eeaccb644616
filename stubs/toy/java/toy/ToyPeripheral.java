/*
 * Stand-in for the toy's BLE radio (a device is not rebuilt). Under Robolectric it plays the
 * peripheral that the phone's mobile/ble/central code talks to, through the framework's Bluetooth
 * classes and Robolectric's shadows: it advertises as a scan result named as
 * util/AppUtils.getBleName names a toy, answers connectGatt (ShadowBluetoothDevice's connection
 * interceptor) with a connection and the service 38A561E5-... (write, notify and ack
 * characteristics, each with a notification descriptor), collects the phone's writes framed
 * "#MS" ... "#ME", and notifies its own messages in 20-character chunks, each after the phone's
 * ack on the ack characteristic. Its work and the phone's GATT callbacks run on its own thread, one
 * connection interval after the phone's request, as a radio's answers do.
 */
package toy;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.draletix.mobile.ble.central.BleCentralApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

class ToyPeripheral {

    private static final UUID WRITE = UUID.fromString(BleCentralApi.writeCharacteristicUuid);
    private static final UUID ACK = UUID.fromString(BleCentralApi.descriptorUuid);
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long CONNECTION_INTERVAL_MS = 15;

    private final ToyStandIn toy;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final ScanResult advertisement;
    private final ArrayDeque<String> frames = new ArrayDeque<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(ToyStandIn::daemon);
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private StringBuilder incoming;
    private boolean awaitingAck;

    ToyPeripheral(ToyStandIn toy) {
        this.toy = toy;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(toy.address);
        shadowOf(device).setName(toy.bleName);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        service = new BluetoothGattService(UUID.fromString(BleCentralApi.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // BleCentral reads the toy's address from the service's (hidden) device
        ReflectionHelpers.setField(service, "mDevice", device);
        characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        notify = characteristic(UUID.fromString(BleCentralApi.notifyCharacteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(ACK, BluetoothGattCharacteristic.PROPERTY_WRITE);
        byte[] name = toy.bleName.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), toy.rssi, SystemClock.elapsedRealtimeNanos());
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor d = new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        c.addDescriptor(d);
        service.addCharacteristic(c);
        return c;
    }

    /** Advertises: a scan result for scans to come and for those running now. */
    void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(advertisement);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    /** Stops advertising (switched off): scans to come find it no more. */
    void stopAdvertising() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ReflectionHelpers.<Set<ScanResult>>getField(scanner, "scanResults").remove(advertisement);
    }

    boolean isLinked() {
        return gatt != null;
    }

    /** The phone called connectGatt: a powered toy answers on its own thread. */
    private void connected(final BluetoothGatt newGatt) {
        if (!toy.powered) {
            return;
        }
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(c);
        }
        later(() -> {
            gatt = newGatt;
            phone = app;
            frames.clear();
            awaitingAck = false;
            incoming = null;
            notify.setValue(new byte[0]);
            shadow.notifyConnection(toy.address);
        });
    }

    /** Runs the task on the radio's thread after a connection interval. */
    private void later(Runnable task) {
        radio.execute(() -> {
            try {
                Thread.sleep(CONNECTION_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            task.run();
        });
    }

    /** Ends the link from the toy's side (power off). */
    void disconnect() {
        radio.execute(() -> {
            if (gatt != null) {
                shadowOf(gatt).notifyDisconnection(toy.address);
            }
        });
    }

    /** Queues an encoded message for the phone and starts sending it unless a chunk awaits its ack. */
    void send(String encoded) {
        radio.execute(() -> {
            frames.add(BleCentralApi.startMarker);
            for (int from = 0; from < encoded.length(); from += BleCentralApi.packetSize) {
                frames.add(encoded.substring(from, Math.min(encoded.length(), from + BleCentralApi.packetSize)));
            }
            frames.add(BleCentralApi.endMarker);
            if (!awaitingAck) {
                sendNextFrame();
            }
        });
    }

    private void sendNextFrame() {
        String frame = frames.poll();
        if (frame == null || gatt == null) {
            return;
        }
        awaitingAck = true;
        byte[] value = frame.getBytes(StandardCharsets.UTF_8);
        notify.setValue(value);
        phone.onCharacteristicChanged(gatt, notify, value);
    }

    /** A write of the phone's, on the radio's thread. */
    private void written(UUID uuid, String value) {
        if (ACK.equals(uuid)) {
            awaitingAck = false;
            sendNextFrame();
        } else if (WRITE.equals(uuid)) {
            if (BleCentralApi.startMarker.equals(value)) {
                incoming = new StringBuilder();
            } else if (BleCentralApi.endMarker.equals(value)) {
                if (incoming != null) {
                    String message = incoming.toString();
                    toy.run(() -> toy.receive(message, ToyStandIn.Channel.BLE));
                }
                incoming = null;
            } else if (incoming != null) {
                incoming.append(value);
            }
        }
    }

    /**
     * Sits between the shadow and the app's callback: the toy sees what the phone writes, and the
     * answers reach the app from the radio's thread.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) {
                    gatt = null;
                    frames.clear();
                }
                app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorRead(g, descriptor, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final UUID uuid = characteristic.getUuid();
            final String value = characteristic.getStringValue(0);
            later(() -> {
                written(uuid, value);
                app.onCharacteristicWrite(g, characteristic, status);
            });
        }
    }
}
