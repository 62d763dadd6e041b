package obvetra.application.evvolin.ui.vaccine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One selectable status icon (none, not, alarm, shot) of the vaccine status dialog. The icon and
 * label come from the layout; the selected state is drawn by the view's background selector.
 */
public class VaccineIconView extends TextView {
    private static final String TAG = "VaccineIconView";

    public VaccineIconView(Context context) {
        super(context);
    }

    public VaccineIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VaccineIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
