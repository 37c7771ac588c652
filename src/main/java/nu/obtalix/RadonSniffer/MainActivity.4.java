package nu.obtalix.RadonSniffer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.export.DetectorSettings;
import app.export.SettingsListener;
import app.model.remote.RadResponderClient;
import app.dose.MeasurementController;
import app.core.main.state.AppGlobals;
import app.core.main.state.NotificationHelper;
import app.graph.BleDeviceHolder;
import app.graph.BleGattHolder;
import app.graph.BleServiceHolder;
import app.core.main.ui.Plugin;
import app.graph.RadonGraphFragment;
import app.graph2.GraphFragment;
import app.graph2.GraphListFragment;
import app.core.model.DeviceEntry;

import com.google.android.material.navigation.NavigationView;
import java.util.ArrayDeque;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * The main activity of the application. Where the main execution of the program starts.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity implements SettingsListener {
    public static Toolbar toolbar;
    public static NavigationView navigationView;
    public static HashMap<String, DeviceEntry> deviceMap;
    public static DetectorListAdapter deviceAdapter;

    public static ServiceConnection serviceConnection;
    public static BleController bleController;
    public static RadResponderClient dataHelper;
    public static MainActivity instance;
    public static NotificationHelper appState;
    public static DetectorSettings settings = DetectorSettings.INSTANCE;
    public static AppGlobals bleState = AppGlobals.INSTANCE;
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
    public static boolean connecting = false;
    public static ArrayDeque<Integer> navigationHistory = new ArrayDeque<>();
    public static boolean locationRequested = false;
    public static BluetoothAdapter adapter = null;
    public static BluetoothDevice device = null;
    public static String detectorName = "";
    public static String deviceAddress = "";
    public static boolean scanning = false;
    public static int attempts = 0;
    public static BluetoothGatt gatt = null;
    public static int counter = 0;
    public static boolean connectAttempting = false;
    public static boolean dataAutoReconnect = false;
    public static boolean dataAutoScan = false;
    public static boolean deviceConnected = false;
    public static boolean scanRequested = false;
    public static boolean autoConnect = false;
    public static int connectFailureCode = 0;
    public static int reconnectCount = 0;
    public static boolean reconnectPending = false;
    public ProgressDialog progressDialog;
    public boolean locationSettingsOpened = false;
    public boolean awaitingLocation = false;
    public String consoleCommand = "";
    public boolean autoDetecting = false;
    public boolean autoSend = false;
    public boolean alarmShown = false;
    public boolean backgroundTask = false;
    public String consoleResponse = "";
    public String deviceStateMessage = "";
    public boolean active = false;
    public boolean adapterReady = false;
    public boolean deviceUpdateState = false;
    public String deviceAddressType = "";
    public String pendingAddress = "";
    public boolean deviceIndexType = false;

    /**
     * Receives measurement broadcasts from the timer service and updates the visible views.
     */
    public BroadcastReceiver updateUIReceiver = new BroadcastReceiver() {
        @SuppressLint("DefaultLocale")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            try {
                JSONObject json;
                // Runs before the action switch, so every received action, even the early-return
                // ones, resets the toolbar to light grey unless dose mode is on.
                if (!bleState.doseMode)
                    toolbar.setBackgroundColor(0xfff5f5f5);

                // A null action throws here, and the exception is caught and logged below.
                switch (action) {
                    case "TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard":
                        String msg = intent.getStringExtra("msg");

                        // Any key missing from this JSON makes getDouble/getInt/getString throw a
                        // JSONException. That aborts the rest of this update, including the later
                        // fragments and the battery counter, and is caught and logged below.
                        json = new JSONObject(msg);
                        // In dose mode, a measurement update turns the toolbar green, replacing
                        // the grey set above.
                        if (bleState.doseMode) {
                            if (!Double.valueOf(json.getDouble("uSvDose")).isNaN()) {
                                json.getDouble("uSvDose");
                            }
                            toolbar.setBackgroundColor(0xff00ff00);
                        }

                        //主界面的每次监测结果更新
                        if (dataFragment != null) {
                            // comingCounts is read as an int for this view, but as a double for
                            // the config view below.
                            Integer counts = Integer.valueOf(String.valueOf(json.getInt("comingCounts")));
                            // Each reading defaults to 0.0 and is only taken from the JSON when it
                            // is not NaN, so a NaN average is shown as 0.
                            Double dosage1 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg1")).isNaN())
                                dosage1 = json.getDouble("avg1");
                            Double dosage3 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg10")).isNaN())
                                dosage3 = json.getDouble("avg10");
                            Double dosage5 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg2")).isNaN())
                                dosage5 = json.getDouble("avg2");
                            Double dosage7 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg20")).isNaN())
                                dosage7 = json.getDouble("avg20");
                            Double total = 0.0;
                            if (!Double.valueOf(json.getDouble("accumulatedAvg")).isNaN())
                                total = json.getDouble("accumulatedAvg");
                            Double dosage9 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg30")).isNaN())
                                dosage9 = json.getDouble("avg30");
                            //更新时间、数据等参数

                            dataFragment.percentView.setText(String.format("%.0f",bleState.percentage) + "%");
                            dataFragment.countView.setText(String.valueOf(counts));
                            // Fast averaging shows avg1, avg2 and accumulatedAvg; otherwise avg10,
                            // avg20 and avg30 are shown in the same three slots.
                            if(bleState.fastAverage){
                                // A unitType of 0 means Bq/m3; any other value falls to the pCi/L
                                // branch here, unlike the calibration view, which handles only 0
                                // and 1.
                                if(bleState.unitType==0){
                                    dataFragment.unitGroup.check(R.id.radioBqmButton);
                                    dataFragment.unitView1.setText("Bq/m3");
                                    dataFragment.unitView2.setText("Bq/m3");
                                    dataFragment.unitView3.setText("Bq/m3");
                                    // The number format comes from the measurement JSON itself, so
                                    // the sender controls the decimal places.
                                    dataFragment.value1View.setText(String.format(json.getString("BqmFormat"),dosage1));
                                    dataFragment.value2View.setText(String.format(json.getString("BqmFormat"),dosage5));
                                    dataFragment.value3View.setText(String.format(json.getString("BqmFormat"),total));

                                }else{
                                    dataFragment.unitGroup.check(R.id.radioCpiButton);
                                    dataFragment.unitView1.setText("pCi/L");
                                    dataFragment.unitView2.setText("pCi/L");
                                    dataFragment.unitView3.setText("pCi/L");
                                    // Dividing by 37 converts Bq/m3 to pCi/L, since 1 pCi/L equals
                                    // 37 Bq/m3. For example, 370 Bq/m3 is shown as 10 pCi/L.
                                    dataFragment.value1View.setText(String.format(json.getString("pCiFormat"),dosage1/37));
                                    dataFragment.value2View.setText(String.format(json.getString("pCiFormat"),dosage5/37));
                                    dataFragment.value3View.setText(String.format(json.getString("pCiFormat"),total/37));
                                }
                            }else {
                                if (bleState.unitType == 0) {
                                    dataFragment.unitGroup.check(R.id.radioBqmButton);
                                    dataFragment.unitView1.setText("Bq/m3");
                                    dataFragment.unitView2.setText("Bq/m3");
                                    dataFragment.unitView3.setText("Bq/m3");
                                    dataFragment.value1View.setText(String.format(json.getString("BqmFormat"), dosage3));
                                    dataFragment.value2View.setText(String.format(json.getString("BqmFormat"), dosage7));
                                    dataFragment.value3View.setText(String.format(json.getString("BqmFormat"), dosage9));
                                } else {
                                    dataFragment.unitGroup.check(R.id.radioCpiButton);
                                    dataFragment.unitView1.setText("pCi/L");
                                    dataFragment.unitView2.setText("pCi/L");
                                    dataFragment.unitView3.setText("pCi/L");
                                    dataFragment.value1View.setText(String.format(json.getString("pCiFormat"), dosage3 / 37));
                                    dataFragment.value2View.setText(String.format(json.getString("pCiFormat"), dosage7 / 37));
                                    dataFragment.value3View.setText(String.format(json.getString("pCiFormat"), dosage9 / 37));
                                }
                            }
                        }
                        if (configFragment != null) {
                            // A NaN count is shown as 0.
                            Double counts = 0.0;
                            if (!Double.valueOf(json.getDouble("comingCounts")).isNaN())
                                counts = json.getDouble("comingCounts");

                            // State 1 asks for the running total to be zeroed once. The state is
                            // cleared to 0 right away, so the reset happens on only this one
                            // update.
                            if (configFragment.state == 1) {
                                bleState.totalCount = 0.0;
                                configFragment.state = 0;
                            }

                            // Both counts use "%.0f", so they are rounded to whole numbers for
                            // display.
                            configFragment.countView.setText(String.format("%.0f", counts));
                            configFragment.totalView.setText(String.format("%.0f", bleState.totalCount));
                            configFragment.percentView.setText(String.format("%.0f", bleState.percentage) + "%");
                        }
                        if (calibrationView != null) {
                            calibrationView.refreshData();

                            RadonGraphFragment curView = calibrationView;
                            int type = bleState.unitType;

                            // Only unitType 0 and 1 change the radio selection; any other value
                            // leaves it as it was.
                            if (type == 0) {
                                curView.radioGroup1.check(R.id.radioButtonBq1);
                            } else if (type == 1) {
                                curView.radioGroup1.check(R.id.radioButtonpCi1);
                            }
                            MeasurementController.Companion.updateLabels();
                        }

                        if (historyFragment != null) {
                            // The button label follows the measurement sequence state on every
                            // update, so it stays correct even if the sequence starts or stops
                            // elsewhere.
                            if (!MeasurementController.Companion.getRunning()) {
                                historyFragment.startButton.setText((CharSequence)"START SEQUENCE");
                            } else {
                                historyFragment.startButton.setText((CharSequence)"ABORT SEQUENCE");
                            }
                            historyFragment.setUnitType(bleState.unitType);
                        }

                        if (callbacks != null) {
                            // Each isotope value falls back to 0.0 when NaN. All of them are read
                            // even when not passed on, so a missing key still aborts the update.
                            Double dRn = 0.0;
                            if (!Double.valueOf(json.getDouble("Rn")).isNaN())
                                dRn = json.getDouble("Rn");
                            Double dRaA = 0.0;
                            if (!Double.valueOf(json.getDouble("RaA")).isNaN())
                                dRaA = json.getDouble("RaA");
                            Double dRaB = 0.0;
                            if (!Double.valueOf(json.getDouble("RaB")).isNaN())
                                dRaB = json.getDouble("RaB");

                            Double dRaC = 0.0;
                            if (!Double.valueOf(json.getDouble("RaC")).isNaN())
                                dRaC = json.getDouble("RaC");
                            Double dThA = 0.0;
                            if (!Double.valueOf(json.getDouble("ThA")).isNaN())
                                dThA = json.getDouble("ThA");
                            Double dThB = 0.0;
                            if (!Double.valueOf(json.getDouble("ThB")).isNaN())
                                dThB = json.getDouble("ThB");

                            Double dThC = 0.0;
                            if (!Double.valueOf(json.getDouble("ThC")).isNaN())
                                dThC = json.getDouble("ThC");

                            dThA.doubleValue();
                            callbacks.updateValues(dRn, dRaA, dRaB, dRaC, dThB, dThC);

                        }

                        // GraphFragment keeps its own static instance, so its chart reloads
                        // whenever that instance is set, independent of the fields here.
                        if (GraphFragment.instance != null) {
                            GraphFragment.instance.reloadChart();
                        }

                        // Read the battery level every 60th update while in dose mode
                        if (bleState.doseMode) {
                            // The battery is read when the counter has reached 60. The counter is
                            // then reset to 0 and incremented to 1, so it takes 59 further updates
                            // to reach 60 again, giving one read every 60 dose-mode updates. The
                            // first read comes on the 61st update after entering dose mode.
                            if (counter >= 60) {
                                readBatteryLevel(MainActivity.this);
                                counter = 0;
                            }
                            counter++;
                        } else {
                            // Leaving dose mode restarts the count, so the next dose session waits
                            // the full interval before its first battery read.
                            counter = 0;
                        }
                        break;
                    case "TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI":
                        // These actions only get the toolbar reset done above; nothing else is
                        // updated for them.
                        return;
                    case "TIMER_SERVICE_SEND_ALARM_STATUS_TO_UI":
                        return;
                    case "BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard": {
                        return;
                    }
                }
            } catch (Exception e) {
                // This catches everything, including JSON errors and null views, so a bad update
                // is only logged and the receiver stays registered.
                Log.d("MainActivity","updateUIReciever failed to deal with action: " + action + ". " + e.getMessage());
            }
        }
    };
    public boolean connectInProgress = false;

    /**
     * 当前活动的实例化
     */
    public MainActivity() {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getAction();
            }
        };
    }

    /**
     * Stops scanning, waits, then reconnects to the current detector device.
     */
    public class ReconnectTask implements Runnable {
        public ReconnectTask() {}

        @Override
        public void run() {
            // Scanning is stopped before the wait so the scanner is idle when the connect attempt
            // starts.
            stopScanIfActive();

            Log.d("MainActivity", "Test: Running BLE connect task");
            // Waits 8 s after a long-reconnect request and 4 s otherwise. This runs on the task's
            // own thread, not the UI thread.
            try {
                if (bleState.longReconnect) {
                    Thread.sleep(8000);
                } else {
                    Thread.sleep(4000);
                }

                // The long delay applies once and is then cleared. If the sleep is interrupted,
                // this line is skipped, the flag stays set, and the reconnect still goes ahead.
                bleState.longReconnect = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The reconnect steps run on the UI thread, but the connect itself is started on a
            // fresh background thread below.
            runOnUiThread(new Runnable() {
                public void run() {
                    // device must be non-null here, or this throws on the UI thread.
                    Log.d("MainActivity", "Test: Reconnecting to: " + device.getAddress());
                    int tempInt = bleState.connectState;

                    // Connect state 3 triggers the screen-timeout update and is then cleared to 0
                    // before the new attempt.
                    if (tempInt == 3) {
                        applyScreenTimeout();

                        bleState.connectState = 0;
                    }

                    // The retry count is reset so the new ConnectTask starts with a full set of
                    // attempts.
                    reconnectCount = 0;

                    new Thread(new ConnectTask()).start();
                }
            });
        }
    }

    // Static accessors used by the nested classes

    public static boolean getAdapterReady(MainActivity activity) {
        return activity.adapterReady;
    }

    public static boolean setAdapterReady(MainActivity activity, boolean value) {
        activity.adapterReady = value;
        return value;
    }

    public static int getConnectFailureCode() {
        return connectFailureCode;
    }

    /**
     * Starts or stops a BLE scan with the shared scan callback.
     */
    public static boolean scanLeDevice(boolean enable) {
        Log.d("MainActivity", "Test: Using new BLE scan API");
        // adapter must already be set; the scan uses the shared static scanCallback for both start
        // and stop, so stop only matches a scan started here.
        BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
        if (enable) {
            scanning = true;
            bluetoothLeScanner.startScan(scanCallback);
        } else {
            scanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
        }
        // Returns the new scanning state: true after starting, false after stopping.
        return scanning;
    }

    public static int setConnectFailureCode(int code) {
        connectFailureCode = code;
        return code;
    }

    public static String getConsoleCommand(MainActivity activity) {
        return activity.consoleCommand;
    }

    public static String setConsoleCommand(MainActivity activity, String command) {
        activity.consoleCommand = command;
        return command;
    }

    public static boolean setConnectAttempting(boolean value) {
        connectAttempting = value;
        return value;
    }

    public static void stopScanIfActive() {
        if (scanning) {
            scanLeDevice(false);
        }
        // Forces the flag false even when no scan was running, so callers can rely on it
        // afterwards.
        scanning = false;
    }

    public static boolean setAwaitingLocation(MainActivity activity, boolean value) {
        activity.awaitingLocation = value;
        return value;
    }

    public static ProgressDialog getProgressDialog(MainActivity activity) {
        return activity.progressDialog;
    }

    public static int getReconnectCount() {
        return reconnectCount;
    }

    public static int setReconnectCount(int count) {
        reconnectCount = count;
        return count;
    }

    public static int incrementReconnectCount() {
        // This is a post-increment, so it returns the count before the increment. For example, it
        // returns 2 and leaves the count at 3.
        return reconnectCount++;
    }

    public static boolean checkReady(MainActivity activity, String ignored) {
        return activity.isReady();
    }

    public static boolean requestCommand(MainActivity activity, String first, boolean flag, String second) {
        return activity.sendCommand(first, flag, second);
    }

    public static boolean getDeviceIndexType(MainActivity activity) {
        return activity.deviceIndexType;
    }

    public static boolean setDeviceIndexType(MainActivity activity, boolean value) {
        activity.deviceIndexType = value;
        return value;
    }

    public static String getPendingAddress(MainActivity activity) {
        return activity.pendingAddress;
    }

    public static boolean getAutoSend(MainActivity activity) {
        return activity.autoSend;
    }

    public static boolean setAutoSend(MainActivity activity, boolean value) {
        activity.autoSend = value;
        return value;
    }

    public static boolean getAlarmShown(MainActivity activity) {
        return activity.alarmShown;
    }

    public static boolean setAlarmShown(MainActivity activity, boolean value) {
        activity.alarmShown = value;
        return value;
    }

    public static boolean getDeviceUpdateState(MainActivity activity) {
        return activity.deviceUpdateState;
    }

    public static boolean setDeviceUpdateState(MainActivity activity, boolean value) {
        activity.deviceUpdateState = value;
        return value;
    }

    public static boolean getAutoDetecting(MainActivity activity) {
        return activity.autoDetecting;
    }

    public static boolean setAutoDetecting(MainActivity activity, boolean value) {
        activity.autoDetecting = value;
        return value;
    }

    public static BluetoothDevice getDevice() {
        return device;
    }

    public static String getDeviceAddressType(MainActivity activity) {
        return activity.deviceAddressType;
    }

    public static String setDeviceAddressType(MainActivity activity, String value) {
        activity.deviceAddressType = value;
        return value;
    }

    public static String getConsoleResponse(MainActivity activity) {
        return activity.consoleResponse;
    }

    public static String setConsoleResponse(MainActivity activity, String value) {
        activity.consoleResponse = value;
        return value;
    }

    public static String getDeviceStateMessage(MainActivity activity) {
        return activity.deviceStateMessage;
    }

    public static String setDeviceStateMessage(MainActivity activity, String value) {
        activity.deviceStateMessage = value;
        return value;
    }

    public static boolean getActive(MainActivity activity) {
        return activity.active;
    }

    public static boolean setActive(MainActivity activity, boolean value) {
        activity.active = value;
        return value;
    }

    public static boolean getBackgroundTask(MainActivity activity) {
        return activity.backgroundTask;
    }

    public static boolean setBackgroundTask(MainActivity activity, boolean value) {
        activity.backgroundTask = value;
        return value;
    }

    /**
     * Whether the address is one of the four configured detectors.
     */
    public static boolean isKnownDetector(String address) {
        // address must be non-null; detector slots that are null or unset simply do not match.
        return address.equals(settings.detector1) || address.equals(settings.detector2)
                || address.equals(settings.detector3) || address.equals(settings.detector4);
    }

    /**
     * Whether the given permission was granted in a permission request result.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        // Only the first entry matching the permission is checked. A permission that is absent
        // from the result counts as not granted.
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                // A grant result of 0 is PackageManager.PERMISSION_GRANTED; any other value is
                // treated as denied.
                return grantResults[i] == 0;
            }
        }
        return false;
    }

    /**
     * Asks the user to enable the location service and opens its settings.
     */
    public void requestLocationService() {
        Log.d("MainActivity", "Test: Requesting location service enable");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.prompt_servicerequired));
        builder.setMessage(getString(R.string.prompt_locationrequired));
        builder.setPositiveButton(getString(R.string.prompt_ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before opening settings so the activity can tell, when the result with
                // request code 2 comes back, that the user was sent to location settings.
                MainActivity.this.locationSettingsOpened = true;
                instance.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 2);
            }
        });
        builder.create().show();
    }
}
