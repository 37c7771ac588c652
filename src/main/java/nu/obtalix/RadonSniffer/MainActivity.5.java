package nu.obtalix.RadonSniffer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.sniffer.core.tabs.Plugin;
import app.export.NavigationListener;
import app.export.DetectorSettings;
import app.export.SettingsListener;
import app.model.remote.EventFilter;
import app.sniffer.core.state.AppGlobals;

import g.b.c.c_2;
import g.b.c.j_2;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import nu.obtalix.RadonSniffer.radresponderAPI.LoginActivity;

/**
 * Main screen. Most state is kept in static fields so the fragments and adapters can reach it, and
 * values survive while the process lives, not just this instance.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends j_2 implements SettingsListener {
    /**
     * Set while a runtime permission request is open. onUserLeaveHint checks it so the permission
     * dialog does not trigger a reset.
     */
    public static boolean permissionPending;
    public static boolean locationGranted;
    public static boolean busy;

    /**
     * Both settings and bleState point at shared singletons, so a change made here is seen
     * everywhere that uses them.
     */
    public static DetectorSettings settings = DetectorSettings.INSTANCE;
    public static AppGlobals bleState = AppGlobals.INSTANCE;

    public static DetectorFragment detectorFragment = null;
    public static ExternalPreferenceFragment settingsFragment = null;
    public static app.graph2.GraphListFragment archiveListFragment = null;
    /**
     * The fragment fields below are created lazily by the tab adapters and shared by both
     * adapters, so switching adapters reuses the same instances.
     */
    public static int archiveIndex = -1;
    public static app.graph.BleDeviceHolder dataFragment = null;
    public static app.graph.BleGattHolder configFragment = null;
    public static app.graph.RadonGraphFragment calibrationView = null;
    public static app.graph.BleServiceHolder historyFragment = null;
    public static Plugin callbacks = null;
    /**
     * Screen ids, with the current screen on top. onBackPressed pops the top and shows the new
     * top.
     */
    public static ArrayDeque<Integer> navigationHistory = new ArrayDeque<>();
    public static boolean secureUnlocked = false;
    public static boolean cancelEnabled = false;
    public static boolean eventDialogPending = false;
    public DetectorSettings appSettings = DetectorSettings.INSTANCE;
    public static c_2 actionBar;
    public static Handler uiHandler;
    public int lastMode = 0;
    public boolean pendingRequestFlag = false;
    public boolean locationSettingsOpened = false;
    public boolean autoDetecting = false;
    public String lastConsoleText = "";
    public boolean deviceConnected = false;
    public boolean awaitingLocation = false;
    public boolean autoSend = false;
    public boolean alarmShown = false;
    public String consoleCommand = "";
    public String consoleResponse = "";
    public boolean forceUpdateState = false;
    public boolean active = false;
    public String lastDetectorId = "";
    public String lastStatusMessage = "";
    public boolean adapterReady = false;
    public String expectedReply = "";
    public int lastCode = 0;
    public BroadcastReceiver gattReceiver;

    /**
     * Tab adapter with a Graph tab. There are 3 base tabs, plus one for each enabled option: 3 to
     * 5 tabs in all.
     */
    public class ExtendedTabAdapter extends g.n.a.b {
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
         * Tab count; this must match the length of tabTitles or d() would index past the list.
         */
        @Override
        public int c() {
            return tabCount;
        }

        /**
         * Returns the fragment for a tab, creating it on first use. Unknown positions give null.
         */
        @Override
        public Fragment f(int position) {
            switch (position) {
                case 0:
                    if (dataFragment == null) {
                        dataFragment = new app.graph.BleDeviceHolder();
                    }
                    return dataFragment;
                case 1:
                    if (configFragment == null) {
                        configFragment = new app.graph.BleGattHolder();
                    }
                    return configFragment;
                case 2:
                    if (calibrationView == null) {
                        calibrationView = new app.graph.RadonGraphFragment();
                    }
                    return calibrationView;
                // Position 3 is Thoron when that tab is enabled, and Debug otherwise. With neither
                // option the adapter has only 3 tabs, so this is never reached.
                case 3:
                    if (tabTitles.get(3).equals("Thoron")) {
                        Log.i("MainActivity", "XYZ TEST123");

                        if (historyFragment == null)
                            historyFragment = new app.graph.BleServiceHolder();

                        return historyFragment;
                    } else {
                        Log.i("MainActivity", "XYZ AAAAA");

                        if (callbacks == null)
                            callbacks = new Plugin();

                        return callbacks;
                    }
                // Position 4 exists only when both Thoron and Debug are enabled, so it is always
                // Debug.
                case 4:
                    Log.i("MainActivity", "XYZ BBBBB");

                    if (callbacks == null)
                        callbacks = new Plugin();

                    return callbacks;
            }
            return null;
        }

        @Override
        public CharSequence d(int position) {
            return tabTitles.get(position);
        }
    }

    /**
     * Same as ExtendedTabAdapter without the Graph tab, so every optional tab sits one position
     * earlier. It has 2 to 4 tabs.
     */
    public class BasicTabAdapter extends g.n.a.b {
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
        public int c() {
            return tabCount;
        }

        @Override
        public Fragment f(int position) {
            switch (position) {
                case 0:
                    if (dataFragment == null) {
                        dataFragment = new app.graph.BleDeviceHolder();
                    }
                    return dataFragment;
                case 1:
                    if (configFragment == null) {
                        configFragment = new app.graph.BleGattHolder();
                    }
                    return configFragment;
                // Position 2 is Thoron when that tab is enabled, and Debug otherwise.
                case 2: {
                    if (tabTitles.get(2).equals("Thoron")) {
                        if (historyFragment == null)
                            historyFragment = new app.graph.BleServiceHolder();

                        return historyFragment;
                    } else {
                        if (callbacks == null)
                            callbacks = new Plugin();

                        return callbacks;
                    }
                }
                case 3:
                    if (callbacks == null)
                        callbacks = new Plugin();

                    return callbacks;
            }

            return null;
        }

        @Override
        public CharSequence d(int position) {
            return tabTitles.get(position);
        }
    }

    /**
     * Settings screen. The secure section is added straight away if it was already unlocked this
     * session, and otherwise only after the password prompt succeeds.
     */
    public static class ExternalPreferenceFragment extends PreferenceFragment {
        public DetectorSettings settings = DetectorSettings.INSTANCE;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Read once, so the choice of layout at creation does not change even if the unlock
            // happens later.
            boolean isUnlocked = secureUnlocked;

            addPreferencesFromResource(R.xml.external_preferences);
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
                            final EditText passwordField = (EditText) view.findViewById(R.id.textPassword);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setView(view);
                            builder.setTitle(getString(R.string.prompt_attention));
                            builder.setMessage(getString(R.string.prompt_passwordsettings));

                            builder.setPositiveButton(getString(R.string.prompt_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String password = passwordField.getText().toString().trim();

                                    Log.d("MainActivity", "Test: Entered password");

                                    // The entered text is trimmed before comparing, so leading or
                                    // trailing spaces still match.
                                    if (password.equals(settings.password)) {
                                        Log.d("MainActivity", "Test: Password correct");
                                        Toast.makeText(getActivity(), getString(R.string.prompt_passwordcorrect), Toast.LENGTH_SHORT).show();
                                        addPreferencesFromResource(R.xml.external_secure_preferences);
                                        // The flag is static, so later instances of this fragment
                                        // load the secure section directly.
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

                        // Returning false lets the default click handling go ahead after the
                        // prompt is shown.
                        return false;
                    }
                };

                Preference secureSettings = findPreference("pref_secure_settings");
                secureSettings.setOnPreferenceClickListener(listener);
            }
        }

        /**
         * Shows each stored detector id as the summary of its slot. If any preference is missing,
         * the exception stops the remaining updates and is only logged.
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
     * When waiting, this makes up to 3 attempts (lastCode counts them). Each attempt polls every
     * 10 ms for up to 100 polls, which is about 1 s. An attempt succeeds only when adapterReady is
     * cleared during that wait. This blocks the calling thread for up to about 3 s, so it must not
     * be called on the UI thread.
     */
    public final boolean sendCommandRetrying(String command, boolean doWaitForReply, String expectedResponse) {
        Log.d("MainActivity", "Test: Send console: " + command);
        boolean success = false;

        // lastCode and lastStatusMessage are reset for each call and read as the outcome of this
        // call.
        lastCode = 0;
        lastStatusMessage = "";

        if (doWaitForReply) {
            // Raised before writing so that a fast reply, which clears the flag, is not lost.
            adapterReady = true;
            expectedReply = expectedResponse;

            while (adapterReady && lastCode < 3) {
                success = false;

                if (writeConsoleText(command)) {
                    int count = 0;

                    while (adapterReady && count < 100) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }

                        count++;
                    }

                    if (!adapterReady) {
                        success = true;
                    }
                }

                // A write that fails also counts as an attempt, so a write that keeps failing ends
                // after 3 tries.
                if (!success) {
                    // Retry
                    lastStatusMessage = "";
                    lastCode++;
                }
            }

        } else {
            // Without waiting, success only means the write succeeded.
            adapterReady = false;
            expectedReply = "";
            success = writeConsoleText(command);
        }

        return success;
    }

    /**
     * Sharing needs both location and file permissions. If either check fails, sharing is stored
     * as off. The check calls with true may start a permission request.
     */
    public void setDataSharing(boolean shareData) {
        if (shareData && !checkLocationPermissions(0, true)) {
            stopService(new Intent(this, LocationService.class));
            settings.shareData = false;
        } else if (shareData && !checkFilePermissions(0, true)) {
            settings.shareData = false;
        } else if (shareData) {
            // The service is stopped before it is started so that an instance already running is
            // restarted.
            stopService(new Intent(this, LocationService.class));
            startService(new Intent(this, LocationService.class));
            bleState.sharingStartTime = Calendar.getInstance();
            settings.shareData = true;
        } else if (!shareData) {
            settings.shareData = false;
        }

    }

    /**
     * Stores the id in the first empty slot of four. When all four are filled, the id is not
     * stored. The id is not compared with ids already stored, so the same id can take more than
     * one slot.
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

        setDataSharing(shareData);
    }

    public void clickExternal(View view) {
        if (checkLocationPermissions(R.id.external_detector, false)) {
            showFragment(R.id.external_detector, true);
        }
    }

    public void clickRadResponderLogin(View view) {
        // Keeps onUserLeaveHint from resetting the app while the login activity is in front.
        eventDialogPending = true;

        Intent authIntent = new Intent(getBaseContext(), LoginActivity.class);
        authIntent.putExtra("RR_CLIENT_ID", getResources().getString(R.string.rr_client_id));
        authIntent.putExtra("RR_CLIENT_SECRET", getResources().getString(R.string.rr_client_secret));
        authIntent.putExtra("RR_REDIRECT_URL", getResources().getString(R.string.rr_redirect_uri));

        EventFilter scopes = new EventFilter(1, 2, 3);

        authIntent.putExtra("RR_SCOPES", scopes);

        // Request code 1 identifies the login result.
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


    /**
     * Back is ignored while a session runs. Otherwise it goes to the previous screen. From the
     * first screen it resets the app, unless background mode or cancel is enabled.
     */
    @Override
    public void onBackPressed() {
        if (bleState.sessionMode != 0 || bleState.sessionActive) {
            // Do nothing while a session is active
        } else {
            Log.d("MainActivity", "Test: Back button pressed " + navigationHistory.size());

            if (navigationHistory.size() > 1) {
                navigationHistory.pop();
                // Passes false so the screen returned to is not pushed onto the history again.
                showFragment(navigationHistory.peek(), false);
            } else if (!settings.backgroundMode && !cancelEnabled) {
                resetApp();
            }
        }
    }

    @Override
    public void onPause() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        // unregisterReceiver throws if the receiver is not registered, so the error is ignored.
        if (stateReceiver != null) {
            try {
                unregisterReceiver(stateReceiver);
            } catch (Exception e) {
            }
        }

        if (gattReceiver != null) {
            try {
                unregisterReceiver(gattReceiver);
            } catch (Exception e) {
            }
        }

        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        actionBar.f();
    }

    /**
     * Request code 1 is location and request code 2 is file storage. A successful grant reopens
     * the screen that asked for it (lastMode) and completes any pending share-data change.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionPending = false;

        switch (requestCode) {
            case 1:
                if (isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The permission is granted but location is turned off. This returns without
                    // clearing pendingRequestFlag, so the pending change stays open until the user
                    // acts on the dialog.
                    if (!isLocationEnabled()) {
                        showLocationServiceDialog();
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
                    // A denial stores sharing as off, but pendingRequestFlag stays set.
                    if (pendingRequestFlag) {
                        saveBooleanSetting("SHARE_DATA", false);
                    }
                }
                break;
            case 2:
                if (isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    busy = true;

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
        if (!settings.backgroundMode && !cancelEnabled && !eventDialogPending && bleState.sessionMode == 0 && !bleState.sessionActive && !permissionPending && !locationSettingsOpened) {
            resetApp();
        }
    }

    /**
     * Apply new screen timeout setting. If screen timeout is disabled, the app
     * keeps the screen on.
     */
    public void applyScreenTimeout() {
        // Window flags must be changed on the UI thread, so this is posted even when called from
        // elsewhere.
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
     * Waits 500 ms, then clears deleteRequested if it is set. Run it off the UI thread.
     */
    public class DeleteFlagTask implements Runnable {
        public DeleteFlagTask(NavigationListener refresh) {
        }

        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if (deleteRequested) {
                Log.i("MainActivity", "DELETE 1 and 2");
                deleteRequested = false;
            }
        }
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView addressView;
    }

    public void scheduleUiUpdate() {
        uiHandler.post(new KeepScreenOnTask(this));
    }

    /**
     * Reads the bytes with byte 0 as the least significant byte. For example, {0x01, 0x02} gives
     * 0x0201, which is 513.
     */
    public long bytesToLong(byte[] bytes) {
        long result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result += (long) ((bytes[i] & 0xFF) << i * 8);
        }
        return result;
    }

    /**
     * True if either the GPS or the network provider is enabled.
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

}
