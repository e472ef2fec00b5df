// Stand-in for Google Mobile Ads' AdSize: the anchored adaptive banner height for a width in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Width bands only; the real SDK also weighs screen height.
        int height = width < 468 ? 50 : (width < 728 ? 60 : 90);
        return new AdSize(width, height);
    }

    public int getHeight() {
        return height;
    }
}
