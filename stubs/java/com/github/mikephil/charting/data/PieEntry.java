package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's PieEntry (the chart library is not served here): one slice, its
 * value kept as y, with an attached object.
 */
public class PieEntry extends Entry {

    private Object mData;

    public PieEntry(float value, Object data) {
        super(0f, value);
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
