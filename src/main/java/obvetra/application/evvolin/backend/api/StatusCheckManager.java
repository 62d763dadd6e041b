/*
 * Decides which setup steps the app still needs before normal use: converting legacy local
 * databases, registering, logging in, completing the user profile and adding a baby profile. The
 * registered and cloud-mode flags are held in static Boolean fields and loaded lazily from shared
 * preferences, where each lookup also writes its computed default. reset clears those fields, the
 * stored keys, the access token and the user caches, so the next reads recompute everything. init
 * must run before any legacy-database check, because those static methods read the context the
 * constructor stores. Token validity is judged locally by its age and, on request, by the server,
 * and a network error never forces a login.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Relation;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.db.EvvoLinDBOpenHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;

public class StatusCheckManager {

    public static final String TAG = "StatusCheckerManager";

    /**
     * Equals 2,592,000,000 ms. needLogin treats a token as expired only when its age is strictly
     * greater than this.
     */
    public static final long EXPIRE_PERIOD_OF_ACCESS_TOKEN = 30 * DateUtils.DAY_IN_MILLIS;  // 30 days

    /**
     * Preference keys for the two cached flags. reset removes both keys, which makes the getters
     * fall back to their defaults.
     */
    static final String PREF_KEY_REGISTERED = "pref_key_registered";
    static final String PREF_KEY_CLOUD_MODE_ENABLED = "pref_key_cloud_mode_enabled";

    // RequestCode
    private static final int REQUEST_CONVERT = 1;
    private static final int REQUEST_REGISTER = 2;
    private static final int REQUEST_LOGIN = 3;
    private static final int REQUEST_USER_PROFILE = 4;
    private static final int REQUEST_BABY_PROFILE = 5;
    private static final int REQUEST_LOGOUT = 6;

    /**
     * Is Cloud Mode enabled ?
     */
    private static Boolean sIsCloudModeEnabled;
    /**
     * Is Registered user ?
     */
    private static Boolean sIsRegistered;

    /**
     * Static but assigned by the constructor. Since init builds only one instance, this keeps the
     * context from the first init call.
     */
    private static Context mCtx;
    private static SharedPreferences mPref;
    private static StatusCheckManager sInstance;

    /**
     * Clearing the cached flags makes the next isRegistered or isCloudModeEnabled call reload them
     * from preferences.
     */
    private StatusCheckManager(Context context) {
        mCtx = context;
        mPref = BackendApi.getSharedPreferences();

        sIsCloudModeEnabled = null;
        sIsRegistered = null;
    }

    /**
     * Only the first call creates the instance. Later calls, even with another context, change
     * nothing.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new StatusCheckManager(context);
        }
    }

    /**
     * Returns null and logs an error when init has not yet run, so callers must have called init
     * first.
     */
    public static synchronized StatusCheckManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }
        return sInstance;
    }

    /**
     * Static, so it works without an instance. After this, isRegistered reports false again, and
     * isCloudModeEnabled recomputes its value from the legacy databases.
     */
    public static void reset() {
        sIsCloudModeEnabled = null;

        sIsRegistered = null;
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_REGISTERED).apply();
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_CLOUD_MODE_ENABLED).apply();

        BackendApi.clearAccessTokenFromStore();
        BackendApi.clearAccessTokenUpdateTime();

        User.setEmptyEmailChecked(false);
        User.clearCurrentUserToCache();
        User.clearBabyProfileResultsToCache();
    }

    public static boolean isRegistered() {
        if (sIsRegistered != null) {
            return sIsRegistered;
        }

        // Lookup order is the in-memory value, then the stored preference, then a default of false
        // that is also saved. Later calls therefore never need to recompute it.
        if (BackendApi.containsKeyInStore(PREF_KEY_REGISTERED)) {
            sIsRegistered = BackendApi.getSharedPreferences().getBoolean(PREF_KEY_REGISTERED, false);
            return sIsRegistered;
        }

        // Init default value
        BackendApi.getSharedPreferences().edit().putBoolean(PREF_KEY_REGISTERED, false).apply();
        sIsRegistered = false;
        return sIsRegistered;
    }

    public static void setRegistered(boolean isRegistered) {
        sIsRegistered = isRegistered;
        BackendApi.getSharedPreferences().edit().putBoolean(PREF_KEY_REGISTERED, sIsRegistered).apply();
    }

    /**
     * Same three-level lookup as isRegistered, except that the default depends on the legacy
     * databases. If either one holds data, cloud mode starts disabled; on a fresh install with
     * neither file, it starts enabled. The result is saved, so the database probes run only once
     * until reset.
     */
    public static boolean isCloudModeEnabled() {
        if (sIsCloudModeEnabled != null) {
            return sIsCloudModeEnabled;
        }

        if (BackendApi.containsKeyInStore(PREF_KEY_CLOUD_MODE_ENABLED)) {
            sIsCloudModeEnabled = BackendApi.getSharedPreferences().getBoolean(PREF_KEY_CLOUD_MODE_ENABLED, false);
            return sIsCloudModeEnabled;
        }

        // init default value
        if (hasDataInLegacyActivityDatabase() || hasDataInLegacyGrowthDatabase()) {
            sIsCloudModeEnabled = false;
        } else {
            sIsCloudModeEnabled = true;
        }

        BackendApi.getSharedPreferences().edit().putBoolean(PREF_KEY_CLOUD_MODE_ENABLED, sIsCloudModeEnabled).apply();
        return sIsCloudModeEnabled;
    }

    public static void setCloudModeEnabled(boolean isEnabled) {
        sIsCloudModeEnabled = isEnabled;
        BackendApi.getSharedPreferences().edit().putBoolean(PREF_KEY_CLOUD_MODE_ENABLED, sIsCloudModeEnabled).apply();
    }

    /**
     * A missing file returns false without opening the helper. An existing file counts as having
     * data only when the last event info is non-null, has no error and has a positive millis
     * value.
     */
    public static boolean hasDataInLegacyActivityDatabase() {
        File oldDb = mCtx.getDatabasePath("baby_time.db");
        if (oldDb.exists()) {
            EvvoLinDBOpenHelper openHelper = EvvoLinDBOpenHelper.getInstance(mCtx);
            LastEventInfo lastEventInfo = openHelper.getLastItemTime(null);
            if (lastEventInfo != null &&
                    !lastEventInfo.hasError() &&
                    lastEventInfo.millis > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file must exist and the growth helper must also report stored data; an empty database
     * file returns false.
     */
    public static boolean hasDataInLegacyGrowthDatabase() {
        File oldDb = mCtx.getDatabasePath("baby_time_growth.db");
        if (oldDb.exists()) {
            GrowthDBOpenHelper growthDbHelper = GrowthDBOpenHelper.getInstance(mCtx);
            if (growthDbHelper.isDataExist()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks run in order and stop at the first step that is still needed. needLogin here uses
     * only the local token checks, with no server call.
     */
    public boolean checkStatusAllOk() {
        return !needConvert() && !needRegister() && !needLogin() && !needUserProfile() && !needBabyProfile();
    }

    /**
     * Once cloud mode is enabled, no conversion is ever needed. On a first run where legacy data
     * exists, isCloudModeEnabled stores false, so this method goes on to find the same data and
     * returns true.
     */
    public boolean needConvert() {
        if (isCloudModeEnabled()) {
            return false;
        }

        // Repeats the two legacy probes inline so the warning log can name which database
        // triggered the conversion.
        File oldDb = mCtx.getDatabasePath("baby_time.db");
        if (oldDb.exists()) {
            EvvoLinDBOpenHelper openHelper = EvvoLinDBOpenHelper.getInstance(mCtx);
            LastEventInfo lastEventInfo = openHelper.getLastItemTime(null);
            if (lastEventInfo != null &&
                    !lastEventInfo.hasError() &&
                    lastEventInfo.millis > 0) {
                Log.w(TAG, "Need Convert DailyRecord DB");
                return true;
            }
        }

        oldDb = mCtx.getDatabasePath("baby_time_growth.db");
        if (oldDb.exists()) {
            GrowthDBOpenHelper growthDbHelper = GrowthDBOpenHelper.getInstance(mCtx);
            if (growthDbHelper.isDataExist()) {
                Log.w(TAG, "Need Convert Growth DB");
                return true;
            }
        }

        return false;
    }

    public boolean needRegister() {
        if (isRegistered()) {
            return false;
        }

        Log.w(TAG, "Need Register");
        return true;
    }

    /**
     * done is called on the worker thread started by checkTokenInBackground, not on the caller's
     * thread.
     */
    public interface OnFinish {
        void done(boolean doNext);
    }

    /**
     * Returns at once; the server check runs on a new thread. doNext is true when the token is
     * valid or the failure is a client network error, and false for any other error code.
     */
    public void checkTokenInBackground(final OnFinish onFinish) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                BackendResult<Void> result = Auth.checkEvvoLinToken();
                if (result.isOk()) {
                    onFinish.done(result.isOk());
                } else {
                    String errorCode = result.getBackendError().getCode();
                    Log.e(TAG, "checkTokenInBackground(): errorCode = " + errorCode);
                    if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                        // Network ERROR.  Just ignore it.
                        onFinish.done(true);
                    } else {
                        onFinish.done(false);
                    }
                }
            }
        });
        thread.start();
    }

    public boolean needLogin() {
        return needLogin(false);
    }

    /**
     * Login is needed when no token is stored, or when its age exceeds the expiry period. For
     * example, a token updated 31 days ago gives about 2,678,400,000 ms, which is more than
     * 2,592,000,000, so the result is true. Only after both local checks pass does doServerCheck
     * matter.
     */
    public boolean needLogin(boolean doServerCheck) {
        String accessTokenCache = BackendApi.getAccessTokenFromStore();
        if (accessTokenCache == null) {
            Log.w(TAG, "needLogin() tokenCache is null!");
            return true;
        }

        long accessTokenUpdatedTime = BackendApi.getAccessTokenUpdateTime();
        long timespan = System.currentTimeMillis() - accessTokenUpdatedTime;
        if (timespan > EXPIRE_PERIOD_OF_ACCESS_TOKEN) {
            Log.w(TAG, "needLogin() token is out-of-date!");

            // Logging carefully!
            boolean isTracked = mPref.getBoolean("prefKeyTrackingForExpiredTokenEvent", false);
            if (!isTracked) {
                // Integer division drops partial days, so an age of 31.9 days is reported as 31.
                long timespanInDays = timespan / DateUtils.DAY_IN_MILLIS;

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(accessTokenUpdatedTime);
                String timestampStr = formatter.format(cal.getTime());

                Answers.getInstance().logCustom(new CustomEvent("NeedLogin")
                        .putCustomAttribute("reason", "Local EXPIRE_PERIOD_OF_ACCESS_TOKEN")
                        .putCustomAttribute("tokenUpdatedDate", timestampStr)
                        .putCustomAttribute("away_days", timespanInDays));
                mPref.edit().putBoolean("prefKeyTrackingForExpiredTokenEvent", true).apply();
            }

            return true;
        }

        if (doServerCheck) {
            // This server call runs synchronously on the calling thread. A network-error result
            // returns false before the tracking flag below is reset.
            BackendResult<Void> result = Auth.checkEvvoLinToken();
            if (!result.isOk()) {
                Log.w(TAG, "needLogin() token is invalid!");

                String errorCode = result.getBackendError().getCode();
                Log.e(TAG, "checkTokenInBackground(): errorCode = " + errorCode);
                if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(errorCode)) {
                    // Network ERROR.  Just ignore it.
                    return false;
                } else {
                    return true;
                }
            }
        }

        // Reached only with a stored, unexpired token that either skipped the server check or
        // passed it.
        mPref.edit().putBoolean("prefKeyTrackingForExpiredTokenEvent", false).apply();
        return false;
    }

    /**
     * Returns true both when no profile is cached and when the cached profile has a null or empty
     * nickname.
     */
    public boolean needUserProfile() {
        UserProfile userProfileCache = User.getCurrentUserFromCache();
        if (userProfileCache == null) {
            Log.w(TAG, "needUserProfile(): no cache for userProfile");
            return true;
        }

        if (TextUtils.isEmpty(userProfileCache.getNickname())) {
            Log.w(TAG, "needUserProfile(): cache exist but no nickname");
            return true;
        }

        return false;
    }

    /**
     * A null cache and an empty list both mean no baby profile exists yet.
     */
    public boolean needBabyProfile() {
        ArrayList<BabyProfileResult> results = User.getBabyProfileResultsFromCache();
        if (results == null) {
            Log.w(TAG, "needBabyProfile(): no cache for babyProfileResults");
            return true;
        }

        if (results.size() == 0) {
            Log.w(TAG, "needBabyProfile(): cache exist but empty data");
            return true;
        }

        return false;
    }

    /**
     * Returns true only when a user and a current baby are both cached and the baby has a relation
     * for that user that is not allowed. A missing relation returns false.
     */
    public boolean needShowDisconnectBaby() {
        UserProfile user = User.getCurrentUserFromCache();

        BabyListItem currentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        if (currentBaby != null && user != null) {
            currentBaby.getBabyId();
            Relation relation = currentBaby.getRelationForUserId(user.get_id());
            if (relation != null && !relation.isAllowed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Known request codes are accepted without any action; any other code is logged as an error.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONVERT:
                break;
            case REQUEST_REGISTER:
                break;
            case REQUEST_LOGIN:
                break;
            case REQUEST_USER_PROFILE:
                break;
            case REQUEST_BABY_PROFILE:
                break;
            default:
                Log.e(TAG, "Unknown request code!");
                break;
        }
    }

    public void setLoginResultStatus(String errorMessage) {
    }

}
