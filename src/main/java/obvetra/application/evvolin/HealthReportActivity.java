/*
 * Shows a health report for the current baby over the last 72 hours. The report has a temperature
 * line chart with colored threshold guide lines and day markers, the latest temperature and
 * medicine entries with how long ago they happened, and lists of medicine and hospital records.
 * onResume fixes the time window, rebuilds an empty chart, resets the shared record map and the
 * unit settings, draws once, and then runs a sync. The sync callback fills mActivityMap under the
 * keys "temperature", "medicine" and "hospital" and redraws each section. Chart x values are Unix
 * seconds, so millisecond timestamps are divided by TIME_UNIT before reaching the chart and
 * multiplied back in the formatters. A button toggles between a whole-window overview and a zoomed
 * part view, and the menu saves or shares the chart image once storage permissions are granted.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.Chart.markerView.HealthMarkerView;
import obvetra.application.evvolin.ui.CustomBitmapPool;

/**
 * Content comes in through inflateContents, and getCurrentNavItemID reports the health entry as
 * the selected navigation item.
 */
public class HealthReportActivity extends BaseActivity {

    private final String TAG = "HealthReport";

    /**
     * Factor between the chart's x unit (seconds) and Java timestamps (milliseconds). Every
     * conversion in both directions uses it, so axis bounds, entries, guide lines and labels all
     * depend on it together.
     */
    private static final long TIME_UNIT = 1000;
    /**
     * 72 * 3600 = 259200 seconds, which is 72 hours.
     */
    private static final int VIEW_PERIOD_SECONDS = 72 * 3600;
    /**
     * Serves both as the stroke width of every guide line and, through mTemperGranularity, as the
     * step between horizontal guide lines. Changing it therefore also changes how many temperature
     * lines are drawn.
     */
    private static final float CHART_WIDTH_GUIDE_LINE = 1f;
    /**
     * Minimum spacing of x labels in the part view: 21600 s, so labels fall at least 6 hours
     * apart.
     */
    private static final int GRANULARITY_PARTVIEW = 3600 * 6; // seconds
    /**
     * Minimum spacing of x labels in the overview: 43200 s, so a 72-hour window gets at most about
     * six labels, matching the label count set in drawChart.
     */
    private static final int GRANULARITY_OVERVIEW = 3600 * 12; // seconds
    /**
     * Starting y-axis range for each unit. setChartTemperData only widens it to fit the data, so
     * in Celsius the axis always spans at least floor(35.4)=35 to ceil(40)=40.
     */
    private static final float defaultMinTemperatureC = 35.4f;
    private static final float defaultMaxTemperatureC = 40.0f;
    private static final float defaultMinTemperatureF = 95.5f;
    private static final float defaultMaxTemperatureF = 104f;
    private static final float MaxTemperatureC = 44f;
    private static final float MinTemperatureC = 33f;
    private static final float MaxTemperatureF = 111.2f;
    private static final float MinTemperatureF = 91.4f;
    /**
     * Thresholds that pick the colors of guide lines and of the latest value: at or above warning
     * is red, at or above attention is orange, a middle band is grey, and the lowest band is blue.
     */
    private static final float temperGuideDefaultC = 35f;
    private static final float temperGuideAttentionC = 38f;
    private static final float temperGuideWarningC = 40f;
    private static final float temperGuideDefaultF = 95f;
    private static final float temperGuideAttentionF = 100f;
    private static final float temperGuideWarningF = 104f;

    private int mDay;
    /**
     * Starts at 10, but each onResume replaces it from the health_hospital_size integer resource
     * before it is passed to the sync as the hospital record count.
     */
    private int HOSPITAL_RECORD_SIZE = 10;
    private boolean mIsStandardTempUnit;
    private BabyListItem mCurrentBaby;

    /**
     * Copied from the C or F constants by setUnit and read by setGuideLines and
     * setRecentTemperatureInfo.
     */
    private float mTemperGuideAttention;
    private float mTemperGuideDefault;
    private float mTemperGuideWarning;

    /**
     * Step between horizontal guide lines; setUnit sets it to CHART_WIDTH_GUIDE_LINE, which is 1.
     */
    private float mTemperGranularity;
    private String mTemperUnitString, mTemperUnit;
    private float mTemperMinValue, mTemperMaxValue;

    private IAxisValueFormatter mXAxisValueFormatter, mXAxisMarkerViewValueFormatter, mYAxisValueFormatterForUnit, mYAxisMarkerViewValueFormatter;

    /**
     * Records from the sync, keyed by "temperature", "medicine" and "hospital". Index 0 of a list
     * is read as the most recent record, and the chart reverses the list, so lists are expected
     * newest first.
     */
    private HashMap<String, ArrayList<DailyRecordItem>> mActivityMap;
    private Calendar mCalendar;
    /**
     * Report window in epoch milliseconds, set by setTime. Both the sync request and the x-axis
     * bounds use it; it stays -1 until the first onResume.
     */
    private long mPeriodStartMillis = -1, mPeriodEndMillis = -1;
    private Toolbar mToolbar;

    private ActivityRecordDatabaseHelper mDbHelper;
    private FrameLayout mChartLayout;
    private LinearLayout mTemperLayout, mMedicineLyaout, mHospitalLayout;

    /**
     * Marker labels keyed by the exact float x value of each temperature entry. This lets the
     * marker formatter return an "MM/dd HH:mm" string for a highlighted point; the map is rebuilt
     * on each setChartTemperData.
     */
    private HashMap<Float, String> mXAxisMarkerViewStringFormat = null;
    private LineChart mTemperChartView;
    /**
     * True shows the whole window and false the zoomed part view. btOverview flips it, and
     * drawChart and refreshOverviewButton read it.
     */
    private boolean mIsOverview = true;
    private Button btOverview;
    private boolean mIs24Format = false;
    private ImageView mBabyPicture;
    private TextView mBabyName, mtvRecentTemper, mtvRecentMedicine, mtvRecentTemperTimeAgo, mtvRecentMedicineTimeAgo;

