package nu.obtalix.RadonSniffer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.main.ui.DebugTabFragment;
import app.dose.MeasurementState;
import app.export.BluetoothServiceConnection;
import app.export.DetectorSettings;
import app.export.FileIOScoped;
import app.export.LocationPermissionListener;
import app.export.NavigationListener;
import app.export.SettingsListener;
import app.export.SoundManager;
import app.export.StoragePermissionListener;
import app.globals.AppGlobals;
import app.graph.SnifferTabFragment;
import app.graph.TimerTabFragment;
import app.graph.ThoronTabFragment;
import app.graph.RadonGraphFragment;
import app.graph2.GraphFragment;
import app.graph2.GraphListFragment;
import app.model.remote.SignInScopes;
import app.model.remote.RadResponderClient;
import app.radon.core.util.NotificationHelper;
import app.radon.scan.DeviceEntry;
import app.sniffer.main.util.DeviceIds;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nu.obtalix.RadonSniffer.firmwareUpdate.FwUpdateActivity;
import nu.obtalix.RadonSniffer.radresponderAPI.LoginActivity;
import nu.obtalix.bluetoothLE.BluetoothLeService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main application class.
 * Implements the ActionBar and manages Fragments.
 *
 * The main activity used to manage and display the screen layout of the app.
 *
 * The main activity of the application. Where the main execution of the program starts.
 *
 * Main screen. Most state is kept in static fields so the fragments and adapters can reach it, and
 * values survive while the process lives, not just this instance.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity implements SettingsListener
{
    /**
     * Row cache for DetectorListAdapter.getView, so a recycled row skips the findViewById calls.
     * The text of addressView is also the key that deviceClickListener reads back to find the
     * device in deviceMap, so the row must show the exact address string.
     */
    public static class ViewHolder
    {
        public TextView nameView;
        public TextView addressView;
    }

    /**
     * Shared with the fragments, receivers and tasks, which set its title, subtitle and background
     * color. Like the other view fields it is replaced by each onCreate.
     */
    public static Toolbar toolbar;
    /** Main navigation bar and drawer. */
    public static DrawerLayout drawerLayout;
    public static NavigationView navigationView;
    public static ActionBarDrawerToggle drawerToggle;
    /**
     * Scan results keyed by device address, filled by registerDevice from the scan callbacks. It
     * is created in onCreate and cleared when DetectorFragment starts a new scan and when an
     * update begins. A click on a list row looks the device up here by address.
     */
    public static HashMap<String, DeviceEntry> deviceMap;
    /**
     * Adapter behind the scan list. DetectorFragment makes a new one each time it shows the scan
     * layout, and the scan callbacks add to whichever one is current.
     */
    public static DetectorListAdapter deviceAdapter;
    public static ServiceConnection serviceConnection;
    public static BleController bleController;
    public static RadResponderClient radResponderClient;
    /**
     * Set first thing in onCreate. The static scan callback, the click listener and
     * DetectorFragment reach the activity only through this field, so none of them can work before
     * an activity has been created.
     */
    public static MainActivity instance;
    public static NotificationHelper notificationHelper;
    public static boolean serviceBound;
    public static boolean activityVisible;
    /**
     * True between scanLeDevice(true) and scanLeDevice(false). stopScanIfActive tests it so that a
     * stop is only sent while a scan runs.
     */
    public static boolean scanning;
    public static boolean bluetoothReady;
    /**
     * Handler created on the UI thread in onCreate. applyScreenTimeout and KeepScreenOnTask are
     * posted through it, so window flags change on the UI thread whichever thread asks.
     */
    public static Handler uiHandler;
    public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public static DetectorSettings settings = DetectorSettings.INSTANCE;
    /**
     * Process-wide state object read and written throughout this class: connection flags, update
     * status, detector name and ID, units and display modes.
     */
    public static AppGlobals bleState = AppGlobals.INSTANCE;
    /**
     * Kept so showFragment can reuse the measurement view while connected. It is set to null
     * whenever the screen must be rebuilt, as after DataCollectionTask, a drawer disconnect or a
     * live-graph preference change.
     */
    public static DetectorFragment detectorFragment = null;
    public static ExternalPreferenceFragment settingsFragment = null;
    public static GraphListFragment archiveListFragment = null;
    /**
     * Data set to open the next time the archive item is shown; -1 means the archive list.
     * showFragment consumes the value and resets it to -1 after building the detail view.
     */
    public static int archiveIndex = -1;
    /**
     * The tab fragments are cached in these static fields by the tab adapters' getItem and read by
     * updateUIReceiver. A null field means that tab has not been built since the last reset, and
     * its part of the update is skipped.
     */
    public static SnifferTabFragment snifferFragment = null;
    public static TimerTabFragment timerFragment = null;
    public static RadonGraphFragment radonGraphFragment = null;
    public static ThoronTabFragment thoronFragment = null;
    public static DebugTabFragment debugFragment = null;
    public static GraphFragment archiveDetailFragment = null;
    /**
     * Set by gattReceiver when any of four specific characteristic UUIDs is discovered, and reset
     * to false at the start of every ConnectTask. It selects the alternate console commands and
     * reply parsing in the connection, unit and data collection tasks, and stops
     * connectionReceiver from scheduling update reconnects.
     */
    public static boolean nordicDevice = false;
    /**
     * Stack of drawer item ids. showFragment pushes an id when addToHistory is true, and
     * onBackPressed pops the top and shows the id below it.
     */
    public static ArrayDeque<Integer> navigationHistory = new ArrayDeque<>();
    public static boolean deleteRequested = false;
    public static boolean locationRequested = false;
    /**
     * Adapter taken from BluetoothManager in onCreate. scanLeDevice gets its LE scanner from this
     * field, unlike bluetoothAdapter above, which comes from getDefaultAdapter when the class is
     * loaded.
     */
    public static BluetoothAdapter adapter = null;
    /**
     * Device chosen in the scan list. connectDevice queries its connection state, disconnectDevice
     * disconnects it, and the setup tasks read its name and address.
     */
    public static BluetoothDevice device = null;
    /**
     * Name put into the toolbar subtitle by DataCollectionTask. It keeps the value of an earlier
     * connection when that task finds no name to use.
     */
    public static String detectorName = "";
    /**
     * Address of the chosen device, set by a list click and passed to connectDevice by every
     * ConnectTask, including reconnects.
     */
    public static String deviceAddress = "";
    public static boolean gattConnected = false;
    public static int connectionState = 0;
    public static BluetoothGatt gatt = null;
    public static int retryCount = 0;
    public static boolean servicesDiscovered = false;
    public static boolean notificationsEnabled = false;
    public static boolean firmwareChecked = false;
    public static boolean updateAvailable = false;
    public static boolean updateRunning = false;
    public static boolean reconnecting = false;
    public static int scanCount = 0;
    public static boolean permissionsGranted = false;
    /**
     * Counts registerDevice calls since DetectorFragment last started a scan. connectDevice does
     * nothing while it is zero.
     */
    public static int registrationCount = 0;
    /**
     * Counts data updates in dose mode; updateUIReceiver reads the battery level when it reaches
     * 60 and then starts over.
     */
    public static int counter = 0;
    /**
     * True from connectDevice until the GATT connect succeeds or fails. connectionReceiver uses it
     * to tell a failed attempt apart from the loss of a working link.
     */
    public static boolean connectAttempting = false;
    public static boolean dataAutoReconnect = false;
    public static boolean dataAutoScan = false;
    public static boolean scanRequested = false;
    public static boolean autoConnect = false;
    /**
     * State code of the current connection attempt, written by ConnectTask and by the
     * BleController receivers and polled by ConnectTask while it sleeps. The meaning of each value
     * is given on ConnectTask.
     */
    public static int connectStage = 0;
    /**
     * Retries made by ConnectTask for the current connection. A list click and ReconnectTask reset
     * it to 0, and setting it to 4 makes the next failure give up at once.
     */
    public static int reconnectCount = 0;
    public static boolean reconnectPending = false;
    /**
     * Set once location permission is held and a location provider is on; checkLocationPermissions
     * then returns true without checking again for the rest of the process.
     */
    public static boolean locationGranted;
    /**
     * Set once the storage permission is seen as granted; checkFilePermissions then stops
     * checking.
     */
    public static boolean storagePermissionGranted;
    public static boolean sessionActive = false;
    /**
     * Set by clickDisconnect before it disconnects, so connectionReceiver schedules no reconnect
     * for that disconnect. connectionReceiver clears it again after every disconnect it handles.
     */
    public static boolean intentionalDisconnect = false;
    /**
     * Set by connectionReceiver when a working link drops unintentionally. While set, the progress
     * dialog shows its Cancel button, ConnectTask skips the quick retries and retries every 30 s
     * instead, and back or leaving the app does not reset it. A successful connect clears it.
     */
    public static boolean cancelEnabled = false;
    /**
     * Set by the Cancel button of the progress dialog. The next failure of ConnectTask then stops
     * retrying; connectionReceiver clears it on a successful connect.
     */
    public static boolean cancelRequested = false;
    /**
     * Set by clickDisconnect. The 30 s retry in ConnectTask checks it after sleeping and starts no
     * new attempt if it became true in the meantime.
     */
    public static boolean disconnectRequested = false;
    /**
     * True while the login activity is open, so onUserLeaveHint does not reset the app when that
     * activity comes to the front. The result for request code 1 clears it.
     */
    public static boolean eventDialogPending = false;
    public static boolean authorized = false;
    /**
     * While true, disconnectDevice also stops any running scan.
     */
    public static boolean paused = false;
    public static boolean activityStopped;
    /**
     * Set by DataCollectionTask once setup is finished and cleared by disconnectDevice.
     * DetectorFragment copies it into externalMode and doseMode to choose between the measurement
     * tabs and the scan list.
     */
    public static boolean alertShown = false;
    /**
     * Cleared when any permission result arrives. While true, onUserLeaveHint does not reset the
     * app.
     */
    public static boolean permissionPending;
    /**
     * Set once the correct password has been entered on the settings screen. Being static, it
     * keeps the secure settings available for the rest of the process.
     */
    public static boolean secureUnlocked = false;
    public static boolean autoReconnect = false;
    public static int connectAttempt = 0;
    public static boolean lockService = false;
    public static int autoScanCount = 0;
    public static boolean resetRequested = false;

    //Adds newly found devices to the device list
    public static ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);
            Log.d("MainActivity", "Test: LeScanCallback - Batch results retrieved");
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            super.onScanFailed(errorCode);
            Log.d("MainActivity", "Test: LeScanCallback - Scan failed");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            super.onScanResult(callbackType, result);
            final BluetoothDevice device = result.getDevice();
            final int rssi = result.getRssi();
            // The device list and map are touched on the UI thread through instance.
            instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only a first sighting changes anything: later results for the same address
                    // call findDeviceEntry and leave the stored entry and its RSSI as they were.
                    if (!hasDeviceAddress(device.getAddress()))
                    {
                        // The filter decides only what the user sees. With displayAllDetectors off,
                        // devices that are not detectors stay out of the adapter but are still
                        // recorded in the map below.
                        if (settings.displayAllDetectors || isKnownDetector(device.getAddress()))
                        {
                            deviceAdapter.addDevice(device);
                            deviceAdapter.notifyDataSetChanged();
                        }
                        registerDevice(new DeviceEntry(device, rssi));
                    }
                    else
                    {
                        findDeviceEntry(device);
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
            ViewHolder holder = (ViewHolder) view.getTag();
            stopScanIfActive();
            String address = holder.addressView.getText().toString();
            // Every listed device was registered in deviceMap by the same scan callback, so the
            // lookup by the row's address finds it; device and deviceAddress then drive
            // ConnectTask.
            deviceAddress = (device = deviceMap.get(address).device).getAddress();
            Log.d("MainActivity", "Test: Device clicked");
            // A click starts a fresh retry budget; ConnectTask runs on a new thread because it
            // blocks for many seconds.
            reconnectCount = 0;
            new Thread(instance.new ConnectTask()).start();
        }
    };

    /**
     * One progress dialog reused for connecting, storing a unit and starting updates. Worker
     * threads touch it only through runOnUiThread and check isShowing before changing its text or
     * dismissing it.
     */
    public ProgressDialog progressDialog;
    public DetectorSettings appSettings = DetectorSettings.INSTANCE;
    public int permissionRequest = 0;
    /**
     * Drawer item to show once a pending permission is granted; 0 means no item is waiting.
     */
    public int lastMode = 0;
    /**
     * Set when a permission check was made on behalf of turning on data sharing. The permission
     * result or the return from location settings then turns SHARE_DATA on and clears the flag.
     */
    public boolean pendingRequestFlag = false;
    /**
     * True while the system location settings opened by requestLocationService are in front, so
     * onUserLeaveHint does not reset the app; cleared by the result for request code 2.
     */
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
    public boolean awaitingLocation = false;
    public boolean autoSend = false;
    /**
     * Passed to DeviceIds.parseDeviceId when a detector named Test needs an ID; ConnectTask sets
     * it to R before asking.
     */
    public String modelLetter = "";
    /**
     * Digits typed in the number dialog of ConnectTask; DeviceIds.buildName combines them with the
     * detector ID.
     */
    public String detectorNumber = "";
    /**
     * Line that dataReceiver must see before it accepts a reply, compared without regard to letter
     * case. An empty value accepts the first complete line.
     */
    public String expectedReply = "";
    /**
     * Failed attempts in the current sendCommandRetrying call, from 0 to 3.
     */
    public int sendAttempts = 0;
    public boolean autoDetecting = false;
    /**
     * Handshake between ConnectTask and its number dialog: the worker sets it before opening the
     * dialog and sleeps until the OK or cancel handler clears it.
     */
    public boolean numberDialogShown = false;
    /**
     * Set by the dialog's OK handler only for input that parses as an integer and has at least two
     * characters; the worker keeps asking until then.
     */
    public boolean numberAccepted = false;
    public String deviceStateMessage = "";
    /**
     * Set when the detector reports a newer firmware or code version than the app's asset files.
     * It blocks the memory-based update at stage 9 and makes stage 50 check compatibility before
     * collecting data.
     */
    public boolean incompatibleVersion = false;
    /**
     * True while sendCommandRetrying waits for a reply. dataReceiver clears it when it accepts a
     * reply line, which is how the waiting thread learns that the command succeeded.
     */
    public boolean awaitingReply = false;
    /**
     * Result of the compatibility comparison at stage 5; true leads to reading the firmware
     * revision.
     */
    public boolean deviceUpdateState = false;
    /**
     * Raw reply to the listing command at stage 31; the detector name is cut from between its
     * first pair of double quotes.
     */
    public String nameListing = "";
    public String pendingAddress = "";
    /**
     * When true at stage 7, forces a firmware update and is then cleared.
     */
    public boolean deviceIndexType = false;
    public String lastConsoleText = "";
    /**
     * Chooses the kind of update at stage 75: true skips the update-mode reboot and sets
     * bleState.status to 2, false reboots into update mode and sets status 1.
     */
    public boolean basicOnlyUpdate = false;
    /**
     * Cleared at the start of ConnectTask and set by gattReceiver when the device shows the OAD
     * block characteristic but no comm input. It skips the console queries and makes the firmware
     * revision read run.
     */
    public boolean forcedUpdate = false;
    public String lastDetectorId = "";
    /**
     * Text received on the comm input characteristic. dataReceiver appends to it and
     * sendCommandRetrying resets it before each command, so after a command it holds that
     * command's reply.
     */
    public String lastStatusMessage = "";
    /**
     * Read through replyFailed after each console query in ConnectTask and DataCollectionTask; a
     * true value sends ConnectTask to failure code 100.
     */
    public boolean responseFailed = false;
    /**
     * Raw firmware revision text stored by gattReceiver while the stage is 6.
     */
    public String firmwareRevision = "";
    /**
     * Unit chosen on the preference screen, kept in the field so the confirm dialog can save it
     * when the user accepts later.
     */
    public int detectorUnit = -1;

    /**
     * Maps each changed key of the default preferences onto DetectorSettings. Numeric values
     * arrive as strings from the preference screen and are parsed here. Several keys change values
     * that live on the detector and take effect only while bleState.connected; otherwise the
     * current stored value is written back. Registered in onResume and removed in onPause, so
     * changes made while paused are not seen here.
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
                // Parsed as a whole integer, while most numeric keys below are parsed as a double
                // and rounded.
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
                // Math.round gives the nearest whole number, so 299.6 and 300.4 are both stored as
                // 300.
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
                if (bleState.connected) //Is it possible to change the detector settings?
                {
                    String stringVal = sharedPreferences.getString("pref_key_external_alarm_level", "10");
                    Log.d("MainActivity", "Test: External alarm level " + stringVal);
                    Integer value = (int) Math.round(Double.parseDouble(stringVal));
                    // The level goes through storeDoseRateAlarm under its own key. With
                    // ct007DetectorMode on, ProtocolService is also started with
                    // CHANGE_ALARM_LEVEL and settings.cpsAlarmRate as its extra.
                    settings.storeDoseRateAlarm("LE_DOSE_RATE_ALARM", value);
                    if (settings.ct007DetectorMode) { // the serial detector holds its alarm (setting 6)
                        Intent alarmIntent = new Intent(MainActivity.this, ProtocolService.class);
                        alarmIntent.putExtra("commandKey", ProtocolService.Command.CHANGE_ALARM_LEVEL);
                        alarmIntent.putExtra("ALARM_RATE", settings.cpsAlarmRate);
                        startService(alarmIntent);
                    }
                    Log.d("MainActivity", "Test: Alert level set "+value+" uSv/h");
                }
                else
                {
                    //Toaster
                    Toast.makeText(MainActivity.this,
                            getString(R.string.prompt_notconnectedsetting),
                            Toast.LENGTH_LONG).show();
                    Log.d("MainActivity", "Test: Not connected - External alarm level "+ settings.alarmLevel);
                    // Not connected: the current settings.alarmLevel is stored again instead of
                    // the newly entered value.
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
                    // Not connected: the current buzzer setting is stored again instead of the new
                    // one.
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
                    // Rounded to the nearest whole number, so 339.5 is stored as 340.
                    Integer value = (int) Math.round(Double.parseDouble(stringVal));
                    Log.d("MainActivity", "Test: External detector conversion factor "+value);
                    settings.storeDoseRateAlarm("DETECTOR_CONVERSION", value);
                }
                else
                {
                    //Toaster
                    Toast.makeText(MainActivity.this,
                            getString(R.string.prompt_notconnectedsetting),
                            Toast.LENGTH_LONG).show();
                    Log.d("MainActivity", "Test: Not connected - External detector conversion factor "+340);
                    // Not connected: 340 is stored, the same value the preference read uses as its
                    // default.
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
                    // Kept in the field rather than a local so the accept handler of the dialog,
                    // which runs later, can save it.
                    detectorUnit = (int) Math.round(Double.parseDouble(stringVal));

                    // Nothing is stored or sent when the chosen unit already equals
                    // settings.detectorUnit.
                    if (detectorUnit != settings.detectorUnit)
                    {
                        // In silent mode the unit is stored at once, without a dialog and without
                        // starting SetUnitTask.
                        if (!bleState.silentMode)
                        {
                            //Confirm unit change
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setTitle(getString(R.string.prompt_attention));
                            alertDialog.setMessage(!nordicDevice ? getString(R.string.prompt_storesettingwarning) : getString(R.string.prompt_storesettingwarningnordic));
                            alertDialog.setPositiveButton(getString(R.string.prompt_acceptsetting), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Log.d("MainActivity", "Test: Detector unit " + detectorUnit);
                                    // The new unit is saved only on accept, and then SetUnitTask
                                    // runs on a new thread.
                                    settings.saveInt("DETECTOR_UNIT", detectorUnit);

                                    new Thread(new SetUnitTask()).start();
                                }
                            });
                            alertDialog.setNegativeButton(getString(R.string.prompt_cancel), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Log.d("MainActivity", "Test: User canceled - Detector unit " + settings.detectorUnit);
                                    // Cancel stores the previous unit again, so
                                    // settings.detectorUnit keeps its old value.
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
                    // Not connected: the stored unit is written back unchanged.
                    settings.saveInt("DETECTOR_UNIT", settings.detectorUnit);
                }
            }

            //What to do when the 'RadResponder event ID' preference changes
            if(key.equals("pref_key_radresponder_eventid"))
            {
                //Round off number
                String stringVal = sharedPreferences.getString("pref_key_radresponder_eventid", "348500");
                // Rounded like the other numeric keys, so 348500.4 is stored as 348500.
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
                String value = String.valueOf(sharedPreferences.getString("pref_key_detector1", ""));
                Log.d("MainActivity","Test: Detector 1: "+value);
                //Save
                settings.saveString("DETECTOR1", value);
                //Update Summaries
                if (settingsFragment != null) {
                    // Refreshes the four detector summaries when a settings screen has been built;
                    // the field keeps the last one that showFragment made.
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
                Log.d("MainActivity","Test: Password changed");

                //Save
                settings.saveString("PASSWORD", value);
            }

            //What to do when the 'warning level 1' preference changes
            if(key.equals("pref_key_warning_level1"))
            {
                // Warning levels keep their decimals: they are parsed as a double and stored
                // without rounding, unlike the alarm level above.
                Double value =  Double.parseDouble(sharedPreferences.getString("pref_key_warning_level1", "1"));
                Log.d("MainActivity","Test: Warning level 1 "+value.toString());
                settings.storeDoseRateAlarm("WARNING_LEVEL1", value);
            }
            //What to do when the 'warning level 2' preference changes
            if(key.equals("pref_key_warning_level2"))
            {
                Double value =  Double.parseDouble(sharedPreferences.getString("pref_key_warning_level2", "10"));
                Log.d("MainActivity","Test: Warning level 2 "+value.toString());
                settings.storeDoseRateAlarm("WARNING_LEVEL2", value);
            }
            //What to do when the 'warning level 3' preference changes
            if(key.equals("pref_key_warning_level3"))
            {
                Double value =  Double.parseDouble(sharedPreferences.getString("pref_key_warning_level3", "15"));
                Log.d("MainActivity","Test: Warning level 3 "+value.toString());
                settings.storeDoseRateAlarm("WARNING_LEVEL3", value);
            }

            //What to do when the 'display all detectors' preference changes
            if(key.equals("pref_key_external_display_all_detectors"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_display_all_detectors", false);
                Log.d("MainActivity", "Test: Display all detectors " + value.toString());
                // Affects only devices found after the change, since the scan callbacks read
                // displayAllDetectors when an address is first seen.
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
                // Clearing graphInitialized and dropping detectorFragment makes the next
                // showFragment build a new fragment, whose onViewCreated picks the tab adapter
                // from enableLiveGraph.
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
                // Clamped to at least 1, so 0.4 rounds to 0 and is stored as 1.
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
                // Rounded like the other numeric keys, so "10.5" is stored as 11.
                int value = (int) Math.round(Double.parseDouble(stringVal));
                // Negative thresholds are clamped, so -2 is stored as 0.
                if(value<0) value=0;
                saveSetting("THORON_SANITY_THRESHOLD", value);
            }

            //What to do when the 'Reload firmware' preference changes
            if (key.equals("pref_key_external_reload_firmware"))
            {
                Boolean value = sharedPreferences.getBoolean("pref_key_external_reload_firmware", false);
                Log.d("MainActivity", "Test: Reload firmware " + value.toString());
                // ConnectTask stores false again at stage 75, once an update has been started.
                saveBooleanSetting("RELOAD_FIRMWARE", value);
            }
        }
    };

    /**
     * Started for request code 3 in onActivityResult. On its own thread it waits 500 ms and then
     * clears deleteRequested if it is still set, so the flag stays set for about half a second
     * after that result.
     */
    public class DeleteFlagTask implements Runnable {
        @Override
        public void run() {
            try {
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

    /**
     * Registered in onResume for the Bluetooth service status actions, device discovery and
     * discovery finished, and removed in onPause. Every branch only logs or reads the intent, so
     * it changes no state.
     */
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
                Log.d("MainActivity", "BlueTooth discovery finished");
            }
        }
    };
    public BroadcastReceiver bluetoothReceiver;
    public boolean connectInProgress;

    /**
     * Linear search of deviceMap for an entry whose device has the same address; returns the first
     * match, or null when the address was never registered.
     */
    public static DeviceEntry findDeviceEntry(BluetoothDevice device) {
        DeviceEntry deviceEntry = null;

        for (Map.Entry<String, DeviceEntry> e : deviceMap.entrySet()) {
            if (e.getValue().device.getAddress().equals(device.getAddress())) {
                deviceEntry = e.getValue();
                break;
            }
        }

        return deviceEntry;
    }

    /**
     * Stopping before starting makes ToneService begin fresh under the current settings.sound;
     * with sound off it is only stopped.
     */
    public static void restartToneService() {
        if (settings.sound) {
            MyApp.appContext.stopService(new Intent(MyApp.appContext, ToneService.class));
            MyApp.appContext.startService(new Intent(MyApp.appContext, ToneService.class));
        } else {
            MyApp.appContext.stopService(new Intent(MyApp.appContext, ToneService.class));
        }
    }

    /**
     * Runs on ConnectTask's worker thread. It clears the comm characteristics, optionally
     * refreshes the cached GATT table, sleeps 500 ms and asks for discovery. The result comes
     * later as a services-discovered broadcast, which gattReceiver turns into stage 4 after
     * filling the characteristic slots again.
     */
    public static void discoverServices(MainActivity parent, boolean refreshCache) {
        Log.d("MainActivity", "Test: Setting comm characteristics null");
        // These are the same static fields that gattReceiver assigns through BluetoothLeService;
        // clearing them means only characteristics found by this discovery count.
        bleController.service.commInputCharacteristic = null;
        bleController.service.commOutputCharacteristic = null;

        Log.d("MainActivity", "Test: Beginning discovering services");

        BluetoothGatt mGatt = BluetoothLeService.instance.bluetoothGatt;
        gatt = mGatt;
        String message;
        if (mGatt != null) {
            if (refreshCache) {
                // Clear the cached GATT table through the hidden refresh() method
                boolean refreshed;
                try {
                    // refresh() is not part of the public SDK, so it is found by reflection; any
                    // failure is logged and counted as not refreshed.
                    Method method = mGatt.getClass().getMethod("refresh");
                    if (method != null) {
                        refreshed = (Boolean) method.invoke(mGatt);
                    } else {
                        refreshed = false;
                    }
                } catch (Exception e) {
                    Log.e("BluetoothLeService", "Test: An exception occured while refreshing device");
                    refreshed = false;
                }
                Log.d("MainActivity", "Test: Refreshing BT cache " + refreshed);
                // Only a successful refresh clears cacheRefreshNeeded; a failed one leaves it for
                // a later attempt.
                if (refreshed) {
                    bleState.cacheRefreshNeeded = false;
                }
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {

            }
            // Uses the field set above; a false return means discovery could not start, and
            // ConnectTask then times out waiting for stage 4.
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
     * Turns notifications for the comm input characteristic on or off; console replies reach
     * dataReceiver as notifications. Does nothing when discovery has not set the characteristic.
     */
    public static void enableCommNotification(MainActivity parent, boolean enable) {
        Log.d("MainActivity", "Test: Enabling comm notification");
        BluetoothGattCharacteristic characteristic = bleController.service.commInputCharacteristic;
        if (characteristic != null) {
            String message;
            if (bleController.service.setCharacteristicNotification(characteristic, enable)) {
                message = "Test: Set comm input notification true";
            } else {
                message = "Test: Comm notification failed: " + bleController.service.commInputCharacteristic.getUuid().toString();
            }
            Log.d("MainActivity", message);
        }
    }

    /**
     * Issues a read of the battery characteristic only while the service reports a connection. The
     * value is not returned here; it arrives later as a data-read broadcast.
     */
    public static void readBatteryLevel(MainActivity parent) {
        Log.d("MainActivity", "Test: Read battery level");
        BluetoothLeService service = bleController.service;
        BluetoothGattCharacteristic characteristic = BluetoothLeService.batteryCharacteristic;
        if (service.isConnected()) {
            Log.d("BluetoothLeService", "read characteristic");
            service.bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Linear scan comparing each entry's device address with the given one; returns true at the
     * first match.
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
        // registrationCount counts every registration, including repeated ones; put() replaces an
        // existing entry that has the same address, so the map holds one entry per address.
        MainActivity.registrationCount += 1;
        deviceMap.put(bluetoothDevice.device.getAddress(), bluetoothDevice);
        Log.d("MainActivity", "Found: " + bluetoothDevice.device.getName());
    }

    /**
     * Writes the Saved_Settings file with commit, which finishes before returning, so the
     * following loadSetting reads the new value into the DetectorSettings fields.
     */
    public void saveBooleanSetting(String fieldName, boolean settingValue) {
        DetectorSettings detectorSettings = settings;
        SharedPreferences.Editor editor = detectorSettings.context.getSharedPreferences("Saved_Settings", MODE_PRIVATE).edit();
        editor.putBoolean(fieldName, settingValue);
        editor.commit();
        detectorSettings.loadSetting(fieldName);
    }

    /**
     * Action for an intentional disconnect. The flags are set before disconnectDevice so that
     * connectionReceiver schedules no reconnect for this disconnect and a pending 30 s retry in
     * ConnectTask is dropped. Afterwards the accumulated dose is cleared through ProtocolService
     * and a clear-counts broadcast is sent.
     */
    public void clickDisconnect(View view) {
        Log.d("MainActivity", "Intentional Disconnect");
        intentionalDisconnect = true;
        cancelEnabled = false;
        disconnectRequested = true;
        disconnectDevice(true);

        toolbar.setSubtitle("");

        bleState.autoReconnect = false;
        Intent clearDoseIntent = new Intent(MainActivity.this, ProtocolService.class);
        Bundle dataBundle = new Bundle();
        dataBundle.putSerializable("commandKey", ProtocolService.Command.CLEAR_ACCUMULATED_DOSE);
        clearDoseIntent.putExtras(dataBundle);
        startService(clearDoseIntent);

        Intent clearCountsIntent = new Intent();
        clearCountsIntent.setAction("CLEAR_TOTAL_COUNTS_PRESSED");
        sendBroadcast(clearCountsIntent);
    }

    /**
     * True once service discovery has set the comm input characteristic; ConnectTask calls it
     * through checkReady before it sends any console command.
     */
    public final boolean hasCommCharacteristic() {
        Log.d("MainActivity", "Test: Checking for comm characteristic");
        if (bleController.service.commInputCharacteristic == null) {
            Log.d("MainActivity", "Test: No comm characteristic");
            return false;
        }
        return true;
    }

    /**
     * Request codes: 0 returns from FwUpdateActivity, 1 from the login activity, 2 from the
     * location settings screen, 43 carries a document Uri for FileIOScoped, and 3 starts
     * DeleteFlagTask. Only code 43 looks at resultCode.
     */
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
                // Cleared first, so onUserLeaveHint may reset the app again from here on.
                eventDialogPending = false;
                String events;
                try {
                    // Runs on the UI thread, which the StrictMode policy set in onCreate leaves
                    // unrestricted. Any failure leaves the text empty, and no event dialog is
                    // shown.
                    events = radResponderClient.fetchEvents();
                } catch (Exception e) {
                    Log.d("MainActivity", "Test: Failed to retrieve RadResponser events list.");
                    events = "";
                }

                if (events != "") {
                    try {
                        JSONArray eventArray = new JSONArray(events);
                        eventArray.toString();
                        // Each element must carry a name; the index the user picks is used again
                        // in the click handler to read the same element's id.
                        String[] eventList = new String[eventArray.length()];

                        for (int i = 0; i < eventArray.length(); i++) {
                            eventList[i] = eventArray.getJSONObject(i).getString("name");
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                        alertDialog.setTitle(getString(R.string.prompt_chooseevent));
                        alertDialog.setItems(eventList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dismiss, int which) {
                                try {
                                    Integer eventID = eventArray.getJSONObject(which).getInt("id");
                                    Log.d("MainActivity", "Test: RadResponder eventID " + eventID.toString());

                                    // Stored under RADRESPONDER_EVENTID, the same key that the
                                    // preference listener writes.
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

                // The reminder dialog is built every time but shown only while
                // skipRadResponderMessage is false; ticking the box and pressing OK stores true
                // and hides it from then on.
                LayoutInflater factory = LayoutInflater.from(this);
                final View checkbox = factory.inflate(R.layout.checkbox, null);
                CheckBox skip = checkbox.findViewById(R.id.skip);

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

                SharedPreferences prefs = getSharedPreferences("Saved_Settings", MODE_PRIVATE);
                boolean skipMessage = prefs.getBoolean("skipRadResponderMessage", false);

                AlertDialog alert = popup.create();
                if (!skipMessage) {
                    alert.show();
                }
                break;

            case 2:
                // Back from the location settings screen: the location service is started whatever
                // the user did there, and a pending sharing request turns SHARE_DATA on.
                Intent serviceIntent = new Intent(this, LocationService.class);
                startService(serviceIntent);
                if (pendingRequestFlag) {
                    saveBooleanSetting("SHARE_DATA", true);
                    pendingRequestFlag = false;
                }
                locationSettingsOpened = false;
                break;

            case 43:
                // A chosen document Uri is handed to FileIOScoped; any other result sets
                // resultPending. The location service is started in both cases.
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

            case 0:
                // Back from FwUpdateActivity: the dialog text changes and the link is dropped
                // without leaving the current screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(getString(R.string.prompt_updating));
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
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: instance must be set before anything can reach the static callbacks,
     * bleController must exist before its receivers are registered below and before onResume runs,
     * and deviceMap must exist before any scan result arrives.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = MainActivity.this;

        Log.d("MainActivity", "Test: Creating notification helper");
        notificationHelper = new NotificationHelper(this);


        uiHandler = new Handler();
        new Handler();

        // Checked first so the same activity is not added twice; onDestroy removes it again.
        if (!settings.listeners.contains(this)) {
            settings.listeners.add(MainActivity.this);
        }
        settings.loadAllSettings();

        bleController = new BleController();
        bleController.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bleController.bluetoothManager.getAdapter();
        bleController.service = new BluetoothLeService();

        deviceMap = new HashMap<>();

        // permitAll lifts the StrictMode thread checks for the UI thread, so blocking work done in
        // UI callbacks, such as fetching events in onActivityResult, is not flagged.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        radResponderClient = new RadResponderClient(getApplicationContext(), getResources().getString(R.string.rr_client_id), getResources().getString(R.string.rr_client_secret));

        setContentView(R.layout.main);

        toolbar = findViewById(R.id.toolbar);

        getDelegate().setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawerLayout);

        navigationView = findViewById(R.id.drawer);
        navigationView.setNavigationItemSelectedListener(new NavigationListener(MainActivity.this));
        drawerToggle = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);

        // startupPending makes the Bluetooth and service setup run only once per process; each
        // new activity binds the service and registers its receivers again.
        boolean startup = bleState.startupPending;
        if(bleState.startupPending){
            applyScreenTimeout();
            // Without a Bluetooth adapter the activity finishes after the toast; an adapter that
            // is off is switched on directly.
            if (bluetoothAdapter == null) {
                Toast.makeText(MainActivity.this, getString(R.string.prompt_bluetoothrequired), Toast.LENGTH_LONG).show();
                finish();
            } else if (!bluetoothAdapter.isEnabled()) {
                // Request Bluetooth enable
                bluetoothAdapter.enable();
            }
            bleState.startupPending = false;
            //-----------[Service: Bluetooth]-CTon
            Log.d("MainActivity", "listening CT007 ---- [CheckifCT007mode] :  "+appSettings.ct007DetectorMode);
            // Runs only when ct007DetectorMode is on and bleState.ct007Started is not set:
            // ProtocolService is restarted with FORCE_RESTART and BluetoothService is restarted
            // with the LISTEN command.
            if (appSettings.ct007DetectorMode && !bleState.ct007Started){
                Log.d("MainActivity", "listening CT007 ----  turn on --bt ");
                stopService(new Intent(MainActivity.this, ProtocolService.class));
                Intent protocolIntent = new Intent(MainActivity.this, ProtocolService.class);
                Bundle dataBundle = new Bundle();
                dataBundle.putSerializable("commandKey", ProtocolService.Command.FORCE_RESTART);
                protocolIntent.putExtras(dataBundle);
                startService(protocolIntent);

                stopService(new Intent(MainActivity.this, BluetoothService.class));

                //listen
                Log.d("MainActivity", "listening 0000000000000000");
                Intent listenIntent = new Intent(this, BluetoothService.class);
                Bundle listenBundle = new Bundle();
                listenBundle.putSerializable("commandKey", BluetoothService.ServiceCommand.LISTEN);
                listenIntent.putExtras(listenBundle);
                startService(listenIntent);

            }
            //-----------[Service: Blueooth] CTon
        }

            // From here on the code runs for every new activity: it binds BluetoothLeService and
            // registers gattReceiver and dataReceiver, which onDestroy takes off again.
            serviceConnection = new BluetoothServiceConnection(MainActivity.this);

            //-----------[Service: Blueooth] Default
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            startService(gattServiceIntent);
            // Starting the service before binding keeps it running after this activity unbinds in
            // onDestroy.
            boolean success = this.bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            if (!success) {
                Log.d("MainActivity", "Unable to bind BluetoothLeService");
            }

            BroadcastReceiver serviceReceiver = bleController.gattReceiver;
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

        // Uses the value captured before startupPending was cleared, so TimerService is restarted
        // only by the first activity of the process.
        if (startup) {
            //-----------[Service: TimerService] START ------CTon
            stopService(new Intent(MainActivity.this, TimerService.class));
            Intent timerIntent = new Intent(MainActivity.this, TimerService.class);
            startService(timerIntent);
            //-----------[Service: TimerService] ------CTon
        }


        // The scan screen appears only when the location check passes. When a permission request
        // was needed, lastMode holds this item and onRequestPermissionsResult shows it once
        // permission is granted.
        if (checkLocationPermissions(R.id.external_detector, false)) {
            this.showFragment(R.id.external_detector, true);
        }

        // Applies the stored sharing choice, which may itself open permission dialogs.
        applySharingPreference();

    }


    /**
     * Undoes the receiver registrations of onCreate and the service binding; each call is wrapped
     * because a receiver may not be registered. With sessionState 0 the whole process is killed,
     * which also discards all the static state.
     */
    @Override
    public void onDestroy() {
        Log.d("MainActivity", "DESTROY CALLED!");
        settings.listeners.remove(this);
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
                unregisterReceiver(bleController.gattReceiver);
            } catch (Exception e) {
            }
        }

        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        }

        detectorFragment = null;
        snifferFragment = null;
        timerFragment = null;
        radonGraphFragment = null;
        thoronFragment = null;

        // A sessionState of 0 is treated as no running session, as in onBackPressed; then closing
        // the activity ends the process.
        if (bleState.sessionState == 0) {
            Log.d("MainActivity", "User closed application");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers the preference listener and the state, connection and UI receivers, and rebuilds
     * the SoundManager pool. onPause removes all of these except the connection receiver.
     */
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
        // bleController must be set before onResume runs, or this line throws. It stays registered
        // while paused (reconnects, the update), so the one of an earlier resume is taken off first.
        try {
            unregisterReceiver(bleController.connectionReceiver);
        } catch (Exception e) {
        }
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
        registerReceiver(updateUIReceiver, messageFilter);

        // Set up the sound manager and load the click sound
        synchronized (SoundManager.class) {
            if (SoundManager.instance == null) {
                SoundManager.instance = new SoundManager();
            }
        }
        SoundManager.context = getApplicationContext();
        // The previous pool is released before each resume builds a new one, so repeated resumes
        // do not keep old pools.
        if (SoundManager.soundPool != null) {
            SoundManager.soundPool.release();
        }
        // Up to 8 streams at once; the click sound is loaded and stored under key 1 of soundIds.
        SoundManager.soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        SoundManager.soundIds = new HashMap<>();
        SoundManager.audioManager = (AudioManager) SoundManager.context.getSystemService(AUDIO_SERVICE);
        SoundManager.soundIds.put(1, SoundManager.soundPool.load(SoundManager.context, R.raw.geiger, 1));
        super.onResume();
    }

    /** Check to ensure that the app has the storage permission. */
    public boolean checkFilePermissions(int modeId, boolean send) {
        Log.d("MainActivity", "Test: Checking file permissions");

        // The permission is only checked at runtime from Android 6.0 (API level 23). Once it is
        // granted, storagePermissionGranted is set and later calls return true without checking
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !storagePermissionGranted) {
            // Denied: the mode and the sharing flag are remembered so onRequestPermissionsResult
            // can finish the action later; StoragePermissionListener handles the OK button, and
            // false tells the caller to stop for now.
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
                storagePermissionGranted = true;
            }
        }
        return true;
    }

    /** Check to ensure that the user has granted the location permissions. */
    public boolean checkLocationPermissions(int modeId, boolean send) {
        // Returns true only when the caller may go on now. Below Android 6.0 it always returns
        // true and starts the location service if a provider is on. From 6.0, holding either
        // location permission passes; without one a dialog is shown and the request remembered,
        // and with one but location off the user is sent to settings.
        Log.d("MainActivity", "Test: Checking location permissions");

        if (!locationGranted) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                if (isLocationEnabled()) {
                    Log.d("MainActivity", "Test: Starting location service");
                    startService(new Intent(this, LocationService.class));
                    locationGranted = true;
                }
                return true;
            }

            // Fails only when both the fine and the coarse permission are missing.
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
                    requestLocationService();
                    return false;
                }

            }

        }
        return true;
    }

    /** Stops all services, resets the shared state and closes the app. */
    public void resetApp() {
        // Used when the app is closed from the drawer, by back at the last screen, or when it is
        // left while idle. Errors from the disconnect are ignored so the services are stopped
        // regardless. The state fields are reset because bleState outlives the activity for as
        // long as the process lives.
        try {
            disconnectDevice(false);
            bleController.service.waitIdle(1000);
        } catch (Exception ignored) {

        }
        stopService(new Intent(this, BluetoothService.class));
        stopService(new Intent(this, ProtocolService.class));
        stopService(new Intent(this, TimerService.class));
        stopService(new Intent(this, LocationService.class));
        stopService(new Intent(this, ToneService.class));
        stopService(new Intent(this, BluetoothLeService.class));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();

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

        if (bleController.service.commOutputCharacteristic != null) {
            String chunk = "";
            boolean finalLine = false;
            boolean writeOk = false;
            // Each pass sends one chunk. The loop ends on the first failed write, or returns from
            // the top on the pass after the final chunk was sent.
            do {
                if (message.length() <= 0 && finalLine) {
                    Log.d("MainActivity", "Test: Console log success: " + writeOk);
                    return writeOk;
                }
                int length = message.length();

                // Chunking for a 25-character message: 20 characters, then the last 5 plus the
                // line separator. A message of exactly 20 or 40 characters is sent in full chunks
                // followed by a chunk holding only the separator, so every command ends with one
                // separator; an empty message sends just the separator.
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
                // Encoded with the platform default charset; the limit of 20 counts characters,
                // not bytes.
                byte[] data = chunk.getBytes();
                try {
                    bleController.service.waitIdle(500);
                    BluetoothLeService service = bleController.service;
                    BluetoothGattCharacteristic characteristic = BluetoothLeService.commOutputCharacteristic;
                    // A failed GATT check counts as a failed write and ends the loop.
                    if (!service.checkGatt()) {
                        writeOk = false;
                    } else {
                        // service.busy is raised before the write is issued, and the write result
                        // decides whether the loop goes on.
                        if (characteristic.setValue(data)) {
                            service.busy = true;
                        }
                        writeOk = service.bluetoothGatt.writeCharacteristic(characteristic);
                        Log.d("BluetoothLeService", "Test: BLE write status: " + writeOk);
                    }
                    bleController.service.waitIdle(500);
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

    /**
     * Starts a GATT connection to address and reports the outcome only through state:
     * connectInProgress, connectStage 1 when the attempt cannot start, and on success the connect
     * broadcast that connectionReceiver turns into stage 2.
     */
    public void connectDevice(String address) {
        // Set before connecting so connectionReceiver treats a disconnect during the attempt as a
        // failed attempt rather than a dropped link.
        connectAttempting = true;
        boolean connectOk = false;
        stopScanIfActive();
        // Nothing happens unless registrationCount is above zero. A connected device is only
        // disconnected here, and any other state besides disconnected is left alone.
        if (registrationCount > 0) {
            // The state is read for the static device while the connection goes to address; both
            // are set by the same list click.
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
                        // connectGatt is called only while the service's own manager still reports
                        // the device as disconnected; autoConnect false asks for a direct
                        // connection.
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
                    // On success ProtocolService is restarted with FORCE_RESTART, mode 3 is set
                    // and broadcast, and the detector name and address are saved in settings.
                    if (connectOk) {
                        stopService(new Intent(this, ProtocolService.class));
                        Intent killMsg = new Intent(this, ProtocolService.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("commandKey", ProtocolService.Command.FORCE_RESTART);
                        killMsg.putExtras(extras);
                        startService(killMsg);
                        bleState.mode = 3;
                        sendBroadcast(new Intent("PROTOCOL_SERVICE_MODE_CHANGED_gammaGuard"));
                        settings.saveString("DETECTOR_NAME", device.getName());
                        settings.saveString("DETECTOR_ADDRESS", device.getAddress());
                        Log.d("MainActivity", Integer.toString(bleState.mode));
                        Log.d("MainActivity", "Connection succeed.");

                    } else {
                        Log.d("MainActivity", "Test: Failed to start connecting");
                        // Stage 1 ends ConnectTask's 30 s wait at once and fails the attempt.
                        connectStage = 1;
                    }
                    break;
                default:
                    Log.d("MainActivity", "Device busy (connecting/disconnecting)");
                    break;
            }
        }
    }

    /**
     * Stops logging, resets the measurement controller and drops the GATT link to device. With
     * fromDrawer it also forgets the tab fragments and returns to the scan screen, which starts a
     * new scan; with false the current screen stays, as needed during reconnects and updates.
     */
    public void disconnectDevice(boolean fromDrawer) {
        bleState.logging = false;
        if (paused) { // Clear possible scanning processes
            stopScanIfActive();
        }

        // If a session was logging, it is terminated
        MeasurementState.controller.reset();

        alertShown = false;

        if (device != null) { // No BLE detector was chosen in CT007 mode
            bleController.service.disconnect(device.getAddress());
        }
        // connected is cleared at once, before the disconnect broadcast arrives.
        bleState.connected = false;
        bleState.graphCreated = false;

        if (fromDrawer) { // Remove all session related data/screens
            detectorFragment = null;
            snifferFragment = null;
            timerFragment = null;
            radonGraphFragment = null;
            thoronFragment = null;
            showFragment(R.id.external_detector, false);
        }
    }

    /**
     * Swaps the frame content for a drawer item and, when the item has a screen, updates history,
     * the checked drawer item and the title. Items without a fragment, such as sharing the log or
     * closing, run their action and leave history untouched.
     */
    public void showFragment(int menuId, boolean addToHistory) {
        String title = "";
        Fragment fragment = null;
        if (menuId == R.id.external_detector) {

            // Not connected: always a new fragment, so its onViewCreated clears the device list
            // and starts a fresh scan.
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

            if (archiveIndex == -1) {
                fragment = new GraphListFragment(MainActivity.this);
                archiveListFragment = (GraphListFragment) fragment;
            } else {
                fragment = new GraphFragment();
                archiveDetailFragment = (GraphFragment) fragment;
                archiveDetailFragment.setDataSetId(archiveIndex);
                // Reset so the next archive visit shows the list again.
                archiveIndex = -1;
            }
            title = getString(R.string.drawer_archive);

        } else if (menuId == R.id.external_sendEmails) { // Share the data log file

            if (checkFilePermissions(R.id.external_sendEmails, false)) {

                // The file path is fixed; FileProvider must be set up with this authority and a
                // path that covers the file, or getUriForFile throws.
                String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Radon Sniffer";
                File logFile = new File(logFilePath + "/dataLog-CT007R.csv");

                Uri fileUri = FileProvider.getUriForFile(this,
                        "nu.obtalix.RadonSniffer.nu.eic.RadonSniffer.provider", logFile);
                Log.d("MainActivity", "Test: File uri = " + logFile.toString());

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CT007R Logging Data");
                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.external_sendfile)));

            }
        } else if (menuId == R.id.close) {
            resetApp();
        }

        if (fragment != null) {
            // commitAllowingStateLoss lets the swap run after the activity state was saved, as can
            // happen when worker threads call in through runOnUiThread; such a change may be lost
            // if the activity is recreated.
            getFragmentManager().beginTransaction().replace(R.id.frame, fragment).commitAllowingStateLoss();
            if (addToHistory) {
                // Pushed only for forward navigation; onBackPressed passes false so returning to a
                // screen does not push it again.
                navigationHistory.push(menuId);
            }
            navigationView.setCheckedItem(menuId);
            setTitle(title);
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Receives measurement broadcasts from the timer service and updates the visible views.
     */
    public BroadcastReceiver updateUIReceiver = new BroadcastReceiver() {
        @SuppressLint("DefaultLocale")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A missing key or parse error in the JSON ends the whole update for this broadcast:
            // the remaining views keep their old values and the error is logged.
            try {
                JSONObject json;
                // Outside dose mode the toolbar is reset to light gray on every broadcast; in dose
                // mode the data branch paints it green.
                if (!bleState.doseMode)
                    toolbar.setBackgroundColor(0xfff5f5f5);

                switch (action) {
                    case "TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard":
                        String msg = intent.getStringExtra("msg");

                        json = new JSONObject(msg);
                        if (bleState.doseMode) {
                            if (!Double.valueOf(json.getDouble("uSvDose")).isNaN()) {
                                json.getDouble("uSvDose");
                            }
                            toolbar.setBackgroundColor(0xff00ff00);
                        }

                        //主界面的每次监测结果更新
                        if (snifferFragment != null) {
                            // Read with getInt outside any NaN check, so the count must be present
                            // and numeric.
                            Integer counts = json.getInt("comingCounts");
                            // A NaN average is shown as 0 rather than as the text NaN; the same
                            // rule applies to every average below.
                            Double avg1 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg1")).isNaN())
                                avg1 = json.getDouble("avg1");
                            Double avg10 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg10")).isNaN())
                                avg10 = json.getDouble("avg10");
                            Double avg2 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg2")).isNaN())
                                avg2 = json.getDouble("avg2");
                            Double avg20 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg20")).isNaN())
                                avg20 = json.getDouble("avg20");
                            Double total = 0.0;
                            if (!Double.valueOf(json.getDouble("accumulatedAvg")).isNaN())
                                total = json.getDouble("accumulatedAvg");
                            Double avg30 = 0.0;
                            if (!Double.valueOf(json.getDouble("avg30")).isNaN())
                                avg30 = json.getDouble("avg30");
                            //更新时间、数据等参数

                            snifferFragment.percentView.setText(String.format("%.0f",bleState.percentage) + "%");
                            snifferFragment.countView.setText(String.valueOf(counts));
                            // Smart mode shows avg1, avg2 and the accumulated average, normal mode
                            // shows avg10, avg20 and avg30. Both take their format strings from
                            // the same message.
                            if(bleState.smartMode){
                                if(bleState.units==0){
                                    snifferFragment.unitGroup.check(R.id.radioBqmButton);
                                    snifferFragment.unitView1.setText("Bq/m3");
                                    snifferFragment.unitView2.setText("Bq/m3");
                                    snifferFragment.unitView3.setText("Bq/m3");
                                    snifferFragment.value1View.setText(String.format(json.getString("BqmFormat"),avg1));
                                    snifferFragment.value2View.setText(String.format(json.getString("BqmFormat"),avg2));
                                    snifferFragment.value3View.setText(String.format(json.getString("BqmFormat"),total));

                                }else{
                                    snifferFragment.unitGroup.check(R.id.radioCpiButton);
                                    snifferFragment.unitView1.setText("pCi/L");
                                    snifferFragment.unitView2.setText("pCi/L");
                                    snifferFragment.unitView3.setText("pCi/L");
                                    // pCi/L is Bq/m3 divided by 37, so 370 Bq/m3 is shown as 10
                                    // pCi/L.
                                    snifferFragment.value1View.setText(String.format(json.getString("pCiFormat"),avg1/37));
                                    snifferFragment.value2View.setText(String.format(json.getString("pCiFormat"),avg2/37));
                                    snifferFragment.value3View.setText(String.format(json.getString("pCiFormat"),total/37));
                                }
                            }else {
                                if (bleState.units == 0) {
                                    snifferFragment.unitGroup.check(R.id.radioBqmButton);
                                    snifferFragment.unitView1.setText("Bq/m3");
                                    snifferFragment.unitView2.setText("Bq/m3");
                                    snifferFragment.unitView3.setText("Bq/m3");
                                    snifferFragment.value1View.setText(String.format(json.getString("BqmFormat"), avg10));
                                    snifferFragment.value2View.setText(String.format(json.getString("BqmFormat"), avg20));
                                    snifferFragment.value3View.setText(String.format(json.getString("BqmFormat"), avg30));
                                } else {
                                    snifferFragment.unitGroup.check(R.id.radioCpiButton);
                                    snifferFragment.unitView1.setText("pCi/L");
                                    snifferFragment.unitView2.setText("pCi/L");
                                    snifferFragment.unitView3.setText("pCi/L");
                                    snifferFragment.value1View.setText(String.format(json.getString("pCiFormat"), avg10 / 37));
                                    snifferFragment.value2View.setText(String.format(json.getString("pCiFormat"), avg20 / 37));
                                    snifferFragment.value3View.setText(String.format(json.getString("pCiFormat"), avg30 / 37));
                                }
                            }
                        }
                        if (timerFragment != null) {
                            Double counts = 0.0;
                            if (!Double.valueOf(json.getDouble("comingCounts")).isNaN())
                                counts = json.getDouble("comingCounts");

                            // totalCounts is taken on every update. A timerFragment.state of 1
                            // asks for a reset, which zeroes the total once and returns state to
                            // 0.
                            bleState.totalCount = json.getDouble("totalCounts");
                            if (timerFragment.state == 1) {
                                bleState.totalCount = 0.0;
                                timerFragment.state = 0;
                            }

                            timerFragment.countView.setText(String.format("%.0f", counts));
                            timerFragment.totalView.setText(String.format("%.0f", bleState.totalCount));
                            timerFragment.percentView.setText(String.format("%.0f", bleState.percentage) + "%");
                        }
                        if (radonGraphFragment != null) {
                            // New points are pulled first, then the unit radio button follows
                            // bleState.units and the measurement labels are refreshed.
                            radonGraphFragment.refreshData();

                            RadonGraphFragment curView = radonGraphFragment;
                            int type = bleState.units;

                            if (type == 0) {
                                curView.radioGroup1.check(R.id.radioButtonBq1);
                            } else if (type == 1) {
                                curView.radioGroup1.check(R.id.radioButtonpCi1);
                            }
                            MeasurementState.controller.updateLabels();
                        }

                        if (thoronFragment != null) {
                            // The button text follows MeasurementState.running on every update.
                            if (!MeasurementState.running) {
                                thoronFragment.startButton.setText("START SEQUENCE");
                            } else {
                                thoronFragment.startButton.setText("ABORT SEQUENCE");
                            }
                            thoronFragment.setUnitType(bleState.units);
                        }

                        if (debugFragment != null) {
                            // Each nuclide value falls back to 0 when it is NaN.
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
                            debugFragment.updateValues(dRn, dRaA, dRaB, dRaC, dThB, dThC);

                        }

                        // Reloads the archive chart when a GraphFragment instance exists.
                        if (GraphFragment.Companion.getInstance() != null) {
                            GraphFragment.Companion.getInstance().reloadChart();
                        }

                        // Read the battery level every 60th update while in dose mode
                        if (bleState.doseMode) {
                            // Trace: counter reaches 60 after the 60th update, so the 61st reads
                            // the battery and restarts the count at 1, and every 60th update after
                            // that reads again. Leaving dose mode sets it back to 0.
                            if (counter >= 60) {
                                readBatteryLevel(MainActivity.this);
                                counter = 0;
                            }
                            counter++;
                        } else {
                            counter = 0;
                        }
                        break;
                    // These actions are received but only end the call.
                    case "TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI":
                        return;
                    case "TIMER_SERVICE_SEND_ALARM_STATUS_TO_UI":
                        return;
                    case "BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard": {
                        return;
                    }
                }
            } catch (Exception e) {
                Log.d("MainActivity","updateUIReciever failed to deal with action: " + action + ". " + e.getMessage());
            }
        }
    };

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
            stopScanIfActive();

            Log.d("MainActivity", "Test: Running BLE connect task");
            try {
                // Waits 8 s after SetUnitTask's reboot and 4 s otherwise; the flag is then cleared
                // so the next reconnect uses the short delay.
                if (bleState.extendedDelay) {
                    Thread.sleep(8000);
                } else {
                    Thread.sleep(4000);
                }

                bleState.extendedDelay = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("MainActivity", "Test: Reconnecting to: " + device.getAddress());

                    // Status 3 is reset to 0 after reapplying the screen timeout, so the new
                    // ConnectTask takes the normal path instead of the update path.
                    if (bleState.status == 3) {
                        applyScreenTimeout();

                        bleState.status = 0;
                    }

                    // A reconnect starts a fresh retry budget; ConnectTask is started on a new
                    // thread because it blocks for many seconds.
                    reconnectCount = 0;

                    new Thread(new ConnectTask()).start();
                }
            });
        }
    }

    // Static accessors used by the nested classes

    public static boolean getAwaitingReply(MainActivity activity) {
        return activity.awaitingReply;
    }

    public static boolean setAwaitingReply(MainActivity activity, boolean value) {
        activity.awaitingReply = value;
        return value;
    }

    public static int getConnectStage() {
        return connectStage;
    }

    public static boolean replyFailed(MainActivity activity) {
        return activity.responseFailed;
    }

    public static String getLastStatusMessage(MainActivity activity) {
        return activity.lastStatusMessage;
    }

    /**
     * Starts or stops a BLE scan with the shared scan callback.
     */
    public static boolean scanLeDevice(boolean enable) {
        // The static scanCallback is used for both start and stop, so the stop ends the scan
        // started here. getBluetoothLeScanner returns null while Bluetooth is off;
        // DetectorFragment checks isEnabled before starting. Returns the new value of scanning.
        Log.d("MainActivity", "Test: Using new BLE scan API");
        BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
        if (enable) {
            scanning = true;
            bluetoothLeScanner.startScan(scanCallback);
        } else {
            scanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
        }
        return scanning;
    }

    public static int setConnectStage(int code) {
        connectStage = code;
        return code;
    }

    public static String getModelLetter(MainActivity activity) {
        return activity.modelLetter;
    }

    public static String setModelLetter(MainActivity activity, String letter) {
        activity.modelLetter = letter;
        return letter;
    }

    public static boolean setConnectAttempting(boolean value) {
        connectAttempting = value;
        return value;
    }

    /**
     * A stop is sent only to a running scan; the flag is cleared either way.
     */
    public static void stopScanIfActive() {
        if (scanning) {
            scanLeDevice(false);
        }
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

    /**
     * Post-increment: returns the count before adding one, so a count of 2 returns 2 and leaves 3.
     */
    public static int incrementReconnectCount() {
        return reconnectCount++;
    }

    public static boolean checkReady(MainActivity activity, String ignored) {
        return activity.hasCommCharacteristic();
    }

    /**
     * Blocks like sendCommandRetrying, for up to about 3 s when waiting for a reply.
     */
    public static boolean requestCommand(MainActivity activity, String command, boolean waitForReply, String expectedResponse) {
        return activity.sendCommandRetrying(command, waitForReply, expectedResponse);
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

    public static boolean getNumberDialogShown(MainActivity activity) {
        return activity.numberDialogShown;
    }

    public static boolean setNumberDialogShown(MainActivity activity, boolean value) {
        activity.numberDialogShown = value;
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

    public static BluetoothDevice getConnectedDevice() {
        return device;
    }

    public static String getNameListing(MainActivity activity) {
        return activity.nameListing;
    }

    public static String setNameListing(MainActivity activity, String value) {
        activity.nameListing = value;
        return value;
    }

    public static String getDetectorNumber(MainActivity activity) {
        return activity.detectorNumber;
    }

    public static String setDetectorNumber(MainActivity activity, String value) {
        activity.detectorNumber = value;
        return value;
    }

    public static String getDeviceStateMessage(MainActivity activity) {
        return activity.deviceStateMessage;
    }

    public static String setDeviceStateMessage(MainActivity activity, String value) {
        activity.deviceStateMessage = value;
        return value;
    }

    public static boolean getIncompatibleVersion(MainActivity activity) {
        return activity.incompatibleVersion;
    }

    public static boolean setIncompatibleVersion(MainActivity activity, boolean value) {
        activity.incompatibleVersion = value;
        return value;
    }

    public static boolean getNumberAccepted(MainActivity activity) {
        return activity.numberAccepted;
    }

    public static boolean setNumberAccepted(MainActivity activity, boolean value) {
        activity.numberAccepted = value;
        return value;
    }

    /**
     * Whether the address is one of the four configured detectors.
     */
    public static boolean isKnownDetector(String address) {
        // Exact, case-sensitive match against the four stored slots, so an address stored in other
        // letter case is not recognized.
        return address.equals(settings.detector1) || address.equals(settings.detector2)
                || address.equals(settings.detector3) || address.equals(settings.detector4);
    }

    /**
     * Whether the given permission was granted in a permission request result.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        // The first entry naming the permission decides, and a permission absent from the result
        // counts as not granted. For [COARSE, FINE] with [GRANTED, DENIED], asking for FINE gives
        // false.
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                // Any grant result other than PERMISSION_GRANTED is treated as denied.
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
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
                // Set before leaving so onUserLeaveHint does not reset the app; the result for
                // request code 2 clears it.
                MainActivity.this.locationSettingsOpened = true;
                instance.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 2);
            }
        });
        builder.create().show();
    }

    /**
     * Tabs for the live-graph layout: sniffer, timer and graph, then thoron and debug when
     * enabled. The fragments live in MainActivity's static fields, so getItem reuses them across
     * adapters and updateUIReceiver can reach them.
     */
    public class ExtendedTabAdapter extends FragmentPagerAdapter {
        /**
         * Stays equal to tabTitles.size(), since the constructor grows both together.
         */
        public int tabCount = 3;

        public ArrayList<String> tabTitles = new ArrayList<String>(Arrays.asList(new String[]{"Sniffer", "Timer", "Graph"}));

        public ExtendedTabAdapter(FragmentManager fm, Context context, boolean showThoron, boolean showDebug) {
            super(fm);

            if (showThoron) {
                tabCount++;
                tabTitles.add("Thoron");
            }

            if (showDebug) {
                tabCount++;
                tabTitles.add("Debug");
            }

        }

        /**
         * Tab count; this must match the length of tabTitles or getPageTitle() would index past the list.
         */
        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (snifferFragment == null) {
                        snifferFragment = new app.graph.SnifferTabFragment();
                    }
                    return snifferFragment;
                case 1:
                    if (timerFragment == null) {
                        timerFragment = new app.graph.TimerTabFragment();
                    }
                    return timerFragment;
                case 2:
                    if (radonGraphFragment == null) {
                        radonGraphFragment = new app.graph.RadonGraphFragment();
                    }
                    return radonGraphFragment;
                case 3:
                    // Position 3 is thoron when that tab is enabled and debug otherwise; position
                    // 4 exists only when both are enabled and is then debug.
                    if (tabTitles.get(3).equals("Thoron")) {
                        Log.i("MainActivity", "XYZ TEST123");

                        if (thoronFragment == null)
                            thoronFragment = new app.graph.ThoronTabFragment();

                        return thoronFragment;
                    } else {
                        Log.i("MainActivity", "XYZ AAAAA");

                        if (debugFragment == null)
                            debugFragment = new DebugTabFragment();

                        return debugFragment;
                    }
                case 4:
                    Log.i("MainActivity", "XYZ BBBBB");

                    if (debugFragment == null)
                        debugFragment = new DebugTabFragment();

                    return debugFragment;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    /**
     * Same scheme as ExtendedTabAdapter without the graph tab, so thoron or debug start at
     * position 2.
     */
    public class BasicTabAdapter extends FragmentPagerAdapter {
        public int tabCount = 2;

        public ArrayList<String> tabTitles = new ArrayList<String>(Arrays.asList(new String[]{"Sniffer", "Timer"}));

        public BasicTabAdapter(FragmentManager fm, Context context, boolean showThoron, boolean showDebug) {
            super(fm);

            if (showThoron) {
                tabCount++;
                tabTitles.add("Thoron");
            }

            if (showDebug) {
                tabCount++;
                tabTitles.add("Debug");
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (snifferFragment == null) {
                        snifferFragment = new app.graph.SnifferTabFragment();
                    }
                    return snifferFragment;
                case 1:
                    if (timerFragment == null) {
                        timerFragment = new app.graph.TimerTabFragment();
                    }
                    return timerFragment;
                case 2: {
                    if (tabTitles.get(2).equals("Thoron")) {
                        if (thoronFragment == null)
                            thoronFragment = new app.graph.ThoronTabFragment();

                        return thoronFragment;
                    } else {
                        if (debugFragment == null)
                            debugFragment = new DebugTabFragment();

                        return debugFragment;
                    }
                }
                case 3:
                    if (debugFragment == null)
                        debugFragment = new DebugTabFragment();

                    return debugFragment;
            }

            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    /**
     * Settings screen built from external_preferences. The secure part is added at creation when
     * secureUnlocked is already set, and otherwise after the right password is typed into the
     * dialog opened by the pref_secure_settings item.
     */
    public static class ExternalPreferenceFragment extends PreferenceFragment {
        public DetectorSettings settings = DetectorSettings.INSTANCE;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            boolean isUnlocked = secureUnlocked;

            addPreferencesFromResource(R.xml.external_preferences);
            // Summaries are filled right after the base XML is loaded, because the detector keys
            // are looked up from it.
            updateDetectorSummaries();

            if (isUnlocked) {
                addPreferencesFromResource(R.xml.external_secure_preferences);
            } else {
                Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final String key = preference.getKey();

                        // Ask for password before showing the secure settings
                        if (key.equals("pref_secure_settings") && !secureUnlocked) {
                            View view = LayoutInflater.from(getActivity()).inflate(R.layout.passwordbox, null);
                            final EditText passwordField = view.findViewById(R.id.textPassword);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setView(view);
                            builder.setTitle(getString(R.string.prompt_attention));
                            builder.setMessage(getString(R.string.prompt_passwordsettings));

                            builder.setPositiveButton(getString(R.string.prompt_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String password = passwordField.getText().toString().trim();

                                    Log.d("MainActivity", "Test: Entered password");

                                    // Compared against the trimmed input. A correct entry adds the
                                    // secure preferences to this screen at once and unlocks them
                                    // for the rest of the process.
                                    if (password.equals(settings.password)) {
                                        Log.d("MainActivity", "Test: Password correct");
                                        Toast.makeText(getActivity(), getString(R.string.prompt_passwordcorrect), Toast.LENGTH_SHORT).show();
                                        addPreferencesFromResource(R.xml.external_secure_preferences);
                                        secureUnlocked = true;
                                    } else {
                                        Log.d("MainActivity", "Test: Password incorrect");
                                        Toast.makeText(getActivity(), getString(R.string.prompt_passwordincorrect), Toast.LENGTH_SHORT).show();
                                        secureUnlocked = false;
                                    }
                                }
                            });

                            builder.setNegativeButton(getString(R.string.prompt_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });

                            builder.create().show();
                        }

                        // false lets the item's default click handling continue.
                        return false;
                    }
                };

                Preference secureSettings = findPreference("pref_secure_settings");
                // Called without a null check, so external_preferences must contain the
                // pref_secure_settings key.
                secureSettings.setOnPreferenceClickListener(listener);
            }
        }

        /**
         * Shows the stored address of each detector slot. If a lookup fails, for example before
         * the screen is ready, the exception is logged and the remaining slots are skipped.
         */
        public void updateDetectorSummaries() {
            try {
                Log.d("MainActivity", "Test: Updating detector summaries.");

                Preference detector1 = findPreference("pref_key_detector1");
                detector1.setSummary(settings.detector1);

                Preference detector2 = findPreference("pref_key_detector2");
                detector2.setSummary(settings.detector2);

                Preference detector3 = findPreference("pref_key_detector3");
                detector3.setSummary(settings.detector3);

                Preference detector4 = findPreference("pref_key_detector4");
                detector4.setSummary(settings.detector4);
            } catch (Exception e) {
                Log.d("MainActivity", "Test: Failed to update detector summaries");
            }

        }
    }

    /**
     * Integer setting write through DetectorSettings; UNIT_CHOICE is also logged.
     */
    public void saveSetting(String key, int value) {
        if (key.equals("UNIT_CHOICE")) {
            Log.d("MainActivity", "Saving unit choice: " + String.valueOf(value));
        }

        settings.saveInt(key, value);
    }

    /**
     * Send a console command. When waiting for a reply, try up to 3 times
     * until one is received.
     */
    public boolean sendConsoleCommand(String command, boolean wait) {
        return sendCommandRetrying(command, wait, "");
    }

    /**
     * When waiting, this makes up to 3 attempts (sendAttempts counts them). Each attempt polls every
     * 10 ms for up to 100 polls, which is about 1 s. An attempt succeeds only when awaitingReply is
     * cleared during that wait. This blocks the calling thread for up to about 3 s, so it must not
     * be called on the UI thread.
     */
    public final boolean sendCommandRetrying(String command, boolean doWaitForReply, String expectedResponse) {
        Log.d("MainActivity", "Test: Send console: " + command);
        boolean success = false;

        // sendAttempts and lastStatusMessage are reset for each call and read as the outcome of this
        // call.
        sendAttempts = 0;
        lastStatusMessage = "";

        if (doWaitForReply) {
            awaitingReply = true;
            expectedReply = expectedResponse;

            // Trace with no reply: each attempt writes, waits about 1 s and counts a failure.
            // After the third, sendAttempts is 3, the loop ends and false is returned with
            // awaitingReply still true.
            while (awaitingReply && sendAttempts < 3) {
                success = false;

                // A failed write counts as a failed attempt without any wait.
                if (writeConsoleText(command)) {
                    int count = 0;

                    while (awaitingReply && count < 100) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }

                        count++;
                    }

                    if (!awaitingReply) {
                        success = true;
                    }
                }

                if (!success) {
                    // Retry
                    lastStatusMessage = "";
                    sendAttempts++;
                }
            }

        } else {
            // Without waiting, any earlier wait state is cleared and success is just the write
            // result.
            awaitingReply = false;
            expectedReply = "";
            success = writeConsoleText(command);
        }

        return success;
    }

    /**
     * Turning sharing on needs location permission first and then storage. A failing check may
     * show a dialog and leaves shareData off, with pendingRequestFlag set so a later grant turns
     * SHARE_DATA back on. When both pass, the location service is restarted and the sharing start
     * time recorded; exportToCSV always follows the final shareData.
     */
    public void setDataSharing(boolean shareData) {
        if (shareData && !checkLocationPermissions(0, true)) {
            stopService(new Intent(this, LocationService.class));
            settings.shareData = false;
        } else if (shareData && !checkFilePermissions(0, true)) {
            settings.shareData = false;
        } else if (shareData) {
            stopService(new Intent(this, LocationService.class));
            startService(new Intent(this, LocationService.class));
            bleState.sharingStartTime = Calendar.getInstance();
            settings.shareData = true;
        } else if (!shareData) {
            settings.shareData = false;
        }
        bleState.exportToCSV = settings.shareData;

    }

    /**
     * Saves the address in the first of the four slots that is still empty; when all four are
     * filled nothing is saved. ConnectTask calls it for addresses that are not yet in a slot.
     */
    public void storeDetectorId(String id) {
        if (settings.detector1.equals("")) {
            Log.d("MainActivity", "Test: Storing detector " + id + " as detector 1");
            settings.saveString("DETECTOR1", id);
        } else if (settings.detector2.equals("")) {
            Log.d("MainActivity", "Test: Storing detector " + id + " as detector 2");
            settings.saveString("DETECTOR2", id);
        } else if (settings.detector3.equals("")) {
            Log.d("MainActivity", "Test: Storing detector " + id + " as detector 3");
            settings.saveString("DETECTOR3", id);
        } else if (settings.detector4.equals("")) {
            Log.d("MainActivity", "Test: Storing detector " + id + " as detector 4");
            settings.saveString("DETECTOR4", id);
        }
    }

    /**
     * Apply the stored data sharing setting.
     */
    public void applySharingPreference() {
        final boolean shareData;

        if (settings.shareData) {
            Log.d("MainActivity", "Trying to turn on sharing");
            shareData = true;
        } else {
            Log.d("MainActivity", "Turning off data sharing");
            shareData = false;
        }

        // Called from onCreate and whenever SHARE_DATA changes, so the services follow the stored
        // value.
        setDataSharing(shareData);
    }

    public void clickExternal(View view) {
        // Opens the detector screen only when the location check passes; otherwise lastMode may
        // bring it up after the permission result.
        if (checkLocationPermissions(R.id.external_detector, false)) {
            showFragment(R.id.external_detector, true);
        }
    }

    public void clickRadResponderLogin(View view) {
        // Set so onUserLeaveHint does not reset the app while the login screen is in front.
        eventDialogPending = true;

        Intent authIntent = new Intent(getBaseContext(), LoginActivity.class);
        authIntent.putExtra("RR_CLIENT_ID", getResources().getString(R.string.rr_client_id));
        authIntent.putExtra("RR_CLIENT_SECRET", getResources().getString(R.string.rr_client_secret));
        authIntent.putExtra("RR_REDIRECT_URL", getResources().getString(R.string.rr_redirect_uri));

        SignInScopes scopes = new SignInScopes(1, 2, 3);

        authIntent.putExtra("RR_SCOPES", scopes);

        // The result comes back to onActivityResult with request code 1.
        startActivityForResult(authIntent, 1);
    }

    @Override
    public void onSettingChanged(String key) {
        Log.d("MainActivity", "Setting interface called");

        if (key.equals("SOUND")) {
            restartToneService();
        } else if (key.equals("SCREEN_TIMEOUT")) {
            applyScreenTimeout();
        } else if (key.equals("SHARE_DATA")) {
            applySharingPreference();
        } else {
            Log.d("MainActivity", "Unhandled setting changed: " + key);
        }
    }


    @Override
    public void onBackPressed() {
        if (bleState.sessionState != 0 || bleState.sessionActive) {
            // Do nothing while a session is active
        } else {
            Log.d("MainActivity", "Test: Back button pressed " + navigationHistory.size());

            // With more than one entry, the current screen is popped and the one below it shown
            // without pushing it again. At the last entry the app is reset, unless background mode
            // is on or cancelEnabled marks an automatic reconnect.
            if (navigationHistory.size() > 1) {
                navigationHistory.pop();
                showFragment(navigationHistory.peek(), false);
            } else if (!settings.backgroundMode && !cancelEnabled) {
                resetApp();
            }
        }
    }

    /**
     * Removes the preference listener and the state and UI receivers registered in onResume, so UI
     * updates that arrive while paused are dropped.
     */
    @Override
    public void onPause() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        if (stateReceiver != null) {
            try {
                unregisterReceiver(stateReceiver);
            } catch (Exception e) {
            }
        }

        if (updateUIReceiver != null) {
            try {
                unregisterReceiver(updateUIReceiver);
            } catch (Exception e) {
            }
        }

        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Brings the drawer indicator in line with the drawer's restored open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Code 1 is handled as the location request and 2 as the storage request. On a grant, the
     * remembered drawer item is shown and a pending sharing request turns SHARE_DATA on; on a
     * denial, a pending request turns it off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionPending = false;

        switch (requestCode) {
            case 1:
                if (isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Permission alone is not enough: with location off the user is sent to
                    // settings, and the rest waits for the result for request code 2.
                    if (!isLocationEnabled()) {
                        requestLocationService();
                        return;
                    } else {
                        locationGranted = true;
                        startService(new Intent(this, LocationService.class));

                        if (lastMode != 0) {
                            showFragment(lastMode, true);
                        }

                        if (pendingRequestFlag) {
                            saveBooleanSetting("SHARE_DATA", true);
                            pendingRequestFlag = false;
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.prompt_locationpermissionsdenied), Toast.LENGTH_SHORT).show();
                    if (pendingRequestFlag) {
                        saveBooleanSetting("SHARE_DATA", false);
                    }
                }
                break;
            case 2:
                if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    storagePermissionGranted = true;

                    if (lastMode != 0) {
                        showFragment(lastMode, true);
                    }

                    if (pendingRequestFlag) {
                        saveBooleanSetting("SHARE_DATA", true);
                        pendingRequestFlag = false;
                    }
                } else {
                    Toast.makeText(this, getString(R.string.prompt_filepermissionsdenied), Toast.LENGTH_SHORT).show();
                    if (pendingRequestFlag) {
                        saveBooleanSetting("SHARE_DATA", false);
                    }
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        Log.d("MainActivity", "Test: UserLeaveHint");

        // Reset the app when it is left while idle and not in background mode
        if (!settings.backgroundMode && !cancelEnabled && !eventDialogPending && bleState.sessionState == 0 && !bleState.sessionActive && !permissionPending && !locationSettingsOpened) {
            resetApp();
        }
    }

    /**
     * Apply new screen timeout setting. If screen timeout is disabled, the app
     * keeps the screen on.
     */
    public void applyScreenTimeout() {
        // Posted to uiHandler so callers on any thread are served; the window flag is changed on
        // the UI thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (settings.screenTimeout) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("MainActivity", "Test: Screen timeout enabled");
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("MainActivity", "Test: Screen timeout disabled");
                }
            }
        });
    }

    /**
     * Posts KeepScreenOnTask, which keeps the screen on whatever settings.screenTimeout says.
     */
    public void scheduleUiUpdate() {
        uiHandler.post(new KeepScreenOnTask(this));
    }

    /**
     * Keeps the screen of the activity switched on
     * */
    public static class KeepScreenOnTask implements Runnable {

        public final MainActivity activity;

        public KeepScreenOnTask(MainActivity activity) {
            super();
            this.activity = activity;
        }

        public void run() { //Disable screen timeout
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.d("MainActivity", "Test: Screen timeout disabled");
        }
    }

    /**
     * Little-endian: each byte is masked to 0..255 and shifted by 8 bits per index. For {0x01,
     * 0x02} the result is 1 + 2*256 = 513; an empty array gives 0.
     */
    public long bytesToLong(byte[] bytes) {
        long result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result += (long) (bytes[i] & 0xFF) << i * 8;
        }
        return result;
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (network_enabled || gps_enabled) {
            Log.d("TEST", "Location service enabled");
            return true;
        }

        return false;
    }

    /**
     * One fragment for two layouts: the measurement tabs once DataCollectionTask has set
     * alertShown, otherwise the scan list. onCreateView decides from alertShown and records the
     * choice in externalMode, which onViewCreated reads to wire up the matching views.
     */
    public static class DetectorFragment extends Fragment {

        public Switch externalSwitch;
        public ViewPager viewPager;
        public TabLayout tabLayout;
        public ListView listView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view;
            // doseMode is set together with externalMode, so the toolbar coloring in
            // updateUIReceiver follows the same switch.
            bleState.externalMode = bleState.doseMode = alertShown;
            if (bleState.externalMode) {
                view = inflater.inflate(R.layout.external_detector, container, false);
                String title = getString(R.string.drawer_external);
                toolbar.setTitle(title);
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
                // settings.enableLiveGraph picks the extended tab set and its page listener; the basic
                // tab set gets no title updates on page change.
                if (settings.enableLiveGraph) {
                    viewPager.setAdapter((instance.new ExtendedTabAdapter(getChildFragmentManager(),
                        instance, settings.enableThoronTest, settings.enableActivitiesDebug)));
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
                                    // Page 2 takes its title from radonGraphFragment, which the data
                                    // collection task resets to null; the title then stays as the
                                    // external detector title.
                                    if (radonGraphFragment != null) {
                                        title = radonGraphFragment.getTitle();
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
                        instance, settings.enableThoronTest, settings.enableActivitiesDebug)));
                }
                tabLayout.setupWithViewPager(viewPager);
            } else {
                listView = view.findViewById(R.id.listDevice);
                // A new adapter replaces the static one, so the scan callbacks add to this list.
                deviceAdapter = instance.new DetectorListAdapter();
                listView.setAdapter(deviceAdapter);
                listView.setOnItemClickListener(deviceClickListener);
                if (bleState.bleMode || bleState.externalMode) {
                    Log.d("MainActivity", "survey");
                    bleState.mode = 3;
                } else {
                    bleState.mode = 2;
                }
                // No scan starts when there is no adapter or Bluetooth is off, and the list then
                // stays empty.
                if (adapter != null) {
                    if (adapter.isEnabled()) {
                        registrationCount = 0; // reset registrationCount
                        deviceMap.clear(); // reset list of devices
                        scanLeDevice(true);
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
            // The switch starts from bleState.smartMode and writes it back on change. A shown
            // radon graph is told at once; the sniffer tab follows on its next data update.
            externalSwitch = view.findViewById(R.id.switchMode);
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
                    if (radonGraphFragment != null) {
                        radonGraphFragment.setSmartMode(bleState.smartMode);
                    }
                }
            });
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Stores settings.detectorUnit on the detector. On a detector that is not a Nordic one, it
     * writes T(4) and reboots, which drops the link, so a reconnect is scheduled. On a Nordic one, it sets UNIT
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
                        // Builds the dialog on first use; otherwise the shared one gets the new
                        // message and is shown again if hidden.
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
                // Console sequence for a detector without nordicDevice, paced by fixed sleeps
                // because none of these commands waits for a reply.
                if (!nordicDevice) {
                    sendCommandRetrying("1", false, "");
                    sendCommandRetrying("BUZZER OFF", false, "");
                    Thread.sleep(1000);
                    sendConsoleCommand("84 T(4) = " + settings.detectorUnit, false);
                    Thread.sleep(500);
                    sendCommandRetrying("REBOOT", false, "");
                    Thread.sleep(1000);
                    // The detector reboots after REBOOT, so the link is dropped here without
                    // leaving the screen; the reconnect below runs setup again, which reads the
                    // unit back.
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
                    bleState.extendedDelay = true; // extends the waiting time before reconnecting
                    new Thread(new ReconnectTask()).start();
                } else {
                    sendConsoleCommand("UNIT = " + settings.detectorUnit, false);
                    Thread.sleep(500);
                    // Saved again after sending; the dialog is dismissed because no reconnect
                    // follows.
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
     * Final setup after ConnectTask reaches stage 52, on its own thread: it reads the detector
     * unit, the battery level and a display name, restarts the detector's timers when nordicDevice
     * is not set, enables count notifications, and then rebuilds the detector screen in
     * measurement mode through alertShown.
     */
    public class DataCollectionTask implements Runnable {

        @Override
        public void run() {
            try {
                Log.d("MainActivity", "Test: beginning data collection");
                // Stays true until the name is settled; an interruption skips the reset.
                bleState.collecting = true;
                if (!nordicDevice) {
                    sendCommandRetrying("PRINT T(4)", true, "");
                } else {
                    sendCommandRetrying("UNIT", true, "");
                }
                // When responseFailed is set, parsing is skipped and the stored unit stays as it
                // was.
                if (responseFailed) {
                    Log.d("MainActivity", "Test: Failed to retrieve detector unit");
                } else {
                    int unit = -1;
                    try {
                        String input;
                        if (!nordicDevice) {
                            // The unit is the first line of the reply, so a reply of 2 followed by
                            // a newline gives 2. A reply without a line separator throws and
                            // leaves unit at -1.
                            int index = lastStatusMessage.indexOf(System.getProperty("line.separator"));
                            input = lastStatusMessage.substring(0, index);
                        } else {
                            // The Nordic reply looks like "echo\r\nUNIT=value\r\n"; the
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

                    // Only a unit that parsed is saved.
                    if (unit > -1) {
                        settings.saveInt("DETECTOR_UNIT", unit);
                    }
                }

                String deviceName = "Unknown";

                bleController.service.waitIdle(500);
                readBatteryLevel(MainActivity.this);
                bleController.service.waitIdle(500);
                Thread.sleep(500);
                if (device.getName() != null) {
                    deviceName = device.getName();
                }
                // A name shorter than two characters does not start with "ct" and takes the
                // listed name.
                if (deviceName.toLowerCase().startsWith("ct")) {
                    Log.d("MainActivity", "Test: Using detector name");
                    detectorName = deviceName;
                } else {
                    // With nordicDevice set and no ct prefix, detectorName keeps its previous
                    // value. Otherwise the listing is sent without waiting and read after a 5 s
                    // sleep, so the reply has time to arrive in lastStatusMessage.
                    if (!nordicDevice) {
                        Log.d("MainActivity", "Test: List current code");
                        sendCommandRetrying("LIST 2717", false, "");
                        Thread.sleep(5000);
                        // For a reply containing x "ct12" y, the quotes frame ct12, which starts
                        // with ct and becomes the name; a listed name without that prefix falls
                        // back to the advertised name.
                        int quoteStart = lastStatusMessage.indexOf("\"");
                        int quoteEnd = lastStatusMessage.indexOf("\"", quoteStart + 1);
                        // A reply without a pair of quotes (empty or timed out) gives an empty
                        // name, which falls back to the advertised name.
                        String listedName = quoteEnd < 0 ? "" : lastStatusMessage.substring(quoteStart + 1, quoteEnd);
                        if (listedName.length() == 0) {
                            listedName = "Unknown";
                        }
                        if (listedName.toLowerCase().startsWith("ct")) {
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

            // Total counts are cleared before new data starts to arrive.
            Intent buttonIntent = new Intent();
            buttonIntent.setAction("CLEAR_TOTAL_COUNTS_PRESSED");
            sendBroadcast(buttonIntent);
            // Timers are only started on the path for a detector that is not a Nordic one; the inner Nordic
            // branch can therefore never be reached here.
            if (!nordicDevice) {
                // Each timer command waits for an OK line through up to three sends; the results
                // are not checked.
                sendCommandRetrying("T(29) = 5", true, "OK");
                Log.d("MainActivity", "Test: Starting detector timers");
                sendCommandRetrying("counter 0, clear", true, "OK");
                sendCommandRetrying("TIMER 2, 3000 REPEAT GOSUB 2130", true, "OK");
                sendCommandRetrying("TIMER 0, 200 REPEAT GOSUB 2100", true, "OK");
                if (nordicDevice) {
                    sendCommandRetrying("digitalWrite(D27, 1);", false, "");
                } else {
                    sendCommandRetrying("P0(2) = 1", false, "");
                }
                bleState.timerSetupPending = false;
            }

            Log.d("MainActivity", "Test: Enabling data collection");
            // Count notifications are enabled last; from then on dataReceiver forwards each count
            // as a broadcast.
            BluetoothGattCharacteristic countCharacteristic = BluetoothLeService.radonCountCharacteristic;
            if (countCharacteristic != null) {
                if (bleController.service.setCharacteristicNotification(countCharacteristic, true)) {
                    Log.d("MainActivity", "Test: Set radon count notification true");
                    bleController.service.waitIdle(250);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("MainActivity", "Test: notification failed: "
                        + BluetoothLeService.radonCountCharacteristic.getUuid().toString());
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // Set before showFragment so the new DetectorFragment inflates the measurement tabs.
            alertShown = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // clear pointers to fragments
                    snifferFragment = null;
                    timerFragment = null;
                    radonGraphFragment = null;
                    thoronFragment = null;
                    detectorFragment = null;
                    // show the connected detector name
                    toolbar.setSubtitle(getString(R.string.external_detector) + ": " + detectorName);
                    // The cleared fields make showFragment build a new DetectorFragment and the
                    // tab adapter create fresh tabs; the screen is not added to navigationHistory.
                    showFragment(R.id.external_detector, false);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Drives one full connection attempt on a worker thread. The attempt is a state machine keyed
     * on the connect failure code: 2 connected, 3 and 4 service discovery, 5 to 11 and 30 to 31
     * console queries, 50 up to date, 51 and 52 data collection, 75 start update, 100 failed. Each
     * stage is entered only when the previous one left the count at its expected value, so any
     * unexpected value falls through to the later checks.
     */
    public class ConnectTask implements Runnable {
        @Override
        public void run() {
            Log.d("MainActivity", "Test: Running ConnectTask");

            // Cleared for each attempt; gattReceiver sets it again during service discovery if the
            // device shows those characteristics.
            nordicDevice = false;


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
                            // The Cancel button is visible only while cancelEnabled is set, that
                            // is during automatic reconnects after a dropped link.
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
            setConnectStage(0);
            serviceBound = false;
            forcedUpdate = false;
            // On the first attempt of a connection, the Bluetooth cache option turns on
            // forceReconnect, which adds up to three cache-refreshing rediscoveries below.
            if (settings.clearBluetoothCache && MainActivity.getReconnectCount() == 0) {
                bleState.forceReconnect = true;
            }
            connectDevice(deviceAddress);

            int i = 0;
            while (getConnectStage() < 1 && i < 3000) { // Wait up to 30 seconds for the connection
                try {
                    Thread.sleep(10);
                } catch (Exception e) {

                }
                i++;
            }
            if (getConnectStage() < 2) { // No connection: mark the session inactive and fail
                Log.d("MainActivity", "Test: ConnectTask - Connection failed");
                setConnectAttempting(false);
                bleState.ready = false;
                setConnectStage(100);
            }

            if (getConnectStage() == 2) {
                Log.d("MainActivity", "Test: ConnectTask - Connection success");

                // A newly connected detector is saved in the first free slot, so later scans treat
                // it as known.
                if (!isKnownDetector(deviceAddress)) {
                    storeDetectorId(deviceAddress);
                }

        runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(getString(R.string.prompt_discoveringservices));
                }
            }});

                // A service count of 1 or less is treated as services not yet discovered.
                if (BleController.getService(bleController).getServiceCount() <= 1) {
                    int count = 0;
                    boolean fail = false;
                    // Up to four discovery rounds: the first without refresh, later ones after 500
                    // ms with a cache refresh. Each waits up to 60 s for gattReceiver to move the
                    // stage to 4. A round that leaves stage 3 fails at once, and the count check
                    // stops after the fourth round.
                    while (BleController.getService(bleController).getServiceCount() <= 1 &&
                            fail == false && getConnectStage() < 100) {
                        Log.d("MainActivity", "Test: Starting service discovery");
                        setConnectStage(3);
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
                        while (getConnectStage() < 4 && i < 6000) { // Wait 60 seconds for service discovery to complete
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {

                            }
                            i++;
                        }
                        Log.d("MainActivity", "Test: Services 1 - " + BleController.getService(bleController).getServiceCount());
                        count++;
                        if (getConnectStage() == 3 || count > 3) { // Stop if service discovery failed
                            Log.d("MainActivity", "Test: ConnectTask - Service discovery failed");
                            setConnectStage(100);
                            fail = true;
                        }
                    }

                    count = 0;
                    // With forceReconnect set, three more refreshed discoveries run. A round with
                    // no discovery result leaves stage 3, which later ends in failure 100.
                    while (bleState.forceReconnect && count < 3 && getConnectStage() < 100) {
                        Log.d("MainActivity", "Test: Re-discover services attempt " + count);
                        setConnectStage(3);
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {

                        }
                        discoverServices(MainActivity.this, true);
                        i = 0;
                        while (getConnectStage() < 4 && i < 6000) { // Wait 60 seconds for service discovery to complete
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
                    setConnectStage(4);
                }
            }

            if (bleState.status == 0) { // Normal connection
                // Identity fields are cleared so values from a previous detector are not carried
                // over.
                bleState.detectorName = "";
                bleState.macAddress = "";
                bleState.detectorId= -1;
                bleState.basicVersion = "";

                if (getConnectStage() == 4) { // Service discovery successful
                    Log.d("MainActivity", "Test: ConnectTask - Service discovery success");

                    // Read compatibility version and firmware
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // In the forced-update state the console is skipped: stage 5 is entered with
                    // awaitingReply cleared, which leads straight to the firmware revision read.
                    if (forcedUpdate) {
                        setConnectStage(5);
                        setAwaitingReply(MainActivity.this,false);
                    } else {
                        if (checkReady(MainActivity.this, deviceAddress) == true) {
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
                            // nordicDevice is set, the check below still passes.
                            int ready = 3; // Number of timers that acknowledged the stop
                            if (nordicDevice == false) {

                                // Stop the detector timers
                                bleState.timersStopped = true;
                                boolean response = false;
                                ready = 0;
                                Log.d("MainActivity", "Test: Stopping detector timers");
                                // Each stop command waits for OK through up to three sends. ready
                                // counts the acknowledged ones, and one is enough to go on.
                                response = requestCommand(MainActivity.this, "TIMER 0 STOP", true, "OK");
                                if (response) {
                                    ready++;
                                }
                                response = requestCommand(MainActivity.this, "TIMER 1 STOP", true, "OK");
                                if (response) {
                                    ready++;
                                }
                                response = requestCommand(MainActivity.this, "TIMER 2 STOP", true, "OK");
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
                                setConnectStage(5);
                                if (nordicDevice == false) {
                                    // Compatibility version query; its reply is in
                                    // lastStatusMessage when stage 5 is handled below.
                                    sendConsoleCommand("PRINT T(3)", true);
                                }
                            } else {
                                Log.d("MainActivity", "Test: Console logging failed.");
                                // No acknowledgment at all: forceReconnect makes the retry
                                // rediscover services with a cache refresh.
                                bleState.forceReconnect = true;
                                setConnectStage(100);
                            }
                        } else {
                            Log.d("MainActivity", "Test: ConnectTask - Connection failed, no comm characteristic");
                            bleState.forceReconnect = true;
                            setConnectStage(100);
                        }
                    }
                } else if (getConnectStage() > 4) { // Service discovery failed
                    Log.d("MainActivity", "Test: ConnectTask - Services not discovered");
                    setConnectStage(100);
                }
                if (getConnectStage() == 5 && replyFailed(MainActivity.this) == false) { // Compatibility version received
                    // The version files are compared only on a normal connection without
                    // nordicDevice; otherwise deviceUpdateState is false.
                    if (!forcedUpdate && nordicDevice == false) {
                        Log.d("MainActivity", "Test: ConnectTask - Retrieved compatibility version");

                    String reply = getLastStatusMessage(MainActivity.this);

                    String text = "";
                    try {
                        Log.d("MainActivity", "Test: Opening file CT007.version");

                        InputStream is = getAssets().open("CT007.version");
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        // The second line of CT007.version holds the compatibility number; the
                        // first line is read and discarded.
                        text = br.readLine();
                        text = br.readLine();
                        br.close();
                        Log.d("MainActivity", "Test: Update compatibility read: " + text);
                    } catch (IOException ex) {
                        Log.d("MainActivity", "Test: Failed to read file");
                    }

                    int currentCompatibility = 0;
                    int updateCompatibility = 0;
                    boolean update = false;
                    try {
                        // Example: a file value of 5 and a reply of 4 marks an update. Any parse
                        // failure, including a missing file, also marks one.
                        updateCompatibility = Integer.parseInt(text.substring(0, text.length()));
                        currentCompatibility = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));

                        if (updateCompatibility > currentCompatibility) {
                            update = true;
                        } else {
                            update = false;
                        }
                    } catch (Exception ex) {
                        update = true;
                    }

                    setDeviceUpdateState(MainActivity.this,update);
                    Log.d("MainActivity", "Test: ConnectTask - Compatibility update " + getDeviceUpdateState(MainActivity.this) + " updateCompatibility " + updateCompatibility +
                            " currentCompatibility " + currentCompatibility);
                    } else {
                        setDeviceUpdateState(MainActivity.this,false);
                    }

                    // Any of four reasons leads to the firmware revision read; otherwise stage 50
                    // skips all update checks.
                    if (getDeviceUpdateState(MainActivity.this) == true || settings.autoUpdate == true || forcedUpdate != false || settings.reloadFirmware == true) {

                            if (BluetoothLeService.firmwareRevisionCharacteristic != null) {
                                        Log.d("MainActivity", "Test: Attempt to read firmware revision");
                                        setIncompatibleVersion(MainActivity.this,false);
                                        // The value arrives as a read broadcast; gattReceiver
                                        // stores it and moves to 7 only while the stage is 6, and
                                        // the wait below gives it 5 s.
                                        setConnectStage(6);
                                        firmwareRevision = "";
                                        BleController.getService(bleController).waitIdle(500);
                                        BleController.getService(bleController).readCharacteristic(BluetoothLeService.firmwareRevisionCharacteristic);
                            } else {
                                Log.d("MainActivity", "Test: ConnectTask - FW revision check failed");
                                setConnectStage(100);
                            }
                    } else {
                        setConnectStage(50);
                    }
                } else if (getConnectStage() == 5 && replyFailed(MainActivity.this) == true) { // Reply not detected for retrieving compatibility
                    Log.d("MainActivity", "Test: ConnectTask - Retrieving compatibility version failed");
                    setConnectStage(100);
                }

                i = 0;
                while (getConnectStage() < 7 && i < 500) { // Wait 5 seconds for update to be received or failure
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {

                    }
                    i++;
                }

                if (getConnectStage() == 7) { // Retrieved firmware revision
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved firmware revision");
                    boolean update = false;
                    int j = 0;
                    boolean success = false;

                    // Skip leading characters until the rest of the reply parses as a number
                    while (success == false && j < firmwareRevision.length()) {
                        try {
                            Log.d("MainActivity", "Test: Test parse " + Long.parseLong(firmwareRevision.substring(j).trim()));
                            success = true;
                        } catch (Exception ex) {
                            Log.d("MainActivity", "Test: Test parse failed - " + ex.getMessage());
                            j++;
                            success = false;
                        }
                    }

                    // Example: a revision of v42 fails at j 0 and parses at j 1, giving 42. If no
                    // suffix parses, j ends at the length and current is empty, which fails the
                    // comparison below and means no update.
                    String current = firmwareRevision.substring(j);

                    // Parse files containing firmware version
                    String text = "";
                    try {
                        Log.d("MainActivity", "Test: Opening file Botspine.version");
                        // The first line of Botspine.version is the revision of the update.
                        InputStream is = getAssets().open("Botspine.version");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        text = reader.readLine();
                        reader.close();
                    } catch (IOException e) {
                        Log.d("MainActivity", "Failed to read file");
                        text = "";
                    }

                    Log.d("MainActivity", "Test: Update revision: " + text);
                    Log.d("MainActivity", "Test: Current revision: " + current);

                    try {
                        long updateRevision = Long.parseLong(text.trim()); // Update FW version
                        long currentRevision = Long.parseLong(current.trim()); // Current FW version

                        Log.d("MainActivity", "Test: Current FW updateRevision: " + currentRevision + " Update FW updateRevision: " + updateRevision);

                        // Lower than the file means update; higher marks the version incompatible
                        // without an update.
                        if (currentRevision < updateRevision) {
                            update = true;
                        } else if (currentRevision > updateRevision) {
                            setIncompatibleVersion(MainActivity.this,true);
                        }

                        // Revision 0 or a forced update jumps to stage 31 with awaitingReply
                        // cleared, skipping the code-version queries; if update is also true, the
                        // stage 7 command below is then not sent.
                        if (currentRevision == 0 || forcedUpdate != false) {
                            Log.d("MainActivity", "Test: In updating mode. Skipping data collection.");
                            setConnectStage(31);
                            setAwaitingReply(MainActivity.this,false);
                        }

                        if (getDeviceIndexType(MainActivity.this) == true) {
                            update = true;
                            setDeviceIndexType(MainActivity.this,false);
                        }

                        // Revisions below this constant set resetDefaults.
                        if (currentRevision < 20160927150143L) {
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
                    Log.d("MainActivity", "Test: Incompatible firmware " + getIncompatibleVersion(MainActivity.this));

                    if (update == true) {  // Begin automatic update procedure
                        basicOnlyUpdate = false;
                        Log.d("MainActivity", "Test: FW update start");

            runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage(getString(R.string.prompt_startingupdate));
                            }
                        }
                    });

                        if (getConnectStage() == 7) {  // Print conversion factor from basic
                            Log.d("MainActivity", "Test: Print conversion factor");
                            setConnectStage(10);
                            if (nordicDevice == false) {
                                sendConsoleCommand("PRINT D", true);
                            } else {
                                // While nordicDevice is set, a different command is sent,
                                // but the reply is still handled at stage 10.
                                sendConsoleCommand("CE", true);
                            }
                        }
                    } else if (getConnectStage() == 7) { // Check for modified code
                        Log.d("MainActivity", "Test: Checking basic code version");
                        setConnectStage(8);
                        setAwaitingReply(MainActivity.this,true);

                        // Asks for the code version as two values joined by a dot, which stage 8
                        // splits at the dot.
                        sendConsoleCommand("PRINT T(7),\".\",T(8)", true);
                    }
                } else if (getConnectStage() < 7) { // Reading firmware revision failed
                    Log.d("MainActivity", "Test: ConnectTask - Reading firmware revision failed");
                    setConnectStage(100);
                }

                if (getConnectStage() == 8 && replyFailed(MainActivity.this) == false) { // Retrieved version of code running on detector
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved basic code version");

                    String reply = getLastStatusMessage(MainActivity.this);

                    String text = "";
                    try {
                        Log.d("MainActivity", "Test: Opening file CT007.version");
                        InputStream is = getAssets().open("CT007.version");
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        text = br.readLine();
                        bleState.basicVersion = text;
                        br.close();
                        Log.d("MainActivity", "Test: Basic update version read: " + text);
                    } catch (IOException ex) {
                        Log.d("MainActivity", "Test: Failed to read file");
                    }

                    boolean update = true;
                    int currentVersion = 0;
                    int updateVersion = 0;
                    try {
                        // Versions are compared as major*256 + minor: a file value of 2.5 gives
                        // 517 and a reply of 2.4 gives 516, so an update follows. A parse failure
                        // also means update.
                        int start = text.indexOf(".");
                        int end = text.length();
                        updateVersion = (Integer.parseInt(text.substring(0, start)) << 8) + Integer.parseInt(text.substring(start + 1, end));

                        start = reply.indexOf(".");
                        end = reply.indexOf(System.getProperty("line.separator"));
                        currentVersion = (Integer.parseInt(reply.substring(0, start)) << 8) + Integer.parseInt(reply.substring(start + 1, end));

                        if (currentVersion == updateVersion) {
                            update = false;
                        } else if (currentVersion > updateVersion) {
                            update = false;
                            try {
                                setIncompatibleVersion(MainActivity.this,true);
                            } catch (Exception ex) {

                            }
                        }
                    } catch (Exception ex) {
                        update = true;
                    }

                    // reloadFirmware overrides the comparison.
                    if (settings.reloadFirmware == true) {
                        update = true;
                    }

                    // A current version below 1 that is about to be updated also sets
                    // resetDefaults.
                    if (currentVersion < 1 && update == true) {
                        Log.d("MainActivity", "Test: Forcing detector settings to defaults.");
                        bleState.resetDefaults = true;
                    }

                    Log.d("MainActivity", "Test: Basic current version " + currentVersion + " Basic update version " + updateVersion + " Updating basic " + update + " Incompatible version " + getIncompatibleVersion(MainActivity.this));

                    // Reprogram basic on a detector with the default name or without a name
                    if (getConnectedDevice().getName() != null) {
                        // programmedAddress limits this to once per address: after one reprogram,
                        // a detector still named Test at that address is left alone.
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

                    // Basic-only update: the conversion factor is read first, then the chain
                    // continues through stages 11, 30 and 31.
                    if (update == true) {
                        basicOnlyUpdate = true;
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
                        setConnectStage(10);
                        sendConsoleCommand("PRINT D", true);
                    } else {
                        // No version update: free memory decides at stage 9.
                        Log.d("MainActivity", "Test: Checking remaining memory");
                        setConnectStage(9);
                        sendConsoleCommand("MEM", true);
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {

                        }
                    }
                } else if (getConnectStage() == 8 && replyFailed(MainActivity.this) == true) { // Retrieving version of code running on detector failed
                    setConnectStage(100);
                }

                if (getConnectStage() == 9 && replyFailed(MainActivity.this) == false) {
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved remaining memory");

                    String reply = getLastStatusMessage(MainActivity.this);
                    Log.d("MainActivity", "Test: Memory reply: " + reply);

                    boolean update = true;
                    int mem = 0;
                    try {
                        // Memory is the number before the first space. Below 200 means update, as
                        // does a reply that does not parse; an incompatible version never updates
                        // here.
                        mem = Integer.parseInt(reply.substring(0, reply.indexOf(" ")));

                        if (mem < 200) {
                            update = true;
                        } else {
                            update = false;
                        }
                    } catch (Exception ex) {
                        update = true;
                    }

                    if (getIncompatibleVersion(MainActivity.this) == true) {
                        update = false;
                    }

                    Log.d("MainActivity", "Test: Remaining memory: " + mem + " Updating basic " + update);

                    if (update == true) {
                        basicOnlyUpdate = true;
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
                        setConnectStage(10);
                        sendConsoleCommand("PRINT D", true);
                    } else {
                        // Enough memory and current code: go straight to data collection.
                        setConnectStage(50);
                    }
                } else if (getConnectStage() == 9 && replyFailed(MainActivity.this) == true) { // Retrieving remaining memory failed
                    setConnectStage(100);
                }

                if (getConnectStage() == 10 && replyFailed(MainActivity.this) == false) { // Completed retrieving conversion factor
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved conversion factor");
                    String reply = getLastStatusMessage(MainActivity.this);

                    int conversionFactor = 0;
                    try {
                        // The conversion factor is only logged; a parse failure leaves 0.
                        conversionFactor = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));
                    } catch (Exception e) {

                    }

                    Log.d("MainActivity", "Test: Update conversion factor: " + conversionFactor);

                    Log.d("MainActivity", "Test: Print detector unit");
                    setConnectStage(11);
                    // Reset to -1 first, so a failed parse at stage 11 leaves -1.
                    bleState.detectorUnit = -1;

                    if (nordicDevice == false) {
                        sendConsoleCommand("PRINT T(4)", true);
                    } else {
                        sendConsoleCommand("UNIT", true);
                    }
                } else if (getConnectStage() == 10 && replyFailed(MainActivity.this) == true) { // Retrieving conversion factor failed
                    setConnectStage(100);
                }

                if (getConnectStage() == 11 && replyFailed(MainActivity.this) == false) { // Completed retrieving detector unit
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved detector unit");
                    String reply = getLastStatusMessage(MainActivity.this);

                    int detectorUnit = -1;
                    try {
                        detectorUnit = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));
                    } catch (Exception e) {

                    }

                    Log.d("MainActivity", "Test: Update detector unit: " + detectorUnit);
                    bleState.detectorUnit = detectorUnit;

                    Log.d("MainActivity", "Test: Print detector ID");
                    setConnectStage(30);
                    // Reset to -1 first, so a failed parse at stage 30 leaves -1.
                    bleState.detectorId = -1;
                    sendConsoleCommand("PRINT T(0)", true);
                } else if (getConnectStage() == 11 && replyFailed(MainActivity.this) == true) { // Retrieving detector unit failed
                    setConnectStage(100);
                }

                if (getConnectStage() == 30 && replyFailed(MainActivity.this) == false) { // Completed retrieving detector ID
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved detector ID");
                    String reply = getLastStatusMessage(MainActivity.this);

                    int deviceId = -1;
                    try {
                        deviceId = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));
                    } catch (Exception e) {

                    }

                    Log.d("MainActivity", "Test: Update device ID: " + deviceId);
                    bleState.detectorId = deviceId;

                    Log.d("MainActivity", "Test: List current code");
                    setConnectStage(31);
                    setAwaitingReply(MainActivity.this,true);
                    bleState.detectorName = "";
                    setNameListing(MainActivity.this,"");
                    // Sent without waiting, which also clears awaitingReply; the wait below gives
                    // the listing up to 5 s to collect in lastStatusMessage.
                    sendConsoleCommand("LIST 2717", false); // Print string containing name of the detector
                } else if (getConnectStage() == 30 && replyFailed(MainActivity.this) == true) { // Retrieving detector ID failed
                    setConnectStage(100);
                }

                i = 0;
                while (getConnectStage() < 32 && i < 500) { // Wait 5 seconds for reply
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {

                    }
                    i++;
                }

                if (getConnectStage() == 31 && replyFailed(MainActivity.this) == false) { // Retrieved name of detector
                    Log.d("MainActivity", "Test: ConnectTask - Retrieved detector name");

                    int start = 0;
                    int end = 0;
                    setNameListing(MainActivity.this, getLastStatusMessage(MainActivity.this));

                    String name = "";
                    try {
                        name = getConnectedDevice().getName();
                    } catch (Exception ex) {

                    }
                    String detector = "";
                    try {
                        // The name is the text between the first two double quotes of the listing;
                        // any failure leaves it empty.
                        start = getNameListing(MainActivity.this).indexOf("\"");
                        end = getNameListing(MainActivity.this).indexOf("\"", start + 1);
                        detector = getNameListing(MainActivity.this).substring(start + 1, end);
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

                    // Example: advertised ct12345 with a listed x keeps ct12345 through the
                    // fallback; advertised Phone with nothing listed gives Test for both.
                    if (detector.length() > 6 && detector.substring(0, 2).toLowerCase().equals("ct")) {
                        Log.d("MainActivity", "Test: Using basic name");
                    } else {
                        detector = name;
                    }

                    bleState.detectorName = detector;

                    // Test means neither name qualified, so the user is asked for a number and the
                    // name is built from the detector ID and that number.
                    if (detector.equals("Test")) {
                        setModelLetter(MainActivity.this, "R");
                        setDetectorNumber(MainActivity.this, "");

                        // Ask the user for a detector number until a valid one is entered
                        setNumberAccepted(MainActivity.this, false);

                        // Automatically assign ID if available
                        if (!DeviceIds.isValidId(bleState.detectorId)) {
                            bleState.detectorId = DeviceIds.parseDeviceId(getModelLetter(MainActivity.this));
                            Log.d("MainActivity", "Test: Setting device ID to: " + bleState.detectorId);
                        }

                            // Blocks this worker thread until a number with at least two digits is
                            // accepted. Each round opens a dialog on the UI thread and sleeps
                            // until the OK or cancel handler clears the shown flag.
                            while (getNumberAccepted(MainActivity.this) == false) {
                                setNumberDialogShown(MainActivity.this, true);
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
                                                    detectorNumber = text;
                                                    Integer.parseInt(detectorNumber);

                                                    if (detectorNumber.length() >= 2) {  // Detector number is at least 2 digits
                                                        numberAccepted = true;
                                                    } else {
                                                        Log.d("MainActivity", "Test: Wrong number of digits in detector number.");
                                                        Toast.makeText(MainActivity.this, getString(R.string.prompt_invaliddetectornumber),
                                                                Toast.LENGTH_LONG).show();
                                                    }

                                                    Log.d("MainActivity", "Test: Detector number " + detectorNumber);
                                                } catch (Exception ex) {
                                                    Log.d("MainActivity", "Test: Failed to parse detector number.");
                                                    Toast.makeText(MainActivity.this, getString(R.string.prompt_invaliddetectornumber),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                numberDialogShown = false;
                                            }
                                        });
                                        // Back or a touch outside closes the dialog unanswered; the loop asks again.
                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                numberDialogShown = false;
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        dialog.show();
                                    }
                                });

                                // Wait for the dialog to be answered
                                while (getNumberDialogShown(MainActivity.this) == true) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        Log.d("MainActivity", "Test: Done retrieving number from user.");

                        bleState.detectorName = DeviceIds.buildName(bleState.detectorId, getDetectorNumber(MainActivity.this));
                        Log.d("MainActivity", "Test: User entered name: " + bleState.detectorName);
                    }

                    String macId = "??";
                    try {
                        // Characters 15 and 16 of the address are its last byte, so
                        // AA:BB:CC:DD:EE:FF gives FF; a shorter address leaves ??.
                        macId = getConnectedDevice().getAddress().substring(15, 17);
                    } catch (Exception e) {

                    }
                    Log.d("MainActivity", "Test: MAC address using: " + macId + " from: " + getConnectedDevice().getAddress());
                    bleState.macAddress = macId;

                    // Stage 31 is reached only on update paths, so a read name always leads to the
                    // update start at 75.
                    setConnectStage(75);
                } else if (getConnectStage() == 31 && replyFailed(MainActivity.this) == true) {
                    setConnectStage(100);
                }
            } else if (bleState.status > 0) { // Special connection for updating
                if (getConnectStage() == 4) { // Service discovery successful
                    Log.d("MainActivity", "Test: ConnectTask - Service discovery success");

                    // Status 1, a full update, skips comm notifications; other statuses enable
                    // them before the update activity starts.
                    if (bleState.status != 1) {
                        enableCommNotification(MainActivity.this, true);
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BleController.getService(bleController).waitIdle(500);

                    Log.d("MainActivity", "Test: Launching firmware update activity");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, FwUpdateActivity.class);
                            // Request code 0 brings the result back to onActivityResult, which
                            // drops the link.
                            startActivityForResult(intent, 0);
                        }
                    });
                } else if (getConnectStage() < 4) { // Service discovery failed
                    Log.d("MainActivity", "Test: ConnectTask - Service discovery failed");
                    setConnectStage(100);
                }
            }

            if (getConnectStage() == 50) {  // Up to date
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

                // Without the count characteristic no data can be collected: the detector is
                // reported as not compatible, and the retry budget is used up so the failure gives
                // up at once.
                if (BluetoothLeService.radonCountCharacteristic != null) {
                    // An incompatible version gets one more compatibility check at stage 51 before
                    // collecting.
                    if (getIncompatibleVersion(MainActivity.this) == true) {
                        Log.d("MainActivity", "Test: Checking compatibility version");
                        setConnectStage(51);
                        sendConsoleCommand("PRINT T(3)", true);
                    } else {
                        setConnectStage(52);
                        (new Thread(new DataCollectionTask())).start();
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.prompt_notcompatible),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    setReconnectCount(4); // Set to max so no reconnect is attempted
                    setConnectStage(100);
                }
            }

            if (getConnectStage() == 51 && replyFailed(MainActivity.this) == false) { // Reply detected for retrieving compatibility
                Log.d("MainActivity", "Test: ConnectTask - Retrieved compatibility version");
                String text = "";
                String reply = getLastStatusMessage(MainActivity.this);

                try {
                    Log.d("MainActivity", "Test: Opening file CT007.version");

                    InputStream is = getAssets().open("CT007.version");
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    text = br.readLine();
                    text = br.readLine();
                    br.close();
                    Log.d("MainActivity", "Test: Update compatibility read: " + text);
                } catch (IOException ex) {
                    Log.d("MainActivity", "Test: Failed to read file");
                }

                int currentCompatibility = 0;
                int updateCompatibility = 0;
                boolean compatible = true;
                try {
                    updateCompatibility = Integer.parseInt(text.substring(0, text.length()));
                    currentCompatibility = Integer.parseInt(reply.substring(0, reply.indexOf(System.getProperty("line.separator"))));

                    // Only a detector newer than the file is incompatible; equal, older or
                    // unreadable counts as compatible.
                    if (currentCompatibility == updateCompatibility) {
                        compatible = true;
                    } else if (currentCompatibility > updateCompatibility) {
                        compatible = false;
                    } else {
                        compatible = true;
                    }
                } catch (Exception ex) {
                    currentCompatibility = 0;
                    compatible = true;
                }

                Log.d("MainActivity", "Test: ConnectTask - Compatible " + compatible + " updateCompatibility " + updateCompatibility + " currentCompatibility " + currentCompatibility);

                if (compatible == true) {
                    setConnectStage(52);
                    (new Thread(new DataCollectionTask())).start();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.prompt_notcompatibleupdate),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    setReconnectCount(4); // Set to max so no reconnect is attempted
                    setConnectStage(100);
                }
            } else if (getConnectStage() == 51 && replyFailed(MainActivity.this) == true) { // No reply detected for retrieving compatibility
                Log.d("MainActivity", "Test: ConnectTask - Reading compatibility version failed");
                setConnectStage(100);
            }

            if (getConnectStage() == 75) { // Start code update
                Log.d("MainActivity", "Test: ConnectTask - Start update");

                Log.d("MainActivity", "Test: Clearing basic program");
                // NEW is sent first, and the pauses space out the next command and the disconnect.
                sendConsoleCommand("NEW", false);

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {

                }

                if (basicOnlyUpdate == false) {
                    Log.d("MainActivity", "Test: Rebooting to update mode");
                    sendConsoleCommand("REBOOT UP", false); // Reboot into update mode
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }


                // Status 2 marks a basic-only update, and 1 a full one with forceReconnect. The
                // disconnect below lets connectionReceiver schedule the update reconnect, whose
                // ConnectTask takes the status branch to FwUpdateActivity; deviceMap is emptied
                // first.
                if (basicOnlyUpdate == true) {
                    bleState.status = 2;
                } else {
                    bleState.status = 1;
                    bleState.forceReconnect = true;
                }

                deviceMap.clear();
                disconnectDevice(false);

                // Reload is a one-shot request, cleared once the update has started.
                saveBooleanSetting("RELOAD_FIRMWARE", false);
            }

            if (getConnectStage() == 100) { // Process failed
                // Up to four quick retries after the first attempt, five attempts in all: each
                // failure with reconnectCount below 4 waits 3 s, adds one and starts a new
                // ConnectTask, and the attempt made at count 3 runs with forceReconnect.
                // cancelEnabled skips the quick retries.
                if (getReconnectCount() < 4 && cancelEnabled == false) { // Retry connection
                    if (cancelRequested == true) {
                        Log.d("MainActivity", "Test: Cancel");
                        if (getProgressDialog(MainActivity.this) != null && getProgressDialog(MainActivity.this).isShowing()) {
                            getProgressDialog(MainActivity.this).dismiss();
                        }
                        return;
                    } else {
                    Log.d("MainActivity", "Test: ConnectTask - Process failed - Retrying");
                    serviceBound = true;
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

                    incrementReconnectCount();
                    if (getReconnectCount() == 3) { // Last attempt
                        bleState.forceReconnect = true;
                    }
                    Thread connectTask = new Thread(new ConnectTask());
                    connectTask.start();
                    }
                } else { // Give up
                    Log.d("MainActivity", "Test: ConnectTask - Process failed - Giving up");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.prompt_failedconnection), Toast.LENGTH_LONG).show();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Log.d("MainActivity", "Test: CAR: " + cancelEnabled + " TC: " + cancelRequested);
                            // cancelEnabled without a cancel press means the link dropped by
                            // itself: the screen stays and a retry follows later. Otherwise status
                            // is reset and the app returns to the scan list.
                            if (cancelEnabled == true && cancelRequested == false) {
                                Toast.makeText(MainActivity.this, "Connection failed. Retrying in 30 seconds",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(MainActivity.this,
                                        getString(R.string.prompt_failedconnection), Toast.LENGTH_LONG).show();
                                bleState.status = 0;
                                disconnectDevice(true);
                            }
                        }
                    });

                    if (cancelEnabled == true && cancelRequested == false) { // Retry the connection after 30 seconds
                        disconnectRequested = false;
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // No new attempt if clickDisconnect ran during the 30 s sleep.
                        if (disconnectRequested == false) {
                            setReconnectCount(0);
                            Thread connectTask = new Thread(new ConnectTask());
                            connectTask.start();
                        }
                    }
                }
            }

            Log.d("MainActivity", "Test: ConnectTask - End of connect task");
        }
    }

    /**
     * Holds the Bluetooth manager, the LE service object and the receivers that turn its
     * broadcasts into connectStage changes, characteristic slots and console replies. As an inner
     * class, each receiver acts on the activity that created it.
     */
    public class BleController {
        public BluetoothManager bluetoothManager;
        public BluetoothLeService service;

        public static BluetoothLeService getService(BleController controller) {
            return controller.service;
        }

        /**
         * Registered in onCreate for the services-discovered, data-write and data-read broadcasts.
         */
        public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A missing status extra defaults to GATT_SUCCESS.
                int status = intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
                int state;
                if ("nu.obtalix.bluetoothLE.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }
                    Log.d("MainActivity", "Test: Services discovered");
                    Log.d("MainActivity", "Test: Setting characteristics");
                    BluetoothGatt gatt = MainActivity.bleController.service.bluetoothGatt;
                    List<BluetoothGattService> services = gatt == null ? null : gatt.getServices();
                    // Assign each known characteristic to its slot in the service
                    for (BluetoothGattService gattService : services) {
                        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                            // Every characteristic of every service is matched against the known
                            // UUIDs; a later match overwrites an earlier one, and a slot with no
                            // match keeps its previous value.
                            String uuid = characteristic.getUuid().toString();
                            if (uuid.equals("f100ffd1-0451-4100-b100-000000000000")) {
                                BluetoothLeService.radonCountCharacteristic = characteristic;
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
                                // The four UUIDs from here on also set nordicDevice, which makes the
                                // disconnect handler skip the update-driven reconnect branch for
                                // such devices.
                                Log.d("MainActivity", "Test: Sett Nord 0");
                                MainActivity.nordicDevice = true;
                                BluetoothLeService.radonCountCharacteristic = characteristic;
                            } else if (uuid.equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
                                Log.d("MainActivity", "Test: Sett Nord 1");
                                MainActivity.nordicDevice = true;
                                BluetoothLeService.commInputCharacteristic = characteristic;
                            } else if (uuid.equals("6e400002-b5a3-f393-e0a9-e50e24dcca9e")) {
                                Log.d("MainActivity", "Test: Sett Nord 2");
                                MainActivity.nordicDevice = true;
                                BluetoothLeService.commOutputCharacteristic = characteristic;
                            } else if (uuid.equals("0000deff-0000-1000-8000-00805f9b34fb")) {
                                Log.d("MainActivity", "Test: Sett Nord 3");
                                MainActivity.nordicDevice = true;
                                BluetoothLeService.batteryCharacteristic = characteristic;
                            }
                        }
                    }
                    if (MainActivity.bleState.status == 0) {
                        // On a normal connection, a device with no comm input but an OAD block
                        // characteristic is treated as a forced update: the screen is kept on and
                        // forcedUpdate is set. A comm input clears the flag.
                        if (BluetoothLeService.commInputCharacteristic == null
                                && BluetoothLeService.oadBlockCharacteristic != null) {
                            Log.d("MainActivity", "Test: No comm, forcing update state");
                            MainActivity.uiHandler.post(new KeepScreenOnTask(MainActivity.this));
                            MainActivity.this.forcedUpdate = true;
                        }
                        if (BluetoothLeService.commInputCharacteristic != null) {
                            MainActivity.this.forcedUpdate = false;
                        }
                    }
                    // Services discovered with status 0 moves connectStage to 4; a nonzero
                    // status returns early and leaves the code unchanged.
                    state = 4;
                } else {
                    // Writes are only logged, with the value read as a little-endian number.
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
                    Log.d("MainActivity", "Test: Read UUID: " + uuid + " Data: " + value.toString());
                    // The firmware revision is stored only while connectStage is exactly 6,
                    // and doing so advances the code to 7; reads in any other state, or of another
                    // UUID, are ignored.
                    if (!"00002a26-0000-1000-8000-00805f9b34fb".equals(uuid) || MainActivity.connectStage != 6) {
                        return;
                    }
                    MainActivity.this.firmwareRevision = new String(value);
                    state = 7;
                }
                // Reached only from the two paths that assign state; every other action returns
                // before this, so connectStage changes only on discovery success or the
                // firmware read.
                MainActivity.connectStage = state;
            }
        };
        /**
         * Turns the connect and disconnect broadcasts into connectStage and connection flags, and
         * schedules reconnects when a working link drops. Registered in onResume and left
         * registered while paused.
         */
        public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("nu.obtalix.bluetoothLE.ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d("MainActivity", "Test: Gatt connected");
                    // The default of GATT_FAILURE makes a missing status count as failure, unlike the
                    // gatt receiver, where a missing status defaults to success.
                    if (intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE) == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("MainActivity", "Test: GATT success");
                        connectAttempting = false;
                        cancelRequested = false;
                        intentionalDisconnect = false;
                        cancelEnabled = false;
                        connectStage = 2;
                        bleState.connected = true;
                    } else {
                        Log.d("MainActivity", "Test: GATT fail");
                        connectStage = 1;
                    }
                } else if ("nu.obtalix.bluetoothLE.ACTION_GATT_DISCONNECTED".equals(action)) {
                    Log.d("MainActivity", "Test: Gatt disconnected from " + intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_ADDRESS"));
                    // A disconnect during an attempt is a failed attempt: stage 1 ends
                    // ConnectTask's wait.
                    if (connectAttempting) {
                        Log.d("MainActivity", "Test: Gatt failed connect attempt");
                        connectAttempting = false;
                        connectStage = 1;
                        bleState.connected = false;
                    } else {
                        // A drop during service discovery fails the attempt at once instead of
                        // waiting out the 60 s.
                        if (connectStage == 3) {
                            Log.d("MainActivity", "Test: Timed out during service discovery");
                            connectStage = 100;
                        }
                        bleState.connected = false;
                        // An update in progress takes precedence: it reconnects even after an
                        // intentional disconnect, unless auto-detecting or a device flagged by
                        // nordicDevice is involved.
                        if (bleState.status > 0 && !MainActivity.this.autoDetecting && !MainActivity.nordicDevice) {
                            Log.d("MainActivity", "Test: Update scheduling reconnect");
                            Log.d("MainActivity", "Test: Connection state " + connectStage + " Update state " + bleState.status);
                            BleController.this.service.waitIdle(2000);
                            new Thread(new ReconnectTask()).start();
                        } else if (!MainActivity.intentionalDisconnect) {
                            Log.d("MainActivity", "Test: Non-Intentional disconnect, scheduling reconnect");
                            Log.d("MainActivity", "Test: Connection state " + connectStage + " Update state " + bleState.status);
                            // cancelEnabled marks the following attempts as automatic reconnects,
                            // which ConnectTask handles in its give-up branch.
                            MainActivity.cancelEnabled = true;
                            BleController.this.service.waitIdle(2000);
                            new Thread(new ReconnectTask()).start();
                        }
                        intentionalDisconnect = false;
                        if (alertShown) {
                            Log.d("MainActivity", "Test: Begin trying to reconnect");
                        }
                    }
                }
            }
        };
        /**
         * Handles notifications: count values are forwarded as a little-endian long in a
         * PROTOCOL_SERVICE_COUNTS broadcast, and comm text is appended to lastStatusMessage and
         * checked for an accepted reply line.
         */
        public final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent countsIntent;
                String action = intent.getAction();
                int status = intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
                if ("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY".equals(action)) {
                    String uuid = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");
                    byte[] value = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");
                    if (uuid.equals("f100ffd1-0451-4100-b100-000000000000")
                            || uuid.equals("0000abcd-0000-1000-8000-00805f9b34fb")) {
                        countsIntent = new Intent();
                        countsIntent.setAction("PROTOCOL_SERVICE_COUNTS_gammaGuard");
                        countsIntent.putExtra("msg", MainActivity.this.bytesToLong(value));
                        MainActivity.this.sendBroadcast(countsIntent);
                    } else if (uuid.equals("c3fbc9e2-676b-9fb5-3749-2f471dcf07b2") || uuid.equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
                        String msgPart = new String(value);
                        Log.d("MainActivity", "Test: Received detector 1 comm: " + msgPart);
                        // The buffer is emptied once it holds more than 10000 characters, before
                        // the new part is added.
                        if (lastStatusMessage.length() > 10000) {
                            lastStatusMessage = "";
                        }
                        lastStatusMessage += msgPart;
                        try {
                            // Only the first complete line is compared: with expectedReply OK, a
                            // first line of ok is accepted, while ERROR keeps the sender waiting.
                            int lineEnd = lastStatusMessage.indexOf(System.getProperty("line.separator"));
                            if (lineEnd >= 0) {
                                String reply = lastStatusMessage.substring(0, lineEnd);
                                if (expectedReply.equals("")
                                        || expectedReply.toLowerCase().equals(reply.toLowerCase())) {
                                    Log.d("MainActivity", "Test: Response accepted");
                                    awaitingReply = false;
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        };
        /**
         * Same handling as the static scanCallback, for the older LE scan callback interface.
         */
        public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice newDevice, final int newRssi, byte[] scanRecord) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!MainActivity.hasDeviceAddress(newDevice.getAddress())) {
                            if (MainActivity.settings.displayAllDetectors || MainActivity.isKnownDetector(newDevice.getAddress())) {
                                MainActivity.deviceAdapter.addDevice(newDevice);
                                MainActivity.deviceAdapter.notifyDataSetChanged();
                            }
                            MainActivity.registerDevice(new DeviceEntry(newDevice, newRssi));
                            return;
                        }
                        findDeviceEntry(newDevice);
                    }
                });
            }
        };
    }

    /**
     * List of scanned devices for the scan screen, filled by the scan callbacks on the UI thread.
     * Rows show name and address, with addresses in a detector slot in bold.
     */
    public class DetectorListAdapter extends BaseAdapter {
        public ArrayList<BluetoothDevice> devices;
        public LayoutInflater inflater;

        public DetectorListAdapter() {
            devices = new ArrayList<BluetoothDevice>();
            inflater = MainActivity.this.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice device) {
            // BluetoothDevice equality is by address, so each device appears once.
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            if (view == null) {
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.addressView = view
                        .findViewById(R.id.deviceAddress);
                viewHolder.nameView = view
                        .findViewById(R.id.deviceName);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(i);
            String simpleName = device.getName();
            // A missing or empty name shows the unknown-device text.
            if (simpleName == null || simpleName.length() == 0) {
                simpleName = getString(R.string.external_unknown);
            }
            //Known detector type
            if (isKnownDetector(device.getAddress())) {
                viewHolder.nameView.setTypeface(null, Typeface.BOLD);
            } else {
                viewHolder.nameView.setTypeface(null, Typeface.NORMAL);
            }
            viewHolder.nameView.setText(simpleName);
            viewHolder.addressView.setText(device.getAddress());
            return view;
        }
    }
}
