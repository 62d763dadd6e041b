/*
 * Shows one baby's activity records as a seven-day chart, each day drawn as minute-by-minute
 * coloured runs. setTime fixes the window (end of a day, clamped to today, and the start of the
 * day six days earlier), and every navigation path calls setTime, refreshButtonUI, refreshDateUI
 * and then runSync in that order. runSync asks ActivityRecordSyncManager for the records in the
 * window and converts them through generateActivityTimeDataFromActivityList into per-day
 * ActivityTimeData lists. On completion it stores them in mData and calls setChart, which
 * run-length encodes each day into chart entries. The inherited flags mIsDoingSync,
 * mIsVisibleOnScreen and mNeedReloadData keep syncs from overlapping and put off redraws while the
 * fragment is hidden.
 */
package obvetra.application.evvolin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.Chart.ActivityTimeData;
import obvetra.application.evvolin.ui.Chart.ActivityTimeDataSet;
import obvetra.application.evvolin.ui.Chart.WeeklyChart;
import obvetra.application.evvolin.ui.Chart.WeeklyChartEntry;
import obvetra.application.evvolin.ui.Chart.WeeklyChartEntrySet;
import obvetra.application.evvolin.ui.Chart.WeeklyChartPooEntry;

public class EvvoLinWeekTimeFragment extends EvvoLinPatternFragment {
    static final private String TAG = "WeekTimeFragment";

    /**
     * Number of days in the window; setTime steps back VIEW_PERIOD - 1 days from the last day so
     * that both ends are included.
     */
    static final private int VIEW_PERIOD = 7;

    /*
    Syncing
     */
    private boolean mIsSynced;

    /*
    Data
     */
    String mTimeZone;
    /**
     * One ActivityTimeDataSet per day of the window, in ascending day order. It is null until the
     * first sync finishes, and it is replaced as a whole by a successful sync or by removeData.
     */
    private ArrayList<ActivityTimeDataSet> mData;

    /**
     * Start of the first day of the window. setTime is the only writer of this field and
     * mEndMillis, and runSync reads both when it issues a request.
     */
    private long mStartMillis;
    /**
     * End of the last day of the window, as returned by getEndMillisFromDayMillis; never later
     * than the end of today.
     */
    private long mEndMillis;

    private boolean mBirthSet;
    /**
     * Filled from BackendUtil in initBirthInfo each time the view is created.
     */
    private long mBirthMillis;

    PatternHelper mPatternHelper;

    /*
        Cursors
     */
    private Cursor mCurrDayCursor;
    /**
     * Both cursors are closed and set to null in onStop.
     */
    private Cursor mPrevDayCursor;// the day before current date.

    /*
    UI
     */
    private WeeklyChart mWeeklyChart;
    private View mRootView;

    private TextView mTvDay;
    private ImageButton mIbPrevDay;
    private ImageButton mIbNextDay;

    static EvvoLinWeekTimeFragment newInstance() {
        return new EvvoLinWeekTimeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Time zone id of the device, taken once when the fragment is created.
        mTimeZone = TimeZone.getDefault().getID();
        mEndMillis = 0;
        mStartMillis = 0;
        mBirthMillis = 0;
        mBirthSet = false;

        mIsSynced = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mPatternHelper = PatternHelper.getInstance(getActivity());

        mNeedReloadData = false;
        mRootView = inflater.inflate(R.layout.evvolin_week_time_fragment, container, false);

        mTvDay = (TextView) mRootView.findViewById(R.id.tvDay);
        mTvDay.setOnClickListener(onDayButtonClickListener);
        mTvDay.setOnLongClickListener(onDayButtonLongClickListener);

        mIbPrevDay = (ImageButton) mRootView.findViewById(R.id.ibPrevDay);
        mIbNextDay = (ImageButton) mRootView.findViewById(R.id.ibNextDay);
        mIbPrevDay.setOnClickListener(onPrev);
        mIbNextDay.setOnClickListener(onNext);
        // Disabled until refreshButtonUI below compares the window with today.
        mIbNextDay.setEnabled(false);

        mWeeklyChart = (WeeklyChart) mRootView.findViewById(R.id.weeklyChart);

        initBirthInfo();

        // The window has to be set before refreshButtonUI and refreshDateUI, because both read
        // mStartMillis and mEndMillis.
        setTime(System.currentTimeMillis());
        refreshButtonUI();
        refreshDateUI();

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start resets the window to the week ending today, so a week picked earlier is not
        // kept across stop and start. initChart comes after setTime because the builder takes its
        // day from mEndMillis.
        setTime(System.currentTimeMillis());
        initChart();
        refreshButtonUI();
        refreshDateUI();
        // Clearing the flag makes isSynced false. If runSync returns early because the fragment is
        // not visible, onResumeFragment syncs later.
        mIsSynced = false;
        runSync();
    }

