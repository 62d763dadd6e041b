/*
 * Wraps the backend's baby and caregiver-relation endpoints as blocking static calls, each
 * returning a BackendResult. Every method builds an optional JSON body, sends it through
 * BackendApi.httpRequest, and then reads one envelope: a "result" field, then "data" on success or
 * "error" on failure. A failed transport becomes a client network error, and a body that cannot be
 * parsed is only logged. The methods share no mutable state. They perform network I/O on the
 * calling thread, so callers such as BabyApiManager run them from a background task.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.BabyShareCodeCheckResult;
import obvetra.application.evvolin.backend.model.BabyShareCodeResult;

/**
 * Stateless holder of request helpers and shared constants. Every member is static, and no
 * instance is ever used.
 */
public class Baby {
    private static final String TAG = "Baby";

    /**
     * Relation codes. createShareCode sends one of these as the "relation" field of its request
     * body.
     */
    public static final String RELATION_TYPE_FAMILY = "family"; //가족
    public static final String RELATION_TYPE_SITTER = "sitter"; //보모
    public static final String RELATION_TYPE_MOTHER = "mom";    //엄마
    public static final String RELATION_TYPE_FATHER = "dad";    //아빠

    public static final String PREF_KEY_SELECTED_INVITE_CAREGIVER = "pref_key_selected_caregiver";

    /**
     * One-letter sex codes for baby profiles: boy, girl and unknown.
     */
    public static final String SEX_TYPE_BOY = "M";
    public static final String SEX_TYPE_GIRL = "F";
    public static final String SEX_TYPE_UNKNOWN = "U";

    public static final float MAX_BABY_BIRTH_WEIGHT_KG = 10.f;

    /**
     * The create, update, get and delete profile calls all share one base path. Only create posts
     * to it bare; the others append "/" and the baby id, and the HTTP method selects the
     * operation.
     */
    static final String CREATE_BABY_PROFILE_ENDPOINT = "https://backend.example/v1/baby";
    static final String UPDATE_BABY_PROFILE_ENDPOINT = "https://backend.example/v1/baby"; //+ baby_id
    static final String GET_BABY_PROFILE_ENDPOINT = "https://backend.example/v1/baby"; //+ baby_id
    static final String DELETE_BABY_PROFILE_ENDPOINT = "https://backend.example/v1/baby"; //+ baby_id

    /**
     * 아기 프로필 등록
     * @param babyProfile 아기 프로필
     * @return new saved data 아이디를 반환한다. 
     */

