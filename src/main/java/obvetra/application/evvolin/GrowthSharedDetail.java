/*
 * Displays one shared growth-diary entry that arrives as a serialized GrowthDiary under the Intent
 * extra "GrowthDiary". onCreate binds the views, attaches a vertical image list, reads the entry
 * with initFromIntent and, when one was found, fills the screen through refreshUI. When none was
 * found, a toast is shown and the activity finishes. refreshUI converts the measurements, shows or
 * hides sections by the data present, and rebuilds mImageInfos, the list the inner
 * DetailImageAdapter reads, before notifying it. Each image row is fetched with Glide, and the
 * stored access token is sent as a cookie.
 */
package obvetra.application.evvolin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.data.GrowthDiary;
import obvetra.application.evvolin.model.ImageInfo;

public class GrowthSharedDetail extends BaseActivity {
    private static final String TAG = "GrowthSD";

    /**
     * Declares four action-name constants and an itemClick callback that takes the row position,
     * the clicked view and one such action string.
     */
    public interface GrowthDiaryItemClickListener {
        String ITEM_ACTION_LINK = "ClickLink";
        String ITEM_ACTION_MENU = "ClickMenu";
        String ITEM_ACTION_LIKES = "ClickLikes";
        String ITEM_ACTION_COMMENTS = "ClickComments";

        void itemClick(int position, View view, String action);
    }

    private String deviceId = null;
    private GrowthDiary mGrowthDiary;
    /**
     * Backing list for DetailImageAdapter: created empty in onCreate, then cleared and refilled by
     * refreshUI, so the adapter must be notified only after that rebuild.
     */
    private ArrayList<ImageInfo> mImageInfos;


    private NestedScrollView de_scrollView;
    private TextView de_tvName;
    private TextView de_tvDateFromDays;
    private TextView de_tvHeight;
    private TextView de_tvWeight;
    private TextView de_tvHead;
    private TextView de_tvGrowth;
    private TextView de_tvHeightUnit;
    private TextView de_tvWeightUnit;
    private TextView de_tvHeadUnit;
    private ViewGroup de_lyGrowth;
    private RecyclerView de_recyclerImage;
    private Toolbar mToolbar;

    private DetailImageAdapter de_imageAdapter;

