/*
 * Compound LinearLayout that inflates one of two stat layouts, chosen by the type read from XML,
 * and keeps its text, image and expand state in fields that updateUI copies into whichever child
 * views that layout provides. The section tab shows a title, a first text and a second item that
 * is either a text or an image. The expand view shows a title, an icon and a toggle; clicking the
 * toggle flips the expand state, tells the listener the new state and redraws the arrow. The
 * setValue overloads store values and then redraw, so callers never call updateUI directly.
 */
package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;

public class StatSectionView extends LinearLayout {


    public static final int TYPE_SECTION_TAB = 0;
    public static final int TYPE_EXPAND_VIEW = 1;

    public static final int SECOND_TYPE_IMAGE_VIEW = 0;
    public static final int SECOND_TYPE_TEXT_VIEW = 1;

    private int type;
    private boolean isExpand;
    private int imageResId;
    private int secondImageResId;
    private int secondBackgroundResId;
    private String mTitle;
    private String mFirst;
    private String mSecond;
    private int secondType;
    private TextView tvTitle;
    private ImageView ivType;
    private TextView tvExpend;
    private TextView tvfistItem;
    private TextView tvSecondItem;
    private ImageView ivSecondItem;
    private Context context;
    private OnExpandClickListener mOnExpandClickListener;
    private String mActivityType;

    /**
     * Inflates nothing and finds no child views, so every view field stays null and updateUI skips
     * all of them.
     */
    public StatSectionView(Context context) {
        super(context);
    }

    /**
     * XML에서 사용하기 위한 생성자
     *
     * @param context Context 정보
     * @param attrs   layout.xml의 속성
     */
    public StatSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Order matters: init sets defaults, setAttribute overrides them from XML, and initView
        // must run last because it branches on type and secondType.
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    public StatSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context);
        setAttribute(attrs);
        initView(context);
    }

    private void init(Context context) {
        mTitle = "";
        mFirst = "";
        mSecond = "";
        type = 0;
        secondType = 0;
        imageResId = 0;
        secondImageResId = 0;
        secondBackgroundResId = 0;
        mOnExpandClickListener = null;

        // Starts expanded, so the first draw shows the less arrow.
        isExpand = true;
    }

    private void setAttribute(AttributeSet attrs) {
        // Attributes are read by position in the StatSectionViewStyle array; getString returns
        // null for an unset attribute, replacing init's empty strings.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StatSectionViewStyle);
        mTitle = a.getString(6);
        mFirst = a.getString(1);
        mSecond = a.getString(5);
        type = a.getInt(7, TYPE_SECTION_TAB);
        secondType = a.getInt(3, SECOND_TYPE_IMAGE_VIEW);
        imageResId = a.getResourceId(0, 0);
        secondImageResId = a.getResourceId(4, 0);
        secondBackgroundResId = a.getResourceId(2, 0);
        // The TypedArray is returned to the pool here and must not be read afterwards.
        a.recycle();

    }

    private void initView(final Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById below can reach them.
        if (type == TYPE_SECTION_TAB) {
            li.inflate(R.layout.ui_stat_section, this, true);
        } else if (type == TYPE_EXPAND_VIEW) {
            li.inflate(R.layout.ui_stat_expand, this, true);
        }

        tvTitle = findViewById(R.id.type);

        // Each layout has different children, so only the matching fields are looked up; updateUI
        // relies on the others staying null.
        if (type == TYPE_EXPAND_VIEW) {
            ivType = findViewById(R.id.ivType);
            tvExpend = findViewById(R.id.expand);
            tvExpend.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The state flips before the listener runs, so it receives the new state:
                    // expanded true, then a click, gives false and the more arrow.
                    isExpand = !isExpand;
                    if (mOnExpandClickListener != null) {
                        mOnExpandClickListener.onExpand(isExpand, mActivityType);
                    }
                    updateUI();
                }
            });
        } else {
            tvfistItem = findViewById(R.id.firstItem);
            tvSecondItem = findViewById(R.id.secondTv);
            ivSecondItem = findViewById(R.id.secondIv);

            // Only one second view is shown, but updateUI still writes to both.
            if (secondType == SECOND_TYPE_TEXT_VIEW) {
                tvSecondItem.setVisibility(VISIBLE);
                ivSecondItem.setVisibility(GONE);
            } else {
                tvSecondItem.setVisibility(GONE);
                ivSecondItem.setVisibility(VISIBLE);
            }
        }
        updateUI();
    }

    public void setOnExpandClickListener(OnExpandClickListener listener) {
        mOnExpandClickListener = listener;

    }

    /**
     * Sets the state without redrawing; the arrow follows it on the next setValue or click.
     */
    public void initExpand(boolean isExpand) {
        this.isExpand = isExpand;
    }

    /**
     * mActivityType is the value the expand listener later receives.
     */
    public void setValue(String activityType, String title, String first, String second) {
        mActivityType = activityType;
        mTitle = title;
        mFirst = first;
        mSecond = second;
        updateUI();
    }

    /**
     * The image goes to the type icon, which only the expand layout looks up.
     */
    public void setValue(String activityType, String title, int image) {
        mActivityType = activityType;
        mTitle = title;
        imageResId = image;
        updateUI();
    }

    /**
     * Leaves mSecond and the title unchanged; only the first text and the second image and
     * background are replaced.
     */
    public void setValue(String first, int secondImage, int secondBackground) {
        mFirst = first;
        secondImageResId = secondImage;
        secondBackgroundResId = secondBackground;
        updateUI();
    }

    public ImageView getSecondImageView() {
        return ivSecondItem;
    }
    public TextView getFirstTextView() { return tvfistItem; }

    /**
     * UI를 업데이트 한다
     */
    private void updateUI() {
        if (tvTitle != null) {
            tvTitle.setText(mTitle);
        }

        if (ivType != null) {
            // A resource id of 0 means none and clears any image set by an earlier call.
            if (imageResId != 0) {
                ivType.setImageResource(imageResId);
            } else {
                ivType.setImageDrawable(null);
            }
        }

        if (tvfistItem != null) {
            tvfistItem.setText(mFirst);
        }

        if (tvSecondItem != null) {
            tvSecondItem.setText(mSecond);
        }

        if (ivSecondItem != null) {
            if (secondImageResId != 0) {
                ivSecondItem.setImageResource(secondImageResId);
            } else {
                ivSecondItem.setImageDrawable(null);
            }

            if (secondBackgroundResId != 0) {
                ivSecondItem.setBackgroundResource(secondBackgroundResId);
            } else {
                ivSecondItem.setBackground(null);
            }
        }

        if (tvExpend != null) {
            // The arrow is drawn on the end side and replaces any other compound drawables on the
            // toggle.
            if (isExpand) {
                tvExpend.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_black_24dp, 0);
            } else {
                tvExpend.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_black_24dp, 0);
            }
        }

    }

    /**
     * Called on each toggle click with the new state and the activity type from the last setValue,
     * null if none was set.
     */
    public interface OnExpandClickListener {
        void onExpand(boolean isExpand, String activityType);
    }
}
