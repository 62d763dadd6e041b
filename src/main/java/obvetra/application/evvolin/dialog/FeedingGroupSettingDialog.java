/*
 * Shows a modal dialog where the user ticks one or more feeding types and, while breastfeeding is
 * ticked, types an amount; on OK it checks the amount and hands the type keys and amount to a
 * listener. The constructor builds the window, wires the check boxes and buttons in initView,
 * applies the default types and amount, then runs refreshUI. Every check-box change runs refreshUI
 * again, so the amount row and the OK button follow the ticks. OK and Cancel never dismiss the
 * dialog themselves; the listener decides and can call closeDialog.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;

public class FeedingGroupSettingDialog {

    public final static String TAG = "feedingDialog";
    private Dialog mDialog;
    CheckBox mRbFomula;
    CheckBox mRbWeaning;
    CheckBox mRbPumped;
    CheckBox mRbBreastfeeding;
    private EditText mEtBreastMl;
    private TextView mTvVolumeUnit;
    private Button mOkButton;
    private Button mCancelButton;
    private OnFeedingSettingListener mListener;
    private Context mContext;
    private Activity mActivity;

    /**
     * Amount from the last OK tap; it is replaced by mOldBreastMl whenever breastfeeding is not
     * ticked.
     */
    private float mBreastMlPerMinutes;
    /**
     * Default amount from the constructor, passed on unchanged when breastfeeding is not ticked.
     */
    private float mOldBreastMl;
    /**
     * Inclusive upper bound: an amount equal to it passes.
     */
    private float mMaxAmount;

    private ViewGroup mBreastOptionsLayout;
    /**
     * Elapsed-realtime of the last accepted OK tap; starting at 0 lets the first tap through once
     * the device has been up over a second.
     */
    private long mLastClickTime = 0;

    View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onCancelClickListener(FeedingGroupSettingDialog.this, v);
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //防止重複觸發
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                Log.w(TAG, "skip because of rapid duplicated click");
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();


            List<String> types = getSelectedType();
            // With no type ticked refreshUI has already disabled the button, so this return only
            // guards any other call path.
            if (types.size() <= 0)
                return;

            boolean error = false;

            // 要求填入有效的母奶量
            try {
                // The amount is parsed whatever types are ticked but only checked while
                // breastfeeding is ticked.
                mBreastMlPerMinutes = Float.parseFloat(mEtBreastMl.getText().toString().replace(',', '.'));

            } catch (NumberFormatException e) {
                // Using -1 makes empty or unparsable text fail the <= 0 check below.
                mBreastMlPerMinutes = -1;
                e.printStackTrace();
            }

            // With a maximum of 300: unticked ignores the text and keeps the old amount; "0" or
            // "abc" shows the amount toast; "350" shows the maximum toast with 300 formatted;
            // "120" passes.
            if (!mRbBreastfeeding.isChecked()) {
                mBreastMlPerMinutes = mOldBreastMl;
            } else if (mBreastMlPerMinutes <= 0) {
                error = true;

                Util.showToast(mActivity, mContext.getString(R.string.fail_toast_breastfeeding_amount), Toast.LENGTH_SHORT);

            } else if (mBreastMlPerMinutes > mMaxAmount) {
                error = true;
                Util.showToast(mActivity, mContext.getString(R.string.fail_toast_max_breastfeeding_amount, getAmountString(mMaxAmount)), Toast.LENGTH_SHORT);
            }

            if (error) {
                // Posted so focus and selection run after the current click has finished;
                // selecting all text lets the next typing replace the bad value, then the keyboard
                // is opened.
                mEtBreastMl.post(new Runnable() {

                    @Override
                    public void run() {

                        mEtBreastMl.setFocusableInTouchMode(true);
                        mEtBreastMl.requestFocus();
                        mEtBreastMl.setSelection(0, mEtBreastMl.getText().length());

                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mEtBreastMl, 0);
                    }
                });

                return;
            }

            // The list comes from getSelectedType, and the dialog stays open.
            if (mListener != null)
                mListener.onDoneClickListener(FeedingGroupSettingDialog.this, types, mBreastMlPerMinutes);
        }
    };

    CompoundButton.OnCheckedChangeListener onFeedingCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            refreshUI();
        }
    };

    public FeedingGroupSettingDialog(Activity activity, String[] defaultTypes, float defaultBreastMlPerMinutes, float hintBreastMl, float maxAmount) {

        mActivity = activity;
        // The application context is used only for strings and the unit lookup; the activity is
        // kept for toasts, the input method and the alive check.
        mContext = activity.getApplicationContext();
        mOldBreastMl = defaultBreastMlPerMinutes;
        mBreastMlPerMinutes = mOldBreastMl;
        mMaxAmount = maxAmount;


        Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_feeding_setting);

        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);

        dialog.setCancelable(true);

        View v = dialog.findViewById(R.id.dialog_layout);

        // initView must run first because the setters below use its views; each setChecked in
        // setSelectedType fires refreshUI, and the explicit refreshUI covers the case of no
        // default types.
        initView(v);
        setSelectedType(defaultTypes);
        setBreastfeedingMinutes(mBreastMlPerMinutes, hintBreastMl, UnitUtils.getVolumeUnit(mContext));
        refreshUI();

        // Copies the current window attributes and overrides only size and gravity: full width,
        // height fitting the content, centred.
        android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        mDialog = dialog;
    }

    /**
     * Show the Type Setting dialog.
     */
    public void show() {
        mDialog.show();
    }

    public void setListener(OnFeedingSettingListener listener) {
        mListener = listener;
    }

    private void initView(View v) {

        mRbFomula = (CheckBox) v.findViewById(R.id.rbFomula);
        mRbWeaning = (CheckBox) v.findViewById(R.id.rbWeaning);
        mRbPumped = (CheckBox) v.findViewById(R.id.rbPumped);
        mRbBreastfeeding = (CheckBox) v.findViewById(R.id.rbBreastfeeding);

        mRbFomula.setOnCheckedChangeListener(onFeedingCheckedListener);
        mRbWeaning.setOnCheckedChangeListener(onFeedingCheckedListener);
        mRbPumped.setOnCheckedChangeListener(onFeedingCheckedListener);
        mRbBreastfeeding.setOnCheckedChangeListener(onFeedingCheckedListener);

        mBreastOptionsLayout = (ViewGroup) v.findViewById(R.id.lyBreastOptions);
        mEtBreastMl = (EditText) v.findViewById(R.id.etBreastfeedingInputed);
        mTvVolumeUnit = (TextView) v.findViewById(R.id.tvVolumeUnit);

        mOkButton = (Button) v.findViewById(R.id.btOk_button);
        mOkButton.setOnClickListener(okListener);

        mCancelButton = (Button) v.findViewById(R.id.btCancel_button);
        mCancelButton.setOnClickListener(cancelListener);
    }

    /**
     * The amount row is visible only while breastfeeding is ticked; OK is enabled when at least
     * one of the four boxes is ticked.
     */
    public void refreshUI() {
        // breast N ml/minutes
        if (mRbBreastfeeding.isChecked()) {
            mBreastOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            mBreastOptionsLayout.setVisibility(View.GONE);
        }

        if (!mRbBreastfeeding.isChecked() &&
                !mRbFomula.isChecked() &&
                !mRbWeaning.isChecked() &&
                !mRbPumped.isChecked()) {
            mOkButton.setEnabled(false);
        } else {
            mOkButton.setEnabled(true);
        }
    }

    /**
     * Keys come in a fixed order (breast_feeding, dried_milk, weaning, pumped_milk) whatever order
     * the boxes were ticked in.
     */
    public List<String> getSelectedType() {
        List<String> selList = new ArrayList<>();

        if (mRbBreastfeeding.isChecked())
            selList.add("breast_feeding");

        if (mRbFomula.isChecked())
            selList.add("dried_milk");

        if (mRbWeaning.isChecked())
            selList.add("weaning");

        if (mRbPumped.isChecked())
            selList.add("pumped_milk");

        return selList;
    }

    /**
     * Only ticks boxes, never unticks; unknown keys are ignored and duplicates are harmless.
     */
    private void setSelectedType(String[] selectedTypes) {

        if (selectedTypes == null) return;
        if (selectedTypes.length <= 0) return;

        for (String type : selectedTypes) {
            if ("breast_feeding".equals(type))
                mRbBreastfeeding.setChecked(true);
            else if ("dried_milk".equals(type))
                mRbFomula.setChecked(true);
            else if ("weaning".equals(type))
                mRbWeaning.setChecked(true);
            else if ("pumped_milk".equals(type))
                mRbPumped.setChecked(true);
        }
    }

    /**
     * Set to edit text box
     *
     * @param min       the value of Breast Feeding Minutes
     * @param hintValue hint
     * @param unit      volume unit
     */
    private void setBreastfeedingMinutes(float min, float hintValue, String unit) {
        // The text shows the current amount and the hint shows hintValue, both formatted by
        // getAmountString.
        mEtBreastMl.setText(getAmountString(min));
        mEtBreastMl.setHint(getAmountString(hintValue));
        mTvVolumeUnit.setText(unit);
    }

    private void setBreastfeedingMinutes(float min) {
        SettingsUtil settings = SettingsUtil.getInstance();
        settings.getStandardVolumeUnitUsed();

        mEtBreastMl.setText(getAmountString(min));
    }

    /**
     * Picks one of two format resources depending on the shared standard-volume-unit setting.
     */
    private String getAmountString(float mAmount) {

        String unitString = null;
        if (SettingsUtil.getInstance().getStandardVolumeUnitUsed()) {
            unitString = mContext.getString(R.string.format_float_value_d_point_1, mAmount);
        } else {
            unitString = mContext.getString(R.string.format_float_value_d_point_2, mAmount);
        }

        return unitString;
    }

    public void closeDialog() {

        // Does nothing when Util.isActivityAlive reports the activity gone, and dismisses only a
        // showing dialog.
        if (!Util.isActivityAlive(mActivity))
            return;

        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    // Dialog 按鈕事件
    public interface OnFeedingSettingListener {
        /**
         * breastMlPerMinutes is the default amount when breastfeeding was not ticked, otherwise a
         * value in (0, maxAmount].
         */
        abstract void onDoneClickListener(FeedingGroupSettingDialog dialog, List<String> types, float breastMlPerMinutes);

        abstract void onCancelClickListener(FeedingGroupSettingDialog dialog, View view);
    }
}
