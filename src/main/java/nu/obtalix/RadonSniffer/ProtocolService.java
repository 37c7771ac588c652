/*
 * Runs as a started Android service that speaks a request/reply packet protocol with a
 * Bluetooth-connected detector, driving it through a CommandQueue in which each queued command
 * pairs an outgoing packet with the reply opcode that completes it. Other components send it
 * intents carrying a Command in the "commandKey" extra. HANDLE_PACKET delivers a received packet;
 * the other commands queue outgoing packets or change check-in state. When the Bluetooth
 * datastream becomes ready, the receiver queues status queries, and the mode reply chooses between
 * full device setup, a low-power check-in or a switch to survey mode. Replies update the shared
 * AppGlobals and DetectorSettings singletons, are forwarded to TimerService, or are announced as
 * app broadcasts, and a reply that matches the queue's current command marks it sent so the queue
 * can proceed.
 */
package nu.obtalix.RadonSniffer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.export.DetectorSettings;
import app.export.device.DeviceTable;
import app.globals.AppGlobals;
import app.dose.UnitConverter;
import app.packet.CommandQueue;
import app.packet.CommandQueueListener;
import app.packet.Packet;
import app.packet.QueuedCommand;

import java.util.Arrays;

public class ProtocolService extends Service implements CommandQueueListener {

