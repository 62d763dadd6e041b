/*
 * Drives a RecyclerView of thread comments, drawing each CommentItem in mDataSet as one row and
 * adding a single footer row after them that shows a spinner or end-of-list text. Replies (depth
 * above 1) and top-level comments share one row layout, with a reply icon shown for replies. The
 * total count and the max count together decide whether per-row context menus are offered and
 * whether the last row is dimmed. appendData slots new replies in after their parent's existing
 * replies, and getReplyList reads back such a contiguous parent-plus-replies run. Only setItem,
 * setCommentTotalCount and setMaxCount notify the RecyclerView themselves, so callers of the other
 * data setters must refresh it.
 */
package obvetra.application.evvolin.data.thread;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Board;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.ui.thread.CommentContextMenu;
import obvetra.application.evvolin.ui.thread.CommentContextMenuManager;

public class ThreadCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds only the real comment rows, so adapter position i is mDataSet index i, and the footer
     * sits at index size().
     */
    private ArrayList<CommentItem> mDataSet;

    /**
     * When true, the footer shows the end-of-list text instead of the spinner.
     */
    private boolean mEndOfPages;
    /**
     * When true, the footer hides the spinner even while more pages are expected.
     */
    private boolean mNotUsingProgress;

    private CommentContextMenu.OnCommentContextMenuListener contextMenuListener;

    private final int VIEW_TYPE_COMMENT = 0;
    private final int VIEW_TYPE_REPLY = 1;
    private final int VIEW_TYPE_PROG = 2;

    /**
     * Any max of zero or below, including this value, turns off the over-max checks in isOverMax.
     */
    public static final int MAX_NOT_SETTING = -1;
    private int mMaxCnt = MAX_NOT_SETTING;
    private int mTotalCnt;
    /**
     * True makes every row read-only: row clicks open no menu and the menu button stays invisible.
     */
    private boolean mIsNotActionOfList;

    /**
     * Controls whether the footer row is visible at all.
     */
    private boolean isShowEndOfPages;

    /**
     * Builds a read-only list with the footer hidden; because mTotalCnt stays 0, isOverMax is
     * false here unless the max is later changed.
     */
    public ThreadCommentAdapter(@NonNull List<CommentItem> myDataset) {
        mDataSet = new ArrayList<>(myDataset);
        mMaxCnt = mDataSet.size();
        mNotUsingProgress = true;
        contextMenuListener = null;
        isShowEndOfPages = false;
        mIsNotActionOfList = true;
    }

    /**
     * A null list is taken as empty, and the given list is copied, so later edits to the caller's
     * list do not reach the adapter.
     */
    public ThreadCommentAdapter(List<CommentItem> myDataset, int totalCnt, int maxCnt, boolean isNotShowProg, CommentContextMenu.OnCommentContextMenuListener listener) {
        if (myDataset != null) {
            mDataSet = new ArrayList<>(myDataset);
        } else {
            mDataSet = new ArrayList<>();
        }
        
        mTotalCnt = totalCnt;
        mMaxCnt = maxCnt;
        mNotUsingProgress = isNotShowProg;
        // A list of 500 or fewer items never shows the spinner, whatever isNotShowProg says.
        if (mDataSet.size() <= 500) {
            mNotUsingProgress = true;
        }

        contextMenuListener = listener;
        isShowEndOfPages = true;
        mIsNotActionOfList = false;
    }

    /**
     * Leaves the max unset, so the over-max dimming and menu hiding stay off.
     */
    public ThreadCommentAdapter(List<CommentItem> myDataset, int totalCnt, CommentContextMenu.OnCommentContextMenuListener listener) {
        this(myDataset, totalCnt, MAX_NOT_SETTING, false, listener);
    }

    /**
     * Returns null for the footer position, which equals mDataSet.size().
     */
    public CommentItem getItem(int position) {
        if (position < mDataSet.size()) {
            return mDataSet.get(position);
        }
        return null;
    }

    /**
     * Returns the first item whose id matches; each stored item must have a non-null id, or the
     * equals call throws.
     */
    public CommentItem getItem(String oid) {
        for (CommentItem item : mDataSet) {
            if (item.get_id().equals(oid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Copies the new values into every stored item with that id, keeping the same objects in
     * place, then redraws the whole list.
     */
    public void setItem(String oid, CommentItem item) {
        for (CommentItem one : mDataSet) {
            if (one.get_id().equals(oid)) {
                one.setItem(item);
            }
        }
        notifyDataSetChanged();
    }

    public void setCommentTotalCount(int totalCnt) {
        mTotalCnt = totalCnt;
        notifyDataSetChanged();
    }

    /**
     * Example with max 100: a total of 101 gives true; a total of 100 gives true only when isEqual
     * is set; any max of 0 or below always gives false.
     */
    public boolean isOverMax(boolean isEqual) {
        if (mMaxCnt > 0 && (mTotalCnt > mMaxCnt || (isEqual && mTotalCnt == mMaxCnt))) {
            return true;
        }
        return false;
    }

    public void setMaxCount(int cnt) {
        mMaxCnt = cnt;
        notifyDataSetChanged();
    }

    public void setContextMenuListener(CommentContextMenu.OnCommentContextMenuListener listener) {
        contextMenuListener = listener;
    }

    /**
     * Replaces the text for the deleted and the two blocked statuses with localized strings.
     */
    private String getStatusText(Context context, int status, String defaultText) {
        // Any other status keeps the item's own content.
        switch (status) {
            case Board.STATUS_DELETED:
                defaultText = context.getString(R.string.thread_comment_status_deleted);
                break;
            case Board.STATUS_BLOCKED_USER:
                defaultText = context.getString(R.string.thread_comment_status_blocked_by_user);
                break;
            case Board.STATUS_BLOCKED_MANAGER:
                defaultText = context.getString(R.string.thread_comment_status_blocked_by_manager);
                break;
        }
        return defaultText;
    }

    public RecyclerView.ViewHolder getItemViewHoler(ViewGroup parent) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_comment, parent, false);
        RecyclerView.ViewHolder vh = new ItemViewHolder(v);
        return vh;
    }

    /**
     * Comment and reply rows inflate the same layout; an unknown view type returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_COMMENT || viewType == VIEW_TYPE_REPLY) {
            vh = getItemViewHoler(parent);
        } else if (viewType == VIEW_TYPE_PROG) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_footer_progress, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    public void onItemViewBind(final ItemViewHolder holder, final int position) {
        holder.setValue(getItem(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            onItemViewBind((ItemViewHolder)holder, position);
        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder)holder).mProgress.setIndeterminate(true);
            // The spinner or end text is chosen per bind, so setEndOfPages takes effect on the
            // next rebind of the footer.
            if (mEndOfPages) {
                ((ProgressViewHolder)holder).setEndOfListTextVisible(true);
            } else {
                ((ProgressViewHolder)holder).setEndOfListTextVisible(false);
            }
            ((ProgressViewHolder)holder).setShow(isShowEndOfPages);
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so an empty list still has one row.
        return mDataSet.size() + 1;
    }

    public int getDataCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mDataSet.size()) {
            // 실제 데이터 포지션
            CommentItem item = getItem(position);
            // Depth 0 or 1 is a top-level comment; 2 and above is a reply.
            boolean isReply = (item.getDepth() <= 1) ? false : true;
            return isReply ? VIEW_TYPE_REPLY : VIEW_TYPE_COMMENT;
        } else {
            return VIEW_TYPE_PROG;
        }
    }

    /**
     * Appends as given, with no duplicate check, no ordering and no change notification.
     */
    public void addData(List<CommentItem> posts) {
        mDataSet.addAll(posts);
    }

    /**
     * Example: [A, A1(parent A), B] plus A2(parent A): the scan starts after A, skips A1 (same
     * parent) and stops at B, giving [A, A1, A2, B]. Posts with no parent found in the list go to
     * the end.
     */
    public void appendData(List<CommentItem> posts) {
        for (int i = 0; i < posts.size(); i++) {
            CommentItem post = posts.get(i);
            // Skips posts already present, as judged by CommentItem.equals.
            if (mDataSet.indexOf(post) >= 0) {
                continue;
            }
            // A parent missing from the list makes getItem return null, so indexOf gives -1 and
            // the post is appended.
            int parentIndex = mDataSet.indexOf(getItem(post.getParent_oid()));
            boolean added = false;

            if (parentIndex >= 0) {
                int listAppendStart = parentIndex + 1;
                for (int searchStart = listAppendStart; searchStart < mDataSet.size(); searchStart++) {
                    CommentItem check = mDataSet.get(searchStart);
                    // The first row with a different parent ends the run of siblings, so the post
                    // goes in just before it.
                    if (!post.getParent_oid().equals(check.getParent_oid())) {
                        mDataSet.add(searchStart, post);
                        added = true;
                        break;
                    }
                }
                // The siblings ran to the end of the list, so the post goes last.
                if (!added) {
                    mDataSet.add(post);
                }
            } else {
                mDataSet.add(post);
            }
        }
    }

    public void clearData() {
        if (mDataSet != null) {
            mDataSet.clear();
            mEndOfPages = false;
        }
    }

    public ArrayList<CommentItem> getDataSet() {
        return mDataSet;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show in
     * the adapter.
     */
    public void setDataSet(ArrayList<CommentItem> dataSet, boolean isNotShowProg) {
        mDataSet = dataSet;
        mEndOfPages = false;
        // Here a list of 500 or fewer items keeps the spinner in use; above that, the caller's
        // flag decides.
        if (mDataSet.size() <= 500) {
            mNotUsingProgress = false;
        } else {
            mNotUsingProgress = isNotShowProg;
        }
    }

    public void setEndOfPages(boolean isEndOfPages) {
        mEndOfPages = isEndOfPages;
    }

    public void showEndOfPage(boolean isShow) {
        isShowEndOfPages = isShow;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView ivReply;
        public TextView tvNickname;
        public TextView tvTime;
        public TextView tvContent;
        public ImageButton ibContextMenu;
        public View dimView;

        boolean isMine = false;

        public ItemViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            ivReply = (ImageView) rootView.findViewById(R.id.ivReply);
            tvNickname = (TextView) rootView.findViewById(R.id.tvNick);
            tvTime = (TextView) rootView.findViewById(R.id.tvTime);
            tvContent = (TextView) rootView.findViewById(R.id.tvComment);
            ibContextMenu = (ImageButton) rootView.findViewById(R.id.ibContextMenu);
            dimView = rootView.findViewById(R.id.blurLayout);
        }

        /**
         * Bound only for data positions, so item is never the footer's null.
         */
        public void setValue(final CommentItem item, final int position) {
            isMine = User.isMyId(item.getUser_oid());
            boolean isReply = (item.getDepth() <= 1) ? false : true;
            ivReply.setVisibility(isReply ? View.VISIBLE : View.GONE);
            rootView.setBackgroundResource(isMine ? R.color.blueBGAlpha50 : R.color.white);
            tvNickname.setText(item.getNickname());
            // created_at is in seconds, possibly fractional; for example 1.5 becomes 1500 ms.
            tvTime.setText(Util.getDateDifferFromUtcDate(rootView.getContext(), (long) (item.getCreated_at() * 1000.0), false));
            tvContent.setTextColor(tvContent.getContext().getResources().getColor(
                    !isValidStatus(item.getStatus()) ? R.color.textLightGrey : R.color.textBlack));
            tvContent.setText(
                    getStatusText(rootView.getContext(), item.getStatus(), item.getContent()));

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is anchored to the row's menu button and is opened only for
                    // normal-status items in an actionable list.
                    if (!mIsNotActionOfList && isValidStatus(item.getStatus())) {
                        CommentContextMenuManager.getInstance()
                                .toggleContextMenuFromView(
                                        ibContextMenu, (isMine || Util.isAdmin()), !TextUtils.isEmpty(item.getParent_oid())
                                        , isValidStatus(item.getStatus()), item, contextMenuListener
                                );
                    }
                }
            });

            // The button is hidden once the total strictly exceeds a set max, or when the user
            // neither owns the comment nor is an admin.
            if (!mIsNotActionOfList && !isOverMax(false) && (isMine || Util.isAdmin())) {
                ibContextMenu.setVisibility(View.VISIBLE);
                ibContextMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommentContextMenuManager.getInstance()
                                .toggleContextMenuFromView(
                                        v, isMine || Util.isAdmin(), !TextUtils.isEmpty(item.getParent_oid())
                                        , isValidStatus(item.getStatus()), item, contextMenuListener
                                );
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same width either way.
                ibContextMenu.setVisibility(View.INVISIBLE);
            }

            // Only the last data row is dimmed, and only when the total strictly exceeds the max.
            if (position == (mDataSet.size() - 1) && isOverMax(false)) {
                dimView.setVisibility(View.VISIBLE);
            } else {
                dimView.setVisibility(View.GONE);
            }

        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ProgressBar mProgress;
        public TextView mFooter;

        public ProgressViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            mProgress = (ProgressBar) rootView.findViewById(R.id.loading);
            mFooter = (TextView) rootView.findViewById(R.id.end_of_list);
            mFooter.setText("");
        }

        /**
         * Either the end text or the spinner shows, never both; the spinner also stays hidden when
         * mNotUsingProgress is set.
         */
        public void setEndOfListTextVisible(boolean visible) {
            if (visible) {
                mProgress.setVisibility(View.GONE);
                mFooter.setVisibility(View.VISIBLE);
            } else {
                if (!mNotUsingProgress) mProgress.setVisibility(View.VISIBLE);
                else mProgress.setVisibility(View.GONE);
                mFooter.setVisibility(View.GONE);
            }
        }

        public void setShow(boolean show) {
            rootView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the thread's top-level comment followed by its contiguous replies, or just the given
     * item if no parent is found.
     */
    public List<CommentItem> getReplyList(CommentItem commentItem) {
        List<CommentItem> replyPosts = new ArrayList<>();
        CommentItem parentItem = null;
        int parentIndex = 0;
        // An item with no parent id, or with depth below 2, is treated as the parent itself.
        if (TextUtils.isEmpty(commentItem.getParent_oid()) || commentItem.getDepth() < 2) {
            parentIndex = mDataSet.indexOf(commentItem);
            parentItem = commentItem;
        } else {
            // Scans backwards from the reply to its depth-1 parent; a reply missing from the list
            // gives index -1, so the loop does not run.
            for (int i = mDataSet.indexOf(commentItem); i >= 0; i--) {
                CommentItem item = mDataSet.get(i);
                if ((item.getDepth() == 1) && commentItem.getParent_oid().equals(item.get_id())) {
                    parentItem = item;
                    parentIndex = i;
                    break;
                }
            }
        }
        if (parentItem == null) {
            replyPosts.add(commentItem);
            return replyPosts;
        }

        replyPosts.add(parentItem);

        // Stops at the first row that is not a reply to this parent, so only the run directly
        // after the parent is collected.
        for (int i = parentIndex + 1; i < mDataSet.size(); i++) {
            CommentItem item = mDataSet.get(i);
            if ((item.getDepth() > 1) && parentItem.get_id().equals(item.getParent_oid())) {
                replyPosts.add(item);
            } else {
                break;
            }
        }

        return replyPosts;
    }

    // 상태값이 정상인가?
    private boolean isValidStatus(int itemStatus) {
        // Status 0 is the only normal status; any other value greys the text and blocks the menu.
        return (itemStatus == 0);
    }

}
