/*
 * Runs an edit screen for a single quick note, built from an optional existing note, an initial
 * "view on main" flag and an optional listener. The constructor keeps the incoming note as the
 * baseline and works on a second object built from it, fills the editor, and wires every button.
 * The live character count turns red once the text exceeds the configured limit. Save uploads
 * through the shared sync manager and closes on success. Sync reloads the note from the backend.
 * Back, the back button and the close confirmation all go through closeWithCheck, which asks
 * before discarding text that differs from the baseline. The mIsSync flag is set while a sync is
 * in flight and blocks delete, save and close until it clears.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.QuickNoteRecordSyncManager;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteParams;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;

@SuppressWarnings("ALL")
public class QuickNoteDialog extends Dialog {

    // Activity.
    private Context mContext;
    private Activity mCaller;

    // Backend.
    private QuickNoteRecordSyncManager mQuickNoteManager;

    // Listener.
    private OnDialogListener mListener;

    // 상태.
    private final boolean mIsCreat;
    /**
     * True only while runSync's request is outstanding; runSync clears it when the callback
     * arrives.
     */
    private boolean mIsSync;

    // 표시 관련.
    private final int mFullLength;
    /**
     * Count colours are resolved once in the constructor; afterTextChanged picks between them on
     * each edit.
     */
    private int mCountcolorOver;
    private int mCountColorNormal;
    /**
     * Current on/off state of the main-screen toggle, flipped by btViewOnMain and pushed to the
     * sync manager on each flip and on save.
     */
    private boolean mViewOnMainQuickNote;

    // UI.
    private ImageButton btViewOnMain;
    private EditText et;
    private TextView tvCount;

    // Memo data.
    private QuickNoteResult mOriginQuickNote;
    /**
     * Working object built from mOriginQuickNote, or an empty QuickNoteResult for a new note; save
     * reads only its id, and runSync rebuilds both from the fetched memo.
     */
    private QuickNoteResult mQuickNote;

    private InputMethodManager mImm;

    public QuickNoteDialog(Activity caller, QuickNoteResult qnr, boolean viewOnMain, QuickNoteDialog.OnDialogListener listener) {
        // The no-title full-screen theme plus the transparent window background let the layout
        // draw its own chrome, and ADJUST_RESIZE shrinks the window so the editor stays above the
        // soft keyboard.
        super(caller, android.R.style.Theme_Black_NoTitleBar);

        // Main dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The content view must be set before any findViewById call below, or those lookups have
        // nothing to search.
        setContentView(R.layout.layout_edit_quick_note);

        this.mQuickNoteManager = QuickNoteRecordSyncManager.getInstance();
        this.mImm = (InputMethodManager) caller.getSystemService(Context.INPUT_METHOD_SERVICE);

        this.mCaller = caller;
        this.mContext = mCaller.getApplicationContext();
        this.mListener = listener;

        mOriginQuickNote = qnr;
        // A null note means a new note, and the working copy then starts empty.
        mIsCreat = mOriginQuickNote == null;
        mQuickNote = (mOriginQuickNote != null) ? (new QuickNoteResult(mOriginQuickNote)) : (new QuickNoteResult());

        mViewOnMainQuickNote = viewOnMain;
        mIsSync = false;

        mFullLength = mCaller.getResources().getInteger(R.integer.quick_note_text_max_length);
        mCountColorNormal = ContextCompat.getColor(mCaller, R.color.textLightGrey);
        mCountcolorOver = ContextCompat.getColor(mCaller, R.color.md_red_300);

        et = (EditText)findViewById(R.id.etNote);
        tvCount = (TextView)findViewById(R.id.tvCount);
        btViewOnMain = (ImageButton)findViewById(R.id.btViewOnMain);

        ((TextView)findViewById(R.id.tvCountFull)).setText("/" + mFullLength);

        // Runs only after et and tvCount are looked up, because it writes into both.
        updateUI();
        updateUIViewOnMain();

        ((ImageButton)findViewById(R.id.btBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithCheck();
            }
        });

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count is taken from the whole editor text, not from s. Example: with a limit
                // of 500, 500 characters stays grey and 501 turns red. Over-length text is still
                // accepted here; only save rejects it.
                int count = et.getText().length();
                tvCount.setText(String.format("%d", count));

                if (count <= mFullLength)
                    tvCount.setTextColor(mCountColorNormal);
                else
                    tvCount.setTextColor(mCountcolorOver);
            }
        });

        btViewOnMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is flipped, announced by toast, redrawn, stored in the sync manager,
                // and then reported to the listener, in that order.
                mViewOnMainQuickNote = !mViewOnMainQuickNote;

                if (mViewOnMainQuickNote) {
                    Util.showToast(mCaller, mContext.getString(R.string.quick_note_view_on_main));
                } else {
                    Util.showToast(mCaller, mContext.getString(R.string.quick_note_view_off_main));
                }

                updateUIViewOnMain();
                saveUIViewOnMain();

                if (mListener != null) {
                    mListener.onViewOnMainChanged(QuickNoteDialog.this, mViewOnMainQuickNote);
                }
            }
        });

        ((ImageButton)findViewById(R.id.btSync)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the guard inside runSync, so a tap during an
                // ongoing sync still dismisses it.
                hideSoftInput();
                runSync();
            }
        });

        ((Button)findViewById(R.id.btDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete is ignored while syncing, and an already empty editor skips the
                // confirmation altogether.
                if (mIsSync)
                    return;

                if (TextUtils.isEmpty(et.getText()))
                    return;

                final Dialog dialog = new Dialog(mCaller, R.style.customDialogThemeWithBackgroundTransparent);

                dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
                TextView mTitle = (TextView)dialog.findViewById(R.id.dialog_title);
                TextView mMessage = (TextView)dialog.findViewById(R.id.dialog_msg);
                mMessage.setVisibility(View.GONE);

                mTitle.setText(mContext.getString(R.string.warning_all_delete_quick_note));
                TextView dButton = (TextView)dialog.findViewById(R.id.btCancel_button);
                dButton.setText(R.string.cancel);
                dButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                TextView oButton = (TextView)dialog.findViewById(R.id.btOk_button);
                oButton.setText(R.string.confirm);
                oButton.setTextColor(ContextCompat.getColor(mContext, R.color.text_clickable_primaryblue));
                oButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the editor only empties the text and fires the watcher to reset
                        // the count; nothing is saved until the user presses save.
                        et.setText("");
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        ((Button)findViewById(R.id.btSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mIsSync)
                    return;

                hideSoftInput();

                // The toggle state is stored before the length check, so it persists even when the
                // save is rejected for length.
                mQuickNoteManager.setViewOnMainQuickNote(mViewOnMainQuickNote);

                if (et.getText().length() > mFullLength) {
                    Util.showToast(mCaller, mContext.getString(R.string.warning_over_full_length, mFullLength));
                    return;
                }

                // Unchanged text skips the upload: the listener gets the untouched original note,
                // and the dialog closes.
                if (!isChanged()) {

                    if (mListener != null) {
                        mListener.onSave(QuickNoteDialog.this, mOriginQuickNote, mViewOnMainQuickNote);
                    }

                    QuickNoteDialog.this.dismiss();
                    return;
                }

                QuickNoteParams params = new QuickNoteParams();

                // Only the id is taken from the working copy. The content always comes from the
                // editor.
                if (mQuickNote != null)
                    params.set_id(mQuickNote.get_id());

                params.setContent(et.getText().toString());

                mQuickNoteManager.runUploadQuickNote(mCaller,
                        params,
                        new QuickNoteRecordSyncManager.OnQuickNoteFinishListener() {
                    @Override
                    public void done(QuickNoteRecordSyncManager.SyncResult result, QuickNoteResult memo) {

                        // On a failed result or a null memo the dialog simply stays open with the
                        // user's text in place; only success reports the returned memo and closes.
                        if (result.isOK() && memo != null) {

                            Util.showToast(mCaller, mContext.getString(R.string.save_done), Toast.LENGTH_SHORT);

                            if (mListener != null)
                                mListener.onSave(QuickNoteDialog.this, memo, mViewOnMainQuickNote);

                            QuickNoteDialog.this.dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * A note with no id or an empty id shows the default tip text in place of content. Otherwise a
     * null content shows as empty. The cursor is then moved to the end of the text.
     */
    private void updateUI() {

        if (mOriginQuickNote == null || TextUtils.isEmpty(mOriginQuickNote.get_id())) {
            et.setText(mContext.getString(R.string.tr_quickNote_defaultTipText));
        } else {
            et.setText((mOriginQuickNote.getContent() == null)? ("") : (mOriginQuickNote.getContent()));
        }

        int count = et.getText().length();
        tvCount.setText(String.format("%d", count));
        et.setSelection(et.length());
    }

    private void updateUIViewOnMain() {
        btViewOnMain.setImageResource(mViewOnMainQuickNote?
                (R.drawable.ic_visibility_black_24) : (R.drawable.ic_visibility_off_black_24));
    }

    private void saveUIViewOnMain() {
        mQuickNoteManager.setViewOnMainQuickNote(mViewOnMainQuickNote);
    }

    /**
     * Once the keyboard is hidden, nothing happens during a sync. With edits present, a
     * confirmation dialog appears whose close button dismisses both dialogs. Without edits the
     * dialog closes at once. Both close paths report the original note, not the edited text.
     */
    private void closeWithCheck() {
        hideSoftInput();

        if (mIsSync)
            return;

        if (isChanged()) {
            final Dialog dialog = new Dialog(mCaller, R.style.customDialogThemeWithBackgroundTransparent);

            dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
            final TextView mTitle = (TextView)dialog.findViewById(R.id.dialog_title);
            final TextView mMessage = (TextView)dialog.findViewById(R.id.dialog_msg);

            mTitle.setText(mContext.getString(R.string.warning_not_saved_before_close_title));
            mMessage.setText(mContext.getString(R.string.warning_not_saved_before_close_message));

            TextView dButton = (TextView)dialog.findViewById(R.id.btCancel_button);
            dButton.setText(R.string.cancel);
            dButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            TextView oButton = (TextView)dialog.findViewById(R.id.btOk_button);
            oButton.setText(R.string.close);
            oButton.setTextColor(mContext.getResources().getColor(R.color.text_clickable_primaryblue));
            oButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (mListener != null)
                        mListener.onClose(QuickNoteDialog.this, mOriginQuickNote);
                    QuickNoteDialog.this.dismiss();
                }
            });

            dialog.show();
        } else {
            if (mListener != null)
                mListener.onClose(QuickNoteDialog.this, mOriginQuickNote);
            QuickNoteDialog.this.dismiss();
        }
    }

    /**
     * Compares the editor text against the original note's content, treating a missing note or a
     * null content as "". Example: original "abc" and editor "abc " counts as changed.
     */
    private boolean isChanged() {
        String originalText = "";

        if (mOriginQuickNote != null)
            originalText = (mOriginQuickNote.getContent() != null)? mOriginQuickNote.getContent() : "";

        String modifiedText = et.getText().toString();

        return originalText.equals(modifiedText) == false;
    }

    private void hideSoftInput() {
        mImm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * Routes the hardware back key through the same unsaved-changes check as the back button.
     */
    @Override
    public void onBackPressed() {
        closeWithCheck();
    }

    /**
     * The flag is set before the request starts, so repeated taps cannot start a second fetch.
     */
    private void runSync() {
        if (mIsSync)
            return;

        mIsSync = true;

        mQuickNoteManager.runGetQuickNote(mCaller,
                new QuickNoteRecordSyncManager.OnQuickNoteFinishListener() {
            @Override
            public void done(QuickNoteRecordSyncManager.SyncResult result, QuickNoteResult memo) {
                mIsSync = false;

                // A non-null memo replaces both the baseline and the working copy and reloads the
                // editor, which overwrites any unsaved edits. A null memo changes nothing beyond
                // clearing the flag.
                if (memo != null) {
                    mOriginQuickNote = new QuickNoteResult(memo);
                    mQuickNote = new QuickNoteResult(memo);
                    updateUI();

                    if (mListener != null) {
                        // The listener receives its own QuickNoteResult built from the new
                        // baseline, rather than the baseline object itself.
                        QuickNoteResult dialogResultMemo = new QuickNoteResult(mOriginQuickNote);
                        mListener.onSync(QuickNoteDialog.this, dialogResultMemo);
                    }
                }
            }
        });
    }

    /**
     * Collects the constructor arguments; by default there is no original note, so the dialog
     * edits a new note, and the toggle starts off.
     */
    public static class Builder {

        private Activity activity;
        private QuickNoteDialog.OnDialogListener listener;

        private boolean isViewOnMain;
        private QuickNoteResult originalQuickNote;

        public Builder(Activity activity) {
            this.activity = activity;
            originalQuickNote = null;
            isViewOnMain = false;
        }

        public QuickNoteDialog.Builder setOriginQuickNote(QuickNoteResult qnr) {
            this.originalQuickNote = qnr;
            return this;
        }

        public QuickNoteDialog.Builder setIsViewOnMain(boolean isViewOnMain) {
            this.isViewOnMain = isViewOnMain;
            return this;
        }

        public QuickNoteDialog.Builder setListener(QuickNoteDialog.OnDialogListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call builds and shows a new dialog. It returns the builder, so callers get no
         * handle to the dialog.
         */
        public QuickNoteDialog.Builder show() {
            QuickNoteDialog dialog = new QuickNoteDialog(activity, originalQuickNote, isViewOnMain, listener);
            dialog.show();
            return this;
        }
    }

    /**
     * Callbacks fire on sync success, on each toggle flip, on save (the uploaded memo, or the
     * original when nothing changed), and on close (always the original note).
     */
    public interface OnDialogListener {

        void onSync(QuickNoteDialog dialog, QuickNoteResult memo);
        void onViewOnMainChanged(QuickNoteDialog dialog, boolean viewOnMain);
        void onSave(QuickNoteDialog dialog, QuickNoteResult memo, boolean viewOnMain);
        void onClose(QuickNoteDialog dialog, QuickNoteResult memo);
    }
}
