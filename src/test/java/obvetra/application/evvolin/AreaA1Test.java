/*
 * Robolectric tests that drive the start-up, sign-up, sign-in, profile, baby and invite flows
 * through real activities and the app's backend API. Each test starts from TestApp.freshInstall.
 * It then either walks the screens with the helpers here, which type into fields, click views,
 * pick dates and follow the last started intent into a new activity, or it prepares accounts
 * directly through Auth, User and Baby before it opens a screen. After user actions, settle runs
 * the main looper many times with short sleeps so that work on other threads can post its results.
 * The assertions then check toasts, dialogs, result codes and the cached or stored data.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;
import com.nhn.android.naverlogin.OAuthLogin;

import evvolin.imagepicker.ImagePicker;
import evvolin.imagepicker.ImagePickerActivity;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.LoginResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.SettingLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A1–A10: start, login gate, sign-up and sign-in, profiles, babies, invites. */
@RunWith(RobolectricTestRunner.class)
public class AreaA1Test {

    /**
     * Idles the main looper thirty times with 50 ms of real sleep between, about 1.5 seconds, so
     * answers that arrive from other threads are posted and run; a single idle would miss the ones
     * that come late.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Sets the text directly, with no focus or key events; text watchers of the field still run.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the next step, but does not wait
        // for work on other threads; that needs settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the latest date picker dialog and presses OK. */
    static void pickDate(int year, int month, int day) {
        // Throws if the latest dialog is not a date picker, so it must be called right after the
        // click that opens one.
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based as in Calendar: 4 is the fifth month and comes back as 05 in a
        // stored yyyyMMdd string.
        dpd.updateDate(year, month, day);
        dpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the intent the activity started last, as Android would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so calling next twice for one
        // start fails the null check.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building the activity from the started intent gives it the extras the app put in.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static EvvoLin startMain() throws InterruptedException {
        EvvoLin main = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        return main;
    }

    /** Starts the launcher as a signed-out user and returns the login intro on its last page. */
    static ActivityController<LoginIntroActivity> introAtLastPage() throws InterruptedException {
        return introAtLastPage(startMain());
    }

    static ActivityController<LoginIntroActivity> introAtLastPage(EvvoLin main) throws InterruptedException {
        ActivityController<LoginIntroActivity> intro = next(main, LoginIntroActivity.class);
        ((ViewPager) intro.get().findViewById(R.id.intro_view_pager)).setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // past the double-tap guard
        return intro;
    }

    /** Each test starts like a new process on a fresh install. */
    @Before
    public void freshInstall() {
        TestApp.freshInstall();
    }

    /** Signs out as the account screen does. */
    static void signOut() {
        assertTrue(Auth.logout().isOk());
        BackendApi.deleteUserAndBabyDatas(RuntimeEnvironment.getApplication(), true, true, false, false);
    }

    /** An account signed up and in through the app's Auth, with a profile when nickname is given. */
    static void signUp(String email, String nickname) {
        // Every test account uses the same password, which signIn below relies on.
        assertTrue(Auth.signUpByEmail(email, "secret12").isOk());
        assertTrue(Auth.signInByEmail(email, "secret12").isOk());
        StatusCheckManager.setRegistered(true);
        if (nickname != null) {
            UserProfile user = new UserProfile();
            user.setNickname(nickname);
            // An adult birthday in yyyyMMdd form, so the under-14 rule of a5 does not apply.
            user.setBirthday("19880808");
            assertTrue(User.updateUserProfile(user).isOk());
            assertTrue(User.getUserProfile().isOk());
        }
    }

