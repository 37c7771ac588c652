/*
 * Holds the process-wide measurement state as static fields, which the runner, the countdown
 * ticker and the controller read and write directly. Result fields start at -1.0, meaning no value
 * yet, and the label update treats that value as empty. The nested controller updates the two main
 * labels, switches the source power through MainActivity and stops a run.
 */
package app.dose;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nu.obtalix.RadonSniffer.MainActivity;

/** Contains mutable state. */
public final class MeasurementState {

    public static boolean active = false;
    public static boolean filling = false;
    public static int mode = 0;
    public static List<Integer> samples = new ArrayList<>();
    /**
     * -1 is the idle phase, which the ticker shows as Not Running; 0 to 4 are the timed phases.
     */
    public static int phase = -1;
    public static boolean measuring = false;

    public static Coefficients rn222Coeffs = new Coefficients();
    public static Coefficients rn220Coeffs = new Coefficients();
    public static Coefficients leftCoeffs = new Coefficients();
    public static Coefficients rightCoeffs = new Coefficients();

    public static final class Coefficients {
        public double alpha;
        public double beta;
        public double gamma;
        public double delta;
    }

    public static double rawRn222 = -1.0;
    public static double rawRn220 = -1.0;
    public static double rn222PCi = -1.0;
    public static double rn222Bq = -1.0;
    public static double rn220PCi = -1.0;
    public static double rn220Bq = -1.0;
    public static long startTime = -1L;
    public static double rn220Fast = -1.0;
    public static double rn222Fast = -1.0;
    public static double rn220Slow = -1.0;
    public static double rn222Slow = -1.0;

    public static boolean running = false;
    public static Thread worker = null;

/* Measurement Controller*/

    public static final class MeasurementController {

        public void updateLabels() {
            if (primaryView != null) {
                String text = "0.0";
                // mode 0 selects the Rn-222 values and mode 1 the Rn-220 ones, while any other
                // mode or an unset value shows 0.0. This String.format uses the default locale, so
                // the decimal separator follows the device.
                if (rn222Slow != -1.0 && mode == 0) {
                    text = String.format("%.1f", rn222Slow);
                } else if (rn220Slow != -1.0 && mode == 1) {
                    text = String.format("%.1f", rn220Slow);
                }
                primaryView.setText(text);
            }
            if (secondaryView != null) {
                String text2 = "0.0";
                if (rn222Fast != -1.0 && mode == 0) {
                    text2 = String.format("%.1f", rn222Fast);
                } else if (rn220Fast != -1.0 && mode == 1) {
                    text2 = String.format("%.1f", rn220Fast);
                }
                secondaryView.setText(text2);
            }
        }

        public void setSourcePower(boolean isOn) {
            // The command syntax depends on the detector, with one form for a Nordic one
            // and another otherwise. Both forms drive the same source power switch.
            if (MainActivity.nordicDevice) {
                MainActivity.instance.sendCommandRetrying(isOn ? "digitalWrite(D27, 1);" : "digitalWrite(D27, 0);", false, "");
            } else {
                MainActivity.instance.sendCommandRetrying(isOn ? "P0(2) = 1" : "P0(2) = 0", false, "");
            }
        }

        /**
         * Stores the given object itself, so later changes to that object are seen through
         * rightCoeffs.
         */
        public final void setRightCoeffs(Coefficients coeffs) {
            rightCoeffs = coeffs;
        }

        public final void setLeftCoeffs(Coefficients coeffs) {
            leftCoeffs = coeffs;
        }

        /**
         * Clears the run flags before interrupting the worker. The interrupt makes a sleeping
         * runner return without its own clean-up, so power is restored here instead.
         */
        public final void reset() {
            running = false;
            phase = -1;
            filling = measuring = false;
            Thread thread = worker;
            if (thread != null) {
                thread.interrupt();
            }
            setSourcePower(true);
            active = false;
        }
    }

    public static final MeasurementController controller = new MeasurementController();

    public static TextView primaryView;
    public static TextView secondaryView;
    public static TextView tertiaryView;
    public static TextView quaternaryView;
    public static TextView auxView;
    public static TextView statusView;
}
