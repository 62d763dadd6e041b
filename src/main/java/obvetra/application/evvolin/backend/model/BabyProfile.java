/*
 * Holds a baby's profile as the app edits it: name, gender, birthday and due date as strings, time
 * zone, images, the current user's relation, caregiver unlock fields and birth body measurements.
 * Every constructor leaves birth_body_info non-null. The growth setters rely on that because they
 * write straight into it. The growth getters still fall back to -1.0f and null units when it is
 * missing. BabyProfileResult.toBabyProfile builds instances of this class.
 */
package obvetra.application.evvolin.backend.model;

public class BabyProfile {
    private String _id;
    /**
     * This default applies to the no-argument constructor; the other constructors take allowed as
     * a parameter.
     */
    private boolean allowed = true;

    private String name;
    private String gender;
    private String birthday;
    private String due_date;
    private boolean was_born;
    private String tz;
    private Image[] images;
    private String relation;
    private String human_race;
    private Boolean unlock_caregiver_status;
    private String unlock_caregiver_user;

    private GrowthData birth_body_info;

    /**
     * Creates an empty GrowthData so the growth setters have an object to write into.
     */
    public BabyProfile() {
        this.birth_body_info = new GrowthData();
    }

    /**
     * Arrays are stored by reference. birthday comes before due_date and gender in this parameter
     * list, an order that differs from the field list, so positional callers must follow this
     * signature.
     */
    public BabyProfile(String _id, boolean allowed, String name, String birthday, String due_date, String gender, boolean was_born, String tz, Image[] images, String relation, String human_race, Boolean unlock_caregiver_status, String unlock_caregiver_user) {
        this._id = _id;
        this.allowed = allowed;
        this.name = name;
        this.birthday = birthday;
        this.due_date = due_date;
        this.gender = gender;
        this.was_born = was_born;
        this.tz = tz;
        this.images = images;
        this.relation = relation;
        this.human_race = human_race;
        this.unlock_caregiver_status = unlock_caregiver_status;
        this.unlock_caregiver_user = unlock_caregiver_user;

        // Starts with empty measurements; the longer constructor replaces them when it is given
        // data.
        this.birth_body_info = new GrowthData();
    }

    @Override
    public String toString() {
        return "_id: " + _id + ", allowed: " + allowed + ", name: " + name + ", gender: " + gender + ", birthday: " + birthday + ", ...";
    }

    /**
     * Runs the shorter constructor first, which sets an empty GrowthData. That object is then
     * replaced by one built with the GrowthData copy constructor, so the profile does not keep the
     * caller's reference. A null argument leaves the empty one.
     */
    public BabyProfile(String _id, boolean allowed, String name, String birthday, String due_date, String gender, boolean was_born, String tz, Image[] images, String relation, String human_race, Boolean unlock_caregiver_status, String unlock_caregiver_user, GrowthData birth_body_info) {
        this(_id, allowed, name, birthday, due_date, gender, was_born, tz, images, relation, human_race, unlock_caregiver_status, unlock_caregiver_user);

        if (birth_body_info != null) {
            this.birth_body_info = new GrowthData(birth_body_info);
        } else {
            this.birth_body_info = new GrowthData();
        }
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getDue_date() {
        return due_date;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isWas_born() {
        return was_born;
    }

    public void setWas_born(boolean was_born) {
        this.was_born = was_born;
    }

    public String getTz() {
        return tz;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public Image[] getImages() {
        return images;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getHuman_race() {
        return human_race;
    }

    public void setHuman_race(String human_race) {
        this.human_race = human_race;
    }

    public Boolean getUnlock_caregiver_status() {
        return unlock_caregiver_status;
    }

    public String getUnlock_caregiver_user() {
        return unlock_caregiver_user;
    }

    public GrowthData getGrowthData() {
        return birth_body_info;
    }

    /**
     * Writes into the existing birth_body_info without a null check, relying on every constructor
     * having created it.
     */
    public void setGrowthDataHeight(GrowthData.ValueWithUnit height) {
        this.birth_body_info.setHeight(height);
    }

    /**
     * Wraps the value and unit pair in a new ValueWithUnit before storing it.
     */
    public void setGrowthDataHeight(float value, String unit) {
        this.birth_body_info.setHeight(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setGrowthDataWeight(GrowthData.ValueWithUnit weight) {
        this.birth_body_info.setWeight(weight);
    }

    public void setGrowthDataWeight(float value, String unit) {
        this.birth_body_info.setWeight(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setGrowthDataHead(GrowthData.ValueWithUnit head) {
        this.birth_body_info.setHead(head);
    }

    public void setGrowthDataHead(float value, String unit) {
        this.birth_body_info.setHead(new GrowthData.ValueWithUnit(value, unit));
    }

    /**
     * Returns -1.0f as a marker when there is no GrowthData; otherwise the value comes from
     * GrowthData.
     */
    public float getGrowthDataHeight() {
        return birth_body_info == null ? -1.0f : birth_body_info.getHeightValue();
    }

    /**
     * Returns a null unit under the same condition that makes the value getter return -1.0f.
     */
    public String getGrowthDataHeightUnit() {
        return birth_body_info == null ? null : birth_body_info.getHeightUnit();
    }

    public float getGrowthDataWeight() {
        return birth_body_info == null ? -1.0f : birth_body_info.getWeightValue();
    }

    public String getGrowthDataWeightUnit() {
        return birth_body_info == null ? null : birth_body_info.getWeightUnit();
    }

    public float getGrowthDataHead() {
        return birth_body_info == null ? -1.0f : birth_body_info.getHeadValue();
    }

    public String getGrowthDataHeadUnit() {
        return birth_body_info == null ? null : birth_body_info.getHeadUnit();
    }
}
