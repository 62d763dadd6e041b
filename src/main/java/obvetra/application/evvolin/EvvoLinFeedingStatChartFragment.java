/*
 * Shows a line chart of daily feeding totals for the current baby over a 28-day window, fetched
 * from the backend and paged backwards or forwards one window at a time. Fetching only runs when
 * the pager reports the page visible and no fetch is running. GetFeedingStatisticTask requests
 * daily totals for the window and fills mFeedingMap with FeedingItems. setChartData then turns
 * them into datasets, axis labels and an average limit line. The feeding-group filter and the
 * breast-feeding rate come from shared preferences, are edited through a settings dialog, and
 * change only how the already fetched totals are summed and redrawn.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Statistic;
import obvetra.application.evvolin.backend.model.StatisticResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.dialog.FeedingGroupSettingDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;

/**
 * Fragment hosted in a view pager; the onPauseFragment and onResumeFragment callbacks, not
 * onResume or onPause, decide when data is fetched.
 */
public class EvvoLinFeedingStatChartFragment extends Fragment implements ViewPagerFragmentLifeCycle {
    private final String TAG = "FeedingStatChart";

    /**
     * Preference key for the selected feeding keys, stored as a JSON string array.
     */
    private static final String PREF_KEY_FEEDING_GROUP_USER_SELECTED = "feeding_type_user_selected";
    /**
     * Preference key for the breast-feeding rate, stored in the standard volume unit per minute.
     */
    private static final String PREF_KEY_BREASTFEEDING_AMOUNT_PER_MINUTES = "breastfeeding_amount_per_minutes";

    /**
     * Number of days in one window, counting both the first and the last day.
     */
    private static final int VIEWING_PERIOD = 28;
    private static final float CHART_FONT_SIZE = 12f;
    private static final float DESCRIPTION_FONT_SIZE = 12f;
    /**
     * Default and upper bound of the per-minute rate, both in ml; they are converted to the
     * display unit before being handed to the settings dialog.
     */
    private static final float BREASTFEEDING_DEFAULT_AMOUNT_PER_MINUTES = 10;
    private static final float BREASTFEEDING_MAX_AMOUNT_PER_MINUTES = 40;

    /**
     * Per-point animation step; drawChart multiplies it by 28, giving 1120 ms for the X animation.
     */
    private static final int ANIMATION_TIME = 40;
    /**
     * Used whenever no selection is saved or the saved one is empty, so mFilters is never null
     * after it is read from preferences.
     */
    private static final String[] DEFAULT_FEEDING_GROUP = new String[] {"dried_milk", "weaning", "pumped_milk"};
    private LineChart mLineChart;
    private ImageButton ibPrev;
    private ImageButton ibNext;
    private View mRootView;
    /**
     * Daily totals for the current window, keyed by the backend's yyyy-MM-dd date strings; cleared
     * and refilled on every fetch.
     */
    private HashMap<String, FeedingItems> mFeedingMap;
    private IAxisValueFormatter mXAxisValueFormatter;
    private IAxisValueFormatter mYAxisValueFormatterForUnit;
    private IAxisValueFormatter mYAxisValueFormatterForTime;
    /**
     * X-axis labels in chart index order, rebuilt by setChartData and read by
     * mXAxisValueFormatter; indexes past its end format as an empty string.
     */
    private ArrayList<String> mXAxisStringFormat = null;


    /**
     * Window bounds in epoch millis: the start of the first day and the end of the last day.
     * Paging, range filtering and the backend request all read these two fields.
     */
    private long mPeriodEndMillis;
    /**
     * One calendar reused as scratch space by several methods; each of them sets its time before
     * using it, so no earlier value is relied on.
     */
    private Calendar mCalendar = null;
    private long mPeriodStartMillis;
    private int mCurrentMapIdx;
    private String[] mFilters = null;
    /**
     * Breast-feeding amount per minute in the display volume unit, multiplied by the
     * breast-feeding minutes when totals are summed.
     */
    private float mBreastFeedingPerMinutes = 0;
    private TextView tvPeriod;

    private Activity mCallerActivity;
    private ActivityRecordDatabaseHelper mDbHelper;
    /**
     * Color resource ids, resolved to color values only when the chart data is built.
     */
    private int COLOR_FOR_VALUE_OF_A_DAY = R.color.md_indigo_400;
    private int COLOR_FOR_AVERAGE_OF_A_DAY = R.color.accent;
    private int COLOR_FOR_AVERAGE_OF_PERIOD = R.color.md_red_500;

    /* for settings */
    static String sVolumeUnitBySettings;
    static boolean sIsMlSettingsUnit = true;
    private ImageView ivDry;
    private ImageView ivWeaning;
    private ImageView ivAddWeaning;
    private ImageView ivPumped;
    private ImageView ivAddPumped;
    private ImageView ivBreast;
    private ImageView ivAddBreast;

    /**
     * Set by the pager callbacks; runStatisticTask refuses to start a fetch while this is false.
     */
    private boolean mIsVisibleOnScreen;

    /**
     * True from the moment a fetch starts until its onPostExecute runs, so at most one fetch is in
     * flight.
     */
    private boolean mIsDoingSync;

