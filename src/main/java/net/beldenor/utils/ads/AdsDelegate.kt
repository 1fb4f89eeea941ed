/*
 * Callbacks from AdsManager; only onAdHidden must be implemented, and the other two default to
 * nothing.
 */
package net.beldenor.utils.ads

/**
 * Told about an interstitial: loaded (by preloadAd), closed by the user, and hidden. onAdHidden
 * also comes when no ad could be shown, so the caller's flow always goes on.
 */
interface AdsDelegate {
    fun onAdLoaded() {}

    fun onAdClosed() {}

    fun onAdHidden()
}
