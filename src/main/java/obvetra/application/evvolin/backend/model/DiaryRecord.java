/*
 * A diary entry for a baby: id, date string, sharing scope, text, images, share type, growth
 * measurements and birth base day. Scope and share type are plain strings, and their allowed
 * values are given as constants. DiaryRecordResult extends this class and reads the protected
 * fields directly. The eight-argument constructor leaves birth_base_day and from_legacy unset, and
 * setDateAsISO8601 turns a Date into the stored string through BackendUtil.
 */
package obvetra.application.evvolin.backend.model;

import java.util.Date;

import obvetra.application.evvolin.backend.api.BackendUtil;

public class DiaryRecord {
    /**
     * Values for shared_scope.
     */
    public static final String SHARED_SCOPE_FAMILY = "family";
    public static final String SHARED_SCOPE_PUBLIC = "public";
    /**
     * Values for share_type, named for text only, image only, or both.
     */
    public static final String SHARE_TYPE_TEXT = "T";
    public static final String SHARE_TYPE_IMAGE = "I";
    public static final String SHARE_TYPE_BOTH = "B";

    protected String _id;
    protected String baby_oid;
    protected String date;
    protected String shared_scope;
    protected String desc;
    protected Image[] images;
    protected String share_type;
    protected GrowthData growth;
    /**
     * Boxed, so it stays null until set; getBirth_base_day reports null as 0.
     */
    protected Integer birth_base_day;

    // legacy 여부, true = 옛날버전
    private Boolean from_legacy;

    @Override
    public String toString() {
        int image_count = images != null ? images.length : 0;

        // Prints the image count instead of the images, and leaves out growth and birth base day.
        return "_id: " + _id + ", date: " +date+ ", baby_oid: " +baby_oid + ", scope: " +shared_scope + ", shareType: "+share_type+ ", desc: " +desc + ", images: " + image_count + ", ...";
    }

    public DiaryRecord() {
    }

    public DiaryRecord(String _id, String baby_oid, String date, String shared_scope, String desc, Image[] images, String share_type, GrowthData growth) {
        this._id = _id;
        this.baby_oid = baby_oid;
        this.date = date;
        this.shared_scope = shared_scope;
        this.desc = desc;
        this.images = images;
        this.share_type = share_type;
        this.growth = growth;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateAsISO8601(Date date) {
        // Stores the ISO 8601 string from BackendUtil, so getDate later returns a string rather
        // than a Date.
        this.date = BackendUtil.getISO8601StringFromDate(date);
    }

    public String getShared_scope() {
        return shared_scope;
    }

    public void setShared_scope(String shared_scopre) {
        this.shared_scope = shared_scopre;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Image[] getImages() {
        return images;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public String getShare_type() {
        return share_type;
    }

    public void setShare_type(String share_type) {
        this.share_type = share_type;
    }

    public GrowthData getGrowth() {
        return growth;
    }

    public void setGrowth(GrowthData growth) {
        this.growth = growth;
    }

    public void setFrom_legacy(Boolean isLegacy) {
        this.from_legacy = isLegacy;
    }

    /**
     * Returns 0 when birth_base_day was never set, so callers can't tell an unset value from an
     * explicit zero.
     */
    public int getBirth_base_day() {
        if (birth_base_day == null) {
            return 0;
        }
        return birth_base_day;
    }

    public void setBirth_base_day(int birth_base_day) {
        this.birth_base_day = birth_base_day;
    }

}
