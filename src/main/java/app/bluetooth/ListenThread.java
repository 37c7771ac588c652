/*
 * Waits for incoming RFCOMM connections on a server socket registered under the Serial Port
 * Profile UUID and passes each connection from the expected device address to the
 * ConnectionListeners. Each pass checks the stopped flag and that Bluetooth is enabled, sleeps one
 * second, posts a waiting status, then blocks in accept(). A connection from any other address is
 * closed and listening resumes. An accept error, a missing server socket or a failure while
 * handling a client reports onFailure with role LISTENER and ends the thread.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/* Thread which listens on a server socket and hands new connections over to 1+ listeners. */
public class ListenThread extends Thread
{
    /**
     * Standard Serial Port Profile UUID; the connecting device must use the same one.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Stays null if creation fails in the constructor; run() then reports a failure on its first
     * pass and ends.
     */
    public BluetoothServerSocket serverSocket;
    public List<ConnectionListener> listeners = new ArrayList<>();
    /**
     * Volatile because it is set from another thread; checked at each loop start and in
     * notifyFailure, but a thread blocked in accept() only notices it after accept() returns or
     * throws.
     */
    public volatile boolean stopped = false;
    // Only connections from this device address are handed over to the listeners.
    public String expectedAddress = "";

    public ListenThread()
    {
        Log.d("ListenThread", "Creating listen thread.");

        try
        {
            // Registers a service record named EIC_SDP under the UUID so a remote device can find
            // this listener.
            this.serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord("EIC_SDP", SPP_UUID);
        }
        catch (IOException ex)
        {
            Log.d("ListenThread", "Failed server socket creation IOException: " + ex.toString());
        }
        catch (Exception ex)
        {
            Log.d("ListenThread", "Failed server socket creation Exception: " + ex.toString());
        }
    }

    @Override
    public void run()
    {
        Log.d("ListenThread", "Started listening for connection on the socket");

        boolean running = true;
        BluetoothSocket clientSocket = null;

        while (running)
        {
            // Stopped, break now.
            if (this.stopped)
                break;

            // Bluetooth disabled, break now.
            if (!this.adapter.isEnabled())
                break;

            // Delay and try the waiting/listening sequence again until bluetooth is disabled.
            try
            {
                // Waits one second before each accept, so the loop does not spin after a
                // connection is handled and listening restarts.
                Thread.sleep(1000);
            }
            catch (Exception ex)
            {
                Log.d("ListenThread", "Listen thread sleep exception");
            }

            if (this.serverSocket != null)
            {
                try
                {
                    for (ConnectionListener listener : this.listeners)
                    {
                        listener.onStatus("Waiting for CT007 to connect to phone...", "BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
                    }

                    // Blocks until a device connects; if the server socket is closed from another
                    // thread it throws, which ends the loop.
                    clientSocket = this.serverSocket.accept();
                }

                catch (IOException ex)
                {
                    Log.d("ListenThread", "Waiting on listen failed ioexception: " + ex.toString());
                    this.notifyFailure("ListenThread failed on accept IOException");
                    break;
                }

                catch (Exception ex)
                {
                    Log.d("ListenThread", "Waiting on listen failed normal exception: " + ex.toString());
                    this.notifyFailure("ListenThread failed on accept Exception");
                    break;
                }

                if (clientSocket != null)
                {
                    // A connection from the wrong device is closed and listening goes on; only an error ends the loop.
                    boolean goodConnect = false;

                    try
                    {
                        // Matching is exact string equality, so the stored address must use the
                        // same form that getAddress() returns.
                        String otherConnectingDeviceAddress = clientSocket.getRemoteDevice().getAddress();

                        if (otherConnectingDeviceAddress.equals(this.expectedAddress))
                        {
                            for (ConnectionListener listener : this.listeners)
                            {
                                // The listeners receive the open socket; this thread does not
                                // close it and goes back to accepting further connections.
                                listener.onConnected(clientSocket);
                            }
                        }
                        else
                        {
                            Log.d("ListenThread", "Wrong device trying to connect: " + otherConnectingDeviceAddress + ", expected: " + this.expectedAddress + " keep listening");

                            try
                            {
                                clientSocket.close();
                            } catch (Exception cEx)
                            {
                                Log.d("ListenThread", "Failed to close hanging connection");
                            }
                        }

                        // Reached for both the matched and the rejected device, so either case
                        // keeps the loop running.
                        goodConnect = true;
                    }
                    catch (Exception ex2)
                    {
                        // An exception from getRemoteDevice() or from a listener's onConnected
                        // lands here and ends listening.
                        goodConnect = false;
                        this.notifyFailure("ListenThread-Error Getting Bound Device");
                    }

                    if (!goodConnect)
                    {
                        Log.d("ListenThread", "Breaking out of listen thread");
                        break;
                    }
                }
            }
            else
            {
                this.notifyFailure("ListenThread-Null ServerSocket");
                break;
            }
        }

        Log.d("ListenThread", "Listen thread ended");
    }

    public final void notifyFailure(String message)
    {
        // Once stopped is set, failures are dropped so listeners hear nothing from a shutdown
        // already under way.
        if (this.stopped)
            return;

        for (ConnectionListener listener : this.listeners)
        {
            listener.onFailure(ConnectionListener.ConnectionRole.LISTENER, message);
        }
    }
}
