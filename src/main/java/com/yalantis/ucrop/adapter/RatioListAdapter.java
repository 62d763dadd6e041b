/*
 * Supplies AspectRatio items to an adapter-backed widget, inflating one row layout per new view
 * and showing each ratio in an AspectRatioTextView. setData swaps the backing list and notifies
 * observers, and getView reuses recycled rows through a ViewHolder kept as the view's tag, which
 * avoids calling findViewById again.
 */
package com.yalantis.ucrop.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.yalantis.ucrop.R;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.view.widget.AspectRatioTextView;

import java.util.ArrayList;
import java.util.List;

public class RatioListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<AspectRatio> mList = new ArrayList<>();

    public RatioListAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A non-empty list is stored by reference, not copied, so later changes the caller makes to it
     * show up here; null or empty clears the current list instead.
     */
    public void setData(List<AspectRatio> list) {
        if(list != null && list.size() > 0) {
            mList = list;
        } else
            mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public AspectRatio getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.ucrop_aspect_ratio_customized, parent, false);
            holder = new ViewHolder(view);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // A recycled view with no tag gets no binding and is returned as it is.
        if (holder != null) holder.set(getItem(position));
        return view;
    }

    class ViewHolder {

        AspectRatioTextView tv;

        ViewHolder(View view) {
            tv = (AspectRatioTextView) view.findViewById(R.id.tv);
            // The active colour is applied once when the holder is created; set only changes the
            // ratio afterwards.
            tv.setActiveColor(ContextCompat.getColor(mContext, R.color.ucrop_color_active));
            view.setTag(this);
        }

        void set(AspectRatio ratio) {

            tv.setAspectRatio(ratio);

        }
    }
}
