/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.provider;

import app.chart.data.ChartData;

/**
 * What a line renderer reads from its chart.
 */
public interface LineDataProvider {

    ChartData getLineData();
}
