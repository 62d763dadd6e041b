package com.wangjie.rapidfloatingactionbutton.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Part of the RapidFloatingActionButton stand-in (a floating menu library not served here): makes
 * the rounded label backgrounds.
 */
public class RFABShape {

    public static Drawable generateCornerShapeDrawable(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
}
