/*
 * Wraps one baby's BabyProfileResult and derives display values from it: the current user's
 * relation, sex icons and labels, day counts from birth or due date, and birth weight state. The
 * relation text and relation type are computed lazily by matching the profile's Relation entries
 * against the current user's id, then cached in transient fields. setBabyProfileResult and
 * updateRelationCache clear that cache so it is rebuilt. Static helpers translate between relation
 * codes, sex codes, preference strings and localized resource strings without needing an instance.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Relation;
import obvetra.application.evvolin.backend.model.UserProfile;

public class BabyListItem {
    private BabyProfileResult mBabyProfileResult;
    /**
     * Cached drawer text and relation type; transient keeps them out of serialization, and a null
     * or empty value means they are recomputed on next access.
     */
    private transient String mRelationForNavigationDrawer = null;
    private transient String mMyRelation = null;
    private File mDownloadedImageForIcon;
    private int mDiffDayOfDueDate = -1;

    public final static int BIRTH_WEIGHT_UNKNOWN = 0;
    public final static int BIRTH_WEIGHT_NOT_SETTING = -1;

    public BabyListItem() {
    }

    public BabyListItem(BabyProfileResult babyProfileResult) {
        mBabyProfileResult = babyProfileResult;
    }

    public String getBabyId() {
        if (mBabyProfileResult != null) {
            return mBabyProfileResult.get_id();
        }
        return null;
    }

    public String getBabyName() {
        if (mBabyProfileResult != null) {
            return mBabyProfileResult.getName();
        }
        return null;
    }

    /**
     * Unlike the id and name getters, this dereferences the profile without a null check, so a
     * profile must be set. Only the first image's id is used; a null or empty image array gives
     * null.
     */
    public String getImageId() {
        Image[] images = mBabyProfileResult.getImages();
        String imageId = null;
        if (images != null && images.length > 0) {
            imageId = images[0].get_id();
        }
        return imageId;
    }

    public File getDownloadedImageForIcon() {
        return mDownloadedImageForIcon;
    }

    /**
     * Returns the absolute gap in days between the day counts from birth and from due date, or -1
     * for a null profile or an unborn baby. For example, if getDaysBetween yields 10 from birth
     * and 24 from the due date, the result is |10 - 24| = 14.
     */
    public static int getDiffDayOfDueDate(BabyProfileResult babyProfileResult) {
        if (babyProfileResult == null) {
            return -1;
        }
        if (babyProfileResult.isWas_born()) {
            long now = System.currentTimeMillis();
            int diffDayFromBirth = (int) EvvoLinUtils.getDaysBetween(babyProfileResult.getBirthMillisInCurrentTimezone(), now);
            int diffDayFromDueDate = (int) EvvoLinUtils.getDaysBetween(babyProfileResult.getDueDateMillisInCurrentTimezone(), now);
            return Math.abs(diffDayFromBirth - diffDayFromDueDate);
        }
        return -1;
    }

    public BabyProfileResult getBabyProfileResult() {
        return mBabyProfileResult;
    }

    /**
     * Clears the cached relation values and the due-date difference, because they were derived
     * from the previous profile and would otherwise be returned stale.
     */
    public void setBabyProfileResult(BabyProfileResult babyProfileResult) {
        this.mBabyProfileResult = babyProfileResult;
        mMyRelation = null;
        mRelationForNavigationDrawer = null;
        mDiffDayOfDueDate = -1;
    }

    public void setDownloadedImageForIcon(File downloadedImageForIcon) {
        mDownloadedImageForIcon = downloadedImageForIcon;
    }

    public void clearDiffDayOfDueDate(int diff) {
        this.mDiffDayOfDueDate = -1;
    }

    public int getBabySexDrawable() {
        String sex = mBabyProfileResult.getGender();
        return getBabySexDrawable(sex);
    }

    /**
     * Matching is case-insensitive, so "m" and "M" both give the boy icon; null, empty or any
     * other code returns 0, meaning no drawable.
     */
    public static int getBabySexDrawable(String sex) {
        if (sex != null && sex.length() > 0) {
            sex = sex.toUpperCase();
            if (sex.equals("M")) {
                return R.drawable.icon_boy;
            }
            else if (sex.equals("F")) {
                return R.drawable.icon_girl;
            }
        }
        return 0;
    }

    public static int getBabySexDrawableForStat(String sex) {
        if (sex != null && sex.length() > 0) {
            sex = sex.toUpperCase();
            if (sex.equals("M")) {
                return R.drawable.ic_boy;
            }
            else if (sex.equals("F")) {
                return R.drawable.ic_girl;
            }
        }
        return 0;
    }

    public String getBabySexString(Context context) {
        String sex = mBabyProfileResult.getGender();
        return getBabySexString(context, sex);
    }

    /**
     * Unlike the drawable helpers, this never returns an empty result: null, empty and
     * unrecognized codes all map to the unknown-sex label.
     */
    public static String getBabySexString(Context context, String sex) {
        if (sex != null && sex.length() > 0) {
            sex = sex.toUpperCase();
            if (sex.equals("M")) {
                return context.getString(R.string.tr_generic_boyBaby);
            }
            else if (sex.equals("F")) {
                return context.getString(R.string.tr_generic_girlBaby);
            }
            else {
                return context.getString(R.string.baby_sex_unknown);
            }
        }
        return context.getString(R.string.baby_sex_unknown);
    }

    /**
     * Maps the sex code to one of three fixed preference strings, the third covering null, empty
     * and unknown codes; getBabySexFromPref reverses the mapping.
     */
    public static String getBabySexForPref(String sex) {
        if (sex != null && sex.length() > 0) {
            sex = sex.toUpperCase();
            if (sex.equals("M")) {
                return "\ub0a8";
            }
            else if (sex.equals("F")) {
                return "\uc5ec";
            }
        }
        return "\ubaa8\ub984";
    }

    /**
     * Compares exactly with no case folding; the unknown-sex string and anything else map to "U".
     */
    public static String getBabySexFromPref(String sex) {
        if (sex != null && sex.length() > 0) {
            if (sex.equals("\ub0a8")) {
                return "M";
            }
            else if (sex.equals("\uc5ec")) {
                return "F";
            }
        }
        return "U";
    }

    public static int getBabySexDrawableForPref(String sex) {
        if (sex != null && sex.length() > 0) {
            if (sex.equals("\ub0a8")) {
                return R.drawable.icon_boy;
            }
            else if (sex.equals("\uc5ec")) {
                return R.drawable.icon_girl;
            }
        }
        return 0;
    }

    /***
     * 내비게이션 드로어에 표시할 관계 명칭을 결정한다.
     * 1. 먼저 Relation 에서 내 UserOid 를 찾는다. - 그 관계의 명칭을 사용한다.
     * 2. 명칭이 비어 있다면 관계 타입으로 명칭을 정한다.
     *
     * 그리고 그 외 허용된 관계가 있으면 "어떤 명칭", "외 n명" 이런식으로 한다.
     */
    private String getRelationForNavigationDrawer(Context context, UserProfile userProfile) {
        // A non-empty cached value is returned directly, so the loop below runs only after the
        // cache has been cleared.
        if (!TextUtils.isEmpty(mRelationForNavigationDrawer)) {
            return mRelationForNavigationDrawer;
        }
        // Starts from the no-information text, which remains when no relation of mine has a usable
        // name or known type, still followed by the count suffix if other allowed relations exist.
        mRelationForNavigationDrawer = context.getResources().getString(R.string.no_information);
        Relation[] relations = mBabyProfileResult.getRelations();
        if (relations != null && relations.length > 0) {
            boolean doesRelationRemainSet = false;
            // userProfile must be non-null, and every Relation needs a non-null user_oid, since
            // equals is called on it.
            String myUserId = userProfile.get_id();
            int etcCount = 0;
            for (Relation relation : relations) {
                // Entries for my id set the relation type and, when non-empty, the name; if
                // several match, the last one wins. Other users' entries are counted only when
                // allowed.
                if (relation.getUser_oid().equals(myUserId)) {
                    mMyRelation = relation.getType();
                    String relationName = relation.getName();
                    if (relationName!=null && relationName.length()>0) {
                        mRelationForNavigationDrawer = relationName;
                        doesRelationRemainSet = true;
                    }
                }
                else {
                    if (relation.isAllowed()) {
                        etcCount++;
                    }
                }
            }
            //내 myUserOid 에 관계된 관계 설정이 없는 경우에 대해 명칭 결정.
            if (!doesRelationRemainSet && mMyRelation != null) {
                // A known type maps to its localized label; an unrecognized type leaves the
                // no-information text.
                if (mMyRelation.equals("mom")) {
                    mRelationForNavigationDrawer = context.getString(R.string.mom);
                }
                if (mMyRelation.equals("dad")) {
                    mRelationForNavigationDrawer = context.getString(R.string.dad);
                }
                if (mMyRelation.equals("sitter")) {
                    mRelationForNavigationDrawer = context.getString(R.string.sitter);
                }
                if (mMyRelation.equals("family")) {
                    mRelationForNavigationDrawer = context.getString(R.string.family);
                }
            }
            // Example: my entry has an empty name and type "dad", plus one allowed and one
            // disallowed other relation; etcCount is 1, giving the dad label, a space, then
            // etc_relationcount formatted with 1.
            if (etcCount>0) {
                mRelationForNavigationDrawer = mRelationForNavigationDrawer
                        + " " + context.getString(R.string.etc_relationcount, etcCount);
            }
            return mRelationForNavigationDrawer;
        }
        // With no relations, the cache field already holds the no-information text, so later calls
        // return it from the cache.
        return context.getResources().getString(R.string.no_information);
    }

    public String getRelationForNavigationDrawer(Context context) {
        return getRelationForNavigationDrawer(context, User.getCurrentUserFromCache());
    }

    /**
     * Forces a rebuild against the given profile rather than the cached current user;
     * getMyRelation then returns the type just cached, or rescans with the cached user if none was
     * found.
     */
    public void updateRelationCache(Context context, UserProfile userProfile) {
        mRelationForNavigationDrawer = null;
        mMyRelation = null;
        getRelationForNavigationDrawer(context, userProfile);
        getMyRelation();
    }

    /**
     * Takes the type of the last relation whose user_oid matches the cached current user. When
     * nothing matches it returns null, and because null is not cached, each call rescans.
     */
    public String getMyRelation() {
        if (!TextUtils.isEmpty(mMyRelation)) {
            return mMyRelation;
        }
        Relation[] relations = mBabyProfileResult.getRelations();
        if (relations != null) {
            UserProfile userProfile = User.getCurrentUserFromCache();
            String myUserId = userProfile.get_id();
            for (Relation relation : relations) {
                if (relation.getUser_oid().equals(myUserId)) {
                    mMyRelation = relation.getType();
                }
            }
        }
        return mMyRelation;
    }

    /**
     * Unlike getRelationForScreen, this calls equals on relation directly, so relation must not be
     * null; unknown types give an empty string.
     */
    public static String getRelationCaregiver(Context context, String relation) {
        if (relation.equals("mom")) {
            return context.getString(R.string.mom);
        }
        if (relation.equals("dad")) {
            return context.getString(R.string.dad);
        }
        if (relation.equals("sitter")) {
            return context.getString(R.string.sitter);
        }
        if (relation.equals("family")) {
            return context.getString(R.string.family);
        }
        return "";
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the date
     * is formatted in the default time zone.
     */
    public static String getBirthDateFormatForPref(long birth) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        return dateFormat.format(new Date(birth));
    }

    /**
     * Born babies count from birth and unborn ones from the due date, both after
     * SettingsUtil.getGrowthDay adjusts the count. A negative count uses n_days_ago with its
     * absolute value. A non-negative count uses n_days, wrapped in parentheses only in the
     * due-date case. Requires a non-null profile.
     */
    public static String getCountOfDateForNavigationDrawer(Context context, BabyProfileResult babyProfileResult) {
        if (babyProfileResult.isWas_born()) {
            long now = System.currentTimeMillis();
            int diffDayFromBirth = (int) EvvoLinUtils.getDaysBetween(babyProfileResult.getBirthMillisInCurrentTimezone(), now);
            diffDayFromBirth = SettingsUtil.getInstance().getGrowthDay(diffDayFromBirth);
            if (diffDayFromBirth < 0) {
                return context.getString(R.string.n_days_ago, Math.abs(diffDayFromBirth));
            }
            else {
                return context.getString(R.string.n_days, diffDayFromBirth);
            }
        } else {
            long now = System.currentTimeMillis();
            int diffDayFromDue = (int) EvvoLinUtils.getDaysBetween(babyProfileResult.getDueDateMillisInCurrentTimezone(), now);
            diffDayFromDue = SettingsUtil.getInstance().getGrowthDay(diffDayFromDue);
            if (diffDayFromDue < 0) {
                return context.getString(R.string.n_days_ago, Math.abs(diffDayFromDue));
            } else {
                return "(" + context.getString(R.string.n_days, diffDayFromDue) + ")";
            }
        }
    }

    /**
     * Applies only to born babies, giving the adjusted due-date count in parentheses either way;
     * an unborn baby gets an empty string.
     */
    public static String getCoundOfDueDateForNavigationDrawer(Context context, BabyProfileResult babyProfileResult) {
        if (babyProfileResult.isWas_born()) {
            long now = System.currentTimeMillis();
            int diffDayFromDue = (int) EvvoLinUtils.getDaysBetween(babyProfileResult.getDueDateMillisInCurrentTimezone(), now);
            diffDayFromDue = SettingsUtil.getInstance().getGrowthDay(diffDayFromDue);
            if (diffDayFromDue < 0) {
                return "(" + context.getString(R.string.n_days_ago, Math.abs(diffDayFromDue)) + ")";
            }
            else {
                return "(" + context.getString(R.string.n_days, diffDayFromDue) + ")";
            }
        }
        return "";
    }

    /**
     * Uses the raw getDaysBetween result, without the growth-day adjustment that the drawer texts
     * apply.
     */
    public static String getDDayForPref(long duedate) {
        long now = System.currentTimeMillis();
        return "(D+" + EvvoLinUtils.getDaysBetween(duedate, now) + ")";
    }

    public String getRelationForScreen(Context context) {
        String myRelation = getMyRelation();
        return getRelationForScreen(context, myRelation);
    }

    public static String getRelationForScreen(Context context, String relation) {
        if (relation != null) {
            if (relation.equals("mom")) {
                return context.getString(R.string.mom);
            }
            else if (relation.equals("dad")) {
                return context.getString(R.string.dad);
            }
            else if (relation.equals("sitter")) {
                return context.getString(R.string.sitter);
            }
            else if (relation.equals("family")) {
                return context.getString(R.string.family);
            }
        }
        return "";
    }

    /**
     * Reverses getRelationForScreen by comparing against localized labels from this context, so
     * the text must come from the same locale's resources; any other text, or null, gives an empty
     * string.
     */
    public static String getRelationTypeFromScreen(Context context, String selectedRelation) {
        if (selectedRelation != null) {
            if (selectedRelation.equals(context.getString(R.string.mom))) {
                return "mom";
            }
            else if (selectedRelation.equals(context.getString(R.string.dad))) {
                return "dad";
            }
            else if (selectedRelation.equals(context.getString(R.string.sitter))) {
                return "sitter";
            }
            else if (selectedRelation.equals(context.getString(R.string.family))) {
                return "family";
            }
        }
        return "";
    }

    /**
     * Also checks that the file still exists on disk, so a deleted cached image reports false even
     * while the reference is kept.
     */
    public boolean isImageAvailable() {
        return mDownloadedImageForIcon != null && mDownloadedImageForIcon.exists();
    }

    public boolean isParent() {
        String myRelation = getMyRelation();
        return isParent(myRelation);
    }

    public static boolean isParent(String relation) {
        if ("mom".equals(relation)) return true;
        if ("dad".equals(relation)) return true;
        return false;
    }

    /**
     * Returns the first matching relation, or null when the profile has no relations or none
     * matches; the profile itself must be set.
     */
    public Relation getRelationForUserId(String userid) {
        Relation[] relations = getBabyProfileResult().getRelations();
        if (relations == null) {
            return null;
        }
        for (Relation relation : relations) {
            if (relation.getUser_oid().equals(userid)) {
                return relation;
            }
        }
        return null;
    }
    /**
     * Without a profile this returns 0, the same value as BIRTH_WEIGHT_UNKNOWN, so
     * isBirthWeightSet reports false.
     */
    public float getBirthWeight() {
        if (mBabyProfileResult!=null) {
            return mBabyProfileResult.getGrowthDataWeight();
        }
        return 0;
    }

    public String getBirthWeightUnit() {
        if (mBabyProfileResult!=null) {
            return mBabyProfileResult.getGrowthDataWeightUnit();
        }
        return null;
    }

    public void setBirthWeight(float w, String unit) {
        if (mBabyProfileResult!=null) {
            mBabyProfileResult.setGrowthDataWeight(w, unit);
        }
    }

    /**
     * Only positive weights count as set: 3.2 gives true, while 0 and -1 fail the w>0 test.
     */
    public boolean isBirthWeightSet() {
        float w = getBirthWeight();
        return w>0 && w!= BIRTH_WEIGHT_NOT_SETTING && w!= BIRTH_WEIGHT_UNKNOWN;
    }

    /**
     * A null status from the profile is treated as false; the profile itself must be non-null.
     */
    public boolean hasUnlockCaregiverRole() {
        Boolean unlockCaregiver = mBabyProfileResult.getUnlock_caregiver_status();
        return unlockCaregiver != null && unlockCaregiver == true;
    }

    /**
     * Counts every relation entry, allowed or not; more than one gives true, and a missing profile
     * or relation array gives false.
     */
    public boolean isMultiRelation() {
        return mBabyProfileResult != null &&
                mBabyProfileResult.getRelations() != null &&
                mBabyProfileResult.getRelations().length > 1;
    }
}
