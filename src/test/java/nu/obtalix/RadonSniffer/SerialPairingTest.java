/*
 * Plays a classic-serial detector in pairing mode whose address is saved beforehand, and follows
 * it from the app's start. A different device is dropped, while the saved one is set up and
 * surveys, with its counts, battery and pings handled. An alarm-level preference then reaches it,
 * and a disconnect followed by a reconnection clears its dose.
 */
package nu.obtalix.RadonSniffer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.SerialDetector;
import app.globals.AppGlobals;
import host.AppHost;

/** A detector in pairing mode on the classic serial link, from the app's start on. */
@RunWith(RobolectricTestRunner.class)
public class SerialPairingTest {
    @Test
    public void pairingDetectorIsSetUpThenSurveysAndClearsItsDose() {
        SerialDetector detector = SerialDetector.inPairingMode("00:1B:DC:0F:12:34");
        RuntimeEnvironment.getApplication().getSharedPreferences("Saved_Settings", 0).edit()
                .putBoolean("CT007_DETECTOR_MODE", true).putString("DETECTOR_ADDRESS", detector.address).commit();
        // The detector later holds this adapter address as the 48-bit number 0x001122AABBCC, its
        // six bytes in order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        AppHost host = AppHost.start();
        AppGlobals state = AppGlobals.INSTANCE;
        BluetoothService bt = host.service(BluetoothService.class);
        TimerService timer = host.service(TimerService.class);
        assertTrue(state.listening);

        // Another device is turned away, the saved detector is taken
        SerialDetector stranger = SerialDetector.inSurveyMode("00:1B:DC:0F:99:99");
        // Without reconnects the stranger stays away once refused, so being unlinked shows the
        // refusal.
        stranger.reconnects = false;
        // The supplier reads the listening socket only when the connection is made.
        stranger.connect(() -> bt.listenThread.serverSocket);
        assertTrue(host.runUntil(() -> !stranger.linked(), 3000));
        assertNull(bt.ioThread);
        assertTrue(stranger.received.isEmpty());
        stranger.stop();

        detector.connect(() -> bt.listenThread.serverSocket);
        assertTrue(host.runUntil(() -> state.mode == 3, 10000));
        // The first four type-80 requests must come in this order.
        assertEquals(asList(4, 16, 72, 106), detector.requests(80).subList(0, 4));
        assertEquals(1, host.app.getSharedPreferences("Saved_Settings", 0).getInt("DEVICE_TYPE", 0));
        Map<Long, Long> setUp = new HashMap<>();
        // Setting-number and value pairs, flattened; a float setting compares by its raw int bits
        // from floatToIntBits.
        long[] pairs = {21, 1, 2, 1800, 3, 1800, 9, 0, 6, 50000, 19, Float.floatToIntBits(1000f), 17, 1};
        for (int i = 0; i < pairs.length; i += 2) {
            setUp.put(pairs[i], pairs[i + 1]);
        }
        assertEquals(setUp, detector.saved);
        assertEquals(0x001122AABBCCL, detector.phoneAddress);
        assertEquals(3, detector.runMode);
        assertTrue(timer.doseCounter.count > 0);

        // Surveying: its counts reach the readings, the battery is polled each second, pings are answered
        int polls = detector.count(80);
        host.run(3000);
        // After running 3000 the total must be positive and a multiple of 7.
        assertTrue(timer.doseCounter.totalCounts > 0 && timer.doseCounter.totalCounts % 7 == 0);
        assertTrue(detector.count(80) - polls >= 2);
        // The expected voltage is 900 × 3.3 / 1024 ≈ 2.9004.
        assertEquals(900 * 3.3 / 1024, state.batteryVoltage, 1e-9);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> "PROTOCOL_SERVICE_UPDATE_BATTERY_VOLTAGE_gammaGuard".equals(i.getAction())));
        // One ping may still be waiting for its answer.
        assertTrue(detector.pingsAnswered > 0 && detector.pingsAnswered >= detector.pingsSent - 1);

        // A new dose-rate alarm level goes to the detector's setting 6
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_key_external_alarm_level", "20").commit();
        // The preference value 20 arrives as 20000 in setting 6, a factor of 1000.
        assertTrue(host.runUntil(() -> Long.valueOf(20000).equals(detector.saved.get(6L)), 5000));

        // Disconnect clears the readings; the detector's dose is cleared on the next connection.
        long total = timer.doseCounter.totalCounts, accumulated = detector.accumulatedCounts;
        host.activity.clickDisconnect(null);
        host.run(200);
        assertTrue(timer.doseCounter.totalCounts < total);
        detector.drop();
        // After the drop the detector reconnects; a single type-62 request and a zero dose count
        // mark the cleared dose.
        assertTrue(host.runUntil(() -> detector.count(62) == 1 && timer.doseCounter.count == 0, 20000));
        assertTrue(detector.accumulatedCounts < accumulated);
    }
}
