package obvetra.application.evvolin.ui;

import android.support.v4.view.ViewPager;

/**
 * Page change listener that remembers the selected page. Subclasses override onPageSelected and
 * call super last, so getCurrentPage() still returns the page being left while they run.
 */
public class ViewPagerFragmentPageChangeListener implements ViewPager.OnPageChangeListener {
    private int mCurrentPage = 0;

    public void init() {
        mCurrentPage = 0;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
