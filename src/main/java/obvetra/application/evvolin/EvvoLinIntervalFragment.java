/*
 * Shows the current baby's pattern records from the local database in a list and fetches later
 * pages from the backend as the user scrolls to the bottom. setAdaptor builds a cursor adapter for
 * the current baby and memo filter and swaps it into the ListView. runSync asks the sync manager
 * for the page after the stored next key, and its callback saves the new key and requeries the
 * cursor on the UI thread through updateList. The scroll listener decides when the footer is
 * reached and another page is wanted. Resuming before any sync has finished restarts paging from
 * the first page; onPause closes the cursor under the shared database lock and detaches the
 * adapter.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

import obvetra.application.evvolin.adapter.ActivityCursorAdapterViewBinder;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.PatternHelper;

/**
 * Reads and writes mIsVisibleOnScreen, mIsDoingSync, mNeedReloadData and mCallerActivity, which
 * come from the parent pattern fragment.
 */
public class EvvoLinIntervalFragment extends EvvoLinPatternFragment {
    private static final String TAG = "IntervalFragment";
    private View mRootView;
    private ViewGroup mListViewFooter;
    private TextView mTvFooterEmptyData;
    /**
     * First visible row seen by the previous onScroll call; comparing with it tells which way the
     * list moved.
     */
    private int mLastFirstVisibleItem = 0;
    /**
     * -1 means onScroll has not run yet, which turns off the visible-count correction at the top
     * of the list.
     */
    private int mLastVisibleItemCount = -1;
    /**
     * Counts onScroll calls in a row that moved down; any upward move resets it to zero.
     */
    private int mCountOfLastIncreasingItems = 0;

    /**
     * Created lazily by getViewBinder and reused by every later adapter; runSync tells it whether
     * another page exists.
     */
    private ActivityCursorAdapterViewBinder mViewBinder;

    public static final int REQUEST_CODE_FOR_DETAIL_PAGE = 1;

    private ListView mListView;
    private CursorAdapter mAdaptor;
    private Cursor mCursor;
    private ActivityRecordDatabaseHelper dbHelper;
    private boolean mIsMemoOnly;
    public static long birthMillis = 0L;
    public static Calendar birthCalendar;
    public static boolean birthdaySet = false;
    /**
     * Zero-length array used only as a monitor object.
     */
    public static final Object[] dbLock = new Object[0];

    private ViewGroup mLayoutFooterLoading;

    /**
     * True once a down-sync callback has arrived; together with mIsDoingSync it decides whether
     * resuming restarts paging.
     */
    private boolean mIsSyncDone;
    /**
     * Set when a sync reports failure; nothing in this class clears it, so the scroll listener
     * stops asking for pages for the rest of this instance.
     */
    private boolean blockSyncByError;

    /**
     * Key for the next page from the last sync; it is set to null before a restart so the first
     * page is requested.
     */
    private String mPatternSyncNextKey;
    /**
     * Time of the latest touch, used by onScroll to tell a finger-driven change at the top from
     * other layout changes.
     */
    private long mLastTimeOfListViewTouch;

    private PatternHelper mPatternHelper;

