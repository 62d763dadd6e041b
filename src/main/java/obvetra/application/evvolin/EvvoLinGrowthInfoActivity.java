/*
 * Shows growth info for one month at a time, from month 0 to month 23, starting at a month derived
 * from a day count passed in the intent. onCreate turns that day count into a month index, sets up
 * a single-page ViewPager whose fragment is built for mCurrMonth, and sets up the previous and
 * next buttons. Each month change updates the label, makes the adapter replace its page, and
 * re-checks which buttons are enabled. Scroll callbacks slide the header up by at most the toolbar
 * height as content scrolls, then snap it fully shown or fully hidden when scrolling stops.
 */
package obvetra.application.evvolin;

import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import obvetra.application.evvolin.babytimescrollview.ObservableScrollViewCallbacks;
import obvetra.application.evvolin.babytimescrollview.ToolbarStateCallbacks;
import obvetra.application.evvolin.ui.SlidingTabLayout;

public class EvvoLinGrowthInfoActivity extends BaseActivity
        implements ObservableScrollViewCallbacks, ToolbarStateCallbacks {

    private final String TAG = "GrowthInfoActivity";

    /**
     * Months run from 0 to 23 inclusive, so there are 24 pages; the nav buttons keep mCurrMonth
     * inside this range.
     */
    private final int GROWTH_INFO_MONTH_START = 0;
    private final int GROWTH_INFO_MONTH_END = 23;

    float mWeight;
    int mDays;

    int mMonth;
    int mCurrMonth;

    private ImageButton mIbPrev;
    private ImageButton mIbNext;

    ViewPager mViewPager = null;

    SlidingTabLayout mSlidingTabLayout;
    MyViewPagerAdapter mViewPagerAdapter = null;

    private Toolbar mToolbar;
    private View mHeader;
    /**
     * Pixels the header is pushed up. It is kept between 0 and mToolbarHeight and is applied as
     * translationY = -mToolbarOffset.
     */
    private int mToolbarOffset = 0;
    private boolean mIsToolbarVisible = true;

    private int mToolbarHeight;
    private int mHeaderHeight;

    /**
     * Last absolute scrollY seen. onStopScroll uses it to always reveal the toolbar near the top.
     */
    private int mTotalScrolledDistance;
    private TextView mTvDays;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContents(R.layout.evvolin_growth_info);
        setAdsContainer(R.id.ads);

        SettingsUtil.initializeInstance(this);

        // Defaults to 1 when the extra is absent. Negative values are clamped to 0 before
        // SettingsUtil adjusts them.
        mDays = getIntent().getIntExtra("days", 1);
        if (mDays < 0) {
            mDays = 0;
        }

        mDays = SettingsUtil.getInstance().getGrowthDay(mDays);
        // For example, 45 days gives 45 / 30.4 = 1.48, which truncates to month 1.
        mMonth = getMonthFromDays(mDays);

        // Day counts past the last month are pinned to it. For example, 800 days gives month 26,
        // which is shown as 23. mMonth keeps the unclamped value.
        if (mMonth > GROWTH_INFO_MONTH_END) {
            mCurrMonth = GROWTH_INFO_MONTH_END;
        } else {
            mCurrMonth = mMonth;
        }


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mHeader = findViewById(R.id.growth_info_header);

        // Reads the theme's action bar size, falling back to 0 if it is unresolved. The TypedArray
        // must be recycled after use.
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        mToolbarHeight = (int)styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        // The header spans the toolbar plus an expanded area. Both heights are handed to every
        // fragment the adapter creates.
        mHeaderHeight = mToolbarHeight + (int)getResources().getDimension(R.dimen.growth_info_toolbar_expand_height);

        mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mViewPagerAdapter);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        mSlidingTabLayout.setDistributeEvenly(false);
        mSlidingTabLayout.setViewPager(mViewPager);
        // Tabs are hidden because the adapter only ever has one page.
        mSlidingTabLayout.setVisibility(View.GONE);

        mTvDays = (TextView) findViewById(R.id.tvDays);
        // The label shows the current month and the next one, for example 3 and 4 when mCurrMonth
        // is 3.
        mTvDays.setText(String.format(getString(R.string.from_n_month_to_next_month), mCurrMonth, mCurrMonth+1));

        mIbPrev = (ImageButton) findViewById(R.id.ibPrev);
        mIbPrev.setOnClickListener(onNav);

        mIbNext = (ImageButton) findViewById(R.id.ibNext);
        mIbNext.setOnClickListener(onNav);

        // The borderless ripple attribute is only resolved on Lollipop and later. Older versions
        // keep the layout's background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue outValue = new TypedValue();
            this.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
            int resource = outValue.resourceId;

            mIbPrev.setBackgroundResource(resource);
            mIbNext.setBackgroundResource(resource);
        }

        // The initial enable state must reflect the already-clamped starting month.
        setNavButtonEnabled();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The title uses the SettingsUtil-adjusted day count, not the month index.
        String title = String.format(getString(R.string.n_th_day_and_period), mDays);
        mToolbar.setTitle(title);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    View.OnClickListener onNav = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saving the old month lets a click at either bound do nothing instead of rebuilding
            // the page.
            int orgCurrMonth = mCurrMonth;

            switch (v.getId()) {
                case R.id.ibNext:
                    if (mCurrMonth < GROWTH_INFO_MONTH_END) {
                        mCurrMonth++;
                    }
                    break;
                case R.id.ibPrev:
                    if (mCurrMonth > GROWTH_INFO_MONTH_START) {
                        mCurrMonth--;
                    }
                    break;
                default:
                    break;
            }

            if (orgCurrMonth != mCurrMonth) {
                mTvDays.setText(String.format(getString(R.string.from_n_month_to_next_month), mCurrMonth, mCurrMonth+1));
                // getItemPosition returning POSITION_NONE, together with a month-based item id,
                // makes the pager drop the old fragment and call getItem for the new month.
                mViewPagerAdapter.notifyDataSetChanged();
                setNavButtonEnabled();
            }
        }
    };

    private void setNavButtonEnabled() {
        // Only the two endpoints disable a button. Because the range holds more than one month,
        // both buttons are never disabled at once.
        if (mCurrMonth == GROWTH_INFO_MONTH_START) {
            Util.setImageButtonEnabled(this, false, mIbPrev, R.drawable.ic_prev_circle_white);
            Util.setImageButtonEnabled(this, true, mIbNext, R.drawable.ic_next_circle_white);
        } else if (mCurrMonth == GROWTH_INFO_MONTH_END) {
            Util.setImageButtonEnabled(this, true, mIbPrev, R.drawable.ic_prev_circle_white);
            Util.setImageButtonEnabled(this, false, mIbNext, R.drawable.ic_next_circle_white);
        } else {
            Util.setImageButtonEnabled(this, true, mIbPrev, R.drawable.ic_prev_circle_white);
            Util.setImageButtonEnabled(this, true, mIbNext, R.drawable.ic_next_circle_white);
        }
    }

    class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * There is a single entry, so getCount is 1 and position is always 0.
         */
        private int TAB_TITLE_RES_IDS[] = new int[] { R.string.growth_info };

        @Override
        public Fragment getItem(int position) {
            // we are tab only one
            return EvvoLinDaysFragment.newInstance(mCurrMonth, mToolbarHeight, mHeaderHeight);
        }

        @Override
        public int getCount() {
            return TAB_TITLE_RES_IDS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLE_RES_IDS[position]);
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes every notifyDataSetChanged discard the existing page rather than keep it.
            return POSITION_NONE;
        }

        /**
         * The base adapter keeps a page's fragment under its item id and re-attaches it instead of
         * calling getItem(), so each month needs its own id.
         */
        @Override
        public long getItemId(int position) {
            return mCurrMonth;
        }

    }

    @Override
    public void onScrollChanged(int scrollY, int delta) {

        // The offset only grows while it is below the toolbar height on downward scrolls, and only
        // shrinks while it is above 0 on upward scrolls. A large delta can overshoot, so the
        // offset is clipped afterwards: with offset 50, height 56 and delta 20, it becomes 70 and
        // is then clipped to 56.
        if ((mToolbarOffset < mToolbarHeight && delta > 0) || (mToolbarOffset > 0 && delta < 0)) {
            mToolbarOffset += delta;
        }

        mTotalScrolledDistance = scrollY;

        clipToolbarOffset();
        ViewHelper.setTranslationY(mHeader, -mToolbarOffset);

    }

    @Override
    public void onStopScroll() {
        // Within one toolbar height of the top, the toolbar is always revealed.
        if (mTotalScrolledDistance < mToolbarHeight) {
            showToolbar();
        } else {
            if (mIsToolbarVisible) {
                // Snapping is asymmetric. A visible toolbar hides once it is pushed more than 10
                // px. A hidden toolbar reappears if more than 70 px of it is showing: with height
                // 168 and offset 90, 78 px is showing, so it is shown.
                if (mToolbarOffset > 10) {
                    hideToolbar();
                } else {
                    showToolbar();
                }
            } else {
                if ((float)mToolbarHeight - mToolbarOffset > 70 ) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }
        }
    }

    private void clipToolbarOffset() {
        if (mToolbarOffset > mToolbarHeight) {
            mToolbarOffset = mToolbarHeight;
        } else if (mToolbarOffset < 0) {
            mToolbarOffset = 0;
        }
    }

    private void showToolbar() {
        // The animation only runs when the header is actually displaced. The visibility flag is
        // updated either way.
        if (mToolbarOffset > 0) {
            // Cancelling first stops a running hide animation from fighting this one.
            ViewPropertyAnimator.animate(mHeader).cancel();
            ViewPropertyAnimator.animate(mHeader).translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            mToolbarOffset = 0;
        }
        mIsToolbarVisible = true;
    }

    private void hideToolbar() {
        // Mirrors showToolbar and animates the header up by exactly the toolbar height.
        if (mToolbarOffset < mToolbarHeight) {
            ViewPropertyAnimator.animate(mHeader).cancel();
            ViewPropertyAnimator.animate(mHeader).translationY(-mToolbarHeight).setInterpolator(new AccelerateInterpolator(2)).start();
            mToolbarOffset = mToolbarHeight;
        }
        mIsToolbarVisible = false;
    }

    @Override
    public boolean isToolbarHidden() {
        // Checks the view's real translation, so a header still animating upward does not count as
        // hidden until it reaches -mToolbarHeight.
        return ViewHelper.getTranslationY(mHeader) <= -mToolbarHeight;
    }

    private int getMonthFromDays(int days) {
        // month index starts with 0 (1st month)
        int month = (int) (days / 30.4f);
        if (month < 0) {
            month = 0;
        }
        return month;
    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.growth_info;
    }

}
