package app.firmware.ui;

import nu.obtalix.RadonSniffer.firmwareUpdate.FwUpdateActivity;

/**
 * Runnable that stops the update before refreshing views, so the views show the stopped state.
 */
public class FwUpdateFinisher implements Runnable {

    public final FwUpdateActivity activity;

    @Override
    public void run() {
        this.activity.finishBasicUpdate();
        this.activity.resetProgressIfIdle();
    }

    public FwUpdateFinisher(FwUpdateActivity activity) {
        this.activity = activity;
    }
}
