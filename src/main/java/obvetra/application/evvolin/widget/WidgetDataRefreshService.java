/*
 * Refreshes one widget's data on the IntentService worker thread. It checks the extras, goes
 * foreground, stamps a start time, shows a loading state and downloads at least two days of
 * records. It then caches the server's widget info and fills each last event from the local
 * database, falling back to that stored info. It ends by scheduling an "EVVOLIN_WIDGET_RELOAD"
 * broadcast to EvvoLinWidget half a second later and clearing the start time. isAvailable reads
 * the same start time to turn away a request made within 15 seconds of a run still marked as
 * started.
 */
package obvetra.application.evvolin.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import obvetra.application.evvolin.Constant;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;

public class WidgetDataRefreshService extends IntentService {
    public static final String TAG = "WidgetRefresh";
    private static final String PREF_KEY_WIDGET_LAST_REFRESH_START_TIME = "PrefKeyWidgetLastRefreshStartedTime";
    public static final String EXTRA_KEY_OF_BABY_ID = "BabyName";
    public static final String EXTRA_KEY_OF_APP_WIDGET_ID = "AppWidgetId";
    /**
     * Minimum gap in milliseconds (15 000) that isAvailable enforces after a recorded start.
     */
    private static int MINIMUM_INTERVAL_FOR_REQUEST = 15 * 1000;

    public WidgetDataRefreshService(String name) {
        super(name);
    }

