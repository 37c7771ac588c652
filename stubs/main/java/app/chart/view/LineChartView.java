/*
 * A small stand-in for the chart library that the app's charts are written against, not the library
 * itself. Written from the app's own calls, with only the members they use.
 */
package app.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.chart.animation.AnimatorListenerHolder;
import app.chart.axis.XAxis;
import app.chart.axis.YAxis;
import app.chart.component.ChartComponent;
import app.chart.data.ChartData;
import app.chart.data.Entry;
import app.chart.data.LineDataSet;
import app.chart.format.ValueFormatter;
import app.chart.highlight.Highlight;
import app.chart.listener.OnChartValueSelectedListener;
import app.chart.renderer.LineChartRenderer;

import java.util.List;

/**
 * A chart view that holds its data, its axes and the selected value. It draws through the renderer
 * that a subclass sets in {@link #init()}, then the x-axis labels. A tap selects the nearest entry.
 */
public class LineChartView<T extends ChartData> extends View {

    protected T mData;
    protected LineChartRenderer mRenderer;
    protected AnimatorListenerHolder mAnimator;
    /** The content area the lines are drawn in, inside the view's bounds. */
    protected RectF mViewPortHandler;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ChartComponent description = new ChartComponent();
    private final ChartComponent legend = new ChartComponent();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Highlight[] highlighted;
    private OnChartValueSelectedListener selectionListener;
    private int maxVisibleValueCount;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        mAnimator = new AnimatorListenerHolder(null);
        mViewPortHandler = new RectF();
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    /**
     * Removes the data and the selection.
     */
    public void clear() {
        mData = null;
        highlighted = null;
        invalidate();
    }

    /**
     * Shows the whole range of the data. This chart has no zoom, so it only redraws.
     */
    public void fitScreen() {
        invalidate();
    }

    /**
     * Stored but never read. This stub draws no value texts, while the library draws them only
     * when fewer entries than this are visible.
     */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ChartComponent getDescription() {
        return description;
    }

    public ChartComponent getLegend() {
        return legend;
    }

    /**
     * The selected values, or null when nothing is selected.
     */
    public Highlight[] getHighlighted() {
        return highlighted;
    }

    /**
     * Selects the entry of the given data set whose x is nearest to x and tells the listener. A
     * data set index that names no data set (such as -1) clears the selection instead, and the
     * listener is told that nothing is selected.
     */
    public void highlightValue(float x, int dataSetIndex) {
        Entry nearest = null;
        if (mData != null && dataSetIndex >= 0 && dataSetIndex < mData.getDataSets().size()) {
            for (Entry entry : mData.getDataSets().get(dataSetIndex).getEntries()) {
                if (nearest == null || Math.abs(entry.getX() - x) < Math.abs(nearest.getX() - x)) {
                    nearest = entry;
                }
            }
        }
        if (nearest == null) {
            highlighted = null;
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
        } else {
            Highlight highlight = new Highlight(nearest.getX(), dataSetIndex);
            highlighted = new Highlight[] {highlight};
            if (selectionListener != null) {
                selectionListener.onValueSelected(nearest, highlight);
            }
        }
        invalidate();
    }

    /**
     * A tap selects the entry, of any data set, drawn nearest to it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (mData == null || mData.getEntryCount() == 0 || mRenderer == null) {
            highlightValue(0f, -1);
            return true;
        }
        float touchX = event.getX() - mViewPortHandler.left;
        float touchY = event.getY() - mViewPortHandler.top;
        float nearestDistance = Float.MAX_VALUE;
        float nearestX = 0f;
        int nearestSet = -1;
        List<LineDataSet> dataSets = mData.getDataSets();
        for (int i = 0; i < dataSets.size(); i++) {
            for (Entry entry : dataSets.get(i).getEntries()) {
                float dx = mRenderer.toPixelX(entry.getX()) - touchX;
                float dy = mRenderer.toPixelY(entry.getY()) - touchY;
                if (dx * dx + dy * dy < nearestDistance) {
                    nearestDistance = dx * dx + dy * dy;
                    nearestX = entry.getX();
                    nearestSet = i;
                }
            }
        }
        highlightValue(nearestX, nearestSet);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = labelPaint.getTextSize();
        mViewPortHandler.set(textSize, textSize, getWidth() - textSize,
                getHeight() - (xAxis.isEnabled() ? 2.5f * textSize : textSize));
        if (mData == null || mData.getEntryCount() == 0 || mRenderer == null) {
            return;
        }
        // Only the lines and the x labels are drawn. The y axes, description and legend are never
        // drawn here, whatever their enabled flags, unlike the library.
        mRenderer.drawData(canvas);
        if (xAxis.isEnabled()) {
            drawXLabels(canvas, getHeight() - textSize / 2);
        }
    }

    /**
     * Draws the x axis's label count of labels, evenly spread over the data's x range, with the
     * axis's value formatter.
     */
    private void drawXLabels(Canvas canvas, float baseline) {
        int count = Math.max(xAxis.getLabelCount(), 2);
        ValueFormatter formatter = xAxis.getValueFormatter();
        float granularity = xAxis.getGranularity();
        for (int i = 0; i < count; i++) {
            float value = mData.getXMin() + (mData.getXMax() - mData.getXMin()) * i / (count - 1);
            if (granularity > 0) {
                value = Math.round(value / granularity) * granularity;
            }
            String text = formatter != null ? formatter.getFormattedValue(value, xAxis) : String.valueOf(value);
            Paint.Align align = Paint.Align.CENTER;
            if (xAxis.isAvoidFirstLastClipping() && i == 0) {
                align = Paint.Align.LEFT;
            } else if (xAxis.isAvoidFirstLastClipping() && i == count - 1) {
                align = Paint.Align.RIGHT;
            }
            labelPaint.setTextAlign(align);
            canvas.drawText(text, mViewPortHandler.left + mRenderer.toPixelX(value), baseline, labelPaint);
        }
    }
}