    public static BackendResult<String> createBabyInfo(BabyProfile babyProfile) {
        // Starts empty. Each branch below either sets data, sets an error, or, when the response
        // cannot be parsed, leaves it as it is.
        BackendResult<String> result = new BackendResult<>();
        JSONObject json = null;
        try {
            Gson gson = new Gson();
            // Gson writes the whole profile to a JSON string, which is then parsed into a
            // JSONObject. A JSONException from that parse is the only failure caught here, and it
            // returns before any network call.
            json = new JSONObject(gson.toJson(babyProfile));
        }
        catch(JSONException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            BackendError error = new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json");
            result.setBackendError(error);
            return result;
        }

        new StringBuilder("createBabyInfo(): ").append(json.toString());
        // POSTs the serialized profile to the bare base path. No id is appended because the server
        // assigns one.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_BABY_PROFILE_ENDPOINT, json.toString(), "POST");
        if(httpResult.isOK) {
            String body = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(body);
                // The success check compares against the string "true". Android's
                // JSONObject.getString also turns a boolean true into "true", so both forms match.
                // getString throws when the key is absent, which the catch below handles.
                String resultString = resultJson.getString("result");
                if (resultString == null) Log.e(TAG, "result is null");
                else if("true".equals(resultString)) {
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    // Only the new record's "_id" is kept from the data object. The caller must
                    // fetch the profile again to get any other fields.
                    result.setOk(dataJson.getString("_id"));
                }
                else {
                    JSONObject errorObject = resultJson.getJSONObject("error");
                    // Passes the server's error object, as JSON text, to BackendResult, which
                    // turns it into a BackendError.
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                // Any parse failure lands here, for example a non-JSON body or a missing "data" or
                // "error" key. It is logged, and the result is returned without setOk or an error
                // having been called on it.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // A transport-level failure becomes the fixed code ERROR_CODE_CLIENT_NETWORK_ERROR
            // with the HTTP layer's message. Callers can therefore tell it apart from errors the
            // server reported.
            BackendError error = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            result.setBackendError(error);
        }
        return result;
    }

    /**
     * Sends the full profile as a PUT to the base path plus "/" and the profile's own id, and
     * returns the stored profile as the server echoes it back.
     */
    public static BackendResult<BabyProfileResult> updateBabyProfile(BabyProfile babyProfile) {
        BackendResult<BabyProfileResult> result = new BackendResult<>();
        JSONObject json = null;
        try {
            Gson gson = new Gson();
            json = new JSONObject(gson.toJson(babyProfile));
        }
        catch(JSONException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            BackendError error = new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json");
            result.setBackendError(error);
            return result;
        }

        new StringBuilder("updateBabyProfile(): ").append(json.toString());
        // The id in the URL comes from babyProfile.get_id(), so the profile must already have been
        // created.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(UPDATE_BABY_PROFILE_ENDPOINT + "/" + babyProfile.get_id(), json.toString(), "PUT");
        if(httpResult.isOK) {
            String body = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(body);
                String resultString = resultJson.getString("result");
                if (resultString == null) Log.e(TAG, "result is null");
                else if("true".equals(resultString)) {
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    Gson gson = new Gson();
                    // The data object goes back to text and is mapped onto BabyProfileResult by
                    // Gson field names. Keys with no matching field are dropped.
                    BabyProfileResult babyProfileResult = gson.fromJson(dataJson.toString(), BabyProfileResult.class);
                    new StringBuilder("OK: ").append(babyProfileResult.toString());
                    result.setOk(babyProfileResult);
                }
                else {
                    JSONObject errorObject = resultJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError error = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            result.setBackendError(error);
        }
        return result;
    }

    /**
     * Reads one profile by id with a GET and no body, and decodes the data object the same way
     * updateBabyProfile does.
     */
    public static BackendResult<BabyProfileResult> getBabyProfile(String babyId) {
        BackendResult<BabyProfileResult> result = new BackendResult<>();

        // A null body tells BackendApi.httpRequest that there is no payload to send.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_BABY_PROFILE_ENDPOINT + "/" + babyId, null, "GET");
        if(httpResult.isOK) {
            String body = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(body);
                String resultString = resultJson.getString("result");
                if (resultString == null) Log.e(TAG, "result is null");
                else if("true".equals(resultString)) {
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    Gson gson = new Gson();
                    BabyProfileResult babyProfileResult = gson.fromJson(dataJson.toString(), BabyProfileResult.class);
                    new StringBuilder("OK: ").append(babyProfileResult.toString());
                    result.setOk(babyProfileResult);
                }
                else {
                    JSONObject errorObject = resultJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError error = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            result.setBackendError(error);
        }
        return result;
    }

    /**
     * Removes a profile by id with a DELETE. Success carries no data.
     */
    public static BackendResult<Void> deleteBabyProfile(String babyId) {
        BackendResult<Void> result = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(DELETE_BABY_PROFILE_ENDPOINT + "/" + babyId, null, "DELETE");
        if(httpResult.isOK) {
            String body = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(body);
                String resultString = resultJson.getString("result");
                if (resultString == null) Log.e(TAG, "result is null");
                else if("true".equals(resultString)) {
                    // setOk(null) marks success for the Void result. The caller should check
                    // isOk(), not the data.
                    result.setOk(null);
                }
                else {
                    JSONObject errorObject = resultJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError error = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            result.setBackendError(error);
        }
        return result;
    }



    /**
     * @param babyId baby 아이디
     * @param relationType Baby.RELATION_TYPE_MOTHER, Baby.RELATION_TYPE_FATHER, Baby.RELATION_TYPE_FAMILY, Baby.RELATION_TYPE_SITTER 중 하나
     */

    static final String CREATE_SHARE_CODE_ENDPOINT = "https://backend.example/v1/relation";
    /**
     * Asks the server for an invitation code tied to babyId. The relation code goes in the body,
     * and the baby id goes in the path under the relation base.
     */
    public static BackendResult<BabyShareCodeResult> createShareCode(String babyId, String relationType) {
        BackendResult<BabyShareCodeResult> result = new BackendResult<>();
        JSONObject json = new JSONObject();
        try {
            // Only put() can fail here. It fails for a null key, which never happens because the
            // key is the constant "relation", so this branch can only return early.
            json.put("relation", relationType);
        }
        catch(JSONException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            BackendError error = new BackendError("JSON_ERROR", "Cannot put relation value");
            result.setBackendError(error);
            return result;
        }

        new StringBuilder("createShareCode(): ").append(json.toString());
        // createShareCode, checkShareCode and registerShareCode all use the same relation base
        // with one path segment. Here that segment is a baby id and the method is POST with a
        // body.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CREATE_SHARE_CODE_ENDPOINT + "/" + babyId, json.toString(), "POST");
        if(httpResult.isOK) {
            String body = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(body);
                String resultString = resultJson.getString("result");
                if (resultString == null) Log.e(TAG, "result is null");
                else if("true".equals(resultString)) {
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    Gson gson = new Gson();
                    // BabyShareCodeResult holds the issued code, which the caller then gives to
                    // the person being invited.
                    BabyShareCodeResult shareCodeResult = gson.fromJson(dataJson.toString(), BabyShareCodeResult.class);
                    new StringBuilder("OK: code = ").append(shareCodeResult.getCode());
                    result.setOk(shareCodeResult);
                }
                else {
                    JSONObject errorObject = resultJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError error = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            result.setBackendError(error);
        }

        return result;
    }


    /**
     * 초대코드 검증
     * @param code 초대코드
     * @return name: 초대코드 생성한 사용자 이름
     */
    static final String CHECK_SHARE_CODE_ENDPOINT = "https://backend.example/v1/relation";
    /**
     * Looks up an invitation code before it is accepted. The GET on the relation base plus "/" and
     * the code returns the inviter's details as BabyShareCodeCheckResult.
     */
    public static BackendResult<BabyShareCodeCheckResult> checkShareCode(String code) {
        BackendResult<BabyShareCodeCheckResult> result = new BackendResult<>();


        // The code is joined to the path as is, with no URL encoding, so it must be path-safe.
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(CHECK_SHARE_CODE_ENDPOINT + "/" + code, null, "GET");
        if(httpResult.isOK) {
            String body = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(body);
                String resultString = resultJson.getString("result");
                if (resultString == null) Log.e(TAG, "result is null");
                else if("true".equals(resultString)) {
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    Gson gson = new Gson();
                    BabyShareCodeCheckResult shareCodeResult = gson.fromJson(dataJson.toString(), BabyShareCodeCheckResult.class);
                    new StringBuilder("OK: _id = ").append(shareCodeResult.get_id()).append(", name = ").append(shareCodeResult.getName());
                    result.setOk(shareCodeResult);
                }
                else {
                    JSONObject errorObject = resultJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError error = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            result.setBackendError(error);
        }

        return result;
    }
    
    static final String REGISTER_SHARE_CODE_ENDPOINT = "https://backend.example/v1/relation";
    /**
     * Accepts an invitation code for the current user. It is a POST with no body to the relation
     * base plus "/" and the code. It is told apart from createShareCode only by what the path
     * segment holds and by the missing body.
     */
    public static BackendResult<Void> registerShareCode(String code) {
        BackendResult<Void> result = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(REGISTER_SHARE_CODE_ENDPOINT + "/" + code, null, "POST");
        if(httpResult.isOK) {
            String body = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(body);
                String resultString = resultJson.getString("result");
                if (resultString == null) Log.e(TAG, "result is null");
                else if("true".equals(resultString)) {
                    // The server's relation change carries no payload back. A successful result
                    // means the code was accepted.
                    result.setOk(null);
                }
                else {
                    JSONObject errorObject = resultJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError error = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            result.setBackendError(error);
        }

        return result;
    }
    


    /**
     * 관계 삭제
     * @param babyOid baby 아이디
     * @param userOid 사용자 아이디
     */
    static final String DELETE_RELATION_ENDPOINT = "https://backend.example/v1/relation/remove";
    /**
     * Removes the link between a baby and a user. Both ids go in the path in the order baby then
     * user, under the relation/remove path, and no body is sent.
     */
    public static BackendResult<Void> deleteRelation(String babyOid, String userOid) {
        BackendResult<Void> result = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(DELETE_RELATION_ENDPOINT + "/" + babyOid + "/" + userOid, null, "DELETE");
        if(httpResult.isOK) {
            String body = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(body);
                String resultString = resultJson.getString("result");
                if (resultString == null) Log.e(TAG, "result is null");
                else if("true".equals(resultString)) {
                    result.setOk(null);
                }
                else {
                    JSONObject errorObject = resultJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError error = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            result.setBackendError(error);
        }
        return result;
    }

    static final String DELETE_RELATION_CONFIRM_ENDPOINT = "https://backend.example/v1/relation/confirm_cancel";
    /**
     * Posts to the confirm_cancel path with the baby id in a JSON body under "baby_oid", not in
     * the path. Success carries no data.
     */
    public static BackendResult<Void> deleteRelationConfirm(String babyOid) {
        BackendResult<Void> result = new BackendResult<>();
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put accepts a null value and removes the key in that case, so a null
            // babyOid sends an empty object rather than reaching the catch.
            json.put("baby_oid", babyOid);
        }
        catch(JSONException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            BackendError error = new BackendError("JSON_CONVERT_ERROR", "Cannot convert baby profile to json");
            result.setBackendError(error);
            return result;
        }

        new StringBuilder("deleteRelationConfirm(): ").append(json.toString());
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(DELETE_RELATION_CONFIRM_ENDPOINT, json.toString(), "POST");
        if(httpResult.isOK) {
            String body = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(body);
                String resultString = resultJson.getString("result");
                if (resultString == null) Log.e(TAG, "result is null");
                else if("true".equals(resultString)) {
                    result.setOk(null);
                }
                else {
                    JSONObject errorObject = resultJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(errorObject.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            BackendError error = new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage);
            result.setBackendError(error);
        }
        return result;
    }
}
