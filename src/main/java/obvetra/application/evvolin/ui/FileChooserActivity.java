/*
 * Lets the user browse external storage and pick one file, whose absolute path is returned to the
 * caller. onCreate reads the sort type and extension filter from the launching intent into fields,
 * then calls fill. fill lists the current folder, sorts folders and files separately, adds the
 * parent and tip rows in front and installs a new adapter. Clicks on folder or parent rows and the
 * back key change currentFolder and call fill again. A file click sets RESULT_OK and finishes,
 * while the toolbar and a status bar scrim are sized by mStatusBarHeight so the window can draw
 * under the status bar.
 */
package obvetra.application.evvolin.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.adapter.FileArrayAdapter;
import obvetra.application.evvolin.data.FileInfo;

public class FileChooserActivity extends AppCompatActivity {

  private static final String TAG = "FileChooser";

  public static final String KEY_FILTER_FILES_EXTENSIONS = "EXTENSIONS";
  public static final String KEY_FILE_SELECTED           = "FILE_SELECTED";
  public static final String KEY_SORT_TYPE               = "SORT_TYPE";


  public static final String TYPE_FOLDER        = "Folder";
  public static final String TYPE_FILE          = "File";
  public static final String TYPE_PARENT_FOLDER = "ParentDirectory";
  public static final String TYPE_TIP_MSG       = "TipMsg";

  public static final int SORT_BY_LAST_MODIFIED = 1;
  public static final int SORT_BY_NAME          = 2;

  private File currentFolder;
  private FileArrayAdapter fileArrayListAdapter;

  private FileFilter fileFilter;

  private ArrayList<String> extensions;
  private ListView mListView;

  private int sortType;
  /**
   * Null means fill sorts both lists by FileInfo's natural ordering.
   */
  private Comparator comparatorForSorting;

  private int mStatusBarHeight; // set in onCreate()


  @Override
  public void onCreate(Bundle savedInstanceState) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Draw edge-to-edge
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    super.onCreate(savedInstanceState);

