/*
 * A frame that holds a centre-cropped image with a delete button in its top right corner, used as
 * one image slot. init decides what the slot shows. Null shows the add icon and hides the button,
 * a local image loads from its file, and a server image loads the small size by URL with the
 * stored access token sent as a cookie. The button is visible only while both an image and a
 * delete listener are set, so setOnDeleteClickListener and init each work it out again.
 * glideUrlBitmap fetches the middle size of the server image as a bitmap for a listener.
 */
package obvetra.application.evvolin.ui.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.model.ImageInfo;

/**
 * One image slot. Empty (init(null)) it shows the add icon; with an ImageInfo it shows the local
 * file or the server image and a delete button in its corner.
 */
public class ThreadImageView extends FrameLayout {
    private static final String TAG = "ThreadImageView";

    private ImageView mImageView;
    private ImageButton mDeleteButton;
    /**
     * Null while the slot is empty; the delete click and glideUrlBitmap both check it before they
     * use it.
     */
    private ImageInfo mImageInfo;
    private OnDeleteListener mOnDeleteListener;

    public interface OnDeleteListener {
        void onDelete(ThreadImageView view, ImageInfo info);
    }

    public interface OnBitmapListener {
        void onReceived(ThreadImageView imageView, Bitmap bitmap);
        void onError(ThreadImageView imageView);
    }

    public ThreadImageView(Context context) {
        super(context);
        initView(context);
    }

    public ThreadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ThreadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setBackgroundResource(R.color.greyBG);
        // Added first, so the delete button added after it is drawn on top.
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mDeleteButton = new ImageButton(context);
        mDeleteButton.setImageResource(R.drawable.ic_remove);
        mDeleteButton.setBackgroundResource(android.R.color.transparent);
        mDeleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener or an empty slot, a tap on the button does nothing.
                if (mOnDeleteListener != null && mImageInfo != null) {
                    mOnDeleteListener.onDelete(ThreadImageView.this, mImageInfo);
                }
            }
        });
        addView(mDeleteButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));

        // Every new slot starts empty, showing the add icon with the delete button hidden.
        init(null);
    }

    public void setOnDeleteClickListener(OnDeleteListener listener) {
        mOnDeleteListener = listener;
        // Needs both an image and a listener; passing a null listener hides the button.
        mDeleteButton.setVisibility(mImageInfo != null && mOnDeleteListener != null ? VISIBLE : GONE);
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    /**
     * Null empties the slot.
     */
    public void init(ImageInfo imageInfo) {
        mImageInfo = imageInfo;

        if (imageInfo == null) {
            // Cancels any load still running into this view, so a late result for the previous
            // image cannot replace the add icon.
            Glide.clear(mImageView);
            // The add icon is centred at its own size and not cropped like a photo; the image path
            // below sets CENTER_CROP again.
            mImageView.setScaleType(ImageView.ScaleType.CENTER);
            mImageView.setImageResource(R.drawable.ic_add);
            mDeleteButton.setVisibility(GONE);
            return;
        }

        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (imageInfo.isLocalImage()) {
            File imageFile = new File(imageInfo.getLocalImagePath());
            Glide.with(getContext())
                    .load(imageFile)
                    .signature(new StringSignature(String.valueOf(imageFile.lastModified())))
                    .error(R.drawable.ic_error)
                    .into(mImageView);
        } else {
            // Server images go through getGlideUrl, so the request carries the token cookie; the
            // placeholder shows until the load ends.
            Glide.with(getContext())
                    .load(getGlideUrl(imageInfo, Image.SIZE_TYPE_SMALL))
                    .placeholder(R.drawable.img_placeholder_thread)
                    .error(R.drawable.ic_error)
                    .into(mImageView);
        }
        // An image is set at this point, so only the listener decides the button.
        mDeleteButton.setVisibility(mOnDeleteListener != null ? VISIBLE : GONE);
    }

    /**
     * Fetches the slot's server image at middle size as a bitmap of its own (not shared with the
     * memory cache), so the listener may recycle it.
     */
    public void glideUrlBitmap(final OnBitmapListener listener) {
        // An empty slot or a local image ends in onError at once, with no request made.
        if (mImageInfo == null || !mImageInfo.isSeverImage()) {
            listener.onError(this);
            return;
        }

        Glide.with(getContext())
                .load(getGlideUrl(mImageInfo, Image.SIZE_TYPE_MIDDLE))
                .asBitmap()
                .skipMemoryCache(true)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Runs on the main thread with a bitmap that the memory cache does not
                        // hold.
                        listener.onReceived(ThreadImageView.this, resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, android.graphics.drawable.Drawable errorDrawable) {
                        listener.onError(ThreadImageView.this);
                    }
                });
    }

    private GlideUrl getGlideUrl(ImageInfo imageInfo, String sizeType) {
        // The token is read from the store on each call, so later loads use the token stored last,
        // sent as a Cookie header of the form token= and the value.
        return new GlideUrl(ImageApi.getImageUrlWithImageId(imageInfo.getServerImageId(), sizeType),
                new LazyHeaders.Builder()
                        .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                        .build());
    }
}
