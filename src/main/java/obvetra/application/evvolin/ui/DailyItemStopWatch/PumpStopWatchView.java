/*
 * Shows a quick panel for a pumping stopwatch: it turns taps on the left, right, both-at-once,
 * finish and detail controls into calls on a StopWatchPump, and it draws the pump's times. The
 * constructors only inflate and wire the views, and init must run before any other public method
 * because it creates the pump. Each status change comes back through
 * mStopWatchPumpStatusChangeListener, which shows or hides the panel and starts or stops the
 * external updater. On END it turns the recorded times into a DailyRecordItem and hands it to the
 * data listener. updateUi draws one tick from the time and blink flag its caller supplies.
 */
package obvetra.application.evvolin.ui.DailyItemStopWatch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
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
import obvetra.application.evvolin.model.StopWatchPump;

public class PumpStopWatchView extends LinearLayout {

    private static final String TAG = "PumpStopWatchView";
    /**
     * Read once in initView, so a change to the system clock format only takes effect in a newly
     * built view.
     */
    private boolean mIs24Format = false;

    /**
     * Hidden in initView and made visible by the first updateUi call that runs while the pump is
     * playing, so no stale times show before then.
     */
    ViewGroup layoutTimeInStopWatchMMP;
    TextView tvPumpStartTime;
    TextView tvTotalSpentTime;
    TextView tvLeftSpentTime;
    TextView tvLeftSpentTimeMsg;
    TextView tvRightSpentTime;
    TextView tvRightSpentTimeMsg;
    ImageView ivLeftControlBackground;
    ImageView ivRightControlBackground;
    ImageView ivBothAtOnceControlBackground;

    private Context mContext;
    /**
     * Null until init runs, and every public method except hide and enableQuickPanelForPump
     * dereferences it.
     */
    private StopWatchPump mStopWatchPump;

    /**
     * Both listeners stay null until init, and every use checks them first, so a missing listener
     * skips the callback instead of failing.
     */
    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;
    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;

    /**
     * All three constructors hand off to initView, so any view setup belongs there.
     */
    public PumpStopWatchView(Context context) {
        super(context);
        initView(context);
    }

    public PumpStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PumpStopWatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    /**
     * attachToRoot is true, so the inflated children become children of this LinearLayout and the
     * findViewById calls below search this view's own tree.
     */
    private void initView(Context context) {
        this.mContext = context;
        this.mIs24Format = Util.is24Format(mContext);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stopwatch_for_pump, this, true);

        View bindingLayout = findViewById(R.id.layoutTimeInStopWatchMMP);
        // The time row stays invisible until updateUi has real values to show.
        bindingLayout.setVisibility(INVISIBLE);

        // The click listener fields are anonymous-class field initializers, and these run right
        // after the super constructor, so they are already non-null when this code attaches them.
        View bindingView;
        bindingView = findViewById(R.id.leftControlLayout);
        bindingView.setOnClickListener(mPumpLeftClickListener);
        bindingView = findViewById(R.id.rightControlLayout);
        bindingView.setOnClickListener(mPumpRightClickListener);
        bindingView = findViewById(R.id.detailControlLayout);
        bindingView.setOnClickListener(mPumpDetailClickListener);
        bindingView = findViewById(R.id.finishControlLayout);
        bindingView.setOnClickListener(mPumpFinishClickListener);
        bindingView = findViewById(R.id.bothAtOnceControlLayout);
        bindingView.setOnClickListener(mPumpBothAtOnceClickListener);