    // Status bar height for tool bar layout
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Must be set before setupToolbar, which adds it to the toolbar's height and top padding; 0
      // on older versions leaves the toolbar unchanged.
      mStatusBarHeight = Util.getStatusBarHeight(getResources());
    } else {
      mStatusBarHeight = 0;
    }

    setContentView(R.layout.file_chooser);

    setupToolbar();

    // ListView selector ripple
    TypedValue typedValue = new TypedValue();
    getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
    int selectableItemBackground = typedValue.resourceId;

    mListView = (ListView) findViewById(R.id.file_list);
    mListView.setOnItemClickListener(listClickListener);
    mListView.setSelector(selectableItemBackground);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {

      // A missing key yields -1 and no extras leaves 0; both, like SORT_BY_NAME, take the else
      // branch and leave the comparator null.
      sortType = extras.getInt(KEY_SORT_TYPE, -1);
      if (sortType == SORT_BY_LAST_MODIFIED) {

        comparatorForSorting = new Comparator() {
          @Override
          public int compare(Object o1, Object o2) {
            // Newest first: with times 2000 and 1000 this returns -1, so the 2000 entry sorts
            // ahead; comparing with < and > avoids casting a long difference to int.
            if (((FileInfo) o1).getLastModified() > (((FileInfo) o2).getLastModified())) {
              return -1;
            } else if (((FileInfo) o1).getLastModified() < (((FileInfo) o2).getLastModified())) {
              return +1;
            } else {
              return 0;
            }
          }
        };

      } else {
        comparatorForSorting = null;
      }

      if (extras.getStringArrayList(KEY_FILTER_FILES_EXTENSIONS) != null) {
        this.extensions = extras.getStringArrayList(KEY_FILTER_FILES_EXTENSIONS);
        // Keeps every directory, and keeps a file only if the text from its last dot onward, dot
        // included, is in the list: "a.tar.mp3" is tested as ".mp3", and a name without a dot is
        // rejected.
        fileFilter = new FileFilter() {
          @Override
          public boolean accept(File file) {
            return file.isDirectory() ||
                (file.getName().contains(".") &&
                    extensions.contains(file.getName().substring(file.getName().lastIndexOf("."))));
          }
        };
      }
    }
    // fill runs last because it needs mListView, fileFilter and comparatorForSorting already set.
    currentFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    fill(currentFolder);


  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      // The top is recognised by name: if the current folder's name equals the storage root's
      // name, or it has no parent, the activity ends with RESULT_CANCELED; otherwise it moves up
      // one level and relists.
      if (currentFolder.getName().equals(Environment.getExternalStorageDirectory().getName())
          || currentFolder.getParentFile() == null) {
        setResult(RESULT_CANCELED);
        this.finish();
      } else {
        currentFolder = currentFolder.getParentFile();
        fill(currentFolder);
      }

      return false;

    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

      FileInfo fileInfo = fileArrayListAdapter.getItem(position);

      // The tip row is built with the same flags and parent path as a parent row, so this early
      // return is what keeps a tap on it from navigating.
      if (TYPE_TIP_MSG.equals(fileInfo.getType())) {
        return;
      }

      if (fileInfo.isFolder() || fileInfo.isParent()) {
        currentFolder = new File(fileInfo.getPath());
        fill(currentFolder);

      } else {

        File input = new File(fileInfo.getPath());
        Intent returnIntent = new Intent();

        returnIntent.putExtra(KEY_FILE_SELECTED, input.getAbsolutePath());
        setResult(RESULT_OK, returnIntent);
        finish();

      }
    }
  };

  private void fill(File file) {
    File[] dirs;
    if (fileFilter != null) {
      // listFiles returns null when the path is not a readable directory; the loop then throws,
      // the catch logs it and the lists stay empty, leaving only the parent and tip rows.
      dirs = file.listFiles(fileFilter);
    } else {
      dirs = file.listFiles();
    }

    List<FileInfo> dir = new ArrayList<FileInfo>();
    List<FileInfo> fls = new ArrayList<FileInfo>();
    try {
      for (File ff : dirs) {
        if (ff.isDirectory() && (!ff.isHidden())) {
          dir.add(new FileInfo(ff.getName(), TYPE_FOLDER, getString(R.string.folder), ff.getAbsolutePath(),
              true, false, ff.lastModified()));
        } else if (!ff.isHidden()) {
          String stringtoview = EvvoLinUtils.getTimeStringFromMillis(getApplicationContext(), ff.lastModified(), false) + ", "+ ff.length() + " bytes";
          fls.add(new FileInfo(ff.getName(), TYPE_FILE, stringtoview, ff.getAbsolutePath(),
              false, false, ff.lastModified()));
        }
      }
    } catch (Exception e) {
      // Entries added before an exception are kept, so a failure midway shows a partial list.
      Log.e(TAG, Log.getStackTraceString(e));
    }

    // Sort
    if (comparatorForSorting != null) {
      Collections.sort(dir, this.comparatorForSorting);
      Collections.sort(fls, this.comparatorForSorting);
    } else {
      Collections.sort(dir);
      Collections.sort(fls);
    }

    // Folders always come before files because the two lists are sorted apart and then joined.
    dir.addAll(fls);
    if (!file.getName().equalsIgnoreCase(Environment.getExternalStorageDirectory().getName())
        && file.getParentFile() != null) {
      String stringtoview = getString(R.string.current_folder) + ": " + file.getParent() + File.separator
          + file.getName();
      dir.add(0,
          new FileInfo(".. " + this.getString(R.string.go_to_parent_folder), TYPE_PARENT_FOLDER, stringtoview,
              file.getParent(), false, true, 0));
    }

    // Inserted at index 0 after the parent row, so the tip becomes the first row and the parent
    // row moves to second.
    if (sortType == SORT_BY_LAST_MODIFIED) {
      dir.add(0, new FileInfo(this.getString(R.string.help), TYPE_TIP_MSG, getString(R.string.sorted_by_last_modified),
          file.getParent(), false, true, 0));
    }

    // Each call replaces the adapter; the click listener reads from this field, so positions
    // always refer to the list just built.
    fileArrayListAdapter = new FileArrayAdapter(FileChooserActivity.this, R.layout.file_row, dir);

    mListView.setAdapter(fileArrayListAdapter);
  }

  private void setupToolbar() {

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

    toolbar.setTitle(getString(R.string.file_selection));
    toolbar.setTitleTextColor(getResources().getColor(R.color.md_white_1000));

    // Back
    toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
    // Closing here finishes without setResult, so the caller gets the default RESULT_CANCELED.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    toolbar.setBackgroundColor(Util.getColorWithAlpha(1.0f, getResources().getColor(R.color.primary)));

    // The toolbar grows by the status bar height and its content moves down by the same amount: a
    // 56 px toolbar with a 24 px status bar becomes 80 px tall with 24 px more top padding.
    adjustStatusBarHeightToViewHeight(toolbar);
    adjustStatusBarHeightToViewPaddingTop(toolbar);

    // Status bar
    View statusBar = findViewById(R.id.status_scrim);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      statusBar.getLayoutParams().height = mStatusBarHeight;
      statusBar.setVisibility(View.VISIBLE);
      statusBar.setAlpha(1.0f);
    } else {
      statusBar.setVisibility(View.GONE);
    }


  }

  void adjustStatusBarHeightToViewHeight(View view) {
    int h = view.getLayoutParams().height;
    h += mStatusBarHeight;
    view.getLayoutParams().height = h;
  }

  void adjustStatusBarHeightToViewPaddingTop(View view) {
    view.setPadding(view.getPaddingLeft(),
        view.getPaddingTop() + mStatusBarHeight,
        view.getPaddingRight(),
        view.getPaddingBottom());
  }

}
