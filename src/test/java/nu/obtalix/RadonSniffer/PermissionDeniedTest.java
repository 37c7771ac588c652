/*
 * Starts the app with no permissions granted and follows a denied location request. The prompt's
 * positive button asks with request code 1, the denial brings a toast, and no screen is placed in
 * the main frame before or after.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PermissionDeniedTest {
    @Test
    public void aDeniedLocationPermissionShowsItsPrompt() {
        AppHost host = AppHost.startWithoutPermissions();
        MainActivity activity = host.activity;
        assertNull(activity.getFragmentManager().findFragmentById(R.id.frame));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(10);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A result of -1 is PackageManager.PERMISSION_DENIED, and the test delivers that result to
        // the activity itself.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals(activity.getString(R.string.prompt_locationpermissionsdenied), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentById(R.id.frame));
    }
}
