/*
 * Stand-in for the Play in-app billing helper (IabHelper of Google's billing sample; the billing
 * service is not rebuilt). It answers unpaid: setup succeeds, the inventory holds no purchase, a
 * purchase flow ends in a failure result and charges nothing, and nothing is consumed. Only a test
 * in this package can set sPaid: then a purchase flow succeeds with a Purchase of the requested
 * SKU, the inventory holds it until it is consumed, and consuming it succeeds.
 * Results are delivered on the main thread; none after dispose().
 */
package eldaren.gr1d.billingutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Paid purchases: for tests only (package-private; no setting or main code changes it). */
    static boolean sPaid = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Inventory mInventory = new Inventory();
    private boolean mDisposed = false;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), mInventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            @Override
            public void run() {
                if (sPaid) {
                    Purchase purchase = new Purchase(sku);
                    mInventory.addPurchase(purchase);
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mInventory.erasePurchase(purchase.getSku())) {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                } else {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
                }
            }
        });
    }

    /** No purchase screen is started, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable delivery) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    delivery.run();
                }
            }
        });
    }
}
