/*
 * Keeps a prebuilt SQLite file, copied from the app assets into the database directory, and
 * exposes its table and column names. The constructor opens the database once through
 * SQLiteOpenHelper, and during that open onCreate and onUpgrade only raise flags. After that
 * connection is closed, a raised flag makes the constructor overwrite the file with the asset copy
 * and stamp its user_version with DATABASE_VERSION. getInstance shares one helper built on the
 * application context.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GrowthStandardDBOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "GrowthStandardDBOpenHelper";

    private Context mContext;

    private static final String DATABASE_NAME = "growth_standard.db";
    private static final int DATABASE_VERSION = 7;
    /**
     * Assigned by the constructor and read by copyDatabase, setDatabaseVersion and doUpgrade, so
     * those may run only after it is set.
     */
    private static File DATABASE_FILE;
    public static final String DATABASE_TABLE = "growth_standard";

    /**
     * Raised by the onCreate/onUpgrade callbacks during the constructor's getReadableDatabase call
     * and acted on right after it; copyDatabase clears the first flag.
     */
    private boolean mInvalidDatabaseFile = false;
    private boolean mIsUpgraded = false;

    private static GrowthStandardDBOpenHelper mInstance;

    public static final String COLUMN_DAYS = "days";

    /**
     * Nine value columns per measure and sex in DATABASE_TABLE, ordered by the ascending number in
     * each name.
     */
    public static final String[] COLUMN_HEIGHTS_BOY = {
            "height_3_boy",
            "height_5_boy",
            "height_10_boy",
            "height_25_boy",
            "height_50_boy",
            "height_75_boy",
            "height_90_boy",
            "height_95_boy",
            "height_97_boy",
    };
    public static final String[] COLUMN_WEIGHTS_BOY = {
            "weight_3_boy",
            "weight_5_boy",
            "weight_10_boy",
            "weight_25_boy",
            "weight_50_boy",
            "weight_75_boy",
            "weight_90_boy",
            "weight_95_boy",
            "weight_97_boy",
    };
    public static final String[] COLUMN_HEAD_BOY = {
            "head_3_boy",
            "head_5_boy",
            "head_10_boy",
            "head_25_boy",
            "head_50_boy",
            "head_75_boy",
            "head_90_boy",
            "head_95_boy",
            "head_97_boy",
    };
    public static final String[] COLUMN_HEIGHTS_GIRL = {
            "height_3_girl",
            "height_5_girl",
            "height_10_girl",
            "height_25_girl",
            "height_50_girl",
            "height_75_girl",
            "height_90_girl",
            "height_95_girl",
            "height_97_girl",
    };
    public static final String[] COLUMN_WEIGHTS_GIRL = {
            "weight_3_girl",
            "weight_5_girl",
            "weight_10_girl",
            "weight_25_girl",
            "weight_50_girl",
            "weight_75_girl",
            "weight_90_girl",
            "weight_95_girl",
            "weight_97_girl",
    };
    public static final String[] COLUMN_HEAD_GIRL = {
            "head_3_girl",
            "head_5_girl",
            "head_10_girl",
            "head_25_girl",
            "head_50_girl",
            "head_75_girl",
            "head_90_girl",
            "head_95_girl",
            "head_97_girl",
    };

    public static final String DATABASE_TABLE_CN = "growth_standard_cn";
    /**
     * Seven columns per measure and sex in DATABASE_TABLE_CN, likewise ordered by the ascending
     * number in each name.
     */
    public static final String[] COLUMN_HEIGHTS_BOY_CN = {
            "height_15_boy",
            "height_250_boy",
            "height_1600_boy",
            "height_5000_boy",
            "height_8400_boy",
            "height_9750_boy",
            "height_9985_boy",
    };
    public static final String[] COLUMN_WEIGHTS_BOY_CN = {
            "weight_15_boy",
            "weight_250_boy",
            "weight_1600_boy",
            "weight_5000_boy",
            "weight_8400_boy",
            "weight_9750_boy",
            "weight_9985_boy",
    };
    public static final String[] COLUMN_HEAD_BOY_CN = {
            "head_15_boy",
            "head_250_boy",
            "head_1600_boy",
            "head_5000_boy",
            "head_8400_boy",
            "head_9750_boy",
            "head_9985_boy",
    };
    public static final String[] COLUMN_HEIGHTS_GIRL_CN = {
            "height_15_girl",
            "height_250_girl",
            "height_1600_girl",
            "height_5000_girl",
            "height_8400_girl",
            "height_9750_girl",
            "height_9985_girl",
    };
    public static final String[] COLUMN_WEIGHTS_GIRL_CN = {
            "weight_15_girl",
            "weight_250_girl",
            "weight_1600_girl",
            "weight_5000_girl",
            "weight_8400_girl",
            "weight_9750_girl",
            "weight_9985_girl",
    };
    public static final String[] COLUMN_HEAD_GIRL_CN = {
            "head_15_girl",
            "head_250_girl",
            "head_1600_girl",
            "head_5000_girl",
            "head_8400_girl",
            "head_9750_girl",
            "head_9985_girl",
    };

    public static final String DATABASE_TABLE_2007_KR = "growth_standard_2007";

    /**
     * Synchronized so that concurrent first calls build only one helper. The application context
     * is stored, so the shared helper never holds an activity.
     */
    public static synchronized GrowthStandardDBOpenHelper getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new GrowthStandardDBOpenHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    public GrowthStandardDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.mContext = context;

        SQLiteDatabase testDB = null;

        try {
            // Opening calls onCreate when the file's user_version is 0 and onUpgrade when it is
            // below 7; both only set flags. The connection is closed before the file is
            // overwritten below.
            testDB = this.getReadableDatabase();
            if (testDB != null) {
                testDB.close();
                testDB = null;
            }
            DATABASE_FILE = context.getDatabasePath(DATABASE_NAME);

            // On upgrade both flags are set, so the asset is copied here, and then doUpgrade
            // deletes the file and copies it once more.
            if (mInvalidDatabaseFile == true) {
                copyDatabase();
                setDatabaseVersion();
            }
            if (mIsUpgraded == true) {
                doUpgrade();
            }
        } catch (SQLiteException e) {
            if (testDB != null && testDB.isOpen()) {
                testDB.close();
                testDB = null;
            }
        } finally {
            if (testDB != null && testDB.isOpen()) {
                testDB.close();
                testDB = null;
            }
        }
    }

    /**
     * Streams the asset over DATABASE_FILE in 1024-byte chunks until read returns -1. On an
     * IOException the partial file is deleted. The two streams are closed separately, so a failure
     * closing one does not skip the other.
     */
    private void copyDatabase() {
        AssetManager assetManager = mContext.getResources().getAssets();
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = assetManager.open(DATABASE_NAME);
            outputStream = new FileOutputStream(DATABASE_FILE);

            byte[] buffer = new byte[1024];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            DATABASE_FILE.delete();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                }
            }
            // Cleared in finally, so a failed copy is not retried by this instance.
            mInvalidDatabaseFile = false;
        }
    }

    private void setDatabaseVersion() {
        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            // SQLiteOpenHelper compares this value with its version on each open. Stamping 7 into
            // the copied file stops the next open from calling onCreate or onUpgrade and copying
            // again, whatever version the asset itself carries.
            db.execSQL("PRAGMA user_version = " + DATABASE_VERSION);
        } catch (SQLiteException e) {
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
                db = null;
            }
        }
    }

    private void doUpgrade() {
        File checkFile = new File(DATABASE_FILE.getAbsolutePath());

        // Copies and stamps only when the delete succeeds; if the file is missing or cannot be
        // deleted, nothing further happens.
        if (checkFile.delete() == true) {
            copyDatabase();
            setDatabaseVersion();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only flags the new, empty database, because its contents come from the asset copy the
        // constructor makes.
        mInvalidDatabaseFile = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mInvalidDatabaseFile = true;
        mIsUpgraded = true;
    }

}
