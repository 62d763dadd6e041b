/*
 * Converts a result into a plain ActivityRecord. The tags and images arrays are cloned so the copy
 * gets its own arrays, though the elements and the option object stay shared.
 */
package obvetra.application.evvolin.backend.model;

public class ActivityRecordResult extends ActivityRecord {

    public ActivityRecord toActivityRecord() {
        Image[] imgs = this.images != null ? this.images.clone() : null;
        String[] tgs = this.tags != null ? this.tags.clone() : null;
        return new ActivityRecord( this._id, this.type, this.temp_id, this.updated_at, this.baby_oid, this.started_at, this.ended_at, tgs, this.desc, this.option, imgs);
    }
}
