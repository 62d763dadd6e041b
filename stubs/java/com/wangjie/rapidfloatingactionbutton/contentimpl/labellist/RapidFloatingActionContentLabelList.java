/*
 * Builds the menu in code as a vertical list of rows, rebuilt whenever setItems or
 * setIconShadowRadius is called; each row's label and round icon report clicks to the listener
 * with their position and item.
 */
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the RapidFloatingActionButton stand-in (a floating menu library not served here): the
 * menu's content, one row per item with its label and round icon, built in code. A click on a
 * label or an icon is passed to the listener with the item's position and the item.
 */
public class RapidFloatingActionContentLabelList extends LinearLayout {
    private static final String TAG = "RFACLabelList";

    public interface OnRapidFloatingActionContentLabelListListener {
        void onRFACItemLabelClick(int position, RFACLabelItem item);

        void onRFACItemIconClick(int position, RFACLabelItem item);
    }

    private OnRapidFloatingActionContentLabelListListener mListener;
    private List<RFACLabelItem> mItems = new ArrayList<RFACLabelItem>();
    private int mIconShadowRadius;
    private int mIconShadowColor;
    private int mIconShadowDx;
    private int mIconShadowDy;

    public RapidFloatingActionContentLabelList(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }

    public void setOnRapidFloatingActionContentLabelListListener(OnRapidFloatingActionContentLabelListListener listener) {
        mListener = listener;
    }

    public RapidFloatingActionContentLabelList setItems(List<RFACLabelItem> items) {
        mItems = items;
        refreshItems();
        return this;
    }

    /** The icons are raised by this many pixels, which casts their shadow. */
    public RapidFloatingActionContentLabelList setIconShadowRadius(int radius) {
        mIconShadowRadius = radius;
        refreshItems();
        return this;
    }

    /**
     * This colour and the two offsets below are stored but never read here, unlike the library,
     * which draws the icon shadow with them.
     */
    public RapidFloatingActionContentLabelList setIconShadowColor(int color) {
        mIconShadowColor = color;
        return this;
    }

    public RapidFloatingActionContentLabelList setIconShadowDx(int dx) {
        mIconShadowDx = dx;
        return this;
    }

    public RapidFloatingActionContentLabelList setIconShadowDy(int dy) {
        mIconShadowDy = dy;
        return this;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void refreshItems() {
        removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            addView(makeRow(i, mItems.get(i)));
        }
    }

    private View makeRow(final int position, final RFACLabelItem item) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.setPadding(dp(8), dp(6), 0, dp(6));

        TextView label = new TextView(getContext());
        label.setText(item.getLabel());
        label.setTextColor(item.getLabelColor());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getLabelSizeSp());
        label.setBackground(item.getLabelBackgroundDrawable());
        label.setPadding(dp(8), dp(4), dp(8), dp(4));
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRFACItemLabelClick(position, item);
                }
            }
        });
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.rightMargin = dp(12);
        row.addView(label, labelParams);

        ImageView icon = new ImageView(getContext());
        if (item.getResId() != 0) {
            icon.setImageResource(item.getResId());
        }
        icon.setScaleType(ImageView.ScaleType.CENTER);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, makeCircle(item.getIconPressedColor()));
        background.addState(new int[]{}, makeCircle(item.getIconNormalColor()));
        icon.setBackground(background);
        // Below Lollipop the icon gets no shadow at all, since the radius is only applied as
        // elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon.setElevation(mIconShadowRadius);
        }
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRFACItemIconClick(position, item);
                }
            }
        });
        row.addView(icon, new LayoutParams(dp(40), dp(40)));
        return row;
    }

    private static GradientDrawable makeCircle(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }
}
