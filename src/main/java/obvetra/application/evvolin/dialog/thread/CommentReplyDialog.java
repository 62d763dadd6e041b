/*
 * Shows a dialog for replying to a comment: a list of target comments above a write area managed
 * by CommentWriteManager. setParentItem supplies the list and wraps it in a ThreadCommentAdapter.
 * The first adapter item is treated as the parent; its thread oid and id are used both for
 * uploading the reply and for reporting success to the finish listener. Sending is debounced,
 * hides the keyboard and goes through ActivityRecordSyncManager; success shows a toast, notifies
 * the listener and dismisses. Callers chain caller() and setParentItem() before the user can send,
 * since the upload reads both.
 */
package obvetra.application.evvolin.dialog.thread;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.data.thread.ThreadCommentAdapter;
import obvetra.application.evvolin.ui.thread.CommentWriteManager;

public class CommentReplyDialog extends Dialog {

    /**
     * Debounce window: a send press within 1000 ms of the last accepted press is ignored.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000;
    private long mLastClickTime = 0;

    private Toolbar toolbar;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;

    private int maxCommentLength;
    private ThreadCommentAdapter mThreadAdapter;

    private Activity caller;
    private List<CommentItem> targetCommentList;
    private InputMethodManager imm;
    private CommentWriteManager mWriteManager;

    private OnSendFinishListener finishListener;

    public CommentReplyDialog(@NonNull Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ADJUST_RESIZE shrinks the window when the keyboard opens, which is what the layout
        // listener on the list detects.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setContentView(R.layout.thread_write_comment_reply_fragment);

        // Clears only the FLAG_FULLSCREEN bit from the window attributes, so the status bar stays
        // visible.
        KeepStatusBar();

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        maxCommentLength = context.getResources().getInteger(R.integer.max_thread_comment_length);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(context.getString(R.string.thread_write_reply_title));
        toolbar.setNavigationIcon(R.drawable.ic_cancel_white_2);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                dismiss();
            }
        });

        mSwipeLayout = findViewById(R.id.contentView);
        // Disabled so the pull-to-refresh gesture has no effect in this dialog.
        mSwipeLayout.setEnabled(false);

        View layoutComment = findViewById(R.id.layoutComment);
        // The context is cast to Activity, so this dialog must be created with an Activity
        // context. The click handler passed here is the send action for the write area.
        mWriteManager = new CommentWriteManager((Activity) context, layoutComment, maxCommentLength,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Example: after a send accepted at 8000 ms elapsed, a tap at 8400 is
                        // dropped, and one at 9000 is accepted.
                        if ((SystemClock.elapsedRealtime() - mLastClickTime) < NOT_TOUCH_TIME_MILLI) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        runUploadComment();
                    }
                });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_comment);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(caller));

        if(targetCommentList != null && targetCommentList.size() > 0) {
            mThreadAdapter = new ThreadCommentAdapter(targetCommentList);
            mRecyclerView.setAdapter(mThreadAdapter);
        }

        //listener for comment
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                // A smaller bottom means the list shrank, as when the resized window makes room
                // for the keyboard. For example, bottom going from 1800 to 1100 px schedules a
                // scroll to the last item after 200 ms, so the newest comment stays in view;
                // growing or unchanged layouts do nothing.
                if (bottom < oldBottom) {
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.smoothScrollToPosition(
                                    mRecyclerView.getAdapter().getItemCount() - 1);
                        }
                    }, 200);
                }
            }
        });

        //show keyboard after 500 ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Focus goes to the write manager's EditText first, because showSoftInput is given
                // that view as its target.
                mWriteManager.getEditText().requestFocus();
                imm.showSoftInput(mWriteManager.getEditText(), 0);
            }
        }, 500);
    }

    private void KeepStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
    }

    /**
     * A new adapter is built on every call. It is attached only when the RecyclerView exists,
     * which is the case once the constructor has run, and refreshUI then notifies it.
     */
    public CommentReplyDialog setParentItem(List<CommentItem> items) {
        targetCommentList = items;

        mThreadAdapter = new ThreadCommentAdapter(targetCommentList);

        if(mRecyclerView != null)
            mRecyclerView.setAdapter(mThreadAdapter);

        refreshUI();

        return this;
    }

    public CommentReplyDialog setFinishListener(OnSendFinishListener listener) {
        finishListener = listener;
        return this;
    }

    public CommentReplyDialog caller(Activity caller) {
        this.caller = caller;
        return this;
    }

    private void hideSoftInput() {
        imm.hideSoftInputFromWindow(mWriteManager.getEditText().getWindowToken(), 0);
    }

    private void refreshUI() {
        mThreadAdapter.notifyDataSetChanged();
    }

    private void runUploadComment() {
        hideSoftInput();

        // Index 0 is the parent comment; the reply is uploaded under its thread oid and id, and
        // the flag true is passed on to runUploadComment. When getItem returns null, nothing is
        // sent.
        CommentItem topCommentItem = mThreadAdapter.getItem(0);

        if(topCommentItem != null) {
            ActivityRecordSyncManager.getInstance().runUploadComment(caller,
                    topCommentItem.getThread_oid(),
                    topCommentItem.get_id(),
                    mWriteManager.getComment(),
                    true,
                    onSynFinishListener);
        }
    }

    private ActivityRecordSyncManager.OnSyncWithDataFinishListener onSynFinishListener = new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
        @Override
        public void done(ActivityRecordSyncManager.SyncResult result, Object data) {
            // The listener gets the same top item's ids, read again from the adapter; the returned
            // data object is not used. Any non-OK result leaves the dialog open.
            if(result.isOK()) {
                Util.showToast(caller, getContext().getString(R.string.thread_upload_completed));

                if(finishListener != null) {

                    CommentItem topCommentItem = mThreadAdapter.getItem(0);

                    finishListener.onFinished(topCommentItem.getThread_oid(), topCommentItem.get_id());
                }

                dismiss();
            }
        }
    };

    public interface OnSendFinishListener {
        void onFinished(String thread_oid, String comment_Id);
    }
}
