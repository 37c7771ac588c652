/*
 * Shows the Sniffer tab's count, percentage and three averages with their unit labels, and lets
 * the user pick the display units. onCreateView inflates the layout and keeps each view in a
 * public field for the update receiver to write into; these fields stay null until it runs. The
 * two radio buttons change the shared units in AppGlobals through setUnits.
 */
package app.graph;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.globals.AppGlobals;
import nu.obtalix.RadonSniffer.R;

/**
 * The Sniffer tab: counts, percentage and three averages, which MainActivity's update receiver
 * fills. Its Bq/m3 and pCi/L buttons set the display units (0 and 1).
 */
public class SnifferTabFragment extends Fragment {
    public TextView countView;
    public TextView percentView;
    public TextView value1View;
    public TextView value2View;
    public TextView value3View;
    public TextView unitView1;
    public TextView unitView2;
    public TextView unitView3;
    public RadioGroup unitGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_sniffer, container, false);
        countView = view.findViewById(R.id.countView);
        percentView = view.findViewById(R.id.percentView);
        value1View = view.findViewById(R.id.value1View);
        value2View = view.findViewById(R.id.value2View);
        value3View = view.findViewById(R.id.value3View);
        unitView1 = view.findViewById(R.id.unitView1);
        unitView2 = view.findViewById(R.id.unitView2);
        unitView3 = view.findViewById(R.id.unitView3);
        unitGroup = view.findViewById(R.id.unitGroup);
        // Clicks only: the update receiver checks the buttons on every reading
        RadioButton bqmButton = view.findViewById(R.id.radioBqmButton);
        // Passing true also stores the choice in the saved preferences, so it is restored after a
        // restart; Bq/m3 is unit 0.
        bqmButton.setOnClickListener(v -> AppGlobals.INSTANCE.setUnits(0, true));
        RadioButton cpiButton = view.findViewById(R.id.radioCpiButton);
        // The same for pCi/L, which is unit 1.
        cpiButton.setOnClickListener(v -> AppGlobals.INSTANCE.setUnits(1, true));
        return view;
    }
}
