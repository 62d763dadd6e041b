/*
 * Shows three pattern pages (24-hour, weekly, timeline) in a ViewPager under a sliding tab strip,
 * with a horizontal row of daily-item toggle buttons above them. Tapping a toggle flips it in
 * PatternHelper, redraws the row, and has the pager adapter call onChangedPatternDailyItemButtons
 * on every fragment it holds. On page selection the listener calls onResumeFragment on the page
 * shown and onPauseFragment on the page left. The current tab is saved to shared preferences in
 * onPause and restored in onResume through a delayed setCurrentItem. onResume also calls createDB,
 * and onPause closes the helper's readable database.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Iterator;

import obvetra.application.evvolin.adapter.DailyItemPatternAdapter;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.SlidingTabLayout;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;
import obvetra.application.evvolin.ui.ViewPagerFragmentPageChangeListener;

public class EvvoLinPatternActivity extends BaseActivity {
    private static final String TAG = "PatternActivity";

    private DailyItemPatternAdapter mDailyItemAdapter;
    private RecyclerView mDailyItemRecyclerView;
    private Toolbar mToolbar;
    PatternHelper mPatternHelper;

    SlidingTabLayout mSlidingTabLayout;
    ViewPager mViewPager = null;
    MyViewPagerAdapter mViewPagerAdapter = null;

    /**
     * One-shot flag read by mViewPagerListener: while true, the next selection of page 0 is
     * swallowed. onResume sets it when a non-zero tab is being restored, clears it when tab 0 is
     * used, and the listener clears it after swallowing one event.
     */
    private boolean mIgnoreCallingOnResumeFragmentForPage0 = true;
    private static final String PREF_KEY_LAST_USED_TAB = "patternLastViewTab";
    private boolean mIsFirstResume = true;  // onResume() can be called more than one times, so for distinguishing

    /**
     * notifyChangedPatternButtons casts every fragment held by the pager adapter to this type, so
     * each page fragment must implement it.
     */
    public interface PatternDailyItemListener {
        void onToggleDailyItemButton(int targetIndex, boolean enabled);
        void onChangedPatternDailyItemButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContents(R.layout.evvolin_pattern);
        setAdsContainer(R.id.ads);

        mPatternHelper = PatternHelper.getInstance(this);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActivityRecordSyncManager.getInstance().clearPatternData();

        // Setup View pager
        mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // With three pages, a limit of 2 keeps all of them alive once created, so getPageFragment
        // and the notify loop can reach pages that are not on screen.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mViewPagerAdapter);

        // Setup sliding tab layout
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(mViewPagerListener);

        // Runs after mViewPagerAdapter is assigned, because the toggle click handler forwards each
        // change to it.
        initTypeButtons();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause, which closes the readable database on every pause.
        createDB(false);

        int lastUsedTabId = getLastUsedTabId();
        // Stored values of 0, below 0, or at least getCount() (3) all fall back to tab 0 with the
        // flag cleared. For example, a stored 5 opens tab 0, while a stored 2 on the first resume
        // opens tab 2 and sets the flag.
        if(lastUsedTabId <= 0 || lastUsedTabId >= mViewPagerAdapter.getCount()) {
            mIgnoreCallingOnResumeFragmentForPage0 = false;
            lastUsedTabId = 0;
        } else {
            if(mIsFirstResume)
                mIgnoreCallingOnResumeFragmentForPage0 = true;
        }

        final int fLastUsedTabId = lastUsedTabId;
        // The tab switch is posted with a 10 ms delay instead of being made here, so it runs after
        // this resume pass has returned.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(fLastUsedTabId);
            }
        }, 10);

        // After the first resume, later resumes with a valid non-zero tab leave the flag as it is.
        mIsFirstResume = false;
    }

    @Override
    public void onPause() {
        // Saved before super.onPause, while mViewPager is still set; onDestroy nulls it later.
        setLastUsedTabId(mViewPager.getCurrentItem());

        SQLiteDatabase db = ActivityRecordDatabaseHelper.getInstance(getApplicationContext()).getReadableDb();
        if (db != null && db.isOpen()) {
            db.close();
        }

        super.onPause();
    }

    /**
     * Only called with upgrade = false here, once per resume.
     */
    private void createDB(boolean upgrade) {
        Context context = getApplicationContext();
        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(context);
        helper.createDatabase(upgrade);
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter from the pager and the pager from the tab layout before the fields
        // are nulled. Any listener call after this point would dereference null.
        mViewPagerAdapter = null;
        mViewPager.setAdapter(null);
        mViewPager = null;
        mSlidingTabLayout.setViewPager(null);
        mSlidingTabLayout = null;

        super.onDestroy();
    }

    public ViewPagerFragmentPageChangeListener mViewPagerListener = new ViewPagerFragmentPageChangeListener() {
        @Override
        public void onPageSelected(int newPosition) {
            Log.d(TAG, "onPageSelected (" + newPosition + ")");
            // Swallows exactly one page-0 selection after a non-zero tab was restored. Neither
            // resume nor pause is sent for it.
            if(newPosition == 0 && mIgnoreCallingOnResumeFragmentForPage0) {
                mIgnoreCallingOnResumeFragmentForPage0 = false;
                return;
            }

            // Returns null if the adapter holds no fragment for that position yet. That case is
            // only logged and reported as a custom Answers event.
            ViewPagerFragmentLifeCycle fragmentToShow = (ViewPagerFragmentLifeCycle)mViewPagerAdapter.getPageFragment(newPosition);
            if(fragmentToShow != null) {
                Log.d(TAG, "onPageSelected: selectedFragment :" + fragmentToShow.toString());
                fragmentToShow.onResumeFragment();
            } else {
                Log.w(TAG, "onPageSelected: fragmentToShow is null (newPosition = " + newPosition + ")");

                CustomEvent event = new CustomEvent("NullCheck2");
                event.putCustomAttribute("where", "fragmentToShow = null at onPageSelected of PatternActivity");
                Answers.getInstance().logCustom(event);
            }

            // super.onPageSelected is called last, after getCurrentPage() has been used to find
            // the page being left. Reselecting the current page sends no pause.
            if(newPosition != getCurrentPage()) {
                ViewPagerFragmentLifeCycle fragmentToHide = (ViewPagerFragmentLifeCycle)mViewPagerAdapter.getPageFragment(getCurrentPage());
                if(fragmentToHide != null) {
                    fragmentToHide.onPauseFragment();
                } else {
                    Log.w(TAG, "onPageSelected: fragmentToHide is null (" + getCurrentPage() + ")");
                }
            }

            super.onPageSelected(newPosition);
        }
    };

    private int getLastUsedTabId() {
        // Both the getter and setter use the private "evvolin_pref" file. A missing key reads as
        // 0, the first tab.
        SharedPreferences sharedPreferences = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(PREF_KEY_LAST_USED_TAB, 0);
    }

    private void setLastUsedTabId(int pos) {
        SharedPreferences sharedPreferences = getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        // apply() writes asynchronously, so onPause does not block on disk.
        sharedPreferences.edit().putInt(PREF_KEY_LAST_USED_TAB, pos).apply();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Done in onPostCreate, after onCreate installed mToolbar as the support action bar, so
        // getSupportActionBar() returns it here.
        mToolbar.setTitle(getString(R.string.pattern_and_interval));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    private void initTypeButtons() {

        ArrayList<DailyItemButtons.DailyItemButton> buttons = DailyItemButtons.getOrderedButtonsForPattern(getApplicationContext());
        // The adapter gets its own list, filled from the ordered pattern buttons.
        ArrayList<DailyItemButtons.DailyItemButton> patternButtons = new ArrayList<>();
        patternButtons.addAll(buttons);

        mDailyItemRecyclerView = (RecyclerView)this.findViewById(R.id.recycler_daily_item);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mDailyItemRecyclerView.setLayoutManager(layoutManager);

        mDailyItemAdapter = new DailyItemPatternAdapter(getApplicationContext(), patternButtons, R.layout.daily_item_toggle_style_white);
        DailyItemPatternAdapter.OnItemClickLIstener onItemClickLIstener = new DailyItemPatternAdapter.OnItemClickLIstener() {
            @Override
            public void onItemClick(View v, DailyItemButtons.DailyItemButton item) {
                // Order matters: the enabled state is flipped first, then the button row is
                // redrawn, then every page is told about the new button set.
                mPatternHelper.toggleEnabled(getApplicationContext(), item.buttonId);
                mDailyItemAdapter.notifyDataSetChanged();
                mViewPagerAdapter.notifyChangedPatternButtons();
            }

            @Override
            public boolean onLongItemClick(View v, DailyItemButtons.DailyItemButton item) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        };
        mDailyItemAdapter.setOnItemClickLIstener(onItemClickLIstener);

        mDailyItemRecyclerView.setAdapter(mDailyItemAdapter);
    }

    /**
     * Page positions and tab order for the pager. MAX_INDEX is the page count, not a valid index.
     */
    static class IndexOfPattern {
        static final int DAILY = 0;
        static final int WEEKLY = 1;
        static final int TIMELINE = 2;
        static final int MAX_INDEX = 3;

        private IndexOfPattern() {
        }

        /**
         * Precondition: index is DAILY, WEEKLY or TIMELINE. Any other value leaves id at 0 before
         * getString. The only caller loops 0 to MAX_INDEX - 1.
         */
        static String getStringOfIndex(Context context, int index) {
            int id = 0;

            switch (index) {
                case DAILY:
                    id = R.string.pattern_of_24h;
                    break;
                case WEEKLY:
                    id = R.string.pattern_of_week;
                    break;
                case TIMELINE:
                    id = R.string.pattern_of_timeline;
                    break;
            }

            return context.getString(id);
        }
    }

    class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);

            // Titles are added in index order, so tab i shows the title of page i. Every branch
            // adds the title the same way.
            for(int i = 0; i < IndexOfPattern.MAX_INDEX; i++) {
                String title = IndexOfPattern.getStringOfIndex(getApplicationContext(), i);

                switch (i) {
                    case IndexOfPattern.DAILY:
                        addTitle(title);
                        break;
                    case IndexOfPattern.WEEKLY:
                        addTitle(title);
                        break;
                    case IndexOfPattern.TIMELINE:
                        addTitle(title);
                        break;
                    default:
                        addTitle(title);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case IndexOfPattern.DAILY:
                    return EvvoLinNewTimePieFragment.newInstance();
                case IndexOfPattern.WEEKLY:
                    return EvvoLinWeekTimeFragment.newInstance();
                case IndexOfPattern.TIMELINE:
                    return EvvoLinIntervalFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return IndexOfPattern.MAX_INDEX;
        }

        public void notifyChangedPatternButtons() {
            // fragments is inherited from SlidingTabPagerAdapter. The loop skips null entries but
            // casts every non-null value, so a fragment not implementing PatternDailyItemListener
            // throws ClassCastException.
            if(fragments != null) {
                Iterator iterator = fragments.keySet().iterator();
                while(iterator.hasNext()) {
                    PatternDailyItemListener listener = (PatternDailyItemListener)fragments.get(iterator.next());
                    if(listener != null)
                        listener.onChangedPatternDailyItemButtons();
                }
            }
        }
    }

    public static Intent getIntent(Activity caller) {
        Intent intent = new Intent(caller, EvvoLinPatternActivity.class);
        // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
        // stacking a new one. SINGLE_TOP reuses it when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    @Override
    protected int getCurrentNavItemID() {
        // Marks the pattern item as current in the navigation that BaseActivity manages.
        return R.id.pattern;
    }
}
