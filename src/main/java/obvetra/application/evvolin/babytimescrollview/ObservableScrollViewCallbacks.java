package obvetra.application.evvolin.babytimescrollview;

/**
 * Callbacks for scroll changes of ObservableScrollView.
 */
public interface ObservableScrollViewCallbacks {
    // scrollY is the current scroll position, delta the change since the last report.
    void onScrollChanged(int scrollY, int delta);

    // Called when the scrolling has stopped.
    void onStopScroll();
}
