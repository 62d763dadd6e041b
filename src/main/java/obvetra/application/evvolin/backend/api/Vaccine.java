/*
 * Talks to the vaccination endpoints and keeps a few vaccine-related values in BackendApi's shared
 * preferences. Timestamps are doubles stored as raw long bits, because SharedPreferences has no
 * double type, and each is memoized in a static field once it is positive. updateVaccineStatus
 * posts one record and getVaccineStatusList fetches the records for a baby and list id. Both parse
 * result, data and error into a BackendResult the same way as the user calls. getVaccineListId
 * yields the list id string from a locale.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;

public class Vaccine {
    /*======================================================================================================================
     * Endpoints
     */
    static final String GET_VACCINE_STATUS_LIST_ENDPOINT = "https://api.babycare.example/v1/vaccination/list";
    static final String UPDATE_VACCINE_ENDPOINT = "https://api.babycare.example/v1/vaccination";

    /*======================================================================================================================
     *  Constant Key Values
     */
    private static final String TAG = "Vaccine";
    private static final String VACCINE_LIST_ID_POST_FIX = "_vaccine_list";
    static private final String PREF_KEY_LOCAL_VACCINE_TIMESTAMP_BY_SERVER = "pref_key_local_vacine_timestamp_by_server";
    /**
     * Zero doubles as "not loaded", so a stored value of 0 or less is read from preferences again
     * on every call.
     */
    static private double sLocalTimestampByServer;
    public static double getTimestampFromStore() {
        if (sLocalTimestampByServer > 0)
            return sLocalTimestampByServer;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        if (prefs.contains(PREF_KEY_LOCAL_VACCINE_TIMESTAMP_BY_SERVER)) {
            // Reverses the doubleToRawLongBits encoding used when writing; for example 1.5 is kept
            // as the long 0x3FF8000000000000 and reads back as exactly 1.5.
            sLocalTimestampByServer = Double.longBitsToDouble(prefs.getLong(PREF_KEY_LOCAL_VACCINE_TIMESTAMP_BY_SERVER, 0));
            return sLocalTimestampByServer;
        }
        return 0;
    }
    private static void putTimestampToStore(double timestamp) {
        sLocalTimestampByServer = timestamp;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().putLong(PREF_KEY_LOCAL_VACCINE_TIMESTAMP_BY_SERVER, Double.doubleToRawLongBits(timestamp)).apply();

        // Writing the local timestamp also sets the server timestamp to the same value, so right
        // after this call both getters return it.
        putServerTimestampToStore(sLocalTimestampByServer);
    }

    static private final String PREF_KEY_VACCINE_TIMESTAMP_UPDATED_IN_SERVER = "pref_key_vaccine_timestamp_updated_in_server";
    static private double sTimestampUpdatedInServer;
    public static double getServerTimestampFromStore() {
        // Same sentinel rule as getTimestampFromStore: only a positive value is served from the
        // field.
        if (sTimestampUpdatedInServer > 0)
            return sTimestampUpdatedInServer;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        if (prefs.contains(PREF_KEY_VACCINE_TIMESTAMP_UPDATED_IN_SERVER)) {
            sTimestampUpdatedInServer = Double.longBitsToDouble(prefs.getLong(PREF_KEY_VACCINE_TIMESTAMP_UPDATED_IN_SERVER, 0));
            return sTimestampUpdatedInServer;
        }
        return 0;
    }
    public static void putServerTimestampToStore(double timestamp) {
        sTimestampUpdatedInServer = timestamp;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        prefs.edit().putLong(PREF_KEY_VACCINE_TIMESTAMP_UPDATED_IN_SERVER, Double.doubleToRawLongBits(timestamp)).apply();
    }

    static private final String PREF_KEY_VACCINE_FIRST_SHOW_NOTICE_DIALOG = "pref_key_vaccine_first_notice_dialog";
    /**
     * Holds the timestamp last passed to putFirstShowNoticeDialog; any positive value counts as
     * the dialog having been recorded.
     */
    static private double sIsFirstShowNoticeDialog;
    public static boolean isFirstShowNoticeDialog() {
        if (sIsFirstShowNoticeDialog > 0)
            return true;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        // Only the key's presence matters here, so even a stored 0 counts as recorded after a
        // restart.
        if (prefs.contains(PREF_KEY_VACCINE_FIRST_SHOW_NOTICE_DIALOG)) {
            return true;
        }
        return false;
    }
    public static void putFirstShowNoticeDialog(long timestamp) {
        sIsFirstShowNoticeDialog = timestamp;

        SharedPreferences prefs = BackendApi.getSharedPreferences();
        // Stored as a plain long, unlike the double timestamps above, and never decoded back.
        prefs.edit().putLong(PREF_KEY_VACCINE_FIRST_SHOW_NOTICE_DIALOG, timestamp).apply();
    }

    public static BackendResult<VaccineItemResult> updateVaccineStatus(VaccineUpdateParams params) {
        BackendResult<VaccineItemResult> result = new BackendResult<>();

        JSONObject jParams = null;
        try {
            Gson gson = new Gson();
            // Converting through Gson and then org.json catches a bad conversion here and returns
            // JSON_CONVERT_ERROR before any request is sent.
            jParams = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert vaccine record to json"));
            return result;
        }

        Log.d(TAG, "updateVaccineStatus(): " + jParams.toString());

        BackendApi.HttpResult myResult
                = BackendApi.httpRequest(
                UPDATE_VACCINE_ENDPOINT,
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
                    // data is a single object: the record as the server reports it after the
                    // update.
                    JSONObject data = json.getJSONObject("data");
                    Gson gson = new Gson();
                    VaccineItemResult vaccineItemResult = gson.fromJson(data.toString(), VaccineItemResult.class);
                    Log.d(TAG, "OK: " + vaccineItemResult.toString());
                    result.setOk(vaccineItemResult);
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

    public static BackendResult<VaccineItemResult[]> getVaccineStatusList(String babyId, String vaccineListId) {
        JSONObject jParams = new JSONObject();
        try {
            jParams.put("baby_oid", babyId);
            // Both ids travel in a POST body even though the call only reads the list.
            jParams.put("vaccine_list_id", vaccineListId);

        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        Log.d(TAG, "getVaccineStatusList(): " + jParams.toString());

        BackendResult<VaccineItemResult[]> result = new BackendResult<>();

        BackendApi.HttpResult myResult
                = BackendApi.httpRequest(
                GET_VACCINE_STATUS_LIST_ENDPOINT,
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
                    JSONArray data = json.getJSONArray("data");
                    Gson gson = new Gson();
                    // The data array maps straight to VaccineItemResult[], so an empty array gives
                    // a zero-length result rather than an error.
                    VaccineItemResult[] vaccineItemResults = gson.fromJson(data.toString(), VaccineItemResult[].class);
                    Log.d(TAG, "OK: " + vaccineItemResults.toString());
                    result.setOk(vaccineItemResults);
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


    // Every locale currently gets the same vaccine list
    static public String getVaccineListId(Locale locale) {
        String vaccineListId = "";
        if (locale != null) {
            String country = locale.getCountry();
        }
        vaccineListId = "kr_vaccine_list";
        return vaccineListId;
    }
    /**
     * Resolves with the device's default locale and so returns the same id as the locale overload.
     */
    static public String getVaccineListId() {
        return getVaccineListId(Locale.getDefault());
    }
}
