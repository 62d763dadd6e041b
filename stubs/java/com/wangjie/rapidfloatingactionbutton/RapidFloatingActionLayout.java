package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Part of the RapidFloatingActionButton stand-in (a floating menu library not served here): the
 * FrameLayout over which the open menu is shown, on a veil that closes it when clicked, its items
 * stacked just above the button.
 */
public class RapidFloatingActionLayout extends FrameLayout {

    private FrameLayout mVeil;
    private View mContent;

    public RapidFloatingActionLayout(Context context) {
        super(context);
    }

    public RapidFloatingActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean isContentExpanded() {
        return mVeil != null;
    }

    /** Shows content above the button; a click beside it calls onOutsideClick. */
    void expandContent(View button, View content, OnClickListener onOutsideClick) {
        mVeil = new FrameLayout(getContext());
        mVeil.setBackgroundColor(0x99FFFFFF);
        mVeil.setClickable(true);
        mVeil.setOnClickListener(onOutsideClick);

        int[] layoutLocation = new int[2];
        int[] buttonLocation = new int[2];
        getLocationInWindow(layoutLocation);
        button.getLocationInWindow(buttonLocation);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        params.bottomMargin = Math.max(0, layoutLocation[1] + getHeight() - buttonLocation[1]);
        params.rightMargin = Math.max(0, layoutLocation[0] + getWidth() - buttonLocation[0] - button.getWidth());
        mContent = content;
        mVeil.addView(content, params);

        // The veil goes under the button when the button is a child, so the button stays usable.
        int index = button.getParent() == this ? indexOfChild(button) : getChildCount();
        addView(mVeil, index, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void collapseContent() {
        if (mVeil == null) {
            return;
        }
        mVeil.removeView(mContent);
        removeView(mVeil);
        mVeil = null;
        mContent = null;
    }
}
