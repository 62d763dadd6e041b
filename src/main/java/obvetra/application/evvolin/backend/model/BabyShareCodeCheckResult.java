/*
 * Read-only holder for a baby profile returned when a share code is checked. It carries the id,
 * name, relation, time zone, birth and due dates (each both as a string and as a numeric
 * timestamp), whether the baby was born, images and creator. The fields are filled from outside,
 * since the class has no constructor and only one setter.
 */
package obvetra.application.evvolin.backend.model;

public class BabyShareCodeCheckResult {
    private String _id;
    private String name;
    private String relation;
    private String tz;
    private String birthday;
    private double birth_dts;
    private String due_date;
    private long due_dts;
    private String human_race;
    private boolean was_born;
    private Image[] images;
    private String created_by;
    private double created_at;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getRelation() {
        return relation;
    }

    public String getTz() {
        return tz;
    }

    public String getBirthday() {
        return birthday;
    }

    public double getBirth_dts() {
        return birth_dts;
    }

    /**
     * birth_dts is the only field with a setter, so it is the only value a caller can overwrite
     * after the object is filled.
     */
    public void setBirth_dts(double birth_dts) {
        this.birth_dts = birth_dts;
    }

    public String getDue_date() {
        return due_date;
    }

    public long getDue_dts() {
        return due_dts;
    }

    public String getHuman_race() {
        return human_race;
    }

    public boolean isWas_born() {
        return was_born;
    }

    public String getCreated_by() {
        return created_by;
    }

    public double getCreated_at() {
        return created_at;
    }

    public Image[] getImages() {
        return images;
    }
}
