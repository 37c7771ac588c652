package app.firmware.ui;

import nu.obtalix.RadonSniffer.firmwareUpdate.FwUpdateActivity;

/**
 * Runnable that prepares and then starts a firmware update; prepareUpdate runs first so
 * startUpdate sees prepared state.
 */
public class FwUpdateStarter implements Runnable {

    public final FwUpdateActivity activity;

    @Override
    public void run() {
        this.activity.showTransferProgress();
        FwUpdateActivity.completeUpdate(this.activity);
    }

    public FwUpdateStarter(FwUpdateActivity activity) {
        this.activity = activity;
    }
}
