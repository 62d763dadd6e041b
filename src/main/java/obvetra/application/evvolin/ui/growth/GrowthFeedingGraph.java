/*
 * Compares a baby's feeding percentage against 100 and shows the result on a horizontal bar. A
 * circular photo marker is shifted along the bar, a coloured circle sits behind it, and a message
 * includes the baby's name. init stores the inputs and sorts the percentage into one of seven
 * bands whose width is typeValue, then updateUI draws. The bar's width is taken once from the
 * first layout pass through a global layout listener. If init runs before that pass, updateUI
 * reads the width directly.
 */
package obvetra.application.evvolin.ui.growth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.KoreanUtil;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.ui.CustomBitmapPool;

public class GrowthFeedingGraph extends LinearLayout {

    /**
     * Band codes are ordered from farthest below 100 to farthest above. getType returns one of
     * them, and updateUI maps each to a background and a message.
     */
    private static final int LESS_UNDER = 1;
    private static final int LESS_20 = 2;
    private static final int LESS_10 = 3;
    private static final int MIDDLE = 4;
    private static final int MORE_10 = 5;
    private static final int MORE_20 = 6;
    private static final int MORE_OVER = 7;

    Activity activity;

    ImageView ivBabyStatus;
    TextView tvContent;

    View bgBabyStatus;
    View statusBar;
    View moveBaby;

    File babyImage;
    String babyName;

    int statusBarWidth = 0;
    int percentage;
    int type;
    int typeDivideValue;

    float totalBabyAmount;
    float totalGroupAmount;

    Context context;

    public GrowthFeedingGraph(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public GrowthFeedingGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public GrowthFeedingGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        String infServie = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infServie);
        View v = li.inflate(R.layout.ui_growth_feeding_graph, this, false);
        addView(v);

        ivBabyStatus = (ImageView) findViewById(R.id.babyStatus);
        bgBabyStatus = findViewById(R.id.babyStatus_back);

        tvContent = (TextView) findViewById(R.id.tvContent);

        statusBar = findViewById(R.id.status_bar);
        // getWidth returns 0 until the view has been laid out. The listener records the width
        // after the first layout and removes itself, so later passes do not overwrite it.
        // removeOnGlobalLayoutListener exists from JELLY_BEAN onward, and older releases only have
        // the removeGlobalOnLayoutListener name.
        statusBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                statusBarWidth = statusBar.getWidth();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    statusBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    statusBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        moveBaby = findViewById(R.id.moveBaby);
    }

    /**
     * activity must be set before updateUI, because Glide loads the photo through it.
     */
    public void init(Activity activity, int percentage, int typeValue, String name, File image) {
        this.activity = activity;
        this.percentage = percentage;
        this.babyImage = image;
        this.typeDivideValue = typeValue;
        this.babyName = name;
        this.type = getType(percentage, typeValue);

        updateUI();
    }

    private void updateUI() {

        // If layout has not happened yet, the width stays 0. getBabyPosition then clamps every
        // percentage to position 0.
        if(statusBarWidth <= 0) {
            statusBarWidth = statusBar.getWidth();
        }

        // MIDDLE is shown as good and the two bands next to it as attention. The outer four bands
        // fall to the caution background.
        switch (type) {
            case MIDDLE:
                bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_good);
                break;
            case LESS_10:
            case MORE_10:
                bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_attention);
                break;
            default:
                bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_caution);
                break;
        }

        // The cast needs moveBaby's parent in ui_growth_feeding_graph to be a FrameLayout. The
        // left margin moves the marker along the bar.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) moveBaby.getLayoutParams();
        lp.leftMargin = getBabyPosition();
        moveBaby.setLayoutParams(lp);

        bgBabyStatus.setVisibility(View.VISIBLE);

        Glide.with(activity).load(babyImage).bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                .error(R.drawable.icn_profile_default).into(ivBabyStatus);

        String name = babyName;
        String word = getContext().getString(R.string.suffix_of_name);
        // complete_name is passed as the format argument of whichever message string the type
        // selects below.
        String complete_name = KoreanUtil.getComleteWordByJongsung(name, word, "");

        String resultString = "";

        // On each side of MIDDLE, the two outermost bands share one message.
        switch (type) {
            case LESS_UNDER:
            case LESS_20:
                resultString = getContext().getString(R.string.group_feeding_graph_info_less_more, complete_name);
                break;
            case LESS_10:
                resultString = getContext().getString(R.string.group_feeding_graph_info_less, complete_name);
                break;
            case MIDDLE:
                resultString = getContext().getString(R.string.group_feeding_graph_info_good, complete_name);
                break;
            case MORE_10:
                resultString = getContext().getString(R.string.group_feeding_graph_info_over, complete_name);
                break;
            case MORE_20:
            case MORE_OVER:
                resultString = getContext().getString(R.string.group_feeding_graph_info_over_more, complete_name);
                break;
        }

        tvContent.setText(resultString);
    }

    private int getBabyPosition() {

        // 모든 기기에서 동일한 비율로
        int widthPixel = statusBarWidth;
        // Both divisions are integer divisions, done before the result is widened to float. For a
        // width of 600, each percent point moves 10 px and the start is 300. An odd width of 601
        // still gives a start of 300.
        float positionDistance = widthPixel / 60;
        float startPosition = widthPixel / 2;
        float minusPixel = Util.dpToPx(getContext(), 1f);

        float resultPosition;

        if (percentage > 100) {
            // For a width of 600 and 1dp = 3px, a percentage of 110 gives 300 + 10*10 + 3*10/10 =
            // 403.
            resultPosition = startPosition + (percentage - 100) * positionDistance + minusPixel * (percentage - 100) / 10f;
        } else {
            // 100 이하일 경우
            resultPosition = startPosition - (100 - percentage) * positionDistance - minusPixel * (100 - percentage) / 10f;
        }

        // The position is clamped to the range 0 to the bar width. For a width of 600, a
        // percentage of 70 gives 300 - 300 - 9 = -9, which becomes 0.
        if (resultPosition < 0) {
            resultPosition = 0;
        } else if (resultPosition > widthPixel) {
            resultPosition = widthPixel;
        }

        return (int) resultPosition;

    }

    /**
     * Checks run from the widest band inward, so the first match wins. With valueType 10: below 70
     * is LESS_UNDER, 70–79 LESS_20, 80–89 LESS_10, 90–110 MIDDLE, 111–120 MORE_10, 121–130
     * MORE_20, and above 130 MORE_OVER. With valueType 0, only exactly 100 is MIDDLE.
     */
    private int getType(int percentage, int valueType) {

        int multiple = valueType * 3;
        if(percentage < 100 - multiple) {
            return LESS_UNDER;
        }

        multiple = valueType * 2;
        if(percentage < 100 - multiple) {
            return LESS_20;
        }

        multiple = valueType;
        if(percentage < 100 - multiple) {
            return LESS_10;
        }

        multiple = 100 + (valueType * 3);
        if (percentage > multiple) {
            return MORE_OVER;
        }

        multiple = 100 + (valueType * 2);
        if (percentage > multiple) {
            return MORE_20;
        }

        multiple = 100 + (valueType);
        if (percentage > multiple) {
            return MORE_10;
        }

        return MIDDLE;
    }
}
