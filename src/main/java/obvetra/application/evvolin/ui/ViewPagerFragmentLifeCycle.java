package obvetra.application.evvolin.ui;

/**
 * Implemented by the fragments of a ViewPager, so the host can tell a page when it comes into
 * view and when it leaves it. The pager keeps neighbouring pages resumed, so Fragment.onResume
 * alone does not say which page is shown.
 */
public interface ViewPagerFragmentLifeCycle {
    void onResumeFragment();
    void onPauseFragment();
}
