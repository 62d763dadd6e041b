package obvetra.application.evvolin;

import android.animation.Animator;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.mocoplex.adlib.AdlibConfig;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;
import com.wangjie.rapidfloatingactionbutton.util.RFABShape;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONObject;

import obvetra.application.evvolin.adapter.ActivityCursorAdapterViewBinder;
import obvetra.application.evvolin.adapter.DailyItemReorderAdapter;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Notice;
import obvetra.application.evvolin.backend.api.QuickNoteRecordSyncManager;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.data.PrefUtils;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.dialog.QuickNoteDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.ui.CustomBitmapPool;
import obvetra.application.evvolin.widget.EvvoLinWidget;
import obvetra.application.evvolin.widget.WidgetData;

/**
 * Main list activity built on BaseActivity, which supplies the drawer, the ad container, the
 * content inflation and onBabySelected. Most state here is per screen, but the birth fields and
 * the lock objects are static, so they are shared with every other user of this class.
 */
public class EvvoLin extends BaseActivity {
    private static final String TAG = "EvvoLin";

    /**
     * Name of the shared-preference file used for counters, stopwatch gesture settings, the widget
     * error count, the rapid-creation window start and the conversion flag. It is public so other
     * classes can open the same file by this constant.
     */
    public static final String PREF = "evvolin_pref";
    /**
     * Key of the old feed-basis preference. convertSharedPreferencesOnce reads it into the widget
     * settings (a stored 1 turns the feed base on) and then removes it, so after conversion the
     * key is absent.
     */
    public static final String PREF_KEY_BASIS_TIME_OF_FEED = "basis_time";
    public static final String PREF_KEY_BASIS_TIME_OF_SLEEP = "basis_time_of_sleep";
    public static final String PREF_KEY_FIRST_USE_AFTER_INSTALL = "first_use_after_install";
    public static final String PREF_KEY_FIRST_MILLIS_OF_RAPIDLY_CREATED_RECORDS = "first_millis_of_rapidly_created_records";

    /**
     * Set to true at the end of convertSharedPreferencesOnce and checked at its start, so the move
     * of old preference values runs at most once per install.
     */
    private static final String PREF_KEY_PREFERENCE_CONVERTED = "preferences_converted";

    /**
     * Name of the local preference file that holds the first-use flag, the last build number seen
     * by the migration step and the time the list layout setting was last reported.
     */
    public static final String PREF_LOCAL = "evvolin_pref_local";
    public static final String PREF_KEY_HIDE_TIP_MSG_IN_EDIT_ACTIVITY = "hide_tip_msg_in_edit_activity";
    /**
     * Although declared next to the keys of the local file, onCreate reads this counter from the
     * PREF file, reports it when it is above zero and then removes it, so each batch of widget
     * errors is reported once.
     */
    public static final String PREF_KEY_NEW_COUNT_OF_WIDGET_UPDATE_ERROR = "new_count_of_widget_update_error";

    /**
     * Empty array used only as a monitor. Every close or requery of mCursor and the close of the
     * readable database in onPause hold it, so those steps never interleave across threads that
     * share the lock.
     */
    public static final Object[] dbLock = new Object[] {};
    public static final Object[] dbLockForActivityCache = new Object[] {};

    public static final Object[] backupedDbLock = new Object[] {};
    /**
     * Boolean extra read from the edit page's result. When it is true, onActivityResult deletes
     * the returned record instead of saving it.
     */
    public static final String RESULT_OPTION_FOR_DELETE_ITEM = "ResultOptionForDeleteItem";
    /**
     * Request code passed to startActivityForResult by gotoDetailPage. onActivityResult acts only
     * on results that carry this code.
     */
    public static final int REQUEST_CODE_FOR_DETAIL_PAGE = 1;

    /**
     * Number of consecutive upward scroll steps the list must exceed before the floating button
     * fades out. With the value 1, the first step only counts and the second hides the button.
     */
    private static final int THRESHOLD_OF_SCROLL_FOR_NORMAL_MODE = 1;
    private static final int THRESHOLD_OF_SCROLL_FOR_PERIOD_PAGE_MODE = 1;

    public static final int MAX_PERIOD_DAYS_IN_PERIODIC_PAGE = 7;

    /**
     * Birth time of the current baby in millis, refreshed by refreshBirthInfo. It is static and
     * public, so every user of this class reads the same value.
     */
    public static long birthMillis = 0;
    /**
     * Calendar holding the birth time when a birthday is set, and the current time otherwise. It
     * is created in onCreate and updated by refreshBirthInfo; updateAgeText reads it to build the
     * age label.
     */
    public static Calendar birthCalendar = null;
    /**
     * True when the backend reports a birthday. It decides whether the age button opens the format
     * dialog and whether updateAgeText uses the birth date rather than the due date.
     */
    public static boolean birthdaySet = false;

    /**
     * Last toast shown through showToast. It is canceled before a new one is made so messages
     * replace each other instead of queuing, and cancelToast clears it before the edit page opens.
     */
    private Toast mToast = null;

    private LastEventInfo mLastItemInfo;
    /**
     * Cursor behind mAdaptor, swapped by setAdaptor and closed in onPause. It is null when no
     * adapter could be built or after a pause, and its close and requery calls happen under
     * dbLock.
     */
    private Cursor mCursor = null;
    private CursorAdapter mAdaptor;
    /**
     * Binder that renders cursor rows. getViewBinder reuses it until the 24-hour setting changes;
     * it also carries the row to animate and whether more pattern pages exist.
     */
    private ActivityCursorAdapterViewBinder mViewBinder;
    /**
     * Database helper singleton, fetched again in onResume. All record reads, inserts, updates and
     * deletes on this screen go through it.
     */
    private ActivityRecordDatabaseHelper dbHelper;

    /**
     * Intent to the edit page, reused for every open. gotoDetailPage overwrites its days and
     * record extras each time, so no stale record leaks between opens.
     */
    private Intent intentDetail;
    private Intent intentGrowth;
    private Intent intentGrowthInfo;

    /**
     * Feed basis read from the widget settings in onResume. The value 1 makes the header measure a
     * timed feed from its end instead of its start.
     */
    private int basisTimeType = 0;
    private int mSelectableBackground;

    /**
     * Mirror of the quick note manager's show-on-main flag. updateQuickNoteView reloads it and
     * shows or hides the quick note row from it.
     */
    private boolean mViewOnMainQuickNote = true;
    /**
     * Stop flag polled by the header refresh loop. stopTimeChecker sets it and start or
     * updateTimeChecker clear it.
     */
    private boolean doStopTimeChecker = true;

    /**
     * Set by onActivityResult when a save changed rows, and consumed by onResume, which then
     * requeries the list once.
     */
    private boolean needToUpdateListOnResume = false;

    /**
     * Running count of added records. onResume loads it from the PREF file, but addNewEvent
     * replaces it with the database's count before incrementing.
     */
    private long mCurrentCount = 0;
    /**
     * Number of records added since the current 30-second window began; checkIfRapidlyCreated
     * resets it to 0 when a new window starts.
     */
    private int mCountOfRapidlyCreatedRecords = 0;
    
    /**
     * Current header refresh thread. It is volatile because the worker reads it from its own
     * thread to test whether it is still current, and it exits when this field points elsewhere.
     */
    private volatile Thread mLastTimeCheckerThread = null;

    /**
     * True while a page download or full sync is running. It blocks another download from starting
     * and keeps the empty message hidden until data arrives.
     */
    private boolean isDoingDownSync;

    private ImageView ivLastFeedType;
    private ImageView ivSecondFeedType;
    private TextView tvLastDiaperType;
    private TextView tvLastSleepType;
    private ListView mListView;
    private LinearLayout mHeader;
    private Toolbar mToolbar;

    private RapidFloatingActionButton mActionMenuButton;
    private RapidFloatingActionHelper mActionMenuHelper;
    private RapidFloatingActionLayout mActionMenuLayout;

    /**
     * First visible position from the previous onScroll call, used to compute the scroll delta.
     */
    private int mLastFirstVisibleItem = 0;
    /**
     * Visible row count from the previous onScroll call. The -1 start value makes the first call
     * skip the add/delete detection branch.
     */
    private int mLastVisibleItemCount = -1;
    /**
     * Consecutive upward scroll steps; reset to 0 on any downward step.
     */
    private int mCountOfLastIncreasingItems = 0;
    /**
     * Current collapse threshold compared against mCountOfLastIncreasingItems when deciding to
     * fade the floating button out.
     */
    private int mThresholdOfScrollToCollapse = THRESHOLD_OF_SCROLL_FOR_NORMAL_MODE;
    /**
     * Time of the last touch on the list. onScroll treats a scroll within 50 ms of a touch as a
     * tap-driven jump.
     */
    private long mLastTimeOfListViewTouch;

    private LinearLayout mBackToRecentLayout;

    /**
     * Set while the first-run tutorial overlay is shown and cleared when it closes.
     */
    private boolean mDisableFABForTutorialScreen = false;

    /**
     * Animation state for the toolbar slide: hiding, showing, and whether it currently rests on
     * screen. onToolBarAutoShowOrHide reads these to skip redundant animations.
     */
    boolean mIsAnimatingToHideToolbar = false;
    boolean mIsAnimatingToShowToolbar = false;
    boolean mIsToolbarShown = true;

    /**
     * Same three-flag state for the header record area, used by onHeaderLayoutAutoShowOrHide.
     */
    boolean mIsAnimatingToHideHeaderLayout = false;
    boolean mIsAnimatingToShowHeaderLayout = false;
    boolean mIsHeaderLayoutShown = true;

    private View mQuicknoteLayout;
    /**
     * Quick note shown in the list header. It is null until loaded from preferences or fetched,
     * and replaced by the dialog's results.
     */
    private QuickNoteResult mQuickNote;
    /**
     * True once quick note loading has finished, successfully or not. showQuickNoteDialog refuses
     * to open before that.
     */
    private boolean mQuickNoteSyncDone;
    private QuickNoteRecordSyncManager mQuickNoteManager;

    private TextView tvTimeAfterFeed;
    private TextView tvSecondTimeAfterFeed;
    private TextView tvTimeAfterWaste;
    private TextView tvTimeAfterSleep;

    /**
     * Time the login token was last confirmed valid. onResume checks the token again only when
     * more than a day has passed; the start value 0 forces a check on the first resume.
     */
    private long lastTokenSuccessMillis = 0;

    private StopWatchManager mStopWatchManager;

    /**
     * Which records the list shows. TODAY shows real records from the local table; PAST_DATE shows
     * pattern data for mTargetDateMillis.
     */
    private DateMode mDateMode = DateMode.TODAY;
    /**
     * End-of-day millis of the day being shown, today in today mode or the chosen day in past-date
     * mode.
     */
    private long mTargetDateMillis = 0;
    /**
     * Paging key for the next pattern page in past-date mode. It is null before the first page,
     * and a null or empty value ends paging.
     */
    private String mPatternSyncNextKey = null;
    /**
     * Set before leaving for another screen that should come back to the same date mode. onResume
     * resets to today unless it is set, and then clears it.
     */
    private boolean mIsKeepUpMode = false;

    /**
     * Footer holding the empty-data text and the loading spinner; added as a non-selectable footer
     * so it pads the list bottom for the ad.
     */
    private ViewGroup mListViewFooter;
    private ViewGroup mLayoutFooterLoading;
    private TextView mTvFooterEmptyData;

    /**
     * The two list modes; see mDateMode.
     */
    public enum DateMode {
        TODAY,
        PAST_DATE
    }

    private boolean isTodayDateMode() {
        return mDateMode == DateMode.TODAY;
    }

    /**
     * Adapter position (not a row id) that the view binder animates; -1 for none.
     * setPositionByRowIdIfUpdated writes it after locating the row.
     */
    private int mRowIdToNeedUpdatingAnimation;
    /**
     * Pending request to scroll to a changed row. requestUpdatingAnimation sets it with
     * mRowIdOfUpdatedItemToSelect, and setPositionByRowIdIfUpdated consumes both.
     */
    private boolean mNeedToSelectUpdatedItem;
    private int mRowIdOfUpdatedItemToSelect;
    /**
     * Whether the selection that onResume applies after an edit should also show the update
     * animation. It is set only when a save affected rows.
     */
    private boolean mNeedToUpdatingAnimationForResume;

