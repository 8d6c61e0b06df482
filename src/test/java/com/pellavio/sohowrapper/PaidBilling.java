package com.pellavio.sohowrapper;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test code only: makes the billing stand-in answer paid, for the tests of a paid donation.
 */
@Implements(BillingClient.class)
public class PaidBilling {
    @Implementation
    protected void launchBillingFlow(Activity activity, String productId,
                                     BillingClient.PurchasesUpdatedListener listener) {
        listener.onPurchasesUpdated(productId, true);
    }
}
