/*
 * Watches a RecyclerView's scrolling to drive a SwipeRefreshLayout, top and bottom callbacks, and
 * hide/show callbacks for floating controls. Pull-to-refresh is enabled only while the first
 * child's top edge is not above the list. A signed running distance, reset on each toggle, decides
 * when to hide or show.
 */
package obvetra.application.evvolin.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessRecyclerWithFabOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Pixels of accumulated dy needed before onHide or onShow fires.
     */
    private final static int HIDE_THRESHOLD = 20;
    private int mPreviousTotal = 0;
    private boolean mLoading = true;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;
    private SwipeRefreshLayout swipe;

    public EndlessRecyclerWithFabOnScrollListener(SwipeRefreshLayout swipeRefreshLayout) {
        super();
        swipe = swipeRefreshLayout;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        int firstVisibleItem;
        // A negative top means the first laid-out child is partly scrolled off above.
        if (recyclerView == null || recyclerView.getChildCount() == 0) firstVisibleItem = 0;
        else
            firstVisibleItem = recyclerView.getChildAt(0).getTop();

        // Control swipe refresh layout
        if (firstVisibleItem < 0) swipe.setEnabled(false);
        else swipe.setEnabled(true);

        // The top is tested first, so a list that cannot scroll either way reports only reaching
        // the top.
        if(!recyclerView.canScrollVertically(-1)){
            // Scrolled to Top
            onScrolledToTop();

        }
        else if(!recyclerView.canScrollVertically(+1)){
            // Scrolled to Bottom
            onScrolledToBottom();

        }
        else {

            // The check runs before this event's dy is added: with dy of 8 three times, the total
            // reaches 24 and onHide fires on the following event.
            if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                onHide();
                controlsVisible = false;
                scrolledDistance = 0;
            } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                onShow();
                controlsVisible = true;
                scrolledDistance = 0;
            }

            // Only movement toward the other state is added, so while controls are visible upward
            // scrolling never lowers the total.
            if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
                scrolledDistance += dy;
            }

        }

    }

    public abstract void onHide();
    public abstract void onShow();
    public abstract void onScrolledToBottom();
    public abstract void onScrolledToTop();

}
