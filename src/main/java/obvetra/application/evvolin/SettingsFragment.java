/*
 * Shows one sub-screen of the settings XML, or its root, backed by the SettingsUtil.SETTINGS_PREF
 * shared preferences. The screen key comes first from the host activity's intent extra and
 * otherwise from the fragment arguments. onCreatePreferences loads that screen and attaches change
 * listeners that copy each stored value into the preference summary. The two helpers that attach
 * listeners also call them once straight away, so summaries show saved values as soon as the
 * screen opens. getTitleString maps the same key to a title, and onPreferenceTreeClick sends taps
 * on known keys to Util helpers or activities before handing the tap to the superclass.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obvetra.application.evvolin.backend.test.DiaryRecordAdminActivity;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = "SettingsFragment";

    /**
     * Store used to read the saved values that the listeners apply when a screen is first shown;
     * it is the same file the preference manager is pointed at, so these reads match what the
     * preferences write.
     */
    private SharedPreferences mPref;

    /**
     * Key of the nested PreferenceScreen to show; null or empty means the root screen is shown and
     * getTitleString returns the generic title.
     */
    private String mScreenKey;
    private View mRootView;

    private boolean mInitialized;
    private PreferenceManager mPrefMgr;

    public SettingsFragment() {}

    /**
     * Puts the key under the same name the intent extra uses, so onCreatePreferences reads both
     * sources the same way; the argument is used only when the activity intent has no such extra.
     */
    public static SettingsFragment newInstance(String screenKey) {
        SettingsFragment f = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("PREFERENCE_SCREEN_KEY", screenKey);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mPref = getContext().getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE);

        mPrefMgr = getPreferenceManager();

        // Must run before setPreferencesFromResource below, so the inflated preferences bind to
        // SETTINGS_PREF rather than the default shared preferences file.
        mPrefMgr.setSharedPreferencesName(SettingsUtil.SETTINGS_PREF);
        mPrefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

        Intent intent = getActivity().getIntent();
        String screenKey = intent.getStringExtra("PREFERENCE_SCREEN_KEY");
        // Removing the extra means only the first fragment that reads it takes the key from the
        // intent; later instances in the same activity fall back to their own arguments.
        if (screenKey != null) {
            intent.removeExtra("PREFERENCE_SCREEN_KEY");
            mScreenKey = screenKey;
        }

        // 값을 보존했다가 리로드 할 때 복구할 수 있도록 한다.
        if (TextUtils.isEmpty(mScreenKey) && getArguments() != null) {
            mScreenKey = getArguments().getString("PREFERENCE_SCREEN_KEY");
        }

        if (!TextUtils.isEmpty(mScreenKey)) {
            // Passing the key makes the nested screen with that key the root of this fragment, so
            // findPreference below only sees that screen's preferences.
            setPreferencesFromResource(R.xml.settings, mScreenKey);

            // The in-app billing, unit and auto-sync screens get no listeners, so their
            // preferences keep the summaries defined in XML.
            if (getString(R.string.pref_key_screen_for_iab).equals(mScreenKey)) {

            } else if (getString(R.string.pref_key_screen_for_feed_status).equals(mScreenKey)) {
                Preference widgetIntervalPref =
                        findPreference(getResources().getString(R.string.pref_key_widget_interval));
                // The interval uses its own listener because, besides setting the summary, it
                // enables or disables the hungry-status switch.
                setOnPreferenceChangeWidgetInterval(widgetIntervalPref);

                Preference feedBasePref =
                        findPreference(getResources().getString(R.string.pref_key_widget_feed_base));
                setOnPreferenceChange(feedBasePref);

            } else if (getString(R.string.pref_key_screen_for_age).equals(mScreenKey)) {
                Preference expressTypePref =
                        findPreference(getResources().getString(R.string.pref_key_type_of_age_expression));

                setOnPreferenceChange(expressTypePref);

            } else if (getString(R.string.pref_key_screen_for_sleep).equals(mScreenKey)) {
                Preference thresholdOfNightSleepStartPref =
                        findPreference(
                                getResources().getString(
                                        R.string.pref_key_threshold_of_night_sleep_start));
                setOnPreferenceChange(thresholdOfNightSleepStartPref);

                Preference thresholdOfNightSleepEndPref =
                        findPreference(
                                getResources().getString(
                                        R.string.pref_key_threshold_of_night_sleep_end));
                setOnPreferenceChange(thresholdOfNightSleepEndPref);

                Preference sleepStatPref =
                        findPreference(
                                getResources().getString(
                                        R.string.pref_key_mode_of_cut_sleep_stat));
                setOnPreferenceChange(sleepStatPref);

            } else if (getString(R.string.pref_key_screen_for_unit).equals(mScreenKey) ||
                    getString(R.string.pref_key_screen_for_use_auto_sync).equals(mScreenKey)) {

            } else if (getString(R.string.pref_key_screen_for_app_widget_setting).equals(mScreenKey)) {
                Preference widgetBgTypePref =
                        findPreference(getResources().getString(R.string.pref_key_widget_background));
                setOnPreferenceChange(widgetBgTypePref);

                Preference widgetExtraContentPref =
                        findPreference(getResources().getString(R.string.pref_key_widget_second_item));
                setOnPreferenceChange(widgetExtraContentPref);

            } else if (getString(R.string.pref_key_screen_for_help).equals(mScreenKey)) {
                // Builds "Version: <name> (Code: <code>)" from the installed package; if the
                // package lookup fails, the summary shows "Unknown Version" instead.
                String versionString;
                try {
                    PackageInfo packageInfo = getContext().getPackageManager()
                            .getPackageInfo(getContext().getPackageName(), 0);
                    versionString = "Version: " + packageInfo.versionName
                            + " (Code: " + packageInfo.versionCode + ")";
                } catch (PackageManager.NameNotFoundException e) {
                    versionString = "Unknown Version";
                }

                Preference keyVersion = findPreference(
                        getResources().getString(R.string.pref_key_app_version));
                keyVersion.setSummary(versionString);
            }
        } else {
            // With no screen key the framework-supplied rootKey is used, which for the settings
            // activity is the top of the XML.
            setPreferencesFromResource(R.xml.settings, rootKey);
        }

        mInitialized = true;
    }

    /**
     * Title for the host to display, chosen from the same keys as onCreatePreferences; it is only
     * meaningful after onCreatePreferences has set mScreenKey, and any unknown key keeps the
     * generic settings title.
     */
    public String getTitleString() {
        String title = getString(R.string.settings);

        if (!TextUtils.isEmpty(mScreenKey)) {
            if (getString(R.string.pref_key_screen_for_iab).equals(mScreenKey)) {
                title = getString(R.string.pref_iab_category_title);

            } else if (getString(R.string.pref_key_screen_for_feed_status).equals(mScreenKey)) {
                title = getString(R.string.pref_feed_status);

            } else if (getString(R.string.pref_key_screen_for_age).equals(mScreenKey)) {
                title = getString(R.string.pref_expression_of_age_for_main_page);

            } else if (getString(R.string.pref_key_screen_for_sleep).equals(mScreenKey)) {
                title = getString(R.string.pref_setting_night_sleep);

            } else if (getString(R.string.pref_key_screen_for_unit).equals(mScreenKey)) {
                title = getString(R.string.pref_standard_unit_screen_title);

            } else if (getString(R.string.pref_key_screen_for_use_auto_sync).equals(mScreenKey)) {
                title = getString(R.string.pref_set_auto_sync_title);

            } else if (getString(R.string.pref_key_screen_for_app_widget_setting).equals(mScreenKey)) {
                title = getString(R.string.pref_set_widget_category_title);

            } else if (getString(R.string.pref_key_screen_for_help).equals(mScreenKey)) {
                title = getString(R.string.pref_help_title);
            }
        }

        return title;
    }

    /**
     * Lets the superclass build the list view first, because setDivider and getListView need it to
     * exist; the list ends up with a 1-pixel custom divider on a white background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);

        setDivider(ContextCompat.getDrawable(getContext(), R.drawable.preference_divider));
        setDividerHeight(1);

        getListView().setBackgroundColor(Color.TRANSPARENT);
        final int backgroundColor = Color.WHITE;
        getListView().setBackgroundColor(backgroundColor);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Attaches the shared listener and calls it once with the stored value to set the initial
     * summary. An unsaved switch defaults to true; any other type defaults to "test", which
     * matches no list value, so a ListPreference keeps its XML summary (index -1 path).
     */
    private void setOnPreferenceChange(Preference pref) {
        pref.setOnPreferenceChangeListener(onPreferenceChangeListener);

        if (pref instanceof SwitchPreferenceCompat) {
            // The boolean is passed as an object; the listener turns it into "true" or "false"
            // with toString and sets the checked state from that.
            onPreferenceChangeListener.onPreferenceChange(
                    pref, mPref.getBoolean(pref.getKey(), true));
        } else {
            onPreferenceChangeListener.onPreferenceChange(pref, mPref.getString(pref.getKey(), "test"));
        }
    }

    /**
     * Returns true in every case, so the framework always persists the new value. A ListPreference
     * shows the label of the chosen value: with values {"0","1"} and entries {"Off","On"},
     * newValue "1" gives index 1 and summary "On". An EditTextPreference shows the raw text.
     */
    Preference.OnPreferenceChangeListener onPreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String valueString = newValue.toString();
                    CharSequence summary = valueString;

                    // Empty on purpose: edit-text preferences fall through to setSummary with the
                    // raw string.
                    if (pref instanceof EditTextPreference) {

                    } else if (pref instanceof SwitchPreferenceCompat) {
                        SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) pref;
                        // The switch is driven only by the checked state, so it returns before the
                        // summary is changed.
                        switchPreferenceCompat.setChecked("true".equals(summary));

                        return true;
                    } else if (pref instanceof  ListPreference) {
                        ListPreference listPref = (ListPreference) pref;
                        // findIndexOfValue gives -1 when the value is not one of the entry values,
                        // for example the "test" default, and then the current summary is kept.
                        int index = listPref.findIndexOfValue(valueString);
                        if (index >= 0) {
                            summary = listPref.getEntries()[index];
                        } else {
                            summary = pref.getSummary();
                        }
                    } else {
                        // other preference types keep their summary
                        return true;
                    }

                    pref.setSummary(summary);
                    return true;
                }
            };

    /**
     * Same pattern as setOnPreferenceChange, but the listener casts to ListPreference, so pref
     * must be a ListPreference or a ClassCastException follows.
     */
    void setOnPreferenceChangeWidgetInterval(Preference pref) {
        pref.setOnPreferenceChangeListener(onWidgetIntervalChangeListener);
        onWidgetIntervalChangeListener.onPreferenceChange(
                pref, mPref.getString(pref.getKey(), "test"));
    }

    private Preference.OnPreferenceChangeListener onWidgetIntervalChangeListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // The cast assumes a String value, which is what a ListPreference delivers and
                    // what the initial call passes.
                    String valueString = (String) newValue;
                    CharSequence summary = valueString;
                    ListPreference listPref = (ListPreference) pref;
                    int index = listPref.findIndexOfValue(valueString);
                    if (index >= 0) {
                        summary = listPref.getEntries()[index];
                    } else {
                        summary = pref.getSummary();
                    }
                    pref.setSummary(summary);

                    // Looked up on each change; it is null when the hungry-status switch is not on
                    // the current screen, and the enable/disable step is then skipped.
                    SwitchPreferenceCompat hungryStatusPref = (SwitchPreferenceCompat) findPreference(
                            getString(R.string.pref_key_enable_to_notify_hungry_status));
                    if (hungryStatusPref != null) {
                        // the first interval entry disables hungry status notification
                        if (index == 0) {
                            // setChecked(false) also stores false, so notification stays off while
                            // the interval is at its first entry.
                            hungryStatusPref.setEnabled(false);
                            hungryStatusPref.setChecked(false);
                        } else {
                            // Re-enables without changing the checked state, so the user must turn
                            // the switch back on. Index -1 (an unknown stored value) also takes
                            // this branch.
                            hungryStatusPref.setEnabled(true);
                        }
                    }

                    return true;
                }
            };

    /**
     * Each branch compares the tapped preference with findPreference for one key; a key missing
     * from the current screen gives null, equals(null) is false, and that branch is skipped. The
     * superclass is always called and its result returned, so framework handling such as opening
     * nested screens still runs.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_set_baby_info)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_set_baby_info));
            Util.showBabyProfileActivity(getActivity());

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_set_my_account_info)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_set_my_account_info));
            Util.showUserProfileActivity(getActivity());

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_iab_remove_ad)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_iab_remove_ad));
            startActivity(IABRemoveAdActivity.newIntent(getActivity()));

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_iab_unlock_caregiver)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_iab_unlock_caregiver));
            startActivity(IABUnlockCaregiverActivity.newIntent(getActivity()));

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_widget_bg_alpha)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_widget_bg_alpha));
            Util.showWidgetBgAlphaSettingDialog(getActivity());

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_export_data)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_export_data));
            startActivity(DataExportActivity.newIntent(getActivity()));

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_open_app_help_message)))) {
            // Util.isAdmin sends the tap to the diary record admin activity instead of the app
            // info dialog; only the non-admin path logs the tap.
            if (Util.isAdmin()) {
                Intent intent = new Intent(getActivity(), DiaryRecordAdminActivity.class);
                startActivity(intent);
            } else {
                Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_open_app_help_message));
                Util.showAppInfoDialog(getActivity());
            }

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_opensource)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_opensource));
            Util.showOpensourceDialog(getActivity());

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_ccl)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_ccl));
            Util.showCclDialog(getActivity());

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_reset_pref)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_reset_pref));
            Util.showResetPreferencesDialog(getActivity(), true);


        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_clear_http_cache)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_clear_http_cache));
            // Any exception from deleting the HTTP response cache is caught; the user sees the
            // error toast and the stack trace is logged at warning level, so the tap never crashes
            // the screen.
            try {
                Util.deleteHttpResponseCache();
                Util.showToast(getActivity(),
                        getResources().getString(R.string.removed));
            } catch (Exception e) {
                Util.showToast(getActivity(),
                        getResources().getString(R.string.error_while_removing));

                Log.w(TAG, Log.getStackTraceString(e));
            }

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_app_version)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_app_version));
            // Tapping the version entry on the help screen shows the change log even if it was
            // shown before, as the "Force" helper name suggests by its call here.
            Util.showChangeLogForce(getActivity());

        } else if (preference.equals(
                findPreference(getResources().getString(R.string.pref_key_send_email_to_developer)))) {
            Log.v(TAG,"Preference: " + getResources().getString(R.string.pref_key_send_email_to_developer));
            Util.sendEmailIntent(getActivity());

        }
        return super.onPreferenceTreeClick(preference);
    }
}
