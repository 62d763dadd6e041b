/*
 * Robolectric tests that drive the main screen (EvvoLin), its record editor and its button-reorder
 * screen the way a user would, then check the results in three places: the screen's views, the
 * local activity_table and the backend. Server data is set up by posting JSON through BackendApi
 * as if from another device. Each test starts from TestApp.freshInstall, signs up with a baby and
 * calls startMain, and only then uses pressType or openRow. The editor round trip must run in a
 * fixed order: openRow records the start request, edit pauses and stops the main screen, and back
 * delivers the editor's result before the main screen resumes. Asynchronous work is waited out by
 * settle and waitFor, which advance the main looper and also sleep in real time.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import evvolin.imagepicker.ImagePicker;
import obvetra.application.evvolin.adapter.DailyItemReorderAdapter;
import obvetra.application.evvolin.backend.api.Activity;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.OptionDriedMilk;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.data.PrefUtils;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.ui.DailyItemStopWatch.MotherMilkStopWatchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B1–B7: the main screen's daily records, their editor, button order, sync and past dates. */
@RunWith(RobolectricTestRunner.class)
public class AreaB1Test {
    /**
     * One minute in milliseconds. It is a long, so a product such as 10 * 24 * 60 * MIN is
     * computed in long arithmetic: the int 14400 is widened before it is multiplied.
     */
    private static final long MIN = 60 * 1000L;

    /** Each test starts like a fresh install. */
    @Before
    public void newProcess() {
        // Runs before every @Test method, so each test begins from the state that freshInstall
        // sets up rather than from whatever the previous test left behind.
        TestApp.freshInstall();
    }

    /*==============================================================================================
     * Helpers
     */

    static void settle() throws InterruptedException {
        // Twenty rounds, each advancing the main looper's clock by 20 ms and then sleeping 20 ms
        // of wall time. That is about 400 ms of each, which gives background threads real time to
        // post their results and the looper a chance to run them.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, and the loop stops as soon as it is true. It
        // runs at most 400 rounds of 20 ms looper time plus 25 ms sleep, so a condition that never
        // holds costs about 10 s of wall time.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        // The condition is evaluated once more here, so a timeout fails with this message. A
        // condition that was true when the loop stopped but has since turned false also fails.
        assertTrue("condition not met in time", condition.call());
    }

