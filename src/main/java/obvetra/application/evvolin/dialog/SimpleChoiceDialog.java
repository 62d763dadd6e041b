/*
 * Shows a list of labelled choices in an AlertDialog and builds the rows itself instead of using
 * the platform's single-choice list. Callers set a title and the items, then call show(). Each
 * call that sets the items replaces the dialog's whole content view.
 */
package obvetra.application.evvolin.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class SimpleChoiceDialog {
    private final AlertDialog mDialog;
    final Context mContext;

    public SimpleChoiceDialog(Context context) {
        this.mContext = context;
        mDialog = new AlertDialog.Builder(context).create();
    }

    public void setTitle(@StringRes int resid) {
        mDialog.setTitle(resid);
    }

    /**
     * Builds one clickable TextView per entry of the string array and marks the entry at
     * currentIndex by colour alone. Clicks are reported as (dialog, index). An out-of-range
     * currentIndex, such as -1, leaves every row in the hint colour.
     */
    public void setSingleChoiceItems(@ArrayRes int resid, int currentIndex, DialogInterface.OnClickListener listener) {
        Resources res = mContext.getResources();

        // set view
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 24dp left and right and 12dp top and bottom, converted to pixels for this
        // device.
        int h24 = (int)Util.dpToPx(mContext,24);
        int h12 = (int)Util.dpToPx(mContext,12);
        layout.setPadding(h24, h12, h24, h12);

        for(int i=0; i<res.getStringArray(resid).length; i++) {
            // Final copies of the loop index and the dialog are captured so that each row's click
            // handler reports its own position.
            final int v = i;
            final AlertDialog dialog = mDialog;
            TextView tv = new TextView(mContext);
            tv.setHeight(res.getDimensionPixelSize(R.dimen.dry_milk_sort_list_height));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setClickable(true);
            tv.setText(res.getStringArray(resid)[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.text_size_subhead));
            if(currentIndex == i) {
                tv.setTextColor(res.getColor(R.color.primary));
            }
            else {
                tv.setTextColor(res.getColor(R.color.text_hint_dark));
            }
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click does not close the dialog, so the listener must dismiss it if it
                    // should close. Without a listener the click does nothing.
                    if(listener != null) {
                        listener.onClick(dialog, v);
                    }
                }
            });
            layout.addView(tv);
        }

        mDialog.setView(layout);
    }

    public void show() {
        mDialog.show();
    }
}
