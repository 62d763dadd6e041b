/*
 * Shows the device's JPEG and PNG images from MediaStore in a grid with a folder popup. The user
 * can pick several images, or pick or photograph one and crop it with UCrop; the chosen paths are
 * returned under EXTRA_RESULT. onCreate reads the launch extras and builds the views, onResume
 * starts the image loader, and onLoadFinished fills the grid and, on the first load only, the
 * folder list. In multi mode, Done downscales every selected image into temp files. In single mode
 * a pick or camera shot is downscaled, cropped, and the crop output is returned from
 * onActivityResult through onResultSingleMode and doResult. The planned camera output path is kept
 * across recreation through the saved instance state.
 */
package evvolin.imagepicker;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import evvolin.imagepicker.adapter.GalleryAdapter;
import evvolin.imagepicker.adapter.ImageGridAdapter;
import evvolin.imagepicker.model.Gallery;
import evvolin.imagepicker.model.ImageFile;
import evvolin.imagepicker.utils.ImageIntentUtils;
import evvolin.imagepicker.utils.ImageUtils;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends AppCompatActivity {

    private static final String TAG = "ImagePicker";
    /**
     * Bundle key under which the camera output path is saved across recreation.
     */
    private static final String SAVE_STATES_TEMP_FILE = "temp_file";

    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_MAX_COUNT = "max_selectable_count";
    public static final String EXTRA_SELECT_MODE = "mode";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_selected";
    public static final String EXTRA_MAIN_PACKAGE = "caller_project_package";
    public static final String EXTRA_MAIN_APP_NAME = "caller_app_label";
    public static final String EXTRA_CIRCLE_CROP = "circle_crop";
    public static final String EXTRA_ONLY_SQURE = "only_squre";
    public static final String EXTRA_TEMP_URI_PATH = "temp_uri_path";

    /**
     * Loader ids that onCreateLoader dispatches on; the category loader filters by a "path" string
     * that must be present in its args.
     */
    private static final int LOADER_ALL = 0;
    private static final int LOADER_CATEGORY = 1;

    /**
     * Request codes that onActivityResult switches on for the camera and UCrop results.
     */
    private static final int REQUEST_CAMERA = 500;
    private static final int REQUEST_CROP = 501;

    /**
     * Selected paths. It is seeded from the caller's preselected list, replaced by the adapter's
     * list as the user taps in multi mode, and returned as-is by doResult.
     */
    private ArrayList<String> mResultList;
    /**
     * Folders built from the first completed load; each holds its own list of images and a cover
     * image.
     */
    private ArrayList<Gallery> mGalleries;

    private TextView mGalleryTitle;
    private ListPopupWindow mGalleryListWindow;
    private GalleryAdapter mGalleryAdapter;

    private ImageGridAdapter mImageGridAdapter;

    private ImageButton mbtCancel;
    private ImageButton mbtDone;

    private GridView mGridView;

    /**
     * File the camera is asked to write into. After a capture it is replaced by the re-encoded
     * copy.
     */
    private Uri mCameraTempUri;
    /**
     * Downscaled copy handed to the cropper. It is deleted before the next pick, when a crop
     * succeeds, and in onDestroy.
     */
    private File mTempImageResizeFile;

    private String mMainProjectPackage = "";
    private String mMainAppLabel = "";
    private int mMode = MODE_MULTI;
    private int mMaxCount = 0;
    private boolean mCircleCrop = false;
    private boolean mOnlySqure = false;
    private String mTempUriPath = "";

    /**
     * Set once the first load has filled mGalleries, so later reloads do not append the same
     * images to the folders again.
     */
    boolean hasFolderGened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters: the intent extras must be read before initGridView, which uses mMaxCount
        // and mMode, and mGalleryAdapter must exist before the popup is built on the first title
        // tap.
        initSavedBundle(savedInstanceState);
        initFromIntent(getIntent());
        initHeaderView();
        initGalleryView();
        initGridView();
    }

    @Override
    public void onResume() {

        super.onResume();

        // initLoader reuses an existing loader on later resumes; restartLoader is used elsewhere
        // when a fresh query is needed.
        getSupportLoaderManager().initLoader(LOADER_ALL, null, mLoaderCallback);
        refreshDoneButton();
    }

    /**
     * Restores the camera URI only if the saved file still exists. A missing key leaves the field
     * as it was.
     */
    private void initSavedBundle(final Bundle pSavedBundle) {

        if(pSavedBundle != null) {
            final String file = pSavedBundle.getString(SAVE_STATES_TEMP_FILE);
            if(file == null) {
                return;
            }
            if(new File(file).exists()) {
                mCameraTempUri = Uri.fromFile(new File(file));
            }
            else {
                mCameraTempUri = null;
            }
        }
    }

    private void initFromIntent(final Intent intent) {

        // The default maximum comes from resources when the caller sent no count.
        mMaxCount = intent.getIntExtra(EXTRA_MAX_COUNT, getResources().getInteger(R.integer.default_max_count));
        mMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        mCircleCrop = intent.getBooleanExtra(EXTRA_CIRCLE_CROP, false);
        mOnlySqure = intent.getBooleanExtra(EXTRA_ONLY_SQURE, false);

        // Stays null when the caller set no temp path, because ImagePicker omits an empty one; it
        // is then passed to getTempFile as null.
        mTempUriPath = intent.getStringExtra(EXTRA_TEMP_URI_PATH);

        mResultList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if(mResultList == null) {
            mResultList = new ArrayList<>();
        }

        mMainProjectPackage = intent.getStringExtra(EXTRA_MAIN_PACKAGE);
        if(mMainProjectPackage == null) {
            mMainProjectPackage = getApplicationContext().getPackageName();
        }

        mMainAppLabel = intent.getStringExtra(EXTRA_MAIN_APP_NAME);
        if(mMainAppLabel == null) {
            mMainAppLabel = ImagePicker.getAppLable(getApplicationContext());
        }

        mGalleries = new ArrayList<>();
    }

    private void initHeaderView() {

        mbtCancel = (ImageButton)findViewById(R.id.btClose);
        mbtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hands back the launch intent as the result data.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        mbtDone = (ImageButton)findViewById(R.id.btSave);
        mbtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In multi mode each selected image is downscaled into a new temp file. If
                // handleBitmap returns false, the original path is kept instead, so the count and
                // order match the selection. For example, with 3 selected and the second failing,
                // the result is [temp1, original2, temp3]. In single mode, Done returns
                // mResultList unchanged.
                if(mMode == MODE_MULTI) {
                    mResultList = mImageGridAdapter.getSelectedList();
                    ArrayList<String> croppedList = new ArrayList<>();

                    for(int i=0; i<mResultList.size(); i++) {
                        final Uri original = Uri.fromFile(new File(mResultList.get(i)));
                        final File file = ImageIntentUtils.getTempFile(mTempUriPath);
                        if(ImageUtils.handleBitmap(ImagePickerActivity.this, original, file)) {
                            croppedList.add(file.getAbsolutePath());
                        }
                        else {
                            croppedList.add(mResultList.get(i));
                        }
                    }

                    mResultList = croppedList;
                }

                doResult();
            }
        });

        mGalleryTitle = (TextView)findViewById(R.id.tvTitle);
        mGalleryTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup is built on the first tap, after the folder adapter already exists.
                if(mGalleryListWindow == null) {
                    initGalleryWindow();
                }

                if(mGalleryListWindow.isShowing()) {
                    mGalleryListWindow.dismiss();
                }
                else {
                    mGalleryListWindow.show();
                    // Scrolls the popup list to the folder currently chosen.
                    int index = mGalleryAdapter.getSelectIndex();
                    mGalleryListWindow.getListView().setSelection(index);
                }
            }
        });
    }

    private void initGalleryWindow() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        mGalleryListWindow = new ListPopupWindow(this);
        mGalleryListWindow.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        mGalleryListWindow.setAdapter(mGalleryAdapter);
        mGalleryListWindow.setContentWidth(ListPopupWindow.MATCH_PARENT);
        // Popup width is the screen width minus 10 pixels.
        mGalleryListWindow.setWidth(width - 10);
        mGalleryListWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        mGalleryListWindow.setAnchorView(mGalleryTitle);
        mGalleryListWindow.setModal(true);
        mGalleryListWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int index, long id) {

                // The adapter's selected index is updated at once, while closing the popup and
                // changing the grid run in a runnable posted 100 ms later.
                mGalleryAdapter.setSelectIndex(index);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGalleryListWindow.dismiss();
                        // Index 0 is the all-images entry and restarts the full query. Any other
                        // index shows that folder's cached image list without querying.
                        if(index == 0) {
                            getSupportLoaderManager().restartLoader(LOADER_ALL, null, mLoaderCallback);
                            mGalleryTitle.setText(R.string.view_all);
                        }
                        else {
                            final Gallery gallery = (Gallery)parent.getAdapter().getItem(index);
                            if(gallery != null) {
                                mImageGridAdapter.setData(gallery.images);
                                mGalleryTitle.setText(gallery.name);
                                // Reapplies the current selection so checked images stay checked
                                // after switching folders.
                                if(mResultList != null && mResultList.size() > 0) {
                                    mImageGridAdapter.setDefaultSelectedList(mResultList);
                                }
                            }
                        }
                        // Every folder switch scrolls the grid back to the top.
                        mGridView.smoothScrollToPosition(0);
                    }
                }, 100);
            }
        });

    }

    private void initGalleryView() {
        mGalleryAdapter = new GalleryAdapter(this);
    }

    private void initGridView() {

        mImageGridAdapter = new ImageGridAdapter(this, mMaxCount);
        // Selection markers are only shown in multi mode.
        mImageGridAdapter.setShowSelectedAction(mMode == MODE_MULTI);

        mGridView = (GridView)findViewById(R.id.grid);
        mGridView.setAdapter(mImageGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the camera tile. Any other position maps to an ImageFile through
                // the adapter.
                if(position == 0) {
                    showCameraAction();
                }
                else {
                    ImageFile image = (ImageFile)parent.getAdapter().getItem(position);
                    selectImageFromGrid(image, mMode);
                }
            }
        });
    }

    /**
     * Multi mode toggles the image in the adapter and re-reads its selection, which also decides
     * whether Done is enabled. Single mode goes straight to downscaling and cropping.
     */
    private void selectImageFromGrid(final ImageFile pImageFile, int mode) {

        if(pImageFile != null) {
            if(mode == MODE_MULTI) {

                mImageGridAdapter.select(pImageFile);
                mResultList = mImageGridAdapter.getSelectedList();

                refreshDoneButton();
            }
            else if(mode == MODE_SINGLE) {

                StringBuilder sb = new StringBuilder();
                sb.append("before Cropp Picked Original file Name : ");
                sb.append(pImageFile.path);
                sb.append(", (len=");
                sb.append(new File(pImageFile.path).length());
                sb.append(")");

                // Removes the resize file left by an earlier pick before making a new one.
                if(mTempImageResizeFile != null && mTempImageResizeFile.exists()) {
                    mTempImageResizeFile.delete();
                    mTempImageResizeFile = null;
                }

                final Uri original = Uri.fromFile(new File(pImageFile.path));
                mTempImageResizeFile = ImageIntentUtils.getTempFile(mTempUriPath);
                // The crop writes to a second temp file, separate from the resize file it reads.
                final Uri destination = Uri.fromFile(ImageIntentUtils.getTempFile(mTempUriPath));

                // If downscaling fails, the original file is cropped instead.
                if(ImageUtils.handleBitmap(ImagePickerActivity.this, original, mTempImageResizeFile)) {
                    ImageIntentUtils.startCrop(ImagePickerActivity.this, REQUEST_CROP, Uri.fromFile(mTempImageResizeFile), destination, mCircleCrop, mOnlySqure);
                }
                else {
                    ImageIntentUtils.startCrop(ImagePickerActivity.this, REQUEST_CROP, original, destination, mCircleCrop, mOnlySqure);
                }

            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only the path is stored; initSavedBundle checks that the file still exists before using
        // it.
        if(mCameraTempUri != null) {
            outState.putString(SAVE_STATES_TEMP_FILE, mCameraTempUri.getPath());
        }
    }

    @Override
    public void onDestroy() {

        if(mTempImageResizeFile != null && mTempImageResizeFile.exists()) {
            mTempImageResizeFile.delete();
            mTempImageResizeFile = null;
        }

        super.onDestroy();
    }

    /**
     * Done is enabled exactly when at least one path is selected.
     */
    private void refreshDoneButton() {

        if(mResultList != null && mResultList.size() > 0) {
            mbtDone.setEnabled(true);
        }
        else {
            mbtDone.setEnabled(false);
        }
    }

    /**
     * A null crop path shows an error and keeps the activity open. Otherwise the selection becomes
     * just this one path and the result is returned.
     */
    public void onResultSingleMode(String path) {
        if(path != null) {
            mResultList.clear();
            mResultList.add(path);
            doResult();
        }
        else {
            Toast.makeText(this, R.string.error_fail_to_processing_image, Toast.LENGTH_SHORT).show();
        }
    }

    public void onResultCamera(Uri path) {

        if(path != null) {
            // The scan broadcast asks MediaStore to index the new photo so the reloaded grid can
            // list it.
            Intent intentScanFile = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, path);
            sendBroadcast(intentScanFile);

            // In multi mode the photo is added to the selection and the full query is restarted,
            // so the new image appears already checked. In single mode it follows the same
            // downscale-then-crop path as a gallery pick.
            if(mMode == MODE_MULTI) {
                mResultList.add(path.getPath());
                getSupportLoaderManager().restartLoader(LOADER_ALL, null, mLoaderCallback);
            }
            else {

                if(mTempImageResizeFile != null && mTempImageResizeFile.exists()) {
                    mTempImageResizeFile.delete();
                    mTempImageResizeFile = null;
                }

                StringBuilder sb = new StringBuilder();
                sb.append("before Cropp Picked Original file Name : ");
                sb.append(path.getPath());
                sb.append(", (len=");
                sb.append(new File(path.getPath()).length());
                sb.append(")");

                final Uri destination = Uri.fromFile(ImageIntentUtils.getTempFile(mTempUriPath));
                mTempImageResizeFile = ImageIntentUtils.getTempFile(mTempUriPath);
                if(ImageUtils.handleBitmap(ImagePickerActivity.this, path, mTempImageResizeFile)) {
                    ImageIntentUtils.startCrop(ImagePickerActivity.this, REQUEST_CROP, Uri.fromFile(mTempImageResizeFile), destination, mCircleCrop, mOnlySqure);
                }
                else {
                    ImageIntentUtils.startCrop(ImagePickerActivity.this, REQUEST_CROP, path, destination, mCircleCrop, mOnlySqure);
                }
            }
        }
        else {
        // A null URI means no photo could be located.
        Toast.makeText(this, R.string.error_fail_to_get_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the current selection with RESULT_OK and closes the activity.
     */
    public void doResult() {

        Intent intent = new Intent();
        intent.putStringArrayListExtra(EXTRA_RESULT, mResultList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK, such as a cancelled camera or crop, is ignored, and the
        // temp-file fields keep their current values.
        if(resultCode != RESULT_OK) {
            return;
        }

        switch(requestCode) {

            case REQUEST_CAMERA:

                // The photo is looked up in this order: the planned output file, then the URI in
                // the returned data, then the last row of the MediaStore images table.
                Uri uri = mCameraTempUri;
                if(uri == null) {
                    uri = data.getData();
                }
                if(uri == null) {
                    final File lastFile = getLastSavedImageFile();
                    uri = (lastFile != null) ? Uri.fromFile(lastFile) : null;
                }

                if (uri != null) {
                    try {
                        // The photo is decoded at a sampled size and written at quality 100 into a
                        // new output file. The source is removed, and the camera URI then points
                        // at the copy; an IOException leaves the URI unchanged.
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(getApplicationContext(), uri);
                        Uri insertPath = Uri.fromFile(ImageIntentUtils.getTempOutputMediaFile(this, mMainAppLabel));
                        ImageUtils.BitmapSaveToFileCache(insertPath, bitmap, 100);
                        ImageUtils.removeFile(uri);
                        mCameraTempUri = insertPath;
                    } catch (IOException e) {
                    }
                } else {
                    onResultCamera(null);
                }

                onResultCamera(mCameraTempUri);

                break;

            case REQUEST_CROP:
                // A successful crop makes the downscaled input unnecessary.
                if (mTempImageResizeFile != null && mTempImageResizeFile.exists()) {
                    mTempImageResizeFile.delete();
                    mTempImageResizeFile = null;
                }
                final Uri resultUri = UCrop.getOutput(data);
                onResultSingleMode(resultUri.getPath());
                break;

            default:
                break;
        }
    }

    private void showCameraAction() {

        try {
            // A fresh output file is planned for each camera launch. A false return from
            // startCamera, or any exception, shows the same unavailable-camera toast.
            mCameraTempUri = Uri.fromFile(ImageIntentUtils.getTempOutputMediaFile(this, mMainAppLabel));

            if(!ImageIntentUtils.startCamera(this, mMainProjectPackage, REQUEST_CAMERA, mCameraTempUri)) {
            Toast.makeText(this, R.string.error_not_available_camera, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_not_available_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the data path from the last row of an unfiltered, unsorted images query. It returns
     * null when there are no rows or the query throws, and the cursor is always closed.
     */
    private File getLastSavedImageFile() {
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATA
        };

        String path = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                            null);
            if (cursor != null && cursor.moveToLast()) {
                path = cursor.getString(0);
            }
            return (path != null) ? new File(path) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Column positions are relied on: index 0 is the path, 1 the display name, 2 the date
        // added, 3 the MIME type and 4 the size, used in both the selections and the row reads.
        private final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media._ID
        };

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // The all-images query keeps rows with a size above 0 and a JPEG or PNG MIME type,
            // newest first. The category query instead matches any path containing the "path"
            // argument.
            if(id == LOADER_ALL) {
                return new CursorLoader(ImagePickerActivity.this,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        IMAGE_PROJECTION,
                                        IMAGE_PROJECTION[4] + ">0 AND (" + IMAGE_PROJECTION[3] + "=? OR " + IMAGE_PROJECTION[3] + "=?) ",
                                        new String[] { "image/jpeg", "image/png" },
                                        IMAGE_PROJECTION[2] + " DESC");
            }
            else if(id == LOADER_CATEGORY) {
                return new CursorLoader(ImagePickerActivity.this,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        IMAGE_PROJECTION,
                                        IMAGE_PROJECTION[4] + ">0 AND " + IMAGE_PROJECTION[0] + " like ?",
                                        new String[] { "%" + args.getString("path") + "%" },
                                        IMAGE_PROJECTION[2] + " DESC");
            }
            return null;
        }

        // Null or empty paths count as missing.
        private boolean fileExist(final String path) {

            if(!TextUtils.isEmpty(path)) {
                return new File(path).exists();
            }

            return false;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            if(data == null) {
                return;
            }

            // An empty cursor leaves the grid, folders and title unchanged.
            if(data.getCount() > 0) {
                /**
                * make data cursor to Image file list ArrayList
                */
                final List<ImageFile> result = new ArrayList<ImageFile>();

                data.moveToFirst();
                do {
                    String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                    String name = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                    long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));

                    // Rows whose file is gone or whose display name is empty are skipped entirely.
                    if(fileExist(path)) {

                        ImageFile image = null;
                        if(!TextUtils.isEmpty(name)) {
                            image = new ImageFile(path, name, dateTime);
                            result.add(image);
                        }

                        // On the first load only, each image is grouped under its parent
                        // directory's absolute path. Rows come newest first, so the first image
                        // seen in a directory becomes its cover.
                        if(!hasFolderGened && image != null) {

                            // get all folder data
                            File folderFile = new File(path).getParentFile();
                            if(folderFile != null && folderFile.exists()) {
                                String folderPath = folderFile.getAbsolutePath();
                                Gallery existingFolder = getFolderByPath(folderPath);
                                if(existingFolder == null) {
                                    Gallery folder = new Gallery(folderFile.getName(), folderFile.getAbsolutePath());
                                    folder.cover = image;
                                    List<ImageFile> imageList = new ArrayList<>();
                                    imageList.add(image);
                                    folder.images = imageList;
                                    mGalleries.add(folder);
                                }
                                else {
                                    existingFolder.images.add(image);
                                }
                            }
                        }

                    }

                } while(data.moveToNext());

                // The grid gets every surviving row, and any preselected paths are reapplied.
                mImageGridAdapter.setData(result);
                if(mResultList != null && mResultList.size() > 0) {
                    mImageGridAdapter.setDefaultSelectedList(mResultList);
                }

                //update folder list
                if(!hasFolderGened) {
                    mGalleryAdapter.setData(mGalleries);
                    hasFolderGened = true;
                }

                // The title follows the adapter's selected folder, falling back to the all-images
                // label when that item is null.
                final Gallery gallery = mGalleryAdapter.getItem(mGalleryAdapter.getSelectIndex());
                if(gallery == null) {
                    mGalleryTitle.setText(R.string.view_all);
                }
                else {
                    mGalleryTitle.setText(gallery.name);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

    };

    /**
     * Linear search by exact path; returns null when no folder matches or the list is null.
     */
    private Gallery getFolderByPath(final String path) {

        if(mGalleries != null) {
            for(Gallery folder : mGalleries) {
                if(TextUtils.equals(folder.path, path)) {
                    return folder;
                }
            }
        }
        return null;
    }

}
