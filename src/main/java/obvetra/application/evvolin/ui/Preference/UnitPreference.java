/*
 * Preference row that shows a boolean as a Switch flanked by two labels, with the switch position
 * inverse to the stored value and the label colors marking the active side. Values enter through
 * setChecked, which persists them and notifies dependents, while row clicks and switch changes
 * both pass through callChangeListener first. The label and switch views are fetched again on each
 * onBindViewHolder, and updateView and updateSwitchView rely on them. When the preference is not
 * persistent, the value is carried across configuration changes by SavedState.
 */
package obvetra.application.evvolin.ui.Preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import obvetra.application.evvolin.R;

public class UnitPreference extends Preference {
    /**
     * Current value; starts true and is what gets persisted.
     */
    boolean mChecked;
    private String title;
    private String textOn;
    private String textOff;
    private int colorOn;
    private int colorOff;
    /**
     * Records whether setChecked has run yet, so the first call persists even when the value
     * matches the starting true.
     */
    private boolean mCheckedSet;
    /**
     * Only read in this class and never assigned, so it stays false.
     */
    private boolean mDisableDependentsState;
    private static final boolean DEFAULT_BOOLEAN = true;
    private TextView tvTitle, tvOn, tvOff;
    private Switch sw;

    public UnitPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_unit);
        setStyle(context, attrs);
    }

    public UnitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_unit);
        setStyle(context, attrs);
    }

    public UnitPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_unit);
        initView(context);
    }

    /**
     * 用代码设置属性
     * @param context Context
     */
    private void initView(Context context){
        title = "";
        textOn = "";
        textOff = "";
        colorOn = ContextCompat.getColor(context, R.color.primaryBlue);
        colorOff = ContextCompat.getColor(context, R.color.textLightGrey);
        mChecked = DEFAULT_BOOLEAN;
    }

    /**
     * Reads labels and colors from XML attributes, falling back to the primaryBlue and
     * textLightGrey colors when a color is absent.
     */
    private void setStyle(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UnitPreference);
        title = typedArray.getString(R.styleable.UnitPreference_title);
        textOn = typedArray.getString(R.styleable.UnitPreference_textOn);
        textOff = typedArray.getString(R.styleable.UnitPreference_textOff);
        colorOn = typedArray.getColor(R.styleable.UnitPreference_colorOn, ContextCompat.getColor(context, R.color.primaryBlue));
        colorOff = typedArray.getColor(R.styleable.UnitPreference_colorOff, ContextCompat.getColor(context, R.color.textLightGrey));
        typedArray.recycle();
        mChecked = DEFAULT_BOOLEAN;
    }

    /**
     * Toggles the value only if the change listener accepts it.
     */
    @Override
    public void onClick() {
        super.onClick();
        boolean newValue = !mChecked;
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row is made non-clickable and the switch clickable, so touches reach the switch.
        holder.itemView.setClickable(false);
        tvOn = (TextView) holder.findViewById(R.id.onText);
        tvOff = (TextView) holder.findViewById(R.id.offText);
        tvOn.setText(textOn);
        tvOff.setText(textOff);
        sw = (Switch)holder.findViewById(R.id.switchView);
        sw.setClickable(true);
        // The listener is detached before the switch is synced so that the programmatic setChecked
        // does not run the callback.
        sw.setOnCheckedChangeListener(null);
        updateSwitchView(mChecked);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // the switch shows the inverse of the preference value
                boolean currentState = !isChecked;
                // Also ends the revert below: after a rejected change, buttonView.setChecked fires
                // this again with the flipped isChecked, whose inverse equals the unchanged
                // mChecked.
                if (currentState == mChecked) {
                    return;
                }
                if (!callChangeListener(currentState)) {
                    buttonView.setChecked(!isChecked);
                    return;
                }
                setChecked(currentState);
                updateView();
            }
        });
        updateView();
    }

    /**
     * When true, the on label gets colorOn and the off label colorOff; when false the two colors
     * swap.
     */
    private void updateView() {
        if (mChecked) {
            tvOn.setTextColor(colorOn);
            tvOff.setTextColor(colorOff);
        } else {
            tvOn.setTextColor(colorOff);
            tvOff.setTextColor(colorOn);
        }
    }

    private void updateSwitchView(final boolean checked) {
        sw.setChecked(!checked);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, a value never persisted falls back to the current mChecked, which is
        // true at this point.
        setChecked(restorePersistedValue ? getPersistedBoolean(mChecked)
                : (Boolean) defaultValue);
    }

    /**
     * Persists on every real change and on the first call; dependents and the bound view are
     * notified only on a real change.
     */
    public void setChecked(boolean checked) {
        final boolean changed = mChecked != checked;
        if (changed || !mCheckedSet) {
            mChecked = checked;
            mCheckedSet = true;
            persistBoolean(checked);
            if (changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        // Since mDisableDependentsState stays false, dependents are disabled when the value is
        // false or when the base class asks.
        boolean shouldDisable = mDisableDependentsState ? mChecked : !mChecked;
        return shouldDisable || super.shouldDisableDependents();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference already keeps its value in storage, so only non-persistent ones
        // add their own state.
        if (isPersistent()) {
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.checked = mChecked;
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State of any class other than exactly SavedState came from the base class and is handed
        // back unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setChecked(myState.checked);
    }

    /**
     * Parcels the value as an int, 1 for true and 0 for false, after the base state; reading must
     * follow the same order.
     */
    static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public final SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public final SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        boolean checked;

        public SavedState(Parcel source) {
            super(source);
            checked = source.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(checked ? 1 : 0);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }
    }

}
