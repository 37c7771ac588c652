/*
 * Wraps one GATT connection as a bound service. Callers issue reads, writes and notification
 * switches, each of which must pass checkGatt, and they get the results as broadcasts that
 * GattCallback sends with the characteristic's UUID, value and status. Only one request may be
 * outstanding: busy is raised before each request and lowered by its callback or by a disconnect.
 * A request made while busy returns false, so callers wait with waitIdle or retry.
 */
package nu.obtalix.bluetoothLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * The app's link to a BLE detector. MainActivity binds it, opens the GATT connection with a
 * GattCallback and maps the discovered characteristics into the static slots below; the callback
 * reports every GATT event as a broadcast. Reads, writes and notification switches share one busy
 * flag that the matching callback clears, and waitIdle waits for it.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * These are the broadcast actions for each GATT event; the EXTRA keys carry the status, the
     * characteristic UUID, its value bytes and the device address.
     */
    public static final String ACTION_GATT_CONNECTED = "nu.obtalix.bluetoothLE.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "nu.obtalix.bluetoothLE.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "nu.obtalix.bluetoothLE.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_READ = "nu.obtalix.bluetoothLE.ACTION_DATA_READ";
    public static final String ACTION_DATA_WRITE = "nu.obtalix.bluetoothLE.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_NOTIFY = "nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY";
    public static final String EXTRA_STATUS = "nu.obtalix.bluetoothLE.EXTRA_STATUS";
    public static final String EXTRA_DATA = "nu.obtalix.bluetoothLE.EXTRA_DATA";
    public static final String EXTRA_UUID = "nu.obtalix.bluetoothLE.EXTRA_UUID";
    public static final String EXTRA_ADDRESS = "nu.obtalix.bluetoothLE.EXTRA_ADDRESS";

    // Client characteristic configuration descriptor, written to switch notifications
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The bound service, set by the service connection
    public static BluetoothLeService instance;

    // Characteristic slots, filled by MainActivity when services are discovered
    public static BluetoothGattCharacteristic radonCountCharacteristic;
    public static BluetoothGattCharacteristic batteryCharacteristic;
    public static BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    public static BluetoothGattCharacteristic commInputCharacteristic;
    public static BluetoothGattCharacteristic commOutputCharacteristic;
    public static BluetoothGattCharacteristic oadIdentifyCharacteristic;
    public static BluetoothGattCharacteristic oadBlockCharacteristic;

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt bluetoothGatt;
    public String deviceAddress;
    /**
     * Raised just before each read, write or descriptor write, and lowered by the matching
     * callback, by a failed start or by a disconnect; it is read across threads, hence volatile.
     */
    public volatile boolean busy = false;
    /**
     * Only the connection callback sets this; isConnected also needs a GATT object.
     */
    private volatile boolean connected = false;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class GattCallback extends BluetoothGattCallback {
        public final BluetoothLeService service;

        public GattCallback(BluetoothLeService service) {
            this.service = service;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Intent intent;
            // Only the two settled states send a broadcast; connecting and disconnecting fall
            // through to the return below.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                intent = new Intent(ACTION_GATT_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                // A request whose callback never comes because the link dropped would otherwise
                // leave busy raised and refuse every later request.
                busy = false;
                intent = new Intent(ACTION_GATT_DISCONNECTED);
            } else {
                return;
            }
            Log.d(TAG, "Connection state " + newState + " status " + status + " " + address);
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_ADDRESS, address);
            service.sendBroadcast(intent);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
            intent.putExtra(EXTRA_STATUS, status);
            service.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            busy = false;
            broadcastCharacteristic(ACTION_DATA_READ, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            busy = false;
            broadcastCharacteristic(ACTION_DATA_WRITE, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A notification answers no request, so busy is left alone and the status is always
            // reported as success.
            broadcastCharacteristic(ACTION_DATA_NOTIFY, characteristic, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // In this class only setCharacteristicNotification writes descriptors; clearing busy
            // here ends that request, and no broadcast is sent for it.
            busy = false;
        }

        private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic, int status) {
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            intent.putExtra(EXTRA_STATUS, status);
            service.sendBroadcast(intent);
        }
    }

    /** True when a GATT connection is open and no operation is waiting for its callback. */
    public boolean checkGatt() {
        return bluetoothAdapter != null && bluetoothGatt != null && !busy;
    }

    public boolean isConnected() {
        // bluetoothGatt can still exist while the link is down, so the flag from the callback
        // decides.
        return bluetoothGatt != null && connected;
    }

    public int getServiceCount() {
        // Gives zero before a connection; otherwise it counts the services the stack has
        // discovered so far.
        return bluetoothGatt == null ? 0 : bluetoothGatt.getServices().size();
    }

    public void disconnect(String address) {
        // A null address drops whatever is connected; any other address disconnects only when it
        // matches deviceAddress, so a request naming another device does nothing.
        if (bluetoothGatt != null && (address == null || address.equals(deviceAddress))) {
            bluetoothGatt.disconnect();
        }
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || !checkGatt()) {
            return false;
        }
        // busy goes up before the call because the callback may arrive on another thread before
        // readCharacteristic returns; raising it afterwards could overwrite that clear and leave
        // busy stuck.
        busy = true;
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
            // The stack refused to start the read, so no callback will come to lower the flag.
            busy = false;
            return false;
        }
        return true;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || !checkGatt()) {
            return false;
        }
        // Same order and rollback as readCharacteristic; the value to send must already be set on
        // the characteristic.
        busy = true;
        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            busy = false;
            return false;
        }
        return true;
    }

    /** Switches notifications on or off locally and in the detector's configuration descriptor. */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == null || !checkGatt()) {
            return false;
        }
        // The local switch routes incoming notifications to onCharacteristicChanged and starts no
        // request, so busy stays down here.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            // Without the descriptor only the local switch is made, which still counts as success.
            return true;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Only the descriptor write waits for a callback, onDescriptorWrite.
        busy = true;
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            busy = false;
            return false;
        }
        return true;
    }

    /** Waits at most timeout ms for the pending GATT operation; true if the link went idle. */
    public boolean waitIdle(int timeout) {
        long end = System.currentTimeMillis() + timeout;
        // Polls every 10 ms. For example, a timeout of 500 allows about 50 polls before it gives
        // up, and a timeout of 0 returns true at once when idle and false when busy.
        while (busy) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports false, as a timeout does.
                return false;
            }
        }
        return true;
    }
}