    /**
     * The system creates services through a no-argument constructor; this one fixes the worker
     * thread name.
     */
    public WidgetDataRefreshService() {
        super("WidgetRefresh");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both checks return before startForeground, so a rejected intent records no start time
        // and shows no notification.
        String currentBabyId = intent.getStringExtra(EXTRA_KEY_OF_BABY_ID);
        if (currentBabyId == null) {
            Log.e(TAG, "currentBabyId is null");
            return;
        }

        // -1 is the default when the extra is missing, and any negative id is rejected.
        int appWidgetId = intent.getIntExtra(EXTRA_KEY_OF_APP_WIDGET_ID, -1);
        if (appWidgetId < 0) {
            Log.e(TAG, "appWidgetId is invalid");
            return;
        }

        startForeground(Constant.NOTIFICATION_ID_FOR_WIDGET_REFRESH, makeForegroundNotification());
        // Stamped at start so isAvailable can reject overlapping requests while this run is in
        // progress.
        getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .edit()
                .putLong(PREF_KEY_WIDGET_LAST_REFRESH_START_TIME, System.currentTimeMillis())
                .apply();
        ActivityRecordSyncManager syncManager = ActivityRecordSyncManager.getInstance();

        EvvoLinWidget.showLoadingToWidget(getApplicationContext(), appWidgetId);

        // A failed sync does not stop the refresh; the steps below go on with whatever is stored
        // locally.
        ActivityRecordSyncManager.SyncResult syncResult =
                ActivityRecordSyncManager.downSyncMinimum2DaysData(currentBabyId);
        String message = "";
        if (!syncResult.isOK()) {
            Log.e(TAG, "Failed to downSyncMinimum2DaysData()");

            // Only a "PERMISSION_ERROR" code adds the advice to add a new widget; other failures
            // show the toast with an empty message.
            if (!TextUtils.isEmpty(syncResult.getErrorCode()) &&
                    "PERMISSION_ERROR".equals(syncResult.getErrorCode())) {
                message = "\n" + getString(R.string.wrong_baby_info_so_add_new_widget);
            }

            final String finalMessage = message;
            // The toast is posted to the main looper because this method runs on the service's
            // worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Util.showFailedToSyncToastWithMessage(getApplicationContext(), finalMessage);
                }
            });
        }
        // Fresh info is saved only when the server returned some; reading back from the store then
        // yields either it or the last saved copy.
        ActivityRecordSyncManager.WidgetInfo widgetInfo = syncManager.getWidgetInfo(currentBabyId);
        if (widgetInfo != null) {
            syncManager.saveWidgetInfoToStore(widgetInfo, currentBabyId);
        }

        ActivityRecordSyncManager.WidgetInfo info = syncManager.getWidgetInfoFromStore(currentBabyId);

        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(getApplicationContext());
        int daysOfAge = (int) EvvoLinUtils.getDaysFromBirth(currentBabyId);
        EvvoLinUtils.getFeedFullPeriodByAge(
                getApplicationContext(), currentBabyId, daysOfAge);

        dbHelper.getTotalAmountOfTodayNursing(currentBabyId);
        // Fall back to the server's widget info when the local DB has no record
        LastEventInfo lastFeedTimeInfo = dbHelper.getLastFeedTime(currentBabyId);
        // A missing local record or one with millis of 0 or less falls back to the stored server
        // info; when that info is null the local value is kept, even if null.
        if (lastFeedTimeInfo == null || lastFeedTimeInfo.millis <= 0) {
            if (info != null) {
                lastFeedTimeInfo = info.getLastFeedTime();
                // The fallback is persisted when it has no error, or when its only error is that
                // no data exists.
                if (!lastFeedTimeInfo.hasError()
                        || lastFeedTimeInfo.isNoDataError()) {
                    lastFeedTimeInfo.saveLastFeedTimeToStore(getApplicationContext(), currentBabyId);
                }
            }
        }
        LastEventInfo lastWasteTimeInfo = dbHelper.getLastWasteTime(currentBabyId);
        if (lastWasteTimeInfo == null || lastWasteTimeInfo.millis <= 0) {
            if (info != null) {
                lastWasteTimeInfo = info.getLastWasteTime();
                if (!lastWasteTimeInfo.hasError()
                        || lastWasteTimeInfo.isNoDataError()) {
                    lastWasteTimeInfo.saveLastWasteTimeToStore(getApplicationContext(), currentBabyId);
                }
            }
        }
        LastEventInfo lastSleepTimeInfo = dbHelper.getLastSleepTime(currentBabyId);
        if (lastSleepTimeInfo == null || lastSleepTimeInfo.millis <= 0) {
            if (info != null) {
                lastSleepTimeInfo = info.getLastSleepTime();
                if (!lastSleepTimeInfo.hasError()
                        || lastSleepTimeInfo.isNoDataError()) {
                    lastSleepTimeInfo.saveLastSleepTimeToStore(getApplicationContext(), currentBabyId);
                }
            }
        }

        Intent timerIntent = new Intent(getApplicationContext(), EvvoLinWidget.class);
        timerIntent.setAction("EVVOLIN_WIDGET_RELOAD");
        long millis = System.currentTimeMillis() + 500;  // 0.5초 후에 바로 업데이트하기.
        // The fixed request code with flags 0 yields the same PendingIntent each time, so a new
        // alarm replaces a pending one instead of adding a second.
        PendingIntent timerPendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(), EvvoLinWidget.REQUEST_CODE_FOR_UPDATE,
                timerIntent, 0);

        AlarmManager alarmManager =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // API 23+ can fire during Doze with setExactAndAllowWhileIdle, API 19–22 needs setExact
        // for exact timing, and older versions use set, which is already exact there.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, millis, timerPendingIntent);
        } else {
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC, millis, timerPendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, millis, timerPendingIntent);
            }
        }

        // Resetting to 0 makes isAvailable pass right away once a run has finished.
        getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putLong(
                PREF_KEY_WIDGET_LAST_REFRESH_START_TIME, 0).apply();
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also drops the notification when the service is destroyed, in case onHandleIntent did
        // not reach its own stopForeground.
        stopForeground(true);
    }

    /**
     * The notification channel is created before building, and the ongoing flag keeps the user
     * from swiping the notification away while the sync runs.
     */
    private Notification makeForegroundNotification() {
        Util.createDefaultNotificationChannel(getApplicationContext());

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, "default_notification_channel_id");
        notiBuilder.setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_sync_white_24dp)
                .setTicker(getString(R.string.notification_message_for_refresh_widget))
                .setOngoing(true)
                .setContentTitle(getString(R.string.notification_message_for_refresh_widget))
                .setContentText(getString(R.string.sync_in_progress));

        return notiBuilder.build();
    }

    /**
     * Example: a start recorded at T and a check at T + 10 000 ms gives 10 000 < 15 000, so the
     * request is refused; a stored 0 always passes.
     */
    public static boolean isAvailable(Context context) {
        long lastRefreshStartedTime =
                context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                        .getLong(PREF_KEY_WIDGET_LAST_REFRESH_START_TIME, 0);
        if (System.currentTimeMillis() - lastRefreshStartedTime < MINIMUM_INTERVAL_FOR_REQUEST) {
            Log.w(TAG, "Too frequent request! Skip!");
            return false;
        }

        return true;
    }
}
