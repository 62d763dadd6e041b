/*
 * An ImageButton that carries one arbitrary object, set and read through setUserTag and
 * getUserTag, apart from the view's standard tag.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton extension that holds user tag object.
 */
public class ImageButtonUserTag  extends ImageButton {

  private static final String TAG = "ImageButtonUserTag";

  /**
   * Null until setUserTag is called.
   */
  private Object userTag;

  public void setUserTag(Object object) {
    this.userTag = object;
  }

  public Object getUserTag() {
    return userTag;
  }

  public ImageButtonUserTag(Context ctx) {
    super(ctx);
  }

  public ImageButtonUserTag(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
  }

  public ImageButtonUserTag(Context ctx, AttributeSet attrs, int defStyleAttr) {
    super(ctx, attrs, defStyleAttr);
  }
}
