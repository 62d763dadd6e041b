/*
 * Holds a list of public diary records plus a nested next object whose id is exposed through
 * getNextId, which returns null when no next object is present.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class PublicDiaryRecordListResult {
    /**
     * Inner, non-static class with a private constructor, so code outside this class cannot create
     * one directly.
     */
    class Next {
        String _id;

        private Next() {
        }

        public String get_id() {
            return _id;
        }
    }

    private Next next;
    private PublicDiaryRecordResult[] diaries;

    public PublicDiaryRecordListResult() {
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        int cnt = (diaries != null) ? diaries.length : 0;
        if(cnt > 0) {
            for(int i = 0; i < cnt; i++) {
                // The index is zero-padded to two digits, e.g. [00], [07]; every element must be
                // non-null because its toString is called.
                buffer.append(String.format("\n[%02d] %s", i, diaries[i].toString()));
            }
        }

        return String.format("next id:%s, diaries:%d \n%s", getNextId(), cnt, buffer.toString());
    }

    public String getNextId() {
        if(next == null) return null;
        return next.get_id();
    }

    public PublicDiaryRecordResult[] getPublicDiaries() {
        return diaries;
    }
}
