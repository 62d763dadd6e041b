/*
 * Robolectric tests that drive the stats and pattern screens the way a user would. Each test
 * starts from a fresh install and its own signed-up baby. Records come either from taps on the
 * main screen's type buttons or from addRecord, which writes a database row and waits until its
 * up-sync reports OK. Screens are opened through drawer actions: the test takes the intent from
 * the shadow activity and builds the target activity from it. Some work finishes asynchronously,
 * so waitFor and settle alternate idling the main looper with real sleeps. Assertions then read
 * chart data, tab strips and stat rows found by walking the view tree.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieDataSet;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import obvetra.application.evvolin.adapter.DailyItemReorderAdapter;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.Chart.WeeklyBar;
import obvetra.application.evvolin.ui.Chart.WeeklyChart;
import obvetra.application.evvolin.ui.Chart.WeeklyChartEntrySet;
import obvetra.application.evvolin.ui.growth.DailyStatSubItemView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area C, jobs C1-C6: the stats screen with its tabs and charts, and the pattern screen. */
@RunWith(RobolectricTestRunner.class)
public class AreaC1Test {
    /**
     * Milliseconds in one minute, used to turn record durations into end times; for example, a
     * 120-minute sleep ends 7,200,000 ms after its start.
     */
    private static final long MIN = 60 * 1000L;

    /** The app's singletons outlive a test; each test starts them again, as a new process would. */
    @Before
    public void newProcess() {
        // Every test below signs up its own user after this call, so no test depends on records or
        // settings left by another.
        TestApp.freshInstall();
    }

    /*==============================================================================================
     * Helpers
     */

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 rounds. Each round runs main-looper tasks due within 20 ms of fake time,
        // then sleeps 25 ms of real time so background work can post its results. The worst case
        // is roughly 5 s of real time before the final check.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        // The condition is checked once more after the loop, so one that turns true on the last
        // round still passes, and a timeout fails the test with this message instead of returning
        // quietly.
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * Unlike waitFor there is no condition to watch: ten rounds of 20 ms looper time plus 20 ms
     * sleep, about 200 ms of each, for work whose end the test cannot observe directly.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Taps a type button on the main screen. */
    static void pressType(EvvoLin a, int buttonId) {
        // Searches the adapter rather than the visible rows, because a RecyclerView binds views
        // only near its scroll position; scrolling and idling first lets
        // findViewHolderForAdapterPosition return a holder instead of null.
        RecyclerView rv = a.findViewById(R.id.recycler_main_daily_item);
        DailyItemReorderAdapter adapter = (DailyItemReorderAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).buttonId == buttonId) {
                rv.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                rv.findViewHolderForAdapterPosition(i).itemView.performClick();
                // Idles again so that whatever the click posts to the main thread has run before
                // the caller looks at the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no adapter item carries the requested button id.
        throw new AssertionError("no button " + buttonId);
    }

    /**
     * A record at the given time, added and edited the way the main screen's add and edit do
     * (DB row, then up-sync), for times a button tap cannot give.
     */
    static void addRecord(String babyId, String type, String detail, long start, int minutes, float amountMl) throws Exception {
        // Takes the row that addNewEvent creates and reads it back as an item for this baby. It
        // then overwrites the times, duration and amount and writes it back with updateEvent. The
        // end is start + minutes * MIN; for example, at(1, 13) with 120 minutes ends at 15:00
        // yesterday.
        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        DailyRecordItem item = db.getEventData(db.addNewEvent(type, detail, false), babyId);
        item.setMillis(start);
        item.setEndMillis(start + minutes * MIN);
        item.setSpentTime(minutes);
        // An amount of 0 leaves the item without any amount, as the sleep, diaper and
        // breast-feeding records in these tests need.
        if (amountMl > 0) {
            item.setAmountWithUnit(amountMl, "ml");
        }
        db.updateEvent(item);
        // A one-element array lets the anonymous listener set a flag the method can read. The flag
        // turns true only on an OK result, so a failed sync makes waitFor time out rather than
        // pass.
        final boolean[] done = {false};
        ActivityRecordSyncManager.getInstance().upSyncInBackground(babyId, new ActivityRecordSyncManager.OnSyncFinishListener() {
            @Override
            public void done(ActivityRecordSyncManager.SyncResult result) {
                done[0] = result.isOK();
            }
        }, null);
        waitFor(() -> done[0]);
    }

