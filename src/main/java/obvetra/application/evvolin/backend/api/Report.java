/*
 * Sends a content report to the backend as a JSON POST and turns the reply into a BackendResult.
 * sendReport first requires a type and a target. It copies its four arguments into a ReportParams,
 * whose field names become the request keys. The reply's result field then decides between success
 * and a parsed backend error.
 */
package obvetra.application.evvolin.backend.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class Report {
    private static final String TAG = "Report";

    private static final String SEND_REPORT = "https://api.service.example/v1/report";

    /**
     * Report type values; sendReport itself accepts any non-empty string.
     */
    public static final String DIARY_TYPE_KEY = "diary";
    public static final String THREAD_TYPE_KEY = "thread";

    /**
     * Field names are snake_case because Gson uses them unchanged as JSON keys, e.g. target_id.
     */
    static class ReportParams {
        String report_type;
        String target_id;
        String reason_type;
        String reason_note;
    }

    public static BackendResult sendReport(String reportType, String targetId, String reasonType, String reasonNote) {
        StringBuilder sb = new StringBuilder();
        sb.append("sendReport(): reportType=").append(reportType);
        sb.append(", targetId:").append(targetId);
        sb.append(", reasonType:").append(reasonType);
        sb.append(", reasonNote:").append(reasonNote);

        // On success setOk(null) is called, so a successful result carries no data.
        BackendResult backendResult = new BackendResult();
        // Only type and target are required. reasonType and reasonNote may be null, and Gson by
        // default leaves null fields out, so a null note sends no reason_note key.
        if (TextUtils.isEmpty(reportType) || TextUtils.isEmpty(targetId)) {
            backendResult.setBackendError(new BackendError("PARAMETER ERROR", "INVALID_PARAMETER"));
            return backendResult;
        }

        ReportParams reportParams = new ReportParams();
        reportParams.report_type = reportType;
        reportParams.target_id = targetId;
        reportParams.reason_type = reasonType;
        reportParams.reason_note = reasonNote;

        //Make Json Parameters
        JSONObject jsonRequestParams;
        try {
            Gson gson = new Gson();
            // Gson builds the string from the params object, and JSONObject parses it back so it
            // can be handed to httpRequest as text.
            jsonRequestParams = new JSONObject(gson.toJson(reportParams));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert params to json"));
            return backendResult;
        }
        sb = new StringBuilder();
        sb.append("sendReport(): ").append(jsonRequestParams.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(SEND_REPORT, jsonRequestParams.toString(), "POST");

        if (httpResult.isOK) {
            String data = httpResult.body;
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Android's getString coerces a JSON boolean true to "true". It throws when the
                // key is missing, which lands in the catch below.
                String resultCode = jsonObject.getString("result");
                if (resultCode == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultCode)) {
                    backendResult.setOk(null);
                } else {
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // Parse failures are only logged; backendResult is returned without setOk or
                // setBackendError having been called here.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // Transport failures become a client network error carrying the HTTP layer's message.
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }
}
