package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Part of the RapidFloatingActionButton stand-in (a floating menu library not served here): the
 * round button, drawn in code in the theme's accent colour with a plus that turns into a cross
 * while the menu is open. RapidFloatingActionHelper makes a click toggle the menu.
 */
public class RapidFloatingActionButton extends View {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mButtonColor = Color.rgb(33, 150, 243);
    private boolean mExpanded = false;

    public RapidFloatingActionButton(Context context) {
        super(context);
        init();
    }

    /**
     * Only View reads attrs here; the library's own button attributes, such as its size and
     * colours, are ignored.
     */
    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        TypedValue value = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            mButtonColor = value.data;
        }
        setClickable(true);
    }

    void setExpanded(boolean expanded) {
        mExpanded = expanded;
        invalidate();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(dp(56), widthMeasureSpec), resolveSize(dp(56), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mButtonColor);
        canvas.drawCircle(cx, cy, radius, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(dp(2));
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        int saveId = canvas.save();
        canvas.rotate(mExpanded ? 45f : 0f, cx, cy);
        float arm = radius * 0.4f;
        canvas.drawLine(cx - arm, cy, cx + arm, cy, mPaint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, mPaint);
        canvas.restoreToCount(saveId);
    }
}
