/*
 * Holds one logged daily activity as a mutable, serializable, shallow-cloneable value and turns it
 * into a short localized summary line for display. getSecondInfo chooses a formatter by the type
 * string and passes this record's own fields to one of the static getSecondInfo_* helpers, which
 * can also be called directly with raw values. The helpers read string templates from the given
 * Context. For volume, weaning and temperature values they also convert units through UnitUtils
 * and read user preferences from SettingsUtil. Fields keep their declared defaults until a setter
 * or setData assigns them.
 */
package obvetra.application.evvolin.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

/**
 * Every field is a primitive or a String, so the shallow copy made by Object.clone shares no
 * mutable state with the original.
 */
public class DailyRecordItem implements Serializable, Cloneable {
    private static final String TAG = "DailyRecordItem";
    public static final String DATA_NAME = "DailyRecordItem";

	/**
	 * Non-null placeholder id built from the creation time, so records not yet given an id differ
	 * unless they are created in the same millisecond.
	 */
	String activityId = "no id - " + System.currentTimeMillis();
	String tempId = null;

	/**
	 * Stays 0 until setId is called.
	 */
	long rowId = 0;
	
	/**
	 * Start and end times, set one at a time through setMillis and setEndMillis or together
	 * through setData.
	 */
	long millis = 0;
	long endMillis = 0;
	/**
	 * Selects the formatter in getSecondInfo. An unrecognized value yields an empty summary and a
	 * logged warning.
	 */
	String type = "";
	/**
	 * For breast_feeding and pumping these hold the left-side and right-side times. For other
	 * types spentTime alone is the duration, which the sleep and etc formatters split into hours
	 * and minutes by dividing by 60.
	 */
	int spentTime = 0;
	int spentTime2 = 0;
	
	/**
	 * Side code read by the feeding and pumping formatters: B, LTR, RTL, L or R, plus BL=R for
	 * pumping only.
	 */
	String position = "";
	
	/**
	 * Read in volumeUnit. For temperature records the same pair holds the reading and its
	 * temperature unit.
	 */
	float amount = 0;
	/**
	 * setItemName and setData turn null into "", so this field is never null after either call.
	 */
	String itemName = "";
	String waste = "";

	String memo = "";
	String sleepType = "";
	String volumeUnit = "";

	String babyOid = null;
	String tags = null;
	String imageId = null;
	float amountStd = 0;

	String targetDate = null;
	long updatedAt = 0;
	int dirty = 0;
	

