package obvetra.application.evvolin;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

// BackupAgentHelper: a helper class: 
//   throughout your backup and restore operations, the BackupAgentHelper
//   provides your BackupAgent with a mutually exclusive (synchronized) context for your backup and restore operations. 
//   This means the data set is not altered by any other process (such as your application) 
//   during your backup or restore operation.

public class MyBackupAgent extends BackupAgentHelper {
    public static final String TAG = "MyBackupAgent";

    public static final String EVVOLIN_PREF_KEY = "EvvoLinPref";
    public static final String WIDGET_PREF_KEY = "WidgetPref";
    public static final String GROWTH_PREF_KEY = "GrowthPref";
    public static final String BABY_PROFILE_PICTURE_KEY = "BabyProfilePicture";

    @Override
    public void onCreate() {
        // The constructor-less helpers are registered under keys; changing a key breaks restore of
        // data saved under the old key.
        SharedPreferences backup_pref = getSharedPreferences(PREF, MODE_PRIVATE);
        addHelper(EVVOLIN_PREF_KEY, new SharedPreferencesBackupHelper(this,  "evvolin_pref"));
        // preference of the widget is stored through backup/restore
        addHelper(WIDGET_PREF_KEY, new SharedPreferencesBackupHelper(this, "pref"));
        addHelper(GROWTH_PREF_KEY, new SharedPreferencesBackupHelper(this, "evvolin_growth_pref"));

        // FileBackupHelper paths are relative to the files dir, so "../databases" reaches the
        // app's databases directory.
        addHelper("baby_time.db", new FileBackupHelper(this, "../databases/baby_time.db"));
        addHelper("baby_time_growth.db", new FileBackupHelper(this, "../databases/baby_time_growth.db"));
        addHelper(BABY_PROFILE_PICTURE_KEY, new FileBackupHelper(this, "profile_image.jpg")); // backup profile image
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        // Holds EvvoLin.dbLock so the database files are not changed while they are copied. Code
        // that writes them must hold the same lock.
        synchronized (EvvoLin.dbLock) {
            //using synchronized for avoiding crush for when operation is going on by run time.
            super.onBackup(oldState, data, newState);
        }
    }

    static final String PREF = "backupPref";
    static final String LAST_BACKUPED_TIME = "lastBackupedTime";
    static final String LAST_RESTORED_TIME = "lastRestoredTimeUnchecked";
    static final String PREF_KEY_COUNT_OF_REQUESTED_BACKUP = "countOfRequestedBackup";
    static final String PREF_KEY_BACKUP_REQUESTED_TIME = "lastBackupRequestedTime";
    /**
     * 4*3600*1000 = 14,400,000 ms, which fits in an int.
     */
    static final int MIN_INTERVAL_TO_REQUEST_BACKUP_AGENT = 4*3600*1000; //4 hour

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        synchronized (EvvoLin.dbLock) {
            super.onRestore(data, appVersionCode, newState);
        }
        // The restore time is saved after the lock is released, as a marker that a restore
        // happened.
        SharedPreferences.Editor pref_editor = getSharedPreferences(PREF, MODE_PRIVATE).edit();
        // remember the time of restore in shared-pref, so that you know restore has happened.
        pref_editor.putLong(LAST_RESTORED_TIME, System.currentTimeMillis());
        pref_editor.commit();
    }

    //entry point method.
    static boolean checkAndProcessPendingBackupRequest(Context context) {
        return checkAndProcessPendingBackupRequest(context, new BackupManager(context));
    }

    //for testing, expose this method. You may not want to use any backup stuff in testing backup-mechanism workflow.
    static boolean checkAndProcessPendingBackupRequest(Context context, BackupManager backupManager) {
        SharedPreferences pref = context.getSharedPreferences(PREF, MODE_PRIVATE);
        int pending_backup_requests = pref.getInt(PREF_KEY_COUNT_OF_REQUESTED_BACKUP, 0);
        if (pending_backup_requests > 0) {
            long lastRequestedTime = pref.getLong(PREF_KEY_BACKUP_REQUESTED_TIME, 0);
            long now = System.currentTimeMillis();
            if ((now-lastRequestedTime) > MIN_INTERVAL_TO_REQUEST_BACKUP_AGENT) {
                if (backupManager != null) {
                    backupManager.dataChanged();
                    // Two separate commits: the time is stamped before the counter is reset to 0.
                    pref.edit().putLong(PREF_KEY_BACKUP_REQUESTED_TIME, System.currentTimeMillis()).commit();
                    pref.edit().putInt(PREF_KEY_COUNT_OF_REQUESTED_BACKUP, 0).commit();
                    return true;
                }
            }
        }
        return false;
    }

    static void requestBackupToBackupAgent(Context context, BackupManager backupManager) {
        SharedPreferences pref = context.getSharedPreferences(PREF, MODE_PRIVATE);
        pref.edit().putInt(PREF_KEY_COUNT_OF_REQUESTED_BACKUP, pref.getInt(PREF_KEY_COUNT_OF_REQUESTED_BACKUP, 0) + 1).commit();
        checkAndProcessPendingBackupRequest(context, backupManager);
    }
}
