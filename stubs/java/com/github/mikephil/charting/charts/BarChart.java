/*
 * Draws each bar entry as a filled rectangle from zero, a stacked entry as consecutive segments,
 * and maps a touch height to the stack segment under it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Stand-in for MPAndroidChart's BarChart (a chart view library not served here): draws each entry
 * as a bar from zero, a stacked entry as segments in the data set's colours in stack order.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean mDrawBarShadow = false;
    private boolean mHighlightFullBarEnabled = false;
    private boolean mDrawValueAboveBar = true;
    private boolean mFitBars = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The shadow, full-bar highlight and value-above-bar flags are stored but never read here,
     * unlike MPAndroidChart, where they change how bars are drawn and highlighted.
     */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Leaves half a bar of room at both ends of the x axis so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
        if (mData != null) {
            calcMinMax();
        }
        invalidate();
    }

    @Override
    protected float getXPadding() {
        return mFitBars && mData != null ? mData.getBarWidth() / 2f : 0f;
    }

    @Override
    protected int getStackIndex(Entry e, float pixelY) {
        float[] vals = e instanceof BarEntry ? ((BarEntry) e).getYVals() : null;
        if (vals == null || vals.length == 0) {
            return -1;
        }
        float base = 0f;
        for (int k = 0; k < vals.length; k++) {
            base += vals[k];
            if (pixelY >= getPixelY(base)) {
                return k;
            }
        }
        return vals.length - 1;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = getPixelX(e.getX() - half);
                float right = getPixelX(e.getX() + half);
                float[] vals = e.getYVals();
                if (vals == null) {
                    mPaint.setColor(set.getColor(i));
                    canvas.drawRect(left, getPixelY(Math.max(e.getY(), 0f)), right, getPixelY(Math.min(e.getY(), 0f)), mPaint);
                    continue;
                }
                float base = 0f;
                for (int k = 0; k < vals.length; k++) {
                    mPaint.setColor(set.getColor(k));
                    canvas.drawRect(left, getPixelY(base + vals[k]), right, getPixelY(base), mPaint);
                    base += vals[k];
                }
            }
        }
    }
}
