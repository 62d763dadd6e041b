/*
 * Defines a fixed catalogue of daily-log buttons and a catalogue of statistics buttons. It also
 * keeps each user's chosen order and visibility for them in the "evvolin_pref" SharedPreferences
 * file. Order lists are stored as Gson JSON arrays of DailyItemModel, which hold only an id and a
 * shown flag. On read, each entry is joined with the catalogue button of the same id to get its
 * icon, title and activity type, and a fresh DailyItemButton is built for it. Reading the daily
 * list first migrates comma-separated id lists kept under two older keys, then pads a list of the
 * wrong length to the catalogue size and writes the repaired list back. The stat list is never
 * repaired: a list of the wrong length falls back to the defaults each time.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;

public class DailyItemButtons {
    public static final String TAG = "DailyItemButtons";

    private static final String PREF_KEY_BUTTONS_ORDER_STRING_CURRENT = "ButtonsOrderString_v_3_9_1";
    private static final String PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT = "ButtonsOrderStringStat_v_3_9_1";
	
	/*
	older button order ***
	*/
    private static final String PREF_KEY_BUTTONS_ORDER_STRING_V_3_8_31 = "ButtonsOrderStringNew";
	
	/*
	old button order ***
	*/
    private static final String PREF_KEY_BUTTONS_ORDER_STRING_OLDER = "ButtonsOrderString";

    /**
     * Persisted form of one slot in an order list. Gson writes and reads it by field name, so
     * renaming either field makes existing saved lists load with id 0 and isShown false.
     */
    public static class DailyItemModel implements Cloneable {
        public int buttonId;
        public boolean isShown;

        public DailyItemModel(int _buttonId, boolean _isShown) {
            buttonId = _buttonId;
            isShown = _isShown;
        }

        /**
         * Uses Object.clone for a shallow copy. Both fields are primitives, so the copy shares
         * nothing with the source.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Adds the display data to a slot: drawable and string resource ids, plus the activity type
     * string. The catalogue arrays below hold instances of this type.
     */
    public static class DailyItemButton extends DailyItemModel {
        public int resTitle;
        public int resIcon;
        public String activityType;

        public DailyItemButton(int keyId, int _resIcon, int _resTitle, String _activityType, boolean _isShown) {
            super(keyId, _isShown);
            resIcon = _resIcon;
            resTitle = _resTitle;
            activityType = _activityType;
        }

        public DailyItemButton(int keyId, int _resIcon, int _resTitle, String _activityType) {
            super(keyId, true);
            resIcon = _resIcon;
            resTitle = _resTitle;
            activityType = _activityType;
        }

        /**
         * Merges a catalogue entry with a saved slot. Id and visibility come from itemModel; icon,
         * title and activity type come from cloneButton. Callers look up cloneButton by
         * itemModel's id, so the two ids always match.
         */
        public DailyItemButton(DailyItemButton cloneButton, DailyItemModel itemModel) {
            super(itemModel.buttonId, itemModel.isShown);
            this.resIcon = cloneButton.resIcon;
            this.resTitle = cloneButton.resTitle;
            this.activityType = cloneButton.activityType;
        }

        /**
         * Copy constructor that takes every field from the given button. It lets lists hand out
         * objects that are separate from the catalogue entries.
         */
        public DailyItemButton(DailyItemButton _dailyItemButton) {
            super(_dailyItemButton.buttonId, _dailyItemButton.isShown);
            this.resIcon = _dailyItemButton.resIcon;
            this.resTitle = _dailyItemButton.resTitle;
            this.activityType = _dailyItemButton.activityType;
        }
    }

    /*
    setting buttons : 
    order is a default order(not orderd order)
    */
    public static final int BUTTON_ID_MOTHER_MILK = 0;
    /**
     * Saved order lists store these id values, not array positions, so reassigning an existing
     * value to another button changes the meaning of lists already on the device.
     */
    public static final int BUTTON_ID_MOTHER_MILK_BOTTLE = 1; // pumped milk
    public static final int BUTTON_ID_MOTHER_MILK_PUMP = 2; // recording pumping time
    public static final int BUTTON_ID_DRY_MILK = 3;
    public static final int BUTTON_ID_FOOD = 4;
    public static final int BUTTON_ID_DIAPER = 5;
    public static final int BUTTON_ID_SLEEP = 6;
    public static final int BUTTON_ID_BATH = 7;
    public static final int BUTTON_ID_ETC = 8;
    public static final int BUTTON_ID_HOSPITAL = 9;
    public static final int BUTTON_ID_TEMPERATURE = 10;
    public static final int BUTTON_ID_MEDICINE = 11;
    public static final int BUTTON_ID_SNACK = 12;
    public static final int BUTTON_ID_PLAY = 13;

    // in order of display location
    public static DailyItemButton[] dailyItemButtons = new DailyItemButton[]{
            new DailyItemButton(BUTTON_ID_MOTHER_MILK, R.drawable.daily_buttons_breast_feeding, R.string.mother_milk, "breast_feeding"),
            new DailyItemButton(BUTTON_ID_DRY_MILK, R.drawable.daily_buttons_dry, R.string.dry_milk, "dried_milk"),
            new DailyItemButton(BUTTON_ID_FOOD, R.drawable.daily_buttons_weaning, R.string.food, "weaning"),
            new DailyItemButton(BUTTON_ID_DIAPER, R.drawable.daily_buttons_diaper, R.string.diaper, "diaper"),
            new DailyItemButton(BUTTON_ID_SLEEP, R.drawable.daily_buttons_sleeping, R.string.sleep, "sleep"),
            new DailyItemButton(BUTTON_ID_MOTHER_MILK_PUMP, R.drawable.daily_buttons_pumping, R.string.mother_milk_pump, "pumping"),
            new DailyItemButton(BUTTON_ID_MOTHER_MILK_BOTTLE, R.drawable.daily_buttons_pumped, R.string.mother_milk_bottle, "pumped_milk"),
            new DailyItemButton(BUTTON_ID_BATH, R.drawable.daily_buttons_bath, R.string.bath, "bath"),
            new DailyItemButton(BUTTON_ID_HOSPITAL, R.drawable.daily_buttons_hospital, R.string.hospital, "hospital"),
            new DailyItemButton(BUTTON_ID_TEMPERATURE, R.drawable.daily_buttons_temperature, R.string.temperature, "temperature"),
            new DailyItemButton(BUTTON_ID_MEDICINE, R.drawable.daily_buttons_medicine, R.string.medicine, "medicine"),
            new DailyItemButton(BUTTON_ID_SNACK, R.drawable.daily_buttons_snack, R.string.snack, "snack"),
            new DailyItemButton(BUTTON_ID_PLAY, R.drawable.daily_buttons_play, R.string.play, "play"),
            new DailyItemButton(BUTTON_ID_ETC, R.drawable.daily_buttons_etc, R.string.etc, "etc"),
    };

    /**
     * The array above lists each of the 14 daily buttons once, in default display order, and every
     * entry is built visible by the four-argument constructor. Its length caps every daily order
     * list returned or saved here.
     */
    public static final int NUM_OF_ALL_BUTTONS = dailyItemButtons.length;

    public static final int SPECIAL_BUTTON_ID_SETTING = 200;
    /**
     * A single shared instance that lists built with includeMore get appended as-is, not copied,
     * so a change made through one list shows in all of them. Id 200 is in neither catalogue, so
     * id lookups never match it and getToggleModeOnOffResId returns -1 for it.
     */
    public static DailyItemButton sMoreButton = new DailyItemButton(SPECIAL_BUTTON_ID_SETTING, R.drawable.daily_buttons_setting,
            R.string.settings, "");


	/*
	start main_favorite const ****************************************
	*/
    private static final int MAIN_FAVORITE_COUNT = 5;
	/*
	end main_favorite const ******************************************
	*/

    public static final int NUM_OF_BEFORE_ALL_BUTTONS = 9;

    /*
    start statistics buttons const *************************
     */
    public static final int BUTTON_ID_DAILY_STAT = 100;
    public static final int BUTTON_ID_TOTAL_FEEDING = 101;

    /**
     * In the stat catalogue, only the daily-stat, mother-milk and dry-milk entries start shown. It
     * reuses daily ids 0 to 6 and adds 100 and 101, and its lookups are kept separate from the
     * daily catalogue.
     */
    public static DailyItemButton[] statItemButtons = new DailyItemButton[]{
            new DailyItemButton(BUTTON_ID_DAILY_STAT, R.drawable.daily_buttons_dailystat, R.string.daily_stat, "", true),
            new DailyItemButton(BUTTON_ID_TOTAL_FEEDING, R.drawable.daily_buttons_total_feeding, R.string.feeding_group, "total_feeding_stat", false),
            new DailyItemButton(BUTTON_ID_MOTHER_MILK, R.drawable.daily_buttons_breast_feeding, R.string.mother_milk, "breast_feeding", true),
            new DailyItemButton(BUTTON_ID_MOTHER_MILK_BOTTLE, R.drawable.daily_buttons_pumped, R.string.mother_milk_bottle, "pumped_milk", false), // pumped milk
            new DailyItemButton(BUTTON_ID_MOTHER_MILK_PUMP, R.drawable.daily_buttons_pumping, R.string.mother_milk_pump, "pumping", false),
            new DailyItemButton(BUTTON_ID_DRY_MILK, R.drawable.daily_buttons_dry, R.string.dry_milk, "dried_milk", true),
            new DailyItemButton(BUTTON_ID_FOOD, R.drawable.daily_buttons_weaning, R.string.food, "weaning", false),
            new DailyItemButton(BUTTON_ID_DIAPER, R.drawable.daily_buttons_diaper, R.string.diaper, "diaper", false),
            new DailyItemButton(BUTTON_ID_SLEEP, R.drawable.daily_buttons_sleeping, R.string.sleep, "sleep", false),
    };

    /**
     * Always 9. A saved stat list of any other length is ignored in favour of the defaults.
     */
    public static final int NUM_OF_ALL_STAT_BUTTONS = statItemButtons.length;
    /*
    end statistics buttons const ***************************
     */


    /*
    default buttons and shared pref functions
     */
    public static void saveOrder(Context context, ArrayList<DailyItemModel> buttonIds) {
        // Replaces whatever is stored under the current daily key with the whole list. apply()
        // updates the in-memory preferences at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The TypeToken sets the declared element type to DailyItemModel, matching the
        // DailyItemModel[] type used when the string is read back.
        String ids = gson.toJson(buttonIds, new TypeToken<List<DailyItemModel>>() {
        }.getType());

        pref.edit().putString(PREF_KEY_BUTTONS_ORDER_STRING_CURRENT, ids).apply();
    }

    /**
     * Deletes a single key. The import path uses it to drop both legacy keys once their data has
     * been moved.
     */
    public static void removePrevOrderFromPref(Context context, String prefKey) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        pref.edit().remove(prefKey).apply();
    }

    /**
     * Same as saveOrder but for the stat key. getOrderedButtonsForStat discards any list whose
     * length isn't 9, so callers must save every entry, hidden ones included.
     */
    public static void saveStatOrder(Context context, ArrayList<DailyItemModel> buttonIds) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String ids = gson.toJson(buttonIds, new TypeToken<List<DailyItemModel>>() {
        }.getType());

        pref.edit().putString(PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT, ids).apply();
    }


    public static DailyItemButton[] getDefaultOrderedButtons() {
        // Cloning the array copies references only, so the elements are the catalogue objects
        // themselves. Changing isShown on them changes every later default list and lookup.
        return dailyItemButtons.clone();
    }

    public static ArrayList<DailyItemButton> getOrderedButtonsAll(Context context) {
        // Shown buttons only, with no more button.
        return getOrderedButtons(context, false, false);
    }

    public static ArrayList<DailyItemButton> getOrderedButtonsForMain(Context context) {
        // Shown buttons, followed by the shared more button.
        return getOrderedButtons(context, false, true);
    }

    public static ArrayList<DailyItemButton> getOrderedButtonsForPattern(Context context) {
        // Passes the same arguments as getOrderedButtonsAll, so both return the same list.
        return getOrderedButtons(context, false, false);
    }

    public static ArrayList<DailyItemButton> getOrderedButtonsForSetting(Context context) {
        // Includes hidden buttons so a settings screen can list and toggle them; pass the edited
        // list to saveOrder to keep it.
        return getOrderedButtons(context, true, false);
    }

	/*
	featuresList
		- load information from shared pref files
		- arrange buttons by orderd buttons
	*/
    public static ArrayList<DailyItemButton> getOrderedButtons(Context context, boolean includeHiddens, boolean includeMore) {
        // Loads the saved daily order, migrating or padding it as needed, then builds a new
        // DailyItemButton for each kept slot. If nothing is saved anywhere, it falls back to
        // catalogue order.
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        // A missing key and a stored empty string both give "", and both take the legacy import
        // path.
        String savedStr = pref.getString(PREF_KEY_BUTTONS_ORDER_STRING_CURRENT, "");
        DailyItemModel[] savedIds = null;

        // importOldSavedList returns null when the legacy keys are empty too, and that null
        // selects the default branch below.
        if (TextUtils.isEmpty(savedStr)) {
            // checking entered data is exist ***
            savedIds = importOldSavedList(context);
        } else {
            savedIds = getSavedPrefButtonIdList(savedStr);
        }

        ArrayList<DailyItemButton> dailyItemButtonArrayList = new ArrayList<>();

        // A null result and a saved empty JSON array "[]" both land in the default branch.
        if (savedIds != null && savedIds.length > 0) {
            // Pads a short list with catalogue buttons it lacks and saves the result. For example,
            // a saved list of 12 entries missing snack (12) and play (13) comes back with those
            // two appended as shown.
            savedIds = checkUpdatedButtonIdList(context, savedIds);

            // The repaired list never exceeds 14 entries, so this bound only guards the loop.
            int len = Math.min(savedIds.length, NUM_OF_ALL_BUTTONS);

            for (int i = 0; i < len; i++) {
                if (dailyItemButtonArrayList.size() >= NUM_OF_ALL_BUTTONS) break;

                // Hidden slots are skipped unless includeHiddens is set. A settings call therefore
                // sees every slot, while main and pattern calls see only shown ones.
                if (includeHiddens || savedIds[i].isShown) {
                    DailyItemButton itemButton = findDailyItemButtonById(savedIds[i].buttonId);
                    // An id missing from the daily catalogue is dropped silently, so the result
                    // can be shorter than the saved list.
                    if (itemButton != null) {
                        // Builds a new object for each slot, so callers can edit the result
                        // without touching the catalogue.
                        dailyItemButtonArrayList.add(new DailyItemButton(itemButton, savedIds[i]));
                    }
                }
            }
        } else {
            // - fresh start. not entered yet.
            for (int i = 0; i < NUM_OF_ALL_BUTTONS; i++) {
                // With no saved order, the result follows catalogue order, and every entry is
                // shown because the catalogue is built visible. Nothing is written to preferences
                // on this path.
                DailyItemButton itemButton = dailyItemButtons[i];

                if (dailyItemButtonArrayList.size() < NUM_OF_ALL_BUTTONS) {
                    if (includeHiddens || itemButton.isShown) {
                        dailyItemButtonArrayList.add(new DailyItemButton(itemButton)); // for shown default ***
                    }
                }
            }
        }

        // more button
        if (includeMore) {
            // Appends the shared instance, not a copy.
            dailyItemButtonArrayList.add(sMoreButton); // add more button ***
        }

        return dailyItemButtonArrayList;
    }

    /**
     * stat buttons order and show or hide setting
     */
    public static ArrayList<DailyItemButton> getOrderedButtonsForStatTab(Context context) {
        // For the stat tab: shown stat buttons followed by the more button.
        return getOrderedButtonsForStat(context, false, true);
    }

    public static ArrayList<DailyItemButton> getOrderedButtonsForStatSetting(Context context) {
        // For stat settings: all nine entries, hidden ones included, with no more button.
        return getOrderedButtonsForStat(context, true, false);
    }

    /**
     * Reads the saved stat order and builds a new DailyItemButton per kept slot, using the stat
     * catalogue for display data.
     */
    public static ArrayList<DailyItemButton> getOrderedButtonsForStat(Context context, boolean includeHiddens, boolean includeMore) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

        String savedStr = pref.getString(PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT, "");
        DailyItemModel[] savedIds = null;

        if (!TextUtils.isEmpty(savedStr)) {
            savedIds = getSavedPrefButtonIdList(savedStr);
        }

        // Falls back to the defaults when nothing is saved, when the stored JSON is the literal
        // null, or when the length isn't 9; a saved list of 8, for example, yields the defaults.
        // The fallback is not written back, so it is recomputed on every call until saveStatOrder
        // runs.
        if (savedIds == null || savedIds.length != NUM_OF_ALL_STAT_BUTTONS) {
            // this is a failed case ***
            savedIds = getDefaultOrderedStatButtons();
        }

        // The default array holds DailyItemButton objects, which Java array covariance lets stand
        // as DailyItemModel[] here.
        ArrayList<DailyItemButton> dailyItemButtonArrayList = new ArrayList<>();

        for (int i = 0; i < savedIds.length; i++) {
            if (includeHiddens || savedIds[i].isShown) {
                // Looks the id up in the stat catalogue, so id 100 resolves while the daily-only
                // ids 7 to 13 are skipped.
                DailyItemButton itemButton = findStatItemButtonById(savedIds[i].buttonId);
                if (itemButton != null) {
                    dailyItemButtonArrayList.add(new DailyItemButton(itemButton, savedIds[i]));
                }
            }
        }

        // more button
        if (includeMore) {
            dailyItemButtonArrayList.add(sMoreButton); // add more button ***
        }

        return dailyItemButtonArrayList;
    }

    public static DailyItemButton[] getDefaultOrderedStatButtons() {
        return statItemButtons.clone();
    }


    /*
    others util
     */
    private static DailyItemButton getNotEnteredDailyItemButton(Integer[] dailyItemButtonIds, ArrayList<DailyItemModel> alreadyIncludedButtons) {
        // checking entered data is exist ***
        for (DailyItemButton button : dailyItemButtons) {
            // Returns the first catalogue button, in display order, whose id is in neither
            // dailyItemButtonIds nor alreadyIncludedButtons, or null once every button is taken. A
            // null id array counts as empty, and the catalogue object itself is returned, not a
            // copy.
            boolean isExist = false;

            if (dailyItemButtonIds != null) {
                for (Integer dailyItemButtonId : dailyItemButtonIds) {
                    // Compares an Integer with an int by unboxing, so a null element would throw.
                    // getOldPrefButtonIdList never puts nulls in its array.
                    if (button.buttonId == dailyItemButtonId) {
                        isExist = true;
                        break;
                    }
                }

                // A button already found in the id array skips the scan of the list.
                if (isExist) {
                    continue;
                }
            }

            for (DailyItemModel alreadyModel : alreadyIncludedButtons) {
                if (button.buttonId == alreadyModel.buttonId) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                return button;
            }
        }

        return null;
    }

    public static DailyItemModel findNotContainedButtonFromList(ArrayList<DailyItemModel> alreadyIncludedButtons) {
        // checking entered data is exist ***
        for (DailyItemButton button : dailyItemButtons) {
            // Like the helper above, but checks only the given list, and returns a new model
            // carrying the catalogue id and its isShown, which is true for every catalogue entry.
            // For example, a list holding ids 0 to 11 yields snack (12); once snack is added, the
            // next call yields play (13).
            boolean isExist = false;

            for (DailyItemModel alreadyModel : alreadyIncludedButtons) {
                if (button.buttonId == alreadyModel.buttonId) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                return new DailyItemModel(button.buttonId, button.isShown);
            }
        }

        return null;
    }

    /**
     * Linear search of the daily catalogue. It returns the shared catalogue object, or null for an
     * unknown id such as 100 or 200.
     */
    private static DailyItemButton findDailyItemButtonById(int buttonId) {
        for (int i = 0; i < NUM_OF_ALL_BUTTONS; i++) {
            if (dailyItemButtons[i].buttonId == buttonId) {
                return dailyItemButtons[i];
            }
        }

        return null;
    }

    /**
     * Linear search of the stat catalogue only. Id 0 therefore returns the stat mother-milk entry,
     * whose isShown default can differ from the daily one.
     */
    private static DailyItemButton findStatItemButtonById(int buttonId) {
        for (int i = 0; i < statItemButtons.length; i++) {
            if (statItemButtons[i].buttonId == buttonId) {
                return statItemButtons[i];
            }
        }

        return null;
    }

	/*
	convert old version of shared data to new shared data
	*/
    private static DailyItemModel[] importOldSavedList(Context context) {
        // Migrates a legacy comma-separated order. It builds one shown model per known id in the
        // old order, appends the missing catalogue buttons, deletes both legacy keys and saves the
        // result under the current key, so the import runs only once.
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        ArrayList<DailyItemModel> newArrayList = new ArrayList<>();

        Integer[] savedIds = null;

        // 3.8.31 older
        String savedStr = pref.getString(PREF_KEY_BUTTONS_ORDER_STRING_V_3_8_31, "");
        // The older key is read only when the newer legacy key is empty. If both hold data, the
        // older one is never parsed and is simply removed below.
        if (TextUtils.isEmpty(savedStr)) {
            // older
            savedStr = pref.getString(PREF_KEY_BUTTONS_ORDER_STRING_OLDER, "");
        }
        // Returns null, writing nothing, when neither legacy key has data; the caller then uses
        // catalogue defaults.
        if (TextUtils.isEmpty(savedStr)) return null;

        // import data to new type
        savedIds = getOldPrefButtonIdList(savedStr);

        // Unknown ids are dropped, and every migrated slot takes the catalogue's isShown, which is
        // true. For example, "5,0,6" gives diaper, mother milk and sleep first, then the other 11
        // buttons in display order.
        for (int i = 0; i < savedIds.length; i++) {
            DailyItemButton itemButton = findDailyItemButtonById(savedIds[i]);
            if (itemButton != null) {
                newArrayList.add(new DailyItemModel(itemButton.buttonId, itemButton.isShown));
            }
        }

        // fill additional buttons ***
        int preCount = newArrayList.size();
        // Fills at most 14 minus preCount slots and stops early once no button is missing.
        // Duplicate ids in the old list count toward preCount, so they leave fewer slots to fill.
        for (int i = preCount; i < NUM_OF_ALL_BUTTONS; i++) {
            DailyItemButton notAddedButton = getNotEnteredDailyItemButton(savedIds, newArrayList);
            if (notAddedButton != null) {
                newArrayList.add(new DailyItemButton(notAddedButton));
            } else {
                break;
            }
        }


        // removing existing old data ***
        removePrevOrderFromPref(context, PREF_KEY_BUTTONS_ORDER_STRING_V_3_8_31);
        // Both legacy keys are removed before saving, so a later read finds only the current key.
        removePrevOrderFromPref(context, PREF_KEY_BUTTONS_ORDER_STRING_OLDER);

        // saving old buttons info to sp ***
        saveOrder(context, newArrayList);

        // Returns the same entries that were just saved, so the caller skips a second read.
        DailyItemModel[] result = new DailyItemModel[newArrayList.size()];
        return newArrayList.toArray(result);
    }

	/*
	featuresList
		- get buttons array from json string
		- checking whether is need to update the list or not
	*/
    private static DailyItemModel[] getSavedPrefButtonIdList(String savedStr) {
        // Returns null for empty input, which makes callers take the import or default path.
        if (TextUtils.isEmpty(savedStr)) return null;

        Gson gson = new Gson();

        // Convert JSON string back to an array.
        DailyItemModel[] orders = gson.fromJson(savedStr, DailyItemModel[].class);
        // Gson throws JsonSyntaxException on malformed text and returns null for the JSON literal
        // null. Entries missing a field get 0 or false for it.
        return orders;
    }

    /*
    checking and update the list, if needed
     */
    private static DailyItemModel[] checkUpdatedButtonIdList(Context context, DailyItemModel[] savedButtons) {
        // Brings a saved daily list to exactly 14 entries and saves it whenever its length was
        // different.
        int buttonCount = savedButtons.length;

        // A list of exactly 14 is returned untouched and not rewritten, even if it holds duplicate
        // or unknown ids.
        if (buttonCount == NUM_OF_ALL_BUTTONS) return savedButtons;


        // value is changed
        ArrayList<DailyItemModel> newButtons = new ArrayList<>();
        // Keeps the first min(count, 14) entries in order, then fills the remaining slots with
        // catalogue buttons not yet present. A list of 16, for example, is cut to its first 14.
        for (int i = 0; i < NUM_OF_ALL_BUTTONS; i++) {
            if (i < buttonCount) {
                newButtons.add(savedButtons[i]);
            } else {
                // add new items
                DailyItemModel notAddedButton = findNotContainedButtonFromList(newButtons);

                if (notAddedButton != null) {
                    newButtons.add(notAddedButton);
                } else {
                    // Stops when the catalogue has no button left to add, which happens when the
                    // kept entries include duplicates.
                    break;
                }
            }
        }

        // save to prefs ***
        saveOrder(context, newButtons);

        // The repaired list has just been saved, so later reads take the fast path at the length
        // check above.
        DailyItemModel[] result = new DailyItemModel[newButtons.size()];

        return newButtons.toArray(result);
    }

	/*
	older version buttons order list function ***
	*/
    private static Integer[] getOldPrefButtonIdList(String savedStr) {

        // The legacy format is decimal button ids separated by commas.
        if (TextUtils.isEmpty(savedStr)) return new Integer[0];

        String[] arr = savedStr.split(",");

        ArrayList<Integer> buttonIds = new ArrayList<>();
        for (String str : arr) {
            // Empty tokens are skipped, so "0,3,,5," gives [0, 3, 5]. A token holding spaces or
            // non-digits makes parseInt throw NumberFormatException, which propagates out of
            // getOrderedButtons.
            if (!TextUtils.isEmpty(str)) buttonIds.add(Integer.parseInt(str));
        }

        Integer[] result = new Integer[buttonIds.size()];
        buttonIds.toArray(result);
        return result;
    }

    /**
     * Maps each of the 14 daily ids to its on or off drawable. Any other id, including stat ids
     * 100 and 101 and the more-button id 200, gets -1, so callers must check for -1 before using
     * the result as a resource.
     */
    public static int getToggleModeOnOffResId(int buttonId, boolean isOn) {
        switch (buttonId) {
            case BUTTON_ID_MOTHER_MILK:
                if (isOn) {
                    return R.drawable.daily_buttons_breast_feeding_on;
                } else {
                    return R.drawable.daily_buttons_breast_feeding_off;
                }

            case BUTTON_ID_DRY_MILK:
                if (isOn) {
                    return R.drawable.daily_buttons_dry_on;
                } else {
                    return R.drawable.daily_buttons_dry_off;
                }

            case BUTTON_ID_FOOD:
                if (isOn) {
                    return R.drawable.daily_buttons_weaning_on;
                } else {
                    return R.drawable.daily_buttons_weaning_off;
                }

            case BUTTON_ID_DIAPER:
                if (isOn) {
                    return R.drawable.daily_buttons_diaper_on;
                } else {
                    return R.drawable.daily_buttons_diaper_off;
                }

            case BUTTON_ID_SLEEP:
                if (isOn) {
                    return R.drawable.daily_buttons_sleeping_on;
                } else {
                    return R.drawable.daily_buttons_sleeping_off;
                }

            case BUTTON_ID_MOTHER_MILK_PUMP:
                if (isOn) {
                    return R.drawable.daily_buttons_pumping_on;
                } else {
                    return R.drawable.daily_buttons_pumping_off;
                }

            case BUTTON_ID_MOTHER_MILK_BOTTLE:
                if (isOn) {
                    return R.drawable.daily_buttons_pumped_on;
                } else {
                    return R.drawable.daily_buttons_pumped_off;
                }

            case BUTTON_ID_BATH:
                if (isOn) {
                    return R.drawable.daily_buttons_bath_on;
                } else {
                    return R.drawable.daily_buttons_bath_off;
                }

            case BUTTON_ID_ETC:
                if (isOn) {
                    return R.drawable.daily_buttons_etc_on;
                } else {
                    return R.drawable.daily_buttons_etc_off;
                }

            case BUTTON_ID_HOSPITAL:
                if (isOn) {
                    return R.drawable.daily_buttons_hospital_on;
                } else {
                    return R.drawable.daily_buttons_hospital_off;
                }

            case BUTTON_ID_TEMPERATURE:
                if (isOn) {
                    return R.drawable.daily_buttons_temperature_on;
                } else {
                    return R.drawable.daily_buttons_temperature_off;
                }

            case BUTTON_ID_MEDICINE:
                if (isOn) {
                    return R.drawable.daily_buttons_medicine_on;
                } else {
                    return R.drawable.daily_buttons_medicine_off;
                }

            case BUTTON_ID_SNACK:
                if (isOn) {
                    return R.drawable.daily_buttons_snack_on;
                } else {
                    return R.drawable.daily_buttons_snack_off;
                }

            case BUTTON_ID_PLAY:
                if (isOn) {
                    return R.drawable.daily_buttons_play_on;
                } else {
                    return R.drawable.daily_buttons_play_off;
                }

            default:
                return -1;
        }
    }

}
