package nu.obtalix.RadonSniffer;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.export.DetectorSettings;
import app.export.SettingsListener;
import radon.core.app.state.AppGlobals;
import radon.core.app.state.NotificationHelper;
import app.graph.BleDeviceHolder;
import app.graph.BleGattHolder;
import app.graph.BleServiceHolder;
import app.graph.RadonGraphFragment;
import app.graph2.GraphFragment;
import radon.core.device.DeviceEntry;
import com.google.android.material.tabs.TabLayout;
import java.util.HashMap;
import nu.obtalix.bluetoothLE.BluetoothLeService;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity implements SettingsListener {

    public boolean adapterReady = false;
    public boolean autoSend = false;
    public boolean backgroundTask = false;
    public boolean forceUpdateState = false;
    public String lastStatusMessage = "";
    public boolean responseFailed = false;
    public int lastCode = 0;
    public static HashMap<String, DeviceEntry> deviceMap;
    public static DetectorListAdapter deviceAdapter;
    public static BleController bleController;
    public static MainActivity instance;
    public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public static NotificationHelper appState;
    public static DetectorSettings settings = DetectorSettings.instance;
    public static AppGlobals bleState = AppGlobals.instance;
    public static DetectorFragment detectorFragment = null;
    public static ExternalPreferenceFragment settingsFragment = null;
    public static BleDeviceHolder dataFragment = null;
    public static BleGattHolder configFragment = null;
    public static RadonGraphFragment calibrationView = null;
    public static BleServiceHolder historyFragment = null;
    public static GraphFragment archiveDetailFragment = null;
    public static boolean connecting = false;
    public static boolean busy = false;
    public static boolean scanning;
    public static BluetoothAdapter adapter = null; // BLE adapter reference
    public static BluetoothDevice device = null; // BLE device reference
    public static String detectorName = "";
    public static boolean paused = false;
    public static int attempts = 0;
    public static int counter = 0;
    public static int reconnectCount = 0;
    public static boolean alertShown = false;
    public static Toolbar toolbar;
    public static DrawerLayout drawerLayout;
    public ProgressDialog progressDialog;

    /**
     * Fragment for the external-detector screen; bleState.externalMode picks between the tabbed
     * detector view and the device scan list, and onCreateView and onViewCreated must agree on
     * that flag.
     */
    public static class DetectorFragment extends Fragment {
        
        public Switch externalSwitch;
        public ViewPager viewPager;
        public TabLayout tabLayout;
        public ListView listView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view;
            if (bleState.externalMode) {
                view = inflater.inflate(R.layout.external_detector, container, false);
                String title = getString(R.string.drawer_external);
                toolbar.setTitle(title);
                // Only the external view contributes an options menu, so onCreateOptionsMenu and
                // its smart-mode switch run only in external mode.
                setHasOptionsMenu(true);
            } else {
                view = inflater.inflate(R.layout.detector_scan, container, false);
                String title = getString(R.string.drawer_externalscan);
                toolbar.setTitle(title);
            }
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            if (bleState.externalMode) {
                viewPager = view.findViewById(R.id.viewPager);
                tabLayout = view.findViewById(R.id.tabLayout);
                // settings.liveGraph picks the extended tab set and its page listener; the basic
                // tab set gets no title updates on page change.
                if (settings.liveGraph) {
                    viewPager.setAdapter((instance.new ExtendedTabAdapter(getChildFragmentManager(),
                        instance, settings.runThoron, settings.showActivities)));
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            Log.d("MainActivity", "Test: Page selected - Position " + position);
                            String title = getString(R.string.drawer_external);
                            switch (position) {
                                case 0:
                                    title = getString(R.string.drawer_external);
                                    break;
                                case 1:
                                    title = getString(R.string.drawer_external);
                                    break;
                                case 2:
                                    // Page 2 takes its title from calibrationView, which the data
                                    // collection task resets to null; the title then stays as the
                                    // external detector title.
                                    if (calibrationView != null) {
                                        title = calibrationView.title;
                                    }
                                    break;
                            }
                            toolbar.setTitle(title);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                    });
                } else {
                    viewPager.setAdapter((instance.new BasicTabAdapter(getChildFragmentManager(),
                        instance, settings.runThoron, settings.showActivities)));
                }
                // Must follow setAdapter so the tabs are built from the adapter's pages.
                tabLayout.setupWithViewPager(viewPager);
            } else {
                listView = view.findViewById(R.id.listDevice);
                // The adapter is stored in a static field so scan callbacks elsewhere can reach
                // the list through it.
                deviceAdapter = instance.new DetectorListAdapter();
                listView.setAdapter(deviceAdapter);
                listView.setOnItemClickListener(itemClickListener);
                // Mode 3 is used while surveying over BLE or in external mode, mode 2 otherwise.
                if (bleState.bleMode || bleState.externalMode) {
                    Log.d("MainActivity", "survey");
                    bleState.mode = 3;
                } else {
                    bleState.mode = 2;
                }
                // A scan starts only when an adapter exists and is enabled; otherwise the list
                // stays as it was and no scan runs.
                if (adapter != null) {
                    if (adapter.isEnabled()) {
                        attempts = 0; // reset attempts
                        // Clearing the map before scanning keeps devices from an earlier scan out
                        // of the new list.
                        deviceMap.clear(); // reset list of devices
                        startOrStopBleScan(true);
                    }
                }
                restartToneService();
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu, menu);
            MenuItem item = menu.findItem(R.id.switchMenu);
            View view = item.getActionView();
            externalSwitch = view.findViewById(R.id.switchMode);
            // The switch starts from the shared smart-mode flag, so it matches the state set by
            // any earlier menu instance.
            externalSwitch.setChecked(bleState.smartMode); // set switch state
            externalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String message;
                    if (isChecked) {
                        bleState.smartMode = true;
                        message = "Smart Mode On";
                        Log.d("MainActivity", message);
                    } else {
                        bleState.smartMode = false;
                        message = "Smart Mode Off";
                        Log.d("MainActivity", message);
                    }
                    Toast.makeText(MyApp.appContext, message,
                        Toast.LENGTH_LONG).show();
                    if (calibrationView != null) {
                        calibrationView.setSmartMode(bleState.smartMode);
                    }
                }
            });
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Stores settings.detectorUnit on the detector. When not connecting, it writes T(4) and
     * reboots, which drops the link, so a reconnect is scheduled. When connecting, it sets UNIT
     * and saves locally with no reboot. Runs off the UI thread because it sleeps.
     */
    public class SetUnitTask implements Runnable {

        @Override
        public void run() {
            try {
                Log.d("MainActivity", "Test: Setting detector unit " + settings.detectorUnit);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is reused if it already exists so only one progress dialog is
                        // ever on screen.
                        if (progressDialog == null) {
                            progressDialog = ProgressDialog.show(MainActivity.this,
                                getString(R.string.prompt_pleasewait),
                                getString(R.string.prompt_storingsetting), true);
                            progressDialog.setCancelable(false);
                        } else {
                            progressDialog.setMessage(getString(R.string.prompt_storingsetting));
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                        }
                    }
                });
                if (!connecting) {
                    sendCommandRetrying("1", false, "");
                    sendCommandRetrying("BUZZER OFF", false, "");
                    // The pauses let each command finish before the next one goes out; the reboot
                    // must come last because the link is lost after it.
                    Thread.sleep(1000);
                    sendConsoleCommand("84 T(4) = " + settings.detectorUnit, false);
                    Thread.sleep(500);
                    sendCommandRetrying("REBOOT", false, "");
                    Thread.sleep(1000);
                    disconnectDevice(false);
                    Thread.sleep(500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage(getString(R.string.prompt_storedsetting));
                            }
                        }
                    });
                    // Must be set before ReconnectTask starts, since that task reads it to choose
                    // the 8 s delay over 4 s.
                    bleState.reconnecting = true; // extends the waiting time before reconnecting
                    new Thread(new ReconnectTask()).start();
                } else {
                    sendConsoleCommand("UNIT = " + settings.detectorUnit, false);
                    Thread.sleep(500);
                    // Here the unit is saved locally at once, whereas the reboot path leaves the
                    // saved value unchanged.
                    settings.saveInt("DETECTOR_UNIT", settings.detectorUnit);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs after connecting: reads the detector unit, battery and name, sets up the detector
     * timers, enables count notifications, then switches to the external detector screen. It
     * blocks on sleeps and waits, so it must not run on the UI thread.
     */
    public class DataCollectionTask implements Runnable {

        @Override
        public void run() {
            try {
                Log.d("MainActivity", "Test: beginning data collection");
                bleState.collecting = true;
                if (!connecting) {
                    sendCommandRetrying("PRINT T(4)", true, "");
                } else {
                    sendCommandRetrying("UNIT", true, "");
                }
                if (responseFailed) {
                    Log.d("MainActivity", "Test: Failed to retrieve detector unit");
                } else {
                    int unit = -1;
                    try {
                        String input;
                        if (!connecting) {
                            // The reply echoes a value followed by a newline; the text before the
                            // first line separator is parsed. If no separator is found, indexOf
                            // returns -1, substring throws, and unit stays at -1.
                            int index = lastStatusMessage.indexOf(System.getProperty("line.separator"));
                            input = lastStatusMessage.substring(0, index);
                        } else {
                            // The connecting-mode reply looks like "echo\r\nUNIT=value\r\n"; the
                            // text between the '=' after the first CRLF and the second CRLF is
                            // parsed. For example "UNIT\r\nUNIT=3\r\n" yields "3".
                            int firstNewline = lastStatusMessage.indexOf("\r\n");
                            int secondNewline = lastStatusMessage.indexOf("\r\n", firstNewline + 2);
                            int equalsSign = lastStatusMessage.indexOf('=', firstNewline + 2);
                            input = lastStatusMessage.substring(equalsSign + 1, secondNewline);
                            Log.i("MainActivity", "input: \"" + input + "\"");
                        }
                        unit = Integer.parseInt(input);
                    } catch (Exception ex) {
                        // an unreadable response leaves the unit at -1
                    }

                    Log.d("MainActivity", "Test: Detector unit read " + unit);

                    // Only a parsed, non-negative unit overwrites the saved DETECTOR_UNIT; a
                    // failed read keeps the earlier value.
                    if (unit > -1) {
                        settings.saveInt("DETECTOR_UNIT", unit);
                    }
                }

                String deviceName = "Unknown";

                bleController.service.waitForIdle(500);
                readBatteryLevel(MainActivity.this);
                bleController.service.waitForIdle(500);
                Thread.sleep(500);
                // device must be set before this task runs; a null name falls back to "Unknown".
                if (device.getName() != null) {
                    deviceName = device.getName();
                }
                // A name shorter than two characters makes substring throw. That exception is not
                // an InterruptedException, so it escapes run.
                if (deviceName.substring(0, 2).toLowerCase().equals("ct")) {
                    Log.d("MainActivity", "Test: Using detector name");
                    detectorName = deviceName;
                } else {
                    if (!connecting) {
                        Log.d("MainActivity", "Test: List current code");
                        sendCommandRetrying("LIST 2717", false, "");
                        // The long wait gives the listing time to arrive in lastStatusMessage
                        // before the quoted name is pulled out of it.
                        Thread.sleep(5000);
                        int keyLeft = lastStatusMessage.indexOf("\"");
                        int keyRight = lastStatusMessage.indexOf("\"", keyLeft + 1);
                        // If the reply has no quotes, keyLeft is -1 and the text up to the first
                        // quote is taken; a reply with only one quote makes substring throw.
                        String listedName = lastStatusMessage.substring(keyLeft + 1, keyRight);
                        if (listedName.length() == 0) {
                            listedName = "Unknown";
                        }
                        if (listedName.substring(0, 2).toLowerCase().equals("ct")) {
                            Log.d("MainActivity", "Test: Using basic name");
                            detectorName = listedName;
                        } else {
                            Log.d("MainActivity", "Test: Defaulting to detector name despite incorrect formatting.");
                            detectorName = deviceName;
                        }
                    }
                }

                bleState.collecting = false;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // This broadcast is sent even when the block above was interrupted, so the total
            // counts are cleared on every run.
            Intent buttonIntent = new Intent();
            buttonIntent.setAction("CLEAR_TOTAL_COUNTS_PRESSED");
            sendBroadcast(buttonIntent);
            // Timers are only started on the path that is not connecting; the inner connecting
            // branch can therefore never be reached here.
            if (!connecting) {
                sendCommandRetrying("T(29) = 5", true, "OK");
                Log.d("MainActivity", "Test: Starting detector timers");
                sendCommandRetrying("counter 0, clear", true, "OK");
                sendCommandRetrying("TIMER 2, 3000 REPEAT GOSUB 2130", true, "OK");
                sendCommandRetrying("TIMER 0, 200 REPEAT GOSUB 2100", true, "OK");
                if (connecting) {
                    sendCommandRetrying("digitalWrite(D27, 1);", false, "");
                } else {
                    sendCommandRetrying("P0(2) = 1", false, "");
                }
                bleState.timerSetupPending = false;
            }

            Log.d("MainActivity", "Test: Enabling data collection");
            BluetoothGattCharacteristic countCharacteristic = BluetoothLeService.radonCountCharacteristic;
            if (countCharacteristic != null) {
                // Notification is enabled after the timers are set, so counts start arriving only
                // once the detector is sending them.
                if (bleController.service.setCharacteristicNotification(countCharacteristic, true)) {
                    Log.d("MainActivity", "Test: Set radon count notification true");
                    bleController.service.waitForIdle(250);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // radonCountCharacteristic is read again here rather than through the local
                    // copy, so it could have become null since the check.
                    Log.d("MainActivity", "Test: notification failed: "
                        + BluetoothLeService.radonCountCharacteristic.getUuid().toString());
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // The UI is changed on the main thread after a one-second pause that lets the first
            // notifications settle.
            alertShown = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // clear pointers to fragments
                    dataFragment = null;
                    configFragment = null;
                    calibrationView = null;
                    historyFragment = null;
                    detectorFragment = null;
                    // show the connected detector name
                    toolbar.setSubtitle(getString(R.string.external_detector) + ": " + detectorName);
                    showFragment(R.id.external_detector, false);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    public class ConnectTask implements Runnable {

        public ConnectTask() {
        }

        @Override
        public void run() {
        }
    }

    /**
     * Waits for the detector to come back, 8 s after a reboot and 4 s otherwise, then starts a
     * connect on a fresh thread. Any active scan is stopped first so scanning does not compete
     * with the connect.
     */
    public class ReconnectTask implements Runnable {
        @Override
        public void run() {
            stopScanIfActive();
            Log.d("MainActivity", "Test: Running BLE connect task");
            try { // delay before connecting
                if (bleState.reconnecting) {
                    Thread.sleep(8000);
                } else {
                    Thread.sleep(4000);
                }
                // Reset after one use so a later reconnect falls back to the short delay.
                bleState.reconnecting = false;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", "Test: Reconnecting to: " + device.getAddress());
                    // State 3 gets its screen timeout applied once and is then cleared back to 0.
                    if (bleState.reconnectState == 3) {
                        applyScreenTimeout();
                        bleState.reconnectState = 0;
                    }
                    reconnectCount = 0;
                    new Thread(new ConnectTask()).start();
                }
            });
        }
    }
}
