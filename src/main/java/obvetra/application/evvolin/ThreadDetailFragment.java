/*
 * Shows one discussion thread: its title, author, tags, time, text, like and comment counts,
 * attached images and a first page of comments, with a box for writing a new comment. onCreateView
 * reads the thread oid from the arguments and wires up the views, and onResume starts runSync.
 * Sync, like, comment upload and comment removal requests all report to the shared
 * onSynFinishListener. It replaces the adapter's comments with the returned ThreadItemResult,
 * calls refreshUI and pushes the updated item back to the list contract. mActionType records which
 * request is pending so the shared callback knows which toast to show. mIsDoingSync stops onResume
 * and onBackEvent from starting a second sync while one is running.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.Arrays;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItemResult;
import obvetra.application.evvolin.data.thread.ThreadCommentAdapter;
import obvetra.application.evvolin.data.thread.ThreadListViewContract;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.dialog.thread.CommentEditDialog;
import obvetra.application.evvolin.dialog.thread.CommentReplyDialog;
import obvetra.application.evvolin.ui.thread.CommentContextMenu;
import obvetra.application.evvolin.ui.thread.CommentContextMenuManager;
import obvetra.application.evvolin.ui.thread.CommentWriteManager;

public class ThreadDetailFragment extends ThreadFragment {
    private final String TAG = "ThreadDetail";

    /**
     * Debounce window in milliseconds for showCommentListFragment: taps closer together than this
     * to the last accepted tap are dropped.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000;
    /**
     * SystemClock.elapsedRealtime() value of the last accepted tap. Starting at 0 lets the first
     * tap through, since time since boot is normally far above 1000 ms.
     */
    private long mLastClickTime = 0;

    /**
     * Application context, used for system services, dp conversion and inflating the empty-comment
     * placeholder.
     */
    private Context mCtx;
    private InputMethodManager imm;

    private ThreadListViewContract listContract;

    private View mRootView;
    private Toolbar toolbar;

    private String mThread_oid;
    private ThreadTagProvider tagProvider;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set only by runSync and cleared at the end of onSynFinishListener.done, whatever the result.
     */
    private boolean mIsDoingSync = false;

    private NestedScrollView mScrollView;
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

    private TextView tvTitle;
    private TextView tvNickName;
    private TextView tvTag;
    private TextView tvTime;
    private TextView tvContent;
    private TextView tvLikeCnt;
    private TextView tvCommentCnt;
    private ViewGroup imageLayout;
    private CommentWriteManager writeManager;
    private RecyclerView mRecyclerView;
    private ThreadCommentAdapter mThreadAdapter;
    private ViewGroup commentListView;
    private ThreadItem mThreadDetailData;

    private View viewMoreLayout;
    private TextView tvViewMoreCommentCnt;
    private View viewRemainComment;
    private TextView tvRemainCommentCnt;

    /**
     * Codes for the request in flight. Each run method sets mActionType before calling the sync
     * manager, and the shared listener and refreshUI read it to choose a toast and whether to
     * clear the comment box.
     */
    private final int ACTION_DEFAULT = 0;
    private final int ACTION_LIKE = 1;
    private final int ACTION_UNLIKE = 2;
    private final int ACTION_REMOVE_THREAD = 3;
    private final int ACTION_UPLOAD_COMMENT = 4;
    private final int ACTION_REMOVE_COMMENT = 5;
    private final int ACTION_EDIT_COMMENT = 6;
    private int mActionType = ACTION_DEFAULT;

    /**
     * Only the oid goes into the arguments bundle, which Android restores with the fragment.
     * onCreateView reads it back and gets the tag provider and list contract itself.
     */
    static ThreadDetailFragment newInstance(ThreadTagProvider provider, ThreadListViewContract contract, String oid){
        ThreadDetailFragment detailFragment = new ThreadDetailFragment();
        Bundle args = new Bundle();

        args.putString("extra_thread_oid", oid);
        detailFragment.setArguments(args);

        return detailFragment;
    }

    public void setThreadId(String oid){
        mThread_oid = oid;
    }

    public void setThreadTagProvider(ThreadTagProvider provider){
        tagProvider = provider;
    }

    public void setThreadListContract(ThreadListViewContract contract){
        listContract = contract;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Cleared first because refreshUI invalidates the menu after every sync, and inflating
        // again without clearing would add the items a second time.
        menu.clear();

        // Before the first sync returns there is no thread data, so no menu is shown. The thread's
        // owner or an admin gets the permission menu, and everyone else gets the plain one.
        if(mThreadDetailData == null){
            //메뉴없음
        }else if(User.isMyId(mThreadDetailData.getUser_oid()) || Util.isAdmin()){
            getActivity().getMenuInflater().inflate(R.menu.thread_detail_menu_with_permission, menu);
        }else{
            getActivity().getMenuInflater().inflate(R.menu.thread_detail_menu, menu);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit and report cases dereference mThreadDetailData. That is safe to rely on only
        // because onPrepareOptionsMenu adds no items while it is null.
        switch (item.getItemId()) {
            case R.id.ID_REMOVE:
                showRemoveDialog(ACTION_REMOVE_THREAD, null);
                return true;

            case R.id.ID_EDIT:
                listContract.startEditView(mThreadDetailData);
                return true;

            case R.id.ID_REPORT_THREAD:
                Util.showReportDialog(getActivity(), mThreadDetailData.get_id(), "thread");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        // The application context outlives the activity, so the keyboard manager and later
        // inflation do not hold the activity itself.
        mCtx = getActivity().getApplicationContext();

        setThreadId(getArguments().getString("extra_thread_oid"));
        setThreadTagProvider(ThreadTagProvider.getInstance());
        // The host activity must implement ThreadListViewContract, or this cast throws
        // ClassCastException.
        setThreadListContract((ThreadListViewContract) getActivity());

        imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Inflated with a null root, so the layout is not attached here; the fragment framework
        // adds the returned view.
        mRootView = inflater.inflate(R.layout.thread_detail_fragment, null, false);
        // Consume touches so they don't reach views underneath
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // This toolbar becomes the activity's action bar. onBackEvent installs it again when the
        // fragment becomes current once more.
        toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        viewMoreLayout = mRootView.findViewById(R.id.viewMore);
        tvViewMoreCommentCnt = (TextView) viewMoreLayout.findViewById(R.id.tvCntReply);
        viewMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentListFragment(false);
            }
        });

        viewRemainComment = mRootView.findViewById(R.id.layout_remain_comment);
        tvRemainCommentCnt = (TextView) viewRemainComment.findViewById(R.id.tvRemainComent);
        commentListView = (ViewGroup) mRootView.findViewById(R.id.layout_comment);

        ViewGroup writeLayout = (ViewGroup) mRootView.findViewById(R.id.layout_write);
        // The write box gets its length limit from an integer resource. Its send button triggers
        // runUploadComment.
        writeManager = new CommentWriteManager(getActivity(), writeLayout, getResources().getInteger(R.integer.max_thread_comment_length), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runUploadComment();
            }
        });
        writeManager.setMarginBottom(30);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeView);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        runSync();
                    }
                }
        );

        // Moves the refresh spinner so it travels from 0 down to 60 dp, presumably below the
        // toolbar area.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0 ,(int) Util.dpToPx(mCtx, 60));

        mScrollView = (NestedScrollView) mRootView.findViewById(R.id.main);
        // Any scroll of the detail view closes an open comment context menu. onDestroyView removes
        // the listener again.
        mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                setContextMenuVisible(false);
            }
        };
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);

        tvTitle = (TextView) mScrollView.findViewById(R.id.title);
        tvNickName = (TextView) mScrollView.findViewById(R.id.nickname);
        tvTag = (TextView) mScrollView.findViewById(R.id.tags);
        tvTime = (TextView) mScrollView.findViewById(R.id.time);
        tvContent = (TextView) mScrollView.findViewById(R.id.content);
        tvLikeCnt = (TextView) mScrollView.findViewById(R.id.like);
        tvLikeCnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current like state. The sync manager's reply arrives through the
                // shared listener and redraws the count and icon.
                if(mThreadDetailData != null) runLike(mThreadDetailData.getLike());
            }
        });

        tvCommentCnt = (TextView) mScrollView.findViewById(R.id.cnt_comment);
        tvCommentCnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentListFragment(false);
            }
        });

        imageLayout = (ViewGroup) mScrollView.findViewById(R.id.layout_image);

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_comment);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        // The RecyclerView sits inside the NestedScrollView. With auto-measure on and nested
        // scrolling off, it measures to full content height and the outer view does all scrolling.
        linearLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);

        // Context menu ids: 0 opens the reply dialog for the comment's reply list, 1 opens the
        // edit dialog, and 2 asks for confirmation before removal. Reply and edit both resync when
        // their dialog finishes sending. These casts require the host to be a ThreadActivity.
        mThreadAdapter = new ThreadCommentAdapter(null, 0, 10, true, new CommentContextMenu.OnCommentContextMenuListener() {
            @Override
            public void onMenuSelected(View v, int id, Object obj) {
                setContextMenuVisible(false);
                switch (id) {
                    case 0: // reply
                        ((ThreadActivity) getActivity()).showWriteCommentReplyFragment(mThreadAdapter.getReplyList((CommentItem) obj), new CommentReplyDialog.OnSendFinishListener() {
                            @Override
                            public void onFinished(String threadId, String commentId) {
                                runSync();
                            }
                        });
                        break;

                    case 1: // edit
                        ((ThreadActivity) getActivity()).showEditCommentFragment((CommentItem) obj, new CommentEditDialog.OnSendFinishListener() {
                            @Override
                            public void onFinished(String oid, String newContent) {
                                runSync();
                            }
                        });
                        break;

                    case 2: // remove
                        showRemoveDialog(ACTION_REMOVE_COMMENT, obj);
                        break;
                }
            }

            @Override
            public void onClose() {
                setContextMenuVisible(false);
            }
        });

        // The adapter's end-of-page marker stays hidden here. checkLessCommentLayout keeps it
        // hidden in both of its branches.
        mThreadAdapter.showEndOfPage(false);
        mRecyclerView.setAdapter(mThreadAdapter);

        // A freshly created view must not inherit a busy flag, otherwise onResume would skip the
        // first sync.
        mIsDoingSync = false;

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the scroll listener so the view tree observer does not keep calling into a
        // destroyed view.
        if(mScrollView != null && mScrollChangedListener != null){
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        }
        super.onDestroyView();
    }

    private void setupToolbar(){
        // Uses the generic thread title until data arrives, after which refreshUI replaces it with
        // the tag names.
        toolbar.setTitle(getFragTitle());

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow acts like the system back button.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();

        // Skips starting a new request if a sync is still in flight, for example when the fragment
        // is resumed before the previous request returned.
        if(mIsDoingSync == false){
            runSync();
        }
    }

    /**
     * Returns the joined tag names once data is loaded. This can be an empty string if none of the
     * tags resolve.
     */
    private String getFragTitle(){
        String ret = "";
        if(mThreadDetailData == null){
            ret = getString(R.string.thread_title);
        }else{
            ret = getTagText(mThreadDetailData.getTags());
        }
        return ret;
    }

    public void setContextMenuVisible(boolean visible){
        // Only hiding is handled; passing true does nothing. The menu is a singleton shared
        // through CommentContextMenuManager.
        if(!visible){
            CommentContextMenuManager menuManager = CommentContextMenuManager.getInstance();
            if(menuManager.isShow()){
                menuManager.hideContextMenu();
            }
        }
    }

    /**
     * With no comments, the "no comment" placeholder is inflated into the comment area. The
     * findViewById check keeps repeated refreshes from adding it twice. Once comments exist, the
     * placeholder is removed from its parent.
     */
    private void checkExistcommentLayout(){
        if(mThreadAdapter == null || mThreadAdapter.getDataCount() <= 0){
            if(commentListView.findViewById(R.id.layout_not_exist) == null){
                LayoutInflater.from(mCtx).inflate(R.layout.layout_not_exist_comment_lite, commentListView, true);
            }
        }else{
            View view = commentListView.findViewById(R.id.layout_not_exist);
            if(view != null){
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    private void checkLessCommentLayout(){
        // Threshold of 10 comments. At 10 or fewer, the write box is shown inline, the view-more
        // and remaining rows and the ad banner are hidden, and bottom padding is 0. With 12, the
        // else branch hides the write box, shows view-more, the remaining count and the banner,
        // and pads the bottom by the write layout height. mThreadDetailData must be set, which
        // refreshUI guarantees.
        if(mThreadAdapter == null || mThreadDetailData.getComment_count() <= 10){
            if(mThreadAdapter != null) mThreadAdapter.showEndOfPage(false);
            writeManager.setVisibility(true);
            viewMoreLayout.setVisibility(View.GONE);
            viewRemainComment.setVisibility(View.GONE);
            ((ThreadActivity)getActivity()).hideAdBanner();
            mSwipeRefreshLayout.setPadding(mSwipeRefreshLayout.getPaddingLeft(), mSwipeRefreshLayout.getPaddingTop(), mSwipeRefreshLayout.getPaddingRight(), 0);

        }else{
            writeManager.setVisibility(false);
            viewMoreLayout.setVisibility(View.VISIBLE);
            ((ThreadActivity)getActivity()).showAdBanner();
            mThreadAdapter.showEndOfPage(false);
            viewRemainComment.setVisibility(View.VISIBLE);

            mSwipeRefreshLayout.setPadding(mSwipeRefreshLayout.getPaddingLeft(), mSwipeRefreshLayout.getPaddingTop(), mSwipeRefreshLayout.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.thread_write_comment_layout_height));
        }
    }

    public void showCommentListFragment(boolean autoFocus){
        // Example: an accepted tap at 5000 ms and another at 5600 ms gives 600 < 1000, so the
        // second is ignored; a tap at 6100 ms passes and becomes the new reference.
        if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        ((ThreadActivity)getActivity()).showCommentListFragment(mThread_oid, autoFocus);
    }

    public void showRemoveDialog(final int actionType, final Object data){
        // Both thread and comment removal share this dialog and message, and only the title
        // differs. data is used only for comment removal and must then be a CommentItem.
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);

        if(actionType == ACTION_REMOVE_THREAD){
            title.setText(getString(R.string.thread_remove_confirm_title));
        }else if(actionType == ACTION_REMOVE_COMMENT){
            title.setText(getString(R.string.thread_comment_remove_confirm_title));
        }

        msg.setText(getString(R.string.thread_remove_confirm));

        dialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the request starts. The matching run method then
                // sets mActionType and reports through its listener.
                dialog.dismiss();
                if(actionType == ACTION_REMOVE_THREAD){
                    runDelete();
                }else if(actionType == ACTION_REMOVE_COMMENT){
                    runDeleteComment((CommentItem) data);
                }
            }
        });

        dialog.show();
    }

    //Sync func for thread
    private void runSync(){
        // ACTION_DEFAULT makes the shared listener show no toast and leave the comment box
        // unchanged.
        mIsDoingSync = true;
        mActionType = ACTION_DEFAULT;
        ActivityRecordSyncManager.getInstance().runDetailThreadTask(getActivity(), mThread_oid, onSynFinishListener);
    }

    private void runLike(boolean isLiked){
        // ACTION_LIKE leads to no toast and no clearing in the shared listener; the redrawn count
        // and icon are the only feedback.
        mActionType = ACTION_LIKE;
        ActivityRecordSyncManager.getInstance().runLikeTask(getActivity(), mThread_oid, isLiked, onSynFinishListener);
    }

    private void runDelete(){
        mActionType = ACTION_REMOVE_THREAD;
        // Uses its own listener instead of the shared one, since the thread no longer exists
        // afterwards. On success it toasts, removes the item from the parent list and leaves the
        // screen; on failure nothing happens.
        ActivityRecordSyncManager.getInstance().runRemoveTask(getActivity(), mThread_oid, new ActivityRecordSyncManager.OnSyncFinishListener(){
        @Override
            public void done(ActivityRecordSyncManager.SyncResult result) {
                if(result.isOK()){
                    Util.showToast(getActivity(), getString(R.string.thread_remove_completed));
                    listContract.removeItem(mThread_oid);
                    getActivity().onBackPressed();
                }
            }
        });
    }

    //sync func for comment
    private void runDeleteComment(CommentItem item){
        mActionType = ACTION_REMOVE_COMMENT;
        // This detail variant of the call returns the refreshed thread through the shared
        // listener, which shows the removal toast and redraws.
        ActivityRecordSyncManager.getInstance().runRemoveCommentWithDetail(getActivity(), mThread_oid, item.get_id(), onSynFinishListener);
    }

    private void runUploadComment(){
        mActionType = ACTION_UPLOAD_COMMENT;
        // Hides the soft keyboard, if a view has focus, before sending.
        View focusView = getActivity().getCurrentFocus();
        if(focusView != null){
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
        // The text is read here, but the box is cleared only in refreshUI after a successful
        // response, so a failed upload keeps what was typed.
        ActivityRecordSyncManager.getInstance().runUploadCommentWithDetail(getActivity(), mThread_oid, writeManager.getComment(), onSynFinishListener);
    }

    /**
     * Each tag id is looked up in the provider, and ids it does not know are skipped. Example: ids
     * a, x, b with x unknown give "NameA, NameB", since the separator is added only before a
     * second name. A null or empty array gives "".
     */
    public String getTagText(String[] tags){
        String ret = "";
        if(tags != null && tags.length > 0){
            StringBuffer buff = new StringBuffer();
            for(String str: tags){
                Tag tag = tagProvider.getTag(str);
                if(tag != null){
                    if(buff.length() > 0){
                        buff.append(", ");
                    }
                    buff.append(tag.getName());
                }
            }
            ret = buff.toString();
        }
        return ret;
    }

    /**
     * Rebuilds the image area from scratch on each call. Every image gets a full-width ImageView
     * with a 6 dp bottom margin, scaled to fit and loaded by Glide at the middle size. Without
     * images the area is hidden.
     */
    public void loadImage(ViewGroup parent, Image[] images){
        if(images != null && images.length > 0){
            parent.setVisibility(View.VISIBLE);
            parent.removeAllViews();

            for(Image image: images){
                ImageView imageView = new ImageView(parent.getContext());
                parent.addView(imageView);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(0, 0, 0, (int) Util.dpToPx(parent.getContext(), 6));

                imageView.setLayoutParams(params);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                final String image_id = image.get_id();

                final String imageUrl = ImageApi.getImageUrlWithImageId(image_id, Image.SIZE_TYPE_MIDDLE);
                // The access token is read from the store at load time and sent as a token cookie,
                // so image requests carry the current session.
                final GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                        .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                        .build());
                Glide.with(imageView.getContext())
                        .load(glideUrl)
                        .placeholder(R.drawable.img_placeholder_thread)
                        .error(R.drawable.img_placeholder_thread)
                        .into(imageView);
            }
        }else{
            parent.setVisibility(View.GONE);
        }
    }

    private void refreshUI(){
        long curMillis = System.currentTimeMillis();
        // created_at is in seconds. The cast to long happens before the multiplication by 1000, so
        // 1700000000 becomes 1700000000000 ms without int overflow.
        long created_at_millis = (long)mThreadDetailData.getCreated_at() * 1000;

        tvTitle.setText(mThreadDetailData.getTitle());
        tvNickName.setText(mThreadDetailData.getNickname());
        // A creation time later than the device clock leaves the time field blank instead of
        // showing a future date.
        tvTime.setText(curMillis < created_at_millis ? "" : EvvoLinUtils.getSimpleDateAndTimeString(created_at_millis, Util.is24Format(mCtx)));
        tvContent.setText(mThreadDetailData.getContent());
        tvTag.setText(getTagText(mThreadDetailData.getTags()));

        // The count is wrapped in bold tags and rendered through Html.fromHtml inside the
        // localized sentence.
        String likeStr = getString(R.string.thread_detail_like_count, "<b>" + String.valueOf(mThreadDetailData.getLike_count()) + "</b>");
        tvLikeCnt.setText(Html.fromHtml(likeStr));
        // The left icon reflects whether the current user has liked the thread.
        tvLikeCnt.setCompoundDrawablesWithIntrinsicBounds(mThreadDetailData.getLike() ? R.drawable.ic_like : R.drawable.ic_dislike, 0, 0, 0);

        String commentCnt = getString(R.string.thread_detail_comment_count, "<b>" + String.valueOf(mThreadDetailData.getComment_count()) + "</b>");
        tvCommentCnt.setText(Html.fromHtml(commentCnt));

        loadImage(imageLayout, mThreadDetailData.getImages());

        tvViewMoreCommentCnt.setText(String.valueOf(mThreadDetailData.getComment_count()));
        // Remaining = total count minus comments loaded into the adapter, floored at 0. Example:
        // 25 total with 10 loaded shows 15.
        tvRemainCommentCnt.setText(getString(R.string.thread_exist_remain_count, Math.max(0, mThreadDetailData.getComment_count() - mThreadAdapter.getDataCount())));

        // The placeholder and layout mode are settled before the adapter redraws its rows.
        checkExistcommentLayout();
        checkLessCommentLayout();
        mThreadAdapter.notifyDataSetChanged();

        toolbar.setTitle(getFragTitle());
        // Invalidating makes onPrepareOptionsMenu run again, now with data, so the owner or admin
        // menu can appear.
        getActivity().supportInvalidateOptionsMenu();

        // The draft is cleared only when this refresh follows a successful upload.
        if(mActionType == ACTION_UPLOAD_COMMENT){
            writeManager.clearComment();
        }
    }

    @Override
    public boolean doOnBackPressed() {
        // Besides the base handling, closes any comment context menu and the soft keyboard, then
        // returns false.
        super.doOnBackPressed();

        setContextMenuVisible(false);

        View focusView = getActivity().getCurrentFocus();
        if(focusView != null){
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
        return false;
    }

    @Override
    public void onBackEvent() {

        // Runs when the fragment becomes current again. It retakes the action bar, scrolls to the
        // top and resyncs, unless a sync is already running.
        if(mIsDoingSync == false){
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            mScrollView.fullScroll(NestedScrollView.FOCUS_UP);
            runSync();
        }
    }

    private ActivityRecordSyncManager.OnSyncWithDataFinishListener onSynFinishListener = new ActivityRecordSyncManager.OnSyncWithDataFinishListener(){
        @Override
        public void done(ActivityRecordSyncManager.SyncResult result, Object resultData) {
            // The pull-to-refresh spinner stops for every result, including failures.
            if(mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if(result.isOK()){
                // A failed result or one without data changes nothing except clearing the busy
                // flag below.
                if(resultData != null){
                    ThreadItemResult threadResult = (ThreadItemResult) resultData;

                    mThreadDetailData = threadResult.getThreadDetail();
                    // The adapter's comments are replaced entirely by the page returned with the
                    // thread, and the total is set from the thread's comment count.
                    mThreadAdapter.clearData();
                    mThreadAdapter.addData(Arrays.asList(threadResult.getCommentListResult().getList()));
                    mThreadAdapter.setCommentTotalCount(mThreadDetailData.getComment_count());

                    // The toast depends on which request produced this result; sync and like
                    // results show none.
                    if(mActionType == ACTION_REMOVE_COMMENT){
                        Util.showToast(getActivity(), getString(R.string.thread_comment_remove_completed));
                    }else if(mActionType == ACTION_UPLOAD_COMMENT){
                        Util.showToast(getActivity(), getString(R.string.thread_comment_upload_completed));
                    }

                    refreshUI();

                    //Update thread listview in parent activity
                    listContract.setItem(mThreadDetailData);
                }
            }
            // Cleared after every callback, including like, upload and comment removal results
            // that did not set it.
            mIsDoingSync = false;
        }
    };
}
