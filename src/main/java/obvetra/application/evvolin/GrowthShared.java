/*
 * Shows a paged list of public growth diaries for a chosen baby age, or the growth history of one
 * baby, and lets the user step through days and pages. The day buttons, page buttons and days
 * field only change mDaysForQuery, pageNum and the text on screen. The reload button, the
 * recent-diaries menu item and the row menu's trace action read those values back and start a
 * PublicDiaryTask with a QueryConfig. The task clears the adapter, fetches from the backend on a
 * worker thread, builds GrowthDiary rows and hands them to GrowthDiaryAdapter, which draws a
 * header, the rows and a footer with boy and girl averages. mLastViewMode and mSeeRecentAll are
 * shared state that the task, the adapter and the menus all read.
 */
package obvetra.application.evvolin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import obvetra.application.evvolin.babytimescrollview.RecyclerViewListener;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordListResult;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordResult;
import obvetra.application.evvolin.backend.model.PublicGrowthData;
import obvetra.application.evvolin.data.GrowthDiary;
import obvetra.application.evvolin.ui.Diary.ImageContainerView;
import obvetra.application.evvolin.ui.MoreTextView;

public class GrowthShared extends BaseActivity {
    private final static String TAG = "GrowthShared";
    /**
     * Preference file used only by getDelay, which keeps last_sync_time and adaptive_delay in it
     * between calls.
     */
    static final String PREF = "bt_growth_shared_pref";

