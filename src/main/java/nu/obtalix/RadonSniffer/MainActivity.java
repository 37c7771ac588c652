package nu.obtalix.RadonSniffer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.export.DetectorSettings;
import app.export.SettingsListener;
import app.radon.core.pages.AboutPage;
import app.radon.core.pages.ArchivePage;
import app.radon.core.pages.DeviceInfoPage;
import app.radon.core.pages.HistoryPage;
import app.radon.core.pages.MapPage;
import app.graph2.GraphFragment;
import app.graph2.GraphListFragment;
import app.radon.core.remote.RemoteClient;
import app.radon.core.state.BleState;
import app.radon.core.state.StateMonitor;
import app.radon.scan.DeviceEntry;

import com.google.android.material.navigation.NavigationView;

import g.b.c.c_2;
import g.b.c.j_2;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;

/**
 * Main application class.
 * Implements the ActionBar and manages Fragments.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends j_2 implements SettingsListener
{
    /**
     * Holds the row views of the device list. The listener for taps reads addressView's text and
     * uses it as the key into deviceMap, so that text must be the device's exact address.
     */
    public static class ViewHolder
    {
        public TextView nameView;
        public TextView addressView;
    }

    public static Toolbar toolbar;
    public static DrawerLayout drawerLayout;
    public static NavigationView navigationView;
    public static c_2 drawerToggle;
    /**
     * Scan results keyed by device address. A device is entered here even when the list filter
     * hides it from the adapter.
     */
    public static HashMap<String, DeviceEntry> deviceMap;
    public static DeviceListAdapter deviceListAdapter;
    public static ServiceConnection serviceConnection;
    public static BleSession bleSession;
    public static RemoteClient remoteClient;
    /**
     * Set to the running activity; the static callbacks below reach the UI thread and inner tasks
     * through it, so it must be set before any scan starts.
     */
    public static MainActivity instance;
    public static boolean serviceBound;
    public static StateMonitor stateMonitor;
    public static boolean activityVisible;
    public static boolean scanning;
    public static boolean bluetoothReady;
    public static Handler handler;
    public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public static DetectorSettings settings = DetectorSettings.INSTANCE;
    public static BleState bleState = BleState.INSTANCE;
    public static DetectorFragment detectorFragment = null;
    public static SettingsFragment settingsFragment = null;
    public static GraphFragment graphFragment = null;
    public static int selectedPage = -1;
    public static ArchivePage archivePage = null;
    public static HistoryPage historyPage = null;
    public static AboutPage aboutPage = null;
    public static DeviceInfoPage deviceInfoPage = null;
    public static MapPage mapPage = null;
    public static GraphListFragment graphListFragment = null;
    public static boolean connecting = false;
    /**
     * Page indices in visiting order, used as a back stack for page navigation.
     */
    public static ArrayDeque<Integer> navigationStack = new ArrayDeque<>();
    public static boolean deleteRequested = false;
    public static BluetoothAdapter gattAdapter = null;
    public static BluetoothDevice selectedDevice = null;
    public static String deviceName = "";
    public static String deviceAddress = "";
    public static boolean gattConnected = false;
    public static int connectionState = 0;
    public static BluetoothGatt bluetoothGatt = null;
    public static int retryCount = 0;
    public static boolean servicesDiscovered = false;
    public static boolean notificationsEnabled = false;
    public static boolean firmwareChecked = false;
    public static boolean updateAvailable = false;
    public static boolean updateRunning = false;
    public static boolean reconnecting = false;
    public static int scanCount = 0;
    public static int connectAttempts = 0;
    public static boolean permissionsGranted = false;

    //Adds newly found devices to the device list
    public static ScanCallback scanCallback = new ScanCallback()
    {
        // Batch results are only logged, not added to the list.
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);
            Log.d("MainActivity", "Test: LeScanCallback - Batch results retrieved");
        }

        // A failed scan is only logged; nothing here retries or resets the scanning flag.
        @Override
        public void onScanFailed(int errorCode)
        {
            super.onScanFailed(errorCode);
            Log.d("MainActivity", "Test: LeScanCallback - Scan failed");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Device and RSSI are captured before posting, since the Runnable runs later on the UI
            // thread.
            super.onScanResult(callbackType, result);
            final BluetoothDevice device = result.getDevice();
            final int rssi = result.getRssi();
            instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Devices are de-duplicated by address, so repeated advertisements from the
                    // same detector never add a second row.
                    if (!isDeviceListed(device.getAddress()))
                    {
                        // The filter decides only what the user sees. With showAllDevices off,
                        // devices that are not detectors stay out of the adapter but are still
                        // recorded in the map below.
                        if (settings.showAllDevices || isDetectorAddress(device.getAddress()))
                        {
                            deviceListAdapter.addDevice(device);
                            deviceListAdapter.notifyDataSetChanged();
                        }
                        // The map entry keeps the RSSI from the first sighting only; later results
                        // take the else branch.
                        addDeviceEntry(new DeviceEntry(device, rssi));
                    }
                    else
                    {
                        // For a device already listed, only the existing entry is looked up; its
                        // RSSI is not refreshed here.
                        getDeviceEntry(device);
                    }
                }
            });
        }
    };

    //Connects to the device picked from the list
    public static AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The row's tag must be a ViewHolder, set when the adapter builds the row.
            ViewHolder holder = (ViewHolder) view.getTag();
            // Scanning stops before connecting, so no further results change the list while the
            // connection is set up.
            stopScanning();
            String address = holder.addressView.getText().toString();
            // Looks up the entry by the row's address text. Every listed device was also put into
            // deviceMap by the scan callback, so the entry is there for any row shown.
            deviceAddress = (selectedDevice = deviceMap.get(address).device).getAddress();
            Log.d("MainActivity", "Test: Device clicked");
            // The attempt counter restarts at zero for each user-chosen device, so retries from an
            // earlier device don't count against this one.
            connectAttempts = 0;
            // ConnectTask is an inner class and needs the live instance; the work runs off the UI
            // thread.
            new Thread(instance.new ConnectTask(null)).start();
        }
    };

    public ProgressDialog dialog;
    public DetectorSettings detectorSettings = DetectorSettings.INSTANCE;
    public int permissionRequest = 0;
    public boolean pendingRequestFlag = false;
    public boolean locationSettingsOpened = false;
    public boolean receiverRegistered = false;
    public String statusText = "";
    public boolean dataReceived = false;
    public boolean historyLoaded = false;
    public boolean graphReady = false;
    public boolean alarmActive = false;
    public String versionText = "";
    public String modelText = "";
    public boolean batteryLow = false;
    public boolean calibrating = false;
    public boolean measuring = false;
    public String serialText = "";
    public String infoText = "";
    public boolean exitPending = false;
    public String messageText = "";
    public int pendingCount = 0;
    /**
     * Holds the unit picked in settings until the user confirms or cancels the dialog; -1 means
     * nothing is pending.
     */
    public int detectorUnit = -1;

    /**
     * Mirrors each changed preference into DetectorSettings under its own key name. Each key is
     * checked on its own and only the branch that matches acts; a key with no branch is ignored.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            Log.d("MainActivity","Test: Preference key: "+key);
            //What to do when the 'units' preference changes
            if(key.equals("pref_key_units"))
            {
                String stringVal = sharedPreferences.getString("pref_key_units", "0");
                // Integer.parseInt accepts only whole numbers, so a value such as "1.5" throws
                // here, unlike the rounded keys below.
                Integer value = Integer.parseInt(stringVal);
                Log.d("MainActivity","Test: Unit "+value.toString());
                saveSetting("UNIT_CHOICE",value);
            }

            //What to do when the 'logging interval' preference changes
            if(key.equals("pref_key_logging_interval"))
            {
                Log.d("MainActivity","Test: Casting to int");
                //Round off number
                String stringVal = sharedPreferences.getString("pref_key_logging_interval", "300");
                // The value is rounded, not cut off, so "299.6" is stored as 300 and "299.4" as
                // 299.
                Integer value = (int) Math.round(Double.parseDouble(stringVal));
                Log.d("MainActivity","Test: Logging interval "+value.toString());
                saveSetting("SHARING_INTERVAL",value);
            }

            //What to do when the 'screen timeout' preference changes
            if(key.equals("pref_key_screen_timeout"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_screen_timeout", true);
                Log.d("MainActivity","Test: Screen timeout "+value.toString());
                saveBooleanSetting("SCREEN_TIMEOUT",value);
            }

            //What to do when the 'background mode' preference changes
            if(key.equals("pref_key_background_mode"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_background_mode", false);
                Log.d("MainActivity","Test: Background mode "+value.toString());
                saveBooleanSetting("BACKGROUND_MODE",value);
            }

            //What to do when the 'sound' preference changes
            if(key.equals("pref_key_external_sound"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_sound", true);
                Log.d("MainActivity","Test: Sound "+value.toString());
                saveBooleanSetting("SOUND",value);
            }

            //What to do when the 'use alarm' preference changes
            if(key.equals("pref_key_external_alarm"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_alarm", true);
                Log.d("MainActivity","Test: Alarm "+value.toString());
                saveBooleanSetting("USE_ALARM",value);
            }

            //What to do when the 'alarm level' preference changes
            if(key.equals("pref_key_external_alarm_level"))
            {
                // Settings stored on the detector can change only while it is connected. Otherwise
                // the current value is written back and the edited one is dropped.
                if (bleState.connected) //Is it possible to change the detector settings?
                {
                    String stringVal = sharedPreferences.getString("pref_key_external_alarm_level", "10");
                    Log.d("MainActivity", "Test: External alarm level " + stringVal.toString());
                    // Rounded to a whole number, so "10.5" becomes 11.
                    Integer value = (int) Math.round(Double.parseDouble(stringVal));
                    settings.storeDoseRateAlarm("LE_DOSE_RATE_ALARM", value);
                    Log.d("MainActivity", "Test: Alert level set "+value+" uSv/h");
                }
                else
                {
                    //Toaster
                    Toast.makeText(MainActivity.this,
                            getString(R.string.prompt_notconnectedsetting),
                            Toast.LENGTH_LONG).show();
                    Log.d("MainActivity", "Test: Not connected - External alarm level "+ settings.alarmLevel);
                    // Stores the value already held, so the edited alarm level never reaches
                    // storage while disconnected.
                    settings.storeDoseRateAlarm("LE_DOSE_RATE_ALARM", settings.alarmLevel);
                }
            }

            //What to do when the 'detector buzzer' preference changes
            if(key.equals("pref_key_external_buzzer"))
            {
                if (bleState.connected) //Is it possible to change the detector settings?
                {
                    Boolean value = sharedPreferences.getBoolean("pref_key_external_buzzer", true);
                    Log.d("MainActivity", "Test: Buzzer " + value.toString());
                    saveBooleanSetting("USE_DETECTOR_BUZZER", value);
                }
                else
                {
                    //Toaster
                    Toast.makeText(MainActivity.this,
                            getString(R.string.prompt_notconnectedsetting),
                            Toast.LENGTH_LONG).show();
                    Log.d("MainActivity", "Test: Not connected - Buzzer " + settings.useDetectorBuzzer);
                    // Writes back the buzzer state already held rather than the one just toggled.
                    saveBooleanSetting("USE_DETECTOR_BUZZER", settings.useDetectorBuzzer);
                }
            }

            //What to do when the 'logging' preference changes
            if(key.equals("pref_key_external_logging"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_logging", true);
                Log.d("MainActivity","Test: Logging "+value.toString());

                //Log disabled: Disable sharing
                if(value)
                    saveBooleanSetting("SHARE_DATA",true);
                else
                    saveBooleanSetting("SHARE_DATA",false);
            }

            //What to do when the 'high sensitivity GPS' preference changes
            if(key.equals("pref_key_high_sensitivity_gps"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_high_sensitivity_gps", false);
                Log.d("MainActivity","Test: High sensitivity GPS "+value.toString());
                saveBooleanSetting("HIGH_SENSITIVITY_GPS",value);
                //Restart service
                stopService(new Intent(instance, LocationService.class)); //Stop running if needed
                if(checkLocationPermissions(0,false))
                    startService(new Intent(instance, LocationService.class));
            }

            //What to do when the 'external detector conversion' preference changes
            if(key.equals("pref_key_external_conversion"))
            {
                if (bleState.connected) //Is it possible to change the detector settings?
                {
                    String stringVal = sharedPreferences.getString("pref_key_external_conversion", "340");
                    Integer value = (int) Math.round(Double.parseDouble(stringVal));
                    Log.d("MainActivity", "Test: External detector conversion factor "+value);
                    // Stored through the same call as the alarm level, under its own key.
                    settings.storeDoseRateAlarm("DETECTOR_CONVERSION", value);
                }
                else
                {
                    //Toaster
                    Toast.makeText(MainActivity.this,
                            getString(R.string.prompt_notconnectedsetting),
                            Toast.LENGTH_LONG).show();
                    Log.d("MainActivity", "Test: Not connected - External detector conversion factor "+340);
                    // While disconnected, the factor goes back to the fixed 340, not to the
                    // previous value.
                    settings.storeDoseRateAlarm("DETECTOR_CONVERSION", 340);
                }
            }

            //What to do when the 'detector unit' preference changes
            if(key.equals("pref_key_detector_unit"))
            {
                if (bleState.connected) //Is it possible to change the detector settings?
                {
                    //Round off number
                    String stringVal = sharedPreferences.getString("pref_key_detector_unit", "0");
                    // Rounded as above, so "1.6" selects unit 2.
                    detectorUnit = (int) Math.round(Double.parseDouble(stringVal));

                    // Nothing happens when the chosen unit equals the current one, so no dialog
                    // appears and nothing is saved.
                    if (detectorUnit != settings.detectorUnit)
                    {
                        // In silent mode the unit is saved at once without asking; otherwise the
                        // user must confirm first.
                        if (!bleState.silentMode)
                        {
                            //Confirm unit change
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setTitle(getString(R.string.prompt_attention));
                            // The warning text depends on whether a connection is in progress.
                            alertDialog.setMessage(!connecting ? getString(R.string.prompt_storesettingwarning) : getString(R.string.prompt_storesettingwarningnordic));
                            alertDialog.setPositiveButton(getString(R.string.prompt_acceptsetting), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Log.d("MainActivity", "Test: Detector unit " + detectorUnit);
                                    // The new unit is saved only on accept, and then SniffTask
                                    // runs on a new thread.
                                    settings.saveInt("DETECTOR_UNIT", detectorUnit);

                                    new Thread(new SniffTask(null)).start();
                                }
                            });
                            alertDialog.setNegativeButton(getString(R.string.prompt_cancel), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Log.d("MainActivity", "Test: User canceled - Detector unit " + settings.detectorUnit);
                                    // Cancel writes back the unit held before, dropping the
                                    // pending choice.
                                    settings.saveInt("DETECTOR_UNIT", settings.detectorUnit);
                                }
                            });
                            alertDialog.create().show();
                        }
                        else
                        {
                            Log.d("MainActivity", "Test: Detector unit " + detectorUnit);
                            settings.saveInt("DETECTOR_UNIT", detectorUnit);
                        }
                    }
                }
                else
                {
                    //Toaster
                    Toast.makeText(MainActivity.this,
                            getString(R.string.prompt_notconnectedsetting),
                            Toast.LENGTH_LONG).show();
                    Log.d("MainActivity", "Test: Not connected - Detector unit "+ settings.detectorUnit);
                    // Disconnected: the stored unit is rewritten with its current value.
                    settings.saveInt("DETECTOR_UNIT", settings.detectorUnit);
                }
            }

            //What to do when the 'RadResponder event ID' preference changes
            if(key.equals("pref_key_radresponder_eventid"))
            {
                //Round off number
                String stringVal = sharedPreferences.getString("pref_key_radresponder_eventid", "348500");
                // Rounded like the other numeric keys, so "348500.4" becomes 348500.
                Integer value = (int) Math.round(Double.parseDouble(stringVal));
                Log.d("MainActivity","Test: RadResponder eventID "+value.toString());
                saveSetting("RADRESPONDER_EVENTID", value);
            }

            //What to do when the 'auto update' preference changes
            if(key.equals("pref_key_external_auto_update"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_auto_update", false);
                Log.d("MainActivity", "Test: Auto update " + value.toString());
                saveBooleanSetting("AUTO_UPDATE", value);
            }

            //What to do when the 'detector 1' preference changes
            if(key.equals("pref_key_detector1"))
            {
                // Each detector slot is saved as text with no parsing; an empty string is saved as
                // it is.
                String value = String.valueOf(sharedPreferences.getString("pref_key_detector1", ""));
                Log.d("MainActivity","Test: Detector 1: "+value);
                //Save
                settings.saveString("DETECTOR1", value);
                //Update Summaries
                if (settingsFragment != null) {
                    settingsFragment.updateDetectorSummaries();
                }
            }

            //What to do when the 'detector 2' preference changes
            if(key.equals("pref_key_detector2"))
            {
                String value = String.valueOf(sharedPreferences.getString("pref_key_detector2", ""));
                Log.d("MainActivity","Test: Detector 2: "+value);
                //Save
                settings.saveString("DETECTOR2", value);
                //Update Summaries
                if (settingsFragment != null) {
                    settingsFragment.updateDetectorSummaries();
                }
            }

            //What to do when the 'detector 3' preference changes
            if(key.equals("pref_key_detector3"))
            {
                String value = String.valueOf(sharedPreferences.getString("pref_key_detector3", ""));
                Log.d("MainActivity","Test: Detector 3: "+value);
                //Save
                settings.saveString("DETECTOR3", value);
                //Update Summaries
                if (settingsFragment != null) {
                    settingsFragment.updateDetectorSummaries();
                }
            }

            //What to do when the 'detector 4' preference changes
            if(key.equals("pref_key_detector4"))
            {
                String value = String.valueOf(sharedPreferences.getString("pref_key_detector4", ""));
                Log.d("MainActivity","Test: Detector 4: "+value);
                //Save
                settings.saveString("DETECTOR4", value);
                //Update Summaries
                if (settingsFragment != null) {
                    settingsFragment.updateDetectorSummaries();
                }
            }

            //What to do when the 'password' preference changes
            if(key.equals("pref_key_password"))
            {
                String value = String.valueOf(sharedPreferences.getString("pref_key_password","1234"));
                // Only the fact of a change is logged, never the value.
                Log.d("MainActivity","Test: Password changed");

                //Save
                settings.saveString("PASSWORD", value);
            }

            //What to do when the 'warning level 1' preference changes
            if(key.equals("pref_key_warning_level1"))
            {
                // Warning levels are kept as doubles and are not rounded, unlike the integer
                // settings.
                Double value =  Double.parseDouble(sharedPreferences.getString("pref_key_warning_level1", "1"));
                Log.d("MainActivity","Test: Warning level 1 "+value.toString());
                settings.storeWarningLevel("WARNING_LEVEL1", value);
            }
            //What to do when the 'warning level 2' preference changes
            if(key.equals("pref_key_warning_level2"))
            {
                Double value =  Double.parseDouble(sharedPreferences.getString("pref_key_warning_level2", "10"));
                Log.d("MainActivity","Test: Warning level 2 "+value.toString());
                settings.storeWarningLevel("WARNING_LEVEL2", value);
            }
            //What to do when the 'warning level 3' preference changes
            if(key.equals("pref_key_warning_level3"))
            {
                Double value =  Double.parseDouble(sharedPreferences.getString("pref_key_warning_level3", "15"));
                Log.d("MainActivity","Test: Warning level 3 "+value.toString());
                settings.storeWarningLevel("WARNING_LEVEL3", value);
            }

            //What to do when the 'display all detectors' preference changes
            if(key.equals("pref_key_external_display_all_detectors"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_display_all_detectors", false);
                Log.d("MainActivity", "Test: Display all detectors " + value.toString());
                saveBooleanSetting("DISPLAY_ALL_DETECTORS", value);
            }

            //What to do when the 'clear bluetooth cache' preference changes
            if(key.equals("pref_key_external_clear_bluetooth_cache"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_clear_bluetooth_cache", false);
                Log.d("MainActivity", "Test: Clear Bluetooth cache " + value.toString());
                saveBooleanSetting("CLEAR_BLUETOOTH_CACHE", value);
            }

            //What to do when the 'live graph' preference changes
            if (key.equals("pref_key_external_graphing"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_graphing", true);
                saveBooleanSetting("ENABLE_LIVE_GRAPH", value);
                // The live graph is marked uninitialised and the detector fragment is dropped, so
                // both are built anew with the new setting.
                bleState.graphInitialized = false;
                //Remove graph resources
                if (detectorFragment != null)
                    detectorFragment = null;
            }

            //What to do when the 'graph duration' preference changes
            if (key.equals("pref_key_graphing_duration"))
            {
                String stringVal = sharedPreferences.getString("pref_key_graphing_duration", "1");
                Integer value = (int) Math.round(Double.parseDouble(stringVal));
                // Duration is at least 1: "0.4" rounds to 0 and is raised to 1, and negative
                // values become 1 too.
                if(value<1) value=1;
                Log.d("MainActivity","Test: Graph duration "+value.toString());
                saveSetting("GRAPH_POINT_DURATION",value);
            }

            //What to do when the 'thoron test' preference changes
            if (key.equals("pref_key_thoron_test"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_thoron_test", false);
                saveBooleanSetting("ENABLE_THORON_TEST", value);
            }

            //What to do when the 'activities debug' preference changes
            if (key.equals("pref_key_activities_debug"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_activities_debug", false);
                saveBooleanSetting("ENABLE_ACTIVITIES_DEBUG", value);
            }

            //What to do when the 'sanity check' preference changes
            if (key.equals("pref_key_thoron_sanity"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_thoron_sanity", false);
                saveBooleanSetting("ENABLE_THORON_SANITY", value);
            }

            //What to do when the 'sanity threshold' preference changes
            if (key.equals("pref_key_thoron_sanity_threshold"))
            {
                String stringVal = sharedPreferences.getString("pref_key_thoron_sanity_threshold", "10");
                // Parsed as a whole number only, so "10.5" throws here rather than being rounded.
                int value = Integer.parseInt(stringVal); //No rounding needed
                // Negative thresholds are clamped to 0; there is no upper limit.
                if(value<0) value=0;
                saveSetting("THORON_SANITY_THRESHOLD", value);
            }

            //What to do when the 'Reload firmware' preference changes
            if (key.equals("pref_key_external_reload_firmware"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_reload_firmware", false);
                Log.d("MainActivity", "Test: Reload firmware " + value.toString());
                // Only the flag is stored here; the reload itself is not started in this listener.
                saveBooleanSetting("RELOAD_FIRMWARE", value);
            }
        }
    };
}
