package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

/**
 * Part of the RapidFloatingActionButton stand-in (a floating menu library not served here): joins
 * the button, the layout and the content; build() makes a click on the button toggle the menu.
 */
public class RapidFloatingActionHelper {
    private static final String TAG = "RFAHelper";

    private Context mContext;
    private RapidFloatingActionLayout mLayout;
    private RapidFloatingActionButton mButton;
    private RapidFloatingActionContentLabelList mContent;

    public RapidFloatingActionHelper(Context context, RapidFloatingActionLayout layout, RapidFloatingActionButton button,
                                     RapidFloatingActionContentLabelList content) {
        mContext = context;
        mLayout = layout;
        mButton = button;
        mContent = content;
    }

    public RapidFloatingActionHelper build() {
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContent();
            }
        });
        return this;
    }

    /** Opens the menu when closed, closes it when open. */
    public void toggleContent() {
        if (mLayout.isContentExpanded()) {
            mLayout.collapseContent();
            mButton.setExpanded(false);
        } else {
            mLayout.expandContent(mButton, mContent, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleContent();
                }
            });
            mButton.setExpanded(true);
        }
        Log.d(TAG, "toggleContent: expanded " + mLayout.isContentExpanded());
    }
}
