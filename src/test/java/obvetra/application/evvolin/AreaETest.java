package obvetra.application.evvolin;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area E: vaccines, lullabies, data export, anniversaries. */
@RunWith(RobolectricTestRunner.class)
public class AreaETest {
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

    private static RecyclerView page(VaccineActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        return (RecyclerView) pager.getChildAt(index).findViewById(R.id.vaccineRecycler);
    }

    private static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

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
        assertEquals(16, byDate.getAdapter().getItemCount());
        View first = row(byDate, 0);
        assertTrue(text(first, R.id.tvVaccineName).startsWith("HepB"));
        // Due dates run from the birthday (2026-06-01).
        assertTrue(text(first, R.id.tvRecommend), text(first, R.id.tvRecommend).startsWith("2026.06.01"));
        assertEquals(activity.getString(R.string.vaccine_status_not), text(first, R.id.tvShot));

        RecyclerView byGroup = page(activity, 1);
        assertTrue(byGroup.getAdapter().getItemCount() > 1);
        assertEquals("Hepatitis B", text(row(byGroup, 0), R.id.tvGroupName));
    }

    @Test
    public void e2_changeDoseToShotUploadsItAndViewShowsIt() throws Exception {
        String babyId = TestApp.signUpWithBaby("e2@test.example", "Mia");
        VaccineActivity activity = openVaccineScreen();

        row(page(activity, 0), 0).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.viShot).performClick();
        ((EditText) change.findViewById(R.id.etMemo)).setText("left arm");
        change.findViewById(R.id.btOk).performClick();
        settle();

        VaccineRecordItem stored = VaccineDatabaseHelper.getInstance(activity).getVaccineItem(babyId, "hepb", 1);
        assertEquals("shot", stored.getStatus());
        assertEquals("left arm", stored.getMemo());
        assertEquals(0, stored.getDirty());
        BackendResult<VaccineItemResult[]> server = Vaccine.getVaccineStatusList(babyId, Vaccine.getVaccineListId());
        assertEquals(1, server.getData().length);
        assertEquals("shot", server.getData()[0].getStatus());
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
        long shot = System.currentTimeMillis() - 86400000L;
        assertTrue(Vaccine.updateVaccineStatus(new VaccineUpdateParams(new VaccineRecordItem(-1, babyId, "dtap", 1,
                "shot", "clinic", shot, 0, shot), Vaccine.getVaccineListId())).isOk());

        // First visit: the empty local table is filled from the server, and the notice shows once.
        VaccineActivity activity = openVaccineScreen();
        VaccineDatabaseHelper db = VaccineDatabaseHelper.getInstance(activity);
        assertEquals("shot", db.getVaccineItem(babyId, "dtap", 1).getStatus());
        assertEquals(shot / 1000, db.getVaccineItem(babyId, "dtap", 1).getMillis() / 1000);
        assertNotNull(shownDialogWith(R.id.tvLink));
        assertTrue(Vaccine.isFirstShowNoticeDialog());

        // A dose recorded elsewhere arrives with the menu's sync.
        assertTrue(Vaccine.updateVaccineStatus(new VaccineUpdateParams(new VaccineRecordItem(-1, babyId, "hepb", 2,
                "skip", null, 0, 0, shot), Vaccine.getVaccineListId())).isOk());
        later();
        shadowOf(activity).clickMenuItem(R.id.ID_DOWN_SYNC);
        settle();
        assertEquals("skip", db.getVaccineItem(babyId, "hepb", 2).getStatus());
        assertEquals(activity.getString(R.string.success_sync), ShadowToast.getTextOfLatestToast());

        // The notice from the menu links to the schedule guide.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        later();
        shadowOf(activity).clickMenuItem(R.id.ID_NOTICE);
        TextView link = shownDialogWith(R.id.tvLink).findViewById(R.id.tvLink);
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
        assertEquals("alarm", VaccineDatabaseHelper.getInstance(activity).getVaccineItem(babyId, "dtap", 5).getStatus());

        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(EvvoLinUtils.getStartOfDay(new GregorianCalendar(2030, Calendar.JUNE, 1)));
        assertEquals(due.getTimeInMillis(), alarm.getTriggerAtTime());

        // A reboot drops the alarm; the boot broadcast sets it again from the saved list.
        am.cancel(alarm.getOperation());
        assertEquals(null, shadowOf(am).getNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(due.getTimeInMillis(), alarm.getTriggerAtTime());

        // The alarm fires: the receiver posts the notification and forgets the alarm.
        alarm.getOperation().send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(shadowOf(n).getContentTitle()).contains("DTaP"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(100, open.getIntExtra("alarm_msg_type", -1));
        assertEquals("dtap", open.getStringExtra("extra_vaccine_id"));
        assertTrue(AlarmVaccine.getAlarmListFromShared(app).isEmpty());
    }
}
