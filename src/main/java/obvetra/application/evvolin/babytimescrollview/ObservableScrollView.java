package obvetra.application.evvolin.babytimescrollview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * ScrollView that allows us to intercept scroll changes and add callbacks
 */
public class ObservableScrollView extends NestedScrollView {

    private ArrayList<ObservableScrollViewCallbacks> mCallbacks = new ArrayList<>();
    private int mPrevScrollY;

    private boolean mIsTouching;
    private boolean mIsMoving;
    private static final int DELAY = 50;

    // Scroll callbacks are only sent once a MOVE event has been seen
    private boolean mInitialMove;

    // A runnable that checks if we have finished scrolling
    private final Runnable mCheckIfFinishedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // We call our onStopScroll method
                onStopScroll();
            }
            catch (Exception ex)
            {

            }
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ObservableScrollView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

        // Scroll range of the single child. For example, a child of 1200, a view of 800 and
        // padding of 10 + 10 gives 420. At 0 or less the content fits and nothing is reported.
        int maxScroll = this.getChildAt(0).getMeasuredHeight() - this.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        if (maxScroll > 0 && !mCallbacks.isEmpty()) {
            int currentScrollY = this.getScrollY();

            // Clamp current scroll between 0 and the max scroll
            if (currentScrollY > maxScroll)
                currentScrollY = maxScroll;
            else if (currentScrollY < 0)
                currentScrollY = 0;

            // only send scroll events if our position has changed
            int scrollDy = currentScrollY - mPrevScrollY;
            // mPrevScrollY only advances here, so changes made while no callback is registered are
            // folded into the first delta sent.
            if (scrollDy != 0) {
                mPrevScrollY = currentScrollY;

                // mInitialMove is never cleared, so after the first drag even programmatic scrolls
                // are reported.
                if (mInitialMove) {
                    for (ObservableScrollViewCallbacks scrollViewCallback : mCallbacks) {
                        // Each pass also re-arms the stop check, and each removal cancels the
                        // previous post, so one check is left pending. It fires after DELAY ms
                        // without a new change.
                        scrollViewCallback.onScrollChanged(currentScrollY, scrollDy);

                        // Cancel any scheduled runnable
                        this.removeCallbacks(mCheckIfFinishedRunnable);

                        // and post a new one with a delay.
                        // We won't post while the user is touching; releasing the touch posts it.
                        if (!mIsTouching)
                            this.postDelayed(mCheckIfFinishedRunnable, DELAY);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // getAction() is unmasked, so secondary-pointer events match no case and leave the flags
        // unchanged.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mIsMoving = true;
                mInitialMove = true;
                break;
            case MotionEvent.ACTION_DOWN:
                mIsTouching = true;
                mIsMoving = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // mIsMoving is cleared on each new touch, so only a release that ends a drag
                // posts the stop check.
                mIsTouching = false;

                // When the user eventually removes their finger, we post the runnable again
                if (mIsMoving)
                    this.postDelayed(mCheckIfFinishedRunnable, DELAY);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This mirrors onTouchEvent because moves handled by a child reach this view only through
        // interception.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mIsMoving = true;
                mInitialMove = true;
                break;
            case MotionEvent.ACTION_DOWN:
                mIsTouching = true;
                mIsMoving = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsTouching = false;
                if (mIsMoving)
                    this.postDelayed(mCheckIfFinishedRunnable, DELAY);
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    // This method is called when we know the scrolling has stopped
    private void onStopScroll()
    {
        for (ObservableScrollViewCallbacks callback : mCallbacks)
            callback.onStopScroll();
    }

    // Add a callbacks listener to our ArrayList
    public void addCallbacks(ObservableScrollViewCallbacks listener) {
        // contains relies on equals, so an equal listener is added only once.
        if (!mCallbacks.contains(listener)) {
            mCallbacks.add(listener);
        }
    }
}
