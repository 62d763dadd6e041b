/*
 * Shows and drives the sleep stopwatch panel: a LinearLayout wraps one StopWatchBasic, reflects
 * its status in the views and writes the finished sleep back into a DailyRecordItem. init must run
 * before start, reset, loadStatus or any click, because it creates the stopwatch and hooks up the
 * status listener. Status changes show or hide the panel and start or stop an external updater,
 * and that updater is expected to call updateUi repeatedly with the current time. When the status
 * becomes STATUS_END, the listener loads the record through the data listener, fills in its
 * duration, end time and target date, hands it back for saving and then resets the stopwatch.
 */
package obvetra.application.evvolin.ui.DailyItemStopWatch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.StopWatchManager;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.StopWatchBasic;

/**
 * Views are bound once in initView, but the stopwatch and both listeners exist only after init is
 * called.
 */
public class SleepStopWatchView extends LinearLayout {

    private static final String TAG = "SleepStopWatchView";

    private Context mContext;

    private StopWatchBasic mStopWatchSleep;

    /**
     * Drives all panel visibility and updater start/stop from stopwatch status changes, so the
     * click handlers only change stopwatch state and never touch the views directly.
     */
    StopWatchBasic.StatusChangeListener mStopWatchSleepStatusChangeListener = new StopWatchBasic.StatusChangeListener() {
        @Override
        public void statusChanged(StopWatchBasic stopwatch) {
            // An idle stopwatch has nothing to show, so the panel is hidden and the periodic
            // refresh stops.
            if (stopwatch.status == StopWatchBasic.STATUS_IDLE) {
                enableQuickPanelForSleep(false);
                stopStopWatchUpdater();
            } else if (stopwatch.status == StopWatchBasic.STATUS_END) {
                // Refreshing stops before the record is written, so no tick redraws a stopwatch
                // that is about to be reset.
                stopStopWatchUpdater();
                enableQuickPanelForSleep(false);
                // update data
                if (!TextUtils.isEmpty(stopwatch.tempId)) {
                    // Without a data listener the record cannot be loaded, but the stopwatch is
                    // still reset so it does not stay in the ended state.
                    if (onStopWatchDataListener == null) {
                        Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                        stopwatch.reset();
                        return;
                    }

                    // The stopwatch keeps only tempId; the full record is fetched fresh here and
                    // edited in place.
                    DailyRecordItem item = onStopWatchDataListener.onLoadData(stopwatch.tempId);
                    if (item == null) {
                        Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                        stopwatch.reset();
                        return;
                    }
                    item.setSleepType(stopwatch.subType);
                    // Sleep length is capped at 16 hours (960 minutes). For example, a spentTime
                    // of 61,200,000 ms is 1020 minutes, so 960 is stored.
                    int spentMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(stopwatch.spentTime);
                    item.setSpentTime(spentMinutes > 16 * 60 ? 16 * 60 : spentMinutes);
                    item.setSpentTime2(0);
                    // paused or capped: end time is derived from the spent time
                    if (stopwatch.prevStatus == StopWatchBasic.STATUS_PAUSE || item.getSpentTime() >= 16 * 60) {
                        // When the stopwatch was paused, or the length was capped, the real
                        // endTime would not match the stored length, so the end is rebuilt from
                        // it. Example: startTime 1,000,000 plus 960 × 60,000 gives 58,600,000.
                        item.setEndMillis(stopwatch.startTime + (item.getSpentTime() * 60 * 1000));
                    } else {
                        item.setEndMillis(stopwatch.endTime);
                    }
                    // The minute count runs from the record's own start (getMillis), not from
                    // stopwatch.startTime, so an edited start time changes the result.
                    int minFromStartToEndMillis = (int) ((item.getEndMillis() - item.getMillis()) / DateUtils.MINUTE_IN_MILLIS);
                    // The target date depends on the start, the length and whether the sleep is
                    // day or night, so it is recomputed each time one of them may have changed.
                    item.setTargetDate(ActivityRecordDatabaseHelper.getTargetDateOfSleep(stopwatch.startTime, minFromStartToEndMillis, stopwatch.subType));
                    // Marking the item dirty and stamping updatedAt flags it as locally changed
                    // for later saving.
                    item.setDirty(1); // set to Dirty state.
                    item.setUpdatedAt(System.currentTimeMillis());
                    if (onStopWatchDataListener != null) {
                        // The second argument is false when the stopwatch was finished by
                        // replacement and true otherwise.
                        onStopWatchDataListener.onUpdateData(item, !stopwatch.finishByReplacement);
                    }
                } else {
                    // With no tempId there is no record to update, yet the stopwatch is still
                    // reset below.
                    Log.e(TAG, "Check this case! 234sleep23");
                }
                // Reset runs after every ended stopwatch, so the next session always starts from a
                // clean state.
                stopwatch.reset();
            } else {
                // Any other status (started or paused) counts as active, so the panel is shown and
                // periodic refresh begins.
                enableQuickPanelForSleep(true);
                startStopWatchUpdater();
            }
        }
    };
    /**
     * Read once in initView, so a later change of the system 12/24-hour setting is only picked up
     * when the view is created again.
     */
    private boolean mIs24Format = false;

