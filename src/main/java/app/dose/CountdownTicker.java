/*
 * Writes a countdown message for the current measurement phase into the shared status view. Each
 * run takes the difference between its captured startedAt and MeasurementState.startTime, divides
 * it by 1000 with truncation, and subtracts that from the phase's length: 5 for phases 0 and 2, 95
 * for phases 1 and 3, and 395 for phase 4. Phase -1 shows a fixed text, while a null status view
 * or any other phase leaves the view as it is. Phase and start time are read from shared static
 * state on every run, so each tick reflects whatever phase the worker has set by then.
 */
package app.dose;

import android.widget.TextView;

public final class CountdownTicker implements Runnable {
        /**
         * Timestamp fixed at construction; every tick compares it with MeasurementState.startTime,
         * so each new reading needs a new instance.
         */
        public final long startedAt;

        public void run() {
            // Long division truncates toward zero: a difference of 12400 gives 12, and in phase 1
            // the text becomes "Flushing cell - 83 seconds".
            long tElapsed = (this.startedAt - MeasurementState.startTime) / 1000;
            int phase = MeasurementState.phase;
            String text;
            TextView textView;
            long secondsLeft;
            switch (phase) {
                case -1:
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        text = "Not Running";
                        break;
                    } else {
                        return;
                    }
                case 0:
                    // secondsLeft is not clamped, so a tick taken after the phase length has
                    // passed shows a negative count.
                    secondsLeft = 5 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Keep away from source - ");
                        sb.append(secondsLeft);
                        sb.append(" seconds");
                        text = sb.toString();
                        break;
                    } else {
                        return;
                    }
                case 1:
                    secondsLeft = 95 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("Flushing cell - ");
                        sb2.append(secondsLeft);
                        sb2.append(" seconds");
                        text = sb2.toString();
                        break;
                    } else {
                        return;
                    }
                case 2:
                    secondsLeft = 5 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        text = "Put on source - " + secondsLeft + " seconds";
                        break;
                    } else {
                        return;
                    }
                case 3:
                    secondsLeft = 95 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("Filling cell - ");
                        sb3.append(secondsLeft);
                        sb3.append(" seconds");
                        text = sb3.toString();
                        break;
                    } else {
                        return;
                    }
                case 4:
                    secondsLeft = 395 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append("Measuring - ");
                        sb4.append(secondsLeft);
                        sb4.append(" seconds");
                        text = sb4.toString();
                        break;
                    } else {
                        return;
                    }
                default:
                    return;
            }
            // Reached only through a break, and each case breaks only after it has found a
            // non-null status view.
            textView.setText(text);
        }

        public CountdownTicker(long startedAt) {
            this.startedAt = startedAt;
        }
    }
