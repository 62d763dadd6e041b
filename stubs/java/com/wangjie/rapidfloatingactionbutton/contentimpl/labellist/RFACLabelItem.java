/*
 * Chained setters and plain getters for one menu entry; the label size starts at 14 sp, while the
 * colours and the icon resource start at 0, which the list treats as no icon image.
 */
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.graphics.drawable.Drawable;

/**
 * Part of the RapidFloatingActionButton stand-in (a floating menu library not served here): one
 * entry of the menu, its label and icon and how they look, with an object of the app's own.
 */
public class RFACLabelItem<T> {

    private String mLabel;
    private int mResId;
    private int mIconNormalColor;
    private int mIconPressedColor;
    private int mLabelColor;
    private int mLabelSizeSp = 14;
    private Drawable mLabelBackgroundDrawable;
    private T mWrapper;

    public RFACLabelItem<T> setLabel(String label) {
        mLabel = label;
        return this;
    }

    public String getLabel() {
        return mLabel;
    }

    public RFACLabelItem<T> setResId(int resId) {
        mResId = resId;
        return this;
    }

    public int getResId() {
        return mResId;
    }

    public RFACLabelItem<T> setIconNormalColor(int color) {
        mIconNormalColor = color;
        return this;
    }

    public int getIconNormalColor() {
        return mIconNormalColor;
    }

    public RFACLabelItem<T> setIconPressedColor(int color) {
        mIconPressedColor = color;
        return this;
    }

    public int getIconPressedColor() {
        return mIconPressedColor;
    }

    public RFACLabelItem<T> setLabelColor(int color) {
        mLabelColor = color;
        return this;
    }

    public int getLabelColor() {
        return mLabelColor;
    }

    public RFACLabelItem<T> setLabelSizeSp(int sizeSp) {
        mLabelSizeSp = sizeSp;
        return this;
    }

    public int getLabelSizeSp() {
        return mLabelSizeSp;
    }

    public RFACLabelItem<T> setLabelBackgroundDrawable(Drawable drawable) {
        mLabelBackgroundDrawable = drawable;
        return this;
    }

    public Drawable getLabelBackgroundDrawable() {
        return mLabelBackgroundDrawable;
    }

    public RFACLabelItem<T> setWrapper(T wrapper) {
        mWrapper = wrapper;
        return this;
    }

    public T getWrapper() {
        return mWrapper;
    }
}
