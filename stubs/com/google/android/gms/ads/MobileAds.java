// Stand-in for the ad service's start-up call, not the real Google Mobile Ads library.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    // The stand-in has no service to start.
    public static void initialize(Context context) {
    }
}
