/*
 * Lays out seven WeeklyBar views side by side inside an inflated chartLayout, then draws the
 * chart's own labels over them: hours down the right side and day titles under the bars. All
 * settings and data live in the inner Builder. setBuilder or refreshUI passes the Builder's entry
 * sets to the bars in list order, one per bar, and invalidates everything so that the bars and
 * labels redraw. Builder setters change nothing on screen until one of those two methods is
 * called.
 */
package obvetra.application.evvolin.ui.Chart;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;

public class WeeklyChart extends LinearLayout
{
    private static final int DEFAULT_DAY_COUNT = 7;
    private static final int DEFAULT_YAXIS_UNIT = 3;

    private static final int DEFAULT_TOP_BOTTOM_MARGIN = 10;
    private static final int DEFAULT_LABEL_MARGIN = 6;

    private static final float DEFAULT_TEXT_SIZE = 13f;
    private static final int DEFAULT_TEXT_COLOR = 0xFF000000;
    private static final int DEFAULT_LINE_COLOR = 0xFF888888;
    private static final float DEFAULT_LINE_WIDTH = 1f;
    private static final int DEFAULT_WEEKBAR_BACKGROUND_COLOR = 0xFFCCCCCC;
    private static final  float DEFAULT_BAR_MARGIN = DEFAULT_LINE_WIDTH * 12f;

    private Builder mBuilder;
    private Context mCtx;

    private LinearLayout mChartLayout;

    public WeeklyChart(Context context)
    {
        super(context);
        initView(context);
    }

    public WeeklyChart(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public WeeklyChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WeeklyChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context ctx)
    {
        mCtx = ctx;

        LayoutInflater inflater = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_weeklychart, this, true);

        // A ViewGroup skips onDraw by default. Without this call the hour and day labels would
        // never be drawn.
        setWillNotDraw(false);

        mChartLayout = (LinearLayout)findViewById(R.id.chartLayout);

        mBuilder = new Builder(mCtx);
        // A default Builder is created first because bar margins and background color are read
        // from it here.
        for(int i=0; i<DEFAULT_DAY_COUNT; i++)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

            // Outer edges get the full 12 px bar margin and inner edges get half of it, 6 px. This
            // makes every gap between neighbouring bars 12 px as well.
            if(i == 0) params.leftMargin = (int)mBuilder.mBarMargin;
            else params.leftMargin = (int)mBuilder.mBarMargin / 2;

            if(i == DEFAULT_DAY_COUNT-1) params.rightMargin = (int)mBuilder.mBarMargin;
            else params.rightMargin = (int)mBuilder.mBarMargin / 2;

