/*
 * Drives a programmed BLE detector through connection and measuring. It checks that counts reach
 * the Sniffer and Timer tabs as window doses in Bq/m3 or pCi/L, in normal or smart mode. It also
 * checks one click per count, a periodic battery read, a confirmed detector-unit preference
 * reaching the detector, and the unsigned reading of a four-byte count. The helpers read TextViews
 * from MainActivity's static tab fragments, and host.runUntil polls them, since the tabs change
 * only while the host runs.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dose.DoseCollector;
import app.export.DetectorSettings;
import app.export.SoundManager;
import host.AppHost;
import host.BleDetector;

/** Measuring: counts become doses on the tabs, in either unit and mode; clicks, battery, the detector's unit. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {
    /**
     * Throws ClassCastException if the id names another kind of view, and NullPointerException if
     * the id is absent.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Whether the Sniffer and Timer tabs show the collector's counts and windows (as toJson names them)
    static boolean shows(DoseCollector c, boolean smart, boolean pCi) {
        // Both fragments are MainActivity statics, so the tabs must already exist; callers check
        // timerFragment first.
        View sniffer = MainActivity.snifferFragment.getView(), timer = MainActivity.timerFragment.getView();
        // The three value views are compared in order against these window indices; smart mode
        // uses a different set.
        int[] windows = smart ? new int[] {1, 7, 3} : new int[] {4, 8, 6};
        int[] views = {R.id.value1View, R.id.value2View, R.id.value3View};
        for (int i = 0; i < 3; i++) {
            // In pCi/L the dose is divided by 37 and shown with one decimal, otherwise rounded to
            // a whole number, so a window dose of 74 shows as "2.0" or "74".
            if (!text(sniffer, views[i]).equals(String.format(pCi ? "%.1f" : "%.0f", c.windowDose(windows[i]) / (pCi ? 37 : 1)))) {
                return false;
            }
        }
        return text(sniffer, R.id.unitView1).equals(pCi ? "pCi/L" : "Bq/m3")
                && text(sniffer, R.id.countView).equals(String.valueOf(c.comingCounts))
                && text(timer, R.id.timerCountView).equals(String.valueOf(c.comingCounts))
                && text(timer, R.id.timerTotalView).equals(String.valueOf(c.totalCounts));
    }

    @Test
    public void countsToTabsUnitsSmartModeClicksBatteryAndDetectorUnit() throws Exception {
        AppHost host = AppHost.start();
        // Turned on so that the Thoron and Debug tabs checked below are present.
        DetectorSettings.INSTANCE.enableThoronTest = true;
        DetectorSettings.INSTANCE.enableActivitiesDebug = true;
        BleDetector a = BleDetector.programmed("C0:FF:EE:00:00:12", "CT007-R12");
        a.advertise();
        host.run(100);
        BleConnectTest.tap(host, "CT007-R12");
        // Connected and measuring once alertShown is raised and the progress dialog has closed.
        assertTrue(host.runUntil(() -> MainActivity.alertShown && !host.activity.progressDialog.isShowing(), 20000));
        TimerService timer = host.service(TimerService.class);
        DoseCollector c = timer.doseCounter;
        assertNotNull(shadowOf(timer).getLastForegroundNotification());

        // no counts yet, then two rates
        assertTrue(host.runUntil(() -> MainActivity.timerFragment != null && shows(c, false, false), 3000));
        assertEquals("0", text(MainActivity.snifferFragment.getView(), R.id.value1View));
        a.countRate = 5;
        // A rate of 5 makes window 4 rise above zero; after each change the tabs must match the
        // collector again.
        assertTrue(host.runUntil(() -> c.windowDose(4) > 0 && shows(c, false, false), 8000));
        a.countRate = 0;
        host.run(1500);
        // One geiger playback is expected per counted event; the pause at rate 0 lets the clicks
        // catch up with the total.
        assertEquals(c.totalCounts, shadowOf(SoundManager.soundPool).getResourcePlaybacks(R.raw.geiger).size());
        a.countRate = 40;
        assertTrue(host.runUntil(() -> c.comingCounts >= 20 && shows(c, false, false), 5000));

        // the pCi/L button and the toolbar's smart-mode switch
        MainActivity.snifferFragment.getView().findViewById(R.id.radioCpiButton).performClick();
        assertTrue(host.runUntil(() -> shows(c, false, true), 3000));
        // The toolbar switch moves the windows to the smart set while the pCi/L unit stays.
        MainActivity.detectorFragment.externalSwitch.performClick();
        assertTrue(host.runUntil(() -> shows(c, true, true), 3000));

        // the Thoron and Debug tabs; the tabs stay while measuring
        MainActivity.detectorFragment.viewPager.setCurrentItem(4);
        assertTrue(host.runUntil(() -> MainActivity.debugFragment != null && MainActivity.debugFragment.getView() != null
                && text(MainActivity.debugFragment.getView(), R.id.valueRn).equals(String.valueOf(c.radonState.radon)), 3000));
        assertEquals("START SEQUENCE", text(MainActivity.thoronFragment.getView(), R.id.startButton));
        assertEquals("pCi/L", text(MainActivity.thoronFragment.getView(), R.id.thoronUnitView));
        assertNotNull(host.activity.getFragmentManager().findFragmentById(R.id.frame).getView().findViewById(R.id.tabLayout));

        // the battery is read once in 60 updates
        long reads = a.reads.stream().filter(BleDetector.BATTERY::equals).count();
        // Sixty update requests are enough to reach at least one battery read, so the BATTERY read
        // count must grow.
        for (int i = 0; i < 60; i++) {
            host.activity.sendBroadcast(new Intent("REQUEST_DATA"));
        }
        host.run(200);
        assertTrue(a.reads.stream().filter(BleDetector.BATTERY::equals).count() > reads);

        // the detector-unit setting, confirmed, reaches the detector
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("pref_key_detector_unit", "1").commit();
        host.run(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> "1".equals(a.variables.get("T(4)")), 10000));
        assertTrue(a.lines.contains("84 T(4) = 1"));

        // a count whose fourth byte has its high bit set is read unsigned
        host.activity.sendBroadcast(new Intent("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY")
                .putExtra("nu.obtalix.bluetoothLE.EXTRA_UUID", BleDetector.COUNTS.toString())
                .putExtra("nu.obtalix.bluetoothLE.EXTRA_DATA", new byte[] {0, 0, 0, (byte) 0x80}));
        host.run(10);
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // reduce keeps the last matching broadcast; get throws if none was sent.
        Intent last = sent.stream().filter(i -> "PROTOCOL_SERVICE_COUNTS_gammaGuard".equals(i.getAction())).reduce((x, y) -> y).get();
        assertEquals(0x80000000L, last.getLongExtra("msg", 0));
    }
}
