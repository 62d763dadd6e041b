/*
 * Shows month-specific guidance and reference growth figures in a scrollable page that sits below
 * a shared header and toolbar. newInstance packs the month and the two heights into the fragment
 * arguments, and onCreate reads them back. onCreateView inflates the layout, pads the scroll view
 * by the header height and fills the text views for the month. The growth arrays are indexed
 * directly by month, while the text resource is picked by month range. After layout, and whenever
 * the page becomes visible, the page is scrolled to at least the toolbar height if the hosting
 * activity reports its toolbar hidden.
 */
package obvetra.application.evvolin;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obvetra.application.evvolin.babytimescrollview.ObservableScrollView;
import obvetra.application.evvolin.babytimescrollview.ObservableScrollViewCallbacks;
import obvetra.application.evvolin.babytimescrollview.ToolbarStateCallbacks;

/**
 * @brief The information for days
 */
public class EvvoLinDaysFragment extends Fragment {

    private final String TAG = EvvoLinDaysFragment.class.getSimpleName();
    private static final String ARG_MONTH = "arg_days_month";
    private static final String ARG_TOOLBAR_HEIGHT = "arg_toolbar_height";
    private static final String ARG_HEADER_HEIGHT = "arg_header_height";
    /**
     * Month value used both as the index into the growth arrays and to choose the text resource;
     * it stays zero when no arguments were supplied.
     */
    private int mMonth = 0;
    /**
     * Compared directly with the scroll view's scrollY in fitScrollToToolbar, so it must be given
     * in the same pixel units.
     */
    private int mToolbarHeight = 0;
    /**
     * Applied as the scroll view's top padding so the first content starts below the header.
     */
    private int mHeaderHeight = 0;
    private View mRootView;
    private ObservableScrollView mScrollView;
    private TextView tvDetailBodyInfo;
    private TextView tvDetailTips;
    private TextView tvDetailNursing;
    private TextView tvDetailSleep;
    private TextView tvTitleSleep;
    private TextView tvVaccineNecessary;
    private TextView tvVaccineSelect;

    private TextView tvBoyWeight;
    private TextView tvBoyHeight;
    private TextView tvGirlHeight;
    private TextView tvGirlWeight;


             /**
              * Each of the four growth tables holds 24 values that setGrowthInfoFromMonth reads
              * with the month as the index, so the month must lie between 0 and 23. From index 12
              * onward the values repeat in groups of three, so months 12, 13 and 14 all show the
              * same figure.
              */
             double [] boyHeight =  {50.12, 57.7, 60.9, 63.47, 65.65, 67.56,
            69.27, 70.83, 72.26, 73.6, 74.85, 76.03, 78.22, 78.22,
            78.22, 81.15, 81.15, 81.15, 83.77, 83.77, 83.77, 86.15, 86.15, 86.15};

    double [] girlHeight = {49.35, 56.65, 59.76, 62.28, 64.42, 66.31, 68.01,
            69.56, 70.99, 72.33, 73.58, 74.76, 76.96, 76.96,
            76.96, 79.91, 79.91, 79.91, 82.55, 82.55, 82.55, 84.97, 84.97, 84.97};

    double [] boyWeight = {3.41, 5.68, 6.45, 7.04, 7.54, 7.97, 8.36, 8.71, 9.04, 9.34, 9.63, 9.9, 10.41, 10.41,
            10.41, 11.1, 11.1, 11.1, 11.74, 11.74, 11.74, 12.33, 12.33, 12.33};

    double [] girlWeight = {3.29, 5.37, 6.08, 6.64, 7.1, 7.51, 7.88, 8.21, 8.52, 8.81, 9.09, 9.35, 9.84, 9.84,
            9.84, 10.51, 10.51, 10.51, 11.13, 11.13, 11.13, 11.7, 11.7, 11.7};


    // We need to synchronize Fragment's scroll position with the Activity,
    // but initial scroll change event is called before the View creation,
    // so it's necessary to save the event state temporally in Fragment
    // and adjust scroll position in onResume().


