package app.radon.scan;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan, with the signal strength it was seen at.
 */
public class DeviceEntry {
    public BluetoothDevice device;
    /**
     * The value is in dBm as the scan reported it; the nearer to zero, the stronger.
     */
    public int rssi;

    public DeviceEntry(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
