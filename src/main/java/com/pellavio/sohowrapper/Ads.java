/*
 * Shows an AdMob banner and a donate button when the user has not donated, and hides both
 * otherwise. The constructor finds the layout views, wires the button to the activity's buy flow
 * and adds a banner sized to the screen width, but it loads nothing. An ad is requested by
 * initAds, which show(true) calls with the stored npa choice. resume, pause and destroy pass
 * lifecycle calls to the banner and do nothing when no banner was made, while the static privacy
 * policy dialog is what writes the npa choice.
 */
package com.pellavio.sohowrapper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Ads {

    private static final boolean SHOW_PP_ON_START = false;
    private LinearLayout buyButton;
    private LinearLayout adLayout;
    private AdView adView = null;
    private final MyConfig prefs;

    /**
     * Returns at once when no banner exists, as after a donation or when the layout lacks the
     * wrapper views. With NPA true the request carries the AdMob extra "npa"="1", which asks for
     * non-personalized ads; otherwise a plain request is built.
     */
    public void initAds(boolean NPA) {
        if(adView == null) return;
        AdRequest.Builder adReqs = new AdRequest.Builder();
        if (NPA) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adReqs.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest request = adReqs.build();
        adView.loadAd(request);
    }

    public void resume() { //(Resume for ads)
        if (adView != null) {
            adView.resume();
        }
    }

    public void pause() { //(Pause for ads)
        if (adView != null) {
            adView.pause();
        }
    }

    public void destroy() { //(Destroy for ads)
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Switches both the donate button and the banner wrapper between VISIBLE and GONE, checking
     * each view for null on its own.
     */
    public void show(boolean show) {
        if (buyButton != null)
            buyButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (adLayout != null)
            adLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // Each call with true loads a new ad, with the npa extra when the user chose it.
        if (show && adView != null) {
            initAds(prefs.getNPA());
        }
    }

    /**
     * Only creates and attaches the banner; show(true) or initAds must follow before any ad
     * appears.
     */
    public Ads(AppActivity a, final MyConfig prefs) {
        this.prefs = prefs;
        boolean ads = !prefs.getDonated();

        adLayout = a.findViewById(R.id.adwrp);
        buyButton = a.findViewById(R.id.donate);
        LinearLayout ad = a.findViewById(R.id.ad);

        // If either wrapper view is missing from the layout, construction stops here and adView
        // stays null, so every later banner call is skipped.
        if (adLayout == null || buyButton == null) return;

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a.buy();
            }
        });

        // Admob banner
        try {
            if (ads) {

                adView = new AdView(a);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(getAdSize(a));
                ad.addView(adView);

                buyButton.setVisibility(View.VISIBLE);
                adLayout.setVisibility(View.VISIBLE);
            } else {
                buyButton.setVisibility(View.GONE);
                adLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            buyButton.setVisibility(View.GONE);
            Log.e("ADMOB", e.toString());
        }

    }

    /**
     * In mandatory mode the dialog is skipped once getPP reports true, cannot be dismissed by back
     * or an outside touch, and stores the answer: agree clears npa and not agree sets it, which
     * initAds then follows. The non-mandatory form always shows, with a single close button, and
     * changes no setting.
     */
    public static void showPrivatePolicy(Context context, MyConfig prefs, boolean mandatory) {
        if (prefs.getPP() && mandatory) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(!mandatory);

        WebView wv = new WebView(context);
        wv.loadUrl("file:///android_asset/privacy_policy.html");
        builder.setView(wv);

        if (mandatory) {
            DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    prefs.setNPA(false);
                }
            };

            DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    prefs.setNPA(true);
                }
            };

            builder.setPositiveButton(R.string.agree, okClick);
            builder.setNegativeButton(R.string.not_agree, cancelClick);
        } else {
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        builder.show();
    }

    /**
     * Converts the screen width from pixels to dp, because the adaptive banner size is given in
     * dp; for example 1080 px at density 2.625 gives 411 dp after truncation.
     */
    private AdSize getAdSize(AppActivity a) {
        Display display = a.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(a, adWidth);
    }


}
