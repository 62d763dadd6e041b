/*
 * Holds a baby profile as received in results. Besides the profile fields it carries epoch-second
 * timestamps for birth and due date, the creator and creation time, and the relations between
 * users and the baby. toBabyProfile maps it to a BabyProfile, picking the relation type that
 * belongs to the current user from the User cache and copying images and growth data. The two
 * millis getters turn birth_dts and due_dts into midnight of the same calendar day in the device's
 * time zone. The growth setters create birth_body_info on demand, because the longer constructor
 * may store null there.
 */
package obvetra.application.evvolin.backend.model;

import java.util.Calendar;
import java.util.TimeZone;

import obvetra.application.evvolin.backend.api.User;

public class BabyProfileResult {
    private String _id;
    /**
     * Both constructors assign allowed, so this default is overwritten whenever a constructor
     * runs.
     */
    private boolean allowed = true;

    private String name;
    private String birthday;
    /**
     * These are seconds: the millis getters multiply by 1000 and read the UTC calendar date from
     * the result.
     */
    private double birth_dts;
    private String gender;
    private String due_date;
    private double due_dts;
    private boolean was_born;
    private String human_race;
    private String created_by;
    private double created_at;
    private String tz;
    private Image[] images;
    /**
     * Each entry pairs a user id with a relation type; toBabyProfile searches it for the current
     * user.
     */
    private Relation[] relations;
    private Boolean unlock_caregiver_status;
    private String unlock_caregiver_user;

    /**
     * Can be null after the longer constructor or copyObject has passed null in. The setters call
     * initGrowthDataIfNeeded first, and the getters return fallbacks.
     */
    private GrowthData birth_body_info;

    /**
     * Arrays are stored by reference, and an empty GrowthData is created so the growth setters
     * start from a non-null object.
     */
    public BabyProfileResult(String _id, boolean allowed, String name, String birthday, double birth_dts, String due_date, double due_dts, String human_race, String gender, boolean was_born, String created_by, double created_at, String tz, Image[] images, Relation[] relations, Boolean unlock_caregiver_status, String unlock_caregiver_user) {
        this._id = _id;
        this.allowed = allowed;
        this.name = name;
        this.birthday = birthday;
        this.birth_dts = birth_dts;
        this.due_date = due_date;
        this.due_dts = due_dts;
        this.human_race = human_race;
        this.gender = gender;
        this.was_born = was_born;
        this.created_by = created_by;
        this.created_at = created_at;
        this.tz = tz;
        this.images = images;
        this.relations = relations;
        this.unlock_caregiver_status = unlock_caregiver_status;
        this.unlock_caregiver_user = unlock_caregiver_user;

        this.birth_body_info = new GrowthData();
    }

    public BabyProfileResult(String _id, boolean allowed, String name, String birthday, double birth_dts, String due_date, double due_dts, String human_race, String gender, boolean was_born, String created_by, double created_at, String tz, Image[] images, Relation[] relations, Boolean unlock_caregiver_status, String unlock_caregiver_user, GrowthData birth_body_info) {
        this(_id, allowed, name, birthday, birth_dts, due_date, due_dts, human_race, gender, was_born, created_by, created_at, tz, images, relations, unlock_caregiver_status, unlock_caregiver_user);
        // Stores the argument as is, replacing the empty GrowthData from the shorter constructor.
        // A null argument therefore leaves birth_body_info null, and a non-null one is shared with
        // the caller.
        this.birth_body_info = birth_body_info;
    }

    /**
     * Lazily creates an empty GrowthData. Each growth setter calls this first, so no setter writes
     * through null.
     */
    private void initGrowthDataIfNeeded() {
        if(this.birth_body_info == null) {
            this.birth_body_info = new GrowthData();
        }
    }

    /**
     * Copies the arrays shallowly and the growth data through GrowthData.clone. Strings and
     * primitives pass unchanged into the longer constructor.
     */
    public BabyProfileResult copyObject() {
        Image[] imgs =  this.images != null ? this.images.clone() : null;
        Relation[] rels = this.relations != null ? this.relations.clone() : null ;
        GrowthData grd = this.birth_body_info != null ? this.birth_body_info.clone() : null;
        return new BabyProfileResult( this._id, this.allowed, this.name, this.birthday, this.birth_dts, this.due_date, this.due_dts, this.human_race, this.gender, this.was_born, this.created_by, this.created_at, this.tz, imgs, rels, this.unlock_caregiver_status, this.unlock_caregiver_user, grd);
    }

    @Override
    public String toString() {
        return "_id: " + _id + ", allowed: " + allowed + ", name: " + name + ", gender: " + gender + ", birthday: " + birthday + ", images: " + (images != null ? images.length : 0)+ ", ...";
    }

