package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.RecentActivityStatusParams;
import obvetra.application.evvolin.backend.model.RecentActivityStatusResult;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

/*
 * Coordinates syncing of activity records with the server: singleton setup, saved sync state,
 * down-sync and up-sync flows, and the sync result types.
 */
public class ActivityRecordSyncManager
{
    public static final String TAG = "ActivitySyncMgr";
    /**
     * Both preference keys hold JSON maps keyed by baby id.
     */
    public static final String PREF_KEY_SAVED_NEXT_KEY_MAP =
            "pref_key_saved_next_key_map_for_activity";
    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP =
            "pref_key_first_sync_done_map_for_activity";
    public static final String PREF_KEY_MAP_OF_WIDGET_INFO_FROM_SERVER =
            "pref_key_map_of_widget_info_from_server";

    public static final String DIRECTION_NEXT = "next";
    public static final String DIRECTION_PREV = "prev";
    public static final String DIRECTION_TODAY = "today";

    public static final int GROWTH_TYPE_HEIGHT = 0;
    public static final int GROWTH_TYPE_WEIGHT = 1;
    public static final int GROWTH_TYPE_HEAD = 2;
    public static final int GROWTH_TYPE_OBESITY = 3;

    private static ActivityRecordSyncManager sInstance = null;
    private static Context mCtx = null;
    private static SharedPreferences mPref = null;
    /**
     * Every sync operation serializes on this monitor. Java monitors are reentrant, so the public
     * sync methods can be nested on one thread.
     */
    public static final Object[] sSyncLock = new Object[0];

    private static final long DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA = 1000;
    private static final String PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA =
            "pref_key_last_time_for_checking_new_data";
    /**
     * 600000 ms is 10 minutes.
     */
    private static final long PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS = 600000L;
    private long lastCheckTimeForNewData = -1;
    private boolean isUploadingLegacyData = false;

    /**
     * Refresh pages and upload batches use 50 items. Paging with a next key uses 40, and a page
     * shorter than the requested size is taken as the last.
     */
    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 50;
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 40;

    HashMap<String, WidgetInfo> mWidgetInfoCacheMap = new HashMap<>();
    private HashMap<String, String> mNextKeyMap = null;
    private HashMap<String, Boolean> mFirstSyncDoneMap = null;
    private HashMap<String, Long> mPatternModeCacheMap;

    /**
     * Returns null until init has been called.
     */
    public static synchronized ActivityRecordSyncManager getInstance()
    {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    public static synchronized void init(Context context)
    {
        if (sInstance == null) {
            sInstance = new ActivityRecordSyncManager(context);
        }
    }

    /**
     * Requires BackendApi and BabyListManager to be ready. The context is kept in a static field
     * shared by the single instance.
     */
    private ActivityRecordSyncManager(Context context)
    {
        mCtx = context;
        mPref = BackendApi.getSharedPreferences();
        lastCheckTimeForNewData = -1;
        lastCheckTimeForNewData = getLastTimeForCheckingNewData();
        isUploadingLegacyData = false;

        mNextKeyMap = new HashMap<String, String>();
        mFirstSyncDoneMap = new HashMap<String, Boolean>();

        String currentBabyId =
                BabyListManager.getInstance().getCurrentBabyId();

        String savedNextKeyMap = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
        if (savedNextKeyMap == null) {
            // An entry with a null key makes containsKey true, so getSavedNextKey will not reread
            // the store for this baby.
            mNextKeyMap.put(currentBabyId, null);
        }
        else {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            // A stored map replaces the empty one built above, so only babies saved earlier have
            // entries.
            mNextKeyMap = gson.fromJson(savedNextKeyMap, type);
        }

        String savedFirstSyncDone = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if (savedFirstSyncDone == null) {
            mFirstSyncDoneMap.put(currentBabyId, false);
        }
        else {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Boolean>>() {}.getType();
            mFirstSyncDoneMap = gson.fromJson(savedFirstSyncDone, type);
        }

        mPatternModeCacheMap = new HashMap<String, Long>();
    }

    private void saveLastTimeForCheckingNewData(long val)
    {
        lastCheckTimeForNewData = val;
        mPref.edit().putLong(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA, lastCheckTimeForNewData).apply();
    }

    private void removeLastTimeForCheckingNewData()
    {
        lastCheckTimeForNewData = -1;
        mPref.edit().remove(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA).apply();
    }

    /**
     * Reads the stored value only while the cached one is 0 or negative. It returns 0 if nothing
     * was ever saved.
     */
    private long getLastTimeForCheckingNewData()
    {
        if (lastCheckTimeForNewData <= 0) {
            lastCheckTimeForNewData = mPref.getLong(PREF_KEY_LAST_TIME_FOR_CHECKING_NEW_DATA, 0);
        }
        Log.d(TAG, "getLastTimeForCheckingNewData: " + lastCheckTimeForNewData);
        return lastCheckTimeForNewData;
    }

    public boolean isUploadingLegacyData()
    {
        return isUploadingLegacyData;
    }

    public void setUploadingLegacyData(boolean f)
    {
        isUploadingLegacyData = f;
    }

    public boolean importLegacyActivityDatabase(String babyId)
    {
        return ActivityRecordDatabaseHelper.getInstance(mCtx).importLegacyDatabase(babyId);
    }

    public String getSavedNextKey(String currentBabyId)
    {
        if (currentBabyId == null) {
            Log.w(TAG, "getSavedNextKey() currentBabyId is null");
            return null;
        }

        // On a miss, the whole map is reloaded from the store, replacing in-memory entries. A baby
        // still missing after that reads as null.
        if (!mNextKeyMap.containsKey(currentBabyId)) {
            String savedNextKeyMap = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
            if (savedNextKeyMap == null) {
                mNextKeyMap.put(currentBabyId, null);
                return null;
            }
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                mNextKeyMap = gson.fromJson(savedNextKeyMap, type);
            }
        }

        String nextKey = null;
        if (mNextKeyMap.containsKey(currentBabyId)) {
            nextKey = mNextKeyMap.get(currentBabyId);
        }
        return nextKey;
    }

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

