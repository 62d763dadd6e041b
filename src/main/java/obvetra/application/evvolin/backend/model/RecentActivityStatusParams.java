/*
 * Write-only request parameters carrying a baby id and a timestamp; the timestamp is primitive, so
 * it is 0.0 unless setTimestamp is called.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class RecentActivityStatusParams {
    private String baby_oid;
    private double timestamp;

    public RecentActivityStatusParams() {
    }

    public RecentActivityStatusParams(String babyId) {
        this.baby_oid = babyId;
    }

    public void setBaby_oid(String babyId) {
        this.baby_oid = babyId;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }
}
