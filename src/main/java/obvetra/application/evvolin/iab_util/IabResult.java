package obvetra.application.evvolin.iab_util;

import android.content.Context;

/** Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively.
 *
 * It is change [message] that will follow while locale changing, You must be considering
 * property change in your device at a new execution time. (it is not a best practice)
 * If you want to get actual messsage, after getting locale changed, call {@link #getResponse()}
 * and compose [human-readable message] itself.
 */
public class IabResult {
    /**
     * A response of 0 is success; every other code is a failure.
     */
    int mResponse;
    String mMessage;

    /**
     * The message is fixed here with the context's current resources, so it does not follow a
     * later locale change. A blank or null message gives only the response description; otherwise
     * it reads "message (description)", e.g. "Purchase failed (description)".
     */
    public IabResult(Context context, int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(context, response);
        }
        else {
            mMessage = message + " (" + IabHelper.getResponseDesc(context, response) + ")";
        }
    }
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return getMessage(); }
}
