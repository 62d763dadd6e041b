/*
 * Shows and edits the start time of a DailyRecordItem as a time, an AM/PM marker and a date,
 * writing each change straight into the item's millis. init binds the item and draws it without
 * notifying. Each later edit, from the picker dialog or the minute-step buttons, goes through
 * setStartTime, which stores the value, redraws the labels and reports the new millis to the
 * OnStartTimeChanged listener. Tapping the end-time area hands the current start millis to the
 * OnRequestEndTimeChange listener and edits nothing here.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.DateTimePicker;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DailyRecordItem;

public class StartTimeView extends LinearLayout {
    private static final String TAG = "StartTimeView";
    private Context mContext;

    /* UI componends */
    private TextView tvTime, tvAmPm, tvDate;

    /* Data Model */
    private DailyRecordItem dailyRecordItem;
    /**
     * Read once from the system setting when the view is built; it decides whether the AM/PM label
     * is shown and how the time label is formatted. The picker dialog reads the setting again each
     * time it opens.
     */
    private boolean mIs24Format = false;

    /**
     * Both listeners are optional and each is checked for null before use, so changes and end-time
     * requests are dropped until one is set.
     */
    private OnStartTimeChanged mOnStartTimeChanged;
    private OnRequestEndTimeChange mOnRequestEndTimeChange;

    public StartTimeView(Context context) {
        super(context);
        initView(context);
    }

    public StartTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StartTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the layout into this view and wires the clickable parts. The time and AM/PM labels
     * open the time-only picker, the date label opens the date-and-time picker, and the six
     * buttons step by 1, 10 or 60 minutes either way. No item is bound yet, so none of these may
     * fire before init.
     */
    private void initView(Context context) {
        mContext = context;
        mIs24Format = Util.is24Format(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_start_time, this, true);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setOnClickListener(onChangeStartTime);
        tvAmPm = (TextView) findViewById(R.id.tvAmPm);
        tvAmPm.setOnClickListener(onChangeStartTime);
        tvAmPm.setVisibility(mIs24Format ? View.GONE : View.VISIBLE);

        tvDate = (TextView) findViewById(R.id.tvDate);
        tvDate.setOnClickListener(onChangeStartDate);

        findViewById(R.id.lyEndTime).setOnClickListener(onChangeEndtime);

        Button btStartTimeMinusLarge = (Button) findViewById(R.id.btStartTimeMinusLarge);
        Button btStartTimeMinusMedium = (Button) findViewById(R.id.btStartTimeMinusMedium);
        Button btStartTimeMinusSmall = (Button) findViewById(R.id.btStartTimeMinusSmall);
        Button btStartTimePlusSmall = (Button) findViewById(R.id.btStartTimePlusSmall);
        Button btStartTimePlusMedium = (Button) findViewById(R.id.btStartTimePlusMedium);
        Button btStartTimePlusLarge = (Button) findViewById(R.id.btStartTimePlusLarge);
        btStartTimeMinusLarge.setOnClickListener(onStartTimeMinusLarge);
        btStartTimeMinusMedium.setOnClickListener(onStartTimeMinusMedium);
        btStartTimeMinusSmall.setOnClickListener(onStartTimeMinusSmall);
        btStartTimePlusSmall.setOnClickListener(onStartTimePlusSmall);
        btStartTimePlusMedium.setOnClickListener(onStartTimePlusMedium);
        btStartTimePlusLarge.setOnClickListener(onStartTimePlusLarge);
    }

    public void init(DailyRecordItem dailyRecordItem) {
        init(dailyRecordItem, false);
    }

    /**
     * Must run before any getter, setter or click, since dailyRecordItem stays null until here. It
     * draws the stored millis without calling notifyChange, so binding does not count as an edit;
     * the end-time area is hidden unless hasEndTime is true.
     */
    public void init(DailyRecordItem dailyRecordItem, boolean hasEndTime) {
        this.dailyRecordItem = dailyRecordItem;
        updateUiStarttime(dailyRecordItem.getMillis());
        setEndTimeVisibility(hasEndTime);
    }

    public void setEndTimeVisibility(boolean visible) {
        findViewById(R.id.lyEndTime).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The item is updated first because notifyChange reads the millis back from the item;
     * reversing the order would report the old value.
     */
    public void setStartTime(long startTime) {
        dailyRecordItem.setMillis(startTime);
        updateUiStarttime(startTime);
        notifyChange();
    }

    /**
     * Formats one Calendar in the default time zone into all three labels; in 24-hour mode the
     * AM/PM text is cleared so it holds no stale marker.
     */
    private void updateUiStarttime(long startTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);
        tvTime.setText(EvvoLinUtils.getTimeDigitalClockString(mContext, c, mIs24Format));
        if (!mIs24Format) {
            tvAmPm.setText(EvvoLinUtils.getTimeAmPm(mContext, c));
        } else {
            tvAmPm.setText("");
        }
        tvDate.setText(EvvoLinUtils.getDateStringFromMillisCheckYear(mContext, c));
    }

    public long getStartTime() {
        return dailyRecordItem.getMillis();
    }

    public void setOnStartTimeChanged(OnStartTimeChanged onStartTimeChanged) {
        this.mOnStartTimeChanged = onStartTimeChanged;
    }

    public void setOnRequestEndTimeChange(OnRequestEndTimeChange onRequestEndTimeChange) {
        mOnRequestEndTimeChange = onRequestEndTimeChange;
    }

    public interface OnStartTimeChanged {
        public void onChanged(long startTime);
    }

    public interface OnRequestEndTimeChange {
        public void onRequestEndTimeChange(long endTime);
    }

    /**
     * The listener receives the item's stored millis, not a value passed in, so a host can call
     * this to re-send the current value.
     */
    public void notifyChange() {
        if (mOnStartTimeChanged!=null) {
            mOnStartTimeChanged.onChanged(dailyRecordItem.getMillis());
        }
    }

    private View.OnClickListener onChangeStartTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showStartTimeInputDialog(getStartTime());
        }
    };

    private View.OnClickListener onChangeStartDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showStartTimeInputDialog(getStartTime(),false);
        }
    };

    private View.OnClickListener onChangeEndtime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnRequestEndTimeChange!=null) {
                mOnRequestEndTimeChange.onRequestEndTimeChange(getStartTime());
            }
        }
    };
    
    
    private void showStartTimeInputDialog(long initMillis) {
        showStartTimeInputDialog(initMillis, true);
    }

    /**
     * Builds a fresh DateTimePicker on each call, seeded with initMillis and set to the 12- or
     * 24-hour view from the current setting. Cancel discards the picker's value; OK routes it
     * through setStartTime, so labels and listener update just as for the step buttons.
     */
    private void showStartTimeInputDialog(long initMillis, boolean testMode) {
        
        final DateTimePicker fDateTimePicker = new DateTimePicker(mContext);
        final boolean is24Format = Util.is24Format(mContext);
        fDateTimePicker.setTimeInMillis(initMillis);
        
        // picker modes: 2 = time only, 3 = date and time
        if (testMode)
            fDateTimePicker.initMode(2);
        else
            fDateTimePicker.initMode(3);

        fDateTimePicker.setIs24HourView(is24Format);
        int padding = (int)Util.dpToPx(mContext, 8);
        fDateTimePicker.setPadding(padding, padding, padding, padding);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.edit_start_time)
                .setView(fDateTimePicker)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Kept before getTimeInMillis so focus leaves the picker before its value
                        // is read.
                        fDateTimePicker.clearFocus();
                        long millis = fDateTimePicker.getTimeInMillis();
                        setStartTime(millis);
                        dialogInterface.dismiss();
                    }
                })
                .show();

    }

    private View.OnClickListener onStartTimeMinusLarge = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustStartTime(-60);
        }
    };

    private View.OnClickListener onStartTimeMinusMedium = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustStartTime(-10);
        }
    };

    private View.OnClickListener onStartTimeMinusSmall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustStartTime(-1);
        }
    };

    private View.OnClickListener onStartTimePlusSmall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustStartTime(1);
        }
    };

    private View.OnClickListener onStartTimePlusMedium = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustStartTime(10);
        }
    };

    private View.OnClickListener onStartTimePlusLarge = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustStartTime(60);
        }
    };


    /**
     * Converts minutes to milliseconds and shifts the stored instant, e.g. -10 gives 60000 * -10 =
     * -600000 ms; the long parameter makes the product a long. Working on absolute millis lets a
     * step cross midnight: 23:30 plus 60 becomes 00:30 and the date label moves to the next day.
     */
    private void adjustStartTime(long minute) {
        long ms = getStartTime() + 1000 * 60 * minute;
        setStartTime(ms);
    }

}
