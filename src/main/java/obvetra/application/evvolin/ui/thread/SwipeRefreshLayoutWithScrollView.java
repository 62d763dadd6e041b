/*
 * Bases the pull-to-refresh gesture on a ScrollView set from outside, rather than on the layout's
 * own child.
 */
package obvetra.application.evvolin.ui.thread;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SwipeRefreshLayoutWithScrollView extends SwipeRefreshLayout {
    ScrollView scrollView;

    public SwipeRefreshLayoutWithScrollView(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutWithScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(ScrollView sv) {
        scrollView = sv;
    }

    /**
     * Refresh can begin only when the given ScrollView cannot scroll further up (direction -1).
     * With no ScrollView set, this returns false, so a pull may start a refresh at any time.
     */
    @Override
    public boolean canChildScrollUp() {
        if (scrollView != null) {
            return scrollView.canScrollVertically(-1);
        }
        return false;
    }
}