    static EvvoLinFeedingStatChartFragment newInstance() {
        EvvoLinFeedingStatChartFragment f = new EvvoLinFeedingStatChartFragment();
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the progress dialog, the liveness check after a fetch and the application
        // context used by FeedingItems.
        mCallerActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // SettingsUtil must be initialised before the unit helpers and SettingsUtil.getInstance()
        // in onStart are used.
        SettingsUtil.initializeInstance(getActivity());

        // Maps an X position to its date label by truncating the float to an index into
        // mXAxisStringFormat; for example 3.0 gives the fourth day's label.
        mXAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axisBase) {
                if (mXAxisStringFormat == null || mXAxisStringFormat.size() <= v)
                    return "";

                String res = mXAxisStringFormat.get((int) v);
                if (res != null) {
                    return res;

                } else {
                    return "";
                }
            }
        };

        // Y-axis labels: the number formatted by getFormattedStringFromFloat followed by the
        // current volume unit.
        mYAxisValueFormatterForUnit = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axisBase) {
                return getFormattedStringWithUnit(v);
            }
        };

        // Formats a value as hours and minutes via getFormattedStringFromTime, then appends the
        // volume unit.
        mYAxisValueFormatterForTime = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axisBase) {
                return getFormattedStringWithUnit(getFormattedStringFromTime(v));
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.evvolin_stat_chart_fragment, container, false);

        // Picks one of two tips from the clock: roughly one time in three the starting-tab hint,
        // otherwise the sharing hint.
        if (System.currentTimeMillis() % 3 == 0) {
            ((TextView) mRootView.findViewById(R.id.tvTipMsg)).setText(R.string.hint_select_starting_tab);
        } else {
            ((TextView) mRootView.findViewById(R.id.tvTipMsg)).setText(R.string.hint_chart_share);
        }

        // The database helper is created before initByDataType, and the chart is attached to
        // mRootView there, so the inflation above must come first.
        mDbHelper = ActivityRecordDatabaseHelper.getInstance(getActivity().getApplicationContext());

        initByDataType();

        mRootView.findViewById(R.id.rgLegend).setVisibility(View.GONE);
        ibPrev = (ImageButton) mRootView.findViewById(R.id.ibPrev);
        ibNext = (ImageButton) mRootView.findViewById(R.id.ibNext);
        tvPeriod = (TextView) mRootView.findViewById(R.id.etPeriod);
        ibPrev.setOnClickListener(onPrev);
        ibNext.setOnClickListener(onNext);
        // The window ends at the end of today and starts VIEWING_PERIOD - 1 = 27 days earlier at
        // the start of that day, so today plus the 27 days before it make up the 28 days.
        mCalendar = Calendar.getInstance();

        mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);
        mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, VIEWING_PERIOD -1);

        mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);

        Button btOptions = (Button) mRootView.findViewById(R.id.btOptions);
        btOptions.setText(getString(R.string.setting_feeding_group));
        mRootView.findViewById(R.id.btOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the current selection and rate, plus the default and maximum
                // rate converted from ml into the display unit.
                FeedingGroupSettingDialog dialog = new FeedingGroupSettingDialog(getActivity(), mFilters, mBreastFeedingPerMinutes,
                        UnitUtils.convertVolumeUnitValue(BREASTFEEDING_DEFAULT_AMOUNT_PER_MINUTES,"ml"), UnitUtils.convertVolumeUnitValue(BREASTFEEDING_MAX_AMOUNT_PER_MINUTES,"ml"));
                dialog.setListener(new FeedingGroupSettingDialog.OnFeedingSettingListener() {
                    @Override
                    public void onDoneClickListener(FeedingGroupSettingDialog dialog, List<String> selectedList, float breastFeedingPerMinutes) {
                        dialog.closeDialog();

                        String[] tmp = new String[selectedList.size()];

                        // The list is copied into a right-sized array and saved. mFilters is then
                        // re-read rather than assigned directly, so an empty selection comes back
                        // as DEFAULT_FEEDING_GROUP.
                        selectedList.toArray(tmp);
                        saveFeedingGroupFilterToPref(tmp);
                        mFilters = getFeedingGroupFilterFromPref();

                        // The rate is saved in the standard unit and read back in the display
                        // unit, so mBreastFeedingPerMinutes is what the preference now holds.
                        saveBreastFeedingPerMinutesToPref(breastFeedingPerMinutes);
                        mBreastFeedingPerMinutes = getBreastFeedingPerMinutesFromPref();


                        updateFeedingSettingUi(mFilters, mBreastFeedingPerMinutes);

                        // Redraws from the totals already in mFeedingMap without a new fetch,
                        // because the filter and rate only change how each day's total is summed.
                        removeData();
                        setChartData();
                        drawChart();
                    }

                    @Override
                    public void onCancelClickListener(FeedingGroupSettingDialog dialog, View view) {
                        dialog.closeDialog();
                    }
                });

                dialog.show();
            }
        });

        // Adds the row of feeding-type icons under the options button; its views are kept for
        // updateFeedingSettingUi, which runs later from onStart.
        View v = inflater.inflate(R.layout.layout_feed_stat_options, container, false);
        ((ViewGroup) mRootView.findViewById(R.id.lyOptions)).addView(v);

        ivDry = (ImageView) v.findViewById(R.id.ivDry);
        ivAddWeaning = (ImageView) v.findViewById(R.id.ivAddWeaning);
        ivWeaning = (ImageView) v.findViewById(R.id.ivWeaning);
        ivAddPumped = (ImageView) v.findViewById(R.id.ivAddPumped);
        ivPumped = (ImageView) v.findViewById(R.id.ivPumped);
        ivAddBreast = (ImageView) v.findViewById(R.id.ivAddBreast);
        ivBreast = (ImageView) v.findViewById(R.id.ivBreast);

        return mRootView;
    }

    /**
     * Shows one icon per selected feeding key in a fixed order: dried milk, weaning, pumped milk,
     * breast feeding. Each icon after the first shown one gets an "add" separator before it. For
     * example {"weaning","breast_feeding"} shows ivWeaning, ivAddBreast and ivBreast. A null or
     * empty array returns before anything is hidden, leaving the icons unchanged.
     */
    private void updateFeedingSettingUi(String[] filters, float breastFeedingPerMinutes) {
        if (filters == null || filters.length == 0) {
            Log.w(TAG, "updateFeedingSettingUi(): filters is empty!");
            return;
        }
        // Everything is hidden first so icons from an earlier selection do not stay visible.
        ivDry.setVisibility(View.GONE);
        ivAddWeaning.setVisibility(View.GONE);
        ivWeaning.setVisibility(View.GONE);
        ivAddPumped.setVisibility(View.GONE);
        ivPumped.setVisibility(View.GONE);
        ivAddBreast.setVisibility(View.GONE);
        ivBreast.setVisibility(View.GONE);
        List<String> filterList = Arrays.asList(filters);
        boolean hadShown = false;
        if (filterList.contains("dried_milk")) {
            hadShown = true;
            ivDry.setVisibility(View.VISIBLE);
        }
        if (filterList.contains("weaning")) {
            if (hadShown) {
                ivAddWeaning.setVisibility(View.VISIBLE);
            }
            hadShown = true;
            ivWeaning.setVisibility(View.VISIBLE);
        }
        if (filterList.contains("pumped_milk")) {
            if (hadShown) {
                ivAddPumped.setVisibility(View.VISIBLE);
            }
            hadShown = true;
            ivPumped.setVisibility(View.VISIBLE);
        }
        // breast_feeding is checked last, so hadShown is not updated afterwards.
        if (filterList.contains("breast_feeding")) {
            if (hadShown) {
                ivAddBreast.setVisibility(View.VISIBLE);
            }
            ivBreast.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a 15 dp square icon with a 4 dp left margin, using the application context from the
     * attached activity.
     */
    private ImageView makeImageViewByType(int resource) {
        Context c = mCallerActivity.getApplicationContext();
        ImageView iv = new ImageView(c);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)Util.dpToPx(c, 15), (int)Util.dpToPx(c, 15));
        param.setMargins((int)Util.dpToPx(c, 4), 0, 0, 0);

        iv.setLayoutParams(param);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(resource);

        return iv;
    }

    /**
     * Needs mRootView to be inflated, because the new chart is attached to its chart layout. The
     * method also loads the filter selection from preferences.
     */
    private void initByDataType() {
        initChartMapData();

        // Line Chart
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        mLineChart = new LineChart(getActivity());
        ((RelativeLayout) mRootView.findViewById(R.id.chartLayout)).addView(mLineChart, params);

        mFilters = getFeedingGroupFilterFromPref();

        mCurrentMapIdx = 0;

        initLineChart();
    }

    /**
     * Reuses the existing map when there is one, so every holder of the reference sees it emptied.
     */
    private void initChartMapData() {
        if (mFeedingMap == null) {
            mFeedingMap = new HashMap<>();
        } else {
            mFeedingMap.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Used when a fetch fails or returns nothing; both paging buttons end up disabled.
     */
    private void setViewNoDatas() {
        enableNextButton(false);
        enablePrevNextButton(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stat_chart_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The file name is a timestamp down to the second, so two saves within the same second
        // produce the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Overwrites the shared calendar with the current time; every other user of mCalendar sets
        // it again before reading it.
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        String fileName = "evvolin_" + sdf.format(mCalendar.getTime());

        switch (item.getItemId()) {
            case R.id.actionSaveToGallery: {
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "SaveToGallery", "feedingGroup");
                        // Runs only after the storage permissions are granted; saves the chart as
                        // a PNG at quality 90 and reports the outcome in a toast.
                        if (mLineChart.saveToGallery(fileName + ".png", 90))
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "PermissionDenied", "SaveToGallery");
                    }

                };

                // Requests both storage permissions, showing the rationale first and offering a
                // settings button if they are denied.
                TedPermission.with(getActivity())
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setGotoSettingButtonText(R.string.settings)
                        .check();

                return true;
            }
            case R.id.actionShare: {
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "Share", "feedingGroup");
                        // The directory is created before saveToPath writes into it; only the
                        // returned path is used to build the shared file name.
                        String dirPath = makeEvvoLinDir();

                        // shareImage appends .png to match the file saveToPath writes. The folder
                        // built by makeEvvoLinDir must be the same /baby_time folder the chart
                        // writes into.
                        if (mLineChart.saveToPath(fileName, "/baby_time")) {
                            shareImage(dirPath + File.separator + fileName + ".png");
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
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

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private String getStringByStatTypeKey() {
        return getString(R.string.feeding_group);
    }

    /**
     * Uses the external storage root when it is mounted, otherwise the system root directory,
     * appends /baby_time and creates the folder if it does not exist.
     */
    private String makeEvvoLinDir() {
        String rootPath;

        String extState = Environment.getExternalStorageState();

        if(extState.equals(Environment.MEDIA_MOUNTED)) {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            rootPath = Environment.getRootDirectory().getAbsolutePath();
        }
        rootPath += "/baby_time";

        File folder = new File(rootPath);
        if(!folder.exists()){
            folder.mkdirs();
        }
        
        return rootPath;
    }

    /**
     * Wraps the file in a content URI from this app's FileProvider authority and grants read
     * access to whichever app the user picks in the chooser.
     */
    private void shareImage(String path) {
        File file = new File(path);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        Uri contentUri = FileProvider.getUriForFile(getActivity(), "obvetra.application.evvolin.fileprovider", file);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_for_sharing_chart));

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }

    /**
     * Formats the window ending at end, and as a side effect recomputes mPeriodStartMillis as the
     * start of the day 27 days before end.
     */
    private String getPeriodStringFromEnd(long end) {
        String endDate = getDate(end);
        mCalendar.setTimeInMillis(end);
        mCalendar = EvvoLinUtils.setDaysBefore(mCalendar, VIEWING_PERIOD -1);
        mPeriodStartMillis = EvvoLinUtils.getStartOfDay(mCalendar);

        String startDate = getDate(mPeriodStartMillis);

        return startDate + " ~ " + endDate;
    }

    /**
     * Mirror of getPeriodStringFromEnd: keeps start and, as a side effect, moves mPeriodEndMillis
     * to the end of the day 27 days later.
     */
    private String getPeriodStringFromStart(long start) {
        String startDate = getDate(start);
        mCalendar.setTimeInMillis(start);
        mCalendar = EvvoLinUtils.setDaysAfter(mCalendar, VIEWING_PERIOD -1);
        mPeriodEndMillis = EvvoLinUtils.getEndOfDay(mCalendar);

        String endDate = getDate(mPeriodEndMillis);

        return startDate + " ~ " + endDate;
    }

    /**
     * Init LineChart
     */
    private void initLineChart() {
        // Touch stays enabled so that tapping can highlight a point and show the marker, while
        // dragging, scaling and zooming are all turned off.
        mLineChart.setBackgroundColor(getResources().getColor(R.color.body_background));

        mLineChart.setTouchEnabled(true);
        mLineChart.setDragEnabled(false);
        mLineChart.setScaleEnabled(false);
        mLineChart.setPinchZoom(false);
        mLineChart.setHighlightPerTapEnabled(true);
        mLineChart.setDoubleTapToZoomEnabled(false);
        mLineChart.setDrawGridBackground(false);

        mLineChart.getDescription().setEnabled(true);
        // The description text fills the feeding-group name into the chart description format
        // string.
        mLineChart.getDescription().setText(String.format(getString(R.string.description_for_chart), getStringByStatTypeKey()));
        mLineChart.getDescription().setTextColor(getResources().getColor(R.color.text_default_black));
        mLineChart.getDescription().setTextSize(DESCRIPTION_FONT_SIZE);
        // set a chart empty message
        mLineChart.setNoDataText(getString(R.string.put_data));

        // The marker shows the tapped point using the same date labels and unit formatting as the
        // axes.
        MyMarkerView mv = new MyMarkerView(getActivity(), mXAxisValueFormatter, mYAxisValueFormatterForUnit);
        mv.setTintColor(getColor());
        mv.setChartView(mLineChart); // For bounds control
        mLineChart.setMarker(mv); // Set the marker to the chart

        Legend legend = mLineChart.getLegend();
        // modify the legend ...
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setFormSize(CHART_FONT_SIZE);
        legend.setTextSize(CHART_FONT_SIZE);
        legend.setTextColor(getResources().getColor(R.color.text_default_black));
        legend.setFormToTextSpace(8);
        legend.setXEntrySpace(10);
    }

    /**
     * animateX takes milliseconds; fitScreen resets any viewport change before the redraw.
     */
    private void drawChart() {
        mLineChart.animateX(ANIMATION_TIME * 28);
        mLineChart.fitScreen();
        mLineChart.invalidate();
    }

    /**
     * Formats with the default locale's symbols, using either a pattern with no fraction digits or
     * one with up to two; for example 7.25 becomes "7.25" with the second pattern and "7" with the
     * first.
     */
    private String getFormattedStringFromFloat(float f) {
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat decimalFormatIntegerType = new DecimalFormat("##", sym);
        DecimalFormat decimalFormatFloatType = new DecimalFormat("##.##", sym);
        DecimalFormat decimalFormatIntegerOnly = new DecimalFormat();

        decimalFormatIntegerOnly.format(f);
        if (decimalFormatIntegerOnly.isParseIntegerOnly()) {
            return decimalFormatIntegerType.format(f);
        } else {
            return decimalFormatFloatType.format(f);
        }
    }

    /**
     * The else branch splits hours into whole hours and minutes; for example 1.5 gives h = 1 and m
     * = 30, so the hour-minute format is used, while 2.0 gives m = 0 and only the hour.
     */
    private String getFormattedStringFromTime(float f) {
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat decimalFormatIntegerType = new DecimalFormat("##", sym);
        DecimalFormat decimalFormatIntegerOnly = new DecimalFormat();

        decimalFormatIntegerOnly.format(f);
        if (decimalFormatIntegerOnly.isParseIntegerOnly()) {
            return decimalFormatIntegerType.format(f);
        } else {
            int h = (int) f;
            float m = f - (float)h;
            m = m * 60;

            if ((int)m > 0) {
                return getString(R.string.format_time_digital_clock_hour_min_type_2, h, (int)m);
            } else {
                return getString(R.string.format_int, h);
            }
        }
    }

    private String getFormattedStringWithUnit(float f) {
        return getFormattedStringWithUnit(getFormattedStringFromFloat(f));
    }

    /**
     * Appends the volume unit currently chosen in the settings; SettingsUtil is initialised first
     * so the unit lookup has settings to read.
     */
    private String getFormattedStringWithUnit (final String str) {
        SettingsUtil.initializeInstance(getActivity());
        return str + " " + UnitUtils.getVolumeUnit(getActivity().getApplicationContext());
    }

    /**
     * Empties the shared mFeedingMap and refills it from the backend map, keeping only dates
     * inside the current window. Each value must be a TotalFeedingStat or the cast throws.
     */
    private void getChartData(HashMap<String, FeedingItems> feedingMap, HashMap<String, Object> map, String[] filters) {
        initChartMapData();

        // Sorting is not needed for a HashMap, but it makes the insertion order follow the ISO
        // date order.
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);

        int listSize = keys.size();

        for (int i = 0; i < listSize; i++) {
            String date = keys.get(i);

            if (isOutofRange(date)) {
                continue;
            }

            StatisticResult.TotalFeedingStat t = (StatisticResult.TotalFeedingStat) map.get(date);
            feedingMap.put(date, new FeedingItems(t));
        }
    }

    /**
     * Parses the yyyy-MM-dd key as midnight in the default time zone and tests it against both
     * window bounds, inclusive. An unparseable key leaves curr at 0, which falls before any real
     * start, so the key is treated as outside the window.
     */
    private boolean isOutofRange(final String date) {
        long curr = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            curr = sdf.parse(date).getTime();
        } catch (ParseException e) {
        }

        if (curr > mPeriodEndMillis || curr < mPeriodStartMillis)
            return true;
        else
            return false;
    }

    private void setChartData() {
        setChartData(mFeedingMap, mFilters, mBreastFeedingPerMinutes, getResources().getColor(COLOR_FOR_VALUE_OF_A_DAY), getResources().getColor(COLOR_FOR_AVERAGE_OF_PERIOD), false);
    }

    /**
     * Builds three datasets: the daily totals, a dataset for averages, and a one-point series at
     * the first day. It also adds a dashed limit line at the period average. The X axis runs from
     * 0 to map.size(), one index per date.
     */
    private void setChartData(HashMap<String, FeedingItems> map, String[] filters, float fBreastFeedingPerMinutes, int colorForValueOfADay, int colorForAverage, boolean isDashed) {

        mLineChart.clear();
        mXAxisStringFormat = new ArrayList<>();
        ArrayList<Entry> valuesOfADay = new ArrayList<>();
        ArrayList<Entry> valuesOfAverages = new ArrayList<>();
        ArrayList<Entry> averageOfPeriod = new ArrayList<>();
        float fAvgTotal = 0;

        // The calendar is advanced one day per entry below but is not read again in this method.
        mCalendar.setTimeInMillis(mPeriodStartMillis);

        // yyyy-MM-dd keys sort lexicographically in date order, so chart index 0 is the earliest
        // fetched day.
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);

        int idx = 0;
        int listSize = keys.size();
        int avgNum = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (int i = 0; i < listSize; i++) {
            String date = keys.get(i);

            FeedingItems t = map.get(date);

            // Each day's total is the sum over the selected keys. Only non-zero days count toward
            // the average: totals 100, 0 and 200 give 300 / 2 = 150.
            float v = t.getValue(filters, fBreastFeedingPerMinutes);
            if (v != 0f) {
                fAvgTotal += v;
                avgNum++;
            }

            long epoch = 0;
            try {
                // Relabels the day as a short M/d string; if the key cannot be parsed, the raw key
                // is used as the label.
                epoch = sdf.parse(date).getTime();
                date = getShortDate(epoch);
            } catch (ParseException e) {
            }
            mXAxisStringFormat.add(date);

            valuesOfADay.add(new Entry(idx, v));
            if (i == 0) {
                averageOfPeriod.add(new Entry(0, v));
            }

            EvvoLinUtils.setDaysAfter(mCalendar, 1);
            idx++;
        }

        // days without any value are left out of the average
        float fAvgOfPeriod = avgNum > 0 ? fAvgTotal / avgNum : 0f;

        int color = getColor();

        LineDataSet set1, set2, set3;

        // create a dataset and give it a type
        set1 = new LineDataSet(valuesOfADay, getString(R.string.feeding_group));

        // isDashed chooses which of set1 and set2 is drawn dashed, so exactly one of the two lines
        // is dashed.
        if (isDashed) {
            set1.enableDashedLine(10f, 5f, 0f);
        }

        set1.setColor(color);
        set1.setCircleColor(color);
        set1.setLineWidth(1.5f);
        set1.setCircleRadius(1.8f);
        set1.setDrawCircleHole(false);
        set1.setDrawFilled(true);
        set1.setDrawValues(false);

        if (Utils.getSDKInt() >= 18) {
            // fill drawable only supported on api level 18 and above
            Drawable drawable = getDrawableChartFade(mFilters);
            set1.setFillDrawable(drawable);
        } else {
            // Keeps the RGB bits of the line color and sets the alpha to 0x55, about one third
            // opacity, for a translucent fill on older API levels.
            set1.setFillColor((color & 0x00ffffff) | 0x55000000);
        }

        // create a dataset and give it a type
        set2 = new LineDataSet(valuesOfAverages, getStringByStatTypeKey() + " " + getString(R.string.average));
        if (!isDashed) {
            set2.enableDashedLine(10f, 5f, 0f);
        }

        set2.setColor(colorForValueOfADay);
        set2.setCircleColor(colorForValueOfADay);
        set2.setLineWidth(1f);
        set2.setCircleRadius(2f);
        set2.setDrawCircles(true);

        // create a dataset and give it a type
        set3 = new LineDataSet(averageOfPeriod, getString(R.string.total_average));
        set3.setColor(colorForAverage);
        set3.setDrawCircles(false);


        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the datasets
        dataSets.add(set2);
        dataSets.add(set3);

        // create a data object with the datasets
        LineData data = new LineData(dataSets);
        data.setValueTextSize(CHART_FONT_SIZE);
        data.setDrawValues(false);
        // Pending viewport jobs are dropped before the new data is set, so an earlier animation
        // cannot act on the replaced data.
        mLineChart.clearAllViewportJobs();
        mLineChart.setData(data);

        // The limit line label is the average formatted with its unit; when no day has a value,
        // the line sits at 0.
        LimitLine ll = new LimitLine(fAvgOfPeriod, getFormattedStringWithUnit(fAvgOfPeriod));
        ll.enableDashedLine(4f, 4f, 0f);
        ll.setLineWidth(1f);
        ll.setLineColor(colorForAverage);
        ll.setTextSize(CHART_FONT_SIZE);
        ll.setTextColor(getResources().getColor(R.color.text_default_black));

        YAxis vl = mLineChart.getAxisLeft();
        vl.setAxisMinimum(0);
        // Old limit lines are removed first so each redraw shows only the current average.
        vl.removeAllLimitLines();
        vl.setTextColor(getResources().getColor(R.color.text_default_black));
        vl.addLimitLine(ll);
        vl.setValueFormatter(mYAxisValueFormatterForUnit);

        mLineChart.getAxisRight().setEnabled(false);

        XAxis xl = mLineChart.getXAxis();
        xl.setDrawAxisLine(false);
        xl.setPosition(XAxis.XAxisPosition.TOP);
        xl.setTextColor(getResources().getColor(R.color.text_default_black));
        xl.setAxisMinimum(0);
        xl.setAxisMaximum(map.size());

        xl.setValueFormatter(mXAxisValueFormatter);
    }

    /**
     * Returns the same fade drawable whatever filters contains.
     */
    private Drawable getDrawableChartFade(String[] filters) {
        int res = R.drawable.fade_etc;

        return ContextCompat.getDrawable(getContext(), res);
    }

    private int getColor() {
        int color = R.color.etc;
        return ContextCompat.getColor(getContext(), color);
    }

    /**
     * Looks up one color per feeding key through the database helper, in filter order; returns
     * null for a null or empty array.
     */
    private int[] getColors(String[] filters) {

        if (filters != null && filters.length > 0) {
            int[] colors = new int[filters.length];
            for (int i = 0; i < filters.length; i ++) {
                colors[i] = mDbHelper.getColorByKey(getContext(), filters[i]);
            }

            return colors;
        } else {
            return null;
        }
    }

    /**
     * Tells onPostExecute how the window was reached, which decides whether the next button stays
     * enabled.
     */
    public enum dirType {
        DIR_PREV,
        DIR_NEXT,
        DIR_FIRST,
        DIR_CURRENT,
    };

    /**
     * Fetches daily totals for the window that is current when doInBackground runs. The UI is
     * updated only after checking that the activity is alive and the fragment is still added.
     */
    class GetFeedingStatisticTask extends AsyncTask<String, Void, BackendResult<StatisticResult<Object>>> {
        ProgressDialog dialog;
        String[] filters;
        dirType direction;

        public GetFeedingStatisticTask(String[] filters, dirType direction) {
            this.filters = filters;
            this.direction = direction;
        }

        public void setDirection(dirType direction) {
            this.direction = direction;
        }
        public void setFilters(String[] filters) {
            this.filters = filters;
        }

        @Override
        protected void onPreExecute() {
            // show a progress dialog while loading
            dialog = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<StatisticResult<Object>> doInBackground(String... strings) {
            // The window bounds are read from the fragment fields on the worker thread and sent to
            // the backend in seconds, so 1,000,000 ms becomes 1000.
            double fromDate = mPeriodStartMillis;
            double toDate = mPeriodEndMillis;

            StatisticResult.StatisticParams params = new StatisticResult.StatisticParams();

            // Requires a current baby to be selected; the request asks for daily totals in the
            // device's default time zone.
            BabyListItem babyListItem = BabyListManager.getInstance().getCurrentBabyListItem();

            params.setBaby_oid(babyListItem.getBabyId());
            params.setActivity_type("total_feeding_stat");
            params.setStarted_at(fromDate /1000);
            params.setEnded_at(toDate /1000);
            params.setTimezone(Util.getDefaultTimezoneId());
            params.setInterval("daily");

            return Statistic.getStatistic(params);
        }

        @Override
        protected void onPostExecute(BackendResult<StatisticResult<Object>> result) {
            // The flag is cleared before any early return, so a later fetch can run even when this
            // result is discarded.
            mIsDoingSync = false;
            if (!Util.isActivityAlive(mCallerActivity)) {
                return;
            }

            // The progress dialog is dismissed only when the activity is still alive, which is
            // checked first.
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

            StatisticResult<Object> statisticResult = result.getData();
            if (statisticResult == null) {
                tvPeriod.setText(R.string.no_data);
                setViewNoDatas();
                return;
            }

            HashMap<String, Object> map = statisticResult.getStatistic();

            // Rebuilds the period label and also recomputes mPeriodStartMillis from the end bound
            // before the totals are filtered against it.
            String st = getPeriodStringFromEnd(mPeriodEndMillis);

            final String period = st;
            tvPeriod.setText(period);

            // The fetch result is filtered into mFeedingMap using the window bounds, then drawn
            // from that map.
            getChartData(mFeedingMap, map, mFilters);
            setChartData();
            drawChart();

            // Earlier windows can always be requested after a successful fetch.
            enablePrevButton(true);

            // DIR_FIRST is the window ending today, so next is disabled. DIR_NEXT enables next
            // only if the window's last day is already past. DIR_PREV always enables it.
            // DIR_CURRENT falls to the default branch and leaves the button as it was.
            switch (direction) {
                case DIR_FIRST:
                    enableNextButton(false);
                    break;
                case DIR_NEXT:
                    long now = System.currentTimeMillis();
                    if (now <= mPeriodEndMillis)
                        enableNextButton(false);
                    else
                        enableNextButton(true);
                    break;
                case DIR_PREV:
                    enableNextButton(true);
                    break;
                default:
                    break;
            }
            mRootView.findViewById(R.id.btOptions).setEnabled(true);
        }
    }

    private void enablePrevNextButton(boolean enabled) {
        enablePrevButton(enabled);
        enableNextButton(enabled);
    }

    /**
     * One day's totals per feeding type, converted from the backend values when the object is
     * built. Breast feeding is stored as the summed duration divided by 60, the other types as
     * amounts in the display unit.
     */
    class FeedingItems {
        /**
         * Returned by getValue for an unknown key; because it is negative, the summing method
         * skips it.
         */
        public static final float NOT_SET = -1f;

        float dried_milk;
        float weaning;
        float pumped_milk;
        float breast_feeding;

        public FeedingItems(@NonNull StatisticResult.TotalFeedingStat totalFeedingStat) {
            Context c = mCallerActivity.getApplicationContext();

            // The duration sum is divided by 60, and getValue(String[], float) multiplies it by
            // the per-minute rate.
            breast_feeding = totalFeedingStat.breast_feeding_duration_sum / 60f;
            dried_milk = UnitUtils.convertVolumeUnitValue(totalFeedingStat.dried_milk_amount_sum, "ml");
            pumped_milk = UnitUtils.convertVolumeUnitValue(totalFeedingStat.pumped_milk_amount_sum, "ml");
            weaning = UnitUtils.convertWeaningUnitValue(c, totalFeedingStat.weaning_amount_sum, "ml", UnitUtils.getSystemVolumeUnit(c));
        }

        public float getValue(String key) {
            if ("breast_feeding".equals(key)) {
                return breast_feeding;
            }
            if ("dried_milk".equals(key)) {
                return dried_milk;
            }
            if ("weaning".equals(key)) {
                return weaning;
            }
            if ("pumped_milk".equals(key)) {
                return pumped_milk;
            }

            return NOT_SET;
        }

        /**
         * Adds the value of each selected key, skipping any that are zero, negative or unknown;
         * breast feeding counts as minutes times the rate. Example: dried milk 120 and 30 minutes
         * of breast feeding at a rate of 10 give 120 + 300 = 420.
         */
        public float getValue(String[] filters, float fBreastFeedingPerMinutes) {
            float v = 0;
            for (String key: filters) {
                float tmp = getValue(key);
                if (tmp <= 0) {
                    continue;
                }

                if ("breast_feeding".equals(key)) {
                    v += (tmp * fBreastFeedingPerMinutes);
                } else {
                    v += getValue(key);
                }
            }

            return v;
        }
    }

    /**
     * Moves the window back: the new end is the end of the day before the old start, and the new
     * start is 27 days before that. For example days 29 to 56 become days 1 to 28.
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

            // The chart is cleared before the fetch starts; if runStatisticTask declines to start
            // a fetch, the window has already moved and the chart stays empty.
            removeData();
            runStatisticTask(mFilters, dirType.DIR_PREV);
        }
    };

    /**
     * Moves the window forward: the new start is the start of the day after the old end, and the
     * new end is 27 days later.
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
            runStatisticTask(mFilters, dirType.DIR_NEXT);
        }
    };

    /**
     * Short month/day label for the X axis and the marker.
     */
    private String getShortDate(long epoch) {
        return EvvoLinUtils.getDayString(getActivity().getApplicationContext(), epoch, "M/d");
    }

    private String getDate(long epoch) {
        return EvvoLinUtils.getDayString(getActivity().getApplicationContext(), epoch);
    }

    /**
     * Removes the last dataset, repeating twice per selected filter, then clears the chart, which
     * leaves the chart with no data.
     */
    private void removeData() {
        LineData data = mLineChart.getData();

        if (data != null) {
            for (int i = 0; i < mFilters.length * 2; i++) {
                data.removeDataSet(data.getDataSetByIndex(data.getDataSetCount() - 1));
            }
        }
        mLineChart.clear();
    }

    private void enablePrevButton(boolean enabled) {
        ibPrev.setEnabled(enabled);
    }

    private void enableNextButton(boolean enabled) {
        ibNext.setEnabled(enabled);
    }

    /**
     * Called by the pager when this page leaves the screen; fetches are blocked from then on.
     */
    @Override
    public void onPauseFragment() {
        mIsVisibleOnScreen = false;
    }

    /**
     * Called by the pager when the page becomes visible; a fetch for the window ending today
     * starts only if the chart has no data yet.
     */
    @Override
    public void onResumeFragment() {
        if (!isAdded()) {
            return;
        }
        mIsVisibleOnScreen = true;

        if (!isSynced()) {
            runStatisticTask(mFilters, dirType.DIR_FIRST);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The unit statics are refreshed on every start, so a change in the settings shows up when
        // the fragment comes back.
        sVolumeUnitBySettings = UnitUtils.getSystemVolumeUnit(getActivity().getApplicationContext());
        sIsMlSettingsUnit = SettingsUtil.getInstance().getStandardVolumeUnitUsed();

        mBreastFeedingPerMinutes = getBreastFeedingPerMinutesFromPref();
        updateFeedingSettingUi(mFilters, mBreastFeedingPerMinutes);
        // Without chart data, any leftover totals are dropped so the next fetch starts from an
        // empty map.
        if (!isSynced()) {
            initChartMapData();
        }
    }

    /**
     * Starts a fetch only when the page is visible and no other fetch is running; otherwise the
     * request is dropped, not queued.
     */
    private void runStatisticTask(String[] filters, dirType direction) {
        if (mIsVisibleOnScreen && !mIsDoingSync) {
            mIsDoingSync = true;
            new GetFeedingStatisticTask(filters, direction).execute();
        }
    }

    /**
     * Reads the JSON array saved by saveFeedingGroupFilterToPref; when nothing is saved, or the
     * array is empty, DEFAULT_FEEDING_GROUP is returned.
     */
    private String[] getFeedingGroupFilterFromPref() {
        SharedPreferences prefs = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

        String json = prefs.getString(PREF_KEY_FEEDING_GROUP_USER_SELECTED, "");
        Gson gson = new Gson();

        String[] filters = gson.fromJson(json, String[].class);

        if (filters == null || filters.length <= 0) {
            return DEFAULT_FEEDING_GROUP;
        } else {
            return filters;
        }
    }

    /**
     * A null or empty selection is saved as an empty string, which the reader turns back into
     * DEFAULT_FEEDING_GROUP.
     */
    private void saveFeedingGroupFilterToPref(String[] filters) {
        String json = "";
        if (filters != null && filters.length > 0) {
            Gson gson = new Gson();
            json = gson.toJson(filters,String[].class);
        }

        getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .edit().putString(PREF_KEY_FEEDING_GROUP_USER_SELECTED, json).apply();
    }

    private float getBreastFeedingPerMinutesFromPref() {
        SharedPreferences prefs = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        // The rate is stored in ml per minute (10 when nothing is saved) and returned converted
        // into the display unit.
        return UnitUtils.convertVolumeUnitValue(prefs.getFloat(PREF_KEY_BREASTFEEDING_AMOUNT_PER_MINUTES, BREASTFEEDING_DEFAULT_AMOUNT_PER_MINUTES), "ml");
    }

    /**
     * Converts the rate from the display unit into the standard unit before storing it, so the
     * stored value does not depend on the unit setting.
     */
    private void saveBreastFeedingPerMinutesToPref(final float fBreastFeedingPerMinutes) {
        Context c = getContext();
        float fStandardUnitValue = UnitUtils.getVolumeValueInStandardUnit(c, fBreastFeedingPerMinutes, UnitUtils.getSystemVolumeUnit(c));
        getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .edit().putFloat(PREF_KEY_BREASTFEEDING_AMOUNT_PER_MINUTES, fStandardUnitValue).apply();
    }

    /**
     * Treats the page as loaded once the chart holds data; removeData clears the chart, so after
     * paging or a failed fetch this returns false.
     */
    private boolean isSynced() {
        if (mLineChart == null || mLineChart.getData() == null) {
            return false;
        } else {
            return true;
        }
    }
}
