/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.axis;

/**
 * A vertical axis, on the left or the right of the chart.
 */
public class YAxis extends AxisType {

    /**
     * The vertical axis a data set is plotted against.
     */
    public enum AxisDependency {
        LEFT, RIGHT
    }
}
