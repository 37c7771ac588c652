/*
 * Runs one timer tick for TimerService. It takes and clears the Bluetooth counts received since
 * the last tick, and asks the detector for new counts when connected in CT007 mode. It then adds
 * the counts to the dose counter, logs if sharing is on, and broadcasts the dose data to the UI.
 * When the state's mode is 9, it also counts down the low-power timer, restarts the Bluetooth
 * threads once a check-in is overdue, and broadcasts low-power status. All state lives in the
 * service's fields, which this task reads and writes directly, and each tick ends with resetAlarm.
 */
package app.export;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

import app.dose.DoseCollector;
import app.dose.UnitConverter;
import app.packet.Packet;
import app.packet.QueuedCommand;
import nu.obtalix.RadonSniffer.BluetoothService;
import nu.obtalix.RadonSniffer.ProtocolService;
import nu.obtalix.RadonSniffer.TimerService;

import org.json.JSONObject;

public class TimerTickTask extends TimerTask {

    public final TimerService service;

    public TimerTickTask(TimerService service) {
        this.service = service;
    }


    public void run() {
    long btCounts = service.receivedCounts;
    Log.d("JUNK", "BTCurrentCounts is " + Long.toString(btCounts));

    // Clearing right after the read leaves the next tick only the counts received after this
    // point.
    service.receivedCounts = 0L;

    if (service.state.connected && service.settings.ct007DetectorMode) {
    /* Send a request for counts this second */
    Packet msg = new Packet((byte) 80);

    /* Create a new queued packet for updating counts */
    QueuedCommand queueCmd = new QueuedCommand(msg, (byte) 81);

    /* Build a new intent */
    final Intent intent = new Intent("nu.obtalix.RadonSniffer.protocolService");
    // An explicit package is needed because Android rejects starting a service with an implicit
    // intent.
    intent.setPackage(service.getPackageName());

    /* Add extras to transmit flags and values */
    Bundle bundle = new Bundle();
    bundle.putSerializable("commandKey", ProtocolService.Command.SEND_PACKET);
    bundle.putSerializable("msg", queueCmd);

    intent.putExtras(bundle);

    service.startService(intent);
}

    /* Add the counts to the dose counter */
    service.doseCounter.addSample(btCounts, 1.0);

    /* Log data if sharing is enabled */
    if (service.settings.shareData)
        service.logDataIfDue(false);
    String result = null;
    // The mode is copied once so the rest of this tick branches on a single value.
    service.localState = service.state.mode;

    /* Create a json object with all recent data */
    result = service.doseCounter.toJson();

    /* Transmit the data to the ui */
    service.broadcastData(result, "TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard");

    switch (service.localState) {

        case 9:
    /* Count down the low power timer */
        if ((service.lowPowerTimeRemaining -= 1L) <= 0L) {
            service.lowPowerTimeRemaining = 0L;
        }

    /* Restart the Bluetooth threads after 60 ticks past the next check-in */
        if (Calendar.getInstance().after(service.nextCheckin)) {
            // The counter grows on each overdue tick, and the restart fires only when it equals
            // exactly 60. This task never resets the counter, so later overdue ticks do not
            // trigger another restart.
            if (++service.checkinOverdueTicks == 60) {
                Intent restartIntent = new Intent("nu.obtalix.RadonSniffer.bluetoothService");
                restartIntent.setPackage(service.getPackageName());
                Bundle restartBundle = new Bundle();
                restartBundle.putSerializable("commandKey", BluetoothService.ServiceCommand.KILL_THREADS_RESTART);
                restartIntent.putExtras(restartBundle);
                service.startService(restartIntent);
                service.restartCount++;
            }
        }

        int restartCount = service.restartCount;
        if (restartCount >= 2) {
            String.valueOf(restartCount);
            service.restartCount = 0;
        }

        DoseCollector doseCounter = service.doseCounter;
        long timeRemaining = service.lowPowerTimeRemaining;
        Date lastCheckin = service.checkinTime.getTime();
        Date nextCheckin = service.nextCheckin.getTime();
        int units = doseCounter.settings.units;
        double rate = doseCounter.averageDose(2);
        // The result of averageDose(2) is scaled by UnitConverter.convert for the current units
        // and kept on the dose counter.
        doseCounter.doseRate = UnitConverter.convert(units, 1.0) * rate;

    /* Send the low power state to the ui */
        JSONObject object = new JSONObject();
        String lowPowerData;
        try {
            // The pattern gives 12-hour times such as 03:45 PM.
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
            object.put("timeRemaining", String.valueOf(timeRemaining));
            object.put("doseRate", String.valueOf(doseCounter.doseRate));
            object.put("doseRateUnit", UnitConverter.unitName(units));
            object.put("lastCheckin", format.format(Long.valueOf(lastCheckin.getTime())));
            object.put("nextCheckin", format.format(Long.valueOf(nextCheckin.getTime())));
            lowPowerData = object.toString();
        } catch (Exception ex) {
            Log.d("CollectedData", "Could not store values as JSON");
            // A JSON failure still broadcasts, sending an empty string.
            lowPowerData = "";
        }
        Log.d("CollectedData", lowPowerData);
        service.broadcastData(lowPowerData, "TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI");

    /* Tell the widget about the state once */
        if (!service.widgetStateSent) {
            service.widgetStateSent = true;
            Intent widgetIntent = new Intent("nu.obtalix.RadonSniffer.widgetProvider");
            widgetIntent.setPackage(service.getPackageName());
            widgetIntent.putExtra("UPDATE_TYPE", "STATE");
            service.sendBroadcast(widgetIntent);
        }

        break;

        default:
        break;
    }

    service.resetAlarm();

    }


}