    public GrowthSharedDetail() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.growth_shared_detail);
        setAdsContainer(R.id.ads);

        SettingsUtil.initializeInstance(this);

        de_scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        de_tvName = (TextView) findViewById(R.id.de_tvName);
        de_tvDateFromDays = (TextView) findViewById(R.id.de_tvDateFromDays);
        de_tvHeight = (TextView) findViewById(R.id.de_tvHeight);
        de_tvWeight = (TextView) findViewById(R.id.de_tvWeight);
        de_tvHead = (TextView) findViewById(R.id.de_tvHead);
        de_tvHeightUnit = (TextView) findViewById(R.id.de_tvHeightUnit);
        de_tvWeightUnit = (TextView) findViewById(R.id.de_tvWeightUnit);
        de_tvHeadUnit = (TextView) findViewById(R.id.de_tvHeadUnit);
        de_tvGrowth = (TextView) findViewById(R.id.de_tvGrowth);
        de_lyGrowth = (ViewGroup) findViewById(R.id.de_lyGrowth);
        de_recyclerImage = (RecyclerView) findViewById(R.id.de_imagesRecycler);

        mImageInfos = new ArrayList<ImageInfo>();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        de_recyclerImage.setLayoutManager(mLayoutManager);
        de_imageAdapter = new DetailImageAdapter();
        de_recyclerImage.setAdapter(this.de_imageAdapter);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        deviceId = Util.getDeviceUUID(getApplicationContext());

        initFromIntent(getIntent());

        // The activity is already finishing when no diary was passed
        if (mGrowthDiary != null) {
            refreshUI(mGrowthDiary);
        }

        // Asks the scroll view's parent to treat the scroll view itself as the focused child,
        // which moves focus off any view inside it.
        ViewParent parent = de_scrollView.getParent();
        parent.requestChildFocus(de_scrollView, de_scrollView);
    }

    /**
     * A null Intent leaves mGrowthDiary null with no toast and the activity running. An Intent
     * without the extra shows the unknown-error toast and finishes.
     */
    private void initFromIntent(Intent intent) {
        if (intent != null) {
            mGrowthDiary = (GrowthDiary) intent.getSerializableExtra("GrowthDiary");
            if (mGrowthDiary == null) {
                Util.showToast(this,
                        getString(R.string.export_error_code_unknown_error),
                        Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so this title replaces the one refreshUI set; both use
        // n_days with the entry's day count. With no entry, the title falls back to
        // public_diaries.
        if (mGrowthDiary != null) {
            mToolbar.setTitle(String.format(getString(R.string.n_days), mGrowthDiary.getDays()));
        } else {
            mToolbar.setTitle(getString(R.string.public_diaries));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_none, menu);

        return result;
    }

    /**
     * Must run after onCreate has bound the views and the adapter. It can be called again for
     * another entry, because it clears the image list before refilling it.
     */
    private void refreshUI(GrowthDiary d) {
        mToolbar.setTitle(getString(R.string.n_days, d.getDays()));

        de_tvName.setText(
                getString(R.string.format_string_and_bracket_string_with_space, d.getName(), d.getSex()));

        de_tvDateFromDays.setText(d.getDate_str());

        // Each measurement is converted from its stored unit, then formatted with
        // format_float_value_d_point_1 when the result is 10 or more and with
        // format_float_value_d_point_2 below that. For example, 75.3 takes the first format and
        // 9.5 the second. The unit label comes from UnitUtils with the application context, not
        // from the entry's own unit field.
        float convertedHeight = UnitUtils.convertLengthValue(d.getHeight(), d.getHeight_unit());
        if (convertedHeight >= 10) {
            de_tvHeight.setText(String.format(getString(R.string.format_float_value_d_point_1), (convertedHeight)));
        } else {
            de_tvHeight.setText(String.format(getString(R.string.format_float_value_d_point_2), (convertedHeight)));
        }
        de_tvHeightUnit.setText(UnitUtils.getLengthUnit(getApplicationContext()));

        float convertedWeight = UnitUtils.convertWeightValue(d.getWeight(), d.getWeight_unit());
        if (convertedWeight >= 10) {
            de_tvWeight.setText(String.format(getString(R.string.format_float_value_d_point_1), (convertedWeight)));
        } else {
            de_tvWeight.setText(String.format(getString(R.string.format_float_value_d_point_2), (convertedWeight)));
        }
        de_tvWeightUnit.setText(UnitUtils.getWeightUnit(getApplicationContext()));

        float convertedHead = UnitUtils.convertLengthValue(d.getHead_size(), d.getHead_size_unit());
        if (convertedHead >= 10) {
            de_tvHead.setText(String.format(getString(R.string.format_float_value_d_point_1), (convertedHead)));
        } else {
            de_tvHead.setText(String.format(getString(R.string.format_float_value_d_point_2), (convertedHead)));
        }
        de_tvHeadUnit.setText(UnitUtils.getLengthUnit(getApplicationContext()));

        de_tvGrowth.setText(d.getDesc());

        // The date row is shown only when getDate() is non-null, while its text comes from
        // getDate_str().
        if (d.getDate() == null) {
            de_tvDateFromDays.setVisibility(View.GONE);
        } else {
            de_tvDateFromDays.setVisibility(View.VISIBLE);
        }
        // The growth block is hidden only when both the raw, unconverted height and weight are
        // below 0.1; head size is not checked. For example, height 0 with weight 0.05 hides it,
        // while height 50 with weight 0 shows it.
        if (d.getHeight() < 0.1F && d.getWeight() < 0.1F) {
            de_lyGrowth.setVisibility(View.GONE);
        } else {
            de_lyGrowth.setVisibility(View.VISIBLE);
        }

        // The list is cleared in every case, so an entry without images leaves the adapter with
        // zero rows. Image ids become ServerImageInfo items in the order given.
        mImageInfos.clear();

        String[] thumbResourceIds = d.getImages();
        if (thumbResourceIds != null && thumbResourceIds.length > 0) {
            de_recyclerImage.setVisibility(View.VISIBLE);
            for (String thumbResourceId : thumbResourceIds) {
                ImageInfo.ServerImageInfo imageInfo = new ImageInfo.ServerImageInfo(thumbResourceId);
                mImageInfos.add(imageInfo);
            }
        } else {
            de_recyclerImage.setVisibility(View.GONE);
        }
        // Notified in both branches, so the adapter's count, mImageInfos.size(), matches the
        // rebuilt list.
        de_imageAdapter.notifyDataSetChanged();
    }

    /**
     * Non-static inner adapter that reads the activity's mImageInfos directly and holds no list of
     * its own, so getItem and getItemCount reflect the latest refreshUI.
     */
    public class DetailImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ImageInfo getItem(int position) {
            return mImageInfos.get(position);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView iv;

            public ItemViewHolder(View view, int type) {
                super(view);
                iv = (ImageView) view.findViewById(R.id.iv);
                view.setTag(iv);
            }

            public void setValue(ImageInfo imageInfo) {
                // getServerImageId() is used as the URL, and a Cookie header "token=" plus the
                // stored access token is read on each bind. Glide shows img_placeholder_thread
                // while loading and ic_error if the load fails.
                GlideUrl glideUrl = new GlideUrl(imageInfo.getServerImageId(), new LazyHeaders.Builder()
                        .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                        .build());
                Glide.with(iv.getContext())
                        .load(glideUrl)
                        .placeholder(R.drawable.img_placeholder_thread)
                        .error(R.drawable.ic_error)
                        .into(iv);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_growth_detail_image, parent, false);
            return new ItemViewHolder(view, viewType);
        }

        public void onItemViewBind(ItemViewHolder holder, int position) {
            holder.setValue(getItem(position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder creates only ItemViewHolder instances.
            onItemViewBind((ItemViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return mImageInfos.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, so 0 is returned for every position and passed to
            // ItemViewHolder as its type.
            return 0;
        }
    }

    @Override
    protected int getCurrentNavItemID() {
        // Returns -1 instead of a navigation item id such as R.id.growth_chart, which
        // GrowthStatChartActivity returns.
        return -1;
    }

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public final boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
}
