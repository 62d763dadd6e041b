/*
 * Stores timestamped care events in one SQLite table and answers the app's questions about them:
 * the latest feed, diaper or sleep entry, per-day bottle totals, and list cursors filtered by
 * time, type or memo. A single helper instance, from getInstance, owns a lazily opened writable
 * handle in mDatabase. createDatabase loads the saved action count, opens that handle, adds any
 * missing columns, and optionally drops and recreates the table. The delete methods never open the
 * handle themselves, so they only act after something else has opened it. Almost every read and
 * write synchronizes on EvvoLin.dbLock. Several latest-event queries also write their result into
 * WidgetData under the caller's store key.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.data.TotalAmounts;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.widget.WidgetData;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate for a file with no schema and
 * onUpgrade when the stored version is below DB_VERSION. The constructor is private, so
 * getInstance is the only way to get a helper.
 */
public class EvvoLinDBOpenHelper extends SQLiteOpenHelper {
    public static final String TAG = "EvvoLinDBHelper";

    public static final String DATABASE_NAME = "baby_time.db";
    /**
     * onUpgrade has a branch for stored versions below 3 and one for versions below 4. A stored
     * version of 1 or 2 runs both branches in that order.
     */
    public static final int DB_VERSION = 4;
    private static final String TABLE_NAME = "baby_time_table";

    /**
     * CursorAdapter needs a column named exactly "_id", and both adapter builders below query
     * every column, so this name must stay.
     */
    public static final String COLUMN_KEY_ID = "_id";
    public static final String COLUMN_MILLIS = "millis";
    /**
     * Holds the formatted time text that both list adapters bind to their time view. updateEvent
     * recomputes it from millis whenever a row is edited.
     */
    public static final String COLUMN_TIME_BIND = "time_str";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_2ND_INFO = "second_info";
    public static final String COLUMN_SPENT_TIME = "spent_time";
    public static final String COLUMN_SPENT_TIME2 = "spent_time2";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_AMOUNT = "amount";
    /**
     * The Java name differs from the stored column name "food", so always go through the constant
     * when building queries.
     */
    public static final String COLUMN_ITEM_NAME = "food";
    public static final String COLUMN_WASTE = "waste";
    public static final String COLUMN_MEMO = "memo";
    /**
     * Stored as "reserved1". It holds a sleep-type key, which getLastSleepTime reports as the
     * result type. addNewEvent writes KEY_SLEEP_TYPE_DAY here for event types other than sleep.
     */
    public static final String COLUMN_SLEEP = "reserved1";
    public static final String COLUMN_VOLUME_UNIT = "volume_unit";
    /**
     * For migrated tables this is filled as (spent_time + spent_time2) * 60000 + millis, so the
     * spent times are minutes. For example, millis 1,000,000 with spent times 10 and 5 gives 15 *
     * 60000 + 1,000,000 = 1,900,000.
     */
    public static final String COLUMN_END_MILLIS = "end_millis";

    /**
     * These type keys are the literal values held in the type column and matched by string
     * switches and WHERE clauses. Rows already on disk hold these exact strings, so changing a
     * value hides those rows from every query here.
     */
    public static final String KEY_MOTHER_MILK_BOTTLE = "유축";
    public static final String KEY_MOTHER_MILK_FEED = "모유";
    public static final String KEY_MOTHER_MILK_PUMP = "유축저장";
    public static final String KEY_DRY_MILK = "분유";
    public static final String KEY_FOOD = "이유식";
    public static final String KEY_DIAPER = "기저귀";
    public static final String KEY_SLEEP = "수면";
    public static final String KEY_BATH = "목욕";
    public static final String KEY_ETC = "기타";

    // feeding position
    public static final String KEY_MOTHER_MILK_POSITION_NONE = "모름";
    /**
     * getLastFeedTimeList uses these position keys for KEY_MOTHER_MILK_FEED rows. RIGHT reads
     * spent_time2, the three BOTH keys add spent_time and spent_time2, and every other position
     * reads spent_time.
     */
    public static final String KEY_MOTHER_MILK_POSITION_LEFT = "왼쪽";
    public static final String KEY_MOTHER_MILK_POSITION_RIGHT = "오른쪽";
    public static final String KEY_MOTHER_MILK_POSITION_BOTH = "양쪽";
    public static final String KEY_MOTHER_MILK_POSITION_BOTH_LEFT_TO_RIGHT = "양쪽LR";
    public static final String KEY_MOTHER_MILK_POSITION_BOTH_RIGHT_TO_LEFT = "양쪽RL";

    // waste type
    public static final String KEY_WASTE_TYPE_FECES = "대변";
    /**
     * Waste keys go into the waste column. getStringByKey maps them to labels, and
     * getLastWasteTime reports the stored one as its result type.
     */
    public static final String KEY_WASTE_TYPE_URINE = "소변";
    public static final String KEY_WASTE_TYPE_BOTH = "양변";

    // sleep type
    public static final String KEY_SLEEP_TYPE_DAY = "낮잠";
    /**
     * This value equals KEY_SLEEP, so Java does not allow both constants as case labels in one
     * switch. It also means getStringByKey returns the night label when passed KEY_SLEEP.
     */
    public static final String KEY_SLEEP_TYPE_NIGHT = "수면";

    /**
     * Each row keeps its own unit. Daily totals run every amount through
     * UnitUtils.convertVolumeUnitValue with that row's unit before adding it, so a mix of ml and
     * fl oz rows sums correctly.
     */
    public static final String KEY_VOLUME_UNIT_ML = "ml";
    public static final String KEY_VOLUME_UNIT_OZ = "fl oz";


    /**
     * "if not exists" makes the statement harmless to repeat, which touch and createDatabase rely
     * on. The column list already includes volume_unit, spent_time2 and end_millis, so a fresh
     * install starts at the fully upgraded layout.
     */
    public static final String DATABASE_CREATE = "CREATE TABLE if not exists " + TABLE_NAME +" (" +
                "_id integer primary key, " +
                "millis integer not null, " +
                "time_str text not null, " +
                "type text not null, " +
                "second_info text, " +
                "spent_time integer, " +
                "position text, " +
                "amount integer, " +
                "food text, " +
                "waste text, " +
                "memo text, " +
                "reserved1 text, " +
                "volume_unit text" +
                "," + COLUMN_SPENT_TIME2 + " integer" +
                "," + COLUMN_END_MILLIS + " integer" +
                " );";

    private static EvvoLinDBOpenHelper sInstance = null;
    /**
     * Synchronized on the class, so two threads cannot both see null and build two helpers. It
     * passes the application context, so the singleton is not tied to the lifetime of whatever
     * context the caller holds.
     */
    public static synchronized EvvoLinDBOpenHelper getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new EvvoLinDBOpenHelper(ctx.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Writes the static mCtx that the string, preference and widget code below reads. Passing null
     * as the cursor factory makes the framework use its default cursors.
     */
    private EvvoLinDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        mCtx = context;
        Log.w(TAG, "EvvoLinDBOpenHelper: db=" + DATABASE_NAME + ", version=" + DB_VERSION);
    }

