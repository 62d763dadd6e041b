/*
 * Shows a read-only summary of one VaccineListItem: group, vaccine name, type, status text and
 * color, shot or alarm time, recommended period, memo and an unsynced marker. getDialog stores the
 * item, the birth time and the listener, inflates the layout, binds the views and calls updateUI.
 * setVaccineListItem reruns updateUI while the dialog is showing, so a caller can refresh it after
 * an edit. The edit button, the unsynced marker and the status text all report to
 * OnViewClickListener.onEdit with this dialog and the item, while the close view or a touch
 * outside dismisses it.
 */
package obvetra.application.evvolin.dialog.vaccine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;

public class VaccineStatusViewDialog {

    public static final String TAG = "vaccineStatusDialog";

    private Activity mActivity;
    private Context mCtx;
    private Dialog mDialog;
    /**
     * Held by reference without cloning, so changes to this object appear after the next updateUI.
     */
    private VaccineListItem mItem;
    private TextView mtvGroupName;
    private TextView mtvVaccineName;
    private TextView mtvType;
    private TextView mtvStatus;
    private TextView mtvShot;
    private TextView mtvRecommend;
    private TextView mtvMemo;

    /**
     * Shown only while the item is not synced; clicking it starts an edit like the edit button
     * does.
     */
    private ImageView mivDirty;

    /**
     * Used only to build the recommendation text.
     */
    private long mBirthMillis;

    private OnViewClickListener onItemClickListener;
    private boolean mIs24Format;

    public VaccineStatusViewDialog(Activity activity) {
        mActivity = activity;
        mCtx = mActivity.getApplicationContext();
        mIs24Format = Util.is24Format(mCtx);
    }

    /**
     * Refreshes only while the dialog is showing, because the views exist only after getDialog.
     */
    public void setVaccineListItem(VaccineListItem item) {
        mItem = item;

        if (mDialog != null &&
                mDialog.isShowing()) {
            updateUI();
        }
    }

    public void setBirthMillis(long birthMillis) {
        mBirthMillis = birthMillis;
    }

    public Dialog getDialog(VaccineListItem item, long birthMillis, OnViewClickListener listener) {

        setVaccineListItem(item);
        setBirthMillis(birthMillis);
        setOnViewClickListener(listener);

        mDialog = new Dialog(mActivity, R.style.customDialogTheme);

        mDialog.setContentView(R.layout.dialog_vaccine_status_view);
        // Unlike the change dialog, a touch outside closes this one.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mDialog.findViewById(R.id.close).setOnClickListener(mCloseClickListener);
        mDialog.findViewById(R.id.ibEdit).setOnClickListener(mEditClickListener);

        mivDirty = (ImageView) mDialog.findViewById(R.id.ivDirty);
        mivDirty.setOnClickListener(mEditClickListener);

        mtvGroupName = (TextView) mDialog.findViewById(R.id.tvGroupName);
        mtvVaccineName = (TextView) mDialog.findViewById(R.id.tvVaccineName);
        mtvType = (TextView) mDialog.findViewById(R.id.tvType);
        mtvStatus = (TextView) mDialog.findViewById(R.id.tvStatus);
        mtvStatus.setOnClickListener(mEditClickListener);
        mtvShot = (TextView) mDialog.findViewById(R.id.tvShot);

        mtvRecommend = (TextView) mDialog.findViewById(R.id.tvRecommend);
        mtvMemo = (TextView) mDialog.findViewById(R.id.tvMemo);

        updateUI();
        return mDialog;
    }

