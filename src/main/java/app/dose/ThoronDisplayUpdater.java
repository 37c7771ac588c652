/*
 * A shared Runnable that copies the raw Rn222 and Rn220 values from MeasurementState into two text
 * views, formatted to four decimals, and then asks the controller to refresh its labels.
 */
package app.dose;

import android.widget.TextView;

import app.dose.MeasurementState.MeasurementController;


public final class ThoronDisplayUpdater implements Runnable {
    public static final ThoronDisplayUpdater instance = new ThoronDisplayUpdater();

    @Override // java.lang.Runnable
    public final void run() {
        MeasurementController controller = MeasurementState.controller;
        TextView auxView = MeasurementState.auxView;
        String rn220Text = "0";
        if (auxView != null) {
            String rn222Text;
            // A value of -1 is treated as "no value" and shown as "0". A null view is skipped, but
            // updateLabels still runs at the end.
            if (MeasurementState.rawRn222 != -1.0d) {
                rn222Text = String.format("%.4f", MeasurementState.rawRn222);
            } else {
                rn222Text = "0";
            }
            auxView.setText(rn222Text);
        }
        TextView quaternaryView = MeasurementState.quaternaryView;
        if (quaternaryView != null) {
            if (MeasurementState.rawRn220 != -1.0d) {
                rn220Text = String.format("%.4f", MeasurementState.rawRn220);
            }
            quaternaryView.setText(rn220Text);
        }
        controller.updateLabels();
    }
}
