/*
 * Serialises outgoing packets to the Bluetooth service: producers add QueuedCommands with enqueue
 * or enqueuePriority, and this thread takes them one at a time into current. It sends each one as
 * a SEND_DATA service intent and repeats the send until the command's sent flag turns true. A
 * command never marked sent after four sends clears the connected flag and asks the Bluetooth
 * service to LISTEN again. The queues, current, waiting and this object's monitor are shared with
 * other threads, and enqueueing does not wake the thread, so kick() is needed afterwards.
 */
package app.packet;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.globals.AppGlobals;

import app.settings.SettingKeys;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import nu.obtalix.RadonSniffer.BluetoothService;
import nu.obtalix.RadonSniffer.ProtocolService;
import nu.obtalix.RadonSniffer.TimerService;

/**
 * Sender thread: while connected, drains the priority queue before the low queue. Each packet
 * waits up to 1 s per attempt for current.sent, and the thread sleeps when both queues are empty
 * until kick() wakes it.
 */
public class CommandQueue extends Thread
{
    public CommandQueue()
    {
        // Each queue holds at most 100 commands, and ArrayBlockingQueue.add throws
        // IllegalStateException when a queue is full.
        lowQueue = new ArrayBlockingQueue<>(100);
        priorityQueue = new ArrayBlockingQueue<>(100);
        current = null;

        // The connected flag gates sending: while it is false the thread idles even if commands
        // are queued.
        connection = AppGlobals.instance;
        stopped = false;
        waiting = false;
        listener = null;
    }

    public BlockingQueue<QueuedCommand> lowQueue;
    public BlockingQueue<QueuedCommand> priorityQueue;
    public QueuedCommand current;

    public AppGlobals connection;

    /**
     * These are volatile because other threads set stopped and read waiting; a thread blocked in
     * wait() sees stopped only after a notify.
     */
    public volatile boolean stopped;
    public volatile boolean waiting;

    /**
     * Must be a ProtocolService or null, since it is cast. With null, sending, failure handling
     * and check-in relaying are skipped, but commands are still dequeued and retried.
     */
    public CommandQueueListener listener;

    public void enqueue(QueuedCommand command)
    {
        byte commandOp = command.packet.getOpcode();
        // For these two opcodes only the newest command is kept: any queued low-queue command with
        // the same opcode is removed first. Example: enqueuing a second 0x08 while one is waiting
        // leaves just the new one.
        if(commandOp == (byte)0x08 || commandOp == (byte)0x0E)
        {
            // Iteration and removal run under the queue's own lock, the same lock sendFromQueue
            // holds while polling.
            synchronized (lowQueue)
            {
                for (Iterator<QueuedCommand> it = lowQueue.iterator(); it.hasNext(); )
                {
                    QueuedCommand queued = it.next();
                    if (queued.packet.getOpcode() == commandOp)
                    {
                        it.remove();
                    }
                }
            }
        }

        // Add packet to the queue
        synchronized (lowQueue)
        {
            lowQueue.add(command);
            Log.d("CommandQueue", "Adding: " + command.packet.toString());
        }
    }

    /**
     * Goes straight to priorityQueue with no opcode de-duplication, and like enqueue it does not
     * wake the thread.
     */
    public void enqueuePriority(QueuedCommand command)
    {
        Log.d("CommandQueue","Sending HP data");
        priorityQueue.add(command);
    }

    /**
     * The result starts with a comma, e.g. ", HighQueue: : Empty, LowQueue: : Empty,
     * connectionStatus: false".
     */
    public String describeState()
    {
        String info = "";
        info = info + ", HighQueue: " + describeQueue(1);
        info = info + ", LowQueue: " + describeQueue(2);
        info = info + ", connectionStatus: " + String.valueOf(connection.connected);
        return info;
    }

