package app.graph;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nu.obtalix.RadonSniffer.R;

/**
 * The Timer tab: counts, running total and percentage, which MainActivity's update receiver
 * fills. A state of 1 asks the receiver to zero the total once.
 */
public class TimerTabFragment extends Fragment {
    /**
     * Starts at 0, so the total is kept until something sets the state to 1.
     */
    public int state = 0;
    public TextView countView;
    public TextView totalView;
    public TextView percentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_timer, container, false);
        countView = view.findViewById(R.id.timerCountView);
        totalView = view.findViewById(R.id.timerTotalView);
        percentView = view.findViewById(R.id.timerPercentView);
        return view;
    }
}
