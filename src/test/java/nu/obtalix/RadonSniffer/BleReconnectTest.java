/*
 * Checks reconnecting after a lost link and giving up on a detector that stays away. After A
 * connects, the activity is paused and resumed, A's link is dropped, and the test waits for a
 * second connection with the timer setup sent again. With A out of range, another drop brings the
 * 30-second retry toast, and then a disconnect. Tapping B while it is out of range ends in the
 * failed-connection toast, with reconnectCount at 4 and no connection to B.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import host.BleDetector;

/** A lost link reconnects; a detector that stays away is retried up to the limit. */
@RunWith(RobolectricTestRunner.class)
public class BleReconnectTest {
    @Test
    public void aLostLinkReconnectsAndAnAbsentDetectorIsGivenUp() throws Exception {
        AppHost host = AppHost.start();
        BleDetector a = BleDetector.programmed(BleConnectTest.A, "CT007-R12");
        BleDetector b = BleDetector.programmed(BleConnectTest.B, "CT007-R34");
        a.advertise();
        b.advertise();
        host.run(100);
        BleConnectTest.tap(host, "CT007-R12");
        assertTrue(host.runUntil(() -> MainActivity.alertShown, 30000));

        // paused and resumed first: the lost link is still connected again once
        host.controller.pause().resume();
        a.dropLink();
        // Two copies of the timer line show the setup was sent again on reconnect, not only that
        // the link came back.
        assertTrue(host.runUntil(() -> a.connections == 2 && Collections.frequency(a.lines, "TIMER 0, 200 REPEAT GOSUB 2100") == 2, 30000));

        a.outOfRange = true;
        a.dropLink();
        assertTrue(host.runUntil(() -> "Connection failed. Retrying in 30 seconds".equals(ShadowToast.getTextOfLatestToast()), 30000));
        // Disconnecting ends the session with A before B is tried.
        host.activity.clickDisconnect(null);

        b.outOfRange = true;
        // Reopens the scan list so B's row can be tapped.
        host.activity.clickExternal(null);
        host.run(100);
        BleConnectTest.tap(host, "CT007-R34");
        assertTrue(host.runUntil(() -> host.activity.getString(R.string.prompt_failedconnection).equals(ShadowToast.getTextOfLatestToast()), 60000));
        // MainActivity.reconnectCount is static, so its value is read straight after the give-up
        // toast.
        assertEquals(4, MainActivity.reconnectCount);
        assertEquals(0, b.connections);
    }
}
