package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (an analytics SDK not served here): logs the kits it is started with and
 * sends nothing.
 */
public class Fabric {
    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "with: " + kit.getClass().getSimpleName());
        }
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
