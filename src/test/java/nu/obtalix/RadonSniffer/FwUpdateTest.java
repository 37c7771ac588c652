/*
 * Tests updating a detector whose firmware date is older than the app's assets. update plays the
 * system's part for each screen MainActivity starts for a result: it builds FwUpdateActivity from
 * the captured intent, can rotate it mid-transfer, waits for it to finish and returns its result
 * code. The first test runs three rounds in order. Outside update mode no image header arrives and
 * the screen gives up. In update mode the whole "Botspine.bin" asset is sent. Then the "CT007.bas"
 * lines are sent with the name, address part and T(4) value filled in, before a normal connection.
 * The second test starts the screen with no update characteristics and expects the init-failure
 * toast and a finish.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.globals.AppGlobals;
import host.AppHost;
import host.BleDetector;
import nu.obtalix.RadonSniffer.firmwareUpdate.FwUpdateActivity;
import nu.obtalix.bluetoothLE.BluetoothLeService;

/** A detector older than the app's assets: the image, then the script, then a normal connection; once it gives no image header. */
@RunWith(RobolectricTestRunner.class)
public class FwUpdateTest {
    // Plays the system's part: opens the update screen MainActivity started, runs it to its end and hands its result back
    static FwUpdateActivity update(AppHost host, BleDetector detector, boolean inUpdateMode) {
        return update(host, detector, inUpdateMode, false);
    }

    // rotated: the phone is turned while the image is sent
    static FwUpdateActivity update(AppHost host, BleDetector detector, boolean inUpdateMode, boolean rotated) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(host.runUntil(() -> (started[0] = shadowOf(host.activity).getNextStartedActivityForResult()) != null, 60000));
        // Every update screen is started with request code 0.
        assertEquals(0, started[0].requestCode);
        // &= can only clear the flag: false turns update mode off, and true leaves it as it was.
        detector.updateMode &= inUpdateMode;
        ActivityController<FwUpdateActivity> update = Robolectric.buildActivity(FwUpdateActivity.class, started[0].intent).setup();
        if (rotated) {
            // The turn happens only after some image bytes have arrived, so it falls in the middle
            // of the transfer.
            assertTrue(host.runUntil(() -> detector.image.size() > 0, 30000));
            Configuration turned = new Configuration(update.get().getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            update.configurationChange(turned);
        }
        assertTrue(host.runUntil(update.get()::isFinishing, 30000));
        // The finished screen is taken through its remaining lifecycle before MainActivity gets
        // the result.
        update.pause().stop().destroy();
        // Only the result code is passed back; the data is null.
        shadowOf(host.activity).receiveResult(started[0].intent, shadowOf(update.get()).getResultCode(), null);
        return update.get();
    }

    @Test
    public void anOlderDetectorTakesTheImageThenTheScriptAndReconnects() throws Exception {
        AppHost host = AppHost.start();
        AppGlobals state = AppGlobals.INSTANCE;
        // Sets T(3) to 0 and T(4) to 1 on the detector, with a firmware date older than the app's.
        BleDetector d = BleDetector.programmed(BleConnectTest.A, "CT007-R12").set("T(3)", 0).set("T(4)", 1).firmware("20161201000000");
        d.advertise();
        host.run(100);
        BleConnectTest.tap(host, "CT007-R12");

        // not in update mode, so no image header: the screen gives up after its wait and the next connection starts over
        FwUpdateActivity none = update(host, d, false);
        assertTrue(none.logView.getText().toString().contains(none.getString(R.string.fwupdate_waitingimage)));
        // The first round leaves status at 3 and sends no image bytes.
        assertEquals(3, state.status);
        assertEquals(0, d.image.size());

        update(host, d, true, true);
        assertEquals(2, state.status);
        byte[] image;
        try (InputStream in = host.app.getAssets().open("Botspine.bin")) {
            image = in.readAllBytes();
        }
        // The bytes received must equal the asset exactly, even though the screen was turned
        // during the transfer.
        assertArrayEquals(image, d.image.toByteArray());

        FwUpdateActivity script = update(host, d, true);
        assertEquals(3, state.status);
        assertTrue(script.loadBasicFile("CT007.bas"));
        // Expected lines come from the asset: the placeholders are replaced with "CT007-R12" and
        // "12" (the last part of A), and "T(4) = 0" becomes "T(4) = 1", the detector's value.
        List<String> lines = BleDetector.asset("CT007.bas").stream().map(line -> line.replace("%DETECTOR-NAME%", "CT007-R12")
                .replace("%MAC-ADDRESS%", "12").replace("T(4) = 0", "T(4) = 1")).collect(Collectors.toList());
        // indexOfSubList needs the expected lines to appear consecutively and in order among the
        // lines the detector received.
        assertTrue(Collections.indexOfSubList(d.lines, lines) >= 0);

        assertTrue(host.runUntil(() -> MainActivity.alertShown, 60000));
        // The normal connection after the script leaves status at 0.
        assertEquals(0, state.status);
    }

    @Test
    public void withoutTheUpdateServiceTheScreenSaysSoAndEnds() {
        // Status is set to 1 before the screen is built.
        AppGlobals.INSTANCE.status = 1;
        // With both static characteristics null, the screen finishes during setup.
        BluetoothLeService.oadIdentifyCharacteristic = null;
        BluetoothLeService.oadBlockCharacteristic = null;
        FwUpdateActivity update = Robolectric.buildActivity(FwUpdateActivity.class).setup().get();
        assertTrue(update.isFinishing());
        assertEquals(update.getString(R.string.fwupdate_initfailed), ShadowToast.getTextOfLatestToast());
    }
}
