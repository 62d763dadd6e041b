/*
 * Carries an error code and message from a backend call and turns known codes into localized text
 * for display.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;

import obvetra.application.evvolin.R;

public class BackendError {
    public String code;
    public String message;

    public final static String DEFAULT_ERROR_CODE = "UNKNOWN_ERROR_CODE";
    public final static String DEFAULT_ERROR_MESSAGE = "NO_MESSAGE";

    /**
     * Placeholder code and message, used when nothing more is known, as in a result that has not
     * completed.
     */
    public BackendError() {
        this.code = DEFAULT_ERROR_CODE;
        this.message = DEFAULT_ERROR_MESSAGE;
    }

    public BackendError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Maps the recognised codes to string resources. Any other code, including the default one,
     * falls back to the stored message as is, null included.
     */
    public String getMessageString(Context ctx) {
        if ("ALREADY_EXIST_ACCOUNT".equals(code)) {
            return ctx.getString(R.string.err_already_registered_account);
        } else if ("INCORRECT_PASSWORD".equals(code)) {
            return ctx.getString(R.string.incorrect_password);
        } else if ("NOT_REGISTERED_ACCOUNT".equals(code)) {
            return ctx.getString(R.string.err_not_registered_account);
        } else if ("NOT_AVAILABLE_EMAIL".equals(code)) {
            return ctx.getString(R.string.err_invalid_email);
        } else if ("INVALID_EMAIL_ACCOUNT".equals(code)) {
            return ctx.getString(R.string.err_incorrect_email_or_password);
        } else if ("UNABLE_TO_CHANGE_PASSWORD".equals(code)) {
            return ctx.getString(R.string.err_unable_to_change_password);
        } else if ("PERMISSION_ERROR".equals(code)) {
            return ctx.getString(R.string.err_not_permitted);
        } else {
            return getMessage();
        }
    }
}
