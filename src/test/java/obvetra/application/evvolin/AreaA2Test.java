/*
 * Drives the app's account, drawer, settings, purchase, notice, migration, backup and boot
 * behaviour through real activities under Robolectric, asserting on what the user would see and on
 * what the backend and preferences then hold. Each test starts from TestApp.freshInstall(),
 * usually signs up a user with one baby, and then taps views, dialogs and preferences in the order
 * a user would. Screens that work in the background are waited on with settle() or waitFor(), both
 * of which drain the main looper between sleeps. Started activities are taken from the shadow of
 * the starting activity and built by hand, because Robolectric does not launch them itself. Some
 * tests change shared state such as the backend's notice, its HTTP contexts or the cached user,
 * and restore it in a finally block where that matters.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.Notice;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.backend.test.DiaryRecordAdminActivity;
import obvetra.application.evvolin.data.DiaryRecordItem;
import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.db.EvvoLinDBOpenHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.iab_util.product.RemoveAdProduct;
import obvetra.application.evvolin.iab_util.product.UnlockCaregiverProduct;
import obvetra.application.evvolin.model.BabyListItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A11–A19: account, drawer, settings, purchases, notice, migration, backup, boot. */
@RunWith(RobolectricTestRunner.class)
public class AreaA2Test {

    /** Each test starts like a fresh install (the seen-notice id is kept in a static as well). */
    @Before
    public void freshInstall() {
        TestApp.freshInstall();
    }

