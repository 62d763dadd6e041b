/*
 * Offers a choice among three sharing scopes (all, partial, none) in a list with radio buttons and
 * reports the chosen index to a listener when OK is pressed. The adapter lists titles in the same
 * order as the SCOPE_ constants, so a list position equals the constant value. setDefault and
 * setListener configure the object, then getDialog builds a fresh Dialog that the caller shows.
 * Tapping a row only updates currentIndex and redraws the radios. Cancel closes without a
 * callback.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class SharedScopeDialog{

	public static final String TAG = "SharedScopeDialog";
	
	public static final int SCOPE_ALL = 0;
	public static final int SCOPE_PARTIAL = 1;
	public static final int SCOPE_NONE = 2;
	
	private Activity mActivity;
    private Context mContext;

	private Dialog mDialog;
    private ScopeListAdapter mAdapter;

    private long mLastClickTime = 0;
	
	/**
	 * Selected scope, shared with the adapter. Each row's radio is checked only when its position
	 * equals this value. Example: with SCOPE_PARTIAL (1), only the second row is checked.
	 */
	private int currentIndex = SCOPE_NONE;

	public interface OnSelectScopeListener{
		public void onSelectScope(int currentIndex);
	}

	private OnSelectScopeListener mListener;
	
	public SharedScopeDialog(Activity activity){
		this.mActivity = activity;
        this.mContext = activity.getApplicationContext();
        this.mAdapter = new ScopeListAdapter();
	}
	
	/**
	 * The value is not range-checked; with a value outside 0..2 no row shows as checked.
	 */
	public SharedScopeDialog setDefault(int currentIndex){
        this.currentIndex = currentIndex;
		return this;
	}
	
	public SharedScopeDialog setListener(SharedScopeDialog.OnSelectScopeListener listener){
		this.mListener = listener;
		return this;
	}
	
	/**
	 * Each call creates a new Dialog and replaces mDialog, so closeDialog only acts on the most
	 * recent one. The caller is responsible for showing it.
	 */
	public Dialog getDialog(){
		mDialog = new Dialog(mActivity, R.style.ActivityDialog);
		mDialog.setContentView(R.layout.dialog_shared_scope);
		mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView mListView = (ListView) mDialog.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                currentIndex = index;
                // Redraws every row so the radio moves to the tapped position.
                mAdapter.notifyDataSetChanged();
            }
        });
        mListView.setAdapter(mAdapter);
		mDialog.findViewById(R.id.btCancel).setOnClickListener(
                new View.OnClickListener() {
				    @Override
                    public void onClick(View v) {
                        closeDialog();
				    }
			    }
        );
		mDialog.findViewById(R.id.btOk).setOnClickListener(
                new View.OnClickListener() {
				    @Override
                    public void onClick(View v) {
                        // Reports the index as it stands at OK time, which is the default if no
                        // row was tapped.
                        mListener.onSelectScope(currentIndex);
                        closeDialog();
				    }
			    }
        );

		return mDialog;
	}

    public void closeDialog() {

        // If the activity is no longer alive, nothing is dismissed, and the dialog is left
        // untouched.
        if (!Util.isActivityAlive(mActivity)) {
            return;
        }

        // dismiss dialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * The titles and descriptions are two parallel arrays indexed by list position, in SCOPE_ALL,
     * SCOPE_PARTIAL, SCOPE_NONE order. Both must keep the same length and order.
     */
    public class ScopeListAdapter extends BaseAdapter {
        private String[] titles;
        private String[] descs;

        public ScopeListAdapter() {
            titles = new String[]{
                    mContext.getString(R.string.shared_full),
                    mContext.getString(R.string.shared_partial),
                    mContext.getString(R.string.shared_none)
            };

            descs = new String[]{
                    mContext.getString(R.string.shared_full_subscription),
                    mContext.getString(R.string.shared_partial_subscription),
                    mContext.getString(R.string.shared_none_subscription)
            };
        }
        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row keeps its ViewHolder in the view tag, and only new rows are inflated.
         * setValue then rebinds text and radio state for the current position.
         */
        @Override
        public View getView(int index, View v, ViewGroup parent) {

            Context ctx = parent.getContext();
            ViewHolder holder;

            // convert view.
            if (v == null) {
                holder = new ViewHolder();

                View view = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.item_shared_scope, parent, false);

                holder.setView(view);
                view.setTag(holder);
                v = view;
            } else {
                holder = (ViewHolder)v.getTag();
            }

            holder.setValue(index);

            return v;
        }

        public class ViewHolder {

            TextView title;
            TextView desc;
            RadioButton rb;

            public void setView(View view) {

                title = (TextView)view.findViewById(R.id.title);
                desc = (TextView)view.findViewById(R.id.desc);
                rb = (RadioButton)view.findViewById(R.id.radio);
            }

            public void setValue(int index) {

                title.setText(titles[index]);
                desc.setText(descs[index]);
                rb.setChecked(index == currentIndex);
            }
        }
    }
}
