package app.chart;

import app.export.ActiveSession;
import app.chart.axis.AxisType;
import app.chart.format.ValueFormatter;
import app.globals.AppGlobals;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalTime;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Converts the time values (seconds) on a chart axis to an hours:minutes:seconds string.
 * INHERITANCE: ValueFormatter - returns a String formatted version of the value (Hms time).
 */
public final class TimeAxisFormatter implements ValueFormatter {

    // Global settings deciding which time base is used.
    public AppGlobals config = AppGlobals.INSTANCE;

    /**
     * Overrides required method for {@link ValueFormatter}.
     *
     *
     * @param value the value read from the given entry.
     * @param axis the axis being formatted.
     *
     * @return the final view string associated for the axis.
     */
    @Override
    public String getFormattedValue(float value, AxisType axis) {
        // Get the default timezone offset (seconds).
        TimeZone tz = TimeZone.getDefault();
        // The zone's offset at the labelled hive time, so daylight saving is counted during
        // summer time.
        int timeZoneOffsetSeconds = tz.getOffset(1000L * ((long)value + this.config.timeOffset)) / 1000;

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

        String entryString;

        // Hive time: the value plus the time zone offset and the hive base time, shown as a time of day.
        if ( this.config.reloadFlag ) {
            // Hive time adds the offset manually because the LocalTime result is printed without
            // the local zone applied.
            entryString = LocalTime.MIN.plus(Duration.ofSeconds(timeZoneOffsetSeconds + (long)value + this.config.timeOffset)).toString();
        }
        // All other cases convert the float value (seconds) to a regular hours, minutes, seconds (HMS) format.
        else {

            // Convert the value plus the base time (seconds from 1970) to a time string.
            // Value and startTime are seconds; multiplied by 1000 for Date milliseconds. For
            // example value 90 with startTime 0 gives 1970 plus 90 s, formatted in the local zone.
            entryString = formatter.format(new Date(1000 * ((long)value + ActiveSession.startTime)));
        }
        return entryString;
    }
}
