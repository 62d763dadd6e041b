/*
 * Activity records for one date, with the date held as a number. toString prints the date to three
 * decimals and the item count, then one numbered line per record.
 */
package obvetra.application.evvolin.backend.model;

public class DailyActivityRecordListResult {
    private double date;
    private ActivityRecordResult[] list;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        int item_count = list != null ? list.length : 0;

        // A null or empty list leaves the item block as an empty string; otherwise each index is
        // zero-padded, e.g. index 3 prints as "[03]".
        if (item_count > 0) {
            for (int i = 0; i < item_count; i++) {
                sb.append( String.format("\n[%02d] %s", i, list[i].toString()));
            }
        }

        return String.format("date :%s, activities:%d \n%s", String.format("%.3f", date), item_count, sb.toString());

    }

    public double getDate() {
        return date;
    }

    public ActivityRecordResult[] getActivityRecordResults() {
        return list;
    }

    public void setActivityRecordResults(ActivityRecordResult[] list) {
        this.list = list;
    }
}
