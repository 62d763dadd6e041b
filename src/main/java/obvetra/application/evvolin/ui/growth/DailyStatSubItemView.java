/*
 * A two-column stat row that inflates a layout with a title and two values, and colours the second
 * value by its leading sign. Each constructor first loads resource defaults in init, then applies
 * any XML attributes, then inflates the layout and draws. setValue and setTitle replace the stored
 * strings and redraw through updateUI. The title and the first value share titleColor, while
 * getStatusColor picks the second value's colour.
 */
package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;

public class DailyStatSubItemView extends LinearLayout {

    private TextView tvTitle;
    private TextView mtvFirst;
    private TextView mtvSecond;

    private int titleColor;
    private int defaultColor;
    private int addColor;
    private int subColor;

    private String mTitle;
    private String mFirstString;
    private String mSecondString;

    private Context context;

    public DailyStatSubItemView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // init must run first so every field has a default, because setAttribute overwrites fields
        // from the attributes. initView comes last because updateUI needs the inflated TextViews
        // and the final field values.
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    public DailyStatSubItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    private void setAttribute(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DailyStatSubItemViewStyle);
        // The indexes are positions in the DailyStatSubItemViewStyle array. getString returns null
        // when the attribute is absent, so this replaces the empty string that init set.
        mTitle = typedArray.getString(1);
        titleColor = typedArray.getColor(0, context.getResources().getColor(R.color.textBlack));
        defaultColor = typedArray.getColor(3, context.getResources().getColor(R.color.textGrey));
        addColor = typedArray.getColor(2, context.getResources().getColor(R.color.md_blue_500));
        subColor = typedArray.getColor(6, context.getResources().getColor(R.color.md_red_500));
        mFirstString = typedArray.getString(4);
        mSecondString = typedArray.getString(5);
        typedArray.recycle();
    }

    /**
     * This constructor has no AttributeSet, so setAttribute is skipped and only the defaults from
     * init apply.
     */
    public DailyStatSubItemView(Context context) {
        super(context);
        this.context = context;
        init(context);

        initView(context);
    }

    private void init(final Context context) {
        mTitle = "";
        titleColor = context.getResources().getColor(R.color.textBlack);
        defaultColor = context.getResources().getColor(R.color.textGrey);
        addColor = context.getResources().getColor(R.color.md_blue_500);
        subColor = context.getResources().getColor(R.color.md_red_500);
        mFirstString = "";
        mSecondString = "";
    }

    private void initView(final Context context) {
        String infServie = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infServie);
        // With attachToRoot true, the inflated children go straight into this LinearLayout, so the
        // findViewById calls below can find them.
        li.inflate(R.layout.ui_daily_stat_sub_item, this, true);

        tvTitle = (TextView) findViewById(R.id.type);

        mtvFirst = (TextView) findViewById(R.id.tvToday);
        mtvSecond = (TextView) findViewById(R.id.tvYesterday);

        updateUI();
    }

    public void setValue(final String type, final String first, final String second) {
        mTitle = type;
        mFirstString = first;
        mSecondString = second;
        updateUI();
    }

    public void setTitle(final String title) {
        mTitle = title;
        updateUI();
    }

    private void updateUI() {

        tvTitle.setText(mTitle);
        tvTitle.setTextColor(titleColor);
        mtvFirst.setText(mFirstString);
        // The first value uses titleColor, not defaultColor, so only the second value changes
        // colour.
        mtvFirst.setTextColor(titleColor);
        mtvSecond.setText(mSecondString);
        mtvSecond.setTextColor(getStatusColor());
    }

    /**
     * "+3" and a lone "+" give addColor. "-2" gives subColor. A lone "-" has length 1, so it falls
     * through to defaultColor. Null, "" and "5" also give defaultColor.
     */
    private int getStatusColor() {

        if (!TextUtils.isEmpty(mSecondString) ) {
            char c = mSecondString.charAt(0);
            if ('+' == c) {
                return addColor;
            } else if (('-' == c) && (mSecondString.length() > 1)) {
                return subColor;
            }
        }

        return defaultColor;
    }

}
