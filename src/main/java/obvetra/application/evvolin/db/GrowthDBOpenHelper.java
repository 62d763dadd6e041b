/*
 * Stores growth diary entries (days, height, weight, head size, their units, text fields and a
 * JPEG image) in one SQLite table and maps them to and from DiaryRecordItem. getInstance hands out
 * one helper per process, which keeps the open database in mDatabase; the read and write methods
 * reopen it when it is closed, and createDatabase, getCursorAdapter and isDataExist also add
 * missing columns through checkAndFixColumns when they reopen it. deleteEvent and deleteOldEvent
 * never open the database themselves, so another data method must have opened it first. Schema
 * changes go through onCreate and onUpgrade, while checkAndFixColumns adds newer columns to a
 * table that lacks them whatever version the file records.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import java.io.File;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DiaryRecordItem;

/**
 * Singleton helper for the growth table. Every method that uses mDatabase holds EvvoLin.dbLock
 * while it does.
 */
public class GrowthDBOpenHelper  extends SQLiteOpenHelper {	
	public static final String TAG = "GrowthDBOpenHelper";

	public static final String DATABASE_NAME = "baby_time_growth.db";
	/**
	 * SQLiteOpenHelper compares this with the file's stored version and calls onUpgrade when it is
	 * higher; each upgrade step is keyed on oldVersion, so a new step needs its own oldVersion < N
	 * block.
	 */
	public static final int DB_VERSION = 4 ;
	public static final String TABLE_NAME = "baby_time_growth_table";
	public static final String COLUMN_KEY_ID = "_id";
	public  static final String COLUMN_HEIGHT = "height";
	public  static final String COLUMN_HEIGHT_BIND = "height_str";
	public  static final String COLUMN_HEIGHT_UNIT = "height_unit";
	public  static final String COLUMN_WEIGHT = "weight";
	public  static final String COLUMN_WEIGHT_BIND = "weight_str";
	public  static final String COLUMN_WEIGHT_UNIT = "weight_unit";
	public  static final String COLUMN_HEAD = "num1";
	public  static final String COLUMN_HEAD_BIND = "info2";
	public  static final String COLUMN_HEAD_SIZE_UNIT = "head_size_unit";
	public  static final String COLUMN_NUM2 = "num2";
	public  static final String COLUMN_DAYS = "days";
	public  static final String COLUMN_DAYS_BIND = "days_str";
	public  static final String COLUMN_INFO1 = "info1";
	public  static final String COLUMN_GROWTH = "growth";
	public  static final String COLUMN_IMAGE = "image"; // BLOB for Bitmap (JPEG)

	/**
	 * Already lists every column of version 4, so a fresh install runs only onCreate and none of
	 * the ALTER steps; "if not exists" lets touch and createDatabase run it repeatedly without
	 * error.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE if not exists " + TABLE_NAME + " ("
			+ COLUMN_KEY_ID				+ " integer primary key, "
			+ COLUMN_DAYS         	+ " integer not null, "
			+ COLUMN_DAYS_BIND 		+ " text not null, "
			+ COLUMN_HEIGHT 			+ " integer, "
			+ COLUMN_HEIGHT_BIND 	+ " text, "
			+ COLUMN_WEIGHT 			+ " integer, "
			+ COLUMN_WEIGHT_BIND 	+ " text, "
			+ COLUMN_GROWTH 		+ " text, "
			+ COLUMN_INFO1 			+ " text, "
			+ COLUMN_HEAD_BIND 			+ " text, "
			+ COLUMN_HEAD 			+ " integer, "
			+ COLUMN_NUM2 			+ " integer, "
			+ COLUMN_HEIGHT_UNIT	+ " text, "
			+ COLUMN_WEIGHT_UNIT	+ " text, "
			+ COLUMN_HEAD_SIZE_UNIT + " text, "
			+ COLUMN_IMAGE	+ " BLOB "
			+ ");";

    public static final String KEY_LENGTH_UNIT_INCH = "in";
    public static final String KEY_LENGTH_UNIT_CM = "cm";
    public static final String KEY_WEIGHT_UNIT_LB = "lb";
    public static final String KEY_WEIGHT_UNIT_KG = "kg";

	// Singleton
	private static GrowthDBOpenHelper sInstance = null;
	/**
	 * Once a data method has opened it, this is the database object SQLiteOpenHelper caches, so
	 * closing that cached database also closes this handle.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Static and set when the singleton is built, always from the application context that
	 * getInstance passes.
	 */
	private static Context  mCtx;
	/**
	 * In-memory count starting at 0; only setActionCount changes it.
	 */
	private long mCurrentCount = 0;

