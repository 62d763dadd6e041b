package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Stand-in for MPAndroidChart's LineChart (a chart view library not served here): draws each data
 * set as a line in its colour, with its fill (drawable or colour) and circles where enabled.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count <= 0) {
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    line.moveTo(getPixelX(e.getX()), getPixelY(e.getY()));
                } else {
                    line.lineTo(getPixelX(e.getX()), getPixelY(e.getY()));
                }
            }

            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                // The fill always closes down to the bottom of the content area in this stub,
                // unlike MPAndroidChart, whose default fill formatter fills to zero when the set
                // spans it and otherwise toward the axis minimum or maximum.
                fill.lineTo(getPixelX(set.getEntryForIndex(count - 1).getX()), mContent.bottom);
                fill.lineTo(getPixelX(set.getEntryForIndex(0).getX()), mContent.bottom);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    int saveId = canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds((int) mContent.left, (int) mContent.top, (int) mContent.right, (int) mContent.bottom);
                    drawable.draw(canvas);
                    canvas.restoreToCount(saveId);
                } else {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getFillColor());
                    canvas.drawPath(fill, mPaint);
                }
            }

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setPathEffect(set.getDashPathEffect());
            canvas.drawPath(line, mPaint);
            mPaint.setPathEffect(null);

            if (set.isDrawCirclesEnabled()) {
                // Dots are drawn solid in this stub, while MPAndroidChart by default leaves a hole
                // in the middle of each circle.
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getCircleColor());
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawCircle(getPixelX(e.getX()), getPixelY(e.getY()), dp(set.getCircleRadius()), mPaint);
                }
            }
        }
    }
}
