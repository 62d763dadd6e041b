/*
 * Lets the user edit the minutes and breast position of one breast-feeding or pumping
 * DailyRecordItem, and writes position and end time back into that item as the user acts. initView
 * inflates the layout and wires the shared listeners, but init must run next: it binds the item,
 * fills the minute fields, reads the saved expand state and finds the expand icon that
 * updatePositionUI and the toggle listener rely on. Position buttons, the both-at-once switch, the
 * ±1/±5 buttons and the calculate button all update the left and right minute fields, the total
 * label and the item's position or end time. mLastResumeMillis and mLastChangedTimeType are shared
 * between these paths, and changes are reported through the optional OnMotherMilkRecordChanged
 * callback.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * 젖수유편집기에서 수유/유축시간과 위치를 편집하는 뷰
 *
 * layout/daily_item_editor_mother_milk_spent_time.xml 을 이용하여
 * 젖수유 시간과 위치에 대한 UI 및 조작기능을 구현하다.
 */

public class MotherMilkSpentTimeView extends LinearLayout {
    private static final String TAG = "MotherMilkSpentTimeView";

    private TextView tvSpentTimeTitle, tvPositionTitle, tvTotalSpentTime;
    private Button btTimeMinus5, btTimeMinus1, btTimePlus1, btTimePlus5;
    private EditText etSpentTime;
    private Button btTimeMinus5ForRight, btTimeMinus1ForRight, btTimePlus1ForRight, btTimePlus5ForRight;
    private EditText etSpentTimeForRight;
    private Button btCalcSpentTime;
    private ImageButton btAddAlarmMM;
    private LinearLayout rgPosition, rgPositionBoth;
    private Button rbNoPosition, rbLeft, rbRight, rbBoth, rbBothLeftToRight, rbBothRightToLeft;
    /**
     * Acts as a hand-made radio group: updatePositionUI marks exactly the button whose id matches
     * the current position as selected and clears the rest.
     */
    private Button[] buttonPositions;
    private SwitchCompat swBothAtOnce;
    private ImageView ivExpandForPosition;

    private Context mContext;
    /**
     * Item being edited; stays null until init, and the click listeners dereference it, so init
     * must run before any user interaction.
     */
    private DailyRecordItem dailyRecordItem;
    /**
     * Whether the user has opened the LTR/RTL sub-row; loaded from and saved to SharedPreferences
     * so the choice survives across editors.
     */
    private boolean mIsExpandedForPosition;
    /**
     * Re-entrancy guard for onPositionSelectedListener: cleared while a click is handled and set
     * again at its end.
     */
    private boolean mDoCheckPositionChange = true;

    // 모유수유관련 변경사항을 알리기 위한 콜백.
    public interface OnMotherMilkRecordChanged {
        /**
         * Receives mLastChangedTimeType, which this class sets to 1 after a ±1/±5 step and to 3
         * when the time is calculated.
         */
        void onLastChangedTimeTypeChanged(int lastChangedTimeType);
        /**
         * Called from addSpentTime with the step that was applied (±1 or ±5).
         */
        void onDurationChanged(int durationInMin);
        /**
         * Called by the calculate button after calculateSpentTime has already filled the fields
         * and end time.
         */
        void onCalculationClicked();
    }
    
    /**
     * May be null; every call site checks it before use.
     */
    private OnMotherMilkRecordChanged mOnMotherMilkRecordChanged;
    
    // 최소 시간과 최대 시간(분).
    private static final int MIN_MM_TIME = 0;
    private static final int MAX_MM_TIME = 120;

    // 마지막으로 변경된 시간의 유형을 저장한다.
    private int mLastChangedTimeType = 0;
    /**
     * For LTR/RTL, the moment the second breast started (end time minus that side's minutes);
     * stays 0 for other positions unless set, and calculateSpentTime then falls back to the time
     * since the start.
     */
    private long mLastResumeMillis;

    public MotherMilkSpentTimeView(Context context) {
        super(context);
        initView(context);
    }

