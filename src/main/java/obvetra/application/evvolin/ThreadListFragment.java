/*
 * Shows a paged list of board threads in one of two modes, all threads or the user's own, filtered
 * by one selected tag, and shows a notice dialog on demand. The menu, tag buttons,
 * pull-to-refresh, scrolling to the bottom and onResume all go through runSync, which calls the
 * ActivityRecordSyncManager task for the current mode. The completion callbacks store the returned
 * tags in the shared ThreadTagProvider, clear or extend the list held by the hosting activity's
 * ThreadListViewContract, and then rebuild the tag bar, empty-state and error overlays.
 * ThreadRecyclerAdapter is registered as an observer on that contract and reloads its rows from
 * contract.getAllList(), with the current tag as a header row at position 0. Paging is coordinated
 * by mNextStartIndex, mIsLast and mIsDoingSync, which every entry point resets or checks before a
 * request.
 */
package obvetra.application.evvolin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.FitCenter;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.Board;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.data.thread.ThreadListChangeObserver;
import obvetra.application.evvolin.data.thread.ThreadListViewContract;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.ui.CustomBitmapPool;
import obvetra.application.evvolin.ui.EndlessRecyclerWithFabOnScrollListener;
import obvetra.application.evvolin.ui.thread.SnappingLinearLayoutManager;
import obvetra.application.evvolin.ui.thread.TagButtonManager;

public class ThreadListFragment extends ThreadFragment {
    private final String TAG = "ThreadList";

    /**
     * Selects which sync task runs, which of the provider's two tag slots is read and written,
     * which tag set the buttons show, and whether the floating action button is shown.
     */
    private ViewMode mViewMode = ViewMode.ALL;
    private ThreadRecyclerAdapter mThreadAdapter;
    private ThreadTagProvider tagProvider;
    private ThreadListViewContract threadListContract;
    private Context mCtx;

    static ThreadListFragment newInstance(ThreadTagProvider tagProvider, ThreadListViewContract threadListContract) {
        ThreadListFragment fragment = new ThreadListFragment();

        return fragment;
    }

    public void setThreadListviewContract(ThreadListViewContract threadListContract) {
        this.threadListContract = threadListContract;
    }

    public void setThreadTagProvider(ThreadTagProvider tagProvider) {
        this.tagProvider = tagProvider;
    }

    private TagButtonManager mTagButtonManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Offset sent with the next page request, taken from the previous response's getNext(); 0
     * means the first page, and a completion callback seeing 0 clears the contract's list before
     * appending.
     */
    private int mNextStartIndex;
    /**
     * mIsDoingSync is true while a request is in flight and blocks scroll-triggered paging;
     * mIsLast is set when a page returns fewer than 20 threads and stops further bottom loads
     * until a reset.
     */
    private boolean mIsDoingSync, mIsResumed, mIsLast;
    private View mWaitingLayouyt;
    private FloatingActionButton mFb;
    private View mRootView;
    /**
     * When true, the next refreshUI or refreshMineUI rebuilds every tag button; it is set whenever
     * the available tags or the current tag change.
     */
    private boolean mIsNeedTagLayout;
    private ViewGroup mMainView;
    private Toolbar toolbar;
    private View mCollapsingHeaderView;

    public enum ViewMode {
        MINE,
        ALL
    }

    /**
     * Switching mode drops the loaded threads and restarts paging from offset 0. Each mode keeps
     * its own current tag in the provider, so switching back reuses the tag chosen earlier in that
     * mode.
     */
    private void changeMode(ViewMode viewMode) {
        mViewMode = viewMode;
        mNextStartIndex = 0;
        mIsLast = false;
        threadListContract.clear();

        if(mViewMode == ViewMode.MINE) {
            mFb.hide();
        } else {
            mFb.show();
        }

        runSync(true);
    }



