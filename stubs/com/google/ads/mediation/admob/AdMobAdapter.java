package com.google.ads.mediation.admob;

/**
 * Stand-in for the ad SDK's AdMob adapter, which is not rebuilt here: only its class names the
 * network extras of an AdRequest.
 */
public class AdMobAdapter {
}
