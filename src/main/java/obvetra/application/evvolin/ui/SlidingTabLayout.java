/*
 * setViewPager hooks one InternalPageChangeListener onto the pager and builds a tab view for each
 * adapter page inside a single TabStrip child. The pager's callbacks then move three things
 * together: each tab's selected state, the strip's selected position and offset (from which
 * TabStrip.onDraw places the bar), and the scroll of this view; each callback is then passed on to
 * the host's listener. SlidingTabPagerAdapter supplies titles and the optional settings icon, and
 * tracks live fragments. Tabs are built only inside setViewPager, so setCustomTabView and
 * setDistributeEvenly must be called before it, and the pager's adapter must already be set.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A scrollable row of tabs, one per page of a ViewPager, with a bar under the selected tab that
 * follows the pager while it scrolls. A tap on a tab selects its page. When the pager's adapter
 * is a SlidingTabPagerAdapter that asks for it, a settings icon ends the row.
 *
 * Page changes reach the listener given to setOnPageChangeListener. Once the pager has been laid
 * out, the listener also hears onPageSelected for the page shown first, so that page is resumed
 * like any page selected later.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final String TAG = "SlidingTabLayout";

    /**
     * Both sizes are in dp and are turned into pixels with the screen density when used.
     */
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int TAB_PADDING_DP = 16;

    /**
     * 0 means no custom layout was given, so each tab is a default TextView.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * A single instance, so the same object can be removed from a pager that is being replaced.
     */
    private final InternalPageChangeListener mInternalListener = new InternalPageChangeListener();
    /**
     * Reset by setViewPager, so a newly attached pager gets its own first-page report.
     */
    private boolean mFirstPageReported = false;

    private final TabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // setFillViewport lets the strip stretch to the full width when the tabs are narrower,
        // which setDistributeEvenly's weights need.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Each tab is inflated from layoutResId and its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Colours are used in turn by tab position, so one colour gives every tab the same bar.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * With true every tab gets the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set first. Null detaches the
     * current pager and clears the tabs.
     */
    public void setViewPager(ViewPager viewPager) {
        // The listener leaves the old pager before the tabs are cleared, so the old pager no
        // longer moves this strip.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        mFirstPageReported = false;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalListener);
            populateTabStrip();
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // At density 2 this is 32 px at the sides and 16 px top and bottom.
        int padding = dpToPx(TAB_PADDING_DP);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            Log.w(TAG, "populateTabStrip: the pager has no adapter");
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            // Inflated with attachToRoot false so the strip's layout params are created but the
            // view is added only below. If textViewId is not found, the title view stays null and
            // the instanceof check below is the fallback.
            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            }
            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }
            if (tabTitleView == null && tabView instanceof TextView) {
                tabTitleView = (TextView) tabView;
            }

            // A view inflated against the strip already carries LinearLayout params; the default
            // TextView has none, so it gets wrap-content width and full height.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // Width 0 with weight 1 splits the free width equally among the tabs.
            if (mDistributeEvenly) {
                lp.width = 0;
                lp.weight = 1;
            }
            tabView.setLayoutParams(lp);

            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }

            // Each tab's click listener keeps its own copy of the index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Marks the tab of the page already shown; later changes go through onPageSelected.
            tabView.setSelected(i == mViewPager.getCurrentItem());

            mTabStrip.addView(tabView);
        }

        // The icon is added after the tabs, so the strip then holds one child more than the
        // adapter has pages.
        if (adapter instanceof SlidingTabPagerAdapter) {
            SlidingTabPagerAdapter tabAdapter = (SlidingTabPagerAdapter) adapter;
            if (tabAdapter.isUseSetting()) {
                ImageView settingView = new ImageView(getContext());
                settingView.setImageResource(tabAdapter.getSettingResId());
                settingView.setScaleType(ImageView.ScaleType.CENTER);
                // Half the tab padding, 8 dp, at each side.
                int padding = dpToPx(TAB_PADDING_DP / 2);
                settingView.setPadding(padding, 0, padding, 0);
                settingView.setOnClickListener(tabAdapter.getOnSettingClickListener());
                mTabStrip.addView(settingView,
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }

        // Places the bar under the current page with no offset before any scroll event arrives.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs once per attached pager, and only after the pager has an adapter.
        if (!mFirstPageReported && mViewPager != null && mViewPager.getAdapter() != null) {
            mFirstPageReported = true;
            // Posted, so the pager has built its first pages when the listener runs.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mViewPager != null && mViewPagerPageChangeListener != null) {
                        mViewPagerPageChangeListener.onPageSelected(mViewPager.getCurrentItem());
                    }
                }
            });
        }

        // Every layout pass scrolls back to the current tab at rest.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls to the tab's left edge plus positionOffset, less 32 dp except for the first tab at
     * rest; e.g. tab 2 with left 400 px at density 2 scrolls to 336.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabCount = mTabStrip.getChildCount();
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                // Keep part of the previous tab in sight.
                targetScrollX -= dpToPx(TAB_PADDING_DP * 2);
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private int dpToPx(int dp) {
        // The cast truncates, e.g. 3 dp at density 1.5 gives 4 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The loop stops at the adapter's page count, so the settings icon after the tabs
            // keeps its state.
            PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
            int tabCount = adapter != null ? adapter.getCount() : 0;
            for (int i = 0; i < tabCount && i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(position == i);
            }
            // The offset goes back to 0 so the bar rests fully under the selected tab.
            mTabStrip.onViewPagerPageChanged(position, 0f);
            scrollToTab(position, 0);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The row of tab views. It draws the selection bar along its bottom edge.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private int[] mIndicatorColors = new int[]{0xFF33B5E5};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // Without this, LinearLayout skips onDraw and the bar would not be drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            // 3 dp converted once, e.g. 6 px at density 2.
            mIndicatorHeight = (int) (INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density);
        }

        void setSelectedIndicatorColors(int... colors) {
            // A null or empty array keeps the colours already set.
            if (colors != null && colors.length > 0) {
                mIndicatorColors = colors;
            }
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int childCount = getChildCount();
            // A position with no child draws no bar.
            if (childCount == 0 || mSelectedPosition >= childCount) {
                return;
            }

            View selectedTitle = getChildAt(mSelectedPosition);
            float left = selectedTitle.getLeft();
            float right = selectedTitle.getRight();

            // While scrolling, the bar slides towards the next tab.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Linear blend of the two tabs' edges, e.g. offset 0.25 with left 0 and next left
                // 200 gives 50.
                left = mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left;
                right = mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right;
            }

            // Colour picked by position modulo the count, e.g. with two colours position 3 uses
            // the second.
            mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            int height = getHeight();
            // The bar spans the blended width along the bottom edge, mIndicatorHeight tall.
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
        }
    }

    /**
     * Pager adapter for pages shown under a SlidingTabLayout. Titles can be given with addTitle
     * instead of overriding getPageTitle. The fragments currently instantiated are kept by
     * position in fragments, so the host can reach a page through getPageFragment.
     */
    public static abstract class SlidingTabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept in step with the pager by instantiateItem and destroyItem below.
         */
        protected Map<Integer, Fragment> fragments = new HashMap<>();

        private ArrayList<String> mTitles = new ArrayList<>();
        private boolean mUseSetting = false;
        private int mSettingResId;
        private OnClickListener mOnSettingClickListener;

        public SlidingTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addTitle(String title) {
            mTitles.add(title);
        }

        public void setUseSetting(boolean useSetting) {
            mUseSetting = useSetting;
        }

        public boolean isUseSetting() {
            return mUseSetting;
        }

        public void setSettingResId(int resId) {
            mSettingResId = resId;
        }

        public int getSettingResId() {
            return mSettingResId;
        }

        public void setOnSettingClickListener(OnClickListener listener) {
            mOnSettingClickListener = listener;
        }

        public OnClickListener getOnSettingClickListener() {
            return mOnSettingClickListener;
        }

        /**
         * Null when the page at position is not instantiated.
         */
        public Fragment getPageFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment super returns for this position is recorded whether it was just created
            // or already held by the FragmentManager.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before super runs, so getPageFragment returns null for a page once it is
            // being destroyed.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the order of addTitle calls; a position past the list gets null, and
            // its tab then shows no text.
            if (position < mTitles.size()) {
                return mTitles.get(position);
            }
            return null;
        }
    }
}
