/*
 * Handles a click on a permission dialog by setting MainActivity's shared permissionPending flag,
 * then asking the system for fine location access.
 */
package app.export;

import android.Manifest;
import android.content.DialogInterface;

import nu.obtalix.RadonSniffer.MainActivity;

/**
 * Dialog click listener that requests the location permission for MainActivity.
 */
public class LocationPermissionListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public LocationPermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        MainActivity.permissionPending = true;
        // Request code 1 is what the activity's permission-result callback receives for this
        // request; the storage listener uses 2.
        activity.requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }
}
