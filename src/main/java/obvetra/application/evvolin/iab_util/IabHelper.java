/*
 * Wraps the store's billing service behind a small state machine. startSetup binds the service
 * and, once one-time products are confirmed supported, marks the helper set up; launchPurchaseFlow
 * and queryInventoryAsync refuse to run before that and then claim a single shared busy flag. The
 * purchase flow releases that flag in handleActivityResult, which the hosting activity must
 * forward its results to, while the inventory query releases it on its worker thread. Disposal
 * waits for the flag to clear, then unbinds the service and nulls the shared context, service and
 * listener fields.
 */
package obvetra.application.evvolin.iab_util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

import obvetra.application.evvolin.R;

/**
 * Talks to the store's billing service (API version 3, one-time "inapp" products): setup, the
 * owned-purchase inventory and the purchase flow. Listeners are called on the main thread. One
 * asynchronous operation runs at a time; a second one throws IabAsyncInProgressException.
 *
 * Purchases are not checked against the public key here: the screens send every receipt to the
 * backend, which validates it and grants the role. The key is kept as given.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // Store response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported by startSetup when bindService fails, so a device without the store service
     * looks the same as a store-side billing refusal.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Helper error codes
    public static final int IABHELPER_ERROR_BASE = -1000;
    /**
     * Helper codes count down from the base so getResponseDesc can index its text array: -1001
     * maps to index 0 and -1008 to index 7.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";

    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    boolean mDebugLog = false;

    /**
     * Set only after isBillingSupported answers OK; cleared by dispose, after which checkSetupDone
     * rejects every operation.
     */
    boolean mSetupDone = false;
    /**
     * Once true, a late service connection is ignored and an inventory result still queued on the
     * main thread is dropped without calling its listener.
     */
    boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync reads it to post the
     * deferred dispose.
     */
    boolean mDisposeAfterAsync = false;
    /**
     * Both busy fields are read and written under this object's lock in flagStartAsync,
     * flagEndAsync and disposeWhenFinished, since the inventory query ends on a worker thread.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * Request code of the pending purchase flow; it starts at -1, so before the first launch
     * handleActivityResult claims only a result with code -1.
     */
    int mRequestCode = -1;
    /**
     * Held from a successful launch until handleActivityResult takes it and clears it.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    String mSignatureBase64;

    /**
     * Used to deliver inventory results and run deferred disposal on the main thread, whatever
     * thread ends the operation.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is null on every failure path; only a successfully parsed purchase is passed.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Keeps the application context, so an activity passed in is not held by the helper after it
     * finishes.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service and checks that it supports one-time products. The
     * listener hears the outcome once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");

        final Context context = mContext;
        // Android calls these callbacks on the main thread, so the listener hears setup results
        // there.
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A dispose before the connection arrived leaves the listener uncalled and the
                // service unused.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    // 3 is the billing API version; every service call in this class passes the
                    // same version.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(context, response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(context, IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    Log.e(TAG, Log.getStackTraceString(e));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(context, BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // setPackage makes the intent explicit, which Android requires for bindService from API
        // level 21; the action alone would be rejected.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false result means no matching service could be bound; the connection is not kept
        // then, so dispose has nothing to unbind.
        if (context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = serviceConn;
        } else {
            listener.onIabSetupFinished(new IabResult(context, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service now, or when the running asynchronous operation ends.
     */
    public void disposeWhenFinished() {
        // The check shares the lock with flagStartAsync and flagEndAsync, so an operation cannot
        // start or end between reading the flag and setting mDisposeAfterAsync.
        synchronized (this) {
            if (mAsyncInProgress) {
                logDebug("Will dispose after async operation finishes.");
                mDisposeAfterAsync = true;
                return;
            }
        }
        // Reached only when no operation is running, so the service is unbound at once on the
        // calling thread.
        dispose();
    }

    private void dispose() {
        logDebug("Disposing.");
        // Clearing mSetupDone first makes any later operation fail in checkSetupDone instead of
        // using the nulled service.
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for a buy screen for the SKU. When the store refuses, the listener hears the
     * failure at once; otherwise the outcome comes through handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The setup check runs before the busy flag is claimed, so a call on an unready helper
        // throws without leaving the flag set.
        checkSetupDone("launchPurchaseFlow");
        // From here each failure path clears the flag before telling the listener; on success the
        // flag stays set until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        Context context = mContext;

        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is passed to the store unchanged as the purchase's developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(context, response));
                flagEndAsync();
                result = new IabResult(context, response, "Unable to buy item");
                if (listener != null) listener.onIabPurchaseFinished(result, null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Request code and listener are stored for handleActivityResult to match and call.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            flagEndAsync();
            result = new IabResult(context, IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            flagEndAsync();
            result = new IabResult(context, IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Returns false for a result that is not the purchase flow's; the caller handles it then.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked first, so results for other requests return false without touching the busy flag
        // or the stored listener.
        if (requestCode != mRequestCode) return false;

        checkSetupDone("handleActivityResult");
        // The busy flag is cleared before any listener call, so a listener may start the next
        // operation at once.
        flagEndAsync();

        Context context = mContext;
        // The listener is taken and the field cleared, so a repeated result for the same request
        // code cannot call it twice.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;

        if (data == null) {
            Log.e(TAG, "Null data in IAB activity result.");
            result = new IabResult(context, IABHELPER_BAD_RESPONSE, "Null data in IAB result");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
            return true;
        }

        // Extras without a response code count as OK, while an intent without extras counts as a
        // bad response.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Outcomes: RESULT_OK with store code 0 parses the purchase; RESULT_OK with another store
        // code passes that code on, so 6 is reported as 6; RESULT_CANCELED becomes -1005; any
        // other result code becomes -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null) {
                Log.e(TAG, "IAB returned null purchaseData");
                result = new IabResult(context, IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData");
                if (listener != null) listener.onIabPurchaseFinished(result, null);
                return true;
            }

            Purchase purchase;
            try {
                // Malformed purchase JSON surfaces as a JSONException and is reported as a bad
                // response rather than thrown to the caller.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
            } catch (JSONException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                result = new IabResult(context, IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                if (listener != null) listener.onIabPurchaseFinished(result, null);
                return true;
            }

            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(context, BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(context, responseCode, "Problem purchasing item.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(context, IABHELPER_USER_CANCELLED, "User canceled.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        } else {
            Log.e(TAG, "Purchase failed. Result code: " + resultCode);
            result = new IabResult(context, IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        }
        return true;
    }

    /**
     * Reads the owned one-time purchases on a worker thread and reports them on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Context and service are copied into finals before the thread starts, so clearing those
        // fields, as onServiceDisconnected does for mService, does not affect the running query.
        final Context context = mContext;
        final IInAppBillingService service = mService;

        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    // A remote failure maps to -1001 and unparsable purchase data to -1002; the
                    // inventory, possibly partly filled, is still handed to the listener.
                    response = queryPurchases(context, service, inv);
                } catch (RemoteException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = (response == BILLING_RESPONSE_RESULT_OK)
                        ? new IabResult(context, response, "Inventory refresh successful.")
                        : new IabResult(context, response, "Error refreshing inventory (querying owned items).");

                // Runs on the worker thread. If disposeWhenFinished was called meanwhile, the
                // dispose is posted before the result, the main looper runs them in order, and the
                // mDisposed check below then drops the result.
                flagEndAsync();

                mMainHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(result, inv);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads owned purchases page by page: each page's purchases are added to inv, and a non-empty
     * continuation token asks for the next page. With a token on page one and none on page two,
     * two calls are made; an error on page two returns its code with page one's purchases already
     * in inv.
     */
    int queryPurchases(Context context, IInAppBillingService service, Inventory inv)
            throws JSONException, RemoteException {
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);

            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(context, response));
                return response;
            }
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                Log.e(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signature lists are paired by index, so purchase i gets signature i.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
            }

            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);

        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Store codes 0..8 and helper codes -1001..-1008 come from the context's resources, so the
     * text is in the current locale.
     */
    public static String getResponseDesc(Context context, int code) {
        String[] iabMsgs = context.getResources().getStringArray(R.array.iab_response_desc);
        String[] iabhelperMsgs = context.getResources().getStringArray(R.array.iabhelper_response_desc);

        if (code <= IABHELPER_ERROR_BASE) {
            // For -1001 the index is -1000 - (-1001) - 1 = 0, the first helper text, while -1000
            // itself gives index -1 and falls to the unknown-helper text.
            int index = IABHELPER_ERROR_BASE - code - 1;
            if (index >= 0 && index < iabhelperMsgs.length) return iabhelperMsgs[index];
            else return String.valueOf(code) + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iabMsgs.length) {
            // Codes from -999 to -1 and codes past the end of the store text array both get the
            // generic unknown text.
            return String.valueOf(code) + ":Unknown";
        } else {
            return iabMsgs[code];
        }
    }

    int getResponseCodeFromBundle(Bundle b) {
        // A missing code counts as OK, a Long is narrowed to int, and any other type is reported
        // as a bad response.
        Object o = b.get(RESPONSE_CODE);
        if (o == null) {
            logDebug("Bundle with null response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        } else {
            Log.e(TAG, "Unexpected type for bundle response code: " + o.getClass().getName());
            return IABHELPER_BAD_RESPONSE;
        }
    }

    int getResponseCodeFromIntent(Intent i) {
        Bundle extras = i.getExtras();
        return (extras == null) ? IABHELPER_BAD_RESPONSE : getResponseCodeFromBundle(extras);
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            Log.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized so checking and claiming the busy flag happen as one step, even against the
     * worker thread ending a query.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * The lock covers only the flag update; the deferred dispose is posted to the main thread, so
     * unbinding never runs on the inventory worker thread.
     */
    void flagEndAsync() {
        boolean disposeNow;
        synchronized (this) {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
            disposeNow = mDisposeAfterAsync;
        }
        if (disposeNow) {
            mMainHandler.post(new Runnable() {
                public void run() {
                    dispose();
                }
            });
        }
    }

    /**
     * Debug messages are written only after enableDebugLogging(true); errors are logged
     * regardless.
     */
    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
