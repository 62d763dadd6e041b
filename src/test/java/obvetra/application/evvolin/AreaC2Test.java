/*
 * Robolectric scenario tests for the growth diary, the public diaries, the growth chart and the
 * growth and health reports. Each test signs up a fresh user and seeds data straight through the
 * backend API. It then opens the screen through the main drawer, drives the views and dialogs, and
 * checks both what the screen shows and what the server holds. The static helpers carry that flow:
 * openController starts screens, pickItem, pressButton, popupPick and itemMenu work dialogs and
 * menus, and later and waitForToast handle timing. Every test relies on freshInstall running
 * first, so no state carries over from an earlier test.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import evvolin.imagepicker.ImagePicker;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Area C, jobs C7-C12: growth diary, public diaries, growth chart, growth and health reports. */
@RunWith(RobolectricTestRunner.class)
public class AreaC2Test {

    /*==============================================================================================
     * Helpers
     */

    @Before
    public void freshInstall() {
        // Runs before every test so each one starts with no users, babies or diary entries left
        // over from another test.
        TestApp.freshInstall();
    }

    /** Opens the drawer item on the main screen and starts the screen it asks for. */
    static <T extends Activity> T open(int navId, Class<T> cls) throws Exception {
        // Returns only the activity and drops its controller; tests that must pause or resume the
        // screen around a child activity call openController instead.
        return openController(navId, cls).get();
    }

