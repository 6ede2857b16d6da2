/*
 * Stand-in for the Play in-app billing helper's Purchase (the billing service is not rebuilt): an
 * item bought through IabHelper.launchPurchaseFlow.
 */
package eldaren.gr1d.billingutil;

public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
