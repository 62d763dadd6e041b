/*
 * Runs the caregiver unlock purchase screen. onCreate first refreshes the user profile on a worker
 * thread, then sets up the billing helper, listens for store purchase-update broadcasts and
 * queries the inventory. The inventory listener picks one of three screen states: unlocked when
 * the profile already has the role, restore needed when the store holds a purchase but the role is
 * missing, otherwise buyable. Buying and restoring both end in validateReceipt, whose backend
 * answer sets the flags and the stored purchased state before updateUi redraws. updateUi,
 * setWaitScreen and alert post their work to the UI thread, so any callback thread may call them.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import obvetra.application.evvolin.backend.api.BackendCallback;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.InAppBilling;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.iab_util.IabBroadcastReceiver;
import obvetra.application.evvolin.iab_util.IabHelper;
import obvetra.application.evvolin.iab_util.IabResult;
import obvetra.application.evvolin.iab_util.Inventory;
import obvetra.application.evvolin.iab_util.Purchase;
import obvetra.application.evvolin.iab_util.product.UnlockCaregiverProduct;

/**
 * In-app purchase screen of the caregiver unlock, run like IABRemoveAdActivity: a one-time
 * product whose receipt the backend validates; the backend then gives the user role 20002, which
 * raises the caregiver cap of the user's babies. No key is passed to the helper: it checks no
 * signature and leaves every receipt to the backend.
 */
