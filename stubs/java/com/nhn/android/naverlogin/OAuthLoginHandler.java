package com.nhn.android.naverlogin;

import android.os.Handler;

/**
 * Stand-in for the Naver login SDK's OAuthLoginHandler (that SDK is not served here), plain: the
 * callback that OAuthLogin.startOauthLoginActivity reports to, on the thread of this handler.
 */
public abstract class OAuthLoginHandler extends Handler {

    public abstract void run(boolean success);
}
