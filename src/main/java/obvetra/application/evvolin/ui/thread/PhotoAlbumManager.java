/*
 * Handles getting photos into the app: picking from the album or camera, cropping, and preparing
 * the image files. The static start methods first ask for storage (and, for picking, camera)
 * permissions through TedPermission. Only when permission is granted do they launch ImagePicker or
 * the UCrop screen against the caller activity, each with its own request code. An instance keeps
 * a use type, which fixes the name of the reused temp file under the app's private files
 * directory. The helper methods decode images, undo EXIF rotation in place, save images to files
 * and shrink them to JPEG bytes for upload. sendFinish passes the resulting paths on to the
 * registered OnGetImageListener.
 */
package obvetra.application.evvolin.ui.thread;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import evvolin.imagepicker.ImagePicker;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;

public class PhotoAlbumManager {

    /**
     * Use type. The temp file name depends on it.
     */
    public static final int USE_TYPE_THREAD = 1;
    public static final int USE_TYPE_CREATE_BABY = 2;
    public static final int USE_TYPE_ACTIVITY = 3;
    public static final int USE_TYPE_OTHER = 4;

    /**
     * Intent values
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1; // take photo
    public static final int REQUEST_IMAGE_ALBUM = 2; // get photo from user's album
    public static final int REQUEST_IMAGE_CROP = 3;

    private static final String TAG = "PhotoManager";

    /**
     * Target bounds handed to Util.calculateInSampleSize in decodeFile, so upload images are
     * decoded at a reduced size near 720x720.
     */
    static final int IMAGEVIEW_WIDTH_IN_PX = 720;
    static final int IMAGEVIEW_HEIGHT_IN_PX = 720;
    /**
     * JPEG quality used by saveBitmap(Bitmap) and decodeFile; the UCrop screen separately writes
     * at quality 100.
     */
    static final int IMAGE_COMPRESS_QUALITY = 90;

    /**
     * Temp file names: ["baby_time"]/Temp/[temp_file_name].jpg
     */
    private String threadTempFile = "thread_temp_file.jpg";
    private String activityTempFile = "activity_temp_file.jpg";
    /**
     * Variables
     */
    Activity mCaller;
    /**
     * The constructor always overwrites this; it only selects the temp file name used by
     * getCropImageOutputFile.
     */
    private int mUseType = 1;
    /**
     * Stays null until setListener is called; while it is null, both sendFinish overloads do
     * nothing.
     */
    private OnGetImageListener listener;


    public PhotoAlbumManager(Activity activity, int useType) {
        this.mCaller = activity;
        this.mUseType = useType;
    }

    /**
     * Ignores this instance's fields; USE_TYPE_THREAD has the value 1 and lands in the maxCount
     * parameter, so the single-image picker opens with circle crop and square-only off.
     */
    public void startPhotoAlbumActivity(Activity activity) {
        startPhotoAlbumActivity(activity, PhotoAlbumManager.USE_TYPE_THREAD, false, false);
    }

    /**
     * Same single-image path as above, but with a circle crop overlay and a fixed square ratio,
     * for profile photos.
     */
    public void startPhotoAlbumActivityForProfile(Activity activity) {
        startPhotoAlbumActivity(activity, PhotoAlbumManager.USE_TYPE_THREAD, true, true);
    }

