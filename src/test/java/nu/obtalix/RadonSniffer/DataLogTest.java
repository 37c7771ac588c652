/*
 * Checks CSV logging and the home screen widget while a counting detector is connected. After
 * connecting, the test grants storage permission, sets the logging interval to "1", turns logging
 * on and feeds a GPS fix. Each log write asks for a document; the loop answers with a file in the
 * app's files directory and parses it with LOGGED until a positive short average appears. Then a
 * network fix must replace the location text. The widget must show the detector and update time,
 * show a check-in dose sent to TimerService, open MainActivity on a tap, and use an immutable
 * pending intent.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.globals.AppGlobals;
import host.AppHost;
import host.BleDetector;

/** With the stand-in detector counting and data sharing on: a CSV line each logging interval with the time, the counts' dose and the place; the widget. */
@RunWith(RobolectricTestRunner.class)
public class DataLogTest {
    /**
     * (?m) lets ^ match at each line start. A line needs a date, a time, latitude 60.1699 and
     * longitude 24.9384 tab-separated, and group 1 captures the number after
     * "Short-Average(Standard):" and a tab.
     */
    static final Pattern LOGGED = Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 60.1699\t24.9384\t.*Short-Average\\(Standard\\):\t([0-9.]+)");

    /**
     * Builds a fix with the given provider and latitude, the fixed longitude 24.9384 and the
     * current time, and passes it to listeners through the shadow LocationManager.
     */
    static void fix(LocationManager locations, String provider, double latitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(24.9384);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
    }

    /**
     * Reads a TextView from the widget's current inflated view.
     */
    static String text(ShadowAppWidgetManager widgets, int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    @Test
    public void logLinesAndWidget() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the app starts, so it is available to the app
        // from the start.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHost host = AppHost.start();
        BleDetector detector = BleDetector.programmed("C0:FF:EE:00:00:12", "CT007-R12");
        detector.countRate = 50;
        detector.advertise();
        host.run(100);
        BleConnectTest.tap(host, "CT007-R12");
        assertTrue(host.runUntil(() -> MainActivity.alertShown && !host.activity.progressDialog.isShowing(), 20000));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The interval preference is stored as a string, so it is written with putString.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("pref_key_logging_interval", "1").commit();
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putBoolean("pref_key_external_logging", true).commit();
        host.run(10);
        fix(locations, LocationManager.GPS_PROVIDER, 60.1699);

        // each log line asks for its document, answered with the log file
        File log = new File(host.app.getFilesDir(), "dataLog-CT007R.csv");
        // Stays 0 until a matching line is parsed; the loop runs at most 100 rounds of 100 ms.
        double dose = 0;
        for (int i = 0; i < 100 && dose == 0; i++) {
            host.run(100);
            ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
            if (picker != null) {
                // Every document request must carry request code 43.
                assertEquals(43, picker.requestCode);
                shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(log)));
                host.run(50);
                // A file not yet written is read as empty text, so there are no matches.
                Matcher line = LOGGED.matcher(log.exists() ? new String(Files.readAllBytes(log.toPath())) : "");
                // The last match wins, so dose holds the latest logged value.
                while (line.find()) {
                    dose = Double.parseDouble(line.group(1));
                }
            }
        }
        assertTrue(dose > 0);

        // a network fix while GPS gives none
        fix(locations, LocationManager.NETWORK_PROVIDER, 60.2);
        host.run(10);
        // The location text is latitude, a tab and longitude, so 60.2 comes out as "60.2".
        assertEquals("60.2\t24.9384", AppGlobals.INSTANCE.latestLocationText);

        // the widget: the detector and the time, a check-in's dose, a tap opens the app
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        // Creating the widget runs WidgetProvider, so its labels are filled at once.
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        assertEquals("Ext : CT007-R12 [ µSv/h ]", text(widgets, widget, R.id.doseLabel2));
        assertTrue(text(widgets, widget, R.id.timeLabel).startsWith("Last Updated: "));
        Bundle checkin = new Bundle();
        checkin.putSerializable("commandKey", TimerService.Command.HANDLE_CHECKIN_DATA);
        checkin.putLong("CHECKIN_COUNTS", 1000);
        // The check-in reaches TimerService as a started command carrying the command enum and
        // 1000 counts.
        host.app.startService(new Intent(host.app, TimerService.class).putExtras(checkin));
        host.run(100);
        // The dose label must show a number starting with a digit from 1 to 9, so zero fails.
        assertTrue(text(widgets, widget, R.id.doseLabel).matches(host.app.getString(R.string.doserate) + ": [1-9][0-9.]* µSv/h"));
        widgets.getViewFor(widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // With FLAG_NO_CREATE, getActivity returns only a pending intent that already exists. The
        // check therefore needs one made by the app for MainActivity, and it must be immutable.
        assertTrue(shadowOf(PendingIntent.getActivity(host.app, 0, new Intent(host.app, MainActivity.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE)).isImmutable());
    }
}
