package obvetra.application.evvolin.backend.model;

/**
 * Body of a growth measurement: the baby, its age day, the ISO 8601 date of that day, the
 * device's country and language, and the measured values.
 */
@SuppressWarnings("unused")
public class CreateGrowthParams {
    private String baby_oid;
    private int days;
    private String date;
    private String locale;
    private String lang;
    private GrowthData growth;

    public CreateGrowthParams(String baby_oid, int days) {
        this.baby_oid = baby_oid;
        this.days = days;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setGrowth(GrowthData growth) {
        this.growth = growth;
    }
}
