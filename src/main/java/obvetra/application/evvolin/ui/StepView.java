package obvetra.application.evvolin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Step indicator of the profile set-up screens. UserProfileFragment only declares a field of this
 * type; no layout of the app shows it, so it holds nothing beyond its constructors.
 */
public class StepView extends LinearLayout {
    private static final String TAG = "StepView";

    public StepView(Context context) {
        super(context);
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
