/*
 * Supplies rows for a folder list in which position 0 is a synthetic "view all" row and positions
 * 1..n map to mList entries shifted down by one. setData replaces or empties the folder list, and
 * setSelectIndex moves a single highlighted position; both call notifyDataSetChanged so getView
 * redraws. getView fills the first row from the summed image counts of all folders and the first
 * folder's cover, and hands other rows to ViewHolder.set. Covers load through Glide with the
 * file's last-modified time as the cache signature, so a rewritten file is not served from the old
 * cache entry.
 */
package evvolin.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evvolin.imagepicker.R;
import evvolin.imagepicker.model.Gallery;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    private List<Gallery> mList = new ArrayList<>();

    /**
     * Adapter position of the highlighted row, not an mList index; the default 0 highlights the
     * "view all" row.
     */
    int lastSelected = 0;

    public GalleryAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<Gallery> dirs) {
        // A non-empty list is held by reference, not copied. A null or empty one clears the
        // currently held list, which may be the list passed by an earlier call.
        if (null != dirs && dirs.size() > 0) {
            mList = dirs;
        } else {
            mList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for "view all": three folders give a count of 4, and an empty list still
        // gives 1.
        return mList.size() + 1;
    }

    @Override
    public Gallery getItem(int i) {
        // Position 0 has no folder behind it; position 2 returns mList.get(1).
        if (0 == i) {
            return null;
        }
        return mList.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled view already carries its holder as tag, set in the ViewHolder constructor.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_gallery, viewGroup, false);
            holder = new ViewHolder(view);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (holder != null) {
            // 设置全部图片
            if (i == 0) {
                holder.name.setText(R.string.view_all);
                holder.count.setText(String.format("%d", getTotalImageSize()));
                // With no folders no image is loaded, so the view keeps what it showed before;
                // otherwise the first folder's cover stands for all images.
                if (mList.size() > 0) {
                    Gallery g = mList.get(0);
                    if (g != null && g.cover != null) {
                        File f = new File(g.cover.path);
                        Glide.with(mContext)
                                .load(f)
                                .signature(new StringSignature(
                                        String.valueOf(f.lastModified()))
                                ).error(R.drawable.ic_error).into(holder.source);
                    } else {
                        Glide.with(mContext)
                                .load(R.drawable.ic_error)
                                .into(holder.source);
                    }
                }
            } else {
                holder.set(getItem(i), i);
            }

            // Row 0 never passes through ViewHolder.set, so the highlight is applied here for
            // every row.
            if (lastSelected == i) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    /**
     * 获取全部图片的数量
     */
    private int getTotalImageSize() {
        // Sums image counts over all folders, e.g. folders of 4 and 6 images give 10; requires
        // each folder's images list to be non-null.
        int result = 0;
        if (mList != null) {
            for (Gallery gallery : mList) {
                result += gallery.images.size();
            }
        }
        return result;
    }

    public void setSelectIndex(int i) {
        // Picking the already highlighted position returns early and skips a redraw.
        if (lastSelected == i) {
            return;
        }
        lastSelected = i;
        notifyDataSetChanged();
    }

    public int getSelectIndex() {
        return lastSelected;
    }


    /**
     * Caches one row's four child views and stores itself as the row's tag so getView can recover
     * it on reuse.
     */
    class ViewHolder {
        ImageView source;
        TextView name;
        TextView count;
        ImageView selected;

        ViewHolder(View view) {
            source = (ImageView) view.findViewById(R.id.source);
            name = (TextView) view.findViewById(R.id.name);
            count = (TextView) view.findViewById(R.id.count);
            selected = (ImageView) view.findViewById(R.id.checked);
            view.setTag(this);
        }

        void set(Gallery gallery, int index) {
            // A null folder leaves the row as it was; a folder without a cover likewise keeps the
            // previous image. index is the adapter position compared with lastSelected.
            if (null == gallery) {
                return;
            }

            name.setText(gallery.name);
            // 显示图片
            if (gallery.cover != null) {
                File f = new File(gallery.cover.path);
                Glide.with(mContext)
                        .load(f)
                        .signature(new StringSignature(
                                String.valueOf(f.lastModified()))
                        ).error(R.drawable.ic_error).into(source);
            }
            // 显示图片的数量
            count.setText(String.valueOf(
                    gallery.images == null ? 0 : gallery.images.size())
            );
            if (lastSelected == index) {
                selected.setVisibility(View.VISIBLE);
            } else {
                selected.setVisibility(View.INVISIBLE);
            }
        }
    }
}
