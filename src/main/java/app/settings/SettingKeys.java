package app.settings;

/**
 * Ids and names of the stored settings and of the command queues. An id is the position in its
 * list plus one.
 */
public final class SettingKeys {
    /** Every key DetectorSettings.loadSetting reads. */
    public static final String[] SETTINGS = {"DEVICE_TYPE", "SOUND", "UNIT_CHOICE", "DETECTOR_UNIT", "SCREEN_TIMEOUT",
            "USE_ALARM", "USE_DETECTOR_BUZZER", "SHARE_DATA", "HIGH_SENSITIVITY_GPS", "DOSE_RATE_ALARM", "LE_DOSE_RATE_ALARM",
            "INTEGRATION_TIME", "SHARING_INTERVAL", "DETECTOR_FACTOR", "COUNTS_TO_USV_CONVERSION", "DETECTOR_CONVERSION",
            "DETECTOR_NAME", "DETECTOR_ADDRESS", "POWER_SAVE", "EXTERNAL_DETECTOR_MODE", "CT007_DETECTOR_MODE",
            "BACKGROUND_MODE", "RADRESPONDER_EVENTID", "AUTO_UPDATE", "DETECTOR1", "DETECTOR2", "DETECTOR3", "DETECTOR4",
            "PASSWORD", "WARNING_LEVEL1", "WARNING_LEVEL2", "WARNING_LEVEL3", "DISPLAY_ALL_DETECTORS",
            "CLEAR_BLUETOOTH_CACHE", "ENABLE_LIVE_GRAPH", "GRAPH_POINT_DURATION", "ENABLE_THORON_TEST",
            "ENABLE_ACTIVITIES_DEBUG", "ENABLE_THORON_SANITY", "THORON_SANITY_THRESHOLD", "RELOAD_FIRMWARE"};

    /** Queue 1 holds the priority commands and is sent first. */
    public static final String[] QUEUES = {"HighQueue", "LowQueue"};

    /**
     * Ids run from 1 to n, e.g. the 41 keys get 1 to 41. Inserting a key renumbers every key after
     * it.
     */
    public static int[] settingValues() {
        int[] values = new int[SETTINGS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static String settingName(int setting) {
        // Id 1 is DEVICE_TYPE. An id of 0 or above the key count throws
        // ArrayIndexOutOfBoundsException.
        return SETTINGS[setting - 1];
    }

    public static int toQueueId(int queue) {
        // Turns a 1-based queue id into an array index, e.g. 1 gives 0.
        return queue - 1;
    }

    public static String queueName(int queue) {
        // Queue 1 is HighQueue and 2 is LowQueue; any other value throws.
        return QUEUES[queue - 1];
    }
}
