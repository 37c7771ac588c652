/*
 * Runnable that calls finishBasicUpdate and then resetProgressIfIdle on the given activity, in
 * that order.
 */
package app.firmware.ui;

import nu.obtalix.RadonSniffer.firmwareUpdate.FwUpdateActivity;

public class BasicUpdateFinisher implements Runnable {

    public final FwUpdateActivity activity;

    @Override
    public void run() {
        this.activity.finishBasicUpdate();
        this.activity.resetProgressIfIdle();
    }

    public BasicUpdateFinisher(FwUpdateActivity activity) {
        this.activity = activity;
    }
}
