/*
 * One page of diary records, plus a next object whose id getNextId exposes. toString prints the
 * next id and the record count, then each record numbered from [00].
 */
package obvetra.application.evvolin.backend.model;

public class DiaryRecordListResult {

    private Next next;
    private DiaryRecordResult[] diaries;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        int item_count = diaries != null ? diaries.length : 0;

        if (item_count > 0) {
            for (int i = 0; i < item_count; i++) {
               sb.append( String.format("\n[%02d] %s", i, diaries[i].toString()));
            }
        }

        return String.format("next id:%s, diaries:%d \n%s", getNextId(), item_count, sb.toString());

    }

    /**
     * Returns null when no next object is present; otherwise it returns that object's id, which
     * may itself be null.
     */
    public String getNextId() {
        if (next == null)
            return null;

        return next.get_id();
    }

    class Next {
        String _id;

        private Next() {
        }

        public String get_id() {
            return _id;
        }
    }

    public DiaryRecordResult[] getDiaryRecordResults() {
        return diaries;
    }

    public void setDiaryRecordResults(DiaryRecordResult[] diaries) {
        this.diaries = diaries;
    }
}
