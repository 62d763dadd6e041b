/*
 * Holds one timed activity for a chart: a color, a type code, a title, and its start and end both
 * as raw epoch millis and as minutes since local midnight. The constructor converts once using a
 * default-zone Calendar and clamps activities that run past their start day to the end of that
 * day, so getStart, getEnd and getRange only read fields. Extra per-activity data is carried in
 * the generic extData, for example PooExtData.
 */
package obvetra.application.evvolin.ui.Chart;

import java.util.Calendar;

public class ActivityTimeData<T>
{
    int     color;
    String  title;
    byte    type;
    int     startMin;
    int     endMin;
    int     range;
    long    millis;
    long    endMillis;

    T extData;

    public ActivityTimeData(int color, byte type, String title, long startMillis, long endMillis)
    {
        this.color = color;
        this.type = type;
        this.title = title;

        Calendar    tmpStart = Calendar.getInstance(), tmpEnd = Calendar.getInstance();
        tmpStart.setTimeInMillis(startMillis);
        tmpEnd.setTimeInMillis(endMillis);
        // Minutes since midnight: a 22:30 start gives 22*60+30 = 1350.
        this.startMin = tmpStart.get(Calendar.HOUR_OF_DAY) * 60 + tmpStart.get(Calendar.MINUTE);
        // When the end's year or day of year is greater than the start's, endMin is capped at
        // 60*(23+1)-1 = 1439. So 22:30 to 01:00 the next day gives a range of 1439-1350 = 89 and
        // never a negative value.
        if(tmpEnd.get(Calendar.YEAR) > tmpStart.get(Calendar.YEAR)
                || tmpEnd.get(Calendar.DAY_OF_YEAR) > tmpStart.get(Calendar.DAY_OF_YEAR))
            this.endMin = 60 * (tmpStart.getActualMaximum(Calendar.HOUR_OF_DAY) + 1) - 1;  //23:59:00
        else
            this.endMin = tmpEnd.get(Calendar.HOUR_OF_DAY) * 60 + tmpEnd.get(Calendar.MINUTE);
        this.range = endMin - startMin;
        this.millis = startMillis;
        this.endMillis = endMillis;
    }

    public ActivityTimeData(int color, byte type, String title, long startMillis, long endMillis, T extData)
    {
        this(color, type, title, startMillis, endMillis);
        this.extData = extData;
    }

    public void setExtData(T extData){ this.extData = extData; }

    public int getStart(){ return this.startMin;}
    public int getEnd(){ return this.endMin; }
    public int getRange(){ return this.range; }
    public int getColor(){ return this.color; }
    public long getStartMillis(){ return this.millis; }
    public long getEndMillis(){ return this.endMillis; }
    public byte getType(){ return this.type; }
    public T getExtData(){ return this.extData; }

    /**
     * Extra data that holds a color string and an original range value. The no-argument
     * constructor leaves these as null and 0.
     */
    public static class PooExtData
    {
        String pooColor;
        int        originRange;

        public PooExtData(String pooColor, int originRange)
        {
            this.pooColor = pooColor;
            this.originRange = originRange;
        }

        public PooExtData()
        {}

        public String getPooColor(){ return this.pooColor; }
        public int getOriginRange(){ return this.originRange; }
    }
}
