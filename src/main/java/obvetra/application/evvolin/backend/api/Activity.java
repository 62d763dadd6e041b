/*
 * Wraps the backend's activity endpoints. Each public method builds a JSON payload (with Gson, or
 * by hand for the daily list), sends it through BackendApi.httpRequest and turns the reply into a
 * BackendResult. A reply whose "result" string is "true" has its "data" object parsed with Gson.
 * Any other "result" value copies the reply's "error" object into the result, and an HTTP-level
 * failure becomes ERROR_CODE_CLIENT_NETWORK_ERROR. Two timestamps are shared state: each lives in
 * a static field that mirrors a SharedPreferences entry. Create, update, delete and bulk calls
 * store the reply's timestamp as both, while list and recent queries can only move the server one
 * forward or reset it.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.BulkActivityRecords;
import obvetra.application.evvolin.backend.model.BulkActivityRecordsResult;
import obvetra.application.evvolin.backend.model.DailyActivityRecordListResult;
import obvetra.application.evvolin.backend.model.RecentActivityRecordParams;
import obvetra.application.evvolin.backend.model.RecentActivityRecordResult;
import obvetra.application.evvolin.backend.model.RecentActivityStatusParams;
import obvetra.application.evvolin.backend.model.RecentActivityStatusResult;
import obvetra.application.evvolin.backend.model.SimpleActivityRecordListParams;

/**
 * Every member is static, so the two cached timestamps below are shared by all callers in the
 * process and survive between requests.
 */
public class Activity {
    private static final String TAG = "Activity";
    /**
     * In-memory copy of the local timestamp; 0 doubles as "not loaded yet", which makes
     * getTimestampFromStore fall back to preferences.
     */
    private static double sLocalTimestampByServer = 0; // Last known timestamp returned from the server
    /**
     * In-memory copy of the server timestamp, with the same 0-means-unloaded rule, read and
     * written through getServerTimestampFromStore and putServerTimestampToStore.
     */
    private static double sTimestampUpdatedInServer = 0; // The timestamp updated in the server
    /**
     * Preference keys under which the two timestamps persist, each stored as the raw bit pattern
     * of the double in a long entry.
     */
    private static final String PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER = "pref_key_local_activity_timestamp_by_server";
    private static final String PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER = "pref_key_activity_timestamp_updated_in_server";

    /**
     * Returns the cached local timestamp when it is positive, otherwise loads it once from
     * preferences into the cache; with no stored entry it returns 0 and leaves the cache
     * untouched.
     */
    public static double getTimestampFromStore() {
        double t = sLocalTimestampByServer;

        // Only a positive cache counts as loaded, so a stored value of 0 (or a negative one) is
        // re-read from preferences on every call.
        if(t > 0) {
            return t;
        } else {
            SharedPreferences prefs = BackendApi.getSharedPreferences();
            if(prefs.contains(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER)) {
                // SharedPreferences has no double type, so the long written by putTimestampToStore
                // is turned back into the same double bit for bit.
                sLocalTimestampByServer = Double.longBitsToDouble(prefs.getLong(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER, 0L));
                return sLocalTimestampByServer;
            }
        }

        // Reached when nothing was ever stored, so callers see 0 both for "never set" and for a
        // stored zero.
        return 0;
    }

    /**
     * Sets the cache first, so readers in this process see the new value at once, then persists it
     * and copies it into the server timestamp as well.
     */
    private static void putTimestampToStore(double timestamp) {
        sLocalTimestampByServer = timestamp;

        SharedPreferences.Editor editor = BackendApi.getSharedPreferences().edit();
        // The raw bit pattern keeps the full double, e.g. 1.7e9 with a fraction round-trips
        // exactly, which a cast to long would truncate.
        editor.putLong(PREF_KEY_LOCAL_ACTIVITY_TIMESTAMP_BY_SERVER, Double.doubleToRawLongBits(timestamp));
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this call does not wait for the disk.
        editor.apply();

        // Keep the server timestamp in step with the local one
        putServerTimestampToStore(sLocalTimestampByServer);
    }

