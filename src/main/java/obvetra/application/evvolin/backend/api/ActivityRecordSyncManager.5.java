package obvetra.application.evvolin.backend.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import java.util.ArrayList;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.SimpleActivityRecordListParams;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItemResult;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.ui.Chart.ActivityTimeDataSet;

public class ActivityRecordSyncManager {

    public static class SyncResult {
        public int numSuccess;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        public BackendError backendError;

        public boolean isOK() {
            // A result counts as OK only when numSuccess is zero or more and no backendError is
            // set. Tasks start at -1, so a failure path that sets no error is still reported as
            // not OK.
            return this.numSuccess >= 0 && backendError == null;
        }

        public String getErrorCode() {
            return backendError != null ? backendError.getCode() : null;
        }

        public String getErrorMessage() {
            return backendError != null ? backendError.getMessage() : null;
        }
    }

    public interface OnSyncWithDataFinishListener {
        void done(SyncResult result, Object data);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    public interface OnWeeklyStatDoInBackground {
        ArrayList<ActivityTimeDataSet> makeWeeklyDataSet(ActivityRecordResult[] activityRecordResults);
    }

    //게시글 삭제 비동기 호출 함수
    public void runRemoveTask(android.app.Activity act, String oid, OnSyncFinishListener syncORComplete) {
        //비동기 처리시작
        ThreadRemoveTask task = new ThreadRemoveTask(act, syncORComplete);
        // The oid is the only execute argument.
        task.execute(oid);
    }

    //서버에서 해당 thread_oid를 가지고 쓰레드 정보와 해당 게시글의 댓글 목록을 가져옵니다.
    private BackendResult<ThreadItemResult> getThreadItemAndComments(String thread_oid,
                                                                     int page,
                                                                     int size) {
        BackendResult<ThreadItemResult> totalResult = new BackendResult<>();

        BackendResult<ThreadItem> threadItemBackendResult = Board.getThreadItem(thread_oid);
        if (!threadItemBackendResult.isOk()) {
            totalResult.setBackendError(threadItemBackendResult.getBackendError());
            return totalResult;
        }

        // The comment list is fetched only after the thread item succeeds. The error returned is
        // from whichever call failed first. Here 0 goes second and page and size follow.
        BackendResult<CommentListResult> commentListBackendResult = Board.getCommentList(thread_oid, 0, page, size);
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
        UploadCommentTask task = new UploadCommentTask(activity, tag_oid, sort, size, false, onSyncFinishListener);
        // Execute order is thread oid, then content.
        task.execute(thread_oid, content);
    }

    //댓글 작성 함수
    public void runUploadComment(android.app.Activity activity, String thread_oid,
                                 String content, String tag_oid,
                                 boolean isAnonymous,
                                 OnSyncWithDataFinishListener onSyncFinishListener) {
        //아무런 값이 없어서 첫페이지로
        UploadCommentTask task = new UploadCommentTask(activity, tag_oid, 0, 0, isAnonymous, onSyncFinishListener);
        task.execute(thread_oid, content);
    }

