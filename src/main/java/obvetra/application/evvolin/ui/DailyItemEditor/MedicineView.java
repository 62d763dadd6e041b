/*
 * Holds the medicine text of a daily item in a memo field paired with a QuickMemoLayout. init
 * preloads the field from the item name, then passes the field, activity, category, favorites and
 * two color resources to the quick-memo layout. getMedicine reads the text back.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

public class MedicineView extends LinearLayout {
    private static final String TAG = "MedicineView";
    private Context mContext;
    private EditText etMemo;
    private QuickMemoLayout mQuickMemoLayout;

    public MedicineView(Context context) {
        super(context);
        initView(context);
    }

    public MedicineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MedicineView(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_medicine, this, true);

        etMemo = (EditText) findViewById(R.id.etMemo);
        mQuickMemoLayout = (QuickMemoLayout) findViewById(R.id.medicine_favorite);
    }

    public void init(Activity activity, DailyRecordItem dailyRecordItem, String defCategory, String[] favorites) {

        // An empty or null item name leaves the field as it is rather than clearing it.
        if (!TextUtils.isEmpty(dailyRecordItem.getItemName())) {
            etMemo.setText(dailyRecordItem.getItemName());
        }

        // The quick-memo layout gets the same EditText instance that getMedicine and getEditText
        // read from.
        mQuickMemoLayout.init(defCategory, etMemo, activity,
                R.color.medicine,
                R.color.white,
                favorites);
    }

    public String getMedicine() {
        return etMemo.getText().toString();
    }

    public EditText getEditText() {
        return etMemo;
    }

    public void setMedicine(String medicine) {
        etMemo.setText(medicine);
    }
}