    /**
     * maxCount decides the picker mode: 1 or less (zero and negatives included) opens the single
     * picker, which gets the crop options and the temp directory; anything larger opens the multi
     * picker capped at maxCount, where circleCrop and the temp directory are not passed.
     */
    public static void startPhotoAlbumActivity(final Activity caller, final int maxCount, final boolean circleCrop, final boolean squreOnly) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (maxCount <= 1) {
                    ImagePicker.getInstance().single()
                            .circleCrop(circleCrop)
                            .squreOnly(squreOnly)
                            .setTempUriPath(getCropTempDirPath())
                            .start(caller, ImagePicker.REQUEST_GET_IMAGE_PICKER);
                    // Returning here keeps the multi picker from also starting after the single
                    // one.
                    return;
                }
                ImagePicker.getInstance().multi()
                        .setMax(maxCount)
                        .squreOnly(squreOnly)
                        .start(caller, ImagePicker.REQUEST_GET_IMAGE_PICKER);
            }

            // On denial nothing is launched, so the caller gets no picker result; the user sees
            // only TedPermission's denied message and its settings button.
            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }

        };
        // The picker opens only from the granted callback above; check() starts the permission
        // flow with the rationale and denied texts set here.
        TedPermission.with(caller)
                .setPermissionListener(permissionlistener)
                .setRationaleMessage(caller.getString(R.string.permission_access_get_image))
                .setDeniedMessage(caller.getString(R.string.permission_access_denied_message))
                .setPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                )
                .setGotoSettingButtonText(R.string.settings)
                .check();
    }

    /**
     * Unlike startPhotoAlbumActivity, this always uses the multi picker, even when size is 1, and
     * sets no crop options.
     */
    public static void startPhotoAlbumManagerForDiary(final Activity caller, final int size) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                ImagePicker.getInstance().multi()
                        .setMax(size)
                        .start(caller, ImagePicker.REQUEST_GET_IMAGE_PICKER);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }

        };
        TedPermission.with(caller)
                .setPermissionListener(permissionlistener)
                .setRationaleMessage(caller.getString(R.string.permission_access_get_image))
                .setDeniedMessage(caller.getString(R.string.permission_access_denied_message))
                .setPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                )
                .setGotoSettingButtonText(R.string.settings)
                .check();
    }

    /**
     * Builds <filesDir>/baby_time/Temp, creates it if missing, then makes sure the use type's file
     * exists; createNewFile leaves an existing file alone, so each use type reuses one fixed path
     * and later writes overwrite it. An IOException is only logged, and the File is returned
     * anyway.
     */
    public File getCropImageOutputFile() {
        File tempdir = new File(BackendApi.getContext().getFilesDir() + File.separator + "baby_time" + File.separator + "Temp" + File.separator);
        tempdir.mkdirs();
        File tempfile = new File(tempdir, getFileNameByUseType(mUseType));
        try {
            tempfile.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return tempfile;
    }

    /**
     * Same directory as getCropImageOutputFile; the single-image picker receives it as its temp
     * path.
     */
    public static String getCropTempDirPath() {
        File tempdir = new File(BackendApi.getContext().getFilesDir() + File.separator + "baby_time" + File.separator + "Temp" + File.separator);
        tempdir.mkdirs();
        return tempdir.getAbsolutePath();
    }

    /**
     * Works from the argument, not the field. USE_TYPE_OTHER and any unknown value get
     * "temp_file.jpg"; for example USE_TYPE_ACTIVITY (3) gives "activity_temp_file.jpg".
     */
    public String getFileNameByUseType(int useType) {
        switch (useType) {
            case USE_TYPE_ACTIVITY:
                return activityTempFile;
            case USE_TYPE_THREAD:
                return threadTempFile;
            case USE_TYPE_CREATE_BABY:
                return "create_temp_file.jpg";
            default:
                return "temp_file.jpg";
        }
    }

    public static void startCropImageActivityForProfile(Activity activity, Uri sourceUri, Uri destinationUri) {
        startCropImageActivity(activity, sourceUri, destinationUri, true, true);
    }

    public static void startCropImageActivity(Activity activity, Uri sourceUri, Uri destinationUri) {
        startCropImageActivity(activity, sourceUri, destinationUri, false, false);
    }

    /**
     * Asks only for storage permissions, not the camera. UCrop writes the cropped JPEG to
     * destinationUri and reports back to the activity under UCrop.REQUEST_CROP.
     */
    public static void startCropImageActivity(final Activity activity, final Uri sourceUri, final Uri destinationUri, final boolean circle, final boolean squreOnly) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                UCrop.Options options = new UCrop.Options();
                UCrop destinationCrop = UCrop.of(sourceUri, destinationUri);
                options.setStatusBarColor(ContextCompat.getColor(activity, R.color.md_black_1000));
                options.setToolbarColor(ContextCompat.getColor(activity, R.color.md_black_1000));
                options.setToolbarWidgetColor(ContextCompat.getColor(activity, R.color.white));
                options.setToolbarTitle("");
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setCompressionQuality(100);
                options.setHideBottomControls(true);
                options.setCircleDimmedLayer(circle);
                // One gesture setting per UCrop tab: only scaling on the first tab, no gestures on
                // the other two.
                options.setAllowedGestures(
                        UCropActivity.SCALE,
                        UCropActivity.NONE,
                        UCropActivity.NONE
                );
                options.setImageToCropBoundsAnimDuration(666);
                if (squreOnly) {
                    options.setFreeStyleCropEnabled(false);
                    // The first argument is the index of the ratio selected at start; square mode
                    // offers only 1:1 and turns free-style cropping off.
                    options.setAspectRatioOptions(0,
                            new AspectRatio(activity.getString(R.string.square_ratio), 1, 1)
                    );
                } else {
                    options.setFreeStyleCropEnabled(true);
                    // Index 1 preselects the square entry; in UCrop the 0:0 entry means keep the
                    // image's own ratio, and the null-titled entries are shown by their numbers.
                    options.setAspectRatioOptions(1,
                            new AspectRatio(activity.getString(R.string.original_ratio), 0, 0),
                            new AspectRatio(activity.getString(R.string.square_ratio), 1, 1),
                            new AspectRatio(null, 3, 4),
                            new AspectRatio(null, 3, 2),
                            new AspectRatio(null, 16, 9)
                    );
                }
                destinationCrop.withOptions(options);
                destinationCrop.start(activity, UCrop.REQUEST_CROP);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }

        };
        TedPermission.with(activity)
                .setPermissionListener(permissionlistener)
                .setRationaleMessage(activity.getString(R.string.permission_access_get_image))
                .setDeniedMessage(activity.getString(R.string.permission_access_denied_message))
                .setPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .setGotoSettingButtonText(R.string.settings)
                .check();
    }

    /**
     * Decodes the file at full size with no sampling, through its file descriptor, and gives null
     * if the file cannot be opened or decoded. inTempStorage gives the decoder a 32 KB scratch
     * buffer.
     */
    public Bitmap getBitmap(String path) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inInputShareable = true;
        o.inDither = false;
        o.inTempStorage = new byte[32 * 1024];
        o.inPurgeable = true;
        o.inJustDecodeBounds = false;

        File checkFile = new File(path);
        FileInputStream inset = null;
        try {
            inset = new FileInputStream(checkFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        Bitmap b = null;
        // Needed because FileNotFoundException above is only logged; without it getFD would be
        // called on null.
        if (inset != null) {
            try {
                b = BitmapFactory.decodeFileDescriptor(inset.getFD(), null, o);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inset != null)
                    try {
                        inset.close();
                    } catch (IOException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
            }

        }
        return b;
    }

    /*
     * 사진 Rotation 값을 가져와서 원래대로 되돌린다.
     */
    public String rotatePhoto(String photoPath) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(photoPath);
            // A photo with no orientation tag reads as normal, which maps to 0 degrees and leaves
            // the file untouched.
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int exifDegree = exifOrientationToDegrees(exifOrientation);

            // 사진의 회전값이 있다면, Bitmap을 돌려서 저장 후 반환
            if (exifDegree != 0) {
                Bitmap bitmap = null; // 이미지를 회전시키기 위한 bitmap 필요
                // Decodes at full size, because the rotated image replaces the original file.
                bitmap = getBitmap(photoPath);
                // If decoding fails, the photo is left as it is and its path is returned
                // unchanged.
                if (bitmap == null) {
                    return photoPath;
                }
                bitmap = rotate(bitmap, exifDegree);
                File rotatedFile = new File(photoPath);

                // Overwrites the original file as a quality-90 JPEG. Bitmap.compress writes no
                // EXIF, so the old orientation tag is gone and a second call will not rotate the
                // image again.
                saveBitmap(bitmap, rotatedFile);
            }
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return photoPath;
        }
        // The same path comes back in every case; only the file's contents may have changed.
        return photoPath;
    }

    /*
     * 회전된 이미지를 원래대로 돌린다
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // A degrees value of 0 or a null bitmap returns the input as it is.
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth(), (float) bitmap.getHeight());
            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // createBitmap can return the very same instance, so the source is recycled only
                // when a new bitmap was made. Callers must then use only the returned bitmap.
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                // 메모리가 부족하여 회전을 시키지 못할 경우 그냥 원본을 반환합니다.
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns 0 on success, -1 if the file cannot be opened, and -100 if writing or closing fails.
     */
    public int saveBitmap(Bitmap bitmap, File file) {
        int result = 0;
        try {
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, out);
            out.close();
        } catch (FileNotFoundException e) {
            result = -1;
            e.printStackTrace();
        } catch (IOException e) {
            result = -100;
            e.printStackTrace();
        }
        return result;
    }

    // overload method for write byte[] to file directly
    public int saveBitmap(byte[] data, File file) {
        int result = 0;
        try {
            FileOutputStream os = new FileOutputStream(file);
            try {
                os.write(data);
                os.flush();
            } finally {
                os.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = -1;
        } catch (IOException e) {
            e.printStackTrace();
            result = -100;
        }

        return result;
    }

    /*
     * File to UploadData
     */
    public static byte[] decodeFile(String filePath) {

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true; // 이미지의 사이즈만 체크한다.

        // With inJustDecodeBounds set, this call fills only outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(filePath, option); // 이미지 파일 경로로부터 파일을 읽어온다.

        // 계산된 샘플크기를 설정한다.
        option.inSampleSize = Util.calculateInSampleSize(option, IMAGEVIEW_WIDTH_IN_PX,
                IMAGEVIEW_HEIGHT_IN_PX);

        // 이제 사이즈를 구했으니 다시 사이즈 체크 옵션을 제거한다.
        option.inJustDecodeBounds = false;

        // Bitmap으로 해당 파일의 이미지를 적재한다.
        Bitmap resizingBitmap = BitmapFactory.decodeFile(filePath, option);
        // Compresses at quality 90 into memory and recycles the bitmap once the bytes are copied
        // out, so only the JPEG bytes outlive the call.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resizingBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, baos);
        byte[] uploadData = baos.toByteArray();
        resizingBitmap.recycle();

        return uploadData;
    }

    /**
     * Unlike the temp files above, this goes to external storage. The name is "IMG_" plus a
     * yyyyMMdd_HHmmss timestamp and "_", and createTempFile adds a unique part before ".jpg", so
     * two calls in the same second still get different files. Returns null if the file cannot be
     * created.
     */
    public static File createTempFilePath() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "IMG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/baby_time/Temp");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = null;
        try {
            image = File.createTempFile(
                    fileName,    /*prefix */
                    ".jpg",        /*suffix */
                    storageDir        /*directory*/
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Passes a single image path to the listener, or drops it if no listener is set.
     */
    public void sendFinish(String data) {
        if (listener != null) {
            listener.onOneGetImage(data);
        }
    }

    /**
     * The list form goes to onGetImages, not onOneGetImage.
     */
    public void sendFinish(ArrayList<String> data) {
        if (listener != null) {
            listener.onGetImages(data);
        }
    }

    public void setListener(OnGetImageListener listener) {
        this.listener = listener;
    }

    /**
     * 회전각을 ExifInterface에서 얻은 값을 이미지를 돌릴때 필요한 각도로 변환한다.
     */
    public int exifOrientationToDegrees(int exifOrientation) {
        int rotate = 0;
        // Only the three pure rotations map to degrees; normal, flipped and transposed
        // orientations all give 0, so rotatePhoto leaves those images untouched.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        return rotate;
    }


    // Interface
    public interface OnGetImageListener {
        public void onOneGetImage(String path);

        public void onGetImages(ArrayList<String> list);
    }
}
