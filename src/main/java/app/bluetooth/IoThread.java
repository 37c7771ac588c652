/*
 * Runs a blocking read loop over a connected Bluetooth socket, feeding each byte into a Packet and
 * passing every completed packet to the IoListeners, while write() sends raw bytes on the caller's
 * thread. Listeners must be added before start(), since run() announces onStarted and then
 * delivers messages from its own thread. close() sets the closed flag and shuts the streams and
 * socket, ending a blocked read. onStopped is sent when the remote end closes, a read or write
 * fails, or any other exception occurs.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.export.ActiveSession;
import app.packet.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/* Reads packets from a connected Bluetooth socket and writes raw bytes to it. */
public class IoThread extends Thread
{
    /**
     * Written from other threads and read by the loop, hence volatile; running is only ever set
     * true, when run() begins.
     */
    public volatile boolean closed = false;
    public volatile boolean running = false;

    public InputStream inputStream;
    public OutputStream outputStream;
    public BluetoothSocket socket;

    public List<IoListener> listeners = new ArrayList<>();

    /**
     * If getting a stream throws, that field stays null; run() then fails on its first read and
     * write() fails on each call, both reporting onStopped.
     */
    public IoThread(BluetoothSocket socket)
    {
        Log.d("IOThread", "Creating io thread.");
        try
        {
            this.socket = socket;
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
        }
        catch (IOException ex)
        {
            Log.d("IOThread", "IO streams could not be created: " + ex.toString());
        }
    }

    @Override
    public void run()
    {
        Log.d("IOThread", "Running iothread.");
        int readByte = 0;
        // One Packet collects bytes across reads until isValid() reports it complete.
        Packet packet = new Packet();
        this.running = true;

        for (IoListener listener : this.listeners)
        {
            listener.onStarted();
        }

        // Continue reading the input stream and building packets until closed or a connection fails.
        while (!this.closed)
        {
            try
            {
                // Blocks until a byte arrives, the stream ends, or close() from another thread
                // makes the read fail.
                readByte = this.inputStream.read();

                // A -1 means end of stream: unless close() was called, the remote closed the
                // link, so the IO has ended.
                if (readByte != -1)
                {
                    packet.addByte((byte)readByte);

                    if (packet.isValid())
                    {
                        Log.d("IOThread", "Incoming: " + packet.toString());

                        for(IoListener listener: this.listeners)
                        {
                            listener.onMessage(packet);
                        }

                        // A new instance after delivery, so the packet handed to listeners is not
                        // changed by later bytes.
                        packet = new Packet();
                    }
                }
                else
                {
                    Log.d("IOThread", "GOT MINUS ONE: " + String.valueOf(readByte));
                    if (!this.closed)
                        this.notifyIoEnded();
                    break;
                }
            }
            catch (IOException ex)
            {
                Log.d("IOThread", "Receive IO Exception: " + ex.toString());
                this.notifyIoEnded();
                break;
            }
            catch (Exception ex)
            {
                // Other exceptions, such as a NullPointerException when the constructor left
                // inputStream null, also end the loop with onStopped.
                this.notifyIoEnded();
                break;
            }
        }

        Log.d("IOThread", "io thread ended");
    }

    /**
     * Runs on whichever thread called it: the reader thread from run(), or the caller of write().
     */
    public final void notifyIoEnded()
    {
        for (IoListener listener : this.listeners)
        {
            listener.onStopped();
        }
    }

    public void close()
    {
        // Set before the streams are closed, so the loop condition and the end-of-stream check
        // already see the shutdown.
        this.closed = true;

        // Each resource closes in its own try so one failure does not leave the others open;
        // nulling the fields makes a repeated close() skip them.
        try
        {
            if (this.inputStream != null)
            {
                this.inputStream.close();
                this.inputStream = null;
            }
        }
        catch (Exception ex)
        {
            Log.d("IOThread", "Close() of receive stream failed: " + ex.toString());
        }

        try
        {
            if (this.outputStream != null)
            {
                this.outputStream.close();
                this.outputStream = null;
            }
        }
        catch (Exception ex)
        {
            Log.d("IOThread", "Close() of send stream failed: " + ex.toString());
        }

        try
        {
            if (this.socket != null)
            {
                this.socket.close();
                this.socket = null;
            }
        }
        catch (Exception ex)
        {
            Log.d("IOThread", "Close of socket failed: " + ex.toString());
        }
    }

    public void write(byte[] buffer)
    {
        try
        {
            // A null stream, after close() or a failed constructor, goes to the general catch and
            // is reported as onStopped.
            if (this.outputStream == null)
                throw new Exception("sendStream is null");

            this.outputStream.write(buffer);
            // Flushed after each write so the whole buffer is pushed out before the call returns.
            this.outputStream.flush();

            String sendString = "0x" + ActiveSession.bytesToHex(buffer);
            Log.d("IOThread", "OutGoing: "  + sendString);
        }

        catch (IOException ex)
        {
            Log.d("IOThread", "Send IO Exception: " + ex.toString());
            this.notifyIoEnded();
        }
        catch (Exception ex)
        {
            Log.d("IOThread", "Send General Exception: " + ex.toString());
            this.notifyIoEnded();
        }
    }
}
