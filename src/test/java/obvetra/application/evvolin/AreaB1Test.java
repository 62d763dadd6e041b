package obvetra.application.evvolin;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import obvetra.application.evvolin.adapter.DailyItemReorderAdapter;
import obvetra.application.evvolin.backend.api.Activity;
import obvetra.application.evvolin.backend.api.BabyApiManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.QuickNoteRecordSyncManager;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.api.VaccineRecordSyncManager;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.widget.WidgetData;
import obvetra.application.evvolin.ui.DailyItemStopWatch.MotherMilkStopWatchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area B, jobs B1-B7: the main screen's daily records. */
@RunWith(RobolectricTestRunner.class)
public class AreaB1Test {
    static { org.robolectric.shadows.ShadowLog.stream = System.out; }

    /**
     * Robolectric keeps static fields from one test to the next, while each test gets a new
     * application: the app's singletons are dropped and the application starts again, as in a new
     * process.
     */
    @Before
    public void newProcess() {
        Class<?>[] singletons = {SettingsUtil.class, StatusCheckManager.class, BabyListManager.class, BabyApiManager.class,
                ActivityRecordSyncManager.class, DiaryRecordSyncManager.class, QuickNoteRecordSyncManager.class,
                VaccineRecordSyncManager.class, ActivityRecordDatabaseHelper.class, WidgetData.class, PatternHelper.class};
        for (Class<?> c : singletons) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(StatusCheckManager.class, "sIsCloudModeEnabled", null);
        ReflectionHelpers.setStaticField(StatusCheckManager.class, "sIsRegistered", null);
        ReflectionHelpers.setStaticField(User.class, "sUserProfileCache", null);
        ReflectionHelpers.setStaticField(User.class, "sBabyProfileResults", null);
        ReflectionHelpers.setStaticField(User.class, "sBabyProfilesCache", null);
        ReflectionHelpers.setStaticField(Activity.class, "sLocalTimestampByServer", 0d);
        ReflectionHelpers.setStaticField(Activity.class, "sTimestampUpdatedInServer", 0d);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /*==============================================================================================
     * Helpers
     */

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Scrolls the type-button row to the button and taps (or long-presses) it. */
    static void pressType(EvvoLin a, int buttonId, boolean longPress) throws Exception {
        RecyclerView rv = a.findViewById(R.id.recycler_main_daily_item);
        DailyItemReorderAdapter adapter = (DailyItemReorderAdapter) rv.getAdapter();
        int pos = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).buttonId == buttonId) pos = i;
        }
        assertTrue("button " + buttonId + " not shown", pos >= 0);
        rv.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View item = rv.findViewHolderForAdapterPosition(pos).itemView;
        if (longPress) {
            item.performLongClick();
        } else {
            item.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows of activity_table for the baby: type|diaper_type|sleep_type|dirty|activity_id, oldest first. */
    static List<String> rows(String babyId) {
        List<String> out = new ArrayList<>();
        Cursor c = ActivityRecordDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDb().rawQuery(
                "select type, diaper_type, sleep_type, dirty, activity_id from activity_table"
                        + " where baby_oid = ? and deleted = 0 order by millis, _id", new String[] {babyId});
        while (c.moveToNext()) {
            out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getString(4));
        }
        c.close();
        return out;
    }

    /** A record written by another device of the same account, straight to the backend. */
    static void postFromOtherDevice(String babyId, String type, long startMillis, long endMillis, String optionJson) {
        String body = "{\"type\":\"" + type + "\",\"baby_oid\":\"" + babyId + "\",\"started_at\":" + startMillis / 1000.0
                + ",\"ended_at\":" + endMillis / 1000.0 + ",\"updated_at\":" + System.currentTimeMillis() / 1000.0
                + ",\"option\":" + optionJson + "}";
        assertTrue(BackendApi.httpRequest("https://api.nurseryapp.example/v1/activity", body, "POST").isOK);
    }

    static String text(EvvoLin a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /*==============================================================================================
     * Jobs
     */

    /** B1: the main screen lists today's records (here first synced from the server) under the header. */
    @Test
    public void todayListWithHeader() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b1-list@example.com", "Mia");
        long now = System.currentTimeMillis();
        long min = 60 * 1000L;
        postFromOtherDevice(babyId, "dried_milk", now - 125 * min - 20000, now - 125 * min - 20000, "{\"amount\":120,\"unit\":\"ml\"}");
        postFromOtherDevice(babyId, "diaper", now - 40 * min - 20000, now - 40 * min - 20000, "{\"diaper_type\":\"poo\"}");
        postFromOtherDevice(babyId, "sleep", now - 200 * min, now - 90 * min - 20000, "{\"sleep_type\":\"day\",\"duration\":6600}");

        final EvvoLin a = Robolectric.buildActivity(EvvoLin.class).setup().get();
        waitFor(() -> rows(babyId).size() == 3 && text(a, R.id.tvTimeAfterWaste).contains("40"));

        assertEquals(a.getString(R.string.last_item_n_hours_n_minutes_ago, 2L, 5L), text(a, R.id.tvTimeAfterFeed));
        assertEquals(a.getString(R.string.last_item_n_minutes_ago, 40L), text(a, R.id.tvTimeAfterWaste));
        assertEquals(a.getString(R.string.last_item_n_hours_n_minutes_ago, 1L, 30L), text(a, R.id.tvTimeAfterSleep));
        assertEquals(a.getString(R.string.awake), text(a, R.id.tvLastSleepType));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivLastFeedType).getVisibility());
        System.out.println("DIAPER TYPE " + text(a, R.id.tvLastDiaperType) + " AGE " + text(a, R.id.btBirth));
        assertTrue(text(a, R.id.btBirth).length() > 0);
        assertEquals(3, ((android.widget.ListView) a.findViewById(R.id.IndexList)).getAdapter().getCount() - 2);
    }

    /** B2: a tap on each of the 14 type buttons adds its record, which the up-sync puts on the server. */
    @Test
    public void addRecordWithEachTypeButton() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b2-add@example.com", "Noa");
        EvvoLin a = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        for (DailyItemButtons.DailyItemButton button : DailyItemButtons.dailyItemButtons) {
            // a user adding one record after another, at least 30 s apart
            a.getSharedPreferences(EvvoLin.PREF, 0).edit()
                    .putLong(EvvoLin.PREF_KEY_FIRST_MILLIS_OF_RAPIDLY_CREATED_RECORDS, System.currentTimeMillis() - 31000).commit();
            pressType(a, button.buttonId, false);
        }
        waitFor(() -> rows(babyId).size() == 14 && !rows(babyId).toString().contains("|1|"));
        System.out.println("ROWS " + rows(babyId));
        assertEquals(14, ((android.widget.ListView) a.findViewById(R.id.IndexList)).getAdapter().getCount() - 2);
        ActivityRecordListParams params = new ActivityRecordListParams(babyId);
        params.setSize(50);
        ActivityRecordResult[] onServer = Activity.getActivityRecord(params, false).getData().getActivityRecordResults();
        assertEquals(14, onServer.length);
    }

    /** B2 guard: the 7th record within 30 s is refused with a warning. */
    @Test
    public void seventhRapidAddIsRefused() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b2-guard@example.com", "Ida");
        EvvoLin a = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        for (int i = 0; i < 7; i++) {
            pressType(a, DailyItemButtons.BUTTON_ID_DIAPER, false);
        }
        assertEquals(6, rows(babyId).size());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(a.getString(R.string.warn_for_rapidly_created_records),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    /** B3: a long press starts the breast-feeding stopwatch, adds a poo diaper, and does nothing for bath. */
    @Test
    public void longPressTypeButtons() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b3-long@example.com", "Eli");
        EvvoLin a = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        pressType(a, DailyItemButtons.BUTTON_ID_MOTHER_MILK, true);
        pressType(a, DailyItemButtons.BUTTON_ID_DIAPER, true);
        pressType(a, DailyItemButtons.BUTTON_ID_BATH, true);
        settle();
        System.out.println("ROWS " + rows(babyId));
        List<String> r = rows(babyId);
        assertEquals(2, r.size());
        assertTrue(r.get(0).startsWith("breast_feeding|"));
        assertTrue(r.get(1).startsWith("diaper|poo|"));
        MotherMilkStopWatchView stopWatch = findView(a.getWindow().getDecorView(), MotherMilkStopWatchView.class);
        assertTrue(stopWatch.getStopWatchMotherMilk().isPlaying());
        assertTrue(a.getSharedPreferences(EvvoLin.PREF_LOCAL, 0).contains("mother_milk_stop_watch_data_" + babyId));
    }

    static <T extends View> T findView(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T v = findView(g.getChildAt(i), cls);
                if (v != null) return v;
            }
        }
        return null;
    }
}
