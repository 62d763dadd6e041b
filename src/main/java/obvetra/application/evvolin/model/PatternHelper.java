/*
 * Keeps the on/off state of each activity button for the whole process and maps activity records
 * to display codes. getInstance creates one instance that caches a flag per button from the
 * "evvolin_pref" SharedPreferences file, under keys built from the button's order. toggleEnabled
 * flips a stored value and reloads the flags. isEnabled reads storage directly, while
 * isEnabledByDataType, isEnabledByButtonId and getToggleResId use the cached flags.
 * getDataTypeByActivityType turns an activity string and its option into a byte data type, which
 * the other switches map to a preference order, button id or color resource. getPooResId maps a
 * color string to a drawable.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionSleep;

public class PatternHelper {
    /**
     * Keys are this prefix plus the preference order, so order 5 is stored as enabled_bt_5.
     */
    private static final String PREF_KEY_BT_ENABLE_PREFIX = "enabled_bt_";
    public static final String TAG = "PatternButtons";

    /**
     * Cached copies of the stored flags, refreshed only by init. They are public and writable, but
     * a direct write never reaches storage and is overwritten by the next init.
     */
    public boolean isMMChecked;
    public boolean isMMBChecked;
    public boolean isMMPChecked;
    public boolean isDMChecked;
    public boolean isFDChecked;
    public boolean isDPChecked;
    public boolean isSLChecked;
    public boolean isBathChecked;
    public boolean isMemoOnlyChecked;
    public boolean isHospitalChecked;
    public boolean isTemperatureChecked;
    public boolean isMedicineChecked;
    public boolean isSnackChecked;
    public boolean isPlayChecked;
    public boolean isEtcChecked;

    /**
     * Created lazily in getInstance and kept for the life of the process. It holds the application
     * context, so it does not keep an Activity alive.
     */
    private static PatternHelper sInstance;
    private Context mContext;

    /**
     * Byte codes returned by getDataTypeByActivityType. They are not preference orders;
     * getPrefOrderByDataType derives those separately.
     */
    public static final byte DATA_TYPE_MOTHER_MILK = 0;
    public static final byte DATA_TYPE_MOTHER_MILK_BOTTLE = 1;
    public static final byte DATA_TYPE_MOTHER_MILK_PUMP = 2;
    public static final byte DATA_TYPE_DRY_MILK = 3;
    public static final byte DATA_TYPE_FOOD = 4;
    public static final byte DATA_TYPE_DIAPER_URINE = 5;
    public static final byte DATA_TYPE_DIAPER_FECES = 6;
    public static final byte DATA_TYPE_DIAPER_FECES_NON_IMAGE = 7;
    public static final byte DATA_TYPE_SLEEP_DAY = 8;
    public static final byte DATA_TYPE_SLEEP_NIGHT = 9;
    public static final byte DATA_TYPE_BATH = 10;
    public static final byte DATA_TYPE_ETC = 11;
    public static final byte DATA_TYPE_HOSPITAL = 12;
    public static final byte DATA_TYPE_TEMPERATURE = 13;
    public static final byte DATA_TYPE_MEDICINE = 14;
    public static final byte DATA_TYPE_SNACK = 15;
    public static final byte DATA_TYPE_PLAY = 16;
    public static final byte DATA_TYPE_NO_DATA = 17;
    public static final byte DATA_TYPE_FUTURE = 18;

    /**
     * Synchronized, so two threads calling first at the same time cannot create two instances.
     * Every call after the first ignores its context argument.
     */
    public static synchronized PatternHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PatternHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private PatternHelper(Context context) {
        mContext = context;
        init();
    }

    /**
     * Reloads every cached flag from storage. It runs once from the constructor and again after
     * each toggle, so the fields follow the stored values.
     */
    private void init() {
        // The file name "evvolin_pref" is repeated in isEnabled and toggleEnabled; all three must
        // match, or reads and writes go to different files.
        SharedPreferences pref = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

        // button ids: 0 mother milk, 1 bottle, 2 pumping, 3 dry milk, 4 weaning, 5 diaper, 6 sleep,
        // 7 bath, 8 etc, 9 hospital, 10 temperature, 11 medicine, 12 snack, 13 play
        isMMChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(0)), true);
        // Each read defaults to true, so a button counts as on until toggleEnabled first writes
        // its key.
        isMMBChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(1)), true);
        isMMPChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(2)), true);
        isDMChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(3)), true);
        isFDChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(4)), true);

        isDPChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(5)), true);
        isSLChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(6)), true);

        isBathChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(7)), true);
        isHospitalChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(9)), true);
        isTemperatureChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(10)), true);
        isMedicineChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(11)), true);
        isSnackChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(12)), true);
        isPlayChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(13)), true);

        isEtcChecked = pref.getBoolean(getPrefKeyByOrder(getPrefOrderByButtonId(8)), true);
        isMemoOnlyChecked = false; // memo는 항상 false

    }

    /**
     * An unknown button id yields order -1, which gives the key enabled_bt_-1.
     */
    private static String getPrefKeyByOrder(int orderOfButton) {
        return PREF_KEY_BT_ENABLE_PREFIX + orderOfButton;
    }

    /**
     * Reads the stored value instead of the cached flag, so the answer reflects storage even if
     * init has not rerun.
     */
    public boolean isEnabled(Context context, int patternButtonId) {
        String key = getPrefKeyByOrder(getPrefOrderByButtonId(patternButtonId));
        boolean isEnabled = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean(key, true);
        return isEnabled;
    }

    /**
     * Answers from the cached flags. The three diaper types share isDPChecked and both sleep types
     * share isSLChecked. DATA_TYPE_FUTURE is always on.
     */
    public boolean isEnabledByDataType(Context context, byte dataType) {
        switch (dataType) {
            case DATA_TYPE_MOTHER_MILK:
               return isMMChecked;
            case DATA_TYPE_MOTHER_MILK_BOTTLE:
                return isMMBChecked;
            case DATA_TYPE_MOTHER_MILK_PUMP:
                return isMMPChecked;
            case DATA_TYPE_DRY_MILK:
                return isDMChecked;
            case DATA_TYPE_FOOD:
                return isFDChecked;
            case DATA_TYPE_DIAPER_URINE:
                return isDPChecked;
            case DATA_TYPE_DIAPER_FECES:
                return isDPChecked;
            case DATA_TYPE_DIAPER_FECES_NON_IMAGE:
                return isDPChecked;
            case DATA_TYPE_SLEEP_DAY:
                return isSLChecked;
            case DATA_TYPE_SLEEP_NIGHT:
                return isSLChecked;
            case DATA_TYPE_BATH:
                return isBathChecked;
            case DATA_TYPE_ETC:
                return isEtcChecked;
            case DATA_TYPE_HOSPITAL:
                return isHospitalChecked;
            case DATA_TYPE_TEMPERATURE:
                return isTemperatureChecked;
            case DATA_TYPE_MEDICINE:
                return isMedicineChecked;
            case DATA_TYPE_SNACK:
                return isSnackChecked;
            case DATA_TYPE_PLAY:
                return isPlayChecked;
            case DATA_TYPE_FUTURE:
                return true;
            default:
                return false; // no data 등은 항상 false
        }
    }

    /**
     * Any id outside the listed constants returns false, and there is no case for memo.
     */
    public boolean isEnabledByButtonId(Context context, int buttonId) {
        switch (buttonId) {
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK:
                return isMMChecked;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_BOTTLE:
                return isMMBChecked;
            case DailyItemButtons.BUTTON_ID_MOTHER_MILK_PUMP:
                return isMMPChecked;
            case DailyItemButtons.BUTTON_ID_DRY_MILK:
                return isDMChecked;
            case DailyItemButtons.BUTTON_ID_FOOD:
                return isFDChecked;
            case DailyItemButtons.BUTTON_ID_DIAPER:
                return isDPChecked;
            case DailyItemButtons.BUTTON_ID_SLEEP:
                return isSLChecked;
            case DailyItemButtons.BUTTON_ID_BATH:
                return isBathChecked;
            case DailyItemButtons.BUTTON_ID_ETC:
                return isEtcChecked;
            case DailyItemButtons.BUTTON_ID_HOSPITAL:
                return isHospitalChecked;
            case DailyItemButtons.BUTTON_ID_TEMPERATURE:
                return isTemperatureChecked;
            case DailyItemButtons.BUTTON_ID_MEDICINE:
                return isMedicineChecked;
            case DailyItemButtons.BUTTON_ID_SNACK:
                return isSnackChecked;
            case DailyItemButtons.BUTTON_ID_PLAY:
                return isPlayChecked;
        }
        return false;
    }

    /**
     * 버튼의 활성화 상태를 반전하여 저장하고 다시 읽어들인다.
     */
    public void toggleEnabled(Context context, int patternButtonId) {
        // The key is the same one init reads, so a toggle here changes which value init loads for
        // that button.
        String key = getPrefKeyByOrder(getPrefOrderByButtonId(patternButtonId));

        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        // The same default of true applies here, so the first toggle of an unset key stores false.
        boolean isEnabled = pref.getBoolean(key, true);

        isEnabled = !isEnabled;

        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so the init() below already sees the new value.
        pref.edit().putBoolean(key, isEnabled).apply();

        // Without this reload, the cached flags, and the isEnabledBy* and getToggleResId answers
        // built on them, would keep the old state.
        init();

    }

    public int getToggleResId(Context context, int patternButtonId) {
        // Passes the cached flag, not the stored one, so it is current only after init has run
        // since the last write.
        return DailyItemButtons.getToggleModeOnOffResId(patternButtonId, isEnabledByButtonId(context, patternButtonId));
    }

    /**
     * Any string not listed below, including null, returns DATA_TYPE_NO_DATA.
     */
    public byte getDataTypeByActivityType(String activityType, Object option, long sleepStartMillis, long sleepStartTimeThresholdMillis) {
        byte dataType = DATA_TYPE_NO_DATA;
        if ("breast_feeding".equals(activityType)) {
            dataType = DATA_TYPE_MOTHER_MILK;
        } else if ("pumping".equals(activityType)) {
            dataType = DATA_TYPE_MOTHER_MILK_PUMP;
        } else if ("pumped_milk".equals(activityType)) {
            dataType = DATA_TYPE_MOTHER_MILK_BOTTLE;
        } else if ("dried_milk".equals(activityType)) {
            dataType = DATA_TYPE_DRY_MILK;
        } else if ("weaning".equals(activityType)) {
            dataType = DATA_TYPE_FOOD;
        } else if ("diaper".equals(activityType)) {
            // A non-null option must be an OptionDiaper; any other type makes the cast throw
            // ClassCastException. A null option counts as urine.
            if (option != null) {
                String diaperType = ((OptionDiaper) option).getDiaper_type();
                // Only the exact value "pee" counts as urine. Any other diaper type, including
                // null, counts as feces.
                if ((diaperType != null) && (diaperType.equals("pee"))) {
                    dataType = DATA_TYPE_DIAPER_URINE;
                } else {
                    dataType = DATA_TYPE_DIAPER_FECES;
                }
            } else {
                dataType = DATA_TYPE_DIAPER_URINE;
            }
        } else if ("sleep".equals(activityType)) {
            // A non-null option must be an OptionSleep, or the cast throws ClassCastException.
            if (option != null) {
                String sleepType = ((OptionSleep) option).getSleep_type();
                if ((sleepType != null) && (sleepType.equals("day"))) {
                    // For example, a nap starting at 1000 ms with a threshold of 5000 ms becomes
                    // night sleep. A start exactly at the threshold stays a day nap.
                    long nowMillis = sleepStartMillis;
                    if (nowMillis < sleepStartTimeThresholdMillis) { // 기준 시각 이전에 시작한 낮잠은 밤잠으로 본다
                        Log.w(TAG, "Nap of previous day was changed to Night sleep!");
                        dataType = DATA_TYPE_SLEEP_NIGHT;
                    } else {
                        dataType = DATA_TYPE_SLEEP_DAY;
                    }
                } else { // if night
                    // Any sleep type other than "day", including null, is night sleep.
                    dataType = DATA_TYPE_SLEEP_NIGHT;
                }
            } else { // no option
                // A sleep record with no option counts as a day nap, so the threshold check is
                // skipped.
                dataType = DATA_TYPE_SLEEP_DAY;
            }
        } else if ("bath".equals(activityType)) {
            dataType = DATA_TYPE_BATH;
        } else if ("etc".equals(activityType)) {
            dataType = DATA_TYPE_ETC;
        } else if ("hospital".equals(activityType)) {
            dataType = DATA_TYPE_HOSPITAL;
        } else if ("temperature".equals(activityType)) {
            dataType = DATA_TYPE_TEMPERATURE;
        } else if ("medicine".equals(activityType)) {
            dataType = DATA_TYPE_MEDICINE;
        } else if ("snack".equals(activityType)) {
            dataType = DATA_TYPE_SNACK;
        } else if ("play".equals(activityType)) {
            dataType = DATA_TYPE_PLAY;
        }

        return dataType;
    }

    /**
     * Formats each color resource with Util.getColorHexString and compares it using equals. The
     * input must match that method's exact output format. A null input or no match gives ic_poo_0.
     */
    public static int getPooResId(Context context, String colorHexString) {
        int ret = R.drawable.ic_poo_0; // 기본 아이콘
        if (colorHexString != null) {
            // The colors are checked in a fixed order and the first match wins.
            if (Util.getColorHexString(context.getResources().getColor(R.color.poo_825422)).equals(colorHexString)) {
                ret = R.drawable.ic_poo_1; // 첫번째 색
            } else if (Util.getColorHexString(context.getResources().getColor(R.color.poo_4f3818)).equals(colorHexString)) {
                ret = R.drawable.ic_poo_2; // 두번째 색
            } else if (Util.getColorHexString(context.getResources().getColor(R.color.poo_6c7a1b)).equals(colorHexString)) {
                ret = R.drawable.ic_poo_3; // 세번째 색
            } else if (Util.getColorHexString(context.getResources().getColor(R.color.poo_c65136)).equals(colorHexString)) {
                ret = R.drawable.ic_poo_4; // 네번째 색
            } else if (Util.getColorHexString(context.getResources().getColor(R.color.poo_c6b9b9)).equals(colorHexString)) {
                ret = R.drawable.ic_poo_5; // 다섯번째 색
            }
        }

        return ret;
    }

    /**
     * All three diaper types map to the diaper button and both sleep types to the sleep button.
     * NO_DATA, FUTURE and unknown codes give -1.
     */
    private int getButtonIdByDataType(byte dataType) {
        int ret = -1;

        switch (dataType) {
            case DATA_TYPE_MOTHER_MILK:
                ret = DailyItemButtons.BUTTON_ID_MOTHER_MILK;
                break;
            case DATA_TYPE_DRY_MILK:
                ret = DailyItemButtons.BUTTON_ID_DRY_MILK;
                break;
            case DATA_TYPE_DIAPER_FECES:
            case DATA_TYPE_DIAPER_FECES_NON_IMAGE:
            case DATA_TYPE_DIAPER_URINE:
                ret = DailyItemButtons.BUTTON_ID_DIAPER;
                break;
            case DATA_TYPE_FOOD:
                ret = DailyItemButtons.BUTTON_ID_FOOD;
                break;
            case DATA_TYPE_ETC:
                ret = DailyItemButtons.BUTTON_ID_ETC;
                break;
            case DATA_TYPE_SLEEP_NIGHT:
            case DATA_TYPE_SLEEP_DAY:
                ret = DailyItemButtons.BUTTON_ID_SLEEP;
                break;
            case DATA_TYPE_MOTHER_MILK_BOTTLE:
                ret = DailyItemButtons.BUTTON_ID_MOTHER_MILK_BOTTLE;
                break;
            case DATA_TYPE_MOTHER_MILK_PUMP:
                ret = DailyItemButtons.BUTTON_ID_MOTHER_MILK_PUMP;
                break;
            case DATA_TYPE_BATH:
                ret = DailyItemButtons.BUTTON_ID_BATH;
                break;

            case DATA_TYPE_HOSPITAL:
                ret = DailyItemButtons.BUTTON_ID_HOSPITAL;
                break;
            case DATA_TYPE_TEMPERATURE:
                ret = DailyItemButtons.BUTTON_ID_TEMPERATURE;
                break;
            case DATA_TYPE_MEDICINE:
                ret = DailyItemButtons.BUTTON_ID_MEDICINE;
                break;
            case DATA_TYPE_SNACK:
                ret = DailyItemButtons.BUTTON_ID_SNACK;
                break;
            case DATA_TYPE_PLAY:
                ret = DailyItemButtons.BUTTON_ID_PLAY;
                break;

        }
        return ret;
    }

    /**
     * 프레퍼런스에서 키명엔 그 분류별 순서가 들어가는데, 여기서 그에 맞게 값을 찾아준다.
     */
    private int getPrefOrderByButtonId(int buttonId) {
        // Ids 0 to 13 map to themselves, and any other id keeps -1. Changing a returned order
        // changes which stored key a button uses, so its saved on/off choice would no longer be
        // found.
        int ret = -1;

        switch (buttonId) {
            case 0: // mother milk
                ret = 0;
                break;
            case 1: // bottle
                ret = 1;
                break;
            case 2: // pumping
                ret = 2;
                break;
            case 3: // dry milk
                ret = 3;
                break;
            case 4: // weaning
                ret = 4;
                break;
            case 5: // diaper
                ret = 5;
                break;
            case 6: // sleep
                ret = 6;
                break;
            case 7: // bath
                ret = 7;
                break;
            case 8: // etc
                ret = 8;
                break;
            case 9: // hospital
                ret = 9;
                break;
            case 10: // temperature
                ret = 10;
                break;
            case 11: // medicine
                ret = 11;
                break;
            case 12: // snack
                ret = 12;
                break;
            case 13: // play
                ret = 13;
                break;
        }
        return ret;
    }

    /**
     * Groups types the same way as the buttons: the three diaper types share order 5 and both
     * sleep types share order 6. The orders differ from the type values; for example,
     * DATA_TYPE_BATH (10) has order 7. NO_DATA, FUTURE and unknown codes give -1.
     */
    private int getPrefOrderByDataType(int dataType) {
        int ret = -1;

        switch (dataType) {
            case DATA_TYPE_MOTHER_MILK:
                ret = 0;
                break;
            case DATA_TYPE_MOTHER_MILK_BOTTLE:
                ret = 1;
                break;
            case DATA_TYPE_MOTHER_MILK_PUMP:
                ret = 2;
                break;
            case DATA_TYPE_DRY_MILK:
                ret = 3;
                break;
            case DATA_TYPE_FOOD:
                ret = 4;
                break;
            case DATA_TYPE_DIAPER_FECES:
            case DATA_TYPE_DIAPER_FECES_NON_IMAGE:
            case DATA_TYPE_DIAPER_URINE:
                ret = 5;
                break;
            case DATA_TYPE_SLEEP_DAY:
            case DATA_TYPE_SLEEP_NIGHT:
                ret = 6;
                break;
            case DATA_TYPE_BATH:
                ret = 7;
                break;
            case DATA_TYPE_ETC:
                ret = 8;
                break;
            case DATA_TYPE_HOSPITAL:
                ret = 9;
                break;
            case DATA_TYPE_TEMPERATURE:
                ret = 10;
                break;
            case DATA_TYPE_MEDICINE:
                ret = 11;
                break;
            case DATA_TYPE_SNACK:
                ret = 12;
                break;
            case DATA_TYPE_PLAY:
                ret = 13;
                break;
        }
        return ret;
    }

    /**
     * Unlike the button and order mappings, urine and feces get different colors, while both feces
     * types share one. NO_DATA and unknown codes fall back to greyBG.
     */
    public int getColorResByDataType(int dataType) {
        int ret = R.color.greyBG; // no_data
        switch (dataType) {
            case DATA_TYPE_MOTHER_MILK:
                ret = R.color.breast_feeding;
                break;
            case DATA_TYPE_MOTHER_MILK_BOTTLE:
                ret = R.color.pumped;
                break;
            case DATA_TYPE_MOTHER_MILK_PUMP:
                ret = R.color.pumping;
                break;
            case DATA_TYPE_DRY_MILK:
                ret = R.color.dry_milk;
                break;
            case DATA_TYPE_FOOD:
                ret = R.color.weaning;
                break;
            case DATA_TYPE_DIAPER_URINE:
                ret = R.color.diaper_urine;
                break;
            case DATA_TYPE_DIAPER_FECES:
            case DATA_TYPE_DIAPER_FECES_NON_IMAGE:
                ret = R.color.diaper_feces;
                break;
            case DATA_TYPE_SLEEP_DAY:
                ret = R.color.sleep_day;
                break;
            case DATA_TYPE_SLEEP_NIGHT:
                ret = R.color.sleep_night;
                break;
            case DATA_TYPE_BATH:
                ret = R.color.bath;
                break;
            case DATA_TYPE_ETC:
                ret = R.color.etc;
                break;
            case DATA_TYPE_HOSPITAL:
                ret = R.color.hospital;
                break;
            case DATA_TYPE_TEMPERATURE:
                ret = R.color.temperature;
                break;
            case DATA_TYPE_MEDICINE:
                ret = R.color.medicine;
                break;
            case DATA_TYPE_SNACK:
                ret = R.color.snack;
                break;
            case DATA_TYPE_PLAY:
                ret = R.color.play;
                break;
            case DATA_TYPE_FUTURE:
                ret = R.color.md_grey_50;
        }
        return ret;
    }
}
