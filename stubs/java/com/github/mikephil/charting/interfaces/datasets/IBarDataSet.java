package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's IBarDataSet (the chart library is not served here): a bar data set
 * as the bar chart draws it; each stack segment takes the colour of its index.
 */
public interface IBarDataSet extends IDataSet<BarEntry> {

    String[] getStackLabels();
}
