package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's CandleEntry (the chart library is not served here). The app only
 * reads the high value of one after an instanceof check; it never makes one.
 */
public class CandleEntry extends Entry {

    private float mHigh;

    public CandleEntry(float x, float high) {
        super(x, high);
        mHigh = high;
    }

    public float getHigh() {
        return mHigh;
    }
}
