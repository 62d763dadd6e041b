/*
 * Backs a grid of baby icons. getView inflates the given layout or reuses a recycled view, finds
 * ivBaby, and setItems either loads the item's downloaded icon through the supplied Glide
 * RequestManager with a circle crop, or clears the view and shows the default profile drawable.
 */
package obvetra.application.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.CustomBitmapPool;

public class BabyListGridAdapter extends BaseAdapter {
	public static final String TAG = "BabyListGridAdapter";
	Context context;
	/**
	 * Held by reference, not copied, so changes to the caller's list show after
	 * notifyDataSetChanged.
	 */
	ArrayList<BabyListItem> mList;
	int layout;
	LayoutInflater inf;

	public RequestManager mGlide;

	public BabyListGridAdapter(Context context, int layout, ArrayList<BabyListItem> list,
			RequestManager glide) {
		this.context = context;
		this.layout = layout;
		this.mList = list;
		inf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mGlide =  glide;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			// Inflated without a parent, so layout parameters from the root of the layout file are
			// not applied.
			view = inf.inflate(layout, null);
		}
		ImageView babyIcon = (ImageView) view.findViewById(R.id.ivBaby);

		setItems(babyIcon, getItem(position));

		return view;
	}

	void setItems(ImageView v, Object object){
		BabyListItem item = (BabyListItem)object;
		if (item!=null){
			File remoteFile = item.getDownloadedImageForIcon();
			// The icon is loaded only when the downloaded file exists on disk; a null item, a null
			// file or a missing file all fall through to the default image.
			if (remoteFile != null && remoteFile.exists()){
				mGlide
						.load(item.getDownloadedImageForIcon())
						.bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
						.into(v);

				return;
			}
		}
		// Cancels any earlier Glide request on this recycled view, so a late load cannot replace
		// the default image.
		Glide.clear(v);
		v.setImageResource(R.drawable.icn_profile_default);
	}
}
