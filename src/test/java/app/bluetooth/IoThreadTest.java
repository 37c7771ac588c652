/*
 * Drives IoThread over a Robolectric-shadowed BluetoothSocket whose input is fed through a pipe.
 * It checks that bytes are rebuilt into Packet frames for each IoListener and that end of stream
 * stops the thread. It also drives ConnectThread against a socket shadow that refuses the first
 * connect. Listeners are added before start() so no callback is missed, and each IoThread test
 * closes the thread and joins it with a timeout.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.packet.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class IoThreadTest {
    @Test
    public void frameIsRebuiltByteByByteAndHandedToListeners() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // Bytes written to this pipe become what the IoThread reads from the socket's input
        // stream.
        PipedOutputStream detector = shadowOf(socket).getInputStreamFeeder();
        IoThread io = new IoThread(socket);
        BlockingQueue<Packet> frames = new LinkedBlockingQueue<>();
        io.listeners.add(new IoListener() {
            public void onStarted() {}
            public void onStopped() {}
            public void onMessage(Packet packet) { frames.add(packet); }
        });
        io.start();

        // A 15-byte frame: two 0xFF markers, a command byte, a sequence byte, an eight-byte
        // little-endian payload and three 0xEE end bytes, the same layout PacketTest checks.
        byte[] frame = {(byte) 0xFF, (byte) 0xFF, 107, 9, 42, 1, 0, 0, 0, 0, 0, 0, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE};
        detector.write(0x12); // not a start marker: dropped
        for (byte b : frame) {
            detector.write(b);
            detector.flush();
        }
        // The same frame again in one write, so both ways of delivery, one byte per flush and all
        // at once, must each yield a packet.
        detector.write(frame, 0, 15);
        detector.flush();

        Packet first = frames.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(frame, first.data);
        // Payload bytes 42 and 1 read little-endian give 42 + 1 × 256 = 298.
        assertEquals(298, first.getPayloadValue());
        assertArrayEquals(frame, frames.poll(5, TimeUnit.SECONDS).data);
        // Closing the IoThread before the pipe lets the reader leave its loop, and join(5000)
        // bounds the wait.
        io.close();
        detector.close();
        io.join(5000);
    }

    @Test
    public void remoteClosingTheLinkEndsTheIo() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        IoThread io = new IoThread(socket);
        CountDownLatch stopped = new CountDownLatch(1);
        io.listeners.add(new IoListener() {
            public void onStarted() {}
            public void onStopped() { stopped.countDown(); }
            public void onMessage(Packet packet) {}
        });
        io.start();
        // Closing the feeder makes the socket's input stream report end of stream, which must
        // reach onStopped within the latch's five seconds.
        shadowOf(socket).getInputStreamFeeder().close(); // end of stream
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        io.close();
        io.join(5000);
    }

    /** A detector that is busy at the first connect and answers the next. */
    @Implements(BluetoothSocket.class)
    public static class BusyOnceSocket extends ShadowBluetoothSocket {
        /**
         * Counts connect calls on every socket this shadow covers, so only the first call throws.
         */
        static int connects;

        @Implementation
        protected void connect() throws IOException {
            if (connects++ == 0) {
                throw new IOException("busy");
            }
            super.connect();
        }
    }

    @Test
    @Config(shadows = BusyOnceSocket.class)
    public void connectTriesAgainAfterAFailedConnect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ConnectThread connect = new ConnectThread(adapter.getRemoteDevice("C0:FF:EE:00:00:30"));
        BlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<>();
        connect.listeners.add(new ConnectionListener() {
            public void onConnected(BluetoothSocket socket) { sockets.add(socket); }
            public void onStatus(String message, String type) {}
            public void onFailure(ConnectionRole role, String message) {}
        });
        // run() executes on the test thread, so the socket must already be queued when it returns;
        // poll() does not wait.
        connect.run();
        assertNotNull(sockets.poll());
    }
}
