/*
 * Inflates a two-button save and cancel bar into itself and lets the owning screen attach a click
 * handler to each button; it does no saving itself, and the record passed to init is only stored.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

public class SaveView extends LinearLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "SaveView";
    private Context mContext;
    private DailyRecordItem mDailyRecordItem;

    private Button btSave;
    private Button btCancel;

    public SaveView(Context context) {
        super(context);
        initView(context);
    }

    public SaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so findViewById below can find the buttons.
        inflater.inflate(R.layout.daily_item_editor_save, this, true);

        btSave = findViewById(R.id.btSave);
        btCancel = findViewById(R.id.btCancel);
    }

    public void init(final DailyRecordItem record) {
        mDailyRecordItem = record;
    }

    /**
     * The button is looked up during construction, so a listener can be attached any time after
     * the view exists; a later call replaces the earlier one.
     */
    public void setOnSaveClickListener(OnClickListener listener) {
        btSave.setOnClickListener(listener);
    }

    public void setOnCancelClickListener(OnClickListener listener) {
        btCancel.setOnClickListener(listener);
    }
}
