/*
 * Application entry point that installs MultiDex, then on startup initialises settings, crash
 * reporting, the Facebook SDK, the backend API, a no-media file and an HTTP response cache. It
 * also creates Google Analytics trackers lazily and keeps one per tracker name.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import obvetra.application.evvolin.backend.api.BackendApi;

public class MyApplication extends MultiDexApplication {

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        // MultiDex support:
        MultiDex.install(this);
    }

    private static final String TAG = "Application";

    public static int GENERAL_TRACKER = 0;

    @Override
	public void onCreate() {
        super.onCreate();

        //----- EvvoLin -----

        SettingsUtil.initializeInstance(getApplicationContext());

        Fabric.with(this, new Crashlytics(), new Answers());

        FacebookSdk.sdkInitialize(getApplicationContext());

        BackendApi.init(this);

        Util.createNoMediaFile();

        // The cache limit is 3 * 1024 * 1024 = 3,145,728 bytes.
        Util.installHttpResponseCache(getCacheDir(), 3*1024*1024);
    }

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so concurrent first requests for the same name cannot create two trackers;
     * later calls return the cached instance.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker t;
            // Any name other than APP_TRACKER or GLOBAL_TRACKER falls through to the ecommerce
            // configuration.
            if (trackerId == TrackerName.APP_TRACKER) t = analytics.newTracker(R.xml.app_tracker);
            else if (trackerId == TrackerName.GLOBAL_TRACKER) t = analytics.newTracker(R.xml.global_tracker);
            else t = analytics.newTracker(R.xml.ecommerce_tracker);

            // collect advertising id
            t.enableAdvertisingIdCollection(true);

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
