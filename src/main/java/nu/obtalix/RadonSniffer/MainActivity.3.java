package nu.obtalix.RadonSniffer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import app.export.DetectorSettings;
import app.export.LocationPermissionListener;
import app.export.NavigationListener;
import app.export.SoundManager;
import app.export.StoragePermissionListener;
import app.export.TaskToken;
import app.dose.MeasurementState;
import app.graph.BleDeviceHolder;
import app.graph.BleGattHolder;
import app.graph.BleServiceHolder;
import app.graph.RadonGraphFragment;
import app.graph2.GraphFragment;
import app.graph2.GraphListFragment;
import app.export.state.AppGlobals;

import com.google.android.material.navigation.NavigationView;
import g.b.c.j_2;
import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Objects;
import nu.obtalix.bluetoothLE.BluetoothLeService;

/**
 *
 * The main activity used to manage and display the screen layout of the app.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends j_2 implements NavigationListener {

    /** Main navigation bar and drawer. */
    public static DrawerLayout drawerLayout;
    public static NavigationView navigationView;
    public static BleController bleController;
    public static boolean locationGranted;
    public static boolean busy;

    public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public static DetectorSettings settings = DetectorSettings.INSTANCE;
    public static AppGlobals bleState = AppGlobals.instance;

    public static DetectorFragment detectorFragment = null;
    public static ExternalPreferenceFragment settingsFragment = null;
    public static GraphListFragment archiveListFragment = null;
    public static int archiveIndex = -1;

    public static BleDeviceHolder dataFragment = null;
    public static BleGattHolder configFragment = null;
    public static RadonGraphFragment calibrationView = null;
    public static BleServiceHolder historyFragment = null;
    public static GraphFragment archiveDetailFragment = null;
    public static ArrayDeque<Integer> navigationHistory = new ArrayDeque<>();

    public static BluetoothDevice device = null;

    public static boolean paused = false;
    public static int attempts = 0;
    public static boolean connectAttempting = false;

    public static int connectFailureCode = 0;
    public static boolean alertShown = false;

    public DetectorSettings appSettings = DetectorSettings.INSTANCE;
    public int lastMode = 0;
    public boolean pendingRequestFlag = false;
    public boolean locationSettingsOpened = false;
    public boolean awaitingLocation = false;
    public boolean autoSend = false;
    public boolean alarmShown = false;
    public String lastStatusMessage = "";

    public BroadcastReceiver gattReceiver;
    public boolean connectInProgress;

    /** Waits briefly, then clears a pending delete request. */
    public class DeleteTask implements Runnable {
        public DeleteTask(TaskToken token) {}

        @Override
        public void run() {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The pending delete flag is cleared only after the half-second wait.
            if (MainActivity.deleteRequested) {
                Log.i("MainActivity", "DELETE 1 and 2");
                MainActivity current = MainActivity.instance;
                MainActivity.deleteRequested = false;
            }
            MainActivity activity = MainActivity.instance;
        }
    }

    @Override
    public void onResume() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        IntentFilter messageFilter;

        // Register broadcast receiver for status updates
        messageFilter = new IntentFilter();
        messageFilter.addAction("INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard");
        messageFilter.addAction("INITIAL_BLUETOOTH_SERVICE_FAIL_gammaGuard");
        messageFilter.addAction("BLUETOOTH_SERVICE_CONNECTION_SUCCESS_gammaGuard");
        messageFilter.addAction("BLUETOOTH_SERVICE_LISTEN_STATUS_CHANGED_gammaGuard");
        messageFilter.addAction(BluetoothDevice.ACTION_FOUND);
        messageFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(stateReceiver, messageFilter);

        // Register broadcast receiver for gatt connection
        messageFilter = new IntentFilter();
        messageFilter.addAction("nu.obtalix.bluetoothLE.ACTION_GATT_CONNECTED");
        messageFilter.addAction("nu.obtalix.bluetoothLE.ACTION_GATT_DISCONNECTED");
        // bleController must be set before onResume runs, or this line throws.
        registerReceiver(bleController.connectionReceiver, messageFilter);

        messageFilter = new IntentFilter();
        messageFilter.addAction("TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard");
        messageFilter.addAction("TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        messageFilter.addAction("TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI");
        messageFilter.addAction("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
        messageFilter.addAction("PROTOCOL_SERVICE_MODE_CHANGED_gammaGuard");
        messageFilter.addAction("PROTOCOL_SERVICE_UPDATE_BATTERY_VOLTAGE_gammaGuard");
        messageFilter.addAction("PROTOCOL_SERVICE_DOSE_CLEARED_gammaGuard");
        messageFilter.addAction("TIMER_SERVICE_SEND_ALARM_STATUS_TO_UI");
        messageFilter.addAction("TIMER_SERVICE_SEND_CAM_ALARM_STATUS_TO_UI");
        registerReceiver(gattReceiver, messageFilter);

        // Set up the sound manager and load the click sound
        synchronized (SoundManager.class) {
            if (SoundManager.instance == null) {
                SoundManager.instance = new SoundManager();
            }
        }
        SoundManager.context = this;
        SoundManager.soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        SoundManager.soundMap = new HashMap<>();
        SoundManager.audioManager = (AudioManager) SoundManager.context.getSystemService(AUDIO_SERVICE);
        SoundManager.soundMap.put(1, SoundManager.soundPool.load(SoundManager.context, R.raw.geiger, 1));
        super.onResume();
    }

    /** Check to ensure that the app has the storage permission. */
    public boolean checkFilePermissions(int modeId, boolean send) {
        Log.d("MainActivity", "Test: Checking file permissions");

        // The permission is only checked at runtime from Android 6.0 (API level 23) when not busy.
        // Once it is granted, busy is set and later calls return true without checking again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !busy) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lastMode = modeId;
                pendingRequestFlag = send;

                Log.d("MainActivity", "Test: Requesting file permissions");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.prompt_permissionsrequired));
                alertDialogBuilder
                        .setMessage(getString(R.string.prompt_filepermissionsmsg))
                        .setPositiveButton(getString(R.string.prompt_ok), new StoragePermissionListener(this));

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();

                return false;
            } else {
                busy = true;
            }
        }
        return true;
    }

    /** Check to ensure that the user has granted the location permissions. */
    public boolean checkLocationPermissions(int modeId, boolean send) {
        Log.d("MainActivity", "Test: Checking location permissions");

        if (!locationGranted) {

            // Before Android 6.0 (API level 23) permissions are granted at install time, so only
            // whether location is enabled matters, and the method returns true even if it is
            // disabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                if (isLocationEnabled()) {
                    Log.d("MainActivity", "Test: Starting location service");
                    startService(new Intent(this, LocationService.class));
                    locationGranted = true;
                }
                return true;
            }

            // Either fine or coarse location is enough; the dialog appears only when both are
            // denied.
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                lastMode = modeId;
                pendingRequestFlag = send;

                Log.d("MainActivity", "Test: Requesting location permissions");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.prompt_permissionsrequired));
                alertDialogBuilder
                        .setMessage(getString(R.string.prompt_locationpermissionsmsg))
                        .setPositiveButton(getString(R.string.prompt_ok), new LocationPermissionListener(this));

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
                return false;
            } else {
                if (isLocationEnabled()) {
                    Log.d("MainActivity", "Test: Starting location service");
                    startService(new Intent(this, LocationService.class));
                    locationGranted = true;
                    return true;
                } else {
                    showLocationServiceDialog();
                    return false;
                }

            }

        }
        return true;
    }

    /** Stops all services, resets the shared state and closes the app. */
    public void resetApp() {
        // Errors from disconnecting are ignored so the remaining services are still stopped; the
        // one second sleep lets the disconnect settle before BluetoothService is stopped.
        try {
            disconnectDevice(false);
            bleController.service.sleep(1000);
            stopService(new Intent(this, BluetoothService.class));
        } catch (Exception ignored) {

        }
        stopService(new Intent(this, ProtocolService.class));
        stopService(new Intent(this, TimerService.class));
        stopService(new Intent(this, LocationService.class));
        stopService(new Intent(this, ToneService.class));
        stopService(new Intent(this, BluetoothLeService.class));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();

        // The shared state goes back to its initial values so a restart begins with no session, no
        // dose and no alarms.
        AppGlobals state = bleState;
        Objects.requireNonNull(state);
        Log.d("TEST", "App resetting!");
        state.started = false;
        state.connected = false;
        state.mode = 0;
        state.status = 0;
        state.accumulatedDose = 0.0;
        state.sampleCount = 0;
        state.firstRun = true;
        state.awaitingData = true;
        state.alarmActive = false;
        state.camAlarmActive = false;
        state.alarmCount = 0;
        state.camAlarmCount = 0;
        state.logCount = 0;
        finish();
    }

    /** Writes text to the device console characteristic in chunks of at most 20 characters. */
    public final boolean writeConsoleText(String message) {
        String failMessage;

        if (bleController.service.commCharacteristic != null) {
            String chunk = "";
            boolean finalLine = false;
            boolean writeOk = false;
            do {
                // The loop ends successfully only once the message is empty and the last chunk
                // sent was a line terminator, so a message whose length is an exact multiple of 20
                // still gets a trailing line separator sent as its own write.
                if (message.length() <= 0 && finalLine) {
                    Log.d("MainActivity", "Test: Console log success: " + writeOk);
                    return writeOk;
                }
                int length = message.length();

                if (length == 0) {
                    chunk = System.getProperty("line.separator");
                    message = "";
                    finalLine = true;
                } else if (length < 20) {
                    chunk = message.substring(0, length) + System.getProperty("line.separator");
                    message = "";
                    finalLine = true;
                } else if (length == 20) {
                    chunk = message.substring(0, 20);
                    message = "";
                    finalLine = false;
                } else if (length > 20) {
                    chunk = message.substring(0, 20);
                    message = message.substring(20);
                    finalLine = false;
                }
                byte[] data = chunk.getBytes();
                try {
                    // Each write is bracketed by 500 ms pauses, so a 45-character message takes
                    // about three seconds; the pauses keep one characteristic write from
                    // overlapping the previous one.
                    bleController.service.sleep(500);
                    BluetoothLeService service = bleController.service;
                    BluetoothGattCharacteristic characteristic = BluetoothLeService.commCharacteristic;
                    if (!service.isReady()) {
                        writeOk = false;
                    } else {
                        if (characteristic.setValue(data)) {
                            service.writePending = true;
                        }
                        writeOk = service.bluetoothGatt.writeCharacteristic(characteristic);
                        Log.d("BluetoothLeService", "Test: BLE write status: " + writeOk);
                    }
                    bleController.service.sleep(500);
                } catch (Exception e) {
                    writeOk = false;
                }
            } while (writeOk);
            failMessage = "Test: Console log failed";
        } else {
            failMessage = "Test: Console log failed, no comm characterisitc";
        }
        Log.d("MainActivity", failMessage);
        return false;
    }

    public void connectDevice(String address) {
        connectAttempting = true;
        boolean connectOk = false;
        stopScanIfActive();
        // Nothing happens unless attempts is above zero. A connected device is only disconnected
        // here, and any other state besides disconnected is left alone.
        if (attempts > 0) {
            int state = bleController.bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d("MainActivity", "Disconnecting...");
                    bleController.service.disconnect(address);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (bleController.service == null) {
                        Log.d("MainActivity", "empty");
                    }
                    BluetoothLeService service = bleController.service;
                    Objects.requireNonNull(service);
                    Log.d("BluetoothLeService", "Connecting");
                    BluetoothAdapter adapter = service.bluetoothAdapter;
                    if (adapter != null && address != null) {
                        BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
                        int remoteState = service.bluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT);
                        Log.d("BluetoothLeService", "Test: Connecting - State " + remoteState);
                        // A new GATT connection is opened only when the device reports
                        // disconnected, so a connection already in progress is not duplicated.
                        if (remoteState == BluetoothProfile.STATE_DISCONNECTED && remoteDevice != null) {
                            Log.d("BluetoothLeService", "Test: Trying a new connection");
                            service.bluetoothGatt = remoteDevice.connectGatt(service, false, service.new GattCallback(service));
                            service.deviceAddress = address;
                            Log.d("BluetoothLeService", address);
                            Log.d("BluetoothLeService", "end of connect");
                            connectOk = true;
                        }
                    }
                    connectInProgress = connectOk;
                    if (connectOk) {
                        // The protocol service is stopped and then started again with a
                        // FORCE_RESTART command, so the protocol begins afresh for the new
                        // connection.
                        stopService(new Intent(this, ProtocolService.class));
                        Intent killMsg = new Intent(this, ProtocolService.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("commandKey", ProtocolService.Command.FORCE_RESTART);
                        killMsg.putExtras(extras);
                        startService(killMsg);
                        // Mode 3 is published through the mode-changed broadcast so that receivers
                        // registered in onResume refresh their state.
                        bleState.mode = 3;
                        sendBroadcast(new Intent("PROTOCOL_SERVICE_MODE_CHANGED_gammaGuard"));
                        // The name and address saved here come from the static device field, not
                        // from the address argument, so the two must refer to the same detector.
                        settings.saveString("DETECTOR_NAME", device.getName());
                        settings.saveString("DETECTOR_ADDRESS", device.getAddress());
                        Log.d("MainActivity", Integer.toString(bleState.mode));
                        Log.d("MainActivity", "Connection succeed.");

                    } else {
                        Log.d("MainActivity", "Test: Failed to start connecting");
                        // A failure code of 1 records that the connection attempt could not be
                        // started.
                        connectFailureCode = 1;
                    }
                    break;
                default:
                    Log.d("MainActivity", "Device busy (connecting/disconnecting)");
                    break;
            }
        }
    }

    public void disconnectDevice(boolean fromDrawer) {
        bleState.logging = false;
        // A scan is only stopped here when the activity is paused.
        if (paused) { // Clear possible scanning processes
            stopScanIfActive();
        }

        // If a session was logging, it is terminated
        MeasurementState.controller.stopSession();

        alertShown = false;

        // This needs device to be set; it throws a NullPointerException if no device was chosen.
        bleController.service.disconnect(device.getAddress());
        bleState.connected = false;

        // Clearing the cached fragments makes the detector screen build fresh on its next display
        // instead of reusing stale session views.
        if (fromDrawer) { // Remove all session related data/screens
            detectorFragment = null;
            dataFragment = null;
            configFragment = null;
            calibrationView = null;
            historyFragment = null;
            showFragment(R.id.external_detector, false);
        }
    }

    public void showFragment(int menuId, boolean addToHistory) {
        String title = "";
        Fragment fragment = null;
        if (menuId == R.id.external_detector) {

            // When disconnected, a new DetectorFragment is always built. When connected, the
            // cached one is reused so the live session view is kept.
            if (!bleState.connected) {
                stopScanIfActive();

                fragment = new DetectorFragment();
                detectorFragment = (DetectorFragment) fragment;

            } else {
                if (detectorFragment == null) {
                    detectorFragment = new DetectorFragment();
                    fragment = detectorFragment;
                } else {
                    fragment = detectorFragment;
                }

            }
            title = getString(R.string.drawer_external);
        } else if (menuId == R.id.external_settings) {
            fragment = new ExternalPreferenceFragment();
            settingsFragment = (ExternalPreferenceFragment) fragment;
            title = getString(R.string.drawer_settings);
        } else if (menuId == R.id.external_archive) { // Show the archive list, or a selected archive

            // An archiveIndex of -1 means no session is selected. Any other value opens that
            // session once and is then reset to -1, so the next visit shows the list again.
            if (archiveIndex == -1) {
                fragment = new GraphListFragment(MainActivity.this);
                archiveListFragment = (GraphListFragment) fragment;
            } else {
                fragment = new GraphFragment();
                archiveDetailFragment = (GraphFragment) fragment;
                archiveDetailFragment.sessionIndex = archiveIndex;
                archiveIndex = -1;
            }
            title = getString(R.string.drawer_archive);

        } else if (menuId == R.id.external_sendEmails) { // Share the data log file

            // Sharing only goes ahead if storage permission is already granted. Otherwise a dialog
            // is shown, and lastMode records this menu item.
            if (checkFilePermissions(R.id.external_sendEmails, false)) {

                String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Radon Sniffer";
                File logFile = new File(logFilePath + "/dataLog-CT007R.csv");

                Uri fileUri = FileProvider.a(this,
                        "nu.obtalix.RadonSniffer.nu.eic.RadonSniffer.provider").b(logFile);
                Log.d("MainActivity", "Test: File uri = " + logFile.toString());

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CT007R Logging Data");
                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // The receiving app needs read permission granted on the content URI to open the
                // attached file.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.external_sendfile)));

            }
        } else if (menuId == R.id.close) {
            resetApp();
        }

        // Menu items that build no fragment, such as share and close, leave the screen, history,
        // checked item and title unchanged.
        if (fragment != null) {
            // commitAllowingStateLoss lets the switch go through even after the activity state has
            // been saved, at the cost of possibly losing it on restore.
            getFragmentManager().beginTransaction().replace(R.id.frame, fragment).commitAllowingStateLoss();
            if (addToHistory) {
                navigationHistory.push(menuId);
            }
            navigationView.setCheckedItem(menuId);
            setTitle(title);
            drawerLayout.c(false);
        }
    }
}
