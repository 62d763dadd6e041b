/*
 * Shows the current baby's growth diary records from a local database in a ListView, in one of two
 * modes: the latest records (TODAY) or records up to a chosen past day (PAST_DATE), read from a
 * separate pattern cache table. Records arrive from the server in three ways: a full sync through
 * mSyncHandler, a page fetched when the list is scrolled to its bottom, and a pattern page fetched
 * after a date is picked. Each callback re-queries the cursor under EvvoLin.dbLock and refreshes
 * the empty-data footer. isDoingDownSync keeps fetches from overlapping and blockSyncByError stops
 * paging after a failure; onResume rebuilds the adapter because onPause closes the cursor and
 * database. Edits to sharing and deletions go to the server first and change the local tables only
 * when that succeeds.
 */
package obvetra.application.evvolin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DiaryRecordItem;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.CustomBitmapPool;
import obvetra.application.evvolin.ui.Diary.ImageContainerView;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

/**
 * Builds on BaseActivity, which supplies inflateContents, setAdsContainer, onBabySelected and the
 * baby list adapter (getBabyListAdapter, mBabyListAdapter) that the toolbar dropdown shows.
 */
public class Growth extends BaseActivity {

    private static final String TAG = "Growth";
    private static final int DEFAULT_PROFILE_IMAGE_RES_ID = R.drawable.default_profile_image_160dp;

    /**
     * Name of the SharedPreferences file; onResume reads PREF_KEY_CURRENT_COUNT from it into
     * mCurrentCount and uses 0 when the key is absent.
     */
    public static final String PREF = "evvolin_growth_pref";
    public static final String PREF_KEY_CURRENT_COUNT = "current_count";
    public static final String PREF_KEY_GROWTH_DRAFT = "growth_create_draft_from_id_";
    public static final String PREF_KEY_GROWTH_DRAFT_IMAGE = "growth_create_draft_image_from_id_";
    public static final String PREF_KEY_SAVED_COUNT = "saved_count";

    /**
     * Selects the data source: TODAY binds dbHelper.getCursorAdapter (live table), while PAST_DATE
     * binds getCursorAdapterFromPatternData with mTargetDateMillis. Only setDateModeToToday and
     * setDateModeToPastDate change it after onCreate, and both also clear the pattern cache.
     */
    public enum DateMode {
        TODAY,      // 現在リアルタイム記録
        PAST_DATE   // 過去データ閲覧
    }

    static final int IMAGEVIEW_HEIGHT_IN_DP = 240;
    static final int IMAGEVIEW_WIDTH_IN_DP = 320;

    // Request code
    static final int REQUEST_CODE_FOR_DETAIL_PAGE = 1;
    /**
     * onActivityResult handles these two codes and REQUEST_CODE_FOR_DETAIL_PAGE the same way: it
     * remembers the returned row id so that onResume can scroll to that row and make it blink.
     */
    static final int REQUEST_CODE_FOR_CREATE = 2;
    static final int REQUEST_CODE_FOR_EDIT = 3;

    // Result code
    static final int RESULT_REMOVED = 101;

    /**
     * Kept so that showToast can cancel the toast still on screen, which makes a quick series of
     * messages replace each other instead of queueing.
     */
    private Toast mToast = null;

    /**
     * Fetched again in every onResume, after onPause has closed the readable database.
     */
    private DiaryDatabaseHelper dbHelper;
    /**
     * Key for every adapter and row lookup. The sync calls read BabyListManager's current id
     * directly, so this field must be refreshed (onCreate, onResume, onBabySelected) whenever that
     * id changes.
     */
    private String mCurrentBabyId;
    /**
     * Header row that leads back to the latest records; visible only in PAST_DATE mode.
     */
    private LinearLayout mBackToRecentLayout;
    private ListView mListView;
    /**
     * Footer text telling the user the list is empty; updateEmptyView decides whether it shows.
     */
    private TextView mTvFooterEmptyData;
    /**
     * Footer progress bar shown while a paged fetch or the first full sync runs.
     */
    private View mLayoutFooterLoading;
    private Toolbar mToolbar;

    /**
     * The button's enabled state doubles as its shown or hidden flag in the scroll listener, which
     * fades it out or in.
     */
    private FloatingActionButton btActionNew;

    /**
     * Row the current action applies to. It is set by a tap, a long-press, the per-row menu button
     * and onActivityResult, and read by the popup actions and by setPositionByRowIdIfUpdated.
     */
    private long selectedRowId;

    /**
     * Cursor of mAdaptor. setAdaptor replaces it and closes the old one; onPause closes it and
     * sets it to null. Callbacks test for null so they do not re-query after the screen has
     * paused.
     */
    private Cursor mCursor = null;
    private CursorAdapter mAdaptor;
    /**
     * Created lazily by getViewBinder; the same binder is attached to every adapter that
     * setAdaptor or openDBIfClosed builds.
     */
    private SimpleCursorAdapter.ViewBinder mViewBinder = null;

    /**
     * Set by onActivityResult, which runs before onResume; onResume consumes it to scroll to
     * selectedRowId and then clears it.
     */
    private boolean needToUpdateListOnResume = false;

    /**
     * Counter loaded from preferences in onResume; in TODAY mode updateEventByEventData reloads it
     * from dbHelper, increments it and stores it back.
     */
    private long mCurrentCount = 0;
    /**
     * Previous firstVisibleItem; onScroll compares against it to tell scrolling down from
     * scrolling up.
     */
    private int mLastFirstVisibleItem = 0; // for ListView scroll
    /**
     * Age in days that is passed to the create screen. initBirthdayInfo replaces the intent value
     * and keeps it at 1 or more.
     */
    private int mDays;

    private boolean isPictureShownInInput = false;

    /**
     * Read from the max_days integer resource in onCreate; -1 only until then.
     */
    private int DAYS_MAX = -1;

    /**
     * True when the server reports newer data while auto-sync is off. onPrepareOptionsMenu then
     * tints the sync icon; a successful full sync clears it.
     */
    private boolean hasNewDataInServer = false;
    /**
     * Guards against overlapping syncs. It is set before any fetch starts and cleared on the UI
     * thread after the re-query, or directly when a fetch fails. onResume also resets it.
     */
    private boolean isDoingDownSync;
    /**
     * Stops the scroll-triggered paging after a failed page. Only onResume or a finished full sync
     * clears it.
     */
    private boolean blockSyncByError;
    private DateMode mDateMode = DateMode.TODAY;
    /**
     * End-of-day time in milliseconds of the day the list shows; it is passed to pattern fetches
     * and to the pattern adapter.
     */
    private long mTargetDateMillis = 0;
    /**
     * Paging key returned by each pattern fetch; a null or empty key means no further pattern page
     * is requested. Both mode setters reset it to null so a new date starts from the first page.
     */
    private String mPatternSyncNextKey = null;
    /**
     * Set before opening the detail or edit screen and in onActivityResult; onResume reads it once
     * and then resets it to false.
     */
    private boolean mIsKeepUpMode = false;  // Detail画面からもどった場合はUI設定変更をしないためのフラグ

    /**
     * Created during activity construction on the main thread, so it handles messages on the main
     * looper. That lets background callbacks (checkIfSyncNeeded) post here and still touch views.
     * Any message starts one full sync; the message content is ignored.
     */
    private Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 同期開始の場合、リアルタイムモードに設定
            if (!isTodayDateMode()) {
                setDateModeToToday();
                setAdaptor();
            }

            // 実行中チェック
            if (isDoingDownSync) {
                return;
            }

            isDoingDownSync = true;

            final DiaryRecordSyncManager manager = DiaryRecordSyncManager.getInstance();
            final String babyId = BabyListManager.getInstance().getCurrentBabyId();
            // The listener runs off the UI thread, so all list work inside it is posted with
            // runOnUiThread.
            manager.runSyncTask(Growth.this, babyId, new DiaryRecordSyncManager.OnSyncFinishListener() {
                @Override
                public void done(DiaryRecordSyncManager.SyncResult result) {

                    // バックグラウンドからＵＩスレッドに戻す
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isDoingDownSync is cleared only after updateList has re-queried.
                            // Scroll events that fire during the refresh therefore see a sync in
                            // progress and start no page fetch.
                            updateList();
                            if (mListView != null) {
                                mListView.smoothScrollToPosition(mListView.getHeaderViewsCount());
                            }
                            isDoingDownSync = false;
                        }
                    });

                    // A completed full sync, successful or not, re-enables scroll paging that an
                    // earlier page failure had blocked.
                    blockSyncByError = false;

