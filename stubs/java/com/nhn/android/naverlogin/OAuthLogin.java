package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Naver login SDK's OAuthLogin (that SDK is not served here), plain: it reaches
 * no provider. A login attempt reports failure (cancelled / unavailable) through the handler and
 * leaves no token, unless a test has set a result with {@link #setResultForTest}; the app never
 * calls that. Only the members the app calls.
 */
public class OAuthLogin {
    private static final String TAG = "OAuthLogin";

    private static OAuthLogin sInstance;

    private static String sTestAccessToken;
    private static String sTestRefreshToken;

    private String mAccessToken;
    private String mRefreshToken;

    public static synchronized OAuthLogin getInstance() {
        if (sInstance == null) {
            sInstance = new OAuthLogin();
        }
        return sInstance;
    }

    /**
     * Set by tests only: the tokens the next login attempts report. null (the start) means every
     * attempt fails.
     */
    public static void setResultForTest(String accessToken, String refreshToken) {
        sTestAccessToken = accessToken;
        sTestRefreshToken = refreshToken;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        Log.d(TAG, "init(): stand-in, no provider is reached");
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        mAccessToken = sTestAccessToken;
        mRefreshToken = sTestRefreshToken;
        final boolean success = (mAccessToken != null);
        if (!success) {
            Log.w(TAG, "startOauthLoginActivity(): stand-in, login unavailable");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }

    public String getAccessToken(Context context) {
        return mAccessToken;
    }

    public String getRefreshToken(Context context) {
        return mRefreshToken;
    }
}
