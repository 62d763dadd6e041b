/*
 * Wraps the user-account REST calls. It keeps the signed-in user's profile and baby list cached
 * both in static fields and as Gson JSON in the shared preferences that BackendApi supplies. Each
 * network method sends one BackendApi.httpRequest and parses the body's "result" field. It then
 * fills a BackendResult with data on "true", with the body's "error" object otherwise, or with a
 * client network error when the request itself failed. getUserProfile and getBabyList write what
 * they receive into the caches, so the FromCache getters return the last server answer and fall
 * back to preferences once the static fields are empty. The methods block on the network, except
 * getBabyListInBackground, which runs getBabyList on a new thread.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.backend.model.UserProfileResult;

public class User {
    /*======================================================================================================================
     * Endpoints
     */
    static final String GET_PROFILE_ENDPOINT = "https://api.babycare.example/v1/users";
    static final String UPDATE_PROFILE_ENDPOINT = "https://api.babycare.example/v1/users/profile";
    /**
     * Same URL as GET_PROFILE_ENDPOINT; unRegister tells the two apart only by sending DELETE
     * instead of GET.
     */
    static final String UNREGISTER_ENDPOINT = "https://api.babycare.example/v1/users";
    static final String BABY_LIST_ENDPOINT = "https://api.babycare.example/v1/users/babies";
    static final String CHANGE_PASSWORD_ENDPOINT = "https://api.babycare.example/v1/users/password/change/app";
    static final String REQUEST_TO_CHANGE_PASSWORD_ENDPOINT = "https://api.babycare.example/v1/users/password/mail";

    /*======================================================================================================================
     *  Constant Key Values
     */
    private static final String TAG = "User";
    /**
     * Preference key under which putUserProfileToStore keeps the profile as a Gson JSON string.
     */
    static final String PREF_KEY_USER_PROFILE = "pref_key_user_profile";
    /**
     * Holds the whole baby list as one JSON array string written by setBabyProfileResultsToCache.
     */
    static final String PREF_KEY_BABY_PROFILES = "pref_key_baby_profiles";
    /**
     * Present only with the value true: setEmptyEmailChecked(false) removes the key, so
     * isSetEmptyEmailChecked then falls back to its default of false.
     */
    static final String PREF_KEY_SET_EMAIL = "pref_set_email";    // boolean
    public static final long ROLE_ID_FOR_AD_REMOVAL = 20001;
    public static final long ROLE_ID_FOR_ADD_CAREGIVER = 20002;
    public static final long ROLE_ID_FOR_ADMIN = 30001;

    /**
     * In-memory copy of the profile; null means it was not loaded yet or was cleared, and
     * getCurrentUserFromCache then reads preferences instead.
     */
    private static UserProfile sUserProfileCache;
    /**
     * Baby list last set in this process; while it is null, getBabyProfileResultsFromCache parses
     * the preference string instead.
     */
    private static ArrayList<BabyProfileResult> sBabyProfileResults;
    private static ArrayList<BabyProfile> sBabyProfilesCache;

    /* The Monetization type:
     *      20001: for removing AD
     *      20002: for adding caregiver
     */


    /*
     *  Local Methods for putting/getting its user profile into Shared Preferences
     */
    private static void putUserProfileToStore(UserProfile userProfile) {
        // The field is updated before persisting, so readers in this process see the new profile
        // even before the asynchronous apply() has written to disk.
        User.sUserProfileCache = userProfile;
        Gson gson = new Gson();
        String userProfileString = gson.toJson(userProfile, UserProfile.class);

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().putString(PREF_KEY_USER_PROFILE, userProfileString).apply();
    }
    /**
     * Returns null when nothing is stored, since Gson's fromJson yields null for a null string; it
     * leaves sUserProfileCache untouched, so each lookup after a clear or restart parses the
     * stored JSON again.
     */
    private static UserProfile getUserProfileFromStore() {
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        String userProfileString = prefs.getString(PREF_KEY_USER_PROFILE, null);

        Gson gson = new Gson();
        UserProfile userProfile = gson.fromJson(userProfileString, UserProfile.class);
        return userProfile;
    }

    /**
     * Return the last found (logged in) user profile from cache.
     */
    public static UserProfile getCurrentUserFromCache() {
        if (User.sUserProfileCache == null)
            return getUserProfileFromStore();

        return User.sUserProfileCache;
    }
    /**
     * Clear the user profile cache
     *
     */
    public static void clearCurrentUserToCache() {
        // Both layers are cleared; clearing only the field would let the next
        // getCurrentUserFromCache reload the old profile from preferences.
        User.sUserProfileCache = null;
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().remove(PREF_KEY_USER_PROFILE).apply();
    }

    /**
     * Set the user profile cache with given parameter.
     */
    public static void setCurrentUserToCache(@NonNull UserProfile userProfile) {
        User.sUserProfileCache = userProfile;
        putUserProfileToStore(User.sUserProfileCache);
    }

    /**
     *
     *   BabyProfileResult Methods
     *
     **/
    public static ArrayList<BabyProfileResult> getBabyProfileResultsFromCache() {
        // Any non-null field, even an empty list, skips the preference lookup.
        if (sBabyProfileResults != null)
            return sBabyProfileResults;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        String babyProfilesJsonString = prefs.getString(PREF_KEY_BABY_PROFILES, null);
        // A missing key means no list was cached or it was cleared; null is returned rather than
        // an empty list, so callers must check for null.
        if (babyProfilesJsonString == null) {
            sBabyProfileResults = null;
            return null;
        }
        Gson gson = new Gson();
        // The TypeToken carries the element type that erasure would hide, so items come back as
        // BabyProfileResult objects; Gson builds an ArrayList for a List type, which matches the
        // declared variable.
        ArrayList<BabyProfileResult> babyResults =
                gson.fromJson(babyProfilesJsonString, new TypeToken<List<BabyProfileResult>>(){}.getType());
        return babyResults;
    }


    /**
     * Replaces the list in memory and in preferences; a null argument is written by Gson as the
     * text null, which later parses back to null.
     */
    public static void setBabyProfileResultsToCache(ArrayList<BabyProfileResult> babyProfileResults) {
        sBabyProfileResults = babyProfileResults;

        Gson gson = new Gson();
        String babyProfilesJsonString = gson.toJson(sBabyProfileResults, new TypeToken<List<BabyProfileResult>>(){}.getType());

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().putString(PREF_KEY_BABY_PROFILES, babyProfilesJsonString).apply();
    }


    public static void clearBabyProfileResultsToCache() {
        sBabyProfileResults = null;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().remove(PREF_KEY_BABY_PROFILES).apply();
    }

    public static void setEmptyEmailChecked(boolean isSet) {
        if (isSet) {
            SharedPreferences prefs = BackendApi.getSharedPreferences();
            prefs.edit().putBoolean(PREF_KEY_SET_EMAIL, true).apply();
        } else {
            SharedPreferences prefs = BackendApi.getSharedPreferences();
            prefs.edit().remove(PREF_KEY_SET_EMAIL).apply();
        }
    }

    /**
     * Compares the given id with the cached profile's get_id(); returns false when no profile is
     * cached in memory or in preferences.
     */
    public static boolean isMyId(String genderOid) {
        UserProfile self = getCurrentUserFromCache();
        if (self != null && self.get_id().equals(genderOid)) {
            return true;
        }
        return false;
    }

    public static boolean isSetEmptyEmailChecked() {
        SharedPreferences prefs = BackendApi.getSharedPreferences();
        return prefs.getBoolean(PREF_KEY_SET_EMAIL, false);
    }


    /*======================================================================================================================
     * User Profile methods
     *
     */
    public static BackendResult<UserProfileResult> getUserProfile() {
        final BackendResult<UserProfileResult> result = new BackendResult<>();

        BackendApi.HttpResult myResult = BackendApi.httpRequest(GET_PROFILE_ENDPOINT, null, "GET");
        if (myResult.isOK) {
            String body = myResult.body;
            try {
                JSONObject json = new JSONObject(body);
                // Android's org.json getString turns a JSON boolean true into "true", so either a
                // boolean or the string matches below; a missing key throws JSONException, which
                // the catch only logs.
                String resultJ = json.getString("result");

                if (resultJ == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultJ)) {
                    // Gson maps the data object onto UserProfileResult and ignores keys the class
                    // doesn't declare.
                    JSONObject data = json.getJSONObject("data");
                    Gson gson = new Gson();
                    UserProfileResult userProfileResult = gson.fromJson(data.toString(), UserProfileResult.class);
                    //
                    // Set User Profile to the cache
                    //
                    Log.d("User", "user's nickname=" + userProfileResult.getNickname());
                    // Stores the toUserProfile() conversion, so getCurrentUserFromCache returns
                    // this profile afterwards without another request.
                    putUserProfileToStore(userProfileResult.toUserProfile());

                    result.setOk(userProfileResult);
                } else {
                    JSONObject errors = json.getJSONObject("error");
                    // On a non-true result the server's error object is handed over as a JSON
                    // string for BackendResult to interpret.
                    result.setBackendErrorWithJsonString(errors.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + myResult.errorCode + ": " + myResult.errorMessage);
            // A failure of the HTTP layer itself is reported under a fixed client-side code with
            // BackendApi's message, apart from errors the server sends in its error object.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", myResult.errorMessage));
        }
        return result;
    }

    /**
     * Sends the whole profile as Gson JSON via PUT and returns no data; the local cache is not
     * touched, so getCurrentUserFromCache reflects the change only after setCurrentUserToCache or
     * getUserProfile.
     */
    public static BackendResult<Void> updateUserProfile(UserProfile userProfile) {
        Gson gson = new Gson();
        String paramsJsonString = gson.toJson(userProfile, UserProfile.class);

        final BackendResult<Void> result = new BackendResult<>();

        BackendApi.HttpResult myResult = BackendApi.httpRequest(UPDATE_PROFILE_ENDPOINT, paramsJsonString, "PUT");
        if (myResult.isOK) {
            String body = myResult.body;
            try {
                JSONObject json = new JSONObject(body);
                String resultJ = json.getString("result");

                if (resultJ == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultJ)) {
                    result.setOk(null);
                } else {
                    JSONObject errors = json.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errors.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + myResult.errorCode + ": " + myResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", myResult.errorMessage));
        }
        return result;
    }


    /**
     * Runs getBabyList on a new thread and calls callback.done on that worker thread with the
     * array on success or the backend error otherwise; code that touches views must switch to the
     * main thread itself.
     */
    public static void getBabyListInBackground(final BackendCallback<BabyProfileResult[]> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BackendError error = null;
                BackendResult<BabyProfileResult[]> result = getBabyList();
                BabyProfileResult[] babyResults = null;
                if (result.isOk()) {
                    babyResults = result.getData();
                } else {
                    error = result.getBackendError();
                }
                callback.done(babyResults, error);
            }
        });
        t.start();
    }
    /*
     *  Get profiles of the baby from the server
     */
    public static BackendResult<BabyProfileResult[]> getBabyList() {
        BackendResult<BabyProfileResult[]> result = new BackendResult<>();
        BackendApi.HttpResult myResult = BackendApi.httpRequest(BABY_LIST_ENDPOINT, null, "GET");
        if (myResult.isOK) {
            String body = myResult.body;
            try {
                JSONObject json = new JSONObject(body);
                String resultJ = json.getString("result");

                if (resultJ == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultJ)) {
                    JSONArray data = json.getJSONArray("data");

                    ArrayList<BabyProfileResult> babyProfiles = new ArrayList<>();
                    // Builds a readable summary used only by the debug log below; it has no effect
                    // on the result.
                    String dataBody = "";
                    for (int i=0; i<data.length(); i++) {
                        dataBody += "\nBaby " + i;
                        JSONObject babyJsonItem = data.getJSONObject(i);
                        String birthday = "";
                        // birthday is optional and stays empty when absent, whereas a missing name
                        // or due_dts makes getString throw and aborts the whole list into the
                        // outer catch.
                        try {
                            birthday = babyJsonItem.getString("birthday");
                        } catch (JSONException e) {}
                        dataBody += " name:" + babyJsonItem.getString("name") + ", birthday: " + birthday
                                + ", due_dts: " + babyJsonItem.getString("due_dts");

                        Gson gson = new Gson();
                        BabyProfileResult babyProfileResult = gson.fromJson(babyJsonItem.toString(), BabyProfileResult.class);
                        Log.d("User", "baby["+i+"] gson: " + babyProfileResult.toString());

                        // Each item is parsed whole by Gson, so fields beyond the three logged
                        // ones are kept in the result.
                        babyProfiles.add(babyProfileResult);
                    }
                    // put to the cache with shared preferences
                    setBabyProfileResultsToCache(babyProfiles);

                    Log.d("User", "baby data(" + data.length() + "):" + dataBody);

                    // The cache was written just before this, so an empty server array caches an
                    // empty ArrayList, which getBabyProfileResultsFromCache then returns instead
                    // of null.
                    BabyProfileResult[] babyArray = new BabyProfileResult[babyProfiles.size()];
                    babyProfiles.toArray(babyArray);
                    result.setOk(babyArray);
                } else {
                    JSONObject errors = json.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errors.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + myResult.errorCode + ": " + myResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", myResult.errorMessage));
        }
        return result;
    }


    /*
     *   Email related endpoints
     */
    public static BackendResult<Void> requestToChangePassword() {
        // Uses the email of the cached profile, so a profile from getUserProfile or
        // setCurrentUserToCache must be present first.
        UserProfile user = getCurrentUserFromCache();

        return requestToChangePassword(user.getEmail());
    }

    public static BackendResult<Void> requestToChangePassword(String email) {
        JSONObject jParams = new JSONObject();
        try {
            // With a null email, org.json's put removes the mapping, so the body is sent without
            // an email key.
            jParams.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        Log.d("User", "requestToChangePassword(): " + jParams.toString());

        final BackendResult<Void> result = new BackendResult<>();

        BackendApi.HttpResult myResult
                = BackendApi.httpRequest(
                        REQUEST_TO_CHANGE_PASSWORD_ENDPOINT,
                        jParams.toString(),
                        "POST");
        if (myResult.isOK) {
            String body = myResult.body;
            try {
                JSONObject json = new JSONObject(body);
                String resultJ = json.getString("result");

                if (resultJ == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultJ)) {
                    result.setOk(null);
                } else {
                    JSONObject errors = json.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errors.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + myResult.errorCode + ": " + myResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", myResult.errorMessage));
        }
        return result;
    }

    /**
     * Sends both passwords under the keys old and new; no check is made on the client, and a
     * non-true server result is passed on through setBackendErrorWithJsonString.
     */
    public static BackendResult<Void> changePassword(String oldPassword, String newPassword) {
        JSONObject jParams = new JSONObject();
        try {
            jParams.put("old", oldPassword);
            jParams.put("new", newPassword);

        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        final BackendResult<Void> result = new BackendResult<>();

        BackendApi.HttpResult myResult
                = BackendApi.httpRequest(
                CHANGE_PASSWORD_ENDPOINT,
                jParams.toString(),
                "POST");
        if (myResult.isOK) {
            String body = myResult.body;
            try {
                JSONObject json = new JSONObject(body);
                String resultJ = json.getString("result");

                if (resultJ == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultJ)) {
                    result.setOk(null);
                } else {
                    JSONObject errors = json.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errors.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + myResult.errorCode + ": " + myResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", myResult.errorMessage));
        }
        return result;
    }

    /**
     * Deletes the account on the server but leaves the local profile and baby caches in place;
     * clearCurrentUserToCache and clearBabyProfileResultsToCache remove them.
     */
    public static BackendResult<Void> unRegister() {
        final BackendResult<Void> result = new BackendResult<>();

        BackendApi.HttpResult myResult = BackendApi.httpRequest(UNREGISTER_ENDPOINT, null, "DELETE");
        if (myResult.isOK) {
            String body = myResult.body;
            try {
                JSONObject json = new JSONObject(body);
                String resultJ = json.getString("result");

                if (resultJ == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultJ)) {
                    result.setOk(null);
                } else {
                    JSONObject errors = json.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errors.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + myResult.errorCode + ": " + myResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", myResult.errorMessage));
        }
        return result;
    }

}
