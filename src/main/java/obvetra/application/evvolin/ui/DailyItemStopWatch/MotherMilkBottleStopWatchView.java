/*
 * A quick panel for a timed bottle feeding: it inflates its layout, connects its buttons to a
 * StopWatchBasic kept under the key "mother_milk_bottle" for the current baby, and mirrors the
 * editable amount into the stopwatch's sub-data. init must run after construction and before any
 * other call or click, because it creates the stopwatch and registers the status listener; until
 * then mStopWatchMotherMilkBottle is null. Status changes drive the panel. Idle and end hide it
 * and stop the updater, and any other status shows it and starts the updater. End also writes the
 * amount and the capped spent time into the record fetched through the data listener. The host
 * calls updateUi repeatedly to repaint the elapsed time on the UI thread.
 */
package obvetra.application.evvolin.ui.DailyItemStopWatch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.AmountPref;
import obvetra.application.evvolin.model.StopWatchBasic;

public class MotherMilkBottleStopWatchView extends LinearLayout {
    final static private String TAG = "MMBStopWatchView";

    /**
     * Assigned only in init; it is the owner for dialogs, inflation and toasts. mContext is
     * assigned earlier, in initView.
     */
    private Activity mActivity;
    private Context mContext;

    TextView tvStartTime;
    EditText etTotalAmountForMMB;
    TextView tvAmountUnitForMMB;
    TextView tvSpentTimeForMMB;
    TextView tvSpentTimeMsgForMMB;
    ImageView ivToggleControlBackgroundForMMB;
    ViewGroup layoutTimeInStopWatchMMB;
    /**
     * Read once in initView, so the clock format is fixed for the life of this view.
     */
    boolean mIs24Format;

    /**
     * Null until init runs; every public method except hide and
     * enableQuickPanelForMotherMilkBottle's preference check depends on it.
     */
    private StopWatchBasic mStopWatchMotherMilkBottle;
    private StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener;
    private StopWatchManager.OnStopWatchDataListener onStopWatchDataListener;

    /**
     * Read once in init. When true, the buttons step by 5 and the MAX_..._IN_ML cap applies. When
     * false, they step by 0.2 and the MAX_..._IN_FLOZ cap applies.
     */
    private boolean mIsStandardVolumeUnitUsedBySettings;

    public MotherMilkBottleStopWatchView(Context context) {
        super(context);
        initView(context);
    }
    public MotherMilkBottleStopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MotherMilkBottleStopWatchView(Context context, AttributeSet attrs,
                                         int defStyle) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The click-listener fields are instance initializers, so they are already assigned when this
     * runs after super() returns. Inflating with attachToRoot true makes the layout's views
     * children of this LinearLayout, which is why the following findViewById calls on this
     * succeed. The time row stays INVISIBLE until updateUi first shows it while the watch is
     * playing.
     */
    private void initView(Context context) {
        mContext = context;
        mIs24Format = Util.is24Format(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stopwatch_for_mother_milk_bottle, this, true);

        this.findViewById(R.id.layoutTimeInStopWatchMMB).setVisibility(INVISIBLE);

        this.findViewById(R.id.toggleControlLayoutForMMB).setOnClickListener(mTimeToggleClickListener);
        this.findViewById(R.id.minusControlLayoutForMMB).setOnClickListener(mAmountMinusClickListener);
        this.findViewById(R.id.plusControlLayoutForMMB).setOnClickListener(mAmountPlusClickListener);
        this.findViewById(R.id.detailControlLayoutForMMB).setOnClickListener(mDetailClickListener);
        this.findViewById(R.id.finishControlLayoutForMMB).setOnClickListener(mFinishClickListener);
        this.findViewById(R.id.etAmountInStopWatch).setOnClickListener(mAmountClickListener);

        tvStartTime = (TextView) findViewById(R.id.startTime);
        etTotalAmountForMMB = (EditText) findViewById(R.id.etAmountInStopWatch);
        tvAmountUnitForMMB = (TextView) findViewById(R.id.amountUnit);
        tvSpentTimeForMMB = (TextView) this.findViewById(R.id.tvTotalSpentTimeOnMMB);
        tvSpentTimeMsgForMMB = (TextView) this.findViewById(R.id.tvTotalSpentTimeMsgOnMMB);
        ivToggleControlBackgroundForMMB = (ImageView) this.findViewById(R.id.toggleControlBackgroundOnMMB);
        layoutTimeInStopWatchMMB = (ViewGroup) this.findViewById(R.id.layoutTimeInStopWatchMMB);
    }

