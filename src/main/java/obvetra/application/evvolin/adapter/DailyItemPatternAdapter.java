/*
 * Binds a list of DailyItemButton entries to a RecyclerView and draws each row as a single image.
 * The drawable is looked up through PatternHelper from the item's buttonId. Every row shares one
 * click listener and one long-click listener. Each row view carries its bound item as its tag, so
 * the listeners read the item back from the tapped view and pass it to the OnItemClickLIstener the
 * caller set. Rows are inflated from the layout given to the constructor, or from daily_item_main
 * by default.
 */
package obvetra.application.evvolin.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;

public class DailyItemPatternAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    public final static String TAG = "DailItemPatternAdapter";

    public interface OnItemClickLIstener{
        public void onItemClick(View view, DailyItemButtons.DailyItemButton dailyItemButton);
        public boolean onLongItemClick(View view, DailyItemButtons.DailyItemButton dailyItemButton);
    }

    public class DailyItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        public View rootView;

        public DailyItemViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            image = (ImageView) itemView.findViewById(R.id.item_img);

            // The shared listeners are attached once, when the holder is created. They learn which
            // item was tapped only from the tag that setValue stores on this view at each bind.
            rootView.setOnClickListener(mHolderClickListener);
            rootView.setOnLongClickListener(mHolderLongClickListener);
        }

        public void setValue(DailyItemButtons.DailyItemButton dailyItemButton, int position){
            // A null item, which getItem returns for positions past the end of the list, is passed
            // on as resource id -1. Which drawable that gives is decided by PatternHelper.
            int buttonResId = dailyItemButton != null ? dailyItemButton.buttonId : -1;

            // The tag is rewritten on every bind because a recycled view would otherwise still
            // carry the item from its previous position, and clicks would report that item.
            rootView.setTag(dailyItemButton);
            image.setImageResource(mPatternHelper.getToggleResId(mCtx, buttonResId));
        }
    }

    private Context mCtx;
    private PatternHelper mPatternHelper;
    private List<DailyItemButtons.DailyItemButton> mList;
    private OnItemClickLIstener mOnItemClickLIstener;
    @LayoutRes private int mResIdOfLayout;

    private View.OnClickListener mHolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnItemClickLIstener != null) mOnItemClickLIstener.onItemClick(view,
                    (DailyItemButtons.DailyItemButton) view.getTag());
        }
    };

    private View.OnLongClickListener mHolderLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (mOnItemClickLIstener != null)
                return mOnItemClickLIstener.onLongItemClick(view, (DailyItemButtons.DailyItemButton) view.getTag());
            // With no listener set, the long press is still reported as handled by returning true,
            // so no ordinary click is fired after it.
            return true;
        }
    };

    public DailyItemPatternAdapter(Context ctx, List<DailyItemButtons.DailyItemButton> patternList){
        this.mCtx = ctx;
        // PatternHelper is obtained through getInstance with this context and is used by every
        // bind to resolve the row image.
        this.mPatternHelper = PatternHelper.getInstance(ctx);
        this.mResIdOfLayout = R.layout.daily_item_main;
        this.mList = patternList;
    }

    public DailyItemPatternAdapter(Context ctx, List<DailyItemButtons.DailyItemButton> patternList, @LayoutRes int layoutId){
        this.mCtx = ctx;
        this.mPatternHelper = PatternHelper.getInstance(ctx);
        this.mResIdOfLayout = layoutId;
        this.mList = patternList;
    }

    public void setOnItemClickLIstener(OnItemClickLIstener listener){
        mOnItemClickLIstener = listener;
    }

    /**
     *
     * @param position The position of the item which need to get its data from the adapter
     * @return the item in given position, or null if there is no list or
     *         position >= adapter.getItemCount()
     * @throws IndexOutOfBoundsException if position < 0
     */
    public DailyItemButtons.DailyItemButton getItem(int position){
        if (mList == null || position >= mList.size()) return null;
        return mList.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mResIdOfLayout, parent, false);
        return new DailyItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because getItemViewType always returns 0 and onCreateViewHolder only ever
        // builds a DailyItemViewHolder.
        DailyItemViewHolder dailyItemViewHolder = (DailyItemViewHolder) holder;
        DailyItemButtons.DailyItemButton dailyItemButton = getItem(position);

        dailyItemViewHolder.setValue(dailyItemButton, position);
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty adapter with zero rows instead of failing.
        if(mList == null) return 0;
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
