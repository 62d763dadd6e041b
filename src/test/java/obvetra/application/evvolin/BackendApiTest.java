/*
 * Checks that signing in leaves an access token in the app's store which later backend calls
 * carry, and that once that stored token is cleared the same profile request is refused with the
 * invalid-token code.
 */
package obvetra.application.evvolin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfileResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's HTTP client: backend URLs reach the stand-in, and the token cookie from sign-in is
 * what lets the following calls through. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {
    @Test
    public void signInTokenIsSentAsCookieUntilCleared() {
        // The backend lives for the whole test run, so this e-mail must not be used by any other
        // test, or sign-up fails as an existing account.
        TestApp.backend();
        assertTrue(Auth.signUpByEmail("cookie@test.example", "secret12").isOk());
        assertTrue(Auth.signInByEmail("cookie@test.example", "secret12").isOk());
        assertNotNull(BackendApi.getAccessTokenFromStore());
        assertTrue(User.getUserProfile().isOk());

        // Without the cookie the backend allows only its open paths, so the profile call now
        // fails.
        BackendApi.clearAccessTokenFromStore();
        BackendResult<UserProfileResult> refused = User.getUserProfile();
        assertFalse(refused.isOk());
        assertEquals(BackendApi.ERROR_CODE_INVALID_TOKEN, refused.getBackendError().getCode());
    }
}
