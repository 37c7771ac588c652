package app.graph;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.dose.MeasurementRunner;
import app.dose.MeasurementState;
import nu.obtalix.RadonSniffer.R;

/**
 * The Thoron tab: the sequence button, whose label MainActivity's update receiver keeps, the
 * unit, and the result, raw-fraction and countdown views that MeasurementState writes.
 */
public class ThoronTabFragment extends Fragment {
    public Button startButton;
    public TextView unitView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_thoron, container, false);
        startButton = view.findViewById(R.id.startButton);
        unitView = view.findViewById(R.id.thoronUnitView);
        // These are static, so MeasurementState always writes to the views of the most recently
        // created tab.
        MeasurementState.statusView = view.findViewById(R.id.statusView);
        MeasurementState.primaryView = view.findViewById(R.id.primaryView);
        MeasurementState.secondaryView = view.findViewById(R.id.secondaryView);
        MeasurementState.auxView = view.findViewById(R.id.auxView);
        MeasurementState.quaternaryView = view.findViewById(R.id.quaternaryView);
        // Starts the sequence on its worker thread, or aborts the one running
        startButton.setOnClickListener(v -> {
            // A tap while a sequence runs resets the controller instead of starting a second
            // worker.
            if (MeasurementState.running) {
                MeasurementState.controller.reset();
                return;
            }
            // Set before the thread starts, so a quick second tap already sees the sequence as
            // running.
            MeasurementState.running = true;
            MeasurementState.startTime = System.currentTimeMillis();
            MeasurementState.phase = 0;
            // Samples from an earlier run are cleared so they do not mix with this one.
            MeasurementState.samples.clear();
            MeasurementState.worker = new Thread(MeasurementRunner.instance);
            MeasurementState.worker.start();
        });
        return view;
    }

    /** The unit of the results, shown and picking the values (mode): 0 Bq/m3, otherwise pCi/L. */
    public void setUnitType(int units) {
        MeasurementState.mode = units;
        // Before onCreateView there is no view, so only the mode is kept.
        if (unitView != null) {
            unitView.setText(units == 0 ? "Bq/m3" : "pCi/L");
        }
    }
}