    /**
     * Stores the chosen tag in the slot for the active mode before reloading, because
     * callSyncManager and callMineSyncManager read the tag from the provider rather than taking it
     * as an argument.
     */
    private void changeTag(Tag tag) {
        if(mViewMode == ViewMode.MINE) {
            tagProvider.setCurrentMineTag(tag);
        } else {
            tagProvider.setCurrentTag(tag);
        }

        mNextStartIndex = 0;
        mIsLast = false;
        threadListContract.clear();
        runSync(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the activity never calls onPrepareOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);

        // The application context is used only to inflate the overlay layouts and for dp
        // conversion.
        mCtx = getActivity().getApplicationContext();

        setThreadTagProvider(ThreadTagProvider.getInstance());
        // The hosting activity must implement ThreadListViewContract; any other activity makes
        // this cast throw ClassCastException.
        setThreadListviewContract((ThreadListViewContract) getActivity());
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and re-inflated on every preparation so the view-mode item can be
        // relabelled; the label names the mode the item switches to, e.g. in MINE mode it reads as
        // the all-threads option.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.thread_list_menu, menu);

        if (mViewMode == ViewMode.MINE) {
            menu.findItem(R.id.ID_VIEW_MODE).setTitle(getString(R.string.thread_viewmode_all));
        } else {
            menu.findItem(R.id.ID_VIEW_MODE).setTitle(getString(R.string.thread_viewmode_mine));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.ID_VIEW_MODE:
                changeMode(mViewMode == ViewMode.MINE ? ViewMode.ALL : ViewMode.MINE);
                // Invalidating makes the activity call onPrepareOptionsMenu again, which relabels
                // the view-mode item for the mode just entered.
                getActivity().supportInvalidateOptionsMenu();
                return true;
            case R.id.ID_NOTICE:
                showNoticeDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view can be rebuilt while the fragment instance survives, so paging state, the sync
        // guard and the mode are reset here; a rebuilt view always starts in ALL mode.
        mIsNeedTagLayout = true;
        mNextStartIndex = 0;
        mIsDoingSync = false;
        mIsLast = false;
        mViewMode = ViewMode.ALL;

        mRootView = inflater.inflate(R.layout.thread_list_fragment, container, false);

        toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        activity.setSupportActionBar(toolbar);

        mFb = (FloatingActionButton) mRootView.findViewById(R.id.btActionNew);
        mFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                threadListContract.startNewThread();
            }
        });
        // Stays hidden until the first ALL-mode load completes and refreshUI shows it;
        // refreshMineUI keeps it hidden in MINE mode.
        mFb.hide();

        mMainView = (ViewGroup) mRootView.findViewById(R.id.main);
        // Resolves the pressed button's key against the tag set of the active mode. Unknown keys,
        // a missing current tag, or re-pressing the current tag are ignored, so only a real change
        // clears the list and reloads.
        mTagButtonManager = new TagButtonManager((ViewGroup) mRootView.findViewById(R.id.tagGroup), new TagButtonManager.OnTagButtonCheckChanged() {
            @Override
            public void onChanged(View button, String key) {
                Tag[] tags;
                Tag target = null;
                Tag curTag = null;
                if(mViewMode == ViewMode.MINE) {
                    tags = tagProvider.getMineTags();
                    curTag = tagProvider.getCurrentMineTag();
                } else {
                    tags = tagProvider.getAvailableTags();
                    curTag = tagProvider.getCurrentTag();
                }
                for(Tag t : tags) {
                    if(t.get_id().equals(key)) {
                        target = t;
                        break;
                    }
                }
                if(target == null || curTag == null || curTag.get_id().equals(target.get_id())) {
                    return;
                } else {
                    changeTag(target);
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.contentView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull-to-refresh restarts at offset 0 but passes isClear false, so the old rows
                // stay visible until the response arrives; the callback then clears the contract
                // because mNextStartIndex is 0, and appends the fresh first page.
                mNextStartIndex = 0;
                mIsLast = false;
                runSync(false);
            }
        });
        // Moves the refresh spinner's resting position to 60dp from the top of the layout.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) Util.dpToPx(mCtx, 60));

        mWaitingLayouyt = mRootView.findViewById(R.id.waitingLayouyt);


        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_thread);

        mRecyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mThreadAdapter = new ThreadRecyclerAdapter(getActivity(), threadListContract, tagProvider);
        mRecyclerView.setAdapter(mThreadAdapter);
        // Scroll events drive paging and the collapsing chrome: reaching the bottom loads the next
        // page only when no sync is pending and the last page has not been seen, and reaching the
        // top behaves like onShow.
        mRecyclerView.addOnScrollListener(new EndlessRecyclerWithFabOnScrollListener(mSwipeRefreshLayout) {
            @Override
            public void onScrolledToTop() {
                onShow();
            }

            @Override
            public void onScrolledToBottom() {
                if(!mIsLast && !mIsDoingSync) {
                    runSync(false);
                }

            }

            @Override
            public void onHide() {
                mCollapsingHeaderView.animate().translationY(-mCollapsingHeaderView.getHeight()).setInterpolator(new AccelerateInterpolator(2));
                if(mViewMode == ViewMode.ALL) {
                    // The button is moved down by its height plus its bottom margin so it leaves
                    // the screen entirely; e.g. a 56px button with a 16px margin moves 72px.
                    int fabBottomMargin = ((FrameLayout.LayoutParams) mFb.getLayoutParams()).bottomMargin;
                    mFb.animate().translationY(mFb.getHeight() + fabBottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
                }
            }

            @Override
            public void onShow() {
                mCollapsingHeaderView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                if(mViewMode == ViewMode.ALL) {
                    mFb.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                }
            }
        });

        // Once registered, every change the contract announces reaches the adapter through
        // notifyChanged; onDestroyView unregisters it so a destroyed view's adapter is not
        // updated.
        threadListContract.registerObserver(mThreadAdapter);
        mCollapsingHeaderView = mRootView.findViewById(R.id.collaspingHeader);

        // The notice opens on each view creation until one of its dismiss paths records a close
        // through Board.putCloseInformation.
        if(!Board.isCloseInformation()) {
            showNoticeDialog();
        }

        return mRootView;
    }

    @Override
    public void onDestroyView(){
        threadListContract.unregisterObserver(mThreadAdapter);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        toolbar.setTitle(getString(R.string.thread_title));
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        mIsResumed = true;
        // Reloads from scratch when the contract flags the list as stale or when the adapter is
        // empty. getItemCount includes the header row, so 0 means neither a header nor threads are
        // loaded. The guard is reset so an earlier unfinished request does not block this one.
        if (threadListContract.isNeedUpdateList() || (mThreadAdapter != null && mThreadAdapter.getItemCount() <= 0)) {
            mWaitingLayouyt.setVisibility(View.VISIBLE);
            mNextStartIndex = 0;
            mIsLast = false;
            mIsDoingSync = false;
            if(mRecyclerView != null) {
                mRecyclerView.scrollToPosition(0);
            }
            runSync(true);
        }

    }

    /**
     * isClear is passed through to the sync manager unchanged; whether the displayed list is
     * cleared is decided separately by the callbacks from mNextStartIndex.
     */
    private void runSync(boolean isClear) {
        // While this is true, onScrolledToBottom will not start another page. onComplete,
        // onError, onCreateView and onResume set it back to false.
        mIsDoingSync = true;
        if(mViewMode == ViewMode.MINE) {
            callMineSyncManager(isClear);
        } else {

            callSyncManager(isClear);
        }
    }

    private void callSyncManager(final boolean isClear) {
        // The current tag is sent as a one-element array, or null when none is chosen yet; in that
        // case the response's curTags[0] becomes the current tag below.
        ActivityRecordSyncManager.getInstance().runGetThreadListTask(
                getActivity(), tagProvider.getCurrentTag() == null ? null : new Tag[] {tagProvider.getCurrentTag()}, mNextStartIndex, isClear, new ActivityRecordSyncManager.GetThreadListTask.OnThreadListener() {
                    @Override
                    public void onComplete(Tag[] tags, Tag[] curTags, ThreadListResult listResult) {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (mWaitingLayouyt.getVisibility() == View.VISIBLE) {
                    mWaitingLayouyt.setVisibility(View.GONE);
                }

                threadListContract.setNeedUpdateList(false);

                if (tags != null) {
                    mIsNeedTagLayout = true;
                    tagProvider.setAvailableTags(tags);
                }

                Tag currentTag = tagProvider.getCurrentTag();
                // The callback reads curTags[0] without a length check, so it relies on every
                // successful response carrying at least one current tag.
                Tag actualCurTag = curTags[0];

                if(currentTag == null) {
                    mIsNeedTagLayout = true;
                    tagProvider.setCurrentTag(actualCurTag);
                } else if(!actualCurTag.get_id().equals(currentTag.get_id())){
                    Util.showToast(getActivity(), getString(R.string.thread_fail_not_found_current_tag,actualCurTag.getName()));
                    tagProvider.setCurrentTag(actualCurTag);
                    mIsNeedTagLayout = true;
                }

                mThreadAdapter.setHeader(tagProvider.getCurrentTag());

                int next = listResult.getNext();
                // mNextStartIndex still holds the offset this request was made with, because it is
                // only overwritten two lines later; reversing the order would stop a first-page
                // load from clearing older rows.
                if(mNextStartIndex <= 0) {
                    threadListContract.clear();
                }
                ThreadList[] lists = listResult.getList();

                mNextStartIndex = next;
                threadListContract.addList(lists);

                refreshUI();

                // A page size of 20 is assumed: 13 rows marks the last page, while exactly 20
                // leaves paging open, so one more request may return an empty page before mIsLast
                // is set.
                if(lists == null || lists.length < 20) {
                    mIsLast = true;
                }
                mIsDoingSync = false;
            }

            @Override
            public void onError(ActivityRecordSyncManager.SyncResult result) {
                if(mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                mWaitingLayouyt.setVisibility(View.GONE);
                mIsDoingSync = false;
                // A client network error swaps the list for an inline retry overlay; any other
                // error code opens an alert with the message Util.getStringFailedToSync builds for
                // that code.
                if("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(result.getErrorCode())){
                    showNetworkError(true);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    dialog.setMessage(Util.getStringFailedToSync(getActivity(), result.getErrorCode()));

                    dialog.show();
                }
            }
        });
    }

    private void callMineSyncManager(final boolean isClear) {
        // The MINE variant passes the current mine tag itself rather than a one-element array; the
        // callback below mirrors callSyncManager but uses the mine tag slot, the mine tag set and
        // refreshMineUI.
        ActivityRecordSyncManager.getInstance().runGetMyThreadListTask(
                getActivity(), tagProvider.getCurrentMineTag() == null ? null : tagProvider.getCurrentMineTag(), mNextStartIndex, isClear, new ActivityRecordSyncManager.GetThreadListTask.OnThreadListener() {
            @Override
            public void onComplete(Tag[] tags, Tag[] curTags, ThreadListResult listResult) {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (mWaitingLayouyt.getVisibility() == View.VISIBLE) {
                    mWaitingLayouyt.setVisibility(View.GONE);
                }

                threadListContract.setNeedUpdateList(false);
                if (tags != null) {
                    mIsNeedTagLayout = true;
                    tagProvider.setMineTags(tags);
                }

                Tag currentTag = tagProvider.getCurrentMineTag();
                // As in callSyncManager, curTags must hold at least one tag because index 0 is
                // read unconditionally.
                Tag actualCurTag = curTags[0];

                if(currentTag == null) {
                    mIsNeedTagLayout = true;
                    tagProvider.setCurrentMineTag(actualCurTag);
                } else if(!actualCurTag.get_id().equals(currentTag.get_id())){
                    Util.showToast(getActivity(), getString(R.string.thread_fail_not_found_current_tag,actualCurTag.getName()));
                    tagProvider.setCurrentMineTag(actualCurTag);
                    mIsNeedTagLayout = true;
                }

                mThreadAdapter.setHeader(tagProvider.getCurrentMineTag());

                int next = listResult.getNext();
                // The offset check comes before mNextStartIndex is updated, so only a first-page
                // response replaces the existing rows.
                if(mNextStartIndex <= 0) {
                    threadListContract.clear();
                }
                ThreadList[] lists = listResult.getList();

                mNextStartIndex = next;
                threadListContract.addList(lists);

                refreshMineUI();

                if(lists == null || lists.length < 20) {
                    mIsLast = true;
                }
                mIsDoingSync = false;
            }

            @Override
            public void onError(ActivityRecordSyncManager.SyncResult result) {
                if(mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                mWaitingLayouyt.setVisibility(View.GONE);
                mIsDoingSync = false;
                if("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(result.getErrorCode())){
                    showNetworkError(true);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    dialog.setMessage(Util.getStringFailedToSync(getActivity(), result.getErrorCode()));

                    dialog.show();
                }
            }
        });
    }

    /**
     * Counts only threads, not the header row, so a list with a header and no threads still shows
     * the empty-state layout. The layout is inflated into mMainView at most once and removed again
     * as soon as data exists.
     */
    private void checkNotExistLayout() {
        if(mThreadAdapter != null && mThreadAdapter.getDataCount() > 0) {
            View notExistView = mMainView.findViewById(R.id.layout_not_exist);
            if(notExistView != null) {
                ((ViewGroup) notExistView.getParent()).removeView(notExistView);
            }
        } else {
            if(mMainView.findViewById(R.id.layout_not_exist) == null) {
                LayoutInflater.from(mCtx).inflate(R.layout.layout_not_exist_thread, mMainView, true);
            }
        }
    }

    /**
     * The error layout is inflated at most once. Its retry button calls runSync(true) with
     * whatever mNextStartIndex currently holds, so a failed later page is retried at that same
     * offset.
     */
    private void showNetworkError(boolean isShow) {
        if(isShow) {
            if(mMainView.findViewById(R.id.layout_network_error) == null) {
                LayoutInflater.from(mCtx).inflate(R.layout.layout_network_error, mMainView, true).findViewById(R.id.btRetry)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            runSync(true);
                        }
                    });
            }
            mRecyclerView.setVisibility(View.GONE);
            // The button is only toggled in ALL mode because MINE mode keeps it hidden all the
            // time.
            if(mViewMode == ViewMode.ALL) {
                mFb.hide();
            }
        } else {
            View errorLayout = mMainView.findViewById(R.id.layout_network_error);
            if(errorLayout != null) {
                ((ViewGroup) errorLayout.getParent()).removeView(errorLayout);
            }
            mRecyclerView.setVisibility(View.VISIBLE);
            if(mViewMode == ViewMode.ALL) {
                mFb.show();
            }
        }


    }


    /**
     * Rebuilds the tag bar only when flagged, redraws the rows, updates the empty state, clears
     * any network error overlay and finally shows the button that ALL mode uses.
     */
    private void refreshUI() {
        if(mIsNeedTagLayout) {
            refreshTagLayout();
        }
        mThreadAdapter.notifyDataSetChanged();
        checkNotExistLayout();
        showNetworkError(false);
        mFb.show();
    }

    private void refreshMineUI() {
        if(mIsNeedTagLayout) {
            refreshMineTagLayout();
        }
        mThreadAdapter.notifyDataSetChanged();
        checkNotExistLayout();
        showNetworkError(false);
        mFb.hide();
    }

    /**
     * Every button is recreated from the provider's current data, and the one whose id matches the
     * current tag starts checked. The current tag must be non-null here, which the completion
     * callback ensures before calling refreshUI.
     */
    private void refreshTagLayout() {
        mTagButtonManager.removeAllViews();

        Tag[] tags = tagProvider.getAvailableTags();
        Tag curTag = tagProvider.getCurrentTag();
        for(int i = 0; i < tags.length; i++) {
            Tag t = tags[i];
            mTagButtonManager.addTagButton(t, t.get_id().equals(curTag.get_id()));
        }
        mIsNeedTagLayout = false;
    }

    /**
     * Same as refreshTagLayout but reads the mine tag set and the mine current tag, which
     * callMineSyncManager sets before calling refreshMineUI.
     */
    private void refreshMineTagLayout() {
        mTagButtonManager.removeAllViews();

        Tag[] tags = tagProvider.getMineTags();
        Tag curTag = tagProvider.getCurrentMineTag();
        for(int i = 0; i < tags.length; i++) {
            Tag t = tags[i];
            mTagButtonManager.addTagButton(t, t.get_id().equals(curTag.get_id()));
        }
        mIsNeedTagLayout = false;
    }

    /**
     * Adapter positions are shifted by one for the header: position 0 binds the current tag and
     * position n binds items.get(n - 1).
     */
    public static class ThreadRecyclerAdapter extends RecyclerView.Adapter<ThreadRecyclerAdapter.BaseBindingHolder> implements ThreadListChangeObserver {
        private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
        // IF the view under inflation and population is header or Item
        private static final int TYPE_ITEM = 1;

        private List<ThreadList> items;

        private final Context context;
        private final ThreadTagProvider tagProvider;
        private final ThreadListViewContract contract;
        private Tag header;
        private RecyclerView mRecyclerView;
        private boolean mEndOfPages = false;
        /**
         * Kept on the adapter, so the one-second tap debounce applies across all rows rather than
         * per row.
         */
        long mLastClickTime = 0;
        static long NOT_TOUCH_TIME_MILLI = 1000;

        public abstract class BaseBindingHolder extends RecyclerView.ViewHolder {
            public BaseBindingHolder(View itemView) {
                super(itemView);
            }

            public abstract void setValue(Object object);
        }


        public ThreadRecyclerAdapter(Context context, ThreadListViewContract contract, ThreadTagProvider tp) {
            this.context = context;
            this.tagProvider = tp;
            this.contract = contract;
        }

        /**
         * Linear search over thread rows starting after the header; 0 is returned both when the id
         * is missing and when no list is set, which is also the header's position.
         */
        public int getPosition(String id) {
            if(items == null) {
                return 0;
            }

            for(int i = 1; i < getItemCount(); i++) {
                ThreadList item = (ThreadList) getItemAt(i);
                if(item.get_id().equals(id)) {
                    return i;
                }
            }

            return 0;
        }

        /**
         * E.g. position 3 maps to items.get(2) because position 0 is reserved for the header.
         */
        public Object getItemAt(int position) {
            if(position == 0) {
                return header;
            }

            return items.get(position - 1);
        }

        public void setHeader(Tag tag) {
            this.header = tag;

        }

        public void clear() {
            if(this.items != null) {
                items.clear();
            }
            mEndOfPages = false;
        }

        public class HeaderBindingHolder extends BaseBindingHolder {
            TextView mTitle;

            public HeaderBindingHolder(View itemView) {
                super(itemView);
                mTitle = (TextView) itemView.findViewById(R.id.tag);
            }

            @Override
            public void setValue(Object object) {
                Tag t = (Tag) object;
                mTitle.setText(t.getName());
            }
        }

        public class BindingHolder extends BaseBindingHolder{
            ImageView image;
            ImageView imageManner;
            TextView title, nickName, likeCnt, cntCnt, content,time;
            View imageLayout;
            View container;

            public BindingHolder(View itemView) {
                super(itemView);
                imageLayout = itemView.findViewById(R.id.lyImage);
                image=(ImageView) itemView.findViewById(R.id.imageView);
                imageManner=(ImageView) itemView.findViewById(R.id.mannerView);
                title=(TextView) itemView.findViewById(R.id.tvTitle);
                nickName=(TextView) itemView.findViewById(R.id.tvNickname);
                likeCnt=(TextView) itemView.findViewById(R.id.tvLike);
                cntCnt=(TextView) itemView.findViewById(R.id.tvComment);
                content=(TextView) itemView.findViewById(R.id.tvContnet);
                time=(TextView) itemView.findViewById(R.id.tvTime);
                container = itemView;
            }

            @Override
            public void setValue(Object object) {
                final ThreadList threadItem = (ThreadList) object;
                title.setText(threadItem.getTitle());
                // Line breaks are flattened to spaces so the preview text shows the content as one
                // run of text.
                String replacedData = threadItem.getContent().replace("\n"," ");

                content.setText(replacedData);
                nickName.setText(threadItem.getNickname());
                // created_at is read as seconds and converted to milliseconds for Util, e.g. 90
                // becomes 90000.
                long time_value = (long)threadItem.getCreated_at();

                time.setText(Util.getDateDifferFromUtcDate(context, time_value * 1000L,false));

                likeCnt.setText(String.valueOf(threadItem.getLike_count()));
                cntCnt.setText(String.valueOf(threadItem.getComment_count()));


                // Threads without images hide the whole image block; otherwise only the first
                // image is loaded as a thumbnail.
                if (threadItem.getImages() == null || threadItem.getImages().length <= 0) {
                    imageLayout.setVisibility(View.GONE);
                } else {
                    imageLayout.setVisibility(View.VISIBLE);
                    // When the thread is flagged with getManner_photo, an attention icon is loaded
                    // into the separate marker view with the same fit and 4dp rounded corners as
                    // the thumbnail.
                    if (threadItem.getManner_photo()) {
                        imageManner.setVisibility(View.VISIBLE);
                        Glide
                                .with(imageManner.getContext())
                                .load(R.drawable.ic_attention).error(R.drawable.ic_error).bitmapTransform(
                                new FitCenter(image.getContext()),
                                new RoundedCornersTransformation(new CustomBitmapPool(), (int) Util.dpToPx(image.getContext(), 4), 0
                                ))
                                .into(imageManner);
                    } else {
                        imageManner.setVisibility(View.GONE);
                    }

                    // The thumbnail is requested in the small size, and the request carries the
                    // stored access token as a "token" cookie header.
                    String imgageUrl= ImageApi.getImageUrlWithImageId(threadItem.getImages()[0].get_id(), Image.SIZE_TYPE_SMALL);
                    GlideUrl glideUrl = new GlideUrl(
                            imgageUrl,
                            new LazyHeaders.Builder()
                                    .addHeader("Cookie", "token="+ BackendApi.getAccessTokenFromStore())
                                    .build());
                    Glide
                            .with(image.getContext())
                            .load(glideUrl).placeholder(R.drawable.img_placeholder_thread).error(R.drawable.ic_error).bitmapTransform(
                            new FitCenter(image.getContext()),
                            new RoundedCornersTransformation(new CustomBitmapPool(), (int) Util.dpToPx(image.getContext(), 4), 0
                            ))
                            .into(image);
                }

                // A new listener is set on each bind, so a recycled row always opens the thread it
                // currently shows.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps arriving within 1000 ms of the last accepted tap are ignored, which
                        // prevents opening the detail view twice.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI){
                            return;
                        }

                        mLastClickTime = SystemClock.elapsedRealtime();
                        contract.startDetailView(threadItem.get_id());
                    }
                });
            }
        }

        /**
         * Replaces the held list reference and redraws every row; no per-item change notifications
         * are sent.
         */
        public void setList(List<ThreadList> items) {
            this.items = items;
            notifyDataSetChanged();

        }

        @Override
        public BaseBindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseBindingHolder baseBindingHolder;
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_thread_header, parent, false);

                baseBindingHolder = new HeaderBindingHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_thread, parent, false);

                baseBindingHolder = new BindingHolder(v);
            }

            return baseBindingHolder;
        }

        @Override
        public void onBindViewHolder(BaseBindingHolder holder, final int position) {
            if (getItemViewType(position) == TYPE_HEADER) {
                holder.setValue(header);
            } else {
                holder.setValue(getItemAt(position));
            }
        }

        @Override
        public int getItemCount() {
            // The header adds one row when present, e.g. 5 threads plus a header give 6, and 5
            // threads with no header give 5.
            if( items== null &&  header == null) {
                return 0;
            }
            return (items == null ? 0 : items.size()) + (header == null ? 0: 1);
        }

        public int getDataCount() {
            if(items == null) {
                return 0;
            }
            return items.size();
        }

        public void setEndOfPages(boolean endOfPages) {
            mEndOfPages = endOfPages;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            this.mRecyclerView = recyclerView;
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            this.mRecyclerView = null;
        }

        /**
         * Called by the contract when its data changes; it reloads the complete list from the
         * contract instead of applying individual changes.
         */
        @Override
        public void notifyChanged() {
            setList(contract.getAllList());
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is ever a header, so onCreateViewHolder inflates list_thread_header
            // just for that position.
            if (position == 0) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }
    }

    /**
     * Opened automatically by onCreateView until dismissed once, and from the notice menu item at
     * any time. All three ways of dismissing store the close time, but only when none has been
     * stored yet, so the first close time is kept.
     */
    private void showNoticeDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);

        dialog.setContentView(R.layout.dialog_notice_community);

        dialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Board.isCloseInformation()) {
                    Board.putCloseInformation(System.currentTimeMillis());
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!Board.isCloseInformation()) {
                    Board.putCloseInformation(System.currentTimeMillis());
                }
                dialog.dismiss();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // The key listener returns true for every key, so all key events are consumed
                // while the dialog is open and only Back dismisses it.
                if(i == KeyEvent.KEYCODE_BACK) {
                    if (!Board.isCloseInformation()) {
                        Board.putCloseInformation(System.currentTimeMillis());
                    }
                    dialog.dismiss();

                }
                return true;
            }
        });

        // The window attributes are copied and then widened to fill the screen in both directions,
        // so the transparent-background theme covers the whole screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        dialog.show();
    }

    @Override
    public boolean doOnBackPressed() {
        // The base class handling runs, and false is returned whatever it did.
        super.doOnBackPressed();
        return false;
    }

    @Override
    public void onBackEvent() {
        // Reinstalls this fragment's toolbar as the activity's support action bar, repeating what
        // onCreateView did.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        activity.setSupportActionBar(toolbar);

    }
}
