package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.chart.data.Entry;
import app.chart.data.LineDataSet;
import app.data.DataPoint;
import app.data.DataPointDao;
import app.data.DataSetStruct;
import app.data.DataSetStructDao;
import app.dose.GraphRecorder;
import app.export.DetectorSettings;
import app.graph.RadonGraphFragment;
import host.AppHost;
import host.BleDetector;
import nu.obtalix.RadonSniffer.charting.charts.LineChart;
import nu.obtalix.RadonSniffer.room.AppDatabase;

/** Recording graph points while measuring, one data set per session, and the live Graph tab that plots them. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    static List<DataSetStruct> sets() {
        // The casts reach the Room DAOs behind the recorder's database.
        return ((DataSetStructDao) ((AppDatabase) GraphRecorder.database).dataSetDao()).getAllDataSets();
    }

    static List<DataPoint> points(int set) {
        return ((DataPointDao) ((AppDatabase) GraphRecorder.database).pointDao()).getPointsForDataSet(set);
    }

    static LineChart chart() {
        return MainActivity.radonGraphFragment.getView().findViewById(R.id.chart);
    }

    static List<LineDataSet> lines() {
        // No line data reads as an empty list, so the size checks also work before anything is
        // plotted.
        return chart().getLineData() == null ? List.of() : chart().getLineData().getDataSets();
    }

    static String text(int id) {
        return ((TextView) MainActivity.radonGraphFragment.getView().findViewById(id)).getText().toString();
    }

    // The moving average the graph plots at point i: the rt points before it (the first rt for the first entries)
    static double average(List<DataPoint> p, int i, int rt, boolean smart) {
        double sum = 0;
        // The window is [max(i,rt)-rt, max(i,rt)), which leaves out point i itself once i >= rt.
        // With rt=1, i=0 averages point 0 and i=3 averages point 2; with rt=2, i=5 averages points
        // 3 and 4. The sum is always divided by rt.
        for (int j = Math.max(i, rt) - rt; j < Math.max(i, rt); j++) {
            sum += smart ? p.get(j).smartValue : p.get(j).dumbValue;
        }
        return sum / rt;
    }

    // Whether the recent view plots each point at its time with its average per 15 s of a point, in Bq/m3 or pCi/L
    static boolean plots(int set, int rt, boolean smart, boolean pCi) {
        List<DataPoint> p = points(set);
        if (lines().size() != 1 || lines().get(0).getEntries().size() != p.size()) {
            return false;
        }
        for (int i = 0; i < p.size(); i++) {
            Entry e = lines().get(0).getEntries().get(i);
            // Compared exactly after the same cast to float; pCi/L divides by 37, since 37 Bq/m3
            // is 1 pCi/L, and both units divide by the interval scale.
            if (e.getX() != p.get(i).timeOffset || e.getY() != (float) (average(p, i, rt, smart) / (pCi ? 37 : 1) / MainActivity.radonGraphFragment.getIntervalScale())) {
                return false;
            }
        }
        return true;
    }

    // Counts per second that a point's raw value stands for: conversion x 20 x the counts of its 15 s / 3
    static double countRate(DataPoint p) {
        // Inverse of the stored value: with conversion 1, 75 counts in 15 s store 1 x 20 x 75 / 3
        // = 500, and 500 x 3 / (1 x 20 x 15) gives 5 counts per second.
        return p.dumbValue * 3 / (DetectorSettings.INSTANCE.detectorConversion * 20 * 15);
    }

    static void connect(AppHost host, BleDetector d) {
        d.advertise();
        host.run(100);
        BleConnectTest.tap(host, d.device.getName());
        assertTrue(host.runUntil(() -> MainActivity.alertShown && !host.activity.progressDialog.isShowing(), 20000));
        // Page index 2 is the Graph tab.
        MainActivity.detectorFragment.viewPager.setCurrentItem(2);
        host.run(100);
    }

    @Test
    public void sessionsRecordPointsThatTheGraphTabPlots() throws Exception {
        DetectorSettings settings = DetectorSettings.INSTANCE;
        // Set before the app starts; three points then arrive within the 60 s wait.
        settings.graphPointDuration = 1;
        AppHost host = AppHost.start();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.25);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        BleDetector a = BleDetector.programmed("C0:FF:EE:00:00:12", "CT007-R12");
        a.countRate = 5;

        // the Graph tab opens before any point: it asks for data and plots nothing
        connect(host, a);
        RadonGraphFragment graph = MainActivity.radonGraphFragment;
        View view = graph.getView();
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "REQUEST_DATA".equals(i.getAction())));
        assertTrue(sets().isEmpty());
        assertNull(chart().getLineData());

        // every 15 samples a point in the session's data set, with the count rate and the place
        assertTrue(host.runUntil(() -> sets().size() == 1 && points(0).size() == 3, 60000));
        DataSetStruct set = sets().get(0);
        List<DataPoint> p = points(0);
        assertEquals(3, set.valuesCount);
        assertEquals("CT007-R12", set.deviceUsed);
        // Within 0.2 of the detector's 5 counts per second.
        assertEquals(5, countRate(p.get(2)), 0.2);
        assertEquals(45.5, p.get(2).latitude, 0);
        assertEquals(-73.25, p.get(2).longitude, 0);
        assertEquals(0, p.get(0).timeOffset);
        assertTrue(host.runUntil(() -> plots(0, 1, false, false), 3000));

        // smart mode and pCi/L change the plotted values; both units divide by a point's duration
        graph.setIntervalScale(2);
        // The switch toggles smart mode; the second click turns it back off.
        MainActivity.detectorFragment.externalSwitch.performClick();
        assertTrue(host.runUntil(() -> plots(0, 1, true, false), 3000));
        view.findViewById(R.id.radioButtonpCi1).performClick();
        assertTrue(host.runUntil(() -> plots(0, 1, true, true), 3000));
        assertEquals("pCi/L", text(R.id.GraphUnitsLabel));
        graph.setIntervalScale(1);
        view.findViewById(R.id.radioButtonBq1).performClick();
        MainActivity.detectorFragment.externalSwitch.performClick();
        assertTrue(host.runUntil(() -> plots(0, 1, false, false), 3000));

        // a tap on a point shows its time, date, rate and place; the map button opens the place
        chart().highlightValue(p.get(2).timeOffset, 0);
        long t = set.initialTime + p.get(2).timeOffset;
        // t is seconds since the epoch; the raw zone offset is added, ignoring daylight time, and
        // floorMod keeps the result within 0..86399 even for negative sums.
        assertEquals(LocalTime.ofSecondOfDay(Math.floorMod(t + TimeZone.getDefault().getRawOffset() / 1000, 86400)),
                LocalTime.parse(text(R.id.timeVal)));
        assertEquals(new SimpleDateFormat("MMMM d, yyyy").format(new Date(t * 1000)), text(R.id.textDate));
        assertEquals(String.format("%.2f Bq/m3", average(p, 2, 1, false)), text(R.id.rateVal));
        assertEquals(String.format("Lat: %.6f", 45.5), text(R.id.textLat));
        view.findViewById(R.id.MapButton).performClick();
        Intent map = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getData().toString().endsWith("query=45.5,-73.25"));

        // history: the max and min line of each bucket (one bucket here); a tap, then the interval around it
        graph.setMinHistoryPoints(1);
        view.findViewById(R.id.HistoryButton).performClick();
        assertTrue(host.runUntil(() -> lines().size() == 2, 3000));
        // max starts at 0 and min at MAX_VALUE, so the first average sets both.
        double max = 0, min = Double.MAX_VALUE;
        for (int i = 0; i < graph.getDataPoints().size(); i++) {
            max = Math.max(max, average(points(0), i, 1, false));
            min = Math.min(min, average(points(0), i, 1, false));
        }
        assertEquals((float) max, lines().get(0).getEntries().get(0).getY(), 0);
        assertEquals((float) min, lines().get(1).getEntries().get(0).getY(), 0);
        chart().highlightValue(0, 0);
        assertEquals(String.format("%.2f Bq/m3", max), text(R.id.rateVal));
        view.findViewById(R.id.HistoryButton).performClick();
        assertTrue(host.runUntil(() -> plots(0, 1, false, false), 3000));
        // back to history, refresh it, back to the recent view
        view.findViewById(R.id.backButton).performClick();
        assertTrue(host.runUntil(() -> lines().size() == 2, 3000));
        view.findViewById(R.id.RefreshButton).performClick();
        view.findViewById(R.id.backButton).performClick();
        assertTrue(host.runUntil(() -> plots(0, 1, false, false), 3000));

        // one point a bucket: the interval of the last bucket, as long as the set, holds the selected point
        graph.setMinHistoryPoints(graph.getDataPoints().size() - 1);
        view.findViewById(R.id.HistoryButton).performClick();
        assertTrue(host.runUntil(() -> lines().size() == 2, 3000));
        List<Entry> buckets = lines().get(0).getEntries();
        chart().highlightValue(buckets.get(buckets.size() - 1).getX(), 0);
        float selected = points(0).get(graph.getSelectedIndex()).timeOffset;
        // As many intervals as points, so the zoomed view must hold the selected point's time.
        graph.setIntervalCount(graph.getDataPoints().size());
        view.findViewById(R.id.HistoryButton).performClick();
        assertTrue(host.runUntil(() -> lines().size() == 1 && lines().get(0).getEntries().size() == graph.getIntervalCount()
                && lines().get(0).getEntries().stream().anyMatch(e -> e.getX() == selected), 3000));
        // back in a recent view of the last 2 points, a tap on the history still drawn selects the nearest point
        view.findViewById(R.id.backButton).performClick();
        assertTrue(host.runUntil(() -> lines().size() == 2, 3000));
        graph.setRecentCount(2);
        view.findViewById(R.id.backButton).performClick();
        // Waits about 3 s at most (300 x 10 ms) for the load state to return to 0.
        for (int i = 0; graph.getLoadState() != 0 && i < 300; i++) {
            Thread.sleep(10);
        }
        chart().highlightValue(0, 0);
        assertFalse(text(R.id.timeVal).isEmpty());
        // The recent count goes back to 1200 for the rest of the test.
        graph.setRecentCount(1200);

        // the response time, in points of 15 s: the slider and the dialog (in seconds) set it and save it
        graph.getResponseSlider().setProgress(1);
        graph.getSeekListener().onStopTrackingTouch(graph.getResponseSlider());
        assertTrue(host.runUntil(() -> plots(0, 2, false, false), 3000));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("Response_Time", 0));
        view.findViewById(R.id.ResponseTimeButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("15");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("Response_Time", 0));
        assertEquals("Response Time: 15 Seconds", text(R.id.ResponseTimeButton));
        // an empty entry keeps it
        view.findViewById(R.id.ResponseTimeButton).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("Response_Time", 0));

        // a second session records a data set of its own, which its Graph tab plots
        host.activity.clickDisconnect(null);
        host.run(1000);
        // The first set's size is noted; the second session must not add to it.
        int first = points(0).size();
        a.countRate = 10;
        connect(host, a);
        // The second session records into set 1, starting again from time offset 0.
        assertTrue(host.runUntil(() -> sets().size() == 2 && points(1).size() == 2, 45000));
        assertEquals(2, sets().get(1).valuesCount);
        assertEquals(0, points(1).get(0).timeOffset);
        assertEquals(10, countRate(points(1).get(1)), 0.2);
        assertEquals(first, points(0).size());
        assertEquals(first, sets().get(0).valuesCount);
        assertTrue(host.runUntil(() -> plots(1, 1, false, false), 3000));
    }
}
