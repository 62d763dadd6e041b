/*
 * Creates Android notification channels and exposes their ids; below API 26 channel creation is
 * skipped and null is returned. createChannels registers only the vaccine channel, so the hungry
 * channel has to be created separately through createHungryChannel.
 */
package obvetra.application.evvolin;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class NotificationHelper {
    private static final String TAG = "NotiMgr";

    public static final String VACCINE_NOTIFICATION_CHANNEL_ID = "vaccine_notification_channel_id";
    public static final String HUNGRY_NOTIFICATION_CHANNEL_ID = "hungry_notification_channel_id";

    /**
     * Create all channels needed. Call at app initialisation
     * This does nothing on devices pre-26
     */
    public static void createChannels(Context context) {
        createVaccineChannel(context);
    }
    public static String getVaccineChannelId(){
        return VACCINE_NOTIFICATION_CHANNEL_ID;
    }

    // Define channels
    public static NotificationChannel createVaccineChannel(Context context) {
        return createChannel(context, VACCINE_NOTIFICATION_CHANNEL_ID, context.getString(R.string.vaccination));
    }

    @TargetApi(26)
    public static NotificationChannel getVaccineChannel(Context context) {
        // Builds the channel object without registering it with the NotificationManager, unlike
        // createVaccineChannel.
        return new NotificationChannel(VACCINE_NOTIFICATION_CHANNEL_ID, context.getString(R.string.vaccination), NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createHungryChannel(Context context) {
        return createChannel(context, HUNGRY_NOTIFICATION_CHANNEL_ID, context.getString(R.string.pref_notify_hungry_status));
    }

    // retrieve NotificationManager
    public static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // create any channel; returns null before API 26.
    public static NotificationChannel createChannel(Context context, String id, String name) {
        Log.e(TAG, "Notification Channel Create:" + "id"+id+ ": " + name);

        // Callers must handle a null result on devices older than API 26.
        if (Build.VERSION.SDK_INT < 26) { //Build.VERSION_CODES.O
            return null;
        }

        // create channel
        NotificationChannel channel = new NotificationChannel(id,name, NotificationManager.IMPORTANCE_DEFAULT);
        // Lets the full notification content show on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // push to NotificationManager
        getManager(context).createNotificationChannel(channel);
        // return the newly created channel
        return channel;
    }
}
