// Stand-in for MPAndroidChart's Chart (a chart view library not served here); see the class comment.
package com.github.mikephil.charting.charts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for MPAndroidChart's Chart (a chart view library not served here): the base of the
 * stand-in chart views. A plain View that keeps the data, description, legend, x axis, marker and
 * listener given to it, draws the data plainly (subclasses draw the data itself) and saves itself
 * as a PNG. Sizes given in dp by the app are turned into pixels when drawn.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    private static final String TAG = "Chart";

    protected T mData;
    protected Description mDescription = new Description();
    protected Legend mLegend = new Legend();
    protected XAxis mXAxis = new XAxis();
    protected MarkerView mMarker;
    protected boolean mDrawMarkers = true;
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightPerTapEnabled = true;
    protected OnChartValueSelectedListener mSelectionListener;
    /** The value selected by a tap and its entry, or null. */
    protected Highlight mHighlight;
    protected Entry mHighlightEntry;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private float mExtraLeft;
    private float mExtraTop;
    private float mExtraRight;
    private float mExtraBottom;

    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float mDensity;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mDensity = getResources().getDisplayMetrics().density;
    }

    /** Works out the axes' ranges from the data. */
    protected abstract void calcMinMax();

    /**
     * Draws everything but the no-data text, legend and description, which take bottomStrip pixels
     * along the bottom.
     */
    protected abstract void drawChart(Canvas canvas, float bottomStrip);

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mHighlightEntry = null;
        if (mData != null) {
            calcMinMax();
        }
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        mHighlight = null;
        mHighlightEntry = null;
        invalidate();
    }

    public boolean isEmpty() {
        return mData == null || mData.getEntryCount() <= 0;
    }

    public void notifyDataSetChanged() {
        if (mData != null) {
            calcMinMax();
        }
    }

    /** The stand-in moves its view at once, so nothing is ever waiting to be dropped. */
    public void clearAllViewportJobs() {
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** Null clears the selection; otherwise the first highlight is selected. */
    public void highlightValues(Highlight[] highs) {
        if (highs == null || highs.length == 0) {
            mHighlight = null;
            mHighlightEntry = null;
        } else {
            mHighlight = highs[0];
            mHighlightEntry = getEntryForHighlight(mHighlight);
        }
        invalidate();
    }

    /** The entry a highlight points at; charts that select nothing return null. */
    protected Entry getEntryForHighlight(Highlight highlight) {
        return null;
    }

    /** Offsets in dp added around the chart's content; negative values enlarge it. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
    }

    /** The stand-in does not animate: the chart is drawn at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateX(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    protected float dp(float value) {
        return value * mDensity;
    }

    /** The area left for the data once the given room for labels and the extra offsets are taken. */
    protected RectF getContentRect(float left, float top, float right, float bottom) {
        return new RectF(left + dp(mExtraLeft), top + dp(mExtraTop),
                getWidth() - right - dp(mExtraRight), getHeight() - bottom - dp(mExtraBottom));
    }

    /** Height of the strip along the bottom for the legend and description. */
    protected float getBottomStripHeight() {
        boolean legend = mLegend.isEnabled() && mData != null && mData.getDataSetCount() > 0;
        boolean description = mDescription != null && mDescription.isEnabled() && mDescription.getText() != null
                && mDescription.getText().length() > 0;
        if (!legend && !description) {
            return 0f;
        }
        float size = Math.max(mLegend.getTextSize(), mLegend.getFormSize());
        if (description) {
            size = Math.max(size, mDescription.getTextSize());
        }
        return dp(size) + dp(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            if (mNoDataText != null && mNoDataText.length() > 0) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mNoDataTextColor);
                mPaint.setTextSize(dp(12));
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
                mPaint.setTextAlign(Paint.Align.LEFT);
            }
            return;
        }
        drawChart(canvas, getBottomStripHeight());
        drawLegend(canvas);
        drawDescription(canvas);
    }

    /** One colour form and label per data set (per stack label for stacked bars), left to right. */
    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled()) {
            return;
        }
        float formSize = dp(mLegend.getFormSize());
        float baseY = getHeight() - dp(4);
        float x = dp(4);
        mPaint.setTextSize(dp(mLegend.getTextSize()));
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            String[] stackLabels = set instanceof IBarDataSet ? ((IBarDataSet) set).getStackLabels() : null;
            if (stackLabels != null) {
                for (int k = 0; k < stackLabels.length; k++) {
                    x = drawLegendEntry(canvas, x, baseY, formSize, set.getColor(k), stackLabels[k]);
                }
            } else if (set.getLabel() != null && set.getLabel().length() > 0) {
                x = drawLegendEntry(canvas, x, baseY, formSize, set.getColor(), set.getLabel());
            }
        }
    }

    private float drawLegendEntry(Canvas canvas, float x, float baseY, float formSize, int color, String label) {
        mPaint.setColor(color);
        if (mLegend.getForm() == Legend.LegendForm.LINE) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(2));
            canvas.drawLine(x, baseY - formSize / 2f, x + formSize, baseY - formSize / 2f, mPaint);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, baseY - formSize, x + formSize, baseY, mPaint);
        }
        x += formSize + dp(mLegend.getFormToTextSpace());
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mLegend.getTextColor());
        canvas.drawText(label, x, baseY, mPaint);
        return x + mPaint.measureText(label) + dp(mLegend.getXEntrySpace());
    }

    private void drawDescription(Canvas canvas) {
        if (mDescription == null || !mDescription.isEnabled() || mDescription.getText() == null) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDescription.getTextColor());
        mPaint.setTextSize(dp(mDescription.getTextSize()));
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription.getText(), getWidth() - dp(4), getHeight() - dp(4), mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    /** The view drawn on its background, or white where it has none. */
    private Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = getBackground();
        if (background == null) {
            canvas.drawColor(Color.WHITE);
        }
        draw(canvas);
        return bitmap;
    }

    /**
     * Writes the chart as a PNG to [external storage]/[pathOnSD]/[title].png. True when the file
     * was written.
     */
    public boolean saveToPath(String title, String pathOnSD) {
        String path = Environment.getExternalStorageDirectory().getPath() + pathOnSD + "/" + title + ".png";
        FileOutputStream stream = null;
        try {
            Bitmap bitmap = getChartBitmap();
            stream = new FileOutputStream(path);
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Log.d(TAG, "saveToPath " + path + " : " + written);
            return written;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "saveToPath " + path + " failed", e);
            return false;
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Saves the chart as a PNG named fileName (".png" added when missing) in the gallery's DCIM
     * folder: through the media store from Android 10 on, before that as a file in
     * [external storage]/DCIM that is then added to the media store. True when both steps succeed.
     */
    public boolean saveToGallery(String fileName, int quality) {
        if (!fileName.endsWith(".png")) {
            fileName += ".png";
        }
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        OutputStream stream = null;
        try {
            Bitmap bitmap = getChartBitmap();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    Log.e(TAG, "saveToGallery: media store refused " + fileName);
                    return false;
                }
                stream = resolver.openOutputStream(uri);
                boolean written = stream != null && bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
                Log.d(TAG, "saveToGallery " + uri + " : " + written);
                return written;
            }
            File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "saveToGallery: cannot make " + dir);
                return false;
            }
            File file = new File(dir, fileName);
            stream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream)) {
                Log.e(TAG, "saveToGallery: cannot write " + file);
                return false;
            }
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.SIZE, file.length());
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.d(TAG, "saveToGallery " + file + " : " + uri);
            return uri != null;
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "saveToGallery " + fileName + " failed", e);
            return false;
        } finally {
            closeQuietly(stream);
        }
    }

    private static void closeQuietly(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
