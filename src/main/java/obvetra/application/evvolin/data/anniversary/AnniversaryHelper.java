/*
 * Builds a baby's anniversary items from a birth time held by one shared instance, and getInstance
 * resets that birth time on every call. makeList turns the latest record day into a growth day and
 * gathers the sorted anniversary day numbers. It then turns each day into an item carrying a date
 * string and a title. The view-only-next flag set by makeList stays set afterwards, so
 * getDateString shows the today string only after a next-items build.
 */
package obvetra.application.evvolin.data.anniversary;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;

public class AnniversaryHelper {

	private SimpleDateFormat mDateFormat;
	private Calendar mBirthCalendar;
	private Context mCtx;
	private SettingsUtil mSettingsUtil;
	private boolean mIsViewOnlyNext;

	// Singleton instance
	private static AnniversaryHelper sInstance;

	/**
	 * Every call overwrites the birth time of the one shared instance, so holders of an earlier
	 * reference also see the new birth time.
	 */
	public static synchronized AnniversaryHelper getInstance(Context ctx, long birthDay) {
		if(sInstance == null) {
			sInstance = new AnniversaryHelper(ctx.getApplicationContext()) ;
		}
		sInstance.setBirthMillis(birthDay);
		return sInstance;
	}

	private AnniversaryHelper(Context ctx) {

		// getInstance passes the application context here.
		this.mCtx = ctx;

        mDateFormat = new SimpleDateFormat("yyyy. MM. dd (E)");
		mBirthCalendar = Calendar.getInstance();
		mSettingsUtil = SettingsUtil.getInstance();
		mIsViewOnlyNext = false;

	}

	public void setBirthMillis(long millis) {

		mBirthCalendar.setTimeInMillis(millis);

	}

	public ArrayList<AnniversaryItem> makeList(long latestRecordDay) {

		return makeList(latestRecordDay, false, 0);

	}

	public ArrayList<AnniversaryItem> getNextAnniversaries(long latestRecordDay, int num) {

		return makeList(latestRecordDay, true, num);

	}

	/**
	 * With getNextItems true, days below the current growth day are skipped. For example,
	 * growthDay 120 with days 50, 100, 200, 365 and num 2 gives items for 200 and 365. A num of
	 * zero or less means no limit beyond the list size.
	 */
	public ArrayList<AnniversaryItem> makeList(long latestRecordDay, boolean getNextItems, int num) {

		mIsViewOnlyNext = getNextItems;

		int days = (int)EvvoLinUtils.getDaysBetween(mBirthCalendar.getTimeInMillis(), latestRecordDay);
		long growthDay = SettingsUtil.getInstance().getGrowthDay(days);

		ArrayList<AnniversaryItem> anniversaryItemList = new ArrayList<AnniversaryItem>();

		// Before birth, the list holds only the due date item.
		if(growthDay < 0) {
			anniversaryItemList.add(makePrebirthItem());
			return anniversaryItemList;
		}

		ArrayList<Integer> daysList = getAnniversaryDays();

		if( daysList.size() <= 0) {
			return anniversaryItemList;
		}

		if(0 >= num) {
			num = daysList.size();
		}

		for(int i = 0; i < daysList.size() && anniversaryItemList.size() < num; i++) {

			int day = daysList.get(i);

			if(mIsViewOnlyNext && growthDay > day) {
				continue;
			}

			anniversaryItemList.add(makeItem(day));

		}

		return anniversaryItemList;

	}

	public AnniversaryItem makeItem(int day) {

		AnniversaryItem item = new AnniversaryItem();

		item.days = mSettingsUtil.getGrowthDay(day);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mBirthCalendar.getTimeInMillis());
		// For example, day 100 lands 99 calendar days after the birth date.
		calendar.add(Calendar.DATE, day-1); // Real birthday is the first day of the baby.
		item.date = getDateString(calendar.getTimeInMillis());
		item.millis = calendar.getTimeInMillis();

		item.title = getTitleString(item.days, item.millis);

		return item;

	}

	public AnniversaryItem makePrebirthItem() {
		AnniversaryItem item = new AnniversaryItem();

		item.days = 0;
		item.millis = mBirthCalendar.getTimeInMillis();
		item.date = getDateString(mBirthCalendar.getTimeInMillis());
		item.title = getTitleString(item.days, item.millis);

		return item;
	}

	/**
	 * Days of zero or less give the due-date title. A date on the birth month and day gives the
	 * special_births entry for that year index, so a third birthday uses index 3. Once the year
	 * reaches the array length, the nth-birthday string is used instead. Any other date gets the
	 * D-day string.
	 */
	public String getTitleString(int days, long millis) {

        String title = null;

		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(millis);

		if(days <= 0) {
			title = mCtx.getString(R.string.tr_generic_babyDueDate);
		} else {
			if( (mCalendar.get(Calendar.MONTH) == mBirthCalendar.get(Calendar.MONTH)) &&
					(mCalendar.get(Calendar.DATE) == mBirthCalendar.get(Calendar.DATE)) ) {
				int year = mCalendar.get(Calendar.YEAR) - mBirthCalendar.get(Calendar.YEAR);
				String[] birthdays = mCtx.getResources().getStringArray(R.array.special_births);

				if(birthdays == null) {
					return "";
				}

				if(year < 0) {
					return "";
				} else if( year < birthdays.length) {
					title = birthdays[year];
				} else {
					title = mCtx.getString(R.string.birthday_nth, year);
				}
			} else {
				title = EvvoLinUtils.getDDayString(days);
			}
		}

	    return title;
	}

	public String getDateString(long millis) {

		// Both times are cut to the start of their day, so any time within the current day counts
		// as today.
		long today = EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis());
		long date = EvvoLinUtils.getStartMillisFromDayMillis(millis);
	    String dateStr = null;

		if(mIsViewOnlyNext && today == date) {
			dateStr = mCtx.getString(R.string.today);
		} else {
			dateStr = mDateFormat.format(new Date(millis));
		}

	    return dateStr;
	}

	/**
	 * Resource days pass through setGrowthDay, while yearly days are counted from birth to each of
	 * the next anniversary_years birthdays. The merged list is sorted ascending, so makeList's num
	 * limit keeps the earliest days.
	 */
	private ArrayList<Integer> getAnniversaryDays() {
		ArrayList<Integer> anniversaryDays = new ArrayList<Integer>();

		// Add predefined anniversaries
		int days[] = mCtx.getResources().getIntArray(R.array.anniversary_days);

		for(int day : days) {
			anniversaryDays.add(mSettingsUtil.setGrowthDay(day));
		}

		// Add yearly anniversaries
		int annivYears = mCtx.getResources().getInteger(R.integer.anniversary_years);
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(mBirthCalendar.getTimeInMillis());

		for (int i = 0; i < annivYears; i++ ) {
			calendar.add(Calendar.YEAR, 1);
			anniversaryDays.add((int)EvvoLinUtils.daysBetween(mBirthCalendar.getTimeInMillis(), calendar.getTimeInMillis()));
		}

		Collections.sort(anniversaryDays);

        return anniversaryDays;
	}

}
