/*
 * Shows a modal dialog where the user picks one of four vaccination states (none, skip, alarm,
 * shot) for a VaccineListItem, optionally with a date and time and a memo, and hands the edited
 * item back through OnFinishListener. getDialog must run first: it inflates the layout, stores the
 * views and listeners, and calls updateUI; updateUI, updateTime and closeDialog read those stored
 * views. Each icon click writes the chosen status and the current memo into a cloned working item
 * and reruns updateUI, which reselects the icons, shows or hides the time row, and calls
 * updateTime to fill in a default date when none is set. The time row opens a date-time picker
 * whose result goes into mSetTimeMillis and the item. OK validates the choice, copies the time
 * into the shot or alarm field and notifies the listener.
 */
package obvetra.application.evvolin.dialog.vaccine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.DateTimePicker;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;
import obvetra.application.evvolin.ui.SettingLayout;
import obvetra.application.evvolin.ui.vaccine.VaccineIconView;

public class VaccineStatusChangeDialog {
    public static final String TAG = "vaccinedialog";

    private Activity mActivity;
    private Context mContext ;
    private Dialog mDialog;

    /**
     * Working copy edited by the dialog; the same object is passed to OnFinishListener when OK is
     * pressed.
     */
    private VaccineListItem mItem;

    private TextView mtvGroupName;
    private TextView mtvVaccineName;
    private TextView mtvType;
    private EditText metMemo;
    private SettingLayout msTime;

    /**
     * Holds the none, skip, alarm and shot icon views in that order; the one whose id equals
     * mCurrentVaccineIconId is drawn as selected.
     */
    private ArrayList<VaccineIconView> mVcList = new ArrayList<>();


    /**
     * View id of the selected icon, and the only input getSelectedVaccineStatus reads to turn the
     * selection back into a status string.
     */
    private int mCurrentVaccineIconId;
    /**
     * Time shown in the time row and written on OK; zero or less means nothing is chosen yet,
     * which makes updateTime compute a default.
     */
    private long mSetTimeMillis;
    /**
     * Base time for the default date, offset by the item's period start.
     */
    private long mBirthMillis;

    private long mLastClickTime = 0;

    InputMethodManager imm ;
    private boolean mIs24Format = false;

