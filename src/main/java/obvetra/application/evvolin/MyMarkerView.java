/*
 * Popup marker for MPAndroidChart charts, drawn above the highlighted entry. On each highlight it
 * shows the x value through an optional formatter, hiding that line when the formatter returns
 * empty text. The y line shows a candle's high, a stacked bar's highlighted segment, or the
 * entry's y value, formatted by the optional y formatter or as a whole number with separators. The
 * marker's background tint can be set separately.
 */
package obvetra.application.evvolin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * Custom implementation of the MarkerView.
 */
@SuppressLint("ViewConstructor")
public class MyMarkerView extends MarkerView {

    private IAxisValueFormatter xAxisValueFormatter;
    /**
     * When null, y values are shown with zero decimals and a thousands separator instead of
     * formatted text.
     */
    private IAxisValueFormatter yAxisValueFormatter;

    private TextView tvXAxisValue;
    private TextView tvContent;
    private ViewGroup backgroundLayout;

    /**
     * Constructor. Sets up the MarkerView with a custom layout resource.
     *
     * @param context
     * @param xAxisValueFormatter the formatter used for formatting the x-axis value
     */
    public MyMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter) {
        super(context, R.layout.custom_marker_view);

        tvXAxisValue = (TextView) findViewById(R.id.tvXAxisValue);
        tvContent = (TextView) findViewById(R.id.tvContent);
        backgroundLayout = (ViewGroup) findViewById(R.id.background_layout);

        this.xAxisValueFormatter = xAxisValueFormatter;
        this.yAxisValueFormatter = null;
    }

    public MyMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter, IAxisValueFormatter yAxisValueFormatter) {
        super(context, R.layout.custom_marker_view);

        tvXAxisValue = (TextView) findViewById(R.id.tvXAxisValue);
        tvContent = (TextView) findViewById(R.id.tvContent);
        backgroundLayout = (ViewGroup) findViewById(R.id.background_layout);

        this.xAxisValueFormatter = xAxisValueFormatter;
        this.yAxisValueFormatter = yAxisValueFormatter;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        Log.d(this.getClass().getSimpleName(), "entry=" + e + ", highlight=" + highlight);

        // Without an x formatter the x line keeps whatever visibility and text it already has.
        if (xAxisValueFormatter != null) {
            String xText = xAxisValueFormatter.getFormattedValue(e.getX(), null);
            if (TextUtils.isEmpty(xText)) {
                tvXAxisValue.setVisibility(View.GONE);
            } else {
                tvXAxisValue.setVisibility(View.VISIBLE);
                tvXAxisValue.setText(xText);
            }
        }

        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            // Candles show only their high value.
            tvContent.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
        } else if (e instanceof BarEntry) {
            BarEntry be = (BarEntry) e;

            if (be.getYVals() != null) {
                if (yAxisValueFormatter == null) {
                    tvContent.setText("" + Utils.formatNumber(be.getY(), 0, true));
                } else {
                    // The highlight's stack index picks the segment: for yVals {2, 5, 3} and stack
                    // index 1 the formatter receives 5. Without a y formatter the bar's getY is
                    // shown, which for a stacked entry is its total.
                    int stacksIndex = highlight.getStackIndex();
                    String yText = yAxisValueFormatter.getFormattedValue(be.getYVals()[stacksIndex], null);
                    tvContent.setText(yText);
                }
            } else {
                tvContent.setText("" + Utils.formatNumber(be.getY(), 0, true));
            }
        } else {
            if (yAxisValueFormatter == null) {
                tvContent.setText("" + Utils.formatNumber(e.getY(), 0, true));
            } else {
                String yText = yAxisValueFormatter.getFormattedValue(e.getY(), null);
                tvContent.setText(yText);
            }
        }

        // Called after the text is set, so the base class measures and lays out the marker with
        // the new content.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the marker horizontally on the point and puts its bottom edge there: width 120
        // and height 60 give an offset of (-60, -60).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    public void setTintColor(int color) {
        // Below Lollipop the call does nothing, so the layout's own background colour stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //TODO: find method to Set backgroundTint list for API before LOLLIPOP.
            // Pressed and default states map to the same colour, so the tint does not change on
            // touch.
            backgroundLayout.setBackgroundTintList(new ColorStateList(
                    new int[][]{
                            new int[]{ android.R.attr.state_pressed}, new int[]{}
                    },
                    new int[]{
                            color, color
                    }
            ));
        }
    }
}
