/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.axis;

import app.chart.component.ChartComponent;
import app.chart.format.ValueFormatter;

/**
 * The settings both kinds of axis share.
 */
public class AxisType extends ChartComponent {

    private int labelCount = 5;
    private float granularity;
    private float axisMinimum;
    private ValueFormatter valueFormatter;

    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int labelCount) {
        this.labelCount = labelCount;
    }

    /**
     * The step that label values are rounded to; 0 leaves them as they fall.
     */
    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /**
     * Ignored here, where axes start at the data minimum, unlike the library.
     */
    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