    /**
     * X value in seconds of the newest temperature entry, used to place the part view. It is reset
     * to 0 whenever the chart is rebuilt or its data replaced.
     */
    private float mRecentTimePosition = 0f;

    /**
     * Converting the UNIX timestamp (seconds) to a date string, for example "06:55".
     */
    private SimpleDateFormat xLabelFormat = new SimpleDateFormat("HH:mm");
    /**
     * Snap margin and hour length in milliseconds for x labels: a tick within 5 minutes of an hour
     * boundary is printed as that hour.
     */
    private long FLOOR_CEIL_MARGIN = 5 * 60 * 1000;
    private long HOUR_ROUND = 60 * 60 * 1000;

    /**
     * Only binds views and the toggle listener. Loading data is left to onResume, which runs each
     * time the screen comes back to the foreground.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.health_report_activity);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mDbHelper = ActivityRecordDatabaseHelper.getInstance(getApplicationContext());
        mChartLayout = (FrameLayout) findViewById(R.id.lineChartLayout);
        mTemperLayout = (LinearLayout) findViewById(R.id.temperLayout);
        mMedicineLyaout = (LinearLayout) findViewById(R.id.medicineLayout);
        mHospitalLayout = (LinearLayout) findViewById(R.id.hospitalLayout);
        mBabyPicture = (ImageView) findViewById(R.id.ivBabyPicture);
        mBabyName = (TextView) findViewById(R.id.tvName);
        mtvRecentTemper = (TextView) findViewById(R.id.tvRecentTemper);
        mtvRecentTemperTimeAgo = (TextView) findViewById(R.id.tvRecentTemperTimeAgo);
        mtvRecentMedicine = (TextView) findViewById(R.id.tvRecentMedicine);
        mtvRecentMedicineTimeAgo = (TextView) findViewById(R.id.tvRecentMedicineTimeAgo);
        btOverview = (Button) findViewById(R.id.btOverview);
        btOverview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling rebuilds the whole chart rather than only re-zooming. removeData drops
                // the old data and limit lines, initChartView creates a fresh LineChart with its
                // zoom reset, and setChartTemperData re-adds the entries and guide lines. With no
                // map yet, only the flag flips, and the button text catches up at the next
                // refresh.
                mIsOverview = !mIsOverview;
                if (mActivityMap != null) {
                    removeData();
                    initChartView();
                    setChartTemperData(mActivityMap.get("temperature"));
                    refreshChart();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        mCalendar = Calendar.getInstance();
        mIs24Format = Util.is24Format(getApplicationContext());

        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        // Without a current baby the screen toasts and leaves. The return keeps the rest of
        // onResume from dereferencing the null item.
        if (mCurrentBaby == null) {
            Util.showToast(HealthReportActivity.this, getString(R.string.fail_current_baby));
            onBackPressed();
            return;
        }
        mDay = (int)EvvoLinUtils.getDaysFromBirth(mCurrentBaby.getBabyId());
        HOSPITAL_RECORD_SIZE = getResources().getInteger(R.integer.health_hospital_size);

        // setTime must come before runSync and before any chart data, because the sync request and
        // the axis bounds read the window. initChartView must come before initChartMapData, since
        // removeData reads mTemperChartView. setUnit must come before refreshUI, because the
        // latest-temperature color and unit string come from it. The first refreshUI draws an
        // empty map, showing the no-data state until the sync answers.
        setBabyUI();
        setTime();
        initChartView();
        initChartMapData();
        setUnit();
        refreshUI();
        runSync();
    }

    /**
     * Asks for this window's temperature and medicine records and up to HOSPITAL_RECORD_SIZE
     * hospital records. On success with a result object, the old chart data is removed and the map
     * replaced. Otherwise the previous map is kept and redrawn; it is never null here because
     * onResume creates it before calling.
     */
    public void runSync() {
        ActivityRecordSyncManager.getInstance().runHealthSyncTask(this, BabyListManager.getInstance().getCurrentBabyId(),
                mPeriodStartMillis, mPeriodEndMillis, HOSPITAL_RECORD_SIZE, new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
                    @Override
                    public void done(ActivityRecordSyncManager.SyncResult syncResult, Object obj) {
                        if (syncResult.isOK() && obj != null) {
                            removeData();
                            mActivityMap = (HashMap<String, ArrayList<DailyRecordItem>>) obj;
                        }
                        // Each section setter treats a null or empty list as no data and shows its
                        // placeholder.
                        setChartTemperData(mActivityMap.get("temperature"));
                        setMedicineView(mActivityMap.get("medicine"));
                        setHospitalView(mActivityMap.get("hospital"));
                        refreshUI();
                    }
                });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mToolbar.setTitle(getString(R.string.health_title));
        // The up arrow is shown with a white back icon. Its selection is not handled in
        // onOptionsItemSelected's switch and falls through to the superclass.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stat_chart_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The name is "evvolin_" plus the current year, month, day, hour, minute and second
        // digits, so saves made in different seconds get different file names.
        final String fileName = "evvolin_" + sdf.format(calendar.getTime());

        switch (item.getItemId()) {
            case R.id.actionSaveToGallery:
                // Both menu actions need read and write external storage permission. TedPermission
                // shows the rationale and calls this listener once the user answers.
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                        Util.sendGAEvent(getApplication(), "HealthReport", "SaveToGallery", "Health");
                        // saveToGallery writes the current chart bitmap as a PNG at quality 90,
                        // and its boolean result picks the success or failure toast.
                        if (mTemperChartView.saveToGallery(fileName + ".png", 90)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Util.sendGAEvent(getApplication(), "HealthReport", "PermissionDenied", "SaveToGallery");
                    }
                };