    /**
     * Passes every check straight to the platform's default hostname verifier, so it accepts
     * exactly the hosts that verifier accepts.
     */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    /**
     * Row offset step for the backend query: doInBackground multiplies (pageNum - 1) by it. Keep
     * it equal to ITEM_NUM_OF_A_PAGE, which sets the request limit and the day range in the header
     * title, or pages and titles stop lining up.
     */
    private static final int pageSize = 30;
    /**
     * Base and reset value of the adaptive delay in milliseconds; getDelay also uses it when no
     * stored delay exists yet.
     */
    private static final long DEFAULT_DELAY = 1000L;
    private static final int ITEM_NUM_OF_A_PAGE = 30;
    private static final String PREF_KEY_COUNT_LINK_CLICK = "ShowTipMsgForGrowthDiary";
    private static final String PREF_KEY_SEE_ONLY_TEXT = "SeeOnlyText";
    /**
     * Upper bound for the day value. onCreate and the next-day buttons clamp mDaysForQuery to it,
     * and the lower bound used everywhere is 1.
     */
    private static final int DAYS_MAX_TO_SEARCH = 2000;
    /**
     * Modes kept in QueryConfig.viewMode and mLastViewMode. Only VIEW_MODE_SEE_ALL shows row
     * menus, detail sections, page range titles and averages.
     */
    private static final int VIEW_MODE_SEE_ALL = 0;
    private static final int VIEW_MODE_SEE_BY_DEVICE_ID = 2;
    private static final int VIEW_MODE_SEE_BY_BABY_ID = 3;
    private String mHeightUnitInSettingForUI;
    private String mWeightUnitInSettingForUI;
    private String mHeadSizeUnitInSettingForUI;
    /**
     * Day value sent with the next query. It holds what setGrowthDay returns for the typed value,
     * and the day buttons keep it between 1 and DAYS_MAX_TO_SEARCH.
     */
    private int mDaysForQuery;
    /**
     * Page number mirrored in tvPage. It starts at 0, so the first query in onCreate computes a
     * negative offset, which doInBackground clamps to 0.
     */
    private int pageNum = 0;
    private String deviceId = null;
    /**
     * Mode of the most recent query. It is set before the task runs so the adapter already binds
     * rows for that mode.
     */
    private int mLastViewMode = VIEW_MODE_SEE_ALL;
    private ProgressDialog mProgressDialogForDownloading = null;
    private Toolbar mToolbar;
    private int mToolbarHeight;
    private int daysOfToday;
    private RecyclerView mRecyclerView;
    private GrowthDiaryAdapter mAdapter;
    private View mHeader;
    /**
     * Pixels of the header scrolled out of view, kept in 0..mToolbarHeight by clipToolbarOffset;
     * the header is translated by its negative value.
     */
    private int mToolbarOffset = 0;
    private boolean mIsToolbarVisible = true;
    private LinearLayoutManager mLayoutManager;
    private ImageButton ibDaysPrev, ibDaysNext;
    private Button btReload;
    private EditText etDays;
    private ImageButton ibPagePrev, ibPageNext;
    private TextView tvPage;
    /**
     * Moves the header along with the list while scrolling and snaps it fully in or out whenever
     * the scroll state changes. onCreate attaches it only on API 14 and above.
     */
    RecyclerViewListener mOnScrollListener = new RecyclerViewListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The offset changes only while there is room in the scroll direction: downward
            // scrolls (positive dy) grow it towards the toolbar height and upward scrolls shrink
            // it towards zero. Example: height 56, offset 50 and dy 20 give 70, which
            // clipToolbarOffset cuts back to 56.
            if ((mToolbarOffset < mToolbarHeight && dy > 0) || (mToolbarOffset > 0 && dy < 0)) {
                mToolbarOffset += dy;
            }
            clipToolbarOffset();
            ViewHelper.setTranslationY(mHeader, -mToolbarOffset);

        }

        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            super.onScrollStateChanged(rv, newState);
            // Near the top of the list the header is always brought back. Otherwise a visible
            // header hides once more than 10 px of it is scrolled off. A hidden header returns
            // when mToolbarHeight minus the offset exceeds 70; for example, height 168 and offset
            // 90 leave 78, so it shows.
            if (getCurrScrollY() < mToolbarHeight) {
                showToolbar();
            } else if (mIsToolbarVisible) {
                if (mToolbarOffset > 10) {
                    hideToolbar();
                } else {
                    showToolbar();
                }
            } else {
                if (mToolbarHeight - mToolbarOffset > 70) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }

        }

    };
    /**
     * Steps the day back by one. The typed text is parsed and passed through setGrowthDay first,
     * so edits made in the field count. If parsing fails, the error is logged and the previous
     * mDaysForQuery is used. The result is kept at 1 or more, written back through getGrowthDay,
     * and the page resets to 1. No query starts until reload.
     */
    private View.OnClickListener onDaysPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.sendGAEvent(getApplication(), "GrowthShared", "Click Button", "Prev Day");
            try {
                mDaysForQuery = SettingsUtil.getInstance().setGrowthDay(
                                Integer.parseInt(GrowthShared.this.etDays.getText().toString()));
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.toString());
            }

            mDaysForQuery--;
            if (mDaysForQuery <= 0) mDaysForQuery = 1;
            GrowthShared.this.etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDaysForQuery)));
            pageNum = 1;
            tvPage.setText("1");
        }
    };
    /**
     * A long press steps back 20 days with the same parsing and clamping; for example, 15 becomes
     * -5 and then 1. Returning true consumes the long press, so the short-click handler does not
     * also run.
     */
    private View.OnLongClickListener onDaysPrevLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Util.sendGAEvent(getApplication(), "GrowthShared", "Click Button", "Prev Day More");
            try {
                mDaysForQuery = SettingsUtil.getInstance()
                        .setGrowthDay(Integer.parseInt(GrowthShared.this.etDays.getText().toString()));
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.toString());
            }

            mDaysForQuery -= 20;
            if (mDaysForQuery <= 0) mDaysForQuery = 1;
            GrowthShared.this.etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDaysForQuery)));
            pageNum = 1;
            tvPage.setText("1");
            return true;
        }
    };
    /**
     * Steps forward one day, capped at DAYS_MAX_TO_SEARCH; parsing, write-back and the page reset
     * match onDaysPrev.
     */
    private View.OnClickListener onDaysNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.sendGAEvent(getApplication(), "GrowthShared", "Click Button", "Next Day");
            try {
                mDaysForQuery = SettingsUtil.getInstance().setGrowthDay(
                                Integer.parseInt(GrowthShared.this.etDays.getText().toString()));
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.toString());
            }

            mDaysForQuery++;
            if (mDaysForQuery > DAYS_MAX_TO_SEARCH) mDaysForQuery = DAYS_MAX_TO_SEARCH;
            GrowthShared.this.etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDaysForQuery)));
            pageNum = 1;
            tvPage.setText("1");
        }
    };
    /**
     * A long press adds 20 days under the same cap; for example, 1990 gives 2010, which is stored
     * as 2000.
     */
    private View.OnLongClickListener onDaysNextLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Util.sendGAEvent(getApplication(), "GrowthShared", "Click Button", "Next Day More");
            try {
                mDaysForQuery = SettingsUtil.getInstance()
                        .setGrowthDay(Integer.parseInt(GrowthShared.this.etDays.getText().toString()));
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.toString());
            }

            mDaysForQuery += 20;
            if (mDaysForQuery > DAYS_MAX_TO_SEARCH) mDaysForQuery = DAYS_MAX_TO_SEARCH;
            GrowthShared.this.etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDaysForQuery)));
            pageNum = 1;
            tvPage.setText("1");
            return true;
        }
    };
    /**
     * Moving below page 1 does not wrap. The page stays at 1 and the day steps back one instead,
     * clamped at 1 as in onDaysPrev. Writing etDays also fires the text watcher, which sets the
     * page to 1 again.
     */
    private View.OnClickListener onPagePrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.sendGAEvent(getApplication(), "GrowthShared", "Click Button", "Prev Page");
            pageNum--;
            if (pageNum <= 0) {
                pageNum = 1;
                try {
                    mDaysForQuery = SettingsUtil.getInstance().setGrowthDay(
                                    Integer.parseInt(GrowthShared.this.etDays.getText().toString()));
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.toString());
                }

                mDaysForQuery--;
                if (mDaysForQuery <= 0) mDaysForQuery = 1;
                GrowthShared.this.etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDaysForQuery)));
            }
            tvPage.setText(String.valueOf(pageNum));


        }
    };
    /**
     * Jumps straight to page 1 without changing the day; the query runs only on reload.
     */
    private View.OnLongClickListener onPagePrevLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Util.sendGAEvent(getApplication(), "GrowthShared", "Click Button", "Prev Page More");
            pageNum = 1;
            tvPage.setText("1");
            return true;
        }
    };
    /**
     * Advances the page, capped at 20. Only the label changes here; reload reads it back through
     * updateParamsFromUI.
     */
    private View.OnClickListener onPageNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.sendGAEvent(getApplication(), "GrowthShared", "Click Button", "Next Page");
            pageNum++;
            if (pageNum > 20) {
                pageNum = 20;
            }
            tvPage.setText(String.valueOf(pageNum));
        }
    };
    /**
     * Only records the event. Returning true swallows the long press, so the page does not advance
     * either.
     */
    private View.OnLongClickListener onPageNextLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Util.sendGAEvent(getApplication(), "GrowthShared", "Click Button", "Next Page More");
            return true;
        }
    };
    private View.OnClickListener onBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * The event is sent even when reload skips a rapid repeat click.
     */
    private View.OnClickListener onReload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reload();
            Util.sendGAEvent(getApplication(), "GrowthShared", "Click Button", "Reload");
        }
    };
    /**
     * When true, queries ask for recent diaries of any age (targetDays -1) instead of the chosen
     * day. The menu toggles it and reverts it when reload refuses to run.
     */
    private boolean mSeeRecentAll;
    /**
     * elapsedRealtime of the last accepted reload, used for the one-second debounce.
     */
    private long mLastClickTime = 0;
    /**
     * Optional texts that the header and footer show only when they are non-null.
     */
    private String mHeaderMsg;
    private String mFooterMsg;
    /**
     * Per-sex averages and sample counts for the footer. onPreExecute resets them to zero and
     * calculateAvg fills them. When all four counts are zero, the averages block is hidden.
     */
    private float mAvgHeightForBoy;
    private float mAvgHeightForGirl;
    private float mAvgWeightForBoy;
    private float mAvgWeightForGirl;
    private int mCountOfBoyHeight;
    private int mCountOfGirlHeight;
    private int mCountOfBoyWeight;
    private int mCountOfGirlWeight;
    /**
     * Routes clicks from list rows. position is the row's index in the adapter's data list, not
     * its RecyclerView position, so it goes straight to getItemAt.
     */
    GrowthDiaryItemClickListener mGrowthDiaryClickListener = new GrowthDiaryItemClickListener() {
        @Override
        public void itemClick(final int position, View view, String action) {
            // The action strings map to codes 0 to 3. Likes and comments (2 and 3) reach the
            // default branch and do nothing, as does an unknown string, which keeps -1.
            int actionCode = -1;
            switch (action) {
                case GrowthDiaryItemClickListener.ITEM_ACTION_LINK:
                    actionCode = 0;
                    break;
                case GrowthDiaryItemClickListener.ITEM_ACTION_MENU:
                    actionCode = 1;
                    break;
                case GrowthDiaryItemClickListener.ITEM_ACTION_LIKES:
                    actionCode = 2;
                    break;
                case GrowthDiaryItemClickListener.ITEM_ACTION_COMMENTS:
                    actionCode = 3;
                    break;
            }
            switch (actionCode) {
                case 0:
                    // Increments a counter on each detail open, kept under this key in
                    // evvolin_pref.
                    long lastShowTipMsgTime = getSharedPreferences("evvolin_pref", 0)
                            .getLong(PREF_KEY_COUNT_LINK_CLICK, 0);
                    getSharedPreferences("evvolin_pref", 0).edit()
                            .putLong(PREF_KEY_COUNT_LINK_CLICK, lastShowTipMsgTime + 1).apply();
                    startDetailActivity(GrowthShared.this.mAdapter.getItemAt(position));
                    break;
                case 1:
                    // In trace modes the menu is refused with a toast. Rows built in those modes
                    // have no server id to report, and the popup created above is never shown.
                    PopupMenu popup = new PopupMenu(GrowthShared.this, view);
                    if (mLastViewMode != VIEW_MODE_SEE_ALL) {
                        Util.showToast(GrowthShared.this, "No available action!");
                        return;
                    }
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.growth_shared_item_popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                // Traces by device id when the row has one, otherwise by baby oid.
                                // Name and sex are passed along because the trace data carries
                                // neither.
                                case R.id.GrowthDiaryItemTraceByDevice:
                                    Util.sendGAEvent(getApplication(), "GrowthShared", "Click Item Menu", "TraceByDeviceId");
                                    String name = GrowthShared.this.mAdapter.getItemAt(position).getName();
                                    String sex = GrowthShared.this.mAdapter.getItemAt(position).getSex();
                                    if (GrowthShared.this.mAdapter.getItemAt(position).getDevice_id() != null) {
                                        seeGrowthTraceByDeviceID(
                                                GrowthShared.this.mAdapter.getItemAt(position).getDevice_id(), name,
                                                sex);
                                    } else {
                                        seeGrowthTraceByBabyId(
                                                GrowthShared.this.mAdapter.getItemAt(position).getBaby_oid(), name,
                                                sex);

                                    }
                                    break;
                                // Reports the diary by its server id with the type diary.
                                case R.id.ReportGrowthDiary:
                                    String object_id = GrowthShared.this.mAdapter.getItemAt(position).get_id();
                                    Util.showReportDialog(GrowthShared.this, object_id, "diary");
                                    break;
                            }

                            return true;
                        }
                    });
                    popup.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the list and the header, wires the controls, then picks the start day and runs the
     * first see-all query. SettingsUtil must be initialised before any getInstance call, both
     * below and in the listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.growth_shared);
        setAdsContainer(R.id.ads);

        SettingsUtil.initializeInstance(this);
        mHeightUnitInSettingForUI = UnitUtils.getLengthUnit(getApplicationContext());
        mWeightUnitInSettingForUI = UnitUtils.getWeightUnit(getApplicationContext());
        mHeadSizeUnitInSettingForUI = UnitUtils.getLengthUnit(getApplicationContext());

        mRecyclerView = (RecyclerView) findViewById(R.id.svGrowthData);
        // The second LinearLayoutManager below replaces this one; mLayoutManager is the one that
        // fitScrollToToolbar scrolls.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(GrowthShared.this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new GrowthDiaryAdapter(null);
        mAdapter.setGrowthDiaryClickListener(mGrowthDiaryClickListener);
        mRecyclerView.setAdapter(mAdapter);
        if (Build.VERSION.SDK_INT >= 14) {
            mRecyclerView.setOnScrollListener(mOnScrollListener);
        }

        mHeader = findViewById(R.id.growth_share_header);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The toolbar height comes from the theme's actionBarSize, in pixels. getDimension returns
        // 0 when the attribute is missing, and with a height of 0 the scroll listener never moves
        // the header.
        TypedArray styledAttributes
                 = getTheme().obtainStyledAttributes(new int[] {R.attr.actionBarSize});
        mToolbarHeight    = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        ibDaysPrev = (ImageButton) findViewById(R.id.ibDaysPrev);
        etDays = (EditText) findViewById(R.id.etDays);
        ibDaysNext = (ImageButton) findViewById(R.id.ibDaysNext);
        ibPagePrev = (ImageButton) findViewById(R.id.ibPagePrev);
        tvPage = (TextView) findViewById(R.id.tvPage);
        ibPageNext = (ImageButton) findViewById(R.id.ibPageNext);
        btReload = (Button) findViewById(R.id.btReload);

        // On API 21 and above the arrow buttons get borderless ripple backgrounds and the
        // back_cover view is removed.
        if( Build.VERSION.SDK_INT >= 21 ){
            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
            int backgroundResource = outValue.resourceId;
            ibDaysPrev.setBackgroundResource(backgroundResource);
            ibDaysNext.setBackgroundResource(backgroundResource);
            ibPagePrev.setBackgroundResource(backgroundResource);
            ibPageNext.setBackgroundResource(backgroundResource);
            findViewById(R.id.back_cover).setVisibility(View.GONE);
        }

        ibDaysPrev.setOnClickListener(onDaysPrev);
        ibDaysPrev.setOnLongClickListener(onDaysPrevLong);
        ibDaysNext.setOnClickListener(onDaysNext);
        ibDaysNext.setOnLongClickListener(onDaysNextLong);
        ibPagePrev.setOnClickListener(onPagePrev);
        ibPagePrev.setOnLongClickListener(onPagePrevLong);
        ibPageNext.setOnClickListener(onPageNext);
        ibPageNext.setOnLongClickListener(onPageNextLong);
        btReload.setOnClickListener(onReload);

        // Any change to the days text, whether typed or set by the buttons, resets the page to 1.
        etDays.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                pageNum = 1;
                tvPage.setText("1");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                s.toString();
            }

        });

        deviceId = Util.getDeviceUUID(getApplicationContext());
        // Start day: the days extra if it is given, otherwise the days since the saved birthday,
        // otherwise 1. Example: with no extra and a birthday 2500 days ago, the value is 2500, cut
        // to 2000 with a warning toast; with no extra and no birthday, -1 ends as 1.
        mDaysForQuery = getIntent().getIntExtra("days", -1);
        if (mDaysForQuery < 0) {
            if (BackendUtil.isBirthdaySet()) mDaysForQuery = (int) EvvoLinUtils.getDaysBetween(
                            BackendUtil.getBirthdayCalendar().getTimeInMillis(),System.currentTimeMillis());
        }
        if (mDaysForQuery > DAYS_MAX_TO_SEARCH) {
            mDaysForQuery = DAYS_MAX_TO_SEARCH;
            Toast.makeText(getApplicationContext(),
                    getString(R.string.warning_about_max_n_searchable_day, DAYS_MAX_TO_SEARCH),
                    Toast.LENGTH_LONG).show();
        } else if (mDaysForQuery <= 0) {
            mDaysForQuery = 1;
        }


        daysOfToday = mDaysForQuery;
        // The field shows what getGrowthDay gives for mDaysForQuery; the buttons and
        // updateParamsFromUI pass the field through setGrowthDay on the way back.
        etDays.setText(String.valueOf(SettingsUtil.getInstance().getGrowthDay(mDaysForQuery)));
        tvPage.setText("1");

        mSeeRecentAll = false;
        updatePanelTitleUi(mSeeRecentAll);

        // The first query runs at once in see-all mode; arg stays null because only the trace
        // modes use it.
        QueryConfig configForQuery = new QueryConfig();
        configForQuery.days = mDaysForQuery;
        configForQuery.pageNum = pageNum;
        configForQuery.viewMode = VIEW_MODE_SEE_ALL;
        configForQuery.arg = null;
        new PublicDiaryTask().execute(configForQuery);
    }

    /**
     * Shows exactly one of the two header panels: the recent panel when visibleRecent is true, the
     * age panel otherwise.
     */
    private void updatePanelTitleUi(boolean visibleRecent) {
        final View recent = findViewById(R.id.lyHeaderForSeeRecentDiary);
        final View age = findViewById(R.id.lyHeaderForSeeAgeDiary);
        if (visibleRecent) {
            recent.setVisibility(View.VISIBLE);
            age.setVisibility(View.GONE);
        } else {
            recent.setVisibility(View.GONE);
            age.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the offset within 0..mToolbarHeight after each scroll delta has been added.
     */
    private void clipToolbarOffset() {
        if (mToolbarOffset > mToolbarHeight) {
            mToolbarOffset = mToolbarHeight;
        } else if (mToolbarOffset < 0) {
            mToolbarOffset = 0;
        }
    }

    /**
     * Animates the header back to translation 0 only when part of it is hidden. Any running header
     * animation is cancelled first so two animations do not fight. The visible flag is set even
     * when no animation is needed.
     */
    private void showToolbar() {
        if (mToolbarOffset > 0) {
            ViewPropertyAnimator.animate(mHeader).cancel();
            ViewPropertyAnimator.animate(mHeader).translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .start();
            mToolbarOffset = 0;
        }
        mIsToolbarVisible = true;
    }

    /**
     * Mirror of showToolbar: slides the header up by its full height and records the offset as
     * fully hidden.
     */
    private void hideToolbar() {
        if (mToolbarOffset < mToolbarHeight) {
            ViewPropertyAnimator.animate(mHeader).cancel();
            ViewPropertyAnimator.animate(mHeader).translationY(-mToolbarHeight)
                    .setInterpolator(new AccelerateInterpolator(2))
                    .start();
            mToolbarOffset = mToolbarHeight;
        }

        mIsToolbarVisible = false;
    }

    /**
     * When the header is hidden, scrolls to the first row shifted up by the toolbar height, so the
     * top of the new list lines up with the hidden header.
     */
    private void fitScrollToToolbar() {
        if (Build.VERSION.SDK_INT >= 14) {
            if (!mIsToolbarVisible) {
                mLayoutManager.scrollToPositionWithOffset(0, -mToolbarHeight);
            }
        }
    }

    /**
     * Computes an adaptive delay in milliseconds from how soon this call follows the previous one,
     * stores it with the call time in PREF, and returns it. A call within 5 s adds 3000, within 15
     * s adds 1000, after more than 5 min subtracts 3500, and otherwise subtracts 700. After more
     * than 4 h it resets to 1000, and it never drops below 1000. Example: a stored 1000 and a call
     * 3 s later give 4000; a call 60 s after that gives 3300.
     */
    public long getDelay() {
        long last = System.currentTimeMillis();
        long delay = DEFAULT_DELAY;
        SharedPreferences prefs = getSharedPreferences(PREF, 0);
        SharedPreferences.Editor e = prefs.edit();
        long lastSyncTime = prefs.getLong("last_sync_time", 0);
        long adaptiveDelay = prefs.getLong("adaptive_delay", DEFAULT_DELAY);
        long diff = last - lastSyncTime;
        long DELTA1 = 3000L;
        long DELTA2 = 1000L;
        long DELTA3 = 700L;
        long DELTA4 = 3500L;
        // Four hours in seconds; it is multiplied by 1000 below for comparison with the
        // millisecond diff.
        long DELTA_REFRESH_TIME = 4 * 60 * 60L;
        long MIN_DELAY = 1000L;
        // On the first call lastSyncTime is 0, so diff exceeds four hours and the result is
        // DEFAULT_DELAY.
        if (diff < 5L * 1000) {
            delay = adaptiveDelay + DELTA1;
        } else if (diff < 15 * 1000) {
            delay = adaptiveDelay + DELTA2;
        } else if (diff > 5 * 60L * 1000) {
            delay = adaptiveDelay - DELTA4;
        } else {
            delay = adaptiveDelay - DELTA3;
        }
        if (diff > DELTA_REFRESH_TIME * 1000) {
            delay = DEFAULT_DELAY;
        }
        if (delay < MIN_DELAY) {
            delay = MIN_DELAY;
        }
        e.putLong("last_sync_time", last);
        e.putLong("adaptive_delay", delay);
        e.apply();
        return delay;
    }

    /**
     * Reads the day and page back from the UI before a query. An unparsable days field falls back
     * to setGrowthDay(0) and the field shows 0; an unparsable page becomes 1. The text fixes go
     * through runOnUiThread, which runs them at once when called on the UI thread.
     */
    public void updateParamsFromUI() {
        try {
            mDaysForQuery = SettingsUtil.getInstance().setGrowthDay(
                            Integer.parseInt(GrowthShared.this.etDays.getText().toString()));
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.toString());
            mDaysForQuery = SettingsUtil.getInstance().setGrowthDay(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GrowthShared.this.etDays.setText("0");
                }
            });

        }

        try {
            pageNum = Integer.parseInt(tvPage.getText().toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.toString());
            pageNum = 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GrowthShared.this.tvPage.setText("1");
                }
            });
        }
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mToolbar.setTitle(getString(R.string.public_diaries));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Dismisses the dialog of a running task when the activity pauses; onPostExecute dismisses
        // it again when the task ends.
        if (mProgressDialogForDownloading != null) {
            mProgressDialogForDownloading.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.growth_shared_menu, menu);
        return res;
    }

    /**
     * Runs after invalidateOptionsMenu. The menu item offers the mode that is not active, and the
     * header panel follows mSeeRecentAll.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mSeeRecentAll) {
            menu.findItem(R.id.ID_SEE_RECENT).setTitle(R.string.see_age_diaries);
        } else {
            menu.findItem(R.id.ID_SEE_RECENT).setTitle(R.string.see_recent_diaries);
        }
        updatePanelTitleUi(mSeeRecentAll);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        switch (item.getItemId()) {
            // Flips the mode and reloads from page 1. If reload skips a rapid repeat, the flag is
            // flipped back so it still matches the data on screen, and the menu title stays
            // unchanged.
            case R.id.ID_SEE_RECENT:
                mSeeRecentAll = !mSeeRecentAll;
                pageNum = 1;
                tvPage.setText("1");
                boolean b = reload();
                if (b) {
                    invalidateOptionsMenu();
                    Util.sendGAEvent(getApplication(), "GrowthShared", "Click Menu",
                            mSeeRecentAll ? "RecentAll" : "TargetAge");
                } else {
                    mSeeRecentAll = !mSeeRecentAll;
                }
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    /**
     * Runs a trace query by device id, using the current day and page read from the UI. The view
     * mode is set before the task starts, so binding already sees it. The task sends neither the
     * day nor the page in this mode.
     */
    private void seeGrowthTraceByDeviceID(String arg, final String name, final String sex) {
        updateParamsFromUI();
        QueryConfig configForQuery = new QueryConfig();
        configForQuery.days = mDaysForQuery;
        configForQuery.pageNum = pageNum;
        configForQuery.viewMode = VIEW_MODE_SEE_BY_DEVICE_ID;
        mLastViewMode = VIEW_MODE_SEE_BY_DEVICE_ID;
        configForQuery.arg = arg;
        configForQuery.name = name;
        configForQuery.sex = sex;
        new PublicDiaryTask().execute(configForQuery);
    }

    /**
     * Same as seeGrowthTraceByDeviceID, except that the task sends arg as the baby oid.
     */
    private void seeGrowthTraceByBabyId(String arg, final String name, final String sex) {
        updateParamsFromUI();
        QueryConfig configForQuery = new QueryConfig();
        configForQuery.days = mDaysForQuery;
        configForQuery.pageNum = pageNum;
        configForQuery.viewMode = VIEW_MODE_SEE_BY_BABY_ID;
        mLastViewMode = VIEW_MODE_SEE_BY_BABY_ID;
        configForQuery.arg = arg;
        configForQuery.name = name;
        configForQuery.sex = sex;
        new PublicDiaryTask().execute(configForQuery);
    }

    /**
     * Runs a see-all query unless the previous accepted call was under one second ago, and returns
     * whether it ran. Example: after a call accepted at 5000 ms, a click at 5600 ms returns false
     * and one at 6100 ms runs. A run also hides the keyboard and leaves trace mode.
     */
    private boolean reload() {
        boolean fire = false;
        long curClick = SystemClock.elapsedRealtime();
        if (curClick - mLastClickTime < 1000) {
            Log.w(TAG, "skip because of rapid duplicated click");
        } else {
            fire = true;
        }
        if (fire) {
            mLastClickTime = SystemClock.elapsedRealtime();
            updateParamsFromUI();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etDays.getWindowToken(), 0);
            QueryConfig configForQuery = new QueryConfig();
            configForQuery.days = mDaysForQuery;
            configForQuery.pageNum = pageNum;
            configForQuery.viewMode = VIEW_MODE_SEE_ALL;
            mLastViewMode = VIEW_MODE_SEE_ALL;
            configForQuery.arg = null;
            new PublicDiaryTask().execute(configForQuery);
        }
        return fire;
    }

    private void startDetailActivity(GrowthDiary gd) {
        Intent i = new Intent(this, GrowthSharedDetail.class);
        i.putExtra("GrowthDiary", gd);
        startActivity(i);
    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.public_diaries;
    }

    /**
     * Callback from row views; action is one of the four constants below.
     */
    public interface GrowthDiaryItemClickListener {
        public final static String ITEM_ACTION_LINK = "ClickLink";
        public final static String ITEM_ACTION_MENU = "ClickMenu";
        public final static String ITEM_ACTION_LIKES = "ClickLikes";
        public final static String ITEM_ACTION_COMMENTS = "ClickComments";

        public void itemClick(int position, View v, String action);
    }

    /**
     * Input for PublicDiaryTask. days and pageNum serve see-all queries, viewMode picks the
     * request, arg is the device id or baby oid in trace modes, and name and sex are copied onto
     * every traced row.
     */
    public static class QueryConfig {
        public int days;
        public int pageNum;
        public int viewMode;
        public String arg;
        public String name;
        public String sex;

        public QueryConfig() {

        }
    }

    /**
     * Holds the current page of GrowthDiary rows and lays them out as a header at position 0, rows
     * at 1..n and a footer at n+1. addData replaces the data as a whole, and the activity calls
     * notifyDataSetChanged afterwards.
     */
    public class GrowthDiaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_FOOTER = 1;
        private final int VIEW_TYPE_HEADER = 2;
        /**
         * Row data indexed from 0; the adapter position of a row is its index plus one.
         */
        private ArrayList<GrowthDiary> mDataSet;
        private GrowthDiaryItemClickListener mGrowthDiaryItemClickListener;

        /**
         * Copies the given list, or starts empty when it is null.
         */
        public GrowthDiaryAdapter(List<GrowthDiary> dataSet) {
            super();
            if (dataSet != null) {
                mDataSet = new ArrayList<GrowthDiary>(dataSet);
            } else {
                mDataSet = new ArrayList<GrowthDiary>();
            }
        }

        public void setGrowthDiaryClickListener(GrowthDiaryItemClickListener listener) {
            mGrowthDiaryItemClickListener = listener;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder vh = null;
            if (viewType == VIEW_TYPE_ITEM) {
                // Create a new view
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_growth_diary_info, viewGroup, false);
                vh = new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_FOOTER) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.growth_diary_shared_list_footer, viewGroup, false);
                vh = new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.growth_diary_shared_list_header, viewGroup, false);
                vh = new HeaderViewHolder(view);
            }
            return vh;
        }

        // Replace the contents of a view
        // (invoked by the layout manager)
        // Item positions are offset by one because of the header row.
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ItemViewHolder) {
                final ItemViewHolder viewHolder = (ItemViewHolder) holder;
                // With an empty list there are no item positions (the count is 2), so this guard
                // only matters in that case.
                if (mDataSet.size() > 0) {
                    final GrowthDiary gd = mDataSet.get(position - 1);
                    if (gd == null) {
                        Log.e(TAG, "growthDiary is null! mDataSet.size()=" + mDataSet.size()
                                + ", position=" + position);
                        return;
                    }
                    viewHolder.itemView.setTag(gd);

                    // The detail section shows only in see-all mode and only when the diary has
                    // text or an image. The menu button likewise shows only in see-all mode.
                    if (mLastViewMode == VIEW_MODE_SEE_ALL) {
                        if (!TextUtils.isEmpty(gd.getDesc()) || !TextUtils.isEmpty(gd
                                .getImage_url())) {
                            viewHolder.mGrowthDiaryDetailLayout.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.mGrowthDiaryDetailLayout.setVisibility(View.GONE);
                        }
                        viewHolder.mGrowthDiaryMenuButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.mGrowthDiaryDetailLayout.setVisibility(View.GONE);
                        viewHolder.mGrowthDiaryMenuButton.setVisibility(View.GONE);
                    }

                    viewHolder.mName.setText(gd.getName());
                    viewHolder.mDays.setText(getString(R.string.n_days,
                            SettingsUtil.getInstance().getGrowthDay(gd.getDays())));
                    viewHolder.mSex.setText("(" + gd.getSex() + ")");
                    viewHolder.mGrowthDiaryDate.setText(gd.getDate_str());

                    // Values are converted from the row's own unit with UnitUtils and labelled
                    // with the unit read from settings in onCreate. Values of 10 or more use the
                    // point_1 format resource and smaller ones use point_2; for example, 9.5 uses
                    // point_2.
                    float value = UnitUtils.convertLengthValue(gd.getHeight(), gd.getHeight_unit());
                    if (value >= 10.0f) {
                        viewHolder.mHeight.setText(GrowthShared.this.getString(
                                        R.string.format_float_value_d_point_1, value));
                    } else {
                        viewHolder.mHeight.setText(GrowthShared.this.getString(
                                        R.string.format_float_value_d_point_2, value));
                    }
                    viewHolder.mHeightUnit.setText(mHeightUnitInSettingForUI);
                    value = UnitUtils.convertWeightValue(gd.getWeight(), gd.getWeight_unit());
                    if (value >= 10.0f) {
                        viewHolder.mWeight.setText(GrowthShared.this.getString(
                                        R.string.format_float_value_d_point_1, value));
                    } else {
                        viewHolder.mWeight.setText(GrowthShared.this.getString(
                                        R.string.format_float_value_d_point_2, value));
                    }
                    viewHolder.mWeightUnit.setText(mWeightUnitInSettingForUI);

                    viewHolder.mGrowthDiaryDesc.setText(gd.getDesc());
                    viewHolder.mGrowthDiaryLikeCnt.setText(String.valueOf(gd.getLikes()));
                    viewHolder.mGrowthDiaryCommentCnt.setText(String.valueOf(gd.getComments_cnt()));

                    // The badge depends on the age of the updated time: under one day it is red,
                    // under seven days orange, otherwise hidden. See-all rows set the updated time
                    // to 0, so diff is the whole current time and their badge is hidden.
                    long diff = System.currentTimeMillis() - gd.getUpdated_time();
                    if (diff < 24*60*60*1000) {
                        viewHolder.mNew.setVisibility(View.VISIBLE);
                        viewHolder.mNew.setTextColor(getResources().getColor(R.color.md_red_500));
                    }
                    else if (diff < 7*24*60*60*1000) {
                        viewHolder.mNew.setVisibility(View.VISIBLE);
                        viewHolder.mNew.setTextColor(getResources().getColor(R.color.md_orange_500));
                    }
                    else {
                        viewHolder.mNew.setVisibility(View.GONE);
                    }
                    if (gd.getDate() == null) {
                        viewHolder.mGrowthDiaryDate.setVisibility(View.GONE);
                    } else {
                        viewHolder.mGrowthDiaryDate.setVisibility(View.VISIBLE);
                    }

                    // The raw values are checked before conversion. Only when both are under 0.1
                    // is the metric block hidden, so a row with one measure still shows it.
                    if (gd.getHeight() < 0.1f && gd.getWeight() < 0.1f) {
                        viewHolder.mGrowthDiaryMetricLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.mGrowthDiaryMetricLayout.setVisibility(View.VISIBLE);
                    }

                    // A single image uses image_url, which the task sets to the first image's URL;
                    // several images pass the whole array.
                    String[] images = gd.getImages();
                    if (images != null && images.length > 0) {
                        viewHolder.mImage.setVisibility(View.VISIBLE);
                        if (images.length == 1) {
                            viewHolder.mImage.init(gd.getImage_url());
                        } else {
                            viewHolder.mImage.init(images);
                        }
                    } else {
                        viewHolder.mImage.setVisibility(View.GONE);
                    }
                    // Click handlers report the row's data index through indexOf(gd) rather than
                    // its adapter position, which matches getItemAt in the listener.
                    viewHolder.mGrowthDiaryInfoLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (gd != null) {
								mGrowthDiaryItemClickListener.itemClick(mDataSet.indexOf
										(gd), v, GrowthDiaryItemClickListener.ITEM_ACTION_LINK);
							}
						}
					});

                    viewHolder.mGrowthDiaryMenuButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (gd != null) {
								mGrowthDiaryItemClickListener.itemClick(mDataSet.indexOf
										(gd), v, GrowthDiaryItemClickListener.ITEM_ACTION_MENU);
							}
                        }
                    });

                    viewHolder.mGrowthDiaryLikesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (gd != null) {
                                mGrowthDiaryItemClickListener.itemClick(mDataSet.indexOf
                                        (gd), v, GrowthDiaryItemClickListener.ITEM_ACTION_LIKES);
                            }
                        }
                    });

                    viewHolder.mGrowthDiaryCommentsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (gd != null) {
                                mGrowthDiaryItemClickListener.itemClick(mDataSet.indexOf
                                        (gd), v, GrowthDiaryItemClickListener.ITEM_ACTION_COMMENTS);
                            }
                        }
                    });
                }
            } else if (holder instanceof HeaderViewHolder) {
                // Page range title: the start is (pageNum - 1) * 30 + 1 and the end adds the item
                // count minus one. For example, page 2 with 30 items reads 31 to 60, and 12 items
                // on page 1 read 1 to 12. Trace modes leave the page part of the title empty.
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                final int numOfItems = mDataSet.size();
                final int pageTitleStartDay = (pageNum - 1) * ITEM_NUM_OF_A_PAGE + 1;
                final int pageTitleEndDay = pageTitleStartDay + numOfItems - 1;

                String pageTitle = "";
                if (mLastViewMode == VIEW_MODE_SEE_ALL) {
                    if (numOfItems > 0) {
                        pageTitle = GrowthShared.this.getString(
                                R.string.format_growth_shared_page_format_duration,
                                pageNum, pageTitleStartDay, pageTitleEndDay);
                    } else {
                        pageTitle = GrowthShared.this.getString(
                                R.string.format_growth_shared_page_format, pageNum);
                    }
                }
                headerViewHolder.tvTitleInHeader.setText(GrowthShared.this.getString(
                                R.string.format_growth_shared_header,
                                GrowthShared.this.getString(R.string.search_result), pageTitle));
                headerViewHolder.tvTitleInHeader.setVisibility(View.VISIBLE);
                if (mHeaderMsg != null) {
                    headerViewHolder.tvHeaderMsg.setText(mHeaderMsg);
                    headerViewHolder.tvHeaderMsg.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.tvHeaderMsg.setVisibility(View.GONE);
                }

            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

                if (mFooterMsg != null) {
                    footerViewHolder.tvFooterMsg.setText(mFooterMsg);
                    footerViewHolder.tvFooterMsg.setVisibility(View.VISIBLE);
                } else {
                    footerViewHolder.tvFooterMsg.setVisibility(View.GONE);
                }

                // The averages are hidden when no sample was counted, outside see-all mode, or in
                // recent mode, where the rows span many ages.
                if ((mCountOfBoyHeight <= 0) && (mCountOfBoyWeight <= 0) && (mCountOfGirlHeight <= 0) && (mCountOfGirlWeight <= 0) ||
                        (mLastViewMode != VIEW_MODE_SEE_ALL) || mSeeRecentAll) {
                    footerViewHolder.layoutAvgInfo.setVisibility(View.GONE);
                } else {
					footerViewHolder.layoutAvgInfo.setVisibility(View.VISIBLE);

                    // Gives the label, the value with two decimals, the unit, and the count text
                    // in parentheses.
                    final String format = "%1$s: %2$2.2f %3$s %4$s";

                    String avg = String.format(GrowthShared.this.getString(R.string.n_each), String.valueOf(mCountOfBoyHeight));
                    String msg = String.format(format, GrowthShared.this.getString(R.string
                                    .height), mAvgHeightForBoy, mHeightUnitInSettingForUI,
                            "(" + avg + ")");
                    footerViewHolder.tvAvgHeightForBoy.setText(msg);
                    avg = String.format(GrowthShared.this.getString(R.string.n_each), String.valueOf(mCountOfBoyWeight));
                    msg = String.format(format, GrowthShared.this.getString(R.string.weight), mAvgWeightForBoy, mWeightUnitInSettingForUI, "(" + avg + ")");
                    footerViewHolder.tvAvgWeightForBoy.setText(msg);

                    avg = String.format(GrowthShared.this.getString(R.string.n_each), String.valueOf(mCountOfGirlHeight));
                    msg = String.format(format, GrowthShared.this.getString(R.string.height), mAvgHeightForGirl, mHeightUnitInSettingForUI, "(" + avg + ")");
                    footerViewHolder.tvAvgHeightForGirl.setText(msg);
                    avg = String.format(GrowthShared.this.getString(R.string.n_each), String.valueOf(mCountOfGirlWeight));
                    msg = String.format(format, GrowthShared.this.getString(R.string.weight), mAvgWeightForGirl, mWeightUnitInSettingForUI, "(" + avg + ")");
                    footerViewHolder.tvAvgWeightForGirl.setText(msg);
                }
            }
        }

        /**
         * Returns the row at a data index, or null for an index at or past the end.
         */
        public GrowthDiary getItemAt(int position) {
            if (position < mDataSet.size()) {
                return mDataSet.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            // Two extra slots for the header and footer. For example, 3 rows give 5 positions with
            // the footer at 4, and an empty list still shows both.
            return mDataSet.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            } else if (position == mDataSet.size() + 1) {
                return VIEW_TYPE_FOOTER;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        /**
         * Fills the footer fields with per-sex averages of height and weight; slot 0 is boy and
         * slot 1 is girl. Only rows whose day is under mDaysForQuery + 15 count, and only heights
         * in (7, 140) and weights in (1.5, 50) after conversion. Example: boy heights of 70, 72
         * and 150 give a count of 2 and an average of 71.
         */
        private void calculateAvg(List<GrowthDiary> dataSet) {
            int[] count_of_height = {0, 0};
            int[] count_of_weight = {0, 0};
            float[] sum_of_height = {0, 0};
            float[] sum_of_weight = {0, 0};
            float[] avg_of_height = {0, 0};
            float[] avg_of_weight = {0, 0};
            for (GrowthDiary g : dataSet) {
                int days = g.getDays();
                float height = g.getHeight();
                float weight = g.getWeight();
                float headSize = g.getHead_size();
                String heightUnit = g.getHeight_unit();
                String weightUnit = g.getWeight_unit();
                String headSizeUnit = g.getHead_size_unit();
                String sex = g.getSex();

                float converedHeightValue = UnitUtils.convertLengthValue(height, heightUnit);
                float converedWeight = UnitUtils.convertWeightValue(weight, weightUnit);
                UnitUtils.convertLengthValue(headSize, headSizeUnit);

                int index = -1;
                // Only exact matches of the boy and girl texts the fetch set are counted. Index 0
                // feeds the boy fields and index 1 the girl fields, and any other value, including
                // the unknown-sex text, is skipped. sex must be non-null here.
                if (sex.equals(getString(R.string.boy))) {
                    index = 0;
                } else if (sex.equals(getString(R.string.girl))) {
                    index = 1;
                }

                // For example, with mDaysForQuery at 100, a row at day 110 counts and one at day
                // 120 does not; rows below the query day always pass this check.
                if ((days - mDaysForQuery) < 15) {
                    if ((index == 1) || (index == 0)) {
                        if (converedHeightValue > 7.0f && converedHeightValue < 140.0f) {
                            count_of_height[index]++;
                            sum_of_height[index] += converedHeightValue;
                            // Recomputed after each sample, so after the loop it equals sum /
                            // count; a slot with no samples stays 0.
                            avg_of_height[index] = sum_of_height[index] / count_of_height[index];
                        }
                        if (converedWeight > 1.5f &&
                            converedWeight < 50.0f) {
                            count_of_weight[index]++;
                            sum_of_weight[index] += converedWeight;
                            avg_of_weight[index] = sum_of_weight[index] / count_of_weight[index];
                        }
                    }
                }
            }

            mAvgHeightForBoy = avg_of_height[0];
            mAvgWeightForBoy = avg_of_weight[0];
            mCountOfBoyHeight = count_of_height[0];
            mCountOfBoyWeight = count_of_weight[0];
            mAvgHeightForGirl = avg_of_height[1];
            mAvgWeightForGirl = avg_of_weight[1];
            mCountOfGirlHeight = count_of_height[1];
            mCountOfGirlWeight = count_of_weight[1];
        }

        /**
         * Empties the rows; the caller must notify the adapter afterwards.
         */
        public void clearData() {
            mDataSet.clear();
        }

        public void addData(List<GrowthDiary> dataSet) {
            addData(dataSet, true);
        }

        /**
         * Null or empty input returns at once and leaves the current rows and averages alone.
         * Otherwise the list is replaced, not appended to. Averages are recomputed only when
         * aggregateMode is true; otherwise they keep the zeros set in onPreExecute.
         */
        public void addData(List<GrowthDiary> dataSet, boolean aggregateMode) {
            if (dataSet == null || dataSet.size() == 0) {
                return;
            }

            // we only have a single page
            mDataSet.clear();
            mDataSet.addAll(dataSet);

            // Calculate average
            if (aggregateMode) calculateAvg(dataSet);
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public TextView tvTitleInHeader;
            public TextView tvHeaderMsg;

            public HeaderViewHolder(View v) {
                super(v);
                tvHeaderMsg = (TextView) v.findViewById(R.id.tvHeaderMsg);
                tvTitleInHeader = (TextView) v.findViewById(R.id.tvTitleInHeader);

                itemView.getHeight();
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {
            public TextView tvFooterMsg;
            public ViewGroup layoutAvgInfo;
            public TextView tvAvgHeightForBoy;
            public TextView tvAvgWeightForBoy;
            public TextView tvAvgHeightForGirl;
            public TextView tvAvgWeightForGirl;

            public FooterViewHolder(View v) {
                super(v);
                layoutAvgInfo = (ViewGroup) v.findViewById(R.id.layoutAvgInfo);
                tvAvgHeightForBoy = (TextView) v.findViewById(R.id.tvAvgHeightForBoy);
                tvAvgWeightForBoy = (TextView) v.findViewById(R.id.tvAvgWeightForBoy);
                tvAvgHeightForGirl = (TextView) v.findViewById(R.id.tvAvgHeightForGirl);
                tvAvgWeightForGirl = (TextView) v.findViewById(R.id.tvAvgWeightForGirl);
                tvFooterMsg = (TextView) v.findViewById(R.id.tvFooterMsg);
            }
        }

        /**
         * Finds every row view once, so onBindViewHolder can fill them on each rebind without
         * searching again.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView mName;
            public TextView mDays;
            public TextView mSex;
            public TextView mNew;
            public TextView mHeight;
            public TextView mHeightUnit;
            public TextView mWeight;
            public TextView mWeightUnit;
            public ImageContainerView mImage;
            public MoreTextView mGrowthDiaryDesc;
            public ViewGroup mGrowthDiaryInfoLayout;
            public ViewGroup mGrowthDiaryMetricLayout;
            public ViewGroup mGrowthDiaryDetailLayout;
            public TextView mGrowthDiaryDate;
            public ImageButton mGrowthDiaryMenuButton;
            public ImageButton mGrowthDiaryLikesButton;
            public TextView mGrowthDiaryLikeCnt;
            public ImageButton mGrowthDiaryCommentsButton;
            public TextView mGrowthDiaryCommentCnt;
            public ItemViewHolder(View v) {
                super(v);
                mGrowthDiaryInfoLayout = (ViewGroup) v.findViewById(R.id.growth_diary_info_layout);
                mGrowthDiaryMetricLayout = (ViewGroup) v.findViewById(R.id.growth_diary_metric);
                mGrowthDiaryDetailLayout = (ViewGroup) v.findViewById(R.id
						.growth_diary_detail_layout);
                mGrowthDiaryMenuButton = (ImageButton) v.findViewById(R.id.ibGrowthItemMenu);
                mGrowthDiaryLikesButton = (ImageButton) v.findViewById(R.id.thumb_up_button);
                mGrowthDiaryCommentsButton = (ImageButton) v.findViewById(R.id.comment_button);

                mImage = (ImageContainerView) v.findViewById(R.id.growth_diary_image);
                mName = (TextView) v.findViewById(R.id.growth_diary_name);
                mDays = (TextView) v.findViewById(R.id.growth_diary_days);
                mSex = (TextView) v.findViewById(R.id.growth_diary_sex);
                mNew = (TextView) v.findViewById(R.id.growth_diary_new);

                mGrowthDiaryDesc = (MoreTextView) v.findViewById(R.id.growth_diary_desc);
                mGrowthDiaryDate = (TextView) v.findViewById(R.id.growth_diary_date);
                mHeight = (TextView) v.findViewById(R.id.growth_diary_height);
                mHeightUnit = (TextView) v.findViewById(R.id.growth_diary_height_unit);
                mWeight = (TextView) v.findViewById(R.id.growth_diary_weight);
                mWeightUnit = (TextView) v.findViewById(R.id.growth_diary_weight_unit);
                mGrowthDiaryLikeCnt = (TextView) v.findViewById(R.id.growth_diary_like_cnt);
                mGrowthDiaryCommentCnt = (TextView) v.findViewById(R.id.growth_diary_comments_cnt);
            }

        }

    }

    /**
     * Fetches the rows for one query. onPreExecute runs on the UI thread and shows a
     * non-cancelable dialog, then clears the list and averages. doInBackground builds rows on a
     * worker thread into mDataForUi. onPostExecute hands them to the adapter or reports the error;
     * mDataForUi and mAggregateForUi carry results between these steps.
     */
    public class PublicDiaryTask extends AsyncTask<QueryConfig, Void, Boolean> {

        /**
         * Set when the backend returned an error result, for onPostExecute to show; it stays null
         * after other failures.
         */
        private BackendError backendError;
        private ArrayList<GrowthDiary> mDataForUi;
        private boolean mAggregateForUi;

        @Override
        protected void onPreExecute() {
            mProgressDialogForDownloading = new ProgressDialog(GrowthShared.this);
            mProgressDialogForDownloading.setTitle(R.string.wait_for_a_while);
            mProgressDialogForDownloading.setMessage(getString(R.string.comunicating_to_server) + "\n" + getString(R.string.do_not_turn_off_screen));
            mProgressDialogForDownloading.setIndeterminate(true);
            mProgressDialogForDownloading.setCancelable(false);
            mProgressDialogForDownloading.show();
            mAvgHeightForBoy = 0;
            mAvgWeightForBoy = 0;
            mAvgHeightForGirl = 0;
            mAvgWeightForGirl = 0;
            mCountOfBoyHeight = 0;
            mCountOfBoyWeight = 0;
            mCountOfGirlHeight = 0;
            mCountOfGirlWeight = 0;
            mAdapter.clearData();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(QueryConfig... queryConfig) {
            backendError = null;

            // Runs on the worker thread, so getDelay's preference reads and writes happen off the
            // UI thread.
            getDelay();

            QueryConfig config = queryConfig[0];
            int mViewMode = config.viewMode;
            String inputParam = config.arg;

            // Row offset for the requested page: page 3 gives 60, and page 0 gives -30, which is
            // clamped to 0.
            int offset = (config.pageNum - 1) * pageSize;

            if (offset < 0) offset = 0;

            ArrayList<GrowthDiary> dataSet = new ArrayList<GrowthDiary>();

            // Trace modes fetch one baby's growth records by device id or by baby oid; neither the
            // page nor the day is sent.
            if (mViewMode == VIEW_MODE_SEE_BY_DEVICE_ID || mViewMode == VIEW_MODE_SEE_BY_BABY_ID) {

                String device_id = null;
                String baby_oid = null;
                if (mViewMode == VIEW_MODE_SEE_BY_DEVICE_ID) device_id = inputParam;
                else if (mViewMode == VIEW_MODE_SEE_BY_BABY_ID) baby_oid = inputParam;

                BackendResult<PublicGrowthData[]> publicGrowthData = Diary.getPublicGrowthData(
                                baby_oid, device_id);
                if (publicGrowthData != null && publicGrowthData.isOk()) {
                    for (PublicGrowthData growthData : publicGrowthData.getData()) {
                        GrowthDiary gd = new GrowthDiary();

                        // The growth data carries no name or sex, so take them from the query.
                        gd.setName(config.name);
                        gd.setSex(config.sex);

                        gd.setDays(growthData.getDays());
                        // Negative values become 0, and a value of 0 gets the default unit cm or
                        // kg instead of the server's unit.
                        float value = growthData.getHeightValue() < 0.0f ? 0.0f : growthData
                                .getHeightValue();
                        gd.setHeight(value);
                        gd.setHeight_unit(value > 0 ? growthData.getHeightUnit() : "cm");
                        value = growthData.getWeightValue() < 0.0f ? 0.0f : growthData
                                .getWeightValue();
                        gd.setWeight(value);
                        gd.setWeight_unit(value > 0 ? growthData.getWeightUnit() : "kg");
                        value = growthData.getHeadValue() < 0.0f ? 0.0f : growthData.getHeadValue();
                        gd.setHead_size(value);
                        gd.setHead_size_unit(value > 0 ? growthData.getHeadUnit() : "cm");

                        dataSet.add(gd);
                    }
                    mDataForUi = dataSet;
                    // Traced rows do not feed the footer averages.
                    mAggregateForUi = false;
                }
                else if(publicGrowthData != null) {
                    backendError = publicGrowthData.getBackendError();
                    return false;
                }
                else {
                    return false;
                }

            } else {
                // -1 asks for recent diaries of any age
                int targetDays = mSeeRecentAll ? -1 : config.days;
                // Get data from backend server to obtain public diary records
                BackendResult<PublicDiaryRecordListResult> was = Diary.getPublicDiaryRecord
                        (targetDays, ITEM_NUM_OF_A_PAGE, offset, null);

				// The error is kept for onPostExecute and no rows are built.
				if (!was.isOk()) {
                    backendError = was.getBackendError();
                    return false;
                }

                PublicDiaryRecordListResult data = (PublicDiaryRecordListResult) was.getData();
                PublicDiaryRecordResult[] publicDiaries = data.getPublicDiaries();

                for (int i = 0; i < publicDiaries.length; i++) {
                    // Recent mode keeps each record's own day; otherwise every row shows the
                    // queried day.
                    int days = targetDays < 0 ? publicDiaries[i].getDays() : targetDays;
                    String name = publicDiaries[i].getName();
                    String genderString = publicDiaries[i].getGender();
                    String sex = "";
                    // These texts must match the strings calculateAvg compares with. Anything
                    // other than M or F becomes the unknown-sex text and is left out of the
                    // averages.
                    if ("M".equals(genderString)) {
                        sex = GrowthShared.this.getString(R.string.boy);
                    } else if ("F".equals(genderString)) {
                        sex = GrowthShared.this.getString(R.string.girl);
                    } else {
                        sex = GrowthShared.this.getString(R.string.baby_sex_unknown);
                    }

                    GrowthData growth = publicDiaries[i].getGrowth();
                    float heightValue = 0;
                    float weightValue = 0;
                    float headValue = 0;
                    String heightUnit = "cm";
                    String weightUnit = "kg";
                    String headUnit = "cm";

                    // A record with no growth data keeps 0 values with cm and kg units.
                    if (growth != null) {
                        heightValue = growth.getHeightValue();
                        if (heightValue < 0) heightValue = 0;
                        heightUnit = growth.getHeightUnit();

                        weightValue = growth.getWeightValue();
                        if (weightValue < 0) weightValue = 0;
                        weightUnit = growth.getWeightUnit();

                        headValue = growth.getHeadValue();
                        if (headValue < 0) headValue = 0;
                        headUnit = growth.getHeadUnit();
                    }

                    String image_url = null;
                    boolean exist = false;
                    String[] thumb_array = null;
                    Image[] images = publicDiaries[i].getImages();
                    // Every image becomes a middle-size URL, and the first also becomes image_url,
                    // which a single-image row displays.
                    if (images != null && images.length > 0) {
                        image_url = ImageApi.getImageUrlWithImageId(
                                        images[0].get_id(), Image.SIZE_TYPE_MIDDLE);
                        thumb_array = new String[images.length];
                        for (int j = 0; j < images.length; j++) {
                            thumb_array[j] = ImageApi.getImageUrlWithImageId(images[j].get_id(), Image.SIZE_TYPE_MIDDLE);
                        }
                        exist = true;
                    }
                    String desc = publicDiaries[i].getDesc();
                    Date date = null;
                    String date_str = "";
                    // An unparsable date leaves date_str empty and logs the stack trace.
                    try {
                        date = BackendUtil.getDateFromISO8601String(publicDiaries[i].getDate());
                        date_str = new SimpleDateFormat("yyyy.MM", Locale.US).format(date);
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }

                    // The baby gid is stored as the row's device id, which the row menu uses for
                    // trace-by-device whenever it is non-null.
                    String did = publicDiaries[i].getBaby_gid();
                    String boid = publicDiaries[i].getBaby_oid();

                    GrowthDiary gd = new GrowthDiary();
                    gd.set_id(publicDiaries[i].get_id());
                    gd.setDays(days);
                    gd.setName(name);
                    gd.setSex(sex);
                    gd.setEnc_data_id("xxxxxx123");
                    gd.setHeight(heightValue);
                    gd.setHeight_unit(heightUnit);
                    gd.setWeight(weightValue);
                    gd.setWeight_unit(weightUnit);
                    gd.setHead_size(headValue);
                    gd.setHead_size_unit(headUnit);
                    gd.setImage_exist(exist);
                    gd.setImage_url(image_url);
                    gd.setDesc(desc);
                    gd.setDate_str(date_str);
                    gd.setDate(" 사용 안함?");
                    // An updated time of 0 makes onBindViewHolder hide the age badge for every
                    // see-all row.
                    gd.setUpdated_time(0);
                    gd.setDevice_id(did);
                    gd.setBaby_oid(boid);
                    gd.setImages(thumb_array);

                    dataSet.add(gd);
                }
                mDataForUi = dataSet;
                // See-all rows feed the footer averages.
                mAggregateForUi = true;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before either outcome, so a failure does not leave the non-cancelable
            // dialog on screen.
            mProgressDialogForDownloading.dismiss();

            if (result) {
                // addData replaces the rows and recomputes averages when asked; fitScrollToToolbar
                // keeps the list aligned with a hidden header.
                mAdapter.addData(mDataForUi, mAggregateForUi);
                mAdapter.notifyDataSetChanged();
                fitScrollToToolbar();
            } else {
                // Only backend error results reach handleGeneralError; other failures are only
                // logged.
                if (backendError != null) {
                    BackendApi.handleGeneralError(GrowthShared.this, backendError);
                }
                Log.e(TAG, "Failed to fetch data!");
            }
        }

    }

}
