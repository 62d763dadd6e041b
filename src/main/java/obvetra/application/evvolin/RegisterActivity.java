/*
 * A sign-up screen that reuses its parent's sign-in flow. It supplies its own layout and buttons.
 * It overrides authByProvider so that a provider login creates an account instead of signing in to
 * one, and it adds e-mail sign-up. Each of the three buttons runs its action through
 * runAfterTermsAgreed. The e-mail path checks the form on the UI thread. EmailSignUpTask then
 * checks the address, creates the account and signs in on a background thread, and hands the
 * result to onSignedIn.
 */
package obvetra.application.evvolin;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.model.LoginResult;
import obvetra.application.evvolin.dialog.TermsDialog;

/**
 * Sign-up by e-mail, Facebook or Naver, started for a result by LoginIntroActivity. The terms are
 * agreed to once, before the first sign-up. A new account is then signed in and goes on like a
 * sign-in in LoginActivity (profile screens, then 101).
 */
public class RegisterActivity extends LoginActivity {
    private static final String TAG = "RegisterActivity";

    /**
     * Passwords shorter than this are refused: 7 characters fail and 8 pass.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private EditText mEtPasswordConfirm;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initButtons() {
        // Looked up with the buttons because doEmailSignUp reads this field when the register
        // button is tapped.
        mEtPasswordConfirm = (EditText) findViewById(R.id.etPasswordConfirm);

        ((Button) findViewById(R.id.btRegister)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doEmailSignUp();
            }
        });

        ((Button) findViewById(R.id.btFacebook)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider login starts only after the terms are agreed; a denial starts
                // nothing.
                runAfterTermsAgreed(new Runnable() {
                    @Override
                    public void run() {
                        startFacebookLogin();
                    }
                });
            }
        });

        ((Button) findViewById(R.id.btNaver)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runAfterTermsAgreed(new Runnable() {
                    @Override
                    public void run() {
                        startNaverLogin();
                    }
                });
            }
        });
    }

    @Override
    protected BackendResult<LoginResult> authByProvider(String loginMethod, String providerUserId,
                                                        String accessToken, String refreshToken) {
        // The refresh token is not passed on, and the backend's LoginResult goes back to the
        // caller just as a sign-in result would.
        return Auth.signUpByProvider(loginMethod, providerUserId, accessToken);
    }

    private void doEmailSignUp() {
        // The e-mail is trimmed but the password is not, so spaces count toward its length and
        // must also be typed in the confirm field.
        final String email = mEtEmail.getText().toString().trim();
        final String password = mEtPassword.getText().toString();
        // The checks run in order, and the first to fail shows its toast and stops. An empty
        // e-mail with an empty password shows only the e-mail error.
        if (!Util.isEmailValid(email)) {
            Util.showToast(this, getString(R.string.err_invalid_email_address));
            return;
        }
        if (password.length() <= 0) {
            Util.showToast(this, getString(R.string.err_password_not_inputed));
            return;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            Util.showToast(this, getString(R.string.err_password_not_enough));
            return;
        }
        // The comparison is exact and case-sensitive, with neither field trimmed.
        if (!password.equals(mEtPasswordConfirm.getText().toString())) {
            Util.showToast(this, getString(R.string.err_password_not_match));
            return;
        }

        // The terms are asked for only once the form is valid, so bad input never brings up the
        // dialog.
        runAfterTermsAgreed(new Runnable() {
            @Override
            public void run() {
                new EmailSignUpTask(email, password).execute();
            }
        });
    }

    /**
     * Runs next at once when the terms were agreed to before; otherwise after the user agrees in
     * the terms dialog. A denial only closes the dialog.
     */
    private void runAfterTermsAgreed(final Runnable next) {
        // With a stored agreement, next runs at once on the caller's thread.
        if (Auth.isTermsAgreeFromStore()) {
            next.run();
            return;
        }

        new TermsDialog.Builder(this)
                .addMessage(getString(R.string.terms_of_service_title), getString(R.string.terms_of_service))
                .addMessage(getString(R.string.privacy_policy_title), getString(R.string.privacy_policy))
                .setListener(new TermsDialog.OnTermsButtonClickListener() {
                    @Override
                    public void setOk(TermsDialog dialog) {
                        // The agreement is stored before next runs, so later taps skip the dialog
                        // even if next fails.
                        Auth.putTermsAgreeToStore();
                        dialog.dismiss();
                        next.run();
                    }

                    @Override
                    public void setDenial(TermsDialog dialog) {
                        // next is dropped, and tapping again shows the dialog again.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Checks the address, creates the account, then signs in for the account's status.
     */
    class EmailSignUpTask extends AsyncTask<Void, Void, BackendResult<LoginResult>> {
        private final String mEmail;
        private final String mPassword;

        EmailSignUpTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected BackendResult<LoginResult> doInBackground(Void... params) {
            // The address is checked first, so an address that fails the check never reaches
            // sign-up. failedResult carries the error in the LoginResult return type.
            BackendResult<Void> checkResult = Auth.checkEmail(mEmail);
            if (!checkResult.isOk()) {
                return failedResult(checkResult.getBackendError());
            }

            // The String data of a successful sign-up is not used; the sign-in that follows
            // provides the LoginResult.
            BackendResult<String> signUpResult = Auth.signUpByEmail(mEmail, mPassword);
            if (!signUpResult.isOk()) {
                return failedResult(signUpResult.getBackendError());
            }

            // The sign-in result is returned as it is, whether it succeeded or failed.
            return Auth.signInByEmail(mEmail, mPassword);
        }

        @Override
        protected void onPostExecute(BackendResult<LoginResult> result) {
            // Data is read only from an ok result. The backend error is passed in both cases and
            // onSignedIn handles either outcome.
            onSignedIn(result.isOk() ? result.getData() : null, result.getBackendError());
        }
    }
}