    /**
     * Runs only when the file has no schema yet. It builds the complete version-4 table, so
     * onUpgrade never runs for a new install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Each step runs in its own transaction. An exception is logged, and ending without
     * setTransactionSuccessful rolls that step back. The upgrade still returns normally, so a
     * failed step leaves a column missing; checkAndFixColumns adds it later when the handle is
     * opened.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "onUpgrade: db=" + db.getPath() + ", oldVersion=" + oldVersion + ", newVersion=" + newVersion);

        // Existing rows predate units. The NOT NULL DEFAULT makes every old row read as
        // millilitres.
        if (oldVersion < 3) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN volume_unit TEXT NOT NULL DEFAULT '" + KEY_VOLUME_UNIT_ML + "'");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                db.endTransaction();
            }
        }

        // The second duration and the end time are added together, then backfilled from the start
        // time and both durations. The backfill must follow the two ALTERs in the same
        // transaction, because it reads spent_time2.
        if (oldVersion < 4) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + COLUMN_SPENT_TIME2 + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + COLUMN_END_MILLIS + " INTEGER DEFAULT 0");
                // SQL arithmetic with a NULL spent_time yields NULL, so such rows get a NULL
                // end_millis instead of a number.
                db.execSQL("UPDATE " + TABLE_NAME + " SET " + COLUMN_END_MILLIS + " = (" + COLUMN_SPENT_TIME + "+" + COLUMN_SPENT_TIME2 + ")*60000+" + COLUMN_MILLIS);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Passing null as the limit means the adapter queries have no LIMIT clause and return every
     * matching row.
     */
    private static final String QUERY_LIMIT_NUM = null;

    /**
     * Static, and set in the constructor from the application context. It is used for string
     * resources, SharedPreferences and WidgetData in instance methods.
     */
    private static Context mCtx;
    /**
     * A cached writable handle, opened lazily under dbLock. touch closes the database it gets from
     * the helper, which is why callers here test isOpen before every use, not just null.
     */
    private SQLiteDatabase mDatabase;

    /**
     * An in-memory copy of the "current_count" preference. createDatabase loads it and
     * setActionCount writes it back.
     */
    private long mCurrentCount = 0;

    /**
     * Adds columns that a failed or skipped migration left out, so the read methods can rely on
     * every column existing. createDatabase and the six-argument getCursorAdaptor call it only
     * right after reopening mDatabase.
     */
    private void checkAndFixColumns() {
        long startTime = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDb();
        // A cursor's column names come from the table schema even when no row matches. The _id = 0
        // condition only keeps the result empty, so this acts as a cheap column listing.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_KEY_ID + " = 0", null);
        // Uses the same definition as the version-3 upgrade, so a repaired table matches a
        // migrated one.
        if (cursor.getColumnIndex(COLUMN_VOLUME_UNIT) < 0) {
            Log.w(TAG, " ADD COLUMN " + COLUMN_VOLUME_UNIT);
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN volume_unit TEXT NOT NULL DEFAULT '" + KEY_VOLUME_UNIT_ML + "'");
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        if (cursor.getColumnIndex(COLUMN_SPENT_TIME2) < 0) {
            Log.w(TAG, " ADD COLUMN " + COLUMN_SPENT_TIME2);
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + COLUMN_SPENT_TIME2 + " INTEGER DEFAULT 0");

            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        // end_millis is added and backfilled in one transaction, so a failure leaves neither the
        // column nor partly computed values behind.
        if (cursor.getColumnIndex(COLUMN_END_MILLIS) < 0) {
            Cursor cursor1 = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
            try {
                db.beginTransaction();
                Log.w(TAG, " ADD COLUMN " + COLUMN_END_MILLIS);
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD COLUMN " + COLUMN_END_MILLIS + " INTEGER DEFAULT 0");
                Log.w(TAG, " UPDATE " + TABLE_NAME + " SET " + COLUMN_END_MILLIS);
                db.execSQL("UPDATE " + TABLE_NAME + " SET " + COLUMN_END_MILLIS + " = (" + COLUMN_SPENT_TIME + "+" + COLUMN_SPENT_TIME2 + ")*60000+" + COLUMN_MILLIS);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                db.endTransaction();
                cursor1.close();
            }
        }
        // Closed only after the last getColumnIndex check, because all three checks read column
        // names from this one cursor.
        if (cursor != null) {
            cursor.close();
        }
        new StringBuilder("Time in checkAndFixColumns() : ").append(System.currentTimeMillis() - startTime);
    }

    /**
     * Recreates the table if it has been dropped, using the idempotent create statement. It
     * returns false only when opening or executing throws, and closes the handle in both cases.
     */
    public boolean touch() {
        SQLiteDatabase writeDB = null;

        try {
            writeDB = this.getWritableDb();
            writeDB.execSQL(DATABASE_CREATE);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            if (writeDB != null) {
                writeDB.close();
            }
        }

        return true;
    }

    public SQLiteDatabase getReadableDb() {
        return this.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return this.getWritableDatabase();
    }

    /**
     * Same as the three-argument form with assureShort false, so the two ordered both-side
     * positions get their full labels.
     */
    public String getStringByKey(Context context, String key) {
        return getStringByKey(context, key, false);
    }

    /**
     * Turns a stored key into its localized label. assureShort only changes the result for the two
     * ordered both-side positions. A key with no case, such as KEY_DIAPER or KEY_BATH, returns ""
     * after logging a stack trace. A null key makes the String switch throw NullPointerException.
     */
    public String getStringByKey(Context context, String key, boolean assureShort) {
        String string = "";
        switch(key) {
            case KEY_MOTHER_MILK_BOTTLE:
                string = context.getString(R.string.mother_milk_bottle);
                break;
            case KEY_MOTHER_MILK_FEED:
                string = context.getString(R.string.mother_milk);
                break;
            case KEY_MOTHER_MILK_PUMP:
                string = context.getString(R.string.mother_milk_pump);
                break;
            case KEY_DRY_MILK:
                string = context.getString(R.string.dry_milk);
                break;
            case KEY_FOOD:
                string = context.getString(R.string.food);
                break;

            // feeding position
            case KEY_MOTHER_MILK_POSITION_NONE:
                string = context.getString(R.string.none_of_feeding_position_type);
                break;
            case KEY_MOTHER_MILK_POSITION_LEFT:
                string = context.getString(R.string.left_of_feeding_position_type);
                break;
            case KEY_MOTHER_MILK_POSITION_RIGHT:
                string = context.getString(R.string.right_of_feeding_position_type);
                break;
            case KEY_MOTHER_MILK_POSITION_BOTH:
                string = context.getString(R.string.both_of_feeding_position_type);
                break;
            case KEY_MOTHER_MILK_POSITION_BOTH_LEFT_TO_RIGHT:
                if (assureShort) {
                    string = context.getString(R.string.both_left_to_right_feeding_position_type__short);
                } else {
                    string = context.getString(R.string.both_left_to_right_feeding_position_type);
                }
                break;
            case KEY_MOTHER_MILK_POSITION_BOTH_RIGHT_TO_LEFT:
                if (assureShort) {
                    string = context.getString(R.string.both_right_to_left_feeding_position_type__short);
                } else {
                    string = context.getString(R.string.both_right_to_left_feeding_position_type);
                }
                break;


            // waste type
            case KEY_WASTE_TYPE_FECES:
                string = context.getString(R.string.feces);
                break;
            case KEY_WASTE_TYPE_URINE:
                string = context.getString(R.string.urine);
                break;
            case KEY_WASTE_TYPE_BOTH:
                string = context.getString(R.string.both_urine_and_feces);
                break;

            // sleep type
            case KEY_SLEEP_TYPE_DAY:
                string = context.getString(R.string.day_of_sleep_type);
                break;
            case KEY_SLEEP_TYPE_NIGHT:
                string = context.getString(R.string.night_of_sleep_type);
                break;

            // Keeps the empty default so callers always get a non-null string. The logged stack
            // trace shows which caller passed the key.
            default:
                Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
                Log.w(TAG, Log.getStackTraceString(new Exception()));
                break;
        }

        return string;
    }


    /**
     * Orders by millis descending with a limit of one, so the row returned is the one with the
     * largest millis. On a failed query, errorCode is -10 and millis is -1. An empty table gives
     * millis -1 with no error code.
     */
    public LastEventInfo getLastItemTime(String type) {
        long lastItemTime = -1;
        String lastItemType = "";

        LastEventInfo rv = new LastEventInfo();

        final SQLiteDatabase db = getReadableDb();
        final String[] COLUMNS = new String[] { COLUMN_MILLIS, COLUMN_TYPE };

        boolean queryFailed = false;
        // Holds the app-wide lock so this read cannot run at the same moment as the locked
        // inserts, updates and deletes.
        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;

            try {
                // With no selection, "millis DESC" plus limit "1" returns the newest event of any
                // type.
                cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, "millis DESC", "1");
            } catch (Exception e) {
                Log.e(TAG, "LastItem Exception: " + e.getMessage());
                queryFailed = true;
            } catch (StackOverflowError e) {
                Log.e(TAG, "StackOverflowError");
                queryFailed = true;
            } catch (Error e) {
                Log.e(TAG, "Error");
                queryFailed = true;
            } catch (Throwable e) {
                Log.e(TAG, "Throwable");
                queryFailed = true;
            }
            if (queryFailed) {
                Log.e(TAG, "Error while querying for getLastItemTime()!");
                rv.errorCode = -10;
                lastItemTime = -1;
                lastItemType = "";
            } else {
                // With no rows, moveToFirst is false, so the result keeps millis -1 and an empty
                // type while errorCode is left untouched.
                if (cursor.moveToFirst()) {
                    lastItemTime = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                    lastItemType = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    new StringBuilder("Type: ").append(lastItemType.toString()).append(" millis: ").
                            append(String.format("%d", lastItemTime));
                    new StringBuilder(" => ").append(EvvoLinUtils.getTimeStringFromMillis(mCtx, lastItemTime, false));
                }
                cursor.close();
            }
        }

