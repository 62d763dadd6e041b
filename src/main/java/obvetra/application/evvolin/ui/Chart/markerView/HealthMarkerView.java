/*
 * Draws a chart highlight marker as a white speech bubble with a gray border, holding a bold black
 * y-value line above a smaller gray x-value line. A triangle anchor on one side points at the
 * highlighted point. refreshContent formats both strings through the optional axis formatters,
 * measures them and resizes the view to fit. draw then reads those strings and the measured y-text
 * height to lay out the box, text and anchor. The pixel sizes it uses are computed once by init,
 * which both constructors call.
 */
package obvetra.application.evvolin.ui.Chart.markerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import obvetra.application.evvolin.R;

public class HealthMarkerView extends MarkerView {
    private IAxisValueFormatter xAxisValueFormatter;
    private IAxisValueFormatter yAxisValueFormatter;

    /**
     * Pixel sizes converted from dp in init; each is truncated to a whole pixel, the float text
     * sizes included.
     */
    private float X_TEXT_SIZE;
    private float Y_TEXT_SIZE;
    private int LEFT_RIGHT_MARGIN;
    private int TOP_BOTTOM_MARGIN;
    private int MIDDLE_MARGIN;
    private int ANCHOR_DISTANCE;
    private int ROUND_RADIUS;       // 둥그러운 모서리 반경
    private int LINE_WIDTH;        // 외곽선 두깨
    private int DEFAULT_WIDTH;
    private int DEFAULT_HEIGHT;

    /**
     * Written by refreshContent and read by draw, so draw shows whatever the latest refreshContent
     * stored.
     */
    private String mXString;
    private String mYString;
    private int mYStringHeight;
    private int mXStringheight;
    private int mWidth;
    private int mHeight;

