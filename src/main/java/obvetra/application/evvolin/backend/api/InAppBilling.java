/*
 * Sends an app-store purchase receipt to the backend for validation. validateReceipt wraps the
 * receipt as {"receipt": ...}, POSTs it, and returns the boolean "data" on success or the server's
 * error object otherwise. validateReceiptInBackground runs the same call on a new thread and
 * reports the outcome through a callback.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {

    private static final String TAG = "InAppBilling";

    private static final String VALIDATE_RECEIPT_ENDPOINT = "https://service.example/v1/appstore/receipt/validation";

    private static final String PARAMETER_NAME = "receipt";

    public static final String ERROR_CODE_OF_ALREADY_REGISTERED_RECEIPT = "ALREADY_REGISTERED_RECEIPT";
    public static final String ERROR_CODE_OF_CANCELED_RECEIPT = "CANCELED_RECEIPT";

    /**
     * Each call starts a new thread, and callback.done runs on that thread, not the caller's. Any
     * UI work in the callback needs its own hand-off to the main thread.
     */
    public static void validateReceiptInBackground(final String receiptString, final BackendCallback<Boolean> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BackendResult<Boolean> result = InAppBilling.validateReceipt(receiptString);
                Boolean data = null;
                BackendError be = null;
                // data is filled only when the result is ok; otherwise the result's error is
                // passed, so the callback gets one or the other.
                if (result.isOk()) {
                    data = result.getData();
                } else {
                    be = result.getBackendError();
                }
                callback.done(data, be);
            }
        });
        t.start();
    }

    public static BackendResult<Boolean> validateReceipt(String receiptString) {
        BackendResult<Boolean> result = new BackendResult<Boolean>();

        JSONObject jsonParam;
        try {
            jsonParam = new JSONObject();
            // The receipt is sent unchanged as the single "receipt" field.
            jsonParam.put(PARAMETER_NAME, receiptString);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert receipt parameters to json"));
            return result;
        }

        Log.d(TAG, "validateReceipt(): " + jsonParam.toString());
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(VALIDATE_RECEIPT_ENDPOINT, jsonParam.toString(), "POST");
        if(httpResult.isOK) {
            String resultJsonString = httpResult.body;
            try {
                JSONObject resultJson = new JSONObject(resultJsonString);
                String resultStr = resultJson.getString("result");

                if(resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if( "true".equals(resultStr) ) {
                    // getBoolean throws if "data" is missing or not a boolean, and the catch below
                    // handles it.
                    Boolean isValid = resultJson.getBoolean("data");
                    result.setOk(isValid);
                } else {
                    result.setBackendErrorWithJsonString(resultJson.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            // The network error code carries the transport's message.
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage) );
        }

        return result;
    }

}
