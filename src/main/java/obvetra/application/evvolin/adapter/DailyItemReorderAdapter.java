/*
 * Binds a list of DailyItemButton entries to a RecyclerView. Each row shows the entry's own icon
 * resource and, when showTitle was set at construction, its title text. Every row shares one click
 * listener and one long-click listener. The item for a tapped row is read back from the tag that
 * setValue stores on the row view, then handed to the caller's OnItemClickLIstener. A static
 * helper lets callers change the image of any row view that contains item_img, such as the view
 * passed to a click callback.
 */
package obvetra.application.evvolin.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.model.DailyItemButtons;

public class DailyItemReorderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    public final static String TAG = "DailyItemReorderAdapter";

    public interface OnItemClickLIstener{
        public void onItemClick(View view, DailyItemButtons.DailyItemButton dailyItemButton);
        public boolean onLongItemClick(View view, DailyItemButtons.DailyItemButton dailyItemButton);
    }

    public class DailyItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ImageView image;
        public View rootView;

        public DailyItemViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            titleText = (TextView) itemView.findViewById(R.id.item_title);
            image = (ImageView) itemView.findViewById(R.id.item_img);

            rootView.setOnClickListener(mHolderClickListener);
            rootView.setOnLongClickListener(mHolderLongClickListener);
        }

        public void setValue(DailyItemButtons.DailyItemButton dailyItemButton, int position){
            // A null item, which getItem returns for positions past the end, is logged and
            // skipped. The view then keeps the tag, title and image from whatever it showed last.
            if (dailyItemButton == null) {
                Log.e(TAG, "dailyItemButton is null!");
                return;
            }

            rootView.setTag(dailyItemButton);
            // mShowTitle is fixed by the constructor. The title is hidden with GONE rather than
            // left empty, so it also gives up its space in the layout.
            if(mShowTitle) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(dailyItemButton.resTitle);
            } else {
                titleText.setVisibility(View.GONE);
            }
            image.setImageResource(dailyItemButton.resIcon);
        }
    }

    private Context mCtx;
    private List<DailyItemButtons.DailyItemButton> mList;
    private OnItemClickLIstener mOnItemClickLIstener;
    @LayoutRes private int mResIdOfLayout;
    /**
     * The default of true is always overwritten, because both constructors assign showTitle.
     */
    private boolean mShowTitle = true;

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
            // Returning true with no listener marks the long press as consumed, so no click
            // follows it.
            return true;
        }
    };

    public DailyItemReorderAdapter(Context ctx, List<DailyItemButtons.DailyItemButton> patternList, boolean showTitle){
        this.mCtx = ctx;
        this.mResIdOfLayout = R.layout.daily_item_main;
        this.mShowTitle = showTitle;
        this.mList = patternList;
    }

    public DailyItemReorderAdapter(Context ctx, List<DailyItemButtons.DailyItemButton> patternList, @LayoutRes int layoutId, boolean showTitle){
        this.mCtx = ctx;
        this.mResIdOfLayout = layoutId;
        this.mShowTitle = showTitle;
        this.mList = patternList;
    }

    /**
     * Looks up item_img inside the given view, so it works on a row view passed to a click
     * callback. A view without that id is left unchanged and only an error is logged.
     */
    public static void setImageResourceOfItemImage(View view, int res){
        ImageView image = (ImageView) view.findViewById(R.id.item_img);
        if(image != null)
            image.setImageResource(res);
        else
            Log.e(TAG, "Can not find ImageView by R.id.item_image!");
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
        // The cast holds because getItemViewType always returns 0 and onCreateViewHolder only
        // creates DailyItemViewHolder.
        DailyItemViewHolder dailyItemViewHolder = (DailyItemViewHolder) holder;
        DailyItemButtons.DailyItemButton dailyItemButton = getItem(position);

        dailyItemViewHolder.setValue(dailyItemButton, position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of an exception.
        if(mList == null) return 0;
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
