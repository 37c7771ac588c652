package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/* Thread which attempts to connect to a specific device. Note: This thread does not set up reader/writer
 * streams for communicating with the remote device, it just makes the connection and hands the socket
 * over to the listeners.
 */
public class ConnectThread  extends Thread
{
    /**
     * Standard Serial Port Profile UUID; the remote device must advertise this service for the
     * connection to succeed.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothDevice device = null;
    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public List<ConnectionListener> listeners = new ArrayList<>();
    public volatile boolean cancelled = false;

    public ConnectThread(BluetoothDevice device)
    {
        Log.d("ConnectThread", "Creating connect thread.");
        // Discovery is cancelled before connecting, since an active scan slows down or breaks
        // RFCOMM connection attempts.
        this.adapter.cancelDiscovery();
        this.device = device;
    }

    @Override
    public void run()
    {
        // Listeners must be added before start(), since the list is read from the running thread
        // without locking.
        this.notifyStatus("Trying to connect to device...", "INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard");
        BluetoothSocket clientSocket = null;
        boolean connected = false;

        // Attempt connection three times.
        for (int i = 1; i <= 3; i++)
        {
            // Setting cancelled stops further attempts but does not interrupt a connect() already
            // blocking.
            if (connected || this.cancelled)
                break;

            this.notifyStatus("Attempt " + Integer.toString(i) + "...", "INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard");
            Log.d("ConnectThread", "Connection attempt: " + Integer.toString(i));

            // clientSocket is only assigned when creation succeeds; a socket whose connect() failed
            // is closed and cleared below, so each attempt starts from a new socket.
            if (!connected && clientSocket == null)
            {
                // Try to make first connection.
                try
                {
                    clientSocket = this.device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    clientSocket.connect();
                    connected = true;
                }
                catch (Exception ex)
                {
                    Log.d("ConnectThread", "Error connecting without reflection... attempt: " + Integer.toString(i));
                }
            }

            // Fallback reaches the same method through reflection; only runs if the direct call
            // threw before a socket was created.
            if (!connected && clientSocket == null)
            {
                // Call createInsecureRfcommSocketToServiceRecord using reflection.
                try
                {
                    Method createSocketMethod = this.device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
                    clientSocket = (BluetoothSocket)createSocketMethod.invoke(this.device, SPP_UUID);
                    clientSocket.connect();
                    connected = true;
                }
                catch (Exception ex)
                {
                    Log.d("ConnectThread", "Error connecting using reflection... attempt: " + Integer.toString(i));
                }
            }

            if (!connected && clientSocket != null)
            {
                try { clientSocket.close(); } catch (Exception ex) { Log.d("ConnectThread", "Close of failed socket failed: " + ex.toString()); }
                clientSocket = null;
            }

            if (!connected)
                continue;

            Log.d("ConnectThread", "Successfully connected!");

            // Successfully connected, so hand the socket to all listeners.
            for (ConnectionListener listener : this.listeners)
            {
                // Ownership of the socket passes to the listeners; this thread never closes it.
                listener.onConnected(clientSocket);
            }

            break;
        }

        // Unable to connect after multiple attempts.
        if (!connected)
        {
            Log.d("ConnectThread", "Max connection attempts exceeded, failed to connect");
            this.notifyStatus("!! Connection failed !!", "INITIAL_BLUETOOTH_SERVICE_FAIL_gammaGuard");

            // A cancelled thread still posts the failure status but reports no failure, so callers
            // do not react to their own cancellation.
            if (!this.cancelled)
            {
                for (ConnectionListener listener : this.listeners)
                {
                    listener.onFailure(ConnectionListener.ConnectionRole.CONNECTOR, "newConnection");
                }
            }
        }

        Log.d("ConnectThread", "connect thread ended");
    }

    /* Sends a status update with the given message and type to all listeners. */
    public final void notifyStatus(String message, String type)
    {
        for (ConnectionListener listener : this.listeners)
        {
            listener.onStatus(message, type);
        }
    }
}