    //댓글 작성 함수 - 게시글 페이지용
    public void runUploadCommentWithDetail(android.app.Activity activity, String thread_oid,
                                           String content,
                                           OnSyncWithDataFinishListener onSyncFinishListener) {
        UploadCommentTask_Detail task = new UploadCommentTask_Detail(activity, onSyncFinishListener);
        task.execute(thread_oid, content);
    }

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
            this.progressDialog.setMessage(activity.getString(R.string.doing_sync));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            // The spinner cannot be cancelled, so the user waits until onPostExecute dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        //비동기 처리 부분
        @Override
        protected SyncResult doInBackground(String... strings) {
            // strings must hold the thread oid at index 0 and the comment oid at index 1.
            SyncResult syncResult = new SyncResult(-1);
            //thread_oid
            String thread_oid = strings[0];
            //comment_oid
            String comment_oid = strings[1];

            // The comment is deleted before the thread is reloaded. If the reload fails, the
            // result is a failure and item stays null, even though the deletion already happened.
            BackendResult<Void> backendResult = Board.deleteComment(comment_oid);
            if (!backendResult.isOk()) {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }

            //1페이지에 10개만 가져오기
            BackendResult<ThreadItemResult> backendResultThreadItemResult = getThreadItemAndComments(thread_oid, 1, 10);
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
            // If the activity is gone, the method returns before dismissing the dialog and before
            // calling the listener. Callers get no callback in that case.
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
            // The failure dialog is shown before the callback runs. The callback receives item,
            // which is null on any failure.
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
        // Execute order is thread oid, then comment oid. This matches the indexes read in
        // doInBackground.
        task.execute(thread_oid, comment_oid);
    }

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
            // strings must hold the thread oid at index 0 and the comment oid at index 1.
            SyncResult syncResult = new SyncResult(-1);
            //thread_oid
            String thread_oid = strings[0];
            //comment_oid
            String comment_oid = strings[1];

