/*
 * Draws one day as a vertical bar whose height between two 20 px margins spans 1440 minute units.
 * It paints a background rectangle, then one colored band per WeeklyChartEntry, then poo icons on
 * top for each WeeklyChartPooEntry. setDataSet resets state through init, copies the given set's
 * millis, title and list reference into a fresh WeeklyChartEntrySet, and snapshots the poo entries
 * into mPooList. onDraw then reads only mSet and mPooList.
 */
package obvetra.application.evvolin.ui.Chart;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;

public class WeeklyBar extends View
{
    private static final int DEFAULT_TOP_BOTTOM_MARGIN = 20;

    public static final float UNIT = 24*60; //1440

    WeeklyChartEntrySet mSet;
    List<WeeklyChartPooEntry> mPooList;

    private int mBackgroundColor = 0xFF888888;
    private int mDefaultPooResId = R.drawable.ic_poo_0;

    public WeeklyBar(Context context)
    {
        super(context);
        init();
    }

    public WeeklyBar(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public WeeklyBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WeeklyBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * This does not call super, so the View's own background is left alone. The color is painted
     * only by onDraw, inside the margins.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        mBackgroundColor = color;
    }


    /**
     * Replaces both fields with empty ones. setDataSet and WeeklyChart.init use this to clear a
     * bar.
     */
    public void init()
    {
        mSet = new WeeklyChartEntrySet(System.currentTimeMillis(), "", null);
        mPooList = new ArrayList<WeeklyChartPooEntry>();
    }

    public void setDataSet(WeeklyChartEntrySet aSet)
    {
        init();
        if(aSet == null) return;
        mSet.millis = aSet.millis;
        mSet.title = aSet.title;
        mSet.list = aSet.list;

        popPooList(mSet.list);
    }

    private void popPooList(List<WeeklyChartEntry> aList)
    {
        if(aList == null || aList.size() <= 0) return;

        for(WeeklyChartEntry entry : aList)
        {
            if(entry instanceof WeeklyChartPooEntry)
            {
                // Each poo entry is copied, so later edits to the caller's entries do not move the
                // icons. Band colors and positions still come from the shared list.
                mPooList.add(new WeeklyChartPooEntry((WeeklyChartPooEntry) entry));
            }
        }
    }

    /**
     getHeight()에서 위아래 여백을 뺀 높이가 1440을 의미하게 된다.
     1440은 24시간을 min으로 표현한 값이다.
     **/
    @Override
    protected void onDraw(Canvas c)
    {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);

        int topMargin = DEFAULT_TOP_BOTTOM_MARGIN;
        int bottomMargin = DEFAULT_TOP_BOTTOM_MARGIN;

        float   w = getWidth() - 1;
        float   h = getHeight() - (topMargin + bottomMargin);
        // Pixels per minute unit. A 1480 px tall view gives h = 1440 and d = 1, so an entry with y
        // 360 and height 60 fills rows 380 to 440.
        float   d = h/UNIT;

        p.setColor(mBackgroundColor);
        c.drawRect(0, (float)(topMargin), w, h + topMargin, p);

        List<WeeklyChartEntry>  list = mSet.list;
        int cnt = list == null ? 0 : list.size();
        for(int i=0; i<cnt; i++)
        {
            WeeklyChartEntry entry = list.get(i);

            p.setColor(entry.color);
            c.drawRect(0, entry.y*d + topMargin, w, (entry.y + entry.height)*d + topMargin, p);
        }

        //===========================
        //그린 뒤에 따로 더 작업해주는 poo아이콘
        int pooCnt = mPooList == null ? 0 : mPooList.size();
        if(pooCnt > 0)
        {
            Bitmap nullPoo = BitmapFactory.decodeResource(getResources(), mDefaultPooResId);
            Bitmap nullPooScale = Bitmap.createScaledBitmap(nullPoo, nullPoo.getWidth()/2, nullPoo.getHeight()/2, true);
            int pooWidth = nullPooScale.getWidth();
            int pooHeight = nullPooScale.getHeight();
            // Every icon is centered and sized using the default icon's half-size width and
            // height, even when a different resource is drawn.
            int pooLeft = (int)(w - pooWidth) / 2;
            int bottom = 0;

            for(int i=0; i<pooCnt; i++)
            {
                WeeklyChartPooEntry entry = mPooList.get(i);

                // Skips an icon whose y is not past y plus originHeight of the last drawn icon, so
                // overlapping events show one icon. Because bottom starts at 0, an entry at y 0 is
                // also skipped.
                if(entry.y <= bottom) continue;

                boolean isDefault = isDefaultPooImage(entry.pooResId);
                Bitmap  poo;
                Bitmap  pooScale;

                if(isDefault)
                {
                    poo = nullPoo;
                    pooScale = nullPooScale;
                }
                else
                {
                    poo = BitmapFactory.decodeResource(getResources(), entry.pooResId);
                    pooScale = Bitmap.createScaledBitmap(poo, poo.getWidth()/2, poo.getHeight()/2, true);
                }

                int pooTop = (int) (entry.y * d - pooHeight / 2 + topMargin);
                // Keeps the icon inside the view. An entry near minute 0 would otherwise start
                // above the top edge, and one near 1440 would run past the bottom.
                if (pooTop < 0) pooTop = 0;
                if (pooTop + pooHeight > getHeight()) pooTop = getHeight() - pooHeight;
                c.drawBitmap(pooScale, pooLeft, pooTop, null);

                bottom = entry.y + entry.originHeight;

                // Each per-entry bitmap is freed right after it is drawn. The shared default pair
                // is freed once, after the loop.
                if(!isDefault)
                {
                    poo.recycle();
                    pooScale.recycle();
                }
            }

            nullPoo.recycle();
            nullPooScale.recycle();
        }
    }

    /**
     * A resource id of 0 also falls back to the default icon.
     */
    private boolean isDefaultPooImage(int resId)
    {
        return resId == mDefaultPooResId || resId == 0;
    }
}
