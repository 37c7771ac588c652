package nu.obtalix.RadonSniffer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import core.device.app.Settings;
import app.export.SettingsListener;
import core.device.app.data.DataStore;
import core.device.app.state.AppGlobals;
import core.device.app.state.NotificationHelper;
import core.device.scan.DeviceEntry;
import g.b.c.j_2;
import java.util.ArrayList;
import java.util.List;
import nu.obtalix.bluetoothLE.BluetoothLeService;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends j_2 implements SettingsListener {
    public static DetectorListAdapter deviceAdapter;
    public static BleController bleController;
    public static MainActivity instance;
    public static boolean deleteRequested;
    public static NotificationHelper notificationHelper;
    public static boolean activityPaused;
    public static boolean activityStopped;
    public static Handler handler;
    public static Settings settings = Settings.INSTANCE;
    public static AppGlobals bleState = AppGlobals.INSTANCE;
    public static DataStore dataStore = null;
    public static boolean connecting = false;
    public static boolean resetRequested = false;
    public static boolean connectAttempting = false;
    public static boolean intentionalDisconnect = false;
    public static boolean cancelEnabled = false;
    public static boolean cancelRequested = false;
    public static int connectFailureCode = 0;
    public static boolean alertShown = false;
    public ProgressDialog progressDialog;
    public boolean autoDetecting = false;
    public String firmwareRevision = "";
    public boolean forcedUpdate = false;
    public String lastStatusMessage = "";
    public boolean adapterReady = false;
    public String expectedReply = "";

    public class DeleteFlagTask implements Runnable {
        @Override
        public void run() {
            try {
                // Gives other code 500 ms to act on deleteRequested before the flag is cleared; if
                // nothing consumed it by then, it is dropped.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (MainActivity.deleteRequested) {
                Log.i("MainActivity", "DELETE 1 and 2");
                MainActivity.deleteRequested = false;
            }
        }
    }

    public class BleController {
        public BluetoothManager bluetoothManager;
        public BluetoothLeService service;
        public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A missing status extra defaults to 0, which counts as success below.
                int status = intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", 0);
                int state;
                if ("nu.obtalix.bluetoothLE.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    if (status != 0) {
                        return;
                    }
                    Log.d("MainActivity", "Test: Services discovered");
                    Log.d("MainActivity", "Test: Setting characteristics");
                    BluetoothGatt gatt = MainActivity.bleController.service.bluetoothGatt;
                    // A null gatt yields a null list, and the loop below then throws a
                    // NullPointerException, so the receiver relies on bluetoothGatt being set once
                    // services are discovered.
                    List<BluetoothGattService> services = gatt == null ? null : gatt.getServices();
                    // Assign each known characteristic to its slot in the service
                    for (BluetoothGattService gattService : services) {
                        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                            String uuid = characteristic.getUuid().toString();
                            // Several UUIDs map onto the same static slots (counts, comm input,
                            // comm output, battery), so when a device exposes both UUIDs of a
                            // pair, the one met later in service order wins the slot.
                            if (uuid.equals("f100ffd1-0451-4100-b100-000000000000")) {
                                BluetoothLeService.countsCharacteristic = characteristic;
                            } else if (uuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
                                BluetoothLeService.batteryCharacteristic = characteristic;
                            } else if (uuid.equals("f000ffc1-0451-4000-b000-000000000000")) {
                                Log.d("MainActivity", "Test: OAD Identify characteristic set");
                                BluetoothLeService.oadIdentifyCharacteristic = characteristic;
                            } else if (uuid.equals("f000ffc2-0451-4000-b000-000000000000")) {
                                Log.d("MainActivity", "Test: OAD Block characteristic set");
                                BluetoothLeService.oadBlockCharacteristic = characteristic;
                            } else if (uuid.equals("c3fbc9e2-676b-9fb5-3749-2f471dcf07b2")) {
                                Log.d("MainActivity", "Test: Comm Input characteristic set");
                                BluetoothLeService.commInputCharacteristic = characteristic;
                            } else if (uuid.equals("d6af9b3c-fe92-1cb2-f74b-7afb7de57e6d")) {
                                Log.d("MainActivity", "Test: Comm Output characteristic set");
                                BluetoothLeService.commOutputCharacteristic = characteristic;
                            } else if (uuid.equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                                Log.d("MainActivity", "Test: Firmware revision characteristic set");
                                BluetoothLeService.firmwareRevisionCharacteristic = characteristic;
                            } else if (uuid.equals("0000abcd-0000-1000-8000-00805f9b34fb")) {
                                // The four UUIDs from here on also set connecting, which makes the
                                // disconnect handler skip the update-driven reconnect branch for
                                // such devices.
                                Log.d("MainActivity", "Test: Sett Nord 0");
                                MainActivity.connecting = true;
                                BluetoothLeService.countsCharacteristic = characteristic;
                            } else if (uuid.equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
                                Log.d("MainActivity", "Test: Sett Nord 1");
                                MainActivity.connecting = true;
                                BluetoothLeService.commInputCharacteristic = characteristic;
                            } else if (uuid.equals("6e400002-b5a3-f393-e0a9-e50e24dcca9e")) {
                                Log.d("MainActivity", "Test: Sett Nord 2");
                                MainActivity.connecting = true;
                                BluetoothLeService.commOutputCharacteristic = characteristic;
                            } else if (uuid.equals("0000deff-0000-1000-8000-00805f9b34fb")) {
                                Log.d("MainActivity", "Test: Sett Nord 3");
                                MainActivity.connecting = true;
                                BluetoothLeService.batteryCharacteristic = characteristic;
                            }
                        }
                    }
                    // Only when no update is running: a device exposing the OAD block
                    // characteristic but no comm input is switched into forced-update mode, and a
                    // comm input characteristic always clears that flag.
                    if (MainActivity.bleState.updateState == 0) {
                        if (BluetoothLeService.commInputCharacteristic == null
                                && BluetoothLeService.oadBlockCharacteristic != null) {
                            Log.d("MainActivity", "Test: No comm, forcing update state");
                            MainActivity.handler.post(new ForceUpdateTask(MainActivity.this));
                            MainActivity.this.forcedUpdate = true;
                        }
                        if (BluetoothLeService.commInputCharacteristic != null) {
                            MainActivity.this.forcedUpdate = false;
                        }
                    }
                    // Services discovered with status 0 moves connectFailureCode to 4; a nonzero
                    // status returns early and leaves the code unchanged.
                    state = 4;
                } else {
                    if ("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE".equals(action)) {
                        byte[] value = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");
                        String uuid = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");
                        Log.d("MainActivity", "onCharacteristicWrite: " + uuid);
                        Log.d("MainActivity", "onCharacteristicWrite: " + Long.toString(MainActivity.this.bytesToLong(value)));
                        return;
                    }
                    if (!"nu.obtalix.bluetoothLE.ACTION_DATA_READ".equals(action)) {
                        return;
                    }
                    Log.d("MainActivity", "Test: Characteristic read action received");
                    byte[] value = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");
                    String uuid = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");
                    // value.toString() logs the array identity, not its bytes; a null extra would
                    // throw here before the UUID check.
                    Log.d("MainActivity", "Test: Read UUID: " + uuid + " Data: " + value.toString());
                    // The firmware revision is stored only while connectFailureCode is exactly 6,
                    // and doing so advances the code to 7; reads in any other state, or of another
                    // UUID, are ignored.
                    if (!"00002a26-0000-1000-8000-00805f9b34fb".equals(uuid) || MainActivity.connectFailureCode != 6) {
                        return;
                    }
                    MainActivity.this.firmwareRevision = new String(value);
                    state = 7;
                }
                // Reached only from the two paths that assign state; every other action returns
                // before this, so connectFailureCode changes only on discovery success or the
                // firmware read.
                MainActivity.connectFailureCode = state;
            }
        };
        public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("nu.obtalix.bluetoothLE.ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d("MainActivity", "Test: Gatt connected");
                    // The default of 257 makes a missing status count as failure, unlike the gatt
                    // receiver, where a missing status defaults to success.
                    if (intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", 257) == 0) {
                        Log.d("MainActivity", "Test: GATT success");
                        connectAttempting = false;
                        cancelRequested = false;
                        intentionalDisconnect = false;
                        cancelEnabled = false;
                        // A successful connect sets code 2 and clears every cancel and attempt
                        // flag, so a later disconnect goes down the reconnect branches rather than
                        // the failed-attempt branch.
                        connectFailureCode = 2;
                    } else {
                        Log.d("MainActivity", "Test: GATT fail");
                        connectFailureCode = 1;
                    }
                } else if ("nu.obtalix.bluetoothLE.ACTION_GATT_DISCONNECTED".equals(action)) {
                    Log.d("MainActivity", "Test: Gatt disconnected from " + intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_ADDRESS"));
                    // A disconnect arriving while an attempt is still pending is treated as a
                    // failed connect (code 1) and schedules no reconnect.
                    if (connectAttempting) {
                        Log.d("MainActivity", "Test: Gatt failed connect attempt");
                        connectAttempting = false;
                        connectFailureCode = 1;
                        bleState.connected = false;
                    } else {
                        // Code 3 is read as discovery still in progress, so a disconnect at that
                        // point is recorded as the timeout code 100.
                        if (connectFailureCode == 3) {
                            Log.d("MainActivity", "Test: Timed out during service discovery");
                            connectFailureCode = 100;
                        }
                        bleState.connected = false;
                        // An update in progress takes precedence: it reconnects even after an
                        // intentional disconnect, unless auto-detecting or a device flagged by
                        // connecting is involved.
                        if (bleState.updateState > 0 && !MainActivity.this.autoDetecting && !MainActivity.connecting) {
                            Log.d("MainActivity", "Test: Update scheduling reconnect");
                            Log.d("MainActivity", "Test: Connection state " + connectFailureCode + " Update state " + bleState.updateState);
                            // Waits 2000 ms through the service on this receiver's thread before
                            // the reconnect thread starts, and the task itself then sleeps another
                            // 4000 or 8000 ms.
                            BleController.this.service.delay(2000);
                            new Thread(new ReconnectTask()).start();
                        } else if (!MainActivity.intentionalDisconnect) {
                            Log.d("MainActivity", "Test: Non-Intentional disconnect, scheduling reconnect");
                            Log.d("MainActivity", "Test: Connection state " + connectFailureCode + " Update state " + bleState.updateState);
                            MainActivity.cancelEnabled = true;
                            BleController.this.service.delay(2000);
                            new Thread(new ReconnectTask()).start();
                        }
                        // The intentional flag covers only one disconnect and is cleared after
                        // every non-attempt disconnect.
                        intentionalDisconnect = false;
                        if (alertShown) {
                            Log.d("MainActivity", "Test: Begin trying to reconnect");
                        }
                    }
                }
            }
        };
        public final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent pdIntent;
                String action = intent.getAction();
                int status = intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", 0);
                if ("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY".equals(action)) {
                    String uuid = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");
                    byte[] value = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");
                    if (uuid.equals("f100ffd1-0451-4100-b100-000000000000")
                            || uuid.equals("0000abcd-0000-1000-8000-00805f9b34fb")) {
                        pdIntent = new Intent();
                        pdIntent.setAction("PROTOCOL_SERVICE_COUNTS_gammaGuard");
                        pdIntent.putExtra("msg", MainActivity.this.bytesToLong(value));
                        MainActivity.this.sendBroadcast(pdIntent);
                    } else if (uuid.equals("c3fbc9e2-676b-9fb5-3749-2f471dcf07b2") || uuid.equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
                        String msgPart = new String(value);
                        Log.d("MainActivity", "Test: Received detector 1 comm: " + msgPart);
                        // Caps the buffer near 10000 characters by dropping everything buffered,
                        // which also drops any partial reply.
                        if (lastStatusMessage.length() > 10000) {
                            lastStatusMessage = "";
                        }
                        lastStatusMessage += msgPart;
                        try {
                            // Only the text before the first platform line separator is compared;
                            // the buffer is never trimmed after a match, so the same first line is
                            // matched again on every later notification.
                            int spaceIndex = lastStatusMessage.indexOf(System.getProperty("line.separator"));
                            if (spaceIndex >= 0) {
                                String reply = lastStatusMessage.substring(0, spaceIndex);
                                // An empty expectedReply accepts any line, and the comparison
                                // ignores case.
                                if (expectedReply.equals("")
                                        || expectedReply.toLowerCase().equals(reply.toLowerCase())) {
                                    Log.d("MainActivity", "Test: Response accepted");
                                    adapterReady = false;
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        };
        public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice newDevice, final int newRssi, byte[] scanRecord) {
                // Scan callbacks arrive off the UI thread; the adapter and the entry list are
                // touched only on the UI thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An address seen for the first time is listed only if all detectors are
                        // shown or the address is known, yet it is always recorded as an entry, so
                        // a later scan of that address goes through findDeviceEntry and is never
                        // listed.
                        if (!MainActivity.hasDeviceAddress(newDevice.getAddress())) {
                            if (MainActivity.settings.displayAllDetectors || MainActivity.isKnownCharacteristic(newDevice.getAddress())) {
                                MainActivity.deviceAdapter.addDevice(newDevice);
                                MainActivity.deviceAdapter.notifyDataSetChanged();
                            }
                            MainActivity.addDeviceEntry(new DeviceEntry(newDevice, newRssi));
                            return;
                        }
                        findDeviceEntry(newDevice);
                    }
                });
            }
        };
    }

    public class ReconnectTask implements Runnable {

        @Override
        public void run() {
            MainActivity.stopScanIfActive();
            Log.d("MainActivity", "Test: Running BLE connect task");
            try {
                // The long delay is 8000 ms and is used once, since the flag is cleared after a
                // sleep that was not interrupted; an interrupt leaves the flag set and skips the
                // rest of the wait.
                if (MainActivity.bleState.longReconnectDelay) {
                    Thread.sleep(8000);
                } else {
                    Thread.sleep(4000);
                }
                MainActivity.bleState.longReconnectDelay = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", "Test: Reconnecting to: " + MainActivity.device.getAddress());
                    // Update state 3 resets to 0 and restores the screen timeout before
                    // reconnecting.
                    if (MainActivity.bleState.updateState == 3) {
                        MainActivity.this.applyScreenTimeout();
                        MainActivity.bleState.updateState = 0;
                    }
                    // Resetting the count gives each scheduled reconnect a fresh set of
                    // ConnectTask attempts.
                    MainActivity.reconnectCount = 0;
                    new Thread(new ConnectTask()).start();
                }
            });
        }
    }

    public class DetectorListAdapter extends BaseAdapter {
        public ArrayList<BluetoothDevice> devices;
        public LayoutInflater inflater;

        public DetectorListAdapter() {
            devices = new ArrayList<BluetoothDevice>();
            inflater = MainActivity.this.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice device) {
            // Duplicates are rejected by BluetoothDevice equality, which compares addresses.
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across changes to the list.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // Recycled rows reuse their ViewHolder and skip the findViewById lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.addressView = (TextView) view
                        .findViewById(R.id.deviceAddress);
                viewHolder.nameView = (TextView) view
                        .findViewById(R.id.deviceName);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(i);
            String simpleName = device.getName();
            // Devices that report no name, or an empty one, show the unknown-device string.
            if (simpleName == null || simpleName.length() == 0) {
                simpleName = getString(R.string.external_unknown);
            }
            //Known detector type
            if (isKnownCharacteristic(device.getAddress())) {
                viewHolder.nameView.setTypeface(null, Typeface.BOLD);
            } else {
                viewHolder.nameView.setTypeface(null, Typeface.NORMAL);
            }
            viewHolder.nameView.setText(simpleName);
            viewHolder.addressView.setText(device.getAddress());
            return view;
        }
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView addressView;
    }
}
