/*
 * Stores and reads the app's settings in one SharedPreferences file: baby profile fields,
 * home-widget options, age and sleep-statistic display modes, unit choices, analytics and
 * auto-sync. mCtx and mPref are static and are set by the private constructor, which runs only
 * once through initializeInstance; getInstance returns null until then. Most keys are string
 * resources that are resolved through mCtx on every call, so renaming a resource changes which
 * stored entry is read. String-valued settings have *Int companions that parse them and fall back
 * to a fixed number on failure. The profile keys written by setCurrentBabyInfo are the same keys
 * that removeOldVersionBabyProfile clears.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Wraps the "evvolin_pref" preference file. Instance methods need initializeInstance to have run
 * first. The static overloads near the end open the same file by name, so they also work before
 * that.
 */
public class SettingsUtil {

    /**
     * Name of the file under the files directory of the context passed in, which
     * removeOldVersionBabyProfile deletes if it exists.
     */
    public final static String PROFILE_IMAGE_FILE_NAME = "profile_image.jpg";

    /**
     * These legacy keys are still written by setCurrentBabyInfo, read by the deprecated getters
     * and cleared by removeOldVersionBabyProfile.
     */
    public final static String PREF_KEY_BIRTHDAY_MILLIS_SET = "birthday_set"; // DEPRECATED.
    public final static String PREF_KEY_DUE_DATE_MILLIS_SET = "planned_birthday_set"; // DEPRECATED.
    public final static String PREF_KEY_BIRTHDAY_MILLIS = "birthday"; // DEPRECATED.
    public final static String PREF_KEY_DUE_DATE_MILLIS = "planned_birthday"; // DEPRECATED.

    public final static String PREF_KEY_PROFILE_IMAGE_SET = "profile_image_set";

    /**
     * Written by setCurrentBabyInfo and setRelation; getRelation returns "" when it is absent.
     */
    public final static String PREF_KEY_RELATION = "profile_relation";

    /**
     * Values stored under pref_key_baby_sex; getBabySexString maps KEY_SEX_BOY and KEY_SEX_GIRL to
     * labels, and any other stored value, KEY_SEX_NONE included, to the unknown label.
     */
    public final static String KEY_SEX_NONE = "모름";
    public final static String KEY_SEX_BOY = "남";
    public final static String KEY_SEX_GIRL = "여";

    // types of age expression
    public static final int TYPE_OF_AGE_EXPRESSION_BASED_ON_DAYS_OF_MONTH = 0;
    public static final int TYPE_OF_AGE_EXPRESSION_BASED_ON_30_DAYS = 1;
    public static final int TYPE_OF_AGE_EXPRESSION_BASED_ON_TOTAL_DAYS = 2;

    // modes to cut sleep statistics
    public static final int MODE_OF_CUT_SLEEP_STAT_TO_USE_START_TIME = 0;
    /**
     * getCutSleepModeInt passes through only 1 (0_HOUR) and 3 (TARGET_DATE); every other mode
     * number is returned as 3.
     */
    public static final int MODE_OF_CUT_SLEEP_STAT_TO_USE_0_HOUR = 1;
    public static final int MODE_OF_CUT_SLEEP_STAT_TO_USE_TIME_OF_AUTO_SLEEP_TYPE = 2;
    public static final int MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE = 3;

	public static final int FEED_BASE_START_TIME = 0;
	public static final int FEED_BASE_END_TIME = 1;
	
	public static String SETTINGS_PREF = "evvolin_pref";
    private static final String TAG = "SettingsUtil";
	
	/**
	 * Returned by getWidgetBgAlphaPercent when no alpha has been stored yet.
	 */
	private final int DEFAULT_WIDGET_BG_ALPHA_PERCENT = 80;
	
	/**
	 * Static, so every caller shares the first context and preference handle that
	 * initializeInstance received.
	 */
	private static Context mCtx;
	private static SharedPreferences mPref;
    private static SettingsUtil sInstance;

