/*
 * Callbacks reporting when reading starts and stops, and each complete packet.
 */
package app.bluetooth;

import app.packet.Packet;

public interface IoListener
{
    void onStarted();
    void onStopped();
    void onMessage(Packet packet);
}
