/*
 * Keeps a running vertical scroll total for a RecyclerView by summing each reported vertical
 * delta; callers read that total through getCurrScrollY.
 */
package obvetra.application.evvolin.babytimescrollview;

import android.support.v7.widget.RecyclerView;

public class RecyclerViewListener extends RecyclerView.OnScrollListener {
    private int mCurrScrollY;

    @Override
    public void onScrolled(RecyclerView recyclerView, int deltaScreenX, int deltaScreenY) {
        super.onScrolled(recyclerView, deltaScreenX, deltaScreenY);
        // A total that would go negative is clamped to 0.
        if (mCurrScrollY + deltaScreenY < 0) {
            // For example, a total of 10 with a delta of -15 would reach -5, so it becomes 0.
            mCurrScrollY = 0;
        } else {
            mCurrScrollY += deltaScreenY;
        }
    }

    public int getCurrScrollY() {
        return mCurrScrollY;
    }
}
