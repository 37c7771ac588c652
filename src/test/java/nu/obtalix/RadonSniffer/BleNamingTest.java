/*
 * Follows a detector with no number through naming. A programmed detector and a fresh one named
 * "Test" advertise, and the fresh one is tapped. numberDialog finds the number prompt: cancelling
 * it brings it back, "7" gives the invalid-number toast and a new prompt, and "34" is accepted.
 * MainActivity must then start FwUpdateActivity with AppGlobals holding the built name and address
 * part, and the detector must have received "NEW". The test then runs that update screen and waits
 * for the name line in the detector's program.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.export.DetectorSettings;
import app.globals.AppGlobals;
import host.AppHost;
import host.BleDetector;
import nu.obtalix.RadonSniffer.firmwareUpdate.FwUpdateActivity;

/** An unconfigured detector: the version check asks for its number, builds its name and the script update writes it into the detector. */
@RunWith(RobolectricTestRunner.class)
public class BleNamingTest {
    /**
     * Returns the latest alert dialog only while it is showing and carries the detector-number
     * title, otherwise null, which the waits poll on.
     */
    static AlertDialog numberDialog(AppHost host) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null title into text, so equals does not throw.
        return dialog != null && dialog.isShowing() && host.activity.getString(R.string.prompt_enterdetectornumber)
                .equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    }

    /**
     * The dialog's custom view must be an EditText; the positive button submits what was typed.
     */
    static void enter(AlertDialog dialog, String number) {
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anUnconfiguredDetectorIsNumberedAndNamed() throws Exception {
        AppHost host = AppHost.start();
        BleDetector.programmed(BleConnectTest.A, "CT007-R12").advertise();
        BleDetector fresh = new BleDetector("C0:FF:EE:00:00:56", "Test");
        fresh.advertise();
        host.run(100);
        assertEquals(List.of("CT007-R12", "Test"), BleConnectTest.rows(host));

        BleConnectTest.tap(host, "Test");
        assertTrue(host.runUntil(() -> numberDialog(host) != null, 30000));
        // The cancelled dialog is kept so the next wait needs a different instance, not the same
        // dialog still in place.
        AlertDialog closed = numberDialog(host);
        closed.cancel();
        assertTrue(host.runUntil(() -> numberDialog(host) != null && numberDialog(host) != closed, 5000));
        AlertDialog first = numberDialog(host);
        enter(first, "7");
        String invalid = host.activity.getString(R.string.prompt_invaliddetectornumber);
        // Waits up to 2000 ms for the invalid-number toast.
        assertTrue(host.runUntil(() -> invalid.equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertTrue(host.runUntil(() -> numberDialog(host) != null && numberDialog(host) != first, 5000));
        enter(numberDialog(host), "34");

        Intent[] update = new Intent[1];
        // The one-element array lets the lambda store the captured intent, which a local variable
        // cannot take.
        assertTrue(host.runUntil(() -> (update[0] = shadowOf(host.activity).getNextStartedActivity()) != null, 20000));
        assertEquals(FwUpdateActivity.class.getName(), update[0].getComponent().getClassName());
        AppGlobals state = AppGlobals.INSTANCE;
        assertEquals("CT007-R34", state.detectorName);
        // "56" is the last part of the fresh detector's address.
        assertEquals("56", state.macAddress);
        assertEquals(5, state.detectorId);
        assertEquals(2, state.status);
        assertTrue(fresh.lines.contains("NEW"));
        // The fresh detector is expected to have been connected twice in this flow.
        assertEquals(2, fresh.connections);
        assertEquals(fresh.address, DetectorSettings.INSTANCE.detector1);

        // The test host only records started activities, so the update screen is built here from
        // the captured intent.
        Robolectric.buildActivity(FwUpdateActivity.class, update[0]).setup();
        assertTrue(host.runUntil(() -> "N$ = \"CT007-R34\"".equals(fresh.program.get(2717)), 10000));
    }
}
