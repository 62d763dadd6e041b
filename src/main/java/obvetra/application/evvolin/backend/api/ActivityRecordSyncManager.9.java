package obvetra.application.evvolin.backend.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class ActivityRecordSyncManager {

    /**
     * AsyncTask to handle sync process with progress bar.
     */
    static class SyncTask extends AsyncTask<Void, String, SyncResult> {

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
            SyncResult syncResult = ActivityRecordSyncManager.getInstance().upSync(currentBabyId); //perform up sync
            if (syncResult.isOK()) {
                // Doing up sync is ok now
                publishProgress(activity.getString(R.string.doing_down_sync));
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

            // If the activity is gone, no dialog is touched and the finish listener is never
            // called.
            if( ! Util.isActivityAlive(activity)) {
                return;
            }

            // The dialog may never have been shown, because onPreExecute skips it when the
            // activity is not alive.
            if (progressDialog != null && progressDialog.isShowing()) {

                // A dismiss failure is only logged, so the result alert and listener still run.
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
            // The alert appears only on failure; success is silent apart from the listener.
            if (!result.isOK()) {
                // With no error code the message stays empty. With one, it reads like "
                // (PERMISSION_ERROR)", followed by the permission hint for that code only.
                String message = "";
                if (!TextUtils.isEmpty(result.getErrorCode())) {
                    message = " (" + result.getErrorCode() + ")";

                    if ("PERMISSION_ERROR".equals(result.getErrorCode())) {
                        message += activity.getString(R.string.sync_baby_info_or_check_permission);
                    }
                }
                alert.setMessage(Util.getStringFailedToSyncWithMessage(activity, message));
                alert.show();
            }

            // The listener gets both successful and failed results.
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }
    }


    /**
     * AsyncTask to handle sync baby pattern process with progress bar.
     */
    class UpsyncPatternTask extends AsyncTask<Void, String, SyncResult> {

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
            // Retry starts a fresh task with the same baby id and callbacks; an AsyncTask instance
            // cannot be executed twice.
            alert.setPositiveButton(R.string.modechange_button_error, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    runUpSyncPatternTask(activity, currentBabyId, onCreateActivityId, onSyncFinishListener);
                }
            });
            // The error code is appended after ": " and the whole text is rendered as HTML.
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

    public interface OnResultListener {
        void done(boolean isSuccess);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    public interface OnSyncWithDataFinishListener {
        void done(SyncResult result, Object data);
    }

    public interface OnCreateActivityId {
        public void onNewActivityId(String type, String activityId);
    }

    public interface ProgressCallback {
        public void onProgressUpdate(int progress);
    }

    public interface DownSyncCallback {
        public void done(DownSyncResult downSyncResult);
    }


    public static class SyncResult {

        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int num) {
            numSuccess = num;
        }

        /**
         * Success needs both a non-negative count and no backend error. A count of 0 with no error
         * is still OK, while SyncResult(-1) fails even without an error.
         */
        public boolean isOK() {

            if (numSuccess >= 0 && backendError == null) {
                return true;
            }
            return false;
        }

        /**
         * Returns null when there is no backend error; callers test it with TextUtils.isEmpty
         * before showing it.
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

    public static class DownSyncResult {

        public BackendError backendError;
        public String nextKey;
        public double nextTimestamp;
        public int numSuccess;

        public DownSyncResult(int num) {
            numSuccess = num;
        }
    }

    public static class DailyActivitySyncResult {
        public BackendError backendError;
        public long targetMillis;

        /**
         * targetMillis defaults to 0, so a fresh instance counts as OK until an error or a
         * negative value is set.
         */
        public boolean isOk() {
            if (targetMillis >= 0 && backendError == null) {
                return true;
            }
            return false;
        }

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

        public BackendError getBackendError() {
            return backendError;
        }
    }
}
