/*
 * Subclass of ActivityRecord that only changes toString, printing id, type, baby id, and start and
 * update times with three decimals.
 */
package obvetra.application.evvolin.backend.model;

public class RecentActivityRecord extends ActivityRecord {
    @Override
    public String toString() {
        return "_id: " + _id + ", type: " + type + ", baby_oid: " + baby_oid + String.format(", started_at: %.3f, updated_at: %.3f , ...", started_at, updated_at);
    }
}
