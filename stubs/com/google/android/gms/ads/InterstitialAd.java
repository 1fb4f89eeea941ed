// Stand-in for the ad service's interstitial ad, not the real Google Mobile Ads library: no ad
// server can be reached, so every load is answered "no fill" and no ad ever exists.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public interface LoadListener {
        void onAdLoaded(InterstitialAd ad);

        void onAdFailedToLoad(String reason);
    }

    private InterstitialAd() {
    }

    public static void load(Context context, String unitId, LoadListener listener) {
        // Fails synchronously, before load returns, whereas the real load calls back later.
        listener.onAdFailedToLoad("no fill");
    }

    // Shows the ad full screen and runs onHidden once it is gone.
    public void show(Runnable onHidden) {
        onHidden.run();
    }
}
