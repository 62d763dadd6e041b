/*
 * Keeps the local activity-record database in step with the server and runs related background
 * server tasks. A singleton, created by init before any getInstance call, holds per-baby paging
 * keys and first-sync flags, mirrored as JSON in the key-value store. Down-sync pages records in
 * through downSyncOneRequest, and up-sync repeats upSyncOneRequest over dirty rows until none
 * remain; both run under the shared sSyncLock. getActivityRecord and getDailyRecordItem convert
 * between database rows, server records and DailyRecordItem. Pattern-mode data sits in a separate
 * store and a day is refetched only after ten minutes; nested AsyncTasks wrap these calls and the
 * board, growth and feedback requests behind dialogs and callbacks.
 */
package obvetra.application.evvolin.backend.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.StatInfo;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BulkActivityRecords;
import obvetra.application.evvolin.backend.model.BulkActivityRecordsResult;
import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.DailyActivityRecordListResult;
import obvetra.application.evvolin.backend.model.Group.GroupingResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionBath;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionDriedMilk;
import obvetra.application.evvolin.backend.model.OptionEtc;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.backend.model.OptionMedicine;
import obvetra.application.evvolin.backend.model.OptionPlay;
import obvetra.application.evvolin.backend.model.OptionPumpedMilk;
import obvetra.application.evvolin.backend.model.OptionPumping;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.OptionSnack;
import obvetra.application.evvolin.backend.model.OptionTemperature;
import obvetra.application.evvolin.backend.model.OptionWeaning;
import obvetra.application.evvolin.backend.model.RecentActivityRecord;
import obvetra.application.evvolin.backend.model.RecentActivityRecordParams;
import obvetra.application.evvolin.backend.model.RecentActivityRecordResult;
import obvetra.application.evvolin.backend.model.RecentActivityStatusParams;
import obvetra.application.evvolin.backend.model.RecentActivityStatusResult;
import obvetra.application.evvolin.backend.model.SimpleActivityRecordListParams;
import obvetra.application.evvolin.backend.model.Summary;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItemResult;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.GroupingBabySummary;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.Chart.ActivityTimeDataSet;

/*
 * Coordinates syncing of activity records with the server: singleton setup, saved sync state,
 * down-sync and up-sync flows, and the sync result types.
 *
 * Uploads locally dirty activity records for one baby and type in a single bulk request. Flags are
 * cleared only after the server reply, and only for the ids the server returned.
 *
 * Converts server activity records into local DailyRecordItem rows, pages recent data down from
 * the server, and keeps per-baby widget info in memory and in the key-value store.
 */
public class ActivityRecordSyncManager
{
    /**
     * Log tag; most log calls below pass the same text as a literal instead of this constant.
     */
    public static final String TAG = "ActivitySyncMgr";
    /**
     * Store key for the JSON map from baby id to the paging key of that baby's next older
     * down-sync page.
     */
    public static final String PREF_KEY_SAVED_NEXT_KEY_MAP =
            "pref_key_saved_next_key_map_for_activity";
    /**
     * Store key for the JSON map from baby id to whether a first down-sync has finished for that
     * baby.
     */
    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP =
            "pref_key_first_sync_done_map_for_activity";
    /**
     * Store key for the JSON map from baby id to WidgetInfo; saveWidgetInfoToStore and
     * getWidgetInfoFromStore write the same text as a literal, so a change here must be made there
     * too.
     */
    public static final String PREF_KEY_MAP_OF_WIDGET_INFO_FROM_SERVER =
            "pref_key_map_of_widget_info_from_server";

    /**
     * Direction names. syncDailyActivityOfDay takes the same three strings as its base argument
     * but compares them as literals.
     */
    public static final String DIRECTION_NEXT = "next";
    public static final String DIRECTION_PREV = "prev";
    public static final String DIRECTION_TODAY = "today";

    /**
     * Chart types for runGrowthChartDataTask. GrowthChartDataTask maps 0, 1 and 2 to the server
     * types height, weight and head, and 3 to a merged load of height and weight.
     */
    public static final int GROWTH_TYPE_HEIGHT = 0;
    public static final int GROWTH_TYPE_WEIGHT = 1;
    public static final int GROWTH_TYPE_HEAD = 2;
    public static final int GROWTH_TYPE_OBESITY = 3;

    /**
     * Set once by init and never cleared; getInstance returns null until init has run.
     */
    private static ActivityRecordSyncManager sInstance = null;
    /**
     * Context and preferences are static so that the static nested tasks and WidgetInfo can reach
     * them without a manager reference; the constructor sets both.
     */
    private static Context mCtx = null;
    private static SharedPreferences mPref = null;
    /**
     * Shared monitor for all down-sync, up-sync and new-data check work, so only one of them talks
     * to the server and the local store at a time. Any object can be a monitor; a zero-length
     * array is used here.
     */
    public static final Object[] sSyncLock = new Object[0];

    /**
     * Minimum gap in milliseconds between two status checks in checkIfSyncNeededInBackground; 1000
     * is one second.
     */
    private static final long DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA = 1000;
    /**
     * Preference key for the wall-clock millis of the last new-data check.
     */
    private static final String PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA =
            "pref_key_last_time_for_checking_new_data";
    /**
     * 600000 ms is ten minutes: a day whose pattern data was fetched less than this long ago is
     * not requested again.
     */
    private static final long PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS = 600000L;
    /**
     * In-memory copy of the stored last-check time. A value of zero or below means the stored
     * value has not been read yet.
     */
    private long lastCheckTimeForNewData = -1;
    /**
     * Kept only in memory. While true, upSyncOneRequest marks each record it inserts as coming
     * from legacy data.
     */
    private boolean isUploadingLegacyData = false;

    /**
     * Page size for refresh down-syncs, and also the batch value that upSync hands to each
     * one-request pass.
     */
    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 50;
    /**
     * Page size when paging further back with downSyncNext and with the pattern paging calls.
     */
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 40;

    /**
     * Memory mirror of the stored widget-info map. It starts empty and is filled from the store on
     * the first miss in getWidgetInfoFromStore.
     */
    HashMap<String, WidgetInfo> mWidgetInfoCacheMap = new HashMap<>();
    /**
     * Per-baby paging key; a null value means the last page was reached. The whole map is replaced
     * when the stored JSON is read.
     */
    private HashMap<String, String> mNextKeyMap = null;
    /**
     * Per-baby flag telling whether a first down-sync succeeded; read by hasNextData and
     * downSyncNext.
     */
    private HashMap<String, Boolean> mFirstSyncDoneMap = null;
    /**
     * Maps a yyyyMMdd day string to the millis when that day's pattern data was last fetched. A
     * value of 0 marks a cleared day. Not persisted, so every process start refetches.
     */
    private HashMap<String, Long> mPatternModeCacheMap;

    /**
     * Returns the singleton. Before init has run it logs an error and returns null, so callers
     * such as the static tasks depend on init having been called first.
     */
    public static synchronized ActivityRecordSyncManager getInstance()
    {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    /**
     * Creates the singleton on the first call only; later calls keep the first context and ignore
     * the new one.
     */
    public static synchronized void init(Context context)
    {
        if (sInstance == null) {
            sInstance = new ActivityRecordSyncManager(context);
        }
    }

    /**
     * Loads saved sync state. BabyListManager and BackendApi must already be usable, since the
     * current baby id and the stored JSON are read here.
     */
    private ActivityRecordSyncManager(Context context)
    {
        mCtx = context;
        mPref = BackendApi.getSharedPreferences();
        // Resetting to -1 before the read makes getLastTimeForCheckingNewData load the stored
        // value instead of returning the field.
        lastCheckTimeForNewData = -1;
        lastCheckTimeForNewData = getLastTimeForCheckingNewData();
        isUploadingLegacyData = false;

        mNextKeyMap = new HashMap<String, String>();
        mFirstSyncDoneMap = new HashMap<String, Boolean>();

        // The current baby is used only to seed the maps when nothing has been stored yet.
        String currentBabyId =
                BabyListManager.getInstance().getCurrentBabyId();

        String savedNextKeyMap = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
        // Nothing stored yet: the current baby gets an explicit null key, which reads as no
        // further page.
        if (savedNextKeyMap == null) {
            mNextKeyMap.put(currentBabyId, null);
        }
        else {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            // The stored map replaces the empty one entirely; the current baby is seeded only when
            // nothing was stored.
            mNextKeyMap = gson.fromJson(savedNextKeyMap, type);
        }

        String savedFirstSyncDone = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if (savedFirstSyncDone == null) {
            // Nothing stored yet: the current baby starts as not synced, so hasNextData reports
            // more data until a first sync succeeds.
            mFirstSyncDoneMap.put(currentBabyId, false);
        }
        else {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Boolean>>() {}.getType();
            mFirstSyncDoneMap = gson.fromJson(savedFirstSyncDone, type);
        }

        // The pattern fetch stamps always start empty, so each day is fetched again after a
        // restart.
        mPatternModeCacheMap = new HashMap<String, Long>();
    }

    /**
     * Updates the cached time and writes it with apply, which persists asynchronously; the next
     * read uses the cached field.
     */
    private void saveLastTimeForCheckingNewData(long val)
    {
        lastCheckTimeForNewData = val;
        mPref.edit().putLong(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA, lastCheckTimeForNewData).apply();
    }

    /**
     * Resets the cache to -1 and removes the stored value, so the next read yields 0.
     */
    private void removeLastTimeForCheckingNewData()
    {
        lastCheckTimeForNewData = -1;
        mPref.edit().remove(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA).apply();
    }

    /**
     * Reads the store only while the cached value is not positive. A missing key yields 0, so the
     * one-second gap in checkIfSyncNeededInBackground is passed at once.
     */
    private long getLastTimeForCheckingNewData()
    {
        if (lastCheckTimeForNewData <= 0) {
            lastCheckTimeForNewData = mPref.getLong(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA, 0);
        }
        Log.d(TAG, "getLastTimeForCheckingNewData: " + lastCheckTimeForNewData);
        return lastCheckTimeForNewData;
    }

    /**
     * Read by upSyncOneRequest when it builds insert records.
     */
    public boolean isUploadingLegacyData()
    {
        return isUploadingLegacyData;
    }

    public void setUploadingLegacyData(boolean f)
    {
        isUploadingLegacyData = f;
    }

    /**
     * Hands the legacy import for one baby to the database helper and returns its success flag.
     */
    public boolean importLegacyActivityDatabase(String babyId)
    {
        return ActivityRecordDatabaseHelper.getInstance(mCtx).importLegacyDatabase(babyId);
    }

    /**
     * Returns the saved paging key for a baby, or null when the id is null, nothing is stored, or
     * the last page was reached.
     */
    public String getSavedNextKey(String currentBabyId)
    {
        if (currentBabyId == null) {
            Log.w(TAG, "getSavedNextKey() currentBabyId is null");
            return null;
        }

        // On a memory miss the whole map is reloaded from the store, replacing any entries held in
        // memory.
        if (!mNextKeyMap.containsKey(currentBabyId)) {
            String savedNextKeyMap = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
            if (savedNextKeyMap == null) {
                // Caching null for the baby means later calls find the key in memory and do not
                // read the store again.
                mNextKeyMap.put(currentBabyId, null);
                return null;
            }
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                mNextKeyMap = gson.fromJson(savedNextKeyMap, type);
            }
        }

        String nextKey = null;
        // A baby missing even from the reloaded map also yields null.
        if (mNextKeyMap.containsKey(currentBabyId)) {
            nextKey = mNextKeyMap.get(currentBabyId);
        }
        return nextKey;
    }

    /**
     * Stores a baby's paging key and writes the whole map back as JSON. A null baby id is ignored,
     * and a null key records that no further page exists.
     */
    private void setSavedNextKey(String currentBabyId, String nextKey)
    {
        if (currentBabyId != null) {
            mNextKeyMap.put(currentBabyId, nextKey);
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            String serializedString = gson.toJson(mNextKeyMap, type);
            BackendApi.putStringToStore(PREF_KEY_SAVED_NEXT_KEY_MAP, serializedString);
        }
    }

