/*
 * A ListView that measures to the full height of all its rows, so it can sit inside a scrolling
 * parent.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListViewOnScrollView extends ListView {

  public ListViewOnScrollView(Context context) {
    super(context);
  }

  public ListViewOnScrollView(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
  }

  public ListViewOnScrollView(Context ctx, AttributeSet attrs, int defStyleAttr) {
    super(ctx, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The largest size the 30-bit MeasureSpec size field can hold, used with AT_MOST so no height
    // limit applies.
    int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
        View.MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
  }
}
