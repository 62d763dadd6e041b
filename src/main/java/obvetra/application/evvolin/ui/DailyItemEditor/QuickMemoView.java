/*
 * A single-line, centered text chip used both for memos and for the add button, carrying two flags
 * the layout reads: whether it came from the default word list and whether it is the add button.
 * The memo is simply the TextView text, so getQuickMemo returns what setQuickMemo last set.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class QuickMemoView extends AppCompatTextView {

    private static final int DEFAULT_FONT_SIZE_SP = 13;
    /**
     * Both sizes are 13 sp, so setAddButton currently leaves the text size unchanged.
     */
    private static final int ADD_FONT_SIZE_SP = 13;

    private boolean isDefault;
    private boolean isAddButton;

    public QuickMemoView(Context context) {
        super(context);
        initView();
    }

    public QuickMemoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public QuickMemoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Wrap-content parameters let the flow layout measure each chip at its own text width, up
        // to the row width.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        setGravity(Gravity.CENTER);

        setMinimumWidth((int)Util.dpToPx(getContext(), 30f));
        setMinimumHeight((int)Util.dpToPx(getContext(), 30f));

        // The background and text color set here are defaults; QuickMemoLayout replaces them on
        // each chip it creates.
        setBackgroundResource(R.drawable.bg_quickmemo_view);

        setTextSize(DEFAULT_FONT_SIZE_SP);
        // Together with setSingleLine, a memo too wide for the chip is cut with a trailing
        // ellipsis instead of wrapping.
        setEllipsize(TextUtils.TruncateAt.END);
        setTextColor(ContextCompat.getColor(getContext(), R.color.primaryBlue));
        int padding = (int)Util.dpToPx(getContext(), 8f);
        int paddingTB = (int)Util.dpToPx(getContext(), 2f);
        setPadding(padding, paddingTB, padding, paddingTB);
        setSingleLine();
        isDefault = false;
        isAddButton = false;
    }

    public void setIsDefault(boolean isDefault) { this.isDefault = isDefault; }
    public boolean isDefault() { return isDefault; }

    public String getQuickMemo() { return getText().toString(); }
    public void setQuickMemo(String memo) { setText(memo); }

    /**
     * Marks the chip as the add button that savePref skips; the flag is never cleared once set.
     */
    public void setAddButton() { isAddButton = true; setTextSize(ADD_FONT_SIZE_SP); }
    public boolean isAddButton() { return isAddButton; }
}