    /**
     * Mirror of getTimestampFromStore for the server timestamp: positive cache wins, else the
     * preference entry is loaded into the cache, else 0.
     */
    public static double getServerTimestampFromStore() {
        double t = sTimestampUpdatedInServer;

        if(t > 0) {
            return t;
        } else {
            SharedPreferences prefs = BackendApi.getSharedPreferences();
            if(prefs.contains(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER)) {
                // Decodes the bits written by putServerTimestampToStore back into a double and
                // caches it for later calls.
                sTimestampUpdatedInServer = Double.longBitsToDouble(prefs.getLong(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER, 0L));
                return sTimestampUpdatedInServer;
            }

        }

        return 0;
    }

    /**
     * Public so callers outside this class can set or reset the server timestamp; the list and
     * recent queries below use it to move it forward or set it to 0.0.
     */
    public static void putServerTimestampToStore(double timestamp) {
        sTimestampUpdatedInServer = timestamp;

        SharedPreferences.Editor editor = BackendApi.getSharedPreferences().edit();
        editor.putLong(PREF_KEY_ACTIVITY_TIMESTAMP_UPDATED_IN_SERVER, Double.doubleToRawLongBits(timestamp));
        editor.apply();
    }

    /*****************************************************************************************************
     *  /v1/activity (POST): create an activity
     *****************************************************************************************************/
    static final String CREATE_ACTIVITY_ENDPOINT = "https://api.nurseryapp.example/v1/activity";
    /**
     * Sends one activity record as a POST body; on a "true" reply it stores the reply's timestamp
     * as both local and server timestamp before parsing "data" into an ActivityRecordResult.
     */
    public static BackendResult<ActivityRecordResult> createActivityRecord(ActivityRecord activityRecord) {
        BackendResult<ActivityRecordResult> result = new BackendResult<>();

        JSONObject requestPayloadJson;
        try {
            Gson gson = new Gson();
            // Gson output is re-parsed so a payload that is not a JSON object fails here; a null
            // record, for instance, serializes to "null" and lands in the JSON_CONVERT_ERROR
            // branch.
            requestPayloadJson = new JSONObject(gson.toJson(activityRecord));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity profile to json"));
            return result;
        }

        // The request body is the compact JSON text of the record; any non-OK HTTP outcome goes to
        // the else branch at the end.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_ACTIVITY_ENDPOINT, requestPayloadJson.toString(), "POST");
        if(httpResult.isOK == true) {
            /*
            HTTP request is OK, now we try to parse the "data" section in the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);
                // getString throws JSONException when "result" is absent, which the outer catch
                // only logs, leaving the result without data or an error set here.
                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {
                    // save timestamp
                    double timestamp = 0;

                    try {
                        // A reply without "timestamp" keeps the default 0, and that 0 is still
                        // written below.
                        timestamp = jsonObj.getDouble("timestamp");
                    } catch (JSONException e) {
                        Log.w(TAG, "timestamp does not exist");
                    }

                    // Stored before "data" is parsed, so the timestamps change even if the later
                    // parsing throws.
                    putTimestampToStore(timestamp);

                    // getJSONObject throws when "data" is missing or not an object; the outer
                    // catch then logs it and the method returns the result as it stands.
                    JSONObject dataJsonObj = jsonObj.getJSONObject("data");

                    Gson gson = new Gson();
                    ActivityRecordResult data = gson.fromJson(dataJsonObj.toString(), ActivityRecordResult.class);
                    result.setOk(data);

                } else {
                    // The whole "error" object is handed over as JSON text, so BackendResult
                    // decides how its fields are read.
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode
                    + ": " + httpResult.errorMessage);
            // The HTTP error message is kept, while the error code is only logged.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /*****************************************************************************************************
     *  /v1/activity (PUT): update an activity
     *****************************************************************************************************/
    static final String UPDATE_ACTIVITY_ENDPOINT = "https://api.nurseryapp.example/v1/activity";
    /**
     * Same flow as createActivityRecord but with PUT on the same URL: serialize the record, send
     * it, store the reply's timestamp as both timestamps, then parse "data".
     */
    public static BackendResult<ActivityRecordResult> updateActivityRecord(ActivityRecord activityRecord) {
        BackendResult<ActivityRecordResult> result = new BackendResult<>();

        JSONObject requestPayloadJson;
        try {
            Gson gson = new Gson();
            // A record that does not serialize to a JSON object ends the call here with
            // JSON_CONVERT_ERROR and no request is sent.
            requestPayloadJson = new JSONObject(gson.toJson(activityRecord));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity record to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UPDATE_ACTIVITY_ENDPOINT, requestPayloadJson.toString(), "PUT");
        if(httpResult.isOK == true) {
            /*
            HTTP request is OK, now we try to parse the "data" section in the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);
                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {
                    // save timestamp
                    double timestamp = 0;

                    try {
                        // Missing timestamp leaves 0, which putTimestampToStore then writes into
                        // both cache and preferences.
                        timestamp = jsonObj.getDouble("timestamp");
                    } catch (JSONException e) {
                        Log.w(TAG, "timestamp does not exist");
                    }

                    putTimestampToStore(timestamp);

                    JSONObject dataJsonObj = jsonObj.getJSONObject("data");

                    Gson gson = new Gson();
                    ActivityRecordResult data = gson.fromJson(dataJsonObj.toString(), ActivityRecordResult.class);
                    // setOk is reached only after both the timestamp write and the Gson parsing
                    // succeed.
                    result.setOk(data);

                } else {
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode
                    + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }


    /*****************************************************************************************************
     *  /v1/activity/list (POST): get an activity list
     *****************************************************************************************************/
    static final String GET_ACTIVITY_LIST_ENDPOINT = "https://api.nurseryapp.example/v1/activity/list";
    /**
     * Posts list parameters and parses "data" into an ActivityRecordListResult; with
     * updateTimestamp set, the reply's timestamp may advance the server timestamp, while the local
     * one is never touched here.
     */
    public static BackendResult<ActivityRecordListResult> getActivityRecord(ActivityRecordListParams param, final boolean updateTimestamp) {
        BackendResult<ActivityRecordListResult> result = new BackendResult<>();

        JSONObject requestPayloadJson;
        try {
            Gson gson = new Gson();
            requestPayloadJson = new JSONObject(gson.toJson(param));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_ACTIVITY_LIST_ENDPOINT, requestPayloadJson.toString(), "POST");
        if(httpResult.isOK == true) {
            /*
            HTTP request is OK, now we try to parse the "data" section in the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);

                // Same "result" check as the write calls: "true" parses data, anything else copies
                // the error object.
                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {
                    // save timestamp
                    if(updateTimestamp) {
                        try {
                            double lastUpdated = getServerTimestampFromStore();
                            double timestamp = jsonObj.getDouble("timestamp");
                            // Only move the stored server timestamp forward
                            if (timestamp > lastUpdated) {
                                putServerTimestampToStore(timestamp);
                            }
                        } catch (JSONException e) {
                            Log.w(TAG, "timestamp does not exist");
                            // A reply without "timestamp" resets the server timestamp to 0.0, so
                            // later reads return 0 until a newer value arrives.
                            putServerTimestampToStore(0.0);
                        }
                    }

                    JSONObject dataJsonObj = jsonObj.getJSONObject("data");

                    Gson gson = new Gson();
                    // The whole "data" object is mapped by Gson; fields Gson cannot match are
                    // skipped rather than failing the call.
                    ActivityRecordListResult data = gson.fromJson(dataJsonObj.toString(), ActivityRecordListResult.class);
                    result.setOk(data);

                } else {
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode
                    + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }


    /*****************************************************************************************************
     *  /v1/activity/recent (POST): get recent activity records
     *****************************************************************************************************/
    static final String GET_RECENT_ACTIVITY_ENDPOINT = "https://api.nurseryapp.example/v1/activity/recent";
    /**
     * Posts recent-record parameters; the server timestamp is advanced only when updateTimestamp
     * is set and the request is not status-only.
     */
    public static BackendResult<RecentActivityRecordResult> getRecentActivityRecord(RecentActivityRecordParams param, final boolean updateTimestamp) {
        BackendResult<RecentActivityRecordResult> result = new BackendResult<>();

        JSONObject requestPayloadJson;
        try {
            Gson gson = new Gson();
            requestPayloadJson = new JSONObject(gson.toJson(param));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_RECENT_ACTIVITY_ENDPOINT, requestPayloadJson.toString(), "POST");
        if(httpResult.isOK == true) {
            /*
                HTTP request is OK, now we try to parse the "data" section in the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);

                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {
                    try {
                        // save timestamp
                        if(updateTimestamp && (param.getStatus_only() == false)) {
                            double lastUpdated = getServerTimestampFromStore();
                            // getDouble throws JSONException when "timestamp" is missing, sending
                            // control to the catch below.
                            double timestamp = jsonObj.getDouble("timestamp");
                            // Only move the stored server timestamp forward
                            if (timestamp > lastUpdated) {
                                putServerTimestampToStore(timestamp);
                            }
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "timestamp does not exist");
                        // The reset to 0.0 is also guarded by status_only, though this catch is
                        // entered only from the getDouble above, which runs only when status_only
                        // is false.
                        if (param.getStatus_only() == false) {
                            putServerTimestampToStore(0.0);
                        }
                    }

                    // Parsing "data" happens after the timestamp step, so a timestamp failure
                    // never stops the records from being returned.
                    JSONObject dataJsonObj = jsonObj.getJSONObject("data");

                    Gson gson = new Gson();
                    RecentActivityRecordResult data = gson.fromJson(dataJsonObj.toString(), RecentActivityRecordResult.class);
                    result.setOk(data);
                } else {
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
        Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode
                + ": " + httpResult.errorMessage);
        result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /*****************************************************************************************************
     *  /v1/activity/recent_status (POST): get Recent Status
     *****************************************************************************************************/
    static final String GET_RECENT_ACTIVITY_STATUS_ENDPOINT = "https://api.nurseryapp.example/v1/activity/recent_status";
    /**
     * Posts status parameters and parses "data" into a RecentActivityStatusResult; this call reads
     * or writes neither timestamp.
     */
    public static BackendResult<RecentActivityStatusResult> getRecentStatus(RecentActivityStatusParams param) {
        BackendResult<RecentActivityStatusResult> result = new BackendResult<>();

        JSONObject requestPayloadJson;
        try {
            Gson gson = new Gson();
            requestPayloadJson = new JSONObject(gson.toJson(param));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // The JSON_CONVERT_ERROR message is shared with the recent-record call, so the message
            // alone does not tell the two apart.
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity recent parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_RECENT_ACTIVITY_STATUS_ENDPOINT, requestPayloadJson.toString(), "POST");
        if(httpResult.isOK == true) {
            /*
                HTTP request is OK, now we try to parse the "data" section in the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);

                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {
                    JSONObject dataJsonObj = jsonObj.getJSONObject("data");

                    Gson gson = new Gson();
                    // setOk is reached only when both the "data" lookup and the Gson mapping
                    // succeed; otherwise the catch below logs and returns the result unset.
                    RecentActivityStatusResult data = gson.fromJson(dataJsonObj.toString(), RecentActivityStatusResult.class);
                    result.setOk(data);
                } else {
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
        // The log text differs from the other calls so this endpoint's network failures can be
        // found in logs; the result error is the same network code.
        Log.e(TAG, "recent Status httpRequest Failed! errorCode = " + httpResult.errorCode
                + ": " + httpResult.errorMessage);
        result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /*****************************************************************************************************
     *  /v1/activity/simple_list (POST): get an activity simple list
     *****************************************************************************************************/
    static final String GET_SIMPLE_ACTIVITY_LIST_ENDPOINT = "https://api.nurseryapp.example/v1/activity/simple_list";
    /**
     * Posts simple-list parameters and reuses ActivityRecordListResult for the reply; unlike
     * getActivityRecord it never updates a timestamp.
     */
    public static BackendResult<ActivityRecordListResult> getActivitySimpleList(SimpleActivityRecordListParams param) {
        BackendResult<ActivityRecordListResult> result = new BackendResult<>();

        JSONObject requestPayloadJson;
        try {
            Gson gson = new Gson();
            requestPayloadJson = new JSONObject(gson.toJson(param));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_SIMPLE_ACTIVITY_LIST_ENDPOINT, requestPayloadJson.toString(), "POST");
        if(httpResult.isOK == true) {
            /*
            HTTP request is OK, now we try to parse the "data" section in the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);
                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {

                    JSONObject dataJsonObj = jsonObj.getJSONObject("data");

                    Gson gson = new Gson();
                    // The same result type as the full list, so callers handle both lists alike.
                    ActivityRecordListResult data = gson.fromJson(dataJsonObj.toString(), ActivityRecordListResult.class);
                    result.setOk(data);

                } else {
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode
                    + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /*****************************************************************************************************
     *  /v1/activity (DELETE): Delete an activity
     *****************************************************************************************************/
    static final String DELETE_ACTIVITY_ENDPOINT = "https://api.nurseryapp.example/v1/activity";
    /**
     * Convenience overload that passes -1, which the check below treats as "no updated_at" and
     * leaves out of the URL.
     */
    public static BackendResult<Void> deleteActivityRecord(String recordID, String babyOid) {
        return deleteActivityRecord(recordID, babyOid, -1);
    }

    /**
     * Deletes by id using query parameters instead of a body; on a "true" reply it stores the
     * reply's timestamp as both timestamps and reports success with no data.
     */
    public static BackendResult<Void> deleteActivityRecord(String recordID, String babyOid, double updatedAt) {
        BackendResult<Void> result = new BackendResult<>();

        // recordID is appended as given with no URL encoding, so the id must already be in a form
        // valid in a query string.
        String url = DELETE_ACTIVITY_ENDPOINT + "?_id=" + recordID;

        // baby_oid is optional
        if( TextUtils.isEmpty(babyOid) == false ) {
            // Skipped for both null and empty strings, as TextUtils.isEmpty treats them alike.
            url += "&baby_oid=" + babyOid;
        }

        if (updatedAt > 0) {
            // String concatenation uses Java's double formatting, so 1.7e9 is appended as 1.7E9
            // and 12345.5 as 12345.5.
            url += "&updated_at=" + updatedAt;
        }

        // DELETE carries no body, so null is passed as payload.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(url, null, "DELETE");
        if(httpResult.isOK == true) {
            /*
            HTTP request is OK, now we try to parse the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);
                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {
                    // save timestamp
                    double timestamp = 0;

                    try {
                        timestamp = jsonObj.getDouble("timestamp");
                    } catch (JSONException e) {
                        Log.w(TAG, "timestamp does not exist");
                    }

                    // As in create, a missing timestamp still writes 0 to both stored timestamps.
                    putTimestampToStore(timestamp);

                    // BackendResult<Void> signals success by setOk(null), since there is no data
                    // to return.
                    result.setOk(null);

                } else {
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode
                    + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /*****************************************************************************************************
     *  /v1/activity/bulk (POST): send activity records in bulk
     *****************************************************************************************************/
    static final String BULK_ACTIVITIES_ENDPOINT = "https://api.nurseryapp.example/v1/activity/bulk";
    /**
     * Posts a batch of records in one request and parses "data" into a BulkActivityRecordsResult,
     * storing the reply's timestamp as both timestamps first.
     */
    public static BackendResult<BulkActivityRecordsResult> bulkActivityRecords(BulkActivityRecords activityRecords) {
        BackendResult<BulkActivityRecordsResult> result = new BackendResult<>();

        JSONObject requestPayloadJson;
        try {
            Gson gson = new Gson();
            requestPayloadJson = new JSONObject(gson.toJson(activityRecords));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // A batch that does not serialize to a JSON object ends here with JSON_CONVERT_ERROR
            // and no request is sent.
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert BulkActivityRecords to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(BULK_ACTIVITIES_ENDPOINT, requestPayloadJson.toString(), "POST");
        if(httpResult.isOK == true) {
            /*
            HTTP request is OK, now we try to parse the "data" section in the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);
                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {
                    // save timestamp
                    double timestamp = 0;

                    try {
                        timestamp = jsonObj.getDouble("timestamp");
                    } catch (JSONException e) {
                        Log.w(TAG, "timestamp does not exist");
                    }

                    // One timestamp covers the whole batch; it is written before "data" is parsed,
                    // as in the single-record calls.
                    putTimestampToStore(timestamp);

                    JSONObject dataJsonObj = jsonObj.getJSONObject("data");

                    Gson gson = new Gson();
                    BulkActivityRecordsResult data = gson.fromJson(dataJsonObj.toString(), BulkActivityRecordsResult.class);
                    result.setOk(data);
                } else {
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode
                    + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /*****************************************************************************************************
     *  /v1/activity/list/daily (POST): get daily activity records
     *****************************************************************************************************/
    static final String GET_DAILY_ACTIVITY_ENDPOINT = "https://api.nurseryapp.example/v1/activity/list/daily";
    /**
     * Builds the payload field by field instead of through a parameter class, then posts it and
     * parses "data" into a DailyActivityRecordListResult.
     */
    public static BackendResult<DailyActivityRecordListResult> getDailyActivityRecords(String baby_oid,
                                                                                              double date,
                                                                                              String direction,
                                                                                              String[] filters,
                                                                                              String tz) {
        BackendResult<DailyActivityRecordListResult> result = new BackendResult<>();

        JSONObject requestPayloadJson = new JSONObject();

        try {
            requestPayloadJson.put("baby_oid", baby_oid);

            // A date of exactly 0.0 leaves out both "date" and "direction", so direction is sent
            // only together with a date.
            if (date != 0.0) {
                requestPayloadJson.put("date", date);
                requestPayloadJson.put("direction", direction);
            }

            // org.json's put removes the key when the value is null, so null filters leave
            // "filters" out of the payload instead of sending null.
            requestPayloadJson.put("filters", filters != null ? new JSONArray(Arrays.asList(filters)) : null);
            // The same null rule applies to tz and to baby_oid above: a null argument means the
            // key is absent.
            requestPayloadJson.put("tz", tz);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity list parameters  to json"));
            return result;
        }

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_DAILY_ACTIVITY_ENDPOINT, requestPayloadJson.toString(), "POST");
        if(httpResult.isOK == true) {
            /*
                HTTP request is OK, now we try to parse the "data" section in the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);

                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {
                    JSONObject dataJsonObj = jsonObj.getJSONObject("data");

                    // getJSONArray throws when "list" is missing or not an array, so such a reply
                    // ends in the outer catch rather than in the empty branch.
                    JSONArray list = dataJsonObj.getJSONArray("list");
                    // An empty list skips Gson and returns a freshly built
                    // DailyActivityRecordListResult, so the result holds whatever that class's
                    // default constructor sets.
                    if(list == null || list.length() <= 0) {
                        DailyActivityRecordListResult emptyResult = new DailyActivityRecordListResult();
                        result.setOk(emptyResult);
                    } else {
                        Gson gson = new Gson();
                        // Only a non-empty list reaches Gson, which maps the whole "data" object,
                        // not just "list".
                        DailyActivityRecordListResult data = gson.fromJson(dataJsonObj.toString(), DailyActivityRecordListResult.class);
                        result.setOk(data);
                    }
                } else {
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode
                    + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

    /*****************************************************************************************************
     *  /ext/count/activity (GET): get total number of activities
     *****************************************************************************************************/
    static final String GET_COUNT_ACTIVITIES_ENDPOINT = "https://api.nurseryapp.example/ext/count/activity";
    /**
     * Fetches the activity count with a body-less GET; the count is read from the top-level
     * "count" field, not from "data".
     */
    public static BackendResult<Long> getActivityCount() {
        BackendResult<Long> result = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_COUNT_ACTIVITIES_ENDPOINT, null, "GET");
        if(httpResult.isOK == true) {
            /*
            HTTP request is OK, now we try to parse the response body
             */

            String body = httpResult.body;

            try {
                JSONObject jsonObj = new JSONObject(body);
                String resultString = jsonObj.getString("result");
                if(resultString == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultString)) {
                    try {
                        // getLong accepts a JSON number or a numeric string and throws when
                        // "count" is absent or not numeric.
                        long count = jsonObj.getLong("count");
                        result.setOk(count);
                    } catch (JSONException e) {
                        // A missing or non-numeric count is only logged, so the result carries
                        // neither a count nor an error set here.
                        Log.w(TAG, "count does not exist");
                    }
                } else {
                    String errorStr = jsonObj.getJSONObject("error").toString();
                    result.setBackendErrorWithJsonString(errorStr);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        } else { // HTTP layer Error
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode
                    + ": " + httpResult.errorMessage);
            // Network failures are reported the same way as in every other call, with the HTTP
            // error message and ERROR_CODE_CLIENT_NETWORK_ERROR.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return result;
    }

}