    public void updateUI() {
        mtvGroupName.setText(mItem.getGroup_name());
        mtvVaccineName.setText(VaccineListItemHelper.getVaccineNameString(mCtx, mItem.getVaccine_name(), mItem.getIndex(), mItem.getTotal_index()));
        mtvType.setText(VaccineListItemHelper.getTypeString(mCtx, mItem.getType()));
        mtvStatus.setText(VaccineListItemHelper.getStatusString(mCtx, mItem.getStatus(), mItem.getAlarm_millis()));
        mtvStatus.setTextColor(VaccineListItemHelper.getStatusColor(mCtx, mItem.getStatus()));

        // The shot line appears only for shot and alarm statuses; others hide it entirely.
        if (isVisibleShotInfo(mItem.getStatus())) {
            mtvShot.setVisibility(View.VISIBLE);
            mtvShot.setText(getShotTimeSpannedString(mCtx, mItem));
        } else {
            mtvShot.setVisibility(View.GONE);
        }

        mtvRecommend.setText(getRecommendString(mCtx, mBirthMillis, mItem));

        if (isVisibleMemo(mItem.getMemo())) {
            mtvMemo.setVisibility(View.VISIBLE);
            mtvMemo.setText(getMemoString(mCtx, mItem.getMemo()));
        } else {
            mtvMemo.setVisibility(View.GONE);
        }

        mivDirty.setVisibility(mItem.isSynced() ? View.GONE : View.VISIBLE);
    }


    /**
     * Skips dismissal once the activity is no longer alive.
     */
    public void closeDialog() {
        if (!Util.isActivityAlive(mActivity)) return ;

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private boolean isVisibleShotInfo(String status) {
        return "shot".equals(status) ||
                "alarm".equals(status);
    }

    private boolean isVisibleMemo(String memo) {
        return !TextUtils.isEmpty(memo);
    }

    /**
     * Builds HTML from a label and a bold colored time, then parses it with Html.fromHtml. A shot
     * time drops the clock part when it equals its start-of-day value, while an alarm always shows
     * date and time. A zero time leaves just the label and a space, and other statuses give an
     * empty result.
     */
    public Spanned getShotTimeSpannedString(Context ctx, VaccineListItem item) {
        String ret = "";
        if ("shot".equals(item.getStatus())) {
            if (item.getShot_millis() > 0) {
                long vaccineStartMillis = EvvoLinUtils.getStartMillisFromDayMillis(item.getShot_millis());
                String date = item.getShot_millis() == vaccineStartMillis ? EvvoLinUtils.getVaccineDateString(item.getShot_millis()) : EvvoLinUtils.getVaccineDateAndTimeString(item.getShot_millis(), mIs24Format);
                ret += "<b><font color=\"#3a549f\">" + date + "</font></b>";
            }
            // The label is prepended after the date markup is built, so it is present even when no
            // time is set.
            ret = ctx.getString(R.string.vaccine_shot) + " " + ret;
        } else if ("alarm".equals(item.getStatus())) {
            if (item.getAlarm_millis() > 0) {
                ret += "<b><font color=\"#f2b500\">" + EvvoLinUtils.getVaccineDateAndTimeString(item.getAlarm_millis(), mIs24Format)  + "</font></b>";
            }
            ret = ctx.getString(R.string.vaccine_alarm) + " " + ret;
        }
        return Html.fromHtml(ret);
    }

    public String getMemoString(Context ctx, String memo) {
        // A null memo yields the label followed by a space.
        return ctx.getString(R.string.vaccine_memo) + " " + (memo == null ? "" : memo);
    }

    /**
     * The duration text comes from VaccineListItemHelper, based on the birth time and the item.
     */
    public String getRecommendString(Context ctx, long baby_birth_millis, VaccineListItem item) {
        return ctx.getString(R.string.vaccine_recommend)
                + " " + VaccineListItemHelper.getRecommendDurationString(ctx, baby_birth_millis, item);
    }

    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDialog();
        }
    };

    /**
     * Does nothing when no listener is set; otherwise it passes this dialog so the caller can
     * close or refresh it.
     */
    private View.OnClickListener mEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                onItemClickListener.onEdit(VaccineStatusViewDialog.this, mItem);
            }
        }
    };

    public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
        onItemClickListener = onViewClickListener;
    }

    public interface OnViewClickListener {
        void onEdit(VaccineStatusViewDialog dialog, VaccineListItem item);
    }
}
