/*
 * Reports the outcome of a data export: a success flag, an error code for a failure, and the file
 * that was downloaded. The constructor does not set the file, which is attached afterwards through
 * setDownloadedFile.
 */
package obvetra.application.evvolin.backend.model;

import java.io.File;

import obvetra.application.evvolin.R;

public class DataExportResult {
    private boolean isOk;
    private ErrorCode mErrorCode;
    /**
     * Null until setDownloadedFile is called, including for a successful result built only by the
     * constructor.
     */
    private File mDownloadedFile;

    public DataExportResult(boolean isOk, ErrorCode errorCode) {
        this.isOk = isOk;
        this.mErrorCode = errorCode;
    }

    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        mErrorCode = errorCode;
    }

    public File getDownloadedFile() {
        return mDownloadedFile;
    }

    public void setDownloadedFile(File downloadedFile) {
        mDownloadedFile = downloadedFile;
    }

    /**
     * Each error code holds an Android string resource id, and getMessageResId returns that id so
     * the matching localized message can be looked up.
     */
    public enum ErrorCode {
        MAX_TRY_LIMIT_OVER(R.string.export_error_code_max_try_limit_over),
        MAX_SUCCESS_LIMIT_OVER(R.string.export_error_code_max_success_limit_over),
        TOO_MANY_CONNECTIONS(R.string.export_error_code_too_many_connections),
        PERMISSION_ERROR(R.string.export_error_code_permission_error),
        INVALID_PARAMETER(R.string.export_error_code_invalid_id_parameter),
        INVALID_BABY(R.string.export_error_code_invalid_id_baby),
        UNKNOWN_ERROR(R.string.export_error_code_unknown_error),
        HAS_NO_DATA(R.string.export_error_code_has_no_data),
        CLIENT_COMMUNICATION_ERROR(R.string.client_communication_error);


        private int messageResId;

        ErrorCode(int messageResId) {
            this.messageResId = messageResId;
        }

        public final int getMessageResId() {
            return messageResId;
        }
    }
}
