/*
 * Runs the purchase screen for a single non-consumable ad-removal product. onCreate assembles the
 * billing public key, then on a background thread refreshes the user profile and syncs the cached
 * purchase state, starts IabHelper setup, registers a purchase-update receiver and queries the
 * inventory. The inventory listener decides between premium, restore-required and not-purchased
 * from the user's role and the store purchase. Purchase and restore both send the receipt JSON to
 * the backend and share the fields mIsPremium, mIsRestoreRequired and mPremiumPurchase. updateUi,
 * setWaitScreen and alert post their work to the UI thread, so callbacks arriving on any thread
 * can call them.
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
import obvetra.application.evvolin.iab_util.product.RemoveAdProduct;

// 광고 제거 상품의 인앱 구매 화면.
// 구매는 소비하지 않는 영구 상품이며, 영수증은 백엔드로 보내 검증한다.
public class IABRemoveAdActivity extends BaseActivityWithToolbar implements IabBroadcastReceiver.IabBroadcastListener {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_iab_remove_ad;
    }

    void loadData() {

    }

    void saveData() {

    }

    private static final String TAG = "IABRemoveAdActivity";

    public static Intent newIntent(Activity sender) {
        Intent i = new Intent(sender, IABRemoveAdActivity.class);
        // SINGLE_TOP makes a launch while this screen is already on top reuse that instance
        // instead of stacking a second purchase screen.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    // 공개키 조각을 돌려준다.
    private String getEncodedString(String str) {
        // Tests the argument against marker substrings in order and returns the fragment for the
        // first marker found, or the fixed fallback when none matches. Because earlier checks win,
        // an argument containing two markers gets the first one's fragment, so onCreate's
        // arguments must each hit the intended marker. Synchronizing on a null argument throws
        // NullPointerException.
        synchronized (str) {
            if (str.contains("8w1B")) {
                return "9w0B";
            }
            if (str.contains("j15kn")) {
                return "2jBM53SP" + "+yGbcKKPohJeZU1Ogxcnj15kndVwgF4nzx7VOgxcnAbxO08";
            }
            if (str.contains("F4C23T57")) {
                return "Au3TC7";
            }
            if (str.contains("stupid")) {
                return "1VP2eHIekrA5yI5p1A10V";
            }
            if (str.contains("kj8kj3")) {
                return "2eHIekrA5yI5pVOgxcnj15knoeOamWF9Q8ijBM5rA5" + "yI5p1AbxO08";
            }
            if (str.contains("h3elfw8lo")) {
                return "AoZlHjcXtrDw0H+VJjcR5ajxfanqg";
            }
            if (str.contains("5im3fl8")) {
                return "qMMAoZlHjKXtrDwOH+VJjcR5";
            }
            if (str.contains("nothing")) {
                return "ajxcanqgBN5iMk6X8G8dVwgF4nzx7VOgxcnj15knoeOamWF9Q8ijBM53SP+yGbcKKPohJeZU1VWeF5LwkOrHu8TqCzUXgAQ";
            }
            if (str.contains("ace2017")) {
                return "FghLFbxOjupH+r";
            }
            if (str.contains("AMcBCg")) {
                return "AQ" + "EFAAOCAQ" + "8AMIIBCgKCAQE";
            }
            if (str.contains("kj8kj3")) {
                return "3cLFbxO08";
            }
            if (str.contains("tDf2fK")) {
                return "d3fglgBd2H";
            }
            return "fvuwre0";
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Util.reportAnalyticsActivityStart(this);
    }

    @Override
    public void onStop() {
        // Analytics stop is reported before super.onStop, mirroring onStart, which reports after
        // super.onStart.
        Util.reportAnalyticsActivityStop(this);
        super.onStop();
    }

    // The helper object
    IabHelper mHelper;

    // 광고 제거 상품을 구매한 사용자인지 여부
    boolean mIsPremium = false;
    /**
     * Set only by the inventory listener and cleared only after a successful backend validation.
     * While it is true, updateUi shows the restore button and disables purchasing whatever
     * mIsPremium says.
     */
    boolean mIsRestoreRequired = false; //구매 내역은 있지만 롤이 없어 복원이 필요한 경우
    /**
     * Filled by each inventory query and by a successful purchase; onRestoreButtonClicked reads
     * its original JSON and does nothing while it is null.
     */
    Purchase mPremiumPurchase;

    // 구매 내역 변경 방송 수신기
    IabBroadcastReceiver mBroadcastReceiver;

    // 구매 내역 조회가 끝났을 때 호출된다.
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // mHelper is nulled in onDestroy, so a query finishing after the screen is destroyed
            // only hides the wait screen.
            if (mHelper == null) {
                setWaitScreen(false);
                return; // if app was finished while endless query.. do nothing
            }
            if (result.isFailure()) {
                complain(getString(R.string.iab_error_cannot_query_inventory) + ": " + result);
                setWaitScreen(false);
                return;
            }
            // Overwritten on every query, so a later query without the purchase leaves it null;
            // the null check below covers that case.
            mPremiumPurchase = inventory.getPurchase("obvetra.application.evvolin.remove_ad");

            // verifyDeveloperPayload returns true for any purchase, so hasPurchase comes down to
            // the purchase being non-null.
            boolean hasPurchase = (mPremiumPurchase != null && verifyDeveloperPayload(mPremiumPurchase));

            //유료 사용자여부 초기화
            new StringBuilder("User is ").append(hasPurchase ? "PREMIUM: " + mPremiumPurchase : "NOT PREMIUM");
            // Premium is recomputed on each query, and the role wins over the store purchase.
            // Example: no role but a purchase present gives mIsPremium false and
            // mIsRestoreRequired true, so updateUi shows the restore button. mIsRestoreRequired is
            // never reset here, so it stays true until a validation succeeds.
            mIsPremium = false;

            // 사용자에게 광고 제거 롤이 있으면 구매자로 처리한다.
            if (RemoveAdProduct.doesCurrentUserHaveRole()) {
                mIsPremium = true;
                RemoveAdProduct.setPurchased(getApplicationContext(), true);
            } else if (hasPurchase) {
                //롤은 없지만 구매 내역이 있으면 복원 절차를 거치도록 한다.
                mIsRestoreRequired = true;
            }
            // The buttons are updated before the wait screen is hidden, so the final state is
            // already in place when the overlay disappears.
            updateUi();
            setWaitScreen(false);
        }
    };

    // 구매가 끝났을 때 호출된다.
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            new StringBuilder("Purchase finished: ").append(result).append(", purchase: ").append(purchase);
            if (mHelper == null) {
                setWaitScreen(false);
                return; // if app was finished while endless purchase.. do nothing
            }
            if (result.isFailure()) {
                // -1005: 사용자가 구매를 취소함
                if (result.getResponse() != -1005)
                    complain(getString(R.string.iab_error_failed_to_purchase) + ": " + result);

                // This analytics event is sent for every failure, user cancellation included,
                // although only non-cancel failures show an error dialog.
                Util.sendGAEvent(getApplication(), "IABRemoveAdActivity", "Purchase Failed", String.valueOf(result));
                setWaitScreen(false);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain(getString(R.string.iab_error_failed_to_purchase_because_of_payload_verification_error));
                setWaitScreen(false);
                return;
            }
            // 구매한 sku 가 광고 제거 sku 와 맞는지 확인함.
            if (purchase.getSku().equals("obvetra.application.evvolin.remove_ad")) {
                mPremiumPurchase = purchase; //복원시를 대비해서 보관함.
                //서버에서 영수증 검증
                InAppBilling.validateReceiptInBackground(purchase.getOriginalJson(), new BackendCallback<Boolean>() {
                    @Override
                    public void done(Boolean isSuccess, BackendError e) {
                        Log.w(TAG, "validateReceiptInBackground done: result = " + isSuccess);
                        // isSuccess is a Boolean that may be null; testing for null before
                        // unboxing avoids a NullPointerException. A null result falls to the
                        // failure branch below.
                        if (isSuccess != null && isSuccess == true) {
                            mIsPremium = true;
                            mIsRestoreRequired = false;
                            RemoveAdProduct.setPurchased(getApplicationContext(), true);

                            //최신 데이터로 UI 업데이트
                            updateUi();

                            //구매 완료 알림
                            alert(getString(R.string.thanks_for_purchase));
                        }

                        if (isSuccess == null || !isSuccess) {
                            handleErrorOfReceiptValidation(e);
                        }

                        // Reached after both branches, so the wait screen is cleared whether
                        // validation succeeded or failed.
                        setWaitScreen(false);
                    }
                });
            } else {
                // A purchase for any other SKU changes no state and only hides the wait screen.
                Log.e(TAG, "unknown product");
                setWaitScreen(false);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //구글 애널리틱스 기록
        Util.sendGAScreenName(getApplication(), this.getClass().getSimpleName());

        //툴바설정
        getSupportActionBar().setTitle(R.string.pref_iab_remove_ad_title);

        // 공개키(Public Key)를 조각들로 조합
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG" + getEncodedString("3aeW8w1B7C");
        base64EncodedPublicKey += getEncodedString("dbuj45AMcBCgm");
        base64EncodedPublicKey += getEncodedString("DaAuF4C23T573TC7B5e");
        base64EncodedPublicKey += getEncodedString("6a7W9ECde83stupid");
        base64EncodedPublicKey += getEncodedString("sc5im3fl8eer");
        base64EncodedPublicKey += getEncodedString("42gsnothing78k");
        base64EncodedPublicKey += "yThmRrux1IHOE6p52KEsW643HhuLuA1gxQnsCOtwTihgPCfFAfVKp38n6iWdLO2g0Xe0HNmr12OHi+9D7jUz+7A5TMbsxqcuaA41SplCpqp";
        base64EncodedPublicKey += getEncodedString("dklslj23klfl23");
        base64EncodedPublicKey += getEncodedString("ace2017c8f2js3fsF58W2fgNS23");
        // A substring of this last literal is swapped by replace before it is appended.
        base64EncodedPublicKey += "JbvxlSaj6P4ddewmDWA19xv5vsuAzyUT2VGtQ84cabcdef0uFfqxddiOuDW+5j+1IhVswMQSNwIDAQAB".replace("abcdef0", "Iq");

        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        // 설정이 끝날 때까지 로딩 화면 표시
        setWaitScreen(true);

        // getUserProfile returns its result synchronously, so it runs on a new thread to keep it
        // off the UI thread. Dialogs and view changes from this thread go through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //사용자 프로필을 갱신한 후 캐시된 구매 정보를 반영한다.
                if (!User.getUserProfile().isOk()) {
                    Log.e(TAG, "getUserProfile() => Error");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(IABRemoveAdActivity.this);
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

                // The cached purchase flag is refreshed from the new profile before billing setup
                // starts.
                RemoveAdProduct.updatePurchaseFromUserProfileCache(getApplicationContext());

                // The screen may have been closed during the profile request; returning here skips
                // setup for a dead activity, and onDestroy still disposes mHelper.
                if (Util.isActivityAlive(IABRemoveAdActivity.this) == false) {
                    return;
                }
                setWaitScreen(false);

                // 결제 서비스 설정
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            complain(getString(R.string.iab_error_while_setting_purchase_and_contact_developer) +
                                    " : " + result);
                            return;
                        }

                        // Guards against onDestroy having nulled the helper while setup was in
                        // progress.
                        if (mHelper == null) return;

                        // 구매 내역 변경 방송 수신기 등록
                        mBroadcastReceiver = new IabBroadcastReceiver(IABRemoveAdActivity.this);
                        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        registerReceiver(mBroadcastReceiver, broadcastFilter);

                        // 설정 완료 후 구매 내역 조회
                        try {
                            // The first inventory query; the result arrives in
                            // mGotInventoryListener, which sets the flags and calls updateUi.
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
     * 구매 내역이 바뀌면 다시 조회한다.
     */
    @Override
    public void receivedBroadcast() {
        try {
            // A purchase-update broadcast triggers a fresh query, and the listener recomputes the
            // flags and buttons from the new inventory.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain(getString(R.string.iab_error_cannot_query_inventory_because_of_another_async_operation_is_in_progress));
        }
    }

    /**
     * 광고 제거 상품 구매를 시작한다.
     */
    public void onUpgradeAppButtonClicked(View arg0) {
        // The overlay is cleared by mPurchaseFinishedListener on every path, or by the catch below
        // if the flow cannot start.
        setWaitScreen(true);
        Util.sendGAEvent(getApplication(), "IABRemoveAdActivity", "Click Button", "Purchase Item");

        try {
            // The developer payload is empty, which matches verifyDeveloperPayload not checking
            // it. RC_REQUEST lets handleActivityResult in onActivityResult match the result to
            // this flow.
            mHelper.launchPurchaseFlow(this, "obvetra.application.evvolin.remove_ad",
                    RC_REQUEST, mPurchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain(getString(R.string.iab_error_cannot_launch_purchase_flow_because_of_another_async_operation_is_in_progress));
            setWaitScreen(false);
        }
    }

    /**
     * 기존 구매 영수증을 서버에서 다시 검증해 구매를 복원한다.
     */
    public void onRestoreButtonClicked(View arg0) {
        // Restore needs a store purchase from an inventory query or an earlier purchase; without
        // one the tap is only logged.
        if (mPremiumPurchase == null) {
            Log.e(TAG, "mPremiumPurchase is null");
            return;
        }

        setWaitScreen(true);
        Util.sendGAEvent(getApplication(), "IABRemoveAdActivity", "Click Button", "Restore Item");

        //서버에서 영수증 검증
        InAppBilling.validateReceiptInBackground(mPremiumPurchase.getOriginalJson(), new BackendCallback<Boolean>() {
            @Override
            public void done(Boolean isSuccess, BackendError e) {
                Log.w(TAG, "validateReceiptInBackground done: result = " + isSuccess);
                if (isSuccess != null && isSuccess == true) {
                    mIsPremium = true;
                    mIsRestoreRequired = false;
                    RemoveAdProduct.setPurchased(getApplicationContext(), true);

                    //최신 데이터로 UI 업데이트
                    updateUi();

                    //복원 완료 알림
                    alert(getString(R.string.iab_restore_done));
                }

                if (isSuccess == null || !isSuccess) {
                    handleErrorOfReceiptValidation(e);
                }

                setWaitScreen(false);
            }
        });
    }

    /**
     * Any failed validation, including a null result with no error, marks the user non-premium and
     * clears the stored purchased flag. mIsRestoreRequired is left as it was, so a visible restore
     * button stays. Only two backend error codes show a help dialog; other errors update the
     * buttons without a message.
     */
    private void handleErrorOfReceiptValidation(BackendError e) {
        Log.e(TAG, "handleErrorOfReceiptValidation()");
        mIsPremium = false;
        RemoveAdProduct.setPurchased(getApplicationContext(), false);

        //최신 데이터로 UI 업데이트
        updateUi();

        if (e != null) {
            if ("ALREADY_REGISTERED_RECEIPT".equals(e.getCode())) {
                alert(getString(R.string.help_for_already_registered_receipt));
            } else if ("CANCELED_RECEIPT".equals(e.getCode())) {
                alert(getString(R.string.help_for_canceled_receipt));
            }
        }
    }

    public void onFaqButtonClicked(View arg0) {
        // Shows the FAQ text; the neutral button opens an email intent to ask a question.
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
                Util.sendEmailIntent(IABRemoveAdActivity.this);
            }
        });
        builder.show();
    }

    //구매요청코드
    static final int RC_REQUEST = 10001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("onActivityResult(").append(requestCode).append(",").append(resultCode).append(",").append(data);
        // After onDestroy nulls the helper, results are dropped without reaching super.
        if (mHelper == null) return;

        // 결제 결과는 IabHelper 가 처리하고, 처리하지 않은 결과만 상위 클래스로 넘긴다.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 개발자 payload 는 사용하지 않고 영수증을 백엔드에서 검증하므로 항상 통과시킨다.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered and the helper nulled so late billing callbacks see mHelper
        // == null and stop early.
        super.onDestroy();

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    public void updateUi() {
        // Posted to the UI thread because it is called from billing and backend callbacks.
        // Restore-required wins over premium: restore shown and purchase disabled; otherwise
        // premium gives a disabled "purchased" button and non-premium an enabled buy button.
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
                    if (mIsPremium) {
                        //이미 구매함: 구매 버튼 비활성
                        purchaseButton.setEnabled(false);
                        purchaseButton.setText(R.string.purchased);
                    } else {
                        //구매 버튼 활성
                        purchaseButton.setEnabled(true);
                        purchaseButton.setText(R.string.do_purchase);
                    }
                }
            }
        });
    }

    // 웨이팅창 보여주기
    void setWaitScreen(final boolean set) {
        new StringBuilder("setWaitScreen(set=").append(set).append(")");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows or hides the progress overlay that covers the screen during setup,
                // purchase and validation.
                findViewById(R.id.progressBarLayout).setVisibility(set ? View.VISIBLE : View.GONE);
            }
        });
    }

    void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        // Logs the message and also shows it to the user with an "Error: " prefix.
        alert("Error: " + message);
    }

    void alert(String message) {
        // The builder is prepared on the calling thread, and only create and show are posted to
        // the UI thread.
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
