package evvolin.imagepicker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers of the picker: decode a picked image at a reduced size, turned upright by its
 * EXIF orientation, and write it out as JPEG.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    // Longest side of a decoded image, in pixels.
    private static final int MAX_SIZE = 1280;

    /**
     * Decodes source at a reduced size and saves it as JPEG into target. Returns false when the
     * image cannot be read or written; target may then be partly written.
     */
    public static boolean handleBitmap(Context context, Uri source, File target) {
        if (target == null) {
            return false;
        }
        try {
            Bitmap bitmap = decodeSampledBitmap(context, source);
            BitmapSaveToFileCache(Uri.fromFile(target), bitmap, 90);
            bitmap.recycle();
            return true;
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The longest side ends up at most MAX_SIZE pixels.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        int longest = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longest / (sampleSize * 2) >= MAX_SIZE) {
            sampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }

        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float scale = longSide > MAX_SIZE ? (float) MAX_SIZE / longSide : 1f;
        int degrees = "file".equals(uri.getScheme()) ? getRotationDegrees(uri.getPath()) : 0;

        if (scale < 1f || degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(degrees);
            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (transformed != bitmap) {
                bitmap.recycle();
            }
            bitmap = transformed;
        }
        return bitmap;
    }

    private static int getRotationDegrees(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "no exif for " + path);
            return 0;
        }
    }

    /**
     * Writes bitmap as JPEG at quality (0..100) into the file of the file: uri.
     */
    public static void BitmapSaveToFileCache(Uri uri, Bitmap bitmap, int quality) throws IOException {
        File file = new File(uri.getPath());
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Deletes the file behind a file: uri. Other uris are left alone.
     */
    public static void removeFile(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "cannot delete " + file);
            }
        }
    }
}
