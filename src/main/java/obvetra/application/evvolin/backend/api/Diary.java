/*
 * Wraps the backend's diary and growth calls as static methods that each build a JSON body or
 * query string, send it with BackendApi.httpRequest and turn the reply into a BackendResult. Every
 * reply is read the same way: a "result" value of "true" leads to the "data" field being mapped by
 * Gson, any other value copies the "error" object into the result, and a failed request becomes a
 * client network error. Two timestamps are kept in static fields and mirrored to SharedPreferences
 * as raw long bits. The diary-changing calls (create, update, delete and both scope changes)
 * record the reply's "timestamp" through putTimestampToStore, which also overwrites the server
 * timestamp, while an unfiltered getDiaryRecord only ever raises the server timestamp.
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordListResult;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordListResult;
import obvetra.application.evvolin.backend.model.PublicGrowthData;
import obvetra.application.evvolin.backend.model.RecentDiaryRecordResult;

/**
 * All members are static, so the two cached timestamps are shared by every caller in the process,
 * and each method waits for httpRequest to return before it reads the reply.
 */
public class Diary {

    private static final String TAG = "Diary";

    /**
     * Create, delete, update and the plain get all use this same URL; the HTTP method passed to
     * httpRequest (POST, DELETE, PUT, GET) is what tells the actions apart.
     */
    static final String CREATE_DIARY_ENDPOINT = "https://backend.example/v1/diary";
    static final String DELETE_DIARY_ENDPOINT = "https://backend.example/v1/diary";
    static final String UPDATE_DIARY_ENDPOINT = "https://backend.example/v1/diary";

    static final String CHANGE_SHARED_SCOPE_OF_DIARY_ENDPOINT = "https://backend.example/v1/diary/shared";
    static final String GET_RECENT_DIARY_ENDPOINT = "https://backend.example/v1/diary/recent";
    static final String GET_DIARY_ENDPOINT = "https://backend.example/v1/diary";
    static final String GET_PUBLIC_DIARY_ENDPOINT = "https://backend.example/v1/diary/public";
    static final String GET_PUBLIC_GROWTH_ENDPOINT = "https://backend.example/v1/diary/growth/public";
    static final String GET_GROWTH_DATA_ENDPOINT = "https://backend.example/v1/diary/growth/data";
    static final String CREATE_GROWTH_DATA_ENDPOINT = "https://backend.example/v1/growth/create";

    /**
     * Last timestamp returned by the server after one of this client's own diary changes; 0 means
     * either not yet loaded from preferences or reset because a reply had no timestamp.
     */
    private static double sLocalTimestampByServer;
    /**
     * Newest server-side timestamp known here; own changes overwrite it, and an unfiltered listing
     * can only raise it.
     */
    private static double sTimestampUpdatedInServer;
    private static final String PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER = "pref_key_local_diary_timestamp_by_server";
    private static final String PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER = "pref_key_diary_timestamp_updated_in_server";


    /**
     * Returns the cached value when it is above 0; otherwise it reads the preference once and
     * caches it, so later calls skip SharedPreferences.
     */
    public static double getTimestampFromStore() {
        if (sLocalTimestampByServer > 0) return sLocalTimestampByServer;
        SharedPreferences sharedPreferences = BackendApi.getSharedPreferences();
        if (sharedPreferences.contains(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER)) {
            // SharedPreferences has no double type, so the value is kept as the double's raw bit
            // pattern in a long and converted back here, which round-trips any double exactly, for
            // example 1.7e9 comes back as 1.7e9.
            sLocalTimestampByServer = Double.longBitsToDouble(sharedPreferences.getLong(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER, 0)); //key not found: return 0
        } else {
            // With no stored key the method reports 0 without touching the cache, so the next call
            // checks preferences again.
            return 0.0;
        }
        return sLocalTimestampByServer;
    }

