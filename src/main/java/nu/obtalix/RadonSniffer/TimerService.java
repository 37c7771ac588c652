/*
 * Keeps the radon detector's running dose data in a foreground service. A broadcast receiver adds
 * incoming counts to receivedCounts and answers the UI with the DoseCollector's JSON.
 * onStartCommand handles commands that arrive as a serialized Command under "commandKey". A
 * check-in preloads the collector with the check-in's counts, clears a muted alarm, may send the
 * detector back to low power, tells the protocol service the check-in is done and pushes a full
 * update to the home-screen widget. onCreate starts a once-per-second TimerTickTask that is handed
 * this service and holds a partial wake lock; onDestroy cancels the timer, unregisters the
 * receiver and releases the lock. CSV rows are written on their own thread when due or forced.
 */
package nu.obtalix.RadonSniffer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import app.export.DetectorSettings;
import app.export.FileIO;
import app.export.TimerTickTask;
import app.dose.DoseCollector;
import app.dose.UnitConverter;
import app.packet.Packet;
import app.packet.QueuedCommand;
import app.globals.AppGlobals;
import app.radon.core.util.NotificationHelper;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Timer;

// This service
// - updates values once every second
// - writes to log

public class TimerService extends Service {

    // service variables + application states
    public int localState;
    /**
     * Both fields point at app-wide singletons, so the mute state, connection flag, logging time
     * and detector settings read and written here are the same objects other components see.
     */
    public AppGlobals state = AppGlobals.INSTANCE;
    public DetectorSettings settings = DetectorSettings.INSTANCE;

    public Context context;
    public boolean active = false;

    // dose logger
    public DoseCollector doseCounter;

    // tracking counts
    public static final int defaultCount = 0;

    // track time
    public Calendar calendar = Calendar.getInstance();
    /**
     * Start of the current check-in period. It is reset to now by each connection-change broadcast
     * received while disconnected, and HANDLE_CHECKIN_DATA uses it to get the check-in's length in
     * seconds.
     */
    public Calendar checkinTime = Calendar.getInstance();
    public int pendingCount = 0;

    // low-power check-in state that TimerTickTask counts down and reports; a check-in sets the
    // next one the detector's alarm window (CHECKIN_TIME, ms) ahead
    public long lowPowerTimeRemaining = 0;
    public Calendar nextCheckin = Calendar.getInstance();
    public int checkinOverdueTicks = 0;
    public int restartCount = 0;
    /**
     * Cleared by the BACK_IN_LOW_POWER command.
     */
    public boolean widgetStateSent = false;

    // the wakelock
    public PowerManager.WakeLock wakeLock;

    // the ticking timer
    public Timer timer = new Timer();

    // commands handled by onStartCommand
    public enum Command {DEBUG, HANDLE_CHECKIN_DATA, BACK_IN_LOW_POWER, SHARE_DATA_NOW, HANDLE_BASE_COUNTS, DOSE_RESET }

    /**
     * The DoseCollector holds the dose history for the life of this service object, so a recreated
     * service starts with a freshly built collector.
     */
    public TimerService() {
        doseCounter  = new DoseCollector();
        new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other components reach this service only through startService
        // intents and broadcasts.
        return null;
    }


    @Override
    public void onCreate() {
        context = this;
        // The foreground notification is shown only if MainActivity has already created its
        // notification helper; a later check-in calls startForeground again when the helper
        // exists.
        if (MainActivity.notificationHelper != null) {
            Log.d("TimerService", "Test: Timer service starting foreground notification");
            startForeground(4, MainActivity.notificationHelper.getNotificationBuilder().build());
        }
        Log.d("TimerService","Test: Timer service has been started");

        // set initial state
        localState = 3;

        // setup broadcast receivers
        IntentFilter filter = new IntentFilter();
        // One receiver takes four actions: counts from the protocol service, connection changes,
        // UI data requests and the clear-total button.
        filter.addAction("PROTOCOL_SERVICE_COUNTS_gammaGuard");
        filter.addAction("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
        filter.addAction("REQUEST_DATA");
        filter.addAction("CLEAR_TOTAL_COUNTS_PRESSED");
        // From Android 13 a runtime receiver must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter);
        }

        // setup once-per-second timer
        timer.scheduleAtFixedRate(new TimerTickTask(this),0,1000);

        getApplicationContext();
        getResources().getString(R.string.rr_client_id);
        getResources().getString(R.string.rr_client_secret);
        super.onCreate();

        // setup wakelock
        PowerManager powerManager = (PowerManager) this.context.getSystemService(POWER_SERVICE);
        // A partial wake lock: the CPU stays on so the per-second timer keeps firing with
        // the screen off. It is held until onDestroy releases it.
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RadonSniffer:MyWakelockTag");
        this.wakeLock.acquire();

    }

