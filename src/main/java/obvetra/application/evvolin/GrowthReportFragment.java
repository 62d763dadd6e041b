/*
 * Shows one baby's growth report against a comparison group: weight status, a weight-over-days
 * line chart, feeding, sleep and diaper stats, and a feedback prompt. onResume loads the current
 * baby and its age in days. On the first visit it runs the grouping sync; later visits only
 * redraw. A successful sync stores a GroupingBabySummary, and analyzeStatus turns it into mStatus
 * plus the birth, last and standard weights. refreshUI and its setters then read those fields, so
 * analyzeStatus must run before any redraw. A scroll listener opens the feedback dialogs once the
 * user reaches the bottom, guarded by mIsFeedbackDialogShown, mIsGrowthDataSynced and mStatus.
 */
package obvetra.application.evvolin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.Feedback;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.Summary;
import obvetra.application.evvolin.dialog.GrowthFeedbackDialog;
import obvetra.application.evvolin.dialog.GrowthInputDialog;
import obvetra.application.evvolin.dialog.GrowthPoorFeedbackDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.GroupingBabySummary;
import obvetra.application.evvolin.ui.CustomBitmapPool;
import obvetra.application.evvolin.ui.growth.GrowthFeedingGraph;
import obvetra.application.evvolin.ui.growth.GrowthStatusBar;
import obvetra.application.evvolin.ui.growth.StatSectionView;
import obvetra.application.evvolin.ui.growth.StatView;

/**
 * Must be hosted by GrowthReportActivity, because the no-birth-data paths cast getActivity() to
 * that type to switch to the birth growth input screen.
 */
public class GrowthReportFragment extends Fragment {
    private final String TAG = "GroupGrowthChart";

    /**
     * Colour resource id for the baby's series, resolved to a colour in setLineChartYData when the
     * data sets are first built.
     */
    private int COLOR_FOR_VALUE_OF_A_DAY = R.color.md_indigo_400;
    /** Age in days from which the feeding stats are hidden **/
    private static final int MAX_OLDER_DAY = 450;
    /** Minimum length in days of the chart's x axis **/
    private final static int VIEWING_PERIOD = 60;
    /**
     * Application context taken in onCreate and used for unit lookups, strings and inflating the
     * network error layout; unlike the activity it stays valid across activity recreation.
     */
    private Context mCtx;

    private ImageView mBabyPicture;
    private TextView mGroupTitle, mGroupGender;
    private TextView mWarningInfo;
    private ViewGroup mInfoLayout;
    private TextView mInfoOverMaxDay;
    private TextView mInfoWithTotalActivities;
    private ScrollView mScrollView;
    private TextView mWarningOverMaxDay;
    private TextView mWarningWithTotalActivities;
    private BabyListItem mCurrentBaby;
    private LineChart mLineChart;
    private GrowthStatusBar mGrowthStatusBar;
    private TextView mContentTitle;
    private TextView mContentDesc;
    private Button mInputGrowth;
    private GrowthFeedingGraph mGrowthFeedingGraph;
    private View mStatusUnknown;
    private ViewGroup mUnknownView;
    private String mStandardWeightUnitForUI;
    private IAxisValueFormatter mXAxisValueFormatter;
    /**
     * Days since the baby's birth, recomputed on every onResume. It is sent to the grouping sync,
     * compared against MAX_OLDER_DAY, and used by analyzeStatus to measure how old the last weight
     * record is.
     */
    private int mDay;
    private boolean mIsResumed;
    /** data : group chart, baby chart and the group/baby summaries **/
    private GroupingBabySummary mGroupingSummary;
    private TextView mStatDuration;
    private ViewGroup mStatSectionFeeding;
    private StatView mStatBreastFeeding, mStatFormula, mStatPumpedMilk, mStatFood;
    private StatView mStatSleep, mStatSleep_day, mStatSleep_night;
    private StatView mStatDiaper, mStatDiaper_pee, mStatDiaper_poo;

    /**
     * Becomes true only after a sync whose status is neither -2 nor -4. onResume re-syncs while it
     * is false, and a finished growth input resets it to force a new sync.
     */
    private boolean mIsGrowthDataSynced;
    /**
     * True while a feedback dialog is open. It stops onResume from syncing or redrawing and stops
     * the scroll listener from opening another dialog.
     */
    private boolean mIsFeedbackDialogShown;

    /**
     * Status from analyzeStatus: 0 good, 1 attention, 2 caution, -1 unknown (weights missing or
     * older than 15 days), -2 no birth data, -3 over 1000 days, -4 no group value for the last
     * day. It starts at -1, so the scroll listener stays inert until a real status exists.
     */
    private int mStatus = -1;

    private ViewGroup mMainView;
    private ViewGroup mReportView;
    /** Weight of the baby at birth day **/
    private float mBirthWeight;
    /**
     * Largest day key in the baby chart. It is 0 when analyzeStatus returns before reading the
     * chart.
     */
    private int mLastDay;
    /** Weight of the baby at last day of baby record **/
    private float mLastBabyWeight;
    /** Standard weight of the group at the baby's last recorded day **/
    private float mLastStandardWeight;
    private Calendar mCalendar = null;


    private View mRootView;

