/*
 * Shows two buttons for the hospital visit type and marks the one matching the record's type
 * string as selected. init stores the record and listener, then selects from the stored type. A
 * click maps the button id to "checkup" or "disease", reselects, notifies the listener and writes
 * the type into the record. The click handler and getHospitalType both use the record field, so
 * init has to run before either is used.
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

public class HospitalTypeView extends LinearLayout {
    private static final String TAG = "HospitalTypeView";
    private Context mContext;
    private Button[] buttonType;

    private DailyRecordItem dailyRecordItem;
    private int selButId;
    private OnCheckChangedListener listener;
    /**
     * Selection and the listener call happen before the record is updated, so a listener that
     * reads the record instead of its argument sees the previous type.
     */
    View.OnClickListener onSelectedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String type = getSelectedButtonsString(v.getId());
            selectHospitalType(type);
            dailyRecordItem.setHospitalType(type);
        }
    };

    public interface OnCheckChangedListener {
        void onCheckChanged(String hostpitalType);
    }

    public interface OnTypeChangedListener {
        void onTypeChanged(String hostpitalType);
    }

    public HospitalTypeView(Context context) {
        super(context);
        initView(context);
    }

    public HospitalTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HospitalTypeView(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs);
        initView(context);
    }

    public String getHospitalType() {
        return dailyRecordItem.getHospitalType();
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_hospital_type, this, true);

        Button button_checkup = (Button) findViewById(R.id.rbCheckup);
        Button button_disease = (Button) findViewById(R.id.rbDisease);
        buttonType = new Button[]{button_checkup, button_disease};
        for (Button bt : buttonType) {
            bt.setOnClickListener(onSelectedListener);
        }
    }

    /**
     * Selecting here also fires the listener with the stored type, so a caller that passes a
     * listener gets an initial callback.
     */
    public void init(DailyRecordItem dailyRecordItem, OnCheckChangedListener listener) {
        this.dailyRecordItem = dailyRecordItem;
        this.listener = listener;
        selectHospitalType(dailyRecordItem.getHospitalType());
    }

    /**
     * A type that matches neither button gives id 0, which no button has, so all buttons end up
     * deselected; the listener still receives the raw string.
     */
    private void selectHospitalType(String hostpitalType) {

        selButId = getButtonId(hostpitalType);

        for (Button bt : buttonType) {
            if (bt.getId() == selButId)
                bt.setSelected(true);
            else
                bt.setSelected(false);
        }

        if (listener != null)
            this.listener.onCheckChanged(hostpitalType);
    }

    private int getButtonId(String hospitalType) {
        if ("checkup".equals(hospitalType)) {
            return R.id.rbCheckup;
        } else if ("disease".equals(hospitalType)) {
            return R.id.rbDisease;
        }

        return 0;
    }

    private int getSelectedButtonId() {
        return selButId;
    }

    /**
     * Returns null for any id other than the two buttons.
     */
    private String getSelectedButtonsString(int id) {
        String reason = null;

        if (id == R.id.rbCheckup) {
            reason = "checkup";
        } else if (id == R.id.rbDisease) {
            reason = "disease";
        }

        return reason;
    }

}
