/*
 * Shows a statistics screen as a row of tabbed pages whose order comes from
 * DailyItemButtons.getOrderedButtonsForStatTab. onCreate inflates the layout and toolbar, and
 * onPostCreate sets the title and back arrow and then builds the tabs through setupTab. The inner
 * adapter turns each ordered entry into a tab title and a fragment, while the settings entry
 * becomes a toolbar-style icon that opens the reorder screen. When that screen returns RESULT_OK,
 * the tabs are torn down and rebuilt from the new order. The page listener tells the selected page
 * to resume and the page being left to pause.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.ui.NonSwipeableViewPager;
import obvetra.application.evvolin.ui.SlidingTabLayout;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;
import obvetra.application.evvolin.ui.ViewPagerFragmentPageChangeListener;

public class EvvoLinStatMainActivity extends BaseActivity{
    /**
     * Assigned in onCreate and used again in onPostCreate, which the framework calls after
     * onCreate.
     */
    private Toolbar mToolbar;

    private static final String TAG = "StatMainActivity";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.evvolin_stat_main);
        setAdsContainer(R.id.ads);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Resets the sync manager's pattern data each time this screen is created.
        ActivityRecordSyncManager.getInstance().clearPatternData();
    }

    /**
     * These three views are created in setupTab and set back to null in releaseFrags, so they are
     * only usable between those calls.
     */
    NonSwipeableViewPager mViewPager = null;
    MyViewPagerAdapter mViewPagerAdapter = null;
    SlidingTabLayout mSlidingTabLayout;

    /**
     * A new adapter is built on every call, so it reads the currently stored tab order. The
     * adapter is set on the pager before setViewPager, so the tab strip can read its titles from
     * it.
     */
    private void setupTab(){
        mViewPager = (NonSwipeableViewPager)findViewById(R.id.view_pager);
        mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        mSlidingTabLayout.setDistributeEvenly(false);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(mViewPagerListener);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * releaseFrags dereferences mViewPager and mSlidingTabLayout, so it relies on setupTab having
     * run in onPostCreate.
     */
    public void onDestroy() {
        releaseFrags();

        super.onDestroy();
    }

    /**
     * Detaches the adapter from the pager and the pager from the tab strip before dropping the
     * references, so no old view keeps pointing at a discarded adapter.
     */
    private void releaseFrags() {
        mViewPagerAdapter = null;
        mViewPager.setAdapter(null);
        mViewPager = null;
        mSlidingTabLayout.setViewPager(null);
        mSlidingTabLayout = null;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings request is handled. Any other request code, or a result other than
        // RESULT_OK, leaves the tabs as they are.
        switch (requestCode) {
            case REQUEST_CODE_FOR_SETTING:
                if (resultCode == RESULT_OK) {
                    //Re-set Tab
                    releaseFrags();
                    setupTab();
                    // The listener is re-initialized only after the new pager and adapter are in
                    // place.
                    mViewPagerListener.init();
                }

                break;
        }
    }


    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mToolbar.setTitle(getString(R.string.daily_stat_graph));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);

        // Runs here rather than in onCreate, after the layout inflated by inflateContents exists.
        setupTab();
    }

    /**
     * Passed to startActivityForResult by the settings icon and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_SETTING = 100;
    private View.OnClickListener mSettingButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DailyItemReorderActivity.getIntentForStatTabOrder(EvvoLinStatMainActivity.this);
                startActivityForResult(intent, REQUEST_CODE_FOR_SETTING);

            }
    };

    public static Intent getIntent(Activity activity) {
        Intent intent = new Intent(activity, EvvoLinStatMainActivity.class);
        // With these flags, an instance already in the task is brought to the front instead of a
        // second one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if(BackendUtil.isBirthdaySet()){
            intent.putExtra("birth_millis", BackendUtil.getBirthdayCalendar().getTimeInMillis());
        }else{
            // Writes 0 when no birthday is set, so readers of birth_millis get 0 rather than a
            // missing extra.
            intent.putExtra("birth_millis", 0L);
        }

        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(activity.getApplicationContext());
        LastEventInfo lastEventInfo =  helper.getLastItemTime(babyId);

        // A read error only shows a toast; the intent is still returned with whatever millis and
        // type lastEventInfo holds.
        if(lastEventInfo.hasError()){
            Util.showToast(activity, activity.getString(R.string.error_while_reading_last_item));
        }

        intent.putExtra("last_item_millis", lastEventInfo.millis);
        intent.putExtra("last_item_type", lastEventInfo.type);

        return intent;
    }

    public ViewPagerFragmentPageChangeListener mViewPagerListener = new ViewPagerFragmentPageChangeListener() {
        @Override
        public void onPageSelected(int newPosition) {
            new StringBuilder("onPageSelected (")
                    .append(newPosition).append(")");

            // The cast requires every page fragment to implement ViewPagerFragmentLifeCycle; any
            // fragment that does not will throw ClassCastException here.
            ViewPagerFragmentLifeCycle selectedFragment =
                    (ViewPagerFragmentLifeCycle)mViewPagerAdapter.getPageFragment(newPosition);

            if (selectedFragment != null) {
                new StringBuilder("onPageSelected: selectedFragment :")
                        .append(selectedFragment.toString());
                selectedFragment.onResumeFragment();
            } else {
                // A missing page is logged and reported as an Answers custom event, and the rest
                // of the method still runs.
                Log.w(TAG, "onPageSelected: fragmentToShow is null (newPosition = " + newPosition + ")");

                CustomEvent nullCheck2Event = new CustomEvent("NullCheck2");
                nullCheck2Event.putCustomAttribute("where", "fragmentToShow = null at onPageSelected of StatMainActivity");
                Answers.getInstance().logCustom(nullCheck2Event);
            }
            // Reselecting the current page skips the pause step. For example, if getCurrentPage
            // reports 0 and page 2 is selected, page 2 is resumed, then page 0 is paused, and only
            // then does super.onPageSelected run.
            if (newPosition != getCurrentPage()) {
                ViewPagerFragmentLifeCycle fragmentToHide =
                        (ViewPagerFragmentLifeCycle)mViewPagerAdapter.getPageFragment(getCurrentPage());

                if (fragmentToHide != null) {
                    fragmentToHide.onPauseFragment();
                } else {
                    Log.w(TAG, "onPageSelected: fragmentToHide is null (" + getCurrentPage() + ")");
                }
            }
            super.onPageSelected(newPosition);
        }
    };

    /**
     * Marks the stat item as the selected navigation entry for this screen.
     */
    @Override
    protected int getCurrentNavItemID() {
        return R.id.stat;
    }

    class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {

        /**
         * Holds every entry in stored order, including the settings entry, which gets no page.
         */
        ArrayList<DailyItemButtons.DailyItemButton> mOrderedButton;

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);

            new StringBuilder("MyViewPagerAdapter creator : ")
                    .append(EvvoLinStatMainActivity.this.toString());
            mOrderedButton = DailyItemButtons.getOrderedButtonsForStatTab(getApplicationContext());
            new StringBuilder("MyViewPagerAdapter creator : count:")
                    .append(mOrderedButton.size());

            // Every entry except settings adds a title, in list order. The settings entry instead
            // enables the settings icon and wires it to mSettingButtonClickListener.
            if (mOrderedButton != null && mOrderedButton.size() > 0) {
                for(DailyItemButtons.DailyItemButton button : mOrderedButton) {
                    switch (button.buttonId) {
                        case DailyItemButtons.BUTTON_ID_DAILY_STAT:
                            addTitle(getString(button.resTitle));
                            break;
                        case DailyItemButtons.BUTTON_ID_TOTAL_FEEDING:
                            addTitle(getString(button.resTitle));
                            break;
                        case DailyItemButtons.SPECIAL_BUTTON_ID_SETTING:
                            // settings button: shown as a setting icon, not as a tab
                            setUseSetting(true);
                            setSettingResId(R.drawable.ic_settings_white_24dp);
                            setOnSettingClickListener(mSettingButtonClickListener);
                            break;
                        default:
                            addTitle(getString(button.resTitle));
                            break;
                    }
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            new StringBuilder("MyViewPagerAdapter getItem(")
            .append(position)
            .append(")");

            Fragment f = null;
            // The position indexes mOrderedButton directly, so the title and the page at the same
            // position come from the same entry.
            DailyItemButtons.DailyItemButton button = mOrderedButton.get(position);
            switch (button.buttonId) {
                case DailyItemButtons.BUTTON_ID_DAILY_STAT:
                    f = EvvoLinNewDailyStatFragment.newInstance();
                    break;
                case DailyItemButtons.BUTTON_ID_TOTAL_FEEDING:
                    f = EvvoLinFeedingStatChartFragment.newInstance();
                    break;
                // The settings entry produces no fragment, so f stays null and null is returned.
                case DailyItemButtons.SPECIAL_BUTTON_ID_SETTING:
                    setUseSetting(true);
                    setSettingResId(R.drawable.ic_settings_white_24dp);
                    setOnSettingClickListener(mSettingButtonClickListener);
                    break;
                default:
                    // Any other id becomes a chart page for that button's activityType.
                    f = EvvoLinNewStatChartFragment.newInstance(button.activityType);
                    break;
            }
            if (f != null) {
                new StringBuilder("MyViewPagerAdapter getItem(")
                        .append(f.toString())
                        .append(")");
            } else {
                new StringBuilder("MyViewPagerAdapter getItem==null(buttonId:")
                        .append(button.buttonId)
                        .append(")");
            }
            return f;
        }

        // Pages are kept by button id, so a rebuilt adapter does not hand a page to another tab.
        @Override
        public long getItemId(int position) {
            return mOrderedButton.get(position).buttonId;
        }

        /**
         * Counts one fewer than the list to leave out the settings entry; for example, four
         * entries including settings give three pages.
         */
        @Override
        public int getCount() {
            // NOTE: skip the settings button
            return mOrderedButton.size() - 1;
        }
    }
}
