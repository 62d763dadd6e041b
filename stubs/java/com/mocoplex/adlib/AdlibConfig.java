package com.mocoplex.adlib;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for mocoplex adlib's AdlibConfig (an ad mediation SDK not served here): keeps and logs
 * which view class is bound to each ad platform; no ad is ever loaded.
 */
public class AdlibConfig {
    private static final String TAG = "AdlibConfig";

    private static AdlibConfig sInstance;

    private Map<String, String> mPlatforms = new HashMap<String, String>();

    public static synchronized AdlibConfig getInstance() {
        if (sInstance == null) {
            sInstance = new AdlibConfig();
        }
        return sInstance;
    }

    public void bindPlatform(String platformName, String className) {
        mPlatforms.put(platformName, className);
        Log.d(TAG, "bindPlatform: " + platformName + " -> " + className);
    }
}
