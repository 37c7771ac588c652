/*
 * Handles a tap in the debug dialog by turning the chosen item index into a service command and
 * starting that service with the command under the commandKey extra. Items 0 and 1 target the
 * Bluetooth service, 2 the protocol service and 3 the timer service. Item 4 and any other index
 * only return, item 4 after logging a cancel line to the page.
 */
package app.debug.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Objects;

import nu.obtalix.RadonSniffer.BluetoothService;
import nu.obtalix.RadonSniffer.ProtocolService;
import nu.obtalix.RadonSniffer.TimerService;
import nu.obtalix.RadonSniffer.debugging.DebugPage;

public class DebugActionListener implements DialogInterface.OnClickListener {

    public final DebugPage page;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int selectedAction = DebugPage.DEFAULT_KEY;
        // Throws NullPointerException before any service is started if the listener was built
        // without a page.
        Objects.requireNonNull(page);
        Intent service = null;
        Bundle serviceData = null;
        Enum command = null;
        // The which values must match the order of the dialog's item list; reordering the items
        // silently changes which service gets which command.
        switch(which)
        {
            case 0:
            {
                // The log line is posted through the page's handler, so the text view update runs
                // later on that handler's thread rather than inside this callback.
                page.handler.post(new DebugLogAppender(page, "Restarting ListenThread"));
                service = new Intent("nu.obtalix.RadonSniffer.bluetoothService");
                serviceData = new Bundle();
                command = BluetoothService.ServiceCommand.LISTEN;
                break;
            }
            case 1:
            {
                service = new Intent("nu.obtalix.RadonSniffer.bluetoothService");
                serviceData = new Bundle();
                command = BluetoothService.ServiceCommand.DEBUG;
                break;
            }
            case 2:
            {
                service = new Intent("nu.obtalix.RadonSniffer.protocolService");
                serviceData = new Bundle();
                command = ProtocolService.Command.DEBUG;
                break;
            }
            case 3:
            {
                service = new Intent("nu.obtalix.RadonSniffer.timerService");
                serviceData = new Bundle();
                command = TimerService.Command.DEBUG;
                break;
            }
            case 4:
            {
                page.handler.post(new DebugLogAppender(page, "Cancelled debug"));
                return;
            }
            default:
                return;
        }
        serviceData.putSerializable("commandKey", command);
        service.putExtras(serviceData);
        // Pinning the intent to this app's package lets startService accept an intent that
        // otherwise carries only an action, which Android refuses for services.
        service.setPackage(page.getPackageName());
        page.startService(service);
    }

    public DebugActionListener(DebugPage page) {
        this.page = page;
    }
}
