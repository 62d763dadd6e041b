/*
 * Stores and restores the last entered amount per event type and per baby in the "BabiTimePref"
 * preferences file, so a form can be prefilled. Amounts are converted from the system volume unit
 * into a standard unit before writing. On reading, the stored value is handed to UnitUtils with
 * "ml" as its unit. Weaning events use the weaning converters instead of the volume ones.
 * Overloads without a baby id resolve the current baby through BabyListManager and then delegate
 * to the versions that take an explicit id.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.backend.api.BabyListManager;

public class AmountPref {
    private final static String TAG = "AmountPref";

    private static String getAmountPrefKey(String type) {
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        return getAmountPrefKey(type, currentBabyId);
    }

    /**
     * Each key is a per-type prefix followed by the baby id; any type other than the three named
     * ones, including "weaning" and null, shares the "fd_amount_f_" prefix. For example, type
     * "pumping" with id "b1" gives "mmp_amount_f_b1".
     */
    public static String getAmountPrefKey(String type, String currentBabyId) {
        if ("pumped_milk".equals(type)) {
            return "mm_amount_f_" + currentBabyId;
        }
        else if ("pumping".equals(type)) {
            return "mmp_amount_f_" + currentBabyId;
        }
        else if ("dried_milk".equals(type)) {
            return "dm_amount_f_" + currentBabyId;
        }
        return "fd_amount_f_" + currentBabyId;
    }

    /**
     * PREF 에 저장된 양을 읽어 온다.
     * @param context context
     * @param eventType eventType
     * @return pref 에는 ml 기준으로 저장되어 있다.
     */
    public static float getAmountFromPref(Context context, String eventType) {
        return getAmountFromPref(context, eventType, BabyListManager.getInstance().getCurrentBabyId(), -1);
    }

    public static float getAmountFromPref(Context context, String eventType, float amount) {
        return getAmountFromPref(context, eventType, BabyListManager.getInstance().getCurrentBabyId(), amount);
    }

    /**
     * A non-negative amount is treated as already known and returned unchanged, so passing 120
     * returns 120 without touching preferences. Only a negative amount triggers the lookup, and
     * with a null baby id the negative input is returned as is. A missing key yields the default
     * -1, which is still passed through the converter.
     */
    public static float getAmountFromPref(Context context, String eventType, String babyId, float amount) {
        //받은 amount 가 0 미만인 경우에만 pref 로 부터 읽는다.
        if (amount<0) {
            // Uses the "BabiTimePref" file, which is separate from "evvolin_pref".
            SharedPreferences settings = context.getSharedPreferences("BabiTimePref", Context.MODE_PRIVATE);
            if (babyId!=null) {
                float amountInStandard = settings.getFloat(AmountPref.getAmountPrefKey(eventType, babyId), -1);
                if ("weaning".equals(eventType)) {
                    amount = UnitUtils.convertWeaningUnitValue(amountInStandard, "ml");
                }
                else {
                    amount = UnitUtils.convertVolumeUnitValue(amountInStandard, "ml");
                }
                Log.d(TAG, "amount=" + amount + " from pref.");
            }
        }
        return amount;
    }

    public static void putAmountToPref(Context context, String eventType, float amount, boolean ignoredWhenWrongInput) {
        putAmountToPref(context, eventType, BabyListManager.getInstance().getCurrentBabyId(), amount, ignoredWhenWrongInput);
    }

    /**
     * Passes false, so zero or negative amounts are still converted and stored.
     */
    public static void putAmountToPref(Context context, String eventType, float amount) {
        putAmountToPref(context, eventType, BabyListManager.getInstance().getCurrentBabyId(), amount, false);
    }

    public static void putAmountToPref(Context context, String eventType, String babyId, float amount, boolean ignoredWhenWrongInput) {
        SharedPreferences settings = context.getSharedPreferences("BabiTimePref", Context.MODE_PRIVATE);
        if (babyId!=null) {
            // With the flag set, 0 or any negative amount leaves the stored value untouched; a
            // null baby id also writes nothing.
            if (ignoredWhenWrongInput && amount<=0) {
                return; // pref 에 넣지 않는다.
            }
            float amountInStandard;
            if ("weaning".equals(eventType)) {
                amountInStandard = UnitUtils.getWeaningValueInStandardUnit(context, amount,
                        UnitUtils.getSystemVolumeUnit(context));
            }
            else {
                amountInStandard = UnitUtils.getVolumeValueInStandardUnit(context, amount,
                    UnitUtils.getSystemVolumeUnit(context));
            }
            settings.edit().putFloat(AmountPref.getAmountPrefKey(eventType, babyId), amountInStandard).apply();
        }
    }
}