	private GrowthDBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
		mCtx = context;
		Log.w(TAG, TAG + ": db=" + DATABASE_NAME + ", version=" + DB_VERSION );
	}

	/**
	 * Get instance of the helper.
	 * @param context Application context
	 */
	public static synchronized GrowthDBOpenHelper getInstance(Context context) {
		if(sInstance == null) {
			// The application context is stored rather than the caller's, so the long-lived
			// singleton does not keep an activity alive.
			sInstance = new GrowthDBOpenHelper(context.getApplicationContext());
		}
		return sInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "onUpgrade: db=" + db.getPath() + ", oldVersion=" + oldVersion + ", newVersion=" + newVersion );
		
		// Steps are cumulative: upgrading from version 2 runs both blocks, from version 3 only the
		// unit-column block.
		if (oldVersion < 3) {
			try {
				db.beginTransaction();
				// Add image column.
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_IMAGE	+ " BLOB");
				db.setTransactionSuccessful();
			} catch (IllegalStateException e) {
				// Only IllegalStateException is caught here; the transaction then ends without
				// being marked successful, so that step's ALTER is rolled back and only logged.
				Log.e(TAG, Log.getStackTraceString(e));
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion < 4) {
			// Add unit columns.
			try {
				db.beginTransaction();
				
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_HEIGHT_UNIT	+ " text");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_WEIGHT_UNIT	+ " text");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_HEAD_SIZE_UNIT	+ " text");

				db.setTransactionSuccessful();
			} catch (IllegalStateException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			} finally {
				db.endTransaction();
			}	
		}

	}

	/**
	 * Check if the image and unit columns exist. If not, add them.
	 */
	public void checkAndFixColumns() {
		// Not synchronized itself; every caller in this class invokes it inside its own
		// EvvoLin.dbLock block.
		SQLiteDatabase db = getWritableDatabase();

		// The _id = 0 condition only serves to get a cursor whose column list reflects the current
		// table; the column names are available even when no row matches.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE _id = 0", null );

		if (cursor.getColumnIndex(COLUMN_IMAGE) < 0) {
			Log.w(TAG, " ADD COLUMN " + COLUMN_IMAGE);
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_IMAGE	+ " BLOB");
		}

		if (cursor.getColumnIndex(COLUMN_HEIGHT_UNIT) < 0) {
			Log.w(TAG, " ADD COLUMN " + COLUMN_HEIGHT_UNIT);
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_HEIGHT_UNIT + " text");
		}
		if (cursor.getColumnIndex(COLUMN_WEIGHT_UNIT) < 0) {
			Log.w(TAG, " ADD COLUMN " + COLUMN_WEIGHT_UNIT);
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_WEIGHT_UNIT	+ " text");
		}
		if (cursor.getColumnIndex(COLUMN_HEAD_SIZE_UNIT) < 0) {
			Log.w(TAG, " ADD COLUMN " + COLUMN_HEAD_SIZE_UNIT);
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_HEAD_SIZE_UNIT	+ " text");
		}

		cursor.close();
	}

	/**
	 * Touch database instance and create the table if it does not exist.
	 * @return true if the table could be created.
	 */
	public boolean touch() {
		// The whole method runs under dbLock, so its close cannot overlap another method of this
		// class that uses the handle.
		synchronized(EvvoLin.dbLock) {
		SQLiteDatabase db = null ;
		try {
			// getWritableDatabase creates or upgrades the file first if needed, so onCreate or
			// onUpgrade may run here.
			db = getWritableDatabase();
			db.execSQL(DATABASE_CREATE);
			return true;
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		} finally {
			if (db != null) {
				// Closing here shuts the helper's cached database, which mDatabase may hold; later
				// data methods reopen it, but deleteEvent and deleteOldEvent return false or -1
				// until one of them does.
				db.close();
			}
		}
		}
	}
    
    public long getActionCount() {
    	return mCurrentCount;
    }
    
    public void setActionCount(long count) {
		mCurrentCount = count;
		// The count is cached in memory and written asynchronously to "evvolin_growth_pref" under
		// "current_count". getActionCount() reads only the cache.
		android.content.SharedPreferences.Editor editor = mCtx.getSharedPreferences("evvolin_growth_pref", 0).edit();
		editor.putLong("current_count", count);
		editor.apply();

    }

	public SQLiteDatabase getReadableDb() {
		return this.getReadableDatabase();
	}
	public SQLiteDatabase getWritableDb() {
		return this.getWritableDatabase();
	}
	public String getDbName() {
		return DATABASE_NAME;
	}
	public String getTableName() {
		return TABLE_NAME;
	}
	
	public boolean createDatabase(boolean deleteExist) {
		//  Check SQLiteDatabase instance
		synchronized(EvvoLin.dbLock) {
			// The database is opened, and missing columns added, only when no open handle exists;
			// failing to open is the only case that returns false.
			if (mDatabase == null || mDatabase.isOpen() == false) {
				try {
					mDatabase = this.getWritableDatabase();
				} catch (Exception e) {
					return false;
				}
				this.checkAndFixColumns();
			}

			if (deleteExist == true) {
				try {
					// With deleteExist every row is discarded; if the table is missing, DROP
					// fails, which is logged and ignored before the table is recreated below.
					mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
				} catch (Exception e) {
					Log.w(TAG, Log.getStackTraceString(e));
				}
			}

			// A failed CREATE is only logged, so the method still returns true.
			try {
				// CREATE TABLE if not exists
				mDatabase.execSQL(DATABASE_CREATE);
			} catch (Exception e) {
				Log.w(TAG, Log.getStackTraceString(e));
			}
		}
		return true;
	}

	/**
	 * Never returns null: when no row matches, an empty DiaryRecordItem is returned, and when the
	 * cursor is null, an unfilled one is.
	 */
	public DiaryRecordItem getEventData(long id) {
		// DB query
		DiaryRecordItem result = new DiaryRecordItem() ;

		synchronized(EvvoLin.dbLock) {
			// Check SQLiteDatabase instance
			if (mDatabase == null || mDatabase.isOpen() == false) {
				mDatabase = this.getWritableDatabase();
			}

			// SQLite base
			// select
			String[] tblColumn = null;
			// where
			String selection = GrowthDBOpenHelper.COLUMN_KEY_ID + " = ?";
			// The id goes in as a bound argument; as _id is the primary key, at most one row can
			// match.
			String[] selectionArgs = {Long.toString(id)};
			// group by
			String groupby = null;
			// having
			String having = null;
			// order by
			String orderby = null;

			// Cursor
			final boolean distinct = true ;
			Cursor cur = mDatabase.query(distinct, GrowthDBOpenHelper.TABLE_NAME,
					tblColumn, selection, selectionArgs, groupby, having, orderby, null);
			if (cur != null) {
				if (cur.moveToFirst() != true) {
					Log.w("GrowthDBOpenHelper DB", "moveToFirst() returned false!");
					cur.close();
					return result ;
				} else {
					// Height, weight and head are read back as floats, and units, growth text and
					// image bytes as stored, possibly null for rows written before those columns
					// existed.
					int days = cur.getInt(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_DAYS));
					float height = cur.getFloat(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_HEIGHT));
					float weight = cur.getFloat(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_WEIGHT));
					float head = cur.getFloat(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_HEAD));
					String growth = cur.getString(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_GROWTH));
					String heightUnit = cur.getString(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_HEIGHT_UNIT));
					String weightUnit = cur.getString(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_WEIGHT_UNIT));
					String headSizeUnit = cur.getString(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_HEAD_SIZE_UNIT));
					byte[] imageBytes = cur.getBlob(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_IMAGE));
					// The birth base day from SettingsUtil is handed in together with the stored
					// days count.
					result.setData(days, SettingsUtil.getInstance().getBirthBaseDayInt(), height, weight, head, growth, heightUnit, weightUnit, headSizeUnit, imageBytes);

				}
				cur.close();
			} else {
				Log.e("GrowthDBOpenHelper", "Cursor error!");
			}
		}
		return result;
	}
	
	public long insertEvent(DiaryRecordItem item) {
		synchronized(EvvoLin.dbLock) {
			// Check SQLiteDatabase instance
			if (mDatabase == null || mDatabase.isOpen() == false) {
				mDatabase = this.getWritableDatabase();
			}

			// Each measurement is written twice, as the raw value and as a display string
			// formatted with mCtx (the _str and info2 columns) that the list adapter binds;
			// updateEvent writes the same set, so a new column must be added to both.
			ContentValues valuesTemp = new ContentValues();
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEIGHT, item.getHeight());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEIGHT_BIND, item.getStringHeight(this.mCtx));
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_WEIGHT, item.getWeight());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_WEIGHT_BIND, item.getStringWeight(this.mCtx));
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEAD, item.getHead());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEAD_BIND, item.getStringHead(this.mCtx));
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_GROWTH, item.getGrowth());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEIGHT_UNIT, item.getHeightUnit());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_WEIGHT_UNIT, item.getWeightUnit());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEAD_SIZE_UNIT, item.getHeadSizeUnit());
			
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_DAYS, item.getDays());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_DAYS_BIND, item.getStringDays(this.mCtx));
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_INFO1, item.getInfo1());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_IMAGE, item.getImage());
	
			// Returns the _id assigned by the integer primary key, or -1 when
			// SQLiteDatabase.insert fails.
			return mDatabase.insert(GrowthDBOpenHelper.TABLE_NAME, null, valuesTemp);
		}
	}
	
	public long updateEvent(DiaryRecordItem item) {
		synchronized(EvvoLin.dbLock) {
			// Check SQLiteDatabase instance
			if (mDatabase == null || mDatabase.isOpen() == false) {
				mDatabase = this.getWritableDatabase();
			}

			ContentValues valuesTemp = new ContentValues();
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEIGHT, item.getHeight());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEIGHT_BIND, item.getStringHeight(this.mCtx));
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_WEIGHT, item.getWeight());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_WEIGHT_BIND, item.getStringWeight(this.mCtx));
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEAD, item.getHead());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEAD_BIND, item.getStringHead(this.mCtx));
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_GROWTH, item.getGrowth());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEIGHT_UNIT, item.getHeightUnit());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_WEIGHT_UNIT, item.getWeightUnit());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_HEAD_SIZE_UNIT, item.getHeadSizeUnit());
			
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_DAYS, item.getDays());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_DAYS_BIND, item.getStringDays(this.mCtx));
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_INFO1, item.getInfo1());
			valuesTemp.put(GrowthDBOpenHelper.COLUMN_IMAGE, item.getImage());

			String where = GrowthDBOpenHelper.COLUMN_KEY_ID + " = ?";
			// Keyed on item.getRowId(); the result is the number of rows changed, 0 when no row
			// has that id.
			String[] whereArgs = {Long.toString(item.getRowId())};
			return mDatabase.update(GrowthDBOpenHelper.TABLE_NAME, valuesTemp, where, whereArgs);
		}
	}
	/**
	 * Delete one ListItem in DB.
	 * @param rowId row id of DB.
	 * @return boolean True if the event was deleted.
	 */
	public boolean deleteEvent(long rowId) {
		synchronized(EvvoLin.dbLock) {
			// Does not open the database: false comes back unless an earlier call left mDatabase
			// open.
			if (mDatabase == null || mDatabase.isOpen() == false) {
				Log.w(TAG, "db is not available!");
				return false;
			} else {
				// rowId is a long, so concatenation yields a plain numeric condition; the result
				// is true only if a row was removed.
				return (mDatabase.delete(TABLE_NAME, GrowthDBOpenHelper.COLUMN_KEY_ID + "=" + rowId , null) > 0);
			}
		}
	}

	/**
	 * Delete ListItem older than selected in DB.
	 * @param rowId row id of DB.
	 * @return int Number of item deleted
	 */
	public int deleteOldEvent(long rowId) {
		synchronized(EvvoLin.dbLock) {
			if (mDatabase == null || mDatabase.isOpen() == false) {
				return -1;
			} else {
				// SQLite base
				// select
				String[] column = {GrowthDBOpenHelper.COLUMN_DAYS} ;
				// where
				String selection = GrowthDBOpenHelper.COLUMN_KEY_ID + "=" + rowId ;
				// group by
				String groupby = null;
				// having
				String having = null;
				// order by
				String orderby = null;

				final boolean distinct = true ;

				Cursor cur = mDatabase.query(distinct, GrowthDBOpenHelper.TABLE_NAME,
						column, selection, null, groupby, having, orderby, null);
				if (cur != null) {
					if (cur.moveToFirst() != true) {
						Log.w("GrowthDBOpenHelper DB", "moveToFirst() returned false!");
						cur.close();
						// -1 means the database was not open or no row has that id.
						return -1 ;
					} else {
						long days = cur.getInt(cur.getColumnIndex(GrowthDBOpenHelper.COLUMN_DAYS));
						cur.close();
						// Deletes every row whose days are at most this row's days, the row itself
						// included: a row at day 30 removes all rows with days 0 to 30 and the
						// count of removed rows is returned.
						return (mDatabase.delete(GrowthDBOpenHelper.TABLE_NAME, GrowthDBOpenHelper.COLUMN_DAYS + "<=" + days , null));
					}
				}
			}
			return -1;
		}
	}

	/**
	 * Get a Cursor of all rows ordered by days (descending) and wrap it in a
	 * CursorAdapter for display.
	 * 
	 */
	public CursorAdapter getCursorAdapter() {
		synchronized(EvvoLin.dbLock) {
			// Check SQLiteDatabase instance
			if (mDatabase == null || mDatabase.isOpen() == false) {
				try {
					mDatabase = this.getWritableDatabase();
				} catch (Exception e) {
					return null;
				}
				this.checkAndFixColumns();
			}

			// SQLite base
			// DB column
			String[] column = null ;
			// where
			String selection = null;
			// group by
			String groupby = null;
			// having
			String having = null;
			// order by
			String orderby = GrowthDBOpenHelper.COLUMN_DAYS + " DESC";

			// Cursor

			Cursor cur = mDatabase.query(GrowthDBOpenHelper.TABLE_NAME, column, selection, null, groupby,having, orderby);

			// All columns are selected, so the cursor carries _id, which CursorAdapter needs, and
			// rows come newest first (largest days). The cursor stays open for the adapter, and
			// source columns pair with view ids by position.
			return new SimpleCursorAdapter(
					mCtx, R.layout.list_item_growth, cur, 
					new String[] {
							GrowthDBOpenHelper.COLUMN_DAYS, 
							GrowthDBOpenHelper.COLUMN_HEIGHT_BIND, 
							GrowthDBOpenHelper.COLUMN_HEIGHT_BIND, 
							GrowthDBOpenHelper.COLUMN_WEIGHT_BIND, 
							GrowthDBOpenHelper.COLUMN_HEAD_BIND, 
							GrowthDBOpenHelper.COLUMN_GROWTH, 
							GrowthDBOpenHelper.COLUMN_INFO1, 
							GrowthDBOpenHelper.COLUMN_HEAD, 
							GrowthDBOpenHelper.COLUMN_INFO1}, 
					new int[] {
							R.id.tvDays, 
							R.id.lyGrowth, 
							R.id.lyHeight, 
							R.id.lyWeight, 
							R.id.lyHead, 
							R.id.tvShared, 
							R.id.tvDateFromDays,
							R.id.ivPicture});
		}
	}
	
	public static String getSubFolderPathForImageExport() {
		// Relative subfolder handed to Util.writeBytesToFile for exported images.
		return "ConvertBackup" + File.separator + "diary_images";
	}

	public static String getFilenameForImageExport(int days, long rowid) {
		// Example: days 12 and rowid 5 give "day_12_item_5.jpg".
		return String.format("day_%d_item_%d.jpg", new Object[]{days, rowid});
	}

	public static boolean exportImageFile(byte[] imageBytes, String filename) {
		// False when the entry has no image (null bytes), in which case nothing is written, or
		// when the write returns null.
		if (imageBytes != null && Util.writeBytesToFile(imageBytes, getSubFolderPathForImageExport(), filename) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isDataExist() {
		synchronized(EvvoLin.dbLock) {
			// Check SQLiteDatabase instance
			if (mDatabase == null || mDatabase.isOpen() == false) {
				try {
					// Opened through getReadableDb when no handle is open; checkAndFixColumns then
					// asks for a writable database itself.
					mDatabase = this.getReadableDb();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return false;
				}
				this.checkAndFixColumns();
			}
			
			// SQLite base
			// DB column
			String[] column = null ;
			// where
			String selection = null;
			// group by
			String groupby = null;
			// having
			String having = null;
			// order by
			String orderby = null;
			// limit
			String limit = Integer.toString(1);

			// Cursor
			Cursor cur = mDatabase.query(TABLE_NAME, column, selection, null, groupby,having, orderby, limit);

			// The query carries LIMIT 1, so at most one row is read, enough to tell an empty table
			// from a non-empty one.
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.close();
					return true;
				} else {
					cur.close();
					return false;
				}
			} else {
				return false;
			}
		}
	}

}
