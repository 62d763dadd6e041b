/*
 * Shows a growth status as one of three labels (caution, attention, good), emphasised in bold and
 * colour. The baby's circular photo is placed left, centre or right over a matching circle, and a
 * doctor icon and status text are set. A weight line shows birth and current weight, with the
 * current weight in the status colour. Before init, the weight line shows "-" placeholders in
 * light grey and the status text shows an in-progress string. Any other status hides the photo and
 * uses grey. STATUS_OVER_MAX gets its own message, and every other status gets the no-status text.
 */
package obvetra.application.evvolin.ui.growth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.Group;
import obvetra.application.evvolin.ui.CustomBitmapPool;

public class GrowthStatusBar extends LinearLayout {

    TextView tvAttention;
    TextView tvCaution;
    TextView tvGood;
    TextView tvWeightInfo;

    TextView tvStatusInfo;

    ImageView ivBabyStatus, ivDoctor;

    View bgBabyStatus;

    Activity activity;

    File babyImage;

    int type;

    String birthWeight, currentWeight;

    Context context;

    public GrowthStatusBar(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public GrowthStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public GrowthStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        String infServie = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infServie);
        View v = li.inflate(R.layout.ui_growth_bar, this, false);
        addView(v);

        ivDoctor = (ImageView)findViewById(R.id.ivDoctor);
        ivBabyStatus = (ImageView) findViewById(R.id.babyStatus);
        bgBabyStatus = findViewById(R.id.babyStatus_back);

        tvCaution = (TextView) findViewById(R.id.tvCaution);
        tvAttention = (TextView) findViewById(R.id.tvAttention);
        tvGood = (TextView) findViewById(R.id.tvGood);
        tvWeightInfo = (TextView) findViewById(R.id.tvWeightInfo);
        tvStatusInfo = (TextView) findViewById(R.id.tvStatus);

        bgBabyStatus.setVisibility(GONE);
        // These placeholders stay until init supplies real weights.
        tvWeightInfo.setText(getWeightString("-", "-", context.getResources().getColor(R.color.textLightGrey)));
        tvStatusInfo.setText(context.getString(R.string.growth_status_ing));
    }

    /**
     * Builds an HTML string in which only the current weight is wrapped in a font tag. The colour
     * int is written into that tag in decimal.
     */
    private Spanned getWeightString(String birthWeight, String currentWeight, int color) {
        return Html.fromHtml(
                context.getString(R.string.growth_report_weight_label) + ": " +
                        birthWeight + " / " +
                        context.getString(R.string.growth_report_current_label) + ": " +
                        "<font color=" + color + ">" + currentWeight + "</font>");
    }

    public void init(Activity activity, int type, String birthWeight, String currentWeight, File babyImage) {
        this.activity = activity;
        this.type = type;
        this.birthWeight = birthWeight;
        this.currentWeight = currentWeight;
        this.babyImage = babyImage;
        updateUI();
    }

    private void updateUI() {

        String statusInfomation = context.getString(R.string.growth_report_no_status);

        // These defaults (caution doctor icon, no-status text) remain for every status that is not
        // one of the three handled below.
        int typeColor, imageRes = R.drawable.ic_doctor_caution;
        boolean needShowBabyImage = false;

        if (type == Group.STATUS_CAUTION) {

            typeColor = getResources().getColor(R.color.hungry_status_4_text);

            tvCaution.setTypeface(null, Typeface.BOLD);
            tvCaution.setTextColor(typeColor);

            // The cast needs bgBabyStatus's parent to be a FrameLayout. The existing params object
            // is changed in place, and its gravity puts the circle under the matching label.
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) bgBabyStatus.getLayoutParams();
            param.gravity = Gravity.LEFT;
            bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_caution);

            statusInfomation = context.getString(R.string.growth_report_status_caution);
            needShowBabyImage = true;

        } else if (type == Group.STATUS_ATTENTION) {

            typeColor = getResources().getColor(R.color.hungry_status_3_text);

            tvAttention.setTypeface(null, Typeface.BOLD);
            tvAttention.setTextColor(typeColor);

            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) bgBabyStatus.getLayoutParams();
            param.gravity = Gravity.CENTER;
            bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_attention);

            statusInfomation = context.getString(R.string.growth_report_status_attention);
            imageRes = R.drawable.ic_doctor_attention;
            needShowBabyImage = true;

        } else if (type == Group.STATUS_GOOD) {

            typeColor = getResources().getColor(R.color.hungry_status_2_text);

            tvGood.setTypeface(null, Typeface.BOLD);
            tvGood.setTextColor(typeColor);

            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) bgBabyStatus.getLayoutParams();
            param.gravity = Gravity.RIGHT;
            bgBabyStatus.setBackgroundResource(R.drawable.growth_circle_back_good);

            statusInfomation = context.getString(R.string.growth_report_status_good);
            imageRes = R.drawable.ic_doctor_good;
            needShowBabyImage = true;
        } else {

            typeColor = getResources().getColor(R.color.textLightGrey);

            bgBabyStatus.setVisibility(GONE);
            if(this.type == Group.STATUS_OVER_MAX) {
                statusInfomation = context.getString(R.string.growth_report_status_max_over);
            }
        }

        // The weight line is rebuilt so that the current weight takes the chosen status colour.
        tvWeightInfo.setText(getWeightString(birthWeight, currentWeight, typeColor));

        tvStatusInfo.setText(statusInfomation);
        tvStatusInfo.setTextColor(typeColor);
        ivDoctor.setImageResource(imageRes);

        if (needShowBabyImage) {
            bgBabyStatus.setVisibility(View.VISIBLE);

            // This needs the activity passed to init. The photo is cropped to a circle, and the
            // default profile drawable is shown if loading fails.
            Glide.with(activity).load(babyImage).bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .error(R.drawable.icn_profile_default).into(ivBabyStatus);
        }

    }
}