            WeeklyBar   weeklyBar = new WeeklyBar(mCtx);
            weeklyBar.setLayoutParams(params);
            weeklyBar.setBackgroundColor(mBuilder.mWeekBarBackgroundColor);
            mChartLayout.addView(weeklyBar);
        }
    }

    /**
     * Clears every bar's data without touching the Builder. The bars repaint only when they are
     * next invalidated.
     */
    public void init()
    {
        for(int i=0; i<DEFAULT_DAY_COUNT; i++)
        {
            WeeklyBar bar = (WeeklyBar) mChartLayout.getChildAt(i);
            bar.init();
        }
    }

    public void setBuilder(Builder aBuilder)
    {
        mBuilder = aBuilder;
        refreshUI();
    }

    public void refreshUI()
    {
        refreshChartLayout();

        invalidate();

        int childCount = mChartLayout.getChildCount();
        for(int i=0; i<childCount; i++)
        {
            mChartLayout.getChildAt(i).invalidate();
        }
    }

    private void refreshChartLayout()
    {
        for(int i=0; i<DEFAULT_DAY_COUNT; i++)
        {
            WeeklyBar bar = (WeeklyBar) mChartLayout.getChildAt(i);

            // Bar i shows mChartDatas.get(i). A missing index or a null list gives an empty bar,
            // and sets past the seventh are never shown.
            bar.setDataSet(mBuilder.mChartDatas == null || mBuilder.mChartDatas.size() <= i ? null : mBuilder.mChartDatas.get(i));
            bar.setBackgroundColor(mBuilder.mWeekBarBackgroundColor);
        }
    }

    /**
     * Returns the chart's current Builder and creates a fresh one only when none is held. Builder
     * is an inner class, so each instance is tied to a chart.
     */
    public Builder getBuilder(Context context)
    {
        if(mBuilder != null) return mBuilder;
        return new Builder(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        drawGuildline(canvas);
    }

    private void drawGuildline(Canvas canvas)
    {
        final int horRepeatCount = 24;

        Paint p = new Paint();
        p.setStrokeWidth(mBuilder.mLineWidth);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(mBuilder.mLineColor);

        Paint pText = new Paint();
        pText.setTextSize(mBuilder.mTextSize);
        pText.setColor(mBuilder.mTextColor);
        pText.setTextAlign(Paint.Align.CENTER);

        Rect rect = new Rect();
        mChartLayout.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(mChartLayout, rect);

        int left = rect.left - 1;
        // The 10 px inset makes the labelled span 20 px shorter than the layout. The extra 1 px
        // widens the rectangle by one pixel on each side.
        int top = rect.top - 1 + DEFAULT_TOP_BOTTOM_MARGIN;
        int right = rect.right + 1;
        int bottom = rect.bottom + 1 - DEFAULT_TOP_BOTTOM_MARGIN;

        // There are 24 hour rows, so a span of 480 px gives 20 px per hour.
        float barHeight = (bottom - top) / (float)horRepeatCount;

        //time axis-------------------------------
        float textSizeAtLineCenter = pText.measureText("00");
        // Holds the text height, descent minus ascent. Adding half of it to the baseline centers
        // each label vertically on its line.
        float textW = pText.descent() - pText.ascent();

        // The x is the center of a centered label, so the label's left edge starts mLabelMargin
        // after the layout's right edge.
        float pointX = right + mBuilder.mLabelMargin + textSizeAtLineCenter/2;
        float pointY = top;
        // A label is drawn only when i reaches the next multiple of mTimeInterval. With the
        // default of 3, the labels 00, 03, up to 24 go on nine lines.
        for(int i=0, time = 0; i<=horRepeatCount; i++, pointY+=barHeight)
        {
            if(i == time)
            {
                canvas.drawText(String.format("%02d", i), pointX, pointY + textW / 2, pText);
                time += mBuilder.mTimeInterval;
            }
        }

        //day axis------------------------------
        pointX = left;
        pointY = bottom;
        // A null mChartDatas draws no day titles.
        int foreachCount = mBuilder.mChartDatas == null ? 0 : Math.min(DEFAULT_DAY_COUNT, mBuilder.mChartDatas.size());
        for(int i=0; i<foreachCount; i++)
        {
            String  title = mBuilder.mChartDatas.get(i).title;

            // Each title is centered in one seventh of the width, matching the seven equal-weight
            // bars. For example, 700 px gives columns centered at 50, 150 and so on.
            float   midX = ((right - left) / (float)DEFAULT_DAY_COUNT);
            float   x = pointX + midX/2;
            canvas.drawText(title, x, pointY + mBuilder.mLabelMargin + textW, pText);

            pointX += midX;
        }
    }

    /**
     * Holds every setting and the per-day data that the chart reads at refresh and draw time.
     * Setters return this for chaining, and the order of mChartDatas decides which bar shows which
     * day.
     */
    public class Builder
    {
        private List<WeeklyChartEntrySet> mChartDatas;
        final Context context;

        float mTextSize;
        int mTextColor;
        int mLineColor;
        float mLineWidth;
        float mBarMargin;
        float mLabelMargin;

        long    mTimeMillis;
        int     mTimeInterval;

        int     mWeekBarBackgroundColor;

        public Builder(Context context)
        {
            this.context = context;
            mChartDatas = new ArrayList<>();

            mTimeMillis = System.currentTimeMillis();
            mTimeInterval = DEFAULT_YAXIS_UNIT;

            // Converts 13 dp to pixels for the current screen and truncates the result to a whole
            // pixel.
            mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE, context.getResources().getDisplayMetrics());
            mTextColor = DEFAULT_TEXT_COLOR;
            mLineColor = DEFAULT_LINE_COLOR;
            mLineWidth = DEFAULT_LINE_WIDTH;
            mWeekBarBackgroundColor = DEFAULT_WEEKBAR_BACKGROUND_COLOR;
            mBarMargin = DEFAULT_BAR_MARGIN;
            mLabelMargin = DEFAULT_LABEL_MARGIN;
        }

        public Builder setTimeMillis(long aTimeMillis)
        {
            mTimeMillis = aTimeMillis;
            return this;
        }

        public Builder setTextSize(float aTextSize)
        {
            mTextSize = aTextSize;
            return this;
        }

        public Builder setTextColor(int aTextColor)
        {
            mTextColor = aTextColor;
            return this;
        }

        public Builder setLineColor(int aLineColor)
        {
            mLineColor = aLineColor;
            return this;
        }

        public Builder setWeekBarBackgroundColor(int aWeekBarBackgroundColor)
        {
            mWeekBarBackgroundColor = aWeekBarBackgroundColor;
            return this;
        }

        public Builder setLineWidth(float aLineWidth)
        {
            mLineWidth = aLineWidth;
            return this;
        }

        /**
         * Stores the caller's list itself, so later changes to it appear on the next refresh.
         * refreshUI and onDraw treat null as no data, while clearEntrySets and addEntrySet iterate
         * over it and need it to be non-null.
         */
        public Builder setEntrySets(List<WeeklyChartEntrySet> aDataList)
        {
            mChartDatas = aDataList;
            return this;
        }

        /**
         * Keeps every set and title but drops its entries, so after a refresh the day titles still
         * draw over empty bars. Bars keep their old list until refreshUI runs.
         */
        public Builder clearEntrySets()
        {
            for(WeeklyChartEntrySet entrySet : mChartDatas)
            {
                entrySet.list = null;
            }
            return this;
        }

        public Builder addEntrySet(long aDayMillis, List<WeeklyChartEntry> aList)
        {
            // The title comes from the day's millis through EvvoLinUtils.getDayStringLong.
            return addEntrySet(aDayMillis, EvvoLinUtils.getDayStringLong(context, aDayMillis), aList);
        }

        public Builder addEntrySet(long aDayMillis, String aTitle, List<WeeklyChartEntry> aList)
        {
            // Sets are matched by exact millis, so a day must always be passed as the same
            // instant. If several sets match, the last one is updated; otherwise a new set is
            // appended, which fixes its bar position.
            WeeklyChartEntrySet existed = null;
            for(WeeklyChartEntrySet set : mChartDatas)
            {
                if(set.millis == aDayMillis) existed = set;
            }

            if(existed != null)
            {
                existed.list = aList;
                existed.title = aTitle;
            }
            else
            {
                WeeklyChartEntrySet newEntry = new WeeklyChartEntrySet(aDayMillis, aTitle, aList);
                mChartDatas.add(newEntry);
            }

            return this;
        }
    }
}
