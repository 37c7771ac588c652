package app.export.device;

/**
 * What the app knows about one device type that a detector reports.
 */
public class DeviceInfo {
    public String name;
    public double conversionFactor;
    public double maxBatteryVoltage;
    public double defaultAlarm;

    /**
     * Holds one type's name, conversion factor, full battery voltage and default alarm level.
     */
    public DeviceInfo(String name, double conversionFactor, double maxBatteryVoltage, double defaultAlarm) {
        this.name = name;
        this.conversionFactor = conversionFactor;
        this.maxBatteryVoltage = maxBatteryVoltage;
        this.defaultAlarm = defaultAlarm;
    }
}