    public SleepStopWatchView(Context context) {
        super(context);
        initView(context);
    }

    public SleepStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SleepStopWatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    /**
     * All constructors end here, so the layout is inflated and the click listeners are attached
     * however the view is built.
     */
    private void initView(Context context) {
        mContext = context;
        mIs24Format = Util.is24Format(mContext);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stopwatch_for_sleep, this, true);
        View toggleControlLayout = findViewById(R.id.layoutTimeInStopWatchSL);
        // The time area stays invisible until updateUi first makes it visible, which avoids
        // showing empty text before any tick.
        toggleControlLayout.setVisibility(View.INVISIBLE);
        toggleControlLayout = findViewById(R.id.toggleControlLayoutForSL);
        toggleControlLayout.setOnClickListener(mSleepToggleClickListener);
        toggleControlLayout = findViewById(R.id.sleepTypeControlLayout);
        toggleControlLayout.setOnClickListener(mSleepTypeControlClickListener);
        toggleControlLayout = findViewById(R.id.detailControlLayoutForSL);
        toggleControlLayout.setOnClickListener(mSleepDetailClickListener);
        toggleControlLayout = findViewById(R.id.finishControlLayoutForSL);
        toggleControlLayout.setOnClickListener(mSleepFinishClickListener);
        tvSleepStartTime = (TextView) findViewById(R.id.sleepStartTimeOnSL);
        tvTotalSpentTimeForSL = (TextView) findViewById(R.id.sleepTimeOnSL);
        tvSpentTimeForSL = (TextView) findViewById(R.id.tvTotalSpentTimeOnSL);
        tvSpentTimeMsgForSL = (TextView) findViewById(R.id.tvTotalSpentTimeMsgOnSL);
        ivToggleControlBackgroundForSL = (ImageView) findViewById(R.id.toggleControlBackgroundOnSL);
        ivSleepTypeControlForegroundForSL = (ImageView) findViewById(R.id.sleepTypeControlForeground);
        layoutTimeInStopWatchSL = (ViewGroup) findViewById(R.id.layoutTimeInStopWatchSL);
    }

    public void init(StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener,
                     StopWatchManager.OnStopWatchDataListener onStopWatchDataListener) {
        this.onStopWatchUpdaterListener = onStopWatchUpdaterListener;
        this.onStopWatchDataListener = onStopWatchDataListener;
        // The stopwatch is tied to whichever baby is current at init time; switching babies needs
        // another init to follow.
        mStopWatchSleep = new StopWatchBasic(mContext, "sleep", BabyListManager.getInstance().getCurrentBabyId());
        mStopWatchSleep.setStatusChangeListener(mStopWatchSleepStatusChangeListener);
        // The panel starts hidden; only a status change that goes through
        // enableQuickPanelForSleep(true) reveals it.
        hide();
    }

    public void hide() {
        //hide detail UI
        ViewGroup stopwatchLayout = (ViewGroup) findViewById(R.id.stopwatch_layout_for_sleep);
        stopwatchLayout.setVisibility(GONE);
    }

    public void start(String itemId, long startMillis) {
        mStopWatchSleep.start(itemId, startMillis);
    }

    public void reset() {
        mStopWatchSleep.reset();
    }

    public void resetAll() {
        mStopWatchSleep.reset();
        mStopWatchSleep.removeStatusAll();
    }

    /**
     * Restores persisted stopwatch state and, if needed, links it to a record by tempId.
     */
    public void loadStatus() {
        mStopWatchSleep.loadStatus();
        // No tempId but a database key (zero or more) or an activityId means state saved in the
        // older legacy format. The tempId is looked up once and saved, so later loads skip this
        // branch.
        if (TextUtils.isEmpty(mStopWatchSleep.tempId) && (mStopWatchSleep.keyIdOfDB >= 0 || !TextUtils.isEmpty(mStopWatchSleep.activityId))) {
            //case of update->older version an then updated version. We need to link now. this only needs for the first time.
            if (onStopWatchDataListener != null) {
                String tempId = onStopWatchDataListener.getKeyTempIdFromLegacyInfo(mStopWatchSleep.keyIdOfDB, mStopWatchSleep.activityId);
                mStopWatchSleep.tempId = tempId;
                mStopWatchSleep.saveStatus();
            }
        }
    }

    public StopWatchBasic getStopWatchSleep() {
        return mStopWatchSleep;
    }

    /**
     * Both preferences default to true, so the panel can be shown unless the user turned off
     * either the whole feature or sleep tracking.
     */
    public void enableQuickPanelForSleep(boolean enable) {
        ViewGroup stopwatchLayout = (ViewGroup) findViewById(R.id.stopwatch_layout_for_sleep);
        final SharedPreferences sharedPref = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        boolean isUseStopWatch = sharedPref.getBoolean("UseStopWatchFeature", true);
        boolean isUseStopWatchForSleep = sharedPref.getBoolean("UseStopWatchForSleep", true);
        if (isUseStopWatch && isUseStopWatchForSleep) {
            if (enable)
                stopwatchLayout.setVisibility(VISIBLE);
            else
                stopwatchLayout.setVisibility(GONE);
        } else {
            // When the feature is off, the updater is also stopped, so no ticks keep running for a
            // hidden panel.
            stopStopWatchUpdater();
            stopwatchLayout.setVisibility(GONE);
        }
    }


    /**
     * These view references are filled by initView and used only by updateUi.
     */
    ImageView ivToggleControlBackgroundForSL;
    ImageView ivSleepTypeControlForegroundForSL;
    TextView tvSleepStartTime;
    TextView tvTotalSpentTimeForSL;
    TextView tvSpentTimeForSL;
    TextView tvSpentTimeMsgForSL;
    ViewGroup layoutTimeInStopWatchSL;

    /**
     * The toggle only switches between started and paused; taps in any other status do nothing.
     */
    View.OnClickListener mSleepToggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mStopWatchSleep.status) {
                case StopWatchBasic.STATUS_START:
                    mStopWatchSleep.pause();
                    break;
                case StopWatchBasic.STATUS_PAUSE:
                    mStopWatchSleep.resume();
                    break;
            }
        }
    };

    /**
     * Switches between day and night sleep; any other subType is left unchanged. The updater is
     * restarted so the icon refreshes on the next tick.
     */
    View.OnClickListener mSleepTypeControlClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if ("day".equals(mStopWatchSleep.subType)) {
                mStopWatchSleep.setSubType("night");
            } else if ("night".equals(mStopWatchSleep.subType)) {
                mStopWatchSleep.setSubType("day");
            }
            startStopWatchUpdater();
        }
    };

    /**
     * Opens the editor for the record linked to the running stopwatch, identified by tempId.
     */
    View.OnClickListener mSleepDetailClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onStopWatchDataListener != null) {
                onStopWatchDataListener.onGoToEdit(mStopWatchSleep.tempId);
            }
        }
    };

    /**
     * The record is not saved here; saving happens in the status listener's STATUS_END branch.
     */
    View.OnClickListener mSleepFinishClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopWatchSleep.finish();
        }
    };

    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;
    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;

    /**
     * Both updater helpers do nothing until init has supplied a listener.
     */
    private void startStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null) {
            onStopWatchUpdaterListener.onStartStopWatchUpdater();
        }
    }

    private void stopStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null) {
            onStopWatchUpdaterListener.onStopStopWatchUpdater();
        }
    }

    /**
     * Called per tick with the current time in millis; isCountToggled alternates between calls to
     * produce a blinking effect. Nothing is updated unless the stopwatch is playing.
     */
    public void updateUi(Activity activity, long millis, final boolean isCountToggled) {
        if (mStopWatchSleep.isPlaying()) {
            final String spentTimeStr = mStopWatchSleep.getSpentTimeString(millis);
            String spentTimeMsgStr = mStopWatchSleep.getSpentTimeMsgString();
            int toggleConrolResId;
            int sleepTypeResId;

            // Paused shows the bold circle. A started stopwatch alternates between the toggle
            // circle with the sleeping message and the plain circle. Any other playing status
            // falls back to the plain circle.
            if (mStopWatchSleep.status == StopWatchBasic.STATUS_PAUSE) {
                toggleConrolResId = R.drawable.circle_bold;
            } else if (mStopWatchSleep.status == StopWatchBasic.STATUS_START) {
                if (isCountToggled) {
                    spentTimeMsgStr = mContext.getString(R.string.sleeping);
                    toggleConrolResId = R.drawable.circle_toggle;
                } else {
                    toggleConrolResId = R.drawable.circle;
                }
            } else {
                toggleConrolResId = R.drawable.circle;
            }

            // Any subType other than day, including night, gets the moon icon.
            if ("day".equals(mStopWatchSleep.subType)) {
                sleepTypeResId = R.drawable.ic_wb_sunny_white_24dp;
            } else {
                sleepTypeResId = R.drawable.ic_brightness_3_white_24dp;
            }
            if (tvSpentTimeForSL != null) {
                // Copies into final locals so the Runnable below can capture values that were
                // picked by branching.
                final String finalSpentTimeMsgStr = spentTimeMsgStr;
                final int finalToggleConrolResId = toggleConrolResId;
                final int finalSleepTypeResId = sleepTypeResId;
                // Posts the view changes to the UI thread, so updateUi may be called from the
                // updater's thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //update time.
                        tvSleepStartTime.setText(EvvoLinUtils.getTimeStringFromMillis(mContext, mStopWatchSleep.startTime, mIs24Format));
                        //update stopwatch
                        layoutTimeInStopWatchSL.setVisibility(View.VISIBLE);
                        // While paused, the time text is hidden on toggled ticks and shown on the
                        // others, so the paused time blinks.
                        if (mStopWatchSleep.status == StopWatchBasic.STATUS_PAUSE && isCountToggled) {
                            tvTotalSpentTimeForSL.setVisibility(View.INVISIBLE);
                            tvSpentTimeForSL.setVisibility(View.INVISIBLE);
                        } else {
                            tvTotalSpentTimeForSL.setVisibility(View.VISIBLE);
                            tvSpentTimeForSL.setVisibility(View.VISIBLE);
                        }
                        tvTotalSpentTimeForSL.setText(spentTimeStr);
                        tvSpentTimeForSL.setText(spentTimeStr);
                        tvSpentTimeMsgForSL.setText(finalSpentTimeMsgStr);
                        ivToggleControlBackgroundForSL.setImageResource(finalToggleConrolResId);
                        ivSleepTypeControlForegroundForSL.setImageResource(finalSleepTypeResId);
                    }
                });
            }
        }
    }
}
