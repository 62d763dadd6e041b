/*
 * A LinearLayout panel for a dry-milk stopwatch that shows the start time and elapsed time, offers
 * plus/minus buttons and a dialog for the amount, and has toggle, detail and finish controls. The
 * constructors inflate and bind the views, but init must be called next, because it creates the
 * StopWatchBasic and stores the two listeners that every other method relies on. Status changes
 * reported by the stopwatch drive the panel: active statuses show it and start an outside updater
 * that calls updateUi, and the end status writes the amount and the capped duration into a
 * DailyRecordItem before resetting. The amount field is mirrored into the stopwatch's sub-data as
 * a float string, and enableQuickPanelForDryMilk reads it back from there.
 */
package obvetra.application.evvolin.ui.DailyItemStopWatch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.StopWatchManager;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.AmountPref;
import obvetra.application.evvolin.model.StopWatchBasic;

public class DryMilkStopWatchView extends LinearLayout {
    private static final String TAG = "DryMilkStopWatchView";

    ViewGroup layoutTimeInStopWatchDM;
    TextView tvDryMilkStartTime;
    TextView tvSpentTimeForDM;
    TextView tvSpentTimeMsgForDM;
    ImageView ivToggleControlBackgroundForDM;
    EditText etTotalAmountForDM;
    TextView tvAmountUnitForDM;
    /**
     * Read once in initView, so a change to the device's clock format is only picked up when the
     * view is built again.
     */
    boolean mIs24Format = false;

    private Context mContext;
    private Activity mActivity;

    /**
     * Chooses the step size (5 or 0.2) and the upper bound (500 or 17) for the amount; it is read
     * once, in init.
     */
    private boolean mIsStandardVolumeUnitUsedBySettings;
    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;
    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;

    /**
     * Stays null until init runs, so calling start, reset, loadStatus or the click handlers before
     * init would throw.
     */
    private StopWatchBasic mStopWatchDryMilk;

    public DryMilkStopWatchView(Context context) {
        super(context);
        initView(context);
    }
    public DryMilkStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    public DryMilkStopWatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Instance field initializers run before the constructor body, so the anonymous click
     * listeners below already exist when this method attaches them. The layout is inflated with
     * this view as the attached root, which makes its ids reachable through findViewById on this
     * view.
     */
    private void initView(Context context) {
        mContext = context;

        mIs24Format = Util.is24Format(mContext);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.stopwatch_for_dry_milk, this, true);

        // The start/elapsed time row stays invisible until updateUi first runs on the UI thread
        // while the stopwatch is playing.
        findViewById(R.id.layoutTimeInStopWatchDM).setVisibility(INVISIBLE);
        findViewById(R.id.toggleControlLayoutForDM).setOnClickListener(mDryMilkToggleClickListener);
        findViewById(R.id.minusControlLayoutForDM).setOnClickListener(mDryMilkAmountMinusClickListener);
        findViewById(R.id.plusControlLayoutForDM).setOnClickListener(mDryMilkAmountPlusClickListener);
        findViewById(R.id.detailControlLayoutForDM).setOnClickListener(mDryMilkDetailClickListener);
        findViewById(R.id.finishControlLayoutForDM).setOnClickListener(mDryMilkFinishClickListener);
        findViewById(R.id.etDryMilkAmountInStopWatch).setOnClickListener(mDryMilkAmountClickListener);

        tvDryMilkStartTime = (TextView) findViewById(R.id.dryMilkStartTime);

        etTotalAmountForDM = (EditText) findViewById(R.id.etDryMilkAmountInStopWatch);
        tvAmountUnitForDM = (TextView) findViewById(R.id.dryMilkAmountUnit);

