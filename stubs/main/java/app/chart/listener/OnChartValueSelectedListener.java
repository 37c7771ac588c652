/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.listener;

import app.chart.data.Entry;
import app.chart.highlight.Highlight;

/**
 * Told when a value of the chart is selected, or when the selection is cleared.
 */
public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
