/*
 * Stores growth diary records in two SQLite tables with the same columns: the main diary table and
 * a pattern-mode table. Each record holds measurements with units and display text, a date as text
 * and epoch millis, image fields, sharing fields, and deleted and dirty flags. One process-wide
 * instance keeps a lazily opened database in mDatabase. Most methods lock EvvoLin.dbLock, reopen
 * the database if it is closed, and accept a table name so one body serves both tables. Rows
 * become DiaryRecordItem objects through getDiaryRecordItem and are written by insertEvent,
 * updateEvent and bulkInsert. Dirty-flag queries and deletes for the current baby, list adapters
 * filtered by baby oid, and a one-time import from the older growth database complete the class.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.data.DiaryRecordItem;

/**
 * SQLiteOpenHelper creates diary_record.db the first time a readable or writable database is
 * requested, and it runs onCreate only at that moment. Later opens reuse the existing file at
 * DB_VERSION.
 */
public class DiaryDatabaseHelper extends SQLiteOpenHelper {
    public static final String TAG = "DiaryDatabaseHelper";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. onUpgrade only logs,
     * and the create statements use IF NOT EXISTS, so existing tables keep their current columns.
     */
    public static final int DB_VERSION = 1;
    public static final String DATABASE_NAME = "diary_record.db";
    /**
     * Both table names go through getSqlForCreateDatabase, so every method that takes a table
     * argument works on either table.
     */
    public static final String TABLE_NAME = "diary_table";
    public static final String PATTERN_MODE_TABLE_NAME = "pattern_mode_diary_table";

    /**
     * The name _id matters because CursorAdapter, and so the SimpleCursorAdapter built in
     * getCursorAdapter, requires a column with exactly that name in its cursor.
     */
    public static final String COLUMN_KEY_ID = "_id";

    /**
     * The SQL type is integer but float values are stored here. Under SQLite's INTEGER affinity,
     * 65.5 stays REAL and 70.0 is stored as the integer 70, which getFloat reads back as 70.0.
     */
    public static final String COLUMN_HEIGHT = "height"; // float
    public static final String COLUMN_WEIGHT = "weight"; // float
    public static final String COLUMN_HEAD = "head"; // float
    /**
     * The _str columns hold display text that DiaryRecordItem builds with the context. The list
     * adapters show these columns, and getDiaryRecordItem never reads them back.
     */
    public static final String COLUMN_HEIGHT_BIND = "height_str"; // String
    public static final String COLUMN_HEAD_BIND = "head_str"; // String
    public static final String COLUMN_WEIGHT_BIND = "weight_str"; // String
    public static final String COLUMN_GROWTH = "growth"; // String
    public static final String COLUMN_HEIGHT_UNIT = "height_unit"; // string
    public static final String COLUMN_WEIGHT_UNIT = "weight_unit"; // string
    public static final String COLUMN_HEAD_SIZE_UNIT = "head_size_unit"; // string

    /**
     * bulkInsert falls back to these units when an item's unit is empty: cm for height and head
     * size, kg for weight.
     */
    public static final String KEY_LENGTH_UNIT_INCH = "in";
    public static final String KEY_LENGTH_UNIT_CM = "cm";
    public static final String KEY_WEIGHT_UNIT_LB = "lb";
    public static final String KEY_WEIGHT_UNIT_KG = "kg";

    public static final String COLUMN_BABY_OID = "baby_oid"; // String
    public static final String COLUMN_DIARY_ID = "diary_id"; // string
    public static final String COLUMN_DATE = "date"; // string
    /**
     * Epoch milliseconds used by the period filters and the DESC ordering. The import path fills
     * the separate date text column with an ISO 8601 string.
     */
    public static final String COLUMN_DATE_MILLIS = "date_millis"; // int64
    public static final String COLUMN_SHARED_SCOPE = "shared_scope"; // string
    public static final String COLUMN_IMAGE_ID = "image_id"; // string
    public static final String COLUMN_IMAGE_NUM = "image_num"; // int32
    public static final String COLUMN_IMAGES = "images"; // string
    public static final String COLUMN_SHARE_TYPE = "share_type"; // string
    /**
     * The schema defaults deleted to 0 and dirty to 1. The list adapters show only rows with
     * deleted = 0. getCursorOfDirtyItems selects rows with dirty = 1, and deleteSyncedItems
     * removes the rest.
     */
    public static final String COLUMN_DELETED = "deleted"; // boolean
    public static final String COLUMN_DIRTY = "dirty"; // boolean
    public static final String COLUMN_UPDATED_AT = "updated_at"; // int64

    /**
     * Written to image_num for rows whose image came from the legacy database. For those rows,
     * image_id holds the exported file name.
     */
    public static final int IMAGE_NUM_FOR_CONVERTED_DIARY = -100;

    /**
     * Static, and set by the constructor to the application context. It is used for display
     * strings, shared preferences and adapter layouts.
     */
    private static Context mCtx = null;

    private static DiaryDatabaseHelper sInstance = null;

    /**
     * Shared handle for most methods. It is opened lazily under EvvoLin.dbLock and reopened
     * whenever it is found null or closed. touch and bulkInsert work through their own local
     * references instead.
     */
    private SQLiteDatabase mDatabase = null;