    /**
     * Builds the main screen, fires the drawer item and asserts that the started intent targets
     * cls, so a wrong menu wiring fails here rather than later. The target is built from that same
     * intent, so it receives the extras the main screen put in it. It is settled before being
     * returned so that its first loads have finished.
     */
    static <T extends Activity> ActivityController<T> openController(int navId, Class<T> cls) throws Exception {
        EvvoLin home = Robolectric.buildActivity(EvvoLin.class).setup().get();
        AreaB1Test.settle();
        NavigationView nav = home.findViewById(R.id.base_nav_view);
        nav.getMenu().performIdentifierAction(navId, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<T> a = Robolectric.buildActivity(cls, next).setup();
        AreaB1Test.settle();
        return a;
    }

    /** Picks an item of the (support) list dialog on screen. */
    static void pickItem(int index) {
        // Assumes the newest dialog is a support AlertDialog with a list; any other dialog type
        // makes the cast fail.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passes a null view with the index as both position and id, so the click handler can only
        // use the position.
        dialog.getListView().performItemClick(null, index, index);
        // Drains the main looper so whatever the click posted, such as a follow-up dialog or
        // toast, has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * `which` is one of the DialogInterface.BUTTON_* constants, applied to the newest dialog only.
     */
    static void pressButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForToast(String text) throws Exception {
        // Compares against the newest toast only, so an older toast with the same text can satisfy
        // the wait unless ShadowToast is reset first.
        AreaB1Test.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Past the screens' 1 s guard against double taps. */
    static void later() {
        // Waits 1100 ms of looper time, 100 ms more than the 1 s guard, so the next menu or button
        // tap is not dropped as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    static String text(View root, int id) {
        // Throws a ClassCastException if the view is not a TextView, and a NullPointerException if
        // the id is absent under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Cursor row(ListView list, int index) {
        // Skips the header rows so index 0 is the first entry. The cast holds because the growth
        // list is backed by a Cursor whose columns, such as "growth", the tests read directly.
        return (Cursor) list.getItemAtPosition(list.getHeaderViewsCount() + index);
    }

    /** Taps the item menu button of the list's first row. */
    static void itemMenu(ListView list, int pick) {
        // Idles first so the list has laid out its rows; getChildAt would otherwise return null.
        shadowOf(Looper.getMainLooper()).idle();
        // Child number getHeaderViewsCount() is the first row on screen after the headers, that
        // is, the first entry.
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.ibGrowthItemMenu).performClick();
        pickItem(pick);
    }

    /** A diary entry written on another device of the family, straight to the server. */
    static String diary(String babyId, String date, String scope, String desc, String growthJson) {
        // The null first argument leaves the id to the server. With no images and a growthJson of
        // null, Gson returns null, so the entry carries no growth data.
        DiaryRecord diary = new DiaryRecord(null, babyId, date, scope, desc, new Image[0], "B",
                new Gson().fromJson(growthJson, GrowthData.class));
        // Written through the API rather than the UI, so the app only sees it after a down-sync.
        BackendResult<String> created = Diary.createDiaryRecord(diary);
        assertTrue(created.isOk());
        // Returns the server-assigned id, which onServer later looks up.
        return created.getData();
    }

    static DiaryRecordResult onServer(String babyId, String diaryId) {
        // Only the first 20 records are searched, which is enough for the handful each test
        // creates.
        for (DiaryRecordResult r : Diary.getDiaryRecord(babyId, 20, null).getData().getDiaryRecordResults()) {
            if (r.get_id().equals(diaryId)) return r;
        }
        // Returns null when the id is absent; the delete check in C7 relies on this.
        return null;
    }

    /** The views of the newest window on screen (a popup menu or a sheet added to the window manager). */
    static View topWindow() {
        // Reaches the window manager's global registry by reflection, because popup menus and
        // sheets are windows of their own and are not part of the activity's view tree.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                AreaC2Test.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<?> windows = ReflectionHelpers.getField(global, "mViews");
        // The last entry in mViews is the most recently added window; an empty list would throw
        // here.
        return (View) windows.get(windows.size() - 1);
    }

    /** Picks an item of the popup menu on screen (the newest window). */
    static void popupPick(int index) throws Exception {
        // The popup's items live in a ListView somewhere inside its window; a null result makes
        // the next line throw.
        ListView items = findList(topWindow());
        // Unlike pickItem, this passes the row view itself, because the popup's item listener may
        // use it.
        items.performItemClick(items.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView findList(View v) {
        // Depth-first search that returns the first ListView found, the root included.
        if (v instanceof ListView) return (ListView) v;
        // The instanceof test sits inside the loop condition, so a leaf view ends the loop at once
        // and yields null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Moves the current baby's birthday to the given number of days before today. */
    static void bornDaysAgo(int days) {
        // Today minus `days` in the default time zone; for example, 139 gives the date 139 days
        // before the test runs.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        BabyProfile baby = BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult().toBabyProfile();
        // The profile stores the birthday as yyyyMMdd, so today's time of day is dropped.
        baby.setBirthday(new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime()));
        assertTrue(Baby.updateBabyProfile(baby).isOk());
        // Refreshes the cached baby list so the screens opened next see the new birthday.
        BabyListManager.getInstance().refresh();
    }

    static String isoDaysAgo(int days) {
        // Counts back from today just as bornDaysAgo does, so an entry from isoDaysAgo(3) lies 3
        // days after a birth of bornDaysAgo(139).
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        // The time of day is the literal 00:00:00, while the zone offset is today's local one.
        return new SimpleDateFormat("yyyy-MM-dd'T'00:00:00ZZZZZ", Locale.US).format(c.getTime());
    }

    /** The local midnight of a day (yyyy-MM-dd) as the diary's ISO date. */
    static String isoDay(String day) throws Exception {
        // Parsing the bare day gives local midnight, and formatting it again adds the local
        // offset. This matches isoDaysAgo, but starts from a fixed calendar day.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
                .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
    }

    /*==============================================================================================
     * Jobs
     */

    /**
     * C7: the list down-syncs the family's entries (on opening and from the sync menu item) and
     * shows those up to a chosen past date; the item menu shares an entry publicly (after the
     * policy notice), cancels the share, edits and deletes it.
     */
    @Test
    public void growthDiaryListSyncAndItemMenu() throws Exception {
        // Reading and writing storage is granted up front so the screens do not stop at a
        // permission request.
        String babyId = TestApp.signUpWithBaby("c7-list@example.com", "Noa");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Created before the screen opens, so it is picked up by the down-sync on opening.
        diary(babyId, isoDay("2026-10-01"), "family", "Rolled over", null);
        ActivityController<Growth> gc = openController(R.id.growth_diary, Growth.class);
        Growth g = gc.get();
        ListView list = g.findViewById(R.id.GrowthIndexList);
        // The adapter holds two rows that are not entries, so a count minus 2 of 1 means only the
        // 1 October entry has arrived.
        AreaB1Test.waitFor(() -> list.getAdapter().getCount() - 2 == 1);
        // Created after opening, so only the sync menu item can bring it into the list.
        String id = diary(babyId, isoDay("2026-12-01"), "family", "Sat up", null);
        // Moves past the double-tap guard before the menu tap.
        later();
        shadowOf(g).clickMenuItem(R.id.ID_DOWN_SYNC);
        AreaB1Test.waitFor(() -> list.getAdapter().getCount() - 2 == 2);
        // The December entry sorts first, which shows the list is newest-first.
        assertEquals("Sat up", row(list, 0).getString(row(list, 0).getColumnIndex("growth")));

        // the entries up to a past date, then back to the recent ones
        later();
        shadowOf(g).clickMenuItem(R.id.ID_SET_DATE);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 15 November lies between 1 October and 1 December, so only "Rolled over" is on or before
        // the chosen date.
        picker.updateDate(2026, Calendar.NOVEMBER, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AreaB1Test.waitFor(() -> list.getAdapter().getCount() - 2 == 1);
        assertEquals("Rolled over", row(list, 0).getString(row(list, 0).getColumnIndex("growth")));
        // Brings back the recent entries, so both rows show again.
        g.findViewById(R.id.backToRecentLayout).performClick();
        assertEquals(2, list.getAdapter().getCount() - 2);

        // Item 1 opens the sharing policy notice before anything is sent.
        itemMenu(list, 1);
        pressButton(DialogInterface.BUTTON_POSITIVE);  // the sharing policy
        // The row's shared mark appears only after the server update has come back.
        AreaB1Test.waitFor(() -> list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.tvShared).isShown());
        assertEquals(g.getString(R.string.success_sync), ShadowToast.getTextOfLatestToast());
        assertEquals("public", onServer(babyId, id).getShared_scope());
        ShadowToast.reset();
        // Item 3 reverts the share, and the server scope goes back to "family".
        itemMenu(list, 3);
        waitForToast(g.getString(R.string.success_sync));
        assertEquals("family", onServer(babyId, id).getShared_scope());

        // Item 0 starts the detail screen in edit mode.
        itemMenu(list, 0);
        Intent edit = shadowOf(g).getNextStartedActivity();
        // Pauses the list while the detail screen runs, matching the order of a real screen
        // switch; resume below triggers the list's reload.
        gc.pause();
        GrowthDetail d = Robolectric.buildActivity(GrowthDetail.class, edit).setup().get();
        ((EditText) d.findViewById(R.id.etGrowth)).setText("Sat up alone");
        d.findViewById(R.id.btSaveModification).performClick();
        waitForToast(d.getString(R.string.growth_item_modified));
        assertEquals("Sat up alone", onServer(babyId, id).getDesc());
        d.onBackPressed();
        // Hands the detail screen's result back to the list, as a real return would.
        shadowOf(g).receiveResult(edit, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        gc.resume();
        assertEquals("Sat up alone", row(list, 0).getString(row(list, 0).getColumnIndex("growth")));

        // Item 4 is delete, and it asks for confirmation.
        itemMenu(list, 4);
        pressButton(DialogInterface.BUTTON_POSITIVE);
        waitForToast(g.getString(R.string.removed));
        assertNull(onServer(babyId, id));
        // Only the 1 October entry remains.
        assertEquals(1, list.getAdapter().getCount() - 2);
    }

    /**
     * C8: the add button opens the form; the entry is typed in with the weight calculator and a
     * photo from the picker, saved to the server and listed; opened, exported as text and as
     * photos, and deleted.
     */
    @Test
    public void growthEntryCreateViewExportDelete() throws Exception {
        String babyId = TestApp.signUpWithBaby("c8-entry@example.com", "Mia");
        // The camera is granted as well, because the photo slot of the form may offer it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<Growth> gc = openController(R.id.growth_diary, Growth.class);
        Growth g = gc.get();
        g.findViewById(R.id.btActionNew).performClick();
        Intent create = shadowOf(g).getNextStartedActivity();
        // Pauses the list while the form runs, as a real screen switch would.
        gc.pause();
        GrowthDetail d = Robolectric.buildActivity(GrowthDetail.class, create).setup().get();
        ((EditText) d.findViewById(R.id.etHeight)).setText("68.5");
        ((EditText) d.findViewById(R.id.etHead)).setText("43.2");
        ((EditText) d.findViewById(R.id.etGrowth)).setText("First tooth");
        d.findViewById(R.id.ivWeightCalculator).performClick();
        AlertDialog calc = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) calc.findViewById(R.id.etWeightBothMotherAndBaby)).setText("70.5");
        ((EditText) calc.findViewById(R.id.etWeightOfMotherOnly)).setText("62.3");
        // The calculator subtracts the mother's weight from the combined weight: 70.5 − 62.3 =
        // 8.2, shown with two decimals as "8.20".
        pressButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("8.20", ((EditText) d.findViewById(R.id.etWeight)).getText().toString());
        RecyclerView images = d.findViewById(R.id.imagesRecycler);
        // The first child of the image strip is the empty slot that starts the picker.
        images.getChildAt(0).findViewById(R.id.iv).performClick();
        Intent picker = shadowOf(d).getNextStartedActivity();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 8×8 PNG, so the upload reads a valid image file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getAbsolutePath());
        // Returns the path list under the picker's own result key, as the picker would.
        shadowOf(d).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(ImagePicker.getResultExtra(), paths));
        d.findViewById(R.id.btSave).performClick();
        waitForToast(d.getString(R.string.growth_item_added));
        DiaryRecordResult[] onServer = Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults();
        assertEquals(1, onServer.length);
        assertEquals("First tooth", onServer[0].getDesc());
        assertEquals(1, onServer[0].getImages().length);
        // The calculated weight reaches the server as 8.2 kg.
        assertEquals(8.2f, onServer[0].getGrowth().getWeightValue(), 0.001f);

        d.onBackPressed();
        // Delivers the form's result before resume, so the list reloads with the new entry.
        shadowOf(g).receiveResult(create, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        gc.resume();
        ListView list = g.findViewById(R.id.GrowthIndexList);
        assertEquals(1, list.getAdapter().getCount() - 2);
        assertEquals("First tooth", row(list, 0).getString(row(list, 0).getColumnIndex("growth")));

        // open it from the list, export it as text and as photos, then delete it from its menu
        list.performItemClick(null, list.getHeaderViewsCount(), list.getItemIdAtPosition(list.getHeaderViewsCount()));
        GrowthDetail detail = Robolectric.buildActivity(GrowthDetail.class, shadowOf(g).getNextStartedActivity()).setup().get();
        assertEquals("8.20", ((TextView) detail.findViewById(R.id.de_tvWeight)).getText().toString());
        later();
        // Each export goes through the menu, with later() before it because of the tap guard.
        shadowOf(detail).clickMenuItem(R.id.ID_EXPORT);
        // Option 0 shares the text. The started intent is a chooser, so the actual share intent is
        // unwrapped from EXTRA_INTENT.
        pickItem(0);
        Intent sent = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("First tooth"));
        later();
        shadowOf(detail).clickMenuItem(R.id.ID_EXPORT);
        pickItem(1);
        // Option 1 prepares the photo files before starting the share, so the test waits for the
        // intent to appear.
        AreaB1Test.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent photos = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, photos.getAction());
        assertEquals(1, photos.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        later();
        shadowOf(detail).clickMenuItem(R.id.ID_DETAIL_MENU_DIALOG);
        // Option 4 of the detail menu is delete, confirmed by the positive button.
        pickItem(4);
        pressButton(DialogInterface.BUTTON_POSITIVE);
        AreaB1Test.waitFor(() -> detail.isFinishing());
        // The detail screen finishes with result code 101 once the server delete succeeds.
        assertEquals(101, shadowOf(detail).getResultCode());
        assertEquals(0, Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults().length);
    }

    /**
     * C9: the public diaries of a chosen age (another family's shared entry, with the per-sex
     * averages), its detail page, the report dialog (sent to the server), the trace of that baby's
     * growth and the recent diaries of any age.
     */
    @Test
    public void publicDiariesDetailReportTrace() throws Exception {
        String other = TestApp.signUpWithBaby("c9-other@example.com", "Lea");
        // Another family's public entries, 30 days apart, with full growth data on the first one.
        diary(other, isoDay("2026-06-24"), "public", "Smiled", "{height:{value:58.4,unit:cm},weight:{value:5.1,unit:kg},head:{value:39.5,unit:cm}}");
        diary(other, isoDay("2026-07-24"), "public", "Laughed", "{height:{value:61.0,unit:cm},weight:{value:6.0,unit:kg}}");
        // Signing up again makes the viewer the current user, so the list shows another family's
        // entries.
        TestApp.signUpWithBaby("c9-viewer@example.com", "Kai");
        GrowthShared s = open(R.id.public_diaries, GrowthShared.class);
        ((EditText) s.findViewById(R.id.etDays)).setText("23");
        later();
        s.findViewById(R.id.btReload).performClick();
        AreaB1Test.settle();
        RecyclerView list = s.findViewById(R.id.svGrowthData);
        // Child 0 is not an entry row; child 1 is the first entry and child 2 carries the
        // averages.
        View item = list.getChildAt(1);
        assertEquals("Lea", text(item, R.id.growth_diary_name));
        assertEquals("58.4", text(item, R.id.growth_diary_height));
        // With one matching height of 58.4, the average is that value shown with two decimals.
        assertTrue(text(list.getChildAt(2), R.id.tvAvgHeightForGirl).contains("58.40"));

        // Tapping the info area opens the shared detail, which shows fields the row omits, such as
        // head size.
        item.findViewById(R.id.growth_diary_info_layout).performClick();
        GrowthSharedDetail detail = Robolectric.buildActivity(GrowthSharedDetail.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("Smiled", text(detail.getWindow().getDecorView(), R.id.de_tvGrowth));
        assertEquals("39.5", text(detail.getWindow().getDecorView(), R.id.de_tvHead));

        item.findViewById(R.id.ibGrowthItemMenu).performClick();
        // Popup item 1 opens the report dialog.
        popupPick(1);
        Dialog report = ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.feedAds)).setChecked(true);
        ((EditText) report.findViewById(R.id.etcOpinion)).setText("selling things");
        report.findViewById(R.id.btSendReport).performClick();
        waitForToast(s.getString(R.string.util_report_sent));
        // Reads the reports the test backend recorded, by reflection, and checks the newest one.
        List<JsonObject> reports = ReflectionHelpers.getField(TestApp.backend(), "mReports");
        JsonObject sent = reports.get(reports.size() - 1);
        assertEquals("diary", sent.get("report_type").getAsString());
        // The ads radio button maps to the reason "Ads".
        assertEquals("Ads", sent.get("reason_type").getAsString());

        item.findViewById(R.id.ibGrowthItemMenu).performClick();
        // Popup item 0 shows the trace of this baby's entries.
        popupPick(0);
        AreaB1Test.settle();
        // Two entries plus the two rows that are not entries.
        assertEquals(2 + 2, list.getAdapter().getItemCount());
        // The second entry row, at child 2, is the later "Laughed" entry.
        assertEquals("61.0", text(list.getChildAt(2), R.id.growth_diary_height));

        // recent diaries of any age: each keeps its own day
        later();
        shadowOf(s).clickMenuItem(R.id.ID_SEE_RECENT);
        AreaB1Test.settle();
        GrowthShared.GrowthDiaryAdapter recent = (GrowthShared.GrowthDiaryAdapter) list.getAdapter();
        List<Integer> days = new ArrayList<>();
        // Skips the two rows that are not entries and collects the day count of each "Laughed"
        // row.
        for (int i = 0; i < recent.getItemCount() - 2; i++) {
            if ("Laughed".equals(recent.getItemAt(i).getDesc())) days.add(recent.getItemAt(i).getDays());
        }
        // "Laughed" is 30 days after "Smiled", which was day 23, so it keeps its own day 53 rather
        // than the chosen age.
        assertEquals("[53]", days.toString());
    }

