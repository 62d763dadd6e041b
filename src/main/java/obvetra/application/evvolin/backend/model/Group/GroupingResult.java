/*
 * Bundles a result as an array of day/weight Chart points, an Info with gender and title, and a
 * Summary imported from the model package, not the Group one. Chart and Info are inner, non-static
 * classes, so creating one with new requires an enclosing GroupingResult instance.
 */
package obvetra.application.evvolin.backend.model.Group;

import obvetra.application.evvolin.backend.model.Summary;

public class GroupingResult {
    Chart[] chart;
    Info info;
    Summary summary;

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public Chart[] getChart() {
        return chart;
    }

    public void setChart(Chart[] chart) {
        this.chart = chart;
    }

    public class Chart {
        public int day;
        public float weight;
    }

    public class Info {
        public String gender;
        public String title;
    }
}
