package nu.obtalix.RadonSniffer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.SerialDetector;
import app.globals.AppGlobals;
import host.AppHost;

/** A set-up detector in survey mode on the classic serial link: low power and its check-ins. */
@RunWith(RobolectricTestRunner.class)
public class SerialSurveyTest {
    @Test
    public void surveyingDetectorGoesToLowPowerAndChecksIn() {
        SerialDetector detector = SerialDetector.inSurveyMode("00:1B:DC:0F:56:78");
        detector.refused.add(116);
        RuntimeEnvironment.getApplication().getSharedPreferences("Saved_Settings", 0).edit()
                .putBoolean("CT007_DETECTOR_MODE", true).putString("DETECTOR_ADDRESS", detector.address).commit();
        AppHost host = AppHost.start();
        AppGlobals state = AppGlobals.INSTANCE;
        BluetoothService bt = host.service(BluetoothService.class);
        TimerService timer = host.service(TimerService.class);

        // First connection from the app: its base counts, then the set-up
        detector.connect(() -> bt.listenThread.serverSocket);
        assertTrue(host.runUntil(() -> state.mode == 3, 10000));
        assertEquals(asList(4, 16, 72, 106, 48), detector.requests(80).subList(0, 5));
        assertTrue(timer.doseCounter.count > 0);

        // To low power: the detector switches its Bluetooth off, the app counts down
        timer.sendLowPowerCommand();
        assertTrue(host.runUntil(() -> state.mode == 9 && !state.connected, 5000));
        assertEquals(9, detector.runMode);
        host.run(1500);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> "TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI".equals(i.getAction())));

        // It wakes and checks in: counts, alarm window, alarm (which it does not take), back to low power
        long total = timer.doseCounter.totalCounts;
        assertTrue(host.runUntil(() -> detector.count(14) == 2 && !state.connected, 20000));
        host.run(300);
        List<Integer> checkin = detector.requests(80);
        assertEquals(asList(4, 16, 72, 106, 74, 116, 8, 14), checkin.subList(checkin.size() - 8, checkin.size()));
        assertEquals(9, state.mode);
        assertTrue(timer.doseCounter.totalCounts > total);
        // The next check-in is one alarm window after this one; the last one is when the link went down
        long now = System.currentTimeMillis();
        assertTrue(timer.nextCheckin.getTimeInMillis() > now);
        assertEquals(timer.nextCheckin.getTimeInMillis() - now, timer.lowPowerTimeRemaining * 1000, 2000);
        assertTrue(now - timer.checkinTime.getTimeInMillis() < 3000);
    }
}
