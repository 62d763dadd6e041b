package obvetra.application.evvolin;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.FullnessPeriod;
import obvetra.application.evvolin.widget.WidgetData;

public class EvvoLinUtils {
	
	private static final String TAG = "EvvoLinUtils";
	
	public static String getDateTimeNumberStringFromMillis(Context context, long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		
		int y = c.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so January becomes 1. All fields use the device's default
		// time zone.
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);

		int h = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);
		
		return context.getString(R.string.format_date_full_day_time, y, m, d, h, min, s);
	}

	public static String getTimeStringFromMillis(Context context, long millis, boolean is24Hour) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		
		int h = c.get(Calendar.HOUR_OF_DAY);

		String ampm;
		if (c.get(Calendar.AM_PM) == Calendar.AM) {
			ampm = context.getString(R.string.am);
		} else {
			ampm = context.getString(R.string.pm);
			
			// Only PM hours 13 to 23 become 1 to 11, so noon stays 12. In 24-hour mode the AM/PM
			// text is computed but not used.
			if (!is24Hour && h > 12) {
				h = h - 12;
			}
		}
		
		int min = c.get(Calendar.MINUTE);
		
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(context.getString(R.string.n_month_n_day, m, d)).append(") ");
		if (is24Hour) {
			sb.append(context.getString(R.string.n_hour_n_minute, h, min));
		} else {
			sb.append(context.getString(R.string.ampm_n_hour_n_minute, ampm, h, min));
		}
		return sb.toString();
	}
	

	public static String getNotificationTimeStringFromMillis(Context context, long millis, boolean use24Hour) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		
		int h = c.get(Calendar.HOUR_OF_DAY);
		
		int am_pm = c.get(Calendar.AM_PM);

		int min = c.get(Calendar.MINUTE);

		if (use24Hour) {
			// 24시간 출력 형식으로 할 경우 5월 6일 15시 30분 형식
			return String.format(context.getString(R.string.n_month_n_day_n_hour_n_minute_digit), m, d, h, min);
		} else {
			String ampm = "";

			if (am_pm == Calendar.AM) {
				ampm = context.getString(R.string.am);
			} else {
				ampm = context.getString(R.string.pm);
				
				if (h > 12) {
					h = h - 12;
				}
			}
			
			// 오전 오후일 경우 5월 6일 오전 3시 30분 형식
			return String.format(context.getString(R.string.n_month_n_day_am_pm_n_hour_n_minute), m, d, ampm, h, min);
		}
	}
	
	/**
	 * durationTime is compared with millis as an absolute instant. An end at or before millis
	 * prints only the start time, with no range.
	 */
	public static String getTimeDigitalClockStringFromMillisAndDuration(Context context, long millis, long durationTime, boolean needToShowDate, boolean is24Hour) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		
		int h = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);

		String ampm = "";

		if (!is24Hour) {
			if (c.get(Calendar.AM_PM) == Calendar.AM) {
				ampm = context.getString(R.string.AM_english);
			} else {
				ampm = context.getString(R.string.PM_english);
				if (h > 12) {
					h = h - 12;
				}
			}
		}
		
		String dateString = ""; // 날짜 표시 문자열. 
		String timeString = ""; // 시간 표시 문자열. 시, 분
		String timeString2 = ""; // 종료 시간 표시 문자열. 시, 분
		
		if (needToShowDate) {
			dateString = String.format("[" + context.getString(R.string.n_month_n_day) + "]", m, d) + " ";
		}
		
		if (!is24Hour) {
			// 오전/오후 12시간 형태 시간:오전/오후 형태로 만듭니다. 
			timeString = String.format(context.getString(R.string.n_hour_n_minute_ampm_in_digital_style), h, min, ampm);
		} else {
			timeString = String.format(context.getString(R.string.format_time_digital_clock_hour_min), h, min);
		}

		if (durationTime > millis) { // 시간계산 정상적으로 된 경우에만 표시. 
			Calendar c2 = Calendar.getInstance();
			c2.setTimeInMillis(durationTime);
			
			int h2 = c2.get(Calendar.HOUR_OF_DAY);
			int min2 = c2.get(Calendar.MINUTE);
			
			// ampm is reused here, so the start time's marker has already been formatted by this
			// point.
			if (!is24Hour) {
				if (c2.get(Calendar.AM_PM) == Calendar.AM) {
					ampm = context.getString(R.string.AM_english);
				} else {
					ampm = context.getString(R.string.PM_english);
					if (h2 > 12) {
						h2 = h2 - 12;
					}
				}
			}
			
			if (!is24Hour) {
				// 오전/오후 12시간 형태 시간:오전/오후 형태로 만듭니다. 
				timeString2 = String.format(context.getString(R.string.n_hour_n_minute_ampm_in_digital_style), h2, min2, ampm);
			} else {
				timeString2 = String.format(context.getString(R.string.format_time_digital_clock_hour_min), h2, min2);
			}
			
			return dateString + timeString + " ~ " + timeString2;
		}
		return dateString + timeString;
	}
	
	/**
	 * This gives no AM/PM marker. Pair it with getTimeAmPm when is24Hour is false.
	 */
	public static String getTimeDigitalClockString(Context context, Calendar c, boolean is24Hour) {
		int h = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		if (!is24Hour && h > 12) {
			h -= 12;
		}
		return context.getString(R.string.format_time_digital_clock_hour_min, h, min);
	}

	public static String getTimeAmPm(Context context, Calendar c) {
		if (c.get(Calendar.AM_PM) == Calendar.AM) {
			return context.getString(R.string.AM_english);
		} else {
			return context.getString(R.string.PM_english);
		}
	}
	
	/**
	 * This truncates to whole hours and minutes. For example, 5,400,000 ms gives 1 h 30 min.
	 */
	public static String getTimeIntervalStringFromMillis(Context context, long timeInterval) {
		// 시간
		long hour = timeInterval / (3600 * 1000);
		
		// 분
		long min = (timeInterval - (hour * 3600 * 1000)) / (60 * 1000); 
		
		// The day format starts only above 24 hours, so exactly 24 still shows as hours. Above
		// that the minutes are dropped: 90,000,000 ms (25 h) shows as 1 day 1 hour.
		if (hour > 24) {
			// 시간이 24시간을 초과해 버리면 '00일 00시간' 식으로 표시 
			long day = hour / 24;
			hour = hour - 24 * day; 
			
			return String.format(context.getString(R.string.n02_days_n02_hours), day, hour);
		} else {
			// 시간이 24시간이 넘지 않으면 '00시간 00분' 식으로 표시. 
			return String.format(context.getString(R.string.n02_hours_n02_minute), hour, min);
		}
	}
	
	public static String getDaysNumberString(Context context, long birthMillis, long curMillis) {
		// 출생후 며칠(Num)째, 일/월/년 시간 표시 중, Num번째 부분을 표시해주는 함수. 
		// 현재 시점이 출생일 이전이면 '~일 전' 형식으로 표시한다.
		
		long numDays = getDaysBetween(birthMillis, curMillis);
		// Because daysBetween skips 0, the day before birth is "1 day ago" and the birth day is
		// day 1.
		if (numDays < 0) {
			return context.getString(R.string.n_days_ago, Math.abs(numDays));
		} else {
			return context.getString(R.string.n_days, numDays);
		}
	}

	public static long getDaysBetween(long millis1, long millis2) {
		// 0시0분0초00 시점을 기반으로 delta 개념으로 더해나가면서 날짜를 계산한다.
		return daysBetween(millis1, millis2);
	}

	/**
	 * Both ends are cut to local midnight first, so only the calendar date counts and the time of
	 * day never does. The count includes the start day: the same date gives 1 and the next date
	 * gives 2. A start after the end gives a negative value, so 0 is never returned.
	 */
	public static long daysBetween(long startMillis, long endMillis) {
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();

		startDate.setTimeInMillis(getStartMillisFromDayMillis(startMillis));
		endDate.setTimeInMillis(getStartMillisFromDayMillis(endMillis));

		// Reversed ranges reuse the forward count. For example, an end two days before the start
		// gives 1 - 3 = -2, and an end one day before gives 1 - 2 = -1.
		if (startDate.after(endDate)) {
			// end date가 앞선 날짜의 경우 구간을 뒤집어 계산한다. 
			return 1 - daysBetween(endMillis, startMillis);
		}

		Calendar dateBefore = (Calendar) startDate.clone();

		// This first estimate assumes every day is 24 hours long. A day with a daylight-saving
		// shift is 23 or 25 hours, so the quotient can be one off. The loops below correct it by
		// stepping whole calendar days until dateBefore meets endDate.
		long daysBetween = (endDate.getTimeInMillis() - startDate.getTimeInMillis()) / (3600 * 1000 * 24);
		dateBefore.add(Calendar.DAY_OF_YEAR, (int) daysBetween); // 중간지점 이동. 

		long delta = 0;
		// The correction steps one day at a time, so delta stays small. It only covers the hours
		// lost or gained by clock shifts.
		if (dateBefore.before(endDate)) {
			// endDate 이전 지점인 경우에는 날짜를 하루씩 더해나감. 
			while (dateBefore.before(endDate)) {
				dateBefore.add(Calendar.DATE,  1); 
				delta++;
			}
		} else {
			// endDate 이후 지점인 경우에는 날짜를 하루씩 마이너스 시킨다. 
			while (endDate.before(dateBefore)) {
				dateBefore.add(Calendar.DATE,  -1); 
				delta--;
			}
		}

		return daysBetween + delta + 1; // 시작일을 1일째로 계산
	}
	
	/**
	 * Unlike daysBetween, only the forward branch adds 1 here, so the same date gives 1 and the
	 * previous date gives -1. Each loop stops after 9999 steps and logs.
	 */
	public static long getDaysBetweenDeprecated(long millis1, long millis2) {
		long numDays = 0;
		if (millis1 <= millis2) {
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			
			// Calendar.before는 시간에 따라 계산이 틀려져 버리기 때문에 시간을 0시로 설정. 
			c1.setTimeInMillis(getStartMillisFromDayMillis(millis1));
			c2.setTimeInMillis(getStartMillisFromDayMillis(millis2));
			
			while (c1.before(c2)) {
				c1.add(Calendar.DATE, 1);
				numDays++;
				
				if (Math.abs(numDays) >= 9999) {
					Log.e(TAG, "Too much difference between two days! : " + numDays);
					break;
				}
			}
			
			return numDays + 1;
		} else {
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			
			// Calendar.before는 시간에 따라 계산이 틀려져 버리기 때문에 시간을 0시로 설정. 
			c1.setTimeInMillis(getStartMillisFromDayMillis(millis1));
			c2.setTimeInMillis(getStartMillisFromDayMillis(millis2));
			
			while (c2.before(c1)) {
				c2.add(Calendar.DATE, 1);
				numDays--;
				if (Math.abs(numDays) >= 9999) {
					Log.e(TAG, "Too much difference between two days! : " + numDays);
					break;
				}
			}
			
			return numDays;
		}
	}
	
	/**
	 * This returns 0 when the list item, the profile or a positive birth time is missing.
	 * daysBetween never yields 0, so 0 here only means there is no usable data.
	 */
	public static long getDaysFromBirth(String babyID) {
		BabyListItem bli = BabyListManager.getInstance().getBabyListItem(babyID, false);
		if (bli == null) {
			Log.e(TAG, "babyListItem is null! babyId = " + babyID);
			return 0;
		}

		BabyProfileResult babyProfile = bli.getBabyProfileResult();
		if (babyProfile == null) {
			Log.e(TAG, "babyProfileResult is null! babyId = " + babyID);
			return 0;
		}

		long birthMillis = babyProfile.getBirthMillisInCurrentTimezone();
		if (birthMillis > 0) {
			return getDaysBetween(birthMillis, System.currentTimeMillis());
		}
		return 0;
	}

	/**
	 * Same rules as getDaysFromBirth, using the due date instead of the birth date.
	 */
	public static long getDaysFromDueDate(String babyID) {
		BabyListItem bli = BabyListManager.getInstance().getBabyListItem(babyID, false);
		if (bli == null) {
			Log.e(TAG, "babyListItem is null! babyId = " + babyID);
			return 0;
		}

		BabyProfileResult babyProfile = bli.getBabyProfileResult();
		if (babyProfile == null) {
			Log.e(TAG, "babyProfileResult is null! babyId = " + babyID);
			return 0;
		}

		long dueDateMillis = babyProfile.getDueDateMillisInCurrentTimezone();
		if (dueDateMillis > 0) {
			return getDaysBetween(dueDateMillis, System.currentTimeMillis());
		}
		return 0;
	}

	public static String getDaysBasedOnTotalDaysString(Context context, long birthMillis, long curMillis) {
		if (birthMillis > curMillis) {
			return getDaysNumberString(context, birthMillis, curMillis);
		} else {
			long numDays = getDaysBetween(birthMillis, curMillis);
			return context.getString(R.string.n_days, SettingsUtil.getInstance().getGrowthDay((int) numDays));
		}
	}
	
	public static String getDaysBasedOnTotalDaysString_daily_stat(Context context, long birthMillis, long curMillis) {
		if (birthMillis > curMillis) {
			return getDaysNumberString(context, birthMillis, curMillis);
		} else {
			long numDays = getDaysBetween(birthMillis, curMillis);
			return context.getString(R.string.n_days_daily_stat, SettingsUtil.getInstance().getGrowthDay((int) numDays));
		}
	}
	
	public static String getDaysBasedOn30DdaysString(Context context, long birthMillis, long curMillis) {
		if (birthMillis > curMillis) {
			return getDaysNumberString(context, birthMillis, curMillis);
		} else {
			long numDays = getDaysBetween(birthMillis, curMillis);
			numDays = SettingsUtil.getInstance().getGrowthDay((int) numDays);
			// 30일을 한 달로 계산한다.
			int months = (int) (numDays / 30);
			// Every month counts as 30 days. For example, 65 gives 2 months 5 days, and the month
			// part is left out when it is 0.
			String monthText = context.getString(R.string.n_months, months);
			String dayText = context.getString(R.string.n_days, (int) (numDays - months * 30));
			return (months <= 0 ? "" : monthText) + dayText;
		} 
	}

	/**
	 * 법정연령(생일이 되면 한살이 더함)의 개월+일수 표시 (예. 만5개월 2일, 만8개월 27일)
	 * @param context
	 * @param birthMillis
	 * @param curMillis
	 */
	public static String getDaysBasedOnDaysOfMonthString(Context context, long birthMillis, long curMillis) {
		Log.d(TAG, "getDaysBasedOnDaysOfMonthString(birthMillis=" + birthMillis + ", curMillis=" + curMillis);
		Calendar birthC = Calendar.getInstance();
		Calendar curC = Calendar.getInstance();
		if (birthMillis > curMillis) {
			return getDaysNumberString(context, birthMillis, curMillis);
		}
		
		birthC.setTimeInMillis(birthMillis);
		curC.setTimeInMillis(curMillis);

		int bYear = birthC.get(Calendar.YEAR);
		int bMonth = birthC.get(Calendar.MONTH);
		int bDay = birthC.get(Calendar.DAY_OF_MONTH);
		Log.d(TAG, "birth: " + bYear + "/" + bMonth + "/" + bDay);
		
		int cYear = curC.get(Calendar.YEAR);
		int cMonth = curC.get(Calendar.MONTH);
		int cDay = curC.get(Calendar.DAY_OF_MONTH);
		Log.d(TAG, "cur: " + cYear + "/" + cMonth + "/" + cDay);
		
		// This counts whole months by calendar fields only. For example, birth Mar 20 and now May
		// 5 gives diffMonth 2 and diffDay 5 - 20 + 1 = -14.
		int diffMonth = (cMonth - bMonth) + (cYear - bYear) * 12;
		int diffDay = cDay - bDay + 1;
		// When the birth-base setting is 0, the birth day itself counts as day 0 rather than day
		// 1.
		if (SettingsUtil.getInstance().getBirthBaseDayInt() == 0) {
			// 생일계산 기준 : 생일 출산당일 -> 다음날부터 +하나씩 계산
			diffDay--;
		}
		
		// A negative day count borrows one month. Days are then measured from the birth
		// day-of-month in the month before now. In the Mar 20 / May 5 case the anchor is Apr 20,
		// and the result is about 16 days and 1 month. A diffDay of exactly 0 does not borrow.
		if (diffDay < 0) {
			// 현재 달에서 1을 뺀 달의 생일 날짜를 기준으로 남은 일수를 계산하고 개월 수를 하나 줄인다.
			Calendar tmpC = Calendar.getInstance();
			int month = cMonth - 1;
			if (diffMonth < 0) {
				month = 11;
				cYear -= 1;
			}
			// The anchor keeps the birth time of day, so the day count below depends on whether
			// now is before or after that time. The Calendar is lenient, so month -1 or a day past
			// the month's length rolls over instead of throwing.
			tmpC.setTimeInMillis(birthMillis);
			tmpC.set(cYear, month, bDay);
			long diffMillis = curC.getTimeInMillis() - tmpC.getTimeInMillis();
			// Integer division truncates, so a partial day is dropped before the +1.
			long diff = diffMillis / 86400000L + 1;
			diffDay = (int) diff ;
			// 생일계산 기준 : 생일 정오 -> 첫 날 0일+
			if (SettingsUtil.getInstance().getBirthBaseDayInt() == 0) {
				diffDay--;
			}
			Log.d(TAG, "diffMillis=" + diffMillis + ", day=" + diffDay);
			
			--diffMonth;
		}
		
		String monthText = context.getString(R.string.n_months, diffMonth);
		String months = diffMonth <= 0 ? "" : monthText;
		String dayText = context.getString(R.string.n_days, diffDay);
		// When the month part is empty, the result starts with a space.
		String rst = months + " " + dayText;

		Log.d(TAG, "  ==>" + diffMonth + "개월 "  + diffDay + "일, dayText=" + dayText);
		return rst;
	}

	/**
	 * 이주차 계산에서 일주일 7일 만으로 계산할 수 있도록 한다. (예. 이주차 2개월 5일 -> 10주 6일)
	 * @param context
	 * @param birthMillis
	 * @param curMillis
	 */
	public static String getDaysBasedOnDaysOfWeekString(Context context, long birthMillis, long curMillis) {
		// Both ends are moved to 23:59:59.999 of their day, then counted with daysBetween, which
		// includes the start day. For example, a count of 17 gives 2 weeks 3 days, and 5 gives
		// just "5 days".
		Log.d(TAG, "getDaysBasedOnDaysOfWeekString(birthMillis=" + birthMillis + ", curMillis=" + curMillis);
		
		// 일반적인 일수를 계산하는 시작일과 마찬가지로 하루의 끝 시간으로 지정한다.
		long cal_birthMillis = EvvoLinUtils.getEndMillisFromDayMillis(birthMillis);
		long cal_curMillis = EvvoLinUtils.getEndMillisFromDayMillis(curMillis);
		
		long numDays = EvvoLinUtils.daysBetween(cal_birthMillis, cal_curMillis);
		numDays = SettingsUtil.getInstance().getGrowthDay((int) numDays);
		
		// Zero counts as not positive, so it gets the "ago" wrapper as well. Weeks are computed on
		// the absolute value so that integer division and % behave the same on both sides.
		boolean isPositive = numDays > 0;
		if (!isPositive) {
			numDays = -numDays;
		}
		int numWeek = (int) (numDays / 7); // 음수 계산을 하려면 차이를 양수로 바꿔서 주를 계산한 뒤. '몇주 며칠 차이' 부분만 '~전' 수식을 다시 붙여주도록 한다.
		int numDaysOfWeek = (int) (numDays % 7);
		
		String rst = "";
		if (numWeek <= 0) {
			// 주 계산이 안된 경우는 몇일차이로 표시
			rst = context.getString(R.string.n_days, numDaysOfWeek);
		} else {
			rst =  context.getString(R.string.n_week_n_days, numWeek, numDaysOfWeek);
		}

		if (isPositive == false) {
			rst = context.getString(R.string.n_text_ago, rst);
		}
		return rst;
	}

	public static String getFullDateStringFromMillis(Context context, long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		
		int yearNum = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		return String.format(context.getString(R.string.n_year_n_month_n_day), yearNum, m, d);
	}
	
	public static String getDateStringFromMillis(Context context, long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		return String.format(context.getString(R.string.n_month_n_day), m, d);
	}

	/**
	 * 연도까지 표시해야 하는지 체크한다. 
	 * @param context
	 * @param c
	 * @return
	 */
	public static String getDateStringFromMillisCheckYear(Context context, Calendar c) {
		// The comparison is against the current year at call time, so the same date formats
		// differently after New Year.
		Calendar curC = Calendar.getInstance();
		int curYear = curC.get(Calendar.YEAR);
		int pickedYear = c.get(Calendar.YEAR);
		if (curYear != pickedYear) {
			// 년도까지 표시. 
			String dateString = getFullDateStringFromMillis(context, c.getTimeInMillis());
			return dateString;
		} else {
			String dateString = getDateStringFromMillis(context, c.getTimeInMillis());
			return dateString;
		}
	}
	
	/**
	 * 날짜를 문자열로 변환한다.
	 * @param timeInMillis
	 * @return
	 */
	public static String getDateStringForKey(long timeInMillis) {
		// This uses the default time zone, so the same instant can map to a different key on
		// another device setting. Changing the pattern changes every key produced.
		SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		
		return sdf.format(c.getTime());
	}

	
	public static long getStartMillisFromDayMillis(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY)); // 0
		c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));			// 0
		c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));			// 0
		c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));	// 0
		return c.getTimeInMillis();
	}

	public static long getEndMillisFromDayMillis(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY)); 		// 23
		c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));				// 59
		c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));				// 59
		c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));		// 999
		return c.getTimeInMillis();
	}
	
	/**
	 * Delta 를 기준으로 이전일 시작시점 (0시 0분 0초) 의 millis 를 구하는 함수
	 * @param millis
	 * @return
	 */
	public static long getPrevDayStartMillis(long millis) {
		Calendar c = Calendar.getInstance();
		
		c.setTimeInMillis(millis);
		
		int day = c.get(Calendar.DAY_OF_YEAR);
		// On the first day of the year, the year is set back first, so that getActualMaximum
		// reports the previous year's length (365 or 366).
		if (day == c.getActualMinimum(Calendar.DAY_OF_YEAR)) {
			// 현재 해의 첫날. 
			int y = c.get(Calendar.YEAR);
			
			y = y - 1;
			
			c.set(Calendar.YEAR, y);
			c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
		} else {
			c.set(Calendar.DAY_OF_YEAR, day - 1);
		}
		
		return getStartMillisFromDayMillis(c.getTimeInMillis());
	}

	public static long getNextDayStartMillis(long millis) {
		Calendar c = Calendar.getInstance();
		
		c.setTimeInMillis(millis);
		
		int day = c.get(Calendar.DAY_OF_YEAR);
		// On the last day of the year, the year is advanced first, so that the minimum day-of-year
		// is taken in the new year.
		if (day == c.getActualMaximum(Calendar.DAY_OF_YEAR)) {
			// 현재 해의 마지막날. 
			int y = c.get(Calendar.YEAR);
			
			y = y + 1;
			
			c.set(Calendar.YEAR, y);
			c.set(Calendar.DAY_OF_YEAR, c.getActualMinimum(Calendar.DAY_OF_YEAR));
		} else {
			c.set(Calendar.DAY_OF_YEAR, day + 1);
		}
		
		return getStartMillisFromDayMillis(c.getTimeInMillis());
	}
	
	/**
	 * This mutates and returns the same Calendar it was given. It steps one day per loop, and a
	 * zero or negative days value leaves it unchanged.
	 */
	public static Calendar setDaysBefore(Calendar cal, int days) {
		Calendar calendar = cal;
		while (days > 0) {
			int day = calendar.get(Calendar.DAY_OF_YEAR);
			if (day == calendar.getActualMinimum(Calendar.DAY_OF_YEAR)) {
				// 현재 해의 첫날. 
				int y = calendar.get(Calendar.YEAR);
				
				y = y - 1;
				
				calendar.set(Calendar.YEAR, y);
				calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
			} else {
				calendar.set(Calendar.DAY_OF_YEAR, day - 1);
			}
			
			days--;
		}
		
		return calendar;
	}
	
	/**
	 * This mutates and returns the same Calendar it was given. A zero or negative days value
	 * leaves it unchanged.
	 */
	public static Calendar setDaysAfter(Calendar cal, int days) {
		Calendar calendar = cal;
		while (days > 0) {
			int day = calendar.get(Calendar.DAY_OF_YEAR);
			if (day == calendar.getActualMaximum(Calendar.DAY_OF_YEAR)) {
				// 현재 해의 마지막날. 
				int y = calendar.get(Calendar.YEAR);
				
				y = y + 1;
				
				calendar.set(Calendar.YEAR, y);
				calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
			} else {
				calendar.set(Calendar.DAY_OF_YEAR, day + 1);
			}
			
			days--;
		}
		
		return calendar;
	}
	
	/**
	 * This changes the passed Calendar as well as returning its millis.
	 */
	public static long getStartOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
		c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
		return c.getTimeInMillis();
	}

	/**
	 * This changes the passed Calendar as well as returning its millis.
	 */
	public static long getEndOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
		c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
		return c.getTimeInMillis();
	}

	
	/**
	 * 아기의 생후 일수와 타이머(분단위) 설정 시간을 이용하여 수유 포만감 시간을 구합니다. 
	 * @param context
	 * @param baby_id
	 * @param babyAgeInt
	 * @return
	 */
	public static long getFeedFullPeriodByAge(Context context, String baby_id, int babyAgeInt) {
		// Besides computing the result, this stores it in WidgetData for baby_id, so every call
		// overwrites the saved widget value.
		long curMillis = System.currentTimeMillis();
		
		if (babyAgeInt < 0) {
			babyAgeInt = 0;
		}
		
		SettingsUtil.initializeInstance(context);
		long widgetInterval = SettingsUtil.getInstance().getWidgetIntervalInt();
		// The setting is in minutes and is accepted only from 30 to 360 inclusive. For example,
		// 180 becomes 10,800,000 ms. Anything else falls back to the age-based table.
		if (widgetInterval >= 30 && widgetInterval <= 360) {
			// 위젯 설정값 이용하여 설정 
			// 분단위 시간이므로 밀리세컨드 단위의 시간으로 바꿉니다. 
			widgetInterval = widgetInterval * 60000; 
		} else {
			// 설정값을 읽을 수 없는 경우나 30~360분을 넘는 경우는 생후 시간에 따라 정해진 표준 시간으로 표시합니다. 
			widgetInterval = getFeedIntervalByAge(babyAgeInt);
		}
		
		FullnessPeriod.Builder builder = new FullnessPeriod.Builder(babyAgeInt, widgetInterval);
		builder.curMillis(curMillis);
		
		ActivityRecordDatabaseHelper dh = ActivityRecordDatabaseHelper.getInstance(context);
		LastEventInfo lastFeedTimeInfo;
		
		lastFeedTimeInfo = dh.getLastFeedTime(baby_id, new String[] {"breast_feeding"});
		// Each feed type is passed to the builder only when a record exists, has no error and has
		// a positive time. Otherwise that builder field is left unset.
		if (lastFeedTimeInfo != null && !lastFeedTimeInfo.hasError() && lastFeedTimeInfo.millis > 0) {
			// 이 시간을 이용하여 수유 계획 만족여부를 계산합니다.
			builder.lastMotherMilkMillis(lastFeedTimeInfo.millis).lastMotherMilkSpentTime(lastFeedTimeInfo.spentTime);
		}
		
		lastFeedTimeInfo = dh.getLastFeedTime(baby_id, new String[] {"weaning"});
		if (lastFeedTimeInfo != null && !lastFeedTimeInfo.hasError() && lastFeedTimeInfo.millis > 0) {
			// 모유량, 분유량은 모두 표준화 해야됩니다. 
			float value = UnitUtils.getVolumeValueInStandardUnit(context, lastFeedTimeInfo.amount, lastFeedTimeInfo.amountUnit);
			
			builder.lastFoodMillis(lastFeedTimeInfo.millis).lastFoodAmount(value);
		}

		lastFeedTimeInfo = dh.getLastFeedTime(baby_id, new String[] {"pumped_milk"});
		if (lastFeedTimeInfo != null && !lastFeedTimeInfo.hasError() && lastFeedTimeInfo.millis > 0) {
			// 모유량, 분유량은 모두 표준화 해야됩니다. 
			float value = UnitUtils.getVolumeValueInStandardUnit(context, lastFeedTimeInfo.amount, lastFeedTimeInfo.amountUnit);
			
			builder.lastMotherMilkBottleMillis(lastFeedTimeInfo.millis).lastMotherMilkBottleAmount(value);
		}

		lastFeedTimeInfo = dh.getLastFeedTime(baby_id, new String[] {"dried_milk"});
		if (lastFeedTimeInfo != null && !lastFeedTimeInfo.hasError() && lastFeedTimeInfo.millis > 0) {
			// 모유량, 분유량은 모두 표준화 해야됩니다. 
			float value = UnitUtils.getVolumeValueInStandardUnit(context, lastFeedTimeInfo.amount, lastFeedTimeInfo.amountUnit);
			
			builder.lastDryMilkMillis(lastFeedTimeInfo.millis).lastDryMilkAmount(value);
		}
		
		FullnessPeriod fp = builder.build();
		
		long fullMillis = fp.getFullnessEndTime();
		
		// 설정값 저장.
		WidgetData widgetData = WidgetData.getInstance(context).loadFromStore(baby_id);
		widgetData.setLastFeedFullMillis(fullMillis);
		widgetData.putToStore();

		Log.d(TAG, "fullMillis = " + getDateTimeNumberStringFromMillis(context, fullMillis));
		
		return fullMillis;
	}
	
	
	
	/**
	 * 원형 Progressbar가 보이는 프로그래스 다이얼로그를 보여줍니다.
	 * @param context
	 * @return
	 */
	public static ProgressDialog showCircleProgressDialog(Context context) {
		// The dialog is not cancelable, so the caller must keep it and dismiss it.
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// ProgressDialog builds its own layout while it is being shown, so this custom layout must
		// be set after show() or it would be replaced.
		progressDialog.setContentView(R.layout.progress_circle);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		return progressDialog;
	}
	
	/**
	 * 날짜만 표시하는 함수. (시간 표시 없이 월, 일만 표시한다.)
	 * MMM dd(E)
	 * @param context
	 * @param millis
	 * @return
	 */
	public static String getDayStringLong(Context context, long millis) {
		return getDayString(context, millis, false);
	}

	/**
	 * 날짜만 표시하는 함수. (시간 표시 없이 월, 일만 표시한다.)
	 * MMM dd
	 * @param context
	 * @param millis
	 * @return
	 */
	public static String getDayString(Context context, long millis) {
		return getDayString(context, millis, true);
	}

	/**
	 * 날짜만 표시하는 함수. (시간 표시 없이 월, 일만 표시한다.)
	 * 짧은 형식이면 MMM dd, 아니면 MMM dd(E)
	 * @param context
	 * @param millis
	 * @param isShortFormat
	 * @return
	 */
	public static String getDayString(Context context, long millis, boolean isShortFormat) {
		return getDayString(context, millis, Locale.getDefault(), isShortFormat, null);
	}

	/**
	 * 날짜만 표시하는 함수. 지정한 패턴으로 표시한다.
	 * @param context
	 * @param millis
	 * @param pattern
	 * @return
	 */
	public static String getDayString(Context context, long millis, String pattern) {
		return getDayString(context, millis, Locale.getDefault(), true, pattern);
	}

	/**
	 * An empty or null pattern is chosen by whether millis falls in the current year. The short
	 * form uses a two-digit year and the long form adds the weekday.
	 */
	private static String getDayString(Context context, long millis, Locale locale, boolean isShortFormat , String pattern) {
		Time time = new Time();
		time.set(millis);
		int thisYear = (time.year);
		
		Time nowTime = new Time();
		nowTime.set(System.currentTimeMillis());
		int nowYear = nowTime.year;

		if (TextUtils.isEmpty(pattern)) {
            if (thisYear == nowYear) {
                if (isShortFormat) {
                    pattern = "MMM dd";
                } else {
                    pattern = "MMM dd(E)";
                }
            } else {
                if (isShortFormat) {
                    pattern = "yy MMM dd";
                } else {
                    pattern = "yyyy MMM dd(E)";
                }
            }
        }

		Date date = new Date(millis);
		// From API 18 the pattern is treated as a skeleton, and the locale reorders and punctuates
		// it. Below that the pattern is ignored and a platform date format is used instead.
		if (Build.VERSION.SDK_INT >= 18) {
			return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, pattern), locale).format(date);
		}

		if (thisYear == nowYear) {
			return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
		} else {
			return DateFormat.getLongDateFormat(context).format(date);
		}

	}

	/**
	 * 기준을 잡힌 날로부터 아기 나이 만큼 날짜 계산해서 ISO8601 String을 반환한다. 
	 * @param calendar	계산 기준으로 삼을 날. 
	 * @param milkAgeDay	계산 날짜. 1부터 시작. 
	 * @return
	 */
	public static String getDateIso8601StringByAgeDay(Calendar calendar, int milkAgeDay) {
		String milkDateIso8601Str = "";
		if (calendar != null && milkAgeDay > 0) { 
			// The calendar is cloned so the caller's instance is not moved. Day 1 is the base date
			// itself, and day 3 is two days later.
			Calendar c  = (Calendar) calendar.clone();
			c.add(Calendar.DATE, milkAgeDay-1);
			milkDateIso8601Str = BackendUtil.getISO8601StringFromDate(c.getTimeInMillis());
		}
		return milkDateIso8601Str;
	}
	
	/**
	 * 기준을 잡힌 날로부터 아기 나이 만큼 날짜 계산해서 문자열을 반환한다. 
	 * @param calendar	계산 기준으로 삼을 날. 
	 * @param milkAgeDay	계산 날짜. 1부터 시작. 
	 * @return
	 */
	public static String getDateStringByAgeDay(Context context, Calendar calendar, int milkAgeDay) {
		String milkDateStr = "";
		if (calendar != null && milkAgeDay > 0) { 
			Calendar c  = (Calendar) calendar.clone();
			c.add(Calendar.DATE, milkAgeDay-1);

			// 연월일 뒤에 (요일) 형태로 붙입니다.
			DateFormatSymbols symbols = new DateFormatSymbols(context.getResources().getConfiguration().locale);
			// getWeekdays is indexed by Calendar.SUNDAY..SATURDAY (1 to 7), so DAY_OF_WEEK can be
			// used directly as the index.
			List<String> dayofweekNames = Arrays.asList(symbols.getWeekdays());
			
			milkDateStr = String.format(context.getString(R.string.n_year_n_month_n_day), c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
			
			milkDateStr += "(" + dayofweekNames.get(c.get(Calendar.DAY_OF_WEEK)) + ")";
		
		}
		return milkDateStr;
	}
	
	/**
	 * 기준을 잡힌 날로부터 아기 나이 만큼 날짜 계산해서 millis를 반환한다.
	 * @param calendar
	 * @param milkAgeDay
	 * @return 날짜를 나타내는 millis 시간. 
	 */
	public static long getMillisByAgeDay(Context context, Calendar calendar, int milkAgeDay) {
		// Returns 0 for a null calendar or a non-positive day number.
		if (calendar != null && milkAgeDay > 0) {
			Calendar c  = (Calendar) calendar.clone();
			c.add(Calendar.DATE, milkAgeDay-1);
			return c.getTimeInMillis();
		}
		return 0;
	}
	
	public static String getSimpleDateAndTimeString(long millis, boolean is24Hour) {
		if (is24Hour) {
			// This uses the default locale, so the "a" marker and "E" weekday text follow the
			// device language.
			return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(millis));
		} else {
			return new SimpleDateFormat("yyyy.MM.dd a hh:mm").format(new Date(millis));
		}
	}

	public static String getVaccineDateString(long millis) {
		return new SimpleDateFormat("yyyy.MM.dd(E)").format(new Date(millis));
	}
	
	public static String getVaccineDateAndTimeString(long millis, boolean is24Hour) {
		if (is24Hour) {
			return new SimpleDateFormat("yyyy.MM.dd(E) HH:mm").format(new Date(millis));
		} else {
			return new SimpleDateFormat("yyyy.MM.dd(E) a hh:mm").format(new Date(millis));
		}
	}
	
	public static String getVaccineDateStringOnlyDate(long millis) {
		return new SimpleDateFormat("yyyy.MM.dd").format(new Date(millis));
	}
	
	/**
	 * 예방접종 기능에서 접종 시작일로부터 몇일이 지났는지를 계산합니다. 접종 시작일 하루전은 'D-1', 접종 지난 후에는 'D+10' 식으로 표시합니다. 
	 * @param diff
	 * @return
	 */
	public static String getDDayString(int diff) {
		// diff 0 gives "D0" and negatives already carry their own sign, as in "D-3". Only positive
		// values get an explicit "+".
		if (diff > 0) {
			return "D+" + String.valueOf( + diff);
		} else {
			return "D" + String.valueOf(diff);
		}
	}
	
	/**
	 * 수유 시간(분) 표준 테이블 
	 * 수유 주기는 75 + (1.5 * 생후일수) 분으로 계산하되, 최대 260분(4시간20분)으로 제한. 
	 * 
	 * @param ageDayInt
	 * @return
	 */
	public static long getFeedIntervalByAge(int ageDayInt) {
		// The result is truncated to whole minutes. For example, age 30 gives 75 + 45 = 120 min,
		// or 7,200,000 ms. Age 123 gives 259, and from age 124 (261) the value is capped at 260.
		long feedDuration = (int) (ageDayInt * 1.5F + 75.0F);
		if (feedDuration > 260) {
			feedDuration = 260;
		}
		return feedDuration * 60000;
	}
}