            // The delete happens first. A failed list reload afterwards still reports failure with
            // item null, although the comment is already gone.
            BackendResult<Void> backendResult = Board.deleteComment(comment_oid);
            if (!backendResult.isOk()) {
                syncResult.backendError = backendResult.getBackendError();
                return syncResult;
            }
            // The constructor's page argument is stored in sort and passed third, with 0 as the
            // second argument. CommentListTask passes its page second and its sort third.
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
                this.onSyncWithDataFinishListener.done(result, item);
            }
        }
    }

    //댓글 삭제 함수 - 목록 페이지용

    public void runRemoveCommentWithList(android.app.Activity activity, String thread_oid, String comment_oid, int page, OnSyncWithDataFinishListener onSyncWithDataFinishListener) {
        RemoveCommentTask_ListPage task = new RemoveCommentTask_ListPage(activity, page, onSyncWithDataFinishListener);
        // Execute order is thread oid, then comment oid. page travels through the constructor.
        task.execute(thread_oid, comment_oid);
    }

    //댓글 리스트 가져오기
    public class CommentListTask extends AsyncTask<Integer, Void, SyncResult> {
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
            // The single execute argument is the page. sort comes from the constructor.
            int page = integers[0];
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
        CommentListTask task = new CommentListTask(activity, thread_oid, sort, listener);
        // page is the execute argument and sort goes to the constructor.
        task.execute(page);
    }

    //댓글 편집하기
    public class EditCommentTask extends AsyncTask<String, Void, SyncResult> {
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
            // strings must hold the comment oid at index 0 and the new text at index 1.
            String old_comment_oid = strings[0];
            String new_comment = strings[1];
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

    public void runEditComment(android.app.Activity activity, String comment_oid, String new_comment, OnSyncFinishListener listener) {
        EditCommentTask task = new EditCommentTask(activity, listener);
        // Execute order is comment oid, then new text.
        task.execute(comment_oid, new_comment);
    }

    /**
     * This class is static, so it holds no reference to the manager. It reports through
     * OnThreadListener's onError or onComplete instead of a SyncResult callback.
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
                // The dialog is shown first and then its content is replaced by progress_circle on
                // a transparent window background. This happens only when isProgress is true.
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

            BackendResult<Tag[]> tagResult = Board.getMyTags();
            // A null or empty tag array is treated as failure even when the call itself succeeded.
            // In that case backendError may be null, and the -1 count alone makes the result not
            // OK.
            if (!(tagResult.isOk()) || tagResult.getData() == null || tagResult.getData().length <= 0) {
                result.backendError = tagResult.getBackendError();
                return result;
            }

            this.totalTags = tagResult.getData();
            // With no tag given, the first of the user's tags is used and start is reset to 0.
            // This overrides the start the caller passed in.
            if(myTag == null) {
                myTag = this.totalTags[0];
                start = 0;
            }

            BackendResult<ThreadListResult> retListResult = Board.getMyThreadList(myTag, start);

            if (retListResult.isOk() == false) {
                // A newly constructed BackendError is reported here, not the one from
                // getMyThreadList. Its code and message therefore do not come from the server
                // response.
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
            // The dialog exists only when isProgress is true, so this check keeps dismissal
            // matched to creation.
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
                    // The listener gets every tag and a one-element array holding the tag actually
                    // queried. That tag is the first tag when none was passed in.
                    listener.onComplete(totalTags, new Tag[]{myTag}, retThread);
                }
            }
        }
    }

    public void runGetMyThreadListTask(android.app.Activity activity, Tag tag, int start, GetThreadListTask.OnThreadListener listener) {
        // Without a progress flag, no spinner is shown.
        runGetMyThreadListTask(activity, tag, start, false, listener);
    }

    public void runGetMyThreadListTask(android.app.Activity activity, Tag tag, int start, boolean isProgress, GetThreadListTask.OnThreadListener listener) {
        new GetMyThreadListTask(activity, tag, isProgress, listener).execute(start);
    }

    public void runPatternSyncTaskForWeeklyStat(android.app.Activity activity, String babyId, long startMillis, long endMillis,
                                                OnWeeklyStatDoInBackground onDoBackground,
                                                OnSyncWithDataFinishListener onSyncFinishListener) {
        // Both timestamps are in milliseconds and are converted to seconds in doInBackground.
        new PatternSyncTaskForWeeklyStat(activity, babyId, onDoBackground, onSyncFinishListener)
                .execute(startMillis, endMillis);
    }

    //주간 통계 관련 클래스
    static class PatternSyncTaskForWeeklyStat extends
            AsyncTask<Long, String, SyncResult> {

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
            long millis1 = params[0];
            long millis2 = params[1];

            // The server takes seconds as doubles, so the milliseconds are divided by 1000 without
            // truncation. For example, 1500 ms becomes 1.5 and 1700000000123 ms becomes
            // 1700000000.123.
            double start_ts = millis1;
            start_ts /= 1000.;
            double end_ts = millis2;
            end_ts /= 1000.;

            SyncResult result = new SyncResult(-1);
            SimpleActivityRecordListParams params1 = new SimpleActivityRecordListParams(currentBabyId);
            // include_edge is set, and the range is given as start and end in seconds, together
            // with the compact type.
            params1.setInclude_edge(true);
            params1.setCompact_type("semi_compact_1");
            params1.setStart_dts(start_ts);
            params1.setEnd_dts(end_ts);
            BackendResult<ActivityRecordListResult> activityRecordListResult = Activity.getActivitySimpleList(params1);
            if (!activityRecordListResult.isOk()) {
                // This return leaves numSuccess at -1 with no backendError. The result is not OK,
                // and getErrorCode returns null for the failure dialog.
                return result;
            }

            // Zero counts as OK in isOK, so from here on the result is a success even when the
            // data is null or no data set is built.
            result.numSuccess = 0;
            ActivityRecordListResult data = activityRecordListResult.getData();
            if (data == null) {
                return result;
            }
            ActivityRecordResult[] activityDataSetList = data.getActivityRecordResults();

            if(onDoBackgorund != null){
                // This runs on the background thread, so makeWeeklyDataSet must not touch views.
                // If onDoBackgorund is null or the data is null, dataSetList stays null and the
                // listener receives null.
                dataSetList = onDoBackgorund.makeWeeklyDataSet(activityDataSetList);

            }
            return result;

        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // If the activity is gone, neither the dialog dismissal nor the listener call happens.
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

            // The message is built from the error code, which can be null when the list call
            // failed without a backendError.
            if (!result.isOK()) {
                ab.setMessage(Util.getStringFailedToSync(this.activity,
                        result.getErrorCode()));
                ab.show();
            }
            // The listener is called on success and on failure. On failure dataSetList is null.
            if (this.onSyncFinishListener != null) {
                this.onSyncFinishListener.done(result, dataSetList);
            }
        }
    }
}
