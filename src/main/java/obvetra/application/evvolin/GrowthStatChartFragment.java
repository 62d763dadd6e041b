/*
 * newInstance stores the page position and tab titles as arguments; onCreate reads them and
 * onCreateView builds the views and axes. The fetch starts from onActivityCreated when the page is
 * already visible, or from setUserVisibleHint when it becomes visible later, and runSync passes
 * the result to setStandardChart or setObesityChart. Both read standard rows from SQLite, build
 * line data sets, hand them to setChartData and write the text under the chart, or call showEmpty
 * when there is nothing of the baby to draw. mIsDoingSync and mIsLoaded, shared by these paths,
 * keep a page to one fetch per view.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * One page of the growth chart screen. The page position is also the chart type of
 * ActivityRecordSyncManager.runGrowthChartDataTask: 0 height, 1 weight, 2 head size, 3 obesity.
 *
 * Height, weight and head pages draw the baby's records by day of age over the standard
 * percentile curves of the baby's sex from GrowthStandardDBOpenHelper (boy curves when the sex is
 * not set). The obesity page draws the obesity degree of each day with both a height and a
 * weight: how far the weight lies above or below the standard weight for that height, in
 * percent. The standard weight for a height is the median weight at the age where the median
 * height equals it.
 *
 * The records are fetched when the page becomes the visible one, so only one fetch runs at a
 * time.
 */
public class GrowthStatChartFragment extends Fragment {
    private static final String TAG = "GrowthStatChartFragment";

    private static final String ARG_POSITION = "position";
    private static final String ARG_TAB_TYPES = "tab_types";

    static final int TYPE_HEIGHT = 0;
    static final int TYPE_WEIGHT = 1;
    static final int TYPE_HEAD = 2;
    static final int TYPE_OBESITY = 3;

    /**
     * Mean days of a month (365.25 / 12). It spaces the x-axis labels a month apart and turns a
     * day into months: day 365 gives 365 / 30.4375 = 11.99, shown as 12 months.
     */
    private static final float DAYS_OF_MONTH = 30.4375f;
    // Index of the median in the percentile column lists.
    private static final int MEDIAN_INDEX_WHO = 4;
    /**
     * Chosen over MEDIAN_INDEX_WHO when the column list has as many entries as the CN height
     * columns.
     */
    private static final int MEDIAN_INDEX_CN = 3;

    /**
     * Equal to the page position; it also picks the unit, the standard columns and which of the
     * two chart builders runs.
     */
    private int mChartType;
    private String[] mTabTypes;

    private View mRootView;
    private TextView mTvTitle;
    private TextView mTvResult;
    private TextView mTvEmptyData;
    private LineChart mLineChart;

    /**
     * True once the chart of the current view has been drawn, or when there was no baby to fetch
     * for; reset in onCreateView so a recreated view fetches again.
     */
    private boolean mIsLoaded = false;
    /**
     * True from the start of a fetch until its callback; cleared even when the fragment has been
     * detached by then, so later fetches are not blocked.
     */
    private boolean mIsDoingSync = false;

