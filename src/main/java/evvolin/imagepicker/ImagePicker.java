/*
 * Configures and launches the image picker screen through one lazily created, process-wide
 * instance whose setters each return that same instance, so calls can be chained. Settings stay on
 * the shared instance between launches because nothing resets them. start checks that storage-read
 * and camera permissions are already granted, then copies the settings into intent extras read by
 * ImagePickerActivity and starts it for a result; callers read the chosen paths with the key from
 * getResultExtra.
 */
package evvolin.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

public class ImagePicker {

    /**
     * Request code a caller can pass to start; start itself does not require it.
     */
    public static final int REQUEST_GET_IMAGE_PICKER = 200;

    /**
     * Created on first getInstance and never cleared, so a flag set for one launch still applies
     * to the next unless it is set again.
     */
    private static ImagePicker sInstance = null;
    private int mMode;
    private int mMaxCount;
    private ArrayList<String> mOriginData;
    private boolean mCircleCrop;
    private boolean mOnlySquare;
    private String mTempFilePath;

    private ImagePicker() {
        this.mMode = ImagePickerActivity.MODE_MULTI;
        this.mMaxCount = 0;
        this.mCircleCrop = false;
        this.mOnlySquare = false;
        this.mTempFilePath = "";
    }

    /**
     * Lazy creation with no synchronization; the check and the assignment are not atomic.
     */
    public static ImagePicker getInstance() {

        if (sInstance == null) {
            sInstance = new ImagePicker();
        }
        return sInstance;
    }

    public ImagePicker multi() {

        mMode = ImagePickerActivity.MODE_MULTI;

        return sInstance;
    }

    public ImagePicker single() {

        mMode = ImagePickerActivity.MODE_SINGLE;

        return sInstance;
    }

    public ImagePicker setMax(int nMax) {

        mMaxCount = nMax;

        return sInstance;
    }

    /**
     * Keeps the caller's list reference, so changes made to it before start show up in the extra.
     */
    public ImagePicker origin(final ArrayList<String> paths) {

        mOriginData = paths;

        return sInstance;
    }

    /**
     * Turning circle crop on also forces square-only on, but turning it off leaves square-only as
     * it was. A later squreOnly(false) clears the square flag while circle crop stays on.
     */
    public ImagePicker circleCrop(boolean isOn) {

        mCircleCrop = isOn;
        if(mCircleCrop) {
            mOnlySquare = true;
        }

        return sInstance;
    }

    public ImagePicker squreOnly(boolean isOn) {

        mOnlySquare = isOn;

        return sInstance;
    }

    public ImagePicker setTempUriPath(String mTempFilePath) {

        this.mTempFilePath = mTempFilePath;

        return sInstance;
    }

    public static String getResultExtra() {
        return ImagePickerActivity.EXTRA_RESULT;
    }

    /**
     * Neither permission is requested here; if either is missing the user only sees a toast and
     * nothing is launched.
     */
    public void start(final Activity activity, final int nRequest) {

        if(hasPermission(activity)) {
            activity.startActivityForResult(createIntent(activity), nRequest);
        }
        else {
            Toast.makeText(activity, "Check Permission", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean hasPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Max count, mode and both crop flags are always sent; the preselected list and temp path are
     * sent only when set, so the activity's own defaults apply otherwise.
     */
    private Intent createIntent(final Context context) {

        final Intent intent = new Intent(context, ImagePickerActivity.class);

        intent.putExtra(ImagePickerActivity.EXTRA_MAX_COUNT, mMaxCount);

        final Context appContext = context.getApplicationContext();

        intent.putExtra(ImagePickerActivity.EXTRA_MAIN_PACKAGE, appContext.getPackageName());
        final String label = getAppLable(context);
        intent.putExtra(ImagePickerActivity.EXTRA_MAIN_APP_NAME, label);

        if(mOriginData != null) {
            intent.putStringArrayListExtra(ImagePickerActivity.EXTRA_DEFAULT_SELECTED_LIST, mOriginData);
        }

        if(!TextUtils.isEmpty(mTempFilePath)) {
            intent.putExtra(ImagePickerActivity.EXTRA_TEMP_URI_PATH, mTempFilePath);
        }

        intent.putExtra(ImagePickerActivity.EXTRA_SELECT_MODE, mMode);
        intent.putExtra(ImagePickerActivity.EXTRA_CIRCLE_CROP, mCircleCrop);
        intent.putExtra(ImagePickerActivity.EXTRA_ONLY_SQURE, mOnlySquare);

        return intent;
    }

    /**
     * Falls back to "Unknown" when the package lookup throws; the label CharSequence is cast to
     * String.
     */
    public static String getAppLable(Context pContext) {

        final PackageManager pm = pContext.getPackageManager();
        ApplicationInfo ai;

        try {
            ai = pm.getApplicationInfo(pContext.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }

        return (String)(ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }

}
