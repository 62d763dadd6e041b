/*
 * Keeps a per-baby stopwatch with separate left and right timers and a combined "both" timer, run
 * as a status machine, and persists every change as JSON in private SharedPreferences under a key
 * built from the baby id. Each transition method records the previous status and folds elapsed
 * time into the accumulated spent-time fields according to that previous status. It then saves and
 * calls the StatusChangeListener, so a listener must be set before any transition or loadStatus.
 * loadStatus restores state and migrates the older one-key-per-field preferences once if no JSON
 * exists. getSpentTime and getSpentTimeString derive live durations from resume timestamps plus
 * accumulated totals without changing state.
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

public class StopWatchPump extends StopWatchData {

    private static final String TAG = "StopWatchPump";
    private static final String PREF_NAME = "evvolin_pref_local";
    /**
     * Joined with the baby id, so each baby has its own saved stopwatch entry in the same
     * preference file.
     */
    private static final String PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA = "pump_stop_watch_data_";

    /**
     * These numbers are written into the saved JSON and compared after loading, so renumbering
     * them changes the meaning of stopwatches already stored on a device.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_LEFT_STOP = 2;
    public static final int STATUS_RIGHT_STOP = 3;
    public static final int STATUS_LEFT_START = 4;
    public static final int STATUS_RIGHT_START = 5;
    public static final int STATUS_PAUSE = 6;
    public static final int STATUS_END = 7;
    public static final int STATUS_BOTH_START = 8;

    /**
     * Selectors for the who argument of getSpentTime and getSpentTimeString; the two MSG values
     * only produce a result in getSpentTimeString.
     */
    public static final int TIME_TYPE_START = 0;
    public static final int TIME_TYPE_LEFT_SPENT_TIME = 1;
    public static final int TIME_TYPE_LEFT_SPENT_TIME_MSG = 2;
    public static final int TIME_TYPE_RIGHT_SPENT_TIME = 3;
    public static final int TIME_TYPE_RIGHT_SPENT_TIME_MSG = 4;
    public static final int TIME_TYPE_TOTAL_SPENT_TIME = 5;
    public static final int TIME_TYPE_END = 6;

    /**
     * Every transition and loadStatus calls this without a null check, so it has to be set first.
     */
    public StatusChangeListener statusChangeListener;
    public Context ctx;

    /**
     * Only resets fields to idle; nothing is read from storage until loadStatus is called, which
     * should follow setStatusChangeListener.
     */
    public StopWatchPump(Context ctx, String babyId) {
        this.ctx = ctx;
        this.babyId = babyId;
        init();
    }

    /**
     * Sets keyIdOfDB to -1, the same default the legacy loader uses when its key is absent.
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
        bothAtOnce = false;
        lastBothResumeTime = 0;
        bothSpentTime = 0;
    }

    public void setStatusChangeListener(StatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    /**
     * Restores the saved state for the current babyId, falling back to legacy keys or a fresh idle
     * state, and then notifies the listener.
     */
    public void loadStatus() {

        // Without an id there is no key to read, so the state is reset and the method returns
        // before the listener is called.
        if (TextUtils.isEmpty(babyId)) {
            Log.w(TAG, "loadStatus() : Empty baby Id!");
            init();
            return;
        }

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String key = PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA + babyId;
        String jsonStopWatchData = sharedPreferences.getString(key, null);

        Gson gson = new Gson();
        // A missing key gives a null string, which Gson turns into a null result;
        // updateFromStopWatchData handles that case.
        StopWatchData stopWatchData = gson.fromJson(jsonStopWatchData, StopWatchData.class);
        updateFromStopWatchData(stopWatchData);

        // A saved END status is not restored: the fields are reset to idle instead of reopening a
        // finished session.
        if (status == STATUS_END) {
            Log.w(TAG, "It seems that unexpected error occurred while finishing StopWatch. Do initialization!");
            init();
        }
        statusChangeListener.statusChanged(this);
    }

    /**
     * Reads the one-key-per-field format. tempId is not among these keys and keeps its current
     * value, and the both-timer fields are zeroed because these keys hold no values for them.
     */
    private void loadLegacyStatus() {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        status = sharedPreferences.getInt("status_for_pump_stop_watch", STATUS_IDLE);
        startTime = sharedPreferences.getLong("startTime_for_pump_stop_watch", 0);
        lastLeftResumeTime = sharedPreferences.getLong("lastLeftResumeTime_for_pump_stop_watch", 0);
        lastRightResumeTime = sharedPreferences.getLong("lastRightResumeTime_for_pump_stop_watch", 0);
        leftSpentTime = sharedPreferences.getLong("leftSpentTime_for_pump_stop_watch", 0);
        rightSpentTime = sharedPreferences.getLong("rightSpentTime_for_pump_stop_watch", 0);
        endTime = sharedPreferences.getLong("endTime_for_pump_stop_watch", 0);
        keyIdOfDB = sharedPreferences.getLong("keyIdOfDB_for_pump_stop_watch", -1);
        activityId = sharedPreferences.getString("activityId_for_pump_stop_watch", null);
        countOfPositionChange = sharedPreferences.getInt("countOfPositionToggle_for_pump_stop_watch", 0);
        bothAtOnce = false;
        lastBothResumeTime = 0;
        bothSpentTime = 0;

        if (status == STATUS_END) {
            Log.w(TAG, "It seems that unexpected error occurred while finishing StopWatch. Do initialization!");
            init();
        }
        // Writes the migrated values as JSON under the current babyId, so later loads take the
        // JSON path.
        saveStatus();
    }

    /**
     * Copies every persisted field from the parsed object into this instance; a null object means
     * no JSON exists for this baby.
     */
    private void updateFromStopWatchData(StopWatchData stopWatchData) {

        if (stopWatchData == null) {
            Log.w(TAG, "updateFromStopWatchData(): stopWatchData is null");
            SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // The order matters: loadLegacyStatus saves the JSON before clearLegacyStatus deletes
            // the old keys, so the values are not lost between the two steps.
            if (sharedPreferences.contains("status_for_pump_stop_watch")) {
                loadLegacyStatus();
                clearLegacyStatus();
            } else {
                init();
            }
            return;
        }

        // babyId is taken from the stored data as well, so a later saveStatus uses whatever id was
        // stored.
        this.babyId = stopWatchData.babyId;
        this.status = stopWatchData.status;
        this.startTime = stopWatchData.startTime;
        this.lastLeftResumeTime = stopWatchData.lastLeftResumeTime;
        this.lastRightResumeTime = stopWatchData.lastRightResumeTime;
        this.leftSpentTime = stopWatchData.leftSpentTime;
        this.rightSpentTime = stopWatchData.rightSpentTime;
        this.endTime = stopWatchData.endTime;
        this.keyIdOfDB = stopWatchData.keyIdOfDB;
        this.activityId = stopWatchData.activityId;
        this.tempId = stopWatchData.tempId;
        this.countOfPositionChange = stopWatchData.countOfPositionChange;
        this.bothAtOnce = stopWatchData.bothAtOnce;
        this.lastBothResumeTime = stopWatchData.lastBothResumeTime;
        this.bothSpentTime = stopWatchData.bothSpentTime;
    }

    /**
     * apply() writes asynchronously. Each transition calls this before notifying, so the in-memory
     * fields are current when listeners run.
     */
    public void saveStatus() {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();
        // Serializing against the StopWatchData type writes only that base type's fields, so ctx
        // and statusChangeListener never reach storage.
        String jsonStopWatchData = gson.toJson(this, StopWatchData.class);

        editor.putString(PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA +babyId, jsonStopWatchData).apply();
    }

    /**
     * Deletes saved stopwatches only for babies currently listed by BabyListManager; entries for
     * other ids stay. In-memory fields are untouched and no listener is called.
     */
    public void removeStatusAll() {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        BabyListManager babyListManager = BabyListManager.getInstance();

        for (BabyListItem item : babyListManager.getBabyListItems()) {
            if (item != null && item.getBabyId() != null )
                editor.remove(PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA + item.getBabyId());
        }

        editor.apply();
    }

    private void clearLegacyStatus() {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove("status_for_pump_stop_watch");
        editor.remove("startTime_for_pump_stop_watch");
        editor.remove("lastLeftResumeTime_for_pump_stop_watch");
        editor.remove("lastRightResumeTime_for_pump_stop_watch");
        editor.remove("leftSpentTime_for_pump_stop_watch");
        editor.remove("rightSpentTime_for_pump_stop_watch");
        editor.remove("endTime_for_pump_stop_watch");
        editor.remove("keyIdOfDB_for_pump_stop_watch");
        editor.remove("activityId_for_pump_stop_watch");
        editor.remove("countOfPositionToggle_for_pump_stop_watch");

        // commit() is synchronous, unlike apply() used elsewhere.
        editor.commit();    // Use 'commit()' to make sure it is removed.
    }

    public interface StatusChangeListener {
        void statusChanged(StopWatchPump stopWatchPump);
    }

    /**
     * Begins a session at the caller-supplied time, while the other transitions read the system
     * clock. All timers and the position count are cleared, but keyIdOfDB and activityId keep
     * their values.
     */
    public void start(String tempId, long timeInMillis) {
        this.prevStatus = this.status;
        this.status = STATUS_START;
        this.startTime = timeInMillis;
        this.lastLeftResumeTime = 0;
        this.lastRightResumeTime = 0;
        this.leftSpentTime = 0;
        this.rightSpentTime = 0;
        this.endTime = 0;
        this.tempId = tempId;
        this.countOfPositionChange = 0;
        this.lastBothResumeTime = 0;
        this.bothSpentTime = 0;
        this.bothAtOnce = false;
        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    /**
     * Counts time only after START, measured from startTime. For example, a start at 1000 and
     * leftStop at 61000 add 60000 to leftSpentTime. endTime is set whatever the previous status.
     */
    public void leftStop() {
        long timeInMillis = System.currentTimeMillis();
        this.prevStatus = this.status;
        this.status = STATUS_LEFT_STOP;
        this.endTime = timeInMillis;

        if (this.prevStatus == STATUS_START) {
            this.leftSpentTime += (timeInMillis - this.startTime);
        } else {
            Log.w(TAG, "Unexpected status: " + this.prevStatus + "->" + this.status);
        }
        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    /**
     * Mirror of leftStop for the right side: only a START previous status adds the span since
     * startTime to rightSpentTime.
     */
    public void rightStop() {
        long timeInMillis = System.currentTimeMillis();
        this.prevStatus = this.status;
        this.status = STATUS_RIGHT_STOP;
        this.endTime = timeInMillis;

        if (this.prevStatus == STATUS_START) {
            this.rightSpentTime += (timeInMillis - this.startTime);
        } else {
            Log.w(TAG, "Unexpected status: " + this.prevStatus + "->" + this.status);
        }
        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    public void leftStart() {
        long timeInMillis = System.currentTimeMillis();
        this.prevStatus = this.status;
        this.status = STATUS_LEFT_START;

        // Counts a switch to the left unless resuming after LEFT_STOP or left was already the
        // later-resumed side. Right after start both times are 0, so the first leftStart counts 1.
        if (this.prevStatus != STATUS_LEFT_STOP && this.lastLeftResumeTime <= this.lastRightResumeTime ) {
            this.countOfPositionChange += 1;
        }
        this.lastLeftResumeTime = timeInMillis;

        // After a stop or pause no interval is running, so nothing is added. Only a previous
        // RIGHT_START closes the running right interval here; any other status is logged and adds
        // no time.
        if (this.prevStatus != STATUS_LEFT_STOP &&
                this.prevStatus != STATUS_RIGHT_STOP &&
                this.prevStatus != STATUS_PAUSE) {

            if (this.prevStatus == STATUS_RIGHT_START) {
                this.rightSpentTime += (timeInMillis - this.lastRightResumeTime);
            } else {
                Log.w(TAG, "Unexpected status: " + this.prevStatus + "->" + this.status);
            }
        }

        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    public void rightStart() {
        long timeInMillis = System.currentTimeMillis();
        this.prevStatus = this.status;
        this.status = STATUS_RIGHT_START;

        // Uses >= where leftStart uses <=, so equal resume times also count. This makes the first
        // rightStart after start count as a switch too.
        if (this.prevStatus != STATUS_RIGHT_STOP && this.lastLeftResumeTime >= this.lastRightResumeTime ) {
            this.countOfPositionChange += 1;
        }
        this.lastRightResumeTime = timeInMillis;

        // Mirror of leftStart: only a previous LEFT_START closes the running left interval into
        // leftSpentTime.
        if (this.prevStatus != STATUS_LEFT_STOP &&
                this.prevStatus != STATUS_RIGHT_STOP &&
                this.prevStatus != STATUS_PAUSE) {

            if (this.prevStatus == STATUS_LEFT_START) {
                this.leftSpentTime += (timeInMillis - this.lastLeftResumeTime);
            } else {
                Log.w(TAG, "Unexpected status: " + this.prevStatus + "->" + this.status);
            }
        }

        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    /**
     * Starts both sides together. Each side's resume time is set so that an already running side
     * keeps its interval open and an idle side starts now.
     */
    public void bothStart() {
        long timeInMillis = System.currentTimeMillis();
        this.prevStatus = this.status;
        this.status = STATUS_BOTH_START;

        // A switch is counted unless both sides were already resumed at the same instant.
        if (this.lastLeftResumeTime != this.lastRightResumeTime) {
            this.countOfPositionChange += 1;
        }

        this.lastBothResumeTime = timeInMillis;
        switch (this.prevStatus) {
            case STATUS_START:
                // From START the elapsed time since start is credited to both sides. For example,
                // start at 1000 and bothStart at 5000 set all three times to 1000, so a pause at
                // 9000 adds 8000 to left, right and both.
                this.lastLeftResumeTime = this.startTime;
                this.lastRightResumeTime = this.startTime;
                this.lastBothResumeTime = this.startTime;
                break;
            case STATUS_LEFT_STOP :
            case STATUS_RIGHT_STOP :
                this.lastLeftResumeTime = timeInMillis;
                this.lastRightResumeTime = timeInMillis;
                break;
            // Left is already running, so only right gets a fresh resume time; left's open
            // interval continues from its earlier resume.
            case STATUS_LEFT_START :
                this.lastRightResumeTime = timeInMillis;
                break;
            case STATUS_RIGHT_START :
                this.lastLeftResumeTime = timeInMillis;
                break;
            case STATUS_PAUSE :
                this.lastLeftResumeTime = timeInMillis;
                this.lastRightResumeTime = timeInMillis;
                break;
            default:
                break;
        }
        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    /**
     * Saves the current fields unchanged and notifies; it changes no status or time.
     */
    public void bothStatusOnlyChange() {
        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    /**
     * Closes whichever interval is running into its accumulated total. From BOTH_START the same
     * span is added to left, right and both, and the total later subtracts both to avoid counting
     * the overlap twice.
     */
    public void pause() {
        long timeInMillis = System.currentTimeMillis();
        this.prevStatus = this.status;
        this.status = STATUS_PAUSE;
        this.endTime = timeInMillis;

        if (this.prevStatus == STATUS_LEFT_START) {
            this.leftSpentTime += (timeInMillis - this.lastLeftResumeTime);
        } else if (this.prevStatus == STATUS_RIGHT_START) {
            this.rightSpentTime += (timeInMillis - this.lastRightResumeTime);
        } else if (this.prevStatus == STATUS_BOTH_START) {
            this.leftSpentTime += (timeInMillis - this.lastLeftResumeTime);
            this.rightSpentTime += (timeInMillis - this.lastRightResumeTime);
            this.bothSpentTime += (timeInMillis - this.lastBothResumeTime);
        } else {
            Log.w(TAG, "Unexpected status: " + this.prevStatus + "->" + this.status);
        }
        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    /**
     * Closes any running interval and marks END. From IDLE it returns right after setting END,
     * without saving or notifying.
     */
    public void finish() {
        long timeInMillis = System.currentTimeMillis();
        this.prevStatus = this.status;
        this.status = STATUS_END;

        if (this.prevStatus == STATUS_IDLE) {
            return;
        } else if (this.prevStatus == STATUS_START) {
            this.endTime = timeInMillis;
            this.leftSpentTime = 0;
            this.rightSpentTime = 0;
            this.bothSpentTime = 0;
        } else if (this.prevStatus == STATUS_LEFT_START) {
            this.endTime = timeInMillis;
            this.leftSpentTime += (timeInMillis - this.lastLeftResumeTime);
        } else if (this.prevStatus == STATUS_RIGHT_START) {
            this.endTime = timeInMillis;
            this.rightSpentTime += (timeInMillis - this.lastRightResumeTime);
        } else if (this.prevStatus == STATUS_BOTH_START) {
            this.endTime = timeInMillis;
            this.leftSpentTime += (timeInMillis - this.lastLeftResumeTime);
            this.rightSpentTime += (timeInMillis - this.lastRightResumeTime);
            this.bothSpentTime += (timeInMillis - this.lastBothResumeTime);
        }
        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    /**
     * Returns to idle and persists that, overwriting this baby's saved entry.
     */
    public void reset() {
        init();
        saveStatus();
        this.statusChangeListener.statusChanged(this);
    }

    /**
     * True for every defined status except IDLE and END; unknown values also give false.
     */
    public boolean isPlaying() {
        if (this.status == STATUS_START ||
                this.status == STATUS_LEFT_STOP ||
                this.status == STATUS_RIGHT_STOP ||
                this.status == STATUS_LEFT_START ||
                this.status == STATUS_RIGHT_START ||
                this.status == STATUS_PAUSE ||
                this.status == STATUS_BOTH_START) {
            return true;
        }

        return false;
    }

    /**
     * Returns milliseconds: accumulated time plus the live span of a side that is currently
     * running.
     */
    public long getSpentTime(int who, long currentTime) {

        switch (who) {
            case TIME_TYPE_LEFT_SPENT_TIME:
                if (this.status == STATUS_LEFT_START || this.status == STATUS_BOTH_START) {
                    return (currentTime - this.lastLeftResumeTime) + this.leftSpentTime;
                } else {
                    return this.leftSpentTime;
                }

            case TIME_TYPE_RIGHT_SPENT_TIME:
                if (this.status == STATUS_RIGHT_START || this.status == STATUS_BOTH_START) {
                    return (currentTime - this.lastRightResumeTime) + this.rightSpentTime;
                } else {
                    return this.rightSpentTime;
                }

            // Message types have no numeric value and give -1; getSpentTimeString handles them
            // instead.
            case TIME_TYPE_LEFT_SPENT_TIME_MSG:
                Log.w(TAG, "Unknown type!");
                return -1;

            case TIME_TYPE_RIGHT_SPENT_TIME_MSG:
                Log.w(TAG, "Unknown type!");
                return -1;

            // The total is the union of left and right time, left plus right minus the overlap in
            // both. For example, with totals of 10000, 4000 and 2000, all resume times at 20000
            // and current time 23000, BOTH_START gives 12000+3000+3000-3000 = 15000.
            case TIME_TYPE_TOTAL_SPENT_TIME:
                if (this.status == STATUS_START) {
                    return currentTime - this.startTime;
                } else if (this.status == STATUS_LEFT_START) {
                    return (this.leftSpentTime + this.rightSpentTime - this.bothSpentTime) + (currentTime - this.lastLeftResumeTime);
                } else if (this.status == STATUS_RIGHT_START) {
                    return (this.leftSpentTime + this.rightSpentTime - this.bothSpentTime) + (currentTime - this.lastRightResumeTime);
                } else if (this.status == STATUS_BOTH_START) {
                    return (this.leftSpentTime + this.rightSpentTime - this.bothSpentTime)
                            + (currentTime - this.lastLeftResumeTime)
                            + (currentTime - this.lastRightResumeTime)
                            - (currentTime - this.lastBothResumeTime);
                } else if (this.prevStatus == STATUS_START && this.status == STATUS_END) {
                    return (this.endTime - this.startTime);
                } else if (this.status == STATUS_LEFT_STOP ||
                            this.status == STATUS_RIGHT_STOP ||
                            this.status == STATUS_PAUSE ||
                            this.status == STATUS_END) {
                    return (this.leftSpentTime + this.rightSpentTime - this.bothSpentTime);
                }
                // IDLE and unknown statuses give 0.
                return 0;

            default:
                return 0;
        }
    }

    public String getSpentTimeString(int who, long currentTime) {
        String retString;

        switch (who) {
            case TIME_TYPE_LEFT_SPENT_TIME_MSG:
                if (this.status == STATUS_START || this.status == STATUS_LEFT_START || this.status == STATUS_BOTH_START) {
                    retString = ctx.getString(R.string.waiting_for_stop);
                } else {
                    retString = ctx.getString(R.string.waiting_for_resume);
                }
                break;

            case TIME_TYPE_RIGHT_SPENT_TIME_MSG:
                if (this.status == STATUS_START || this.status == STATUS_RIGHT_START || this.status == STATUS_BOTH_START) {
                    retString = ctx.getString(R.string.waiting_for_stop);
                } else {
                    retString = ctx.getString(R.string.waiting_for_resume);
                }
                break;

            default:
                long time = getSpentTime(who, currentTime);
                // Any duration above 7200000 ms shows the expired text, so the hours branch below
                // only covers one to two hours.
                if (time > 7200000L) {
                    // If we reach 2 hours, it is abnormal. Just expired!
                    retString = ctx.getString(R.string.time_expired);
                    break;
                }

                // A resume time later than currentTime gives a negative span, which is shown as
                // zero.
                if (time < 0) {
                    Log.e(TAG, "spentTime < 0");
                    time = 0;
                }

                // Splits the duration into units. For example, 3725000 ms gives 1 h, 2 min, 5 s,
                // and 845000 ms gives 0 h, 14 min, 5 s.
                long hours = TimeUnit.MILLISECONDS.toHours(time);
                time -= TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
                time -= TimeUnit.MINUTES.toMillis(minutes);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(time);

                // The hours-aware format is used only when hours are nonzero; otherwise minutes
                // and seconds are passed to the shorter format.
                if (hours > 0) {
                    retString = ctx.getString(R.string.format_time_digital_clock_type_2, hours, minutes, seconds);
                } else {
                    retString = ctx.getString(R.string.format_time_digital_clock_hour_min, minutes, seconds);
                }
                break;
        }

        return retString;
    }
}
