package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nhn.android.naverlogin.OAuthLogin;

import evvolin.imagepicker.ImagePicker;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A1–A10: start, login gate, sign-up and sign-in, profiles, babies, invites. */
@RunWith(RobolectricTestRunner.class)
public class AreaA1Test {

    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the latest date picker dialog and presses OK. */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dpd.updateDate(year, month, day);
        dpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the intent the activity started last, as Android would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Starts the launcher as a signed-out user and returns the login intro on its last page. */
    static ActivityController<LoginIntroActivity> introAtLastPage() throws InterruptedException {
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        ActivityController<LoginIntroActivity> intro = next(main, LoginIntroActivity.class);
        ((ViewPager) intro.get().findViewById(R.id.intro_view_pager)).setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // past the double-tap guard
        return intro;
    }

    @Test
    public void a1_startWithoutLoginGoesToLoginIntro() throws Exception {
        TestApp.backend();
        assertNotNull(BackendApi.getSharedPreferences());
        assertNotNull(BabyListManager.getInstance());
        assertNotNull(StatusCheckManager.getInstance());

        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        ActivityController<LoginIntroActivity> intro = next(main, LoginIntroActivity.class);
        ViewPager pager = intro.get().findViewById(R.id.intro_view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertFalse(StatusCheckManager.getInstance().checkStatusAllOk());
    }

    @Test
    public void a2_registerByEmailThroughProfileAndBabyToMain() throws Exception {
        TestApp.backend();
        ActivityController<LoginIntroActivity> introC = introAtLastPage();
        LoginIntroActivity intro = introC.get();
        click(intro, R.id.btRegister);

        RegisterActivity register = next(intro, RegisterActivity.class).get();
        type(register, R.id.etEmail, "a2@example.com");
        type(register, R.id.etPassword, "secret123");
        type(register, R.id.etPasswordConfirm, "secret123");
        click(register, R.id.btRegister);
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.cbAgree)).setChecked(true);
        terms.findViewById(R.id.btOk_button).performClick();
        settle();

        ProfileActivity profile = next(register, ProfileActivity.class).get();
        type(profile, R.id.etName, "Dana");
        click(profile, R.id.tvBirthday);
        pickDate(1990, 4, 3);
        click(profile, R.id.btNext);
        settle();
        click(profile, R.id.btNo);      // no invite code
        click(profile, R.id.btYes);     // born
        type(profile, R.id.etBabyName, "Mia");
        click(profile, R.id.tvBirthday);
        pickDate(2026, 0, 10);
        click(profile, R.id.rgirl);
        click(profile, R.id.btNext);
        click(profile, R.id.btYes);     // confirm
        settle();
        assertTrue(profile.isFinishing());
        assertEquals(101, shadowOf(profile).getResultCode());

