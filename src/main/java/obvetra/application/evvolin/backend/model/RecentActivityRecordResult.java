/*
 * Extends the status result with a map of recent activity records keyed by string, and reports how
 * many it holds in toString.
 */
package obvetra.application.evvolin.backend.model;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("unused")
public class RecentActivityRecordResult extends RecentActivityStatusResult {
    private HashMap<String, RecentActivityRecord> activities;

    public String toString() {
        int length = (activities != null) ? activities.size() : 0;
        // A null map counts as zero; the default locale decides how the digits of the count are
        // written.
        return String.format(Locale.getDefault(), "status: %s, activities: %d", status, length);
    }

    public String getStatus() {
        return status;
    }

    public HashMap<String, RecentActivityRecord> getActivities() {
        return activities;
    }
}
