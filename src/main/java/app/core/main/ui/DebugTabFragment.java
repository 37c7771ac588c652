/*
 * Shows six isotope values on the Debug tab: onCreateView inflates the layout and collects the six
 * text views in a fixed order, and updateValues writes its six arguments into them by position.
 */
package app.core.main.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nu.obtalix.RadonSniffer.R;

/**
 * The Debug tab: the isotope values of each reading, which MainActivity's update receiver hands
 * to updateValues.
 */
public class DebugTabFragment extends Fragment {
    public TextView[] valueViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_debug, container, false);
        valueViews = new TextView[]{view.findViewById(R.id.valueRn), view.findViewById(R.id.valueRaA),
                view.findViewById(R.id.valueRaB), view.findViewById(R.id.valueRaC),
                view.findViewById(R.id.valueThB), view.findViewById(R.id.valueThC)};
        return view;
    }

    public void updateValues(Double rn, Double raA, Double raB, Double raC, Double thB, Double thC) {
        // Until onCreateView has run there are no views, so a reading that arrives earlier is
        // dropped.
        if (valueViews == null) {
            return;
        }
        Double[] values = {rn, raA, raB, raC, thB, thC};
        for (int i = 0; i < values.length; i++) {
            // Index i pairs argument and view, so rn lands in valueRn and thC in valueThC; a null
            // value shows as the text "null".
            valueViews[i].setText(String.valueOf(values[i]));
        }
    }
}
