/*
 * Shows a single name field for a daily item and adapts its title, hint and alarm button to the
 * item's type. init fills the text and picks the labels. getItemName and getEditText expose the
 * field, and setOnAddAlarm hands the alarm button's click handling to the caller.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

public class ItemNameView extends LinearLayout {
    private static final String TAG = "ItemNameView";
    private Context mContext;
    private EditText etItemName;
    private ImageButton btAddAlarm;

    public ItemNameView(Context context) {
        super(context);
        initView(context);
    }

    public ItemNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ItemNameView(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_item_name, this, true);

        etItemName = (EditText) findViewById(R.id.etItemName);
        btAddAlarm = (ImageButton) findViewById(R.id.btAddAlarm);

    }

    /**
     * Only "etc" and "weaning" show the add-alarm button; "snack" and "play" hide it. For any
     * other type, including null, the title becomes a placeholder, the button is hidden, and the
     * hint is left as the layout defines it. The title view is looked up on every call rather than
     * kept in a field.
     */
    public void init(DailyRecordItem dailyRecordItem) {
        etItemName.setText(dailyRecordItem.getItemName());

        TextView title = (TextView) findViewById(R.id.tvItemNameTitle);

        if ("etc".equals(dailyRecordItem.getType())) {
            title.setText(R.string.etc_item);
            btAddAlarm.setVisibility(VISIBLE);
            etItemName.setHint(R.string.hint_for_etc_item);
        } else if ("weaning".equals(dailyRecordItem.getType())) {
            title.setText(R.string.food_type);
            btAddAlarm.setVisibility(VISIBLE);
            etItemName.setHint(R.string.hint_for_food_type);
        } else if ("snack".equals(dailyRecordItem.getType())) {
            title.setText(R.string.snack_type);
            btAddAlarm.setVisibility(GONE);
            etItemName.setHint(R.string.hint_for_snack_item);
        } else if ("play".equals(dailyRecordItem.getType())) {
            title.setText(R.string.play_type);
            btAddAlarm.setVisibility(GONE);
            etItemName.setHint(R.string.hint_for_play_item);
        } else {
            title.setText("???");
            btAddAlarm.setVisibility(GONE);
        }

    }

    public String getItemName() {
        return etItemName.getText().toString();
    }

    public EditText getEditText() {
        return etItemName;
    }

    /**
     * The button is visible only for the types that init enables it for, so a listener set here
     * can fire only for those.
     */
    public void setOnAddAlarm(View.OnClickListener listener) {
        btAddAlarm.setOnClickListener(listener);
    }


}
