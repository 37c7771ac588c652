package app.export.device;

import java.util.HashMap;
import java.util.Map;

/**
 * The device types a detector reports (reply to request 4), keyed by the type id. Type 1 is the
 * default of DetectorSettings.deviceType and carries DetectorSettings' own defaults (3.3 V battery,
 * alarm level 50).
 */
public final class DeviceTable {
    public static final Map<Long, DeviceInfo> devices = new HashMap<>();

    static {
        // For any type id not listed here, get returns null.
        devices.put(1L, new DeviceInfo("Detector", 1.0, 3.3, 50));
    }
}
