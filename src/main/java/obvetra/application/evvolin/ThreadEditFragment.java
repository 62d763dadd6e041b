/*
 * Edits an existing thread post or writes a new one. It fills the title, content, tag and image
 * fields from a ThreadItem stored in the arguments, or starts blank with the tag provider's
 * current tag. It trims the title and content to resource limits as the user types. On the post
 * menu item it validates the input and passes the image list, the item id and the collected params
 * to ActivityRecordSyncManager. Picked images arrive through the PhotoAlbumManager listener into
 * mImageParamsList, which setImageViewByList mirrors onto three fixed slots. onCreateView must run
 * first, since it binds the views, provider and photo manager that every helper uses.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.dialog.TagSelectDialog;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;
import obvetra.application.evvolin.ui.thread.ThreadImageView;

public class ThreadEditFragment extends ThreadFragment
{
    private final String TAG = "ThreadEdit";
    /**
     * Debounce window for the post action in milliseconds; a tap sooner than this after the last
     * accepted tap is ignored.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000;
    /**
     * elapsedRealtime of the last post tap that passed the debounce; a rejected tap does not
     * update it.
     */
    private long mLastClickTime = 0;

    /**
     * Slot views in layout order: slot i shows mImageParamsList entry i, and the slot after the
     * last entry is left visible as the empty add slot.
     */
    private ArrayList<ThreadImageView> mListImageViews;
    /**
     * True when the tags were chosen in the dialog or loaded from an edited item; false means
     * selectedTagIds holds only the provider's default tag, so updateTagUI shows the hint instead
     * of names.
     */
    private boolean mIsSelectTagDialog = false;
    /**
     * Set only when an upload callback reports success with data; doOnBackPressed then skips the
     * exit confirmation.
     */
    private boolean mIsUploadCompleted = false;

    private Context mCtx;
    private InputMethodManager imm;
    private View mRootView;
    private TextView btCamera;
    private Toolbar toolbar;
    private EditText etTitle;
    private EditText etContent;
    private TextView tvTags;
    private CheckBox cbUseMannerPhoto;

    private int maxContentLength;
    private int maxTitleLength;
    /**
     * A count of images, not a byte size.
     */
    private int maxImageSize;

    /**
     * Tag ids sent with the post; after initData or a dialog choice it holds at least the
     * provider's current tag.
     */
    private List<String> selectedTagIds;
    private ThreadTagProvider tagProvider;
    private PhotoAlbumManager photoManager;

    /**
     * Non-null means an existing thread is being edited, and its id goes to the upload; null means
     * a new post.
     */
    private ThreadItem mEditData;
    /**
     * Images in display order, mixing server images by id and locally picked files; addImage keeps
     * it at most maxImageSize long and free of entries equal by ImageInfo.equals.
     */
    private List<ImageInfo> mImageParamsList;

    static ThreadEditFragment newInstance(ThreadItem editData) {
        ThreadEditFragment f = new ThreadEditFragment();
        Bundle args = new Bundle();
        // Stored under the "ThreadItem" key that onCreateView reads back; a null item leads
        // initData down the new-post path.
        args.putSerializable("ThreadItem", editData);
        f.setArguments(args);
        return f;
    }

    public void setPhotoAlbumManager(PhotoAlbumManager manager) {
        this.photoManager = manager;
    }

    public void setEditData(ThreadItem data) {
        mEditData = data;
    }

    /**
     * Lower-case substrings that block posting; hasFilterKeywords lower-cases the content before
     * matching.
     */
    private final String[] filterKeywords = {"http://", "https://", "story.kakao", "open.kakao", "blog.naver.com", ".me/", ".ly/", "간단한부업", "부업입니다", "부업시작했", "홍보만하시면", "홍보하시면끝"};

    private void setPhotoFinishListener() {
        photoManager.setListener(new PhotoAlbumManager.OnGetImageListener() {
            @Override
            public void onOneGetImage(String imagePath) {
                // Each picked path becomes a local ImageInfo, which addImage drops if the list is
                // full or already holds an equal entry.
                addImage(new ImageInfo.LocalImageInfo(imagePath));
            }

            @Override
            public void onGetImages(ArrayList<String> imagePathList) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mCtx = getActivity().getApplicationContext();
        imm = (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);

        maxTitleLength = getResources().getInteger(R.integer.max_thread_title_length);
        maxContentLength = getResources().getInteger(R.integer.max_thread_content_length);
        maxImageSize = getResources().getInteger(R.integer.max_count_of_image_for_thread);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the thread edit menu items on the toolbar.
        menu.clear();
        inflater.inflate(R.menu.thread_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rebuilds the same menu on each prepare, so the post item is present every time the menu
        // is drawn.
        menu.clear();
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.thread_edit_menu, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.ID_POST:
                // checkEditable hides the keyboard, debounces and validates; params are then built
                // from the current fields at this moment.
                if (checkEditable())
                    runSync(makeUploadThreadparams());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        mCtx = getActivity().getApplicationContext();
        imm = (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);

        maxTitleLength = getResources().getInteger(R.integer.max_thread_title_length);
        maxContentLength = getResources().getInteger(R.integer.max_thread_content_length);
        maxImageSize = getResources().getInteger(R.integer.max_count_of_image_for_thread);


        // These setters must run before initData and the listeners below, which read the tag
        // provider, edit data and photo manager; the host activity is cast to ThreadEditActivity.
        setThreadTagProvider(ThreadTagProvider.getInstance());
        setEditData((ThreadItem)getArguments().getSerializable("ThreadItem"));
        setPhotoAlbumManager(((ThreadEditActivity)getActivity()).getPhotoManager());
        setPhotoFinishListener();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.thread_edit_fragment, container, false);
        toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Makes this fragment's toolbar the action bar, so the options menu appears on it.
        activity.setSupportActionBar(toolbar);

        tvTags = (TextView)mRootView.findViewById(R.id.tags);
        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagSelectDialog();
            }
        });

        etTitle = (EditText)mRootView.findViewById(R.id.title);
        etTitle.addTextChangedListener(new TextWatcher() {
            String strCur;
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // With a limit of 30, pasting so the title becomes 35 characters deletes
                // characters 30 to 34, moves the cursor to the end and shows a toast naming 30;
                // setText fires this watcher again, but the length now equals the limit, so it
                // stops.
                if (editable.length() > maxTitleLength) {
                    editable.delete(maxTitleLength, editable.length());
                    etTitle.setText(editable);
                    etTitle.setSelection(editable.length());
                    showMaxLengthToast(maxTitleLength);
                }
            }
        });

        etContent = (EditText)mRootView.findViewById(R.id.content);
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Same trimming as the title, against maxContentLength.
                if (editable.length() > maxContentLength) {
                    editable.delete(maxContentLength, editable.length());
                    etContent.setText(editable);
                    etContent.setSelection(editable.length());
                    showMaxLengthToast(maxContentLength);
                }
            }
        });

        cbUseMannerPhoto = (CheckBox)mRootView.findViewById(R.id.cbUseMannerPhoto);

        // Fixed at three views; setImageViewByList indexes this list by image count, so it relies
        // on maxImageSize being at most three.
        mListImageViews = new ArrayList<ThreadImageView>();
        mListImageViews.add((ThreadImageView)mRootView.findViewById(R.id.imageView1));
        mListImageViews.add((ThreadImageView)mRootView.findViewById(R.id.imageView2));
        mListImageViews.add((ThreadImageView)mRootView.findViewById(R.id.imageView3));

        for (ThreadImageView imageView : mListImageViews) {
            // A slot handles both deleting its image and, when empty, opening the photo picker.
            imageView.setOnDeleteClickListener(onImageDelete);
            imageView.setOnClickListener(onCameraHandleListener);
        }
        mImageParamsList = new ArrayList<>();

        // Runs after the views and mImageParamsList exist, since it fills both.
        initData();

        return mRootView;
    }


    private void initData() {
        selectedTagIds = new ArrayList<>();

        if (mEditData != null) {
            // 편집
            mIsSelectTagDialog = true;

            // Editing copies the item's tags and marks them as chosen, so the label lists names
            // rather than the hint.
            selectedTagIds.addAll(Arrays.asList(mEditData.getTags()));

            etTitle.setText(mEditData.getTitle());
            etTitle.setSelection(etTitle.length());

            etContent.setText(mEditData.getContent());
            etContent.setSelection(etContent.length());

            Image images[] = mEditData.getImages();
            // A null image array counts as zero; an item with 5 images and a limit of 3 keeps only
            // the first 3 server ids.
            int maxCount = (images != null ? images.length : 0);
            if (maxCount > maxImageSize) {
                maxCount = maxImageSize;
            }
            if (maxCount > 0) {
                for (int i = 0; i< maxCount; i++) {
                    mImageParamsList.add(new ImageInfo.ServerImageInfo(images[i].get_id()));
                }
            }
            setImageViewByList();

            // Checked only when at least one image was loaded and the item had the manner photo
            // flag set.
            cbUseMannerPhoto.setChecked(mImageParamsList.size() > 0 && mEditData.getManner_photo());
        } else {
            // 신규 작성
            selectedTagIds.add(tagProvider.getCurrentTag().get_id());
            setImageViewInit();

            // Disabled until setImageViewByList sees at least one image.
            cbUseMannerPhoto.setEnabled(false);
            cbUseMannerPhoto.setChecked(false);
        }

        updateTagUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume; the back arrow marks the host activity as canceled before handing
        // over to the activity's own back press.
        toolbar.setTitle(getString(R.string.thread_edit_title));

        AppCompatActivity aca = (AppCompatActivity) getActivity();
        aca.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ThreadEditActivity)getActivity()).setCanceled(true);
                getActivity().onBackPressed();
            }
        });
    }

    public void showExitDialog() {
        // Confirms leaving: Cancel only closes the dialog, while OK marks the host activity as
        // canceled and calls its doBackPressed.
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);

        TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialog_title);
        TextView dialogMsg = (TextView)dialog.findViewById(R.id.dialog_msg);

        dialogTitle.setText(getString(R.string.thread_edit_cancel));
        dialogMsg.setVisibility(View.GONE);

        Button btCancel = (Button)dialog.findViewById(R.id.btCancel_button);
        Button btOk = (Button)dialog.findViewById(R.id.btOk_button);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btOk.setText(getString(R.string.ok));
        btOk.setTextColor(getResources().getColor(R.color.primaryBlue));
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((ThreadEditActivity)getActivity()).setCanceled(true);
                ((ThreadEditActivity)getActivity()).doBackPressed();
            }
        });

        dialog.show();
    }

    private void updateTagUI() {
        // With no explicit choice, shows the title text followed by a grey font span naming the
        // current tag; the color int is written as decimal text into the font tag before
        // Html.fromHtml parses it.
        if (selectedTagIds == null || selectedTagIds.size() <= 0 || !mIsSelectTagDialog) {
            int color = getResources().getColor(R.color.textGrey);
            String html = getString(R.string.thread_select_tag_title)
                + "<font color=" + color + ">"
                + getString(R.string.thread_select_tag_title_desc, tagProvider.getCurrentTag().getName())
                + "</font>";

            tvTags.setText(Html.fromHtml(html));
            return;
        }

        // Joins the names of known tags with ", "; ids the provider cannot resolve are skipped, so
        // ids a, b, c with b unknown give "A, C".
        StringBuffer buffer = new StringBuffer();
        for (String tag : selectedTagIds) {
            Tag t = tagProvider.getTag(tag);
            if (t != null) {
                if (buffer.length() > 0) buffer.append(", ");
                buffer.append(t.getName());
            }
        }
        tvTags.setText(buffer.toString());
    }


    //
    // 씽크하기
    //

    private void runSync(UploadThreadParams params) {
        // Reset before each attempt; only a success with non-null data sets it, and a failed
        // result leaves the user on the screen with no message from here.
        mIsUploadCompleted = false;

        // Passes the edited item's id for an update and null for a new post; the image list goes
        // separately from the text params.
        ActivityRecordSyncManager.getInstance().runUploadThread(getActivity(), mImageParamsList, (mEditData != null ? mEditData.get_id() : null), params, new ActivityRecordSyncManager.OnSyncWithDataFinishListener() {
            @Override
            public void done(ActivityRecordSyncManager.SyncResult result, Object data) {
                if (result.isOK() && data != null) {
                    mIsUploadCompleted = true;

                    if (mEditData != null) {
                        // 수정
                        Util.showToast(getActivity(), getString(R.string.thread_edit_completed), 0);
                        ((ThreadEditActivity)getActivity()).setEditData((ThreadItem)data);
                    } else {
                        // 신규 업로드
                        Util.showToast(getActivity(), getString(R.string.thread_upload_completed), 0);
                    }
                    // Because mIsUploadCompleted is already true, doOnBackPressed lets this close
                    // without asking.
                    getActivity().onBackPressed();
                }
            }
        });
    }

    //
    // 편집하기
    //

    private boolean checkEditable() {
        // The keyboard is hidden even when the tap is then rejected by the debounce.
        View focusView = getActivity().getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        // 빠르게 클릭시 2번 처리 문제 방어용
        if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) return false;

        mLastClickTime = SystemClock.elapsedRealtime();

        // Checks the label text, not selectedTagIds.
        if (TextUtils.isEmpty(tvTags.getText())) {                              // 태그
            Util.showToast(getActivity(), getString(R.string.thread_edit_fail_missing_tag));
            return false;
        }

        // Title and content need non-whitespace text; the keyword check sees the trimmed content,
        // while makeUploadThreadparams sends the untrimmed fields.
        if (TextUtils.isEmpty(etTitle.getText().toString().trim())) {          // 제목
            Util.showToast(getActivity(), getString(R.string.thread_edit_fail_missing_title));
            return false;
        }

        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {                                       // 내용
            Util.showToast(getActivity(), getString(R.string.thread_edit_fail_missing_content));
            return false;
        }

        if (hasFilterKeywords(content)) {
            Util.showToast(getActivity(), getString(R.string.error_because_of_filter_words));
            return false;
        }

        return true;
    }

    private boolean hasFilterKeywords(String content) {
        // Null or empty content returns false.
        if (TextUtils.isEmpty(content)) return false;

        String str = content.toLowerCase();
        for (String keyword : filterKeywords) {
            if (str.contains(keyword)) return true;
        }
        return false;
    }


    private void showMaxLengthToast(int length) {
        // Shown near the top, offset by 60dp converted to pixels, naming the limit that was hit.
        Util.showToastOnTop(getActivity(), mCtx.getString(R.string.thread_write_max, length), (int)Util.dpToPx(mCtx, 60), 0);
    }

    //
    // 뒤로가기 확인
    //

    private boolean checkBackable() {
        View focusView = getActivity().getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        // Returns true, meaning leave without asking, only when title and content are both empty;
        // whitespace counts as unsaved text, and tags and images are not considered.
        if (!TextUtils.isEmpty(etTitle.getText())) return false;
        if (!TextUtils.isEmpty(etContent.getText())) return false;

        return true;
    }


    //
    // 옵션 설정
    //

    private UploadThreadParams makeUploadThreadparams() {
        // Holds only text, tags and the manner photo flag; the images and the item id go to
        // runSync separately, and the live selectedTagIds list is passed.
        UploadThreadParams params = new UploadThreadParams();
        params.setTitle(etTitle.getText().toString());
        params.setContent(etContent.getText().toString());
        params.setTags(selectedTagIds);
        params.setManner_photo(cbUseMannerPhoto.isChecked());
        return params;
    }

    //
    // tag select
    //

    private void showTagSelectDialog() {
        // Hides the keyboard and opens the dialog with the current selection.
        View focusView = getActivity().getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        TagSelectDialog.Builder builder = new TagSelectDialog.Builder(getActivity());
        builder.setTagProvider(tagProvider);
        builder.setSelectedTagList(selectedTagIds);
        builder.setListener(new TagSelectDialog.OnTagSelectChangedListener() {
            @Override
            public void onDoneClickListener(TagSelectDialog dialog, List<Tag> selectedTags) {
                // An empty selection resets to the provider's current tag and clears
                // mIsSelectTagDialog, so the label returns to the hint.
                if (selectedTags.size() <= 0) {
                    // 기본 카테고리로 설정
                    selectedTagIds.clear();
                    selectedTagIds.add(tagProvider.getCurrentTag().get_id());
                    mIsSelectTagDialog = false;
                } else {
                    // Otherwise the chosen ids replace the list in the order the dialog returned
                    // them.
                    mIsSelectTagDialog = true;
                    selectedTagIds.clear();
                    for (Tag t : selectedTags) {
                        selectedTagIds.add(t.get_id());
                    }
                }
                updateTagUI();
                dialog.dismiss();
            }

            @Override
            public void onCancelClickListener(TagSelectDialog dialog, View v) {
                dialog.dismiss();
            }
        }).show();
    }

    //
    // set tag provider
    //

    public void setThreadTagProvider(ThreadTagProvider provider) {
        this.tagProvider = provider;
    }

    //
    // image
    //

    private void addImage(ImageInfo info) {
        // Extra images beyond maxImageSize and entries equal to an existing one are ignored;
        // anything else is appended and the slots are redrawn.
        if (mImageParamsList.size() >= maxImageSize) {
            return;
        }
        if (mImageParamsList.contains(info)) return;

        mImageParamsList.add(info);
        setImageViewByList();
    }

    private void removeImage(ImageInfo info) {
        if (mImageParamsList.size() <= 0) return;
        if (mImageParamsList.contains(info)) mImageParamsList.remove(info);
        // A locally picked image's file is also deleted through Util.deleteFile before the slots
        // are redrawn.
        if (info.isLocalImage()) {
            Util.deleteFile(info.getLocalImagePath());
        }
        setImageViewByList();
    }

    private ThreadImageView.OnDeleteListener onImageDelete = new ThreadImageView.OnDeleteListener() {
        @Override
        public void onDelete(ThreadImageView view, ImageInfo info) {
            removeImage(info);
        }
    };

    private View.OnClickListener onCameraHandleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThreadImageView imageView = (ThreadImageView)v;
            // Only a visible empty slot opens the picker; filled or hidden slots ignore taps.
            if (imageView.getImageInfo() != null || imageView.getVisibility() != View.VISIBLE) {
                return;
            }

            // When the list is full, a toast names the limit instead of opening the picker.
            if (mImageParamsList.size() >= maxImageSize) {
                Util.showToast(getActivity(), getString(R.string.thread_image_max, maxImageSize), 0);
                return;
            }
            PhotoAlbumManager.startPhotoAlbumActivity(getActivity(), 1, false, true);
        }
    };

    private void setImageViewInit() {
        // Clears every slot and shows only the first as the empty add slot.
        for(ThreadImageView view : mListImageViews) {
            view.init(null);
            view.setVisibility(View.GONE);
        }
        mListImageViews.get(0).setVisibility(View.VISIBLE);
    }

    private void setImageViewByList() {
        // Clears every slot, fills slot i with entry i, then shows the next empty slot while under
        // the limit: with 2 images and a limit of 3, slots 0 and 1 show images and slot 2 is the
        // add slot; with 3 images no empty slot shows.
        for(ThreadImageView view : mListImageViews) {
            view.init(null);
            view.setVisibility(View.GONE);
        }
        for (int i = 0; i < mImageParamsList.size(); i++) {
            ThreadImageView view = mListImageViews.get(i);
            view.init(mImageParamsList.get(i));
            view.setVisibility(View.VISIBLE);
        }
        if (mImageParamsList.size() < maxImageSize) {
            mListImageViews.get(mImageParamsList.size()).setVisibility(View.VISIBLE);
        }

        // 매너사진 설정
        cbUseMannerPhoto.setEnabled(mImageParamsList.size() > 0);
    }

    //
    // listener
    //


    @Override
    public boolean doOnBackPressed() {
        // The base call sets mIsClosing; returning true consumes the back press and shows the exit
        // dialog when no upload has completed and text remains, while false lets the back press
        // proceed.
        super.doOnBackPressed();
        if (!mIsUploadCompleted && !checkBackable()) {
            showExitDialog();
            return true; // 클릭 이벤트는 종료.
        } else {
            return false;
        }
    }

    @Override
    public void onBackEvent() {
    }

}
