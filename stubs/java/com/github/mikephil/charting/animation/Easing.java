package com.github.mikephil.charting.animation;

/**
 * Stand-in for MPAndroidChart's Easing (the chart library is not served here). The stand-in charts
 * do not animate, so an easing option is only accepted.
 */
public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