    /**
     * Only the first call creates the instance; later calls with another context are ignored, and
     * synchronized keeps two threads from both constructing it.
     */
    public static synchronized void initializeInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingsUtil(context);
        }
    }

    /**
     * Logs an error and returns null before initializeInstance, so callers that dereference the
     * result throw NullPointerException.
     */
    public static synchronized SettingsUtil getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }

        return sInstance;
    }

    private SettingsUtil(Context context) {
        mCtx = context;
        // Mode 0 is Context.MODE_PRIVATE, the same mode the static overloads use, so both paths
        // open the same private file.
        mPref = mCtx.getSharedPreferences(SETTINGS_PREF, 0);
    }

    /**
     * commit writes to disk synchronously and blocks until done, whereas most typed setters below
     * use apply.
     */
    public void save(String key, String value) {
		final SharedPreferences.Editor edit = mPref.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	/**
	 * getString throws ClassCastException when the key holds a non-String value; the catch turns
	 * that into the default.
	 */
	public String get(String key, String def) {
		try {
			final String res = mPref.getString(key, def);
			return res;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return def;
	}

	public void remove(String key) {
		mPref.edit().remove(key).commit();
	}
	
	/**
	 * apply updates the in-memory map at once and writes to disk in the background, so a following
	 * getBabyPictureSet already sees the new value.
	 */
	public void setBabyPictureSet(boolean set) {
		mPref.edit().putBoolean(mCtx.getResources().getString(R.string.pref_key_baby_picture_set), set).apply();
	}

	public void setBabyName(String name) {
		mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_baby_name), name).apply();
	}

	public void setBabySex(String sex) {
		mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_baby_sex), sex).apply();
	}

    /**
     * Clamps before storing, e.g. 150 is stored as 100 and -5 as 0.
     */
    public void setWidgetBgAlphaPercent(int percent) {
    	if (percent < 0) percent = 0;
    	if (percent > 100) percent = 100;
        mPref.edit().putInt(mCtx.getResources().getString(R.string.pref_key_widget_bg_alpha), percent).apply();
    }
    
    public int getWidgetBgAlphaPercent() {
    	// Clamps again on read so that a value written by another path still stays in 0..100; with
    	// nothing stored the result is 80.
    	int savedAlphaPercent = mPref.getInt(mCtx.getResources().getString(R.string.pref_key_widget_bg_alpha), DEFAULT_WIDGET_BG_ALPHA_PERCENT);
    	if (savedAlphaPercent < 0) savedAlphaPercent = 0;
    	if (savedAlphaPercent > 100) savedAlphaPercent = 100;
    	return savedAlphaPercent;
    }
    
	/**
	 * The widget setters use commit, so the value is on disk before a widget update that may
	 * follow.
	 */
	public void setWidgetBackground(String background) {
		mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_widget_background), background).commit();
	}
	
	public void setWidgetSecondItem(String item) {
		mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_widget_second_item), item).commit();
	}
	
	public void setWidgetInterval(String interval) {
		mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_widget_interval), interval).commit();
	}
	
	public void setWidgetFeedBase(boolean isStartTimeBase) {
		mPref.edit().putBoolean(mCtx.getResources().getString(R.string.pref_key_widget_feed_base), isStartTimeBase).commit();
	}

	public void setTypeOfAgeExpression(String typeOfAgeExpression) {
		mPref.edit().putString(mCtx.getResources().getString(R.string.pref_key_type_of_age_expression), typeOfAgeExpression).commit();
	}

	public boolean getBabyPictureSet() {
		return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_baby_picture_set), false);
	}
	
	/**
	 * Falls back to the same resource string that getDefaultBabyName returns.
	 */
	public String getBabyName() {
		return mPref.getString(mCtx.getResources().getString(R.string.pref_key_baby_name), mCtx.getResources().getString(R.string.pref_default_baby_name));
	}

    public String getDefaultBabyName() {
        return mCtx.getResources().getString(R.string.pref_default_baby_name);
    }
	
	public String getBabySex() {
		return mPref.getString(mCtx.getResources().getString(R.string.pref_key_baby_sex), KEY_SEX_NONE);
	}
	
	/**
	 * Compares the stored value with the sex constants, e.g. a stored KEY_SEX_GIRL yields
	 * R.string.girl, and a missing key yields the unknown label.
	 */
	public String getBabySexString() {
		String sex = mPref.getString(mCtx.getResources().getString(R.string.pref_key_baby_sex), KEY_SEX_NONE);
		if (sex.equals(KEY_SEX_BOY)) {
			return mCtx.getString(R.string.boy);
		} else if (sex.equals(KEY_SEX_GIRL)) {
			return mCtx.getString(R.string.girl);
		} else {
			return mCtx.getString(R.string.baby_sex_unknown);
		}
	}

    public String getDefaultBabySexString() {
        return mCtx.getResources().getString(R.string.baby_sex_unknown);
    }
	
	public int getBabySexImageResources() {
		String sex = mPref.getString(mCtx.getResources().getString(R.string.pref_key_baby_sex), KEY_SEX_NONE);
		if (sex.equals(KEY_SEX_BOY)) {
			return 0;
		} else if (sex.equals(KEY_SEX_GIRL)) {
			return 0;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns 0 when setCurrentBabyInfo has never run; each call also logs a stack trace at
	 * warning level.
	 */
	public long getBirthdayMillis() {
        Log.w(TAG, Log.getStackTraceString(new Exception("Deprecated Call"))); // todo: please remove
		return mPref.getLong(PREF_KEY_BIRTHDAY_MILLIS, 0);
	}
	
	public long getDueDateMillis() {
        Log.w(TAG, Log.getStackTraceString(new Exception("Deprecated Call"))); // todo: please remove
		return mPref.getLong(PREF_KEY_DUE_DATE_MILLIS, 0);
	}
	
	public boolean getBirthdayMillisSet() {
        Log.w(TAG, Log.getStackTraceString(new Exception("Deprecated Call"))); // todo: please remove
		return mPref.getBoolean(PREF_KEY_BIRTHDAY_MILLIS_SET, false);
	}
	
	public boolean getDueDateMillisSet() {
        Log.w(TAG, Log.getStackTraceString(new Exception("Deprecated Call"))); // todo: please remove
		return mPref.getBoolean(PREF_KEY_DUE_DATE_MILLIS_SET, false);
	}
	
	/**
	 * Parses the stored string, e.g. "2" gives 2; a non-numeric value, whether stored or from the
	 * resource default, gives 0.
	 */
	public int getWidgetBackgroundInt() {
		try {
			return Integer.parseInt(getWidgetBackground());
		} catch (Exception ex) {
			return 0;
		}
	}
	
	public String getWidgetBackground() {
		return mPref.getString(mCtx.getResources().getString(R.string.pref_key_widget_background), mCtx.getResources().getString(R.string.pref_default_widget_background));
	}
	
	public int getWidgetSecondItemInt() {
		try {
			return Integer.parseInt(getWidgetSecondItem());
		} catch (Exception ex) {
			return 0;
		}
	}

	
	public String getWidgetSecondItem() {
		return mPref.getString(mCtx.getResources().getString(R.string.pref_key_widget_second_item), mCtx.getResources().getString(R.string.pref_default_widget_second_item));
	}

	public int getWidgetIntervalInt() {
		try {
			return Integer.parseInt(getWidgetInterval());
		} catch (Exception ex) {
			return 0;
		}
	}
	
	public String getWidgetInterval() {
		return mPref.getString(mCtx.getResources().getString(R.string.pref_key_widget_interval), mCtx.getResources().getString(R.string.pref_default_widget_interval));
	}

	/**
	 * Converts the boolean feed-base setting, which defaults to true, into one of the FEED_BASE
	 * constants.
	 */
	public int getWidgetFeedBaseInt() {
		boolean isStartTimeBase = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_widget_feed_base), true);
		if (isStartTimeBase) {
			return FEED_BASE_END_TIME;
		} else {
			return FEED_BASE_START_TIME;
		}
	}

	public boolean getWidgetFeedBase() {
		boolean isStartTimeBase = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_widget_feed_base), true);
		return isStartTimeBase;
	}

	/**
	 * Defaults differ per status: this one and very-hungry default to true, while full,
	 * normal-full and hungry default to false.
	 */
	public boolean getEnableToNotifyHungryStatusFromWidget() {
		boolean enable = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_enable_to_notify_hungry_status), true);
		return enable;
	}
	
	public boolean getNotifyFullStatusFromWidget() {
		boolean enable = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_notify_full_status), false);
		return enable;
	}
	
	public boolean getNotifyNormalFullStatusFromWidget() {
		boolean enable = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_notify_normal_full_status), false);
		return enable;
	}

	public boolean getNotifyHungryStatusFromWidget() {
		boolean enable = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_notify_hungry_status), false);
		return enable;
	}
	
	public boolean getNotifyVeryHungryStatusFromWidget() {
		boolean enable = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_notify_very_hungry_status), true);
		return enable;
	}

	/**
	 * Result is meant to match the TYPE_OF_AGE_EXPRESSION constants; an unparsable value gives 0.
	 */
	public int getTypeOfAgeExpressionInt() {
		try {
			return Integer.parseInt(getTypeOfAgeExpression());
		} catch (Exception ex) {
			return 0;
		}
	}
	
	public String getTypeOfAgeExpression() {
		String toaeString = mPref.getString(mCtx.getResources().getString(R.string.pref_key_type_of_age_expression)
				, mCtx.getResources().getString(R.string.pref_default_type_of_age_expression));

			return toaeString;
	}
	
	/**
	 * getBirthBaseDay only ever returns "0" or "1", so the parse succeeds and the fallback of 1 is
	 * never used on this path.
	 */
	public int getBirthBaseDayInt() {
		try {
			return Integer.parseInt(getBirthBaseDay());
		} catch (Exception ex) {
			return 1;
		} 
	}
	
	/**
	 * A stored true maps to "0" and false or absent maps to "1"; getGrowthDay and setGrowthDay
	 * check for 0.
	 */
	public String getBirthBaseDay() {
		boolean isBirthDay = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_birth_base_day_new), false);
		if (isBirthDay) return "0";
		return "1";
	}

    public boolean getIsBasedOnDueDatePublicDiary() {
        boolean isBasedOnDueDate = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_based_on_due_date_public_diary), false);
        return isBasedOnDueDate;
    }
	
	/**
	 * With base day 0, stored day 5 is shown as 4; with base day 1 it stays 5. Values of 0 or
	 * below are returned unchanged in both cases.
	 */
	public int getGrowthDay(int day) {
		if (day <= 0) return day;
		int baseday = getBirthBaseDayInt();
		if (baseday == 0) return day-1;
		return day;
	}
	
	/**
	 * Inverse of getGrowthDay for positive days, e.g. 4 becomes 5 with base day 0; but 0 stays 0,
	 * so getGrowthDay(1)=0 does not round-trip back to 1.
	 */
	public int setGrowthDay(int day) {
		if (day <= 0) return day;
		int baseday = getBirthBaseDayInt();
		if (baseday == 0) return day+1;
		return day;
	}

	public boolean getAutoNightSleep() {
		boolean isAutoNightSleep = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_auto_night_sleep), true);
		return isAutoNightSleep;
	}

	/**
	 * Parses the night-sleep start threshold from its string setting; an unparsable value gives 0.
	 */
	public int getThresholdOfNightSleepStartInt() {
		try {
			return Integer.parseInt(getThresholdOfNightSleepStart());
		} catch (Exception ex) {
			return 0;
		}
	}
	
	public String getThresholdOfNightSleepStart() {
		String thresholdOfNightSleepStartString = mPref.getString(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_start)
				, mCtx.getResources().getString(R.string.pref_default_threshold_of_night_sleep_start));
		
			return thresholdOfNightSleepStartString;
	}

	/**
	 * Parses the night-sleep end threshold in the same way, also falling back to 0.
	 */
	public int getThresholdOfNightSleepEndInt() {
		try {
			return Integer.parseInt(getThresholdOfNightSleepEnd());
		} catch (Exception ex) {
			return 0;
		}
	}
	
	public String getThresholdOfNightSleepEnd() {
		String thresholdOfNightSleepEndString = mPref.getString(mCtx.getResources().getString(R.string.pref_key_threshold_of_night_sleep_end)
				, mCtx.getResources().getString(R.string.pref_default_threshold_of_night_sleep_end));

			return thresholdOfNightSleepEndString;
	}

	/**
	 * The unit flags below all default to true when they have never been set.
	 */
	public boolean getStandardVolumeUnitUsed() {
		return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_standard_volume_unit), true);
	}
	
	public boolean getStandardFeedWeightUnitUsed() {
		return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_standard_feed_weight_unit), true);
	}
	
	public boolean getStandardWeaningUnitUsed() {
		return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_standard_weaning_unit), true);
	}
	
	public boolean getStandardLengthUnitUsed() {
		return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_standard_length_unit), true);
	}

	public boolean getStandardWeightUnitUsed() {
		return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_standard_weight_unit), true);
	}
	
	/**
	 * Stores only the boolean from UnitUtils.isStandardWeightUnit, not the unit string, and
	 * getStandardWeightUnitUsed reads that boolean back.
	 */
	public void setWeightUnit(String w) {
		mPref.edit()
		.putBoolean(mCtx.getResources().getString(R.string.pref_key_standard_weight_unit)
				, UnitUtils.isStandardWeightUnit(mCtx, w))
				.apply();
	}
	
	public boolean getStandardTempUnitUsed() {
		return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_standard_temperature_unit), true);
	}

	public int getFirstTabForGrowthChartInt() {
		try {
			return Integer.parseInt(getFirstTabForGrowthChart());
		} catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 * Returns the resource default directly; nothing is read from the preference file.
	 */
	public String getFirstTabForGrowthChart() {
		return mCtx.getResources().getString(R.string.pref_default_first_tab_for_growth_chart);
	}
	
	/**
	 * E.g. a stored "1" returns 1 and a stored "3" returns 3, but "0", "2" or non-numeric text all
	 * return 3 (TARGET_DATE).
	 */
	public int getCutSleepModeInt() {
		try {
			int mode = Integer.parseInt(getCutSleepMode());
			if (mode == MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE
					|| mode == MODE_OF_CUT_SLEEP_STAT_TO_USE_0_HOUR) {
				return mode;
			}
			return MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE;
		} catch (Exception ex) {
			return MODE_OF_CUT_SLEEP_STAT_TO_USE_TARGET_DATE;
		}
	}
	
	public String getCutSleepMode() {
		String mode = mPref.getString(mCtx.getResources().getString(R.string.pref_key_mode_of_cut_sleep_stat)
				, mCtx.getResources().getString(R.string.pref_default_mode_of_cut_sleep_stat));

			return mode;
	}
	
	public boolean getUseAnonymousAnalytics() {
		boolean enable = mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_use_anonymous_analytics), true);
		return enable;
	}
	
	/**
	 * Opens the file through the given context on each call and commits synchronously.
	 */
	public static void save(Context ctx, String key, String value) {
		final SharedPreferences pref = ctx.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, value);
		edit.commit();
	}

	/**
	 * Same ClassCastException handling as the instance get, but it needs only a context.
	 */
	public static String get(Context ctx, String key, String def) {
		final SharedPreferences pref = ctx.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0);
		try {
			final String res = pref.getString(key, def);
			return res;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return def;
	}
	
	/**
	 * Removes the key through a fresh editor and commits synchronously.
	 */
	public static void remove(Context ctx, String key) {
		final SharedPreferences.Editor pref = ctx.getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0).edit();
		pref.remove(key);
		pref.commit();
	}

    /**
     * All fields go into one editor with a single apply, so listeners and readers see the whole
     * profile at once; both *_SET flags are set to true whatever the millis values are, and the
     * picture flag is true exactly when the item has an image id.
     */
    public void setCurrentBabyInfo(BabyListItem item) {
        BabyProfileResult result = item.getBabyProfileResult();

        boolean isProfileImageSet = item.getImageId() != null;

        mPref
                .edit()
                .putString(mCtx.getResources().getString(R.string.pref_key_baby_name), result.getName())
                .putString(mCtx.getResources().getString(R.string.pref_key_baby_sex), BabyListItem.getBabySexForPref(result.getGender()))
                .putLong(PREF_KEY_BIRTHDAY_MILLIS, result.getBirthMillisInCurrentTimezone())
                .putBoolean(PREF_KEY_BIRTHDAY_MILLIS_SET, true)
                .putLong(PREF_KEY_DUE_DATE_MILLIS, result.getDueDateMillisInCurrentTimezone())
                .putBoolean(PREF_KEY_DUE_DATE_MILLIS_SET, true)
                .putString(PREF_KEY_RELATION, item.getRelationForNavigationDrawer(mCtx))
                .putBoolean(mCtx.getResources().getString(R.string.pref_key_baby_picture_set), isProfileImageSet)
                .apply();
    }

    // 이전 버전의 아기 프로필 값과 프로필 이미지 파일을 삭제한다.
    public void removeOldVersionBabyProfile(Context ctx) {
        // Clears the same keys that setCurrentBabyInfo writes; the keys are resolved via mCtx
        // while the file path uses the ctx argument.
        final SharedPreferences.Editor editor = mPref.edit();
        editor.remove(PREF_KEY_BIRTHDAY_MILLIS);
        editor.remove(PREF_KEY_BIRTHDAY_MILLIS_SET);
        editor.remove(PREF_KEY_DUE_DATE_MILLIS);
        editor.remove(PREF_KEY_DUE_DATE_MILLIS_SET);
        editor.remove(PREF_KEY_RELATION);
        editor.remove(mCtx.getResources().getString(R.string.pref_key_baby_name));
        editor.remove(mCtx.getResources().getString(R.string.pref_key_baby_sex));
        editor.remove(mCtx.getResources().getString(R.string.pref_key_baby_picture_set));
        editor.apply();

        // The image file is looked up under the files directory of the passed context and deleted
        // only if it exists.
        File oldProfileImageFile = new File(ctx.getFilesDir(), PROFILE_IMAGE_FILE_NAME);
        if (oldProfileImageFile.exists()) {
            oldProfileImageFile.delete();
        }
    }

    /**
     * Returns "" when no relation has been stored yet.
     */
    public String getRelation() {
            return mPref.getString(PREF_KEY_RELATION, "");
    }

    public void setRelation(String relation) {
            mPref
                .edit()
                .putString(PREF_KEY_RELATION, relation)
                .apply();
    }

    /**
     * SharedPreferences keeps registered listeners only through weak references, so the caller
     * must hold its own reference for callbacks to keep arriving.
     */
    public void registerChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Returns its argument so that toggleAutoSyncAvailable can hand back the new state in one
     * expression.
     */
    public boolean putAutoSyncAvailable(boolean isAvailable) {
        mPref.edit()
                .putBoolean(mCtx.getResources().getString(R.string.pref_key_use_auto_sync), isAvailable)
                .apply();

        return isAvailable;
    }

    public boolean getAutoSyncAvailable() {
        return mPref.getBoolean(mCtx.getResources().getString(R.string.pref_key_use_auto_sync), true);
    }

    /**
     * With nothing stored the read yields the default true, so the first toggle stores and returns
     * false.
     */
    public boolean toggleAutoSyncAvailable() {
        return putAutoSyncAvailable(!getAutoSyncAvailable());
    }
}
