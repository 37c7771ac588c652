/*
 * Connects a programmed BLE detector, switches to pCi/L and the Thoron tab, and runs the tab's
 * sequence twice. The first run is aborted while filling. The second runs to the end, and the test
 * refits its samples to the radon and thoron decay chains by least squares to check both the
 * stored Bq values and the tab's numbers. Source switching is followed through the detector's
 * logged P0(2) lines.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dose.DecayChainSolver;
import app.dose.DecayChains;
import app.dose.MeasurementState;
import app.export.DetectorSettings;
import host.AppHost;
import host.BleDetector;

/** The Thoron tab's sequence: started and aborted, then run whole on the detector's counts. */
@RunWith(RobolectricTestRunner.class)
public class ThoronTest {
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // The source switches the detector has seen since the mark
    static List<String> source(BleDetector a, int mark) {
        // Keeps only the P0(2) lines logged from index mark on, in order.
        return a.lines.subList(mark, a.lines.size()).stream().filter(l -> l.startsWith("P0(2)")).collect(Collectors.toList());
    }

    @Test
    public void sequenceAbortedThenRunWhole() throws Exception {
        AppHost host = AppHost.start();
        DetectorSettings.INSTANCE.enableThoronTest = true;
        BleDetector a = BleDetector.programmed("C0:FF:EE:00:00:15", "CT007-R15");
        a.advertise();
        host.run(100);
        BleConnectTest.tap(host, "CT007-R15");
        assertTrue(host.runUntil(() -> MainActivity.alertShown && !host.activity.progressDialog.isShowing(), 20000));
        a.countRate = 20;
        MainActivity.snifferFragment.getView().findViewById(R.id.radioCpiButton).performClick();
        MainActivity.detectorFragment.viewPager.setCurrentItem(3);
        host.run(100);
        View tab = MainActivity.thoronFragment.getView();
        View button = tab.findViewById(R.id.startButton);

        // started, then aborted while the cell fills: the source is left on
        int mark = a.lines.size();
        button.performClick();
        assertTrue(host.runUntil(() -> text(tab, R.id.statusView).startsWith("Filling cell - 9")
                && text(tab, R.id.startButton).equals("ABORT SEQUENCE"), 8000));
        // Starting turns the source off, then on for filling.
        assertEquals(List.of("P0(2) = 0", "P0(2) = 1"), source(a, mark));
        button.performClick();
        assertTrue(host.runUntil(() -> text(tab, R.id.statusView).equals("Not Running")
                && text(tab, R.id.startButton).equals("START SEQUENCE"), 3000));
        assertFalse(MeasurementState.running || MeasurementState.filling);
        // Aborting writes the source on once more, so it stays on.
        assertEquals(List.of("P0(2) = 0", "P0(2) = 1", "P0(2) = 1"), source(a, mark));

        // a whole run: off 5 s, on 90 s (filling), off 300 s (measuring, one sample each 3 s), then on;
        // in a locale with a decimal comma
        Locale.setDefault(Locale.GERMANY);
        mark = a.lines.size();
        button.performClick();
        // The phases add up to 5 + 90 + 300 = 395 s, within the wait of 420000.
        assertTrue(host.runUntil(() -> !MeasurementState.running, 420000));
        assertEquals(List.of("P0(2) = 0", "P0(2) = 1", "P0(2) = 0", "P0(2) = 1"), source(a, mark));
        List<Integer> y = MeasurementState.samples;
        // 300 s at one sample each 3 s gives about 100; the bounds allow a few more or fewer.
        assertTrue(y.size() > 90 && y.size() < 102);

        // least squares of the samples on the two chains' binned decays (from 90 s, 3 s bins)
        List<Double> r = new DecayChainSolver(DecayChains.rn222DecayConstants, DecayChains.rn222Types).binnedDecay(3, y.size(), 90, List.of("a"));
        List<Double> t = new DecayChainSolver(DecayChains.rn220DecayConstants, DecayChains.rn220Types).binnedDecay(3, y.size(), 90, List.of("a"));
        // Sums for the two-unknown normal equations that fit y as a·r + b·t.
        double rr = 0, rt = 0, tt = 0, ry = 0, ty = 0;
        for (int i = 0; i < y.size(); i++) {
            rr += r.get(i) * r.get(i);
            rt += r.get(i) * t.get(i);
            tt += t.get(i) * t.get(i);
            ry += r.get(i) * y.get(i);
            ty += t.get(i) * y.get(i);
        }
        // Cramer's rule solves them; each coefficient times its chain's first decay constant gives
        // the activity compared below.
        double radon = (ry * tt - ty * rt) / (rr * tt - rt * rt) * DecayChains.rn222DecayConstants.get(0);
        double thoron = (ty * rr - ry * rt) / (rr * tt - rt * rt) * DecayChains.rn220DecayConstants.get(0);
        // The tolerance is one part in a million of the fitted value.
        assertEquals(radon / 0.0003, MeasurementState.rn222Bq, Math.abs(radon) * 1e-6);
        assertEquals(thoron / 0.0003, MeasurementState.rn220Bq, Math.abs(thoron) * 1e-6);

        // the tab: the chains' 3 s counts after 90 s simulated, per 15 s, converted, in pCi/L; their fractions
        double conversion = 5 * DetectorSettings.INSTANCE.detectorConversionRaw / 37.0;
        double radonShown = radon * 3 * Math.pow(1 - 6.33358169e-06, 30) * conversion;
        double thoronShown = thoron * 3 * Math.pow(1 - 0.03740002773, 30) * conversion;
        // auxView shows radon's share of the two shown values and quaternaryView shows thoron's;
        // waiting on auxView gives the tab time to update.
        assertTrue(host.runUntil(() -> text(tab, R.id.auxView).equals(String.format("%.4f", radonShown / (radonShown + thoronShown))), 5000));
        assertEquals(String.format("%.1f", radonShown), text(tab, R.id.secondaryView));
        // secondaryView holds radon and primaryView holds thoron.
        assertEquals(String.format("%.1f", thoronShown), text(tab, R.id.primaryView));
        assertEquals(String.format("%.4f", thoronShown / (radonShown + thoronShown)), text(tab, R.id.quaternaryView));
        assertEquals("Not Running", text(tab, R.id.statusView));
        assertEquals("START SEQUENCE", text(tab, R.id.startButton));
    }
}
