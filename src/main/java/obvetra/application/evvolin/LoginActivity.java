/*
 * Signs a user in by e-mail, Facebook or Naver, and all three paths meet in onSignedIn. E-mail
 * sign-in checks the fields and calls Auth.signInByEmailInBackground, whose callback is posted to
 * the UI thread. The Facebook SDK reports back through mFacebookCallback, fed from
 * onActivityResult, and the Naver SDK through mNaverLoginHandler. Both start a ProviderAuthTask,
 * which for Naver first fetches the Naver user id. goNextStep then decides by account status,
 * possibly starting ProfileActivity under REQUEST_PROFILE, whose result onActivityResult forwards.
 * A progress dialog covers each request and onSignedIn dismisses it.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.json.JSONObject;

import java.util.Arrays;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendCallback;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.model.LoginResult;

/**
 * Sign-in by e-mail, Facebook or Naver, started for a result by LoginIntroActivity. The result is
 * one of ModeChangeActivity's codes, never RESULT_OK: 101 when signed in (after the profile
 * screens the account still needs), 102 with EXTRA_ERR_MESSAGE for a blocked, inactive or closed
 * account, or LoginIntroActivity.RESULT_GO_REGISTER to switch to sign-up.
 */
public class LoginActivity extends StandaloneBaseActivity {
    private static final String TAG = "LoginActivity";

    /**
     * Request code for the profile screens started by startProfileActivity; onActivityResult
     * matches on it.
     */
    static final int REQUEST_PROFILE = 200;

    protected EditText mEtEmail;
    protected EditText mEtPassword;

    private CallbackManager mFacebookCallbackManager;
    private OAuthLogin mNaverLogin;
    /**
     * At most one dialog is tracked: showProgress reuses a showing one, and dismissProgress always
     * clears the reference.
     */
    private ProgressDialog mProgressDialog;

    /**
     * A subclass may return another layout, but it must still hold the ids that onCreate and
     * initButtons look up.
     */
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        mEtEmail = (EditText) findViewById(R.id.etEmail);
        mEtPassword = (EditText) findViewById(R.id.etPassword);
        initButtons();

        // The manager must exist before the callback is registered; onActivityResult passes the
        // Facebook activity result into it.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mFacebookCallback);

        mNaverLogin = OAuthLogin.getInstance();
        // The Naver client is initialised with the id and secret from string resources; this has
        // to happen before startNaverLogin uses mNaverLogin.
        mNaverLogin.init(getApplicationContext(), getString(R.string.naver_client_id),
                getString(R.string.naver_client_secret), getString(R.string.app_name));

