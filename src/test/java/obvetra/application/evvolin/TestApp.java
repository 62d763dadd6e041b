/*
 * Helpers the Robolectric tests share to get a backend, reset the app as if newly installed, and
 * create a signed-in account with a current baby. backend() lazily starts one in-memory backend
 * per JVM and publishes its URL. freshInstall() stops the clock threads of main screens recorded
 * since the last reset and nulls the app's static singletons and caches by reflection. It then
 * runs Application.onCreate again. signUpWithBaby() goes only through the app's own API classes,
 * so it leaves the same state a real sign-up would.
 */
package obvetra.application.evvolin;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import obvetra.application.evvolin.backend.api.Activity;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BabyApiManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.Notice;
import obvetra.application.evvolin.backend.api.QuickNoteRecordSyncManager;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.backend.api.VaccineRecordSyncManager;
import obvetra.application.evvolin.data.anniversary.AnniversaryHelper;
import obvetra.application.evvolin.data.hospital.MedicineHelper;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.data.vaccine.VaccineInfoHelpher;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.db.EvvoLinDBOpenHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.widget.WidgetData;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.backend.stub.BackendStub;

import static org.junit.Assert.assertTrue;

/** Shared by the tests: the backend stand-in (one per test run) and a signed-in user with a baby. */
public final class TestApp {
    /**
     * This is created once and never stopped, so accounts, babies and records from one test remain
     * visible to the later tests of the run.
     */
    private static BackendStub sBackend;
    /** The main screens started since the last endProcess(). */
    private static final List<EvvoLin> sMainScreens = new ArrayList<>();

    private TestApp() {
    }

    /** Starts the backend stand-in once and points the app at it. */
    public static synchronized BackendStub backend() {
        if (sBackend == null) {
            sBackend = new BackendStub();
            try {
                sBackend.start();
            } catch (IOException e) {
                // The IOException is rethrown unchecked so callers need not declare it; sBackend
                // then stays set to a server that never started.
                throw new IllegalStateException(e);
            }
            System.setProperty(BackendApi.BACKEND_URL_PROPERTY, sBackend.baseUrl());
        }
        return sBackend;
    }

