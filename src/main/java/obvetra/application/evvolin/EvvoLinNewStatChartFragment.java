/*
 * Shows a 28-day chart of one baby-activity statistic inside a pager page: a line chart for the
 * feeding, pumping and diaper types, and a stacked day/night bar chart for sleep. Requests start
 * from onResumeFragment, onStart, the legend radio group or the prev/next buttons, and all go
 * through runStatisticTask, which allows one GetStatisticTask at a time and only while the page is
 * visible. The task fetches daily statistics from the backend or, for sleep under some cut modes,
 * builds them here from raw sleep records. onPostExecute turns the result into per-date DayAvgInfo
 * maps, then sets and animates the chart. Every step shares the window in
 * mPeriodStartMillis/mPeriodEndMillis, mMaps and mCheckedLegend.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Utils;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Statistic;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.StatisticResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;

public class EvvoLinNewStatChartFragment extends Fragment implements ViewPagerFragmentLifeCycle {
    private final String TAG = "StatChartFragment";
    /**
     * Direction handed to GetStatisticTask; onPostExecute uses it only to set the next button.
     * DIR_FIRST disables it and DIR_PREV enables it. DIR_NEXT enables it only while the new window
     * ends before now, and DIR_CURRENT leaves it as it was.
     */
    public enum dirType {
        DIR_PREV,
        DIR_NEXT,
        DIR_FIRST,
        DIR_CURRENT,   
    }

    /**
     * Milliseconds of animation per displayed day; drawChart multiplies it by VIEWING_PERIOD, so
     * every redraw animates for 40 * 28 = 1120 ms.
     */
    private static final int ANIMATION_TIME = 4 * 10;

    /**
     * Column indices; initByDataType stores DATA_COLUMN_DO_NOT_CHECK, DATA_COLUMN_WASTE or
     * DATA_COLUMN_SLEEP in mFilterColumnIdx, according to the chart type.
     */
    private static final int DATA_COLUMN_AMOUNT = 2;
    private static final int DATA_COLUMN_DO_NOT_CHECK = -1;
    private static final int DATA_COLUMN_MILLIS = 0;
    private static final int DATA_COLUMN_SPENT_TIME = 1;
    private static final int DATA_COLUMN_WASTE = 3;
    private static final int DATA_COLUMN_SLEEP = 4;
    private static final int DATA_COLUMN_VOLUME_UNIT = 5;
    private static final int DATA_COLUMN_SPENT_TIME2= 6;
    private static final int VIEWING_PERIOD = 28; // 현재는 표시 일 수로 사용되고 있음

    /**
     * Unit read in onStart from the system weaning or volume setting. It is static, so every
     * instance shares it, and each DayAvgInfo copies whatever value it holds when that DayAvgInfo
     * is constructed.
     */
    static String sVolumeUnitBySettings = null;

    /**
     * Stores the chart type under KEY_CHART_TYPE; onCreate reads it back and falls back to
     * "breast_feeding" when no arguments exist. That type string picks the chart kind, the legend
     * buttons and the data branch everywhere below.
     */
    static EvvoLinNewStatChartFragment newInstance(String type) {
        EvvoLinNewStatChartFragment fragment = new EvvoLinNewStatChartFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CHART_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public EvvoLinNewStatChartFragment() {
    }

    private Activity mCallerActivity;
    private View mRootView;
    private ActivityRecordDatabaseHelper mDbHelper;
    private SQLiteDatabase mDatabase = null;
    private BarChart mBarChart;
    private LineChart mLineChart;
    private String[] mFilters;
    private String mStatType;
    /**
     * Inclusive window bounds in epoch millis: the start of the first shown day and the end of the
     * last one, covering 28 days. onCreateView, the prev/next listeners and getPeriodStringFromEnd
     * update them; isOutofRange and GetStatisticTask read them.
     */
    private long mPeriodStartMillis;
    private long mPeriodEndMillis = -1;

    /**
     * Scratch calendar used by the period arithmetic, the file name in onOptionsItemSelected and
     * the chart-data loops; each user sets its time before reading it.
     */
    private Calendar mCalendar = null;
    private RadioGroup rgLegend;
    private int[] mLegendColors;
    /**
     * Label of the checked legend button. It is compared against string resources to choose which
     * DayAvgInfo field is charted and which unit the formatters append, so it must equal one of
     * those labels.
     */
    private String mCheckedLegend;
    private TextView tvPeriod;
    private ImageButton ibPrev;
    private ImageButton ibNext;

    // variables for chart
    private static final float DESCRIPTION_FONT_SIZE = 12f;
    private static final float CHART_FONT_SIZE = 12f;
    private static final String KEY_CHART_TYPE = "type";
    private IAxisValueFormatter mXAxisValueFormatter;
    private IAxisValueFormatter mYAxisValueFormatterForUnit;
    private IAxisValueFormatter mYAxisValueFormatterForTime;
    private int mCursorIdx_start;
    private int mCursorIdx_end;
    private HashMap<String, Object> mStatMap = null;
    /**
     * One map per series, keyed by a yyyy-MM-dd date: one map for the five feeding types, and two
     * for diaper (urine, feces) and sleep (day, night). initChartMapData rebuilds it and
     * getChartData fills it.
     */
    private ArrayList<HashMap<String,DayAvgInfo>> mMaps = null;
    /**
     * Index into mMaps that the line chart draws; only the diaper legend buttons change it (0 for
     * urine, 1 for feces).
     */
    private int mCurrentMapIdx;
    private int mFilterColumnIdx;
    /**
     * Sleep only: persisted under PREF_KEY_BASE_OF_SLEEP_IS_NAP. When true, setBarChartData
     * reverses each day's stack values together with the stack colors and labels.
     */
    private boolean bBaseOfSleepIsNap = false;
    /**
     * These hold color resource ids, not color values; setChartData resolves them with getColor
     * before passing them to setLineChartData.
     */
    private int COLOR_FOR_VALUE_OF_A_DAY = R.color.md_indigo_400;
    private int COLOR_FOR_AVERAGE_OF_A_DAY = R.color.accent;
    private int COLOR_FOR_AVERAGE_OF_PERIOD = R.color.md_red_500;
    /**
     * True once the held data came from a request with no filter, which for sleep means intervals
     * are included; the legend listener can then draw the sleep interval without a new request.
     * onStart and each period change reset it.
     */
    private boolean isRequestIntervalForSleep = false;
    private static final String NAME_OF_AN_ANONYMOUS_FILTER = "An_Anonymous_Filter";
    /**
     * X-axis labels indexed by entry position; setLineChartData and setBarChartData rebuild it on
     * each call, and mXAxisValueFormatter reads it.
     */
    private ArrayList<String> mXAxisStringFormat = null;
    private static final String PREF_KEY_BASE_OF_SLEEP_IS_NAP = "base_of_sleep_is_nap";
    private static final boolean DEFAULT_BASE_OF_SLEEP_IS_NAP = false;

    @Override
    public void onAttach(Activity caller) {
        super.onAttach(caller);
        // Kept for GetStatisticTask, which uses it for its progress dialog, its error toasts and
        // the activity-alive check.
        mCallerActivity = caller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mStatType = getArguments().getString(KEY_CHART_TYPE);
        } else {
            mStatType = "breast_feeding";
        }
        setHasOptionsMenu(true);
        SettingsUtil.initializeInstance(getActivity());

        // Maps an x value to the label at its integer index. A null list, or an index at or past
        // the list size, gives an empty label. With 20 dated entries, x = 25 on the 0..28 axis
        // draws nothing.
        mXAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                if (mXAxisStringFormat != null) {
                    if (mXAxisStringFormat.size() > value) {
                        java.lang.String valueItem = mXAxisStringFormat.get((int) value);
                        if (valueItem != null) {
                            return valueItem;
                        }
                    }
                }

                return "";
            }
        };

        // Formatter for line-chart y values and the line marker: it formats the number for the
        // checked legend, then appends that legend's unit.
        mYAxisValueFormatterForUnit = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getFormattedStringWithUnit(value);
            }
        };

        // Used for the sleep bar chart, whose values are hours: the value becomes an hour/minute
        // string first, and the legend's unit is appended after it.
        mYAxisValueFormatterForTime = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getFormattedStringWithUnit(getFormattedStringFromTime(value));
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.evvolin_stat_chart_fragment, container, false);

        // Picks one of two tips: the starting-tab hint when the current millisecond count divides
        // evenly by 3, and the share hint otherwise, so about one view in three gets the first.
        if (System.currentTimeMillis() % 3 == 0) {
            ((TextView) mRootView.findViewById(R.id.tvTipMsg)).setText(R.string.hint_select_starting_tab);
        } else {
            ((TextView) mRootView.findViewById(R.id.tvTipMsg)).setText(R.string.hint_chart_share);
        }

        mDbHelper = ActivityRecordDatabaseHelper.getInstance(getActivity().getApplicationContext());

        // Sleep only: the options button flips the stack order and saves the choice in
        // "evvolin_pref". It then redraws from data already held, without a new request.
        if (mStatType.equals("sleep")) {
            bBaseOfSleepIsNap = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(PREF_KEY_BASE_OF_SLEEP_IS_NAP, DEFAULT_BASE_OF_SLEEP_IS_NAP);
            ((Button) (mRootView.findViewById(R.id.btOptions))).setText(getString(R.string.change_order));
            ((Button) (mRootView.findViewById(R.id.btOptions))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bBaseOfSleepIsNap = !bBaseOfSleepIsNap;
                    getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_BASE_OF_SLEEP_IS_NAP, bBaseOfSleepIsNap).commit();
                    Log.d(TAG, "new value of bBaseOfSleepIsNap = " + bBaseOfSleepIsNap);
                    setChartData(mCheckedLegend, mLegendColors, false);
                    drawChart();
                }
            });
        }
        else {
            ((Button) (mRootView.findViewById(R.id.btOptions))).setVisibility(View.GONE);
        }
        mRootView.findViewById(R.id.lyOptions).setVisibility(View.GONE);
        
        rgLegend = (RadioGroup)mRootView.findViewById(R.id.rgLegend);
        initRadioButton();

        // Creates the line or the bar chart and adds it to chartLayout. The chart field for the
        // other kind stays null, which is why later code branches on mStatType before it touches a
        // chart.
        initByDataType();

        ibPrev = (ImageButton)mRootView.findViewById(R.id.ibPrev);
        ibNext = (ImageButton)mRootView.findViewById(R.id.ibNext);
        tvPeriod = (TextView) mRootView.findViewById(R.id.etPeriod);

        ibPrev.setOnClickListener(onPrev);
        ibNext.setOnClickListener(onNext);

        // The window ends at the end of today and starts at the start of the day VIEWING_PERIOD -
        // 1 = 27 days earlier, so it covers 28 days including today. Nothing is fetched here;
        // onResumeFragment or onStart sends the first request.
        mCalendar = Calendar.getInstance();
        mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);

        mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, VIEWING_PERIOD - 1);
        mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);

        mLegendColors = new int[] {
                ColorTemplate.VORDIPLOM_COLORS[0],
                ColorTemplate.VORDIPLOM_COLORS[3],
        };

        // Colors for the two sleep stacks, in mFilters order: the day bar color first, then the
        // night bar color.
        mLegendColors = new int[] {
                getResources().getColor(R.color.sleep_day_bar),
                getResources().getColor(R.color.sleep_night_bar),
        };

        return mRootView;
    }

    /**
     * Each type gets its own legend buttons. The ids must match the cases in mRadioLegendCheck and
     * onStart, and the labels must be the string resources that DayAvgInfo.getAvgData compares
     * against. An unknown type gets the breast-feeding set.
     */
    private void initRadioButton() {
        String[] labels;
        int[] radioBtnId;
        
        if ("breast_feeding".equals(mStatType)) {
            radioBtnId = new int[]{R.id.raInterval, R.id.raNumber, R.id.raSpentTime};
            labels = new String[]{
                    getString(R.string.interval),
                    getString(R.string.count_number),
                    getString(R.string.amount_time),
            };
        } else if ("pumping".equals(mStatType)) {
            radioBtnId = new int[]{R.id.raInterval, R.id.raNumber, R.id.raSpentTime, R.id.raAmount};
            labels = new String[]{
                    getString(R.string.interval),
                    getString(R.string.count_number),
                    getString(R.string.amount_time),
                    getString(R.string.amount),
            };
        } else if ("pumped_milk".equals(mStatType)) {
            radioBtnId = new int[]{R.id.raInterval, R.id.raNumber, R.id.raAmount};
            labels = new String[]{
                    getString(R.string.interval),
                    getString(R.string.count_number),
                    getString(R.string.amount),
            };
        } else if ("dried_milk".equals(mStatType)
                || "weaning".equals(mStatType)) {
            radioBtnId = new int[]{R.id.raInterval, R.id.raNumber, R.id.raAmount};
            labels = new String[]{
                    getString(R.string.interval),
                    getString(R.string.count_number),
                    getString(R.string.amount),
            };
        } else if ("diaper".equals(mStatType)) {
            radioBtnId = new int[]{R.id.raUrine, R.id.raFeces};
            labels = new String[]{
                    getString(R.string.urine),
                    getString(R.string.feces),
            };
        } else if ("sleep".equals(mStatType)) {
            // Spent time comes first for sleep, so a sleep chart opens on spent time and its first
            // request uses the "all_without_interval" filter.
            radioBtnId = new int[]{R.id.raSpentTime, R.id.raInterval};
            labels = new String[]{
                    getString(R.string.amount_time),
                    getString(R.string.interval),
            };
        } else {
            radioBtnId = new int[]{R.id.raInterval, R.id.raNumber, R.id.raSpentTime};
            labels = new String[]{
                    getString(R.string.interval),
                    getString(R.string.count_number),
                    getString(R.string.amount_time),
            };
        }

        setRadioButton(radioBtnId, labels);
    }

    private void setRadioButton(int[] radioId, String[] labels) {
        ViewGroup.LayoutParams params = new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < radioId.length; i++) {
            AppCompatRadioButton rb = new AppCompatRadioButton(getActivity());
            rb.setId(radioId[i]);
            rb.setLayoutParams(params);
            rb.setTextColor(getResources().getColor(R.color.text_body_dark));
            rb.setText(labels[i]);
            rgLegend.addView(rb);
        }

        // The first button is checked and its label becomes mCheckedLegend. The listener is
        // attached only after this check, so the initial check triggers no data removal and no
        // request.
        mCheckedLegend = labels[0];
        rgLegend.check(radioId[0]);
        rgLegend.setOnCheckedChangeListener(mRadioLegendCheck);
    }

    /**
     * Five feeding types get a line chart with one anonymous series. Diaper gets a line chart with
     * two series (urine, feces), and any other type gets a stacked bar chart with day and night
     * series. The length of mFilters matches the number of maps initChartMapData creates for the
     * same type.
     */
    private void initByDataType() {
        initChartMapData();
        ViewGroup.LayoutParams lps;
        lps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        if ("breast_feeding".equals(mStatType)
                || "pumped_milk".equals(mStatType)
                || "pumping".equals(mStatType)
                || "dried_milk".equals(mStatType)
                || "weaning".equals(mStatType)
                ) {
            mLineChart = new LineChart(getActivity());
            ((RelativeLayout)mRootView.findViewById(R.id.chartLayout)).addView(mLineChart, lps);

            mFilters = new String[] {NAME_OF_AN_ANONYMOUS_FILTER};
            mFilterColumnIdx = DATA_COLUMN_DO_NOT_CHECK;
            mCurrentMapIdx = 0;
            initLineChart();
        } else if ("diaper".equals(mStatType)) {
            mLineChart = new LineChart(getActivity());
            ((RelativeLayout)mRootView.findViewById(R.id.chartLayout)).addView(mLineChart, lps);

            mFilters =  new String[] {getString(R.string.urine), getString(R.string.feces) };
            mFilterColumnIdx = DATA_COLUMN_WASTE;
            mCurrentMapIdx = 0;
            initLineChart();
        } else {
            mBarChart = new BarChart(getActivity());
            ((RelativeLayout)mRootView.findViewById(R.id.chartLayout)).addView(mBarChart, lps);

            mFilters = new String[] {getString(R.string.day_of_sleep_type), getString(R.string.night_of_sleep_type)};
            mFilterColumnIdx = DATA_COLUMN_SLEEP;
            mCurrentMapIdx = 0;
            initBarChart();
        }
    }

    /**
     * Empties mMaps, or creates it, then adds one empty map per series: one for the five feeding
     * types and two for diaper, sleep or any other type. It changes the existing list, so any
     * reference already held to mMaps sees the new maps.
     */
    private void initChartMapData() {
        if (mMaps == null) {
            mMaps = new ArrayList<>();
        } else {
            mMaps.clear();
        }

        if ("breast_feeding".equals(mStatType) || "pumped_milk".equals(mStatType) || "pumping".equals(mStatType) || "dried_milk".equals(mStatType) || "weaning".equals(mStatType)) {
            mMaps.add(new HashMap<String,DayAvgInfo>());
        } else if ("diaper".equals(mStatType) || "sleep".equals(mStatType)) {
            mMaps.add(new HashMap<String,DayAvgInfo>());
            mMaps.add(new HashMap<String,DayAvgInfo>());
        } else {
            mMaps.add(new HashMap<String,DayAvgInfo>());
            mMaps.add(new HashMap<String,DayAvgInfo>());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clears the current chart data first, then sets mCheckedLegend from the checked id. Only the
     * diaper ids also move mCurrentMapIdx, so urine and feces draw different maps while the other
     * legends draw different fields of the same map.
     */
    private RadioGroup.OnCheckedChangeListener mRadioLegendCheck = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            if (radioGroup.getId() == R.id.rgLegend) {
                removeData();
                switch(i) {
                    case R.id.raInterval :
                        mCheckedLegend = getString(R.string.interval);
                        break;
                    case R.id.raNumber :
                        mCheckedLegend = getString(R.string.count_number);
                        break;
                    case R.id.raSpentTime :
                        mCheckedLegend = getString(R.string.amount_time);
                        break;
                    case R.id.raAmount :
                        mCheckedLegend = getString(R.string.amount);
                        break;
                    case R.id.raUrine :
                        mCheckedLegend = getString(R.string.urine);
                        mCurrentMapIdx = 0;
                        break;
                    case R.id.raFeces :
                        mCheckedLegend = getString(R.string.feces);
                        mCurrentMapIdx = 1;
                        break;
                }

                Log.d(TAG, "onCheckedChanged : " + mCheckedLegend);

                // 수면 간격은 아직 요청하지 않은 경우에만 새로 요청하고, 나머지는 받아 둔 데이터로 다시 그림
                boolean bRunRequest = false;
                if ("sleep".equals(mStatType) && getString(R.string.interval).equals(mCheckedLegend)) {
                    if (!isRequestIntervalForSleep) {
                        bRunRequest = true;
                    }
                }

                if (bRunRequest) {
                    runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_CURRENT);
                } else {
                    // The maps hold every field for the window, so switching between count,
                    // interval, time or amount only reads a different field; nothing is fetched.
                    if (mMaps != null)  {
                        setChartData(mCheckedLegend, mLegendColors, false);
                        drawChart();
                    }
                }
            }
        }
    };

    /**
     * Runs when a request fails or returns no data. It greys out and disables every legend button,
     * both period buttons and the options button.
     */
    private void setViewNoDatas() {
        for (int i= 0; i < rgLegend.getChildCount(); i++) {
            RadioButton rb = (RadioButton)rgLegend.getChildAt(i);
            rb.setEnabled(false);
            rb.setTextColor(getResources().getColor(R.color.button_text_raised_dark_disabled));
        }
        enableNextButton(false);
        enablePrevNextButton(false);

        ((Button) mRootView.findViewById(R.id.btOptions)).setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stat_chart_menu, menu);
    }

    /**
     * The file name is "evvolin_" followed by the local time to the second. mCalendar is reused
     * here; the window itself lives in the two period fields.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The name comes from the current local time; a save at 14:05:09 gives a name ending in
        // "140509", so two saves within one second produce the same name.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        final String fileName = "evvolin_" + dateFormat.format(mCalendar.getTime());
        PermissionListener permissionlistener;

        switch (item.getItemId()) {
            case R.id.actionSaveToGallery:
                // Both actions request read and write storage permission through TedPermission.
                // The chart is written only inside onPermissionGranted, after the user has
                // answered.
                permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "SaveToGallery", mStatType);

                        if ("sleep".equals(mStatType)) {
                            // Sleep draws into mBarChart and every other type into mLineChart, so
                            // the field matching mStatType is the non-null one. The 90 is the
                            // image quality passed to the chart library.
                            if (mBarChart.saveToGallery(fileName + ".png", 90)) {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (mLineChart.saveToGallery(fileName + ".png", 90)) {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "PermissionDenied", "SaveToGallery");
                    }
                };
                TedPermission.with(getActivity())
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setGotoSettingButtonText(R.string.settings)
                        .check();
                break;

            case R.id.actionShare:

                permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "Share", mStatType);
                        // The chart library writes fileName plus ".png" under "/baby_time" on
                        // external storage. makeEvvoLinDir must build the same folder, so the
                        // shared path points at that file.
                        String path = makeEvvoLinDir();
                        if ("sleep".equals(mStatType)) {
                            if(mBarChart.saveToPath(fileName, "/baby_time")) {
                                shareImage(path + File.separator + fileName + ".png");
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if(mLineChart.saveToPath(fileName, "/baby_time")) {
                                shareImage(path + File.separator + fileName + ".png");
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "PermissionDenied", "share");
                    }
                };
                TedPermission.with(getActivity())
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setGotoSettingButtonText(R.string.settings)
                        .check();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the folder path under external storage when it is mounted, and under the system root
     * directory otherwise, and creates the folder if it is missing. The caller joins the returned
     * path with the file name to find the saved image.
     */
    private String makeEvvoLinDir() {
        String ext = Environment.getExternalStorageState();
        String path = "";
        if(ext.equals(Environment.MEDIA_MOUNTED)){
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baby_time";
        } else{
            path = Environment.getRootDirectory().getAbsolutePath() + "/baby_time";
        }
        File dir = new File(path);
        if(!dir.exists()){
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Wraps the file in a content Uri from the app's FileProvider authority and grants read
     * permission on it, so the receiving app can open the image; the chooser lets the user pick
     * that app.
     */
    private void shareImage(String fileName) {
        File file = new File(fileName);

        Uri uri;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");

        uri = FileProvider.getUriForFile(getActivity(), "obvetra.application.evvolin.fileprovider", file);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_for_sharing_chart));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_image)));
    }

    /**
     * Returns "start ~ end" for the window that ends at endMillis. As a side effect it moves
     * mPeriodStartMillis to the start of the day 27 days before the end and leaves mCalendar
     * there. onPostExecute calls it, so the start is recomputed from the end after every request.
     */
    private String getPeriodStringFromEnd(long endMillis) {
        String endString = getDate(endMillis);

        mCalendar.setTimeInMillis(endMillis);
        mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, VIEWING_PERIOD - 1);
        mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);
        return getDate(mPeriodStartMillis) + " ~ " + endString;
    }

    /**
     * Mirror of getPeriodStringFromEnd: it keeps the start and moves mPeriodEndMillis to the end
     * of the day 27 days after it.
     */
    private String getPeriodStringFromStart(long startMillis) {
        String startString = getDate(startMillis);

        mCalendar.setTimeInMillis(startMillis);
        mCalendar = EvvoLinUtils.setDaysAfter(mCalendar, VIEWING_PERIOD - 1);
        mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);
        return startString + " ~ " + getDate(mPeriodEndMillis);
    }

    /**
     * Markers stay off until a value is tapped. The selection listener turns them on, and
     * setLineChartData turns them off again on every data change, so new data never opens with a
     * marker from the old data.
     */
    private void initLineChart() {
        mLineChart.setDrawMarkers(false);
        mLineChart.setSelected(false);
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                mLineChart.setDrawMarkers(true);
            }

            @Override
            public void onNothingSelected() {
            }
        });
        mLineChart.setBackgroundColor(getResources().getColor(R.color.body_background));
        mLineChart.setTouchEnabled(true);
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setPinchZoom(true);
        mLineChart.setHighlightPerTapEnabled(true);
        mLineChart.setDoubleTapToZoomEnabled(true);
        mLineChart.setDrawGridBackground(false);
        mLineChart.getDescription().setEnabled(true);
        mLineChart.getDescription().setText(String.format(getString(R.string.description_for_chart), mDbHelper.getStringByKey(getContext(), mStatType)));
        mLineChart.getDescription().setTextColor(getResources().getColor(R.color.text_default_black));
        mLineChart.getDescription().setTextSize(DESCRIPTION_FONT_SIZE);
        mLineChart.setNoDataText(getString(R.string.put_data));

        // The marker formats its x label with the date formatter and its y value with the unit
        // formatter, so it matches the axis labels.
        MyMarkerView mv = new MyMarkerView(getActivity(), mXAxisValueFormatter, mYAxisValueFormatterForUnit);
        mv.setTintColor(mDbHelper.getColorByKey(getContext(), mStatType));
        mv.setChartView(mLineChart); // For bounds control
        mLineChart.setMarker(mv); // Set the marker to the chart

        Legend l = mLineChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(CHART_FONT_SIZE);
        l.setTextSize(CHART_FONT_SIZE);
        l.setTextColor(getResources().getColor(R.color.text_default_black));
        l.setFormToTextSpace(8f);
        l.setXEntrySpace(10f);
    }

    private void initBarChart() {
        mBarChart.setDrawMarkers(false);
        mBarChart.setSelected(false);
        mBarChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                mBarChart.setDrawMarkers(true);
            }

            @Override
            public void onNothingSelected() {
            }
        });
        mBarChart.setBackgroundColor(getResources().getColor(R.color.body_background));
        mBarChart.setTouchEnabled(true);
        mBarChart.setDragEnabled(true);
        mBarChart.setScaleEnabled(true);
        mBarChart.setPinchZoom(true);
        mBarChart.setDoubleTapToZoomEnabled(true);
        mBarChart.setDrawGridBackground(false);
        mBarChart.setDrawBarShadow(false);
        mBarChart.setHighlightFullBarEnabled(false);
        mBarChart.setDrawValueAboveBar(true);
        mBarChart.getDescription().setEnabled(true);
        mBarChart.getDescription().setText(String.format(getString(R.string.description_for_chart), mDbHelper.getStringByKey(getContext(), mStatType)));
        mBarChart.getDescription().setTextColor(getResources().getColor(R.color.text_default_black));
        mBarChart.getDescription().setTextSize(DESCRIPTION_FONT_SIZE);
        mBarChart.setNoDataText(getString(R.string.put_data));

        // The bar chart's marker uses the time formatter, because bar values are hours.
        MyMarkerView mv = new MyMarkerView(getActivity(), mXAxisValueFormatter, mYAxisValueFormatterForTime);
        mv.setTintColor(mDbHelper.getColorByKey(getContext(), mStatType));
        mv.setChartView(mBarChart); // For bounds control
        mBarChart.setMarker(mv); // Set the marker to the chart


        Legend l = mBarChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(CHART_FONT_SIZE);
        l.setTextSize(CHART_FONT_SIZE);
        l.setTextColor(getResources().getColor(R.color.text_default_black));
        l.setFormToTextSpace(8f);
        l.setXEntrySpace(10f);
    }

    /**
     * Must run after setChartData. fitScreen resets any zoom or drag left from the previous data,
     * and invalidate redraws with the new data once the animation has started.
     */
    private void drawChart() {
        if ("sleep".equals(mStatType)) {
            mBarChart.animateY(ANIMATION_TIME * VIEWING_PERIOD);
            mBarChart.fitScreen();
            mBarChart.invalidate();
        } else {
            mLineChart.animateX(ANIMATION_TIME * VIEWING_PERIOD);
            mLineChart.fitScreen();
            mLineChart.invalidate();
        }
    }

    /**
     * For the amount legend, keeps two decimals when the configured unit is fl oz and one
     * otherwise, so 3.456 becomes "3.46" or "3.5". Other legends keep up to two decimals, so 2.5
     * stays "2.5" and 4.0 becomes "4". Decimal symbols follow the default locale.
     */
    private String getFormattedStringFromFloat(float value) {
        DecimalFormatSymbols dfs= DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat decimalFormat1f = new DecimalFormat("##.#", dfs); // 소수점 하나
        DecimalFormat decimalFormat2f = new DecimalFormat("##.##", dfs); // 소수점 둘~!
        DecimalFormat decimalFormat = new DecimalFormat("##", dfs);
        if (mCheckedLegend.equals(getString(R.string.amount))) {
            DecimalFormat df = new DecimalFormat();
            df.format(value);

            if (df.isParseIntegerOnly()) {
                return decimalFormat.format(value);

            } else {
                String unit;
                if ("weaning".equals(mStatType)) {
                    unit = UnitUtils.getSystemWeaningUnit(getContext());
                } else {
                    unit = UnitUtils.getSystemVolumeUnit(getContext());
                }

                if (UnitUtils.isFlOz(getContext(), unit)) { //소수 두자리
                    return decimalFormat2f.format(value);

                } else {
                    return decimalFormat1f.format(value);
                }

            }
        }

        DecimalFormat df = new DecimalFormat();
        df.format(value);

        if (df.isParseIntegerOnly()) {
            return decimalFormat.format(value);
        }
        return decimalFormat2f.format(value);
    }

    /**
     * Turns a float number of hours into a label. For 1.75, iHour is 1 and mins is 45, formatted
     * with the hour-and-minute string; 2.0 has no minutes and uses format_int. Minutes are
     * truncated, so 1.999 shows 59 minutes.
     */
    private String getFormattedStringFromTime(float value) {
        DecimalFormatSymbols dfs= DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat decimalFormat = new DecimalFormat("##", dfs);
        DecimalFormat df = new DecimalFormat();
        df.format(value);
        if (df.isParseIntegerOnly()) {
            return decimalFormat.format(value);
        }
        int iHour = (int)value;
        float mins = 60 * (value - iHour);
        int iMin = (int)mins;
        if  (iMin > 0) {
            return getString(R.string.format_time_digital_clock_hour_min_type_2, iHour, iMin);
        }
        return getString(R.string.format_int, iHour);
    }

    private String getFormattedStringWithUnit(float value) {
        return getFormattedStringWithUnit(getFormattedStringFromFloat(value));
    }

    /**
     * Appends the unit for the checked legend: hours for sleep interval and spent time, minutes
     * for those legends of other types, the count unit for count, urine and feces, and the weaning
     * or volume unit for amount. An unknown legend gets no unit, leaving the value followed by a
     * space.
     */
    private String getFormattedStringWithUnit(String strValue) {
        String unitString = "";
        if (mCheckedLegend.equals(getString(R.string.interval))) {
            if ("sleep".equals(mStatType)) {
                unitString = getString(R.string.unit_hour);
            } else {
                unitString = getString(R.string.unit_minute);
            }

        } else if (mCheckedLegend.equals(getString(R.string.count_number))
                || mCheckedLegend.equals(getString(R.string.urine))
                || mCheckedLegend.equals(getString(R.string.feces))
        ) {
            unitString = getString(R.string.unit_times);

        } else if (mCheckedLegend.equals(getString(R.string.amount))) {

            SettingsUtil.initializeInstance(getActivity());
            if ("weaning".equals(mStatType)) {
                unitString = UnitUtils.getWeaningUnit(getContext());
            } else {
                unitString = UnitUtils.getVolumeUnit(getContext());
            }
        } else if (mCheckedLegend.equals(getString(R.string.amount_time))) {
            if ("sleep".equals(mStatType)) {
                unitString = getString(R.string.unit_hour);
            } else {
                unitString = getString(R.string.unit_minute);
            }
        }
        return strValue + " " + unitString;
    }

    /**
     * Rebuilds mMaps and fills it from the statistic map, one DayAvgInfo per series per date,
     * skipping dates outside the current window. maps should be mMaps itself: initChartMapData
     * replaces the inner maps, and maps.get(0) sees the new ones only because both names refer to
     * the same list.
     */
    private void getChartData(ArrayList<HashMap<String,DayAvgInfo>> maps, String strType, HashMap<String, Object> statisticsMap, String[] filters) {
        initChartMapData();
        ArrayList<DayAvgInfo> dayAvgInfo = new ArrayList<>();

        List<String> keys = new ArrayList<>(statisticsMap.keySet());
        Collections.sort(keys);
        int iCount = keys.size();

        for (int j = 0; j < iCount; j++) {
            String dateKey = keys.get(j);
            if (isOutofRange(dateKey)) continue;
            Object daySum = statisticsMap.get(dateKey);

            // The list is only per-date scratch space. Each date gets new DayAvgInfo objects, so
            // no instance stored in the maps is shared between dates.
            dayAvgInfo.clear();

            for (int i = 0; i< filters.length; i++) {
                DayAvgInfo info = new DayAvgInfo();
                dayAvgInfo.add(info);
            }

            // Each branch casts the day's value to the statistic class for its type. Seconds
            // become whole minutes, rounded half up: 150 s gives (150 + 30) / 60 = 3, and 89 s
            // gives 119 / 60 = 1.
            if (strType.equals("breast_feeding")) {
                StatisticResult.BreastFeedingStat feeding = (StatisticResult.BreastFeedingStat)daySum;
                dayAvgInfo.get(0).setCount((int)feeding.count_total);
                dayAvgInfo.get(0).setSpentTime(((int) (feeding.sum_total + 30) / 60)); // 30을 더해서 60으로 나누어 분 단위 정수로 만듬.
                dayAvgInfo.get(0).setInterval((int) (feeding.interval + 30) / 60);
                maps.get(0).put(dateKey,  dayAvgInfo.get(0));

            } else if ("pumped_milk".equals(strType)) {

                StatisticResult.PumpedMilkStat pumpedMilk = (StatisticResult.PumpedMilkStat)daySum;
                dayAvgInfo.get(0).setCount((int)pumpedMilk.count);
                // Amounts go through convertVolumeUnitValue with "ml" as the source unit before
                // they are stored, so chart values and the unit label come from the same unit
                // handling.
                dayAvgInfo.get(0).setAvgAmount(UnitUtils.convertVolumeUnitValue(pumpedMilk.avg, "ml"));
                dayAvgInfo.get(0).setAmount(UnitUtils.convertVolumeUnitValue(pumpedMilk.sum, "ml"));

                dayAvgInfo.get(0).setInterval((int) (pumpedMilk.interval + 30) / 60);
                maps.get(0).put(dateKey,  dayAvgInfo.get(0));

            } else if ("pumping".equals(strType)) {

                StatisticResult.PumpingStat pumping = (StatisticResult.PumpingStat)daySum;
                DayAvgInfo pumpingInfo = dayAvgInfo.get(0);
                pumpingInfo.setCount((int)pumping.count);
                pumpingInfo.setAvgAmount(UnitUtils.convertVolumeUnitValue(pumping.avg, "ml"));
                pumpingInfo.setAmount(UnitUtils.convertVolumeUnitValue(pumping.sum, "ml"));

                pumpingInfo.setInterval((int) (pumping.interval + 30) / 60);
                pumpingInfo.setSpentTime((int) (pumping.duration_sum + 30) / 60);
                pumpingInfo.setAvgSpendTime((int) (pumping.duration_avg + 30) / 60);
                maps.get(0).put(dateKey,  pumpingInfo);

            } else if ("dried_milk".equals(strType)) {
                StatisticResult.DriedMilkStat driedMilk = (StatisticResult.DriedMilkStat)daySum;
                DayAvgInfo driedMilkInfo = dayAvgInfo.get(0);
                driedMilkInfo.setCount((int)driedMilk.count);
                driedMilkInfo.setAvgAmount(UnitUtils.convertVolumeUnitValue(driedMilk.avg, "ml"));
                driedMilkInfo.setAmount(UnitUtils.convertVolumeUnitValue(driedMilk.sum, "ml"));

                driedMilkInfo.setInterval((int) (driedMilk.interval + 30) / 60);
                maps.get(0).put(dateKey,  driedMilkInfo);

            } else if ("weaning".equals(strType)) { //여긴 ml 기준임.

                StatisticResult.WeaningStat weaning = (StatisticResult.WeaningStat)daySum;
                dayAvgInfo.get(0).setCount((int)weaning.count);
                dayAvgInfo.get(0).setAvgAmount(UnitUtils.convertWeaningUnitValue(weaning.avg, "ml"));
                dayAvgInfo.get(0).setAmount(UnitUtils.convertWeaningUnitValue(weaning.sum, "ml"));

                dayAvgInfo.get(0).setInterval((int) (weaning.interval + 30) / 60);
                maps.get(0).put(dateKey,  dayAvgInfo.get(0));

            } else if ("diaper".equals(strType)) {

                // Diaper fills both maps for each date, urine counts in map 0 and feces counts in
                // map 1, matching the mCurrentMapIdx that the legend buttons set.
                StatisticResult.DiaperStat diaper = (StatisticResult.DiaperStat)daySum;
                dayAvgInfo.get(0).setCount((int)diaper.pee);
                dayAvgInfo.get(1).setCount((int)diaper.poo);
                maps.get(0).put(dateKey,  dayAvgInfo.get(0));
                maps.get(1).put(dateKey,  dayAvgInfo.get(1));

            } else if ("sleep".equals(strType)) {

                // Sleep keeps day values in map 0 and night values in map 1; setBarChartData reads
                // both maps for each date to build a two-part stack.
                StatisticResult.SleepStat sleep = (StatisticResult.SleepStat)daySum;
                dayAvgInfo.get(0).setCount((int)sleep.count_day);
                dayAvgInfo.get(1).setCount((int)sleep.count_night);

                dayAvgInfo.get(0).setAvgSpendTime((int)(sleep.avg_day + 30) / 60);
                dayAvgInfo.get(1).setAvgSpendTime((int)(sleep.avg_night + 30) / 60);

                dayAvgInfo.get(0).setSpentTime(((int)(sleep.sum_day + 30) / 60));
                dayAvgInfo.get(1).setSpentTime(((int)(sleep.sum_night + 30) / 60));

                dayAvgInfo.get(0).setInterval(((int)(sleep.interval_day + 30) / 60));
                dayAvgInfo.get(1).setInterval(((int)(sleep.interval_night + 30) / 60));

                maps.get(0).put(dateKey,  dayAvgInfo.get(0));
                maps.get(1).put(dateKey,  dayAvgInfo.get(1));
            } else if ("bath".equals(strType)) {
            } else if ("hospital".equals(strType)) {
            }
        }
    }

    /**
     * A key is dropped when its local-midnight time is before mPeriodStartMillis or after
     * mPeriodEndMillis. An unparsable key leaves startMillis at 0, which is before any window
     * start, so it is dropped as well.
     */
    private boolean isOutofRange(String date) {
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        long startMillis = 0;
        long endMillis = 0;

        try {
            Date dt = dateFormat.parse(date);
            startMillis = dt.getTime();

        } catch (ParseException e) {
        }

        endMillis = mPeriodEndMillis;

        if (startMillis > endMillis || startMillis < mPeriodStartMillis) return true;
        return false;
    }

    /**
     * Sleep passes all maps to the bar chart. Other types pass only the map at mCurrentMapIdx,
     * with the average-line color resolved from COLOR_FOR_VALUE_OF_A_DAY and the limit-line color
     * from COLOR_FOR_AVERAGE_OF_PERIOD.
     */
    private void setChartData(String legend, int[] colors, boolean changeTypeToLine) {
        if ("sleep".equals(mStatType)) {
            setBarChartData(mMaps, legend, colors);
        } else {
            setLineChartData(mMaps.get(mCurrentMapIdx), legend, getResources().getColor(COLOR_FOR_VALUE_OF_A_DAY), getResources().getColor(COLOR_FOR_AVERAGE_OF_PERIOD), changeTypeToLine);
        }
    }

    /**
     * Builds up to three line data sets from the sorted dates: the daily value, the per-record
     * average (only for amount and spent time), and a one-point set labelled as the total average.
     * The x value is the index among the dates present in the map, not the day offset from the
     * window start.
     */
    private void setLineChartData(HashMap<String, DayAvgInfo> filteredMap, String legend, int colorForDayData, int colorForTotalAverage, boolean changeType) {
        mLineChart.setDrawMarkers(false);
        mLineChart.setSelected(false);

        mXAxisStringFormat = new ArrayList<>();
        ArrayList<Entry> valueEntries = new ArrayList<>();
        ArrayList<Entry> averageEntries = new ArrayList<>();
        ArrayList<Entry> avgAverageEntries = new ArrayList<>();
        mCalendar.setTimeInMillis(mPeriodStartMillis);

        float massValue = 0;
        int avgExceptZero = 0;
        float top = 0;


        List<String> keys = new ArrayList<>(filteredMap.keySet());
        Collections.sort(keys);
        int iCount = keys.size();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        for (int i = 0; i < iCount; i++) {
            String date = keys.get(i);
            DayAvgInfo avgInfo = filteredMap.get(keys.get(i));
            float value = 0;
            float avgValue = 0;
            value = avgInfo.getAvgData(legend);
            avgValue = avgInfo.getAverageValueOfData(legend);

            // 0이 아닌 값만 기간 평균에 포함
            if (value != 0) {
                massValue += value;
                avgExceptZero++;
            }

            // top ends up as the largest daily value; the diaper branch uses it as the y label
            // count.
            if (i == 0) {
                top = value;
            } else {
                if (top < value ) {
                    top = value;
                }
            }

            long millis = 0;

            try {
                Date dt = dateFormat.parse(date);
                millis = dt.getTime();
                date = getShortDate(millis);

            } catch (ParseException e) {
            }

            mXAxisStringFormat.add(date);
            valueEntries.add(new Entry(i, value));
            averageEntries.add(new Entry(i, avgValue));
            if (i == 0) {
                avgAverageEntries.add(new Entry(i, value));
            }
            EvvoLinUtils.setDaysAfter(mCalendar, 1);
        }

        // Averages over non-zero days only: values 4, 0 and 6 give 10 / 2 = 5, not 10 / 3. With no
        // non-zero day the average is 0, and no division by zero happens.
        float average = avgExceptZero > 0 ? massValue / avgExceptZero : 0;

        int dataSetColor = mDbHelper.getColorByKey(getContext(), mStatType);
        LineDataSet lineDataSet, avgLineDataSet, avgAverageDataSet;

        lineDataSet = new LineDataSet(valueEntries, mDbHelper.getStringByKey(getContext(), mStatType) + " " + legend);
        // changeType swaps which line is dashed. Every caller passes false, which leaves the daily
        // line solid and the average line dashed; true reverses that.
        if (changeType) {
            lineDataSet.enableDashedLine(10f, 5f, 0f);
        }

        lineDataSet.setColor(dataSetColor);
        lineDataSet.setCircleColor(dataSetColor);
        lineDataSet.setLineWidth(1.5f);
        lineDataSet.setCircleRadius(1.8f);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawValues(false);

        // On API 18 and above, the area under the line uses the type's fade drawable. Below that,
        // a flat fill keeps the data set color's RGB with alpha 0x55, so 0xFF3366CC becomes
        // 0x553366CC.
        if (Utils.getSDKInt() >= 18) {
            lineDataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), getDrawableChartFade()));
        } else {
            lineDataSet.setFillColor(dataSetColor & 0x00FFFFFF | 0x55000000);
        }

        avgLineDataSet = new LineDataSet(averageEntries, mDbHelper.getStringByKey(getContext(), mStatType) + " " + legend + " " + getString(R.string.average));
        if (!changeType) {
            avgLineDataSet.enableDashedLine(10f, 5f, 0f);
        }
        avgLineDataSet.setColor(colorForDayData);
        avgLineDataSet.setCircleColor(colorForDayData);
        avgLineDataSet.setLineWidth(1f);
        avgLineDataSet.setCircleRadius(2f);
        avgLineDataSet.setDrawCircles(true);

        avgAverageDataSet = new LineDataSet(avgAverageEntries, getString(R.string.total_average));
        avgAverageDataSet.setColor(colorForTotalAverage);
        avgAverageDataSet.setDrawCircles(false);


        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(lineDataSet);

        if (getString(R.string.amount).equals(mCheckedLegend) || getString(R.string.amount_time).equals(mCheckedLegend)) {
            dataSets.add(avgLineDataSet);
        }

        dataSets.add(avgAverageDataSet);

        LineData chartData = new LineData(dataSets);
        chartData.setValueTextSize(CHART_FONT_SIZE);
        chartData.setDrawValues(false);
        // Pending viewport jobs from the previous data are cleared before the new data is set.
        mLineChart.clearAllViewportJobs();

        mLineChart.setData(chartData);

        // The period average is drawn as a dashed limit line labelled with its formatted value and
        // unit. Old limit lines are removed before it is added, so only the current window's line
        // shows.
        LimitLine ll = new LimitLine(average, getFormattedStringWithUnit(average));
        ll.enableDashedLine(4f, 4f, 0f);
        ll.setLineWidth(1f);
        ll.setLineColor(colorForTotalAverage);
        ll.setTextSize(CHART_FONT_SIZE);
        ll.setTextColor(getResources().getColor(R.color.text_default_black));

        YAxis yAxis = mLineChart.getAxisLeft();
        yAxis.setAxisMinimum(0f); // this replaces setStartAtZero(true)

        yAxis.removeAllLimitLines();
        yAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        yAxis.addLimitLine(ll);

        yAxis.setValueFormatter(mYAxisValueFormatterForUnit);
        // Diaper counts are whole numbers, so y labels step by 1 and the label count equals the
        // largest daily count.
        if ("diaper".equals(mStatType)) {
            yAxis.setGranularityEnabled(true);
            yAxis.setGranularity(1.0f);
            yAxis.setLabelCount((int)top);
        }

        mLineChart.getAxisRight().setEnabled(false);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        // The x axis spans 0 to VIEWING_PERIOD (28), however many dates were charted.
        xAxis.setAxisMinimum( 0f); // this replaces setStartAtZero(true)
        xAxis.setAxisMaximum( VIEWING_PERIOD );
        xAxis.setValueFormatter(mXAxisValueFormatter);
    }

    /**
     * Builds one stacked BarEntry per date in map 0 and reads that date from every map, so each
     * map must hold every key of map 0, as getChartData arranges for sleep. Values are minutes
     * divided by 60: 90 minutes of spent time becomes a 1.5-hour segment.
     */
    private void setBarChartData(ArrayList<HashMap<String,DayAvgInfo>> maps, String legend, int[] colors) {
        float[] totals = new float[mFilters.length];
        int[] counts = new int[mFilters.length];

        mBarChart.setDrawMarkers(false);
        mBarChart.setSelected(false);

        mXAxisStringFormat = new ArrayList<>();
        ArrayList<BarEntry> entries = new ArrayList<>();
        mCalendar.setTimeInMillis(mPeriodStartMillis);

        List<String> keys = new ArrayList<>(maps.get(0).keySet());
        Collections.sort(keys);
        int iCount = keys.size();
        for (int i = 0; i < iCount; i++) {
            String date = keys.get(i);
            float value[] = new float[maps.size()];
            for (int j =0 ; j < maps.size(); j++) {
                value[j] = maps.get(j).get(date).getAvgData(legend) / 60;
                if (value[j] != 0) {
                    totals[j] += value[j];
                    counts[j]++;
                }
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date dt = dateFormat.parse(date);
                date = getShortDate(dt.getTime());

            } catch (ParseException e) {
            }

            mXAxisStringFormat.add(date);
            // Reversing the stack values puts the last series at the bottom; with two series this
            // swaps day and night.
            if (bBaseOfSleepIsNap) {
                for (int k = 0; k < value.length / 2; k++) {
                    float temp = value[k];
                    value[k] = value[value.length - k - 1];
                    value[value.length - k - 1] = temp;
                }
            }

            entries.add(new BarEntry(i, value));
            EvvoLinUtils.setDaysAfter(mCalendar, 1);
        }

        for (int i = 0; i < mFilters.length; i++) {
            totals[i] /= counts[i];
        }

        YAxis yAxisLeft = mBarChart.getAxisLeft();
        yAxisLeft.setTextColor(getResources().getColor(R.color.text_default_black));

        yAxisLeft.setValueFormatter(mYAxisValueFormatterForTime);
        yAxisLeft.setAxisMinimum(0f); // this replaces setStartAtZero(true)

        mBarChart.getAxisRight().setEnabled(false);
        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        xAxis.setAxisMinimum( 0f); // this replaces setStartAtZero(true)
        xAxis.setAxisMaximum( VIEWING_PERIOD );
        xAxis.setValueFormatter(mXAxisValueFormatter);

        // Colors and labels are reversed on copies so they stay aligned with the reversed values,
        // while mLegendColors and mFilters keep their original order for the next toggle.
        int[] colorsSleep = colors.clone();
        String[] filters = mFilters.clone();
        if (bBaseOfSleepIsNap) {
            for (int j = 0; j < colorsSleep.length / 2; j++) {
                int temp = colorsSleep[j];
                colorsSleep[j] = colorsSleep[colorsSleep.length - j - 1];
                colorsSleep[colorsSleep.length - j - 1] = temp;
            }

            for (int j = 0; j < filters.length / 2; j++) {
                String temp = filters[j];
                filters[j] = filters[filters.length - j - 1];
                filters[filters.length - j - 1] = temp;
            }
        }

        // A single data set carries all the stacks, and its empty label leaves the legend to the
        // stack labels.
        BarDataSet set = new BarDataSet(entries, "");
        set.setColors(colorsSleep);
        set.setStackLabels(filters);
        set.setDrawValues(false);

        ArrayList<IBarDataSet> sets = new ArrayList<IBarDataSet>();
        sets.add(set);
        mBarChart.clearAllViewportJobs();

        BarData chartData = new BarData(sets);
        chartData.setValueTextSize(CHART_FONT_SIZE);
        mBarChart.setData(chartData);

        mBarChart.setFitBars(true);
    }

    /**
     * Fade drawable used for the line fill, chosen by type; an unknown type gets 0.
     */
    private int getDrawableChartFade() {
        if ("breast_feeding".equals(mStatType)) {
            return R.drawable.fade_breastfeeding;
        } else if ("pumped_milk".equals(mStatType)) {
            return R.drawable.fade_pumpedmilk;
        } else if ("pumping".equals(mStatType)) {
            return R.drawable.fade_pumping;
        } else if ("dried_milk".equals(mStatType)) {
            return R.drawable.fade_fomula;
        } else if ("weaning".equals(mStatType)) {
            return R.drawable.fade_babyfood;
        } else if ("diaper".equals(mStatType)) {
            return R.drawable.fade_diaper;
        } else if ("sleep".equals(mStatType)) {
            return R.drawable.fade_sleep;
        }
        return 0;
    }

    /**
     * Short "M/d" label for the x axis and the marker, built by EvvoLinUtils.getDayString with the
     * application context.
     */
    private String getShortDate(long millis) {
        return EvvoLinUtils.getDayString(getActivity().getApplicationContext(), millis, "M/d");
    }

    private String getDate(long millis) {
        return EvvoLinUtils.getDayString(getActivity().getApplicationContext(), millis);
    }

    /**
     * Drops data sets from the end of the current chart data, so a legend or period change starts
     * from fresh sets. Null chart data is left alone.
     */
    private void removeData() {
        if ("sleep".equals(mStatType)) {
            BarData data = mBarChart.getData();
            if (data != null) {
                for (int i = 0; i< mFilters.length * 2; i++) {
                    data.removeDataSet(data.getDataSetByIndex(data.getDataSetCount() - 1));
                    data.removeDataSet(data.getDataSetByIndex(data.getDataSetCount() - 1));
                }
            }
        } else {
            LineData data = mLineChart.getData();
            if (data != null) {
                for (int i = 0; i< mFilters.length * 2; i++) {
                    data.removeDataSet(data.getDataSetByIndex(data.getDataSetCount() - 1));
                }
            }
        }
    }

    private void enablePrevNextButton(boolean isEnable) {
        enablePrevButton(isEnable);
        enableNextButton(isEnable);
    }

    private void enablePrevButton(boolean isEnable) {
        ibPrev.setEnabled(isEnable);
    }

    private void enableNextButton(boolean isEnable) {
        ibNext.setEnabled(isEnable);
    }

    /**
     * Moves the window back: the new end is the end of the day before the old start, and the new
     * start is 27 days before that, so windows meet without overlapping. Days -27..0 become days
     * -55..-28. The interval flag is reset because the held data no longer matches the window.
     */
    private View.OnClickListener onPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCalendar.setTimeInMillis(mPeriodStartMillis);
            mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, 1);
            mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);

            mCalendar.setTimeInMillis(mPeriodEndMillis);
            mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, VIEWING_PERIOD - 1);
            mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);
            removeData();
            isRequestIntervalForSleep=false;
            runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_PREV);
        }
    };

    /**
     * Moves the window forward: the new start is the day after the old end, and the new end is 27
     * days later. onPostExecute disables the next button again once the window reaches the
     * present.
     */
    private View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCalendar.setTimeInMillis(mPeriodEndMillis);
            mCalendar = EvvoLinUtils.setDaysAfter(mCalendar, 1);
            mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);

            mCalendar.setTimeInMillis(mPeriodStartMillis);
            mCalendar = EvvoLinUtils.setDaysAfter(mCalendar, VIEWING_PERIOD - 1);
            mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);
            removeData();
            isRequestIntervalForSleep=false;
            runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_NEXT);
        }
    };


    /**
     * Holds one series' values for one date, filled by getChartData and read by the chart builders
     * through a legend label. Count, interval and spent time are whole numbers; amount is a float
     * after unit conversion.
     */
    class DayAvgInfo {
        private long mFirstMillis = 0;
        private long mLastMillis = 0;
        private int mInterval = 0;
        private int mCount = 0;
        private int mSpentTime = 0;
        private float mAmount = 0;
        private String mVolumeUnitBySettings = null;
        private float mAvgAmount ;
        private float mAvgSpendTime ;

        public DayAvgInfo() {
            this.mVolumeUnitBySettings = sVolumeUnitBySettings;
        }

        public void addInterval(int interval) {
            this.mInterval += interval;
        }
        public void setInterval(int interval) {
            this.mInterval = interval;
        }
        public int getInterval() {return this.mInterval;}
        private int getIntervalAvg() {
            if (this.mCount > 0 && this.mLastMillis > this.mFirstMillis) {
                return (int)((Math.abs((this.mLastMillis - this.mFirstMillis) / (this.mCount - 1))) / 1000 / 60);
            }
            return 0;
        }

        public void setCount(int cnt) {
            mCount = cnt;
        }
        public int getCount() {return this.mCount;}

        public void setSpentTime(int spentTime) {mSpentTime = spentTime;}
        public int getSpentTime(){return this.mSpentTime;}

        public void setAvgSpendTime(float avgSpendTime) {mAvgSpendTime = avgSpendTime;}

        public void setAmount(float value) {
            mAmount = value;
        }
        public float getAmount (){return mAmount;}

        public String getVolumeUnit() {
            return mVolumeUnitBySettings;
        }

        /**
         * Picks the field charted for a legend label: interval, count (also used for urine and
         * feces), amount or spent time. Any other label gives 0.
         */
        public float getAvgData(String legend) {
            if (legend.equals(getString(R.string.interval)))
            {
                return mInterval;
            }
            else if (legend.equals(getString(R.string.count_number)) || legend.equals(getString(R.string.urine)) || legend.equals(getString(R.string.feces))){
                return mCount;
            }
            else if (legend.equals(getString(R.string.amount))){
                return getAmount();
            }
            else if (legend.equals(getString(R.string.amount_time)))
            {
                return mSpentTime;
            }
            return 0;
        }

        /**
         * Per-record average for the day: the chosen total divided by mCount, so an amount of 300
         * over 4 records gives 75. A day with no records gives 0 instead of dividing by zero.
         */
        public float getAverageValueOfData(String legend) {
            if (this.mCount <= 0) return 0;
            float result = 0;

            if (legend.equals(getString(R.string.interval)))
            {
                result = mInterval;
            }
            else if (mCheckedLegend.equals(getString(R.string.count_number)) || mCheckedLegend.equals(getString(R.string.urine)) || mCheckedLegend.equals(getString(R.string.feces))){
                result = mCount;
            }
            else if (mCheckedLegend.equals(getString(R.string.amount))){
                result = getAmount();
            }
            else if (mCheckedLegend.equals(getString(R.string.amount_time)))
            {
                result = mSpentTime;
            }

            result /= mCount;
            return result;
        }

        public void setAvgAmount(float amount){mAvgAmount = amount;}
    }

    /**
     * Runs one statistic request off the UI thread. onPreExecute shows a progress dialog,
     * doInBackground returns a BackendResult, and onPostExecute fills and draws the chart.
     * setDirection must be called before execute.
     */
    class GetStatisticTask extends AsyncTask<String, Void, BackendResult<StatisticResult<Object>>> {
        ProgressDialog dialog;
        dirType direction;

        /**
         * Set from the task arguments in doInBackground and read back in onPostExecute, so the
         * filter is known again on the UI thread.
         */
        String activityType;
        String filter;

        private GetStatisticTask() {
        }

        public void setDirection (dirType dir) {
            this.direction = dir;
        }

        @Override
        protected void onPreExecute() {
            dialog = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        /**
         * strings[0] is the activity type and strings[1] the filter, either "" or
         * "all_without_interval" from runStatisticTask. The window is read from the fragment
         * fields when the task runs.
         */
        @Override
        protected BackendResult<StatisticResult<Object>> doInBackground(String... strings) {
            //activityTypes, filter ( "", interval )
            activityType = strings[0];
            filter = strings[1];

            Log.d(TAG, "GetStatisticTask.doInBackground() " + "activityType=" + activityType + ", filter=" + filter);

            BabyListItem selectedBaby = BabyListManager.getInstance().getCurrentBabyListItem();
            StatisticResult.StatisticParams params = new StatisticResult.StatisticParams();

            String babyId = selectedBaby.getBabyId();
            // The backend takes seconds, so millis are divided by 1000 as doubles, which keeps the
            // fractional part of the end-of-day value.
            double startSec = (double)mPeriodStartMillis / 1000;
            double endSec = (double)mPeriodEndMillis / 1000;

            boolean bNight = false;
            long nightStart = 0;

            // Local branch: taken for sleep with the 0-hour cut mode, or whenever the mode is the
            // auto-sleep-type mode. It downloads raw sleep records and aggregates them here
            // instead of requesting a server statistic.
            if (("sleep".equals(activityType) && SettingsUtil.getInstance().getCutSleepModeInt() == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_0_HOUR)
                || SettingsUtil.getInstance().getCutSleepModeInt() == SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_TIME_OF_AUTO_SLEEP_TYPE) { //sleep, 설정값에 따라서... 서버 계산식이 아니라 local 계산하는 부분으로 처리함.

                Log.w(TAG, "Calculate sleep stat");
                switch (SettingsUtil.getInstance().getCutSleepModeInt()) {
                    case SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_START_TIME:
                        bNight = false;
                        nightStart = 0;
                        break;

                    case SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_0_HOUR:
                        bNight = true;
                        break;

                    case SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_TIME_OF_AUTO_SLEEP_TYPE:
                        bNight = true;
                        if (SettingsUtil.getInstance().getAutoNightSleep()) {
                            // nightStart moves the day boundary earlier by the hours after the
                            // night-sleep threshold. A threshold of 21 gives (24 - 21) * 3600000 =
                            // 10,800,000 ms, so the boundary used in getSleepStatFromRecords moves
                            // 3 hours earlier.
                            nightStart = (24 - SettingsUtil.getInstance().getThresholdOfNightSleepStartInt()) * 60 * 60 * 1000;
                        }
                        break;

                    case SettingsUtil.MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE:
                        bNight = false;
                        nightStart = 0;
                        break;

                    default:
                        bNight = true;
                        break;
                }

                long yesterdayMillis = EvvoLinUtils.getPrevDayStartMillis(mPeriodStartMillis);

                // The download range runs from the day before the window to its end and is not
                // shifted. start and end, used for aggregation, are shifted earlier by nightStart.
                long startRange = yesterdayMillis;
                long endRange = mPeriodEndMillis;
                // 어제 밤 부터 포함해서 가져옴.
                long start = EvvoLinUtils.getEndMillisFromDayMillis(EvvoLinUtils.getPrevDayStartMillis(mPeriodStartMillis)) + 1 - nightStart;
                long end = mPeriodEndMillis - nightStart;

                Log.d(TAG, "sleep startRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(getContext(), startRange));
                Log.d(TAG, "sleep endRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(getContext(), endRange));

                ActivityRecordResult[] sleepRecord = ActivityRecordSyncManager.getInstance().downloadSleepRecords(babyId, startRange, endRange);
                StatisticResult<Object> sleepStat = getSleepStatFromRecords(start, end, bNight, nightStart, sleepRecord);
                // The local result is wrapped as a successful BackendResult, so onPostExecute
                // handles both sources the same way.
                BackendResult<StatisticResult<Object>> ret = new BackendResult<>();
                ret.setOk(sleepStat);
                return ret;
            }

            params.setBaby_oid(babyId);
            params.setActivity_type(activityType);
            params.setStarted_at(startSec);
            params.setEnded_at(endSec);

            // Server path: daily buckets in the device's default time zone, with a filter sent
            // only when it is non-empty.
            params.setInterval("daily");
            params.setTimezone(Util.getDefaultTimezoneId());

            if (!TextUtils.isEmpty(filter)) {
                params.setFilters(new String[]{filter});
            }

            return Statistic.getStatistic(params);
        }

        @Override
        protected void onPostExecute(final BackendResult<StatisticResult<Object>> result) {
            // The busy flag is cleared before any early return, so a finished task never blocks
            // the next request, even when the activity is gone.
            mIsDoingSync = false;

            if (!Util.isActivityAlive(mCallerActivity)) {
                return;
            }

            // The dialog is dismissed only when the activity is alive. After that, a fragment that
            // is no longer added stops before touching any views.
            dialog.dismiss();

            if (!isAdded()) {
                return;
            }

            if (!result.isOk()) {
                tvPeriod.setText(R.string.no_data);
                setViewNoDatas();
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
                return;
            }

            // An empty filter means the request included intervals, so a later switch to the sleep
            // interval legend can draw without a new request.
            if (TextUtils.isEmpty(filter)) {
                isRequestIntervalForSleep = true;
            }

            StatisticResult<Object> values = result.getData();
            if (values == null) {
                tvPeriod.setText(R.string.no_data);
                setViewNoDatas();
                return;
            }
            HashMap<String, Object> statMap = values.getStatistic();

            // Sets the period label and recomputes mPeriodStartMillis from the end before the data
            // is converted; getChartData then filters dates against that window.
            String period = getPeriodStringFromEnd(mPeriodEndMillis);
            tvPeriod.setText(period);

            getChartData(mMaps, mStatType, statMap, mFilters);
            setChartData(mCheckedLegend, mLegendColors, false);
            drawChart();
            enablePrevButton(true);

            switch(direction){
                case DIR_FIRST:
                    enableNextButton(false);
                    break;

                case DIR_NEXT:
                    // Next stays enabled only while the window ends before now, so a window that
                    // reaches the present cannot move further forward.
                    if (System.currentTimeMillis() <= mPeriodEndMillis) {
                        enableNextButton(false);
                    }
                    else {
                        enableNextButton(true);
                    }
                    break;

                case DIR_PREV:
                    enableNextButton(true);
                    break;

                case DIR_CURRENT:
                    break;

            }

            ((Button) mRootView.findViewById(R.id.btOptions)).setEnabled(true);
        }

    }

    @Override
    public void onPauseFragment() {
        // Pager callbacks: hiding only marks the page invisible, which makes runStatisticTask
        // ignore requests. Showing requests data with DIR_FIRST when neither chart holds data yet.
        mIsVisibleOnScreen = false;
    }

    @Override
    public void onResumeFragment() {
        if (!isAdded()) return;
        mIsVisibleOnScreen = true;
        if (!isSynced()) {
            runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_FIRST);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
     
        // Reloads the unit into the static sVolumeUnitBySettings before this start builds any
        // DayAvgInfo.
        if ("weaning".equals(mStatType)) {
            sVolumeUnitBySettings = UnitUtils.getSystemWeaningUnit(getContext());
        } else {
            sVolumeUnitBySettings = UnitUtils.getSystemVolumeUnit(getContext());
        }

        // The maps are emptied and the legend is re-read from the checked button, which also
        // restores mCurrentMapIdx for diaper.
        initChartMapData();

        Log.d(TAG, "currentFragment : " + mStatType);

        switch (rgLegend.getCheckedRadioButtonId()) {
            case R.id.raInterval :
                mCheckedLegend = getString(R.string.interval);
                break;
            case R.id.raNumber :
                mCheckedLegend = getString(R.string.count_number);
                break;
            case R.id.raSpentTime :
                mCheckedLegend = getString(R.string.amount_time);
                break;
            case R.id.raAmount :
                mCheckedLegend = getString(R.string.amount);
                break;
            case R.id.raUrine :
                mCheckedLegend = getString(R.string.urine);
                mCurrentMapIdx = 0;
                break;
            case R.id.raFeces :
                mCheckedLegend = getString(R.string.feces);
                mCurrentMapIdx = 1;
                break;
        }

        isRequestIntervalForSleep = false;

        // When a chart already shows data, it is cleared and reloaded for the same window with
        // DIR_CURRENT, leaving the navigation buttons as they were.
        if (isSynced()) {
            if (mLineChart != null) mLineChart.clear();
            if (mBarChart != null) mBarChart.clear();
            runStatisticTask(mStatType, mCheckedLegend, dirType.DIR_CURRENT);
        }
    }

    /**
     * The pager callbacks set mIsVisibleOnScreen; mIsDoingSync is true while a GetStatisticTask is
     * in flight.
     */
    private boolean mIsVisibleOnScreen = false;
    private boolean mIsDoingSync = false;

    /**
     * Drops the call when the page is hidden or a task is already running, so requests never
     * queue. Sleep with any legend except interval sends "all_without_interval"; every other case,
     * sleep interval included, sends an empty filter.
     */
    private void runStatisticTask(String statType, String filter, dirType dir) {
        if (!mIsVisibleOnScreen) return;
        if (mIsDoingSync) return;
        mIsDoingSync = true;

        GetStatisticTask getStatisticTask = new GetStatisticTask();
        getStatisticTask.setDirection(dir);
        if ("sleep".equals(statType) && !getString(R.string.interval).equals(filter)) {
            getStatisticTask.execute(mStatType, "all_without_interval");
        } else {
            getStatisticTask.execute(mStatType, "");
        }
    }

    /**
     * Creates an empty SleepStat for each local date, starting at start and stepping one day while
     * before end. It then credits each record's duration to the date the sleep started, or partly
     * to the next date when cutOverNight is set and the sleep crosses the day boundary. A record
     * whose date has no entry is left out.
     */
    private StatisticResult<Object> getSleepStatFromRecords(long start, long end, boolean cutOverNight, long nightStart, ActivityRecordResult[] records) {
        HashMap<String, Object> statisticsMap = new HashMap<String, Object>();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd");

        cal.setTimeInMillis(start);

        while (cal.getTimeInMillis() < end) {
            String dateStr = stf.format(cal.getTime());
            StatisticResult.SleepStat sleep = new StatisticResult.SleepStat();
            statisticsMap.put(dateStr, sleep);

            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        for (int i = 0; i < records.length; i++) {
            // The record's times are in seconds and are multiplied by 1000. durationSec below is
            // still in seconds.
            long sleepStartMillis = (long)(records[i].getStarted_at() * 1000);
            long sleepEndMillis = (long)(records[i].getEnded_at() * 1000);
            OptionSleep options = (OptionSleep) records[i].getOption();
            int durationSec = (int)options.getDuration();
            String sleepType = options.getSleep_type();
            options.getTarget_date();

            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(sleepStartMillis);
            String sleepDate = stf.format(cal1.getTime());

            cal1.setTimeInMillis(EvvoLinUtils.getNextDayStartMillis(sleepStartMillis));
            String nextDate = stf.format(cal1.getTime());

            StatisticResult.SleepStat stat = (StatisticResult.SleepStat)statisticsMap.get(sleepDate);
            StatisticResult.SleepStat nextDayStat = (StatisticResult.SleepStat)statisticsMap.get(nextDate);

            long nightSleepStart = 0;
            int nightSleepDuration = 0;

            // endOfDay is the boundary between the start date and the next date: one past the
            // value getEndMillisFromDayMillis gives for the start date, moved earlier by
            // nightStart.
            long endOfDay = EvvoLinUtils.getEndMillisFromDayMillis(sleepStartMillis) + 1 - nightStart; // 0시 or 지정한 시간 부터로 변경

            // Records that end before the aggregation start are ignored; those that start before
            // it but end after it still count.
            if (sleepEndMillis < start) {
                continue;
            }

            boolean isNight;
            // Any sleep_type other than "day", null included, counts as night sleep.
            isNight = !"day".equals(sleepType);
            nightSleepDuration = 0;
            if (cutOverNight == true && sleepEndMillis >= endOfDay) {
                Log.d(TAG, "tomorrow start = " + EvvoLinUtils.getVaccineDateAndTimeString(endOfDay, false));
                Log.d(TAG, "start = " + EvvoLinUtils.getVaccineDateAndTimeString(sleepStartMillis, false));
                Log.d(TAG, "end = " + EvvoLinUtils.getVaccineDateAndTimeString(sleepEndMillis, false));

                // 다음 날로 넘어간 부분은 다음 날의 밤잠으로 계산
                nightSleepStart = endOfDay;
                // A sleep that starts after the boundary goes wholly to the next date: with a
                // 21:00 boundary, a 22:00-06:00 sleep adds its full duration there. Otherwise only
                // the part after the boundary moves. With a midnight boundary, a 22:00-06:00 sleep
                // of 28800 s gives 21600 s to the next date and keeps 7200 s on the start date.
                if (sleepStartMillis > endOfDay) {
                    nightSleepStart = sleepStartMillis;
                    nightSleepDuration = durationSec;
                } else {
                    nightSleepDuration = (int)(sleepEndMillis - endOfDay) / 1000;
                }

                // The next date's part is always recorded as night sleep, whatever sleepType says,
                // and only when that date exists in the map.
                if (nextDayStat != null) {
                    nextDayStat.addNightSleep(nightSleepStart, sleepEndMillis, nightSleepDuration);
                    statisticsMap.put(nextDate, nextDayStat);
                }

                // The start date keeps the remainder, clamped at 0, with its end moved to just
                // before the boundary.
                if (nightSleepDuration > 0) {
                    durationSec -= nightSleepDuration;
                    Log.d(TAG, "today cut night end = " + EvvoLinUtils.getVaccineDateAndTimeString(sleepEndMillis, false));
                    sleepEndMillis = endOfDay - 1;

                    if (durationSec < 0) {
                        durationSec = 0;
                    }
                }
            }

            if (stat != null) {

                if (isNight) {
                    stat.addNightSleep(sleepStartMillis, sleepEndMillis, durationSec);
                } else {
                    stat.addDaySleep(sleepStartMillis, sleepEndMillis, durationSec);
                }
                statisticsMap.put(sleepDate, stat);
            }
        }



        StatisticResult<Object> msg = new StatisticResult<Object>();
        msg.setStatistic(statisticsMap);
        return msg;
    }

    /**
     * True when the chart this type uses holds data. The other chart is null, so only one side of
     * each test decides the result.
     */
    private boolean isSynced() {
        if ((mLineChart == null || mLineChart.getData() == null) && (mBarChart == null || mBarChart.getData() == null)) return false;
        return true;
    }
}
