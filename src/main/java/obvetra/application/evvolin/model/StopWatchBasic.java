/*
 * Keeps one stopwatch for one activity type and one baby, and stores its state as JSON in the
 * private "evvolin_pref_local" SharedPreferences file under a key built from the type and the baby
 * ID. Callers construct it, set the status listener, then call loadStatus. The start, pause,
 * resume, finish, finishByReplacement and reset methods change the status and then save and notify
 * the listener, except that finishing from idle does neither. Elapsed time is spentTime for closed
 * segments plus the live span since lastResumeTime while started. When no JSON entry exists, older
 * per-type keys are moved into the JSON form and then removed.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BabyListManager;

/**
 * 모유 + 분유 + 낮잠 및 밤잠에 사용된 스탑워치 관리 클래스
 *
 */
public class StopWatchBasic extends StopWatchData {
    private static final String TAG = "StopWatchBasic";

    /**
     * These type strings go into the preference key, and getSpentTimeString uses them to pick a
     * display limit.
     */
    public static final String BASIC_TYPE_MOTHER_MILK_BOTTLE = "mother_milk_bottle";
    public static final String BASIC_TYPE_DRY_MILK = "dry_milk";
    public static final String BASIC_TYPE_SLEEP = "sleep";

    /**
     * Status is saved as this int in the JSON, so renumbering these would change the meaning of
     * already stored data.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_STOP = 3;
    public static final int STATUS_END = 4;

    public Context ctx;
    public StatusChangeListener statusChangeListener;
    /**
     * getPrefKeyString combines this prefix with the type and the baby ID.
     */
    private static final String PREF_KEY_PREFIX_BASIC_STOP_WATCH_DATA = "basic_stop_watch_data_";

    public interface StatusChangeListener {
        void statusChanged(StopWatchBasic stopWatch);
    }

    /**
     * Nothing is loaded here; loadStatus must be called afterwards. Sleep stopwatches start with
     * subType "day", and init leaves that value alone.
     */
    public StopWatchBasic(Context ctx, String type, String babyId) {
        this.ctx = ctx;
        this.babyId = babyId;
        this.type = type;

        if (BASIC_TYPE_SLEEP.equals(this.type)) {
            this.subType = "day";
        }

        init();
    }

    /**
     * Puts the timing fields and identifiers back to idle. It does not touch type, babyId or
     * subType, so a reset keeps the chosen sleep subtype.
     */
    private void init() {
        this.status = STATUS_IDLE;
        this.prevStatus = STATUS_IDLE;

        this.startTime = 0;
        this.lastResumeTime = 0;
        this.spentTime = 0;
        this.endTime = 0;
        this.keyIdOfDB = -1;  // Invalid value
        this.activityId = null;
        this.tempId = null;
        this.subData = null;

        this.finishByReplacement = false;
    }

    public void setStatusChangeListener(StatusChangeListener statusChangeListener) {
        this.statusChangeListener = statusChangeListener;
    }

    /**
     * The value is saved at once, like setSubType, so it survives a restart even without a status
     * change.
     */
    public void setSubData(String subData) {
        this.subData = subData;
        saveStatus();
    }

    public String getSubData() {
        return subData;
    }

    /**
     * For example, type "sleep" and baby "b1" give "basic_stop_watch_data_sleep_b1".
     */
    private String getPrefKeyString(String type, String babyId) {
        return PREF_KEY_PREFIX_BASIC_STOP_WATCH_DATA + type + "_" + babyId;
    }

    /**
     *  Preference에 저장되어 있는 값으로부터 멤버변수의 값들을 실제로 초기화한다.
     */
    public void loadStatus() {
        // Without a baby ID there is no per-baby key, so state falls back to idle and the listener
        // is not called.
        if (TextUtils.isEmpty(babyId)) {
            Log.w(TAG, "loadStatus() : Empty baby Id!");
            init();
            return;
        }

        String key = getPrefKeyString(type, babyId);

        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", ctx.MODE_PRIVATE);
        String json = pref.getString(key, null);
        Gson gson = new Gson();
        // Gson returns null for a null string, so a missing entry sends updateFromStopWatchData
        // down the legacy or init path.
        StopWatchData stopWatchData = gson.fromJson(json, StopWatchData.class);
        updateFromStopWatchData(stopWatchData);

        Log.v(TAG, "StopWatchBasic loadStatus() type=" + type + ", status=" + status + ", subType=" + subType);
        // END only lasts between a finish call and the caller's next step. Finding it stored means
        // that step never finished, so the stopwatch restarts from idle.
        if (status == STATUS_END) {
            Log.w(TAG, "It seems that unexpected error occurred while finishing StopWatch. Do initialization!");
            init();
        }

        // The listener is called without a null check, so it must be set before loading.
        statusChangeListener.statusChanged(this);
    }


