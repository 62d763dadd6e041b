/*
 * Schedules a one-shot alarm and reacts when it fires. setAlarm registers a broadcast
 * PendingIntent targeting this receiver with AlarmManager, then posts an ongoing notification
 * showing the alarm time that opens AlarmMain; cancelAlarm rebuilds the same PendingIntent to
 * remove the schedule. When the broadcast arrives, onReceive reads the ringtone and notification
 * type from the "prefs" SharedPreferences, wakes the screen, may open AlarmMessageActivity,
 * vibrates and rings, and swaps the "alarm added" notification for an "alarm completed" one.
 * saveTriggerTime, removeTriggerTime and readTriggerTime keep the scheduled time under
 * "trigger_time" in that same preferences file.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Calendar;

public class Alarm extends BroadcastReceiver {
    private static final String TAG = "AlarmBR";
    static final String NOTIFICATION_ALARM_TITLE = "EvvoLin Alarm";
    /**
     * Channel id for the ongoing notification that setAlarm posts; setAlarm creates the channel
     * itself with low importance.
     */
    static final String NOTIFICATION_ALARM_ID = "obvetra.application.evvolin.ALARM.ID";
    /**
     * Channel id for the completion notification; onReceive creates it through NotificationHelper
     * before posting.
     */
    static final String NOTIFICATION_ALARM_COMPLETE_ID = "obvetra.application.evvolin.ALARM_COMPLETE.ID";

    static final String EXTRA_KEY_RECOMMENDED_TIME = "extra_key_recommended_time";

    /**
     * Values stored under "noti_type"; only FULLSCREEN_POPUP changes behaviour, so any other
     * value, or a missing key that defaults to STATUSBAR, yields the notification alone.
     */
    static final int NOTI_TYPE_STATUSBAR = 0;
    static final int NOTI_TYPE_FULLSCREEN_POPUP = 1;

    /**
     * Sent as the "alarm_msg_type" extra: onReceive passes ALARM_COMPLETED to
     * AlarmMessageActivity, setAlarm passes CHECK_TO_CANCEL_ALARM to AlarmMain.
     */
    static final int ALARM_MSG_TYPE_ALARM_COMPLETED = 1;
    static final int ALARM_MSG_TYPE_CHECK_TO_CANCEL_ALARM = 2;

    /**
     * Shared by setAlarm and cancelAlarm; a PendingIntent is matched on request code plus intent,
     * so both must build identical values or the cancel would not find the scheduled alarm.
     */
    static final int REQUEST_CODE = 2933;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Mode 0 is MODE_PRIVATE; the empty-string default stands for "no ringtone chosen" and is
        // checked below.
        SharedPreferences pref = context.getSharedPreferences("prefs", 0);
        String ringtoneUri = pref.getString("ringtone_path", "");
        int notiType = pref.getInt("noti_type", Alarm.NOTI_TYPE_STATUSBAR);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on as the alarm fires;
        // ON_AFTER_RELEASE keeps it lit briefly after the release at the end of this method.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        wakeLock.acquire();

        Toast.makeText(context, context.getString(R.string.it_is_the_time_you_set_for_alarm), Toast.LENGTH_LONG).show();

        if(notiType == Alarm.NOTI_TYPE_FULLSCREEN_POPUP) {
            Intent alarmCompleteIntent = new Intent(context, AlarmMessageActivity.class);
            // An activity started from a receiver's context has no task to join, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            alarmCompleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmCompleteIntent.putExtra("alarm_msg_type", Alarm.ALARM_MSG_TYPE_ALARM_COMPLETED);
            context.startActivity(alarmCompleteIntent);
        }

        Intent intent2 = new Intent(context, AlarmMessageActivity.class);
        // Tapping the notification opens AlarmMessageActivity without the "alarm_msg_type" extra,
        // unlike the popup started above.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent2, 0);

        Uri ringtoneUriLoaded = null;
        // An empty preference leaves the uri null: on O and later no ringtone plays, and before O
        // setSound is skipped, leaving only vibration.
        if(!ringtoneUri.equals("")) {
            ringtoneUriLoaded = Uri.parse(ringtoneUri);
        }

        NotificationHelper.createChannel(context, NOTIFICATION_ALARM_COMPLETE_ID, NOTIFICATION_ALARM_TITLE);

        NotificationManager notifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From O on, a notification channel decides sound and vibration, so this branch drives the
        // vibrator and ringtone directly; the older branch attaches them to the notification
        // instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification baseNotification = new Notification.Builder(context, NOTIFICATION_ALARM_COMPLETE_ID)
                    .setWhen(System.currentTimeMillis()) // NOTIFICATION TIME
                    .setContentTitle(context.getString(R.string.noti_of_evvolin_alarm))         // TITLE
                    .setContentText(context.getString(R.string.it_is_the_time_you_set_for_alarm)) // TEXT
                    .setSmallIcon(R.drawable.ic_evvolin_notification) // STATUSBAR NOTIFICATION ICON
                    .setTicker(context.getString(R.string.noti_for_alarm_complete_2lines)) // Message on StatusBar
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)  // allow to see on lockscreen
                    .build();

            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            // Entries alternate off and on durations in milliseconds, starting with a delay: wait
            // 200, vibrate 200, wait 400, vibrate 300, and so on, 2400 ms in total; repeat index
            // -1 plays it once.
            long[] obvetraPattern = {200, 200, 400, 300, 500, 300, 200, 300};

            vibrator.vibrate(VibrationEffect.createWaveform(obvetraPattern, -1));
            // No Ringtone comes back for silent (a null uri) or a sound that cannot be opened.
            Ringtone r = RingtoneManager.getRingtone(context, ringtoneUriLoaded);
            if (r != null) {
                r.play();
            }
            // Remove last alarm
            notifyManager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);
            // The completed notice uses its own id, so it does not overwrite the cancelled "added"
            // entry but replaces any earlier completed one.
            notifyManager.notify(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED, baseNotification);
        } else {
            NotificationCompat.Builder compatBuilder =
                    new NotificationCompat.Builder(context);
            compatBuilder.setSmallIcon(R.drawable.ic_evvolin_notification);
            compatBuilder.setTicker(context.getString(R.string.noti_for_alarm_complete_2lines));
            compatBuilder.setWhen(System.currentTimeMillis());
            compatBuilder.setContentTitle(context.getString(R.string.noti_of_evvolin_alarm));
            compatBuilder.setContentText(context.getString(R.string.it_is_the_time_you_set_for_alarm));
            compatBuilder.setContentIntent(contentIntent);
            long[] obvetraPattern = {200, 200, 400, 300, 500, 300, 200, 300};

            compatBuilder.setVibrate(obvetraPattern);
            compatBuilder.setAutoCancel(true);
            compatBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            if (ringtoneUriLoaded != null) {
                compatBuilder.setSound(ringtoneUriLoaded);
            }

             // Remove last alarm
            notifyManager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);
            notifyManager.notify(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED, compatBuilder.build());
        }

        // Released only after the notification is posted, so the screen stays on through the
        // vibration start and ringtone start above.
        wakeLock.release();
    }

    public static void saveTriggerTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("trigger_time", time);
        // commit writes synchronously and returns once the value is stored, so a read right after
        // sees it.
        editor.commit();
    }

    public static void removeTriggerTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("trigger_time");
        editor.commit();
    }

    public static long readTriggerTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", 0);
        // With no saved value the current time comes back, so an absent entry reads as an alarm
        // due now.
        return pref.getLong("trigger_time", System.currentTimeMillis());
    }

    public void setAlarm(Context context, long timeStampMillis) {
        // sets the alarm
        AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Alarm.class);
        // Flags 0 reuse any existing matching PendingIntent, and AlarmManager replaces an alarm
        // set with a matching PendingIntent, so calling setAlarm again moves the single alarm
        // rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device. From M,
        // setExactAndAllowWhileIdle fires on time even in idle mode; from KitKat, plain set may be
        // deferred, so setExact is used; before that, set is exact.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeStampMillis, pi);
        } else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeStampMillis, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeStampMillis, pi);
        }

        Intent intentCheckToResetAlarm = new Intent(context, AlarmMain.class);
        intentCheckToResetAlarm.putExtra("alarm_msg_type", ALARM_MSG_TYPE_CHECK_TO_CANCEL_ALARM);
        PendingIntent piCheckToResetAlarm = PendingIntent.getActivity(context, 0, intentCheckToResetAlarm, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStampMillis);
        // Calendar.MONTH is zero-based, hence the +1: a timestamp in March formats as month 3. The
        // resource takes four integers in the order month, day, hour (0 to 23) and minute, in the
        // default time zone.
        String strTimeAlarm = String.format(context.getString(R.string.n_month_n_day_n_hour_n_minute),
                calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears both earlier notifications so only the new ongoing one is left.
        notificationManager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED);
        notificationManager.cancel(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating the channel again on each call is allowed; for an id that already exists
            // the system keeps that channel's settings.
            NotificationChannel mChannel_alarm =
                    new NotificationChannel(NOTIFICATION_ALARM_ID, NOTIFICATION_ALARM_TITLE, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel_alarm);
            Notification baseNotification = new Notification.Builder(context, NOTIFICATION_ALARM_ID)
                    .setSmallIcon(R.drawable.ic_evvolin_notification)
                    .setContentTitle("(" + context.getString(R.string.alarm) + ") " + strTimeAlarm)
                    .setContentText(context.getString(R.string.click_to_modify_or_cancel_alarm))
                    .setTicker(context.getString(R.string.evvolin_added_alarm))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(piCheckToResetAlarm)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)  // allow to see on lockscreen
                    .build();
            notificationManager.notify(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED, baseNotification);
        } else {
            NotificationCompat.Builder compatBuilder =
                    new NotificationCompat.Builder(context);
            compatBuilder.setSmallIcon(R.drawable.ic_evvolin_notification);
            compatBuilder.setTicker(context.getString(R.string.evvolin_added_alarm));
            compatBuilder.setWhen(System.currentTimeMillis());
            compatBuilder.setContentTitle("(" + context.getString(R.string.alarm) + ") " + strTimeAlarm);
            compatBuilder.setContentText(context.getString(R.string.click_to_modify_or_cancel_alarm));
            compatBuilder.setContentIntent(piCheckToResetAlarm);
            compatBuilder.setAutoCancel(false);
            compatBuilder.setOngoing(true);
            compatBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.notify(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED, compatBuilder.build());
        }
    }

    public void cancelAlarm(Context context) {
        // cancels the alarm
        Intent intent = new Intent(context, Alarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);
        AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Removes only the scheduled broadcast; the ongoing notification from setAlarm and any
        // saved trigger time stay as they are.
        am.cancel(pi);
    }
}