    /**
     * Creates the stopwatch for the baby that is current at this moment. It does not load saved
     * state; loadStatus does that. The panel starts hidden until a status change or
     * enableQuickPanelForMotherMilkBottle(true) shows it.
     */
    public void init(Activity activity, StopWatchManager.OnStopWatchUpdaterListener onStopWatchUpdaterListener, StopWatchManager.OnStopWatchDataListener onStopWatchDataListener) {
        mActivity = activity;

        this.onStopWatchUpdaterListener = onStopWatchUpdaterListener;
        this.onStopWatchDataListener = onStopWatchDataListener;

        mIsStandardVolumeUnitUsedBySettings = SettingsUtil.getInstance().getStandardVolumeUnitUsed();

        mStopWatchMotherMilkBottle = new StopWatchBasic(mContext, "mother_milk_bottle", BabyListManager.getInstance().getCurrentBabyId());
        mStopWatchMotherMilkBottle.setStatusChangeListener(mStopWatchStatusChangeListener);

        hide();
    }

    public void hide() {
        ((ViewGroup) findViewById(R.id.stopwatch_layout_for_mother_milk_bottle)).setVisibility(GONE);
    }

    /**
     * Passes the record id and the start time straight to the stopwatch. The start time is in
     * milliseconds, as the end-time arithmetic in the status listener shows.
     */
    public void start(String id, long startTime) {
        mStopWatchMotherMilkBottle.start(id, startTime);
    }

    public void reset() {
        mStopWatchMotherMilkBottle.reset();
    }

    /**
     * Does what reset does, then also calls removeStatusAll on the stopwatch.
     */
    public void resetAll() {
        mStopWatchMotherMilkBottle.reset();
        mStopWatchMotherMilkBottle.removeStatusAll();
    }

    /**
     * After loading, migrates older state that has no tempId but does have a DB key (>= 0) or an
     * activityId. The data listener maps those to a tempId, which is then saved. For example, with
     * keyIdOfDB 12 and an empty tempId, the result of getKeyTempIdFromLegacyInfo(12, activityId)
     * becomes tempId. If the listener is null, nothing is saved and the check repeats on the next
     * load.
     */
    public void loadStatus() {
        mStopWatchMotherMilkBottle.loadStatus();
        if (TextUtils.isEmpty(mStopWatchMotherMilkBottle.tempId) && (mStopWatchMotherMilkBottle.keyIdOfDB >= 0L || !TextUtils.isEmpty(mStopWatchMotherMilkBottle.activityId))) {
            if(onStopWatchDataListener != null) {
                String tempId = onStopWatchDataListener.getKeyTempIdFromLegacyInfo(mStopWatchMotherMilkBottle.keyIdOfDB, mStopWatchMotherMilkBottle.activityId);
                mStopWatchMotherMilkBottle.tempId = tempId;
                mStopWatchMotherMilkBottle.saveStatus();
            }
        }
    }

    public StopWatchBasic getStopWatchMotherMilkBottle() {
        return mStopWatchMotherMilkBottle;
    }

    /**
     * Two preferences in "evvolin_pref", both defaulting to true, override the enable argument: if
     * either is false, the panel is hidden and the updater stopped. When the panel is enabled, the
     * amount is restored from sub-data. A null or unparsable value falls back to 0 through the
     * caught exception, and a negative value clamps to 0. For example, sub-data "abc" displays 0
     * and is stored back as "0.0".
     */
    public void enableQuickPanelForMotherMilkBottle(boolean enable) {
        ViewGroup stopwatchLayoutForMMB = (ViewGroup) this.findViewById(R.id.stopwatch_layout_for_mother_milk_bottle);
        boolean useStopWatchFeature = mContext.getSharedPreferences("evvolin_pref", 0).getBoolean("UseStopWatchFeature", true);
        boolean useStopWatchForMotherMilkBottle = mContext.getSharedPreferences("evvolin_pref", 0).getBoolean("UseStopWatchForMotherMilkBottle", true);
        if(!useStopWatchFeature || !useStopWatchForMotherMilkBottle) {
            stopStopWatchUpdater();
            stopwatchLayoutForMMB.setVisibility(GONE);
            return;
        }

        if(enable) {
            stopwatchLayoutForMMB.setVisibility(VISIBLE);
            String amount = mStopWatchMotherMilkBottle.getSubData();
            float amountValue = 0;
            try {
                amountValue = Float.parseFloat(amount);
            } catch(Exception e) { }
            if(amountValue < 0)
                amountValue = 0;
            writeAmountToQuickPanel(amountValue);

            TextView amountUnit = (TextView) this.findViewById(R.id.amountUnit);
            amountUnit.setText(UnitUtils.getVolumeUnit(getContext()));
        }
        else {
            stopwatchLayoutForMMB.setVisibility(GONE);
        }
    }

