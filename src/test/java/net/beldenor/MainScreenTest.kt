/*
 * Covers the main screen: its six tabs and their titles and badges, the shared loading flag, the
 * subscription that removes ads, and the features screen shown after a process ends. The tests set
 * saved progress in PrefsHelper and then read the pager adapter, view visibility, or private
 * TabLayout state through reflection. Features that are done decide both the badges and what the
 * features screen offers next.
 */
package net.beldenor

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.android.billingclient.api.BillingClient
import com.google.android.material.tabs.TabLayout
import net.beldenor.ui.MainActivity
import net.beldenor.ui.MainPagerAdapter
import net.beldenor.ui.battery.BatteryFragment
import net.beldenor.ui.booster.BoosterFragment
import net.beldenor.ui.cooling.CpuCoolerFragment
import net.beldenor.ui.files.FilesFragment
import net.beldenor.ui.junk.TrashCleanerFragment
import net.beldenor.ui.noads.PaywallFragment
import net.beldenor.utils.LoadingState
import net.beldenor.utils.PrefsHelper
import net.beldenor.utils.TitledItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tabs of the main screen, the no-ads tab and the features screen shown after a process. */
class MainScreenTest : AppTest() {
    private val prefs = PrefsHelper.instance

    /**
     * Lists the page classes in pager order by asking the adapter for each item.
     */
    private fun MainActivity.tabClasses() =
        (pager().adapter as MainPagerAdapter).let { a -> (0 until a.count).map { a.getItem(it).javaClass } }

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /**
     * Finds a view inside whichever fragment the feature frame is showing; the !! fails if the
     * frame shows none.
     */
    private fun MainActivity.feature(id: Int) = shown(R.id.fl_feature)!!.requireView().findViewById<TextView>(id)

    /**
     * Only the boosted flag is set, so the booster badge is gone. The files tab shows no badge
     * either, while the battery, cooler, cleaner and no-ads tabs do.
     */
    @Test
    fun tabsShowTheirTitleAndTheirBadgeWhileTheirFeatureIsNotDone() {
        prefs.setBoosted()
        val main = startMain()
        assertEquals(listOf(BoosterFragment::class.java, BatteryFragment::class.java, CpuCoolerFragment::class.java,
            TrashCleanerFragment::class.java, FilesFragment::class.java, PaywallFragment::class.java), main.tabClasses())
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE), main.badges())
        assertEquals(app.getString(R.string.charge_booster_title), main.title)
        // Going in reverse changes the tab on every step, so the title must follow each opened
        // tab.
        for (cls in main.tabClasses().reversed()) {
            assertEquals(app.getString((main.openTab(cls) as TitledItem).title), main.title)
        }

        // Showing a features screen makes the feature frame visible, and switching tabs hides it
        // again.
        MainActivity.setFeatureState(R.string.boost_features_title)
        assertEquals(View.VISIBLE, main.visibility(R.id.fl_feature))
        main.openTab(TrashCleanerFragment::class.java)
        assertEquals(View.GONE, main.visibility(R.id.fl_feature))
    }

    /**
     * Setting the loading flag to its current value must not notify observers, or restyling the
     * tabs could set it again and loop.
     */
    @Test
    fun loadingStateSetsOnlyAChangedValue() {
        var notified = 0
        // Fails after 100 notifications, so an endless loop ends as a test failure instead of a
        // hang.
        val counter = Observer<Boolean> { check(++notified < 100) { "the tabs restyle without end" } }
        LoadingState.loadingState.observeForever(counter)
        try {
            startMain()
            val before = notified
            // The value is already false after start, so a correct setter leaves the count
            // unchanged.
            LoadingState.setLoading(false)
            assertEquals(before, notified)
        } finally {
            // The flag is shared, so a forever observer must be removed here or it would keep
            // counting in later tests.
            LoadingState.loadingState.removeObserver(counter)
        }
    }

    /**
     * A tap on subscribe alone changes nothing. Once the purchase completes, the banner goes and
     * the pager is rebuilt with five tabs.
     */
    @Test
    fun onlyAPaidSubscriptionDropsTheBannerAndTheNoAdsTab() {
        val main = startMain()
        assertEquals(View.VISIBLE, main.visibility(R.id.ad_container))
        main.openTab(PaywallFragment::class.java).requireView().findViewById<View>(R.id.btn_subscribe).performClick()
        idle()
        assertEquals(View.VISIBLE, main.visibility(R.id.ad_container))
        assertEquals(6, main.pager().adapter!!.count)
        val tabs = main.findViewById<TabLayout>(R.id.tl_tabs)
        // Reads the TabLayout's private listener list, to check that rebuilding does not pile up
        // listeners.
        val listeners = TabLayout::class.java.getDeclaredField("selectedListeners").apply { isAccessible = true }
        val listening = (listeners.get(tabs) as List<*>).size

        BillingClient.completePurchaseForTest()
        idle()
        // The rebuilt tabs drop the old pages' listeners
        assertEquals(listening, (listeners.get(tabs) as List<*>).size)
        assertEquals(View.GONE, main.visibility(R.id.ad_container))
        // The no-ads page is gone, leaving five tabs.
        assertEquals(5, main.tabClasses().size)
        assertTrue(main.tabClasses().none { it == PaywallFragment::class.java })
    }

    /**
     * The features screen offers the first feature not yet done; with all four done it offers the
     * Files tab, and once files are deleted too it closes at once.
     */
    @Test
    fun featuresScreenOffersAFeatureNotDoneElseFilesElseReturns() {
        // Battery boosting is the only feature of the four left undone.
        prefs.setBoosted(); prefs.markCooled(); prefs.setCleaned()
        val main = startMain()
        // One feature left: it is offered under the finished one's title, and the title leads back
        MainActivity.setFeatureState(R.string.cooler_features_title)
        assertEquals(app.getString(R.string.cooler_features_title), main.feature(R.id.tv_title).text.toString())
        assertEquals(app.getString(R.string.battery_features), main.feature(R.id.tv_feature).text.toString())
        // Clicking the title closes the features screen and goes back to the tabs.
        main.feature(R.id.tv_title).performClick()
        assertEquals(View.GONE, main.visibility(R.id.fl_feature))

        // All four done: the files are offered and the button opens the Files tab
        prefs.markBatteryBoosted()
        MainActivity.setFeatureState(R.string.battery_features_title)
        assertEquals(app.getString(R.string.files_features), main.feature(R.id.tv_feature).text.toString())
        assertEquals(app.getString(R.string.files_features_sub), main.feature(R.id.tv_sub).text.toString())
        // The button moves the pager to the Files tab and closes the features screen.
        main.feature(R.id.btn_feature).performClick()
        idle()
        assertEquals(View.GONE, main.visibility(R.id.fl_feature))
        assertEquals(FilesFragment::class.java, main.tabClasses()[main.pager().currentItem])

        // Files deleted too: nothing is left to offer, straight back to the tabs
        prefs.markFilesDeleted()
        MainActivity.setFeatureState(R.string.files_features_title)
        // With everything done, the features screen never shows: the frame stays GONE.
        assertEquals(View.GONE, main.visibility(R.id.fl_feature))
    }
}
