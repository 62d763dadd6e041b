package com.skplanet.tad.common;

import android.util.Log;

/**
 * Stand-in for the T ad SDK's Logger (an ad SDK not served here), which the first commit's
 * GooglePlayAdvertisingIdClient calls: writes debug lines to the Android log.
 */
public class Logger {
    private static final String TAG = "TAD";

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
