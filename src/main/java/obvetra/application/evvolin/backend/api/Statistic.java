/*
 * Requests statistics for one activity type and parses the reply's data object into a
 * StatisticResult whose payload class depends on that type. Gson serialises the params into a JSON
 * POST body. A network failure becomes a client network error; otherwise the reply's result field
 * chooses between parsing data and storing the backend error. Gson needs the concrete payload
 * class, so each known activity type has its own TypeToken. Every result is returned under the
 * wide StatisticResult<Object> type.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.StatisticResult;

public class Statistic {
    private static final String TAG = "Statistic";

    private static final String GET_STATISTIC_ENDPOINT = "https://api.service.example/v1/statistic";
    private static final String GET_STATISTIC_FEEDING_ENDPOINT = "https://api.service.example/v1/statistic/feeding/daily";

    public static final String FILTER_ALL_WITHOUT_INTERVAL = "all_without_interval";
    public static final String FILTER_ALL = "all";

    /**
     * A blocking call, so it should run off the UI thread. For an unknown activity type, or when
     * the reply cannot be parsed, backendResult comes back without setOk or setBackendError having
     * been called here.
     */
    public static BackendResult<StatisticResult<Object>> getStatistic(StatisticResult.StatisticParams params) {
        BackendResult<StatisticResult<Object>> backendResult = new BackendResult<>();

        // Read before the request because it is needed afterwards to pick the payload class. A
        // null value makes the switch throw NullPointerException, which the catch below logs.
        final String activity_type = params.getActivity_type();

        //Make Json Parameters
        JSONObject jsonRequestParams;
        try {
            Gson gson = new Gson();
            // Gson output is parsed back into a JSONObject so the body can be sent as text.
            jsonRequestParams = new JSONObject(gson.toJson(params));
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            backendResult.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert statistic parameters to json"));
            return backendResult;
        }
        new StringBuilder("getStatistic(): ").append(jsonRequestParams.toString());

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(GET_STATISTIC_ENDPOINT, jsonRequestParams.toString(), "POST");
        if (httpResult.isOK) {
            String data = httpResult.body;
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Android's getString coerces a boolean true to "true" and throws when the key is
                // missing.
                String resultCode = jsonObject.getString("result");
                if (resultCode == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultCode)) {
                    // jsonObject now points at the data payload, not at the reply envelope.
                    jsonObject = jsonObject.getJSONObject("data");
                    Gson gson = new Gson();
                    // Specialized object type.
                    switch (activity_type) {
                        case "breast_feeding":
                            StatisticResult statBreastFeeding = gson.fromJson(jsonObject.toString(), new TypeToken<StatisticResult<StatisticResult.BreastFeedingStat>>() {}.getType());
                            new StringBuilder("OK: ").append(activity_type).append(", ").append(statBreastFeeding.toString());
                            backendResult.setOk(statBreastFeeding);
                            break;
                        case "diaper":
                            StatisticResult statDiaper = gson.fromJson(jsonObject.toString(), new TypeToken<StatisticResult<StatisticResult.DiaperStat>>() {}.getType());
                            new StringBuilder("OK: ").append(activity_type).append(", ").append(statDiaper.toString());
                            backendResult.setOk(statDiaper);
                            break;
                        case "pumped_milk":
                            StatisticResult statPumpedMilk = gson.fromJson(jsonObject.toString(), new TypeToken<StatisticResult<StatisticResult.PumpedMilkStat>>() {}.getType());
                            new StringBuilder("OK: ").append(activity_type).append(", ").append(statPumpedMilk.toString());
                            backendResult.setOk(statPumpedMilk);
                            break;
                        case "dried_milk":
                            StatisticResult statDriedMilk = gson.fromJson(jsonObject.toString(), new TypeToken<StatisticResult<StatisticResult.DriedMilkStat>>() {}.getType());
                            new StringBuilder("OK: ").append(activity_type).append(", ").append(statDriedMilk.toString());
                            backendResult.setOk(statDriedMilk);
                            break;
                        case "weaning":
                            StatisticResult statWeaning = gson.fromJson(jsonObject.toString(), new TypeToken<StatisticResult<StatisticResult.WeaningStat>>() {}.getType());
                            new StringBuilder("OK: ").append(activity_type).append(", ").append(statWeaning.toString());
                            backendResult.setOk(statWeaning);
                            break;
                        case "pumping":
                            StatisticResult statPumping = gson.fromJson(jsonObject.toString(), new TypeToken<StatisticResult<StatisticResult.PumpingStat>>() {}.getType());
                            new StringBuilder("OK: ").append(activity_type).append(", ").append(statPumping.toString());
                            backendResult.setOk(statPumping);
                            break;
                        case "sleep":
                            StatisticResult statSleep = gson.fromJson(jsonObject.toString(), new TypeToken<StatisticResult<StatisticResult.SleepStat>>() {}.getType());
                            new StringBuilder("OK: ").append(activity_type).append(", ").append(statSleep.toString());
                            backendResult.setOk(statSleep);
                            break;
                        case "total_feeding_stat":
                            StatisticResult statTotalFeeding = gson.fromJson(jsonObject.toString(), new TypeToken<StatisticResult<StatisticResult.TotalFeedingStat>>() {}.getType());
                            new StringBuilder("OK: ").append(activity_type).append(", ").append(statTotalFeeding.toString());
                            backendResult.setOk(statTotalFeeding);
                            break;
                        // The result is left unset here, so a new activity type needs its own case
                        // as well as its stat class.
                        default:
                            Log.e(TAG, "Unknown Activity type! " + activity_type);
                    }
                } else {
                    // The error object is taken from the envelope, because this branch never
                    // replaced jsonObject with data.
                    backendResult.setBackendErrorWithJsonString(jsonObject.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                // Parse and coercion errors are only logged and never become a BackendError.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // The client-side error code is paired with the HTTP layer's message.
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }

        return backendResult;
    }
}
