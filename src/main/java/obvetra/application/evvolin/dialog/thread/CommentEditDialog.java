/*
 * Shows a full-screen dialog for editing an existing thread comment. setItem loads the author
 * nickname and current text. The text field enables send only when it is non-empty and trims input
 * to the configured maximum. Send submits the new text through ActivityRecordSyncManager. A
 * successful sync shows a toast, reports the thread and comment ids to the finish listener and
 * dismisses; any other result leaves the dialog open. Callers chain caller() and setItem() before
 * sending, because the send path reads both the calling Activity and the comment item.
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
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;

public class CommentEditDialog extends Dialog {

    /**
     * Debounce window: a send press within 1000 ms of the last accepted press is ignored.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000;
    private long mLastClickTime = 0;

    private Toolbar toolbar;
    private TextView tvNick;
    private EditText etReply;
    private Button btSend;
    private int maxCommentLength;

    private Activity caller;
    private CommentItem commentItem;
    private InputMethodManager imm;

    private OnSendFinishListener finishListener;

    public CommentEditDialog(@NonNull Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(R.layout.thread_edit_comment_fragment);

        // The Fullscreen theme hides the status bar; this clears that flag afterwards, so the bar
        // stays visible while the rest of the theme still applies.
        KeepStatusBar();

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        maxCommentLength = context.getResources().getInteger(R.integer.max_thread_comment_length);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(context.getString(R.string.comment_edit));
        toolbar.setNavigationIcon(R.drawable.ic_cancel_white_2);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                dismiss();
            }
        });

        tvNick = findViewById(R.id.tvNick);

        etReply = findViewById(R.id.etReply);
        // The watcher uses btSend, which is assigned further below. This works because no text
        // change happens until setItem runs after construction.
        etReply.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {

                //check if any thing in edit
                btSend.setEnabled(s.length() > 0);

                //limit input edit
                if(s.length() > maxCommentLength) {

                    // Example with a limit of 300: pasting up to 310 characters deletes positions
                    // 300 to 310. setText then fires this watcher again, but at 300 characters
                    // this branch is skipped, so it does not loop. The selection call puts the
                    // cursor back at the end of the trimmed text.
                    s.delete(maxCommentLength, s.length());
                    etReply.setText(s);
                    etReply.setSelection(s.length());

                    showMaxLengthToast(maxCommentLength);
                }
            }
        });

        btSend = findViewById(R.id.btSend);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: after a press accepted at 5000 ms elapsed, a press at 5600 is dropped
                // (600 < 1000). One at 6100 is accepted and becomes the new reference.
                if ((SystemClock.elapsedRealtime() - mLastClickTime) < NOT_TOUCH_TIME_MILLI){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                runEditComment();
            }
        });

        //default no thing in edit, mean disable send button
        btSend.setEnabled(false);

        //show keyboard after 500 ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Focus is requested first, because showSoftInput is given etReply as the view to
                // type into.
                etReply.requestFocus();
                imm.showSoftInput(etReply, 0);
            }
        }, 500);
    }

    /**
     * Only the FLAG_FULLSCREEN bit is cleared; every other window flag keeps its value.
     */
    private void KeepStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
    }

    /**
     * Loading the content fires the text watcher, which enables send when the comment is non-empty
     * and trims it if it exceeds the limit.
     */
    public CommentEditDialog setItem(CommentItem item) {
        commentItem = item;
        refreshUI(item);
        return this;
    }

    public CommentEditDialog setFinishListener(OnSendFinishListener listener) {
        finishListener = listener;
        return this;
    }

    public CommentEditDialog caller(Activity caller) {
        this.caller = caller;
        return this;
    }

    private void hideSoftInput() {
        imm.hideSoftInputFromWindow(etReply.getWindowToken(), 0);
    }

    private void showMaxLengthToast(int maxLength) {
        // The toast is anchored on the caller Activity and gets a 60 dp value converted to pixels,
        // plus 0, as its position arguments.
        Util.showToastOnTop(caller, getContext().getString(R.string.thread_write_max, maxLength), (int) Util.dpToPx(getContext(), 60f), 0);
    }

    private void refreshUI(CommentItem item) {
        tvNick.setText(item.getNickname());
        etReply.setText(item.getContent());
        etReply.setSelection(etReply.length());
    }

    /**
     * Sends the current field text, even if unchanged, for the stored comment id; the outcome
     * arrives in onSynFinishListener.
     */
    private void runEditComment() {
        hideSoftInput();

        ActivityRecordSyncManager.getInstance().runEditComment(caller,
                commentItem.get_id(),
                etReply.getText().toString(),
                onSynFinishListener);
    }

    private ActivityRecordSyncManager.OnSyncFinishListener onSynFinishListener = new ActivityRecordSyncManager.OnSyncFinishListener() {
        @Override
        public void done(ActivityRecordSyncManager.SyncResult result) {
            // Only success is handled. On failure nothing is shown here, and the dialog stays open
            // so the user can send again once the debounce window passes.
            if(result.isOK()) {
                Util.showToast(caller, getContext().getString(R.string.thread_comment_edit_completed));

                if(finishListener != null) {
                    finishListener.onFinished(commentItem.getThread_oid(), commentItem.get_id());
                }

                dismiss();
            }
        }
    };

    public interface OnSendFinishListener {
        void onFinished(String thread_oid, String comment_Id);
    }
}
