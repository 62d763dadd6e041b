/*
 * Provides static display and date helpers for vaccine schedule entries. They build names with a
 * dose suffix, map a status string to text, colour and icon resources, and compute recommended
 * dates by adding a schedule period to a birthday. Skipped doses are recognised through
 * VaccineListItem.STATUS_SKIP, and date arithmetic goes through VaccineListItem.getCalendarUnit.
 */
package obvetra.application.evvolin.data.vaccine;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;

public class VaccineListItemHelper implements Serializable, Cloneable {

    public static final String TYPE_NECESSARY = "necessary";
    public static final String TYPE_SELECT = "select";
    public static final String UNIT_DAY = "day";
    public static final String UNIT_MONTH = "month";
    public static final String UNIT_YEAR = "year";
    public static final String STATUS_NONE = "none";
    public static final String STATUS_ALARM = "alarm";
    public static final String STATUS_SHOT = "shot";
    public static final String STATUS_NOT = "not";

    /**
     * Same mapping as VaccineListItem.getCalendarUnit: year, month, otherwise DAY_OF_YEAR.
     */
    public static int getCalendarUnit (String unit) {
        int out = Calendar.DAY_OF_YEAR;

        if (UNIT_YEAR.equals(unit)) {
            out = Calendar.YEAR;
        } else if (UNIT_MONTH.equals(unit)) {
            out = Calendar.MONTH;
        }

        return out;
    }

    public static boolean isNecessary(String type) {
        return TYPE_NECESSARY.equals(type);
    }

    /**
     * Builds the bold name, " - ", the type text as given, a space, and then a dose suffix. The
     * single-dose text is used when total and index are both 1, the numbered text when total is
     * above 1 and index is positive, and nothing otherwise. For name "A", type "necessary", index
     * 2 and total 3, the result is "<b>A</b> - necessary " followed by vaccine_append_index
     * formatted with 2.
     */
    public static String getVaccineNameHtmlString(Context ctx, String name, String type, int index, int total_index) {

        StringBuffer out = new StringBuffer();

        out.append("<b>" + name + "</b>");
        out.append(" - ");
        out.append(type);

        out.append(" ");
        if (total_index == 1 && index == 1) {
            out.append(ctx.getString(R.string.vaccine_append_index_justone, index));
        } else if (total_index > 1 && index > 0) {
            out.append(ctx.getString(R.string.vaccine_append_index, index));
        }

        return out.toString();
    }

    /**
     * Plain-text form of the same suffix rules, without bold or type; an index of 0 leaves only
     * the name and a trailing space.
     */
    public static String getVaccineNameString(Context ctx, String name, int index, int total_index) {

        StringBuffer out = new StringBuffer();

        out.append(name);
        out.append(" ");

        if (total_index == 1 && index == 1) {
            out.append(ctx.getString(R.string.vaccine_append_index_justone, index));
        } else if (total_index > 1 && index > 0) {
            out.append(ctx.getString(R.string.vaccine_append_index, index));
        }

        return out.toString();
    }
    /**
     * These overloads default includeAlarm to true and alarm_millis to 0, and 0 reads as a pending
     * alarm.
     */
    public static String getStatusString(Context ctx, String status) {
        return getStatusString(ctx, status, true, 0);
    }
    public static String getStatusString(Context ctx, String status, boolean includeAlarm) {
        return getStatusString(ctx, status, includeAlarm, 0);
    }
    public static String getStatusString(Context ctx, String status, long alarm_millis) {
        return getStatusString(ctx, status, true, alarm_millis);
    }
    /**
     * Checks shot, then skip, then alarm. An alarm status with includeAlarm false, and any other
     * value including null, gets the none text. An alarm time of 0 or in the future reads as
     * pending, and one at or before now as done, so an alarm set an hour ago shows the done text.
     */
    public static String getStatusString(Context ctx, String status, boolean includeAlarm, long alarm_millis) {
        String statusStr = null;
        if (STATUS_SHOT.equals(status)) {
            statusStr = ctx.getString(R.string.vaccine_status_shot);
        } else if (VaccineListItem.STATUS_SKIP.equals(status)) {
            statusStr = ctx.getString(R.string.vaccine_status_not);
        } else if (STATUS_ALARM.equals(status) && includeAlarm){
            long current = System.currentTimeMillis();
            if (alarm_millis == 0 || alarm_millis > current) {
                statusStr = ctx.getString(R.string.vaccine_status_alarm);
            } else {
                statusStr = ctx.getString(R.string.vaccine_status_alarm_done);
            }
        } else {
            statusStr = ctx.getString(R.string.vaccine_status_none);
        }
        return statusStr;
    }

