/*
 * Shows a wrapping set of memo chips that put their text into a target EditText when tapped, plus
 * an add chip that opens an entry dialog; a long press on a memo chip offers to delete it. init()
 * binds the target field, host Activity and colors, rebuilds the chips from shared preferences
 * (seeding default words on first use) and writes them back. Every later add or delete runs the
 * same sequence: change the children, then checkVisibleAddQuickButton, then savePref, so the
 * stored keys follow the current chip order. onMeasure and onLayout place the chips left to right
 * and start a new row when the next chip would pass the right padding.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

/**
 * Flow layout of quick memo chips that wrap into rows. The last child is always the add button
 * made by makeAddView(). The memos are kept in "evvolin_pref" under numbered keys 1..mMaxCount
 * for each key prefix.
 */
public class QuickMemoLayout extends ViewGroup {
    @SuppressWarnings("unused")
    private static final String TAG = "QuickMemoLayout";
    /**
     * Label of the add chip; a stored memo equal to it is treated as an empty slot when loading.
     */
    private static final String EMPTY_STRING = "＋";
    /**
     * Upper limit on a new memo's length after trimming; longer input keeps the add dialog open
     * and shows a toast.
     */
    private static final int MAX_MEMO_LENGTH = 40;
    /**
     * Number of numbered preference slots, and so the most memo chips this layout holds.
     */
    private static final int MAX_COUNT = 15;

    private static final float CHILD_MARGIN_RIGHT_DP = 10f;
    private static final float CHILD_MARGIN_BOTTOM_DP = 6f;

    private Context mContext;
    private String mPrefKeyPrefix;
    private EditText mTargetEditText;
    private Activity mActivity;

    private int mMaxCount;
    private String mEmptyString;
    /**
     * Text from the need_to_register resource; a stored memo equal to it is also treated as an
     * empty slot in init().
     */
    private String mOldEmptyString;
    /**
     * Set only in init(), so the add dialog and keyboard handling need init() to have run first.
     */
    private InputMethodManager mImm;
    private int mQuickMemoColorResId;
    private int mQuickMemoTextColorResId;

    /**
     * Rebuilt by clear(); addChildView and savePref both count on it being the last child.
     */
    private QuickMemoView mAddView;

    public QuickMemoLayout(Context context) {
        super(context);
        initViews(context);
    }

    public QuickMemoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public QuickMemoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        final int availableWidth = widthSize - horizontalPadding;
        final int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        final int count = getChildCount();
        int width = 0;
        int height = 0;
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();

        int childHeightMeasureSpec;

