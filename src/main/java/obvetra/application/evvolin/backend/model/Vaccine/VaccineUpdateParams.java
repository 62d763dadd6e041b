/*
 * Packs one vaccine record into an update payload, built from either of two client-side item types
 * plus the id of the vaccine list it belongs to. Both public constructors read the same values
 * from their item and delegate to one private constructor. On the way they divide the two times by
 * 1000.0, so the time fields hold seconds with fractions even though their names say millis. The
 * list id has no accessor and is fixed at construction.
 */
package obvetra.application.evvolin.backend.model.Vaccine;

import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;

public class VaccineUpdateParams
{
    String baby_oid;
    String vaccine_id;
    int vaccine_index;
    double shot_millis;
    double alarm_millis;
    String status;
    String memo;
    String vaccine_list_id;

    /**
     * Empty instance with null Strings and zero numbers; a caller fills fields through the
     * setters, and vaccine_list_id stays null because it has no setter.
     */
    public VaccineUpdateParams() {
    }

    /**
     * Example: an item whose getMillis returns 1500 gives shot_millis 1.5; a null item throws
     * NullPointerException on the first getter call.
     */
    public VaccineUpdateParams(VaccineRecordItem item, String vaccine_list_id) {
        this(
                item.getBaby_oid(),
                item.getVaccine_id(),
                item.getIndex(),
                item.getMillis()/1000.0,
                item.getAlarmMillis()/1000.0,
                item.getStatus(),
                item.getMemo(),
                vaccine_list_id
        );
    }

    /**
     * Same mapping as the record constructor, but reads getShot_millis and getAlarm_millis; an
     * alarm of 0 stays 0.0 after the division.
     */
    public VaccineUpdateParams(VaccineListItem item, String vaccine_list_id) {
        this(
                item.getBaby_oid(),
                item.getVaccine_id(),
                item.getIndex(),
                item.getShot_millis()/1000.0,
                item.getAlarm_millis()/1000.0,
                item.getStatus(),
                item.getMemo(),
                vaccine_list_id
        );
    }

    private VaccineUpdateParams(String baby_oid, String vaccine_id, int vaccine_index, double shot_millis, double alarm_millis,
                                String status, String memo, String vaccine_list_id) {
        this.baby_oid = baby_oid;
        this.vaccine_id = vaccine_id;
        this.vaccine_index = vaccine_index;
        this.shot_millis = shot_millis;
        this.alarm_millis = alarm_millis;
        this.status = status;
        this.memo = memo;
        this.vaccine_list_id = vaccine_list_id;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public void setVaccine_id(String vaccine_id) {
        this.vaccine_id = vaccine_id;
    }

    public int getVaccine_index() {
        return vaccine_index;
    }

    public void setVaccine_index(int vaccine_index) {
        this.vaccine_index = vaccine_index;
    }

    public double getShot_millis() {
        return shot_millis;
    }

    public void setShot_millis(double shot_millis) {
        this.shot_millis = shot_millis;
    }

    public double getAlarm_millis() {
        return alarm_millis;
    }

    public void setAlarm_millis(double alarm_millis) {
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
}
