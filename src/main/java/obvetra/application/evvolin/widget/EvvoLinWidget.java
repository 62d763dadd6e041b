/*
 * Drives the home-screen widgets of every widget size. Broadcasts are routed in onReceive, and
 * each widget is redrawn by updateAppWidget, which gets its views from updateActivitiesTypeViews.
 * A per-provider alarm re-fires ACTION_UPDATE about once a minute so the elapsed-time texts stay
 * current. Each redraw reads the widget's baby id, the widget settings from SettingsUtil, the baby
 * profile from BabyListManager and the cached last events from WidgetData, then fills a
 * RemoteViews built from the widget's own initial layout. Static fields such as bgType,
 * feedInterval, basisTime and the birthday values are shared by all redraws and overwritten at the
 * start of each one. notifyHungryWarning and clearHungryWarningNotified keep one hungry
 * notification per notification id and store the last status posted in SharedPreferences, so the
 * same status is not posted twice.
 */
package obvetra.application.evvolin.widget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;

import obvetra.application.evvolin.Constant;
import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsActivity;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * The class name of the component that received a broadcast decides which widget ids and which
 * alarm are handled. That lets one routine serve every provider class named in the reload branch.
 */
public class EvvoLinWidget extends AppWidgetProvider {
  static final String TAG = "Widget";
  
  /**
   * Sent by each widget's reload button, whose intent is built in updateActivitiesTypeViews.
   * onReceive forwards it to WidgetDataRefreshService together with the widget id.
   */
  public static final String ACTION_REFRESH_DATA = "EVVOLIN_WIDGET_REFRESH_DATA";
  /**
   * Handled the same way as RELOAD_ON_PAUSE: the widgets of all five listed providers are redrawn
   * and their alarms are restarted.
   */
  public static final String ACTION_RELOAD = "EVVOLIN_WIDGET_RELOAD";
  /**
   * Fired by the alarm that enableAlarm schedules. onReceive redraws this provider's widgets and
   * schedules the next tick.
   */
  static final String ACTION_UPDATE = "EVVOLIN_WIDGET_UPDATE";
  
  // interval of the widget update alarm
  static final int UPDATE_INTERVAL = 60 * 1000; // 1 min

  // baby id passed from the widget to the app
  public static final String EXTRA_KEY_SELECTED_BABY_ID = "ExtraKeySelectedBabyId";

  public static final String PREF = "pref";
  /**
   * Base for the activity PendingIntents. Adding the widget id or notification id keeps the
   * request codes apart, so widget 12 gets 5933 and FLAG_UPDATE_CURRENT only refreshes that one
   * widget's extras.
   */
  public static final int REQUEST_CODE_BASE_FOR_APP_EXECUTION = 5921;
  /**
   * Base for the reload broadcasts, using the same offset scheme: widget 12 gets 3313 and widget
   * 13 gets 3314.
   */
  public static final int REQUEST_CODE_BASE_FOR_REFRESH_DATA = 3301;
  /**
   * Fixed request code for the update alarm. The provider component inside the intent is what
   * keeps the alarms of different providers apart.
   */
  public static final int REQUEST_CODE_FOR_UPDATE = 1925;
  /**
   * Initial value of widgetFavoriteItem, used until the first redraw reads the setting.
   */
  public static final int DEFAULT_FAVORITE_ITEM_ON_WIDGET = EvvoLinWidget.WIDGET_FAVORITE_ITEM_DIAPER;

  /**
   * Chooses which section the 2x1 layout (widget_layout) shows: the sleep value shows layoutSleep,
   * and any other value shows layoutWaste.
   */
  public static final int WIDGET_FAVORITE_ITEM_DIAPER = 0;
  public static final int WIDGET_FAVORITE_ITEM_SLEEP = 1;

  /**
   * Hungry levels, ordered from no information to very hungry. notifyHungryWarning stores the last
   * level it posted for each notification id, and -1 stands for none.
   */
  private static final int HUNGRY_STATUS_NO_INFORMATION = 0;
  private static final int HUNGRY_STATUS_FULL = 1;
  private static final int HUNGRY_STATUS_NORMAL_FULL = 2;
  private static final int HUNGRY_STATUS_HUNGRY = 3;
  private static final int HUNGRY_STATUS_VERY_HUNGRY = 4;

  /**
   * Channel that is registered before each hungry notification is posted on Android O and later.
   */
  public static final String NOTIFICATION_HUNGRY_CHANNEL_ID = "obvetra.application.evvolin.widget.HUNGRY.ID";
  public static final String NOTIFICATION_HUNGRY_CHANNEL_TITLE = "EvvoLin Alarm";

  /**
   * Shared by all redraws. updateActivitiesTypeViews sets these from the baby profile before
   * reading them, and a millis value greater than zero counts as set.
   */
  static boolean bBirthdaySet = false;
  static boolean bDueDateSet = false;

  static long birthdayMillis = 0;
  static long dueDateMillis = 0;

  /**
   * Settings snapshot refreshed near the start of each redraw. bgType is logged before that
   * refresh, so the log shows the value left by the previous redraw.
   */
  static int bgType;
  static int feedInterval;
  static int basisTime;
  static int widgetFavoriteItem = DEFAULT_FAVORITE_ITEM_ON_WIDGET;
  
  // action that reloads all widgets, like ACTION_RELOAD
  public static final String RELOAD_ON_PAUSE = "RELOAD_ON_PAUSE";
  
  protected static int layoutIdForTest = 0;

