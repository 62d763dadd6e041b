/*
 * Batches activity record changes for one baby into insert, update and delete arrays so they go
 * out as a single bulk request. Inserts and updates carry full records, while deletes carry only
 * an id and an updated_at time. toString reports the count of each group.
 */
package obvetra.application.evvolin.backend.model;

public class BulkActivityRecords {
    String baby_oid;

    ActivityRecord[] insert;
    ActivityRecord[] update;
    DeleteActivityRecordInfo[] delete;

    @Override
    public String toString() {
        // A null array means no items of that kind, so it counts as zero instead of throwing a
        // NullPointerException.
        int insert_count = insert != null ? insert.length : 0;
        int update_count = update != null ? update.length : 0;
        int delete_count = delete != null ? delete.length : 0;

        return "baby_oid: " + baby_oid + ", insert: " + insert_count + ", update: " + update_count + ", delete: " + delete_count;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setInsert(ActivityRecord[] insert) {
        this.insert = insert;
    }

    public void setUpdate(ActivityRecord[] update) {
        this.update = update;
    }

    public void setDelete(DeleteActivityRecordInfo[] delete) {
        this.delete = delete;
    }

    /**
     * Identifies a record to delete by its id together with an updated_at timestamp, rather than
     * by a full ActivityRecord.
     */
    public static class DeleteActivityRecordInfo {
        String _id;
        double updated_at;

        public DeleteActivityRecordInfo(String _id, double updated_at) {
            this._id = _id;
            this.updated_at = updated_at;
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        public double getUpdated_at() {
            return updated_at;
        }

        public void setUpdated_at(double updated_at) {
            this.updated_at = updated_at;
        }
    }

}