    @Override
    public void onDestroy() {
        Log.d("JUNK","we are closing the app");
        Log.d("TimerService","Timer service has been stopped");

        if (MainActivity.notificationHelper != null)
            MainActivity.notificationHelper.getNotificationManager().cancel(1);

        // kill timer
        Timer t = this.timer;
        // Timer.cancel stops further TimerTickTask runs but lets a tick that is already running
        // finish.
        if (t != null) {
            t.cancel();
        }

        // kill broadcast receiver
        if (this.commandReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // swallowed so the wake lock is still released below.
            try {
                unregisterReceiver(this.commandReceiver);
            } catch (Exception e) {
            }
        }
        // Checking isHeld keeps release from being called on a lock that is not held, which would
        // throw.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }


    //****************************    UTILITIES **********************************************************************************

    //
    // UTILITIES: Send selected data to protocol and/or UI
    //

    // counters
    public volatile long receivedCounts = defaultCount;                 // accumulates counts received from GammaGuard
    public long lastCounts = defaultCount;
    /**
     * Zeroed by resetAlarm when it ends mute state 1.
     */
    public long alarmCounts = defaultCount;

    public int pendingTotal = 0;

    // broadcast relevant data
    public final void broadcastData(String msg, String action) {
        // The text travels as the "msg" extra, and setPackage limits delivery to receivers in this
        // app.
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        intent.setAction(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // reset alarm
    public final synchronized void resetAlarm() {
        // Acts only when muteState is 1: it moves the state to 3, clears alarmCounts and asks the
        // UI to refresh its alarm status. Any other mute state is left alone. The method is
        // synchronized on this service, so two callers cannot interleave the change.
        if (state.muteState == 1) {
            state.muteState = 3;
            alarmCounts = defaultCount;
            broadcastData("", "TIMER_SERVICE_SEND_ALARM_STATUS_TO_UI");
        }
    }

    /**
     * Builds a packet from the values 8 and 9 and wraps it in a QueuedCommand. It then starts the
     * protocol service with SEND_PACKET, and that service, not this one, transmits it.
     */
    public final void sendLowPowerCommand() {
        Log.d("TimerService","Sending back to low power by timerservice");

        Packet pk = new Packet((byte) 8, 9L);
        QueuedCommand command = new QueuedCommand(pk, (byte) 9);

        Intent intent = new Intent("nu.obtalix.RadonSniffer.protocolService");
        intent.setPackage(getPackageName());
        Bundle b = new Bundle();
        b.putSerializable("commandKey", ProtocolService.Command.SEND_PACKET);
        b.putSerializable("msg",command);
        intent.putExtras(b);
        startService(intent);
    }

    /**
     * Nothing is logged while CSV export is off, even when forced. A forced call logs at once. An
     * unforced call logs only after loggingInterval seconds have passed since lastLoggingTime. For
     * example, with a 60 s interval and a last log at 12:00:00, the first call after 12:01:00
     * writes a row. The write runs on a new thread, so the file I/O stays off the caller's thread.
     */
    public final void logDataIfDue(boolean forceExport) {
        if (state.exportToCSV == false)
            return;
        boolean _forceExport = forceExport;
        if (!_forceExport) {
            Log.d("TimerService"," qqq logging 1 ");
            // if not forced to export, do time check and _forceExport if time has expired
            Calendar dueTime = (Calendar) state.lastLoggingTime.clone();
            dueTime.add(Calendar.SECOND, settings.loggingInterval);
            Calendar time = Calendar.getInstance();
            if (time.after(dueTime)) {
                _forceExport = true;
                // lastLoggingTime moves only on a timed log; a forced export leaves it as it is,
                // so the timed schedule is not pushed back.
                state.lastLoggingTime = Calendar.getInstance();
            }
        }

        if (_forceExport) {
            new Thread(new DataLogTask()).start();
        }
    }

    // log task
    public class DataLogTask implements Runnable {

        @Override
        public void run() {

            // get the latest position
            if (MainActivity.locationGranted) {
                // startService is asynchronous, so LocationService may not have refreshed the
                // position before the row below is written with the current latestLocationText.
                Intent locationIntent = new Intent(MyApp.appContext, LocationService.class);
                startService(locationIntent);
            }

            double mult = UnitConverter.convert(0, 1);
            double l1 = doseCounter.averageDose(2) * mult;
            mult = UnitConverter.convert(0, 1);
            // Six window values are read from the collector by passing 1, 7, 3, 4, 8 and 6 to
            // windowDose. They are written unscaled in that order under the short, long and total
            // labels for the smart and standard methods.
            double t1 = doseCounter.windowDose(1);
            double t2 = doseCounter.windowDose(7);
            double t3 = doseCounter.windowDose(3);
            double t4 = doseCounter.windowDose(4);
            double t5 = doseCounter.windowDose(8);
            double t6 = doseCounter.windowDose(6);
            Log.d("TimerService"," qqq logging 2 ");

            Log.d("TimerService"," DS.detectorFactor " + settings.detectorFactor);
            // The timestamp is kept in state.latestInterval and starts the row; Locale.US keeps
            // the digits ASCII whatever the device locale.
            state.latestInterval = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(Calendar.getInstance().getTime());
            // write historical data
            FileIO.writeFile("Radon Sniffer", //folder
                    "dataLog-CT007R.csv",      //Filename
                    String.valueOf(state.latestInterval) + " " + String.valueOf(state.latestLocationText) + "\t" +
                            settings.detectorName + "\t" +
                            "Battery:" + "\t" + state.batteryVoltage +
                            "\tConversion-Factor:\t" + settings.detectorFactor +
                            "\tUnit:\t" + "Bq/m3" +
                            "\tShort-Average(Smart):\t" + t1 +
                            "\tLong-Average(Smart):\t" + t2 +
                            "\tTotal-Average(Smart):\t" + t3 +
                            "\tShort-Average(Standard):\t" + t4 +
                            "\tLong-Average(Standard):\t" + t5 +
                            "\tTotal-Average(Standard):\t" + t6 + "\n",
                    true, true, false, false);
        }
    }

    // new command arrives from somewhere (e.g. Bluetooth)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // When the system recreates a START_STICKY service it calls this with a null intent; with
        // no intent or no extras nothing is done.
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {

                // A missing "commandKey" gives null and returns early; an unrelated serializable
                // under that key would fail the cast.
                Command command = (Command) b.getSerializable("commandKey"); // get command
                if (command == null) {
                    Log.d("TimerService", "Command is NULL");
                    return START_STICKY;
                }

                switch (command) {

                    // print debug info
                    case DEBUG:
                        // The alarm, alarm-state and pending values are fixed locals, so only
                        // localState varies between debug messages.
                        boolean alarm = false;
                        int alarmState = 0;
                        boolean pendingUpdate = false;
                        String msg = "DEBUG> " + ", Alarm " + Boolean.toString(alarm) + ", AlarmState " + Integer.toString(alarmState) + ", SurveyPending " + Boolean.toString(pendingUpdate) + ", LocalState " + Integer.toString(localState);
                        Log.d("TimerService", msg);

                        Intent debugIntent = new Intent();
                        debugIntent.setAction("TIMER_SERVICE_DATA_TO_DEBUG");
                        debugIntent.putExtra("msg", msg);
                        sendBroadcast(debugIntent);
                        break;


                    // handling checkin data
                    case HANDLE_CHECKIN_DATA:
                        // CHECKIN_COUNTS and CHECKIN_TIME default to 0 when absent, so a bare
                        // command schedules the next check-in for now.
                        long checkinCount = b.getLong("CHECKIN_COUNTS");
                        long checkinTimeInMillis = b.getLong("CHECKIN_TIME");
                        long now = Calendar.getInstance().getTimeInMillis();
                        // The next check-in is CHECKIN_TIME milliseconds ahead, and
                        // TimerTickTask's countdown is kept in seconds; for example 600000 ms
                        // gives 600.
                        nextCheckin.setTimeInMillis(now + checkinTimeInMillis);
                        lowPowerTimeRemaining = checkinTimeInMillis / 1000;
                        checkinOverdueTicks = 0;
                        // Seconds since checkinTime, clamped to 0 if the clock has moved back.
                        long checkinCountTime = (now - checkinTime.getTimeInMillis() ) / 1000;
                        if (checkinCountTime < 0) {
                            checkinCountTime = 0;
                        }
                        // The base count scaled by the collector's detectorFactor is subtracted
                        // from the check-in total, never going below zero. For example, a base
                        // count of 100 with factor 1.5 gives 150, and a check-in of 400 then
                        // leaves 250.
                        long addBaseCounts = (long) (doseCounter.count * doseCounter.settings.detectorFactor);
                        long trueCheckinCounts;
                        if (checkinCount > addBaseCounts) {
                            trueCheckinCounts = checkinCount - addBaseCounts;
                        } else {
                            trueCheckinCounts = 0;
                        }
                        // The window starts at 120 × cpsAlarmRate seconds, is capped at the
                        // check-in's length and is raised to at least 1. For example, cpsAlarmRate
                        // 2 gives 240 s, a 100 s check-in caps it to 100, and a 0 s check-in ends
                        // at 1.
                        long updateWindow = Math.round(2 * 60 * settings.cpsAlarmRate);                            // update data within xx minutes
                        if (updateWindow > checkinCountTime) { updateWindow = checkinCountTime; }   // the window lies within the check-in's time
                        if (updateWindow <= 0) { updateWindow = 1; }   // just in case
                        Log.d("TEST","Preloading Arrays, " + "COUNTS: " + String.valueOf(trueCheckinCounts) + ", " + "WINDOW: " + String.valueOf(updateWindow) + ", " + "DURATION: " + String.valueOf(addBaseCounts) + ", " + "COUNTLIMIT: " + String.valueOf(checkinCountTime));
                        // add data to collector
                        if (updateWindow != 0) {
                            // The window's share of the counts, by time; all of them when the check-in is no longer.
                            long windowCounts = checkinCountTime > updateWindow ? trueCheckinCounts * updateWindow / checkinCountTime : trueCheckinCounts;
                            // The counts are split in proportion to time. The older share goes in
                            // first over the remaining seconds, then the window share over
                            // updateWindow. For example, 250 counts over 1000 s with a 240 s
                            // window give 190 counts over 760 s, then 60 over 240 s. When the
                            // check-in is no longer than the window, the first sample carries zero
                            // counts.
                            doseCounter.addSample(trueCheckinCounts - windowCounts, checkinCountTime - updateWindow);
                            doseCounter.addSample(windowCounts, updateWindow);
                            String val = doseCounter.averageDose(2) + "";
                            Log.d("CollectedData","Preloaded array value (no factor): " + val);
                        }

                        // Every check-in clears a muted alarm, since resetAlarm acts only on mute
                        // state 1.
                        resetAlarm();
                        Log.d("TimerService", "There is no alarm condition");
                        // The low-power command is skipped while deviceState is 3.
                        if (state.deviceState != 3) {
                            sendLowPowerCommand();                                  // put GG back into low power
                        }

                        // tell the protocol service that the checkin is completed
                        Intent checkinDoneIntent = new Intent("nu.obtalix.RadonSniffer.protocolService");
                        checkinDoneIntent.setPackage(getPackageName());
                        Bundle checkinDoneExtras = new Bundle();
                        // Tells the protocol service that the check-in is handled, after the
                        // collector has taken the new samples.
                        checkinDoneExtras.putSerializable("commandKey", ProtocolService.Command.CHECKIN_COMPLETED);
                        checkinDoneIntent.putExtras(checkinDoneExtras);
                        startService(checkinDoneIntent);
                        // dose values
                        String deviceUnits = UnitConverter.unitName(settings.units);
                        // The widget shows averageDose(1) converted to the chosen unit and
                        // formatted with two decimals, e.g. 12.3456 becomes "12.35".
                        double mult = UnitConverter.convert(settings.units, 1);
                        double doseRate = doseCounter.averageDose(1) * mult;
                        String val = new DecimalFormat("0.00").format(doseRate);

                        String doseRateLabel = getString(R.string.doserate);
                        Intent widgetIntent = new Intent("nu.obtalix.RadonSniffer.widgetProvider");
                        widgetIntent.setPackage(getPackageName());
                        // A FULL update carries the ready-made text under DOSE_RATE;
                        // WidgetProvider stores it and redraws every placed widget.
                        widgetIntent.putExtra("UPDATE_TYPE", "FULL");
                        widgetIntent.putExtra("DOSE_RATE", doseRateLabel + ": " + val + " " + deviceUnits);
                        sendBroadcast(widgetIntent);

                        NotificationHelper notificationHelper = MainActivity.notificationHelper;
                        if (notificationHelper != null) {
                            // Rebuilds notification 4 from the helper's builder; this also puts
                            // the service in the foreground if onCreate could not.
                            startForeground(4, notificationHelper.getNotificationBuilder().build());
                        }
                        break;

                    case BACK_IN_LOW_POWER:
                        // The only effect of this command is clearing widgetStateSent.
                        widgetStateSent = false;
                        break;

                    case SHARE_DATA_NOW:
                        logDataIfDue(true);                 // forced export (not time triggered)
                        break;
                    case HANDLE_BASE_COUNTS:
                        long baseCount = b.getLong("BASE_COUNTS");
                        // Replaces the collector's base count rather than adding to it, and a
                        // missing BASE_COUNTS extra sets it to 0. Later check-ins subtract this
                        // count times detectorFactor from their totals.
                        doseCounter.count = baseCount;
                        Log.d("TimerService", "Got base counts: " + String.valueOf(baseCount));
                        break;

                    case DOSE_RESET:
                        // Only the base count is zeroed, under the collector's lock, whereas
                        // CLEAR_TOTAL_COUNTS_PRESSED calls reset() on the whole collector.
                        if (doseCounter != null) {
                            synchronized (doseCounter) {
                                doseCounter.count = 0;
                            }
                        }
                        break;
                    default:
                        Log.d("TimerService", "Unknown command " + command.name());
                        break;
                }   // end switch
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    // receives counts, connection changes and UI requests
    public BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("PROTOCOL_SERVICE_COUNTS_gammaGuard")) {
                // A missing msg extra adds 0.
                long count = intent.getLongExtra("msg", defaultCount);
                receivedCounts = receivedCounts + count;
                if (count > 0) { // only log nonzero counts
                    Log.d("TimerService","Counts: " + String.valueOf(count));
                }

            // process any connection changes
            } else if (action.equals("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard")) {

                // reset checkin time while not connected
                if (state.connected == false) {
                    // While disconnected, each connection-change broadcast restarts checkinTime,
                    // so the next check-in is measured from the latest one.
                    checkinTime = Calendar.getInstance();               //Reset checkin time
                }

            } else if (action.equals("CLEAR_TOTAL_COUNTS_PRESSED") ) {
                // The whole collector is reset under its own lock, then control falls through to
                // send the fresh JSON to the UI.
                if (doseCounter == null) { return;}
                synchronized(doseCounter)
                {
                    doseCounter.reset();
                }
            } else if (!action.equals("REQUEST_DATA")) {
                return;
            } else {
                Log.d("TimerService", "Test: Sending BLE data on request");
            }

            // Reached for all four registered actions, so each count, connection change, clear and
            // request ends by sending the collector's JSON to the UI; only other actions return
            // early above.
            String counters =  doseCounter.toJson();
            broadcastData(counters,"TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard");
        }
    };

}
