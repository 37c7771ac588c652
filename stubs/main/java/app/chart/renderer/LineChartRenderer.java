/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import app.chart.animation.AnimatorListenerHolder;
import app.chart.data.ChartData;
import app.chart.data.Entry;
import app.chart.data.LineDataSet;
import app.chart.provider.LineDataProvider;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Draws each data set of the chart as a plain line, scaled to the chart's content area. The lines
 * are drawn into an off-screen bitmap, which is then copied onto the chart's canvas; the chart may
 * release that bitmap when it is detached.
 */
public class LineChartRenderer {

    public Canvas mBitmapCanvas;
    public WeakReference<Bitmap> mDrawBitmap;

    private final LineDataProvider chart;
    private final RectF viewPort;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param viewPortHandler the content area in the chart's coordinates; the chart keeps it up to
     *                        date.
     */
    public LineChartRenderer(LineDataProvider chart, AnimatorListenerHolder animator, RectF viewPortHandler) {
        this.chart = chart;
        this.viewPort = viewPortHandler;
        paint.setStyle(Paint.Style.STROKE);
    }

    public void drawData(Canvas canvas) {
        ChartData data = chart.getLineData();
        int width = (int) viewPort.width();
        int height = (int) viewPort.height();
        if (data == null || data.getEntryCount() == 0 || width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = mDrawBitmap == null ? null : mDrawBitmap.get();
        if (bitmap == null || mBitmapCanvas == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mDrawBitmap = new WeakReference<>(bitmap);
            mBitmapCanvas = new Canvas(bitmap);
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        for (LineDataSet dataSet : data.getDataSets()) {
            List<Entry> entries = dataSet.getEntries();
            paint.setColor(dataSet.getColor());
            paint.setStrokeWidth(dataSet.getLineWidth());
            for (int i = 1; i < entries.size(); i++) {
                Entry from = entries.get(i - 1);
                Entry to = entries.get(i);
                mBitmapCanvas.drawLine(toPixelX(from.getX()), toPixelY(from.getY()),
                        toPixelX(to.getX()), toPixelY(to.getY()), paint);
            }
        }
        canvas.drawBitmap(bitmap, viewPort.left, viewPort.top, null);
    }

    /**
     * The distance of an x value from the left edge of the content area.
     */
    public float toPixelX(float x) {
        ChartData data = chart.getLineData();
        return (x - data.getXMin()) / range(data.getXMin(), data.getXMax()) * viewPort.width();
    }

    /**
     * The distance of a y value from the top edge of the content area.
     */
    public float toPixelY(float y) {
        ChartData data = chart.getLineData();
        // All sets share one y range here, whatever their axis dependency. The library scales the
        // sets on the left and right axes separately.
        return (1f - (y - data.getYMin()) / range(data.getYMin(), data.getYMax())) * viewPort.height();
    }

    private static float range(float min, float max) {
        return max > min ? max - min : 1f;
    }
}
