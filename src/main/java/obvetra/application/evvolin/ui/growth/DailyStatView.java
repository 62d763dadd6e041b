/*
 * A collapsible section made of a StatSectionView header and a body container that holds
 * DailyStatSubItemView rows. The expanded state is stored in the "evvolin_pref" SharedPreferences,
 * under a key that joins a fixed prefix with the activity type. setActivityType reads that key and
 * the header's expand click writes it. updateUI hides the whole view while it is marked invalid.
 * Otherwise it shows or hides only the body according to mExpand. An optional listener is told
 * about each expand change made from the header.
 */
package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import obvetra.application.evvolin.EvvoLinNewDailyStatFragment;
import obvetra.application.evvolin.R;

public class DailyStatView extends LinearLayout {

    private static final String PREF_EXPAND_KEY = "pref_daily_stat_expand_by_key";
    private StatSectionView mSectionView;
    private ViewGroup mBodyView;

    private boolean mExpand;
    private boolean mIsValid = true;
    private EvvoLinNewDailyStatFragment.OnExpandChangeListener mOnExpandChangeListener = null;
    private String mActivityType;
    private String mTitle;
    private int mResId;

    private Context context;

    /**
     * Unlike the attribute constructors, this one sets no context and inflates no layout.
     */
    public DailyStatView(final Context context) {
        super(context);
    }

    public DailyStatView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setAttribute(attrs);
        initView(context);
    }

    public DailyStatView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setAttribute(attrs);
        initView(context);
    }

    private void setAttribute(AttributeSet attrs) {
    }

    private void initView(final Context context) {
        String infServie = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infServie);
        li.inflate(R.layout.ui_daily_stat, this, true);

        mSectionView = (StatSectionView) findViewById(R.id.section);
        mSectionView.setOnExpandClickListener(mExpandCollapseClickListener);

        // Here mExpand still holds its field default of false, because no activity type is known
        // yet. setActivityType applies the stored value later.
        mSectionView.initExpand(mExpand);

        mBodyView = (ViewGroup) findViewById(R.id.bodyView);

        updateUI();
    }

    public void setOnExpandChangeListener(EvvoLinNewDailyStatFragment.OnExpandChangeListener listener) {
        mOnExpandChangeListener = listener;
    }

    public void setActivityType(final String type, final String title, final int resId) {
        mActivityType = type;
        mTitle = title;
        mResId = resId;
        // This must follow the mActivityType assignment, because the preference key includes the
        // type. If a type has never been toggled, the default of true makes it start expanded.
        mExpand = getPrefExpandByType();
        // Each call to setActivityType makes the section valid again and so visible, whatever
        // setValid set before.
        mIsValid = true;
        if (mSectionView != null) {
            mSectionView.initExpand(mExpand);
            mSectionView.setValue(mActivityType, mTitle, mResId);
        }
        updateUI();
    }

    public void addSubItem(final String title, final String today, final String yesterday) {
        // Every call adds one more row. Callers that refill the body call removeAllSubItems first,
        // or the old rows remain.
        DailyStatSubItemView subView = new DailyStatSubItemView(context);
        subView.setValue(title, today, yesterday);
        mBodyView.addView(subView);
    }

    /**
     * This only reapplies visibility from mIsValid and mExpand. The rows themselves are untouched.
     */
    public void notifyDataSetChanged() {
        updateUI();
    }

    private StatSectionView.OnExpandClickListener mExpandCollapseClickListener = new StatSectionView.OnExpandClickListener() {
        @Override
        public void onExpand(boolean expand, String type) {
            mExpand = expand;
            // The state is saved under the current type, so a type of "feed" uses the key prefix
            // followed by "feed". A null type becomes the text "null" through string
            // concatenation.
            setPrefExpandByType(expand);
            updateUI();

            if (mOnExpandChangeListener != null) {
                mOnExpandChangeListener.onExpandChanged(mExpand);
            }
        }
    };

    private void updateUI() {

        // An invalid section is hidden as a whole, so mExpand has no visible effect until it
        // becomes valid again.
        if (isValid()) {
            setVisibility(View.VISIBLE);
            if(mExpand) {
                mBodyView.setVisibility(View.VISIBLE);
            } else {
                mBodyView.setVisibility(View.GONE);
            }
        } else {
            setVisibility(View.GONE);
        }

    }

    private boolean getPrefExpandByType() {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_EXPAND_KEY + mActivityType, true);
    }

    private void setPrefExpandByType(boolean expand) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_EXPAND_KEY + mActivityType, expand);
        // apply writes to disk in the background, but the in-memory preferences are updated at
        // once, so the next getPrefExpandByType sees the new value.
        editor.apply();
    }

    public void removeAllSubItems() {
        mBodyView.removeAllViews();
    }

    public boolean isValid() {
        return mIsValid;
    }

    /**
     * Visibility is not updated here. It changes at the next notifyDataSetChanged, or at the next
     * header toggle.
     */
    public void setValid(boolean valid) {
        mIsValid = valid;
    }
}
