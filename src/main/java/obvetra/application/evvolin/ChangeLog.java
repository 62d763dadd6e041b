package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

/**
 * "What's new" of the installed version. The last version whose change log was seen is kept in
 * the default preferences under "ckChangeLog_last_version_code", the key EvvoLin's migration
 * also reads and writes.
 */
public class ChangeLog {
    private static final String TAG = "ChangeLog";
    private static final String PREF_KEY_LAST_VERSION_CODE = "ckChangeLog_last_version_code";

    private final Context mContext;
    private final SharedPreferences mPref;
    private int mCurrentVersionCode = -1;
    private String mCurrentVersionName = "";

    public ChangeLog(Context context) {
        mContext = context;
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mCurrentVersionCode = info.versionCode;
            mCurrentVersionName = info.versionName;
        } catch (Exception e) {
            Log.w(TAG, "version not found: " + e);
        }
    }

    /**
     * True when this version's change log has not been seen yet.
     */
    public boolean isFirstRun() {
        return mPref.getInt(PREF_KEY_LAST_VERSION_CODE, -1) < mCurrentVersionCode;
    }

    public void updateVersionInPreferences() {
        mPref.edit().putInt(PREF_KEY_LAST_VERSION_CODE, mCurrentVersionCode).apply();
    }

    /**
     * Closing the dialog marks this version as seen.
     */
    public AlertDialog getLogDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.changelog_title)
                .setMessage(mContext.getString(R.string.changelog_text, mCurrentVersionName))
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateVersionInPreferences();
                    }
                })
                .create();
    }
}