  /**
   * Builds the alarm's broadcast intent. The same component, action and request code give an equal
   * PendingIntent every time, which is what lets disableAlarm cancel an alarm that enableAlarm
   * set.
   */
  private PendingIntent createUpdateIntent(Context context, String providerClassName) {
    Intent intentUpdate = new Intent();
    intentUpdate.setComponent(new ComponentName(context.getPackageName(), providerClassName));
    intentUpdate.setAction(EvvoLinWidget.ACTION_UPDATE);
    PendingIntent pendingUpdate = PendingIntent.getBroadcast(
        context, EvvoLinWidget.REQUEST_CODE_FOR_UPDATE, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
    return pendingUpdate;
  }

  /**
   * Cancels this provider's pending update alarm. AlarmManager.cancel does nothing when no
   * matching alarm exists.
   */
  private void disableAlarm(Context context, String providerClassName) {
    PendingIntent pendingUpdate = createUpdateIntent(context, providerClassName);

    // alarm setup
    AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    alarms.cancel(pendingUpdate);
  }

  /**
   * Schedules the next tick one UPDATE_INTERVAL (60,000 ms) from now. On API 19 and later the
   * alarm fires once, so the ACTION_UPDATE branch of onReceive has to set it again after each
   * tick. Older versions use a repeating alarm instead.
   */
  private void enableAlarm(Context context, String providerClassName) {
    PendingIntent pendingUpdate = createUpdateIntent(context, providerClassName);

    // alarm setup
    AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // On API 23 and later, setExactAndAllowWhileIdle lets the tick fire during Doze. On API 19 to
    // 22, setExact keeps the tick from being batched with other alarms.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
          + UPDATE_INTERVAL, pendingUpdate);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarms.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
          + UPDATE_INTERVAL, pendingUpdate);
    } else {
      alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
          + UPDATE_INTERVAL, UPDATE_INTERVAL, pendingUpdate);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Initialized before any branch runs, because the redraw path and the alarm paths read the
    // shared SettingsUtil instance.
    SettingsUtil.initializeInstance(context);
    if (context == null) {
      Log.e(TAG, "context is null in onReceive()!");
      return;
    }

    // The custom actions work only with intents that name a component explicitly.
    // createUpdateIntent and the reload intent built in updateActivitiesTypeViews both set one.
    String action = intent.getAction();
    // This is the tag for distinguishing widget providers
    String providerClassName = intent.getComponent().getClassName();

    String.format("Action=%s", action.toString());
    String.format("ProviderClassName=%s", providerClassName);
    // Alarm tick: redraw this provider's widgets and set the next one-shot alarm. When no widgets
    // of this provider remain, the alarm is cancelled so the ticks stop.
    if (action.equals(EvvoLinWidget.ACTION_UPDATE)) {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
          providerClassName));

      if (appWidgetIds.length > 0) {
        onUpdate(context, appWidgetManager, appWidgetIds);
        PendingIntent pendingUpdate = createUpdateIntent(context, providerClassName);

        // alarm setup
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // exact and while idle alarm is introduced at API level 23 (Marshmallow)
          alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
              + UPDATE_INTERVAL, pendingUpdate);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          alarms.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
              + UPDATE_INTERVAL, pendingUpdate);
        } // alarm registeration is removed before API level 19 (KITKAT)
      } else {
        disableAlarm(context, providerClassName);
      }
    } else if (action.equals(EvvoLinWidget.ACTION_REFRESH_DATA)) {
      // A reload-button press. The service's availability check gates the request; when it fails,
      // nothing is started and a warning is logged.
      if (WidgetDataRefreshService.isAvailable(context)) {
        String data = intent.getStringExtra("BabyName");
        // The "BabyName" extra holds the widget's baby id, because updateActivitiesTypeViews puts
        // thisBabyId under that key. A missing widget id arrives as -1.
        int appWidgetId = intent.getIntExtra("AppWidgetId", -1);
        Intent refreshIntent = new Intent(context, WidgetDataRefreshService.class);
        refreshIntent.putExtra("BabyName", data);
        refreshIntent.putExtra("AppWidgetId", appWidgetId);
        // From Android O on, a service started from a broadcast in the background has to be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(refreshIntent);
        } else {
          context.startService(refreshIntent);
        }
      } else {
        Log.w(TAG, "WidgetDataRefreshService is not available! Too frequent request?");
      }
    } else if (action.equals(EvvoLinWidget.ACTION_RELOAD) || action.equals(RELOAD_ON_PAUSE)) {
      // Refresh the widgets of all widget providers.
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      // Every provider class is walked so that a reload refreshes widgets of all sizes. The loop
      // bound of 5 matches the length of this array.
      String[] widgetProviderNames = { 
          EvvoLinWidget.class.getName(),
          EvvoLinWidget_2x2.class.getName(),
          EvvoLinWidget_3x1.class.getName(),
          EvvoLinWidget_4x2.class.getName(),
          EvvoLinWidget_5x2.class.getName() };

      for (int i = 0; i < 5; ++i) {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
            widgetProviderNames[i]));
        if (appWidgetIds.length > 0) {
          // Calling onUpdate on this instance works for any provider, because each widget's layout
          // is taken from its own AppWidgetProviderInfo.
          onUpdate(context, appWidgetManager, appWidgetIds);
          // Cancelling before enabling restarts the one-minute countdown from now for each
          // provider that still has widgets.
          disableAlarm(context, widgetProviderNames[i]);
          enableAlarm(context, widgetProviderNames[i]);
        } else {
          disableAlarm(context, widgetProviderNames[i]);
        }
      }
    } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
      // show waiting messages at first time because onUpdate() will be called later
      Toast.makeText(context, context.getString(R.string.if_wrong_size_then_try_to_adjust), Toast.LENGTH_LONG).show();
      // The first widget of this provider was added, so its update alarm starts here.
      enableAlarm(context, providerClassName);
    } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
      // The last widget of this provider was removed, so its alarm is cancelled.
      disableAlarm(context, providerClassName);
    } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) ||
               AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
      // See the source of onDeleted() ...

    } else { // ACTION_APPWIDGET_UPDATE, ACTION_APPWIDGET_RESTORED
      // Default path for the standard update and restore broadcasts. It redraws and restarts the
      // alarm like the reload does, but only for this provider, with ids fetched from
      // AppWidgetManager rather than taken from the intent.
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
          providerClassName));
      if (appWidgetIds.length > 0) {
        onUpdate(context, appWidgetManager, appWidgetIds);
        disableAlarm(context, providerClassName);
        enableAlarm(context, providerClassName);
      } else {
        disableAlarm(context, providerClassName);
      }
    }

    // Runs after every branch, including the custom actions, which the base class simply ignores.
    super.onReceive(context, intent);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);

    // Removes the stored baby id of each deleted widget, so no mapping is left behind for those
    // ids.
    WidgetConfigurationActivity.clearBabyIdForThisWidget(context, appWidgetIds);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // There may be multiple widgets active, so update all of them
    if (context == null) {
      Log.e(TAG, "Error: context is null in onUpdate!!!");
      return;
    }

    if (appWidgetIds == null) {
      Log.e(TAG, "Error: appWidgetIds is null in onUpdate!!!");
      return;
    }
    
    final int N = appWidgetIds.length;
    if (N == 0)
      Log.w(TAG, "appWidgetIds.length = 0");

    for (int i=0; i<N; i++) {
      int appWidgetId = appWidgetIds[i];
      updateAppWidget(context, appWidgetManager, appWidgetId);
    }
  }

  /**
   * Builds the views, then pushes them. A null result means nothing is pushed here: either the
   * error layout was already pushed, or data was missing and the widget keeps its last content.
   */
  private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // Construct the RemoteViews object
    appWidgetManager.getAppWidgetInfo(appWidgetId);

    RemoteViews views = updateActivitiesTypeViews(context, appWidgetManager, appWidgetId);
    if (views == null) {
      return;
    }

    if (appWidgetManager != null) {
      try {
        // If pushing the views fails, the error is logged and counted, and both preference keys
        // get the same running total. For example, a stored 4 becomes 5 under each key.
        appWidgetManager.updateAppWidget(appWidgetId, views);
      } catch (RuntimeException e) {
        Log.e(TAG, "System server dead! " + Log.getStackTraceString(e));
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        long totalErrorCount = pref.getLong("count_of_widget_update_error", 0L) + 1L;
        pref.edit().putLong("count_of_widget_update_error", totalErrorCount).apply();
        pref.edit().putLong("new_count_of_widget_update_error", totalErrorCount).apply();
      }
    }
  }

  /**
   * Fills a fresh RemoteViews for one widget from its baby's profile, the widget settings and the
   * cached last events, and returns it for the caller to push. It returns null when the baby,
   * profile, widget info or cached data is missing. When the baby itself is missing, it pushes an
   * error layout directly before returning null.
   */
  private static RemoteViews updateActivitiesTypeViews(
      Context context, AppWidgetManager appWidgetManager, int appWidgetId)
  {
    if (context == null) {
      Log.e(TAG, "Error: context is null on updateAppWidget!!!");
      return null;
    }

    // The configuration screen stores one baby id per widget id. That id keys the profile lookup,
    // the cached WidgetData and every intent built below.
    String thisBabyId = WidgetConfigurationActivity.getBabyIdForThisWidget(context, appWidgetId);

    RemoteViews views = null;

    try {
      // Get the layout for the App Widget
      views = null;
      String packageName = context.getPackageName();
      AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
      if (appWidgetInfo == null) {
        Log.e(TAG, "Failed to getAppWidgetInfo(). Skip to update widget.");
        return null;
      }
      // The layout id comes from the widget's provider info, so this one method fills every widget
      // size. The same id drives the size branches further down.
      views = new RemoteViews(packageName, appWidgetInfo.initialLayout);
    } catch (Exception e) {
      Log.e(TAG, "Exception: " + e.getMessage());
    } catch (StackOverflowError e) {
      Log.e(TAG, "StackOverflowError");
    } catch (Error e) {
      Log.e(TAG, "Error");
    } catch (Throwable e) {
      Log.e(TAG, "Throwable");
    }

    // Create an Intent to refresh the widget data
    Intent intentReload = new Intent(context, EvvoLinWidget.class);
    // Targets this class, so the press comes back through onReceive as ACTION_REFRESH_DATA.
    intentReload.setAction(EvvoLinWidget.ACTION_REFRESH_DATA);
    intentReload.putExtra("BabyName", thisBabyId);
    intentReload.putExtra("AppWidgetId", appWidgetId);
    // The request code is 3301 plus the widget id, so widget 12 uses 3313. Each widget keeps its
    // own reload intent, and FLAG_UPDATE_CURRENT refreshes its extras.
    PendingIntent pendingIntentReload = PendingIntent.getBroadcast(
        context, EvvoLinWidget.REQUEST_CODE_BASE_FOR_REFRESH_DATA + appWidgetId, intentReload, PendingIntent.FLAG_UPDATE_CURRENT);
    if (pendingIntentReload == null) {
      Log.e(TAG, "pendingIntentReload is null");
    }

    // attach an on-click listener to the reload button
    views.setOnClickPendingIntent(R.id.ID_RELOAD_BUTTON, pendingIntentReload);
    // Fetched again for the layout checks below, which compare its initialLayout with each size's
    // layout.
    AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

    // Create an Intent to launch EvvoLin
    Intent intent = new Intent(context, EvvoLin.class);
    // Tapping the widget opens the app with this widget's baby preselected.
    intent.putExtra(EXTRA_KEY_SELECTED_BABY_ID, thisBabyId);
    // NEW_TASK together with CLEAR_TASK starts the app in a fresh task rather than on top of an
    // existing back stack.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context, EvvoLinWidget.REQUEST_CODE_BASE_FOR_APP_EXECUTION + appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    if (pendingIntent == null) {
      Log.e(TAG, "runPendingIntent is null");
    }

    // attach an on-click listener to the whole layout
    views.setOnClickPendingIntent(R.id.ID_LAYOUT, pendingIntent);

    Log.w(TAG, "bgType=" + bgType);

    int textColor1; // primary color
    int textColor2; // subtext color
    int textColor3; // info text color
    int textColor4; // birthday text color
    int textColor5;
    int textColor6; // baby name color
    int textColor7; // total amount title color
    int textColor8; // total amount color
    int resSrc = R.drawable.bg_box_widget_light;
    int bgId1 = R.drawable.app_icon_12dp;

    // A background setting of 0 picks the light palette, background and icon. Any other value
    // picks the dark set.
    if (SettingsUtil.getInstance().getWidgetBackgroundInt() == 0) {
      textColor1 = context.getResources().getColor(R.color.primaryBlue);
      textColor2 = context.getResources().getColor(R.color.textBlack);
      textColor3 = context.getResources().getColor(R.color.textBlack); 
      textColor4 = context.getResources().getColor(R.color.blueGrey); 
      textColor6 = context.getResources().getColor(R.color.textBlack); 
      textColor7 = context.getResources().getColor(R.color.textBlack); 
      textColor8 = context.getResources().getColor(R.color.primaryBlue);
      textColor5 = context.getResources().getColor(R.color.textBlack); 
      resSrc = R.drawable.bg_box_widget_light;
      bgId1 = R.drawable.app_icon_12dp;
    } else {
      textColor1 = context.getResources().getColor(R.color.white);
      textColor2 = context.getResources().getColor(R.color.cloudyBlue);
      textColor3 = context.getResources().getColor(R.color.cloudyBlue); 
      textColor4 = context.getResources().getColor(R.color.blueGrey); 
      textColor6 = context.getResources().getColor(R.color.white); // baby name color
      textColor7 = context.getResources().getColor(R.color.cloudyBlue); 
      textColor8 = context.getResources().getColor(R.color.white);
      textColor5 = context.getResources().getColor(R.color.white); 
      resSrc = R.drawable.bg_box_widget_dark;
      bgId1 = R.drawable.app_icon_white_12dp;
    }

    WidgetData widgetData = null;
    String babyName = "";

    if (context != null) {
      // Each redraw reads the settings again into the static fields that the rest of this method
      // uses.
      SettingsUtil.initializeInstance(context);
      bgType = SettingsUtil.getInstance().getWidgetBackgroundInt();
      feedInterval = SettingsUtil.getInstance().getWidgetIntervalInt();
      basisTime = SettingsUtil.getInstance().getWidgetFeedBaseInt();
      widgetFavoriteItem = SettingsUtil.getInstance().getWidgetSecondItemInt();

      // A widget whose baby is no longer in the list shows an error overlay instead of data.
      BabyListItem babyListItem =
          BabyListManager.getInstance().getBabyListItem(thisBabyId, false /* copy */);
      // show an error message on the widget
      if (babyListItem == null) {
        // The cached data for the missing baby is dropped, so later loads find nothing for it.
        WidgetData.getInstance(context).removeFromStore(thisBabyId);

        if (views != null && appWidgetManager != null) {
          views.setViewVisibility(R.id.lyErrorMessage, View.VISIBLE);
          views.setInt(R.id.lyErrorMessage, "setBackgroundResource", resSrc);
          views.setTextViewText(R.id.tvErrorTitle, context.getString(R.string.no_info_for_last_info));
          views.setTextColor(R.id.tvErrorTitle, textColor6);
          views.setViewVisibility(R.id.tvErrorSubtitle, View.VISIBLE);
          views.setTextViewText(R.id.tvErrorSubtitle, context.getString(R.string.need_to_register_widget_again));
          views.setTextColor(R.id.tvErrorSubtitle, textColor6);
          // The reload button is hidden and detached because there is no baby to refresh. Tapping
          // the layout opens the configuration screen with its help flag instead.
          views.setViewVisibility(R.id.ID_RELOAD_BUTTON, View.GONE);
          views.setOnClickPendingIntent(R.id.ID_RELOAD_BUTTON, null);

          intent = new Intent(context, WidgetConfigurationActivity.class);
          intent.putExtra("show_widget_error_help", true);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          PendingIntent errorHelpPendingIntent = PendingIntent.getActivity(
              context, EvvoLinWidget.REQUEST_CODE_BASE_FOR_APP_EXECUTION + appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          if (pendingIntent == null) {
            Log.e(TAG, "runPendingIntent is null");
          }
          views.setOnClickPendingIntent(R.id.ID_LAYOUT, errorHelpPendingIntent);

          try {
            // The error layout is pushed here because returning null tells updateAppWidget to skip
            // its own push.
            appWidgetManager.updateAppWidget(appWidgetId, views);
          } catch (RuntimeException e) {
            Log.e(TAG, "Update error: " + Log.getStackTraceString(e));
          }
        }

        // The success branch restores every section that the error overlay hides.
        return null;
      } else {
        // hide an error message left from a previous update
        views.setViewVisibility(R.id.lyErrorMessage, View.GONE);
        views.setViewVisibility(R.id.tvFeedInfo, View.VISIBLE);
        views.setViewVisibility(R.id.tvFeedAdd1, View.VISIBLE);
        views.setViewVisibility(R.id.ivFoodType, View.VISIBLE);
        views.setViewVisibility(R.id.ivWasteType, View.VISIBLE);
        views.setViewVisibility(R.id.tvWasteDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tvWasteAdd1, View.VISIBLE);
        views.setViewVisibility(R.id.tvWasteType, View.VISIBLE);
        views.setViewVisibility(R.id.ivSleepType, View.VISIBLE);
        views.setViewVisibility(R.id.tvSleepDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tvSleepAdd1, View.VISIBLE);
        views.setViewVisibility(R.id.tvSleepType, View.VISIBLE);
        views.setViewVisibility(R.id.ID_RELOAD_BUTTON, View.VISIBLE);
      }

      // Without a profile there are no dates, so the redraw stops and the widget keeps its
      // previous content.
      BabyProfileResult babyProfileResult = babyListItem.getBabyProfileResult();
      if (babyProfileResult == null) {
        Log.e(TAG, "babyProfileResult is null! babyId = " + String.valueOf(thisBabyId));
        return null;
      }
      // The birthday takes precedence over the due date in the age and hungry logic below. The due
      // date is used only for the age text when no birthday is set.
      birthdayMillis = babyProfileResult.getBirthMillisInCurrentTimezone();
      bBirthdaySet = birthdayMillis > 0;
      dueDateMillis = babyProfileResult.getDueDateMillisInCurrentTimezone();
      bDueDateSet = dueDateMillis > 0;
      babyName = babyListItem.getBabyName();
    }

    boolean showHungryText = false;
    boolean showBabyIcon = false;
    boolean showLargeBirthInfo = false;

    float feedInfoTextSize;
    float breastTextSize;
    float pumpedTextSize;
    float weaningTextSize;

    // widget_layout is the 2x1 size, and only there does the favorite setting switch between waste
    // and sleep. Layouts this chain does not know fall back to the 2x1 text sizes.
    if (appWidgetInfo.initialLayout == R.layout.widget_layout) {
      if (widgetFavoriteItem == WIDGET_FAVORITE_ITEM_SLEEP) {
        views.setViewVisibility(R.id.layoutSleep, View.VISIBLE);
        views.setViewVisibility(R.id.layoutWaste, View.GONE);
      } else {
        views.setViewVisibility(R.id.layoutSleep, View.GONE);
        views.setViewVisibility(R.id.layoutWaste, View.VISIBLE);
      }

      feedInfoTextSize = context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_2x1);
      breastTextSize = context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_2x1);
      pumpedTextSize = context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_2x1);
      weaningTextSize = context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_2x1);

    } else if (appWidgetInfo.initialLayout == R.layout.widget_layout_2x2) {
      feedInfoTextSize = context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_2x2);
      breastTextSize = context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_2x2);
      pumpedTextSize = context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_2x2);
      weaningTextSize = context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_2x2);
    } else if (appWidgetInfo.initialLayout == R.layout.widget_layout_3x1) {
      // The 3x1 size and larger ones show the hungry status as text, not only as an icon.
      showHungryText = true;
      feedInfoTextSize = context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_3x1);
      breastTextSize = context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_3x1);
      pumpedTextSize = context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_3x1);
      weaningTextSize = context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_3x1);
    } else if (appWidgetInfo.initialLayout == R.layout.widget_layout_4x2) {
      showHungryText = true;
      // Only 4x2 and 5x2 load the baby photo and build the long age text.
      showBabyIcon = true;
      showLargeBirthInfo = true;
      feedInfoTextSize = context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_4x2);
      breastTextSize = context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_4x2);
      pumpedTextSize = context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_4x2);
      weaningTextSize = context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_4x2);
    } else if (appWidgetInfo.initialLayout == R.layout.widget_layout_5x2) {
      showHungryText = true;
      showBabyIcon = true;
      showLargeBirthInfo = true;
      feedInfoTextSize = context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_5x2);
      breastTextSize = context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_5x2);
      pumpedTextSize = context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_5x2);
      weaningTextSize = context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_5x2);
    } else {
      feedInfoTextSize = context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_2x1);
      breastTextSize = context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_2x1);
      pumpedTextSize = context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_2x1);
      weaningTextSize = context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_2x1);
    }

    views.setTextColor(R.id.tvFeedDelay, textColor1);
    views.setTextColor(R.id.tvFeedAdd1, textColor2);
    views.setTextColor(R.id.tvFeedInfo, textColor3);
    views.setTextColor(R.id.tvWasteDelay, textColor1);
    views.setTextColor(R.id.tvWasteAdd1, textColor2);
    views.setTextColor(R.id.tvWasteType, textColor3);
    views.setTextColor(R.id.tvSleepDelay, textColor1);
    views.setTextColor(R.id.tvSleepAdd1, textColor2);
    views.setTextColor(R.id.tvSleepType, textColor3);
    views.setTextColor(R.id.tvBirthdayOnWidget, textColor4);
    views.setTextColor(R.id.tvBabyName, textColor6);

    // Every size except 2x1 colors the total-amount views, which are filled further down.
    if (appWidgetInfo.initialLayout != R.layout.widget_layout) {
      views.setTextColor(R.id.tvTotalAmountTitle, textColor7);
      views.setTextColor(R.id.tvTotalAmountOfToday, textColor8);
    }

    // Glide fills ivBabyProfile through AppWidgetTarget, which pushes the bitmap to this widget id
    // by itself when loading finishes, after this method has returned.
    if (showBabyIcon) {
      // load baby photo
      BabyListItem babyListItem = BabyListManager.getInstance().getBabyListItem(thisBabyId);
      File downloadedFileForIcon = babyListItem.getDownloadedImageForIcon();

      // When no downloaded icon file exists, the layout's default image stays in place.
      if (downloadedFileForIcon != null && downloadedFileForIcon.exists()) {
        AppWidgetTarget appWidgetTarget = new AppWidgetTarget(
            context, views, R.id.ivBabyProfile, new int[]{appWidgetId});
        // The signature built from the file's last-modified time makes Glide reload the photo
        // after the file changes, instead of reusing its cached bitmap.
        Glide.with(context.getApplicationContext())
            .load(downloadedFileForIcon)
            .asBitmap()
            .signature(new StringSignature(String.valueOf(downloadedFileForIcon.lastModified())))
            .into(appWidgetTarget);
      }
    }

    views.setImageViewResource(R.id.ivAppIcon, bgId1);
    views.setImageViewResource(R.id.ivBackground, resSrc);
    // Converts the alpha percent setting to the 0 to 255 range: 80 gives 80 * 255 / 100 = 204, and
    // 100 gives 255.
    views.setInt(R.id.ivBackground, "setAlpha", SettingsUtil.getInstance().getWidgetBgAlphaPercent() * 255 / 100);
    
    // An empty or null baby name hides the name view.
    if (TextUtils.isEmpty(babyName)) {
      views.setViewVisibility(R.id.tvBabyName, View.GONE);
    } else {
      views.setViewVisibility(R.id.tvBabyName, View.VISIBLE);
      views.setTextViewText(R.id.tvBabyName, babyName);
    }

    String birthdayInfoText = "";
    int daysOfLife = 0;
    boolean bLife = false;
    long currentMillis = System.currentTimeMillis();

    // Days are counted from the birthday, or from the due date when there is no birthday. The
    // count then passes through getGrowthDay before formatting.
    if (bBirthdaySet) {
      daysOfLife = (int) EvvoLinUtils.getDaysBetween(birthdayMillis, currentMillis);
      daysOfLife = SettingsUtil.getInstance().getGrowthDay(daysOfLife);
      // A negative count selects n_days_ago with its absolute value, so -5 is formatted as 5. Zero
      // and positive counts use n_days.
      if (daysOfLife < 0)
        birthdayInfoText += context.getString(R.string.n_days_ago, -(daysOfLife));
      else
        birthdayInfoText += context.getString(R.string.n_days, daysOfLife);
      bLife = true;
    } else if (bDueDateSet) {
      daysOfLife = (int) EvvoLinUtils.getDaysBetween(dueDateMillis, currentMillis);
      daysOfLife = SettingsUtil.getInstance().getGrowthDay(daysOfLife);
      if (daysOfLife < 0)
        birthdayInfoText += context.getString(R.string.n_days_ago, -(daysOfLife));
      else
        birthdayInfoText += context.getString(R.string.n_days, daysOfLife);
      bLife = true;
    }

    // bLife is true whenever either date is set. daysOfLife stays 0 otherwise, and the feed
    // interval below is taken for that age.
    if (bLife) {
      if (showLargeBirthInfo) {
        int typeOfAgeExpression = SettingsUtil.getInstance().getTypeOfAgeExpressionInt();
        String daysString = "";
        // The long form joins the short day text, the weeks text and the months text through one
        // format string and upper-cases the result.
        long baseMillis = bBirthdaySet ? birthdayMillis : dueDateMillis;
        // Any other setting uses calendar month lengths.
        if (typeOfAgeExpression == SettingsUtil.TYPE_OF_AGE_EXPRESSION_BASED_ON_30_DAYS) {
          // The 30-day setting counts months of 30 days. Any other setting counts by calendar
          // month lengths.
          daysString = EvvoLinUtils.getDaysBasedOn30DdaysString(context, baseMillis, currentMillis);
        } else {
          daysString = EvvoLinUtils.getDaysBasedOnDaysOfMonthString(context, baseMillis, currentMillis);
        }

        String daysOfWeekString = EvvoLinUtils.getDaysBasedOnDaysOfWeekString(context, baseMillis, currentMillis);
        birthdayInfoText = context.getString(R.string.widget_large_birth_info_text,
            birthdayInfoText, daysOfWeekString, daysString).toUpperCase(); // all caps
      }

      views.setTextViewText(R.id.tvBirthdayOnWidget, birthdayInfoText);
      views.setViewVisibility(R.id.tvBirthdayOnWidget, View.VISIBLE);
    } else {
      // INVISIBLE, unlike GONE, keeps the view's space, so the layout does not shift when no date
      // is set.
      views.setTextViewText(R.id.tvBirthdayOnWidget, context.getString(R.string.n_days, 0));
      views.setViewVisibility(R.id.tvBirthdayOnWidget, View.INVISIBLE);
    }

    long nowMillis = System.currentTimeMillis();

    // Cached last events for this baby. A null result aborts, and the widget keeps its previous
    // content.
    widgetData = WidgetData.getInstance(context).loadFromStore(thisBabyId);
    if (widgetData == null) {
      Log.e(TAG, "widgetData is null. baby info is removed?");
      return null;
    }

    // This id keys both the hungry notification and its stored status in notifyHungryWarning and
    // clearHungryWarningNotified.
    int notificationId = widgetData.getNotificationId();

    ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(context);

    // Reference time for the hungry status: the remaining time below is this value minus now.
    long lastFeedFullMillis = widgetData.getLastFeedFullMillis();
    LastEventInfo lastFeedEvent = widgetData.getLastFeedTime();
    long lastFeedTimeMillis = lastFeedEvent.millis; // this means "STARTTIME" of milk feed
    LastEventInfo lastWasteEvent = widgetData.getLastWasteTime();
    long lastWasteTimeMillis = lastWasteEvent.millis; // this means "STARTTIME" of diaper waste 
    LastEventInfo lastSleepEvent = widgetData.getLastSleepTime();
    long lastSleepTimeMillis = lastSleepEvent.millis;
    int lastSleepTimeSpentTime = lastSleepEvent.spentTime;
    // Time the bottle total was last updated. It decides whether the total section is shown and
    // whether the total still belongs to today.
    long updatedMillis = widgetData.getUpdatedMillisOfTodayNursingBottle();
    String updatedAmountString = widgetData.getTotalAmountString(context);

    if (appWidgetInfo.initialLayout != R.layout.widget_layout) {
      String amountValueString = "";
      boolean bUpdatedAmountString = false;

      // Any update within the last 3 days (259,200,000 ms) shows the total section, as does any
      // stored update time with a non-empty total string. Otherwise the section is hidden.
      if (nowMillis - updatedMillis < 3 * DateUtils.DAY_IN_MILLIS)
        bUpdatedAmountString = true;

      if ((updatedMillis > 0 && !TextUtils.isEmpty(updatedAmountString)) || bUpdatedAmountString) {
        views.setViewVisibility(R.id.lyTotalAmountOfToday, View.VISIBLE);

        String todayDateString = EvvoLinUtils.getDateStringForKey(nowMillis);
        String updateDateString = EvvoLinUtils.getDateStringForKey(updatedMillis);
        // Dates are compared as day keys. A total last updated on an earlier day is shown as zero
        // in its stored unit, not as that day's amount.
        if (!todayDateString.equals(updateDateString)) {
          amountValueString = Util.getStringOfAmount(0f, widgetData.getTotalAmountUnitOfTodayNursingBottle());
          views.setTextViewText(R.id.tvTotalAmountOfToday, amountValueString);
        } else {
          // The 2x2 size shows the full total string and the other sizes show the short one. Both
          // are parsed as HTML, so markup in them is rendered.
          if (appWidgetInfo.initialLayout == R.layout.widget_layout_2x2) {
            amountValueString = updatedAmountString;
            views.setTextViewText(R.id.tvTotalAmountOfToday, Html.fromHtml(amountValueString));
          } else {
            amountValueString = widgetData.getTotalAmountStringSmall(context);
            views.setTextViewText(R.id.tvTotalAmountOfToday, Html.fromHtml(amountValueString));
          }
        }
      } else {
        views.setViewVisibility(R.id.lyTotalAmountOfToday, View.GONE);
      }
    }

    // With the end-time basis, a feed that has a recorded duration is timed from its end.
    // Otherwise it is timed from its start.
    if (basisTime == SettingsUtil.FEED_BASE_END_TIME && lastFeedEvent.spentTime > 0)
      lastFeedTimeMillis = lastFeedEvent.endMillis;
    // A sleep with a recorded duration is always timed from its end. The same duration switches
    // its label to the awake text further down.
    if (lastSleepTimeSpentTime > 0)
      lastSleepTimeMillis = lastSleepEvent.endMillis;
    
    // 시간을 업데이트!!!
    if (lastFeedTimeMillis > 0) {

      // calculate elapsed time from recorded time!
      long timeToNow = nowMillis - lastFeedTimeMillis;
      // Timestamps in the future clamp to zero, so they show the just-now text.
      if (timeToNow < 0) timeToNow = 0;
      timeToNow /= 1000;

      // Splits whole seconds into hours and the remaining minutes. For example, 7,530 s gives
      // hours 2 and minutes 125 - 120 = 5.
      long hours = timeToNow / 3600;
      long minutes = (timeToNow / 60) - (hours * 60);
      String feedTimeText;
      // Under one minute shows the just-now text. Whole hours with no extra minutes use the
      // hours-only text, and the rest use hours with minutes, or minutes alone.
      if (minutes < 1 && hours == 0) {
        feedTimeText = context.getString(R.string.widget_time_prefix_right);
      } else if (hours > 0) {
        if (minutes < 1)
          feedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), hours);
        else 
          feedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), hours, minutes);
      } else {
        feedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_minutes), minutes);
      }

      // After more than 48 hours, the count is replaced by the long-time text.
      if (hours > 48) {
        feedTimeText = context.getString(R.string.widget_time_prefix_long_time);
      }
      
      // A leading space pads the shorter texts: more than 24 hours, under one hour, or a
      // single-digit hour with under 10 minutes. So 3 h 5 min is padded, while 3 h 30 min and 12 h
      // 5 min are not.
      if (hours > 24 || hours == 0 || (hours < 10 && minutes < 10))
        feedTimeText = " " + feedTimeText;

      views.setTextViewText(R.id.tvFeedAdd1, context.getString(R.string.widget_time_postfix_before));
      views.setTextViewText(R.id.tvFeedDelay, feedTimeText);

      // The feed type picks the icon, the label and the text size. Type strings other than the
      // four compared here take the fallback branch.
      if (lastFeedEvent.type.equals("breast_feeding")) {
        views.setImageViewResource(R.id.ivFoodType, R.drawable.daily_buttons_breast_feeding);
        String lastBreastPosition = "";

        // The breast side code maps to a short marker. U and any unmatched code fall back to the
        // mother_milk text.
        if (lastFeedEvent.position.equals("U")) {
          lastBreastPosition = context.getString(R.string.mother_milk);
        } else if (lastFeedEvent.position.equals("L")) {
          lastBreastPosition = " L ";
        } else if (lastFeedEvent.position.equals("R")) {
          lastBreastPosition = " R ";
        } else if (lastFeedEvent.position.equals("B")) {
          lastBreastPosition = "L" + "\u2194" + "R";
        } else if (lastFeedEvent.position.equals("LTR")) {
          lastBreastPosition = "L" + "\u2192" + "R";
        } else if (lastFeedEvent.position.equals("RTL")) {
          lastBreastPosition = "L" + "\u2190" + "R";
        } else {
          lastBreastPosition = context.getString(R.string.mother_milk);
        }

        views.setTextViewText(R.id.tvFeedInfo, lastBreastPosition);

        // setTextViewTextSize exists on RemoteViews only from API 16 on; older versions keep the
        // layout's size. The mother_milk label uses the breast size, and the side markers use the
        // general size.
        if (Build.VERSION.SDK_INT >= 16) {
          if (lastBreastPosition.equals(context.getString(R.string.mother_milk)))
            views.setTextViewTextSize(R.id.tvFeedInfo, TypedValue.COMPLEX_UNIT_PX, breastTextSize);
          else
            views.setTextViewTextSize(R.id.tvFeedInfo, TypedValue.COMPLEX_UNIT_PX, feedInfoTextSize);
        }
      } else if (lastFeedEvent.type.equals("pumped_milk")) {
        views.setImageViewResource(R.id.ivFoodType, R.drawable.daily_buttons_pumped);
        views.setTextViewText(R.id.tvFeedInfo, context.getString(R.string.mother_milk_bottle));

        if (Build.VERSION.SDK_INT >= 16) {
          views.setTextViewTextSize(R.id.tvFeedInfo, TypedValue.COMPLEX_UNIT_PX, pumpedTextSize);
        }
      } else if (lastFeedEvent.type.equals("dried_milk")) {
        views.setImageViewResource(R.id.ivFoodType, R.drawable.daily_buttons_dry);
        views.setTextViewText(R.id.tvFeedInfo, context.getString(R.string.dry_milk));

        if (Build.VERSION.SDK_INT >= 16) {
          views.setTextViewTextSize(R.id.tvFeedInfo, TypedValue.COMPLEX_UNIT_PX, feedInfoTextSize);
        }
      } else if (lastFeedEvent.type.equals("weaning")) {
        views.setImageViewResource(R.id.ivFoodType, R.drawable.daily_buttons_weaning);
        views.setTextViewText(R.id.tvFeedInfo, context.getString(R.string.food));

        if (Build.VERSION.SDK_INT >= 16) {
          views.setTextViewTextSize(R.id.tvFeedInfo, TypedValue.COMPLEX_UNIT_PX, weaningTextSize);
        }
      } else { // TYPE_UNKNOWN
        // The fallback branch sets only the icon and size, so tvFeedInfo keeps whatever text the
        // layout holds.
        views.setImageViewResource(R.id.ivFoodType, R.drawable.daily_buttons_dry);

        if (Build.VERSION.SDK_INT >= 16) {
          views.setTextViewTextSize(R.id.tvFeedInfo, TypedValue.COMPLEX_UNIT_PX, feedInfoTextSize);
        }
      }

      views.setViewVisibility(R.id.ivFoodType, View.VISIBLE);
      views.setViewVisibility(R.id.tvFeedInfo, View.VISIBLE);

      // baby feed interval (widget)
      long intervalInMillis = EvvoLinUtils.getFeedIntervalByAge(daysOfLife);
      // The interval comes from the age in days, but a feedInterval setting from 30 to 360 minutes
      // replaces it, so 45 gives 2,700,000 ms. Other non-negative values keep the age-based
      // interval.
      if (feedInterval >= 30 && feedInterval <= 360)
        intervalInMillis = feedInterval * 60 * 1000;

      // A negative interval setting turns the status off: the status views are hidden and any
      // posted hungry notification is cancelled.
      if (feedInterval < 0) {
        clearHungryWarningNotified(context, notificationId);
        views.setViewVisibility(R.id.ivWarn, View.INVISIBLE);
        views.setViewVisibility(R.id.tvHungryText, View.INVISIBLE);
      } else {
        views.setViewVisibility(R.id.ivWarn, View.VISIBLE);
        views.setViewVisibility(R.id.tvHungryText, View.VISIBLE);

        // hungry status from the time remaining until the expected next feeding
        long remainTime = lastFeedFullMillis - nowMillis;
        // Both values stay empty and 0 only if no branch below assigns them, and every branch
        // does.
        String hungryText = "";
        int hungryTextColor = 0;
        // Only a known birthday produces a hungry status. With just a due date, status 00 is shown
        // and the notification is cleared.
        if (bBirthdaySet) {
          // Thresholds on the remaining time: at or below zero is very hungry, under a third of
          // the interval is hungry, under two thirds is normal full, and anything more is full.
          // With a 3 h interval and 1.5 h left, 5,400,000 ms is not under 3,600,000 but is under
          // 7,200,000, so the status is normal full.
          if (remainTime <= 0) {
            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_04);
            // This posts only when the status differs from the last one posted for this
            // notification id, so a redraw every minute does not repeat it.
            notifyHungryWarning(
                context, thisBabyId, babyName, notificationId, HUNGRY_STATUS_VERY_HUNGRY);
            hungryText = context.getString(R.string.hungry_status_very_hungry);
            hungryTextColor = context.getResources().getColor(R.color.hungry_status_4_text);
          } else if (remainTime < (intervalInMillis / 3)) {
            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_03);
            notifyHungryWarning(
                context, thisBabyId, babyName, notificationId, HUNGRY_STATUS_HUNGRY);
            hungryText = context.getString(R.string.hungry_status_hungry);
            hungryTextColor = context.getResources().getColor(R.color.hungry_status_3_text);
          } else if (remainTime < (intervalInMillis * 2 / 3)) {
            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_02);
            notifyHungryWarning(
                context, thisBabyId, babyName, notificationId, HUNGRY_STATUS_NORMAL_FULL);
            hungryText = context.getString(R.string.hungry_status_normal_full);
            hungryTextColor = context.getResources().getColor(R.color.hungry_status_2_text);
          } else if (remainTime < intervalInMillis) {
            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_01);
            notifyHungryWarning(
                context, thisBabyId, babyName, notificationId, HUNGRY_STATUS_FULL);
            hungryText = context.getString(R.string.hungry_status_full);
            hungryTextColor = context.getResources().getColor(R.color.hungry_status_1_text);
          } else {
            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_01);
            notifyHungryWarning(
                context, thisBabyId, babyName, notificationId, HUNGRY_STATUS_FULL);
            hungryText = context.getString(R.string.hungry_status_full);
            hungryTextColor = context.getResources().getColor(R.color.hungry_status_1_text);
          }
        } else {
          views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_00);
          clearHungryWarningNotified(context, notificationId);
          hungryText = context.getString(R.string.no_info_for_last_info);
          hungryTextColor = context.getResources().getColor(R.color.hungry_status_0_text);
        }
        // Only sizes with showHungryText fill in the text. The smaller sizes still switch the
        // view's visibility.
        if (showHungryText) {
          views.setTextViewText(R.id.tvHungryText, hungryText);
          views.setTextColor(R.id.tvHungryText, hungryTextColor);
        }
      }

    } else {
      // No record!
      views.setTextViewText(R.id.tvFeedDelay, context.getString(R.string.feeding_food));
      // With no feed recorded, the delay view shows the feeding label and the postfix view shows
      // the no-info text padded with spaces.
      views.setTextViewText(R.id.tvFeedAdd1, " " + context.getString(R.string.no_info_for_last_info) + " ");
      views.setViewVisibility(R.id.ivFoodType, View.INVISIBLE);

      // baby feed interval (widget)
      if (feedInterval < 0) {
        views.setViewVisibility(R.id.ivWarn, View.INVISIBLE);
        views.setViewVisibility(R.id.tvHungryText, View.INVISIBLE);
      } else {

        views.setViewVisibility(R.id.ivWarn, View.VISIBLE);
        views.setViewVisibility(R.id.tvHungryText, View.VISIBLE);
        views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_00);
        if (showHungryText) {
          views.setTextViewText(R.id.tvHungryText, context.getResources().getString(R.string.no_info_for_last_info));
          views.setTextColor(R.id.tvHungryText, context.getResources().getColor(R.color.hungry_status_0_text));
        }
      }

      // With no feed recorded, any earlier hungry notification is cleared, whatever the interval
      // setting is.
      clearHungryWarningNotified(context, notificationId);
    }

    // last diaper changing time
    if (lastWasteTimeMillis > 0) {
      // Diaper time uses the same hours-and-minutes split and texts as the feed time.
      long timeToNow = nowMillis - lastWasteTimeMillis;
      timeToNow /= 1000;

      long hours = timeToNow / 3600;
      long minutes = (timeToNow / 60) - (hours * 60);
      String diaperTimeText;
      if (minutes < 1 && hours == 0) {
        diaperTimeText = context.getString(R.string.widget_time_prefix_right);
      } else if (hours > 0) {
        if (minutes < 1)
          diaperTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), hours);
        else 
          diaperTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), hours, minutes);
      } else {
        diaperTimeText = String.format(context.getString(R.string.widget_time_prefix_n_minutes), minutes);
      }

      // The long-time cutoff for diapers is 96 hours, not the 48 used for feeds.
      if (hours > 96) {
        diaperTimeText = context.getString(R.string.widget_time_prefix_long_time);
      }

      // The padding rule matches the feed rule, except that the upper bound is 96 hours instead of
      // 24.
      if (hours > 96 || hours == 0 || (hours < 10 && minutes < 10))
        diaperTimeText = " " + diaperTimeText;
        
      views.setTextViewText(R.id.tvWasteAdd1, context.getString(R.string.widget_time_postfix_before));
      views.setTextViewText(R.id.tvWasteDelay, diaperTimeText);

      String diaperTypeText = "";
      // "pee" maps to urine and "poo" to feces. Any other type string shows the both text.
      if (lastWasteEvent.type.equals("pee")) {
        diaperTypeText = context.getString(R.string.urine);
        views.setTextViewText(R.id.tvWasteType, diaperTypeText);
      } else if (lastWasteEvent.type.equals("poo")) {
        diaperTypeText = context.getString(R.string.feces);
        views.setTextViewText(R.id.tvWasteType, diaperTypeText);
      } else {
        diaperTypeText = context.getString(R.string.both_urine_and_feces);
        views.setTextViewText(R.id.tvWasteType, diaperTypeText);
      }

    } else {
      // With no diaper record, the type view is emptied so no earlier text remains.
      views.setTextViewText(R.id.tvWasteDelay, context.getString(R.string.diaper));
      views.setTextViewText(R.id.tvWasteAdd1, " " + context.getString(R.string.no_info_for_last_info) + " ");
      views.setTextViewText(R.id.tvWasteType, "");
    }

    // last sleep time
    if (lastSleepTimeMillis > 0) {

      // Sleep time is timed from the end of the sleep when it has a duration, as set up earlier.
      long timeToNow = nowMillis - lastSleepTimeMillis;
      timeToNow /= 1000;

      long hours = timeToNow / 3600;
      long minutes = (timeToNow / 60) - (hours * 60);
      String sleepTimeText;
      if (minutes < 1 && hours == 0) {
        sleepTimeText = context.getString(R.string.widget_time_prefix_right);
      } else if (hours > 0) {
        if (minutes < 1)
          sleepTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), hours);
        else 
          sleepTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), hours, minutes);
      } else {
        sleepTimeText = String.format(context.getString(R.string.widget_time_prefix_n_minutes), minutes);
      }

      // As with feeds, more than 48 hours shows the long-time text.
      if (hours > 48) {
        sleepTimeText = context.getString(R.string.widget_time_prefix_long_time);
      }

      // Padding here uses a 96-hour bound. The postfix gets a trailing space except when both the
      // hours and the minutes have two digits or more: 12 h 30 min has no trailing space, 12 h 5
      // min has one.
      if (hours > 96 || hours == 0 || (hours < 10 && minutes < 10)) {
        sleepTimeText = " " + sleepTimeText;

        views.setTextViewText(R.id.tvSleepAdd1, context.getString(R.string.widget_time_postfix_before) + " ");
      } else if (hours >= 10 && minutes >= 10) {
        views.setTextViewText(R.id.tvSleepAdd1, context.getString(R.string.widget_time_postfix_before));
      } else {
        views.setTextViewText(R.id.tvSleepAdd1, context.getString(R.string.widget_time_postfix_before) + " ");
      }

      views.setTextViewText(R.id.tvSleepDelay, sleepTimeText);

      String sleepTypeText = "";
      // The label is looked up by the event's type key through the database helper.
      sleepTypeText = helper.getStringByKey(context, lastSleepEvent.type);
      // A finished sleep appends the awake text when isKoreanUser returns true. In every other
      // case the awake text replaces the label.
      if (lastSleepTimeSpentTime > 0) {
        if (Util.isKoreanUser(context))
          sleepTypeText += " " + context.getString(R.string.awake);
        else
          sleepTypeText = context.getString(R.string.awake);
      }
      views.setTextViewText(R.id.tvSleepType, sleepTypeText);
    } else {
      // With no sleep record, the type view is emptied, as in the diaper case.
      views.setTextViewText(R.id.tvSleepDelay, context.getString(R.string.sleep));
      views.setTextViewText(R.id.tvSleepAdd1, " " + context.getString(R.string.no_info_for_last_info) + " ");
      views.setTextViewText(R.id.tvSleepType, "");
    }

    return views;
  }

  /**
   * Draws only the overlay with the loading text, on a fresh RemoteViews of the widget's layout,
   * and pushes it at once. It returns without doing anything when the id has no provider info.
   */
  public static void showLoadingToWidget(Context context, int appWidgetId) {
    String packageName = context.getPackageName();
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
    if (appWidgetInfo == null) {
      return;
    }
    RemoteViews views = new RemoteViews(packageName, appWidgetInfo.initialLayout);

    SettingsUtil.initializeInstance(context);
    // Uses the same background rule as the full redraw: 0 is light, and any other value is dark.
    int pickedBgType = SettingsUtil.getInstance().getWidgetBackgroundInt();
    int bgDrawableId = R.drawable.bg_box_widget_light;
    int textColor1 = 0;

    views.setViewVisibility(R.id.lyErrorMessage, View.VISIBLE);

    if (pickedBgType == 0) {
      bgDrawableId = R.drawable.bg_box_widget_light;
      textColor1 = context.getResources().getColor(R.color.primaryBlue);
    } else {
      bgDrawableId = R.drawable.bg_box_widget_dark;
      textColor1 = context.getResources().getColor(R.color.white);
    }
    views.setInt(R.id.lyErrorMessage, "setBackgroundResource", bgDrawableId);
    views.setTextViewText(R.id.tvErrorTitle, context.getString(R.string.loading___));
    views.setTextColor(R.id.tvErrorTitle, textColor1);
    // The subtitle is hidden because the loading state shows only a title.
    views.setViewVisibility(R.id.tvErrorSubtitle, View.GONE);
    views.setTextColor(R.id.tvErrorSubtitle, textColor1);

    // A failed push is logged. No error is counted here, unlike in updateAppWidget.
    try {
      appWidgetManager.updateAppWidget(appWidgetId, views);
    } catch (RuntimeException e) {
      Log.e(TAG, "Update error: " + Log.getStackTraceString(e));
    }
  }

  /**
   * One key per notification id, so id 7 gives "last_hungry_warning_notified_type_7".
   */
  private static String getPrefKeyLastHungryWarningNotifiedType(int notificationId) {
    return "last_hungry_warning_notified_type_" + notificationId;
  }

  // Notifies the hungry status once per status change if it is enabled in the settings.
  private static void notifyHungryWarning(
      Context context, String babyId, String babyName, int notificationId, int hungryStatus) {

    // When the master switch is off, any notification already posted is cancelled and the stored
    // status is reset.
    if (!SettingsUtil.getInstance().getEnableToNotifyHungryStatusFromWidget()) {
      clearHungryWarningNotified(context, notificationId);

      return;
    }

    String appKey = "evvolin_pref";
    SharedPreferences pref = context.getSharedPreferences(appKey, Context.MODE_PRIVATE);
    // -1 means nothing has been posted since the last clear. Only a status that differs from the
    // stored one goes on.
    int lastNotifiedHungryStatus = pref.getInt(getPrefKeyLastHungryWarningNotifiedType(notificationId), -1);
    if (hungryStatus == lastNotifiedHungryStatus) {
      // already notified.
      return;
    }

    int hungryIcon = 0;
    String hungryText = "";
    boolean bEnable = false;

    // The status picks the icon, the text and its own switch. An unlisted status leaves the switch
    // false and ends in the clear below.
    switch (hungryStatus) {
      case HUNGRY_STATUS_FULL:
        hungryIcon = R.drawable.widget_status_01;
        hungryText = context.getString(R.string.hungry_status_full);
        bEnable = SettingsUtil.getInstance().getNotifyFullStatusFromWidget();
        break;
      case HUNGRY_STATUS_NORMAL_FULL:
        hungryIcon = R.drawable.widget_status_02;
        hungryText = context.getString(R.string.hungry_status_normal_full);
        bEnable = SettingsUtil.getInstance().getNotifyNormalFullStatusFromWidget();
        break;
      case HUNGRY_STATUS_HUNGRY:
        hungryIcon = R.drawable.widget_status_03;
        hungryText = context.getString(R.string.hungry_status_hungry);
        bEnable = SettingsUtil.getInstance().getNotifyHungryStatusFromWidget();
        break;
      case HUNGRY_STATUS_VERY_HUNGRY:
        hungryIcon = R.drawable.widget_status_04;
        hungryText = context.getString(R.string.hungry_status_very_hungry);
        bEnable = SettingsUtil.getInstance().getNotifyVeryHungryStatusFromWidget();
        break;
      default:
        break;
    }

    // Clearing also resets the stored status to -1. If this level is enabled again later, it can
    // be posted again.
    if (!bEnable) {
      // The current status is disabled.
      clearHungryWarningNotified(context, notificationId);
      return;
    }

    // The title combines the status text and the baby name, and the ticker combines the
    // notification label and the status text.
    String title = context.getString(R.string.format_string_and_bracket_string, hungryText, babyName); 
    String content = context.getString(R.string.check_if_baby_is_hungry);
    String ticker = context.getString(R.string.format_string_dash_string,
        context.getString(R.string.feeding_status_notification), hungryText);

    // Tapping the notification opens the app with this baby preselected.
    Intent intent = new Intent(context, EvvoLin.class);
    intent.putExtra(EXTRA_KEY_SELECTED_BABY_ID, babyId);
    // SINGLE_TOP reuses the activity if it is already on top, and REORDER_TO_FRONT brings an
    // existing instance forward instead of creating another.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    int requestCode = REQUEST_CODE_BASE_FOR_APP_EXECUTION + notificationId;
    PendingIntent contentIntent = PendingIntent.getActivity(
        context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Opens the settings at the feed-status screen. It is wired to the action button of the custom
    // view below.
    Intent settingsIntent = new Intent(context, SettingsActivity.class);
    settingsIntent.putExtra("PREFERENCE_SCREEN_KEY", context.getString(R.string.pref_key_screen_for_feed_status));
    PendingIntent settingsPendingIntent = PendingIntent.getActivity(
        context, requestCode, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // The custom view is attached only through setContent in the builder used before Android O.
    RemoteViews notificationViews =
        new RemoteViews(context.getPackageName(), R.layout.layout_of_simple_action_notification);
    notificationViews.setImageViewResource(R.id.ivNotificationIcon, hungryIcon);
    notificationViews.setTextViewText(R.id.tvNotificationTime,
        EvvoLinUtils.getNotificationTimeStringFromMillis(context, System.currentTimeMillis(),
            Util.is24Format(context)));
    notificationViews.setTextViewText(R.id.tvNotificationTitle, title);
    notificationViews.setTextViewText(R.id.tvNotificationText, content);
    notificationViews.setOnClickPendingIntent(R.id.btNotificationActionButton, settingsPendingIntent);

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Registered with low importance before every post on Android O and later. Notifications
      // there need a channel.
      nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_HUNGRY_CHANNEL_ID,
          NOTIFICATION_HUNGRY_CHANNEL_TITLE, NotificationManager.IMPORTANCE_LOW));
      // The id is the base plus notificationId, so a new status replaces the earlier notification
      // for the same id. Auto-cancel removes it once it is tapped.
      nm.notify(Constant.NOTIFICATION_ID_BASE_FOR_WIDGET_HUNGRY_NOTIFICATION + notificationId,
          new Notification.Builder(context, NOTIFICATION_HUNGRY_CHANNEL_ID)
              .setWhen(System.currentTimeMillis())
              .setContentTitle(title)
              .setContentText(content)
              .setSmallIcon(R.drawable.ic_evvolin_notification)
              .setTicker(ticker)
              .setAutoCancel(true)
              .setContentIntent(contentIntent)
              .setVisibility(Notification.VISIBILITY_PUBLIC)
              .build());
    } else {
      // The support builder covers versions before O, where no channel is needed.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setSmallIcon(R.drawable.ic_evvolin_notification);
      builder.setTicker(ticker);
      builder.setWhen(System.currentTimeMillis());
      builder.setContentTitle(title);
      builder.setContentText(content);
      // The custom layout carries the icon, the time in 12- or 24-hour form, the texts and the
      // settings action button.
      builder.setContent(notificationViews);
      builder.setContentIntent(contentIntent);
      builder.setAutoCancel(true);
      builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      nm.notify(Constant.NOTIFICATION_ID_BASE_FOR_WIDGET_HUNGRY_NOTIFICATION + notificationId, builder.build());
    }

    // The status is stored after posting. The next redraw with the same status then stops at the
    // duplicate check.
    pref.edit().putInt(getPrefKeyLastHungryWarningNotifiedType(notificationId), hungryStatus).apply();
  }

  /**
   * Resets the stored status to -1 and cancels the notification. Both steps are skipped when the
   * stored value is already below zero or was never stored.
   */
  private static void clearHungryWarningNotified(Context context, int notificationId) {
    String appKey = "evvolin_pref";
    SharedPreferences pref = context.getSharedPreferences(appKey, Context.MODE_PRIVATE);
    if (pref.getInt(getPrefKeyLastHungryWarningNotifiedType(notificationId), -1) < 0) {
      // already cleared.
      return;
    }

    // The reset lets the next status change post again, even if it is the same status as before
    // the clear.
    pref.edit().putInt(getPrefKeyLastHungryWarningNotifiedType(notificationId), -1).apply();

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses the same base-plus-id scheme as the posting code, so it cancels exactly the
    // notification that notifyHungryWarning posted for this id.
    nm.cancel(Constant.NOTIFICATION_ID_BASE_FOR_WIDGET_HUNGRY_NOTIFICATION + notificationId);
  }

}
