/*
 * Lets the user key in a duration of one hour digit and two minute digits on a numeric keypad,
 * then reports it as hours and minutes. The title shows the digits, which shift in from the right
 * as keys are pressed, and backspace shifts them back out. OK parses the shown text, carries
 * surplus minutes into hours and calls the listener. Cancel only closes the dialog.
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

public class TimerDialog {
    final Context mContext;
    private final AlertDialog mDialog;

    private TextView tvTimeHour;
    private TextView tvTimeMin;

    public TimerDialog(Context context, final TimerDialogListener listener) {
        this.mContext = context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // getTitle and getView run here, before any click can happen, so tvTimeHour and tvTimeMin
        // are set by the time onNumber, onBackspace or OK read them. The click listeners are field
        // initializers, so they already exist.
        builder.setCustomTitle(getTitle()).setView(getView())
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int h = Integer.parseInt(tvTimeHour.getText().toString());
                    int m = Integer.parseInt(tvTimeMin.getText().toString());
                    // The minute digits allow values up to 99, so surplus minutes carry into
                    // hours: 1 hour and 90 minutes becomes 2 hours and 30 minutes.
                    h = h + (m / 60);
                    m = m % 60;

                    if(listener != null) {
                        listener.onFinishTimerDialog(h, m);
                    }
                    dialog.dismiss();
                }
            });

        mDialog = builder.create();

        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        // The width is applied to the created dialog's window from the timer_dialog_width
        // dimension.
        params.width = this.mContext.getResources().getDimensionPixelSize(R.dimen.timer_dialog_width);
        mDialog.getWindow().setAttributes(params);
    }

    private View getTitle() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.dialog_timer_title, null);
        tvTimeHour = (TextView)v.findViewById(R.id.tvTimeHour);
        tvTimeHour.setText("0");
        tvTimeMin = (TextView)v.findViewById(R.id.tvTimeMin);
        tvTimeMin.setText("00");

        v.findViewById(R.id.ibBackspace).setOnClickListener(onBackspace);
        return v;
    }

    private View getView() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.dialog_numbers, null);
        v.findViewById(R.id.btOne).setOnClickListener(onNumber);
        v.findViewById(R.id.btTwo).setOnClickListener(onNumber);
        v.findViewById(R.id.btThree).setOnClickListener(onNumber);
        v.findViewById(R.id.btFour).setOnClickListener(onNumber);
        v.findViewById(R.id.btFive).setOnClickListener(onNumber);
        v.findViewById(R.id.btSix).setOnClickListener(onNumber);
        v.findViewById(R.id.btSeven).setOnClickListener(onNumber);
        v.findViewById(R.id.btEight).setOnClickListener(onNumber);
        v.findViewById(R.id.btNine).setOnClickListener(onNumber);
        v.findViewById(R.id.btZero).setOnClickListener(onNumber);
        return v;
    }

    View.OnClickListener onNumber = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The time is a three-character string: the hour digit, then two minute digits. A
            // digit is appended only while the first character is '0', and that zero is dropped.
            // Starting from "000", pressing 5, 3 and 7 gives "005", "053" and "537", and any
            // further press leaves "537" unchanged. Each button's label is taken as the digit.
            String timeString = tvTimeHour.getText().toString() + tvTimeMin.getText().toString();

            String digit = ((TextView)v).getText().toString();

            if(timeString.charAt(0) == '0') {
                timeString = timeString.substring(1) + digit;
            }

            tvTimeHour.setText(timeString.substring(0, 1));
            tvTimeMin.setText(timeString.substring(1));
        }
    };

    View.OnClickListener onBackspace = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String timeString = tvTimeHour.getText().toString() + tvTimeMin.getText().toString();
            // Drops the last digit and puts a '0' in front, so the string keeps three characters:
            // "537" becomes "053", and "000" stays "000".
            timeString = '0' + timeString.substring(0, timeString.length()-1);

            tvTimeHour.setText(timeString.substring(0, 1));
            tvTimeMin.setText(timeString.substring(1));
        }
    };

    public void show() {
        mDialog.show();
    }

    public interface TimerDialogListener {
        void onFinishTimerDialog(int hour, int min);
    }
}
