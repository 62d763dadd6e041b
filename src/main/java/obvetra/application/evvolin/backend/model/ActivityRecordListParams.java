/*
 * Carries the query values for listing a baby's activity records: a page size, a next key for
 * continuing, optional time bounds and type filters.
 */
package obvetra.application.evvolin.backend.model;

public class ActivityRecordListParams {
    String baby_oid;
    int size;

    String next_key;

    /**
     * Boxed, so the bounds stay null until set. The setters take primitives, so a bound cannot be
     * reset to null once set.
     */
    Double start_dts;
    Double end_dts;

    String[] filters;

    String filter_option_type;

    public ActivityRecordListParams() {

    }

    public ActivityRecordListParams(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setNext_key(String next_key) {
        this.next_key = next_key;
    }

    public void setStart_dts(double start_dts) {
        this.start_dts = start_dts;
    }

    public void setEnd_dts(double end_dts) {
        this.end_dts  = end_dts;
    }

    public void setFilters(String[] types) {
        this.filters = types;
    }

    public void setFilter_option_type(String filter_option_type) {
        this.filter_option_type = filter_option_type;
    }
}
