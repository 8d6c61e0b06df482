package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's banner size, which is not rebuilt here: a width and height in dp.
 */
public class AdSize {
    /** Full width, height chosen by the ad server: both -1 here. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -1);
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner is 50 dp high here. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
