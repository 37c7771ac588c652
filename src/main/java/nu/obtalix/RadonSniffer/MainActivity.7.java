package nu.obtalix.RadonSniffer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.export.DetectorSettings;
import app.export.SettingsListener;
import app.graph.BleDeviceHolder;
import app.graph.BleGattHolder;
import app.graph.BleServiceHolder;
import app.sniffer.main.graph.Plugin;
import app.graph.RadonGraphFragment;
import app.graph2.GraphFragment;
import app.graph2.GraphListFragment;
import app.model.remote.RadResponderClient;
import app.sniffer.main.util.AppGlobals;
import app.sniffer.main.util.DeviceIds;
import app.sniffer.main.util.NotificationHelper;
import app.sniffer.model.DeviceEntry;

import com.google.android.material.navigation.NavigationView;

import g.b.c.c_2;
import g.b.c.j_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.HashMap;

import nu.obtalix.RadonSniffer.firmwareUpdate.FwUpdateActivity;
import nu.obtalix.bluetoothLE.BluetoothLeService;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends j_2 implements SettingsListener {
    public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public static DetectorSettings settings = DetectorSettings.INSTANCE;
    public static AppGlobals bleState = AppGlobals.instance;

    public static BleController bleController;

    public static Toolbar toolbar;
    public static DrawerLayout drawerLayout;
    public static NavigationView navigationView;
    public static c_2 actionBar;

    public static HashMap<String, DeviceEntry> deviceMap; // devices already found
    public static DetectorListAdapter deviceAdapter;

    public static ServiceConnection serviceConnection;

    public static RadResponderClient dataHelper;

    public ProgressDialog progressDialog;

    public static MainActivity instance;
    public static NotificationHelper appState;

    public static DetectorFragment detectorFragment = null;
    public static ExternalPreferenceFragment settingsFragment = null;
    public static GraphListFragment archiveListFragment = null;
    public static int archiveIndex = -1;
    public static BleDeviceHolder dataFragment = null;
    public static BleGattHolder configFragment = null;
    public static RadonGraphFragment calibrationView = null;
    public static BleServiceHolder historyFragment = null;
    public static Plugin callbacks = null;
    public static GraphFragment archiveDetailFragment = null;

    public boolean autoDetecting = false;
    public boolean alarmShown = false;

    public String consoleCommand = "";
    public String consoleResponse = "";

    public boolean backgroundTask = false;
    public boolean forceUpdateState = false;
    public boolean eventDialogShown = false;

    public static boolean locationGranted;

    public static boolean connecting = false;

    public static boolean busy;

    public static boolean permissionPending;

    public static ArrayDeque<Integer> navigationHistory = new ArrayDeque<Integer>();

    public static Handler uiHandler;

    public static boolean autoReconnect = false;
    public static BluetoothAdapter adapter = null;
    public static BluetoothDevice device = null;
    public static String detectorName = "";
    public static String deviceAddress = "";
    public static boolean sessionActive = false;
    public static int connectAttempt = 0;
    public static BluetoothGatt bluetoothGatt = null;
    public static int scanRetry = 0;
    public static boolean serviceBound = false;
    public static boolean paused = false;
    public static boolean lockService = false;
    public static int autoScanCount = 0;

    public static boolean cancelEnabled = false;
    public static boolean cancelRequested = false;
    public static boolean disconnectRequested = false;

    public class DeleteFlagTask implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            if (MainActivity.deleteRequested) {
                Log.i("MainActivity", "DELETE 1 and 2");
                deleteRequested = false;
            }
        }
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView addressView;
    }

    public static int reconnectCount = 0;

    public class ReconnectTask implements Runnable {

        @Override
        public void run() {
            stopScanIfActive();
            Log.d("MainActivity", "Test: Running BLE connect task");

            try {
                if (bleState.slowConnect) {
                    Thread.sleep(8000);
                } else {
                    Thread.sleep(4000);
                }
                bleState.slowConnect = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", "Test: Reconnecting to: " + device.getAddress());

                    if (bleState.connectStage == 3) {
                        applyScreenTimeout();
                        bleState.connectStage = 0;
                    }

                    reconnectCount = 0;
                    Thread connectTask = new Thread(new ConnectTask());
                    connectTask.start();
                }
            });
        }
    }

    /**
     * Drives one full connection attempt on a worker thread. The attempt is a state machine keyed
     * on the scan retry count: 2 connected, 3 and 4 service discovery, 5 to 11 and 30 to 31
     * console queries, 50 up to date, 51 and 52 data collection, 75 start update, 100 failed. Each
     * stage is entered only when the previous one left the count at its expected value, so any
     * unexpected value falls through to the later checks.
     */
    public class ConnectTask implements Runnable {
        @Override
        public void run() {
            Log.d("MainActivity", "Test: Running ConnectTask");

            // Cleared before the dialog and connect steps; several console commands below choose
            // their form from this flag.
            connecting = false;


                // Dialog work must run on the UI thread. The existing dialog is reused so a retry
                // does not stack a second one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog == null) {
                            Log.d("MainActivity", "Test: 1234 2");
                            progressDialog = new ProgressDialog(MainActivity.this);
                            progressDialog.setTitle(getString(R.string.prompt_pleasewait));
                            progressDialog.setMessage(getString(R.string.prompt_connecting));
                            progressDialog.setCancelable(false);
                            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Log.d("MainActivity", "Test: 123 0");
                                    cancelEnabled = false;
                                    cancelRequested = true;
                                }
                            });
                            progressDialog.show();
                            // The neutral button exists only after show(), so its state can be set
                            // only at this point.
                            if (cancelEnabled) {
                                progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                                progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            } else {
                                progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                                progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                            }
                        } else {
                            Log.d("MainActivity", "Test: 1234 1");
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.prompt_connecting));
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                            if (cancelEnabled) {
                                progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                                progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            } else {
                                progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                                progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });

            Log.d("MainActivity", "Test: ConnectTask - Starting connection");
            // Resets the stage before connectDevice, which is expected to advance it to 2 on
            // success.
            setScanRetryCount(0);
            setServiceBound(MainActivity.this, false);
            setLowPower(MainActivity.this,false);
            // On the first attempt only, a cache clear is requested, which also triggers the extra
            // rediscovery loop below.
            if (settings.clearBluetoothCache && MainActivity.getReconnectAttempts() == 0) {
                bleState.forceReconnect = true;
            }
            connectDevice(deviceAddress);

            int i = 0;
            // Polls every 10 ms. At 3000 polls the wait is about 30 seconds.
            while (getScanRetryCount() < 1 && i < 3000) { // Wait up to 30 seconds for the connection
                try {
                    Thread.sleep(10);
                } catch (Exception e) {

                }
                i++;
            }
            // Any value other than 2 here, including 1, is treated as failure and jumps straight
            // to 100.
            if (getScanRetryCount() < 2) { // No connection: mark the session inactive and fail
                Log.d("MainActivity", "Test: ConnectTask - Connection failed");
                setSessionActive(false);
                bleState.ready = false;;
                setScanRetryCount(100);
            }

            if (getScanRetryCount() == 2) {
                Log.d("MainActivity", "Test: ConnectTask - Connection success");

                if (!isKnownCharacteristic(deviceAddress)) {
                    storeDetectorId(deviceAddress);
                }

        runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(getString(R.string.prompt_discoveringservices));
                }
            }});

                // A count of one or fewer discovered services means discovery has not yet produced
                // the detector's services.
                if (BleController.getService(bleController).getServiceCount() <= 1) {
                    int count = 0;
                    boolean fail = false;
                    while (BleController.getService(bleController).getServiceCount() <= 1 &&
                            fail == false && getScanRetryCount() < 100) {
                        Log.d("MainActivity", "Test: Starting service discovery");
                        // Stage 3 marks discovery as pending. The callback is expected to raise
                        // the count to 4 when discovery finishes.
                        setScanRetryCount(3);
                        // The first pass uses the non-forced discovery. Later passes wait 500 ms
                        // and force it.
                        if (count == 0) {
                            discoverServices(MainActivity.this, false);
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {

                            }
                            discoverServices(MainActivity.this, true);
                        }
                        i = 0;
                        // 6000 polls of 10 ms is about 60 seconds per discovery attempt.
                        while (getScanRetryCount() < 4 && i < 6000) { // Wait 60 seconds for service discovery to complete
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {

                            }
                            i++;
                        }
                        Log.d("MainActivity", "Test: Services 1 - " + BleController.getService(bleController).getServiceCount());
                        count++;
                        // Still at 3 means the callback never arrived. The loop also stops after
                        // four passes even if the count is 4.
                        if (getScanRetryCount() == 3 || count > 3) { // Stop if service discovery failed
                            Log.d("MainActivity", "Test: ConnectTask - Service discovery failed");
                            setScanRetryCount(100);
                            fail = true;
                        }
                    }

                    count = 0;
                    // Runs up to three more forced discoveries only when a cache clear or forced
                    // reconnect was requested. Each pass waits for the count to reach 4 again.
                    while (bleState.forceReconnect && count < 3 && getScanRetryCount() < 100) {
                        Log.d("MainActivity", "Test: Re-discover services attempt " + count);
                        setScanRetryCount(3);
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {

                        }
                        discoverServices(MainActivity.this, true);
                        i = 0;
                        while (getScanRetryCount() < 4 && i < 6000) { // Wait 60 seconds for service discovery to complete
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {

                            }
                            i++;
                        }
                        Log.d("MainActivity", "Test: Services 2 - " + BleController.getService(bleController).getServiceCount());
                        count++;
                    }
                } else {
                    // The services are already known, so the stage skips straight to discovered.
                    setScanRetryCount(4);
                }
            }

            // Stage 0 is a normal connection. Any positive stage means the detector is being
            // reconnected for a firmware update, handled in the branch further down.
            if (bleState.connectStage == 0) { // Normal connection
                // Identity fields are cleared so that values from a previously connected detector
                // cannot leak into this session.
                bleState.sensorName = "";
                bleState.macSuffix = "";
                bleState.deviceId= -1;
                bleState.basicVersion = "";

                if (getScanRetryCount() == 4) { // Service discovery successful
                    Log.d("MainActivity", "Test: ConnectTask - Service discovery success");

                    // Read compatibility version and firmware
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // In low power mode the console queries are skipped. The count goes straight
                    // to 5, and the compatibility branch below then bypasses parsing.
                    if (getLowPower(MainActivity.this)) {
                        setScanRetryCount(5);
                        setAdapterReady(MainActivity.this,false);
                    } else {
                        if (checkDevice(MainActivity.this, deviceAddress) == true) {
                            enableCommNotification(MainActivity.this, true);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.setMessage(getString(R.string.prompt_checkingupdate));
                                }
                            }
                        });

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Starts at 3 so that, when the stop commands are skipped because
                            // connecting is set, the check below still passes.
                            int ready = 3; // Number of timers that acknowledged the stop
                            if (connecting == false) {

                                // Stop the detector timers
                                bleState.timersStopped = true;
                                boolean response = false;
                                ready = 0;
                                Log.d("MainActivity", "Test: Stopping detector timers");
                                // The timers are stopped before any console queries. The
                                // compatibility check proceeds if at least one of the three
                                // acknowledges with "OK".
                                response = checkDeviceForAddress(MainActivity.this, "TIMER 0 STOP", true, "OK");
                                if (response) {
                                    ready++;
                                }
                                response = checkDeviceForAddress(MainActivity.this, "TIMER 1 STOP", true, "OK");
                                if (response) {
                                    ready++;
                                }
                                response = checkDeviceForAddress(MainActivity.this, "TIMER 2 STOP", true, "OK");
                                if (response) {
                                    ready++;
                                }
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Check for response from timers
                            if (ready > 0) {
                                Log.d("MainActivity", "Test: Checking compatibility version");
                                setScanRetryCount(5);
                                if (connecting == false) {
                                    sendConsoleCommand("PRINT T(3)", true);
                                }
                            } else {
                                Log.d("MainActivity", "Test: Console logging failed.");
                                bleState.forceReconnect = true;
                                setScanRetryCount(100);
                            }
                        } else {
                            Log.d("MainActivity", "Test: ConnectTask - Connection failed, no comm characteristic");
                            bleState.forceReconnect = true;
                            setScanRetryCount(100);
                        }
                    }
                } else if (getScanRetryCount() > 4) { // Service discovery failed
                    Log.d("MainActivity", "Test: ConnectTask - Services not discovered");
                    setScanRetryCount(100);
                }
                // The reply to "PRINT T(3)" is the compatibility number, read up to the first line
                // separator.
                if (getScanRetryCount() == 5 && replyFailed(MainActivity.this) == false) { // Compatibility version received
                    if (!getLowPower(MainActivity.this) && connecting == false) {
                        Log.d("MainActivity", "Test: ConnectTask - Retrieved compatibility version");

                    String reply = getSensorName(MainActivity.this);

                    String text = "";
                    try {
                        Log.d("MainActivity", "Test: Opening file CT007.version");

                        // The second line of CT007.version holds the compatibility number. The
                        // first line holds the basic version used at stage 8.
                        InputStream is = getAssets().open("CT007.version");
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        text = br.readLine();
                        text = br.readLine();
                        Log.d("MainActivity", "Test: Update compatibility read: " + text);
                    } catch (IOException ex) {
                        Log.d("MainActivity", "Test: Failed to read file");
                    }

                    int currentCompatiblity = 0;
                    int updateCompatibility = 0;
                    boolean update = false;
                    try {
                        // Any parse failure, including an empty file or a reply without a line
                        // separator, is treated as needing an update.
                        updateCompatibility = Integer.parseInt(text.substring(0, text.length()));
                        currentCompatiblity = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));

                        if (updateCompatibility > currentCompatiblity) {
                            update = true;
                        } else {
                            update = false;
                        }
                    } catch (Exception ex) {
                        update = true;
                    }

                    setLocationEnabled(MainActivity.this,update);
                    Log.d("MainActivity", "Test: ConnectTask - Compatibility update " + getLocationEnabled(MainActivity.this) + " updateCompatibility " + updateCompatibility +
                            " currentCompatibility " + currentCompatiblity);
                    } else {
                        setLocationEnabled(MainActivity.this,false);
                    }

                    // The firmware revision is read only when an update may be needed. Otherwise
                    // the flow jumps to 50, the up to date state.
                    if (getLocationEnabled(MainActivity.this) == true || settings.autoUpdate == true || getLowPower(MainActivity.this) != false || settings.reloadFirmware == true) {

                            if (BluetoothLeService.firmwareRevisionCharacteristic != null) {
                                        Log.d("MainActivity", "Test: Attempt to read firmware revision");
                                        setSequenceStarted(MainActivity.this,false);
                                        // Stage 6 means the read is pending. The characteristic
                                        // callback is expected to store the value and advance the
                                        // count to 7.
                                        setScanRetryCount(6);
                                        setPendingMessage(MainActivity.this,"");
                                        BleController.getService(bleController).setDelay(500);
                                        BleController.getService(bleController).readCharacteristic(BluetoothLeService.firmwareRevisionCharacteristic);
                            } else {
                                Log.d("MainActivity", "Test: ConnectTask - FW revision check failed");
                                setScanRetryCount(100);
                            }
                    } else {
                        setScanRetryCount(50);
                    }
                } else if (getScanRetryCount() == 5 && replyFailed(MainActivity.this) == true) { // Reply not detected for retrieving compatibility
                    Log.d("MainActivity", "Test: ConnectTask - Retrieving compatibility version failed");
                    setScanRetryCount(100);
                }

                i = 0;
                // 500 polls of 10 ms gives the firmware read about 5 seconds.
                while (getScanRetryCount() < 7 && i < 500) { // Wait 5 seconds for update to be received or failure
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {

                    }
                    i++;
                }

                if (getScanRetryCount() == 7) { // Retrieved firmware revision
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved firmware revision");
                    Boolean update = false;
                    int j = 0;
                    boolean success = false;

                    // Skip leading characters until the rest of the reply parses as a number
                    while (success == false && j < getPendingMessage(MainActivity.this).length()) {
                        try {
                            Log.d("MainActivity", "Test: Test parse " + Long.parseLong(getPendingMessage(MainActivity.this).substring(j).trim()));
                            success = true;
                        } catch (Exception ex) {
                            Log.d("MainActivity", "Test: Test parse failed - " + ex.getMessage());
                            j++;
                            success = false;
                        }
                    }

                    String current = getPendingMessage(MainActivity.this).substring(j);

                    // Parse files containing firmware version
                    String text = "";
                    try {
                        Log.d("MainActivity", "Test: Opening file Botspine.version");
                        InputStream is = getAssets().open("Botspine.version");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        text = reader.readLine();
                    } catch (IOException e) {
                        Log.d("MainActivity", "Failed to read file");
                        text = "";
                    }

                    Log.d("MainActivity", "Test: Update revision: " + text);
                    Log.d("MainActivity", "Test: Current revision: " + current);

                    try {
                        long val = Long.parseLong(text.trim()); // Update FW version
                        long val2 = Long.parseLong(current.trim()); // Current FW version

                        Log.d("MainActivity", "Test: Current FW val: " + val2 + " Update FW val: " + val);

                        // When the detector firmware is newer than the bundled one, no update
                        // happens, but the version is flagged as incompatible.
                        if (val2 < val) {
                            update = true;
                        } else if (val2 > val) {
                            setSequenceStarted(MainActivity.this,true);
                        }

                        // A firmware value of 0, or low power mode, moves the flow to 31. This
                        // skips the remaining queries, and the 31 branch then reads the name and
                        // finally starts an update.
                        if (val2 == 0 || getLowPower(MainActivity.this) != false) {
                            Log.d("MainActivity", "Test: In updating mode. Skipping data collection.");
                            setScanRetryCount(31);
                            setAdapterReady(MainActivity.this,false);
                        }

                        // A pending stopped scan forces an update even when the versions match.
                        if (getScanStopped(MainActivity.this) == true) {
                            update = true;
                            setScanStopped(MainActivity.this,false);
                        }

                        // Detectors older than this firmware value get their settings reset to
                        // defaults.
                        if (val2 < 20160927150143L) {
                            Log.d("MainActivity", "Test: Forcing detector settings to defaults.");
                            bleState.resetDefaults = true;
                        } else {
                            bleState.resetDefaults = false;
                        }
                    } catch (Exception ex) {
                        Log.d("MainActivity", "Test: Firmware comparison failed - " + ex.getMessage());
                        update = false;
                    }

                    Log.d("MainActivity", "Test: Update firmware " + update);
                    Log.d("MainActivity", "Test: Incompatible firmware " + getSequenceStarted(MainActivity.this));

                    if (update == true) {  // Begin automatic update procedure
                        // Marks a full firmware update, as opposed to the basic-only update that
                        // sets this to true. Stage 75 reads this flag to decide whether to reboot
                        // into update mode.
                        setDeviceConnected(MainActivity.this,false);
                        Log.d("MainActivity", "Test: FW update start");

            runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage(getString(R.string.prompt_startingupdate));
                            }
                        }
                    });

                        if (getScanRetryCount() == 7) {  // Print conversion factor from basic
                            Log.d("MainActivity", "Test: Print conversion factor");
                            setScanRetryCount(10);
                            if (connecting == false) {
                                sendConsoleCommand("PRINT D", true);
                            } else {
                                // While the connecting flag is set, a different command is sent,
                                // but the reply is still handled at stage 10.
                                sendConsoleCommand("CE", true);
                            }
                        }
                    } else if (getScanRetryCount() == 7) { // Check for modified code
                        Log.d("MainActivity", "Test: Checking basic code version");
                        setScanRetryCount(8);
                        setAdapterReady(MainActivity.this,true);

                        // Asks the detector for its basic code version as "major.minor".
                        sendConsoleCommand("PRINT T(7),\".\",T(8)", true);
                    }
                } else if (getScanRetryCount() < 7) { // Reading firmware revision failed
                    Log.d("MainActivity", "Test: ConnectTask - Reading firmware revision failed");
                    setScanRetryCount(100);
                }

                if (getScanRetryCount() == 8 && replyFailed(MainActivity.this) == false) { // Retrieved version of code running on detector
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved basic code version");

                    String reply = getSensorName(MainActivity.this);

                    String text = "";
                    try {
                        Log.d("MainActivity", "Test: Opening file CT007.version");
                        InputStream is = getAssets().open("CT007.version");
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        text = br.readLine();
                        bleState.basicVersion = text;
                        Log.d("MainActivity", "Test: Basic update version read: " + text);
                    } catch (IOException ex) {
                        Log.d("MainActivity", "Test: Failed to read file");
                    }

                    boolean update = true;
                    int currentVersion = 0;
                    int updateVersion = 0;
                    try {
                        int start = text.indexOf(".");
                        int end = text.length();
                        // Packs "major.minor" into one int for comparison. For example, "3.12"
                        // gives (3 << 8) + 12 = 780. This holds only while the minor part is below
                        // 256.
                        updateVersion = (Integer.parseInt(text.substring(0, start)) << 8) + Integer.parseInt(text.substring(start + 1, end));

                        start = reply.indexOf(".");
                        end = reply.indexOf(System.getProperty("line.separator"));
                        currentVersion = (Integer.parseInt(reply.substring(0, start)) << 8) + Integer.parseInt(reply.substring(start + 1, end));

                        if (currentVersion == updateVersion) {
                            update = false;
                        } else if (currentVersion > updateVersion) {
                            update = false;
                            try {
                                setSequenceStarted(MainActivity.this,true);
                            } catch (Exception ex) {

                            }
                        }
                    } catch (Exception ex) {
                        update = true;
                    }

                    if (settings.reloadFirmware == true) {
                        update = true;
                    }

                    // A version of 0 or less, such as one that failed to parse, together with an
                    // update resets the detector settings.
                    if (currentVersion < 1 && update == true) {
                        Log.d("MainActivity", "Test: Forcing detector settings to defaults.");
                        bleState.resetDefaults = true;
                    }

                    Log.d("MainActivity", "Test: Basic current version " + currentVersion + " Basic update version " + updateVersion + " Updating basic " + update + " Incompatible version " + getSequenceStarted(MainActivity.this));

                    // Reprogram basic on a detector with the default name or without a name
                    if (getConnectedDevice().getName() != null) {
                        if (getConnectedDevice().getName().equals("Test") && !getConnectedDevice().getAddress().equals(bleState.programmedAddress)) {
                            Log.d("MainActivity", "Test: Default programmed detector, reprogramming basic");
                            bleState.programmedAddress = getConnectedDevice().getAddress();
                            update = true;
                        }
                    } else {
                        if (!getConnectedDevice().getAddress().equals(bleState.programmedAddress)) {
                            Log.d("MainActivity", "Test: Invalid name programmed detector, reprogramming basic");
                            bleState.programmedAddress = getConnectedDevice().getAddress();
                            update = true;
                        }
                    }

                    if (update == true) {
                        setDeviceConnected(MainActivity.this,true);
                        Log.d("MainActivity", "Test: Basic only update start");

            runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage(getString(R.string.prompt_startingupdate));
                            }
                        }
                    });

                        Log.d("MainActivity", "Test: Print conversion factor");
                        setScanRetryCount(10);
                        sendConsoleCommand("PRINT D", true);
                    } else {
                        Log.d("MainActivity", "Test: Checking remaining memory");
                        setScanRetryCount(9);
                        // The reply to "MEM" is expected to start with a number followed by a
                        // space. Fewer than 200 forces a basic reinstall.
                        sendConsoleCommand("MEM", true);
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {

                        }
                    }
                } else if (getScanRetryCount() == 8 && replyFailed(MainActivity.this) == true) { // Retrieving version of code running on detector failed
                    setScanRetryCount(100);
                }

                if (getScanRetryCount() == 9 && replyFailed(MainActivity.this) == false) {
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved remaining memory");

                    String reply = getSensorName(MainActivity.this);
                    Log.d("MainActivity", "Test: Memory reply: " + reply);

                    boolean update = true;
                    int mem = 0;
                    try {
                        mem = Integer.parseInt(reply.substring(0, reply.indexOf(" ")));

                        if (mem < 200) {
                            update = true;
                        } else {
                            update = false;
                        }
                    } catch (Exception ex) {
                        update = true;
                    }

                    // An incompatible, newer version is never overwritten because of low memory.
                    if (getSequenceStarted(MainActivity.this) == true) {
                        update = false;
                    }

                    Log.d("MainActivity", "Test: Remaining memory: " + mem + " Updating basic " + update);

                    if (update == true) {
                        setDeviceConnected(MainActivity.this,true);
                        Log.d("MainActivity", "Test: Basic only update start");

            runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage(getString(R.string.prompt_startingupdate));
                            }
                        }
                    });

                        Log.d("MainActivity", "Test: Print conversion factor");
                        setScanRetryCount(10);
                        sendConsoleCommand("PRINT D", true);
                    } else {
                        setScanRetryCount(50);
                    }
                } else if (getScanRetryCount() == 9 && replyFailed(MainActivity.this) == true) { // Retrieving remaining memory failed
                    setScanRetryCount(100);
                }

                if (getScanRetryCount() == 10 && replyFailed(MainActivity.this) == false) { // Completed retrieving conversion factor
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved conversion factor");
                    String reply = getSensorName(MainActivity.this);

                    int conversionFactor = 0;
                    try {
                        // The conversion factor is only logged. A parse failure leaves it at 0 and
                        // does not stop the sequence.
                        conversionFactor = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));
                    } catch (Exception e) {

                    }

                    Log.d("MainActivity", "Test: Update conversion factor: " + conversionFactor);

                    Log.d("MainActivity", "Test: Print detector unit");
                    setScanRetryCount(11);
                    // Set to -1 before the query so that a failed parse leaves the unit as
                    // unknown.
                    bleState.detectorUnit = -1;

                    if (connecting == false) {
                        sendConsoleCommand("PRINT T(4)", true);
                    } else {
                        sendConsoleCommand("UNIT", true);
                    }
                } else if (getScanRetryCount() == 10 && replyFailed(MainActivity.this) == true) { // Retrieving conversion factor failed
                    setScanRetryCount(100);
                }

                if (getScanRetryCount() == 11 && replyFailed(MainActivity.this) == false) { // Completed retrieving detector unit
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved detector unit");
                    String reply = getSensorName(MainActivity.this);

                    int detectorUnit = -1;
                    try {
                        detectorUnit = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));
                    } catch (Exception e) {

                    }

                    Log.d("MainActivity", "Test: Update detector unit: " + detectorUnit);
                    bleState.detectorUnit = detectorUnit;

                    Log.d("MainActivity", "Test: Print detector ID");
                    setScanRetryCount(30);
                    // An ID of -1 marks it as unknown until the reply parses.
                    bleState.deviceId = -1;
                    sendConsoleCommand("PRINT T(0)", true);
                } else if (getScanRetryCount() == 11 && replyFailed(MainActivity.this) == true) { // Retrieving detector unit failed
                    setScanRetryCount(100);
                }

                if (getScanRetryCount() == 30 && replyFailed(MainActivity.this) == false) { // Completed retrieving detector ID
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved detector ID");
                    String reply = getSensorName(MainActivity.this);

                    int deviceId = -1;
                    try {
                        deviceId = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));
                    } catch (Exception e) {

                    }

                    Log.d("MainActivity", "Test: Update device ID: " + deviceId);
                    bleState.deviceId = deviceId;

                    Log.d("MainActivity", "Test: List current code");
                    setScanRetryCount(31);
                    // The listing reply is collected without waiting inside sendConsoleCommand.
                    // The poll below waits for the count to reach 32 or for about 5 seconds to
                    // pass.
                    setAdapterReady(MainActivity.this,true);
                    bleState.sensorName = "";
                    setSensorAddress(MainActivity.this,"");
                    sendConsoleCommand("LIST 2717", false); // Print string containing name of the detector
                } else if (getScanRetryCount() == 30 && replyFailed(MainActivity.this) == true) { // Retrieving detector ID failed
                    setScanRetryCount(100);
                }

                i = 0;
                while (getScanRetryCount() < 32 && i < 500) { // Wait 5 seconds for reply
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {

                    }
                    i++;
                }

                // The name is taken between the first pair of double quotes in the listing reply.
                // If there are no quotes, the basic name stays empty and falls back to the
                // advertised name.
                if (getScanRetryCount() == 31 && replyFailed(MainActivity.this) == false) { // Retrieved name of detector
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved detector name");

                    int start = 0;
                    int end = 0;
                    setSensorAddress(MainActivity.this, getSensorName(MainActivity.this));

                    String name = "";
                    try {
                        name = getConnectedDevice().getName();
                    } catch (Exception ex) {

                    }
                    String detector = "";
                    try {
                        start = getSensorAddress(MainActivity.this).indexOf("\"");
                        end = getSensorAddress(MainActivity.this).indexOf("\"", start + 1);
                        detector = getSensorAddress(MainActivity.this).substring(start + 1, end);
                        Log.d("MainActivity", "Test: Start: " + start + " End: " + end + " Name: " + detector);
                    } catch (Exception ex) {

                    }

                    Log.d("MainActivity", "Test: Detector name: " + name + " Basic name: " + detector);

                    // Use the advertised name only if it looks like a configured detector name
                    if (name != null && name.length() > 6 && name.substring(0, 2).toLowerCase().equals("ct")) {
                        Log.d("MainActivity", "Test: Using detector name");
                    } else {
                        name = "Test"; // Default name
                    }

                    if (detector.length() > 6 && detector.substring(0, 2).toLowerCase().equals("ct")) {
                        Log.d("MainActivity", "Test: Using basic name");
                    } else {
                        detector = name;
                    }

                    bleState.sensorName = detector;

                    // An unconfigured detector needs a number from the user before its name can be
                    // built.
                    if (detector.equals("Test")) {
                        setRadonUnit(MainActivity.this, "R");
                        setDoseText(MainActivity.this, "");

                        // Ask the user for a detector number until a valid one is entered
                        setBackgroundTask(MainActivity.this, false);

                        // Automatically assign ID if available
                        if (!DeviceIds.isValidId(bleState.deviceId)) {
                            bleState.deviceId = DeviceIds.parseDeviceId(getRadonUnit(MainActivity.this));
                            Log.d("MainActivity", "Test: Setting device ID to: " + bleState.deviceId);
                        }

                            // Blocks this worker thread until a number with at least two digits is
                            // accepted. Each round opens a dialog on the UI thread and sleeps
                            // until the OK handler clears the shown flag.
                            while (getBackgroundTask(MainActivity.this) == false) {
                                setAlarmShown(MainActivity.this, true);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final EditText input = new EditText(MainActivity.this);
                                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        input.setRawInputType(Configuration.KEYBOARD_12KEY);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle(getString(R.string.prompt_enterdetectornumber));
                                        builder.setView(input);
                                        builder.setPositiveButton(getString(R.string.prompt_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String text = input.getText().toString();
                                                try {
                                                    consoleResponse = text;
                                                    Integer.parseInt(consoleResponse);

                                                    // Values that parse but have only one digit are
                                                    // rejected. The loop then shows the dialog again.
                                                    if (consoleResponse.length() >= 2) {  // Detector number is at least 2 digits
                                                        backgroundTask = true;
                                                    } else {
                                                        Log.d("MainActivity", "Test: Wrong number of digits in detector number.");
                                                        Toast.makeText(MainActivity.this, getString(R.string.prompt_invaliddetectornumber),
                                                                1).show();
                                                    }

                                                    Log.d("MainActivity", "Test: Detector number " + consoleResponse);
                                                } catch (Exception ex) {
                                                    Log.d("MainActivity", "Test: Failed to parse detector number.");
                                                    Toast.makeText(MainActivity.this, getString(R.string.prompt_invaliddetectornumber),
                                                            1).show();
                                                }
                                                alarmShown = false;
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        dialog.show();
                                    }
                                });

                                // Wait for the dialog to be answered
                                while (getAlarmShown(MainActivity.this) == true) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        Log.d("MainActivity", "Test: Done retrieving number from user.");

                        bleState.sensorName = DeviceIds.buildName(bleState.deviceId, getDoseText(MainActivity.this));
                        Log.d("MainActivity", "Test: User entered name: " + bleState.sensorName);
                    }

                    String macId = "??";
                    try {
                        // Takes the last two characters of a colon-separated address. For
                        // "AA:BB:CC:DD:EE:FF" this gives "FF". A shorter address leaves "??".
                        macId = getConnectedDevice().getAddress().substring(15, 17);
                    } catch (Exception e) {

                    }
                    Log.d("MainActivity", "Test: MAC address using: " + macId + " from: " + getConnectedDevice().getAddress());
                    bleState.macSuffix = macId;

                    // Every normal connection that gets a detector name ends in stage 75, which
                    // starts a code update.
                    setScanRetryCount(75);
                } else if (getScanRetryCount() == 31 && replyFailed(MainActivity.this) == true) {
                    setScanRetryCount(100);
                }
            } else if (bleState.connectStage > 0) { // Special connection for updating
                if (getScanRetryCount() == 4) { // Service discovery successful
                    Log.d("MainActivity", "Test: ConnectTask - Service discovery success");

                    // In stage 1, comm notifications are not enabled before the update activity
                    // starts.
                    if (bleState.connectStage != 1) {
                        enableCommNotification(MainActivity.this, true);
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BleController.getService(bleController).setDelay(500);

                    Log.d("MainActivity", "Test: Launching firmware update activity");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, FwUpdateActivity.class);
                            startActivityForResult(intent, 0);
                        }
                    });
                } else if (getScanRetryCount() < 4) { // Service discovery failed
                    Log.d("MainActivity", "Test: ConnectTask - Service discovery failed");
                    setScanRetryCount(100);
                }
            }

            if (getScanRetryCount() == 50) {  // Up to date
                Log.d("MainActivity", "Test: ConnectTask - Update not needed");
                bleState.ready = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage(getString(R.string.prompt_collectingdata));
                        }
                    }
                });

                // Data collection needs the data characteristic. Without it, the detector is
                // reported as incompatible and further retries are blocked.
                if (BluetoothLeService.dataCharacteristic != null) {
                    if (getSequenceStarted(MainActivity.this) == true) {
                        Log.d("MainActivity", "Test: Checking compatibility version");
                        setScanRetryCount(51);
                        sendConsoleCommand("PRINT T(3)", true);
                    } else {
                        setScanRetryCount(52);
                        (new Thread(new DataCollectionTask())).start();
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.prompt_notcompatible),
                                    1).show();
                        }
                    });
                    // Four is the retry ceiling checked in the failure branch, so this ends the
                    // attempts.
                    setReconnectAttempts(4); // Set to max so no reconnect is attempted
                    setScanRetryCount(100);
                }
            }

            if (getScanRetryCount() == 51 && replyFailed(MainActivity.this) == false) { // Reply detected for retrieving compatibility
                Log.d("MainActivity", "Test: ConnectTask - Retrieved compatibility version");
                String text = "";
                String reply = getSensorName(MainActivity.this);

                try {
                    Log.d("MainActivity", "Test: Opening file CT007.version");

                    InputStream is = getAssets().open("CT007.version");
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    text = br.readLine();
                    text = br.readLine();
                    Log.d("MainActivity", "Test: Update compatibility read: " + text);
                } catch (IOException ex) {
                    Log.d("MainActivity", "Test: Failed to read file");
                }

                int currentCompatiblity = 0;
                int updateCompatibility = 0;
                boolean compatible = true;
                try {
                    updateCompatibility = Integer.parseInt(text.substring(0, text.length()));
                    currentCompatiblity = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));

                    // Only a detector compatibility number higher than the bundled one is treated
                    // as incompatible. A parse failure counts as compatible.
                    if (currentCompatiblity == updateCompatibility) {
                        compatible = true;
                    } else if (currentCompatiblity > updateCompatibility) {
                        compatible = false;
                    } else {
                        compatible = true;
                    }
                } catch (Exception ex) {
                    currentCompatiblity = 0;
                    compatible = true;
                }

                Log.d("MainActivity", "Test: ConnectTask - Compatible " + compatible + " updateCompatibility " + updateCompatibility + " currentCompatibility " + currentCompatiblity);

                if (compatible == true) {
                    setScanRetryCount(52);
                    (new Thread(new DataCollectionTask())).start();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.prompt_notcompatibleupdate),
                                    1).show();
                        }
                    });
                    setReconnectAttempts(4); // Set to max so no reconnect is attempted
                    setScanRetryCount(100);
                }
            } else if (getScanRetryCount() == 51 && replyFailed(MainActivity.this) == true) { // No reply detected for retrieving compatibility
                Log.d("MainActivity", "Test: ConnectTask - Reading compatibility version failed");
                setScanRetryCount(100);
            }

            if (getScanRetryCount() == 75) { // Start code update
                Log.d("MainActivity", "Test: ConnectTask - Start update");

                Log.d("MainActivity", "Test: Clearing basic program");
                // Clears the basic program, then waits 2 seconds before deciding on a reboot.
                sendConsoleCommand("NEW", false);

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {

                }

                // For a full firmware update, the detector is rebooted into update mode. A
                // basic-only update skips the reboot.
                if (getDeviceConnected(MainActivity.this) == false) {
                    Log.d("MainActivity", "Test: Rebooting to update mode");
                    sendConsoleCommand("REBOOT UP", false); // Reboot into update mode
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }


                // The connect stage chosen here makes the next connection take the update branch.
                // Stage 1 also forces a reconnect, because the detector has rebooted.
                if (getDeviceConnected(MainActivity.this) == true) {
                    bleState.connectStage = 2;
                } else {
                    bleState.connectStage = 1;
                    bleState.forceReconnect = true;
                }

                refreshDeviceList();
                disconnectDevice(false);

                saveBooleanSetting("RELOAD_FIRMWARE", false);
            }

            if (getScanRetryCount() == 100) { // Process failed
                // Up to four attempts are made, and only while automatic retry on cancel is not
                // enabled. The last retry also forces a reconnect.
                if (getReconnectAttempts() < 4 && cancelEnabled == false) { // Retry connection
                    if (cancelRequested == true) {
                        Log.d("MainActivity", "Test: Cancel");
                        if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                            getProgressDialog(MainActivity.this).dismiss();
                        }
                        // A cancel ends the sequence here without retrying or disconnecting.
                        return;
                    } else {
                    Log.d("MainActivity", "Test: ConnectTask - Process failed - Retrying");
                    setServiceBound(MainActivity.this,true);
                    disconnectDevice(false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage(getString(R.string.prompt_retryconnection));
                            }
                        }
                    });

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    getAndIncrementReconnectAttempts();
                    if (getReconnectAttempts() == 3) { // Last attempt
                        bleState.forceReconnect = true;
                    }
                    // A retry starts a fresh task and this one returns, so no two tasks run the
                    // sequence at the same time.
                    Thread connectTask = new Thread(new ConnectTask());
                    connectTask.start();
                    }
                } else { // Give up
                    Log.d("MainActivity", "Test: ConnectTask - Process failed - Giving up");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.prompt_failedconnection), 1).show();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Log.d("MainActivity", "Test: CAR: " + cancelEnabled + " TC: " + cancelRequested);
                            if (cancelEnabled == true && cancelRequested == false) {
                                Toast.makeText(MainActivity.this, "Connection failed. Retrying in 30 seconds",
                                        1).show();
                            } else {
                                Toast.makeText(MainActivity.this,
                                        getString(R.string.prompt_failedconnection), 1).show();
                                bleState.connectStage = 0;
                                disconnectDevice(true);
                            }
                        }
                    });

                    // When cancel retry is enabled and the user has not cancelled, the task sleeps
                    // 30 seconds and then starts a new attempt with a reset counter. A disconnect
                    // request made during the wait prevents this.
                    if (cancelEnabled == true && cancelRequested == false) { // Retry the connection after 30 seconds
                        disconnectRequested = false;
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (disconnectRequested == false) {
                            setReconnectAttempts(0);
                            Thread connectTask = new Thread(new ConnectTask());
                            connectTask.start();
                        }
                    }
                }
            }

            Log.d("MainActivity", "Test: ConnectTask - End of connect task");
        }
    }
}
