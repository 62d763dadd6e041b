/*
 * Holds either a value or an error from a backend call; success means the error has been cleared,
 * not that data is present.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import com.google.gson.Gson;

import obvetra.application.evvolin.backend.model.ErrorResult;

public class BackendResult<T> {
    public final static String TAG = "BackendResult";

    private T data = null;
    /**
     * Starts non-null, so a result counts as failed until setOk runs.
     */
    private BackendError backendError = new BackendError();

    public BackendError getBackendError() {
        return backendError;
    }

    public boolean isOk() {
        return backendError == null;
    }

    public void setOk(T data) {
        this.data = data;
        this.backendError = null;
    }

    /**
     * Leaves the error in place, so isOk stays false after this call alone.
     */
    public void setData(T data) {
        this.data = data;
    }
    public T getData() {
        return data;
    }

    public void setBackendError(BackendError backendError) {
        Log.e(TAG, "ERROR: code = " + backendError.getCode() + ", message = " + backendError.getMessage());
        this.backendError = backendError;
    }

    public void setBackendError(ErrorResult response) {
        Log.e(TAG, "ERROR: code = " + response.getCode() + ", message = " + response.getMessage());
        this.backendError = new BackendError(response.getCode(), response.getMessage());
    }

    /**
     * Parses a JSON error body into ErrorResult and records it; the error is logged both here and
     * in setBackendError.
     */
    public void setBackendErrorWithJsonString(String json) {
        ErrorResult errorResult = new Gson().fromJson(
                json,
                ErrorResult.class);
        Log.e(TAG, "ERROR: code = " + errorResult.getCode() + ", message = " + errorResult.getMessage());
        setBackendError(errorResult);
    }
}