    public BabyProfile toBabyProfile() {

        // The relation comes from the cached current user; with no cached user, relation stays
        // null.
        UserProfile currentUser = User.getCurrentUserFromCache();

        String currentUserOid = null;

        if(currentUser != null) {
            currentUserOid = currentUser.get_id();
        }
        String relation = null;
        if(relations != null && relations.length > 0 && currentUserOid != null) {
            // The loop does not stop at a match, so if several relations name the current user,
            // the last one's type wins. No match leaves relation null.
            for (Relation r : relations) {
                if(currentUserOid.equals(r.getUser_oid())) {
                    relation = r.getType();
                }
            }
        }

        Image[] imgs =  this.images != null ? this.images.clone() : null;

        // BabyProfile's constructor copies this clone once more, and a null here gives the profile
        // an empty GrowthData.
        GrowthData grd = this.birth_body_info != null ? this.birth_body_info.clone() : null;

        return new BabyProfile(
                _id,
                allowed,
                this.name,
                this.birthday,
                this.due_date,
                this.gender,
                this.was_born,
                this.tz,
                imgs,
                relation,
                this.human_race,
                this.unlock_caregiver_status,
                this.unlock_caregiver_user,
                grd);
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

    public double getBirth_dts() {
        return birth_dts;
    }

    /**
     * Reads the calendar date of birth_dts in UTC and returns local midnight of that same date, so
     * the day does not shift with the device zone. For example, a birth_dts at 23:30 UTC is 08:30
     * the next day in UTC+9, yet the result is local midnight of the UTC day.
     */
    public long getBirthMillisInCurrentTimezone() {

        // UTC to Local Timezone Conversion using dts.
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The cast applies before the multiplication, so fractional seconds are dropped first:
        // 12.7 becomes 12 and then 12000 ms. Only the date is used afterwards.
        calUTC.setTimeInMillis((long) this.getBirth_dts() * 1000);

        // 1. 로컬 타임존의 Calendar 생성
        Calendar cal = Calendar.getInstance();

        // 2. 생일의 연,월,일은 UTC 타임존에서 가져와야 함.
        //    로컬 타임존의 Calendar에서 연,월,일 설정.
        cal.set(Calendar.YEAR, calUTC.get(Calendar.YEAR));
        // Calendar months are zero-based in both calendars, so the value copies across unchanged.
        cal.set(Calendar.MONTH, calUTC.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, calUTC.get(Calendar.DAY_OF_MONTH));

        // 3. 생일의 시/분/초/밀리초는 처리하지 않기로 함.
        // - 항상 00:00:00.000만 사용 함.
        //   yyyy-MM-dd 00:00:00.000
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        // The result depends on the device's default time zone at call time, so the same birth_dts
        // gives different millis on devices in different zones.
        return cal.getTimeInMillis();
    }

    public void setBirth_dts(double birth_dts) {
        this.birth_dts = birth_dts;
    }

    public String getDue_date() {
        return due_date;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public double getDue_dts() {
        return due_dts;
    }

    /**
     * Applies the same steps as getBirthMillisInCurrentTimezone to due_dts: UTC calendar date,
     * then local midnight of that date.
     */
    public long getDueDateMillisInCurrentTimezone() {
        // UTC to Local Timezone Conversion using dts.
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Uses the same truncating cast as for birth_dts: whole seconds are taken before scaling
        // to milliseconds.
        calUTC.setTimeInMillis((long) this.getDue_dts() * 1000);

        // 1. 로컬 타임존의 Calendar 생성
        Calendar cal = Calendar.getInstance();

        // 2. 예정일의 연,월,일은 UTC 타임존에서 가져와야 함.
        //    로컬 타임존의 Calendar에서 연,월,일 설정.
        cal.set(Calendar.YEAR, calUTC.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, calUTC.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, calUTC.get(Calendar.DAY_OF_MONTH));

        // 3. 예정일의 시/분/초/밀리초는 처리하지 않기로 함.
        // - 항상 00:00:00.000만 사용 함.
        //   yyyy-MM-dd 00:00:00.000
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }

    public void setDue_dts(double due_dts) {
        this.due_dts = due_dts;
    }

    public String getHuman_race() {
        return human_race;
    }

    public void setHuman_race(String human_race) {
        this.human_race = human_race;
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

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public double getCreated_at() {
        return created_at;
    }

    public void setCreated_at(double created_at) {
        this.created_at = created_at;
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

    public Relation[] getRelations() {
        return relations;
    }

    public void setRelations(Relation[] relations) {
        this.relations = relations;
    }

    public Boolean getUnlock_caregiver_status() {
        return unlock_caregiver_status;
    }

    public String getUnlock_caregiver_user() {
        return unlock_caregiver_user;
    }


    public void setGrowthDataHeight(GrowthData.ValueWithUnit height) {
        // Ensures birth_body_info exists before writing, since it may be null here.
        initGrowthDataIfNeeded();
        this.birth_body_info.setHeight(height);
    }

    public void setGrowthDataHeight(float value, String unit) {
        initGrowthDataIfNeeded();
        this.birth_body_info.setHeight(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setGrowthDataWeight(GrowthData.ValueWithUnit weight) {
        initGrowthDataIfNeeded();
        this.birth_body_info.setWeight(weight);
    }

    public void setGrowthDataWeight(float value, String unit) {
        initGrowthDataIfNeeded();
        this.birth_body_info.setWeight(new GrowthData.ValueWithUnit(value, unit));
    }

    public void setGrowthDataHead(GrowthData.ValueWithUnit head) {
        initGrowthDataIfNeeded();
        this.birth_body_info.setHead(head);
    }

    public void setGrowthDataHead(float value, String unit) {
        initGrowthDataIfNeeded();
        this.birth_body_info.setHead(new GrowthData.ValueWithUnit(value, unit));
    }

    /**
     * Returns -1.0f to signal missing growth data, which can occur here because birth_body_info
     * may be null.
     */
    public float getGrowthDataHeight() {
        return birth_body_info == null ? -1.0f : birth_body_info.getHeightValue();
    }

    /**
     * Returns a null unit when birth_body_info is missing, matching the -1.0f value marker.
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
