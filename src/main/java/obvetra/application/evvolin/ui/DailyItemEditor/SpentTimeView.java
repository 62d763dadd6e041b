/*
 * Lets the user edit a record's duration in minutes, inside an editor whose section can be folded
 * away. init binds a DailyRecordItem, picks a preference key from the item's type, clamps the
 * stored duration into 0..1440 and decides whether the section starts open. The step buttons and
 * the calculate button rewrite the EditText and the item's end time, and tell the host through
 * OnSpentTimeChanged. The host reads the result back with useSpentTime and getSpentTime. init must
 * run before any button is pressed, since every click path uses dailyRecordItem and
 * mPrefKeyIsExpanded.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.EvvoLinEditFragment;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * 젖수유 이외의 항목(유축수유, 분유, 이유식, 목욕, 간식, 놀이, 기타, 수면)에서 소요시간을 편집하는 뷰
 *
 * layout/daily_item_editor_spent_time.xml 을 이용한다. 한쪽 시간만 있는 MotherMilkSpentTimeView.
 * Except for sleep, the section can be folded away; a folded section means the record has no
 * duration. The folded state is kept per type under the EvvoLinEditFragment.PREF_KEY_* keys.
 */
public class SpentTimeView extends LinearLayout {
    private static final String TAG = "SpentTimeView";

    private TextView tvSpentTimeTitle;
    private ImageView ivExpandForSpentTime;
    private LinearLayout lySpentTimeInEdit;
    private Button btTimeMinus5, btTimeMinus1, btTimePlus1, btTimePlus5;
    private EditText etSpentTime;
    private Button btCalcSpentTime;

    private Context mContext;
    private DailyRecordItem dailyRecordItem;
    /**
     * True when the editing section is open; getSpentTime returns 0 whenever this is false, so the
     * flag also decides whether the record keeps a duration.
     */
    private boolean mIsExpanded;
    // null for sleep, whose duration is always used.
    private String mPrefKeyIsExpanded;

    // 소요시간 관련 변경사항을 알리기 위한 콜백.
    public interface OnSpentTimeChanged {
        // type is one of EvvoLinEditFragment.TYPE_*.
        void onExpansionChanged(int type, boolean isExpanded);
        void onCalculationClicked();
        void onDurationChanged(int timeInMinutes);
    }

    /**
     * May stay null; each call site checks it before notifying.
     */
    private OnSpentTimeChanged mOnSpentTimeChanged;

    // 최소 시간과 최대 시간(분).
    private static final int MIN_SPENT_TIME = 0;
    /**
     * One day in minutes, 1440; every path that writes the EditText clamps to this.
     */
    private static final int MAX_SPENT_TIME = 24 * 60;

    public SpentTimeView(Context context) {
        super(context);
        initView(context);
    }