    public static Fragment newInstance(int pos, String[] tabs) {
        GrowthStatChartFragment fragment = new GrowthStatChartFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, pos);
        args.putStringArray(ARG_TAB_TYPES, tabs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance; mTabTypes must hold a title for index
        // mChartType.
        mChartType = getArguments().getInt(ARG_POSITION);
        mTabTypes = getArguments().getStringArray(ARG_TAB_TYPES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.growth_stat_chart_fragment, container, false);

        mTvTitle = (TextView) mRootView.findViewById(R.id.tvTitle);
        mTvResult = (TextView) mRootView.findViewById(R.id.tvResult);
        mTvEmptyData = (TextView) mRootView.findViewById(R.id.tvEmptyData);
        mLineChart = (LineChart) mRootView.findViewById(R.id.lineChartLayout);

        // The title joins the tab name, the unit of this page and the sex whose standard is drawn.
        mTvTitle.setText(getString(R.string.growth_chart_title, mTabTypes[mChartType], getUnitString(),
                getString(isGirl() ? R.string.tr_generic_girlBaby : R.string.tr_generic_boyBaby)));

        initLineChart();

        // A new view needs its chart drawn again.
        mIsLoaded = false;
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUserVisibleHint can be called before the view exists and then skips the fetch; this
        // catches the page that was already visible when created.
        if (getUserVisibleHint()) {
            runSync();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a page that is attached, has its view and has not been drawn yet fetches when it
        // turns visible; swiping back to a drawn page keeps its chart.
        if (isVisibleToUser && isAdded() && mRootView != null && !mIsLoaded) {
            runSync();
        }
    }

    private void runSync() {
        // A call during a running fetch is dropped; that fetch's callback draws the page.
        if (mIsDoingSync) {
            return;
        }
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        // Without a current baby no fetch runs: the builders get null, so the height, weight and
        // head pages show only the standard curves and the obesity page shows no data.
        if (babyId == null) {
            // Nothing to fetch: only the standard is drawn.
            Log.w(TAG, "runSync: no current baby");
            mIsLoaded = true;
            if (mChartType == TYPE_OBESITY) {
                setObesityChart(null);
            } else {
                setStandardChart(null);
            }
            return;
        }

        mIsDoingSync = true;
        ActivityRecordSyncManager.getInstance().runGrowthChartDataTask(getActivity(), babyId, mChartType,
                new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void done(ActivityRecordSyncManager.SyncResult syncResult, Object data) {
                        mIsDoingSync = false;
                        // A result arriving after the fragment left its activity is dropped, and
                        // mIsLoaded stays as it was, so the page can fetch again when next shown.
                        if (!isAdded() || mRootView == null) {
                            return;
                        }
                        mIsLoaded = true;

                        // The data is taken as a list of maps from day of age to record: index 0
                        // feeds the standard pages, indexes 1 and 2 the obesity page.
                        ArrayList<HashMap<Integer, GrowthChartDataResult>> maps =
                                (ArrayList<HashMap<Integer, GrowthChartDataResult>>) data;
                        if (mChartType == TYPE_OBESITY) {
                            setObesityChart(maps);
                        } else {
                            setStandardChart(maps);
                        }
                    }
                });
    }

    private boolean isGirl() {
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        // Only a gender of "F", in any case, counts as a girl; anything else, or no current baby,
        // uses the boy columns.
        return item != null && "F".equalsIgnoreCase(item.getBabyProfileResult().getGender());
    }

    private String getUnitString() {
        Context context = getActivity();
        // Weight pages use the weight unit, height and head pages the length unit, and the obesity
        // page percent.
        switch (mChartType) {
            case TYPE_WEIGHT:
                return UnitUtils.getWeightUnit(context);
            case TYPE_HEIGHT:
            case TYPE_HEAD:
                return UnitUtils.getLengthUnit(context);
            default:
                return "%";
        }
    }

    /**
     * The standard table named in the activity's preference (growth_standard unless another one
     * was chosen).
     */
    private String getStandardTableName() {
        // Read from the "evvolin_pref" preference file under the key the chart activity defines.
        return getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .getString(GrowthStatChartActivity.PREF_KEY_SELECTED_GROWTH_DATABASE_TABLE_NAME,
                        GrowthStandardDBOpenHelper.DATABASE_TABLE);
    }

    private String[] getStandardColumns(String tableName, int chartType) {
        boolean girl = isGirl();
        boolean cn = GrowthStandardDBOpenHelper.DATABASE_TABLE_CN.equals(tableName);
        // Any type other than weight or head, obesity included, gets the height columns.
        switch (chartType) {
            case TYPE_WEIGHT:
                if (cn) return girl ? GrowthStandardDBOpenHelper.COLUMN_WEIGHTS_GIRL_CN : GrowthStandardDBOpenHelper.COLUMN_WEIGHTS_BOY_CN;
                return girl ? GrowthStandardDBOpenHelper.COLUMN_WEIGHTS_GIRL : GrowthStandardDBOpenHelper.COLUMN_WEIGHTS_BOY;
            case TYPE_HEAD:
                if (cn) return girl ? GrowthStandardDBOpenHelper.COLUMN_HEAD_GIRL_CN : GrowthStandardDBOpenHelper.COLUMN_HEAD_BOY_CN;
                return girl ? GrowthStandardDBOpenHelper.COLUMN_HEAD_GIRL : GrowthStandardDBOpenHelper.COLUMN_HEAD_BOY;
            default:
                if (cn) return girl ? GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_GIRL_CN : GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_BOY_CN;
                return girl ? GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_GIRL : GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_BOY;
        }
    }

