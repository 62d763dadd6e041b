/*
 * Holds one baby's grouping record: a baby_oid string plus a Chart and a Summary, each just a
 * start/end integer pair set through its constructor. The getters and setters hand the nested
 * objects through unchanged, and the pairs expose no accessors, so their start and end are
 * readable only within this package.
 */
package obvetra.application.evvolin.backend.model.Group;

public class Grouping {
    String baby_oid;
    Chart chart;
    Summary summary;

    public String getBaby_oid() {
        return baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public Chart getChart() {
        return chart;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public static class Chart {
        int start;
        int end;

        public Chart(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
    public static class Summary {
        int start;
        int end;

        public Summary(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