    /**
     * Reset value that the datastream-ready handler writes into pendingCounts and alarmTimeWindow
     * before a new connection starts.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Registered in onCreate for the two Bluetooth service actions and unregistered and nulled in
     * onDestroy. Only the datastream-ready action does any work.
     */
    public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The connection-changed action is accepted but deliberately left empty.
            if (action.equals("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard")) {

            } else if (action.equals("BLUETOOTH_SERVICE_DATASTREAM_READY_gammaGuard")) {
                // Nothing is queued unless AppGlobals already reports a connection, so a ready
                // event with no link is ignored.
                if (appState.connected) {
                    try {
                        // Blocks whichever thread delivers the broadcast for 500 ms before
                        // queuing. Per the log text, this gives the device time to settle its own
                        // state. An interrupt only logs and carries on.
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        Log.d("ProtocolService", "connectionReceiver woke up during sleep to wait for DRD state change to switch");
                    }
                    broadcastLog("-- Connection AppState: " + appState.mode + " --");

                    // Make sure we're clean of any prior states
                    pendingCounts = DEFAULT_VALUE;
                    // Clearing these together with checkingIn keeps a count or alarm window from
                    // an earlier, interrupted check-in out of the new session.
                    alarmTimeWindow = DEFAULT_VALUE;
                    checkingIn = false;

                    // Queue up the status requests
                    commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 4), (byte) 5));
                    // The reply opcodes awaited here (5, 17, 73) are the ones handled below as
                    // device type, version and device mode. The mode reply is what starts the
                    // connection logic in HANDLE_PACKET.
                    commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 16), (byte) 17));
                    commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 72), (byte) 73));
                    commandQueue.kick();
                }
            }
        }
    };
    /**
     * Holds counts that arrive during a check-in instead of broadcasting them. It is reset to
     * DEFAULT_VALUE on each ready event.
     */
    public long pendingCounts = 0L;
    /**
     * Payload of the last 75 reply. It is reset to DEFAULT_VALUE on each ready event.
     */
    public long alarmTimeWindow = 0L;
    /**
     * Created and started in onCreate, with this service set as its listener. Most handlers
     * dereference it without a null check, so they rely on onCreate having run.
     */
    public CommandQueue commandQueue = null;

    public AppGlobals appState = AppGlobals.INSTANCE;
    public DetectorSettings settings = DetectorSettings.INSTANCE;
    /**
     * Volatile because it is written here and read while command-queue work is in progress. True
     * from the start of a low-power check-in until CHECKIN_COMPLETED or the next ready event.
     */
    public volatile boolean checkingIn = false;

    /**
     * Values carried as a Serializable under "commandKey" in the intents passed to onStartCommand.
     */
    public enum Command {
        FORCE_RESTART,
        DEBUG,
        HANDLE_PACKET,
        SEND_PACKET,
        CHANGE_ALARM_LEVEL,
        CHECKIN_COMPLETED,
        CLEAR_ACCUMULATED_DOSE
    }

    @Override
    public void onCreate() {
        // Registers for Bluetooth service events and starts the command queue. Both must exist
        // before any intent can queue or handle a packet.
        broadcastLog("Protocol service started!");
            // Register a listener for when the BT service changes
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
            intentFilter.addAction("BLUETOOTH_SERVICE_DATASTREAM_READY_gammaGuard");
            registerReceiver(connectionReceiver, intentFilter);

            commandQueue = new CommandQueue();
            commandQueue.listener = this;
            // Starts the queue's own processing. Handlers below only enqueue commands and call
            // kick or wakeUp.
            commandQueue.start();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
            // Any failure to unregister, for example a receiver that is no longer registered, is
            // swallowed so that shutdown always continues.
            if (connectionReceiver != null) {
                try {
                    unregisterReceiver(connectionReceiver);
                } catch (Exception ignore) {
                }
                connectionReceiver = null;
            }
            if (commandQueue != null) {
                // Only flags the queue as stopped. Nothing here joins or waits for its processing
                // to end.
                if (!commandQueue.stopped) {
                    commandQueue.stopped = true;
                }
            }
        broadcastLog("Protocol service closed");
        super.onDestroy();
    }

    /**
     * Returns null, so clients cannot bind. All interaction goes through startService intents and
     * app broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dispatches on the Command in the "commandKey" extra. An intent, extras bundle or command
     * that is null is ignored. Every path returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Bundle extras;
        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                Command cmd = (Command) extras.getSerializable("commandKey");
                if (cmd == null) {
                    Log.d("ProtocolService", "Command is NULL");
                    return Service.START_STICKY;
                }
                switch (cmd) {
                    case HANDLE_PACKET:
                        // Assumes the "pkt" extra is present. A missing packet would throw at
                        // getOpcode.
                        Packet pkt = (Packet) extras.getSerializable("pkt");
                        byte opcode = pkt.getOpcode();
                        String log = "Received: " + pkt.toString();
                        // A ping (12) is answered at once by sendPacket, which rewrites the same
                        // packet to opcode 13. The break leaves the outer switch, so a ping never
                        // reaches the queue-matching code below.
                        if (opcode == 12) {
                            sendPacket(pkt);

                            break;
                        }

                        switch (opcode) {
                            // Mode reply to the 72 query queued on connection. Its payload is the
                            // detector's own mode, which is compared with appState.mode in the
                            // table below.
                            case 73:
                                broadcastLog(log + " Detector is in Mode: " + pkt.getPayloadValue());
                                int drdMode = (int) pkt.getPayloadValue();
                                broadcastLog("Handling mode " + drdMode);

                                //
                                // -- CONNECTION LOGIC --
                                //  AppState:             DRD State:        Meaning:
                                //  * any --------------> 13 / 15 ------> Connection from pairing mode of device
                                //  2 enrolling --------> 11 / 12 ------> First time from app
                                //  9 low power --------> 11 / 12 ------> Check in logic
                                //  3 survey -----------> 11 / 12 ------> Connection from device while app is in survey (likely lost connection)
                                //

                                if(appState.mode == 2) {
                                    // While the app is in mode 2, a 106 request is queued before
                                    // the transition is chosen, whatever the detector reports. Its
                                    // 107 reply is routed to TimerService as base counts.
                                    commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 106), (byte) 107));
                                    commandQueue.kick();
                                }


                                // First time connection
                                if ((drdMode == 13) | (drdMode == 15)) {
                                    // Device modes 13 and 15 take precedence over every app mode.
                                    // The bitwise | and & evaluate both sides but give the same
                                    // truth values as || and &&.
                                    broadcastLog("Connection from pairing mode of device");
                                    setupDevice();
                                    // Each break in this case leaves only the opcode switch, so
                                    // control still reaches the queue-matching code after it.
                                    break;
                                } else if ((appState.mode == 2) & ((drdMode == 11) | (drdMode == 12))) {
                                    broadcastLog("Connection from first time from app");
                                    setupDevice();
                                    break;
                                } else if ((appState.mode == 9) & ((drdMode == 11) | (drdMode == 12))) {
                                    // Called from low power mode where we need to check if we missed any
                                    broadcastLog("Connection from device while app is in low power");
                                    Log.d("ProtocolService", "Doing check in logic");
                                    // Set before the check-in requests are queued, so a 107 reply
                                    // in this exchange is kept in pendingCounts and not broadcast.
                                    checkingIn = true;
                                    commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 106), (byte) 107));
                                    commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 74), (byte) 75));
                                    commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 116), (byte) 117));
                                    // Check-in sequence: counts (106→107), alarm time window
                                    // (74→75), then 116→117, which is logged as an alarm
                                    // acknowledgement.
                                    commandQueue.kick();
                                    break;
                                } else if ((appState.mode == 3) & ((drdMode == 11) | (drdMode == 12))) {
                                    // This branch has no break, so it falls through to
                                    // sendToSurvey. For example, app mode 3 with device mode 12
                                    // re-sends the survey command.
                                    broadcastLog("Connection from device while app is in survey mode likely lost connection");
                                } else {
                                    broadcastLog("Unknown transition. AppState: " + appState.mode + ", DRDState: " + drdMode);
                                    break;
                                }
                                // Reached only from the survey-mode branch above. Every other
                                // branch breaks first.
                                sendToSurvey();

                                break;

                            case 15:
                                broadcastLog(log + " Bluetooth turned off");
                                // Nothing needed in this case.
                                break;

                            // Confirms a mode change. Only this handler moves appState.mode to 3
                            // or 9 and notifies listeners, so the app state follows the device and
                            // not the request.
                            case 9:
                                // The device mode has been set to whatever we wanted. This should be the confirmation
                                // of said mode.
                                broadcastLog(log + " Mode " + pkt.getPayloadValue() + " started!");
                                // Update our internal state and notify listeners
                                int mode = (int) pkt.getPayloadValue();
                                if(mode == 3) {
                                    broadcastLog("Setting app mode to survey");
                                    appState.mode = 3;
                                    notifyModeChanged();
                                } else if (mode == 9) {
                                    // Entering low power also tells TimerService BACK_IN_LOW_POWER
                                    // through an explicit intent restricted to this package.
                                    broadcastLog("Setting app mode to low power");
                                    appState.mode = 9;
                                    notifyModeChanged();

                                    Intent timerLowPower = new Intent("nu.obtalix.RadonSniffer.timerService");
                                    timerLowPower.setPackage(getPackageName());
                                    Bundle lowPowerBundle = new Bundle();
                                    lowPowerBundle.putSerializable("commandKey", TimerService.Command.BACK_IN_LOW_POWER);
                                    timerLowPower.putExtras(lowPowerBundle);
                                    startService(timerLowPower);
                                } else if(mode == 0) {
                                    // Mode 0 is only logged. appState.mode is left unchanged.
                                    broadcastLog("Setting app mode to shutdown");
                                } else {
                                    broadcastLog("Got an unhandled mode " + mode);
                                }


                                break;

                            // DeviceTable is keyed by the long payload value. An unknown key only
                            // changes the log text, and the value is still saved as DEVICE_TYPE.
                            case 5:
                                // This is the device type reply packet.
                                broadcastLog(log + " Device Type: " + (DeviceTable.devices.containsKey(pkt.getPayloadValue()) ? DeviceTable.devices.get(pkt.getPayloadValue()).name : "Unknown Device"));
                                settings.saveInt("DEVICE_TYPE", (int) pkt.getPayloadValue());

                                break;

                            // The payload bytes are turned into text with the platform's default
                            // charset.
                            case 17:
                                // This is the device version reply packet.
                                broadcastLog(log + " Version: " + new String(pkt.getPayload()));

                                break;

                            case 81:
                                // This is the battery level reply packet.
                                broadcastLog(log + " Battery level: " + pkt.getPayloadValue());

                                // A packet from the DRD gives us the hex value of the ADC which is
                                // of course not super helpful so we need to add some context by converting
                                // this value to an actual voltage
                                long batteryADCReading = pkt.getPayloadValue();
                                // Scales a 10-bit ADC reading linearly against the configured
                                // maximum. For example, a maximum of 4.0 and a reading of 512 give
                                // 4.0 / 1024 × 512 = 2.0.
                                double maxVoltage = settings.batteryMaxVoltage;
                                double convertedBatteryVoltage = (maxVoltage / 1024.0) * batteryADCReading;
                                appState.batteryVoltage = convertedBatteryVoltage;
                                // First reading of a connection seeds batteryAverage directly. The
                                // clearing of batteryInit only happens here.
                                if(appState.batteryInit && appState.connected) {
                                    // Set the first time reading as our initial average
                                    appState.batteryInit = false;
                                    appState.batteryAverage = appState.batteryVoltage;
                                } else if (appState.mode != 9) {
                                    // Outside low-power mode, readings fill a buffer. The write
                                    // assumes batteryVoltageIndex is below the buffer length,
                                    // which the reset below keeps true.
                                    appState.batteryVoltages[appState.batteryVoltageIndex] = appState.batteryVoltage;
                                    // Until the buffer is full, the break leaves the opcode switch
                                    // early, so no battery broadcast is sent for this reading.
                                    appState.batteryVoltageIndex++;
                                    // Only update and broadcast the stored battery voltage (the buffer's peak) once we've wrapped around
                                    if(appState.batteryVoltageIndex != appState.batteryVoltages.length) {
                                        break;
                                    }
                                    // On a full buffer, batteryAverage becomes the largest
                                    // reading. Starting from 0.0 treats every reading as
                                    // non-negative. For example, readings 3.9, 4.1, 4.0 give 4.1.
                                    appState.batteryAverage = 0.0d;
                                    for(int i = 0; i < appState.batteryVoltages.length; i++) {
                                        if (appState.batteryVoltages[i] > appState.batteryAverage) {
                                            appState.batteryAverage = appState.batteryVoltages[i];
                                        }
                                    }
                                    // Clears the buffer and index so the next cycle starts empty.
                                    Arrays.fill(appState.batteryVoltages, 0.0d);
                                    appState.batteryVoltageIndex = 0;
                                } else {
                                    Log.d("ProtocolService", "BATT: Check-in case");
                                    // In low-power mode, each reading is used directly, skipping
                                    // the buffer.
                                    appState.batteryAverage = appState.batteryVoltage;
                                }

                                // Sent after a seed, a full buffer or a low-power reading.
                                // Listeners read the values from AppGlobals because the broadcast
                                // has no extras.
                                broadcastBatteryVoltage();
                                break;

                            case 117:
                                broadcastLog(log + " Alarm acknowledged");
                                break;

                            // Reply to the 62 request queued by CLEAR_ACCUMULATED_DOSE. It first
                            // resets the dose in TimerService and then tells the UI by broadcast.
                            case 63:
                                broadcastLog(log + " Dose reset");
                                Intent resetDose = new Intent("nu.obtalix.RadonSniffer.timerService");
                                resetDose.setPackage(getPackageName());
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("commandKey", TimerService.Command.DOSE_RESET);
                                resetDose.putExtras(bundle);
                                startService(resetDose);

                                Intent doseCleared = new Intent();
                                doseCleared.setAction("PROTOCOL_SERVICE_DOSE_CLEARED_gammaGuard");
                                sendBroadcast(doseCleared);

                                break;

                            case 55:
                                broadcastLog(log + " Setting ID set");
                                break;

                            case 49:
                                // This is the MAC address response.
                                broadcastLog(log + " MAC set");

                                break;

                            case 53:
                                broadcastLog(log + " Setting value set");
                                break;

                            case 61:
                                broadcastLog(log + " EEPROM Settings saved");
                                break;

                            // Reply to 106. It is routed three ways: as base counts to
                            // TimerService in mode 2, as a UI broadcast otherwise, or held in
                            // pendingCounts during a check-in.
                            case 107:
                                broadcastLog(log + " Counts: " + pkt.getPayloadValue());
                                long counts = pkt.getPayloadValue();
                                if(appState.mode == 2) {
                                    Intent handleCountsIntent = new Intent("nu.obtalix.RadonSniffer.timerService");
                                    handleCountsIntent.setPackage(getPackageName());
                                    Bundle baseCountBundle = new Bundle();
                                    baseCountBundle.putSerializable("commandKey", TimerService.Command.HANDLE_BASE_COUNTS);
                                    baseCountBundle.putLong("BASE_COUNTS", counts);
                                    handleCountsIntent.putExtras(baseCountBundle);
                                    startService(handleCountsIntent);
                                } else {
                                    if (!checkingIn) {
                                        // Send counts to UI thread to update the display (if a check-in is not in progress)
                                        Intent countsBroadcast = new Intent();
                                        countsBroadcast.setAction("PROTOCOL_SERVICE_COUNTS_gammaGuard");
                                        countsBroadcast.putExtra("msg", counts);
                                        sendBroadcast(countsBroadcast);
                                    } else {
                                        // Only the latest value is kept, so a second count reply
                                        // during one check-in overwrites the first.
                                        pendingCounts = counts;
                                    }
                                }
                                break;

                            case 75:
                                broadcastLog(log + " Alarm time window");
                                // Stored for later use. No handler in this service reads
                                // alarmTimeWindow back.
                                alarmTimeWindow = pkt.getPayloadValue();
                                break;

                            case 12:
                                broadcastLog(log + " Got a PING request");
                                sendPacket(pkt);
                                break;

                            // Unhandled opcodes are only logged, but they still go through the
                            // queue matching below.
                            default:
                                broadcastLog("Received unhandled packet: " + pkt.toString());
                        }

                        // Notify the queue
                        Log.d("CommandQueue", "Assessing response: " + pkt.toString());
                        // Reads current once for the null check and locks on that object. The
                        // value is read again inside the lock.
                        QueuedCommand current = commandQueue.current;
                        if (current != null) {
                            synchronized (current) {
                                QueuedCommand pending = commandQueue.current;
                                // A reply completes the pending command when its opcode equals the
                                // expected reply type and byte 3 of both data arrays is equal.
                                if (!((pkt.getOpcode() == pending.type) & (pkt.data[3] == pending.packet.data[3]))) {
                                    // An opcode 19 reply carrying the pending request's opcode also ends the request
                                    if (!((pkt.getOpcode() == 19) & (pkt.getPayloadValue() == commandQueue.current.packet.getOpcode()))) {
                                        // A reply that matches neither way leaves the outer
                                        // switch, so the pending command stays unsent and the
                                        // queue is not woken.
                                        break;
                                    }
                                    // An opcode-19 reply whose payload equals the pending
                                    // request's opcode is handed to handleUnsupported, then
                                    // completes the command like a normal reply.
                                    commandQueue.handleUnsupported(pkt);
                                }
                                // Marking the command sent and waking the queue inside the lock is
                                // what lets the queue move to its next command.
                                commandQueue.current.sent = Boolean.TRUE;
                                commandQueue.wakeUp();
                            }
                        }

                        break;

                    case SEND_PACKET:
                        // Assumes a "msg" extra holding a QueuedCommand. A missing one would throw
                        // at the opcode check.
                        QueuedCommand queuedMessage = (QueuedCommand) extras.getSerializable("msg");
                        // Mode-change requests (opcode 8) are never queued as given. They are
                        // replaced by fixed sequences chosen by the requested mode.
                        if (queuedMessage.packet.getOpcode() == 8) {
                            Log.d("ProtocolService", "A mode transition has been requested");
                            int requestedMode = (int) queuedMessage.packet.getPayloadValue();
                            if (requestedMode == 0) {
                                Log.d("ProtocolService", "Shutting down DRD");
                                // Shutdown is sent at priority, with the mode-9 confirmation as
                                // the expected reply.
                                commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 8, 0L), (byte) 9));
                                commandQueue.kick();
                            } else if (requestedMode == 3) {
                                sendToSurvey();
                            } else if (requestedMode == 9) {
                                Log.d("ProtocolService", "Sending to low power");
                                // Low power is requested first and followed by 14 (reply 15,
                                // logged as Bluetooth turned off). Both are queued at priority.
                                commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 8, 9L), (byte) 9));
                                commandQueue.enqueuePriority(new QueuedCommand(new Packet((byte) 14), (byte) 15));
                                commandQueue.kick();
                            }
                            // A mode request with any value other than 0, 3 or 9 is dropped here
                            // without being queued.
                            break;
                        }
                        Log.d("ProtocolService", "sendDataToQueue called");
                        // Any other packet is appended at normal priority.
                        if (commandQueue != null) {
                            commandQueue.enqueue(queuedMessage);
                            commandQueue.kick();
                        } else
                            Log.d("ProtocolService", "Queue is null");
                        break;

                    // Accepted but does nothing.
                    case FORCE_RESTART:
                        break;

                    case DEBUG:
                        // Logs the queue's state and the check-in flag, then queues a
                        // normal-priority 72 query. Its 73 reply reruns the connection logic.
                        broadcastLog("DEBUG> " + "Queue data: " + commandQueue.describeState() + ", CheckingIn: " + checkingIn);

                        QueuedCommand debugState = new QueuedCommand(new Packet((byte) 72), (byte) 73);
                        if (commandQueue != null) {
                            commandQueue.enqueue(debugState);
                            commandQueue.kick();
                        } else
                            Log.d("ProtocolService", "Queue is null");
                        break;

                    case CHECKIN_COMPLETED:
                        // Reset our check in flag and let the command queue know
                        checkingIn = false;
                        // Kicking the queue after clearing the flag lets queued work continue, and
                        // from now on 107 replies are broadcast again.
                        commandQueue.kick();
                        break;

                    case CHANGE_ALARM_LEVEL:
                        // A missing ALARM_RATE extra reads as 0.0, which sets the alarm threshold
                        // to 0.
                        double newAlarmLevel = extras.getDouble("ALARM_RATE");
                        Packet resetAlarm = new Packet((byte) 54, 6);
                        QueuedCommand resetAlarmQueued = new QueuedCommand(resetAlarm, (byte) 55);
                        // Same pattern as setupDevice: select setting 6, write its value with 52,
                        // then save with 60. All are queued at normal priority, in this order.
                        commandQueue.enqueue(resetAlarmQueued);
                        Packet alarm = new Packet((byte) 52, doseRateToTicks(newAlarmLevel));
                        QueuedCommand setAlarm = new QueuedCommand(alarm, (byte) 53);
                        Log.d("TEST", "Alarm Set To: " + alarm.toString());
                        commandQueue.enqueue(setAlarm);
                        // The new level is stored locally when the commands are queued, not when
                        // the device confirms it.
                        settings.storeDoseRateAlarm("DOSE_RATE_ALARM", newAlarmLevel);
                        // Save the new settings in EEPROM
                        Packet save = new Packet((byte) 60);
                        QueuedCommand saveQueued = new QueuedCommand(save, (byte) 61);
                        commandQueue.enqueue(saveQueued);
                        commandQueue.kick();
                        break;

                    case CLEAR_ACCUMULATED_DOSE:
                        // Its 63 reply triggers the TimerService reset and the dose-cleared
                        // broadcast.
                        QueuedCommand resetDose = new QueuedCommand(new Packet((byte) 62), (byte) 63);
                        commandQueue.enqueue(resetDose);
                        commandQueue.kick();
                        break;

                    default:
                        Log.d("ProtocolService", "Unknown command " + cmd.name());
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The restart can
        // arrive with a null intent, which the checks above ignore.
        return Service.START_STICKY;
    }

    /**
     * Changes the caller's packet in place to opcode 13 before forwarding its raw bytes to
     * BluetoothService with SEND_DATA. The HANDLE_PACKET ping branch relies on this to turn a 12
     * into its reply.
     */
    public final void sendPacket(Packet pkt) {
        pkt.setOpcode((byte) 13);
        Intent msg = new Intent("nu.obtalix.RadonSniffer.bluetoothService");
        msg.setPackage(getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("commandKey", BluetoothService.ServiceCommand.SEND_DATA);
        bundle.putByteArray("msg", pkt.data);
        msg.putExtras(bundle);
        startService(msg);
    }

    /**
     * The broadcast has no extras. Listeners are expected to read the new mode from AppGlobals.
     */
    public final void notifyModeChanged() {
        Intent intent = new Intent();
        intent.setAction("PROTOCOL_SERVICE_MODE_CHANGED_gammaGuard");
        sendBroadcast(intent);
        Log.d("ProtocolService", "Updating UI mode to: " + appState.mode);
    }

    /**
     * Multiplies the dose rate by UnitConverter.convert(0, 1.0) and by 1000, then truncates to
     * long. For example, a factor of 1.0 and a rate of 0.25 give 250.
     */
    public final long doseRateToTicks(double doseRate) {
        long ticks = (long) (UnitConverter.convert(0, 1.0) * doseRate * 1000.0);
        Log.d("ProtocolService","Setting dose rate alarm to: " + String.valueOf(ticks) + " nSv/hr");
        return ticks;
    }

    /**
     * Queues the full configuration at priority and kicks the queue once. The sequence is MAC
     * address, then ID/value pairs for settings 21, 2, 3, 9, 6, 19 and 17, then the save (60),
     * then the survey switch (8 with 3). The save comes before the mode switch so the stored
     * settings are written before survey mode starts.
     */
    public final void setupDevice() {
        Log.d("ProtocolService", "Setting up device");
        long ticks = doseRateToTicks(settings.cpsAlarmRate);
        double isotopeFactor = 1.0;
        // If isotope 0 is missing, the factor stays at 1.0.
        if(UnitConverter.isotopes.containsKey(0)) {
            isotopeFactor = UnitConverter.isotopes.get(0).doseFactor;
        }

        // set detector factor
        float factor = (float) (isotopeFactor * 1000.0 * settings.detectorFactor);
        // Use the phone's Bluetooth MAC address, falling back to 1
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter's address is turned into a number by removing the colons and parsing the
        // rest as hex. For example, "00:00:00:00:01:0A" gives 266.
        String macAddress = mBluetoothAdapter.getAddress();
        long address = 1L;
        try {
            // Six hex bytes fit easily in a long. Any parse failure keeps the fallback of 1.
            address =  Long.parseLong(macAddress.replace(":", ""), 16);
        } catch (Exception ignore) {
            // Do nothing
        }
        // The default of 1800 is used for settings 2 and 3. It becomes 60 only for a known device
        // type whose table name is "AM".
        int wakeTime = 1800;
        if(DeviceTable.devices.containsKey((long)settings.deviceType)) {
            if((DeviceTable.devices.get((long)settings.deviceType).name).equals("AM")) {
                Log.d("ProtocolService","Setting up an AM device");
                wakeTime = 60;
            }
        } else {
            // An unknown device type is logged but setup still goes ahead with the default wake
            // time.
            Log.e("ProtocolService","Not a connectable device: " + settings.deviceType);
        }

        // Set the MAC address
        Packet macPacket = new Packet((byte) 48, address);
        QueuedCommand macSet = new QueuedCommand(macPacket, (byte) 49);
        commandQueue.enqueuePriority(macSet);

        // Each setting is written by selecting its ID (54) and then sending its value (52)
        Packet m5CheckInSettingsID = new Packet((byte) 54, 21);
        QueuedCommand m5CheckInSetID = new QueuedCommand(m5CheckInSettingsID, (byte) 55);
        commandQueue.enqueuePriority(m5CheckInSetID);
        // Each 52 value is written to the ID selected by the 54 just before it, so each pair must
        // stay adjacent and in this order.
        Packet m5CheckInSettings = new Packet((byte) 52, 1L);
        QueuedCommand m5CheckInSet = new QueuedCommand(m5CheckInSettings, (byte) 53);
        commandQueue.enqueuePriority(m5CheckInSet);

        // Wake time
        Packet checkInSettingsID = new Packet((byte) 54, 2);
        QueuedCommand setID = new QueuedCommand(checkInSettingsID, (byte) 55);
        commandQueue.enqueuePriority(setID);
        Packet checkInSettings = new Packet((byte) 52, (long) wakeTime);
        QueuedCommand setWakeTime = new QueuedCommand(checkInSettings, (byte) 53);
        commandQueue.enqueuePriority(setWakeTime);

        // Wake time
        Packet lightSensorSettingsID = new Packet((byte) 54, 3);
        QueuedCommand lightSetID = new QueuedCommand(lightSensorSettingsID, (byte) 55);
        commandQueue.enqueuePriority(lightSetID);
        Packet lightSensorSettings = new Packet((byte) 52, (long) wakeTime);
        QueuedCommand lightSet = new QueuedCommand(lightSensorSettings, (byte) 53);
        commandQueue.enqueuePriority(lightSet);

        Packet destinationSettingsID = new Packet((byte) 54, 9);
        QueuedCommand setDestID = new QueuedCommand(destinationSettingsID, (byte) 55);
        commandQueue.enqueuePriority(setDestID);
        // Setting 9 is written with 0.
        Packet destinationSettings = new Packet((byte) 52, 0);
        QueuedCommand setDest = new QueuedCommand(destinationSettings, (byte) 53);
        commandQueue.enqueuePriority(setDest);

        // Dose rate alarm
        Packet alarmSettingsID = new Packet((byte) 54, 6);
        QueuedCommand setAlarmID = new QueuedCommand(alarmSettingsID, (byte) 55);
        commandQueue.enqueuePriority(setAlarmID);
        // The dose-rate alarm uses settings.cpsAlarmRate converted by doseRateToTicks, the same
        // conversion that CHANGE_ALARM_LEVEL uses.
        Packet alarmSettings = new Packet((byte) 52, ticks);
        QueuedCommand setAlarm = new QueuedCommand(alarmSettings, (byte) 53);
        Log.d("TEST", "Alarm Set To: " + alarmSettings.toString());
        commandQueue.enqueuePriority(setAlarm);

        // Dose factor
        Packet factorSettingsID = new Packet((byte) 54, 19);
        QueuedCommand setFactorID = new QueuedCommand(factorSettingsID, (byte) 55);
        commandQueue.enqueuePriority(setFactorID);
        // Sent through the float overload. For example, an isotope factor of 1.0 and a detector
        // factor of 0.5 give 500.0f.
        Packet factorSettings = new Packet((byte) 52, factor);
        QueuedCommand setFactor = new QueuedCommand(factorSettings, (byte) 53);
        commandQueue.enqueuePriority(setFactor);

        Packet checkInTimeSettingsID = new Packet((byte) 54, 17);
        QueuedCommand setTimeID = new QueuedCommand(checkInTimeSettingsID, (byte) 55);
        commandQueue.enqueuePriority(setTimeID);
        Packet checkInTimeSettings = new Packet((byte) 52, 1L);
        QueuedCommand setCheckInTime = new QueuedCommand(checkInTimeSettings, (byte) 53);
        commandQueue.enqueuePriority(setCheckInTime);

        // Save the new settings in EEPROM
        Packet save = new Packet((byte) 60);
        QueuedCommand saveQueued = new QueuedCommand(save, (byte) 61);
        commandQueue.enqueuePriority(saveQueued);

        // Switch the device to survey mode
        Packet survey = new Packet((byte) 8, 3L);
        QueuedCommand qSurvey = new QueuedCommand(survey, (byte) 9);
        commandQueue.enqueuePriority(qSurvey);

        commandQueue.kick();
    }

    /**
     * Every protocol log line is written to logcat and also broadcast in the "msg" extra, so a UI
     * can show it.
     */
    public final void broadcastLog(String message) {
        // Broadcast back to any listeners
        Log.d("ProtocolService", message);
        Intent intent = new Intent();
        intent.setAction("PROTOCOL_SERVICE_LOG_MESSAGE_gammaGuard");
        intent.putExtra("msg", message);
        sendBroadcast(intent);
    }

    /**
     * No values travel with this broadcast. Receivers read the battery fields from AppGlobals.
     */
    public final void broadcastBatteryVoltage() {
        // Broadcast back to any listeners
        Intent intent = new Intent();
        intent.setAction("PROTOCOL_SERVICE_UPDATE_BATTERY_VOLTAGE_gammaGuard");
        sendBroadcast(intent);
    }

    /**
     * Queues a priority 8 request with payload 3 and expects the 9 reply. appState.mode changes to
     * 3 only when that confirmation arrives.
     */
    public final void sendToSurvey() {
        Log.d("ProtocolService", "Sending to survey");
        Packet survey = new Packet((byte) 8, 3L);
        QueuedCommand qSurvey = new QueuedCommand(survey, (byte) 9);
        commandQueue.enqueuePriority(qSurvey);
        commandQueue.kick();
    }
}
