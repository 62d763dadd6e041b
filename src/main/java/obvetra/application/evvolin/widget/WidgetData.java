/*
 * Keeps one process-wide snapshot of what the home-screen widget shows for a baby (last feed,
 * waste and sleep events, today's bottle totals and a per-baby notification id) and persists it as
 * Gson JSON in the "evvolin_pref" SharedPreferences under a key built from the baby id. Callers
 * get the singleton, call loadFromStore for a baby, change fields through the setters, then call
 * putToStore. loadFromStore either copies the stored JSON into the singleton or resets it and
 * draws a new notification id from a counter in the same preferences. Because one instance serves
 * every baby, loading another baby overwrites all fields in place.
 */
package obvetra.application.evvolin.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.db.LastEventInfo;

public class WidgetData {
    public static final String TAG = "WidgetData";
    /**
     * Static and transient fields are left out by Gson, so only the per-baby fields below reach
     * the stored JSON.
     */
    private static transient WidgetData sInstance;
    private static final String PREF_KEY_INCREMENT_ID_FOR_WIDGET = "pref_key_increment_id_for_widget";
    /**
     * Assigned in the constructor, which getInstance runs once; incrementAndGetId and the store
     * methods depend on it, so getInstance must come first.
     */
    private static transient SharedPreferences mPref;

    /**
     * Set true only by loadFromStore with a non-empty id; putToStore does nothing until then.
     */
    private transient boolean loaded = false;

    private String babyId;
    private long lastFeedFullMillis;
    private LastEventInfo lastFeedTime, lastWasteTime, lastSleepTime;
    private float totalAmountOfTodayNursingBottle;
    private String totalAmountUnitOfTodayNursingBottle;
    private long updatedMillisOfTodayNursingBottle;
    /**
     * Per-kind amounts for today; getTotalAmountBottleOfToday leaves out the "breast_feeding" key
     * and may convert the "weaning" key.
     */
    private HashMap<String, Float> mNursingMap;

    private String todayKey;

    private int notificationId;

