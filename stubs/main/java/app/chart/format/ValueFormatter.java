/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.format;

import app.chart.axis.AxisType;

/**
 * Turns an axis value into the text of its label.
 */
public interface ValueFormatter {

    String getFormattedValue(float value, AxisType axis);
}
