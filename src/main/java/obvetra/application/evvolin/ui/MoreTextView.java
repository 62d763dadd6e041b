/*
 * Cuts long text down to maxLines lines and ends it with a coloured "more" label. The constructors
 * read the line limit, label, colour and size from styled attributes. onMeasure lets the normal
 * measure run first, then setMoreText replaces the text with a shortened copy plus the label if
 * there are too many lines, and the view measures again. The view's own text is replaced, so
 * getText afterwards returns the shortened string with the label.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

/**
 * TextView that shrinks its text to a maximum number of lines and appends a "more" label.
 */
public class MoreTextView extends AppCompatTextView {

  private static final String DEFAULT_MORE_STRING = "...more";
  private static final int    DEFAULT_MAX_LINES   = 7;

  private int    maxLines = DEFAULT_MAX_LINES;
  private String moreText;

  private int moreTextColor;

  private int moreTextSize;

  private int myWidth;

  public MoreTextView(Context context) {
    super(context);
    getAttrs(null);
  }

  public MoreTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    getAttrs(attrs);
  }

  public MoreTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    getAttrs(attrs, defStyle);
  }

  private void getAttrs(AttributeSet attrs) {
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MoreTextView);
    setTypeArray(typedArray);
  }

  private void getAttrs(AttributeSet attrs, int defStyle) {
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MoreTextView, defStyle, 0);
    setTypeArray(typedArray);
  }

  private void setTypeArray(TypedArray typedArray) {
    // Attributes are read by position in R.styleable.MoreTextView, so these indices must match
    // that array; a missing label falls back to the default, and a space is always put in front.
    maxLines = typedArray.getInteger(0, DEFAULT_MAX_LINES);
    moreText = typedArray.getString(1);
    moreTextColor = typedArray.getColor(2, getResources().getColor(R.color.secondaryBlue));
    moreTextSize = typedArray.getDimensionPixelSize(3, (int)Util.spToPx(getContext(), 16.0f));
    if (moreText == null) {
      moreText = DEFAULT_MORE_STRING;
    }

    moreText = " " + moreText;
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (setMoreText()) {
      // Measures again so the height fits the shortened text; that pass calls setMoreText once
      // more, which returns false once the text lays out within maxLines lines.
      measure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  private boolean setMoreText() {

    if (getLineCount() > maxLines) {
      int startOfLastVisibleLine = getLayout().getLineStart(maxLines - 1);
      int endOfLastVisibleLine = getLayout().getLineEnd(maxLines - 1);

      // last character of last line (may be a whitespace)
      int lastCharacterIndex = Math.max((endOfLastVisibleLine - (moreText.length() + 1)), startOfLastVisibleLine);

      // Append ellipsis
      String lastLineTextWithoutMoreText = getText().subSequence(startOfLastVisibleLine, endOfLastVisibleLine)
          .toString();
      Paint paint = getPaint();
      // Example: a 300 px line and a 60 px label need 360 px; in a 340 px view the cut moves back
      // by the label length plus one, but never before the start of that line.
      float widthWithoutMoreLabel = paint.measureText(lastLineTextWithoutMoreText);
      float widthOfMoreLabel = paint.measureText(moreText);

      // by default drop only the last character of the last visible line
      int cutIndex = endOfLastVisibleLine - 1;
      // line too long to also hold the label
      if (getMeasuredWidth()               < widthWithoutMoreLabel + widthOfMoreLabel) {
        // cut enough characters to make room for the label
        cutIndex = lastCharacterIndex;
      }
      String newTextWithMoreLabel = getText().subSequence(0, cutIndex).toString() + moreText;

      SpannableString sSpan = new SpannableString(newTextWithMoreLabel);
      // The prefix is exactly cutIndex characters long, so the span colours only the label.
      sSpan.setSpan(new ForegroundColorSpan(moreTextColor), cutIndex, newTextWithMoreLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      setText(sSpan);
      return true;
    }
    return false;
  }
}
