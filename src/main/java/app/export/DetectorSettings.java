/*
 * Holds the app's settings as public fields of one shared instance, loading each from the private
 * Saved_Settings preferences file by name. The writers (saveInt, saveString, storeDoseRateAlarm)
 * persist a value and then call loadSetting with the same name. loadSetting reloads that field,
 * mirrors the whole set of fields into the default preferences behind the settings screen, and
 * notifies every registered SettingsListener. Fields start at their declared defaults, and a
 * stored value replaces one only when its key is present. The dose-rate alarm is also stored once
 * per known device, rescaled by each device's conversion factor.
 */
package app.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.export.device.DeviceInfo;
import app.export.device.DeviceTable;
import app.dose.UnitConverter;
import app.globals.AppGlobals;
import app.settings.SettingKeys;
import nu.obtalix.RadonSniffer.MyApp;

/**
 *
 *      DetectorSettings.java
 *
 *      This is a singleton class that is used to store all app settings and user
 *      preferences.
 *
 */

public class DetectorSettings {
    /**
     * Derived in loadSetting as alarmLevel divided by UnitConverter.convert(0, 1.0). The initial
     * 50 holds only until LE_DOSE_RATE_ALARM is loaded.
     */
    public double cpsAlarmRate = 50;
    /**
     * Alarm level loaded from LE_DOSE_RATE_ALARM and truncated to an int. It is also written as
     * text to pref_key_external_alarm_level.
     */
    public int alarmLevel = 50;

    public String integrationTime = "0"; //Default values to not try to convert empty strings if no value ever stored in shared preferences
    public int loggingInterval = 300;
    public int units = 0;
    public int detectorUnit = 0;
    public boolean screenTimeout = true;
    public boolean sound = true;
    public boolean useAlarm = true;
    public boolean shareData = false;
    public boolean highSensitivityGps = false;
    public boolean powerSave = true;
    public int radresponderEventId = 348500; // Hard coded default event id
    public boolean autoUpdate = false;
    public boolean externalDetectorMode = false;
    public boolean ct007DetectorMode = false;
    public boolean useDetectorBuzzer;
    public boolean displayAllDetectors = true;
    public boolean backgroundMode = false;
    /**
     * Raw value that is persisted and shown on the settings screen. loadSetting divides it by 20.0
     * to get detectorConversion, so the default 340 yields 17.0 whenever that name is loaded,
     * replacing the initial 29.
     */
    public int detectorConversionRaw = 340;
    public double detectorConversion  = 29;
    public double detectorFactor = 1.0;
    public int deviceType = 1;
    /**
     * Replaced on each DEVICE_TYPE load by the device table's maxBatteryVoltage for deviceType, or
     * by 3.3 when no entry can be read.
     */
    public double batteryMaxVoltage = 3.3;
    public String detectorAddress = "";
    public String detectorName = "";
    public String detector1 = "";
    public String detector2 = "";
    public String detector3 = "";
    public String detector4 = "";
    public String password = "1234";
    public boolean clearBluetoothCache = false;
    public boolean enableLiveGraph = true;
    public int graphPointDuration = 1;
    public boolean enableThoronTest = false;
    public boolean enableActivitiesDebug = false;
    public boolean enableThoronSanity = false;
    public int thoronSanityThreshold = 10;
    public boolean reloadFirmware = false;

    public double warningLevel1 = 10000;
    public double warningLevel2 = 100000;
    public double warningLevel3 = 150000;

    /**
     * Captured when the instance is built, so MyApp.instance must already exist the first time
     * this class is initialized.
     */
    public Context context = MyApp.instance.getApplicationContext();

    /**
     * Created during class initialization, which runs the constructor and therefore reads every
     * setting from storage at that moment.
     */
    public static final DetectorSettings INSTANCE = new DetectorSettings();
    /**
     * Notified in list order after every load of a recognized setting, including loads made by the
     * save methods.
     */
    public List<SettingsListener> listeners = new ArrayList<>();

