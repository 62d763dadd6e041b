/*
 * Shows one to five images in a grid whose layout is picked by image count, loading them through
 * Glide from URLs sent with a token cookie, from a local file or from a bitmap. Each init overload
 * hides the view on empty input. It inflates a fresh layout through createViews only when the
 * current ImageView array has a different length, then binds images into the cached views.
 * createViews points mImageViews and mMore at the children of the last inflated layout, and every
 * init call relies on them. onMeasure forces a 4:3 box whose width follows the parent's width
 * spec.
 */
package obvetra.application.evvolin.ui.Diary;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BackendApi;

public class ImageContainerView extends LinearLayout {

    private static final String TAG = ImageContainerView.class.getSimpleName();
    /**
     * Children of the layout inflated by createViews; its length is compared with the new image
     * count to decide whether a later init can reuse the views.
     */
    private ImageView[] mImageViews;
    /**
     * The "+N" label, found only in the layout for five or more images and null for the smaller
     * layouts.
     */
    private TextView mMore;
    private Context mContext;
    /**
     * Number of image slots in the largest layout; URLs beyond it are only counted in the "+N"
     * label.
     */
    private int MAX_IMAGE_SIZE = 5;

    public ImageContainerView(Context context) {
        super(context);
        initView(context);
    }

    public ImageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ImageContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
    }

    /**
     * Shows up to five remote images; a null or empty array hides the whole view.
     */
    public void init(String[] urls) {
        if (urls == null || urls.length <=0 ) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        // With six or more URLs the array holds five views, so its length differs from urls.length
        // and the layout is inflated again on each such call.
        if (mImageViews == null || mImageViews.length != urls.length) {
            removeAllViews();
            createViews(urls.length);
        }

        // Caps the loop at the slots that exist, e.g. 7 URLs fill five views.
        int size = Math.min(urls.length, MAX_IMAGE_SIZE);
        for (int i = 0; i < size; i++) {
            // Each request carries the stored access token as a "token" cookie, read from the
            // store again for every URL.
            GlideUrl glideUrl = new GlideUrl(urls[i], new LazyHeaders.Builder()
                    .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                    .build());

            Glide.with(mContext)
                    .load(glideUrl)
                    .placeholder(R.drawable.img_placeholder_grey)
                    .error(R.drawable.ic_error)
                    .centerCrop()
                    .into(mImageViews[i]);
        }

        // Only the five-plus layout sets mMore, so smaller layouts skip the label.
        if (mMore != null) {
            if (urls.length > MAX_IMAGE_SIZE) {
                mMore.setVisibility(VISIBLE);
                // For 7 URLs the label reads "+2".
                mMore.setText("+" + (urls.length - MAX_IMAGE_SIZE));
            } else {
                mMore.setVisibility(GONE);
            }
        }
    }

    /**
     * Single-URL variant with the same cookie, placeholder and error handling, bound into the
     * one-image layout.
     */
    public void init(String urls) {
        if (TextUtils.isEmpty(urls)) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        if (mImageViews == null || mImageViews.length != 1) {
            removeAllViews();
            createViews(1);
        }
        GlideUrl glideUrl = new GlideUrl(urls, new LazyHeaders.Builder()
                .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                .build());

        Glide.with(mContext)
                .load(glideUrl)
                .placeholder(R.drawable.img_placeholder_grey)
                .error(R.drawable.ic_error)
                .centerCrop()
                .into(mImageViews[0]);
    }

    /**
     * Local file variant; a missing file hides the view instead of showing the error drawable.
     */
    public void init(File file) {
        if (file == null || !file.exists()) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        if (mImageViews == null || mImageViews.length != 1) {
            removeAllViews();
            createViews(1);
        }
        // Using lastModified as the Glide signature gives a rewritten file at the same path a new
        // cache key, so its new content is decoded instead of a cached image.
        Glide.with(mContext)
                .load(file)
                .error(R.drawable.ic_error)
                .centerCrop()
                .signature(new StringSignature(String.valueOf(file.lastModified())))
                .into(mImageViews[0]);
    }

    /**
     * In-memory bitmap variant, shown without a placeholder.
     */
    public void init(Bitmap bitmap) {
        if (bitmap == null) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        if (mImageViews == null || mImageViews.length != 1) {
            removeAllViews();
            createViews(1);
        }
        Glide.with(mContext)
                .load(bitmap)
                .error(R.drawable.ic_error)
                .centerCrop()
                .into(mImageViews[0]);
    }

    /**
     * Inflates the layout for count images into this view and collects its ImageViews; callers
     * remove the old children first so findViewById finds only the new ones.
     */
    private void createViews(final int count) {
        int rid = 0;
        switch (count) {
            // Zero inflates nothing and leaves mImageViews unchanged.
            case 0:
                break;
            case 1:
                rid = R.layout.item_growth_image_one;
                break;
            case 2:
                rid = R.layout.item_growth_image_two;
                break;
            case 3:
                rid = R.layout.item_growth_image_three;
                break;
            case 4:
                rid = R.layout.item_growth_image_four;
                break;
            // Five or more images share one layout.
            default:
                rid = R.layout.item_growth_image_more;
                break;
        }

        if (rid != 0) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(rid, this, true);
        }

        // Cleared before the new views are collected so a label from an earlier five-plus layout
        // is not used after a smaller layout replaces it.
        mMore = null;
        switch (count) {
            case 0:
                break;
            case 1:
                mImageViews = new ImageView[]{(ImageView) findViewById(R.id.iv_one)};
                break;
            case 2:
                mImageViews = new ImageView[]{(ImageView) findViewById(R.id.iv_one),
                        (ImageView) findViewById(R.id.iv_two)};
                break;
            case 3:
                mImageViews = new ImageView[]{(ImageView) findViewById(R.id.iv_one),
                        (ImageView) findViewById(R.id.iv_two),
                        (ImageView) findViewById(R.id.iv_three)};
                break;
            case 4:
                mImageViews = new ImageView[]{(ImageView) findViewById(R.id.iv_one),
                        (ImageView) findViewById(R.id.iv_two),
                        (ImageView) findViewById(R.id.iv_three),
                        (ImageView) findViewById(R.id.iv_four)};
                break;
            default:
                mImageViews = new ImageView[]{(ImageView) findViewById(R.id.iv_one),
                        (ImageView) findViewById(R.id.iv_two),
                        (ImageView) findViewById(R.id.iv_three),
                        (ImageView) findViewById(R.id.iv_four),
                        (ImageView) findViewById(R.id.iv_five)};
                mMore = (TextView) findViewById(R.id.tvMore);
                break;
        }
    }

    /**
     * Width comes from the spec mode, a fixed 100 for AT_MOST and the given size otherwise, and
     * height is three quarters of it: EXACTLY 800 gives 800x600, and AT_MOST gives 100x75.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int streachWidth = 0;
        switch(MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                streachWidth = 100;
                break;
            case MeasureSpec.UNSPECIFIED:
                // the spec carries no mode bits here, so it equals the size
                streachWidth = widthMeasureSpec;
                break;
            case MeasureSpec.EXACTLY:
                streachWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                break;
        }
        // keep a 4:3 aspect ratio
        int height = streachWidth * 300 / 400;
        // Both dimensions are passed as EXACTLY, so the parent's height spec has no effect.
        super.onMeasure(MeasureSpec.makeMeasureSpec(streachWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