    /**
     * The formatted value goes to the field, and the raw float string goes to the stopwatch's
     * sub-data. The saved stopwatch state therefore carries the amount across reloads.
     */
    public void writeAmountToQuickPanel(float amountValue) {
        EditText etAmount = (EditText) this.findViewById(R.id.etAmountInStopWatch);
        etAmount.setText(UnitUtils.getStringOfValueOfVolume(amountValue));
        mStopWatchMotherMilkBottle.setSubData(Float.toString(amountValue));

        TextView amountUnit = (TextView) this.findViewById(R.id.amountUnit);
        amountUnit.setText(UnitUtils.getVolumeUnit(getContext()));
    }

    /**
     * Has a side effect: an empty field is set to "0" in the view itself. Unparsable text logs,
     * shows a toast and yields 0. Negative values clamp to 0. No upper cap is applied here.
     */
    private float readAmountFromQuickPanel() {
        float amount = 0F;
        EditText etAmount = (EditText) this.findViewById(R.id.etAmountInStopWatch);
        if(etAmount.getText().toString().equals("")) {
            etAmount.setText("0");
        }
        try {
            amount = Float.parseFloat(etAmount.getText().toString());
        } catch (Exception e){
            Log.e(TAG, "Error while doing parseFloat : " + etAmount.getText().toString());
            Util.showToast(mActivity, mContext.getString(R.string.warn_wrong_value));
        }
        if(amount<0) {
            amount=0;
        }
        return amount;
    }

    /**
     * Called by StopWatchBasic on each status change. This is the only place a finished session is
     * written to its record.
     */
    StopWatchBasic.StatusChangeListener mStopWatchStatusChangeListener = new StopWatchBasic.StatusChangeListener() {
        @Override
        public void statusChanged(StopWatchBasic stopWatch) {
            if(stopWatch.status == StopWatchBasic.STATUS_IDLE) {
                enableQuickPanelForMotherMilkBottle(false);
                stopStopWatchUpdater();
            }
            // status 4: finished, the record gets the amount and the spent time
            else if(stopWatch.status == StopWatchBasic.STATUS_END) {
                stopStopWatchUpdater();
                enableQuickPanelForMotherMilkBottle(false);

                // Without a tempId there is no record to update. When the listener or the loaded
                // item is missing, the watch is reset and the method returns early, so the amount
                // is dropped but the watch does not stay in END.
                if(!TextUtils.isEmpty(stopWatch.tempId)) {
                    if(onStopWatchDataListener==null) {
                        Log.e(TAG, "onStopWatchDataListener is null! Anyway, stopwatch is reset!");
                        stopWatch.reset();
                        return;
                    }
                    DailyRecordItem item = onStopWatchDataListener.onLoadData(stopWatch.tempId);
                    if(item==null){
                        Log.e(TAG, "DailyRecordItem is null! Anyway, stopwatch is reset!");
                        stopWatch.reset();
                        return;
                    }
                    // The amount is taken from the panel at finish time and stored with the system
                    // volume unit. It is also remembered in AmountPref under "pumped_milk".
                    float mmbAmount = readAmountFromQuickPanel();
                    item.setAmountWithUnit(mmbAmount, UnitUtils.getSystemVolumeUnit(mContext));
                    AmountPref.putAmountToPref(mContext, "pumped_milk", mmbAmount);

                    // Milliseconds are truncated to whole minutes, then capped at 120. 90,500 ms
                    // gives 1 minute, and 9,000,000 ms gives 150, which is capped to 120. With the
                    // cap, the end time becomes startTime + 120 * 60000, that is startTime +
                    // 7,200,000.
                    int spentTimeInMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(stopWatch.spentTime);
                    if(spentTimeInMinutes > 120)
                        spentTimeInMinutes = 120;
                    item.setSpentTime(spentTimeInMinutes);
                    item.setSpentTime2(0);
                    // finished from pause or capped: end time is derived from the start time
                    if(stopWatch.prevStatus == StopWatchBasic.STATUS_PAUSE || item.getSpentTime() >= 120)
                        item.setEndMillis(stopWatch.startTime+item.getSpentTime()*60000);
                    else
                        item.setEndMillis(stopWatch.endTime);
                    // Dirty flag and update time are set before the item is handed back. The
                    // second argument to onUpdateData is the inverse of finishByReplacement.
                    item.setDirty(1);
                    item.setUpdatedAt(System.currentTimeMillis());

                    if(onStopWatchDataListener != null) {
                        onStopWatchDataListener.onUpdateData(item, !stopWatch.finishByReplacement);
                    }
                }
                else {
                    // No tempId: nothing is written, but the reset below still runs.
                    Log.e(TAG, "Check this case! 234abc23");
                }

                // Every END path that gets this far resets the watch once the record has been
                // handled.
                stopWatch.reset();
            }
            else {
                // Any status other than idle or end shows the panel, which reloads the amount from
                // sub-data each time, and starts the updater.
                enableQuickPanelForMotherMilkBottle(true);
                startStopWatchUpdater();
            }
        }
    };