    public VaccineStatusChangeDialog(Activity activity) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        mIs24Format = Util.is24Format(mContext);
    }

    /**
     * Clones the item so edits stay off the caller's object until OK hands the copy back; if
     * cloning fails, the caller's object itself is edited.
     */
    public void setVaccineListItem(VaccineListItem item) {
        try {
            mItem = (VaccineListItem) item.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            mItem = item;
        }

        // Refreshes only while shown, because the views exist only after getDialog.
        if (mDialog != null &&
                mDialog.isShowing()) {
            updateUI();
        }
    }

    public void setBirthMillis(long birthMillis) {
        mBirthMillis = birthMillis;
    }

    public Dialog getDialog(VaccineListItem item, long birthMillis, final OnFinishListener finishListener) {
        setVaccineListItem(item);
        setBirthMillis(birthMillis);

        // Builds a new Dialog on each call and keeps it in mDialog, which closeDialog and the OK
        // handler use.
        mDialog = new Dialog(mActivity, R.style.customDialogTheme);

        mDialog.setContentView(R.layout.dialog_vaccine_status);
        // Touches outside the dialog do not close it; only Cancel, OK or the system back action
        // do.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mtvGroupName = (TextView) mDialog.findViewById(R.id.tvGroupName);
        mtvVaccineName = (TextView) mDialog.findViewById(R.id.tvVaccineName);
        mtvType = (TextView) mDialog.findViewById(R.id.tvType);
        mVcList.add((VaccineIconView) mDialog.findViewById(R.id.viNone));
        mVcList.add((VaccineIconView) mDialog.findViewById(R.id.viNot));
        mVcList.add((VaccineIconView) mDialog.findViewById(R.id.viAlarm));
        mVcList.add((VaccineIconView) mDialog.findViewById(R.id.viShot));
        for (VaccineIconView view : mVcList) {
            view.setOnClickListener(mOnClickListener);
        }

        msTime = (SettingLayout) mDialog.findViewById(R.id.sDate);
        msTime.setOnSettingClickListener(mSettingTimeClickListener);

        metMemo = (EditText) mDialog.findViewById(R.id.etMemo);

        Button btCancel = (Button) mDialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeDialog();
            }
        });

        Button btOk = (Button) mDialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status comes from the selected icon, not from mItem, so it reflects the last
                // click.
                mItem.setStatus(getSelectedVaccineStatus());

                if ("shot".equals(mItem.getStatus())) {
                    mItem.setShot_millis(mSetTimeMillis);
                    mItem.setAlarm_millis(0);
                } else if ("alarm".equals(mItem.getStatus())) {
                    // An alarm time that has already passed is refused with a toast, and the
                    // dialog stays open so the user can pick again.
                    if (System.currentTimeMillis() > mSetTimeMillis) {
                        Util.showToast(mActivity, mContext.getString(R.string.fail_alarm_time_before));
                        return;
                    }

                    // Shot and alarm times are exclusive: the field that does not match the status
                    // is zeroed, and both are zeroed for none or skip.
                    mItem.setShot_millis(0);
                    mItem.setAlarm_millis(mSetTimeMillis);
                } else {
                    mItem.setShot_millis(0);
                    mItem.setAlarm_millis(0);
                }

                // An empty memo is stored as null rather than as an empty string.
                if (!TextUtils.isEmpty(metMemo.getText())) {
                    mItem.setMemo(metMemo.getText().toString());
                } else {
                    mItem.setMemo(null);
                }

                // The dialog is dismissed before the listener runs; the listener still receives
                // the dialog object and the edited item.
                closeDialog();

                if (finishListener != null) {
                    finishListener.onFinished(mDialog, mItem);
                }
            }
        });

        updateUI();

        return mDialog;
    }

    /**
     * Copies mItem into the views, derives the selected icon from the status, and loads the
     * matching shot or alarm time. For none or skip, the row is hidden and mSetTimeMillis keeps
     * its previous value.
     */
    private void updateUI() {
        mtvGroupName.setText(mItem.getGroup_name());
        mtvVaccineName.setText(VaccineListItemHelper.getVaccineNameString(mContext, mItem.getVaccine_name(), mItem.getIndex(), mItem.getTotal_index()));
        mtvType.setText(VaccineListItemHelper.getTypeString(mContext, mItem.getType()));

        String memo = mItem.getMemo();
        String status = mItem.getStatus();

        // A null or empty memo leaves the field's current text untouched instead of clearing it.
        if (!TextUtils.isEmpty(memo)) {
            metMemo.setText(memo);
        }

        mCurrentVaccineIconId = getSelectedVaccineViewId(status);
        for (VaccineIconView view : mVcList) {
            if (mCurrentVaccineIconId == view.getId()) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }

        if ("shot".equals(status)) {
            msTime.setVisibility(View.VISIBLE);

            mSetTimeMillis = mItem.getShot_millis();
        } else if ("alarm".equals(status)) {
            msTime.setVisibility(View.VISIBLE);

            mSetTimeMillis = mItem.getAlarm_millis();
        } else {
            msTime.setVisibility(View.GONE);
        }

        updateTime();
    }

    /**
     * Fills the time row when it is visible. It computes a default date if none is set, formats
     * the time, and ticks the row when the item already holds a shot or alarm time.
     */
    public void updateTime() {
        if (msTime.getVisibility() == View.VISIBLE) {
            // The default is birth plus period_start in the unit getCalendarUnit maps
            // period_start_unit to, cut to the start of that day by getStartOfDay. For example,
            // period_start 60 in a unit mapped to days gives the start of day 60 after birth. If
            // period_start is 0 or the unit is empty, the birth day is used.
            if (mSetTimeMillis <= 0) {
                Calendar nowExpectedCal = Calendar.getInstance();
                nowExpectedCal.setTimeInMillis(mBirthMillis);
                if (mItem.getPeriod_start() > 0 && !TextUtils.isEmpty(mItem.getPeriod_start_unit())) {
                    nowExpectedCal.add(VaccineListItem.getCalendarUnit(mItem.getPeriod_start_unit()), mItem.getPeriod_start());
                }
                mSetTimeMillis = EvvoLinUtils.getStartOfDay(nowExpectedCal);

                // An alarm cannot default to the past, so a default date that has already passed
                // is replaced by the current time.
                if ("alarm".equals(mItem.getStatus())) {
                    long now = System.currentTimeMillis();
                    if (now > mSetTimeMillis) {
                        mSetTimeMillis = now;
                    }
                }
            }


            msTime.setSettingText(getDateString(mSetTimeMillis));

            // The tick depends on the item's stored times, not on mSetTimeMillis, so a computed
            // default stays unticked until a time is saved.
            if (mItem.getShot_millis() > 0 || mItem.getAlarm_millis() > 0) {
                msTime.setChecked(true);
            } else {
                msTime.setChecked(false);
            }
        } else {
            msTime.setSettingText("");
        }
    }


    /**
     * Does nothing once the activity is no longer alive; otherwise it hides the keyboard opened
     * for the memo and dismisses the dialog if it is showing.
     */
    public void closeDialog() {
        if (!Util.isActivityAlive(mActivity)) return ;

        imm.hideSoftInputFromWindow(metMemo.getWindowToken(), 0);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Inverse of getSelectedVaccineViewId. Any id other than the skip, alarm or shot icons maps to
     * "none".
     */
    public String getSelectedVaccineStatus() {
        switch (mCurrentVaccineIconId) {
            case R.id.viNot:
                return "skip";
            case R.id.viAlarm:
                return "alarm";
            case R.id.viShot:
                return "shot";
            default:
                return "none";
        }
    }

    /**
     * Unknown or null statuses select the none icon.
     */
    public int getSelectedVaccineViewId(String status) {
        if ("skip".equals(status)) {
            return R.id.viNot;
        } else if ("alarm".equals(status)) {
            return R.id.viAlarm;
        } else if ("shot".equals(status)) {
            return R.id.viShot;
        }
        return R.id.viNone;
    }

    /**
     * Shows only the date when millis equals EvvoLinUtils.getStartMillisFromDayMillis(millis),
     * otherwise the date and time, using the 24-hour flag read in the constructor.
     */
    public String getDateString(long millis) {
        long vaccineStartMillis = EvvoLinUtils.getStartMillisFromDayMillis(millis);
        if (vaccineStartMillis == millis) {
            return EvvoLinUtils.getVaccineDateString(millis);
        } else {
            return EvvoLinUtils.getVaccineDateAndTimeString(millis, mIs24Format);
        }
    }


    /**
     * Opens a date-time picker starting at originMillis. The title follows the item's status, and
     * any status other than shot or alarm gets an empty title.
     */
    private void showSetTimeDialog(long originMillis) {
        final DateTimePicker fDateTimePicker = new DateTimePicker(mActivity);
        fDateTimePicker.setTimeInMillis(originMillis);
        fDateTimePicker.initMode(5);
        fDateTimePicker.setIs24HourView(Util.is24Format(mContext));
        int p = (int) Util.dpToPx(mActivity, 8);
        fDateTimePicker.setPadding(p, p, p, p);
        new AlertDialog.Builder(mActivity)
                .setTitle("shot".equals(mItem.getStatus()) ? mContext.getString(R.string.vaccine_shot_dialog_title) :
                        ("alarm".equals(mItem.getStatus()) ? mContext.getString(R.string.vaccine_alarm_dialog_title) : ""))
                .setView(fDateTimePicker)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        fDateTimePicker.clearFocus();
                        long milis = fDateTimePicker.getTimeInMillis();

                        // The picked time is written both to mSetTimeMillis and to the item field
                        // matching the status.
                        mSetTimeMillis = milis;
                        if ("shot".equals(mItem.getStatus())) {
                            mItem.setShot_millis(mSetTimeMillis);
                        } else if ("alarm".equals(mItem.getStatus())) {
                            mItem.setAlarm_millis(mSetTimeMillis);
                        }

                        // Since mSetTimeMillis is now positive, updateTime keeps the picked value
                        // instead of recomputing a default, and it ticks the row.
                        updateTime();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Saves the memo text into mItem before updateUI, because updateUI rewrites the memo field
     * from mItem. The click also changes the status right away, so switching icons changes which
     * time updateUI loads.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mCurrentVaccineIconId = v.getId();
            mItem.setStatus(getSelectedVaccineStatus());
            if (!TextUtils.isEmpty(metMemo.getText())) {
                mItem.setMemo(metMemo.getText().toString());
            } else {
                mItem.setMemo(null);
            }
            updateUI();
        }
    };

    /**
     * Opens the picker at the currently shown time, which may be the computed default.
     */
    private SettingLayout.OnSettingClickListener mSettingTimeClickListener = new SettingLayout.OnSettingClickListener() {

        @Override
        public void onClick(View v) {
            showSetTimeDialog(mSetTimeMillis);
        }
    };

    /**
     * Called once OK passes validation and the dialog has been dismissed.
     */
    public interface OnFinishListener {
        void onFinished(Dialog dialog, VaccineListItem item);
    }
}
