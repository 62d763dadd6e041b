/*
 * Shows one day of recorded activities for the current baby as a 24-hour pie laid over a drawn
 * clock face, with previous and next buttons, a date picker and a long press to move between days.
 * setTime fixes the [mStartMillis, mEndMillis] window, and runSync asks ActivityRecordSyncManager
 * for that window's records. A background callback turns the records into one clipped, sorted
 * ActivityTimeDataSet, and done() stores it in mData and calls setChart. setChart paints enabled
 * types into a 1440-minute array and merges equal neighbouring minutes into pie slices. Visibility
 * flags inherited from the pattern fragment decide whether a fetch or redraw runs now or waits for
 * onResumeFragment, while ClockFace renders hour ticks into a bitmap whenever its size changes.
 */
package obvetra.application.evvolin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.Chart.ActivityTimeData;
import obvetra.application.evvolin.ui.Chart.ActivityTimeDataSet;

public class EvvoLinNewTimePieFragment extends EvvoLinPatternFragment {

    private static final String TAG = "NewTimePieFragment";
    /**
     * Length of the pie's X animation in setChart, in milliseconds.
     */
    private static final int ANIMATION_TIME = 500;
    /**
     * Converted to pixels in onCreate into the field below; ClockFace keeps its own field of the
     * same name, read from a dimension resource instead.
     */
    private static final int TIME_PIE_OFFSET_DP = 21;
    private int mTimePieOffsetPx;
    /**
     * One minute in milliseconds; makeTimeData gives records shorter than this a default length.
     */
    private static final long CONST_SCALE_MIN_TO_MILLIS = (60 * 1000L);

    /**
     * Birthday time and whether one is set, loaded by initBirthInfo and used only for the inner
     * day label.
     */
    private long mBirthMillis = 0L;
    private boolean mBirthSet = false;
    private View mRootView = null;
    private PieChart mPieChart;
    private ViewGroup mPieLayout;
    private TextView mTvDay;
    private TextView mtvInnerDay;
    private ImageButton mIbPrevDay;
    private ImageButton mIbNextDay;
    private FrameLayout mClockFace;
    /**
     * Result of the last sync for the shown day: a list holding one data set, or null when nothing
     * is loaded, the fetch failed or the day changed during the fetch.
     */
    private ArrayList<ActivityTimeDataSet> mData;

    /**
     * Window of the displayed day; setTime keeps mEndMillis no later than the end of today and
     * derives mStartMillis from it.
     */
    private long mStartMillis;
    private long mEndMillis;
    PatternHelper mPatternHelper;
  String mTimeZone;