        assertEquals("Dana", User.getCurrentUserFromCache().getNickname());
        assertEquals("19900503", User.getCurrentUserFromCache().getBirthday());
        BabyListItem baby = BabyListManager.getInstance().getCurrentBabyListItem();
        assertEquals("Mia", baby.getBabyName());

        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivityForResult().intent, 101, null);
        assertTrue(register.isFinishing());
        assertEquals(101, shadowOf(register).getResultCode());
        shadowOf(intro).receiveResult(new Intent(intro, RegisterActivity.class), 101, null);
        introC.pause().resume();
        assertTrue(intro.isFinishing());
        assertEquals(101, shadowOf(intro).getResultCode());

        assertTrue(StatusCheckManager.getInstance().checkStatusAllOk());
        EvvoLin again = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void a3_loginByEmailShowsErrorsAndOffersForgotPassword() throws Exception {
        TestApp.signUpWithBaby("a3@example.com", "Leo");
        assertTrue(Auth.logout().isOk());
        BackendApi.deleteUserAndBabyDatas(RuntimeEnvironment.getApplication(), true, true, false, false);

        LoginIntroActivity intro = introAtLastPage().get();
        click(intro, R.id.btLogin);
        LoginActivity login = next(intro, LoginActivity.class).get();
        type(login, R.id.etEmail, "a3@example.com");
        type(login, R.id.etPassword, "wrong-one");
        click(login, R.id.btLogin);
        settle();
        assertEquals(login.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        type(login, R.id.etEmail, "nobody-a3@example.com");
        click(login, R.id.btLogin);
        settle();
        assertEquals(login.getString(R.string.err_not_registered_account), ShadowToast.getTextOfLatestToast());

        click(login, R.id.btForgotPassword);
        ProfileActivity forgot = next(login, ProfileActivity.class).get();
        type(forgot, R.id.etEmail, "a3@example.com");
        click(forgot, R.id.btNext);
        settle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertEquals(forgot.getString(R.string.tr_signIn_forgotPasswordAlret_detail), title.getText().toString());

        type(login, R.id.etEmail, "a3@example.com");
        type(login, R.id.etPassword, "secret12");
        click(login, R.id.btLogin);
        settle();
        assertTrue(login.isFinishing());
        assertEquals(101, shadowOf(login).getResultCode());
        assertFalse(StatusCheckManager.getInstance().needLogin());
    }

    @Test
    public void a4_signUpAndInThroughSocialProvider() throws Exception {
        TestApp.backend();
        OAuthLogin.setResultForTest("nv-a4-token", "nv-a4-refresh");
        try {
            LoginIntroActivity intro = introAtLastPage().get();
            click(intro, R.id.btRegister);
            RegisterActivity register = next(intro, RegisterActivity.class).get();
            click(register, R.id.btNaver);
            Dialog terms = ShadowDialog.getLatestDialog();
            ((CheckBox) terms.findViewById(R.id.cbAgree)).setChecked(true);
            terms.findViewById(R.id.btOk_button).performClick();
            settle();
            Intent profile = shadowOf(register).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(ProfileActivity.FRAGMENT_USER_PROFILE, profile.getIntExtra(ProfileActivity.EXTRA_FRAGMENT_ID, -1));
            String userId = Auth.getLoginIdFromStore();
            assertNotNull(userId);

            BackendApi.deleteUserAndBabyDatas(RuntimeEnvironment.getApplication(), true, true, false, false);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            click(login, R.id.btNaver);
            settle();
            assertEquals(ProfileActivity.class.getName(),
                    shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertEquals(Auth.PROVIDER_NAVER, Auth.getLoginMethodFromStore());
            assertEquals(userId, Auth.getLoginIdFromStore());
            assertFalse(StatusCheckManager.getInstance().needLogin());

            click(login, R.id.btFacebook);   // the real SDK opens its own login screen
            assertEquals("com.facebook.FacebookActivity",
                    shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        } finally {
            OAuthLogin.setResultForTest(null, null);
        }
    }

    /** An account signed up and in through the app's Auth, with a profile when nickname is given. */
    static void signUp(String email, String nickname) {
        TestApp.backend();
        assertTrue(Auth.signUpByEmail(email, "secret12").isOk());
        assertTrue(Auth.signInByEmail(email, "secret12").isOk());
        StatusCheckManager.setRegistered(true);
        if (nickname != null) {
            UserProfile user = new UserProfile();
            user.setNickname(nickname);
            user.setBirthday("19880808");
            assertTrue(User.updateUserProfile(user).isOk());
            assertTrue(User.getUserProfile().isOk());
        }
    }

    /** The profile screen the launcher's login gate opens. */
    static ProfileActivity gateProfile(int expectedFragment) throws InterruptedException {
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(expectedFragment, intent.getIntExtra(ProfileActivity.EXTRA_FRAGMENT_ID, -1));
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    @Test
    public void a5_userProfileFormRefusesUnder14() throws Exception {
        signUp("a5@example.com", null);
        ProfileActivity profile = gateProfile(ProfileActivity.FRAGMENT_USER_PROFILE);
        type(profile, R.id.etName, "Kim");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -14);
        day.add(Calendar.DAY_OF_MONTH, 1);          // turns 14 tomorrow
        click(profile, R.id.tvBirthday);
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(profile, R.id.btNext);
        settle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertEquals(profile.getString(R.string.fail_register_under_14_message), title.getText().toString());
        assertNull(User.getUserProfile().getData().getNickname());

        day.add(Calendar.DAY_OF_MONTH, -1);         // 14 today
        click(profile, R.id.tvBirthday);
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(profile, R.id.btNext);
        settle();
        UserProfile saved = User.getUserProfile().getData().toUserProfile();
        assertEquals("Kim", saved.getNickname());
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(day.getTime()), saved.getBirthday());
        assertNotNull(profile.findViewById(R.id.tvUserSetting));   // next: "have an invite code?"
    }

    @Test
    public void a6_joinBabyByInviteCode() throws Exception {
        String babyId = TestApp.signUpWithBaby("a6-mom@example.com", "Ona");
        long code = Baby.createShareCode(babyId, Baby.RELATION_TYPE_FATHER).getData().getCode();

        signUp("a6-dad@example.com", "Ben");
        ProfileActivity profile = gateProfile(ProfileActivity.FRAGMENT_INVITE_CODE_EXIST);
        click(profile, R.id.btYes);
        type(profile, R.id.etCode, String.format("%06d", code));
        click(profile, R.id.btNext);
        settle();
        assertEquals("Ona", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        click(profile, R.id.btYes);
        settle();
        assertEquals(101, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());

        BabyListItem baby = BabyListManager.getInstance().getCurrentBabyListItem();
        assertEquals(babyId, baby.getBabyId());
        assertEquals(Baby.RELATION_TYPE_FATHER, baby.getMyRelation());
        assertEquals(2, baby.getBabyProfileResult().getRelations().length);
    }

    @Test
    public void a7_createUnbornBabyWithPhoto() throws Exception {
        signUp("a7@example.com", "Eve");
        ProfileActivity profile = gateProfile(ProfileActivity.FRAGMENT_INVITE_CODE_EXIST);
        click(profile, R.id.btNo);      // no invite code
        click(profile, R.id.btNo);      // not born yet
        type(profile, R.id.etBabyName, "Bean");
        click(profile, R.id.tvBeforeBirthday);
        pickDate(2026, 11, 24);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(profile, R.id.layout_picture);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);   // get photo
        settle();
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        File picked = new File(profile.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picked.getAbsolutePath());
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(ImagePicker.getResultExtra(), paths));
        assertTrue(ImageApi.getTempImageFileCreateBaby(profile).exists());

        click(profile, R.id.btNext);
        click(profile, R.id.btYes);     // confirm
        settle();
        assertEquals(101, shadowOf(profile).getResultCode());

        BabyProfileResult baby = BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult();
        assertEquals("Bean", baby.getName());
        assertFalse(baby.isWas_born());
        assertEquals("20261224", baby.getDue_date());
        assertEquals(1, baby.getImages().length);
    }
}
