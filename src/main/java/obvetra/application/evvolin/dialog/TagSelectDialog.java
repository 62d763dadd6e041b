/*
 * Lets the user tick any number of thread tags in a full-screen custom dialog and hands the ticked
 * set back through a listener. Tags come from a ThreadTagProvider. Tapping a row toggles the tag
 * in the shared selectedTags list, and the adapter redraws each checkbox from that list. The
 * provider must be set before preselected ids are applied, because updateUI and setSelectedTagIds
 * both read it; Builder.build makes the calls in that order. Cancel, Done and the back key only
 * notify the listener, which must call dismiss() itself.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;

public class TagSelectDialog {
    private final Dialog mDialog;
    final Context mContext;
    private Button mCancelButton;
    private ListView mListView;
    private TagSelectAdapter mAdapter;
    private Activity activity;
    OnTagSelectChangedListener listener;
    private ThreadTagProvider provider;
    /**
     * Holds the current selection, which row taps and setSelectedTagIds both change. The same list
     * object goes to onDoneClickListener and is returned by getSelectedTags, so later taps change
     * what a caller already holds.
     */
    private List<Tag> selectedTags;

    public TagSelectDialog(Activity activity) {
        this.activity = activity;
        // The application context is used for the adapter, row inflation and strings; the Activity
        // is used only to create the Dialog window.
        this.mContext = activity.getApplicationContext();
        this.selectedTags = new ArrayList<>();

        Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_tag_select);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);

        View customDialogView = dialog.findViewById(R.id.dialog_layout);

        // initView can run here because cancelListener, okListener and mOnItemClickListener are
        // field initializers, which Java runs before the constructor body. If they were assigned
        // in the constructor after this call, null listeners would be registered.
        initView(customDialogView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Stretches the window to fill the screen both ways, centred, on top of the attributes the
        // theme already set.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height =WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Only the release of the back key triggers the cancel path, so one press notifies
                // the listener once rather than on both down and up. Returning true for every key
                // consumes them all, so the dialog never cancels itself on back.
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
        mAdapter = new TagSelectAdapter(mContext, R.layout.list_item_thread_tag);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mCancelButton = (Button)view.findViewById(R.id.btCancel_button);
        mCancelButton.setOnClickListener(cancelListener);
        Button okButton = (Button)view.findViewById(R.id.btOk_button);
        okButton.setOnClickListener(okListener);
    }

    /**
     * Reloads the rows from the provider and redraws them. Checkbox state is read from
     * selectedTags during binding, so this also shows any change in the selection. It fails with a
     * NullPointerException if no provider has been set.
     */
    public void updateUI() {
        mAdapter.setList(provider.getAvailableTags());

        mAdapter.notifyDataSetChanged();
    }

    public interface OnTagSelectChangedListener {
      void onCancelClickListener(final TagSelectDialog dialog, View view);
      void onDoneClickListener(final TagSelectDialog dialog, List<Tag> selectedTagList);
    }
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) listener.onCancelClickListener(TagSelectDialog.this, view);
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) listener.onDoneClickListener(TagSelectDialog.this, selectedTags);
        }
    };

    public TagSelectDialog setListener(OnTagSelectChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public TagSelectDialog setTagProvider(ThreadTagProvider provider) {
        this.provider = provider;
        updateUI();
        return this;
    }

    /**
     * Looks up each id in the provider and appends the matching tag, skipping ids the provider
     * returns null for. Tags are added to the existing selection rather than replacing it. The
     * provider must already be set and the list must not be null.
     */
    public TagSelectDialog setSelectedTagIds(List<String> selectedTagIds) {
        for(String tagId: selectedTagIds) {
            Tag tag = provider.getTag(tagId);
            if(tag != null) this.selectedTags.add(tag);
        }
        updateUI();

        return this;
    }

    public List<Tag> getSelectedTags() {
        return selectedTags;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() { mDialog.dismiss(); }

    class TagSelectAdapter extends ArrayAdapter<Tag> {
        public TagSelectAdapter(@NonNull Context context, @LayoutRes int resource) {
            super(context, resource);
        }

        /**
         * Clears the adapter and then adds every tag, so repeated calls replace the rows rather
         * than append to them.
         */
        public void setList(Tag[] list) {
            clear();
            super.addAll(list);
        }

        public TagSelectAdapter(@NonNull Context context, @NonNull int resource, @NonNull List<Tag> objects) {
            super(context, resource, objects);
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
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_thread_tag, parent, false);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder(convertView);

                // Bind the data efficiently with the holder.
                convertView.setTag(holder);

            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // If weren't re-ordering this you could rely on what you set last time
            holder.setValue(getItem(position), position);

            return convertView;
        }

        /**
         * Ids are row positions, so an id does not follow its tag if the list is reloaded in a
         * different order; hasStableIds reports false to match.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        public class ViewHolder {
            public CheckBox mCheckBox;
            public TextView mTag;
            public TextView mDesc;
            public int position;

            public ViewHolder(View convertView) {
                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                mTag = (TextView) convertView.findViewById(R.id.tag);
                mDesc = (TextView) convertView.findViewById(R.id.desc);
            }

            /**
             * Runs on every bind of a recycled row and sets the checkbox to checked or unchecked
             * explicitly, so a reused view never keeps the previous tag's tick. A null tag blanks
             * both texts but leaves the checkbox as it was.
             */
            public void setValue(Tag value, int position) {
                this.position = position;

                //checkbox's onCheckedChanged doesn't send event to this callback
                mCheckBox.setFocusable(false);
                // A non-clickable, non-focusable checkbox lets a tap anywhere on the row reach the
                // ListView's item click listener, which toggles the selection.
                mCheckBox.setClickable(false);

                if(value != null) {
                    mTag.setText(value.getName());
                    // An empty or null access description is replaced by the
                    // thread_select_tag_desc_all_user string. Either way the text is wrapped in
                    // parentheses.
                    if(TextUtils.isEmpty(value.getAcl_desc())) {
                        mDesc.setText("("+mContext.getString(R.string.thread_select_tag_desc_all_user)+")");
                    }
                    else {
                        mDesc.setText("("+value.getAcl_desc()+")");
                    }
                    if(selectedTags.contains(value)) {
                        mCheckBox.setChecked(true);
                    }
                    else {
                        mCheckBox.setChecked(false);
                    }
                }
                else {
                    mTag.setText("");
                    mDesc.setText("");
                }
            }
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int selPosition, long id) {
            // Toggles the tapped tag: if the tag is in the list, its first occurrence is removed;
            // otherwise it is appended, so the selection keeps tap order. The redraw then updates
            // the checkboxes.
            Tag tag = mAdapter.getItem(selPosition);

            if(selectedTags.contains(tag)) {
                selectedTags.remove(tag);
            } else {
                selectedTags.add(tag);
            }

            TagSelectDialog.this.mAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Collects the listener, provider and preselected ids, and creates a new TagSelectDialog on
     * each build(). show() keeps the last one built so that dismiss() and getDialog() can reach
     * it; getDialog() returns null until show() runs.
     */
    public static class Builder {
        private final Activity activity;
        private TagSelectDialog dialog;
        private OnTagSelectChangedListener listener;
        private ThreadTagProvider provider;
        private List<String> selectedTagIds;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public TagSelectDialog build() {
            // setTagProvider must come before setSelectedTagIds, which looks the ids up in the
            // provider. Both the provider and the id list must be set on the Builder first, or
            // these calls throw.
            TagSelectDialog dialog = new TagSelectDialog(activity)
                                        .setTagProvider(provider)
                                            .setSelectedTagIds(selectedTagIds)
                                            .setListener(listener);

            return dialog;
        }

        public void show() {
            dialog = build();
            dialog.show();
        }

        public void dismiss() {
            if(dialog != null) dialog.dismiss();
        }

        public Builder setListener(OnTagSelectChangedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTagProvider(ThreadTagProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder setSelectedTagList(List<String> selectedTagIds) {
            this.selectedTagIds = selectedTagIds;
            return this;
        }

        public TagSelectDialog getDialog() {
            return dialog;
        }
    }
}
