/*
 * Starts the app and checks its statics and first screen. MyApp and MainActivity expose the
 * running instances, the toolbar shows the external drawer title, the drawer has five items and
 * the device scan list is up. The timer, location and BLE services run, with the BLE controller
 * and BluetoothLeService.instance pointing at the same service.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import nu.obtalix.bluetoothLE.BluetoothLeService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithDrawerToolbarAndItsServices() {
        AppHost host = AppHost.start();

        assertSame(host.app, MyApp.instance);
        assertSame(host.activity, MainActivity.instance);
        assertEquals(host.activity.getString(R.string.drawer_external), MainActivity.toolbar.getTitle().toString());
        assertEquals(5, ((NavigationView) host.activity.findViewById(R.id.drawer)).getMenu().size());
        assertNotNull(host.activity.findViewById(R.id.listDevice));

        assertNotNull(host.service(TimerService.class).doseCounter);
        assertNotNull(host.service(LocationService.class));
        BluetoothLeService ble = host.service(BluetoothLeService.class);
        // Both references must be the one running service.
        assertSame(ble, MainActivity.bleController.service);
        assertSame(ble, BluetoothLeService.instance);
        assertNotNull(ble.bluetoothAdapter);
    }
}