    /**
     * Updates the in-memory cache first so that readers in the same process see the new value at
     * once, even before the asynchronous apply() has written it to disk.
     */
    private static void putTimestampToStore(double timestamp) {
        sLocalTimestampByServer = timestamp;
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_LOCAL_DIARY_TIMESTAMP_BY_SERVER, Double.doubleToRawLongBits(timestamp)).apply();
        // A timestamp from one of this client's own changes also becomes the server timestamp,
        // overwriting it even when it is lower, unlike getDiaryRecord, which only raises it.
        putServerTimestampToStore(sLocalTimestampByServer);
    }

    /**
     * Same lazy load as getTimestampFromStore but for the server timestamp key; a cached value of
     * 0 or less counts as not loaded and falls through to preferences.
     */
    public static double getServerTimestampFromStore() {
        if (sTimestampUpdatedInServer > 0) return sTimestampUpdatedInServer;
        SharedPreferences sharedPreferences = BackendApi.getSharedPreferences();
        if (sharedPreferences.contains(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER)) {
            sTimestampUpdatedInServer = Double.longBitsToDouble(sharedPreferences.getLong(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER, 0)); //key not found: return 0
        } else {
            return 0.0;
        }
        return sTimestampUpdatedInServer;
    }

    /**
     * Stores the value unconditionally; callers that want to keep only a newer value compare
     * against getServerTimestampFromStore first.
     */
    public static void putServerTimestampToStore(double timestamp) {
        sTimestampUpdatedInServer = timestamp;
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_DIARY_TIMESTAMP_UPDATED_IN_SERVER, Double.doubleToRawLongBits(timestamp)).apply();
    }

    /*
     * create diary record
     */
    public static BackendResult<String> createDiaryRecord(DiaryRecord diary) {
        BackendResult<String> result = new BackendResult<>();

        JSONObject param;
        try {
            Gson gson = new Gson();
            // Gson writes the record to a JSON string, which is parsed back into a JSONObject; a
            // null diary gives the text "null", which is not an object, so JSONObject throws and
            // the method returns early with JSON_CONVERT_ERROR.
            param = new JSONObject(gson.toJson(diary));
        } catch ( JSONException ex ) {
            Log.e(TAG, Log.getStackTraceString(ex));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary record to json"));
            return result;
        }
        Log.d(TAG, "createDiaryRecord(): " + param.toString());

        String url = CREATE_DIARY_ENDPOINT;
        // The body is sent as a POST; when the request fails at the transport level, the else
        // branch at the end reports the errorMessage under ERROR_CODE_CLIENT_NETWORK_ERROR.
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, param.toString(), "POST");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                // getString throws when "result" is absent, which lands in the outer catch; a JSON
                // boolean true is read here as the string "true", so it passes the comparison
                // below.
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        try {
                            // A reply without "timestamp" makes getDouble throw, and the catch
                            // then stores 0.0, which also resets the server timestamp through
                            // putTimestampToStore.
                            double timestamp = object.getDouble("timestamp");
                            putTimestampToStore(timestamp);
                        } catch (JSONException ex) {
                            Log.w(TAG, "timestamp does not exist");
                            putTimestampToStore(0.0);
                        }
                        JSONObject data = object.getJSONObject("data");
                        // The new record's id is read from data._id and is the value handed back
                        // on success; a missing data or _id throws and reaches the outer catch.
                        result.setOk(data.getString("_id"));
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                // Any parse failure is only logged, so the caller gets back the result as created
                // here, with neither setOk nor an error setter called by this method.
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /*
     * Update diary record
     */
    public static BackendResult<Void> updateDiaryRecord(DiaryRecord diary) {
        // Follows the same path as createDiaryRecord, except that the body goes out as a PUT and
        // success carries no value.
        BackendResult<Void> result = new BackendResult<>();

        JSONObject param;
        try {
            Gson gson = new Gson();
            param = new JSONObject(gson.toJson(diary));
        } catch ( JSONException ex ) {
            Log.e(TAG, Log.getStackTraceString(ex));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary to json"));
            return result;
        }
        Log.d(TAG, "updateDiaryRecord(): " + param.toString());

        String url = UPDATE_DIARY_ENDPOINT;
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, param.toString(), "PUT");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        try {
                            double timestamp = object.getDouble("timestamp");
                            putTimestampToStore(timestamp);
                        } catch (JSONException ex) {
                            Log.w(TAG, "timestamp does not exist");
                            putTimestampToStore(0.0);
                        }
                        // Success is marked with a null payload because the result type is Void;
                        // the timestamp has already been stored at this point.
                        result.setOk(null);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /*
     * Get diary record
     */
    public static BackendResult<DiaryRecordListResult> getDiaryRecord(String baby_oid, int size, String nextKey) {
        // Passes null for both dates, so this form is the unfiltered listing that may raise the
        // stored server timestamp when nextKey is also empty.
        return getDiaryRecord(baby_oid, null, null, size, nextKey);
    }
    /**
     * The timestamp argument is sent as end_date, which makes this a ranged query that never
     * touches the stored server timestamp.
     */
    public static BackendResult<DiaryRecordListResult> getDiaryRecord(String baby_oid, String timestamp, int size, String nextKey) {
        return getDiaryRecord(baby_oid, null, timestamp, size, nextKey);
    }
    public static BackendResult<DiaryRecordListResult> getDiaryRecord(String baby_oid, String start_date, String end_date, int size, String nextKey) {
        BackendResult<DiaryRecordListResult> result = new BackendResult<>();

        // Values are concatenated without URL encoding; for example baby_oid "b1", size 20 and no
        // key or dates give "?baby_oid=b1&size=20".
        String param = "?baby_oid=" + baby_oid;
        // Only "+" is escaped, as %2B, so an offset such as "+09:00" in a date is not read by the
        // server as a space.
        if ( !TextUtils.isEmpty(start_date) ) param += "&start_date=" + start_date.replace("+", "%2B");
        if ( !TextUtils.isEmpty(end_date)   ) param += "&end_date=" + end_date.replace("+", "%2B");
        // A size of 0 or less leaves the parameter out, so the server's own page size applies.
        if ( size > 0 ) param += "&size=" + size;
        // next_key comes from an earlier page; a non-empty value also marks the call as paged,
        // which keeps the timestamp block below from running.
        if ( !TextUtils.isEmpty(nextKey) ) param += "&next_key=" + nextKey;

        String url = GET_DIARY_ENDPOINT + param;
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, null, "GET");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        // store the server timestamp only for a full query without date range or paging
                        if ( TextUtils.isEmpty(nextKey) && TextUtils.isEmpty(start_date) && TextUtils.isEmpty(end_date) ) {
                            try {
                                double oldTimestamp = Diary.getServerTimestampFromStore();
                                double timestamp = object.getDouble("timestamp");
                                // The stored server timestamp only moves forward here; for
                                // example, with 100.0 stored, a reply of 90.0 leaves it at 100.0
                                // and 120.0 replaces it.
                                if ( timestamp > oldTimestamp) Diary.putServerTimestampToStore(timestamp);
                            } catch (JSONException ex) {
                                Log.w(TAG, "timestamp does not exist");
                                // A missing timestamp in an unfiltered listing resets the server
                                // timestamp to 0 instead of keeping the old value.
                                Diary.putServerTimestampToStore(0.0);
                            }
                        }
                        JSONObject data = object.getJSONObject("data");
                        // The data object is re-serialised to text and mapped by Gson onto
                        // DiaryRecordListResult; a Gson failure reaches the outer catch and leaves
                        // the result unset.
                        DiaryRecordListResult rec = new Gson().fromJson(data.toString(), DiaryRecordListResult.class);
                        Log.d(TAG, "OK: " + rec.toString());
                        result.setOk(rec);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /*
     * Delete diary record
     */
    public static BackendResult<Void> deleteDiaryRecord(String _id, String baby_oid) {
        BackendResult<Void> result = new BackendResult<>();

        // DELETE /?query1=value1&query2=value2
        String param = "?_id=" + _id;
        // _id is always sent, as "?_id=null" when it is null, while baby_oid is added only when it
        // is non-empty.
        if ( !TextUtils.isEmpty(baby_oid) ) param += "&baby_oid=" + baby_oid;
        String url = DELETE_DIARY_ENDPOINT + param;
        // The delete carries no body; everything the server needs travels in the query string.
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, null, "DELETE");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        try {
                            double timestamp = object.getDouble("timestamp");
                            // A successful delete updates the local timestamp the same way create
                            // and update do, or stores 0.0 when the reply has none.
                            putTimestampToStore(timestamp);
                        } catch (JSONException ex) {
                            Log.w(TAG, "timestamp does not exist");
                            putTimestampToStore(0.0);
                        }
                        result.setOk(null);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /*
     * Change shared scope and type of diary record
     */
    public static BackendResult<Void> changeSharedScope(String id, String baby_oid, String shared_scope, String share_type) {
        BackendResult<Void> result = new BackendResult<>();
        // Only the id, baby, scope and optional share type are filled in on a fresh record, so the
        // PUT carries just the fields being changed.
        DiaryRecord modifiedDiary = new DiaryRecord();
        modifiedDiary.set_id(id);
        modifiedDiary.setBaby_oid(baby_oid);
        modifiedDiary.setShared_scope(shared_scope);
        // When share_type is null it is never set, so the share type is not sent.
        if ( share_type != null ) modifiedDiary.setShare_type(share_type);

        JSONObject param;
        try {
            Gson gson = new Gson();
            // By default Gson leaves null fields out of its output, so fields that were never set
            // do not appear in the JSON body.
            param = new JSONObject(gson.toJson(modifiedDiary));
        } catch ( JSONException ex ) {
            Log.e(TAG, Log.getStackTraceString(ex));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary record to json"));
            return result;
        }
        Log.d(TAG, "changeSharedScope(): " + param.toString());

        String url = CHANGE_SHARED_SCOPE_OF_DIARY_ENDPOINT;
        // Unlike the admin variant updateSharedScopeOfDiaryRecord, this sends a PUT to the shared
        // endpoint with the full partial record as the body.
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, param.toString(), "PUT");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        try {
                            double timestamp = object.getDouble("timestamp");
                            // A scope change counts as this client's own change, so it also
                            // overwrites both stored timestamps.
                            putTimestampToStore(timestamp);
                        } catch (JSONException ex) {
                            Log.w(TAG, "timestamp does not exist");
                            putTimestampToStore(0.0);
                        }
                        result.setOk(null);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /*
     * Get recent diary record
     */
    public static BackendResult<RecentDiaryRecordResult> getRecentDiaryStatus(String baby_oid, double timestamp) {
        BackendResult<RecentDiaryRecordResult> result = new BackendResult<>();

        JSONObject param;
        try {
            param = new JSONObject();
            // The timestamp goes out as a JSON number next to baby_oid; the reply's data is mapped
            // onto RecentDiaryRecordResult.
            param.put("baby_oid", baby_oid);
            param.put("timestamp", timestamp);
        } catch ( JSONException ex ) {
            Log.e(TAG, Log.getStackTraceString(ex));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary recent parameters  to json"));
            return result;
        }
        Log.d(TAG, "getRecentDiaryStatus(): " + param.toString());

        String url = GET_RECENT_DIARY_ENDPOINT;
        // The query is sent as a POST because its parameters travel in a JSON body rather than in
        // the URL.
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, param.toString(), "POST");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        try {
                            // Only a missing or non-object data field is caught here and reported
                            // as JSON_CONVERT_ERROR; a Gson mapping error is not a JSONException
                            // and falls through to the outer catch.
                            JSONObject data = object.getJSONObject("data");
                            RecentDiaryRecordResult rec = new Gson().fromJson(data.toString(), RecentDiaryRecordResult.class);
                            Log.d(TAG, "OK: " + rec.toString());
                            result.setOk(rec);
                        } catch (JSONException ex) {
                            Log.w(TAG, "timestamp does not exist");
                            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary recent received  to json"));
                        }
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /*
     * Get public diary record
     */
    public static BackendResult<PublicDiaryRecordListResult> getPublicDiaryRecord(int target, int size, int start, String next_key) {
        BackendResult<PublicDiaryRecordListResult> result = new BackendResult<>();

        // GET /?query1=value1&query2=value2
        String param = "";
        // A negative target leaves it out; for example target 2, size 10, start 0 gives
        // "?target=2&size=10".
        if ( target >= 0 ) param = "?target=" + target;
        // The separator is added before any size is known, so target -1, size 0 and start 5 give
        // "?&start=5", and all defaults give just "?".
        if (param.length()>0) param += "&"; else param += "?";
        if ( size > 0 ) param += "size=" + size;
        if ( start > 0 ) param += "&start=" + start;
        // next_key is appended unencoded after the other parameters, each of which is included
        // only when it is positive or non-empty.
        if ( !TextUtils.isEmpty(next_key) ) param += "&next_key=" + next_key;

        String url = GET_PUBLIC_DIARY_ENDPOINT + param;
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, null, "GET");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        JSONObject data = object.getJSONObject("data");
                        PublicDiaryRecordListResult rec = new Gson().fromJson(data.toString(), PublicDiaryRecordListResult.class);
                        Log.d(TAG, "OK: " + rec.toString());
                        result.setOk(rec);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /*
     * Get public growth data
     */
    public static BackendResult<PublicGrowthData[]> getPublicGrowthData(String baby_oid, String baby_gid) {
        BackendResult<PublicGrowthData[]> result = new BackendResult<>();

        // GET /?query1=value1&query2=value2
        String param = "";
        // baby_oid takes precedence over baby_gid when both are given; only one of them is ever
        // sent.
        if ( baby_oid != null ) {
            param = "?baby_oid=" + baby_oid;
        } else if (baby_gid != null) {
            param = "?baby_gid=" + baby_gid;
        } else {
            Log.e(TAG, "getPublicGrowthData(): invalid parameters");
            // With neither id given, the method returns null instead of a BackendResult, so
            // callers must check for null before reading the result.
            return null;
        }

        String url = GET_PUBLIC_GROWTH_ENDPOINT + param;
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, null, "GET");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        JSONArray data = object.getJSONArray("data");
                        // Here data is a JSON array, so it is read with getJSONArray and mapped
                        // straight onto a PublicGrowthData array.
                        PublicGrowthData[] rec = new Gson().fromJson(data.toString(), PublicGrowthData[].class);
                        Log.d(TAG, "OK: " + rec.toString());
                        result.setOk(rec);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /*
     * Get growth chart data
     */
    public static BackendResult<GrowthChartDataResult[]> getGrowthChartData(String baby_oid, String data_type) {
        BackendResult<GrowthChartDataResult[]> result = new BackendResult<>();

        // GET /?query1=value1&query2=value2
        String param = "?baby_oid=" + baby_oid;
        // The query string is built before this check, but the method returns null for a null
        // baby_oid before any request is made.
        if (baby_oid == null) {
            Log.e(TAG, "baby_oid is null");
            return null;
        }

        // data_type is sent as the "type" parameter; a null type also makes the method return null
        // rather than a result.
        if ( data_type != null ) param += "&type=" + data_type;
        else {
            Log.e(TAG, "getGrowthChartData(): invalid parameters");
            return null;
        }

        String url = GET_GROWTH_DATA_ENDPOINT + param;
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, null, "GET");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        JSONArray data = object.getJSONArray("data");
                        // Each array element becomes one GrowthChartDataResult; an empty array
                        // gives an empty Java array.
                        GrowthChartDataResult[] rec = new Gson().fromJson(data.toString(), GrowthChartDataResult[].class);
                        Log.d(TAG, "OK: " + rec.toString());
                        result.setOk(rec);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /*
     * create growth data
     */
    public static BackendResult<String> createGrowth(CreateGrowthParams growth) {
        // Growth creation follows the same POST and reply path as createDiaryRecord but never
        // touches either stored timestamp.
        BackendResult<String> result = new BackendResult<>();

        JSONObject param;
        try {
            Gson gson = new Gson();
            param = new JSONObject(gson.toJson(growth));
        } catch ( JSONException ex ) {
            Log.e(TAG, Log.getStackTraceString(ex));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert growth to json"));
            return result;
        }
        Log.d(TAG, "createGrowth(): " + param.toString());

        String url = CREATE_GROWTH_DATA_ENDPOINT;
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, param.toString(), "POST");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        // Success is reported with a null payload even though the result type is
                        // String, so callers get no id back from this call.
                        result.setOk(null);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /**
     * Get a diary record specify id.
     *
     * @param _id The diary id
     * @return result
     */
    public static BackendResult<DiaryRecordResult> getDiaryRecordById(String _id) {
        BackendResult<DiaryRecordResult> result = new BackendResult<>();

        String param = "?diary_id=" + _id;
        // This lookup uses an admin path written inline instead of one of the endpoint constants,
        // with the id sent as diary_id.
        String url = "https://backend.example/v1/diary/admin/find" + param;

        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, null, "GET");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if ( retCode == null ) {
                    Log.e(TAG, "result is null");
                } else {
                    if ( "true".equals(retCode) ) {
                        JSONObject data = object.getJSONObject("data");
                        // The data object is mapped onto DiaryRecordResult, a single-record type,
                        // unlike the list type returned by getDiaryRecord.
                        DiaryRecordResult rec = new Gson().fromJson(data.toString(), DiaryRecordResult.class);
                        Log.d(TAG, "OK: " + rec.toString());
                        result.setOk(rec);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch ( Exception ex ) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }

    /**
     * Update the shared scope of a diary record specify id.
     *
     * @param _id The diary id
     * @param shared_scope The shared scope
     * @return result
     */
    public static BackendResult<Void> updateSharedScopeOfDiaryRecord(String _id, String shared_scope) {
        BackendResult<Void> result = new BackendResult<>();

        // The body holds only diary_id and shared_scope; no baby_oid is sent, unlike in
        // changeSharedScope.
        JSONObject param = new JSONObject();
        try {
            param.put("diary_id", _id);
            param.put("shared_scope", shared_scope);
        } catch (JSONException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert diary to json"));
            return result;
        }

        String url = "https://backend.example/v1/diary/admin/change_scope";

        // Sent as a POST to the admin change_scope path, while changeSharedScope uses a PUT to the
        // shared endpoint.
        BackendApi.HttpResult resultHttp = BackendApi.httpRequest(url, param.toString(), "POST");
        if ( resultHttp.isOK ) {
            String response = resultHttp.body;
            try {
                JSONObject object = new JSONObject(response);
                String retCode = object.getString("result");
                if (retCode == null) {
                    Log.e(TAG, "result is null");
                } else {
                    if ("true".equals(retCode)) {
                        try {
                            double timestamp = object.getDouble("timestamp");
                            // On success the stored timestamps are updated just like after any
                            // other diary change, or reset to 0.0 when the reply has no timestamp.
                            putTimestampToStore(timestamp);
                        } catch (JSONException ex) {
                            Log.w(TAG, "timestamp does not exist");
                            putTimestampToStore(0.0);
                        }
                        result.setOk(null);
                    } else {
                        result.setBackendErrorWithJsonString(object.getJSONObject("error").toString());
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + resultHttp.errorCode + ": " + resultHttp.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", resultHttp.errorMessage));
        }
        return result;
    }
}
