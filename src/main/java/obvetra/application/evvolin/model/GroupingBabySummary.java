/*
 * Holds the data for comparing one baby with a group: a chart map and a Summary for each side,
 * plus a group title, gender, base day, duration and total activity count. The setters store the
 * given objects as they are, and the getters return the same references. A map changed after being
 * set is therefore seen by later readers.
 */
package obvetra.application.evvolin.model;

import java.util.HashMap;

import obvetra.application.evvolin.backend.model.Summary;

public class GroupingBabySummary {
    /**
     * Both charts map an integer key to a float value. Nothing here checks that the two maps share
     * keys.
     */
    HashMap<Integer, Float> mGroupingChart;
    HashMap<Integer, Float> mBabyChart;

    Summary mGroupingSummary;
    Summary mBabySummary;
    /**
     * The fields are package-private, so classes in this package can read or write them without
     * going through the accessors.
     */
    long evvoLinTotalActivities;
    String groupTitle;
    String gender;

    int summaryBaseDay;
    int summaryDuration;

    public HashMap<Integer, Float> getGroupingChart() {
        return mGroupingChart;
    }

    public void setGroupingChart(HashMap<Integer, Float> mGroupingChart) {
        this.mGroupingChart = mGroupingChart;
    }

    public HashMap<Integer, Float> getBabyChart() {
        return mBabyChart;
    }

    public void setBabyChart(HashMap<Integer, Float> mBabyChart) {
        this.mBabyChart = mBabyChart;
    }

    public Summary getGroupingSummary() {
        return mGroupingSummary;
    }

    public void setGroupingSummary(Summary mGroupingSummary) {
        this.mGroupingSummary = mGroupingSummary;
    }

    public Summary getBabySummary() {
        return mBabySummary;
    }

    public void setBabySummary(Summary mBabySummary) {
        this.mBabySummary = mBabySummary;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getSummaryBaseDay() {
        return summaryBaseDay;
    }

    public void setSummaryBaseDay(int summaryBaseDay) {
        this.summaryBaseDay = summaryBaseDay;
    }

    public int getSummaryDuration() {
        return summaryDuration;
    }

    public void setSummaryDuration(int summaryDuration) {
        this.summaryDuration = summaryDuration;
    }

    public long getEvvoLinTotalActivities() {
        return evvoLinTotalActivities;
    }

    public void setEvvoLinTotalActivities(long evvoLinTotalActivities) {
        this.evvoLinTotalActivities = evvoLinTotalActivities;
    }
}
