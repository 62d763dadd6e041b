/*
 * Combines a free-text memo field with an embedded PictureView for a daily item. init fills the
 * memo from the item and passes the activity, item and image listener on to the picture view.
 * Callers read the text with getMemo and reach the picture state through getPictureView.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

public class MemoView extends LinearLayout {
    private static final String TAG = "MemoView";
    private Context mContext;
    private EditText etMemo;
    private PictureView mPictureView;

    public MemoView(Context context) {
        super(context);
        initView(context);
    }

    public MemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MemoView(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_memo, this, true);

        etMemo = (EditText) findViewById(R.id.etMemo);
        mPictureView = (PictureView) findViewById(R.id.dailyViewPicture);
    }

    /**
     * The picture view needs the activity from this call before it can load images or open its
     * dialog, so init must run before those are used.
     */
    public void init(Activity activity, DailyRecordItem dailyRecordItem, PictureView.ImageChangedListener imageChangedListener) {
        etMemo.setText(dailyRecordItem.getMemo());
        mPictureView.init(activity, dailyRecordItem, imageChangedListener);
    }

    public String getMemo() {
        return etMemo.getText().toString();
    }

    public EditText getEditText() {
        return etMemo;
    }

    public PictureView getPictureView() {
        return mPictureView;
    }

    public void setMemo(String memo) {
        etMemo.setText(memo);
    }
}
