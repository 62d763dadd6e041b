/*
 * Holds one activity entry for a baby: a type string from the TYPE_ constants, the owning baby id,
 * start and end times that toString treats as epoch seconds, tags, text, images and an option
 * payload typed only as Object. getOption turns an option that arrived as a Map into the option
 * class matching type: it writes the Map out as JSON text and parses that text with Gson. Any
 * other option value is returned as stored. ActivityRecordResult extends this class and reads its
 * protected fields directly to build copies.
 */
package obvetra.application.evvolin.backend.model;

import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

import obvetra.application.evvolin.EvvoLinUtils;

public class ActivityRecord {

    // Activity Records
    public final static String TYPE_FEEDING_GROUP   = "feeding";
    public final static String TYPE_BREASTFEEDING   = "breast_feeding";
    public final static String TYPE_PUMPED_MILK     = "pumped_milk";
    public final static String TYPE_DRIED_MILK      = "dried_milk";
    public final static String TYPE_WEANING			= "weaning";

    public final static String TYPE_DIAPER          = "diaper";
    public final static String TYPE_SLEEP           = "sleep";
    public final static String TYPE_BATH            = "bath";
    public final static String TYPE_HOSPITAL        = "hospital";
    public final static String TYPE_TEMPERATURE     = "temperature";
    public final static String TYPE_MEDICINE        = "medicine";
    public final static String TYPE_PUMPING         = "pumping";
    public final static String TYPE_SNACK           = "snack";
    public final static String TYPE_PLAY            = "play";
    public final static String TYPE_ETC             = "etc";
    public final static String TYPE_TOTAL_FEEDING   = "total_feeding_stat";

    @Override
    public String toString() {
        // started_at is multiplied by 1000 before the cast, so seconds become whole milliseconds
        // with any smaller fraction dropped, e.g. 12.3456 s gives 12345 ms.
        return "_id: " + _id + ", type: " + type + ", baby_oid: " + baby_oid + ", started_at: " + EvvoLinUtils.getSimpleDateAndTimeString((long)(started_at * 1000), false) + ", desc: " + desc + ", ...";
    }

    // Feeding Amount Units
    public final static String UNIT_GRAM = "g";
    public final static String UNIT_OZ = "oz";
    public final static String UNIT_ML = "ml";
    public final static String UNIT_FLOZ = "fl_oz";

    protected String _id;
    protected String type;
    protected String temp_id;
    protected double updated_at;        // timestamp
    protected String baby_oid;
    /**
     * toString reads this as seconds and scales it by 1000 into milliseconds before formatting.
     */
    protected double started_at;
    protected double ended_at;

    /**
     * The constructor and setters store arrays by reference, so later changes to the caller's
     * array show here. ActivityRecordResult.toActivityRecord hands out cloned arrays instead.
     */
    protected String[] tags;

    protected String desc;

    /**
     * May hold a Map, which getOption converts on every read, or an already typed option object,
     * which getOption returns unchanged.
     */
    protected Object option;

    protected Image[] images;

    /**
     * Boxed, so it stays null until setFrom_legacy is called; the class only ever writes it.
     */
    private Boolean from_legacy;

    public ActivityRecord() {

    }

    public ActivityRecord(String _id, String type, String temp_id, double updated_at, String baby_oid, double started_at, double ended_at, String[] tags, String desc, Object option, Image[] images) {
        this._id = _id;
        this.type = type;
        this.temp_id = temp_id;
        this.updated_at = updated_at;
        this.baby_oid = baby_oid;
        this.started_at = started_at;
        this.ended_at = ended_at;
        this.tags = tags;
        this.desc = desc;
        this.option = option;
        this.images = images;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTemp_id() {
        return temp_id;
    }

    public void setTemp_id(String temp_id) {
        this.temp_id = temp_id;
    }

    public double getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(double updated_at) {
        this.updated_at = updated_at;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public double getStarted_at() {
        return started_at;
    }

    public void setStarted_at(double started_at) {
        this.started_at = started_at;
    }

    public double getEnded_at() {
        return ended_at;
    }

    public void setEnded_at(double ended_at) {
        this.ended_at = ended_at;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Object getOption() {
        // A Map means the option has not yet been bound to a typed option class.
        if (this.option instanceof Map) {
            Log.w(this.getClass().getName(), "option is instanceof Map");
            // Wrapping the Map in a JSONObject gives JSON text that Gson can then parse into the
            // option class chosen below.
            JSONObject json = new JSONObject((Map)option);

            Gson gson = new Gson();
            // This local shadows the field, and the converted object is never written back. Each
            // call therefore repeats the conversion and returns a new instance, and it stays null
            // when type matches no case.
            Object option = null;

            // A null type makes this String switch throw NullPointerException.
            switch (this.type) {
                case TYPE_BREASTFEEDING:
                    option = gson.fromJson(json.toString(), OptionBreastFeeding.class);
                    break;
                case TYPE_PUMPED_MILK:
                    option = gson.fromJson(json.toString(), OptionPumpedMilk.class);
                    break;
                case TYPE_DRIED_MILK:
                    option = gson.fromJson(json.toString(), OptionDriedMilk.class);
                    break;
                case "weaning":
                    option = gson.fromJson(json.toString(), OptionWeaning.class);
                    break;
                case "diaper":
                    option = gson.fromJson(json.toString(), OptionDiaper.class);
                    break;
                case "sleep":
                    option = gson.fromJson(json.toString(), OptionSleep.class);
                    break;
                case "bath":
                    option = gson.fromJson(json.toString(), OptionBath.class);
                    break;
                case TYPE_HOSPITAL:
                    // Only the hospital case catches parse failures: the error is logged and null
                    // is returned. A failing parse in any other case throws to the caller.
                    try {
                        option = gson.fromJson(json.toString(), OptionHospital.class);
                    } catch (Exception e) {
                        Log.e("ActivityRecord", Log.getStackTraceString(e));
                    }
                    break;
                case "temperature":
                    option = gson.fromJson(json.toString(), OptionTemperature.class);
                    break;
                case "medicine":
                    option = gson.fromJson(json.toString(), OptionMedicine.class);
                    break;
                case "pumping":
                    option = gson.fromJson(json.toString(), OptionPumping.class);
                    break;
                case "snack":
                    option = gson.fromJson(json.toString(), OptionSnack.class);
                    break;
                case "play":
                    option = gson.fromJson(json.toString(), OptionPlay.class);
                    break;
                case "etc":
                    option = gson.fromJson(json.toString(), OptionEtc.class);
                    break;
            }

            return option;
        } else {
            // Non-Map values, including null, are returned exactly as stored.
            Log.e(this.getClass().getName(), "CHECK!!!: option is Not instanceof Map");
            return this.option;
        }
    }

    public void setOption(Object option) {
        // A typed object set here skips the conversion in getOption; a Map set here is converted
        // lazily on each read.
        this.option = option;
    }

    public Image[] getImages() {
        return images;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public void setFrom_legacy(Boolean from_legacy) {
        this.from_legacy = from_legacy;
    }
}