	public DailyRecordItem() {
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setId(long id) {
		rowId = id;
	}

	public void setType(String value) {
		type = value; 
	}
	
	public void setMillis(long value) {
		millis = value; 
	}

	public void setEndMillis(long value) {
		endMillis = value;
	}

	public void setAmountWithUnit(float value, String unit) {
		amount = value; 
		volumeUnit = unit;
	}
	
	public void setSleepType(String value) {
		sleepType = value; 
	}
	
	public void setSpentTime(int value) {
		spentTime = value; 
	}

	public void setSpentTime2(int value) {
		spentTime2 = value;
	}
	
	public void setPosition(String value) {
		position = value; 
	}

	public void setItemName(String value) {
		itemName = value != null ? value : ""; 
	}
	
	public void setWaste(String value) {
		waste = value; 
	}

	public void setMemo(String value) {
		memo = value; 
	}
	
	public void setVolumeUnit(String value) {
		volumeUnit = value; 
	}

	public void setActivityId(String value) {
		activityId = value; 
	}
	
	public void setTempId(String value) {
		tempId = value;
	}

	public void setBabyOid(String value) {
		babyOid = value;
	}

	public void setTags(String value) {
		// Null, empty, the literal text "null" and anything containing "[null]" are all stored as
		// null. getTags therefore returns either null or a real value.
		if(value == null || value.isEmpty() || value.equals("null") || value.contains("[null]")) {
			tags = null;
		} else {
			tags = value;
		}
	}

	public void setImageId(String value) {
		imageId = value;
	}

	public void setAmountStd(float value) {
		amountStd = value;
	}

	public void setTargetDate(String value) {
		targetDate = value;
	}

	public void setUpdatedAt(long value) {
		updatedAt = value;
	}

	public void setDirty(int value) {
		dirty = value;
	}

	String pooColor = "";
	String hospitalType = "";
	String visit_reason = "";
	String hospitalDetails = "";

	public void setPooColor(String value) {
		if(value != null) {
			// Stored upper-cased, so "green" becomes "GREEN". Null is kept as null.
			pooColor = value.toUpperCase();
		} else {
			pooColor = null;
		}
	}

	public void setHospitalType(String value) {
		hospitalType = value;
	}

	public void setVisitReason(String value) {
		visit_reason = value;
	}

	public void setHospitalDetails(String value) {
		hospitalDetails = value;
	}

	/**
	 * Fills the core fields in one call and leaves ids, tags, timestamps and the hospital fields
	 * unchanged. Only food_name is null-guarded; every other String is stored as given, null
	 * included.
	 */
	public void setData(long startMillis, long endMillis, String type, int spentTime,
						 int spentTime2, String position, float amount, String food_name,
						String waste, String memo, String sleepType, String volumeUnit) {
		this.millis = startMillis;
		this.endMillis = endMillis;
		this.type = type;
		this.spentTime = spentTime;
		this.spentTime2 = spentTime2;
		
		this.position = position;
		this.amount = amount;
		this.itemName = food_name != null ? food_name : "";

		this.waste = waste;
		this.memo = memo;
		this.sleepType = sleepType;
		this.volumeUnit = volumeUnit;
	}
	
	public long getRowId() {
		return rowId; 
	}
	
	public long getMillis() {
		return millis; 
	}

	public long getEndMillis() {
		return endMillis;
	}
	
	public String getType() {
		return type; 
	}
	
	public int getSpentTime() {
		return spentTime; 
	}

	public int getSpentTime2() {
		return spentTime2;
	}
	
	public String getPosition() {
		return position; 
	}

	public float getAmount() {
		return amount;
	}

	public String getItemName() {
		return itemName;
	}
	
	public String getWaste() {
		return waste; 
	}

	public String getMemo() {
		return memo; 
	}
	
	public String getSleep() {
		return sleepType; 
	}
	
	public String getVolumeUnit() {
		return volumeUnit;
	}
	
	public String getActivityId() {
		return activityId;
	}

	public String getTempId() {
		return tempId;
	}

	public String getBabyOid() {
		return babyOid;
	}

	public String getTags() {
		return tags;
	}
	
	public String getImageId() {
		return imageId;
	}

	public float getAmountStd() {
		return amountStd;
	}

	public String getTargetDate() {
		return targetDate;
	}
	
	public long getUpdatedAt() {
		return updatedAt;
	}
	
	public int getDirty() {
		return dirty;
	}

	public String getPooColor() {
		return pooColor;
	}

	public String getHospitalType() {
		return hospitalType;
	}

	public String getVisitReason() {
		return visit_reason;
	}

	public String getHospitalDetails() {
		return hospitalDetails;
	}

	public String getSecondInfo(Context ctx) {
		return getSecondInfo(ctx, null);
	}

	public String getSecondInfo(Context ctx, ActivityRecordDatabaseHelper database) {
		return getSecondInfo(ctx, database, false);
	}

	/**
	 * A null database falls back to the shared ActivityRecordDatabaseHelper instance before
	 * dispatching, so the helpers that take one always receive a non-null instance.
	 */
	public String getSecondInfo(Context ctx, ActivityRecordDatabaseHelper database, boolean withUnitIfInKorean) {
		ActivityRecordDatabaseHelper activityRecordDatabase = database;
		if(activityRecordDatabase == null) {
			activityRecordDatabase = ActivityRecordDatabaseHelper.getInstance(ctx);
		}

		String second_info = "";
		// Each type maps to exactly one formatter. Diaper records always get an empty summary.
		if("breast_feeding".equals(this.type)) {
			second_info = getSecondInfo_MotherMilk(ctx, activityRecordDatabase, this.position, this.spentTime, this.spentTime2);
		} else if("pumping".equals(this.type)) {
			second_info = getSecondInfo_Pumping(ctx, activityRecordDatabase, this.position, this.spentTime, this.spentTime2, this.amount, this.volumeUnit);
		} else if("pumped_milk".equals(this.type)
				|| "dried_milk".equals(this.type)) {
			second_info = getSecondInfo_Drymilk(ctx, this.spentTime, this.amount, this.volumeUnit);
		} else if("weaning".equals(this.type)) {
			second_info = getSecondInfo_Food(ctx, this.itemName, this.spentTime, this.amount, this.volumeUnit);
		} else if("diaper".equals(this.type)) {
			second_info = "";
		} else if("sleep".equals(this.type)) {
			second_info = getSecondInfo_Sleep(ctx, this.spentTime);
		} else if("bath".equals(this.type) || "etc".equals(this.type)) {
			second_info = getSecondInfo_Etc(ctx, this.spentTime);
		} else if("hospital".equals(this.type)) {
			second_info = getSecondInfo_Hospital(ctx, activityRecordDatabase, this.hospitalType, this.visit_reason);
		} else if("temperature".equals(this.type)) {
			second_info = getSecondInfo_Temperature(ctx, activityRecordDatabase, this.amount, this.volumeUnit);
		} else if("medicine".equals(this.type)) {
			second_info = getSecondInfo_Medicine(ctx, activityRecordDatabase, this.itemName);
		} else if("snack".equals(this.type) || "play".equals(this.type)) {
			second_info = getSecondInfo_NameAndTime(ctx, this.itemName, this.spentTime);
		} else {
			// The stack trace shows which caller passed the unknown type; the method then returns
			// the empty string.
			Log.w(TAG, "Unknown type in getSecondInfo() : type=" + this.type);
			Log.w(TAG, Log.getStackTraceString(new Exception("Trace!")));
		}

		return second_info;
	}

	/**
	 * Builds the feeding summary from both side times. B and LTR pass (left, right, total). RTL
	 * passes the right time first, so with left 5 and right 10 the template gets 10, 5, 15. L and
	 * R show only that side. Any other code, including null, shows only the total.
	 */
	public static String getSecondInfo_MotherMilk(Context ctx, ActivityRecordDatabaseHelper activityRecordDatabase, String orig_position, int left_time, int right_time) {
		String second_info = "";
		String position = orig_position;

		if("B".equals(position)) {
			second_info = ctx.getString(R.string.mother_milk_second_info_both
					, left_time
					, right_time
					, left_time + right_time);
		} else if("LTR".equals(position)) {
			second_info = ctx.getString(R.string.mother_milk_second_info_ltor
					, left_time
					, right_time
					, left_time + right_time);
		} else if("RTL".equals(position)) {
			second_info = ctx.getString(R.string.mother_milk_second_info_rtol
					, right_time
					, left_time
					, left_time + right_time);
		} else if("L".equals(position)) {
			second_info = ctx.getString(R.string.second_info_duration
					, left_time);
		} else if("R".equals(position)) {
			second_info = ctx.getString(R.string.second_info_duration
					, right_time);
		} else {
			second_info = ctx.getString(R.string.mother_milk_second_info_unknown
					, left_time + right_time);
		}

		return second_info;
	}
	
	/**
	 * Negative amount and time are clamped to 0. The amount is converted from its stored unit to
	 * the user's current volume unit, formatted, and followed by that unit. A duration is appended
	 * after ", " only when the time is above 0.
	 */
	public static String getSecondInfo_Drymilk(Context ctx, int spent_time, float amount, String orig_volume_unit) {
		String second_info = "";
		
		int spentTime = spent_time;
		if(spentTime < 0) {
			spentTime = 0; 
		}
		
		float value_amount = amount;
		if(value_amount < 0) {
			value_amount = 0;
		}
		
		String volume_unit = UnitUtils.getVolumeUnit(ctx);
		String value = UnitUtils.getStringOfValueOfVolume(UnitUtils.convertVolumeUnitValue(value_amount, orig_volume_unit)) + volume_unit;
		
		second_info = value + (spentTime > 0 ? ", " + ctx.getString(R.string.second_info_duration, spentTime) : "");
		
		return second_info;
	}

	public static String getSecondInfo_Pumping(Context ctx, ActivityRecordDatabaseHelper activityRecordDatabase, String orig_position, int left_time, int right_time, float amount, String orig_volume_unit) {
		String second_info = "";
		
		String volume_unit = UnitUtils.getVolumeUnit(ctx);
		// Negative amounts are shown as 0 rather than passed to the conversion.
		float value_amount = (amount < 0 ? 0 : amount); 
		String value = UnitUtils.getStringOfValueOfVolume(UnitUtils.convertVolumeUnitValue(value_amount, orig_volume_unit)) + volume_unit;
		
		// The separator is skipped only when both the formatted number and the unit are empty.
		second_info = value + (TextUtils.isEmpty(value) ? "" : ", ");
		
		String position = orig_position;

		// BL=R is formatted exactly like B, and only here; the feeding formatter sends it to the
		// total-only branch.
		if("B".equals(position) || "BL=R".equals(position)) {
			second_info += ctx.getString(R.string.mother_milk_second_info_both
					, left_time
					, right_time
					, left_time + right_time);
		} else if("LTR".equals(position)) {
			second_info += ctx.getString(R.string.mother_milk_second_info_ltor
					, left_time
					, right_time
					, left_time + right_time);
		} else if("RTL".equals(position)) {
			second_info += ctx.getString(R.string.mother_milk_second_info_rtol
					, right_time
					, left_time
					, left_time + right_time);
		} else if("L".equals(position)) {
			second_info += ctx.getString(R.string.second_info_duration
					, left_time);
		} else if("R".equals(position)) {
			second_info += ctx.getString(R.string.second_info_duration
					, right_time);
		} else {
			second_info += ctx.getString(R.string.mother_milk_second_info_unknown
					, left_time + right_time);
		}

		return second_info;
	}

	/**
	 * Shows an optional name, the amount in the unit family chosen in settings (volume or feed
	 * weight), and then either a duration or the amount in the other system unit. Negative amount
	 * and time are clamped to 0 first.
	 */
	public static String getSecondInfo_Food(Context ctx, String itemName, int spent_time, float amount, String orig_volume_unit) {
		String second_info = "";

		float value_amount = amount;
		if(value_amount < 0) {
			value_amount = 0;
		}

		int spentTime = spent_time;
		if(spentTime < 0) {
			spentTime = 0;
		}

		boolean standardUnitUsed = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
		boolean isStandardUnit = UnitUtils.isStandardWeaningUnit(ctx, orig_volume_unit);
		String displayedUnitOfWeaning = "";
		if(standardUnitUsed) {
			displayedUnitOfWeaning = UnitUtils.getVolumeUnit(ctx);
		} else {
			displayedUnitOfWeaning =  UnitUtils.getFeedWeightUnit(ctx);
		}
		String standardWeaningString = "";
		String systemUnitWeaningString = "";
		standardWeaningString = UnitUtils.getStringOfValueOfWeaningWithUnit(ctx, UnitUtils.convertWeaningUnitValue(value_amount, orig_volume_unit), displayedUnitOfWeaning);
		// When the stored unit differs from the preferred one, also show the value in the system unit
		if(standardUnitUsed != isStandardUnit) {
			String convertedUnit = "";
			float value = 0;
			// The converted value always goes to the family opposite the user's preference: a
			// stored standard unit is converted to the system volume unit, otherwise to the system
			// feed weight unit.
			if(isStandardUnit) {
				convertedUnit = UnitUtils.getSystemVolumeUnit(ctx);
				value = UnitUtils.convertWeaningUnitValue(ctx, value_amount, orig_volume_unit, convertedUnit);
			} else {
				convertedUnit = UnitUtils.getSystemFeedWeightUnit(ctx);
				value = UnitUtils.convertWeaningUnitValue(ctx, value_amount, orig_volume_unit, convertedUnit);
			}
			systemUnitWeaningString = UnitUtils.getStringOfValueOfWeaningWithUnit(ctx, value, UnitUtils.getWeaningUnitFromSystem(ctx, convertedUnit));
		}

		second_info = TextUtils.isEmpty(itemName) ? "" : (itemName + ", ");
		// A positive duration takes priority, and the parenthesised system-unit value is then
		// dropped. With name "rice" and time 0 the result is "rice, <amount> (<converted>)"; with
		// time 10 it is "rice, <amount>, <10 duration>".
		second_info += standardWeaningString + (spentTime > 0 ? ", " + ctx.getString(R.string.second_info_duration, spentTime) : (TextUtils.isEmpty(systemUnitWeaningString) ? "" : (" (" + systemUnitWeaningString + ")")));

		return second_info;
	}

	/**
	 * Splits minutes into hours and minutes. For example, 135 gives hour 2 and min 15 through the
	 * hour template, and 45 gives the minute template with 45. Zero or negative input is shown as
	 * a 0-minute duration, never as empty.
	 */
	public static String getSecondInfo_Sleep(Context ctx, int spent_time) {
		String second_info = "";

		String format =  ctx.getString(R.string.second_info_duration_hour);
		int spentTime = spent_time;
		if(spentTime <= 0) {
			spentTime = 0;
		}
		long hour = spentTime / 60;
		long min = spentTime % 60;
		if(hour > 0) {
			second_info = String.format(format, hour, min);
		} else {
			second_info = String.format(ctx.getString(R.string.second_info_duration), min);
		}

		return second_info;
	}

	/**
	 * Only positive readings produce text; 0 or below returns "". The value is converted from its
	 * stored unit and labeled Celsius or Fahrenheit according to the temperature-unit preference.
	 */
	public static String getSecondInfo_Temperature(Context ctx, ActivityRecordDatabaseHelper activityRecordDatabase, float amount, String orig_volume_unit) {
		String second_info = "";

		if(amount > 0) {
			boolean standardUnitUsed = SettingsUtil.getInstance().getStandardTempUnitUsed();
			float value_amount = UnitUtils.convertTemperatureValue(amount, orig_volume_unit);
			if(standardUnitUsed) {
				second_info = ctx.getString(R.string.format_float_value_and_unit_d_point_1, value_amount, ctx.getString(R.string.unit_title_celsius));
			} else {
				second_info = ctx.getString(R.string.format_float_value_and_unit_d_point_1, value_amount, ctx.getString(R.string.unit_title_fahrenheit));
			}
		}

		return second_info;
	}

	/**
	 * The comma appears only when both parts are present. Name "ball" with time 0 gives "ball", an
	 * empty name with time 20 gives just the duration, and both empty give "".
	 */
	public static String getSecondInfo_NameAndTime(Context ctx, String itemName, int spent_time) {
		String second_info = "";
		int spentTime = spent_time;
		if(spentTime < 0) {
			spentTime = 0;
		}
		second_info = (TextUtils.isEmpty(itemName) ? "" : itemName)
				+ (spentTime > 0 ? ((TextUtils.isEmpty(itemName) ? "" : ", ") + ctx.getString(R.string.second_info_duration, spentTime)) : "");
		return second_info;
	}

	/**
	 * Uses the same hour and minute split as getSecondInfo_Sleep. A time of 0 or below yields ""
	 * instead of a 0-minute duration.
	 */
	public static String getSecondInfo_Etc(Context ctx, int spent_time) {
		String second_info = "";

		String format =  ctx.getString(R.string.second_info_duration_hour);
		int spentTime = spent_time;
		if(spentTime > 0) {
			long hour = spentTime / 60;
			long min = spentTime % 60;
			if(hour > 0) {
				second_info = String.format(format, hour, min);
			} else {
				second_info = String.format(ctx.getString(R.string.second_info_duration), min);
			}
		}

		return second_info;
	}

	/**
	 * Returns the visit reason, or "" when it is null.
	 */
	public static String getSecondInfo_Hospital(Context ctx, ActivityRecordDatabaseHelper activityRecordDatabase, String hospitalType, String reason) {
		String second_info = reason == null ? "" : reason;
		return second_info;
	}

	/**
	 * Returns the medicine name, or "" when it is null.
	 */
	public static String getSecondInfo_Medicine(Context ctx, ActivityRecordDatabaseHelper activityRecordDatabase, String medicine) {
		String second_info = medicine == null ? "" : medicine;
		return second_info;
	}
}
