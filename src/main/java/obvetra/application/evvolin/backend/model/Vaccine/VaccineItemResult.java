/*
 * Holds one vaccine entry as plain fields: which baby and vaccine it is, the shot's position
 * index, the shot and alarm times, a status string, a memo, and who created and last updated it
 * along with the update time. It only stores values, exposes getters and setters for most of them,
 * and renders every field into one line for logging.
 */
package obvetra.application.evvolin.backend.model.Vaccine;

public class VaccineItemResult
{
    /**
     * created_by and updated_by have no accessors here; they are set only through the full
     * constructor and read only by toString.
     */
    String created_by;
    String baby_oid;
    String vaccine_id;
    int vaccine_index;
    /**
     * Times are kept as double; nothing in this class converts or checks their unit.
     */
    double shot_millis;
    double alarm_millis;
    String status;
    String memo;
    double updated_at;
    String updated_by;

    /**
     * Leaves every String null and every number 0, so callers fill the fields through the setters.
     */
    public VaccineItemResult() {
    }

    /**
     * Parameter order differs from field order: created_by comes ninth, after the update time, and
     * updated_by last, so positional calls must follow this list.
     */
    public VaccineItemResult(String baby_oid, String vaccine_id, int vaccine_index, double shot_millis, double alarm_millis,
                                String status, String memo, double update_at, String created_by, String updated_by) {
        this.baby_oid = baby_oid;
        this.vaccine_id = vaccine_id;
        this.vaccine_index = vaccine_index;
        this.shot_millis = shot_millis;
        this.alarm_millis = alarm_millis;
        this.status = status;
        this.memo = memo;
        this.updated_at = update_at;
        this.created_by = created_by;
        this.updated_by = updated_by;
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

    public double getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(double updated_at) {
        this.updated_at = updated_at;
    }

    @Override
    public String toString() {
        // A null String field appears as the text null, and created_by and updated_by show up here
        // even though they have no getters.
        return "baby_oid:" + baby_oid +
                ", vaccine_id:" + vaccine_id +
                ", vaccine_index:" + vaccine_index +
                ", shot_millis:" + shot_millis +
                ", alarm_millis:" + alarm_millis +
                ", status:" + status +
                ", memo:" + memo +
                ", update_at:" + updated_at +
                ", created_by:" + created_by +
                ", updated_by:" + updated_by
                ;
    }
}
