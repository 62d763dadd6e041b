package obvetra.application.evvolin.data.anniversary;

/**
 * One anniversary row: growth day, date text, date in millis and title.
 */
public class AnniversaryItem {
    public int days;
    public String date;
    public long millis;
    public String title;
}