        Util.sendGAScreenName(getApplication(), getClass().getSimpleName());
    }

    protected void initButtons() {
        ((Button) findViewById(R.id.btLogin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doEmailLogin();
            }
        });

        ((Button) findViewById(R.id.btForgotPassword)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started plainly, not for a result, so the forgot-password flow never ends this
                // screen.
                Intent intent = new Intent(LoginActivity.this, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_FORGOT_PASSWORD);
                startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.btGoRegister)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(LoginIntroActivity.RESULT_GO_REGISTER);
                finish();
            }
        });

        ((Button) findViewById(R.id.btFacebook)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFacebookLogin();
            }
        });

        ((Button) findViewById(R.id.btNaver)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNaverLogin();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Util.reportAnalyticsActivityStart(this);
    }

    @Override
    public void onStop() {
        Util.reportAnalyticsActivityStop(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before teardown so it does not outlive the window; the Facebook
        // callback is unregistered from the shared LoginManager.
        dismissProgress();
        LoginManager.getInstance().unregisterCallback(mFacebookCallbackManager);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook's result is handed off first. When the manager consumes it, the profile-result
        // check is skipped.
        if (mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // The profile screens end with 101 once the account is complete; it is passed on.
        if (requestCode == REQUEST_PROFILE && resultCode == ModeChangeActivity.RESULT_OK) {
            setResult(ModeChangeActivity.RESULT_OK);
            finish();
        }
    }

    private void doEmailLogin() {
        String email = mEtEmail.getText().toString().trim();
        String password = mEtPassword.getText().toString();
        if (!Util.isEmailValid(email)) {
            Util.showToast(this, getString(R.string.err_invalid_email_address));
            return;
        }
        // Any non-empty password passes; its strength is not checked here.
        if (password.length() <= 0) {
            Util.showToast(this, getString(R.string.err_password_not_inputed));
            return;
        }

        // onSignedIn dismisses this dialog on both success and failure.
        showProgress();
        Auth.signInByEmailInBackground(email, password, new BackendCallback<LoginResult>() {
            @Override
            public void done(final LoginResult data, final BackendError e) {
                // The callback runs on Auth's worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSignedIn(data, e);
                    }
                });
            }
        });
    }

    protected void startFacebookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    protected void startNaverLogin() {
        mNaverLogin.startOauthLoginActivity(this, mNaverLoginHandler);
    }

    private final FacebookCallback<com.facebook.login.LoginResult> mFacebookCallback =
            new FacebookCallback<com.facebook.login.LoginResult>() {
        @Override
        public void onSuccess(com.facebook.login.LoginResult loginResult) {
            AccessToken token = loginResult.getAccessToken();
            // Facebook supplies the user id directly and no refresh token, so the last argument is
            // null.
            new ProviderAuthTask(Auth.PROVIDER_FACEBOOK, token.getUserId(), token.getToken(), null).execute();
        }

        @Override
        public void onCancel() {
            Log.w(TAG, "Facebook login cancelled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.e(TAG, Log.getStackTraceString(error));
            Util.showToast(LoginActivity.this, getString(R.string.provider_login_failed, getString(R.string.facebook)));
        }
    };

    private final OAuthLoginHandler mNaverLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            // The handler can run after the screen has closed; it then does nothing.
            if (!Util.isActivityAlive(LoginActivity.this)) {
                return;
            }
            if (success) {
                String accessToken = mNaverLogin.getAccessToken(getApplicationContext());
                String refreshToken = mNaverLogin.getRefreshToken(getApplicationContext());
                // The Naver user id comes from the profile API, in the task.
                new ProviderAuthTask(Auth.PROVIDER_NAVER, null, accessToken, refreshToken).execute();
            } else {
                Log.w(TAG, "Naver login failed");
                Util.showToast(LoginActivity.this, getString(R.string.provider_login_failed, getString(R.string.naver)));
            }
        }
    };

    /**
     * Signs in with the provider's account; RegisterActivity signs up instead. Runs off the main
     * thread.
     */
    protected BackendResult<LoginResult> authByProvider(String loginMethod, String providerUserId,
                                                        String accessToken, String refreshToken) {
        return Auth.signInByProvider(loginMethod, providerUserId, accessToken, refreshToken);
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground makes the blocking
     * requests, and onPostExecute hands the result to onSignedIn on the UI thread. mProviderUserId
     * is not final because the Naver branch fills it in.
     */
    class ProviderAuthTask extends AsyncTask<Void, Void, BackendResult<LoginResult>> {
        private final String mLoginMethod;
        private final String mAccessToken;
        private final String mRefreshToken;
        private String mProviderUserId;

        ProviderAuthTask(String loginMethod, String providerUserId, String accessToken, String refreshToken) {
            mLoginMethod = loginMethod;
            mProviderUserId = providerUserId;
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected BackendResult<LoginResult> doInBackground(Void... params) {
            // Naver needs two requests: the profile lookup for the user id, then the sign-in
            // itself.
            if (Auth.PROVIDER_NAVER.equals(mLoginMethod)) {
                BackendResult<String> profileResult = Auth.getUserProfileFromNaver(mAccessToken);
                if (!profileResult.isOk()) {
                    // Keeps the lookup's error so onSignedIn can report it.
                    return failedResult(profileResult.getBackendError());
                }
                try {
                    // {"resultcode":"00","message":"success","response":{"id":...}}
                    mProviderUserId = new JSONObject(profileResult.getData()).getJSONObject("response").getString("id");
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return failedResult(new BackendError("PROVIDER_PROFILE_ERROR",
                            getString(R.string.provider_login_failed, getString(R.string.naver))));
                }
            }
            // For Facebook, mProviderUserId is still the id passed to the constructor.
            return authByProvider(mLoginMethod, mProviderUserId, mAccessToken, mRefreshToken);
        }

        @Override
        protected void onPostExecute(BackendResult<LoginResult> result) {
            // On failure the data is dropped so onSignedIn sees null and reports the error.
            onSignedIn(result.isOk() ? result.getData() : null, result.getBackendError());
        }
    }

    /**
     * Builds a result that has no data. The error is set only when it is non-null.
     */
    static BackendResult<LoginResult> failedResult(BackendError e) {
        BackendResult<LoginResult> result = new BackendResult<>();
        if (e != null) {
            result.setBackendError(e);
        }
        return result;
    }

    /**
     * On the main thread. data is null when the sign-in failed; e then tells why.
     */
    protected void onSignedIn(LoginResult data, BackendError e) {
        // The dialog is dismissed before the liveness check, so it goes away even when the screen
        // is closing.
        dismissProgress();
        if (!Util.isActivityAlive(this)) {
            return;
        }

        if (data == null) {
            BackendApi.defaultCheckErrorAndToast(this, e);
            return;
        }
        goNextStep(this, data);
    }

    /**
     * Ends the sign-in by the account's status: a blocked, inactive or closed account is signed
     * out again and gets 102; otherwise the user counts as registered and goes through the profile
     * screens the account still lacks, or returns 101 at once.
     */
    static void goNextStep(Activity activity, LoginResult loginResult) {
        // Static so other sign-in screens can reuse it; the result and any profile-screen result
        // belong to the activity passed in. The three rejection statuses are checked first, before
        // any other status.
        String status = loginResult.getStatus();
        Log.w(TAG, "goNextStep(): " + loginResult);

        String errMessage = null;
        if (Auth.SIGN_IN_STATUS_BLOCKED.equals(status)) {
            errMessage = activity.getString(R.string.account_blocked);
        } else if (Auth.SIGN_IN_STATUS_INACTIVE.equals(status)) {
            errMessage = activity.getString(R.string.account_inactive);
        } else if (Auth.SIGN_IN_STATUS_CANCELED.equals(status)) {
            errMessage = activity.getString(R.string.account_canceled);
        }

        if (errMessage != null) {
            // The local user and baby data is deleted so the rejected account does not stay signed
            // in.
            BackendApi.deleteUserAndBabyDatas(activity.getApplicationContext(), true, false, false, false);
            Util.showToast(activity, errMessage);

            Intent data = new Intent();
            data.putExtra(ModeChangeActivity.EXTRA_ERR_MESSAGE, errMessage);
            activity.setResult(ModeChangeActivity.RESULT_FAIL, data);
            activity.finish();
            return;
        }

        // Set for every status that passes the rejection checks, including those that still go to
        // profile screens.
        StatusCheckManager.setRegistered(true);

        // Only NEED_PROFILE and HAS_NO_BABY open more screens; every other status, including an
        // unrecognised one, returns 101 at once.
        if (Auth.SIGN_IN_STATUS_NEED_PROFILE.equals(status)) {
            startProfileActivity(activity, ProfileActivity.FRAGMENT_USER_PROFILE);
        } else if (Auth.SIGN_IN_STATUS_HAS_NO_BABY.equals(status)) {
            startProfileActivity(activity, ProfileActivity.FRAGMENT_INVITE_CODE_EXIST);
        } else {
            activity.setResult(ModeChangeActivity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * Opens ProfileActivity in registration mode on the given fragment; its result returns to that
     * activity's onActivityResult under REQUEST_PROFILE.
     */
    private static void startProfileActivity(Activity activity, int fragmentId) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, fragmentId);
        intent.putExtra(ProfileActivity.EXTRA_IS_REGIST_MODE, true);
        activity.startActivityForResult(intent, REQUEST_PROFILE);
    }

    protected void showProgress() {
        // A second call while the dialog is showing does not open another.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = EvvoLinUtils.showCircleProgressDialog(this);
        }
    }

    protected void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // Dismissing can throw once the window is gone, so the error is only logged.
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, Log.getStackTraceString(e));
            }
        }
        mProgressDialog = null;
    }
}
