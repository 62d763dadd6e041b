/*
 * A chart entry that also carries an icon resource id and an originHeight. WeeklyBar uses
 * originHeight to skip icons that fall within the previous icon's span.
 */
package obvetra.application.evvolin.ui.Chart;

public class WeeklyChartPooEntry extends WeeklyChartEntry
{
    int originHeight;
    int     pooResId;

    public WeeklyChartPooEntry(WeeklyChartPooEntry aEntry)
    {
        this(aEntry.color, aEntry.type, aEntry.y, aEntry.height, aEntry.originHeight, aEntry.pooResId);
    }

    public WeeklyChartPooEntry(int color, byte type, int y, int height, int originHeight, int pooResId)
    {
        super(color, type, y, height);
        this.originHeight = originHeight;
        this.pooResId = pooResId;
    }
}
