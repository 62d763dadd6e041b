/*
 * Base thread fragment: flags a back press as closing, so back-stack changes call onBackEvent only
 * while not closing; onResume clears the flag.
 */
package obvetra.application.evvolin;

import android.support.v4.app.Fragment;

public abstract class ThreadFragment extends Fragment
{
    private final String TAG = "thread";

    protected boolean mIsClosing = false;

    @Override
    public void onResume() {
        super.onResume();
        mIsClosing = false;
    }

    public boolean doOnBackPressed() {
        mIsClosing = true;
        return false;
    }

    public void onBackStackChangedEvent() {
        if (!mIsClosing) {
            onBackEvent();
        }
    }

    public abstract void onBackEvent();
}