    private void removeSavedNextKeyAll()
    {
        if (mNextKeyMap != null) {
            mNextKeyMap.clear();
        }
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_SAVED_NEXT_KEY_MAP).apply();
    }

    public boolean getFirstSyncDone(String currentBabyId)
    {
        if (currentBabyId == null) {
            Log.w(TAG, "getFirstSyncDone() currentBabyId is null");
            return false;
        }

        // On a miss, the whole map is reloaded from the store. A baby still missing after that
        // reads as false.
        if (!mFirstSyncDoneMap.containsKey(currentBabyId)) {
            String savedFirstSyncDone = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
            if (savedFirstSyncDone == null) {
                mFirstSyncDoneMap.put(currentBabyId, false);
                return false;
            }
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, Boolean>>() {}.getType();
                mFirstSyncDoneMap = gson.fromJson(savedFirstSyncDone, type);
            }
        }

        boolean firstSyncDone = false;
        if (mFirstSyncDoneMap.containsKey(currentBabyId)) {
            firstSyncDone = mFirstSyncDoneMap.get(currentBabyId);
        }
        return firstSyncDone;
    }

    private void setFirstSyncDone(String currentBabyId)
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

    private void removeFirstSyncDoneAll()
    {
        if (mFirstSyncDoneMap != null) {
            mFirstSyncDoneMap.clear();
        }
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_FIRST_SYNC_DONE_MAP).apply();
    }

    /**
     * Before first sync, more data is reported no matter what key is saved.
     */
    public boolean hasNextData(String currentBabyId)
    {
        // 반드시 이 순서로 체크해야 한다.
        // 1. sync 완료되었는가?
        // 2. nextKey가 있는가?
        return !getFirstSyncDone(currentBabyId) || getSavedNextKey(currentBabyId) != null;
    }

    public void runSyncTask(android.app.Activity activity, String currentBabyId)
    {
        new SyncTask(activity, currentBabyId).execute();
    }

    public void runSyncTask(android.app.Activity activity, String currentBabyId, OnSyncFinishListener listener)
    {
        new SyncTask(activity, currentBabyId, listener).execute();
    }

    public void downSyncNextInBackground(final String currentBabyId, final DownSyncCallback downSyncCallback)
    {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // The callback runs on the worker thread while sSyncLock is held. A callback that
                // waits on another thread needing this lock will block.
                synchronized (sSyncLock) {
                    DownSyncResult downSyncResult = downSyncNext(currentBabyId);
                    downSyncCallback.done(downSyncResult);
                }
            }
        });
        thr.start();
    }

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

    public DownSyncResult downSyncRefresh(String babyId)
    {
        synchronized (sSyncLock) {
            // A refresh always starts with no key and deletes synced items first, and then saves a
            // fresh next key from this page.
            DownSyncResult downSyncResult = downSyncOneRequest(babyId,
                    LIMIT_COUNT_FOR_REFRESH_REQUEST, null, true);
            return downSyncResult;
        }
    } // downSyncRefresh

    public DownSyncResult downSyncRefresh(final String babyId, int count)
    {
        synchronized (sSyncLock) {
            DownSyncResult downSyncResult = downSyncOneRequest(babyId,
                    count, null, true);
            return downSyncResult;
        }
    } // downSyncRefresh

    public DownSyncResult downSyncNext(String babyId)
    {
        synchronized (sSyncLock) {
            // The check time is stamped before the request, so checkIfSyncNeededInBackground skips
            // its next check for the next second even if this request fails.
            saveLastTimeForCheckingNewData(System.currentTimeMillis());
            // Before first sync is done, each page first deletes the synced local items. After
            // that, pages only add to local data and continue from the saved key.
            DownSyncResult downSyncResult = downSyncOneRequest(babyId,
                    LIMIT_COUNT_FOR_NEXT_REQUEST, getSavedNextKey(babyId), !getFirstSyncDone(babyId));
            return downSyncResult;
        }
    } // downSyncNext

    public DownSyncResult patternDownSyncNext(String babyId, long targetMillis, String nextKey)
    {
        synchronized (sSyncLock) {
            DownSyncResult downSyncResult = patternDownSyncOneRequest(
                    babyId, LIMIT_COUNT_FOR_NEXT_REQUEST, targetMillis, nextKey);
            return downSyncResult;
        }
    }

    private DownSyncResult downSyncOneRequest(String currentBabyId, int limit, String nextKey,
                                              boolean deleteSyncedItemsBefore)
    {
        ActivityRecordListParams params = new ActivityRecordListParams(currentBabyId);
        params.setNext_key(nextKey);
        params.setSize(limit);
        return downSyncOneRequest(currentBabyId, params, deleteSyncedItemsBefore);
    }

    private DownSyncResult downSyncOneRequest(String currentBabyId,
                                              ActivityRecordListParams params,
                                              boolean deleteSyncedItemsBefore)
    {
        // numSuccess stays -1 on a backend error, which is how callers and SyncResult.isOK tell
        // failure apart from an empty page.
        DownSyncResult ret = new DownSyncResult(-1);
        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(mCtx);
        int paramSize = params.getSize();

        BackendResult<ActivityRecordListResult> backendResult =
                Activity.getActivityRecord(params, true);

        if (backendResult.isOk()) {
            ActivityRecordListResult result = backendResult.getData();
            Log.d(TAG, "last id:" + result.getNextId() + ", ts:" + result.getNextTs());

            // Synced local items are deleted only after the server answered OK, so a failed
            // request leaves local data untouched.
            if (deleteSyncedItemsBefore) {
                int numDeletedItems = db.deleteSyncedItems(currentBabyId);
                Log.d(TAG, numDeletedItems + " synced items deleted!");
            }

            ActivityRecordResult[] activityRecords = result.getActivityRecordResults();
            // An empty page ends the sync: first sync is marked done, the saved key is cleared,
            // and nothing is inserted.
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

                // Records already in the local database are skipped, so numSuccess counts only new
                // inserts and can be 0 even when the page had records.
                if (db.isExist(currentBabyId, activityRecords[i].get_id())) {
                    continue;
                }

                DailyRecordItem tmpItem = getDailyRecordItem(activityRecords[i].toActivityRecord());
                items.add(tmpItem);

            }

            db.bulkInsert(items);
            ret.numSuccess = items.size();


            // The result still carries the server's next id even on a short page, while the saved
            // key was cleared above.
            if (result.getNextId() != null) {
                ret.nextKey = result.getNextId();
            }

            if (result.getNextTs() > 0) {
                ret.nextTimestamp = result.getNextTs();
            }

            if (ret.numSuccess >= 0) {
                setFirstSyncDone(currentBabyId);
            }

            return ret;
        } else { // if (backendResult.isOk())
            ret.backendError = backendResult.getBackendError();
            return ret;
        }
    }

    /**
     * Pattern requests never touch the saved next key or the first-sync flags. The caller must
     * pass the returned nextKey back in to continue paging.
     */
    private DownSyncResult patternDownSyncOneRequest(
            String currentBabyId, int limit, long targetMillis, String nextKey)
    {
        ActivityRecordListParams params = new ActivityRecordListParams(currentBabyId);
        // A next key takes priority over the target time. If neither is given, the request has no
        // start point.
        if (nextKey != null) {
            params.setNext_key(nextKey);
        }
        else if (targetMillis > 0) {
            // Converts milliseconds to seconds with a fraction, e.g. 90500 ms becomes 90.5.
            params.setEnd_dts((double) targetMillis / 1000.0);
        }
        params.setSize(limit);
        return patternDownSyncOneRequest(currentBabyId, params);
    }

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

    public void checkIfSyncNeededInBackground(final String currentBabyId,
                                              final OnResultListener onResultListener)
    {
        // Before first sync, and within the minimum interval, this returns without calling the
        // listener at all.
        if (!getFirstSyncDone(currentBabyId)) {
            return;
        }

        final long curTime = System.currentTimeMillis();
        // Uses the field directly. After removeLastTimeForCheckingNewData sets it to -1, the next
        // call always passes this check.
        if (curTime - lastCheckTimeForNewData < DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA) {
            return;
        }
        // Stamped before the thread starts, so calls made within 1000 ms are dropped even if this
        // check then fails.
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
                        // Only a status of "CHANGED" reports true. Backend errors and any other
                        // status report false.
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

    public void runUpSyncPatternTask(android.app.Activity activity,
                                     String babyId,
                                     OnCreateActivityId onCreateActivityId,
                                     OnSyncFinishListener listener)
    {
        new UpsyncPatternTask(activity, babyId, onCreateActivityId, listener).execute();
    }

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

    public SyncResult upSync(String babyId)
    {
        return upSync(babyId, null, null);
    }

    public SyncResult upSync(final String babyId,
                             ProgressCallback progressCallback,
                             OnCreateActivityId onCreateActivityId)
    {
        return upSync(babyId, false, LIMIT_COUNT_FOR_REFRESH_REQUEST, progressCallback, onCreateActivityId);
    }

    public SyncResult upSyncPattern(final String babyId,
                             ProgressCallback progressCallback,
                             OnCreateActivityId onCreateActivityId)
    {
        return upSync(babyId, true, LIMIT_COUNT_FOR_REFRESH_REQUEST, progressCallback, onCreateActivityId);
    }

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
            // This first count sets the total used for the retry limit and for progress. The loop
            // below probes again on each pass to see whether anything is left.
            if (patternMode) {
                cursor = db.getCursorOfDirtyItemsForPattern(babyId, 0);
            }
            else {
                cursor = db.getCursorOfDirtyItems(babyId, 0);
            }
            int totalItemCount = 0;
            if (cursor != null) {
                totalItemCount = cursor.getCount();
            }

            if (totalItemCount <= 0) {
                ret.numSuccess = 0;
                return ret;
            }

            final int TRY_COUNT_EXCEEDED_MARGIN = 5;
            int handledItemCount = 0;
            Cursor cursor2 = null;
            // Repeats one upload request per pass until no dirty items remain, a request uploads
            // nothing, or the handled count reaches the starting total plus
            // TRY_COUNT_EXCEEDED_MARGIN. With 12 dirty items at the start, the loop gives up with
            // TRY_COUNT_EXCEEDED once 17 items are handled and dirty items still remain.
            while (true) {
                if (patternMode) {
                    cursor2 = db.getCursorOfDirtyItemsForPattern(babyId, 1);
                }
                else {
                    cursor2 = db.getCursorOfDirtyItems(babyId, 1);
                }

                if (cursor2 == null) {
                    Log.e(TAG, "cannot get Cursor data");
                    ret.backendError = new BackendError(
                            "LOCAL_DB_ERROR",
                            "Error while reading database");
                    return ret;
                }

                // If getCount throws, numLeftItems stays 0 and the loop ends as a success with the
                // items handled so far.
                int numLeftItems = 0;
                try {
                    numLeftItems = cursor2.getCount();
                    cursor2.close();
                }
                catch (IllegalStateException e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }

                // An empty queue is checked before the attempt limit, so finishing exactly at the
                // limit still counts as success.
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


                // The returned result is that of the last request, so on a break its numSuccess
                // and backendError describe only that request, not the running total.
                ret = syncResult;
                // A request that uploads nothing, or fails, stops the loop so the same dirty items
                // are not retried forever.
                if (n <= 0) { // if n == 0 or n < 0
                    break;
                }
                else {
                    handledItemCount += n;
                }

                // Progress is a whole percent of the starting count, e.g. 25 handled of 50 gives
                // 50. It can pass 100 when more items are handled than were counted at the start.
                int progress = (100 * handledItemCount) / totalItemCount;
                Log.d(TAG, String.format("Progress: %02d percent.", progress));
                if (progressCallback != null) {
                    progressCallback.onProgressUpdate(progress);
                }
            }
        }

        return ret;
    }

    public static class SyncResult
    {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int _numSuccess)
        {
            numSuccess = _numSuccess;
        }

        /**
         * A new result starts at -1, so it is OK only once numSuccess is set to 0 or more and no
         * error is attached.
         */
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

    public static interface OnCreateActivityId
    {
        void onNewActivityId(String prevId, String newId);
    }

    public static interface OnResultListener
    {
        void done(boolean flag);
    }

    public static interface DownSyncCallback
    {
        void done(DownSyncResult result);
    }

    public static interface OnSyncFinishListener
    {
        void done(SyncResult syncResult);
    }

    public static interface ProgressCallback
    {
        void onProgressUpdate(int progress);
    }

}
