/*
 * Robolectric tests that drive the baby-care app through its screens and then check what landed in
 * the local database, shared preferences, the server API and the shadowed system services. The
 * screens covered are the main screen's stopwatches, the quick note, the feeding alarm, the
 * home-screen widgets, the age and growth screens and the backend test screen. Every test starts
 * from freshInstall and signs up one user with one baby through TestApp, then builds the
 * activities it needs and taps their views. The app does part of its work on background threads,
 * so settle, waitFor and press alternate between draining the main looper and sleeping in real
 * time. recordOnServer writes records through the API directly to simulate a second device.
 */
package obvetra.application.evvolin;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import obvetra.application.evvolin.adapter.DailyItemReorderAdapter;
import obvetra.application.evvolin.backend.api.Activity;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.QuickNote;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.test.ActivityRecordTestActivity;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.widget.EvvoLinWidget;
import obvetra.application.evvolin.widget.WidgetDataRefreshService;
import obvetra.application.evvolin.widget.EvvoLinWidget_2x2;
import obvetra.application.evvolin.widget.EvvoLinWidget_4x2;
import obvetra.application.evvolin.widget.WidgetConfigurationActivity;
import obvetra.application.evvolin.widget.WidgetData;
import obvetra.application.evvolin.model.StopWatchMotherMilk;
import obvetra.application.evvolin.ui.DailyItemStopWatch.MotherMilkBottleStopWatchView;
import obvetra.application.evvolin.ui.DailyItemStopWatch.MotherMilkStopWatchView;
import obvetra.application.evvolin.data.DailyRecordItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AreaB2Test {

    /** Each test starts like a fresh install (with the caches that freshInstall does not drop yet). */
    @Before
    public void freshInstall() {
        TestApp.freshInstall();
    }

    /**
     * Waits a fixed time of about 1.5 s: 30 rounds, each draining the main looper and then
     * sleeping 50 ms, so that posted main-thread work and background threads both get to run. It
     * checks nothing, so callers assert afterwards, and a task slower than that window can still
     * be unfinished.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Lets the main looper and the app's background work run until the condition holds (at most 10 s). */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Runs at most 200 rounds of 50 ms, which is the 10 s limit. The condition is checked
        // before each round, so a condition that already holds returns at once without idling.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks the condition once more and asserts it, so a timeout fails the test here instead
        // of letting it go on with stale state.
        assertTrue(condition.call());
    }

    /** A menu tap, a while after the last one (the main screen drops taps within a second). */
    private static void clickMenu(android.app.Activity activity, int id) {
        // idleFor moves the looper clock forward one second and runs the tasks due in that time,
        // so the tap falls outside the main screen's one-second tap filter.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(id);
    }

    /**
     * Finds a daily item by its buttonId rather than by its position, because the adapter's order
     * can differ. It scrolls to the item and idles so that the RecyclerView lays out and binds a
     * holder, since findViewHolderForAdapterPosition gives no holder for an unbound position. It
     * throws AssertionError when no item has the id.
     */
    private static View typeButton(EvvoLin activity, int buttonId) {
        RecyclerView recycler = activity.findViewById(R.id.recycler_main_daily_item);
        DailyItemReorderAdapter adapter = (DailyItemReorderAdapter) recycler.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (adapter.getItem(p).buttonId == buttonId) {
                recycler.scrollToPosition(p);
                shadowOf(Looper.getMainLooper()).idle();
                return recycler.findViewHolderForAdapterPosition(p).itemView;
            }
        }
        throw new AssertionError("no button " + buttonId);
    }

    @Test
    public void stopwatches() throws Exception {
        // The returned baby id is used later to query the server for the records this test sends.
        String babyId = TestApp.signUpWithBaby("tb2-sw@example.com", "Mia");
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before any tap.
        EvvoLin activity = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        // breast feeding: long press, left, right, pause, finish
        typeButton(activity, 0).performLongClick();
        settle();
        View panel = activity.findViewById(R.id.stopwatch_layout_for_mother_milk);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's parent is the stopwatch view, and the test reaches its model so it can move
        // the timestamps back instead of waiting real minutes.
        StopWatchMotherMilk watch = ((MotherMilkStopWatchView) panel.getParent()).getStopWatchMotherMilk();
        // The tempId identifies the local record before and after sync, so it is read while the
        // stopwatch is still running.
        String tempId = watch.tempId;
        panel.findViewById(R.id.leftControlLayout).performClick();   // both running: stop the left
        panel.findViewById(R.id.leftControlLayout).performClick();   // feed on the left
        // eight minutes pass, from a start on the minute: the app counts a side from the start's
        // minute, so a start late in its minute would add one
        watch.startTime -= 8 * 60000L + watch.startTime % 60000L;
        // Moving the left side's resume time back by the same 8 minutes gives it 8 minutes of
        // running time when the right side takes over.
        watch.lastLeftResumeTime -= 8 * 60000L;
        panel.findViewById(R.id.rightControlLayout).performClick();  // switch to the right
        // Both resume times move back, so 3 minutes have passed whichever side's time the app
        // reads for the running side.
        watch.lastLeftResumeTime -= 3 * 60000L;                      // three minutes pass
        watch.lastRightResumeTime -= 3 * 60000L;
        panel.findViewById(R.id.rightControlLayout).performClick();  // pause
        panel.findViewById(R.id.finishControlLayout).performClick();
        final ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(activity);
        // The lambda reads the row again on every call, so it sees the dirty flag drop to 0 once
        // the sync has written it back.
        waitFor(() -> db.getEventDataByTempId(tempId).getDirty() == 0);   // up-synced
        assertEquals(View.GONE, panel.getVisibility());
        DailyRecordItem item = db.getEventDataByTempId(tempId);
        // Feeding left and then right is expected to give the position "LTR", with whole minutes
        // of 8 for the left and 3 for the right.
        assertEquals("LTR", item.getPosition());
        assertEquals(8, item.getSpentTime());
        assertEquals(3, item.getSpentTime2());
        // The server's first record must carry the same server id that the local row received from
        // the sync.
        ActivityRecordResult sent = Activity.getActivityRecord(new ActivityRecordListParams(babyId), false).getData().getActivityRecordResults()[0];
        assertEquals(item.getActivityId(), sent.get_id());
        // The option serialized with Gson holds the left side in seconds: 8 min × 60 = 480,
        // written as a double.
        assertTrue(new com.google.gson.Gson().toJson(sent.getOption()).contains("\"left_duration\":480.0"));

        // settings: stopwatches start on a short tap, none for sleep
        clickMenu(activity, R.id.ID_SET_STOP_WATCH);
        // getLatestDialog returns the dialog that the menu tap just opened.
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) settings.findViewById(R.id.cbUseStopWatchForSleep)).setChecked(false);
        ((android.widget.RadioButton) settings.findViewById(R.id.rbShortTouch)).setChecked(true);
        settings.findViewById(R.id.btOk).performClick();
        // Mode 0 is MODE_PRIVATE, the same preferences file that the stopwatch settings write to.
        SharedPreferences pref = activity.getSharedPreferences("evvolin_pref", 0);
        // The default passed is true and the one below is -1, so each assertion passes only if the
        // dialog actually wrote the key.
        assertFalse(pref.getBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FOR_SLEEP, true));
        assertEquals(StopWatchManager.GESTURE_TYPE_SHORT_PRESS, pref.getInt(StopWatchManager.PREF_KEY_STOPWATCH_GESTURE_TYPE, -1));

        // bottle: a tap starts it now; one more portion, then finish
        typeButton(activity, 1).performClick();
        settle();
        View bottle = activity.findViewById(R.id.stopwatch_layout_for_mother_milk_bottle);
        assertEquals(View.VISIBLE, bottle.getVisibility());
        String bottleTempId = ((MotherMilkBottleStopWatchView) bottle.getParent()).getStopWatchMotherMilkBottle().tempId;
        // Reading the amount that the stopwatch shows keeps the expected total independent of its
        // default value.
        float amount = Float.parseFloat(text(bottle, R.id.etAmountInStopWatch));
        bottle.findViewById(R.id.plusControlLayoutForMMB).performClick();
        bottle.findViewById(R.id.finishControlLayoutForMMB).performClick();
        settle();
        // One tap on plus is expected to add 5 to the stored amount, and the delta of 0.01 absorbs
        // float rounding.
        assertEquals(amount + 5, ActivityRecordDatabaseHelper.getInstance(activity).getEventDataByTempId(bottleTempId).getAmount(), 0.01);
    }

    @Test
    public void quickNote() throws Exception {
        TestApp.signUpWithBaby("tb2-qn@example.com", "Noa");
        EvvoLin activity = Robolectric.buildActivity(EvvoLin.class).setup().get();
        View header = activity.findViewById(R.id.quicknoteLayout);
        android.widget.TextView shown = (android.widget.TextView) header.findViewById(R.id.tvQuicknote);
        // The header text is filled in asynchronously, so the test waits for the default tip
        // before opening the dialog.
        waitFor(() -> activity.getString(R.string.tr_quickNote_defaultTipText).equals(shown.getText().toString()));

        // save a new note from the header
        header.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.etNote)).setText("Buy diapers");
        dialog.findViewById(R.id.btSave).performClick();
        waitFor(() -> "Buy diapers".equals(shown.getText().toString()));
        // Checks that the save also reached the server as a single note.
        QuickNoteResult[] notes = QuickNote.getQuickNoteList().getData();
        assertEquals(1, notes.length);
        assertEquals("Buy diapers", notes[0].getContent());

        // edit it, and hide it from the main screen
        header.performClick();
        dialog = ShadowDialog.getLatestDialog();
        android.widget.EditText et = (android.widget.EditText) dialog.findViewById(R.id.etNote);
        assertEquals("Buy diapers", et.getText().toString());
        et.setText("Buy wipes");
        // btViewOnMain is tapped before btSave, so the save carries both the new text and the
        // hidden state; the header then goes GONE while its text still updates.
        dialog.findViewById(R.id.btViewOnMain).performClick();
        dialog.findViewById(R.id.btSave).performClick();
        waitFor(() -> "Buy wipes".equals(shown.getText().toString()));
        assertEquals(View.GONE, header.getVisibility());
        notes = QuickNote.getQuickNoteList().getData();
        assertEquals(1, notes.length);
        assertEquals("Buy wipes", notes[0].getContent());

        // delete its text from the menu
        clickMenu(activity, R.id.ID_USE_QUICK_NOTE);
        // The dialog reference is kept, because the delete button opens a confirmation that
        // getLatestDialog returns next.
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk_button).performClick();
        // After confirming, the change is saved from the original note dialog, not from the
        // confirmation.
        dialog.findViewById(R.id.btSave).performClick();
        // The lambda needs an effectively final variable, and dialog is reassigned above.
        android.app.Dialog last = dialog;
        waitFor(() -> !last.isShowing());
        // Deleting clears the text but keeps the note on the server, so the list still has an
        // entry at index 0 with empty content.
        assertEquals("", QuickNote.getQuickNoteList().getData()[0].getContent());
    }

    @Test
    public void feedingAlarm() throws Exception {
        TestApp.signUpWithBaby("tb2-al@example.com", "Ivy");
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        clickMenu(main, R.id.ID_ALARM);
        // getNextStartedActivity removes the intent from the queue, so each intent can be read
        // only once.
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmMain.class.getName(), intent.getComponent().getClassName());
        // The default of 0 makes the assertion below fail when the extra is missing.
        long recommended = intent.getLongExtra("extra_key_recommended_time", 0);
        assertTrue(recommended > System.currentTimeMillis());

        // Passing the same intent gives AlarmMain the recommended time as its starting point.
        AlarmMain alarmMain = Robolectric.buildActivity(AlarmMain.class, intent).setup().get();
        alarmMain.findViewById(R.id.SetDateTime).performClick();
        assertTrue(alarmMain.isFinishing());
        android.app.AlarmManager am = (android.app.AlarmManager) alarmMain.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The trigger is the recommended time cut down to the minute; for example 185500 ms minus
        // 185500 % 60000 = 5500 gives 180000.
        assertEquals(recommended - recommended % 60000, alarm.getTriggerAtMs());
        assertEquals(alarm.getTriggerAtMs(), alarmMain.getSharedPreferences("prefs", 0).getLong("trigger_time", 0));
        android.app.NotificationManager nm = (android.app.NotificationManager) alarmMain.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the alarm is pending, the "added" notification is shown.
        assertNotNull(shadowOf(nm).getNotification(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED));

        // the alarm goes off
        alarm.operation.send();
        settle();
        assertNull(shadowOf(nm).getNotification(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_ADDED));
        assertNotNull(shadowOf(nm).getNotification(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED));
        // The popup is started from the application context, so its intent is taken from the
        // application's shadow.
        android.content.Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmMessageActivity.class.getName(), popup.getComponent().getClassName());
        AlarmMessageActivity message = Robolectric.buildActivity(AlarmMessageActivity.class, popup).setup().get();
        message.findViewById(R.id.AlarmMessageRunApp).performClick();
        assertEquals(EvvoLin.class.getName(), shadowOf(message).getNextStartedActivity().getComponent().getClassName());
        // Tapping to run the app removes the "completed" notification and the stored trigger time.
        assertNull(shadowOf(nm).getNotification(Constant.NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED));
        assertFalse(message.getSharedPreferences("prefs", 0).contains("trigger_time"));
    }

    @Test
    public void homeScreenWidget() throws Exception {
        String babyId = TestApp.signUpWithBaby("tb2-wg@example.com", "Leo");
        ActivityController<EvvoLin> controller = Robolectric.buildActivity(EvvoLin.class).setup();
        settle();
        // With the default long-press gesture, a short tap records the feeding at once without
        // opening a stopwatch.
        typeButton(controller.get(), 0).performClick();   // a breast feeding now
        final Context app = RuntimeEnvironment.getApplication();
        // The widget data store gets the feeding time asynchronously, and the test waits for a
        // time after 0.
        waitFor(() -> WidgetData.getInstance(app).loadFromStore(babyId).getLastFeedTime().millis > 0);
        controller.pause();
        // in Settings: notify the "full" status too
        app.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putBoolean(app.getString(R.string.pref_key_notify_full_status), true).commit();

        // the launcher binds a 4x2 widget and starts its configuration; the user picks the baby
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        // There is no launcher in the test, so the provider is registered with the shadow
        // AppWidgetManager and a widget id is bound to it by hand.
        ComponentName provider = new ComponentName(app, EvvoLinWidget_4x2.class);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.initialLayout = R.layout.widget_layout_4x2;
        shadowOf(awm).addInstalledProvider(info);
        // The same id is used to bind, configure, update and read the widget.
        int widgetId = 7;
        shadowOf(awm).bindAppWidgetId(widgetId, provider);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();
        // Item 0 is picked; the account has only one baby.
        shadowOf(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        settle();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(babyId, WidgetConfigurationActivity.getBabyIdForThisWidget(app, widgetId));

        // Android updates the widget
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        settle();
        // getViewFor returns the view built from the RemoteViews that the provider last applied to
        // this id.
        View widget = shadowOf(awm).getViewFor(widgetId);
        assertEquals("Leo", text(widget, R.id.tvBabyName));
        assertEquals(app.getString(R.string.mother_milk), text(widget, R.id.tvFeedInfo));
        assertEquals(app.getString(R.string.hungry_status_full), text(widget, R.id.tvHungryText));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the full-status notification turned on above, exactly one notification is expected,
        // titled with the baby's name.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title").contains("Leo"));
        // another caregiver records a diaper; the reload button fetches it
        recordOnServer(babyId, ActivityRecord.TYPE_DIAPER, new OptionDiaper(OptionDiaper.DIAPER_TYPE_PEE, null), 10);
        widget.findViewById(R.id.ID_RELOAD_BUTTON).performClick();
        settle();
        // Started services are drained until the refresh service's intent comes up; intents
        // without a component are skipped.
        Intent refresh;
        do {
            refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (refresh.getComponent() == null
                || !WidgetDataRefreshService.class.getName().equals(refresh.getComponent().getClassName()));
        // Robolectric does not run started services by itself, so the test builds the service and
        // calls onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(WidgetDataRefreshService.class, refresh).create().startCommand(0, 1);
        android.app.PendingIntent reload = null;
        // Polls every scheduled alarm for up to 10 s until one carries ACTION_RELOAD, which the
        // refresh work schedules once it is done; the main looper is not idled here.
        for (int i = 0; i < 200 && reload == null; i++) {
            Thread.sleep(50);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                if (EvvoLinWidget.ACTION_RELOAD.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) reload = alarm.operation;
            }
        }
        reload.send();
        settle();
        widget = shadowOf(awm).getViewFor(widgetId);
        // The waste delay shows the minutes since the diaper recorded 10 minutes ago; trim drops
        // any spacing around the formatted text.
        assertEquals(String.format(app.getString(R.string.widget_time_prefix_n_minutes), 10), text(widget, R.id.tvWasteDelay).trim());
    }

    @Test
    public void ageButtonAndGrowthInfo() throws Exception {
        TestApp.signUpWithBaby("tb2-ag@example.com", "Ana");
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        // first tap: choose how the age is shown, then the growth info opens
        main.findViewById(R.id.btBirth).performClick();
        android.support.v7.app.AlertDialog styles = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // List item 1 is chosen, and SettingsUtil is then expected to hold index 1 as the age
        // expression.
        shadowOf(styles.getListView()).performItemClick(1);
        styles.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SettingsUtil.getInstance().getTypeOfAgeExpressionInt());
        Intent growth = shadowOf(main).getNextStartedActivity();
        assertEquals(EvvoLinGrowthInfoActivity.class.getName(), growth.getComponent().getClassName());
        // The growth screen receives the age in days, which must be positive for a baby that has
        // been registered.
        assertTrue(growth.getIntExtra("days", -1) > 0);

        EvvoLinGrowthInfoActivity info = Robolectric.buildActivity(EvvoLinGrowthInfoActivity.class, growth).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping ibPrev 24 times is expected to land on the page for months 0 to 1, which the
        // assertions below check.
        for (int i = 0; i < 24; i++) info.findViewById(R.id.ibPrev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(info.getString(R.string.from_n_month_to_next_month), 0, 1), text(info.getWindow().getDecorView(), R.id.tvDays));
        assertEquals(info.getResources().getStringArray(R.array.growth_month_0)[0], text(info.getWindow().getDecorView(), R.id.tvDetailBodyInfo));
        info.findViewById(R.id.ibNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = info.findViewById(R.id.view_pager);
        // After ibNext, the texts are read under the view pager, so they come from the page it now
        // shows.
        assertEquals(info.getResources().getStringArray(R.array.growth_month_1)[0], text(page, R.id.tvDetailBodyInfo));
        assertEquals(String.format(info.getString(R.string.growth_days_weight), 5.68), text(page, R.id.tvBoyWeight));
    }

    /** Taps a button of the backend test screen and waits for its task to write the result. */
    private static String press(android.app.Activity screen, int id) throws InterruptedException {
        // Tapping can change the result text at once, so the text captured right after the click
        // is the baseline for the loop.
        android.widget.TextView result = (android.widget.TextView) screen.findViewById(R.id.tvResult);
        screen.findViewById(id).performClick();
        String running = result.getText().toString();
        for (int i = 0; i < 200 && (result.getText().toString().equals(running) || result.getText().toString().contains("\uC911")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.getText().toString();
    }

    @Test
    public void backendTestScreen() throws Exception {
        String babyId = TestApp.signUpWithBaby("tb2-bt@example.com", "Kai");
        android.app.Activity screen = Robolectric.buildActivity(ActivityRecordTestActivity.class).setup().get();
        // Selecting a baby must show the id of the baby that was just signed up.
        assertEquals("babyOid = " + babyId, press(screen, R.id.btSelectBaby));
        press(screen, R.id.btCreate);
        ActivityRecordListParams all = new ActivityRecordListParams(babyId);
        // After btCreate, the server must hold exactly one record for the baby, with the
        // description checked below.
        ActivityRecordResult[] records = Activity.getActivityRecord(all, false).getData().getActivityRecordResults();
        assertEquals(1, records.length);
        assertEquals("\uC798\uBA39\uC74C", records[0].getDesc());
        assertTrue(press(screen, R.id.btGet).contains("activities:1"));
        press(screen, R.id.btUpdate);
        records = Activity.getActivityRecord(all, false).getData().getActivityRecordResults();
        // Server times are in seconds, so after the update the record must span more than 840 s,
        // that is 14 minutes.
        assertTrue(records[0].getEnded_at() - records[0].getStarted_at() > 14 * 60);
        assertEquals("delete ok!", press(screen, R.id.btDelete));
        assertEquals(0, Activity.getActivityRecord(all, false).getData().getActivityRecordResults().length);
        assertTrue(press(screen, R.id.btGetYesterdayStat).startsWith("breastFeedingStat:"));
        // The bulk upload must report a reject count of 0.
        assertTrue(press(screen, R.id.btBulk).endsWith("reject: 0"));
        // the recent-items button needs a record of each group: a diaper from another caregiver
        recordOnServer(babyId, ActivityRecord.TYPE_DIAPER, new OptionDiaper(OptionDiaper.DIAPER_TYPE_PEE, null), 10);
        assertTrue(press(screen, R.id.btRecent).startsWith("feeding: "));
        assertEquals("OK. up-sync finished.", press(screen, R.id.btUpSync));
        assertEquals("OK. down-sync finished.", press(screen, R.id.btDownSync));
    }

    /*
     * Rules the jobs rest on.
     */

    @Test
    public void stopwatchGestureReplacementAndQuickNoteCap() throws Exception {
        String babyId = TestApp.signUpWithBaby("tb2-r1@example.com", "Eli");
        EvvoLin activity = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        // stopwatches start on a long press (the default): a tap records sleep without one
        typeButton(activity, 6).performClick();
        settle();
        assertTrue(ActivityRecordDatabaseHelper.getInstance(activity).getLastSleepTime(babyId).millis > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.stopwatch_layout_for_sleep).getVisibility());

        // a second feeding stopwatch asks to finish the running one first
        typeButton(activity, 0).performLongClick();
        settle();
        StopWatchMotherMilk breast = ((MotherMilkStopWatchView) activity.findViewById(R.id.stopwatch_layout_for_mother_milk).getParent()).getStopWatchMotherMilk();
        String breastTempId = breast.tempId;
        // Long-pressing item 3 while the breast-feeding stopwatch runs opens a confirmation; its
        // positive button finishes the running stopwatch and opens the dry-milk one.
        typeButton(activity, 3).performLongClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(breast.isPlaying());
        // Finishing the stopwatch stores an end time on its local row.
        assertTrue(ActivityRecordDatabaseHelper.getInstance(activity).getEventDataByTempId(breastTempId).getEndMillis() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopwatch_layout_for_dry_milk).getVisibility());

        // a quick note over the length limit is not saved
        activity.findViewById(R.id.quicknoteLayout).performClick();
        android.app.Dialog note = ShadowDialog.getLatestDialog();
        int max = activity.getResources().getInteger(R.integer.quick_note_text_max_length);
        ((android.widget.EditText) note.findViewById(R.id.etNote)).setText(new String(new char[max + 1]).replace('\0', 'a'));
        note.findViewById(R.id.btSave).performClick();
        settle();
        // The warning toast carries the limit, and the dialog stays open with nothing sent to the
        // server.
        assertEquals(activity.getString(R.string.warning_over_full_length, max), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(note.isShowing());
        assertEquals(0, QuickNote.getQuickNoteList().getData().length);
    }

    @Test
    public void pastAlarmRefusedAndWidgetOfRemovedBaby() throws Exception {
        String babyId = TestApp.signUpWithBaby("tb2-r2@example.com", "Zoe");
        Context app = RuntimeEnvironment.getApplication();
        // with no recommended time the picker shows now, which is already past when set
        AlarmMain alarmMain = Robolectric.buildActivity(AlarmMain.class).setup().get();
        alarmMain.findViewById(R.id.SetDateTime).performClick();
        assertEquals(app.getString(R.string.cannot_add_alarm_check_date_and_time), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(alarmMain.isFinishing());
        // A refused time must leave the AlarmManager without a scheduled alarm.
        assertNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // a widget whose baby was deleted asks to be added again
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        ComponentName provider = new ComponentName(app, EvvoLinWidget_2x2.class);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.initialLayout = R.layout.widget_layout_2x2;
        shadowOf(awm).addInstalledProvider(info);
        shadowOf(awm).bindAppWidgetId(3, provider);
        Robolectric.buildActivity(WidgetConfigurationActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3)).setup();
        shadowOf(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        settle();
        // The baby is deleted on the server and the local baby list is refreshed, so the widget
        // update no longer finds the baby it was configured with.
        assertTrue(Baby.deleteBabyProfile(babyId).isOk());
        BabyListManager.getInstance().refresh();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{3}));
        settle();
        View widget = shadowOf(awm).getViewFor(3);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.lyErrorMessage).getVisibility());
        assertEquals(app.getString(R.string.need_to_register_widget_again), text(widget, R.id.tvErrorSubtitle));
        // Tapping the widget opens the configuration screen with the extra that asks it to show
        // the error help.
        widget.findViewById(R.id.ID_LAYOUT).performClick();
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetConfigurationActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra(WidgetConfigurationActivity.EXTRA_KEY_SHOW_WIDGET_ERROR_HELP, false));
    }

    /** A record written by another caregiver's device. */
    private static void recordOnServer(String babyId, String type, Object option, int minutesAgo) {
        ActivityRecord record = new ActivityRecord();
        record.setType(type);
        record.setBaby_oid(babyId);
        // started_at is in seconds as a double; for example, minutesAgo 10 moves it 600 s back
        // from now. No end time is set.
        record.setStarted_at(System.currentTimeMillis() / 1000.0 - minutesAgo * 60);
        record.setOption(option);
        // Asserting isOk makes a failed create fail the test at once, not in a later check.
        assertTrue(Activity.createActivityRecord(record).isOk());
    }

    /**
     * Throws ClassCastException when the view with this id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