        rv.millis = lastItemTime;
        rv.type = lastItemType;

        return rv;
    }


    /**
     * Uses the one-argument list form, which also writes the newest feed into WidgetData under
     * storeKey. Returns null only when that list is null, which happens when the query throws an
     * Exception.
     */
    public LastEventInfo getLastFeedTime(final String storeKey) {
        ArrayList<LastEventInfo> lastFeedList = getLastFeedTimeList(storeKey);
        if (lastFeedList != null && lastFeedList.size() > 0) {
            return lastFeedList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Calls the three-argument query directly, so unlike the one-argument form it never writes to
     * WidgetData.
     */
    public LastEventInfo getLastFeedTime(final String storeKey, String[] feedTypes) {
        ArrayList<LastEventInfo> lastFeedList = getLastFeedTimeList(storeKey, feedTypes, 1);
        if (lastFeedList != null && lastFeedList.size() > 0) {
            return lastFeedList.get(0);
        } else {
            return null;
        }
    }

    public ArrayList<LastEventInfo> getLastFeedTimeList(final String storeKey) {
        return getLastFeedTimeList(storeKey, 1);
    }

    /**
     * Feed types here are KEY_MOTHER_MILK_FEED, KEY_MOTHER_MILK_BOTTLE, KEY_DRY_MILK and KEY_FOOD;
     * KEY_MOTHER_MILK_PUMP is not included. The newest of these is saved to the widget store under
     * storeKey.
     */
    public ArrayList<LastEventInfo> getLastFeedTimeList(final String storeKey, int limit) {
        String[] feedTypes = new String[] { KEY_MOTHER_MILK_FEED, KEY_MOTHER_MILK_BOTTLE, KEY_DRY_MILK, KEY_FOOD };
        ArrayList<LastEventInfo> lastFeedList = getLastFeedTimeList(null, feedTypes, limit);
        if (lastFeedList != null && lastFeedList.size() > 0) {
            // An entry with an error code is not stored, so the widget keeps its last good value
            // after a failed query.
            if (!lastFeedList.get(0).hasError()) {
                WidgetData dataHandler = WidgetData.getInstance(mCtx).loadFromStore(storeKey);
                dataHandler.setLastFeedTime(lastFeedList.get(0));
                dataHandler.putToStore();
            }
        }
        return lastFeedList;
    }

    /**
     * Returns a list holding exactly one entry: the newest row of the given types, or an error or
     * empty entry. It returns null when the query throws an Exception. Only this newest row's
     * fields are copied into the entry.
     */
    public ArrayList<LastEventInfo> getLastFeedTimeList(final String storeKey, String[] feedTypes, int limit) {
        ArrayList<LastEventInfo> rv = new ArrayList<LastEventInfo>();

        LastEventInfo lastFeedInfo = new LastEventInfo();

        long lastItemTime = -1;
        long lastItemEndTime = -1;
        String lastItemType = "";
        float lastItemAmount = -1;
        String lastItemAmountUnit = KEY_VOLUME_UNIT_ML;
        int lastItemSpentTime = -1;
        int lastItemSpentTime2 = -1;
        String lastItemPosition = "";

        final SQLiteDatabase db = getReadableDb();
        final String[] COLUMNS = new String[] {
                COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SPENT_TIME, COLUMN_SPENT_TIME2, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT, COLUMN_POSITION };

        String selection = "";
        // Joins the types with OR. For example, {A, B} becomes "type='A' OR type='B'". The types
        // are placed between quotes without escaping, so they must be fixed keys and not user
        // text.
        for (int i = 0; i < feedTypes.length; i++) {
            if (i > 0) {
                selection += " OR ";
            }
            selection += COLUMN_TYPE + "=" + "'" + feedTypes[i] + "'";
        }

        boolean queryFailed = false;
        Cursor cursor = null;
        synchronized (EvvoLin.dbLock) {
            try {
                // The limit here is the literal "1", so at most one row is read whatever limit the
                // caller passed.
                cursor = db.query(TABLE_NAME, COLUMNS, selection, null, null, null, COLUMN_MILLIS + " DESC", "1");
            } catch (Exception e) {
                Log.e(TAG, "LastFeedTime Exception: " + e.getMessage());
                return null;
            } catch (StackOverflowError e) {
                Log.e(TAG, "StackOverflowError");
                queryFailed = true;
            } catch (Error e) {
                Log.e(TAG, "Error");
                queryFailed = true;
            } catch (Throwable e) {
                Log.e(TAG, "Throwable");
                queryFailed = true;
            }
            // When an Error was caught, an entry with errorCode -10, zero duration, zero amount
            // and ml as the unit is returned at once, skipping the position logic below.
            if (queryFailed) {
                Log.e(TAG, "Error while querying for getLastFeedTime()!");
                lastFeedInfo.errorCode = -10;
                lastFeedInfo.millis = -1;
                lastFeedInfo.type = "";
                lastFeedInfo.spentTime = 0;
                lastFeedInfo.amount = 0f;
                lastFeedInfo.amountUnit = KEY_VOLUME_UNIT_ML;
                lastFeedInfo.position = "";
                rv.add(lastFeedInfo);
                return rv;

            } else {
                if (cursor.moveToFirst()) {
                    lastItemTime = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                    lastItemEndTime = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                    lastItemType = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    lastItemSpentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                    lastItemSpentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));
                    lastItemAmount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
                    lastItemAmountUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
                    lastItemPosition = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));
                    new StringBuilder("Type: ").append(lastItemType).append(", millis: ").append(lastItemTime)
                            .append(", spentTime:").append(lastItemSpentTime)
                            .append(", spentTime2:").append(lastItemSpentTime2)
                            .append(", position:").append(lastItemPosition);
                    new StringBuilder(" => ").append(EvvoLinUtils.getTimeStringFromMillis(mCtx, lastItemTime, false));
                } else {
                    lastItemTime = -1;
                    lastItemEndTime = -1;
                    lastItemType = "";
                    lastItemSpentTime = -1;
                    lastItemSpentTime2 = -1;
                    lastItemAmount = -1;
                    lastItemAmountUnit = KEY_VOLUME_UNIT_ML;
                    lastItemPosition = "";
                }
                cursor.close();
            }
        }

        lastFeedInfo.millis = lastItemTime;
        // A stored end at or before the start, such as a default 0, falls back to the start. For
        // example, millis 5000 with end_millis 0 gives endMillis 5000.
        lastFeedInfo.endMillis = lastItemEndTime > lastItemTime ? lastItemEndTime : lastItemTime;
        lastFeedInfo.type = lastItemType;
        lastFeedInfo.amount = lastItemAmount;
        lastFeedInfo.amountUnit = lastItemAmountUnit;
        // The duration of a breast feed depends on which side was recorded. For example,
        // KEY_MOTHER_MILK_POSITION_BOTH_LEFT_TO_RIGHT with spent times 7 and 5 reports 12; RIGHT
        // reports only the 5.
        if (lastFeedInfo.type.equals(KEY_MOTHER_MILK_FEED)) {
            int totalSpentTime = lastItemSpentTime;
            if (KEY_MOTHER_MILK_POSITION_BOTH.equals(lastItemPosition)
                    || KEY_MOTHER_MILK_POSITION_BOTH_LEFT_TO_RIGHT.equals(lastItemPosition)
                    || KEY_MOTHER_MILK_POSITION_BOTH_RIGHT_TO_LEFT.equals(lastItemPosition)) {
                totalSpentTime = lastItemSpentTime + lastItemSpentTime2;
            } else if (KEY_MOTHER_MILK_POSITION_RIGHT.equals(lastItemPosition)) {
                totalSpentTime = lastItemSpentTime2;
            }
            lastFeedInfo.spentTime = totalSpentTime;

            lastFeedInfo.position = lastItemPosition;
        } else if (lastFeedInfo.type.equals(KEY_DRY_MILK)) {
            lastFeedInfo.spentTime = lastItemSpentTime;

            lastFeedInfo.position = "";
        } else {
            lastFeedInfo.spentTime = 0;
            lastFeedInfo.position = "";
        }
        rv.add(lastFeedInfo);
        return rv;
    }

    /**
     * Sums bottle amounts (KEY_DRY_MILK and KEY_MOTHER_MILK_BOTTLE) per day from the start of the
     * day nDays - 1 days ago through the end of today. It returns null if the database is null or
     * the query throws. Each map is keyed by EvvoLinUtils.getDateStringForKey of the row's millis.
     */
    public TotalAmounts getTotalAmountsOfDailyNursingBottle(final String storeKey, int numOfPastDays) {
        // at least one day
        int nDays = (numOfPastDays <= 0) ? 1 : numOfPastDays;
        HashMap<String, Float> dryMilkAmounts = null;
        HashMap<String, Float> pumpedBottleAmounts = null;
        HashMap<String, Float> totalAmounts = null;

        // setup SQL parameters
        long currentMillis = System.currentTimeMillis();
        // 24L makes the product long, so large day counts cannot overflow int. For example, nDays
        // 3 steps back 2 * 86,400,000 ms and then moves to the start of that day.
        long startMillis = EvvoLinUtils.getStartMillisFromDayMillis(currentMillis - (nDays - 1) * 24L * 3600 * 1000);
        final String[] COLUMNS = new String[] { COLUMN_MILLIS, COLUMN_TYPE, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT };
        final String selection = "(" + COLUMN_TYPE + "='" + KEY_DRY_MILK + "'" +
                " OR " + COLUMN_TYPE + "='" + KEY_MOTHER_MILK_BOTTLE + "')" +
                " AND " + COLUMN_MILLIS + " >= " + startMillis +
                " AND " + COLUMN_MILLIS + " <= " + EvvoLinUtils.getEndMillisFromDayMillis(currentMillis);

        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;
            try {
                final SQLiteDatabase db = getReadableDb();
                // Returning here, inside the synchronized block, still releases dbLock.
                if (db == null) {
                    return null;
                }

                cursor = db.query(TABLE_NAME, COLUMNS, selection, null, null, null, COLUMN_MILLIS + " DESC");
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return null;
            }

            String dateString = "";
            long millis = 0;
            float amount = 0f;
            String type = "";
            String amountUnit = "";

            if (cursor != null) {
                final boolean moveToFirst = cursor.moveToFirst();

                // The maps are created only when at least one row matched. With no rows,
                // TotalAmounts gets three null maps rather than empty ones.
                if (moveToFirst) {
                    totalAmounts = new HashMap<>();
                    dryMilkAmounts = new HashMap<>();
                    pumpedBottleAmounts = new HashMap<>();

                    long startTime = System.currentTimeMillis();
                    do {
                        millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                        type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                        dateString = EvvoLinUtils.getDateStringForKey(millis);
                        amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));

                        // Placeholder rows carry amount -1 from addNewEvent, so this skips them.
                        // In a do-while, continue jumps to the moveToNext condition, so the loop
                        // still advances.
                        if (amount <= 0f) {
                            continue;
                        }

                        amountUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));

                        // Converted before any sum, so totals never mix units.
                        amount = UnitUtils.convertVolumeUnitValue(amount, amountUnit);

                        if (KEY_DRY_MILK.equals(type)) {
                            if (dryMilkAmounts.containsKey(dateString)) {
                                dryMilkAmounts.put(dateString, dryMilkAmounts.get(dateString) + amount);
                            } else {
                                dryMilkAmounts.put(dateString, amount);
                            }
                        }

                        if (KEY_MOTHER_MILK_BOTTLE.equals(type)) {
                            if (pumpedBottleAmounts.containsKey(dateString)) {
                                pumpedBottleAmounts.put(dateString, pumpedBottleAmounts.get(dateString) + amount);
                            } else {
                                pumpedBottleAmounts.put(dateString, amount);
                            }
                        }

                        // The total for a day holds both types. For example, 120 dry milk plus 80
                        // bottle on one date gives 200 there, while each type map holds its own
                        // part.
                        if (totalAmounts.containsKey(dateString)) {
                            totalAmounts.put(dateString, totalAmounts.get(dateString) + amount);
                        } else {
                            totalAmounts.put(dateString, amount);
                        }

                    } while (cursor.moveToNext());
                    long endTime = System.currentTimeMillis();
                    new StringBuilder("calculation time = ").append(endTime - startTime);
                }
                cursor.close();
            }
        }

        return new TotalAmounts(dryMilkAmounts, pumpedBottleAmounts, totalAmounts);
    }

    /**
     * Reads today's bottle total through a one-day query, then saves the total, its date key, the
     * system volume unit and the update time into WidgetData under storeKey.
     */
    public float getTotalAmountOfTodayNursing(final String storeKey) {
        float totalAmount = 0f;
        long updatedMillis = 0L;
        String amountUnit = UnitUtils.getSystemVolumeUnit(mCtx);

        // today's amounts
        HashMap<String, Float> totalMap = getTotalAmountsOfDailyNursingBottle(null, 1).totalAmounts;

        // calculate current day
        String todayKey = "";
        // A null map means no bottle rows today. The widget then gets an empty date key, total 0
        // and update time 0.
        if (totalMap != null) {
            updatedMillis = System.currentTimeMillis();
            todayKey = EvvoLinUtils.getDateStringForKey(System.currentTimeMillis());
            if (totalMap.containsKey(todayKey)) {
                totalAmount = totalMap.get(todayKey);
            }
        }

        new StringBuilder("todayAmount = ").append(totalAmount).append(", updatedMillisOfBottleAmount = ").
                append(updatedMillis);

        // update widget data
        WidgetData dataHandler = WidgetData.getInstance(mCtx).loadFromStore(storeKey);
        dataHandler.setTodayKey(todayKey);
        dataHandler.setTotalAmountOfTodayNursingBottle(totalAmount);
        dataHandler.setTotalAmountUnitOfTodayNursingBottle(amountUnit);
        dataHandler.setUpdatedMillisOfTodayNursingBottle(updatedMillis);
        dataHandler.putToStore();

        return totalAmount;
    }



    /**
     * Only KEY_DIAPER rows are searched, and the result's type is the waste key stored on that row
     * rather than the event type. WidgetData is updated on success or when no row exists. An
     * Exception returns null and a caught Error returns errorCode -10; neither path updates the
     * widget.
     */
    public LastEventInfo getLastWasteTime(final String storeKey) {
        long lastItemTime = -1;
        String lastWasteType = "";

        LastEventInfo rv = new LastEventInfo();

        final SQLiteDatabase db = getReadableDb();
        final String[] COLUMNS = new String[] { COLUMN_MILLIS, COLUMN_TYPE, COLUMN_WASTE };

        boolean queryFailed = false;
        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;

            try {
                // Ordered by millis descending with limit 1, so this returns only the newest
                // diaper entry.
                cursor = db.query(TABLE_NAME, COLUMNS, COLUMN_TYPE + "='" + KEY_DIAPER + "'", null, null, null, COLUMN_MILLIS + " DESC", "1");
            } catch (Exception e) {
                Log.e(TAG, "LastWasteTime Exception: " + e.getMessage());
                return null;
            } catch (StackOverflowError e) {
                Log.e(TAG, "StackOverflowError");
                queryFailed = true;
            } catch (Error e) {
                Log.e(TAG, "Error");
                queryFailed = true;
            } catch (Throwable e) {
                Log.e(TAG, "Throwable");
                queryFailed = true;
            }
            if (queryFailed) {
                Log.e(TAG, "Error while querying for getLastWasteTime()!");
                rv.errorCode = -10;
                rv.millis = -1;
                rv.type = "";
                return rv;
            } else {
                if (cursor.moveToFirst()) {
                    lastItemTime = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                    lastWasteType = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    String lastTypePodoo = cursor.getString(cursor.getColumnIndex(COLUMN_WASTE));
                    new StringBuilder("Type: ").append(lastWasteType.toString()).append(":").append(lastTypePodoo.toString()).
                            append(" millis: ").append(String.format("%d", lastItemTime));
                    new StringBuilder(" => ").append(EvvoLinUtils.getTimeStringFromMillis(mCtx, lastItemTime, false));
                    // report the waste type instead of the item type
                    lastWasteType = lastTypePodoo;
                }
                cursor.close();
            }
        }

        rv.millis = lastItemTime;
        rv.type = lastWasteType;    // KEY_WASTE_TYPE

        WidgetData dataHandler = WidgetData.getInstance(mCtx).loadFromStore(storeKey);
        dataHandler.setLastWasteTime(rv);
        dataHandler.putToStore();

        return rv;
    }

    /**
     * Finds the newest KEY_SLEEP row and reports its sleep-type value from reserved1 as the type,
     * plus its first duration. With no row, millis and spentTime are -1. As with waste, only the
     * success and empty paths write the result to WidgetData.
     */
    public LastEventInfo getLastSleepTime(final String storeKey) {
        long lastSleepTime = -1;
        long lastSleepEndTime = -1;
        String lastSleepType = "";

        LastEventInfo rv = new LastEventInfo();

        final SQLiteDatabase db = getReadableDb();
        final String[] COLUMNS = new String[] { COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SLEEP, COLUMN_SPENT_TIME };

        boolean queryFailed = false;
        synchronized (EvvoLin.dbLock) {
            Cursor cursor = null;

            try {
                cursor = db.query(TABLE_NAME, COLUMNS, COLUMN_TYPE + "='" + KEY_SLEEP + "'", null, null, null, COLUMN_MILLIS + " DESC", "1");
            } catch (Exception e) {
                Log.e(TAG, "LastSleepTime Exception: " + e.getMessage());
                return null;
            } catch (StackOverflowError e) {
                Log.e(TAG, "StackOverflowError");
                queryFailed = true;
            } catch (Error e) {
                Log.e(TAG, "Error");
                queryFailed = true;
            } catch (Throwable e) {
                Log.e(TAG, "Throwable");
                queryFailed = true;
            }
            if (queryFailed) {
                Log.e(TAG, "Error while querying for getLastSleepTime()!");
                rv.errorCode = -10;
                rv.millis = -1;
                rv.type = "";
                rv.spentTime = 0;
                return rv;
            } else {
                int lastSpentTime = -1;

                if (cursor.moveToFirst()) {
                    lastSleepTime = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                    lastSleepEndTime = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                    String lastType = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    String lastSleepTypeVal = cursor.getString(cursor.getColumnIndex(COLUMN_SLEEP));
                    lastSpentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                    new StringBuilder("Type: ").append(lastType.toString()).append(":").append(lastSleepTypeVal.toString()).
                            append(" millis: ").append(String.format("%d", lastSleepTime)).
                            append(", spentTime:").append(lastSpentTime);
                    new StringBuilder(" => ").append(EvvoLinUtils.getTimeStringFromMillis(mCtx, lastSleepTime, false));
                    // report the sleep type instead of the item type
                    lastSleepType = lastSleepTypeVal;
                } else {
                    lastSleepTime = -1;
                    lastSleepEndTime = -1;
                    lastSleepType = "";
                    lastSpentTime = -1;
                }
                cursor.close();

                rv.spentTime = lastSpentTime;
            }
        }

        rv.millis = lastSleepTime;
        // An end not later than the start falls back to the start, the same rule as for feeds.
        rv.endMillis = lastSleepEndTime > lastSleepTime ? lastSleepEndTime : lastSleepTime;
        rv.type = lastSleepType;


        WidgetData dataHandler = WidgetData.getInstance(mCtx).loadFromStore(storeKey);
        dataHandler.setLastSleepTime(rv);
        dataHandler.putToStore();

        return rv;
    }

    public long getActionCount() {
        return mCurrentCount;
    }

    /**
     * apply() writes the preference in the background, while mCurrentCount changes at once for
     * getActionCount.
     */
    public void setActionCount(long count) {
        mCurrentCount = count;

        SharedPreferences mPreferences = mCtx.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong("current_count", mCurrentCount).apply();
    }

    /**
     * Must run before deleteEvent or deleteOldEvent can act, because those return early if
     * mDatabase is not open. It returns false only when opening the database throws; failures in
     * the drop or create are printed and ignored.
     */
    public boolean createDatabase(boolean replaceTable) {
        SharedPreferences mPreferences = mCtx.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        mCurrentCount = mPreferences.getLong("current_count", 0);

        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return false;
                }

                // Runs only on the path that just opened the handle, so the column check is not
                // repeated on every call.
                checkAndFixColumns();
            }

            // Dropping the table deletes every row. The create statement that follows leaves an
            // empty table with the current columns.
            if (replaceTable) {
                try {
                    mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
                    Log.w("EvvoLinDBHelper DB", "table removed!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                mDatabase.execSQL(DATABASE_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Reads one row by _id into a DailyRecordItem. A missing row returns the item with no data
     * set, and no id set either, so callers cannot tell a miss from the result alone.
     */
    public DailyRecordItem getEventData(long index, String type) {
        DailyRecordItem rv = new DailyRecordItem();

        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            final String whereClause = COLUMN_KEY_ID + "=" + String.valueOf(index);

            // Passing null columns returns every column, which setData below needs.
            Cursor cur = mDatabase.query(true, TABLE_NAME, null, whereClause, null, null, null, null, null);

            if (cur != null) {
                boolean moveToFirst = cur.moveToFirst();
                if (!moveToFirst) {
                    Log.w("EvvoLinDBHelper DB", "moveToFirst() returned false!");
                    cur.close();
                    return rv;
                }

                long millis = cur.getLong(cur.getColumnIndex(COLUMN_MILLIS));
                long endMillis = cur.getLong(cur.getColumnIndex(COLUMN_END_MILLIS));
                String nameType = cur.getString(cur.getColumnIndex(COLUMN_TYPE));
                int spentTime = cur.getInt(cur.getColumnIndex(COLUMN_SPENT_TIME));
                int spentTime2 = cur.getInt(cur.getColumnIndex(COLUMN_SPENT_TIME2));
                String position = cur.getString(cur.getColumnIndex(COLUMN_POSITION));
                float amount = cur.getFloat(cur.getColumnIndex(COLUMN_AMOUNT));
                String itemName = cur.getString(cur.getColumnIndex(COLUMN_ITEM_NAME));
                String waste = cur.getString(cur.getColumnIndex(COLUMN_WASTE));
                String memo = cur.getString(cur.getColumnIndex(COLUMN_MEMO));
                String sleep = cur.getString(cur.getColumnIndex(COLUMN_SLEEP));
                String volumeUnit = cur.getString(cur.getColumnIndex(COLUMN_VOLUME_UNIT));

                rv.setData(millis, endMillis, nameType, spentTime, spentTime2, position, amount, itemName, waste, memo, sleep, volumeUnit);
                rv.setId(index);

                cur.close();
            }
        }

        return rv;
    }

    /**
     * Writes a new row and returns its row id, or -1 if SQLiteDatabase.insert fails. spent_time2
     * and end_millis are not set, so they take the column default: 0 on migrated tables and NULL
     * on freshly created ones.
     */
    private long insertEvent(long millis, String timeString, String nameType, String addInfo, int spentTime,
                             String position, float amount, String itemName, String waste, String memo, String sleep, String volumeUnit) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            String secondInfo = addInfo;
            // For diapers, the caller's second info is replaced by the diaper prefix and the waste
            // label, so the list text always matches the waste column.
            switch (nameType) {
                case KEY_DIAPER:
                    secondInfo = mCtx.getString(R.string.format_string_and_space_string,
                            mCtx.getString(R.string.prefix_type_for_diaper),
                            getStringByKey(mCtx, waste));
                    break;

                default:
                    break;
            }

            String description = String.format("millis=%d", millis);
            description = String.format("time_str=%s", timeString);
            description = String.format("type=%s", nameType);
            description = String.format("second_info=%s", secondInfo);
            description = String.format("spent_Time=%d", spentTime);
            description = String.format("position=%s", position);
            description = String.format("amount=%f", amount);
            description = String.format("itemName=%s", itemName);
            description = String.format("waste=%s", waste);
            description = String.format("memo=%s", memo);
            description = String.format("sleepType=%s", sleep);
            description = String.format("volumeUnit=%s", volumeUnit);

            ContentValues values = new ContentValues();
            values.put(COLUMN_MILLIS, millis);
            values.put(COLUMN_TIME_BIND, timeString);
            values.put(COLUMN_TYPE, nameType);
            values.put(COLUMN_2ND_INFO, secondInfo);
            values.put(COLUMN_SPENT_TIME, spentTime);
            values.put(COLUMN_POSITION, position);
            values.put(COLUMN_AMOUNT, amount);
            values.put(COLUMN_ITEM_NAME, itemName);
            values.put(COLUMN_WASTE, waste);
            values.put(COLUMN_MEMO, memo);
            values.put(COLUMN_SLEEP, sleep);
            values.put(COLUMN_VOLUME_UNIT, volumeUnit);

            return mDatabase.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Overwrites every editable column of the row whose _id is newItem.getRowId(), including both
     * durations and end_millis, and returns the number of rows changed (0 if the id is gone).
     */
    public long updateEvent(DailyRecordItem newItem) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            new StringBuilder("updateEvent: amount=").append(newItem.getAmount());

            ContentValues values = new ContentValues();
            values.put(COLUMN_MILLIS, newItem.getMillis());
            values.put(COLUMN_END_MILLIS, newItem.getEndMillis());
            // time_str is rebuilt from the edited millis, so the list text follows a changed time.
            values.put(COLUMN_TIME_BIND, EvvoLinUtils.getTimeStringFromMillis(mCtx, newItem.getMillis(), false));
            values.put(COLUMN_TYPE, newItem.getType());
            values.put(COLUMN_2ND_INFO, newItem.getSecondInfo(mCtx));
            values.put(COLUMN_SPENT_TIME, newItem.getSpentTime());
            values.put(COLUMN_SPENT_TIME2, newItem.getSpentTime2());
            values.put(COLUMN_POSITION, newItem.getPosition());
            values.put(COLUMN_AMOUNT, newItem.getAmount());
            values.put(COLUMN_ITEM_NAME, newItem.getItemName());
            values.put(COLUMN_WASTE, newItem.getWaste());
            values.put(COLUMN_MEMO, newItem.getMemo());
            values.put(COLUMN_SLEEP, newItem.getSleep());
            values.put(COLUMN_VOLUME_UNIT, newItem.getVolumeUnit());

            return mDatabase.update(TABLE_NAME, values, COLUMN_KEY_ID + "=" + newItem.getRowId(), null);
        }
    }

    /**
     * Does not reopen the handle; it returns false while mDatabase is null or closed. Otherwise it
     * returns true when at least one row with this _id was deleted.
     */
    public boolean deleteEvent(long rowId, boolean checkType) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                return false;
            }

            return mDatabase.delete(TABLE_NAME, COLUMN_KEY_ID + "=" + String.valueOf(rowId), null) > 0;
        }
    }

    /**
     * Looks up the row's start time, then deletes every row at or before it, the row itself
     * included. For example, if the row's millis is 1000, rows at 900 and 1000 go and a row at
     * 1100 stays. It returns the number deleted, or -1 when the handle is not open or the row is
     * missing.
     */
    public int deleteOldEvent(long rowId) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                return -1;
            }

            final String[] COLUMNS = { COLUMN_MILLIS };

            Cursor cursor = mDatabase.query(true, TABLE_NAME, COLUMNS, COLUMN_KEY_ID + "=" + String.valueOf(rowId), null, null, null, null, null);

            if (cursor != null) {
                boolean moveToFirst = cursor.moveToFirst();
                if (!moveToFirst) {
                    Log.w("EvvoLinDBHelper DB", "moveToFirst() returned false!");
                    cursor.close();
                    return -1;
                }

                long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));

                cursor.close();

                // The delete uses millis, not _id, so rows added later with earlier start times
                // are deleted too.
                return mDatabase.delete(TABLE_NAME, COLUMN_MILLIS + "<=" + String.valueOf(millis), null);
            } else {
                Log.w("EvvoLinDBHelper DB", "Cursor error!");
                return -1;
            }
        }
    }

    /**
     * Builds a list adapter over all columns, newest first. useMemoOnly keeps rows with a
     * non-empty memo. A time range applies only when both bounds are positive and is passed as
     * bound ? arguments.
     */
    public CursorAdapter getCursorAdaptor(String where, boolean isDiaperTab, boolean isOlderMin, long startMillis, long endMillis, boolean useMemoOnly) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || mDatabase.isOpen() == false) {
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return null;
                }

                checkAndFixColumns();
            }

            String queryWhere = "";
            String[] queryWhereArgs = null;
            if (useMemoOnly) {
                // NOT_NULL is the " IS NOT NULL" suffix declared at the end of the class. Both
                // conditions are needed, because a NULL memo fails "!= ''" without matching it.
                queryWhere += COLUMN_MEMO + NOT_NULL + " AND " + COLUMN_MEMO + " != ''";
                if (startMillis > 0 && endMillis > 0) {
                    queryWhere += " AND " + COLUMN_MILLIS + " >= ?" + " AND " + COLUMN_MILLIS + " <= ?";
                    queryWhereArgs = new String[] { Long.toString(startMillis), Long.toString(endMillis) };
                }
            } else if (startMillis > 0 && endMillis > 0) {
                queryWhere = COLUMN_MILLIS + " >= ?" + " AND " + COLUMN_MILLIS + " <= ?";
                queryWhereArgs = new String[] { Long.toString(startMillis), Long.toString(endMillis) };
            } else {
                queryWhere = null;
                queryWhereArgs = null;
            }

            // The returned adapter holds this cursor open, so it stays open after the method
            // returns.
            Cursor cursor = mDatabase.query(TABLE_NAME, null, queryWhere, queryWhereArgs, null, null, "millis DESC", QUERY_LIMIT_NUM);

            String[] from = new String[] { COLUMN_TIME_BIND, COLUMN_TYPE, COLUMN_2ND_INFO, COLUMN_MEMO, COLUMN_MILLIS };
            // Each from column binds to the view id at the same index; millis is paired with the
            // type image view.
            int[] to = new int[] { R.id.tvTime, 0, R.id.tv2ndInfo, R.id.tvMemo, R.id.ivType };

            return new SimpleCursorAdapter(mCtx, R.layout.listview_daily_record_layout,
                    cursor, from, to);
        }
    }

    /**
     * Builds "(type='A' OR type='B') AND millis >= ? AND millis <= ?" from the nine flags of
     * filterActions, in a fixed order. The two placeholders appear only when both bounds are
     * positive, and callers must then supply exactly two arguments. When no flag is set, it
     * returns null even if a time range was given.
     */
    public String getSelectionStringFromFilters(long startMillis, long endMillis, PatternHelper filterActions) {
        boolean isMMChecked = filterActions.isMMChecked;
        boolean isMMBChecked = filterActions.isMMBChecked;
        boolean isMMPChecked = filterActions.isMMPChecked;
        boolean isDMChecked = filterActions.isDMChecked;
        boolean isFDChecked = filterActions.isFDChecked;
        boolean isDPChecked = filterActions.isDPChecked;
        boolean isSLChecked = filterActions.isSLChecked;
        boolean isBathChecked = filterActions.isBathChecked;
        boolean isEtcChecked = filterActions.isEtcChecked;

        int filterCount = 0;

        String timeSelection = null;

        // TIME
        if (startMillis > 0 && endMillis > 0) {
            timeSelection = COLUMN_MILLIS + " >= ? AND " + COLUMN_MILLIS + " <= ?";
        }

        // TYPE
        String[] types = new String[20];
        if (isMMChecked) { filterCount++; types[filterCount-1] = KEY_MOTHER_MILK_FEED; }
        if (isMMBChecked) { filterCount++; types[filterCount-1] = KEY_MOTHER_MILK_BOTTLE; }
        if (isMMPChecked) { filterCount++; types[filterCount-1] = KEY_MOTHER_MILK_PUMP; }
        if (isDMChecked) { filterCount++; types[filterCount-1] = KEY_DRY_MILK; }
        if (isFDChecked) { filterCount++; types[filterCount-1] = KEY_FOOD; }
        if (isDPChecked) { filterCount++; types[filterCount-1] = KEY_DIAPER; }
        if (isSLChecked) { filterCount++; types[filterCount-1] = KEY_SLEEP; }
        if (isBathChecked) { filterCount++; types[filterCount-1] = KEY_BATH; }
        if (isEtcChecked) { filterCount++; types[filterCount-1] = KEY_ETC; }

        if (filterCount > 0) {
            String selection = "(" + COLUMN_TYPE + "=" + "'" + types[0] + "'";
            for (int i = 1; i < filterCount; i++) {
                selection += " OR " + COLUMN_TYPE + "=" + "'" + types[i] + "'";
            }
            selection += ")";
            if (timeSelection != null) {
                selection += " AND " + timeSelection;
            }
            return selection;
        } else {
            // no type selected
            Log.e(TAG, "ERROR: filterCount < 1");
            return null;
        }
    }

    /**
     * Measures the time from the newest matching event to now, in milliseconds. Only the order
     * "ASC" computes anything; any other order returns interval -1. hasNext is never set to true
     * here.
     */
    public ActivityRecordDatabaseHelper.IntervalOfLastItem getIntervalOfLastItem(String where, String order, long startMillis, long endMillis, PatternHelper filterActions) {
        ActivityRecordDatabaseHelper.IntervalOfLastItem rv = new ActivityRecordDatabaseHelper.IntervalOfLastItem();
        rv.interval = -1;
        rv.hasNext = false;


        synchronized (EvvoLin.dbLock) {
            String selection = getSelectionStringFromFilters(startMillis, endMillis, filterActions);

            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            String[] selectionArgs = null;
            // Arguments are supplied only when getSelectionStringFromFilters added the two
            // placeholders. A null selection, from no flags, matches every row.
            if (selection != null && startMillis > 0 && endMillis > 0) {
                selectionArgs = new String[]{ Long.toString(startMillis), Long.toString(endMillis) };
            }

            int intervalCountType = SettingsUtil.getInstance().getWidgetFeedBaseInt();

            // Whatever the list order, the reference event is the newest one, found through
            // "millis DESC" with limit 1.
            if ("ASC".equals(order)) {
                // count intervals until now
                Cursor cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, "millis DESC", "1");

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    long itemMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
                    long itemEndMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
                    String itemType = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    int itemSpentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
                    int itemSpentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));

                    long currentTime = System.currentTimeMillis();
                    long interval;
                    // A sleep counts from its end once it has a duration and has ended. A breast
                    // or dry-milk feed does so only when the widget setting is FEED_BASE_END_TIME.
                    // Otherwise the count starts at the event's start. For example, a feed from
                    // 10:00 to 10:20 gives 40 minutes at 11:00 when counted from the end, and 60
                    // minutes when counted from the start.
                    if (KEY_SLEEP.equals(itemType)) {
                        interval = (itemSpentTime > 0 && currentTime > itemEndMillis) ? itemEndMillis : itemMillis;
                    } else if ((KEY_MOTHER_MILK_FEED.equals(itemType) || KEY_DRY_MILK.equals(itemType))
                            && intervalCountType == SettingsUtil.FEED_BASE_END_TIME
                            && itemSpentTime + itemSpentTime2 > 0
                            && currentTime > itemEndMillis) {
                        interval = itemEndMillis;
                    } else {
                        interval = itemMillis;
                    }
                    rv.interval = currentTime - interval;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return rv;
    }

    /**
     * Builds the same list adapter as above, but from the type filters. The order string is
     * appended directly after "millis ", so it should be "ASC" or "DESC".
     */
    public CursorAdapter getCursorAdaptor(String where, String order, long startMillis, long endMillis, PatternHelper filterActions) {
        synchronized (EvvoLin.dbLock) {
            String selection = getSelectionStringFromFilters(startMillis, endMillis, filterActions);

            if (mDatabase == null || mDatabase.isOpen() == false) {
                mDatabase = getWritableDb();
            }

            String[] selectionArgs = null;
            if (selection != null && startMillis > 0 && endMillis > 0) {
                selectionArgs = new String[]{ Long.toString(startMillis), Long.toString(endMillis) };
            }

            String orderBy = COLUMN_MILLIS + " " + order;

            Cursor cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy, QUERY_LIMIT_NUM);

            String[] from = new String[] { COLUMN_TIME_BIND, COLUMN_TYPE, COLUMN_2ND_INFO, COLUMN_MEMO, COLUMN_MILLIS };
            int[] to = new int[] { R.id.tvTime, 0, R.id.tv2ndInfo, R.id.tvMemo, R.id.ivType };

            return new SimpleCursorAdapter(mCtx, R.layout.listview_daily_record_layout,
                    cursor, from, to);
        }
    }

    /**
     * Inserts a placeholder event at the current time: spent time 0, amount -1 (so daily totals
     * skip it), a "not edited" position label and the system volume unit. Diapers store the waste
     * key, and sleeps store the sleep type in reserved1, with second info marked as auto or not
     * edited. It returns the new row id, or -1.
     */
    public long addNewEvent(String nameType, String str2ndInfo, boolean autoInserted) {
        long currentMillis = System.currentTimeMillis();
        String amountUnit = UnitUtils.getSystemVolumeUnit(mCtx);
        long rv = -1;

        String currentTimeText = EvvoLinUtils.getTimeStringFromMillis(mCtx, currentMillis, false);

        switch (nameType) {
            case KEY_DIAPER:
                rv = insertEvent(currentMillis,
                        currentTimeText,
                        nameType,
                        getStringByKey(mCtx, str2ndInfo) + " " + mCtx.getString(R.string._not_edited_),
                        0,
                        mCtx.getString(R.string.not_edited),
                        -1,
                        "",
                        str2ndInfo,
                        "",
                        KEY_SLEEP_TYPE_DAY,
                        amountUnit);
                break;

            case KEY_SLEEP:
                if (autoInserted) {
                    rv = insertEvent(currentMillis,
                            currentTimeText,
                            nameType,
                            getStringByKey(mCtx, str2ndInfo) + " " + mCtx.getString(R.string._auto_edited_),
                            0,
                            mCtx.getString(R.string.not_edited),
                            -1,
                            "",
                            "",
                            "",
                            str2ndInfo,
                            amountUnit);
                } else {
                    rv = insertEvent(currentMillis,
                            currentTimeText,
                            nameType,
                            getStringByKey(mCtx, str2ndInfo) + " " + mCtx.getString(R.string._not_edited_),
                            0,
                            mCtx.getString(R.string.not_edited),
                            -1,
                            "",
                            "",
                            "",
                            str2ndInfo,
                            amountUnit);
                }
                break;

            default:
                rv = insertEvent(currentMillis,
                        currentTimeText,
                        nameType,
                        mCtx.getString(R.string.press_to_edit),
                        0,
                        mCtx.getString(R.string.not_edited),
                        -1,
                        "",
                        "",
                        "",
                        KEY_SLEEP_TYPE_DAY,
                        amountUnit);
                break;
        }

        return rv;
    }

    /**
     * Builds the "item added" message. For a urine diaper it adds a hint about a long press to add
     * feces.
     */
    public String getInsertMsg(String nameType, String str2ndInfo) {
        String msg = mCtx.getString(R.string.s_item_added, getStringByKey(mCtx, nameType));

        switch (nameType) {
            case KEY_DIAPER:
                if (str2ndInfo.equals(KEY_WASTE_TYPE_URINE)) {
                    msg += "\n" + mCtx.getString(R.string.press_long_to_add_feces);
                }
                break;

            default:
                break;
        }
        return msg;
    }

    /**
     * Maps an event type to its color, falling back to colorPrimary after logging an unknown key.
     * The parameter named mCtx hides the static field, so the caller's context is the one used.
     */
    public int getColorByKey(Context mCtx, String key) {
        int bgColor = 0;
        switch(key) {
            case KEY_MOTHER_MILK_BOTTLE:
                bgColor = ContextCompat.getColor(mCtx, R.color.pumped);
                break;
            case KEY_MOTHER_MILK_FEED:
                bgColor = ContextCompat.getColor(mCtx, R.color.breast_feeding);
                break;
            case KEY_MOTHER_MILK_PUMP:
                bgColor = ContextCompat.getColor(mCtx, R.color.pumping);
                break;
            case KEY_DRY_MILK:
                bgColor = ContextCompat.getColor(mCtx, R.color.dry_milk);
                break;
            case KEY_FOOD:
                bgColor = ContextCompat.getColor(mCtx, R.color.weaning);
                break;
            case KEY_DIAPER:
                bgColor = ContextCompat.getColor(mCtx, R.color.diaper);
                break;
            case KEY_SLEEP:
                bgColor = ContextCompat.getColor(mCtx, R.color.sleep);
                break;
            case KEY_BATH:
                bgColor = ContextCompat.getColor(mCtx, R.color.bath);
                break;
            case KEY_ETC:
                bgColor = ContextCompat.getColor(mCtx, R.color.etc);
                break;
            default:
                Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
                Log.w(TAG, Log.getStackTraceString(new Exception("unknown type: " + key)));
                bgColor = ContextCompat.getColor(mCtx, R.color.colorPrimary);
                break;
        }
        return bgColor;
    }

    public String getDbName() {
        return DATABASE_NAME;
    }

    public DailyRecordItem getEventDataByActivityId(String activityId) {
        return null;
    }

    public DailyRecordItem getEventDataFromPatternData(long index, String type) {
        return null;
    }

    public String getPatternModeTableName() {
        return null;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public long updateEventToPatternData(DailyRecordItem newItem) {
        return -1;
    }

    /**
     * Used by the memo-only filter; it begins with a space so it can follow a column name
     * directly.
     */
    private static final String NOT_NULL = " IS NOT NULL";

}
