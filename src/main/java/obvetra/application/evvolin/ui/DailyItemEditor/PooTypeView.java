/*
 * Lets the user pick a color from six radio buttons and stores the choice on a daily record as a
 * hex string. colorTable and rbColors are parallel arrays, so index i of one matches index i of
 * the other. init uses them to turn a stored string into a checked button, and the change listener
 * turns a checked button id back into a string. The listener writes straight into the record kept
 * by init.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DailyRecordItem;

public class PooTypeView extends LinearLayout {
    private static final String TAG = "PooTypeView";
    private Context mContext;
    private String[] colorTable;
    private String selectedColor;
    private RadioGroup rgPooColors;
    private RadioButton[] rbColors;

    private DailyRecordItem dailyRecordItem;

    public PooTypeView(Context context) {
        super(context);
        initView(context);
    }

    public PooTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PooTypeView(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // Each entry is a resource color converted by Util.getColorHexString. The matching in init
        // only works if stored values use the same format.
        colorTable = new String[]{
                Util.getColorHexString(getResources().getColor(R.color.poo_d29335)),
                Util.getColorHexString(getResources().getColor(R.color.poo_825422)),
                Util.getColorHexString(getResources().getColor(R.color.poo_4f3818)),
                Util.getColorHexString(getResources().getColor(R.color.poo_6c7a1b)),
                Util.getColorHexString(getResources().getColor(R.color.poo_c65136)),
                Util.getColorHexString(getResources().getColor(R.color.poo_c6b9b9))

        };
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_poo_type, this, true);

        rgPooColors = (RadioGroup) findViewById(R.id.rgPooColors);
        rgPooColors.setOnCheckedChangeListener(onCheckedChangeListener);

        rbColors = new RadioButton[]{
                (RadioButton) findViewById(R.id.rbPoo0),
                (RadioButton) findViewById(R.id.rbPoo1),
                (RadioButton) findViewById(R.id.rbPoo2),
                (RadioButton) findViewById(R.id.rbPoo3),
                (RadioButton) findViewById(R.id.rbPoo4),
                (RadioButton) findViewById(R.id.rbPoo5)
        };

    }

    public void init(DailyRecordItem dailyRecordItem) {
        // The record must be set before any button is checked, because checking fires the change
        // listener, which writes into this record.
        this.dailyRecordItem = dailyRecordItem;

        selectedColor = dailyRecordItem.getPooColor();
        // A null or unmatched color leaves every button as it is, and selectedColor keeps the
        // stored value.
        if (selectedColor != null) {
            for (int i = 0; i < colorTable.length; i++) {
                if (colorTable[i].equals(selectedColor)) {
                    rbColors[i].setChecked(true);
                }
            }

        }

    }

    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // If the id matches no button, such as the -1 a cleared group reports, selectedColor
            // keeps its previous value and that value is written again.
            for (int index = 0; index < rbColors.length; index++) {
                if (i == rbColors[index].getId()) {
                    selectedColor = colorTable[index];
                    Log.d(TAG, "selected index:" + index + ", " + selectedColor);
                }
            }

            dailyRecordItem.setPooColor(selectedColor);

        }
    };

}
