/*
 * Base class for the pattern pages: it keeps the application context and database helper, and adds
 * an options menu with "save to gallery" and "share". Both actions ask for storage permissions
 * through TedPermission and run only in its granted callback. Subclasses supply saveChartAsFile,
 * which renders the chart to a path, and getSavedFileName. The gallery path writes into external
 * DCIM and registers the image with MediaStore. On Android 10 and later, the bytes are copied into
 * the media store's own item and the written file is deleted. The share path writes into a
 * "baby_time" folder and sends it through a FileProvider URI. The two interface contracts are left
 * to subclasses.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;

public abstract class EvvoLinPatternFragment extends Fragment implements EvvoLinPatternActivity.PatternDailyItemListener, ViewPagerFragmentLifeCycle {
    private static final String TAG = "PatternFragment";

    protected Activity mCallerActivity;
    protected Context mContext;
    protected ActivityRecordDatabaseHelper mDbHelper;

    protected boolean mIsVisibleOnScreen = false;   // Fragment 가 스크린에 표시되는지를 markup. ViewPagerFragmentLifeCycle 으로부터 호출됨.
    protected boolean mIsDoingSync = false;
    protected boolean mNeedReloadData = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Caller activity kept as passed to the deprecated onAttach(Activity) overload.
        mCallerActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The application context outlives this fragment's activity, so mContext stays valid after
        // the fragment detaches.
        mContext = getActivity().getApplicationContext();

        SettingsUtil.initializeInstance(mContext);

        mDbHelper = ActivityRecordDatabaseHelper.getInstance(mContext);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.time_pie_chart_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once per menu tap so the file name and DATE_ADDED use the same instant. For
        // example, 1,700,000,000,123 ms gives DATE_ADDED 1,700,000,000 seconds.
        final long timestamp = System.currentTimeMillis();
        final String fileName = getSavedFileName(timestamp);

        switch(item.getItemId()) {
            case R.id.actionSaveToGallery:
                // Runs only after both storage permissions are granted; it does all the saving
                // work.
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "SaveToGallery", "Weekly Chart");
                        File evvoLinDirOnExternalStorage = Environment.getExternalStorageDirectory();
                        final File path = new File(evvoLinDirOnExternalStorage.getAbsolutePath() + File.separator + "DCIM");

                        // If DCIM is missing and cannot be created, the callback returns with no
                        // toast.
                        if (!path.exists()) {
                            if(!path.mkdirs()) {
                                return;
                            }
                        }

                        final String filePath = path.getAbsolutePath() + File.separator + fileName;
                        boolean isSavedToFile = saveChartAsFile(filePath);

                        // saveChartAsFile returning false stops the save before any MediaStore
                        // record is created.
                        if(!isSavedToFile) {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        File file = new File(filePath);
                        long fileLength = file.length();

                        // The initial capacity matches the eight columns put below. On Android 10+
                        // one column is swapped for RELATIVE_PATH.
                        ContentValues values = new ContentValues(8);
                        values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
                        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
                        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp / 1000);
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
                        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Saved by EvvoLin Statistics");
                        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                        values.put(MediaStore.Images.ImageColumns.SIZE, fileLength);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // From Android 10 the media store refuses a file path; it keeps its own
                            // file in DCIM, and the saved chart is moved into it below.
                            values.remove(MediaStore.Images.ImageColumns.DATA);
                            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                        }

                        ContentResolver resolver = getActivity().getContentResolver();
                        // insert may return null; the check below treats that as a failed save.
                        Uri updatedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        // On Android 10+ the bytes are copied into the new item. If that fails,
                        // the empty row is deleted and the URI cleared, so control falls into the
                        // failure branch. Before Q, the row simply points at filePath through
                        // DATA.
                        if (updatedUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                && !moveFileToUri(resolver, file, updatedUri)) {
                            resolver.delete(updatedUri, null, null);
                            updatedUri = null;
                        }

                        if (updatedUri == null) {
                            Log.e(TAG, "Failed to insert image information to MediaStore DB!");
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "PermissionDenied", "SaveToGallery");
                    }
                };

                // The listener above fires only after this permission request resolves. For the
                // denied case, TedPermission shows the denied message with a settings button.
                TedPermission.with(getActivity())
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setGotoSettingButtonText(R.string.settings)
                        .check();

                return true;
            case R.id.actionShare:
                // Reuses the variable declared in the gallery case, since both cases share one
                // switch scope.
                permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "Share", "Weekly Chart");
                        // Shared images go to the "baby_time" folder, not DCIM, and are never
                        // added to MediaStore.
                        String path = makeEvvoLinDir();
                        String filePath = path + File.separator + fileName;
                        boolean isSavedToFile = saveChartAsFile(filePath);

                        if(!isSavedToFile) {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();

                        // Called only after the file was written successfully.
                        shareImage(filePath);
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Util.sendGAEvent(getActivity().getApplication(), TAG, "PermissionDenied", "share");
                    }
                };

                TedPermission.with(getActivity())
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setGotoSettingButtonText(R.string.settings)
                        .check();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses external storage when it is mounted, otherwise the system root directory, then appends
     * "baby_time". The mkdirs result is not checked, so the path is returned whether or not the
     * folder exists.
     */
    private String makeEvvoLinDir() {
        String state = Environment.getExternalStorageState();
        File evvoLinDir;

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            evvoLinDir = Environment.getExternalStorageDirectory();
        } else {
            evvoLinDir = Environment.getRootDirectory();
        }

        evvoLinDir = new File(evvoLinDir.getAbsolutePath() + File.separator + "baby_time");

        if (!evvoLinDir.exists()) {
            evvoLinDir.mkdirs();
        }

        return evvoLinDir.getAbsolutePath();
    }

    /**
     * Copies the file into the MediaStore item in 8 KB chunks, closes both streams, then deletes
     * the source. It returns the delete result, so a copy whose source file remains counts as a
     * failure. An IOException logs and returns false. The finally block closes whatever is still
     * open on that path.
     */
    private boolean moveFileToUri(ContentResolver resolver, File file, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = resolver.openOutputStream(uri);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return file.delete();
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void shareImage(String imagePath) {
        File file = new File(imagePath);

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("image/*");

        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws IllegalArgumentException.
        Uri apkURI = FileProvider.getUriForFile(
                getActivity(),
                "obvetra.application.evvolin.fileprovider",
                file);

        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_STREAM, apkURI);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_pattern_title));

        startActivity(Intent.createChooser(intent, getString(R.string.share_image)));
    }

    /**
     * Must write the chart to filePath and return true only on success. The gallery path labels
     * the result image/png.
     */
    protected abstract boolean saveChartAsFile(String filePath);
    /**
     * The returned name is used both as the file name on disk and as the MediaStore TITLE and
     * DISPLAY_NAME.
     */
    protected abstract String getSavedFileName(long currentTimestamp);
}