        // With AT_MOST the children may use up to the remaining height; otherwise they measure at
        // their natural height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        final int childMarginRight = (int)Util.dpToPx(mContext, CHILD_MARGIN_RIGHT_DP);
        final int childMarginBottom = (int)Util.dpToPx(mContext, CHILD_MARGIN_BOTTOM_DP);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), childHeightMeasureSpec);

                final int childw = child.getMeasuredWidth();
                // height is the tallest child seen so far plus the bottom gap; it is both the row
                // step for yPos and the height of the last row.
                height = Math.max(height, child.getMeasuredHeight() + childMarginBottom);

                // Wrap example with paddingLeft 12, availableWidth 300, a 10 px gap and three 120
                // px chips: 12+120 fits (xPos becomes 142), 142+120=262 fits (xPos 272),
                // 272+120=392 > 312 so the third chip starts a new row.
                if (xPos + childw > getPaddingLeft() + availableWidth) {
                    xPos = getPaddingLeft();
                    yPos += height;
                }
                xPos += childw + childMarginRight;
            }
        }

        // In UNSPECIFIED mode the height is the top of the last row plus one row height plus
        // bottom padding.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height += yPos;
            height += getPaddingBottom();
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (yPos + height < availableHeight) {
                height += yPos;
                height += getPaddingBottom();
            }
        }

        // The width always takes the full size from the spec, whatever the chips need.
        width = widthSize;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int availableWidth = r - l - paddingLeft - paddingRight;

        final int count = getChildCount();
        int x = 0;
        int y = 0;
        final int verticalGap = (int)Util.dpToPx(mContext, CHILD_MARGIN_BOTTOM_DP);
        final int horizontalGap = (int)Util.dpToPx(mContext, CHILD_MARGIN_RIGHT_DP);
        final int startX = getPaddingLeft();
        final int startY = getPaddingTop();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childW = child.getMeasuredWidth();
                final int childH = child.getMeasuredHeight();
                // A chip wider than the row is clipped to the row width, so it sits alone on its
                // own row.
                if (childW > availableWidth) childW = availableWidth;
                // new line!
                if ((x + childW) > availableWidth) {
                    // The row step here is the current chip's height plus the gap; all chips share
                    // the same minimum height from QuickMemoView.
                    y += childH + verticalGap;
                    x = 0;
                }
                // x and y are offsets from the padded origin, which is why startX and startY are
                // added here.
                child.layout(startX + x, startY + y, startX + x + childW, startY + y + childH);
                x += childW + horizontalGap;
            }
        }
    }

    private void initViews(Context context) {
        // Padding is set before the parent measures, so both onMeasure and onLayout take it into
        // account.
        int padding = (int)Util.dpToPx(getContext(), 12f);
        setPadding(
                padding,
                (int)Util.dpToPx(getContext(), 4f),
                padding,
                (int)Util.dpToPx(getContext(), 4f));

        mContext = context;
        mMaxCount = MAX_COUNT;
        mEmptyString = EMPTY_STRING;
        mOldEmptyString = mContext.getString(R.string.need_to_register);
        mQuickMemoColorResId = R.color.lightBlueBG;
        mQuickMemoTextColorResId = R.color.primaryBlue;
    }

    /**
     * Clears every chip and adds a fresh add chip, so addChildView always has that chip at index
     * getChildCount() - 1 to insert before.
     */
    public void clear() {
        removeAllViews();
        mAddView = makeAddView();
        addView(mAddView);
        // Called after the add chip exists, because the visibility check reads mAddView.
        checkVisibleAddQuickButton();
    }

    public void init(String keyPrefix, EditText editText, Activity activity, String[] words) {
        init(keyPrefix, editText, activity, mQuickMemoColorResId, mQuickMemoTextColorResId, words);
    }

    /**
     * Must run before any chip is tapped or a dialog opens, since it sets mTargetEditText,
     * mActivity and mImm; colorId and colorTextId only take effect on API 21 and later, where a
     * background tint list is available.
     */
    public void init(String prefPrefix, EditText editText, Activity activity, int colorId, int colorTextId, String[] words) {
        SharedPreferences pref = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        mPrefKeyPrefix = prefPrefix;
        mTargetEditText = editText;
        mActivity = activity;
        mQuickMemoColorResId = colorId;
        mQuickMemoTextColorResId = colorTextId;
        mImm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        clear();

        // Becomes true after the first savePref() for this prefix, which stops default words
        // coming back after the user deletes them.
        boolean isSaved = pref.getBoolean(mContext.getString(R.string.prefkey_favorite_word_format_is_set, mPrefKeyPrefix), false);

        for (int i = 0; i < mMaxCount; i++) {
            String memo = pref.getString(mContext.getString(R.string.prefkey_favorite_word_format, mPrefKeyPrefix, (i+1)), null);
            // Defaults are matched by slot index; for example with words {"A","B"}, nothing stored
            // and the flag unset, slot 1 gets "A", slot 2 gets "B", and slots 3 to 15 add nothing.
            if (TextUtils.isEmpty(memo) || mOldEmptyString.equals(memo) || mEmptyString.equals(memo)) {
                // words is only read here, when a slot is empty and the flag is unset; a slot past
                // the end of words stays empty.
                if (isSaved == false && words.length > i) {
                    QuickMemoView qmv = makeQuickMemoView(words[i], true);
                    addChildView(qmv);
                }
                continue;
            }
            QuickMemoView qmv = makeQuickMemoView(memo, false);
            addChildView(qmv);
        }
        checkVisibleAddQuickButton();

        // Saving at once writes the seeded defaults as normal memos and sets the is-set flag.
        savePref();
    }

    private void checkVisibleAddQuickButton() {
        // The child count includes the add chip, so it hides once there are mMaxCount memos: 15
        // memos plus the add chip is 16 > 15.
        if (getChildCount() > mMaxCount) {
            mAddView.setVisibility(GONE);
        } else {
            mAddView.setVisibility(VISIBLE);
        }
    }

    private void addChildView(View child) {
        // Inserting at count - 1 places the new chip just before the add chip, so the add chip
        // stays last.
        addView(child, getChildCount() - 1);
    }

    private void savePref() {
        SharedPreferences pref = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();

        // Every child except the trailing add chip; slots are renumbered from 1 in on-screen
        // order.
        int qcount = getChildCount() - 1;
        for (int i = 0; i < qcount; i++) {
            QuickMemoView qmv = (QuickMemoView) getChildAt(i);
            String key = mContext.getString(R.string.prefkey_favorite_word_format, mPrefKeyPrefix, (i + 1));
            if (qmv.isAddButton() == false) {
                ed.putString(key, qmv.getQuickMemo());
            } else {
                ed.remove(key);
            }
        }

        // Clears the slots above the current count; for example deleting the middle of three memos
        // writes the third memo into key 2 and removes key 3 here.
        for (int i = qcount; i < mMaxCount; i++) {
            ed.remove(
                    mContext.getString(
                            R.string.prefkey_favorite_word_format,
                            mPrefKeyPrefix,
                            (i + 1)
                    ));
        }

        ed.putBoolean(mContext.getString(R.string.prefkey_favorite_word_format_is_set, mPrefKeyPrefix), true);

        // apply() stores the values in memory at once and writes them to disk in the background.
        ed.apply();
    }

    public QuickMemoView makeQuickMemoView(String memo, boolean isDefault) {
        final QuickMemoView qmv = new QuickMemoView(mContext);
        qmv.setIsDefault(isDefault);

        qmv.setQuickMemo(memo);
        qmv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty field gets ", memo" appended; an empty field is replaced by the
                // memo.
                if (mTargetEditText.getText().length() > 0) {
                    mTargetEditText.append(", " + ((QuickMemoView)v).getQuickMemo());
                } else {
                    mTargetEditText.setText(((QuickMemoView) v).getQuickMemo());
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            qmv.setBackgroundResource(R.drawable.bg_quickmemo_view_default);
            // Background tinting needs API 21; older versions get a fixed background and
            // primaryBlue text instead.
            qmv.setBackgroundTintList(ContextCompat.getColorStateList(mContext, mQuickMemoColorResId));
            qmv.setTextColor(ContextCompat.getColor(getContext(), mQuickMemoTextColorResId));
        } else {
            qmv.setBackgroundResource(R.drawable.bg_quickmemo_view);
            qmv.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryBlue));
        }

        qmv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialogToDeleteQuickMemo((QuickMemoView) v);
                // Returning true consumes the long press, so the chip's tap handler does not also
                // insert its text.
                return true;
            }
        });

        return qmv;
    }

    public QuickMemoView makeAddView() {
        QuickMemoView qmv = new QuickMemoView(mContext);
        qmv.setIsDefault(true);
        qmv.setQuickMemo(mEmptyString);
        qmv.setAddButton();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            qmv.setBackgroundResource(R.drawable.bg_quickmemo_view_default);
            qmv.setBackgroundTintList(ContextCompat.getColorStateList(mContext, mQuickMemoColorResId));
            qmv.setTextColor(ContextCompat.getColor(getContext(), mQuickMemoTextColorResId));
        } else {
            qmv.setBackgroundResource(R.drawable.bg_quickmemo_view);
            qmv.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryBlue));
        }
        qmv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears focus on the target field before the dialog takes input.
                mTargetEditText.clearFocus();
                showDialogToAddQuickMemo();
            }
        });

        return qmv;
    }

    private void showDialogToDeleteQuickMemo(final QuickMemoView qmv) {
        @SuppressWarnings("all")
        final Dialog dialog = new Dialog(mActivity, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        tvMsg.setVisibility(GONE);
        String title = getContext().getString(R.string.dialog_delete_quick_memo, qmv.getQuickMemo());
        tvTitle.setText(title);

        // In this dialog the btCancel_button view only dismisses, and the btOk_button view,
        // labelled delete in warning red, dismisses and then deletes the chip.
        TextView positiveButton = (TextView) dialog.findViewById(R.id.btCancel_button);
        positiveButton.setText(R.string.cancel);
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView negativeButton = (TextView) dialog.findViewById(R.id.btOk_button);
        negativeButton.setText(R.string.delete);
        negativeButton.setTextColor(getResources().getColor(R.color.warningRed));
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteQuickMemo(qmv);
            }
        });
        dialog.show();
    }

    private void deleteQuickMemo(View view) {

        removeView(view);
        // After a deletion the count can drop to mMaxCount or below, which shows the add chip
        // again.
        checkVisibleAddQuickButton();
        savePref();

    }

    private void showDialogToAddQuickMemo() {
        @SuppressWarnings("all")
        final Dialog dialog = new Dialog(mActivity, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_add_quickmemo);
        final EditText editText = (EditText) dialog.findViewById(R.id.etQuickMemo);
        // The dialog starts with the target field's current text fully selected, so typing
        // replaces it and OK saves it unchanged.
        editText.setText(mTargetEditText.getText());
        editText.setSelection(0, editText.getText().length());
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, for example on cancel or a valid OK, hides the keyboard.
                if (!hasFocus) hideSoftInput(editText);
            }
        });

        TextView tv = (TextView) dialog.findViewById(R.id.dg_message);
        tv.setText(mContext.getString(R.string.dialog_add_quick_message, MAX_MEMO_LENGTH, MAX_COUNT));

        TextView positiveButton = (TextView) dialog.findViewById(R.id.btCancel_button);
        positiveButton.setText(R.string.cancel);
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.clearFocus();
                dialog.dismiss();
            }
        });

        TextView negativeButton = (TextView) dialog.findViewById(R.id.btOk_button);
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed first, so an input of only spaces counts as empty and the length
                // limit applies to the trimmed text.
                String newMemo = editText.getText().toString().trim();
                if (TextUtils.isEmpty(newMemo)) {
                    Util.showToastDefaultMessage(mActivity, mContext.getString(R.string.quick_memo));
                } else if (newMemo.length() > MAX_MEMO_LENGTH) {
                    Util.showToast(mActivity, mContext.getString(R.string.too_many_characters_to_register));
                } else {
                    editText.clearFocus();
                    dialog.dismiss();
                    // The dialog closes only on valid input; the two error branches show a toast
                    // and leave it open.
                    addQuickMemo(newMemo);
                }
            }
        });
        dialog.show();
        // Posted with a 100 ms delay, so focus and the keyboard request run after show() has
        // returned.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                mImm.showSoftInput(editText, 0);
            }
        }, 100);
    }

    private void hideSoftInput(EditText et) {
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hides the keyboard for whichever view of the Activity has focus when the delayed
                // task runs; it does nothing if no view has focus.
                View focused = mActivity.getCurrentFocus();
                if (focused != null) mImm.hideSoftInputFromWindow(focused
                        .getWindowToken(), 0);
            }
        }, 100);
    }

    private void addQuickMemo(String memo) {
        // There is no count check here, because the add chip is hidden once full: with 14 memos
        // this add makes 15 and hides the chip.
        QuickMemoView qmv = makeQuickMemoView(memo, false);
        addChildView(qmv);
        checkVisibleAddQuickButton();
        savePref();
        Util.showToast(mActivity, mContext.getString(R.string.press_long_to_register_again), Toast.LENGTH_SHORT);
    }
}