    /**
     * Both updater helpers do nothing when no updater listener was passed to init.
     */
    private void startStopWatchUpdater() {
        if(onStopWatchUpdaterListener != null) {
            onStopWatchUpdaterListener.onStartStopWatchUpdater();
        }
    }

    private void stopStopWatchUpdater() {
        if(onStopWatchUpdaterListener != null) {
            onStopWatchUpdaterListener.onStopStopWatchUpdater();
        }
    }

    /**
     * Taps in any status other than START or PAUSE are ignored.
     */
    OnClickListener mTimeToggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // 1: playing, 2: paused
            switch (mStopWatchMotherMilkBottle.status) {
                case StopWatchBasic.STATUS_START:
                    mStopWatchMotherMilkBottle.pause();
                    break;
                case StopWatchBasic.STATUS_PAUSE:
                    mStopWatchMotherMilkBottle.resume();
                    break;
            }
        }
    };

    /**
     * addAmountForMMB clamps the result, so repeated minus taps stop at 0.
     */
    OnClickListener mAmountMinusClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mIsStandardVolumeUnitUsedBySettings)
                addAmountForMMB(-5);
            else
                addAmountForMMB(-0.2F);
        }
    };

    OnClickListener mAmountPlusClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mIsStandardVolumeUnitUsedBySettings)
                addAmountForMMB(5);
            else
                addAmountForMMB(0.2F);
        }
    };

    /**
     * Passes the current tempId unchanged; it can be empty if the watch never received one.
     */
    OnClickListener mDetailClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(onStopWatchDataListener != null) {
                onStopWatchDataListener.onGoToEdit(mStopWatchMotherMilkBottle.tempId);
            }
        }
    };

    /**
     * The record is saved in the status listener's END branch, not here.
     */
    OnClickListener mFinishClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            mStopWatchMotherMilkBottle.finish();
        }
    };

    /**
     * The dialog is prefilled through readAmountFromQuickPanel, which may also reset an empty
     * field to "0" or show a toast. The keyboard request is posted so that it runs on a later loop
     * pass, after builder.show() below has attached the view. The flag 1 is
     * InputMethodManager.SHOW_IMPLICIT.
     */
    OnClickListener mAmountClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater factory = LayoutInflater.from(mActivity);
            final View textEntryView = factory.inflate(R.layout.alert_text_entry, null);
            final EditText editText = (EditText)textEntryView.findViewById(R.id.text_entry);
            editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setSelectAllOnFocus(true);
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(editText, 1);
                }
            }, 1);
            editText.setText(Float.toString(readAmountFromQuickPanel()));

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(mContext.getString(R.string.enter_mother_milk_bottom_amount));
            builder.setView(textEntryView);
            // OK parses the input, falling back to 0. Negatives clamp to 0, and the value is
            // capped by the unit setting. For example, "-3" becomes 0, and an entry above the ML
            // cap in standard mode becomes the cap. The result goes through
            // writeAmountToQuickPanel, so display and sub-data are updated together.
            builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String inputValue = editText.getText().toString();
                    float amountValue = 0;
                    try {
                        amountValue = Float.parseFloat(inputValue);
                    } catch (Exception e) {}
                    if(amountValue<0) {
                        amountValue=0;
                    }
                    if(mIsStandardVolumeUnitUsedBySettings) {
                        if(amountValue>ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML) {
                            amountValue=ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML;
                        }
                    }
                    else {
                        if(amountValue>ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ) {
                            amountValue=ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ;
                        }
                    }
                    writeAmountToQuickPanel(amountValue);
                }
            });
            builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    /**
     * Same parse and clamp rules as the dialog, applied after adding the offset. "57" with -5
     * gives 52. "0.1" with -0.2 gives -0.1, which clamps to 0. If the text is unparsable, it
     * toasts and starts from 0, so +5 gives 5. The ML branch formats with getStandardValueString
     * and the other with getFlozString, and the clamped float is stored as sub-data.
     */
    private void addAmountForMMB(float offset){
        EditText amount = (EditText) findViewById(R.id.etAmountInStopWatch);
        if(amount.getText().toString().equals("")) {
            amount.setText("0");
        }
        float amountValue = 0F;
        try {
            amountValue = Float.parseFloat(amount.getText().toString());
        } catch(Exception e) {
            Log.e(TAG, "Error while doing parseFloat : " + amount.getText().toString());
            Util.showToast(mActivity, mContext.getString(R.string.warn_wrong_value));
        }
        amountValue += offset;
        if(amountValue<0) {
            amountValue=0;
        }
        if(mIsStandardVolumeUnitUsedBySettings) {
            if(amountValue>ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML) {
                amountValue=ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML;
            }
            amount.setText(UnitUtils.getStandardValueString(amountValue));
        }
        else {
            if(amountValue>ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ) {
                amountValue=ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ;
            }
            amount.setText(UnitUtils.getFlozString(amountValue));
        }
        mStopWatchMotherMilkBottle.setSubData(Float.toString(amountValue));
    }

    /**
     * Does nothing unless isPlaying is true, which here includes the paused state. Strings are
     * computed on the calling thread, and only the view updates are posted to the UI thread.
     */
    public void updateUi(final Activity context, long now, final boolean refreshByClockTick) {
        if(mStopWatchMotherMilkBottle.isPlaying()) {
            final String spentTimeOnMMBWithSec = mStopWatchMotherMilkBottle.getSpentTimeString(now);
            String mmbTempMessage = mStopWatchMotherMilkBottle.getSpentTimeMsgString();
            int toggleBgResId = R.drawable.circle;
            // When paused, the bold circle is used. A clock-tick refresh hides the elapsed time
            // and any other refresh shows it, so alternating calls make it blink.
            if(mStopWatchMotherMilkBottle.status == StopWatchBasic.STATUS_PAUSE) {
                toggleBgResId = R.drawable.circle_bold;
            }
            else if(mStopWatchMotherMilkBottle.status == StopWatchBasic.STATUS_START && refreshByClockTick) {
                mmbTempMessage = mContext.getString(R.string.feeding_mother_milk_bottle__in_stop_watch);
                toggleBgResId = R.drawable.circle_toggle;
            }
            // Only this view is null-checked; the other views read in the Runnable come from the
            // same initView lookups.
            if(tvSpentTimeForMMB != null) {
                final String finalMmbTempMessage = mmbTempMessage;
                final int finalToggleBgResId = toggleBgResId;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvStartTime.setText(EvvoLinUtils.getTimeStringFromMillis(mContext, mStopWatchMotherMilkBottle.startTime, mIs24Format));
                        layoutTimeInStopWatchMMB.setVisibility(VISIBLE);
                        if(mStopWatchMotherMilkBottle.status == StopWatchBasic.STATUS_PAUSE && refreshByClockTick) {
                            tvSpentTimeForMMB.setVisibility(INVISIBLE);
                        }
                        else {
                            tvSpentTimeForMMB.setVisibility(VISIBLE);
                        }
                        tvSpentTimeForMMB.setText(spentTimeOnMMBWithSec);
                        tvSpentTimeMsgForMMB.setText(finalMmbTempMessage);
                        ivToggleControlBackgroundForMMB.setImageResource(finalToggleBgResId);
                    }
                });
            }
        }
    }
}
