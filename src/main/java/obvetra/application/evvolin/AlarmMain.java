/*
 * Lets the user pick a future date and time for a single alarm, and choose its notification sound
 * and whether it shows in the status bar or full screen. onCreate seeds the picker from an intent
 * extra, then from the previously saved trigger time, then from the current time. It also reads
 * the "prefs" store and writes defaults for a missing sound or type. The ringtone picker result
 * and the single-choice dialog write their choices back to the same preferences and update the
 * matching labels. Setting the alarm rounds the time down to the minute, schedules it through
 * Alarm and records the trigger time. Cancelling clears the schedule, the saved time and both
 * alarm notifications.
 */
package obvetra.application.evvolin;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AlarmMain extends BaseActivity
{
    /**
     * Name of the private preferences file that holds "ringtone_path" and "noti_type"; onCreate,
     * both pickers and onActivityResult all read or write it.
     */
    static final String PREF = "prefs";
    /**
     * Request code passed to startActivityForResult for the ringtone picker; onActivityResult only
     * handles results that carry it.
     */
    public static final int REQUEST_CODE = 999;

    private DateTimePicker mDateTimePicker;
    private TextView        mTvAlarmSound;
    private TextView        mTvAlarmMethod;

    private static final String TAG = "AlarmMain";
    /**
     * Taken from the system setting in onCreate and passed to the picker so it shows 12- or
     * 24-hour time.
     */
    private boolean mIs24Format = false;

    private Toolbar mToolbar;

    @Override
    @SuppressLint("WrongViewCast")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        inflateContents(R.layout.alarm_main);
        setAdsContainer(R.id.ads);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mIs24Format = Util.is24Format(getApplicationContext());

        mDateTimePicker = (DateTimePicker) findViewById(R.id.DateTimePicker);
        mDateTimePicker.initMode(1);
        mDateTimePicker.setIs24HourView(mIs24Format);
        // Final local copy so the Set button's anonymous listener can capture the picker.
        final DateTimePicker fDateTimePicker = mDateTimePicker;

        mTvAlarmSound = findViewById(R.id.tvAlarmSound);
        mTvAlarmSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRingtonePickerDialog();
            }
        });

        mTvAlarmMethod = findViewById(R.id.tvAlarmMethod);
        mTvAlarmMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotiTypePickerDialog();
            }
        });


        Intent intent = getIntent();
        long currentTime        = System.currentTimeMillis();       //millisec
        long timeInMillis_intent  = intent.getLongExtra("extra_key_recommended_time", 0);

        // Precedence is the caller's recommended time if it is still in the future, else the saved
        // trigger time if still in the future, else now; a missing extra reads as 0 and always
        // falls through.
        if(timeInMillis_intent > currentTime) {
            mDateTimePicker.setTimeInMillis(timeInMillis_intent);
        }
        else {
            long prevTriggerTime = Alarm.readTriggerTime(getApplicationContext());       //prev recommended time w. prev trigger time

            if(prevTriggerTime > currentTime) {
                mDateTimePicker.setTimeInMillis(prevTriggerTime);
            }
            else {
                mDateTimePicker.setTimeInMillis(currentTime);
            }
        }

        SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
        String ringtone_path = pref.getString("ringtone_path", null);
        int noti_type = pref.getInt("noti_type", -1);

        // A missing type is stored as 1 (full screen), but the local noti_type stays -1, so the
        // label check further down also shows full screen.
        if(noti_type < 0) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("noti_type", 1);
            editor.commit();
        }

        String tmp_str;

        // null means the key was never written, while an empty string is how silent is stored;
        // either the default notification URI or "" is written so later runs take the other
        // branches.
        if(ringtone_path == null) { //1st run or ERROR when checking uri
            Uri defaultRingtone_uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION); //set default sound path
            String uri_str;

            if(defaultRingtone_uri == null) {
                Log.w(TAG, "defaultRingtone uri is null! ==> set as no sound");
                tmp_str = getString(R.string.silent);
                uri_str = "";
            }
            else {
                Ringtone tmp_ring = RingtoneManager.getRingtone(getApplicationContext(), defaultRingtone_uri);
                if(tmp_ring == null) {
                    tmp_str = getString(R.string.silent);
                    uri_str = "";
                }
                else {
                    uri_str = defaultRingtone_uri.toString();
                    tmp_str = tmp_ring.getTitle(getApplicationContext());
                }
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("ringtone_path", uri_str);
            editor.commit();
        }
        else if(ringtone_path.equals("")) { //Silent since ""
            tmp_str = getString(R.string.silent);
        }
        else {
            // A stored URI may no longer resolve to a ringtone; the label then shows the
            // unknown-name text, but the stored path is left as is.
            Uri uri = Uri.parse(ringtone_path);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            tmp_str = getString(R.string.unknown_name);
            if(ringtone != null)
                tmp_str = ringtone.getTitle(getApplicationContext());
        }

        mTvAlarmSound.setText(tmp_str);

        // Only 0 maps to the status bar; 1 and the first-run value -1 both show full screen.
        if(noti_type == 0) {
            mTvAlarmMethod.setText(getString(R.string.status_bar));
        }
        else {
            mTvAlarmMethod.setText(getString(R.string.full_screen));
        }

        Button button_setNxtPregnantDate = (Button) findViewById(R.id.SetDateTime);
        button_setNxtPregnantDate.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clearing focus first lets any picker field still being edited lose focus before
                // the time is read.
                fDateTimePicker.clearFocus();

                Long tsLong = fDateTimePicker.getTimeInMillis();
                // The screen stays open when addAlarm rejects the time, so the user can correct
                // it.
                boolean result = addAlarm(tsLong);
                if(result) {
                    finish();
                }
            }
        });
        Button button_cancel = (Button) findViewById(R.id.CancelDialog);
        button_cancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }});

        Button button_cancel_alram = (Button) findViewById(R.id.CancelAlarm);
        button_cancel_alram.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showCheckToCancelDialog();
            }});

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mToolbar.setTitle(getString(R.string.register_alarm));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.alarm_main_menu, menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.ID_CHANGE_SOUND:
                showRingtonePickerDialog();
                break;
            case R.id.ID_CHANGE_NOTIFICATION_MODE:
                showNotiTypePickerDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    protected int getCurrentNavItemID() {
        return R.id.register_alarm;
    }


    /**
     * Returns false without scheduling anything when the minute-rounded time is already past;
     * otherwise schedules, shows how far away the alarm is, and saves the time.
     */
    private boolean addAlarm(long timeInMillis) { //need timeInMillis
        /*
         *   時間切齊成為每分鐘00秒000毫秒
         */
        timeInMillis = (timeInMillis) - (timeInMillis % 60000);


        // Delay is taken after rounding down, e.g. 10:15:42.300 becomes 10:15:00.000, so picking
        // the current minute gives a negative delay and is rejected; a delay of exactly 0 is
        // accepted.
        long delay_msec = timeInMillis - System.currentTimeMillis();
        if(delay_msec < 0) {  //check if time is passed
            Log.w(TAG, "trigger time is the past time!");
            Toast.makeText(getApplicationContext(), getString(R.string.cannot_add_alarm_check_date_and_time), Toast.LENGTH_LONG).show();

            return false;
        }

        //SUCCESS
        Alarm alarm = new Alarm();
        alarm.setAlarm(getApplicationContext(), timeInMillis);

        //time is right

        long reminder = delay_msec + (60 * 1000 / 2); // + 30sec
        // The 30 seconds added above round the delay to the nearest minute before splitting it: 1
        // h 29 min 29 s plus 30 s gives 1 hour and 29 minutes, while 1 h 29 min 31 s gives 1 hour
        // and 30 minutes.
        long delay_hour = reminder / (long)(60 * 60 * 1000);
        reminder -= (delay_hour * 60 * 60 * 1000);


        long delay_min = reminder / (long)(60 * 1000);

        String msg;

        // Under one hour only minutes are shown, which reads 0 when the delay is under 30 seconds.
        if(delay_hour > 0) {
            String mask = getString(R.string.alarm_is_set_to_n_hour_n_minute);
            msg = String.format(mask, delay_hour, delay_min);
        }
        else {
            String mask = getString(R.string.alarm_is_set_to_n_minute);
            msg = String.format(mask, delay_min);
        }

        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        // The saved time is what onCreate uses to seed the picker next time while it is still in
        // the future.
        Alarm.saveTriggerTime(getApplicationContext(), timeInMillis);

        return true;
    }

    /**
     * Cancels the schedule and removes the saved trigger time so the next open no longer seeds the
     * picker with it.
     */
    private void cancelAlarm() {
        Alarm alarm = new Alarm();
        alarm.cancelAlarm(getApplicationContext());

        Toast.makeText(getApplicationContext(), getString(R.string.alarm_canceled), Toast.LENGTH_LONG).show();
        Alarm.removeTriggerTime(getApplicationContext());
    }

    /**
     * Opens the system ringtone picker for notification sounds with Silent and Default offered;
     * the answer comes back through onActivityResult under REQUEST_CODE.
     */
    private void showRingtonePickerDialog() {
        //////////    Setting Sound   //////////////
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_alarm_sound));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);   // Allow user to pick 'Silent'
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);  // Allow user to pick 'Default'
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);  //Ringtone type
        SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
        // A default of "" treats a missing key like silent, so no current URI is preselected in
        // either case.
        String ringtone_path = pref.getString("ringtone_path", "");
        if(ringtone_path.equals("") == false) {
            Uri uri = Uri.parse(ringtone_path);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri ); //Current ringtone
        }
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void showNotiTypePickerDialog() {
        SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
        // The stored type doubles as the list index (0 status bar, 1 full screen); onCreate has
        // already written 1 if the key was missing.
        int notiType = pref.getInt("noti_type", 0);   //0: NOT_TYPE_STATUS_ICON, 1: NOT_TYPE_FULL_SCREEN
        CharSequence [] songs = { getString(R.string.show_alarm_on_statusbar), getString(R.string.show_alarm_on_full_screen) };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_alarm_type));

        builder.setSingleChoiceItems(songs, notiType, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // The chosen list position is stored directly as the type, and the label is
                // updated to match before the dialog closes.
                editor.putInt("noti_type", item);
                editor.commit();

                if(item == 0) {
                    mTvAlarmMethod.setText(getString(R.string.status_bar));
                }
                else {
                    mTvAlarmMethod.setText(getString(R.string.full_screen));
                }

                dialog.dismiss();
            }
        });

        AlertDialog songlist = builder.create();
        songlist.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Make sure the request was successful
        if(resultCode == RESULT_OK && requestCode == REQUEST_CODE)
        {
            String str_uri;
            // A null picked URI means the user chose Silent, which is stored as "".
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                str_uri = uri.toString();
                Toast.makeText(getApplicationContext(), getString(R.string.alarm_sound_was_changed), Toast.LENGTH_SHORT).show();

                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                // A URI that gives no Ringtone is also stored as "", so every later read treats it
                // as silent.
                if(ringtone == null) {
                    Log.w(TAG, "ringtone from uri = null");
                    mTvAlarmSound.setText(getString(R.string.silent));
                    str_uri = "";
                }
                else {
                    mTvAlarmSound.setText(ringtone.getTitle(getApplicationContext()));
                }

            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.warn_silent_selected), Toast.LENGTH_LONG).show();
                mTvAlarmSound.setText(getString(R.string.silent));
                str_uri = "";
            }

            // Written only for an OK result with our request code; a cancelled picker leaves the
            // stored sound unchanged.
            SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("ringtone_path", str_uri);
            editor.commit();
        }
    }

    private void showCheckToCancelDialog() {
        // Asks for confirmation; Yes clears both alarm notifications, cancels the schedule and
        // saved time, and closes the screen, while No only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(getString(R.string.unregister_alarm)).setMessage(getString(R.string.unregister_alarm_and_exit_configuration)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);
                notificationManager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED);

                cancelAlarm();

                finish();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        }).show();
    }


}
