// Stand-in for the ad service's banner view, not the real Google Mobile Ads library: a plain,
// empty FrameLayout, since no ad server can be reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignores the adSize and adUnitId attributes that the real AdView reads.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The stand-in has no banner to load; the view stays empty.
    public void loadAd() {
    }
}