    public boolean isQueueEmpty(int queueID) {
        boolean empty = false;
        BlockingQueue<QueuedCommand> queue = null;
        // SettingKeys.toQueueId maps the caller's ID: 0 selects priorityQueue, 1 selects lowQueue,
        // and any other result counts as empty.
        switch (SettingKeys.toQueueId(queueID)) {
            case 0:
                queue=priorityQueue;
                break;

            case 1:
                queue=lowQueue;
                break;

            default:
                empty=true;
                break;
        }
        if(queue!=null)
            empty=queue.isEmpty();
        return empty;
    }

    public String describeQueue(int queueID) {
        // Because an ID that maps to neither queue reports empty, the null iterator is never
        // reached. Each packet is followed by a comma, giving ": <packet>,<packet>,".
        if (!isQueueEmpty(queueID)) {
            String description = ": ";
            Iterator<QueuedCommand> it = null;
            switch (SettingKeys.toQueueId(queueID)) {
                case 0:
                    it = priorityQueue.iterator();
                    break;

                case 1:
                    it = lowQueue.iterator();
                    break;
            }

            while (it.hasNext()) {
                QueuedCommand command = it.next();
                description = description + command.packet.toString() + ",";
            }
            return description;
        } else {
            return ": Empty";
        }
    }

    /**
     * Precondition: the chosen queue is non-empty, because the polled command is dereferenced at
     * once.
     */
    public final void sendFromQueue(int queueID)
    {
        BlockingQueue<QueuedCommand> queue = null;
        switch(SettingKeys.toQueueId(queueID))
        {
            case 0:
                queue=priorityQueue;
                break;

            case 1:
                queue=lowQueue;
                break;

            default:
                current = null;
                break;
        }
        if(queue!=null)
        {
            synchronized (queue)
            {
                current = queue.poll();
            }
        }
        Log.d("CommandQueue","Sending data " + SettingKeys.queueName(queueID) + " -> " + current.packet.toString());

        // retryCount starts at 0 and is raised before each send, so a command goes out at most
        // four times (retryCount 1 to 4), about 1 s apart. The loop ends early once sent is true.
        // Example: if sent is set during the wait after the second send, retryCount stays at 2.
        while (current.retryCount <= 3)
        {
            if (current.sent)
            {
                Log.d("CommandQueue", "Message sent successfully");
                break;
            }

            current.retryCount++;
            sendPacket(current.packet);

            synchronized (this)
            {
                try
                {
                    // The wait releases this object's monitor and ends after 1 s or on any notify,
                    // so a wakeUp() during an attempt shortens that attempt's wait.
                    wait(1000);        // wait for ACK
                }
                catch (InterruptedException e)
                {
                    Log.d("CommandQueue","CommandQueue got woke up.");
                }
            }
        }

        // Reached after four unanswered sends: the app state is marked disconnected and the
        // Bluetooth service receives a LISTEN command.
        if (current.retryCount > 3 && !current.sent)
        {
            Log.d("CommandQueue", "Failed to send: " + current.packet.toString());
            Packet packet = current.packet;
            Log.d("CommandQueue", "Could not send " + packet.toString());
            if (listener != null)
            {
                ProtocolService service = (ProtocolService) listener;
                Log.d("ProtocolService", "No response from packet: " + packet.toString());
                service.appState.connected = false;
                Intent intent = new Intent("nu.obtalix.RadonSniffer.bluetoothService");
                intent.setPackage(service.getPackageName());
                Bundle bundle = new Bundle();
                bundle.putSerializable("commandKey", BluetoothService.ServiceCommand.LISTEN);
                intent.putExtras(bundle);
                service.startService(intent);
            }
        }

        current = null;
    }