    /**
     * Label of a percentile column: the number between the first and second underscore, e.g.
     * "weight_97_boy" gives 97. The CN tables hold it in hundredths of a percent.
     */
    private String getPercentileLabel(String tableName, String column) {
        // The column name must contain an underscore. For a CN column the number is divided by 100
        // as a float, so 300 is shown as 3.0.
        String number = column.split("_")[1];
        if (GrowthStandardDBOpenHelper.DATABASE_TABLE_CN.equals(tableName)) {
            number = String.valueOf(Integer.parseInt(number) / 100f);
        }
        return getString(R.string.growth_percentile, number);
    }

    /**
     * Rows of the standard ordered by days: {days, value of each column...}, in kg and cm.
     */
    private List<float[]> readStandard(String tableName, String[] columns) {
        List<float[]> rows = new ArrayList<>();
        // The day comes first, so row[0] is the day and row[i] the value of columns[i - 1], the
        // 1-based indexing valueAtDay and the chart builders use.
        String[] projection = new String[columns.length + 1];
        projection[0] = GrowthStandardDBOpenHelper.COLUMN_DAYS;
        System.arraycopy(columns, 0, projection, 1, columns.length);

        SQLiteDatabase db = GrowthStandardDBOpenHelper.getInstance(getActivity()).getReadableDatabase();
        Cursor cursor = null;
        try {
            // Ordered by day ascending, which the scans of valueAtDay and
            // getStandardWeightForHeight rely on.
            cursor = db.query(tableName, projection, null, null, null, null,
                    GrowthStandardDBOpenHelper.COLUMN_DAYS + " ASC");
            while (cursor.moveToNext()) {
                float[] row = new float[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = cursor.getFloat(i);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            // A failed query is only logged; the rows read so far are returned, possibly none, and
            // the callers work with whatever is there.
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Value of column index col (1-based, as in the rows) at the given day, interpolated linearly
     * between the rows around it. NaN outside the table.
     */
    private static float valueAtDay(List<float[]> rows, int col, float day) {
        // Finds the first pair of neighbouring rows whose days enclose day. Example: rows {0, 50}
        // and {30, 54} at day 15 give ratio 0.5 and 50 + 4 * 0.5 = 52. A day on a row boundary
        // takes the pair that ends there; fewer than two rows always give NaN.
        for (int i = 0; i + 1 < rows.size(); i++) {
            float[] a = rows.get(i);
            float[] b = rows.get(i + 1);
            if (day >= a[0] && day <= b[0]) {
                // Two rows with the same day would divide by zero, so the earlier row's value is
                // used.
                float ratio = (b[0] == a[0]) ? 0f : (day - a[0]) / (b[0] - a[0]);
                return a[col] + (b[col] - a[col]) * ratio;
            }
        }
        return Float.NaN;
    }

    /**
     * Standard values are stored in kg and cm and converted by UnitUtils to the display unit, like
     * the records.
     */
    private float toDisplayUnit(float standardValue) {
        if (mChartType == TYPE_WEIGHT) {
            return UnitUtils.convertWeightValue(standardValue, UnitUtils.WEIGHT_UNIT_KG);
        }
        return UnitUtils.convertLengthValue(standardValue, UnitUtils.LENGTH_UNIT_CM);
    }

    /**
     * A record carries its own unit, which is converted to the same display unit as the curves.
     */
    private float toDisplayUnit(GrowthChartDataResult result) {
        if (mChartType == TYPE_WEIGHT) {
            return UnitUtils.convertWeightValue(result.getValue(), result.getUnit());
        }
        return UnitUtils.convertLengthValue(result.getValue(), result.getUnit());
    }

    private void initLineChart() {
        mLineChart.setDrawGridBackground(false);
        mLineChart.setDrawBorders(false);
        mLineChart.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        mLineChart.setNoDataText(getString(R.string.no_data));
        mLineChart.setTouchEnabled(true);
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setPinchZoom(true);
        mLineChart.setDoubleTapToZoomEnabled(false);
        mLineChart.getDescription().setEnabled(false);
        mLineChart.getAxisRight().setEnabled(false);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // At most one x label per month.
        xAxis.setGranularity(DAYS_OF_MONTH);
        xAxis.setGranularityEnabled(true);
        xAxis.setAxisMinimum(0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // E.g. value 91.3 gives 91.3 / 30.4375 = 3.0, labelled as 3 months.
                return getString(R.string.n_months, Math.round(value / DAYS_OF_MONTH));
            }
        });

        YAxis yAxis = mLineChart.getAxisLeft();
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(ContextCompat.getColor(getActivity(), R.color.greyBG));
    }

    private void setStandardChart(ArrayList<HashMap<Integer, GrowthChartDataResult>> maps) {
        String tableName = getStandardTableName();
        String[] columns = getStandardColumns(tableName, mChartType);
        List<float[]> rows = readStandard(tableName, columns);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // The median curve is drawn solid, black and thicker; the other percentiles thin, grey and
        // dashed.
        int median = columns.length == GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_BOY_CN.length
                ? MEDIAN_INDEX_CN : MEDIAN_INDEX_WHO;
        int lineColor = ContextCompat.getColor(getActivity(), R.color.textLightGrey);
        int medianColor = ContextCompat.getColor(getActivity(), R.color.textBlack);

        for (int c = 0; c < columns.length; c++) {
            ArrayList<Entry> entries = new ArrayList<>();
            for (float[] row : rows) {
                // row[c + 1] because row[0] holds the day.
                entries.add(new Entry(row[0], toDisplayUnit(row[c + 1])));
            }
            LineDataSet set = new LineDataSet(entries, getPercentileLabel(tableName, columns[c]));
            set.setColor(c == median ? medianColor : lineColor);
            set.setLineWidth(c == median ? 1.5f : 0.7f);
            set.setDrawCircles(false);
            set.setDrawValues(false);
            if (c != median) {
                set.enableDashedLine(10f, 5f, 0f);
            }
            dataSets.add(set);
        }

        // The baby's records, ordered by day as LineDataSet expects.
        TreeMap<Integer, GrowthChartDataResult> records = new TreeMap<>();
        // Only map 0 is drawn here; a missing or empty list leaves the records empty.
        if (maps != null && maps.size() > 0 && maps.get(0) != null) {
            records.putAll(maps.get(0));
        }
        ArrayList<Entry> babyEntries = new ArrayList<>();
        for (Map.Entry<Integer, GrowthChartDataResult> record : records.entrySet()) {
            // Records at negative days are not drawn; if any record is drawn, the highest day used
            // below is one of them.
            if (record.getKey() < 0) {
                continue;
            }
            babyEntries.add(new Entry(record.getKey(), toDisplayUnit(record.getValue())));
        }
        if (babyEntries.size() > 0) {
            // Added after the curves so the baby's line is drawn on top.
            dataSets.add(createBabyDataSet(babyEntries));
        }

        // Set even without baby records, so the curves replace any earlier data.
        setChartData(dataSets);

        if (babyEntries.size() <= 0) {
            showEmpty();
            return;
        }
        mTvEmptyData.setVisibility(View.GONE);

        // The last record against the percentile curves of its day.
        Map.Entry<Integer, GrowthChartDataResult> last = records.lastEntry();
        // records is a TreeMap, so last is the record with the highest day.
        float lastValue = toDisplayUnit(last.getValue());
        String band = null;
        // A day past either end of the table yields NaN, and the text then omits the percentile
        // band.
        if (!rows.isEmpty() && !Float.isNaN(valueAtDay(rows, 1, last.getKey()))) {
            // Column 1 and the last column are taken as the lowest and highest percentile curves.
            float lowest = toDisplayUnit(valueAtDay(rows, 1, last.getKey()));
            float highest = toDisplayUnit(valueAtDay(rows, columns.length, last.getKey()));
            if (lastValue < lowest) {
                band = getString(R.string.growth_below, getPercentileLabel(tableName, columns[0]));
            } else if (lastValue > highest) {
                band = getString(R.string.growth_above, getPercentileLabel(tableName, columns[columns.length - 1]));
            } else {
                // Walks up the curves and stops at the first one the value does not exceed, naming
                // it and the curve below. E.g. a value above the curve of columns[1] but not above
                // that of columns[2] reports the band between those two.
                for (int c = 1; c < columns.length; c++) {
                    if (lastValue <= toDisplayUnit(valueAtDay(rows, c + 1, last.getKey()))) {
                        band = getString(R.string.growth_between,
                                getPercentileLabel(tableName, columns[c - 1]),
                                getPercentileLabel(tableName, columns[c]));
                        break;
                    }
                }
            }
        }
        String valueText = getString(R.string.format_float_value_and_unit_d_point_1, lastValue, getUnitString());
        if (band != null) {
            mTvResult.setText(getString(R.string.growth_last_record, last.getKey(), valueText, band));
        } else {
            mTvResult.setText(getString(R.string.growth_last_record_no_standard, last.getKey(), valueText));
        }
    }

    private void setObesityChart(ArrayList<HashMap<Integer, GrowthChartDataResult>> maps) {
        // Index 1 holds the heights and index 2 the weights (index 0 is the two merged).
        HashMap<Integer, GrowthChartDataResult> heights = (maps != null && maps.size() >= 3) ? maps.get(1) : null;
        // Fewer than three maps, or none, leaves both null and no points are drawn; the limit
        // lines and axis range are still set.
        HashMap<Integer, GrowthChartDataResult> weights = (maps != null && maps.size() >= 3) ? maps.get(2) : null;

        String tableName = getStandardTableName();
        String[] heightColumns = getStandardColumns(tableName, TYPE_HEIGHT);
        String[] weightColumns = getStandardColumns(tableName, TYPE_WEIGHT);
        int median = heightColumns.length == GrowthStandardDBOpenHelper.COLUMN_HEIGHTS_BOY_CN.length
                ? MEDIAN_INDEX_CN : MEDIAN_INDEX_WHO;
        // Only the median columns are read, so each row is {day, median}.
        List<float[]> heightRows = readStandard(tableName, new String[]{heightColumns[median]});
        List<float[]> weightRows = readStandard(tableName, new String[]{weightColumns[median]});

        Context context = getActivity();
        ArrayList<Entry> entries = new ArrayList<>();
        if (heights != null && weights != null) {
            // Sorted by day so the points go left to right and the last entry is the latest day.
            TreeMap<Integer, GrowthChartDataResult> sortedHeights = new TreeMap<>(heights);
            for (Map.Entry<Integer, GrowthChartDataResult> h : sortedHeights.entrySet()) {
                GrowthChartDataResult w = weights.get(h.getKey());
                // A height counts only when a weight exists for the same day; negative days are
                // skipped.
                if (w == null || h.getKey() < 0) {
                    continue;
                }
                // Values not in the standard unit are taken as inches and pounds and converted to
                // cm and kg, the units of the table.
                float heightCm = UnitUtils.isStandardLengthUnit(context, h.getValue().getUnit())
                        ? h.getValue().getValue() : UnitUtils.fromInchToCm(h.getValue().getValue());
                float weightKg = UnitUtils.isStandardWeightUnit(context, w.getUnit())
                        ? w.getValue() : UnitUtils.fromLbToKg(w.getValue());

                float standardWeight = getStandardWeightForHeight(heightRows, weightRows, heightCm);
                // Skipped when the height lies outside the median height table (NaN) or the
                // standard weight is not positive, which the division below cannot use.
                if (Float.isNaN(standardWeight) || standardWeight <= 0f) {
                    continue;
                }
                // Percent above the standard: 11 kg against a standard of 10 kg gives +10, 9 kg
                // gives -10.
                entries.add(new Entry(h.getKey(), (weightKg - standardWeight) / standardWeight * 100f));
            }
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        if (entries.size() > 0) {
            dataSets.add(createBabyDataSet(entries));
        }

        YAxis yAxis = mLineChart.getAxisLeft();
        // Cleared first because the chart can be redrawn on the same view; otherwise each draw
        // would add another set of lines.
        yAxis.removeAllLimitLines();
        int limitColor = ContextCompat.getColor(getActivity(), R.color.textLightGrey);
        for (int degree : new int[]{-10, 0, 10, 20}) {
            LimitLine limitLine = new LimitLine(degree, (degree > 0 ? "+" : "") + degree + "%");
            limitLine.setLineColor(limitColor);
            limitLine.setTextColor(limitColor);
            limitLine.setLineWidth(0.7f);
            limitLine.enableDashedLine(10f, 5f, 0f);
            limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            yAxis.addLimitLine(limitLine);
        }
        yAxis.setDrawLimitLinesBehindData(true);
        // A fixed range from -40 to 60 percent, whatever the data.
        yAxis.setAxisMinimum(-40f);
        yAxis.setAxisMaximum(60f);

        setChartData(dataSets);

        if (entries.size() <= 0) {
            showEmpty();
            return;
        }
        mTvEmptyData.setVisibility(View.GONE);

        Entry last = entries.get(entries.size() - 1);
        // The day is the x of the last point, the latest day; the percentage is given with one
        // decimal.
        mTvResult.setText(getString(R.string.growth_obesity_last_record, (int) last.getX(),
                String.format("%.1f", last.getY())));
    }

    /**
     * The median weight at the age where the median height equals heightCm. NaN for a height
     * outside the table.
     */
    private static float getStandardWeightForHeight(List<float[]> heightRows, List<float[]> weightRows, float heightCm) {
        // Maps the height to a day on the median height curve by linear interpolation, then reads
        // the median weight on that day. E.g. median heights 74 at day 300 and 76 at day 330 put
        // 75 cm at ratio 0.5, day 315, and the weight is valueAtDay there. The scan takes the
        // first pair that encloses the height, so it relies on the median height rising with the
        // day.
        for (int i = 0; i + 1 < heightRows.size(); i++) {
            float[] a = heightRows.get(i);
            float[] b = heightRows.get(i + 1);
            if (heightCm >= a[1] && heightCm <= b[1]) {
                // Equal heights in both rows use the earlier row's day instead of dividing by
                // zero.
                float ratio = (b[1] == a[1]) ? 0f : (heightCm - a[1]) / (b[1] - a[1]);
                float day = a[0] + (b[0] - a[0]) * ratio;
                return valueAtDay(weightRows, 1, day);
            }
        }
        return Float.NaN;
    }

    private LineDataSet createBabyDataSet(ArrayList<Entry> entries) {
        int babyColor = ContextCompat.getColor(getActivity(), R.color.primaryBlue);
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        // The legend shows the baby's name, or nothing without a current baby.
        LineDataSet set = new LineDataSet(entries, item != null ? item.getBabyName() : "");
        set.setColor(babyColor);
        set.setCircleColor(babyColor);
        set.setLineWidth(2.5f);
        set.setCircleRadius(3.5f);
        set.setDrawCircleHole(false);
        set.setDrawCircles(true);
        set.setDrawValues(false);
        return set;
    }

    private void setChartData(ArrayList<ILineDataSet> dataSets) {
        // Old data is dropped first; with no data sets the chart stays empty and shows its no-data
        // text.
        mLineChart.clear();
        if (dataSets.size() > 0) {
            LineData data = new LineData(dataSets);
            data.setDrawValues(false);
            mLineChart.setData(data);
        }
        // Resets any zoom or drag left from earlier data.
        mLineChart.fitScreen();
        mLineChart.invalidate();
    }

    /**
     * Shows the no-data note and blanks the result line; any standard curves stay on the chart.
     */
    private void showEmpty() {
        mTvEmptyData.setVisibility(View.VISIBLE);
        mTvResult.setText("");
    }
}