    /**
     * C10: the growth chart page draws the baby's heights over the WHO percentile curves of her
     * sex (from growth_standard.db) and places the last one; the obesity tab gives its degree.
     */
    @Test
    public void growthChartAgainstPercentiles() throws Exception {
        String babyId = TestApp.signUpWithBaby("c10-chart@example.com", "Ada");
        // Two family-only entries; only their heights are plotted on the height page.
        diary(babyId, isoDay("2026-08-30"), "family", "", "{height:{value:60.2,unit:cm},weight:{value:5.9,unit:kg}}");
        diary(babyId, isoDay("2026-11-28"), "family", "", "{height:{value:66.0,unit:cm},weight:{value:7.3,unit:kg}}");
        GrowthStatChartActivity c = open(R.id.growth_chart, GrowthStatChartActivity.class);
        ViewPager pager = c.findViewById(R.id.view_pager);
        View height = pager.getChildAt(0);
        // The text names the last entry and the pair of percentile curves its height falls
        // between.
        assertEquals("Last record, day 181: 66.0 cm, between P50 and P75", text(height, R.id.tvResult));
        LineData data = ((LineChart) height.findViewById(R.id.lineChartLayout)).getData();
        // The baby's data set comes after the percentile curves, so it is the last one.
        ILineDataSet baby = data.getDataSetByIndex(data.getDataSetCount() - 1);
        assertEquals("Ada", baby.getLabel());
        // One point for each entry.
        assertEquals(2, baby.getEntryCount());

        ViewGroup tabs = (ViewGroup) ((ViewGroup) c.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // Tab 3 is the obesity page.
        tabs.getChildAt(3).performClick();
        AreaB1Test.settle();
        assertEquals(3, pager.getCurrentItem());
        List<String> results = new ArrayList<>();
        // Collects the text of every page the pager holds, because the child order need not follow
        // the tab order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            results.add(text(pager.getChildAt(i), R.id.tvResult));
        }
        assertTrue(results.toString(), results.contains("Last record, day 181: obesity degree -0.8%"));
    }