    /**
     * Gives background work about 1.5 s (30 rounds of 50 ms) to finish, draining the main looper
     * each round so callbacks posted from other threads run before the next assertion.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The showing dialog with this title, or null. */
    private static Dialog shownDialog(String title) {
        // Only dialogs that are still showing and have a dialog_title view can match, so dismissed
        // dialogs and dialogs with other layouts are skipped rather than failing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView tv = dialog.findViewById(R.id.dialog_title);
            if (dialog.isShowing() && tv != null && title.equals(tv.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    /** The main screen's drawer item "Settings", as the user opens it. */
    private static SettingsActivity settingsFromDrawer() throws Exception {
        // The main screen is settled first so its startup loading has finished before the drawer
        // is used.
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        main.getDrawerLayout().openDrawer(GravityCompat.START);
        ((NavigationView) main.findViewById(R.id.base_nav_view)).getMenu().performIdentifierAction(R.id.base_nav_settings, 0);
        // The drawer item only records an intent on the shadow; building SettingsActivity from
        // that intent is what actually opens the screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void clickPref(SettingsActivity activity, int keyRes) {
        // The active fragment is whichever preference screen is currently shown, so after
        // openScreen this looks up keys on the nested screen rather than the root list.
        SettingsFragment fragment = activity.getActiveFragment();
        Preference pref = fragment.findPreference(activity.getString(keyRes));
        // Asserting here makes a missing or misspelled key fail with a clear message instead of a
        // NullPointerException on the click.
        assertNotNull(pref);
        pref.performClick();
    }

    /** A11: settings → account; nickname and birthday saved on Back, password changed, logout. */
    @Test
    public void a11_editAccount() throws Exception {
        String email = "a11@example.org";
        TestApp.signUpWithBaby(email, "Mia");
        SettingsActivity settings = settingsFromDrawer();
        clickPref(settings, R.string.pref_key_set_my_account_info);
        // The account preference only records the ProfileActivity intent; the same intent is
        // reused later to open a second profile screen.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        final ProfileActivity edit = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();

        edit.findViewById(R.id.ly_profile_name).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.etName)).setText("  Robin ");
        nameDialog.findViewById(R.id.btOk).performClick();
        assertEquals("Robin", ((TextView) edit.findViewById(R.id.tvName)).getText().toString());

        edit.findViewById(R.id.ly_profile_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month index 2 is stored as month 03 in the yyyyMMdd
        // birthday asserted below.
        picker.updateDate(1988, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Nickname and birthday are only saved when the screen is left with Back, so the checks
        // wait until the activity is finishing.
        edit.onBackPressed();
        waitFor(edit::isFinishing);
        // The profile request must succeed before the cached user is read, so the nickname and
        // birthday checks see the saved values.
        assertTrue(User.getUserProfile().isOk());
        assertEquals("Robin", User.getCurrentUserFromCache().getNickname());
        assertEquals("19880305", User.getCurrentUserFromCache().getBirthday());

        // The first screen has finished after Back, so a new one is built from the same intent for
        // the password and logout steps.
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.ly_profile_change_password).performClick();
        Dialog passDialog = ShadowDialog.getLatestDialog();
        ((EditText) passDialog.findViewById(R.id.etOldPassword)).setText("secret12");
        ((EditText) passDialog.findViewById(R.id.etNewPassword)).setText("newpass99");
        ((EditText) passDialog.findViewById(R.id.etNewPasswordAgain)).setText("newpass99");
        passDialog.findViewById(R.id.btOk).performClick();
        // The password change is asynchronous; the success toast is the signal that the server
        // accepted it, after which the new password must sign in.
        waitFor(() -> profile.getString(R.string.success_change_password).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Auth.signInByEmail(email, "newpass99").isOk());

        profile.findViewById(R.id.btLogout).performClick();
        // Logout asks for confirmation first; only the OK of that dialog starts the sign-out that
        // clears the stored access token.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        waitFor(() -> shownDialog(profile.getString(R.string.tr_settings_signOut_success)) != null);
        assertNull(BackendApi.getAccessTokenFromStore());
        shownDialog(profile.getString(R.string.tr_settings_signOut_success)).findViewById(R.id.btOk).performClick();
        Intent restart = shadowOf(profile).getNextStartedActivity();
        assertEquals(EvvoLin.class.getName(), restart.getComponent().getClassName());
        // The restart must carry FLAG_ACTIVITY_CLEAR_TASK so the signed-out user cannot go back to
        // earlier screens; the bit is tested with a mask because other flags may be set too.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** A11: account deletion is refused while a baby exists; with none, the keyword deletes it. */
    @Test
    public void a11_deleteAccount() throws Exception {
        String email = "a11del@example.org";
        String babyId = TestApp.signUpWithBaby(email, "Noa");
        // The edit-profile fragment is chosen through the extra, so this test skips the drawer and
        // settings path used in a11_editAccount.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_EDIT_USER_PROFILE);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.btUnregister).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        // While the user still has a baby relation, the unregister button shows a refusal dialog
        // instead of the deletion confirmation.
        assertEquals(profile.getString(R.string.unregister_dialog_beforeDeleteBabyRelation),
                ((TextView) refused.findViewById(R.id.dialog_title)).getText().toString());
        refused.findViewById(R.id.btOk_button).performClick();

        assertTrue(Baby.deleteBabyProfile(babyId).isOk());
        // The baby list is refreshed so the profile screen sees that no baby remains before the
        // button is tapped again.
        BabyListManager.getInstance().refresh();
        profile.findViewById(R.id.btUnregister).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        Button ok = confirm.findViewById(R.id.btOk);
        // The confirm button stays disabled until the exact check keyword is typed, guarding
        // against an accidental deletion.
        assertFalse(ok.isEnabled());
        ((EditText) confirm.findViewById(R.id.etDelete)).setText(profile.getString(R.string.delete_account_check_keyword));
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitFor(() -> shownDialog(profile.getString(R.string.unregister_done)) != null);
        // Signing in again must fail with NOT_REGISTERED_ACCOUNT, which proves the server deleted
        // the account rather than only signing out.
        assertEquals("NOT_REGISTERED_ACCOUNT", Auth.signInByEmail(email, "secret12").getBackendError().getCode());
        shownDialog(profile.getString(R.string.unregister_done)).findViewById(R.id.btOk).performClick();
        assertEquals(EvvoLin.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A11 rules: a short or mismatched new password is refused before any request, a wrong old
     * password is refused by the server (the old one stays valid), and a birthday under 14 years
     * is refused on Back without saving.
     */
    @Test
    public void a11_accountRules() throws Exception {
        String email = "a11rules@example.org";
        TestApp.signUpWithBaby(email, "Mia");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_EDIT_USER_PROFILE);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.ly_profile_change_password).performClick();
        Dialog pass = ShadowDialog.getLatestDialog();
        ((EditText) pass.findViewById(R.id.etOldPassword)).setText("secret12");
        ((EditText) pass.findViewById(R.id.etNewPassword)).setText("short");
        pass.findViewById(R.id.btOk).performClick();
        assertEquals(profile.getString(R.string.err_password_not_enough), ShadowToast.getTextOfLatestToast());
        ((EditText) pass.findViewById(R.id.etNewPassword)).setText("longenough1");
        ((EditText) pass.findViewById(R.id.etNewPasswordAgain)).setText("longenough2");
        pass.findViewById(R.id.btOk).performClick();
        // Two long enough but different new passwords are refused locally with the mismatch toast.
        assertEquals(profile.getString(R.string.err_password_not_match), ShadowToast.getTextOfLatestToast());
        ((EditText) pass.findViewById(R.id.etOldPassword)).setText("wrongpass1");
        ((EditText) pass.findViewById(R.id.etNewPasswordAgain)).setText("longenough1");
        pass.findViewById(R.id.btOk).performClick();
        final String mismatch = profile.getString(R.string.err_password_not_match);
        // With a wrong old password and matching new ones, the request reaches the server; any
        // toast other than the mismatch one shows that its answer has arrived.
        waitFor(() -> !mismatch.equals(ShadowToast.getTextOfLatestToast()));
        // A refused change keeps the dialog open, and the original password must still sign in.
        assertTrue(pass.isShowing());
        assertTrue(Auth.signInByEmail(email, "secret12").isOk());

        profile.findViewById(R.id.ly_profile_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar young = Calendar.getInstance();
        // Fourteen years back plus one month gives an age of 13 years and 11 months, just under
        // the limit.
        young.add(Calendar.YEAR, -14);
        young.add(Calendar.MONTH, 1);
        picker.updateDate(young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        profile.onBackPressed();
        idle();
        // Back with an under-14 birthday shows the refusal dialog and keeps the screen open
        // instead of saving and finishing.
        assertNotNull(shownDialog(profile.getString(R.string.fail_register_under_14_message)));
        assertFalse(profile.isFinishing());
        assertTrue(User.getUserProfile().isOk());
        // The cached birthday must still hold its earlier value after a fresh profile request, so
        // nothing was sent to the server.
        assertEquals("19900101", User.getCurrentUserFromCache().getBirthday());
    }

    /** A12: the toolbar baby switcher changes the current baby; each drawer item opens its screen. */
    @Test
    public void a12_drawerAndBabySwitcher() throws Exception {
        TestApp.signUpWithBaby("a12@example.org", "Mia");
        BabyProfile second = new BabyProfile();
        second.setName("Leo");
        second.setBirthday("20260101");
        second.setGender(Baby.SEX_TYPE_BOY);
        second.setWas_born(true);
        second.setRelation(Baby.RELATION_TYPE_FATHER);
        // A second baby is created through the backend API, and the manager is refreshed so the
        // main screen lists both babies.
        String leoId = Baby.createBabyInfo(second).getData();
        BabyListManager.getInstance().refresh();
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();

        main.findViewById(R.id.babyIcon).performClick();
        ListView list = main.findViewById(R.id.baby_change_list);
        int leo = -1;
        // The adapter order is not assumed; the row holding the new baby's id is searched for, and
        // the last match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (leoId.equals(((BabyListItem) list.getAdapter().getItem(i)).getBabyId())) {
                leo = i;
            }
        }
        // Clicking the row switches the current baby; the manager's current id and the drawer
        // header name must both follow.
        list.performItemClick(null, leo, leo);
        settle();
        assertEquals(leoId, BabyListManager.getInstance().getCurrentBabyId());
        assertEquals("Leo", ((TextView) main.findViewById(R.id.base_nav_header_name)).getText().toString());

        // Android binds the lullaby screen to its service; Robolectric needs the service's binder.
        Intent lullaby = new Intent(main, LullabyService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                lullaby.getComponent(), Robolectric.buildService(LullabyService.class, lullaby).create().get().onBind(lullaby));
        NavigationView nav = main.findViewById(R.id.base_nav_view);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            int id = menu.getItem(i).getItemId();
            // The home item starts no new activity, so it is skipped; every other item must start
            // one.
            if (id == R.id.home) {
                continue;
            }
            main.getDrawerLayout().openDrawer(GravityCompat.START);
            menu.performIdentifierAction(id, 0);
            Intent next = shadowOf(main).getNextStartedActivity();
            // The item's title is the assertion message, naming which drawer item failed to start
            // a screen.
            assertNotNull(menu.getItem(i).getTitle().toString(), next);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(cls, next).setup().get();
            settle();
            // Each opened screen is built, settled and must not have finished itself, which
            // catches screens that close at once on bad input or missing state.
            assertFalse(screen.isFinishing());
        }
    }

    private static void idle() {
        // Runs only what is already queued on the main looper, without waiting for background
        // threads; settle() and waitFor() add waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the nested screen of the root settings list as a tap on it does. */
    private static SettingsFragment openScreen(SettingsActivity activity, int keyRes) {
        clickPref(activity, keyRes);
        idle();
        SettingsFragment fragment = activity.getActiveFragment();
        // The nested screen gets its key in the fragment arguments under PREFERENCE_SCREEN_KEY, so
        // comparing it proves the tapped screen is the one shown.
        assertEquals(activity.getString(keyRes), fragment.getArguments().getString("PREFERENCE_SCREEN_KEY"));
        return fragment;
    }

    /**
     * A13: the feed-status screen (as the widget notification opens it); then, from the drawer, a
     * unit switch, the widget alpha dialog, data export and reset, each read back through
     * SettingsUtil.
     */
    @Test
    public void a13_settings() throws Exception {
        TestApp.signUpWithBaby("a13@example.org", "Mia");
        Context app = RuntimeEnvironment.getApplication();
        // The screen key extra opens the feed-status screen directly, the way the widget
        // notification does, without passing through the root list.
        Intent fromWidget = new Intent(app, SettingsActivity.class).putExtra(
                SettingsActivity.INTENT_EXTRA_KEY_PREFERENCE_SCREEN_KEY, app.getString(R.string.pref_key_screen_for_feed_status));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, fromWidget).setup().get();
        SettingsFragment feed = settings.getActiveFragment();
        assertEquals(app.getString(R.string.pref_feed_status), feed.getTitleString());
        ListPreference interval = (ListPreference) feed.findPreference(app.getString(R.string.pref_key_widget_interval));
        interval.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(interval.getEntryValues()[0].toString(), SettingsUtil.getInstance().getWidgetInterval());
        assertEquals(interval.getEntries()[0], interval.getSummary());
        // With that interval chosen, the hungry-status notification preference is disabled and its
        // setting reads false.
        assertFalse(feed.findPreference(app.getString(R.string.pref_key_enable_to_notify_hungry_status)).isEnabled());
        assertFalse(SettingsUtil.getInstance().getEnableToNotifyHungryStatusFromWidget());

        settings = settingsFromDrawer();
        SettingsFragment units = openScreen(settings, R.string.pref_key_screen_for_unit);
        assertEquals(app.getString(R.string.pref_standard_unit_screen_title), ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle());
        // Tapping the volume unit preference turns the standard volume unit off; the reset at the
        // end must turn it back on.
        units.findPreference(app.getString(R.string.pref_key_standard_volume_unit)).performClick();
        assertFalse(SettingsUtil.getInstance().getStandardVolumeUnitUsed());
        settings.onBackPressed();
        idle();

        openScreen(settings, R.string.pref_key_screen_for_app_widget_setting);
        clickPref(settings, R.string.pref_key_widget_bg_alpha);
        AlertDialog alpha = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alpha dialog's SeekBar has no known id here, so it is found by searching the
        // dialog's view tree; progress 35 must be saved as 35 percent.
        findSeekBar(alpha.getWindow().getDecorView()).setProgress(35);
        alpha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(35, SettingsUtil.getInstance().getWidgetBgAlphaPercent());
        settings.onBackPressed();
        idle();

        clickPref(settings, R.string.pref_key_export_data);
        assertEquals(DataExportActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        openScreen(settings, R.string.pref_key_screen_for_help);
        // The reset preference asks for confirmation; its positive button restores the defaults
        // checked below (standard unit on, default interval, 80 percent alpha).
        clickPref(settings, R.string.pref_key_reset_pref);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SettingsUtil.getInstance().getStandardVolumeUnitUsed());
        assertEquals(app.getString(R.string.pref_default_widget_interval), SettingsUtil.getInstance().getWidgetInterval());
        assertEquals(80, SettingsUtil.getInstance().getWidgetBgAlphaPercent());
    }

    private static SeekBar findSeekBar(View view) {
        // Depth-first search in child order: the first SeekBar found is returned, and null means
        // the tree holds none.
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A13: the help screen — version, change log, cache, e-mail, and the admin tool for admins. */
    @Test
    public void a13_helpItems() throws Exception {
        TestApp.signUpWithBaby("a13help@example.org", "Mia");
        SettingsActivity settings = settingsFromDrawer();
        SettingsFragment help = openScreen(settings, R.string.pref_key_screen_for_help);
        Preference version = help.findPreference(settings.getString(R.string.pref_key_app_version));
        // The version preference's summary starts with "Version: " and tapping it opens a dialog.
        assertTrue(version.getSummary().toString().startsWith("Version: "));
        version.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        clickPref(settings, R.string.pref_key_clear_http_cache);
        assertEquals(settings.getString(R.string.removed), ShadowToast.getTextOfLatestToast());

        clickPref(settings, R.string.pref_key_send_email_to_developer);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The e-mail item starts a chooser; the real ACTION_SENDTO intent with a mailto address is
        // inside its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        clickPref(settings, R.string.pref_key_open_app_help_message);
        // For a user without the admin role this item starts no activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
        UserProfile me = User.getCurrentUserFromCache();
        // The cached user is rebuilt with every field copied and only the roles replaced by the
        // admin role, so the next tap opens the admin diary screen.
        User.setCurrentUserToCache(new UserProfile(me.get_id(), me.getNickname(), me.getBirthday(), me.getGender(),
                me.getEmail(), me.getImages(), me.getShort_id(), new Long[]{User.ROLE_ID_FOR_ADMIN}));
        clickPref(settings, R.string.pref_key_open_app_help_message);
        assertEquals(DiaryRecordAdminActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private static String latestAlertMessage() {
        // String.valueOf turns a missing message into the text "null", so a contains check fails
        // with an assertion instead of a NullPointerException.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Idles until the condition holds (at most 10 s). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of idle plus 50 ms sleep, leaving early once the condition holds; the
        // final assertion fails the test if it never did.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Starts a purchase screen and waits until its billing setup registered its receiver. */
    private static <T extends Activity> T startShop(Class<T> cls, Intent intent) throws Exception {
        final Intent updates = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // The billing setup registers a receiver for purchase updates; counting receivers before
        // the screen exists lets the wait below detect that setup has finished.
        final int before = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(updates).size();
        T shop = Robolectric.buildActivity(cls, intent).setup().get();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(updates).size() > before);
        // Settle after setup so asynchronous inventory queries that follow it have also finished.
        settle();
        return shop;
    }

    /** Settings → purchases → the item: the intent of the purchase screen it opens. */
    private static Intent shopIntent(int prefKey) throws Exception {
        SettingsActivity settings = settingsFromDrawer();
        openScreen(settings, R.string.pref_key_screen_for_iab);
        clickPref(settings, prefKey);
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Path on the backend's HTTP server that receives purchase receipts; a15 answers it with its
     * own handler for one restore.
     */
    private static final String RECEIPT_PATH = "/v1/appstore/receipt/validation";

    /** A store of the test's own that owns the product, bound for the app's billing intent. */
    private static void bindStoreOwning(final String sku) {
        // attachInterface makes queryLocalInterface return this object for the billing descriptor,
        // so the app's asInterface call uses it directly in process.
        OwningStore owned = new OwningStore(sku);
        Binder binder = new Binder();
        binder.attachInterface(owned, "com.android.vending.billing.IInAppBillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The binder is registered for the bind intent with the billing action and package, so the
        // shop screen's bindService connects to this store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), binder);
    }

    /** The paid store: the product is owned, so a buy answers "item already owned" (7). */
    private static class OwningStore implements IInAppBillingService, IInterface {
        /**
         * The one product id this store reports as owned, used in both the purchase data and the
         * item list.
         */
        private final String mSku;

        OwningStore(String sku) {
            mSku = sku;
        }

        @Override public IBinder asBinder() {
            return null;
        }

        @Override public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Zero is the billing API's OK response, so the shop screen treats billing as
            // supported.
            return 0;
        }

        @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }

        @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // One purchase record for the owned product, serialized to JSON as the billing API
            // returns purchase data.
            JsonObject purchase = new JsonObject();
            purchase.addProperty("orderId", "order." + mSku);
            purchase.addProperty("packageName", packageName);
            purchase.addProperty("productId", mSku);
            purchase.addProperty("purchaseTime", 0);
            purchase.addProperty("purchaseState", 0);
            purchase.addProperty("developerPayload", "");
            purchase.addProperty("purchaseToken", "token." + mSku);
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // The item, data and signature lists each hold one entry at index 0, so they line up
            // for the single owned product.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(mSku)));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(purchase.toString())));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("")));
            return bundle;
        }
    }

    /**
     * A14: settings → purchases → remove ads. The store stand-in sells nothing; with a store of
     * the test's that owns the product, the server stand-in refuses the receipt of a restore, so
     * nothing is bought and the main screen keeps its ad area.
     */
    @Test
    public void a14_removeAdsStaysUnpaid() throws Exception {
        TestApp.signUpWithBaby("a14@example.org", "Mia");
        Intent intent = shopIntent(R.string.pref_key_iab_remove_ad);
        // The first shop is built with the default billing binding, under which a buy fails with
        // the failed-to-purchase alert.
        IABRemoveAdActivity shop = startShop(IABRemoveAdActivity.class, intent);
        Button buy = shop.findViewById(R.id.btPurchase);
        assertEquals(shop.getString(R.string.do_purchase), buy.getText().toString());
        buy.performClick();
        assertTrue(latestAlertMessage().contains(shop.getString(R.string.iab_error_failed_to_purchase)));
        assertFalse(RemoveAdProduct.isPurchased(shop));

        bindStoreOwning("obvetra.application.evvolin.remove_ad");
        // A new shop is needed after binding the owning store, because the earlier shop's billing
        // setup is already connected.
        shop = startShop(IABRemoveAdActivity.class, intent);
        final View restore = shop.findViewById(R.id.btRestore);
        assertEquals(View.VISIBLE, restore.getVisibility());
        restore.performClick();
        final View wait = shop.findViewById(R.id.progressBarLayout);
        // The progress layout hides when the restore finishes; the restore button must still be
        // visible, because the receipt was refused and nothing is bought.
        waitFor(() -> wait.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, restore.getVisibility());
        assertFalse(RemoveAdProduct.isPurchased(shop));
        // The fresh profile must still lack the remove-ad role, and the main screen must keep its
        // ad view visible.
        assertTrue(User.getUserProfile().isOk());
        assertFalse(RemoveAdProduct.doesCurrentUserHaveRole());

        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ads).getVisibility());
    }

    /**
     * A15: settings → purchases → unlock caregivers stays unpaid; with the test's own paid store
     * and receipt answer in place, a restore gives the role and the screen shows it bought.
     */
    @Test
    public void a15_unlockCaregivers() throws Exception {
        TestApp.signUpWithBaby("a15@example.org", "Mia");
        Intent intent = shopIntent(R.string.pref_key_iab_unlock_caregiver);
        final IABUnlockCaregiverActivity unpaid = startShop(IABUnlockCaregiverActivity.class, intent);
        unpaid.findViewById(R.id.btPurchase).performClick();
        assertTrue(latestAlertMessage().contains(unpaid.getString(R.string.iab_error_failed_to_purchase)));
        assertFalse(UnlockCaregiverProduct.isPurchased(unpaid));

        bindStoreOwning(UnlockCaregiverProduct.SKU_PREMIUM);
        // The backend's HTTP server and user map are private fields, read by reflection so a
        // temporary receipt handler can grant a role.
        HttpServer server = ReflectionHelpers.getField(TestApp.backend(), "mServer");
        final Map<String, JsonObject> users = ReflectionHelpers.getField(TestApp.backend(), "mUsers");
        final String buyer = User.getCurrentUserFromCache().get_id();
        // The store's server finds the receipt valid and gives the buyer the product's role.
        server.createContext(RECEIPT_PATH, exchange -> {
            // The request body is read fully before answering, then the buyer's stored roles get
            // the caregiver role so the next profile fetch shows it.
            exchange.getRequestBody().readAllBytes();
            users.get(buyer).getAsJsonArray("roles").add(User.ROLE_ID_FOR_ADD_CAREGIVER);
            // The reply marks the receipt as valid; its length is passed to sendResponseHeaders so
            // the response has a fixed content length.
            byte[] valid = "{\"result\":true,\"data\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, valid.length);
            exchange.getResponseBody().write(valid);
            exchange.close();
        });
        final IABUnlockCaregiverActivity shop;
        try {
            shop = startShop(IABUnlockCaregiverActivity.class, intent);
            shop.findViewById(R.id.btRestore).performClick();
            waitFor(() -> UnlockCaregiverProduct.isPurchased(shop));
            settle();
        } finally {
            // The receipt handler is removed even when the restore fails, so later tests again get
            // the server's default receipt answer.
            server.removeContext(RECEIPT_PATH);
        }
        Button buy = shop.findViewById(R.id.btPurchase);
        // A completed restore turns the purchase button into a disabled button labelled as
        // purchased.
        assertEquals(shop.getString(R.string.purchased), buy.getText().toString());
        assertFalse(buy.isEnabled());
        assertTrue(User.getUserProfile().isOk());
        assertTrue(UnlockCaregiverProduct.doesCurrentUserHaveRole());
    }

    private static JsonObject notice(String id, String title, String url) {
        // A deep copy keeps the backend's default notice untouched; only the message id and the
        // English title and link are replaced.
        JsonObject n = TestApp.backend().notice.deepCopy();
        n.addProperty("message_id", id);
        n.addProperty("android_title_en", title);
        n.addProperty("android_target_url_en", url);
        return n;
    }

    /** A16: the main screen shows the server's notice; OK opens its link and marks it seen. */
    @Test
    public void a16_serverNotice() throws Exception {
        TestApp.signUpWithBaby("a16@example.org", "Mia");
        // The served notice is saved and put back in finally, because the backend object is shared
        // by the tests that follow.
        JsonObject served = TestApp.backend().notice;
        TestApp.backend().notice = notice("a16", "Maintenance tonight", "https://example.org/maintenance");
        try {
            EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
            waitFor(() -> shownDialog("Maintenance tonight") != null);
            shownDialog("Maintenance tonight").findViewById(R.id.btOk_button).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            // The OK button may start other activities first, so started intents are skipped until
            // the ACTION_VIEW one for the notice link.
            while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
                view = shadowOf(main).getNextStartedActivity();
            }
            assertEquals("https://example.org/maintenance", view.getDataString());
            // The notice's message id saved under pref_notice_message_id is what marks it seen and
            // hides it later.
            assertEquals("a16", BackendApi.getSharedPreferences().getString("pref_notice_message_id", null));
            assertNull(shownDialog("Maintenance tonight"));
        } finally {
            TestApp.backend().notice = served;
        }
    }

    /** A16 rules: "Close" asks again at the next start; a seen notice stays hidden after 30 min. */
    @Test
    public void a16_noticeCloseAndSeen() throws Exception {
        TestApp.signUpWithBaby("a16b@example.org", "Mia");
        JsonObject served = TestApp.backend().notice;
        TestApp.backend().notice = notice("a16b", "New feature", "");
        try {
            Robolectric.buildActivity(EvvoLin.class).setup();
            waitFor(() -> shownDialog("New feature") != null);
            // Close does not mark the notice seen, so the next main screen must show it again.
            shownDialog("New feature").findViewById(R.id.btCancel_button).performClick();
            Robolectric.buildActivity(EvvoLin.class).setup();
            waitFor(() -> shownDialog("New feature") != null);
            shownDialog("New feature").findViewById(R.id.btOk_button).performClick();
            // Moving the last check time back 31 minutes, 1,860,000 ms, passes the 30-minute
            // interval, so the next start checks again and the seen id alone must keep the notice
            // hidden.
            Notice.saveLastCheckTime(System.currentTimeMillis() - 31 * 60 * 1000L);
            Robolectric.buildActivity(EvvoLin.class).setup();
            settle();
            assertNull(shownDialog("New feature"));
        } finally {
            TestApp.backend().notice = served;
        }
    }

    /**
     * A17: an install of the old app (records in baby_time.db and baby_time_growth.db) is sent to
     * the mode change; after login it uploads everything, deletes the old files and turns to cloud
     * mode.
     */
    @Test
    public void a17_legacyMigration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // One feed event and one growth diary record are written into the old databases before
        // sign-up, so the install looks like one from the old app.
        EvvoLinDBOpenHelper.getInstance(app).addNewEvent(EvvoLinDBOpenHelper.KEY_DRY_MILK, "", false);
        DiaryRecordItem diary = new DiaryRecordItem();
        diary.setData(30, 1, 55.5f, 4.2f, 37f, "first month", "cm", "kg", "cm", null);
        assertTrue(GrowthDBOpenHelper.getInstance(app).insertEvent(diary) > 0);
        String babyId = TestApp.signUpWithBaby("a17@example.org", "Mia");
        // The activity count before migration is kept so the upload of exactly one event can be
        // checked as count plus one.
        long countBefore = obvetra.application.evvolin.backend.api.Activity.getActivityCount().getData();
        // The migration reads storage, so the permission is granted before the main screen starts
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        final EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        // The redirect to the mode change screen happens after asynchronous checks, so the test
        // waits until an activity start has been recorded.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ModeChangeActivity.class.getName(), next.getComponent().getClassName());
        ModeChangeActivity change = Robolectric.buildActivity(ModeChangeActivity.class, next).setup().get();
        settle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        change.findViewById(R.id.btnNext).performClick();
        Intent login = shadowOf(change).getNextStartedActivity();
        assertEquals(LoginIntroActivity.class.getName(), login.getComponent().getClassName());
        // The login screen's result is delivered by hand with RESULT_OK, as if the user had signed
        // in, which lets the next Next tap start the upload.
        shadowOf(change).receiveResult(login, ModeChangeActivity.RESULT_OK, null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        change.findViewById(R.id.btnNext).performClick();
        final TextView title = change.findViewById(R.id.title);
        final String finished = change.getString(R.string.modechange_step_finish_title);
        // The finish title appears only after the upload, so the checks below run after the old
        // files are deleted and cloud mode is on.
        waitFor(() -> finished.equals(title.getText().toString()));

        assertTrue(StatusCheckManager.isCloudModeEnabled());
        assertFalse(app.getDatabasePath("baby_time.db").exists());
        assertFalse(app.getDatabasePath("baby_time_growth.db").exists());
        assertEquals(Long.valueOf(countBefore + 1), obvetra.application.evvolin.backend.api.Activity.getActivityCount().getData());
        // The one growth record must come back as one diary record of the signed-up baby.
        assertEquals(1, Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults().length);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        change.findViewById(R.id.btnNext).performClick();
        assertEquals(EvvoLin.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
    }

    /** The helpers the agent registered, by key (the dispatcher Android runs). */
    private static Map<String, BackupHelper> helpersOf(BackupAgentHelper agent) {
        // BackupAgentHelper keeps its helpers in a map inside a private dispatcher; both fields
        // are read by reflection because Android offers no getter.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
    }

    /**
     * A18: the backup agent, made and called as Android does, hands Android its three preference
     * files, the old databases and the profile picture (each found where its helper looks), and a
     * restore stamps its time. Robolectric has no native file-backup helper, so the bytes
     * themselves are not produced here. The main screen's pause asks for the backup.
     */
    @Test
    public void a18_backupAgent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each of the three preference files gets one value and is committed, so it exists on disk
        // when the helpers' paths are checked.
        app.getSharedPreferences("evvolin_pref", 0).edit().putString("pref_key_widget_interval", "4").commit();
        app.getSharedPreferences("pref", 0).edit().putInt("bgType", 2).commit();
        app.getSharedPreferences("evvolin_growth_pref", 0).edit().putString("growth_unit", "cm").commit();
        EvvoLinDBOpenHelper.getInstance(app).addNewEvent(EvvoLinDBOpenHelper.KEY_DRY_MILK, "", false);
        GrowthDBOpenHelper.getInstance(app).insertEvent(new DiaryRecordItem());
        // A three-byte profile picture is written so the file helper's picture entry exists too.
        Files.write(new File(app.getFilesDir(), SettingsUtil.PROFILE_IMAGE_FILE_NAME).toPath(), new byte[]{1, 2, 3});

        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        Map<String, BackupHelper> helpers = helpersOf(agent);
        // Six helpers with six names in total means each helper backs up exactly one file or
        // preference group.
        assertEquals(6, helpers.size());
        int files = 0;
        for (BackupHelper helper : helpers.values()) {
            if (helper instanceof SharedPreferencesBackupHelper) {
                for (String group : ReflectionHelpers.<String[]>getField(helper, "mPrefGroups")) {
                    // Preference groups are checked where SharedPreferencesBackupHelper finds
                    // them, through getSharedPreferencesPath.
                    assertTrue(group, agent.getSharedPreferencesPath(group).exists());
                    files++;
                }
            } else {
                for (String name : ReflectionHelpers.<String[]>getField(helper, "mFiles")) {
                    // Other names are resolved against the files directory, the way
                    // FileBackupHelper resolves its file names.
                    assertTrue(name, new File(agent.getFilesDir(), name).exists());
                    files++;
                }
            }
        }
        assertEquals(6, files);
        File state = new File(app.getCacheDir(), "backup.state");
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(state,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // A null old state is the first-backup case; the new state file is kept for the restore
        // call below.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);

        BackupDataInput saved = BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create(MyBackupAgent.EVVOLIN_PREF_KEY + ":evvolin_pref", new byte[]{0}))
                .build();
        agent.onRestore(saved, 1, newState);
        // Any restore, even of a one-byte entity, must stamp a restore time greater than zero in
        // backupPref.
        assertTrue(app.getSharedPreferences("backupPref", 0).getLong("lastRestoredTimeUnchecked", 0) > 0);

        // The main screen going to the background asks Android for a backup, at most every 4 hours.
        BackupManager backup = new BackupManager(app);
        ActivityController<EvvoLin> main = Robolectric.buildActivity(EvvoLin.class).setup();
        settle();
        main.pause();
        // The first pause requests one backup; a resume and pause right after must not request
        // another, and the request counter must be 1.
        assertEquals(1, shadowOf(backup).getDataChangedCount());
        main.resume().pause();
        assertEquals(1, shadowOf(backup).getDataChangedCount());
        assertEquals(1, app.getSharedPreferences("backupPref", 0).getInt("countOfRequestedBackup", 0));
    }

    /**
     * A19: after a reboot (the alarm manager has forgotten every alarm) BOOT_COMPLETED reaches the
     * manifest's boot receiver, which sets the saved vaccine alarms again; past ones are dropped.
     */
    @Test
    public void a19_bootRearmsSavedAlarms() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The vaccine alarm is set three days ahead, 259,200,000 ms, so it is still in the future
        // when the boot receiver runs.
        long at = System.currentTimeMillis() + 3 * 24 * 3600 * 1000L;
        AlarmVaccine.setAlarm(app, new VaccineAlarmItem("baby-a19", "bcg", "BCG", 1, 1, at), false);
        // A second alarm is only saved, with a trigger time in the distant past, so the boot
        // receiver must drop it instead of setting it.
        AlarmVaccine.addAlarmSharedPreference(app, new VaccineAlarmItem("baby-a19", "hepb", "HepB", 1, 3, 1000L));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every scheduled alarm empties the alarm manager, as a reboot does, while the
        // saved alarm list stays.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Setting the package makes the broadcast reach the receiver declared in the app's
        // manifest.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Only the future alarm is set again, at its original time, and its intent still targets
        // AlarmVaccine.
        assertEquals(1, scheduled.size());
        assertEquals(at, scheduled.get(0).getTriggerAtMs());
        Intent fires = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(AlarmVaccine.class.getName(), fires.getComponent().getClassName());
        // The saved list shrinks to one entry, so the past alarm was removed from storage as well
        // as not being set.
        assertEquals(1, AlarmVaccine.getAlarmListFromShared(app).size());
    }
}