                TedPermission.with(HealthReportActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setGotoSettingButtonText(R.string.settings)
                        .check();
                return true;
            case R.id.actionShare:
                permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(getApplication(), "HealthReport", "Share", "Health");

                        // makeEvvoLinDir runs first so the folder exists before the chart writes
                        // into it, and its returned path is reused to build the path handed to
                        // shareImage.
                        String baseDir = makeEvvoLinDir();
                        // The "/baby_time" folder here must match makeEvvoLinDir, or the shared
                        // path points at a missing file.
                        if (mTemperChartView.saveToPath(fileName, "/baby_time")) {
                            shareImage(baseDir + File.separator + fileName + ".png");
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Util.sendGAEvent(getApplication(), "HealthReport", "PermissionDenied", "share");
                    }
                };

                TedPermission.with(HealthReportActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setGotoSettingButtonText(R.string.settings)
                        .check();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void setUnit() {
        SettingsUtil settingsutil = SettingsUtil.getInstance();
        mIsStandardTempUnit = settingsutil.getStandardTempUnitUsed();
        mTemperUnit = UnitUtils.getSystemTemperatureUnit(getApplicationContext());
        // Celsius is used when no system unit is known, or when the unit is C but the
        // standard-unit setting is off, which also forces that flag on.
        if (mTemperUnit == null || ("C".equals(mTemperUnit) && !mIsStandardTempUnit) ) {
            mIsStandardTempUnit = true;
            mTemperUnit = "C";
        }

        mTemperGranularity = CHART_WIDTH_GUIDE_LINE;
        if("C".equals(mTemperUnit)) {
            mTemperUnitString = getString(R.string.unit_title_celsius);
            mTemperMinValue = defaultMinTemperatureC;
            mTemperMaxValue = defaultMaxTemperatureC;
            mTemperGuideDefault = temperGuideDefaultC;
            mTemperGuideAttention = temperGuideAttentionC;
            mTemperGuideWarning = temperGuideWarningC;
        } else if("F".equals(mTemperUnit)) {
            mTemperUnitString = getString(R.string.unit_title_fahrenheit);
            mTemperMinValue = defaultMinTemperatureF;
            mTemperMaxValue = defaultMaxTemperatureF;
            mTemperGuideDefault = temperGuideDefaultF;
            mTemperGuideAttention = temperGuideAttentionF;
            mTemperGuideWarning = temperGuideWarningF;
        } else {
            mTemperUnitString = "";
        }
    }

    private void setTime() {
        mCalendar = Calendar.getInstance();
        mPeriodEndMillis = mCalendar.getTimeInMillis();
        // The int product 72 * 3600 is promoted to long by TIME_UNIT, giving 259,200,000 ms
        // between start and end.
        mPeriodStartMillis = mPeriodEndMillis - VIEW_PERIOD_SECONDS * TIME_UNIT;
    }

    private void setLastInfo() {
        setRecentTemperatureInfo();
        setRecentMedicineInfo();
    }

    /**
     * Shows the first temperature record with its converted value to one decimal, its age and a
     * threshold color. In Celsius, 38.5 is orange (from 38 up to below 40), 40.0 is red, 36.7 grey
     * and 34.9 blue. Here 35.0 itself counts as grey, unlike the guide lines.
     */
    private void setRecentTemperatureInfo() {
        String recentTemper = getString(R.string.no_info_for_last_info), timeAgo = "";
        int colorRecentTemper = ContextCompat.getColor(getApplicationContext(), R.color.textGrey);
        if (mActivityMap != null && mActivityMap.get("temperature") != null) {
            ArrayList<DailyRecordItem> recentRecord = mActivityMap.get("temperature");
            DailyRecordItem dailyRecord = (recentRecord.size() > 0) ? recentRecord.get(0) : null;
            if (dailyRecord != null) {
                float temper = UnitUtils.convertTemperatureValue(dailyRecord.getAmount(), dailyRecord.getVolumeUnit());
                recentTemper = getString(R.string.format_float_value_and_unit_d_point_1, temper, mTemperUnitString);
                timeAgo = "(" + getTimeAgoString(dailyRecord.getMillis()) + ")";
                if (temper >= mTemperGuideWarning) {
                    colorRecentTemper = ContextCompat.getColor(getApplicationContext(), R.color.md_red_800);
                } else if (temper >= mTemperGuideAttention) {
                    colorRecentTemper = ContextCompat.getColor(getApplicationContext(), R.color.md_orange_800);
                } else if (temper >= mTemperGuideDefault) {
                    colorRecentTemper = ContextCompat.getColor(getApplicationContext(), R.color.textGrey);
                } else {
                    colorRecentTemper = ContextCompat.getColor(getApplicationContext(), R.color.md_blue_800);
                }
            }
        }
        mtvRecentTemper.setText(recentTemper);
        mtvRecentTemper.setTextColor(colorRecentTemper);
        mtvRecentTemperTimeAgo.setText(timeAgo);
    }

    private void setRecentMedicineInfo() {
        String recentMedicine = getString(R.string.no_info_for_last_info), timeAgo = "";
        if (mActivityMap != null && mActivityMap.get("medicine") != null) {
            ArrayList<DailyRecordItem> dailyRecordArrayList = mActivityMap.get("medicine");
            DailyRecordItem dailyRecord = (dailyRecordArrayList.size() > 0) ? dailyRecordArrayList.get(0) : null;
            if (dailyRecord != null) {
                // With no item name, the label falls back to the database helper's localized
                // string for the "medicine" key.
                recentMedicine = !TextUtils.isEmpty(dailyRecord.getItemName()) ? dailyRecord.getItemName() : mDbHelper.getStringByKey(getApplicationContext(), "medicine");
                timeAgo = "(" + getTimeAgoString(dailyRecord.getMillis()) + ")";
            }
        }
        mtvRecentMedicine.setText(recentMedicine);
        mtvRecentMedicineTimeAgo.setText(timeAgo);
    }

    /**
     * Measures age against the window end rather than the live clock, so it is correct as of the
     * last onResume. A future timestamp counts as zero. 30 s gives the "just now" string;
     * 3,620,000 ms gives 1 hour and 60-60=0 minutes, so the hours-only string; 5,400,000 ms gives
     * 1 hour 30 minutes; 1,500,000 ms gives 25 minutes.
     */
    private String getTimeAgoString(long targetTimeMillis) {
        long diffMillis = mPeriodEndMillis - targetTimeMillis;
        if (diffMillis < 0) diffMillis = 0;
        long diffHours = diffMillis / (60 * 60 * 1000);
        long diffMin = diffMillis / (60 * 1000) - diffHours * 60;
        return ((diffMin < 1) && diffHours == 0) ? getString(R.string.last_item_right_ago)
                : ((diffHours > 0) ? ((diffMin < 1) ? String.format(getString(R.string.last_item_n_hours_ago), diffHours) : String.format(getString(R.string.last_item_n_hours_n_minutes_ago), diffHours, diffMin))
                : String.format(getString(R.string.last_item_n_minutes_ago), diffMin));
    }

    private void setBabyUI() {
        // The icon is cropped to a circle, with the default profile drawable used if loading
        // fails.
        Glide.with(this).load(mCurrentBaby.getDownloadedImageForIcon())
                .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                .error(R.drawable.icn_profile_default).into(mBabyPicture);
        // The baby's name passes through KoreanUtil.getComleteWordByJongsung with the
        // suffix_of_name string before being formatted into the header.
        String suffix = KoreanUtil.getComleteWordByJongsung(mCurrentBaby.getBabyName(), getString(R.string.suffix_of_name), "");
        mBabyName.setText(getString(R.string.health_name_info, suffix));
    }

    /**
     * Replaces the chart with a new LineChart on each call, so earlier zoom, data, marker and
     * limit lines are discarded. The formatters are rebuilt and attached to the new instance.
     */
    private void initChartView() {
        mChartLayout.removeAllViews();
        mRecentTimePosition = 0f;
        mTemperChartView = new LineChart(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mChartLayout.addView(mTemperChartView, params);

        // define a custom ValueFormatter for showing X axis label as time
        mXAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // convert it to milliseconds
                long valueMillis = (long) value * TIME_UNIT;
                // floor or ceiling it to the hour when within a fixed margin
                long rem = valueMillis % HOUR_ROUND;
                // For example, 10:03:20 leaves 200,000 ms ≤ 300,000 and prints 10:00; 10:56 leaves
                // 3,360,000 ≥ 3,300,000, adds 240,000 and prints 11:00; 10:30 prints unchanged.
                if (rem <= FLOOR_CEIL_MARGIN) {
                    valueMillis -= rem;
                } else if (rem >= HOUR_ROUND - FLOOR_CEIL_MARGIN) {
                    valueMillis += HOUR_ROUND - rem;
                }
                // format the UNIX timestamp to time string
                return xLabelFormat.format(new Date(valueMillis));
            }
        };

        // define a custom ValueFormatter for showing the X value of the marker view
        mXAxisMarkerViewValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Any x without a stored label, such as a position that is not a recorded entry,
                // gets empty text instead of a time.
                if(mXAxisMarkerViewStringFormat == null || mXAxisMarkerViewStringFormat.get(value) == null) return "";
                String timeString = mXAxisMarkerViewStringFormat.get(value);
                if(timeString != null) {
                    return timeString;
                }
                return "";
            }
        };

        // define a custom ValueFormatter for showing Y axis label with unit
        mYAxisValueFormatterForUnit = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getFormattedStringWithUnit(value);
            }
        };

        // Shares the axis label format so the marker's y text matches the axis, for example one
        // decimal plus the unit string.
        mYAxisMarkerViewValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getFormattedStringWithUnit(value);
            }
        };

        // Caps the visible x span at the 72-hour window, measured in seconds like all x values.
        mTemperChartView.setVisibleXRangeMaximum(VIEW_PERIOD_SECONDS);
        mTemperChartView.setBackgroundColor(getResources().getColor(R.color.body_background));
        mTemperChartView.setHighlightPerTapEnabled(true);
        mTemperChartView.setDoubleTapToZoomEnabled(false);
        mTemperChartView.setTouchEnabled(true);
        mTemperChartView.setDragEnabled(true);
        mTemperChartView.setScaleEnabled(true);
        mTemperChartView.setPinchZoom(false);
        mTemperChartView.setNoDataText(getString(R.string.no_info_for_last_info));
        mTemperChartView.setNoDataTextColor(ContextCompat.getColor(getApplicationContext(), R.color.cloudyBlue));
        mTemperChartView.getDescription().setEnabled(false);

        // The marker shows a tapped point using the two marker formatters: the stored date label
        // for x and the unit-formatted temperature for y.
        HealthMarkerView markerView = new HealthMarkerView(this, mXAxisMarkerViewValueFormatter, mYAxisMarkerViewValueFormatter);
        markerView.setChartView(mTemperChartView);
        mTemperChartView.setMarker(markerView);

        Legend l = mTemperChartView.getLegend();
        l.setEnabled(false);

        XAxis xAxis = mTemperChartView.getXAxis();
        xAxis.setValueFormatter(mXAxisValueFormatter);
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightGrayAlpha40));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(getResources().getColor(R.color.textLightGrey));
        xAxis.setTextSize(10f);
        xAxis.setDrawAxisLine(true);

        // Only the left axis carries temperatures; setChartTemperData disables the right one.
        YAxis leftAxis = mTemperChartView.getAxisLeft();
        leftAxis.setValueFormatter(mYAxisValueFormatterForUnit);
        leftAxis.setTextColor(getResources().getColor(R.color.textBlack));
        leftAxis.setTextSize(10f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(true);
    }


    /**
     * Keeps the same map object but empties it, so every section draws as empty until runSync
     * delivers. Any chart data is removed as well.
     */
    private void initChartMapData() {
        if (mActivityMap == null) {
            mActivityMap = new HashMap<String, ArrayList<DailyRecordItem>>();
        } else {
            mActivityMap.clear();
        }
        removeData();
    }

    /**
     * Draws one dashed horizontal line per whole degree between the bounds, then one vertical line
     * at the start of each day in the window. In Celsius with 35–40: 35 is blue because it is not
     * above the default, 36 and 37 are light grey, 38 and 39 orange, and 40 red, for six lines.
     */
    private void setGuideLines(int minValue, int maxValue) {
        int colorDefaultGuideLine = ContextCompat.getColor(this, R.color.textGrey);
        int guideLineCount = 0;
        int guideLineColor;
        boolean useDivideTwo = !"F".equals(mTemperUnit);

        // i is an int, and the compound += truncates the float step back to int, so the
        // granularity must stay at least 1 for the loop to advance.
        for (int i = minValue; i <= maxValue; ) {
            // in Fahrenheit only even values get a guide line
            if(!useDivideTwo && i % 2 != 0) {
                i += mTemperGranularity;
                continue;
            }
            if(i >= mTemperGuideWarning) {
                guideLineColor = ContextCompat.getColor(this, R.color.md_red_800);
            } else if (i >= mTemperGuideAttention) {
                guideLineColor = ContextCompat.getColor(this, R.color.md_orange_800);
            } else if (i > mTemperGuideDefault) {
                guideLineColor = ContextCompat.getColor(this, R.color.light_gray);
            } else {
                guideLineColor = ContextCompat.getColor(this, R.color.md_blue_800);
            }
            setChartHorizontalGuideLine(UnitUtils.convertTemperatureValue(i, mTemperUnit), "", guideLineColor);
            i += mTemperGranularity;
            guideLineCount++;
        }

        YAxis leftAxis = mTemperChartView.getAxisLeft();
        leftAxis.setGranularityEnabled(true);
        // Axis labels step by 1 degree in Celsius and 2 in Fahrenheit, matching the guide lines.
        // The label count equals the number of lines drawn.
        leftAxis.setGranularity(useDivideTwo ? 1f : 2f);
        leftAxis.setLabelCount(guideLineCount);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mPeriodEndMillis);
        int colorDayStartGuideLine = ContextCompat.getColor(this, R.color.textGrayAlpha60);
        // Walks back from the window end one calendar step at a time, drawing a day-labelled line
        // at each day start in seconds, and stops once the calendar is no longer after the window
        // start.
        while (calendar.getTimeInMillis() > mPeriodStartMillis) {
            long dayStartMillis = EvvoLinUtils.getStartOfDay(calendar);
            setChartVerticalGuildeLine(dayStartMillis/ TIME_UNIT, EvvoLinUtils.getDayString(this, dayStartMillis), colorDayStartGuideLine);
            calendar = EvvoLinUtils.setDaysBefore(calendar, 1);
        }
    }

    private void setChartHorizontalGuideLine(float yValue, String label, int guideColor) {
        LimitLine ll = new LimitLine(yValue, label);
        // Dashes are 16 px drawn and 5 px gap, with no phase offset.
        ll.enableDashedLine(16f, 5f,0f);
        ll.setLineWidth(CHART_WIDTH_GUIDE_LINE);
        ll.setLineColor(guideColor);
        mTemperChartView.getAxisLeft().addLimitLine(ll);
    }

    /**
     * Day-start marker: xValue is in seconds, and the label sits at the bottom right of the line.
     */
    private void setChartVerticalGuildeLine(long xValue, String label, int guideColor) {
        LimitLine ll = new LimitLine(xValue, label);
        ll.setLineWidth(CHART_WIDTH_GUIDE_LINE);
        ll.setLineColor(guideColor);
        ll.setTextSize(11f);
        ll.setTextColor(ContextCompat.getColor(HealthReportActivity.this, R.color.textLightGrey));
        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        mTemperChartView.getXAxis().addLimitLine(ll);
    }

    /**
     * Returns early when the chart holds no data, leaving its limit lines in place. Otherwise it
     * removes data sets from the last index down, clears the chart, and drops all limit lines on
     * both axes, so guide lines must be redrawn afterwards.
     */
    private void removeData() {
        LineData lineData = mTemperChartView.getData();

        if (lineData == null) {
            return;
        }

        while (lineData.getDataSetCount() > 0) {
            lineData.removeDataSet(lineData.getDataSetByIndex(lineData.getDataSetCount() - 1));
        }
        mTemperChartView.clear();

        mTemperChartView.getAxisLeft().removeAllLimitLines();
        mTemperChartView.getXAxis().removeAllLimitLines();
    }

    private String getFormattedStringWithUnit(float value) {
        // One decimal plus the unit string; with an unknown unit the string is empty and only the
        // number shows.
        return getString(R.string.format_float_value_and_unit_d_point_1, value, mTemperUnitString);
    }

    private void refreshOverviewButton() {
        // The button names the mode it will switch to, not the current one.
        if (mIsOverview) {
            btOverview.setText(R.string.partview);
        } else {
            btOverview.setText(R.string.overview);
        }
    }

    synchronized private void drawChart() {
        // fitScreen resets any zoom first, so repeated calls do not compound the 3x part-view
        // zoom.
        mTemperChartView.fitScreen();
        XAxis xAxis = mTemperChartView.getXAxis();
        if (mIsOverview) {
            xAxis.setDrawGridLines(true);
            xAxis.setGranularityEnabled(true);
            xAxis.setLabelCount(6, false);
            xAxis.setGranularity(GRANULARITY_OVERVIEW);
            xAxis.setGridLineWidth(0.4f);
            xAxis.setGridColor(ContextCompat.getColor(getApplicationContext(), R.color.textGrayAlpha30));
            // The overview starts the view at the window start.
            mTemperChartView.moveViewToX(mPeriodStartMillis / TIME_UNIT);
        } else {
            xAxis.setDrawGridLines(true);
            xAxis.setGranularityEnabled(true);
            xAxis.setLabelCount(4, false);
            xAxis.setGranularity(GRANULARITY_PARTVIEW);
            xAxis.setGridLineWidth(0.6f);
            xAxis.setGridColor(ContextCompat.getColor(getApplicationContext(), R.color.textGrayAlpha40));

            // Zooming x by 3 shows a third of the 72 hours, so 24 hours are visible.
            mTemperChartView.zoom(3f, 1f, 0f, 0f);
            float startPosition = xAxis.getAxisMinimum();
            float endPosition = xAxis.getAxisMaximum();
            // The view starts 22 hours before the newest entry. This is clamped to the axis
            // minimum and to 24 hours before the maximum, so the view never runs past the end.
            // Newest at end-1h gives end-23h, capped to end-24h; newest at end-50h gives end-72h,
            // which is the minimum.
            startPosition = mRecentTimePosition - 3600 * 22;
            if (startPosition < xAxis.getAxisMinimum()) startPosition = xAxis.getAxisMinimum();
            endPosition = endPosition - 3600 * 24;
            if (startPosition > endPosition) startPosition = endPosition;
            mTemperChartView.moveViewToX(startPosition);
        }
        mTemperChartView.notifyDataSetChanged();
        mTemperChartView.invalidate();
    }

    /**
     * Refreshes the latest-value texts as well as the chart, whereas refreshChart below only
     * updates the button and chart.
     */
    synchronized private void refreshUI() {
        setLastInfo();
        refreshOverviewButton();
        drawChart();
    }

    synchronized private void refreshChart() {
        refreshOverviewButton();
        drawChart();
    }

    /**
     * Resets the position and placeholder, then either hides the chart and toggle (no data) or
     * builds a single line data set and sets the y range, x range and guide lines. It relies on
     * setUnit having set the range and thresholds, and on mCalendar being initialized by onResume.
     */
    private void setChartTemperData(ArrayList<DailyRecordItem> temperatureArrayList) {
        mRecentTimePosition = 0f;
        removeNoDataTextView(mTemperLayout);
        if (temperatureArrayList == null || temperatureArrayList.size() <= 0) {
            mChartLayout.setVisibility(View.GONE);
            btOverview.setVisibility(View.GONE);
            addNoDataTextView(mTemperLayout);
            return;
        }
        btOverview.setVisibility(View.VISIBLE);
        mChartLayout.setVisibility(View.VISIBLE);
        mXAxisMarkerViewStringFormat = new HashMap<>();
        ArrayList<Entry> vals = new ArrayList<Entry>();
        float minYValue = 0f, maxYValue = 0f, maxXValue = 0f;
        for (int i = 0; i < temperatureArrayList.size(); i++) {
            // Reads the list from its last element to its first, turning a newest-first list into
            // the ascending x order a line chart draws left to right.
            DailyRecordItem dailyRecord = temperatureArrayList.get(temperatureArrayList.size() - 1 - i);
            float xValue = ((dailyRecord.getMillis() / TIME_UNIT));
            mCalendar.setTimeInMillis(dailyRecord.getMillis());
            float yValue = UnitUtils.convertTemperatureValue(dailyRecord.getAmount(), dailyRecord.getVolumeUnit());
            // The first entry seeds both bounds, and later entries only widen them.
            if (i == 0 || minYValue > yValue) minYValue = yValue;
            if (i == 0 || maxYValue < yValue) maxYValue = yValue;
            if (maxXValue == 0f || maxXValue < xValue) maxXValue = xValue;
            // mCalendar is used only as scratch here, to turn the record's time into its marker
            // label.
            mXAxisMarkerViewStringFormat.put(xValue,
                    EvvoLinUtils.getDayString(getApplicationContext(), mCalendar.getTimeInMillis(), "MM/dd HH:mm"));
            vals.add(new Entry(xValue, yValue));
        }
        int color = mDbHelper.getColorByKey(getApplicationContext(), "temperature");
        LineDataSet setComp1 = new LineDataSet(vals, "temperature");
        setComp1.setColor(color);
        setComp1.setCircleColor(color);
        setComp1.setLineWidth(2f);
        setComp1.setCircleRadius(4f);
        setComp1.setDrawCircleHole(false);
        setComp1.setDrawFilled(true);
        setComp1.setDrawValues(false);
        setComp1.setHighLightColor(ContextCompat.getColor(HealthReportActivity.this, R.color.md_orange_500));
        if (Utils.getSDKInt() >= 18) {
            // fill drawable only supported on api level 18 and above
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fade_temperature);
            setComp1.setFillDrawable(drawable);
        } else {
            // Keeps the RGB of the data color and sets alpha to 0x55. For example, 0xFF3366CC
            // becomes 0x553366CC.
            setComp1.setFillColor((color & 0x00FFFFFF) | 0x55000000);
        }

        LineData data = null;
        // If the chart still holds data, the new set is appended to it; otherwise a new LineData
        // wraps it.
        if (mTemperChartView.getData() != null) {
            data = mTemperChartView.getData();
            data.addDataSet(setComp1);
        } else {
            data = new LineData(setComp1);
        }

        mRecentTimePosition = maxXValue;
        // Cancels pending viewport moves so they cannot act on the new data.
        mTemperChartView.clearAllViewportJobs();
        mTemperChartView.setData(data);
        // For Celsius data between 36.2 and 41.3: min(36.2, 35.4) floors to 35 and max(41.3, 40)
        // ceils to 42. The widened values are stored back, so later calls only widen further until
        // setUnit resets them.
        mTemperMinValue = (float)Math.floor(Math.min(minYValue, mTemperMinValue));
        mTemperMaxValue = (float)Math.ceil(Math.max(maxYValue, mTemperMaxValue));
        YAxis leftAxis = mTemperChartView.getAxisLeft();
        leftAxis.setAxisMinimum(mTemperMinValue);
        leftAxis.setAxisMaximum(mTemperMaxValue);
        YAxis rightAxis = mTemperChartView.getAxisRight();
        rightAxis.setEnabled(false);

        XAxis xAxis = mTemperChartView.getXAxis();
        xAxis.setAxisMinimum(mPeriodStartMillis / TIME_UNIT);
        xAxis.setAxisMaximum(mPeriodEndMillis / TIME_UNIT);

        // Both bounds are already whole numbers after floor and ceil, so the int casts lose
        // nothing.
        setGuideLines((int) mTemperMinValue, (int) mTemperMaxValue);
    }


    /**
     * Rebuilds the medicine list from scratch. A date header appears only when an item's day
     * string differs from the previous item's, so consecutive records of one day share a single
     * header.
     */
    private void setMedicineView(ArrayList<DailyRecordItem> medicineArrayList) {
        mMedicineLyaout.removeAllViews();
        if (medicineArrayList == null || medicineArrayList.size() <= 0) {
            addNoDataTextView(mMedicineLyaout);
            return;
        }

        Context context = getApplicationContext();
        Locale defaultLocale = Locale.getDefault();
        Calendar cal = Calendar.getInstance();

        // Create item view from list.
        String prvDayString = "";
        String currDayString = "";
        LayoutInflater inflater = LayoutInflater.from(context);
        for (DailyRecordItem item : medicineArrayList) {
            View layoutItemView = inflater.inflate(R.layout.list_item_medicine, null, false);
            TextView tvDate = (TextView) layoutItemView.findViewById(R.id.tvDate);
            TextView tvTime = (TextView) layoutItemView.findViewById(R.id.tvTime);
            TextView tvAmPm = (TextView) layoutItemView.findViewById(R.id.tvAmPm);
            TextView tvTitle = (TextView) layoutItemView.findViewById(R.id.tvTitle);
            TextView tvSecondInfo = (TextView) layoutItemView.findViewById(R.id.tvSecondInfo);
            TextView tvMemo = (TextView) layoutItemView.findViewById(R.id.tvMemo);

            cal.setTimeInMillis(item.getMillis());

            currDayString = EvvoLinUtils.getDayString(getApplicationContext(), item.getMillis(), false);
            if (currDayString.equals(prvDayString)) {
                tvDate.setVisibility(View.GONE);
            } else {
                tvDate.setVisibility(View.VISIBLE);
                tvDate.setText(currDayString);
            }

            // Time is formatted in 12- or 24-hour style from the flag read in onResume, and the
            // AM/PM field is left empty in 24-hour mode.
            tvTime.setText(EvvoLinUtils.getTimeDigitalClockString(context, cal, mIs24Format));
            if (!mIs24Format) {
                tvAmPm.setText(EvvoLinUtils.getTimeAmPm(context, cal));
            } else {
                tvAmPm.setText("");
            }

            // With no item name, the title falls back to the database helper's localized string
            // for the item's type.
            tvTitle.setText(TextUtils.isEmpty(item.getItemName()) ? mDbHelper.getStringByKey(context, item.getType()) : item.getItemName());
            if (TextUtils.isEmpty(item.getMemo())) {
                tvMemo.setVisibility(View.GONE);
            } else {
                tvMemo.setVisibility(View.VISIBLE);
                tvMemo.setText(item.getMemo());
            }
            // Medicine rows never show second info.
            tvSecondInfo.setVisibility(View.GONE);

            mMedicineLyaout.addView(layoutItemView);
            prvDayString = currDayString;
        }
    }

    /**
     * Rebuilds the hospital list with the same day-header grouping as the medicine list, and adds
     * hospital-specific titles and details.
     */
    private void setHospitalView(ArrayList<DailyRecordItem> hospitalArrayList) {
        mHospitalLayout.removeAllViews();
        if (hospitalArrayList == null || hospitalArrayList.size() <= 0) {
            addNoDataTextView(mHospitalLayout);
            return;
        }

        Context context = getApplicationContext();
        Locale defaultLocale = Locale.getDefault();
        Calendar cal = Calendar.getInstance();

        // Create item view from list.
        String prvDayString = "";
        String currDayString = "";
        LayoutInflater inflater = LayoutInflater.from(context);
        for (DailyRecordItem item : hospitalArrayList) {
            View layoutItemView = inflater.inflate(R.layout.list_item_medicine, null, false);
            TextView tvDate = (TextView) layoutItemView.findViewById(R.id.tvDate);
            TextView tvTime = (TextView) layoutItemView.findViewById(R.id.tvTime);
            TextView tvAmPm = (TextView) layoutItemView.findViewById(R.id.tvAmPm);
            TextView tvTitle = (TextView) layoutItemView.findViewById(R.id.tvTitle);
            TextView tvSecondInfo = (TextView) layoutItemView.findViewById(R.id.tvSecondInfo);
            TextView tvMemo = (TextView) layoutItemView.findViewById(R.id.tvMemo);

            cal.setTimeInMillis(item.getMillis());

            currDayString = EvvoLinUtils.getDayString(getApplicationContext(), item.getMillis(), false);
            if (currDayString.equals(prvDayString)) {
                tvDate.setVisibility(View.GONE);
            } else {
                tvDate.setVisibility(View.VISIBLE);
                tvDate.setText(currDayString);
            }

            tvTime.setText(EvvoLinUtils.getTimeDigitalClockString(context, cal, mIs24Format));
            if (!mIs24Format) {
                tvAmPm.setText(EvvoLinUtils.getTimeAmPm(context, cal));
            } else {
                tvAmPm.setText("");
            }

            // With a visit reason the title reads "[hospital type] reason"; otherwise it is the
            // localized name of the item type.
            if (!TextUtils.isEmpty(item.getVisitReason())) {
                tvTitle.setText("[" + mDbHelper.getStringByKey(context, item.getHospitalType()) + "] " + item.getVisitReason());
            } else {
                tvTitle.setText(mDbHelper.getStringByKey(context, item.getType()));
            }

            if (TextUtils.isEmpty(item.getMemo())) {
                tvMemo.setVisibility(View.GONE);
            } else {
                tvMemo.setVisibility(View.VISIBLE);
                tvMemo.setText(item.getMemo());
            }

            if (TextUtils.isEmpty(item.getHospitalDetails())) {
                tvSecondInfo.setVisibility(View.GONE);
            } else {
                // The details are JSON parsed into OptionHospital. With both fields the text is
                // "hospital label: name, doctor label: doctor"; with only a doctor it is "doctor
                // label: doctor"; with neither it is empty and hidden.
                OptionHospital optionJson = new Gson().fromJson(item.getHospitalDetails(), OptionHospital.class);
                String secondInfo = "";
                secondInfo += (TextUtils.isEmpty(optionJson.getHospital_name()) ? ""
                        : getString(R.string.hospital_center_name) + ": " + optionJson.getHospital_name() + ", ");
                secondInfo += (TextUtils.isEmpty(optionJson.getDoctor()) ? ""
                        : getString(R.string.hospital_doctor_name) + ": " + optionJson.getDoctor());

                if (TextUtils.isEmpty(secondInfo)) {
                    tvSecondInfo.setVisibility(View.GONE);
                } else {
                    tvSecondInfo.setText(secondInfo);
                    tvSecondInfo.setVisibility(View.VISIBLE);
                }
            }

            mHospitalLayout.addView(layoutItemView);
            prvDayString = currDayString;
        }
    }

    /**
     * The placeholder carries the id_no_data id so removeNoDataTextView can find it. It has 7 dp
     * top and 10 dp bottom margins and fills the parent's width.
     */
    private void addNoDataTextView(ViewGroup viewGroup) {
        LinearLayout.LayoutParams linearLayoutParam =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginTop = (int)Util.dpToPx(getApplicationContext(), 7f);
        int marginBottom = (int)Util.dpToPx(getApplicationContext(), 10f);
        linearLayoutParam.topMargin = marginTop;
        linearLayoutParam.bottomMargin = marginBottom;
        TextView textViewNoData = new TextView(this);
        textViewNoData.setId(R.id.id_no_data);
        textViewNoData.setLayoutParams(linearLayoutParam);
        textViewNoData.setGravity(Gravity.CENTER);
        textViewNoData.setText(R.string.no_info_for_last_info);
        textViewNoData.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_body));
        textViewNoData.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.cloudyBlue));
        viewGroup.addView(textViewNoData);
    }

    private void removeNoDataTextView(ViewGroup viewGroup) {
        // findViewById searches the whole subtree and returns only the first placeholder with that
        // id.
        View removeView = viewGroup.findViewById(R.id.id_no_data);
        if (removeView != null) {
            viewGroup.removeView(removeView);
        }
    }

    /**
     * One-button failure dialog whose button dismisses it and then leaves the screen through
     * onBackPressed.
     */
    private void showErrorDialog() {
        final Dialog dialog = new Dialog(this, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);
        TextView title =(TextView)dialog.findViewById(R.id.dialog_title);
        TextView message = (TextView)dialog.findViewById(R.id.dialog_msg);
        title.setText(getString(R.string.thread_default_fail));
        message.setText(getString(R.string.thread_fail_desc));

        Button btn = (Button)dialog.findViewById(R.id.btOk_button);
        btn.setText(getString(R.string.goBack));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onBackPressed();
            }
        });

        dialog.show();
    }

    /**
     * Picks external storage when it is mounted, otherwise the system root directory, appends
     * "/baby_time", creates the folder if missing, and returns its absolute path.
     */
    private String makeEvvoLinDir() {
        File file = null;
        String baseDir = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = Environment
                    .getExternalStorageDirectory();
            baseDir = file.getAbsolutePath() + "/baby_time";
        } else {
            file = Environment.getRootDirectory();
            baseDir = file.getAbsolutePath() + "/baby_time";
        }

        File f = new File(baseDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return baseDir;
    }

    /**
     * Wraps the saved PNG in a content URI from FileProvider under the given authority, grants
     * read access, and opens a chooser with a subject. getUriForFile throws
     * IllegalArgumentException if the file lies outside the provider's configured paths.
     */
    private void shareImage(String filePath) {
        File imageFileToShare = new File(filePath);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        Uri bmpUri = FileProvider.getUriForFile(HealthReportActivity.this, "obvetra.application.evvolin.fileprovider", imageFileToShare);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, bmpUri);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.sharing_temper_chart_title));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }

    @Override
    protected int getCurrentNavItemID () {
        return R.id.health;
    }

}
