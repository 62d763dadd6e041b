package obvetra.application.evvolin;

import java.io.IOException;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.backend.stub.BackendStub;

import static org.junit.Assert.assertTrue;

/** Shared by the tests: the backend stand-in (one per test run) and a signed-in user with a baby. */
public final class TestApp {
    private static BackendStub sBackend;

    private TestApp() {
    }

    /** Starts the backend stand-in once and points the app at it. */
    public static synchronized BackendStub backend() {
        if (sBackend == null) {
            sBackend = new BackendStub();
            try {
                sBackend.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(BackendApi.BACKEND_URL_PROPERTY, sBackend.baseUrl());
        }
        return sBackend;
    }

    /** Signs up and in through the app's Auth, fills the profile and makes a born baby current. */
    public static String signUpWithBaby(String email, String babyName) {
        backend();
        assertTrue(Auth.signUpByEmail(email, "secret12").isOk());
        assertTrue(Auth.signInByEmail(email, "secret12").isOk());
        StatusCheckManager.setRegistered(true);
        UserProfile user = new UserProfile();
        user.setNickname("Parent");
        user.setBirthday("19900101");
        assertTrue(User.updateUserProfile(user).isOk());
        assertTrue(User.getUserProfile().isOk());
        BabyProfile baby = new BabyProfile();
        baby.setName(babyName);
        baby.setBirthday("20260601");
        baby.setGender(Baby.SEX_TYPE_GIRL);
        baby.setWas_born(true);
        baby.setRelation(Baby.RELATION_TYPE_MOTHER);
        BackendResult<String> created = Baby.createBabyInfo(baby);
        assertTrue(created.isOk());
        BabyListManager.getInstance().refresh();
        BabyListManager.getInstance().setCurrentBabyId(created.getData());
        return created.getData();
    }
}
