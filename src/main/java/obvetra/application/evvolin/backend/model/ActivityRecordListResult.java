/*
 * Holds one page of activity results plus a Next cursor made of an id and a timestamp. getNextId
 * and getNextTs report null and -1 when there is no cursor. toString prints the cursor and the
 * count, then each activity on its own numbered line.
 */
package obvetra.application.evvolin.backend.model;

import java.util.Locale;

public class ActivityRecordListResult {

    private ActivityRecordResult[] activities;
    private Next next;

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        // A null array counts as zero, so toString prints an empty list rather than failing.
        int cnt = activities != null ? activities.length : 0;

        if(cnt > 0) {
            for (int i=0; i<cnt; i++) {
                sb.append(String.format(Locale.getDefault(), "\n[%02d] %s", i, activities[i].toString()));
            }
        }

        return String.format(Locale.getDefault(),
                "next id:%s, ts:%.4f, activities:%d \n%s",
                this.getNextId(),
                this.getNextTs(),
                cnt,
                sb.toString()
        );
    }

    public String getNextId() {
        return next == null ? null : next.get_id();
    }

    public double getNextTs() {
        return next == null ? -1 : next.getTs();
    }

    public ActivityRecordResult[] getActivityRecordResults() {
        return activities;
    }

    public void setActivityRecordResults(ActivityRecordResult[] activities) {
        this.activities = activities;
    }

    class Next {
        String _id;
        double ts;

        /**
         * The private constructor limits direct creation to the enclosing class, and the fields
         * have no setters.
         */
        private Next() {

        }

        public String get_id() {
            return _id;
        }

        public double getTs() {
            return ts;
        }
    }

}
