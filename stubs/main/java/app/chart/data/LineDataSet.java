/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.chart.axis.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one line and the settings it is drawn with. The entries are copied, so the caller
 * may go on changing its own list while the chart draws this one.
 */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;

    private int color = Color.BLACK;
    private float lineWidth = 1f;
    private float highlightLineWidth = 1f;
    private int highlightColor = Color.BLACK;
    private boolean drawCircles = true;
    private boolean drawValues = true;
    private boolean drawFilled;
    private int fillAlpha = 255;
    private Drawable fillDrawable;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    /**
     * Either argument may be null: a null list gives an empty set.
     */
    public LineDataSet(List<Entry> entries, String label) {
        // Makes a copy, unlike the library, which keeps and reads the caller's own list.
        this.entries = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setHighlightLineWidth(float highlightLineWidth) {
        this.highlightLineWidth = highlightLineWidth;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public boolean isDrawCircles() {
        return drawCircles;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public boolean isDrawValues() {
        return drawValues;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public boolean isDrawFilled() {
        return drawFilled;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    public void setFillDrawable(Drawable fillDrawable) {
        this.fillDrawable = fillDrawable;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }
}
