package com.android.billingclient.api;

import android.app.Activity;

/**
 * Stand-in for the app store's billing client, which is not rebuilt here. No store answers, so
 * every purchase comes back unpaid.
 */
public class BillingClient {
    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(String productId, boolean paid);
    }

    public void launchBillingFlow(Activity activity, String productId, PurchasesUpdatedListener listener) {
        listener.onPurchasesUpdated(productId, false);
    }
}
