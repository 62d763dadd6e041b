/*
 * Makes smoothScrollToPosition scroll so the target item lines up with the start edge of the list
 * (the top for a vertical list), instead of LinearSmoothScroller's default of scrolling only until
 * the item is visible.
 */
package obvetra.application.evvolin.ui.thread;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

// Smooth scrolls so that the target item snaps to the top
public class SnappingLinearLayoutManager extends LinearLayoutManager {
    public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each call; its target is set before startSmoothScroll hands
        // it to this layout manager.
        RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    class TopSnappedSmoothScroller extends LinearSmoothScroller {
        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Asks the enclosing layout manager for the scroll direction toward the target, so
            // reverse layouts scroll the right way.
            return SnappingLinearLayoutManager.this
                    .computeScrollVectorForPosition(targetPosition);
        }

        @Override
        public int getVerticalSnapPreference() {
            // SNAP_TO_START aligns the target's top edge with the list's top edge.
            return LinearSmoothScroller.SNAP_TO_START;
        }
    }
}
