/*
 * Keeps a local vaccine-record database for a baby in step with a backend service. Up-sync reads
 * dirty local rows, sends each one to the server and clears its dirty flag. Down-sync fetches the
 * server's status list, can first delete the rows the helper treats as synced, and inserts server
 * items that are missing locally or have changed. Both directions hold the shared sSyncLock, and
 * SyncTask runs up-sync and then down-sync off the UI thread behind a progress dialog. A per-baby
 * "first sync done" map lives in memory and is saved as JSON in the backend store, and init must
 * run before getInstance returns anything but null.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import obvetra.application.evvolin.AlarmVaccine;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;
import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;

public class VaccineRecordSyncManager {
    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 10;
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 10;

    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP = "pref_key_first_sync_done_map_for_vaccine";
    /**
     * Empty array used only as a monitor; upSync, upSyncInBackground and downSyncRefresh lock on
     * it, and because Java monitors are reentrant, upSyncInBackground can call upSync while
     * already holding it.
     */
    public static final Object[] sSyncLock = {};

    public static final String TAG = "VaccineSyncMgr";

    private static VaccineRecordSyncManager sInstance;
    /**
     * Static, but assigned by the instance constructor; it is the context used for the database
     * helper and for cancelling alarms.
     */
    private static Context mCtx;

    private static SharedPreferences mPref;
    /**
     * Maps a baby id to whether a down-sync has completed for it; setFirstSyncDone writes the
     * whole map back to the store as JSON.
     */
    private HashMap<String, Boolean> mFirstSyncDoneMap;

    /**
     * Loads the saved map when one exists; otherwise it seeds the current baby with false, and
     * that entry stays in memory only.
     */
    private VaccineRecordSyncManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();

        mFirstSyncDoneMap = new HashMap<String, Boolean>();
        String current_baby_id = BabyListManager.getInstance().getCurrentBabyId();
        String firstSyncDoneMap = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if (firstSyncDoneMap == null) {
            mFirstSyncDoneMap.put(current_baby_id, false);
        } else {
            // A TypeToken carries the generic map type to Gson, which erasure would otherwise
            // lose; the parsed map replaces the seeded one, so the current baby is not added in
            // this branch.
            mFirstSyncDoneMap = new Gson().fromJson(firstSyncDoneMap, new TypeToken<HashMap<String, Boolean>>(){}.getType());
        }
    }

    /**
     * Only the first call builds the instance, and later calls with another context are ignored.
     */
    public static synchronized void init(Context ctx) {
        if (sInstance == null) {
            sInstance = new VaccineRecordSyncManager(ctx);
        }
    }

    /**
     * Returns null, after logging, when init has not run yet.
     */
    public static synchronized VaccineRecordSyncManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }

        return sInstance;
    }

    /**
     * On a cache miss it reloads the whole map from the store, which replaces the in-memory map
     * and drops entries that were never saved, such as false values put here. If the store is
     * empty the id is recorded as false, and an id still absent after reloading also reads as
     * false.
     */
    public synchronized boolean getFirstSyncDone(String baby_id) {
        if (!mFirstSyncDoneMap.containsKey(baby_id)) {
            String firstSyncDoneMap = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
            if (firstSyncDoneMap == null) {
                mFirstSyncDoneMap.put(baby_id, false);
                return false;
            } else {
                mFirstSyncDoneMap = new Gson().fromJson(firstSyncDoneMap, new TypeToken<HashMap<String, Boolean>>(){}.getType());
            }
        }
        if (mFirstSyncDoneMap.containsKey(baby_id)) {
            return mFirstSyncDoneMap.get(baby_id);
        } else {
            return false;
        }
    }

    /**
     * Marks the baby that BabyListManager reports as current, not a baby id passed to a sync; it
     * does nothing when there is no current baby.
     */
    private synchronized void setFirstSyncDone() {
        String current_baby_id = BabyListManager.getInstance().getCurrentBabyId();
        if (current_baby_id == null)
            return;

        mFirstSyncDoneMap.put(current_baby_id, true);
        BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP, new Gson().toJson(mFirstSyncDoneMap, new TypeToken<Map<String, Boolean>>(){}.getType()));
    }

    /**
     * Clears both the memory copy and the stored key, so every later getFirstSyncDone call finds
     * an empty store and returns false.
     */
    private synchronized void removeFirstSyncDoneAll() {
        if (mFirstSyncDoneMap != null) {
            mFirstSyncDoneMap.clear();
        }
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_FIRST_SYNC_DONE_MAP).apply();
    }

    /**
     * AsyncTask.execute must be called on the UI thread; this returns at once and reports nothing
     * back.
     */
    public void runSyncTask(final Activity activity, final String babyId) {

        SyncTask task = new SyncTask(activity, babyId);
        task.execute();
        return;
    }

    public void runSyncTask(final Activity activity, final String babyId, OnSyncFinishListener onSyncFinishListener) {
        SyncTask task = new SyncTask(activity, babyId, onSyncFinishListener);
        task.execute();
        return;
    }

    /**
     * Passes true, so rows the helper counts as synced are deleted before the server list is
     * merged in.
     */
    public DownSyncResult downSyncRefresh(String babyId) {
        synchronized (sSyncLock) {
            return downSyncOneRequest(babyId, true);
        }
    }

    private DownSyncResult downSyncOneRequest(String babyId, boolean deleteSyncedData) {
        // A count of -1 marks failure; only a failed fetch leaves it negative.
        final DownSyncResult result = new DownSyncResult(-1);

        VaccineDatabaseHelper vacDbHelper = VaccineDatabaseHelper.getInstance(mCtx);

        final BackendResult<VaccineItemResult[]> getVaccineStatusListResult = Vaccine.getVaccineStatusList(babyId, Vaccine.getVaccineListId(Locale.getDefault()));
        // A failed fetch returns before any local deletion, so local rows are kept on a network or
        // backend error.
        if (!getVaccineStatusListResult.isOk()) {
            result.backendError = getVaccineStatusListResult.getBackendError();
            return result;
        }

        VaccineItemResult[] vaccineItemResults = getVaccineStatusListResult.getData();
        // Deletion happens after a successful fetch and before the isExist checks, so deleted rows
        // come back as new inserts from the server list.
        if (deleteSyncedData) {
            int deleteSyncedItem = vacDbHelper.deleteSyncedItems(babyId);
            Log.i(TAG, deleteSyncedItem + " synced items deleted!");
        }

        // A null or empty server list still counts as a completed sync with zero items.
        if (vaccineItemResults == null || vaccineItemResults.length == 0) {
            //삭제 후 complete flag를 업데이트
            setFirstSyncDone();

            result.numSuccess = 0;
            return result;
        }

        ArrayList<VaccineRecordItem> insertItemList = new ArrayList<VaccineRecordItem>();

        for (VaccineItemResult vaccineItemResult : vaccineItemResults) {
            String info = String.format("Vaccine: %s", vaccineItemResult.toString());

            // A server item with no local row is always inserted, but an "alarm" status is stored
            // as "none" with the alarm time cleared.
            if (!vacDbHelper.isExist(vaccineItemResult.getBaby_oid(), vaccineItemResult.getVaccine_id(), vaccineItemResult.getVaccine_index())) {
                if ("alarm".equals(vaccineItemResult.getStatus())) {
                    vaccineItemResult.setStatus("none");
                    vaccineItemResult.setAlarm_millis(0);
                }

                insertItemList.add(toVaccineRecordItem(vaccineItemResult));
                continue;
            } else {
                VaccineRecordItem localVaccineItem = vacDbHelper.getVaccineItem(vaccineItemResult.getBaby_oid(), vaccineItemResult.getVaccine_id(), vaccineItemResult.getVaccine_index());
                if (localVaccineItem != null) {
                    VaccineRecordItem item = toVaccineRecordItem(vaccineItemResult);
                    Log.i(TAG, "is equal? " + localVaccineItem.equalVaccine(item) + ", newUpdated:" + item.getUpdatedAt() + ", existUpdated:" + localVaccineItem.getUpdatedAt());
                    // A local row is replaced only when its contents differ and the server's
                    // updatedAt, both in milliseconds, is equal or newer. For example, with both
                    // at 1700000000000 and different memos, the row is replaced; with equal
                    // contents it is skipped whatever the times.
                    if (!localVaccineItem.equalVaccine(item) && item.getUpdatedAt() >= localVaccineItem.getUpdatedAt()) {
                        if ("alarm".equals(item.getStatus())) {
                            item.setStatus("none");
                            item.setAlarmMillis(0);
                        }

                        //Delete Local Event
                        AlarmVaccine.cancelAlarm(mCtx, new VaccineAlarmItem(localVaccineItem));
                        vacDbHelper.deleteEvent(localVaccineItem);

                        insertItemList.add(item);
                    }
                }
            }
        }

        // New and replacement rows are written together, once, after the loop.
        vacDbHelper.bulkInsert(insertItemList);
        result.numSuccess = insertItemList.size();
        // The size of a list is never negative, so reaching this point always marks the first sync
        // as done.
        if (result.numSuccess >= 0) {
            setFirstSyncDone();
        }

        return result;
    }

    public VaccineRecordItem toVaccineRecordItem(VaccineItemResult vaccineItemResult) {
        // Server times are in seconds; each one is cast to long before multiplying, so 1700000000
        // becomes 1700000000000 instead of overflowing int.
        return new VaccineRecordItem(-1, vaccineItemResult.getBaby_oid(), vaccineItemResult.getVaccine_id(), vaccineItemResult.getVaccine_index(), vaccineItemResult.getStatus(), vaccineItemResult.getMemo(), ((long)vaccineItemResult.getShot_millis()) *1000, ((long)vaccineItemResult.getAlarm_millis()) *1000, ((long)vaccineItemResult.getUpdated_at()) *1000); //give millis
    }

    /**
     * Runs on a new thread and holds sSyncLock through both upSync and the listener call, so the
     * listener runs on that worker thread and must not be null; no progress callback is passed.
     */
    public void upSyncInBackground(final String babyId, final OnSyncFinishListener onSyncFinishListener, final OnUpdatedVaccineInfo onUpdatedCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    SyncResult result = upSync(babyId, null, onUpdatedCallback);
                    onSyncFinishListener.done(result);
                }
            }
        }).start();
    }

    public SyncResult upSync(final String babyId) {
        return upSync(babyId, null, null);
    }

    /**
     * The first dirty query only counts the rows, giving the total used for the percentage. Each
     * pass of the loop checks again for dirty rows and pushes a batch, and the loop stops when
     * none are left or when a pass pushes nothing. That second stop keeps rejected rows from being
     * retried forever.
     */
    private SyncResult upSync(final String babyId, ProgressCallback progressCallback, final OnUpdatedVaccineInfo onUpdatedVaccineInfo) {


        SyncResult result = null;
        synchronized (sSyncLock) {
            result = new SyncResult(-1);

            VaccineDatabaseHelper vacDbHelper = VaccineDatabaseHelper.getInstance(mCtx);

            Cursor cursor = vacDbHelper.getCursorOfDirtyItems(babyId, 0);
            if (cursor == null) {
                Log.e(TAG, "cannot get Cursor data");
                result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
                return result;
            }
            int total_count = cursor.getCount();
            // The counting cursor is closed at once; each later check opens and closes its own
            // cursor.
            cursor.close();
            if (total_count > 0) {
                int synced_count = 0;
                int percent = 0;
                while (true) {
                    cursor = vacDbHelper.getCursorOfDirtyItems(babyId, 1);
                    if (cursor == null) {
                        Log.e(TAG, "cannot get Cursor data");
                        result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
                        return result;
                    }

                    int count = cursor.getCount();
                    cursor.close();
                    if (count <= 0) {
                        break;
                    }
                    Log.d(TAG, "---------- upSync begin (total: " + total_count + ") ---------");
                    result = upSyncOneRequest(babyId, onUpdatedVaccineInfo);
                    count = result.numSuccess;
                    Log.d(TAG, "---------- upSync result: " + count + " ---------");
                    if (count <= 0) {
                        // A pass that pushed nothing returns its own result, which carries any
                        // backend error and a count of 0 or -1.
                        return result;
                    }
                    synced_count += count;
                    // Uses integer division: with 3 of 8 rows synced, 100*3/8 gives 37.
                    percent = 100 * synced_count / total_count;
                    String log = String.format("Progress: %02d percent.", percent);
                    if (progressCallback != null) {
                        progressCallback.onProgressUpdate(percent);
                    }
                }
                // The object from the last pass is reused, and its count is replaced by the
                // running total.
                result.numSuccess = synced_count;
            } else {
                result.numSuccess = 0;
            }
        }
        return result;
    }

    /**
     * Reads every dirty row into a list and sends the rows one at a time. It stops at the first
     * backend error, which it records, or at the first local update that fails, which it only
     * logs. For example, with 5 dirty rows and a failure on the third, numSuccess is 2.
     */
    private SyncResult upSyncOneRequest(final String babyId, final OnUpdatedVaccineInfo onUpdatedVaccineInfo) {
        final SyncResult result = new SyncResult(-1);
        VaccineDatabaseHelper vacDbHelper = VaccineDatabaseHelper.getInstance(mCtx);

        Cursor cursor = vacDbHelper.getCursorOfDirtyItems(babyId, 0);
        if (cursor == null) {
            Log.e(TAG, "cannot get Cursor data");

            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
            return result;
        }

        List<VaccineRecordItem> insertItemList = new ArrayList<VaccineRecordItem>();
        for (; ; ) {
            // The cursor starts before the first row, so the first moveToNext call reaches row
            // one.
            if (!cursor.moveToNext()) {
                break;
            }
            VaccineRecordItem item = vacDbHelper.getVaccineItem(cursor);
            insertItemList.add(item);
        }

        // The cursor is closed before any network calls, so it is not held open while requests are
        // in flight.
        cursor.close();

        if (insertItemList.size() == 0) {
            result.numSuccess = 0;
            return result;
        }

        int success_count = 0;
        for (int i = 0; i < insertItemList.size(); i++) {
            VaccineRecordItem item = insertItemList.get(i);
            final BackendResult<VaccineItemResult> updateVaccineResult = Vaccine.updateVaccineStatus(new VaccineUpdateParams(item, Vaccine.getVaccineListId(Locale.getDefault())));
            if (updateVaccineResult.isOk()) {
                final VaccineItemResult vaccineResult = updateVaccineResult.getData();
                Log.i(TAG, "Update Vaccine Info = " + vaccineResult.toString());
                // The dirty flag is cleared using the ids the server sends back rather than the
                // ids of the local item.
                if (!vacDbHelper.updateDirty(vaccineResult.getBaby_oid(), vaccineResult.getVaccine_id(), vaccineResult.getVaccine_index(), 0)) {
                    Log.i(TAG, "item(vaccineId_" + item.getVaccine_id() + ", index_" + item.getIndex() + ") ERROR!!");
                    break;
                }
                Log.i(TAG, "item(vaccineId_" + item.getVaccine_id() + ", index_" + item.getIndex() + ") was updated to local db");

                success_count++;
            } else {
                Log.e(TAG, "UpdateVaccine api error! : " + updateVaccineResult.getBackendError().getMessage());

                result.backendError = updateVaccineResult.getBackendError();
                break;
            }
        }

        result.numSuccess = success_count;
        return result;
    }

    /**
     * Drops the vaccine table and forgets the first-sync flag of every baby.
     */
    public void clear() {
        VaccineDatabaseHelper vacDbHelper = VaccineDatabaseHelper.getInstance(mCtx);
        vacDbHelper.dropTable();

        removeFirstSyncDoneAll();
    }

    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        public boolean isOK() {
            // Both checks are needed because upSyncOneRequest can return a positive count together
            // with a backend error.
            return numSuccess >= 0 && backendError == null;
        }

        public String getErrorCode() {
            return (backendError != null) ? backendError.getCode() : null;
        }

        public String getErrorMessage() {
            return (backendError != null) ? backendError.getMessage() : null;
        }

    }

    public static class DownSyncResult {
        public int numSuccess;
        public BackendError backendError;

        /**
         * Holds -1 after a failed fetch; otherwise it holds the number of rows inserted or
         * replaced.
         */
        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }

    public interface ProgressCallback {
        /**
         * Receives 0 to 100 as computed in upSync, where integer division rounds down.
         */
        void onProgressUpdate(int progressPercent);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult syncResult);
    }

    public interface OnResultListener {
        void done(boolean isSuccess);
    }

    public interface DownSyncCallback {
        void done(DownSyncResult result);
    }

    public interface OnUpdatedVaccineInfo {
        void onUpdatedVaccineInfo(String babyId, int vaccienId);
    }

    /**
     * Shows a spinner, runs upSync and then, only if that succeeded, downSyncRefresh, changing the
     * dialog message at each step. Afterwards it dismisses the dialog, shows an alert on failure
     * and calls the optional listener.
     */
    static class SyncTask extends AsyncTask<Void, String, SyncResult> {
        private Activity activity;
        private String currentBabyId;

        private ProgressDialog progressDialog;

        private OnSyncFinishListener onSyncFinishListener;

        public SyncTask(Activity activity, String babyId) {
            this.activity = activity;
            this.currentBabyId = babyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }

        public SyncTask(Activity activity, String babyId, OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = babyId;

            progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            // When the activity is gone no dialog is shown, but doInBackground still runs.
            if (!Util.isActivityAlive(activity)) {
                return;
            }

            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... v) {
            SyncResult result = new SyncResult(-1);

            VaccineRecordSyncManager syncManager = VaccineRecordSyncManager.getInstance();
            publishProgress(activity.getString(R.string.doing_up_sync));
            // upSync and downSyncRefresh each take sSyncLock on their own, so another holder of
            // the lock can run between the two steps.
            result = VaccineRecordSyncManager.getInstance().upSync(currentBabyId);

            if (result.isOK()) {
                publishProgress(activity.getString(R.string.doing_down_sync));
                DownSyncResult downSyncResult = syncManager.downSyncRefresh(currentBabyId);
                // On success the down-sync count replaces the up-sync count. On failure the
                // up-sync count stays but the error is set, so isOK is false.
                if (downSyncResult.numSuccess >= 0) {
                    result.numSuccess = downSyncResult.numSuccess;
                } else {
                    result.backendError = downSyncResult.backendError;
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread with the string sent by publishProgress.
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // When the activity has gone, neither the alert nor the listener is reached.
            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The message holds the error code in parentheses, plus a permission hint for
            // PERMISSION_ERROR; it stays empty when there is no code.
            if (!result.isOK()) {
                String errorMessage = "";
                if (!TextUtils.isEmpty(result.getErrorCode())) {
                    errorMessage += " (" + result.getErrorCode() + ")";
                    if ("PERMISSION_ERROR".equals(result.getErrorCode())) {
                        errorMessage += "\n" + activity.getString(R.string.sync_baby_info_or_check_permission);
                    }
                }
                alert.setMessage(Util.getStringFailedToSyncWithMessage(activity.getApplicationContext(), errorMessage));
                alert.show();
            }

            // Called on success and on failure, after any alert has been shown.
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }
    }

    /**
     * Sends one list item straight to the server without touching the local database. The onFinish
     * callback receives the result and the item the server returned, or null on failure.
     */
    public static class UpdateVaccineTask extends AsyncTask<VaccineListItem, String, SyncResult> {
        private Activity activity;

        private ProgressDialog progressDialog;
        private boolean hasNetworkError;
        private VaccineItemResult vaccineResult;
        private OnFinish onFinish;

        public UpdateVaccineTask(Activity activity, OnFinish onFinish) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            this.onFinish = onFinish;
            hasNetworkError = false;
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
        protected SyncResult doInBackground(VaccineListItem... params) {
            SyncResult result = new SyncResult(-1);
            // Only the first argument is used.
            VaccineListItem vaccineListItem = params[0];

            publishProgress(activity.getString(R.string.doing_up_sync));
            BackendResult<VaccineItemResult> updateVaccineResult = Vaccine.updateVaccineStatus(new VaccineUpdateParams(vaccineListItem, Vaccine.getVaccineListId(Locale.getDefault())));
            if (updateVaccineResult.isOk()) {
                result.numSuccess = 1;
                result.backendError = null;
                vaccineResult = updateVaccineResult.getData();
            } else {
                result.backendError = updateVaccineResult.getBackendError();
                vaccineResult = null;
                // Stays empty when there is no backend error, so the network-error check below
                // fails.
                String errorCode = "";
                if (result.backendError != null) {
                    errorCode = result.backendError.getCode();
                }
                if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                    Log.e(TAG, "Network error");
                    hasNetworkError = true;
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "onProgressUpdate: " + values[0]);
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // When the activity is gone, onFinish is not called and the cache is not cleared.
            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            // onFinish must not be null; it runs before the HTTP response cache is deleted, and a
            // failed deletion is only logged.
            onFinish.done(result, vaccineResult);

            try {
                Util.deleteHttpResponseCache();
            } catch (Exception e) {
                Log.w(TAG, "deleteHttpResponseCache() error!:" + Log.getStackTraceString(e));
            }
        }

        public interface OnFinish {
            void done(SyncResult result, VaccineItemResult vaccineResult);
        }
    }

    /**
     * Must be called on the UI thread, since it calls AsyncTask.execute and returns at once.
     */
    public static void runUpdateTask(final Activity activity, final VaccineListItem vaccineListItem, final UpdateVaccineTask.OnFinish onFinish) {
        UpdateVaccineTask task = new UpdateVaccineTask(activity, onFinish);
        task.execute(vaccineListItem);
        return;
    }
}