    /**
     * With no y formatter the y string is always empty, so only the x line carries text.
     */
    public HealthMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter) {
        super(context, R.layout.ui_markerview_health);
        this.xAxisValueFormatter = xAxisValueFormatter;
        this.yAxisValueFormatter = null;
        init(context);
    }

    /**
     * Converts dp to pixels for the current screen density; for example, at density 1.5, 5 dp
     * gives 7.5 and the cast truncates it to 7.
     */
    private void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        X_TEXT_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        Y_TEXT_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, metrics);
        LEFT_RIGHT_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        TOP_BOTTOM_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
        MIDDLE_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        ANCHOR_DISTANCE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        ROUND_RADIUS = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, metrics);
        LINE_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        DEFAULT_WIDTH = 210;
        DEFAULT_HEIGHT = 45;
    }

    public HealthMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter,
                            IAxisValueFormatter yAxisValueFormatter) {
        super(context, R.layout.ui_markerview_health);
        this.xAxisValueFormatter = xAxisValueFormatter;
        this.yAxisValueFormatter = yAxisValueFormatter;
        init(context);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // 표시할 X축 / Y축 문자열을 구함
        if (xAxisValueFormatter != null) {
            // The formatter gets a null axis, so it must not depend on one.
            mXString = this.xAxisValueFormatter.getFormattedValue(e.getX(), null);
        } else {
            // An empty string keeps getTextBounds valid and measures as a zero-size box.
            mXString = "";
        }
        if (yAxisValueFormatter != null) {
            mYString = this.yAxisValueFormatter.getFormattedValue(e.getY(), null);
        } else {
            mYString = "";
        }

        // 테두리 두께 / 문자열의 폭, 높이에 맞춰 MarkerView의 폭 / 높이를 변경
        Paint paint = new Paint();
        Rect boundForX = new Rect();
        Rect boundForY = new Rect();

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(X_TEXT_SIZE);
        // Measures with the same size and typeface that draw uses for this line, so the box fits
        // the drawn text.
        paint.getTextBounds(mXString, 0, mXString.length(), boundForX);

        paint.setTextSize(Y_TEXT_SIZE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.getTextBounds(mYString, 0, mYString.length(), boundForY);

        // For example, y text 60 px wide and 26 tall, x text 80 by 20, side margin 10, top/bottom
        // 12, middle 8: width 80+20=100, height 26+20+24+8=78.
        mWidth = Math.max(boundForY.width(), boundForX.width()) + LEFT_RIGHT_MARGIN * 2;
        mHeight = boundForY.height() + boundForX.height() + TOP_BOTTOM_MARGIN * 2 + MIDDLE_MARGIN;
        mXStringheight = boundForX.height();
        mYStringHeight = boundForY.height();

        ViewGroup.LayoutParams params = getLayoutParams();
        // The extra ANCHOR_DISTANCE reserves room for the triangle, on whichever side draw puts
        // it.
        params.width = mWidth + ANCHOR_DISTANCE;
        params.height = mHeight;
        setLayoutParams(params);

        // Called last so the base view measures itself against the layout params just set.
        super.refreshContent(e, highlight);
    }

    /**
     * Integer division happens before the float conversion; a height of 78 gives an offset of -39,
     * so the point sits at mid-height.
     */
    @Override
    public MPPointF getOffset() {
        // 말풍선이 요청한 점을 기준으로 세로 중앙에 오도록 offset을 줌
        return new MPPointF(0f, -getHeight() / 2);
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        // 말풍선 위치를 미리 계산한 후 이동
        MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);
        boolean anchorOnLeft= true;
        // A negative x offset from the base class means the bubble was shifted left. It is then
        // placed wholly left of the point, with the anchor on its right edge.
        if(offset.x < 0) {
            anchorOnLeft = false;
            offset.x = -getWidth();
        }

        // Saved and restored so the translation does not affect later drawing on the chart canvas.
        int saveId = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);

        // 사각형(말풍선) 광곽 그리기
        Paint paintRect = new Paint();
        paintRect.setStyle(Paint.Style.FILL);
        paintRect.setColor(Color.WHITE);
        paintRect.setAntiAlias(true);           // 곡선 부분이 깨지지 않도록

        RectF rect;
        if(anchorOnLeft) {
            // Leaves an ANCHOR_DISTANCE strip free on the anchor side for the triangle.
            rect = new RectF(ANCHOR_DISTANCE, 0, getWidth(), getHeight());
        } else {
            rect = new RectF(0, 0, getWidth() - ANCHOR_DISTANCE, getHeight());
        }
        canvas.drawRoundRect(rect, ROUND_RADIUS, ROUND_RADIUS, paintRect);


        // 사각형(말풍선) 테두리선
        Paint paintLine = new Paint();
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setColor(Color.GRAY);
        paintLine.setStrokeWidth(LINE_WIDTH);
        // Stroked after the fill so the gray border stays on top of the white box.
        canvas.drawRoundRect(rect, ROUND_RADIUS, ROUND_RADIUS, paintLine);

         // 문자열 그리기
        // 문자열의 두 문자열의 centering을 고려한 Y 위치를 구함
        //    기준점:위쪽 마진~문자열~중간 마진~아래쪽 문자열~아래쪽 마진 -> 기준점:위쪽 마진~아래쪽문자열 ~ 아래쪽 마진
        int textmarginHeight = getHeight() - TOP_BOTTOM_MARGIN + MIDDLE_MARGIN;
        float baseY = textmarginHeight / 2;

        Paint TempPaint = new Paint();
        TempPaint.setTextSize(Y_TEXT_SIZE);
        TempPaint.setTypeface(Typeface.DEFAULT_BOLD);
        TempPaint.setColor(Color.BLACK);
        TempPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mYString, rect.left + LEFT_RIGHT_MARGIN, baseY, TempPaint);

        TempPaint.setTextSize(X_TEXT_SIZE);
        TempPaint.setTypeface(Typeface.DEFAULT);
        TempPaint.setColor(Color.GRAY);
        TempPaint.setTextAlign(Paint.Align.LEFT);
        // The x line's baseline sits below the y baseline by the y text height plus the middle
        // margin.
        canvas.drawText(mXString, rect.left + LEFT_RIGHT_MARGIN, baseY + mYStringHeight + MIDDLE_MARGIN, TempPaint);

        // 삼각형(말풍선 앵커) 그리기
        if(anchorOnLeft) {
            // The tip is inset by the line width from the left edge; the base lies just inside the
            // box's left border.
            float x = LINE_WIDTH;
            Path path = new Path();
            path.moveTo(x, baseY);
            // The base runs from half an anchor distance above baseY to a full one below it, so
            // the triangle is not symmetric.
            path.lineTo(x + ANCHOR_DISTANCE, baseY - ANCHOR_DISTANCE /2);
            path.lineTo(x + ANCHOR_DISTANCE, baseY + ANCHOR_DISTANCE);
            path.close();
            // The white fill is drawn after the box border and covers it where the triangle joins
            // the box.
            canvas.drawPath(path, paintRect);

            // 삼각형 테두리 선
            canvas.drawLine(x, baseY, x + ANCHOR_DISTANCE - 1, baseY - ANCHOR_DISTANCE /2, paintLine);
            canvas.drawLine(x, baseY, x + ANCHOR_DISTANCE - 1,baseY + ANCHOR_DISTANCE, paintLine);

        } else {
            // Mirrors the left case: rect.width() equals getWidth() minus ANCHOR_DISTANCE, so the
            // tip lands near the right edge.
            float x = rect.width() - LINE_WIDTH;
            Path path = new Path();
            path.moveTo(x + ANCHOR_DISTANCE, baseY);
            path.lineTo(x, baseY - ANCHOR_DISTANCE / 2);
            path.lineTo(x, baseY + ANCHOR_DISTANCE);
            path.close();
            canvas.drawPath(path, paintRect);

            // 삼각형 테두리 선
            canvas.drawLine(x, baseY - ANCHOR_DISTANCE / 2, x + ANCHOR_DISTANCE - 1, baseY, paintLine);
            canvas.drawLine(x, baseY + ANCHOR_DISTANCE, x + ANCHOR_DISTANCE - 1, baseY, paintLine);
        }


        canvas.restoreToCount(saveId);
    }
}