    /**
     * Legacy keys depend only on the type, not the baby. When keys are missing, the defaults give
     * an idle state.
     */
    public void loadLegacyStatus() {
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", ctx.MODE_PRIVATE);
        status = pref.getInt("status_for_" + type + "_stop_watch", STATUS_IDLE);
        startTime = pref.getLong("startTime_for_" + type + "_stop_watch", 0);
        lastResumeTime = pref.getLong("lastResumeTime_for_" + type + "_stop_watch", 0);
        spentTime = pref.getLong("spentTime_for_" + type + "_stop_watch", 0);
        endTime = pref.getLong("endTime_for_" + type + "_stop_watch", 0);
        keyIdOfDB = pref.getLong("keyIdOfDB_for_" + type + "_stop_watch", -1); // 유효한 Key값은 0 이상이다.
        activityId = pref.getString("activityId_for_" + type + "_stop_watch", null);
        subType = pref.getString("subType_for_" + type + "_stop_watch", "");
        subData = pref.getString("subData_for_" + type + "_stop_watch", "");

        Log.d(TAG, "StopWatchBasic loadLegacyStatus() type=" + type
                + ", status=" + status + ", subType=" + subType
                + ", activityId=" + activityId + ", keyIdOfDB=" + keyIdOfDB);

        if (status == STATUS_END) {
            Log.w(TAG, "It seems that unexpected error occurred while finishing StopWatch. Do initialization!");
            init();
        }

        // The values are written under the per-baby JSON key before clearLegacyStatus deletes the
        // old keys, so the data exists somewhere at every step.
        saveStatus();
    }


    private void updateFromStopWatchData(StopWatchData stopWatchData) {
        if (stopWatchData == null) {
            Log.w(TAG, "updateFromStopWatchData(): stopWatchData is null");

            SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", ctx.MODE_PRIVATE);
            // The legacy status key alone decides whether a migration happens.
            if (pref.contains("status_for_" + type + "_stop_watch")) {
                // Support legacy Preference
                loadLegacyStatus();
                clearLegacyStatus();
            } else {
                init();
            }
            return;
        }

        Log.d(TAG, "updateFromStopWatchData(): status = " + stopWatchData.status);
        // The stored babyId replaces the one given to the constructor.
        babyId = stopWatchData.babyId;
        status = stopWatchData.status;
        startTime = stopWatchData.startTime;
        lastResumeTime = stopWatchData.lastResumeTime;
        spentTime = stopWatchData.spentTime;
        endTime = stopWatchData.endTime;
        keyIdOfDB = stopWatchData.keyIdOfDB;
        activityId = stopWatchData.activityId;
        tempId = stopWatchData.tempId;
        subType = stopWatchData.subType;
        subData = stopWatchData.subData;
    }

    /**
     *  멤버변수의 값들을 Preference에 저장한다.
     */
    public void saveStatus() {
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        // Passing StopWatchData.class makes Gson write only that class's fields, not the context
        // or the listener. Transient prevStatus and finishByReplacement are skipped. apply writes
        // asynchronously.
        String json = gson.toJson(this, StopWatchData.class);
        editor.putString(getPrefKeyString(type, babyId), json).apply();

        Log.d(TAG, "saveStatus finished. type=" + type + ", status=" + status);
    }

    public void removeStatusAll() {
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // 모든 Baby의 Key=Value 값을 제거한다.
        BabyListManager blm = BabyListManager.getInstance();
        // Only this stopwatch's type is removed for each listed baby. The in-memory fields stay as
        // they are.
        for (BabyListItem item : blm.getBabyListItems()) {
            if (item == null || item.getBabyId() == null)
                continue;
            String key = getPrefKeyString(type, item.getBabyId());
            editor.remove(key);
        }
        editor.apply();
    }

    private void clearLegacyStatus() {
        // Clear if legacy values exist
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("status_for_" + type + "_stop_watch");
        editor.remove("startTime_for_" + type + "_stop_watch");
        editor.remove("lastResumeTime_for_" + type + "_stop_watch");
        editor.remove("spentTime_for_" + type + "_stop_watch");
        editor.remove("endTime_for_" + type + "_stop_watch");
        editor.remove("keyIdOfDB_for_" + type + "_stop_watch");
        editor.remove("activityId_for_" + type + "_stop_watch");
        editor.remove("subType_for_" + type + "_stop_watch");
        editor.remove("subData_for_" + type + "_stop_watch");
        // commit writes synchronously, so the legacy keys are gone before loading continues.
        editor.commit();
    }

