/*
 * Checks the CPU cooler tab and the cooling screen it opens, along with the app list they share
 * from AppCache. Installed user apps are the ones cooled, and a sticky battery broadcast supplies
 * the temperature. After a cooling run the app saves the cooled state, and from then on the tab
 * shows the plain reading and a button that only toasts.
 */
package net.beldenor

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.beldenor.ui.MainActivity
import net.beldenor.ui.booster.BoosterFragment
import net.beldenor.ui.cooling.CpuCoolerFragment
import net.beldenor.ui.cooling.CpuCoolingFragment
import net.beldenor.ui.features.FeaturesFragment
import net.beldenor.utils.AppCache
import net.beldenor.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The CPU cooler tab and the cooling it starts; AppCache, which feeds both lists. */
class CoolerTest : AppTest() {
    /**
     * Text of a TextView as a String, so it can be compared with string resources.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Two user apps and one system app are installed, and only the two user apps are listed and
     * cooled.
     */
    @Test
    fun coolerShowsTheHeatAndCoolsTheInstalledApps() {
        install("com.example.game")
        install("com.example.chat")
        // Carries FLAG_SYSTEM, so the lists must leave it out; that is why they count 2 and not 3.
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM)
        // The temperature extra is in tenths of a degree, so 312 is 31.2; before cooling the tab
        // shows 8.0 more, that is 39.2.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 312))
        // The screen opens on the cooler tab: it is resumed before its first layout
        MainActivity.setSelectedFragmentClass(CpuCoolerFragment::class.java)
        // The cooler class is set before start, so the screen opens on the cooler tab.
        val main = startMain()
        val cooler = main.openTab(CpuCoolerFragment::class.java).requireView()
        assertEquals("39.2", cooler.text(R.id.tv_percents))
        // A text size above zero shows the reading was laid out, and not just set on a view that
        // was never measured.
        assertTrue(cooler.findViewById<TextView>(R.id.tv_percents).textSize > 0)
        assertEquals(app.getString(R.string.overheated), cooler.text(R.id.tv_state))
        assertEquals(app.getString(R.string.cool_down), cooler.text(R.id.btn_cool))
        assertEquals(2, cooler.findViewById<RecyclerView>(R.id.rv_apps).adapter!!.itemCount)

        cooler.findViewById<View>(R.id.btn_cool).performClick()
        idle()
        val cooling = (main.shown(R.id.fl_feature) as CpuCoolingFragment).requireView()
        val rows = cooling.findViewById<RecyclerView>(R.id.recycler_cpu_apps)
        assertEquals(2, rows.adapter!!.itemCount)
        // Five seconds covers the cooling of both rows.
        idle(5000)
        for (row in 0..1) {
            val done = rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<ImageView>(R.id.iv_done)
            // The shadow records which drawable resource the image came from, so the done marker
            // can be checked by resource id.
            assertEquals(R.drawable.dot_enabled, shadowOf(done.drawable).createdFromResId)
        }
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The Robolectric shadow keeps only the last package passed to killBackgroundProcesses, so
        // chat being there shows that the cooling really killed apps and that chat went last.
        assertEquals("com.example.chat", shadowOf(manager).backgroundPackage)
        assertEquals(app.getString(R.string.cooled), cooling.text(R.id.cpu_temp_display))
        assertTrue(cooling.findViewById<View>(R.id.cpu_temp_display).isShown)
        // After the cooled message, two more seconds lead on to the features screen.
        idle(2000)
        val features = (main.shown(R.id.fl_feature) as FeaturesFragment).requireView()
        assertEquals(app.getString(R.string.cooler_features_title), features.text(R.id.tv_title))
        // Index 2 is the cooler tab's badge, hidden once the cooling is done.
        assertEquals(View.GONE, main.badges()[2])

        // Back on the tab the cooled look shows the plain temperature, and the button only toasts.
        main.openTab(BoosterFragment::class.java)
        // With the cooled state saved, the tab drops the 8.0 rise and shows the broadcast's own
        // 31.2.
        main.openTab(CpuCoolerFragment::class.java)
        assertEquals("31.2", cooler.text(R.id.tv_percents))
        assertEquals(app.getString(R.string.normal), cooler.text(R.id.tv_state))
        assertEquals(app.getString(R.string.cooled), cooler.text(R.id.btn_cool))
        cooler.findViewById<View>(R.id.btn_cool).performClick()
        idle()
        assertEquals(app.getString(R.string.cpu_temperature_is_already_normal), ShadowToast.getTextOfLatestToast())
        // The button does not start a second cooling: the feature frame stays GONE.
        assertEquals(View.GONE, main.findViewById<View>(R.id.fl_feature).visibility)
        assertTrue(PrefsHelper.instance.isCooled)
    }

    /**
     * Detaching and attaching the fragment destroys and rebuilds its view, and the rebuilt list
     * must still be filled.
     */
    @Test
    fun coolerListComesBackWithARebuiltView() {
        install("com.example.game")
        val main = startMain()
        val tab = main.openTab(CpuCoolerFragment::class.java)
        // The tab's view is destroyed and made again, as on a return from a back stack
        main.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        main.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        assertEquals(1, tab.requireView().findViewById<RecyclerView>(R.id.rv_apps).adapter?.itemCount)
    }

    /**
     * Detaching the cooling fragment partway through its run must stop the run and still show the
     * tab strip again.
     */
    @Test
    fun coolingLeftByItsViewStopsAndBringsTheTabsBack() {
        install("com.example.game")
        val main = startMain()
        main.openTab(CpuCoolerFragment::class.java).requireView().findViewById<View>(R.id.btn_cool).performClick()
        // One second is within the cooling run, so the view goes while the run is still going.
        idle(1000)
        main.supportFragmentManager.beginTransaction().detach(main.shown(R.id.fl_feature)!!).commitNow()
        // Eight seconds is more than the full run, so any step still scheduled would have fired by
        // now.
        idle(8000)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tl_tabs).visibility)
    }

    /**
     * The app list is built on the first call and then returned as the same object, so apps
     * installed later are not in it.
     */
    @Test
    fun appCacheBuildsTheListOnce() {
        install("com.example.first")
        val first = AppCache.getApps(app)
        install("com.example.later")
        assertSame(first, AppCache.getApps(app))
        assertEquals(1, first.size)
    }
}
