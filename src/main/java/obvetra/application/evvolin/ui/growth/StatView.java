/*
 * Compound LinearLayout that shows a stat row comparing a standard value with the user's own
 * value, or an expandable section header. The type read from XML picks one of three layouts, and
 * the style picks how numbers are formatted: whole minutes, hours and minutes, counts, weaning
 * amount, or volume by default. The constructors run init, which also resolves the status colours,
 * then setAttribute, then initView, which inflates the layout and draws once. After that, each
 * setValue stores the values and calls updateUI, which formats them and colours the user's value
 * by how close it is to the standard.
 */
package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;

public class StatView extends LinearLayout {

    public static final int TYPE_ACTIVITY_VIEW = 0;
    public static final int TYPE_SUB_VIEW = 1;
    public static final int TYPE_SECTION_VIEW = 2;

    public static final int STYLE_AMOUNT = 0;
    public static final int STYLE_AMOUNT_WEANING = 1;
    public static final int STYLE_COUNT = 2;
    public static final int STYLE_TIME_MIN = 3;
    public static final int STYLE_TIME_HRMIN = 4;
    public static final int STYLE_STRING = 5;
    public static final int STYLE_NONE = 6;

    private int type;
    private int style;
    private int imageResId;
    private String mTitle;
    private String unitString;
    private float standardValue;
    private float mineValue;
    private TextView tvTitle;
    private ImageView ivType;
    private TextView tvExpend;
    private TextView tvStandard;
    private TextView tvMine;
    private Context context;

    private int nonColor;
    private int goodColor;
    private int attentionColor;
    private int cautionColor;

    public StatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    public StatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    /**
     * No attributes are read, so type and style keep init's zero defaults: activity layout and
     * amount formatting.
     */
    public StatView(Context context) {
        super(context);
        this.context = context;
        init(context);
        initView(context);
    }

    private void init(Context context) {
        mTitle = "";
        type = 0;
        style = 0;

        // Colours are resolved once here, so every later updateUI reuses the same four values.
        nonColor = context.getResources().getColor(R.color.textGrey);
        goodColor = context.getResources().getColor(R.color.hungry_status_2_text);
        attentionColor =  context.getResources().getColor(R.color.hungry_status_3_text);
        cautionColor = context.getResources().getColor(R.color.hungry_status_4_text);

        imageResId = 0;
        standardValue = 0;
        mineValue = 0;
        unitString = "";
    }

    private void setAttribute(AttributeSet attrs) {
        // Attributes are read by position in the StatViewStyle array; an unset title gives null.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StatViewStyle);
        mTitle = a.getString(2);
        type = a.getInt(3, TYPE_ACTIVITY_VIEW);
        style = a.getInt(1, STYLE_AMOUNT);
        imageResId = a.getResourceId(0, 0);
        a.recycle();

    }

    private void initView(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Any type other than activity or section, not only the sub type, inflates the sub-item
        // layout.
        if (type == TYPE_ACTIVITY_VIEW) {
            li.inflate(R.layout.ui_stat_item, this, true);
        } else if (type == TYPE_SECTION_VIEW) {
            li.inflate(R.layout.ui_stat_expand, this, true);
        } else {
            li.inflate(R.layout.ui_stat_sub_item, this, true);
        }

        tvTitle = findViewById(R.id.type);

        if (type == TYPE_SECTION_VIEW) {
            tvExpend = findViewById(R.id.expand);
        } else {
            tvStandard = findViewById(R.id.infoStandard);
            tvMine = findViewById(R.id.infoMine);
        }

        // Only the activity and section layouts look up the icon, and updateUI guards the icon
        // with the same condition.
        if (type == TYPE_ACTIVITY_VIEW || type == TYPE_SECTION_VIEW) {
            ivType = findViewById(R.id.ivType);
        }

        updateUI();
    }

    /**
     * Only the fields change; the layout inflated at construction is kept, and the new style takes
     * effect at the next setValue.
     */
    public void initType(int type, int style) {
        this.type = type;
        this.style = style;
    }