    static EvvoLinIntervalFragment newInstance() {

        EvvoLinIntervalFragment f = new EvvoLinIntervalFragment();

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Must be set before getViewBinder runs, because the binder is built with this activity.
        mCallerActivity = getActivity();

        BackendApi.connectSsl();

        dbHelper = ActivityRecordDatabaseHelper.getInstance(getActivity().getApplicationContext());
        mPatternHelper = PatternHelper.getInstance(getActivity());
        mNeedReloadData = false;

        mRootView = inflater.inflate(R.layout.evvolin_interval_fragment, container, false);

        mIsMemoOnly = false;
        // Gives refreshBirthInfo, which runs later in onStart, a calendar object to set.
        birthCalendar = Calendar.getInstance();

        // Sync state starts cleared, so the first onResume requests the first page.
        mIsDoingSync = false;
        mIsSyncDone = false;
        mPatternSyncNextKey = null;

        mListView = (ListView) mRootView.findViewById(R.id.IndexList);

        mLastFirstVisibleItem = 0;
        mLastVisibleItemCount = -1;
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                String.format("onScroll: firstVisibleItem=%d, visibleItemCount=%d, totalItemCount=%d",
                        firstVisibleItem, visibleItemCount, totalItemCount);

                // Positive when the list moved down, e.g. first visible row 3 before and 5 now
                // gives 2.
                int increasedItems = firstVisibleItem - mLastFirstVisibleItem;
                if (firstVisibleItem == 0 && mLastVisibleItemCount > 0) {
                    // at the top, use the change of visible item count right after a touch
                    if (((visibleItemCount - mLastVisibleItemCount) > 0) &&
                            (increasedItems >= 0) &&
                            (System.currentTimeMillis() - mLastTimeOfListViewTouch < 50)) {
                        // Example: previous count 6, now 8, within 50 ms of a touch, gives
                        // increasedItems 2, counted as a downward move.
                        increasedItems = visibleItemCount - mLastVisibleItemCount;
                    } else if (((visibleItemCount - mLastVisibleItemCount) < 0) &&
                            (increasedItems <= 0)) {
                        // A shrinking count with no downward move counts as moving up, e.g. 8 to 6
                        // gives -2.
                        increasedItems = visibleItemCount - mLastVisibleItemCount;
                    }
                }
                // Stored after the comparison above so the next call compares against this one.
                mLastVisibleItemCount = visibleItemCount;

                if (increasedItems < 0) {
                    mCountOfLastIncreasingItems = 0;
                    new StringBuilder().append("drag down... ").append(mCountOfLastIncreasingItems).toString();
                } else if (increasedItems > 0) {
                    mCountOfLastIncreasingItems++;
                }

                mLastFirstVisibleItem = firstVisibleItem;

                boolean tryDownSync = false;

                ActivityRecordSyncManager.getInstance();
                boolean emptyShown = false;
                // The list counts as empty only when no sync is running, so a first page still
                // loading does not count.
                if (!mIsDoingSync) {
                    if (mCursor == null || mCursor.getCount() == 0) {
                        emptyShown = true;
                    }
                }
                boolean bottomShown = false;
                // The footer row is included in totalItemCount, so this holds once the footer
                // scrolls into view, e.g. first 10, visible 6, total 16.
                if (!mIsDoingSync &&
                        firstVisibleItem + visibleItemCount >= totalItemCount &&
                        totalItemCount != 0) {
                    bottomShown = true;
                }

                BabyListManager babyListManager = BabyListManager.getInstance();
                babyListManager.getCurrentBabyId();

                boolean hasNextData = false;
                if (mPatternSyncNextKey != null) {
                    hasNextData = true;
                }

                String.format("try DownSync? emptyShown=%s, bottomShown=%s, hasNextData=%s",
                        emptyShown, bottomShown, hasNextData);

                // The next page is fetched only when no earlier sync failed, the list has rows,
                // the bottom is visible and the last sync returned a next key. A null or empty key
                // means either that no page has loaded yet or that there are no more pages.
                if (!blockSyncByError &&
                        !emptyShown &&
                        bottomShown &&
                        !TextUtils.isEmpty(mPatternSyncNextKey)) {
                    tryDownSync = true;
                }

                // runSync itself does nothing while the fragment is hidden or a sync is already
                // running.
                if (tryDownSync) {
                    runSync();
                }
                else if (!mIsDoingSync) {
                    if (mLayoutFooterLoading != null) {
                        mLayoutFooterLoading.setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so the list still receives the touch and scrolls normally.
                mLastTimeOfListViewTouch = System.currentTimeMillis();
                return false;
            }
        });

        // The footer holds both the empty-data text and the loading spinner that runSync and
        // updateEmptyView toggle.
        mListViewFooter = (ViewGroup) getLayoutInflater().inflate(
                R.layout.list_footer_padding_for_ad, null,
                false);
        mTvFooterEmptyData = (TextView)mListViewFooter.findViewById(R.id.tvEmptyData);
        mLayoutFooterLoading = (ViewGroup)mListViewFooter.findViewById(R.id.layoutFooterLoading);
        mLayoutFooterLoading.setVisibility(View.GONE);
        // Passing false makes the footer row not selectable.
        mListView.addFooterView(mListViewFooter, null, false);

