/*
 * Stores baby activity records (feeds, diapers, sleep, health visits and others) in one SQLite
 * file with two tables of the same shape: a main table that carries sync bookkeeping, and a
 * pattern-mode table that the pattern views and daily statistics read. New rows enter through
 * addNewEvent and insertEvent, or through bulkInsert. Each new row gets a random temp_id and dirty
 * = 1, and setActivityIdAndDirty later links it to its activity_id, while getCursorOfDirtyItems
 * and deleteSyncedItems bracket that loop. Deletion is soft (deleted = 1, dirty = 1), so a removal
 * can still be sent, and most reads filter on deleted = 0. Methods that use the shared mDatabase
 * connection reopen it whenever it is null or closed. Several readers also push derived values,
 * such as the last feed, waste and sleep and today's totals, into WidgetData and LastEventInfo
 * stores.
 */
package obvetra.application.evvolin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.StatInfo;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.data.PrefUtils;
import obvetra.application.evvolin.data.TotalAmounts;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.widget.WidgetData;

/**
 * Singleton helper for both the activity table and the pattern-mode table. Both tables use the
 * same schema. Most methods hold EvvoLin.dbLock while they use the shared mDatabase connection.
 */
public class ActivityRecordDatabaseHelper extends SQLiteOpenHelper {

	public static final String TAG = "ActivityDBHelper";
	/**
	 * Version 2 added the temp_id column. onUpgrade adds it to databases created at version 1, and
	 * the column check that runs when mDatabase is first opened adds it when the main table still
	 * lacks it.
	 */
	public static final int DB_VERSION = 2;
	private static final String DATABASE_NAME = "activity_record.db";
	private static final String TABLE_NAME = "activity_table";
	private static final String PATTERN_MODE_TABLE_NAME = "pattern_mode_activity_table";

	/**
	 * Passed as the limit argument of the list queries. A null limit means SQLite gets no LIMIT
	 * clause, so every matching row is returned.
	 */
	public static final String QUERY_LIMIT_NUM = null;

	/**
	 * The key column has to be named _id because the cursors handed to SimpleCursorAdapter must
	 * contain a column of that name.
	 */
	public static final String COLUMN_KEY_ID = "_id";
	/**
	 * Start time in epoch milliseconds. Every range filter, sort order and latest-event lookup in
	 * this class works on this column.
	 */
	public static final String COLUMN_MILLIS = "millis";
	/**
	 * insertEvent never sets end_millis. Readers such as getLastFeedTimeList and getLastSleepTime
	 * therefore raise any stored value that is not after millis up to millis.
	 */
	public static final String COLUMN_END_MILLIS = "end_millis";
	public static final String COLUMN_TYPE = "type";
	/**
	 * Display text built by DailyRecordItem's getSecondInfo helpers and bound to the list row's
	 * secondary text view. This class never reads it back.
	 */
	public static final String COLUMN_2ND_INFO = "second_info";
	/**
	 * Durations in minutes: getTargetDateOfSleep multiplies spent_time by 60 * 1000. For breast
	 * feeding, spent_time and spent_time2 hold the two sides separately, and readers combine them
	 * according to position.
	 */
	public static final String COLUMN_SPENT_TIME = "spent_time";
	public static final String COLUMN_SPENT_TIME2 = "spent_time2";
	/**
	 * Holds one of the KEY_DIRECTION_* values, which feeding rows use to tell readers which
	 * spent_time columns count.
	 */
	public static final String COLUMN_POSITION = "position";
	/**
	 * amount is in the row's amount_unit. insertEvent stores in amount_std the value converted by
	 * UnitUtils.getVolumeValueInStandardUnit, except for temperature rows, where the raw reading
	 * is copied.
	 */
	public static final String COLUMN_AMOUNT = "amount";
	public static final String COLUMN_AMOUNT_STD = "amount_std";
	public static final String COLUMN_ITEM_NAME = "food";
	public static final String COLUMN_WASTE = "diaper_type";
	public static final String COLUMN_HOSPITAL_TYPE = "hospital_type";
	public static final String COLUMN_VISIT_REASON = "visit_reason";
	public static final String COLUMN_HOSPITAL_DETAIL = "hospital_details";
	public static final String COLUMN_POO_TYPE = "poo_type";
	public static final String COLUMN_MEMO = "desc";
	public static final String COLUMN_SLEEP = "sleep_type";
	/**
	 * Holds a volume unit for liquid types, but addNewEvent stores the weaning weight unit here
	 * for KEY_FOOD, so the column can also hold g or oz.
	 */
	public static final String COLUMN_VOLUME_UNIT = "amount_unit";
	/**
	 * Preformatted time of day that the list adapters bind. insertEvent takes it from the caller,
	 * while updateEvent and bulkInsert recompute it from millis.
	 */
	public static final String COLUMN_TIME_BIND = "time_str";
	/**
	 * Server-side id, left empty by insertEvent until setActivityIdAndDirty fills it. updateEvent
	 * and deleteEvent match on it when it is non-empty and fall back to _id otherwise.
	 */
	public static final String COLUMN_ACTIVITY_ID = "activity_id";
	/**
	 * Client-generated UUID given to each row inserted by insertEvent or the legacy import. It
	 * lets a row be found with getEventDataByTempId and linked to an activity_id before it has
	 * one.
	 */
	public static final String COLUMN_TEMP_ID = "temp_id";
	public static final String COLUMN_TAGS = "tags";
	public static final String COLUMN_IMAGE_ID = "image_id";
	/**
	 * For sleep rows, the ISO-8601 day the sleep counts towards, as computed by
	 * getTargetDateOfSleep. insertEvent stores '' for every other type.
	 */
	public static final String COLUMN_TARGET_DATE = "target_date";
	public static final String COLUMN_BABY_OID = "baby_oid";
	public static final String COLUMN_UPDATED_AT = "updated_at";
	/**
	 * Soft-delete flag, set to 1 by deleteEvent. The row still reaches getCursorOfDirtyItems,
	 * which has no deleted filter, while most list and total queries skip it.
	 */
	public static final String COLUMN_DELETED = "deleted";
	/**
	 * 1 means changed locally. The schema defaults it to 1, insertEvent and deleteEvent set it to
	 * 1, and deleteSyncedItems removes only rows where it is not 1.
	 */
	public static final String COLUMN_DIRTY = "dirty";

	/**
	 * Values of the diaper_type column. getStringByKey also accepts them as label keys.
	 */
	public static final String KEY_DIAPER_TYPE_URINE = "pee";
	public static final String KEY_DIAPER_TYPE_FECES = "poo";
	public static final String KEY_DIAPER_TYPE_BOTH = "both";

	public static final String KEY_SLEEP_TYPE_DAY = "day";
	public static final String KEY_SLEEP_TYPE_NIGHT = "night";

	/**
	 * Values of the position column. In getLastFeedTimeList, B, LTR and RTL add both sides'
	 * minutes and R uses only spent_time2. BL=R is not among these, so only spent_time counts for
	 * it there.
	 */
	public static final String KEY_DIRECTION_NONE = "U";
	public static final String KEY_DIRECTION_LEFT = "L";
	public static final String KEY_DIRECTION_RIGHT = "R";
	public static final String KEY_DIRECTION_BOTH = "B";
	public static final String KEY_DIRECTION_BOTH_LEFT_TO_RIGHT = "LTR";
	public static final String KEY_DIRECTION_BOTH_RIGHT_TO_LEFT = "RTL";
	public static final String KEY_DIRECTION_BOTH_AT_ONCE = "BL=R";		// means Both@once

	/**
	 * Type key for bath. It is declared apart from the other types, and addNewEvent stores it
	 * through the default branch.
	 */
	public static final String KEY_BATH = "bath";

	/**
	 * Hospital subtypes. addNewEvent receives one as secondaryOfType and writes it to both the
	 * sleep and hospital_type columns.
	 */
	public static final String KEY_HOSPITAL_TYPE_DISEASE = "disease";
	public static final String KEY_HOSPITAL_TYPE_CHECKUP = "checkup";

	/**
	 * Values of the type column. getStringByKey, getColorByKey and getResIdByKey map each of them
	 * to a label, a colour and a drawable, and getSelectionStringFromFilters turns each checked
	 * one into a type test.
	 */
	public static final String KEY_MOTHER_MILK_FEED = "breast_feeding";
	public static final String KEY_MOTHER_MILK_BOTTLE = "pumped_milk";
	public static final String KEY_MOTHER_MILK_PUMP = "pumping";
	public static final String KEY_DRY_MILK = "dried_milk";
	public static final String KEY_FOOD = "weaning";
	public static final String KEY_DIAPER = "diaper";
	public static final String KEY_SLEEP = "sleep";
	public static final String KEY_PLAY = "play";
	public static final String KEY_HOSPITAL = "hospital";
	public static final String KEY_TEMPERATURE = "temperature";
	public static final String KEY_MEDICINE = "medicine";
	public static final String KEY_SNACK = "snack";
	public static final String KEY_ETC = "etc";

	public static final int DEFAULT_GENERAL_DURATION_IN_MINUTE = 15;
	public static final int DEFAULT_DIAPER_DURATION_IN_MINUTE = 10;
	public static final int DEFAULT_HOSPITAL_DURATION_IN_MINUTE = 60;

	public static final String KEY_VOLUME_UNIT_ML = "ml";
	public static final String KEY_VOLUME_UNIT_FL_OZ = "fl oz";

	/**
	 * Duration bounds in minutes. 960 minutes is 16 hours of sleep and 120 minutes is 2 hours of
	 * feeding.
	 */
	public static final int MIN_FEED_TIME = 0;
	public static final int MAX_FEED_TIME = 120;
	public static final int MIN_SLEEP_TIME = 0;
	public static final int MAX_SLEEP_TIME = 960;

	/**
	 * The ml and fl oz limits agree roughly at about 29.6 ml per fluid ounce. For example, 500 ml
	 * is about 16.9 fl oz, which rounds to 17, and 700 ml is about 23.7, which rounds to 24.
	 */
	public static final float MAX_MILK_BOTTLE_AMOUNT_IN_ML = 500;
	public static final float MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ = 17;
	public static final float MAX_PUMPING_AMOUNT_IN_ML = 700;
	public static final float MAX_PUMPING_AMOUNT_IN_FLOZ = 24;
	public static final float MAX_FOOD_AMOUNT_IN_ML = 700;
	public static final float MAX_FOOD_AMOUNT_IN_FLOZ = 24;

	/**
	 * Temperature bounds in Celsius. The default of 36.5 lies inside the 33 to 44 range.
	 */
	public static final float DEFAULT_TEMP_C = 36.5f;
	public static final float MIN_TEMP_C = 33.0f;
	public static final float MAX_TEMP_C = 44.0f;
	public static final String KEY_TEMP_UNIT_C = "C";
	public static final String KEY_TEMP_UNIT_F = "F";

	public static final String KEY_FEED_WEIGHT_UNIT_GRAM = "g";
	public static final String KEY_FEED_WEIGHT_UNIT_OZ = "oz";

	/**
	 * Created lazily by getInstance under the class lock, and never reset, so one helper serves
	 * the whole process.
	 */
	private static ActivityRecordDatabaseHelper sInstance;
	/**
	 * Static, but set from the instance constructor with the application context that getInstance
	 * passes. The static getTargetDateOfSleep uses it for its log formatting.
	 */
	private static Context mCtx;
	/**
	 * Shared connection, opened on demand by the methods that use it. Methods built on
	 * getReadableDb take their connection from the helper directly instead.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Action counter held in memory. createDatabase(boolean) reloads it from preferences.
	 */
	private long mCurrentCount = 0L;

