/*
 * Runs a started Android service that owns one Bluetooth link to a detector, turning command
 * intents into connect, send, debug, restart and shutdown actions and taking callbacks from its
 * connect, listen and I/O threads. A ConnectThread hands a socket to onConnected, which starts an
 * IoThread whose packets are forwarded to ProtocolService. On a thread failure, onConnectionFailed
 * drops the connect and I/O threads, marks the link disconnected and starts a ListenThread for the
 * saved detector address. The integer connectionState links these steps, and every status change
 * goes out as a broadcast.
 */
package nu.obtalix.RadonSniffer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.export.DetectorSettings;
import app.bluetooth.ConnectThread;
import app.bluetooth.ConnectionListener;
import app.bluetooth.IoListener;
import app.bluetooth.IoThread;
import app.bluetooth.ListenThread;
import app.globals.AppGlobals;
import app.packet.Packet;

import java.io.IOException;
import java.util.Calendar;

/**
 * This service handles all bluetooth commands and automatic management.
 */
public class BluetoothService extends Service implements IoListener,
        ConnectionListener {

    /**
     * Connection state codes used by the calls below: 2 connecting, 3 connected, 4 disconnected, 5
     * closing, 6 adapter switched off on request. The value 0 holds only until one of these is
     * set.
     */
    public static final int DEFAULT_STATE = 0;

    // Threads
    public ConnectThread connectThread = null;

    public ListenThread listenThread = null;

    public IoThread ioThread;

    public AppGlobals state = AppGlobals.INSTANCE;

    public volatile int connectionState = DEFAULT_STATE;

    public synchronized int getConnectionState() {
        return connectionState;
    }

    public DetectorSettings config = DetectorSettings.INSTANCE;
    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by intents
        // delivered to onStartCommand.
        return null;
    }

    /**
     * Starts the service in the foreground and registers the adapter state receiver.
     */
    @Override
    public void onCreate() {
        // The foreground notification is posted only when MainActivity has already created its
        // helper. Otherwise the service runs without startForeground.
        if(MainActivity.notificationHelper!=null) {
            startForeground(4,MainActivity.notificationHelper.getNotificationBuilder().build());
        }
        // Make sure we know when stuff is on/off .
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // This receiver is removed again in onDestroy. It reacts to the adapter being switched on
        // or off.
        registerReceiver(stateReceiver, filter);
        // update state
        setListening(false);
        super.onCreate();
    }

    /**
     * Main method of bluetooth service, will handle all requests via a bundle
     * that contains a command Enum and associated data.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may recreate the service with a null intent. Null intents
        // and intents without extras are therefore ignored, and the service stays sticky.
        if (intent == null)
            return Service.START_STICKY;

        // Get arguments
        Bundle extras = intent.getExtras();
        if (extras == null)
            return Service.START_STICKY;

        // Get the command
        ServiceCommand command = (ServiceCommand) extras.getSerializable("commandKey");
        // Start the requested command
        Log.d("BlueToothService", "Service called with " + command.name());
        // The command arrives as a ServiceCommand serialized under commandKey. SEND_DATA also
        // carries msg bytes, and INITIATE_CONNECTION carries a BluetoothDevice.
        switch (command) {
            case LISTEN:
                // LISTEN goes through the failure path, which stops the connect and I/O threads
                // and starts a listen thread if none exists.
                restartService();
                break;
            case DEBUG:
                // Builds one summary line, for example "DEBUG> ConnState: 3, Connected!, Not
                // Listening, ioThread: RUNNABLE, listenThread: Null, connectThread: Null". The
                // line is both logged and broadcast on the debug action.
                String logTxt="DEBUG> ";
                logTxt += "ConnState: " + String.valueOf(this.getConnectionState());
                logTxt += state.connected?", Connected!":", Disconnected";
                logTxt += state.listening?", Is Listening":", Not Listening";
                logTxt += ", "+describeThread(ioThread,"ioThread");
                logTxt += ", "+describeThread(listenThread,"listenThread");
                logTxt += ", "+describeThread(connectThread,"connectThread");
                Log.d("BlueToothService", logTxt);
                Intent i = new Intent();
                i.setAction("BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
                i.putExtra("msg", logTxt);
                sendBroadcast(i);
                break;
            case KILL_THREADS_RESTART:
                stopThreads();
                restartService();
                break;
            case INITIATE_CONNECTION: // Command to initiate a connection
                // Old threads are dropped and the state is set to connecting before the new thread
                // starts, because onConnected saves the remote name and address only while the
                // state is 2.
                stopThreads();
                setConnectionState(2); // connecting
                broadcastStatus("Creating a new connection...",
                        "INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard");
                connectThread = new ConnectThread((BluetoothDevice) intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                if (!connectThread.listeners.contains(this)) {
                    connectThread.listeners.add(this);
                }
                connectThread.start();
                break;
            case SEND_DATA: // Perform write data
                byte[] out = extras.getByteArray("msg");
                try {
                    // A write is attempted only while the I/O thread reports running. Any
                    // exception, including one from an unset ioThread, is logged and dropped.
                    if (ioThread.running)
                        ioThread.write(out);
                    else
                        Log.d("BlueToothService", "ioThread not ready for data.");
                } catch (Exception e) {
                    Log.d("BlueToothService", "ioThread send threw exception");
                }
                break;
            case KILL_CONNECTION:
                broadcastStatus("User asked to kill connection.",
                        "BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
                stopThreads();
                // disable() returns before the adapter is off. Setting state 6 within this same
                // main-thread call ensures that the later STATE_OFF broadcast sees 6 and switches
                // the adapter back on.
                adapter.disable();
                setConnectionState(6); // adapter switched off on purpose
                break;
            default:
                Log.d("BlueToothService", "Unknown start service command");
                break;
        }

        return Service.START_STICKY;
    }

    /**
     * Cancels the running threads and restarts the service.
     */
    public final synchronized void restartService() {
        Log.d("BlueToothService", "Restarting service logic!");
        // A requested restart runs the lost-connection routine, so it also broadcasts "Bluetooth
        // Connection lost!".
        onConnectionFailed("Trying to restart Listen Thread");
    }

    /**
     * Will try to restart the listen service if it died for some reason.
     *
     * @param callingMethod Will print the event from the calling method to
     *                      debug stream.
     */
    public final synchronized void onConnectionFailed(String callingMethod) {
        broadcastStatus("Bluetooth Connection lost!",
                "BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
    	// onDestroy sets state 5 before it stops the threads, so failure callbacks raised during
    	// shutdown return here instead of starting a new listen thread.
    	if(getConnectionState() == 5) {
    		Log.d("BlueToothService", "Not restarting because state is closing.");
    		return;
    	}
    	else {
    		Log.d("BlueToothService", "Failed Connection function called from: " + callingMethod);
    		// Reinitialize everything
    		stopThreads();
    		// State 4 clears the shared connected flag and broadcasts the change.
    		setConnectionState(4); // disconnected
    		// An existing listen thread is kept. A new one is started only when none exists, for
    		// example at first start or after a listener failure removed it.
    		if(listenThread == null) {
    			Log.d("BlueToothService", "Restarting listen thread from failedConnection call. Listening for: " + config.detectorAddress);
    			listenThread = new ListenThread();
    			if (!listenThread.listeners.contains(this)) {
    				listenThread.listeners.add(this);
    			}
    			listenThread.expectedAddress = config.detectorAddress;
    			listenThread.start();
    			setListening(true);
    			Log.d("BlueToothService", "Listen thread restarted");
    		}
    	}
    }

    /**
     * Used to stop the threads. NOTE: This does not include the Listen thread!
     */
    public final void stopThreads() {
        // null everything to force new objects
        Log.d("BlueToothService", "Stopping all threads");
        // Each thread is stopped in its own try, so a failure while closing the I/O thread still
        // lets the connect thread be cancelled.
        try {
            if (ioThread != null) {
                ioThread.close();
                ioThread = null;
            }
        } catch (Exception e) {
            Log.d("BlueToothService", "Could not stop iothread: " + e.toString());
        }
        try {
            if (connectThread != null) {
                Log.d("JUNK", " closing in close");
                // The connect thread is only flagged as cancelled, not interrupted or joined.
                // Dropping the reference makes later commands create a fresh thread.
                connectThread.cancelled = true;
                connectThread = null;
            }
        } catch (Exception e) {
            Log.d("BlueToothService", "Could not stop connect thread: " + e.toString());
        }
    }

    /**
     * Used to kill the listen thread.
     */
    public final void stopListenThread() {
        try {
            // The field is copied to a local, so the checks, the lock and the stop flag all act on
            // one object even if listenThread is reassigned meanwhile.
            ListenThread thread = listenThread;
            if (thread != null) {
                // The socket field is read, closed and cleared under the thread's own lock.
                // Closing a BluetoothServerSocket aborts a blocking accept on it.
                synchronized (thread) {
                    try {
                        BluetoothServerSocket serverSocket = thread.serverSocket;
                        if (serverSocket != null) {
                            serverSocket.close();
                            thread.serverSocket = null;
                        }
                    } catch (IOException e) {
                        Log.d("ListenThread", "ServerSocket close IO exception");
                    }
                }
                thread.stopped = true;
                listenThread = null;
            }
        } catch (Exception e) {
            Log.d("BlueToothService", "Could not stop listen thread: " + e.toString());
        }
    }

    /**
     * Reports the thread's current Thread.State, for example "ioThread: RUNNABLE", or "name: Null"
     * when the field is unset.
     */
    public final String describeThread(Thread t, String name) {
        if (t != null) {
            return name + ": " + t.getState().name();
        } else {
            return name + ": Null";
        }
    }

    /**
     * Handler for the bluetooth state changed broadcast. It will notify on
     * changes and if it is trapped in a state where it can't go any further it
     * will enable and let the failed state handle it.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action
                    .equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Reads the adapter's current state rather than the intent extra. The turning-on
                // and turning-off states match no case and are ignored.
                switch (adapter.getState()) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("BlueToothService", "BLUETOOTH ADAPTER OFF");
                        stopThreads();
                        // State 6 means KILL_CONNECTION switched the adapter off. Enabling it
                        // leads to STATE_ON, whose restartService call sets state 4 and resumes
                        // listening.
                        if(getConnectionState() == 6) {
                            Log.d("BlueToothService", "Restarting Bluetooth to get out of trapped state!");
                            adapter.enable();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("BlueToothService", "BLUETOOTH ADAPTER ON");
                        restartService();
                        break;
                }
            }
        }
    };

    /**
     * Used to unregister receivers as well as stopping threads.
     */
    @Override
    public void onDestroy() {
        String.valueOf(AppGlobals.INSTANCE.details);
        if (this.stateReceiver != null) {
            try {
                this.unregisterReceiver(stateReceiver);
            } catch (Exception ex) {
            }
        }
        // Closing is set before the threads stop, so any failure callback they trigger is ignored
        // by onConnectionFailed. State 5 itself sends no broadcast.
        setConnectionState(5); // closing
        Log.d("BlueToothService", "Bluetooth service has been stopped, connection state is: " + Integer.toString(this.getConnectionState()));
        this.stopThreads();
        this.stopListenThread();
        state.connected = false;
        super.onDestroy();
    }

    @Override
    public synchronized void onConnected(BluetoothSocket socket) {
        // Only a connection started by INITIATE_CONNECTION, in state 2, overwrites the saved
        // detector name and address. A socket arriving in any other state leaves them unchanged.
        if (this.getConnectionState() == 2) {
            config.saveString("DETECTOR_NAME",socket.getRemoteDevice().getName());
            config.saveString("DETECTOR_ADDRESS",socket.getRemoteDevice().getAddress());
            Log.d("BlueToothService", "Connected to: " + config.detectorAddress);
            if (listenThread != null) {
                Log.d("BlueToothService", "Telling listen thread to listen for: " + config.detectorAddress);
                listenThread.expectedAddress = config.detectorAddress;
            } else {
                Log.d("BlueToothService", "Connected called and listen thread is null.");
            }
        }
        // State 3 is set first. stopThreads then discards the current connect thread and any older
        // I/O thread, so only the new IoThread remains.
        setConnectionState(3); // connected
        this.stopThreads();
        System.gc();
        ioThread = new IoThread(socket);
        if (!ioThread.listeners.contains(this)) {
            ioThread.listeners.add(this);
        }
        ioThread.start();
        broadcastStatus("Bluetooth Connection Made!",
                "BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
        broadcastStatus("Connection successful!",
                "BLUETOOTH_SERVICE_CONNECTION_SUCCESS_gammaGuard");
    }

    @Override
    public void onStatus(String message, String action) {
        broadcastStatus(message, action);
    }

    @Override
    public void onStarted() {
        broadcastStatus("Read and Write available",
                "BLUETOOTH_SERVICE_DATASTREAM_READY_gammaGuard");
    }

    @Override
    public void onFailure(ConnectionRole connectionRole, String message) {
        switch (connectionRole) {
            case CONNECTOR:
                Log.d("BlueToothService", "ConnectThread failure: " + message);
                break;
            case LISTENER:
                // A listener failure removes the listen thread, so the onConnectionFailed call
                // below starts a new one. A connector failure leaves any listen thread running.
                setListening(false);
                this.stopListenThread();
                Log.d("BlueToothService", "ListenThread failure: " + message);
                break;
        }
       this.onConnectionFailed(connectionRole.name());
    }

    @Override
    public void onStopped() {
        this.onConnectionFailed("IOThread");
    }

    @Override
    public void onMessage(Packet data) {
        // Each packet goes to ProtocolService as a HANDLE_PACKET command, and setPackage keeps the
        // intent within this app.
        Intent intent = new Intent("nu.obtalix.RadonSniffer.protocolService");
        intent.setPackage(getPackageName());
        // initiate bundle for eventual arguments
        Bundle b = new Bundle();
        // add a command argument to bundle
        b.putSerializable("commandKey", ProtocolService.Command.HANDLE_PACKET);
        b.putSerializable("pkt",data);
        intent.putExtras(b);
        // do the intent with the arguments
        startService(intent);
    }

    /**
     * Sets the state of the connection and broadcasts an update when it
     * becomes connected or disconnected.
     *
     * @param state New state to set
     */
    public final synchronized void setConnectionState(int state) {
        this.connectionState = state;
        // Only states 3 and 4 change the shared connected flag and broadcast CONNECTION_CHANGED.
        // For example, setConnectionState(2) or setConnectionState(6) just stores the number.
        if (this.connectionState == 3) {
            this.state.connected = true;
            Calendar.getInstance();
        } else if (this.connectionState == 4) {
            this.state.connected = false;
        } else {
            return;
        }

        broadcastStatus("none",
                "BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
    }

    /**
     * This will set the listening state.
     *
     * @param state True if listening thread is active.
     */
    public synchronized void setListening(boolean state) {
        // Broadcasts on every call, even when the value does not change.
        this.state.listening = state;
        broadcastStatus("Listen Status Changed",
                "BLUETOOTH_SERVICE_LISTEN_STATUS_CHANGED_gammaGuard");
    }

    /**
     * Broadcasts a message via an intent filter and a default key.
     *
     * @param message Message to broadcast.
     * @param action  Filter name to use.
     */
    public final void broadcastStatus(String message, String action) {
        // Every status goes out as a broadcast with the text under the msg extra. The action
        // string decides which receivers get it.
        Intent i = new Intent();
        i.setAction(action);
        i.putExtra("msg", message);
        sendBroadcast(i);
    }

    /**
     * Commands that are understood by the bluetooth service
     */
    public enum ServiceCommand {
        /**
         * KILL_THREADS_RESTART differs from LISTEN only in state 5: it still stops the connect and
         * I/O threads, while the restart itself returns early.
         */
        LISTEN, DEBUG, KILL_CONNECTION, INITIATE_CONNECTION,
        SEND_DATA, KILL_THREADS_RESTART
    }
}