    /**
     * Forgets every baby's paging key in memory and in the store; used by the full reset.
     */
    private void removeSavedNextKeyAll()
    {
        if (mNextKeyMap != null) {
            mNextKeyMap.clear();
        }
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_SAVED_NEXT_KEY_MAP).apply();
    }

    /**
     * Returns whether a first down-sync finished for the baby; false for a null id, for an unknown
     * baby, or when nothing is stored. Synchronized on the manager, as is setFirstSyncDone.
     */
    public synchronized boolean getFirstSyncDone(String currentBabyId)
    {
        if (currentBabyId == null) {
            Log.w(TAG, "getFirstSyncDone() currentBabyId is null");
            return false;
        }

        // On a memory miss the whole stored map replaces the one in memory.
        if (!mFirstSyncDoneMap.containsKey(currentBabyId)) {
            String savedFirstSyncDone = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
            if (savedFirstSyncDone == null) {
                mFirstSyncDoneMap.put(currentBabyId, false);
                return false;
            }
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Boolean>>() {}.getType();
                mFirstSyncDoneMap = gson.fromJson(savedFirstSyncDone, type);
            }
        }

        boolean firstSyncDone = false;
        if (mFirstSyncDoneMap.containsKey(currentBabyId)) {
            firstSyncDone = mFirstSyncDoneMap.get(currentBabyId);
        }
        return firstSyncDone;
    }

    /**
     * Marks the baby as synced and writes the whole map back as JSON. It also stamps the new-data
     * check time with now on every call, even for a null id, which delays the next change check by
     * the one-second gap.
     */
    private synchronized void setFirstSyncDone(String currentBabyId)
    {
        if (currentBabyId != null) {
            mFirstSyncDoneMap.put(currentBabyId, true);
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Boolean>>() {}.getType();
            String serializedString = gson.toJson(mFirstSyncDoneMap, type);
            BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP, serializedString);
        }

        // save
        saveLastTimeForCheckingNewData(System.currentTimeMillis());
    }

    /**
     * Forgets every first-sync flag in memory and in the store, so every baby counts as not yet
     * synced.
     */
    private synchronized void removeFirstSyncDoneAll()
    {
        if (mFirstSyncDoneMap != null) {
            mFirstSyncDoneMap.clear();
        }
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_FIRST_SYNC_DONE_MAP).apply();
    }

    /**
     * True while a baby has no finished first sync, or while a paging key remains. Example: with
     * the first sync done and the saved key null it returns false, which ends paging in
     * downSyncMinimum2DaysData.
     */
    public boolean hasNextData(String currentBabyId)
    {
        // 반드시 이 순서로 체크해야 한다.
        // 1. sync 완료되었는가?
        // 2. nextKey가 있는가?
        return !getFirstSyncDone(currentBabyId) || getSavedNextKey(currentBabyId) != null;
    }

    /**
     * Starts SyncTask, which up-syncs, then down-syncs, behind a progress dialog and reports
     * nothing to the caller.
     */
    public void runSyncTask(android.app.Activity activity, String currentBabyId)
    {
        new SyncTask(activity, currentBabyId).execute();
    }

    /**
     * Same as above, but the listener receives the final result on the UI thread.
     */
    public void runSyncTask(android.app.Activity activity, String currentBabyId, OnSyncFinishListener listener)
    {
        new SyncTask(activity, currentBabyId, listener).execute();
    }

    /**
     * Runs downSyncNext on a new thread; the callback runs on that thread, not the UI thread.
     * Taking sSyncLock here and again inside downSyncNext works because Java monitors are
     * reentrant.
     */
    public void downSyncNextInBackground(final String currentBabyId, final DownSyncCallback downSyncCallback)
    {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run()
            {
                synchronized (sSyncLock) {
                    DownSyncResult downSyncResult = downSyncNext(currentBabyId);
                    downSyncCallback.done(downSyncResult);
                }
            }
        });
        thr.start();
    }

    /**
     * Runs patternDownSyncNext on a new thread under sSyncLock; the callback runs on that worker
     * thread.
     */
    public void patternDownSyncNextInBackground(final String currentBabyId,
                                                final long targetMillis,
                                                final String nextKey,
                                                final DownSyncCallback downSyncCallback)
    {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run()
            {
                synchronized (sSyncLock) {
                    DownSyncResult downSyncResult = patternDownSyncNext(currentBabyId, targetMillis, nextKey);
                    downSyncCallback.done(downSyncResult);
                }

            }
        });
        thr.start();
    }

    /**
     * Fetches the newest LIMIT_COUNT_FOR_REFRESH_REQUEST records with no paging key. Synced local
     * rows are deleted first on success, so the page replaces the synced part of the local store.
     */
    public DownSyncResult downSyncRefresh(String babyId)
    {
        synchronized (sSyncLock) {
            DownSyncResult downSyncResult = downSyncOneRequest(babyId,
                    LIMIT_COUNT_FOR_REFRESH_REQUEST, null, true);
            return downSyncResult;
        }
    } // downSyncRefresh

    /**
     * Same refresh with a caller-chosen page size.
     */
    public DownSyncResult downSyncRefresh(final String babyId, int count)
    {
        synchronized (sSyncLock) {
            DownSyncResult downSyncResult = downSyncOneRequest(babyId,
                    count, null, true);
            return downSyncResult;
        }
    } // downSyncRefresh

    /**
     * Fetches the next older page from the saved key. Until a first sync is done it passes true
     * for deletion, so the first page acts as a refresh. The check time is stamped before the
     * request.
     */
    public DownSyncResult downSyncNext(String babyId)
    {
        synchronized (sSyncLock) {
            saveLastTimeForCheckingNewData(System.currentTimeMillis());
            DownSyncResult downSyncResult = downSyncOneRequest(babyId,
                    LIMIT_COUNT_FOR_NEXT_REQUEST, getSavedNextKey(babyId), !getFirstSyncDone(babyId));
            return downSyncResult;
        }
    } // downSyncNext

    /**
     * Pages into the pattern store with the caller's key. It neither reads nor writes the saved
     * paging key or the first-sync flag; the next key comes back in the result.
     */
    public DownSyncResult patternDownSyncNext(String babyId, long targetMillis, String nextKey)
    {
        synchronized (sSyncLock) {
            DownSyncResult downSyncResult = patternDownSyncOneRequest(
                    babyId, LIMIT_COUNT_FOR_NEXT_REQUEST, targetMillis, nextKey);
            return downSyncResult;
        }
    }

    /**
     * Builds the request from a key and a size; a null key asks for the newest records.
     */
    private DownSyncResult downSyncOneRequest(String currentBabyId, int limit, String nextKey,
                                              boolean deleteSyncedItemsBefore)
    {
        ActivityRecordListParams params = new ActivityRecordListParams(currentBabyId);
        params.setNext_key(nextKey);
        params.setSize(limit);
        return downSyncOneRequest(currentBabyId, params, deleteSyncedItemsBefore);
    }

    /**
     * Requests one page, optionally clears synced rows, inserts records not yet stored and updates
     * the saved paging key. numSuccess is the number of rows inserted, or -1 with backendError on
     * failure.
     */
    private DownSyncResult downSyncOneRequest(String currentBabyId,
                                              ActivityRecordListParams params,
                                              boolean deleteSyncedItemsBefore)
    {
        // Starts at -1 so that any return before the success path reads as a failure.
        DownSyncResult ret = new DownSyncResult(-1);
        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mCtx);
        int paramSize = params.getSize();

        BackendResult<ActivityRecordListResult> backendResult =
                Activity.getActivityRecord(params, true);

        if (backendResult.isOk()) {
            ActivityRecordListResult result = backendResult.getData();
            Log.d(TAG, "last id:" + result.getNextId() + ", ts:" + result.getNextTs());

            // Deletion runs only after a successful request, so a failed refresh leaves local data
            // as it was.
            if (deleteSyncedItemsBefore) {
                int numDeletedItems = db.deleteSyncedItems(currentBabyId);
                Log.d(TAG, numDeletedItems + " synced items deleted!");
            }

            ActivityRecordResult[] activityRecords = result.getActivityRecordResults();
            // Page rules, with a limit of 40: zero records marks the first sync done and clears
            // the key; 25 records clears the key as the last page; 40 records saves the server's
            // next id for the following call.
            if (activityRecords == null || activityRecords.length == 0) {
                setFirstSyncDone(currentBabyId);
                setSavedNextKey(currentBabyId, null);
                ret.numSuccess = 0;
                ret.nextKey = null;
                return ret;
            } else if (activityRecords.length < paramSize) {
                setSavedNextKey(currentBabyId, null);
            } else {
                setSavedNextKey(currentBabyId, result.getNextId());
            }

            ArrayList<DailyRecordItem> items = new ArrayList<DailyRecordItem>();
            for (int i = 0; i < activityRecords.length; i++)
            {
                String debugMsg = String.format("activity[%02d]: %s", i, activityRecords[i].toString());
                Log.d(TAG, debugMsg);

                // Records already present locally are skipped, so overlapping pages add no
                // duplicate rows; skipped records are not counted in numSuccess.
                if (db.isExist(currentBabyId, activityRecords[i].get_id())) {
                    continue;
                }

                DailyRecordItem tmpItem = getDailyRecordItem(activityRecords[i].toActivityRecord());
                items.add(tmpItem);

            }

            // Inserts the whole batch in one call; an empty list is passed as well when every
            // record was skipped.
            db.bulkInsert(items);
            ret.numSuccess = items.size();


            // The result's key and timestamp keep their defaults of null and 0 when the server
            // left them out.
            if (result.getNextId() != null) {
                ret.nextKey = result.getNextId();
            }

            if (result.getNextTs() > 0) {
                ret.nextTimestamp = result.getNextTs();
            }

            // numSuccess is never negative here, so every successful page marks the baby's first
            // sync done and stamps the check time.
            if (ret.numSuccess >= 0) {
                setFirstSyncDone(currentBabyId);
            }

            return ret;
        } else { // if (backendResult.isOk())
            // On failure nothing is deleted, inserted or saved; only the error is returned.
            ret.backendError = backendResult.getBackendError();
            return ret;
        }
    }

    /**
     * A paging key takes priority over the target time; the target is used only when no key is
     * given and it is positive. Millis become seconds, e.g. 1500000000000 is sent as 1500000000.0.
     */
    private DownSyncResult patternDownSyncOneRequest(
            String currentBabyId, int limit, long targetMillis, String nextKey)
    {
        ActivityRecordListParams params = new ActivityRecordListParams(currentBabyId);
        if (nextKey != null) {
            params.setNext_key(nextKey);
        }
        else if (targetMillis > 0) {
            params.setEnd_dts((double) targetMillis / 1000.0);
        }
        params.setSize(limit);
        return patternDownSyncOneRequest(currentBabyId, params);
    }

    /**
     * Works like downSyncOneRequest but writes into the pattern store. It deletes nothing, changes
     * no saved sync state and returns the next key in the result instead of saving it.
     */
    private DownSyncResult patternDownSyncOneRequest(String currentBabyId,
                                                     ActivityRecordListParams params)
    {
        DownSyncResult ret = new DownSyncResult(-1);
        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mCtx);
        int paramSize = params.getSize();

        BackendResult<ActivityRecordListResult> backendResult =
                Activity.getActivityRecord(params, false);

        if (backendResult.isOk()) {
            ActivityRecordListResult result = backendResult.getData();
            Log.d(TAG, "last id:" + result.getNextId() + ", ts:" + result.getNextTs());

            ActivityRecordResult[] activityRecords = result.getActivityRecordResults();
            // Page rules match downSyncOneRequest: empty returns 0 with no key, a short page
            // returns no key, a full page returns the server's next id.
            if (activityRecords == null || activityRecords.length == 0) {
                ret.numSuccess = 0;
                ret.nextKey = null;
                return ret;
            } else if (activityRecords.length < paramSize) {
                ret.nextKey = null;
            } else {
                ret.nextKey = result.getNextId();
            }

            ArrayList<DailyRecordItem> items = new ArrayList<DailyRecordItem>();
            for (int i = 0; i < activityRecords.length; i++)
            {
                String debugMsg = String.format("activity[%02d]: %s", i, activityRecords[i].toString());
                Log.d(TAG, debugMsg);

                // Records already present in pattern data are skipped and not counted.
                if (db.isExistInPatternData(currentBabyId, activityRecords[i].get_id())) {
                    continue;
                }

                DailyRecordItem tmpItem = getDailyRecordItem(activityRecords[i].toActivityRecord());
                items.add(tmpItem);

            }

            db.bulkInsertToPatternData(items);
            ret.numSuccess = items.size();

            if (result.getNextTs() > 0) {
                ret.nextTimestamp = result.getNextTs();
            }

            return ret;
        } else { // if (backendResult.isOk())
            ret.backendError = backendResult.getBackendError();
            return ret;
        }
    }

    /**
     * Asks the server whether the baby's data changed since the stored server timestamp. The
     * listener gets true only for status CHANGED and false on any other status or on failure; it
     * runs on the worker thread.
     */
    public void checkIfSyncNeededInBackground(final String currentBabyId,
                                              final OnResultListener onResultListener)
    {
        // No check before a first sync; the listener is then never called.
        if (!getFirstSyncDone(currentBabyId)) {
            return;
        }

        final long curTime = System.currentTimeMillis();
        // Calls within one second of the last check return without calling the listener. The time
        // is saved before the thread starts, so a second quick call is dropped even while the
        // first is still running.
        if (curTime - lastCheckTimeForNewData < DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA) {
            return;
        }
        saveLastTimeForCheckingNewData(curTime);

        Thread thr = new Thread(new Runnable() {
            @Override
            public void run()
            {
                synchronized (sSyncLock) {
                    RecentActivityStatusParams params = new RecentActivityStatusParams(currentBabyId);
                    params.setTimestamp(Activity.getServerTimestampFromStore());
                    BackendResult<RecentActivityStatusResult> backendResult =
                            Activity.getRecentStatus(params);
                    if (backendResult.isOk()) {
                        RecentActivityStatusResult result = backendResult.getData();
                        if (result != null && "CHANGED".equals(result.getStatus())) {
                            onResultListener.done(true);
                            return;
                        }
                    }

                    onResultListener.done(false);
                }
            }
        });
        thr.start();
    }

    /**
     * Starts UpsyncPatternTask, which up-syncs pattern changes behind a dialog and offers a retry
     * on failure.
     */
    public void runUpSyncPatternTask(android.app.Activity activity,
                                     String babyId,
                                     OnCreateActivityId onCreateActivityId,
                                     OnSyncFinishListener listener)
    {
        new UpsyncPatternTask(activity, babyId, onCreateActivityId, listener).execute();
    }

    /**
     * Runs a full up-sync on a new thread with no progress callback; the listener runs on that
     * worker thread.
     */
    public void upSyncInBackground(final String currentBabyId,
                                   final OnSyncFinishListener onSyncFinishListener,
                                   final OnCreateActivityId onCreateActivityId)
    {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run()
            {
                synchronized (sSyncLock) {
                    SyncResult syncResult = upSync(currentBabyId, null, onCreateActivityId);
                    onSyncFinishListener.done(syncResult);
                }
            }
        });
        thr.start();
    }

    /**
     * Up-syncs all dirty rows of a baby without progress or id callbacks.
     */
    public SyncResult upSync(String babyId)
    {
        return upSync(babyId, null, null);
    }

    /**
     * Normal-mode up-sync; batches use LIMIT_COUNT_FOR_REFRESH_REQUEST as the batch value.
     */
    public SyncResult upSync(final String babyId,
                             ProgressCallback progressCallback,
                             OnCreateActivityId onCreateActivityId)
    {
        return upSync(babyId, false, LIMIT_COUNT_FOR_REFRESH_REQUEST, progressCallback, onCreateActivityId);
    }

    /**
     * Pattern-mode up-sync of the pattern store's dirty rows; it sends only updates and deletes.
     */
    public SyncResult upSyncPattern(final String babyId,
                             ProgressCallback progressCallback,
                             OnCreateActivityId onCreateActivityId)
    {
        return upSync(babyId, true, LIMIT_COUNT_FOR_REFRESH_REQUEST, progressCallback, onCreateActivityId);
    }

    /**
     * Repeats one-request batches until no dirty rows remain. The first count, taken with argument
     * 0, gives totalItemCount for progress and for the stop guard; each pass counts again with
     * argument 1 to see what is left.
     */
    private SyncResult upSync(final String babyId,
                              boolean patternMode,
                              int maxUploadItemCount,
                              ProgressCallback progressCallback,
                              OnCreateActivityId onCreateActivityId)
    {
        SyncResult ret = new SyncResult(-1);

        synchronized (sSyncLock) {
            ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mCtx);

            // 서버 큐에 들어가서는 안되는 데이터까지 포함해 전체 데이터 갯수를 얻어낸다.
            Cursor cursor = null;
            if (patternMode) {
                cursor = db.getCursorOfDirtyItemsForPattern(babyId, 0);
            }
            else {
                cursor = db.getCursorOfDirtyItems(babyId, 0);
            }
            int totalItemCount = 0;
            if (cursor != null) {
                totalItemCount = cursor.getCount();
                cursor.close();
            }

            // Nothing dirty: returns success with zero handled and makes no request.
            if (totalItemCount <= 0) {
                ret.numSuccess = 0;
                return ret;
            }

            // Stop guard: once the handled count reaches the first total plus 5 while dirty rows
            // remain, the loop ends with TRY_COUNT_EXCEEDED. Example: total 10, handled 15 and
            // rows still dirty gives that error.
            final int TRY_COUNT_EXCEEDED_MARGIN = 5;
            int handledItemCount = 0;
            Cursor cursor2 = null;
            while (true) {
                if (patternMode) {
                    cursor2 = db.getCursorOfDirtyItemsForPattern(babyId, 1);
                }
                else {
                    cursor2 = db.getCursorOfDirtyItems(babyId, 1);
                }

                // A missing cursor ends the whole up-sync with LOCAL_DB_ERROR, keeping any batches
                // already sent.
                if (cursor2 == null) {
                    Log.e(TAG, "cannot get Cursor data");
                    ret.backendError = new BackendError(
                            "LOCAL_DB_ERROR",
                            "Error while reading database");
                    return ret;
                }

                int numLeftItems = 0;
                // getCount on a closed or broken cursor can throw IllegalStateException; the count
                // then stays 0 and the loop ends as a success.
                try {
                    numLeftItems = cursor2.getCount();
                    cursor2.close();
                }
                catch (IllegalStateException e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }

                // No dirty rows left: the result reports every item handled over all passes.
                if (numLeftItems <= 0) {
                    ret.numSuccess = handledItemCount;
                    return ret;
                }
                else if (totalItemCount + TRY_COUNT_EXCEEDED_MARGIN <= handledItemCount) {
                    Log.e(TAG, "Dirty data found! But, too many attempts! handledItemCount=" + handledItemCount + " > totalItemCount=" + totalItemCount);
                    ret.backendError = new BackendError(
                            "TRY_COUNT_EXCEEDED",
                            "Too many attempts!");
                    return ret;
                }


                SyncResult syncResult;
                int n;
                if (patternMode) {
                    Log.d(TAG, "---------- upSync pattern begin (total: " + numLeftItems + ") ---------");
                    syncResult = upSyncOneRequestPattern(babyId, maxUploadItemCount, onCreateActivityId);
                    n = syncResult.numSuccess;
                    Log.d(TAG, "---------- upSync pattern result: " + n + " ---------");
                }
                else {
                    Log.d(TAG, "---------- upSync begin (total: " + numLeftItems + ") ---------");
                    syncResult = upSyncOneRequest(babyId, maxUploadItemCount, onCreateActivityId);
                    n = syncResult.numSuccess;
                    Log.d(TAG, "---------- upSync result: " + n + " ---------");
                }


                // ret takes each batch's result, so a failing batch returns its own error; a batch
                // that handled nothing returns its own numSuccess of 0 instead of the running
                // total.
                ret = syncResult;
                if (n <= 0) { // if n == 0 or n < 0
                    break;
                }
                else {
                    handledItemCount += n;
                }

                // Progress in percent with integer division: 30 of 120 handled gives 25. It can
                // pass 100 when more items are handled than first counted, which the margin above
                // allows.
                int progress = (100 * handledItemCount) / totalItemCount;
                Log.d(TAG, String.format("Progress: %02d percent.", progress));
                if (progressCallback != null) {
                    progressCallback.onProgressUpdate(progress);
                }
            }
        }

        return ret;
    }

    /**
     * Reads one batch of dirty rows and sends them in one bulk call. A row with no server id and
     * no delete mark becomes an insert, a row with a server id becomes an update or, when marked
     * deleted, a delete. Rows with no server id but marked deleted are not sent. numSuccess counts
     * inserted, updated, deleted and rejected ids from the reply; it is 0 when nothing was sent
     * and -1 with backendError on failure.
     */
    private SyncResult upSyncOneRequest(String baby_oid,int type, OnCreateActivityId callback) {

        SyncResult result = new SyncResult(-1);

        ActivityRecordDatabaseHelper dbh = ActivityRecordDatabaseHelper.getInstance(mCtx);
        // The second argument is the batch value the caller passed in.
        Cursor c = dbh.getCursorOfDirtyItems(baby_oid,type);
        if (c == null) {
            Log.e("ActivitySyncMgr", "cannot get Cursor data");
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
            return result;
        }

        final ArrayList<ActivityRecord> listInsert = new ArrayList<ActivityRecord>();
        ArrayList<ActivityRecord> listUpdate = new ArrayList<ActivityRecord>();
        ArrayList<BulkActivityRecords.DeleteActivityRecordInfo> listDelete = new ArrayList<BulkActivityRecords.DeleteActivityRecordInfo>();

        final ArrayList<ActivityRecord> listModeledInsert = new ArrayList<ActivityRecord>();

        while (c.isClosed() == false && c.moveToNext()) {

            // The local primary key is needed to store a generated temp id on the row.
            String pk_id = c.getString(c.getColumnIndex("_id"));
            String activity_id = c.getString(c.getColumnIndex("activity_id"));
            // The deleted column marks a row removed locally; 1 turns the row into a delete or
            // leaves it out.
            int dirty = c.getInt(c.getColumnIndex("deleted"));

            // Rows getActivityRecord cannot convert, such as an unknown type, are skipped and stay
            // dirty.
            ActivityRecord ar = getActivityRecord(c);
            if (ar == null) {
                continue;
            }

            if (TextUtils.isEmpty(activity_id)) {
                //do insert ( bulk insert )
                if (dirty != 1) {
                    // The legacy flag is set on inserts only, while setUploadingLegacyData(true)
                    // is in effect.
                    if (isUploadingLegacyData()) {
                        ar.setFrom_legacy(true);
                    }

                    // The temp id is what links the server's reply back to this local row, so one
                    // is made and saved on the row before upload when it is missing.
                    if (TextUtils.isEmpty(ar.getTemp_id())) {
                        Log.w("ActivitySyncMgr", "Both activity_id and temp_id are empty!");
                        //create temp_id
                        String temp_id = UUID.randomUUID().toString();
                        dbh.setTempId(pk_id, temp_id);
                        ar.setTemp_id(temp_id);
                    }

                    listInsert.add(ar);
                }

            } else {
                if (dirty == 1) {
                    //do delete
                    listDelete.add(new BulkActivityRecords.DeleteActivityRecordInfo(ar.get_id(), ar.getUpdated_at()));
                } else {
                    //do update ( bulk update )
                    listUpdate.add(ar);

                }
            }
        }

        // The cursor is closed before the network call so it is not held open during the request.
        c.close();

        ActivityRecord[] arrInsert = new ActivityRecord[listInsert.size()];
        listInsert.toArray(arrInsert);

        ActivityRecord[] arrUpdate = new ActivityRecord[listUpdate.size()];
        listUpdate.toArray(arrUpdate);

        BulkActivityRecords.DeleteActivityRecordInfo[] arrDelete = new BulkActivityRecords.DeleteActivityRecordInfo[listDelete.size()];
        listDelete.toArray(arrDelete);

        BulkActivityRecords bkrecords = new BulkActivityRecords();
        bkrecords.setBaby_oid(baby_oid);
        // Empty arrays are left unset, so the request carries only the parts that have rows.
        if (arrInsert.length > 0) {
            bkrecords.setInsert(arrInsert);
        }
        if (arrUpdate.length > 0) {
            bkrecords.setUpdate(arrUpdate);
        }
        if (arrDelete.length > 0) {
            bkrecords.setDelete(arrDelete);
        }

        int updatedNum = 0;
        ArrayList<String> listHandledIds = new ArrayList<String>();

        // With nothing to send no request is made and the batch reports 0, which makes upSync
        // stop.
        if (arrInsert.length > 0 || arrUpdate.length > 0 || arrDelete.length > 0) {
            BackendResult bkresult = Activity.bulkActivityRecords(bkrecords);
            if (bkresult.isOk()) {
                BulkActivityRecordsResult rObj = (BulkActivityRecordsResult) bkresult.getData();
                new StringBuilder("bulk handled = ").append(rObj.toString());

                ActivityRecord[] arrInserted = rObj.getInsert();
                if (arrInserted != null && arrInserted.length > 0) {
                    updatedNum += arrInserted.length;
                    // onNewActivityId lets a caller swap a temp id it holds for the new server id.
                    for (ActivityRecord ar : arrInserted) {
                        if (callback != null) {
                            callback.onNewActivityId(ar.getTemp_id(), ar.get_id());
                        }
                        listModeledInsert.add(ar);
                    }
                }

                String[] arrUpdated = rObj.getUpdate();
                if (arrUpdated != null && arrUpdated.length > 0) {
                    updatedNum += arrUpdated.length;
                    // Updated ids from the reply are collected so their dirty flags can be cleared
                    // below.
                    for (String s : arrUpdated) {
                        listHandledIds.add(s);
                    }
                }

                String[] arrDeleted = rObj.getDelete();
                if (arrDeleted != null && arrDeleted.length > 0) {
                    updatedNum += arrDeleted.length;
                    for (String s : arrDeleted) {
                        listHandledIds.add(s);
                    }
                }

                //arrRejected
                BulkActivityRecordsResult.RejectItem[] arrRejected = rObj.getReject();
                // Rejected ids are counted as handled and their dirty flags are cleared below, so
                // they are not sent again.
                if (arrRejected != null && arrRejected.length > 0) {
                    updatedNum += arrRejected.length;

                    StringBuilder sb = new StringBuilder();
                    sb.append("---- rejected items (").append(arrRejected.length).append(") ---- ");
                    for (BulkActivityRecordsResult.RejectItem item : arrRejected) {
                        listHandledIds.add(item.get_id());
                        sb.append(item.get_id()).append(" ");
                    }
                }

            } else {
                //failed.
                Log.e("ActivitySyncMgr","bulk api error! : " + bkresult.getBackendError().getMessage());
                // Nothing is written locally on failure; every row stays dirty for the next pass.
                result.backendError = bkresult.getBackendError();
                return result;
            }
        } else {
            //do nothing
            result.numSuccess = 0;
            return result;
        }

        //set activity_id and clear dirty flag
        if (listModeledInsert.size() > 0) {
            for (ActivityRecord mar : listModeledInsert) {
                // Each inserted record's server id is written to the row found by its temp id, and
                // its dirty flag is cleared.
                dbh.setActivityIdAndDirty(mar.getTemp_id(),mar.get_id(),0);
            }
        }
        if (listHandledIds.size() > 0) {
            for (String activity_id : listHandledIds) {
                // Both flags are cleared, so a record handled here is not sent again by the
                // pattern up-sync.
                dbh.setDirty(activity_id, 0);
                dbh.setDirtyPattern(activity_id, 0);
            }
        }

        // This count feeds upSync's handled total and its stop guard.
        result.numSuccess = updatedNum;
        return result;
    }

    /**
     * Sends one batch of the pattern store's dirty rows as updates and deletes only: rows without
     * a server id are skipped, so pattern mode never creates records. Only the pattern dirty flag
     * is cleared, and the result counts as in upSyncOneRequest.
     */
    private SyncResult upSyncOneRequestPattern(String baby_oid, int type, OnCreateActivityId callback) {
        SyncResult result = new SyncResult(-1);

        ActivityRecordDatabaseHelper dbh = ActivityRecordDatabaseHelper.getInstance(mCtx);
        Cursor c = dbh.getCursorOfDirtyItemsForPattern(baby_oid, type);
        if (c == null) {
            Log.e("ActivitySyncMgr", "cannot get Cursor data");
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database_pattern");
            return result;
        }

        ArrayList<ActivityRecord> listUpdate = new ArrayList<ActivityRecord>();
        ArrayList<BulkActivityRecords.DeleteActivityRecordInfo> listDelete = new ArrayList<BulkActivityRecords.DeleteActivityRecordInfo>();

        final ArrayList<String> listUpdateIds = new ArrayList<String>();

        while (c.isClosed() == false && c.moveToNext()) {

            String activity_id = c.getString(c.getColumnIndex("activity_id"));
            int dirty = c.getInt(c.getColumnIndex("deleted"));

            ActivityRecord ar = getActivityRecord(c);
            if (ar == null) {
                continue;
            }

            // A row with no server id stays dirty here, since it is neither sent nor cleared.
            if (TextUtils.isEmpty(activity_id)) {
                //continue
            } else {
                if (dirty == 1) {
                    //do delete
                    listDelete.add(new BulkActivityRecords.DeleteActivityRecordInfo(ar.get_id(), ar.getUpdated_at()));
                } else {
                    //do update ( bulk update )
                    listUpdate.add(ar);

                }
            }
        }

        c.close();

        ActivityRecord[] arrUpdate = new ActivityRecord[listUpdate.size()];
        listUpdate.toArray(arrUpdate);

        BulkActivityRecords.DeleteActivityRecordInfo[] arrDelete = new BulkActivityRecords.DeleteActivityRecordInfo[listDelete.size()];
        listDelete.toArray(arrDelete);

        BulkActivityRecords bkrecords = new BulkActivityRecords();
        bkrecords.setBaby_oid(baby_oid);
        if (arrUpdate.length > 0) {
            bkrecords.setUpdate(arrUpdate);
        }
        if (arrDelete.length > 0) {
            bkrecords.setDelete(arrDelete);
        }

        int updatedNum = 0;
        ArrayList<String> listHandledIds = new ArrayList<String>();

        if (arrUpdate.length > 0 || arrDelete.length > 0) {
            BackendResult bkresult = Activity.bulkActivityRecords(bkrecords);
            if (bkresult.isOk()) {
                BulkActivityRecordsResult rObj = (BulkActivityRecordsResult) bkresult.getData();
                new StringBuilder("bulk handled = ").append(rObj.toString());

                String[] arrUpdated = rObj.getUpdate();
                if (arrUpdated != null && arrUpdated.length > 0) {
                    updatedNum += arrUpdated.length;
                    for (String s : arrUpdated) {
                        listHandledIds.add(s);
                    }
                }

                String[] arrDeleted = rObj.getDelete();
                if (arrDeleted != null && arrDeleted.length > 0) {
                    updatedNum += arrDeleted.length;
                    for (String s : arrDeleted) {
                        listHandledIds.add(s);
                    }
                }

                //arrRejected
                BulkActivityRecordsResult.RejectItem[] arrRejected = rObj.getReject();
                if (arrRejected != null && arrRejected.length > 0) {
                    updatedNum += arrRejected.length;

                    StringBuilder sb = new StringBuilder();
                    sb.append("---- rejected items (").append(arrRejected.length).append(") ---- ");
                    for (BulkActivityRecordsResult.RejectItem item : arrRejected) {
                        listHandledIds.add(item.get_id());
                        sb.append(item.get_id()).append(" ");
                    }
                }

            } else {
                //failed.
                Log.e("ActivitySyncMgr","bulk api error! : " + bkresult.getBackendError().getMessage());
                result.backendError = bkresult.getBackendError();
                return result;
            }
        } else {
            //do nothing
            result.numSuccess = 0;
            return result;
        }

        //clear dirty flag of pattern
        if (listHandledIds.size() > 0) {
            for (String activity_id : listHandledIds) {
                // Clears only the pattern flag; the normal store's flag is left for the normal
                // up-sync.
                dbh.setDirtyPattern(activity_id, 0);
            }
        }

        result.numSuccess = updatedNum;
        return result;
    }

    /**
     * Builds a server ActivityRecord from the cursor's current row; returns null for a null cursor
     * or an unknown type. Millis become seconds and minute columns become seconds, and per-type
     * options are filled from shared columns, e.g. the food column holds the weaning, medicine,
     * snack, play or etc name. Synchronized on the manager.
     */
    public synchronized ActivityRecord getActivityRecord(Cursor c) {
        if (c == null) {
            return null;
        }

        ActivityRecord ar = new ActivityRecord();


        String activity_id = c.getString(c.getColumnIndex("activity_id"));
        String type = c.getString(c.getColumnIndex("type"));
        String temp_id = c.getString(c.getColumnIndex("temp_id"));
        long updated_at = c.getLong(c.getColumnIndex("updated_at"));

        String baby_oid = c.getString(c.getColumnIndex("baby_oid"));

        long started_at;
        long ended_at;

        long millis = c.getLong(c.getColumnIndex("millis"));
        long end_millis = c.getLong(c.getColumnIndex("end_millis"));
        // An end before the start is raised to the start, so the record's span is never negative.
        if (end_millis < millis) {
            end_millis = millis;
        }

        String tags = c.getString(c.getColumnIndex("tags"));
        String desc = c.getString(c.getColumnIndex("desc"));
        String image_id = c.getString(c.getColumnIndex("image_id"));

        String target_date_ISO8601 = c.getString(c.getColumnIndex("target_date"));

        String direction = c.getString(c.getColumnIndex("position"));
        long spent_time_sec;
        long spent_time_std_sec;
        // Initial values are overwritten below; after clamping, the amounts are never negative.
        float amount_for_left_or_R = -1;
        float amount_std_for_R = 0;

        // spent_time and spent_time2 hold minutes; 15 becomes 900 seconds.
        spent_time_sec = c.getLong(c.getColumnIndex("spent_time")) * 60;
        amount_for_left_or_R = c.getFloat(c.getColumnIndex("amount"));
        // Negative amounts are clamped to 0, so the amount checks in the options below always
        // pass.
        if (amount_for_left_or_R < 0) {
            amount_for_left_or_R = 0;
        }
        amount_std_for_R = c.getFloat(c.getColumnIndex("amount_std"));
        if (amount_std_for_R < 0) {
            amount_std_for_R = 0;
        }
        spent_time_std_sec = c.getLong(c.getColumnIndex("spent_time2")) * 60;

        String amount_unit = c.getString(c.getColumnIndex("amount_unit"));

        String option_detail_food = c.getString(c.getColumnIndex("food"));
        String option_detail_diaper_type = c.getString(c.getColumnIndex("diaper_type"));
        String option_detail_sleep_type = c.getString(c.getColumnIndex("sleep_type"));

        String option_detail_poo_type = c.getString(c.getColumnIndex("poo_type"));
        String option_detail_hospital_type = c.getString(c.getColumnIndex("hospital_type"));
        String option_detail_reason = c.getString(c.getColumnIndex("visit_reason"));

        String option_detail_hospital = c.getString(c.getColumnIndex("hospital_details"));


        ar.set_id(activity_id);
        ar.setType(type);
        ar.setTemp_id(temp_id);
        // Millis become fractional seconds: 1500000000500 becomes 1500000000.5.
        ar.setUpdated_at((double)updated_at / 1000);    //convert data type [ms -> seconds]


        ar.setBaby_oid(baby_oid);
        started_at = millis;
        ar.setStarted_at((double)started_at / 1000);    //convert data type [ms -> seconds]
        ended_at = end_millis;
        ar.setEnded_at((double)ended_at / 1000);

        if (!TextUtils.isEmpty(tags)) {
            Gson gson = new Gson();
            // Tags are stored as a JSON string array; any entry that is empty, "null" or contains
            // "[null]" discards the whole list and sends an empty array.
            String[] arrTags = gson.fromJson(tags, String[].class);
            if (arrTags != null) {
                //workaround : check null value
                for (String t : arrTags) {
                    if (t.equals("") || t.equals("null") || t.contains("[null]")) {
                        arrTags = new String[0];
                        break;
                    }
                }
            } else {
                arrTags = new String[0];
            }
            // Tags stay unset when the column is empty.
            ar.setTags(arrTags);
        }
        if (!TextUtils.isEmpty(desc)) {
            ar.setDesc(desc);
        }


        // A row holds at most one image id, sent as a one-element array; without one an empty
        // array is sent rather than leaving images unset.
        if (!TextUtils.isEmpty(image_id)) {
            Image image = new Image();
            image.set_id(image_id);
            ar.setImages(new Image[] { image });
        } else {
            //clear
            ar.setImages(new Image[0]);
        }

        //option
        if ("breast_feeding".equals(type)) {
            OptionBreastFeeding opt = new OptionBreastFeeding();
            opt.setDirection(direction);

            // The direction picks the duration field: U sets the total, L the left side from
            // spent_time, R the right side from spent_time2, and B, LTR or RTL both sides. Any
            // other value is sent as U with spent_time.
            if ("U".equals(direction)) {
                opt.setDuration(spent_time_sec);
            } else if ("L".equals(direction)) {
                opt.setLeft_duration(spent_time_sec);
            } else if ("R".equals(direction)) {
                opt.setRight_duration(spent_time_std_sec);
            } else if ("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction)) {
                opt.setLeft_duration(spent_time_sec);
                opt.setRight_duration(spent_time_std_sec);
            } else {
                Log.w("ActivitySyncMgr","unknown direction:" + direction);
                //workaround : set "U" instead.
                opt.setDuration(spent_time_sec);
                opt.setDirection("U");
            }
            ar.setOption(opt);

        } else if ("pumping".equals(type)) {
            OptionPumping opt = new OptionPumping();
            opt.setDirection(direction);

            // Always true after the clamp above, so amount, unit and amount_std are always set.
            if (amount_for_left_or_R >= 0) {
                opt.setAmount(amount_for_left_or_R);
                opt.setUnit(amount_unit);
                opt.setAmount_std(amount_std_for_R);
            }

            if ("U".equals(direction)) {
                opt.setDuration(spent_time_sec);
            } else if ("L".equals(direction)) {
                opt.setLeft_duration(spent_time_sec);
            } else if ("R".equals(direction)) {
                opt.setRight_duration(spent_time_std_sec);
            } else if ("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction) || "BL=R".equals(direction)) {
                opt.setLeft_duration(spent_time_sec);
                opt.setRight_duration(spent_time_std_sec);
            } else {
                Log.w("ActivitySyncMgr","unknown direction:" + direction);
                //workaround : set "U" instead.
                opt.setDuration(spent_time_sec);
                opt.setDirection("U");
            }
            ar.setOption(opt);

        } else if ("pumped_milk".equals(type)) {
            OptionPumpedMilk opt = new OptionPumpedMilk();

            if (amount_for_left_or_R >= 0) {
                opt.setAmount(amount_for_left_or_R);
                opt.setUnit(amount_unit);
                opt.setAmount_std(amount_std_for_R);
            }

            // Feeding-type options carry one duration in seconds from spent_time.
            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("dried_milk".equals(type)) {
            OptionDriedMilk opt = new OptionDriedMilk();

            if (amount_for_left_or_R >= 0) {
                opt.setAmount(amount_for_left_or_R);
                opt.setUnit(amount_unit);
                opt.setAmount_std(amount_std_for_R);
            }

            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("weaning".equals(type)) {
            OptionWeaning opt = new OptionWeaning();
            opt.setWeaning_name(option_detail_food);

            if (amount_for_left_or_R >= 0) {
                opt.setAmount(amount_for_left_or_R);
                opt.setUnit(amount_unit);
                opt.setAmount_std(amount_std_for_R);
            }

            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("diaper".equals(type)) {
            OptionDiaper opt = new OptionDiaper();
            // The diaper row's poo_type column becomes the option's poo color.
            opt.setDiaper_type(option_detail_diaper_type);
            opt.setPoo_color(option_detail_poo_type);
            ar.setOption(opt);

        } else if ("sleep".equals(type)) {
            OptionSleep opt = new OptionSleep();
            opt.setSleep_type(option_detail_sleep_type);
            opt.setDuration(spent_time_sec);
            // The sleep row's target_date text is handed over as an ISO 8601 string.
            opt.setTargetDateAsISO8601(target_date_ISO8601);
            ar.setOption(opt);

        } else if ("bath".equals(type)) {
            OptionBath opt = new OptionBath();
            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("hospital".equals(type)) {
            Gson gson = new Gson();
            // The whole hospital option is stored as JSON in one column; Gson yields null for a
            // null or empty column, so the record is then sent with no option.
            OptionHospital opt = gson.fromJson(option_detail_hospital, OptionHospital.class);
            ar.setOption(opt);

        } else if ("temperature".equals(type)) {
            OptionTemperature opt = new OptionTemperature();

            // Temperature is kept in the amount column and was clamped to 0 if negative.
            opt.setTemperature(amount_for_left_or_R);

            opt.setUnit(amount_unit);

            ar.setOption(opt);

        } else if ("medicine".equals(type)) {
            OptionMedicine opt = new OptionMedicine();
            // Medicine, snack, play and etc reuse the food column for their name.
            opt.setMedicine_type(option_detail_food);
            ar.setOption(opt);

        } else if ("snack".equals(type)) {
            OptionSnack opt = new OptionSnack();
            opt.setSnack_type(option_detail_food);
            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("play".equals(type)) {
            OptionPlay opt = new OptionPlay();
            opt.setPlay_type(option_detail_food);
            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("etc".equals(type)) {
            OptionEtc opt = new OptionEtc();
            opt.setEtc_name(option_detail_food);
            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else {
            Log.w("ActivitySyncMgr", "Unknown type in getActivityRecord : type=" + type);
            // Unknown types return null, and callers skip such rows.
            return null;
        }

        new StringBuilder("read from db = ").append(ar.toString());

        return ar;
    }

    /**
     * Converts a server record into a local DailyRecordItem marked clean, the reverse of
     * getActivityRecord: seconds become millis and option durations become whole minutes. Returns
     * null for null input; an unknown type still gives an item with only the common fields set.
     */
    public DailyRecordItem getDailyRecordItem(ActivityRecord activity) {
        if(activity == null) return null;
        DailyRecordItem dri = new DailyRecordItem();

        // Activity
        long start = (long) (activity.getStarted_at() * 1000);
        long end = (long) (activity.getEnded_at() * 1000);

        Date dateFrom = new Date(start); Date dateTo = new Date(end);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        new StringBuilder().append("getDailyRecordItem:start:").append(formatter.format(dateFrom)).append(", end:").append(formatter.format(dateTo)).toString();

        String type = activity.getType();
        String tags = null;
        long duration_left = 0;
        long duration_right = 0;
        String pos = "";
        float amount = 0;
        String unit = "";
        float amount_std = 0;
        String sub_type = "";
        String diaper_type = "";
        String poo_color = "";
        String desc = activity.getDesc();
        String activity_id = activity.get_id();
        String temp_id = activity.getTemp_id();
        String baby_oid = activity.getBaby_oid();
        String sleep_type = "";
        String target_date = "";
        String hospital_type = "";
        String visit_reason = "";
        String hospital_details = "";
        String image_id = null;

        String[] arr_tags = activity.getTags();
        // A null tag array throws on length and is caught, leaving tags null; a null, "null" or
        // "[null]" entry empties the list.
        try {
            int size = arr_tags.length;
            for (int i = 0; i < size; i++) {
                String tag = arr_tags[i];
                if (tag.equals("null") || tag.contains("[null]")) {
                    arr_tags = new String[0]; // set empty string array
                    break;
                }
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }

        // Tags go back to JSON text; an empty array leaves the column null.
        if(arr_tags != null && arr_tags.length > 0) {
            Gson gson = new Gson();
            Type listType = new TypeToken<String[]>() {}.getType();
            tags = gson.toJson(arr_tags, listType);
        }

        Image[] images = activity.getImages();
        if(images != null && images.length > 0) {
            image_id = images[0].get_id();   // only for the first one
        }
        // updated_at returns to millis for the local row.
        long updated_at = (long)(activity.getUpdated_at()*1000);

        if("breast_feeding".equals(type)) {
            // Feeding
            OptionBreastFeeding obj = (OptionBreastFeeding)activity.getOption();
            if(obj != null) {
                pos = obj.getDirection();
                if("U".equals(pos)) {
                    // The int cast and the division by 60 drop partial minutes: 125 seconds
                    // becomes 2.
                    duration_left = (int)obj.getDuration();
                    duration_left = duration_left/60;
                } else if("L".equals(pos)) {
                    duration_left = (int)obj.getLeft_duration();
                    duration_left = duration_left/60;
                } else if("R".equals(pos)) {
                    duration_right = (int)obj.getRight_duration();
                    duration_right = duration_right/60;
                } else if("B".equals(pos) ||
                        "LTR".equals(pos) ||
                        "RTL".equals(pos)) {
                    // Two-sided feeds fill both minute fields; a one-sided R feed fills only the
                    // right one.
                    duration_left = (int)obj.getLeft_duration();
                    duration_right = (int)obj.getRight_duration();
                    duration_left = duration_left/60;
                    duration_right = duration_right/60;
                }
            }
        } else if("pumping".equals(type)) {
            // Pumping
            OptionPumping obj = (OptionPumping)activity.getOption();
            if(obj != null) {
                pos = obj.getDirection();
                if ("U".equals(pos)) {
                    duration_left = (int) obj.getDuration();
                    duration_left = duration_left / 60;
                } else if ("L".equals(pos)) {
                    duration_left = (int) obj.getLeft_duration();
                    duration_left = duration_left / 60;
                } else if ("R".equals(pos)) {
                    duration_right = (int) obj.getRight_duration();
                    duration_right = duration_right / 60;
                } else if ("B".equals(pos) ||
                        "LTR".equals(pos) ||
                        "RTL".equals(pos) ||
                        "BL=R".equals(pos)) {
                    duration_left = (int) obj.getLeft_duration();
                    duration_right = (int) obj.getRight_duration();
                    duration_left = duration_left / 60;
                    duration_right = duration_right / 60;
                }
                amount = obj.getAmount();
                // Volume types read getUnitLegacy, while temperature reads getUnit.
                unit = obj.getUnitLegacy();
                amount_std = obj.getAmount_std();
            }
        } else if("pumped_milk".equals(type)) {
            // Pumped milk
            OptionPumpedMilk obj = (OptionPumpedMilk)activity.getOption();
            if(obj != null) {
                duration_left = (int)obj.getDuration();
                duration_left = duration_left/60;
                amount = obj.getAmount();
                unit = obj.getUnitLegacy();
                amount_std = obj.getAmount_std();
            }
        } else if("dried_milk".equals(type)) {
            // Dried Milk(분유)
            OptionDriedMilk obj = (OptionDriedMilk)activity.getOption();
            if(obj != null) {
                duration_left = (int)obj.getDuration();
                duration_left = duration_left/60;
                amount = obj.getAmount();
                unit = obj.getUnitLegacy();
                amount_std = obj.getAmount_std();
            }
        } else if("weaning".equals(type)) {
            // Weaning
            OptionWeaning obj = (OptionWeaning)activity.getOption();
            if(obj != null) {
                duration_left = (int)obj.getDuration();
                duration_left = duration_left/60;
                amount = obj.getAmount();
                unit = obj.getUnitLegacy();
                amount_std = obj.getAmount_std();
                // sub_type carries the name for weaning, medicine, snack, play and etc, matching
                // the food column on the way up.
                sub_type = obj.getWeaning_name();
            }
        } else if("diaper".equals(type)) {
            // Diaper
            OptionDiaper obj = (OptionDiaper)activity.getOption();
            if(obj != null) {
                diaper_type = obj.getDiaper_type();
                poo_color = obj.getPoo_color();
            }
        } else if("sleep".equals(type)) {
            // Sleep
            OptionSleep obj = (OptionSleep) activity.getOption();
            if(obj != null) {
                duration_left = (int) obj.getDuration();
                duration_left = duration_left / 60;
                sleep_type = obj.getSleep_type();
                // target_date is copied only for sleep and stays empty for every other type.
                target_date = obj.getTarget_date();
            }
        } else if("bath".equals(type)) {
            // Bath
            OptionBath obj = (OptionBath) activity.getOption();
            if(obj != null) {
                duration_left = (int) obj.getDuration();
                duration_left = duration_left / 60;
            }
        } else if("hospital".equals(type)) {
            // Hospital
            OptionHospital obj = (OptionHospital) activity.getOption();
            if(obj != null) {
                hospital_type = obj.getHospital_type();
                visit_reason = obj.getVisit_reason();
                Gson gson = new Gson();
                // The whole option is stored as JSON so getActivityRecord can read it back with
                // the same class.
                hospital_details = gson.toJson(obj, OptionHospital.class);
            }
        } else if("temperature".equals(type)) {
            // Temperature
            OptionTemperature obj = (OptionTemperature) activity.getOption();
            if(obj != null) {
                amount = obj.getTemperature();
                unit = obj.getUnit();
            }
        } else if("medicine".equals(type)) {
            // Medicine
            OptionMedicine obj = (OptionMedicine) activity.getOption();
            if(obj != null) {
                sub_type = obj.getMedicine_type();
            }
        } else if("snack".equals(type)) {
            // Snack
            OptionSnack obj = (OptionSnack) activity.getOption();
            if(obj != null) {
                sub_type = obj.getSnack_type();
                duration_left = (int) obj.getDuration();
                duration_left = duration_left / 60;
            }
        } else if("play".equals(type)) {
            // Play
            OptionPlay obj = (OptionPlay) activity.getOption();
            if(obj != null) {
                sub_type = obj.getPlay_type();
                duration_left = (int) obj.getDuration();
                duration_left = duration_left / 60;
            }
        } else if("etc".equals(type)) {
            // Etc
            OptionEtc obj = (OptionEtc) activity.getOption();
            if(obj != null) {
                duration_left = (int) obj.getDuration();
                duration_left = duration_left / 60;
                sub_type = obj.getEtc_name();
            }
        } else {
            // Strange!! : unknown activity type!!!
            Log.e("ActivitySyncMgr", "Unknown type in downSync : " + type);
        }

        // Durations are passed as int minutes; left holds the single duration of one-field types.
        dri.setData(start, end, type, (int)duration_left, (int)duration_right, pos, amount, sub_type, diaper_type, desc, sleep_type, unit);
        dri.setActivityId(activity_id);
        dri.setTempId(temp_id);
        dri.setBabyOid(baby_oid);
        dri.setTags(tags);
        dri.setImageId(image_id);
        dri.setAmountStd(amount_std);
        dri.setTargetDate(target_date);
        dri.setUpdatedAt(updated_at);
        // Rows from the server start clean, so up-sync does not send them back.
        dri.setDirty(0);
        dri.setPooColor(poo_color);
        dri.setHospitalType(hospital_type);
        dri.setVisitReason((visit_reason));
        dri.setHospitalDetails(hospital_details);

        return dri;
    }


    /**
     * Refreshes the newest page, then pages back with downSyncNext until the data reaches the
     * cut-off, no page remains, a page is empty, a page fails, or five extra pages were read.
     * Returns the refresh count, or -1 with the error of the refresh or of a failing page.
     */
    public static SyncResult downSyncMinimum2DaysData(String currentBabyId) {
        SyncResult syncResult = new SyncResult(-1);
        ActivityRecordSyncManager manager = getInstance();

        // The cut-off is what remains after two steps of getPrevDayStartMillis from now.
        long prevDay2 = System.currentTimeMillis();
        for(int i=0; i<2; i++) {
            prevDay2 = EvvoLinUtils.getPrevDayStartMillis(prevDay2);
        }

        long baseTimestamp = prevDay2;

        int downloadedCount = -1;
        int tryCount = 0;
        // The refresh deletes synced local rows first, so this flow replaces recent synced data.
        DownSyncResult result = manager.downSyncRefresh(currentBabyId);
        if(result.numSuccess >= 0) {
            downloadedCount = result.numSuccess;
            syncResult.numSuccess = downloadedCount;
        } else {
            syncResult.numSuccess = -1;
            syncResult.backendError = result.backendError;
            return syncResult;
        }
        while(true) {
            if(manager.hasNextData(currentBabyId)) {
                // nextTimestamp is in seconds and is multiplied by 1000 to compare with the
                // millisecond cut-off. A page with no timestamp leaves 0, which ends paging.
                double lastSyncedTimestampOfServer = result.nextTimestamp;
                if (lastSyncedTimestampOfServer * 1000 > baseTimestamp) {
                    if (++tryCount > 5) {  // 종료조건 추가 : downSyncRefresh()로 읽어들인 수량이 너무 많고, tryCount가 5보다 큰 경우!?
                        Log.w("ActivitySyncMgr", "tryCount exceeds max value! Stop calling downSyncNext()");
                        break;
                    }
                    new StringBuilder().append("try[").append(tryCount).append("] downSyncNext()");
                    // result is replaced by each page, so the next loop test uses the newest
                    // page's timestamp.
                    result = manager.downSyncNext(currentBabyId);
                    if(result.numSuccess < 0) {
                        // error
                        syncResult.numSuccess = -1;
                        syncResult.backendError = result.backendError;
                        break;
                    }
                    // An empty page ends the loop; numSuccess keeps the refresh count and does not
                    // add the paged counts.
                    if (result.numSuccess == 0) {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        return syncResult;
    }

    /**
     * Fetches the latest feeding, diaper and sleep records in one request and wraps them with the
     * fetch time. Returns null for an empty id, a failed request or a missing map; nothing is
     * stored here.
     */
    public WidgetInfo getWidgetInfo(String currentBabyId) {
        WidgetInfo widgetInfo = null;
        if(TextUtils.isEmpty(currentBabyId)) {
            Log.e("ActivitySyncMgr", "getWidgetInfo() currentBabyId is null!");
            return widgetInfo;
        }
        RecentActivityRecordParams recentActivityRecordParams = new RecentActivityRecordParams(currentBabyId);
        String filters[] = new String[3];
        filters[0] = "feeding";
        filters[1] = "diaper";
        filters[2] = "sleep";
        recentActivityRecordParams.setFilters(filters);
        // Timestamp 0.0 is sent with every request.
        recentActivityRecordParams.setTimestamp(0.0);

        boolean sync = true;
        BackendResult<RecentActivityRecordResult> result = Activity.getRecentActivityRecord(recentActivityRecordParams, sync);
        if(result.isOk()) {
            RecentActivityRecordResult rarr = result.getData();
            HashMap<String, RecentActivityRecord> recentActivityRecordMap = rarr.getActivities();
            if(recentActivityRecordMap != null) {
                widgetInfo = new WidgetInfo(System.currentTimeMillis());
                widgetInfo.activityRecordMap = recentActivityRecordMap;

                String summary = widgetInfo.toString();

                new StringBuilder().append("summary: ").append(summary);
            } else {
                Log.w("ActivitySyncMgr", "Empty WidgetInfo!");
            }
        } else {
            Log.e("ActivitySyncMgr", "Failed to get WidgetInfo!");
        }

        return widgetInfo;
    }

    /**
     * Puts the entry into the memory map and writes that whole map as JSON. Only entries held in
     * memory are written, so stored entries for babies never loaded through getWidgetInfoFromStore
     * are dropped by this write.
     */
    public void saveWidgetInfoToStore(WidgetInfo widgetInfo, String currentBabyId) {
        if(currentBabyId == null) {
            Log.e("ActivitySyncMgr", "currentBabyId is null");
            return;
        }
        mWidgetInfoCacheMap.put(currentBabyId, widgetInfo);
        // save to store for later use
        String storeData = new Gson().toJson(mWidgetInfoCacheMap, new TypeToken<Map<String, WidgetInfo>>(){}.getType());
        BackendApi.putStringToStore("pref_key_map_of_widget_info_from_server", storeData);
    }

    /**
     * Returns the cached widget info for a baby, or null. On a memory miss the whole stored map is
     * reloaded, replacing memory entries; when nothing is stored, null is cached for the baby so
     * later calls skip the store.
     */
    public WidgetInfo getWidgetInfoFromStore(String currentBabyId) {
        WidgetInfo widgetInfo = null;
        if(!mWidgetInfoCacheMap.containsKey(currentBabyId)) {
            String data = BackendApi.getStringFromStore("pref_key_map_of_widget_info_from_server");
            if (data == null) {
                mWidgetInfoCacheMap.put(currentBabyId, null);
                return widgetInfo;
            }
            // deserialize into a HashMap so the result can be assigned to the cache field
            mWidgetInfoCacheMap = new Gson().fromJson(data, new TypeToken<HashMap<String, WidgetInfo>>(){}.getType());
        }
        if(mWidgetInfoCacheMap.containsKey(currentBabyId)) {
            widgetInfo = mWidgetInfoCacheMap.get(currentBabyId);
        }
        return widgetInfo;
    }

    /**
     * Fetches up to 500 sleep records between the two times, converted to seconds, without
     * touching the local database. Returns null for a too-long span or a failed request, and null
     * or empty when the server has none.
     */
    public ActivityRecordResult[] downloadSleepRecords(String currentBabyId, long startMillis, long endMillis) {
        ActivityRecordResult[] activityRecordResults = null;

        // check period
        long days = EvvoLinUtils.getDaysBetween(startMillis, endMillis);
        new StringBuilder().append("syncPatternData: startMillis=").append(startMillis).append(", endMillis=").append(endMillis).append(", periodDays=").append(days);
        // Spans where getDaysBetween exceeds 32 are refused: 33 gives 32 > 31.
        if(days - 1 > 31) {
            Log.e("ActivitySyncMgr", "ParameterError, Too long period!");
            return activityRecordResults;
        }

        String babyOid = currentBabyId;
        ActivityRecordListParams activityRecordListParams = new ActivityRecordListParams(babyOid);
        activityRecordListParams.setStart_dts(((double)startMillis)/1000);
        activityRecordListParams.setEnd_dts(((double)endMillis)/1000);
        String[] filters = new String[1];
        filters[0] = "sleep";
        activityRecordListParams.setFilters(filters);
        activityRecordListParams.setSize(500);

        BackendResult<ActivityRecordListResult> activityRecordListResult = Activity.getActivityRecord(activityRecordListParams, false);
        if(activityRecordListResult.isOk()) {
            ActivityRecordListResult result = activityRecordListResult.getData();
            new StringBuilder().append("last id:").append(result.getNextId()).append(", ts:").append(result.getNextTs());
            activityRecordResults = result.getActivityRecordResults();
            if(activityRecordResults != null && activityRecordResults.length > 0) {
                for(int i=0; i<activityRecordResults.length; i++) {
                    new StringBuilder().append(String.format("activity[%02d]: %s",i, activityRecordResults[i].toString()));

                } // for
            } else {
                // empty of Activity record!
                Log.w("ActivitySyncMgr", "activityRecordResults[] is empty!");
            }
        } else {
            // Backend request failed
            Log.w("ActivitySyncMgr", "Error: getActivityRecord() is failed!");
        }
        return activityRecordResults;
    }

    /**
     * Fetches up to size hospital records with no time range and without touching the local
     * database; returns null on failure.
     */
    public ActivityRecordResult[] downloadHospitalRecords(String currentBabyId, int size) {
        ActivityRecordResult[] activityRecordResults = null;

        String babyOid = currentBabyId;
        ActivityRecordListParams activityRecordListParams = new ActivityRecordListParams(babyOid);
        String[] filters = new String[1];
        filters[0] = "hospital";
        activityRecordListParams.setFilters(filters);
        activityRecordListParams.setSize(size);

        BackendResult<ActivityRecordListResult> activityRecordListResult = Activity.getActivityRecord(activityRecordListParams, false);
        if(activityRecordListResult.isOk()) {
            ActivityRecordListResult result = activityRecordListResult.getData();
            new StringBuilder().append("last id:").append(result.getNextId()).append(", ts:").append(result.getNextTs());
            activityRecordResults = result.getActivityRecordResults();
            if(activityRecordResults != null && activityRecordResults.length > 0) {
                for(int i=0; i<activityRecordResults.length; i++) {
                    new StringBuilder().append(String.format("activity[%02d]: %s",i, activityRecordResults[i].toString()));

                } // for
            } else {
                // empty of Activity record!
                Log.w("ActivitySyncMgr", "activityRecordResults[] is empty!");
            }
        } else {
            // Backend request failed
            Log.w("ActivitySyncMgr", "Error: getActivityRecord() is failed!");
        }
        return activityRecordResults;
    }


    /**
     * Asks for the day before targetMillis, using the device's timezone.
     */
    public DailyActivitySyncResult syncDailyActivityOfDay(String currentBabyId, long targetTimeMillis) {
        return syncDailyActivityOfDay(currentBabyId, targetTimeMillis, "prev", TimeZone.getDefault().getID());
    }

    /**
     * Result of syncDailyActivityOfDay: targetMillis is the server's day in millis on success, 0
     * when the server had no day, and -1 on failure. isOk also needs a null error.
     */
    public static class DailyActivitySyncResult {
        public long targetMillis;
        public BackendError backendError;

        public boolean isOk() {
            return targetMillis >= 0 && backendError == null;
        }

        public String getErrorCode() {
            if (backendError != null) {
                return backendError.getCode();
            } else {
                return null;
            }
        }

        public String getErrorMessage() {
            if (backendError != null) {
                return backendError.getMessage();
            } else {
                return null;
            }
        }

        public BackendError getBackendError() {
            return backendError;
        }
    }

    /**
     * Callback that also passes task data; the data's type depends on the task, such as a list, a
     * map or a server result.
     */
    public interface OnSyncWithDataFinishListener {
        void done(SyncResult syncResult, Object data);
    }

    /**
     * Loads one day's records into the pattern store, asking the server for the day before, after
     * or containing targetMillis. If that day was fetched within ten minutes it returns the day's
     * start without a request. On success it clears the day the server answered with, inserts its
     * records and stamps that day.
     */
    public DailyActivitySyncResult syncDailyActivityOfDay(String babyId, long targetMillis, String base,
                                                          String timezone_str) {
        // base : "prev"/"next"/"today"

        DailyActivitySyncResult result = new DailyActivitySyncResult();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone(timezone_str));
        // A targetMillis of 0 skips the cache check and sends time 0.
        if(targetMillis != 0) {
            long alreadyGotMillis = 0;
            // Predicts which day the server will answer with; prev with a target inside day D
            // looks up D's previous day.
            switch(base) {
                case "prev":
                    alreadyGotMillis = EvvoLinUtils.getPrevDayStartMillis(targetMillis);
                    break;
                case "next":
                    alreadyGotMillis = EvvoLinUtils.getNextDayStartMillis(targetMillis);
                    break;
                default:
                    alreadyGotMillis = targetMillis;
                    break;
            }
            // The cache key is yyyyMMdd in the given timezone, while the other pattern methods
            // build keys in the device timezone through getDateString; the keys match only when
            // the two zones agree.
            String requestDate = sdf.format(new Date(alreadyGotMillis));
            if(mPatternModeCacheMap.containsKey(requestDate)) {
                long lastFetched = mPatternModeCacheMap.get(requestDate).longValue();
                if (System.currentTimeMillis() - lastFetched < PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS) {
                    DailyActivitySyncResult alreadyGotResult = new DailyActivitySyncResult();
                    alreadyGotResult.targetMillis = alreadyGotMillis;
                    return alreadyGotResult;
                }
            }
        }

        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);

        double targetTime = 0;
        String req_base = base;
        if (targetMillis != 0) {
            // today is sent as prev from the start of the next day, so the server answers with the
            // target's own day.
            if( "today".equals(base) ) {
                targetMillis = EvvoLinUtils.getNextDayStartMillis(targetMillis);
                req_base = "prev";
            }
            // Integer division drops the sub-second part: 1500000000999 ms becomes 1500000000.
            targetTime = targetMillis / 1000;
            Date date = new Date(targetMillis);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            sdf2.setTimeZone(TimeZone.getTimeZone(timezone_str));
            String DebugOut = "request time ["+sdf2.format(date)+"], long["+targetMillis;
        }
        // Request data from server.
        BackendResult<DailyActivityRecordListResult> dailyActivityRecordsResult =
                Activity.getDailyActivityRecords(babyId, targetTime, req_base, null, timezone_str);

        if (dailyActivityRecordsResult.isOk()) {
            DailyActivityRecordListResult aData = dailyActivityRecordsResult.getData();
            // A date of 0 means the server found no day to return, so nothing is cleared or
            // stamped.
            if (aData.getDate() == 0) {
                result.targetMillis = 0;
                return result;
            } else {
                long responseMillis = (long) (aData.getDate() * 1000);
                Date date = new Date(responseMillis);
                sdf.setTimeZone(TimeZone.getTimeZone(timezone_str));
                String response_date = sdf.format(date);

                // The day is cleared before insert, and the clear also resets its stamp to 0; the
                // stamp is set again below.
                deletePatternDataOfDay(babyId, response_date); // clear only pattern data of that day

                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                sdf2.setTimeZone(TimeZone.getTimeZone(timezone_str));
                String DebugOut = "response Date detail :"+sdf2.format(date);

                ActivityRecordResult[] list = aData.getActivityRecordResults();
                ArrayList<DailyRecordItem> items = new ArrayList<DailyRecordItem>();
                if (list != null && list.length > 0) {
                    for(int i = 0; i < list.length; i++) {
                        String s = String.format("list[%02d]: %s", i, list[i].toString());

                        String out = String.format("activity[%02d]: %s", i, list[i].toString());

                        // Exclude records already existing in pattern data.
                        if (!ardbHelper.isExistInPatternData(babyId, list[i].get_id())) {
                            items.add(getDailyRecordItem(list[i].toActivityRecord()));
                        } else {
                            Log.w("ActivitySyncMgr",
                                    Log.getStackTraceString(new Exception("Duplicated Data")));
                        }
                    }
                    ardbHelper.bulkInsertToPatternData(items);
                }

                // The server's day, not the requested time, is returned so the caller can step
                // from it.
                result.targetMillis = responseMillis;

                // remember when this day was fetched
                mPatternModeCacheMap.put(response_date, System.currentTimeMillis());
            }
        } else { // If request not OK
            result.targetMillis = -1;
            result.backendError = dailyActivityRecordsResult.getBackendError();
        }

        return result;
    }

    /**
     * Refetches one yyyyMMdd day into the pattern store unless it was fetched within ten minutes,
     * which returns 0 with no request. numSuccess is the number of server records, duplicates
     * included.
     */
    private  SyncResult syncPatternDataOfDay(String babyId, String toSyncDate)
    {
        SyncResult result = new SyncResult(-1);

        if(mPatternModeCacheMap.containsKey(toSyncDate)
            && System.currentTimeMillis() - mPatternModeCacheMap.get(toSyncDate).longValue() < PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS )
        {
            result.numSuccess = 0;
            return result;
        }

        long startMillis = 0;
        long endMillis = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            // The day string is parsed in the device timezone; an unparsable string fails with
            // ParseError.
            Date date = sdf.parse(toSyncDate);
            startMillis = EvvoLinUtils.getStartMillisFromDayMillis(date.getTime());
            endMillis = EvvoLinUtils.getEndMillisFromDayMillis(date.getTime());
        } catch (ParseException pe) {
            Log.getStackTraceString(pe);
            result.backendError = new BackendError("ParseError", "Error while parsing SimpleDateFormat");
            return result;
        }

        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);

        ActivityRecordListParams activityRecordListParams = new ActivityRecordListParams(babyId);
        double s_dts = startMillis;
        activityRecordListParams.setStart_dts(s_dts / 1000);
        double e_dts = endMillis;
        activityRecordListParams.setEnd_dts(e_dts / 1000);

        BackendResult<ActivityRecordListResult> arResult
                = Activity.getActivityRecord(activityRecordListParams, false);

        // Old data is cleared only after a successful request, so a failure keeps the previous
        // day's data and its stamp.
        if (arResult.isOk()) {

            deletePatternDataOfDay(babyId, toSyncDate); // clear only pattern data of that day

            ActivityRecordListResult arResultList = arResult.getData();
            String out = "last id:" + arResultList.getNextId() + ", ts:" + arResultList.getNextTs();

            ActivityRecordResult[] list = arResultList.getActivityRecordResults();
            ArrayList<DailyRecordItem> items = new ArrayList<DailyRecordItem>();
            if (list != null && list.length > 0) {

                for(int i = 0; i < list.length; i++) {
                    String s = String.format("activity[%02d]: %s", i, list[i].toString());

                    // Exclude records already existing in pattern data.
                    if (!ardbHelper.isExistInPatternData(babyId, list[i].get_id())) {
                        items.add(getDailyRecordItem(list[i].toActivityRecord()));
                    } else {
                        Log.w("ActivitySyncMgr",
                                Log.getStackTraceString(new Exception("Duplicated Data")));
                    }
                }
                ardbHelper.bulkInsertToPatternData(items);
                result.numSuccess = list.length;
            } else {
                result.numSuccess = 0;
            }
            // remember when this day was fetched
            mPatternModeCacheMap.put(toSyncDate, System.currentTimeMillis());
        } else {
            result.backendError = arResult.getBackendError();
        }

        return result;
    }

    /**
     * Fetches a range of days in one request. It first walks back from the end over days fetched
     * within ten minutes and trims the request to end at the first stale day found.
     */
    private SyncResult syncPatternDataOfSeveralDays(String babyId, long startDayMillis, long endDayMillis)
    {
        SyncResult result = new SyncResult(-1);

        // skip the latest days that were fetched recently
        long dayMillis_backward = endDayMillis;
        // Example: end Friday with Friday and Thursday fresh and Wednesday stale; the walk stops
        // at the value it reached for Wednesday, and the request ends there.
        while(dayMillis_backward >= startDayMillis)
        {
            String day_str = getDateString(dayMillis_backward);
            if(mPatternModeCacheMap.containsKey(day_str) &&
                    System.currentTimeMillis() - mPatternModeCacheMap.get(day_str).longValue() < PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS )
            {
                dayMillis_backward = EvvoLinUtils.getPrevDayStartMillis(dayMillis_backward);
            }
            else
                break;
        }

        // every day of the range is already cached
        if((dayMillis_backward < startDayMillis)) {
            result.numSuccess = 1;
            return result;
        }

        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);

        ActivityRecordListParams activityRecordListParams = new ActivityRecordListParams(babyId);
        double s_dts = startDayMillis;
        activityRecordListParams.setStart_dts(s_dts / 1000);
        double e_dts = dayMillis_backward;
        activityRecordListParams.setEnd_dts(e_dts / 1000);

        BackendResult<ActivityRecordListResult> arResult
                = Activity.getActivityRecord(activityRecordListParams, false);

        if (arResult.isOk()) {
            // clear old data first
            long dayMillis = dayMillis_backward;
            // Each day in the trimmed range is cleared before the new records go in.
            while(dayMillis >= startDayMillis) {
                String day_str = getDateString(dayMillis);
                deletePatternDataOfDay(babyId, day_str); // clear only pattern data of that day
                dayMillis = EvvoLinUtils.getPrevDayStartMillis(dayMillis);
            }

            ActivityRecordListResult arResultList = arResult.getData();
            String out = "last id:" + arResultList.getNextId() + ", ts:" + arResultList.getNextTs();

            ActivityRecordResult[] list = arResultList.getActivityRecordResults();
            ArrayList<DailyRecordItem> items = new ArrayList<DailyRecordItem>();
            if (list != null && list.length > 0) {

                for(int i = 0; i < list.length; i++) {
                    String s = String.format("activity[%02d]: %s", i, list[i].toString());

                    // Exclude records already existing in pattern data.
                    if (!ardbHelper.isExistInPatternData(babyId, list[i].get_id())) {
                        items.add(getDailyRecordItem(list[i].toActivityRecord()));
                    } else {
                        Log.w("ActivitySyncMgr",
                                Log.getStackTraceString(new Exception("Duplicated Data")));
                    }
                }
                ardbHelper.bulkInsertToPatternData(items);
                // numSuccess counts all server records, duplicates included; 0 still counts as
                // success.
                result.numSuccess = list.length;
            } else {
                result.numSuccess = 0;
            }
            // remember when these days were fetched
            putPatternSeveralDays(startDayMillis, dayMillis_backward);
        } else {
            result.backendError = arResult.getBackendError();
        }

        return result;
    }

    /**
     * Deletes the pattern rows of one yyyyMMdd day, parsed in the device timezone, and resets its
     * stamp to 0 so the next sync refetches it. An unparsable string does nothing.
     */
    private void deletePatternDataOfDay(String babyId, String toUpdateDate)
    {
        long startT = 0;
        long endT = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = sdf.parse(toUpdateDate);
            startT = EvvoLinUtils.getStartMillisFromDayMillis(
                    date.getTime());
            endT = EvvoLinUtils.getEndMillisFromDayMillis(
                    date.getTime());
        } catch (ParseException pe) {
            Log.getStackTraceString(pe);
            return;
        }

        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        int removed_count = ardbHelper.deletePatternModeCacheByPeriod(babyId, startT, endT);
        if (removed_count < 0) {
            Log.e("ActivitySyncMgr", Log.getStackTraceString(new Exception("Cannot delete pattern cache")));
        } else {
            String count = "remove count : " + removed_count + " items deleted";
        }
        // Runs after the row deletion even when the helper reported an error.
        removePatternData(toUpdateDate);
    }

    /**
     * Formats a time as yyyyMMdd in the device timezone; this is the day-key format of the pattern
     * cache.
     */
    public static String getDateString(long atMillis) {
        Calendar calForDate_ = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        calForDate_.setTimeInMillis(atMillis);
        return df.format(calForDate_.getTime());
    }

    /**
     * Drops all pattern fetch stamps and the pattern cache table, so every day is refetched.
     */
    public void clearPatternData() {
        mPatternModeCacheMap.clear();
        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        ardbHelper.clearTableForPatterModeCache();
    }

    /**
     * Full reset: drops the activity table and forgets the check time, pattern stamps, paging keys
     * and first-sync flags, so the next down-sync behaves as a first sync.
     */
    public void clearActivityAndPatternCacheData() {
        removeLastTimeForCheckingNewData();
        mPatternModeCacheMap.clear();
        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        ardbHelper.dropTable();
        removeSavedNextKeyAll();
        removeFirstSyncDoneAll();
    }

    /**
     * Syncs each day from startDayMillis while before endDayMillis behind a progress dialog.
     */
    public void runPatternSyncTask(android.app.Activity act, String babyid, long startDayMillis, long endDayMillis,
                                  ActivityRecordSyncManager.OnSyncFinishListener listener) {

        PatternSyncTask syncTask = new PatternSyncTask(act, babyid, listener);
        syncTask.execute(startDayMillis, endDayMillis);
    }

    /**
     * Syncs the range, then reports stats of the end's day and the day before it.
     */
    public void runPatternSyncTaskForDailyStat(android.app.Activity act, String babyid, long startDayMillis, long endDayMillis,
                                   ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        PatternSyncTaskForDailyStat syncTask = new PatternSyncTaskForDailyStat(act, babyid, listener);
        syncTask.execute(startDayMillis, endDayMillis);
    }

    /**
     * Stamps every day from start to end, both included, with one shared time.
     */
    private void putPatternSeveralDays(long startDayMillis, long endDayMillis)
    {
        long currentTime = System.currentTimeMillis();
        while(startDayMillis <= endDayMillis)
        {
            String datetime = getDateString(startDayMillis);
            mPatternModeCacheMap.put(datetime, currentTime);
            startDayMillis = EvvoLinUtils.getNextDayStartMillis(startDayMillis);
        }
    }

    /**
     * A stamp of 0 is always more than ten minutes old, so the day counts as stale and is
     * refetched.
     */
    private void removePatternData(String toRemoveDate)
    {
        mPatternModeCacheMap.put(toRemoveDate, Long.valueOf(0L));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = sdf.parse(toRemoveDate);
            EvvoLinUtils.getStartMillisFromDayMillis(
                    date.getTime());
        } catch (ParseException pe) {

        }
    }

    /**
     * Syncs the range, then reports averaged daily stats.
     */
    public void runGroupPatternStatTask(android.app.Activity act, String babyid,
                                        long startDayMillis, long endDayMillis,
                                   ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        GroupPatternStatTask syncTask = new GroupPatternStatTask(act, babyid, listener);
        syncTask.execute(startDayMillis, endDayMillis);
    }

    /**
     * The order argument is passed on as the hospital request size.
     */
    public void runHealthSyncTask(android.app.Activity act, String babyid, long startItem,
                                  long endItem, int order,
                                  ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {
        HealthSyncTask syncTask = new HealthSyncTask(act, babyid, listener);
        syncTask.execute(startItem, endItem, (long) order);
    }

    /**
     * Runs on the thread-pool executor, so it does not wait behind tasks on the default serial
     * executor.
     */
    public void runGrowthChartDataTask(android.app.Activity act, String babyid, int type,
                                       ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        GrowthChartDataTask growthChartDataTask = new GrowthChartDataTask(act, babyid, type, listener);
        growthChartDataTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches growth entries and keys them by a growth-day position. Without a birthday every
     * entry lands on key 0, so only the last one stays; entries with the same position also keep
     * the last. Returns an empty map on failure.
     */
    public HashMap<Integer, GrowthChartDataResult> getChartData(String from, String to) {
        HashMap<Integer, GrowthChartDataResult> chartDataResultHashMap = new HashMap<Integer, GrowthChartDataResult>();
        BackendResult<GrowthChartDataResult[]> growthChartDataResults = Diary.getGrowthChartData(from, to);
        if (growthChartDataResults.isOk()) {
            GrowthChartDataResult[] results = growthChartDataResults.getData();
            int length = results.length;
            String card = "growthChartDataResults length = " + length;
            SettingsUtil settingUtil = SettingsUtil.getInstance();
            for (int i = 0; i < length; i++) {
                String s = String.format("getChartData[%02d]: %s", i, results[i].toString());
                Date date = BackendUtil.getDateFromISO8601String(results[i].getDate());
                int position;
                if (BackendUtil.isBirthdaySet()) {
                    long startMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
                    long endMillis = date.getTime();
                    // Days from birthday to the entry date are turned into a chart position by
                    // SettingsUtil.
                    int day = (int) EvvoLinUtils.getDaysBetween(startMillis, endMillis);
                    position = settingUtil.getGrowthDay(day);
                } else {
                    position = 0;
                }
                chartDataResultHashMap.put(position, results[i]);
            }
        }
        return chartDataResultHashMap;
    }

    public void runGroupingTask(android.app.Activity act, String babyid, int grouping,
                                GroupingTask.OnGroupingFinishListener listener) {

        GroupingTask groupingTask = new GroupingTask(act, babyid, listener);
        groupingTask.execute(grouping);
    }

    // Averages the daily stats of the given number of days ending on the given growth day.
    private Summary getSummary(String babyId, int growthDay, int days) {
        // Returns null when no birthday is set, when the pattern sync fails, or when no day was
        // read.
        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        ArrayList<StatInfo> statInfoList = new ArrayList<StatInfo>();
        long birthdayMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
        boolean birthdaySet = BackendUtil.isBirthdaySet();
        Calendar birthdayCal = Calendar.getInstance();
        if (!birthdaySet) {
            return null;
        }
        birthdayCal.setTimeInMillis(birthdayMillis);
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(birthdayCal.getTimeInMillis());
        // The offsets growthDay − 1 and days − 1 make the window include both ends: with growthDay
        // 100 and days 30 the helpers are called with 99 and 29.
        Calendar lastDayCal = EvvoLinUtils.setDaysAfter(endCal, growthDay - 1);
        startCal.setTimeInMillis(lastDayCal.getTimeInMillis());
        Calendar firstDayCal = EvvoLinUtils.setDaysBefore(startCal, days - 1);
        long dayMillis = EvvoLinUtils.getStartOfDay(firstDayCal);
        long endOfDay = EvvoLinUtils.getEndOfDay(lastDayCal);
        // Syncs from one step before the first day through the end of the last day, then reads the
        // stats from local pattern data.
        if (!syncPatternDataOfSeveralDays(babyId, EvvoLinUtils.setDaysBefore(firstDayCal, 1).getTimeInMillis(), endOfDay)
                .isOK()) {
            return null;
        }
        while (dayMillis < endOfDay) {
            statInfoList.add(ardbHelper.getDailyStatInfo(mCtx, EvvoLinUtils.getStartMillisFromDayMillis(dayMillis)));
            dayMillis = EvvoLinUtils.getNextDayStartMillis(dayMillis);
        }
        if (statInfoList.size() > 0) {
            Summary summary = new Summary();
            for (StatInfo info : statInfoList) {
                // Only positive values are added, but the sum is divided by the window's full
                // length, so a day with no data counts as zero. Example: 60, 0 and 90 minutes over
                // 3 days average to 50.
                if (info.MMTotalTime > 0) {
                    summary.breast_feeding += (float) info.MMTotalTime;
                }
                if (info.DMTotalAmount > 0) {
                    summary.dried_milk += info.DMTotalAmount;
                }
                if (info.MMBTotalAmount > 0) {
                    summary.pumped_milk += info.MMBTotalAmount;
                }
                if (info.FDTotalAmount > 0) {
                    summary.weaning += info.FDTotalAmount;
                }
                if (info.SLTotalNapTime > 0) {
                    summary.sleep_day += (float) info.SLTotalNapTime;
                }
                if (info.SLTotalSleepTime > 0) {
                    summary.sleep_night += (float) info.SLTotalSleepTime;
                }
                if (info.DPSmallCount > 0) {
                    summary.pee += (float) info.DPSmallCount;
                }
                if (info.DPLargeCount > 0) {
                    summary.poo += (float) info.DPLargeCount;
                }
            }
            float dayCount = days;
            summary.breast_feeding /= dayCount;
            summary.dried_milk /= dayCount;
            summary.pumped_milk /= dayCount;
            summary.weaning /= dayCount;
            summary.sleep_day /= dayCount;
            summary.sleep_night /= dayCount;
            summary.pee /= dayCount;
            summary.poo /= dayCount;
            return summary;
        }
        return null;
    }

    /**
     * babyid is sent as the feedback's user id, category as its type, rate as its opinion and
     * content as its extra text.
     */
    public void runSendFeedback(android.app.Activity act, String babyid, String category, int rate, String content,
                                ActivityRecordSyncManager.OnSyncFinishListener listener) {

        SendFeedbackTask sendFeedbackTask = new SendFeedbackTask(act, babyid, category, rate, content, listener);
        sendFeedbackTask.execute();
    }

    /**
     * position is the age day the growth entry is dated to.
     */
    public void runCreateGrowthTask(android.app.Activity act, String babyid,
                                    int position,
                                    GrowthData growthData,
                                    ActivityRecordSyncManager.OnSyncFinishListener listener) {

        CreateGrowthTask creategrowthTask = new CreateGrowthTask(act, babyid, growthData, listener);
        creategrowthTask.execute(position);
    }

    /**
     * Loads thread lists without a progress dialog.
     */
    public void runGetThreadListTask(android.app.Activity act, Tag[] tags, int page,
                                     GetThreadListTask.OnThreadListener listener) {
        runGetThreadListTask(act, tags, page, false, listener);
    }

    /**
     * isRefresh only decides whether GetThreadListTask shows its progress dialog.
     */
    public void runGetThreadListTask(android.app.Activity act, Tag[] tags, int page, boolean isRefresh,
                                     GetThreadListTask.OnThreadListener listener) {

        GetThreadListTask getThreadListTask = new GetThreadListTask(act, tags, isRefresh, listener);
        getThreadListTask.execute(page);
    }

    public void runUploadThread(android.app.Activity act, List<ImageInfo> images, UploadThreadParams params,
                                ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {
        // Passes a null thread id, which is what the upload sends for a new thread.
        runUploadThread(act, images, null, params, listener);
    }

    public void runUploadThread(android.app.Activity act, List<ImageInfo> images, String threadId,
                                UploadThreadParams params,
                                ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        // execute receives the image list; the thread id may be null.
        UploadThreadTask uploadThreadTask = new UploadThreadTask(act, threadId, params, listener);
        uploadThreadTask.execute(images);
    }

    public void runDetailThreadTask(android.app.Activity act, String threadId,
                                    ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        ThreadDetailTask threadDetailTask = new ThreadDetailTask(act, listener);
        threadDetailTask.execute(threadId);
    }

    /**
     * like true means the thread is liked now and the task cancels it; false adds a like.
     */
    public void runLikeTask(android.app.Activity act, String threadId, boolean like,
                            ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        ThreadLikeTask threadLikeTask = new ThreadLikeTask(act, threadId, listener);
        threadLikeTask.execute(like);
    }

    /**
     * Called on the background thread of PatternSyncTaskForWeeklyStat to turn fetched records into
     * chart data sets.
     */
    public interface OnWeeklyStatDoInBackground {
        ArrayList<ActivityTimeDataSet> makeWeeklyDataSet(ActivityRecordResult[] activityRecordResults);
    }

    //게시글 삭제 비동기 호출 함수
    public void runRemoveTask(android.app.Activity act, String oid, OnSyncFinishListener syncORComplete) {
        //비동기 처리시작
        ThreadRemoveTask task = new ThreadRemoveTask(act, syncORComplete);
        // The id handed to execute is the thread to delete.
        task.execute(oid);
    }

    //서버에서 해당 thread_oid를 가지고 쓰레드 정보와 해당 게시글의 댓글 목록을 가져옵니다.
    private BackendResult<ThreadItemResult> getThreadItemAndComments(String thread_oid,
                                                                     int sort,
                                                                     int size) {
        // Only one of data or error is set below; the caller checks isOk before reading data.
        BackendResult<ThreadItemResult> totalResult = new BackendResult<>();

        BackendResult<ThreadItem> threadItemBackendResult = Board.getThreadItem(thread_oid);
        if (!threadItemBackendResult.isOk()) {
            totalResult.setBackendError(threadItemBackendResult.getBackendError());
            return totalResult;
        }

        // The comment list is fetched only after the thread item succeeds. The error returned is
        // from whichever call failed first. Here 0 goes second and sort and size follow.
        BackendResult<CommentListResult> commentListBackendResult = Board.getCommentList(thread_oid, 0, sort, size);
        if (!commentListBackendResult.isOk()) {
            totalResult.setBackendError(commentListBackendResult.getBackendError());
            return totalResult;
        }
        totalResult.setOk(new ThreadItemResult(threadItemBackendResult.getData(), commentListBackendResult.getData()));
        return totalResult;
    }


    //댓글 작성 함수
    public void runUploadComment(android.app.Activity activity, String thread_oid,
                                 String content, String tag_oid,
                                 int sort, int size,
                                 OnSyncWithDataFinishListener onSyncFinishListener) {
        // The task calls uploadCommentReply with the thread id, then content, then tag_oid:
        // tag_oid goes in through the constructor's content slot and content through execute. sort
        // and size become the start index and order of the reloaded comment list.
        UploadCommentTask task = new UploadCommentTask(activity, tag_oid, sort, size, false, onSyncFinishListener);
        task.execute(thread_oid, content);
    }

    //댓글 작성 함수
    public void runUploadComment(android.app.Activity activity, String thread_oid,
                                 String content, String tag_oid,
                                 boolean isAnonymous,
                                 OnSyncWithDataFinishListener onSyncFinishListener) {
        //아무런 값이 없어서 첫페이지로
        UploadCommentTask task = new UploadCommentTask(activity, tag_oid, 0, 0, isAnonymous, onSyncFinishListener);
        // isAnonymous is passed as the task's notGetList flag, so when true no comment list is
        // fetched and the listener receives null data.
        task.execute(thread_oid, content);
    }

    //댓글 작성 함수 - 게시글 페이지용
    public void runUploadCommentWithDetail(android.app.Activity activity, String thread_oid,
                                           String content,
                                           OnSyncWithDataFinishListener onSyncFinishListener) {
        // Posts the comment, then reloads the thread together with its comments.
        UploadCommentTask_Detail task = new UploadCommentTask_Detail(activity, onSyncFinishListener);
        task.execute(thread_oid, content);
    }

    /**
     * Deletes a comment and then reloads the thread with its comment list. execute takes the
     * thread id, then the comment id. The listener gets the ThreadItemResult, or null when either
     * step failed.
     */
    public class RemoveCommentTask_DetailPage extends AsyncTask<String, Void, SyncResult> {
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncWithDataFinishListener;
        private android.app.Activity activity;
        //데이터
        private ThreadItemResult item;

        //생성자
        public RemoveCommentTask_DetailPage(@NonNull android.app.Activity activity, @NonNull OnSyncWithDataFinishListener onSyncWithDataFinishListener) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncWithDataFinishListener = onSyncWithDataFinishListener;
        }

        //비동기 전 호출될 함수
        @Override
        protected void onPreExecute() {
            // A spinner that cannot be cancelled covers the screen until onPostExecute dismisses
            // it.
            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        //비동기 처리 부분
        @Override
        protected SyncResult doInBackground(String... strings) {
            SyncResult syncResult = new SyncResult(-1);
            //thread_oid
            String thread_oid = strings[0];
            //comment_oid
            String comment_oid = strings[1];

            // The comment is deleted first; if that fails no reload is made.
            BackendResult<Void> backendResult = Board.deleteComment(comment_oid);
            if (!backendResult.isOk()) {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }

            // The reload uses the oldest-first order and the detail-view list size, like the other
            // detail tasks.
            BackendResult<ThreadItemResult> backendResultThreadItemResult = getThreadItemAndComments(thread_oid, Board.SORT_OLDER, Board.DETAIL_VIEW_COMMENT_LIST_SIZE);
            if (!backendResultThreadItemResult.isOk()) {
                syncResult.backendError = backendResultThreadItemResult.getBackendError();
                return syncResult;
            }
            item = backendResultThreadItemResult.getData();
            syncResult.numSuccess = 1;
            return syncResult;
        }

        //비동기 처리 완료 후 부분
        @Override
        protected void onPostExecute(SyncResult result) {
            // When the activity is gone nothing is shown and the listener is never called, so
            // callers must not wait on this callback.
            if (!Util.isActivityAlive(activity)) return;
            //progressDialog 처리
            if (this.progressDialog != null && this.progressDialog.isShowing())
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // A failure shows an alert, and the listener is still called afterwards with the
            // result.
            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_comment_remove_fail));
                builder.show();
            }
            //콜백 처리
            if (this.onSyncWithDataFinishListener != null) {
                this.onSyncWithDataFinishListener.done(result, item);
            }
        }
    }

    //댓글 삭제 함수 - 게시글 페이지용
    public void runRemoveCommentWithDetail(android.app.Activity activity, String thread_oid, String comment_oid, OnSyncWithDataFinishListener onSyncWithDataFinishListener) {
        RemoveCommentTask_DetailPage task = new RemoveCommentTask_DetailPage(activity, onSyncWithDataFinishListener);
        task.execute(thread_oid, comment_oid);
    }

    /**
     * Deletes a comment, then reloads the comment list from index 0. The constructor's page
     * argument is stored as the sort value used for the reload.
     */
    public class RemoveCommentTask_ListPage extends AsyncTask<String, Void, SyncResult> {
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncWithDataFinishListener;
        private android.app.Activity activity;
        //데이터
        private CommentListResult item;
        private int sort;

        //생성자
        public RemoveCommentTask_ListPage(@NonNull android.app.Activity activity, int page, @NonNull OnSyncWithDataFinishListener onSyncWithDataFinishListener) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.sort = page;
            this.onSyncWithDataFinishListener = onSyncWithDataFinishListener;
        }

        //비동기 전 호출될 함수
        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        //비동기 처리 부분
        @Override
        protected SyncResult doInBackground(String... strings) {
            SyncResult syncResult = new SyncResult(-1);
            //thread_oid
            String thread_oid = strings[0];
            //comment_oid
            String comment_oid = strings[1];

            BackendResult<Void> backendResult = Board.deleteComment(comment_oid);
            if (!backendResult.isOk()) {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }
            // The list reload starts at index 0 with the stored sort value.
            BackendResult<CommentListResult> commentListBackendResult = Board.getCommentList(thread_oid, 0, sort);
            if (!commentListBackendResult.isOk()) {
                syncResult.backendError = commentListBackendResult.getBackendError();
                return syncResult;
            }
            item = commentListBackendResult.getData();
            syncResult.numSuccess = 1;
            return syncResult;
        }

        //비동기 처리 완료 후 부분
        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) return;
            //progressDialog 처리
            if (this.progressDialog != null && this.progressDialog.isShowing())
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_comment_remove_fail));
                builder.show();
            }
            //콜백 처리
            if (this.onSyncWithDataFinishListener != null) {
                // item is null when the delete or the reload failed.
                this.onSyncWithDataFinishListener.done(result, item);
            }
        }
    }

    //댓글 삭제 함수 - 목록 페이지용

    public void runRemoveCommentWithList(android.app.Activity activity, String thread_oid, String comment_oid, int page, OnSyncWithDataFinishListener onSyncWithDataFinishListener) {
        RemoveCommentTask_ListPage task = new RemoveCommentTask_ListPage(activity, page, onSyncWithDataFinishListener);
        task.execute(thread_oid, comment_oid);
    }

    //댓글 리스트 가져오기
    public class CommentListTask extends AsyncTask<Integer, Void, SyncResult> {
        /**
         * Loads one page of comments with no progress dialog; execute takes the page index, and
         * the sort is fixed at construction.
         */
        private android.app.Activity activity;
        private String thread_oid;
        private int sort;
        private OnSyncWithDataFinishListener listener;
        private CommentListResult item;

        //생성자
        public CommentListTask(@NonNull android.app.Activity activity, @NonNull String thread_oid, int sort, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.thread_oid = thread_oid;
            this.sort = sort;
            this.listener = listener;
        }

        //비동기 전 호출될 함수
        @Override
        protected void onPreExecute() {

        }

        //비동기 처리 부분
        @Override
        protected SyncResult doInBackground(Integer... integers) {
            SyncResult syncResult = new SyncResult(-1);
            int page = integers[0];
            // numSuccess becomes 1 only when the page loads; otherwise the error is kept.
            BackendResult<CommentListResult> backendResult = Board.getCommentList(this.thread_oid, page, this.sort);
            if (!backendResult.isOk()) {
                syncResult.backendError = backendResult.getBackendError();
            } else {
                syncResult.numSuccess = 1;
                item = backendResult.getData();

            }
            return syncResult;
        }

        //비동기 처리 완료 후 부분
        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // A failure shows an alert, and the listener is still called with null data.
            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_get_data_fail));
                builder.show();
            }
            //콜백 처리
            if (this.listener != null) {
                this.listener.done(result, item);
            }

        }
    }

    //댓글 리스트 가져오기
    public void runCommentListTask(android.app.Activity activity, String thread_oid, int page, int sort, OnSyncWithDataFinishListener listener) {
        // page goes to execute and sort to the constructor.
        CommentListTask task = new CommentListTask(activity, thread_oid, sort, listener);
        task.execute(page);
    }

    //댓글 편집하기
    public class EditCommentTask extends AsyncTask<String, Void, SyncResult> {
        /**
         * Replaces the text of one comment; execute takes the comment id, then the new text. No
         * data is reloaded.
         */
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener listener;
        private ThreadItemResult item;

        //생성자
        public EditCommentTask(@NonNull android.app.Activity act, @NonNull OnSyncFinishListener listener) {
            this.activity = act;
            this.progressDialog = new ProgressDialog(act);
            this.listener = listener;
        }

        //비동기 전 호출될 함수
        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        //비동기 처리 부분
        @Override
        protected SyncResult doInBackground(String... strings) {
            SyncResult result = new SyncResult(-1);
            String old_comment_oid = strings[0];
            String new_comment = strings[1];
            // Success only means the server accepted the edit.
            BackendResult<Void> backendResult = Board.editComment(old_comment_oid, new_comment);
            if (!backendResult.isOk()) {
                result.backendError = backendResult.getBackendError();
                return result;
            }
            result.numSuccess = 1;
            return result;
        }

        //비동기 처리 완료 후 부분
        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) return;
            //progressDialog 처리
            if (this.progressDialog != null && this.progressDialog.isShowing())
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_comment_remove_fail));
                builder.show();
            }
            if (this.listener != null)
                this.listener.done(result);
        }
    }

    /**
     * The listener gets only the result, with no reloaded data.
     */
    public void runEditComment(android.app.Activity activity, String comment_oid, String new_comment, OnSyncFinishListener listener) {
        EditCommentTask task = new EditCommentTask(activity, listener);
        task.execute(comment_oid, new_comment);
    }

    /**
     * Loads the user's tags, then the thread list of one tag starting at an index. Without a tag
     * it uses the first tag and restarts at 0, and it fails when the tag list is empty.
     */
    public static class GetMyThreadListTask extends AsyncTask<Integer, Integer, SyncResult> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;

        private int start;
        private boolean isProgress;
        private Tag myTag;

        private Tag[] totalTags;
        private ThreadListResult retThread;
        private GetThreadListTask.OnThreadListener listener;

        public GetMyThreadListTask(@NonNull android.app.Activity activity, Tag myTag, boolean isProgress, @NonNull GetThreadListTask.OnThreadListener listener) {
            this.activity = activity;
            this.myTag = myTag;
            this.listener = listener;
            this.isProgress = isProgress;
        }

        @Override
        protected void onPreExecute() {
            if (this.isProgress) {
                // The dialog shows only a transparent circle layout, with no title or message.
                this.progressDialog = ProgressDialog.show(activity, null, null, false, false);
                this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                this.progressDialog.setContentView(R.layout.progress_circle);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
        }

        @Override
        protected SyncResult doInBackground(Integer... params) {
            this.start = params[0];

            SyncResult result = new SyncResult(-1);

            BackendResult<Tag.MyTag[]> tagResult = Board.getMyTags();
            // A successful but empty tag list also fails; backendError may then be null, but isOK
            // is still false since numSuccess stays -1.
            if (!(tagResult.isOk()) || tagResult.getData() == null || tagResult.getData().length <= 0) {
                result.backendError = tagResult.getBackendError();
                return result;
            }

            this.totalTags = tagResult.getData();
            if(myTag == null) {
                myTag = this.totalTags[0];
                start = 0;
            }

            BackendResult<ThreadListResult> retListResult = Board.getMyThreadList(myTag, start);

            if (retListResult.isOk() == false) {
                // A failed list request reports an empty BackendError, so callers get no error
                // code from it.
                BackendError error = new BackendError();
                result.backendError = error;
                return result;
            } else {
                this.retThread = retListResult.getData();
                result.numSuccess = 1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) return;
            if (this.isProgress) {
                if (this.progressDialog != null && this.progressDialog.isShowing())
                    try {
                        this.progressDialog.dismiss();
                    } catch (Exception e) {
                        Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                    }
            }

            if (!result.isOK()) {
                if (listener != null) {
                    listener.onError(result);
                }
            } else {
                if (listener != null) {
                    // The tag actually used, which may be the first tag, is passed back as a
                    // one-element array.
                    listener.onComplete(totalTags, new Tag[]{myTag}, retThread);
                }
            }
        }
    }

    /**
     * Loads without a progress dialog.
     */
    public void runGetMyThreadListTask(android.app.Activity activity, Tag tag, int start, GetThreadListTask.OnThreadListener listener) {
        runGetMyThreadListTask(activity, tag, start, false, listener);
    }

    /**
     * start is the index within the chosen tag's thread list.
     */
    public void runGetMyThreadListTask(android.app.Activity activity, Tag tag, int start, boolean isProgress, GetThreadListTask.OnThreadListener listener) {
        new GetMyThreadListTask(activity, tag, isProgress, listener).execute(start);
    }

    /**
     * Fetches a compact record list for the range and hands it to the caller's builder on the
     * background thread.
     */
    public void runPatternSyncTaskForWeeklyStat(android.app.Activity activity, String babyId, long startMillis, long endMillis,
                                                OnWeeklyStatDoInBackground onDoBackground,
                                                OnSyncWithDataFinishListener onSyncFinishListener) {
        new PatternSyncTaskForWeeklyStat(activity, babyId, onDoBackground, onSyncFinishListener)
                .execute(startMillis, endMillis);
    }

    //주간 통계 관련 클래스
    static class PatternSyncTaskForWeeklyStat extends
            AsyncTask<Long, String, SyncResult> {

        /**
         * Unlike the other pattern tasks this one writes nothing to the local store; it only
         * returns data sets built from the server's list.
         */
        private android.app.Activity activity;
        private ProgressDialog pd;
        private String currentBabyId;

        private OnSyncWithDataFinishListener onSyncFinishListener;
        private OnWeeklyStatDoInBackground onDoBackgorund;

        ArrayList<ActivityTimeDataSet> dataSetList;

        public PatternSyncTaskForWeeklyStat(android.app.Activity act, String babyId, OnWeeklyStatDoInBackground onDoBackground, OnSyncWithDataFinishListener onSyncFinishListener) {
            this.activity = act;
            this.currentBabyId = babyId;
            this.onSyncFinishListener = onSyncFinishListener;
            this.onDoBackgorund = onDoBackground;
        }

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(activity, null, null, false, false);
            pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pd.setContentView(R.layout.progress_circle);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected SyncResult doInBackground(Long... params) {
            // Both bounds go from millis to fractional seconds, e.g. 1500000000000 becomes
            // 1500000000.0.
            long startMillis = params[0];
            long endMillis = params[1];

            double start_ts = startMillis;
            start_ts /= 1000.;
            double end_ts = endMillis;
            end_ts /= 1000.;

            SyncResult result = new SyncResult(-1);
            SimpleActivityRecordListParams listParams = new SimpleActivityRecordListParams(currentBabyId);
            listParams.setInclude_edge(true);
            listParams.setCompact_type("semi_compact_1");
            listParams.setStart_dts(start_ts);
            listParams.setEnd_dts(end_ts);
            BackendResult<ActivityRecordListResult> activityRecordListResult = Activity.getActivitySimpleList(listParams);
            // A failed request returns -1 with no backend error attached, so the alert gets a null
            // code.
            if (!activityRecordListResult.isOk()) {
                return result;
            }

            // From here success is reported even when the data is null or no builder was given;
            // dataSetList then stays null.
            result.numSuccess = 0;
            ActivityRecordListResult data = activityRecordListResult.getData();
            if (data == null) {
                return result;
            }
            ActivityRecordResult[] activityDataSetList = data.getActivityRecordResults();

            if(onDoBackgorund != null){
                dataSetList = onDoBackgorund.makeWeeklyDataSet(activityDataSetList);

            }
            return result;

        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(this.activity))
                return;
            if (pd != null) {
                if (pd.isShowing())
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        Log.w("ActivitySyncMgr",
                                Log.getStackTraceString(e));
                    }
            }

            AlertDialog.Builder ab = new AlertDialog.Builder(this.activity);
            ab.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });

            if (!result.isOK()) {
                ab.setMessage(Util.getStringFailedToSync(this.activity,
                        result.getErrorCode()));
                ab.show();
            }
            if (this.onSyncFinishListener != null) {
                // dataSetList is null on failure or when no builder ran.
                this.onSyncFinishListener.done(result, dataSetList);
            }
        }
    }

    /**
     * Loads all tags, puts the default tags first, then loads threads for the requested tags from
     * the start index. Requested tags no longer on the server are dropped and paging restarts at
     * 0; when none remain or none were requested, the default tags are used.
     */
    public static class GetThreadListTask extends AsyncTask<Integer, Integer, SyncResult> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnThreadListener listener;

        private ThreadListResult retThread;
        private Tag[] req_tags;
        private Tag[] totalTags;
        private boolean isProgress;
        private int start;

        public GetThreadListTask(@NonNull android.app.Activity activity, Tag[] req_tags, boolean isProgress, @NonNull OnThreadListener listener) {
            this.activity = activity;
            this.req_tags = req_tags;
            this.isProgress = isProgress;
            this.listener = listener;
        }


        @Override
        protected void onPreExecute() {
            if(isProgress) {
                progressDialog = ProgressDialog.show(activity, null, null, false, false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setContentView(R.layout.progress_circle);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
        }

        @Override
        protected SyncResult doInBackground(Integer... params) {
            start = params[0];

            SyncResult result = new SyncResult(-1);

            BackendResult<Tag[]> tagsResult = Board.getTags();
            Tag[] tags = tagsResult.getData();

            if (tagsResult.isOk() && (tags != null && tags.length > 0)) {
                // Non-default tags follow the default ones in server order, giving totalTags its
                // order.
                tags = tagsResult.getData();

                // default tags come first, then the rest
                List<Tag> defaultTagList = new ArrayList<Tag>();
                for(Tag each : tags){
                    if(each.isDefault()){
                        defaultTagList.add(each);
                    }
                }


                List<Tag> tagList = new ArrayList<Tag>();
                tagList.addAll(defaultTagList);

                for(Tag each : tags){
                    if(!each.isDefault()){
                        tagList.add(each);
                    }
                }


                totalTags = new Tag[tagList.size()];
                totalTags = tagList.toArray(totalTags);


                if(req_tags != null && req_tags.length > 0) {

                    // keep only the requested tags that still exist on the server
                    List<Tag> compareTagList = new ArrayList<Tag>();
                    for (Tag req_tag : req_tags) {
                        for (Tag tag : tagList) {
                            // Matching is by id, and the caller's Tag objects are kept rather than
                            // the server's.
                            if (tag.get_id().equals(req_tag.get_id())) {
                                compareTagList.add(req_tag);
                                break;
                            }
                        }
                    }

                    // Example: three requested tags with one gone leaves two and start 0; all
                    // three gone falls back to the default tags.
                    if(req_tags.length != compareTagList.size()) {

                        start = 0;

                        if(compareTagList.size() <= 0)
                            compareTagList.addAll(defaultTagList);

                        req_tags = new Tag[compareTagList.size()];
                        req_tags = compareTagList.toArray(req_tags);
                    }
                } else {

                    // No requested tags: the default tags are used from the first page.
                    start = 0;

                    req_tags = new Tag[defaultTagList.size()];
                    req_tags = defaultTagList.toArray(req_tags);
                }



                BackendResult<ThreadListResult> threadResult = Board.getThreadList(req_tags,start);


                if (threadResult.isOk()) {
                    retThread = threadResult.getData();
                    result.numSuccess = 1;
                } else {
                    // A failed thread request reports an empty BackendError with no code.
                    result.backendError = new BackendError();
                }

            }else{
                result.backendError = tagsResult.getBackendError();
            }

            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) return;

            if(isProgress) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                    }
                }
            }

            // Errors go to onError and success to onComplete; only one of them is called.
            if (!result.isOK()) {
                if (listener != null) {
                    listener.onError(result);
                }
            } else {

                if (listener != null) {
                    listener.onComplete(totalTags,req_tags,retThread);
                }
            }
        }
        /**
         * onComplete gets all tags, the tags actually used for the request, and the thread page.
         */
        public interface OnThreadListener {

            void onComplete(Tag[] totalTags,Tag[] req_tags,ThreadListResult result);

            void onError(SyncResult result);
        }
    }

    /**
     * Loads one thread with its first comments. The listener always gets a SyncResult built here:
     * 1 on success, or -1 with the error, plus the data, which is null on failure.
     */
    public class ThreadDetailTask extends AsyncTask<String, Void, BackendResult<ThreadItemResult>>{

        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        public ThreadDetailTask(@NonNull android.app.Activity activity, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected BackendResult<ThreadItemResult> doInBackground(String... params) {
            SyncResult result = new SyncResult(-1);


            String thread_oid;
            thread_oid = params[0];

            // The like and comment tasks refresh a thread with the same arguments.
            return getThreadItemAndComments(thread_oid, Board.SORT_OLDER, Board.DETAIL_VIEW_COMMENT_LIST_SIZE);
        }

        @Override
        protected void onPostExecute(BackendResult<ThreadItemResult> rstData) {

            if (!Util.isActivityAlive(activity)) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }

            // The result the listener sees is rebuilt from rstData, since the background step
            // returns the server result itself.
            SyncResult result = new SyncResult(-1);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            if (!rstData.isOk()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_get_data_fail));
                builder.show();
                result.backendError = rstData.getBackendError();
            } else {
                result.numSuccess = 1;
            }

            if (listener != null) {
                listener.done(result, rstData.getData());
            }

        }
    }

    /**
     * Adds or cancels a like, then reloads the thread and its comments. execute takes the current
     * like state.
     */
    public class ThreadLikeTask extends AsyncTask<Boolean, Void, SyncResult>{

        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        private String thread_oid;
        private ThreadItemResult item;

        public ThreadLikeTask(@NonNull android.app.Activity activity, @NonNull String thread_oid, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.thread_oid = thread_oid;
            this.progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Boolean... param) {
            SyncResult result = new SyncResult(-1);

            BackendResult<Void> threadlike;

            // true: the thread is already liked, so cancel the like
            if(param[0]){
                threadlike = Board.cancelLike(thread_oid);
            } else {
                threadlike = Board.like(thread_oid);
            }

            // A failed like call returns at once with no reload.
            if (!threadlike.isOk()) {
                result.backendError = threadlike.getBackendError();
                return result;
            }

            BackendResult<ThreadItemResult> threadResult = getThreadItemAndComments(thread_oid, Board.SORT_OLDER, Board.DETAIL_VIEW_COMMENT_LIST_SIZE);
            if (!threadResult.isOk()) {
                result.backendError = threadResult.getBackendError();
            } else {
                item = threadResult.getData();
                result.numSuccess = 1;
            }


            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_default_fail));
                builder.show();
            }

            if (listener != null) {
                listener.done(result, item);
            }

        }
    }

    /**
     * Deletes one thread by the id given to execute; the listener gets only the result.
     */
    public class ThreadRemoveTask extends AsyncTask<String, Void, SyncResult> {

        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener listener;

        private String thread_oid;
        private ThreadItem item;

        public ThreadRemoveTask(@NonNull android.app.Activity activity, @NonNull OnSyncFinishListener listener) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(String... param) {
            SyncResult result = new SyncResult(-1);

            BackendResult<Void> threadRemove;

            threadRemove = Board.deleteThread(param[0]);

            if (!threadRemove.isOk()) {
                result.backendError = threadRemove.getBackendError();
                return result;
            }

            result.numSuccess = 1;

            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_remove_fail));
                builder.show();
            }

            if (listener != null) {
                listener.done(result);
            }

        }
    }

    /**
     * Uploads new local images first, then creates or updates the thread with every image id and
     * reloads it. Server images are referenced by id, missing local files are skipped, and the
     * first failed image upload stops the task before the thread is sent.
     */
    public class UploadThreadTask extends AsyncTask<List<ImageInfo>, Void, SyncResult>{

        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        private String thread_oid;
        private UploadThreadParams threadParams;
        private ThreadItem item;

        public UploadThreadTask(@NonNull android.app.Activity activity, @NonNull String thread_oid, @NonNull UploadThreadParams threadParams, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.thread_oid = thread_oid;
            this.threadParams = threadParams;
            this.progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {


            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(List<ImageInfo>... param) {


            SyncResult result = new SyncResult(-1);

            List<ImageInfo> imageInfoList = param[0];

            List<Image> images = new ArrayList<Image>();

            if(imageInfoList !=  null) {

                if(imageInfoList.size() > 0) {
                    for (ImageInfo each : imageInfoList) {
                        boolean isServerImage = each.isSeverImage();

                        //既存圖片
                        if (isServerImage) {
                            Image newImg = new Image();
                            newImg.set_id(each.getServerImageId());

                            images.add(newImg);
                        } else {
                            //先上傳圖片
                            Image tmpImg = null;

                            String localFilePath = each.getLocalImagePath();
                            File file = new File(localFilePath);

                            // A missing local file is skipped without error, so the thread is sent
                            // with fewer images.
                            if(!file.exists())
                                continue;

                            BackendResult<Image> imageResult = ImageApi.uploadThreadImage(file);

                            if(imageResult.isOk()){

                                tmpImg = imageResult.getData();
                                images.add(tmpImg);

                                // After a successful upload the local file is deleted and the path
                                // emptied; an empty path names no existing file, so a later pass
                                // over the same list skips it.
                                file.delete();
                                each.setLocalImagePath("");
                            } else {

                                // Images uploaded before the failure stay on the server, and the
                                // thread is not sent.
                                result.backendError = imageResult.getBackendError();
                                return result;
                            }
                        }
                    }
                }
            }

            if(images.size() > 0) {
                Image[] realImageArr = new Image[images.size()];
                realImageArr = images.toArray(realImageArr);

                threadParams.setImages(realImageArr);
            } else {

                // No images sends an empty array rather than leaving images unset.
                threadParams.setImages(new Image[0]);
            }


            BackendResult<String> threadResult = Board.uploadThread(thread_oid, threadParams);
            if(!threadResult.isOk()) {
                result.backendError = threadResult.getBackendError();
                return result;
            }

            String threadId = threadResult.getData();

            // a newly created thread gets its id from the server
            if(!TextUtils.isEmpty(threadId))
                thread_oid = threadId;
            // The reload only fetches the thread, without comments.
            BackendResult<ThreadItem> threadItemResult = Board.getThreadItem(thread_oid);


            if (!threadItemResult.isOk()) {
                result.backendError = threadItemResult.getBackendError();
            } else {
                result.numSuccess = 1;
                item = threadItemResult.getData();
            }

            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                builder.show();
            }

            if (listener != null) {
                listener.done(result, item);
            }

        }
    }

    /**
     * Posts a comment with null as the second upload argument, then reloads the thread with its
     * comments; execute takes the thread id, then the comment text.
     */
    public class UploadCommentTask_Detail extends AsyncTask<String, Void, SyncResult>{

        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        private ThreadItemResult item;

        public UploadCommentTask_Detail(@NonNull android.app.Activity activity, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {


            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(String... param) {
            SyncResult result = new SyncResult(-1);

            String thread_oid = param[0];

            BackendResult<Void> res = Board.uploadCommentReply(thread_oid, null, param[1]);

            if (!res.isOk()) {
                result.backendError = res.getBackendError();
                return result;
            }

            BackendResult<ThreadItemResult> threadResult = getThreadItemAndComments(thread_oid, Board.SORT_OLDER, Board.DETAIL_VIEW_COMMENT_LIST_SIZE);
            if (!threadResult.isOk()) {
                result.backendError = threadResult.getBackendError();
            } else {
                result.numSuccess = 1;
                item = threadResult.getData();
            }

            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                builder.show();
            }

            if (listener != null) {
                listener.done(result, item);
            }

        }
    }

    /**
     * Posts a comment, then, unless notGetList is set, reloads one page of comments from
     * startIndex with the given order and the fixed list size.
     */
    public class UploadCommentTask extends AsyncTask<String, Void, SyncResult>{

        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        private String content;
        private CommentListResult item;
        private int startIndex;
        private int order;
        private boolean notGetList;

        public UploadCommentTask(@NonNull android.app.Activity activity, @NonNull String content, int startIndex, int order, boolean notGetList, @NonNull OnSyncWithDataFinishListener listener) {
            this.activity = activity;
            this.content = content;
            this.progressDialog = new ProgressDialog(activity);
            this.listener = listener;
            this.startIndex = startIndex;
            this.order = order;
            this.notGetList = notGetList;
        }

        @Override
        protected void onPreExecute() {


            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(String... param) {
            SyncResult result = new SyncResult(-1);

            String thread_oid = param[0];

            // The second execute argument goes in the middle slot and the constructor's content
            // last.
            BackendResult<Void> res = Board.uploadCommentReply(thread_oid, param[1], content);

            if (!res.isOk()) {
                result.backendError = res.getBackendError();
                return result;
            }

            // With notGetList set, success is reported at once and the listener gets null data.
            if (notGetList) {
                result.numSuccess = 1;
                return result;
            }

            BackendResult<CommentListResult> commentListResult = Board.getCommentList(thread_oid, startIndex, order, Board.COMMENT_LIST_SIZE);

            if (!commentListResult.isOk()) {
                result.backendError = commentListResult.getBackendError();
            } else {
                result.numSuccess = 1;
                item = commentListResult.getData();
            }



            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            if (!Util.isActivityAlive(activity)) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                builder.show();
            }

            if (listener != null) {
                listener.done(result, item);
            }

        }
    }

    /**
     * Sends one growth entry for the age day given to execute. The date comes from the birthday
     * and that age day, and the locale's country and language go along. Without a birthday it
     * fails with no request.
     */
    static class CreateGrowthTask extends AsyncTask<Integer, String, SyncResult> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private String currentBabyId;
        private int currentBabyDay;
        private GrowthData babyGrowthData;
        private OnSyncFinishListener onSyncFinishListener;
        
        public CreateGrowthTask(android.app.Activity activity, String currentBabyId, GrowthData babyGrowthData) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.babyGrowthData = babyGrowthData;
            this.onSyncFinishListener = null;
        }
        
        public CreateGrowthTask(android.app.Activity activity, String currentBabyId, GrowthData babyGrowthData,
        		OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.babyGrowthData = babyGrowthData;
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Integer... arg0) {
            currentBabyDay = arg0[0];
            SyncResult result = new SyncResult(-1);
            CreateGrowthParams params = new CreateGrowthParams(currentBabyId, currentBabyDay);

            // The birthday is read before the check, so the check decides whether it is used.
            long birthdayInMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
            boolean isBirthdaySet = BackendUtil.isBirthdaySet();
            Calendar date = Calendar.getInstance();
            if (!isBirthdaySet) {
                result.backendError = new BackendError();
                return result;
            }
            date.setTimeInMillis(birthdayInMillis);
            Locale locale = Locale.getDefault();
            params.setDate(EvvoLinUtils.getDateIso8601StringByAgeDay(date, currentBabyDay));
            params.setLocale(locale.getCountry());
            params.setLang(locale.getLanguage());
            params.setGrowth(this.babyGrowthData);
            BackendResult<String> resultServer = Diary.createGrowth(params);

            if (!resultServer.isOk()) {
            	result.backendError = resultServer.getBackendError();
            	return result;
            }

            result.numSuccess = 1;
            return result;
        }

        /**
         * Nothing in this task publishes progress, so the message stays as set in onPreExecute.
         */
        @Override
        protected void onProgressUpdate(String... message) {
            progressDialog.setMessage(message[0]);
        }
        
        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) {
            	return;
            }
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            } 

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                builder.setMessage(Util.getStringFailedToSync(activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
            	onSyncFinishListener.done(result);
            }
        }
    }

    /**
     * Builds a GroupingBabySummary comparing the baby with its group: the group chart and summary
     * from the server, the baby's weight chart and the baby's own averaged stats. execute takes
     * the current age day, and the summaries end one day earlier.
     */
    public static class GroupingTask extends AsyncTask<Integer, String, SyncResult> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private String currentBabyId;
        private int currentBabyDay;
        private OnGroupingFinishListener onSyncFinishListener;
        private GroupingBabySummary mGroupingBabySummary;
        
        public GroupingTask(android.app.Activity activity, String currentBabyId) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }
        
        public GroupingTask(android.app.Activity activity, String currentBabyId,
        		OnGroupingFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Integer... arg0) {
            currentBabyDay = arg0[0];
            SyncResult result = new SyncResult(-1);

            ActivityRecordSyncManager activityRecordSyncManager = getInstance();
            
            publishProgress(activity.getString(R.string.growth_report_sync_group));

            // Get total activity count
            BackendResult<Long> totalActivity = Activity.getActivityCount();
            long totalActivityCount = 0;
            if (totalActivity.isOk()) {
            	totalActivityCount = totalActivity.getData();
            }
            
            // Get group data; the summary ends on the day before the current baby day
            currentBabyDay--;
            int from = 1;
            int to = Math.min(currentBabyDay + Group.GROUP_CHART_END_ARRANGE, Group.MAX_GROUP_CHART_DAY);
            int summary_duration = Group.GROUP_SUMMARY_INTERVAL_DAY;
            // Example: day 100 becomes 99; with a summary interval of 30, start is 70 and end is
            // 99. max with 1 keeps early days from going below day 1.
            int start = Math.max(1, currentBabyDay - summary_duration + 1);
            int end = currentBabyDay;

            BackendResult<GroupingResult> result_group = Group.getGroupingData(currentBabyId, from, to, 
            		start, end);
            
            if(!result_group.isOk()){
            	result.backendError = result_group.getBackendError();
            	return result;
            }
            if(result_group.getData() != null){            	
            	mGroupingBabySummary = new GroupingBabySummary();
            	
            	mGroupingBabySummary.setSummaryBaseDay(end);
            	// The stored duration is end − start, one less than the days covered: 99 − 70 =
            	// 29.
            	mGroupingBabySummary.setSummaryDuration(end-start);
				GroupingResult.Info groupInfo = result_group.getData().getInfo();
            	if(groupInfo != null){	
	            	mGroupingBabySummary.setGroupTitle(groupInfo.title);
	            	mGroupingBabySummary.setGender(groupInfo.gender);
            	}
            	GroupingResult.Chart[] groupChartList= result_group.getData().getChart();
            	if(groupChartList != null){	
            		HashMap<Integer, Float> groupingChart= new HashMap<Integer, Float>();
            		for(GroupingResult.Chart chart: groupChartList){
            			// Later entries for the same day overwrite earlier ones.
            			groupingChart.put(chart.day, chart.weight);
            		}
                	mGroupingBabySummary.setGroupingChart(groupingChart);
            	}
            	if(result_group.getData().getSummary() != null){
            		Summary groupSum = result_group.getData().getSummary();
            		// The group summary is copied, then its milk and weaning volumes are converted
            		// with ml given as the unit.
            		Summary sum_month = new Summary(groupSum);
            		// Breast Feeding
                    sum_month.breast_feeding_apm = UnitUtils.convertVolumeUnitValue(groupSum.breast_feeding_apm, "ml");
                    		// Dried Formula Milk
                            sum_month.dried_milk = UnitUtils.convertVolumeUnitValue(groupSum.dried_milk, "ml");
                    		// Pumped Breast Milk
                            sum_month.pumped_milk = UnitUtils.convertVolumeUnitValue(groupSum.pumped_milk, "ml");
                    		// Weaning Food
                    			sum_month.weaning = UnitUtils.convertWeaningUnitValue(groupSum.weaning, "ml");
                	mGroupingBabySummary.setGroupingSummary(sum_month);
            	}
            	mGroupingBabySummary.setEvvoLinTotalActivities(totalActivityCount);
            }

            publishProgress(activity.getString(R.string.growth_report_sync_baby));
            // baby summary tab
            BabyListManager.getInstance().refresh(false);
            HashMap<Integer, GrowthChartDataResult> mapGrowthResult = activityRecordSyncManager.getChartData(currentBabyId, "weight");
            if (mapGrowthResult != null) {
            	// Weights are converted for display; a known birth weight is placed at day 1,
            	// replacing any chart entry there.
            	HashMap<Integer, Float> growthChart= new HashMap<Integer, Float>();
            	for(Integer key : mapGrowthResult.keySet()){
            		GrowthChartDataResult mapItem = mapGrowthResult.get(key);
            		float converted_weight = UnitUtils.convertWeightValue(mapItem.getValue(), mapItem.getUnit());
            		growthChart.put(key, converted_weight);
            	}
            	BabyListItem listItem = BabyListManager.getInstance().getBabyListItem(currentBabyId);
            	if (listItem != null && listItem.isBirthWeightSet()) {
	            	float birth_wt = UnitUtils.convertWeightValue(listItem.getBirthWeight(), listItem.getBirthWeightUnit());
            		growthChart.put(1, birth_wt);
            	}
            	mGroupingBabySummary.setBabyChart(growthChart);
            }

            // The baby summary also ends on the decremented day.
            Summary summary_data = activityRecordSyncManager.getSummary(currentBabyId, end, summary_duration);
            // getSummary returns null without a birthday or when the pattern sync fails; the task
            // then fails with an empty error.
            if (summary_data == null) {
                result.backendError = new BackendError();
                return result;
            }

            mGroupingBabySummary.setBabySummary(summary_data);
			
			BabyListItem listItem = BabyListManager.getInstance().getBabyListItem(currentBabyId);
			// When the profile has no birth weight, a day-1 chart value is copied into the local
			// item and sent to the server profile, and the baby list is refreshed on success.
			if (!listItem.isBirthWeightSet()) {
				HashMap<Integer, Float> growthChart = mGroupingBabySummary.getBabyChart();
				if (growthChart != null && growthChart.get(1) != null) {
						listItem.setBirthWeight(growthChart.get(1), UnitUtils.getSystemWeightUnit(mCtx));
				
						BabyProfile bProfile = listItem.getBabyProfileResult().toBabyProfile();
						bProfile.setGrowthDataWeight(growthChart.get(1), UnitUtils.getSystemWeightUnit(mCtx));

						if (Baby.updateBabyProfile(bProfile).isOk()) 
							BabyListManager.getInstance().refresh(false);
				}
			}
			
            result.numSuccess = 1;
            return result;
        }
        

        @Override
        protected void onProgressUpdate(String... message) {
            progressDialog.setMessage(message[0]);
        }
        
        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) {
            	return;
            }
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            }
            
            // Errors give onError with the code; success gives onSuccess with the baby id and the
            // built summary.
            if (!result.isOK()) {
                if (onSyncFinishListener != null) {
                	onSyncFinishListener.onError(result.getErrorCode());
                }
            } else {
            	// Group data finished
            	if (onSyncFinishListener != null) {
                	onSyncFinishListener.onSuccess(currentBabyId, mGroupingBabySummary);
                }
            }
        }
        
		/**
		 * onError gets the error code, which may be null when the error carries none.
		 */
		public interface OnGroupingFinishListener {
			void onError(String errorMsg);
			void onSuccess(String babyId, GroupingBabySummary summary);
		}
    }

    /**
     * Loads growth chart entries of one type, or height and weight together for the obesity chart,
     * into mMapList for the listener. For obesity the list holds the merged map, then height, then
     * weight.
     */
    class GrowthChartDataTask extends AsyncTask<Void, Void, Boolean> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private String babyId;
        private int chartType;
        ArrayList<HashMap<Integer, GrowthChartDataResult>> mMapList;
		private OnSyncWithDataFinishListener mOnSyncWithDataFinishListener;
        
        public GrowthChartDataTask(android.app.Activity activity, String babyId, int chartType, OnSyncWithDataFinishListener onSyncWithDataFinishListener) {
            this.activity = activity;
            this.babyId = babyId;
            this.chartType = chartType;
			this.mOnSyncWithDataFinishListener = onSyncWithDataFinishListener;
			mMapList = new ArrayList<HashMap<Integer,GrowthChartDataResult>>();
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.loading___));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String type = null;
            HashMap<Integer, GrowthChartDataResult> growthDataMap = null;
            // the obesity chart loads height and weight together
            if (chartType == GROWTH_TYPE_HEIGHT) {
                type = "height";
            } else if (chartType == GROWTH_TYPE_WEIGHT) {
                type = "weight";
            } else if (chartType == GROWTH_TYPE_HEAD) {
                type = "head";
            } else if (chartType == GROWTH_TYPE_OBESITY) {
                type = null;
            } else {
                Log.e("ActivitySyncMgr", "Unknown growth data type");
                return false;
            }
            if(chartType == GROWTH_TYPE_OBESITY){
            	 HashMap<Integer, GrowthChartDataResult> mergedGrowthData = new HashMap<Integer, GrowthChartDataResult>();
            	 HashMap<Integer, GrowthChartDataResult> mapGrowthResult_Height = getChartData(babyId, "height");
            	 HashMap<Integer, GrowthChartDataResult> mapGrowthResult_Weight = getChartData(babyId, "weight");
            	 // weight entries replace height entries of the same day
            	 TreeMap<Integer, GrowthChartDataResult> sortedTreeMap_height = new TreeMap<Integer, GrowthChartDataResult>(mapGrowthResult_Height);
            	 // The TreeMap only orders the copy loops; the merged result is a HashMap, so its
            	 // iteration order is not sorted.
            	 for (Integer wt_key: sortedTreeMap_height.keySet()){
            		 mergedGrowthData.put(wt_key, mapGrowthResult_Height.get(wt_key));
            	 }
                
                 TreeMap<Integer, GrowthChartDataResult> sortedTreeMap_weight = new TreeMap<Integer, GrowthChartDataResult>(mapGrowthResult_Weight);
            	 for (Integer post_key: sortedTreeMap_weight.keySet()){
            		 mergedGrowthData.put(post_key, mapGrowthResult_Weight.get(post_key));
            	 }
            	 
            	 growthDataMap = mergedGrowthData;
            	 mMapList.add(mergedGrowthData);
            	 mMapList.add(mapGrowthResult_Height);
            	 mMapList.add(mapGrowthResult_Weight);
            	 
            } else{
            	growthDataMap = getChartData(babyId, type);
				mMapList.add(growthDataMap);
            }
			
			Log.d("ActivitySyncMgr", "type=" + type + ", mGrowthDataMap size = "
					+ growthDataMap.size());
			
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            if (!Util.isActivityAlive(activity)) {
            	return;
            }
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            } 

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            } 

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

			// A failed load, an obesity list of fewer than three maps, or an empty list shows a
			// generic failure alert; the listener still gets the list.
			if (!(success) || ((chartType == GROWTH_TYPE_OBESITY) && (mMapList.size() < 3))
					|| (mMapList.size() <= 0)) {
                builder.setMessage(Util.getStringFailedToSync(activity, ""));
                builder.show();
            }
			
		
            if (chartType == GROWTH_TYPE_WEIGHT) {
                // Get BIRTH weight data to update the birth weight
				GrowthChartDataResult growthDataItem = mMapList.get(0).get(1);
				if (growthDataItem != null) {
					BabyListItem listItem = BabyListManager.getInstance().getBabyListItem(babyId);
					if (listItem != null)
						listItem.setBirthWeight(growthDataItem.getValue(),
								growthDataItem.getUnit());
                }
            }

            if (mOnSyncWithDataFinishListener != null) {
                // success maps to numSuccess 0 and failure to -1.
                mOnSyncWithDataFinishListener.done(new SyncResult(success ? 0 : -1), mMapList);
            }
        }
    }

	/**
	 * Sends one feedback entry. numSuccess is set to 1 even after a failure, but isOK stays false
	 * because backendError is then set. A failure shows a short toast rather than an alert.
	 */
	static class SendFeedbackTask extends AsyncTask<Void, String, SyncResult> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private String userId;
        private String type;
        private int opinion;
        private String etc;
		private OnSyncFinishListener onSyncFinishListener;
        
        public SendFeedbackTask(android.app.Activity activity, String userId,
        		String type, int opinion, String etc,
        		OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.userId = userId;
            this.type = type;
            this.opinion = opinion;
            this.etc = etc;
            progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... params) {
        	SyncResult result = new SyncResult(-1);
            BackendResult resultServer = Feedback.sendFeedback(
            		userId, type, opinion, etc);
            if (!resultServer.isOk()) {
                result.backendError = resultServer.getBackendError();
            }
            result.numSuccess = 1;
            return result;
        }
        
        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) {
            	return;
            }
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            }
            
            if (!result.isOK()) {

				Util.showToast(activity, activity.getString(R.string.fail_send),
						Toast.LENGTH_SHORT);
			}

			if (onSyncFinishListener != null) {
				onSyncFinishListener.done(result);
			}
		}
	}

    // AsyncTaskを使って一括でデータを取ってきつつ、最終の中身を使いたい場合・・
    static class HealthSyncTask extends AsyncTask<Long, String, SyncResult> {
        /**
         * Syncs pattern data for each day from start while before end, then reads health records
         * for the range from the local store and adds server hospital records under the key
         * hospital. execute takes start, end and a hospital request size.
         */
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        HashMap<String, ArrayList<DailyRecordItem>> mHealthActivityMap;

        public HealthSyncTask(android.app.Activity activity, String currenBabyId) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }
        public HealthSyncTask(android.app.Activity activity, String currenBabyId, OnSyncWithDataFinishListener li) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = li;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ActivityRecordSyncManager.SyncResult doInBackground(Long... l) {
            long start = l[0];
            long end = l[1];
            // A null third argument becomes size 0.
            int hospitalOption = l[2] == null ? 0 : (int) l[2].longValue();
            String dateString;
            ActivityRecordSyncManager.SyncResult result
                    = new ActivityRecordSyncManager.SyncResult(-1);
            ActivityRecordSyncManager syncManager =
                    ActivityRecordSyncManager.getInstance();

            mHealthActivityMap = new HashMap<String, ArrayList<DailyRecordItem>>();

            long current = start;
            while (current < end) {
                dateString = ActivityRecordSyncManager.getDateString(current);
                publishProgress(activity.getString(R.string.getting_s_data, dateString));

                // Stops at the first failing day and returns its result; the map is then empty,
                // not null. When start is not before end no day runs and the result stays -1.
                result = syncManager.syncPatternDataOfDay(currentBabyId, dateString);
                if (!result.isOK()) {
                    return result;
                }
                current = EvvoLinUtils.getNextDayStartMillis(current);
            }

            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);

            // health
            ActivityRecordResult[] healthResult
                    = syncManager.downloadHospitalRecords(currentBabyId, hospitalOption);
            mHealthActivityMap = helper.getHealthRecordItem(
                    activity.getApplicationContext(), currentBabyId, start, end, false);

            if ((healthResult != null) && (healthResult.length > 0)) {
                ArrayList<DailyRecordItem> itemList = new ArrayList<DailyRecordItem>();
                for (ActivityRecordResult r : healthResult) {
                    itemList.add(syncManager.getDailyRecordItem(r.toActivityRecord()));
                }
                // Replaces any hospital list the local read produced.
                mHealthActivityMap.put("hospital", itemList);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            progressDialog.setMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(final ActivityRecordSyncManager.SyncResult result) {
            // activity死んでいたらTask来なければいい
            if (!Util.isActivityAlive(activity)) return;

            if ((progressDialog != null) && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The alert also shows when the helper returned a null map.
            if (!result.isOK() || (mHealthActivityMap == null)) {
                builder.setMessage(
                        Util.getStringFailedToSync(this.activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result, mHealthActivityMap);
            }
        }
    }

    // AsyncTaskを使って一括でデータを取ってきつつ、最終の中身を使いたい場合・・
    static class GroupPatternStatTask extends AsyncTask<Long, String, SyncResult> {
        /**
         * Syncs each day in the range, then averages feeding time, formula amount and weaning
         * amount per day from local pattern data. Example: MMTotalTime of 30, 0 and 60 over three
         * days averages to 30.
         */
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        ArrayList<StatInfo> infoList;

        public GroupPatternStatTask(android.app.Activity activity, String currenBabyId) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }
        public GroupPatternStatTask(android.app.Activity activity, String currenBabyId, OnSyncWithDataFinishListener li) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = li;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ActivityRecordSyncManager.SyncResult doInBackground(Long... l) {
            long start = l[0];
            long end = l[1];
            String dateString;
            ActivityRecordSyncManager.SyncResult result
                    = new ActivityRecordSyncManager.SyncResult(-1);
            ActivityRecordSyncManager syncManager =
                    ActivityRecordSyncManager.getInstance();

            long current = start;
            while (current < end) {
                dateString = ActivityRecordSyncManager.getDateString(current);
                publishProgress(activity.getString(R.string.getting_s_data, dateString));

                result = syncManager.syncPatternDataOfDay(currentBabyId, dateString);
                if (!result.isOK()) {
                    // A failed day leaves infoList null for the listener.
                    infoList = null;
                    return result;
                }
                current = EvvoLinUtils.getNextDayStartMillis(current);
            }

            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);

            ArrayList<StatInfo> statArray = new ArrayList<>();
            current = start;
            while (current < end) {
                StatInfo stat = helper.getDailyStatInfo(mCtx, EvvoLinUtils.getStartMillisFromDayMillis(current));
                statArray.add(stat);
                current = EvvoLinUtils.getNextDayStartMillis(current);
            }
            int dataInsize = statArray.size();
            StatInfo groupStatInfo = new StatInfo(activity.getApplicationContext());
            // With no days in the range the stats keep the values of a new StatInfo.
            if (dataInsize > 0) {
                for (StatInfo stat : statArray) {
                    groupStatInfo.MMTotalTime += stat.MMTotalTime;
                    groupStatInfo.DMTotalAmount += stat.DMTotalAmount;
                    groupStatInfo.FDTotalAmount += stat.FDTotalAmount;
                }
                groupStatInfo.MMTotalTime /= dataInsize;
                groupStatInfo.DMTotalAmount /= dataInsize;
                groupStatInfo.FDTotalAmount /= dataInsize;
            }
            infoList = new ArrayList<>();
            infoList.add(groupStatInfo);
            infoList.add(groupStatInfo);
            return result;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            progressDialog.setMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(final ActivityRecordSyncManager.SyncResult result) {
            // activity死んでいたらTask来なければいい
            if (!Util.isActivityAlive(activity)) return;

            if ((progressDialog != null) && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                builder.setMessage(Util.getStringFailedToSync(this.activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result, infoList);
            }
        }
    }

    // AsyncTaskを使って一括でデータを取ってきつつ、最終の中身を使いたい場合・・
    static class PatternSyncTaskForDailyStat extends AsyncTask<Long, String, SyncResult> {
        /**
         * After syncing each day in the range, reports the stats of the day containing end and of
         * the day before it, in that order.
         */
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        ArrayList<StatInfo> infoList;

        public PatternSyncTaskForDailyStat(android.app.Activity activity, String currenBabyId) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }
        public PatternSyncTaskForDailyStat(android.app.Activity activity, String currenBabyId, OnSyncWithDataFinishListener li) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            onSyncFinishListener = li;
        }

        @Override
        protected void onPreExecute() {
            // The dialog comes from a helper here, so the constructor that does not create one
            // still works.
            progressDialog = EvvoLinUtils.showCircleProgressDialog(activity);
        }

        @Override
        protected ActivityRecordSyncManager.SyncResult doInBackground(Long... l) {
            long start = l[0];
            long end = l[1];
            String dateString;
            ActivityRecordSyncManager.SyncResult result
                    = new ActivityRecordSyncManager.SyncResult(-1);
            ActivityRecordSyncManager syncManager =
                    ActivityRecordSyncManager.getInstance();

            for (long current = start; current < end; current = EvvoLinUtils.getNextDayStartMillis(current)) {
                dateString = ActivityRecordSyncManager.getDateString(current);

                result = syncManager.syncPatternDataOfDay(currentBabyId, dateString);
                if (!result.isOK()) {
                    infoList = null;
                    return result;
                }
            }

            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);

            StatInfo currentStatInfo;
            // Stats are read from local pattern data after the sync loop; past comes first in the
            // list.
            long current = EvvoLinUtils.getStartMillisFromDayMillis(end);
            currentStatInfo = helper.getDailyStatInfo(mCtx, current);
            StatInfo pastStatInfo;
            long past = EvvoLinUtils.getPrevDayStartMillis(current);
            pastStatInfo = helper.getDailyStatInfo(mCtx, past);

            infoList = new ArrayList<>();
            infoList.add(pastStatInfo);
            infoList.add(currentStatInfo);
            return result;
        }

        @Override
        protected void onPostExecute(final ActivityRecordSyncManager.SyncResult result) {
            // activity死んでいたらTask来なければいい
            if (!Util.isActivityAlive(activity)) return;

            if ((progressDialog != null) && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                builder.setMessage(Util.getStringFailedToSync(this.activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result, infoList);
            }
        }
    }



    // AsyncTaskを使って一括でデータを取ってきたい場合・・
    static class PatternSyncTask extends AsyncTask<Long, String, SyncResult> {
        /**
         * Syncs pattern data day by day with one progress message per day and stops at the first
         * failure. When start is not before end no day runs and the result stays -1, which is
         * reported as a failure.
         */
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener onSyncFinishListener;

        public PatternSyncTask(android.app.Activity activity, String currenBabyId) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }

        public PatternSyncTask(android.app.Activity activity, String currenBabyId, OnSyncFinishListener li) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = li;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Long... l) {
            long start = l[0];
            long end = l[1];
            String dateString;
            SyncResult result = new SyncResult(-1);
            ActivityRecordSyncManager syncManager =
                    ActivityRecordSyncManager.getInstance();

            long current = start;
            while (current < end) {
                dateString = ActivityRecordSyncManager.getDateString(current);
                publishProgress(activity.getString(R.string.getting_s_data, dateString));

                // Each day reuses the ten-minute stamp, so fresh days make no request.
                result = syncManager.syncPatternDataOfDay(currentBabyId, dateString);
                if (!result.isOK()) {
                    return result;
                }
                current = EvvoLinUtils.getNextDayStartMillis(current);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            progressDialog.setMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(final SyncResult result) {
            // activity死んでいたらTask来なければいい
            if (!Util.isActivityAlive(activity)) return;

            if ((progressDialog != null) && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                builder.setMessage(Util.getStringFailedToSync(this.activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }
    }

    /**
     * Snapshot of the latest feeding, diaper and sleep records plus the time it was fetched; it is
     * stored as JSON. The getters turn one entry into LastEventInfo, with errorCode -10 when the
     * map is missing and -5 when that activity is missing.
     */
    public static class WidgetInfo {

        public long updatedMillis;
        public HashMap<String, RecentActivityRecord> activityRecordMap;

        public WidgetInfo(long updatedMillis) {
            this.updatedMillis = updatedMillis;
        }

        @Override
        public String toString() {
            // Uses the manager's static context, so init must have run.
            String str = "updatedMillis: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, updatedMillis);
            if ((activityRecordMap != null) && !activityRecordMap.isEmpty()) {
                RecentActivityRecord feeding = activityRecordMap.get("feeding");
                RecentActivityRecord diaper = activityRecordMap.get("diaper");
                RecentActivityRecord sleep = activityRecordMap.get("sleep");

                if (feeding != null) {
                    str += ", feeding(" + feeding.getType() + "): "
                            + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, (long)feeding.getStarted_at() * 1000);
                }
                if (diaper != null) {
                    str += ", diaper: "
                            + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, (long)diaper.getStarted_at() * 1000);
                }
                if (sleep != null) {
                    str += ", sleep: "
                            + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, (long)sleep.getStarted_at() * 1000);
                }
            }
            return str;
        }

        public LastEventInfo getLastFeedTime() {
            ActivityRecordDatabaseHelper.getInstance(mCtx);
            LastEventInfo info = new LastEventInfo();

            if (activityRecordMap == null) {
                info.errorCode = -10;
                return info;
            }
            RecentActivityRecord feeding = activityRecordMap.get("feeding");
            if (feeding == null) {
                info.errorCode = -5;
                return info;
            }

            // started_at is cast to long before scaling, so fractional seconds are dropped:
            // 1500000000.7 becomes 1500000000000 ms.
            long millis = (long)feeding.getStarted_at() * 1000;
            long endMillis = (long)feeding.getEnded_at() * 1000;
            String type = feeding.getType(); // ミルク・母乳右・・の判定
            info.millis = millis;
            // An end earlier than the start is replaced by the start.
            info.endMillis = (endMillis > millis) ? endMillis : millis;
            info.type = type;
            // Only breast feeding and formula carry a position or duration; other feeding types
            // report zero time and an empty position.
            if (info.type.equals("breast_feeding")) {
                OptionBreastFeeding opt = (OptionBreastFeeding)feeding.getOption();
                info.position = opt.getDirection();
                info.spentTime = (int)opt.getDuration() * 60; // to 秒
            } else if (info.type.equals("dried_milk")) {
                OptionDriedMilk opt = (OptionDriedMilk)feeding.getOption();
                info.position = "";
                info.spentTime = (int)opt.getDuration() * 60;
            } else {
                // その他の場合
                info.spentTime = 0;
                info.position = "";
            }

            return info;
        }

        public LastEventInfo getLastWasteTime() {
            LastEventInfo info = new LastEventInfo();

            if (activityRecordMap == null) {
                info.errorCode = -10;
                return info;
            }
            RecentActivityRecord diaper = activityRecordMap.get("diaper");
            if (diaper == null) {
                info.errorCode = -5;
                return info;
            }

            long millis = (long)diaper.getStarted_at() * 1000;
            OptionDiaper opt = (OptionDiaper)diaper.getOption();
            info.millis = millis;
            // type holds the diaper type here, not the record type.
            info.type = opt.getDiaper_type();

            return info;
        }

        public  LastEventInfo getLastSleepTime() {
            LastEventInfo info = new LastEventInfo();

            if (activityRecordMap == null) {
                info.errorCode = -10;
                return info;
            }
            RecentActivityRecord sleep = activityRecordMap.get("sleep");
            if (sleep == null) {
                info.errorCode = -5;
                return info;
            }

            long millis = (long)sleep.getStarted_at() * 1000;
            long endMillis = (long)sleep.getEnded_at() * 1000;
            info.millis = millis;
            info.endMillis = (endMillis > millis) ? endMillis : millis;
            OptionSleep opt = (OptionSleep)sleep.getOption();
            // type holds the sleep type, and spentTime is the duration times 60.
            info.type = opt.getSleep_type();
            info.spentTime = (int)opt.getDuration() * 60;

            return info;
        }
    }


    /**
     * AsyncTask to handle sync process with progress bar.
     */
    static class SyncTask extends AsyncTask<Void, String, SyncResult> {

        /**
         * Runs a full up-sync and, only when it succeeds, a down-sync of at least two days and a
         * widget refresh. The widget is saved only when it was fetched.
         */
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener onSyncFinishListener;

        public SyncTask(android.app.Activity act, String id) {
            activity = act;
            currentBabyId = id;
            progressDialog = new ProgressDialog(act);
            onSyncFinishListener = null;
        }

        public SyncTask(android.app.Activity act, String id, OnSyncFinishListener onSyncFinishListener) {
            activity = act;
            currentBabyId = id;
            progressDialog = new ProgressDialog(act);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {

            // When the activity is gone the dialog is never shown, and onPostExecute then returns
            // early too.
            if( ! Util.isActivityAlive(activity) ) {
                return;
            }

            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... params) {
            ActivityRecordSyncManager manager = ActivityRecordSyncManager.getInstance();

            publishProgress(activity.getString(R.string.doing_up_sync));
            // A failed up-sync skips the down-sync and the widget refresh, and its result is
            // returned as is.
            SyncResult syncResult = ActivityRecordSyncManager.getInstance().upSync(currentBabyId); //perform up sync
            if (syncResult.isOK()) {
                // Doing up sync is ok now
                publishProgress(activity.getString(R.string.doing_down_sync));
                // The returned result is now the down-sync's; a failed widget fetch does not
                // change it.
                syncResult = ActivityRecordSyncManager.downSyncMinimum2DaysData(currentBabyId); //perform down sync

                WidgetInfo widgetInfo = manager.getWidgetInfo(currentBabyId);
                if (widgetInfo != null) {
                    manager.saveWidgetInfoToStore(widgetInfo, currentBabyId);
                }
            }

            return syncResult;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(final SyncResult result) {

            if( ! Util.isActivityAlive(activity)) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {

                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            }
            // alert result to user
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!result.isOK()) {
                String message = "";
                if (!TextUtils.isEmpty(result.getErrorCode())) {
                    message = " (" + result.getErrorCode() + ")";

                    // A PERMISSION_ERROR code adds a hint to check the baby info or permissions.
                    if ("PERMISSION_ERROR".equals(result.getErrorCode())) {
                        message += activity.getString(R.string.sync_baby_info_or_check_permission);
                    }
                }
                alert.setMessage(Util.getStringFailedToSyncWithMessage(activity, message));
                alert.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }
    }


    /**
     * AsyncTask to handle sync baby pattern process with progress bar.
     */
    class UpsyncPatternTask extends AsyncTask<Void, String, SyncResult> {

        /**
         * Up-syncs pattern changes. On failure it asks whether to retry, and the retry button
         * starts a new task with the same arguments. The listener is called only on success, so a
         * failure that the user cancels never reaches it.
         */
        private android.app.Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        OnCreateActivityId onCreateActivityId;
        private OnSyncFinishListener onSyncFinishListener;

        public UpsyncPatternTask(android.app.Activity act, String babyid, OnCreateActivityId onCreateActivityId, OnSyncFinishListener onSyncFinishListener) {
            activity = act;
            currentBabyId = babyid;
            progressDialog = new ProgressDialog(act);
            this.onCreateActivityId = onCreateActivityId;
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {

            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... params) {

            // The outer manager's upSyncPattern runs here, without progress updates.
            return upSyncPattern(currentBabyId, null, this.onCreateActivityId);
        }

        @Override
        protected void onPostExecute(final SyncResult result) {

            if( ! Util.isActivityAlive(activity) ) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {

                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            }
            // alert result to user
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setPositiveButton(R.string.modechange_button_error, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    runUpSyncPatternTask(activity, currentBabyId, onCreateActivityId, onSyncFinishListener);
                }
            });
            if (!result.isOK()) {
                alert.setMessage(Html
                                .fromHtml(String
                                                .format(activity.getApplicationContext()
                                                                .getString(
                                                                                R.string.fail_pattern_upsync_retry)
                                                                + ": "
                                                                + result
                                                                .getErrorCode())));

                alert.show();
            } else {
                onSyncFinishListener.done(result);
            }

        }
    }

    /**
     * Outcome of a sync step. Steps start at -1 and set numSuccess only on success; isOK needs a
     * count of zero or more and no error.
     */
    public static class SyncResult
    {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int _numSuccess)
        {
            numSuccess = _numSuccess;
        }

        public boolean isOK()
        {
            if (numSuccess >= 0 && backendError == null) {
                return true;
            }
            else {
                return false;
            }
        }

        public String getErrorCode()
        {
            if (backendError != null) {
                return backendError.getCode();
            }
            else {
                return null;
            }
        }

        public String getErrorMessage()
        {
            if (backendError != null) {
                return backendError.getMessage();
            }
            else {
                return null;
            }
        }
    }

    /**
     * Outcome of one down-sync page: rows inserted or -1, plus the next key and timestamp in
     * seconds when the server sent them, else null and 0.
     */
    public static class DownSyncResult
    {
        public int numSuccess;
        public String nextKey;
        public double nextTimestamp;
        public BackendError backendError;

        public DownSyncResult(int _numSuccess)
        {
            numSuccess = _numSuccess;
        }
    }

    /**
     * prevId is a new record's temp id and newId the id the server gave it.
     */
    public static interface OnCreateActivityId
    {
        void onNewActivityId(String prevId, String newId);
    }

    /**
     * flag is true only when the server reported a change.
     */
    public static interface OnResultListener
    {
        void done(boolean flag);
    }

    /**
     * Called on the worker thread that ran the down-sync.
     */
    public static interface DownSyncCallback
    {
        void done(DownSyncResult result);
    }

    public static interface OnSyncFinishListener
    {
        void done(SyncResult syncResult);
    }

    /**
     * progress is a percentage and can exceed 100 when more items are handled than first counted.
     */
    public static interface ProgressCallback
    {
        void onProgressUpdate(int progress);
    }

}
