/*
 * A line chart view that serves as its own line-data provider for a LineChartRenderer. When
 * removed from its window, it releases the renderer's off-screen canvas and bitmap before letting
 * the base class detach.
 */
package nu.obtalix.RadonSniffer.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.chart.data.ChartData;
import app.chart.provider.LineDataProvider;
import app.chart.renderer.LineChartRenderer;
import app.chart.view.LineChartView;

import java.lang.ref.WeakReference;

public class LineChart extends LineChartView<ChartData> implements LineDataProvider {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ChartData getLineData() {
        return mData;
    }

    @Override
    public void init() {
        super.init();
        // Assigned after super.init(), so this renderer replaces any renderer set up there. The
        // chart passes itself as the LineDataProvider, so the renderer reads mData through
        // getLineData.
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    public void onDetachedFromWindow() {
        // Release the renderer's off-screen drawing bitmap
        if (mRenderer!=null && mRenderer instanceof LineChartRenderer){
            LineChartRenderer renderer = (LineChartRenderer) mRenderer;
            Canvas bitmapCanvas = renderer.mBitmapCanvas;
            if (bitmapCanvas != null) {
                // Unbinding the bitmap first leaves the canvas with nothing to draw into once that
                // bitmap is recycled below.
                bitmapCanvas.setBitmap(null);
                renderer.mBitmapCanvas = null;
            }

            WeakReference<Bitmap> drawBitmapRef = renderer.mDrawBitmap;
            if (drawBitmapRef != null) {
                Bitmap drawBitmap = drawBitmapRef.get();
                if (drawBitmap != null) {
                    drawBitmap.recycle();
                }
                // A recycled bitmap cannot be drawn again, so the reference is cleared and dropped
                // rather than left pointing at it.
                renderer.mDrawBitmap.clear();
                renderer.mDrawBitmap = null;
            }
        }
        super.onDetachedFromWindow();
    }
}