    static EvvoLinDaysFragment newInstance(int month, int toolbarHeight, int headerHeight) {
        EvvoLinDaysFragment fragment = new EvvoLinDaysFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_TOOLBAR_HEIGHT, toolbarHeight);
        args.putInt(ARG_HEADER_HEIGHT, headerHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three values fall back to zero: month 0 content, no header
        // padding, and no toolbar adjustment, because a scrollY is never below 0.
        if (getArguments() != null) {
            mMonth = getArguments().getInt(ARG_MONTH);
            mToolbarHeight = getArguments().getInt(ARG_TOOLBAR_HEIGHT);
            mHeaderHeight = getArguments().getInt(ARG_HEADER_HEIGHT);
        } else {
            mMonth = 0;
            mToolbarHeight = 0;
            mHeaderHeight = 0;
        }

        setHasOptionsMenu(true);
        SettingsUtil.initializeInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mRootView = inflater.inflate(R.layout.evvolin_days, container, false);

        initScrollView();

        tvDetailBodyInfo = (TextView) mRootView.findViewById(R.id.tvDetailBodyInfo);
        tvDetailTips = (TextView) mRootView.findViewById(R.id.tvDetailTips);
        tvDetailNursing = (TextView) mRootView.findViewById(R.id.tvDetailNursing);
        tvDetailSleep = (TextView) mRootView.findViewById(R.id.tvDetailSleep);
        tvVaccineNecessary = (TextView) mRootView.findViewById(R.id.tvVaccineNecessary);
        tvVaccineSelect = (TextView) mRootView.findViewById(R.id.tvVaccineSelect);
        tvTitleSleep = (TextView) mRootView.findViewById(R.id.tvTitleSleep);
        tvBoyWeight = (TextView) mRootView.findViewById(R.id.tvBoyWeight);
        tvBoyHeight = (TextView) mRootView.findViewById(R.id.tvBoyHeight);
        tvGirlHeight = (TextView) mRootView.findViewById(R.id.tvGirlHeight);
        tvGirlWeight = (TextView) mRootView.findViewById(R.id.tvGirlWeight);



        // Runs only after every text view has been found, because between them the growth,
        // visibility and detail steps write to all eleven fields.
        setInformationFromMonth(mMonth);

        return mRootView;
    }