    private void initBirthInfo() {
        mBirthSet = BackendUtil.isBirthdaySet();
        mBirthMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (null != mCurrDayCursor) {
            mCurrDayCursor.close();
            mCurrDayCursor = null;
        }

        if (null != mPrevDayCursor) {
            mPrevDayCursor.close();
            mPrevDayCursor = null;
        }
    }

    private void initChart() {
        final FragmentActivity activity = getActivity();
        // get new builder of the chart.
        mWeeklyChart.init();
        // The chart is anchored on the start of the last day of the window.
        WeeklyChart.Builder builder = mWeeklyChart.getBuilder(activity)
                .setTimeMillis(EvvoLinUtils.getStartMillisFromDayMillis(mEndMillis))
                .setTextColor(ContextCompat.getColor(activity, R.color.textLightGrey))
                .setWeekBarBackgroundColor(ContextCompat.getColor(activity, R.color.greyBG)
                );
        mWeeklyChart.setBuilder(builder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.time_pie_chart_menu, menu);
    }

    private void setTime(long time) {

        long currentDayMillis = System.currentTimeMillis();
        long currentDayEndMillis = EvvoLinUtils.getEndMillisFromDayMillis(currentDayMillis);

        // A time in a future day, or a result of zero or less, falls back to the end of today. For
        // example, picking a date three days ahead yields today's end.
        mEndMillis = EvvoLinUtils.getEndMillisFromDayMillis(time);
        if (mEndMillis > currentDayEndMillis || mEndMillis <= 0) {
            mEndMillis = currentDayEndMillis;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mEndMillis);
        // Example: end on the 10th → calendar moves back six days to the 4th → start of that day,
        // giving a 4th–10th window of seven days.
        calendar.add(Calendar.DAY_OF_MONTH, -(VIEW_PERIOD - 1));
        EvvoLinUtils.getStartOfDay(calendar);
        mStartMillis = calendar.getTimeInMillis();

    }

    private void refreshButtonUI() {

        long currentDayMillis = System.currentTimeMillis();
        long currentDayEndMillis = EvvoLinUtils.getEndMillisFromDayMillis(currentDayMillis);

        // Today's end is the latest mEndMillis that setTime allows, so reaching it means there is
        // no later week to show.
        if (mEndMillis >= currentDayEndMillis) {
            mIbNextDay.setEnabled(false);// disable next button if today is shown.
        } else {
            mIbNextDay.setEnabled(true);
        }
    }