    /** Opens a drawer item and starts the screen it asks for. */
    static <T extends android.app.Activity> T openFromDrawer(BaseActivity from, int navId, Class<T> cls) throws Exception {
        // Same as startFromDrawer, for tests that never move the screen through its lifecycle
        // afterwards.
        return startFromDrawer(from, navId, cls).get();
    }

    /** As openFromDrawer, keeping the screen's controller to move it through its lifecycle. */
    static <T extends android.app.Activity> ActivityController<T> startFromDrawer(BaseActivity from, int navId, Class<T> cls) throws Exception {
        ((NavigationView) from.findViewById(R.id.base_nav_view)).getMenu().performIdentifierAction(navId, 0);
        // Performing the menu action only records the started intent in the shadow activity. The
        // test checks which class it targets and builds that activity itself.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume. Returning the controller lets C3 pause, stop and
        // restart the screen later.
        ActivityController<T> screen = Robolectric.buildActivity(cls, next).setup();
        settle();
        return screen;
    }

    static List<String> tabTitles(android.app.Activity a) {
        // Child 0 of the sliding-tabs view is the strip holding the tab views. Only TextView
        // children count as titles, so any other child, such as the gear that C1's title lists
        // leave out, is skipped.
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.sliding_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i) instanceof TextView) titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Tabs are matched by their visible text, and settle afterwards lets the pager switch pages
     * before the caller looks inside.
     */
    static void clickTab(android.app.Activity a, String title) throws Exception {
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            if (tab instanceof TextView && title.equals(((TextView) tab).getText().toString())) {
                tab.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The view of the given class in the pager's current page. */
    static <T extends View> T inCurrentPage(android.app.Activity a, Class<T> cls) {
        // A ViewPager also keeps neighbouring pages as children, so a child's index is not its
        // page index. The position is read from the private field of each child's layout params
        // and compared with the current item. The first view of the class inside the matching page
        // is returned, or null when there is none.
        ViewPager pager = a.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ViewPager.LayoutParams lp = (ViewPager.LayoutParams) page.getLayoutParams();
            int position = ReflectionHelpers.getField(lp, "position");
            List<T> found = new ArrayList<>();
            collect(page, cls, found);
            if (position == pager.getCurrentItem() && !found.isEmpty()) return found.get(0);
        }
        return null;
    }

    /** "today|vs. day before" of the row with the given title in a daily stat group. */
    static String statRow(View group, String title) {
        // Joins the two columns with a bar. The second column is today's value minus the day
        // before's. In C2, two formula feeds today against one yesterday give "2times|+1", and 0
        // ml against 100 ml gives "0ml|-100".
        List<DailyStatSubItemView> rows = new ArrayList<>();
        collect(group, DailyStatSubItemView.class, rows);
        for (DailyStatSubItemView row : rows) {
            if (title.equals(((TextView) row.findViewById(R.id.type)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.tvToday)).getText() + "|" + ((TextView) row.findViewById(R.id.tvYesterday)).getText();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Depth-first and pre-order, so outer views come before inner ones. inCurrentPage and statRow
     * rely on that order when they take the first match.
     */
    static <T extends View> void collect(View root, Class<T> cls, List<T> out) {
        if (cls.isInstance(root)) out.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), cls, out);
        }
    }

    /** A time of day, days ago, in local time. */
    static long at(int daysAgo, int hour) {
        // Steps back whole days before fixing the hour, so at(1, 12) is noon yesterday and at(0,
        // h) is today. Minutes, seconds and milliseconds are zeroed so records land exactly on the
        // hour in the device's zone.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Matches on the entry's x cast to int, not on the entry index, so gaps in a set cannot shift
     * the lookup. In C3's 28-day charts x is 27 - daysAgo, so today is 27 and two days ago is 25.
     */
    static float yAt(LineChart chart, int set, int x) {
        for (int i = 0; i < chart.getData().getDataSetByIndex(set).getEntryCount(); i++) {
            Entry e = chart.getData().getDataSetByIndex(set).getEntryForIndex(i);
            if ((int) e.getX() == x) return e.getY();
        }
        throw new AssertionError("no point at " + x);
    }

    /** Shows every stat tab, in the default order, as the tab reorder screen saves it. */
    static void showAllStatTabs() {
        // Without this only three stat tabs show, as C1's first check expects. Tests that need the
        // sleep or feeding-group tab call it before opening the stats screen.
        ArrayList<DailyItemButtons.DailyItemModel> order = new ArrayList<>();
        for (DailyItemButtons.DailyItemButton b : DailyItemButtons.getDefaultOrderedStatButtons()) {
            order.add(new DailyItemButtons.DailyItemModel(b.buttonId, true));
        }
        DailyItemButtons.saveStatOrder(RuntimeEnvironment.getApplication(), order);
    }

    /*==============================================================================================
     * Jobs
     */

    /** C1: the floating menu opens the stats tabs; the gear reorders them and shows a hidden one; an unsaved reset changes nothing. */
    @Test
    public void statsTabsAndReorder() throws Exception {
        TestApp.signUpWithBaby("c1-tabs@example.com", "Mia");
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        // The floating menu's entries are then found by their text among every TextView in the
        // window, and each label matching the daily stat graph string is clicked.
        main.findViewById(R.id.btFloatingActionMenu).performClick();
        List<TextView> labels = new ArrayList<>();
        collect(main.getWindow().getDecorView(), TextView.class, labels);
        for (TextView label : labels) {
            if (main.getString(R.string.daily_stat_graph).equals(label.getText().toString())) label.performClick();
        }
        // The stats screen is built from the intent that the menu label started, the same way
        // drawer screens are opened.
        Intent toStats = shadowOf(main).getNextStartedActivity();
        EvvoLinStatMainActivity stats = Robolectric.buildActivity(EvvoLinStatMainActivity.class, toStats).setup().get();
        settle();
        // Before any reorder, only the daily stat and the two milk tabs appear.
        assertEquals(java.util.Arrays.asList(stats.getString(R.string.daily_stat), stats.getString(R.string.mother_milk),
                stats.getString(R.string.dry_milk)), tabTitles(stats));

        ViewGroup strip = (ViewGroup) ((ViewGroup) stats.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(strip.getChildCount() - 1).performClick();   // the gear
        // Reset, show the pump tab, close with X: nothing is saved, and the defaults stay as they were.
        DailyItemReorderActivity unsaved = Robolectric.buildActivity(DailyItemReorderActivity.class,
                shadowOf(stats).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(unsaved).clickMenuItem(R.id.ID_RESET);
        // Reset asks for confirmation first; the OK button of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk_button).performClick();
        showInReorder(unsaved, DailyItemButtons.BUTTON_ID_MOTHER_MILK_PUMP);
        ViewGroup bar = unsaved.findViewById(R.id.toolbar);
        // The close X is found as an ImageButton child of the toolbar rather than by an id.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(unsaved.isFinishing());

        // On this second opening, the final tab list has sleep but no pump tab. That is what
        // proves the first, unsaved visit changed nothing.
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult toReorder = shadowOf(stats).getNextStartedActivityForResult();
        DailyItemReorderActivity reorder = Robolectric.buildActivity(DailyItemReorderActivity.class, toReorder.intent).setup().get();
        DragSortListView list = reorder.findViewById(R.id.listView);
        // Sleep's row index is kept so it can be moved to row 1, just after row 0. The daily stat
        // tab stays first, with sleep following it.
        int sleep = showInReorder(reorder, DailyItemButtons.BUTTON_ID_SLEEP);
        list.moveItem(sleep, 1);                                                         // drag it up
        shadowOf(reorder).clickMenuItem(R.id.ID_SAVE);
        assertTrue(reorder.isFinishing());

        // The two activities are built separately, so the reorder screen's result code is handed
        // back to the stats screen by hand before the tabs are compared.
        shadowOf(stats).receiveResult(toReorder.intent, shadowOf(reorder).getResultCode(), null);
        settle();
        assertEquals(java.util.Arrays.asList(stats.getString(R.string.daily_stat), stats.getString(R.string.sleep),
                stats.getString(R.string.mother_milk), stats.getString(R.string.dry_milk)), tabTitles(stats));
        clickTab(stats, stats.getString(R.string.sleep));
        assertTrue(inCurrentPage(stats, BarChart.class) != null);
    }

    /** Taps the show/hide icon of the button's row in the reorder screen; returns the row. */
    static int showInReorder(DailyItemReorderActivity reorder, int buttonId) {
        // Reads the private mAdapter by reflection and builds row i with getView instead of
        // finding it on screen, then clicks that row's item_img. The returned index is the row's
        // position before any move.
        DailyItemReorderActivity.DragListAdapter adapter = ReflectionHelpers.getField(reorder, "mAdapter");
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).buttonId == buttonId) {
                adapter.getView(i, null, reorder.findViewById(R.id.listView)).findViewById(R.id.item_img).performClick();
                return i;
            }
        }
        throw new AssertionError("no button " + buttonId);
    }

    /** C2: the daily stat shows the chosen day's totals against the day before. */
    @Test
    public void dailyStatAgainstDayBefore() throws Exception {
        // The baby id returned by sign-up is what addRecord and the dirty-item query use.
        final String babyId = TestApp.signUpWithBaby("c2-daily@example.com", "Noa");
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        // The taps record today with no amount. With yesterday's 100 ml added below, that gives
        // today 2 feeds and 0 ml against 1 feed and 100 ml the day before.
        pressType(main, DailyItemButtons.BUTTON_ID_DRY_MILK);
        pressType(main, DailyItemButtons.BUTTON_ID_DRY_MILK);
        pressType(main, DailyItemButtons.BUTTON_ID_DIAPER);
        addRecord(babyId, "dried_milk", "", at(1, 12), 0, 100);
        waitFor(() -> {   // the up-sync of the tapped records is done
            // An empty cursor of dirty items means nothing is left to up-sync. Each poll closes
            // its cursor, since waitFor may run this more than 200 times.
            android.database.Cursor dirty = ActivityRecordDatabaseHelper.getInstance(main).getCursorOfDirtyItems(babyId, 0);
            boolean none = dirty.getCount() == 0;
            dirty.close();
            return none;
        });

        final EvvoLinStatMainActivity stats = openFromDrawer(main, R.id.stat, EvvoLinStatMainActivity.class);
        final ViewGroup dryMilk = stats.findViewById(R.id.dsv_drymilk);
        // Rows appearing in the dry-milk group's body show that the day's stats have loaded.
        waitFor(() -> ((ViewGroup) dryMilk.findViewById(R.id.bodyView)).getChildCount() > 0);
        String count = stats.getString(R.string.total_dry_milk_count);
        String amount = stats.getString(R.string.total_dry_milk_amount);
        assertEquals("2times|+1", statRow(dryMilk, count));
        assertEquals("0ml|-100", statRow(dryMilk, amount));
        assertEquals("1times|+1", statRow(stats.findViewById(R.id.dsv_diaper), stats.getString(R.string.total_diaper_swap_count)));

        // ibPrev moves one day back. The wait ends once the count no longer shows today's 2, and
        // the period label must then read yesterday's date.
        stats.findViewById(R.id.ibPrev).performClick();
        waitFor(() -> !statRow(dryMilk, count).startsWith("2"));
        assertEquals(EvvoLinUtils.getDayString(stats, at(1, 12), false),
                ((TextView) stats.findViewById(R.id.etPeriod)).getText().toString());
        assertEquals("1times|+1", statRow(dryMilk, count));
        assertEquals("100ml|+100", statRow(dryMilk, amount));
        // Yesterday has no diaper record, and its group is gone rather than showing zeros.
        assertEquals(View.GONE, stats.findViewById(R.id.dsv_diaper).getVisibility());
    }

    /** C3: a 28-day chart per type from the statistic reply; sleep split at midnight on the device. */
    @Test
    public void chartOf28DaysPerType() throws Exception {
        final String babyId = TestApp.signUpWithBaby("c3-chart@example.com", "Eli");
        showAllStatTabs();
        // Sets the sleep-stat cut mode preference to "1", the setting under which the sleep bars
        // below are expected to split at local midnight.
        SettingsUtil.save(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.pref_key_mode_of_cut_sleep_stat), "1");
        // Two days ago: 100 + 60 = 160 ml over two feeds. Five days ago: 90 ml.
        addRecord(babyId, "dried_milk", "", at(2, 9), 0, 100);
        addRecord(babyId, "dried_milk", "", at(2, 13), 0, 60);
        addRecord(babyId, "dried_milk", "", at(5, 9), 0, 90);
        // Sleep runs from 22:00 three days ago for 480 minutes, ending at 06:00 two days ago, so
        // it crosses midnight.
        addRecord(babyId, "sleep", "night", at(3, 22), 480, 0);
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        ActivityController<EvvoLinStatMainActivity> screen = startFromDrawer(main, R.id.stat, EvvoLinStatMainActivity.class);
        EvvoLinStatMainActivity stats = screen.get();

        clickTab(stats, stats.getString(R.string.dry_milk));
        final LineChart chart = inCurrentPage(stats, LineChart.class);
        waitFor(() -> chart.getData() != null);
        // raAmount switches the series to volumes; raNumber, used after the restart, switches it
        // to counts.
        inCurrentPage(stats, RadioGroup.class).findViewById(R.id.raAmount).performClick();
        assertEquals(28, chart.getData().getDataSetByIndex(0).getEntryCount());
        // x 25 is two days ago (160 ml), x 22 five days ago (90 ml), and x 27 today (nothing).
        assertEquals(160f, yAt(chart, 0, 25), 0.01);
        assertEquals(90f, yAt(chart, 0, 22), 0.01);
        assertEquals(0f, yAt(chart, 0, 27), 0.01);
        // 125 matches the mean of the two days that have feeds, (160 + 90) / 2.
        assertEquals(125f, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0.01);

        // Back on the screen after leaving it, another legend still draws the synced days.
        screen.pause().stop().restart().start().resume();
        settle();
        waitFor(() -> chart.getData() != null);
        inCurrentPage(stats, RadioGroup.class).findViewById(R.id.raNumber).performClick();
        // After the restart, the count chart still shows the two feeds from two days ago.
        assertEquals(2f, yAt(chart, 0, 25), 0.01);

        clickTab(stats, stats.getString(R.string.sleep));
        final BarChart bars = inCurrentPage(stats, BarChart.class);
        waitFor(() -> bars.getData() != null);
        // Entries 24 and 25 are three and two days ago. The sleep falls in the second stack value:
        // 2 hours from 22:00 to midnight, then 6 hours from midnight to 06:00.
        BarEntry before = (BarEntry) bars.getData().getDataSetByIndex(0).getEntryForIndex(24);
        BarEntry after = (BarEntry) bars.getData().getDataSetByIndex(0).getEntryForIndex(25);
        assertEquals("[0.0, 2.0] [0.0, 6.0]", java.util.Arrays.toString(before.getYVals()) + " " + java.util.Arrays.toString(after.getYVals()));
    }

    /** C4: the total-feeding chart sums the chosen groups; the options dialog adds breast feeding at a rate. */
    @Test
    public void totalFeedingChartAndOptions() throws Exception {
        final String babyId = TestApp.signUpWithBaby("c4-feed@example.com", "Ada");
        showAllStatTabs();
        // All three records fall yesterday: 100 ml of formula, 50 ml pumped, and a 10-minute
        // breast feed with no amount.
        addRecord(babyId, "dried_milk", "", at(1, 9), 0, 100);
        addRecord(babyId, "pumped_milk", "", at(1, 12), 0, 50);
        addRecord(babyId, "breast_feeding", "", at(1, 15), 10, 0);
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        EvvoLinStatMainActivity stats = openFromDrawer(main, R.id.stat, EvvoLinStatMainActivity.class);

        clickTab(stats, stats.getString(R.string.feeding_group));
        final LineChart chart = inCurrentPage(stats, LineChart.class);
        waitFor(() -> chart.getData() != null);
        // x 26 is yesterday. 100 + 50 = 150, because breast feeding adds nothing until a rate is
        // set.
        assertEquals(150f, yAt(chart, 0, 26), 0.01);

        // The chart's grandparent is the page that holds the options button and the breast icon.
        ViewGroup page = (ViewGroup) chart.getParent().getParent();
        page.findViewById(R.id.btOptions).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.rbBreastfeeding).performClick();
        ((EditText) options.findViewById(R.id.etBreastfeedingInputed)).setText("8");
        // With a rate of 8 per minute, the 10-minute feed adds 80, so yesterday becomes 230.
        options.findViewById(R.id.btOk_button).performClick();
        settle();
        assertEquals(150f + 10 * 8, yAt(chart, 0, 26), 0.01);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivBreast).getVisibility());
        // The choice is stored in "evvolin_pref" as a JSON array of selected types, together with
        // the rate per minute.
        android.content.SharedPreferences pref = stats.getSharedPreferences("evvolin_pref", 0);
        assertEquals("[\"breast_feeding\",\"dried_milk\",\"weaning\",\"pumped_milk\"]", pref.getString("feeding_type_user_selected", ""));
        assertEquals(8f, pref.getFloat("breastfeeding_amount_per_minutes", 0), 0.01);
    }

    /** C5: a chart is saved to the gallery and shared; so is a pattern image. */
    @Test
    public void saveAndShareChartAndPattern() throws Exception {
        TestApp.signUpWithBaby("c5-save@example.com", "Ida");
        // Grants storage permissions and marks external storage as mounted, so the save path finds
        // storage it can write to.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        EvvoLinStatMainActivity stats = openFromDrawer(main, R.id.stat, EvvoLinStatMainActivity.class);
        clickTab(stats, stats.getString(R.string.dry_milk));
        final LineChart chart = inCurrentPage(stats, LineChart.class);
        waitFor(() -> chart.getData() != null);

        shadowOf(stats).clickMenuItem(R.id.actionSaveToGallery);
        assertEquals(stats.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // The gallery must hold a PNG whose name is the prefix followed by fourteen digits, with a
        // non-empty file behind it.
        assertTrue(galleryImageSize(stats, "evvolin_\\d{14}\\.png") > 0);
        shadowOf(stats).clickMenuItem(R.id.actionShare);
        // Sharing starts a chooser. A non-empty file behind its stream shows the shared image
        // really exists.
        assertTrue(sharedImage(shadowOf(stats).getNextStartedActivity()).length() > 0);

        // The pattern screen is opened from the same main activity, whose drawer is still usable.
        EvvoLinPatternActivity pattern = openFromDrawer(main, R.id.pattern, EvvoLinPatternActivity.class);
        shadowOf(pattern).clickMenuItem(R.id.actionSaveToGallery);
        assertEquals(stats.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(galleryImageSize(pattern, "evvolin_PieChart_\\d{14}\\.png") > 0);
        shadowOf(pattern).clickMenuItem(R.id.actionShare);
        assertTrue(sharedImage(shadowOf(pattern).getNextStartedActivity()).getName().startsWith("evvolin_PieChart_"));
    }

    /** Size of the gallery image whose name matches, or -1. */
    static long galleryImageSize(android.app.Activity a, String nameRegex) {
        // Queries every image in the external MediaStore. The size of the last name that matches
        // is kept, and -1 means none matched, which fails the callers' "> 0" checks.
        android.database.Cursor c = a.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {android.provider.MediaStore.Images.Media.DISPLAY_NAME, android.provider.MediaStore.Images.Media.DATA},
                null, null, null);
        long size = -1;
        while (c.moveToNext()) {
            if (c.getString(0).matches(nameRegex)) size = new File(c.getString(1)).length();
        }
        c.close();
        return size;
    }

    /** The file an image share chooser offers, through the app's file provider. */
    static File sharedImage(Intent chooser) {
        // The chooser must wrap a SEND intent that grants read access to a content URI under the
        // app's file-provider authority.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("obvetra.application.evvolin.fileprovider", uri.getAuthority());
        // The file is rebuilt as the URI's last path segment inside "baby_time" in external
        // storage, so the file name must be the URI's last segment.
        return new File(new File(Environment.getExternalStorageDirectory(), "baby_time"), uri.getLastPathSegment());
    }

    /** C6: the pattern screen's 24-hour pie, weekly bars and timeline; a type toggle hides sleep on all. */
    @Test
    public void patternScreenWithTypeToggle() throws Exception {
        final String babyId = TestApp.signUpWithBaby("c6-pattern@example.com", "Ben");
        // Yesterday has a 120-minute day sleep from 13:00 and a diaper record at 16:00 with no
        // duration.
        addRecord(babyId, "sleep", "day", at(1, 13), 120, 0);
        addRecord(babyId, "diaper", "pee", at(1, 16), 0, 0);
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        EvvoLinPatternActivity pattern = openFromDrawer(main, R.id.pattern, EvvoLinPatternActivity.class);

        final PieChart pie = inCurrentPage(pattern, PieChart.class);
        // The pie first shows today. After ibPrevDay, the wait for more than two slices means
        // yesterday's records are drawn.
        waitFor(() -> pie.getData() != null);
        ((View) pie.getParent().getParent()).findViewById(R.id.ibPrevDay).performClick();
        waitFor(() -> pie.getData() != null && pie.getData().getDataSetByIndex(0).getEntryCount() > 2);
        int sleepColor = pattern.getResources().getColor(PatternHelper.getInstance(pattern).getColorResByDataType(PatternHelper.DATA_TYPE_SLEEP_DAY));
        int noData = pattern.getResources().getColor(PatternHelper.getInstance(pattern).getColorResByDataType(PatternHelper.DATA_TYPE_NO_DATA));
        // Worked slices: 780 = 13 * 60 minutes of no data, then 121 of sleep and 59 more of no
        // data up to 960 (16:00). The diaper takes 11, and the last 469 bring the total to 1440.
        int pee = pattern.getResources().getColor(PatternHelper.getInstance(pattern).getColorResByDataType(PatternHelper.DATA_TYPE_DIAPER_URINE));
        // minutes of the day: nothing until 13:00, sleep to 15:00, the diaper at 16:00
        assertEquals(slice(780, noData) + slice(121, sleepColor) + slice(59, noData) + slice(11, pee) + slice(469, noData), slices(pie));

        RecyclerView toggles = pattern.findViewById(R.id.recycler_daily_item);
        obvetra.application.evvolin.adapter.DailyItemPatternAdapter adapter =
                (obvetra.application.evvolin.adapter.DailyItemPatternAdapter) toggles.getAdapter();
        // The sleep toggle is found by its adapter item, scrolled into view and settled, so its
        // view holder exists before the click.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).buttonId == DailyItemButtons.BUTTON_ID_SLEEP) {
                toggles.scrollToPosition(i);
                settle();
                toggles.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        settle();
        assertEquals(false, PatternHelper.getInstance(pattern).isEnabled(pattern, DailyItemButtons.BUTTON_ID_SLEEP));
        // With sleep hidden, its minutes join the empty span before the diaper: 780 + 121 + 59 =
        // 960.
        assertEquals(slice(960, noData) + slice(11, pee) + slice(469, noData), slices(pie));

        clickTab(pattern, pattern.getString(R.string.pattern_of_week));
        List<WeeklyBar> bars = new ArrayList<>();
        collect(inCurrentPage(pattern, WeeklyChart.class), WeeklyBar.class, bars);
        // One bar per day. Bar 5 is yesterday, and bar 4 shows a single band over all 1440 minutes
        // because that day has no records.
        assertEquals(7, bars.size());
        assertEquals("17@0+960 5@960+11 17@971+469", bands(bars.get(5)));   // yesterday, sleep hidden
        assertEquals("17@0+1440", bands(bars.get(4)));

        clickTab(pattern, pattern.getString(R.string.pattern_of_timeline));
        final ListView timeline = inCurrentPage(pattern, ListView.class);
        // The timeline is ready once it holds exactly one row besides its footers.
        waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() - timeline.getFooterViewsCount() == 1);
    }

    static String slice(int minutes, int color) {
        // Each slice ends with a space, so concatenated slices compare as one string and a
        // mismatch shows every slice at once.
        return minutes + ":" + Integer.toHexString(color) + " ";
    }

    static String slices(PieChart pie) {
        StringBuilder b = new StringBuilder();
        PieDataSet set = (PieDataSet) pie.getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Each slice's y value, cast to int, is its length in minutes; its colour comes from
            // the set by the same index.
            b.append(slice((int) set.getEntryForIndex(i).getY(), set.getColor(i)));
        }
        return b.toString();
    }

    /** type@startMinute+minutes of each band of a weekly bar. */
    static String bands(WeeklyBar bar) {
        // Reads the private mSet of the bar, and the type, y and height fields of each entry, by
        // reflection. The casts to Object select append(Object), since getField returns a generic
        // type.
        WeeklyChartEntrySet set = ReflectionHelpers.getField(bar, "mSet");
        StringBuilder b = new StringBuilder();
        for (Object e : set.getList()) {
            b.append(b.length() > 0 ? " " : "").append((Object) ReflectionHelpers.getField(e, "type")).append('@')
                    .append((Object) ReflectionHelpers.getField(e, "y")).append('+').append((Object) ReflectionHelpers.getField(e, "height"));
        }
        return b.toString();
    }

    /*==============================================================================================
     * Rules the jobs rest on
     */

    /** C4: a breast-feeding rate entered in fl oz per minute is kept as that, not read back as ml. */
    @Test
    public void feedingRateInFlOzRoundTrips() throws Exception {
        final String babyId = TestApp.signUpWithBaby("c4-floz@example.com", "Lea");
        showAllStatTabs();
        // Turns the standard volume unit setting off, the case this test treats as fl oz, before
        // any screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_standard_volume_unit), false).commit();
        addRecord(babyId, "breast_feeding", "", at(1, 15), 10, 0);
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        EvvoLinStatMainActivity stats = openFromDrawer(main, R.id.stat, EvvoLinStatMainActivity.class);
        clickTab(stats, stats.getString(R.string.feeding_group));
        final LineChart chart = inCurrentPage(stats, LineChart.class);
        waitFor(() -> chart.getData() != null);

        ViewGroup page = (ViewGroup) chart.getParent().getParent();
        page.findViewById(R.id.btOptions).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.rbBreastfeeding).performClick();
        ((EditText) options.findViewById(R.id.etBreastfeedingInputed)).setText("1");
        options.findViewById(R.id.btOk_button).performClick();
        settle();
        // A rate of 1 over the 10-minute feed gives 10. The rate must stay 1 when read back, with
        // no unit conversion applied to it.
        assertEquals(10 * 1f, yAt(chart, 0, 26), 0.01);
    }

    /** C6: a long press on the weekly date returns to this week, label and Next button included. */
    @Test
    public void weeklyLongPressReturnsToThisWeek() throws Exception {
        TestApp.signUpWithBaby("c6-week@example.com", "Kai");
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        EvvoLinPatternActivity pattern = openFromDrawer(main, R.id.pattern, EvvoLinPatternActivity.class);
        clickTab(pattern, pattern.getString(R.string.pattern_of_week));
        // The weekly chart's parent is the page that holds the date label and the previous and
        // next buttons.
        View page = (View) inCurrentPage(pattern, WeeklyChart.class).getParent();
        TextView day = page.findViewById(R.id.tvDay);
        String thisWeek = day.getText().toString();
        page.findViewById(R.id.ibPrevDay).performClick();
        settle();
        // After one step back, Next is enabled. The long press must restore this week's label and
        // disable Next again.
        assertTrue(page.findViewById(R.id.ibNextDay).isEnabled());
        day.performLongClick();
        settle();
        assertEquals(thisWeek, day.getText().toString());
        assertEquals(false, page.findViewById(R.id.ibNextDay).isEnabled());
    }

    /** C2: the daily stat refuses a day after today. */
    @Test
    public void dailyStatRefusesFutureDay() throws Exception {
        TestApp.signUpWithBaby("c2-future@example.com", "Mo");
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        EvvoLinStatMainActivity stats = openFromDrawer(main, R.id.stat, EvvoLinStatMainActivity.class);
        TextView date = stats.findViewById(R.id.etPeriod);
        String today = date.getText().toString();
        date.performClick();
        // Tapping the period opens a date picker. Tomorrow is chosen and confirmed, and the screen
        // must answer with a toast and keep today's date.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(stats.getString(R.string.select_date_again), ShadowToast.getTextOfLatestToast());
        assertEquals(today, date.getText().toString());
    }
}
