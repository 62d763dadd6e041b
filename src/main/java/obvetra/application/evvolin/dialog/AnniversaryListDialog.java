/*
 * Shows a full-screen list of anniversary milestones for one baby, each marked as passed, due
 * today or still ahead. The constructor builds the dialog window and finds its views, but the list
 * stays empty until setBabyId runs. setBabyId looks up the baby's birth time, works out the baby's
 * current day count and creates the adapter. The adapter asks AnniversaryHelper for the items and
 * compares each item's day number with that shared count to pick the label and colours. Builder
 * collects an activity and a baby id and runs these two steps in order.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.anniversary.AnniversaryHelper;
import obvetra.application.evvolin.data.anniversary.AnniversaryItem;
import obvetra.application.evvolin.model.BabyListItem;

public class AnniversaryListDialog {
    /**
     * Bound to the back button in initView; it closes the whole dialog.
     */
    View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    /**
     * Application context, used for animations, string and colour lookups and the
     * AnniversaryHelper, so none of these hold the activity.
     */
    final Context mContext;
    private ListView mListView;
    private AnniversaryListAdapter mAdapter;
    private final Dialog mDialog;
    private Calendar mBirthCalendar;
    private Activity mActivity;
    private String mBabyId;
    /**
     * The baby's day count as of now, after SettingsUtil adjusts it; each row's remaining-days
     * figure is measured against it.
     */
    private int mCurrentDays;

    public AnniversaryListDialog(Activity activity) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mBirthCalendar = Calendar.getInstance();

        Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_anniversary_list);

        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        initView(dialog.findViewById(R.id.dialog_layout));

        // Copying the current attributes first keeps the theme's other window settings; only size
        // and gravity are then overridden to fill the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;

        dialog.getWindow().setAttributes(lp);
        mDialog = dialog;
    }

    private void initView(View view) {
        ImageButton btBack = (ImageButton) view.findViewById(R.id.btBack);
        btBack.setOnClickListener(mCloseListener);

        mListView = (ListView) view.findViewById(R.id.listView);
    }

    /**
     * A new adapter is built on each call, so the list is recomputed from the current birth time
     * and clock rather than updated in place.
     */
    private void updateUI() {
        mAdapter = new AnniversaryListAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * The view is set to GONE only once the bottom_down animation ends, so it stays visible while
     * it slides out.
     */
    public void slideDown(final View view) {
        Animation animDown = AnimationUtils.loadAnimation(mContext, R.anim.bottom_down);
        animDown.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation anim) {
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationEnd(Animation anim) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animDown);
    }

    /**
     * Unlike slideDown, the view is made visible at once, so the bottom_up animation plays on a
     * shown view.
     */
    public void slideUp(View view){
        Animation animUp = AnimationUtils.loadAnimation(mContext, R.anim.bottom_up);
        view.startAnimation(animUp);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Must run before show, since it is the only step that fills the list. The birth time comes
     * from the BabyListManager entry for this id. The day count is the number of days from birth
     * to now, passed through SettingsUtil.getGrowthDay. updateUI then builds the adapter that
     * reads both values.
     */
    public AnniversaryListDialog setBabyId(String babyId) {
        mBabyId = babyId;
        BabyListItem babyListItem = BabyListManager.getInstance().getBabyListItem(mBabyId);
        mBirthCalendar.setTimeInMillis(babyListItem.getBabyProfileResult().getBirthMillisInCurrentTimezone());

        mCurrentDays = (int) EvvoLinUtils.getDaysBetween(mBirthCalendar.getTimeInMillis(), System.currentTimeMillis());
        mCurrentDays = SettingsUtil.getInstance().getGrowthDay(mCurrentDays);

        updateUI();
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Each show call builds and shows a fresh dialog, while build alone stores nothing. dismiss
     * and getDialog act only on the dialog from the latest show, and getDialog returns null before
     * any show.
     */
    public static class Builder {
        private final Activity activity;
        private String babyId;
        private AnniversaryListDialog dialog;

        public Builder(final Activity activity) {
            this.activity = activity;
        }

        public AnniversaryListDialog build() {
            // babyId is whatever setBabyId last stored on the builder, so that call must come
            // before build or show.
            final AnniversaryListDialog anniversaryListDialog = new AnniversaryListDialog(activity).setBabyId(babyId);
            return anniversaryListDialog;
        }

        public void show() {
            dialog = build();
            dialog.show();
        }

        public void dismiss() {
            if(dialog != null) {
                dialog.dismiss();
            }
        }

        public Builder setBabyId(String babyId) {
            this.babyId = babyId;
            return this;
        }

        public AnniversaryListDialog getDialog() {
            return dialog;
        }

    }


    /**
     * Rows are built once in the constructor from AnniversaryHelper, keyed by the birth time and
     * the current clock. getCount and getItem fall back to zero and null when that list is null.
     */
    class AnniversaryListAdapter extends BaseAdapter {
        private AnniversaryHelper helper;
        private ArrayList<AnniversaryItem> anniversaryList;

        boolean isParent;
        public AnniversaryListAdapter() {
            helper = AnniversaryHelper.getInstance(mContext, mBirthCalendar.getTimeInMillis());
            anniversaryList = helper.makeList(System.currentTimeMillis());
        }

        @Override
        public int getCount() {
            return anniversaryList == null ? 0 : anniversaryList.size();
        }

        @Override
        public Object getItem(int position) {
            return anniversaryList == null ? null : anniversaryList.get(position);
        }

        public void clear() {
            if(anniversaryList != null) {
                anniversaryList.clear();
            }
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final Context context = parent.getContext();
            AnniversaryItem anniversaryItem = anniversaryList.get(position);

            // Rows are inflated once and their three text views cached in a ViewHolder tag, so
            // recycled rows skip the lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.list_item_anniversary, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.tvDays = (TextView) v.findViewById(R.id.tvDays);
                viewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
                viewHolder.tvRemains = (TextView) v.findViewById(R.id.tvRemains);

                v.setTag(viewHolder);

                convertView = v;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            updateView(viewHolder, anniversaryItem);

            return convertView;
        }

        /**
         * leftDays is the item's day number minus the current day count. For an item at day 100
         * and mCurrentDays 97 it is 3, giving the remaining text with 3. At mCurrentDays 103 it is
         * -3, giving the passed text with 3, and at 100 the row shows today. A null item leaves
         * the row as it was.
         */
        private void updateView(ViewHolder viewHolder, AnniversaryItem anniversaryItem) {
            if (anniversaryItem != null) {
                viewHolder.tvDays.setText(anniversaryItem.title);
                viewHolder.tvDate.setText(anniversaryItem.date);

                int leftDays= anniversaryItem.days - mCurrentDays;
                // Every branch sets all three colours, because a recycled row keeps the colours of
                // the item it showed before.
                if (leftDays < 0) {
                    viewHolder.tvRemains.setText(mContext.getString(R.string.n_day_passed, -leftDays));
                    viewHolder.tvRemains.setTextColor(ContextCompat.getColor(mContext, R.color.textLightGrey));
                    viewHolder.tvDays.setTextColor(ContextCompat.getColor(mContext, R.color.textLightGrey));
                    viewHolder.tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.textLightGrey));
                } else if (leftDays == 0) {
                    viewHolder.tvRemains.setText(mContext.getString(R.string.today));
                    viewHolder.tvRemains.setTextColor(ContextCompat.getColor(mContext, R.color.primaryBlue));
                    viewHolder.tvDays.setTextColor(ContextCompat.getColor(mContext, R.color.textBlack));
                    viewHolder.tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.textBlack));
                } else {
                    viewHolder.tvRemains.setText(mContext.getString(R.string.n_day_remained, leftDays));
                    viewHolder.tvRemains.setTextColor(ContextCompat.getColor(mContext, R.color.primaryBlue));
                    viewHolder.tvDays.setTextColor(ContextCompat.getColor(mContext, R.color.textBlack));
                    viewHolder.tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.textBlack));
                }

            }
        }

        class ViewHolder {
            public TextView tvDays;
            public TextView tvDate;
            public TextView tvRemains;
        }
    }
}
