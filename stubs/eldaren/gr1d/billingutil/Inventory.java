/*
 * Stand-in for the Play in-app billing helper's Inventory (the billing service is not rebuilt):
 * the purchases owned and not yet consumed, by SKU.
 */
package eldaren.gr1d.billingutil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /** The owned purchase of the SKU, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    boolean erasePurchase(String sku) {
        return mPurchaseMap.remove(sku) != null;
    }
}
