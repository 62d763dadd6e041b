/*
 * Extends an EditText with a tappable clear icon in its right-hand compound drawable slot, shown
 * only while the field has focus and holds text. The view registers itself as its own touch, focus
 * and text listener through the superclass. Any touch or focus listener a client sets is stored
 * and called after this view's own handling. Whether the icon is visible is read from whether the
 * right slot is non-null, so the drawable itself is kept in a field while it is hidden.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class ClearableEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {

    /**
     * Either the right drawable given in layout XML or a tinted fallback; it stays set even while
     * hidden.
     */
    private Drawable drawableX;
    /**
     * Client listeners are kept here because the overridden setters no longer reach the
     * superclass.
     */
    private OnTouchListener onTouchListener;
    private OnFocusChangeListener onFocusChangeListener;

    private boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() != 0;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only a focused field shows the icon, so text set in code on an unfocused field leaves it
        // hidden.
        if (isFocused()) {
            setClearIconVisible(isNotEmpty(editable.toString()));
        }
    }

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        onTouchListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        onFocusChangeListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (getCompoundDrawables()[2] != null) {
            // Hit test on the right edge using the intrinsic width, not the scaled bounds: with
            // width 300, right padding 16 and a 24px icon, any x above 260 counts.
            boolean tappedX = motionEvent.getX() > getWidth() - getPaddingRight()
                                  - drawableX.getIntrinsicWidth();

            if (tappedX) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                // Down and move events in the icon area are consumed too, so the client listener
                // never sees a gesture that ends in a clear.
                return true;
            }
        }

        // Returning false without a client listener lets the normal EditText touch handling run.
        return onTouchListener != null && onTouchListener.onTouch(view, motionEvent);
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(isNotEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }

        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    private void init() {
        drawableX = getCompoundDrawables()[2];

        if (drawableX == null) {
            // Used only when no right drawable was set in XML, tinted with the primary colour.
            drawableX = getResources().getDrawable(R.drawable.ic_close_white_24dp);
            drawableX.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
        }

        // Drawn at 88% of intrinsic size, for example a 24px icon gets 21px bounds.
        drawableX.setBounds(0,
                            0,
                            (int)(drawableX.getIntrinsicWidth() * 0.88f),
                            (int)(drawableX.getIntrinsicHeight() * 0.88f));

        setClearIconVisible(false);
        // These go through super because the overrides in this class would only store the
        // listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * Sets whether the clear icon visible or not
     */
    protected void setClearIconVisible(boolean visible) {
        boolean wasVisible = getCompoundDrawables()[2] != null;

        if (visible != wasVisible) {
            Drawable x = visible ? drawableX : null;

            // The 16dp gap between text and icon is reapplied whenever visibility flips.
            setCompoundDrawablePadding((int)Util.dpToPx(getContext(), 16));
            setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
        }
    }

}
