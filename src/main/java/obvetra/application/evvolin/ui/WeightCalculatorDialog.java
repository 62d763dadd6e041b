/*
 * Shows a dialog that computes a baby's weight as the combined weight of mother and baby minus the
 * mother's weight alone. While the constructor builds the AlertDialog, it calls getView, which
 * inflates the two inputs and the result text and attaches a TextWatcher to each. The watchers
 * keep mBothWeight and mMotherOnlyWeight current and show either a prompt or the difference. Apply
 * parses both fields again on its own and hands the difference to the DialogListener.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import obvetra.application.evvolin.R;

public class WeightCalculatorDialog
{
    final Context mContext;
    private final AlertDialog mDialog;

    private EditText etBothWeight;
    private EditText etMotherOnlyWeight;
    private TextView tvWeightResult;

    private float   mBothWeight;
    private float   mMotherOnlyWeight;

    public WeightCalculatorDialog(Context context, final DialogListener listener)
    {
        mContext = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // getView runs inside this chain before mDialog is assigned, so the view fields exist
        // before any button or watcher can fire.
        builder.setTitle(R.string.baby_weight_calculator)
                .setView(getView())
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Any field that is empty or not a number counts as 0. Unlike the live
                        // preview, this path does not compare the two values, so the listener may
                        // receive zero or a negative weight.
                        float   bothWeight = 0, motherOnlyWeight = 0;
                        try
                        {
                            bothWeight = Float.parseFloat(etBothWeight.getText().toString());
                        }
                        catch(Exception ignore){}
                        try
                        {
                            motherOnlyWeight = Float.parseFloat(etMotherOnlyWeight.getText().toString());
                        }
                        catch(Exception ignore){}

                        float babyWeight = bothWeight - motherOnlyWeight;

                        // A null listener is allowed, and the dialog still closes.
                        if(listener != null) listener.onFinishDialog(babyWeight);
                        dialog.dismiss();
                    }
                });
        mDialog = builder.create();
    }

    public void show()
    {
        mDialog.show();
    }


    private View getView()
    {
        View v      = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.weight_calculator_layout, null);

        // Both cached values start at 0, so each watcher shows a prompt until the other field
        // holds a positive number.
        mBothWeight = 0;
        mMotherOnlyWeight = 0;

        //1. 아기+산모/여성 무게 에디트텍스트
        etBothWeight = (EditText)v.findViewById(R.id.etWeightBothMotherAndBaby);
        //2. 아기와 함께 있지 않은 산모/여성 몸무게 에디트텍스트
        etMotherOnlyWeight = (EditText)v.findViewById(R.id.etWeightOfMotherOnly);
        //3. 아기무게 계산값 출력 텍스트뷰
        tvWeightResult = (TextView)v.findViewById(R.id.tvWeightResult);

        etBothWeight.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Empty or partial input such as "" or "." makes parseFloat throw. That is treated
                // as 0 and shows the prompt for this field.
                try
                {
                    String  both = s.toString();
                    mBothWeight = Float.parseFloat(both);
                }
                catch(Exception e)
                {
                    mBothWeight = 0;
                }
                // Checks run in order: this field missing, then the other field missing, then the
                // mother's weight above the combined weight. Only when all three pass is the
                // difference shown, and equal values show 0.
                if(mBothWeight <= 0)
                {
                    tvWeightResult.setText(R.string.enter_both_weight);
                    return;
                }
                else if(mMotherOnlyWeight <= 0)
                {
                    tvWeightResult.setText(R.string.enter_weight_of_mother_only);
                    return;
                }
                else if(mMotherOnlyWeight > mBothWeight)
                {
                    tvWeightResult.setText(R.string.both_weight_is_less_than_mother_only);
                    return;
                }

                float   resultWeight = mBothWeight - mMotherOnlyWeight;
                // Applies a format string resource to one float argument.
                tvWeightResult.setText(String.format(mContext.getString(R.string.format_float_value_d_point_2), resultWeight));
            }
        });
        etMotherOnlyWeight.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    String  motherOnly = s.toString();
                    mMotherOnlyWeight = Float.parseFloat(motherOnly);
                }
                catch(Exception e)
                {
                    mMotherOnlyWeight = 0;
                }
                // Mirrors the other watcher but reports a missing mother-only weight first, so the
                // prompt follows the field being edited.
                if(mMotherOnlyWeight <= 0)
                {
                    tvWeightResult.setText(R.string.enter_weight_of_mother_only);
                    return;
                }
                else if(mBothWeight <= 0)
                {
                    tvWeightResult.setText(R.string.enter_both_weight);
                    return;
                }
                else if(mMotherOnlyWeight > mBothWeight)
                {
                    tvWeightResult.setText(R.string.both_weight_is_less_than_mother_only);
                    return;
                }

                float   resultWeight = mBothWeight - mMotherOnlyWeight;
                tvWeightResult.setText(String.format(mContext.getString(R.string.format_float_value_d_point_2), resultWeight));
            }
        });

        return v;
    }


    /**
     * Receives the computed weight when Apply is pressed. Cancel never calls it.
     */
    public interface DialogListener
    {
        public void onFinishDialog(float weight);
    }
}
