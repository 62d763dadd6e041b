/*
 * A TextView that acts as a checkable chip. The constructor makes it clickable and sends each tap
 * to toggle. setChecked stores the flag, asks for the drawable state to be rebuilt and calls the
 * listener. onCreateDrawableState adds state_checked while the flag is set, so a selector
 * background follows it, and setChecked with notify false changes the state with no callback.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * A text chip that flips between checked and unchecked on each tap. The checked state is exposed
 * as the drawable state state_checked, so a selector background can show it.
 */
public class ToggleButton extends TextView implements Checkable {
    /**
     * Merged into the drawable state only while checked; onCreateDrawableState reserves one extra
     * slot for it.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleButton buttonView, boolean isChecked);
    }

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each tap flips the state through toggle, which goes through setChecked with notify true,
        // so taps always reach the listener.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * With notify false the state changes without calling the listener.
     */
    public void setChecked(boolean checked, boolean notify) {
        // Setting the value the view already has does nothing: no redraw and no listener call, so
        // the listener only hears real changes.
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        // Makes the view build its drawable state again through onCreateDrawableState, which is
        // how the background switches.
        refreshDrawableState();

        if (notify && mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks the parent for one slot beyond what the caller needs, so there is room for
        // state_checked to be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
