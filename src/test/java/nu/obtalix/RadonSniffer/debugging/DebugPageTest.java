/*
 * Drives the debug page and the Bluetooth service against a simulated detector in one long test
 * whose steps build on each other's state. It first checks the page's log with nothing connected,
 * then connects out through an INITIATE_CONNECTION intent and attaches the simulated detector to
 * the service's sockets. With the link up, it counts the requests each page input sends and checks
 * the scroll toggle and log clearing. It then silences one request to force a drop and waits for
 * the link to return. Last, it sends KILL_CONNECTION and waits for a reconnect.
 */
package nu.obtalix.RadonSniffer.debugging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bluetooth.SerialDetector;
import app.export.DetectorSettings;
import app.globals.AppGlobals;
import host.AppHost;
import nu.obtalix.RadonSniffer.BluetoothService;

/** The debug page over the classic serial link, and the link's commands and recovery. */
@RunWith(RobolectricTestRunner.class)
public class DebugPageTest {
    @Test
    public void debugPageShowsTheServicesAndSendsItsRequests() {
        // Detector mode is switched on and a detector address is saved before the host starts;
        // connecting later must replace this address.
        RuntimeEnvironment.getApplication().getSharedPreferences("Saved_Settings", 0).edit()
                .putBoolean("CT007_DETECTOR_MODE", true).putString("DETECTOR_ADDRESS", "00:1B:DC:0F:00:01").commit();
        // The adapter address is what the phone reports to the detector, and the request step
        // expects it packed into the long 0x001122AABBCC.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        AppHost host = AppHost.start();
        AppGlobals state = AppGlobals.INSTANCE;
        BluetoothService bt = host.service(BluetoothService.class);
        DebugPage page = Robolectric.buildActivity(DebugPage.class).setup().get();

        // Not connected: no version request. The options: restart listening, each service's state, nothing
        page.versionInfoButton.performClick();
        // The options dialog is opened again for each pick, so items 0 to 4 are each chosen once,
        // and the log check below expects a line from each.
        for (int item = 0; item < 5; item++) {
            page.debugOptionsButton.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        }
        // Lets the queued work run before the log is read.
        host.run(500);
        String log = page.debugTextView.getText().toString();
        assertTrue(log.contains(">No connection to send data") && log.contains(">Restarting ListenThread")
                && log.contains(">DEBUG> ConnState: 4, Disconnected, Is Listening") && log.contains(">DEBUG> Queue data")
                && log.contains(">DEBUG> , Alarm") && log.contains(">Cancelled debug"));

        // Sent to the service, INITIATE_CONNECTION connects out to a device and keeps it as the detector
        SerialDetector detector = SerialDetector.inSurveyMode("00:1B:DC:0F:9A:BC");
        host.app.startService(new Intent(host.app, BluetoothService.class)
                .putExtra("commandKey", BluetoothService.ServiceCommand.INITIATE_CONNECTION)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, detector.device));
        assertTrue(host.runUntil(() -> bt.ioThread != null, 5000));
        // The lambda reads the listen thread's server socket each time it is called, so the
        // detector gets the socket in place when it needs one, not the one present at attach time.
        detector.attach(bt.ioThread.socket, () -> bt.listenThread.serverSocket);
        // Two replies to 72 (the handshake's and the one the protocol state queued), two switches to survey
        assertTrue(host.runUntil(() -> state.mode == 3 && detector.count(8) == 2, 10000));
        host.run(500);
        // Connecting out keeps the device as the detector: the saved address and the address the
        // listen thread waits for both become its address.
        assertEquals(detector.address, DetectorSettings.INSTANCE.detectorAddress);
        assertEquals(detector.address, bt.listenThread.expectedAddress);
        log = page.debugTextView.getText().toString();
        assertTrue(log.contains(">Bluetooth Connection Made!") && log.contains(" Version: CT7-2.14"));

        // Version and type requests, the phone's address, the protocol state
        int versions = detector.count(16), types = detector.count(4), modes = detector.count(72), macs = detector.count(48);
        page.versionInfoButton.performClick();
        page.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Only the protocol-state request is waited for; the other three counts are read straight
        // after and must already have risen by then.
        assertTrue(host.runUntil(() -> detector.count(72) > modes, 5000));
        assertEquals(versions + 1, detector.count(16));
        assertEquals(types + 1, detector.count(4));
        assertEquals(modes + 1, detector.count(72));
        assertEquals(macs + 1, detector.count(48));
        assertEquals(0x001122AABBCCL, detector.phoneAddress);

        // Auto-scroll and clear
        page.scrollToggleButton.performClick();
        assertEquals("No Scroll", page.scrollToggleButton.getText().toString());
        page.clearLogButton.performClick();
        assertEquals("", page.debugTextView.getText().toString());

        // A request the detector never answers is sent four times, then the app listens again
        detector.silent.add(48);
        // Here the request count for 48 rises by one while the frames sent for it rise by four.
        int sent = detector.frames(48);
        int surveys = detector.count(8);
        page.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertTrue(host.runUntil(() -> !state.connected, 8000));
        assertEquals(macs + 2, detector.count(48));
        assertEquals(4, detector.frames(48) - sent);
        detector.silent.clear();
        // With the detector answering again, a fresh switch to survey mode and the connected flag
        // show that the app has linked back up.
        assertTrue(host.runUntil(() -> detector.count(8) > surveys && state.connected, 20000));
        host.run(500);

        // Sent to the service, KILL_CONNECTION drops the link and restarts the adapter; listening goes on
        int beforeKill = detector.count(8);
        host.app.startService(new Intent(host.app, BluetoothService.class)
                .putExtra("commandKey", BluetoothService.ServiceCommand.KILL_CONNECTION));
        assertTrue(host.runUntil(() -> !detector.linked() && !state.connected, 5000));
        // The adapter must be back on after the restart.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(host.runUntil(() -> detector.count(8) > beforeKill && state.connected, 20000));
    }
}
