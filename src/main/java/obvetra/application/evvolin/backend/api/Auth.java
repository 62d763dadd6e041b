/*
 * Talks to the backend's authentication endpoints for email and provider sign-in and sign-up,
 * email checks, token validation and logout, and keeps the login method and user id in
 * BackendApi's shared preferences. Each request method builds a JSON body, sends it through
 * BackendApi.httpRequest and turns the response envelope (a result flag plus a data or error
 * object) into a BackendResult. A failed HTTP request becomes a client network error. A successful
 * sign-in or sign-up records the method and id through putLoginInfoToStore, and a successful
 * logout clears them along with the stored access token. Every call blocks on the network except
 * signInByEmailInBackground, which runs signInByEmail on a new thread.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.LoginResult;

public class Auth {
    private static final String TAG = "Auth";

    /**
     * These preference keys are package-private, so other classes in this package can read the
     * same entries that the methods below write.
     */
    static final String PREF_KEY_LOGIN_METHOD = "pref_key_login_method";
    static final String PREF_KEY_LOGIN_ID = "pref_key_login_id";
    static final String PREF_TERMS_AGREE = "pref_terms_agree";

    /**
     * These provider values, and EMAIL below, are what gets stored under PREF_KEY_LOGIN_METHOD, so
     * getLoginMethodFromStore returns one of them after a successful sign-in or sign-up.
     */
    public static final String PROVIDER_NAVER = "naver";
    public static final String PROVIDER_FACEBOOK = "facebook";

    private static final String SIGNUP_PROVIDER_ENDPOINT = "https://backend.example/v1/auth/signup/provider";
    private static final String SIGNIN_PROVIDER_ENDPOINT = "https://backend.example/v1/auth/signin/provider";

    private static final String SIGNUP_EMAIL_ENDPOINT = "https://backend.example/v1/auth/signup/email";
    private static final String SIGNIN_EMAIL_ENDPOINT = "https://backend.example/v1/auth/signin/email";

    public static final String CHECK_EMAIL_ENDPOINT = "https://backend.example/v1/auth/validation/email";

    private static final String CHECK_TOKEN_ENDPOINT = "https://backend.example/v1/auth/validation/btoken";

    private static final String LOGOUT_ENDPOINT = "https://backend.example/v1/auth/signout";

    private static void onLoginSuccess(String loginMethod, String id) {
        putLoginInfoToStore(loginMethod, id);
    }

    private static void onRegisterSuccess(String loginMethod, String id) {
        putLoginInfoToStore(loginMethod, id);
    }

    /**
     * Each key gets its own edit and apply, so the method and the id are two separate writes
     * rather than one batch. Either value may be null; for example, loginResult.getId() is passed
     * through unchecked.
     */
    private static void putLoginInfoToStore(String loginMethod, String id) {
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_LOGIN_METHOD, loginMethod).apply();
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_LOGIN_ID, id).apply();
    }

    /**
     * The agreement is stored as the current epoch time in milliseconds, not as a flag, so
     * isTermsAgreeFromStore only needs to test for a positive value.
     */
    public static void putTermsAgreeToStore() {
        BackendApi.getSharedPreferences().edit().putLong(PREF_TERMS_AGREE, System.currentTimeMillis()).apply();
    }

    public static boolean isTermsAgreeFromStore() {
        // An absent key yields the default of -1, so a user who never agreed reads as false. Any
        // stored timestamp, such as 1500000000000, is greater than 0 and reads as true.
        return BackendApi.getSharedPreferences().getLong(PREF_TERMS_AGREE, -1) > 0;
    }

    public static String getLoginMethodFromStore() {
        // Returns null until a sign-in or sign-up succeeds, and again after logout clears the
        // entry.
        return BackendApi.getSharedPreferences().getString(PREF_KEY_LOGIN_METHOD, null);
    }

    public static String getLoginIdFromStore() {
        return BackendApi.getSharedPreferences().getString(PREF_KEY_LOGIN_ID, null);
    }

    /**
     * Only logout calls this. Failed sign-ins leave whatever was stored before in place.
     */
    private static void clearLoginInfoFromStore() {
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_LOGIN_METHOD).apply();
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_LOGIN_ID).apply();
    }

    /**
     * EMAIL is the login method recorded for email accounts. The SIGN_IN_STATUS values are not
     * read anywhere in this class; they are string constants that callers can compare against.
     */
    public static final String EMAIL = "email";
    public static final String SIGN_IN_STATUS_OK = "ok";
    public static final String SIGN_IN_STATUS_NEED_PROFILE = "need_profile";
    public static final String SIGN_IN_STATUS_HAS_NO_BABY = "has_no_baby";
    public static final String SIGN_IN_STATUS_BLOCKED = "blocked";
    public static final String SIGN_IN_STATUS_INACTIVE = "inactive";
    public static final String SIGN_IN_STATUS_CANCELED = "canceled";

    /**
     * 네이버 or 페이스북 로그인
     */
    public static BackendResult<LoginResult> signInByProvider(String loginMethod, String providerUserId, String accessToken, String refreshToken) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The short keys pt, puid, at, dt and rt carry the provider type, provider user id,
            // provider access token, device token and refresh token.
            jsonObject.put("pt", loginMethod);
            jsonObject.put("puid", providerUserId);
            jsonObject.put("at", accessToken);
            jsonObject.put("dt", BackendApi.getDeviceToken());
            jsonObject.put("rt", refreshToken);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // The provider's access token is written to BackendApi's store before the request is sent,
        // and it stays there whether or not the sign-in succeeds.
        BackendApi.putAccessTokenToStore(accessToken);
        BackendResult<LoginResult> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNIN_PROVIDER_ENDPOINT, jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            String bodyString = httpResult.body;
            try {
                JSONObject responseJsonObject = new JSONObject(bodyString);
                // On Android, getString coerces a JSON boolean true to the string "true", so the
                // check below matches either form. A missing "result" key throws, and the
                // exception is caught at the catch below.
                String result = responseJsonObject.getString("result");

                if (result == null) {
                    // In this branch the BackendResult is returned with neither setOk nor
                    // setBackendError called.
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject dataJsonObject = responseJsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    // Gson maps the "data" object onto LoginResult. Its id is then stored with
                    // loginMethod as passed by the caller, so the stored method is whatever
                    // provider string was given.
                    LoginResult loginResult = gson.fromJson(dataJsonObject.toString(), LoginResult.class);

                    backendResult.setOk(loginResult);
                    onLoginSuccess(loginMethod, loginResult.getId());
                } else {
                    JSONObject errorJsonObject = responseJsonObject.getJSONObject("error");
                    // The server's "error" object is handed over as raw JSON for BackendResult to
                    // parse. If "error" is missing, getJSONObject throws and the catch logs it
                    // instead.
                    backendResult.setBackendErrorWithJsonString(errorJsonObject.toString());
                }
            } catch (Exception e) {
                // A malformed body or a missing key is logged here, and the result is returned as
                // it stood when the exception was thrown.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // Any transport-level failure is reported under the fixed code
            // ERROR_CODE_CLIENT_NETWORK_ERROR, together with the HTTP layer's message.
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    public static BackendResult<LoginResult> signUpByProvider(String loginMethod, String providerUserId, String accessToken) {
        // Short form for provider sign-up. It passes null for relation, evvoLin and feedType, and
        // -1 for betweenTime.
        return signUpByProvider(loginMethod, providerUserId, accessToken, null, null, null, -1);
    }

    /**
     * Same flow as signInByProvider, against the sign-up endpoint, with no refresh token in the
     * body. On success the id is recorded through onRegisterSuccess.
     */
    public static BackendResult<LoginResult> signUpByProvider(String loginMethod, String providerUserId, String accessToken, String relation, String evvoLin, String feedType, int betweenTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pt", loginMethod);
            jsonObject.put("puid", providerUserId);
            jsonObject.put("at", accessToken);
            jsonObject.put("dt", BackendApi.getDeviceToken());
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // As with sign-in, the provider token is stored before the request and stays stored even
        // if the request fails.
        BackendApi.putAccessTokenToStore(accessToken);
        BackendResult<LoginResult> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SIGNUP_PROVIDER_ENDPOINT, jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            String bodyString = httpResult.body;
            try {
                JSONObject responseJsonObject = new JSONObject(bodyString);
                String result = responseJsonObject.getString("result");

                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject dataJsonObject = responseJsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    LoginResult loginResult = gson.fromJson(dataJsonObject.toString(), LoginResult.class);

                    backendResult.setOk(loginResult);
                    onRegisterSuccess(loginMethod, loginResult.getId());
                } else {
                    JSONObject errorJsonObject = responseJsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorJsonObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * Fetches the profile from Naver's public user-info endpoint through httpRequestForNaver,
     * sending an empty body with GET. The caller's token is stored before the request.
     */
    public static BackendResult<String> getUserProfileFromNaver(String accessToken) {
        BackendApi.putAccessTokenToStore(accessToken);
        BackendResult<String> backendResult = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequestForNaver("https://openapi.naver.com/v1/nid/me", "", "GET");
        if (httpResult.isOK) {
            String bodyString = httpResult.body;
            try {
                // The body is passed back unparsed. A null or empty body leaves the result without
                // setOk or setBackendError being called.
                if (bodyString != null && bodyString.length() > 0) {
                    backendResult.setOk(bodyString);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }


    /**
     * Each call starts a new thread, and the callback runs on that worker thread, not on the
     * caller's thread. Code that updates the UI from the callback has to switch threads itself.
     */
    public static void signInByEmailInBackground(final String email, final String password, final BackendCallback<LoginResult> callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BackendResult<LoginResult> result = signInByEmail(email, password);
                LoginResult loginResult = null;
                BackendError backendError = null;

                // The callback gets the LoginResult with a null error when isOk() is true.
                // Otherwise it gets a null result and whatever error BackendResult holds.
                if (result.isOk()) {
                    loginResult = result.getData();
                } else {
                    backendError = result.getBackendError();
                }
                callback.done(loginResult, backendError);
            }
        });
        thread.start();
    }

    /**
     * The email and password go into the JSON body together with the device token. Unlike the
     * provider flows, nothing is written to the access-token store here.
     */
    public static BackendResult<LoginResult> signInByEmail(String email, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            jsonObject.put("dt", BackendApi.getDeviceToken());
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        BackendResult<LoginResult> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(Auth.SIGNIN_EMAIL_ENDPOINT, jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            String bodyString = httpResult.body;
            try {
                JSONObject responseJsonObject = new JSONObject(bodyString);
                String result = responseJsonObject.getString("result");

                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject dataJsonObject = responseJsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    LoginResult loginResult = gson.fromJson(dataJsonObject.toString(), LoginResult.class);

                    backendResult.setOk(loginResult);
                    // The stored login method is the constant EMAIL rather than a caller-supplied
                    // value.
                    onLoginSuccess(EMAIL, loginResult.getId());
                } else {
                    JSONObject errorJsonObject = responseJsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorJsonObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * Sign-up returns only the new account's id, not a LoginResult.
     */
    public static BackendResult<String> signUpByEmail(String email, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            jsonObject.put("dt", BackendApi.getDeviceToken());
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        BackendResult<String> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(Auth.SIGNUP_EMAIL_ENDPOINT, jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            String bodyString = httpResult.body;
            try {
                JSONObject responseJsonObject = new JSONObject(bodyString);
                String result = responseJsonObject.getString("result");

                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject dataJsonObject = responseJsonObject.getJSONObject("data");
                    // The id is read from the "_id" field of "data". If the field is absent,
                    // getString throws and the catch below handles it, so the result is never set
                    // to ok and nothing is stored.
                    String id = dataJsonObject.getString("_id");
                    backendResult.setOk(id);

                    onRegisterSuccess(EMAIL, id);
                } else {
                    JSONObject errorJsonObject = responseJsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorJsonObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * Sends a POST with a null body. Only a "true" result clears the local login data.
     */
    public static BackendResult<Void> logout() {
        BackendResult<Void> backendResult = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(LOGOUT_ENDPOINT, null, "POST");
        if (httpResult.isOK) {
            String bodyString = httpResult.body;
            try {
                JSONObject responseJsonObject = new JSONObject(bodyString);
                String result = responseJsonObject.getString("result");

                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // The login method and id are cleared before the access token. After a
                    // server-side error or a network failure, all three stay in the store.
                    clearLoginInfoFromStore();
                    BackendApi.clearAccessTokenFromStore();

                    // A null payload marks success for this Void result.
                    backendResult.setOk(null);
                } else {
                    JSONObject errorJsonObject = responseJsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorJsonObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * Posts the email address to the validation endpoint. A "true" result is returned as ok with
     * no payload, and anything else carries the server's error object.
     */
    public static BackendResult<Void> checkEmail(String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        BackendResult<Void> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHECK_EMAIL_ENDPOINT, jsonObject.toString(), "POST");
        if (httpResult.isOK) {
            String bodyString = httpResult.body;
            try {
                JSONObject responseJsonObject = new JSONObject(bodyString);
                String result = responseJsonObject.getString("result");

                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    JSONObject errorJsonObject = responseJsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorJsonObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

    /**
     * Asks the server whether the current backend token is still valid, using a GET with no body.
     * Whatever credentials the request carries are added inside BackendApi.httpRequest.
     */
    public static BackendResult<Void> checkEvvoLinToken() {
        BackendResult<Void> backendResult = new BackendResult<>();
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHECK_TOKEN_ENDPOINT, null, "GET");
        if (httpResult.isOK) {
            String bodyString = httpResult.body;
            try {
                JSONObject responseJsonObject = new JSONObject(bodyString);
                String result = responseJsonObject.getString("result");

                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    JSONObject errorJsonObject = responseJsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorJsonObject.toString());

                    // A rejected token also logs a "NeedLogin" custom event to Answers with the
                    // reason attribute. A network failure or a parse exception does not log this
                    // event.
                    Answers.getInstance().logCustom(new CustomEvent("NeedLogin")
                            .putCustomAttribute("reason", "Invalid Token from server"));
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }

}
