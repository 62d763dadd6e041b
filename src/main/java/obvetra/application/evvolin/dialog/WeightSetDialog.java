/*
 * Builds a weight-entry dialog whose title shows three digit fields (tens, ones, tenths) and whose
 * body is a number pad. Pressing a digit shifts the shown digits left while the tens digit is 0.
 * Backspace shifts them right and refills the tens with 0. OK parses the three digits into one
 * float for the listener. The three TextView fields are shared state: getTitle assigns them while
 * the constructor builds the dialog, and both click listeners and the OK button read them
 * afterwards.
 */
package obvetra.application.evvolin.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import obvetra.application.evvolin.R;

public class WeightSetDialog {

    private TextView tvWeightTens;
    private TextView tvWeightOnes;
    private TextView tvWeightTenths;

    public interface WeightSetDialogListener {
        void onFinishWeightSetDialog(float result);
    }

    final Context mContext;
    private final AlertDialog mDialog;

    public WeightSetDialog(final Context context, final WeightSetDialogListener listener) {

        mContext = context;

        AlertDialog.Builder weightBuilder = new AlertDialog.Builder(context);

        // getTitle runs here, inside the constructor, so the digit fields are assigned before any
        // pad button or OK can be pressed.
        weightBuilder.setCustomTitle(getTitle())
                .setView(getView())
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // parseInt throws unless a field holds an integer string, so the fields
                        // may only receive the pad's digit labels or the literal "0" set by
                        // backspace.
                        int tens = Integer.parseInt(tvWeightTens.getText().toString());
                        int ones = Integer.parseInt(tvWeightOnes.getText().toString());
                        int tenths = Integer.parseInt(tvWeightTenths.getText().toString());
                        // Digits 7, 2 and 5 give 70 + 2 + 0.5 = 72.5. The tenths step uses float
                        // arithmetic, so the result is the nearest float rather than an exact
                        // decimal.
                        float number = (tens * 10.0f) + (ones * 1.0f) + (tenths * 0.1f);

                        // With no listener the value is simply dropped, but the dialog is still
                        // dismissed.
                        if (listener != null)
                            listener.onFinishWeightSetDialog(number);

                        dialog.dismiss();
                    }
                });

        mDialog = weightBuilder.create();

        // The parameters are changed after create() so that the timer_dialog_width dimension
        // replaces the default dialog width.
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.timer_dialog_width);
        mDialog.getWindow().setAttributes (lp);
    }

    public void show() {
        mDialog.show();
    }

    private View getTitle() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.dialog_weight_title, null);

        tvWeightTens = (TextView)v.findViewById(R.id.weight_tens);
        tvWeightOnes = (TextView)v.findViewById(R.id.weight_Ones);
        tvWeightTenths = (TextView)v.findViewById(R.id.weight_tenths);

        View bt = v.findViewById(R.id.ibBackspace);
        bt.setOnClickListener(onBackspace);

        return v;
    }

    private View getView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.dialog_numbers, null);

        //set all the number digits listener
        View bt ;
        bt = v.findViewById(R.id.btOne);
        bt.setOnClickListener(onNumber);
        bt = v.findViewById(R.id.btTwo);
        bt.setOnClickListener(onNumber);
        bt = v.findViewById(R.id.btThree);
        bt.setOnClickListener(onNumber);
        bt = v.findViewById(R.id.btFour);
        bt.setOnClickListener(onNumber);
        bt = v.findViewById(R.id.btFive);
        bt.setOnClickListener(onNumber);
        bt = v.findViewById(R.id.btSix);
        bt.setOnClickListener(onNumber);
        bt = v.findViewById(R.id.btSeven);
        bt.setOnClickListener(onNumber);
        bt = v.findViewById(R.id.btEight);
        bt.setOnClickListener(onNumber);
        bt = v.findViewById(R.id.btNine);
        bt.setOnClickListener(onNumber);
        bt = v.findViewById(R.id.btZero);
        bt.setOnClickListener(onNumber);

        return v;
    }

    /**
     * The switch has only a default branch, so every registered button is handled alike: its own
     * label is taken as the digit, which requires each clicked view to be a TextView. Digits shift
     * left only while tens shows "0": from 0 7 2, pressing 5 gives 7 2 5, and any further press
     * leaves 7 2 5 unchanged, so at most three digits are kept.
     */
    View.OnClickListener onNumber = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String tens = tvWeightTens.getText().toString();
            String ones = tvWeightOnes.getText().toString();
            String tenths = tvWeightTenths.getText().toString();
            String result;
            switch (v.getId())
            {
                default:
                    result = ((TextView)v).getText().toString();
                    break;
            }

            if(tens.equals("0")) {
                tens = ones;
                ones = tenths;
                tenths = result;
            }

            tvWeightTens.setText(tens);
            tvWeightOnes.setText(ones);
            tvWeightTenths.setText(tenths);
        }
    };

    /**
     * Undoes one shift: 7 2 5 becomes 0 7 2, dropping the old tenths digit. Repeated presses go 0
     * 0 7, then 0 0 0, and stay there.
     */
    View.OnClickListener onBackspace = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String temp = "";
            String result = tvWeightTens.getText().toString();
            temp = tvWeightOnes.getText().toString();

            tvWeightTens.setText("0");
            tvWeightOnes.setText(result);
            tvWeightTenths.setText(temp);
        }
    };
}
