/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.axis;

/**
 * The horizontal axis. Its labels are drawn below the lines.
 */
public class XAxis extends AxisType {

    private int position;
    private boolean avoidFirstLastClipping;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * When set, the first label starts at the left edge of the lines and the last one ends at the
     * right edge, instead of both being centred on their values.
     */
    public boolean isAvoidFirstLastClipping() {
        return avoidFirstLastClipping;
    }

    public void setAvoidFirstLastClipping(boolean avoidFirstLastClipping) {
        this.avoidFirstLastClipping = avoidFirstLastClipping;
    }
}