    static EvvoLinNewTimePieFragment newInstance(){
        EvvoLinNewTimePieFragment fragment = new EvvoLinNewTimePieFragment();
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mData = new ArrayList<ActivityTimeDataSet>();
        mTimePieOffsetPx = (int)Util.dpToPx(mContext, TIME_PIE_OFFSET_DP);
        // Default time zone ID, captured once when the fragment is created.
        mTimeZone = TimeZone.getDefault().getID();
        // Placeholder window only; onCreateView and onStart set the real one through setTime.
        mStartMillis = mEndMillis = 0L;
        mBirthMillis = 0L;
        mBirthSet = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mPatternHelper = PatternHelper.getInstance(getActivity());
        // A freshly built view has no deferred redraw pending.
        mNeedReloadData = false;
        mRootView =
                inflater.inflate(R.layout.evvolin_time_pie_fragment, container, false);

        mPieLayout = (ViewGroup)mRootView.findViewById(R.id.pieChartLayout);
        mClockFace = (FrameLayout)mPieLayout.findViewById(R.id.clockFace);

        mPieChart = (PieChart) mPieLayout.findViewById(R.id.pieChart);
        mtvInnerDay = (TextView) mPieLayout.findViewById(R.id.tvPieInnerDays);


        mTvDay = (TextView) mRootView.findViewById(R.id.tvDay);
        mTvDay.setOnClickListener(onDayButtonClickListener);
        mTvDay.setOnLongClickListener(onDayButtonLongClickListener);

        mIbPrevDay = (ImageButton) mRootView.findViewById(R.id.ibPrevDay);
        mIbNextDay = (ImageButton) mRootView.findViewById(R.id.ibNextDay);

        mIbPrevDay.setOnClickListener(onPrev);
        mIbNextDay.setOnClickListener(onNext);
        // Birth info must be loaded before refreshDateUI, which formats the day count from it.
        initBirthInfo();
        setTime(System.currentTimeMillis());
        refreshButtonUI();
        refreshDateUI();

        return mRootView;
    }
    private void initBirthInfo(){
        mBirthSet = BackendUtil.isBirthdaySet();
        mBirthMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
    }
    private void setTime(long dayMillis){
        // End of today, the latest window end this fragment allows.
        long currTime = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
        mEndMillis = EvvoLinUtils.getEndMillisFromDayMillis(dayMillis);
        // A future day, or a nonpositive end, falls back to today; for example picking tomorrow
        // yields today's window.
        if( mEndMillis > currTime ||  mEndMillis <= 0L){
            mEndMillis = currTime;
        }
        // The start comes from the clamped end rather than from dayMillis, so a clamped window
        // also starts on today.
        mStartMillis = EvvoLinUtils.getStartMillisFromDayMillis(mEndMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        new StringBuilder("start[").append(sdf.format(mStartMillis)).append("] , end[")
                .append(sdf.format(mEndMillis)).append("]");
    }
    private void refreshButtonUI(){
        long currTime = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
        // The next-day button is disabled while today is shown, since setTime would clamp any
        // later day back to today.
        if( mEndMillis >= currTime ){
            mIbNextDay.setEnabled(false);
        }
        else{
            mIbNextDay.setEnabled(true);
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        // A new ClockFace is added on each start and removed in onStop, so one is attached per
        // started period.
        mClockFace.addView(new ClockFace(mContext));
        // Every start returns to today, whatever day was shown before.
        setTime(System.currentTimeMillis());
        initPieChart();
        refreshButtonUI();
        refreshDateUI();
        // Clearing mData and the chart makes isSynced false, so if runSync returns early because
        // the fragment is not visible, onResumeFragment fetches later.
        mData = null;
        mPieChart.clear();
        runSync();

    }
    @Override
    public void onStop(){
        super.onStop();
        mClockFace.removeAllViews();

    }
    @Override
    protected String getSavedFileName(long dateMillis){
        // The file name is built from the given date, with a fixed prefix and a .png suffix.
        return "evvolin_PieChart_" +
                EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, dateMillis)+".png";
    }
    @Override
    protected boolean saveChartAsFile(String filename){
        View layoutForSavingChart = mRootView.findViewById(R.id.layoutForSavingChart);
        layoutForSavingChart.setDrawingCacheEnabled(true);
        Bitmap bitmap = layoutForSavingChart.getDrawingCache();
        boolean result = false;
        FileOutputStream out = null;
        try {

            out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
            out.flush();
            out.close();

            // Requests a redraw of the captured layout after the bitmap has been written.
            layoutForSavingChart.invalidate();//Refresh UI

            result = true;
        }
        catch(Exception e){
            result=false;
        }finally {
            if (out != null) {
                try { out.close(); } catch (Exception ignored) { }
            }
            // The drawing cache is turned off here so it is released whether or not writing
            // succeeded.
            layoutForSavingChart.setDrawingCacheEnabled(false);
        }
        return result;
    }

    private void refreshDateUI(){
        // Both labels are derived from mStartMillis, so setTime must run before this.
        mTvDay.setText(EvvoLinUtils.getDayStringLong(getActivity().getApplicationContext(), mStartMillis));
        mtvInnerDay.setText(getDayCountFromBirth(mStartMillis));
    }

    /**
     * Long press on the day label jumps straight back to today; returning true consumes the press
     * so the click listener does not also open the picker.
     */
    View.OnLongClickListener onDayButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v){
            long today = System.currentTimeMillis();
            setTime(today);
            refreshButtonUI();
            refreshDateUI();
            runSync();

            return true;
        }
    };
    View.OnClickListener onDayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens preset to the displayed day.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(mStartMillis));
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            Context contextForPicker = Util.getSafeContextForDatePicker(getActivity());
            DatePickerDialog dialog =   new DatePickerDialog(contextForPicker
                                            , new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Util.sendGAEvent(getActivity().getApplication(), TAG, "Click Button", "Change Date");
                            new StringBuilder("year=").append(year).append(", month=").append(monthOfYear)
                                    .append(", dayOfMonth=").append(dayOfMonth);
                            Calendar calendar = Calendar.getInstance();
                            // Calendar.getInstance keeps the current time of day after set(), so
                            // the value goes through getStartOfDay before reaching setTime.
                            calendar.set(year, monthOfYear, dayOfMonth);
                            long pickedDay = EvvoLinUtils.getStartOfDay(calendar);
                            // setTime clamps a future pick back to today.
                            setTime(pickedDay);
                            refreshButtonUI();
                            refreshDateUI();
                            runSync();
                       }
                    }, year, month, day);
           dialog.show();
        }
    };

    View.OnClickListener onPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            // The previous day is computed from the window start.
            setTime(EvvoLinUtils.getPrevDayStartMillis(mStartMillis));
            refreshButtonUI();
            refreshDateUI();
            runSync();
        }
    };
    View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            // The next day is computed from the window end; setTime still clamps a result past
            // today.
            setTime(EvvoLinUtils.getNextDayStartMillis(mEndMillis));
            refreshButtonUI();
            refreshDateUI();
            runSync();
        }
    };

    private void initPieChart(){

        mPieChart.setDrawCenterText(false);

        // MPAndroidChart measures this angle clockwise from three o'clock, so 270 puts the first
        // slice, minute 0, at the top where ClockFace draws its 0 label.
        mPieChart.setRotationAngle(270);
        // disable rotation of the chart by touch
        mPieChart.setRotationEnabled(false);
        mPieChart.setHighlightPerTapEnabled(false);
        mPieChart.setTouchEnabled(false);
        Legend l = mPieChart.getLegend();
        l.setEnabled(false);
        mPieChart.setDescription(null);
        mPieChart.setDrawSliceText(false);
        mPieChart.setDrawHoleEnabled(false);

        mPieChart.setDrawEntryLabels(false);
        // An empty no-data text keeps the chart blank over the clock face until data arrives.
        mPieChart.setNoDataText("");
        // Negative extra offsets shrink the chart's margins so the pie is drawn larger within its
        // view.
        mPieChart.setExtraOffsets(-4.0f, -4.0f, -4.0f, -4.0f);

    }

    /**
     * Drops data sets from the chart's current PieData when it holds any; mData is left as it is
     * so setChart can rebuild from it.
     */
    private void removeData(){
        if(mPieChart != null && !mPieChart.isEmpty()){
            PieData data = mPieChart.getData();
            for(int item = 0; item <data.getDataSetCount(); item++ ){
                data.removeDataSet(data.getDataSetByIndex(item));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onResumeFragment() {
        if (!isAdded()) {
            return;
        }
        mIsVisibleOnScreen = true;
        if (!isSynced()) {
            runSync();
        } else if (mNeedReloadData && mData != null) {
            mNeedReloadData = false;
            removeData();
            setChart();
        }
    }

    @Override
    public void onPauseFragment() {
        mIsVisibleOnScreen = false;

    }

    @Override
    public void onToggleDailyItemButton(int id, boolean isOn) {
        if (!isAdded()) {
            return;
        }
        if (!mIsVisibleOnScreen) {
            mNeedReloadData = true;
            return;
        }
        if (mData != null) {
            removeData();
            setChart();
        }
    }

    @Override
    public void onChangedPatternDailyItemButtons() {
        if (!isAdded()) {
            return;
        }
        if (!mIsVisibleOnScreen) {
            mNeedReloadData = true;
            return;
        }
        if (mData != null) {
            removeData();
            setChart();
        }
    }

    private void runSync() {
        if (mIsVisibleOnScreen == false) {
            return;
        }
        // this is protect against double load in a short time
        if (mIsDoingSync) {
            return;
        }
        // Cleared only in done(). While a sync runs, further runSync calls are dropped; done()
        // starts a new sync if the day changed meanwhile. The background callback uses the window
        // captured when this call was made.
        mIsDoingSync = true;
        // done() compares these copies with the current fields to tell whether the shown day
        // changed while the fetch ran.
        final long requestStart = mStartMillis;
        final long requestEnd = mEndMillis;
        ActivityRecordSyncManager.getInstance().runPatternSyncTaskForWeeklyStat(getActivity(), BabyListManager.getInstance().getCurrentBabyId(),
                mStartMillis, mEndMillis,
                new ActivityRecordSyncManager.OnWeeklyStatDoInBackground() {
                    @Override
                    public ArrayList<ActivityTimeDataSet> makeWeeklyDataSet(ActivityRecordResult[] activities) {
                        // The records are turned into chart data for the window captured above,
                        // not for whatever day is shown when this runs.
                        return generateActivityTimeDataFromActivityList(requestStart, requestEnd, activities);
                    }
                },
                new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
                    @Override
                    public void done(ActivityRecordSyncManager.SyncResult result, Object data) {

                        mIsDoingSync = false;
                        // Old data sets are removed before either branch, so a stale pie never
                        // stays under new data.
                        removeData();
                        if (requestStart != mStartMillis || requestEnd != mEndMillis) {
                            mData = null;
                            mPieChart.clear();
                            // The repeated sync fetches the day now shown; the isAdded check
                            // avoids starting one on a detached fragment.
                            if (isAdded()) runSync();
                            return;
                        }

                        // On failure the chart is cleared so it is fetched again. With no data,
                        // mData becomes null and setChart draws a pie of empty type only.
                        if (result.isOK() && data != null) {
                            mData = (ArrayList<ActivityTimeDataSet>) data;
                        } else {
                            mData = null;
                        }
                        if (result.isOK()) {
                            setChart();
                        } else {
                            mPieChart.clear();
                        }

                    }
                });
    }

    /**
     * Returns a list with one data set labelled by the window start: every record is clipped into
     * it, entries are sorted by getRange() descending, and a future slice is appended.
     * Synchronized so calls on this fragment build their sets one at a time.
     */
    private synchronized ArrayList<ActivityTimeDataSet> generateActivityTimeDataFromActivityList(long startMillis, long endMillis, ActivityRecordResult[] activities){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        new StringBuilder(" generate start[").append(sdf.format(startMillis)).append("] , end[")
                .append(sdf.format(endMillis)).append("]");
        final ArrayList<ActivityTimeDataSet> dataSet = new ArrayList<ActivityTimeDataSet>();
        ActivityTimeDataSet weeklyList = new ActivityTimeDataSet( startMillis, ""/*dayString*/);
        if (activities != null && activities.length > 0){
            for(ActivityRecordResult record : activities){
                makeTimeData(weeklyList, record, startMillis, endMillis);
            }

            List<ActivityTimeData> list = weeklyList.getList();

            // Longer ranges go first, so setChart paints shorter ones over them; a 180-minute
            // entry and an overlapping 10-minute entry leave the 10 minutes visible.
            if (list != null && list.size() > 1) {
                Collections.sort(list, new Comparator<ActivityTimeData>() {
                    @Override
                    public int compare(ActivityTimeData t1, ActivityTimeData t2) {
                        return -(t1.getRange() - t2.getRange());
                    }
                });
            }
        }

        // Added after sorting, so the future slice is last in the list and setChart paints it over
        // anything after the current time.
        checkFutureTime(weeklyList, startMillis, endMillis);
        dataSet.add(weeklyList);
        return dataSet;
    }

    private void makeTimeData(ActivityTimeDataSet weekData, ActivityRecordResult activity, long startMillis, long endMillis){
        String activityType = activity.getType();
        Object activityOption = activity.getOption();
        // started_at and ended_at are seconds; the cast to long before multiplying keeps large
        // values from overflowing int.
        long start = ((long)activity.getStarted_at())*1000L;
        long end = ((long)activity.getEnded_at())*1000L;

        // Records under one minute, including those whose end is zero or before the start, get a
        // fixed length: 60 minutes for hospital, 10 for diaper, 15 for any other type.
        if( (end-start) < CONST_SCALE_MIN_TO_MILLIS ){
            long workspace=1000*60*15; //15분.
            if(     "hospital".equals(activityType)){
                workspace = (60*60*1000);//1hour
            }
            else if("diaper".equals(activityType)){
                workspace = (10*60*1000);//10min
            }
            end = start + workspace;
        }
        // Null is replaced here because a switch on a null String throws NullPointerException; the
        // equals checks above already cope with null.
        if (activityType == null) {
            activityType = "Unknown type";
        }
        long endOfDayTime;
        long startOfDayTime;
        long dayMillis;

        // The day bounds come from the record's own unclipped start, which may lie on the day
        // before the window.
        dayMillis = start;
        endOfDayTime = EvvoLinUtils.getEndMillisFromDayMillis(dayMillis);
        startOfDayTime = EvvoLinUtils.getStartMillisFromDayMillis(dayMillis);
        long startTS = start;
        long endTS = end;
        switch (activityType) {

            default:
                // Keeps only records overlapping the window; a record from 23:30 the day before to
                // 00:45 passes and is clipped below to begin at the window start.
                if( startTS <= endMillis && endTS >= startMillis ) {
                    // The data type depends on the activity type, its option, its start and the
                    // start of its own day.
                    byte dataType = mPatternHelper.getDataTypeByActivityType(activityType, activityOption, startTS, startOfDayTime);
                    String str = mDbHelper.getStringByKey(mContext, activityType);
                    int color = ContextCompat.getColor(mContext, mPatternHelper.getColorResByDataType(dataType));
                    // Clipping happens after the type is chosen, so the type still sees the
                    // original start time.
                    if(startTS < startMillis) startTS = startMillis;
                    if(endTS > endMillis) endTS = endMillis;
                    weekData.addData(new ActivityTimeData(color, dataType, str, startTS, endTS));
                }
        }
    }
    /**
     * Only when the window ends after the current time, that is while today is shown, adds a type
     * 18 slice from now to the end of today so the part of the day still to come gets its own
     * colour.
     */
    private void checkFutureTime(ActivityTimeDataSet weekData,long startMillis, long endMillis){
        long currentTimeMillis = System.currentTimeMillis();

        if (endMillis <= currentTimeMillis) {
            return;
        }
        byte dataType = (byte) 18;
        long endOfDayTime = EvvoLinUtils.getEndMillisFromDayMillis(currentTimeMillis);
        long startOfDayTime = EvvoLinUtils.getStartMillisFromDayMillis(currentTimeMillis);

        int color = ContextCompat.getColor(mContext, mPatternHelper.getColorResByDataType(dataType));
        weekData.addData(new ActivityTimeData(color, dataType, "", currentTimeMillis, endOfDayTime));
    }
    private  void setChart(){
        byte[] timeArray = new byte[(int)(60 * 24)]; // 1분단위로 끊는 LIST (60분 * 24시간)
        // Type 17 fills every minute that no enabled entry covers.
        Arrays.fill(timeArray, (byte) 17);
 // List 를 내 상황에 맞게끔 바꿔준다.
        if( mData != null && !mData.isEmpty() && mData.get(0) != null ){
            List<ActivityTimeData> list = mData.get(0).getList();
            if( list != null && list.size() > 0){
                ActivityTimeData d;
                for( int k = 0; k <list.size() ; k++){
                    d = list.get(k);
                    byte type = d.getType();
                    // Entries of disabled types are skipped, so their minutes keep type 17 or
                    // whatever an earlier entry painted there.
                    boolean enable = mPatternHelper.isEnabledByDataType(mContext, type);
                    new StringBuilder("[").append(k).append("] mData to timeArray -> enable : ").append(enable)
                            .append("(type=").append(type).append(")");
                    if ( enable ){
                        // Start and end are used as minute indexes; the end is inclusive and
                        // capped at the last minute, 1439.
                        int start = d.getStart();
                        int end = Math.min(d.getEnd(), (1440-1));
                        for(int c = start; c <= end ; c++){
                            timeArray[c] = type;
                        }
                    }
                }
            }
        }
        // When the first and last minutes share a type, both are reset to 17; entries of one type
        // covering minutes 1430 to 1439 and 0 to 20 would lose minutes 1439 and 0.
        if( timeArray[0] == timeArray[(1440-1)] ){
            timeArray[(1440-1)] = (byte) 17;
            timeArray[0] = (byte) 17;
        }

        // Run-length encoding: each change of type closes the current run as one slice whose value
        // is its length in minutes, so the values always total 1440.
        byte type = timeArray[0];
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        float ratio = 0;

        ArrayList<Integer> colors = new ArrayList<>();
        int sliceCount=0;
        for(int k = 0; k< timeArray.length; k++){
            if( timeArray[k] != type ){
                // Trace with minutes 0 to 59 at type 17, 60 to 119 at type 5 and the rest at 17:
                // slices of 60, 60 and 1320 are emitted, coloured for 17, 5 and 17.
                entries.add(new PieEntry(ratio, sliceCount));

                int color = getResources().getColor(mPatternHelper.getColorResByDataType(type));
                colors.add(color);

                sliceCount++;
                type = timeArray[k];
                ratio = 1;
            }
            else{
                ratio++;
            }
            // The final run has no following change, so it is emitted when the last index is
            // reached.
            if( k == (timeArray.length -1) ){
                entries.add(new PieEntry(ratio, sliceCount));
                int color = getResources().getColor(mPatternHelper.getColorResByDataType(type));
                colors.add(color);
            }
        }
        // The legend is disabled in initPieChart, so this label is not shown.
        PieDataSet dataSet = new PieDataSet(entries, "Election Results");

        dataSet.setColors(colors);

        dataSet.setDrawValues(false);

        // Zero slice space lets neighbouring slices meet without a gap, keeping the circle
        // continuous.
        dataSet.setSliceSpace(0);

        PieData data = new PieData(dataSet);

        mPieChart.setData(data);
        mPieChart.animateX(ANIMATION_TIME, Easing.EasingOption.EaseInOutQuad);
        mPieChart.highlightValues(null);
        mPieChart.invalidate();
    }


    private String getDayCountFromBirth(long currDate){
        // "?" is shown when no birthday is set.
        String ret = "?";
        if( mBirthSet ){
            ret = EvvoLinUtils.getDaysBasedOnTotalDaysString(mContext, mBirthMillis, currDate);
        }
        return ret;
    }

    private boolean isSynced() {
        // Any loaded data set counts as synced; onStart, a failed fetch and a day change all clear
        // the chart so this becomes false.
        if (mPieChart == null || mPieChart.getData() == null || mPieChart.getData().getDataSetCount() <= 0) {
            return false;
        }
        return true;
    }


    /**
     * Draws 24 hour marks around the pie into a bitmap on each size change; onDraw only copies
     * that bitmap, so the marks are not recomputed per frame.
     */
    protected class ClockFace extends View {

        private static final int TIME_MAX = 24;
        private static final float TOTAL_ANGLE = 360.0f;

        // first loading
        private int mDiameterPx;
        private int mCenterXPx;
        private int mCenterYPx;
        private int mTopPx;

        // data for line, text
        private float mScaleLineStrokePx;

        private float mSacleLineSizePx;
        private float mScaleTextSizePx;

        private static final float SCALE_TEXT_RATIO = 0.6f;
        private static final float SCALE_POINT_RATIO = 0.1f;

        private float mScaleTextGap;
        private float mScalePointGap;

        // line, text paint
        private Paint mScaleLinePaint;

        private Paint mNumberPaint;
        private Paint mDescPaint;
        private Paint mBackgroundPaint;

        private Bitmap mBackground;
        /**
         * Shadows the fragment's field of the same name and is read from a dimension resource
         * rather than from TIME_PIE_OFFSET_DP.
         */
        private int mTimePieOffsetPx;

        public ClockFace(Context context){
            super(context);
            initPaintParams();
            initDrawingTools();
        }
        private void initPaintParams() {
            mTimePieOffsetPx = getResources().getDimensionPixelSize(R.dimen.pie_chart_clock_offset);
            mScaleTextSizePx = getResources().getDimensionPixelSize(R.dimen.pie_chart_clock_font_size);
            mSacleLineSizePx = getResources().getDimensionPixelSize(R.dimen.pie_chart_clock_dash_width);
            mScaleLineStrokePx = getResources().getDimensionPixelSize(R.dimen.pie_chart_clock_stroke_width);

            // Example: an offset of 30 px and a 12 px font give a text gap of 18 px and a tick gap
            // of 9 px above the top of the circle.
            mScaleTextGap = mTimePieOffsetPx - mScaleTextSizePx;
            mScalePointGap = mScaleTextGap / 2;
        }
        private void initDrawingTools() {
            mNumberPaint = new Paint();
            mNumberPaint.setColor(getResources().getColor(R.color.textLightGrey));
            mNumberPaint.setTextSize(mScaleTextSizePx);
            mNumberPaint.setTextAlign(Paint.Align.CENTER);
            mNumberPaint.setLinearText(true);
            mNumberPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            mDescPaint = new Paint();
            mDescPaint.setColor(getResources().getColor(R.color.textLightGrayAlpha40));
            mDescPaint.setStrokeWidth(mScaleLineStrokePx);
            mDescPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            mScaleLinePaint = new Paint();
            mScaleLinePaint.setColor(getResources().getColor(R.color.textLightGrey));
            mScaleLinePaint.setStrokeWidth(mScaleLineStrokePx);
            mScaleLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setFilterBitmap(true);
            mBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }
        private void initClockFaceParams() {
            // Example: a 400 by 300 view with a 30 px offset gives w 340 and h 240, mDiameterPx
            // 120, centre (200, 150) and mTopPx 30.
            int w = getWidth() - mTimePieOffsetPx * 2;
            int h = getHeight() - mTimePieOffsetPx * 2;
            mDiameterPx = Math.min(w / 2, h / 2);
            mCenterXPx = getWidth() / 2;
            mCenterYPx = getHeight() / 2;
            mTopPx = mCenterYPx - mDiameterPx;
        }
        /**
         * Draw the Clock Face
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Before the first onSizeChanged there is no bitmap, so nothing is drawn.
            if (mBackground == null) {
                Log.e(TAG, "background bitmap is not created");
                return;
            }

            canvas.drawBitmap(mBackground, 0, 0, mBackgroundPaint);
        }

        /**
         * Initialize the view if the layout is changed
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            initClockFaceParams();
            // Bitmap.createBitmap rejects zero sizes, so each dimension is at least 1.
            mBackground =
                Bitmap.createBitmap(getWidth() > 0 ? getWidth() : 1,
                    getHeight() > 0 ? getHeight() : 1,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBackground);
            // Each pass draws at the top and then rotates the canvas 15 degrees about the centre,
            // so hour i lands at i times 15 degrees; even hours get a labelled tick in
            // mScaleLinePaint, odd hours an unlabelled tick in the dimmer mDescPaint.
            for (int i = 0; i < TIME_MAX; i++) {
                if (i % 2 == 0) {
                    canvas.drawLine(mCenterXPx, mTopPx - mScalePointGap, mCenterXPx,
                        mTopPx - mScalePointGap + mSacleLineSizePx, mScaleLinePaint);
                    // The label baseline sits the text gap above the circle, which places it above
                    // the tick.
                    canvas.drawText(Integer.toString(i), mCenterXPx, mTopPx - mScaleTextGap, mNumberPaint);
                } else {
                    canvas.drawLine(mCenterXPx, mTopPx - mScalePointGap, mCenterXPx,
                        mTopPx - mScalePointGap + mSacleLineSizePx, mDescPaint);
                }
                canvas.rotate(TOTAL_ANGLE / TIME_MAX, mCenterXPx, mCenterYPx);
            }
        }
    }

}
