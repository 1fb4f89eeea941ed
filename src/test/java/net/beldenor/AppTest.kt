/*
 * Base test class, run by Robolectric. Before each test it clears the static state that outlives a
 * test in one process: the billing client, the subscription callback, MainActivity's statics, the
 * pending deletes and the app cache. It also sets the memory figures the ActivityManager shadow
 * reports. Activities started through start or mainController are recorded and torn down after the
 * test, and a crash caught on the thread is thrown again after teardown, so the test fails. The
 * extension helpers find the pager, tabs, badges and shown fragments by view id.
 */
package net.beldenor

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.google.android.material.tabs.TabLayout
import net.beldenor.ui.MainActivity
import net.beldenor.ui.MainPagerAdapter
import net.beldenor.ui.booster.BoosterFragment
import net.beldenor.ui.custom.TabIconView
import net.beldenor.ui.files.PendingDeleteFiles
import net.beldenor.utils.AppCache
import net.beldenor.utils.ads.SubscriptionManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Base of the app's tests: resets the process-wide state the app keeps in objects and companions,
 * gives the device some used memory, destroys the activities a test started and fails on a crash.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Controllers of the activities a test started, newest last.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /** What a coroutine threw on the main thread: on a device it stops the app. */
    private val crashes = mutableListOf<Throwable>()
    val app: App get() = App.getInstance()

    @Before
    fun resetState() {
        // Exceptions left uncaught on the test thread are collected here instead of being lost.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        BillingClient.resetForTest()
        SubscriptionManager.setSubscriptionCallback {}
        MainActivity.setFeatureState(null)
        MainActivity.setPendingFragment(null)
        MainActivity.setAdVisible(true)
        MainActivity.setSelectedFragmentClass(BoosterFragment::class.java)
        PendingDeleteFiles.pendingFiles.clear()
        // AppCache never resets its private list itself, so reflection sets it to null; otherwise
        // apps installed by one test would stay cached for the next.
        AppCache::class.java.getDeclaredField("apps").apply { isAccessible = true }.set(AppCache, null)
        // 4 GiB in total and 1 GiB free, so 3 GiB, or 75 percent, counts as used.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
    }

    @After
    fun destroyActivities() {
        // The latest activity goes first; runCatching lets teardown go on when a test already
        // destroyed an activity or a lifecycle call throws.
        controllers.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        Thread.currentThread().uncaughtExceptionHandler = null
        // Thrown only after teardown and the handler reset, so a failing test leaves neither
        // activities nor the handler behind.
        crashes.firstOrNull()?.let { throw it }
    }

    /** Installs an app; the device always sets its source dirs, Robolectric leaves them empty. */
    fun install(name: String, flags: Int = 0) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply {
            packageName = name; this.flags = flags; sourceDir = "/data/app/$name/base.apk"; publicSourceDir = sourceDir
        }
    })

    /**
     * setup drives the activity through create, start, post-create, resume and visible; the
     * controller is kept for teardown.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup().get()

    /**
     * Idling runs the work the launch posted to the main looper before the test looks at the
     * screen.
     */
    fun startMain(): MainActivity = start(MainActivity::class.java).also { idle() }

    /** The main screen's controller, for a test that pauses, resumes or recreates it. */
    fun mainController(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).also { controllers.add(it) }.setup().also { idle() }

    /** Runs the main looper for the given time, posted and delayed work included. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun MainActivity.pager(): ViewPager = findViewById(R.id.vp_navigation)

    /** Selects the tab showing the given fragment class and returns that fragment. */
    fun <T : Fragment> MainActivity.openTab(cls: Class<T>): T {
        val adapter = pager().adapter as MainPagerAdapter
        // first throws NoSuchElementException when no tab holds that class.
        val index = (0 until adapter.count).first { cls.isInstance(adapter.getItem(it)) }
        // Idling after the selection lets the work the page change posted run before the fragment
        // is returned.
        pager().currentItem = index
        idle()
        return cls.cast(adapter.getItem(index))!!
    }

    /** The visibility of each tab's alert badge, in tab order. */
    fun MainActivity.badges(): List<Int> = findViewById<TabLayout>(R.id.tl_tabs).let { tabs ->
        (0 until tabs.tabCount).map { (tabs.getTabAt(it)!!.customView as TabIconView).findViewById<View>(R.id.iv_alert).visibility }
    }

    /** The fragment shown in the activity's container, if any. */
    fun MainActivity.shown(container: Int): Fragment? = supportFragmentManager.findFragmentById(container)
}
