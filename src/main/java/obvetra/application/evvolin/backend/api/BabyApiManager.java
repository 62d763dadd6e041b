/*
 * Runs baby profile updates off the main thread and reports them back to the calling Activity. A
 * process-wide singleton, created once by init, launches an AsyncTask. In the background the task
 * can upload a new image or clear the current one, then calls Baby.updateBabyProfile and refreshes
 * BabyListManager on success. Back on the UI thread it closes the progress dialog, shows an alert
 * on failure, and calls the listener. A SyncResult carries the outcome: it counts as success
 * exactly when it holds no BackendError.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;

public class BabyApiManager {
    public static final String TAG = "BabyMgr";
    /**
     * Sentinel path value. If newImageFilePath equals this constant, the task clears the profile's
     * images instead of treating the path as a file to upload. The comparison is by equals.
     */
    public static final String DELETE_IMAGE_COMMAND_FOR_FILE_PATH = "";

    /**
     * The singleton and the context it was built with are static, so they outlive any single
     * Activity. init must run before getInstance returns anything other than null.
     */
    private static BabyApiManager sInstance = null;
    private static Context mCtx = null;
    private static SharedPreferences mPref;

    public static final Object[] sSyncLock = new Object[0];

    public interface OnResultListener {
        void done(boolean result);
    }

    public interface OnSyncWithDataFinishListener {
        void done(SyncResult result, Object data);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    /**
     * Outcome passed to the finish listeners. It counts as success exactly when backendError is
     * null, and every getter returns null in that case.
     */
    public static class SyncResult {
        public BackendError backendError;

        public boolean isOK() {
            return backendError == null;
        }

        public String getErrorCode() {
            return backendError != null ? backendError.getCode() : null;
        }

        public String getErrorMessage() {
            return backendError != null ? backendError.getMessage() : null;
        }

        public String getMessageString(Context ctx) {
            return backendError != null ? backendError.getMessageString(ctx) : null;
        }
    }

    /**
     * Private so that init is the only way to create the manager. The preferences come from
     * BackendApi rather than from the context given here.
     */
    private BabyApiManager(Context context) {
        mCtx = context;
        mPref = BackendApi.getSharedPreferences();
    }

    /**
     * Only the first call creates the instance. Later calls keep the first context and ignore
     * their own argument.
     */
    public synchronized static void init(Context context) {
        if(sInstance == null) sInstance = new BabyApiManager(context);
    }

    /**
     * Returns null, and logs an error, if init has not run yet. Callers must call init first.
     */
    public synchronized static BabyApiManager getInstance() {
        if(sInstance == null) android.util.Log.e(TAG, "getInstance() failed!!!");
        return sInstance;
    }

    /**
     * AsyncTask.execute must be called on the main thread, and each task object runs only once, so
     * each update gets a fresh task.
     */
    public void runUpdateBabyProfile(Activity activity, BabyProfile babyProfile, String newImageFilePath, OnSyncFinishListener listener) {
        UpdateBabyProfileTask task = new UpdateBabyProfileTask(activity, babyProfile, newImageFilePath, listener);
        task.execute();
    }

    static class UpdateBabyProfileTask extends AsyncTask<Void, String, SyncResult> {
        private Activity activity;
        private BabyProfile babyProfile;
        private String newImageFilePath;
        private OnSyncFinishListener onSyncFinishListener;
        private ProgressDialog progressDialog;

        public UpdateBabyProfileTask(Activity activity, BabyProfile babyProfile, String newImageFilePath, OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.babyProfile = babyProfile;
            this.newImageFilePath = newImageFilePath;
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is visible for
            // the whole upload and update.
            progressDialog = EvvoLinUtils.showCircleProgressDialog(activity);
        }

        @Override
        protected SyncResult doInBackground(Void... ignore) {
            // A null path leaves the profile's images as the caller set them. A path equal to the
            // sentinel clears them. A path to an existing file uploads that file. A path to a
            // missing file also clears the images.
            if(newImageFilePath != null) {
                if( ! BabyApiManager.DELETE_IMAGE_COMMAND_FOR_FILE_PATH.equals(newImageFilePath) ) {
                    File newImageFile = new File(newImageFilePath);
                    if(newImageFile.exists()) {
                        // 사진을 upload한다.
                        BackendResult<Image> imageResult = ImageApi.uploadBabyImage(newImageFile);
                        if(imageResult.isOk()) {
                            Image image = imageResult.getData();
                            new StringBuilder("OK: _id=").append(image.get_id());
                            // Replaces the whole image list with the single uploaded image, so any
                            // earlier images on this profile object are dropped.
                            babyProfile.setImages(new Image[]{image});
                        } else {
                            // A failed upload stops here and reports the error. The profile
                            // update is not sent, so the previous image is kept.
                            SyncResult failedResult = new SyncResult();
                            failedResult.backendError = imageResult.getBackendError();
                            return failedResult;
                        }
                    } else {
                        // 파일이 없다면, 이미지를 지워버린다.
                        babyProfile.setImages(new Image[]{});
                    }
                } else {
                    // 이미지 삭제 명령이므로 빈 이미지 목록으로 설정한다.
                    babyProfile.setImages(new Image[]{});
                }
            }

            BackendResult<BabyProfileResult> updateProfileResult = Baby.updateBabyProfile(babyProfile);
            SyncResult syncResult = new SyncResult();
            if(updateProfileResult.isOk()) {
                // Refreshes the shared baby list only after the server accepted the update. A
                // failed update leaves the list untouched.
                BabyListManager.getInstance().refresh();
            } else {
                syncResult.backendError = updateProfileResult.getBackendError();
            }

            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // If the Activity is gone, nothing further happens: the dialog is not dismissed, no
            // alert is shown, and the listener is not called.
            if(!Util.isActivityAlive(activity)) return;

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                }catch(Exception ex) {
                    android.util.Log.w(TAG, Log.getStackTraceString(ex));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Failures show an alert with the sync-failed text and the error code. Success shows
            // no dialog, though the builder is still created.
            if(!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.failed_to_sync) + ": " + result.getErrorCode());
                builder.show();
            }


            // The listener runs after the alert is shown and receives the same SyncResult, whether
            // the update succeeded or failed.
            if(onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }
    }

}
