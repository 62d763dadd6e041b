package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart's ColorTemplate (the chart library is not served here): a set of five
 * soft colours.
 */
public class ColorTemplate {

    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(190, 240, 160), Color.rgb(255, 245, 150), Color.rgb(255, 215, 150),
            Color.rgb(150, 220, 245), Color.rgb(255, 160, 160)
    };
}