    /**
     * Takes no arguments; the baby is read from BabyListManager on each resume instead.
     */
    static GrowthReportFragment newInstance() {
        GrowthReportFragment growthReportFragment = new GrowthReportFragment();
        return growthReportFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity().getApplicationContext();
        mIsGrowthDataSynced = false;
        mIsFeedbackDialogShown = false;
        // Turns an x value, which is a day number, into the localized "n days" label, truncating
        // the fraction (30.7 becomes 30). The same formatter instance is used by the x axis and
        // the marker view.
        mXAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getString(R.string.n_days, (int)value);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The weight unit is read on each view creation, so axis labels and weight strings follow
        // the current unit setting.
        mStandardWeightUnitForUI = UnitUtils.getWeightUnit(mCtx);
        mIsResumed = false;
        mRootView = inflater.inflate(R.layout.group_report_fragment, container, false);
        mMainView = (ViewGroup)mRootView.findViewById(R.id.mainView);
        mReportView = (ViewGroup)mRootView.findViewById(R.id.reportView);

        mLineChart = (LineChart) mRootView.findViewById(R.id.chartLayout);
        // Applies only static styling; axes and data are set later in setLineChartYData, once a
        // summary exists.
        initLineChart();
        mCalendar = Calendar.getInstance();


        mInfoLayout = (ViewGroup) mRootView.findViewById(R.id.infoLayout);
        // Closing the info panel records the current time through Feedback and swaps the panel for
        // the inline warning texts.
        mInfoLayout.findViewById(R.id.closeInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Feedback.putCloseInformation(System.currentTimeMillis());
                setInfoLayoutVisibility(false);
            }
        });
        mInfoWithTotalActivities = (TextView)mInfoLayout.findViewById(R.id.infoWithTotalAcount);

        mInfoOverMaxDay = (TextView)mInfoLayout.findViewById(R.id.infoOverMaxDay);

        mUnknownView = (ViewGroup)mRootView.findViewById(R.id.dimTotalUnknownLayout);

        mGrowthStatusBar = (GrowthStatusBar)mRootView.findViewById(R.id.growthStatusView);
        mContentTitle = (TextView)mRootView.findViewById(R.id.content_title);
        mContentDesc = (TextView)mRootView.findViewById(R.id.content_desc);
        mInputGrowth = (Button)mRootView.findViewById(R.id.btInputGrowth);
        mInputGrowth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGrowthDialog();
            }
        });
        mGrowthFeedingGraph = (GrowthFeedingGraph)mRootView.findViewById(R.id.growthFeedingGraph);

        mGroupTitle = (TextView)mRootView.findViewById(R.id.groupTitle);
        mGroupGender = (TextView)mRootView.findViewById(R.id.groupGender);

        mStatusUnknown = mRootView.findViewById(R.id.dimLayout);
        mBabyPicture = ((StatSectionView)mRootView.findViewById(R.id.section)).getSecondImageView();
        mStatDuration = (TextView)mRootView.findViewById(R.id.tvStatDuration);
        mStatSectionFeeding = (ViewGroup)mRootView.findViewById(R.id.stat_section_feeding);
        mStatBreastFeeding = (StatView)mRootView.findViewById(R.id.statBreastFeeding);
        mStatFormula = (StatView)mRootView.findViewById(R.id.statFomula);
        mStatPumpedMilk = (StatView)mRootView.findViewById(R.id.statPumpedMilk);
        mStatFood = (StatView)mRootView.findViewById(R.id.statFood);
        mStatSleep = (StatView)mRootView.findViewById(R.id.statTotalSleep);
        mStatSleep_day = (StatView)mRootView.findViewById(R.id.statSleepDay);
        mStatSleep_night = (StatView)mRootView.findViewById(R.id.statSleepNight);
        mStatDiaper = (StatView)mRootView.findViewById(R.id.statTotalDiaper);
        mStatDiaper_pee = (StatView)mRootView.findViewById(R.id.statDiaperPee);
        mStatDiaper_poo = (StatView)mRootView.findViewById(R.id.statDiaperPoo);
        mWarningWithTotalActivities = (TextView)mRootView.findViewById(R.id.warningWithTotalAcount);
        mWarningInfo = (TextView)mRootView.findViewById(R.id.warningInfo);
        mWarningOverMaxDay = (TextView)mRootView.findViewById(R.id.warningOverMaxDay);


        mScrollView = (ScrollView)mRootView.findViewById(R.id.scrollView);
        // When the user scrolls to the bottom, offers the feedback dialog only if all of these
        // hold: no feedback uploaded yet, the user has not opted out, no dialog is open, a sync
        // has succeeded, a known status exists, and the info panel was closed.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(mScrollView != null) {
                    // Bottom of the scroll content compared with the visible bottom edge. For
                    // example, content bottom 2000, height 800 and scrollY 1200 give 2000 <= 2000,
                    // which counts as reaching the end.
                    int bottomViewHeight = mScrollView.getChildAt(0).getBottom();
                    int bottomEdgeOfScreen =  mScrollView.getHeight() + mScrollView.getScrollY();
                    if(bottomViewHeight <= bottomEdgeOfScreen
                            && !Feedback.isUploadFeedback()
                            && !Feedback.getRemainNotShow()
                            && !mIsFeedbackDialogShown
                            && mIsGrowthDataSynced
                            && mStatus != -1) {
                        if(Feedback.isCloseInformation()) {
                            showFeedbackDialog();
                        }
                    }
                }
            }
        });

        // Both dim overlays start hidden; setContentDesc and refreshLineChart reveal them only for
        // negative statuses.
        mStatusUnknown.setVisibility(View.GONE);
        mUnknownView.setVisibility(View.GONE);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        // Re-read on every resume because the selected baby can change between visits.
        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();

        // Without a current baby nothing can be computed, so the fragment shows a toast and leaves
        // via back navigation.
        if(mCurrentBaby == null) {
            Util.showToast(getActivity(), getString(R.string.fail_current_baby));
            getActivity().onBackPressed();
            return;
        }
        mDay = (int) EvvoLinUtils.getDaysFromBirth(mCurrentBaby.getBabyId());
        // While a feedback dialog is open nothing is reloaded. Otherwise the first successful
        // visit syncs, and every later resume only redraws from the stored summary.
        if(!mIsFeedbackDialogShown) {
            if(!mIsGrowthDataSynced) {
                runSync();
                return;
            }else {
                refreshUI();
            }
        }
    }

    private void runSync() {
        // Requests the grouping summary for this baby and age. The result arrives in one of the
        // two callbacks below.
        ActivityRecordSyncManager.getInstance().runGroupingTask(getActivity(), mCurrentBaby.getBabyId(), mDay,
                new ActivityRecordSyncManager.GroupingTask.OnGroupingFinishListener() {
                    @Override
                    public void onSuccess(String mRecentSummaryDate, GroupingBabySummary summary) {
                        // The baby item is re-read because the sync may have updated it, for
                        // example its birth weight, which analyzeStatus reads next.
                        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
                        mGroupingSummary = summary;
                        // Must run before refreshUI, since the status bar, description and chart
                        // read the fields it sets.
                        mStatus = analyzeStatus();
                        // Statuses -2 and -4 leave mIsGrowthDataSynced false, so the next resume
                        // syncs again instead of drawing partial data.
                        if(mStatus == -2) {
                            ((GrowthReportActivity)getActivity()).showBirthGriwthInputFragment();
                            return;
                        }else if(mStatus == -4) {
                            showErrorDialog();
                            return;
                        }
                        mIsGrowthDataSynced = true;
                        refreshUI();
                    }

                    @Override
                    public void onError(String error) {
                        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
                        // Maps error codes from the sync: missing birth data goes to birth input,
                        // a permission error closes the activity, and a network error shows an
                        // in-place retry. Invalid input and any other error show a dialog whose
                        // Close button finishes the activity.
                        if("HAS_NO_BORN_DATA".equals(error)) {
                            ((GrowthReportActivity)getActivity()).showBirthGriwthInputFragment();
                        }else if("PERMISSION_ERROR".equals(error)) {
                            Util.showToast(getActivity(), getString(R.string.err_not_permitted));
                            getActivity().finish();
                        }else if("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(error)) {
                            showNetworkError(true);
                        }else if("ERROR_CODE_CLIENT_INVALID_INPUT_ERROR".equals(error)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton(R.string.close,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            });
                            builder.setMessage(getString(R.string.fail_result_data_empty));
                            builder.show();
                        }else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton(R.string.close,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            });
                            builder.setMessage(Util.getStringFailedToSync(getActivity(), error));
                            builder.show();
                        }
                    }
                });
    }

    /**
     * Inflates the retry layout into mMainView at most once, because the findViewById check finds
     * an earlier copy. Hiding removes that layout and shows the report again; refreshUI calls the
     * hide path on every redraw.
     */
    private void showNetworkError(boolean isShow) {
        if(isShow) {
            View layoutNetworkError = mMainView.findViewById(R.id.layout_network_error);
            if(layoutNetworkError == null) {
                // With attachToRoot true, inflate returns mMainView itself, so the btRetry lookup
                // searches the whole main view. Retry simply reruns the sync.
                LayoutInflater.from(mCtx).inflate(R.layout.layout_network_error, mMainView, true)
                    .findViewById(R.id.btRetry).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runSync();
                        }
                    });
            }
            mReportView.setVisibility(View.GONE);
        }else {
            View layoutNetworkError = mMainView.findViewById(R.id.layout_network_error);
            if(layoutNetworkError != null) {
                ViewGroup vg = (ViewGroup)layoutNetworkError.getParent();
                vg.removeView(layoutNetworkError);
            }
            mReportView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown for status -4. The single button closes the dialog and navigates back, because the
     * report cannot be drawn without a group value.
     */
    private void showErrorDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);

        TextView title = (TextView)dialog.findViewById(R.id.dialog_title);
        TextView msg = (TextView)dialog.findViewById(R.id.dialog_msg);

        title.setText(getString(R.string.thread_default_fail));
        msg.setText(getString(R.string.thread_fail_desc));

        Button ok = (Button)dialog.findViewById(R.id.btOk_button);
        ok.setText(getString(R.string.goBack));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().onBackPressed();
            }
        });
        dialog.show();
    }

    /** Compares the baby's last recorded weight with the group's standard weight and returns the growth status **/
    private int analyzeStatus() {
        // Reset first so that every early return leaves zero weights, which the status bar and
        // description then show as unknown or zero.
        mLastDay = 0;
        mLastBabyWeight = 0;
        mBirthWeight = 0;
        HashMap<Integer, Float> babyChart = mGroupingSummary.getBabyChart();
        // A day-1 entry marks the birth record. Without it, or with an empty chart, the status is
        // -2.
        if(babyChart.size() > 0 && babyChart.get(1) != null) {
            // Birth weight is taken from the baby item and converted into the UI unit, not taken
            // from the chart. A non-positive value means no usable birth data.
            mBirthWeight = UnitUtils.convertWeightValue(mCurrentBaby.getBirthWeight(), mCurrentBaby.getBirthWeightUnit());
            if(mBirthWeight <= 0)
                return -2;
            // The last recorded day is the largest day key, whatever order the map holds its keys
            // in.
            mLastDay = Collections.max(babyChart.keySet());
            mLastBabyWeight = babyChart.get(mLastDay);

            // Ages above 1000 days, for either today or the last record, are reported as out of
            // range before the group chart is consulted.
            if(mDay > 1000 || mLastDay > 1000) {
                return -3;
            }

            // The group must have a value for exactly the baby's last recorded day. Without it the
            // ratio cannot be computed, and the caller shows the error dialog.
            if(mGroupingSummary.getGroupingChart() == null || mGroupingSummary.getGroupingChart().get(mLastDay) == null) {
                return -4;
            }
            mLastStandardWeight = mGroupingSummary.getGroupingChart().get(mLastDay);

            // calculate the recentdays from the last day
            int recentDays = mDay - mLastDay;
            // No weight recorded within the last 15 days
            if(recentDays > 15 || mLastStandardWeight <= 0 || mLastBabyWeight <= 0)
                return -1;
            // if not stunting: moreThan 0.9
            if((float)(mLastStandardWeight * 0.9) < mLastBabyWeight)
                return 0;
            // if mild: moreThan 0.8
            if((float)(mLastStandardWeight * 0.8) < mLastBabyWeight)
                return 1;
            // else moderate-or-worse
            return 2;
        }else {
            return -2;
        }
    }

    /**
     * Draws the header, status and description first. The chart and stats are filled only when a
     * sync has succeeded.
     */
    private synchronized void refreshUI() {
        // Decides feeding visibility first; the returned flag is true for babies younger than
        // MAX_OLDER_DAY and gates the feeding stats below.
        final boolean isAlreadySet = checkOfOlderMaxDayBaby();
        showNetworkError(false);
        Glide.with(getActivity()).load(mCurrentBaby.getDownloadedImageForIcon())
                .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                .error(R.drawable.icn_profile_default)
                .into(mBabyPicture);
        setInfoLayoutVisibility(!Feedback.isCloseInformation());
        setGroup();
        setGrowthStatusBar();
        setContentDesc();
        setTotalActivitiesCount();


        if(!mIsGrowthDataSynced) return;
        // With no baby points the chart is cleared, so its no-data text shows instead of stale
        // lines.
        if(mGroupingSummary == null
                || mGroupingSummary.getBabyChart() == null
                || mGroupingSummary.getBabyChart().size() <= 0) {
            mLineChart.clear();
            mLineChart.notifyDataSetChanged();
            mLineChart.invalidate();
        }else {
            // Builds the group and baby series, then refreshLineChart adds or drops the dashed
            // extension depending on the status.
            setLineChartYData();
            refreshLineChart();
        }
        if(isAlreadySet) setTotalFeedingStat();
        setStat(isAlreadySet);
    }
    /** if true : enable stat_section_feeding  **/
    private boolean checkOfOlderMaxDayBaby() {
        boolean isMaxBaby = false;
        if(mDay >= MAX_OLDER_DAY) {
            mStatSectionFeeding.setVisibility(View.GONE);
            mGrowthFeedingGraph.setVisibility(View.GONE);
            isMaxBaby = true;
            if(Feedback.isCloseInformation())
                mWarningOverMaxDay.setVisibility(View.VISIBLE);
            else
                mInfoOverMaxDay.setVisibility(View.VISIBLE);
        }else {
            mStatSectionFeeding.setVisibility(View.VISIBLE);
            mGrowthFeedingGraph.setVisibility(View.VISIBLE);
            mWarningOverMaxDay.setVisibility(View.GONE);
            mInfoOverMaxDay.setVisibility(View.GONE);
        }
        return !isMaxBaby;
    }

    /**
     * The open info panel replaces the three inline warnings. Once it is closed, the general
     * warnings show, and the over-age one shows only from MAX_OLDER_DAY on.
     */
    private void setInfoLayoutVisibility(boolean isVisibility) {
        if(isVisibility) {
            mInfoLayout.setVisibility(View.VISIBLE);
            if(mDay >= MAX_OLDER_DAY) {
                mInfoOverMaxDay.setVisibility(View.VISIBLE);
            }else {
                mInfoOverMaxDay.setVisibility(View.GONE);
            }
            mWarningWithTotalActivities.setVisibility(View.GONE);
            mWarningInfo.setVisibility(View.GONE);
            mWarningOverMaxDay.setVisibility(View.GONE);
        }else {
            mInfoLayout.setVisibility(View.GONE);
            mWarningWithTotalActivities.setVisibility(View.VISIBLE);
            mWarningInfo.setVisibility(View.VISIBLE);
            if(mDay >= MAX_OLDER_DAY) {
                mWarningOverMaxDay.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Group title and gender text and icon come from the summary, not from the baby item.
     */
    private void setGroup() {
        mGroupTitle.setText(getString(R.string.growth_report_group_title, mGroupingSummary.getGroupTitle()));
        mGroupGender.setText(BabyListItem.getBabySexString(mCtx, mGroupingSummary.getGender()));
        mGroupGender.setCompoundDrawablesWithIntrinsicBounds(BabyListItem.getBabySexDrawableForStat(mGroupingSummary.getGender()), 0, 0, 0);
    }



    /**
     * The last weight appears only for a known status with a positive weight. Otherwise it reads
     * "?" followed by the unit string. Birth weight is always formatted, even when it is 0.
     */
    private void setGrowthStatusBar() {
        mGrowthStatusBar.init(getActivity(), mStatus, getWeightUnitString(mBirthWeight),
                mStatus != -1 && mLastBabyWeight > 0 ? getWeightUnitString(mLastBabyWeight) : "?" + mStandardWeightUnitForUI,
                mCurrentBaby.getDownloadedImageForIcon());
    }



    private void setContentDesc() {
        // The baby name is passed through KoreanUtil with the suffix_of_name string before being
        // used in the title and the HTML description.
        String babyName = KoreanUtil.getComleteWordByJongsung(mCurrentBaby.getBabyName(), getString(R.string.suffix_of_name) , "");
        int blackColor = getResources().getColor(R.color.textBlack);
        int lightGrey = getResources().getColor(R.color.textLightGrey);

        // Colours are inserted into the HTML font tags as their decimal int value, and
        // Html.fromHtml below parses the markup into styled text.
        String htmlBabyName = "<b><font color=" + blackColor + ">" + babyName + "</font></b>";
        String htmlWeight = "<b><font color=" + blackColor + ">" + getString(R.string.growth_report_weight_label) + "[" + mGroupingSummary.getGroupTitle() + "]</font></b>";


        // Defaults to the unknown text in light grey; only statuses 0, 1 and 2 replace it with
        // their own text and colour.
        int contentDescId = R.string.growth_report_content_desc_status_unknown;
        int statusColor = lightGrey;
        switch (mStatus) {
            case 0:
                contentDescId = R.string.growth_report_content_desc_status_good;
                statusColor = getResources().getColor(R.color.hungry_status_2_text);
                break;
            case 1:
                contentDescId = R.string.growth_report_content_desc_status_attention;
                statusColor = getResources().getColor(R.color.hungry_status_3_text);
                break;
            case 2:
                contentDescId = R.string.growth_report_content_desc_status_caution;
                statusColor = getResources().getColor(R.color.hungry_status_4_text);
                break;
        }
        String htmlStatusText = "<b><font color=" + statusColor + ">" + getString(contentDescId) + "</font></b>";
        // Status -3 shows the fixed 1000-day message, other negative statuses show the dim panel
        // with the 15-day note, and known statuses show the gain since birth. For example, last
        // 6.0 and birth 3.2 give a gain of 2.8, formatted by getWeightUnitString.
        if(mStatus == -3) {
            mContentTitle.setText(getString(R.string.growth_report_content_title_max_over, 1000));
            final String dayText = "<b><font color=" + blackColor + ">1000" + mCtx.getString(R.string.unit_day) + "</font></b>";
            mContentDesc.setText(Html.fromHtml(getString(R.string.growth_report_content_desc_max_over, htmlBabyName, htmlWeight, dayText)));
            mContentTitle.setVisibility(View.VISIBLE);
            mContentDesc.setVisibility(View.VISIBLE);
            mUnknownView.setVisibility(View.GONE);
        }else if(mStatus < 0) {
            mContentTitle.setVisibility(View.GONE);
            mContentDesc.setVisibility(View.GONE);
            ((TextView)mUnknownView.findViewById(R.id.tvDimInfo)).setText(getString(R.string.growth_report_content_title_unknown, 15));
            mUnknownView.setVisibility(View.VISIBLE);
        }else {
            mContentTitle.setText(getString(R.string.growth_report_content_title,
                    babyName, mLastDay, getWeightUnitString(mLastBabyWeight - mBirthWeight)));
            mContentDesc.setText(Html.fromHtml(getString(R.string.growth_report_content_desc, htmlBabyName, htmlWeight, htmlStatusText)));
            mContentTitle.setVisibility(View.VISIBLE);
            mContentDesc.setVisibility(View.VISIBLE);
            mUnknownView.setVisibility(View.GONE);
        }
    }

    /** set Feeding Rate Graph**/
    private void setTotalFeedingStat() {
        Summary group = mGroupingSummary.getGroupingSummary();
        Summary baby = mGroupingSummary.getBabySummary();
        if(group == null || baby == null) return;
        float breastFeedingAmount = group.breast_feeding_apm;
        float groupFoodAmount = group.weaning * (group.weaning_group + group.weaning_coefficient);
        float babyFoodAmount = baby.weaning * (group.weaning_individual);
        float totalGroupAmount = group.breast_feeding * breastFeedingAmount + group.dried_milk + group.pumped_milk + groupFoodAmount;
        float totalBabyAmount = baby.breast_feeding * breastFeedingAmount + baby.dried_milk + baby.pumped_milk + babyFoodAmount;
        float feedingRate = (totalBabyAmount / totalGroupAmount) * 100;


        String.format("Feeding Rate:%.1f, group:%.1f, myBaby:%.1f", feedingRate, totalGroupAmount, totalBabyAmount);

        // The rate is truncated to an int before drawing, so 74.9 is shown as 74.
        mGrowthFeedingGraph.init(getActivity(), (int)feedingRate, 10,
                mCurrentBaby.getBabyName(), mCurrentBaby.getDownloadedImageForIcon());

    }


    /**
     * Returns without change when either summary is missing. The title shows the start day and the
     * period length: base 120 with duration 6 gives day 114 and 7 days. Sleep and diaper totals
     * are the sums of their parts.
     */
    private void setStat(boolean isAlreadySet) {
        Summary group = mGroupingSummary.getGroupingSummary();
        Summary baby = mGroupingSummary.getBabySummary();
        if(group == null || baby == null) return;
        mStatDuration.setText(Html.fromHtml(mCtx.getString(R.string.group_stat_title_duration,
                mGroupingSummary.getSummaryBaseDay() - mGroupingSummary.getSummaryDuration(), (mGroupingSummary.getSummaryDuration() + 1))));
        // Feeding rows are refreshed only for babies younger than MAX_OLDER_DAY, matching the
        // hidden feeding section.
        if(isAlreadySet) {
            mStatBreastFeeding.setValue(group.breast_feeding, baby.breast_feeding);
            mStatFormula.setValue(group.dried_milk, baby.dried_milk);
            mStatPumpedMilk.setValue(group.pumped_milk, baby.pumped_milk);
            mStatFood.setValue(group.weaning, baby.weaning);
        }
        mStatSleep.setValue(group.sleep_day + group.sleep_night, baby.sleep_day + baby.sleep_night);
        mStatSleep_day.setValue(group.sleep_day, baby.sleep_day);
        mStatSleep_night.setValue(group.sleep_night, baby.sleep_night);
        mStatDiaper.setValue(group.pee + group.poo, baby.pee + baby.poo);
        mStatDiaper_pee.setValue(group.pee, baby.pee);
        mStatDiaper_poo.setValue(group.poo, baby.poo);
    }

    private void setTotalActivitiesCount() {
        // Falls back to the count in the string resource when the summary has no positive count.
        long totalActivities = mGroupingSummary.getEvvoLinTotalActivities() <= 0 ?
                Long.parseLong(getString(R.string.current_evvolin_total_activities)) : mGroupingSummary.getEvvoLinTotalActivities();

        // Scales the count by 100,000,000 before the one-decimal format, so 250,000,000 becomes
        // 2.5. The same text fills both the inline warning and the info panel.
        float totalA = totalActivities / 100000000f;
        final String totalText = getString(R.string.group_frag_warning,
                getString(R.string.format_float_value_d_point_1, totalA));

        mWarningWithTotalActivities.setText(totalText);
        mInfoWithTotalActivities.setText(totalText);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Styling only: touch, drag and scaling are disabled, a description and a bottom-left line
     * legend are shown, and the marker uses the day formatter.
     */
    private void initLineChart() {
        mLineChart.setDrawGridBackground(false);
        // 차트 배경 컬러
        mLineChart.setBackgroundColor(getResources().getColor(R.color.body_background));

        // 핀치줌 금지
        mLineChart.setScaleEnabled(false);
        // 테두리 그리기 금지
        mLineChart.setDrawBorders(false);
        // 차드 내부에 기록할 데이터가 없을 경우
        mLineChart.setNoDataText(getString(R.string.group_growth_chart_content));
        mLineChart.setTouchEnabled(false);        // 차트 터치 금지
        mLineChart.setDragEnabled(false);         // 드래그 금지
        mLineChart.setPinchZoom(false);           // 당겨줌 금지
        mLineChart.setScaleEnabled(false);        // 스케일링 금지
        mLineChart.getDescription().setEnabled(true);
        mLineChart.getDescription().setText(getString(R.string.group_growth_chart_content));
        mLineChart.getDescription().setTextColor(getResources().getColor(R.color.text_default_black));
        mLineChart.getDescription().setTextSize(11);
        MyMarkerView markerView = new MyMarkerView(getActivity(), mXAxisValueFormatter);
        markerView.setChartView(mLineChart);
        mLineChart.setMarker(markerView);
        // 범례 달기
        Legend l = mLineChart.getLegend();
        // 범례 표시 형태 : 직선
        l.setForm(Legend.LegendForm.LINE);
        // 범례 글씨 설정
        l.setTextSize(11f);
        // 범례 글씨 색상
        l.setTextColor(getResources().getColor(R.color.text_default_black));
        // 범례 위치 : 좌측 별 하단
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
    }


    /**
     * Builds the group and baby series from the summary charts, skipping non-positive values. The
     * x axis runs from day 1 to at least VIEWING_PERIOD, and the y axis from 0 to the highest
     * weight plus 1. Example: last day 45 and maximum 6.5 give x up to 60 and y up to 7.5.
     */
    private void setLineChartYData() {
        ArrayList<Entry> yValsForBaby = new ArrayList<Entry>();
        ArrayList<Entry> yValsForGroup = new ArrayList<Entry>();
        HashMap<Integer, Float> chartForBaby = mGroupingSummary.getBabyChart();
        HashMap<Integer, Float> chartForGroup = mGroupingSummary.getGroupingChart();

        int groupColor = getResources().getColor(R.color.accent);
        int babyColor = getResources().getColor(COLOR_FOR_VALUE_OF_A_DAY);
        float maxValue = 0f;
        int maxDay = 0;
        if(chartForBaby != null && chartForBaby.size() > 0) {
            // The keys are sorted into a TreeSet because the line series are built in ascending x
            // order, whereas HashMap iteration order is arbitrary.
            TreeSet<Integer> sortedKeySet = new TreeSet<>(chartForBaby.keySet());
            for(Integer key:sortedKeySet) {
                float val = chartForBaby.get(key);
                if(val <= 0) continue;
                if(maxDay < key.intValue()) maxDay = key.intValue();
                if(maxValue < val) maxValue = val;
                yValsForBaby.add(new Entry(key, val));
            }

        }

        if(chartForGroup != null && chartForGroup.size() > 0) {
            TreeSet<Integer> sortedKeySet = new TreeSet<>(chartForGroup.keySet());
            for(Integer key:sortedKeySet) {
                float val = chartForGroup.get(key);
                if(val <= 0) continue;
                if(maxDay < key) maxDay = key;
                if(maxValue < chartForGroup.get(key)) maxValue = chartForGroup.get(key);
                yValsForGroup.add(new Entry(key, val));
            }
        }
        /****** 차트영역 설정하기 ********/
        if(maxDay < VIEWING_PERIOD) maxDay = VIEWING_PERIOD;
        // x축 설정  실제 x축 에 표시되는 좌표는 배열의 길이가 아닌 최소값과 최대값을 가지고 디스플레이 한다.
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        xAxis.setDrawGridLines(true);// 그리드 선 표시
        xAxis.setDrawAxisLine(true); // 축 그리기 설정
        xAxis.setAxisMinimum(1f);
        xAxis.setAxisMaximum(maxDay);
        xAxis.setValueFormatter(mXAxisValueFormatter);

        /** Y축 설정  **/
        YAxis yAxisLeft = mLineChart.getAxisLeft();

        yAxisLeft.removeAllLimitLines();
        yAxisLeft.setTextColor(getResources().getColor(R.color.text_default_black));
        yAxisLeft.setAxisMaximum(maxValue + 1);
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setDrawZeroLine(true);
        yAxisLeft.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getString(R.string.format_float_value_and_unit_only_d, value, mStandardWeightUnitForUI);
            }
        });
        yAxisLeft.setDrawLimitLinesBehindData(true);
        mLineChart.getAxisRight().setEnabled(false);
        // On a redraw the existing sets are updated in place: index 0 holds the group and index 1
        // the baby, matching the order used when they are created below. Any dashed set at index 2
        // is kept.
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {

            ((LineDataSet)mLineChart.getData().getDataSetByIndex(0)).setValues(yValsForGroup);
            ((LineDataSet)mLineChart.getData().getDataSetByIndex(1)).setValues(yValsForBaby);
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();

        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yValsForGroup, getString(R.string.growth_report_group_title, mGroupingSummary.getGroupTitle()) + " " + getString(R.string.average));
            set1.setColor(groupColor);
            set1.setLineWidth(0.7f);
            set1.setValueTextSize(9f);
            set1.setDrawFilled(false);
            set1.setDrawCircles(false);

            LineDataSet set2 = new LineDataSet(yValsForBaby, mCurrentBaby.getBabyName());
            set2.setColor(babyColor);
            set2.setCircleColor(babyColor);
            set2.setLineWidth(3.0f);
            set2.setCircleRadius(4.0f);
            set2.setValueTextSize(9f);
            set2.setDrawFilled(false);
            set2.setDrawCircleHole(true);
            set2.setDrawCircles(true);


            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1);
            dataSets.add(set2);
            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            data.setValueTextColor(Color.BLACK);
            data.setValueTextSize(9f);
            data.setDrawValues(false);
            // Pending viewport jobs are cleared before new data is set, and fitScreen below resets
            // any zoom to the full axis range.
            mLineChart.clearAllViewportJobs();
            // set data
            mLineChart.setData(data);

        }
        mLineChart.fitScreen();
        mLineChart.animateX(500);
        mLineChart.invalidate();
    }

    /**
     * Draws a dashed line from the day after the baby's last record, at that record's weight, to
     * the group's last day at the group's weight. Example: baby day 100 at 6.0 and group day 180
     * at 8.5 give points (101, 6.0) and (180, 8.5). It does nothing if the baby's last day is past
     * 1000 or past the group's last day.
     */
    private void setEmptyExtendLineChart(int color) {
        ArrayList<Entry> yValsForEmpty = new ArrayList<Entry>();
        HashMap<Integer, Float> chartForBaby = mGroupingSummary.getBabyChart();
        HashMap<Integer, Float> chartForGroup = mGroupingSummary.getGroupingChart();
        if(chartForBaby == null || chartForGroup == null) return;
        int indexAtLast = Collections.max(chartForBaby.keySet());
        int groupLastIdx = Collections.max(chartForGroup.keySet());


        if(indexAtLast > 1000 || indexAtLast > groupLastIdx) return;
        float lastForBaby = chartForBaby.get(indexAtLast);
        float lastForGroup = chartForGroup.get(groupLastIdx);
        int plusDay = indexAtLast + 1;
        yValsForEmpty.add(new Entry(plusDay, lastForBaby));
        yValsForEmpty.add(new Entry(groupLastIdx, lastForGroup));
        mLineChart.clearAllViewportJobs();

        // After setLineChartYData the chart holds the group and the baby series, so the dashed
        // extension is added as series 2 beside them; a later refresh only moves its two points.
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 2) {

            ((LineDataSet)mLineChart.getData().getDataSetByIndex(2)).setValues(yValsForEmpty);
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();

        } else {
            LineDataSet set1 = new LineDataSet(yValsForEmpty, "");
            set1.setColor(color);
            set1.setLineWidth(2f);
            set1.enableDashedLine(15f, 7f, 0f);
            set1.enableDashedHighlightLine(15f, 7f, 0f);
            set1.setDrawCircles(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            // Copies the current group and baby sets ahead of the new one, so the extension lands
            // at index 2, the index that the update branch and refreshLineChart use.
            if (mLineChart.getData() != null) dataSets.addAll(mLineChart.getData().getDataSets());
            dataSets.add(set1);
            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            data.setValueTextColor(Color.BLACK);
            data.setDrawValues(false);
            mLineChart.clearAllViewportJobs();
            // set data
            mLineChart.setData(data);

        }

        mLineChart.animateX(500);
        mLineChart.invalidate();

    }

    /**
     * Statuses -1 and -3 get the dim overlay and a grey extension line; every other status removes
     * that extension.
     */
    private void refreshLineChart() {
        setLineChartYData();
        if(mStatus == -1 || mStatus == -3) {
            mStatusUnknown.setVisibility(View.VISIBLE);
            int grey = getResources().getColor(R.color.textGrey);
            setEmptyExtendLineChart(grey);
        }else {
            mStatusUnknown.setVisibility(View.GONE);
            // Any other status drops the extension that an earlier -1 or -3 added.
            mLineChart.getData().removeDataSet(mLineChart.getData().getDataSetByIndex(2));
        }
    }

    /**
     * Uses the point_1 format for weights of 10 or more and the point_2 format for smaller ones,
     * each followed by the UI unit.
     */
    private String getWeightUnitString(final float rawWeightValue) {
        if(rawWeightValue >= 10)
            return getString(R.string.format_float_value_and_unit_d_point_1, rawWeightValue, mStandardWeightUnitForUI);
        else
            return getString(R.string.format_float_value_and_unit_d_point_2, rawWeightValue, mStandardWeightUnitForUI);
    }

    /**
     * A poor rating closes this dialog and opens the opinion dialog. Any other rating is sent with
     * an empty reason, and the dialog closes when the send finishes. The flag is set after show()
     * so the scroll listener will not open a second dialog.
     */
    private void showFeedbackDialog() {
        new GrowthFeedbackDialog.Builder(getActivity())
                .setListener(new GrowthFeedbackDialog.OnGrowthFeedbackListener() {
                    @Override
                    public void onRateClickListener(final GrowthFeedbackDialog dialog, View v) {
                        if(dialog.isPoorSelected()) {
                            dialog.dismiss();
                            mIsFeedbackDialogShown = false;
                            showPoorOpinionDialog();
                        }else {
                            sendFeedback(dialog.getRateId(), "", new OnFeedbackResult() {
                                @Override
                                public void done(boolean isOk) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelClickListener(GrowthFeedbackDialog dialog, View v) {
                        mIsFeedbackDialogShown = false;
                    }
                }).show();
        mIsFeedbackDialogShown = true;
        sendFabricEventForFeedback("ShowFeedbackDialog");
    }

    /**
     * Sends the chosen rating together with the typed opinion. Cancel closes the dialog and clears
     * the flag so the prompt can appear again on a later scroll.
     */
    private void showPoorOpinionDialog() {
        final GrowthPoorFeedbackDialog feedDialog = new GrowthPoorFeedbackDialog(getActivity());
        feedDialog.setRateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback(feedDialog.getRateId(), feedDialog.getOpinionString(), new OnFeedbackResult() {
                    @Override
                    public void done(boolean isOk) {
                        feedDialog.getDialog().dismiss();
                    }
                });
            }
        });
        feedDialog.setCancelClickLIstener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedDialog.dismiss();
                mIsFeedbackDialogShown = false;
            }
        });
        feedDialog.show();
        mIsFeedbackDialogShown = true;
        sendFabricEventForFeedback("showPoorOpinionDialog");
    }

    /**
     * Sends the rating under the "grouping" category for the cached current user. When the send
     * finishes, it passes the result's isOK to the listener, clears the dialog flag and shows the
     * thank-you toast, whatever the result.
     */
    private void sendFeedback(int rate, String otherReasonStr, final OnFeedbackResult listener) {
        sendFabricEventForFeedback("sendFeedback");
        ActivityRecordSyncManager.getInstance().runSendFeedback(getActivity(),User.getCurrentUserFromCache().get_id(), "grouping",
                rate, otherReasonStr, new ActivityRecordSyncManager.OnSyncFinishListener() {
                    @Override
                    public void done(ActivityRecordSyncManager.SyncResult result) {
                        if(listener != null) {
                            listener.done(result.isOK());
                        }
                        mIsFeedbackDialogShown = false;
                        Util.showToast(getActivity(), mCtx.getString(R.string.group_feedback_done_toast), Toast.LENGTH_SHORT);
                        sendFabricEventForFeedback("sendFeedback completed");
                    }
                });
    }


    /**
     * Finishing the input, whether it succeeded or not, marks the data unsynced and syncs again,
     * so the status and chart reflect the new weight. Cancelling changes nothing.
     */
    private void showGrowthDialog() {
        new GrowthInputDialog.Builder(getActivity())
                .setBabyId(mCurrentBaby.getBabyId())
                .setListener(new GrowthInputDialog.OnGrowthInputListener() {
                    @Override
                    public void onGrowthInputFinishListener(GrowthInputDialog dialog, boolean isSuccess) {
                        mIsGrowthDataSynced = false;
                        runSync();
                    }

                    @Override
                    public void onCancelClickListener(GrowthInputDialog dialog, View v) {

                    }
                }).show();
    }

    /**
     * Called once the feedback send has finished; isOk is the sync result's isOK.
     */
    public interface OnFeedbackResult {
        public void done(boolean isOk);
    }


    /**
     * Records each feedback step as an Answers custom event named GrowthReportFeedback, with the
     * step as its StepName attribute.
     */
    private void sendFabricEventForFeedback(String stepName) {
        Answers.getInstance().logCustom(new CustomEvent("GrowthReportFeedback").putCustomAttribute("StepName", stepName));
    }
}
