package app.dose;

import android.widget.TextView;

public final class CountdownTicker implements Runnable {
        public final long startedAt;

        public void run() {
            // Elapsed whole seconds since startTime, truncated toward zero. Each case subtracts
            // this from the end of its phase.
            long tElapsed = (this.startedAt - MeasurementState.startTime) / 1000;
            int i = MeasurementState.phase;
            long j = 0;
            String text;
            TextView textView;
            String str;
            long j2;
            switch (i) {
                // Any phase outside -1..4 leaves the label as it was.
                case -1:
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        text = "Not Running";
                        break;
                    } else {
                        return;
                    }
                case 0:
                    // The deadlines are cumulative seconds from startTime, in step with the sleeps
                    // in MeasurementRunner: 5 s, then 90 s more (95), then 300 s more (395).
                    j2 = 5 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Keep away from source - ");
                        // The countdown is not clamped, so it goes negative if the phase runs past
                        // its deadline.
                        j = j2;
                        sb.append(j);
                        sb.append(" seconds");
                        text = sb.toString();
                        break;
                    } else {
                        return;
                    }
                case 1:
                    j2 = 95 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("Flushing cell - ");
                        sb2.append(j2);
                        sb2.append(" seconds");
                        text = sb2.toString();
                        break;
                    } else {
                        return;
                    }
                case 2:
                    j = 5 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        text = "Put on source - " + j + " seconds";
                        break;
                    } else {
                        return;
                    }
                case 3:
                    j2 = 95 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("Filling cell - ");
                        sb3.append(j2);
                        sb3.append(" seconds");
                        text = sb3.toString();
                        break;
                    } else {
                        return;
                    }
                case 4:
                    j2 = 395 - tElapsed;
                    textView = MeasurementState.statusView;
                    if (textView != null) {
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append("Measuring - ");
                        sb4.append(j2);
                        sb4.append(" seconds");
                        text = sb4.toString();
                        break;
                    } else {
                        return;
                    }
                default:
                    return;
            }
            // If statusView is null the method returns early and nothing is written.
            textView.setText(text);
        }

        public CountdownTicker(long j) {
            this.startedAt = j;
        }
    }
