/*
 * Holds a status string read through getStatus; the two constants give the CHANGED and NO_CHANGED
 * values to compare it with.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class RecentActivityStatusResult {
    public static final String STATUS_CHANGED = "CHANGED";
    public static final String STATUS_NO_CHANGED = "NO_CHANGED";

    protected String status;

    public String toString() {
        return String.format("status: %s", status);
    }

    public String getStatus() {
        return status;
    }
}
