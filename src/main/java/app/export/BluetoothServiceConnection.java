/*
 * Bridges a bound BluetoothLeService to the app. When the binding arrives, it publishes the
 * service on the shared BLE controller and as the service's static instance. It then makes sure
 * the service has a Bluetooth manager and adapter, and closes the activity if either is
 * unavailable. Disconnection only clears the controller's reference.
 */
package app.export;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import nu.obtalix.RadonSniffer.MainActivity;
import nu.obtalix.bluetoothLE.BluetoothLeService;

/**
 *
 *        ServiceConnection.java
 *
 *        Connects MainActivity to BluetoothLeService and initializes the
 *        service's Bluetooth manager and adapter.
 *
 */
public class BluetoothServiceConnection  implements  ServiceConnection{

    public final MainActivity activity;

    public BluetoothServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        MainActivity.BleController controller = MainActivity.bleController;
        // The cast requires the binder to be the service's in-process LocalBinder; any other
        // binder type throws ClassCastException here.
        BluetoothLeService service = ((BluetoothLeService.LocalBinder) iBinder).getService();
        controller.service = service;
        BluetoothLeService.instance = service;

        // Initialize the service's Bluetooth manager and adapter
        boolean initialized = false;
        // A manager already on the service is kept. Only when it is null is the controller's
        // manager copied in, and the check fails if that one is null too.
        if (service.bluetoothManager == null
                && (service.bluetoothManager = MainActivity.bleController.bluetoothManager) == null) {
            Log.d("BluetoothLeService", "Bluetooth manager failed");
        } else if ((service.bluetoothAdapter = service.bluetoothManager.getAdapter()) != null) {
            Log.d("BluetoothLeService", "initialization finished");
            initialized = true;
        } else {
            Log.d("BluetoothLeService", "Bluetooth adapter failed");
        }

        if(!initialized) {
            Log.d("MainActivity", "Unable to initialize BluetoothLeService");
            activity.finish();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        MainActivity.bleController.service = null;
    }
}
