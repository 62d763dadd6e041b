package obvetra.application.evvolin.iab_util.product;

import android.content.Context;

import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;

public class RemoveAdProduct {
    public static final String SKU_PREMIUM = "obvetra.application.evvolin.remove_ad";

    /**
     * Shares the "evvolin_pref" file with other product flags, so this key must stay distinct
     * from theirs.
     */
    private static final String PREF_KEY_IAB_REMOVE_AD_PURCHASED = "PREF_KEY_IAB_REMOVE_AD_PURCHASED";

    /**
     * apply() updates the in-memory value at once and writes to disk asynchronously.
     */
    public static void setPurchased(Context context, boolean isPurchased) {
        context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_KEY_IAB_REMOVE_AD_PURCHASED, isPurchased).apply();
    }

    public static boolean isPurchased(Context context) {
        return context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_IAB_REMOVE_AD_PURCHASED, false);
    }

    /**
     * Check a role's status of User Profile of current logged-in user.
     */
    public static boolean doesCurrentUserHaveRole() {
        // Role elements are unboxed for the comparison, so a null element throws
        // NullPointerException.
        boolean hasRole = false;
        UserProfile profile = User.getCurrentUserFromCache();
        Long[] roles = profile.getRoles();
        if (roles != null) {
            for (Long role : roles) {
                if (role == 20001L) {
                    hasRole = true;
                }
            }
        }
        return hasRole;
    }

    /**
     * update Purchase status from User Profile cache.
     * @return true if a role exists in have-role-list.
     */
    public static boolean updatePurchaseFromUserProfileCache(Context context) {
        // Overwrites the local flag with the profile's state, so a profile without the role clears
        // a previously stored purchase.
        boolean hasRoleInUserProfile = doesCurrentUserHaveRole();
        setPurchased(context, hasRoleInUserProfile);
        return hasRoleInUserProfile;
    }
}
