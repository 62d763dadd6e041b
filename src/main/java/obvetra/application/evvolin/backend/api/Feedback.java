/*
 * Sends growth feedback to the backend and tracks three timestamps: the last successful upload,
 * the last "remind me later" choice, and when the growth information was closed. Each timestamp
 * lives in a static field and in the SharedPreferences from BackendApi. The checks read the field
 * first and then fall back to the preference store, and the setters write to both.
 * clearFeedbackInfoFromStore resets all three. sendFeedback checks its input, turns a
 * FeedbackParams into JSON with Gson, POSTs it, and records the upload time only when the reply's
 * "result" is "true".
 */
package obvetra.application.evvolin.backend.api;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.FeedbackParams;

public class Feedback {

    private static final String TAG = "FeedbackParams";

    static final String SEND_FEEDBACK = "https://service.example/v1/feedback";

    public static final String TYPE_GROWTH = "grouping";

    public static final int FEEDBACK_TYPE_GROWTH_GOOD = 1;
    public static final int FEEDBACK_TYPE_GROWTH_NORMAL = 2;
    public static final int FEEDBACK_TYPE_GROWTH_POOR_VIEW = 3;
    public static final int FEEDBACK_TYPE_GROWTH_POOR_DATA = 4;
    public static final int FEEDBACK_TYPE_GROWTH_POOR_ETC = 5;

    // 성장 피드백 예외 날짜 (피드백 예외 후 최소 15일 후 만 피드백 가능)
    public static final int NOT_SHOW_FEEDBACK_DIALOG_INTERVAL = 15;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms is computed in int arithmetic and fits. Multiplying it
     * by the int interval widens to long, so 15 days gives 1,296,000,000 ms.
     */
    private static final long MILLIS_OF_DAY = 1000 * 60 * 60 * 24;
    private static final String PREF_KEY_LOCAL_FEEDBACK_TIMESTAMP_UP = "pref_key_local_feedback_timestamp";
    private static final String PREF_KEY_FEEDBACK_TIMESTAMP_REMIND = "pref_key_feedback_timestamp_remind";

    private static final String PREF_KEY_GROWTH_INFORMATION_CLOSE = "pref_key_growth_information_close";

    /**
     * In-memory caches of the stored timestamps, where 0 means "not known in memory". They are not
     * preloaded, so a fresh process sees 0 until a getter or setter runs.
     */
    private static long sLocalTimestampUpload;
    private static long sTimestampViewAgain;

    private static long sCloseInfomation;

    /**
     * Only the presence of the preference key matters, not its value. The stored value is not
     * copied back into the field, so every call after a restart reads preferences again until
     * putUploadFeedback runs.
     */
    public static boolean isUploadFeedback() {
        if (sLocalTimestampUpload > 0) {
            return true;
        }

        SharedPreferences pref = BackendApi.getSharedPreferences();
        if (pref.contains(PREF_KEY_LOCAL_FEEDBACK_TIMESTAMP_UP)) {
            return true;
        }
        return false;
    }

