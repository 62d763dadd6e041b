/*
 * Uploads and downloads images through BackendApi. The four named upload methods each choose an
 * endpoint and call uploadImage with a File. That method checks the file, gets bytes from
 * PhotoAlbumManager.decodeFile, and hands them to the byte-array uploadImage, which sends them
 * with httpUpload and maps the reply's "data" into an Image. Downloads save "<imageId>.jpg" into
 * one of two directories under the app's files dir: one for baby profile images and one for
 * everything else. The naming helpers must stay in step with the existence checks. A single fixed
 * temp file in the files dir holds a baby image during creation.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;

import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class ImageApi {

    private static final String TAG = "ImageApi";

    /**
     * The name is fixed, so only one such temp file exists at a time, and a new one replaces the
     * old.
     */
    public static final String CREATE_BABY_TEMP_FILE_NAME = "create_temp_file.jpg";

    static final String UPLOAD_BABY_PROFILE_IMAGE_ENDPOINT = "https://api.service.example/upload/baby";

    static final String UPLOAD_ACTIVITY_IMAGE_ENDPOINT = "https://api.service.example/upload/activity";

    static final String UPLOAD_DIARY_IMAGE_ENDPOINT = "https://api.service.example/upload/diary";

    static final String UPLOAD_THREAD_IMAGE_ENDPOINT = "https://api.service.example/upload/thread";

    public static BackendResult<Image> uploadBabyImage(File image) {
        return uploadImage(UPLOAD_BABY_PROFILE_IMAGE_ENDPOINT, image);
    }

    public static BackendResult<Image> uploadActivityImage(File image) {
        return uploadImage(UPLOAD_ACTIVITY_IMAGE_ENDPOINT, image);
    }

    public static BackendResult<Image> uploadDiaryImage(File image) {
        return uploadImage(UPLOAD_DIARY_IMAGE_ENDPOINT, image);
    }

    public static BackendResult<Image> uploadThreadImage(File image) {
        return uploadImage(UPLOAD_THREAD_IMAGE_ENDPOINT, image);
    }

    /**
     * image must not be null, because its path is read before the existence check. A missing file
     * gives FILE_NOT_FOUND, and any failure while reading or uploading the bytes gives
     * FILE_READ_ERROR.
     */
    public static BackendResult<Image> uploadImage(String endPoint, File image) {
        Log.d(TAG, "uploadDiaryImage(): imageFile=" + image.getAbsolutePath());
        if(image.exists() != true) {
            BackendResult<Image> result = new BackendResult();
            result.setBackendError(new BackendError("FILE_NOT_FOUND", "Image file not found"));
            return result;
        }

        Log.d(TAG, "file len : "  + image.length());
        byte[] buf;
        try {
             // The bytes come from decodeFile rather than from the raw file, so the logged
             // compressed size can differ from the file length above. A null return would fail on
             // buf.length and end up as FILE_READ_ERROR.
             buf = PhotoAlbumManager.decodeFile(image.getAbsolutePath());
             Log.d(TAG, "compress image Size = " + buf.length);
             return uploadImage(endPoint, buf);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            BackendResult<Image> result = new BackendResult();
            result.setBackendError(new BackendError("FILE_READ_ERROR", "Cannot read image file"));
            return result;
        }
    }

    public static BackendResult<Image> uploadImage(String endPoint, byte[] imageData) {
        BackendResult<Image> result = new BackendResult();

        // The bytes are sent under the field name "image" with the POST method.
        BackendApi.HttpResult httpResult = BackendApi.httpUpload(endPoint, "image", null, "POST", imageData);
        if(httpResult.isOK) {
            String resultJsonString = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(resultJsonString);
                String resultStr = resultJson.getString("result");

                if(resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if( "true".equals(resultStr) ) {
                    JSONObject data = resultJson.getJSONObject("data");
                    Gson gson = new Gson();
                    // Gson builds the Image from the data object; its _id is logged to confirm the
                    // upload.
                    Image image = gson.fromJson(data.toString(), Image.class);
                    Log.d(TAG, "OK: _id=" + image.get_id());
                    result.setOk(image);
                } else {
                    result.setBackendErrorWithJsonString(resultJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage) );
        }

        return result;
    }

    // 아기 프로필 이미지 다운로드
    public static BackendResult<File> downloadBabyProfileImage(String imageId, String imageSizeType) {
        // Blocking download into the baby profile directory. A null imageId returns WRONG_DATA
        // with no network call; an empty string is not rejected.
        BackendResult<File> result = new BackendResult();

        if(imageId != null) {
            File imageDir = new File(getBabyImageDownloadDirectoryPath());
            // mkdirs creates the missing parent folders; its return value is ignored, because an
            // existing directory is also fine.
            imageDir.mkdirs();
            // For imageId "abc" the target is <filesDir>/BabyProfileImage/abc.jpg, the same path
            // isExistBabyProfileImage checks.
            File imageFile = new File(imageDir, getImageFileName(imageId));

            Log.d(TAG, "downloadProfileImage(): imageId=" + imageId + ", imageSizeType=" + imageSizeType);
            BackendApi.HttpResult httpResult = BackendApi.httpDownload(getImageUrlWithImageId(imageId, imageSizeType), imageFile);
            if(httpResult.isOK) {
                // On success the result is the local File that httpDownload wrote to.
                result.setOk(imageFile);
            } else {
                Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
                result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage) );
            }
        } else {
            result.setBackendError(new BackendError("WRONG_DATA", "image id is null"));
        }

        return result;
    }


    // 일지, 활동 등 이미지 다운로드
    public static BackendResult<File> downloadImage(String imageId, String imageSizeType) {
        // Same flow as downloadBabyProfileImage, but it saves into the general image directory.
        BackendResult<File> result = new BackendResult();

        if (imageId != null) {
            File imageDir = new File(getImageDownloadDirectoryPath());
            imageDir.mkdirs();
            // For imageId "abc" the target is <filesDir>/baby_time/Temp/abc.jpg.
            File imageFile = new File(imageDir, getImageFileName(imageId));

            Log.d(TAG, "downloadActivityImage(): imageId=" + imageId + ", imageSizeType=" + imageSizeType);
            BackendApi.HttpResult httpResult = BackendApi.httpDownload(getImageUrlWithImageId(imageId, imageSizeType), imageFile);
            if (httpResult.isOK) {
                result.setOk(imageFile);
            } else {
                Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
                result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
            }
        } else {
            result.setBackendError(new BackendError("WRONG_DATA", "image id is null"));
        }

        return result;
    }

    /**
     * Returns null for a null id. Otherwise the id and size type become path segments, as in
     * ".../v1/image/abc/<size>", before BackendApi.mapUrl is applied.
     */
    public static String getImageUrlWithImageId(String imageId, String imageSizeType) {
        if(imageId == null) {
            return null;
        }

        return BackendApi.mapUrl("https://service.example/v1/image/" + imageId + "/" + imageSizeType);
    }

    public static String getBabyImageDownloadDirectoryPath() {
        // The path ends with a separator. Callers pass it to new File(dir, name), so that trailing
        // separator does no harm.
        return BackendApi.getContext().getFilesDir() + File.separator + "BabyProfileImage" + File.separator;
    }

    public static String getImageDownloadDirectoryPath() {
        return BackendApi.getContext().getFilesDir() + File.separator +
                "baby_time" + File.separator + "Temp" + File.separator;
    }

    public static boolean isExistDownloadedImage(String directoryPath, String imageId) {
        // This checks only that the file exists, not its size or whether a download finished.
        File file = new File(directoryPath, getImageFileName(imageId));
        return file.exists();
    }

    public static String getImageFileName(String imageId) {
        // The ".jpg" extension is always added, whatever format the server sends.
        return imageId + ".jpg";
    }

    public static boolean isExistBabyProfileImage(String imageId) {
        return isExistDownloadedImage(getBabyImageDownloadDirectoryPath(), imageId);
    }

    public static File getTempImageFileCreateBaby(Context context) {
        // The file sits in the root of the files dir, outside both download directories, so
        // downloads never overwrite it.
        return new File(context.getFilesDir(), CREATE_BABY_TEMP_FILE_NAME);
    }

    public static void removeTempImageFileCreateBaby(Context context) {
        File tempImageFile = getTempImageFileCreateBaby(context);
        // A missing file is not an error; the result of delete() is ignored.
        if (tempImageFile == null || !tempImageFile.exists()) {
            return;
        }
        tempImageFile.delete();
    }


}
