/*
 * Groups ActivityTimeData items under one timestamp and title, and builds the backing list on
 * first use.
 */
package obvetra.application.evvolin.ui.Chart;

import java.util.ArrayList;
import java.util.List;

public class ActivityTimeDataSet
{
    long    millis;
    String title;
    List<ActivityTimeData> list;

    public ActivityTimeDataSet(long millis, String title)
    {
        this.millis = millis;
        this.title = title;
    }

    public ActivityTimeDataSet(long millis, String title, List<ActivityTimeData> list)
    {
        this.millis = millis;
        this.title = title;
        this.list = list;
    }

    public long getMillis(){ return millis; }
    public void setMillis(long millis) { this.millis = millis; }

    public void addData(ActivityTimeData data)
    {
        // The two-argument constructor leaves list null, so getList returns null until the first
        // addData call.
        if(list == null) list = new ArrayList<>();
        list.add(data);
    }

    public List<ActivityTimeData> getList(){ return list; }
    public String getTitle(){ return this.title; }
}
