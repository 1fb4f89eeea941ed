/*
 * Keeps at most one loaded interstitial, and the flags around it, in this object. load runs one
 * request at a time. Its callback either shows the ad at once for a waiting forced show, or stores
 * it and announces it to the delegate if preloadAd asked. showInterstitial takes the stored ad, so
 * each ad shows once, and it always ends by calling the delegate's onAdHidden, either now or after
 * the ad closes.
 */
package net.beldenor.utils.ads

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import java.lang.ref.WeakReference

/**
 * Loads and shows the ads through the ad service (a stand-in in stubs/). Subscribed users get
 * none.
 */
object AdsManager {
    private const val INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

    private var interstitial: InterstitialAd? = null
    private var loading = false
    // preloadAd asked to tell the delegate once the ad is there.
    private var preloading = false
    // A forced show found the ad still loading: it is shown as soon as it loads.
    private var pendingShow = false
    /**
     * Held weakly so that a screen set as delegate can be collected; with the delegate gone,
     * announceLoaded returns without clearing preloading, so the next delegate that is set still
     * gets onAdLoaded.
     */
    private var delegate: WeakReference<AdsDelegate>? = null

    fun initialize(context: Context) {
        MobileAds.initialize(context.applicationContext)
    }

    fun setDelegate(delegate: AdsDelegate) {
        this.delegate = WeakReference(delegate)
        if (interstitial != null) announceLoaded()
    }

    fun preloadAd(activity: Activity, unitId: String) {
        preloading = true
        if (interstitial != null) announceLoaded() else load(activity, unitId)
    }

    @JvmOverloads
    fun loadInterstitial(context: Context, unitId: String? = null) {
        load(context, unitId ?: INTERSTITIAL_UNIT_ID)
    }

    private fun announceLoaded() {
        val listener = delegate?.get() ?: return
        // Without a preload request nothing is announced, so setDelegate alone never causes
        // onAdLoaded.
        if (!preloading) return
        preloading = false
        listener.onAdLoaded()
    }

    private fun load(context: Context, unitId: String) {
        // No loads for subscribers, at most one stored ad, and one request in flight.
        if (SubscriptionManager.isSubscribed() || interstitial != null || loading) return
        loading = true
        InterstitialAd.load(context, unitId, object : InterstitialAd.LoadListener {
            override fun onAdLoaded(ad: InterstitialAd) {
                loading = false
                if (pendingShow) {
                    pendingShow = false
                    // A forced show uses the ad at once without storing it, so the ad never
                    // reaches interstitial or the delegate, and its close callback does nothing.
                    ad.show {}
                } else {
                    interstitial = ad
                    announceLoaded()
                }
            }

            override fun onAdFailedToLoad(reason: String) {
                loading = false
                preloading = false
                pendingShow = false
            }
        })
    }

    /**
     * Shows the loaded interstitial and tells the delegate once it is hidden. With none loaded the
     * delegate is told at once, so the flow goes on; a forced show then waits for the ad still
     * loading.
     */
    @JvmOverloads
    fun showInterstitial(delegate: AdsDelegate, force: Boolean = false) {
        val ad = interstitial
        if (ad == null || SubscriptionManager.isSubscribed()) {
            // For example, force while a request is in flight sets pendingShow, and the ad shows
            // when it arrives; without force, or with no request running, the flag is cleared
            // instead. Either way the delegate hears onAdHidden now.
            pendingShow = force && loading && !SubscriptionManager.isSubscribed()
            delegate.onAdHidden()
            return
        }
        // Cleared before showing, so a second call during the show cannot show the same ad again.
        interstitial = null
        ad.show {
            delegate.onAdClosed()
            delegate.onAdHidden()
        }
    }

    // Drops a forced show still waiting from an earlier screen.
    fun resetPendingShow() {
        pendingShow = false
    }

    // Banners only for users without a subscription.
    fun loadBanner(adView: AdView) {
        if (SubscriptionManager.isSubscribed()) {
            adView.visibility = View.GONE
        } else {
            adView.loadAd()
        }
    }
}
