/*
 * A tab page whose button starts the no-ads purchase through SubscriptionManager. isActive asks
 * the billing state on every access, so the badge clears once the product is paid. Every activity
 * result, whatever its request code, goes on to SubscriptionManager, which passes it to the
 * billing client to finish a purchase flow started here.
 */
package net.beldenor.ui.noads

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_paywall.*
import net.beldenor.R
import net.beldenor.utils.TitledItem
import net.beldenor.utils.ads.SubscriptionManager

/**
 * The no-ads tab, shown to users without a subscription.
 */
class PaywallFragment : Fragment(R.layout.fragment_paywall), TitledItem {
    override val title: Int
        get() = R.string.no_ads_title

    override val level: Int
        get() = R.drawable.menu_noads_selector

    override val isActive: Boolean
        get() = SubscriptionManager.isSubscribed()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btn_subscribe.setOnClickListener {
            SubscriptionManager.subscribe(requireActivity())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SubscriptionManager.onActivityResult(requestCode, resultCode, data)
    }
}
