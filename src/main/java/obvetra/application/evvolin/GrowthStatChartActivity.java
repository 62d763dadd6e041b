/*
 * Shows a four-tab chart screen whose titles are the height, weight, head size and obesity
 * strings. MyViewPagerAdapter creates a GrowthStatChartFragment for each position, passing the
 * position and the full title array, and a SlidingTabLayout is bound to the pager. The opening tab
 * comes from SettingsUtil, and a toast warns when the current baby's gender is "U".
 * refreshViewPager re-attaches the adapter while keeping the current page.
 */
package obvetra.application.evvolin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.NonSwipeableViewPager;
import obvetra.application.evvolin.ui.SlidingTabLayout;

public class GrowthStatChartActivity extends BaseActivity {

    public static final String PREF_KEY_SELECTED_GROWTH_DATABASE_TABLE_NAME =
            "prefKeySelectedGrowthDatabase";
    private final String TAG = GrowthStatChartActivity.class.getSimpleName();

    private Toolbar mToolbar;
    NonSwipeableViewPager mViewPager = null;
    SlidingTabLayout mSlidingTabLayout;

    /**
     * Array order fixes each tab's index, from 0 for height to 3 for obesity, and that index is
     * handed to each fragment.
     */
    private String[] mTabTypes;

    MyViewPagerAdapter mViewPagerAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.growth_stat_chart_activity);
        setAdsContainer(R.id.ads);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mTabTypes = new String[]{getString(R.string.height), getString(R.string.weight),
                getString(R.string.head_size), getString(R.string.obesity)};

        mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());

        mViewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mViewPagerAdapter);

        mViewPager.setCurrentItem(SettingsUtil.getInstance().getFirstTabForGrowthChartInt());

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);

        BabyListItem babyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        // "U" marks a baby whose gender has not been set
        if (babyListItem != null
                && "U".equals(babyListItem.getBabyProfileResult().getGender())) {
            Util.showToast(this, getString(R.string.boy_data_is_used_because_sex_is_not_set));
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter from the pager and the pager from the tab strip before the base
        // class is destroyed, dropping the references between them.
        mViewPagerAdapter = null;
        mViewPager.setAdapter(null);
        mViewPager = null;

        mSlidingTabLayout.setViewPager(null);
        mSlidingTabLayout = null;

        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        refreshToolbarTitle();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    public void refreshViewPager() {

        refreshToolbarTitle();

        // ViewPager.setAdapter resets to the first page, so the index is saved first and restored
        // after the same adapter is attached again.
        int currentItem = mViewPager.getCurrentItem();
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setCurrentItem(currentItem);
    }

    private void refreshToolbarTitle() {
        String growthChartTitleStr = getString(R.string.growth_chart);
        mToolbar.setTitle(growthChartTitleStr);
    }

    @Override
    protected int getCurrentNavItemID() {
        // Reports R.id.growth_chart to BaseActivity as this screen's navigation item id.
        return R.id.growth_chart;
    }

    class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a new fragment on each call; any reuse of existing pages is left to the base
            // pager adapter.
            return GrowthStatChartFragment.newInstance(position, mTabTypes);
        }

        @Override
        public int getCount() {
            return mTabTypes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTypes[position];
        }
    }
}
