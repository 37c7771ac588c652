package app.bluetooth;

import android.bluetooth.BluetoothSocket;

/**
 * Receives the results of a connection attempt from a ConnectThread or ListenThread; callbacks run
 * on that thread, not the caller's.
 */
public interface ConnectionListener
{
    enum ConnectionRole
    {
        LISTENER, /* Failure reported by a ListenThread, which waits for incoming connections. */
        CONNECTOR /* Failure reported by a ConnectThread, which connects to a device. */
    }

    /* Called when a connection has been made. */
    void onConnected(BluetoothSocket socket);

    /* Called with status text updates. */
    void onStatus(String message, String type);

    /* Called when something has gone wrong and a connection attempt has failed. */
    void onFailure(ConnectionRole role, String message);
}
