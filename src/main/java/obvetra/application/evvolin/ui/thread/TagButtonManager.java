/*
 * Makes a row of tag toggle buttons behave like a radio group. Each added button stores its tag
 * id, and one shared listener enforces a single selection. When a different button is checked, it
 * becomes currentTag, every other button is unchecked, and the outside listener is told the new
 * id. Tapping the already-selected button puts its check back and reports nothing.
 */
package obvetra.application.evvolin.ui.thread;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.ui.ToggleButton;

public class TagButtonManager {
    ViewGroup mRootView;
    Context context;
    OnTagButtonCheckChanged listener;
    /**
     * Id of the selected tag; it stays null until a button is added as checked or the user checks
     * one.
     */
    String currentTag;

    public TagButtonManager(ViewGroup rootView, OnTagButtonCheckChanged listener) {
        mRootView = rootView;
        context = mRootView.getContext();
        this.listener = listener;
        currentTag = null;
    }

    /**
     * The label is the tag name plus its thread count, formatted by a string resource. If several
     * buttons are added as checked, currentTag ends up as the last one's id.
     */
    public void addTagButton(Tag tag, boolean checked) {
        ToggleButton btn = new ToggleButton(new ContextThemeWrapper(context, R.style.tag_radio_button), null, R.style.tag_radio_button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) Util.dpToPx(context, 5), 0, (int) Util.dpToPx(context, 5), 0);
        btn.setLayoutParams(params);
        btn.setText(context.getString(R.string.format_string_and_bracket_string_with_space, tag.getName(), String.valueOf(tag.getThread_count())));
        // the tag id is stored in the view tag and used for the view id
        btn.setTag(tag.get_id());
        // The view id comes from the id string's hashCode, so buttons with equal ids get equal
        // view ids.
        btn.setId(tag.get_id().hashCode());
        if (checked) {
            btn.setChecked(true);
            currentTag = tag.get_id();
        }
        // Set after the initial setChecked, so checking a button during setup does not reach the
        // listener.
        btn.setOnCheckedChangeListener(checkedListener);
        mRootView.addView(btn);
    }

    public void removeAllViews() {
        mRootView.removeAllViews();
    }

    private ToggleButton.OnCheckedChangeListener checkedListener = new ToggleButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(ToggleButton buttonView, boolean isChecked) {
            String id = (String) buttonView.getTag();
            // the current tag stays checked and fires no change
            if (id.equals(currentTag)) {
                if (!isChecked) {
                    // The two-argument setChecked puts the check back on the selected button so
                    // the group never has no selection.
                    buttonView.setChecked(true, false);
                }
                return;
            }
            currentTag = id;
            // Every child of mRootView is cast to ToggleButton, so the root must hold only buttons
            // added through addTagButton.
            int total = mRootView.getChildCount();
            for (int i = 0; i < total; i++) {
                ToggleButton button = (ToggleButton) mRootView.getChildAt(i);
                String buttonTag = (String) button.getTag();
                if (currentTag.equals(buttonTag)) {
                    // skip the same id
                } else {
                    button.setChecked(false, false);
                }
            }
            // Reports only real changes of selection, after the other buttons have been unchecked.
            if (listener != null) {
                listener.onChanged(buttonView, currentTag);
            }
        }
    };

    public static interface OnTagButtonCheckChanged {
        void onChanged(View view, String new_tag_id);
    }
}
