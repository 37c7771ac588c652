package nu.obtalix.RadonSniffer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.bluetooth.SerialDetector;
import app.globals.AppGlobals;
import host.AppHost;

/** A set-up detector in survey mode on the classic serial link: low power and its check-ins. */
@RunWith(RobolectricTestRunner.class)
public class SerialSurveyTest {
    @Test
    public void surveyingDetectorGoesToLowPowerAndChecksIn() {
        SerialDetector detector = SerialDetector.inSurveyMode("00:1B:DC:0F:56:78");
        // The detector refuses request 116, the alarm in its check-in.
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
        // Unlike the pairing detector, this one also gets request 48 after the common four.
        assertEquals(asList(4, 16, 72, 106, 48), detector.requests(80).subList(0, 5));
        assertTrue(timer.doseCounter.count > 0);

        // To low power: the detector switches its Bluetooth off, the app counts down
        timer.sendLowPowerCommand();
        // Mode 9 is low power; the link goes down because the detector turns its Bluetooth off.
        assertTrue(host.runUntil(() -> state.mode == 9 && !state.connected, 5000));
        assertEquals(9, detector.runMode);
        host.run(1500);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> "TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI".equals(i.getAction())));

        // It wakes and checks in: counts, alarm window, alarm (which it does not take), back to low power
        long total = timer.doseCounter.totalCounts;
        // The second request 14 closes the check-in, after which the link drops again.
        assertTrue(host.runUntil(() -> detector.count(14) == 2 && !state.connected, 20000));
        host.run(300);
        List<Integer> checkin = detector.requests(80);
        // The check-in's last eight requests, including the refused 116.
        assertEquals(asList(4, 16, 72, 106, 74, 116, 8, 14), checkin.subList(checkin.size() - 8, checkin.size()));
        assertEquals(9, state.mode);
        assertTrue(timer.doseCounter.totalCounts > total);
        // The next check-in is one alarm window after this one; the last one is when the link went down
        long now = System.currentTimeMillis();
        assertTrue(timer.nextCheckin.getTimeInMillis() > now);
        // lowPowerTimeRemaining is in seconds; the 2000 ms tolerance allows for the time the
        // check-in itself took.
        assertEquals(timer.nextCheckin.getTimeInMillis() - now, timer.lowPowerTimeRemaining * 1000, 2000);
        assertTrue(now - timer.checkinTime.getTimeInMillis() < 3000);
    }

    @Test
    public void aCheckInIsCountsOverItsSecondsAndTheServiceStopsWithoutANotification() throws Exception {
        // The service is created with no notification helper and must still start and stop.
        MainActivity.notificationHelper = null;
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class).create();
        TimerService timer = service.get();
        timer.timer.cancel(); // no ticks: the check-in is the collector's newest sample
        Thread.sleep(200);
        double alarmRate = timer.settings.cpsAlarmRate;
        timer.settings.cpsAlarmRate = 0.25; // a window of the check-in's last 30 s
        // The check-in covers the 90 s since the last one: 900 counts are 10 per second, so the 30
        // s window holds 300.
        timer.checkinTime.add(Calendar.SECOND, -90);
        Bundle checkin = new Bundle();
        checkin.putSerializable("commandKey", TimerService.Command.HANDLE_CHECKIN_DATA);
        checkin.putLong("CHECKIN_COUNTS", 900);
        service.withIntent(new Intent().putExtras(checkin)).startCommand(0, 1);
        // Restored so the changed rate does not outlast this one command.
        timer.settings.cpsAlarmRate = alarmRate;
        assertEquals(900, timer.doseCounter.totalCounts);
        assertEquals(300, timer.doseCounter.comingCounts);
        service.destroy();
        // Destroying the service releases its wake lock.
        assertFalse(timer.wakeLock.isHeld());
    }
}
