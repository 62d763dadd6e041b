package obvetra.application.evvolin.ui.Chart;

/**
 * One band of a WeeklyBar: a colour drawn from minute y of the day for height minutes. type is
 * the activity data type the band stands for.
 */
public class WeeklyChartEntry
{
    int     color;
    byte    type;
    int     y;
    int     height;

    public WeeklyChartEntry(int color, byte type, int y, int height)
    {
        this.color = color;
        this.type = type;
        this.y = y;
        this.height = height;
    }
}
