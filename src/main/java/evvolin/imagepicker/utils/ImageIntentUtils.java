/*
 * Static helpers for capture and cropping: building timestamped image files, launching the system
 * camera with a writable output URI, and launching a uCrop crop screen. startCamera turns a file
 * URI into a FileProvider content URI on Android 7.0 and later, and grants the camera app write
 * access by whichever mechanism the running API level supports. Results of both the camera and the
 * crop screen come back to the calling activity's onActivityResult under the given request code.
 */
package evvolin.imagepicker.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import evvolin.imagepicker.R;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImageIntentUtils {

    // 日志标志
    private static final String TAG = "ImageIntentUtils";

    // 生成输出图片文件（并创建好文件夹）
    public static File getTempOutputMediaFile(Context context, String photoName) {
        // Second-level timestamp in the form IMG_yyyyMMdd_HHmmss.jpg, so two calls within the same
        // second return the same file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = sdf.format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        // 获取系统的相册存储路径
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), photoName);

        if (!storageDir.exists()) {
            // mkdir creates only the last directory level and its result is ignored; the returned
            // file itself is not created.
            storageDir.mkdir();
        }
        return new File(storageDir, imageFileName);
    }


    public static File getTempFile(String tempFolder) {
        // Unlike getTempOutputMediaFile, createTempFile below creates an empty file with a
        // generated part between prefix and ".jpg", so names do not collide. A null or empty
        // tempFolder selects a fixed folder under external storage, and null is returned if
        // creation throws IOException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = sdf.format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = null;
        if (!TextUtils.isEmpty(tempFolder)) {
            storageDir = new File(tempFolder);
        } else {
            storageDir = new File(Environment.getExternalStorageDirectory() + "/baby_time/Temp");
        }
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        File result = null;
        try {
            result = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return result;
    }


    // 启动系统相机拍照
    public static boolean startCamera(Activity activity, String fileProvider, int requestCode, Uri outputMediaFileUri) {
        // 调用系统相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 添加文件输出路径
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below Android 7.0 the file URI is passed as is; from 7.0 on the else branch builds a
            // content URI whose authority is fileProvider plus ".fileprovider", which must match a
            // provider declared in the manifest.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputMediaFileUri);
        } else { // Android 7.0及以上：
            // 不能直接使用file://协议的Uri
            File file = new File(outputMediaFileUri.getPath());
            // 则：通过内容提供器的方式获取Uri，提供给使用
            Uri uriForFile = FileProvider.getUriForFile(
                    activity,
                    fileProvider + ".fileprovider",
                    file
            );
            // 通过 Intent.putExtra()回传到系统相机应用
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        }

        // 授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Android4.1-Android4.4通过ClipData授权
            ClipData clipData = ClipData.newUri(
                    activity.getContentResolver(),
                    "",
                    outputMediaFileUri
            );
            // These versions are below 7.0, so this is the same URI put in EXTRA_OUTPUT; attaching
            // it as ClipData lets the write-grant flag cover it.
            intent.setClipData(clipData);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            // Android4.1以下的版本需要对每个可处理的应用授予权限
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
            );
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Grants write access to each package that can handle the capture intent, since
                // the intent flag alone is not used on these versions.
                activity.grantUriPermission(packageName, outputMediaFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // Returns true whenever startActivityForResult does not throw.
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * 启动图片裁剪
     *
     * @param activity 发起裁剪的Activity
     * @param requestCode 请求码
     * @param src 原始图片所在的URI
     * @param des 截取出来的图片所在的URI
     * @param circleCrop 是否显示圆形遮罩
     * @param squareCrop 是否只允许正方形比例
     */
    public static void startCrop(Activity activity, int requestCode, Uri src, Uri des, boolean circleCrop, boolean squareCrop) {
        // Crops src into des; the result arrives under requestCode.
        UCrop crop = UCrop.of(src, des);
        UCrop.Options options = new UCrop.Options();
        options.setStatusBarColor(Color.BLACK);
        options.setToolbarColor(Color.BLACK);

        options.setToolbarWidgetColor(Color.WHITE);
        options.setToolbarTitle("");

        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // Output is written as JPEG at maximum quality.
        options.setCompressionQuality(100);

        options.setHideBottomControls(true);
        options.setCircleDimmedLayer(circleCrop);

        // Arguments are the gesture sets for uCrop's scale, rotate and aspect-ratio tabs; only the
        // first allows a gesture, scaling.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.NONE);
        // Duration in milliseconds of the animation that moves the image back inside the crop
        // bounds.
        options.setImageToCropBoundsAnimDuration(666);

        // Square mode offers only the 1:1 ratio, selected at index 0, with a fixed frame;
        // otherwise five ratios are offered with index 1, the square one, selected first, and the
        // frame can be resized freely.
        if (squareCrop) {
            options.setFreeStyleCropEnabled(false);
            // 设置比例
            options.setAspectRatioOptions(
                    0,
                    new AspectRatio(activity.getString(R.string.square_ratio), 1, 1)
            );
        } else {
            options.setFreeStyleCropEnabled(true);
            // 设置比例
            options.setAspectRatioOptions(1,
                    new AspectRatio(activity.getString(R.string.original_ratio), 0, 0),
                    new AspectRatio(activity.getString(R.string.square_ratio), 1, 1),
                    new AspectRatio(null, 3, 4),
                    new AspectRatio(null, 3, 2),
                    new AspectRatio(null, 16, 9)
            );
        }

        crop.withOptions(options);
        // Opens uCrop's activity from the given activity with the options applied above.
        crop.start(activity, requestCode);
    }
}
