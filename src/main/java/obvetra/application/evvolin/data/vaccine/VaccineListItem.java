/*
 * Represents one dose in the vaccination schedule. It combines fields read from the JSON asset
 * (ids, names, group, dose index and count, recommended period, type) with per-baby state merged
 * in from the database (status, shot and alarm times, memo, sync flag, row id). Integer schedule
 * fields are wrapped in VaccineIntegerRuntime; getters unwrap them and setters rewrap them.
 * setInitialize resets the per-baby part before database values are copied in.
 */
package obvetra.application.evvolin.data.vaccine;

import java.io.Serializable;
import java.util.Calendar;

public class VaccineListItem implements Serializable,Cloneable {
    private static final String TAG = "VaccineListItem";

    public static final String DATA_NAME = "VaccineListItem";

    public static final String VACCINE_ID_FLU_LAIV = "flu_laiv";
    public static final String TYPE_NECESSARY = "necessary";
    public static final String TYPE_SELECT = "select";
    public static final String UNIT_DAY = "day";
    public static final String UNIT_MONTH = "month";
    public static final String UNIT_YEAR = "year";
    public static final String STATUS_NONE = "none";
    public static final String STATUS_ALARM = "alarm";
    public static final String STATUS_SHOT = "shot";
    public static final String STATUS_SKIP = "skip";

    String vaccine_id;
    String vaccine_name;
    String group_id;
    String group_name;
    String info;
    /**
     * Dose position and series size. Both are null until Gson or a setter fills them, and their
     * getters throw NullPointerException while they are null.
     */
    VaccineIntegerRuntime index;
    VaccineIntegerRuntime total_index;
    /**
     * Recommended window, as amounts added to the birthday, each counted in the unit that its
     * *_unit field names.
     */
    VaccineIntegerRuntime period_start;
    String period_start_unit;
    VaccineIntegerRuntime period_end;
    String period_end_unit;
    String type;

    /**
     * Per-baby state, reset by setInitialize and copied in from database records by the provider.
     */
    String baby_oid;
    long shot_millis;
    long alarm_millis;
    String status;
    String memo;
    /**
     * True when the matching database record has a dirty flag of 0.
     */
    boolean isSynced;

    String alternative;

    /**
     * A value of -1 after setInitialize means no database row matched this item.
     */
    long rowId;
    int order;


    /**
     * Shallow copy: the holder objects are shared, but they are immutable and the setters replace
     * rather than change them, so setting the copy's index leaves the original intact.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public void setVaccine_id(String vaccine_id) {
        this.vaccine_id = vaccine_id;
    }

    public String getVaccine_name() {
        return vaccine_name;
    }

    public void setVaccine_name(String vaccine_name) {
        this.vaccine_name = vaccine_name;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getIndex() {
        return index.getValue();
    }

    public void setIndex(int index) {
        this.index = new VaccineIntegerRuntime(index);
    }

    public int getTotal_index() {
        return total_index.getValue();
    }

    public void setTotal_index(int total_index) {
        this.total_index = new VaccineIntegerRuntime(total_index);
    }

    public int getPeriod_start() {
        return period_start.getValue();
    }

    public void setPeriod_start(int period_start) {
        this.period_start = new VaccineIntegerRuntime(period_start);
    }

    public String getPeriod_start_unit() {
        return period_start_unit;
    }

    public void setPeriod_start_unit(String period_start_unit) {
        this.period_start_unit = period_start_unit;
    }

    public int getPeriod_end() {
        return period_end.getValue();
    }

    public void setPeriod_end(int period_end) {
        this.period_end = new VaccineIntegerRuntime(period_end);
    }

    public String getPeriod_end_unit() {
        return period_end_unit;
    }

    public void setPeriod_end_unit(String period_end_unit) {
        this.period_end_unit = period_end_unit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public long getShot_millis() {
        return shot_millis;
    }

    public void setShot_millis(long shot_millis) {
        this.shot_millis = shot_millis;
    }

    public long getAlarm_millis() {
        return alarm_millis;
    }

    public void setAlarm_millis(long alarm_millis) {
        this.alarm_millis = alarm_millis;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Maps "year" to Calendar.YEAR and "month" to Calendar.MONTH; "day", null or any other value
     * gives DAY_OF_YEAR. Calendar.add carries that field across year ends, so adding 40 days near
     * the end of a year lands in the next year.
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

    public boolean isNecessary() {
        return isNecessary(type);
    }

    /**
     * Null-safe because equals is called on the constant; only the exact string "necessary"
     * counts.
     */
    public static boolean isNecessary(String type) {
        return TYPE_NECESSARY.equals(type);
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    /**
     * Clears the per-baby state before matching: no row, status none, zero times, no memo, and
     * marked synced.
     */
    public void setInitialize(String baby_oid) {
        this.baby_oid = baby_oid;
        this.rowId = -1;
        this.status = STATUS_NONE;
        this.shot_millis = 0;
        this.alarm_millis = 0;
        this.memo = null;
        this.isSynced = true;
    }


    /**
     * Immutable int holder; VaccineInfoHelpher registers a Gson adapter for this type only, so
     * other int fields keep Gson's default handling.
     */
    public static class VaccineIntegerRuntime implements Serializable {
        private int value;
        public VaccineIntegerRuntime(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
}
