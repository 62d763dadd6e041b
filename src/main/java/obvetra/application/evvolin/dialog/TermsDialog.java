/*
 * Presents a list of terms entries in a full-screen dialog, with an agree checkbox and OK and
 * Cancel buttons, and the system cannot cancel it. Each entry is either an HTML-rendered link line
 * or a title with a message, and the Builder adds them in order. OK stays disabled until the
 * checkbox is ticked. OK, Cancel and the back key only call setOk or setDenial on the listener,
 * which must dismiss the dialog itself.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class TermsDialog {
    private final Dialog mDialog;
    final Context mContext;
    private Button mCancelButton;
    private Button mOkButton;
    private ListView mListView;
    private TermsListAdapter mAdapter;
    private Activity activity;
    private CheckBox mAgreeBox;

    OnTermsButtonClickListener listener;
    ArrayList<TermsItem> termsList;

    public TermsDialog(Activity activity, ArrayList<TermsItem> termsList, OnTermsButtonClickListener listener) {
        this.activity = activity;
        this.mContext = activity.getApplicationContext();

        Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_terms);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog is not cancelable and the key listener below consumes every key, so it stays
        // up until the listener calls dismiss().
        dialog.setCancelable(false);

        View customDialogView = dialog.findViewById(R.id.dialog_layout);

        // The terms list and the listener must be stored before initView, which passes termsList
        // to the adapter and wires up the buttons.
        setTerms(termsList);
        setListener(listener);

        // cancelListener and okListener already exist at this point, because Java runs field
        // initializers before the constructor body.
        initView(customDialogView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height =WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Releasing the back key counts as pressing Cancel and reports one denial per
                // press.
                if(i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    cancelListener.onClick(mCancelButton);
                }
                return true;
            }
        });

        mDialog = dialog;
    }

    private void initView(View view) {
        mListView = (ListView)view.findViewById(R.id.listView);
        mAdapter = new TermsListAdapter(mContext, R.layout.list_item_terms, termsList);
        mListView.setAdapter(mAdapter);

        mAgreeBox  = (CheckBox)view.findViewById(R.id.cbAgree);
        mAgreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                TermsDialog.this.updateUI();
            }
        });

        mCancelButton = (Button)view.findViewById(R.id.btCancel_button);
        mCancelButton.setOnClickListener(cancelListener);
        mOkButton = (Button)view.findViewById(R.id.btOk_button);
        mOkButton.setOnClickListener(okListener);

        // Sets OK's enabled state from the checkbox's initial state before the dialog is first
        // shown.
        updateUI();
    }

    /**
     * One row of the terms list. A link item has only a title, rendered as HTML; a message item
     * has a title and an optional message. The private constructor limits creation to code inside
     * TermsDialog, such as the Builder.
     */
    static class TermsItem {
        private TermsItem() {}
        public TermsItem linkType(String text) {
            this.title = text;
            this.isLinkType = true;
            return this;
        }
        public TermsItem messageType(String title, String message) {
            this.title = title;
            this.message = message;
            this.isLinkType = false;
            return this;
        }
        boolean isLinkType=false;
        String title;
        String message;
    }

    public interface OnTermsButtonClickListener {
        void setOk(final TermsDialog dialog);
        void setDenial(final TermsDialog dialog);
    }

    /**
     * Called on every change to the agree box: OK is enabled exactly while the box is checked, and
     * the list is redrawn.
     */
    public void updateUI() {
        mAdapter.notifyDataSetChanged();
        mOkButton.setEnabled(mAgreeBox.isChecked());
    }

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) listener.setDenial(TermsDialog.this);
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) listener.setOk(TermsDialog.this);
        }
    };

    /**
     * Only stores the list. Once the constructor has run, the adapter already exists and this call
     * does not update it.
     */
    public TermsDialog setTerms(ArrayList<TermsItem> termsList) {
        this.termsList = termsList;
        return this;
    }

    public TermsDialog setListener(OnTermsButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() { mDialog.dismiss(); }

    class TermsListAdapter extends ArrayAdapter<TermsItem> {

        public TermsListAdapter(@NonNull Context context, @LayoutRes int resource, ArrayList<TermsItem> list) {
            super(context, resource, list);
        }

        public void setList(List<TermsItem> list) {
            clear();
            super.addAll(list);
        }

        @NonNull
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_terms, parent, false);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder(convertView);

                // Bind the data efficiently with the holder.
                convertView.setTag(holder);

            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // If weren't re-ordering this you could rely on what you set last time
            holder.setValue(getItem(position));

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        public class ViewHolder {
            public TextView mTerms;
            public TextView mMessages;

            public ViewHolder(View convertView) {
                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                mTerms = (TextView) convertView.findViewById(R.id.terms);
                mMessages = (TextView) convertView.findViewById(R.id.messages);
            }

            /**
             * Link titles go through Util.setTextViewHTML with the Activity; other titles are set
             * as plain text. A null or empty message hides the message view with GONE so it takes
             * no space, and a later item with a message sets it back to VISIBLE. Both steps matter
             * because rows are recycled.
             */
            public void setValue(TermsItem value) {
                if(value.isLinkType) {
                    Util.setTextViewHTML(activity, mTerms, value.title);
                } else {
                    mTerms.setText(value.title);
                }

                if(!TextUtils.isEmpty(value.message)) {
                    mMessages.setVisibility(View.VISIBLE);
                    mMessages.setText(value.message);
                } else {
                    mMessages.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Collects items in a list that build() passes to a new TermsDialog, so addLink and addMessage
     * calls must come before build() or show(). show() stores the built dialog for dismiss() and
     * getDialog(); getDialog() returns null before show().
     */
    public static class Builder {
        private final Activity activity;
        private TermsDialog dialog;
        private OnTermsButtonClickListener listener;
        ArrayList<TermsDialog.TermsItem> list;

        public Builder(Activity activity) {
            this.activity = activity;
            this.list = new ArrayList<>();
        }

        public TermsDialog build() {
            TermsDialog dialog = new TermsDialog(activity, list, listener);
            return dialog;
        }

        public void show() {
            dialog = build();
            dialog.show();
        }

        public void dismiss() {
            if(dialog != null) dialog.dismiss();
        }

        public Builder setListener(OnTermsButtonClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Adds a link item. Its message stays null, so its row shows no message line.
         */
        public Builder addLink(String text) {
            list.add(new TermsDialog.TermsItem().linkType(text));
            return this;
        }

        public Builder addMessage(String title, String message) {
            list.add(new TermsDialog.TermsItem().messageType(title, message));
            return this;
        }

        public TermsDialog getDialog() {
            return dialog;
        }
    }
}
