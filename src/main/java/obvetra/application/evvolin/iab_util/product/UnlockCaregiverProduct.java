package obvetra.application.evvolin.iab_util.product;

import android.content.Context;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;

public class UnlockCaregiverProduct {
    public static final String SKU_PREMIUM = "obvetra.application.evvolin.unlock_caregiver";

    /**
     * Stored in the same "evvolin_pref" file as the other product flag, under its own key.
     */
    private static final String PREF_KEY_IAB_UNLOCK_CAREGIVER_PURCHASED = "PREF_KEY_IAB_UNLOCK_CAREGIVER_PURCHASED";

    public static void setPurchased(Context context, boolean isPurchased) {
        context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_KEY_IAB_UNLOCK_CAREGIVER_PURCHASED, isPurchased).apply();
    }

    public static boolean isPurchased(Context context) {
        return context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_IAB_UNLOCK_CAREGIVER_PURCHASED, false);
    }

    /**
     * Check a role's status of User Profile of current logged-in user.
     */
    public static boolean doesCurrentUserHaveRole() {
        // Checks the current user's cached roles; each Long is unboxed, so a null element throws
        // NullPointerException.
        boolean hasRole = false;
        UserProfile profile = User.getCurrentUserFromCache();
        Long[] roles = profile.getRoles();
        if (roles != null) {
            for (Long role : roles) {
                if (role == 20002L) {
                    hasRole = true;
                }
            }
        }
        return hasRole;
    }

    /**
     * Check unlock caregiver role of current selected baby.
     */
    public static boolean hasBabyWithUnlockCaregiver() {
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        return item!=null && item.hasUnlockCaregiverRole();
    }

    /**
     * update Purchase status from User Profile cache.
     * @return true if a role exists in have-role-list.
     */
    public static boolean updatePurchaseFromUserProfileCache(Context context) {
        // The local flag always ends up matching the cached profile, so a missing role clears it.
        boolean hasRoleInUserProfile = doesCurrentUserHaveRole();
        setPurchased(context, hasRoleInUserProfile);
        return hasRoleInUserProfile;
    }
}
