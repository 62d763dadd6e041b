/*
 * Schedules, cancels and fires vaccine reminder alarms, and keeps a JSON list of pending alarms in
 * shared preferences so they can be rescheduled as a group. setAlarm registers an exact broadcast
 * back to this receiver with AlarmManager, clears any notification already shown for the same dose
 * and records the item; cancelAlarm reverses all three steps. When an alarm fires, onReceive
 * rebuilds the item from the intent extras, drops it from the stored list and posts a
 * high-priority notification that opens the vaccine screen. Each alarm is keyed by baby id,
 * vaccine id and dose index, whose string form is hashed into int request codes and notification
 * ids.
 */
package obvetra.application.evvolin;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;

public class AlarmVaccine extends BroadcastReceiver {
    /**
     * Used both as the log tag and as the wake lock tag.
     */
    private static final String TAG = "AlarmVBR";

    static final String NOTIFICATION_ALARM_TITLE = "EvvoLin";

    public static final String PREF = "prefs_vaccine";
    /**
     * Preference key whose value is a Gson-encoded JSON array of VaccineAlarmItem.
     */
    private static final String PREF_SAVED_VACCINE = "alarm_vaccine_list";

    /**
     * Id prefixes that are combined with baby id, vaccine id and index; separate prefixes give the
     * alarm request code and the notification id different values for the same dose.
     */
    static final String ID_NOTI_COMPLETE = "obvetra.application.evvolin.NOTI_COMPLETE.Vaccine.ID_";
    static final String ID_SET_ALARM = "obvetra.application.evvolin.ALARM.SET.Vaccine.ID_";
    static final String ID_NOTI_ADD = "obvetra.application.evvolin.ALARM.NOTI_ADD.Vaccine.ID_";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Fields not found in the extras fall back to the extra defaults, so index and totalIndex
        // become -1 when missing.
        VaccineAlarmItem vaccineAlarm = new VaccineAlarmItem();
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Alarm received! action:" + action);
        }
        if (intent != null) {
            vaccineAlarm.setVaccine_id(intent.getStringExtra("extra_vaccine_id"));
            vaccineAlarm.setVaccine_name(intent.getStringExtra("extra_vaccine_name"));
            vaccineAlarm.setIndex(intent.getIntExtra("extra_vaccine_index", -1));
            vaccineAlarm.setTotalIndex(intent.getIntExtra("extra_vaccine_total_index", -1));
            vaccineAlarm.setBaby_id(intent.getStringExtra("extra_baby_id"));
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "alarm Item:" + vaccineAlarm.toString());
            }
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // These flags turn the screen on and keep it lit briefly after release; the lock is held
        // until the notification has been posted.
        @SuppressLint("InvalidWakeLockTag") final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        wl.acquire();

        //remove from preference
        removeAlarmSharedPrefence(context, vaccineAlarm.getBaby_id(), vaccineAlarm.getVaccine_id(), vaccineAlarm.getIndex());

        // Same hash that setAlarm and cancelAlarm cancel by, so rescheduling or cancelling this
        // dose removes the notification posted here.
        int NOTI_ID = get_INT_NOTI_COMPLETE_ID(vaccineAlarm);

        // Tapping the notification opens the vaccine screen for this alarm
        PendingIntent pendingIntent;
        Intent viewIntent = null;
        viewIntent = VaccineActivity.createIntentFromAlarm(context, vaccineAlarm);
        // Using NOTI_ID as request code keeps a separate PendingIntent per dose;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
        pendingIntent = PendingIntent.getActivity(context, NOTI_ID, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel must exist before the builder refers to its id on Android O and later.
        NotificationHelper.createVaccineChannel(context);
        //Title
        String title = context.getString(R.string.vaccine_noti_complete_title, VaccineListItemHelper.getVaccineNameString(context, vaccineAlarm.getVaccine_name(), vaccineAlarm.getIndex(), vaccineAlarm.getTotalIndex()));
        //Description
        String description = context.getString(R.string.vaccine_noti_complete_msg);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.getVaccineChannelId());
        // Ongoing keeps the notification from being swiped away, and auto-cancel removes it once
        // it is tapped.
        builder.setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_evvolin_notification)
                .setTicker(context.getString(R.string.noti_for_alarm_complete_2lines))
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(description);

        Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // Timings in milliseconds that alternate off and on, starting with a 200 ms pause; with
        // repeat -1 the pattern plays once.
        long[] pattern = {200,200,400,300,500,300,200,300};

        //진동, 사운드 설정
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O on, sound and vibration come from the channel rather than the
            // builder, so the sound is set on the channel and the vibration is driven directly
            // through the Vibrator.
            NotificationHelper.getVaccineChannel(context).setSound(soundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());

            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            builder.setVibrate(pattern);
            builder.setSound(soundUri);
        }


        NotificationHelper.getManager(context).notify(NOTI_ID, builder.build());

        wl.release();
    }

    /**
     * Example: baby "b1", vaccine "v2", index 3 gives the prefix followed by
     * "babyId_b1_vaccineId_v2_index_3".
     */
    public static String get_SET_ALARM_ID(String baby_id, String szVaccine_id, int index){
        return ID_SET_ALARM+"babyId_"+baby_id+"_vaccineId_"+szVaccine_id+"_index_"+String.valueOf(index);
    }

    public static String get_NOTI_COMPLETE_ID(String baby_id, String szVaccine_id, int index){
        return ID_NOTI_COMPLETE + "babyId_"+baby_id+"_vaccineId_"+szVaccine_id+"_index_"+String.valueOf(index);
    }

    public static String get_SET_ALARM_ID(VaccineAlarmItem item){
        return get_SET_ALARM_ID(item.getBaby_id(), item.getVaccine_id(), item.getIndex());
    }

    public static String get_NOTI_COMPLETE_ID(VaccineAlarmItem item){
        return get_NOTI_COMPLETE_ID(item.getBaby_id(), item.getVaccine_id(), item.getIndex());
    }


    /**
     * The same three inputs always hash to the same int, so setAlarm and cancelAlarm build
     * matching PendingIntents without storing the code.
     */
    public static int get_INT_SET_ALARM_ID(String baby_id, String szVaccine_id, int index){
        return get_SET_ALARM_ID(baby_id, szVaccine_id, index).hashCode();
    }

    public static int get_INT_NOTI_COMPLETE_ID(String baby_id, String szVaccine_id, int index){
        return get_NOTI_COMPLETE_ID(baby_id, szVaccine_id, index).hashCode();
    }

    public static int get_INT_SET_ALARM_ID(VaccineAlarmItem item){
        return get_INT_SET_ALARM_ID(item.getBaby_id(), item.getVaccine_id(), item.getIndex());
    }

    public static int get_INT_NOTI_COMPLETE_ID(VaccineAlarmItem item){
        return get_INT_NOTI_COMPLETE_ID(item.getBaby_id(), item.getVaccine_id(), item.getIndex());
    }

    static public void setAlarm(Context context, VaccineAlarmItem vaccineAlarmItem){
        setAlarm(context, vaccineAlarmItem, true);
    }

    static public void setAlarm(Context context, VaccineAlarmItem vaccineAlarmItem, boolean bAlert){
        // A time in the past is rejected before anything is registered or stored; bAlert only
        // decides whether the user sees a toast.
        if(System.currentTimeMillis() > vaccineAlarmItem.getAlarmMillis()){
            if(bAlert) {
                Toast.makeText(context, context.getString(R.string.fail_alarm_time_before), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        int SET_ALARM_ID = get_INT_SET_ALARM_ID(vaccineAlarmItem);
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "set Vaccine Alarm:id["+SET_ALARM_ID+"]");
            Log.i(TAG, "set Vaccine Alarm:"+ vaccineAlarmItem.getVaccine_name()+"(" + vaccineAlarmItem.getIndex() + "/" + vaccineAlarmItem.getTotalIndex() + ")");

        }
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmVaccine.class);
        intent = VaccineActivity.addExtraVaccineInfoFromAlarm(intent, vaccineAlarmItem);
        // cancelAlarm rebuilds an intent for the same component with this same request code, which
        // is how AlarmManager matches it to this PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SET_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setExactAndAllowWhileIdle fires even in Doze on M and later, setExact keeps KitKat from
        // batching the alarm, and plain set is used on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, vaccineAlarmItem.getAlarmMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, vaccineAlarmItem.getAlarmMillis(), pendingIntent);
        }else {
            am.set(AlarmManager.RTC_WAKEUP, vaccineAlarmItem.getAlarmMillis(), pendingIntent);
        }

        //cancel currently notification
        int NOTI_ID = get_INT_NOTI_COMPLETE_ID(vaccineAlarmItem);
        // Clears a notification left over from an earlier firing of this dose, because the alarm
        // is now pending again.
        NotificationHelper.getManager(context).cancel(NOTI_ID);

        // Stored after registration, replacing any entry with the same baby, vaccine and index.
        addAlarmSharedPreference(context, vaccineAlarmItem);
    }

    static public void cancelAlarm(Context context, VaccineAlarmItem vaccineAlarmItem){
        cancelAlarm(context, vaccineAlarmItem.getBaby_id(), vaccineAlarmItem.getVaccine_id(), vaccineAlarmItem.getVaccine_name(), vaccineAlarmItem.getIndex(), vaccineAlarmItem.getTotalIndex());
    }

    /**
     * Each step has no effect when nothing matches, so cancelling a dose that was never scheduled
     * is harmless.
     */
    static public void cancelAlarm(Context context, String baby_id, String szVaccine_id, String vaccine_name, int index, int totalIndex){
        int NOTI_ID = get_INT_NOTI_COMPLETE_ID(baby_id, szVaccine_id, index);
        int SET_ALARM_ID = get_INT_SET_ALARM_ID(baby_id, szVaccine_id, index);

        Intent intent = new Intent(context, AlarmVaccine.class);
        intent = VaccineActivity.addExtraVaccineInfoFromAlarm(intent, baby_id, szVaccine_id, vaccine_name, index, totalIndex);
        if(BuildConfig.DEBUG) {
            Log.d(TAG, "cancel alarm:id[" + SET_ALARM_ID + "]");
        }

        // PendingIntent matching ignores extras, so this finds the one created by setAlarm for the
        // same request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SET_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        //cancel current AlarmNotification
        NotificationHelper.getManager(context).cancel(NOTI_ID);

        // Also leaves the stored list unchanged when no entry matches.
        removeAlarmSharedPrefence(context, baby_id, szVaccine_id, index);
    }


    /**
     * Any old entry for the same key is removed and the new item is appended at the end, so the
     * list holds at most one entry per dose.
     */
    static public void addAlarmSharedPreference(Context context, VaccineAlarmItem vaccineAlarmItem){
        ArrayList<VaccineAlarmItem> list = getAlarmListFromShared(context);

        if(list == null){
            list = new ArrayList<>();
            list.add(vaccineAlarmItem);
        }else {
            //delete same information
            int existIndex = existVaccineInfo(list, vaccineAlarmItem);
            if(existIndex >= 0){
                list.remove(existIndex);
            }
            list.add(vaccineAlarmItem);
        }

        saveListToShared(context, list);
    }

    static public void removeAlarmSharedPrefence(Context context, String baby_id, String szVaccine_id, int index){
        ArrayList<VaccineAlarmItem> list = getAlarmListFromShared(context);

        if(list != null){
            // Preferences are rewritten only when an entry was actually removed.
            int delIndex = existVaccineInfo(list, baby_id, szVaccine_id, index);
            if(delIndex >= 0){
                list.remove(delIndex);

                saveListToShared(context, list);
            }
        }
    }

    /**
     * Re-registers every stored alarm: cancelAlarm removes each entry and setAlarm adds it back
     * only if it is still in the future, so past alarms drop out of storage without a toast.
     */
    static public void setAllAlarmFromShared(Context context){
        ArrayList<VaccineAlarmItem> list = getAlarmListFromShared(context);
        if(list != null){
            if(BuildConfig.DEBUG) {
                Log.d(TAG, "alarm List size(" + list + ")" + (list != null ? list.size() + ")" : ""));
            }
            // Safe to loop here because the list is a decoded copy; the preference writes made by
            // cancelAlarm and setAlarm do not change it.
            for(VaccineAlarmItem item: list){
                if(BuildConfig.DEBUG) {
                    Log.d(TAG, "alarm[" + VaccineListItemHelper.getVaccineNameString(context, item.getVaccine_name(), item.getIndex(), item.getTotalIndex()) + "] " + EvvoLinUtils.getVaccineDateAndTimeString(item.getAlarmMillis(), Util.is24Format(context)));
                }
                //remove and set
                cancelAlarm(context, item);
                setAlarm(context, item, false);
            }
        }
    }

    /**
     * Each cancelAlarm removes its own entry, so afterwards the stored value is an empty JSON
     * array rather than an absent key.
     */
    static public void removeAllAlarmFromShared(Context context){
        ArrayList<VaccineAlarmItem> list = getAlarmListFromShared(context);
        if(list != null){
            for(VaccineAlarmItem item: list){
                //remove
                cancelAlarm(context, item);
            }
        }
    }

    /**
     * Returns null when the key is absent or empty; otherwise returns a new list decoded by Gson
     * on each call.
     */
    static public ArrayList<VaccineAlarmItem> getAlarmListFromShared(Context context){
        SharedPreferences pref0 = context.getSharedPreferences(PREF, Context.MODE_PRIVATE );
        String szJSON = pref0.getString(PREF_SAVED_VACCINE, null);
        if(!TextUtils.isEmpty(szJSON)) {
            return new Gson().fromJson(szJSON, new TypeToken<List<VaccineAlarmItem>>() {}.getType());
        }
        return null;
    }

    static public void saveListToShared(Context context, ArrayList<VaccineAlarmItem> list){
        SharedPreferences pref0 = context.getSharedPreferences(PREF, Context.MODE_PRIVATE );

        // A null list deletes the key; commit writes synchronously so a read that follows sees the
        // change.
        if(list == null){
            pref0.edit().remove(PREF_SAVED_VACCINE).commit();
        }else {
            String szJSON = new Gson().toJson(list, new TypeToken<List<VaccineAlarmItem>>() {
            }.getType());
            pref0.edit().putString(PREF_SAVED_VACCINE, szJSON).commit();
        }
    }

    static private int existVaccineInfo(ArrayList<VaccineAlarmItem> list, VaccineAlarmItem info){
        return existVaccineInfo(list, info.getBaby_id(), info.getVaccine_id(), info.getIndex() );
    }

    /**
     * Returns the position of the first entry matching all three keys, or -1; baby_id and
     * szVaccine_id must not be null because equals is called on them.
     */
    static private int existVaccineInfo(ArrayList<VaccineAlarmItem> list, String baby_id, String szVaccine_id, int index){
        if(list == null){
            return -1;
        }
        int i = 0;
        for(VaccineAlarmItem item: list){
            if(baby_id.equals(item.getBaby_id())
                    && szVaccine_id.equals(item.getVaccine_id())
                    && index == item.getIndex()){
                return i;
            }
            i++;
        }
        return -1;
    }

}
