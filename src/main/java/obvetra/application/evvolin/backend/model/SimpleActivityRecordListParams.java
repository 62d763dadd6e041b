/*
 * Request parameters for listing activity records of one baby, set through setters only. The start
 * and end bounds are boxed, so they stay null until their setters run, while include_edge defaults
 * to false.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class SimpleActivityRecordListParams {
    String baby_oid;
    Double start_dts;
    Double end_dts;
    String[] filters;
    String compact_type;
    boolean include_edge;

    public SimpleActivityRecordListParams() {
    }

    public SimpleActivityRecordListParams(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    /**
     * The primitive argument is autoboxed into the Double field, so once set, a bound cannot be
     * put back to null through this class.
     */
    public void setStart_dts(double start_dts) {
        this.start_dts = start_dts;
    }

    public void setEnd_dts(double end_dts) {
        this.end_dts = end_dts;
    }

    public void setFilters(String[] filters) {
        this.filters = filters;
    }

    public void setCompact_type(String compact_type) {
        this.compact_type = compact_type;
    }

    public void setInclude_edge(boolean include_edge) {
        this.include_edge = include_edge;
    }
}