    /**
     * Each test gets a new Application and new preferences, but the app's singletons would survive
     * from the test before, as they would not across a real process start: they are dropped, the
     * Application is created again (it builds them through BackendApi.init) and the user caches
     * are emptied.
     */
    public static void freshInstall() {
        backend();
        // Called first, so the previous test's clock threads are stopped before the static state
        // they may still touch is reset.
        endProcess();
        // Each listed class must have a static field named exactly sInstance; for a class without
        // one, setStaticField throws and freshInstall fails.
        Class<?>[] singletons = {SettingsUtil.class, StatusCheckManager.class, BabyListManager.class,
                BabyApiManager.class, ActivityRecordSyncManager.class, DiaryRecordSyncManager.class,
                QuickNoteRecordSyncManager.class, VaccineRecordSyncManager.class, ActivityRecordDatabaseHelper.class,
                DiaryDatabaseHelper.class, EvvoLinDBOpenHelper.class, GrowthDBOpenHelper.class, PatternHelper.class,
                VaccineDatabaseHelper.class, VaccineListProvider.class, VaccineInfoHelpher.class, AnniversaryHelper.class,
                MedicineHelper.class, ThreadTagProvider.class};
        for (Class<?> c : singletons) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        // This class names its instance field mInstance, so it is reset on its own.
        ReflectionHelpers.setStaticField(GrowthStandardDBOpenHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(StatusCheckManager.class, "sIsCloudModeEnabled", null);
        ReflectionHelpers.setStaticField(StatusCheckManager.class, "sIsRegistered", null);
        ReflectionHelpers.setStaticField(User.class, "sUserProfileCache", null);
        ReflectionHelpers.setStaticField(User.class, "sBabyProfileResults", null);
        ReflectionHelpers.setStaticField(User.class, "sBabyProfilesCache", null);
        // A primitive field needs a number here; storing null into a primitive field makes the
        // reflective set fail.
        ReflectionHelpers.setStaticField(Vaccine.class, "sIsFirstShowNoticeDialog", 0d);
        ReflectionHelpers.setStaticField(Notice.class, "sSavedNoticeId", null);
        // FileProvider keeps a static map of path strategies per authority. A new map drops those
        // built against the previous Application's directories.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ReflectionHelpers.setStaticField(WidgetData.class, "sInstance", null);
        ReflectionHelpers.setStaticField(QuickNoteRecordSyncManager.class, "mFirstSyncDoneTimeStamp", 0L);
        ReflectionHelpers.setStaticField(Activity.class, "sLocalTimestampByServer", 0d);
        ReflectionHelpers.setStaticField(Activity.class, "sTimestampUpdatedInServer", 0d);
        // Robolectric already called onCreate for this test's Application before the resets above,
        // so it is called again to build the app's objects on the emptied state.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Ends the previous test's process: its main screens' clock threads would go on reading their
     * old database and writing the new test's baby into the widget store. The main screens this
     * test starts are kept for the next call.
     */
    private static void endProcess() {
        // The thread reference is read before stopTimeChecker is called, and then joined for at
        // most 5 s. A thread still running after that is not waited for any longer.
        for (EvvoLin main : sMainScreens) {
            Thread clock = ReflectionHelpers.getField(main, "mLastTimeCheckerThread");
            ReflectionHelpers.callInstanceMethod(main, "stopTimeChecker");
            try {
                // A screen whose clock never started has null here and is skipped.
                if (clock != null) clock.join(5000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        sMainScreens.clear();
        // The listener is added to the current test's Application, so only main screens created
        // after this reset are recorded for the next one. Each call adds one listener to its own
        // Application.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(android.app.Activity activity, Bundle state) {
                // Only EvvoLin screens are recorded, since they are the ones with a clock thread
                // to stop.
                if (activity instanceof EvvoLin) sMainScreens.add((EvvoLin) activity);
            }
            @Override public void onActivityStarted(android.app.Activity activity) { }
            @Override public void onActivityResumed(android.app.Activity activity) { }
            @Override public void onActivityPaused(android.app.Activity activity) { }
            @Override public void onActivityStopped(android.app.Activity activity) { }
            @Override public void onActivitySaveInstanceState(android.app.Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(android.app.Activity activity) { }
        });
    }

    /** Signs up and in through the app's Auth, fills the profile and makes a born baby current. */
    public static String signUpWithBaby(String email, String babyName) {
        backend();
        // Each step is asserted. The backend keeps accounts for the whole run, so a repeated
        // e-mail fails sign-up and the test stops here.
        assertTrue(Auth.signUpByEmail(email, "secret12").isOk());
        assertTrue(Auth.signInByEmail(email, "secret12").isOk());
        StatusCheckManager.setRegistered(true);
        UserProfile user = new UserProfile();
        user.setNickname("Parent");
        // The birthday is in yyyyMMdd form, the form the backend converts to epoch seconds; any
        // other length becomes 0.
        user.setBirthday("19900101");
        assertTrue(User.updateUserProfile(user).isOk());
        assertTrue(User.getUserProfile().isOk());
        BabyProfile baby = new BabyProfile();
        baby.setName(babyName);
        baby.setBirthday("20260601");
        baby.setGender(Baby.SEX_TYPE_GIRL);
        baby.setWas_born(true);
        baby.setRelation(Baby.RELATION_TYPE_MOTHER);
        // On success the data is the new baby's id, which the next lines make current and return.
        BackendResult<String> created = Baby.createBabyInfo(baby);
        assertTrue(created.isOk());
        // The list is refreshed first, so the manager already knows the new baby when it becomes
        // current.
        BabyListManager.getInstance().refresh();
        BabyListManager.getInstance().setCurrentBabyId(created.getData());
        return created.getData();
    }
}