    static ActivityController<EvvoLin> startMain() throws InterruptedException {
        // setup() takes the activity through create, start and resume. settle then lets the first
        // background work, such as the initial sync, post its results.
        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class).setup();
        settle();
        return main;
    }

    /** Scrolls the row of type buttons to the button and taps (or long-presses) it. */
    static void pressType(EvvoLin a, int buttonId, boolean longPress) {
        // The loop has no break, so if a buttonId occurred twice the last position would win. A
        // button that is missing from the adapter fails the assertion below instead of causing a
        // null view holder.
        RecyclerView rv = a.findViewById(R.id.recycler_main_daily_item);
        DailyItemReorderAdapter adapter = (DailyItemReorderAdapter) rv.getAdapter();
        int pos = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).buttonId == buttonId) pos = i;
        }
        assertTrue("button " + buttonId + " not shown", pos >= 0);
        // A RecyclerView only holds view holders for laid-out rows. Scrolling and then idling 50
        // ms lays the row out; without this, findViewHolderForAdapterPosition could return null
        // for off-screen buttons.
        rv.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View item = rv.findViewHolderForAdapterPosition(pos).itemView;
        if (longPress) {
            item.performLongClick();
        } else {
            item.performClick();
        }
        // Runs the work the click or long-press posted to the main thread, so callers can check
        // rows and views right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps each of the 14 type buttons, as a user who waits 30 s between records. */
    static void pressEveryType(EvvoLin a) {
        for (DailyItemButtons.DailyItemButton button : DailyItemButtons.dailyItemButtons) {
            // Before each tap, the start of the rapid-add window is backdated 31 s, which is past
            // the 30 s limit that seventhRapidAddIsRefused exercises. Without this, the seventh of
            // the 14 taps would be refused. commit() writes synchronously, so the value is in
            // place before the tap.
            a.getSharedPreferences(EvvoLin.PREF, 0).edit()
                    .putLong(EvvoLin.PREF_KEY_FIRST_MILLIS_OF_RAPIDLY_CREATED_RECORDS, System.currentTimeMillis() - 31000).commit();
            pressType(a, button.buttonId, false);
        }
    }

    /** Live rows of activity_table for the baby as type|diaper_type|sleep_type|dirty|activity_id, oldest first. */
    static List<String> rows(String babyId) {
        List<String> out = new ArrayList<>();
        // Only rows with deleted = 0 are read, so a record that is only flagged as deleted already
        // counts as gone. Ordering by millis and then _id gives a stable order when two records
        // share a timestamp.
        Cursor c = ActivityRecordDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDb().rawQuery(
                "select type, diaper_type, sleep_type, dirty, activity_id from activity_table"
                        + " where baby_oid = ? and deleted = 0 order by millis, _id", new String[] {babyId});
        while (c.moveToNext()) {
            // Each row becomes a pipe-joined string. A plain-tapped diaper, for example, starts
            // with diaper|pee|, and callers match on prefixes and suffixes of these strings.
            out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getString(4));
        }
        c.close();
        return out;
    }

    /** True when the baby has n records, all up-synced (not dirty, with a server id). */
    static boolean synced(String babyId, int n) {
        // A row only passes if it ends in |0| followed by lowercase hex digits: the dirty column
        // must be 0 and activity_id must be a non-empty hex string. The count is compared only
        // after every row passes, so n = 0 with no rows returns true.
        List<String> r = rows(babyId);
        for (String row : r) {
            if (!row.matches(".*\\|0\\|[0-9a-f]+")) return false;
        }
        return r.size() == n;
    }

    /** Records on the server, read back through the app's Activity API. */
    static ActivityRecordResult[] onServer(String babyId) {
        ActivityRecordListParams params = new ActivityRecordListParams(babyId);
        // A page size of 50 covers every test here, since none expects more than 14 records to be
        // read back this way.
        params.setSize(50);
        return Activity.getActivityRecord(params, false).getData().getActivityRecordResults();
    }

    /** A record that another device of the signed-in account writes to the backend. */
    static void postFromOtherDevice(String babyId, String type, long startMillis, long endMillis, String optionJson) {
        // The JSON is built by string concatenation. Times are sent in seconds as doubles, so 1500
        // ms becomes 1.5, and updated_at is the current time. optionJson is spliced in unchanged,
        // so it must itself be a JSON object such as {}.
        String body = "{\"type\":\"" + type + "\",\"baby_oid\":\"" + babyId + "\",\"started_at\":" + startMillis / 1000.0
                + ",\"ended_at\":" + endMillis / 1000.0 + ",\"updated_at\":" + System.currentTimeMillis() / 1000.0
                + ",\"option\":" + optionJson + "}";
        // The request goes out under whichever access token the store holds at the time;
        // sleepFromSecondCaregiverThenResume swaps the stored token around its call to post as the
        // second account.
        assertTrue(BackendApi.httpRequest("https://api.nurseryapp.example/v1/activity", body, "POST").isOK);
    }

    static int listedRecords(android.app.Activity a) {
        ListView list = a.findViewById(R.id.IndexList);
        // The adapter count includes the ListView's header and footer rows, so they are
        // subtracted. For example, 1 header, 3 records and 0 footers give 4 - 1 - 0 = 3.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The header's "time since" text for an event, allowing the minute to turn while the test runs. */
    static void assertAgo(android.app.Activity a, long eventMillis, String shown) {
        List<String> expected = new ArrayList<>();
        // Two candidates are built: the elapsed time now, and one minute less. The screen's text
        // may have been computed in the minute before this check.
        for (long elapsed : new long[] {System.currentTimeMillis() - eventMillis, System.currentTimeMillis() - eventMillis - MIN}) {
            // Hours are whole hours, and minutes are the remainder. For 125 minutes: hours = 2 and
            // minutes = 125 - 120 = 5, giving the hours-and-minutes string. With hours 0 only
            // minutes are shown (40 minutes gives the minutes string), and a remainder of 0
            // (exactly 120 minutes) gives the hours-only string.
            long hours = elapsed / (60 * MIN);
            long minutes = elapsed / MIN - hours * 60;
            expected.add(hours == 0 ? a.getString(R.string.last_item_n_minutes_ago, minutes)
                    : minutes < 1 ? a.getString(R.string.last_item_n_hours_ago, hours)
                    : a.getString(R.string.last_item_n_hours_n_minutes_ago, hours, minutes));
        }
        assertTrue(shown + " not in " + expected, expected.contains(shown));
    }

    static <T extends View> T findView(View root, Class<T> cls) {
        // Depth-first, pre-order search that checks the root itself first and returns the first
        // view of the class it meets, or null if there is none.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = findView(((ViewGroup) root).getChildAt(i), cls);
                if (v != null) return v;
            }
        }
        return null;
    }

    static TextView findText(View root, String text) {
        // Same depth-first walk, but it matches a TextView (or subclass) whose whole text equals
        // the given string exactly.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static void confirm(AlertDialog dialog) {
        // The click only queues the dialog's handler work; idling the main looper runs it, so its
        // effects can be checked next.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the menu's double-tap guard (1 s of uptime) pass, then taps the menu item. */
    static void tapMenu(android.app.Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Goes through the activity's options-item handling, just as a tap on the toolbar item
        // would.
        shadowOf(a).clickMenuItem(id);
    }

    /** Opens the floating menu and taps the item with the given label. */
    static void tapFloatingMenu(EvvoLin a, int labelRes) {
        a.findViewById(R.id.btFloatingActionMenu).performClick();
        // Idling lets the opened menu show its items before they are searched for.
        shadowOf(Looper.getMainLooper()).idle();
        TextView item = findText(a.findViewById(R.id.actionMenuLayout), a.getString(labelRes));
        // isShown requires the item and all its ancestors to be visible, so a label that exists in
        // a hidden menu fails here.
        assertTrue(item != null && item.isShown());
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list row of a record (0 = the newest) and returns the editor intent it starts. */
    static Intent openRow(EvvoLin a, int index) {
        ListView list = a.findViewById(R.id.IndexList);
        // Index 0 is the first record row after the headers, so the header count is added. With 1
        // header, index 0 becomes list position 1.
        int pos = list.getHeaderViewsCount() + index;
        // performItemClick needs a row view; getView with a null convertView builds a fresh one
        // for that position.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        // The editor must be started for a result. The returned intent is the one back later hands
        // to receiveResult so the result matches this request.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(EvvoLinEditActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** The main screen goes to the background and the editor starts. */
    static EvvoLinEditActivity edit(ActivityController<EvvoLin> main, Intent toEdit) {
        // The main screen is paused and stopped first, the way Android treats the screen an opened
        // editor covers. The editor is then created with the row's intent and taken through
        // create, start and resume.
        main.pause().stop();
        return Robolectric.buildActivity(EvvoLinEditActivity.class, toEdit).setup().get();
    }

    /** The editor's result goes back to the main screen, which comes to the front again. */
    static void back(ActivityController<EvvoLin> main, Intent toEdit, EvvoLinEditActivity edit) {
        // The editor must already have set its result and called finish, for example after btSave
        // or a confirmed delete.
        assertTrue(edit.isFinishing());
        // The result is delivered before the main screen is started and resumed again, matching
        // Android's order of calling onActivityResult before onResume.
        shadowOf(main.get()).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        main.start().resume();
    }

    /** Opens the end-time dialog of the editor menu, picks the end and presses OK. */
    static void setEndTime(EvvoLinEditActivity edit, long endMillis, boolean adjustDuration) {
        shadowOf(edit).clickMenuItem(R.id.action_edit_end_time);
        // The end-time menu item shows an AlertDialog, and the DateTimePicker is found anywhere
        // inside its window.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DateTimePicker picker = findView(dialog.getWindow().getDecorView(), DateTimePicker.class);
        ((CheckBox) picker.findViewById(R.id.cbAdjustSpentTimeAlso)).setChecked(adjustDuration);
        picker.setTimeInMillis(endMillis);
        confirm(dialog);
    }

    /** Another device records a 60-minute sleep that started 3 hours ago; returns its start. */
    static long sleepFromOtherDevice(String babyId) {
        // The start is cut down to a whole minute and then moved back 3 hours. For example, now =
        // 1000 * MIN + 33250 becomes 1000 * MIN, so the start is 820 * MIN. The later exact
        // assertEquals on end_millis can then compare against a whole-minute value.
        long start = System.currentTimeMillis() / MIN * MIN - 180 * MIN;
        // A duration of 3600 s equals the 60-minute gap between start and end.
        postFromOtherDevice(babyId, "sleep", start, start + 60 * MIN, "{\"sleep_type\":\"day\",\"duration\":3600}");
        return start;
    }

    static long[] endAndDuration(String babyId) {
        // Reads the first live row only; callers keep exactly one record for the baby. The
        // assertTrue fails if there is none.
        Cursor c = ActivityRecordDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDb().rawQuery(
                "select end_millis, spent_time from activity_table where baby_oid = ? and deleted = 0", new String[] {babyId});
        assertTrue(c.moveToFirst());
        long[] out = {c.getLong(0), c.getLong(1)};
        c.close();
        return out;
    }

    /**
     * A second caregiver (another account) joins the baby by share code; then the first account is
     * signed in again. Returns the second account's token.
     */
    static String shareWithSecondCaregiver(String babyId, String email) {
        // The first account's token is saved so it can be put back once the second account has
        // joined.
        String tokenA = BackendApi.getAccessTokenFromStore();
        // The share code has to be made while the first account, which owns the baby, is signed
        // in.
        long code = Baby.createShareCode(babyId, Baby.RELATION_TYPE_FATHER).getData().getCode();
        assertTrue(Auth.signUpByEmail(email, "secret12").isOk());
        assertTrue(Auth.signInByEmail(email, "secret12").isOk());
        // The token is read after the second account signs in, so it is that account's token.
        String tokenB = BackendApi.getAccessTokenFromStore();
        assertTrue(Baby.registerShareCode(Long.toString(code)).isOk());
        // The first account is signed in again, and the baby list is refreshed under its token
        // before any activity is started.
        BackendApi.putAccessTokenToStore(tokenA);
        BabyListManager.getInstance().refresh();
        return tokenB;
    }

    /** The second caregiver's device adds a sleep; a moment later the main screen comes to the front again. */
    static void sleepFromSecondCaregiverThenResume(ActivityController<EvvoLin> main, String babyId, String tokenB) throws Exception {
        String tokenA = BackendApi.getAccessTokenFromStore();
        BackendApi.putAccessTokenToStore(tokenB);
        // The post runs with the second account's token in place. Start and end are each read from
        // the clock here, so they may differ by a few milliseconds.
        postFromOtherDevice(babyId, "sleep", System.currentTimeMillis() - 10 * MIN, System.currentTimeMillis() - 10 * MIN, "{\"sleep_type\":\"day\"}");
        BackendApi.putAccessTokenToStore(tokenA);
        // Waits 1.1 s of wall time. The pause and resume after it then run the main screen's
        // onPause and onResume.
        Thread.sleep(1100);
        main.pause().resume();
    }

    /*==============================================================================================
     * Jobs
     */

    /** B1: the main screen lists the records (first synced from the server) under the header with the times since. */
    @Test
    public void b1_recordListWithHeader() throws Exception {
        // The three records are posted before the main screen exists, so they can only reach the
        // list through its sync.
        final String babyId = TestApp.signUpWithBaby("b1-list@example.com", "Mia");
        long now = System.currentTimeMillis();
        long feed = now - 125 * MIN;
        long diaper = now - 40 * MIN;
        long awake = now - 90 * MIN;
        postFromOtherDevice(babyId, "dried_milk", feed, feed, "{\"amount\":120,\"unit\":\"ml\"}");
        postFromOtherDevice(babyId, "diaper", diaper, diaper, "{\"diaper_type\":\"poo\"}");
        // The sleep started 200 minutes ago and ended 90 minutes ago; 6600 s is its 110-minute
        // length. Since it has ended, the header shows the awake state.
        postFromOtherDevice(babyId, "sleep", awake - 110 * MIN, awake, "{\"sleep_type\":\"day\",\"duration\":6600}");

        // Built without settle, since waitFor below both drives the looper and waits for the sync
        // and the header text.
        final EvvoLin a = Robolectric.buildActivity(EvvoLin.class).setup().get();
        waitFor(() -> rows(babyId).size() == 3 && !text(a, R.id.tvLastSleepType).isEmpty());
        assertEquals(3, listedRecords(a));
        // The feed was 125 minutes ago, so the header should read 2 hours 5 minutes, or 2 hours 4
        // minutes if the minute turned.
        assertAgo(a, feed, text(a, R.id.tvTimeAfterFeed));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivLastFeedType).getVisibility());
        assertAgo(a, diaper, text(a, R.id.tvTimeAfterWaste));
        // The expected diaper label is the text the database helper returns for the poo key.
        assertEquals(ActivityRecordDatabaseHelper.getInstance(a).getStringByKey(a, "poo"), text(a, R.id.tvLastDiaperType));
        assertAgo(a, awake, text(a, R.id.tvTimeAfterSleep));
        assertEquals(a.getString(R.string.awake), text(a, R.id.tvLastSleepType));
        assertEquals(EvvoLinUtils.getDaysBasedOnDaysOfMonthString(a, BackendUtil.getBirthdayCalendar().getTimeInMillis(),
                System.currentTimeMillis()), text(a, R.id.btBirth));
    }

    /** B2: a tap on each of the 14 type buttons adds its record, which the up-sync puts on the server. */
    @Test
    public void b2_addRecordWithEachTypeButton() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b2-add@example.com", "Noa");
        EvvoLin a = startMain().get();
        pressEveryType(a);
        // All 14 rows are listed right after the taps, before the up-sync has finished.
        assertEquals(14, listedRecords(a));
        // Waits until all 14 rows are clean and carry server ids.
        waitFor(() -> synced(babyId, 14));
        List<String> types = new ArrayList<>();
        for (ActivityRecordResult record : onServer(babyId)) {
            types.add(record.getType());
        }
        for (DailyItemButtons.DailyItemButton button : DailyItemButtons.dailyItemButtons) {
            // remove takes out one occurrence per button, so if two buttons shared a type the
            // server would need two records of it.
            assertTrue(button.activityType, types.remove(button.activityType));
        }
        // A plain tap on the diaper button records a pee diaper.
        assertTrue(rows(babyId).toString().contains("diaper|pee|"));
    }

    /** B3: a long press starts the breast-feeding stopwatch, adds a poo diaper, and does nothing for bath. */
    @Test
    public void b3_longPressTypeButtons() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b3-long@example.com", "Eli");
        EvvoLin a = startMain().get();
        // The three long-presses run with no rapid-add reset between them, since only two records
        // are made.
        pressType(a, DailyItemButtons.BUTTON_ID_MOTHER_MILK, true);
        pressType(a, DailyItemButtons.BUTTON_ID_DIAPER, true);
        pressType(a, DailyItemButtons.BUTTON_ID_BATH, true);
        // Bath's long-press adds nothing, so there are two rows. The breast-feeding row comes
        // first because rows are ordered by millis.
        List<String> r = rows(babyId);
        assertEquals(2, r.size());
        assertTrue(r.get(0).startsWith("breast_feeding|"));
        assertTrue(r.get(1).startsWith("diaper|poo|"));
        MotherMilkStopWatchView stopWatch = findView(a.getWindow().getDecorView(), MotherMilkStopWatchView.class);
        assertTrue(stopWatch.getStopWatchMotherMilk().isPlaying());
        // The running stopwatch is stored in the local preferences under a key that ends in the
        // baby's id.
        assertTrue(a.getSharedPreferences(EvvoLin.PREF_LOCAL, 0).contains("mother_milk_stop_watch_data_" + babyId));
    }

    /** B4: a row opens the editor; an amount, a memo chip and a picture are saved, stored and synced. */
    @Test
    public void b4_editRecordWithAmountMemoChipAndPicture() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b4-edit@example.com", "Ada");
        // The camera and storage permissions are granted before the editor opens, so the app sees
        // them as granted when the picture button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<EvvoLin> main = startMain();
        pressType(main.get(), DailyItemButtons.BUTTON_ID_DRY_MILK, false);
        // The record is synced before editing, so the later sync check covers the edit itself.
        waitFor(() -> synced(babyId, 1));

        Intent toEdit = openRow(main.get(), 0);
        EvvoLinEditActivity edit = edit(main, toEdit);
        ((EditText) edit.findViewById(R.id.etAmount)).setText("150");
        String chip = edit.getString(R.string.lactobacillus);
        findText(edit.findViewById(R.id.favoriteButtonsForMemoOnDM), chip).performClick();
        edit.findViewById(R.id.btPicture).performClick();
        // Gives the picture button's work time to start the image picker, which is read as the
        // next activity started for a result.
        settle();
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        File photo = new File(edit.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 8x8 JPEG, so the returned path points to a decodable image file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getAbsolutePath());
        // The result is passed to the editor as the picker would pass it: RESULT_OK and a list of
        // paths under ImagePicker's result key.
        shadowOf(edit).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(ImagePicker.getResultExtra(), picked));
        edit.findViewById(R.id.btSave).performClick();
        // Saving may finish on a later turn of the main looper, so the test waits for finish
        // before delivering the result.
        waitFor(edit::isFinishing);
        back(main, toEdit, edit);

        // The edited row becomes dirty again and has to up-sync before the server values are
        // checked.
        waitFor(() -> synced(babyId, 1));
        Cursor c = ActivityRecordDatabaseHelper.getInstance(edit).getReadableDb().rawQuery(
                "select amount, desc, image_id from activity_table where baby_oid = ?", new String[] {babyId});
        assertTrue(c.moveToFirst());
        assertEquals(150f, c.getFloat(0), 0.01);
        assertEquals(chip, c.getString(1));
        String imageId = c.getString(2);
        c.close();
        // A non-empty image_id shows the picture was stored. The server record's first image must
        // carry the same id.
        assertFalse(TextUtils.isEmpty(imageId));
        ActivityRecordResult record = onServer(babyId)[0];
        assertEquals(chip, record.getDesc());
        assertEquals(150f, ((OptionDriedMilk) record.getOption()).getAmount(), 0.01);
        assertEquals(imageId, record.getImages()[0].get_id());
    }

    /** B4: each of the 14 record types opens its own editor views and saves through them. */
    @Test
    public void b4_editorOfEachType() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b4-types@example.com", "Liv");
        ActivityController<EvvoLin> main = startMain();
        pressEveryType(main.get());
        waitFor(() -> synced(babyId, 14));
        // Expected views for each type. Each entry is removed when its type is edited, so a type
        // met twice has no entry and fails with a NullPointerException, and the isEmpty check at
        // the end proves all 14 types were opened.
        Map<String, int[]> views = new HashMap<>();
        views.put("breast_feeding", new int[] {R.id.motherMilkSpentTimeView});
        views.put("pumping", new int[] {R.id.motherMilkSpentTimeView, R.id.amountView});
        views.put("pumped_milk", new int[] {R.id.amountView, R.id.spentTimeView});
        views.put("dried_milk", new int[] {R.id.amountView, R.id.spentTimeView});
        views.put("weaning", new int[] {R.id.itemNameView, R.id.amountView, R.id.spentTimeView});
        views.put("diaper", new int[] {R.id.diaperTypeView});
        views.put("sleep", new int[] {R.id.spentTimeView, R.id.sleepTypeView});
        views.put("bath", new int[] {R.id.spentTimeView});
        views.put("hospital", new int[] {R.id.hospitalTypeView, R.id.hospitalInfoView});
        views.put("temperature", new int[] {R.id.temperView});
        views.put("medicine", new int[] {R.id.medicineView});
        views.put("snack", new int[] {R.id.itemNameView, R.id.spentTimeView});
        views.put("play", new int[] {R.id.itemNameView, R.id.spentTimeView});
        views.put("etc", new int[] {R.id.itemNameView, R.id.spentTimeView});
        for (int i = 0; i < 14; i++) {
            // Rows 0 to 13 are opened in turn, one editor round trip each.
            Intent toEdit = openRow(main.get(), i);
            String type = ((DailyRecordItem) toEdit.getSerializableExtra("DailyRecordItem")).getType();
            EvvoLinEditActivity edit = edit(main, toEdit);
            // Start time, memo and save are shown for every type; the type name is the assertion
            // message.
            for (int id : new int[] {R.id.startTimeView, R.id.memoView, R.id.saveView}) {
                assertTrue(type, edit.findViewById(id).isShown());
            }
            for (int id : views.remove(type)) {
                assertTrue(type, edit.findViewById(id).isShown());
            }
            if (type.equals("breast_feeding")) {
                // Both sides at once, then the left side alone: the left side is saved.
                edit.findViewById(R.id.rbBoth).performClick();
                ((CompoundButton) edit.findViewById(R.id.swBothAtOnce)).setChecked(true);
                edit.findViewById(R.id.rbLeft).performClick();
            }
            edit.findViewById(R.id.btSave).performClick();
            // Checked before back, which needs the editor to be finishing.
            assertEquals(type, android.app.Activity.RESULT_OK, shadowOf(edit).getResultCode());
            back(main, toEdit, edit);
        }
        assertTrue(views.isEmpty());
        waitFor(() -> synced(babyId, 14));
        Cursor c = ActivityRecordDatabaseHelper.getInstance(main.get()).getReadableDb().rawQuery(
                "select position from activity_table where baby_oid = ? and type = 'breast_feeding'", new String[] {babyId});
        assertTrue(c.moveToFirst());
        assertEquals("L", c.getString(0));
        c.close();
    }

    /** B4: the end time of a sleep is set from the editor menu; the duration follows it. */
    @Test
    public void b4_setEndTimeOfSleep() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b4-end@example.com", "Kai");
        long start = sleepFromOtherDevice(babyId);
        ActivityController<EvvoLin> main = startMain();
        waitFor(() -> synced(babyId, 1));
        Intent toEdit = openRow(main.get(), 0);
        EvvoLinEditActivity edit = edit(main, toEdit);
        // Start + 150 minutes with the duration box checked: the end becomes that time and the
        // duration becomes 150 minutes.
        setEndTime(edit, start + 150 * MIN, true);
        edit.findViewById(R.id.btSave).performClick();
        back(main, toEdit, edit);
        waitFor(() -> synced(babyId, 1));
        assertEquals(start + 150 * MIN, endAndDuration(babyId)[0]);
        assertEquals(150, endAndDuration(babyId)[1]);
        // The server holds ended_at in seconds, so it should equal start / 1000.0 + 9000, within
        // 0.001.
        assertEquals(start / 1000.0 + 150 * 60, onServer(babyId)[0].getEnded_at(), 0.001);
    }

    /** B4: deleting from the editor menu, once confirmed, removes the record here and on the server. */
    @Test
    public void b4_deleteFromEditor() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b4-delete@example.com", "Bo");
        ActivityController<EvvoLin> main = startMain();
        // A bath record is used here, and its row is the only one in the list.
        pressType(main.get(), DailyItemButtons.BUTTON_ID_BATH, false);
        waitFor(() -> synced(babyId, 1));
        Intent toEdit = openRow(main.get(), 0);
        EvvoLinEditActivity edit = edit(main, toEdit);
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        // The delete only happens after the confirmation dialog's positive button.
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        back(main, toEdit, edit);
        assertEquals(main.get().getString(R.string.removed), ShadowToast.getTextOfLatestToast());
        // rows reads only deleted = 0, so a row kept only as a deleted marker no longer counts
        // here.
        assertTrue(rows(babyId).isEmpty());
        assertEquals(0, listedRecords(main.get()));
        // The server removal happens asynchronously, so the test waits until the record is gone
        // there too.
        waitFor(() -> onServer(babyId).length == 0);
    }

    /** B4: a long press on a row offers sync help and removal; removal, once confirmed, deletes the record. */
    @Test
    public void b4_rowLongPressMenu() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b4-popup@example.com", "Sam");
        ActivityController<EvvoLin> main = startMain();
        pressType(main.get(), DailyItemButtons.BUTTON_ID_PLAY, false);
        waitFor(() -> synced(babyId, 1));
        ListView list = main.get().findViewById(R.id.IndexList);
        int pos = list.getHeaderViewsCount();
        // The long-click listener is called directly. getChildAt(pos) takes a child index, which
        // equals the adapter position only while the list is scrolled to the top, as it is with
        // one record.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, list.getAdapter().getItemId(pos));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.util_sync_info_message), ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.dismiss();

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, list.getAdapter().getItemId(pos));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(main.get().getString(R.string.removed), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(babyId).isEmpty());
        assertEquals(0, listedRecords(main.get()));
        waitFor(() -> onServer(babyId).length == 0);
    }

    /** B5: the settings button opens the reorder screen; a moved and a hidden button show so on the main screen. */
    @Test
    public void b5_reorderAndHideTypeButtons() throws Exception {
        TestApp.signUpWithBaby("b5-order@example.com", "Rio");
        ActivityController<EvvoLin> main = startMain();
        pressType(main.get(), DailyItemButtons.SPECIAL_BUTTON_ID_SETTING, false);
        // The reorder screen is read with getNextStartedActivity, and the main screen is simply
        // resumed afterwards without receiving a result.
        Intent toReorder = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        DailyItemReorderActivity reorder = Robolectric.buildActivity(DailyItemReorderActivity.class, toReorder).setup().get();
        DragSortListView list = reorder.findViewById(R.id.listView);
        // Sleep sits at index 4 before the move. Moving it to 0 shifts indexes 0 to 3 down by one,
        // so the button that was at 0 becomes index 1.
        assertEquals(DailyItemButtons.BUTTON_ID_SLEEP, ((DailyItemButtons.DailyItemButton) list.getItemAtPosition(4)).buttonId);
        list.moveItem(4, 0);
        // Selecting row 7 makes sure its view exists; getChildAt then takes 7 minus the first
        // visible position, since child indexes count only on-screen rows.
        list.setSelection(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View bathRow = list.getChildAt(7 - list.getFirstVisiblePosition());
        assertEquals(reorder.getString(R.string.bath), ((TextView) bathRow.findViewById(R.id.item_title)).getText().toString());
        // A tap on the row's image hides that button, here bath.
        bathRow.findViewById(R.id.item_img).performClick();
        shadowOf(reorder).clickMenuItem(R.id.ID_SAVE);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(reorder).getResultCode());
        assertTrue(reorder.isFinishing());

        main.start().resume();
        RecyclerView rv = main.get().findViewById(R.id.recycler_main_daily_item);
        DailyItemReorderAdapter adapter = (DailyItemReorderAdapter) rv.getAdapter();
        // 14 buttons minus the hidden bath, plus the settings button, still make 14 adapter items,
        // with settings last at index 13.
        assertEquals(14, adapter.getItemCount());
        assertEquals(DailyItemButtons.BUTTON_ID_SLEEP, adapter.getItem(0).buttonId);
        assertEquals(DailyItemButtons.BUTTON_ID_MOTHER_MILK, adapter.getItem(1).buttonId);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertTrue(adapter.getItem(i).buttonId != DailyItemButtons.BUTTON_ID_BATH);
        }
        assertEquals(DailyItemButtons.SPECIAL_BUTTON_ID_SETTING, adapter.getItem(13).buttonId);
    }

    /**
     * B6: a formula record added on the main screen is up-synced to the server; the full sync menu
     * item then brings down a record another device wrote.
     */
    @Test
    public void b6_upSyncAndFullSyncMenu() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b6-sync@example.com", "Max");
        ActivityController<EvvoLin> main = startMain();
        pressType(main.get(), DailyItemButtons.BUTTON_ID_DRY_MILK, false);
        // The record is listed and stored as dried_milk right away, before any network call
        // finishes.
        assertEquals(1, listedRecords(main.get()));
        assertTrue(rows(babyId).get(0).startsWith("dried_milk|"));
        waitFor(() -> synced(babyId, 1));
        ActivityRecordResult[] records = onServer(babyId);
        assertEquals(1, records.length);
        assertEquals("dried_milk", records[0].getType());
        // After the up-sync, the local activity_id equals the id the server gave the record.
        assertTrue(rows(babyId).get(0).endsWith("|" + records[0].get_id()));

        postFromOtherDevice(babyId, "diaper", System.currentTimeMillis() - 10 * MIN, System.currentTimeMillis() - 10 * MIN, "{\"diaper_type\":\"pee\"}");
        // A bottle of pumped milk saved without an amount.
        postFromOtherDevice(babyId, "pumped_milk", System.currentTimeMillis() - 20 * MIN, System.currentTimeMillis() - 20 * MIN, "{\"duration\":300}");
        // tapMenu first moves the looper clock past the menu guard, then triggers the full up- and
        // down-sync.
        tapMenu(main.get(), R.id.ID_UP_SYNC_AND_DOWN_SYNC);
        waitFor(() -> synced(babyId, 3) && main.get().getString(R.string.success_sync).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, listedRecords(main.get()));
        // The first-sync map in BackendApi's store must have the baby's id set to true.
        assertTrue(BackendApi.getStringFromStore(ActivityRecordSyncManager.PREF_KEY_FIRST_SYNC_DONE_MAP).contains("\"" + babyId + "\":true"));
        assertTrue(BackendApi.getStringFromStore(ActivityRecordSyncManager.PREF_KEY_MAP_OF_WIDGET_INFO_FROM_SERVER).contains(babyId));
    }

    /** B6: the first sync loads one page of older records; scrolling to the bottom loads the next. */
    @Test
    public void b6_pagingOlderRecordsOnScroll() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b6-page@example.com", "Ivy");
        long tenDaysAgo = System.currentTimeMillis() - 10 * 24 * 60 * MIN;
        for (int i = 0; i < 60; i++) {
            // 60 baths one minute apart, ten days back. A page holds 50, so the first sync brings
            // 50 and the next page the remaining 10.
            postFromOtherDevice(babyId, "bath", tenDaysAgo + i * MIN, tenDaysAgo + i * MIN, "{}");
        }
        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class).setup();
        waitFor(() -> rows(babyId).size() == 50);
        // Lets the list lay out, so its height is non-zero before scrolling by half of it.
        settle();
        ListView list = main.get().findViewById(R.id.IndexList);
        // Scrolls by half a screen up to 100 times, stopping once the last row is visible.
        // Reaching the bottom is what asks for the next page.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        waitFor(() -> rows(babyId).size() == 60);
        assertEquals(60, listedRecords(main.get()));
    }

    /** B6: on resume, new data from another caregiver of the baby is found and synced at once. */
    @Test
    public void b6_newDataCheckOnResume() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b6-check@example.com", "Zoe");
        String tokenB = shareWithSecondCaregiver(babyId, "b6-check-dad@example.com");
        ActivityController<EvvoLin> main = startMain();
        // The first sync for the baby must already be done when the screen opens, so the later
        // record arrives through the resume check.
        assertTrue(ActivityRecordSyncManager.getInstance().getFirstSyncDone(babyId));
        sleepFromSecondCaregiverThenResume(main, babyId, tokenB);
        waitFor(() -> synced(babyId, 1));
        // The only row is the second caregiver's sleep.
        assertTrue(rows(babyId).get(0).startsWith("sleep|"));
    }

    /** B7: "select date" in the floating menu shows a past day from the server; Back returns to all records. */
    @Test
    public void b7_pastDateViewFromFloatingMenu() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b7-past@example.com", "Ava");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        // The minutes of the current time are kept. Even at 12:59, the second record at 13:59
        // stays on the same day, so the picked date covers both.
        day.set(Calendar.HOUR_OF_DAY, 12);
        postFromOtherDevice(babyId, "bath", day.getTimeInMillis(), day.getTimeInMillis(), "{}");
        postFromOtherDevice(babyId, "play", day.getTimeInMillis() + 60 * MIN, day.getTimeInMillis() + 60 * MIN, "{}");
        final ActivityController<EvvoLin> main = startMain();
        // Today's diaper makes the third record. It has to be left out of the past-day view.
        pressType(main.get(), DailyItemButtons.BUTTON_ID_DIAPER, false);
        waitFor(() -> synced(babyId, 3));
        assertEquals(3, listedRecords(main.get()));

        tapFloatingMenu(main.get(), R.string.select_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the two records of the picked day remain listed, and the back-to-recent bar
        // appears.
        waitFor(() -> listedRecords(main.get()) == 2);
        assertTrue(main.get().findViewById(R.id.backToRecentLayout).isShown());
        // The past day's records are stored in pattern_mode_activity_table, apart from
        // activity_table.
        Cursor c = ActivityRecordDatabaseHelper.getInstance(main.get()).getReadableDb().rawQuery(
                "select type from pattern_mode_activity_table where baby_oid = ?", new String[] {babyId});
        assertEquals(2, c.getCount());
        c.close();

        // tvBack brings all three records back and hides the bar again.
        main.get().findViewById(R.id.tvBack).performClick();
        assertEquals(3, listedRecords(main.get()));
        assertFalse(main.get().findViewById(R.id.backToRecentLayout).isShown());
    }

    /** B7: the list-size menu item switches the list between normal and large. */
    @Test
    public void b7_listSizeToggle() throws Exception {
        TestApp.signUpWithBaby("b7-size@example.com", "Leo");
        ActivityController<EvvoLin> main = startMain();
        ListView list = main.get().findViewById(R.id.IndexList);
        // Each size has its own list background colour, so the colour shows which size is active.
        int normal = ContextCompat.getColor(main.get(), R.color.listview_background_for_normal);
        int large = ContextCompat.getColor(main.get(), R.color.listview_background_for_large);
        assertEquals(normal, ((ColorDrawable) list.getBackground()).getColor());
        // Each tap of the item switches the stored size and the background: from normal to large
        // here, then back to normal.
        tapMenu(main.get(), R.id.ID_SET_LIST_SIZE);
        assertEquals(PrefUtils.PrefDailyRecordSize.LARGE, PrefUtils.getDailyRecordSize(main.get()));
        assertEquals(large, ((ColorDrawable) list.getBackground()).getColor());
        tapMenu(main.get(), R.id.ID_SET_LIST_SIZE);
        assertEquals(PrefUtils.PrefDailyRecordSize.NORMAL, PrefUtils.getDailyRecordSize(main.get()));
        assertEquals(normal, ((ColorDrawable) list.getBackground()).getColor());
    }

    /*==============================================================================================
     * Rules and branches the jobs rest on
     */

    /** The 7th record within 30 s is refused with a warning. */
    @Test
    public void seventhRapidAddIsRefused() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b2-guard@example.com", "Ida");
        EvvoLin a = startMain().get();
        // No rapid-add reset between taps, so all seven fall within the 30 s window. Six rows are
        // kept and the seventh only brings the warning.
        for (int i = 0; i < 7; i++) {
            pressType(a, DailyItemButtons.BUTTON_ID_DIAPER, false);
        }
        assertEquals(6, rows(babyId).size());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(a.getString(R.string.warn_for_rapidly_created_records),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    /** With auto sync off, new server data only tints the sync icon; the menu item then fetches it. */
    @Test
    public void newDataWithoutAutoSyncTintsSyncIcon() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b6-tint@example.com", "Mae");
        String tokenB = shareWithSecondCaregiver(babyId, "b6-tint-dad@example.com");
        // Auto sync is switched off before the main screen starts, so the resume check can only
        // mark new data.
        SettingsUtil.getInstance().putAutoSyncAvailable(false);
        ActivityController<EvvoLin> main = startMain();
        final Menu menu = ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
        // At start the sync icon has no colour filter, that is, no tint.
        assertNull(menu.findItem(R.id.ID_UP_SYNC_AND_DOWN_SYNC).getIcon().getColorFilter());
        sleepFromSecondCaregiverThenResume(main, babyId, tokenB);
        waitFor(() -> menu.findItem(R.id.ID_UP_SYNC_AND_DOWN_SYNC).getIcon().getColorFilter() != null);
        // The icon is tinted, yet nothing has been stored locally; only the menu tap below brings
        // the sleep down.
        assertTrue(rows(babyId).isEmpty());
        tapMenu(main.get(), R.id.ID_UP_SYNC_AND_DOWN_SYNC);
        waitFor(() -> synced(babyId, 1));
    }

    /** A future day is refused by the past-date picker; the list stays on all records. */
    @Test
    public void futureDateIsRefused() throws Exception {
        TestApp.signUpWithBaby("b7-future@example.com", "Jon");
        ActivityController<EvvoLin> main = startMain();
        tapFloatingMenu(main.get(), R.string.select_date);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Tomorrow's date is picked, one day after today.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's handler, which shows the toast asking for another date.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.get().getString(R.string.select_date_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.get().findViewById(R.id.backToRecentLayout).isShown());
    }

    /** An end time set without moving the duration is capped at the duration plus 60 minutes for sleep. */
    @Test
    public void sleepEndTimeIsCapped() throws Exception {
        final String babyId = TestApp.signUpWithBaby("b4-cap@example.com", "Uma");
        long start = sleepFromOtherDevice(babyId);
        ActivityController<EvvoLin> main = startMain();
        waitFor(() -> synced(babyId, 1));
        Intent toEdit = openRow(main.get(), 0);
        EvvoLinEditActivity edit = edit(main, toEdit);
        // The duration box is left unchecked. The duration stays 60 minutes and the end is capped
        // at start + 60 + 60 minutes, so 120 minutes replaces the requested 150.
        setEndTime(edit, start + 150 * MIN, false);
        edit.findViewById(R.id.btSave).performClick();
        back(main, toEdit, edit);
        // No wait for a sync, since the values read are the local row's values right after the
        // editor's result.
        assertEquals(start + 120 * MIN, endAndDuration(babyId)[0]);
        assertEquals(60, endAndDuration(babyId)[1]);
    }

    /** The editor closes on Back only when it is pressed twice within 2 seconds. */
    @Test
    public void editorNeedsBackTwice() throws Exception {
        TestApp.signUpWithBaby("b4-back@example.com", "Ben");
        ActivityController<EvvoLin> main = startMain();
        pressType(main.get(), DailyItemButtons.BUTTON_ID_SNACK, false);
        EvvoLinEditActivity edit = edit(main, openRow(main.get(), 0));
        // The first Back only shows the toast and leaves the editor open.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.press_back_key_once_more_to_finish_editing), ShadowToast.getTextOfLatestToast());
        // Called at once with no looper advance, well inside 2 s. The editor finishes with
        // RESULT_CANCELED, so nothing is saved.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }
}
