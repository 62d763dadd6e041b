/*
 * Subclasses call inflateContents during setup; it fills the drawer shell, attaches the navigation
 * listener and draws the header. While the screen is resumed it listens to BabyListManager and
 * redraws the header on each baby change, posting the work through runOnUiThread. A drawer tap
 * closes the drawer, maps the item id to an intent, records an analytics event and starts that
 * screen; every screen except EvvoLin then finishes itself. The ad area depends on the flag
 * mAdlibDisabled and the remove-ads purchase, and setAdsContainer and disableAdlib honour the flag
 * whichever of them runs first.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.iab_util.product.RemoveAdProduct;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.CustomBitmapPool;

/**
 * Base of the drawer screens. inflateContents puts the page next to a navigation drawer whose
 * header shows the current baby and whose items open the app's main screens; the item of this
 * screen is the one getCurrentNavItemID returns (-1 for none). It also keeps the baby list
 * adapter used by the baby switchers and the ad area of the page.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private View mAdsContainer;
    /**
     * Set by disableAdlib and never cleared; setAdsContainer reads it, so an ad area found later
     * stays hidden too.
     */
    private boolean mAdlibDisabled = false;

    /**
     * Null until getBabyListAdapter runs; each call replaces it with a new adapter over a fresh
     * copy of the list.
     */
    protected BabyListAdapter mBabyListAdapter;

    /**
     * @return the drawer item id of this screen, or -1 when the screen has none
     */
    protected abstract int getCurrentNavItemID();

    /**
     * Sets the drawer shell as content view and inflates layoutResId into it.
     */
    protected void inflateContents(int layoutResId) {
        // Must run before the drawer is used: mDrawerLayout and mNavigationView stay null until
        // here, which onBackPressed and updateNavigationHeader check for.
        setContentView(R.layout.base_activity);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.base_drawer_layout);
        FrameLayout content = (FrameLayout) findViewById(R.id.base_content);
        // attachToRoot is true, so the page's views become children of the base_content frame
        // inside the drawer.
        getLayoutInflater().inflate(layoutResId, content, true);

        mNavigationView = (NavigationView) findViewById(R.id.base_nav_view);
        mNavigationView.setNavigationItemSelectedListener(mNavigationListener);
        // A screen returning -1 skips setCheckedItem, so this code checks no item for it.
        int currentId = getCurrentNavItemID();
        if (currentId != -1) {
            mNavigationView.setCheckedItem(currentId);
        }
        updateNavigationHeader();
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Returning true shows the tapped item as selected; false, for an id getNavigationIntent does
     * not know, leaves the selection as it was.
     */
    private final NavigationView.OnNavigationItemSelectedListener mNavigationListener =
            new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            int id = item.getItemId();
            // Tapping the item of the current screen only closes the drawer and starts nothing.
            if (id == getCurrentNavItemID()) {
                return true;
            }
            Intent intent = getNavigationIntent(id);
            if (intent == null) {
                return false;
            }
            Util.sendGAEvent(getApplication(), TAG, "Navigation", String.valueOf(item.getTitle()));
            startActivity(intent);
            // Screens opened from the drawer replace each other; the home screen stays below.
            if (!(BaseActivity.this instanceof EvvoLin)) {
                finish();
            }
            return true;
        }
    };

    /**
     * Maps a drawer menu id to the intent of its screen, or null for any other id. The home intent
     * uses CLEAR_TOP with SINGLE_TOP so a running EvvoLin is brought back and the screens above it
     * closed, instead of a second copy being stacked. The three growth screens get the current
     * baby's age in days as the "days" extra, read at the moment of the tap.
     */
    private Intent getNavigationIntent(int id) {
        Intent intent;
        if (id == R.id.home) {
            intent = new Intent(this, EvvoLin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if (id == R.id.pattern) {
            intent = EvvoLinPatternActivity.getIntent(this);
        } else if (id == R.id.stat) {
            intent = EvvoLinStatMainActivity.getIntent(this);
        } else if (id == R.id.register_alarm) {
            intent = new Intent(this, AlarmMain.class);
        } else if (id == R.id.growth_diary) {
            intent = new Intent(this, Growth.class);
            intent.putExtra("days", getDaysOfCurrentBaby());
        } else if (id == R.id.public_diaries) {
            intent = new Intent(this, GrowthShared.class);
            intent.putExtra("days", getDaysOfCurrentBaby());
        } else if (id == R.id.growth_info) {
            intent = new Intent(this, EvvoLinGrowthInfoActivity.class);
            intent.putExtra("days", getDaysOfCurrentBaby());
        } else if (id == R.id.growth_report) {
            intent = new Intent(this, GrowthReportActivity.class);
        } else if (id == R.id.growth_chart) {
            intent = new Intent(this, GrowthStatChartActivity.class);
        } else if (id == R.id.health) {
            intent = new Intent(this, HealthReportActivity.class);
        } else if (id == R.id.base_nav_vaccine) {
            intent = VaccineActivity.createIntent(this);
        } else if (id == R.id.baby_music_box) {
            intent = new Intent(this, LullabyActivity.class);
        } else if (id == R.id.thread) {
            intent = new Intent(this, ThreadActivity.class);
        } else if (id == R.id.base_nav_settings) {
            intent = new Intent(this, SettingsActivity.class);
        } else {
            return null;
        }
        return intent;
    }

    private int getDaysOfCurrentBaby() {
        return (int) EvvoLinUtils.getDaysFromBirth(BabyListManager.getInstance().getCurrentBabyId());
    }

    /**
     * Shows the current baby (photo, name, age, my relation) in the drawer header.
     */
    private void updateNavigationHeader() {
        // Also reached from onResume and onBabySelected, which may run before inflateContents or
        // with a header-less layout; both cases return without touching views.
        if (mNavigationView == null || mNavigationView.getHeaderCount() == 0) {
            return;
        }
        View header = mNavigationView.getHeaderView(0);
        ImageView ivBaby = (ImageView) header.findViewById(R.id.base_nav_header_image);
        TextView tvName = (TextView) header.findViewById(R.id.base_nav_header_name);
        TextView tvAge = (TextView) header.findViewById(R.id.base_nav_header_age);
        TextView tvRelation = (TextView) header.findViewById(R.id.base_nav_header_relation);

        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        // No current baby, or one without a profile: every header field is reset to the
        // placeholder so values of a previous baby do not remain.
        if (item == null || item.getBabyProfileResult() == null) {
            tvName.setText(R.string.base_nav_header_no_baby);
            tvAge.setText("");
            tvRelation.setText("");
            ivBaby.setImageResource(R.drawable.icn_profile_default);
            return;
        }
        tvName.setText(item.getBabyName());
        tvAge.setText(BabyListItem.getCountOfDateForNavigationDrawer(this, item.getBabyProfileResult()));
        tvRelation.setText(item.getRelationForNavigationDrawer(this));
        loadBabyIcon(this, item, ivBaby);
    }

    /**
     * Static so the adapter rows can share it. Glide.clear cancels a load still pending for a
     * recycled view, so a late photo cannot replace the default icon set right after.
     */
    private static void loadBabyIcon(Context context, BabyListItem item, ImageView imageView) {
        if (item != null && item.isImageAvailable()) {
            Glide.with(context).load(item.getDownloadedImageForIcon())
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(imageView);
        } else {
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.icn_profile_default);
        }
    }

    private final BabyListManager.onChangedBabyListListener mBabyListListener =
            new BabyListManager.onChangedBabyListListener() {
        @Override
        public void onChangedBabyList() {
            // Header views may only be touched on the UI thread, so the refresh is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNavigationHeader();
                }
            });
        }

        @Override
        public void onChangedCurrentBaby() {
            // A change of the current baby is handled like a list change: the header is redrawn.
            onChangedBabyList();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only between onResume and onPause; the direct refresh picks up any change made
        // while the screen was paused.
        BabyListManager.getInstance().registChangeListener(mBabyListListener);
        updateNavigationHeader();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the manager stops notifying this screen
        // while it is paused.
        BabyListManager.getInstance().unregistChangeListener(mBabyListListener);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only then leaves the screen.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The toolbar's up arrow goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ----- babies -----

    /**
     * Fills mBabyListAdapter with the babies of BabyListManager.
     */
    protected BabyListAdapter getBabyListAdapter() {
        // The list is copied, so later changes in BabyListManager do not reach the adapter until
        // this is called again; a null list gives an empty adapter.
        ArrayList<BabyListItem> items = BabyListManager.getInstance().getBabyListItems();
        mBabyListAdapter = new BabyListAdapter(this,
                items == null ? new ArrayList<BabyListItem>() : new ArrayList<>(items));
        return mBabyListAdapter;
    }

    /**
     * Makes the given baby the current one. Subclasses reload their data after calling super.
     */
    protected void onBabySelected(BabyListItem item) {
        // A null item changes nothing but still redraws the header.
        if (item != null) {
            Log.i(TAG, "onBabySelected: " + item.getBabyId());
            BabyListManager.getInstance().setCurrentBabyId(item.getBabyId());
        }
        updateNavigationHeader();
    }

    /**
     * Rows of icon and name for the baby switchers.
     */
    protected static class BabyListAdapter extends BaseAdapter {
        private final Context mContext;
        private final ArrayList<BabyListItem> mItems;

        BabyListAdapter(Context context, ArrayList<BabyListItem> items) {
            mContext = context;
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        public BabyListItem getItemAt(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as id, so ids follow the order of the list rather than the
            // babies.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row and inflates one only when none is given.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.base_baby_list_item, parent, false);
            }
            BabyListItem item = getItemAt(position);
            ((TextView) view.findViewById(R.id.base_baby_name)).setText(item.getBabyName());
            loadBabyIcon(mContext, item, (ImageView) view.findViewById(R.id.base_baby_icon));
            return view;
        }
    }

    // ----- ads -----

    /**
     * Hook for screens that set up the ad platforms (EvvoLin binds them in AdlibConfig).
     */
    protected void initAds() {
    }

    /**
     * The view viewId of the page is the ad area. It is hidden when the remove-ads product was
     * bought or ads were disabled on this screen.
     */
    protected void setAdsContainer(int viewId) {
        // Must be called after the content view holds viewId. A missing view only logs a warning,
        // and mAdsContainer stays null so disableAdlib has nothing to hide.
        mAdsContainer = findViewById(viewId);
        if (mAdsContainer == null) {
            Log.w(TAG, "no ads container in " + getClass().getSimpleName());
            return;
        }
        // Ads show only when this screen did not disable them and the remove-ads product was not
        // bought.
        boolean showAds = !mAdlibDisabled && !RemoveAdProduct.isPurchased(this);
        mAdsContainer.setVisibility(showAds ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the ad area for the rest of this screen's life (e.g. under the tutorial).
     */
    protected void disableAdlib() {
        // The flag is set even when no ad area exists yet, so a later setAdsContainer keeps it
        // hidden.
        mAdlibDisabled = true;
        if (mAdsContainer != null) {
            mAdsContainer.setVisibility(View.GONE);
        }
    }
}