    /**
     * C11: a baby without a birth weight is sent to the birth form; once it is saved and today's
     * weight is entered, the report computes the status against the peer group of the stand-in's
     * grouping reply (6.0 kg against a group mean of 7.0 kg: attention); at the bottom the
     * feedback sheet sends a rating; the notice menu item explains the report.
     */
    @Test
    public void growthReportAgainstPeerGroup() throws Exception {
        String peer = TestApp.signUpWithBaby("c11-peer@example.com", "Eve");
        // The peer baby gets the same age as the user's baby, then a weight 3 days ago.
        bornDaysAgo(139);
        diary(peer, isoDaysAgo(3), "family", "", "{weight:{value:8.0,unit:kg}}");
        String babyId = TestApp.signUpWithBaby("c11-me@example.com", "Ivy");
        // Both babies have the same birthday, so they fall in the same age group.
        bornDaysAgo(139);
        GrowthReportActivity r = open(R.id.growth_report, GrowthReportActivity.class);
        // The birth-weight form loads asynchronously, and its field appears only once it has
        // loaded.
        AreaB1Test.waitFor(() -> r.findViewById(R.id.sWeight) != null);
        ((EditText) r.findViewById(R.id.sWeight).findViewById(R.id.etSettings)).setText("3.2");
        later();
        r.findViewById(R.id.btDone).performClick();
        AreaB1Test.waitFor(() -> r.findViewById(R.id.btInputGrowth) != null && r.findViewById(R.id.dimTotalUnknownLayout).isShown());
        // The birth weight is saved to the baby's cached list item.
        assertEquals(3.2f, BabyListManager.getInstance().getBabyListItem(babyId).getBirthWeight(), 0.001f);
        // Without a recent weight the group average keeps its curve from day 1 and a grey dashed
        // extension is drawn beside it.
        LineData chart = ((LineChart) r.findViewById(R.id.chartLayout)).getData();
        // Three data sets before today's weight: the group curve, a second set, and the dashed
        // grey extension at index 2.
        assertEquals(3, chart.getDataSetCount());
        assertEquals(1f, chart.getDataSetByIndex(0).getEntryForIndex(0).getX(), 0f);
        assertNotNull(((LineDataSet) chart.getDataSetByIndex(2)).getDashPathEffect());

        r.findViewById(R.id.btInputGrowth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog input = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -3);
        ((DatePicker) input.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        ((EditText) input.findViewById(R.id.sWeight).findViewById(R.id.etSettings)).setText("6.0");
        later();
        input.findViewById(R.id.btDone).performClick();
        // A weight of 6.0 kg against the group gives the attention status.
        AreaB1Test.waitFor(() -> text(r.getWindow().getDecorView(), R.id.tvStatus).equals(r.getString(R.string.growth_report_status_attention)));
        // The entered weight is stored as the first point of the weight chart data.
        assertEquals(6.0f, Diary.getGrowthChartData(babyId, "weight").getData()[0].getValue(), 0.001f);
        // Once a recent weight exists, the dashed extension is gone and two sets remain.
        assertEquals(2, ((LineChart) r.findViewById(R.id.chartLayout)).getData().getDataSetCount());

        r.findViewById(R.id.closeInfo).performClick();
        ScrollView scroll = r.findViewById(R.id.scrollView);
        // Scrolls to the bottom. The dispatch below is called by reflection because the scroll
        // alone does not notify the listener, and the feedback sheet opens only on that callback.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        shadowOf(Looper.getMainLooper()).idle();
        // The feedback sheet is a window of its own, so it is found through topWindow.
        View sheet = topWindow();
        ((RadioButton) sheet.findViewById(R.id.feedGood)).setChecked(true);
        sheet.findViewById(R.id.btRate).performClick();
        waitForToast(r.getString(R.string.group_feedback_done_toast));
        List<JsonObject> feedbacks = ReflectionHelpers.getField(TestApp.backend(), "mFeedbacks");
        JsonObject sent = feedbacks.get(feedbacks.size() - 1);
        assertEquals("grouping", sent.get("type").getAsString());
        // The good rating is sent as opinion 1, under the type "grouping".
        assertEquals(1, sent.get("opinion").getAsInt());

        shadowOf(r).clickMenuItem(R.id.ID_NOTICE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * C12: the health report of the last 72 hours draws the synced temperatures (x in seconds),
     * names the latest one, and lists the medicine and the hospital visit.
     */
    @Test
    public void healthReportOf72Hours() throws Exception {
        String babyId = TestApp.signUpWithBaby("c12-health@example.com", "Max");
        long now = System.currentTimeMillis();
        long hour = 3600 * 1000L;
        // The temperatures lie 80, 30 and 5 hours back; the 80-hour one is outside the 72-hour
        // window, so two points remain.
        AreaB1Test.postFromOtherDevice(babyId, "temperature", now - 80 * hour, now - 80 * hour, "{\"temperature\":36.5,\"unit\":\"C\"}");
        AreaB1Test.postFromOtherDevice(babyId, "temperature", now - 30 * hour, now - 30 * hour, "{\"temperature\":37.2,\"unit\":\"C\"}");
        AreaB1Test.postFromOtherDevice(babyId, "temperature", now - 5 * hour, now - 5 * hour, "{\"temperature\":38.4,\"unit\":\"C\"}");
        // The medicine at 2 hours and the hospital visit at 50 hours both lie within 72 hours, so
        // both are listed.
        AreaB1Test.postFromOtherDevice(babyId, "medicine", now - 2 * hour, now - 2 * hour, "{\"medicine_type\":\"Ibuprofen\"}");
        AreaB1Test.postFromOtherDevice(babyId, "hospital", now - 50 * hour, now - 50 * hour,
                "{\"hospital_type\":\"disease\",\"hospital_name\":\"City Clinic\",\"doctor\":\"Dr. Lee\",\"visit_reason\":\"fever\"}");
        HealthReportActivity h = open(R.id.health, HealthReportActivity.class);
        // Waits for the sync to show the newest temperature, 38.4, first.
        AreaB1Test.waitFor(() -> text(h.getWindow().getDecorView(), R.id.tvRecentTemper).startsWith("38.4"));
        // The chart is the first child of its layout.
        LineChart chart = (LineChart) ((ViewGroup) h.findViewById(R.id.lineChartLayout)).getChildAt(0);
        ILineDataSet temperatures = chart.getData().getDataSetByIndex(0);
        assertEquals(2, temperatures.getEntryCount());
        // x is in seconds, as a float (steps of 128 s at this size)
        assertEquals((now - 30 * hour) / 1000f, temperatures.getEntryForIndex(0).getX(), 256f);
        assertEquals(38.4f, temperatures.getEntryForIndex(1).getY(), 0.001f);
        assertEquals("Ibuprofen", text(h.findViewById(R.id.medicineLayout), R.id.tvTitle));
        assertTrue(text(h.findViewById(R.id.hospitalLayout), R.id.tvSecondInfo).contains("City Clinic"));

        // The overview button redraws the chart, which still has the same two points.
        h.findViewById(R.id.btOverview).performClick();
        assertEquals(2, ((LineChart) ((ViewGroup) h.findViewById(R.id.lineChartLayout)).getChildAt(0))
                .getData().getDataSetByIndex(0).getEntryCount());
    }

    /*==============================================================================================
     * Rules the jobs rest on
     */

    /** An entry with nothing in it is not made public: a toast, and the server keeps it private. */
    @Test
    public void emptyEntryIsNotSharedPublicly() throws Exception {
        String babyId = TestApp.signUpWithBaby("c7-empty@example.com", "Ela");
        // The entry has no text, no photos and no growth data.
        String id = diary(babyId, isoDay("2026-11-01"), "family", "", null);
        Growth g = open(R.id.growth_diary, Growth.class);
        ListView list = g.findViewById(R.id.GrowthIndexList);
        AreaB1Test.waitFor(() -> list.getAdapter().getCount() - 2 == 1);
        // Item 2 of the row menu also leads to the sharing policy dialog.
        itemMenu(list, 2);
        pressButton(DialogInterface.BUTTON_POSITIVE);  // the sharing policy
        assertEquals(g.getString(R.string.not_shared_because_of_no_content_to_share), ShadowToast.getTextOfLatestToast());
        // Settles any pending work before checking that the server still holds the family scope.
        AreaB1Test.settle();
        assertEquals("family", onServer(babyId, id).getShared_scope());
    }

    /** Saving with the day field emptied puts the day back and warns; the next tap saves. */
    @Test
    public void emptiedDayFieldIsRestoredAndSaveWorksAgain() throws Exception {
        String babyId = TestApp.signUpWithBaby("c8-day@example.com", "Uma");
        Growth g = open(R.id.growth_diary, Growth.class);
        g.findViewById(R.id.btActionNew).performClick();
        GrowthDetail d = Robolectric.buildActivity(GrowthDetail.class, shadowOf(g).getNextStartedActivity()).setup().get();
        EditText days = d.findViewById(R.id.etDays);
        // The form fills in today's day on opening; that value is what should come back.
        String day = days.getText().toString();
        ((EditText) d.findViewById(R.id.etGrowth)).setText("Crawled");
        days.setText("");
        // The first save fails, and the form puts the day back and shows a failure toast.
        d.findViewById(R.id.btSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day, days.getText().toString());
        assertEquals(d.getString(R.string.error_failed_to_save), ShadowToast.getTextOfLatestToast());
        // The second tap uses the restored day and saves normally.
        d.findViewById(R.id.btSave).performClick();
        waitForToast(d.getString(R.string.growth_item_added));
        assertEquals("Crawled", Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults()[0].getDesc());
    }

    /** The growth report needs a born baby: for an unborn one it says so and closes. */
    @Test
    public void growthReportRefusesUnbornBaby() throws Exception {
        TestApp.signUpWithBaby("c11-unborn@example.com", "Bea");
        // An unborn profile, with a due date and no birthday, made the current baby.
        BabyProfile unborn = new BabyProfile();
        unborn.setName("Bump");
        unborn.setDue_date("20270301");
        unborn.setWas_born(false);
        unborn.setGender(Baby.SEX_TYPE_GIRL);
        unborn.setRelation(Baby.RELATION_TYPE_MOTHER);
        BackendResult<String> created = Baby.createBabyInfo(unborn);
        BabyListManager.getInstance().refresh();
        BabyListManager.getInstance().setCurrentBabyId(created.getData());
        EvvoLin home = Robolectric.buildActivity(EvvoLin.class).setup().get();
        ((NavigationView) home.findViewById(R.id.base_nav_view)).getMenu().performIdentifierAction(R.id.growth_report, 0);
        // Calls create() only, because the screen finishes during creation and the remaining setup
        // steps are not needed.
        GrowthReportActivity r = Robolectric.buildActivity(GrowthReportActivity.class,
                shadowOf(home).getNextStartedActivity()).create().get();
        assertTrue(r.isFinishing());
        assertEquals(r.getString(R.string.fail_not_invalid_growth_report_days), ShadowToast.getTextOfLatestToast());
    }
}
