/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The line data of a chart: its data sets, in the order they were added, and the range of their
 * values.
 */
public class ChartData {

    private final List<LineDataSet> dataSets = new ArrayList<>();

    private float xMin = Float.MAX_VALUE;
    private float xMax = -Float.MAX_VALUE;
    private float yMin = Float.MAX_VALUE;
    private float yMax = -Float.MAX_VALUE;

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
        for (Entry entry : dataSet.getEntries()) {
            xMin = Math.min(xMin, entry.getX());
            xMax = Math.max(xMax, entry.getX());
            yMin = Math.min(yMin, entry.getY());
            yMax = Math.max(yMax, entry.getY());
        }
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * The number of entries in all data sets together.
     */
    public int getEntryCount() {
        int count = 0;
        for (LineDataSet dataSet : dataSets) {
            count += dataSet.getEntryCount();
        }
        return count;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
