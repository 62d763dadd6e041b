package obvetra.application.evvolin.iab_util;

import android.content.Context;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has associated
 * with it an IabResult (an error). To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}. or if you want to get IabResult while property change locale runtime,
 * call {@link IabResult#getMessage() IabResult.getMessage()}
 */
public class IabException extends Exception {
    /**
     * The result is kept so callers can read the response code; the exception message is copied
     * from it once, at construction.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    /**
     * Builds the result from a response code, so a blank message becomes the response description
     * alone.
     */
    public IabException(Context context, int response, String message) {
        this(new IabResult(context, response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(Context context, int response, String message, Exception cause) {
        this(new IabResult(context, response, message), cause);
    }

    /**
     * Returns the IAB result (error) that this exception signals.
     */
    public IabResult getResult() { return mResult; }
}
