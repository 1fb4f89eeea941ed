/*
 * Supplies the main pager's pages: five tool fragments in fixed order, plus a paywall page last
 * for users without a subscription, so the count is 5 or 6. Only the current page is resumed. Page
 * titles are null because the tabs show icons instead.
 */
package net.beldenor.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.beldenor.ui.battery.BatteryFragment
import net.beldenor.ui.booster.BoosterFragment
import net.beldenor.ui.cooling.CpuCoolerFragment
import net.beldenor.ui.files.FilesFragment
import net.beldenor.ui.junk.TrashCleanerFragment
import net.beldenor.ui.noads.PaywallFragment
import net.beldenor.utils.TitledItem
import net.beldenor.utils.ads.SubscriptionManager

class MainPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The list is built once per adapter, so subscription state is read only when an adapter is
     * made.
     */
    private val fragments = arrayListOf<TitledItem>(
        BoosterFragment(), BatteryFragment(), CpuCoolerFragment(), TrashCleanerFragment(),
        FilesFragment()
    ).apply {
        // The paywall tab is only shown to users without a subscription
        if (!SubscriptionManager.isSubscribed()) {
            this.add(PaywallFragment())
        }
    }


    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int) = null

    override fun getItem(position: Int) = fragments[position] as Fragment
    /**
     * Returns the TitledItem so callers can read its level and active flag without a cast.
     */
    fun getFragmentAt(position: Int) = fragments[position]
}
