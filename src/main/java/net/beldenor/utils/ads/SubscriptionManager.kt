/*
 * Asks the billing client about one product id and starts its purchase. The init block registers
 * the purchase listener when the object is first used; a paid purchase then calls the single
 * callback from setSubscriptionCallback, and each new callback replaces the previous one.
 * isSubscribed asks the client again on every call.
 */
package net.beldenor.utils.ads

import android.app.Activity
import android.content.Intent
import com.android.billingclient.api.BillingClient

/**
 * The no-ads subscription, as the billing service (a stand-in in stubs/) knows it.
 */
object SubscriptionManager {
    private const val PRODUCT_ID = "no_ads"

    private var subscriptionCallback: (() -> Unit)? = null

    init {
        BillingClient.setPurchaseListener { paid ->
            if (paid) subscriptionCallback?.invoke()
        }
    }

    fun isSubscribed(): Boolean = BillingClient.isPaid(PRODUCT_ID)

    // Runs when a subscription starts.
    fun setSubscriptionCallback(callback: () -> Unit) {
        subscriptionCallback = callback
    }

    fun subscribe(activity: Activity) {
        BillingClient.launchPurchase(activity, PRODUCT_ID)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        BillingClient.handleActivityResult(requestCode, resultCode, data)
    }
}
