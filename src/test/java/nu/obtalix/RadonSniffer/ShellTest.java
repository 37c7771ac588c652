/*
 * Walks the navigation drawer of a started app: back navigation, and the archive list opening a
 * stored data set's graph. It also covers the detector item's two views, sending the data log
 * after a storage permission grant, the screen-timeout preference, and closing. The select helper
 * runs each drawer item and returns whatever fragment then fills R.id.frame.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.DataSetStruct;
import app.data.DataSetStructDao;
import app.dose.GraphRecorder;
import app.graph2.GraphFragment;
import app.graph2.GraphListFragment;
import host.AppHost;
import nu.obtalix.RadonSniffer.room.AppDatabase;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    AppHost host;

    /**
     * Runs the menu item as if tapped, lets the host run 100, then returns the frame's fragment,
     * which may be null.
     */
    Fragment select(int item) {
        ((NavigationView) host.activity.findViewById(R.id.drawer)).getMenu().performIdentifierAction(item, 0);
        host.run(100);
        return host.activity.getFragmentManager().findFragmentById(R.id.frame);
    }

    boolean screenKeptOn() {
        // True while FLAG_KEEP_SCREEN_ON is set in the window's attributes.
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void drawerItemsBackScreenTimeoutAndClose() {
        host = AppHost.start();

        // back from a second screen returns to the first
        assertTrue(select(R.id.external_settings) instanceof MainActivity.ExternalPreferenceFragment);
        host.activity.onBackPressed();
        host.run(100);
        assertTrue(host.activity.getFragmentManager().findFragmentById(R.id.frame) instanceof MainActivity.DetectorFragment);

        // the archive: the list, then the graph of the data set chosen in it
        ((DataSetStructDao) ((AppDatabase) GraphRecorder.database).dataSetDao()).__insertionAdapterOfDataSetStruct
                .insert(new DataSetStruct(7, 1700000000, "CT007-R", "Graph Name", 1));
        RecyclerView list = ((GraphListFragment) select(R.id.external_archive)).recyclerView;
        list.getChildAt(0).findViewById(R.id.open).performClick();
        // The title changes only as the host runs, so it is polled up to 100 times, with a run of
        // 50 between checks.
        for (int i = 0; i < 100 && !"Archive (CT007-R) - Recent".contentEquals(MainActivity.toolbar.getTitle()); i++) {
            host.run(50);
        }
        assertTrue(host.activity.getFragmentManager().findFragmentById(R.id.frame) instanceof GraphFragment);
        assertEquals("Archive (CT007-R) - Recent", MainActivity.toolbar.getTitle().toString());

        // the detector item: the scan list, or the tabbed readings once measuring (DataCollectionTask raises alertShown)
        assertNotNull(select(R.id.external_detector).getView().findViewById(R.id.listDevice));
        // Setting alertShown directly makes the same item show the tabs without a connected
        // detector.
        MainActivity.alertShown = true;
        assertNotNull(select(R.id.external_detector).getView().findViewById(R.id.tabLayout));

        // send: asks for the storage permission, then shares the data log through a chooser
        select(R.id.external_sendEmails);
        // The storage prompt's positive button leads to a permission request with code 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(10);
        assertEquals(2, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED; after the grant the share intent goes out
        // wrapped in a chooser.
        host.activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared intent sits under EXTRA_INTENT and must carry a stream.
        assertNotNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // the screen timeout setting lets the screen go off or keeps it on
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putBoolean("pref_key_screen_timeout", false).commit();
        host.run(50);
        assertTrue(screenKeptOn());
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putBoolean("pref_key_screen_timeout", true).commit();
        host.run(50);
        assertFalse(screenKeptOn());

        // close: services stopped, activity finished
        select(R.id.close);
        assertTrue(host.activity.isFinishing());
        assertNull(host.service(TimerService.class));
        assertNull(host.service(LocationService.class));
    }
}
