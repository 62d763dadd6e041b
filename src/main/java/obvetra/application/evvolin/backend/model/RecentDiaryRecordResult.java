/*
 * Holds a status string and a timestamp, read through getters only; the constants name the two
 * status values.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class RecentDiaryRecordResult {
    public static final String STATUS_CHANGED = "CHANGED";
    public static final String STATUS_NO_CHANGED = "NO_CHANGED";
    private String status;
    private double timestamp;

    public RecentDiaryRecordResult() {
    }

    public String toString() {
        // The float cast keeps about seven significant digits, so 1234567890.0 prints as
        // 1234567936.000000; getTimestamp still returns the full double.
        return String.format("status: %s, timestamp: %f", status, (float) timestamp);
    }

    public String getStatus() {
        return status;
    }

    public double getTimestamp() {
        return timestamp;
    }
}
