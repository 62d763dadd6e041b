/*
 * Builds the request parameters for a one-month data export for one baby. The constructor derives
 * the month string from a target time and computes the month's start and end bounds, pulling the
 * end back when it lies in the future. It then fills either timestamp bounds in seconds, for
 * activity and statistics exports, or day counts from birth, for diary exports. Time zone,
 * language and birth base day are set separately, and the export type is marked transient.
 */
package obvetra.application.evvolin.backend.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;

public class DataExportParams {
    private transient ExportDataType exportDataType;

    private String baby_oid;

    /** yyyyMM */
    private String ym;

    /**
     * start_days and end_days stay null unless the type is DIARY, and start_ts and end_ts stay
     * null unless it is ACTIVITY or STAT.
     */
    private Integer start_days;
    private Integer end_days;

    private Integer birth_base_day;

    private Double start_ts;
    private Double end_ts;

    private String timezone;
    private String lang;

    /**
     * Same as the four-argument constructor, but it also sets birth_base_day, which otherwise
     * stays null until setBirthBaseDay is called.
     */
    public DataExportParams(ExportDataType type, String baby_oid, long birth_dateTimeMillis, long targetDateTimeMillis, int birth_base_day) {
        this(type, baby_oid, birth_dateTimeMillis, targetDateTimeMillis);

        this.birth_base_day = birth_base_day;
    }

    public DataExportParams(ExportDataType type, String baby_oid, long birth_dateTimeMillis, long targetDateTimeMillis) {
        this.exportDataType = type;
        this.baby_oid = baby_oid;

        // SimpleDateFormat uses the default time zone; e.g. a target time in March of some year
        // gives that year followed by 03.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");

        ym = formatter.format(targetDateTimeMillis);

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(targetDateTimeMillis);
        // The calendar moves to day 1 of the target month, and
        // EvvoLinUtils.getStartMillisFromDayMillis then turns that day into the lower bound.
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        startCal.setTimeInMillis(EvvoLinUtils.getStartMillisFromDayMillis((startCal.getTimeInMillis())));

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(targetDateTimeMillis);
        // getActualMaximum gives the real last day of the target month, e.g. 28 or 29 for February
        // and 31 for January.
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endCal.setTimeInMillis(EvvoLinUtils.getEndMillisFromDayMillis(endCal.getTimeInMillis()));


        long currentDateTimeMillis = System.currentTimeMillis();

        // If the month's end lies after the current time, the bound is rebuilt from now through
        // the same end-of-day helper, so an export of the current month is bounded by the present
        // day rather than the month's last day.
        if (endCal.getTimeInMillis() > currentDateTimeMillis) {
            endCal.setTimeInMillis(currentDateTimeMillis);
            endCal.setTimeInMillis(EvvoLinUtils.getEndMillisFromDayMillis(endCal.getTimeInMillis()));
        }

        switch(type) {
            case ACTIVITY:
            case STAT:
                // Milliseconds are divided by 1000 as doubles, so fractional seconds are kept;
                // e.g. 1500 ms becomes 1.5.
                start_ts = ((double)startCal.getTimeInMillis()) / 1000d;
                end_ts = ((double)endCal.getTimeInMillis()) / 1000d;

                break;
            case DIARY:
                // Diary exports use day counts from birth computed by EvvoLinUtils.daysBetween and
                // narrowed to int.
                start_days = (int) EvvoLinUtils.daysBetween(birth_dateTimeMillis, startCal.getTimeInMillis());
                end_days = (int) EvvoLinUtils.daysBetween(birth_dateTimeMillis, endCal.getTimeInMillis());
                break;
        }

    }

    public ExportDataType getExportDataType() {
        return exportDataType;
    }

    /**
     * Each export type carries a file-name prefix and an extension; all three use ".zip".
     */
    public enum ExportDataType {
        ACTIVITY("Activity_", ".zip"),
        STAT("Stat_", ".zip"),
        DIARY("Diary_", ".zip");

        private String mPrefix;

        private String mExtension;

        ExportDataType(String prefix, String extension) {
            mPrefix = prefix;
            mExtension = extension;
        }

        public final String getPrefix() {
            return mPrefix;
        }

        public final String getExtension() {
            return mExtension;
        }
    }

    public String getYm() {
        return ym;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setBirthBaseDay(int birthBaseDay) {
        this.birth_base_day = birthBaseDay;
    }
}
