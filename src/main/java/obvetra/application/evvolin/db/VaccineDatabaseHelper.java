/*
 * Keeps one SQLite table of vaccine records per baby, where a record is found by baby id, vaccine
 * id and dose index and carries a soft-delete flag and a dirty flag. getInstance hands out one
 * shared helper, and its methods lazily reopen a cached mDatabase whenever it is null or closed.
 * The reading and writing methods lock on EvvoLin.dbLock, except dropTable and bulkInsert.
 * updateEvent writes a record with the item's own dirty flag, getCursorOfDirtyItems returns rows
 * with dirty = 1, and updateDirty changes the flag. deleteSyncedItems removes rows whose dirty is
 * not 1, and bulkInsert loads a batch with dirty already 0. Methods that return a Cursor pass it
 * to the caller, and getVaccineItem(Cursor) turns the row the cursor is on into a
 * VaccineRecordItem.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;

public class VaccineDatabaseHelper extends SQLiteOpenHelper {

	// database
    public static final String DATABASE_NAME = "vaccine_activity.db";
    /**
     * onUpgrade only logs, so raising this number alone changes nothing in the table's schema.
     */
    public static final int DB_VERSION = 1;

    // table
    public static final String TABLE_NAME = "vaccine_activity";
    /**
     * _id is an integer primary key, so SQLite fills it as the rowid. No constraint makes
     * (baby_id, vaccine_id, vaccine_index) unique, so that triple stays unique only through
     * updateEvent's check-then-insert.
     */
    public static final String COLUMN_KEY_ID = "_id";
    public static final String COLUMN_BABY_OID = "baby_id";
    public static final String COLUMN_VACCINE_ID = "vaccine_id";
    public static final String COLUMN_INDEX = "vaccine_index";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_SHOT_MILLIS = "shot_millis";
    public static final String COLUMN_ALARM_MILLIS = "alarm_millis";
    public static final String COLUMN_MEMO = "memo";
    public static final String COLUMN_UPDATED_AT = "updated_at";
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_DIRTY = "dirty";

    /**
     * The order of these columns fixes the positions bulkInsert binds by: after _id come baby_id,
     * vaccine_id, vaccine_index, shot_millis, alarm_millis, status, memo, updated_at, deleted,
     * dirty. New rows get deleted 0 and dirty 1 unless the insert supplies them.
     */
    public static final String DATABASE_CREATE = String.format ( "CREATE TABLE if not "
    		+ "exists %s (" +
                    "%s integer primary key " +
                    ", %s text not null " + // baby id
                    ", %s text not null " + // vaccine id
                    ", %s integer " + // vaccine index
                    ", %s integer " + // time millis
                    ", %s integer " + // alarm time millis
                    ", %s text " + // status
                    ", %s text " + // memo
                    ", %s integer " + // updated_at
                    ", %s integer default 0 " + // deleted
                    ", %s integer default 1 " + // dirty
                    ") ;",
            TABLE_NAME, COLUMN_KEY_ID
            , COLUMN_BABY_OID, COLUMN_VACCINE_ID, COLUMN_INDEX, COLUMN_SHOT_MILLIS, COLUMN_ALARM_MILLIS
            , COLUMN_STATUS, COLUMN_MEMO, COLUMN_UPDATED_AT, COLUMN_DELETED, COLUMN_DIRTY );

    public static final String TAG = "VaccineDbHelper";
    private static Context mCtx = null;
    private long mCurrentCount = 0;
    /**
     * Connection cached from getWritableDatabase. Each method checks isOpen before using it,
     * because touch closes the shared connection and leaves this field holding a closed database.
     */
    private SQLiteDatabase mDatabase;

    // for singleton
    private static VaccineDatabaseHelper sInstance;
    /**
     * Synchronized so two threads cannot each build a helper. The application context is stored so
     * the helper does not hold on to a shorter-lived context.
     */
    public static synchronized VaccineDatabaseHelper getInstance(Context context) {
        if(sInstance == null)
            sInstance = new VaccineDatabaseHelper(context.getApplicationContext());

        return sInstance;
    }

    // singleton
    private VaccineDatabaseHelper (Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        mCtx = context;

        Log.w(TAG, String.format("VaccineDatabaseHelper: db=%s, version=%d",
                DATABASE_NAME, DB_VERSION));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, String.format("onUpgrade: db=%s, oldVersion=%d, newVersion=%d",
                db.getPath(), oldVersion, newVersion));
    }

	/**
	 * SQLiteOpenHelper returns one shared connection, so the close in finally also closes
	 * mDatabase; later calls reopen it through their isOpen checks. The finally still runs when
	 * the catch returns false.
	 */
	public boolean touch() {
		SQLiteDatabase db = null;

		synchronized (EvvoLin.dbLock) { // ENTER CS
		try {
			db = getWritableDatabase();
			db.execSQL(DATABASE_CREATE);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}
		finally
		{
			if(db != null)
				db.close();
		}
		} // EXIT CS
		return true;
	}

    public SQLiteDatabase getReadableDb() {
        return this.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return this.getWritableDatabase();
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public String getDbName() {
        return DATABASE_NAME;
    }

	/**
	 * Returns false only when the database cannot be opened. A failing CREATE is logged and still
	 * reports true. With isDrop true the table is dropped and recreated empty.
	 */
	public boolean createDatabase(boolean isDrop) {

		// Every public query and update here locks on EvvoLin.dbLock, so that all access to
		// mDatabase is serialized.
		synchronized (EvvoLin.dbLock) { // ENTER CS

		if(mDatabase == null || !mDatabase.isOpen()) {
			try {
				mDatabase = getWritableDatabase();
			} catch (Exception e) {
				return false;
			}

            checkAndFixColumns();
		}

		if(isDrop) {
			dropTable();
		}

		try {
			mDatabase.execSQL(DATABASE_CREATE);
		} catch (Exception e) {
			Log.w(TAG, Log.getStackTraceString(e));
		}
		return true;

		} // EXIT CS
	}

	/**
	 * getWritableDatabase sits outside the try here, so a failure to open throws to the caller
	 * instead of returning false.
	 */
	public boolean dropTable() {

		if(mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = getWritableDatabase();
		}

		// drop table
		try {
			// Without IF EXISTS this fails when the table is absent, which makes the method return
			// false. This method takes no lock itself; createDatabase calls it while holding
			// EvvoLin.dbLock.
			mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
		} catch (Exception e) {
			Log.w(TAG, Log.getStackTraceString(e));
			return false;
		}

		return true;
	}

    public void checkAndFixColumns() {}

    /**
     * There is no filter on deleted, so a soft-deleted row still counts as existing. The method
     * returns false when the database cannot be opened.
     */
    public boolean isExist(String baby_id, String vaccine_id, int index) {

        synchronized (EvvoLin.dbLock) { // ENTER CS

            if(mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return false;
                }
            }

            // The placeholder keeps null out of selectionArgs, where Android's binder throws on a
            // null value. The placeholder is a fresh time-based string rather than a stored id.
            if(baby_id == null) {
                baby_id = "no id - " + Long.toString(System.currentTimeMillis());
            }

            final String table = TABLE_NAME;
            final String selection = COLUMN_BABY_OID + " = ?" + " AND " + COLUMN_VACCINE_ID + " = ?" + " AND " + COLUMN_INDEX + " = ?";
            final String[] selectionArgs = {baby_id, vaccine_id, Integer.toString(index)};
            final String groupBy = null;
            final String having = null;
            final String sortOrder = COLUMN_KEY_ID + " DESC";

            Cursor c = mDatabase.query(table, null, selection, selectionArgs, groupBy, having, sortOrder);
            boolean exist = c != null && c.getCount() > 0;
            if(c != null)
                c.close();
            return exist;
        } // EXIT CS
    }

    /**
     * Returns rows for the baby that are not soft-deleted, earliest shot first, or null if the
     * database cannot be opened. The caller must close the cursor, and the cursor fetches its rows
     * when first read, after this method has released the lock.
     */
    public Cursor getCursor(String baby_id) {

        synchronized (EvvoLin.dbLock) { // ENTER CS

            if(mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDatabase();
                } catch (Exception e) {
                    return null;
                }

                checkAndFixColumns();
            }

            if(baby_id == null) {
                baby_id = "no id - " + Long.toString(System.currentTimeMillis());
            }

            final String table = TABLE_NAME;
            final String selection = COLUMN_BABY_OID + " = ?" + " AND " + COLUMN_DELETED + " = 0";
            final String[] selectionArgs = {baby_id};
            final String groupBy = null;
            final String having = null;
            final String sortOrder = COLUMN_SHOT_MILLIS + " ASC";

            return mDatabase.query(table, null, selection, selectionArgs, groupBy, having,
                    sortOrder);
        } // EXIT CS
    }

	/**
	 * Returns dirty rows, deleted ones included, newest _id first. For example, syncCount 20
	 * becomes LIMIT 20, giving the 20 newest; 0 or a negative value means no limit.
	 */
	public Cursor getCursorOfDirtyItems(String baby_oid, int syncCount) {

        synchronized (EvvoLin.dbLock) { // ENTER CS

            if(mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return null;
                }

                checkAndFixColumns();
            }

            if(baby_oid == null) {
                baby_oid = "no id - " + Long.toString(System.currentTimeMillis());
            }

            final String table = TABLE_NAME;
            final String selection = COLUMN_BABY_OID + " = ?" + " AND " + COLUMN_DIRTY + " = 1";
            final String[] selectionArgs = {baby_oid};
            final String groupBy = null;
            final String having = null;
            final String sortOrder = COLUMN_KEY_ID + " DESC";
            String limit = null;

            if (syncCount > 0)
                limit = Integer.toString(syncCount);
            final String finalLimit = limit;

            return mDatabase.query(table, null, selection, selectionArgs, groupBy, having,
                    sortOrder, finalLimit);
        } // EXIT CS
	}

    /**
     * Matches only a row that is not soft-deleted. The deleted argument is passed as text "0", but
     * the column's integer affinity makes SQLite compare it as the number 0. Returns null when no
     * row matches, and only the first row when several do. Opening is not wrapped in a try, so an
     * open failure throws.
     */
    public VaccineRecordItem getVaccineItem(String baby_oid, String vaccine_id, int index) {

        synchronized (EvvoLin.dbLock) { // ENTER CS

            if(mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDatabase();
            }

            final String table = TABLE_NAME;
            final boolean distinct = true;
            final String selection = COLUMN_BABY_OID + " = ?" + " AND " + COLUMN_VACCINE_ID
                    + " = ?" + " AND " + COLUMN_INDEX + " = ?" + " AND " + COLUMN_DELETED + " = ?";
            final String[] selectionArgs = {baby_oid, vaccine_id
                    , Integer.toString(index)
                    , Integer.toString(0)};
            final String groupBy = null;
            final String having = null;
            final String sortOrder = null;
            final String limit = null;

            Cursor c = mDatabase.query(distinct, table, null, selection, selectionArgs, groupBy,
                    having, sortOrder, limit);

            if (c != null) {
                if (!c.moveToFirst()) {
                    Log.w("VaccineDbHelper DB", "moveToFirst() returned false!");
                    c.close();
                    return null;
                }

                // moveToFirst has placed the cursor on the first row, which getVaccineItem(Cursor)
                // needs because it reads only the current row.
                VaccineRecordItem item = getVaccineItem(c);
                c.close();

                return item;
            } else {
                Log.e(TAG, "Cursor error!");
                return null;
            }
        } // EXIT CS
    }

    /**
     * Updates when the triple exists and inserts otherwise, so the return value means two things.
     * The update path returns the number of rows changed: 1, or more if several rows share the
     * triple. The insert path returns the new _id, or -1 if the insert fails.
     */
    public long updateEvent (VaccineRecordItem item) {

        synchronized (EvvoLin.dbLock) { // ENTER CS

            if(mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDatabase();
            }

            final String table = TABLE_NAME;
            String baby_oid = item.getBaby_oid();

            // The placeholder affects only the lookup; the values written use item.getBaby_oid()
            // directly. So a null id finds nothing, takes the insert branch, and the NOT NULL
            // baby_id makes insert return -1.
            if(baby_oid == null) {
                baby_oid = "no id - " + Long.toString(System.currentTimeMillis());
            }

            final String selection = COLUMN_BABY_OID + " = ?" + " AND " + COLUMN_VACCINE_ID
                    + " = ?" + " AND " + COLUMN_INDEX + " = ?";

            final String[] selectionArgs = {baby_oid, item.getVaccine_id()
                    , Integer.toString(item.getIndex())};

            final String groupBy = null;
            final String having = null;
            final String sortOrder = null;

            Cursor c = mDatabase.query(table, null, selection, selectionArgs, groupBy,
                    having, sortOrder);

            // The lookup ignores the deleted flag, so a soft-deleted match is updated and brought
            // back, because both branches write deleted 0.
            boolean exists = c != null && c.getCount() > 0;
            if(c != null)
                c.close();

            // if exist
            if(exists) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_BABY_OID, item.getBaby_oid());
                values.put(COLUMN_VACCINE_ID, item.getVaccine_id());
                values.put(COLUMN_INDEX, item.getIndex());
                values.put(COLUMN_STATUS, item.getStatus());
                values.put(COLUMN_SHOT_MILLIS, item.getMillis());
                values.put(COLUMN_ALARM_MILLIS, item.getAlarmMillis());
                values.put(COLUMN_MEMO, item.getMemo());
                values.put(COLUMN_UPDATED_AT, item.getUpdatedAt());
                values.put(COLUMN_DELETED, 0);
                // dirty is copied from the item rather than forced to 1, so the caller decides
                // whether this write counts as unsynced.
                values.put(COLUMN_DIRTY, item.getDirty());
                long ret = 0;
                String[] whereArgs;

                whereArgs = new String[3];
                whereArgs[0] = item.getBaby_oid();
                whereArgs[1] = item.getVaccine_id();
                whereArgs[2] = Integer.toString(item.getIndex());
                ret = mDatabase.update(table, values, COLUMN_BABY_OID + " = ?" + " AND "
                                + COLUMN_VACCINE_ID + " = ?" + " AND " + COLUMN_INDEX + " =? ",
                        whereArgs);
                return ret;
            }

            /* insert */
            else{
                long ret = 0;
                ContentValues values = new ContentValues();
                values.put(COLUMN_BABY_OID, item.getBaby_oid());
                values.put(COLUMN_VACCINE_ID, item.getVaccine_id());
                values.put(COLUMN_INDEX, item.getIndex());
                values.put(COLUMN_STATUS, item.getStatus());
                values.put(COLUMN_SHOT_MILLIS, item.getMillis());
                values.put(COLUMN_ALARM_MILLIS, item.getAlarmMillis());
                values.put(COLUMN_MEMO, item.getMemo());
                values.put(COLUMN_UPDATED_AT, item.getUpdatedAt());
                values.put(COLUMN_DELETED, 0);
                values.put(COLUMN_DIRTY, item.getDirty());
                ret = mDatabase.insert(TABLE_NAME, null, values);
                return ret;
            }
        } // EXIT CS
    }

    /**
     * Sets the flag on every row with the triple, soft-deleted ones included, and returns true
     * when at least one row changed. Long.toString(index) gives the same text as Integer.toString.
     */
    public boolean updateDirty(String baby_oid, String vaccine_id, int index, int dirty) {

        synchronized (EvvoLin.dbLock) { // ENTER CS

            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDb();
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_DIRTY, dirty);

            String[] whereArgs = new String[3];
            whereArgs[0] = baby_oid;
            whereArgs[1] = vaccine_id;
            whereArgs[2] = Long.toString(index);

            int resultCount = 0;
            resultCount = mDatabase.update(getTableName(), values, COLUMN_BABY_OID + " = ?" + " AND "
                            + COLUMN_VACCINE_ID + " =?" + " AND " + COLUMN_INDEX + " =?",
                    whereArgs);

            if (resultCount <= 0)
                return false;
            else
                return true;
        } // EXIT CS
    }

    public long deleteEvent(VaccineRecordItem item) {

        synchronized (EvvoLin.dbLock) { // ENTER CS

            long ret = 0;

            if(mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.w(TAG, "db is not available!");
                    return -1;
                }
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_DELETED, 1);
            values.put(COLUMN_UPDATED_AT, System.currentTimeMillis());

            String baby_oid = item.getBaby_oid();

            if(baby_oid == null) {
                baby_oid = "no id - " + Long.toString(System.currentTimeMillis());
            }

            // Every row with this triple is removed, including duplicates and soft-deleted rows.
            // The return value is the count removed.
            String where = COLUMN_BABY_OID + " = ?" + " AND " + COLUMN_VACCINE_ID + " = ?" + " AND " + COLUMN_INDEX + " = ?";
            String[] whereArgs = {baby_oid, item.getVaccine_id(), Integer.toString(item.getIndex())};
            // This removes the row physically, and it returns -1 if the database cannot be
            // opened.
            ret = mDatabase.delete(this.getTableName(), where, whereArgs);

            return ret;
        } // EXIT CS
    }

    /**
     * Unlike the other methods, this one does not reopen the database. It returns false whenever
     * mDatabase is null or closed, for example before any other call has opened it or after touch.
     * It deletes by primary key and returns true when a row went.
     */
    public boolean deleteEvent(long _id) {

        synchronized (EvvoLin.dbLock) { // ENTER CS

            boolean ret = false;

            if(mDatabase == null || !mDatabase.isOpen()) {
                Log.w(TAG, "db is not available!");
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_DELETED, 1);
            values.put(COLUMN_UPDATED_AT, System.currentTimeMillis());

            String where = COLUMN_KEY_ID + " = ?";
            String[] whereArgs = {Long.toString(_id)};
            int cnt = mDatabase.delete(this.getTableName(), where, whereArgs);

            if(cnt > 0)
                ret = true;

            return ret;
        } // EXIT CS
    }

	// delete rows that are synced (dirty != 1) and whose status is not 'alarm'
	public int deleteSyncedItems(String baby_oid) {

        synchronized (EvvoLin.dbLock) { // ENTER CS

            int ret = 0;

            if(mDatabase == null || !mDatabase.isOpen()) {
                try {
                    mDatabase = getWritableDb();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    return -1;
                }
            }

            if(baby_oid == null) {
                baby_oid = "no id - " + Long.toString(System.currentTimeMillis());
            }

            // In SQL, NULL != 'alarm' gives NULL, not true, so rows with a null status are kept,
            // and so are rows with a null dirty. A row with dirty 0 and any non-null status other
            // than 'alarm' is deleted. The method returns the count removed, or -1 if the database
            // cannot be opened.
            String where = COLUMN_BABY_OID + " = ? AND " + COLUMN_STATUS + " != 'alarm' AND "
                    + COLUMN_DIRTY + " != 1";
            String[] whereArgs = {baby_oid};
            ret = mDatabase.delete(this.getTableName(), where, whereArgs);

            return ret;
        } // EXIT CS
    }

    /**
     * age_day 1 maps to the birthday itself, and age_day 3 to two days after it. Returns an empty
     * string when no birthday is set or age_day is 0 or less. The calendar is cloned so the one
     * BackendUtil returns is not shifted.
     */
    private String getDateIso8601StringByAgeDay(int age_day) {
        String ret = "";
        Calendar defaultCal = obvetra.application.evvolin.backend.api.BackendUtil
                .getBirthdayCalendar();

        if(defaultCal == null || age_day <= 0) {
            return ret;
        }

        Calendar calendar = (Calendar)defaultCal.clone();
        calendar.add(Calendar.DATE, age_day-1);

        ret = obvetra.application.evvolin.backend.api.BackendUtil.getISO8601StringFromDate(
                calendar.getTimeInMillis());

        return ret;
    }

    /**
     * Reads only the row the cursor is on and never moves it, so the caller must position the
     * cursor first. Columns are looked up by name, so column order does not matter here. The
     * deleted column is not read into the item.
     */
    public VaccineRecordItem getVaccineItem(Cursor cursor) {

        if (null == cursor)
            return null;

        VaccineRecordItem item = new VaccineRecordItem();

        long _id = cursor.getLong(cursor.getColumnIndex(COLUMN_KEY_ID));
        String baby_oid = cursor.getString(cursor.getColumnIndex(COLUMN_BABY_OID));
        String vaccine_id = cursor.getString(cursor.getColumnIndex(COLUMN_VACCINE_ID));
        int index = cursor.getInt(cursor.getColumnIndex(COLUMN_INDEX));
        long milis = cursor.getLong(cursor.getColumnIndex(COLUMN_SHOT_MILLIS));
        long alarmMilis = cursor.getLong(cursor.getColumnIndex(COLUMN_ALARM_MILLIS));
        String status = cursor.getString(cursor.getColumnIndex(COLUMN_STATUS));
        String memo = cursor.getString(cursor.getColumnIndex(COLUMN_MEMO));
        long updated_at = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        int dirty = cursor.getInt(cursor.getColumnIndex(COLUMN_DIRTY));

        item.setData(_id, baby_oid, vaccine_id, index, status, memo, milis, alarmMilis,
                updated_at, dirty);

        return item;
    }

    /**
     * Takes no EvvoLin.dbLock. A null or empty list returns true without opening the database. All
     * rows are written in one transaction, so any RuntimeException returns false and nothing from
     * the batch is kept.
     */
    public boolean bulkInsert (ArrayList<VaccineRecordItem> cvItems) {

        SQLiteDatabase db = null;
        String rawSql = "";

        if(cvItems == null || cvItems.size() <= 0) {
            return true;
        }

        try {
            db = getWritableDatabase();

            String[] columns = null;
            Cursor tempCursor = null;

            // A query that returns no rows still reports its column names, in table order, and
            // those names build the INSERT.
            tempCursor = db.query(this.getTableName(), null, null, null, null,
                    null, null);
            columns = tempCursor.getColumnNames();
            tempCursor.close();

            if(columns == null || columns.length == 0) {
                Log.e(TAG, "cannot get columnNames!");
                return false;
            }

            String tempStrNames = "";
            String tempStrVals = "";

            // skip the primary key column at index 0
            for(int i = 1; i < columns.length; i++) {
                if(i > 1) {
                    tempStrNames += ", ";
                    tempStrVals += ", ";
                }
                tempStrNames += columns[i];
                tempStrVals += "?";
            }

            db.beginTransaction();

            rawSql = "INSERT INTO " + getTableName() + " (" + tempStrNames
                    + ") "
                    + " values(" + tempStrVals + ")";

            String value = "";
            SQLiteStatement stmt = db.compileStatement(rawSql);

            for(VaccineRecordItem item : cvItems) {
                // The positions bound here follow the column order of DATABASE_CREATE. bindString
                // throws on null, so a null baby id, vaccine id or status aborts the whole batch,
                // while a null memo is replaced by an empty string.
                stmt.bindString(1, item.getBaby_oid());
                stmt.bindString(2, item.getVaccine_id());
                stmt.bindLong(3, item.getIndex());
                stmt.bindLong(4, item.getMillis());
                stmt.bindLong(5, item.getAlarmMillis());
                stmt.bindString(6, item.getStatus());
                value = (item.getMemo() == null) ? "" : item.getMemo();
                stmt.bindString(7, value);
                stmt.bindLong(8, item.getUpdatedAt());
                // deleted and dirty are both bound as 0. So getCursorOfDirtyItems does not return
                // these rows, and deleteSyncedItems may remove them unless their status is
                // 'alarm'.
                stmt.bindLong(9, 0);
                stmt.bindLong(10, 0);

                stmt.execute();
            }

            stmt.close();
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            // inTransaction is false when the failure came before beginTransaction, for example in
            // the column query. Ending the transaction without setTransactionSuccessful rolls it
            // back.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return true;
    }
}
