/*
 * Tracks one baby's breast-pump session as a stopwatch with separate left and right running times,
 * moving through the STATUS_ constants as start, leftStop/rightStop, leftStart/rightStart, pause
 * and finish are called. Each transition stamps the current time and adds the time of the side
 * that was running into leftSpentTime or rightSpentTime. It then saves the whole state as JSON
 * under a per-baby SharedPreferences key and notifies the listener. loadStatus restores that JSON,
 * migrating the older per-field keys once when no JSON exists. setStatusChangeListener must be
 * called before loadStatus or any transition, since they call the listener without a null check.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BabyListManager;

public class StopWatchMotherMilk extends StopWatchData {

    /**
     * Used for every SharedPreferences access and for the string resources in getSpentTimeString.
     */
    public Context ctx;

    /**
     * START means both sides run together from startTime. LEFT_START and RIGHT_START mean one side
     * runs alone from its last resume time. The STOP and PAUSE states mean nothing is running.
     */
    public static final int STATUS_IDLE = 0;        // 유축 시작 전
    public static final int STATUS_START = 1;       // 좌/우 동시 시작
    public static final int STATUS_LEFT_STOP = 2;     // 좌유축 중단
    public static final int STATUS_RIGHT_STOP = 3;    // 우유축 중단
    public static final int STATUS_LEFT_START = 4;      // 좌유축 중
    public static final int STATUS_RIGHT_START = 5;     // 우유축 중
    public static final int STATUS_PAUSE = 6;       // 좌/우 동시 중단
    public static final int STATUS_END = 7;         // 유축 종료

    /**
     * Selectors for getSpentTime and getSpentTimeString. The two _MSG types give status text
     * rather than durations. TIME_TYPE_START and TIME_TYPE_END both yield 0.
     */
    public static final int TIME_TYPE_START = 0;
    public static final int TIME_TYPE_LEFT_SPENT_TIME = 1;
    public static final int TIME_TYPE_LEFT_SPENT_TIME_MSG = 2;
    public static final int TIME_TYPE_RIGHT_SPENT_TIME = 3;
    public static final int TIME_TYPE_RIGHT_SPENT_TIME_MSG = 4;
    public static final int TIME_TYPE_TOTAL_SPENT_TIME = 5;
    public static final int TIME_TYPE_END = 6;

    private static final String TAG = "StopWatchMotherMilk";
    /**
     * The babyId is appended, so each baby has its own saved JSON entry.
     */
    private static final String PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA = "mother_milk_stop_watch_data_";

    public StatusChangeListener statusChangeListener;

    /**
     * The new instance starts idle; saved state is read only when loadStatus is called.
     */
    public StopWatchMotherMilk(Context ctx, String babyId) {
        this.ctx = ctx;
        this.babyId = babyId;
        init();
    }

    /**
     * Returns every field to the idle values; keyIdOfDB uses -1 as its unset value, the same
     * default the legacy loader uses.
     */
    private void init() {
        status = STATUS_IDLE;
        prevStatus = STATUS_IDLE;
        startTime = 0;
        lastLeftResumeTime = 0;
        lastRightResumeTime = 0;
        leftSpentTime = 0;
        rightSpentTime = 0;
        endTime = 0;
        keyIdOfDB = -1;
        activityId = null;
        tempId = null;
        countOfPositionChange = 0;
        finishByReplacement = false;
    }

    public void setStatusChangeListener(StatusChangeListener listener) {
        statusChangeListener = listener;
    }

    /**
     * With no babyId there is no key to read, so state is reset and the method returns before the
     * listener is notified.
     */
    public void loadStatus() {
        if (TextUtils.isEmpty(babyId)) {
            Log.w(TAG, "loadStatus() : Empty baby Id!");
            init();
            return;
        }
        Log.v(TAG, "loadStatus() : babyId = " + babyId);
        SharedPreferences pref = ctx.getSharedPreferences(
                "evvolin_pref_local", 0);

        String serializedJson = pref.getString(
                PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA + babyId, null);
        // A missing key gives a null string, for which Gson returns null, sending
        // updateFromStopWatchData down its fallback path.
        StopWatchData data = new Gson().fromJson(serializedJson, StopWatchData.class);
        updateFromStopWatchData(data);

        Log.v(TAG, "StopWatchMotherMilk loadStatus() status=" + status
                + ", keyIdOfDB=" + activityId + ", tempId=" + tempId);

        // An END state left in storage means a finish was saved but reset never followed, so it is
        // dropped rather than shown.
        if (status == STATUS_END) {
            Log.w(TAG, "It seems that unexpected error occurred while finishing StopWatch." +
                    " Do initialization!");
            init();
        }

        statusChangeListener.statusChanged(this);
    }

    /**
     * Reads the old one-key-per-field layout; tempId, prevStatus and finishByReplacement are not
     * in it and keep their current values.
     */
    private void loadLegacyStatus() {
        SharedPreferences pref = ctx.getSharedPreferences(
                "evvolin_pref_local", 0);
        status = pref.getInt(
                "status_for_mother_milk_stop_watch",
                STATUS_IDLE);
        startTime = pref.getLong(
                "startTime_for_mother_milk_stop_watch", 0);
        lastLeftResumeTime = pref.getLong(
                "lastLeftResumeTime_for_mother_milk_stop_watch", 0);
        lastRightResumeTime = pref.getLong(
                "lastRightResumeTime_for_mother_milk_stop_watch", 0);
        leftSpentTime = pref.getLong(
                "leftSpentTime_for_mother_milk_stop_watch", 0);
        rightSpentTime = pref.getLong(
                "rightSpentTime_for_mother_milk_stop_watch", 0);
        endTime = pref.getLong(
                "endTime_for_mother_milk_stop_watch", 0);
        keyIdOfDB = pref.getLong(
                "keyIdOfDB_for_mother_milk_stop_watch", -1);
        activityId = pref.getString(
                "activityId_for_mother_milk_stop_watch", null);
        countOfPositionChange = pref.getInt(
                "countOfPositionToggle_for_mother_milk_stop_watch", 0);
        Log.v(TAG, "StopWatchMotherMilk loadLegacyStatus() status=" + status
                +", ActivityId=" + activityId +", keyIdOfDB=" + keyIdOfDB);

        if (status == STATUS_END) {
            Log.w(TAG, "It seems that unexpected error occurred while finishing StopWatch." +
                    " Do initialization!");
            init();
        }

        // Rewrites the migrated state in the JSON format, so the caller can then delete the legacy
        // keys without losing it.
        saveStatus();
    }

    private void updateFromStopWatchData(StopWatchData data) {
        // Migration runs only when the legacy status key exists; otherwise the stopwatch simply
        // starts idle.
        if (data == null) {
            Log.w(TAG, "updateFromStopWatchData(): stopWatchData is null");
            SharedPreferences pref = ctx.getSharedPreferences(
                    "evvolin_pref_local", 0);
            if (pref.contains("status_for_mother_milk_stop_watch")) {
                loadLegacyStatus();
                clearLegacyStatus();
            } else
                init();
            return;
        }

        Log.v(TAG, "updateFromStopWatchData(): status = " + data.status);
        // babyId is taken from the stored data, replacing the one given to the constructor.
        // prevStatus and finishByReplacement are not copied.
        babyId = data.babyId;
        status = data.status;
        startTime = data.startTime;
        lastLeftResumeTime = data.lastLeftResumeTime;
        lastRightResumeTime = data.lastRightResumeTime;
        leftSpentTime = data.leftSpentTime;
        rightSpentTime = data.rightSpentTime;
        endTime = data.endTime;
        keyIdOfDB = data.keyIdOfDB;
        activityId = data.activityId;
        tempId = data.tempId;
        countOfPositionChange = data.countOfPositionChange;
    }

    public void saveStatus() {
        SharedPreferences pref = ctx.getSharedPreferences(
                "evvolin_pref_local", 0);
        SharedPreferences.Editor editor = pref.edit();

        // Serializing against StopWatchData means only that type's fields are written, so the
        // Context and listener declared here are left out. apply() writes asynchronously.
        String serializedJson = new Gson().toJson(this, StopWatchData.class);
        editor.putString(
                PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA + babyId, serializedJson).apply();
    }

    /* 모든 아기의 스톱워치 저장 상태를 제거하는 함수 */
    public void removeStatusAll() {
        // Only keys for babies currently in BabyListManager's list are removed; entries that are
        // null or have no id are skipped, and legacy keys are untouched.
        SharedPreferences pref = ctx.getSharedPreferences(
                "evvolin_pref_local", 0);
        SharedPreferences.Editor editor = pref.edit();

        BabyListManager babyListManager = BabyListManager.getInstance();
        List<BabyListItem> babyList = babyListManager.getBabyListItems();

        for (BabyListItem item : babyList) {
            if (item == null || item.getBabyId() == null)
                continue;

            editor.remove(PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA + item.getBabyId());
        }

        editor.apply();
    }

    /**
     * Uses commit(), so the old keys are gone synchronously before the method returns.
     */
    private void clearLegacyStatus() {
        SharedPreferences pref = ctx.getSharedPreferences(
                "evvolin_pref_local", 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove("status_for_mother_milk_stop_watch");
        editor.remove("startTime_for_mother_milk_stop_watch");
        editor.remove("lastLeftResumeTime_for_mother_milk_stop_watch");
        editor.remove("lastRightResumeTime_for_mother_milk_stop_watch");
        editor.remove("leftSpentTime_for_mother_milk_stop_watch");
        editor.remove("rightSpentTime_for_mother_milk_stop_watch");
        editor.remove("endTime_for_mother_milk_stop_watch");
        editor.remove("keyIdOfDB_for_mother_milk_stop_watch");
        editor.remove("activityId_for_mother_milk_stop_watch");
        editor.remove("countOfPositionToggle_for_mother_milk_stop_watch");
        editor.commit();
    }

    public void start(String tempId) {
        start(tempId, System.currentTimeMillis());
    }

    /**
     * Allowed from any status; all timers and the position-change count restart, and tempId is
     * stored with the session.
     */
    public void start(String tempId, long startTime) {
        prevStatus = status;
        status = STATUS_START;
        this.startTime = startTime;
        lastLeftResumeTime = 0;
        lastRightResumeTime = 0;
        leftSpentTime = 0;
        rightSpentTime = 0;
        endTime = 0;
        this.tempId = tempId;
        countOfPositionChange = 0;
        Log.v(TAG, "countOfPositionChange = " + countOfPositionChange);
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * From START both sides have run since startTime, so left is credited with now minus
     * startTime. For example, startTime 1000 and now 61000 give leftSpentTime 60000.
     */
    public void leftStop() {
        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_LEFT_STOP;
        endTime = now; // 동작을 중지하는 시점
        // From any other status only a warning is logged, but the status and endTime still change
        // and are saved.
        if(prevStatus == STATUS_START) {
            // 시작 시에 좌/우 Spent Time 둘 다 0으로 처리하므로 문제없이 누적가능
            leftSpentTime += (now - startTime);
        } else {
            Log.w(TAG, "Unexpected status: "+prevStatus+"->"+status);
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void rightStop() {
        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_RIGHT_STOP;
        endTime = now; // 동작을 중지하는 시점
        if(prevStatus == STATUS_START) {
            // 시작 시에 좌/우 Spent Time 둘 다 0으로 처리하므로 문제없이 누적가능
            rightSpentTime += (now - startTime);
        } else {
            Log.w(TAG, "Unexpected status: "+prevStatus+"->"+status);
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Mirror of rightStart, with the roles of the two sides swapped.
     */
    public void leftStart() {
        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_LEFT_START;

        // A side change is counted unless resuming left after a left stop, and only when left last
        // resumed no later than right. For example, left at 5000 and right at 9000 counts one
        // change. This must run before lastLeftResumeTime is overwritten.
        if(prevStatus != STATUS_LEFT_STOP && lastLeftResumeTime <= lastRightResumeTime) {
            countOfPositionChange++;
            Log.v(TAG, "countOfPositionChange +1" + " =>" + countOfPositionChange);
        }

        lastLeftResumeTime = now;   // 동작을 다시 시작하는 시점

        // Coming from a stop or pause, nothing was running, so nothing is credited. Only
        // RIGHT_START has running right time to add, and START falls to the warning without
        // crediting.
        if(prevStatus != STATUS_LEFT_STOP
                && prevStatus != STATUS_RIGHT_STOP
                && prevStatus != STATUS_PAUSE) {
            if(prevStatus == STATUS_RIGHT_START) {
                rightSpentTime += (now - lastRightResumeTime);
            } else {
                Log.w(TAG, "Unexpected status: "+prevStatus+"->"+status);
            }
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void rightStart() {
        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_RIGHT_START;

        // Uses >= where leftStart uses <=, so when both resume times are equal, such as both still
        // 0, either side's start counts a change.
        if(prevStatus != STATUS_RIGHT_STOP && lastLeftResumeTime >= lastRightResumeTime) {
            countOfPositionChange++;
            Log.v(TAG, "countOfPositionChange +1" + " =>" + countOfPositionChange);
        }

        lastRightResumeTime = now;   // 동작을 다시 시작하는 시점

        if(prevStatus != STATUS_LEFT_STOP
                && prevStatus != STATUS_RIGHT_STOP
                && prevStatus != STATUS_PAUSE) {
            // Switching from left to right credits the left side with its running interval since
            // its last resume.
            if(prevStatus == STATUS_LEFT_START) {
                leftSpentTime += (now - lastLeftResumeTime);
            } else {
                Log.w(TAG, "Unexpected status: "+prevStatus+"->"+status);
            }
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void pause() {
        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_PAUSE;
        // Only the side running alone is credited. Pausing from START, a stop or another pause
        // adds nothing and just logs a warning.
        endTime = now; // 동작을 중지하는 시점
        if(prevStatus == STATUS_LEFT_START) {
            leftSpentTime += (now - lastLeftResumeTime);
        } else if(prevStatus == STATUS_RIGHT_START) {
            rightSpentTime += (now - lastRightResumeTime);
        } else {
            Log.w(TAG, "Unexpected status: "+prevStatus+"->"+status);
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void finish() {
        finishByReplacement = false;

        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_END;

        // From IDLE the status becomes END in memory only: nothing is saved and the listener is
        // not called.
        if(prevStatus == STATUS_IDLE) {
            return;
        } else if(prevStatus == STATUS_START) {
            endTime = now;
            leftSpentTime = 0;
            rightSpentTime = 0;
        } else if(prevStatus == STATUS_LEFT_START){
            endTime = now;
            leftSpentTime += (now - lastLeftResumeTime);
        } else if(prevStatus == STATUS_RIGHT_START) {
            endTime = now;
            rightSpentTime += (now - lastRightResumeTime);
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void finishByReplacement() {
        // The same as finish except for the flag, which is set even when the early IDLE return
        // skips saving.
        finishByReplacement = true;

        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_END;

        if (prevStatus == STATUS_IDLE) {
            return;
        } else if (prevStatus == STATUS_START) {
            endTime = now;
            leftSpentTime = 0;
            rightSpentTime = 0;
        } else if (prevStatus == STATUS_LEFT_START) {
            endTime = now;
            leftSpentTime += (now - lastLeftResumeTime);
        } else if (prevStatus == STATUS_RIGHT_START) {
            endTime = now;
            rightSpentTime += (now - lastRightResumeTime);
        }

        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Saving the idle state overwrites this baby's stored JSON, which is how a finished session is
     * cleared.
     */
    public void reset() {
        init();
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Returns true for every status from START through PAUSE, and false only for IDLE and END.
     */
    public boolean isPlaying() {
        if(status == STATUS_START || status == STATUS_LEFT_STOP
                || status == STATUS_RIGHT_STOP || status == STATUS_LEFT_START
                || status == STATUS_RIGHT_START || status == STATUS_PAUSE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * now is passed in so several reads can use one timestamp. Running time is the stored total
     * plus now minus the last resume time.
     */
    public long getSpentTime(int timeType, long now) {
        switch(timeType) {
            case TIME_TYPE_START:
                return 0;
            case TIME_TYPE_LEFT_SPENT_TIME:
                // For example, leftSpentTime 30000, lastLeftResumeTime 100000 and now 110000 give
                // 40000.
                if(status == STATUS_LEFT_START) {
                    return leftSpentTime + (now - lastLeftResumeTime);
                }
                return leftSpentTime;
            // The message types have no numeric value here and return -1.
            case TIME_TYPE_LEFT_SPENT_TIME_MSG:
                Log.w(TAG, "Unknown type!");
                return -1;
            case TIME_TYPE_RIGHT_SPENT_TIME:
                if(status == STATUS_RIGHT_START) {
                    return rightSpentTime + (now - lastRightResumeTime);
                }
                return rightSpentTime;
            case TIME_TYPE_RIGHT_SPENT_TIME_MSG:
                Log.w(TAG, "Unknown type!");
                return -1;
            case TIME_TYPE_TOTAL_SPENT_TIME:
                // In START both sides share one interval, so it is counted once from startTime.
                if(status == STATUS_START) {
                    return (now - startTime);
                } else if (status == STATUS_LEFT_START) {
                    return leftSpentTime + rightSpentTime
                            + (now - lastLeftResumeTime);
                } else if (status == STATUS_RIGHT_START) {
                    return leftSpentTime + rightSpentTime
                            + (now - lastRightResumeTime);
                } else if (prevStatus == STATUS_START && status == STATUS_END) {
                    return endTime - startTime;
                } else if (status == STATUS_LEFT_STOP || status == STATUS_RIGHT_STOP
                        || status == STATUS_PAUSE || status == STATUS_END) {
                    return leftSpentTime + rightSpentTime;
                }
                // IDLE has no elapsed time.
                return 0;
            default:
                break;
        }
        return 0;
    }

    public String getSpentTimeString(int timeType, long now) {
        switch(timeType) {
            case TIME_TYPE_LEFT_SPENT_TIME_MSG:   // 좌유축 상태 메시지
                if(status == STATUS_LEFT_START || status == STATUS_START) {
                    return ctx.getString(R.string.waiting_for_stop);
                }
                return ctx.getString(R.string.waiting_for_resume);

            case TIME_TYPE_RIGHT_SPENT_TIME_MSG:
                if(status == STATUS_RIGHT_START || status == STATUS_START) {
                    return ctx.getString(R.string.waiting_for_stop);
                }
                return ctx.getString(R.string.waiting_for_resume);

            default: // 나머지 (경과시간 문자열로 처리)
                // Every type not handled above, including TIME_TYPE_START and TIME_TYPE_END, is
                // formatted as a duration.
                long interval = getSpentTime(timeType, now);

                // 2시간이 넘어가면 시간 만료
                if(interval > 2 * 60 * 60 * 1000) {
                    return ctx.getString(R.string.time_expired);
                }

                // A clock moved backwards or a resume time later than now would give a negative
                // value, which is shown as zero.
                if(interval < 0) {
                    Log.e(TAG, "spentTime < 0");
                    interval = 0;
                }
                // For example, 3,725,000 ms gives 1 hour with 125,000 left, then 2 minutes with
                // 5,000 left, then 5 seconds. Since hours is above 0, the hour format is used.
                long hours = TimeUnit.MILLISECONDS.toHours(interval);
                interval = interval-(TimeUnit.HOURS.toMillis(hours));
                long mins = TimeUnit.MILLISECONDS.toMinutes(interval);
                interval = interval-(TimeUnit.MINUTES.toMillis(mins));
                long secs = TimeUnit.MILLISECONDS.toSeconds(interval);

                if (hours > 0) {
                    return ctx.getString(R.string.format_time_digital_clock_type_2, hours, mins, secs);
                } else {
                    return ctx.getString(R.string.format_time_digital_clock_hour_min, mins, secs);
                }
        }
    }

    /**
     * Receives this stopwatch after loadStatus and after each saved transition, so it can read
     * status and times directly.
     */
    public interface StatusChangeListener {
        void statusChanged(StopWatchMotherMilk stopWatch);
    }
}
