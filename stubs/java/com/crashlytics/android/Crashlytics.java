package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (a crash reporting SDK not served here): logs the user details it is
 * given and sends nothing.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "setUserIdentifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "setUserEmail: " + email);
    }
}