    /** The profile screen the launcher's login gate opens. */
    static ProfileActivity gateProfile(int expectedFragment) throws InterruptedException {
        EvvoLin main = startMain();
        // The intent the gate started is checked for the fragment it asks ProfileActivity to open,
        // then used again to build that activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(expectedFragment, intent.getIntExtra(ProfileActivity.EXTRA_FRAGMENT_ID, -1));
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** Signs in as the login screen does and makes the baby current. */
    static void signIn(String email, String babyId) {
        assertTrue(Auth.signInByEmail(email, "secret12").isOk());
        StatusCheckManager.setRegistered(true);
        assertTrue(User.getUserProfile().isOk());
        // The baby list is refreshed before the baby is made current, so the id is looked up in
        // the new list.
        assertTrue(BabyListManager.getInstance().refresh().isOk());
        BabyListManager.getInstance().setCurrentBabyId(babyId);
    }

    /** The baby profile page, opened from the main screen as the app opens it. */
    static ProfileActivity openBabyProfile() throws InterruptedException {
        EvvoLin main = startMain();
        // Starts ProfileActivity from the main screen through the app's own helper; next then
        // builds it from that intent.
        Util.showBabyProfileActivity(main);
        ProfileActivity profile = next(main, ProfileActivity.class).get();
        settle();
        return profile;
    }

    static String dialogTitle() {
        // Reads the app's own title view in the latest dialog; it throws if that dialog has no
        // such view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
    }

    @Test
    public void a1_startWithoutLoginGoesToLoginIntro() throws Exception {
        // Checks that the test application and the app's singletons are in place before any screen
        // runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(BackendApi.getSharedPreferences());
        assertNotNull(StatusCheckManager.getInstance());
        assertNotNull(BabyListManager.getInstance());
        assertNotNull(ActivityRecordSyncManager.getInstance());

        EvvoLin main = startMain();
        ActivityController<LoginIntroActivity> intro = next(main, LoginIntroActivity.class);
        ViewPager pager = intro.get().findViewById(R.id.intro_view_pager);
        // The intro pager has five pages, which the index used by introAtLastPage depends on.
        assertEquals(5, pager.getAdapter().getCount());
        // With no one signed in, the status check does not pass.
        assertFalse(StatusCheckManager.getInstance().checkStatusAllOk());
    }

    @Test
    public void a2_registerByEmailThroughProfileAndBabyToMain() throws Exception {
        ActivityController<EvvoLin> mainC = Robolectric.buildActivity(EvvoLin.class).setup();
        settle();
        // peek leaves the gate intent in the queue for introAtLastPage to take, and the copy is
        // used at the end to send the result back to main.
        Intent gate = shadowOf(mainC.get()).peekNextStartedActivity();
        ActivityController<LoginIntroActivity> introC = introAtLastPage(mainC.get());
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
        // Zero-based month 4 is stored as month 05 in the birthday checked below.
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
        // The profile flow finishes with result code 101, which the register screen and the intro
        // then pass up in turn.
        assertEquals(101, shadowOf(profile).getResultCode());

        assertEquals("Dana", User.getCurrentUserFromCache().getNickname());
        assertEquals("19900503", User.getCurrentUserFromCache().getBirthday());
        BabyListItem baby = BabyListManager.getInstance().getCurrentBabyListItem();
        assertEquals("Mia", baby.getBabyName());

        // Robolectric does not deliver results between activities, so each screen is handed its
        // child's result by hand, from the innermost outward.
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivityForResult().intent, 101, null);
        assertTrue(register.isFinishing());
        assertEquals(101, shadowOf(register).getResultCode());
        shadowOf(intro).receiveResult(new Intent(intro, RegisterActivity.class), 101, null);
        // The intro acts on the result when it resumes, so it is paused and resumed before the
        // check.
        introC.pause().resume();
        assertTrue(intro.isFinishing());
        assertEquals(101, shadowOf(intro).getResultCode());

        shadowOf(mainC.get()).receiveResult(gate, 101, null);
        mainC.pause().resume();
        settle();
        // With a user, a profile and a baby in place, the status check passes and main starts no
        // other screen.
        assertTrue(StatusCheckManager.getInstance().checkStatusAllOk());
        assertNull(shadowOf(mainC.get()).getNextStartedActivity());
    }

