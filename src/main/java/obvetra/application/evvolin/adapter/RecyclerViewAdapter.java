/*
 * Base adapter for a paged list that shows favorite items first, then regular items, then one
 * footer row. The footer holds a progress bar or an end-of-list text. Subclasses create and bind
 * the holders for favorite and regular rows. The base class picks the view type from the position
 * and draws the footer itself. Callers add each loaded page with addData, which may set the
 * end-of-pages flag that the footer reads when it is bound. None of the data methods notify the
 * RecyclerView, so callers must call a notify method after changing the data.
 */
package obvetra.application.evvolin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;

public abstract class RecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar mProgress;
        public TextView mEndOfList;
        public ProgressViewHolder(View v) {
            super(v);
            mProgress = (ProgressBar) v.findViewById(R.id.loading);
            mEndOfList = (TextView) v.findViewById(R.id.end_of_list);
        }

        public void setEndOfListTextVisible(boolean isVisible){
            if(isVisible) {
                mProgress.setVisibility(View.GONE);
                mEndOfList.setVisibility(View.VISIBLE);
            } else{
                mProgress.setVisibility(View.VISIBLE);
                mEndOfList.setVisibility(View.GONE);
            }
        }
    }

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_PROG = 1;
    private final int VIEW_TYPE_FAVORITE = 2;
    private int mItemPerPage;
    private boolean mEndOfPages;
    private ArrayList<T> mDataSet;
    private ArrayList<T> mFavoriteDataSet;

    public RecyclerViewAdapter(List<T> dataSet, int itemPerPage) {
        // The given list is copied, so later changes to the caller's list do not reach the
        // adapter. A null list starts the adapter empty.
        if(dataSet != null) mDataSet = new ArrayList<>(dataSet);
        else mDataSet = new ArrayList<>();
        mFavoriteDataSet = new ArrayList<>();
        mItemPerPage = itemPerPage;
    }

    public abstract RecyclerView.ViewHolder getItemViewHoler(ViewGroup parent);

    public abstract void onItemViewBind(RecyclerView.ViewHolder holder, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_ITEM:
            // Favorite and regular rows use the same holder, created by the subclass. Only the
            // footer uses progress_item.
            case VIEW_TYPE_FAVORITE: {
                return getItemViewHoler(parent);
            }
            case VIEW_TYPE_PROG: {
                return new ProgressViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.progress_item, parent, false));
            }
        }

        // Never reached for the three types that getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only holders that extend ItemViewHolder are passed to the subclass for binding. The
        // position is passed through unchanged, so it counts the favorite rows that come before
        // it.
        if(holder instanceof RecyclerViewAdapter.ItemViewHolder){
            onItemViewBind(holder, position);
        } else if (holder instanceof RecyclerViewAdapter.ProgressViewHolder) {
            ProgressViewHolder viewHolder = (ProgressViewHolder) holder;
            viewHolder.mProgress.setIndeterminate(true);

            // The footer shows the end-of-list text once mEndOfPages is set, and the spinning
            // progress bar until then.
            if(mEndOfPages) viewHolder.setEndOfListTextVisible(true);
            else viewHolder.setEndOfListTextVisible(false);
        }
    }

    // favorites, then regular items, then one progress footer
    @Override
    public int getItemCount() {
        return mDataSet.size() + mFavoriteDataSet.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 2 favorites and 3 items: positions 0 and 1 are favorites, 2 to 4 are
        // items, and 5 is the footer.
        if(position < mFavoriteDataSet.size()) return VIEW_TYPE_FAVORITE;
        return position < mDataSet.size() + mFavoriteDataSet.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_PROG;
    }

    public void addData(List<T> data){
        if(mDataSet != null) {
            mDataSet.addAll(data);

            // This compares the size of the new page, not the total size. With 20 per page, pages
            // of 20 and then 5 set the flag on the second page. No notify is done here.
            if(data.size() < mItemPerPage) mEndOfPages = true;
        }
    }

    public void clearData(){
        if(mDataSet != null){
            mDataSet.clear();
            // Resetting the flag makes the footer show the progress bar again, ready for a fresh
            // load from the first page.
            mEndOfPages = false;
        }
    }

    public void addFavoriteData(T data){
        if(mFavoriteDataSet != null){
            mFavoriteDataSet.add(data);
        }
    }

    public abstract void removeFavoriteData(T data);

    public ArrayList<T> getDataSet(){
        return mDataSet;
    }

    public ArrayList<T> getFavoriteDataSet(){return mFavoriteDataSet;}

    public void setDataSet(ArrayList<T> dataSet){
        // Stores the given list itself without copying it, so the caller's later changes to that
        // list appear in the adapter.
        mDataSet = dataSet;
    }

    public void setFavoriteDataSet(ArrayList<T> dataSet){mFavoriteDataSet = dataSet;}

    public boolean isEndOfPages() {
        return mEndOfPages;
    }

    public void setEndOfPages(boolean isEndOfPages) {
        this.mEndOfPages = isEndOfPages;
    }
}
