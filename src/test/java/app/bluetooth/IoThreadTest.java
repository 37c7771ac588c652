package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.packet.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class IoThreadTest {
    @Test
    public void frameIsRebuiltByteByByteAndHandedToListeners() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        PipedOutputStream detector = shadowOf(socket).getInputStreamFeeder();
        IoThread io = new IoThread(socket);
        BlockingQueue<Packet> frames = new LinkedBlockingQueue<>();
        io.listeners.add(new IoListener() {
            public void onStarted() {}
            public void onStopped() {}
            public void onMessage(Packet packet) { frames.add(packet); }
        });
        io.start();

        byte[] frame = {(byte) 0xFF, (byte) 0xFF, 107, 9, 42, 1, 0, 0, 0, 0, 0, 0, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE};
        detector.write(0x12); // not a start marker: dropped
        for (byte b : frame) {
            detector.write(b);
            detector.flush();
        }
        detector.write(frame, 0, 15);
        detector.flush();

        Packet first = frames.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(frame, first.data);
        assertEquals(298, first.getPayloadValue());
        assertArrayEquals(frame, frames.poll(5, TimeUnit.SECONDS).data);
        io.close();
        detector.close();
        io.join(5000);
    }
}