    /**
     * Uses the same status order as getStatusString, but an alarm gets its colour whatever its
     * time.
     */
    public static int getStatusColor(Context ctx, String status) {
        int statusColor;
        if (STATUS_SHOT.equals(status)) {
            statusColor = ctx.getResources().getColor(R.color.primaryBlue);
        } else if (VaccineListItem.STATUS_SKIP.equals(status)) {
            statusColor = ctx.getResources().getColor(R.color.diaper);
        } else if (STATUS_ALARM.equals(status)){
            statusColor = ctx.getResources().getColor(R.color.dry_milk);
        } else {
            statusColor = ctx.getResources().getColor(R.color.textLightGrey);
        }
        return statusColor;
    }


    public static int getStatusResId(Context ctx, String status) {
        int statusResId;

        if (STATUS_SHOT.equals(status)) {
            statusResId = R.drawable.ic_vaccine_shot;
        } else if (VaccineListItem.STATUS_SKIP.equals(status)) {
            statusResId = R.drawable.ic_vaccine_not;
        } else if (STATUS_ALARM.equals(status)){
            statusResId = R.drawable.ic_vaccine_alarm;
        } else {
            statusResId = R.drawable.ic_vaccine_none;
        }
        return statusResId;
    }


    /**
     * Start is the birthday plus period_start, and end is the birthday plus period_end minus one
     * day. A non-positive amount or an empty unit leaves that side at the birthday. With periods
     * of 2 and 4 months, the text runs from two months after the birthday to one day short of four
     * months. The end is appended only when it falls after the start, so an end period of 0 shows
     * the start alone.
     */
    public static String getRecommendDurationString(Context ctx, long birthday_millis, VaccineListItem item) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.setTimeInMillis(birthday_millis);
        end.setTimeInMillis(birthday_millis);

        if (item.getPeriod_start() > 0 && !TextUtils.isEmpty(item.getPeriod_start_unit())) {
            start.add(VaccineListItem.getCalendarUnit(item.getPeriod_start_unit()), item.getPeriod_start());
        }
        if (item.getPeriod_end() > 0 && !TextUtils.isEmpty(item.getPeriod_end_unit())) {
            end.add(VaccineListItem.getCalendarUnit(item.getPeriod_end_unit()), item.getPeriod_end());
            end.add(Calendar.DAY_OF_YEAR, -1);
        }

        StringBuffer out = new StringBuffer();
        out.append(EvvoLinUtils.getVaccineDateStringOnlyDate(start.getTimeInMillis()));

        if (end.getTimeInMillis() > start.getTimeInMillis()) {
            out.append(" ~ ");
            out.append(EvvoLinUtils.getVaccineDateStringOnlyDate(end.getTimeInMillis()));
        }

        return out.toString();
    }

    /**
     * True only when the calendar year of birthday plus period_start is later than the current
     * year. Months and days are ignored, so a start later this year gives false.
     */
    public static boolean isOverThisYearPeriodStart(Context ctx, long birthday , VaccineListItem item) {
        Calendar start = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        start.setTimeInMillis(birthday);

        if (item.getPeriod_start() > 0 && !TextUtils.isEmpty(item.getPeriod_start_unit())) {
            start.add(VaccineListItem.getCalendarUnit(item.getPeriod_start_unit()), item.getPeriod_start());
        }

        return now.get(Calendar.YEAR) < start.get(Calendar.YEAR);
    }


    /**
     * Same arithmetic as the start side of getRecommendDurationString, returned in milliseconds; a
     * period of 0 or an empty unit returns the birthday unchanged.
     */
    public static long getMillis(long birthday, int period, String unit) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(birthday);

        if (period > 0 && !TextUtils.isEmpty(unit)) {
            c.add(VaccineListItem.getCalendarUnit(unit), period);
        }

        return c.getTimeInMillis();
    }

    /**
     * Only "necessary" gives the necessary text; null or any other type gives the select text.
     */
    public static String getTypeString(Context ctx, String typePref) {
        String type = null;
        if (VaccineListItem.isNecessary(typePref)) {
            type = ctx.getString(R.string.vaccine_type_necessary);
        } else {
            type = ctx.getString(R.string.vaccine_type_select);
        }

        return type;
    }
}
