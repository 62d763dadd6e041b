/*
 * Backs a picture grid whose position 0 is a camera tile and positions 1..n show mList images
 * shifted down by one. Selection is an ordered list of ImageFile objects matched by path through
 * ImageFile.equals, so each tile can show its 1-based pick order. select toggles a file and, once
 * mMax files are picked, shows a toast instead of adding; setData swaps the images but keeps
 * selections. setDefaultSelectedList restores picks by path and so must follow setData, and
 * getSelectedList returns paths in pick order.
 */
package evvolin.imagepicker.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import evvolin.imagepicker.R;
import evvolin.imagepicker.model.ImageFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_NORMAL = 1;

    /**
     * Returned by getSelectedIndex for a file not picked; -1 cannot clash with a list index.
     */
    private static final int NOT_SELECTED_FILE = -1;

    // 上下文，当前用于加载图片、系统服务
    private Context mContext;

    // 动态加载器
    private LayoutInflater mInflater;

    // 全部的文件列表
    private List<ImageFile> mList = new ArrayList<>();

    // 选中的文件列表
    private List<ImageFile> mSelectedList = new ArrayList<>();

    // 是否显示选中状态
    private boolean isShowSelectedAction = true;

    // 最多允许选择的数量
    private int mMax = 1;

    /*
    ====================================================================
                              外界方法
    ====================================================================
     */
    public ImageGridAdapter(Context context, int max) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Upper bound checked in select; with max 0 no file can be added through select.
        mMax = max;
    }


    public void select(ImageFile file) {
        // contains and remove use ImageFile.equals, so another object with the same path counts as
        // selected. Removing shifts later picks: with A, B, C selected, removing A renumbers B to
        // 1 and C to 2.
        if (mSelectedList.contains(file)) {
            mSelectedList.remove(file);
        } else {
            // 只有选择的数量小于最大值时才添加
            if (mMax > mSelectedList.size()) {
                // With mMax 3 and three files picked, the else branch shows the toast and returns
                // without a redraw.
                mSelectedList.add(file);
            } else {
                // 已经达到最大张数
                Toast.makeText(mContext, mContext.getString(R.string.error_already_done_selected_full, mMax), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedList() {
        // Builds a new list of paths in pick order; changing it does not affect the selection.
        ArrayList<String> result = new ArrayList<>();
        for (ImageFile file : mSelectedList) {
            result.add(file.path);
        }
        return result;
    }


    public void setShowSelectedAction(boolean showSelectedAction) {
        // Only stored; it takes effect when rows are next drawn, since no redraw is requested
        // here.
        isShowSelectedAction = showSelectedAction;
    }


    /**
     * A non-empty list is copied, so the clear on the next call leaves the caller's list (a
     * folder's images) intact. mSelectedList is not changed here, so earlier selections still
     * count toward mMax.
     */
    public void setData(List<ImageFile> mList) {
        this.mList.clear();
        if (null != mList && mList.size() > 0) {
            this.mList = new ArrayList<>(mList);
        } else {
            this.mList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Only paths found in the current data are added, so call this after setData. The mMax limit
     * is not applied here; a file already selected is not added again.
     */
    public void setDefaultSelectedList(List<String> list) {
        // list must be non-null. Each path is searched linearly in mList, so the cost grows with
        // both lengths.
        for (String path : list) {
            ImageFile image = getImageByPath(path);
            if (image != null && !mSelectedList.contains(image)) {
                mSelectedList.add(image);
            }
        }

        // Redraws whenever any file is selected, including selections made before this call.
        if (mSelectedList.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the first image with an equal path, or null when none matches or the list is empty;
     * every image's path must be non-null for the equals call.
     */
    private ImageFile getImageByPath(String path) {
        if ( mList != null && mList.size() > 0) {
            for (ImageFile image : mList) {
                if (image.path.equals(path)) {
                    return image;
                }
            }
        }
        return null;
    }


    // 注册监听
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Both observer overrides only delegate to BaseAdapter.
        super.registerDataSetObserver(observer);
    }

    // 反注册监听
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    /**
     * 获取当前列表中全部的文件
     *
     * @return 图片文件的数量
     */
    @Override
    public int getCount() {
        // 因为有拍摄图片在第一位置,所以需要+1
        return mList.size() + 1;
    }

    /**
     * 获取某个位置的文件
     *
     * @param i 列表的位置
     * @return 如果是在0位置则返回null（拍摄图片），其它返回图片文件
     */
    @Override
    public ImageFile getItem(int i) {
        // 0位置是拍摄图片的占位符
        if (0 == i) {
            // Camera placeholder, which has no ImageFile.
            return null;
        }
        // 上面预留了一个位置给拍摄图片，所以这里position需要-1
        return mList.get(i - 1);
    }

    /**
     * Linear search by equals that yields the 0-based pick order; the third file picked returns 2,
     * which the tile shows as "3".
     */
    public int getSelectedIndex(ImageFile file) {
        for (int i = 0; i < mSelectedList.size(); i++) {
            if (mSelectedList.get(i).equals(file)) {
                return i;
            }
        }
        return NOT_SELECTED_FILE;
    }

    /**
     * 获取某个位置的项目id
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // 如果是0的位置，赋予带有“相机”标志的视图
        if (getItemViewType(i) == TYPE_CAMERA) {
            // The camera tile inflates a new view on each call instead of reusing the passed one.
            view = mInflater.inflate(R.layout.list_item_camera, viewGroup, false);
        } else { // 其它位置，赋予图片视图
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_pic, viewGroup, false);
                holder = new ViewHolder(view);
                // The tag lets the else branch recover the holder when this view is recycled.
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (holder != null) {
                holder.set(getItem(i));
            }
        }
        return view;
    }

    // 获取ViewType
    @Override
    public int getItemViewType(int position) {
        // 如果是在第一个位置，那么为拍摄图片的占位符
        if (position == 0) {
            // Types 0 and 1 stay below getViewTypeCount's 2, the range the framework needs to
            // recycle views by type.
            return TYPE_CAMERA;
        }
        // 否则为图片
        return TYPE_NORMAL;
    }

    /**
     * 获取ViewType的数量，以此来区分列表是否需要分类
     */
    @Override
    public int getViewTypeCount() {

        return 2;
    }

    /**
     * 内部类，用于视图优化
     */
    class ViewHolder {
        ImageView source; // 图片
        View frame; // 遮罩
        TextView number; // 文字

        ViewHolder(View view) {
            source = (ImageView) view.findViewById(R.id.source);
            frame = view.findViewById(R.id.frame);
            number = (TextView) view.findViewById(R.id.num);
        }

        void set(ImageFile file) {
            // A null file leaves the tile unchanged.
            if (null == file) {
                return;
            }

            File image = new File(file.path);
            Glide.with(mContext)
                    .load(image)
                    .signature(new StringSignature(
                            String.valueOf(image.lastModified()))
                    )
                    .error(R.drawable.ic_error)
                    .into(source);

            // 设置选择状态
            int selectedIndex = getSelectedIndex(file);
            // When isShowSelectedAction is false the frame is hidden even for selected files, and
            // the number text is left as it was.
            if (isShowSelectedAction && selectedIndex != NOT_SELECTED_FILE) {
                frame.setVisibility(View.VISIBLE);
                number.setText(String.valueOf(selectedIndex + 1));
            } else {
                frame.setVisibility(View.GONE);
            }
        }
    }
}
