/*
 * Wraps five REST calls for quick notes: create by POST, fetch one by GET, update by PUT, delete
 * by DELETE, and fetch all from the list endpoint. Each method builds its request body or path,
 * sends it through BackendApi.httpRequest, and reads the same response envelope: a "result" value,
 * a "data" payload on success and an "error" object otherwise. A transport failure becomes a
 * BackendError carrying the HTTP error message, while a server-side refusal hands the raw error
 * JSON to BackendResult. The methods keep no state between calls and can be called in any order.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteParams;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;

public class QuickNote {

    private static final String TAG = "QuickNote";

    static final String QUICKNOTE_ENDPOINT = "https://backend.example/v1/quicknote";
    static final String QUICKNOTE_LIST_ENDPOINT = "https://backend.example/v1/quicknote/list";


    /**
     * Sends {"content": content} as the POST body and returns the note the server sends back in
     * "data".
     */
    public static BackendResult<QuickNoteResult> createQuickNote(String content) {
        BackendResult<QuickNoteResult> backendResult = new BackendResult<>();
        JSONObject params = new JSONObject();
        try {
            params.put("content", content);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                    "Cannot convert vaccine record to json"));
            // Returning here means no request is sent when the body cannot be built.
            return backendResult;
        }
        Log.d(TAG, "createQuickNote(): " + params.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_ENDPOINT, params.toString(), "POST");

        if (httpResult.isOK) {
            String rcvData = httpResult.body;

            try {
                JSONObject jsonObject = new JSONObject(rcvData);
                // getString throws when "result" is absent, which sends the flow to the catch
                // block. The value is then compared as text, so only a value whose string form is
                // exactly "true" counts as success, and anything else, such as "false", takes the
                // error branch.
                String result = jsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject resultData = jsonObject.getJSONObject("data");
                    // The data object is serialized again and handed to Gson, which maps its keys
                    // onto QuickNoteResult fields by name.
                    QuickNoteResult quickNoteResult = new Gson().fromJson(resultData.toString(), QuickNoteResult.class);
                    Log.d(TAG, "OK: " + quickNoteResult.toString());
                    backendResult.setOk(quickNoteResult);
                } else {
                    // error, get error object
                    JSONObject errorObject = jsonObject.getJSONObject("error");
                    // The error object is passed as raw JSON text for BackendResult to turn into
                    // its own error form.
                    backendResult.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            // The error code here is fixed and the message comes from the HTTP layer;
            // httpResult.errorCode is only logged, not stored in the result.
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    public static BackendResult<QuickNoteResult> getQuickNote(String quicknoteId) {
        BackendResult<QuickNoteResult> backendResult = new BackendResult<>();

        // The id becomes a path segment after a slash: "42" gives .../v1/quicknote/42.
        // String.valueOf on a null reference yields the text "null", which is then sent as the id.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_ENDPOINT + "/" + String.valueOf(quicknoteId), null, "GET");

        if (httpResult.isOK) {
            String rcvData = httpResult.body;

            try {
                JSONObject jsonObject = new JSONObject(rcvData);
                String result = jsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject resultData = jsonObject.getJSONObject("data");
                    QuickNoteResult quickNoteResult = new Gson().fromJson(resultData.toString(), QuickNoteResult.class);
                    Log.d(TAG, "OK: " + quickNoteResult.toString());
                    backendResult.setOk(quickNoteResult);
                } else {
                    // error, get error object
                    JSONObject errorObject = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }


    /**
     * Unlike createQuickNote, the whole params object is sent as the PUT body to the base
     * endpoint, with no id in the path.
     */
    public static BackendResult<QuickNoteResult> updateQuickNote(QuickNoteParams params) {
        BackendResult<QuickNoteResult> backendResult = new BackendResult<>();
        JSONObject paramsJson;
        try {
            Gson gson = new Gson();
            // The Gson output is parsed again into a JSONObject. Null params make Gson emit
            // "null", which is not an object, so the JSONException path returns early without
            // sending a request.
            paramsJson = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR",
                    "Cannot convert vaccine record to json"));
            return backendResult;
        }
        Log.d(TAG, "updateQuickNote(): " + paramsJson.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_ENDPOINT, paramsJson.toString(), "PUT");

        if (httpResult.isOK) {
            String rcvData = httpResult.body;

            try {
                JSONObject jsonObject = new JSONObject(rcvData);
                String result = jsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    JSONObject resultData = jsonObject.getJSONObject("data");
                    QuickNoteResult quickNoteResult = new Gson().fromJson(resultData.toString(), QuickNoteResult.class);
                    Log.d(TAG, "OK: " + quickNoteResult.toString());
                    backendResult.setOk(quickNoteResult);
                } else {
                    // error, get error object
                    JSONObject errorObject = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Deletion reads only "result" and never "data"; success is recorded with a null value because
     * the payload type is Void.
     */
    public static BackendResult<Void> deleteQuickNote(String quicknoteId) {
        BackendResult<Void> backendResult = new BackendResult<>();

        // Built the same way as the path in getQuickNote, so the same id rules apply here.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_ENDPOINT + "/" + String.valueOf(quicknoteId), null, "DELETE");

        if (httpResult.isOK) {
            String rcvData = httpResult.body;

            try {
                JSONObject jsonObject = new JSONObject(rcvData);
                String result = jsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    backendResult.setOk(null);
                } else {
                    // error, get error object
                    JSONObject errorObject = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    /**
     * Takes no arguments and expects "data" to be a JSON array rather than an object.
     */
    public static BackendResult<QuickNoteResult[]> getQuickNoteList() {
        BackendResult<QuickNoteResult[]> backendResult = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(QUICKNOTE_LIST_ENDPOINT, null, "GET");

        if (httpResult.isOK) {
            String rcvData = httpResult.body;

            try {
                JSONObject jsonObject = new JSONObject(rcvData);
                String result = jsonObject.getString("result");
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(result)) {
                    // getJSONArray throws when "data" is an object or missing, which sends the
                    // flow to the catch block; an empty array maps to a zero-length
                    // QuickNoteResult array.
                    JSONArray resultData = jsonObject.getJSONArray("data");
                    QuickNoteResult[] quickNoteResult = new Gson().fromJson(resultData.toString(), QuickNoteResult[].class);
                    Log.d(TAG, "OK: " + quickNoteResult.toString());
                    backendResult.setOk(quickNoteResult);
                } else {
                    // error, get error object
                    JSONObject errorObject = jsonObject.getJSONObject("error");
                    backendResult.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }



}
