/*
 * Formats and parses timestamps with an offset-bearing pattern and answers birthday and due-date
 * questions for the selected baby. The date helpers read the current baby from BabyListManager, so
 * init must have run. Without a baby profile they fall back to values kept in SettingsUtil. When
 * those are unset they use the current time and save nothing. The is...Set checks treat a
 * millisecond value of zero or below as not set.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.model.BabyListItem;

public class BackendUtil {
    public final static String TAG = "BackendUtil";


    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe; output
     * follows the default locale.
     */
    public static String getISO8601StringFromDate(Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        return dateFormat.format(date);
    }
    public static String getISO8601StringFromDate(long dateTimeMillis){
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        return dateFormat.format(dateTimeMillis);
    }
    /**
     * Returns null, after logging, when the text does not match the pattern.
     */
    public static Date getDateFromISO8601String(String iso8601StringDate) {
        SimpleDateFormat iso8601Format =
                new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ssZZZZZ",
                        Locale.getDefault()
                );

        Date date = null;
        try {
            date = iso8601Format.parse(iso8601StringDate);
        } catch (ParseException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return date;
    }

    /**
     * Returns birthday calendar (current selected baby)
     * @return calendar
     */
    public static Calendar getBirthdayCalendar() {
        // Order of sources: the selected baby's profile, then the stored setting if flagged as
        // set, else the current time.
        Calendar calendar = Calendar.getInstance();
        BabyProfileResult data = null;
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        if (item != null)
            data = item.getBabyProfileResult();

        if (data != null) {
            calendar.setTimeInMillis(data.getBirthMillisInCurrentTimezone());
        } else {
            // load from store
            Log.w(TAG, "use SettingsUtil for birthday");
            SettingsUtil settingsUtil = SettingsUtil.getInstance();
            long millisVal = settingsUtil.getBirthdayMillis();
            boolean isBirthdaySet = settingsUtil.getBirthdayMillisSet();
            if (isBirthdaySet)
                calendar.setTimeInMillis(millisVal);
            else { // 설정된 값이 없으므로 임시로 기본 시간을 셋팅하고 세팅되지 않았기 때문에 저장은 하지 않는다
                calendar = Calendar.getInstance();
                Log.d(TAG, "get millis=" + millisVal + ", birthdaySet=" + isBirthdaySet);
            }
        }

        return calendar;
    }

    /**
     * False when there is neither a current profile nor a stored value. Otherwise the resolved
     * millis must be positive. Example: a stored flag with 0 millis still gives false, because
     * isBirthdayValid rejects 0.
     */
    public static boolean isBirthdaySet() {
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        if ((item == null || item.getBabyProfileResult() == null)
                && !SettingsUtil.getInstance().getBirthdayMillisSet())
            return false;
        return isBirthdayValid(getBirthdayCalendar().getTimeInMillis());
    }


    /**
     * Same order of sources as getBirthdayCalendar, using the due-date values.
     */
    public static Calendar getDueDateCalendar() {
        Calendar calendar = Calendar.getInstance();
        BabyProfileResult data = null;
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        if (item != null)
            data = item.getBabyProfileResult();
        if (data != null) {
            calendar.setTimeInMillis(data.getDueDateMillisInCurrentTimezone());
        } else {
            // load from store
            Log.w(TAG, "use SettingsUtil for DueDate");
            long millisVal = SettingsUtil.getInstance().getDueDateMillis();
            boolean isDueDateSet = SettingsUtil.getInstance().getDueDateMillisSet();
            if (isDueDateSet)
                calendar.setTimeInMillis(millisVal);
            else {
                calendar = Calendar.getInstance();
                Log.d(TAG, "get millis=" + millisVal + ", dueDateSet=" + isDueDateSet);
            }
        }

        return calendar;
    }

    /**
     * Mirrors isBirthdaySet for the due date, with the same zero rule.
     */
    public static boolean isDueDateSet() {
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        if ((item == null || item.getBabyProfileResult() == null)
                && !SettingsUtil.getInstance().getDueDateMillisSet())
            return false;
        return isDueDateValid(getDueDateCalendar().getTimeInMillis());
    }

    /**
     * Zero, the start of the epoch, and all earlier instants count as unset.
     */
    private static boolean isBirthdayValid(long value) {
        return value > 0;
    }
    private static boolean isDueDateValid(long value) {
        return value > 0;
    }
}
