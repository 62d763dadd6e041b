/*
 * Extends the status request parameters with an optional filter list and a status_only flag that
 * reads as false until set.
 */
package obvetra.application.evvolin.backend.model;

public class RecentActivityRecordParams extends RecentActivityStatusParams {
    private String[] filters;
    private Boolean status_only;

    public RecentActivityRecordParams() {
        super();
    }

    public RecentActivityRecordParams(String babyId) {
        super(babyId);
    }

    public void setFilters(String[] filters) {
        this.filters = filters;
    }

    public Boolean getStatus_only() {
        // Null, whether never set or passed to the setter, is reported as false.
        return (status_only == null) ? Boolean.FALSE : status_only;
    }

    public void setStatus_only(Boolean status_only) {
        this.status_only = status_only;
    }
}
