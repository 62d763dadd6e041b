/*
 * Read-only view of a public diary entry: ids, a name, gender, date, a days count, a description,
 * images and growth data. There are no setters; the protected fields are reachable from subclasses
 * and the package.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class PublicDiaryRecordResult {
    protected String _id;
    protected String baby_oid;
    protected String name;
    protected String gender;
    protected String baby_gid;
    protected String date;
    /**
     * Boxed, so getDays can return null when the count was never filled in.
     */
    protected Integer days;
    protected String desc;
    protected Image[] images;
    protected GrowthData growth;

    public PublicDiaryRecordResult() {
    }

    public String toString() {
        // Lists only some fields and always ends with ", ..."; a null field appears as the text
        // null.
        return "date: " + date + ", days: " + days + ", baby_oid: " + baby_oid + ", name: " + name + ", desc: " + desc + ", ...";
    }

    public String get_id() {
        return _id;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getBaby_gid() {
        return baby_gid;
    }

    public String getDate() {
        return date;
    }

    public Integer getDays() {
        return days;
    }

    public String getDesc() {
        return desc;
    }

    public Image[] getImages() {
        return images;
    }

    public GrowthData getGrowth() {
        return growth;
    }
}
