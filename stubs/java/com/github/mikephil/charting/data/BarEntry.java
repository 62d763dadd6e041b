package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarEntry (the chart library is not served here): one stacked bar.
 * Its y is the sum of the stacked values.
 */
public class BarEntry extends Entry {

    private float[] mYVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        mYVals = vals;
    }

    public float[] getYVals() {
        return mYVals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                sum += v;
            }
        }
        return sum;
    }
}
