/*
 * Aggregates baby-care activity records read from database cursors into per-category totals,
 * counts and averages, then formats them for display. One pass over a cursor fills the sleep
 * fields, either clipping each record to a time window or assigning it whole to one day; a
 * separate pass fills the feeding, pumping and diaper fields. The public int constants each name
 * one statistic: getData reads the matching field, getDataStringWithUnit adds a unit chosen by the
 * volume-unit setting, and getDiffDataString formats the signed change against another instance.
 * Both cursor passes run only while isValid is true, and both read from the cursor's current row
 * onward.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;

import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

public class StatInfo {
	private static final String TAG = "StatInfo";
	/**
	 * TYPE_MIN and TYPE_MAX bound the statistic indexes at 0 and 30, and each START/END pair marks
	 * the inclusive range of one category, so those constants share values with the first or last
	 * statistic of their group; the switch statements name only the statistics, since duplicate
	 * case values would not compile.
	 */
	public static final int TYPE_MIN = 0;
	public static final int BREAST_FEEDING_START = 0;
	public static final int TOTAL_LEFT_MOTHER_MILK_TIME = 0;

	public static final int TOTAL_RIGHT_MOTHER_MILK_TIME = 1;
	public static final int TOTAL_MOTHER_MILK_TIME = 2;
	public static final int TOTAL_MOTHER_MILK_COUNT = 3;
	public static final int AVG_MOTHER_MILK_TIME = 4;
	public static final int BREAST_FEEDING_END = 4;
	public static final int PUMPED_MILK_START = 5;
	public static final int TOTAL_PUMPED_MILK_AMOUNT = 5;
	public static final int TOTAL_PUMPED_MILK_COUNT = 6;
	public static final int AVG_PUMPED_MILK_AMOUNT = 7;
	public static final int PUMPED_MILK_END = 7;
	public static final int DRY_MILK_START = 8;
	public static final int TOTAL_DRY_MILK_AMOUNT = 8;
	public static final int TOTAL_DRY_MILK_COUNT = 9;
	public static final int AVG_DRY_MILK_AMOUNT = 10;
	public static final int DRY_MILK_END = 10;
	public static final int BABY_FOOD_START = 11;
	public static final int TOTAL_FOOD_AMOUNT = 11;
	public static final int TOTAL_FOOD_COUNT = 12;
	public static final int AVG_FOOD_AMOUNT = 13;
	public static final int BABY_FOOD_END = 13;
	public static final int DIAPER_START = 14;
	public static final int TOTAL_DIAPER_SWAP_COUNT = 14;
	public static final int URINE_SWAP = 15;
	public static final int FECES_SWAP = 16;
	public static final int DIAPER_END = 16;
	public static final int SLEEP_START = 17;
	public static final int TOTAL_DAY_SLEEP_TIME = 17;
	public static final int DAY_SLEEP_COUNT = 18;
	public static final int AVG_DAY_SLEEP_TIME = 19;
	public static final int TOTAL_NIGHT_SLEEP_TIME = 20;
	public static final int NIGHT_SLEEP_COUNT = 21;
	public static final int TOTAL_SLEEP_TIME = 22;
	public static final int TOTAL_SLEEP_COUNT = 23;
	public static final int SLEEP_END = 23;
	public static final int PUMPING_START = 24;
	public static final int TOTAL_LEFT_MOTHER_MILK_PUMP_TIME = 24;
	public static final int TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME = 25;
	public static final int TOTAL_MOTHER_MILK_PUMP_TIME = 26;
	public static final int TOTAL_MOTHER_MILK_PUMP_COUNT = 27;
	public static final int AVG_MOTHER_MILK_PUMP_TIME = 28;
	public static final int TOTAL_MOTHER_MILK_PUMP_AMOUNT = 29;
	public static final int AVG_MOTHER_MILK_PUMP_AMOUNT = 30;
	public static final int PUMPING_END = 30;

	public static final int TYPE_MAX = 30;

	/**
	 * Indexed by statistic constant, so entry order must match the constant values 0 to 30; adding
	 * a statistic means adding an entry here and at the same position in both unit arrays.
	 */
	private static final int STAT_TITLE_RES_ID[] = {
		R.string.total_left_mother_milk_time, 
		R.string.total_right_mother_milk_time, 
		R.string.total_mother_milk_time, 
		R.string.total_mother_milk_count, 
		R.string.avg_mother_milk_time, 
		R.string.total_pumped_milk_amount,
		R.string.total_pumped_milk_count, 
		R.string.avg_pumped_milk_amount, 
		R.string.total_dry_milk_amount, 
		R.string.total_dry_milk_count, 
		R.string.avg_dry_milk_amount, 
		R.string.total_food_amount,
		R.string.total_food_count, 
		R.string.avg_food_amount,
		R.string.total_diaper_swap_count,
		R.string.urine_swap, 
		R.string.feces_swap,
		R.string.total_day_sleep_time, 
		R.string.day_sleep_count, 
		R.string.avg_day_sleep_time, 
		R.string.total_night_sleep_time, 
		R.string.night_sleep_count,
		R.string.total_sleep_time, 
		R.string.total_sleep_count, 
		R.string.total_left_mother_milk_pump_time, 
		R.string.total_right_mother_milk_pump_time, 
		R.string.total_mother_milk_pump_time,
		R.string.total_mother_milk_pump_count, 
		R.string.avg_mother_milk_pump_time, 
		R.string.total_mother_milk_pump_amount, 
		R.string.avg_mother_milk_pump_amount
	 };
	
	/**
	 * Unit label per statistic when the standard volume setting is on; getDataStringWithUnit reads
	 * it only for types that reach its default branch, so the hour entries for sleep times are not
	 * read there.
	 */
	private static final int STAT_STANDARD_UNIT_RES_ID[] = {
		R.string.unit_minute,
		R.string.unit_minute,
		R.string.unit_minute,
		R.string.unit_times,
		R.string.unit_minute, 
		R.string.unit_ml, 
		R.string.unit_times, 
		R.string.unit_ml,
		R.string.unit_ml,
		R.string.unit_times, 
		R.string.unit_ml, 
		R.string.unit_ml,
		R.string.unit_times, 
		R.string.unit_ml,
		R.string.unit_times, 
		R.string.unit_times,
		R.string.unit_times, 
		R.string.unit_hour,
		R.string.unit_times, 
		R.string.unit_hour, 
		R.string.unit_hour,
		R.string.unit_times, 
		R.string.unit_hour, 
		R.string.unit_times, 
		R.string.unit_minute,
		R.string.unit_minute,
		R.string.unit_minute,
		R.string.unit_times,
		R.string.unit_minute,
		R.string.unit_ml,
		R.string.unit_ml
	 };
	
	/**
	 * Same layout as the standard table with millilitres replaced by fluid ounces, used when the
	 * standard volume setting is off.
	 */
	private static final int STAT_USA_UNIT_RES_ID[] = {
		R.string.unit_minute, R.string.unit_minute, R.string.unit_minute,
		R.string.unit_times, R.string.unit_minute, R.string.unit_fl_oz,
		R.string.unit_times, R.string.unit_fl_oz, R.string.unit_fl_oz,
		R.string.unit_times, R.string.unit_fl_oz, R.string.unit_fl_oz,
		R.string.unit_times, R.string.unit_fl_oz, R.string.unit_times,
		R.string.unit_times, R.string.unit_times, R.string.unit_hour,
		R.string.unit_times, R.string.unit_hour, R.string.unit_hour,
		R.string.unit_times, R.string.unit_hour, R.string.unit_times,
		R.string.unit_minute, R.string.unit_minute, R.string.unit_minute,
		R.string.unit_times, R.string.unit_minute, R.string.unit_fl_oz,
		R.string.unit_fl_oz
	 };

	/**
	 * Looks up the localized title by position; an index outside 0 to 30 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getInfoTitle(int index) {
		return mContext.getResources().getString(STAT_TITLE_RES_ID[index]);
	}
		
	/**
	 * Both cursor loops test this before every row, and a boolean field starts false, so the
	 * caller must set it true before calling either init method or nothing is counted.
	 */
	public boolean isValid;

	/**
	 * Breast-feeding sums in the unit of the spent_time columns; the left and right totals need
	 * not add up to MMTotalTime, because positions other than L, R, B, LTR and RTL add to the
	 * total only.
	 */
	public long MMTotalLeftTime;
	public long MMTotalRightTime;

	public long MMTotalTime;
	public long MMCount;
	public long MMAvgTime;
	
	/**
	 * Pumped-milk, formula and weaning sums hold converted amounts with negatives counted as zero;
	 * each average is recomputed after every row as float total over count.
	 */
	public float MMBTotalAmount;
	public long MMBCount;
	public float MMBAvgAmount;

	public float DMTotalAmount;
	public long DMCount;
	public float DMAvgAmount;

	public float FDTotalAmount;
	public long FDCount;
	public float FDAvgAmount;

	/**
	 * Small counts pee plus both, Large counts poo plus both, and LargeAndSmall counts both alone,
	 * which lets DPTotalCount subtract it so each diaper is counted once.
	 */
	public long DPSmallCount;
	public long DPLargeCount;
	public long DPLargeAndSmallCount;
	public long DPTotalCount;

	/**
	 * Nap fields take day sleeps, while the Sleep fields take night sleeps plus any record clipped
	 * at the window start; averages use long division and drop the remainder.
	 */
	public long SLTotalNapTime;
	public long SLNapCount;
	public long SLAvgNapTime;
	public long SLTotalSleepTime;
	public long SLSleepCount;
	public long SLAvgSleepTime;
	
	/**
	 * Pumping sessions, filled like the breast-feeding fields plus an amount total whose average
	 * divides by every pumping row, including rows whose amount was clamped to zero.
	 */
	public long MMPTotalLeftTime;
	public long MMPTotalRightTime;

	public long MMPTotalTime;
	public long MMPCount;
	public long MMPAvgTime;
	
	public float MMPTotalAmount;
	public float MMPAvgAmount;

	private Context mContext;

	/**
	 * Also initializes the settings singleton that getDataStringWithUnit later reads for the
	 * volume-unit choice.
	 */
	public StatInfo(Context context) {
		mContext = context;
		SettingsUtil.initializeInstance(mContext);
	}

	/**
	 * Resets only the sleep fields, then walks forward from the cursor's current row, so the
	 * caller positions it first; rows whose type is not sleep are skipped. With logsOnly, records
	 * are clipped to the startingTime..endingTime window; otherwise with targetDateMode each sleep
	 * is kept or dropped whole; with neither flag every sleep row counts with its stored
	 * spent_time. logsOnly wins when both flags are set.
	 */
	public void initStatInfoByCursorForSleep(Cursor dayliLogCursor,
			long startingTime, long endingTime, boolean logsOnly, boolean targetDateMode) {
		this.SLTotalNapTime = 0;
		this.SLNapCount = 0;
		this.SLAvgNapTime = 0;

		this.SLTotalSleepTime = 0;
		this.SLSleepCount = 0;
		this.SLAvgSleepTime = 0;

		// The sleep fields are already zeroed, so a null cursor leaves the instance reporting no
		// sleep rather than stale values.
		if (dayliLogCursor == null) {
			Log.w(TAG, "initStatInfoByCursorForSleep: cursor error?");
			return;
		}

		ActivityRecordDatabaseHelper.getInstance(mContext);

		// Every path through the body, the skips included, must call moveToNext, or the loop never
		// ends.
		while (!dayliLogCursor.isAfterLast() && isValid) {
			String ongoingRecordTypeString = dayliLogCursor.getString(dayliLogCursor.getColumnIndex("type"));
			String ongoingRecordDescString = dayliLogCursor.getString(dayliLogCursor.getColumnIndex("second_info"));
			int ongoingRecordTimeSpan = dayliLogCursor.getInt(dayliLogCursor.getColumnIndex("spent_time"));
			// Must be non-null on sleep rows, since it is compared with equals below.
			String sleepType = dayliLogCursor.getString(dayliLogCursor.getColumnIndex("sleep_type"));
			long startMillis = dayliLogCursor.getLong(dayliLogCursor.getColumnIndex("millis"));
			long endMillis = dayliLogCursor.getLong(dayliLogCursor.getColumnIndex("end_millis"));
			String targetDateString = dayliLogCursor.getString(dayliLogCursor.getColumnIndex("target_date"));

			StringBuilder logStringBuilder = new StringBuilder(
					ongoingRecordTypeString);
			logStringBuilder.append(": ").append(ongoingRecordDescString);

			if (ongoingRecordTypeString.equals("sleep")) {
				StringBuilder sb = new StringBuilder();
				sb.append("startMillis: ").append(EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, startMillis));
                
				sb = new StringBuilder();
				sb.append("endMillis: ").append(EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, endMillis));

				// Set when a record began before the window, which routes the clipped record to
				// the night totals whatever its sleep_type.
				boolean stillOnLogs = false;
				if (logsOnly) {
					//Case.1 : if the occured time is not in the bound
					//==> Don't use this data
					if (endMillis < startingTime
							|| startMillis > endingTime) {
						dayliLogCursor.moveToNext();
						continue;
					}

					//Case.2 : if the record starts before the bound and ends within it
					//	==> Count only the time after the starting time
					if (startMillis < startingTime
							&& endMillis >= startingTime) {
						// Minutes from the window start to the record end; with a window starting
						// at midnight, a sleep from 22:00 the evening before to 06:00 gives 360
						// minutes.
						ongoingRecordTimeSpan = (int) (endMillis - startingTime)/ 60000;
						stillOnLogs = true;
					}
					
					//Case.3 : if the record runs past the end of the bound
					//  ==> Count only the time till the ending time
					if (startMillis < endingTime
							&& endMillis >= endingTime) {
						// Runs after case 2, so a record covering the whole window gets the full
						// window length, as Math.max picks startingTime; a sleep from 21:00 to
						// 07:00 against a window ending at midnight keeps 180 minutes.
						ongoingRecordTimeSpan = (int) (endingTime - Math.max(startMillis, startingTime))/ 60000;
					}
					
				} else if (targetDateMode) {
					// realTime is the single instant that decides which day the whole sleep
					// belongs to.
					boolean hasTargetDate = false;
					long realTime = 0;
					
					Date targetDate;
					// A stored target_date is used when it has more than one character and parses
					// as ISO 8601; otherwise the midpoint below decides.
					if (targetDateString != null && targetDateString.length() > 1
							&& (targetDate = BackendUtil.getDateFromISO8601String(targetDateString)) != null) {
						realTime = targetDate.getTime();

						StringBuilder tsb = new StringBuilder();
						tsb.append("TargetDate: Exist! : ").append(EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, realTime));
						
						hasTargetDate = true;
					}

					// For example, a sleep from 21:00 to 07:00 has its midpoint at 02:00 the next
					// morning, so it counts toward the next day, not the evening it began.
					if (!hasTargetDate) {
						// No target date: the middle of the sleep decides the day it belongs to
						realTime = startMillis
								+ (int) (((endMillis - startMillis) / 2));
						
						StringBuilder tsb = new StringBuilder();
						tsb.append("TargetDate: NOT! we are set! : ").append(EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, realTime));
					}
					
					// Both bounds are inclusive; a record whose deciding instant falls outside is
					// dropped with its full duration, and one inside counts its full stored
					// spent_time.
					if (realTime > endingTime
							|| realTime < startingTime) {
						dayliLogCursor.moveToNext();
						continue;
					}
				}
				// A day sleep cut at the window start skips this branch and lands in the night
				// totals, because stillOnLogs is true for it.
				if (sleepType.equals("day") && stillOnLogs == false) {
					this.SLTotalNapTime += ongoingRecordTimeSpan;
					this.SLNapCount++;
					this.SLAvgNapTime = this.SLTotalNapTime / this.SLNapCount;
					logStringBuilder.append(
							"TotalNap:").append(this.SLTotalNapTime)
					.append(", NapCount:").append(this.SLNapCount)
					.append(", NapAvgTime:")
					.append(this.SLAvgNapTime);

				} else if (sleepType.equals("night")
						|| stillOnLogs == true) {
					// A clipped record adds its clipped minutes and one to the count here, even
					// when its sleep_type is day.
					this.SLTotalSleepTime += ongoingRecordTimeSpan;
					this.SLSleepCount++;
					this.SLAvgSleepTime = this.SLTotalSleepTime / this.SLSleepCount;

					logStringBuilder.append("TotalSleep:")
							.append(this.SLTotalSleepTime).append(", SleepCount:")
							.append(this.SLSleepCount).append(", SleepAvgTime:")
							.append(this.SLAvgNapTime);

				} else {
					Log.e(TAG, "Unknown sleep type");
				}
			}
			
			dayliLogCursor.moveToNext();	
		}
	}
	
	/**
	 * Adds to the feeding, pumping and diaper fields without resetting them, so a second call on
	 * the same instance sums both cursors. Like the sleep pass, it starts at the cursor's current
	 * row and needs isValid true; sleep rows and rows of type etc pass through without effect.
	 */
	public void initStatInfoByCursor(Cursor cursor) {
		while (!cursor.isAfterLast() && isValid) {
			String ongoingRecordTypeString = cursor.getString(cursor.getColumnIndex("type"));
			String ongoingRecordDescString = cursor.getString(cursor.getColumnIndex("second_info"));
			int spentTime1 = cursor.getInt(cursor.getColumnIndex("spent_time"));
			int spentTime2 = cursor.getInt(cursor.getColumnIndex("spent_time2"));
			String position = cursor.getString(cursor.getColumnIndex("position"));
			float amount = cursor.getFloat(cursor.getColumnIndex("amount"));
			String diaperType = cursor.getString(cursor.getColumnIndex("diaper_type"));
			cursor.getString(cursor.getColumnIndex("sleep_type"));
			String amountUnit = cursor.getString(cursor.getColumnIndex("amount_unit"));

			float actualAmount = 0.0f;
			// Weaning amounts go through the weaning conversion and every other type through the
			// volume conversion, so each total is kept in the unit its UnitUtils routine returns.
			if (ongoingRecordTypeString.equals("weaning")) {
				actualAmount = UnitUtils.convertWeaningUnitValue(amount, amountUnit);
			} else {
				actualAmount = UnitUtils.convertVolumeUnitValue(amount, amountUnit);
			}
			StringBuilder logStringBuilder = new StringBuilder(
					ongoingRecordTypeString);
			logStringBuilder.append(": ").append(ongoingRecordDescString);

			if (ongoingRecordTypeString.equals("breast_feeding")) {
				// Both spent_time columns feed the total whatever the position, while the side
				// totals below add spent_time to left and spent_time2 to right only for recognized
				// positions.
				MMTotalTime += spentTime1 + spentTime2;
				MMCount++;
				MMAvgTime = MMTotalTime / MMCount;

				if ("L".equals(position)) {
					MMTotalLeftTime += spentTime1;
				} else if ("R".equals(position)) {
					MMTotalRightTime += spentTime2;
				} else if ("B".equals(position) || "LTR".equals(position)
						|| "RTL".equals(position)) {
					MMTotalLeftTime += spentTime1;
					MMTotalRightTime += spentTime2;
				}

				logStringBuilder.append("Total:").append(MMTotalTime)
						.append(", Count:").append(MMCount).append(", AvgTime:")
						.append(MMAvgTime);

			} else if (ongoingRecordTypeString.equals("pumped_milk")) {
				// A negative amount adds nothing, but the row still counts and so lowers the
				// average; amounts 120 and -1 give total 120, count 2, average 60.
				MMBTotalAmount += (actualAmount < 0 ? 0 : actualAmount);
				MMBCount++;
				MMBAvgAmount = MMBTotalAmount / MMBCount;

				logStringBuilder.append("Total:").append(MMBTotalAmount)
						.append(", Count:").append(MMBCount)
						.append(", AvgAmount:").append(MMBAvgAmount);

			} else if (ongoingRecordTypeString.equals("dried_milk")) {
				DMTotalAmount += (actualAmount < 0 ? 0 : actualAmount);
				DMCount++;
				DMAvgAmount = DMTotalAmount / DMCount;

				logStringBuilder.append("Total:").append(DMTotalAmount)
						.append(", Count:").append(DMCount)
						.append(", AvgAmount:").append(DMAvgAmount);

			} else if (ongoingRecordTypeString.equals("weaning")) {
				FDTotalAmount += (actualAmount < 0 ? 0 : actualAmount);
				FDCount++;
				FDAvgAmount = FDTotalAmount / FDCount;

				logStringBuilder.append("Total:").append(FDTotalAmount)
						.append(", Count:").append(FDCount)
						.append(", AvgAmount:").append(FDAvgAmount);

			} else if (ongoingRecordTypeString.equals("diaper")) {

				// diaper_type must be non-null on diaper rows. Two pee, one poo and one both give
				// Small 3, Large 2, both 1, and a total of 3 + 2 - 1 = 4; an unknown type is
				// logged and leaves the total unchanged.
				if (diaperType.equals("pee")) {
					DPSmallCount++;
				} else if (diaperType.equals("poo")) {
					DPLargeCount++;
				} else if (diaperType.equals("both")) {
					DPSmallCount++;
					DPLargeCount++;
					DPLargeAndSmallCount++;
				} else {
					Log.e(TAG, "Unknown waste type");
				}
				this.DPTotalCount = this.DPSmallCount + this.DPLargeCount
						- DPLargeAndSmallCount;

				logStringBuilder.append("Total:").append(DPTotalCount)
						.append(", Small:").append(DPSmallCount)
						.append(", Large:").append(DPLargeCount);

			} else if (ongoingRecordTypeString.equals("pumping")) {
				MMPTotalTime += spentTime1 + spentTime2;
				MMPCount++;
				MMPAvgTime = MMPTotalTime / MMPCount;

				// Same split as breast feeding, plus the BL=R position, which also adds to both
				// sides.
				if ("L".equals(position)) {
					MMPTotalLeftTime += spentTime1;
				} else if ("R".equals(position)) {
					MMPTotalRightTime += spentTime2;
				} else if ("B".equals(position) || "LTR".equals(position)
						|| "RTL".equals(position) || "BL=R".equals(position)) {
					MMPTotalLeftTime += spentTime1;
					MMPTotalRightTime += spentTime2;
				}

				logStringBuilder.append("Total:").append(MMPTotalTime)
						.append(", Count:").append(MMPCount).append(", AvgTime:")
						.append(MMPAvgTime);

				MMPTotalAmount += (actualAmount < 0 ? 0 : actualAmount);
				// MMPCount was already incremented for this row above, so the divisor is at least
				// 1 here.
				MMPAvgAmount = MMPTotalAmount / MMPCount;

				logStringBuilder.append("Total:").append(MMPTotalAmount)
						.append(", Count:").append(MMPCount)
						.append(", AvgAmount:").append(MMPAvgAmount);

			} else if (ongoingRecordTypeString.equals("etc")) {

			} else { // Unknown type!
				// Unknown types are logged and still followed by moveToNext, so one bad row does
				// not stop the pass.
				Log.e(TAG, "Unknown Type!");
			}
			
			cursor.moveToNext();
		}
	}

	/**
	 * Returns the field named by a statistic constant, widened to float; TOTAL_SLEEP_TIME and
	 * TOTAL_SLEEP_COUNT are not stored but summed from the nap and night fields, and any index
	 * without a case returns 0.
	 */
	public float getData(int type) {
		switch (type) {
		case TOTAL_LEFT_MOTHER_MILK_TIME:
			return this.MMTotalLeftTime;
		case TOTAL_RIGHT_MOTHER_MILK_TIME:
			return this.MMTotalRightTime;
		case TOTAL_MOTHER_MILK_TIME:
			return this.MMTotalTime;
		case TOTAL_MOTHER_MILK_COUNT:
			return this.MMCount;
		case AVG_MOTHER_MILK_TIME:
			return this.MMAvgTime;
		case TOTAL_PUMPED_MILK_AMOUNT:
			return this.MMBTotalAmount;
		case TOTAL_PUMPED_MILK_COUNT:
			return this.MMBCount;
		case AVG_PUMPED_MILK_AMOUNT:
			return this.MMBAvgAmount;
		case TOTAL_DRY_MILK_AMOUNT:
			return this.DMTotalAmount;
		case TOTAL_DRY_MILK_COUNT:
			return this.DMCount;
		case AVG_DRY_MILK_AMOUNT:
			return this.DMAvgAmount;
		case TOTAL_FOOD_AMOUNT:
			return this.FDTotalAmount;
		case TOTAL_FOOD_COUNT:
			return this.FDCount;
		case AVG_FOOD_AMOUNT:
			return this.FDAvgAmount;
		case TOTAL_DIAPER_SWAP_COUNT:
			return this.DPTotalCount;
		case URINE_SWAP:
			return this.DPSmallCount;
		case FECES_SWAP:
			return this.DPLargeCount;
		case TOTAL_DAY_SLEEP_TIME:
			return this.SLTotalNapTime;
		case DAY_SLEEP_COUNT:
			return this.SLNapCount;
		case AVG_DAY_SLEEP_TIME:
			return this.SLAvgNapTime;
		case TOTAL_NIGHT_SLEEP_TIME:
			return this.SLTotalSleepTime;
		case NIGHT_SLEEP_COUNT:
			return this.SLSleepCount;
		// Computed on each call, so these always agree with the current nap and night fields.
		case TOTAL_SLEEP_TIME:
			return this.SLTotalNapTime + this.SLTotalSleepTime;
		case TOTAL_SLEEP_COUNT:
			return this.SLNapCount + this.SLSleepCount;
		case TOTAL_LEFT_MOTHER_MILK_PUMP_TIME:
			return this.MMPTotalLeftTime;
		case TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME:
			return this.MMPTotalRightTime;
		case TOTAL_MOTHER_MILK_PUMP_TIME:
			return this.MMPTotalTime;
		case TOTAL_MOTHER_MILK_PUMP_COUNT:
			return this.MMPCount;
		case AVG_MOTHER_MILK_PUMP_TIME:
			return this.MMPAvgTime;
		case TOTAL_MOTHER_MILK_PUMP_AMOUNT:
			return this.MMPTotalAmount;
		case AVG_MOTHER_MILK_PUMP_AMOUNT:
			return this.MMPAvgAmount;
		}
		return 0.0f;
	}
	
	/**
	 * Formats the current value of a statistic, through the same branches as the two-argument
	 * overload.
	 */
	public String getDataStringWithUnit(int type) {
		float data = getData(type);
		return getDataStringWithUnit(type, data);
	}

	/**
	 * The default label comes first, but Java still jumps to a matching case label, so only the
	 * listed counts and times, and any index that is not a constant, take the table-driven path;
	 * there, an index outside 0 to 30 throws when the unit array is read.
	 */
	public String getDataStringWithUnit(int type, float data) {
		String unit;
		switch (type) {
		case TOTAL_LEFT_MOTHER_MILK_TIME:
		case TOTAL_RIGHT_MOTHER_MILK_TIME:
		case TOTAL_MOTHER_MILK_TIME:
		case TOTAL_MOTHER_MILK_COUNT:
		case AVG_MOTHER_MILK_TIME:
		case TOTAL_PUMPED_MILK_COUNT:
		case TOTAL_DRY_MILK_COUNT:
		case TOTAL_FOOD_COUNT:
		case TOTAL_DIAPER_SWAP_COUNT:
		case URINE_SWAP:
		case FECES_SWAP:
		case DAY_SLEEP_COUNT:
		case NIGHT_SLEEP_COUNT:
		case TOTAL_SLEEP_COUNT:
		case TOTAL_LEFT_MOTHER_MILK_PUMP_TIME:
		case TOTAL_RIGHT_MOTHER_MILK_PUMP_TIME:
		case TOTAL_MOTHER_MILK_PUMP_TIME:
		case TOTAL_MOTHER_MILK_PUMP_COUNT:	
		case AVG_MOTHER_MILK_PUMP_TIME:
		default:
			SettingsUtil.initializeInstance(mContext);
			boolean stdVolumeUnit = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
			// The setting is reread on every call, so a change of volume unit shows on the next
			// call; the number comes from getStandardValueString and the unit label is appended to
			// it.
			int resId = stdVolumeUnit ? STAT_STANDARD_UNIT_RES_ID[type] : STAT_USA_UNIT_RES_ID[type];
			unit = UnitUtils.getStandardValueString(data);	
			return unit + mContext.getResources().getString(resId);
			
		case TOTAL_PUMPED_MILK_AMOUNT:
		case AVG_PUMPED_MILK_AMOUNT:
		case TOTAL_DRY_MILK_AMOUNT:
		case AVG_DRY_MILK_AMOUNT:
			unit = UnitUtils.getVolumeUnit(mContext);
			return UnitUtils.getStringOfValueOfVolume(data) + unit;
			
		case TOTAL_FOOD_AMOUNT:
		case AVG_FOOD_AMOUNT:
			unit = UnitUtils.getWeaningUnit(mContext);
			return UnitUtils.getStringOfValueOfWeaning(data) + unit;
			
		case TOTAL_MOTHER_MILK_PUMP_AMOUNT:
		case AVG_MOTHER_MILK_PUMP_AMOUNT:
			unit = UnitUtils.getVolumeUnit(mContext);
			return UnitUtils.getStringOfValueOfVolume(data) + unit;
			
		case TOTAL_DAY_SLEEP_TIME:
		case TOTAL_SLEEP_TIME:
		case AVG_DAY_SLEEP_TIME:
		case TOTAL_NIGHT_SLEEP_TIME:
			// Treats the value as minutes: 135 gives hour 2 and minute 15 for the format string,
			// and the casts truncate, so 135.7 still shows 15 minutes.
			int hour = (int)(data / 60.0f);
			int minute = (int)(data % 60.0f);
			return String.format(mContext.getResources().getString(R.string.n_hours_and_n_minutes), hour, minute);

		}
	}

	/**
	 * Compares one statistic of this instance with the same statistic of diff and returns a sign
	 * followed by the absolute difference, without a unit label.
	 */
	public String getDiffDataString(int type, StatInfo diff) {
		float myData = getData(type);
		float targetData = diff.getData(type);
		
		String sign;
		float resultData;
		float dif = myData - targetData;
		
		// A bare "-" marks equal values, while a decrease always has a number after its sign.
		if (dif > 0) {
			sign = "+"; 
		} else if (dif < 0) {
			sign = "-"; 
		} else { 
			return "-";
		}
		resultData = Math.abs(dif);
		
		// For a sleep type, 150 minutes against 90 gives "+" followed by the format filled with 1
		// hour and 0 minutes.
		switch (type) {
		case TOTAL_DAY_SLEEP_TIME:
		case TOTAL_SLEEP_TIME:
		case AVG_DAY_SLEEP_TIME:
		case TOTAL_NIGHT_SLEEP_TIME:
			return sign + String.format(mContext.getResources().getString(
					R.string.digit_n_hours_and_n_minutes), ((int)Math.abs(resultData/60.0f)),(int)Math.abs(resultData%60.0f));
		case TOTAL_PUMPED_MILK_AMOUNT:
		case AVG_PUMPED_MILK_AMOUNT:
		case TOTAL_DRY_MILK_AMOUNT:
		case AVG_DRY_MILK_AMOUNT:
			return sign + UnitUtils.getStringOfValueOfVolume(Math.abs(resultData));
		case TOTAL_FOOD_AMOUNT:
		case AVG_FOOD_AMOUNT:
			return sign + UnitUtils.getStringOfValueOfWeaning(Math.abs(resultData));
		case TOTAL_MOTHER_MILK_PUMP_AMOUNT:
		case AVG_MOTHER_MILK_PUMP_AMOUNT:
			return sign + UnitUtils.getStringOfValueOfVolume(Math.abs(resultData));
		// Counts, breast-feeding and pump times, and any other index use the plain value
		// formatter.
		default:
			return sign + UnitUtils.getStandardValueString(Math.abs(resultData));
		}
	}

}