    @Test
    public void a3_loginByEmailShowsErrorsAndOffersForgotPassword() throws Exception {
        // Prepares an account with a baby, then signs out so that the app starts at the login
        // intro.
        TestApp.signUpWithBaby("a3@example.com", "Leo");
        signOut();

        LoginIntroActivity intro = introAtLastPage().get();
        click(intro, R.id.btLogin);
        LoginActivity login = next(intro, LoginActivity.class).get();
        type(login, R.id.etEmail, "a3@example.com");
        // A known address with a wrong password gives the wrong-password toast.
        type(login, R.id.etPassword, "wrong-one");
        click(login, R.id.btLogin);
        settle();
        assertEquals(login.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        // An unknown address gives the not-registered toast; the password field still holds the
        // wrong value.
        type(login, R.id.etEmail, "nobody-a3@example.com");
        click(login, R.id.btLogin);
        settle();
        assertEquals(login.getString(R.string.err_not_registered_account), ShadowToast.getTextOfLatestToast());

        click(login, R.id.btForgotPassword);
        // A screen destroyed while its request runs, as on rotation, drops the answer.
        ActivityController<ProfileActivity> left = next(login, ProfileActivity.class);
        type(left.get(), R.id.etEmail, "a3@example.com");
        left.get().findViewById(R.id.btNext).performClick();
        // Destroyed before settle, so the answer to its request arrives only after the activity is
        // gone.
        left.pause().stop().destroy();
        settle();
        click(login, R.id.btForgotPassword);
        ProfileActivity forgot = next(login, ProfileActivity.class).get();
        type(forgot, R.id.etEmail, "a3@example.com");
        click(forgot, R.id.btNext);
        settle();
        // The second screen, left alive, shows the forgot-password notice after its request.
        assertEquals(forgot.getString(R.string.tr_signIn_forgotPasswordAlret_detail), dialogTitle());

        // Back on the login screen, the right password finishes it with 101 and a signed-in state.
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
        // OAuthLogin returns these tokens in the test; the finally block clears them so later
        // tests are not affected.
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
            // After the social sign-up and the terms, the next screen is the user profile step.
            Intent profile = shadowOf(register).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(ProfileActivity.FRAGMENT_USER_PROFILE, profile.getIntExtra(ProfileActivity.EXTRA_FRAGMENT_ID, -1));
            // The login id stored after sign-up is kept to check the later sign-in against it.
            String userId = Auth.getLoginIdFromStore();
            assertNotNull(userId);

            // Clears the stored user and baby data without Auth.logout, then signs in again
            // through the login screen with the same provider result.
            BackendApi.deleteUserAndBabyDatas(RuntimeEnvironment.getApplication(), true, true, false, false);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            click(login, R.id.btNaver);
            settle();
            assertEquals(ProfileActivity.class.getName(),
                    shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertEquals(Auth.PROVIDER_NAVER, Auth.getLoginMethodFromStore());
            // The same provider tokens give back the same login id.
            assertEquals(userId, Auth.getLoginIdFromStore());
            assertFalse(StatusCheckManager.getInstance().needLogin());

            click(login, R.id.btFacebook);   // the real SDK opens its own login screen
            assertEquals("com.facebook.FacebookActivity",
                    shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        } finally {
            OAuthLogin.setResultForTest(null, null);
        }
    }

    @Test
    public void a5_userProfileFormRefusesUnder14() throws Exception {
        signUp("a5@example.com", null);
        ProfileActivity profile = gateProfile(ProfileActivity.FRAGMENT_USER_PROFILE);
        type(profile, R.id.etName, "Kim");
        // The date is built from today, so the test does not age: fourteen years back, plus one
        // day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -14);
        day.add(Calendar.DAY_OF_MONTH, 1);          // turns 14 tomorrow
        click(profile, R.id.tvBirthday);
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(profile, R.id.btNext);
        settle();
        // One day short of 14 is refused with the dialog, and no nickname is saved.
        assertEquals(profile.getString(R.string.fail_register_under_14_message), dialogTitle());
        assertNull(User.getUserProfile().getData().getNickname());

        day.add(Calendar.DAY_OF_MONTH, -1);         // 14 today
        click(profile, R.id.tvBirthday);
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(profile, R.id.btNext);
        settle();
        UserProfile saved = User.getUserProfile().getData().toUserProfile();
        assertEquals("Kim", saved.getNickname());
        // The saved birthday is the picked day in yyyyMMdd form.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(day.getTime()), saved.getBirthday());
        // The form moved on to the next step, which has this view.
        assertNotNull(profile.findViewById(R.id.tvUserSetting));   // next: "have an invite code?"
    }

    @Test
    public void a6_joinBabyByInviteCode() throws Exception {
        String babyId = TestApp.signUpWithBaby("a6-mom@example.com", "Ona");
        // The code is a number; %06d pads it to six digits, so 4321 is typed as 004321.
        long code = Baby.createShareCode(babyId, Baby.RELATION_TYPE_FATHER).getData().getCode();
        signOut();

        signUp("a6-dad@example.com", "Ben");
        ProfileActivity profile = gateProfile(ProfileActivity.FRAGMENT_INVITE_CODE_EXIST);
        click(profile, R.id.btYes);
        type(profile, R.id.etCode, String.format("%06d", code));
        click(profile, R.id.btNext);
        settle();
        // The confirm step shows the name of the baby the code belongs to before the join.
        assertEquals("Ona", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        click(profile, R.id.btYes);
        settle();
        assertEquals(101, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());

        BabyListItem baby = BabyListManager.getInstance().getCurrentBabyListItem();
        assertEquals(babyId, baby.getBabyId());
        assertEquals(Baby.RELATION_TYPE_FATHER, baby.getMyRelation());
        // Two relations: the account that made the baby and the one that just joined.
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

        // Granted before the photo click, so the flow goes on to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(profile, R.id.layout_picture);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);   // get photo
        settle();
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        // An 8 by 8 pixel JPEG is written, and its path is returned as the picker's result.
        File picked = new File(profile.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picked.getAbsolutePath());
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(ImagePicker.getResultExtra(), paths));
        // Receiving the picked path leaves the temp image file used for the new baby.
        assertTrue(ImageApi.getTempImageFileCreateBaby(profile).exists());

        click(profile, R.id.btNext);
        click(profile, R.id.btYes);     // confirm
        settle();
        assertEquals(101, shadowOf(profile).getResultCode());

        BabyProfileResult baby = BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult();
        assertEquals("Bean", baby.getName());
        assertFalse(baby.isWas_born());
        // Zero-based month 11 is stored as month 12 in the due date.
        assertEquals("20261224", baby.getDue_date());
        // The picked photo became the baby's only image.
        assertEquals(1, baby.getImages().length);
    }

    @Test
    public void a8_babyProfileCaregiversAnniversariesRemoveAndDelete() throws Exception {
        String babyId = TestApp.signUpWithBaby("a8-mom@example.com", "Noa");
        long code = Baby.createShareCode(babyId, Baby.RELATION_TYPE_SITTER).getData().getCode();
        signOut();
        signUp("a8-sitter@example.com", "Sam");
        // The sitter joins by code through the API rather than the screens, so the baby has two
        // caregivers.
        assertTrue(Baby.registerShareCode(String.format("%06d", code)).isOk());
        signOut();
        signIn("a8-mom@example.com", babyId);

        ProfileActivity profile = openBabyProfile();
        ListView caregivers = profile.findViewById(R.id.list_caregiver);
        // One row per caregiver: the first account and the sitter.
        assertEquals(2, caregivers.getAdapter().getCount());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lyAnniversary).getVisibility());
        assertEquals(2, ((ListView) profile.findViewById(R.id.list_anniversary)).getAdapter().getCount());
        click(profile, R.id.btDeleteBaby);       // refused while the sitter is connected
        assertEquals(profile.getString(R.string.tr_notification_disconnect_cant), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        // getView builds row 1 with its disconnect button, and the OK in the confirm dialog that
        // follows removes that caregiver.
        caregivers.getAdapter().getView(1, null, caregivers).findViewById(R.id.btDisconnect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        settle();
        assertEquals(1, caregivers.getAdapter().getCount());

        // The removed sitter signs in and starts the app: the login gate shows the notice.
        signOut();
        assertTrue(Auth.signInByEmail("a8-sitter@example.com", "secret12").isOk());
        // For the removed sitter, the gate opens the disconnect notice.
        ProfileActivity notice = gateProfile(ProfileActivity.FRAGMENT_DISCONNECT_BABY);
        settle();
        assertEquals("Noa", ((TextView) notice.findViewById(R.id.tvName)).getText().toString());
        click(notice, R.id.btYes);
        settle();
        assertEquals(notice.getString(R.string.tr_notification_disconnect), dialogTitle());
        // After the notice, the sitter has no babies left.
        assertFalse(BabyListManager.getInstance().isExistBabies());

        signOut();
        signIn("a8-mom@example.com", babyId);
        profile = openBabyProfile();
        click(profile, R.id.btDeleteBaby);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.etDelete)).setText("Noa");
        confirm.findViewById(R.id.btOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk_button).performClick();
        settle();
        assertFalse(BabyListManager.getInstance().isExistBabies());
        // The baby is gone from the server as well as from the local list.
        assertFalse(Baby.getBabyProfile(babyId).isOk());
    }

