/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.data;

/**
 * One plotted point.
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
