/*
 * Binds a comment input row to its send button. The constructor finds the text field and the
 * button inside the given layout and starts with send disabled. A text watcher then enables send
 * whenever the trimmed text is not empty, and it cuts text beyond the maximum length and shows a
 * toast near the top. The other methods read, clear or expose the text and set the row's
 * visibility and bottom margin.
 */
package obvetra.application.evvolin.ui.thread;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

/**
 * Drives a comment input row: the EditText R.id.etReply and the send button R.id.btSend inside
 * the given layout. Send is enabled only while there is text, and the text is cut at maxLength
 * with a toast.
 */
public class CommentWriteManager {
    private static final String TAG = "CommentWriteManager";

    private final Activity mActivity;
    private final View mLayout;
    private final EditText mEditText;
    private final View mSendButton;
    private final int mMaxLength;

    public CommentWriteManager(Activity activity, View layout, int maxLength, View.OnClickListener onSendClickListener) {
        mActivity = activity;
        mLayout = layout;
        mMaxLength = maxLength;

        mEditText = (EditText) layout.findViewById(R.id.etReply);
        mSendButton = layout.findViewById(R.id.btSend);
        mSendButton.setOnClickListener(onSendClickListener);
        // Starts disabled because the watcher only runs on a change, and the field starts empty.
        mSendButton.setEnabled(false);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace alone keeps send disabled: three spaces trim to length zero.
                mSendButton.setEnabled(s.toString().trim().length() > 0);

                if (s.length() > mMaxLength) {
                    // With a maximum of 10 and 12 characters pasted, the last two are deleted,
                    // leaving 10.
                    s.delete(mMaxLength, s.length());
                    // setText runs this watcher once more, but the length then equals the maximum,
                    // so the cut stops there; the cursor is then moved to the end of the text.
                    mEditText.setText(s);
                    mEditText.setSelection(s.length());

                    Util.showToastOnTop(mActivity,
                            mLayout.getContext().getString(R.string.thread_write_max, mMaxLength),
                            (int) Util.dpToPx(mLayout.getContext(), 60f), 0);
                }
            }
        });
    }

    /**
     * Bottom margin of the input row, in dp.
     */
    public void setMarginBottom(int marginDp) {
        ViewGroup.LayoutParams params = mLayout.getLayoutParams();
        // The margin is set only when the parent gives margin layout parameters; other layouts are
        // left as they are.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = (int) Util.dpToPx(mLayout.getContext(), marginDp);
            mLayout.setLayoutParams(params);
        }
    }

    public void setVisibility(boolean visible) {
        mLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public String getComment() {
        return mEditText.getText().toString();
    }

    public void clearComment() {
        mEditText.setText("");
    }

    public EditText getEditText() {
        return mEditText;
    }
}
