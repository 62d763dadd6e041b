/*
 * A two-button selector for a record's sleep type: the night-sleep button maps to "night" and the
 * nap button to "day". init() shows the record's current value and stores the record and the
 * listener. Each later click marks the clicked button selected, tells the listener and writes the
 * value back with setSleepType, so init must run before any click.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

public class SleepTypeView extends LinearLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "TypeSelectView";
    private Context mContext;
    public interface OnCheckChangedListener {
        void onCheckChanged(String type);
    }
    /**
     * A field initializer runs before the constructor body calls initView, so this listener
     * already exists when it is attached to the buttons.
     */
    OnClickListener onSelectedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String type = getSelectedButtonsString(v.getId());
            selectSleepType(type);
            // The listener has already been told by selectSleepType before the record is updated.
            dailyRecordItem.setSleepType(type);
        }
    };
    private OnCheckChangedListener listener;
    private Button[] buttonType;
    private int selButId;
    private String mType;
    private DailyRecordItem dailyRecordItem;

    public SleepTypeView(Context context) {
        super(context);
        initView(context);
    }

    public SleepTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SleepTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    public void setListener(OnCheckChangedListener listener) {
        this.listener = listener;
    }

    private void initView(Context context) {
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_sleep_type, this, true);
        buttonType = new Button[] {
                findViewById(R.id.rbNightSleep),
                findViewById(R.id.rbNap)
        };
        for (Button bt : buttonType) bt.setOnClickListener(onSelectedListener);

    }

    public void init(DailyRecordItem dailyRecordItem, OnCheckChangedListener listener) {
        this.dailyRecordItem = dailyRecordItem;
        this.listener = listener;
        mType = dailyRecordItem.getType();
        // The first selection goes through the same path as a click, so the listener is called
        // once during init with the stored value.
        selectSleepType(dailyRecordItem.getSleep());
    }

    private void selectSleepType(String sleepType) {
        selButId = getButtonId(sleepType);
        for (Button bt : buttonType) {
            // Only the button whose id matches is selected; an id of 0 matches none, so all
            // buttons are cleared.
            if(bt.getId() == selButId) {
                bt.setSelected(true);
            }
            else
                bt.setSelected(false);
        }
        if(listener != null) {
            listener.onCheckChanged(sleepType);
        }
    }
    private int getButtonId(String type) {

        if("night".equals(type)) {
            return R.id.rbNightSleep;
        } else if("day".equals(type)) {
            return R.id.rbNap;
        }
        // Any value other than "night" or "day", including null, returns 0, so no button is
        // selected and the listener still receives that value.
        return 0;
    }

    private int getSelectedButtonId() { return selButId; }

    private String getSelectedButtonsString(int buttonId) {
        if (buttonId == R.id.rbNightSleep) { return "night"; }
        else if (buttonId == R.id.rbNap) { return "day"; }
        // Only the two sleep buttons carry this listener, so a click always yields "night" or
        // "day".
        return null;
    }
}
