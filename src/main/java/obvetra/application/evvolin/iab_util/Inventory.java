package obvetra.application.evvolin.iab_util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, by SKU, as filled by IabHelper.queryInventoryAsync.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /**
     * Returns null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