        return mRootView;
    }

    /**
     * Copies the birthday from BackendUtil into the static fields; with no birthday set,
     * birthCalendar is replaced by a calendar at the current time.
     */
    private void refreshBirthInfo() {
        Calendar birthday = BackendUtil.getBirthdayCalendar();
        birthMillis = birthday.getTimeInMillis();
        birthdaySet = BackendUtil.isBirthdaySet();
        if (birthdaySet == true) {
            birthCalendar.setTimeInMillis(EvvoLin.birthMillis);
        }
        else {
            birthCalendar = Calendar.getInstance();
        }
    }

    /**
     * Runs at most one sync at a time and only while the fragment is on screen; the callback
     * switches to the UI thread with runOnUiThread before touching views.
     */
    private void runSync() {
        if (mIsVisibleOnScreen && mIsDoingSync == false) {
            mLayoutFooterLoading.setVisibility(View.VISIBLE);
            mIsDoingSync = true;
            mIsSyncDone = false;
            BabyListManager babyListManager = BabyListManager.getInstance();
            String curBabyId = babyListManager.getCurrentBabyId();
            ActivityRecordSyncManager activityRecordSyncManager
                    = ActivityRecordSyncManager.getInstance();
            activityRecordSyncManager.patternDownSyncNextInBackground(
                    curBabyId,
                    0L,
                    mPatternSyncNextKey,
                    new ActivityRecordSyncManager.DownSyncCallback() {
                        @Override
                        public void done(final ActivityRecordSyncManager.DownSyncResult result) {
                            new StringBuilder().append("numSuccess = ").append(result.numSuccess);
                            // Flags are cleared before the UI update so a scroll that arrives
                            // afterwards can start the next page.
                            mIsDoingSync = false;
                            mIsSyncDone = true;
                            // A null or empty key here stops further paging from the scroll
                            // listener.
                            mPatternSyncNextKey = result.nextKey;
                            if (mViewBinder != null) {
                                mViewBinder.setExistNextKey(!TextUtils.isEmpty(mPatternSyncNextKey));
                            }
                            // A negative count means the sync failed; zero or more refreshes the
                            // list from the database.
                            if (result.numSuccess >= 0) {
                                // The activity may be gone by the time the callback arrives, so UI
                                // work is skipped then.
                                if (Util.isActivityAlive(getActivity())) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.w(TAG, "synced! update ListView!");
                                            updateList();
                                        }
                                    });
                                }
                            } else {
                                Log.e(TAG, "downSync failed!");
                                blockSyncByError = true;
                            }

                            // Hides the spinner after a failure or a page with no new records; the
                            // toast appears only on failure, e.g. numSuccess 0 hides the spinner
                            // silently.
                            if (blockSyncByError || result.numSuccess <= 0) {
                                final BackendError backendError = result.backendError;

                                if (Util.isActivityAlive(getActivity())) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLayoutFooterLoading.setVisibility(View.GONE);
                                            if (blockSyncByError) {
                                                String msg = "";
                                                if (backendError != null && !TextUtils.isEmpty(backendError.getCode())) {
                                                    // Only a permission error adds a message; other
                                                    // error codes show the toast with an empty message.
                                                    if ("PERMISSION_ERROR".equals(backendError.getCode())) {
                                                        msg += getString(R.string.sync_baby_info_or_check_permission);
                                                    }
                                                }
                                                Util.showFailedToSyncToastWithMessage(getActivity(), msg);
                                                Log.e(TAG, "failed to sync in footer loading(blockSyncByError)");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so birthday changes made elsewhere are picked up.
        refreshBirthInfo();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pattern_interval_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.ID_VIEW_ONLY_MEMO:
                Util.sendGAEvent(getActivity().getApplication(),
                        "IntervalFragment", "Click Menu",
                        "View only memo");
                // Flips the filter and rebuilds the adapter; invalidating the menu makes
                // onPrepareOptionsMenu swap the title.
                mIsMemoOnly = !mIsMemoOnly;
                setAdaptor();
                getActivity().supportInvalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.ID_VIEW_ONLY_MEMO);
        // The title names the mode the next tap switches to.
        if(mIsMemoOnly) {
            menuItem.setTitle(getString(R.string.view_all));
        }
        else {
            menuItem.setTitle(getString(R.string.view_only_memo));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        new StringBuilder().append("onResume: mIsSyncDone = ").append(mIsSyncDone).append(", ")
                .append("mAdapter is null? ").append(mAdaptor == null).append(", ")
                .append("mCursor = null? ").append(mCursor == null);

        // After a finished sync only the adapter released by onPause is rebuilt; otherwise paging
        // restarts from the first page.
        if (mIsSyncDone) {
            if (mAdaptor == null || mCursor == null) {
                setAdaptor();
            }
        } else {
            mPatternSyncNextKey = null;
            setAdaptor();
            runSync();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing under the lock keeps the cursor from closing while updateList requeries it;
        // clearing the adapter makes onResume rebuild it.
        synchronized (EvvoLin.dbLock) {
            if (mCursor != null && mCursor.isClosed() == false) {
                mCursor.close();
                mCursor = null;
            }
        }
        mAdaptor = null;
        mListView.setAdapter(null);
        mLayoutFooterLoading.setVisibility(View.GONE);
    }

    @Override
    public void onResumeFragment() {
        // Ignored while the fragment is not attached to an activity.
        if (isAdded() == false) return;

        mIsVisibleOnScreen = true;

        // While a sync is running or finished, the list is rebuilt only if a change arrived while
        // the fragment was hidden.
        if (mIsDoingSync || mIsSyncDone) {
            if (mNeedReloadData) {
                mNeedReloadData = false;
                setAdaptor();
            }
        } else {
            mPatternSyncNextKey = null;
            setAdaptor();
            runSync();
        }
    }

    @Override
    public void onPauseFragment() {
        mIsVisibleOnScreen = false;
    }

    @Override
    public void onToggleDailyItemButton(int position, boolean enable) {
        if (isAdded() == false) return;

        if (mIsVisibleOnScreen == false) {
            mNeedReloadData = true;
        } else {
            setAdaptor();
        }
    }

    @Override
    public void onChangedPatternDailyItemButtons() {
        // Same deferral as onToggleDailyItemButton.
        if (isAdded() == false) return;

        if (mIsVisibleOnScreen == false) {
            mNeedReloadData = true;
        } else {
            setAdaptor();
        }
    }

    /**
     * Built once, with the adapter current at the first call; later adapters are given this same
     * binder.
     */
    private SimpleCursorAdapter.ViewBinder getViewBinder() {
        if (mViewBinder == null) {
            mViewBinder = new ActivityCursorAdapterViewBinder(
                    mCallerActivity, true, mPatternHelper, mAdaptor);
        }
        return mViewBinder;
    }

    /**
     * Queries the current baby's records with the memo filter, attaches the new adapter, then
     * closes the previous cursor under the shared lock unless it is the same cursor.
     */
    private void setAdaptor() {
        BabyListManager babyListManager = BabyListManager.getInstance();
        String curBabyId = babyListManager.getCurrentBabyId();
        mAdaptor = dbHelper.getCursorAdaptorFromPattern(
            curBabyId, 0L, 0L, mPatternHelper, mIsMemoOnly, true);
        // On a null adapter the list keeps its old adapter and cursor.
        if (mAdaptor == null) {
            Log.e(TAG, Log.getStackTraceString(new Exception("mAdaptor is null")));
            return;
        }
        // The old cursor is closed only after the new adapter is attached, so the list never holds
        // a closed cursor.
        Cursor oldCursor = mCursor;
        mCursor = mAdaptor.getCursor();

        mLayoutFooterLoading.setVisibility(View.GONE);
        ((SimpleCursorAdapter)mAdaptor).setViewBinder(getViewBinder());
        mListView.setAdapter(mAdaptor);
        synchronized (EvvoLin.dbLock) {
            if (oldCursor != null && oldCursor != mCursor && oldCursor.isClosed() == false) {
                oldCursor.close();
            }
        }
    }

    private void updateList() {
        // Requeries the existing cursor in place under the shared lock, so rows from the new page
        // appear without building a new adapter.
        synchronized (EvvoLin.dbLock) {
            if (mCursor == null || mAdaptor == null) {
                Log.e(TAG, "mCursor is null");
                return;
            }
            mCursor.requery();
            mAdaptor.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        // The empty text is hidden while a sync runs, since a page may still arrive; it shows only
        // when no rows exist and nothing is loading.
        if (mCursor == null || mAdaptor == null || mAdaptor.getCount() <= 0) {
            if (mIsDoingSync == false) {
                mTvFooterEmptyData.setVisibility(View.VISIBLE);
            } else {
                mTvFooterEmptyData.setVisibility(View.GONE);
            }
        } else {
            mTvFooterEmptyData.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getSavedFileName(long beginTime) {
        return null;
    }

    @Override
    protected boolean saveChartAsFile(String fileName) {
        return false;
    }
}
