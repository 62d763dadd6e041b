package obvetra.application.evvolin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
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

    /**
     * The app's singletons outlive a test in this JVM but hold the previous test's application and
     * preferences: start them again on this test's application, as a new process would.
     */
    @Before
    public void freshProcess() throws Exception {
        String[] singletons = {"SettingsUtil", "backend.api.StatusCheckManager", "backend.api.BabyListManager",
                "backend.api.BabyApiManager", "backend.api.ActivityRecordSyncManager",
                "backend.api.DiaryRecordSyncManager", "backend.api.QuickNoteRecordSyncManager",
                "backend.api.VaccineRecordSyncManager", "db.ActivityRecordDatabaseHelper",
                "db.VaccineDatabaseHelper", "widget.WidgetData", "model.PatternHelper"};
        for (String name : singletons) {
            Field field = Class.forName("obvetra.application.evvolin." + name).getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static SettingsFragment settingsFragment(SettingsActivity activity) {
        return activity.getActiveFragment();
    }

    private static void clickPref(SettingsActivity activity, int keyRes) {
        SettingsFragment fragment = settingsFragment(activity);
        Preference pref = fragment.findPreference(activity.getString(keyRes));
        assertNotNull(pref);
        pref.performClick();
    }

    /** A11: settings → account; nickname and birthday saved on Back, password changed, logout. */
    @Test
    public void a11_editAccount() throws Exception {
        String email = "a11@example.org";
        TestApp.signUpWithBaby(email, "Mia");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickPref(settings, R.string.pref_key_set_my_account_info);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        settle();

        profile.findViewById(R.id.ly_profile_name).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.etName)).setText("  Robin ");
        nameDialog.findViewById(R.id.btOk).performClick();
        assertEquals("Robin", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());

        profile.findViewById(R.id.ly_profile_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1988, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        profile.onBackPressed();
        settle();
        assertTrue(profile.isFinishing());
        assertTrue(User.getUserProfile().isOk());
        assertEquals("Robin", User.getCurrentUserFromCache().getNickname());
        assertEquals("19880305", User.getCurrentUserFromCache().getBirthday());

        profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.ly_profile_change_password).performClick();
        Dialog passDialog = ShadowDialog.getLatestDialog();
        ((EditText) passDialog.findViewById(R.id.etOldPassword)).setText("secret12");
        ((EditText) passDialog.findViewById(R.id.etNewPassword)).setText("newpass99");
        ((EditText) passDialog.findViewById(R.id.etNewPasswordAgain)).setText("newpass99");
        passDialog.findViewById(R.id.btOk).performClick();
        settle();
        assertEquals(profile.getString(R.string.success_change_password), ShadowToast.getTextOfLatestToast());
        assertTrue(Auth.signInByEmail(email, "newpass99").isOk());

        profile.findViewById(R.id.btLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        settle();
        assertNull(BackendApi.getAccessTokenFromStore());
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        Intent restart = shadowOf(profile).getNextStartedActivity();
        assertEquals(EvvoLin.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** A11: account deletion is refused while a baby exists; with none, the keyword deletes it. */
    @Test
    public void a11_deleteAccount() throws Exception {
        String email = "a11del@example.org";
        String babyId = TestApp.signUpWithBaby(email, "Noa");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_EDIT_USER_PROFILE);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.btUnregister).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(profile.getString(R.string.unregister_dialog_beforeDeleteBabyRelation),
                ((TextView) refused.findViewById(R.id.dialog_title)).getText().toString());
        refused.findViewById(R.id.btOk_button).performClick();

        assertTrue(Baby.deleteBabyProfile(babyId).isOk());
        BabyListManager.getInstance().refresh();
        profile.findViewById(R.id.btUnregister).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        Button ok = (Button) confirm.findViewById(R.id.btOk);
        assertFalse(ok.isEnabled());
        ((EditText) confirm.findViewById(R.id.etDelete)).setText(profile.getString(R.string.delete_account_check_keyword));
        assertTrue(ok.isEnabled());
        ok.performClick();
        settle();
        assertEquals("NOT_REGISTERED_ACCOUNT", Auth.signInByEmail(email, "secret12").getBackendError().getCode());
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        assertEquals(EvvoLin.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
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
        String leoId = Baby.createBabyInfo(second).getData();
        BabyListManager.getInstance().refresh();
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();

        main.findViewById(R.id.babyIcon).performClick();
        ListView list = (ListView) main.findViewById(R.id.baby_change_list);
        int leo = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (leoId.equals(((BabyListItem) list.getAdapter().getItem(i)).getBabyId())) {
                leo = i;
            }
        }
        list.performItemClick(null, leo, leo);
        settle();
        assertEquals(leoId, BabyListManager.getInstance().getCurrentBabyId());
        assertEquals("Leo", ((TextView) main.findViewById(R.id.base_nav_header_name)).getText().toString());

        NavigationView nav = (NavigationView) main.findViewById(R.id.base_nav_view);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            int id = menu.getItem(i).getItemId();
            if (id == R.id.home) {
                continue;
            }
            main.getDrawerLayout().openDrawer(GravityCompat.START);
            menu.performIdentifierAction(id, 0);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull(menu.getItem(i).getTitle().toString(), next);
            System.out.println("drawer " + menu.getItem(i).getTitle() + " -> " + next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(cls, next).setup().get();
            settle();
            assertFalse(screen.isFinishing());
        }
    }
}
