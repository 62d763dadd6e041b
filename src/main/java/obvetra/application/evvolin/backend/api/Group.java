/*
 * Requests weight grouping data for one baby. getGroupingData checks the id and four range bounds
 * and builds a Grouping request holding a chart range and a summary range. It serializes the
 * request with Gson, POSTs it, and maps the reply's "data" object into a GroupingResult. The
 * public constants hold chart and summary limits, status codes and the weight unit, and none of
 * them are used inside getGroupingData.
 */
package obvetra.application.evvolin.backend.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Group.Grouping;
import obvetra.application.evvolin.backend.model.Group.GroupingResult;

public class Group {

    private static final String TAG = "Group";
    static final String GET_GROUPING_ENDPOINT = "https://service.example/v1/grouping/weight";

    public static final int GROUP_CHART_END_ARRANGE = 15;

    // 성장차트 최대 표시 값
    public static final int MAX_GROUP_CHART_DAY = 1000;

    // 성장 그룹 요약 일자 제한
    public static final int GROUP_SUMMARY_INTERVAL_DAY = 7;

    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_NEED_BIRTH = -2;
    public static final int STATUS_OVER_MAX = -3;
    public static final int STATUS_ERROR = -4;

    public static final int STATUS_GOOD = 0;
    public static final int STATUS_ATTENTION = 1;
    public static final int STATUS_CAUTION = 2;

    public static final String UNIT_WEIGHT = "kg";

    /**
     * Blocking call. Each of the four bounds must be greater than 0; a value of 0 or less, or an
     * empty id, returns INVALID_PARAMETER before any network call.
     */
    public static BackendResult<GroupingResult> getGroupingData(String baby_id, int chart_st, int chart_end, int summary_st, int summary_end) {
        Log.d(TAG, "getGroupingData(): babyId=" + baby_id + ", c_start:" + chart_st + ", c_end:"+chart_end + ", s_start:"+summary_st + ", s_end:"+summary_end);
        BackendResult<GroupingResult> result = new BackendResult<>();

        if(TextUtils.isEmpty(baby_id) || chart_st <= 0 || chart_end <= 0 || summary_st <= 0 || summary_end <= 0) {
            result.setBackendError(new BackendError("PARAMETER ERROR", "INVALID_PARAMETER"));
            return result;
        }

        GroupingResult groupingResult = null;
        Grouping param = new Grouping();
        param.setBaby_oid(baby_id);
        // The chart and summary ranges are nested objects, so Gson writes them as nested JSON
        // objects inside the request.
        param.setChart(new Grouping.Chart(chart_st, chart_end));
        param.setSummary(new Grouping.Summary(summary_st, summary_end));

        JSONObject jsonParam;
        try {
            Gson gson = new Gson();
            jsonParam = new JSONObject(gson.toJson(param));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert activity profile to json"));
            return result;
        }

        Log.d(TAG, "getGroupingData(): " + jsonParam.toString());
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_GROUPING_ENDPOINT, jsonParam.toString(), "POST");
        // Parsing of the reply follows the same result/data/error layout as the other backend
        // calls.
        if(httpResult.isOK) {
            String resultJsonString = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(resultJsonString);
                String resultStr = resultJson.getString("result");

                if(resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if( "true".equals(resultStr) ) {
                    JSONObject data = resultJson.getJSONObject("data");
                    // An empty data object is treated as an error, not as an empty success. For
                    // example, {"result":"true","data":{}} gives
                    // ERROR_CODE_CLIENT_INVALID_INPUT_ERROR.
                    if(data.length() > 0) {
                        Gson gson = new Gson();
                        // Gson fills GroupingResult from the data fields by name.
                        groupingResult = gson.fromJson(data.toString(), GroupingResult.class);
                        result.setOk(groupingResult);
                    } else {
                        result.setBackendError(new BackendError("ERROR_CODE_CLIENT_INVALID_INPUT_ERROR", "ERROR_CODE_CLIENT_INVALID_INPUT_ERROR"));
                    }
                } else {
                    result.setBackendErrorWithJsonString(resultJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // The network error code wraps the message from the transport.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage) );
        }

        return result;
    }

}
