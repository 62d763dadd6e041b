package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (an analytics SDK not served here): logs the screen names
 * and hits it is given and sends nothing.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    private int mConfigResId;
    private String mScreenName;

    Tracker(int configResId) {
        mConfigResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.d(TAG, "enableAdvertisingIdCollection: " + enabled + " (config " + mConfigResId + ")");
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
        Log.d(TAG, "setScreenName: " + screenName);
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, "send: screen " + mScreenName + " " + params);
    }
}