    public MotherMilkSpentTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MotherMilkSpentTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    /**
     * attachToRoot is true, so the layout's views become children of this view and findViewById on
     * this finds them. The ±1/±5 listeners are shared by the left and right rows and tell them
     * apart by view id.
     */
    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_mother_milk_spent_time, this, true);

        tvSpentTimeTitle = (TextView) findViewById(R.id.tvSpentTimeTitle);
        tvPositionTitle = (TextView) findViewById(R.id.tvPositionTitle);
        tvTotalSpentTime = (TextView) findViewById(R.id.tvTotalSpentTime);

        btTimeMinus5 = (Button) findViewById(R.id.btTimeMinus5);
        btTimeMinus1 = (Button) findViewById(R.id.btTimeMinus1);
        etSpentTime = (EditText) findViewById(R.id.etSpentTime);
        btTimePlus1 = (Button) findViewById(R.id.btTimePlus1);
        btTimePlus5 = (Button) findViewById(R.id.btTimePlus5);

        btTimeMinus5ForRight = (Button) findViewById(R.id.btTimeMinus5ForRight);
        btTimeMinus1ForRight = (Button) findViewById(R.id.btTimeMinus1ForRight);
        etSpentTimeForRight = (EditText) findViewById(R.id.etSpentTimeForRight);
        btTimePlus1ForRight = (Button) findViewById(R.id.btTimePlus1ForRight);
        btTimePlus5ForRight = (Button) findViewById(R.id.btTimePlus5ForRight);

        btCalcSpentTime = (Button) findViewById(R.id.btCalcSpentTime);
        btAddAlarmMM = (ImageButton) findViewById(R.id.btAddAlarm);

        rgPosition = (LinearLayout) findViewById(R.id.rgPosition);

        rbNoPosition = (Button) findViewById(R.id.rbNoPosition);
        rbLeft = (Button) findViewById(R.id.rbLeft);
        rbRight = (Button) findViewById(R.id.rbRight);
        rgPositionBoth = (LinearLayout) findViewById(R.id.rgPositionBoth);
        rbBoth = (Button) findViewById(R.id.rbBoth);
        rbBothLeftToRight = (Button) findViewById(R.id.rbLeftToRight);
        rbBothRightToLeft = (Button) findViewById(R.id.rbRightToLeft);
        swBothAtOnce = (SwitchCompat) findViewById(R.id.swBothAtOnce);

        buttonPositions = new Button[] {
                rbNoPosition, rbLeft, rbRight, rbBoth, rbBothLeftToRight, rbBothRightToLeft
        };
        for(Button rbPos: buttonPositions) {
            rbPos.setOnClickListener(onPositionSelectedListener);
        }

        btTimeMinus5.setOnClickListener(onSpentTimeMinus5);
        btTimeMinus1.setOnClickListener(onSpentTimeMinus1);
        btTimePlus1.setOnClickListener(onSpentTimePlus1);
        btTimePlus5.setOnClickListener(onSpentTimePlus5);

        btTimeMinus5ForRight.setOnClickListener(onSpentTimeMinus5);
        btTimeMinus1ForRight.setOnClickListener(onSpentTimeMinus1);
        btTimePlus1ForRight.setOnClickListener(onSpentTimePlus1);
        btTimePlus5ForRight.setOnClickListener(onSpentTimePlus5);

        btCalcSpentTime.setOnClickListener(onCalcSpentTime);

        tvTotalSpentTime.setVisibility(GONE); // 총 수유시간을 보여주는 TextView
        swBothAtOnce.setVisibility(GONE); // 스위치는 처음에는 표시하지 않는다.

    }

    /**
     * 사용할 dailyRecordItem을 초기화하는 함수
     * @param dailyRecordItem 편집할 DailyRecord 에 대한 DailyRecordItem 객체
     */
    public void init(DailyRecordItem dailyRecordItem) {
        // Replaces any earlier item; the field values shown afterwards come from this item, not
        // from what was typed before.
        this.dailyRecordItem = dailyRecordItem;

        // A type other than these two leaves the titles, button text and alarm button as the
        // layout defines them.
        String type = dailyRecordItem.getType();
        if ("breast_feeding".equals(type)) {
            tvSpentTimeTitle.setText(R.string.feeding_time);
            tvPositionTitle.setText(R.string.feeding_position);
            btCalcSpentTime.setText(R.string.finished_feeding_right_ago);
            btAddAlarmMM.setVisibility(VISIBLE);
        } else if ("pumping".equals(type)) {
            tvSpentTimeTitle.setText(R.string.pump_spent_time);
            tvPositionTitle.setText(R.string.pump_position);
            btCalcSpentTime.setText(R.string.finished_pumping_right_ago);
            btAddAlarmMM.setVisibility(GONE);
        }

        // DailyRecordItem의 현재 값에 따라 필요한 값을 읽어들인다.
        long time = dailyRecordItem.getMillis();
        long endTime = dailyRecordItem.getEndMillis();
        String position = dailyRecordItem.getPosition();
        int spentTime = dailyRecordItem.getSpentTime();
        int spentTime2 = dailyRecordItem.getSpentTime2();
        // Stored values outside MIN_MM_TIME..MAX_MM_TIME are shown clamped.
        if (spentTime < MIN_MM_TIME)spentTime = MIN_MM_TIME;
        if (spentTime > MAX_MM_TIME)spentTime = MAX_MM_TIME;
        if (spentTime2 < MIN_MM_TIME)spentTime2 = MIN_MM_TIME;
        if (spentTime2 > MAX_MM_TIME)spentTime2 = MAX_MM_TIME;

        // Example for LTR: end 10:30 with 10 right-side minutes gives a resume time of 10:20. If
        // the end time is unset (so the difference is not positive), start + minutes is used
        // instead.
        if ("LTR".equals(position)) {
            mLastResumeMillis = endTime - spentTime2 * 60000;
            if (mLastResumeMillis <= 0) mLastResumeMillis = time + spentTime2 * 60000;
        } else if ("RTL".equals(position)) {
            mLastResumeMillis = endTime - spentTime * 60000;
            if (mLastResumeMillis <= 0) mLastResumeMillis = time + spentTime * 60000;
        }

        // 위치에 따라 시간을 표시한다.
        if ("U".equals(position) || "L".equals(position)) {
            etSpentTime.setText(String.valueOf(spentTime));
        } else if ("R".equals(position)) {
            etSpentTime.setText(String.valueOf(spentTime2));
        } else if ("B".equals(position)
                || "LTR".equals(position)
                || "RTL".equals(position)
                || "BL=R".equals(position)) {
            etSpentTime.setText(String.valueOf(spentTime)); // 왼쪽 수유시간
            etSpentTimeForRight.setText(String.valueOf(spentTime2)); // 오른쪽 수유시간
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, spentTime + spentTime2));
            tvTotalSpentTime.setVisibility(VISIBLE);
        }
        Log.d(TAG, "spentTime=" + spentTime + ", spentTime2=" + spentTime2);
        // The first time, the switch is set before its listener is attached, so loading the item
        // does not write "B" or "BL=R" back.
        if ("BL=R".equals(position)) {
            swBothAtOnce.setChecked(true);
        } else {
            swBothAtOnce.setChecked(false);
        }
        swBothAtOnce.setOnCheckedChangeListener(onBothAtOnceCheckedChangedListener);

        // Found here instead of in initView; it must be assigned before updatePositionUI below,
        // which sets its drawable.
        ivExpandForPosition = (ImageView) findViewById(R.id.ivExpandForPosition);
        ivExpandForPosition.setOnClickListener(onToggleExpandForPosition);
        // Same preference file and key that onToggleExpandForPosition writes, so the sub-row
        // reopens the way the user left it.
        SharedPreferences pref = mContext.getSharedPreferences("BabiTimePref", Context.MODE_PRIVATE);
        mIsExpandedForPosition = pref.getBoolean("isExpandedForPosition", false);
        updatePositionUI(position);
    }

    /**
     * Sends the current value even if it has not changed; addSpentTime only records the type, so
     * its 1 reaches the listener at the next call of this method.
     */
    public void notifyChangeOfLastChangedTimeType() {
        if (mOnMotherMilkRecordChanged != null) {
            mOnMotherMilkRecordChanged.onLastChangedTimeTypeChanged(mLastChangedTimeType);
        }
    }

    /**
     * 수유/유축 위치를 변경한다.
     * @param position 위치 문자열 (U, L, R, B, LTR, RTL, BL=R)
     */
    public void setPosition(String position) {
        // Only the item and mLastResumeMillis change here; button selection and field visibility
        // are not refreshed. The resume time uses the item's stored minutes, not the values shown
        // in the fields.
        dailyRecordItem.setPosition(position);

        if ("LTR".equals(position)) {
            mLastResumeMillis = dailyRecordItem.getEndMillis() - dailyRecordItem.getSpentTime2() * 60000;
            if (mLastResumeMillis <= 0) mLastResumeMillis = dailyRecordItem.getMillis() + dailyRecordItem.getSpentTime2() * 60000;
        } else if ("RTL".equals(position)) {
            mLastResumeMillis = dailyRecordItem.getEndMillis() - dailyRecordItem.getSpentTime() * 60000;
            if (mLastResumeMillis <= 0) mLastResumeMillis = dailyRecordItem.getMillis() + dailyRecordItem.getSpentTime() * 60000;
        }

        notifyChangeOfLastChangedTimeType();
    }
    public void setOnMotherMilkRecordChanged(OnMotherMilkRecordChanged onMotherMilkRecordChanged) {
        mOnMotherMilkRecordChanged = onMotherMilkRecordChanged;
    }

    public void setOnAddAlarm(View.OnClickListener onAddAlarm) {
        btAddAlarmMM.setOnClickListener(onAddAlarm);
    }

    /**
     * "BL=R" shares the Both button with "B". Null, "U" and any unknown string map to the
     * no-position button.
     */
    private long getPositionButtonId(String position) {
        if ("L".equals(position)) {
            return R.id.rbLeft;
        } else if ("R".equals(position)) {
            return R.id.rbRight;
        } else if ("B".equals(position) || "BL=R".equals(position)) {
            return R.id.rbBoth;
        } else if ("LTR".equals(position)) {
            return R.id.rbLeftToRight;
        } else if ("RTL".equals(position)) {
            return R.id.rbRightToLeft;
        }
        return R.id.rbNoPosition;
    }

    /**
     * "수유 위치" RadioGroup UI를 업데이트함. RadioButton 선택, Both 선택시 확장하는데 쓰임
     * @param position 위치 문자열 (U, L, R, B, LTR, RTL, BL=R)
     */
    private void updatePositionUI(String position) {
        // 만일 BOTH계열이면 Both를 체크상태로 하고, 받은 값에 따라 하위 체크박스의 값을 변경한다.
        long positionId = getPositionButtonId(position);
        // getId() is an int and widens to long for the comparison, so the match is exact.
        for(Button rb: buttonPositions) {
            if (rb.getId() == positionId) {
                rb.setSelected(true);
            } else {
                rb.setSelected(false);
            }
        }

        // B shows the switch; LTR and RTL force the sub-row open; BL=R does both and checks the
        // switch. All four need the right-side field.
        boolean showSwitch = false;
        boolean hasRight = false;
        boolean expanded = false;
        boolean bothAtOnce = false;
        if ("B".equals(position)) {
            showSwitch = true;
            hasRight = true;
        } else if ("LTR".equals(position)) {
            expanded = true;
            hasRight = true;
        } else if ("RTL".equals(position)) {
            expanded = true;
            hasRight = true;
        } else if ("BL=R".equals(position)) { // Both && BothAtOnce
            showSwitch = true;
            expanded = true;
            hasRight = true;
            bothAtOnce = true;
        }

        swBothAtOnce.setVisibility(showSwitch ? VISIBLE : GONE);
        // The listener is off meanwhile, so the switch does not write "B" over the chosen position.
        swBothAtOnce.setOnCheckedChangeListener(null);
        swBothAtOnce.setChecked(bothAtOnce);
        swBothAtOnce.setOnCheckedChangeListener(onBothAtOnceCheckedChangedListener);

        // Hiding the right field also folds its minutes into the left field (see
        // expandSpentTimeLayout), so switching to a single side keeps the total.
        if (hasRight) {
            expandSpentTimeLayout(true);
        } else {
            expandSpentTimeLayout(false);
        }

        // The LTR/RTL sub-row stays open when the position needs it, even if the user collapsed
        // it.
        if (mIsExpandedForPosition || expanded) {
            rgPositionBoth.setVisibility(VISIBLE);
            ivExpandForPosition.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_black_24dp));
        } else {
            rgPositionBoth.setVisibility(GONE);
            ivExpandForPosition.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
        }
    }

    /**
     * 젖수유시간에서 좌우 시간 입력 보여주기/감추기
     * @param visible 좌우 시간 입력을 보여줄지 여부
     */
    private void expandSpentTimeLayout(boolean visible) {
        // Showing reads both fields through readSpentTime/readSpentTimeForRight, which turn an
        // empty field into "0" and clamp to 0..120 for the total.
        if (visible) {
            findViewById(R.id.tvLeftSpentTimeTitle).setVisibility(VISIBLE);
            ((TextView)findViewById(R.id.tvLeftSpentTimeTitle)).setText(R.string.left_of_feeding_position_type);
            findViewById(R.id.rightSpentTimeLayoutInEdit).setVisibility(VISIBLE);
            tvTotalSpentTime.setVisibility(VISIBLE);
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, readSpentTime() + readSpentTimeForRight()));
        } else {
            findViewById(R.id.rightSpentTimeLayoutInEdit).setVisibility(GONE);
            findViewById(R.id.tvLeftSpentTimeTitle).setVisibility(GONE);
            tvTotalSpentTime.setVisibility(GONE);
            // Example: left 12 and right 13 become left 25 and right 0. Text that does not parse
            // counts as 0 after a logged warning, and the sum is not clamped here.
            String spentTimeForRight = etSpentTimeForRight.getText().toString();
            int rightInt = 0;
            try {
                rightInt = Integer.parseInt(spentTimeForRight);
            } catch (Exception e) {
                Log.w(TAG, Log.getStackTraceString(e));
            }
            String spentTimeForLeft = etSpentTime.getText().toString();
            int leftInt = 0;
            try {
                leftInt = Integer.parseInt(spentTimeForLeft);
            } catch (Exception e) {
                Log.w(TAG, Log.getStackTraceString(e));
            }
            etSpentTime.setText(Integer.toString(leftInt + rightInt));
            etSpentTimeForRight.setText("0");
        }
    }

    /**
     * EditText에서 수유/유축시간 읽기
     */
    public int readSpentTime() {
        // Empty text is written back as "0" so the field never stays blank; unparseable text gives
        // 0, and results are clamped to 0..120 without rewriting the field.
        String spentTime = etSpentTime.getText().toString();
        if (spentTime.equals("")) {
            spentTime = "0";
            etSpentTime.setText(spentTime);
        }
        int nSpentTime = 0;
        try {
            nSpentTime = Integer.parseInt(etSpentTime.getText().toString());
        } catch (Exception e) {
            nSpentTime = 0;
        }
        if (nSpentTime < 0) nSpentTime = 0; // 음수가 될 수 없음
        if (nSpentTime > MAX_MM_TIME)nSpentTime = MAX_MM_TIME; // 최대수유시간 이상 입력될 수 없음
        return nSpentTime;
    }

    /**
     * Same rules as readSpentTime, applied to the right-side field.
     */
    public int readSpentTimeForRight() {
        String spentTime = etSpentTimeForRight.getText().toString();
        if (spentTime.equals("")) {
            spentTime = "0";
            etSpentTimeForRight.setText(spentTime);
        }
        int nSpentTime = 0;
        try {
            nSpentTime = Integer.parseInt(etSpentTimeForRight.getText().toString());
        } catch (Exception e) {
            nSpentTime = 0;
        }
        if (nSpentTime < 0) nSpentTime = 0; // 음수가 될 수 없음
        if (nSpentTime > MAX_MM_TIME)nSpentTime = MAX_MM_TIME; // 최대수유시간 이상 입력될 수 없음
        return nSpentTime;
    }

    /**
     * EditText에서 수유/유축시간 변경시키기
     * @param delta 변화시킬 시간. 1, 5, -1, -5등이 들어올 수 있음.
     * @param right 왼쪽 수유시간을 가감하려 하는지 오른쪽 수유시간을 가감하려 하는지를 지정하기 위한 설정값
     */
    private void addSpentTime(int delta, boolean right) {
        // Records 1 as the last change type without notifying; onDurationChanged is still called
        // at the end.
        mLastChangedTimeType = 1;
        String position = dailyRecordItem.getPosition();
        int nSpentTime = 0;

        // Both-at-once mode moves both sides by the same step. Example: left 10, right 8, +5 gives
        // 15 and 13, a total of 28, and an end time 15 minutes after the start, because both sides
        // run in parallel.
        if ("BL=R".equals(position)) { // Both && BothAtOnce
            // 좌우 시간을 모두 바꾸는 모드
            int leftSpentTime = readSpentTime();
            int rightSpentTime = readSpentTimeForRight();

            leftSpentTime += delta;
            Log.d(TAG, String.format("%d", leftSpentTime) + "(" + delta + ")");

            if (leftSpentTime < MIN_MM_TIME) leftSpentTime = MIN_MM_TIME;
            else if (leftSpentTime > MAX_MM_TIME) leftSpentTime = MAX_MM_TIME;

            rightSpentTime += delta;
            if (rightSpentTime < MIN_MM_TIME) rightSpentTime = MIN_MM_TIME;
            else if (rightSpentTime > MAX_MM_TIME) rightSpentTime = MAX_MM_TIME;

            etSpentTime.setText(String.valueOf(leftSpentTime));
            etSpentTimeForRight.setText(String.valueOf(rightSpentTime));
            nSpentTime = leftSpentTime + rightSpentTime;

            // Parallel feeding ends when the longer side ends, so the end time uses the larger
            // side instead of the sum.
            long newEndMillis = dailyRecordItem.getMillis() + (Math.max(leftSpentTime, rightSpentTime) * 60000);
            dailyRecordItem.setEndMillis(newEndMillis);

        } else {
            // Same view as etSpentTimeForRight, looked up again by id.
            EditText et = (EditText) findViewById(R.id.etSpentTimeForRight);
            if (right) {
                nSpentTime = readSpentTimeForRight();
            } else {
                nSpentTime = readSpentTime();
            }

            nSpentTime += delta;
            Log.d(TAG, String.format("%d", nSpentTime) + "(" + delta + ")");
            if (nSpentTime < MIN_MM_TIME) nSpentTime = MIN_MM_TIME;
            else if (nSpentTime > MAX_MM_TIME) nSpentTime = MAX_MM_TIME;

            // After writing the clamped side back, nSpentTime becomes the sum of both fields.
            // Example: right 7, left 3, right −1 gives right 6 and a sum of 9.
            if (right) {
                et.setText(String.valueOf(nSpentTime));
                nSpentTime += readSpentTime();
            } else {
                etSpentTime.setText(String.valueOf(nSpentTime));
                nSpentTime += readSpentTimeForRight();
            }

            // Sequential feeding: the end time is start + the sum of both sides in minutes. For
            // single-side positions the right field is normally 0, so this is that side's minutes.
            long newEndMillis = dailyRecordItem.getMillis() + (nSpentTime * 60000);
            dailyRecordItem.setEndMillis(newEndMillis);

        }

        // Only both-family positions show the total label; in single-side modes it is hidden.
        if ("B".equals(position)
                || "LTR".equals(position)
                || "RTL".equals(position)
                || "BL=R".equals(position)) { // 양쪽 수유 상태였을 경우에는 전체시간을 계산하여 표시한다
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, nSpentTime));
        }

        if (mOnMotherMilkRecordChanged != null) {
            mOnMotherMilkRecordChanged.onDurationChanged(delta);
        }
    }

    /**
     * 수유/유축 시간에 현재시간을 기준으로 하여 계산한 시간을 넣는다. 좌우 양쪽 사용시 전체시간으로 계산함.
     *
     * @param endMillis 측정의 끝이 되는 시간.
     */
    public void calculateSpentTime(long endMillis) {
        // The change type is sent before any value is computed, so the listener receives 3 while
        // the fields still hold the old minutes.
        mLastChangedTimeType = 3;
        notifyChangeOfLastChangedTimeType();
        long millis = dailyRecordItem.getMillis();

        // 시작시간부터의 전체 시간과 마지막 재개 시각부터의 시간(분, 올림)
        long spentTime_1 = (endMillis - millis) / 60000;
        long spentTime_2 = (endMillis - mLastResumeMillis + 59000) / 60000;
        int deltaSpentTime = (int) spentTime_2;
        // With no resume time, or a resume time at or after endMillis, the segment length falls
        // back to the whole duration.
        if (mLastResumeMillis <= 0) deltaSpentTime = (int) spentTime_1;
        if (deltaSpentTime <= 0) deltaSpentTime = (int) spentTime_1;

        dailyRecordItem.setEndMillis(endMillis);
        Log.d(TAG, "calculateSpentTime(): totalSpentTime=" + spentTime_1 + ", deltaSpentTime=" + deltaSpentTime);
        Log.d(TAG, "  newEndMillis=" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, endMillis) + ", mLastResumeMillis=" + EvvoLinUtils.getDateTimeNumberStringFromMillis(mContext, mLastResumeMillis));
        long totalSpentTime = spentTime_1;

        // Only the total is clamped here; the LTR/RTL branches clamp deltaSpentTime themselves.
        if (totalSpentTime < 0) totalSpentTime = 0; // 음수가 될 수 없음
        if (totalSpentTime > MAX_MM_TIME) totalSpentTime = MAX_MM_TIME; // 최대수유시간 이상 입력될 수 없음

        String position = dailyRecordItem.getPosition();

        // An odd total gives the extra minute to the right. Example: 25 gives left 12 and right
        // 13.
        if ("B".equals(position)) {
            etSpentTime.setText(String.valueOf(totalSpentTime / 2));
            etSpentTimeForRight.setText(String.valueOf(totalSpentTime - (totalSpentTime / 2)));
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, totalSpentTime));
        } else if ("LTR".equals(position)) {
            int nSpentTime = deltaSpentTime;
            if (nSpentTime < 0) nSpentTime = 0;
            if (nSpentTime > MAX_MM_TIME) nSpentTime = MAX_MM_TIME;
            etSpentTimeForRight.setText(String.valueOf(nSpentTime));
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, readSpentTime() + nSpentTime));
        } else if ("RTL".equals(position)) {
            int nSpentTime = deltaSpentTime;
            if (nSpentTime < 0) nSpentTime = 0;
            if (nSpentTime > MAX_MM_TIME) nSpentTime = MAX_MM_TIME;
            etSpentTime.setText(String.valueOf(nSpentTime));
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, readSpentTimeForRight() + nSpentTime));
        } else if ("BL=R".equals(position)) { // Both && BothAtOnce
            // 양쪽 모두 변경하는 모드
            etSpentTime.setText(String.valueOf((int)totalSpentTime));
            etSpentTimeForRight.setText(String.valueOf((int)totalSpentTime));
            // Both sides ran the full time in parallel, so each field holds the total and the
            // label shows twice that.
            tvTotalSpentTime.setText(mContext.getString(R.string.total_n_min, totalSpentTime * 2));
        } else {
            etSpentTime.setText(String.valueOf(totalSpentTime));
        }
    }

    /**
     * 오른쪽 수유시간을 조절하는 버튼인지 확인한다.
     * @param buttonId 눌린 버튼의 id
     * @return 오른쪽 시간 조절 버튼이면 true
     */
    private boolean isRightSpentTimeButton(int buttonId) {
        // The four shared step listeners use this to tell a right-row button from its left-row
        // twin.
        switch (buttonId) {
            case R.id.btTimeMinus5ForRight:
            case R.id.btTimeMinus1ForRight:
            case R.id.btTimePlus1ForRight:
            case R.id.btTimePlus5ForRight:
                return true;
            default:
                return false;
        }
    }

    /**
     * "수유위치" radiogroup에서 선택되었을 때 호출되는 콜백
     * 선택시 DailyRecordItem 값이 변경되어야 함.
     */
    View.OnClickListener onPositionSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both 인 상태에서 항목을 다시 누를 경우 다시 onChecked가 발생하므로
            // 처리루틴을 한번만 거치게 하기 위한 플래그
            long positionId = v.getId();
            String selectedPosition = null;
            String position = dailyRecordItem.getPosition();

            // Views without an id are ignored; while the guard is cleared, a nested click does
            // nothing but reset the guard and notify.
            if (positionId != View.NO_ID && mDoCheckPositionChange) {
                mDoCheckPositionChange = false;
                // Plain buttons (none, left, right, Both) are handled here; the LTR/RTL sub-row is
                // handled in the next branch.
                if (positionId == R.id.rbNoPosition || positionId == R.id.rbLeft
                        || positionId == R.id.rbRight || positionId == R.id.rbBoth) {
                    switch (v.getId()) {
                        case R.id.rbNoPosition:
                            selectedPosition = "U";
                            expandSpentTimeLayout(false);
                            break;
                        case R.id.rbLeft:
                            selectedPosition = "L";
                            expandSpentTimeLayout(false);
                            break;
                        case R.id.rbRight:
                            selectedPosition = "R";
                            expandSpentTimeLayout(false);
                            break;
                        case R.id.rbBoth:
                            // Both && BothAtOnce 상태이면 위치를 유지한다.
                            if (!"BL=R".equals(position)) {
                                // When already in both-at-once mode, selectedPosition stays null,
                                // so the item keeps "BL=R" and updatePositionUI is not called.
                                selectedPosition = "B";
                            }
                            // 오른쪽만 선택된 상태였다면 시간을 오른쪽 입력으로 옮긴다.
                            if ("R".equals(position)) {
                                // Single-right mode keeps its minutes in the left field, so they
                                // are moved to the right field before both fields are shown.
                                etSpentTimeForRight.setText(etSpentTime.getText());
                                etSpentTime.setText("0");
                            }
                            expandSpentTimeLayout(true);
                            // 영역의 모양을 보여주며 펼쳐주는 에니메이션 적용
                            if (!mIsExpandedForPosition && ivExpandForPosition != null) {
                                // Unless the user keeps the sub-row open, the expand icon bounces
                                // upward by 40% of its height, 500 ms per run, four runs in total
                                // (one plus three repeats), to point at the hidden LTR/RTL
                                // options.
                                TranslateAnimation animation = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, -0.4f,
                                        Animation.RELATIVE_TO_SELF, 0.0f
                                        );
                                animation.setDuration(500);
                                animation.setRepeatCount(3);
                                animation.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.decelerate_interpolator));
                                ivExpandForPosition.startAnimation(animation);

                            }
                            break;
                    }
                } else if (positionId == R.id.rbLeftToRight || positionId == R.id.rbRightToLeft) {
                     // The resume time is computed from the item's stored minutes and end time, as
                     // in init and setPosition, so a later calculation times only the second side.
                     if (positionId == R.id.rbLeftToRight) {
                         selectedPosition = "LTR";
                         mLastResumeMillis = dailyRecordItem.getEndMillis() - dailyRecordItem.getSpentTime2() * 60000;
                         if (mLastResumeMillis <= 0) mLastResumeMillis = dailyRecordItem.getMillis() + dailyRecordItem.getSpentTime2() * 60000;
                     } else if (positionId == R.id.rbRightToLeft) {
                         selectedPosition = "RTL";
                         mLastResumeMillis = dailyRecordItem.getEndMillis() - dailyRecordItem.getSpentTime() * 60000;
                         if (mLastResumeMillis <= 0) mLastResumeMillis = dailyRecordItem.getMillis() + dailyRecordItem.getSpentTime() * 60000;
                     }
                    // 오른쪽만 선택된 상태였다면 시간을 오른쪽 입력으로 옮긴다.
                    if ("R".equals(position)) {
                        etSpentTimeForRight.setText(etSpentTime.getText());
                        etSpentTime.setText("0");
                    }
                    expandSpentTimeLayout(true);
                }
            }

            // The UI refresh comes after the item update because updatePositionUI works from the
            // string it is given, not from the item.
            if (selectedPosition != null) {
                dailyRecordItem.setPosition(selectedPosition);
                updatePositionUI(selectedPosition);
            }

            // The guard is restored, and the change type is sent after every click, even when
            // nothing changed.
            mDoCheckPositionChange = true;
            notifyChangeOfLastChangedTimeType();
        }
    };

    /**
     * 위치선택 RadioGroup 열기/닫기 버튼의 콜백
     */
    private View.OnClickListener onToggleExpandForPosition = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Collapsing hides the sub-row even when the current position is LTR, RTL or BL=R;
            // updatePositionUI shows it again the next time it runs.
            mIsExpandedForPosition = !mIsExpandedForPosition;
            if (mIsExpandedForPosition) {
                rgPositionBoth.setVisibility(VISIBLE);
                ivExpandForPosition.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_black_24dp));
            } else {
                String position = dailyRecordItem.getPosition();
                rgPositionBoth.setVisibility(GONE);
                ivExpandForPosition.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
            }
            // apply() writes the preference in the background; init reads it back the next time an
            // editor opens.
            SharedPreferences pref = mContext.getSharedPreferences("BabiTimePref", Context.MODE_PRIVATE);
            pref.edit().putBoolean("isExpandedForPosition", mIsExpandedForPosition).apply();
        }
    };

    /**
     * 좌우를 동시에 스위치할 것인지를 결정하는 모드
     * 동시에 스위치하게 될때는 DailyRecordItem의 수유위치를 BL=R로 설정하고
     * 그렇지 않은 경우 B로 바꾼다.
     */
    private CompoundButton.OnCheckedChangeListener onBothAtOnceCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Both, BothAtOnce 인 상태 두가지만 있다.
            String position = isChecked ? "BL=R" : "B";
            // Only the item's position changes here; the fields, end time and callbacks stay
            // untouched until the next edit.
            dailyRecordItem.setPosition(position);
        }
    };

    private View.OnClickListener onSpentTimeMinus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each of the four step listeners passes its fixed step to addSpentTime and picks the
            // side from the button id.
            if (isRightSpentTimeButton(v.getId())) {
                addSpentTime(-5, true);
            } else {
                addSpentTime(-5, false);
            }
        }
    };

    private View.OnClickListener onSpentTimeMinus1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isRightSpentTimeButton(v.getId())) {
                addSpentTime(-1, true);
            } else {
                addSpentTime(-1, false);
            }
        }
    };

    private View.OnClickListener onSpentTimePlus1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isRightSpentTimeButton(v.getId())) {
                addSpentTime(1, true);
            } else {
                addSpentTime(1, false);
            }
        }
    };

    private View.OnClickListener onSpentTimePlus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isRightSpentTimeButton(v.getId())) {
                addSpentTime(5, true);
            } else {
                addSpentTime(5, false);
            }
        }
    };

    /**
     * 시작시간부터 현재까지의 시간을 계산하여 수유시간에 설정하는 버튼의 콜백
     */
    private View.OnClickListener onCalcSpentTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The current wall-clock time becomes the record's end time.
            long millis = System.currentTimeMillis();

            calculateSpentTime(millis);

            // The callback runs after calculateSpentTime has written the fields and end time, so
            // the listener can read the new values.
            if (mOnMotherMilkRecordChanged != null) {
                mOnMotherMilkRecordChanged.onCalculationClicked();
            }
        }
    };

}