    private WidgetData(Context context) {
        mPref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads cannot both create the instance; after the first call the
     * context argument is ignored.
     */
    public synchronized static WidgetData getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WidgetData(context);
        }
        return sInstance;
    }

    /**
     * A single dummy event with -1 values is shared by all three last-event fields, so changing it
     * through one getter changes all three until a setter replaces one. notificationId stays 0
     * until the caller assigns one.
     */
    private void init() {
        LastEventInfo dummyEvent = new LastEventInfo();
        dummyEvent.millis = -1;
        dummyEvent.endMillis = -1;
        dummyEvent.type = "";
        dummyEvent.spentTime = -1;
        dummyEvent.amount = -1;
        dummyEvent.position = "";

        babyId = null;
        lastFeedFullMillis = 0;
        lastFeedTime = dummyEvent;
        lastWasteTime = dummyEvent;
        lastSleepTime = dummyEvent;
        totalAmountOfTodayNursingBottle = 0;
        totalAmountUnitOfTodayNursingBottle = "ml";
        updatedMillisOfTodayNursingBottle = 0;
        todayKey = "";

        notificationId = 0;

        mNursingMap = new HashMap<>();
    }

    /**
     * Copies a Gson-decoded object into the singleton; the LastEventInfo references are shared
     * with the decoded object, while the map is rebuilt.
     */
    private void fromWidgetData(WidgetData data) {
        this.babyId = data.babyId;
        this.lastFeedFullMillis = data.lastFeedFullMillis;
        this.lastFeedTime = data.lastFeedTime;
        this.lastWasteTime = data.lastWasteTime;
        this.lastSleepTime = data.lastSleepTime;
        this.totalAmountOfTodayNursingBottle = data.totalAmountOfTodayNursingBottle;
        this.totalAmountUnitOfTodayNursingBottle = data.totalAmountUnitOfTodayNursingBottle;
        this.updatedMillisOfTodayNursingBottle = data.updatedMillisOfTodayNursingBottle;
        this.todayKey = data.todayKey;

        this.notificationId = data.notificationId;

        // A missing map in the stored JSON becomes an empty map, so the size checks elsewhere
        // never meet null after a load.
        if (data.mNursingMap != null) {
            // Deep copy through JSON so the map values are real Floats
            String json = new Gson().toJson(data.mNursingMap);
            mNursingMap = new Gson().fromJson(json,
                    new TypeToken<HashMap<String, Float>>() {
                    }.getType());
        } else {
            this.mNursingMap = new HashMap<>();
        }
    }

    /**
     * String.valueOf turns a null id into the text "null"; for id "abc" the key is
     * "pref_key_widget_data_for_baby_abc".
     */
    private static String getPrefKeyWidgetDataForBaby(String babyId) {
        return "pref_key_widget_data_for_baby_" + String.valueOf(babyId);
    }

    /**
     * Read, add one, write back: with nothing stored the first id is 1, and a stored 4 returns 5.
     * apply() updates the in-memory preferences at once, so the next call already sees the new
     * value.
     */
    private static int incrementAndGetId() {
        int currentId = mPref.getInt(PREF_KEY_INCREMENT_ID_FOR_WIDGET, 0);
        currentId++;
        mPref.edit().putInt(PREF_KEY_INCREMENT_ID_FOR_WIDGET, currentId).apply();
        return currentId;
    }

    public WidgetData loadFromStore(String babyId) {
        // For an empty id the fields are reset under the marker id "ID_FOR_NO_BABY" and no
        // notification id is drawn; loaded is left as it was.
        if (TextUtils.isEmpty(babyId)) {
            Log.e(TAG, "loadFromStore() error: babyId is null! Return dummy object!");
            init();
            this.babyId = "ID_FOR_NO_BABY";
            return sInstance;
        }

        String currentStore = mPref.getString(getPrefKeyWidgetDataForBaby(babyId), null);
        // No record yet for this baby, so it starts from defaults with a fresh notification id;
        // the warning log carries a stack trace showing the caller.
        if (currentStore == null) {
            init();
            this.babyId = babyId;
            this.notificationId = incrementAndGetId();

            Log.w(TAG, Log.getStackTraceString(
                    new Exception("로그 babyId = " + String.valueOf(babyId))));
        } else {
            WidgetData obj = new Gson().fromJson(currentStore, WidgetData.class);
            // A stored record whose id differs from the requested one is thrown away and replaced
            // by defaults with a new notification id.
            if (obj != null && !babyId.equals(obj.babyId)) {
                Log.e(TAG, Log.getStackTraceString(
                        new Exception("Wrong baby Id for widget! expected: " + babyId +
                                ", error: " + obj.babyId)));

                init();
                this.babyId = babyId;
                this.notificationId = incrementAndGetId();
            } else {
                fromWidgetData(obj);
            }
        }

        loaded = true;
        return sInstance;
    }

    /**
     * Deletes only the stored entry; the fields in memory keep their values.
     */
    public void removeFromStore(String babyId) {
        if (TextUtils.isEmpty(babyId)) {
            Log.e(TAG, "removeFromStore() error: babyId is null! Skip!");
            return;
        }

        mPref.edit().remove(getPrefKeyWidgetDataForBaby(babyId)).apply();
    }

    /**
     * Writes the whole singleton under the key for its current babyId, so calling setBabyId first
     * moves the data to another baby's key.
     */
    public void putToStore() {
        if (TextUtils.isEmpty(babyId)) {
            Log.e(TAG, "putToStore() error: babyId is null!");
            return;
        }

        if (!loaded) {
            Log.e(TAG, "putToStore() error: First, load data by using loadFromStore()");
            return;
        }

        String json = new Gson().toJson(sInstance, WidgetData.class);
        mPref.edit().putString(getPrefKeyWidgetDataForBaby(babyId), json).apply();
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getBabyId() {
        return babyId;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public long getLastFeedFullMillis() {
        return lastFeedFullMillis;
    }

    public void setLastFeedFullMillis(long lastFeedFullMillis) {
        this.lastFeedFullMillis = lastFeedFullMillis;
    }

    public LastEventInfo getLastFeedTime() {
        return lastFeedTime;
    }

    public void setLastFeedTime(LastEventInfo lastFeedTime) {
        this.lastFeedTime = lastFeedTime;
    }

    public LastEventInfo getLastWasteTime() {
        return lastWasteTime;
    }

    public void setLastWasteTime(LastEventInfo lastWasteTime) {
        this.lastWasteTime = lastWasteTime;
    }

    public LastEventInfo getLastSleepTime() {
        return lastSleepTime;
    }

    public void setLastSleepTime(LastEventInfo lastSleepTime) {
        this.lastSleepTime = lastSleepTime;
    }

    public float getTotalAmountOfTodayNursingBottle() {
        return totalAmountOfTodayNursingBottle;
    }

    /**
     * With a non-empty map the text is built per kind from the map; otherwise it falls back to the
     * single total with its unit.
     */
    public String getTotalAmountStringSmall(Context context) {
        if (mNursingMap != null && mNursingMap.size() > 0) {
            return Util.getStringOfNursingHashSmall(context, mNursingMap);
        } else {
            return Util.getStringOfAmount(totalAmountOfTodayNursingBottle,
                    totalAmountUnitOfTodayNursingBottle);
        }
    }

    /**
     * Same choice as getTotalAmountStringSmall, but with the longer per-kind format from
     * Util.getStringOfNursingHash.
     */
    public String getTotalAmountString(Context context) {
        UnitUtils.getSystemVolumeUnit(context);
        if (mNursingMap != null && mNursingMap.size() > 0) {
            return Util.getStringOfNursingHash(context, mNursingMap);
        } else {
            return Util.getStringOfAmount(totalAmountOfTodayNursingBottle,
                    totalAmountUnitOfTodayNursingBottle);
        }
    }

    public void setTotalAmountOfTodayNursingBottle(float totalAmountOfTodayNursingBottle) {
        this.totalAmountOfTodayNursingBottle = totalAmountOfTodayNursingBottle;
    }

    public String getTotalAmountUnitOfTodayNursingBottle() {
        return totalAmountUnitOfTodayNursingBottle;
    }

    public void setTotalAmountUnitOfTodayNursingBottle(String totalAmountUnitOfTodayNursingBottle) {
        this.totalAmountUnitOfTodayNursingBottle = totalAmountUnitOfTodayNursingBottle;
    }

    public long getUpdatedMillisOfTodayNursingBottle() {
        return updatedMillisOfTodayNursingBottle;
    }

    public void setUpdatedMillisOfTodayNursingBottle(long updatedMillisOfTodayNursingBottle) {
        this.updatedMillisOfTodayNursingBottle = updatedMillisOfTodayNursingBottle;
    }

    /**
     * The map is copied through JSON, so later changes to the caller's map do not reach the stored
     * one. The total is then recomputed, overwriting any value set through
     * setTotalAmountOfTodayNursingBottle.
     */
    public void setTotalAmountOfTodayHashMap(Context context, HashMap<String, Float> hashMap) {
        if (hashMap != null && hashMap.size() > 0) {
            String json = new Gson().toJson(hashMap);
            this.mNursingMap = new Gson().fromJson(json,
                    new TypeToken<HashMap<String, Float>>() {
                    }.getType());
        } else {
            mNursingMap = new HashMap<>();
        }
        this.totalAmountOfTodayNursingBottle = getTotalAmountBottleOfToday(context);
    }

    /**
     * Example: {"breast_feeding": 3, "weaning": 50, any other key: 120}, with the standard weaning
     * unit in use, gives 50 + 120 = 170, since breast feeding is skipped.
     */
    public float getTotalAmountBottleOfToday(Context context) {
        float result = 0;
        if (mNursingMap == null || mNursingMap.size() <= 0) {
            return result;
        }

        // Sum everything except breast feeding; weaning is converted to the volume unit if needed
        for (String key : mNursingMap.keySet()) {
            Float val = mNursingMap.get(key);
            // Null values are skipped; weaning is converted from the system weaning unit to the
            // system volume unit only when the standard weaning unit is not in use.
            if (val != null && !"breast_feeding".equals(key)) {
                result += ("weaning".equals(key) &&
                        !SettingsUtil.getInstance().getStandardWeaningUnitUsed())
                        ? UnitUtils.convertWeaningUnitValue(context, val,
                        UnitUtils.getSystemWeaningUnit(context), UnitUtils.getSystemVolumeUnit(context))
                        : val;
            }
        }

        return result;
    }

    public String getTodayKey() {
        return todayKey;
    }

    public void setTodayKey(String todayKey) {
        this.todayKey = todayKey;
    }
}
