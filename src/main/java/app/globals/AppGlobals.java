package app.globals;

import java.util.Calendar;

import nu.obtalix.RadonSniffer.MyApp;

/**
 * The app-wide state shared by the activity, the services and the graphs. There is one object,
 * reached as INSTANCE, instance or DEFAULT_STATE.
 */
public final class AppGlobals {
    /**
     * The three names are one object, so a write through any of them is seen through all.
     */
    public static final AppGlobals INSTANCE = new AppGlobals();
    public static final AppGlobals instance = INSTANCE;
    public static final AppGlobals DEFAULT_STATE = INSTANCE;

    // Link to the detector
    public boolean connected;
    public boolean listening;
    public String details = "";
    public byte sequence;
    public boolean ready;
    public boolean forceReconnect;
    public boolean autoReconnect;
    public boolean cacheRefreshNeeded = true;
    public boolean startupPending = true;
    public boolean ct007Started;
    public boolean timersStopped;
    public boolean collecting;
    public boolean timerSetupPending;
    public boolean externalMode;
    public boolean bleMode;

    /** Update state: 0 normal, 1 full image update, 2 script only, 3 update done. */
    public int status;
    /** Waits longer before the next reconnect (after a reboot or an update). */
    public boolean extendedDelay;
    /** Detector settings go back to their defaults on the next script update. */
    public boolean resetDefaults;
    public int sessionState;
    public boolean sessionActive;

    // The connected detector
    public String detectorName = "";
    public String macAddress = "";
    /**
     * -1 means no id yet. It is not an ImageRegistry key, so DeviceIds.buildName uses entry 5 for
     * it.
     */
    public int detectorId = -1;
    /**
     * -1 until a detector unit is known.
     */
    public int detectorUnit = -1;
    public String basicVersion = "";
    public String programmedAddress = "";
    public boolean basicLoaded;
    public int oadSendInterval = 20;
    public int basicSendInterval = 50;
    public int blocksPerConnection = 4;

    // Modes, readings and alarms
    public int mode;
    public int deviceState;
    public int muteState;
    public int units;
    public boolean smartMode;
    public boolean doseMode;
    public boolean silentMode;
    public double percentage;
    public double totalCount;
    public double accumulatedDose;
    public int sampleCount;
    public boolean logging;
    public boolean started;
    public boolean firstRun = true;
    public boolean awaitingData = true;
    public boolean alarmActive;
    public boolean camAlarmActive;
    public int alarmCount;
    public int camAlarmCount;
    public int logCount;

    // Battery
    public double batteryVoltage;
    public double batteryAverage;
    public boolean batteryInit = true;
    /**
     * Holds ten readings, indexed by batteryVoltageIndex, which must stay within 0..9 or the array
     * access throws.
     */
    public double[] batteryVoltages = new double[10];
    public int batteryVoltageIndex;

    // Location and the data log
    public double latitude;
    public double longitude;
    public boolean exportToCSV;
    /**
     * Both start at the time AppGlobals is first used, when INSTANCE is built.
     */
    public Calendar lastLoggingTime = Calendar.getInstance();
    public Calendar sharingStartTime = Calendar.getInstance();
    public String latestInterval = "";
    public String latestLocationText = "";

    // Graph recording and display
    public boolean graphCreated;
    public boolean graphInitialized;
    public boolean trackSessionCounts;
    public double sessionCounts;
    public boolean loading;
    /** An archived data set is shown: time labels start at timeOffset. */
    public boolean reloadFlag;
    public int timeOffset;

    /**
     * Sets the display units; with save, they are also stored as the "app_units_pref" that
     * DetectorSettings restores.
     */
    public void setUnits(int units, boolean save) {
        // Without save, only this field changes and the stored preference keeps its old value.
        this.units = units;
        if (save) {
            // Mode 0 is Context.MODE_PRIVATE. MyApp.appContext must already be set. apply changes
            // the in-memory value at once and writes to disk in the background.
            MyApp.appContext.getSharedPreferences("Saved_Settings", 0).edit().putInt("app_units_pref", units).apply();
        }
    }
}