	/**
	 * Private so that getInstance is the only way to obtain the helper. The null factory argument
	 * makes SQLite use its default cursor factory.
	 */
	private ActivityRecordDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
		mCtx = context;
		Log.w(TAG, "ActivityRecordDatabaseHelper: db=" + DATABASE_NAME + ", version=" + DB_VERSION);
	}

	/**
	 * Synchronized on the class so two threads cannot both see null and each build a helper. Only
	 * the first caller's context is used, and only its application context, so later contexts are
	 * ignored.
	 */
	public static synchronized ActivityRecordDatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ActivityRecordDatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Builds the schema shared by both tables. 'if not exists' lets createDatabase run on every
	 * open without failing on tables that already exist. deleted defaults to 0 and dirty to 1, so
	 * a row inserted without them counts as live and unsynced.
	 */
	private String getSqlForCreateDatabase(String tableName) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE if not exists ").append(tableName);
		buffer.append(" (").append(COLUMN_KEY_ID).append(" integer primary key");
		buffer.append(", ").append(COLUMN_MILLIS).append(" integer not null");
		buffer.append(", ").append(COLUMN_TIME_BIND).append(" text not null");
		buffer.append(", ").append(COLUMN_TYPE).append(" text not null");
		buffer.append(", ").append(COLUMN_2ND_INFO).append(" text");
		buffer.append(", ").append(COLUMN_SPENT_TIME).append(" integer");
		buffer.append(", ").append(COLUMN_SPENT_TIME2).append(" integer");
		buffer.append(", ").append(COLUMN_END_MILLIS).append(" integer");
		buffer.append(", ").append(COLUMN_POSITION).append(" text");
		buffer.append(", ").append(COLUMN_AMOUNT).append(" integer");
		buffer.append(", ").append(COLUMN_ITEM_NAME).append(" text");
		buffer.append(", ").append(COLUMN_WASTE).append(" text");
		buffer.append(", ").append(COLUMN_MEMO).append(" text");
		buffer.append(", ").append(COLUMN_SLEEP).append(" text");
		buffer.append(", ").append(COLUMN_VOLUME_UNIT).append(" text");
		buffer.append(", ").append(COLUMN_ACTIVITY_ID).append(" text");
		buffer.append(", ").append(COLUMN_TEMP_ID).append(" text");
		buffer.append(", ").append(COLUMN_BABY_OID).append(" text");
		buffer.append(", ").append(COLUMN_TAGS).append(" text");
		buffer.append(", ").append(COLUMN_IMAGE_ID).append(" text");
		buffer.append(", ").append(COLUMN_AMOUNT_STD).append(" integer");
		buffer.append(", ").append(COLUMN_TARGET_DATE).append(" text");
		buffer.append(", ").append(COLUMN_POO_TYPE).append(" text");
		buffer.append(", ").append(COLUMN_HOSPITAL_TYPE).append(" text");
		buffer.append(", ").append(COLUMN_HOSPITAL_DETAIL).append(" text");
		buffer.append(", ").append(COLUMN_VISIT_REASON).append(" text");
		buffer.append(", ").append(COLUMN_UPDATED_AT).append(" integer");
		buffer.append(", ").append(COLUMN_DELETED).append(" integer default 0");
		buffer.append(", ").append(COLUMN_DIRTY).append(" integer default 1");
		buffer.append(");");
		return buffer.toString();
	}

	/**
	 * Creates whichever of the two tables is missing. Repeat calls leave existing tables and their
	 * rows untouched.
	 */
	private void createDatabase(SQLiteDatabase database)
	{
		database.execSQL(getSqlForCreateDatabase(TABLE_NAME));
		database.execSQL(getSqlForCreateDatabase(PATTERN_MODE_TABLE_NAME));
	}
	@Override
	public void onCreate(SQLiteDatabase database) {
		createDatabase(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "onUpgrade: db=" + db.getPath() + ", oldVersion=" + oldVersion + ", newVersion=" + newVersion);
		if (oldVersion < 2) {
			// add temp_id
			try {
				db.beginTransaction();
				// SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given,
				// hence DEFAULT ''. Existing rows get an empty temp id.
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TEMP_ID + " TEXT NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE " + PATTERN_MODE_TABLE_NAME + " ADD COLUMN " + COLUMN_TEMP_ID + " TEXT NOT NULL DEFAULT ''");
				db.setTransactionSuccessful();
			}
			catch(Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
			finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Opens mDatabase itself when needed and returns quietly if that fails. Callers run it right
	 * after they first open mDatabase.
	 */
	public void checkAndFixColumns() {
		long startTime = System.currentTimeMillis();
		if(mDatabase == null || !mDatabase.isOpen()) {
			try {
				mDatabase = getWritableDb();
			}
			catch(Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return;
			}
		}
		// Selects _id = 0 only to obtain a cursor whose column names reflect the table. No row
		// values are read.
		Cursor c = mDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_KEY_ID + " = 0", null);
		// getColumnIndex returns -1 for a missing column, so this branch runs only when the main
		// table lacks temp_id. The pattern table is altered in the same transaction.
		if(c.getColumnIndex(COLUMN_TEMP_ID) < 0) {
			// ADD temp_id
			Log.w(TAG, " ADD COLUMN " + COLUMN_VOLUME_UNIT);
			try {
				mDatabase.beginTransaction();
				mDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TEMP_ID + " TEXT NOT NULL DEFAULT ''");
				mDatabase.execSQL("ALTER TABLE " + PATTERN_MODE_TABLE_NAME + " ADD COLUMN " + COLUMN_TEMP_ID + " TEXT NOT NULL DEFAULT ''");
				mDatabase.setTransactionSuccessful();
			}
			catch(Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
			finally {
				mDatabase.endTransaction();
			}
		}
		c.close();
		Log.d(TAG, "Time in checkAndFixColumns() : " + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Opens the writable database, which creates or upgrades it as needed, ensures both tables
	 * exist, and then closes it. Any exception yields false. Methods that later find mDatabase
	 * closed reopen it.
	 */
	public boolean touch() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDb();
			createDatabase(db);
			return true;
		}
		catch(Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}
		finally {
			if(db != null) {
				db.close();
				db = null;
			}
		}
	}

	public String getDbName() { return DATABASE_NAME; }
	public String getTableName() { return TABLE_NAME; }
	public String getPatternModeTableName() { return PATTERN_MODE_TABLE_NAME; }

	/**
	 * Thin wrappers over SQLiteOpenHelper. Both usually return the same cached database object,
	 * which is read-only only when it cannot be opened for writing.
	 */
	public SQLiteDatabase getReadableDb() { return this.getReadableDatabase(); }
	public SQLiteDatabase getWritableDb() { return this.getWritableDatabase(); }

	/**
	 * Uses the long label variants.
	 */
	public String getStringByKey(Context context, String key) {
		return getStringByKey(context, key, false);
	}

	/**
	 * One switch covers type, position, diaper, sleep and hospital keys, since their values do not
	 * collide: 'B' is a position while 'both' is a diaper type. isShort changes only LTR, RTL and
	 * the diaper 'both' labels. An unknown key returns '' after logging a stack trace, and a null
	 * key throws NullPointerException from the String switch.
	 */
	public String getStringByKey(Context context, String key, boolean isShort) {
		String result = "";

		switch(key) {
			case KEY_MOTHER_MILK_FEED:
				result = context.getString(R.string.mother_milk);
				break;
			case KEY_MOTHER_MILK_BOTTLE:
				result = context.getString(R.string.mother_milk_bottle);
				break;
			case KEY_MOTHER_MILK_PUMP:
				result = context.getString(R.string.mother_milk_pump);
				break;
			case KEY_DRY_MILK:
				result = context.getString(R.string.dry_milk);
				break;
			case KEY_FOOD:
				result = context.getString(R.string.food);
				break;
			case KEY_DIAPER:
				result = context.getString(R.string.diaper);
				break;
			case KEY_SLEEP:
				result = context.getString(R.string.sleep);
				break;
			case KEY_HOSPITAL:
				result = context.getString(R.string.hospital);
				break;
			case KEY_BATH:
				result = context.getString(R.string.bath);
				break;
			case KEY_DIRECTION_NONE:
				result = context.getString(R.string.none_of_feeding_position_type);
				break;
			case KEY_DIRECTION_LEFT:
				result = context.getString(R.string.left_of_feeding_position_type);
				break;
			case KEY_DIRECTION_RIGHT:
				result = context.getString(R.string.right_of_feeding_position_type);
				break;
			case KEY_DIRECTION_BOTH:
				result = context.getString(R.string.both_of_feeding_position_type);
				break;
			case KEY_DIRECTION_BOTH_LEFT_TO_RIGHT:
				if(isShort)
					result = context.getString(R.string.both_left_to_right_feeding_position_type__short);
				else
					result = context.getString(R.string.both_left_to_right_feeding_position_type);
				break;
			case KEY_DIRECTION_BOTH_RIGHT_TO_LEFT:
				if(isShort)
					result = context.getString(R.string.both_right_to_left_feeding_position_type__short);
				else
					result = context.getString(R.string.both_right_to_left_feeding_position_type);
				break;
			case KEY_DIRECTION_BOTH_AT_ONCE:
				result = context.getString(R.string.both_at_once_of_feeding_position_type);
				break;
			case KEY_DIAPER_TYPE_FECES:
				result = context.getString(R.string.feces);
				break;
			case KEY_DIAPER_TYPE_URINE:
				result = context.getString(R.string.urine);
				break;
			case KEY_DIAPER_TYPE_BOTH:
				if(isShort)
					result = context.getString(R.string.both_urine_and_feces);
				else
					result = context.getString(R.string.both_urine_and_feces_title);
				break;
			case KEY_SLEEP_TYPE_DAY:
				result = context.getString(R.string.day_of_sleep_type);
				break;
			case KEY_SLEEP_TYPE_NIGHT:
				result = context.getString(R.string.night_of_sleep_type);
				break;
			case KEY_HOSPITAL_TYPE_CHECKUP:
				result = context.getString(R.string.hospital_type_checkup);
				break;
			case KEY_HOSPITAL_TYPE_DISEASE:
				result = context.getString(R.string.hospital_type_disease);
				break;
			case KEY_TEMPERATURE:
				result = context.getString(R.string.temperature);
				break;
			case KEY_MEDICINE:
				result = context.getString(R.string.medicine);
				break;
			case KEY_SNACK:
				result = context.getString(R.string.snack);
				break;
			case KEY_PLAY:
				result = context.getString(R.string.play);
				break;
			case KEY_ETC:
				result = context.getString(R.string.etc);
				break;
			default:
				Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
				Log.w(TAG, Log.getStackTraceString(new Exception("unknown type: " + key)));
		}

		return result;
	}

	/**
	 * Only type keys are handled, so a position or diaper key takes the colorPrimary default after
	 * being logged. Snack, play and etc share the etc colour.
	 */
	public int getColorByKey(Context context, String key) {
		int color = ContextCompat.getColor(context, R.color.colorPrimary);

		switch(key) {
			case KEY_MOTHER_MILK_FEED:
				color = ContextCompat.getColor(context, R.color.breast_feeding);
				break;
			case KEY_MOTHER_MILK_BOTTLE:
				color = ContextCompat.getColor(context, R.color.pumped);
				break;
			case KEY_MOTHER_MILK_PUMP:
				color = ContextCompat.getColor(context, R.color.pumping);
				break;
			case KEY_DRY_MILK:
				color = ContextCompat.getColor(context, R.color.dry_milk);
				break;
			case KEY_FOOD:
				color = ContextCompat.getColor(context, R.color.weaning);
				break;
			case KEY_DIAPER:
				color = ContextCompat.getColor(context, R.color.diaper);
				break;
			case KEY_SLEEP:
				color = ContextCompat.getColor(context, R.color.sleep);
				break;
			case KEY_HOSPITAL:
				color = ContextCompat.getColor(context, R.color.hospital);
				break;
			case KEY_BATH:
				color = ContextCompat.getColor(context, R.color.bath);
				break;
			case KEY_TEMPERATURE:
				color = ContextCompat.getColor(context, R.color.temperature);
				break;
			case KEY_MEDICINE:
				color = ContextCompat.getColor(context, R.color.medicine);
				break;
			case KEY_SNACK:
				color = ContextCompat.getColor(context, R.color.etc);
				break;
			case KEY_PLAY:
				color = ContextCompat.getColor(context, R.color.etc);
				break;
			case KEY_ETC:
				color = ContextCompat.getColor(context, R.color.etc);
				break;
			default:
				Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
				Log.w(TAG, Log.getStackTraceString(new Exception("unknown type: " + key)));
		}

		return color;
	}

	/**
	 * Takes the same key set as getColorByKey, but the fallback is the etc drawable, so an unknown
	 * key is drawn like an etc item.
	 */
	public int getResIdByKey(Context context, String key) {
		int resId = R.drawable.daily_buttons_etc;

		switch(key) {
			case KEY_MOTHER_MILK_FEED:
				resId = R.drawable.daily_buttons_breast_feeding;
				break;
			case KEY_MOTHER_MILK_BOTTLE:
				resId = R.drawable.daily_buttons_pumped;
				break;
			case KEY_MOTHER_MILK_PUMP:
				resId = R.drawable.daily_buttons_pumping;
				break;
			case KEY_DRY_MILK:
				resId = R.drawable.daily_buttons_dry;
				break;
			case KEY_FOOD:
				resId = R.drawable.daily_buttons_weaning;
				break;
			case KEY_DIAPER:
				resId = R.drawable.daily_buttons_diaper;
				break;
			case KEY_SLEEP:
				resId = R.drawable.daily_buttons_sleeping;
				break;
			case KEY_HOSPITAL:
				resId = R.drawable.daily_buttons_hospital;
				break;
			case KEY_BATH:
				resId = R.drawable.daily_buttons_bath;
				break;
			case KEY_TEMPERATURE:
				resId = R.drawable.daily_buttons_temperature;
				break;
			case KEY_MEDICINE:
				resId = R.drawable.daily_buttons_medicine;
				break;
			case KEY_SNACK:
				resId = R.drawable.daily_buttons_snack;
				break;
			case KEY_PLAY:
				resId = R.drawable.daily_buttons_play;
				break;
			case KEY_ETC:
				resId = R.drawable.daily_buttons_etc;
				break;
			default:
				Log.e(TAG, "\n\n ===> unknown type! : " + key + "\n\n");
				Log.w(TAG, Log.getStackTraceString(new Exception("unknown type: " + key)));
		}

		return resId;
	}

	/**
	 * Returns the newest non-deleted row of any type for the baby. With no rows, millis stays -1
	 * and type stays ''. If the query throws, errorCode -10 marks the result. Unlike the feed,
	 * waste and sleep variants, it stores nothing.
	 */
	public LastEventInfo getLastItemTime(String babyId) {
		LastEventInfo lastEventInfo = new LastEventInfo();
		SQLiteDatabase db = this.getReadableDb();

		long millis = -1;
		String type = "";
		String[] columns = new String[]{COLUMN_MILLIS, COLUMN_TYPE};
		// A null id would make query throw on the null bind argument, so it is replaced by a
		// generated string, and the query looks for that string instead.
		if(babyId == null)
			babyId = "no id - " + System.currentTimeMillis();
		String[] selectionArgs = new String[]{babyId};

		Cursor c = null;
		boolean error = false;
		synchronized(EvvoLin.dbLock) {
			try {
				// Limit '1' combined with millis DESC fetches only the latest row.
				c = db.query(TABLE_NAME, columns, COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0", selectionArgs, null, null, COLUMN_MILLIS + " DESC", "1");
			} catch (Exception e) {
				error = true;
				Log.e(TAG, "LastItem Exception: " + e.getMessage());
			} catch (StackOverflowError e) {
				error = true;
				Log.e(TAG, "StackOverflowError");
			} catch (Error e) {
				error = true;
				Log.e(TAG, "Error");
			} catch (Throwable e) {
				error = true;
				Log.e(TAG, "Throwable");
			}

			if (error) {
				Log.e(TAG, "Error while querying for getLastItemTime()!");
				lastEventInfo.errorCode = -10;
				lastEventInfo.millis = -1;
				lastEventInfo.type = "";
				return lastEventInfo;
			}

			if (c.moveToFirst()) {
				millis = c.getLong(c.getColumnIndex(COLUMN_MILLIS));
				type = c.getString(c.getColumnIndex(COLUMN_TYPE));
				Log.d(TAG, "Type: " + type.toString() + " millis: " + String.format("%d", millis));
				Log.d(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, millis, true));
			}

			c.close();
		}

		lastEventInfo.millis = millis;
		lastEventInfo.type = type;

		return lastEventInfo;
	}

	/**
	 * Goes through getLastFeedTimeList(babyId, 1), so it also saves the first result through
	 * saveLastFeedTimeToStore. Returns null when the list is null or empty.
	 */
	public LastEventInfo getLastFeedTime(String babyId) {
		ArrayList<LastEventInfo> lastEventInfoList = getLastFeedTimeList(babyId);

		if(lastEventInfoList != null && lastEventInfoList.size() > 0)
			return lastEventInfoList.get(0);
		else
			return null;
	}

	/**
	 * Works on a custom type set. Unlike the one-argument form, nothing is saved. Returns the
	 * first entry, which can be an error entry with errorCode -10, or null when there are no rows
	 * or the query threw an Exception.
	 */
	public LastEventInfo getLastFeedTime(String babyId, String[] types) {
		ArrayList<LastEventInfo> lastEventInfoList = getLastFeedTimeList(babyId, types, 1);

		if(lastEventInfoList != null && lastEventInfoList.size() > 0)
			return lastEventInfoList.get(0);
		else
			return null;
	}

	public ArrayList<LastEventInfo> getLastFeedTimeList(String babyId) {
		return getLastFeedTimeList(babyId, 1);
	}

	/**
	 * The default feed set is breast feeding, pumped-milk bottle, dry milk and weaning, so pumping
	 * is left out. Only a first entry without an error is saved, so an error entry never
	 * overwrites the stored last feed.
	 */
	public ArrayList<LastEventInfo> getLastFeedTimeList(String babyId, int requestCount) {

		ArrayList<LastEventInfo> lastEventInfoList = getLastFeedTimeList(babyId, new String[]{ KEY_MOTHER_MILK_FEED, KEY_MOTHER_MILK_BOTTLE, KEY_DRY_MILK, KEY_FOOD }, requestCount);
		if(lastEventInfoList != null && lastEventInfoList.size() > 0 && !lastEventInfoList.get(0).hasError()) {
			lastEventInfoList.get(0).saveLastFeedTimeToStore(mCtx, babyId);
		}

		return lastEventInfoList;
	}

	/**
	 * The type test is built by concatenation. For example, types {a, b} give "baby_oid = ? AND
	 * deleted = 0 AND (type='a' OR type='b')". An empty array adds no type test, so every type
	 * matches. Rows come back newest first, at most requestCount of them.
	 */
	public ArrayList<LastEventInfo> getLastFeedTimeList(String babyId, String[] types, int requestCount) {
		ArrayList<LastEventInfo> lastEventInfoList = new ArrayList<>();
		SQLiteDatabase database = this.getReadableDb();

		String[] columns = new String[] { COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SPENT_TIME, COLUMN_SPENT_TIME2, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT, COLUMN_POSITION };
		String selection = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0";
		boolean started = false;

		for(int i=0; i < types.length; i++) {
			if(i == 0) {
				selection += " AND (";
				started = true;
			} else if(i > 0) {
				selection += " OR ";
			}
			selection += COLUMN_TYPE + "='" + types[i] + "'";
		}
		if(started)
			selection += ")";

		// A null babyId skips the query and returns a one-element list holding an error entry with
		// errorCode -10 and an ml unit.
		if(babyId == null) {
			Log.w(TAG, "babyId is null");
			LastEventInfo lastErrorInfo = new LastEventInfo();
			lastErrorInfo.errorCode = -10;
			lastErrorInfo.millis = -1;
			lastErrorInfo.type = "";
			lastErrorInfo.spentTime = 0;
			lastErrorInfo.amount = 0;
			lastErrorInfo.amountUnit = "ml";
			lastErrorInfo.position = "";
			lastEventInfoList.add(lastErrorInfo);

			return lastEventInfoList;
		}

		String [] selectionArgs = new String[]{ babyId };

		Cursor cursor = null;
		boolean error = false;
		synchronized(EvvoLin.dbLock) {
			try {
				cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, COLUMN_MILLIS + " DESC", String.valueOf(requestCount));
			} catch (Exception e) {
				error = true;
				Log.e(TAG, "LastFeedTime Exception: " + e.getMessage());
				// An Exception returns null, while Errors fall through to the error-entry list
				// below, so callers see both null and error entries.
				return null;
			} catch (StackOverflowError e) {
				error = true;
				Log.e(TAG, "StackOverflowError");
			} catch (Error e) {
				error = true;
				Log.e(TAG, "Error");
			} catch (Throwable e) {
				error = true;
				Log.e(TAG, "Throwable");
			}

			if (cursor != null && !error) {
				while (!cursor.isClosed() && cursor.moveToNext()) {
					long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
					long endMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
					String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
					int spentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
					int spentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));
					float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
					String amountUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
					String position = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));
					Log.d(TAG, "Type: " + type + ", millis: " + millis + ", spentTime:" + spentTime + ", spentTime2:" + spentTime2 + ", position:" + position);
					Log.d(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, millis, false));

					LastEventInfo lastEventInfo = new LastEventInfo();
					lastEventInfo.millis = millis;
					// end_millis is not always set, so any value not after millis is replaced by
					// millis. For example, a stored 0 with millis 1000 gives endMillis 1000.
					lastEventInfo.endMillis = (endMillis > millis) ? endMillis : millis;
					lastEventInfo.type = type;
					lastEventInfo.amount = amount;
					lastEventInfo.amountUnit = amountUnit;
					// Breast-feeding time depends on position. With spent_time 10 and spent_time2
					// 7, B, LTR or RTL gives 17 and R gives 7, while L, U, BL=R or any other value
					// keeps 10.
					if (lastEventInfo.type.equals(KEY_MOTHER_MILK_FEED)) {
						if (KEY_DIRECTION_BOTH.equals(position) || KEY_DIRECTION_BOTH_LEFT_TO_RIGHT.equals(position) || KEY_DIRECTION_BOTH_RIGHT_TO_LEFT.equals(position))
							spentTime += spentTime2;
						else if (KEY_DIRECTION_RIGHT.equals(position))
							spentTime = spentTime2;
						lastEventInfo.spentTime = spentTime;
						lastEventInfo.position = position;
					}
					else if (lastEventInfo.type.equals(KEY_MOTHER_MILK_BOTTLE) || lastEventInfo.type.equals(KEY_DRY_MILK) || lastEventInfo.type.equals(KEY_FOOD)) {
						lastEventInfo.spentTime = spentTime;
						lastEventInfo.position = "";
					}
					else {
						lastEventInfo.spentTime = 0;
						lastEventInfo.position = "";
					}
					lastEventInfoList.add(lastEventInfo);
				}

				cursor.close();
			} else {
				Log.e(TAG, "Error while querying for getLastFeedTime()!");
				LastEventInfo lastErrorInfo = new LastEventInfo();
				lastErrorInfo.errorCode = -10;
				lastErrorInfo.millis = -1;
				lastErrorInfo.type = "";
				lastErrorInfo.spentTime = 0;
				lastErrorInfo.amount = 0;
				lastErrorInfo.amountUnit = "ml";
				lastErrorInfo.position = "";
				lastEventInfoList.add(lastErrorInfo);

				return lastEventInfoList;
			}
		}

		return lastEventInfoList;
	}

	/**
	 * Totals liquid intake per calendar day, from the start of the day (days - 1) days back
	 * through the end of today. For example, days 3 at noon on the 10th gives the start of the 8th
	 * through the end of the 10th. A days value of 0 or less is treated as 1, meaning today only.
	 */
	public TotalAmounts getTotalAmountsOfDailyNursingBottle(String babyId, final int days) {
		int dayCount = days;
		if(dayCount <= 0)
			dayCount = 1;

		long now = System.currentTimeMillis();
		long startTime = EvvoLinUtils.getStartMillisFromDayMillis(now - ((dayCount - 1) * 24L * 3600L * 1000L));

		String[] columns = new String[] { COLUMN_MILLIS, COLUMN_TYPE, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT };
		// The time bounds are written into the SQL as numbers, and only the baby id is a bind
		// argument.
		String selection = "(" + COLUMN_TYPE + "='" + KEY_DRY_MILK + "' OR " + COLUMN_TYPE + "='" + KEY_MOTHER_MILK_BOTTLE + "' OR " + COLUMN_TYPE + "='" + KEY_FOOD + "') AND "
				+ COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_MILLIS + " >= "
				+ startTime + " AND " + COLUMN_MILLIS + " <= " + EvvoLinUtils.getEndMillisFromDayMillis(now);
		if(babyId == null)
			babyId = "no id - " + System.currentTimeMillis();
		String[] selectionArgs = new String[]{babyId};

		Cursor cursor;
		HashMap<String, Float> milkMap = null;
		HashMap<String, Float> bottleMap = null;
		HashMap<String, Float> nursingMap = null;

		synchronized(EvvoLin.dbLock) {
			try {
				SQLiteDatabase db = this.getReadableDb();
				// Returns null when there is no database or the query throws. When no rows match,
				// all three maps stay null and TotalAmounts receives nulls.
				if(db == null)
					return null;
				cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, COLUMN_MILLIS + " DESC");
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return null;
			}

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					nursingMap = new HashMap<>();
					milkMap = new HashMap<>();
					bottleMap = new HashMap<>();
					long start = System.currentTimeMillis();
					do {
						long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
						String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
						// Rows are grouped by EvvoLinUtils.getDateStringForKey(millis), so each
						// map has one key per calendar day that has data.
						String dateKey = EvvoLinUtils.getDateStringForKey(millis);

						float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
						// Amounts of 0 or less are skipped, which includes the -1 that addNewEvent
						// inserts. In a do-while loop, continue jumps to the moveToNext condition,
						// so iteration still advances.
						if(amount <= 0)
							continue;

						// The row's own unit is converted through
						// UnitUtils.convertVolumeUnitValue, so rows stored in different units add
						// up on one scale.
						float normalizedAmount = UnitUtils.convertVolumeUnitValue(amount, cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT)));

						if (KEY_DRY_MILK.equals(type)) {
							if (milkMap.containsKey(dateKey))
								milkMap.put(dateKey, milkMap.get(dateKey) + normalizedAmount);
							else
								milkMap.put(dateKey, normalizedAmount);
						}
						if (KEY_MOTHER_MILK_BOTTLE.equals(type)) {
							if (bottleMap.containsKey(dateKey))
								bottleMap.put(dateKey, bottleMap.get(dateKey) + normalizedAmount);
							else
								bottleMap.put(dateKey, normalizedAmount);
						}
						// nursingMap receives every counted row, weaning included, so it holds the
						// day's combined total. For example, converted amounts of 100 dry milk and
						// 60 bottle on one day give milk 100, bottle 60 and nursing 160 under that
						// day's key.
						if (nursingMap.containsKey(dateKey))
							nursingMap.put(dateKey, nursingMap.get(dateKey) + normalizedAmount);
						else
							nursingMap.put(dateKey, normalizedAmount);


					} while (cursor.moveToNext());
					Log.v(TAG, "calculation time = " + (System.currentTimeMillis() - start));
				}
				cursor.close();
			}
		}

		return new TotalAmounts(milkMap, bottleMap, nursingMap);
	}

	/**
	 * Covers today only and keys the map by type instead of day. Bottle and dry-milk volumes go
	 * through convertVolumeUnitValue, weaning through convertWeaningUnitValue, and breast feeding
	 * adds the minutes of both sides. For example, feeds of 10+5 and 0+8 minutes give
	 * breast_feeding = 23. Returns null when the database is null or the query throws.
	 */
	private HashMap<String, Float> getTotalAmountsOfDailyNursingNew(String babyId) {
		HashMap<String, Float> updatedNursingInHashMap = new HashMap<>();

		long now = System.currentTimeMillis();
		long startTime = EvvoLinUtils.getStartMillisFromDayMillis(now);

		String[] columns = new String[] { COLUMN_MILLIS, COLUMN_TYPE, COLUMN_AMOUNT, COLUMN_VOLUME_UNIT, COLUMN_SPENT_TIME, COLUMN_SPENT_TIME2 };
		String selection = "(" + COLUMN_TYPE + "='" + KEY_DRY_MILK + "' OR " + COLUMN_TYPE + "='" + KEY_MOTHER_MILK_BOTTLE + "' OR "
				+ COLUMN_TYPE + "='" + KEY_FOOD + "' OR " + COLUMN_TYPE + "='" + KEY_MOTHER_MILK_FEED + "') AND "
				+ COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_MILLIS + " >= "
				+ startTime + " AND " + COLUMN_MILLIS + " <= " + EvvoLinUtils.getEndMillisFromDayMillis(now);
		if(babyId == null)
			babyId = "no id - " + System.currentTimeMillis();
		String[] selectionArgs = new String[]{ babyId };

		Cursor cursor;
		synchronized(EvvoLin.dbLock) {
			try {
				SQLiteDatabase db = this.getReadableDb();
				if(db == null)
					return null;
				cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, COLUMN_MILLIS + " DESC");
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return null;
			}

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					long start = System.currentTimeMillis();
					do {
						String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
						if(KEY_MOTHER_MILK_BOTTLE.equals(type) || KEY_DRY_MILK.equals(type)) {
							float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
							if (amount <= 0)
								continue;

							float normalizedAmount = UnitUtils.convertVolumeUnitValue(amount, cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT)));
							if(updatedNursingInHashMap.containsKey(type))
								updatedNursingInHashMap.put(type, updatedNursingInHashMap.get(type) + normalizedAmount);
							else
								updatedNursingInHashMap.put(type, normalizedAmount);
						}
						else if(KEY_FOOD.equals(type)) {
							float amount = cursor.getFloat(cursor.getColumnIndex(COLUMN_AMOUNT));
							if (amount <= 0)
								continue;

							String amountUnit = cursor.getString(cursor.getColumnIndex(COLUMN_VOLUME_UNIT));
							float normalizedAmount = UnitUtils.convertWeaningUnitValue(amount, amountUnit);
							if(updatedNursingInHashMap.containsKey(type))
								updatedNursingInHashMap.put(type, updatedNursingInHashMap.get(type) + normalizedAmount);
							else
								updatedNursingInHashMap.put(type, normalizedAmount);
						}
						else if(KEY_MOTHER_MILK_FEED.equals(type)) {
							int spentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
							int spentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));
							// Both sides are summed regardless of position here, unlike
							// getLastFeedTimeList, which uses position to decide.
							int value = spentTime + spentTime2;

							if(value <= 0)
								continue;

							if(updatedNursingInHashMap.containsKey(type))
								updatedNursingInHashMap.put(type, updatedNursingInHashMap.get(type) + value);
							else
								updatedNursingInHashMap.put(type, (float) value);
						}
					} while (cursor.moveToNext());
					long runningTime =  System.currentTimeMillis() - start;
					Log.v(TAG, "calculation time = " + runningTime);
				}
				cursor.close();
			}
		}

		Log.d(TAG, "Nursing Map : " + EvvoLinUtils.getTimeDigitalClockStringFromMillisAndDuration(mCtx, startTime, EvvoLinUtils.getEndMillisFromDayMillis(now), true, Util.is24Format(mCtx)));
		Log.d(TAG, "Nursing Map : " + updatedNursingInHashMap.toString());

		return updatedNursingInHashMap;
	}

	/**
	 * Recomputes today's per-type totals, writes them into the baby's WidgetData together with the
	 * system volume unit and the current time, and persists them. It returns the bottle total that
	 * WidgetData derives from that map. A null map from the query is passed on unchanged.
	 */
	public float getTotalAmountOfTodayNursing(String babyId) {
		String volumeUnitStr = UnitUtils.getSystemVolumeUnit(mCtx);
		HashMap<String, Float> updatedNursingInHashMap = getTotalAmountsOfDailyNursingNew(babyId);

		long now = System.currentTimeMillis();

		WidgetData widgetData = WidgetData.getInstance(mCtx).loadFromStore(babyId);

		widgetData.setTodayKey("");
		widgetData.setTotalAmountUnitOfTodayNursingBottle(volumeUnitStr);
		widgetData.setUpdatedMillisOfTodayNursingBottle(now);
		widgetData.setTotalAmountOfTodayHashMap(mCtx, updatedNursingInHashMap);

		widgetData.putToStore();
		Log.d(TAG, "todayAmount = " + widgetData.getTotalAmountBottleOfToday(mCtx)
				+ ", updatedMillisOfBottleAmount = " + now);

		return widgetData.getTotalAmountBottleOfToday(mCtx);
	}

	/**
	 * Finds the latest non-deleted diaper row. The returned type is the diaper subtype (pee, poo
	 * or both), not 'diaper'. The result, including millis -1 when there are no rows, goes to
	 * WidgetData and saveLastWasteTimeToStore.
	 */
	public LastEventInfo getLastWasteTime(String babyId) {
		LastEventInfo lastEventInfo = new LastEventInfo();
		SQLiteDatabase db = this.getReadableDb();

		long millis = -1;
		String type = "";
		String[] columns = new String[]{COLUMN_MILLIS, COLUMN_TYPE, COLUMN_WASTE};
		// A null id returns errorCode -10 before any query and without saving. An Exception from
		// the query returns null instead.
		if(babyId == null) {
			Log.w(TAG, "babyId is null");
			lastEventInfo.errorCode = -10;
			lastEventInfo.millis = -1;
			lastEventInfo.type = "";
			return lastEventInfo;
		}
		String[] selectionArgs = new String[]{babyId};

		Cursor c = null;
		boolean error = false;
		String diaperType = "";
		synchronized(EvvoLin.dbLock) {
			try {
				c = db.query(TABLE_NAME, columns, COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_TYPE + "='" + KEY_DIAPER + "'", selectionArgs, null, null, COLUMN_MILLIS + " DESC", "1");
			} catch (Exception e) {
				error = true;
				Log.e(TAG, "LastWasteTime Exception: " + e.getMessage());
				return null;
			} catch (StackOverflowError e) {
				error = true;
				Log.e(TAG, "StackOverflowError");
			} catch (Error e) {
				error = true;
				Log.e(TAG, "Error");
			} catch (Throwable e) {
				error = true;
				Log.e(TAG, "Throwable");
			}

			if (error) {
				Log.e(TAG, "Error while querying for getLastWasteTime()!");
				lastEventInfo.errorCode = -10;
				lastEventInfo.millis = -1;
				lastEventInfo.type = "";
				return lastEventInfo;
			}

			if (c.moveToFirst()) {
				millis = c.getLong(c.getColumnIndex(COLUMN_MILLIS));
				type = c.getString(c.getColumnIndex(COLUMN_TYPE));
				diaperType = c.getString(c.getColumnIndex(COLUMN_WASTE));
				Log.d(TAG, "Type: " + type.toString() + ":" + diaperType.toString() + " millis: " + String.format("%d", millis));
				Log.d(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, millis, false));
			}

			c.close();
		}

		lastEventInfo.millis = millis;
		// The subtype from diaper_type replaces the row type, which is always 'diaper' under this
		// query.
		lastEventInfo.type = diaperType;

		// WidgetData is loaded for this baby, updated and written back, so other stored widget
		// fields are kept.
		WidgetData widgetData = WidgetData.getInstance(mCtx).loadFromStore(babyId);
		widgetData.setLastWasteTime(lastEventInfo);
		widgetData.putToStore();

		lastEventInfo.saveLastWasteTimeToStore(mCtx, babyId);
		return lastEventInfo;
	}

	/**
	 * Finds the latest non-deleted sleep row. type is the sleep subtype, and endMillis is raised
	 * to at least millis. With no rows, millis, endMillis and spentTime are all -1. The null-id
	 * and Error paths return errorCode -10 without saving, and an Exception returns null.
	 */
	public LastEventInfo getLastSleepTime(String babyId) {
		LastEventInfo lastEventInfo = new LastEventInfo();
		SQLiteDatabase db = this.getReadableDb();

		long millis = -1;
		long endMillis = -1;
		String type = "";
		int spentTime = -1;
		String [] columns = new String[]{COLUMN_MILLIS, COLUMN_END_MILLIS, COLUMN_TYPE, COLUMN_SLEEP, COLUMN_SPENT_TIME};
		if(babyId == null) {
			Log.w(TAG, "babyId is null");
			lastEventInfo.errorCode = -10;
			lastEventInfo.millis = -1;
			lastEventInfo.type = "";
			lastEventInfo.spentTime = 0;
			return lastEventInfo;
		}
		String [] selectionArgs = new String[]{babyId};

		Cursor c = null;
		boolean error = false;
		String sleepType = "";
		synchronized(EvvoLin.dbLock) {
			try {
				c = db.query(TABLE_NAME, columns, COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_TYPE + "='" + KEY_SLEEP + "'", selectionArgs, null, null, COLUMN_MILLIS + " DESC", "1");
			} catch (Exception e) {
				error = true;
				Log.e(TAG, "LastSleepTime Exception: " + e.getMessage());
				return null;
			} catch (StackOverflowError e) {
				error = true;
				Log.e(TAG, "StackOverflowError");
			} catch (Error e) {
				error = true;
				Log.e(TAG, "Error");
			} catch (Throwable e) {
				error = true;
				Log.e(TAG, "Throwable");
			}

			if (error) {
				Log.e(TAG, "Error while querying for getLastSleepTime()!");
				lastEventInfo.errorCode = -10;
				lastEventInfo.millis = -1;
				lastEventInfo.type = "";
				lastEventInfo.spentTime = 0;
				return lastEventInfo;
			}

			if (c.moveToFirst()) {
				millis = c.getLong(c.getColumnIndex(COLUMN_MILLIS));
				endMillis = c.getLong(c.getColumnIndex(COLUMN_END_MILLIS));
				type = c.getString(c.getColumnIndex(COLUMN_TYPE));
				sleepType = c.getString(c.getColumnIndex(COLUMN_SLEEP));
				spentTime = c.getInt(c.getColumnIndex(COLUMN_SPENT_TIME));

				Log.d(TAG, "Type: " + type.toString() + ":" + sleepType.toString() + " millis: " + String.format("%d", millis) + ", spentTime:" + spentTime);
				Log.d(TAG, " => " + EvvoLinUtils.getTimeStringFromMillis(mCtx, millis, true));
			}

			c.close();
		}

		lastEventInfo.millis = millis;
		// Example: with no row, both values are -1, so endMillis becomes millis, which is -1. A
		// NULL end stored before the start is also replaced by the start.
		lastEventInfo.endMillis = (endMillis > millis)? endMillis: millis;
		lastEventInfo.type = sleepType;
		lastEventInfo.spentTime = spentTime;

		lastEventInfo.saveLastSleepTimeToStore(mCtx, babyId);
		return lastEventInfo;
	}

	public long getActionCount() {
		return this.mCurrentCount;
	}

	/**
	 * The count is kept in memory and in the "evvolin_pref" preferences. createDatabase(boolean)
	 * reloads it from there.
	 */
	public void setActionCount(long count) {
		this.mCurrentCount = count;

		mCtx.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putLong("current_count", this.mCurrentCount).apply();
	}

	/**
	 * Prepares mDatabase. It reloads the action count, opens the connection and checks its columns
	 * if needed, drops both tables when force is true, then creates missing tables. Drop and
	 * create failures are only printed, so the method returns false only when opening fails.
	 */
	public boolean createDatabase(boolean force) {
		// The in-memory count is refreshed from preferences on every call, before the lock is
		// taken.
		this.mCurrentCount = mCtx.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getLong("current_count", 0L);

		synchronized(EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return false;
				}

				checkAndFixColumns();
			}

			if (force) {
				try {
					// DROP TABLE without IF EXISTS throws when the table is missing. The catch
					// still lets the create step below run.
					mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
					mDatabase.execSQL("DROP TABLE " + PATTERN_MODE_TABLE_NAME + ";");
					Log.w("ActivityDBHelper DB", "table removed!");
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			try {
				// Recreates whatever was dropped, or does nothing when both tables exist.
				createDatabase(mDatabase);
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	}

	/**
	 * The public overloads take (rowId, babyId), while the private one takes (babyId, tableName,
	 * rowId).
	 */
	public DailyRecordItem getEventData(long rowId, String babyId) {
		return getEventData(babyId, TABLE_NAME, rowId);
	}

	public DailyRecordItem getEventDataFromPatternData(long rowId, String babyId) {
		return getEventData(babyId, PATTERN_MODE_TABLE_NAME, rowId);
	}

	/**
	 * Reads one row by _id from the given table. Unlike the activity-id and temp-id readers, it
	 * never returns null: a missing row, or a row that belongs to another baby, yields a blank
	 * DailyRecordItem, so callers must inspect its fields.
	 */
	private DailyRecordItem getEventData(String babyId, String tableName, long rowId) {
		DailyRecordItem dri = new DailyRecordItem();

		String whereClause, groupBy = null, having = null, orderBy = null, limit = null;
		boolean distinct = true;
		String[] whereArgs, columns = null;
		synchronized(EvvoLin.dbLock) {
			if(this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();

			whereArgs = new String[]{ Long.toString(rowId) };
			whereClause = COLUMN_KEY_ID + " = ?";
			// distinct over all columns with a unique _id changes nothing, and at most one row
			// comes back.
			Cursor c = mDatabase.query(distinct, tableName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
			if (c != null) {
				if (!c.moveToFirst()) {
					Log.w("ActivityDBHelper DB", "moveToFirst() returned false! " + Log.getStackTraceString(new Exception("Trace!")));
					c.close();
					return dri;
				}
				else {
					// The row is handed out only when its baby_oid equals the given id. A null id
					// becomes a generated string that has to equal the stored baby_oid.
					if(babyId == null)
						babyId = "no id - " + System.currentTimeMillis();
					String id = c.getString(c.getColumnIndex(COLUMN_BABY_OID));
					if (!babyId.equals(id)) {
						Log.w("ActivityDBHelper DB", "rowId found but different baby id!");
						c.close();
						return dri;
					}
				}

				long millis = c.getLong(c.getColumnIndex(COLUMN_MILLIS));
				long endMillis = c.getLong(c.getColumnIndex(COLUMN_END_MILLIS));
				String type = c.getString(c.getColumnIndex(COLUMN_TYPE));
				int spentTime = c.getInt(c.getColumnIndex(COLUMN_SPENT_TIME));
				int spentTime2 = c.getInt(c.getColumnIndex(COLUMN_SPENT_TIME2));
				String position = c.getString(c.getColumnIndex(COLUMN_POSITION));
				float amount = c.getFloat(c.getColumnIndex(COLUMN_AMOUNT));
				String itemName = c.getString(c.getColumnIndex(COLUMN_ITEM_NAME));
				String waste = c.getString(c.getColumnIndex(COLUMN_WASTE));
				String memo = c.getString(c.getColumnIndex(COLUMN_MEMO));
				String sleep = c.getString(c.getColumnIndex(COLUMN_SLEEP));
				String volumeUnit = c.getString(c.getColumnIndex(COLUMN_VOLUME_UNIT));
				String activityId = c.getString(c.getColumnIndex(COLUMN_ACTIVITY_ID));
				String tempId = c.getString(c.getColumnIndex(COLUMN_TEMP_ID));
				String babyOid = c.getString(c.getColumnIndex(COLUMN_BABY_OID));
				String tags = c.getString(c.getColumnIndex(COLUMN_TAGS));
				String imageId = c.getString(c.getColumnIndex(COLUMN_IMAGE_ID));
				float amountStd = c.getFloat(c.getColumnIndex(COLUMN_AMOUNT_STD));
				String targetDate = c.getString(c.getColumnIndex(COLUMN_TARGET_DATE));
				long updatedAt = c.getLong(c.getColumnIndex(COLUMN_UPDATED_AT));
				int dirty = c.getInt(c.getColumnIndex(COLUMN_DIRTY));
				String pooColor = c.getString(c.getColumnIndex(COLUMN_POO_TYPE));
				String hospitalType = c.getString(c.getColumnIndex(COLUMN_HOSPITAL_TYPE));
				String visitReason = c.getString(c.getColumnIndex(COLUMN_VISIT_REASON));
				String hospitalDetails = c.getString(c.getColumnIndex(COLUMN_HOSPITAL_DETAIL));

				// setData fills the core fields, and the sync and detail fields follow one by one.
				// The id comes from the rowId argument instead of being read back.
				dri.setData(millis, endMillis, type, spentTime, spentTime2, position, amount, itemName, waste, memo, sleep, volumeUnit);
				dri.setId(rowId);
				dri.setActivityId(activityId);
				dri.setTempId(tempId);
				dri.setBabyOid(babyOid);
				dri.setTags(tags);
				dri.setImageId(imageId);
				dri.setAmountStd(amountStd);
				dri.setTargetDate(targetDate);
				dri.setUpdatedAt(updatedAt);
				dri.setDirty(dirty);
				dri.setPooColor(pooColor);
				dri.setHospitalType(hospitalType);
				dri.setVisitReason(visitReason);
				dri.setHospitalDetails(hospitalDetails);

				c.close();
			}

			return dri;
		}
	}

	/**
	 * Searches the main table only and returns null when no row has that activity id. There is no
	 * deleted filter, so soft-deleted rows are found too. With several matches, the first row the
	 * query yields is used.
	 */
	public DailyRecordItem getEventDataByActivityId(String activityId) {
		DailyRecordItem data = null;
		
		String whereClause, groupBy = null, having = null, orderBy = null, limit = null;
		boolean distinct = true;
		String[] whereArgs, columns = null;
		synchronized(EvvoLin.dbLock) {
			if(this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();
	
			whereArgs = new String[] { activityId };
			whereClause = COLUMN_ACTIVITY_ID + " = ?";
			Cursor c = mDatabase.query(distinct, TABLE_NAME, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
			if (c != null) {
				if (!c.moveToFirst()) {
					Log.w("ActivityDBHelper DB", "moveToFirst() returned false! " + Log.getStackTraceString(new Exception("Trace!")));
					c.close();
					return data;
				}
	
				long rowId = c.getLong(c.getColumnIndex(COLUMN_KEY_ID));
				long millis = c.getLong(c.getColumnIndex(COLUMN_MILLIS));
				long endMillis = c.getLong(c.getColumnIndex(COLUMN_END_MILLIS));
				String type = c.getString(c.getColumnIndex(COLUMN_TYPE));
				int spentTime = c.getInt(c.getColumnIndex(COLUMN_SPENT_TIME));
				int spentTime2 = c.getInt(c.getColumnIndex(COLUMN_SPENT_TIME2));
				String position = c.getString(c.getColumnIndex(COLUMN_POSITION));
				float amount = c.getFloat(c.getColumnIndex(COLUMN_AMOUNT));
				String itemName = c.getString(c.getColumnIndex(COLUMN_ITEM_NAME));
				String waste = c.getString(c.getColumnIndex(COLUMN_WASTE));
				String memo = c.getString(c.getColumnIndex(COLUMN_MEMO));
				String sleep = c.getString(c.getColumnIndex(COLUMN_SLEEP));
				String volumeUnit = c.getString(c.getColumnIndex(COLUMN_VOLUME_UNIT));
				String activityIdFound = c.getString(c.getColumnIndex(COLUMN_ACTIVITY_ID));
				String tempId = c.getString(c.getColumnIndex(COLUMN_TEMP_ID));
				String babyOid = c.getString(c.getColumnIndex(COLUMN_BABY_OID));
				String tags = c.getString(c.getColumnIndex(COLUMN_TAGS));
				String imageId = c.getString(c.getColumnIndex(COLUMN_IMAGE_ID));
				float amountStd = c.getFloat(c.getColumnIndex(COLUMN_AMOUNT_STD));
				String targetDate = c.getString(c.getColumnIndex(COLUMN_TARGET_DATE));
				long updatedAt = c.getLong(c.getColumnIndex(COLUMN_UPDATED_AT));
				int dirty = c.getInt(c.getColumnIndex(COLUMN_DIRTY));
				String pooColor = c.getString(c.getColumnIndex(COLUMN_POO_TYPE));
				String hospitalType = c.getString(c.getColumnIndex(COLUMN_HOSPITAL_TYPE));
				String visitReason = c.getString(c.getColumnIndex(COLUMN_VISIT_REASON));
				String hospitalDetails = c.getString(c.getColumnIndex(COLUMN_HOSPITAL_DETAIL));

				data = new DailyRecordItem();

				data.setData(millis, endMillis, type, spentTime, spentTime2, position, amount, itemName, waste, memo, sleep, volumeUnit);
				data.setId(rowId);
				data.setActivityId(activityIdFound);
				data.setTempId(tempId);
				data.setBabyOid(babyOid);
				data.setTags(tags);
				data.setImageId(imageId);
				data.setAmountStd(amountStd);
				data.setTargetDate(targetDate);
				data.setUpdatedAt(updatedAt);
				data.setDirty(dirty);
				data.setPooColor(pooColor);
				data.setHospitalType(hospitalType);
				data.setVisitReason(visitReason);
				data.setHospitalDetails(hospitalDetails);

				c.close();
			}

			return data;
		}
	}

	/**
	 * Keyed on the client temp_id that insertEvent and the legacy import assign. Searches the main
	 * table only and returns null when the id is absent.
	 */
	public DailyRecordItem getEventDataByTempId(String tempId) {
		DailyRecordItem data = null;

		String whereClause, groupBy = null, having = null, orderBy = null, limit = null;
		boolean distinct = true;
		String[] whereArgs, columns = null;
		synchronized(EvvoLin.dbLock) {
			if(this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();

			whereArgs = new String[] { tempId };
			whereClause = COLUMN_TEMP_ID + " = ?";
			Cursor c = mDatabase.query(distinct, TABLE_NAME, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
			if (c != null) {
				if (!c.moveToFirst()) {
					Log.w("ActivityDBHelper DB", "moveToFirst() returned false! " + Log.getStackTraceString(new Exception("Trace!")));
					c.close();
					return data;
				}

				long rowId = c.getLong(c.getColumnIndex(COLUMN_KEY_ID));
				long millis = c.getLong(c.getColumnIndex(COLUMN_MILLIS));
				long endMillis = c.getLong(c.getColumnIndex(COLUMN_END_MILLIS));
				String type = c.getString(c.getColumnIndex(COLUMN_TYPE));
				int spentTime = c.getInt(c.getColumnIndex(COLUMN_SPENT_TIME));
				int spentTime2 = c.getInt(c.getColumnIndex(COLUMN_SPENT_TIME2));
				String position = c.getString(c.getColumnIndex(COLUMN_POSITION));
				float amount = c.getFloat(c.getColumnIndex(COLUMN_AMOUNT));
				String itemName = c.getString(c.getColumnIndex(COLUMN_ITEM_NAME));
				String waste = c.getString(c.getColumnIndex(COLUMN_WASTE));
				String memo = c.getString(c.getColumnIndex(COLUMN_MEMO));
				String sleep = c.getString(c.getColumnIndex(COLUMN_SLEEP));
				String volumeUnit = c.getString(c.getColumnIndex(COLUMN_VOLUME_UNIT));
				String activityId = c.getString(c.getColumnIndex(COLUMN_ACTIVITY_ID));
				String tempIdFound = c.getString(c.getColumnIndex(COLUMN_TEMP_ID));
				String babyOid = c.getString(c.getColumnIndex(COLUMN_BABY_OID));
				String tags = c.getString(c.getColumnIndex(COLUMN_TAGS));
				String imageId = c.getString(c.getColumnIndex(COLUMN_IMAGE_ID));
				float amountStd = c.getFloat(c.getColumnIndex(COLUMN_AMOUNT_STD));
				String targetDate = c.getString(c.getColumnIndex(COLUMN_TARGET_DATE));
				long updatedAt = c.getLong(c.getColumnIndex(COLUMN_UPDATED_AT));
				int dirty = c.getInt(c.getColumnIndex(COLUMN_DIRTY));
				String pooColor = c.getString(c.getColumnIndex(COLUMN_POO_TYPE));
				String hospitalType = c.getString(c.getColumnIndex(COLUMN_HOSPITAL_TYPE));
				String visitReason = c.getString(c.getColumnIndex(COLUMN_VISIT_REASON));
				String hospitalDetails = c.getString(c.getColumnIndex(COLUMN_HOSPITAL_DETAIL));

				data = new DailyRecordItem();

				data.setData(millis, endMillis, type, spentTime, spentTime2, position, amount, itemName, waste, memo, sleep, volumeUnit);
				data.setId(rowId);
				data.setActivityId(activityId);
				data.setTempId(tempIdFound);
				data.setBabyOid(babyOid);
				data.setTags(tags);
				data.setImageId(imageId);
				data.setAmountStd(amountStd);
				data.setTargetDate(targetDate);
				data.setUpdatedAt(updatedAt);
				data.setDirty(dirty);
				data.setPooColor(pooColor);
				data.setHospitalType(hospitalType);
				data.setVisitReason(visitReason);
				data.setHospitalDetails(hospitalDetails);

				c.close();
			}

			return data;
		}
	}

	/**
	 * Short form that sets the poo, hospital type, visit reason and hospital detail columns to ''.
	 */
	private long insertEvent(long millis, String timeStr, String type, String secondInfo, int spentTime, String position, float amount, String itemName, String waste, String memo, String sleep, String volumeUnit) {
		return insertEvent(millis, timeStr, type, secondInfo, spentTime, position, amount, itemName, waste, memo, sleep, volumeUnit, "", "", "", "");
	}

	/**
	 * Inserts one row into the main table for the current baby from BabyListManager, not for a
	 * passed-in id. It fills the bookkeeping itself: empty activity_id, random temp_id, deleted 0,
	 * dirty 1 and updated_at equal to millis. spent_time2 and end_millis are not set. Returns the
	 * new _id, or -1 as SQLiteDatabase.insert does on failure.
	 */
	private long insertEvent(long millis, String timeStr, String type, String secondInfo, int spentTime, String position, float amount, String itemName, String waste, String memo, String sleep, String volumeUnit,
			String poo_type, String hospital_type, String visit_reason, String hospital_details) {

		synchronized (EvvoLin.dbLock) {
			if (this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();

			String dbgFormat = "millis=%d";
			Log.d(TAG, String.format(dbgFormat, millis));
			dbgFormat = "time_str=%s";
			Log.d(TAG, String.format(dbgFormat, timeStr));
			dbgFormat = "type=%s";
			Log.d(TAG, String.format(dbgFormat, type));
			dbgFormat = "second_info=%s";
			Log.d(TAG, String.format(dbgFormat, secondInfo));
			dbgFormat = "spent_Time=%d";
			Log.d(TAG, String.format(dbgFormat, spentTime));
			dbgFormat = "position=%s";
			Log.d(TAG, String.format(dbgFormat, position));
			dbgFormat = "amount=%f";
			Log.d(TAG, String.format(dbgFormat, amount));
			dbgFormat = "itemName=%s";
			Log.d(TAG, String.format(dbgFormat, itemName));
			dbgFormat = "waste=%s";
			Log.d(TAG, String.format(dbgFormat, waste));
			dbgFormat = "memo=%s";
			Log.d(TAG, String.format(dbgFormat, memo));
			dbgFormat = "sleepType=%s";
			Log.d(TAG, String.format(dbgFormat, sleep));
			dbgFormat = "volumeUnit=%s";
			Log.d(TAG, String.format(dbgFormat, volumeUnit));

			String babyId = BabyListManager.getInstance().getCurrentBabyId();

			// temp (standard value)
			float amount_std = amount;
			// Temperature readings are copied raw into amount_std. Every other type is converted
			// by getVolumeValueInStandardUnit using the given unit.
			if (!KEY_TEMPERATURE.equals(type)) {
				amount_std = UnitUtils.getVolumeValueInStandardUnit(mCtx, amount, volumeUnit);
			}

			ContentValues contentValues = new ContentValues();
			contentValues.put(COLUMN_MILLIS, millis);
			contentValues.put(COLUMN_TIME_BIND, timeStr);
			contentValues.put(COLUMN_TYPE, type);
			contentValues.put(COLUMN_2ND_INFO, secondInfo);
			contentValues.put(COLUMN_SPENT_TIME, spentTime);
			contentValues.put(COLUMN_POSITION, position);
			contentValues.put(COLUMN_AMOUNT, amount);
			contentValues.put(COLUMN_ITEM_NAME, itemName);
			contentValues.put(COLUMN_WASTE, waste);
			contentValues.put(COLUMN_MEMO, memo);
			contentValues.put(COLUMN_SLEEP, sleep);
			contentValues.put(COLUMN_VOLUME_UNIT, volumeUnit);
			contentValues.put(COLUMN_ACTIVITY_ID, "");
			contentValues.put(COLUMN_TEMP_ID, UUID.randomUUID().toString());
			contentValues.put(COLUMN_BABY_OID, babyId);
			contentValues.put(COLUMN_DELETED, 0);
			contentValues.put(COLUMN_DIRTY, 1);
			contentValues.put(COLUMN_UPDATED_AT, millis);
			contentValues.put(COLUMN_TAGS, "");
			contentValues.put(COLUMN_IMAGE_ID, "");

			contentValues.put(COLUMN_AMOUNT_STD, amount_std);

			// Sleep rows get their target day computed at insert time. All other types store '',
			// so target_date is never NULL for rows inserted here.
			if (KEY_SLEEP.equals(type)) {
				contentValues.put(COLUMN_TARGET_DATE, getTargetDateOfSleep(millis, spentTime, sleep));
			}
			else {
				contentValues.put(COLUMN_TARGET_DATE, "");
			}

			contentValues.put(COLUMN_POO_TYPE, poo_type);
			contentValues.put(COLUMN_HOSPITAL_TYPE, hospital_type);
			contentValues.put(COLUMN_HOSPITAL_DETAIL, hospital_details);
			contentValues.put(COLUMN_VISIT_REASON, visit_reason);

			return mDatabase.insert(TABLE_NAME, null, contentValues);
		}
	}

	/**
	 * Picks the day a sleep counts towards. A night sleep is judged at its midpoint: after the
	 * threshold hour on its start day it counts for the next day, otherwise for the start day.
	 * With threshold 20, 22:00 for 480 minutes has its midpoint at 02:00 the next day, past 20:00,
	 * so it counts for the next day. 01:00 for 360 minutes has its midpoint at 04:00, so it counts
	 * for the start day. Day and unknown types use the start day.
	 */
	public static String getTargetDateOfSleep(long millis, int spentTime, String sleep) {
		// middle of the sleep, compared with the night sleep threshold
		long checkTimeForNight = millis + (spentTime * 60 * 1000L) / 2;

		String targetDate;
		if(KEY_SLEEP_TYPE_NIGHT.equals(sleep)) {
			int thresholdValueStart = SettingsUtil.getInstance().getThresholdOfNightSleepStartInt();
			Calendar cltCurrentThresholdNight = Calendar.getInstance();
			// The threshold instant starts from the start day's first millisecond and sets only
			// HOUR_OF_DAY, so minutes and seconds keep the day start's values.
			cltCurrentThresholdNight.setTimeInMillis(EvvoLinUtils.getStartMillisFromDayMillis(millis));
			cltCurrentThresholdNight.set(Calendar.HOUR_OF_DAY, thresholdValueStart);

			if (checkTimeForNight > cltCurrentThresholdNight.getTimeInMillis()) {
				targetDate = BackendUtil.getISO8601StringFromDate(EvvoLinUtils.getNextDayStartMillis(millis));
			} else {
				targetDate = BackendUtil.getISO8601StringFromDate(EvvoLinUtils.getStartMillisFromDayMillis(millis));
			}
			Log.d(TAG, "NightSleep start:" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, millis) +
					", middle:" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, checkTimeForNight) +
					", threshold:" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, cltCurrentThresholdNight.getTimeInMillis()) +
					", targetDate:" + targetDate);
		}
		else if(KEY_SLEEP_TYPE_DAY.equals(sleep)) {
			targetDate = BackendUtil.getISO8601StringFromDate(EvvoLinUtils.getStartMillisFromDayMillis(millis));
			Log.d(TAG, "DaySleep start:" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, millis) + ", targetDate:" + targetDate);
		}
		else {
			targetDate = BackendUtil.getISO8601StringFromDate(EvvoLinUtils.getStartMillisFromDayMillis(millis));
			Log.w(TAG, "Unknown SleepType! start:" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, millis) + ", targetDate:" + targetDate);
		}

		return targetDate;
	}

	/**
	 * Matches by activity_id in the main table, so a row without one cannot be flagged this way.
	 * Returns true when at least one row changed.
	 */
	public boolean setDirty(String activityId, int isDirty) {
		synchronized (EvvoLin.dbLock) {
			if (this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();

			ContentValues updatedValues = new ContentValues();
			updatedValues.put(COLUMN_DIRTY, isDirty);
			String[] whereArgs;
			String whereClause;
			boolean succeed = false;

			whereArgs = new String[]{activityId};
			whereClause = COLUMN_ACTIVITY_ID + " = ?";
			int numRows = mDatabase.update(TABLE_NAME, updatedValues, whereClause, whereArgs);
			if (numRows > 0)
				succeed = true;

			return succeed;
		}
	}

	/**
	 * Does the same as setDirty against the pattern table.
	 */
	public boolean setDirtyPattern(String activityId, int isDirty) {
		synchronized (EvvoLin.dbLock) {
			if (this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();

			ContentValues updatedValues = new ContentValues();
			updatedValues.put(COLUMN_DIRTY, isDirty);
			String[] whereArgs;
			String whereClause;
			boolean succeed = false;

			whereArgs = new String[]{activityId};
			whereClause = COLUMN_ACTIVITY_ID + " = ?";
			int numRows = mDatabase.update(PATTERN_MODE_TABLE_NAME, updatedValues, whereClause, whereArgs);
			if (numRows > 0)
				succeed = true;

			return succeed;
		}
	}

	/**
	 * Keyed by _id given as a string. It replaces the temp_id that insertEvent generated.
	 */
	public boolean setTempId(String rowId, String tempId) {
		synchronized (EvvoLin.dbLock) {
			if (this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();

			ContentValues updatedValues = new ContentValues();
			updatedValues.put(COLUMN_TEMP_ID, tempId);
			String[] whereArgs;
			String whereClause;
			boolean succeed = false;

			whereArgs = new String[]{rowId};
			whereClause = COLUMN_KEY_ID + " = ?";
			int numRows = mDatabase.update(TABLE_NAME, updatedValues, whereClause, whereArgs);
			if (numRows > 0)
				succeed = true;

			return succeed;
		}
	}

	/**
	 * Links a locally created row, found by its temp_id, to its activity_id and sets dirty in one
	 * update. After this, updateEvent and deleteEvent address the row by activity_id.
	 */
	public boolean setActivityIdAndDirty(String tempId, String activityId, int dirty) {
		synchronized (EvvoLin.dbLock) {
			if (this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();

			ContentValues updatedValues = new ContentValues();
			updatedValues.put(COLUMN_ACTIVITY_ID, activityId);
			updatedValues.put(COLUMN_DIRTY, dirty);
			String[] whereArgs;
			String whereClause;
			boolean succeed = false;

			whereArgs = new String[]{tempId};
			whereClause = COLUMN_TEMP_ID + " = ?";
			int numRows = mDatabase.update(TABLE_NAME, updatedValues, whereClause, whereArgs);
			if (numRows > 0)
				succeed = true;

			return succeed;
		}
	}

	public long updateEvent(DailyRecordItem dri) {
		return updateEvent(TABLE_NAME, dri);
	}

	public long updateEventToPatternData(DailyRecordItem dri) {
		return updateEvent(PATTERN_MODE_TABLE_NAME, dri);
	}

	/**
	 * Overwrites every column except _id and temp_id from the item, and always sets deleted to 0,
	 * so updating a deleted row makes it live again. time_str is recomputed from millis, and
	 * second_info comes from the item. Returns the number of rows changed, where 0 means no match.
	 */
	private long updateEvent(String tableName, DailyRecordItem dri) {
		long numRows = 0;

		synchronized (EvvoLin.dbLock) {
			if (this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();

			String testStr = "updateEvent: amount=";
			Log.d(TAG, testStr + dri.getAmount());

			testStr = "time1 = ";
			Log.d(TAG, testStr + dri.getSpentTime() + ", time2 = " + dri.getSpentTime2());

			ContentValues updatedValues = new ContentValues();
			updatedValues.put(COLUMN_MILLIS, dri.getMillis());
			updatedValues.put(COLUMN_END_MILLIS, dri.getEndMillis());
			updatedValues.put(COLUMN_TIME_BIND, EvvoLinUtils.getTimeStringFromMillis(mCtx, dri.getMillis(), false));
			updatedValues.put(COLUMN_TYPE, dri.getType());
			updatedValues.put(COLUMN_2ND_INFO, dri.getSecondInfo(mCtx));
			updatedValues.put(COLUMN_SPENT_TIME, dri.getSpentTime());
			updatedValues.put(COLUMN_SPENT_TIME2, dri.getSpentTime2());
			updatedValues.put(COLUMN_POSITION, dri.getPosition());
			updatedValues.put(COLUMN_AMOUNT, dri.getAmount());
			updatedValues.put(COLUMN_ITEM_NAME, dri.getItemName());
			updatedValues.put(COLUMN_WASTE, dri.getWaste());
			updatedValues.put(COLUMN_MEMO, dri.getMemo());
			updatedValues.put(COLUMN_SLEEP, dri.getSleep());
			updatedValues.put(COLUMN_VOLUME_UNIT, dri.getVolumeUnit());
			updatedValues.put(COLUMN_BABY_OID, dri.getBabyOid());
			updatedValues.put(COLUMN_DELETED, 0);
			updatedValues.put(COLUMN_DIRTY, dri.getDirty());
			updatedValues.put(COLUMN_UPDATED_AT, dri.getUpdatedAt());
			updatedValues.put(COLUMN_ACTIVITY_ID, dri.getActivityId());
			updatedValues.put(COLUMN_TAGS, dri.getTags());
			updatedValues.put(COLUMN_IMAGE_ID, dri.getImageId());
			updatedValues.put(COLUMN_AMOUNT_STD, dri.getAmountStd());
			updatedValues.put(COLUMN_TARGET_DATE, dri.getTargetDate());
			updatedValues.put(COLUMN_POO_TYPE, dri.getPooColor());
			updatedValues.put(COLUMN_HOSPITAL_TYPE, dri.getHospitalType());
			updatedValues.put(COLUMN_VISIT_REASON, dri.getVisitReason());
			updatedValues.put(COLUMN_HOSPITAL_DETAIL, dri.getHospitalDetails());

			String[] whereArgs;
			String whereClause;

			// The match uses activity_id when the item has one and _id otherwise, the same rule
			// deleteEvent applies.
			if (TextUtils.isEmpty(dri.getActivityId())) {
				whereArgs = new String[]{Long.toString(dri.getRowId())};
				whereClause = COLUMN_KEY_ID + " = ?";
			} else {
				whereArgs = new String[]{dri.getActivityId()};
				whereClause = COLUMN_ACTIVITY_ID + " = ?";
			}

			numRows = mDatabase.update(tableName, updatedValues, whereClause, whereArgs);
		}

		return numRows;
	}

	/**
	 * Soft delete: sets deleted 1, dirty 1 and updated_at to now, so the change remains for sync.
	 * The row is first read with the current baby's id to learn its activity_id. Those
	 * getEventData calls re-enter EvvoLin.dbLock, which Java monitors allow.
	 */
	public boolean deleteEvent(long rowId, boolean deleteFromPatternAlso) {
		synchronized (EvvoLin.dbLock) {
			if (this.mDatabase == null || !this.mDatabase.isOpen())
				this.mDatabase = this.getWritableDb();

			String babyId = BabyListManager.getInstance().getCurrentBabyId();

			DailyRecordItem dri;
			if(deleteFromPatternAlso) {
				dri = getEventData(babyId, PATTERN_MODE_TABLE_NAME, rowId);
			}
			else {
				dri = getEventData(babyId, TABLE_NAME, rowId);
			}
			if (dri != null) {
				ContentValues updatedValues = new ContentValues();
				updatedValues.put(COLUMN_DELETED, 1);
				updatedValues.put(COLUMN_UPDATED_AT, System.currentTimeMillis());
				updatedValues.put(COLUMN_DIRTY, 1);
				String whereClause;
				String[] whereArgs;

				// An activity_id names the record in both tables, while _id is meaningful only in
				// the table the row was read from.
				if (TextUtils.isEmpty(dri.getActivityId())) {
					whereArgs = new String[]{Long.toString(dri.getRowId())};
					whereClause = COLUMN_KEY_ID + " = ?";
				} else {
					whereArgs = new String[]{dri.getActivityId()};
					whereClause = COLUMN_ACTIVITY_ID + " = ?";
				}

				if(deleteFromPatternAlso) {
					// For a pattern row whose activity_id also exists in the main table, the main
					// row is soft-deleted for sync and the pattern copy is removed outright. The
					// return value reflects only the main-table update. In every other case the
					// pattern row itself is soft-deleted.
					if(!TextUtils.isEmpty(dri.getActivityId()) && getEventDataByActivityId(dri.getActivityId()) != null) {
						// update for server sync
						boolean deleted = mDatabase.update(TABLE_NAME, updatedValues, whereClause, whereArgs) > 0;

						// delete from pattern cache
						String[] whereArgs2;
						String whereClause2;

						if (TextUtils.isEmpty(dri.getActivityId())) {
							whereArgs2 = new String[]{Long.toString(rowId)};
							whereClause2 = COLUMN_KEY_ID + " = ?";
						} else {
							whereArgs2 = new String[]{dri.getActivityId()};
							whereClause2 = COLUMN_ACTIVITY_ID + " = ?";
						}

						// A hard delete is used here because the soft-deleted main row already
						// carries the deletion.
						mDatabase.delete(PATTERN_MODE_TABLE_NAME, whereClause2, whereArgs2);
						return deleted;
					}
					else {
						if(mDatabase.update(PATTERN_MODE_TABLE_NAME, updatedValues, whereClause, whereArgs) <= 0)
							return false;
					}
				}
				else {
					if(mDatabase.update(TABLE_NAME, updatedValues, whereClause, whereArgs) <= 0)
						return false;
				}

				return true;
			}

			return false;
		}
	}

	public int deleteOldEvent(long millis) {
		synchronized (EvvoLin.dbLock) {
			return -1;
		}
	}

	/**
	 * Builds a list adapter over the main table for one baby, newest first. With start and end
	 * both positive it keeps millis within [start, end] inclusive, otherwise it keeps all the
	 * baby's non-deleted rows. The cursor stays open and belongs to the returned adapter. Returns
	 * null only when the database cannot be opened.
	 */
	public CursorAdapter getCursorAdaptor(String babyId, long start, long end) {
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

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			Date st = new Date(start);
			Date en = new Date(end);
			Log.d(TAG, "getCursorAdaptor-startMilli:" + start + ", endMilli:" + end);
			Log.d(TAG, "getCursorAdaptor-start:" + sdf.format(st) + ", endMilli:" + sdf.format(en));

			String whereClause, orderBy, limit;
			String[] whereArgs;
			int layoutId;

			if(babyId == null)
				babyId = "no id - " + System.currentTimeMillis();
			if (start > 0 && end > 0) {
				whereArgs = new String[]{babyId, Long.toString(start), Long.toString(end)};
				whereClause = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_MILLIS + " >= ? AND " + COLUMN_MILLIS + " <= ?";
			} else {
				whereArgs = new String[]{babyId};
				whereClause = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0";
			}
			orderBy = COLUMN_MILLIS + " DESC";
			limit = QUERY_LIMIT_NUM;

			// The layout follows the daily record size preference: LARGE picks the large row
			// layout, and any other value picks the normal one.
			switch (PrefUtils.getDailyRecordSize(mCtx)) {
				case LARGE:
					layoutId = R.layout.listview_daily_record_layout_large;
					break;
				default:
					layoutId = R.layout.listview_daily_record_layout;
					break;
			}

			Cursor cursor = mDatabase.query(TABLE_NAME, null, whereClause, whereArgs, null, null, orderBy, limit);

			// The adapter binds by position, so column i of the from array fills view i of the to
			// array. The two arrays must stay the same length and order.
			return new SimpleCursorAdapter(
					mCtx,
					layoutId,
					cursor,
					new String[]{COLUMN_TIME_BIND, COLUMN_TYPE, COLUMN_2ND_INFO, COLUMN_MEMO, COLUMN_MILLIS},
					new int[]{R.id.tvTime, 0, R.id.tv2ndInfo, R.id.tvMemo, R.id.ivType}
			);
		}
	}

	/**
	 * Returns the baby's whole pattern table with every type. end 0 drops the time test even
	 * though targetDateInMillis is positive, and a null PatternHelper counts every type as
	 * checked.
	 */
	public CursorAdapter getCursorAdaptorFromPatternInMainView(String babyId, long targetDateInMillis) {
		// get all patterns in targetDateInMillis
		return getCursorAdaptorFromPattern(babyId, targetDateInMillis, 0, null, false, false);
	}

	// get timestamp-ordered-DailyRecordItem cursor from Pattern Data
	public CursorAdapter getCursorAdaptorFromPattern(String babyId, long start, long end, PatternHelper patternHelper, boolean containMemo, boolean isPatternLayout) {
		// whereArgs must match the placeholders that getSelectionStringFromFilters emits. Both use
		// the same start > 0 && end > 0 test, which gives either three arguments or one.
		synchronized (EvvoLin.dbLock) {
			String whereClause = getSelectionStringFromFilters(start, end, patternHelper, containMemo);

			if (mDatabase == null || !mDatabase.isOpen())
				mDatabase = getWritableDb();

			int layoutId;
			String[] whereArgs;
			String orderBy, limit;

			if(babyId == null)
				babyId = "no id - " + System.currentTimeMillis();
			if (start > 0 && end > 0)
				whereArgs = new String[]{babyId, Long.toString(start), Long.toString(end)};
			else
				whereArgs = new String[]{babyId};
			orderBy = COLUMN_MILLIS + " DESC";
			limit = QUERY_LIMIT_NUM;

			// isPatternLayout picks the pattern row layout regardless of the size preference.
			if (isPatternLayout) {
				layoutId = R.layout.listview_daily_record_layout_pattern;
			}
			else {
				switch (PrefUtils.getDailyRecordSize(mCtx)) {
					case LARGE:
						layoutId = R.layout.listview_daily_record_layout_large;
						break;
					default:
						layoutId = R.layout.listview_daily_record_layout;
				}
			}

			Cursor cursor = mDatabase.query(PATTERN_MODE_TABLE_NAME, null, whereClause, whereArgs, null, null, orderBy, limit);

			return new SimpleCursorAdapter(
					mCtx,
					layoutId,
					cursor,
					new String[]{COLUMN_TIME_BIND, COLUMN_TYPE, COLUMN_2ND_INFO, COLUMN_MEMO, COLUMN_MILLIS},
					new int[]{R.id.tvTime, 0, R.id.tv2ndInfo, R.id.tvMemo, R.id.ivType}
			);
		}
	}

	/**
	 * Produces "(type=... OR ...) AND baby_oid = ? AND deleted = 0". It adds "AND millis >= ? AND
	 * millis <= ?" when start and end are both positive, and a non-empty memo test when
	 * containMemo is set. A null PatternHelper counts as every type checked. Callers bind the baby
	 * id first, then start and end.
	 */
	public String getSelectionStringFromFilters(long start, long end, PatternHelper ph, boolean containMemo) {
		boolean isMMChecked = true;
		boolean isMMBChecked = true;
		boolean isMMPChecked = true;
		boolean isDMChecked = true;
		boolean isFDChecked = true;
		boolean isDPChecked = true;
		boolean isSLChecked = true;
		boolean isBathChecked = true;
		boolean isHospitalChecked = true;
		boolean isTemperatureChecked = true;
		boolean isMedicineChecked = true;
		boolean isSnackChecked = true;
		boolean isPlayChecked = true;
		boolean isEtcChecked = true;

		if(ph != null) {
			isMMChecked = ph.isMMChecked;
			isMMBChecked = ph.isMMBChecked;
			isMMPChecked = ph.isMMPChecked;
			isDMChecked = ph.isDMChecked;
			isFDChecked = ph.isFDChecked;
			isDPChecked = ph.isDPChecked;
			isSLChecked = ph.isSLChecked;
			isBathChecked = ph.isBathChecked;
			isHospitalChecked = ph.isHospitalChecked;
			isTemperatureChecked = ph.isTemperatureChecked;
			isMedicineChecked = ph.isMedicineChecked;
			isSnackChecked = ph.isSnackChecked;
			isPlayChecked = ph.isPlayChecked;
			isEtcChecked = ph.isEtcChecked;
		}

		String whereClause = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0";
		if (start > 0 && end > 0)
			whereClause += " AND " + COLUMN_MILLIS + " >= ? AND " + COLUMN_MILLIS + " <= ?";

		int numFilters = 0;
		// 20 slots hold at most 14 checked types, so the array cannot overflow.
		String[] types = new String[20];

		if (isMMChecked)
			types[numFilters++] = KEY_MOTHER_MILK_FEED;
		if (isMMBChecked)
			types[numFilters++] = KEY_MOTHER_MILK_BOTTLE;
		if (isMMPChecked)
			types[numFilters++] = KEY_MOTHER_MILK_PUMP;
		if (isDMChecked)
			types[numFilters++] = KEY_DRY_MILK;
		if (isFDChecked)
			types[numFilters++] = KEY_FOOD;
		if (isDPChecked)
			types[numFilters++] = KEY_DIAPER;
		if (isSLChecked)
			types[numFilters++] = KEY_SLEEP;
		if (isBathChecked)
			types[numFilters++] = KEY_BATH;
		if (isHospitalChecked)
			types[numFilters++] = KEY_HOSPITAL;
		if (isTemperatureChecked)
			types[numFilters++] = KEY_TEMPERATURE;
		if (isMedicineChecked)
			types[numFilters++] = KEY_MEDICINE;
		if (isSnackChecked)
			types[numFilters++] = KEY_SNACK;
		if (isPlayChecked)
			types[numFilters++] = KEY_PLAY;
		if (isEtcChecked)
			types[numFilters++] = KEY_ETC;

		String typePart;

		// With nothing checked, the type test compares against a value that none of the key
		// constants use. That returns an empty result instead of producing malformed SQL.
		if(numFilters <= 0) {
			Log.e(TAG, "ERROR: filterCount < 1");
			typePart = "(" + COLUMN_TYPE + "='Non exist type'";
		}
		else {
			typePart = "(" + COLUMN_TYPE + "='" + types[0] + "'";

			for(int i=1; i < numFilters; i++)
			{
				typePart += " OR " + COLUMN_TYPE + "='" + types[i] + "'";
			}
		}
		typePart += ")";

		String hasMemo = null;

		if(containMemo) {
			// Both tests are needed, because NULL memos and empty-string memos each have to be
			// excluded.
			hasMemo = COLUMN_MEMO + " IS NOT NULL" + " AND " + COLUMN_MEMO + " != ''";
		}

		String result = typePart + " AND " + whereClause;
		if(containMemo)
			result += " AND " + hasMemo;

		return result;
	}

	/**
	 * interval is in milliseconds from the last item to the reference time, and stays -1 when
	 * nothing is found. hasNext tells whether that reference was a later item instead of the
	 * current time.
	 */
	public static class IntervalOfLastItem {
		public long interval;
		public boolean hasNext;
	}

	/**
	 * Only order 'ASC' is served, and any other value returns interval -1 at once. The method
	 * takes the newest filtered row within the range and measures from it to the reference time.
	 * The reference is now, or, when end is already past, the first filtered row between end and
	 * now.
	 */
	public IntervalOfLastItem getIntervalOfLastItem(String babyId, String order, long start, long end, PatternHelper ph, boolean isPatternMode) {
		IntervalOfLastItem intervalOfLastItem = new IntervalOfLastItem();
		intervalOfLastItem.interval = -1;
		intervalOfLastItem.hasNext = false;

		synchronized (EvvoLin.dbLock) {
			String whereClause = getSelectionStringFromFilters(start, end, ph, false);

			if (mDatabase == null || !mDatabase.isOpen())
				mDatabase = getWritableDb();

			String[] whereArgs;
			if(babyId == null)
				babyId = "no id - " + System.currentTimeMillis();
			if (start > 0 && end > 0) {
				whereArgs = new String[]{babyId, Long.toString(start), Long.toString(end)};
			} else {
				whereArgs = new String[]{babyId};
			}

			String orderBy = null;
			String limit = null;

			// The feed base setting decides whether feeds are measured from their end
			// (FEED_BASE_END_TIME) or from their start.
			int feedBaseFlag = SettingsUtil.getInstance().getWidgetFeedBaseInt();

			if("ASC".equals(order)) {
				orderBy = COLUMN_MILLIS + " DESC";
				limit = "1";
			}
			else
				return intervalOfLastItem;

			String tableName = TABLE_NAME;
			if(isPatternMode)
				tableName = PATTERN_MODE_TABLE_NAME;

			Cursor cursor = mDatabase.query(tableName, null, whereClause, whereArgs, null, null, orderBy, limit);
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				long millis = cursor.getLong(cursor.getColumnIndex(COLUMN_MILLIS));
				long endMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_END_MILLIS));
				String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
				int spentTime = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME));
				int spentTime2 = cursor.getInt(cursor.getColumnIndex(COLUMN_SPENT_TIME2));
				cursor.close();

				long millisOfNow = System.currentTimeMillis();
				Log.d(TAG, "now = " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, millisOfNow));
				long diff = 0;
				// The follow-up query reuses whereClause, with end and now taking the places of
				// start and end, oldest first, limit 1.
				if(end > 0 && end < millisOfNow) {
					String[] nextArgs = { babyId, Long.toString(end), Long.toString(millisOfNow) };
					Cursor cursor2 = mDatabase.query(tableName, null, whereClause, nextArgs, null, null, COLUMN_MILLIS + " ASC", limit);
					if (cursor2 != null && cursor2.getCount() > 0 && cursor2.moveToFirst()) {
						intervalOfLastItem.hasNext = true;
						millisOfNow = cursor2.getLong(cursor2.getColumnIndex(COLUMN_MILLIS));
						cursor2.close();

						Log.d(TAG, "nextTime = " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, millisOfNow));
					}
					else if (cursor2 != null) {
						cursor2.close();
					}
				}

				// Sleep is measured from its end only when it has a duration and the reference
				// time lies after that end. For example, sleep from 10:00 to 11:30 with spent_time
				// 90 and now at 12:00 gives 30 minutes, while an open sleep with spent_time 0
				// counts from 10:00 and gives 2 hours.
				if(KEY_SLEEP.equals(type)) {
					if(spentTime > 0 && millisOfNow > endMillis)
						diff = endMillis;
					else
						diff = millis;
				}
				else if(KEY_MOTHER_MILK_FEED.equals(type) || KEY_DRY_MILK.equals(type)) {
					// Breast feeding and dry milk use the end time only under FEED_BASE_END_TIME,
					// and only when some duration was recorded on either side. Every other type is
					// measured from its start.
					if(feedBaseFlag == SettingsUtil.FEED_BASE_END_TIME && spentTime + spentTime2 > 0 && millisOfNow > endMillis)
						diff = endMillis;
					else
						diff = millis;
				}
				else {
					diff = millis;
				}

				// The result is negative when the reference time precedes the chosen base time,
				// for example a base end time still in the future.
				intervalOfLastItem.interval = (millisOfNow - diff);
			}
			else {
				if(cursor != null)
					cursor.close();
				return intervalOfLastItem;
			}
		}

		return intervalOfLastItem;
	}

	/**
	 * Quick-add entry that inserts a row stamped now into the main table with placeholder values:
	 * amount -1, no duration, position U, sleep type 'day'. Each type gets its own second_info
	 * text. secondaryOfType fills the waste column for diaper and food and the sleep column for
	 * sleep. Returns the new _id or -1.
	 */
	public long addNewEvent(String type, String secondaryOfType, boolean isPatternMode) {
		long millis = System.currentTimeMillis();
		String volumeUnit = UnitUtils.getSystemVolumeUnit(mCtx);
		String timeStr = EvvoLinUtils.getTimeStringFromMillis(mCtx, millis, false);
		long rowId;

		switch (type) {
			case ActivityRecordDatabaseHelper.KEY_MOTHER_MILK_FEED:
				rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_MotherMilk(mCtx, this, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, 0, 0), 0, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, -1, "", "", "", ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY, volumeUnit);
				break;
			case ActivityRecordDatabaseHelper.KEY_FOOD:
				String weightUnit = UnitUtils.getSystemWeaningUnit(mCtx);
				// Weaning stores the weaning weight unit, not the volume unit, in amount_unit.
				rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Food(mCtx, "", 0, 0, weightUnit), 0, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, -1, "", secondaryOfType, "", ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY, weightUnit);
				break;
			case ActivityRecordDatabaseHelper.KEY_MOTHER_MILK_BOTTLE:
			case ActivityRecordDatabaseHelper.KEY_DRY_MILK:
				rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Drymilk(mCtx, 0, 0, volumeUnit), 0, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, -1, "", "", "", ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY, volumeUnit);
				break;
			case ActivityRecordDatabaseHelper.KEY_MOTHER_MILK_PUMP:
				rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Pumping(mCtx, this, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, 0, 0, 0, volumeUnit), 0, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, -1, "", "", "", ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY, volumeUnit);
				break;
			case ActivityRecordDatabaseHelper.KEY_DIAPER:
				rowId = insertEvent(millis, timeStr, type, "", 0, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, -1, "", secondaryOfType, "", ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY, volumeUnit);
				break;
			case ActivityRecordDatabaseHelper.KEY_SLEEP:
				rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Sleep(mCtx, 0), 0, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, -1, "", "", "", secondaryOfType, volumeUnit);
				break;
			case ActivityRecordDatabaseHelper.KEY_HOSPITAL:
				OptionHospital optionHospital = new OptionHospital();
				optionHospital.setHospital_type(secondaryOfType);

				String json = new Gson().toJson(optionHospital, OptionHospital.class);

				// The hospital type goes into both the sleep and hospital_type columns. An
				// OptionHospital that holds only that type is serialized with Gson into
				// hospital_details.
				rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Hospital(mCtx, this, secondaryOfType,""), 0, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, -1, "", "", "", secondaryOfType, volumeUnit, "", secondaryOfType, "", json);
				break;
			case ActivityRecordDatabaseHelper.KEY_TEMPERATURE:
				// Temperature starts at amount 0 with an empty unit, and insertEvent copies that 0
				// raw into amount_std. getHealthRecordItem leaves such rows out until a reading
				// above 0 is stored. secondaryOfType fills the sleep and hospital_type columns.
				rowId = insertEvent(millis, timeStr, type, DailyRecordItem.getSecondInfo_Temperature(mCtx, this, 0, ""), 0, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, (float) 0, "", "", "", secondaryOfType, "", "", secondaryOfType, "", null);
				break;
			case ActivityRecordDatabaseHelper.KEY_BATH:
			case ActivityRecordDatabaseHelper.KEY_MEDICINE:
			case ActivityRecordDatabaseHelper.KEY_SNACK:
			case ActivityRecordDatabaseHelper.KEY_PLAY:
			case ActivityRecordDatabaseHelper.KEY_ETC:
			default:
				rowId = insertEvent(millis, timeStr, type, "", 0, ActivityRecordDatabaseHelper.KEY_DIRECTION_NONE, -1, "", "", "", ActivityRecordDatabaseHelper.KEY_SLEEP_TYPE_DAY, volumeUnit);
				break;
		}

		return rowId;
	}

	public String getInsertMsg(String type, String secondary) {
		// The message names the added type through getStringByKey's long label. A urine diaper
		// gets the press_long_to_add_feces string appended on a new line.
		String content = mCtx.getString(R.string.s_item_added, getStringByKey(mCtx, type));

		switch(type) {
			case KEY_DIAPER:
				if(KEY_DIAPER_TYPE_URINE.equals(secondary))
					content += "\n" + mCtx.getString(R.string.press_long_to_add_feces);

				break;
		}

		return content;
	}

	public void bulkInsert(ArrayList<DailyRecordItem> dailyRecordItems) {
		bulkInsert(dailyRecordItems, false);
	}

	public void bulkInsertToPatternData(ArrayList<DailyRecordItem> dailyRecordItems) {
		bulkInsert(dailyRecordItems, true);
	}

	/**
	 * Inserts all items in one transaction through one compiled statement that is rebound for each
	 * row. A RuntimeException skips setTransactionSuccessful, so the whole batch rolls back. A
	 * null or empty list does nothing. Rows keep the items' own ids, flags and timestamps, while
	 * deleted is forced to 0.
	 */
	private void bulkInsert(ArrayList<DailyRecordItem> dailyRecordItems, boolean updatePatternMode) {
		synchronized(EvvoLin.dbLock) {
			SQLiteDatabase database = null;

			try {
				if (dailyRecordItems != null && dailyRecordItems.size() > 0) {
					// Uses getWritableDatabase directly, not mDatabase. SQLiteOpenHelper hands
					// back its cached connection.
					database = this.getWritableDatabase();
					database.beginTransaction();

					String sql = "INSERT INTO " + (updatePatternMode? PATTERN_MODE_TABLE_NAME: TABLE_NAME) + " (" + COLUMN_MILLIS + ", " + COLUMN_TIME_BIND + ", " + COLUMN_TYPE + ", " + COLUMN_2ND_INFO + ", " + COLUMN_SPENT_TIME + ", " + COLUMN_SPENT_TIME2 +
							", " + COLUMN_END_MILLIS + ", " + COLUMN_POSITION + ", " + COLUMN_AMOUNT + ", " + COLUMN_ITEM_NAME + ", " + COLUMN_WASTE + ", " + COLUMN_MEMO + ", " + COLUMN_SLEEP + ", "
							+ COLUMN_VOLUME_UNIT + ", " + COLUMN_ACTIVITY_ID + ", " + COLUMN_TEMP_ID + ", " + COLUMN_BABY_OID + ", " + COLUMN_TAGS + ", " + COLUMN_IMAGE_ID + ", " + COLUMN_AMOUNT_STD + ", " + COLUMN_TARGET_DATE
							+ ", " + COLUMN_POO_TYPE + ", " + COLUMN_HOSPITAL_TYPE + ", " + COLUMN_VISIT_REASON + ", " + COLUMN_HOSPITAL_DETAIL + ", " + COLUMN_UPDATED_AT + ", " + COLUMN_DELETED + ", " + COLUMN_DIRTY + ") "
							+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

					SQLiteStatement statement = database.compileStatement(sql);

					for (DailyRecordItem dri : dailyRecordItems) {
						// Bind indexes 1 to 28 follow the column list of the INSERT above. Adding
						// a column means changing the list, the '?' count and these indexes
						// together.
						statement.bindLong(1, dri.getMillis());
						statement.bindString(2, EvvoLinUtils.getTimeStringFromMillis(mCtx, dri.getMillis(), false));
						statement.bindString(3, dri.getType());
						statement.bindString(4, dri.getSecondInfo(mCtx, this, true));
						statement.bindLong(5, dri.getSpentTime());
						statement.bindLong(6, dri.getSpentTime2());
						statement.bindLong(7, dri.getEndMillis());
						// SQLiteStatement.bindString throws on null, so missing strings are
						// replaced by ''. An empty volume unit defaults to ml.
						statement.bindString(8, dri.getPosition() == null ? "" : dri.getPosition());
						statement.bindDouble(9, dri.getAmount());
						statement.bindString(10, dri.getItemName() == null ? "" : dri.getItemName());
						statement.bindString(11, dri.getWaste() == null ? "" : dri.getWaste());
						statement.bindString(12, dri.getMemo() == null ? "" : dri.getMemo());
						statement.bindString(13, dri.getSleep() == null ? "" : dri.getSleep());
						statement.bindString(14, TextUtils.isEmpty(dri.getVolumeUnit()) ? KEY_VOLUME_UNIT_ML : dri.getVolumeUnit());
						statement.bindString(15, dri.getActivityId());
						statement.bindString(16, dri.getTempId() == null ? "" : dri.getTempId());
						statement.bindString(17, dri.getBabyOid() == null ? "" : dri.getBabyOid());
						statement.bindString(18, dri.getTags() == null ? "" : dri.getTags());
						statement.bindString(19, dri.getImageId() == null ? "" : dri.getImageId());
						statement.bindDouble(20, dri.getAmountStd());
						statement.bindString(21, dri.getTargetDate() == null ? "" : dri.getTargetDate());
						statement.bindString(22, dri.getPooColor() == null ? "" : dri.getPooColor());
						statement.bindString(23, dri.getHospitalType() == null ? "" : dri.getHospitalType());
						statement.bindString(24, dri.getVisitReason() == null ? "" : dri.getVisitReason());
						statement.bindString(25, dri.getHospitalDetails() == null ? "" : dri.getHospitalDetails());
						statement.bindLong(26, dri.getUpdatedAt());
						statement.bindLong(27, 0);
						statement.bindLong(28, dri.getDirty());

						statement.execute();
					}

					statement.close();
					database.setTransactionSuccessful();
				}
			} catch (RuntimeException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			} finally {
				if (database != null)
					database.endTransaction();
			}
		}
	}

	/**
	 * Drops and recreates both tables, losing every row in both. It does not take dbLock itself,
	 * and importLegacyDatabase calls it while holding the lock. If a DROP throws, nothing is
	 * recreated and false is returned.
	 */
	public boolean dropTable() {
		if(this.mDatabase == null || !this.mDatabase.isOpen())
			this.mDatabase = this.getWritableDatabase();

		try {
			this.mDatabase.execSQL("DROP TABLE " + TABLE_NAME + ";");
			this.mDatabase.execSQL("DROP TABLE " + PATTERN_MODE_TABLE_NAME + ";");
			createDatabase(this.mDatabase);
		}
		catch(Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}

		return true;
	}

	/**
	 * Empties only the pattern table: it drops that table and calls createDatabase, whose 'if not
	 * exists' leaves the main table as it is.
	 */
	public boolean clearTableForPatterModeCache() {

		synchronized (EvvoLin.dbLock) {

			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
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

			return true;
		}
	}
	
	/**
	 * Migrates from the EvvoLinDBOpenHelper table. It wipes both current tables, maps each legacy
	 * row's type label and subfields to the current keys, and bulk-inserts the rows into the main
	 * table for the given baby as unsynced rows with an empty activity id, a fresh temp id and
	 * dirty 1.
	 */
	public boolean importLegacyDatabase(String babyId) {
		synchronized (EvvoLin.dbLock) {
			EvvoLinDBOpenHelper legacyDbOpenHelper = EvvoLinDBOpenHelper.getInstance(mCtx);
			SQLiteDatabase legacyDatabase = legacyDbOpenHelper.getReadableDatabase();
			if (legacyDatabase == null) {
				Log.e(TAG, "legacyDatabase is null");
				return false;
			}

			// 기존의 DB를 일단 drop.
			dropTable();

			String sql = "SELECT * FROM ";
			String tableName = legacyDbOpenHelper.getTableName();
			sql += tableName;

			Cursor cursor = legacyDatabase.rawQuery(sql, null);
			// The transaction on the legacy database only brackets the read and is ended without
			// being marked successful. Nothing is written there.
			legacyDatabase.beginTransaction();
			int count = 0;

			ArrayList<DailyRecordItem> dailyRecordItems = new ArrayList<>();

			long start = System.currentTimeMillis();
			while (cursor.moveToNext()) {
				DailyRecordItem dri = new DailyRecordItem();

				// The legacy table has its own column names (waste, memo, reserved1, volume_unit),
				// so they are looked up by literal names rather than through this class's
				// constants.
				long millis = cursor.getLong(cursor.getColumnIndex("millis"));
				long endMillis = cursor.getLong(cursor.getColumnIndex("end_millis"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				int spentTime = cursor.getInt(cursor.getColumnIndex("spent_time"));
				int spentTime2 = cursor.getInt(cursor.getColumnIndex("spent_time2"));
				String position = cursor.getString(cursor.getColumnIndex("position"));
				float amount = cursor.getFloat(cursor.getColumnIndex("amount"));
				String itemName = cursor.getString(cursor.getColumnIndex("food"));
				String waste = cursor.getString(cursor.getColumnIndex("waste"));
				String memo = cursor.getString(cursor.getColumnIndex("memo"));
				String reserved1 = cursor.getString(cursor.getColumnIndex("reserved1"));
				String volumeUnit = cursor.getString(cursor.getColumnIndex("volume_unit"));

				String translatedPosition = "";
				String translatedType;
				String tagretDate = "";
				String translatedWaste = "";
				String translatedSleepType = "";

				// Feeding and pumping rows also have their position label mapped. An unrecognised
				// position becomes U and is logged.
				if ("모유".equals(type) || "유축저장".equals(type)) {
					if ("모유".equals(type)) {
						translatedType = KEY_MOTHER_MILK_FEED;
					}
					else {
						// case 유축저장
						translatedType = KEY_MOTHER_MILK_PUMP;
					}

					if ("모름".equals(position)) {
						translatedPosition = KEY_DIRECTION_NONE;
					} else if ("왼쪽".equals(position)) {
						translatedPosition = KEY_DIRECTION_LEFT;
					} else if ("오른쪽".equals(position)) {
						translatedPosition = KEY_DIRECTION_RIGHT;
					} else if ("양쪽LR".equals(position)) {
						translatedPosition = KEY_DIRECTION_BOTH_LEFT_TO_RIGHT;
					} else if ("양쪽RL".equals(position)) {
						translatedPosition = KEY_DIRECTION_BOTH_RIGHT_TO_LEFT;
					} else if ("양쪽".equals(position)) {
						translatedPosition = KEY_DIRECTION_BOTH;
					} else {
						translatedPosition = KEY_DIRECTION_NONE;
						Log.e(TAG, "cannot convert position: " + position);
					}
				}
				else if("유축".equals(type)) {
					translatedType = KEY_MOTHER_MILK_BOTTLE;
				}
				else if("분유".equals(type)) {
					translatedType = KEY_DRY_MILK;
				}
				else if("이유식".equals(type)) {
					translatedType = KEY_FOOD;
				}
				else if("기저귀".equals(type)) {
					translatedType = KEY_DIAPER;
					// An unrecognised diaper label is logged and imported as urine.
					if("소변".equals(waste)) {
						translatedWaste = KEY_DIAPER_TYPE_URINE;
					}
					else if("대변".equals(waste)) {
						translatedWaste = KEY_DIAPER_TYPE_FECES;
					}
					else if("양변".equals(waste)) {
						translatedWaste = KEY_DIAPER_TYPE_BOTH;
					}
					else {
						Log.e(TAG, "cannot convert diaper type: " + waste);
						translatedWaste = KEY_DIAPER_TYPE_URINE;
					}
				}
				else if("수면".equals(type)) {
					translatedType = KEY_SLEEP;
					// The legacy sleep subtype lives in reserved1, and unrecognised values become
					// day sleep. The target date is then computed exactly as insertEvent does for
					// new sleep rows.
					if("수면".equals(reserved1)) {
						translatedSleepType = KEY_SLEEP_TYPE_NIGHT;
					}
					else if("낮잠".equals(reserved1)) {
						translatedSleepType = KEY_SLEEP_TYPE_DAY;
					}
					else {
						Log.e(TAG, "cannot convert sleep type: " + reserved1);
						translatedSleepType = KEY_SLEEP_TYPE_DAY;
					}

					tagretDate = getTargetDateOfSleep(millis, spentTime, translatedSleepType);
				}
				else if("목욕".equals(type)) {
					translatedType = KEY_BATH;
				}
				else if("기타".equals(type)) {
					translatedType = KEY_ETC;
				}
				else {
					// Unknown legacy types are still imported, with an empty type string.
					Log.w(TAG, "Unknown type: " + type);
					translatedType = "";
				}

				// amount_std is converted for every imported row with the legacy row's own unit.
				float amount_std = UnitUtils.getVolumeValueInStandardUnit(mCtx, amount, volumeUnit);

				dri.setData(millis, endMillis, translatedType, spentTime, spentTime2, translatedPosition, amount, itemName, translatedWaste, memo, translatedSleepType, volumeUnit);
				dri.setActivityId("");
				dri.setTempId(UUID.randomUUID().toString());
				dri.setBabyOid(babyId);

				dri.setTags("");
				dri.setImageId("");
				dri.setAmountStd(amount_std);
				dri.setTargetDate(tagretDate);
				dri.setUpdatedAt(millis);
				dri.setDirty(1);
				dri.setPooColor("");
				dri.setHospitalType("");
				dri.setVisitReason("");
				dri.setHospitalDetails("");

				dailyRecordItems.add(dri);

				count++;
			}

			legacyDatabase.endTransaction();

			cursor.close();
			Log.d(TAG, "Read finished! count = " + count + ", time=" + (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();

			// Runs after the legacy cursor is closed. bulkInsert logs its own failures, so this
			// method returns true even if the insert rolled back.
			bulkInsert(dailyRecordItems);
			Log.d(TAG, "BulkInsert finished ! count = " + count + ", time=" + (System.currentTimeMillis() - start));

			return true;
		}
	}

	/**
	 * Returns an open cursor over the baby's main-table rows with dirty = 1, highest _id first,
	 * soft-deleted rows included. The caller must close it. A limit of 0 or less means no limit.
	 * Returns null only when the database cannot be opened.
	 */
	public Cursor getCursorOfDirtyItems(String babyId, int limit) {
		Cursor c = null;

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

			String whereClause;
			String[] whereArgs;
			String orderBy, sLimit;

			if(babyId == null)
				babyId = "no id - " + System.currentTimeMillis();
			whereArgs = new String[]{ babyId };
			whereClause = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIRTY + " = 1";
			orderBy = COLUMN_KEY_ID + " DESC";
			sLimit = null;
			if (limit > 0)
				sLimit = Integer.toString(limit);

			c = mDatabase.query(TABLE_NAME, null, whereClause, whereArgs, null, null, orderBy, sLimit);
		}

		return c;
	}

	/**
	 * Does the same as getCursorOfDirtyItems against the pattern table.
	 */
	public Cursor getCursorOfDirtyItemsForPattern(String babyId, int limit) {
		Cursor c = null;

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

			String whereClause;
			String[] whereArgs;
			String orderBy, sLimit;

			if(babyId == null)
				babyId = "no id - " + System.currentTimeMillis();
			whereArgs = new String[]{ babyId };
			whereClause = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIRTY + " = 1";
			orderBy = COLUMN_KEY_ID + " DESC";
			sLimit = null;
			if (limit > 0)
				sLimit = Integer.toString(limit);

			c = mDatabase.query(PATTERN_MODE_TABLE_NAME, null, whereClause, whereArgs, null, null, orderBy, sLimit);
		}

		return c;
	}

	public boolean isExistInPatternData(String babyOid, String activityId) {

		return isExist(babyOid, PATTERN_MODE_TABLE_NAME, activityId);
	}

	public boolean isExist(String babyOid, String activityId) {

		return isExist(babyOid, TABLE_NAME, activityId);
	}

	/**
	 * Returns true when any row in the table has this baby and activity id, whether deleted or
	 * not. Only the row count is examined.
	 */
	private boolean isExist(String babyOid, String tableName, String activityId) {
		synchronized (EvvoLin.dbLock) {
			boolean isExist = false;
			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return false;
				}
			}

			String whereClause;
			String[] whereArgs;
			String orderBy;
			Cursor c;
			if(babyOid == null)
				babyOid = "no id - " + System.currentTimeMillis();
			whereArgs = new String[]{babyOid, activityId};
			whereClause = COLUMN_BABY_OID + " = ? AND " + COLUMN_ACTIVITY_ID + " = ?";
			orderBy = COLUMN_KEY_ID + " DESC";

			c = mDatabase.query(tableName, null, whereClause, whereArgs, null, null, orderBy);
			if (c != null && c.getCount() > 0) {
				isExist = true;
			}
			if (c != null)
				c.close();

			return isExist;
		}
	}

	/**
	 * Hard-deletes the baby's main-table rows whose dirty flag is not 1, which keeps local changes
	 * that are still pending. Returns the number of rows deleted, or -1 when the database cannot
	 * be opened.
	 */
	public int deleteSyncedItems(String babyOid) {
		int numRows = -1;

		synchronized (EvvoLin.dbLock) {
			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return numRows;
				}
			}

			String whereClause;
			String[] whereArgs;
			if(babyOid == null)
				babyOid = "no id - " + System.currentTimeMillis();
			whereArgs = new String[]{babyOid};
			whereClause = COLUMN_BABY_OID + " = ? AND " + COLUMN_DIRTY + " != 1";

			numRows = mDatabase.delete(TABLE_NAME, whereClause, whereArgs);
		}

		return numRows;
	}

	/**
	 * Removes the baby's pattern rows that start at or after start and end at or before end,
	 * deleted or not. A row with NULL end_millis is not matched, because a comparison with NULL is
	 * never true in SQL.
	 */
	public int deletePatternModeCacheByPeriod(String babyOid, long start, long end) {
		int numRows = -1;

		synchronized (EvvoLin.dbLock) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			Date st = new Date(start);
			Date en = new Date(end);
			Log.d(TAG, "deletePatternModeCacheByPeriod-startMilli:" + start + ", endMilli:" + end);
			Log.d(TAG, "deletePatternModeCacheByPeriod-start:" + sdf.format(st) + ", endMilli:" + sdf.format(en));

			if (mDatabase == null || !mDatabase.isOpen()) {
				try {
					mDatabase = getWritableDb();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					return numRows;
				}
			}

			String whereClause;
			String[] whereArgs;
			if(babyOid == null)
				babyOid = "no id - " + System.currentTimeMillis();
			whereArgs = new String[]{babyOid, Long.toString(start), Long.toString(end)};
			whereClause = COLUMN_BABY_OID + " = ? AND " + COLUMN_MILLIS + " >= ? AND " + COLUMN_END_MILLIS + " <= ?";

			numRows = mDatabase.delete(PATTERN_MODE_TABLE_NAME, whereClause, whereArgs);
		}

		return numRows;
	}

	/**
	 * Builds StatInfo for the calendar day containing millis from the pattern table, in two
	 * passes: every row of that day, then sleep rows from the previous day's start to this day's
	 * end, so a sleep crossing midnight is included. It locks this helper, not dbLock, around the
	 * queries.
	 */
	public synchronized StatInfo getDailyStatInfo(Context context, long millis) {
		StatInfo statInfo = new StatInfo(context);

		long startRange = EvvoLinUtils.getStartMillisFromDayMillis(millis);
		long endRange = EvvoLinUtils.getEndMillisFromDayMillis(millis);

		Log.d(TAG, "getDailyStatInfo ============================= { " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, millis));
		Log.d(TAG, "startRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, startRange));
		Log.d(TAG, "endRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, endRange));

		SQLiteDatabase database = getReadableDb();

		boolean hasException = false;
		Cursor cursor = null;

		try {
			// No baby or deleted filter is applied here, and the day is selected by millis alone.
			cursor = database.query(getPatternModeTableName(), null, COLUMN_MILLIS + ">=" + startRange + " AND " + COLUMN_MILLIS + "<=" + endRange, null, null, null, COLUMN_MILLIS + " DESC");
		} catch (Exception e) {
			hasException = true;
			Log.e(TAG, "Exception: " + e.getMessage());
		}

		if(!hasException) {
			if (cursor != null) {
				cursor.moveToFirst();
				Log.e(TAG, "cursor.getCount = " + cursor.getCount());
				// isValid is set when either pass finds rows. A null cursor returns null, while a
				// thrown query only skips that pass.
				if (cursor.getCount() > 0) {
					statInfo.isValid = true;
				}

				statInfo.initStatInfoByCursor(cursor);
				cursor.close();
			} else {
				Log.e(TAG, "cursor is null");
				return null;
			}
		}

		// The cut mode sets the two flags passed to initStatInfoByCursorForSleep. Mode 0 sets
		// neither flag, 1 the left one, 2 the left one plus a shift, and 3 the right one; any
		// other value behaves like mode 1.
		int sleepCutModeInt = SettingsUtil.getInstance().getCutSleepModeInt();
		long cutTimeForSleep = 0L;
		boolean calcTimeForLeftSleep = false;
		boolean calcTimeForRightSleep = false;

		// 특정 조건의 수면시간을 cut
		if(sleepCutModeInt == 0) {
			calcTimeForLeftSleep = false;
			calcTimeForRightSleep = false;
		}
		else if(sleepCutModeInt == 1) {
			calcTimeForLeftSleep = true;
			calcTimeForRightSleep = false;
		}
		else if(sleepCutModeInt == 2) {
			calcTimeForLeftSleep = true;
			calcTimeForRightSleep = false;

			if(SettingsUtil.getInstance().getAutoNightSleep()) {
				int thresholdValue = SettingsUtil.getInstance().getThresholdOfNightSleepStartInt();
				int diff = 24 - thresholdValue;
				// Example: threshold 20 gives 24 - 20 = 4 hours, which is 14,400,000 ms. For any
				// hour from 0 to 24 the int product stays at or below 86,400,000, well within int
				// range.
				cutTimeForSleep = diff * 60 * 60 * 1000;
			}
			else
				cutTimeForSleep = 0L;
		}
		else if(sleepCutModeInt == 3) {
			calcTimeForLeftSleep = false;
			calcTimeForRightSleep = true;
		}
		else {
			calcTimeForLeftSleep = true;
			calcTimeForRightSleep = false;
		}

		long startRangeForSleep = EvvoLinUtils.getPrevDayStartMillis(millis);
		// The adjusted window runs from one past the previous day's end millis minus the cut, to
		// this day's end minus the cut. A 4-hour cut moves both bounds 4 hours earlier.
		long startRangeForSleepAdjusted = EvvoLinUtils.getEndMillisFromDayMillis(EvvoLinUtils.getPrevDayStartMillis(millis)) + 1 - cutTimeForSleep;
		long endRangeForSleepAdjusted = endRange - cutTimeForSleep;

		Log.d(TAG, "sleep startRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, startRangeForSleep));
		Log.d(TAG, "sleep endRange: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, endRange));

		hasException = false;
		cursor = null;
		try {
			// The query range itself is not shifted: it spans from the previous day's start to
			// endRange, and only the adjusted bounds are passed to initStatInfoByCursorForSleep.
			cursor = database.query(getPatternModeTableName(), null, COLUMN_TYPE + "='" + KEY_SLEEP + "' AND " + COLUMN_MILLIS + ">=" + startRangeForSleep + " AND " + COLUMN_MILLIS + "<=" + endRange, null, null, null, COLUMN_MILLIS + " DESC");
		}
		catch (Exception e) {
			hasException = true;
			Log.e(TAG, "Exception: " + e.getMessage());
		}

		if(!hasException) {
			if (cursor != null) {
				cursor.moveToFirst();
				Log.d(TAG, "cursorForSleep.getCount = " + cursor.getCount());
				if (cursor.getCount() > 0) {
					statInfo.isValid = true;
				}

				statInfo.initStatInfoByCursorForSleep(cursor, startRangeForSleepAdjusted, endRangeForSleepAdjusted, calcTimeForLeftSleep, calcTimeForRightSleep);
				cursor.close();
			} else {
				Log.e(TAG, "cursorForSleep is null");
				return null;
			}
		}

		Log.d(TAG, "getDailyStatInfo ============================= } " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, millis));

		// The readable database obtained above is closed under dbLock. Methods that use mDatabase
		// reopen it when they find it closed.
		if(database != null) {
			synchronized (EvvoLin.dbLock) {
				database.close();
			}
			database = null;
		}

		return statInfo;
	}

	/**
	 * Returns temperature and medicine items (plus hospital items when asked) from the pattern
	 * table whose time lies from startRange to endRange, grouped by type and newest first. A null
	 * babyOid makes the query throw, and that is returned as null.
	 */
	public synchronized HashMap<String, ArrayList<DailyRecordItem>> getHealthRecordItem(Context context, String babyOid, long startRange, long endRange, boolean containHospitalType) {
		HashMap<String, ArrayList<DailyRecordItem>> map2 = null;
		SQLiteDatabase database = getReadableDb();

		String whereClause;
		String[] whereArgs;
		String orderBy = null;
		Cursor c = null;
		boolean error = false;

		whereArgs = new String[]{babyOid, String.valueOf(startRange), String.valueOf(endRange)};
		String containHospitalTypeStr = "";
		// With containHospitalType set, the type test becomes "(type='temperature' OR
		// type='medicine' OR type='hospital')".
		if(containHospitalType) {
			containHospitalTypeStr = " OR " + COLUMN_TYPE + "='" + KEY_HOSPITAL + "'";
		}
		whereClause = COLUMN_BABY_OID + " = ? AND " + COLUMN_DELETED + " = 0 AND " + COLUMN_MILLIS + " >= ? AND " + COLUMN_MILLIS + " <= ? AND (" + COLUMN_TYPE + "='" + KEY_TEMPERATURE + "' OR " + COLUMN_TYPE + "='" + KEY_MEDICINE + "'" + containHospitalTypeStr + ")";
		orderBy = COLUMN_MILLIS + " DESC";

		synchronized (EvvoLin.dbLock) {
			try {
				c = database.query(PATTERN_MODE_TABLE_NAME, null, whereClause, whereArgs, null, null, orderBy);
			} catch (Exception e1) {
				error = true;
				Log.e(TAG, "Health Exception: " + e1.getMessage());
				return null;
			} catch (StackOverflowError e) {
				error = true;
				Log.e(TAG, "StackOverflowError");
			} catch (Error e) {
				error = true;
				Log.e(TAG, "Error");
			} catch (Throwable e) {
				error = true;
				Log.e(TAG, "Throwable");
			}

			if (c == null || error) {
				Log.e(TAG, "Error while querying for getLastFeedTime()!");
				return null;
			}

			map2 = new HashMap<>();

			while (!c.isClosed() && c.moveToNext()) {
				DailyRecordItem dailyItem = new DailyRecordItem();

				long id = c.getLong(c.getColumnIndex(COLUMN_KEY_ID));
				long millis = c.getLong(c.getColumnIndex(COLUMN_MILLIS));
				long endMillis = c.getLong(c.getColumnIndex(COLUMN_END_MILLIS));
				String type = c.getString(c.getColumnIndex(COLUMN_TYPE));

				float amount = c.getFloat(c.getColumnIndex(COLUMN_AMOUNT));
				String item = c.getString(c.getColumnIndex(COLUMN_ITEM_NAME));
				String memo = c.getString(c.getColumnIndex(COLUMN_MEMO));
				String volumeUnit = c.getString(c.getColumnIndex(COLUMN_VOLUME_UNIT));

				// server sync에 사용될 field들
				String activityId = c.getString(c.getColumnIndex(COLUMN_ACTIVITY_ID));
				String babyOid2 = c.getString(c.getColumnIndex(COLUMN_BABY_OID));
				String tags = c.getString(c.getColumnIndex(COLUMN_TAGS));
				float amountStd = c.getFloat(c.getColumnIndex(COLUMN_AMOUNT_STD));
				String hospitalType = c.getString(c.getColumnIndex(COLUMN_HOSPITAL_TYPE));
				String visitReason = c.getString(c.getColumnIndex(COLUMN_VISIT_REASON));
				String hospitalDetails = c.getString(c.getColumnIndex(COLUMN_HOSPITAL_DETAIL));

				// Durations, position, waste and sleep are not loaded, and the item carries only
				// the fields read above.
				dailyItem.setData(millis, endMillis, type, 0, 0, null, amount, item, null, memo, null, volumeUnit);
				dailyItem.setId(id);
				dailyItem.setActivityId(activityId);
				dailyItem.setBabyOid(babyOid2);
				dailyItem.setTags(tags);
				dailyItem.setAmountStd(amountStd);
				dailyItem.setHospitalType(hospitalType);
				dailyItem.setVisitReason(visitReason);
				dailyItem.setHospitalDetails(hospitalDetails);

				// The type's list is created before the temperature check, so a temperature type
				// whose rows are all 0 or below still appears with an empty list.
				ArrayList<DailyRecordItem> list = map2.get(type);
				if (list == null) {
					list = new ArrayList<>();
					map2.put(type, list);
				}

				if (KEY_TEMPERATURE.equals(type)) {
					if (amount <= 0) {
						Log.d(TAG, "dailyItem not added temper 0 : " + dailyItem.toString());
						continue;
					}
				}

				list.add(dailyItem);
			}

			c.close();
		}

		return map2;
	}
}
