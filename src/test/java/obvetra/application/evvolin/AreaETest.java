/*
 * Robolectric tests that drive the vaccine schedule, lullaby player, data export and anniversary
 * list through their real screens, as a user would. Each test starts from a fresh install, signs
 * up an account with a baby whose birthday is 2026-06-01, and reaches a screen from the home
 * drawer or from Settings by replaying the intent the previous activity started. The tests finish
 * background work by pumping the main looper, with settle for syncs and later to pass the screens'
 * double-tap guard. Dialogs and toasts are found afterwards through Robolectric's static shadow
 * registries, so each test reads the latest or showing dialog right after the click that opened
 * it.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipInputStream;

import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;
import obvetra.application.evvolin.data.anniversary.AnniversaryHelper;
import obvetra.application.evvolin.data.anniversary.AnniversaryItem;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area E: vaccines, lullabies, data export, anniversaries. */
@RunWith(RobolectricTestRunner.class)
public class AreaETest {
    /**
     * Robolectric keeps static fields between tests while each test gets a new application: the
     * app's singletons are dropped and the application starts again, as in a new process.
     */
    @Before
    public void newProcess() {
        TestApp.freshInstall();
    }

    /**
     * Runs 30 rounds of idling the main looper and then sleeping 50 ms, about 1.5 s of real time,
     * so that work finishing on other threads can post back to the main thread and be run in a
     * later round; one idle alone would miss results that arrive after it.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Opens the vaccine screen the way the user does: the launcher, then the drawer item. */
    private static VaccineActivity openVaccineScreen() throws Exception {
        EvvoLin home = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        NavigationView nav = home.findViewById(R.id.base_nav_view);
        nav.getMenu().performIdentifierAction(R.id.base_nav_vaccine, 0);
        VaccineActivity activity = Robolectric.buildActivity(VaccineActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        settle();
        return activity;
    }

    /**
     * Uses the pager's child order as the tab index (0 is by date, 1 is by group), so it only
     * works once the pager has created both pages as children.
     */
    private static RecyclerView page(VaccineActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        return (RecyclerView) pager.getChildAt(index).findViewById(R.id.vaccineRecycler);
    }

    /**
     * Without an explicit measure and layout, Robolectric never binds the RecyclerView's rows, and
     * findViewHolderForAdapterPosition returns null. Scrolling first makes the wanted position one
     * of the bound rows inside the fixed 1080 by 1920 area.
     */
    private static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // Throws a NullPointerException if the position still has no bound holder, which fails the
        // calling test at this line.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Throws a ClassCastException if the id is not a TextView and a NullPointerException if it is
     * absent from root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void e1_vaccineScheduleByDateAndByGroup() throws Exception {
        String babyId = TestApp.signUpWithBaby("e1@test.example", "Mia");
        // A dose already stored in the local table for this baby.
        VaccineDatabaseHelper db = VaccineDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.createDatabase(false);
        db.updateEvent(new VaccineRecordItem(-1, babyId, "hepb", 1, "skip", null, 0, 0, System.currentTimeMillis()));

        VaccineActivity activity = openVaccineScreen();

        RecyclerView byDate = page(activity, 0);
        // The by-date tab shows one row per scheduled dose, 16 in all, and row 0 is the first HepB
        // dose, which is due at birth.
        assertEquals(16, byDate.getAdapter().getItemCount());
        View first = row(byDate, 0);
        assertTrue(text(first, R.id.tvVaccineName).startsWith("HepB"));
        // Due dates run from the birthday (2026-06-01).
        assertTrue(text(first, R.id.tvRecommend), text(first, R.id.tvRecommend).startsWith("2026.06.01"));
        assertEquals(activity.getString(R.string.vaccine_status_not), text(first, R.id.tvShot));

        RecyclerView byGroup = page(activity, 1);
        // The by-group tab has one row per vaccine, and only its first row's title is checked.
        assertTrue(byGroup.getAdapter().getItemCount() > 1);
        assertEquals("Hepatitis B", text(row(byGroup, 0), R.id.tvGroupName));
    }

    @Test
    public void e2_changeDoseToShotUploadsItAndViewShowsIt() throws Exception {
        String babyId = TestApp.signUpWithBaby("e2@test.example", "Mia");
        VaccineActivity activity = openVaccineScreen();

        // Tapping a by-date row opens the change dialog for that dose; getLatestDialog must be
        // read right after the tap, before any other dialog shows.
        row(page(activity, 0), 0).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.viShot).performClick();
        ((EditText) change.findViewById(R.id.etMemo)).setText("left arm");
        change.findViewById(R.id.btOk).performClick();
        settle();

        // The dose is looked up by baby, vaccine id and dose number, here HepB dose 1, the row
        // tapped above.
        VaccineRecordItem stored = VaccineDatabaseHelper.getInstance(activity).getVaccineItem(babyId, "hepb", 1);
        assertEquals("shot", stored.getStatus());
        assertEquals("left arm", stored.getMemo());
        // A dirty value of 0 shows that settle gave the upload time to finish and the local row
        // was updated after the server accepted it.
        assertEquals(0, stored.getDirty());
        BackendResult<VaccineItemResult[]> server = Vaccine.getVaccineStatusList(babyId, Vaccine.getVaccineListId());
        assertEquals(1, server.getData().length);
        assertEquals("shot", server.getData()[0].getStatus());
        // The server field holds whole seconds, so the local millisecond value is divided by 1000
        // before the comparison; for example 1700000000123 ms matches 1700000000.
        assertEquals(stored.getMillis() / 1000, (long) server.getData()[0].getShot_millis());

        // The by-group tab: the dose's shot icon opens the read-only view.
        ViewGroup shots = row(page(activity, 1), 0).findViewById(R.id.lyShot);
        shots.getChildAt(0).performClick();
        Dialog view = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.vaccine_status_shot), text(view.getWindow().getDecorView(), R.id.tvStatus));
        assertTrue(text(view.getWindow().getDecorView(), R.id.tvMemo).contains("left arm"));
    }

    /** Lets the clock pass the screens' one-second guard against double taps. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Returns the last shown dialog that is still showing and holds viewId, or null when none
     * does, so a dismissed earlier copy of the same dialog is skipped.
     */
    private static Dialog shownDialogWith(int viewId) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) found = d;
        }
        return found;
    }

    @Test
    public void e3_firstSyncAndMenuSyncBringServerDosesAndNoticeShows() throws Exception {
        String babyId = TestApp.signUpWithBaby("e3@test.example", "Mia");
        // One day before now (86400000 ms), so the dose lies in the past like a real shot.
        long shot = System.currentTimeMillis() - 86400000L;
        assertTrue(Vaccine.updateVaccineStatus(new VaccineUpdateParams(new VaccineRecordItem(-1, babyId, "dtap", 1,
                "shot", "clinic", shot, 0, shot), Vaccine.getVaccineListId())).isOk());

        // First visit: the empty local table is filled from the server, and the notice shows once.
        VaccineActivity activity = openVaccineScreen();
        VaccineDatabaseHelper db = VaccineDatabaseHelper.getInstance(activity);
        assertEquals("shot", db.getVaccineItem(babyId, "dtap", 1).getStatus());
        // Compared in whole seconds because the value goes through the server, which keeps
        // seconds.
        assertEquals(shot / 1000, db.getVaccineItem(babyId, "dtap", 1).getMillis() / 1000);
        assertNotNull(shownDialogWith(R.id.tvLink));
        // Reads the app's stored state, which the first visit's notice display sets as a side
        // effect.
        assertTrue(Vaccine.isFirstShowNoticeDialog());

        // A dose recorded elsewhere arrives with the menu's sync.
        assertTrue(Vaccine.updateVaccineStatus(new VaccineUpdateParams(new VaccineRecordItem(-1, babyId, "hepb", 2,
                "skip", null, 0, 0, shot), Vaccine.getVaccineListId())).isOk());
        // The menu handlers ignore a second tap within a second, and opening the screen counts as
        // the earlier tap, so the looper clock is moved on first.
        later();
        shadowOf(activity).clickMenuItem(R.id.ID_DOWN_SYNC);
        settle();
        assertEquals("skip", db.getVaccineItem(babyId, "hepb", 2).getStatus());
        assertEquals(activity.getString(R.string.success_sync), ShadowToast.getTextOfLatestToast());

        // The notice from the menu links to the schedule guide.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        // All dialogs were dismissed in the loop above, so the notice that the menu opens next is
        // the only showing dialog with tvLink and cannot be mistaken for the one from the first
        // visit.
        later();
        shadowOf(activity).clickMenuItem(R.id.ID_NOTICE);
        TextView link = shownDialogWith(R.id.tvLink).findViewById(R.id.tvLink);
        // The link text must be a Spanned holding at least one URLSpan; spans[0] is the first link
        // in the text.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals(activity.getString(R.string.vaccine_notice_dialog_message_link), spans[0].getURL());
    }

    @Test
    public void e4_vaccineAlarmIsRearmedAtBootAndFiresNotification() throws Exception {
        String babyId = TestApp.signUpWithBaby("e4@test.example", "Mia");
        VaccineActivity activity = openVaccineScreen();
        // DTaP dose 5 is due at 48 months: the alarm defaults to the first due day.
        row(page(activity, 0), 13).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.viAlarm).performClick();
        change.findViewById(R.id.btOk).performClick();
        settle();
        // Choosing alarm without picking a time keeps the default time, and the status is stored
        // as "alarm" locally.
        assertEquals("alarm", VaccineDatabaseHelper.getInstance(activity).getVaccineItem(babyId, "dtap", 5).getStatus());

        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // Birthday 2026-06-01 plus 48 months gives 2030-06-01, and the alarm is expected at the
        // start of that day in the default time zone.
        long due = EvvoLinUtils.getStartOfDay(new GregorianCalendar(2030, Calendar.JUNE, 1));
        assertEquals(due, alarm.getTriggerAtMs());

        // A reboot drops the alarm; the boot broadcast sets it again from the saved list.
        am.cancel(alarm.operation);
        // Cancelling with the same PendingIntent removes it from the shadow AlarmManager, leaving
        // no scheduled alarm, as after a reboot.
        assertEquals(null, shadowOf(am).getNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast reaches the boot receiver only when the main looper runs; the alarm is
        // then set again from the list saved in shared preferences.
        shadowOf(Looper.getMainLooper()).idle();
        alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(due, alarm.getTriggerAtMs());

        // The alarm fires: the receiver posts the notification and forgets the alarm.
        alarm.operation.send();
        // Sending the alarm's PendingIntent delivers its broadcast, and idling runs the receiver
        // that posts the notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(shadowOf(n).getContentTitle()).contains("DTaP"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Constant.ALARM_MSG_KEY_VACCINE_COMPLETE, open.getIntExtra("alarm_msg_type", -1));
        assertEquals("dtap", open.getStringExtra("extra_vaccine_id"));
        // Once it has fired, the alarm is removed from the saved list, so a later boot does not
        // set it again.
        assertTrue(AlarmVaccine.getAlarmListFromShared(app).isEmpty());

        // Tapping it opens the schedule at that dose.
        VaccineActivity fromAlarm = Robolectric.buildActivity(VaccineActivity.class, open).setup().get();
        settle();
        // The screen opened from the notification scrolls the by-date list so that row 13, DTaP
        // dose 5, is the first visible row.
        assertEquals(13, ((LinearLayoutManager) page(fromAlarm, 0).getLayoutManager()).findFirstVisibleItemPosition());
    }

    /**
     * Same path as openVaccineScreen, but for any drawer item: the drawer action only starts an
     * intent, which is replayed into a new activity of class cls.
     */
    private static <T extends android.app.Activity> T openFromDrawer(int itemId, Class<T> cls) throws Exception {
        EvvoLin home = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        ((NavigationView) home.findViewById(R.id.base_nav_view)).getMenu().performIdentifierAction(itemId, 0);
        T activity = Robolectric.buildActivity(cls, shadowOf(home).getNextStartedActivity()).setup().get();
        settle();
        return activity;
    }

    @Test
    public void e5_lullabyPlayerWithSleepTimerSettingsAndNote() throws Exception {
        TestApp.signUpWithBaby("e5@test.example", "Mia");
        // Every media source reports a 60000 ms length and prepares with no delay, so playback can
        // start at once without real audio files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The system creates the service that the screen starts and binds.
        LullabyService service = Robolectric.buildService(LullabyService.class).create().get();
        // Robolectric would not create the service when bindService is called, so the activity's
        // bind is answered with the binder of the service built above, and both sides share that
        // one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LullabyService.class),
                service.onBind(null));
        LullabyActivity activity = openFromDrawer(R.id.baby_music_box, LullabyActivity.class);
        SharedPreferences prefs = activity.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

        // The attention note shows on the first visit and is marked as shown.
        Dialog note = ShadowDialog.getLatestDialog();
        // The note may hold more text after the first message, so only its start is compared, with
        // the HTML stripped and trimmed.
        assertTrue(text(note.getWindow().getDecorView(), android.R.id.message)
                .startsWith(Html.fromHtml(activity.getString(R.string.lullaby_attention_msg1)).toString().trim()));
        assertTrue(prefs.getBoolean("lullaby_attention_showed", false));
        note.dismiss();

        // Play, next, pause.
        activity.findViewById(R.id.ibPlay).performClick();
        // The first play tap starts playback, runs the service in the foreground with a
        // notification and starts the sleep timer.
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.isTimerRunning());
        activity.findViewById(R.id.ibNext).performClick();
        // Next moves to track index 1 and saves that index as the last played song, so a later
        // visit resumes from it.
        assertEquals(1, service.getCurrPosition());
        assertEquals(1, prefs.getInt("PrefKeyLastPlayedSongId", -1));
        // The play button toggles, so this second tap pauses.
        activity.findViewById(R.id.ibPlay).performClick();
        assertFalse(service.isPlaying());

        // Settings: fade out on.
        shadowOf(activity).clickMenuItem(R.id.actionSettings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.cbFadeOut)).setChecked(true);
        // The preference is written only when the positive button is pressed and the main looper
        // runs.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("lullaby_fade_out", false));

        // Sleep timer: the running one is switched off, then 1 minute is keyed in; playback starts.
        activity.findViewById(R.id.ibTimer).performClick();
        // Tapping the timer icon while a timer runs stops it without stopping playback.
        assertFalse(service.isTimerRunning());
        activity.findViewById(R.id.tvTime).performClick();
        AlertDialog timer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Keying 1 means one minute, and it is saved as 60, so the timer value is kept in seconds.
        timer.findViewById(R.id.btOne).performClick();
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, prefs.getInt(LullabyActivity.PREF_KEY_TIMER_VALUE, -1));
        // Confirming a new timer also starts playback if it was paused.
        assertTrue(service.isPlaying());
        assertTrue(service.isTimerRunning());

        // When the timer runs out, playback pauses (a 1 s timer stands in for the minute).
        service.stopTimer();
        // The running timer is stopped first so that only the one-second timer is active.
        service.startTimer(1);
        // Polls at most 100 times, about 5 s, and exits as soon as playback stops, so a slow timer
        // fails the assertion below instead of hanging the test.
        for (int i = 0; i < 100 && service.isPlaying(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(service.isPlaying());
        assertFalse(service.isTimerRunning());
    }

    /** Settings (as the widget's settings button opens it), its export item, then the export screen. */
    private static DataExportActivity openExportScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Export writes to external storage, so both storage permissions are granted before the
        // screen checks them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_area);
        // The preference click starts the export activity by intent, which is then replayed
        // through the shadow.
        fragment.findPreference(settings.getString(R.string.pref_key_export_data)).performClick();
        DataExportActivity export = Robolectric.buildActivity(DataExportActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        settle();
        return export;
    }

    /** Export, confirm, and wait for the result dialog. */
    private static AlertDialog exportAndWait(DataExportActivity export) throws Exception {
        export.findViewById(R.id.btExportData).performClick();
        // The export button is guarded against double taps, so the clock moves on before the
        // confirm dialog is read.
        later();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog result = null;
        // Polls up to 100 times at 50 ms for a new showing AlertDialog other than the confirm
        // dialog, since the export finishes on another thread.
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != confirm && latest instanceof AlertDialog && latest.isShowing()) {
                result = latest;
            }
        }
        // Returns null when no result dialog appeared in time, so the caller fails on its first
        // use of the result.
        return (AlertDialog) result;
    }

    @Test
    public void e6_exportThisMonthsDailyRecordsAsZip() throws Exception {
        String babyId = TestApp.signUpWithBaby("e6@test.example", "Mia");
        // One minute after the start of today, so the record falls on the current day and
        // therefore in the month being exported.
        long start = EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis()) + 60000;
        ActivityRecord record = new ActivityRecord();
        record.setType("diaper");
        record.setBaby_oid(babyId);
        // Start and end times are given in seconds as doubles, and the same moment is used for
        // both.
        record.setStarted_at(start / 1000d);
        record.setEnded_at(start / 1000d);
        record.setDesc("after bath");
        assertTrue(obvetra.application.evvolin.backend.api.Activity.createActivityRecord(record).isOk());

        DataExportActivity export = openExportScreen();
        export.findViewById(R.id.btDailyRecord).performClick();
        AlertDialog result = exportAndWait(export);

        String ym = new SimpleDateFormat("yyyyMM").format(new Date(start));
        // For a record in June 2026 the name is Activity_Mia_202606.zip under
        // baby_time/Export/ACTIVITY on external storage.
        File zip = new File(Environment.getExternalStorageDirectory(), "baby_time/Export/ACTIVITY/Activity_Mia_" + ym + ".zip");
        assertEquals(export.getString(R.string.download_completed_and_file_path_s, zip.getAbsolutePath()),
                text(result.getWindow().getDecorView(), android.R.id.message));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            assertNotNull(in.getNextEntry());
            // The \A delimiter makes the Scanner read the rest of the stream as one token, which
            // is the whole first entry.
            String csv = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(csv, csv.contains("diaper") && csv.contains("after bath"));
        }
        // "Send email" shares the zip through the app's FileProvider.
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button starts a chooser; its EXTRA_INTENT holds the actual send intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A content scheme shows the zip is shared through a FileProvider URI rather than a raw
        // file path.
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void e7_anniversaryListDatesFromTheBirthday() throws Exception {
        TestApp.signUpWithBaby("e7@test.example", "Mia");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_area);
        // This settings item opens the baby profile screen, whose anniversary list is tested
        // below.
        fragment.findPreference(settings.getString(R.string.pref_key_set_baby_info)).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        settle();

        profile.findViewById(R.id.tvAnniversaryMore).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // 4 day counts and 10 yearly birthdays; born 2026-06-01 (day 1).
        assertEquals(14, list.getAdapter().getCount());
        // Index 1 is the second day count. With the birthday as day 1, June covers days 1 to 30,
        // July 31 to 61, August 62 to 92, so September 8 is day 100.
        View day100 = list.getAdapter().getView(1, null, list);
        assertEquals("D+100", text(day100, R.id.tvDays));
        assertEquals(new SimpleDateFormat("yyyy. MM. dd (E)").format(new GregorianCalendar(2026, Calendar.SEPTEMBER, 8).getTime()),
                text(day100, R.id.tvDate));
        // Index 4 is the first entry after the four day counts, the first birthday, labelled from
        // special_births[1] and dated one year after birth.
        View firstBirthday = list.getAdapter().getView(4, null, list);
        assertEquals(profile.getResources().getStringArray(R.array.special_births)[1], text(firstBirthday, R.id.tvDays));
        assertTrue(text(firstBirthday, R.id.tvDate).startsWith("2027. 06. 01"));
    }

    /*==============================================================================================
     * Rules the jobs rest on
     */

    @Test
    public void vaccineRules_serverAlarmIsNotArmedAndPastAlarmIsRefused() throws Exception {
        String babyId = TestApp.signUpWithBaby("e-rules1@test.example", "Mia");
        // Seven days ahead, so the alarm would still be in the future if it were armed.
        long future = System.currentTimeMillis() + 7 * 86400000L;
        assertTrue(Vaccine.updateVaccineStatus(new VaccineUpdateParams(new VaccineRecordItem(-1, babyId, "ipv", 1,
                "alarm", null, 0, future, future), Vaccine.getVaccineListId())).isOk());
        VaccineActivity activity = openVaccineScreen();
        // An alarm downloaded from the server is kept as "none" and sets no alarm on this device.
        VaccineDatabaseHelper db = VaccineDatabaseHelper.getInstance(activity);
        // Even a future alarm from the server is stored as "none", since alarms belong to the
        // device that set them.
        assertEquals("none", db.getVaccineItem(babyId, "ipv", 1).getStatus());
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(null, shadowOf(am).getNextScheduledAlarm());

        // HepB dose 1 was due at birth: its alarm defaults to now, which has passed by OK.
        row(page(activity, 0), 0).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.viAlarm).performClick();
        // The clock moves on two seconds, so the default alarm time, taken as now when the dialog
        // opened, is already in the past when OK is pressed.
        later();
        change.findViewById(R.id.btOk).performClick();
        assertTrue(change.isShowing());
        assertEquals(activity.getString(R.string.fail_alarm_time_before), ShadowToast.getTextOfLatestToast());
        // The refused alarm leaves no local row for HepB dose 1, and no alarm is scheduled.
        assertEquals(null, db.getVaccineItem(babyId, "hepb", 1));
        assertEquals(null, shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void exportRules_monthsReachBackToBirthAndAnEmptyMonthFails() throws Exception {
        TestApp.signUpWithBaby("e-rules2@test.example", "Mia");
        DataExportActivity export = openExportScreen();
        export.findViewById(R.id.btGrowthDiary).performClick();
        export.findViewById(R.id.btSelectDataExportMonth).performClick();
        AlertDialog months = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = months.getListView();
        Calendar now = Calendar.getInstance();
        // Counts months from June 2026 to the current month inclusive; for March 2027 this gives 1
        // * 12 + 2 - 5 + 1 = 10.
        int count = (now.get(Calendar.YEAR) - 2026) * 12 + now.get(Calendar.MONTH) - Calendar.JUNE + 1;
        assertEquals(count, list.getAdapter().getCount());
        String birthMonth = new SimpleDateFormat("MMM yyyy").format(new GregorianCalendar(2026, Calendar.JUNE, 1).getTime());
        // The last entry is the birth month, formatted with the default locale's month name.
        assertEquals(birthMonth, list.getAdapter().getItem(count - 1));
        // Picking the last entry selects the birth month, and the button's label changes to it.
        list.performItemClick(null, count - 1, count - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(birthMonth, ((TextView) export.findViewById(R.id.btSelectDataExportMonth)).getText().toString());

        // No diary in that month: the stand-in answers HAS_NO_DATA and the result says so, with
        // no file to send.
        AlertDialog failed = exportAndWait(export);
        assertEquals(export.getString(R.string.download_failed_and_error_message_s,
                export.getString(R.string.export_error_code_has_no_data)),
                text(failed.getWindow().getDecorView(), android.R.id.message));
        // A failed export hides the neutral send button, since there is no file to attach.
        assertEquals(View.GONE, failed.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void anniversaryRules_beforeBirthOnlyTheDueDate() {
        // A due date 30 days from now means the baby is not yet born when the list is built.
        long due = System.currentTimeMillis() + 30 * 86400000L;
        ArrayList<AnniversaryItem> list = AnniversaryHelper.getInstance(RuntimeEnvironment.getApplication(), due)
                .makeList(System.currentTimeMillis());
        // Before birth, the list holds only the due date entry and no day counts or birthdays.
        assertEquals(1, list.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tr_generic_babyDueDate), list.get(0).title);
    }
}
