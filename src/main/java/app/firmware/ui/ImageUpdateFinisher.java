package app.firmware.ui;

import nu.obtalix.RadonSniffer.firmwareUpdate.FwUpdateActivity;

/**
 * Runnable that shows the image transfer's last progress and then completes the image update.
 */
public class ImageUpdateFinisher implements Runnable {

    public final FwUpdateActivity activity;

    @Override
    public void run() {
        // Kept in this order so that the last progress is on screen before completeUpdate runs.
        this.activity.showTransferProgress();
        FwUpdateActivity.completeUpdate(this.activity);
    }

    public ImageUpdateFinisher(FwUpdateActivity activity) {
        this.activity = activity;
    }
}
