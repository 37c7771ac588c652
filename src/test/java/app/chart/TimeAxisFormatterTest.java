package app.chart;

import static org.junit.Assert.assertEquals;

import app.export.ActiveSession;

import java.util.TimeZone;

import org.junit.Test;

public class TimeAxisFormatterTest {
    @Test
    public void labelsAreTheSessionTimeOrTheArchivedSetsTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        TimeAxisFormatter formatter = new TimeAxisFormatter();

        // Live: seconds after the session's start (epoch seconds), in the local zone
        ActiveSession.startTime = 3600;
        // 3600 + 90 s is 01:01:30 UTC, shown at +2 h.
        assertEquals("03:01:30", formatter.getFormattedValue(90, null));

        // Archive: seconds after the set's start, plus the zone's offset
        formatter.config.reloadFlag = true;
        formatter.config.timeOffset = 7200;
        // 7200 + 90 s is 02:01:30 UTC, plus the 2 h offset.
        assertEquals("04:01:30", formatter.getFormattedValue(90, null));

        // Archive in summer time: the zone's offset on that day (Berlin, 1 July 2021: UTC+2)
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        formatter.config.timeOffset = 1625097600;
        // 00:01:30 UTC plus 2 h.
        assertEquals("02:01:30", formatter.getFormattedValue(90, null));
    }
}