        tvSpentTimeForDM = (TextView) findViewById(R.id.tvTotalSpentTimeOnDM);
        tvSpentTimeMsgForDM = (TextView) findViewById(R.id.tvTotalSpentTimeMsgOnDM);
        ivToggleControlBackgroundForDM = (ImageView) findViewById(R.id.toggleControlBackgroundOnDM);
        layoutTimeInStopWatchDM = (ViewGroup) findViewById(R.id.layoutTimeInStopWatchDM);
    }

    /**
     * Must run before any other public method; the listeners may be null, and every call that uses
     * them checks for null first.
     */
    public void init(Activity activity,
                     StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener,
                     StopWatchManager.OnStopWatchDataListener onStopWatchDataListener) {

        mActivity = activity;

        this.onStopWatchUpdaterListener = onStopWatchUpdaterListener;
        this.onStopWatchDataListener = onStopWatchDataListener;

        mIsStandardVolumeUnitUsedBySettings = SettingsUtil.getInstance().getStandardVolumeUnitUsed();

        // The stopwatch is tied to the "dry_milk" type and to whichever baby is current at this
        // moment, so a later change of baby is not reflected until init runs again.
        mStopWatchDryMilk = new StopWatchBasic(mContext, "dry_milk",
                BabyListManager.getInstance().getCurrentBabyId());
        mStopWatchDryMilk .setStatusChangeListener(mStopWatchDryMilkStatusChangeListener);

        // The panel starts hidden and is only shown again through
        // enableQuickPanelForDryMilk(true).
        hide();
    }

    public void hide() {
        ViewGroup layoutStopWatchForDryMilk = (ViewGroup)findViewById(R.id.stopwatch_layout_for_dry_milk);
        layoutStopWatchForDryMilk.setVisibility(View.GONE);
    }

    public void start(String tempId, long startTime) {
        mStopWatchDryMilk.start(tempId, startTime);
    }

    public void reset() {
        mStopWatchDryMilk.reset();
    }

    /**
     * Unlike reset, this also calls removeStatusAll on the stopwatch.
     */
    public void resetAll() {
        mStopWatchDryMilk.reset();
        mStopWatchDryMilk.removeStatusAll();
    }

    /**
     * After loading, a stopwatch that has no temp id but does have a database key of at least 0 or
     * a non-empty activity id gets a temp id from the data listener, and that id is saved back. If
     * the listener is null, the loaded status is left as it is.
     */
    public void loadStatus() {
        mStopWatchDryMilk.loadStatus();
        if (TextUtils.isEmpty(mStopWatchDryMilk.tempId) &&
                (mStopWatchDryMilk.keyIdOfDB >= 0L || !TextUtils.isEmpty(mStopWatchDryMilk.activityId))) {
            if (onStopWatchDataListener != null) {
                String tempId = onStopWatchDataListener.getKeyTempIdFromLegacyInfo(
                        mStopWatchDryMilk.keyIdOfDB, mStopWatchDryMilk.activityId);
                mStopWatchDryMilk.tempId = tempId;
                mStopWatchDryMilk.saveStatus();
            }
        }
    }

    public StopWatchBasic getStopWatchDryMilk() {
        return mStopWatchDryMilk;
    }

    /**
     * Three branches: idle hides the panel and stops the updater; end writes the record and
     * resets; any other status shows the panel and starts the updater.
     */
    StopWatchBasic.StatusChangeListener mStopWatchDryMilkStatusChangeListener = new StopWatchBasic.StatusChangeListener() {
        @Override
        public void statusChanged(StopWatchBasic stopWatch) {
            Log.d(TAG, stopWatch.type + " statusChanged: " + stopWatch.status);
            if (stopWatch.status == StopWatchBasic.STATUS_IDLE) {
                enableQuickPanelForDryMilk(false);
                stopStopWatchUpdater();
            } else if (stopWatch.status == StopWatchBasic.STATUS_END) {
                stopStopWatchUpdater();
                enableQuickPanelForDryMilk(false);

                // A record is only written when a temp id is present; without one, the code just
                // logs and falls through to the reset at the end.
                if (!TextUtils.isEmpty(stopWatch.tempId)) {
                    if (onStopWatchDataListener == null) {
                        Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                        stopWatch.reset();
                        return;
                    }
                    DailyRecordItem recordItem = onStopWatchDataListener.onLoadData(stopWatch.tempId);
                    if (recordItem == null) {
                        Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                        stopWatch.reset();
                        return;
                    }

                    // The amount comes from the on-screen field, with empty input or a parse
                    // failure read as 0, and is tagged with the system volume unit before being
                    // stored on the record and in AmountPref.
                    float amount = readAmountFromDryMilkQuickPanel();
                    recordItem.setAmountWithUnit(amount, UnitUtils.getSystemVolumeUnit(mContext));
                    AmountPref.putAmountToPref(mContext, "dried_milk",
                            amount, true);
                    // The conversion truncates to whole minutes, and the result is capped at 120.
                    // For example, 150,000 ms gives 2, while 9,000,000 ms gives 150, which is then
                    // capped to 120.
                    int spentTime = (int)TimeUnit.MILLISECONDS.toMinutes(stopWatch.spentTime);
                    if (spentTime > 120)
                        spentTime = 120; // limit spentTime to at most 120 minutes
                    recordItem.setSpentTime(spentTime);
                    recordItem.setSpentTime2(0);

                    // If the watch was paused just before finishing, or the duration hit the
                    // 120-minute cap, the end time is rebuilt from the start plus the stored
                    // minutes. For example, a start time plus 120 minutes gives start + 7,200,000
                    // ms. Otherwise the stopwatch's own end time is used.
                    if (stopWatch.prevStatus == StopWatchBasic.STATUS_PAUSE
                            || recordItem.getSpentTime() >= 120) { // 120 minutes
                        recordItem.setEndMillis(stopWatch.startTime + recordItem.getSpentTime()*60000);
                    } else {
                        recordItem.setEndMillis(stopWatch.endTime);
                    }

                    // The record is marked dirty and timestamped before being handed back. The
                    // second argument passed to onUpdateData is the inverse of
                    // finishByReplacement.
                    recordItem.setDirty(1);
                    recordItem.setUpdatedAt(System.currentTimeMillis());
                    if (onStopWatchDataListener != null) {
                        onStopWatchDataListener.onUpdateData(recordItem, !stopWatch.finishByReplacement);
                    }
                } else {
                    Log.e(TAG, "Check this case! 234abc23");
                }
                // Reached both after a record is written and when the temp id was missing; the
                // early returns above also reset before leaving.
                stopWatch.reset();
            } else {
                enableQuickPanelForDryMilk(true);
                startStopWatchUpdater();
            }
        }
    };

    /**
     * Only start and pause are switched back and forth; a tap in any other status does nothing.
     */
    View.OnClickListener mDryMilkToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mStopWatchDryMilk.status) {
                case StopWatchBasic.STATUS_START:
                    mStopWatchDryMilk.pause();
                    break;
                case StopWatchBasic.STATUS_PAUSE:
                    mStopWatchDryMilk.resume();
                    break;
            }
        }
    };

    /**
     * The new value is clamped by addAmountForDM, so repeated taps stop at 0 and never go
     * negative.
     */
    View.OnClickListener mDryMilkAmountMinusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mIsStandardVolumeUnitUsedBySettings) {
                addAmountForDM(-5);
            }else {
                addAmountForDM(-0.2f);
            }
        }
    };
    View.OnClickListener mDryMilkAmountPlusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mIsStandardVolumeUnitUsedBySettings) {
                addAmountForDM(5);
            } else {
                addAmountForDM(0.2f);
            }
        }
    };

    /**
     * Passes the current temp id as it is, even when it is empty or null.
     */
    View.OnClickListener mDryMilkDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onStopWatchDataListener != null) {
                onStopWatchDataListener.onGoToEdit(mStopWatchDryMilk.tempId);
            }
        }
    };

    /**
     * finish only asks the stopwatch to end; any resulting status change arrives through
     * mStopWatchDryMilkStatusChangeListener, which writes the record.
     */
    View.OnClickListener mDryMilkFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mStopWatchDryMilk.finish();
        }
    };

    /**
     * Opens a dialog prefilled with the panel's current amount. The keyboard request is posted
     * with a 1 ms delay so that it runs after the current message is handled rather than
     * immediately.
     */
    View.OnClickListener mDryMilkAmountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LayoutInflater factory = LayoutInflater.from(mActivity);
            final View textEntryView = factory.inflate(R.layout.alert_text_entry, null);

            final EditText editText = (EditText) textEntryView.findViewById(R.id.text_entry);
            editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            editText.setSelectAllOnFocus(true);
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager lManager = (InputMethodManager) mContext.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    lManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 1);
            editText.setText(Float.toString(readAmountFromDryMilkQuickPanel()));

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(mContext.getString(R.string.enter_dry_milk_amount));
            builder.setView(textEntryView);
            builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Unparsable text, such as an empty entry or a lone ".", leaves the amount at
                    // 0 instead of failing.
                    float fAmount = 0.0f;
                    String s = editText.getText().toString();
                    try {
                        fAmount = Float.parseFloat(s);
                    } catch (Exception e) {
                        // skip
                    }
                    // The amount is kept within 0 to 500 in the standard unit and 0 to 17
                    // otherwise. For example, entering "600" with the standard unit stores 500.
                    fAmount = (fAmount < 0.0f ? 0.0f : fAmount);
                    if (mIsStandardVolumeUnitUsedBySettings)
                        fAmount = (fAmount > 500.0f ? 500.0f : fAmount);
                    else
                        fAmount = (fAmount > 17.0f ? 17.0f : fAmount);

                    // Updates both the visible field and the stopwatch sub-data.
                    writeAmountToDryMilkQuickPanel(fAmount);
                }
            });
            builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    };

    /**
     * Hides the panel regardless of the enable argument when either shared preference is switched
     * off. Both preferences default to true when they are absent.
     */
    public void enableQuickPanelForDryMilk(boolean enable) {
        ViewGroup layoutStopWatchForDryMilk = (ViewGroup)findViewById(R.id.stopwatch_layout_for_dry_milk);
        boolean useStopWatchFeature = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .getBoolean("UseStopWatchFeature", true);
        boolean useStopWatchForDryMilk = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .getBoolean("UseStopWatchForDryMilk", true);

        if(!useStopWatchFeature || !useStopWatchForDryMilk){
            stopStopWatchUpdater();
            layoutStopWatchForDryMilk.setVisibility(View.GONE);
            return;
        }

        if (enable) {
            layoutStopWatchForDryMilk.setVisibility(View.VISIBLE);
            // Restores the amount saved in the sub-data. A null or unparsable value throws inside
            // the try and leaves the amount at 0, and negative values are also raised to 0.
            String subData = mStopWatchDryMilk.getSubData();
            float amount = 0.0f;
            try {
                amount = Float.parseFloat(subData);
            } catch (Exception e) {
            }
            amount = (amount < 0.0f ? 0.0f : amount);
            writeAmountToDryMilkQuickPanel(amount);

            TextView tvVolumeUnit = (TextView)findViewById(R.id.dryMilkAmountUnit);
            tvVolumeUnit.setText(UnitUtils.getVolumeUnit(mContext));
        } else {
            layoutStopWatchForDryMilk.setVisibility(View.GONE);
        }
    }

    /**
     * The field shows the formatted value, while the sub-data keeps the raw float string so that
     * it can be parsed back exactly.
     */
    public void writeAmountToDryMilkQuickPanel(float amount) {
        EditText etAmount = (EditText)findViewById(R.id.etDryMilkAmountInStopWatch);
        etAmount.setText(UnitUtils.getStringOfValueOfVolume(amount));
        mStopWatchDryMilk.setSubData(Float.toString(amount));

        TextView tvVolumeUnit = (TextView)findViewById(R.id.dryMilkAmountUnit);
        tvVolumeUnit.setText(UnitUtils.getVolumeUnit(mContext));
    }

    /**
     * An empty field is first rewritten as "0". On a parse failure the code logs, shows a toast
     * and returns 0. Only the lower bound is enforced here; the upper bounds are applied by the
     * callers.
     */
    private float readAmountFromDryMilkQuickPanel() {
        float fAmount = 0.0f;
        EditText etAmount = (EditText)findViewById(R.id.etDryMilkAmountInStopWatch);
        if (etAmount.getText().toString().equals("")) {
            etAmount.setText("0");
        }

        // Exception occurs with +-e.abcde for Float
        try {
            fAmount = Float.parseFloat(etAmount.getText().toString());
        } catch (Exception e) {
            Log.e(TAG, "Error while doing parseFloat : " + etAmount.getText().toString());
            Util.showToast(mActivity, mContext.getString(R.string.warn_wrong_value));
        }
        fAmount = (fAmount < 0.0f ? 0.0f : fAmount);
        return fAmount;
    }

    /**
     * Both updater calls do nothing when init received a null updater listener.
     */
    private void startStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null)
            onStopWatchUpdaterListener.onStartStopWatchUpdater();
    }

    private void stopStopWatchUpdater() {
        if (onStopWatchUpdaterListener != null)
            onStopWatchUpdaterListener.onStopStopWatchUpdater();
    }

    /**
     * Starts from the field's current value, using 0 when it is empty or unparsable, adds the step
     * and clamps. For example, 495 plus 5 gives 500, and another tap gives 505, which is clamped
     * back to 500. In the other unit, 16.9 plus 0.2 gives 17.1, which becomes 17.
     */
    private void addAmountForDM(float amount) {
        float fAmount = 0.0f;
        EditText etAmount = (EditText)findViewById(R.id.etDryMilkAmountInStopWatch);
        if (etAmount.getText().toString().equals("")) {
            etAmount.setText("0");
        }

        try {
            fAmount = Float.parseFloat(etAmount.getText().toString());
        } catch (Exception e) {
            Log.e(TAG, "Error while doing parseFloat : " + etAmount.getText().toString());
            Util.showToast(mActivity, mContext.getString(R.string.warn_wrong_value));
        }
        fAmount = fAmount + amount;
        Log.d(TAG, String.format("%.1f", fAmount) + "(" + amount + ")");
        fAmount = (fAmount < 0.0f ? 0.0f : fAmount);
        if (mIsStandardVolumeUnitUsedBySettings) {
            fAmount = (fAmount > 500.0f ? 500.0f : fAmount);

            // Each unit setting uses its own UnitUtils formatter for the text shown in the field.
            etAmount.setText(UnitUtils.getStandardValueString(fAmount));
        } else {
            fAmount = (fAmount > 17.0f ? 17.0f : fAmount);

            etAmount.setText(UnitUtils.getFlozString(fAmount));
        }

        // The sub-data receives the clamped float rather than the formatted text.
        mStopWatchDryMilk.setSubData(Float.toString(fAmount));
    }

    /**
     * Does nothing unless the stopwatch is playing. The strings and the background resource are
     * worked out on the calling thread, and only the view updates are posted to the UI thread.
     */
    public void updateUi(final Activity activity, long remainSeconds, final boolean isValidSide) {
        if (mStopWatchDryMilk.isPlaying()) {
            final String feedingTimeString = mStopWatchDryMilk.getSpentTimeString(remainSeconds);
            String feedingTimeMsgString = mStopWatchDryMilk.getSpentTimeMsgString();
            int toggleControlBackgroundRes;
            switch (mStopWatchDryMilk.status) {
                case StopWatchBasic.STATUS_PAUSE:
                    toggleControlBackgroundRes = R.drawable.circle_bold;
                    break;
                case StopWatchBasic.STATUS_START:
                    // The feeding message and the toggle image replace the stopwatch's own message
                    // only while the watch is running and isValidSide is true.
                    if (isValidSide) {
                        feedingTimeMsgString = mContext.getString(R.string.feeding_dry_milk);
                        toggleControlBackgroundRes = R.drawable.circle_toggle;
                    } else {
                        toggleControlBackgroundRes = R.drawable.circle;
                    }
                    break;
                default:
                    toggleControlBackgroundRes = R.drawable.circle;
                    break;
            }

            if (tvSpentTimeForDM != null) {
                // Final copies are needed because the anonymous Runnable can only capture final
                // locals.
                final String finalFeedingTimeMsgString = feedingTimeMsgString;
                final int finalToggleControlBackgroundRes = toggleControlBackgroundRes;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvDryMilkStartTime.setText(EvvoLinUtils.getTimeStringFromMillis(mContext, mStopWatchDryMilk.startTime, mIs24Format));
                        layoutTimeInStopWatchDM.setVisibility(View.VISIBLE);
                        // The elapsed time is hidden only when the watch is paused and isValidSide
                        // is true; in every other case it stays visible.
                        if (mStopWatchDryMilk.status != StopWatchBasic.STATUS_PAUSE || !isValidSide) {
                            tvSpentTimeForDM.setVisibility(View.VISIBLE);
                        } else {
                            tvSpentTimeForDM.setVisibility(View.INVISIBLE);
                        }
                        tvSpentTimeForDM.setText(feedingTimeString);
                        tvSpentTimeMsgForDM.setText(finalFeedingTimeMsgString);
                        ivToggleControlBackgroundForDM.setImageResource(finalToggleControlBackgroundRes);
                    }
                });
            }
        }
    }
}
