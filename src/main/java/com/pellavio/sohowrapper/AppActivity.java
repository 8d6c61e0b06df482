package com.pellavio.sohowrapper;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;

/**
 * Base of the AppCompat screens: sets the screen's layout, owns its Ads and sells the donation
 * that turns them off.
 */
public abstract class AppActivity extends AppCompatActivity {
    private static final String DONATION = "donation";
    private MyConfig config;
    private Ads ads;

    /**
     * The layout the screen shows.
     */
    public abstract int getRootView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getRootView());
        config = new MyConfig(this);
        ads = new Ads(this, config);
        ads.initAds(config.getNPA());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ads.resume();
    }

    @Override
    protected void onPause() {
        ads.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ads.destroy();
        super.onDestroy();
    }

    /**
     * Asks the store for the donation. Once it is paid, it is stored and the ads go.
     */
    public void buy() {
        new BillingClient().launchBillingFlow(this, DONATION, new BillingClient.PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(String productId, boolean paid) {
                if (!paid) return;
                config.setDonated(true);
                ads.show(false);
            }
        });
    }
}