    private void runSync() {
        if (!mIsVisibleOnScreen) {
            return;
        }

        // Only one sync runs at a time. A window change made during a sync is picked up by the
        // completion check below.
        if (mIsDoingSync) {
            return;
        }

        mIsDoingSync = true;
        mIsSynced = false;
        // The window is captured at request time, so both the conversion and the completion check
        // use the window this request was made for.
        final long start = mStartMillis;
        final long end = mEndMillis;

        ActivityRecordSyncManager syncMgr = ActivityRecordSyncManager.getInstance();

        syncMgr.runPatternSyncTaskForWeeklyStat(getActivity(),
                BabyListManager.getInstance().getCurrentBabyId(),
                mStartMillis, mEndMillis,
                new ActivityRecordSyncManager.OnWeeklyStatDoInBackground() {
                    @Override
                    public ArrayList<ActivityTimeDataSet> makeWeeklyDataSet(
                            ActivityRecordResult[] ars) {
                        // The window is the one captured when the sync was requested.
                        return generateActivityTimeDataFromActivityList(start, end,
                                ars);
                    }
                },
                new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
                    @Override
                    public void done(ActivityRecordSyncManager.SyncResult syncResult,
                                     Object entries) {
                        // The flag is cleared before any early return so that later syncs,
                        // including the re-run below, are not blocked.
                        mIsDoingSync = false;

                        if (!isAdded()) {
                            return;
                        }

                        // A window changed while this sync ran is fetched again.
                        if (start != mStartMillis || end != mEndMillis) {
                            runSync();
                            return;
                        }

                        // On failure the chart is reset to empty days for the current window
                        // rather than keeping the previous week's data.
                        if (!syncResult.isOK() || entries == null) {
                            removeData();
                            return;
                        }

                        mIsSynced = true;
                        // entries is the list built by makeWeeklyDataSet above.
                        mData = (ArrayList<ActivityTimeDataSet>) entries;
                        setChart();
                    }
                }
        );
    }

    /**
     * Builds one empty day set per calendar day from the start of start's day while the day start
     * is before end. Since end is the end of the last day, that day's midnight still qualifies; a
     * 4th–10th window gives seven sets.
     */
    private ArrayList<ActivityTimeDataSet> initActivityTimeDataSet(long start, long end) {
        ArrayList<ActivityTimeDataSet> activityTimeDataList = new ArrayList<ActivityTimeDataSet>();

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(start);// customized start time.
        EvvoLinUtils.getStartOfDay(currentCalendar);

        while (true) {
            long currentDateInMillis = currentCalendar.getTimeInMillis();
            if (currentDateInMillis >= end) {
                break;// out of range.
            }
            activityTimeDataList.add(new ActivityTimeDataSet(currentDateInMillis,
                    getDateString(currentDateInMillis),
                    new ArrayList<ActivityTimeData>()));

            // Adding a calendar day rather than a fixed 24 hours keeps each key on the local
            // midnight that addTimedataSet matches against.
            currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return activityTimeDataList;
    }

    /**
     * Synchronized on the fragment so that two conversions can't interleave. It returns sorted
     * per-day lists for the start..end window and does not touch mData.
     */
    private synchronized ArrayList<ActivityTimeDataSet> generateActivityTimeDataFromActivityList(long start,
                                                                                                 long end,
                                                                                                 ActivityRecordResult[] ars) {

        // generate empty activity list.
        ArrayList<ActivityTimeDataSet> activityTimeDataSetList = initActivityTimeDataSet(start, end);

        // ars is iterated directly, so it must be non-null. Each record can add entries to one or
        // two day sets.
        for (ActivityRecordResult ar : ars) {
            makeTimeData(activityTimeDataSetList, ar, start, end);
        }

        // sort each data.
        for (ActivityTimeDataSet ds : activityTimeDataSetList) {
            List<ActivityTimeData> list = ds.getList();
            if (list == null || list.size() <= 0) {
                continue;
            }
            // Sorts by range, longest first. generateChartEntrySet paints entries in list order,
            // so a shorter entry that overlaps a longer one is painted later and stays visible.
            Collections.sort(list, new Comparator<ActivityTimeData>() {
                @Override
                public int compare(ActivityTimeData lh, ActivityTimeData rh) {

                    int lhRange = lh.getRange();
                    int rhRange = rh.getRange();

                    int result = (lhRange - rhRange);
                    return -result;

                }
            });
        }

        return activityTimeDataSetList;
    }

    private void makeTimeData(ArrayList<ActivityTimeDataSet> activityTimeDataSetList,
                              ActivityRecordResult ar,
                              long buffStartMillis,
                              long buffEndMillis) {

        String activityType = ar.getType();
        Object activityOption = ar.getOption();
        // Record times are in seconds. Widening to long before multiplying keeps large values from
        // overflowing int.
        long activityStartMillis = (long)ar.getStarted_at() * 1000L;
        long activityEndMillis = (long)ar.getEnded_at() * 1000L;

        // pre process.
        if (activityEndMillis - activityStartMillis < 60 * 1000L) {
            // this item has a problem. It must have the end more than a minute from
            // start time.
            long range = 0;
            if ("hospital".equals(activityType)) {
                range = 1000 * 60 * 60;// 60 min.
            } else if ("diaper".equals(activityType)) {
                range = 1000 * 60 * 10;// 10 min
            } else {
                range = 1000 * 60 * 15;// 15 min
            }
            activityEndMillis = activityStartMillis + range;
        }

        // A null type has already received the 15-minute default above, because the literal equals
        // checks return false for null.
        if (activityType == null) {
            activityType = "Unknown type";
        }

        // init start date & end date.
        long currentStartDateInMillis =
                EvvoLinUtils.getStartMillisFromDayMillis(activityStartMillis);
        // The day bounds of the activity's start; the start-of-day value is the key used to find
        // its day set.
        long currentEndDateInMillis = EvvoLinUtils.getEndMillisFromDayMillis(activityStartMillis);

        // check invalid date

        if (activityStartMillis > activityEndMillis || activityEndMillis < buffStartMillis) {
            // exclude from buffer range.
            return;
        }

        // code related to activity ActivityType.

        byte dataType = mPatternHelper.getDataTypeByActivityType(activityType, activityOption,
                activityStartMillis, currentStartDateInMillis);

        String displayString = mDbHelper.getStringByKey(mContext, activityType);

        int color = ContextCompat.getColor(mContext, mPatternHelper.getColorResByDataType(dataType));

        // This branch handles an activity that starts within its day but ends after that day's
        // end. It is split into a part clipped to the day's end and a part on the following day.
        // Example: 22:00–02:00 gives 22:00–end of day on the first day and the next day's
        // start–02:00 on the second.
        if (activityStartMillis >= currentStartDateInMillis &&
                activityStartMillis < currentEndDateInMillis &&
                activityEndMillis > currentEndDateInMillis) {

            // if this item is included in a day and goes over to next
            // day.

            long checkStartDateInMillis = currentStartDateInMillis;
            long itemStartDateInMillis = activityStartMillis;
            long itemEndDateInMillis = activityEndMillis;

            if (activityStartMillis < checkStartDateInMillis) {
                // if it is before the current day, the start time will
                // be the start time of the day.
                itemStartDateInMillis = currentStartDateInMillis;
            }

            if (activityEndMillis > currentEndDateInMillis) {
                // if it is after the current day, the end time will be
                // the end time of the day.
                itemEndDateInMillis = currentEndDateInMillis;
            }

            ActivityTimeData currentDayEntry;
            // data type 6: diaper
            if (dataType == 6) {
                OptionDiaper opt = (OptionDiaper) ar.getOption();
                if (opt != null) {
                    currentDayEntry = new ActivityTimeData(color, dataType,
                            displayString,
                            itemStartDateInMillis, itemEndDateInMillis);

                    currentDayEntry.setExtData(new ActivityTimeData.PooExtData(opt.getPoo_color(),
                            currentDayEntry.getRange()));
                } else {
                    // something wrong on the activity dataset of the diaper as option.
                    currentDayEntry = new ActivityTimeData(color, dataType,
                            displayString,
                            itemStartDateInMillis, itemEndDateInMillis);
                }

            } else {
                currentDayEntry = new ActivityTimeData(color, dataType,
                        displayString,
                        itemStartDateInMillis, itemEndDateInMillis);
            }
            // set current date data.

            addTimedataSet(activityTimeDataSetList, currentStartDateInMillis, currentDayEntry);


            // set data map of the next day.
            Calendar nextDateCalendar = Calendar.getInstance();
            // The next day's bounds come from adding one calendar day to each of this day's
            // bounds.
            nextDateCalendar.setTimeInMillis(currentStartDateInMillis);
            nextDateCalendar.add(Calendar.DATE, 1);
            long nextStartDate = nextDateCalendar.getTimeInMillis();

            nextDateCalendar.setTimeInMillis(currentEndDateInMillis);
            nextDateCalendar.add(Calendar.DATE, 1);
            long nextEndDate = nextDateCalendar.getTimeInMillis();

            // The second part starts at the next day's start, because the activity began on the
            // previous day.
            if (activityStartMillis < nextStartDate) {
                // if it is the same as the current day after 00:00
                // a.m.
                itemStartDateInMillis = nextStartDate;
            } else {
                itemStartDateInMillis = activityStartMillis;
            }

            // Anything past the end of the second day is dropped, so an activity spanning three
            // days shows only on its first two.
            if (activityEndMillis > nextEndDate) {
                // if it is past 23:59 p.m.
                itemEndDateInMillis = nextEndDate;
            } else {
                itemEndDateInMillis = activityEndMillis;
            }

            // set the entry to be added.
            ActivityTimeData nextDayEntry;
            // The continuation of a diaper entry uses type 7 and carries no PooExtData, so
            // makeWeeklyChartEntry draws it as a plain entry.
            if (dataType == 6) {
                // the rest of a diaper entry on the next day uses data type 7.
                nextDayEntry = new ActivityTimeData(color,
                        (byte) 7, displayString, itemStartDateInMillis,
                        itemEndDateInMillis);
            } else {
                nextDayEntry = new ActivityTimeData(color,
                        dataType, displayString, itemStartDateInMillis,
                        itemEndDateInMillis);
            }
            // set next date data.

            addTimedataSet(activityTimeDataSetList, nextStartDate, nextDayEntry);
        } else {
            // the item will be included in a day.

            long itemStartDateInMillis = (activityStartMillis < mStartMillis) ?
                    mStartMillis : activityStartMillis;
            long itemEndDateInMillis = (activityEndMillis > mEndMillis) ? mEndMillis :
                    activityEndMillis;

            ActivityTimeData newData;

            if (dataType == 6) {
                // check the option has data related to poo color / volume
                OptionDiaper opt = (OptionDiaper) ar.getOption();
                if (opt != null) {
                    newData = new ActivityTimeData(color,
                            dataType,
                            displayString,
                            itemStartDateInMillis,
                            itemEndDateInMillis);

                    newData.setExtData(new ActivityTimeData.PooExtData(opt.getPoo_color(),
                            newData.getRange()));
                } else {
                    // something wrong on the activity dataset of the diaper as option.
                    newData = new ActivityTimeData(color, dataType,
                            displayString,
                            itemStartDateInMillis, itemEndDateInMillis);
                }
            } else {
                newData = new ActivityTimeData(color, dataType,
                        displayString,
                        itemStartDateInMillis, itemEndDateInMillis);
            }

            // Added under the day the activity starts in. Starts before the first day match no set
            // and are left out.
            addTimedataSet(activityTimeDataSetList, currentStartDateInMillis, newData);
        }
    }

    /**
     * Linear search for the set whose key equals currentDateInMillis exactly. The key must be a
     * start-of-day value made like those in initActivityTimeDataSet. With no match, the entry is
     * discarded without notice.
     */
    private void addTimedataSet(ArrayList<ActivityTimeDataSet> activityTimeDataSetList,
                                long currentDateInMillis,
                                ActivityTimeData newData) {
        for (ActivityTimeDataSet ds : activityTimeDataSetList) {
            if (ds.getMillis() == currentDateInMillis) {
                ds.addData(newData);
                break;
            }
        }
    }

    /*
        Weekly Chart.
     */
    private ArrayList<WeeklyChartEntrySet> generateChartEntrySet() {
        // Builds one entry set per day of mData; mData must be non-null, and every caller either
        // checks it or has just assigned it.
        ArrayList<WeeklyChartEntrySet> entrySetList = new ArrayList<WeeklyChartEntrySet>();

        for (ActivityTimeDataSet ds : mData) {
            WeeklyChartEntrySet entrySet = new WeeklyChartEntrySet(ds.getMillis(), ds.getTitle());
            HashMap<Integer, ActivityTimeData.PooExtData> dataMap
                    = new HashMap<Integer, ActivityTimeData.PooExtData>();

            List<ActivityTimeData> list = ds.getList();

            if (list != null) {
                final int MINUTES_PER_DAY = 24 * 60;// 1440
                byte[] dataSet = new byte[MINUTES_PER_DAY];
                // Minutes that no enabled entry covers keep the fill value 0x11 and are emitted as
                // runs of that type.
                Arrays.fill(dataSet, (byte) 0x11);

                for (ActivityTimeData data : list) {

                    byte dataType = data.getType();

                    // Entries of types switched off in PatternHelper are skipped, so their minutes
                    // show whatever earlier entries or the fill left there.
                    if (!mPatternHelper.isEnabledByDataType(getActivity().getApplicationContext(),
                            dataType)) {
                        continue;
                    }

                    int start = data.getStart();
                    // start and end are used as minute-of-day indices, and the loop below includes
                    // both ends. The end is capped at 1439, the last index of the array.
                    int end = Math.min(data.getEnd(), 1439);


                    for (int i = start; i <= end; i++) {
                        dataSet[i] = dataType;
                    }

                    // PooExtData is keyed by the entry's start minute, so makeWeeklyChartEntry can
                    // find it when a run begins at that minute.
                    if (dataType == 6) {

                        ActivityTimeData.PooExtData pooExtData = (ActivityTimeData.PooExtData) data
                                .getExtData();
                        if (pooExtData != null) {
                            dataMap.put(start, pooExtData);
                        }
                    }
                }

                // Run-length encodes the day: each type change emits the run that just ended, and
                // minute 1439 emits the last run. Example: fill at 0–479, type t at 480–539, fill
                // after that → (fill,0,480), (t,480,60), (fill,540,900).
                byte currentType = dataSet[0];
                int continuedCount = 0;
                int count = 0;
                int start = 0;
                for (; count < MINUTES_PER_DAY; count++) {
                    if (dataSet[count] != currentType) {
                        entrySet.addData(makeWeeklyChartEntry(currentType, start, continuedCount,
                                dataMap));
                        currentType = dataSet[count];
                        start = count;
                        continuedCount = 1;
                    } else {
                        continuedCount += 1;
                    }
                    if (count == 1439) {
                        entrySet.addData(makeWeeklyChartEntry(currentType, start, continuedCount,
                                dataMap));
                    }
                }
            }
            entrySetList.add(entrySet);
        }
        return entrySetList;
    }

    private WeeklyChartEntry makeWeeklyChartEntry(byte dataType,
                                                  int start,
                                                  int count,
                                                  HashMap<Integer, ActivityTimeData.PooExtData> dataMap) {
        // A diaper run whose start minute holds PooExtData gets the entry's original range and a
        // poo resource. Otherwise it uses its run length as the range and 0 as the resource.
        if (dataType == 6) {


            ActivityTimeData.PooExtData pooExtData = dataMap.get(start);


            if (pooExtData != null) {
                return new WeeklyChartPooEntry(
                        getResources().getColor(mPatternHelper.getColorResByDataType(dataType)),
                        dataType,
                        start,
                        count,
                        pooExtData.getOriginRange(),
                        PatternHelper.getPooResId(getContext(),
                                pooExtData.getPooColor())
                );

            } else {
                return new WeeklyChartPooEntry(
                        getResources().getColor(mPatternHelper.getColorResByDataType(dataType)),
                        dataType,
                        start,
                        count,
                        count,
                        0
                );
            }
        } else {
            return new WeeklyChartEntry(
                    getResources().getColor(mPatternHelper.getColorResByDataType(dataType)),
                    dataType,
                    start,
                    count);
        }
    }

    /**
     * Redraws from the current mData only. No records are fetched here.
     */
    private void setChart() {
        ArrayList<WeeklyChartEntrySet> entrySet = generateChartEntrySet();
        // get new builder of the chart.
        WeeklyChart.Builder builder = mWeeklyChart.getBuilder(mContext);
        builder.setEntrySets(entrySet);
        mWeeklyChart.setBuilder(builder);
    }

    /*
        ETC.
     */

    private String getDateString(long timeInMillis) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        // The day label is the day of month formatted through a string resource.
        return getString(R.string.n02_days, calendar.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * Shows seven empty days for the current window and leaves the fragment unsynced, so the next
     * onResumeFragment tries again.
     */
    private void removeData() {
        mIsSynced = false;
        mData = initActivityTimeDataSet(mStartMillis, mEndMillis);
        setChart();
    }

    /*
    Interfaces
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onResumeFragment() {

        if (!isAdded()) {
            // not yet added to its activity.
            return;
        }

        // Becoming visible syncs if the last sync did not succeed. Otherwise it redraws only when
        // a toggle came in while the fragment was hidden.
        mIsVisibleOnScreen = true;
        if (!isSynced()) {
            runSync();

        } else {
            if (mNeedReloadData && mData != null) {
                mNeedReloadData = false;
                setChart();
            }
        }
    }

    @Override
    public void onPauseFragment() {
        mIsVisibleOnScreen = false;
    }

    /*
    Listener for checkbox actions
     */
    @Override
    public void onToggleDailyItemButton(int position, boolean isOn) {

        if (!isAdded()) {
            // not yet added to its activity.
            return;
        }

        // While hidden, only the flag is set, and onResumeFragment later redraws from the data
        // already held.
        if (!mIsVisibleOnScreen) {
            mNeedReloadData = true;
        } else {
            if (mData != null) {
                setChart();
            }
        }
    }

    @Override
    public void onChangedPatternDailyItemButtons() {

        if (!isAdded()) {
            // not yet added to its activity.
            return;
        }

        // Same deferral as onToggleDailyItemButton: a redraw now if visible, otherwise a flag for
        // onResumeFragment.
        if (!mIsVisibleOnScreen) {
            mNeedReloadData = true;
        } else {
            if (mData != null) {
                setChart();
            }
        }
    }

    /*
    UI handlings.
     */
    private void refreshDateUI() {

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(mStartMillis);
        int sMonthInt = (startCalendar.get(Calendar.MONTH) + 1);
        int sDayInt = startCalendar.get(Calendar.DAY_OF_MONTH);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(mEndMillis);
        int eMonthInt = (endCalendar.get(Calendar.MONTH) + 1);
        int eDayInt = endCalendar.get(Calendar.DAY_OF_MONTH);

        String startDate = EvvoLinUtils.getDayString(mContext, startCalendar.getTimeInMillis());
        // The end date is shortened to its day-of-month label when both ends fall in the same
        // month. For example, 4th–10th shows the full start date followed by the short day 10.
        String endDate = sMonthInt == eMonthInt ? getString(R.string.n02_days, eDayInt) :
                EvvoLinUtils.getDayString(mContext, endCalendar.getTimeInMillis());

        String tvText = startDate + " - " + endDate;

        mTvDay.setText(tvText);

    }

    /**
     * A long press on the date label jumps back to the week ending today.
     */
    View.OnLongClickListener onDayButtonLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            long todayMillis = System.currentTimeMillis();

            setTime(todayMillis);
            refreshButtonUI();
            refreshDateUI();
            runSync();

            return true;
        }
    };

    View.OnClickListener onDayButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Calendar c = Calendar.getInstance();

            c.setTime(new Date(mEndMillis));
            // The picker opens on the last day of the window, and the chosen day becomes the new
            // last day through setTime, clamped to today.
            Context context = Util.getSafeContextForDatePicker(getActivity());
            android.app.DatePickerDialog datePickerDialog =
                    new android.app.DatePickerDialog(context, new android.app.DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month,
                                              int dayOfMonth) {
                            Util.sendGAEvent(getActivity().getApplication(), TAG,
                                    "Click Button",
                                    "Change Date"
                            );

                            Calendar c = Calendar.getInstance();
                            c.set(year, month, dayOfMonth);
                            // The picked date is moved to the start of its day before setTime
                            // turns it into that day's end.
                            long day = EvvoLinUtils.getStartOfDay(c);

                            setTime(day);
                            refreshButtonUI();
                            refreshDateUI();
                            runSync();
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    };

    View.OnClickListener onPrev = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(mStartMillis);

            // The day before the current start becomes the new last day, so the window moves back
            // a full seven days. Example: 8th–14th becomes 1st–7th.
            Calendar newCal = EvvoLinUtils.setDaysBefore(startCal, 1);

            setTime(newCal.getTimeInMillis());
            refreshButtonUI();
            refreshDateUI();
            runSync();
        }
    };

    View.OnClickListener onNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(mEndMillis);

            // Seven days after the current end becomes the new last day, clamped to today by
            // setTime. Example: 1st–7th becomes 8th–14th.
            Calendar newCal = EvvoLinUtils.setDaysAfter(endCal, 7);

            setTime(newCal.getTimeInMillis());
            refreshButtonUI();
            refreshDateUI();
            runSync();
        }
    };

    @Override
    protected String getSavedFileName(long timeMillis) {

        String fileName = EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, timeMillis);

        // The name is the prefix plus the number string from EvvoLinUtils for timeMillis, saved as
        // a PNG.
        return "evvolin_WeeklyChart_" + fileName + ".png";

    }

    @Override
    protected boolean saveChartAsFile(String fileName) {

        boolean saved = false;


        // Captures the chart layout through its drawing cache. The cache is turned off in finally
        // on every path.
        View v1 = mRootView.findViewById(R.id.layoutForSavingChart);
        v1.setDrawingCacheEnabled(true);
        Bitmap bm = v1.getDrawingCache();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            // PNG is lossless, so the quality argument of 95 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 95, out);
            out.flush();
            out.close();
            v1.invalidate();

            saved = true;

        } catch (Exception e) {
            // skip.
        } finally {
            // Any exception while writing leaves saved false. The finally block still closes a
            // stream that was opened.
            v1.setDrawingCacheEnabled(false);
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // skip.
                }
            }
        }

        return saved;
    }

    /**
     * True only after a sync has finished with OK status and data. runSync, removeData and onStart
     * clear it.
     */
    private boolean isSynced() {
        return mIsSynced;
    }

}