    /**
     * Kept only in memory, so it starts at 0 in every process.
     */
    private long mCurrentCount = 0;

    /**
     * Synchronized so two threads cannot both see null and build two helpers. Storing the
     * application context keeps the static mCtx from holding on to a shorter-lived context.
     */
    synchronized public static DiaryDatabaseHelper getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new DiaryDatabaseHelper(ctx.getApplicationContext());
        }

        return sInstance;
    }

    private DiaryDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        mCtx = context;
        Log.w(TAG, "DiaryDBOpenHelper: db="+DATABASE_NAME+", version="+DB_VERSION);
    }

    /**
     * Creates both tables the first time SQLiteOpenHelper makes the database file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }

    public void checkAndFixColumns() {
        return;
    }

    /**
     * Only logs, so tables and rows are left exactly as they are when the version changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "onUpgrade: db="+db.getPath()+", oldVersion="+oldVersion+", newVersion="+newVersion);
        return;
    }

    /**
     * Opens the database, makes sure both tables exist, and then closes it. Returns false after
     * logging if opening or creating throws. SQLiteOpenHelper returns one cached database while it
     * stays open, so this close also closes the object mDatabase may hold. The isOpen checks in
     * the other methods detect that and reopen it.
     */
    public boolean touch() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            createDatabase(db);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return true;
    }

    public long getActionCount() {
        return mCurrentCount;
    }

    /**
     * The count is written to the "evvolin_growth_pref" preferences under "current_count".
     * getActionCount only returns the in-memory field, which starts at 0 in each process.
     */
    public void setActionCount(long count) {
        // apply queues the preference write in the background, so this returns before the value
        // reaches disk.
        mCurrentCount = count;
        mCtx.getSharedPreferences("evvolin_growth_pref", Context.MODE_PRIVATE).edit()
                .putLong("current_count", mCurrentCount).apply();
    }

    public SQLiteDatabase getReadableDb() {
        return getReadableDatabase();
    }

    /**
     * Every lazy open in this class goes through this call. SQLiteOpenHelper hands back its cached
     * database while that database is still open.
     */
    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    public String getDbName() {
        return DATABASE_NAME;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Both statements use IF NOT EXISTS, so running this on an existing database leaves its tables
     * and rows untouched.
     */
    private void createDatabase(SQLiteDatabase db) {
        db.execSQL(getSqlForCreateDatabase(getTableName()));
        db.execSQL(getSqlForCreateDatabase(PATTERN_MODE_TABLE_NAME));
    }

    /**
     * Opens mDatabase if needed and, with dropFirst, drops both tables, which loses every diary
     * and pattern row. It then runs the create statements. Returns false only when the database
     * cannot be opened. An error while creating is logged.
     */
    public boolean createDatabase(boolean dropFirst) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = DiaryDatabaseHelper.this.getWritableDb();
                } catch (Exception e) {
                    return false;
                }
                checkAndFixColumns();
            }

            if (dropFirst == true) {
                dropTable();
            }
            try {
                createDatabase(mDatabase);
            } catch (Exception e) {
                Log.w(TAG, Log.getStackTraceString(e));
            }
            return true;
        }
    }

    /**
     * Takes no lock itself; inside this class it is called only while EvvoLin.dbLock is held.
     * DROP TABLE has no IF EXISTS. If the diary table is missing, the first statement throws, so
     * the pattern table is left as it was, nothing is recreated, and false is returned.
     */
    public boolean dropTable() {
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = getWritableDb();
        }
        try {
            mDatabase.execSQL("DROP TABLE " + getTableName() + ";");
            mDatabase.execSQL("DROP TABLE " + PATTERN_MODE_TABLE_NAME + ";");
            createDatabase(mDatabase);
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * Empties only the pattern table by dropping and recreating it. The diary create statement
     * also runs, but it does nothing while that table exists. If the pattern table is missing,
     * DROP throws, nothing is recreated, and false is returned.
     */
    public boolean clearTableForPatterModeCache() {
        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                try {
                    mDatabase = DiaryDatabaseHelper.this.getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return false;
                }
                checkAndFixColumns();
            }

            try {
                mDatabase.execSQL("DROP TABLE " + PATTERN_MODE_TABLE_NAME + ";");
                createDatabase(mDatabase);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return false;
            }
        }

        return true;
    }

    /**
     * This column order is the order bulkInsert reads back from the table and binds against.
     * Adding, removing or moving a column here needs the same change in bulkInsert's bind
     * sequence.
     */
    private String getSqlForCreateDatabase(String tableName) {
        String sql = "CREATE TABLE if not exists " + tableName + " ("
                + COLUMN_KEY_ID + " integer primary key, "
                + COLUMN_HEIGHT + " integer, " + COLUMN_HEIGHT_BIND + " text, " + COLUMN_HEIGHT_UNIT + " text, "
                + COLUMN_WEIGHT + " integer, " + COLUMN_WEIGHT_BIND + " text, " + COLUMN_WEIGHT_UNIT + " text, "
                + COLUMN_HEAD + " integer, " + COLUMN_HEAD_BIND + " text, " + COLUMN_HEAD_SIZE_UNIT + " text, "
                + COLUMN_GROWTH + " text, "
                + COLUMN_DIARY_ID + " text,"
                + COLUMN_BABY_OID + " text,"
                + COLUMN_DATE + " text,"
                + COLUMN_DATE_MILLIS + " integer,"
                + COLUMN_IMAGE_ID + " text,"
                + COLUMN_IMAGE_NUM + " integer,"
                + COLUMN_IMAGES + " text,"
                + COLUMN_SHARED_SCOPE + " text,"
                + COLUMN_SHARE_TYPE + " text,"
                + COLUMN_UPDATED_AT + " integer,"
                + COLUMN_DELETED + " integer default 0,"
                + COLUMN_DIRTY + " integer default 1"
                + ");";
        return sql;
    }

    /**
     * Looks the row up by _id in the main diary table. See the three-argument form for how a match
     * is decided.
     */
    public DiaryRecordItem getEventData(String oid, long rowId) {
        return getEventData(oid, getTableName(), rowId);
    }

    public DiaryRecordItem getEventDataFromPatternData(String oid, long rowId) {
        return getEventData(oid, PATTERN_MODE_TABLE_NAME, rowId);
    }

    /**
     * Returns the row with this _id only if its baby_oid equals oid. A missing row, a row for
     * another baby, or a null cursor all give a new DiaryRecordItem with no data set, never null.
     * Because _id is the primary key, the query returns at most one row.
     */
    public DiaryRecordItem getEventData(String oid, String table, long rowId) {
        DiaryRecordItem item = new DiaryRecordItem();

        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                mDatabase = getWritableDb();
            }

            // BabyOid must be checked in order of security
            if (oid == null) {
                // A null oid becomes a timestamped placeholder that no stored baby_oid equals, so
                // the lookup finds nothing instead of failing on oid.equals.
                oid = "no id - " + System.currentTimeMillis();
            }
            String args[] = new String[1];
            args[0] = Long.toString(rowId);
            Cursor cursor = mDatabase.query(true, table, null, COLUMN_KEY_ID + " = ?", args, null, null, null, null);
            if(cursor != null){
                if (!cursor.moveToFirst()) {
                    Log.w(TAG + " DB", "moveToFirst() returned false!");
                    cursor.close();
                    return item;
                }
                // A null stored baby_oid never equals oid, so such a row is treated the same as a
                // row for another baby.
                String readOid = cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID));
                if (!oid.equals(readOid)) {
                    Log.w(TAG + " DB", "rowId found but different baby id!");
                    cursor.close();
                    return item;
                }

                item = getDiaryRecordItem(cursor);

                cursor.close();
            } else {
                Log.e(TAG, "Cursor error!");
            }
        }

        return item;
    }

    public DiaryRecordItem getEventData(String oid, String diaryId) {
        return getEventData(oid, getTableName(), diaryId);
    }

    public DiaryRecordItem getEventDataFromPatternData(String oid, String diaryId) {
        return getEventData(oid, PATTERN_MODE_TABLE_NAME, diaryId);
    }

    /**
     * Matches on baby_oid and diary_id together. If several rows share that pair, the first row
     * the cursor returns is used. A null diaryId returns the empty item before any query runs.
     */
    public DiaryRecordItem getEventData(String oid, String table, String diaryId) {
        DiaryRecordItem item = new DiaryRecordItem();

        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                mDatabase = getWritableDb();
            }

            if (oid == null) {
                oid = "no id - " + System.currentTimeMillis();
            }

            if (diaryId == null) {
                Log.w(TAG + " DB", "diaryId is null!!");
                return item;
            }
            String args[] = new String[2];
            args[0] = oid;
            args[1] = diaryId;
            Cursor cursor = mDatabase.query(true, table, null, COLUMN_BABY_OID + " = ? AND " + COLUMN_DIARY_ID + " =?", args, null, null, null, null);
            if(cursor != null){
                if (!cursor.moveToFirst()) {
                    Log.w(TAG + " DB", "moveToFirst() returned false!");
                    cursor.close();
                    return item;
                }

                item = getDiaryRecordItem(cursor);

                cursor.close();
            } else {
                Log.e(TAG, "Cursor error!");
            }
        }

        return item;
    }

    /**
     * Reads each column by name, so the cursor must include all of these columns, as the
     * null-projection queries in this class do. A missing column gives index -1, and the getter
     * then throws. setData receives -1 and the settings' birth base day; the other fields are set
     * one by one afterwards.
     */
    public DiaryRecordItem getDiaryRecordItem(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        DiaryRecordItem item = new DiaryRecordItem();

        long rowId = cursor.getLong(cursor.getColumnIndex(COLUMN_KEY_ID));
        float height = cursor.getFloat(cursor.getColumnIndex(COLUMN_HEIGHT));
        float weight = cursor.getFloat(cursor.getColumnIndex(COLUMN_WEIGHT));
        float head = cursor.getFloat(cursor.getColumnIndex(COLUMN_HEAD));
        String growth = cursor.getString(cursor.getColumnIndex(COLUMN_GROWTH));
        String heightUnit = cursor.getString(cursor.getColumnIndex(COLUMN_HEIGHT_UNIT));
        String weightUnit = cursor.getString(cursor.getColumnIndex(COLUMN_WEIGHT_UNIT));
        String headSizeUnit = cursor.getString(cursor.getColumnIndex(COLUMN_HEAD_SIZE_UNIT));
        String babyOid = cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID));
        String diaryId = cursor.getString(cursor.getColumnIndex(COLUMN_DIARY_ID));
        String date = cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
        long dateMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_MILLIS));
        String sharedScope = cursor.getString(cursor.getColumnIndex(COLUMN_SHARED_SCOPE));
        String imageId = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_ID));
        int imageNum = cursor.getInt(cursor.getColumnIndex(COLUMN_IMAGE_NUM));
        String images = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGES));
        String shareType = cursor.getString(cursor.getColumnIndex(COLUMN_SHARE_TYPE));
        long updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        int dirty = cursor.getInt(cursor.getColumnIndex(COLUMN_DIRTY));

        item.setData(-1,
                SettingsUtil.getInstance().getBirthBaseDayInt(),
                height, weight, head, growth, heightUnit, weightUnit, headSizeUnit, null);
        item.setId(rowId);
        item.setDiaryId(diaryId);
        item.setBabyOid(babyOid);
        item.setDate(date);
        item.setDateMillis(dateMillis);
        item.setSharedScope(sharedScope);
        item.setImageId(imageId);
        item.setImageNum(imageNum);
        item.setImages(images);
        item.setShareType(shareType);
        item.setUpdatedAt(updatedAt);
        item.setDirty(dirty);

        return item;
    }

    /**
     * Writes to the main diary table with deleted 0 and dirty 0, whatever dirty value the item
     * holds. The item's row id is not written, so SQLite assigns _id. Returns that new _id, or -1
     * when SQLiteDatabase.insert fails.
     */
    public long insertEvent(DiaryRecordItem item) {
        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                mDatabase = getWritableDb();
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_HEIGHT, item.getHeight());
            values.put(COLUMN_HEIGHT_BIND, item.getStringHeight(mCtx));
            values.put(COLUMN_WEIGHT, item.getWeight());
            values.put(COLUMN_WEIGHT_BIND, item.getStringWeight(mCtx));
            values.put(COLUMN_HEAD, item.getHead());
            values.put(COLUMN_HEAD_BIND, item.getStringHead(mCtx));
            values.put(COLUMN_GROWTH, item.getGrowth());
            values.put(COLUMN_HEIGHT_UNIT, item.getHeightUnit());
            values.put(COLUMN_WEIGHT_UNIT, item.getWeightUnit());
            values.put(COLUMN_HEAD_SIZE_UNIT, item.getHeadSizeUnit());
            values.put(COLUMN_DIARY_ID, item.getDiaryId());
            values.put(COLUMN_BABY_OID, item.getBabyOid());
            values.put(COLUMN_DATE, item.getDate());
            values.put(COLUMN_DATE_MILLIS, item.getDateMillis());
            values.put(COLUMN_SHARED_SCOPE, item.getSharedScope());
            values.put(COLUMN_IMAGE_ID, item.getImageId());
            values.put(COLUMN_IMAGE_NUM, item.getImageNum());
            values.put(COLUMN_IMAGES, item.getImages());
            values.put(COLUMN_SHARE_TYPE, item.getShareType());
            values.put(COLUMN_DELETED, 0);
            values.put(COLUMN_DIRTY, 0);
            values.put(COLUMN_UPDATED_AT, item.getUpdatedAt());

            return mDatabase.insert(getTableName(), null, values);
        }
    }

    public long updateEvent(DiaryRecordItem item) {
        return updateEvent(getTableName(), item);
    }

    public long updateEventToPatternData(DiaryRecordItem item) {
        return updateEvent(PATTERN_MODE_TABLE_NAME, item);
    }

    /**
     * Overwrites the data columns of the row whose _id equals item.getRowId() in the given table.
     * diary_id is not in the values and keeps its stored value. dirty comes from the item, and
     * deleted is reset to 0. Returns the number of rows changed, which is 0 when no row has that
     * id.
     */
    public long updateEvent(String table, DiaryRecordItem item) {
        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                mDatabase = getWritableDb();
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_HEIGHT, item.getHeight());
            values.put(COLUMN_HEIGHT_BIND, item.getStringHeight(mCtx));
            values.put(COLUMN_WEIGHT, item.getWeight());
            values.put(COLUMN_WEIGHT_BIND, item.getStringWeight(mCtx));
            values.put(COLUMN_HEAD, item.getHead());
            values.put(COLUMN_HEAD_BIND, item.getStringHead(mCtx));
            values.put(COLUMN_GROWTH, item.getGrowth());
            values.put(COLUMN_HEIGHT_UNIT, item.getHeightUnit());
            values.put(COLUMN_WEIGHT_UNIT, item.getWeightUnit());
            values.put(COLUMN_HEAD_SIZE_UNIT, item.getHeadSizeUnit());
            values.put(COLUMN_BABY_OID, item.getBabyOid());
            values.put(COLUMN_DATE, item.getDate());
            values.put(COLUMN_DATE_MILLIS, item.getDateMillis());
            values.put(COLUMN_SHARED_SCOPE, item.getSharedScope());
            values.put(COLUMN_IMAGE_ID, item.getImageId());
            values.put(COLUMN_IMAGE_NUM, item.getImageNum());
            values.put(COLUMN_IMAGES, item.getImages());
            values.put(COLUMN_SHARE_TYPE, item.getShareType());
            values.put(COLUMN_DELETED, 0);
            values.put(COLUMN_DIRTY, item.getDirty());
            values.put(COLUMN_UPDATED_AT, item.getUpdatedAt());

            String args[]= new String[1];
            args[0] = Long.toString(item.getRowId());
            return mDatabase.update(table, values, COLUMN_KEY_ID + " = ?", args);
        }
    }

    /**
     * Delete data of the row ID
     *
     * @param id row ID of the data to delete
     * @return true: success / false: error
     */
    public boolean deleteEvent(long id) {
        return deleteEvent(getTableName(), id);
    }

    public boolean deleteEventToPatternData(long id) {
        return deleteEvent(PATTERN_MODE_TABLE_NAME, id);
    }

    /**
     * Removes the row with this _id from the table rather than marking it deleted. Returns true
     * when at least one row went. Unlike the other methods it does not open the database: it
     * returns false when mDatabase was never opened or has been closed.
     */
    public boolean deleteEvent(String table, long id) {
        boolean isSuccess;

        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                Log.w(TAG, "db is not available!");
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_DELETED, 1);
            values.put(COLUMN_UPDATED_AT, System.currentTimeMillis());
            values.put(COLUMN_DIRTY, 1);

            String args[] = new String[1];
            args[0] = Long.toString(id);
            int retInt = mDatabase.delete(table, COLUMN_KEY_ID + " = ?", args);
            if (retInt > 0) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    public int deleteOldEvent(long oldestTime) {
        int deleteCount = -1;
        synchronized (EvvoLin.dbLock) {
        }
        return deleteCount;
    }

    /**
     * Deletes this baby's pattern rows whose date_millis lies in the closed range. With start 1000
     * and end 2000, rows at 1000, 1500 and 2000 are removed. Returns the number deleted, or -1 if
     * the database cannot be opened.
     */
    public int deletePatternModeCacheByPeriod(String oid, long startMilli, long endMilli) {
        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return -1;
                }
            }
            if (oid == null) {
                oid = "no id - " + System.currentTimeMillis();
            }

            String args[] = new String[3];
            args[0] = oid;
            args[1] = Long.toString(startMilli);
            args[2] = Long.toString(endMilli);
            return mDatabase.delete(PATTERN_MODE_TABLE_NAME, COLUMN_BABY_OID + " = ? AND " + COLUMN_DATE_MILLIS + " >= ? AND " + COLUMN_DATE_MILLIS + " <= ?", args);
        }
    }

    /**
     * Builds the main list for one baby: diary rows with deleted = 0, newest date_millis first.
     * The cursor stays open inside the returned adapter after this method exits. Returns null only
     * when the database cannot be opened.
     */
    public CursorAdapter getCursorAdapter(String oid) {
        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    return null;
                }
                checkAndFixColumns();
            }

            if (oid == null) {
                oid = "no id - " + System.currentTimeMillis();
            }

            String args[] = new String[1];
            args[0] = oid;
            Cursor cursor = mDatabase.query(getTableName(),
                    null, COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0", args, null, null, COLUMN_DATE_MILLIS + " DESC");
            // height_str is bound to two views, lyGrowth and lyHeight, and the numeric head column
            // fills tvDateFromDays. The from and to arrays pair by position, so both must keep the
            // same length and order.
            return new SimpleCursorAdapter(mCtx, R.layout.list_item_growth, cursor,
                    new String[] { COLUMN_DATE, COLUMN_HEIGHT_BIND, COLUMN_HEIGHT_BIND,
                            COLUMN_WEIGHT_BIND, COLUMN_HEAD_BIND, COLUMN_GROWTH, COLUMN_SHARED_SCOPE, COLUMN_HEAD, COLUMN_IMAGE_ID },
                    new int[] { R.id.tvDays, R.id.lyGrowth, R.id.lyHeight, R.id.lyWeight,
                            R.id.lyHead, R.id.tvGrowth, R.id.tvShared, R.id.tvDateFromDays, R.id.ivPicture });
        }
    }

    /**
     * A bound of 0 or below counts as absent. Both bounds positive selects start <= date_millis <=
     * end. Only start positive uses >= start, only end positive uses <= end, and neither selects
     * all of the baby's non-deleted pattern rows. For example, start 0 and end 5000 keeps only
     * rows at or before 5000.
     */
    public CursorAdapter getCursorAdapterFromPatternData(String oid, long startMillis, long endMillis) {
        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    return null;
                }
                checkAndFixColumns();
            }

            if (oid == null) {
                oid = "no id - " + System.currentTimeMillis();
            }

            Cursor cursor;
            String sql;
            String args[];
            if (startMillis <= 0 || endMillis <= 0) {
                if (startMillis > 0) {
                    sql = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_DATE_MILLIS + " >= ?";
                    args = new String[2];
                    args[0] = oid;
                    args[1] = Long.toString(startMillis);
                } else {
                    if (endMillis > 0) {
                        sql = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_DATE_MILLIS + " <= ?";
                        args = new String[2];
                        args[0] = oid;
                        args[1] = Long.toString(endMillis);
                    } else {
                        sql = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0";
                        args = new String[1];
                        args[0] = oid;
                    }
                }
            } else {
                sql = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_DATE_MILLIS + " >= ? AND " + COLUMN_DATE_MILLIS + " <= ?";
                args = new String[3];
                args[0] = oid;
                args[1] = Long.toString(startMillis);
                args[2] = Long.toString(endMillis);
            }

            cursor = mDatabase.query(PATTERN_MODE_TABLE_NAME, null, sql, args, null, null, COLUMN_DATE_MILLIS + " DESC");
            return new SimpleCursorAdapter(mCtx, R.layout.list_item_growth, cursor,
                    new String[] { COLUMN_DATE, COLUMN_HEIGHT_BIND, COLUMN_HEIGHT_BIND,
                            COLUMN_WEIGHT_BIND, COLUMN_HEAD_BIND, COLUMN_GROWTH, COLUMN_SHARED_SCOPE, COLUMN_HEAD, COLUMN_IMAGE_ID },
                    new int[] { R.id.tvDays, R.id.lyGrowth, R.id.lyHeight, R.id.lyWeight,
                            R.id.lyHead, R.id.tvGrowth, R.id.tvShared, R.id.tvDateFromDays, R.id.ivPicture });
        }
    }

    /**
     * A start of 0 leaves only the upper bound, or no bound at all when endMillis is 0 or below.
     */
    public CursorAdapter getCursorAdapterFromPatternData(String oid, long endMillis) {
        return getCursorAdapterFromPatternData(oid, 0, endMillis);
    }

    /**
     * Turns a 1-based age day into a date: day 1 is the birthday itself, and day 10 is nine days
     * later. Returns an empty string when the birthday is unknown or ageDay is 0 or below. The
     * clone keeps the Calendar that BackendUtil returned from being shifted.
     */
    private String getDateIso8601StringByAgeDay(int ageDay) {
        Calendar calBirth = BackendUtil.getBirthdayCalendar();
        String date = "";
        if (calBirth != null && ageDay > 0) {
            Calendar cal = (Calendar)calBirth.clone();
            cal.add(Calendar.DAY_OF_MONTH, ageDay - 1);
            date = BackendUtil.getISO8601StringFromDate(cal.getTimeInMillis());
        }
        return date;
    }

    /**
     * Copies every row of the older growth database into the main diary table under the current
     * baby. It needs the birthday to turn age days into dates, and it returns false before
     * touching any table when the birthday is unknown. Otherwise it converts each legacy row,
     * exports image blobs to files, and inserts all items in one bulkInsert batch. It returns true
     * once that batch has run.
     */
    public boolean importLegacyDatabase() {
        synchronized (EvvoLin.dbLock) {
            GrowthDBOpenHelper legacy = GrowthDBOpenHelper.getInstance(mCtx);
            SQLiteDatabase legacyDatabase = legacy.getReadableDatabase();
            if (legacyDatabase != null) {
                Calendar calBirthday = BackendUtil.getBirthdayCalendar();
                int birthBaseDayInt = SettingsUtil.getInstance().getBirthBaseDayInt();
                if (calBirthday == null) {
                    Log.e(TAG, "cannot get BirthdayCalendar from SettingsUtil");
                    return false;
                }

                // Drops and recreates both tables first, so running the import twice does not
                // duplicate rows. Anything already stored in either table is lost.
                dropTable();

                String currentBabyOid = BabyListManager.getInstance().getCurrentBabyId();
                Cursor cursor = legacyDatabase.rawQuery("SELECT * FROM " + legacy.getTableName(), null);
                legacyDatabase.beginTransaction();
                ArrayList<DiaryRecordItem> diaryList = new ArrayList<DiaryRecordItem>();
                while (cursor.moveToNext()) {
                    DiaryRecordItem item = new DiaryRecordItem();
                    long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    int ageDay = cursor.getInt(cursor.getColumnIndex("days"));
                    float height = cursor.getFloat(cursor.getColumnIndex("height"));
                    float weight = cursor.getFloat(cursor.getColumnIndex("weight"));
                    // In the legacy table the head measurement is stored in a column named num1.
                    float head = cursor.getFloat(cursor.getColumnIndex("num1"));
                    String growth = cursor.getString(cursor.getColumnIndex("growth"));
                    String heightUnit = cursor.getString(cursor.getColumnIndex("height_unit"));
                    String weightUnit = cursor.getString(cursor.getColumnIndex("weight_unit"));
                    String headSizeUnit = cursor.getString(cursor.getColumnIndex("head_size_unit"));
                    byte image[] = cursor.getBlob(cursor.getColumnIndex("image"));

                    item.setData(ageDay,
                            birthBaseDayInt,
                            height, weight, head, growth, heightUnit, weightUnit, headSizeUnit, null
                    );
                    // The legacy row id is kept in the item, but bulkInsert does not bind _id, so
                    // imported rows get new ids.
                    item.setId(rowId);
                    // An empty diary id and dirty 1 put the row into getCursorOfDirtyItems'
                    // results and keep deleteSyncedItems from removing it.
                    item.setDiaryId("");
                    item.setBabyOid(currentBabyOid);
                    item.setDate(getDateIso8601StringByAgeDay(ageDay));
                    // date_millis is set only when the ISO string parses. For an empty date string
                    // it keeps whatever the new item already held.
                    Date tempDate = BackendUtil.getDateFromISO8601String(item.getDate());
                    if (tempDate != null) {
                        item.setDateMillis(tempDate.getTime());
                    }
                    item.setSharedScope("family");
                    item.setShareType("B");
                    item.setUpdatedAt(System.currentTimeMillis());
                    item.setDirty(1L);

                    // Rows with an image get the exported file name in image_id and
                    // IMAGE_NUM_FOR_CONVERTED_DIARY in image_num. Rows without an image keep the
                    // item's defaults for both.
                    if (image != null) {
                        String fileName = GrowthDBOpenHelper.getFilenameForImageExport(ageDay, rowId);
                        GrowthDBOpenHelper.exportImageFile(image, fileName);
                        item.setImageId(fileName);
                        item.setImageNum(IMAGE_NUM_FOR_CONVERTED_DIARY);
                    }
                    item.setImages(null);

                    diaryList.add(item);
                }
                legacyDatabase.endTransaction();
                cursor.close();

                bulkInsert(diaryList);

                return true;
            } else {
                Log.e(TAG, "legacyDatabase is null");
            }
        }
        return false;
    }

    public void bulkInsert(ArrayList<DiaryRecordItem> items) {
        bulkInsert(getTableName(), items);
    }

    public void bulkInsertToPatternData(ArrayList<DiaryRecordItem> items) {
        bulkInsert(PATTERN_MODE_TABLE_NAME, items);
    }

    /**
     * Inserts all items in one transaction using a single precompiled statement. Takes no lock of
     * its own, and returns true at once for a null or empty list.
     */
    public boolean bulkInsert(String table, ArrayList<DiaryRecordItem> items) {
        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;

        if (items == null) {
            return true;
        }
        if (items.size() <= 0) {
            return true;
        }
        try {
            if(db == null || !db.isOpen()){
                db = getWritableDb();
            }

            // This query is used only for its column names. getColumnNames works even when the
            // table has no rows.
            Cursor columnCursor = db.query(table, null, null, null, null, null, null);
            String[] columnNames = columnCursor.getColumnNames();
            columnCursor.close();
            if ((columnNames == null) || (columnNames.length == 0)) {
                Log.e(TAG, "cannot get columnNames!");
                return false;
            }

            String sql1 = "";
            String sql2 = "";
            // Starting at 1 skips _id, the first column in the create order. The 22 remaining
            // columns give a list from height through dirty and 22 question marks, each separated
            // by commas.
            for (int i = 1; i < columnNames.length; i++) {
                if (i > 1) {
                    sql1 += ", ";
                    sql2 += ", ";
                }
                sql1 += columnNames[i];
                sql2 += "?";
            }

            db.beginTransaction();
            stmt = db.compileStatement("INSERT INTO " + table + " (" + sql1 + ")  values(" + sql2 + ")");
            for (DiaryRecordItem item : items) {
                // COLUMN_KEY_ID(not include!),
                // COLUMN_HEIGHT,
                // COLUMN_HEIGHT_BIND,
                // COLUMN_HEIGHT_UNIT,
                // COLUMN_WEIGHT,
                // COLUMN_WEIGHT_BIND,
                // COLUMN_WEIGHT_UNIT,
                // COLUMN_HEAD,
                // COLUMN_HEAD_BIND,
                // COLUMN_HEAD_SIZE_UNIT,
                // COLUMN_GROWTH,
                // COLUMN_DIARY_ID,
                // COLUMN_BABY_OID,
                // COLUMN_DATE,
                // COLUMN_DATE_MILLIS,
                // COLUMN_IMAGE_ID,
                // COLUMN_IMAGE_NUM,
                // COLUMN_IMAGES,
                // COLUMN_SHARED_SCOPE,
                // COLUMN_SHARE_TYPE,
                // COLUMN_UPDATED_AT,
                // COLUMN_DELETED,
                // COLUMN_DIRTY
                int index = 1; // COLUMN_KEY_ID is not bound
                // The binds must follow the table's column order exactly. As long as the count
                // matches, a mismatch silently stores values in the wrong columns.
                stmt.bindDouble(index ++, item.getHeight());
                stmt.bindString(index ++, item.getStringHeight(mCtx));
                // An empty or null unit falls back to a default. Null text fields other than the
                // date are bound as empty strings.
                stmt.bindString(index ++, TextUtils.isEmpty(item.getHeightUnit()) ? KEY_LENGTH_UNIT_CM : item.getHeightUnit());
                stmt.bindDouble(index ++, item.getWeight());
                stmt.bindString(index ++, item.getStringWeight(mCtx));
                stmt.bindString(index ++, TextUtils.isEmpty(item.getWeightUnit()) ? KEY_WEIGHT_UNIT_KG : item.getWeightUnit());
                stmt.bindDouble(index ++, item.getHead());
                stmt.bindString(index ++, item.getStringHead(mCtx));
                stmt.bindString(index ++, TextUtils.isEmpty(item.getHeadSizeUnit()) ? KEY_LENGTH_UNIT_CM : item.getHeadSizeUnit());
                stmt.bindString(index ++, item.getGrowth() != null ? item.getGrowth() : "");
                stmt.bindString(index ++, item.getDiaryId() != null ? item.getDiaryId() : "");
                stmt.bindString(index ++, item.getBabyOid() != null ? item.getBabyOid() : "");
                stmt.bindString(index ++, item.getDate());
                stmt.bindLong(index ++, item.getDateMillis());
                stmt.bindString(index ++, item.getImageId() != null ? item.getImageId() : "");
                stmt.bindLong(index ++, item.getImageNum());
                stmt.bindString(index ++, item.getImages() != null ? item.getImages() : "");
                stmt.bindString(index ++, item.getSharedScope() != null ? item.getSharedScope() : "");
                stmt.bindString(index ++, item.getShareType() != null ? item.getShareType() : "");
                stmt.bindLong(index ++, item.getUpdatedAt());
                // Inserted rows always get deleted 0, while dirty is copied from each item.
                stmt.bindLong(index ++, 0); // COLUMN_DELETED
                stmt.bindLong(index ++, item.getDirty());
                stmt.execute();
            }
            // Marked successful only after every item has executed. If any bind or execute throws,
            // endTransaction in finally rolls back the whole batch.
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            // The inTransaction check skips endTransaction when the exception came before
            // beginTransaction ran.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * Query for get DirtyCursor of the specific baby
     *
     * @param limit limit number of data for cursor  0 means no limit
     * @return success: Cursor, error: null
     */
    public Cursor getCursorOfDirtyItems(int limit) {
        synchronized (EvvoLin.dbLock) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return null;
                }
                checkAndFixColumns();
            }

            // Scoped to the current baby from BabyListManager, not to a parameter. Rows come
            // highest _id first. A limit of 0 or below passes null, so no limit is applied. The
            // caller must close the returned cursor.
            String oid = BabyListManager.getInstance().getCurrentBabyId();
            if (oid == null) {
                oid = "no id - " + System.currentTimeMillis();
            }
            String args[] = new String[1];
            args[0] = oid;
            String strLimit = null;
            if (limit > 0) {
                strLimit = Integer.toString(limit);
            }
            Cursor cursor = mDatabase.query(getTableName(),  null, COLUMN_BABY_OID + " = ? AND " + DiaryDatabaseHelper.COLUMN_DIRTY + " = 1", args, null, null, DiaryDatabaseHelper.COLUMN_KEY_ID + " DESC", strLimit);
            return cursor;
        }
    }

    /**
     * @param oid
     * @param diaryId
     * @return true: exist | false: not exist
     */
    public boolean isExist(String oid, String diaryId) {
        return isExist(oid, getTableName(), diaryId);
    }

    public boolean isExistInPatternData(String oid, String diaryId) {
        return isExist(oid, PATTERN_MODE_TABLE_NAME, diaryId);
    }

    /**
     * True when any row matches both baby_oid and diary_id; the order clause does not change the
     * count. Returns false if the database cannot be opened.
     */
    public boolean isExist(String oid, String table, String diaryId) {
        Cursor cursor = null;
        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return false;
                }
            }
            if (oid == null) {
                oid = "no id - " + System.currentTimeMillis();
            }
            String args[] = new String[2];
            args[0] = oid;
            args[1] = diaryId;
            cursor = mDatabase.query(table,  null, COLUMN_BABY_OID + " = ? AND " + COLUMN_DIARY_ID + " = ?", args, null, null, DiaryDatabaseHelper.COLUMN_KEY_ID + " DESC");
            if(cursor != null && cursor.getCount() > 0){
                cursor.close();
                return true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Delete synced data of current baby
     *
     * @return number of deleted data
     */
    public int deleteSyncedItems() {
        // Removes the current baby's rows whose dirty is not 1, such as rows from insertEvent,
        // which writes dirty 0. A row whose dirty is NULL also stays, because NULL != 1 is not
        // true in SQL. Returns the count deleted, or -1 if opening fails.
        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return -1;
                }
            }
            String oid = BabyListManager.getInstance().getCurrentBabyId();
            if (oid == null) {
                oid = "no id - " + System.currentTimeMillis();
            }
            String args[] = new String[1];
            args[0] = oid;
            return mDatabase.delete(getTableName(), COLUMN_BABY_OID + " = ? AND " + DiaryDatabaseHelper.COLUMN_DIRTY + " != 1", args);
        }
    }

    /**
     * sync completion effects
     */
    public boolean setDiaryIdAndDirty(long rowId, String diaryId, int dirty) {
        // Sets diary_id and dirty on the diary row with this _id and returns true when a row
        // changed. Passing dirty 1 keeps that row in getCursorOfDirtyItems' results.
        synchronized (EvvoLin.dbLock) {
            if(mDatabase == null || !mDatabase.isOpen()){
                mDatabase = getWritableDb();
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_DIARY_ID, diaryId);
            values.put(COLUMN_DIRTY, dirty);

            String args[]= new String[1];
            args[0] = Long.toString(rowId);
            return (mDatabase.update(getTableName(), values, COLUMN_KEY_ID + " = ?", args) > 0);
        }
    }
}
