/*
 * Outcome of a bulk activity request. Inserted items come back as full records, updated and
 * deleted items only as id strings, and rejected items as RejectItem ids. toString shows a count
 * per group and treats a null array as zero.
 */
package obvetra.application.evvolin.backend.model;

public class BulkActivityRecordsResult {
    ActivityRecord[] insert;
    String[] update;
    String[] delete;
    RejectItem[] reject;

    @Override
    public String toString() {
        int insert_count = insert != null ? insert.length : 0;
        int update_count = update != null ? update.length : 0;
        int delete_count = delete != null ? delete.length : 0;
        int reject_count = reject != null ? reject.length : 0;

        return "insert: " + insert_count + ", update: " + update_count + ", delete: " + delete_count + ", reject: " + reject_count;
    }

    public ActivityRecord[] getInsert() {
        return insert;
    }

    public String[] getUpdate() {
        return update;
    }

    public String[] getDelete() {
        return delete;
    }

    public RejectItem[] getReject() {
        return reject;
    }

    /**
     * Wraps only the id of an item placed in the reject group.
     */
    public static class RejectItem {
        public RejectItem(String _id) {
            this._id = _id;
        }

        String _id;

        public String get_id() {
            return _id;
        }
    }
}
