/*
 * Checks Packet's frame encoding and the global sequence counter. It then runs a CommandQueue
 * thread in two timing cases: an acknowledgement that arrives while the last retry waits, and a
 * command queued and kicked just as the queue decides to sleep. The queue tests poll shared fields
 * with until() and end by setting stopped and waking the thread so it can leave its wait.
 */
package app.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.globals.AppGlobals;
import nu.obtalix.RadonSniffer.ProtocolService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {
    @Test
    public void valueGoesIntoTheFrameLittleEndianAndComesBack() {
        AppGlobals.INSTANCE.sequence = 5;
        Packet packet = new Packet((byte) 52, 0x1122334455667788L);
        // Frame bytes: FFFF markers, command 52 (0x34), the current sequence 5, the payload
        // written low byte first as 88 77 … 11, then EEEEEE.
        assertEquals("0xFFFF34058877665544332211EEEEEE", packet.toString());
        assertEquals(0x1122334455667788L, packet.getPayloadValue());
        // Building a packet takes the sequence number and advances it, so 5 becomes 6.
        assertEquals(6, AppGlobals.INSTANCE.sequence);

        Packet floatPacket = new Packet((byte) 52, 1.5f);
        // A float payload is carried as its raw IEEE 754 bits.
        assertEquals(Float.floatToIntBits(1.5f), floatPacket.getPayloadValue());
    }

    /**
     * Checks the condition up to 300 times, 10 ms apart, about three seconds, and returns its
     * final value so a timeout fails the assert.
     */
    static boolean until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    @Test
    public void ackDuringTheLastWaitKeepsTheLink() throws Exception {
        AppGlobals.INSTANCE.connected = true;
        CommandQueue queue = new CommandQueue();
        queue.listener = Robolectric.buildService(ProtocolService.class).create().get();
        QueuedCommand command = new QueuedCommand(new Packet((byte) 80), (byte) 81);
        command.retryCount = 3; // the fourth and last attempt
        queue.enqueue(command);
        queue.start();
        // TIMED_WAITING with this command current means the queue is inside the wait that follows
        // the last send.
        assertTrue(until(() -> queue.current == command && queue.getState() == Thread.State.TIMED_WAITING));
        command.sent = true; // the ack, as ProtocolService takes it
        // Setting sent and then waking the queue must finish the command instead of treating the
        // expired last attempt as a failure that drops the link.
        queue.wakeUp();
        assertTrue(until(() -> queue.current == null));
        assertTrue(AppGlobals.INSTANCE.connected);
        queue.stopped = true;
        queue.wakeUp();
    }

    @Test
    public void commandKickedJustBeforeTheQueueSleepsIsSent() throws Exception {
        AppGlobals.INSTANCE.connected = true;
        QueuedCommand command = new QueuedCommand(new Packet((byte) 80), (byte) 81);
        // Marked as sent in advance, so the queue can complete it without a reply.
        command.sent = true;
        CommandQueue queue = new CommandQueue() {
            int checks;

            // The second look at the low queue is the one before the sleep: queue and kick there
            @Override
            public boolean isQueueEmpty(int queueID) {
                // The result is read before the command is queued, so the queue still sees an
                // empty low queue and heads for its sleep with the kick already given.
                boolean empty = super.isQueueEmpty(queueID);
                if (queueID == 2 && ++checks == 2) {
                    enqueue(command);
                    kick();
                }
                return empty;
            }
        };
        queue.start();
        // The command must be taken and finished and the queue back to waiting; a lost kick would
        // leave it in lowQueue.
        assertTrue(until(() -> queue.lowQueue.isEmpty() && queue.current == null && queue.waiting));
        queue.stopped = true;
        queue.wakeUp();
    }
}
