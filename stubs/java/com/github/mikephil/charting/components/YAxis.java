package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the chart library is not served here): a y axis. Unless set,
 * its range is the data's with 10 % room above and below.
 */
public class YAxis extends AxisBase {

    private boolean mDrawZeroLine = false;

    public YAxis() {
        mSpacePercent = 0.1f;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }
}