    public DetectorSettings() {
        Log.d("TEST","DetectorSettings Singleton created!");
        // DEVICE_TYPE is loaded first so deviceType is already set when later settings look it up
        // in the device table, such as the default dose-rate alarm.
        loadSetting("DEVICE_TYPE");
        loadAllSettings();
    }

    /**
     * Persists a float setting and reloads it. For DOSE_RATE_ALARM it also writes one key per
     * device in DeviceTable, named like DOSE_RATE_ALARM-3, then stores the value itself under
     * LE_DOSE_RATE_ALARM instead of the given name. Any other name is stored as a float under that
     * name, so this method suits only keys that loadSetting reads with getFloat.
     */
    public void storeDoseRateAlarm(String settingName, double value) {
        if (settingName.equals("DOSE_RATE_ALARM")) {

            Log.d("TEST","Storing alarm: " + String.valueOf(value));

            SharedPreferences settings = context.getSharedPreferences("Saved_Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Store the alarm for every known device, scaled by its conversion factor
            double us_v_value = value * UnitConverter.convert(0, 1.0);
            // The raw iterator relies on every key being a Long and every value a DeviceInfo; any
            // other types throw ClassCastException in the casts below.
            Iterator it = DeviceTable.devices.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String currentSettingName = settingName + "-" + ((Long)pair.getKey()).toString();

                double currentValue;
                // The Long key is compared with the int deviceType as longs. A match marks the
                // user's own device, which keeps the unscaled value.
                if(((Long) pair.getKey()).longValue() == deviceType) {
                    Log.d("TEST","This device " + ((Long)pair.getKey()).toString() +
                            " alarm: " + String.valueOf(value));

                    currentValue = value;
                } else {
                    currentValue = us_v_value/UnitConverter.convert(0, ((DeviceInfo) pair.getValue()).conversionFactor);

                    Log.d("TEST","Other device " + ((Long)pair.getKey()).toString() +
                            " alarm: " + String.valueOf(currentValue));
                }

                editor.putFloat(currentSettingName, (float) currentValue);
                editor.commit();
            }
            // The alarm itself goes under the one key loadSetting reads it from
            settingName = "LE_DOSE_RATE_ALARM";
        }

        SharedPreferences settings = context.getSharedPreferences("Saved_Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Stored as a float, so the double loses precision here, and the reload below reads back
        // the rounded value.
        editor.putFloat(settingName, (float) value);
        editor.commit();

        // The reload updates the field, the settings-screen mirror and the listeners in one step.
        loadSetting(settingName);
    }

    /**
     * Reloads every setting listed by SettingKeys, then applies the saved app_units_pref through
     * AppGlobals. If that key is absent, it falls back to the units AppGlobals already holds.
     */
    public void loadAllSettings() {
        int[] settingValues = SettingKeys.settingValues();
        for (int setting : settingValues) {
            loadSetting(SettingKeys.settingName(setting));
        }

        AppGlobals appGlobals = AppGlobals.INSTANCE;
        SharedPreferences settings = MyApp.instance.getApplicationContext().getSharedPreferences("Saved_Settings", Context.MODE_PRIVATE);
        int savedUnits = settings.getInt("app_units_pref", appGlobals.units);
        appGlobals.setUnits(savedUnits, false);
    }

    /**
     * Reads one stored value into its field, using the field's current value as the default so an
     * absent key changes nothing. For a recognized name it then rewrites the full settings-screen
     * mirror and notifies listeners; an unrecognized name returns at once and does neither. Stored
     * types must match the getter used here, since SharedPreferences throws ClassCastException on
     * a mismatch.
     */
    public final void loadSetting(final String settingName) {

        SharedPreferences settings = MyApp.instance.getApplicationContext().getSharedPreferences("Saved_Settings", Context.MODE_PRIVATE);

        if (settingName.equals("DEVICE_TYPE")) {
            deviceType = settings.getInt(settingName, deviceType);
            Log.d("DetectorSettings", Integer.toString(deviceType) );
            double maxBatV;
            try {
                // If deviceType has no table entry, the lookup yields null and the field read
                // throws; the catch then falls back to 3.3.
                maxBatV = DeviceTable.devices.get((long) deviceType).maxBatteryVoltage;
            } catch (Exception ex){
                Log.e("DetectorSettings", "Could not get max battery level for the specified device!");
                maxBatV = 3.3;
            }

            batteryMaxVoltage = maxBatV;
        } else if (settingName.equals("SOUND")) {
            sound = settings.getBoolean(settingName, sound);
        } else if (settingName.equals("UNIT_CHOICE")) {
            units = settings.getInt(settingName, units);
        } else if (settingName.equals("DETECTOR_UNIT")) {
            detectorUnit = settings.getInt(settingName, detectorUnit);
        } else if (settingName.equals("SCREEN_TIMEOUT")) {
            screenTimeout = settings.getBoolean(settingName, screenTimeout);
        } else if (settingName.equals("USE_ALARM")) {
            useAlarm = settings.getBoolean(settingName, useAlarm);
        } else if (settingName.equals("USE_DETECTOR_BUZZER")) {
            useDetectorBuzzer = settings.getBoolean(settingName, useDetectorBuzzer);
        } else if (settingName.equals("SHARE_DATA")) {
            shareData = settings.getBoolean(settingName, shareData);
        } else if (settingName.equals("HIGH_SENSITIVITY_GPS")) {
            highSensitivityGps = settings.getBoolean(settingName, highSensitivityGps);
        } else if (settingName.equals("DOSE_RATE_ALARM")) {
            // Nothing to load; only the preference screen is refreshed
        } else if (settingName.equals("LE_DOSE_RATE_ALARM")) {
            double defaultAlarmValue = 1.0;
            try {
                // The default for the stored alarm is the table's defaultAlarm for deviceType, or
                // 1.0 when no entry can be read.
                defaultAlarmValue = DeviceTable.devices.get((long) deviceType).defaultAlarm;
                Log.d("TEST","GetDefaultAlarm - " + String.valueOf(deviceType) + " alarm: " + String.valueOf(defaultAlarmValue));
            } catch (Exception ex) {
                Log.e("DetectorSettings", "Could not get default alarm for the specified device!");
            }

            float alarmValue = settings.getFloat(settingName, (float) defaultAlarmValue);

            Log.d("DetectorSettings", "Test: Retrieved alarm: " + String.valueOf(alarmValue));

            // The cast truncates toward zero, so a stored 2.7 becomes 2 and anything below 1
            // becomes 0.
            alarmLevel = (int) alarmValue;

            // Dividing the int level by a double gives a double. If convert(0, 1.0) returned 0.5,
            // a level of 50 would give 100.
            cpsAlarmRate = alarmLevel/UnitConverter.convert(0, 1.0);

            Log.d("DetectorSettings", "Test: cpsAlarmRate set to " + cpsAlarmRate + " uSvAlarmRate set to " + alarmLevel);
        } else if (settingName.equals("INTEGRATION_TIME")) {
            integrationTime = settings.getString(settingName, integrationTime);
        } else if (settingName.equals("SHARING_INTERVAL")) {
            loggingInterval = settings.getInt(settingName, loggingInterval);
        } else if (settingName.equals("DETECTOR_FACTOR")) {
            detectorFactor = settings.getFloat(settingName, (float)detectorFactor);
        } else if (settingName.equals("COUNTS_TO_USV_CONVERSION")) {
            // Nothing to load; only the preference screen is refreshed
        } else if (settingName.equals("DETECTOR_CONVERSION")) {
            // Stored as a float but truncated to an int, so 345.9 reads back as 345, which gives a
            // detectorConversion of 17.25.
            detectorConversionRaw = (int) settings.getFloat(settingName, detectorConversionRaw);
            detectorConversion  = detectorConversionRaw / 20.0;


        } else if(settingName.equals("DETECTOR_NAME")) {
            detectorName = settings.getString(settingName, detectorName);
        } else if(settingName.equals("DETECTOR_ADDRESS")) {
            detectorAddress = settings.getString(settingName, detectorAddress);
        } else if(settingName.equals("POWER_SAVE")) {
            powerSave = settings.getBoolean(settingName, powerSave);
        } else if(settingName.equals("EXTERNAL_DETECTOR_MODE")) {
            externalDetectorMode = settings.getBoolean(settingName, externalDetectorMode);
        } else if(settingName.equals("CT007_DETECTOR_MODE")) {
            ct007DetectorMode = settings.getBoolean(settingName, ct007DetectorMode);
        } else if(settingName.equals("BACKGROUND_MODE")) {
            backgroundMode = settings.getBoolean(settingName, backgroundMode);
        } else if (settingName.equals("RADRESPONDER_EVENTID")) {
            radresponderEventId = settings.getInt(settingName, radresponderEventId);
        } else if(settingName.equals("AUTO_UPDATE")) {
            autoUpdate = settings.getBoolean(settingName, autoUpdate);
        } else if(settingName.equals("DETECTOR1")) {
            detector1 = settings.getString(settingName, detector1);
        } else if(settingName.equals("DETECTOR2")) {
            detector2 = settings.getString(settingName, detector2);
        } else if(settingName.equals("DETECTOR3")) {
            detector3 = settings.getString(settingName, detector3);
        } else if(settingName.equals("DETECTOR4")) {
            detector4 = settings.getString(settingName, detector4);
        } else if(settingName.equals("PASSWORD")) {
            password = settings.getString(settingName, password);
        } else if(settingName.equals("WARNING_LEVEL1")) {
            warningLevel1 = settings.getFloat(settingName, (float) warningLevel1);
        } else if(settingName.equals("WARNING_LEVEL2")) {
            warningLevel2 = settings.getFloat(settingName, (float) warningLevel2);
        } else if(settingName.equals("WARNING_LEVEL3")) {
            warningLevel3 = settings.getFloat(settingName, (float) warningLevel3);
        } else if (settingName.equals("DISPLAY_ALL_DETECTORS")) {
            displayAllDetectors = settings.getBoolean(settingName, displayAllDetectors);
        } else if (settingName.equals("CLEAR_BLUETOOTH_CACHE")) {
            clearBluetoothCache = settings.getBoolean(settingName, clearBluetoothCache);
        } else if (settingName.equals("ENABLE_LIVE_GRAPH")) {
            enableLiveGraph = settings.getBoolean(settingName, enableLiveGraph);
        } else if (settingName.equals("GRAPH_POINT_DURATION")) {
            graphPointDuration = settings.getInt(settingName, graphPointDuration);
        } else if (settingName.equals("ENABLE_THORON_TEST")) {
            enableThoronTest = settings.getBoolean(settingName, enableThoronTest);
        } else if (settingName.equals("ENABLE_ACTIVITIES_DEBUG")) {
            enableActivitiesDebug = settings.getBoolean(settingName, enableActivitiesDebug);
        } else if (settingName.equals("ENABLE_THORON_SANITY")) {
            enableThoronSanity = settings.getBoolean(settingName, enableThoronSanity);
        } else if (settingName.equals("THORON_SANITY_THRESHOLD")) {
            thoronSanityThreshold = settings.getInt(settingName, thoronSanityThreshold);
        } else if (settingName.equals("RELOAD_FIRMWARE")) {
            reloadFirmware = settings.getBoolean(settingName, reloadFirmware);
        } else {
            return;
        }

        //Display changes on the settings screen immediately:
        final SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Every mirrored field is rewritten whichever setting changed, so after each load these
        // keys match all the listed in-memory values. Numbers are stored as strings in this file.
        preferenceEditor.putString("pref_key_units", Integer.toString(units));
        preferenceEditor.putString("pref_key_detector_unit", Integer.toString(detectorUnit));
        preferenceEditor.putString("pref_key_logging_interval", Integer.toString(loggingInterval));
        preferenceEditor.putBoolean("pref_key_external_sound", sound);
        preferenceEditor.putBoolean("pref_key_external_alarm", useAlarm);
        // The mirror shows the truncated int alarmLevel, not the float kept in Saved_Settings.
        preferenceEditor.putString("pref_key_external_alarm_level", Integer.toString(alarmLevel));
        preferenceEditor.putBoolean("pref_key_external_buzzer", useDetectorBuzzer);
        preferenceEditor.putBoolean("pref_key_external_logging", shareData);
        preferenceEditor.putBoolean("pref_key_high_sensitivity_gps", highSensitivityGps);
        preferenceEditor.putBoolean("pref_key_screen_timeout", screenTimeout);
        preferenceEditor.putBoolean("pref_key_background_mode", backgroundMode);
        preferenceEditor.putString("pref_key_radresponder_eventid", Integer.toString(radresponderEventId));
        preferenceEditor.putBoolean("pref_key_external_auto_update", autoUpdate);
        preferenceEditor.putString("pref_key_external_conversion", Integer.toString(detectorConversionRaw));
        preferenceEditor.putString("pref_key_detector1", detector1);
        preferenceEditor.putString("pref_key_detector2", detector2);
        preferenceEditor.putString("pref_key_detector3", detector3);
        preferenceEditor.putString("pref_key_detector4", detector4);
        preferenceEditor.putString("pref_key_password", password);
        // Warning levels are narrowed to float before becoming text, so 10000 appears as 10000.0.
        preferenceEditor.putString("pref_key_warning_level1", Float.toString((float) warningLevel1));
        preferenceEditor.putString("pref_key_warning_level2", Float.toString((float) warningLevel2));
        preferenceEditor.putString("pref_key_warning_level3", Float.toString((float) warningLevel3));
        preferenceEditor.putBoolean("pref_key_external_display_all_detectors", displayAllDetectors);
        preferenceEditor.putBoolean("pref_key_external_clear_bluetooth_cache", clearBluetoothCache);
        preferenceEditor.putBoolean("pref_key_external_graphing", enableLiveGraph);
        preferenceEditor.putString("pref_key_graphing_duration", Integer.toString(graphPointDuration));
        preferenceEditor.putBoolean("pref_key_thoron_test", enableThoronTest);
        preferenceEditor.putBoolean("pref_key_activities_debug", enableActivitiesDebug);
        preferenceEditor.putBoolean("pref_key_thoron_sanity", enableThoronSanity);
        preferenceEditor.putString("pref_key_thoron_sanity_threshold", Integer.toString(thoronSanityThreshold));
        preferenceEditor.commit();

        // Listeners run on the caller's thread after the mirror is committed, so they can read the
        // updated fields and preferences.
        for (SettingsListener listener : listeners) {
            listener.onSettingChanged(settingName);
        }
    }

    /*   Store given value to shared preferences and reload it */
    public void saveInt(String name, int value) {

        // Only names that loadSetting reads with getInt, such as SHARING_INTERVAL or DEVICE_TYPE,
        // fit here; otherwise the reload throws ClassCastException.
        SharedPreferences settings = context.getSharedPreferences("Saved_Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(name, value);
        editor.commit();

        // A name that loadSetting does not recognize is still stored, but no field, mirror key or
        // listener is affected.
        loadSetting(name);
    }

    /**
     * Counterpart to saveInt for string settings such as DETECTOR_NAME or PASSWORD. The name must
     * be one that loadSetting reads with getString.
     */
    public void saveString(String name, String value) {
        SharedPreferences settings = context.getSharedPreferences("Saved_Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(name, value);
        editor.commit();

        loadSetting(name);
    }
}
