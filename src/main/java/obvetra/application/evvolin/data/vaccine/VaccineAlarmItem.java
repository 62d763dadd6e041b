/*
 * Holds what a vaccine reminder needs: the baby and vaccine ids, the vaccine name, the dose index,
 * the dose count and the alarm time. Instances are built from raw values, from a schedule entry
 * (VaccineListItem) or from a stored record (VaccineRecordItem). Every constructor except the
 * no-argument one fills the fields through setData, and the class is Serializable and
 * shallow-cloneable.
 */
package obvetra.application.evvolin.data.vaccine;

import java.io.Serializable;

public class VaccineAlarmItem implements Serializable, Cloneable {
    private static final String TAG = "VaccineAlarmItem";

    public static final String DATA_NAME = "VaccineAlarmItem";

    String baby_id;
    String vaccine_id;
    String vaccine_name;
    int index;
    int totalIndex;
    long alarmMillis;

    /**
     * Both ids get a "no id - " prefix plus the current time, so they are never null; the name
     * stays null and the numbers stay at zero.
     */
    public VaccineAlarmItem() {
        baby_id = "no id - " + System.currentTimeMillis();
        vaccine_id = "no id - " + System.currentTimeMillis();
        vaccine_name = null;
        index = 0;
        totalIndex = 0;
        alarmMillis = 0;
    }
    public VaccineAlarmItem(String baby_id, String vaccine_id, String vaccine_name, int index, int totalIndex, long alarmMillis) {
        setData(baby_id, vaccine_id, vaccine_name, index, totalIndex, alarmMillis);
    }

    public VaccineAlarmItem(VaccineListItem item) {
        // The list item's index and total index must already be set, because their getters unwrap
        // holder objects and throw NullPointerException when those are null.
        setData(item.getBaby_oid(), item.getVaccine_id(), item.getVaccine_name(), item.getIndex(), item.getTotal_index(), item.getAlarm_millis());
    }

    public VaccineAlarmItem(VaccineRecordItem item) {
        // The name is set to an empty string and the total index to 0 rather than taken from the
        // record, so callers must not rely on them for items built this way.
        setData(item.getBaby_oid(), item.getVaccine_id(), "", item.getIndex(), 0, item.getAlarmMillis());
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setData(String baby_id, String vaccine_id, String vaccine_name, int index, int totalIndex, long alarmMillis) {
        this.baby_id = baby_id;
        this.vaccine_id = vaccine_id;
        this.vaccine_name = vaccine_name;
        this.index = index;
        this.totalIndex = totalIndex;
        this.alarmMillis = alarmMillis;
    }

    public String getBaby_id() {
        return baby_id;
    }

    public long getAlarmMillis() {
        return alarmMillis;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public String getVaccine_name() {
        return vaccine_name;
    }

    public int getIndex() {
        return index;
    }

    public int getTotalIndex() {
        return totalIndex;
    }

    public void setBaby_id(String baby_id) {
        this.baby_id = baby_id;
    }

    public void setAlarmMillis(long alarmMillis) {
        this.alarmMillis = alarmMillis;
    }
    public void setVaccine_id(String vaccine_id) {
        this.vaccine_id = vaccine_id;
    }

    public void setVaccine_name(String vaccine_name) {
        this.vaccine_name = vaccine_name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTotalIndex(int totalIndex) {
        this.totalIndex = totalIndex;
    }

}
