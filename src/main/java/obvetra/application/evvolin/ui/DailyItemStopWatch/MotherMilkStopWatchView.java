/*
 * Runs a two-sided timer panel that follows a StopWatchMotherMilk model and writes each finished
 * session into a DailyRecordItem. init must run first: it creates the model for the current baby
 * id and registers the status listener. Taps on the left, right, detail and finish controls call
 * the model. The model then reports each status change back, and the listener shows or hides the
 * panel and starts or stops the updater through the updater listener. The data listener loads the
 * record by tempId, and on END the listener fills in minutes and a position code and passes the
 * record back.
 */
package obvetra.application.evvolin.ui.DailyItemStopWatch;

import android.app.Activity;
import android.content.Context;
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
import obvetra.application.evvolin.model.StopWatchMotherMilk;

public class MotherMilkStopWatchView extends LinearLayout {
    private static final String TAG = "MotherMilkStopWatchView";
    private Context mContext;
    private StopWatchMotherMilk mStopWatchMotherMilk;

    /**
     * Read once in initView and used only to format the start-time label.
     */
    private boolean mIs24Format = false;
    TextView tvMotherMilkStartTime, tvTotalSpentTime, tvLeftSpentTime, tvLeftSpentTimeMsg, tvRightSpentTime, tvRightSpentTimeMsg;
    ImageView ivLeftControlBackground, ivRightControlBackground;
    ViewGroup layoutTimeInStopWatchMM;
    /**
     * Branch order matters. IDLE is tested first, then the IDLE-to-END jump, then a normal END.
     * Any other status counts as an active session, which shows the panel and starts the updater.
     */
    StopWatchMotherMilk.StatusChangeListener mStopWatchMotherMilkStatusChangeListener = new StopWatchMotherMilk.StatusChangeListener() {
        @Override
        public void statusChanged(final StopWatchMotherMilk s) {
            StringBuilder sb = new StringBuilder();
            sb.append("statusChanged: ");
            sb.append(s.prevStatus);
            sb.append("->");
            sb.append(s.status);

            if (s.status == StopWatchMotherMilk.STATUS_IDLE) {
                enableQuickPanelForMotherMilk(false);
                stopStopWatchUpdater();
            } else if (s.prevStatus == StopWatchMotherMilk.STATUS_IDLE && s.status == StopWatchMotherMilk.STATUS_END) {
                // [UNEXPECTED CASE]
                Log.w(TAG, "Unexpected Case! Status change from IDLE to END");
                // An END that follows IDLE has no session data behind it, so the model is reset
                // without touching any record.
                s.reset();
            } else if (s.status == StopWatchMotherMilk.STATUS_END) {
                // Save Data
                stopStopWatchUpdater();
                enableQuickPanelForMotherMilk(false);

                // Saving needs a tempId to find the record. Without one, the code only logs and
                // then still resets the model further down.
                if (TextUtils.isEmpty(s.tempId) == false) {
                    // Without a data listener there is nowhere to load or save the record, so the
                    // model is reset and the method returns early.
                    if (onStopWatchDataListener == null) {
                        Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                        s.reset();
                        return;
                    }

                    DailyRecordItem dailyRecordItem = onStopWatchDataListener.onLoadData(s.tempId);
                    if (dailyRecordItem == null) {
                        Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                        s.reset();
                        return;
                    }

                    // By default, 30 s is added to each side before the minutes are truncated,
                    // which rounds to the nearest minute. For example, 45,000 ms + 30,000 ms =
                    // 75,000 ms gives 1 min, while 25,000 ms + 30,000 ms gives 0 min. These
                    // offsets are used only in the non-START branch below.
                    long fixedLeftSpentTimeMillis = 30 * 1000;
                    long fixedRightSpentTimeMillis = 30 * 1000;
                    // Sets the position code. If both sides reach 60 s and the position changed
                    // fewer than 2 times, the code is RTL or LTR. With 2 or more changes it is B.
                    // If only left reaches 60 s it is L, if only right it is R, and if neither
                    // does it is U.
                    if (s.leftSpentTime >= 60 * 1000 && s.rightSpentTime >= 60 * 1000) {
                        if (s.countOfPositionChange < 2) {
                            // long spent time for left and right. that means user play 2 times for mother milk.
                            if (s.lastLeftResumeTime > s.lastRightResumeTime) {
                                // first position: RIGHT, later position: LEFT
                                dailyRecordItem.setPosition("RTL");
                                // Here the offsets become the sub-minute remainder of a timestamp
                                // instead of 30 s. The first side uses startTime and the second
                                // side uses its own last resume time. For example, a time 45 s
                                // past a minute boundary gives 45,000 ms.
                                fixedLeftSpentTimeMillis = (s.lastLeftResumeTime % (60 * 1000L));
                                fixedRightSpentTimeMillis = (s.startTime % (60 * 1000L));
                            } else {
                                // first position: LEFT, later position: RIGHT
                                dailyRecordItem.setPosition("LTR");
                                fixedLeftSpentTimeMillis = (s.startTime % (60 * 1000L));
                                fixedRightSpentTimeMillis = (s.lastRightResumeTime % (60 * 1000L));
                            }
                        } else {
                            dailyRecordItem.setPosition("B");
                        }
                    } else if (s.leftSpentTime >= 60 * 1000) {
                        dailyRecordItem.setPosition("L");
                        // Only the side that reached a minute gets the startTime remainder; the
                        // other side keeps the 30 s default.
                        fixedLeftSpentTimeMillis = (s.startTime % (60 * 1000L));
                    } else if (s.rightSpentTime >= 60 * 1000) {
                        dailyRecordItem.setPosition("R");
                        fixedRightSpentTimeMillis = (s.startTime % (60 * 1000L));
                    } else {
                        dailyRecordItem.setPosition("U");
                    }

                    // If the session ends straight from START, all of the mode-5 spent time, plus
                    // the startTime remainder, goes into the first field and the second field is
                    // 0. For example, 20,000 ms + 150,000 ms = 170,000 ms, which gives 2 min.
                    if (s.prevStatus == StopWatchMotherMilk.STATUS_START) {
                        long leftSpentTime = (s.startTime % (60 * 1000L)) + s.getSpentTime(5, s.endTime);
                        int mins = (int) TimeUnit.MILLISECONDS.toMinutes(leftSpentTime);
                        // Capped at 120 minutes.
                        if (mins > 120) {
                            mins = 120;
                        }
                        dailyRecordItem.setSpentTime(mins);
                        dailyRecordItem.setSpentTime2(0);
                    } else {
                        int leftMin = (int)TimeUnit.MILLISECONDS.toMinutes(s.leftSpentTime + fixedLeftSpentTimeMillis),
                                rightMin = (int)TimeUnit.MILLISECONDS.toMinutes(s.rightSpentTime + fixedRightSpentTimeMillis);
                        // Each side is capped on its own, so the two fields together can reach 240
                        // minutes.
                        if (leftMin > 120) {
                            leftMin = 120;
                        }

                        if (rightMin > 120) {
                            rightMin = 120;
                        }

                        dailyRecordItem.setSpentTime(leftMin);
                        dailyRecordItem.setSpentTime2(rightMin);
                    }
                    // Once the combined minutes reach 120, the end time is worked out from
                    // startTime rather than taken from endTime. For example, 120 + 30 min gives
                    // startTime + 9,000,000 ms. The int product peaks at 240 × 60,000 =
                    // 14,400,000, which fits in an int.
                    if (dailyRecordItem.getSpentTime() + dailyRecordItem.getSpentTime2() >= 120) {
                        dailyRecordItem.setEndMillis(s.startTime + (dailyRecordItem.getSpentTime() + dailyRecordItem.getSpentTime2()) * 60 * 1000);
                    } else {
                        dailyRecordItem.setEndMillis(s.endTime);
                    }
                    // The record is marked dirty and stamped with the current time before it is
                    // handed to the listener.
                    dailyRecordItem.setDirty(1);
                    dailyRecordItem.setUpdatedAt(System.currentTimeMillis());
                    if (onStopWatchDataListener != null) {
                        // The flag passed is the inverse of finishByReplacement.
                        onStopWatchDataListener.onUpdateData(dailyRecordItem, !s.finishByReplacement);
                    }

                } else {
                    Log.e(TAG, "Check this case! 23423423");
                }
                // Reached after a save and also after the missing-tempId log, so every END leaves
                // the model reset.
                s.reset();
            } else {
                enableQuickPanelForMotherMilk(true);
                startStopWatchUpdater();
            }
        }
    };
    /**
     * Both listeners are set only in init, and every use checks them for null.
     */
    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;
    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;

