/*
 * Shows one picture for a daily item, tracking an original server image and an optional
 * replacement. init derives the original from the item's image id. refresh switches between an add
 * button and a thumbnail, and showImage loads either a server image with the stored access token
 * as a cookie or a local file. The button and the dialog's Change action ask the listener for a
 * new image, and Delete asks it to remove one. The listener then sets state through the setters
 * and calls refresh itself. The activity saved in init is used for every image load and the
 * dialog.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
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
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.ImageInfo;

public class PictureView extends LinearLayout {
    private static final String TAG = "PictureView";
    private Activity mActivity;
    private ImageButton btPicture;
    private ImageView ivPicture;
    private ImageChangedListener mListener;
    /**
     * Image the item had when init ran; null when the item has no image id or after
     * removeImageInfo.
     */
    private ImageInfo mOriginalImageInfo;
    /**
     * Replacement chosen since init; when non-null it takes priority over the original in the
     * dialog.
     */
    private ImageInfo mChangedImageInfo;

    public interface ImageChangedListener {
        void onImageChanged(PictureView view);
        void onImageDeleted(PictureView view);
    }


    public PictureView(Context context) {
        super(context);
        initView(context);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PictureView(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_picture, this, true);

        btPicture = (ImageButton) findViewById(R.id.btPicture);
        btPicture.setOnClickListener(mRequestPickerListener);

        ivPicture = (ImageView) findViewById(R.id.ivPicture);
        ivPicture.setOnClickListener(mShowPictureListener);
    }

    public void init(Activity activity, DailyRecordItem dailyRecordItem, ImageChangedListener listener) {
        this.mActivity = activity;
        this.mListener = listener;
        String pictureId = dailyRecordItem.getImageId();
        // An empty or null id means no image, which makes refresh show the add button.
        ImageInfo.ServerImageInfo imageInfo = (TextUtils.isEmpty(pictureId)) ? null : new ImageInfo.ServerImageInfo(pictureId);

        this.mOriginalImageInfo = imageInfo;
        this.mChangedImageInfo = null;

        refresh(imageInfo);
    }

    /**
     * Exactly one of the button and the thumbnail is visible: the thumbnail at the small size when
     * info is given, the button otherwise. Neither stored image info is changed here.
     */
    public void refresh(ImageInfo imageInfo) {
        if(imageInfo!=null) {
            btPicture.setVisibility(GONE);
            ivPicture.setVisibility(VISIBLE);
            showImage(imageInfo, Image.SIZE_TYPE_SMALL, ivPicture);
        } else {
            btPicture.setVisibility(VISIBLE);
            ivPicture.setVisibility(GONE);
        }
    }

    /**
     * Discards the replacement and shows the original again, or the add button if there was none.
     */
    public void resetToOriginalImageInfo() {
        this.mChangedImageInfo = null;
        refresh(mOriginalImageInfo);
    }

    /**
     * Drops both images, so getOriginalImageInfo returns null afterwards and the add button shows.
     */
    public void removeImageInfo() {
        this.mOriginalImageInfo = null;
        this.mChangedImageInfo = null;
        refresh(null);
    }

    /**
     * Only records the change; the display is updated by a separate refresh call.
     */
    public void setChangedImageInfoForLocal(String localImagePath) {
        this.mChangedImageInfo = new ImageInfo.LocalImageInfo(localImagePath);
    }

    public void setChangedImageInfoForServer(String serverImageId) {
        this.mChangedImageInfo = new ImageInfo.ServerImageInfo(serverImageId);
    }

    public ImageInfo getChangedImageInfo(){
        return this.mChangedImageInfo;
    }

    public ImageInfo getOriginalImageInfo(){
        return this.mOriginalImageInfo;
    }


    /**
     * Server images are fetched by URL with a Cookie header built from the stored token, and an
     * error drawable is shown on failure. Local files use the file's last-modified time as the
     * cache signature, so rewriting the same path produces a fresh load instead of a cached
     * bitmap.
     */
    private void showImage(ImageInfo imageInfo, String size, ImageView imageView) {

        if (imageInfo.isSeverImage()) {
            String url = ImageApi.getImageUrlWithImageId(imageInfo.getServerImageId(), size);
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                    .build());
            Glide.with(mActivity).load(glideUrl).error(R.drawable.ic_error).into(imageView);
        } else {

            File imageFile = new File(imageInfo.getLocalImagePath());
            Glide.with(mActivity)
                    .load(imageFile)
                    .signature(new StringSignature(String.valueOf(imageFile.lastModified())))
                    .into(imageView);
        }

    }

    View.OnClickListener mShowPictureListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showPictureDialog();
        }
    };

    /**
     * Both this button and the dialog's Change action report onImageChanged, so the listener
     * receives the same call from either.
     */
    View.OnClickListener mRequestPickerListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onImageChanged(PictureView.this);
            }
        }
    };

    /**
     * Builds a new full-screen dialog on each call. Close, delete and change each dismiss it
     * first, and delete and change then notify the listener. The middle size is shown, and the
     * changed image is preferred over the original.
     */
    public void showPictureDialog() {
        final Dialog pictureDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        pictureDialog.setContentView(R.layout.dialog_view_picture);
        ImageButton closeButton = (ImageButton) pictureDialog.findViewById(R.id.btClose);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureDialog.dismiss();
            }
        });

        TextView deleteButton = (TextView) pictureDialog.findViewById(R.id.tvDelete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pictureDialog.dismiss();
                if (mListener != null) {
                    mListener.onImageDeleted(PictureView.this);
                }
            }
        });

        TextView changeButton = (TextView) pictureDialog.findViewById(R.id.tvChange);
        changeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pictureDialog.dismiss();
                if (mListener != null) {
                    mListener.onImageChanged(PictureView.this);
                }
            }
        });

        ImageView pictureView = (ImageView) pictureDialog.findViewById(R.id.ivLargePicture);
        ImageInfo currentImageInfo = (mChangedImageInfo==null) ? mOriginalImageInfo : mChangedImageInfo;

        showImage(currentImageInfo, Image.SIZE_TYPE_MIDDLE, pictureView);

        pictureDialog.show();
    }

    public boolean hasChangedImageInfo() {
        return (mChangedImageInfo != null);
    }
}
