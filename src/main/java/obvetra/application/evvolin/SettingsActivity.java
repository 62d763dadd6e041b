/*
 * Shows a preference hierarchy in one fragment area. The root SettingsFragment is added on first
 * creation, and each nested PreferenceScreen opens as a new SettingsFragment, tagged and
 * back-stacked under that screen's key. Between onStart and onStop, a back-stack listener retitles
 * the toolbar from the active fragment, which getActiveFragment finds by the name of the top
 * back-stack entry. On Lollipop and later the layout draws under the status bar, and the toolbar
 * is made taller and padded by the status bar height.
 */
package obvetra.application.evvolin;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;

public class SettingsActivity extends StandaloneBaseActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    public static final String INTENT_EXTRA_KEY_PREFERENCE_SCREEN_KEY = "PREFERENCE_SCREEN_KEY";
    private static final String TAG = "SettingsActivity";

    private Toolbar mToolbar;
    /**
     * Zero below Lollipop, so both toolbar adjustments then add nothing.
     */
    private int mStatusBarHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            mStatusBarHeight = Util.getStatusBarHeight(getResources());
        } else {
            mStatusBarHeight = 0;
        }

        setContentView(R.layout.settings_activity);

        setupToolbar();

        SettingsUtil.initializeInstance(this);

        Util.sendGAScreenName(getApplication(), "SettingsActivity");

        // The root fragment is added only on a fresh start; after recreation the fragment manager
        // restores its fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_area, new SettingsFragment())
                    .commit();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The restored nested screen stays; the title follows it as the back-stack listener does.
            setToolbarTitle(getActiveFragment().getTitleString());
        }
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Height and top padding grow by the same amount. A 56px toolbar with a 24px status bar
        // becomes 80px tall, with 24px more top padding so its content sits below the status bar.
        // The layout height must be a fixed pixel value, and each call adds the amount again.
        adjustStatusBarHeightToViewHeight(mToolbar);
        adjustStatusBarHeightToViewPaddingTop(mToolbar);
    }

    void adjustStatusBarHeightToViewHeight(View view) {
        view.getLayoutParams().height = view.getLayoutParams().height + mStatusBarHeight;
    }

    void adjustStatusBarHeightToViewPaddingTop(View view) {
        view.setPadding(view.getPaddingLeft(),
                view.getPaddingTop() + mStatusBarHeight,
                view.getPaddingRight(),
                view.getPaddingBottom());
    }

    @Override
    public void onStart() {
        super.onStart();
        Util.reportAnalyticsActivityStart(this);
        AppEventsLogger.activateApp(this);
        // Added here and removed in onStop, so the title only follows back-stack changes while the
        // activity is started.
        getSupportFragmentManager().addOnBackStackChangedListener(mFragBackStackListener);
    }

    @Override
    public void onStop() {
        Util.reportAnalyticsActivityStop(this);
        super.onStop();
        AppEventsLogger.deactivateApp(this);
        getSupportFragmentManager().removeOnBackStackChangedListener(mFragBackStackListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void setToolbarTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    private FragmentManager.OnBackStackChangedListener mFragBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getSupportFragmentManager() != null) {
                SettingsFragment fragment = getActiveFragment();

                // Falls back to the plain settings title when there is no fragment, the fragment
                // is detached or the activity is no longer alive.
                if (fragment == null || fragment.isDetached() || !Util.isActivityAlive(SettingsActivity.this)) {
                    setToolbarTitle(getString(R.string.settings));
                } else {
                    setToolbarTitle(fragment.getTitleString());
                }
            }
        }
    };

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // The screen key is both the fragment tag and the back-stack entry name, which lets
        // getActiveFragment turn the top entry's name back into its fragment. Returning true tells
        // the preference library this activity handled the navigation.
        ft.replace(R.id.fragment_area, SettingsFragment.newInstance(pref.getKey()), pref.getKey());
        ft.addToBackStack(pref.getKey());
        ft.commit();
        return true;
    }

    /**
     * With an empty back stack it takes the first fragment in the manager's list, which is cast to
     * SettingsFragment. Otherwise it looks up the fragment whose tag equals the top entry's name.
     * Example: after opening a screen keyed "notifications", the count is 1 and entry 0 is named
     * "notifications", so findFragmentByTag("notifications") returns it.
     */
    public SettingsFragment getActiveFragment() {

        Log.d(TAG, "backStackEntryCount = " + getSupportFragmentManager().getBackStackEntryCount());

        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return (SettingsFragment) getSupportFragmentManager().getFragments().get(0);
        }
        String tag = getSupportFragmentManager
                ().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        return (SettingsFragment) getSupportFragmentManager().findFragmentByTag(tag);
    }
}