public class IABUnlockCaregiverActivity extends BaseActivityWithToolbar implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * The layout must hold btPurchase, btRestore and progressBarLayout, because updateUi and
     * setWaitScreen look them up by id.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_iab_unlock_caregiver;
    }

    private static final String TAG = "IABUnlockCaregiverActivity";

    /**
     * With FLAG_ACTIVITY_SINGLE_TOP, an instance already at the top of the task is reused instead
     * of a second one being stacked.
     */
    public static Intent newIntent(Activity sender) {
        Intent i = new Intent(sender, IABUnlockCaregiverActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    @Override
    public void onStart() {
        super.onStart();
        Util.reportAnalyticsActivityStart(this);
    }

    @Override
    public void onStop() {
        Util.reportAnalyticsActivityStop(this);
        super.onStop();
    }

    // The helper object
    IabHelper mHelper;

    /**
     * Set true in only two places: when the inventory query finds the role on the profile, or when
     * the backend accepts a receipt. handleErrorOfReceiptValidation resets it to false.
     */
    boolean mIsUnlocked = false;
    /**
     * Only a successful validateReceipt clears this flag. updateUi tests it before mIsUnlocked, so
     * while it is set the restore button is what shows.
     */
    boolean mIsRestoreRequired = false; // a purchase exists but the user has no role yet
    /**
     * Holds the purchase found by the inventory query or returned by the purchase flow.
     * onRestoreButtonClicked sends this purchase's receipt.
     */
    Purchase mUnlockPurchase;

    /**
     * Created and registered only after billing setup succeeds, so onDestroy unregisters it only
     * when it is non-null.
     */
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Called after each queryInventoryAsync, whether from setup or from receivedBroadcast. A null
     * mHelper means onDestroy has already run, so the listener only hides the wait screen.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) {
                setWaitScreen(false);
                return;
            }
            if (result.isFailure()) {
                complain(getString(R.string.iab_error_cannot_query_inventory) + ": " + result);
                setWaitScreen(false);
                return;
            }
            // Null when the store reports no purchase of this SKU.
            mUnlockPurchase = inventory.getPurchase(UnlockCaregiverProduct.SKU_PREMIUM);

            boolean hasPurchase = (mUnlockPurchase != null && verifyDeveloperPayload(mUnlockPurchase));
            Log.d(TAG, "User is " + (hasPurchase ? "UNLOCKED: " + mUnlockPurchase : "NOT UNLOCKED"));
            // The flag is cleared before each decision, so every query works the state out again
            // from the profile role.
            mIsUnlocked = false;

            // Only the role on the user profile counts as bought.
            if (UnlockCaregiverProduct.doesCurrentUserHaveRole()) {
                mIsUnlocked = true;
                UnlockCaregiverProduct.setPurchased(getApplicationContext(), true);
            } else if (hasPurchase) {
                // The store purchase exists but the backend never granted the role; the restore
                // button resends that receipt.
                mIsRestoreRequired = true;
            }
            // The screen is redrawn before the wait overlay is hidden.
            updateUi();
            setWaitScreen(false);
        }
    };

    /**
     * IabHelper calls this listener once handleActivityResult has consumed the result of the flow
     * launched with RC_REQUEST.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) {
                setWaitScreen(false);
                return;
            }
            if (result.isFailure()) {
                // -1005: the user cancelled
                if (result.getResponse() != -1005)
                    complain(getString(R.string.iab_error_failed_to_purchase) + ": " + result);

                // The failure is sent to analytics even for a cancellation, which shows no dialog.
                Util.sendGAEvent(getApplication(), TAG, "Purchase Failed", String.valueOf(result));
                setWaitScreen(false);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain(getString(R.string.iab_error_failed_to_purchase_because_of_payload_verification_error));
                setWaitScreen(false);
                return;
            }
            // This is the only SKU the screen launches. Its receipt goes to the backend with the
            // thanks message as the success text.
            if (purchase.getSku().equals(UnlockCaregiverProduct.SKU_PREMIUM)) {
                mUnlockPurchase = purchase;
                // The wait screen stays visible until the validateReceipt callback hides it.
                validateReceipt(purchase, R.string.thanks_for_purchase);
            } else {
                Log.e(TAG, "unknown product");
                setWaitScreen(false);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.sendGAScreenName(getApplication(), this.getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.pref_iab_unlock_caregiver);

        mHelper = new IabHelper(this, null);
        mHelper.enableDebugLogging(false);

        setWaitScreen(true);

        // User.getUserProfile() blocks and returns its result, so it runs here off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the profile cannot be refreshed, a dialog appears whose OK button closes the
                // screen, and billing is never set up.
                if (!User.getUserProfile().isOk()) {
                    Log.e(TAG, "getUserProfile() => Error");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(IABUnlockCaregiverActivity.this);
                            builder.setMessage(R.string.cannot_refresh_user_profile);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            builder.show();
                        }
                    });
                    return;
                }

                UnlockCaregiverProduct.updatePurchaseFromUserProfileCache(getApplicationContext());

                // The screen may have closed while the profile request ran; in that case no
                // billing setup starts.
                if (!Util.isActivityAlive(IABUnlockCaregiverActivity.this)) {
                    return;
                }
                // The overlay is hidden before setup, so the inventory query runs without it; the
                // query's listener hides it again.
                setWaitScreen(false);

                // complain and the listeners post their UI work to the UI thread, so the thread
                // this callback arrives on does not matter.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            complain(getString(R.string.iab_error_while_setting_purchase_and_contact_developer) +
                                    " : " + result);
                            return;
                        }

                        // Setup can finish after onDestroy has set mHelper to null.
                        if (mHelper == null) return;

                        mBroadcastReceiver = new IabBroadcastReceiver(IABUnlockCaregiverActivity.this);
                        // The store sends this action when purchases change; receivedBroadcast
                        // then queries the inventory again.
                        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        registerReceiver(mBroadcastReceiver, broadcastFilter);

                        try {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            complain(getString(R.string.iab_error_cannot_query_inventory_because_of_another_async_operation_is_in_progress));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Queries the inventory again after a store purchase update. If a query or purchase is already
     * running, the helper throws and the user sees an alert instead.
     */
    @Override
    public void receivedBroadcast() {
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain(getString(R.string.iab_error_cannot_query_inventory_because_of_another_async_operation_is_in_progress));
        }
    }

    /**
     * Click handler for the purchase button. It passes an empty developer payload because
     * verifyDeveloperPayload ignores it. The store result comes back through onActivityResult
     * under RC_REQUEST.
     */
    public void onUpgradeAppButtonClicked(View arg0) {
        setWaitScreen(true);
        Util.sendGAEvent(getApplication(), TAG, "Click Button", "Purchase Item");

        try {
            mHelper.launchPurchaseFlow(this, UnlockCaregiverProduct.SKU_PREMIUM,
                    RC_REQUEST, mPurchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain(getString(R.string.iab_error_cannot_launch_purchase_flow_because_of_another_async_operation_is_in_progress));
            // The overlay is hidden here only when the flow could not start; otherwise
            // mPurchaseFinishedListener hides it.
            setWaitScreen(false);
        }
    }

    public void onRestoreButtonClicked(View arg0) {
        // Only an inventory query sets mUnlockPurchase, so restoring before a query has found a
        // purchase just logs and does nothing.
        if (mUnlockPurchase == null) {
            Log.e(TAG, "mUnlockPurchase is null");
            return;
        }

        setWaitScreen(true);
        Util.sendGAEvent(getApplication(), TAG, "Click Button", "Restore Item");

        // Same path as a purchase; only the success message differs.
        validateReceipt(mUnlockPurchase, R.string.iab_restore_done);
    }

    /**
     * Sends the receipt to the backend; only its "valid" answer marks the product bought.
     */
    private void validateReceipt(Purchase purchase, final int doneMessageResId) {
        // getOriginalJson supplies the store's receipt JSON unchanged for the backend to check.
        InAppBilling.validateReceiptInBackground(purchase.getOriginalJson(), new BackendCallback<Boolean>() {
            @Override
            public void done(Boolean isSuccess, BackendError e) {
                Log.w(TAG, "validateReceiptInBackground done: result = " + isSuccess);
                // A null answer fails this test just like false, and goes to the error path.
                if (isSuccess != null && isSuccess == true) {
                    mIsUnlocked = true;
                    mIsRestoreRequired = false;
                    UnlockCaregiverProduct.setPurchased(getApplicationContext(), true);

                    updateUi();
                    alert(getString(doneMessageResId));
                } else {
                    handleErrorOfReceiptValidation(e);
                }

                setWaitScreen(false);
            }
        });
    }

    /**
     * Clears both the flag and the stored purchased state, then redraws. Only the
     * already-registered and canceled-receipt error codes get a help dialog; a null error or any
     * other code shows nothing beyond the log.
     */
    private void handleErrorOfReceiptValidation(BackendError e) {
        Log.e(TAG, "handleErrorOfReceiptValidation()");
        mIsUnlocked = false;
        UnlockCaregiverProduct.setPurchased(getApplicationContext(), false);

        updateUi();

        if (e != null) {
            if (InAppBilling.ERROR_CODE_OF_ALREADY_REGISTERED_RECEIPT.equals(e.getCode())) {
                alert(getString(R.string.help_for_already_registered_receipt));
            } else if (InAppBilling.ERROR_CODE_OF_CANCELED_RECEIPT.equals(e.getCode())) {
                alert(getString(R.string.help_for_canceled_receipt));
            }
        }
    }

    /**
     * The OK button only closes the dialog; the neutral Ask button opens an e-mail intent through
     * Util.
     */
    public void onFaqButtonClicked(View arg0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.faq_n_ask);
        builder.setMessage(R.string.faq_n_ask_description);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.ask, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.sendEmailIntent(IABUnlockCaregiverActivity.this);
            }
        });
        builder.show();
    }

    /**
     * This request code is passed to launchPurchaseFlow; handleActivityResult uses it to recognise
     * the store's reply.
     */
    static final int RC_REQUEST = 10002;

    /**
     * The helper gets first claim on every result; results it does not handle go to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return;

        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The payload is not used; the backend validates the receipt.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * The broadcast receiver is unregistered before the helper is released. disposeWhenFinished
     * lets a running operation end; setting mHelper to null then makes the listeners stop early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    /**
     * Maps the two flags onto the buttons. Restore needed: restore visible, purchase disabled and
     * labelled not available. Unlocked: restore hidden, purchase disabled and labelled purchased.
     * Otherwise: restore hidden, purchase enabled.
     */
    public void updateUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button purchaseButton = (Button) findViewById(R.id.btPurchase);
                Button restoreButton = (Button) findViewById(R.id.btRestore);

                if (mIsRestoreRequired) {
                    restoreButton.setVisibility(View.VISIBLE);
                    purchaseButton.setEnabled(false);
                    purchaseButton.setText(R.string.purchase_not_available);
                } else {
                    restoreButton.setVisibility(View.GONE);
                    if (mIsUnlocked) {
                        purchaseButton.setEnabled(false);
                        purchaseButton.setText(R.string.purchased);
                    } else {
                        purchaseButton.setEnabled(true);
                        purchaseButton.setText(R.string.do_purchase);
                    }
                }
            }
        });
    }

    /**
     * Shows or hides the full-screen progress layout. It posts to the UI thread because callers
     * include the worker thread and billing callbacks.
     */
    void setWaitScreen(final boolean set) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBarLayout).setVisibility(set ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Logs the message, then shows it with an "Error: " prefix in a dialog.
     */
    void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    /**
     * The dialog is built on the calling thread but created and shown inside runOnUiThread.
     */
    void alert(String message) {
        final AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setPositiveButton(R.string.ok, null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bld.create().show();
            }
        });
    }
}
