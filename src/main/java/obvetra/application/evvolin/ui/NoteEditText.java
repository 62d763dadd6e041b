package obvetra.application.evvolin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import obvetra.application.evvolin.R;

/**
 * An EditText drawn like ruled paper, with a line under every text line. The lines fill the whole
 * view height even when the text is shorter.
 */
public class NoteEditText extends AppCompatEditText {

  private Rect mRect;
  private Paint mPaint;

  public NoteEditText(Context context) {
    super(context);
    init();
  }

  public NoteEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public NoteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    mRect = new Rect();
    mPaint = new Paint();
    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    mPaint.setColor(ContextCompat.getColor(getContext(), R.color.textGrey));
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // draw a gray line 6 pixels below each line baseline

    // If the number of lines in EditText is less than the real number currently displayed line
    int viewRange = getHeight() / getLineHeight();
    final int num_of_lines;
    // Uses the larger of the text's line count and the number of lines that fit. For example, a
    // 300px view with 40px lines gets 7 rules even when empty.
    if (getLineCount() > viewRange) {
      num_of_lines = getLineCount();
    } else {
      num_of_lines = viewRange;
    }

    // Get the left and right default EditTex padding
    Rect r = mRect;
    Paint paint = mPaint;
    // This fills r with the first line's horizontal extent inside the padding and returns its
    // baseline. Each later rule is one line height lower.
    int baseline = getLineBounds(0, r);
    for (int i = 0; i < num_of_lines; i++) {
      canvas.drawLine(r.left, baseline + 6, r.right, baseline + 6, paint);
      baseline += getLineHeight();

    }
    // The rules are drawn before super, so the text paints on top of them.
    super.onDraw(canvas);
  }
}
