/*
 * Wraps a non-cancelable feedback dialog with three reason choices and a free-text opinion field.
 * The send button starts disabled and is enabled by the first radio selection, which also records
 * the matching Reason. The back and send buttons only hide the keyboard and forward the click to
 * listeners set by the caller. The caller must call dismiss() itself and then read the reason and
 * opinion through the getters.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.IdRes;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import obvetra.application.evvolin.R;

public class ReportFeedbackDialog {

    public enum Reason {
        UNCOMFORTABLE("Uncomfortable"),
        ADS("Ads"),
        ETC("Etc")
        ;

        /**
         * Fixed string tag returned by getKey(), separate from the enum name.
         */
        private String key;

        Reason(String key) {
            this.key = key;
        }

        public final String getKey() {
            return key;
        }
    }

    private final Dialog mDialog;
    private EditText etEtc;
    private Button btSendReport;
    private Reason reportReason;
    private View.OnClickListener mSendReportListener;
    private View.OnClickListener mCancelListener;

    public ReportFeedbackDialog(Activity activity) {

        final InputMethodManager imm = (InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        final Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_report_feedback);
        // With cancel disabled, back presses and outside touches do not close it; only the
        // caller's dismiss() does.
        dialog.setCancelable(false);

        Window view = dialog.getWindow();
        if (view != null) {
            view.setBackgroundDrawableResource(android.R.color.transparent);
            view.setGravity(Gravity.CENTER);
        }

        RadioGroup rg = (RadioGroup)dialog.findViewById(R.id.feedbackGroup);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any checked id other than the ads and uncomfortable buttons maps to ETC.
                switch(checkedId) {
                    case R.id.feedAds:
                        reportReason = Reason.ADS;
                        break;
                    case R.id.feedUncomfortable:
                        reportReason = Reason.UNCOMFORTABLE;
                        break;
                    default:
                        reportReason = Reason.ETC;
                }

                // The first selection enables sending, so a send click always has a reportReason
                // unless the caller triggers it another way.
                btSendReport.setEnabled(true);
            }
        });

        etEtc = (EditText)dialog.findViewById(R.id.etcOpinion);
        etEtc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard; the null check covers getSystemService
                // returning no manager.
                if (!hasFocus) {
                    if (imm != null ) {
                        imm.hideSoftInputFromWindow(etEtc.getWindowToken(), 0);
                    }
                }
            }
        });

        ImageButton btBack = (ImageButton)dialog.findViewById(R.id.btCancel);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imm != null ) {
                    imm.hideSoftInputFromWindow(etEtc.getWindowToken(), 0);
                }

                // 현재 다이얼로그 사용처에서 Dialog 객채를 분리 사용중이라
                // 여기에서 Dialog.dismiss()를 호출하지 않도록 함.
                if (mCancelListener != null) {
                    mCancelListener.onClick(view);
                }
            }
        });

        btSendReport = (Button)dialog.findViewById(R.id.btSendReport);
        btSendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imm != null ) {
                    imm.hideSoftInputFromWindow(etEtc.getWindowToken(), 0);
                }

                // 현재 다이얼로그 사용처에서 Dialog 객채를 분리 사용중이라
                // 여기에서 Dialog.dismiss()를 호출하지 않도록 함.
                if (mSendReportListener != null) {
                    mSendReportListener.onClick(v);
                }
            }
        });

        // Disabled until a reason is chosen; see the radio listener above.
        btSendReport.setEnabled(false);

        // Gives the radio group initial focus rather than the opinion field.
        rg.requestFocus();

        mDialog = dialog;
    }

    public void setSendReportClickListener(View.OnClickListener listener) {
        this.mSendReportListener = listener;
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        this.mCancelListener = listener;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public Dialog getDialog() {
        return mDialog;
    }

    /**
     * Null until the user selects a reason.
     */
    public Reason getReportReason() {
        return reportReason;
    }

    public String getOpinionString() {
        return etEtc.getText().toString();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