                    if (result.isOK()) {
                        Util.showToast(Growth.this, getString(R.string.success_sync));
                        hasNewDataInServer = false;
                        // Re-runs onPrepareOptionsMenu so the amber tint, now that
                        // hasNewDataInServer is false, is no longer applied.
                        supportInvalidateOptionsMenu();

                    } else {

                        // Do NOT show error message for permission error in part-time parent
                        BabyListManager babyListManager = BabyListManager.getInstance();
                        BabyListItem item = babyListManager.getCurrentBabyListItem();
                        // Non-parent caregivers who get PERMISSION_ERROR see no toast; every other
                        // failure shows the failure toast with the error code.
                        if (item.isParent() == false && "PERMISSION_ERROR".equals(result.getErrorCode())) {
                            Log.w(TAG, "Skip showing error message for permission error!");
                            return;
                        }
                        Util.showFailedToSyncToast(Growth.this, result.getErrorCode());
                    }
                }
            });
        }
    };

    private boolean bCheckPermission = false;

    /**
     * Time of the last accepted menu click in elapsedRealtime milliseconds, used to debounce
     * onOptionsItemSelected.
     */
    private long mLastClickTime = 0;

    /**
     * メソッド:    onCreate<br>
     * 説明:    Activityの生成時<br>
     * 
     * @param savedInstanceState
     */
    @Override    
    public void onCreate(Bundle savedInstanceState)
     {
        // Set-up order matters: the toolbar, header and footer are created here and used later by
        // onResume, setAdaptor and the mode setters.
        super.onCreate(savedInstanceState);

        inflateContents(R.layout.growth);
        setAdsContainer(R.id.ads);

        // Initialised before any SettingsUtil.getInstance() call in the handlers, the menu or the
        // view binder.
        SettingsUtil.initializeInstance(this);

        // The first value only; onResume reads it again before the list is bound.
        mCurrentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        dbHelper = DiaryDatabaseHelper.getInstance(getApplicationContext());

        // Max年齢を取得する
        DAYS_MAX = getResources().getInteger(R.integer.max_days);

        // 画面初回は今日の表示モードとする
        mDateMode = DateMode.TODAY;
        mPatternSyncNextKey = null;
        mTargetDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
        mIsKeepUpMode = false;

        // ActionBarをToolbarに置き換える
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // アイコン付きのベビーリストボタンをToolbarに表示
        LayoutInflater layoutInflater = getLayoutInflater();
        // The button layout is inflated straight into the toolbar, so the baby icon sits inside
        // the action bar.
        View childView = layoutInflater.inflate(R.layout.growth_button_on_toolbar, mToolbar);
        mCurrentBabyButton = (ImageButton) childView.findViewById(R.id.babyIcon);
        mCurrentBabyButton.setOnClickListener(onBabyChangeClickListener);

        // Loads the baby's icon into the button that the previous line wired to the dropdown
        // toggle.
        setCurrentBabyImage();

        // ベビー選択ドロップダウンリスト以外の部分をクリック時にdrop downリストを隠す
        findViewById(R.id.baby_change_list_content).setOnClickListener(onBabyListLayoutClickListener);

        // FAB: 新規記録
        btActionNew = (FloatingActionButton) findViewById(R.id.btActionNew);
        // New records are created through onAddNewDiary, which lets only parents continue.
        btActionNew.setOnClickListener(onAddNewDiary);

        mPhotoAlbumManager = new PhotoAlbumManager(this, 4);

        // Intentから渡された日数を保持する
        mDays = getIntent().getIntExtra("days",0);

        // The intent value (0 when absent) is temporary; onResume calls initBirthdayInfo, which
        // replaces it with the days since birth.
        Log.d(TAG, "mDays(from intent) = " + mDays);


        // UI or Adapter関連の初期化

        // ListView に　CursorAdaptor をセット
        mListView = (ListView) findViewById(R.id.GrowthIndexList);

        // １行がクリックされた場合は　ActivityDetailを呼び出す
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // The id passed in is the cursor's _id. getEventData reads it from the live or the
            // pattern table depending on the mode, and mIsKeepUpMode keeps that mode when the
            // detail screen returns.
            public void onItemClick(AdapterView<?> parent, View view,int position, final long id)
            {

                selectedRowId = id;
                DiaryRecordItem item = getEventData(selectedRowId);
                item.setId(selectedRowId);

                mIsKeepUpMode = true;
                showDetailActivity(item);
            }

        });

        // １行がロングクリックされた場合は　メニューを表示する
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, 
                int position, final long id)
             {
                // Long-press opens the same command menu as the per-row menu button, for the row
                // stored in selectedRowId.
                selectedRowId = id;
                popupCmd();

                return true;
            }
            
        });

        // The header is added before any adapter is set. Every scroll position computed later adds
        // getHeaderViewsCount() to the adapter index for this reason.
        View growthHeader = getLayoutInflater().inflate(R.layout.list_header_growth, null, false);
        mBackToRecentLayout = (LinearLayout) growthHeader.findViewById(R.id.backToRecentLayout);
        mListView.addHeaderView(growthHeader);

        // 広告と重ならないようにリストにフッダーを追加する
        View AdFooter = getLayoutInflater().inflate(R.layout.list_footer_padding_for_ad, null, false);
        // The footer holds both the loading bar and the empty-data text, so both appear below the
        // last record.
        mLayoutFooterLoading = AdFooter.findViewById(R.id.layoutFooterLoading);

        mTvFooterEmptyData = (TextView) AdFooter.findViewById(R.id.tvEmptyData);
        mTvFooterEmptyData.setText(getString(R.string.no_growth_data_to_show_and_add_new_2lines));
        mTvFooterEmptyData.setVisibility(View.GONE);

        // Passing false makes the footer not selectable, so taps on it never reach onItemClick.
        mListView.addFooterView(AdFooter, null, false);

        // initialize first position of ListView
        mLastFirstVisibleItem = 0;

        // ListView scrollで「新規記録」の表示・非表示、および追加データの同期
        mListView.setOnScrollListener(new ListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 実装しない
            }

            // ListViewのスクロール中に呼び出される
            @Override
            public void onScroll(AbsListView absListView, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Called on every scroll step and also when the list is laid out, so the fetch
                // checks below run often and depend on the guard flags.
                Log.d(this.getClass().getSimpleName(), String.format("onScroll: firstVisibleItem=%d, visibleItemCount=%d, totalItemCount=%d", firstVisibleItem, visibleItemCount, totalItemCount));

                // The direction comes from the change in the first visible index, for example 5 to
                // 7 is downward. A downward scroll fades the button out over 300 ms; disabling it
                // at the start makes isEnabled() false, so further events do not restart the fade.
                if(firstVisibleItem - mLastFirstVisibleItem > 0){      // to bottom
                    if(btActionNew.isEnabled()){
                        AlphaAnimation anim = new AlphaAnimation(1.00f, 0.00f);
                        anim.setDuration(300);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                                btActionNew.setEnabled(false);
                            }
                            @Override public void onAnimationEnd(Animation animation) {
                                setVisibleActionNewButton(false);
                            }
                            @Override public void onAnimationRepeat(Animation animation) {
                                // nothing to do.
                            }
                        });
                        btActionNew.startAnimation(anim);
                    }

                }else if(firstVisibleItem - mLastFirstVisibleItem < 0){ // to top
                    // Upward scroll fades the button back in over 1000 ms. It is enabled at the
                    // start but only its alpha changes then (justDontChangeButtonEnable);
                    // focusable and clickable are restored at the end.
                    if(!btActionNew.isEnabled()){
                        AlphaAnimation anim = new AlphaAnimation(0.00f, 1.00f);
                        anim.setDuration(1000);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                                btActionNew.setEnabled(true);
                                setVisibleActionNewButton(true, true);
                            }
                            @Override public void onAnimationEnd(Animation animation) {
                                setVisibleActionNewButton(true);
                            }
                            @Override public void onAnimationRepeat(Animation animation) {
                                // nothing to do.
                            }
                        });

                        // Below API 11 a delayed post applies the visible state after the same
                        // 1000 ms instead of relying only on the animation end callback.
                        if(Build.VERSION.SDK_INT < 11){
                            // under API Lv10
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setVisibleActionNewButton(true);
                                }
                            }, anim.getDuration());
                        }
                        btActionNew.startAnimation(anim);
                    }

                }
                // Stored after the comparison so that the next event measures its direction from
                // this one.
                mLastFirstVisibleItem = firstVisibleItem;

                DiaryRecordSyncManager syncManager = DiaryRecordSyncManager.getInstance();
                final String babyId = BabyListManager.getInstance().getCurrentBabyId();

                // Example for bottomShown: first=10, visible=6, total=16 gives 16 >= 16, so true.
                // A total of 0 never counts. While a sync runs, both flags are false, so no fetch
                // starts.
                boolean emptyShown = ((isDoingDownSync == false) && (mCursor != null) && (mCursor.getCount() == 0));
                boolean bottomShown = isDoingDownSync ? false : ((firstVisibleItem + visibleItemCount >= totalItemCount) && (totalItemCount != 0));

                // TODAY pages through the live table with the sync manager's saved key; PAST_DATE
                // pages through pattern data with mPatternSyncNextKey.
                if (isTodayDateMode()) {
                // 一番下が表示になったらフッダーにプログレスバーを表示する
                Log.d(this.getClass().getSimpleName(), String.format("growth scroll try DownSync? blockSyncByError=%s, emptyShown=%s, bottomShown=%s", blockSyncByError, emptyShown, bottomShown));

                // A page is fetched only when paging is not blocked, the list is not empty, the
                // bottom is visible and hasNextData is true for the current baby. An empty list is
                // left to checkAndDownSyncFirst.
                if ((blockSyncByError == false) && (emptyShown == false) && (bottomShown == true) && syncManager.hasNextData(babyId)) {

                    // Set before the asynchronous call so that the scroll events that follow,
                    // including those caused by showing the footer, start no second fetch.
                    isDoingDownSync = true;

                    mLayoutFooterLoading.setVisibility(View.VISIBLE);

                    syncManager.downSyncNextInBackground(babyId, new DiaryRecordSyncManager.DownSyncCallback() {
                        @Override
                        public void done(DiaryRecordSyncManager.DownSyncResult downSyncResult) {
                            Log.d(this.getClass().getSimpleName(), String.format("numSuccess = %d", downSyncResult.numSuccess));

                            // Any non-negative count is success, including 0. The list is
                            // re-queried on the UI thread, and the flag is cleared there after the
                            // re-query.
                            if (downSyncResult.numSuccess >= 0) {
                                String next_id = syncManager.getSavedNextKey(babyId);
                                Log.d(this.getClass().getSimpleName(), String.format("nextIdForDownSync = %s", next_id));

                                // バックグラウンドからＵＩスレッドに戻す
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.w("SYNC_TEST", "synced! update ListView!");
                                        updateList();
                                        isDoingDownSync = false;
                                    }
                                });
                            } else {
                                // A negative count marks failure: paging is blocked and the flag
                                // is cleared straight away on the callback thread.
                                Log.e("SYNC_TEST", String.format("downSync failed!"));
                                blockSyncByError = true;
                                isDoingDownSync = false;
                            }

                            // On failure or when no records came back, the spinner is hidden here.
                            // After a positive count it stays visible until a later onScroll that
                            // starts no fetch hides it.
                            if (blockSyncByError || (downSyncResult.numSuccess == 0)) {
                                // 同期処理が失敗または新しいデータが無いのでプログレスバーをもとに戻す
                                final BackendError backendError = downSyncResult.backendError;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLayoutFooterLoading.setVisibility(View.GONE);
                                        if (blockSyncByError == true) {
                                            // The extra text starts empty. PERMISSION_ERROR for a
                                            // non-parent suppresses the toast, PERMISSION_ERROR
                                            // for a parent adds the permission hint, and any other
                                            // failure shows the plain failure toast.
                                            String message = "";

                                            boolean showMessage = true;

                                            // ★シンク処理が失敗した場合
                                            // それがパーミッションエラーでかつ、パートタイマーの場合は、スキップ
                                            if ((backendError != null) && (!TextUtils.isEmpty(backendError.getCode()))) {
                                                if ("PERMISSION_ERROR".equals(backendError.getCode())) {
                                                    BabyListManager babyListManager = BabyListManager.getInstance();
                                                    BabyListItem item = babyListManager.getCurrentBabyListItem();
                                                    if (item.isParent() == false) {
                                                        showMessage = false;
                                                        // Skip for part-time parent!
                                                    } else {
                                                        message += getString(R.string.sync_baby_info_or_check_permission);
                                                    }
                                                }
                                            }

                                            if (showMessage) {
                                                Util.showFailedToSyncToastWithMessage(Growth.this, message);
                                            }
                                        }
                                    }});
                            }
                        }
                    });

                } else if (!isDoingDownSync && (mLayoutFooterLoading != null)) {
                    // すでに同期処理が終わっている場合は　プログレスバーを隠す
                    mLayoutFooterLoading.setVisibility(View.GONE);
                }
                } else {
                    // パターンデータ
                    Log.d(this.getClass().getSimpleName(), String.format("Pattern Next! "));

                    // Same gate as the TODAY branch, except that a non-empty pattern key takes the
                    // place of hasNextData.
                    if ((blockSyncByError == false) && (emptyShown == false) && (bottomShown == true) && !TextUtils.isEmpty(mPatternSyncNextKey)) {
                    isDoingDownSync = true;

                    mLayoutFooterLoading.setVisibility(View.VISIBLE);
                    // In PAST_DATE mode updateEmptyView always hides the empty text, because its
                    // first condition requires TODAY.
                    updateEmptyView();

                    syncManager.patternDownSyncNextInBackground(babyId, mTargetDateMillis, mPatternSyncNextKey, new DiaryRecordSyncManager.DownSyncCallback() {
                        @Override
                        public void done(DiaryRecordSyncManager.DownSyncResult result) {
                            Log.d(this.getClass().getSimpleName(), String.format("numSuccess = %d", result.numSuccess));

                            // The key is replaced before the result is checked, so a failed page
                            // also overwrites it with whatever key the result carries.
                            mPatternSyncNextKey = result.nextKey;
                            Log.d("Growth", "pattern diary next_key=" + mPatternSyncNextKey);

                            if (result.numSuccess >= 0) {
                                // バックグラウンドからＵＩスレッドに戻す
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.w("SYNC_TEST", "synced! update ListView!");
                                        updateList();
                                        isDoingDownSync = false;
                                    }
                                });

                            } else {
                                // 失敗
                                Log.e("SYNC_TEST", String.format("downSync failed!"));
                                blockSyncByError = true;
                                isDoingDownSync = false;
                            }

                            // This branch hides the spinner after a failure and also when the page
                            // returned zero or fewer records.
                            if (blockSyncByError || (result.numSuccess <= 0)) {
                                final BackendError backendError = result.backendError;

                                // バックグラウンドからＵＩスレッドに戻す
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // プログレスバーを元に戻す
                                        mLayoutFooterLoading.setVisibility(View.GONE);

                                        if (blockSyncByError == true) {
                                            Context context = getApplicationContext();
                                            // Here the toast always starts with the failure text,
                                            // and PERMISSION_ERROR appends the permission hint
                                            // whether the user is a parent or not.
                                            String message = context.getString(R.string.failed_to_sync);

                                            boolean showMessage = true;

                                            // ★シンク処理が失敗した場合
                                            // それがパーミッションエラーの場合はメッセージを追加する
                                            if ((backendError != null) && (!TextUtils.isEmpty(backendError.getCode()))) {
                                                if ("PERMISSION_ERROR".equals(backendError.getCode())) {
                                                    message += "\n" + getString(R.string.sync_baby_info_or_check_permission);
                                                }
                                            }

                                            if (showMessage) {
                                                Util.showToast(Growth.this, message);
                                            }

                                            Log.e("Growth", "failed to sync in footer loading(blockSyncByError)");
                                        }
                                    }
                                });
                            }
                        }
                    });

                } else {

                    // シンク処理が終わってしまっている場合は、プログレスバーを元に戻す
                    if ((isDoingDownSync == false) && (mLayoutFooterLoading != null)) {
                        mLayoutFooterLoading.setVisibility(View.GONE);
                    }
                }
            }

            }
        });
    }


    /**
     * initialize member varialbles in particular for baby birthday info.
     */
    private void initBirthdayInfo() {
        // 生まれた日の比較をする
        long millis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
        // A birthday that is not set leaves birthCalendar null. Day labels then show 1, and
        // getDateStringFromDays gets a null calendar.
        boolean set = BackendUtil.isBirthdaySet();

        Log.d(TAG , "get millis=" + millis + ", birthdaySet=" + set);

        birthCalendar = Calendar.getInstance();
        if (!set) {
            birthCalendar = null;
        } else {
            birthCalendar.setTimeInMillis(millis);
        }

        // The count is clamped to at least 1. A birth on the current day or later, which gives 0
        // or less, becomes day 1.
        mDays = (int) EvvoLinUtils.getDaysFromBirth(mCurrentBabyId);
        if (mDays <= 0) {
            mDays = 1;
            Log.d(TAG , "new mDays=" + mDays);
        }
    }

    /**
     * Hides or shows the button and also changes whether it can be tapped, so a transparent button
     * is not clickable.
     */
    private void setVisibleActionNewButton(boolean visible) {
        setVisibleActionNewButton(visible, false);
    }

    /**
     * With justDontChangeButtonEnable true only the alpha changes. The button stays in the layout
     * at alpha 0, so disabling it is what stops clicks while it is hidden.
     */
    private void setVisibleActionNewButton(boolean visible, boolean justDontChangeButtonEnable){
        if(!justDontChangeButtonEnable){
            btActionNew.setEnabled(visible);
            btActionNew.setFocusable(visible);
            btActionNew.setClickable(visible);
        }
        if(visible){
            btActionNew.setAlpha(1);
        }else{
            btActionNew.setAlpha(0);
        }
    }

    private void showToast(final String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Posted to the UI thread so that background callbacks can call it. A null message shows
     * nothing, and a new toast cancels the one on screen.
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

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has installed the toolbar as the support action bar, so
        // getSupportActionBar() is set; the Up arrow goes through onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * メソッド:    onResume<br>
     * 説明:    Activityの再開時<br>
     *
     */
    @Override    
    public void onResume() {
        // Each resume rebuilds the screen state, because onPause closes the cursor and database
        // and drops the adapter.
        super.onResume();

        // 現在のベビーとDBを取得する
        mCurrentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        dbHelper = DiaryDatabaseHelper.getInstance(getApplicationContext());

        // ベビー情報の設定
        //   ベビーＩＤアイコン
        setCurrentBabyImage();
        // ベビー生年月日計算（画面表示用）
        initBirthdayInfo();

        // When the user comes back from the detail, edit or create screen, the current date mode
        // and target day are kept; otherwise the list resets to the latest records.
        if (mIsKeepUpMode == false) {
            setDateModeToToday();
            initBackToRecentLayout();
        }
        mIsKeepUpMode = false;
        // Both guards are reset, so scroll paging can run again even if a page failed before the
        // pause.
        isDoingDownSync = false;
        blockSyncByError = false;

        // 全てのレコード数を確認のためのSharedPreference
        SharedPreferences pref = getSharedPreferences(PREF, 0);
        // Falls back to 0 when the preference has never been written.
        mCurrentCount = pref.getLong(PREF_KEY_CURRENT_COUNT, 0);

        // DB接続
        createDB(false);

        // Must come before checkAndDownSyncFirst, which decides by mCursor's row count whether to
        // start a full sync.
        setAdaptor();


        checkAndDownSyncFirst();

        // Set by onActivityResult, which Android delivers before onResume. The list scrolls to the
        // saved row with a blink and a one-sixth offset.
        if (needToUpdateListOnResume) {
            setPositionByRowIdIfUpdated(true, false);
            needToUpdateListOnResume = false;
        }
    }

    /**
     * Attaches the header's click action, which leaves the past-date view and rebinds the live
     * list; it is attached again on each resume that resets the mode.
     */
    private void initBackToRecentLayout() {
        // 直近のデータ表示に戻す
        mBackToRecentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateModeToToday();
                setAdaptor();
            }
        });
    }

    /**
     * update ListView and scroll to the selected row.
     *
     * @param needsAnimation blink the item if true
     * @param fullScreen offset from top by the full list height if true
     */
    private void setPositionByRowIdIfUpdated(boolean needsAnimation, boolean fullScreen) {
        // The row id is found by a linear scan of the adapter ids. Example: row 42 at adapter
        // index 3 with one header is list position 4, placed height/6 from the top (200 px for a
        // 1200 px list). If the id is absent, nothing scrolls or blinks.
        long rowId = selectedRowId;
        Log.w(TAG, "setPositionByRowIdIfUpdated: rowId=" + rowId);
        mAdaptor.notifyDataSetChanged();
        mListView.setAdapter(mAdaptor);

        int pos = -1;
        int count = mAdaptor.getCount();
        for (int i = 0; i < count; i++) {
            long itemId = mAdaptor.getItemId(i);
            if (itemId == rowId) {
                pos = i;
                break;
            }
        }

        if (pos >= 0) {
            if (needsAnimation) {
                // Stores the adapter index, not the row id; the view binder compares it with
                // cursor.getPosition().
                mRowIdToNeedUpdatingAnimation = pos;
            }
            pos += mListView.getHeaderViewsCount();

            int height = fullScreen ? mListView.getHeight() : mListView.getHeight() / 6;
            mListView.setSelectionFromTop(pos, height); // 画面サイズより大きい場合はnot workingになる場合がある
        }
    }

    /**
     * Asks the server only when no sync is running. If a sync is needed, auto-sync starts one
     * through the handler; otherwise the sync icon is tinted. A false result changes nothing.
     */
    private void checkIfSyncNeeded() {
        final String babyId = BabyListManager.getInstance().getCurrentBabyId();
        if (isDoingDownSync == false) {
        DiaryRecordSyncManager.getInstance().checkIfSyncNeededInBackground(babyId, new DiaryRecordSyncManager.OnResultListener() {
            @Override
            public void done(boolean needsSync) {
                if (needsSync == true) {
                    if (SettingsUtil.getInstance().getAutoSyncAvailable()) {
                        mSyncHandler.sendEmptyMessage(0);
                    } else {
                        hasNewDataInServer = true;
                        supportInvalidateOptionsMenu();
                    }
                }
            }});
        }
    }

    /**
     * メソッド:    onRestart<br>
     * 説明:    Activityの再開時<br>
     * 
     */
    @Override    
    public void onRestart()
    {
        super.onRestart();
    } 

    /**
     * メソッド:    onPause<br>
     * 説明:    Activityの停止時<br>
     * 
     */
    @Override    
    public void onPause()
    {
        super.onPause();
        // Detaches any empty view before the adapter is removed below.
        mListView.setEmptyView(null);

        // Closing takes EvvoLin.dbLock, the same lock updateList holds while it re-queries, so a
        // late sync callback cannot re-query a closed cursor. The null cursor then makes those
        // callbacks skip the re-query.
        synchronized (EvvoLin.dbLock) {
            if ((mCursor != null) && !mCursor.isClosed()) {
                mCursor.close();
                mCursor = null;
            }

            // The readable handle is closed inside the same lock, so a re-query in progress
            // finishes first.
            SQLiteDatabase db = dbHelper.getReadableDb();
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
        }

        // The list is left without an adapter; onResume builds a new one.
        mAdaptor = null;
        mListView.setAdapter(null);
    }
    /**
     * メソッド:    onStop<br>
     * 説明:    Activityの停止時<br>
     * 
     */
    @Override    
    public void onStop()
    {
        super.onStop();
        
    }

    /**
     * メソッド:    onDestroy<br>
     * 説明:    Activityの終了時<br>
     * 
     */
    @Override    
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * メソッド:    onOptionsItemSelected<br>
     * 説明:    メニュー選択時にコマンドを処理する<br>
     *
     * @param item メニューアイテム
     * @return true:処理済み
     */
    @Override    
    public boolean onOptionsItemSelected(MenuItem item) {

        // Clicks less than 1000 ms after the last accepted one are consumed and ignored, including
        // Up. Example: accepted at 5000 ms, a click at 5600 ms is skipped and does not move
        // mLastClickTime.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            Log.w(TAG, "skip because of rapid duplicated click");
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (item.getItemId()) {
            case R.id.ID_GROWTH_GRAPH:
                Util.sendGAEvent(getApplication(), TAG, "Click Menu", "Growth Chart");
                Intent intent = new Intent(this, GrowthStatChartActivity.class);
                // These flags bring an existing chart screen to the front instead of stacking a
                // second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;

            case R.id.ID_DOWN_SYNC:
                // Full sync through the handler, which first switches the list back to TODAY.
                mSyncHandler.sendEmptyMessage(0);
                return true;

            case R.id.ID_SET_DATE:
                Util.sendGAEvent(getApplication(), TAG, "Click Menu", "Growth Set Date");
                showCalendarToSelectPastDate();
                return true;

        }

        Log.d(TAG, "Unknown ID:" + item.getItemId());

        return super.onOptionsItemSelected(item);
    }

    /**
     * メソッド:    onCreateOptionsMenu<br>
     * 説明:    Menuの作成<br>
     *
     * @param menu メニュー
     * @return true：処理が完了した場合
     */
    @Override    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The superclass's return value decides whether the menu is shown; growth_menu is only
        // added to it.
        boolean result = super.onCreateOptionsMenu(menu);

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.growth_menu, menu);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // mutate() gives this menu icon its own drawable state, so the amber filter does not tint
        // other uses of the same resource. Returning true here skips the superclass's preparation.
        if (!SettingsUtil.getInstance().getAutoSyncAvailable() && hasNewDataInServer) {
            MenuItem item = menu.findItem(R.id.ID_DOWN_SYNC);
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
     * メソッド:    onActivityResult<br>
     * 説明:    Activityの終了時Result<br>
     * 
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data イントント
     */
    @Override    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity sets this flag, so the following onResume keeps the date mode
        // whatever the request code was.
        mIsKeepUpMode = true;

        //  扱う場合
        //  - 保存された (REQUEST_CODE_FOR_CREATE || REQUEST_CODE_FOR_EDIT)
        //  - 閲覧してきた (REQUEST_CODE_FOR_DETAIL_PAGE)
        if (requestCode == REQUEST_CODE_FOR_DETAIL_PAGE ||
                requestCode == REQUEST_CODE_FOR_CREATE ||
                requestCode == REQUEST_CODE_FOR_EDIT) {
            // リクエストによる処理
            if (data != null) {
                // The row id comes from the returned DiaryRecordItem. A negative id, a missing
                // item or no data leaves the list as it is.
                DiaryRecordItem item = (DiaryRecordItem) data.getSerializableExtra("DiaryRecordItem");
                if (item != null) {
                    long index = item.getRowId();
                    if (index >= 0) {
                        selectedRowId = index;
                        // データ変更による再描画はonResume上で行う
                        needToUpdateListOnResume = true;
                    }
                }
            }
        }

    }


    /**
     * Toggles the baby dropdown: whether baby_change_list is present inside the container is the
     * open or closed state, so one click inflates it and the next removes it.
     */
    private View.OnClickListener onBabyChangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // ドロップダウンリストがまだ用意されていない場合、作成する
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout changeMenuLayout = (LinearLayout) findViewById(R.id.baby_change_list_content);
            View view2 = changeMenuLayout.findViewById(R.id.baby_change_list);

            if (view2 == null) {
                View changeMenuList = inflater.inflate(R.layout.baby_change_list, null);
                changeMenuLayout.addView(changeMenuList);
                // 全てのベビーのアダプタを用意する
                ListView listView = (ListView) changeMenuLayout.findViewById(R.id.baby_change_list);
                // Called before mBabyListAdapter is read on the next lines.
                getBabyListAdapter();

                listView.setAdapter(mBabyListAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The dropdown is closed before onBabySelected switches the list to the
                        // chosen baby.
                        View childView = changeMenuLayout.findViewById(R.id.baby_change_list);
                        if (childView != null) {
                            changeMenuLayout.removeView(childView);
                        }

                        changeMenuLayout.setVisibility(View.GONE);
                        onBabySelected(mBabyListAdapter.getItemAt(position));
                    }
                });
                changeMenuLayout.setVisibility(View.VISIBLE);
            } else {
                changeMenuLayout.removeView(view2);
                changeMenuLayout.setVisibility(View.GONE);
            }
        }
    };

    // ベビー選択ドロップダウンリストの外をクリックされたら、隠す
    private View.OnClickListener onBabyListLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LinearLayout changeMenuLayout = (LinearLayout) findViewById(R.id.baby_change_list_content);
            View view2 = changeMenuLayout.findViewById(R.id.baby_change_list);
            if (view2 != null) {
                changeMenuLayout.removeView(view2);
            }
            changeMenuLayout.setVisibility(View.GONE);
        }
    };


    // リストが空の場合はサーバーからデータを取得し、そうでなければ同期が必要かを確認する
    protected void checkAndDownSyncFirst() {

        Log.d(this.getClass().getSimpleName(), "checkAndDownSyncFirst(), isDoingDownSync=" + isDoingDownSync + ", mCursor count=" + (mCursor == null ? "null" : mCursor.getCount()));
        // An empty list with hasNextData true shows the spinner and starts a full sync; otherwise
        // the spinner is hidden when idle and the server is asked whether a sync is needed.
        boolean emptyShown = ((isDoingDownSync == false) && (mCursor != null) && (mCursor.getCount() == 0));

        DiaryRecordSyncManager syncManager = DiaryRecordSyncManager.getInstance();
        final String babyId = BabyListManager.getInstance().getCurrentBabyId();

        StringBuilder debug = new StringBuilder("checkAndDownSyncFirst(), blockSyncByError=" + blockSyncByError + ", emptyShown="+ emptyShown + ", hasNextData=" + syncManager.hasNextData(babyId));
        Log.d(this.getClass().getSimpleName(), debug.toString());

        if ((blockSyncByError == false)  && (emptyShown == true)
                && syncManager.hasNextData(babyId)) {

            mLayoutFooterLoading.setVisibility(View.VISIBLE);
            mSyncHandler.sendEmptyMessage(0);

        } else {
            // 同期処理中でなければプログレスバーを隠す
            if (!isDoingDownSync && (mLayoutFooterLoading != null)) {
                mLayoutFooterLoading.setVisibility(View.GONE);
            }

            checkIfSyncNeeded();

        }
    }


    /**
     * Returns true at once when the writable database is open. Otherwise it binds a new live-table
     * adapter, whatever the mode, and returns false only if no adapter could be built.
     */
    private boolean openDBIfClosed() {
        SQLiteDatabase db = dbHelper.getWritableDb();
        if ((db != null) && (db.isOpen())) {
            // open済み
            return true;
        }

        mAdaptor = dbHelper.getCursorAdapter(mCurrentBabyId);
        if (mAdaptor == null) {
            return false;
        }

        mCursor = mAdaptor.getCursor();
        ((SimpleCursorAdapter) mAdaptor).setViewBinder(getViewBinder());
        mListView.setAdapter(mAdaptor);

        return true;
    }

    private DiaryRecordItem getEventData(long rowId) {
        return getEventData(rowId, false);
    }

    /**
     * liveMode forces a live-table read even in PAST_DATE mode; the one-argument form follows the
     * current mode.
     */
    private DiaryRecordItem getEventData(long rowId, boolean liveMode) {
        if (isTodayDateMode() || liveMode) {
            return dbHelper.getEventData(mCurrentBabyId, rowId);
        } else {
            return dbHelper.getEventDataFromPatternData(mCurrentBabyId, rowId);
        }
    }

    /**
     * アイテム削除
     *
     * @param _id リストアイテムのインデックス
     */
    private void checkRemoveOne(final long _id) {
        // Asks for confirmation. The deletion then goes to the server first, and the local row is
        // removed only when that succeeds.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.notification));
        dialog.setMessage(getString(R.string.do_you_remove_the_item));
        dialog.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
                deleteDiaryToServer(_id);
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * メソッド:    popupCmd<br>
     * 説明:       クリックされた行をどう処理するかをユーザーに選ばせる<br>
     */
    private void popupCmd()
    {
        // Actions are matched by comparing the chosen label with these strings, so the five labels
        // must differ from one another.
        String cmdEdit = getString(R.string.edit_growth_item);    // 編集
        String cmdShare = getString(R.string.share_growth_item_to_server);    // シェア
        String cmdShareWithoutPhoto = getString(R.string.share_growth_item_without_photo_to_server);    // テキストのみシェア
        String cmdCancelShared = getString(R.string.cancel_shared_growth_item_to_server);
        String cmdRemoveOne = getString(R.string.remove_selected_growth_item);    // 一行削除
        getString(R.string.remove_old_growth_items);
        
        final CharSequence[] cmd = {cmdEdit, cmdShare, cmdShareWithoutPhoto, cmdCancelShared, cmdRemoveOne};//表示のための文字列配列

        // 接続
        boolean bOpened = openDBIfClosed();

        // ポップアップメニューを表示する
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.select_menu))
            .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                })
                .setItems(cmd, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface di, final int idx) {

                        // The analytics event uses the label text of the chosen item.
                        Util.sendGAEvent(getApplication(), TAG, "Click Item Menu", cmd[idx].toString());

                        // ポップアップメニューを次クリック時に消す
                        di.cancel();

                        // The same selectedRowId from the long-press or the menu button is used
                        // for every action below.
                        if (cmd[idx].toString().equals(cmdRemoveOne)) {
                            // 項目の削除
                            checkRemoveOne(selectedRowId);

                        } else if (cmd[idx].toString().equals(cmdEdit)) {

                            // Editing keeps the current mode, so a record edited in the past-date
                            // view returns to that view.
                            mIsKeepUpMode = true;
                            DiaryRecordItem item = getEventData(selectedRowId);
                            item.setId(selectedRowId);
                            showEditActivity(item);

                        } else if (cmd[idx].toString().equals(cmdShare) || cmd[idx].toString().equals(cmdShareWithoutPhoto)
                                || cmd[idx].toString().equals(cmdCancelShared)) {
                            // 画像・テキストまたはテキストのみ　または、共有停止
                            final boolean withPhoto = cmd[idx].toString().equals(cmdShare)?true:false;
                            // Mapping to saveShareConfigToServer(isPublic, isTextOnly): share
                            // gives (true, false), share without photo gives (true, true), and
                            // cancel gives (false, true), which means family scope with text type.
                            final boolean isCancel = cmd[idx].toString().equals(cmdCancelShared)?true:false;

                            if (!cmd[idx].toString().equals(cmdCancelShared)) {

                                // Making a record public needs the sharing policy accepted once;
                                // cancelling a share skips that check.
                                if (GrowthDetail.isShareDiaryPolicyConfirmed(Growth.this)) {
                                    saveShareConfigToServer(selectedRowId, !isCancel, !withPhoto);
                                } else {
                                    GrowthDetail.showShareDiaryPolicyNotice(Growth.this, new GrowthDetail.PolicyConfirmListener() {
                                        @Override
                                        public void confirmed(boolean yes) {
                                            if (yes) {
                                                saveShareConfigToServer(selectedRowId, !isCancel, !withPhoto);
                                            }
                                        }
                                    });
                                }

                            } else {
                                saveShareConfigToServer(selectedRowId, !isCancel, !withPhoto);
                            }
                        }
                    }//ポップアップ　メニュー内のクリック処理
                })//ポップアップメニューの表示
                .create()
                .show();
    }



    /**
     * updateList
     */
    private void updateList()
    {
        // Re-queries under the lock that onPause holds while closing, so a late sync callback
        // cannot re-query a cursor that is being closed.
        synchronized (EvvoLin.dbLock) {
            // 画面クローズ後であればカーソルはnull
            if (mCursor != null) {
                mCursor.requery();
            }
        }

        updateEmptyView();
    }

    /**
     * The empty text appears only in TODAY mode, with no sync running, when there is no cursor, no
     * adapter or no rows.
     */
    private void updateEmptyView() {
        if (isTodayDateMode()
                && ((mCursor == null) || (mAdaptor == null) || (mAdaptor.getCount() <= 0))
                && (isDoingDownSync == false)) {
            // 同期処理を行っているなら空データのメッセージを表示しない
            mTvFooterEmptyData.setVisibility(View.VISIBLE);
        } else {
            mTvFooterEmptyData.setVisibility(View.GONE);
        }
    }


    /**
     * deleteEvent
     *
     * @param item list item
     *
     * @return boolean result
     */
    public boolean deleteEvent(DiaryRecordItem item) {
        // TODAY deletes the live row. PAST_DATE deletes the pattern row, then looks up the live
        // row by diary id and deletes it as well; the result is that of the live deletion when a
        // live row exists.
        if (isTodayDateMode()) {
            // real time recorded data
            return dbHelper.deleteEvent(item.getRowId());
        } else {
            boolean result;
            // pattern data
            result = dbHelper.deleteEventToPatternData(item.getRowId());
            if (result) {
                String diaryId = item.getDiaryId();
                DiaryRecordItem itemRealTimeDb = dbHelper.getEventData(mCurrentBabyId, diaryId);
                if ((itemRealTimeDb != null) && (itemRealTimeDb.getRowId() >= 0)) {
                    result = dbHelper.deleteEvent(itemRealTimeDb.getRowId());
                }
            }

            return result;
        }
    }
    /**
     * メソッド:    createDB<br>
     * 説明:    DBを生成する。<br>
     * 
     * @param isForced 強制的再生成の場合はtrue
     */
    private void createDB(boolean isForced)
    {
        // false asks the helper not to force recreation.
        dbHelper.createDatabase(isForced);
    }

    /**
     * CursorAdapterで表示するデータをViewにバインドするViewBinder
     *
     * @return ViewBinder
     */
    private SimpleCursorAdapter.ViewBinder getViewBinder() {
        // Returns true for the views it binds itself; returning false lets SimpleCursorAdapter
        // apply its default binding.
        if (mViewBinder == null) {
            mViewBinder = new SimpleCursorAdapter.ViewBinder() {
                final View.OnClickListener itemMenuClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag is the Integer _id stored by the lyHead branch, so the menu
                        // button acts on its own row.
                        Integer rowId = (Integer) view.getTag();
                        selectedRowId = rowId.intValue();
                        popupCmd();
                    }
                };

                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                    // Shows the record's date from date_millis, formatted by
                    // EvvoLinUtils.getDayString.
                    if (view.getId() == R.id.tvDateFromDays) {
                        TextView tvDays = (TextView) view;
                        long colDate = cursor.getLong(cursor.getColumnIndex("date_millis"));

                        tvDays.setText(getDateStringFromMillis(colDate));
                        return true;

                    } else if (view.getId() == R.id.tvShared) {
                        TextView tvShared = (TextView) view;
                        String sharedScope = cursor.getString(cursor.getColumnIndex("shared_scope"));
                        // The label shows only for the scope "public"; any other value, null
                        // included, hides it.
                        if ("public".equals(sharedScope)) {
                            tvShared.setVisibility(View.VISIBLE);
                        } else {
                            tvShared.setVisibility(View.GONE);
                        }
                        return true;
                    }

                    // The age label is the number of days between birth and the record date,
                    // mapped through SettingsUtil.getGrowthDay; it is 1 when no birthday is set.
                    if (view.getId() == R.id.tvDays) {
                        TextView tvDays = (TextView) view;

                        long colDate = cursor.getLong(cursor.getColumnIndex("date_millis"));
                        int days = 1;

                        if (birthCalendar != null) {
                            long birthMilis = birthCalendar.getTimeInMillis();

                            days = (int) EvvoLinUtils.getDaysBetween(birthMilis, colDate);
                            days = SettingsUtil.getInstance().getGrowthDay(days);
                        }

                        String daysStr = getString(R.string.n_days, days);
                        tvDays.setText(daysStr);
                        return true;

                    } else if (view.getId() == R.id.lyGrowth) {
                        // Hides the whole measurement block when head, weight and height are all 0
                        // or less.
                        int headIndex = cursor.getColumnIndex("head");
                        int weightIndex = cursor.getColumnIndex("weight");
                        int heightIndex = cursor.getColumnIndex("height");

                        float head = cursor.getFloat(headIndex);
                        float weight = cursor.getFloat(weightIndex);
                        float height = cursor.getFloat(heightIndex);

                        // 成長記録が無ければ非表示にする
                        if ((head <= 0) && (weight <= 0) && (height <= 0)) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }

                        return true;

                    } else if (view.getId() == R.id.lyHead) {
                        // Reaches the row menu button by fixed positions (parent's parent, first
                        // child, fifth child) and checks its id before using it, so changing the
                        // row layout breaks this path.
                        ViewGroup rootView = (ViewGroup) view.getParent().getParent();
                        ViewGroup itemMenuLayout = (ViewGroup) rootView.getChildAt(0);
                        ImageButton ib = (ImageButton) itemMenuLayout.getChildAt(4);

                        if (ib.getId() == R.id.ibGrowthItemMenu) {
                            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                            ib.setTag(Integer.valueOf(rowId));
                            ib.setOnClickListener(itemMenuClickListener);
                        }

                        // データ追加時にアニメーションを表示してわかりやすくする
                        if ((mRowIdToNeedUpdatingAnimation >= 0)
                                && (cursor.getPosition() == mRowIdToNeedUpdatingAnimation)) {
                            mRowIdToNeedUpdatingAnimation = -1;
                            final ViewGroup itemView = (ViewGroup) view.getParent().getParent().getParent();
                            if (itemView != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlphaAnimation anim = new AlphaAnimation(1.00f, 0.40f);
                                        anim.setDuration(300); // milliseconds
                                        anim.setRepeatCount(3);
                                        anim.setRepeatMode(Animation.REVERSE);
                                        itemView.startAnimation(anim);
                                    }
                                });
                            }
                        }

                        // Rows whose measurement block is GONE skip filling the values.
                        if (((View) view.getParent()).getVisibility() == View.GONE) {
                            return true;
                        }

                        ViewGroup layoutView = (ViewGroup) view;
                        TextView valueText = (TextView) layoutView.getChildAt(1);
                        TextView unitText = (TextView) layoutView.getChildAt(2);

                        float head = cursor.getFloat(cursor.getColumnIndex("head"));
                        String headUnit = cursor.getString(cursor.getColumnIndex("head_size_unit"));

                        // The value is converted from the stored unit to the unit shown in
                        // settings. Converted values of 10 or more use the one-decimal format
                        // (45.3), smaller ones the two-decimal format (3.25); 0 or a missing unit
                        // shows "-".
                        if ((head <= 0) || (headUnit == null)) {
                            valueText.setText("-");
                        } else {
                            float headConverted = UnitUtils.convertLengthValue(head, headUnit);
                            if (headConverted >= 10.0f) {
                                valueText.setText(getString(R.string.format_float_value_d_point_1, headConverted));
                            } else {
                                valueText.setText(getString(R.string.format_float_value_d_point_2, headConverted));
                            }
                        }

                        // The unit label always comes from settings, matching the converted value
                        // and not the stored unit.
                        unitText.setText(UnitUtils.getLengthUnit(getApplicationContext()));

                        return true;

                    } else if (view.getId() == R.id.lyWeight) {
                        // Weight follows the same rules as head size, using convertWeightValue and
                        // the weight unit from settings.
                        if (((View) view.getParent()).getVisibility() == View.GONE) {
                            return true;
                        }

                        ViewGroup layoutView = (ViewGroup) view;
                        TextView valueText = (TextView) layoutView.getChildAt(1);
                        TextView unitText = (TextView) layoutView.getChildAt(2);

                        float weight = cursor.getFloat(cursor.getColumnIndex("weight"));
                        String weightUnit = cursor.getString(cursor.getColumnIndex("weight_unit"));

                        if ((weight <= 0) || (weightUnit == null)) {
                            valueText.setText("-");
                        } else {
                            float weightConverted = UnitUtils.convertWeightValue(weight, weightUnit);
                            if (weightConverted >= 10.0f) {
                                valueText.setText(getString(R.string.format_float_value_d_point_1, weightConverted));
                            } else {
                                valueText.setText(getString(R.string.format_float_value_d_point_2, weightConverted));
                            }
                        }

                        unitText.setText(UnitUtils.getWeightUnit(getApplicationContext()));

                        return true;

                    } else if (view.getId() == R.id.lyHeight) {
                        // Height follows the same rules as head size, converted with the length
                        // converter.
                        if (((View) view.getParent()).getVisibility() == View.GONE) {
                            return true;
                        }
                        ViewGroup layoutView = (ViewGroup) view;
                        TextView valueText = (TextView) layoutView.getChildAt(1);
                        TextView unitText = (TextView) layoutView.getChildAt(2);

                        float height = cursor.getFloat(cursor.getColumnIndex("height"));
                        String heightUnit = cursor.getString(cursor.getColumnIndex("height_unit"));

                        if ((height <= 0) || (heightUnit == null)) {
                            valueText.setText("-");
                        } else {
                            float heightConverted = UnitUtils.convertLengthValue(height, heightUnit);
                            if (heightConverted >= 10.0f) {
                                valueText.setText(getString(R.string.format_float_value_d_point_1, heightConverted));
                            } else {
                                valueText.setText(getString(R.string.format_float_value_d_point_2, heightConverted));
                            }
                        }

                        unitText.setText(UnitUtils.getLengthUnit(getApplicationContext()));

                        return true;

                    } else if (view.getId() == R.id.tvGrowth) {

                        // 日記テキストが無かった場合は１行分のスペースを見せない
                        TextView tvGrowth = (TextView) view;
                        // An empty diary text hides the line so that it takes no space.
                        String growth = cursor.getString(cursor.getColumnIndex("growth"));
                        if (TextUtils.isEmpty(growth)) {
                            tvGrowth.setVisibility(View.GONE);
                        } else {
                            tvGrowth.setText(growth);
                            tvGrowth.setVisibility(View.VISIBLE);
                        }
 
                        return true;

                    } else if (view.getId() == R.id.ivPicture) {
                        // image_num selects the path: -100 loads the exported file under external
                        // storage, 1 a single middle-size URL, and more than 1 parses the "images"
                        // JSON into a URL per image. Any other value passes the id itself, and an
                        // empty id clears the view.
                        ImageContainerView ivPicture = (ImageContainerView) view;

                        int imageIndex = cursor.getColumnIndex("image_id");
                        int imageNumIndex = cursor.getColumnIndex("image_num");
                        String imageId = cursor.getString(imageIndex);
                        long imageNum = cursor.getLong(imageNumIndex);

                        // 画像IDが登録されている場合は表示する
                        if (!TextUtils.isEmpty(imageId)) {

                            // エクスポートされた画像
                            if (imageNum == -100) {
                                File imgFile = new  File(Environment.getExternalStorageDirectory() + File.separator + "baby_time" + File.separator + GrowthDBOpenHelper.getSubFolderPathForImageExport(), imageId);
                                Log.w(TAG, "imgFile=" + imgFile.getAbsolutePath());
                                if (imgFile.exists()) {
                                    ivPicture.init(imgFile);
                                } else {
                                    Log.e(TAG, "cannot find exported image");
                                }

                            } else if (imageNum == 1) {
                                String url = ImageApi.getImageUrlWithImageId(imageId, Image.SIZE_TYPE_MIDDLE);
                                ivPicture.init(url);

                            } else if (imageNum > 1) {
                                String imagesField = cursor.getString(cursor.getColumnIndex("images"));
                                Gson gson = new Gson();
                                Image images[] = gson.fromJson(imagesField, Image[].class);

                                if ((images != null) && (images.length > 0)) {
                                    String[] url = new String[images.length];
                                    for (int i = 0; i < images.length; i++) {
                                        String imgId = images[i].get_id();
                                        url[i] = ImageApi.getImageUrlWithImageId(imgId, Image.SIZE_TYPE_MIDDLE);
                                    }
                                    ivPicture.init(url);
                                } else {
                                    // If the JSON gives no images, the raw image id is passed on
                                    // as a single entry.
                                    ivPicture.init(new String[] {imageId});
                                }

                            } else {
                                ivPicture.init(new String[]{imageId});
                            }

                        } else {
                            ivPicture.init(new String[] {});
                        }

                        return true;
                    }

                    return false;
                }
            };
        }
        return mViewBinder;
    }

    /**
     * アダプタを設定する（表示する内容）
     */
    private void setAdaptor() {

        // The mode chooses between the live table and the pattern table for mTargetDateMillis.
        if (isTodayDateMode()) {
            mAdaptor = dbHelper.getCursorAdapter(mCurrentBabyId);
        } else {
            mAdaptor = dbHelper.getCursorAdapterFromPatternData(mCurrentBabyId, mTargetDateMillis);
        }

        if (mAdaptor != null) {
            Cursor oldCursor = mCursor;
            mCursor = mAdaptor.getCursor();
            ((SimpleCursorAdapter) mAdaptor).setViewBinder(getViewBinder());
            mListView.setAdapter(mAdaptor);
            // The old cursor is closed only after the new adapter is installed, and only if it is
            // a different object. If no adapter could be built, the old cursor and list stay as
            // they were.
            synchronized (EvvoLin.dbLock) {
                if (oldCursor != null && oldCursor != mCursor && !oldCursor.isClosed()) {
                    oldCursor.close();
                }
            }
        }

        // 表示するリストのデータ０の場合、メッセージを表示するようにする
        updateEmptyView();


    }

    private void saveShareConfigToServer(final long id, final boolean isPublic, final boolean isTextOnly) {

        // Read by the current mode, so in PAST_DATE mode the pattern record is sent.
        final DiaryRecordItem item = getEventData(id);

        if (item == null) {
            Log.w(TAG, "saveShareConfigToServer(): skipped!");
            Util.showToast(this, getString(R.string.error_failed_to_save));
            return;
        }

        // Config Shared Field
        if (isPublic) {
            item.setSharedScope("public");
        } else {
            item.setSharedScope("family");
        }

        if (isTextOnly) {
            item.setShareType("T");
        } else {
            item.setShareType("B");
        }

        // A public share of a record with no shareable content stops here with a toast and no
        // server call.
        if (isPublic) {
            if (!GrowthDetail.hasContentToShare(item)) {
                Util.showToast(Growth.this, getString(R.string.not_shared_because_of_no_content_to_share));
                return;
            }
        }

        new DiaryRecordSyncManager.DiaryRecordTask(this, item, DiaryRecordSyncManager.DiaryRecordTask.Action.CHANGE_SHARE, new DiaryRecordSyncManager.DiaryRecordTask.OnFinish() {
            @Override
            public void done(boolean success, DiaryRecordItem item) {
                if (success) {
                    // Only after the server accepts is the local copy updated, the list scrolled
                    // to the row and re-queried.
                    updateEventByEventData(item);
                    String message = getString(R.string.success_sync);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    updateList();

                } else {
                    Log.e(TAG, "change Public Config Error!");
                }
            }
        }).execute((ArrayList) null);

    }

    /**
     * 成長記録イベントを更新する
     *
     * @param item item to be updated
     *
     * @return result of the update
     */
    private long updateEventByEventData(DiaryRecordItem item) {

        // TODAY bumps the action counter stored by dbHelper and updates the live row. PAST_DATE
        // updates the pattern row and copies the change to the live row with the same diary id.
        long rowId;
        if (isTodayDateMode()) {
            mCurrentCount = dbHelper.getActionCount();
            mCurrentCount++;
            dbHelper.setActionCount(mCurrentCount);

            rowId = dbHelper.updateEvent(item);

        } else {
            rowId = dbHelper.updateEventToPatternData(item);
            if (rowId >= 0) {
                long originalRowId = item.getRowId();
                String diaryId = item.getDiaryId();
                DiaryRecordItem itemRealTimeDb = dbHelper.getEventData(mCurrentBabyId, diaryId);
                if ((itemRealTimeDb != null) && (itemRealTimeDb.getRowId() >= 0)) {
                    // 実データも変更
                    item.setId(itemRealTimeDb.getRowId()); // 実データのIdに切り替え
                    dbHelper.updateEvent(item);
                    item.setId(originalRowId);  // パターンデータのIDに戻す
                }
            }
        }

        // Only a positive result scrolls to the row; a result of 0 returns without scrolling.
        if (rowId > 0) {
            setPositionByRowIdAfterUpdated((int) item.getRowId());
        }

        return rowId;
    }

    private void deleteDiaryToServer(final long rowId) {

        // Looked up by mode; a missing record gives a toast and nothing is sent.
        final DiaryRecordItem item = getEventData(rowId);

        if (item == null) {
            Log.w(TAG, "deleteDiaryToServer(): skipped!");
            Util.showToast(this, getString(R.string.error_failed_to_save));
            return;
        }

        new DiaryRecordSyncManager.DiaryRecordTask(this, item, DiaryRecordSyncManager.DiaryRecordTask.Action.DELETE, new DiaryRecordSyncManager.DiaryRecordTask.OnFinish() {
            @Override
            public void done(boolean success, DiaryRecordItem item) {
                if (success) {
                    // The local deletion follows the server's success; its own result decides
                    // between the removed and error toasts.
                    boolean result = deleteEvent(item);
                    if (result) {
                        Toast.makeText(getApplicationContext(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_while_removing), Toast.LENGTH_SHORT).show();
                    }
                    updateList();
                } else {
                    Log.e(TAG, "delete Event() Error!");
                }
            }
        }).execute((ArrayList) null);    }

    /**
     * update ListView.
     *
     * @param rowId updated item to be scrolled
     */
    private void setPositionByRowIdAfterUpdated(final int rowId) {
        // Posted to the UI thread; it re-queries, rebinds and scans for rowId like
        // setPositionByRowIdIfUpdated, always blinking and using a height/6 offset.
        Log.w(TAG, "setPositionByRowIdAfterUpdated: rowId=" + rowId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCursor == null) {
                    Log.e(TAG, "mCursor is null in setPositionByRowIdAfterUpdated()");
                    return;
                }

                mCursor.requery();
                mAdaptor.notifyDataSetChanged();
                mListView.setAdapter(mAdaptor);

                int pos = -1;
                int count = mAdaptor.getCount();
                for (int i = 0; i < count; i++) {
                    long itemId = mAdaptor.getItemId(i);
                    if (itemId == rowId) {
                        pos = i;
                        break;
                    }
                }

                if (pos >= 0) {
                    mRowIdToNeedUpdatingAnimation = pos;
                    pos += mListView.getHeaderViewsCount();

                    int height = mListView.getHeight();

                    mListView.setSelectionFromTop(pos, height / 6); // 画面サイズより大きい場合はnot workingになる場合がある
                }

            }
        });
    }

    private boolean isTodayDateMode() {
        return mDateMode == DateMode.TODAY;
    }

    /////////////////////////////////////////////////////////////////////////////
    // ベビー用プロフィール画像表示制御部分
    /////////////////////////////////////////////////////////////////////////////
    private ImageButton mCurrentBabyButton;
    private PhotoAlbumManager mPhotoAlbumManager;
    /**
     * Adapter index of the row to blink, -1 for none; the binder clears it after one blink.
     */
    private int mRowIdToNeedUpdatingAnimation = -1;
    /**
     * Null when no birthday is set; initBirthdayInfo sets it.
     */
    private Calendar birthCalendar;


    /**
     * ツールバーにある現在のベビーボタンのイメージを設定する
     *
     */
    private void setCurrentBabyImage() {
        // Shows the downloaded icon cropped to a circle, or the default profile drawable when the
        // baby has no image.
        BabyListManager babyListManager = BabyListManager.getInstance();
        BabyListItem babyListItem = babyListManager.getBabyListItem(mCurrentBabyId);

        if (babyListItem.isImageAvailable()) {
            File imagePath = babyListItem.getDownloadedImageForIcon();
            Glide.with(this).load(imagePath)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(mCurrentBabyButton);

        } else {
            Glide.with(this).load(R.drawable.icn_profile_default)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(mCurrentBabyButton);
        }
    }

    @Override
    protected void onBabySelected(BabyListItem item) {
        // Order matters: the mode is reset and birthday data loaded before the adapter is rebound,
        // then the list is refreshed and a sync check runs for the new baby.
        super.onBabySelected(item);

        mCurrentBabyId = item.getBabyId();
        setDateModeToToday();
        initBirthdayInfo();
        setCurrentBabyImage();
        setAdaptor();
        updateList();
        checkAndDownSyncFirst();
        checkIfSyncNeeded();
    }

    @Override
    protected int getCurrentNavItemID() {
        // Tells BaseActivity which navigation entry this screen is.
        return R.id.growth_diary;
    }

    private String getDateStringFromMillis(long millis) {
        return EvvoLinUtils.getDayString(getApplicationContext(), millis, false );
    }

    /**
     * Returns an empty string when the day count maps to no positive time.
     */
    private String getDateStringFromDays(int days) {
        long colMillis = EvvoLinUtils.getMillisByAgeDay(getApplicationContext(), birthCalendar, days);

        String daysStr = "";

        if (colMillis > 0) {
            daysStr = getDateStringFromMillis(colMillis);
        } else {
            // No date record
            daysStr = "";
        }

        return daysStr;
    }


    private void showCalendarToSelectPastDate() {

        // 初期日付をセット
        Calendar c = Calendar.getInstance();
        // The picker opens on the day now shown: the end of today or the chosen past day.
        c.setTimeInMillis(mTargetDateMillis);
        int year = c.get(Calendar.YEAR);        // 年
        int month = c.get(Calendar.MONTH);    // 月
        int day = c.get(Calendar.DAY_OF_MONTH); // 日

        // カレンダーを開く
        Context context = Util.getSafeContextForDatePicker(this);
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                Log.d(TAG, "year="+year+", month="+monthOfYear+", dayOfMonth="+dayOfMonth);

                Calendar c = Calendar.getInstance();

                // The picked day is taken at midnight. Today's midnight lies before now, so today
                // is accepted and handled as TODAY, while any later day fails the check and asks
                // the user to pick again.
                c.set(year, monthOfYear, dayOfMonth);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                if (c.getTimeInMillis() >= System.currentTimeMillis()) {
                    Util.showToast(Growth.this,getString(R.string.select_date_again));
                } else {
                    // same day as today ?
                    if (EvvoLinUtils.getStartMillisFromDayMillis(c.getTimeInMillis()) == EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis())) {
                        setDateModeToToday();
                        setAdaptor();
                    } else {
                        // 過去日のデータ表示モードに設定する
                        setDateModeToPastDate(c.getTimeInMillis());

                        isDoingDownSync = true;

                        // The key is null after setDateModeToPastDate, so this fetches the first
                        // pattern page for the chosen day.
                        DiaryRecordSyncManager.getInstance().patternDownSyncNextInBackground(mCurrentBabyId, mTargetDateMillis, mPatternSyncNextKey, new DiaryRecordSyncManager.DownSyncCallback() {
                            @Override
                            public void done(DiaryRecordSyncManager.DownSyncResult result) {
                                Log.d(this.getClass().getSimpleName(), String.format("numSuccess = %d", result.numSuccess));

                                // Cleared right away on the callback thread, before the list is
                                // rebound.
                                isDoingDownSync = false;

                                mPatternSyncNextKey = result.nextKey;
                                Log.d("Growth", "pattern diary next_key=" + mPatternSyncNextKey);

                                if (result.numSuccess >= 0) {
                                    // バックグラウンドからＵＩスレッドに戻す
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.w(TAG, "synced! update ListView!");
                                            // Rebinding builds the pattern adapter for
                                            // mTargetDateMillis on the UI thread.
                                            setAdaptor();
                                        }
                                    });

                                } else {
                                    // 失敗
                                    Log.e(TAG, String.format("downSync failed!"));
                                    blockSyncByError = true;
                                }

                                // Hides the spinner after a failure or when nothing came back;
                                // PERMISSION_ERROR adds the permission hint to the toast.
                                if (blockSyncByError || (result.numSuccess <= 0)) {
                                    final BackendError backendError = result.backendError;

                                    // バックグラウンドからＵＩスレッドに戻す
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // プログレスバーを元に戻す
                                            mLayoutFooterLoading.setVisibility(View.GONE);

                                            if (blockSyncByError == true) {
                                                String message = getString(R.string.failed_to_sync);

                                                // ★シンク処理が失敗した場合
                                                // それがパーミッションエラーの場合はメッセージを設定する
                                                if ((backendError != null) && (!TextUtils.isEmpty(backendError.getCode()))) {
                                                    if ("PERMISSION_ERROR".equals(backendError.getCode())) {
                                                        message += "\n" + getString(R.string.sync_baby_info_or_check_permission);
                                                    }
                                                }

                                                Util.showToast(Growth.this, message);

                                                Log.e("Growth", "failed to sync in footer loading(blockSyncByError)");
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        }, year, month, day);

        datePickerDialog.show();
    }

    // 最新の記録を閲覧するモードに設定する
    private void setDateModeToToday() {
        // Clears the pattern cache table on every call, so pattern rows never carry over into a
        // later past-date view.
        mDateMode = DateMode.TODAY;
        mPatternSyncNextKey = null;
        dbHelper.clearTableForPatterModeCache();
        mTargetDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(System.currentTimeMillis());
        mBackToRecentLayout.setVisibility(View.GONE);
    }

    // 過去日のデータを閲覧するモードに設定する
    private void setDateModeToPastDate(long targetDateMillis) {
        // Stores the end of the chosen day and shows the header that leads back to the latest
        // records.
        mDateMode = DateMode.PAST_DATE;
        mPatternSyncNextKey = null;
        dbHelper.clearTableForPatterModeCache();
        mTargetDateMillis = EvvoLinUtils.getEndMillisFromDayMillis(targetDateMillis);
        mBackToRecentLayout.setVisibility(View.VISIBLE);
    }

    // 編集画面または新規記録画面を表示する
    private void showEditActivity(DiaryRecordItem item){
        // GrowthDetail reads these extras: the item and "type_edit" for editing, or the age in
        // days and "type_create" for a new record, each with the mode string.
        Intent intent = new Intent(this, GrowthDetail.class);
        final String mode;

        if (item != null) {
            intent.putExtra("DiaryRecordItem", item);
            intent.putExtra("extra_type", "type_edit");
            mode = isTodayDateMode() ? "mode_today" : "mode_past";
            intent.putExtra("extra_mode", mode);
            startActivityForResult(intent, REQUEST_CODE_FOR_EDIT);
        } else {
            intent.putExtra("days", mDays);
            intent.putExtra("extra_type", "type_create");
            mode = isTodayDateMode() ? "mode_today" : "mode_past";
            intent.putExtra("extra_mode", mode);
            startActivityForResult(intent, REQUEST_CODE_FOR_CREATE);
        }
    }

    // Show detail activity
    private void showDetailActivity(DiaryRecordItem item){
        // Opens the same screen with "type_detail"; its result comes back through
        // REQUEST_CODE_FOR_DETAIL_PAGE.
        Intent intent = new Intent(this, GrowthDetail.class);
        intent.putExtra("DiaryRecordItem", item);
        intent.putExtra("extra_type", "type_detail");
        final String mode = isTodayDateMode() ? "mode_today" : "mode_past";
        intent.putExtra("extra_mode", mode);

        startActivityForResult(intent, REQUEST_CODE_FOR_DETAIL_PAGE);
    }


    // FAB: 新規記録を表示するボタン
    private View.OnClickListener onAddNewDiary = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Only parents may create records; anyone else gets a toast.
            boolean isPermitted = BabyListManager.getInstance().getCurrentBabyListItem().isParent();

            if (isPermitted) {
                // もし過去データ表示モードだった場合は、最新モードにしてから表示する
                setDateModeToToday();
                // The list switches back to the latest records before the create screen opens.
                setAdaptor();

                Util.sendGAEvent(getApplication(), TAG, "Click Button", "Add New");
                showEditActivity(null);

            } else {
                // Show error message.
                Util.showToast(Growth.this, getString(R.string.err_not_permitted), Toast.LENGTH_SHORT);
            }
        }
    };

}
