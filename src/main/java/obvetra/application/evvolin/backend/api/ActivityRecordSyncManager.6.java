package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItemResult;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.model.ImageInfo;

public class ActivityRecordSyncManager {

    /**
     * Outcome of one task. numSuccess starts at -1, and each task sets it to 1 only after every
     * backend step succeeds.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int rtnNumSuccess) {
            this.numSuccess = rtnNumSuccess;
        }

        /**
         * Success needs both a non-negative count and no backend error. A task that sets an error
         * and also sets numSuccess still counts as failed.
         */
        public boolean isOK() {
            return this.numSuccess >= 0 && backendError == null;
        }

        public String getErrorCode() {
            return this.backendError != null ? backendError.getCode() : null;
        }

        public String getErrorMessage() {
            return this.backendError != null ? backendError.getMessage() : null;
        }
    }

    public interface OnSyncFinishListener {

        void done(SyncResult result);
    }

    public interface OnSyncWithDataFinishListener {

        void done(SyncResult result, Object obj);
    }

    /**
     * Loads the tag list and one page of threads for the requested tags. execute() must be given
     * the start index as its first argument. The class is static, so it needs no
     * ActivityRecordSyncManager instance, unlike the tasks below.
     */
    public static class GetThreadListTask extends AsyncTask<Integer, Integer, SyncResult> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private OnThreadListener listener;

        private ThreadListResult retThread;
        private Tag[] req_tags;
        private Tag[] totalTags;
        private boolean isProgress;
        private int start;

        public GetThreadListTask(@NonNull Activity activity, Tag[] req_tags, boolean isProgress, @NonNull OnThreadListener listener) {
            this.activity = activity;
            this.req_tags = req_tags;
            this.isProgress = isProgress;
            this.listener = listener;
        }


        @Override
        protected void onPreExecute() {
            if(isProgress) {
                // The indeterminate and cancelable flags are both false, so the user cannot
                // dismiss the spinner while the request runs.
                progressDialog = ProgressDialog.show(activity, null, null, false, false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setContentView(R.layout.progress_circle);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
        }

        @Override
        protected SyncResult doInBackground(Integer... params) {
            // The caller's start index is kept only while the requested tags all still exist on
            // the server. The branches below reset it to 0 whenever the filter changes.
            start = params[0];

            SyncResult result = new SyncResult(-1);

            BackendResult<Tag[]> tagsResult = Board.getTags();
            Tag[] tags = tagsResult.getData();

            // An empty tag list from the server counts as a failure. When isOk() is false, the tag
            // call's backend error is passed on to onError.
            if (tagsResult.isOk() && (tags != null && tags.length > 0)) {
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


                // totalTags keeps the server's tags with the default ones moved to the front, for
                // onComplete.
                totalTags = new Tag[tagList.size()];
                totalTags = tagList.toArray(totalTags);


                if(req_tags != null && req_tags.length > 0) {

                    // keep only the requested tags that still exist on the server
                    List<Tag> compareTagList = new ArrayList<Tag>();
                    for (Tag req_tag : req_tags) {
                        for (Tag tag : tagList) {
                            // Tags are matched by id only. Every server tag must have a non-null
                            // id, or equals() throws here. The caller's Tag object is kept, not
                            // the server's copy.
                            if (tag.get_id().equals(req_tag.get_id())) {
                                compareTagList.add(req_tag);
                                break;
                            }
                        }
                    }

                    // A size difference means some requested tags were dropped. The old offset
                    // belonged to a different filter, so paging restarts. Example: three tags
                    // requested, one gone on the server, so two remain and start becomes 0.
                    if(req_tags.length != compareTagList.size()) {

                        start = 0;

                        // If none of the requested tags survive, the default tags are used, so the
                        // thread query never runs with an empty filter.
                        if(compareTagList.size() <= 0)
                            compareTagList.addAll(defaultTagList);

                        req_tags = new Tag[compareTagList.size()];
                        req_tags = compareTagList.toArray(req_tags);
                    }
                } else {

                    // With no requested tags, the default tags form the filter, always from the
                    // first page.
                    start = 0;

                    req_tags = new Tag[defaultTagList.size()];
                    req_tags = defaultTagList.toArray(req_tags);
                }



                // req_tags may have been replaced above. onComplete receives this replaced array,
                // and callers should treat it as the active filter.
                BackendResult<ThreadListResult> threadResult = Board.getThreadList(req_tags,start);


                if (threadResult.isOk()) {
                    retThread = threadResult.getData();
                    result.numSuccess = 1;
                } else {
                    result.backendError = new BackendError();
                }

            }else{
                result.backendError = tagsResult.getBackendError();
            }

            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            // If the activity is gone, the method returns before the dialog is dismissed and
            // before either listener method runs. The listener is then never told about the
            // result.
            if (!Util.isActivityAlive(activity)) return;

            if(isProgress) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    // dismiss() can throw if the dialog's window is no longer attached. The
                    // failure is only logged, so the listener still gets called.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                    }
                }
            }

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
        public interface OnThreadListener {

            void onComplete(Tag[] totalTags,Tag[] req_tags,ThreadListResult result);

            void onError(SyncResult result);
        }
    }

    /**
     * Inner (non-static) class, so it is created from an ActivityRecordSyncManager instance.
     * params[0] is the thread id.
     */
    public class ThreadDetailTask extends AsyncTask<String, Void, BackendResult<ThreadItemResult>>{

        private Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        public ThreadDetailTask(@NonNull Activity activity, @NonNull OnSyncWithDataFinishListener listener) {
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

            // The fixed arguments 1 and 10 are the same ones used by the like and comment tasks to
            // refresh a thread.
            return getThreadItemAndComments(thread_oid,1, 10);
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

            SyncResult result = new SyncResult(-1);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });

            // On failure the alert is shown first. The listener is still called, with the error
            // and whatever getData() returns.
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
     * Toggles the like state of thread_oid and then fetches the thread again, so the caller gets
     * fresh counts.
     */
    public class ThreadLikeTask extends AsyncTask<Boolean, Void, SyncResult>{

        private Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        private String thread_oid;
        private ThreadItemResult item;

        public ThreadLikeTask(@NonNull Activity activity, @NonNull String thread_oid, @NonNull OnSyncWithDataFinishListener listener) {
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

            // If the toggle fails, the thread is not fetched, so item stays null for the listener.
            if (!threadlike.isOk()) {
                result.backendError = threadlike.getBackendError();
                return result;
            }

            BackendResult<ThreadItemResult> threadResult = getThreadItemAndComments(thread_oid,1, 10);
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

            // The alert is shown only on failure. The listener is called either way, so callers
            // must check isOK() before using the data.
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
     * Deletes the thread whose id is passed as param[0]. No data is fetched afterwards, so the
     * listener receives only the result.
     */
    public class ThreadRemoveTask extends AsyncTask<String, Void, SyncResult> {

        private Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener listener;

        private String thread_oid;
        private ThreadItem item;

        public ThreadRemoveTask(@NonNull Activity activity, @NonNull OnSyncFinishListener listener) {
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
     * Uploads new local images, then creates or updates the thread, then fetches the stored
     * thread. Each step runs only if the one before it succeeded.
     */
    public class UploadThreadTask extends AsyncTask<List<ImageInfo>, Void, SyncResult>{

        private Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        private String thread_oid;
        private UploadThreadParams threadParams;
        private ThreadItem item;

        public UploadThreadTask(@NonNull Activity activity, @NonNull String thread_oid, @NonNull UploadThreadParams threadParams, @NonNull OnSyncWithDataFinishListener listener) {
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

            // A null or empty list still posts the thread, just with no images.
            if(imageInfoList !=  null) {

                if(imageInfoList.size() > 0) {
                    for (ImageInfo each : imageInfoList) {
                        boolean isServerImage = each.isSeverImage();

                        //既存圖片
                        if (isServerImage) {
                            Image newImg = new Image();
                            // Images already on the server are referenced by id only and are not
                            // uploaded again.
                            newImg.set_id(each.getServerImageId());

                            images.add(newImg);
                        } else {
                            //先上傳圖片
                            Image tmpImg = null;

                            String localFilePath = each.getLocalImagePath();
                            File file = new File(localFilePath);

                            // A local file that no longer exists is skipped without error, and the
                            // thread is posted without it.
                            if(!file.exists())
                                continue;

                            BackendResult<Image> imageResult = ImageApi.uploadThreadImage(file);

                            if(imageResult.isOk()){

                                tmpImg = (Image)imageResult.getData();
                                images.add(tmpImg);

                                // After a successful upload the local file is deleted and its path
                                // cleared. If a later image fails, the images uploaded before it
                                // stay uploaded and their files stay deleted.
                                file.delete();
                                each.setLocalImagePath("");
                            } else {

                                // The first failed upload stops the loop before the thread is
                                // posted, and its error is returned.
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

                // An empty array is always set, so the images never keep a value that threadParams
                // had before.
                threadParams.setImages(new Image[0]);
            }


            BackendResult<String> threadResult = Board.uploadThread(thread_oid, threadParams);
            if(!threadResult.isOk()) {
                result.backendError = threadResult.getBackendError();
                return result;
            }

            // If the returned id is empty, the id passed to the constructor is used for the fetch.
            String threadId = threadResult.getData();

            // a newly created thread gets its id from the server
            if(!TextUtils.isEmpty(threadId))
                thread_oid = threadId;
            // The stored thread is read back so the caller gets the server's version. item stays
            // null if this fetch fails.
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
     * param[0] is the thread id and param[1] the comment text. It passes null where
     * UploadCommentTask passes its param[1], then refreshes the whole thread.
     */
    public class UploadCommentTask_Detail extends AsyncTask<String, Void, SyncResult>{

        private Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        private ThreadItemResult item;

        public UploadCommentTask_Detail(@NonNull Activity activity, @NonNull OnSyncWithDataFinishListener listener) {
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

            // If posting fails, the refresh is skipped and item stays null.
            BackendResult<Void> res = Board.uploadCommentReply(thread_oid, null, param[1]);

            if (!res.isOk()) {
                result.backendError = res.getBackendError();
                return result;
            }

            BackendResult<ThreadItemResult> threadResult = getThreadItemAndComments(thread_oid,1, 10);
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
     * param[0] is the thread id and param[1] is passed as the second argument of
     * uploadCommentReply. The text comes from the constructor. After posting, it reloads the
     * comment list from startIndex in the given order.
     */
    public class UploadCommentTask extends AsyncTask<String, Void, SyncResult>{

        private Activity activity;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener listener;

        private String content;
        private CommentListResult item;
        private int startIndex;
        private int order;
        private boolean notGetList;

        public UploadCommentTask(@NonNull Activity activity, @NonNull String content, int startIndex, int order, boolean notGetList, @NonNull OnSyncWithDataFinishListener listener) {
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

            BackendResult<Void> res = Board.uploadCommentReply(thread_oid, param[1], content);

            if (!res.isOk()) {
                result.backendError = res.getBackendError();
                return result;
            }

            // With notGetList set, success is reported without loading the list, so the listener
            // receives a null item.
            if (notGetList) {
                result.numSuccess = 1;
                return result;
            }

            BackendResult<CommentListResult> commentListResult = Board.getCommentList(thread_oid, startIndex, order, 500);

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

            // Uses the same failure message as the thread upload task.
            if (!result.isOK()) {
                builder.setMessage(activity.getApplicationContext().getString(R.string.thread_upload_fail));
                builder.show();
            }

            if (listener != null) {
                listener.done(result, item);
            }

        }
    }
}