    /**
     * Sends the whole 15-byte frame as the msg extra. With no listener nothing is sent, but
     * sendFromQueue still counts the attempt.
     */
    public final void sendPacket(Packet packet)
    {   if(listener!=null)
        {
            Service service = (ProtocolService) listener;
            Intent intent = new Intent("nu.obtalix.RadonSniffer.bluetoothService");
            intent.setPackage(service.getPackageName());
            Bundle bundle = new Bundle();
            bundle.putSerializable("commandKey", BluetoothService.ServiceCommand.SEND_DATA);
            bundle.putByteArray("msg", packet.data);
            intent.putExtras(bundle);
            service.startService(intent);
        }
    }

    public final void handleUnsupported(Packet packet) {

        Log.d("CommandQueue", "Packet is unsupported in client device: " + packet.toString());

        if (listener != null) {
            Log.d("ProtocolService", "Unsupported packet: " + packet.toString());
        }
    }

    // Override Thread
    @Override
    public void run()
    {
        while (!stopped)
        {
            // Runs only while connected. Each pass sends one command from ID 1 if it has any and
            // only otherwise one from ID 2, so ID 1 drains first.
            while (connection.connected && !stopped)
            {
                if (!isQueueEmpty(1))
                {
                    // Something needs to be sent
                    sendFromQueue(1);
                    if (isQueueEmpty(1))
                    {
                        Log.d("CommandQueue","High queue emptied");
                        if (listener != null)
                        {
                            ProtocolService service = (ProtocolService) listener;
                            // When ID 1 empties during a check-in, the flag is cleared first, so
                            // the pending counts and time window are relayed to the timer service
                            // only once per check-in.
                            if (service.checkingIn)
                            {
                                service.checkingIn = false;
                                service.broadcastLog("Relaying checkin data to timer service");
                                long checkinCounts = service.pendingCounts;
                                long checkinTime = service.alarmTimeWindow;
                                Intent intent = new Intent("nu.obtalix.RadonSniffer.timerService");
                                intent.setPackage(service.getPackageName());
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("commandKey", TimerService.Command.HANDLE_CHECKIN_DATA);
                                bundle.putLong("CHECKIN_COUNTS", checkinCounts);
                                bundle.putLong("CHECKIN_TIME", checkinTime);
                                intent.putExtras(bundle);
                                service.startService(intent);
                            }
                        }
                    }
                }
                else if(!isQueueEmpty(2))
                {
                    // Send the priority queue.
                    sendFromQueue(2);
                }
                // Leaving here with both queues empty moves the thread to its idle wait, and
                // commands still queued when the connection drops stay queued.
                if(isQueueEmpty(1) && isQueueEmpty(2))
                    break;
            }

            // Wait for data to send
            if(!stopped)
            {
                // The thread is going to sleep (wait() is run)
                Log.d("CommandQueue","Waiting for data");
                // waiting is set before entering the monitor, and the queues are checked again in
                // it, so a command queued and kicked in that gap is not left waiting.
                waiting=true;

                synchronized (this)
                {
                    try
                    {
                        // Sleeps until notified when disconnected or when nothing is queued. After
                        // a notify, control returns to the outer loop, which re-checks stopped and
                        // the connection.
                        if (!connection.connected || (isQueueEmpty(1) && isQueueEmpty(2)))
                            wait();        // wait for data to send
                    } catch (InterruptedException e) {
                        Log.d("CommandQueue", "CommandQueue got woke up with new data to send.");
                    }
                }
                waiting=false;
            }
        }
    }

    public void kick() {
        // A kick while the thread is sending does nothing, because the send loop checks the queues
        // on each pass and again before it sleeps.
        if(waiting)
        {
            Log.d("CommandQueue", "kick called, waiting, so resuming: " + this.describeState());
            wakeUp();
        }
        else
        {
            Log.d("CommandQueue", "kick called but not waiting");
        }
    }

    // notify the process to wake up and send queued messages
    public final void wakeUp()
    {
        // notify wakes one thread waiting on this object: either the idle wait in run() or the 1 s
        // ACK wait in sendFromQueue.
        synchronized(this) {
            notify();
        }
    }
}