    /**
     * Waits for the notice interval before asking again, then fetches the notice on a new thread
     * so the network call stays off the UI thread. The dialog is posted to the UI thread only when
     * the fetch succeeded with data, the notice reports it must be shown, and the activity is
     * still alive.
     */
    private void checkNoticeInBackgroundAndShow() {
        if (Notice.shouldWaitForIntervalToCheckNotice()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackendResult<Notice.NoticeItem> result = Notice.getNotice();
                if (result.isOk() && result.getData() != null) {
                    final Notice.NoticeItem noticeItem = result.getData();
                    if (noticeItem.needToShowNoticeDialog(getApplicationContext()) && Util.isActivityAlive(EvvoLin.this)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNoticeDialog(noticeItem);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launch intent is captured before the base class starts so the selected baby can be
        // applied before any view reads the current baby.
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        BackendApi.connectSsl();
        dbHelper = ActivityRecordDatabaseHelper.getInstance(getApplicationContext());
        inflateContents(R.layout.main);

        // Resolves the theme's selectable background attribute to a resource id; resolveRefs is
        // true so a reference chain resolves to the final resource.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(
                R.attr.selectableItemBackground,
                outValue,
                true);
        mSelectableBackground = outValue.resourceId;

        // A launch carrying a baby id (for example from another screen) switches the current baby
        // first, so the toolbar image and the first cursor belong to that baby.
        if (intent != null) {
            String selectedBabyId = intent.getStringExtra("ExtraKeySelectedBabyId");
            if (!TextUtils.isEmpty(selectedBabyId)) {
                BabyListManager.getInstance().setCurrentBabyId(selectedBabyId);
            }
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            // The home button shows a white menu icon and, through android.R.id.home in
            // onOptionsItemSelected, opens the drawer.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable drawable = Util.getTintedDrawable(getResources(), R.drawable.ic_menu_black_24dp, R.color.md_white_1000);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }

        mHeader = (LinearLayout) findViewById(R.id.main_header);

        initAds();
        setAdsContainer(R.id.ads);

        SettingsUtil.initializeInstance(this);

        // Every launch starts in today mode with no paging key, with the target set to the end of
        // the current day and no pending animation or selection.
        mDateMode = DateMode.TODAY;
        mPatternSyncNextKey = null;
        mTargetDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
        mIsKeepUpMode = false;
        mRowIdToNeedUpdatingAnimation = -1;

        mNeedToSelectUpdatedItem = false;
        mRowIdOfUpdatedItemToSelect = -1;
        mNeedToUpdatingAnimationForResume = false;

        float dimen = getResources().getDimension(R.dimen.appwidget_layout_dimens_id);
        StringBuilder sb = new StringBuilder();
        sb.append("appwidget_layout_dimens_id=").append(dimen);

        // The birth button and the baby icon are inflated straight into the toolbar. A click on
        // the birth button opens growth info, a long click picks the age format, and the icon
        // toggles the baby switch list.
        View toolbarView = getLayoutInflater().inflate(R.layout.birth_button_on_toolbar, mToolbar);
        toolbarView.findViewById(R.id.btBirth).setOnClickListener(onAgeClickListener);
        toolbarView.findViewById(R.id.btBirth).setOnLongClickListener(onAgeLongClickListener);
        mCurrentBabyButton = (ImageButton) toolbarView.findViewById(R.id.babyIcon);
        setCurrentBabyImage();
        mCurrentBabyButton.setOnClickListener(onBabyChangeClickListener);
        // A tap on the area around the baby switch list closes the list.
        findViewById(R.id.baby_change_list_content).setOnClickListener(onBabyListLayoutClickListener);

        // Starts as the current time; refreshBirthInfo in onResume overwrites it with the birth
        // date when one is set.
        birthCalendar = Calendar.getInstance();

        // The three target intents are built once and reused; callers only refresh their extras.
        intentDetail = new Intent(this, EvvoLinEditActivity.class);
        intentGrowthInfo = new Intent(this, EvvoLinGrowthInfoActivity.class);
        intentGrowth = new Intent(this, Growth.class);

        ivLastFeedType = (ImageView) findViewById(R.id.ivLastFeedType);
        tvTimeAfterFeed = (TextView) findViewById(R.id.tvTimeAfterFeed);

        ivSecondFeedType = (ImageView) findViewById(R.id.ivSecondFeedType);
        tvSecondTimeAfterFeed = (TextView) findViewById(R.id.tvSecondTimeAfterFeed);

        tvTimeAfterWaste = (TextView) findViewById(R.id.tvTimeAfterWaste);
        tvLastDiaperType = (TextView) findViewById(R.id.tvLastDiaperType);

        tvTimeAfterSleep = (TextView) findViewById(R.id.tvTimeAfterSleep);
        tvLastSleepType = (TextView) findViewById(R.id.tvLastSleepType);

        mActionMenuButton = (RapidFloatingActionButton) findViewById(R.id.btFloatingActionMenu);
        mActionMenuLayout = (RapidFloatingActionLayout) findViewById(R.id.actionMenuLayout);
        initActionButtonMenu();
        
        isDoingDownSync = false;

        mListView = (ListView)findViewById(R.id.IndexList);
        // The list background depends on the record size setting, so it is set before any adapter
        // is attached.
        updateListViewBackgroundColor();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // The header is added as selectable, so taps on it also arrive here; a position of
                // 0 with id -1 marks it and the click is dropped.
                if (id == -1 && position == 0) {
                    // this is stopWatch UI at header!
                    return;
                }
                
                // The record is filled with any running stopwatch values before the edit page
                // opens. A null result is handled by gotoDetailPage with a toast.
                DailyRecordItem eventData = prepareEventDataForDetailEdit(id);
                gotoDetailPage(eventData);
            }
        });
        
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (id == -1 && position == 0) {
                    // this is stopWatch UI at header!
                    return true;
                }
                // A long press on a record opens the command popup for that row id; returning true
                // consumes the event so no click follows.
                popupCmd(id);
                return true;
            }
        });

        // Resetting the visible count to -1 makes the first onScroll after creation use the plain
        // delta path.
        mLastFirstVisibleItem = 0;
        mLastVisibleItemCount = -1;
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                {
                    String log = String.format("onScroll: firstVisibleItem=%d, visibleItemCount=%d, totalItemCount=%d",
                            firstVisibleItem, visibleItemCount, totalItemCount);
                }
                
                int delta = 0;
                // At the top of the list a change in visible count means rows were added or
                // removed rather than a scroll, so those cases get their own deltas.
                if (firstVisibleItem == 0 && mLastVisibleItemCount > 0) {
                    if (visibleItemCount - mLastVisibleItemCount > 0 && firstVisibleItem - mLastFirstVisibleItem >= 0) {
                        // new record added!
                        if (System.currentTimeMillis() - mLastTimeOfListViewTouch < 50) {
                            // scroll to bottom by tap!
                            delta = visibleItemCount - mLastVisibleItemCount;                        
                        } else {
                            // A row added without a recent touch leaves the first position
                            // unchanged, so this delta is 0 and the controls stay as they are.
                            delta = firstVisibleItem - mLastFirstVisibleItem;
                        }
                    } else if (visibleItemCount - mLastVisibleItemCount < 0 && firstVisibleItem - mLastFirstVisibleItem <= 0) {
                        // existing record deleted!
                        delta = visibleItemCount - mLastVisibleItemCount;
                    } else {
                        // Other changes at the top fall back to the change in first visible
                        // position.
                        delta = firstVisibleItem - mLastFirstVisibleItem;
                    }                
                } else {
                    delta = firstVisibleItem - mLastFirstVisibleItem;
                }
                // Saved for the next call's add/delete detection.
                mLastVisibleItemCount = visibleItemCount;

                // A negative step means the user pulled the list down, so the controls come back.
                if (delta < 0) {
                    // drag down...
                    mCountOfLastIncreasingItems = 0;
                    StringBuilder sb = new StringBuilder();
                    sb.append("drag down... ").append(mCountOfLastIncreasingItems);
                    if (!mActionMenuButton.isEnabled()) {
                        // Fades the button in over one second. Enabling it at animation start lets
                        // it take taps while it fades.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
                        alphaAnimation.setDuration(1000);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                mActionMenuButton.setEnabled(true);
                                setVisibleActionMenuButton(true);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                setVisibleActionMenuButton(true);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        mActionMenuButton.startAnimation(alphaAnimation);
                    }
                    // Both the header and the toolbar slide back; their methods return early when
                    // they are already shown or already showing.
                    onHeaderLayoutAutoShowOrHide(true);
                    onToolBarAutoShowOrHide(true);
                } else if (delta > 0) {
                    // drag up...
                    mCountOfLastIncreasingItems++;
                    if (mCountOfLastIncreasingItems > mThresholdOfScrollToCollapse && mActionMenuButton.isEnabled()) {
                        // Fades out over 300 ms. Disabling at start stops a tap during the fade
                        // from opening the menu.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,0.0f);
                        alphaAnimation.setDuration(300);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                mActionMenuButton.setEnabled(false);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                setVisibleActionMenuButton(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        mActionMenuButton.startAnimation(alphaAnimation);
                    }
                    onHeaderLayoutAutoShowOrHide(false);
                    onToolBarAutoShowOrHide(false);
                }
                // Saved for the next delta computation.
                mLastFirstVisibleItem = firstVisibleItem;

                // Paging downloads run only in cloud mode; offline use stops after the animations
                // above.
                if (!StatusCheckManager.isCloudModeEnabled()) return;

                final ActivityRecordSyncManager activityRecordSyncManager = ActivityRecordSyncManager.getInstance();
                // The empty state counts only when no download is running; an empty list is loaded
                // by checkAndDownSyncFirst, not by paging.
                boolean emptyShown = false;
                if (!isDoingDownSync) {
                    if (mCursor == null || (mCursor != null && mCursor.getCount() == 0)) {
                        emptyShown = true;
                    }
                }
                boolean bottomShown = false;
                if (!isDoingDownSync) {
                    // The last row, counting header and footer, is on screen. For example, first
                    // 10 with 5 visible and 15 in total gives 15 >= 15, so the bottom is shown; a
                    // total of 0 never counts.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != 0) {
                        bottomShown = true;
                    }
                }

                final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
                // Today mode pages with the key the sync manager keeps per baby, while past-date
                // mode pages with mPatternSyncNextKey.
                if (isTodayDateMode()) {
                    String message = String.format("try DownSync? emptyShown=%s, bottomShown=%s, hasNextData=%s",
                            emptyShown, bottomShown, activityRecordSyncManager.hasNextData(currentBabyId));
                    // A new page starts only when no earlier failure blocked sync, the list is not
                    // empty, the bottom is reached and the manager reports more data.
                    if (!blockSyncByError && !emptyShown && bottomShown && activityRecordSyncManager.hasNextData(currentBabyId)) {
                        // The flag is raised before the request so later scroll callbacks see a
                        // download in progress and do not start another.
                        isDoingDownSync = true;
                        mLayoutFooterLoading.setVisibility(View.VISIBLE);
                        updateEmptyView();
                        activityRecordSyncManager.downSyncNextInBackground(currentBabyId, new ActivityRecordSyncManager.DownSyncCallback() {
                            @Override
                            public void done(ActivityRecordSyncManager.DownSyncResult downSyncResult) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("numSuccess = ").append(downSyncResult.numSuccess);
                                isDoingDownSync = false;
                                // A count of zero or more is success, zero meaning no new records,
                                // so the list is requeried on the UI thread. A negative count is
                                // failure and blocks further paging until onResume or a full sync
                                // clears the block.
                                if (downSyncResult.numSuccess >= 0) {
                                    sb = new StringBuilder();
                                    sb.append("nextIdForDownSync = ").append(activityRecordSyncManager.getSavedNextKey(currentBabyId));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.w("SYNC_TEST", "synced! update ListView!");
                                            updateList();
                                        }
                                    });
                                } else {
                                    Log.e("SYNC_TEST", "downSync failed!");
                                    blockSyncByError = true;
                                }

                                // The spinner is hidden here only on failure or when nothing
                                // arrived. After a successful page it stays visible until the next
                                // scroll that starts no download hides it.
                                if (blockSyncByError || downSyncResult.numSuccess <= 0) {
                                    final BackendError backendError = downSyncResult.backendError;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLayoutFooterLoading.setVisibility(View.GONE);
                                            if (blockSyncByError) {
                                                String footerMessage = "";
                                                if (backendError != null && !TextUtils.isEmpty(backendError.getCode())) {
                                                    // A permission error adds a hint on a new line to
                                                    // the failure toast.
                                                    if ("PERMISSION_ERROR".equals(backendError.getCode())) {
                                                        footerMessage = "\n" + getString(R.string.sync_baby_info_or_check_permission);
                                                    }
                                                }
                                                Util.showFailedToSyncToastWithMessage(EvvoLin.this, footerMessage);
                                                Log.e("SYNC_TEST", "failed to sync in footer loading(blockSyncByError)");
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else if (!isDoingDownSync && mLayoutFooterLoading != null) {
                        mLayoutFooterLoading.setVisibility(View.GONE);
                    }
                } else {
                    String message = String.format("Pattern Next! ");
                    // In past-date mode, paging follows mPatternSyncNextKey. A null or empty key
                    // means the last page for that date has been loaded.
                    if (!blockSyncByError && !emptyShown && bottomShown && !TextUtils.isEmpty(mPatternSyncNextKey)) {
                        isDoingDownSync = true;
                        mLayoutFooterLoading.setVisibility(View.VISIBLE);
                        updateEmptyView();
                        // Later pattern pages are requested with the saved key and a date argument
                        // of 0, unlike the first page, which passes mTargetDateMillis.
                        activityRecordSyncManager.patternDownSyncNextInBackground(currentBabyId, 0, mPatternSyncNextKey, new ActivityRecordSyncManager.DownSyncCallback() {
                            @Override
                            public void done(ActivityRecordSyncManager.DownSyncResult downSyncResult) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("numSuccess = ").append(downSyncResult.numSuccess);
                                isDoingDownSync = false;
                                // The returned key replaces the old one, and an empty key ends
                                // paging. The binder is told whether more pages exist.
                                mPatternSyncNextKey = downSyncResult.nextKey;
                                if (mViewBinder != null) {
                                    mViewBinder.setExistNextKey(!TextUtils.isEmpty(mPatternSyncNextKey));
                                }
                                if (downSyncResult.numSuccess >= 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.w("SYNC_TEST", "synced! update ListView!");
                                            updateList();
                                        }
                                    });
                                } else {
                                    Log.e("SYNC_TEST", "downSync failed!");
                                    blockSyncByError = true;
                                }

                                if (blockSyncByError || downSyncResult.numSuccess <= 0) {
                                    final BackendError backendError = downSyncResult.backendError;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLayoutFooterLoading.setVisibility(View.GONE);
                                            if (blockSyncByError) {
                                                String footerMessage = "";
                                                if (backendError != null && !TextUtils.isEmpty(backendError.getCode())) {
                                                    if ("PERMISSION_ERROR".equals(backendError.getCode())) {
                                                        footerMessage = "" + getString(R.string.sync_baby_info_or_check_permission);
                                                    }
                                                }
                                                // Unlike the today-mode branch, this toast gets the
                                                // permission hint with no leading line break.
                                                Util.showFailedToSyncToast(EvvoLin.this, footerMessage);
                                                Log.e("SYNC_TEST", "failed to sync in footer loading(blockSyncByError)");
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else if (!isDoingDownSync && mLayoutFooterLoading != null) {
                        mLayoutFooterLoading.setVisibility(View.GONE);
                    }
                }
            }
        });
        
        // Records the touch time for the 50 ms tap check in onScroll. Returning false leaves
        // normal touch handling to the list.
        mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mLastTimeOfListViewTouch = System.currentTimeMillis();
                    return false;
                }
            });

        final LayoutInflater layoutInflater = getLayoutInflater();
        // The header holds the stopwatch panel, the back-to-today bar and the quick note row;
        // headerViewsCount offsets adapter positions.
        View headerView = layoutInflater.inflate(R.layout.list_header, null, false);
        View stopWatchLayoutView = headerView.findViewById(R.id.stopwatchLayout);
        mStopWatchManager = new StopWatchManager(getApplicationContext(), stopWatchLayoutView);
        mBackToRecentLayout = (LinearLayout) headerView.findViewById(R.id.backToRecentLayout);
        mListView.addHeaderView(headerView, null, true);

        // Footer is not selectable. Its empty text and loading spinner start hidden and are
        // toggled by updateEmptyView and the paging code.
        mListViewFooter = (ViewGroup) layoutInflater.inflate(R.layout.list_footer_padding_for_ad, null, false);
        mTvFooterEmptyData = (TextView) mListViewFooter.findViewById(R.id.tvEmptyData);
        mTvFooterEmptyData.setVisibility(View.GONE);

        mLayoutFooterLoading = (ViewGroup) mListViewFooter.findViewById(R.id.layoutFooterLoading);
        mLayoutFooterLoading.setVisibility(View.GONE);
        mListView.addFooterView(mListViewFooter, null, false);

        initQuickNoteView(headerView);

        // Posted so the top layout has been measured and has a bottom edge before the list padding
        // is taken from it.
        findViewById(R.id.top_layout).post(new Runnable() {
            @Override
            public void run() {
                updateListViewTopPadding();
            }
        });

        // The stopwatch manager gets the data listener, through which it loads, updates and edits
        // records, and the guide listener, which restores the header when its guide closes.
        mStopWatchManager.onCreate(this, onStopWatchDataListener, onGuideListener);

        // Drawer opens are reported as an analytics event, and any state change away from idle is
        // logged.
        getDrawerLayout().setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Util.sendGAEvent(getApplication(), "EvvoLin", "Open Drawer", "Opened");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                StringBuilder sb = new StringBuilder();
                sb.append("onDrawerStateChanged(): ").append(newState);
                Log.w(TAG, sb.toString());
                if (newState != 0) {
                    Log.w(TAG, "Close ActionMode (CAB)!");
                }
            }
        });
        
        // should be done before createDB();
        convertSharedPreferencesOnce();

        // On the first launch after install, the flag is cleared right away so the tutorial shows
        // only once, and the change log version is recorded so new users are not shown past
        // release notes.
        SharedPreferences pref = getSharedPreferences(PREF_LOCAL, 0);
        if (pref.getBoolean(PREF_KEY_FIRST_USE_AFTER_INSTALL, true)) {
            Log.w(TAG, "First time after installation!!!");
            mDisableFABForTutorialScreen = true;
            pref.edit().putBoolean(PREF_KEY_FIRST_USE_AFTER_INSTALL, false).apply();
            showTutorialForFirstUsage();
            // for newbies, do not show version info!
            new ChangeLog(getApplicationContext()).updateVersionInPreferences();
        } else {
            mDisableFABForTutorialScreen = false;

            // Stays -1 when the package lookup fails, and then no migration runs because no stored
            // number is below -1.
            int buildNumberInUse = -1;
            try {
                buildNumberInUse = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The last build number comes from the local file, or from the change log library's
            // stored version when this app has never saved one. For example, a stored 250 and a
            // current 252 run both the 250 and 251 migration steps, then store 252.
            int lastBuildNumber = pref.getInt("PrefKeyBuildNumber", -1);
            if (lastBuildNumber < 0) {
                // version code saved by the changelog library
                SharedPreferences prefChangeLog = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                lastBuildNumber = prefChangeLog.getInt("ckChangeLog_last_version_code", -1);
            }
            // Only upgrades migrate; an equal or lower stored number skips the step.
            if (lastBuildNumber < buildNumberInUse) {
                handleMigration(lastBuildNumber, buildNumberInUse);
                pref.edit().putInt("PrefKeyBuildNumber", buildNumberInUse).apply();
            }
            Util.showChangeLog(this);
        }

        // check error count for widget
        pref = getSharedPreferences(PREF, 0);
        // Reported once and then removed, so the next launch reports only new errors.
        long newCountOfWidgetUpdateError = pref.getLong(PREF_KEY_NEW_COUNT_OF_WIDGET_UPDATE_ERROR, 0);
        if (newCountOfWidgetUpdateError > 0) {
            Util.sendGAEvent(getApplication(), "EvvoLin", "Error", "위젯에러수 " + String.valueOf(newCountOfWidgetUpdateError));
            pref.edit().remove(PREF_KEY_NEW_COUNT_OF_WIDGET_UPDATE_ERROR).apply();
        }

        pref = getSharedPreferences(PREF_LOCAL, 0);
        // The list size setting is reported at most once per 24 hours. The first launch only
        // records the current time, so the first report comes a day later.
        long lastSentTime = pref.getLong("pref_key_list_layout_setting_info_sent_millis", 0);
        if (lastSentTime == 0) {
            lastSentTime = System.currentTimeMillis();
            pref.edit().putLong("pref_key_list_layout_setting_info_sent_millis", lastSentTime).apply();
        } else if (System.currentTimeMillis() - lastSentTime > 24 * 60 * 60 * 1000) {
            PrefUtils.PrefDailyRecordSize size = PrefUtils.getDailyRecordSize(getApplicationContext());
            switch (size) {
                case SMALL:
                    Util.sendGAEvent(getApplication(), "EvvoLin", "ListLayoutSetting", "Small");
                    break;
                case NORMAL:
                    Util.sendGAEvent(getApplication(), "EvvoLin", "ListLayoutSetting", "Normal");
                    break;
                case LARGE:
                    Util.sendGAEvent(getApplication(), "EvvoLin", "ListLayoutSetting", "Large");
                    break;
                default:
                    Util.sendGAEvent(getApplication(), "EvvoLin", "ListLayoutSetting", "Default");
                    break;
            }
            lastSentTime = System.currentTimeMillis();
            pref.edit().putLong("pref_key_list_layout_setting_info_sent_millis", lastSentTime).apply();
        }

        // Runs only until the empty-email check is marked done and when the session status is
        // fully valid.
        if (!User.isSetEmptyEmailChecked() && StatusCheckManager.getInstance().checkStatusAllOk()) {
            UserProfile user = User.getCurrentUserFromCache();
            if (user != null && (user.getEmail() == null || user.getEmail().length() <= 0)) {
                // Facebook logins with no email get a Graph request 200 ms later through
                // mUpdateUserFacebookEmail. All other users are marked as checked so the check
                // does not repeat.
                if (Auth.getLoginMethodFromStore() != null && Auth.getLoginMethodFromStore().equals("facebook")) {
                    mUpdateUserFacebookEmail.sendEmptyMessageDelayed(0, 200);
                } else {
                    User.setEmptyEmailChecked(true);
                }
            } else {
                // user info not loaded or user email is available!
                User.setEmptyEmailChecked(true);
            }
        }

        // Snapshots the four unit settings; checkIfSyncNeeded(true) in onResume compares against
        // them to detect a change made on the settings screen.
        SettingsUtil instance = SettingsUtil.getInstance();
        mIsStandardVolumeUnitUsedBySettings = instance.getStandardVolumeUnitUsed();
        mIsStandardFeedWeightUnitUsedBySettings = instance.getStandardFeedWeightUnitUsed();
        mIsStandardWeaningUnitUsedBySetting = instance.getStandardWeaningUnitUsed();
        mIsStandardTemperatureUnitUsedBySetting = instance.getStandardTempUnitUsed();

        // Asks the server whether newer records exist, without the unit check.
        checkIfSyncNeeded();
    }

    /**
     * Each step runs when the stored build is at or below its build number and the current build
     * is above it. Skipping several versions therefore runs every step in between, in order: going
     * from 249 to 260 runs the 250, 251 and 257 steps. An unknown stored build (-1) skips
     * everything.
     */
    private void handleMigration(int lastBuildNumberInUse, int currentBuildNumberInUse) {
        if (lastBuildNumberInUse < 0) return;
        if (lastBuildNumberInUse <= 250 && 250 < currentBuildNumberInUse) {
            StringBuilder sb = new StringBuilder();
            sb.append("handleMigration for ").append(lastBuildNumberInUse).append(" <= 250");

            SharedPreferences prefSettings = getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0);
            // Writes the value "3" only when nothing is stored, so a choice the user already made
            // is kept.
            if (TextUtils.isEmpty(prefSettings.getString(getResources().getString(R.string.pref_key_mode_of_cut_sleep_stat), null))) {
                prefSettings.edit().putString(getResources().getString(R.string.pref_key_mode_of_cut_sleep_stat), "3").apply();
            }
        }
        if (lastBuildNumberInUse <= 251 && 251 < currentBuildNumberInUse) {
            StringBuilder sb = new StringBuilder();
            sb.append("handleMigration for ").append(lastBuildNumberInUse).append(" <= 251");

            SharedPreferences prefEvvoLin = getSharedPreferences(PREF, 0);
            // If the old stopwatch preference was on, it stays on with short press. If it was
            // off or missing, the feature is switched on with long press.
            boolean existUseStopWatchFeaturePref = prefEvvoLin.contains("UseStopWatchFeature");
            boolean useStopWatchFeature = false;
            if (existUseStopWatchFeaturePref) {
                useStopWatchFeature = prefEvvoLin.getBoolean("UseStopWatchFeature", false);
            }
            if (useStopWatchFeature) {
                prefEvvoLin.edit().putInt("StopwatchGestureType", StopWatchManager.GESTURE_TYPE_SHORT_PRESS).apply();
            } else {
                prefEvvoLin.edit().putBoolean("UseStopWatchFeature", true).apply();
                prefEvvoLin.edit().putInt("StopwatchGestureType", StopWatchManager.GESTURE_TYPE_LONG_PRESS).apply();
            }
        }
        // Replaces the old string setting with a boolean that is true when the old value differed
        // from the default, then removes the old key.
        if (lastBuildNumberInUse <= 257 && 257 < currentBuildNumberInUse) {
            SharedPreferences prefSettings = getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0);
            String oldSettingValueOfBirthBaseDay = prefSettings.getString(getString(R.string.pref_key_birth_base_day), getString(R.string.pref_default_birth_base_day));
            prefSettings.edit().putBoolean(getString(R.string.pref_key_birth_base_day_new),
                    !getString(R.string.pref_default_birth_base_day).equals(oldSettingValueOfBirthBaseDay)) .apply();
            prefSettings.edit().remove(getString(R.string.pref_key_birth_base_day)).apply();
        }
        // Only for the upgrade from 264 or 265 to 266, the change log library's version is set to
        // the current build so its history dialog is not shown.
        if (lastBuildNumberInUse == 264 || lastBuildNumberInUse == 265) {
            if (currentBuildNumberInUse == 266) {
                StringBuilder sb = new StringBuilder();
                sb.append("handleMigration => Skip showing history for ").append(lastBuildNumberInUse)
                        .append(" -> ").append(currentBuildNumberInUse);
                SharedPreferences prefChangeLog = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefChangeLog.edit().putInt("ckChangeLog_last_version_code", currentBuildNumberInUse).apply();
            }
        }
    }

    /**
     * Builds the floating menu's three labelled items. Their list order is the position that
     * onClickActionMenu switches on, so reordering them here changes which action each item runs.
     * Label and icon taps go to the same handler.
     */
    private void initActionButtonMenu() {
        RapidFloatingActionContentLabelList rfaContent = new RapidFloatingActionContentLabelList(this);

        rfaContent.setOnRapidFloatingActionContentLabelListListener(new RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener() {
            @Override
            public void onRFACItemLabelClick(int position, RFACLabelItem item) {
                onClickActionMenu(position, item);
            }

            @Override
            public void onRFACItemIconClick(int position, RFACLabelItem item) {
                onClickActionMenu(position, item);
            }
        });

        int itemIconColor = ContextCompat.getColor(this, R.color.primaryBlue);
        int itemIconNormalColor = ContextCompat.getColor(this, R.color.blueGrey);
        int itemLabelColor = ContextCompat.getColor(this, R.color.text_body_light);
        int itemLabelShadowColor = ContextCompat.getColor(this, R.color.primaryBlue);

        ArrayList<RFACLabelItem> rfaLabelItems = new ArrayList<>();
        RFACLabelItem<Integer> item;
        item = new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.pattern_and_interval))
                .setResId(R.drawable.ic_pie_chart_white_24dp)
                .setIconNormalColor(itemIconColor)
                .setIconPressedColor(itemIconNormalColor)
                .setLabelColor(itemLabelColor)
        ;
        rfaLabelItems.add(item
                .setLabelSizeSp(14)
                .setLabelBackgroundDrawable(RFABShape.generateCornerShapeDrawable(itemLabelShadowColor, (int) Util.dpToPx(getApplicationContext(), 4)))
                .setWrapper(0)
        );
        item = new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.daily_stat_graph))
                .setResId(R.drawable.ic_stat_chart_white_24dp)
                .setIconNormalColor(itemIconColor)
                .setIconPressedColor(itemIconNormalColor)
                .setLabelColor(itemLabelColor)
        ;
        rfaLabelItems.add(item
                .setLabelSizeSp(14)
                .setLabelBackgroundDrawable(RFABShape.generateCornerShapeDrawable(itemLabelShadowColor, (int) Util.dpToPx(getApplicationContext(), 4)))
                .setWrapper(1)
        );
        item = new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.select_date))
                .setResId(R.drawable.ic_event_white_24dp)
                .setIconNormalColor(itemIconColor)
                .setIconPressedColor(itemIconNormalColor)
                .setLabelColor(itemLabelColor)
        ;
        rfaLabelItems.add(item
                        .setLabelSizeSp(14)
                        .setLabelBackgroundDrawable(RFABShape.generateCornerShapeDrawable(itemLabelShadowColor, (int) Util.dpToPx(getApplicationContext(), 4)))
                        .setWrapper(2)
        );

        rfaContent
                .setItems(rfaLabelItems)
                .setIconShadowRadius((int) Util.dpToPx(getApplicationContext(), 2))
                .setIconShadowColor(ContextCompat.getColor(this, R.color.default_shadow))
                .setIconShadowDx((int) Util.dpToPx(getApplicationContext(), 1))
                .setIconShadowDy((int) Util.dpToPx(getApplicationContext(), 1))
        ;

        // Ties the layout, button and content together; mActionMenuHelper.toggleContent later
        // opens and closes the menu.
        mActionMenuHelper = new RapidFloatingActionHelper(
                getApplicationContext(),
                mActionMenuLayout,
                mActionMenuButton,
                rfaContent
        ).build();
    }

    /**
     * Closes the menu first, then acts on the tapped item's position: 0 opens the pattern screen,
     * 1 the statistics screen, 2 the date picker. Any other position does nothing.
     */
    private void onClickActionMenu(int position, RFACLabelItem item) {
        mActionMenuHelper.toggleContent();
        switch (position) {
            case 0:
                startActivity(EvvoLinPatternActivity.getIntent(this));
                Util.sendGAEvent(getApplication(), "EvvoLin", "ActionMenu", "Pattern");
                break;
            case 1:
                startActivity(EvvoLinStatMainActivity.getIntent(this));
                Util.sendGAEvent(getApplication(), "EvvoLin", "ActionMenu", "Stat");
                break;
            case 2:
                showCalendarToSelectPastDate();
                Util.sendGAEvent(getApplication(), "EvvoLin", "ActionMenu", "PastDate");
                break;
            default:
                break;
        }
    }

    /**
     * Only LARGE gets its own background; NORMAL, SMALL and any other value share the normal
     * color.
     */
    private void updateListViewBackgroundColor() {
        PrefUtils.PrefDailyRecordSize size = PrefUtils.getDailyRecordSize(getApplicationContext());
        switch (size) {
            case LARGE:
                mListView.setBackgroundResource(R.color.listview_background_for_large);
                break;
            case NORMAL:
            default:
                mListView.setBackgroundResource(R.color.listview_background_for_normal);
                break;
        }
    }

    /**
     * The empty message belongs to today mode only. It shows when there is no cursor or adapter,
     * or no rows, and no download is running, so a download in progress keeps it hidden.
     */
    private void updateEmptyView() {
        if (!isTodayDateMode()) {
            mTvFooterEmptyData.setVisibility(View.GONE);
            return;
        }
        if ((mCursor == null || mAdaptor == null || mAdaptor.getCount() <= 0) && !isDoingDownSync) {
            mTvFooterEmptyData.setVisibility(View.VISIBLE);
        } else {
            mTvFooterEmptyData.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all past-date state: the paging key, the binder's next-page flag, the cached pattern
     * data and the target day. It does not rebuild the list, so callers follow it with setAdaptor.
     */
    private void setDateModeToToday() {
        mDateMode = DateMode.TODAY;
        mPatternSyncNextKey = null;
        if (mViewBinder != null) {
            mViewBinder.setExistNextKey(false);
        }
        ActivityRecordSyncManager.getInstance().clearPatternData();
        mTargetDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
        mBackToRecentLayout.setVisibility(View.GONE);
    }

    /**
     * Switches to pattern data for the day holding selectedDateMillis and shows the back-to-today
     * bar. Paging starts over, so the caller must load the first page; setAdaptor is needed to
     * show it.
     */
    private void setDateModeToPastDate(long selectedDateMillis) {
        mDateMode = DateMode.PAST_DATE;
        mPatternSyncNextKey = null;
        if (mViewBinder != null) {
            mViewBinder.setExistNextKey(false);
        }
        ActivityRecordSyncManager.getInstance().clearPatternData();
        mTargetDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(selectedDateMillis);
        mBackToRecentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the back-to-today bar with today's date, its short weekday name in the default locale
     * and the baby's age in total days, and clears the amount text. Tapping back returns to today
     * mode and rebuilds the list.
     */
    private void initBackToRecentLayout() {
        TextView tvDate = (TextView) mBackToRecentLayout.findViewById(R.id.tvDate);
        TextView tvTotalAmount = (TextView) mBackToRecentLayout.findViewById(R.id.tvTotalAmount);

        long currentDateMillis = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.getDefault());
        String pastDateString = String.format("%1$s (%2$s, %3$s)",
                EvvoLinUtils.getDayString(getApplicationContext(), currentDateMillis),
                sdf.format(currentDateMillis),
                EvvoLinUtils.getDaysBasedOnTotalDaysString(getApplicationContext(), BackendUtil.getBirthdayCalendar().getTimeInMillis(), currentDateMillis));

        tvDate.setText(pastDateString);
        tvTotalAmount.setText("");

        TextView tvBack = (TextView) mBackToRecentLayout.findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateModeToToday();
                setAdaptor();
            }
        });
    }

    /**
     * Forces today mode and rebuilds the list before adding, so the new record appears in the
     * visible list even if a past date was shown.
     */
    private void handleDailyItemButtonClickEvent(int buttonId) {
        setDateModeToToday();
        setAdaptor();

        switch (buttonId) {
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK: addMMEvent(false); break;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_BOTTLE: addMMBEvent(false); break;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_PUMP: addMMPEvent(false); break;
            case DailyItemButtons.BUTTON_ID_DRY_MILK: addDMEvent(false); break;
            case DailyItemButtons.BUTTON_ID_FOOD: addFDEvent(); break;
            case DailyItemButtons.BUTTON_ID_DIAPER: addDPEvent(); break;
            case DailyItemButtons.BUTTON_ID_SLEEP: addSLEvent(false); break;
            case DailyItemButtons.BUTTON_ID_BATH: addBathEvent(); break;
            case DailyItemButtons.BUTTON_ID_ETC: addEtcEvent(); break;
            case DailyItemButtons.BUTTON_ID_HOSPITAL: addHospitalEvent(); break;
            case DailyItemButtons.BUTTON_ID_TEMPERATURE: addTemperatureEvent(); break;
            case DailyItemButtons.BUTTON_ID_MEDICINE: addMedicineEvent(); break;
            case DailyItemButtons.BUTTON_ID_SNACK: addSnackEvent(); break;
            case DailyItemButtons.BUTTON_ID_PLAY: addPlayEvent(); break;
            default: Util.showToast(this, "Unknown Button Id!"); break;
        }
    }

    /**
     * A long press starts a stopwatch for the timed types and adds a poo diaper for the diaper
     * button. The other ids do nothing.
     */
    private void handleDailyItemButtonLongClickEvent(int buttonId) {
        setDateModeToToday();
        setAdaptor();

        switch (buttonId) {
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK: addMMEvent(true); break;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_BOTTLE: addMMBEvent(true); break;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_PUMP: addMMPEvent(true); break;
            case DailyItemButtons.BUTTON_ID_DRY_MILK: addDMEvent(true); break;
            case DailyItemButtons.BUTTON_ID_FOOD: break;
            case DailyItemButtons.BUTTON_ID_DIAPER: addDPFecesEvent(); break;
            case DailyItemButtons.BUTTON_ID_SLEEP: addSLEvent(true); break;
            case DailyItemButtons.BUTTON_ID_BATH: break;
            case DailyItemButtons.BUTTON_ID_ETC: break;
            case DailyItemButtons.BUTTON_ID_HOSPITAL: break;
            case DailyItemButtons.BUTTON_ID_TEMPERATURE: break;
            case DailyItemButtons.BUTTON_ID_MEDICINE: break;
            case DailyItemButtons.BUTTON_ID_SNACK: break;
            case DailyItemButtons.BUTTON_ID_PLAY: break;
            default: Util.showToast(this, "Unknown Button Id!"); break;
        }
    }

    /**
     * Rebuilt on every resume so icon order changes made on the reorder screen take effect. The
     * buttons are copied into a new list given to the adapter.
     */
    private void setupMainDailyItembuttons() {
        ArrayList<DailyItemButtons.DailyItemButton> buttonsForMain = DailyItemButtons.getOrderedButtonsForMain(getApplicationContext());
        final ArrayList<DailyItemButtons.DailyItemButton> buttons = new ArrayList<>();

        buttons.addAll(buttonsForMain);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_main_daily_item);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets a flag from Util.isKoreanUser, passed to it at construction.
        DailyItemReorderAdapter recyclerAdapter = new DailyItemReorderAdapter(this, buttons, Util.isKoreanUser(getApplicationContext()));
        recyclerAdapter.setOnItemClickLIstener(new DailyItemReorderAdapter.OnItemClickLIstener() {
            @Override
            public void onItemClick(View v, DailyItemButtons.DailyItemButton button) {
                // the setting button reorders the icons
                if (button.buttonId == DailyItemButtons.SPECIAL_BUTTON_ID_SETTING) {
                    Intent intentReorder = DailyItemReorderActivity.getIntentForActivityIconOrder(EvvoLin.this);
                    startActivity(intentReorder);
                } else {
                    handleDailyItemButtonClickEvent(button.buttonId);
                }
            }

            @Override
            public boolean onLongItemClick(View v, DailyItemButtons.DailyItemButton button) {
                // Returns true so the long press is consumed and no click follows.
                handleDailyItemButtonLongClickEvent(button.buttonId);
                return true;
            }
        });
        recyclerView.setAdapter(recyclerAdapter);
    }

    /**
     * Hides ads while the tutorial covers the main content. Closing it removes the overlay and
     * opens the drawer from the left so the user sees the menu next.
     */
    private void showTutorialForFirstUsage() {
        disableAdlib();

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewTutorialScreen = li.inflate(R.layout.entry_app_basic_guide_screen, null);
        final FrameLayout mainContentLayout = (FrameLayout) findViewById(R.id.main_contents);
        mainContentLayout.addView(viewTutorialScreen);

        View tvCloseTutorialScreen = viewTutorialScreen.findViewById(R.id.tvCloseTutorialScreen);
        tvCloseTutorialScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDisableFABForTutorialScreen = false;
                mainContentLayout.removeView(viewTutorialScreen);
                getDrawerLayout().openDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * Loads records for an empty list by running a full sync. It is skipped while a mode change
     * runs or when login or a baby profile is still needed, and it starts only when no earlier
     * failure blocked sync and the manager reports data on the server.
     */
    protected void checkAndDownSyncFirst() {
        StatusCheckManager statusManager = StatusCheckManager.getInstance();
        if (ModeChangeActivity.isDoing(getApplicationContext()) || statusManager.needLogin() || statusManager.needBabyProfile()) {
            Log.w(TAG, "login & babyProfile needed! skip checkAndDownSyncFirst()");
            return ;
        }

        String message = String.format("checkAndDownSyncFirst(), isDoingDownSync=%s, mCursor count=%s",
                isDoingDownSync, mCursor == null ? "null" : mCursor.getCount());

        boolean emptyShown = false;
        if (!isDoingDownSync) {
            if (mCursor == null || (mCursor != null && mCursor.getCount() == 0)) {
                if (StatusCheckManager.getInstance().needLogin()) {
                    // Loading login info..
                    Log.w(TAG, "login needed! skip checkAndDownSyncFirst()");
                    return;
                }
                emptyShown = true;
            }
        }

        ActivityRecordSyncManager activityRecordSyncManager = ActivityRecordSyncManager.getInstance();
        final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        message = String.format("checkAndDownSyncFirst(), blockSyncByError=%s, emptyShown=%s, hasNextData=%s",
                blockSyncByError, emptyShown, activityRecordSyncManager.hasNextData(currentBabyId));
        if (!blockSyncByError && emptyShown && activityRecordSyncManager.hasNextData(currentBabyId)) {
            isDoingDownSync = true;
            mLayoutFooterLoading.setVisibility(View.VISIBLE);
            updateEmptyView();
            // The full sync goes through mSyncHandler, which also switches to today mode and
            // clears the flag when it finishes.
            mSyncHandler.sendEmptyMessage(0);
        } else if (!isDoingDownSync && mLayoutFooterLoading != null) {
            mLayoutFooterLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a date picker set to the shown day. A future day is rejected, today switches to today
     * mode, and a past day switches to pattern mode and downloads that day's first page before
     * rebuilding the list.
     */
    private void showCalendarToSelectPastDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mTargetDateMillis);

        Context dialogContext = Util.getSafeContextForDatePicker(EvvoLin.this);
        new DatePickerDialog(dialogContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                StringBuilder sb = new StringBuilder();
                sb.append("year=").append(year).append(", month=").append(monthOfYear).append(", dayOfMonth=").append(dayOfMonth);

                Calendar cYmd = Calendar.getInstance();
                // DatePicker months are 0-based like Calendar's, so the value is passed through
                // unchanged. The time fields are zeroed to get the day's start.
                cYmd.set(year, monthOfYear, dayOfMonth);
                cYmd.set(Calendar.HOUR_OF_DAY, 0);
                cYmd.set(Calendar.MINUTE, 0);
                cYmd.set(Calendar.SECOND, 0);
                cYmd.set(Calendar.MILLISECOND, 0);

                // A day whose midnight is not before now is in the future. For example, tomorrow's
                // midnight is rejected, while today's midnight passes and is caught by the check
                // below.
                if (cYmd.getTimeInMillis() >= System.currentTimeMillis()) {
                    Util.showToast(EvvoLin.this, getString(R.string.select_date_again));
                    return;
                }

                long targetDateMillis = EvvoLinUtils.getStartMillisFromDayMillis(cYmd.getTimeInMillis());
                if (targetDateMillis == EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis())) {
                    // selected today!
                    setDateModeToToday();
                    setAdaptor();
                    return;
                }

                setDateModeToPastDate(cYmd.getTimeInMillis());

                // down sync
                isDoingDownSync = true;
                ActivityRecordSyncManager activityRecordSyncManager = ActivityRecordSyncManager.getInstance();
                activityRecordSyncManager.clearPatternData();
                final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
                // The first page uses the end of the chosen day and a null key, since
                // setDateModeToPastDate cleared it.
                activityRecordSyncManager.patternDownSyncNextInBackground(currentBabyId, mTargetDateMillis, mPatternSyncNextKey, new ActivityRecordSyncManager.DownSyncCallback() {
                    @Override
                    public void done(ActivityRecordSyncManager.DownSyncResult downSyncResult) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("numSuccess = ").append(downSyncResult.numSuccess);
                        isDoingDownSync = false;
                        mPatternSyncNextKey = downSyncResult.nextKey;
                        if (mViewBinder != null) {
                            mViewBinder.setExistNextKey(!TextUtils.isEmpty(mPatternSyncNextKey));
                        }
                        if (downSyncResult.numSuccess >= 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.w(TAG, "synced! update ListView!");
                                    // setAdaptor rather than updateList, because the cursor must
                                    // be rebuilt from pattern data for the new day.
                                    setAdaptor();
                                }
                            });
                        } else {
                            Log.e("EvvoLin", "downSync failed!");
                            blockSyncByError = true;
                        }

                        if (blockSyncByError || downSyncResult.numSuccess <= 0) {
                            final BackendError backendError = downSyncResult.backendError;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLayoutFooterLoading.setVisibility(View.GONE);
                                    if (blockSyncByError) {
                                        String footerMessage = "";
                                        if (backendError != null && !TextUtils.isEmpty(backendError.getCode())) {
                                            if ("PERMISSION_ERROR".equals(backendError.getCode())) {
                                                footerMessage = "" + getString(R.string.sync_baby_info_or_check_permission);
                                            }
                                        }
                                        Util.showFailedToSyncToast(EvvoLin.this, footerMessage);
                                        Log.e("EvvoLin", "failed to sync in footer loading(blockSyncByError)");
                                    }
                                }
                            });
                        }
                    }
                });

            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
        ).show();

    }

    /**
     * Changes enabled, focusable and clickable together so a hidden button cannot take input.
     * Before Honeycomb, setAlpha does not exist, so visibility is used instead.
     */
    private void setVisibleActionMenuButton(boolean visible) {
        mActionMenuButton.setEnabled(visible);
        mActionMenuButton.setFocusable(visible);
        mActionMenuButton.setClickable(visible);
        if (visible) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                mActionMenuButton.setVisibility(View.VISIBLE);
            } else {
                mActionMenuButton.setAlpha(1.0f);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                mActionMenuButton.setVisibility(View.INVISIBLE);
            } else {
                mActionMenuButton.setAlpha(0.0f);
            }
        }
    }

    /**
     * Slides the header containing the toolbar up or back. A show call returns early when the
     * toolbar is already shown and no hide is running, or when a show is running; a hide call
     * mirrors this. Below Ice Cream Sandwich nothing moves.
     */
    private void onToolBarAutoShowOrHide(boolean show) {
        if (show) {
            if (!mIsAnimatingToHideToolbar && mIsToolbarShown) return;
            if (mIsAnimatingToShowToolbar) return;
        } else {
            if (!mIsAnimatingToShowToolbar && !mIsToolbarShown) return;
            if (mIsAnimatingToHideToolbar) return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (show) {
                mHeader.clearAnimation();
                mIsAnimatingToShowToolbar = false;
                // Any running animation is cleared first. The shadow appears as soon as the slide
                // back starts, and the shown flag is set only when it ends.
                mHeader.animate().translationY(0.0f).setDuration(300).setInterpolator(new DecelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                findViewById(R.id.toolbar_shadow).setVisibility(View.VISIBLE);
                                mIsAnimatingToShowToolbar = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                mIsAnimatingToShowToolbar = false;
                                mIsToolbarShown = true;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                mIsAnimatingToShowToolbar = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
            } else {
                // Moves the header up by the toolbar's bottom edge so the toolbar leaves the
                // screen completely. For example, a bottom of 168 px gives a translation of -168.
                float translationY = -mToolbar.getBottom();
                mHeader.clearAnimation();
                mIsAnimatingToHideToolbar = false;
                mHeader.animate().translationY(translationY).setDuration(300).setInterpolator(new DecelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                mIsAnimatingToHideToolbar = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // The shadow is hidden only when the slide ends, so it stays under
                                // the toolbar while it moves.
                                findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
                                mIsAnimatingToHideToolbar = false;
                                mIsToolbarShown = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                mIsAnimatingToHideToolbar = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
            }
        }
    }

    /**
     * Same guarded slide as the toolbar, applied to the header record area and taking 400 ms
     * instead of 300.
     */
    private void onHeaderLayoutAutoShowOrHide(boolean show) {
        if (show) {
            if (!mIsAnimatingToHideHeaderLayout && mIsHeaderLayoutShown) return;
            if (mIsAnimatingToShowHeaderLayout) return;
        } else {
            if (!mIsAnimatingToShowHeaderLayout && !mIsHeaderLayoutShown) return;
            if (mIsAnimatingToHideHeaderLayout) return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewGroup headerRecordLayout = (ViewGroup) findViewById(R.id.header_record);
            ViewGroup dailyItemLayout = (ViewGroup) findViewById(R.id.recycler_main_daily_item);
            if (show) {
                headerRecordLayout.clearAnimation();
                mIsAnimatingToShowHeaderLayout = false;
                headerRecordLayout.animate().translationY(0.0f).setDuration(400).setInterpolator(new DecelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                findViewById(R.id.toolbar_shadow).setVisibility(View.VISIBLE);
                                mIsAnimatingToShowHeaderLayout = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                mIsAnimatingToShowHeaderLayout = false;
                                mIsHeaderLayoutShown = true;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                mIsAnimatingToShowHeaderLayout = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
            } else {
                // The area moves up by the bottom edge of the daily item button row, which takes
                // the button row off screen with it.
                float translationY = -dailyItemLayout.getBottom();
                headerRecordLayout.clearAnimation();
                mIsAnimatingToHideHeaderLayout = false;
                headerRecordLayout.animate().translationY(translationY).setDuration(400).setInterpolator(new DecelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                mIsAnimatingToHideHeaderLayout = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                mIsAnimatingToHideHeaderLayout = false;
                                mIsHeaderLayoutShown = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                mIsAnimatingToHideHeaderLayout = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
            }
        }
    }

    // moves the old preference values into the current settings, only once
    private void convertSharedPreferencesOnce() {
        // Returns at once after the first conversion, because the flag is written at the end of
        // this method.
        SharedPreferences pref = getSharedPreferences(PREF, 0);
        if (pref.getBoolean(PREF_KEY_PREFERENCE_CONVERTED, false)) {
            return;
        }
        SharedPreferences prefOld = getSharedPreferences("pref", 0);
        SharedPreferences prefGrowth = getSharedPreferences("evvolin_growth_pref", 0);

        // The baby's name and sex move from the growth file into the settings, and each source key
        // is removed only when it held a non-empty value.
        String babyName = prefGrowth.getString("pref_name", "");
        String babySex = prefGrowth.getString("pref_sex", "");
        if (!TextUtils.isEmpty(babyName)) {
            Log.w(TAG, "move the Name from Growth to EvvoLin");
            SettingsUtil.getInstance().setBabyName(babyName);
            prefGrowth.edit().remove("pref_name").apply();
        }
        if (!TextUtils.isEmpty(babySex)) {
            Log.w(TAG, "move the Sex from Growth to EvvoLin");
            SettingsUtil.getInstance().setBabySex(babySex);
            prefGrowth.edit().remove("pref_sex").apply();
        }

        int bgType = prefOld.getInt("bgType", 0);
        int favoriteItemOnWidget = prefOld.getInt("favorite_item_on_widget", 0);
        int feedInterval = pref.getInt("feed_interval", 0);
        int basisTimeOfFeed = pref.getInt(PREF_KEY_BASIS_TIME_OF_FEED, 0);
        pref.getInt(PREF_KEY_BASIS_TIME_OF_SLEEP, 1);

        // The old widget background, second item, interval and feed basis become string or boolean
        // settings; a missing old value becomes "0" or false.
        SettingsUtil.getInstance().setWidgetBackground(Integer.toString(bgType));
        SettingsUtil.getInstance().setWidgetSecondItem(Integer.toString(favoriteItemOnWidget));
        SettingsUtil.getInstance().setWidgetInterval(Integer.toString(feedInterval));
        SettingsUtil.getInstance().setWidgetFeedBase(basisTimeOfFeed == 1);

        prefOld.edit().remove("bgType").apply();
        prefOld.edit().remove("favorite_item_on_widget").apply();
        pref.edit().remove("feed_interval").apply();
        pref.edit().remove(PREF_KEY_BASIS_TIME_OF_FEED).apply();
        pref.edit().remove(PREF_KEY_BASIS_TIME_OF_SLEEP).apply();
        // The flag is written with commit, which writes synchronously, so it is on disk before the
        // screen goes on to create the database.
        pref.edit().putBoolean(PREF_KEY_PREFERENCE_CONVERTED, true).commit();
        Log.w(TAG, "Preferences have been converted!!");
    }

    /**
     * Unit settings seen at creation or at the last forced sync; checkIfSyncNeeded compares them
     * with the current settings.
     */
    private boolean mIsStandardVolumeUnitUsedBySettings;
    private boolean mIsStandardFeedWeightUnitUsedBySettings;
    private boolean mIsStandardWeaningUnitUsedBySetting;
    private boolean mIsStandardTemperatureUnitUsedBySetting;

    /**
     * Runs a full up-and-down sync for the current baby; any message triggers it. The handler is
     * created on the main thread, so it runs there and can switch a past-date list back to today
     * before syncing. The callback clears pattern data, ends the download state, requeries and
     * scrolls to the first record below the header, and lifts the error block.
     */
    private Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isTodayDateMode()) {
                setDateModeToToday();
                setAdaptor();
            }
            ActivityRecordSyncManager.getInstance().runSyncTask(EvvoLin.this, BabyListManager.getInstance().getCurrentBabyId(),
                    new ActivityRecordSyncManager.OnSyncFinishListener() {
                        @Override
                        public void done(ActivityRecordSyncManager.SyncResult syncResult) {
                            ActivityRecordSyncManager.getInstance().clearPatternData();
                            isDoingDownSync = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateList();
                                    if (mListView != null) {
                                        mListView.smoothScrollToPosition(mListView.getHeaderViewsCount());
                                    }
                                }
                            });
                            blockSyncByError = false;
                            if (syncResult.isOK()) {
                                Util.showToast(EvvoLin.this, getString(R.string.success_sync));
                                // A successful sync means nothing new is waiting on the server, so
                                // the flag clears and the menu is redrawn without the highlighted
                                // sync icon.
                                hasNewDataInServer = false;
                                supportInvalidateOptionsMenu();
                            } else {
                                Notice.saveLastCheckTime(0);
                                Util.showFailedToSyncToast(EvvoLin.this, syncResult.getErrorCode());
                                Log.e(TAG, "failed to sync in ID_UP_SYNC_AND_DOWN_SYNC menu");
                            }
                        }
                    });
        }
    };

    /**
     * Fetches the Facebook user's email and saves it to the profile. The check is marked done up
     * front and marked undone only if the profile update fails, so a failed update is retried on
     * the next creation. The access token must be present and not expired.
     */
    private Handler mUpdateUserFacebookEmail = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FacebookSdk.sdkInitialize(getApplicationContext());

            User.setEmptyEmailChecked(true);

            mFacebookAccessToken = AccessToken.getCurrentAccessToken();
            if (mFacebookAccessToken != null && !mFacebookAccessToken.isExpired()) {
                GraphRequest request = GraphRequest.newMeRequest(
                        mFacebookAccessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(final JSONObject me, GraphResponse response) {
                                final UserProfile userProfile = User.getCurrentUserFromCache();
                                if (userProfile == null || me == null) {
                                    return;
                                }
                                // optString returns an empty string when the field is absent, so
                                // the empty check below covers users who did not share an email.
                                final String email = me.optString("email");

                                if (TextUtils.isEmpty(email)) {
                                    return;
                                }
                                userProfile.setEmail(email);
                                BackendApi.runUpdateUserProfileTask(userProfile, EvvoLin.this, false, new BackendApi.UpdateUserProfileTask.OnTaskCompleted() {
                                    @Override
                                    public void onUserProfileUpdateComplete(BackendResult result) {
                                        if (!result.isOk()) {
                                            User.setEmptyEmailChecked(false);
                                        }
                                    }
                                });
                            }
                        });
                // Only id and email are requested from the Graph API.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();
            }
        }
    };

    /**
     * When the stopwatch guide closes, the toolbar and header return in case scrolling hid them.
     */
    StopWatchManager.OnGuideListener onGuideListener = new StopWatchManager.OnGuideListener() {
        @Override
        public void onDismiss() {
            onHeaderLayoutAutoShowOrHide(true);
            onToolBarAutoShowOrHide(true);
        }
    };

    /**
     * Gives the stopwatch manager access to records by temp id, edits and navigation.
     */
    StopWatchManager.OnStopWatchDataListener onStopWatchDataListener = new StopWatchManager.OnStopWatchDataListener() {
        @Override
        public DailyRecordItem onLoadData(String tempId) {
            return getEventDataByTempId(tempId);
        }

        // Switches to today mode before updating so the changed row is in the rebuilt list. It
        // returns the number of rows updated; the selection, the animation and the list refresh
        // happen only when it is above zero.
        @Override
        public long onUpdateData(final DailyRecordItem eventData, boolean showUpdateAnimation) {
            setDateModeToToday();
            setAdaptor();

            final long updatedNum = updateEventByEventData(eventData);
            if (updatedNum > 0) {
                if (showUpdateAnimation) {
                    requestUpdatingAnimation((int)eventData.getRowId());
                    setPositionByRowIdIfUpdated(true);
                }
                updateList();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("updatedNum = ").append(updatedNum).append(", showUpdateAnimation = ").append(showUpdateAnimation);
            return updatedNum;
        }

        // The toast warns that a saved edit removes the running stopwatch.
        @Override
        public void onGoToEdit(String tempId) {
            setDateModeToToday();
            setAdaptor();

            DailyRecordItem eventData = prepareEventDataForDetailEditByTempId(tempId);
            gotoDetailPage(eventData);

            Util.showToast(EvvoLin.this, getString(R.string.stop_watch_is_removed_if_saved));
        }

        // Finds the temp id for a stopwatch saved under an older key. The activity id is used when
        // present, else the row id is looked up in the real table whatever the date mode. It
        // returns null when no record matches.
        @Override
        public String getKeyTempIdFromLegacyInfo(long rowId, String activityId) {
            DailyRecordItem eventData = null;
            if (!TextUtils.isEmpty(activityId)) {
                eventData = dbHelper.getEventDataByActivityId(activityId);
            } else {
                eventData = getEventData(rowId, true);
            }
            return eventData != null ? eventData.getTempId() : null;
        }
    };

    /**
     * Menu taps within 1000 ms of the previous one are ignored.
     */
    private long mLastClickTime = 0; // prevent double touch

    private ImageButton mCurrentBabyButton;
    private AccessToken mFacebookAccessToken;

    private View.OnClickListener onQuicknoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showQuickNoteDialog();
        }
    };

    /**
     * Opens growth info with the baby's age in days. When a birthday is set but the age format key
     * is not yet in the PREF file, the user first picks a format, starting at item 0, and is told
     * that a long press changes it later. Without that prompt, only Korean users reach the growth
     * page, with a toast when no birthday is set.
     */
    private View.OnClickListener onAgeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.sendGAEvent(getApplication(), "EvvoLin", "LongClick Button", "Age");
            // age button is clicked
            int days = (int)EvvoLinUtils.getDaysFromBirth(BabyListManager.getInstance().getCurrentBabyId());
            StringBuilder sb = new StringBuilder();
            sb.append("intent(days=").append(days).append(")");
            intentGrowthInfo.putExtra("days", days);
            SharedPreferences prefEvvoLin = getSharedPreferences(PREF, 0);
            boolean alreadyLongClickedAge = prefEvvoLin.contains(getString(R.string.pref_key_type_of_age_expression));
            if (birthdaySet && !alreadyLongClickedAge) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EvvoLin.this);
                String[] items = getResources().getStringArray(R.array.pref_type_of_age_expression);
                if (items == null || items.length <= 0) {
                    startActivity(intentGrowthInfo);
                    return;
                }

                // The single-choice list needs a listener, but the choice is read from the list
                // view's checked position when OK is pressed.
                DialogInterface.OnClickListener listItemClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                builder.setTitle(getString(R.string.pref_expression_of_age_for_main_page)).setSingleChoiceItems(items, 0, listItemClickListener)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog alertDialog = (AlertDialog)dialog;
                                int typeOfAgeExpression = alertDialog.getListView().getCheckedItemPosition();
                                SettingsUtil.getInstance().setTypeOfAgeExpression(Integer.toString(typeOfAgeExpression));
                                Util.showToast(EvvoLin.this, getString(R.string.you_can_change_configuration_by_long_press));
                                startActivity(intentGrowthInfo);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                if (Util.isKoreanUser(getApplicationContext())) {
                    // show Growth page only for Korea.
                    startActivity(intentGrowthInfo);
                    if (!birthdaySet) {
                        Toast.makeText(getApplicationContext(), getString(R.string.open_drawer_to_enter_baby_info), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Lets the user change the age format shown on the toolbar, starting from the current one. It
     * needs a birthday or a due date, and otherwise returns with a toast. OK stores the position
     * and redraws the age text.
     */
    private View.OnLongClickListener onAgeLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean isDueDateSet = BackendUtil.isDueDateSet();
            if (!birthdaySet && !isDueDateSet) {
                Util.showToast(EvvoLin.this, getString(R.string.open_drawer_to_enter_baby_info));
                return true;
            }

            int defaultItem = SettingsUtil.getInstance().getTypeOfAgeExpressionInt();
            String[] items = getResources().getStringArray(R.array.pref_type_of_age_expression);
            if (items == null || items.length <= 0) {
                return false;
            }
            new AlertDialog.Builder(EvvoLin.this)
                    .setTitle(getString(R.string.pref_expression_of_age_for_main_page))
                    .setSingleChoiceItems(items, defaultItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            int typeOfAgeExpression = alertDialog.getListView().getCheckedItemPosition();
                            SettingsUtil.getInstance().setTypeOfAgeExpression(Integer.toString(typeOfAgeExpression));
                            updateAgeText();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return true;
        }
    };

    /**
     * Toggles the baby switch list. The list is inflated and filled with the adapter when absent
     * and removed when present, so it is never added twice. Picking a baby closes it and calls
     * onBabySelected.
     */
    private View.OnClickListener onBabyChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final LinearLayout ltContent = (LinearLayout) findViewById(R.id.baby_change_list_content);
            View viewBabyListContent = ltContent.findViewById(R.id.baby_change_list);
            if (viewBabyListContent == null) {
                View view = inflater.inflate(R.layout.baby_change_list, null);
                ltContent.addView(view);

                ListView babyList = (ListView) ltContent.findViewById(R.id.baby_change_list);
                getBabyListAdapter();
                babyList.setAdapter(mBabyListAdapter);
                babyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        View listView = ltContent.findViewById(R.id.baby_change_list);
                        if (listView != null) {
                            ltContent.removeView(listView);
                        }
                        ltContent.setVisibility(View.GONE);
                        BabyListItem item = mBabyListAdapter.getItemAt(position);
                        onBabySelected(item);
                    }
                });
                ltContent.setVisibility(View.VISIBLE);
            } else {
                ltContent.removeView(viewBabyListContent);
                ltContent.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Closes the baby switch list when the area around it is tapped; it is safe to call when the
     * list is already gone.
     */
    private View.OnClickListener onBabyListLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout ltContent = (LinearLayout) findViewById(R.id.baby_change_list_content);
            View viewBabyListContent = ltContent.findViewById(R.id.baby_change_list);
            if (viewBabyListContent != null) {
                ltContent.removeView(viewBabyListContent);
            }
            ltContent.setVisibility(View.GONE);
        }
    };

    /**
     * Reuses the binder until the 24-hour setting changes. A new binder receives mAdaptor, which
     * setAdaptor has already replaced, and the current animation row.
     */
    private SimpleCursorAdapter.ViewBinder getViewBinder() {
        boolean is24hFormat = Util.is24Format(getApplicationContext());
        boolean refreshViewBinder = (mViewBinder == null || (mViewBinder != null && mViewBinder.is24hFormat() != is24hFormat));
        if (refreshViewBinder) {
            mViewBinder = new ActivityCursorAdapterViewBinder(EvvoLin.this, false, null, mAdaptor);
            mViewBinder.setAnimationRow(mRowIdToNeedUpdatingAnimation);
        }
        return mViewBinder;
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Rebuilds the screen in a fixed order. The date mode is reset unless returning from a screen
     * that set keep-up mode, the unit-change sync runs before the error block is lifted, login and
     * baby data are refreshed, and then the cursor, buttons, header thread, stopwatch and pending
     * selection are rebuilt before quick note and notice loading.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!mIsKeepUpMode) {
            setDateModeToToday();
            initBackToRecentLayout();
        }
        mIsKeepUpMode = false;

        hasNewDataInServer = false;
        // Passing true compares unit settings and forces a full sync when any changed since the
        // last snapshot.
        checkIfSyncNeeded(true);
        blockSyncByError = false;

        dbHelper = ActivityRecordDatabaseHelper.getInstance(getApplicationContext());
        StatusCheckManager statusManager = StatusCheckManager.getInstance();
        if (statusManager.checkStatusAllOk()) {
            BabyListManager.getInstance().updateFromCache();
            getBabyListAdapter();
            setCurrentBabyImage();
            UserProfile user = User.getCurrentUserFromCache();
            if (user != null) {
                String shortId = user.getShort_id();
                String email = user.getEmail();
                StringBuilder sb = new StringBuilder();
                sb.append("Fabric user information: shortId = ").append(shortId).append(", email = ").append(email);
                // Crash reports are tagged with the user's short id plus the device id, or with
                // the device id alone when no user is cached.
                Crashlytics.setUserIdentifier(shortId + " / " + Util.getDeviceUUID(getApplicationContext()));
                Crashlytics.setUserEmail(email);
            } else {
                Crashlytics.setUserIdentifier(Util.getDeviceUUID(getApplicationContext()));
            }
            // Checks the token at most once a day; a failure runs the login check on the UI
            // thread, and a success resets the timer.
            long elapsedSinceLastSuccess = System.currentTimeMillis() - lastTokenSuccessMillis;
            if (elapsedSinceLastSuccess > DateUtils.DAY_IN_MILLIS) {
                statusManager.checkTokenInBackground(new StatusCheckManager.OnFinish() {
                    @Override
                    public void done(boolean success) {
                        if (!success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BackendApi.runCheckLoginTask(EvvoLin.this);
                                }
                            });
                        } else {
                            lastTokenSuccessMillis = System.currentTimeMillis();
                        }
                    }
                });
            }
        } else {
            // Without a valid status the login check runs with callbacks. A mode change clears
            // stopwatches started up to now, and finished baby profiles reload the list for the
            // current baby.
            BackendApi.runCheckLoginTask(EvvoLin.this, new BackendApi.CheckLoginTask.OnTaskCompleted() {
                @Override
                public void onModeChangeStarted() {
                    if (mStopWatchManager != null) {
                        mStopWatchManager.clearStopWatchByStartMillis(System.currentTimeMillis());
                    }
                }

                @Override
                public void onBabyProfilesCompleted(BackendResult result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getBabyListAdapter();
                            BabyListManager.getInstance().updateFromCache();
                            onBabySelected(BabyListManager.getInstance().getCurrentBabyListItem());
                        }
                    });
                }

                @Override
                public void onUserProfileCompleted(BackendResult result) {
                }
            });
        }
        mLastTimeOfListViewTouch = 0;

        basisTimeType = SettingsUtil.getInstance().getWidgetFeedBaseInt();
        StringBuilder sb = new StringBuilder();
        sb.append("basisTimeType=").append(basisTimeType);

        mLastFirstVisibleItem = 0;
        mCountOfLastIncreasingItems = 0;
        // Whatever was hidden before the pause, the toolbar slides back.
        onToolBarAutoShowOrHide(true);

        SharedPreferences pref = getSharedPreferences(PREF, 0);

        // Birth info must be fresh before the header thread starts, because updateAgeText reads
        // it.
        refreshBirthInfo();
        mCurrentCount = pref.getLong("current_count", 0);
        // Database creation runs before setAdaptor because the adapter queries it.
        createDB(false);
        setAdaptor();
        checkAndDownSyncFirst();

        setupMainDailyItembuttons();

        // A save on the edit page asked for one extra requery after the adapter was rebuilt.
        if (needToUpdateListOnResume) {
            needToUpdateListOnResume = false;
            updateList();
        }

        // onPause stopped the thread, so a new one starts on every resume.
        startTimeChecker();
        mStopWatchManager.onRefresh();

        // Applies the selection requested by onActivityResult now that the adapter exists, with
        // the animation only when a save affected rows.
        setPositionByRowIdIfUpdated(mNeedToUpdatingAnimationForResume);
        mNeedToUpdatingAnimationForResume = false;

        // Quick notes load only with a valid session; the cached note from preferences is shown
        // before any fetch.
        if (statusManager.checkStatusAllOk()) {
            mQuickNoteManager = QuickNoteRecordSyncManager.getInstance();
            mQuickNote = mQuickNoteManager.getQuickNoteFromPref();
            runSyncQuickNote();
        }

        checkNoticeInBackgroundAndShow();
    }

    /**
     * Set while a notice dialog is on screen, so a second notice result does not stack another
     * dialog.
     */
    private boolean isShowingNoticeDialog = false;

    /**
     * Shows the notice in Korean or English according to Util.isKoreanUser. The dialog cannot be
     * canceled by back, so one of its buttons must close it. Confirm stores the notice id, records
     * the check time and opens the notice's link when it has one. The dialog is built each time
     * but shown only when none is showing.
     */
    private void showNoticeDialog(final Notice.NoticeItem noticeItem) {
        final Dialog dialog = new Dialog(this, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
        dialog.setCancelable(false);

        final TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
        final TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_msg);

        if (Util.isKoreanUser(getApplicationContext())) {
            dialog_title.setText(noticeItem.android_title_ko);
            dialog_msg.setText(noticeItem.android_message_ko);
        } else {
            dialog_title.setText(noticeItem.android_title_en);
            dialog_msg.setText(noticeItem.android_message_en);
        }

        TextView btNo = (TextView) dialog.findViewById(R.id.btCancel_button);
        btNo.setText(R.string.close);
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingNoticeDialog = false;
                dialog.dismiss();
                Notice.saveLastCheckTime(0); // force notice
            }
        });

        TextView btOk = (TextView) dialog.findViewById(R.id.btOk_button);
        btOk.setText(R.string.confirm);
        // Only the confirm button is colored, marking it as the main action.
        btOk.setTextColor(getResources().getColor(R.color.primaryBlue));
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingNoticeDialog = false;
                dialog.dismiss();
                Notice.putNoticeIdToStore(noticeItem);
                Notice.saveLastCheckTime(System.currentTimeMillis());

                // open the target url of the notice
                String targetUrl;
                if (Util.isKoreanUser(getApplicationContext())) {
                    targetUrl = noticeItem.android_target_url_ko;
                } else {
                    targetUrl = noticeItem.android_target_url_en;
                }

                if (!TextUtils.isEmpty(targetUrl)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(i);
                }
            }
        });
        if (!isShowingNoticeDialog) {
            isShowingNoticeDialog = true;
            dialog.show();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Stops the stopwatch and the header thread, then closes the cursor and the readable database
     * under dbLock and detaches the adapter so the list cannot read a closed cursor. Afterwards it
     * requests a backup and schedules a widget reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        mStopWatchManager.onPause();
        stopTimeChecker();

        synchronized (dbLock) {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
                mCursor = null;
            }
            SQLiteDatabase db = dbHelper.getReadableDb();
            if (db != null && db.isOpen()) {
                db.close();   
            }
        }
        mAdaptor = null;
        mListView.setAdapter(null);

        // The records and settings the backup agent keeps may have changed on this screen.
        MyBackupAgent.requestBackupToBackupAgent(getApplicationContext(), new BackupManager(getApplicationContext()));

        Intent intent = new Intent(getApplicationContext(), EvvoLinWidget.class);
        intent.setAction("RELOAD_ON_PAUSE");

        // The widget reload broadcast fires 500 ms later. A fixed request code with the same
        // intent gives the same PendingIntent, so a newer pause replaces a pending alarm instead
        // of adding one. Exact alarms are used where the platform offers them, and the
        // idle-allowing version from M on.
        long delay = 500;
        long triggerTime = System.currentTimeMillis() + delay;
        int requestCode = 1925;
        PendingIntent sender = PendingIntent.getBroadcast(this, requestCode, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, triggerTime, sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, triggerTime, sender);
        } else {
            alarmManager.set(AlarmManager.RTC, triggerTime, sender);
        }
    }

  /**
   * Deletes the files under the given directory (the cache directory if null)
   * and returns the total size of the deleted files.
   */
  private long clearApplicationCache(File dir) {
      long totalFileSize = 0;
      if(dir== null)
          dir = getCacheDir();
      if(dir== null) {
          Log.e(TAG, "directory is empty!");
          return 0;
      }

      File[] files = dir.listFiles();
      try {
          for (int i=0; i<files.length; i++) {
              long fileSize = 0;
              if (files[i].isDirectory()) {
                  fileSize = clearApplicationCache(files[i]);
              } else {
                  fileSize = files[i].length();
                  if (!files[i].delete()) {
                      continue;
                  }
              }
              totalFileSize += fileSize;
          }
      } catch (Exception e) {
          Log.e(TAG, Log.getStackTraceString(e));
      }
      return totalFileSize;
  }
    
  @Override
  public void onStop() {
      super.onStop();
  }

    @Override
  public void onDestroy() {
      super.onDestroy();
  }

  /**
   * With auto sync off and new server data waiting, the sync icon is tinted amber. mutate keeps
   * the tint off other users of the same drawable. Returning true there skips the base class's
   * handling.
   */
  @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!SettingsUtil.getInstance().getAutoSyncAvailable() && hasNewDataInServer) {
            MenuItem item = menu.findItem(R.id.ID_UP_SYNC_AND_DOWN_SYNC);
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.md_amber_500), PorterDuff.Mode.SRC_ATOP);
                return true;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

  /**
   * Handles the toolbar menu after a 1000 ms debounce measured with elapsedRealtime, which ignores
   * wall clock changes. Unknown ids fall through to the base class.
   */
  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
            Log.w(TAG, "skip because of rapid duplicated click");
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        
        switch (item.getItemId()) {
            case android.R.id.home: {
                getDrawerLayout().openDrawer(Gravity.START);
                Util.sendGAEvent(getApplication(), "EvvoLin", "Open Drawer", "By Click");
                return true;
            }
            case R.id.ID_ALARM: {
                Util.sendGAEvent(getApplication(), "EvvoLin", "Click Menu", "Alarm");
                // Suggests an alarm time from the last stored feed. The interval is the configured
                // one when it is between 1 and 360 minutes, else one chosen from the baby's age,
                // plus 5 minutes of slack.
                LastEventInfo itemForFeed = WidgetData.getInstance(getApplicationContext())
                        .loadFromStore(currentBabyId).getLastFeedTime();

                int interval = SettingsUtil.getInstance().getWidgetIntervalInt();
                long currentMillis = System.currentTimeMillis();
                long recommendedTime = currentMillis;
                long millis = itemForFeed.millis;
                long recommendedFeedInterval = 0;

                if (interval > 0 && interval <= 360) {
                    recommendedFeedInterval = 1000 * 60 * interval;
                } else {
                    recommendedFeedInterval = EvvoLinUtils.getFeedIntervalByAge((int) EvvoLinUtils.getDaysFromBirth(currentBabyId));
                }
                long nextFeedTime = millis + recommendedFeedInterval + 1000 * 60 * 5;
                // For example, a feed at 10:00 with a 180-minute interval gives 13:05; at 12:00
                // that is still ahead, so 13:05 is suggested. With a 60-minute interval at 11:30,
                // 11:05 has passed and the feed is under 6 hours old, so now is suggested; after 6
                // hours, it is now plus the interval.
                if (nextFeedTime > currentMillis) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("lastFeedTime is valid : ").append(millis)
                            .append("(diff=").append((currentMillis - millis) / (60 * 1000)).append(")");
                    recommendedTime = nextFeedTime;
                } else if (millis + 1000 * 60 * 60 * 6 < currentMillis) {
                    recommendedTime = currentMillis + recommendedFeedInterval;
                }

                Intent intent = new Intent(EvvoLin.this, AlarmMain.class);
                intent.putExtra("extra_key_recommended_time", recommendedTime);
                startActivity(intent);
                return true;
            }
            // Toggles the record size between LARGE and NORMAL; SMALL or any other size goes to
            // LARGE. The icon shows the next zoom action, and the list is rebuilt so rows use the
            // new layout.
            case R.id.ID_SET_LIST_SIZE: {
                PrefUtils.PrefDailyRecordSize currentSize = PrefUtils.getDailyRecordSize(getApplicationContext());

                int resId = R.drawable.ic_zoom_in_white_24dp;
                PrefUtils.PrefDailyRecordSize newSize;
                switch (currentSize) {
                    case LARGE:
                        newSize = PrefUtils.PrefDailyRecordSize.NORMAL;
                        resId = R.drawable.ic_zoom_in_white_24dp;
                        break;
                    case NORMAL:
                    default:
                        newSize = PrefUtils.PrefDailyRecordSize.LARGE;
                        resId = R.drawable.ic_zoom_out_white_24dp;
                        break;
                }
                item.setIcon(getResources().getDrawable(resId));
                PrefUtils.setDailyRecordSize(getApplicationContext(), newSize);
                updateListViewBackgroundColor();
                setAdaptor();
                updateList();
                return true;
            }
            case R.id.ID_SET_STOP_WATCH: {
                // 타이머 설정 대화상자 열기 -> 스톱워치
                mStopWatchManager.showStopWatchSettingDialog();
                return true;
            }

            // Manual full sync through the same handler as automatic syncs.
            case R.id.ID_UP_SYNC_AND_DOWN_SYNC: {
                mSyncHandler.sendEmptyMessage(0);
                return true;
            }

            case R.id.ID_USE_QUICK_NOTE: {
                showQuickNoteDialog();
                return true;
            }

            default: {
                StringBuilder sb = new StringBuilder();
                sb.append("Unknown ID:").append(item.getItemId());
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

  /**
   * Copies the backend's birth data into the static fields. Without a birthday the calendar
   * becomes the current time, and updateAgeText then uses the due date or the empty-birthday
   * title.
   */
  private void refreshBirthInfo() {
      birthMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
      birthdaySet = BackendUtil.isBirthdaySet();

      StringBuilder sb = new StringBuilder();
      sb.append("get millis=").append(birthMillis).append(", birthdaySet=").append(birthdaySet);

      if (birthdaySet) {
          birthCalendar.setTimeInMillis(birthMillis);
      } else {
          birthCalendar = Calendar.getInstance();
      }
  }
  
  /**
   * Sets the size icon to match the stored size, so it shows zoom out when LARGE and zoom in
   * otherwise.
   */
  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superResult = super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main_menu, menu);

        int resId;
        PrefUtils.PrefDailyRecordSize currentSize = PrefUtils.getDailyRecordSize(getApplicationContext());
        switch (currentSize) {
            case LARGE:
                resId = R.drawable.ic_zoom_out_white_24dp;
                break;
            case NORMAL:
            default:
                resId = R.drawable.ic_zoom_in_white_24dp;
                break;
        }
        menu.findItem(R.id.ID_SET_LIST_SIZE).setIcon(getResources().getDrawable(resId));
        return superResult;
    }
  
  @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    
  /**
   * Handles the edit page's result. Keep-up mode is set first so onResume keeps a past date shown.
   * The list refresh and selection are deferred to onResume through the flags set here, because
   * the adapter is rebuilt there.
   */
  @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mIsKeepUpMode = true;
        switch (resultCode) {  
            case RESULT_OK: {
                // RESULT_OK : 상세 내역 화면에서 [완료]/저장을 누름.
                switch (requestCode) {
                    case REQUEST_CODE_FOR_DETAIL_PAGE:
                        if (data == null) {
                            Log.e(TAG, Log.getStackTraceString(new Exception("result data is null")));
                            return ;
                        }

                        DailyRecordItem eventData = (DailyRecordItem)data.getSerializableExtra("DailyRecordItem");
                        boolean resultOptionForDeleteItem = data.getBooleanExtra(RESULT_OPTION_FOR_DELETE_ITEM, false);
                        // The edit page asked for deletion. On success the record's stopwatch is
                        // cleared too, and either way the method returns without saving.
                        if (resultOptionForDeleteItem) {
                            // 삭제 옵션 선택 시에 실제로 삭제...
                            if (deleteEvent(eventData)) {
                                Toast.makeText(getApplicationContext(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
                                mStopWatchManager.clearStopWatchByTempId(eventData.getTempId(), true);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_while_removing), Toast.LENGTH_SHORT).show();
                            }
                            return ;
                        }

                        long affectedRowNum;
                        // In past-date mode the edit is written to the real record found by
                        // activity id, with its row id swapped in, and then to the pattern row
                        // with the original id restored. When no real record exists, a pattern
                        // up-sync runs instead.
                        if (!isTodayDateMode()) {
                            final long origRowId = eventData.getRowId();
                            final String activityId = eventData.getActivityId();
                            DailyRecordItem realEventData = dbHelper.getEventDataByActivityId(activityId);
                            if (realEventData == null) {
                                // edited record (from real to pattern) not found in real activity data! fire sync!
                                ActivityRecordSyncManager.getInstance().runUpSyncPatternTask(EvvoLin.this, BabyListManager.getInstance().getCurrentBabyId(), null, new ActivityRecordSyncManager.OnSyncFinishListener() {
                                    @Override
                                    public void done(ActivityRecordSyncManager.SyncResult syncResult) {
                                    }
                                });
                            } else {
                                eventData.setId(realEventData.getRowId());
                                if (updateEventByEventData(eventData) > 0) {
                                    mStopWatchManager.clearStopWatchByTempId(eventData.getTempId());
                                } else {
                                    Log.e(TAG, "Cannot update real daily record item!");

                                    Util.showToast(EvvoLin.this, getString(R.string.save_error));
                                }
                            }
                            eventData.setId(origRowId);
                            affectedRowNum = updateEventByEventDataToPatternData(eventData);
                        } else {
                            affectedRowNum = updateEventByEventData(eventData);
                        }

                        // Only a save that changed rows asks onResume to requery and animate.
                        if (affectedRowNum > 0) {
                            needToUpdateListOnResume = true;
                            mNeedToUpdatingAnimationForResume = true;
                        }
                        break;
                }
                break;
            }   
            case RESULT_CANCELED: {
                // 상세 내역 화면에서 [취소]를 누름.
                switch (requestCode) {
                    case REQUEST_CODE_FOR_DETAIL_PAGE:
                        if (data == null) {
                            return ;
                        }

                        // A canceled edit still selects the edited row on resume, but without the
                        // update animation.
                        DailyRecordItem eventData = (DailyRecordItem)data.getSerializableExtra("DailyRecordItem");
                        mRowIdOfUpdatedItemToSelect = (int)(eventData.getRowId());
                        mNeedToSelectUpdatedItem = true;
                        mNeedToUpdatingAnimationForResume = false;
                        break;
                }
                break;
            }
        }
    }

    private void showToast(final String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    /**
     * Posts to the UI thread so background callbacks can use it. A null message is ignored, and
     * the previous toast is canceled so the new one shows at once.
     */
    private void showToast(final String msg, final int duration) {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            if (msg != null) {
                if (mToast != null) {
                  mToast.cancel();
                }
                mToast = Toast.makeText(getApplicationContext(), msg, duration);
                mToast.show();
            }
        }
    });
    }

    private void cancelToast() {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            if (mToast != null) {
                mToast.cancel();
            }
        }
    });
    }
  
	private DailyRecordItem getEventData(long rowId) {
		return getEventData(rowId, false);
	}
	
  /**
   * Reads from the real table in today mode or when forceRealData is set, else from the pattern
   * table for the current baby.
   */
  private DailyRecordItem getEventData(long rowId, boolean forceRealData) {
      String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
      if (isTodayDateMode() || forceRealData) {
          return dbHelper.getEventData(rowId, currentBabyId);
      } else {
          return dbHelper.getEventDataFromPatternData(rowId, currentBabyId);
      }
  }

    private DailyRecordItem getEventDataByTempId(String tempId) {
        return dbHelper.getEventDataByTempId(tempId);
    }
  
  /**
   * Sets the stop flag, interrupts the thread and forgets it, so the loop ends even if it is
   * asleep.
   */
  private void stopTimeChecker() {
    doStopTimeChecker = true;
    if (mLastTimeCheckerThread != null) {
        mLastTimeCheckerThread.interrupt();
        mLastTimeCheckerThread = null;
    }
  }

    /**
     * Called after list changes. Clearing the flag and interrupting the sleep makes the loop
     * redraw the header at once instead of waiting up to 55 seconds.
     */
    private void updateTimeChecker() {
        doStopTimeChecker = false;
        if (mLastTimeCheckerThread != null) {
            mLastTimeCheckerThread.interrupt();
        }
    }

  /**
   * Starts a new header refresh thread and makes it the current one. Any older thread still
   * looping sees that it is no longer current and ends after its next wake. Each pass reads the
   * latest feeds, diaper and sleep records, falls back to server widget info when none exist
   * locally, formats how long ago each happened and posts the texts, colors and icons to the UI
   * thread.
   */
  private void startTimeChecker() {
    doStopTimeChecker = false;

    mLastTimeCheckerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            long currentMillis = 0;
            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(EvvoLin.this);

            String recentFeedTimeFullStr = "";
            String recentWasteTimeStr = "";
            String recentSleepTimeStr = "";

            int colorForFeedType = ContextCompat.getColor(EvvoLin.this, R.color.textLightGrey);
            int textColorForLastDiaperType = ContextCompat.getColor(EvvoLin.this, R.color.textLightGrey);
            int textColorForLastSleepTime = ContextCompat.getColor(EvvoLin.this, R.color.textLightGrey);

            String wasteTypeString = "";
            String sleepTypeString = "";
            
            int feedTypeIconResId = 0;

            // The loop ends when doStopTimeChecker is set, the thread's interrupt flag is set, or
            // this thread is no longer mLastTimeCheckerThread.
            // An interrupt that lands during the sleep below is swallowed by the catch, which
            // clears the flag. So updateTimeChecker's interrupt wakes the loop for an immediate
            // refresh instead of ending it.
            while (!doStopTimeChecker && !Thread.currentThread().isInterrupted()
                    && Thread.currentThread() == mLastTimeCheckerThread) {
                currentMillis = System.currentTimeMillis();
                StringBuilder sb = new StringBuilder();
                sb.append("millis: ").append(String.format("%d", currentMillis));
                sb.append("  => ").append(EvvoLinUtils.getTimeStringFromMillis(getApplicationContext(), currentMillis, false));

                String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
                // Age text is refreshed on every pass so it rolls over at midnight.
                updateAgeText();

                int daysFromBirth = (int) EvvoLinUtils.getDaysFromBirth(currentBabyId);
                helper.getTotalAmountOfTodayNursing(currentBabyId);
                EvvoLinUtils.getFeedFullPeriodByAge(getApplicationContext(), currentBabyId, daysFromBirth);
                // Stores the last pumped-milk and formula feed times in the PREF file.
                updateLastNursingTime(helper);
                ActivityRecordSyncManager.WidgetInfo widgetInfoFromStore = ActivityRecordSyncManager.getInstance().getWidgetInfoFromStore(currentBabyId);

                // get the last two feed records
                ArrayList<LastEventInfo> recentFeedList = helper.getLastFeedTimeList(currentBabyId, 2);
                LastEventInfo itemForFeed = null;
                LastEventInfo itemForFeed2 = null;
                if (recentFeedList != null) {
                    if (recentFeedList.size() > 0) itemForFeed = recentFeedList.get(0);
                    if (recentFeedList.size() > 1) itemForFeed2 = recentFeedList.get(1);
                }
                // With no local feed, the server's widget info is used and saved to the store,
                // unless it holds an error other than no-data.
                if ((itemForFeed == null || itemForFeed.millis <= 0) && widgetInfoFromStore != null) {
                    itemForFeed = widgetInfoFromStore.getLastFeedTime();
                    if (itemForFeed.hasError() && !itemForFeed.isNoDataError()) {
                        // skip
                    } else {
                        sb = new StringBuilder();
                        sb.append("use server widget info for feed: ").append(itemForFeed.type);
                        itemForFeed.saveLastFeedTimeToStore(getApplicationContext(), currentBabyId);
                    }
                }
    
                // for Feed Type Color:
                colorForFeedType = ContextCompat.getColor(EvvoLin.this, R.color.textLightGrey);

                // about FEED
                if (itemForFeed != null && itemForFeed.millis > 0) {
                    long millis = itemForFeed.millis;
                    // With basis 1, a timed feed counts from its end. For example, a feed from
                    // 9:00 to 9:30 read at 11:00 shows 1 h 30 min instead of 2 h.
                    if (basisTimeType == 1) {
                        if (itemForFeed.spentTime > 0) {
                            millis = itemForFeed.endMillis;
                        }
                    }
                    
                    long timeAfterFeed = currentMillis - millis;
                    // A record entered with a future time would give a negative age, so it is
                    // treated as just happened.
                    if (timeAfterFeed < 0) {
                        // can be happened for inputed record!
                        timeAfterFeed = 0;
                    }

                    // Splits the age into whole hours and leftover minutes. For example, 5,430,000
                    // ms is 1 hour and 90 - 60 = 30 minutes.
                    long hours = (timeAfterFeed / (1000*3600));
                    long minutes = (timeAfterFeed/1000 / 60) - (hours * 60);

                    colorForFeedType = helper.getColorByKey(EvvoLin.this, itemForFeed.type);
                    feedTypeIconResId = helper.getResIdByKey(EvvoLin.this, itemForFeed.type);

                    // Under a minute gives the right-ago text, whole hours with no minutes the
                    // hours text, and otherwise hours and minutes or minutes alone.
                    if (minutes < 1 && hours == 0) {
                        recentFeedTimeFullStr = getString(R.string.last_item_right_ago);
                    } else {
                        if (hours > 0) {
                            if (minutes < 1) {
                                recentFeedTimeFullStr = (String.format(getString(R.string.last_item_n_hours_ago), hours));
                            } else {
                                recentFeedTimeFullStr = (String.format(getString(R.string.last_item_n_hours_n_minutes_ago), hours, minutes));
                            }
                        } else {
                            recentFeedTimeFullStr = "";
                            recentFeedTimeFullStr += (String.format(getString(R.string.last_item_n_minutes_ago), minutes));
                        }
                    }

                    // Beyond 48 hours the exact age is replaced by the long-time-ago text.
                    if (hours > 48) {
                        recentFeedTimeFullStr = getString(R.string.last_item_long_time_ago);
                    }
                } else {
                    Log.w(TAG + " TimeChecker", "feed data error!");
                    recentFeedTimeFullStr = getString(R.string.no_info_for_last_info);
                    feedTypeIconResId = 0;
                }

                String recentFeedTimeFullStr2 = "";
                // A color of 0 means there is no second feed, and the UI then hides its icon.
                int colorForFeedType2 = 0;

                if (itemForFeed2 != null && itemForFeed2.millis > 0) {
                    long millis = itemForFeed2.millis;
                    if (basisTimeType == 1) {
                        if (itemForFeed2.spentTime > 0) {
                            millis = itemForFeed2.endMillis;
                        }
                    }

                    long timeAfterFeed = currentMillis - millis;
                    if (timeAfterFeed < 0) {
                        // can be happened for inputed record!
                        timeAfterFeed = 0;
                    }

                    long hours = (timeAfterFeed / (1000 * 3600));
                    long minutes = (timeAfterFeed/1000 / 60) - (hours * 60);

                    colorForFeedType2 = helper.getColorByKey(EvvoLin.this, itemForFeed2.type);

                    if (minutes < 1 && hours == 0) {
                        recentFeedTimeFullStr2 = getString(R.string.last_item_right_ago);
                    } else {
                        if (hours > 0) {
                            if (minutes < 1) {
                                recentFeedTimeFullStr2 = (String.format(getString(R.string.last_item_n_hours_ago), hours));
                            } else {
                                recentFeedTimeFullStr2 = (String.format(getString(R.string.last_item_n_hours_n_minutes_ago), hours, minutes));
                            }
                        } else {
                            recentFeedTimeFullStr2 = "";
                            recentFeedTimeFullStr2 += String.format(getString(R.string.last_item_n_minutes_ago), minutes);
                        }
                    }
                    if (hours > 48) {
                        recentFeedTimeFullStr2 = getString(R.string.last_item_long_time_ago);
                    }
                }

                // about WASTE : waste
                LastEventInfo lastWasteInfo = helper.getLastWasteTime(currentBabyId);
                if (lastWasteInfo != null && lastWasteInfo.hasError()) {
                    Log.w(TAG, "Error while reading last waste item");
                }

                if ((lastWasteInfo == null || lastWasteInfo.millis <= 0) && widgetInfoFromStore != null) {
                    lastWasteInfo = widgetInfoFromStore.getLastWasteTime();
                    if (lastWasteInfo.hasError() && !lastWasteInfo.isNoDataError()) {
                        // skip
                    } else {
                        lastWasteInfo.saveLastWasteTimeToStore(getApplicationContext(), currentBabyId);
                    }
                }

                // for Waste Type Color:
                textColorForLastDiaperType = ContextCompat.getColor(EvvoLin.this, R.color.textLightGrey);

                // Diaper age counts from the record's start time. The long-time-ago text starts
                // after 500 hours instead of 48.
                if (lastWasteInfo != null && lastWasteInfo.millis > 0) {
                    textColorForLastDiaperType = ContextCompat.getColor(EvvoLin.this, R.color.diaper);

                    long timeAfterWaste = currentMillis - lastWasteInfo.millis;
                    
                    StringBuilder sbt = new StringBuilder();
                    sbt.append("timeAfterWaste=").append(timeAfterWaste)
                       .append(", lastWasteInfo.endMillis=").append(lastWasteInfo.endMillis);

                    long hours = (timeAfterWaste / (1000 * 3600));
                    long minutes = (timeAfterWaste/1000 / 60) - (hours * 60);

                    wasteTypeString = helper.getStringByKey(EvvoLin.this, lastWasteInfo.type);

                    if (minutes < 1 && hours == 0) {
                        recentWasteTimeStr = getString(R.string.last_item_right_ago);
                    } else {
                        if (hours > 0) {
                            if (minutes < 1) {
                                recentWasteTimeStr = (String.format(getString(R.string.last_item_n_hours_ago), hours));
                            } else {
                                recentWasteTimeStr = (String.format(getString(R.string.last_item_n_hours_n_minutes_ago), hours, minutes));
                            }
                        } else {
                            recentWasteTimeStr = "";
                            recentWasteTimeStr += String.format(getString(R.string.last_item_n_minutes_ago), minutes);
                        }
                    }

                    if (hours > 500) {
                        recentWasteTimeStr = getString(R.string.last_item_long_time_ago);
                    }
                } else {
                    Log.w(TAG + " TimeChecker", "waste data error!");
                    recentWasteTimeStr = getString(R.string.no_info_for_last_info);
                    wasteTypeString = "";
                }

                // about SLEEP
                LastEventInfo lastSleepInfo = helper.getLastSleepTime(currentBabyId);
                if (lastSleepInfo != null && lastSleepInfo.hasError()) {
                    Log.w(TAG, "Error while reading last sleep item");
                }
                if ((lastSleepInfo == null || lastSleepInfo.millis <= 0) && widgetInfoFromStore != null) {
                    lastSleepInfo = widgetInfoFromStore.getLastSleepTime();
                    if (lastSleepInfo.hasError() && !lastSleepInfo.isNoDataError()) {
                        // skip
                    } else {
                        lastSleepInfo.saveLastSleepTimeToStore(getApplicationContext(), currentBabyId);
                    }
                }

                // for Sleep Type Color:
                textColorForLastSleepTime = ContextCompat.getColor(EvvoLin.this, R.color.textLightGrey);

                if (lastSleepInfo != null && lastSleepInfo.millis > 0) {
                    textColorForLastSleepTime = ContextCompat.getColor(EvvoLin.this, R.color.sleep);

                    // Sleep age counts from the end time, that is, from waking.
                    long timeAfterSleep = currentMillis - lastSleepInfo.endMillis;

                    StringBuilder sbt = new StringBuilder();
                    sbt.append("timeAfterSleep=").append(timeAfterSleep)
                            .append(", lastSleepInfo.endMillis=").append(lastSleepInfo.endMillis);

                    if (timeAfterSleep < 0) {
                        // can be happened for inputed record!
                        timeAfterSleep = 0;
                    }
                    long hours = (timeAfterSleep / (1000*3600));
                    long minutes = (timeAfterSleep/1000 / 60) - (hours * 60);

                    sleepTypeString = helper.getStringByKey(EvvoLin.this, lastSleepInfo.type);
                    // A sleep with a duration has ended, so it is labelled awake: appended to the
                    // type for Korean users, replacing it for others.
                    if (lastSleepInfo.spentTime > 0) {
                        if (Util.isKoreanUser(getApplicationContext())) {
                            sleepTypeString += " " + getString(R.string.awake);
                        } else {
                            sleepTypeString = getString(R.string.awake);
                        }
                    }

                    if (minutes < 1 && hours == 0) {
                        recentSleepTimeStr = getString(R.string.last_item_right_ago);
                    } else {
                        if (hours > 0) {
                            if (minutes < 1) {
                                recentSleepTimeStr = (String.format(getString(R.string.last_item_n_hours_ago), hours));
                            } else {
                                recentSleepTimeStr = (String.format(getString(R.string.last_item_n_hours_n_minutes_ago), hours, minutes));
                            }
                        } else {
                            recentSleepTimeStr = (String.format(getString(R.string.last_item_n_minutes_ago), minutes));
                        }
                    }

                    if (hours > 48) {
                        recentSleepTimeStr = getString(R.string.last_item_long_time_ago);
                    }
                } else {
                    Log.w(TAG + " TimeChecker", "waste data error!");
                    recentSleepTimeStr = getString(R.string.no_info_for_last_info);
                    sleepTypeString = "";
                }

                // Final copies let the UI runnable read this pass's values.
                final String finalRecentFeedTimeFullStr = recentFeedTimeFullStr;
                final int finalColorLastFeedType = colorForFeedType;
                final int finalResIdLastFeedType = feedTypeIconResId;
                final String finalRecentFeedTimeFullStr2 = recentFeedTimeFullStr2;
                final int finalColorSecondFeedType = colorForFeedType2;
                final String finalWasteTypeString = wasteTypeString;
                final String finalRecentWasteTimeStr = recentWasteTimeStr;
                final int finalColorDiaper = textColorForLastDiaperType;
                final String finalSleepTypeString = sleepTypeString;
                final String finalRecentSleepTimeStr = recentSleepTimeStr;
                final int finalColorSleep = textColorForLastSleepTime;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTimeAfterFeed.setText(finalRecentFeedTimeFullStr);
                        tvTimeAfterFeed.setTextColor(finalColorLastFeedType);
                        // A resource id of 0 means no feed was found, so the feed type icon is
                        // hidden.
                        if (finalResIdLastFeedType != 0) {
                            ivLastFeedType.setVisibility(View.VISIBLE);
                            ivLastFeedType.setImageResource(finalResIdLastFeedType);
                        } else {
                            ivLastFeedType.setVisibility(View.GONE);
                        }

                        tvSecondTimeAfterFeed.setText(finalRecentFeedTimeFullStr2);
                        if (finalColorSecondFeedType != 0) {
                            ivSecondFeedType.setVisibility(View.VISIBLE);
                            ivSecondFeedType.setColorFilter(finalColorSecondFeedType);
                        } else {
                            ivSecondFeedType.setVisibility(View.GONE);
                        }

                        tvLastDiaperType.setText(finalWasteTypeString);
                        tvTimeAfterWaste.setText(finalRecentWasteTimeStr);
                        tvTimeAfterWaste.setTextColor(finalColorDiaper);

                        tvLastSleepType.setText(finalSleepTypeString);
                        tvTimeAfterSleep.setText(finalRecentSleepTimeStr);
                        tvTimeAfterSleep.setTextColor(finalColorSleep);
                    }
                });
               try {
                   // Sleeps 55 seconds between passes. An interrupt ends the sleep early; the loop
                   // condition then decides whether to redraw or stop.
                   Thread.sleep(1000 * 55);
               } catch (InterruptedException e) {}
            }
        }
    });
    mLastTimeCheckerThread.start();
  }

    /**
     * Saves the latest pumped-milk and formula feed times to the PREF file for use elsewhere. Each
     * is skipped when the lookup returns null or reports an error.
     */
    private void updateLastNursingTime(ActivityRecordDatabaseHelper helper) {
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        LastEventInfo lastMMBottleFeedInfo = helper.getLastFeedTime(currentBabyId, new String[] {"pumped_milk"});
        if (lastMMBottleFeedInfo != null && !lastMMBottleFeedInfo.hasError()) {
            // save!
            getSharedPreferences(PREF, 0).edit().putLong("last_mother_milk_bottle_feed_millis", lastMMBottleFeedInfo.millis).apply();
        }
        LastEventInfo lastDMFeedInfo = helper.getLastFeedTime(currentBabyId, new String[] {"dried_milk"});
        if (lastDMFeedInfo != null && !lastDMFeedInfo.hasError()) {
            // save!
            getSharedPreferences(PREF, 0).edit().putLong("last_dry_milk_feed_millis", lastDMFeedInfo.millis).apply();
        }
    }

    /**
     * Builds the toolbar age text: the birthday takes precedence over the due date, and the format
     * setting picks calendar months (0), 30-day months (1) or total days (any other value). It
     * runs from the header thread, so the text is posted to the UI thread.
     */
    private void updateAgeText() {
        long currentMillis = System.currentTimeMillis();
        final String daysStringFromBirth;
        int typeOfAgeExpression = SettingsUtil.getInstance().getTypeOfAgeExpressionInt();
        long dueDateMillis = BackendUtil.getDueDateCalendar().getTimeInMillis();
        boolean isDueDateSet = BackendUtil.isDueDateSet();
        if (birthdaySet) {
            if (typeOfAgeExpression == 0) {
                daysStringFromBirth = EvvoLinUtils.getDaysBasedOnDaysOfMonthString(getApplicationContext(), birthCalendar.getTimeInMillis(), currentMillis);
            } else if (typeOfAgeExpression == 1) {
                daysStringFromBirth = EvvoLinUtils.getDaysBasedOn30DdaysString(getApplicationContext(), birthCalendar.getTimeInMillis(), currentMillis);
            } else {
                daysStringFromBirth = EvvoLinUtils.getDaysBasedOnTotalDaysString(getApplicationContext(), birthCalendar.getTimeInMillis(), currentMillis);
            }
        } else if (isDueDateSet) {
            if (typeOfAgeExpression == 0) {
                daysStringFromBirth = EvvoLinUtils.getDaysBasedOnDaysOfMonthString(getApplicationContext(), dueDateMillis, currentMillis);
            } else if (typeOfAgeExpression == 1) {
                daysStringFromBirth = EvvoLinUtils.getDaysBasedOn30DdaysString(getApplicationContext(), dueDateMillis, currentMillis);
            } else {
                daysStringFromBirth = EvvoLinUtils.getDaysBasedOnTotalDaysString(getApplicationContext(), dueDateMillis, currentMillis);
            }
        } else {
            daysStringFromBirth = getString(R.string.title_for_empty_birthday);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Button) mToolbar.findViewById(R.id.btBirth)).setText(daysStringFromBirth);
            }
        });
    }

    private void initQuickNoteView(View headerView) {
        mQuicknoteLayout = headerView.findViewById(R.id.quicknoteLayout);
        mQuicknoteLayout.setOnClickListener(onQuicknoteClickListener);
    }

    /**
     * Shows the quick note, fetching it only when none is cached and the first sync has not
     * finished. While fetching, a loading text is shown. A failed fetch still marks loading done,
     * so the dialog can open, and shows the failure text.
     */
    private void runSyncQuickNote() {
        if (mQuickNote == null) {
            mQuickNoteSyncDone = mQuickNoteManager.isFirstSyncDone();
            if (mQuickNoteSyncDone) {
                // do not sync if first sync is done
                updateQuickNoteView();
            } else {
                mQuickNoteSyncDone = false;
                updateQuickNoteView();
                mQuickNoteManager.getQuickNotesBackground(new QuickNoteRecordSyncManager.OnQuickNoteFinishListener() {
                    @Override
                    public void done(final QuickNoteRecordSyncManager.SyncResult syncResult, QuickNoteResult result) {
                        mQuickNoteSyncDone = true;
                        mQuickNote = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView tvQuickNote = (TextView) mQuicknoteLayout.findViewById(R.id.tvQuicknote);
                                if (!syncResult.isOK()) {
                                    tvQuickNote.setText(getString(R.string.failed_to_sync));
                                    tvQuickNote.setTextColor(ContextCompat.getColor(EvvoLin.this, R.color.textLightGrey));
                                } else {
                                    updateQuickNoteView();
                                }
                            }
                        });
                    }
                });
            }
        } else {
            mQuickNoteSyncDone = true;
            updateQuickNoteView();
        }
    }

    /**
     * Opens the quick note editor only after loading finished. Its callbacks store the returned
     * note and reread the show-on-main flag before redrawing the header row.
     */
    private void showQuickNoteDialog() {
        if (!mQuickNoteSyncDone) return;
        QuickNoteDialog.Builder builder = new QuickNoteDialog.Builder(this);
        builder.setOriginQuickNote(mQuickNote != null ? mQuickNote : null)
            .setIsViewOnMain(mViewOnMainQuickNote)
            .setListener(new QuickNoteDialog.OnDialogListener() {
                @Override
                public void onSync(QuickNoteDialog dialog, QuickNoteResult result) {
                    mQuickNote = result;
                    updateQuickNoteView();
                }

                @Override
                public void onSave(QuickNoteDialog dialog, QuickNoteResult result, boolean needToSync) {
                    mViewOnMainQuickNote = mQuickNoteManager.isViewOnMainQuickNote();
                    mQuickNote = result;
                    updateQuickNoteView();
                }

                @Override
                public void onViewOnMainChanged(QuickNoteDialog dialog, boolean viewOnMain) {
                    mViewOnMainQuickNote = mQuickNoteManager.isViewOnMainQuickNote();
                    updateQuickNoteView();
                }

                @Override
                public void onClose(QuickNoteDialog dialog, QuickNoteResult result) {
                }
            })
            .show();

    }

    /**
     * Shows or hides the row by the manager's show-on-main flag. It shows a loading text until
     * loading is done, the default tip when no note with an id exists, and the note's content
     * otherwise (a null content becomes empty).
     */
    private void updateQuickNoteView() {
        mViewOnMainQuickNote = mQuickNoteManager.isViewOnMainQuickNote();
        mQuicknoteLayout.setVisibility(mViewOnMainQuickNote ? View.VISIBLE : View.GONE);

        TextView tvQuickNote = (TextView) mQuicknoteLayout.findViewById(R.id.tvQuicknote);
        if (!mQuickNoteSyncDone) {
            tvQuickNote.setText(getString(R.string.loading_quick_note_));
            tvQuickNote.setTextColor(ContextCompat.getColor(this, R.color.textLightGrey));
            return;
        }
        if (mQuickNote == null || TextUtils.isEmpty(mQuickNote.get_id())) {
            tvQuickNote.setText(getString(R.string.tr_quickNote_defaultTipText));
        } else {
            tvQuickNote.setText(mQuickNote.getContent() == null ? "" : mQuickNote.getContent());
        }
        tvQuickNote.setTextColor(ContextCompat.getColor(this, R.color.textBlack));
    }

    /**
     * Asks for confirmation before deleting one record. On success its stopwatch is also cleared.
     * The list is requeried whether or not the delete worked, so it matches the database.
     */
    private void checkRemoveOne(final long rowId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.notification));
        dialogBuilder.setMessage(getString(R.string.do_you_remove_the_item));

        dialogBuilder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            DailyRecordItem eventData = prepareEventDataForDetailEdit(rowId);
            if (deleteEvent(eventData)) {
              Toast.makeText(getApplicationContext(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
              mStopWatchManager.clearStopWatchByTempId(eventData.getTempId(), true);
            } else {
              Toast.makeText(getApplicationContext(), getString(R.string.error_while_removing), Toast.LENGTH_SHORT).show();
            }
            updateList();
          }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        dialogBuilder.show();
    }

    /**
     * Offers edit, delete and sync help for a long-pressed row. The choice is matched by comparing
     * its label text with each command's label.
     */
    private void popupCmd(final long rowId) {
    	final String cmdDetail = getString(R.string.edit_detail_of_item);
      final String cmdRemoveOne = getString(R.string.remove_the_selected_item);
      final String cmdInfoSync = getString(R.string.sync_help);
      final CharSequence[] cmd = {cmdDetail, cmdRemoveOne, cmdInfoSync};

        /* 여기서 팝업(다이얼로그) 생성 */
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.select_menu));
        dialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        dialogBuilder.setItems(cmd, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

            // Delete goes through checkRemoveOne, which asks again before acting.
            if (cmd[which].toString().equals(cmdRemoveOne)) {
              checkRemoveOne(rowId);
              return;
            }
        		
            if (cmd[which].toString().equals(cmdDetail)) {
                DailyRecordItem eventData = prepareEventDataForDetailEdit(rowId);
            	  gotoDetailPage(eventData);
            	  return;
            }
            if (cmd[which].toString().equals(cmdInfoSync)) {
                dialog.dismiss();
                Util.showSyncInfoDialog(EvvoLin.this);
            }
          }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }
    
    /**
     * Opens the edit page for a record, or shows a not-found toast for null. Keep-up mode is set
     * so returning keeps the date mode. The age in days and the record travel as extras, and any
     * pending toast is canceled first.
     */
    private void gotoDetailPage(DailyRecordItem eventData) {
        if (eventData == null) {
            Util.showToast(this, getString(R.string.data_for_this_is_not_found));
            return;
        }

      {
          StringBuilder sb = new StringBuilder();
          sb.append(String.format("rowId=%d, millis=%d, type=%s (%s)", eventData.getRowId(), eventData.getMillis(), eventData.getType(), eventData.getType()));
          sb.append(String.format("  amount=%f, spentTime=%d, spentTime2=%d", eventData.getAmount(), eventData.getSpentTime(), eventData.getSpentTime2()));
      }

        int days = (int) EvvoLinUtils.getDaysFromBirth(BabyListManager.getInstance().getCurrentBabyId());

        mIsKeepUpMode = true;
        intentDetail.putExtra("days", days);
        intentDetail.putExtra("DailyRecordItem", eventData);
        cancelToast();
        startActivityForResult(intentDetail, REQUEST_CODE_FOR_DETAIL_PAGE);
    }
    
    /**
     * Requeries the current cursor under dbLock. In today mode it also wakes the header thread,
     * reloads the last item time and refreshes the stopwatch panel and its server copy. Last, it
     * updates the empty message.
     */
    private void updateList() {
        {
            synchronized (dbLock) {
                if (mCursor != null) {
                    mCursor.requery();                
                } else {
                    Log.e(TAG, "mCursor is null");
                }
            }
            if (isTodayDateMode()) {
                updateTimeChecker();
                mLastItemInfo = dbHelper.getLastItemTime(BabyListManager.getInstance().getCurrentBabyId());
                mStopWatchManager.onRefresh();
                mStopWatchManager.updateStopWatchSavedInServer();
            }
        }

        updateEmptyView();
    }

    /**
     * Writes an edit to the pattern table and, when rows changed, queues selection of that row.
     */
    private long updateEventByEventDataToPatternData(DailyRecordItem eventData) {
        long affectedRowNum = dbHelper.updateEventToPatternData(eventData);
        if (affectedRowNum > 0) {
            requestUpdatingAnimation((int) eventData.getRowId());
        } else {
            Log.e(TAG, "updateEventByEventDataToPatternData() failed!");
        }
        return affectedRowNum;
    }

    /**
     * Updates the real record and reports edits of a few types to analytics. On success it clears
     * stale pattern data in today mode, queues selection of the row and up-syncs in the
     * background, requerying when the sync succeeds and the activity is alive. It returns the
     * number of rows changed.
     */
    private long updateEventByEventData(DailyRecordItem eventData) {
        long affectedRowNum = dbHelper.updateEvent(eventData);
        if ("etc".equals(eventData.getType())) {
            Util.sendGAEvent(getApplication(), "EvvoLin", "Update Etc", eventData.getItemName());
        } else if ("weaning".equals(eventData.getType())) {
            Util.sendGAEvent(getApplication(), "EvvoLin", "Update Food", eventData.getItemName());
        } else if ("breast_feeding".equals(eventData.getType())) {
            Util.sendGAEvent(getApplication(), "EvvoLin", "Update MMFeed", eventData.getPosition());
        } else if ("pumping".equals(eventData.getType())) {
            Util.sendGAEvent(getApplication(), "EvvoLin", "Update MMPump", eventData.getPosition());
        }

        if (affectedRowNum > 0) {
            if (isTodayDateMode()) {
                ActivityRecordSyncManager.getInstance().clearPatternData();
            }
            requestUpdatingAnimation((int) eventData.getRowId());

            final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
            ActivityRecordSyncManager.getInstance().upSyncInBackground(currentBabyId, new ActivityRecordSyncManager.OnSyncFinishListener() {
                @Override
                public void done(ActivityRecordSyncManager.SyncResult syncResult) {
                    if (syncResult.isOK()) {
                        if (Util.isActivityAlive(EvvoLin.this)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateList();
                                }
                            });
                        }
                    } else {
                        Notice.saveLastCheckTime(0);
                        Util.showFailedToSyncToast(EvvoLin.this, syncResult.getErrorCode());
                    }
                }
            }, null);
        } else {
            Log.e(TAG, "updateEventByEventData() failed!");
        }
    	return affectedRowNum;
    }

  /**
   * Deletes a record from the real or, in past-date mode, the pattern table. A past-date delete
   * whose real record no longer exists runs a pattern up-sync, which refreshes the list; any other
   * successful delete runs a normal up-sync that only reports failures. Returns whether the local
   * delete succeeded.
   */
  public boolean deleteEvent(DailyRecordItem eventData) {
      String activityId = eventData.getActivityId();
      boolean manualSyncFired = false;
      final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
      boolean result = dbHelper.deleteEvent(eventData.getRowId(), !isTodayDateMode());
      if (result) {
          if (isTodayDateMode()) {
              ActivityRecordSyncManager.getInstance().clearPatternData();
          } else {
              DailyRecordItem eventDataByActivityId = dbHelper.getEventDataByActivityId(activityId);
              if (eventDataByActivityId == null) {
                  // deleted record (from real to pattern) not found in real activity data! fire sync!
                  manualSyncFired = true;
                  ActivityRecordSyncManager.getInstance().runUpSyncPatternTask(EvvoLin.this, currentBabyId, null, new ActivityRecordSyncManager.OnSyncFinishListener() {
                      @Override
                      public void done(ActivityRecordSyncManager.SyncResult syncResult) {
                          updateList();
                      }
                  });
              }
          }
          if (!manualSyncFired) {
              ActivityRecordSyncManager.getInstance().upSyncInBackground(currentBabyId, new ActivityRecordSyncManager.OnSyncFinishListener() {
                  @Override
                  public void done(ActivityRecordSyncManager.SyncResult syncResult) {
                      if (!syncResult.isOK()) {
                          Util.showFailedToSyncToast(EvvoLin.this, syncResult.getErrorCode());
                      }
                  }
              }, null);
          }
      }
    	return result;
    } 
    
    public int deleteOldEvent(long targetTime) {
        return dbHelper.deleteOldEvent(targetTime);
    }

    /**
     * Passes needCheck through to the helper; onResume calls it with false.
     */
    private void createDB(boolean needCheck) {
        dbHelper.createDatabase(needCheck);
    }

    /**
     * Builds a new cursor adapter for the current baby: real records in today mode, pattern data
     * for the target day otherwise. It attaches the adapter and closes the previous cursor only
     * after the swap, so the list never holds a closed cursor. The close is skipped when the
     * cursor is unchanged. A null adapter leaves mCursor null, and updateEmptyView then shows the
     * empty message.
     */
    private void setAdaptor() {
        Cursor oldCursor = mCursor;
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        if (isTodayDateMode()) {
            mAdaptor = dbHelper.getCursorAdaptor(currentBabyId, 0, 0);
        } else {
            mAdaptor = dbHelper.getCursorAdaptorFromPatternInMainView(currentBabyId, mTargetDateMillis);
        }

        if (mAdaptor != null) {
            mCursor = mAdaptor.getCursor();
            ((SimpleCursorAdapter) mAdaptor).setViewBinder(getViewBinder());
        } else {
            mCursor = null;
        }
        mListView.setAdapter(mAdaptor);
        if (oldCursor != null && oldCursor != mCursor) {
            synchronized (dbLock) {
                if (!oldCursor.isClosed()) {
                    oldCursor.close();
                }
            }
        }
        updateListViewTopPadding();
        updateListViewBackgroundColor();
        updateEmptyView();
    }

    /**
     * Pads the list top by the top layout's bottom edge so the first row starts below the toolbar
     * and header that sit over it. Before layout the bottom is 0 and the padding is left as is;
     * the call posted in onCreate runs again after layout.
     */
    private void updateListViewTopPadding() {
        int toolbarBottom = findViewById(R.id.top_layout).getBottom();
        if (toolbarBottom <= 0) {
            // layout is not done yet
            getResources().getDimensionPixelSize(R.dimen.main_list_padding_top_normal_default);
        } else {
            mListView.setPadding(mListView.getPaddingLeft(), toolbarBottom, mListView.getPaddingRight(), mListView.getPaddingBottom());
        }
        // Dividers are 2 dp.
        mListView.setDividerHeight((int) Util.dpToPx(getApplicationContext(), 2));
    }

    private long addNewEvent(String type, String typeDetail) {
        return addNewEvent(type, typeDetail, false);
    }

    /**
     * Limits record adds within a 30-second window that starts at the first add after the last
     * window expired. For example, seven taps within 10 seconds: the first starts the window with
     * a count of 0 and the next five raise it to 5, so six records are added; the seventh raises
     * it to 6 and is blocked with a warning. Each later add in the same window is blocked too.
     * Returns false whenever showWarning is false.
     */
    private boolean checkIfRapidlyCreated(boolean showWarning) {
        SharedPreferences pref = getSharedPreferences(PREF, 0);
        long firstMillisOfRapidlyCreatedRecords = pref.getLong(PREF_KEY_FIRST_MILLIS_OF_RAPIDLY_CREATED_RECORDS, 0);
        if (System.currentTimeMillis() - firstMillisOfRapidlyCreatedRecords < 30 * 1000) {
            // more than 5 records created within 30 seconds
            mCountOfRapidlyCreatedRecords++;
            if (mCountOfRapidlyCreatedRecords > 5) {
                if (showWarning) {
                    // show warning for rapidly created records!
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.warn_for_rapidly_created_records);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    return true;
                }
            }
        } else {
            mCountOfRapidlyCreatedRecords = 0;
            pref.edit().putLong(PREF_KEY_FIRST_MILLIS_OF_RAPIDLY_CREATED_RECORDS, System.currentTimeMillis()).apply();
        }
        return false;
    }

    /**
     * Adds one record unless the rapid-add check blocks it, in which case it returns 0. It raises
     * the stored action count (wrapping to 0 before Long.MAX_VALUE), inserts, toasts and
     * requeries. A non-negative row id also clears pattern data, selects the new row and up-syncs;
     * a new server activity id is passed to the stopwatch so it keeps tracking the record.
     */
    private long addNewEvent(String type, String typeDetail, boolean activateStopWatch) {
        if (checkIfRapidlyCreated(true)) {
            // skip new record adding!
            return 0;
        }
        mCurrentCount = dbHelper.getActionCount();
        mCurrentCount++;
        if (mCurrentCount == Long.MAX_VALUE) {
            // prevent over flow
            mCurrentCount = 0;
        }
        dbHelper.setActionCount(mCurrentCount);

        long rowId;
        rowId = dbHelper.addNewEvent(type, typeDetail, activateStopWatch);
        showToast(dbHelper.getInsertMsg(type, typeDetail));
        updateList();

        if (rowId >= 0) {
            // pattern should be cleared after adding real record
            ActivityRecordSyncManager.getInstance().clearPatternData();

            requestUpdatingAnimation((int) rowId);
            // No animation for new rows. scrollToEnd uses the full list height as the offset.
            setPositionByRowIdIfUpdated(false, true);
            final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
            ActivityRecordSyncManager.getInstance().upSyncInBackground(currentBabyId, new ActivityRecordSyncManager.OnSyncFinishListener() {
                @Override
                public void done(ActivityRecordSyncManager.SyncResult syncResult) {
                    if (syncResult.isOK()) {
                        if (Util.isActivityAlive(EvvoLin.this)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateList();
                                }
                            });
                        }
                    } else {
                        Util.showFailedToSyncToast(EvvoLin.this, syncResult.getErrorCode());
                    }
                }
            }, new ActivityRecordSyncManager.OnCreateActivityId() {
                @Override
                public void onNewActivityId(String oldActivityId, String newActivityId) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("onNewActivityId: ").append(oldActivityId).append(" -> ").append(newActivityId);
                    mStopWatchManager.updateActivityIdOfStopWatch(oldActivityId, newActivityId);
                }
            });
        }
        return rowId;
	}

    /**
     * Only records the row to select later. The scroll and any animation happen in
     * setPositionByRowIdIfUpdated.
     */
    private void requestUpdatingAnimation(final int rowId) {
        mRowIdOfUpdatedItemToSelect = rowId;
        mNeedToSelectUpdatedItem = true;
    }

    private void setPositionByRowIdIfUpdated(boolean showUpdateAnimation) {
        setPositionByRowIdIfUpdated(showUpdateAnimation, false);
    }

    /**
     * Consumes a pending selection. It requeries, reattaches the adapter and searches the row ids
     * one by one for the requested one. A found row is scrolled into view below the header rows,
     * and with showUpdateAnimation its position goes to the binder and a done toast shows. The
     * offset is the list height for scrollToEnd, else one sixth of it: 200 px on a 1200 px list.
     */
    private void setPositionByRowIdIfUpdated(boolean showUpdateAnimation, boolean scrollToEnd) {
        if (!mNeedToSelectUpdatedItem) return;

        int rowIdToSelect = mRowIdOfUpdatedItemToSelect;
        mNeedToSelectUpdatedItem = false;
        mRowIdOfUpdatedItemToSelect = -1;
        Log.w(TAG, "setPositionByRowIdIfUpdated: rowId=" + rowIdToSelect);

        if (mCursor != null) {
            mCursor.requery();
        }
        mAdaptor.notifyDataSetChanged();
        mListView.setAdapter(mAdaptor);
        int position = -1;
        for (int i = 0; i < mAdaptor.getCount(); i++) {
            long id = mAdaptor.getItemId(i);
            if (id == rowIdToSelect) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            if (showUpdateAnimation) {
                mRowIdToNeedUpdatingAnimation = position;
                if (mViewBinder != null) {
                    mViewBinder.setAnimationRow(mRowIdToNeedUpdatingAnimation);
                }
                Util.showToast(EvvoLin.this, getString(R.string.modification_done));
            }
            // there are header on list!
            position += mListView.getHeaderViewsCount();
            int top = scrollToEnd ? mListView.getHeight() : mListView.getHeight() / 6;
            mListView.setSelectionFromTop(position, top);
        }
    }

    /**
     * The stopwatch manager checks first and may pass back a different activity type. The record
     * is added with that type, and a stopwatch is attached to it, started when activateStopWatch
     * is true.
     */
    private void addMMEvent(final boolean activateStopWatch) {
        mStopWatchManager.checkAndAddNewEvent("breast_feeding", activateStopWatch, new StopWatchManager.CheckResultCallback() {
            @Override
            public void onSuccess(String activityType) {
                long rowId = addNewEvent(activityType, "");
                DailyRecordItem eventData = getEventData(rowId);
                mStopWatchManager.addStopWatch(eventData, activateStopWatch);
            }

            @Override
            public void onCancel() {
                // Do nothing!
            }
        });
	}

    private void addMMBEvent(final boolean activateStopWatch) {
        mStopWatchManager.checkAndAddNewEvent("pumped_milk", activateStopWatch, new StopWatchManager.CheckResultCallback() {
            @Override
            public void onSuccess(String activityType) {
                long rowId = addNewEvent(activityType, "");
                DailyRecordItem eventData = getEventData(rowId);
                mStopWatchManager.addStopWatch(eventData, activateStopWatch);
            }

            @Override
            public void onCancel() {
                // Do nothing!
            }
        });
	}

    /**
     * Pumping skips the stopwatch manager's check and adds at once.
     */
    private void addMMPEvent(final boolean activateStopWatch) {
        long rowId = addNewEvent("pumping", "");
        DailyRecordItem eventData = getEventData(rowId);
        mStopWatchManager.addStopWatch(eventData, activateStopWatch);
    }

    private void addDMEvent(final boolean activateStopWatch) {
        mStopWatchManager.checkAndAddNewEvent("dried_milk", activateStopWatch, new StopWatchManager.CheckResultCallback() {
            @Override
            public void onSuccess(String activityType) {
                long rowId = addNewEvent(activityType, "");
                DailyRecordItem eventData = getEventData(rowId);
                mStopWatchManager.addStopWatch(eventData, activateStopWatch);
            }

            @Override
            public void onCancel() {
                // Do nothing!
            }
        });
    }

    /**
     * Food, diaper, bath, hospital, temperature, medicine, snack, play and other records are plain
     * adds with a fixed type and detail and no stopwatch.
     */
    private void addFDEvent() {
        addNewEvent("weaning", "");
	}

    private void addDPEvent() {
    	addNewEvent("diaper", "pee");
	}

    private void addDPFecesEvent() {
        addNewEvent("diaper", "poo");
    }

    /**
     * With auto night sleep on, the hour picks the kind: hours from the night-end setting up to
     * but not including night-start are day, the rest night. For example, with 7 and 21, 14:00 is
     * day and 22:00 or 3:00 is night. That path passes true as addNewEvent's third argument; the
     * plain path adds day sleep.
     */
    private void addSLEvent(boolean activateStopWatch) {
        long rowId;
        if (SettingsUtil.getInstance().getAutoNightSleep()) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour < SettingsUtil.getInstance().getThresholdOfNightSleepStartInt() && hour >= SettingsUtil.getInstance().getThresholdOfNightSleepEndInt()) {
                rowId = addNewEvent("sleep", "day", true);
            } else {
                rowId = addNewEvent("sleep", "night", true);
            }
        } else {
            rowId = addNewEvent("sleep", "day");
        }
        DailyRecordItem eventData = getEventData(rowId);
        mStopWatchManager.addStopWatch(eventData, activateStopWatch);
    }

    private void addBathEvent() {
        addNewEvent("bath", "");
    }

    private void addHospitalEvent() {
        addNewEvent("hospital", "checkup");
    }

    private void addTemperatureEvent() {
        addNewEvent("temperature", "");
    }

    private void addMedicineEvent() {
        addNewEvent("medicine", "");
    }

    private void addSnackEvent() {
        addNewEvent("snack", "");
    }

    private void addPlayEvent() {
        addNewEvent("play", "");
    }

    private void addEtcEvent() {
        addNewEvent("etc", "");
    }

    private void addEtcEvent2() {
        Util.sendGAEvent(getApplication(), "EvvoLin", "Click Button", "LongPress ETC");
        int days = (int)EvvoLinUtils.getDaysFromBirth(BabyListManager.getInstance().getCurrentBabyId());
        intentGrowth.putExtra("days", days);
        startActivity(intentGrowth);
    }

	/**
	 * Binds four ad network names to this app's ad view classes in the Adlib configuration.
	 */
	protected void initAds() {
      AdlibConfig.getInstance().bindPlatform("ADAM", "obvetra.application.evvolin.ads.SubAdlibAdViewAdam");
      AdlibConfig.getInstance().bindPlatform("ADMOB", "obvetra.application.evvolin.ads.SubAdlibAdViewAdmob");
      AdlibConfig.getInstance().bindPlatform("CAULY", "obvetra.application.evvolin.ads.SubAdlibAdViewCauly");
      AdlibConfig.getInstance().bindPlatform("TAD", "obvetra.application.evvolin.ads.SubAdlibAdViewTAD");
	}

    /**
     * Loads the record by row id in the current date mode and overlays any running stopwatch
     * values by temp id. Returns null when no record matches.
     */
    private DailyRecordItem prepareEventDataForDetailEdit(long rowId) {
        DailyRecordItem eventData = getEventData(rowId);
        if (eventData == null) {
            Log.e(TAG, "eventData = null!");
            return null;
        }

        return mStopWatchManager.updateDailyRecordItemFromStopWatch(eventData.getTempId(), eventData);
    }

    private DailyRecordItem prepareEventDataForDetailEditByTempId(String tempId) {
        DailyRecordItem eventData = getEventDataByTempId(tempId);
        if (eventData == null) {
            Log.e(TAG, "eventData = null!");
            return null;
        }

        return mStopWatchManager.updateDailyRecordItemFromStopWatch(tempId, eventData);
    }

    /**
     * Loads the current baby's downloaded icon, or the default profile image, into the toolbar
     * button as a circle crop through Glide.
     */
    private void setCurrentBabyImage() {
        BabyListItem currentBabyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        if (currentBabyListItem != null && currentBabyListItem.isImageAvailable()) {
            Glide
                    .with(this)
                    .load(currentBabyListItem.getDownloadedImageForIcon())
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(mCurrentBabyButton);
        } else {
            // set Default image
            Glide
                    .with(this)
                    .load(R.drawable.icn_profile_default)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(mCurrentBabyButton);
        }
    }

    private void checkIfSyncNeeded() {
        checkIfSyncNeeded(false);
    }

    /**
     * With checkUnits, any changed unit setting updates the snapshot and forces a full sync at
     * once. Otherwise, when the baby list manager says a recent check is due and the session is
     * valid, the server is asked for newer data. New data triggers a sync when auto sync is on, or
     * marks the menu icon when it is off.
     */
    private void checkIfSyncNeeded(boolean checkUnits) {
        if (checkUnits) {
            SettingsUtil settingsUtil = SettingsUtil.getInstance();
            boolean isStandardVolumeUnitUsed = settingsUtil.getStandardVolumeUnitUsed();
            boolean isStandardFeedWeightUnitUsed = settingsUtil.getStandardFeedWeightUnitUsed();
            boolean isStandardWeaningUnitUsed = settingsUtil.getStandardWeaningUnitUsed();
            boolean isStandardTempUnitUsed = settingsUtil.getStandardTempUnitUsed();

            boolean forceSync = false;
            if (mIsStandardVolumeUnitUsedBySettings != isStandardVolumeUnitUsed) {
                forceSync = true;
            }
            if (mIsStandardFeedWeightUnitUsedBySettings != isStandardFeedWeightUnitUsed) {
                forceSync = true;
            }
            if (mIsStandardWeaningUnitUsedBySetting != isStandardWeaningUnitUsed) {
                forceSync = true;
            }
            if (mIsStandardTemperatureUnitUsedBySetting != isStandardTempUnitUsed) {
                forceSync = true;
            }

            if (forceSync) {
                mIsStandardVolumeUnitUsedBySettings = isStandardVolumeUnitUsed;
                mIsStandardFeedWeightUnitUsedBySettings = isStandardFeedWeightUnitUsed;
                mIsStandardWeaningUnitUsedBySetting = isStandardWeaningUnitUsed;
                mIsStandardTemperatureUnitUsedBySetting = isStandardTempUnitUsed;

                mSyncHandler.sendEmptyMessage(0);
                return;
            }
        }

        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        if (!BabyListManager.getInstance().isNeedCheckRecent(currentBabyId)) {
            // do not send request!
            return ;
        }

        if (StatusCheckManager.getInstance().checkStatusAllOk()) {
            ActivityRecordSyncManager.getInstance().checkIfSyncNeededInBackground(currentBabyId, new ActivityRecordSyncManager.OnResultListener() {
                @Override
                public void done(boolean hasNewData) {
                    if (SettingsUtil.getInstance().getAutoSyncAvailable()) {
                        if (hasNewData) {
                            // run sync if has new data!
                            mSyncHandler.sendEmptyMessage(0);
                        }
                    } else {
                        hasNewDataInServer = hasNewData;

                        supportInvalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * Switching babies returns to today mode and refreshes the toolbar image, birth data and age
     * text before rebuilding the list for the new baby. It then loads an empty list and checks the
     * server for newer records.
     */
    @Override
    protected void onBabySelected(BabyListItem item) {
        super.onBabySelected(item);
        setDateModeToToday();
        setCurrentBabyImage();
        refreshBirthInfo();
        updateAgeText();
        setAdaptor();
        updateList();
        checkAndDownSyncFirst();
        checkIfSyncNeeded();
    }

  /**
   * Set when the server has records not yet synced and auto sync is off; it drives the amber sync
   * icon.
   */
  private boolean hasNewDataInServer;
  /**
   * Set after a failed download. It stops paging and first-load syncs until onResume or a finished
   * full sync clears it.
   */
  private boolean blockSyncByError;

    @Override
    protected int getCurrentNavItemID() {
        return R.id.home;
    }

}
