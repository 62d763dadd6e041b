/*
 * Keeps the device's local diary table in step with the backend diary service for the currently
 * selected baby. Down-sync pulls pages of records through Diary.getDiaryRecord, converts each one
 * with getDiaryRecordItem and bulk-inserts only the records not already stored. Per-baby paging
 * cursors and "first sync done" flags live in two maps that are mirrored as JSON in shared
 * preferences. Up-sync reads dirty rows, uploads any local image, creates each record on the
 * server and writes the returned id back into the row. SyncTask and DiaryRecordTask wrap this work
 * in AsyncTasks with a spinner and a failure alert. Down-sync, up-sync and the change check all
 * serialize on the static monitor sSyncLock, and init must run before getInstance returns a usable
 * singleton.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordListResult;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.RecentDiaryRecordResult;
import obvetra.application.evvolin.data.DiaryRecordItem;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.model.ImageInfo;

public class DiaryRecordSyncManager {
    /**
     * Preference key under which mFirstSyncDoneMap is stored as JSON. setFirstSyncDone rewrites it
     * and removeFirstSyncDoneAll deletes it.
     */
    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP = "pref_key_first_sync_done_map_for_diary";
    private static final long PATTERN_MODE_CACHE_DATA_REFRESH_INTERVAL_IN_MILLIS = 10 * 60 * 1000;  // 10분

    /**
     * Runs one refresh down-sync for a baby on a background thread while a non-cancelable spinner
     * is shown. On failure it raises an alert, then passes the result to the optional listener. It
     * performs no upload, even though its progress text and result type are shared with up-sync.
     */
    static class SyncTask extends AsyncTask<Void, String, SyncResult> {
        private Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener onSyncFinishListener;

        /**
         * The dialog is created eagerly here, so onPreExecute only has to configure and show it.
         * Without a listener, onPostExecute simply skips the final callback.
         */
        public SyncTask(Activity activity, String currentBabyId) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }

        public SyncTask(Activity activity, String currentBabyId, OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            // If the activity is already finishing, the spinner is never shown. onPostExecute
            // repeats this check later, and when the activity is gone by then it returns before
            // the listener is called.
            if( !Util.isActivityAlive(activity) )
                return;
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... params) {
            // Starts at -1 so that isOK() stays false unless the down-sync reports a non-negative
            // count.
            SyncResult syncResult = new SyncResult(-1);
            DiaryRecordSyncManager syncManager = DiaryRecordSyncManager.getInstance();
            // Called from the worker thread; AsyncTask delivers the text to onProgressUpdate on
            // the UI thread, which puts it into the dialog.
            publishProgress(activity.getString(R.string.doing_down_sync));
            // A refresh sends no paging key and marks the call as a first sync, so already-synced
            // local rows are deleted and the newest page is loaded in their place.
            DownSyncResult ret = syncManager.downSyncRefresh(currentBabyId);
            // Exactly one of the two outcomes is copied: a count of zero or more means success,
            // while -1 means the backend error is carried instead.
            if (ret.numSuccess >= 0)
                syncResult.numSuccess = ret.numSuccess;
            else
                syncResult.backendError = ret.backendError;

            return syncResult;
        }

        @Override
        protected void onProgressUpdate(String... msgs) {
            // Only the first message of each publishProgress call is displayed.
            progressDialog.setMessage(msgs[0]);
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if( !Util.isActivityAlive(activity) )
                return;

            // Dismissing can throw if the dialog's window has already gone. The exception is
            // logged and swallowed so the alert and the listener still run.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(activity);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // Success shows nothing; only a failed result can produce an alert.
            if (!result.isOK()) {
                String errorString = "";
                boolean showAlert = true;

                // The error code is appended in parentheses. For example, a parent who gets
                // PERMISSION_ERROR sees " (PERMISSION_ERROR)" followed by the check-permission
                // hint.
                if (!TextUtils.isEmpty(result.getErrorCode())) {
                    errorString = " (" + result.getErrorCode() + ")";
                    if ("PERMISSION_ERROR".equals(result.getErrorCode())) {
                        // A user who is not a parent gets no alert for a permission error. The
                        // listener below still receives the failed result.
                        if (!BabyListManager.getInstance().getCurrentBabyListItem().isParent()) {
                            showAlert = false;
                        } else {
                            String stringPermission = activity.getString(R.string.sync_baby_info_or_check_permission);
                            errorString += stringPermission;
                        }
                    }
                }

                if (showAlert) {
                    alert.setMessage(Util.getStringFailedToSyncWithMessage(activity, errorString));
                    alert.show();
                }
            }

            // Called for success and failure alike, after any alert has been shown.
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }
    }

    /**
     * Result of a down-sync or up-sync pass. A numSuccess of -1 means the pass did not complete.
     * isOK needs both a non-negative count and no error, so an up-sync batch that stored 2 records
     * and then hit an error reports numSuccess 2 together with an error, and isOK is false.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int n) {
            this.numSuccess = n;
        }
        public boolean isOK() {
            return (this.numSuccess >= 0 && this.backendError == null);
        }
        /**
         * Returns null when no backend error is attached; SyncTask relies on this to skip the code
         * suffix.
         */
        public String getErrorCode() {
            if (backendError != null) {
                return backendError.getCode();
            }

            return null;
        }
        public String getErrorMessage() {
            if (backendError != null) {
                return backendError.getMessage();
            }
            return null;
        }
    }

    /**
     * Outcome of one down-sync request. nextKey is the server's paging id for the following page,
     * or null when the page was empty. numSuccess counts only the newly inserted rows, or is -1
     * together with backendError.
     */
    public static class DownSyncResult {
        public int numSuccess;
        public String nextKey;
        public BackendError backendError;

        public DownSyncResult(int n) {
            this.numSuccess = n;
        }
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    /**
     * Performs a single create, update, delete or share-scope change of one diary record on the
     * server. For create and update it first uploads any new local images. The image list is
     * passed as the first argument to execute(), and the outcome is reported through OnFinish on
     * the UI thread.
     */
    public static class DiaryRecordTask extends AsyncTask<ArrayList<ImageInfo>, String, Boolean> {
        public interface OnFinish {
            void done(boolean succeeded, DiaryRecordItem diaryRecordItem);
        }

        public enum Action {
            CREATE, UPDATE, DELETE, CHANGE_SHARE
        }

        private android.app.Activity activity;
        private DiaryRecordItem diaryRecordItem;
        private boolean hasNetworkError;
        private DiaryRecordTask.Action action;
        private ProgressDialog progressDialog;
        private OnFinish onFinish;
        /**
         * Starts as "" and is overwritten with the backend error code. onPostExecute passes it to
         * the failure message, and doInBackground compares it with the network-error code.
         */
        private String errorCode;
        /**
         * Substrings that, when found in a public diary's text, force its scope to family.
         * Matching is a plain contains() on lowercased text with all whitespace removed, so a
         * keyword also matches inside longer words or across spaces.
         */
        private final String[] filterKeywords = {
                "http://", "https://", "story.kakao", "open.kakao", "blog.naver.com", ".me/", ".ly/",
                "slut", "fuck", "체험단", "산모교실", "예비맘", "맘님", "됩니다", "도되세요", "해보신",
                "써보신", "보세요", "주세요", "오픈챗", "오픈채", "쑤셔넣기", "ㅁㅊ", "미친년", "미친놈", "ㅅㅂ",
                "씨발", "시발", "시팔", "씨팔", "이새끼", "편새끼", "아내년", "와이프년"
        };

        /**
         * The item passed in is changed by doInBackground (image ids, share scope, new diary id).
         * On success, this same instance is handed to onFinish.
         */
        public DiaryRecordTask(android.app.Activity activity,
                                       DiaryRecordItem DiaryRecordItem,
                                       DiaryRecordTask.Action action,
                                       OnFinish onFinish) {
            this.activity = activity;
            this.diaryRecordItem = DiaryRecordItem;
            this.action = action;
            this.progressDialog = new ProgressDialog(activity);
            this.onFinish = onFinish;
            this.hasNetworkError = false;
            this.errorCode = "";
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
        protected Boolean doInBackground(ArrayList<ImageInfo>... statements) {
            // Only the first argument list is read. If it is null or empty, no upload happens, but
            // create and update still reset the item's image fields from the empty id list.
            ArrayList<ImageInfo> imageInfoList = statements[0];
            ArrayList<String> imageIdList = new ArrayList<>();
            // Delete and share-scope changes send only ids and scope, so image handling is skipped
            // for them.
            if (action != DiaryRecordTask.Action.DELETE && action != DiaryRecordTask.Action.CHANGE_SHARE) {
                if (imageInfoList != null && imageInfoList.size() > 0) {
                    publishProgress(activity.getString(R.string.uploading_picture));
                    for (ImageInfo imageInfo : imageInfoList) {
                        // Images already on the server keep their existing id. imageIdList keeps
                        // the same order as imageInfoList.
                        if (imageInfo.isSeverImage()) {
                            // 기존에 서버에 이미 업로드된 이미지
                            imageIdList.add(imageInfo.getServerImageId());
                        }
                        else {
                            File imgFile = new File(imageInfo.getLocalImagePath());
                            // A local file that no longer exists is left out of the id list
                            // without any error.
                            if (imgFile.exists()) {
                                // 로컬에 저장된 새로운 이미지 파일을 업로드
                                BackendResult<Image> imageResult = ImageApi.uploadDiaryImage(imgFile);
                                if (imageResult.isOk()) {
                                    Image uploadedImage = imageResult.getData();
                                    String _id = uploadedImage.get_id();
                                    imageIdList.add(_id);
                                } else {
                                    BackendError backendError = imageResult.getBackendError();
                                    // When the failed result carries no BackendError, the loop
                                    // just continues and that image is left out. Only a failure
                                    // that has an error object aborts the task.
                                    if( backendError != null ) {
                                        errorCode = backendError.getCode();
                                        // Aborts before the diary is sent. onPostExecute then
                                        // shows the failure alert built from errorCode.
                                        return Boolean.FALSE;
                                    }
                                }
                            }
                        }
                    }
                }
                // imageInfoList 정보를 보고 ImageId와 Image 정보를 setting
                diaryRecordItem.setImageIdAndNumAndJson(imageIdList);
            }

            // 공개 일기에 필터 키워드가 있으면 가족 공개로 변경
            String diaryText = diaryRecordItem.getGrowth();
            // This check runs for every action, and it runs before toDiaryRecord, so the request
            // that is sent already carries "family". The original text is also logged as an
            // Answers custom event.
            if ("public".equals(diaryRecordItem.getSharedScope())
                    && !TextUtils.isEmpty(diaryText) && hasFilterKeywords(diaryText)) {
                Log.w("DiarySyncMgr", "Change SharedScope to FAMILY because it includes filter keywords.");
                diaryRecordItem.setSharedScope("family");
                Answers.getInstance().logCustom(new CustomEvent("DiaryFilter").putCustomAttribute("content", diaryText));
            }

            // Converted only after all changes to the item, so the request matches the final image
            // ids and scope.
            DiaryRecord procDiaryRecord = diaryRecordItem.toDiaryRecord();

            // 일기 업로드
            publishProgress(activity.getString(R.string.doing_up_sync));
            // Every failure branch records the backend error code and flags the network-error
            // code. The flag makes onPostExecute show the retry-after-network message instead of
            // the generic sync failure.
            switch (action) {
                case CREATE:
                    // The server returns the new diary id as data. Storing it on the item matters
                    // because onPostExecute treats CREATE as failed whenever getDiaryId() is still
                    // null.
                    BackendResult<String> diaryResult = Diary.createDiaryRecord(procDiaryRecord);
                    if (diaryResult.isOk()) {
                        String diaryId = diaryResult.getData();
                        // 생성 후, diaryId 업데이트
                        diaryRecordItem.setDiaryId(diaryId);
                        return Boolean.TRUE;
                    }
                    else {
                        BackendError backendError = diaryResult.getBackendError();
                        if (backendError != null) {
                            errorCode = backendError.getCode();
                        }
                        if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                            Log.e(TAG, "Network error");
                            hasNetworkError = true;
                        }
                        return Boolean.FALSE;
                    }
                case UPDATE:
                    BackendResult<Void> updateResult =
                                Diary.updateDiaryRecord(procDiaryRecord);
                    if (updateResult.isOk()) {
                        return Boolean.TRUE;
                    }
                    else {
                        BackendError backendError = updateResult.getBackendError();
                        if (backendError != null) {
                            errorCode = backendError.getCode();
                        }

                        if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                            Log.e(TAG, "Network error");
                            hasNetworkError = true;
                        }
                        return Boolean.FALSE;
                    }
                case DELETE:
                    // Delete sends the baby currently selected in BabyListManager, whereas the
                    // share change below sends the item's own babyOid.
                    BackendResult<Void> deleteResult = Diary.deleteDiaryRecord(
                            diaryRecordItem.getDiaryId(),
                            BabyListManager.getInstance().getCurrentBabyId());
                    if (deleteResult.isOk()) {
                        return Boolean.TRUE;
                    }
                    else {
                        BackendError backendError = deleteResult.getBackendError();
                        if (backendError != null) {
                            errorCode = backendError.getCode();
                        }
                        if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                            Log.e(TAG, "Network error");
                            hasNetworkError = true;
                        }
                        return Boolean.FALSE;
                    }
                case CHANGE_SHARE:
                    BackendResult<Void> updateShareResult = Diary.changeSharedScope(
                            diaryRecordItem.getDiaryId(),
                            diaryRecordItem.getBabyOid(),
                            diaryRecordItem.getSharedScope(),
                            diaryRecordItem.getShareType());
                    if (updateShareResult.isOk()) {
                        return Boolean.TRUE;
                    }
                    else {
                        BackendError backendError = updateShareResult.getBackendError();
                        if (backendError != null) {
                            errorCode = backendError.getCode();
                        }

                        if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                            Log.e(TAG, "Network error");
                            hasNetworkError = true;
                        }
                        return Boolean.FALSE;
                    }
                default:
                    return Boolean.FALSE;
            }
        }

        @Override
        protected void onProgressUpdate(String... msgs) {
            super.onProgressUpdate(msgs);
            progressDialog.setMessage(msgs[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the activity is gone, this returns before onFinish, so the caller gets no
            // callback in that case.
            if( !Util.isActivityAlive(activity) )
                return;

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
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // UPDATE and CHANGE_SHARE also fail when the item has no diary id. doInBackground
            // never sets the id for these actions, so the caller must supply it.
            boolean alertSyncFailed = false;
            switch (action) {
                case CREATE:
                    if (!result || diaryRecordItem == null || diaryRecordItem.getDiaryId() == null) {
                        alertSyncFailed = true;
                    }
                    break;
                case DELETE:
                    if (!result) {
                        alertSyncFailed = true;
                    }
                    break;
                case UPDATE:
                case CHANGE_SHARE:
                    if (!result || diaryRecordItem == null || diaryRecordItem.getDiaryId() == null) {
                        alertSyncFailed = true;
                    }
                    break;
            }
            // On failure the alert is shown, onFinish gets false with a null item, and the method
            // returns before the response cache is cleared.
            if (alertSyncFailed == true) {
                if (hasNetworkError) {
                    alert.setMessage(R.string.retry_after_resolving_network_error);
                } else {
                    alert.setMessage(Util.getStringFailedToSync(activity, errorCode));
                }
                alert.show();

                // 실패로 처리함
                onFinish.done(false, null);
                return;
            }

            // 정상 처리
            onFinish.done(true, diaryRecordItem);

            // The HTTP response cache is cleared only after a success. Any exception here is
            // logged and ignored, since onFinish has already run.
            try {
                Util.deleteHttpResponseCache();
            } catch (Exception e) {
                Log.w(TAG, "deleteHttpResponseCache() error!:" + Log.getStackTraceString(e));
            }
        }

        private boolean hasFilterKeywords(String s) {
            if (TextUtils.isEmpty(s)) {
                return false;
            }

            s = s.toLowerCase().replaceAll("\\s+","");
            for (String keyword : filterKeywords) {
                if (s.contains(keyword)) {
                    return true;
                }
            }
            return false;
        }
    }

    public interface OnCreateDiaryId {
        void onNewDiaryId(String tempId, String diaryId);
    }

    /**
     * In checkIfSyncNeededInBackground, done runs on a plain worker thread while sSyncLock is
     * held, so it must not wait for another sync to finish.
     */
    public interface OnResultListener {
        public void done(boolean success);
    }

    /**
     * Invoked on the worker thread while sSyncLock is still held. UI work must be posted to the
     * main thread, and waiting on another sync from here would block.
     */
    public interface DownSyncCallback {
        public void done(DownSyncResult downSyncResult);
    }

    /**
     * Receives integer percentages from upSync, computed as sent records times 100 divided by the
     * dirty count at the start.
     */
    public interface ProgressCallback {
        public void onProgressUpdate(int percent);
    }

    /**
     * Preference key under which mNextKeyMap is stored as JSON by setSavedNextKey.
     */
    public static final String PREF_KEY_SAVED_NEXT_KEY_MAP = "pref_key_saved_next_key_map_for_diary";
    /**
     * Page size for down-sync. A page shorter than this is treated as the last one, so the saved
     * cursor becomes null.
     */
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 10;
    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 10;
    public static final String TAG = "DiarySyncMgr";
    /**
     * Singleton created once by init. getInstance returns null until init has run.
     */
    private static DiaryRecordSyncManager sInstance;
    /**
     * Context kept from init and used to obtain the DiaryDatabaseHelper instance.
     */
    private static Context mCtx;
    /**
     * While true, every record created by upSyncOneRequest is sent with from_legacy set.
     */
    private boolean isUploadingLegacyData;
    /**
     * A baby mapped to null has no further page to fetch. A baby missing from the map makes
     * getSavedNextKey reload the map from preferences.
     */
    private HashMap<String, String> mNextKeyMap;               // <baby_id, next_id>
    private HashMap<String, Boolean> mFirstSyncDoneMap;          // <baby_id, isFirstSyncDone>
    private static SharedPreferences mPref;

    /**
     * Only the first call creates the instance; later calls ignore their context.
     */
    public static synchronized void init(Context context) {
        if( sInstance == null ) {
            sInstance = new DiaryRecordSyncManager(context);
        }
    }

    /**
     * Logs but still returns null when init has not run, so callers must not rely on a non-null
     * result before init.
     */
    public static synchronized DiaryRecordSyncManager getInstance() {
        if( sInstance == null ) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    /**
     * Loads both per-baby maps from preferences. When nothing is saved, the current baby is seeded
     * with a null cursor and a FALSE flag. A saved map replaces the freshly created HashMap
     * entirely.
     */
    private DiaryRecordSyncManager(Context context) {
        mCtx = context;
        mPref = BackendApi.getSharedPreferences();
        mNextKeyMap = new HashMap<>();
        mFirstSyncDoneMap = new HashMap<>();

        final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();

        String jsonNextKeyMapSaved = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
        if (jsonNextKeyMapSaved == null) {
            mNextKeyMap.put(currentBabyId, null);
        }
        else {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            // Replaces the map built above, so the seeded entry does not exist when saved JSON is
            // found.
            mNextKeyMap = gson.fromJson(jsonNextKeyMapSaved, type);
        }

        String jsonFirstSyncDoneMapSaved = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if (jsonFirstSyncDoneMapSaved == null) {
            mFirstSyncDoneMap.put(currentBabyId, Boolean.FALSE);
        }
        else {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Boolean>>(){}.getType();
            mFirstSyncDoneMap = gson.fromJson(jsonFirstSyncDoneMapSaved, type);
        }

    }

    public boolean isUploadingLegacyData() {
        return isUploadingLegacyData;
    }

    public void setUploadingLegacyData(boolean uploadingLegacyData) {
        isUploadingLegacyData = uploadingLegacyData;
    }

    /**
     * Delegates the one-time import of the older local database to DiaryDatabaseHelper.
     */
    public boolean importLegacyDiaryDatabase() {
        return DiaryDatabaseHelper.getInstance(mCtx).importLegacyDatabase();
    }

    // nextId around babies <baby_id, next_id>
    public String getSavedNextKey(String currentBabyId) {
        // On a miss, the whole map is reloaded from preferences. If nothing is stored, the baby is
        // recorded with null, so later calls are answered from memory. If the stored map also
        // lacks the baby, the second check below returns null without caching anything.
        if (!mNextKeyMap.containsKey(currentBabyId)) {
            String jsonNextKeyMapSaved = BackendApi.getStringFromStore(PREF_KEY_SAVED_NEXT_KEY_MAP);
            if (jsonNextKeyMapSaved == null) {
                mNextKeyMap.put(currentBabyId, null);
                return null;
            }
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                mNextKeyMap = gson.fromJson(jsonNextKeyMapSaved, type);
            }
        }
        if (mNextKeyMap.containsKey(currentBabyId)) {
            return mNextKeyMap.get(currentBabyId);
        }
        return null;
    }

    // nextId around babies <baby_id, next_id>
    private void setSavedNextKey(String newKey) {
        // The key is stored for the baby currently selected in BabyListManager, not for the baby a
        // sync call was given. Nothing is stored when no baby is selected. The whole map is
        // re-serialized and written on every call.
        final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        if (currentBabyId != null) {
            mNextKeyMap.put(currentBabyId, newKey);

            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            String jsonNextKeyMapSaved = gson.toJson(mNextKeyMap, type);
            BackendApi.putStringToStore(PREF_KEY_SAVED_NEXT_KEY_MAP, jsonNextKeyMapSaved);
        }
    }

    /**
     * Clears the in-memory map and removes the stored JSON. apply() commits the removal to disk
     * asynchronously.
     */
    private void removeSavedNextKeyAll() {
        // 메모리 삭제
        if (mNextKeyMap != null) {
            mNextKeyMap.clear();
        }

        // 파일 삭제
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().remove(PREF_KEY_SAVED_NEXT_KEY_MAP).apply();
    }

    public boolean getFirstSyncDone(String currentBabyId) {
        // Same lazy reload as getSavedNextKey. An unknown baby with nothing stored is cached as
        // FALSE.
        if (!mFirstSyncDoneMap.containsKey(currentBabyId)) {
            String jsonFirstSyncDoneMapSaved = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
            if (jsonFirstSyncDoneMapSaved == null) {
                mFirstSyncDoneMap.put(currentBabyId, Boolean.FALSE);
                return false;
            } else {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Boolean>>() {
                }.getType();
                mFirstSyncDoneMap = gson.fromJson(jsonFirstSyncDoneMapSaved, type);
            }
        }
        if (mFirstSyncDoneMap.containsKey(currentBabyId)) {
            return mFirstSyncDoneMap.get(currentBabyId).booleanValue();
        }
        return false;
    }

    /**
     * Like setSavedNextKey, this marks the currently selected baby and rewrites the whole map to
     * preferences.
     */
    private void setFirstSyncDone() {
        final String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        if (currentBabyId != null) {
            mFirstSyncDoneMap.put(currentBabyId, Boolean.TRUE);

            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Boolean>>() {
            }.getType();
            String jsonFirstSyncDoneMapSaved = gson.toJson(mFirstSyncDoneMap, type);
            BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP, jsonFirstSyncDoneMapSaved);
        }
    }

    /**
     * Counterpart of removeSavedNextKeyAll for the first-sync flags.
     */
    private void removeFirstSyncDoneAll() {
        // 메모리 삭제
        if (mFirstSyncDoneMap != null) {
            mFirstSyncDoneMap.clear();
        }

        // 파일 삭제
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().remove(PREF_KEY_FIRST_SYNC_DONE_MAP).apply();
    }

    /**
     * Before the first sync, this always answers true so that a first page is requested.
     * Afterwards it is true only while a cursor is stored. Example: first sync done with a null
     * cursor gives false.
     */
    public boolean hasNextData(String currentBabyId) {
        return (getFirstSyncDone(currentBabyId) ? getSavedNextKey(currentBabyId) != null : true);
    }

    /**
     * Runs on a new thread under sSyncLock. If the baby's first sync has not happened, it returns
     * without ever calling the listener. Otherwise it sends the stored server timestamp and
     * reports true only when the status is "CHANGED"; an error, a null body or any other status
     * reports false.
     */
    public void checkIfSyncNeededInBackground(final String currentBabyId, final OnResultListener onResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    if (!getFirstSyncDone(currentBabyId))
                        return;
                    final double clientTimestamp = Diary.getServerTimestampFromStore();
                    BackendResult<RecentDiaryRecordResult> recentDiaryStatusResult =
                            Diary.getRecentDiaryStatus(currentBabyId, clientTimestamp);
                    if (recentDiaryStatusResult.isOk()) {
                        RecentDiaryRecordResult recentDiaryRecordResult = recentDiaryStatusResult.getData();
                        if (recentDiaryRecordResult != null
                                && "CHANGED".equals(recentDiaryRecordResult.getStatus())) {
                            onResultListener.done(true);
                            return;
                        }
                    }
                    onResultListener.done(false);
                }
            }
        }).start();
    }

    /**
     * Uses AsyncTask.execute, so these methods must be called on the UI thread.
     */
    public void runSyncTask(Activity activity, String currentBabyId) {
        new DiaryRecordSyncManager.SyncTask(activity, currentBabyId).execute();
    }

    public void runSyncTask(Activity activity, String currentBabyId, OnSyncFinishListener onSyncFinishListener) {
        new DiaryRecordSyncManager.SyncTask(activity, currentBabyId, onSyncFinishListener).execute();
    }

    /**
     * A zero-length array used only as a monitor, shared by every thread because it is static. The
     * public down-sync methods lock it again when called from a thread that already holds it,
     * which Java's reentrant monitors allow.
     */
    public static final Object[] sSyncLock = new Object[0];
    /**
     * Runs downSyncNext on a new thread and calls the callback on that same thread before
     * releasing the lock.
     */
    public void downSyncNextInBackground(final String currentBabyId, final DownSyncCallback downSyncCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    DownSyncResult downSyncResult = downSyncNext(currentBabyId);
                    downSyncCallback.done(downSyncResult);
                }
            }
        }).start();
    }

    /**
     * A null key and isFirstSync true mean synced rows are deleted and the newest
     * LIMIT_COUNT_FOR_REFRESH_REQUEST records are fetched again.
     */
    public DownSyncResult downSyncRefresh(String currentBabyId) {
        synchronized (sSyncLock) {
            return downSyncOneRequest(LIMIT_COUNT_FOR_REFRESH_REQUEST, currentBabyId, null, true);
        }
    }

    /**
     * Same as the refresh above, but the caller chooses the page size, which also sets the
     * short-page threshold for clearing the cursor.
     */
    public DownSyncResult downSyncRefresh(String currentBabyId, int listCount) {
        synchronized (sSyncLock) {
            return downSyncOneRequest(listCount, currentBabyId, null, true);
        }
    }

    /**
     * Continues from the saved cursor, or from the first page when none is saved. isFirstSync
     * stays true until the baby's first sync is recorded, so the first call also clears previously
     * synced rows.
     */
    public DownSyncResult downSyncNext(String currentBabyId) {
        synchronized (sSyncLock) {
            String nextKey = getSavedNextKey(currentBabyId);
            return downSyncOneRequest(LIMIT_COUNT_FOR_NEXT_REQUEST, currentBabyId, nextKey, !getFirstSyncDone(currentBabyId));

        }
    }

    /**
     * offsetDateTimeStr is passed as the paging key of a pattern request, and the saved cursor map
     * is left untouched.
     */
    public DownSyncResult patternDownSyncNext(String currentBabyId, long intervalLimitMillis, String offsetDateTimeStr) {
        synchronized (sSyncLock) {
            return patternDownSyncOneRequest(currentBabyId, LIMIT_COUNT_FOR_NEXT_REQUEST, intervalLimitMillis, offsetDateTimeStr);
        }
    }

    /**
     * The response is read first, and synced rows are deleted only after success, so a failed
     * request keeps local data. An empty page marks the first sync done, clears the cursor and
     * returns 0. With a limit of 10, a page of 7 saves a null cursor, while a page of 10 saves the
     * server's next id.
     */
    private DownSyncResult downSyncOneRequest(int limitCount, String currentBabyId, String nextKey, boolean isFirstSync) {
        DownSyncResult retSync = new DownSyncResult(-1);
        DiaryDatabaseHelper db = DiaryDatabaseHelper.getInstance(mCtx);

        BackendResult<DiaryRecordListResult> result = Diary.getDiaryRecord(currentBabyId, limitCount, nextKey);

        if (result.isOk()) {
            DiaryRecordListResult DiaryRecordListResult = result.getData();

            if (isFirstSync) {
                // 기존에 남아 있는 기록을 삭제함
                db.deleteSyncedItems();
            }

            DiaryRecordResult[] diaryRecordResults = DiaryRecordListResult.getDiaryRecordResults();
            if (diaryRecordResults == null || diaryRecordResults.length == 0) {
                setFirstSyncDone();
                setSavedNextKey(null);
                retSync.numSuccess = 0;
                retSync.nextKey = null;
                return retSync;
            }

            if (diaryRecordResults.length < limitCount) {
                setSavedNextKey(null);
            } else {
                setSavedNextKey(DiaryRecordListResult.getNextId());
            }

            ArrayList<DiaryRecordItem> overwriteList = new ArrayList<>();
            for (int i=0; i < diaryRecordResults.length; i++) {
                // Records already stored for this baby under the same server id are skipped. A
                // full page of duplicates therefore returns numSuccess 0, yet still counts as a
                // success.
                if (!db.isExist(currentBabyId, diaryRecordResults[i].get_id())) {
                    DiaryRecord diaryRecord = diaryRecordResults[i].toDiaryRecord();
                    DiaryRecordItem DiaryRecordItem = getDiaryRecordItem(diaryRecord);
                    overwriteList.add(DiaryRecordItem);
                }
            }

            db.bulkInsert(overwriteList);
            retSync.numSuccess = overwriteList.size();
            // The returned nextKey is the server's id whenever one is given, even when a short
            // page has just stored a null cursor.
            if (DiaryRecordListResult.getNextId() != null) {
                retSync.nextKey = DiaryRecordListResult.getNextId();
            }

            // overwriteList.size() is never negative, so every successful response on this path
            // marks the first sync done.
            if (retSync.numSuccess >= 0) {
                setFirstSyncDone();
            }
        } else {
            retSync.backendError = result.getBackendError();
        }

        return retSync;
    }

    /**
     * Like downSyncOneRequest, but rows go to the separate pattern-data table, and nothing is
     * deleted beforehand. The paging key is only returned to the caller, not saved. The start time
     * is intervalLimitMillis converted to an ISO-8601 string.
     */
    private DownSyncResult patternDownSyncOneRequest(String currentBabyId, int limitCount, long intervalLimitMillis, String nextKey) {
        DownSyncResult retSync = new DownSyncResult(-1);
        DiaryDatabaseHelper db = DiaryDatabaseHelper.getInstance(mCtx);

        final String startTimeBeforeJSONDownload = BackendUtil.getISO8601StringFromDate(intervalLimitMillis);
        BackendResult<DiaryRecordListResult> result = Diary.getDiaryRecord(currentBabyId, startTimeBeforeJSONDownload,
                limitCount, nextKey);

        if (result.isOk()) {
            DiaryRecordListResult diffGrowthListResult = result.getData();

            DiaryRecordResult[] diaryRecordResults = diffGrowthListResult.getDiaryRecordResults();
            if (diaryRecordResults == null || diaryRecordResults.length == 0) {
                retSync.numSuccess = 0;
                retSync.nextKey = null;
                return retSync;
            }

            // A short page first clears nextKey, but the check further down puts the server's id
            // back whenever the server supplies one.
            if (diaryRecordResults.length < limitCount) {
                retSync.nextKey = null;
            } else {
                retSync.nextKey = diffGrowthListResult.getNextId();
            }

            ArrayList<DiaryRecordItem> overwriteList = new ArrayList<>();
            for (int i = 0; i < diaryRecordResults.length; i++) {
                // Duplicates are checked against the pattern-data table, not the main diary table.
                if (!db.isExistInPatternData(currentBabyId, diaryRecordResults[i].get_id())) {
                    DiaryRecord diaryRecord = diaryRecordResults[i].toDiaryRecord();
                    DiaryRecordItem DiaryRecordItem = getDiaryRecordItem(diaryRecord);
                    overwriteList.add(DiaryRecordItem);
                }
            }

            // Bulk insert!
            db.bulkInsertToPatternData(overwriteList);
            retSync.numSuccess = overwriteList.size();
            if (diffGrowthListResult.getNextId() != null) {
                retSync.nextKey = diffGrowthListResult.getNextId();
            }

            if (retSync.numSuccess >= 0) {
                setFirstSyncDone();
            }
        } else {
            retSync.backendError = result.getBackendError();
        }

        return retSync;
    }

    public void patternDownSyncNextInBackground(final String currentBabyId,
                                                final long intervalLimitMillis,
                                                final String offsetDateTimeStr,
                                                final DownSyncCallback downSyncCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    DownSyncResult firstSyncResult = patternDownSyncNext(currentBabyId, intervalLimitMillis, offsetDateTimeStr);
                    downSyncCallback.done(firstSyncResult);
                }
            }
        }).start();
    }

    // 일기 up-synchronization을 백그라운드에서 실행
    public void upSyncInBackground(final OnSyncFinishListener onSyncFinishListener, final OnCreateDiaryId onCreateDiaryId) {
        // Runs a full up-sync on a new thread with no progress callback. The listener is called on
        // that thread while sSyncLock is held.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncLock) {
                    DiaryRecordSyncManager.SyncResult upSyncResult = upSync(null, onCreateDiaryId);
                    onSyncFinishListener.done(upSyncResult);
                }
            }
        }).start();
    }

    public SyncResult upSync() {
        return upSync(null, null);
    }

    public SyncResult upSync(ProgressCallback progressCallback, OnCreateDiaryId onCreateDiaryId) {
        // The fixed value 5 is passed down as the dirtyFlag argument to the cursor query in
        // upSyncOneRequest.
        return upSync(5, progressCallback, onCreateDiaryId);
    }

    /**
     * Counts dirty items with flag 0 to get the total, then loops: if the flag-1 query still finds
     * rows, it sends one batch. The loop stops when no rows remain or a batch sends nothing.
     * Example: 20 dirty rows sent as 10 and 10 report 50, then 100 percent, and end with
     * numSuccess 20 from the final empty check.
     */
    private SyncResult upSync(int mode, ProgressCallback progressCallback, OnCreateDiaryId onCreateDiaryId) {
        synchronized (sSyncLock) {
            SyncResult syncResult = new SyncResult(-1);
            DiaryDatabaseHelper db = DiaryDatabaseHelper.getInstance(mCtx);
            // The cursor is used only for its count and is closed right away. Every batch opens a
            // fresh query.
            Cursor cursor = db.getCursorOfDirtyItems(0);
            if( cursor == null ) {
                Log.e(DiaryRecordSyncManager.TAG, "cannot get Cursor data");
                syncResult.backendError =
                        new BackendError("LOCAL_DB_ERROR", "Error while reading database");
                return syncResult;
            }
            int totalCount = cursor.getCount();
            cursor.close();

            int sentCount = 0;
            if (totalCount > 0) {
                do {
                    cursor = db.getCursorOfDirtyItems(1);

                    if( cursor == null ) {
                        Log.e(DiaryRecordSyncManager.TAG, "cannot get Cursor data");
                        syncResult.backendError =
                                new BackendError("LOCAL_DB_ERROR", "Error while reading database");
                        return syncResult;
                    }

                    int numDataToBeSent = cursor.getCount();
                    cursor.close();

                    if (numDataToBeSent <= 0) {
                        syncResult.numSuccess = sentCount;
                        break;
                    }

                    // The result is replaced by each batch. When the loop stops on a failed or
                    // empty batch, the returned count is that batch's own count rather than the
                    // running total.
                    syncResult = upSyncOneRequest(mode, onCreateDiaryId);

                    int sentNow = syncResult.numSuccess;      // 서버에 전송한 일기 개수

                    if (sentNow <= 0)                  // 동기화 실패
                        break;

                    sentCount += sentNow;

                    // Integer division truncates, so 7 of 20 sent gives 35, and 1 of 3 gives 33.
                    int percent = ((sentCount * 100) / totalCount);

                    if (progressCallback != null) {
                        progressCallback.onProgressUpdate(percent);
                    }
                }
                while (true);
            } else {
                syncResult.numSuccess = 0;
            }
            return syncResult;
        }
    }

    /**
     * Sends one batch of dirty rows. Only rows with no diary_id that are not marked deleted are
     * created on the server; any other row is just logged. Any failure stops the batch and keeps
     * the count so far: with 3 rows where the second create fails, numSuccess is 1 and
     * backendError is set.
     */
    private SyncResult upSyncOneRequest(int dirtyFlag, OnCreateDiaryId onCreateDiaryId) {
        SyncResult syncResult = new SyncResult(-1);
        DiaryDatabaseHelper db = DiaryDatabaseHelper.getInstance(mCtx);
        Cursor cursor = db.getCursorOfDirtyItems(dirtyFlag);

        if( cursor == null ) {
            Log.e(DiaryRecordSyncManager.TAG, "cannot get Cursor data");
            syncResult.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
            return syncResult;
        }

        ArrayList<DiaryRecordItem> insertItemList = new ArrayList<>();
        while (cursor.moveToNext()) {
            final String diaryId = cursor.getString(cursor.getColumnIndex("diary_id"));
            final int isDeleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            DiaryRecordItem DiaryRecordItem = db.getDiaryRecordItem(cursor);
            if ((TextUtils.isEmpty(diaryId) && isDeleted == 0)) {
                // 아직 서버에 생성되지 않은 항목
                insertItemList.add(DiaryRecordItem);
            } else {
                // 알 수 없는 에러!!!
                Log.e(TAG, Log.getStackTraceString(new Exception("Unknown case!")));
            }
        }
        cursor.close();
        // Returning 0 here makes the upSync loop stop.
        if( insertItemList.size() == 0 ) {
            syncResult.numSuccess = 0;
            return syncResult;
        }

        int successCount = 0;
        for (int i=0; i < insertItemList.size(); i++) {
            DiaryRecordItem procDiaryRecordItem = insertItemList.get(i);

            final String imageId = procDiaryRecordItem.getImageId();
            // The path is external storage, then baby_time, then the export sub-folder, then the
            // image id. A null id gives an empty file name, which the emptiness check below rules
            // out.
            File imgFile = new File(Environment.getExternalStorageDirectory() + File.separator + "baby_time" + File.separator + GrowthDBOpenHelper.getSubFolderPathForImageExport(), imageId == null ? "" : imageId);
            Log.w("DiarySyncMgr", "imgFile=" + imgFile.getAbsolutePath());
            // A row without a local image file is created with whatever image fields it already
            // has.
            if (!TextUtils.isEmpty(imageId) && imgFile.exists()) {
                // 로컬에 저장된 새로운 이미지 파일을 업로드
                BackendResult<Image> imageResult = ImageApi.uploadDiaryImage(imgFile);
                if (imageResult.isOk()) {
                    Image uploadedImage = imageResult.getData();
                    String _id = uploadedImage.get_id();
                    procDiaryRecordItem.setImageIdAndNumAndJson(_id);
                } else {
                    Log.e(TAG, "Error: failed to upload image file: " + imgFile);
                    syncResult.backendError = imageResult.getBackendError();
                    break;
                }
            }

            DiaryRecord procDiaryRecord = procDiaryRecordItem.toDiaryRecord();
            if (isUploadingLegacyData()) {
                procDiaryRecord.setFrom_legacy(true);
            }
            BackendResult<String> postDiaryResult = Diary.createDiaryRecord(procDiaryRecord);
            if (postDiaryResult.isOk()) {
                String newDiaryId = postDiaryResult.getData();
                // Writes the server id and dirty 0 into the row so the row is not sent again. If
                // this local update fails, the batch stops without setting backendError.
                boolean diaryRecordItemUpdated = db.setDiaryIdAndDirty(procDiaryRecordItem.getRowId(), newDiaryId, 0);
                if (!diaryRecordItemUpdated) {
                    // 로컬 DB 업데이트 실패 시 중단
                    break;
                }
                successCount++;
            } else {
                Log.e(TAG, "createDiaryRecord api error! : " + postDiaryResult.getBackendError().getMessage());
                syncResult.backendError = postDiaryResult.getBackendError();
                break;
            }
        }

        syncResult.numSuccess = successCount;
        return syncResult;
    }

    /**
     * Maps a server record to a local item with row id -1, updatedAt 0 and dirty 0. When growth
     * data is absent, the defaults are cm, kg and 0 values. A date that cannot be parsed leaves
     * dateMillis at 0.
     */
    public DiaryRecordItem getDiaryRecordItem(DiaryRecord diaryRecord) {
        if (diaryRecord == null) {
            return null;
        }

        String heightUnit = "cm";
        String headUnit = "cm";
        String weightUnit = "kg";
        float heightValue = 0;
        float weightValue = 0;
        float headValue = 0;
        GrowthData growth = diaryRecord.getGrowth();
        if (growth != null) {
            heightValue = growth.getHeightValue();
            weightValue = growth.getWeightValue();
            headValue = growth.getHeadValue();
            heightUnit = growth.getHeightUnitLegacy();
            weightUnit = growth.getWeightUnitLegacy();
            headUnit = growth.getHeadUnitLegacy();
        }

        String diary = diaryRecord.getDesc();
        String babyOid = diaryRecord.getBaby_oid();
        String diaryId = diaryRecord.get_id();

        String dateStr = diaryRecord.getDate();
        Date date = BackendUtil.getDateFromISO8601String(dateStr);
        long dateMillis = 0;
        if (date != null) {
            dateMillis = date.getTime();
        }

        // The record type is taken from the current birth-base-day setting, not from the server
        // record.
        int recordTypeManual = SettingsUtil.getInstance().getBirthBaseDayInt();
        String sharedScope = diaryRecord.getShared_scope();
        String shareType = diaryRecord.getShare_type();
        int imageNum = 0;

        String imageId = null;
        String imagesJson = null;
        Image[] images = diaryRecord.getImages();
        // The first image's id becomes imageId, and the full array is stored as JSON. Three images
        // give imageNum 3 and imageId equal to the first image's id.
        if (images != null && images.length > 0 && images[0] != null) {
            imageId = images[0].get_id();
            imageNum = images.length;

            Gson gson = new Gson();
            Type type = new TypeToken<Image[]>(){}.getType();
            imagesJson = gson.toJson(images, type);
        }

        DiaryRecordItem diaryRecordItem = new DiaryRecordItem();
        diaryRecordItem.setData(-1, recordTypeManual, heightValue, weightValue, headValue,
                diary, heightUnit, weightUnit, headUnit, null);
        diaryRecordItem.setId(-1);
        diaryRecordItem.setDiaryId(diaryId);
        diaryRecordItem.setBabyOid(babyOid);
        diaryRecordItem.setDate(dateStr);
        diaryRecordItem.setDateMillis(dateMillis);
        diaryRecordItem.setSharedScope(sharedScope);
        diaryRecordItem.setImageId(imageId);
        diaryRecordItem.setImageNum(imageNum);
        diaryRecordItem.setImages(imagesJson);
        diaryRecordItem.setShareType(shareType);
        diaryRecordItem.setUpdatedAt(0L);
        diaryRecordItem.setDirty(0L);
        return diaryRecordItem;
    }

    /**
     * Drops the local diary table and forgets all cursors and first-sync flags, both in memory and
     * in preferences. It does not take sSyncLock.
     */
    public void clearDiaryData() {
        DiaryDatabaseHelper.getInstance(mCtx).dropTable();
        mNextKeyMap.clear();
        mFirstSyncDoneMap.clear();
        removeSavedNextKeyAll();
        removeFirstSyncDoneAll();
    }
}
