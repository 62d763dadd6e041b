/*
 * Runs an alarm-restoring call on each broadcast this receiver gets.
 */
package obvetra.application.evvolin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import obvetra.application.evvolin.AlarmVaccine;

@SuppressWarnings("unused")
public class EvvoLinBootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every incoming broadcast is handled the same way, whatever its action, because the
        // intent is never inspected.
        AlarmVaccine.setAllAlarmFromShared(context);
    }
}
