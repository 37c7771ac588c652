package nu.obtalix.RadonSniffer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import app.export.BluetoothServiceConnection;
import app.export.DetectorSettings;
import app.export.FileIOScoped;
import app.export.NavigationListener;
import app.export.SettingsListener;
import app.graph.BleDeviceHolder;
import app.graph.BleGattHolder;
import app.graph.BleServiceHolder;
import app.graph.RadonGraphFragment;
import app.model.remote.RadResponderClient;
import app.radon.core.util.AppGlobals;
import app.radon.core.util.NotificationHelper;
import app.radon.devices.DeviceEntry;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import nu.obtalix.bluetoothLE.BluetoothLeService;

import org.json.JSONArray;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity implements SettingsListener {
    public static Toolbar toolbar;
    public static DrawerLayout drawerLayout;
    public static NavigationView navigationView;
    public static ActionBarDrawerToggle actionBar;
    public static HashMap<String, DeviceEntry> deviceMap;
    public static ServiceConnection serviceConnection;
    public static BleController bleController;
    public static RadResponderClient dataHelper;
    public static MainActivity instance;
    public static NotificationHelper appState;
    public static boolean locationGranted;
    public static Handler uiHandler;
    public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public static DetectorSettings settings = DetectorSettings.INSTANCE;
    public static AppGlobals bleState = AppGlobals.INSTANCE;
    public static DetectorFragment detectorFragment = null;
    public static BleDeviceHolder dataFragment = null;
    public static BleGattHolder configFragment = null;
    public static RadonGraphFragment calibrationView = null;
    public static BleServiceHolder historyFragment = null;
    public static boolean sessionActive = false;
    public static BluetoothAdapter adapter = null;
    public static int attempts = 0;
    public static BluetoothGatt gatt = null;
    public static boolean intentionalDisconnect = false;
    public static boolean cancelEnabled = false;
    public static boolean disconnectRequested = false;
    public static boolean eventDialogPending = false;
    public static boolean authorized = false;
    public ProgressDialog progressDialog;
    public DetectorSettings appSettings = DetectorSettings.INSTANCE;
    public int lastMode = 0;
    public boolean pendingRequestFlag = false;
    public boolean locationSettingsOpened = false;
    public boolean autoSend = false;
    public String consoleCommand = "";
    public String consoleResponse = "";
    public String expectedReply = "";
    public int lastCode = 0;

    public class ReconnectTask implements Runnable {
        @Override
        public void run() {
            stopScanIfActive();
            Log.d("MainActivity", "Test: Running BLE connect task");

            try {
                // The wait before reconnecting is 8 s when extendedDelay is set and 4 s otherwise;
                // the flag is cleared afterwards so only the next attempt gets the longer delay.
                if (bleState.extendedDelay) {
                    Thread.sleep(8000);
                } else {
                    Thread.sleep(4000);
                }
                bleState.extendedDelay = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The connect itself is started from the UI thread because this task runs on a
            // background thread and reads UI-owned state such as the screen timeout.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", "Test: Reconnecting to: " + device.getAddress());

                    // Status 3 is reset to 0 here so this screen-timeout step runs once per
                    // reconnect and not on every later attempt.
                    if (bleState.connectStatus == 3) {
                        applyScreenTimeout();
                        bleState.connectStatus = 0;
                    }

                    // The retry counter starts again at zero for each new connect cycle started by
                    // this task.
                    reconnectCount = 0;
                    new Thread(new ConnectTask()).start();
                }
            });
        }
    }

    public class DeleteFlagTask implements Runnable {
        @Override
        public void run() {
            try {
                // Waits half a second before clearing deleteRequested, so code that checks the
                // flag straight after the activity result still sees it set.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (deleteRequested) {
                Log.i("MainActivity", "DELETE 1 and 2");
                deleteRequested = false;
            }
        }
    }

    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device;
            String action = intent.getAction();
            Log.d("MainActivity", "Test: Receiving BT broadcast " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                try {
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                } catch (Exception e) {
                    Log.d("MainActivity", "!!!! DEVICE FOUND ERROR !!!!");
                }

            } else if (action.equals("INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard")) {
                // Nothing to do for this broadcast
            } else if (action.equals("BLUETOOTH_SERVICE_CONNECTION_SUCCESS_gammaGuard")) {
                // Nothing to do for this broadcast
            } else if (action.equals("INITIAL_BLUETOOTH_SERVICE_FAIL_gammaGuard")) {
                // Nothing to do for this broadcast
            } else if (action.equals("BLUETOOTH_SERVICE_LISTEN_STATUS_CHANGED_gammaGuard")) {
                // Nothing to do for this broadcast
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // Discovery finishing is only logged; scan results are stored through
                // registerDevice instead.
                Log.d("MainActivity", "BlueTooth discovery finished");
            }
        }
    };
    public BroadcastReceiver bluetoothReceiver;
    public boolean connectInProgress;

    public static DeviceEntry findDeviceEntry(BluetoothDevice device) {
        DeviceEntry deviceEntry = null;

        // This is a linear scan that compares addresses, returns the first match, and returns null
        // when no entry has the device's address.
        for (Map.Entry<String, DeviceEntry> e : deviceMap.entrySet()) {
            if (e.getValue().device.getAddress().equals(device.getAddress())) {
                deviceEntry = e.getValue();
                break;
            }
        }

        return deviceEntry;
    }

    /**
     * When sound is on, the service is stopped and started again so it picks up the current
     * settings; when sound is off it is only stopped.
     */
    public static void restartToneService() {
        if (settings.sound) {
            MyApp.appContext.stopService(new Intent(MyApp.appContext, ToneService.class));
            MyApp.appContext.startService(new Intent(MyApp.appContext, ToneService.class));
        } else {
            MyApp.appContext.stopService(new Intent(MyApp.appContext, ToneService.class));
        }
    }

    public static void discoverServices(MainActivity parent, boolean flag) {
        Log.d("MainActivity", "Test: Setting comm characteristics null");
        // Both comm characteristics are cleared before discovery so hasCommCharacteristic()
        // reports false until the new service table has filled them in again.
        bleController.service.commInputCharacteristic = null;
        bleController.service.commOutputCharacteristic = null;

        Log.d("MainActivity", "Test: Beginning discovering services");

        BluetoothGatt mGatt = BluetoothLeService.instance.bluetoothGatt;
        gatt = mGatt;
        String message;
        if (mGatt != null) {
            if (flag) {
                // Clear the cached GATT table through the hidden refresh() method
                boolean refreshed;
                try {
                    // refresh() is not part of the public BluetoothGatt API, so it is looked up by
                    // reflection; any failure is caught and treated as "not refreshed", which
                    // leaves cacheRefreshNeeded set so a later call can try again.
                    Method method = mGatt.getClass().getMethod("refresh");
                    if (method != null) {
                        // The cast assumes refresh() returns a Boolean; only a true result clears
                        // the cacheRefreshNeeded flag below.
                        refreshed = (Boolean) method.invoke(mGatt);
                    } else {
                        refreshed = false;
                    }
                } catch (Exception e) {
                    Log.e("BluetoothLeService", "Test: An exception occured while refreshing device");
                    refreshed = false;
                }
                Log.d("MainActivity", "Test: Refreshing BT cache " + refreshed);
                if (refreshed) {
                    bleState.cacheRefreshNeeded = false;
                }
            }
            try {
                // A short pause between the cache refresh and discoverServices(), so discovery
                // runs after the refresh call has been issued rather than straight after it.
                Thread.sleep(500);
            } catch (Exception e) {

            }
            // discoverServices() only starts discovery; the result arrives later as the
            // ACTION_GATT_SERVICES_DISCOVERED broadcast that onCreate registers for.
            if (gatt.discoverServices()) {
                message = "Test: Discovering services";
            } else {
                message = "Test: Failed to start discovering services";
            }
        } else {
            message = "Test: Failed to get instance of BluetoothGatt";
        }
        Log.d("MainActivity", message);

    }

    /**
     * Does nothing if the comm input characteristic has not been found yet, for example before
     * service discovery has completed.
     */
    public static void enableCommNotification(MainActivity parent, boolean flag) {
        Log.d("MainActivity", "Test: Enabling comm notification");
        BluetoothGattCharacteristic characteristic = bleController.service.commInputCharacteristic;
        if (characteristic != null) {
            String message;
            if (bleController.service.setCharacteristicNotification(characteristic, flag)) {
                message = "Test: Set comm input notification true";
            } else {
                message = "Test: Comm notification failed: " + bleController.service.commInputCharacteristic.getUuid().toString();
            }
            Log.d("MainActivity", message);
        }
    }

    public static void readBatteryLevel(MainActivity parent) {
        Log.d("MainActivity", "Test: Read battery level");
        BluetoothLeService service = bleController.service;
        BluetoothGattCharacteristic characteristic = BluetoothLeService.batteryLevelCharacteristic;
        // The read is only issued while connected; the value is delivered later by the service's
        // read callback, not returned here.
        if (service.isConnected()) {
            Log.d("BluetoothLeService", "read characteristic");
            service.bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Matches on the address stored in each entry, which is the same value registerDevice uses as
     * the map key.
     */
    public static boolean hasDeviceAddress(String address) {
        DeviceEntry bluetoothDevice;
        for (Map.Entry<String, DeviceEntry> device : deviceMap.entrySet()) {
            bluetoothDevice = device.getValue();
            if (bluetoothDevice.device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    public static void registerDevice(DeviceEntry bluetoothDevice) {
        // attempts counts every registration, including repeated ones; put() replaces an existing
        // entry that has the same address, so the map holds one entry per address.
        MainActivity.attempts += 1;
        deviceMap.put(bluetoothDevice.device.getAddress(), bluetoothDevice);
        Log.d("MainActivity", "Found: " + bluetoothDevice.device.getName());
    }

    /**
     * commit() writes the value synchronously before listeners are notified, so a listener that
     * reads the preference sees the new value.
     */
    public void saveBooleanSetting(String fieldName, boolean settingValue) {
        DetectorSettings detectorSettings = settings;
        SharedPreferences.Editor editor = detectorSettings.context.getSharedPreferences("Saved_Settings", MODE_PRIVATE).edit();
        editor.putBoolean(fieldName, settingValue);
        editor.commit();
        detectorSettings.notifyListeners(fieldName);
    }

    public void clickDisconnect(View view) {
        Log.d("MainActivity", "Intentional Disconnect");
        // These flags are set before disconnectDevice so the disconnect handling can tell a user
        // disconnect from a lost link and skip the automatic reconnect.
        intentionalDisconnect = true;
        cancelEnabled = false;
        disconnectRequested = true;
        disconnectDevice(true);

        toolbar.setSubtitle("");

        // Auto-reconnect is turned off, and the accumulated dose and total counts are cleared, so
        // the next connection starts from zero.
        bleState.autoReconnect = false;
        Intent intent1 = new Intent(MainActivity.this, ProtocolService.class);
        Bundle dataBundle1 = new Bundle();
        dataBundle1.putSerializable("commandKey", ProtocolService.Command.CLEAR_ACCUMULATED_DOSE);
        intent1.putExtras(dataBundle1);
        startService(intent1);

        Intent intent2 = new Intent();
        intent2.setAction("CLEAR_TOTAL_COUNTS_PRESSED");
        sendBroadcast(intent2);
    }

    public final boolean hasCommCharacteristic() {
        Log.d("MainActivity", "Test: Checking for comm characteristic");
        if (bleController.service.commInputCharacteristic == null) {
            Log.d("MainActivity", "Test: No comm characteristic");
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MainActivity", "Test: onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 3:
                Thread deleteFlagThread = new Thread(new DeleteFlagTask());
                deleteFlagThread.start();
                break;

            case 1:
                eventDialogPending = false;
                String events;
                try {
                    events = dataHelper.fetchEvents();
                } catch (Exception e) {
                    Log.d("MainActivity", "Test: Failed to retrieve RadResponser events list.");
                    events = "";
                }

                // The result is compared by reference with "", so only the literal empty string
                // set by the catch block is caught here; a returned empty string from fetchEvents
                // may still reach the JSON parser, whose exception is logged.
                if (events != "") {
                    try {
                        JSONArray eventArray = new JSONArray(events);
                        eventArray.toString();
                        String[] eventList = new String[eventArray.length()];

                        for (int i = 0; i < eventArray.length(); i++) {
                            // Each event must have a "name" field; a missing one throws and skips
                            // the whole dialog.
                            eventList[i] = eventArray.getJSONObject(i).getString("name");
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                        alertDialog.setTitle(getString(R.string.prompt_chooseevent));
                        alertDialog.setItems(eventList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dismiss, int which) {
                                try {
                                    // The index of the clicked item matches the index in
                                    // eventArray because eventList was built in the same order.
                                    Integer eventID = eventArray.getJSONObject(which).getInt("id");
                                    Log.d("MainActivity", "Test: RadResponder eventID " + eventID.toString());

                                    saveSetting("RADRESPONDER_EVENTID", eventID);
                                } catch (Exception e) {
                                    Log.d("MainActivity", "Test: Could not find selected event.");
                                }
                            }
                        });

                        AlertDialog alert = alertDialog.create();
                        alert.show();
                    } catch (Exception e) {
                        Log.d("MainActivity", "Test: Could not store event response as JSON");
                    }
                } else {
                    Log.d("MainActivity", "Test: Failed to retrieve RadResponser events list.");
                }

                LayoutInflater factory = LayoutInflater.from(this);
                final View checkbox = factory.inflate(R.layout.checkbox, null);
                CheckBox skip = (CheckBox) checkbox.findViewById(R.id.skip);

                AlertDialog.Builder popup = new AlertDialog.Builder(MainActivity.this);
                popup.setView(checkbox);
                popup.setTitle(getString(R.string.prompt_attention));
                popup.setMessage(getString(R.string.prompt_logdata));
                popup.setPositiveButton(getString(R.string.prompt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean value = skip.isChecked();
                        SharedPreferences prefs = getSharedPreferences(
                                "Saved_Settings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("skipRadResponderMessage", value);
                        editor.commit();
                    }
                });

                // The logging notice is only shown if the user has not ticked "skip" before;
                // ticking it and pressing OK stores the choice.
                SharedPreferences prefs = getSharedPreferences("Saved_Settings", MODE_PRIVATE);
                boolean defaultValue = prefs.getBoolean("skipRadResponderMessage", false);

                AlertDialog alert = popup.create();
                if (!defaultValue) {
                    alert.show();
                }
                break;

            case 2:
                // Request 2 comes back from the location settings screen; the location service is
                // started and a pending data-sharing request is now saved as enabled.
                Intent serviceIntent = new Intent(this, LocationService.class);
                startService(serviceIntent);
                if (pendingRequestFlag) {
                    saveBooleanSetting("SHARE_DATA", true);
                    pendingRequestFlag = false;
                }
                locationSettingsOpened = false;
                break;

            case 43:
                // Request 43 is the document picker; a chosen Uri is kept for file output, and a
                // cancel marks the result as still pending.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (data.getData() != null) {
                        FileIOScoped.createdUri = uri;
                    }
                } else {
                    FileIOScoped.resultPending = true;
                }
                Intent shareIntent = new Intent(this, LocationService.class);
                startService(shareIntent);
                if (pendingRequestFlag) {
                    saveBooleanSetting("SHARE_DATA", true);
                    pendingRequestFlag = false;
                }
                locationSettingsOpened = false;
                break;

            // Request 0 updates the progress message before the device is disconnected, so the
            // message is visible while the disconnect runs.
            case 0:
                ProgressDialog progressDialog = this.progressDialog;
                if (progressDialog != null && progressDialog.isShowing()) {
                    this.progressDialog.setMessage(getString(R.string.prompt_updating));
                }
                disconnectDevice(false);
                break;
        }
    }

    /*
    Called when the device configuration changes, e.g. on rotation; keeps the drawer toggle in sync.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBar.onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static instance and handlers are replaced each time the activity is created; other
        // classes reach the activity through these fields.
        instance = MainActivity.this;

        Log.d("MainActivity", "Test: Creating notification helper");
        appState = new NotificationHelper(this);


        uiHandler = new Handler();
        new Handler();

        // The contains check stops the same activity from being added twice as a settings listener
        // when it is created again.
        if (!settings.listeners.contains(this)) {
            settings.listeners.add(MainActivity.this);
        }
        settings.loadAllSettings();

        bleController = new BleController();
        bleController.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bleController.bluetoothManager.getAdapter();
        bleController.service = new BluetoothLeService();

        deviceMap = new HashMap<>();

        // permitAll lets network and disk work run on the main thread, which the RadResponder
        // client and other calls made here rely on.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        dataHelper = new RadResponderClient(getApplicationContext(), getResources().getString(R.string.rr_client_id), getResources().getString(R.string.rr_client_secret));

        setContentView(R.layout.main);

        toolbar = findViewById(R.id.toolbar);

        getDelegate().setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawerLayout);

        navigationView = findViewById(R.id.drawer);
        navigationView.setNavigationItemSelectedListener(new NavigationListener(MainActivity.this));
        actionBar = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(actionBar);

        // startupPending makes the Bluetooth, service and receiver setup run only once per
        // process, even when the activity is created again.
        if(bleState.startupPending){
            applyScreenTimeout();
            if (bluetoothAdapter == null) {
                Toast.makeText(MainActivity.this, getString(R.string.prompt_bluetoothrequired), Toast.LENGTH_LONG).show();
                // With no Bluetooth adapter the app cannot work, so the activity closes after
                // showing the message.
                finish();
            } else if (!bluetoothAdapter.isEnabled()) {
                // Request Bluetooth enable
                bluetoothAdapter.enable();
            }
            bleState.startupPending = false;
            //-----------[Service: Bluetooth]-CTon
            Log.d("MainActivity", "listening CT007 ---- [CheckifCT007mode] :  "+appSettings.ct007DetectorMode);
            // In CT007 mode the protocol service is restarted and the Bluetooth service is stopped
            // and restarted in listen mode; ct007Started stops this from happening again.
            if (appSettings.ct007DetectorMode && !bleState.ct007Started){
                Log.d("MainActivity", "listening CT007 ----  turn on --bt ");
                stopService(new Intent(MainActivity.this, ProtocolService.class));
                Intent intent5 = new Intent(MainActivity.this, ProtocolService.class);
                Bundle dataBundle = new Bundle();
                dataBundle.putSerializable("commandKey", ProtocolService.Command.FORCE_RESTART);
                intent5.putExtras(dataBundle);
                startService(intent5);

                stopService(new Intent(MainActivity.this, BluetoothService.class));

                //listen
                Log.d("MainActivity", "listening 0000000000000000");
                Intent intent4 = new Intent(this, BluetoothService.class);
                Bundle dataBundle1 = new Bundle();
                dataBundle1.putSerializable("commandKey", BluetoothService.ServiceCommand.LISTEN);
                intent4.putExtras(dataBundle1);
                startService(intent4);

            }
            //-----------[Service: Blueooth] CTon


            serviceConnection = new BluetoothServiceConnection(MainActivity.this);

            //-----------[Service: Blueooth] Default
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            startService(gattServiceIntent);
            // The service is both started and bound so it keeps running after the binding is
            // released in onDestroy.
            boolean success = this.bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            if (!success) {
                Log.d("MainActivity", "Unable to bind BluetoothLeService");
            }

            BroadcastReceiver serviceReceiver = bleController.serviceReceiver;
            Log.d("MainActivity", "intend filter");
            IntentFilter serviceFilter = new IntentFilter();
            serviceFilter.addAction("nu.obtalix.bluetoothLE.ACTION_GATT_SERVICES_DISCOVERED");
            serviceFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE");
            serviceFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_READ");
            registerReceiver(serviceReceiver, serviceFilter);

            BroadcastReceiver dataReceiver = bleController.dataReceiver;
            Log.d("MainActivity", "intend filter");
            IntentFilter dataFilter = new IntentFilter();
            dataFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY");
            registerReceiver(dataReceiver, dataFilter);

            //-----------[Service: TimerService] START ------CTon
            stopService(new Intent(MainActivity.this, TimerService.class));
            Intent intent6 = new Intent(MainActivity.this, TimerService.class);
            startService(intent6);
            //-----------[Service: TimerService] ------CTon
        }


        // The detector screen is only shown once location permission has been granted; the check
        // can request permission when it is missing.
        if (checkLocationPermissions(R.id.external_detector, false)) {
            this.showFragment(R.id.external_detector, true);
        }

        applySharingPreference();

    }


    @Override
    public void onDestroy() {
        Log.d("MainActivity", "DESTROY CALLED!");
        // Each unregister is wrapped in its own try block because a receiver that was never
        // registered throws IllegalArgumentException, and one failure must not stop the others.
        if (bleController.connectionReceiver != null) {
            try {
                unregisterReceiver(bleController.connectionReceiver);
            } catch (Exception e) {

            }
            try {
                unregisterReceiver(bleController.dataReceiver);
            } catch (Exception e) {
            }
            try {
                unregisterReceiver(bleController.serviceReceiver);
            } catch (Exception e) {
            }
        }

        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        }

        // The static fragment references are cleared so they do not keep the destroyed activity's
        // views alive.
        detectorFragment = null;
        dataFragment = null;
        configFragment = null;
        calibrationView = null;
        historyFragment = null;

        // Session state 0 means no measurement session is running, so the whole process is killed
        // to stop the background services and threads.
        if (bleState.sessionState == 0) {
            Log.d("MainActivity", "User closed application");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (actionBar.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
