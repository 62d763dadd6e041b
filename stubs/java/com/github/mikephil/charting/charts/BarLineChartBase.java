// Stand-in for MPAndroidChart's BarLineChartBase (a chart view library not served here); see the class comment.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarLineChartBase (a chart view library not served here): the base
 * of the stand-in line and bar charts. It keeps a left and a right y axis, draws the axes, their
 * labels, grid and limit lines around the data, shows a window of the x range (fitScreen, zoom,
 * moveViewToX, setVisibleXRangeMaximum) and lets a tap select the nearest value, which the listener
 * is told of and the marker is drawn at. The data is drawn against the left axis.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    protected YAxis mAxisLeft = new YAxis();
    protected YAxis mAxisRight = new YAxis();
    private boolean mDrawGridBackground = true;
    private boolean mDrawBorders = false;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDoubleTapToZoomEnabled = true;

    private float mScaleX = 1f;
    private float mViewStartX = Float.NaN;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;

    /** Where the data was last drawn: the content rectangle and the x window. */
    protected RectF mContent = new RectF();
    protected float mViewXMin;
    protected float mViewXMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws the data sets inside mContent, with getPixelX/getPixelY. */
    protected abstract void drawData(Canvas canvas);

    /** Room left and right of the data on the x axis, in x units. */
    protected float getXPadding() {
        return 0f;
    }

    /** The stack segment at pixel y of a stacked entry, or -1. */
    protected int getStackIndex(Entry e, float pixelY) {
        return -1;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /**
     * The drag, scale, pinch-zoom and double-tap flags set here and in the next three setters are
     * stored but never read: onTouchEvent in this stub only handles a tap being lifted. In
     * MPAndroidChart these flags turn dragging and zoom gestures on and off.
     */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    /** Shows the whole x range again. */
    public void fitScreen() {
        mScaleX = 1f;
        mViewStartX = Float.NaN;
        invalidate();
    }

    /** Narrows the shown x range by scaleX, keeping its start; the y range stays whole. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // scaleY, x and y are ignored, and the window keeps its start. MPAndroidChart scales both
        // axes around the pixel point (x, y). Example: with an x axis from 0 to 100, zoom(2, 2,
        // 500, 300) here shows 0 to 50.
        mScaleX = Math.max(1f, mScaleX * scaleX);
        invalidate();
    }

    /** Starts the shown x range at xValue, as far as the axis allows. */
    public void moveViewToX(float xValue) {
        mViewStartX = xValue;
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    @Override
    protected void calcMinMax() {
        mData.notifyDataChanged();
        mXAxis.calculate(mData.getXMin() - getXPadding(), mData.getXMax() + getXPadding());
        // Both y axes get the min and max over all data sets. MPAndroidChart gives each axis only
        // the range of the data sets bound to it.
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    protected float getPixelX(float x) {
        return mContent.left + (x - mViewXMin) / (mViewXMax - mViewXMin) * mContent.width();
    }

    protected float getPixelY(float y) {
        float min = mAxisLeft.getAxisMinimum();
        float max = mAxisLeft.getAxisMaximum();
        return mContent.bottom - (y - min) / (max - min) * mContent.height();
    }

    private float getPixelY(YAxis axis, float y) {
        return mContent.bottom - (y - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * mContent.height();
    }

    private float getValueY(float pixelY) {
        float min = mAxisLeft.getAxisMinimum();
        float max = mAxisLeft.getAxisMaximum();
        return min + (mContent.bottom - pixelY) / mContent.height() * (max - min);
    }

    private void computeViewport() {
        float min = mXAxis.getAxisMinimum();
        float max = mXAxis.getAxisMaximum();
        float range = Math.min((max - min) / mScaleX, mVisibleXRangeMaximum);
        float start = min;
        if (!Float.isNaN(mViewStartX)) {
            start = Math.max(min, Math.min(mViewStartX, max - range));
        }
        mViewXMin = start;
        mViewXMax = start + range;
    }

    private float getYAxisWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return dp(4);
        }
        mPaint.setTextSize(dp(axis.getTextSize()));
        float width = 0f;
        for (float value : axis.getLabelValues(axis.getAxisMinimum(), axis.getAxisMaximum())) {
            width = Math.max(width, mPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width + dp(8);
    }

    @Override
    protected void drawChart(Canvas canvas, float bottomStrip) {
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        float xLabelHeight = dp(mXAxis.getTextSize()) + dp(6);
        float top = xLabels && mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? xLabelHeight : dp(6);
        float bottom = xLabels && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? xLabelHeight : dp(2);
        mContent = getContentRect(getYAxisWidth(mAxisLeft), top, getYAxisWidth(mAxisRight), bottom + bottomStrip);
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }
        computeViewport();

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawGrid(canvas);
        drawLimitLines(canvas, true);

        int saveId = canvas.save();
        canvas.clipRect(mContent);
        drawData(canvas);
        canvas.restoreToCount(saveId);

        drawLimitLines(canvas, false);
        drawAxes(canvas);
        drawMarker(canvas);
    }

    private void drawGrid(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mPaint.setColor(mXAxis.getGridColor());
            mPaint.setStrokeWidth(dp(mXAxis.getGridLineWidth()));
            for (float value : mXAxis.getLabelValues(mViewXMin, mViewXMax)) {
                float x = getPixelX(value);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
        }
        YAxis[] axes = {mAxisLeft, mAxisRight};
        for (YAxis axis : axes) {
            if (!axis.isEnabled()) {
                continue;
            }
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                mPaint.setStrokeWidth(dp(axis.getGridLineWidth()));
                for (float value : axis.getLabelValues(axis.getAxisMinimum(), axis.getAxisMaximum())) {
                    float y = getPixelY(axis, value);
                    canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                }
            }
            if (axis.isDrawZeroLineEnabled() && axis.getAxisMinimum() < 0 && axis.getAxisMaximum() > 0) {
                mPaint.setColor(Color.GRAY);
                mPaint.setStrokeWidth(dp(1));
                float y = getPixelY(axis, 0f);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
        }
    }

    /** The limit lines drawn behind the data when behind is true, the others otherwise. */
    private void drawLimitLines(Canvas canvas, boolean behind) {
        if (mXAxis.isEnabled() && mXAxis.isDrawLimitLinesBehindDataEnabled() == behind) {
            for (LimitLine line : mXAxis.getLimitLines()) {
                float x = getPixelX(line.getLimit());
                if (x < mContent.left || x > mContent.right) {
                    continue;
                }
                setLimitLinePaint(line);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
                float textY = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_BOTTOM
                        ? mContent.bottom - dp(4) : mContent.top + dp(line.getTextSize()) + dp(2);
                drawLimitLineLabel(canvas, line, x + dp(4), textY);
            }
        }
        YAxis[] axes = {mAxisLeft, mAxisRight};
        for (YAxis axis : axes) {
            if (!axis.isEnabled() || axis.isDrawLimitLinesBehindDataEnabled() != behind) {
                continue;
            }
            for (LimitLine line : axis.getLimitLines()) {
                float y = getPixelY(axis, line.getLimit());
                if (y < mContent.top || y > mContent.bottom) {
                    continue;
                }
                setLimitLinePaint(line);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                if (line.getLabel() != null) {
                    mPaint.setTextSize(dp(line.getTextSize()));
                    float textX = mContent.right - dp(4) - mPaint.measureText(line.getLabel());
                    float textY = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_BOTTOM
                            ? y + dp(line.getTextSize()) + dp(2) : y - dp(3);
                    drawLimitLineLabel(canvas, line, textX, textY);
                }
            }
        }
    }

    private void setLimitLinePaint(LimitLine line) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(line.getLineColor());
        mPaint.setStrokeWidth(dp(line.getLineWidth()));
        mPaint.setPathEffect(line.getDashPathEffect());
    }

    private void drawLimitLineLabel(Canvas canvas, LimitLine line, float x, float y) {
        mPaint.setPathEffect(null);
        if (line.getLabel() == null || line.getLabel().length() == 0) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(line.getTextColor());
        mPaint.setTextSize(dp(line.getTextSize()));
        canvas.drawText(line.getLabel(), x, y, mPaint);
    }

    private void drawAxes(Canvas canvas) {
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        if (mXAxis.isEnabled()) {
            float y = top ? mContent.top : mContent.bottom;
            if (mXAxis.isDrawAxisLineEnabled()) {
                setAxisLinePaint(mXAxis);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                setLabelPaint(mXAxis);
                mPaint.setTextAlign(Paint.Align.CENTER);
                float textY = top ? y - dp(4) : y + dp(mXAxis.getTextSize()) + dp(3);
                for (float value : mXAxis.getLabelValues(mViewXMin, mViewXMax)) {
                    canvas.drawText(mXAxis.getFormattedLabel(value), getPixelX(value), textY, mPaint);
                }
                mPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(dp(1));
            canvas.drawRect(mContent, mPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        float x = left ? mContent.left : mContent.right;
        if (axis.isDrawAxisLineEnabled()) {
            setAxisLinePaint(axis);
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        }
        if (axis.isDrawLabelsEnabled()) {
            setLabelPaint(axis);
            mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float textX = left ? x - dp(4) : x + dp(4);
            List<Float> values = axis.getLabelValues(axis.getAxisMinimum(), axis.getAxisMaximum());
            for (float value : values) {
                canvas.drawText(axis.getFormattedLabel(value), textX, getPixelY(axis, value) + dp(axis.getTextSize()) / 3f, mPaint);
            }
            mPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * The axis argument is ignored, so every axis line is drawn gray and 1 dp wide. MPAndroidChart
     * uses the axis's own line colour and width.
     */
    private void setAxisLinePaint(AxisBase axis) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(dp(1));
    }

    private void setLabelPaint(AxisBase axis) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(axis.getTextColor());
        mPaint.setTextSize(dp(axis.getTextSize()));
    }

    private void drawMarker(Canvas canvas) {
        if (!mDrawMarkers || mMarker == null || mHighlight == null || mHighlightEntry == null) {
            return;
        }
        float x = getPixelX(mHighlightEntry.getX());
        float y = getPixelY(mHighlightEntry.getY());
        if (x < mContent.left || x > mContent.right) {
            return;
        }
        mMarker.refreshContent(mHighlightEntry, mHighlight);
        mMarker.draw(canvas, x, y);
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        if (mData == null) {
            return null;
        }
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(highlight.getDataSetIndex());
        if (set == null) {
            return null;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == highlight.getX()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    /** The entry nearest to the tapped x (then y) among the shown ones, or null. */
    private Highlight getHighlightByTouchPoint(float touchX, float touchY) {
        Highlight nearest = null;
        float best = Float.MAX_VALUE;
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(d);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = getPixelX(e.getX());
                if (x < mContent.left || x > mContent.right) {
                    continue;
                }
                float distance = Math.abs(x - touchX) * 1000f + Math.abs(getPixelY(e.getY()) - touchY);
                if (distance < best) {
                    best = distance;
                    nearest = new Highlight(e.getX(), e.getY(), d, getStackIndex(e, touchY));
                }
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        // Only a tap being lifted selects anything, and all other events are consumed without
        // effect, so the chart never scrolls or zooms by touch. MPAndroidChart's touch listener
        // also drags and zooms.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mHighlightPerTapEnabled) {
                Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                boolean same = h != null && mHighlight != null && h.getDataSetIndex() == mHighlight.getDataSetIndex()
                        && h.getX() == mHighlight.getX() && h.getStackIndex() == mHighlight.getStackIndex();
                if (h == null || same) {
                    highlightValues(null);
                    if (mSelectionListener != null) {
                        mSelectionListener.onNothingSelected();
                    }
                } else {
                    highlightValues(new Highlight[]{h});
                    if (mSelectionListener != null && mHighlightEntry != null) {
                        mSelectionListener.onValueSelected(mHighlightEntry, h);
                    }
                }
            }
            performClick();
        }
        return true;
    }
}