    public SpentTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SpentTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The layout is inflated with attachToRoot true, so its views become children of this view and
     * findViewById below can reach them. The four step buttons share one listener that tells them
     * apart by id.
     */
    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_spent_time, this, true);

        tvSpentTimeTitle = (TextView) findViewById(R.id.tvSpentTimeTitle);
        ivExpandForSpentTime = (ImageView) findViewById(R.id.ivExpandForSpentTime);
        lySpentTimeInEdit = (LinearLayout) findViewById(R.id.lySpentTimeInEdit);

        btTimeMinus5 = (Button) findViewById(R.id.btTimeMinus5);
        btTimeMinus1 = (Button) findViewById(R.id.btTimeMinus1);
        etSpentTime = (EditText) findViewById(R.id.etSpentTime);
        btTimePlus1 = (Button) findViewById(R.id.btTimePlus1);
        btTimePlus5 = (Button) findViewById(R.id.btTimePlus5);
        btCalcSpentTime = (Button) findViewById(R.id.btCalcSpentTime);

        btTimeMinus5.setOnClickListener(onSpentTimeStep);
        btTimeMinus1.setOnClickListener(onSpentTimeStep);
        btTimePlus1.setOnClickListener(onSpentTimeStep);
        btTimePlus5.setOnClickListener(onSpentTimeStep);
        btCalcSpentTime.setOnClickListener(onCalcSpentTime);

        // The whole title row is the tap target for folding, not only the arrow icon.
        findViewById(R.id.lySpentTimeTitle).setOnClickListener(onToggleExpand);
    }

    /**
     * 사용할 dailyRecordItem을 초기화하는 함수
     * @param dailyRecordItem 편집할 DailyRecord 에 대한 DailyRecordItem 객체
     */
    public void init(DailyRecordItem dailyRecordItem) {
        this.dailyRecordItem = dailyRecordItem;

        // Only the seven listed types get a key; any other type, sleep included, leaves the key
        // null, and a null key means always open with the arrow hidden.
        String type = dailyRecordItem.getType();
        if ("pumped_milk".equals(type)) {
            mPrefKeyIsExpanded = EvvoLinEditFragment.PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_MMB;
        } else if ("dried_milk".equals(type)) {
            mPrefKeyIsExpanded = EvvoLinEditFragment.PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_DM;
        } else if ("weaning".equals(type)) {
            mPrefKeyIsExpanded = EvvoLinEditFragment.PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_FD;
        } else if ("etc".equals(type)) {
            mPrefKeyIsExpanded = EvvoLinEditFragment.PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_ETC;
        } else if ("bath".equals(type)) {
            mPrefKeyIsExpanded = EvvoLinEditFragment.PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_BATH;
        } else if ("play".equals(type)) {
            mPrefKeyIsExpanded = EvvoLinEditFragment.PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_PLAY;
        } else if ("snack".equals(type)) {
            mPrefKeyIsExpanded = EvvoLinEditFragment.PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_SNACK;
        } else {
            mPrefKeyIsExpanded = null;
        }

        // Clamped before it is shown, e.g. a stored 1500 is shown as 1440 and -3 as 0.
        int spentTime = dailyRecordItem.getSpentTime();
        if (spentTime < MIN_SPENT_TIME) spentTime = MIN_SPENT_TIME;
        if (spentTime > MAX_SPENT_TIME) spentTime = MAX_SPENT_TIME;
        etSpentTime.setText(String.valueOf(spentTime));
        Log.d(TAG, "type=" + type + ", spentTime=" + spentTime);

        // A record that already has a duration is always shown open.
        if (mPrefKeyIsExpanded == null) {
            mIsExpanded = true;
            ivExpandForSpentTime.setVisibility(GONE);
        } else {
            SharedPreferences pref = mContext.getSharedPreferences(EvvoLinEditFragment.PREF, Context.MODE_PRIVATE);
            // With 12 minutes stored the section opens whatever the preference says; with 0 it
            // follows the saved choice for this type, folded when none was saved.
            mIsExpanded = spentTime > 0 || pref.getBoolean(mPrefKeyIsExpanded, false);
            ivExpandForSpentTime.setVisibility(VISIBLE);
        }
        // Called on both branches so the layout and icon match mIsExpanded from the start.
        updateExpansionUI();
    }

    public void setOnSpentTimeChanged(OnSpentTimeChanged onSpentTimeChanged) {
        mOnSpentTimeChanged = onSpentTimeChanged;
    }

    /**
     * @return 소요시간을 사용하는지(영역이 펼쳐져 있는지) 여부
     */
    public boolean useSpentTime() {
        return mIsExpanded;
    }

    /**
     * @return 소요시간(분). 영역이 접혀 있으면 0.
     */
    public int getSpentTime() {
        if (!mIsExpanded) {
            return 0;
        }
        return readSpentTime();
    }

    /**
     * An empty field is written back as "0" so the user sees the value used. Text that does not
     * parse as an int, such as one too long for int, falls to 0 through the catch, and the result
     * is clamped, e.g. "2000" becomes 1440.
     */
    private int readSpentTime() {
        String spentTime = etSpentTime.getText().toString();
        if (spentTime.equals("")) {
            spentTime = "0";
            etSpentTime.setText(spentTime);
        }
        int nSpentTime = 0;
        try {
            nSpentTime = Integer.parseInt(spentTime);
        } catch (Exception e) {
            nSpentTime = 0;
        }
        if (nSpentTime < MIN_SPENT_TIME) nSpentTime = MIN_SPENT_TIME; // 음수가 될 수 없음
        if (nSpentTime > MAX_SPENT_TIME) nSpentTime = MAX_SPENT_TIME;
        return nSpentTime;
    }

    /**
     * 소요시간에 시작시간부터 endMillis까지의 시간(분)을 넣는다.
     *
     * @param endMillis 측정의 끝이 되는 시간.
     */
    public void calculateSpentTime(long endMillis) {
        // Integer division drops part minutes, e.g. 90 500 ms after the start gives 1; an end
        // before the start gives 0.
        long spentTime = (endMillis - dailyRecordItem.getMillis()) / 60000;
        if (spentTime < MIN_SPENT_TIME) spentTime = MIN_SPENT_TIME;
        if (spentTime > MAX_SPENT_TIME) spentTime = MAX_SPENT_TIME;

        // The end time is stored as given, not rebuilt from the clamped minutes, so with an end
        // two days later the field shows 1440 while the end stays two days on.
        dailyRecordItem.setEndMillis(endMillis);
        Log.d(TAG, "calculateSpentTime(): spentTime=" + spentTime);
        etSpentTime.setText(String.valueOf(spentTime));
    }

    /**
     * EditText의 소요시간을 delta만큼 바꾸고 끝시간을 시작시간 + 소요시간으로 맞춘다.
     * @param delta 1, 5, -1, -5
     */
    private void addSpentTime(int delta) {
        // Starts from readSpentTime, so an empty or bad field counts as 0; e.g. "3" with delta -5
        // gives -2, clamped to 0.
        int nSpentTime = readSpentTime() + delta;
        if (nSpentTime < MIN_SPENT_TIME) nSpentTime = MIN_SPENT_TIME;
        else if (nSpentTime > MAX_SPENT_TIME) nSpentTime = MAX_SPENT_TIME;
        etSpentTime.setText(String.valueOf(nSpentTime));

        // The long literal keeps the product in long arithmetic; e.g. 30 minutes sets the end to
        // start + 1 800 000 ms.
        dailyRecordItem.setEndMillis(dailyRecordItem.getMillis() + nSpentTime * 60000L);

        if (mOnSpentTimeChanged != null) {
            // The listener gets the step that was pressed, e.g. -5, not the new total.
            mOnSpentTimeChanged.onDurationChanged(delta);
        }
    }

    private void updateExpansionUI() {
        if (mIsExpanded) {
            lySpentTimeInEdit.setVisibility(VISIBLE);
            // The arrow points up while open and down while folded.
            ivExpandForSpentTime.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_black_24dp));
        } else {
            lySpentTimeInEdit.setVisibility(GONE);
            ivExpandForSpentTime.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
        }
    }

    /**
     * 소요시간 영역 열기/닫기. 수면은 항상 열려 있다.
     */
    private View.OnClickListener onToggleExpand = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Types with no key (sleep and the rest) cannot be folded, so taps on the title are
            // ignored.
            if (mPrefKeyIsExpanded == null) {
                return;
            }
            mIsExpanded = !mIsExpanded;
            updateExpansionUI();
            SharedPreferences pref = mContext.getSharedPreferences(EvvoLinEditFragment.PREF, Context.MODE_PRIVATE);
            // apply writes in the background; the next init for the same type reads this choice
            // when the record has no duration.
            pref.edit().putBoolean(mPrefKeyIsExpanded, mIsExpanded).apply();

            // Either way the end time follows the start and the (possibly zero) duration.
            if (mOnSpentTimeChanged != null) {
                // Folding changes what getSpentTime returns, so the host is told with the
                // TYPE_SPENT_TIME type.
                mOnSpentTimeChanged.onExpansionChanged(EvvoLinEditFragment.TYPE_SPENT_TIME, mIsExpanded);
            }
        }
    };

    private View.OnClickListener onSpentTimeStep = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views with any other id fall through and change nothing.
            switch (v.getId()) {
                case R.id.btTimeMinus5:
                    addSpentTime(-5);
                    break;
                case R.id.btTimeMinus1:
                    addSpentTime(-1);
                    break;
                case R.id.btTimePlus1:
                    addSpentTime(1);
                    break;
                case R.id.btTimePlus5:
                    addSpentTime(5);
                    break;
            }
        }
    };

    /**
     * 시작시간부터 현재까지의 시간을 계산하여 소요시간에 설정하는 버튼의 콜백
     */
    private View.OnClickListener onCalcSpentTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // calculateSpentTime does not notify anyone, so the host hears of this change only
            // through onCalculationClicked.
            calculateSpentTime(System.currentTimeMillis());

            if (mOnSpentTimeChanged != null) {
                mOnSpentTimeChanged.onCalculationClicked();
            }
        }
    };
}
