/*
 * Shows an alarm message that can turn the screen on and appear over the lock screen. The int
 * extra "alarm_msg_type" picks the behaviour: 1 shows the OK button and clears the saved trigger
 * time, and 2 hides OK and immediately asks whether to unregister the alarm. Any other value does
 * neither. OK and Run App both end through finishWithClearNoti; Run App first starts the main
 * screen in a fresh task.
 */
package obvetra.application.evvolin;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class AlarmMessageActivity extends StandaloneBaseActivity implements View.OnClickListener {
    private static final String TAG = "AlarmMessageActivity";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, which matches neither branch below.
        int alarm_msg_type = intent.getIntExtra("alarm_msg_type", 0);

        // Window features must be requested before setContentView, hence this order.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarm_message);
        // These flags let the message wake the device and show above the keyguard without the user
        // unlocking first.
        getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
                                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);


        SettingsUtil.initializeInstance(this);

        findViewById(R.id.AlarmMessageOK).setOnClickListener(this);
        findViewById(R.id.AlarmMessageRunApp).setOnClickListener(this);

        if(alarm_msg_type == 1) {
            findViewById(R.id.AlarmMessageOK).setVisibility(View.VISIBLE);

            //trigger완료되었으므로 trigger time제거
            Alarm.removeTriggerTime(this.getApplicationContext());
        }
        else if(alarm_msg_type == 2) {
            findViewById(R.id.AlarmMessageOK).setVisibility(View.INVISIBLE);

            showCheckToCancelDialog();
        }

    }


    @SuppressWarnings("deprecation")
    private void showCheckToCancelDialog() {
        // No and cancelling the dialog both finish the activity, so a type-2 screen, whose OK
        // button is hidden, does not stay open behind the dialog.
        new AlertDialog.Builder(AlarmMessageActivity.this)
            .setTitle(getString(R.string.select))
            .setMessage(getString(R.string.do_you_want_to_unregister_alarm))
            .setIcon(R.drawable.icon)
            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(AlarmMessageActivity.this, getString(R.string.alarm_was_unregistered), Toast.LENGTH_SHORT).show();

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);

                Alarm alarm = new Alarm();
                alarm.cancelAlarm(AlarmMessageActivity.this.getApplicationContext());

                finish();

            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) { finish(); }
        }).show();

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.AlarmMessageOK) {
            finishWithClearNoti();
        }
        else if (view.getId() == R.id.AlarmMessageRunApp) {
            //重新開啟前景App
            Intent intent = new Intent(this, EvvoLin.class);
            // NEW_TASK with CLEAR_TASK drops any existing task so EvvoLin starts as the root of a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finishWithClearNoti();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the stop report in onStop so each visible period is reported once.
        Util.reportAnalyticsActivityStart(this);
    }

    @Override
    public void onStop() {
        Util.reportAnalyticsActivityStop(this);

        super.onStop();
    }

    /**
     * Removes the completed-alarm notification and the saved trigger time before closing, so
     * AlarmMain will not seed its picker from a time that has already fired.
     */
    private void finishWithClearNoti() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED);

        //trigger완료되었으므로 trigger time제거
        Alarm.removeTriggerTime(getApplicationContext());


        finish();
    }
}