    /**
     * Finds the scroll view and sets its top padding to mHeaderHeight, keeping the other padding,
     * so content begins below the header. It then hooks the hosting activity into the view's
     * scroll events.
     */
    private void initScrollView() {
        mScrollView = (ObservableScrollView) mRootView.findViewById(R.id.scroll_view);
        // ObservableScrollViewCallbacks has interface for scroll changes observing,
        // but this fragment also uses it as an interface
        // for built-in scrolls synchronization.
        // To solve this conflict, this fragment doesn't register itself,
        // but its hosting Activity does that instead and notifies
        // this fragment of scroll events.
        mScrollView.setPadding(mScrollView.getPaddingLeft(), mHeaderHeight,
                mScrollView.getPaddingRight(), mScrollView.getPaddingBottom());

        // The activity is registered as a scroll listener only when it implements
        // ObservableScrollViewCallbacks and the device runs API 14 or later; otherwise scroll
        // events from this page are not forwarded to it.
        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof ObservableScrollViewCallbacks &&
                Build.VERSION.SDK_INT >= 14) {
            mScrollView.addCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }
    }

    /**
     * Waits until the scroll view can actually scroll. While its maximum scroll amount is still
     * zero, it re-posts itself to the view's message queue and retries on a later pass; once the
     * amount is positive it applies fitScrollToToolbar.
     */
    private final Runnable mFitScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScrollView.getMaxScrollAmount() > 0) {
                fitScrollToToolbar();
            } else {
                mScrollView.post(this);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Posted rather than called directly, so the fit is attempted only after the view has had
        // its chance to lay out.
        mScrollView.post(mFitScrollRunnable);

    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // The visibility hint can arrive while no view exists yet and mScrollView is not set
            // up, so the fit runs only when a view is present; onResume covers the first display.
            if (getView() != null) {
                fitScrollToToolbar();
            }
        }
    }

    /**
     * Keeps this page in line with a hidden toolbar by raising the scroll position to
     * mToolbarHeight whenever it is below that. For example, with a toolbar height of 168, a
     * scrollY of 40 moves to 168, while a scrollY of 300, or a visible toolbar, leaves the page
     * unchanged. Nothing happens if the activity does not implement ToolbarStateCallbacks or the
     * API level is below 14.
     */
    private void fitScrollToToolbar() {

        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof ToolbarStateCallbacks && Build.VERSION.SDK_INT >= 14) {

            boolean isToolbarHidden = ((ToolbarStateCallbacks)parentActivity).isToolbarHidden();
            int scrollY = mScrollView.getScrollY();

            if (isToolbarHidden) {
                if (scrollY < mToolbarHeight) {
                    mScrollView.setScrollY(mToolbarHeight);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Maps the month onto one of fourteen string-array resources. Months 0 to 11 each have their
     * own array, with values at or below zero using month 0; months 12 to 17 share
     * growth_month_12, and 18 or more use growth_month_18, so month 15 loads growth_month_12. The
     * chosen array needs at least six entries, which fill the body info, tips, nursing, sleep,
     * necessary-vaccine and optional-vaccine views in that order.
     */
    private void setDetailStringsFromMonth(int month) {

        String []strMonth;

        if (month <= 0) {
            strMonth = getResources().getStringArray(R.array.growth_month_0);
        } else if (month < 2) {
            strMonth = getResources().getStringArray(R.array.growth_month_1);
        } else if (month < 3) {
            strMonth = getResources().getStringArray(R.array.growth_month_2);
        } else if(month < 4) {
            strMonth = getResources().getStringArray(R.array.growth_month_3);
        } else if(month < 5) {
            strMonth = getResources().getStringArray(R.array.growth_month_4);
        } else if(month < 6) {
            strMonth = getResources().getStringArray(R.array.growth_month_5);
        } else if(month < 7) {
            strMonth = getResources().getStringArray(R.array.growth_month_6);
        } else if (month < 8) {
            strMonth = getResources().getStringArray(R.array.growth_month_7);
        } else if(month < 9) {
            strMonth = getResources().getStringArray(R.array.growth_month_8);
        } else if(month < 10) {
            strMonth = getResources().getStringArray(R.array.growth_month_9);
        } else if(month < 11) {
            strMonth = getResources().getStringArray(R.array.growth_month_10);
        } else if(month < 12) {
            strMonth = getResources().getStringArray(R.array.growth_month_11);
        } else if(month < 18) {
            strMonth = getResources().getStringArray(R.array.growth_month_12);
        } else {
            strMonth = getResources().getStringArray(R.array.growth_month_18);
        }

        if (strMonth != null) {

            tvDetailBodyInfo.setText(strMonth[0]);
            tvDetailTips.setText(strMonth[1]);
            tvDetailNursing.setText(strMonth[2]);
            tvDetailSleep.setText(strMonth[3]);
            tvVaccineNecessary.setText(strMonth[4]);
            tvVaccineSelect.setText(strMonth[5]);
        } else {
            tvDetailBodyInfo.setText(getString(R.string.no_information));
            tvDetailTips.setText(getString(R.string.no_information));
            tvDetailNursing.setText(getString(R.string.no_information));
            tvDetailSleep.setText(getString(R.string.no_information));
            tvVaccineNecessary.setText(getString(R.string.no_information));
            tvVaccineSelect.setText(getString(R.string.no_information));
        }
    }
    /**
     * Formats the four growth values with the shared weight and height format strings, indexing
     * the arrays directly. A month outside 0 to 23 therefore raises
     * ArrayIndexOutOfBoundsException. For month 3, the boy values shown are 7.04 and 63.47.
     */
    private void setGrowthInfoFromMonth(int month) {
        tvBoyWeight.setText(String.format(getString(R.string.growth_days_weight), boyWeight[month]));
        tvBoyHeight.setText(String.format(getString(R.string.growth_days_height), boyHeight[month]));
        tvGirlWeight.setText(String.format(getString(R.string.growth_days_weight), girlWeight[month]));
        tvGirlHeight.setText(String.format(getString(R.string.growth_days_height), girlHeight[month]));

    }

    /**
     * Fills the page in three steps: growth figures first, then the sleep title and text are shown
     * below month 12 and set to GONE from month 12 on, and finally the detail strings. The last
     * step still writes a sleep text even when that view is hidden.
     */
    private void setInformationFromMonth(int month) {
        setGrowthInfoFromMonth(month);

        if (month < 12) {
            tvTitleSleep.setVisibility(View.VISIBLE);
            tvDetailSleep.setVisibility(View.VISIBLE);
        } else {
            tvTitleSleep.setVisibility(View.GONE);
            tvDetailSleep.setVisibility(View.GONE);
        }

        setDetailStringsFromMonth(month);
    }
}
