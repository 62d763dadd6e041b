package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's in-app billing service interface (the store's AIDL, not served
 * here), plain: it reaches no store and owns no purchase. Billing is reported as supported, the
 * purchase list is empty and every buy request answers "billing unavailable" (3), so nothing is
 * ever paid. Only the members the app's iab_util helper calls.
 *
 * Tests alone may add SKUs to {@link Stub#ownedSkusForTest} (empty at start): those then come
 * back from getPurchases as owned, and a buy request for them answers "item already owned" (7).
 * The app never writes that list.
 */
public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub {
        private static final String TAG = "IInAppBillingService";

        /**
         * Set by tests only. Starts empty: the store stand-in then owns nothing.
         */
        public static final List<String> ownedSkusForTest = new ArrayList<>();

        private static final IInAppBillingService sStore = new IInAppBillingService() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", ownedSkusForTest.contains(sku) ? 7 : 3);
                Log.w(TAG, "getBuyIntent(" + sku + "): stand-in store, nothing is sold");
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                for (String sku : ownedSkusForTest) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("orderId", "test." + sku);
                        json.put("packageName", packageName);
                        json.put("productId", sku);
                        json.put("purchaseTime", 0);
                        json.put("purchaseState", 0);
                        json.put("developerPayload", "");
                        json.put("purchaseToken", "test-token." + sku);
                    } catch (JSONException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                    skus.add(sku);
                    data.add(json.toString());
                    signatures.add("");
                }

                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }
        };

        /**
         * The binder is not used: every caller gets the in-process stand-in store.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            return sStore;
        }
    }
}