    public void setValue(String title, float standard, float mine) {
        mTitle = title;
        standardValue = standard;
        mineValue = mine;
        updateUI();
    }

    public void setValue(String title, int image, float standard, float mine) {
        mTitle = title;
        imageResId = image;
        standardValue = standard;
        mineValue = mine;
        updateUI();
    }

    public void setValue(float standard, float mine) {
        standardValue = standard;
        mineValue = mine;
        updateUI();
    }


    /**
     * UI를 업데이트 한다
     */
    private void updateUI() {
        tvTitle.setText(mTitle);

        if (type == TYPE_ACTIVITY_VIEW || type == TYPE_SECTION_VIEW) {
            if (imageResId != 0) {
                ivType.setImageResource(imageResId);
            } else {
                ivType.setImageDrawable(null);
            }
        }

        if (type != TYPE_SECTION_VIEW) {
            // Zero or negative values are shown as a dash instead of being formatted.
            if (standardValue <= 0) {
                tvStandard.setText("-");
            } else {
                tvStandard.setText(getValueString(standardValue));
            }

            // A missing user value is also coloured grey; otherwise its colour depends on how it
            // compares with the standard.
            if (mineValue <= 0) {
                tvMine.setText("-");
                tvMine.setTextColor(nonColor);
            } else {
                tvMine.setText(getValueString(mineValue));
                tvMine.setTextColor(getStatusColor(standardValue, mineValue));
            }
        } else {
            // The toggle is hidden for STYLE_NONE and nothing here shows it again.
            if (style == STYLE_NONE) {
                tvExpend.setVisibility(GONE);
            }
        }
    }

    private String getValueString(float value) {
        if (style == STYLE_TIME_MIN) {
            // The cast truncates, so 45.7 shows as 45 minutes.
            return context.getString(R.string.n_minutes, (int)value);
        } else if (style == STYLE_TIME_HRMIN) {
            // For example, 135.0 gives 2 hours and 15 minutes, while 50.0 gives only 50 minutes.
            int min = (int)value;
            int hour = min / 60;
            min = min % 60;
            if (hour > 0) {
                return context.getString(R.string.n_hours_and_n_minutes, hour, min);
            } else {
                return context.getString(R.string.n_minutes, min);
            }
        } else if (style == STYLE_COUNT) {
            // A fractional part under 0.099 picks the first format string: 3.05 picks it, while
            // 3.5 picks the second.
            if (value - (int)value < 0.099f) {
                return String.format(context.getString(R.string.format_float_value_and_unit_only_d), value, context.getString(R.string.unit_times));
            } else {
                return String.format(context.getString(R.string.format_float_value_and_unit_d_point_1), value, context.getString(R.string.unit_times));
            }
        } else if (style == STYLE_AMOUNT_WEANING) {
            return UnitUtils.getStringOfValueOfWeaning(value) + UnitUtils.getWeaningUnit(context);
        }

        // STYLE_AMOUNT, STYLE_STRING and STYLE_NONE all reach this volume formatting.
        return UnitUtils.getStringOfValueOfVolume(value) + UnitUtils.getVolumeUnit(context);
    }

    /**
     * With standard 100: 95 is good because it is above 90; 85 is attention because it is above
     * 80; 80 is caution. Values above the standard, such as 150, are also good, since there is no
     * upper bound.
     */
    private int getStatusColor(float standard, float mine) {
        // With no usable standard there is nothing to compare against, so any value counts as
        // good.
        if (standard <= 0) {
            return goodColor;
        }

        if (mine <= 0) {
            return nonColor;
        }

        float nineth = (float)(0.9 * standard);
        float eighth = (float)(0.8 * standard);

        if (mine > nineth) {    //기준량에서 10% 이내
            return goodColor;
        } else if (mine > eighth) { //기준량에서 -10%~-20%
            return attentionColor;
        } else {                    // 기준량에서 -20%이하
            return cautionColor;
        }
    }


    /**
     * Takes the same callback arguments as StatSectionView's listener: the new expand state and
     * the activity type.
     */
    public interface onExpandClickListener {
        void onExpand(boolean isExpand, String activityType);
    }
}
