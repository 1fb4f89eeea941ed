/*
 * Drives the booster and trash cleaner from a started MainActivity under Robolectric, stepping the
 * clock and checking screens, stored flags and system calls. The booster test sets the shadow
 * ActivityManager's memory from the host's /proc/meminfo so that the used figure shown after the
 * run can be predicted. The trash tests install many packages and poll the cleaning list every 50
 * ms to see rows marked and removed in order. They also cut runs off by detaching the fragment or
 * by recreating the activity.
 */
package net.beldenor

import android.app.ActivityManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.beldenor.ui.MainActivity
import net.beldenor.ui.features.FeaturesFragment
import net.beldenor.ui.junk.JunkFragment
import net.beldenor.ui.junk.TrashCleanerFragment
import net.beldenor.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The booster and trash processes, from their tab's button to the features screen. */
class ProcessTest : AppTest() {
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fails unless the features container is visible, and the cast fails if another fragment is
     * shown there, so a caller gets a title only from a showing FeaturesFragment.
     */
    private fun MainActivity.featuresTitle(): String {
        assertEquals(View.VISIBLE, findViewById<View>(R.id.fl_feature).visibility)
        return (shown(R.id.fl_feature) as FeaturesFragment).requireView().findViewById<TextView>(R.id.tv_title).text.toString()
    }

    @Test
    fun boosterOptimizesKillsBackgroundAppsAndOffersFeatures() {
        install("com.example.user")
        // Memory in step with the host's /proc/meminfo, which the booster reads for the total
        val totalKb = File("/proc/meminfo").readLines().first().filter { it.isDigit() }.toLong()
        // Three quarters of the total in MB, rounded down to whole thousands so the figure shown
        // later is even: 16,000,000 kB gives 15,625 MB, times 3 is 46,875, divided by 4 is 11,718,
        // and rounding down gives 11,000.
        val usedMb = totalKb / 1024 * 3 / 4 / 1000 * 1000
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // totalMem is in bytes and 0x100000 bytes is one MB, so used memory comes out at
            // exactly usedMb; with 11,000 MB used, availMem is totalMem less 11,534,336,000.
            totalMem = totalKb * 1024; availMem = totalMem - usedMb * 0x100000
        })
        val main = startMain()
        idle(1100)
        // Before optimizing the usage is shown scaled up
        assertTrue(main.text(R.id.textView6).replace(',', '.').toDouble() > usedMb / 1000.0)
        assertTrue(main.text(R.id.text_running_process_count).toInt() > 0)

        main.findViewById<Button>(R.id.optbutton).performClick()
        assertEquals(app.getString(R.string.optimizing), main.text(R.id.optbutton))
        idle(1000)
        assertTrue(main.text(R.id.boost_actions_text) in app.resources.getStringArray(R.array.boost_actions))
        idle(6000)
        assertTrue(PrefsHelper.instance.isBoosted())
        // Robolectric's ActivityManager shadow records the package last passed to
        // killBackgroundProcesses, so this shows the installed app was the one killed.
        assertEquals("com.example.user", shadowOf(am).backgroundPackage)
        assertEquals(app.getString(R.string.optimized), main.text(R.id.optbutton))
        // After the run the scaled-up usage drops to the real figure with one decimal and a comma
        // separator, so 11,000 MB used shows as 11,0.
        assertEquals("${usedMb / 1000},0", main.text(R.id.textView6))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tl_tabs).visibility)
        assertEquals(View.GONE, main.badges()[0])
        assertEquals(app.getString(R.string.boost_features_title), main.featuresTitle())
    }

    @Test
    fun boosterLeftWhileOptimizingStopsItsTimers() {
        val c = mainController()
        idle(1100)
        c.get().findViewById<Button>(R.id.optbutton).performClick()
        // The activity is destroyed straight after the click, with the run begun; the test asserts
        // nothing and fails only if the later clock ticks throw.
        c.pause().stop().destroy()
        // The circle and action timers would tick on into the destroyed views
        idle(5000)
    }

    @Test
    fun trashCleansTheAppPathsOneByOne() {
        install("com.example.one")
        install("com.example.two")
        // More rows than the screen shows, so rows of removed files are recycled
        repeat(20) { install("com.example.app$it") }
        val main = startMain()
        val tab = main.openTab(TrashCleanerFragment::class.java)
        tab.requireView().findViewById<View>(R.id.btn_clean).performClick()
        idle()
        val junk = (main.shown(R.id.fl_feature) as JunkFragment).requireView()
        // Item animations would drive Robolectric's clock on by whole frames and skip steps
        val list = junk.findViewById<RecyclerView>(R.id.rv_junk)!!.apply { itemAnimator = null }
        val count = list.adapter!!.itemCount
        assertTrue(count >= 3)
        val counts = mutableListOf<Int>()
        val done = junk.findViewById<TextView>(R.id.mb_files_display)
        // Polls every 50 ms for up to 10 s, recording the row count at each poll and stopping once
        // the done text is shown.
        for (step in 1..200) {
            idle(50)
            counts += list.adapter!!.itemCount
            // Only the head row shows done, also on a row recycled from a done one
            for (row in (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) > 0 }) {
                val icon = row.findViewById<ImageView>(R.id.iv_marked).drawable
                // createdFromResId is the resource id that Robolectric's drawable shadow records,
                // so any row past the head showing the done icon fails here.
                assertNotEquals(R.drawable.ic_done_blue, shadowOf(icon).createdFromResId)
            }
            if (done.isShown) break
        }
        // The first step marks the first row, each later one removes one
        assertEquals((count downTo 1).toList(), counts.distinct())
        assertEquals(app.getString(R.string.cleaned), done.text.toString())
        assertEquals(View.GONE, list.visibility)
        assertTrue(PrefsHelper.instance.isCleaned())
        idle(2000)
        assertEquals(app.getString(R.string.trash_features_title), main.featuresTitle())
        assertEquals(View.GONE, main.badges()[3])

        main.findViewById<View>(R.id.tv_title).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.fl_feature).visibility)
    }

    @Test
    fun trashCleaningLeftByItsViewOrItsActivity() {
        install("com.example.one")
        val c = mainController()
        val clean = c.get().openTab(TrashCleanerFragment::class.java).requireView().findViewById<View>(R.id.btn_clean)
        clean.performClick()
        idle(300)
        // Its view gone while it lives: the run leaves the view alone and the tabs come back
        c.get().supportFragmentManager.beginTransaction().detach(c.get().shown(R.id.fl_feature)!!).commitNow()
        // 12 s gives the interrupted run time to end on its own.
        idle(12_000)
        assertEquals(View.VISIBLE, c.get().findViewById<View>(R.id.tl_tabs).visibility)
        // Recreated mid-run: the new activity is not handed the old request, which would start a run again
        clean.performClick()
        idle(300)
        val main = c.recreate().get()
        idle()
        // The new activity shows no features container, so no run was started in it.
        assertEquals(View.GONE, main.findViewById<View>(R.id.fl_feature).visibility)
    }
}