    public void setSubType(String subType) {
        this.subType = subType;
        saveStatus();
    }

    public void start(String tempId) {
        start(tempId, System.currentTimeMillis());
    }

    /**
     * Both startTime and lastResumeTime take the given time, and spentTime restarts at zero. For
     * example, start(t, 5000) then pause at 8000 gives spentTime 3000.
     */
    public void start(String tempId, long startTime) {
        prevStatus = status;
        status = STATUS_START;
        this.startTime = startTime;
        this.lastResumeTime = this.startTime;
        this.spentTime = 0;
        this.endTime = 0;
        this.tempId = tempId;
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Only lastResumeTime moves. The spentTime gathered by earlier pauses is kept and added to
     * later.
     */
    public void resume() {
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_START;
        this.lastResumeTime = currentTime;
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void pause() {
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_PAUSE;
        this.endTime = currentTime;
        // For example, lastResumeTime 1000, pause at 4000 and spentTime 2000 give spentTime 5000.
        this.spentTime += (this.endTime - this.lastResumeTime); // 실제 소비된 시간을 계산한다.
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void finish() {
        // The flag is transient, so only the listener called below can tell a plain finish from a
        // replacement.
        finishByReplacement = false;

        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_END;
        // From idle there is nothing to measure. Status becomes END, but nothing is saved and no
        // one is notified.
        if (prevStatus == STATUS_IDLE)
            return;
        this.endTime = currentTime;
        // When paused, the last segment was already added by pause, so the live span is only added
        // when started.
        if (prevStatus == STATUS_START)
            this.spentTime += (this.endTime - this.lastResumeTime);
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Same steps as finish, except the flag is set to true.
     */
    public void finishByReplacement() {
        finishByReplacement = true;

        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_END;
        if (prevStatus == STATUS_IDLE)
            return;
        this.endTime = currentTime;
        if (prevStatus == STATUS_START)
            this.spentTime += (this.endTime - this.lastResumeTime);
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void reset() {
        init();
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public boolean isPlaying() {
        // True while running or paused; false for idle, stop and end.
        return (status == STATUS_START || status == STATUS_PAUSE);
    }

    /**
     * 스탑워치가 작동한 시간을 구한다.
     */
    public long getSpentTime(long currentTime) {
        // For example, spentTime 3000, lastResumeTime 10000 and currentTime 12000 while started
        // give 5000. While paused, the result stays 3000.
        long totalSpentTime = spentTime;
        if (status == STATUS_START) {
            totalSpentTime += (currentTime - lastResumeTime); // 실제 소비된 시간을 계산한다.
        }
        return totalSpentTime;
    }

    public String getSpentTimeMsgString() {
        if (status == STATUS_START) {
            return ctx.getString(R.string.waiting_for_stop);
        } else {
            return ctx.getString(R.string.waiting_for_resume);
        }
    }

    public String getSpentTimeString(long currentTime) {
        long totalSpentTime = getSpentTime(currentTime);
        // Types other than the three constants keep this 24-hour limit.
        long totalSpentTimeLimit = 24 * 3600 * 1000L;

        if (BASIC_TYPE_DRY_MILK.equals(type) || BASIC_TYPE_MOTHER_MILK_BOTTLE.equals(type)) {
            totalSpentTimeLimit = 2 * 3600 * 1000L; // 2시간
        } else if (BASIC_TYPE_SLEEP.equals(type)) {
            totalSpentTimeLimit = 16 * 3600 * 1000L; // 16시간
        }

        // Past the limit, the expired text is shown instead of a time.
        if (totalSpentTime > totalSpentTimeLimit) {
            return ctx.getString(R.string.time_expired);
        }

        if (totalSpentTime < 0) {
            Log.e(TAG, "totalSpentTime < 0");
            totalSpentTime = 0;
        }

        // Hours, then minutes, then seconds are taken off in turn. 3725000 ms gives 1:02:05 in the
        // hour format, and 125000 ms gives zero hours, so the minute and second format shows 2 and
        // 5.
        long hours = TimeUnit.MILLISECONDS.toHours(totalSpentTime);
        totalSpentTime -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(totalSpentTime);
        totalSpentTime -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(totalSpentTime);
        if (hours > 0) {
            return ctx.getString(R.string.format_time_digital_clock,
                    hours, minutes, seconds);
        }
        return ctx.getString(R.string.format_time_digital_clock_hour_min,
                minutes, seconds);
    }
}
