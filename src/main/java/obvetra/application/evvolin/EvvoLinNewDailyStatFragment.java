/*
 * Shows one day's baby activity statistics at a time, next to the day before, and lets the user
 * move between days. The range runs from the start of the baby's birth day to today, or covers
 * just today when no earlier birthday is set. The arrow buttons, the date picker on the date label
 * and the Today menu item each set mTargetDateMilli, call updateUI to refresh the header at once,
 * then ask syncDailyActivityForNetwork for the stats. That fetch runs one at a time and only while
 * the page is visible in its pager, and it keeps both arrows disabled until its callback
 * re-enables them through setButtonEnabledForDay. A two-element StatInfo result is cached in
 * mDailyStatInfoList and spread by setViewFromData over seven expandable DailyStatView cards, with
 * an empty-data message when no card holds data.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;
import obvetra.application.evvolin.ui.growth.DailyStatSubItemView;
import obvetra.application.evvolin.ui.growth.DailyStatView;

public class EvvoLinNewDailyStatFragment extends Fragment implements ViewPagerFragmentLifeCycle {
    private final String TAG = "DailyStatChartFragment";

    private static final String KEY_DATEMILLI = "dateMilli";
    private static final String KEY_COUNT_OF_DAYS = "countOfDays";
    private static final int VIEWING_PERIOD = 2;
    private static final String KEY_IS_SET_BIRTH = "setOfBirth";
    private static final boolean DEFAULT_BASE_OF_SLEEP_IS_NAP = false;
    private static final String PREF_KEY_BASE_OF_SLEEP_IS_NAP = "base_of_sleep_is_nap";

    private Activity mCallerActivity;
    private LayoutInflater mInflater;

    private View mRootView;
    private ViewGroup mViewContainer;

    private long mBirthMillis = 0;
    /**
     * Start of today, computed once in initTimeInfos; Next refuses days after it and the Today
     * menu item jumps back to it.
     */
    private long mMillisOfToday = 0;
    /**
     * Start-of-day millis of the day being shown; every navigation path sets it before fetching,
     * and the fetch callback compares against it to detect that the user has moved on.
     */
    private long mTargetDateMilli;
    /**
     * Earliest day that may be shown: the start of the birth day, or today when no earlier
     * birthday is set.
     */
    private long mLastMillisForViewPager;
    private int mDays = 0;
    /**
     * getDaysBetween count from mLastMillisForViewPager to today; setButtonEnabledForDay dims Next
     * once the shown day's count reaches it.
     */
    private int mCountOfDaysForViewPager;
    private boolean mIsSetBirth;

    /**
     * Set by onResumeFragment and cleared by onPauseFragment; a fetch starts only while it is
     * true.
     */
    private boolean mIsVisibleOnScreen = false;
    /**
     * True from the start of a fetch until its callback runs, so overlapping fetches are refused.
     */
    private boolean mIsDoingSync = false;

    private static final int ONE_DAT_MILLI = 86400000;

    private TextView mTvDate;
    private ImageButton mIbPrev;
    private ImageButton mIbNext;

    /**
     * Result of the last successful fetch, with the previous day at index 0 and the shown day at
     * index 1; null when nothing is loaded, which makes isSynced false.
     */
    private ArrayList<StatInfo> mDailyStatInfoList;

    private  DailyStatSubItemView mTitle;
    private DailyStatView msBreastFeeding;
    private DailyStatView msPumped;
    private DailyStatView msDrymilk;
    private DailyStatView msBabyfood;
    private DailyStatView msDiaper;
    private DailyStatView msSleep;
    private DailyStatView msPumping;
    private View mEmptyView;

    ActivityRecordDatabaseHelper mDbHelper;

    private View.OnClickListener onPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stepping earlier than the first allowed day is refused, and the Prev arrow is dimmed
            // instead.
            long prevMilli = EvvoLinUtils.getPrevDayStartMillis(mTargetDateMilli);
            if(prevMilli < mLastMillisForViewPager) {
                enablePrevButton(false);
                return;
            }
            mTargetDateMilli = prevMilli;
            // The header changes at once, while the stats follow from the fetch; if a fetch is
            // already running, its callback requests the new day when it ends.
            updateUI(mTargetDateMilli);
            syncDailyActivityForNetwork(mTargetDateMilli);
        }
    };

    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long nextMilli = EvvoLinUtils.getNextDayStartMillis(mTargetDateMilli);
            // Days after today are ignored without touching the button state.
            if(nextMilli > mMillisOfToday) {
                return;
            }
            mTargetDateMilli = nextMilli;
            updateUI(mTargetDateMilli);
            syncDailyActivityForNetwork(mTargetDateMilli);
        }
    };

    View.OnClickListener onDayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.sendGAEvent(getActivity().getApplication(), TAG, "Click Button", "Select Date");

            // Captured when the picker opens and used later as the upper bound for the chosen
            // date.
            final long currentTimeMillis = System.currentTimeMillis();

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mTargetDateMilli);

            DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    StringBuilder strBuf = new StringBuilder();
                    strBuf.append("year=").append(year).append(", month=").append(monthOfYear).append(", dayOfMonth=").append(dayOfMonth);
                    Calendar cal = Calendar.getInstance();
                    // Calendar months are zero-based, as the picker supplies them; the time of day
                    // left by getInstance is removed by normalising to the start of the day on the
                    // next line.
                    cal.set(year, monthOfYear, dayOfMonth);
                    cal.setTimeInMillis(EvvoLinUtils.getStartMillisFromDayMillis(cal.getTimeInMillis()));
                    long selectedMillisec = cal.getTimeInMillis();

                    // Example: opening the picker at 15:00 and choosing today gives today's 00:00,
                    // which is earlier than the captured time and accepted; choosing tomorrow
                    // gives tomorrow's 00:00, later than it, so the toast asks for another date.
                    // Days before the first allowed day are refused the same way.
                    if(selectedMillisec < currentTimeMillis && selectedMillisec >= EvvoLinUtils.getStartMillisFromDayMillis(mLastMillisForViewPager)) {
                        mTargetDateMilli = selectedMillisec;
                        updateUI(mTargetDateMilli);
                        syncDailyActivityForNetwork(mTargetDateMilli);
                    } else {
                        Util.showToast(getActivity(), getString(R.string.select_date_again));
                    }

                }
            };


            Context context = Util.getSafeContextForDatePicker(getActivity());

            // The dialog opens on the day currently shown.
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, listener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

            datePickerDialog.show();
        }
    };

    static EvvoLinNewDailyStatFragment newInstance() {
        EvvoLinNewDailyStatFragment fragment = new EvvoLinNewDailyStatFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the menu holding the Today item is
        // added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mCallerActivity = getActivity();
        // mDbHelper must be assigned before initDailyStatView, which reads each card's label and
        // icon from it.
        mDbHelper = ActivityRecordDatabaseHelper.getInstance(getActivity());

        mRootView = inflater.inflate(R.layout.evvolin_daily_stat_fragment, container, false);
        mViewContainer = (ViewGroup) mRootView.findViewById(R.id.item_container);

        mInflater = inflater;

        // Computes the allowed day range and sets the target to today; it must run before the
        // updateUI call below.
        initTimeInfos();

        mIbPrev = (ImageButton) mRootView.findViewById(R.id.ibPrev);
        mIbNext = (ImageButton) mRootView.findViewById(R.id.ibNext);

        // The borderless ripple attribute exists from Lollipop on; older versions keep the
        // background set by the layout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            TypedValue outValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
            int resId = outValue.resourceId;
            mIbPrev.setBackgroundResource(resId);
            mIbNext.setBackgroundResource(resId);
        }

        mIbPrev.setOnClickListener(onPrevClickListener);
        mIbNext.setOnClickListener(onNextClickListener);

        mTvDate = (TextView) mRootView.findViewById(R.id.etPeriod);
        mTvDate.setOnClickListener(onDayButtonClickListener);
        mEmptyView = (TextView) mRootView.findViewById(R.id.tvEmptyData);

        mTitle = (DailyStatSubItemView)  mRootView.findViewById(R.id.title);

        msBreastFeeding = (DailyStatView) mRootView.findViewById(R.id.dsv_breastFeeding);
        msPumped = (DailyStatView) mRootView.findViewById(R.id.dsv_pumped);
        msDrymilk = (DailyStatView) mRootView.findViewById(R.id.dsv_drymilk);
        msBabyfood = (DailyStatView) mRootView.findViewById(R.id.dsv_babyFood);
        msDiaper = (DailyStatView) mRootView.findViewById(R.id.dsv_diaper);
        msSleep = (DailyStatView) mRootView.findViewById(R.id.dsv_sleep);
        msPumping = (DailyStatView) mRootView.findViewById(R.id.dsv_pumping);
        // With no result cached, onResumeFragment starts a fetch when the page becomes visible.
        mDailyStatInfoList = null;

        initDailyStatView();


        TextView footNoteView = (TextView) mRootView.findViewById(R.id.tvFootNote);
        String footNote = getString(R.string.foot_note_for_daily_stat);
        footNoteView.setText(Html.fromHtml(footNote));

        // Fills in only the date header and title; the cards are filled by the first fetch.
        updateUI(mTargetDateMilli);

        return mRootView;
    }

    private void initTimeInfos() {
        final long NOW_MILLI = System.currentTimeMillis();
        mMillisOfToday = EvvoLinUtils.getStartMillisFromDayMillis(NOW_MILLI);
        mBirthMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
        mIsSetBirth = BackendUtil.isBirthdaySet();

        mTargetDateMilli = mMillisOfToday;

        // The birthday starts the range only if it is set and earlier than today; a future or
        // unset birthday leaves a range of today alone.
        if (mIsSetBirth && mBirthMillis < mTargetDateMilli) {
            mDays = (int)(EvvoLinUtils.getDaysBetween(mBirthMillis, mTargetDateMilli));
            mCountOfDaysForViewPager= mDays;
            mLastMillisForViewPager = EvvoLinUtils.getStartMillisFromDayMillis(mBirthMillis);
        } else {
            mDays= 0;
            long currentMillis = mMillisOfToday;
            // Both ends are today, and setButtonEnabledForDay later evaluates the same expression
            // for today, so its count equals this value and Next is dimmed.
            mCountOfDaysForViewPager= (int)EvvoLinUtils.getDaysBetween( currentMillis, currentMillis);
            mLastMillisForViewPager = EvvoLinUtils.getStartMillisFromDayMillis(mMillisOfToday);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onDestroy() {
        // Drops the cached two-day result before the fragment goes away.
        removeSyncedData();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.daily_stat_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.ID_TODAY:
                Util.sendGAEvent(getActivity().getApplication(), TAG, "Click Menu", "Move to today");
                mTargetDateMilli = mMillisOfToday;
                updateUI(mTargetDateMilli);
                syncDailyActivityForNetwork(mTargetDateMilli);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private String getDateString(long millis) {
        return EvvoLinUtils.getDayString(getActivity().getApplicationContext(), millis, false);
    }

    /**
     * Changes only the header text; it neither fetches nor clears the cards, so they keep the
     * earlier day's content until a fetch finishes.
     */
    private void updateUI(long targetMilli) {
        if(targetMilli < 0) {
            targetMilli = 0;
        }

        mTvDate.setText(getDateString(targetMilli));
        // The title is derived from mBirthMillis and the shown day, whether or not a birthday is
        // set.
        mTitle.setTitle( EvvoLinUtils.getDaysBasedOnTotalDaysString_daily_stat(getContext(), mBirthMillis, targetMilli));
    }

    /**
     * Redraws all seven cards; used after new data arrives and after any card expands or
     * collapses.
     */
    private void updateStatViews() {
        msBreastFeeding.notifyDataSetChanged();
        msPumped.notifyDataSetChanged();
        msDrymilk.notifyDataSetChanged();
        msBabyfood.notifyDataSetChanged();
        msDiaper.notifyDataSetChanged();
        msSleep.notifyDataSetChanged();
        msPumping.notifyDataSetChanged();
    }

    @Override
    public void onPauseFragment() {
        mIsVisibleOnScreen = false;
    }

    @Override
    public void onResumeFragment() {
        // The pager can call this when the fragment is not attached to an activity; in that case
        // the page is not marked visible and no fetch is started.
        if (!isAdded()) {
            return;
        }

        mIsVisibleOnScreen = true;

        // A cached two-day result means the shown day is already loaded, so returning to the page
        // does not fetch again.
        if( ! isSynced()) {
            syncDailyActivityForNetwork(mTargetDateMilli);
        }
    }

    /**
     * Binds each card to an activity key, plus the label and icon resource that mDbHelper returns
     * for that key, and routes every card's expand changes to the shared listener.
     */
    private void initDailyStatView() {
        Context context = getContext();

        msBreastFeeding.setOnExpandChangeListener(mOnExpandChangeListener);
        String key = "breast_feeding";
        msBreastFeeding.setActivityType(key, mDbHelper.getStringByKey(context, key), mDbHelper.getResIdByKey(context, key));

        msPumped.setOnExpandChangeListener(mOnExpandChangeListener);
        key = "pumped_milk";
        msPumped.setActivityType(key, mDbHelper.getStringByKey(context, key), mDbHelper.getResIdByKey(context, key));

        msDrymilk.setOnExpandChangeListener(mOnExpandChangeListener);
        key = "dried_milk";
        msDrymilk.setActivityType(key, mDbHelper.getStringByKey(context, key), mDbHelper.getResIdByKey(context, key));

        msBabyfood.setOnExpandChangeListener(mOnExpandChangeListener);
        key = "weaning";
        msBabyfood.setActivityType(key, mDbHelper.getStringByKey(context, key), mDbHelper.getResIdByKey(context, key));

        msDiaper.setOnExpandChangeListener(mOnExpandChangeListener);
        key = "diaper";
        msDiaper.setActivityType(key, mDbHelper.getStringByKey(context, key), mDbHelper.getResIdByKey(context, key));

        msSleep.setOnExpandChangeListener(mOnExpandChangeListener);
        key = "sleep";
        msSleep.setActivityType(key, mDbHelper.getStringByKey(context, key), mDbHelper.getResIdByKey(context, key));

        msPumping.setOnExpandChangeListener(mOnExpandChangeListener);
        key = "pumping";
        msPumping.setActivityType(key, mDbHelper.getStringByKey(context, key), mDbHelper.getResIdByKey(context, key));

    }

    /**
     * Empties every card so that setViewFromData adds fresh sub-items instead of appending to the
     * old ones.
     */
    private void clearDailyStatView() {
        msBreastFeeding.removeAllSubItems();
        msPumped.removeAllSubItems() ;
        msDrymilk.removeAllSubItems();
        msBabyfood.removeAllSubItems();
        msDiaper.removeAllSubItems();
        msSleep.removeAllSubItems();
        msPumping.removeAllSubItems();
    }



    /**
     * Starts a fetch of the stats for dateMilli, but only while this page is on screen and no
     * other fetch is running. A request made during a fetch is picked up when that fetch ends,
     * and the result for the earlier date is discarded. The
     * cached result is cleared first, so isSynced() stays false until a new two-day result
     * arrives.
     */
    private void syncDailyActivityForNetwork(long dateMilli) {
        if(!mIsVisibleOnScreen || mIsDoingSync) {
            return;
        }
        mIsDoingSync = true;
        // Remembered so the callback can tell whether the user moved to another day while this
        // fetch ran.
        final long requestedMilli = dateMilli;

        removeSyncedData();

        // The request spans from the start of the day that setDaysBefore(cal, 2) yields up to the
        // end of the target day.
        long millisToRequest = EvvoLinUtils.getEndMillisFromDayMillis(dateMilli);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMilli);
        cal = EvvoLinUtils.setDaysBefore(cal, 2);
        long millisEndForPattern = EvvoLinUtils.getStartOfDay(cal);

        // Both arrows stay disabled until the fetch finishes.
        enablePrevNextButton(false);
        ActivityRecordSyncManager syncManager = ActivityRecordSyncManager.getInstance();

        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        // The callback clears mIsDoingSync first, so the follow-up request for a newer day can
        // pass the guard.
        syncManager.runPatternSyncTaskForDailyStat(mCallerActivity, babyId, millisEndForPattern, millisToRequest,
                new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
            @Override
            public void done(ActivityRecordSyncManager.SyncResult result, Object returnObj) {
                mIsDoingSync = false;
                // If the target changed meanwhile, this result is dropped and the newer day is
                // fetched, even when this fetch failed.
                if (requestedMilli != mTargetDateMilli && !isDetached()) {
                    syncDailyActivityForNetwork(mTargetDateMilli);
                    return;
                }
                // On failure the arrows are re-enabled for the current day, and the cards and
                // cache stay as they were.
                if (!result.isOK()) {
                    setButtonEnabledForDay();
                    return;
                }
                // Once the fragment is detached, the result is not applied.
                if(isDetached()) {
                    return;
                }

                if(returnObj != null) {
                    ArrayList<StatInfo> infoList = (ArrayList<StatInfo>) returnObj;

                    // Expects stats for the previous day and the target day
                    if(infoList.size() == 2) {
                        mDailyStatInfoList = infoList;
                        setViewFromData(mDailyStatInfoList.get(0), mDailyStatInfoList.get(1));
                        setButtonEnabledForDay();
                        return;
                    }
                }

                // Null data or a list of any other size is treated as a failed sync: the arrows
                // come back and a failure toast is shown.
                setButtonEnabledForDay();
                Util.showFailedToSyncToast(mCallerActivity, "");
            }
        });
    }


    /**
     * Enables both arrows, then dims the ones at the ends of the range. Example with
     * mCountOfDaysForViewPager at 10: a shown day whose getDaysBetween count from the first day is
     * 10 gets Next dimmed, a count of 1 or less gets Prev dimmed, and a count in between keeps
     * both arrows enabled.
     */
    public void setButtonEnabledForDay() {
        enablePrevNextButton(true);

        int daysBefore = (int) EvvoLinUtils.getDaysBetween(mLastMillisForViewPager, mTargetDateMilli);
        if(daysBefore <= 1) {
            enablePrevButton(false);
        }

        if(daysBefore >= mCountOfDaysForViewPager) {
            enableNextButton(false);
        }
    }

    private void enablePrevNextButton(boolean enabled) {
        enablePrevButton(enabled);
        enableNextButton(enabled);
    }

    /**
     * A disabled arrow is also dimmed: alpha 128 of 255 for Prev and 160 for Next.
     */
    private void enablePrevButton(boolean enabled) {
        mIbPrev.setEnabled(enabled);

        if(enabled) {
            mIbPrev.setAlpha(255);
        } else {
            mIbPrev.setAlpha(128);
        }
    }

    private void enableNextButton(boolean enabled) {
        mIbNext.setEnabled(enabled);

        if(enabled) {
            mIbNext.setAlpha(255);
        } else {
            mIbNext.setAlpha(160);
        }
    }

    /**
     * Given to every card through setOnExpandChangeListener; this fragment's implementation
     * redraws all seven cards on any expand or collapse.
     */
    public interface OnExpandChangeListener {
        public void onExpandChanged(boolean isExpanded);
    }

    private OnExpandChangeListener mOnExpandChangeListener = new OnExpandChangeListener() {
        @Override
        public void onExpandChanged(boolean isExpanded) {
            updateStatViews();
        }
    };

    /**
     * Rebuilds all cards from the two days. Each of the 31 stat indices becomes one sub-item
     * (title, shown-day value with unit, difference from the previous day) on the card whose index
     * range contains it, whether or not it holds data.
     */
    private void setViewFromData(StatInfo dataForPreviousDay, StatInfo dataForDay) {
        clearDailyStatView();

        boolean isDataForBreastFeeding = false;
        boolean isDataForPumped = false;
        boolean isDataForDrymilk = false;
        boolean isDataForBabyFood = false;
        boolean isDataForDiaper = false;
        boolean isDataForSleep = false;
        boolean isDataForPumping = false;

        // Stat indices 0..30 are grouped by activity type
        for(int index = 0; index <= 30; index++) {
            // An index counts as data if either day has a positive value, while zero or negative
            // on both days means none. Example: index 18 lies in the sleep range 17 to 23, and
            // with 0 on the shown day and 3 the day before, it marks the sleep card valid.
            boolean isValid = false;
            if(0 < dataForDay.getData(index) || 0 < dataForPreviousDay.getData(index)) {
                isValid = true;
            }

            if(index >= 0 && index <= 4) {
                // Each flag only goes from false to true, so a single valid index makes its whole
                // card valid.
                if(isValid) {
                    isDataForBreastFeeding = isValid;
                }
                msBreastFeeding.addSubItem( dataForDay.getInfoTitle(index), dataForDay.getDataStringWithUnit(index), dataForDay.getDiffDataString(index, dataForPreviousDay));

            } else if (index >= 5 && index <= 7) {
                if(isValid) {
                    isDataForPumped = isValid;
                }
                msPumped.addSubItem( dataForDay.getInfoTitle(index), dataForDay.getDataStringWithUnit(index), dataForDay.getDiffDataString(index, dataForPreviousDay));
            } else if (index >= 8 && index <= 10) {
                if(isValid) {
                    isDataForDrymilk = isValid;
                }
                msDrymilk.addSubItem( dataForDay.getInfoTitle(index), dataForDay.getDataStringWithUnit(index), dataForDay.getDiffDataString(index, dataForPreviousDay));
            } else if (index >= 11 && index <= 13) {
                if(isValid) {
                    isDataForBabyFood = isValid;
                }
                msBabyfood.addSubItem( dataForDay.getInfoTitle(index), dataForDay.getDataStringWithUnit(index), dataForDay.getDiffDataString(index, dataForPreviousDay));
            } else if (index >= 14 && index <= 16) {
                if(isValid) {
                    isDataForDiaper = isValid;
                }
                msDiaper.addSubItem( dataForDay.getInfoTitle(index), dataForDay.getDataStringWithUnit(index), dataForDay.getDiffDataString(index, dataForPreviousDay));
            } else if (index >= 17 && index <= 23) {
                if(isValid) {
                    isDataForSleep = isValid;
                }
                msSleep.addSubItem( dataForDay.getInfoTitle(index), dataForDay.getDataStringWithUnit(index), dataForDay.getDiffDataString(index, dataForPreviousDay));
            } else if (index >= 24 && index <= 30) {
                if(isValid) {
                    isDataForPumping = isValid;
                }
                msPumping.addSubItem( dataForDay.getInfoTitle(index), dataForDay.getDataStringWithUnit(index), dataForDay.getDiffDataString(index, dataForPreviousDay));
            }
        }

        msBreastFeeding.setValid(isDataForBreastFeeding);
        msPumped.setValid(isDataForPumped);
        msDrymilk.setValid(isDataForDrymilk);
        msBabyfood.setValid(isDataForBabyFood);
        msDiaper.setValid(isDataForDiaper);
        msSleep.setValid(isDataForSleep);
        msPumping.setValid(isDataForPumping);

        updateStatViews();

        // The empty message is shown only when none of the seven cards has a valid index.
        boolean isDataForTheDay = true;
        if(isDataForBreastFeeding
                || isDataForPumped
                || isDataForDrymilk
                || isDataForBabyFood
                || isDataForDiaper
                || isDataForSleep
                || isDataForPumping) {
            isDataForTheDay = false;
        }

        setVisibilityEmptyView(isDataForTheDay);
    }

    public void setVisibilityEmptyView(boolean visibility) {
        mEmptyView.setVisibility(visibility ? TextView.VISIBLE : TextView.GONE);
    }


    /**
     * Two entries means both the previous and the shown day arrived; null or any other size counts
     * as not loaded.
     */
    private boolean isSynced() {
        return ( mDailyStatInfoList != null && mDailyStatInfoList.size() == 2);
    }

    /**
     * Empties the list before dropping the reference; the list is the object the sync callback
     * received.
     */
    private void removeSyncedData() {
        if(mDailyStatInfoList != null) {
            mDailyStatInfoList.clear();
        }
        mDailyStatInfoList = null;
    }
}