        tvPumpStartTime = (TextView) findViewById(R.id.tvPumpStartTime);
        tvTotalSpentTime = (TextView) findViewById(R.id.tvPumpSpentTime);
        tvLeftSpentTime = (TextView) findViewById(R.id.tvLeftSpentTime);
        tvLeftSpentTimeMsg = (TextView) findViewById(R.id.tvLeftSpentTimeMsg);
        tvRightSpentTime = (TextView) findViewById(R.id.tvRightSpentTime);
        tvRightSpentTimeMsg = (TextView) findViewById(R.id.tvRightSpentTimeMsg);
        ivLeftControlBackground = (ImageView) findViewById(R.id.leftControlBackground);
        ivRightControlBackground = (ImageView) findViewById(R.id.rightControlBackground);
        ivBothAtOnceControlBackground = (ImageView) findViewById(R.id.bothAtOnceControlBackground);
        layoutTimeInStopWatchMMP = (ViewGroup) findViewById(R.id.layoutTimeInStopWatchMMP);
    }

    /**
     * Builds a new pump for the baby that is current at call time. Calling it again replaces the
     * pump, and the old one keeps nothing from this view. The panel starts hidden until a status
     * change shows it.
     */
    public void init(StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener, StopWatchManager.OnStopWatchDataListener onStopWatchDataListener) {
        this.onStopWatchUpdaterListener = onStopWatchUpdaterListener;
        this.onStopWatchDataListener = onStopWatchDataListener;
        mStopWatchPump = new StopWatchPump(mContext, BabyListManager.getInstance().getCurrentBabyId());
        mStopWatchPump.setStatusChangeListener(mStopWatchPumpStatusChangeListener);
        hide();
    }

    /**
     * Only hides the panel and leaves the updater running; the status listener stops that
     * separately.
     */
    public void hide() {
        ViewGroup stopWatchLayout = (ViewGroup) findViewById(R.id.stopwatch_layout_for_pump);
        stopWatchLayout.setVisibility(View.GONE);
    }

    /**
     * The tempId given here is what the END branch later passes to onLoadData to find the record
     * it fills in.
     */
    public void start(String tempId, long keyIdOfDB) {
        mStopWatchPump.start(tempId, keyIdOfDB);
    }

    public void reset() {
        mStopWatchPump.reset();
    }

    /**
     * Unlike reset, this also clears the pump's stored status, so a later loadStatus has nothing
     * left to restore.
     */
    public void resetAll() {
        mStopWatchPump.reset();
        mStopWatchPump.removeStatusAll();
    }

    public void loadStatus() {
        mStopWatchPump.loadStatus();

        // Handle legacy data that doesn't have `tempId` but has `keyIdOfDB` or `activityId`.
        if (TextUtils.isEmpty(mStopWatchPump.tempId)
                && (mStopWatchPump.keyIdOfDB >= 0 || !TextUtils.isEmpty(mStopWatchPump.activityId))
                && onStopWatchDataListener != null
                ) {
            // The listener maps the old keyIdOfDB or activityId to a tempId. Saving it right away
            // means the next loadStatus reads the tempId directly.
            String tempId = onStopWatchDataListener.getKeyTempIdFromLegacyInfo(mStopWatchPump.keyIdOfDB, mStopWatchPump.activityId);
            mStopWatchPump.tempId = tempId;
            mStopWatchPump.saveStatus();
        }
    }

    public StopWatchPump getStopWatchPump() {
        return mStopWatchPump;
    }

    /**
     * Both preferences default to true. If either one is false, the panel is hidden and the
     * updater stopped whatever bEnable is; for example, UseStopWatchForMotherMilkPump false with
     * bEnable true still gives GONE. With both true and bEnable false, only visibility changes and
     * the updater is left to the caller.
     */
    public void enableQuickPanelForPump(boolean bEnable) {
        ViewGroup stopWatchLayout = (ViewGroup) findViewById(R.id.stopwatch_layout_for_pump);
        boolean bFlag = mContext.getSharedPreferences("evvolin_pref", 0).getBoolean("UseStopWatchFeature", true);
        boolean bFlag2 = mContext.getSharedPreferences("evvolin_pref", 0).getBoolean("UseStopWatchForMotherMilkPump", true);
        if (bFlag && bFlag2) {
            if (bEnable) {
                stopWatchLayout.setVisibility(View.VISIBLE);
            } else {
                stopWatchLayout.setVisibility(View.GONE);
            }
        } else {
            stopStopWatchUpdater();
            stopWatchLayout.setVisibility(View.GONE);
        }
    }

    private void startStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null)
            onStopWatchUpdaterListener.onStartStopWatchUpdater();
    }

    private void stopStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null)
            onStopWatchUpdaterListener.onStopStopWatchUpdater();
    }

    /**
     * Branches are checked in order. IDLE hides the panel, and an IDLE to END jump only resets.
     * Any other END writes the session to its record, and every remaining status shows the panel
     * and keeps the updater ticking.
     */
    StopWatchPump.StatusChangeListener mStopWatchPumpStatusChangeListener = new StopWatchPump.StatusChangeListener() {
        @Override
        public void statusChanged(final StopWatchPump caller) {
            if (caller.status == StopWatchPump.STATUS_IDLE) {
                enableQuickPanelForPump(false);
                stopStopWatchUpdater();
            } else if (caller.prevStatus == StopWatchPump.STATUS_IDLE && caller.status == StopWatchPump.STATUS_END) {
                Log.w(TAG, "Unexpected Case! Status change from IDLE to END");
                // No record is written for this jump, because a session that never left IDLE has
                // no times to save.
                caller.reset();
            } else if (caller.status == StopWatchPump.STATUS_END) {
                // The updater is stopped before the record is built, so no tick redraws the panel
                // while the pump is being reset.
                stopStopWatchUpdater();
                enableQuickPanelForPump(false);
                if (TextUtils.isEmpty(caller.tempId) == false) {
                    DailyRecordItem dailyRecordItem;
                    if (onStopWatchDataListener == null) {
                        Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                        caller.reset();
                        return;
                    }

                    dailyRecordItem = onStopWatchDataListener.onLoadData(caller.tempId);
                    if (dailyRecordItem == null) {
                        Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                        caller.reset();
                        return;
                    }

                    // Each side's time gets a fraction added before it is floored to minutes. The
                    // default of 30 s makes that flooring round half up: 90,000 ms plus 30,000
                    // gives 2 minutes, while 89,999 ms gives 1.
                    long leftFraction = 1000 * 30;
                    long rightFraction = 1000 * 30;
                    // Position codes: both sides at once, a single switch in one of two orders,
                    // several switches, one side only, or neither side reaching a full minute.
                    if (caller.bothAtOnce) {
                        dailyRecordItem.setPosition("BL=R");
                    } else {
                        // 1 min = 60000 ms
                        if (caller.leftSpentTime >= (1000 * 60) && caller.rightSpentTime >= (1000 * 60)) {
                            // With fewer than two position changes the session counts as one
                            // switch. The side resumed last comes second, so a later left resume
                            // gives right-to-left.
                            if (caller.countOfPositionChange < 2) {
                                if (caller.lastLeftResumeTime > caller.lastRightResumeTime) {
                                    dailyRecordItem.setPosition("RTL");
                                    // The fraction becomes the milliseconds past the minute of the
                                    // clock time that side began. Flooring then counts the
                                    // clock-minute boundaries crossed: a start at :45 s plus 30 s
                                    // spent gives 75,000 ms, which is 1 minute.
                                    leftFraction = caller.lastLeftResumeTime % (1000 * 60);
                                    rightFraction = caller.startTime % (1000 * 60);
                                } else {
                                    dailyRecordItem.setPosition("LTR");
                                    leftFraction = caller.startTime % (1000 * 60);
                                    rightFraction = caller.lastRightResumeTime % (1000 * 60);
                                }
                            } else {
                                // Two or more changes can't be put in a single order, so the
                                // record just says both and keeps the 30 s rounding.
                                dailyRecordItem.setPosition("B");
                            }
                        } else if (caller.leftSpentTime >= (1000 * 60)) {
                            dailyRecordItem.setPosition("L");
                            leftFraction = caller.startTime % (1000 * 60);
                        } else if (caller.rightSpentTime >= (1000 * 60)) {
                            dailyRecordItem.setPosition("R");
                            rightFraction = caller.startTime % (1000 * 60);
                        } else {
                            // Neither side reached a minute, so both fractions stay at 30 s and
                            // each side rounds to 0 or 1 minute.
                            dailyRecordItem.setPosition("U");
                        }
                    }

                    int leftSpentTimeMin = 0;
                    int rightSpentTimeMin = 0;
                    // A session that ended straight from START never picked a side. Its whole
                    // total, mode 5 up to endTime, goes into the first spent time and the second
                    // stays 0.
                    if (caller.prevStatus == StopWatchPump.STATUS_START) {
                        // Adds the start's seconds-past-minute, as in the side cases: a start at
                        // :50 s with 100,000 ms spent gives 150,000 ms, which is 2 minutes.
                        long spentTime = caller.getSpentTime(5, caller.endTime) + (caller.startTime % (1000 * 60));
                        leftSpentTimeMin = (int) TimeUnit.MILLISECONDS.toMinutes(spentTime);
                        if (leftSpentTimeMin > 120)
                            leftSpentTimeMin = 120;
                    } else {
                        // Each side is capped at 120 minutes on its own, so the total can reach
                        // 240.
                        leftSpentTimeMin = (int) TimeUnit.MILLISECONDS.toMinutes(caller.leftSpentTime + leftFraction);
                        rightSpentTimeMin = (int) TimeUnit.MILLISECONDS.toMinutes(caller.rightSpentTime + rightFraction);
                        if (leftSpentTimeMin > 120)
                            leftSpentTimeMin = 120;
                        if (rightSpentTimeMin > 120)
                            rightSpentTimeMin = 120;
                    }

                    dailyRecordItem.setSpentTime(leftSpentTimeMin);
                    dailyRecordItem.setSpentTime2(rightSpentTimeMin);
                    // Once the two times add up to 120 minutes or more, the end is computed from
                    // the capped minutes and not from endTime. For example, 120 plus 30 gives
                    // startTime plus 150 × 60,000 ms.
                    if (dailyRecordItem.getSpentTime() + dailyRecordItem.getSpentTime2() >= 120) {
                        dailyRecordItem.setEndMillis(caller.startTime + (1000 * 60) * (dailyRecordItem.getSpentTime() + dailyRecordItem.getSpentTime2()));
                    } else {
                        dailyRecordItem.setEndMillis(caller.endTime);
                    }

                    // Marked dirty and stamped with the current wall-clock time, so the updated
                    // record counts as changed.
                    dailyRecordItem.setDirty(1);
                    dailyRecordItem.setUpdatedAt(System.currentTimeMillis());
                    // The flag is the inverse of finishByReplacement, so a session ended by being
                    // replaced passes false.
                    if (onStopWatchDataListener != null)
                        onStopWatchDataListener.onUpdateData(dailyRecordItem, !caller.finishByReplacement);
                } else {
                    // An END with no tempId has no record to update; it is only logged and still
                    // falls through to the reset below.
                    Log.e(TAG, "Check this case! abc423423");
                }
                // Every END path resets the pump, including the early returns above, so a failed
                // write never leaves the stopwatch stuck at END.
                caller.reset();
            } else {
                enableQuickPanelForPump(true);
                startStopWatchUpdater();
            }
        }
    };

    /**
     * Left-tap state machine. When right is running or a side is stopped, the tap switches to
     * left, or to both when bothAtOnce is set. When left or both are running, it pauses. In START
     * it calls leftStop. Any other status, such as pause or idle, starts left or both.
     */
    View.OnClickListener mPumpLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (mStopWatchPump.status) {
                case StopWatchPump.STATUS_LEFT_STOP:
                case StopWatchPump.STATUS_RIGHT_STOP:
                case StopWatchPump.STATUS_RIGHT_START:
                    if (mStopWatchPump.bothAtOnce)
                        mStopWatchPump.bothStart();
                    else
                        mStopWatchPump.leftStart();
                    break;
                case StopWatchPump.STATUS_LEFT_START:
                case StopWatchPump.STATUS_BOTH_START:
                    mStopWatchPump.pause();
                    break;
                case StopWatchPump.STATUS_START:
                    mStopWatchPump.leftStop();
                    break;
                default:
                    if (mStopWatchPump.bothAtOnce) {
                        mStopWatchPump.bothStart();
                    } else {
                        mStopWatchPump.leftStart();
                    }
                    break;
            }
        }
    };
    /**
     * Mirror of the left handler with the sides swapped; a tap while left is running switches to
     * right.
     */
    View.OnClickListener mPumpRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (mStopWatchPump.status) {
                case StopWatchPump.STATUS_LEFT_STOP:
                case StopWatchPump.STATUS_RIGHT_STOP:
                case StopWatchPump.STATUS_LEFT_START:
                    if (mStopWatchPump.bothAtOnce)
                        mStopWatchPump.bothStart();
                    else
                        mStopWatchPump.rightStart();
                    break;
                case StopWatchPump.STATUS_RIGHT_START:
                case StopWatchPump.STATUS_BOTH_START:
                    mStopWatchPump.pause();
                    break;
                case StopWatchPump.STATUS_START:
                    mStopWatchPump.rightStop();
                    break;
                default:
                    if (mStopWatchPump.bothAtOnce) {
                        mStopWatchPump.bothStart();
                    } else {
                        mStopWatchPump.rightStart();
                    }
                    break;
            }
        }
    };

    /**
     * Opens the editor for the record tied to the current session's tempId.
     */
    View.OnClickListener mPumpDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onStopWatchDataListener != null)
                onStopWatchDataListener.onGoToEdit(mStopWatchPump.tempId);
        }
    };

    /**
     * Only asks the pump to finish; writing the record is left to the END branch of the status
     * listener.
     */
    View.OnClickListener mPumpFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mStopWatchPump.finish();
        }
    };

    /**
     * Inside the running statuses, a tap turns both-at-once on and starts both sides. Stopped or
     * paused, it only flips the flag through bothStatusOnlyChange without starting anything. While
     * both run, it clears the flag and pauses, and any other status ignores the tap.
     */
    View.OnClickListener mPumpBothAtOnceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (mStopWatchPump.status) {
                case StopWatchPump.STATUS_START:
                case StopWatchPump.STATUS_LEFT_START:
                case StopWatchPump.STATUS_RIGHT_START:
                    mStopWatchPump.bothAtOnce = true;
                    mStopWatchPump.bothStart();
                    break;
                case StopWatchPump.STATUS_LEFT_STOP:
                case StopWatchPump.STATUS_RIGHT_STOP:
                case StopWatchPump.STATUS_PAUSE:
                    mStopWatchPump.bothAtOnce = !mStopWatchPump.bothAtOnce;
                    mStopWatchPump.bothStatusOnlyChange();
                    break;
                case StopWatchPump.STATUS_BOTH_START:
                    mStopWatchPump.bothAtOnce = false;
                    mStopWatchPump.pause();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does nothing unless the pump is playing. As used here, modes 1–4 of getSpentTimeString give
     * the left time, left message, right time and right message, and mode 5 gives the total.
     * isCountToggled alternates between calls, so a running side swaps between two backgrounds and
     * shows the pumping message on toggled ticks, which makes it blink.
     */
    public void updateUi(final Activity activity, final long currentTimeMillis, final boolean isCountToggled) {
        if (mStopWatchPump.isPlaying()) {
            final String totalSpentTimeString = mStopWatchPump.getSpentTimeString(5, currentTimeMillis);
            final String leftSpentTimeString = mStopWatchPump.getSpentTimeString(1, currentTimeMillis);
            String leftSpentTimeMsgString = mStopWatchPump.getSpentTimeString(2, currentTimeMillis);
            final String rightSpentTimeString = mStopWatchPump.getSpentTimeString(3, currentTimeMillis);
            String rightSpentTimeMsgString = mStopWatchPump.getSpentTimeString(4, currentTimeMillis);
            int leftControlBackgroundRes, rightControlBackgroundRes;

            if (mStopWatchPump.status == StopWatchPump.STATUS_LEFT_START) {
                leftControlBackgroundRes = (isCountToggled) ? R.drawable.circle_toggle : R.drawable.circle;
                rightControlBackgroundRes = R.drawable.circle_bold;
                if (isCountToggled) {
                    leftSpentTimeMsgString = mContext.getString(R.string.pumping_mother_milk);
                }
            } else if (mStopWatchPump.status == StopWatchPump.STATUS_RIGHT_START) {
                leftControlBackgroundRes = R.drawable.circle_bold;
                rightControlBackgroundRes = (isCountToggled) ? R.drawable.circle_toggle : R.drawable.circle;
                if (isCountToggled) {
                    rightSpentTimeMsgString = mContext.getString(R.string.pumping_mother_milk);
                }
            } else if (mStopWatchPump.status == StopWatchPump.STATUS_PAUSE) {
                leftControlBackgroundRes = R.drawable.circle_bold;
                rightControlBackgroundRes = R.drawable.circle_bold;
            } else if (mStopWatchPump.status == StopWatchPump.STATUS_START) {
                leftControlBackgroundRes = (isCountToggled) ? R.drawable.circle_toggle : R.drawable.circle;
                rightControlBackgroundRes = (isCountToggled) ? R.drawable.circle_toggle : R.drawable.circle;
            } else if (mStopWatchPump.status == StopWatchPump.STATUS_BOTH_START) {
                leftControlBackgroundRes = (isCountToggled) ? R.drawable.circle_toggle : R.drawable.circle;
                rightControlBackgroundRes = (isCountToggled) ? R.drawable.circle_toggle : R.drawable.circle;
                if (isCountToggled) {
                    leftSpentTimeMsgString = mContext.getString(R.string.pumping_mother_milk);
                    rightSpentTimeMsgString = mContext.getString(R.string.pumping_mother_milk);
                }
            } else if (mStopWatchPump.status == StopWatchPump.STATUS_RIGHT_STOP) {
                leftControlBackgroundRes = R.drawable.circle;
                rightControlBackgroundRes = R.drawable.circle_bold;
            } else if (mStopWatchPump.status == StopWatchPump.STATUS_LEFT_STOP) {
                leftControlBackgroundRes = R.drawable.circle_bold;
                rightControlBackgroundRes = R.drawable.circle;
            } else {
                leftControlBackgroundRes = R.drawable.circle;
                rightControlBackgroundRes = R.drawable.circle;
            }

            // The view changes must run on the UI thread, so the values are copied into final
            // locals first. Anonymous classes can only capture final or effectively final locals,
            // and the message strings are reassigned above.
            if (tvTotalSpentTime != null) {
                // The flag is sampled now so the indicator matches the strings built for this
                // tick, even if a tap changes it before the Runnable runs.
                final boolean bothAtOnce = mStopWatchPump.bothAtOnce;
                final String finalLeftSpentTimeMsgString = leftSpentTimeMsgString;
                final String finalRightSpentTimeMsgString = rightSpentTimeMsgString;
                final int finalLeftControlBackgroundRes = leftControlBackgroundRes;
                final int finalRightControlBackgroundRes = rightControlBackgroundRes;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status and startTime are read inside the Runnable, so they reflect the
                        // pump at the moment it runs on the UI thread, not when updateUi was
                        // called.
                        tvPumpStartTime.setText(EvvoLinUtils.getTimeStringFromMillis(mContext, mStopWatchPump.startTime, mIs24Format));
                        layoutTimeInStopWatchMMP.setVisibility(VISIBLE);

                        if ((mStopWatchPump.status == StopWatchPump.STATUS_LEFT_STOP
                                || mStopWatchPump.status == StopWatchPump.STATUS_RIGHT_STOP
                                || mStopWatchPump.status == StopWatchPump.STATUS_PAUSE)
                                && isCountToggled) {
                            // Hidden totalSpentTime for blinking of spent times
                            tvTotalSpentTime.setVisibility(INVISIBLE);
                        } else {
                            tvTotalSpentTime.setVisibility(VISIBLE);
                        }

                        tvTotalSpentTime.setText(totalSpentTimeString);
                        tvLeftSpentTime.setText(leftSpentTimeString);
                        tvLeftSpentTimeMsg.setText(finalLeftSpentTimeMsgString);
                        tvRightSpentTime.setText(rightSpentTimeString);
                        tvRightSpentTimeMsg.setText(finalRightSpentTimeMsgString);
                        ivLeftControlBackground.setImageResource(finalLeftControlBackgroundRes);
                        ivRightControlBackground.setImageResource(finalRightControlBackgroundRes);
                        // When both-at-once is on, the control is drawn fully opaque and tinted
                        // white. When it is off, it is drawn at 65% opacity and tinted light grey.
                        if (bothAtOnce) {
                            ivBothAtOnceControlBackground.setAlpha(1.0f);
                            ivBothAtOnceControlBackground.setColorFilter(Color.WHITE);
                        } else {
                            ivBothAtOnceControlBackground.setAlpha(0.65f);
                            ivBothAtOnceControlBackground.setColorFilter(0xffd6d6d6);
                        }
                    }
                });
            }
        }
    }
}
