/*
 * Drives the app from the scan list to a measurement and back, using AppHost and detectors that
 * advertise. Two programmed detectors advertise; rows reads the list and tap clicks a row, and the
 * test then waits on MainActivity statics and TimerService's dose counter while the detector
 * receives its timer setup and sends counts. After a disconnect, A's row is bold. The "display all
 * detectors" preference narrows the list. A detector advertising another name measures under its
 * script's name, and counting continues after the activity is recreated. Each stage starts from
 * the state the one before it left.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.export.DetectorSettings;
import host.AppHost;
import host.BleDetector;

/** The scan list; a tap connects an up-to-date detector, which measures; console, battery, slots; the disconnect button. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {
    /**
     * A and B are also used by BleNamingTest, BleReconnectTest and FwUpdateTest, so changing them
     * changes those tests too.
     */
    static final String A = "C0:FF:EE:00:00:12", B = "C0:FF:EE:00:00:34";

    // The names the scan list shows, sorted, "(bold)" for a known detector
    static List<String> rows(AppHost host) {
        ListView list = host.activity.findViewById(R.id.listDevice);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter with no view to recycle, so the text read is what
            // that position would draw.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.deviceName);
            // A null typeface counts as not bold. Only the BOLD style bit marks a row.
            boolean bold = name.getTypeface() != null && (name.getTypeface().getStyle() & Typeface.BOLD) != 0;
            rows.add(name.getText() + (bold ? " (bold)" : ""));
        }
        // Sorting makes the check independent of the adapter's order, so expected lists are
        // written in alphabetic order.
        Collections.sort(rows);
        return rows;
    }

    /**
     * Clicks every row whose name matches, so duplicate names are each clicked. With no match
     * nothing happens, and the caller's later wait times out instead.
     */
    static void tap(AppHost host, String name) {
        ListView list = host.activity.findViewById(R.id.listDevice);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            View view = list.getAdapter().getView(row, null, list);
            if (name.equals(((TextView) view.findViewById(R.id.deviceName)).getText().toString())) {
                list.performItemClick(view, row, row);
            }
        }
    }

    @Test
    public void scanTapMeasureAndDisconnect() throws Exception {
        AppHost host = AppHost.start();
        DetectorSettings settings = DetectorSettings.INSTANCE;
        // Slots 1 to 3 hold addresses other than A and B, such as "C0:FF:EE:00:00:01" for slot 1.
        // With them taken, the check below expects A to be saved as detector4.
        for (int slot = 1; slot <= 3; slot++) {
            settings.saveString("DETECTOR" + slot, "C0:FF:EE:00:00:0" + slot);
        }
        BleDetector a = BleDetector.programmed(A, "CT007-R12");
        // A nonzero count rate lets the dose counter rise above zero further down.
        a.countRate = 50;
        a.advertise();
        BleDetector.programmed(B, "CT007-R34").advertise();
        host.run(100);
        assertEquals(List.of("CT007-R12", "CT007-R34"), rows(host));

        tap(host, "CT007-R12");
        // Waits up to 20000 ms of run time for the connection alert with the progress dialog
        // closed.
        assertTrue(host.runUntil(() -> MainActivity.alertShown && !host.activity.progressDialog.isShowing(), 20000));
        assertEquals(A, settings.detector4);
        assertEquals(host.activity.getString(R.string.external_detector) + ": CT007-R12", MainActivity.toolbar.getSubtitle().toString());
        assertTrue(a.lines.contains("TIMER 0, 200 REPEAT GOSUB 2100"));
        // This timer command is checked as separate written pieces rather than as one line.
        assertTrue(a.pieces.containsAll(List.of("TIMER 2, 3000 REPEAT", " GOSUB 2130\n")));
        assertTrue(a.reads.contains(BleDetector.BATTERY));
        TimerService timer = host.service(TimerService.class);
        assertTrue(host.runUntil(() -> timer.doseCounter.totalCounts > 0, 3000));

        // Counts stop 1500 ms before the disconnect, so the zero total asserted below is not
        // disturbed by late counts.
        a.countRate = 0;
        host.run(1500);
        host.activity.clickDisconnect(null);
        host.run(6000);
        assertFalse(a.isConnected());
        // Exactly one connection, so the disconnect did not lead to a reconnect.
        assertEquals(1, a.connections);
        assertEquals(0, timer.doseCounter.totalCounts);
        // A is bold now that its address is saved; B was never connected and stays plain.
        assertEquals(List.of("CT007-R12 (bold)", "CT007-R34"), rows(host));

        // commit writes synchronously, so the list reloaded by clickExternal sees the new value.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit()
                .putBoolean("pref_key_external_display_all_detectors", false).commit();
        host.activity.clickExternal(null);
        host.run(100);
        assertEquals(List.of("CT007-R12 (bold)"), rows(host));

        // a detector advertising a one-letter name measures under the name its script holds
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit()
                .putBoolean("pref_key_external_display_all_detectors", true).commit();
        BleDetector c = BleDetector.programmed("C0:FF:EE:00:00:56", "CT007-R56");
        // The name is changed after programming, so the advertised name "X" differs from the name
        // the script holds.
        shadowOf(c.device).setName("X");
        c.advertise();
        host.activity.clickExternal(null);
        host.run(100);
        tap(host, "X");
        assertTrue(host.runUntil(() -> MainActivity.alertShown && !host.activity.progressDialog.isShowing(), 30000));
        assertEquals(host.activity.getString(R.string.external_detector) + ": CT007-R56", MainActivity.toolbar.getSubtitle().toString());

        // a new activity in the living process still gets the counts
        host.controller.recreate();
        c.countRate = 50;
        // The total is taken before the wait, so the check needs new counts to arrive after the
        // recreate.
        long counts = timer.doseCounter.totalCounts;
        assertTrue(host.runUntil(() -> timer.doseCounter.totalCounts > counts, 5000));
    }
}
