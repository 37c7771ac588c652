/*
 * Pairs a packet with a type byte and the sender's per-command state: retryCount starts at 0 and
 * sent starts at false.
 */
package app.packet;

import java.io.Serializable;

public class QueuedCommand implements Serializable
{
    public Packet packet;
    public int retryCount = 0;
    public Boolean sent = false;

    public byte type;

    public QueuedCommand(Packet packet, byte type)
    {
        this.packet = packet;
        this.type = type;
    }

}
