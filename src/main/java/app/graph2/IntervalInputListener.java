/*
 * Applies a time interval typed into a dialog to the graph fragment. The input is divided by 15,
 * clamped between the fragment's secondsPerPoint and 120 times that, and otherwise rounded to a
 * multiple of secondsPerPoint. The result goes into a shared IntRef, and when it lies in range the
 * fragment's response time is set in points and the chart is reset and reloaded.
 */
package app.graph2;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.internal.Ref;

public final class IntervalInputListener implements DialogInterface.OnClickListener {
    public final EditText intervalInput;
    public final Ref.IntRef intervalRef;
    public final GraphFragment fragment;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Unparsable text leaves the IntRef's previous value, which the range check below still
        // acts on.
        try {
            double d = Double.parseDouble(this.intervalInput.getText().toString()) / 15;
            if (d < 0) {
                this.intervalRef.element = 0;
            } else if (d > 0 && d < ((double) this.fragment.secondsPerPoint)) {
                this.intervalRef.element = this.fragment.secondsPerPoint;
            } else if (d > ((double) (this.fragment.secondsPerPoint * 120))) {
                this.intervalRef.element = this.fragment.secondsPerPoint * 120;
            } else {
                // With secondsPerPoint 5, input 300 gives 20, already a multiple of 5, so 20 is
                // stored and updateResponseTime receives 4.
                this.intervalRef.element = (int) (Math.round(d / ((double) this.fragment.secondsPerPoint)) * this.fragment.secondsPerPoint);
            }
        } catch (NumberFormatException e) {
        }
        int interval = this.intervalRef.element;
        GraphFragment graphFragment = this.fragment;
        // Negative input stored as 0 fails this check, so the chart is left unchanged.
        if (interval >= graphFragment.secondsPerPoint && interval <= graphFragment.secondsPerPoint * 120) {
            graphFragment.updateResponseTime(interval / graphFragment.secondsPerPoint);
            this.fragment.chart.fitScreen();
            // Both flags are set before reloadChart, which runs last, after the highlight is
            // cleared.
            graphFragment.historyFlag = true;
            graphFragment.intervalFlag = true;
            graphFragment.chart.highlightValue(0f, -1);
            this.fragment.reloadChart();
        }
    }

    public IntervalInputListener(GraphFragment graphFragment, EditText editText, Ref.IntRef ref) {
        this.fragment = graphFragment;
        this.intervalInput = editText;
        this.intervalRef = ref;
    }
}