    @Test
    public void a9_inviteCaregiverWithShareCodeUpToTheFreeCap() throws Exception {
        String babyId = TestApp.signUpWithBaby("a9-mom@example.com", "Ivy");
        ProfileActivity profile = openBabyProfile();
        click(profile, R.id.inviteCaregiver);
        click(profile, R.id.btSelectRelation);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);   // family
        click(profile, R.id.btCreateShareCode);
        // Advances one second of looper time before settle, so the code request and its countdown
        // can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        String code = ((TextView) profile.findViewById(R.id.tvCode)).getText().toString();
        assertEquals(6, code.length());
        String remain = ((TextView) profile.findViewById(R.id.tvRemain)).getText().toString();
        // The remaining time is 30 or 29, depending on whether the countdown has ticked once when
        // it is read.
        assertTrue(remain, remain.equals(profile.getString(R.string.tr_profile_generateCodeExpirationTime, 29))
                || remain.equals(profile.getString(R.string.tr_profile_generateCodeExpirationTime, 30)));

        click(profile, R.id.btNext);
        // The share button starts a chooser; the send intent with the code is wrapped in its
        // EXTRA_INTENT.
        Intent send = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        signOut();
        signUp("a9-aunt@example.com", "Ann");
        // The code keeps the relation chosen when it was made.
        assertEquals(Baby.RELATION_TYPE_FAMILY, Baby.checkShareCode(code).getData().getRelation());
        assertTrue(Baby.registerShareCode(code).isOk());
        signOut();
        signIn("a9-mom@example.com", babyId);
        profile = openBabyProfile();
        int free = profile.getResources().getInteger(R.integer.max_invite_member_for_free);
        TextView invite = profile.findViewById(R.id.inviteCaregiver);
        // With this second caregiver the free count is used up, so the invite row shows the full
        // notice.
        assertEquals(profile.getString(R.string.info_full_caregiver_with_n_persons_for_free, free), invite.getText().toString());
        invite.performClick();
        ActivityController<SettingsActivity> settings = next(profile, SettingsActivity.class);
        settle();
        SettingsFragment fragment = settings.get().getActiveFragment();
        // In the settings the invite row opens, the unlock preference starts
        // IABUnlockCaregiverActivity.
        fragment.findPreference(profile.getString(R.string.pref_key_iab_unlock_caregiver)).performClick();
        assertEquals(IABUnlockCaregiverActivity.class.getName(),
                shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a10_editBabyProfileSavedOnBack() throws Exception {
        String babyId = TestApp.signUpWithBaby("a10@example.com", "Max");
        ProfileActivity profile = openBabyProfile();
        click(profile, R.id.btEditBabyProfile);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(profile, R.id.etBabyName, "Maxi");
        ((SettingLayout) profile.findViewById(R.id.sWeight)).setEditString("3.40");
        click(profile, R.id.rboy);
        // Back alone saves the edits.
        profile.onBackPressed();
        settle();
        assertTrue(profile.isFinishing());

        BabyProfile saved = Baby.getBabyProfile(babyId).getData().toBabyProfile();
        assertEquals("Maxi", saved.getName());
        assertEquals(Baby.SEX_TYPE_BOY, saved.getGender());
        // The typed 3.40 comes back as 3.4, within 0.001, after the unit conversion.
        assertEquals(3.4f, UnitUtils.convertWeightValue(saved.getGrowthDataWeight(), saved.getGrowthDataWeightUnit()), 0.001f);
        assertEquals("Maxi", BabyListManager.getInstance().getCurrentBabyListItem().getBabyName());
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void registerChecksPasswordsAndNeedsTheTerms() throws Exception {
        LoginIntroActivity intro = introAtLastPage().get();
        click(intro, R.id.btRegister);
        RegisterActivity register = next(intro, RegisterActivity.class).get();
        type(register, R.id.etEmail, "rules-reg@example.com");
        // Five characters are refused as too short before the passwords are compared.
        type(register, R.id.etPassword, "short");
        type(register, R.id.etPasswordConfirm, "short");
        click(register, R.id.btRegister);
        assertEquals(register.getString(R.string.err_password_not_enough), ShadowToast.getTextOfLatestToast());
        type(register, R.id.etPassword, "secret123");
        // Equal lengths but different text give the not-match toast.
        type(register, R.id.etPasswordConfirm, "secret124");
        click(register, R.id.btRegister);
        assertEquals(register.getString(R.string.err_password_not_match), ShadowToast.getTextOfLatestToast());

        type(register, R.id.etPasswordConfirm, "secret123");
        click(register, R.id.btRegister);
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel_button).performClick();   // terms denied
        settle();
        assertFalse(Auth.isTermsAgreeFromStore());
        assertTrue(Auth.checkEmail("rules-reg@example.com").isOk());   // no account was made
        // No further screen was started.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void inviteCodeOfADeletedBabyIsRefused() throws Exception {
        String babyId = TestApp.signUpWithBaby("rules-code@example.com", "Gone");
        long code = Baby.createShareCode(babyId, Baby.RELATION_TYPE_FAMILY).getData().getCode();
        assertTrue(Baby.deleteBabyProfile(babyId).isOk());
        // The cached baby profiles are cleared, so the gate asserted next opens the invite-code
        // step.
        User.clearBabyProfileResultsToCache();

        ProfileActivity profile = gateProfile(ProfileActivity.FRAGMENT_INVITE_CODE_EXIST);
        click(profile, R.id.btYes);
        // Five digits are refused with a toast and no request is made.
        type(profile, R.id.etCode, "12345");
        click(profile, R.id.btNext);
        assertEquals(profile.getString(R.string.tr_signUp_inputCode_inputCodeDetail), ShadowToast.getTextOfLatestToast());
        // A well-formed code of a deleted baby gets the invalid-code dialog.
        type(profile, R.id.etCode, String.format("%06d", code));
        click(profile, R.id.btNext);
        settle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(profile.getString(R.string.tr_signUp_invaildCodeDetail), message.getText().toString());
        assertNotNull(profile.findViewById(R.id.etCode));      // still on the code entry
        assertFalse(profile.isFinishing());
    }

    @Test
    public void blockedAccountIsSignedOutAndFails() throws Exception {
        signUp("rules-blocked@example.com", "Bo");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A login result with status blocked, parsed by Gson from JSON.
        LoginResult blocked = new Gson().fromJson("{\"status\":\"blocked\",\"_id\":\"x\"}", LoginResult.class);
        // goNextStep is called directly with that result, with no request made.
        LoginActivity.goNextStep(login, blocked);
        assertTrue(login.isFinishing());
        assertEquals(ModeChangeActivity.RESULT_FAIL, shadowOf(login).getResultCode());
        assertEquals(login.getString(R.string.account_blocked),
                shadowOf(login).getResultIntent().getStringExtra(ModeChangeActivity.EXTRA_ERR_MESSAGE));
        // The blocked path also signs the user out, so a login is needed again.
        assertTrue(StatusCheckManager.getInstance().needLogin());
    }
}