    public MotherMilkStopWatchView(Context context) {
        super(context);
        initView(context);
    }

    public MotherMilkStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MotherMilkStopWatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors share this method. It inflates the layout into this view, attaches
     * the click listeners and caches the child views that updateUi writes to.
     */
    private void initView(Context context) {
        mContext = context;

        mIs24Format = Util.is24Format(mContext);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stopwatch_for_mother_milk, this, true);

        // The time row stays hidden until the first updateUi call makes it visible.
        findViewById(R.id.layoutTimeInStopWatchMM).setVisibility(INVISIBLE);
        findViewById(R.id.leftControlLayout).setOnClickListener(mMotherMilkLeftClickListener);
        findViewById(R.id.rightControlLayout).setOnClickListener(mMotherMilkRightClickListener);
        findViewById(R.id.detailControlLayout).setOnClickListener(mMotherMilkDetailClickListener);
        findViewById(R.id.finishControlLayout).setOnClickListener(mMotherMilkFinishClickListener);

        tvMotherMilkStartTime = (TextView) findViewById(R.id.motherMilkStartTime);
        tvTotalSpentTime = (TextView) findViewById(R.id.motherMilkSpentTime);
        tvLeftSpentTime = (TextView) findViewById(R.id.tvLeftSpentTime);
        tvLeftSpentTimeMsg = (TextView) findViewById(R.id.tvLeftSpentTimeMsg);
        tvRightSpentTime = (TextView) findViewById(R.id.tvRightSpentTime);
        tvRightSpentTimeMsg = (TextView) findViewById(R.id.tvRightSpentTimeMsg);
        ivLeftControlBackground = (ImageView) findViewById(R.id.leftControlBackground);
        ivRightControlBackground = (ImageView) findViewById(R.id.rightControlBackground);
        layoutTimeInStopWatchMM = (ViewGroup) findViewById(R.id.layoutTimeInStopWatchMM);
    }

    /**
     * Must be called before start, reset, loadStatus, updateUi or any click, because all of them
     * use mStopWatchMotherMilk, which is created here.
     */
    public void init(StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener, StopWatchManager.OnStopWatchDataListener onStopWatchDataListener) {
        this.onStopWatchUpdaterListener = onStopWatchUpdaterListener;
        this.onStopWatchDataListener = onStopWatchDataListener;
        mStopWatchMotherMilk = new StopWatchMotherMilk(mContext, BabyListManager.getInstance().getCurrentBabyId());
        mStopWatchMotherMilk.setStatusChangeListener(mStopWatchMotherMilkStatusChangeListener);
        hide();
    }

    public void hide() {
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.stopwatch_layout_for_mother_milk);
        viewGroup.setVisibility(View.GONE);
    }

    /**
     * Hands the record's tempId and creation time to the model. The model's status change then
     * reaches the listener above.
     */
    public void start(String tempId, long createdAt) {
        mStopWatchMotherMilk.start(tempId, createdAt);
    }

    public void reset() {
        mStopWatchMotherMilk.reset();
    }

    /**
     * Unlike reset, this also calls removeStatusAll on the model.
     */
    public void resetAll() {
        mStopWatchMotherMilk.reset();
        mStopWatchMotherMilk.removeStatusAll();
    }

    /**
     * The resolved tempId is written back with saveStatus. If no data listener is set, tempId
     * stays empty and a later END logs instead of saving.
     */
    public void loadStatus() {
        mStopWatchMotherMilk.loadStatus();

        // Legacy status may lack a tempId; resolve it from the DB key or activity id
        if (TextUtils.isEmpty(mStopWatchMotherMilk.tempId) && (mStopWatchMotherMilk.keyIdOfDB >= 0 ||
                TextUtils.isEmpty(mStopWatchMotherMilk.activityId) == false)) {
            if (onStopWatchDataListener != null) {
                String tempId = onStopWatchDataListener.getKeyTempIdFromLegacyInfo(mStopWatchMotherMilk.keyIdOfDB,
                        mStopWatchMotherMilk.activityId);
                mStopWatchMotherMilk.tempId = tempId;
                mStopWatchMotherMilk.saveStatus();
            }
        }
    }

    public StopWatchMotherMilk getStopWatchMotherMilk() {
        return mStopWatchMotherMilk;
    }

    /**
     * The panel can be visible only when both preference flags are true; each defaults to true
     * when it is missing. If either flag is off, the panel is hidden and the updater is stopped
     * whatever show says.
     */
    public void enableQuickPanelForMotherMilk(boolean show) {
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.stopwatch_layout_for_mother_milk);
        boolean isEnabledStopWatchFeature = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .getBoolean("UseStopWatchFeature", true);
        boolean isEnabledStopWatchForMM = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .getBoolean("UseStopWatchForMotherMilk", true);
        if (isEnabledStopWatchFeature && isEnabledStopWatchForMM) {
            if (show) {
                viewGroup.setVisibility(View.VISIBLE);
            } else {
                viewGroup.setVisibility(View.GONE);
            }
        } else {
            stopStopWatchUpdater();
            viewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if no updater listener was given to init.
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
     * In START, the left tap calls leftStop. From LEFT_STOP, RIGHT_STOP or RIGHT_START it calls
     * leftStart, which switches to or resumes the left side. In LEFT_START it pauses. In IDLE or
     * any other status it calls leftStart.
     */
    View.OnClickListener mMotherMilkLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mStopWatchMotherMilk.status) {
                case StopWatchMotherMilk.STATUS_START:
                    mStopWatchMotherMilk.leftStop();
                    break;
                case StopWatchMotherMilk.STATUS_LEFT_STOP:
                case StopWatchMotherMilk.STATUS_RIGHT_STOP:
                    mStopWatchMotherMilk.leftStart();
                    break;
                case StopWatchMotherMilk.STATUS_RIGHT_START:
                    mStopWatchMotherMilk.leftStart();
                    break;
                case StopWatchMotherMilk.STATUS_LEFT_START:
                    // Pause
                    mStopWatchMotherMilk.pause();
                    break;
                case StopWatchMotherMilk.STATUS_IDLE:
                default:
                    mStopWatchMotherMilk.leftStart();
                    break;
            }
        }
    };


    /**
     * Mirrors the left listener. START calls rightStop, LEFT_START switches to the right side,
     * RIGHT_START pauses, and every other status calls rightStart.
     */
    View.OnClickListener mMotherMilkRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mStopWatchMotherMilk.status) {
                case StopWatchMotherMilk.STATUS_START:
                    mStopWatchMotherMilk.rightStop();
                    break;
                case StopWatchMotherMilk.STATUS_LEFT_STOP:
                case StopWatchMotherMilk.STATUS_RIGHT_STOP:
                case StopWatchMotherMilk.STATUS_LEFT_START:
                    mStopWatchMotherMilk.rightStart();
                    break;
                case StopWatchMotherMilk.STATUS_RIGHT_START:
                    // Pause
                    mStopWatchMotherMilk.pause();
                    break;
                case StopWatchMotherMilk.STATUS_IDLE:
                default:
                    mStopWatchMotherMilk.rightStart();
                    break;
            }
        }
    };

    /**
     * Opens the editor for the current tempId, which may be empty if none is set.
     */
    View.OnClickListener mMotherMilkDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onStopWatchDataListener != null) {
                onStopWatchDataListener.onGoToEdit(mStopWatchMotherMilk.tempId);
            }
        }
    };

    /**
     * Only asks the model to finish. Saving happens in the status listener's END branch.
     */
    View.OnClickListener mMotherMilkFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopWatchMotherMilk.finish();
        }
    };


    /**
     * Text and drawable ids are computed on the calling thread, and only the view updates are
     * posted with runOnUiThread. Nothing is drawn while the model is not playing. isCountToggled
     * switches the blinking frame on and off.
     */
    public void updateUi(Activity activity, final long currentTime, final boolean isCountToggled) {
        if (mStopWatchMotherMilk.isPlaying() == false) {
            return;
        }

        final String totalSpentTimeString = mStopWatchMotherMilk.getSpentTimeString(5, currentTime);
        // left
        final String leftSpentTimeString = mStopWatchMotherMilk.getSpentTimeString(1, currentTime);
        String leftSpentTimeMsgString = mStopWatchMotherMilk.getSpentTimeString(2, currentTime);
        // right
        final String rightSpentTimeString = mStopWatchMotherMilk.getSpentTimeString(3, currentTime);
        String rightSpentTimeMsgString = mStopWatchMotherMilk.getSpentTimeString(4, currentTime);

        // Each side starts as a plain circle and the switch below overrides it by status. A
        // running side blinks the toggle circle and the feeding text on toggled frames while the
        // other side is bold. A stopped side is bold, both sides are bold in PAUSE, and both blink
        // in START.
        int newLeftCircle = R.drawable.circle,
                newRightCircle = R.drawable.circle;

        switch (mStopWatchMotherMilk.status) {
            case StopWatchMotherMilk.STATUS_RIGHT_START:
                if (isCountToggled) {
                    rightSpentTimeMsgString = mContext.getString(R.string.feeding_mother_milk);
                    newRightCircle = R.drawable.circle_toggle;
                }
                newLeftCircle = R.drawable.circle_bold;
                break;
            case StopWatchMotherMilk.STATUS_LEFT_START:
                if (isCountToggled) {
                    leftSpentTimeMsgString = mContext.getString(R.string.feeding_mother_milk);
                    newLeftCircle = R.drawable.circle_toggle;
                }
                newRightCircle = R.drawable.circle_bold;
                break;
            case StopWatchMotherMilk.STATUS_LEFT_STOP:
                newLeftCircle = R.drawable.circle_bold;
                break;
            case StopWatchMotherMilk.STATUS_START:
                if (isCountToggled == false) {
                    newLeftCircle = R.drawable.circle;
                    newRightCircle = R.drawable.circle;
                } else {
                    newLeftCircle = R.drawable.circle_toggle;
                    newRightCircle = R.drawable.circle_toggle;
                }
                break;
            case StopWatchMotherMilk.STATUS_RIGHT_STOP:
                newRightCircle = R.drawable.circle_bold;
                break;
            case StopWatchMotherMilk.STATUS_PAUSE:
                newRightCircle = R.drawable.circle_bold;
                newLeftCircle = R.drawable.circle_bold;
                break;
        }

        // The values are copied into final locals so the anonymous Runnable can capture them.
        // Nothing is posted if the total view was not found.
        if (tvTotalSpentTime != null) {
            final String lastLeftSpentTimeMsgString = leftSpentTimeMsgString;
            final String lastRightSpentTimeMsgString = rightSpentTimeMsgString;
            final int lastLeftCircle = newLeftCircle;
            final int lastRightCircle = newRightCircle;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvMotherMilkStartTime.setText(EvvoLinUtils.getTimeStringFromMillis(mContext, mStopWatchMotherMilk.startTime, mIs24Format));
                    layoutTimeInStopWatchMM.setVisibility(VISIBLE);
                    // When stopped or paused, the total is hidden on toggled frames, so it blinks
                    // in those states.
                    if ((mStopWatchMotherMilk.status == StopWatchMotherMilk.STATUS_LEFT_STOP ||
                            mStopWatchMotherMilk.status == StopWatchMotherMilk.STATUS_RIGHT_STOP ||
                            mStopWatchMotherMilk.status == StopWatchMotherMilk.STATUS_PAUSE
                    ) && isCountToggled) {
                        tvTotalSpentTime.setVisibility(INVISIBLE);
                    } else {
                        tvTotalSpentTime.setVisibility(VISIBLE);
                    }
                    tvTotalSpentTime.setText(totalSpentTimeString);
                    tvLeftSpentTime.setText(leftSpentTimeString);
                    tvLeftSpentTimeMsg.setText(lastLeftSpentTimeMsgString);
                    tvRightSpentTime.setText(rightSpentTimeString);
                    tvRightSpentTimeMsg.setText(lastRightSpentTimeMsgString);
                    // The circle drawables are replaced on every call, so a status change shows up
                    // on the next update.
                    ivLeftControlBackground.setImageResource(lastLeftCircle);
                    ivRightControlBackground.setImageResource(lastRightCircle);
                }
            });
        }
    }
}