    private static void putUploadFeedback(long timeStamp) {
        // The field is set first so readers in the same process see the change at once, because
        // apply() writes to disk asynchronously.
        sLocalTimestampUpload = timeStamp;
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_LOCAL_FEEDBACK_TIMESTAMP_UP, timeStamp).apply();
    }

    /**
     * True while fewer than 15 days have passed since putRemainNotShow. For a stamp at day 0, a
     * check 14 days later gives 1,209,600,000 < 1,296,000,000, so true; exactly 15 days later it
     * is false. If the clock moved back, remain is negative and the result is also true.
     */
    public static boolean getRemainNotShow() {
        // The stored value is loaded lazily, only while the cache is still 0 or less.
        if (sTimestampViewAgain <= 0) {
            SharedPreferences pref = BackendApi.getSharedPreferences();
            if (pref.contains(PREF_KEY_FEEDBACK_TIMESTAMP_REMIND)) {
                sTimestampViewAgain = pref.getLong(PREF_KEY_FEEDBACK_TIMESTAMP_REMIND, 0);
            }
        }

        if (sTimestampViewAgain <= 0) {
            return false;
        }

        long remain = System.currentTimeMillis() - sTimestampViewAgain;
        return remain < NOT_SHOW_FEEDBACK_DIALOG_INTERVAL * MILLIS_OF_DAY;
    }

    public static void putRemainNotShow() {
        // The current time is taken as the start of the 15-day quiet period.
        long timeStamp = System.currentTimeMillis();
        sTimestampViewAgain = timeStamp;
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_FEEDBACK_TIMESTAMP_REMIND, timeStamp).apply();
    }

    public static boolean isCloseInformation() {
        // As in isUploadFeedback, a stored key counts even if its value is 0 or less.
        if (sCloseInfomation > 0) {
            return true;
        }

        SharedPreferences pref = BackendApi.getSharedPreferences();
        if (pref.contains(PREF_KEY_GROWTH_INFORMATION_CLOSE)) {
            return true;
        }
        return false;
    }

    public static void putCloseInformation(long timeStamp) {
        // A timeStamp of 0 leaves the field at 0, but the key is still written, so
        // isCloseInformation then returns true through the preferences.
        sCloseInfomation = timeStamp;
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_GROWTH_INFORMATION_CLOSE, timeStamp).apply();
    }

    public static void clearFeedbackInfoFromStore() {
        // The fields must be reset along with the keys, or the cached values would keep the checks
        // returning true.
        sLocalTimestampUpload = 0;
        sTimestampViewAgain = 0;
        sCloseInfomation = 0;

        SharedPreferences pref = BackendApi.getSharedPreferences();

        pref.edit().remove(PREF_KEY_LOCAL_FEEDBACK_TIMESTAMP_UP).apply();
        pref.edit().remove(PREF_KEY_FEEDBACK_TIMESTAMP_REMIND).apply();
        pref.edit().remove(PREF_KEY_GROWTH_INFORMATION_CLOSE).apply();
    }

    /**
     * Blocking network call; run it off the main thread. The result carries either ok (with null
     * data) or an error, except when the reply cannot be parsed (see the catch below).
     */
    public static BackendResult sendFeedback(String user_id, String type, int opinion, String etc) {
        Log.d(TAG, "sendFeedback(): userId=" + user_id + ", type:" + type + ", value:"+opinion + ", etc:"+etc);
        BackendResult result = new BackendResult();

        // Only user_id and type are required. opinion is sent unchecked, and an empty etc is
        // allowed.
        if (TextUtils.isEmpty(user_id) || TextUtils.isEmpty(type)) {
            result.setBackendError(new BackendError("PARAMETER ERROR", "INVALID_PARAMETER"));
            return result;
        }

        FeedbackParams param = new FeedbackParams();
        param.setUser_oid(user_id);
        param.setType(type);
        param.setOpinion(opinion);

        // An empty or null etc leaves the field unset rather than sending an empty string.
        if ( ! TextUtils.isEmpty(etc)) {
            param.setEtc(etc);
        }

        JSONObject jsonParam;
        try {
            Gson gson = new Gson();
            // The Gson output is re-parsed so the request body is sent as a JSONObject string. A
            // parse failure returns JSON_CONVERT_ERROR without any network call.
            jsonParam = new JSONObject(gson.toJson(param));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity profile to json"));
            return result;
        }

        Log.d(TAG, "sendFeedback(): " + jsonParam.toString());
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SEND_FEEDBACK, jsonParam.toString(), "POST");
        if(httpResult.isOK) {
            String resultJsonString = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(resultJsonString);
                // getString throws if "result" is missing; that lands in the catch below.
                String resultStr = resultJson.getString("result");

                // This branch sets neither ok nor error on the result.
                if(resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if( "true".equals(resultStr) ) {
                    // The upload stamp is recorded only here, so isUploadFeedback turns true only
                    // after the server confirms.
                    putUploadFeedback(System.currentTimeMillis());
                    result.setOk(null);
                } else {
                    result.setBackendErrorWithJsonString(resultJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // The transport failure's message is passed through under a fixed network error code.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage) );
        }

        return result;
    }
}
