/*
 * Same flow as LocationPermissionListener but for external storage write access: sets
 * permissionPending on MainActivity, then requests the permission under request code 2.
 */
package app.export;

import android.Manifest;
import android.content.DialogInterface;

import nu.obtalix.RadonSniffer.MainActivity;

/**
 * Dialog click listener that requests the storage permission for MainActivity.
 */
public class StoragePermissionListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public StoragePermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.permissionPending = true;
        activity.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                2);
    }
}
