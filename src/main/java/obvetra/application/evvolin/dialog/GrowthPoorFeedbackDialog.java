/*
 * Shows a non-cancelable dialog asking why the growth data looks poor, with a radio group of
 * reasons and a free-text opinion field. Choosing a reason sets rateId, changes the field's hint
 * and enables the rate button. Both buttons hide the keyboard and then only call the click
 * listeners set by the caller. The caller reads getRateId and getOpinionString and must dismiss
 * the dialog itself.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.Feedback;

public class GrowthPoorFeedbackDialog {
    private final Dialog mDialog;
    final Context mContext;
    private Activity activity;

    RadioGroup mRadioGroup;
    EditText etEtc;
    InputMethodManager imm;
    ImageButton btCancel;
    Button btRate;

    View.OnClickListener mRateListener, mCancelListener;
    /**
     * Feedback type of the chosen reason; it stays 0 until a radio button is checked.
     */
    int rateId;

    public GrowthPoorFeedbackDialog(Activity activity) {
        this.activity = activity;
        mContext = activity.getApplicationContext();
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);


        final Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_growth_poor_feedback);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setGravity(Gravity.CENTER);

        mRadioGroup = dialog.findViewById(R.id.feedbackGroup);
        mRadioGroup.setOnCheckedChangeListener(mFeedCheckedChangeListener);
        etEtc = dialog.findViewById(R.id.etcOpinion);
        // Closes the keyboard whenever the opinion field loses focus.
        etEtc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( !hasFocus ) {
                    imm.hideSoftInputFromWindow(etEtc.getWindowToken(), 0);
                }
            }
        });
        btCancel = dialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imm.hideSoftInputFromWindow(etEtc.getWindowToken(), 0);
                // With no listener set, the button only hides the keyboard and the dialog stays
                // open.
                if (mCancelListener != null ) { mCancelListener.onClick(view); }
            }
        });

        btRate = dialog.findViewById(R.id.btRate);
        btRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imm.hideSoftInputFromWindow(etEtc.getWindowToken(), 0);
                if (mRateListener != null) { mRateListener.onClick(view); }
            }
        });
        // The button stays disabled until the first selection, so a rate click always comes after
        // rateId has been set.
        btRate.setEnabled(false);

        mRadioGroup.requestFocus();
        mDialog = dialog;
    }


    public void setRateClickListener(View.OnClickListener listener) {
        mRateListener = listener;
    }
    public void setCancelClickLIstener(View.OnClickListener listener) {
        mCancelListener = listener;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public Dialog getDialog() { return mDialog; }


    /**
     * Maps the checked button to a feedback type and a hint; any id other than the two known
     * buttons, including -1 when the group is cleared, counts as the other-reason type.
     */
    private RadioGroup.OnCheckedChangeListener mFeedCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

            String hintText;
            switch (checkedId) {
            case R.id.feedView:
                rateId = Feedback.FEEDBACK_TYPE_GROWTH_POOR_VIEW;
                hintText = mContext.getString(R.string.group_feedback_opinion_poor_view_hint);
                break;
            case R.id.feedData:
                rateId = Feedback.FEEDBACK_TYPE_GROWTH_POOR_DATA;
                hintText = mContext.getString(R.string.group_feedback_opinion_poor_data_hint);
                break;
            default:
                rateId = Feedback.FEEDBACK_TYPE_GROWTH_POOR_ETC;
                hintText = mContext.getString(R.string.group_feedback_opinion_etc_hint);
                break;
            }
            // The hint changes only when the string is non-empty; otherwise the previous hint
            // remains.
            if (!TextUtils.isEmpty(hintText)) {
                etEtc.setHint(hintText);
            }
            btRate.setEnabled(true);
        }
    };

    /**
     * Returns the last selected type, which is meaningful once btRate has been enabled.
     */
    public int getRateId() { return rateId; }

    /**
     * Returns the typed opinion, which may be empty.
     */
    public String getOpinionString() {
        return etEtc.getText().toString();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

}
