/*
 * Drives the battery tab and its three saver modes through the real main screen, with Robolectric
 * standing in for the device. The top-level helpers set the sticky battery broadcast and the
 * write-settings permission, read text and visibility from views, and count observers on the
 * shared level data. Each test saves a mode or a level, opens or taps the tab, and then checks the
 * screen, the saved mode, the system settings and the features screen that follows a run. Paused
 * and resumed controllers stand for the trip to the system settings screen and back.
 */
package net.beldenor

import android.app.AppOpsManager
import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Color
import android.os.BatteryManager
import android.os.Process
import android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS
import android.provider.Settings.System
import android.view.View
import android.widget.TextView
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import net.beldenor.ui.MainActivity
import net.beldenor.ui.battery.BatteryFragment
import net.beldenor.ui.battery.BatteryHub
import net.beldenor.ui.battery.BatteryProcessExtraFragment
import net.beldenor.ui.battery.BatterySaverFragment
import net.beldenor.ui.booster.BoosterFragment
import net.beldenor.ui.features.FeaturesFragment
import net.beldenor.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The sticky battery broadcast: [level] percent of a scale of 100. */
internal fun AppTest.battery(level: Int) = app.sendStickyBroadcast(
    Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310)
)

/** Settings.System.canWrite, as the user sets it on the system's screen (Robolectric allows it by default). */
internal fun AppTest.writeSettings(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
    AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName,
    if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
)

/**
 * Reads a TextView's text as a plain String, so it can be compared with assertEquals against
 * literals and resource strings.
 */
internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Opening the tab through the main screen gives the view as the user sees it, with the current
 * prefs and the sticky broadcast applied.
 */
internal fun AppTest.batteryTab(main: MainActivity): View = main.openTab(BatteryFragment::class.java).requireView()

/**
 * Returns a View visibility constant (VISIBLE, INVISIBLE or GONE) for the given id in the
 * activity.
 */
internal fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility

/** How many observers the shared battery level data has: one per screen that shows it. */
internal fun levelObservers() = LiveData::class.java.getDeclaredField("mObservers").let {
    // LiveData keeps its observers in a private field, so reflection reads the count; a second
    // observer added on resume shows up as a size one larger.
    it.isAccessible = true
    (it.get(BatteryHub.getRepository().levelData) as SafeIterableMap<*, *>).size()
}

/** Battery tab (level, colour band, remaining time, active mode) and its three saver modes. */
class BatteryTest : AppTest() {
    /**
     * Prefs are shared across the app, so the saved mode set here is what the tab reads when it
     * opens.
     */
    private val prefs = PrefsHelper.instance
    /**
     * Read on each use rather than held, so every call goes to the adapter that the Robolectric
     * shadow controls.
     */
    private val bluetooth get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Throws Settings.SettingNotFoundException when the setting was never written, so tests read
     * only values they or the app have set.
     */
    private fun setting(name: String) = System.getInt(app.contentResolver, name)
    private fun set(name: String, value: Int) = System.putInt(app.contentResolver, name, value)

    /**
     * Turns on everything that ultra and extreme modes switch off, so each test can show the
     * switch-off as a change: rotation 1, brightness 200, master sync and Bluetooth on.
     */
    private fun devicePowered() {
        set(System.ACCELEROMETER_ROTATION, 1)
        set(System.SCREEN_BRIGHTNESS, 200)
        ContentResolver.setMasterSyncAutomatically(true)
        shadowOf(bluetooth).setEnabled(true)
    }

    /**
     * Idles after the click so the posted work from the tap, such as a fragment transaction, is
     * done before the test asserts.
     */
    private fun tap(main: MainActivity, button: Int) {
        batteryTab(main).findViewById<View>(button).performClick()
        idle()
    }

    /**
     * The screen that follows a battery run: the feature frame shows the features screen under the
     * battery title, and the tab strip is visible again.
     */
    private fun assertFeaturesScreen(main: MainActivity) {
        assertEquals(View.VISIBLE, main.shows(R.id.fl_feature))
        val features = main.shown(R.id.fl_feature) as FeaturesFragment
        assertEquals(main.getString(R.string.battery_features_title), features.requireView().text(R.id.tv_title))
        assertEquals(View.VISIBLE, main.shows(R.id.tl_tabs))
    }

    /**
     * Exactly one of the three mode buttons marks itself active; the others use INVISIBLE, not
     * GONE, so their marker still takes up its place in the layout.
     */
    private fun assertActive(tab: View, id: Int) = listOf(R.id.btn_normal, R.id.btn_ultra, R.id.btn_extra).forEach {
        val active = tab.findViewById<View>(it).findViewById<View>(R.id.active).visibility
        assertEquals(if (it == id) View.VISIBLE else View.INVISIBLE, active)
    }

    /**
     * Ultra is saved and the level is 45 before the screen starts, so the tab's first layout must
     * already show both.
     */
    @Test
    fun showsLevelBandTimeAndTheSavedMode() {
        prefs.setUltraMode()
        battery(45)
        val main = startMain()
        val tab = batteryTab(main)
        assertEquals("45", tab.text(R.id.tv_percents))
        // 45 % at 9 minutes a percent in ultra mode
        assertEquals("6 h 45 m", tab.text(R.id.tv_remainig_time))
        // 45 lies between the band edges 34 and 66 that the next test uses, so it gets the middle
        // band's colour.
        assertEquals(Color.parseColor("#F3A34C"), tab.findViewById<TextView>(R.id.tv_remainig_time).currentTextColor)
        assertActive(tab, R.id.btn_ultra)
        // Each return to the tab resumes it: it still observes the level once
        val observers = levelObservers()
        main.openTab(BoosterFragment::class.java)
        batteryTab(main)
        assertEquals(observers, levelObservers())
    }

    /**
     * The three modes are exclusive in the prefs, and the tab's active marker follows whichever
     * one was set last.
     */
    @Test
    fun oneSaverModeAtATime() {
        val main = startMain()
        // Leaving for the booster tab and coming back makes the battery tab read the prefs again,
        // so each check sees the latest mode.
        fun reopen(): View = main.openTab(BoosterFragment::class.java).let { batteryTab(main) }
        prefs.setExtremeMode()
        prefs.setUltraMode()
        // extreme would win if ultra left it set
        assertActive(reopen(), R.id.btn_ultra)
        // Setting extreme must clear ultra, or both would read as on.
        prefs.setExtremeMode()
        assertFalse(prefs.isUltraMode())
        assertActive(reopen(), R.id.btn_extra)
        prefs.setNormalMode()
        assertActive(reopen(), R.id.btn_normal)
        // Normal must also clear ultra, which is what the final isUltraMode check shows.
        prefs.setUltraMode()
        prefs.setNormalMode()
        assertFalse(prefs.isUltraMode())
    }

    /**
     * The minutes per percent are normal 6, ultra 9, extreme 12: for example 33 × 6 = 198 min = 3
     * h 18 m, 34 × 9 = 306 min = 5 h 6 m, and 66 × 12 = 792 min = 13 h 12 m.
     */
    @Test
    fun remainingTimeFollowsTheModeAndTheBandEdges() {
        val tab = batteryTab(startMain())
        val time = tab.findViewById<TextView>(R.id.tv_remainig_time)
        // The levels sit on each side of the two band edges: 33 is in the lowest band, 34 and 66
        // share the middle band, and 67 starts the top band.
        listOf(
            Triple(33, prefs::setNormalMode, "3 h 18 m" to "#EA595B"),
            Triple(34, prefs::setUltraMode, "5 h 6 m" to "#F3A34C"),
            Triple(66, prefs::setExtremeMode, "13 h 12 m" to "#F3A34C"),
            Triple(67, prefs::setNormalMode, "6 h 42 m" to "#70D36A")
        ).forEach { (level, mode, shown) ->
            mode()
            // A new sticky broadcast reaches the tab that is already open; the idle lets its
            // update land before the text is read.
            battery(level)
            idle()
            assertEquals("$level", tab.text(R.id.tv_percents))
            assertEquals(shown.first, time.text.toString())
            assertEquals(Color.parseColor(shown.second), time.currentTextColor)
        }
    }

    /**
     * Normal mode needs write access to the system settings. Without it, the tap opens the
     * system's manage-write-settings screen for this package and shows a toast, and the run starts
     * only once the user returns with access granted.
     */
    @Test
    fun normalModeAsksForWriteAccessThenTurnsRotationAndSyncOn() {
        // Denies write access, so the tap has to ask for it first.
        writeSettings(false)
        prefs.setUltraMode()
        set(System.ACCELEROMETER_ROTATION, 0)
        // Turns rotation and sync off so the run's turning them on can be seen.
        ContentResolver.setMasterSyncAutomatically(false)
        // A controller is kept so the test can pause, stop, restart and resume the activity as a
        // round trip to the settings screen does.
        val c = mainController()
        val main = c.get()
        tap(main, R.id.btn_normal)
        val ask = shadowOf(main).nextStartedActivity
        assertEquals(ACTION_MANAGE_WRITE_SETTINGS, ask.action)
        // The intent targets this app's own entry on the settings screen through a package: URI.
        assertEquals("package:${app.packageName}", ask.dataString)
        assertEquals(main.getString(R.string.allow_write_settings), ShadowToast.getTextOfLatestToast())
        // Back without allowing it: the settings screen is not opened again
        c.pause().stop().restart().resume()
        assertNull(shadowOf(main).nextStartedActivity)

        // Allowed on the settings screen, the user comes back
        writeSettings(true)
        // Returning with access granted starts the run without another tap.
        c.pause().stop().restart().resume()
        assertEquals(1, setting(System.ACCELEROMETER_ROTATION))
        assertTrue(ContentResolver.getMasterSyncAutomatically())
        // Leaving and coming back during the run does not start another one
        val observers = levelObservers()
        c.pause().resume()
        assertEquals(observers, levelObservers())
        // 301 frames (slower than 10 ms each under the test looper), then 2 s of result
        idle(10_000)
        // Neither flag is set after the run, so normal mode was saved.
        assertFalse(prefs.isUltraMode() || prefs.isExtremeMode())
        assertFeaturesScreen(main)
    }

    /**
     * Ultra also asks for write access first; once access is granted it lists its steps, turns off
     * Bluetooth and sync, sets brightness to 20, and publishes a longer remaining time.
     */
    @Test
    fun ultraModeRunsItsActionsAndDimsTheScreen() {
        devicePowered()
        battery(30)
        writeSettings(false)
        val c = mainController()
        val main = c.get()
        tap(main, R.id.btn_ultra)
        assertEquals(ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main).nextStartedActivity.action)
        // Back without allowing it, then allowed: asked once, run once
        c.pause().stop().restart().resume()
        assertNull(shadowOf(main).nextStartedActivity)
        writeSettings(true)
        c.pause().stop().restart().resume()
        val observers = levelObservers()
        c.pause().resume()
        assertEquals(observers, levelObservers())
        // The tab strip is hidden with INVISIBLE while the run covers the screen.
        assertEquals(View.INVISIBLE, main.shows(R.id.tl_tabs))
        val run = main.shown(R.id.fl_feature)!!.requireView()
        val actions = run.findViewById<RecyclerView>(R.id.rv_actions)
        val steps = main.resources.getStringArray(R.array.battery_performance_ultra)
        // One row for each entry in the ultra string array.
        assertEquals(steps.size, actions.adapter!!.itemCount)
        // 30 % at 6 minutes a percent before the run
        assertEquals("3 h 0 m", run.text(R.id.remaining))
        // Long enough for every row and the closing result to pass.
        idle(10_000)
        // every row shown is reached (0.4 alpha before)
        assertTrue(actions.childCount > 1)
        // Each visible row keeps the order of the string array.
        for (i in 0 until actions.childCount) {
            val row = actions.getChildAt(i).findViewById<TextView>(R.id.tv_action)
            assertEquals(steps[i], row.text.toString())
            assertEquals(1f, row.alpha)
        }
        assertTrue(prefs.isBatteryBoosted() && prefs.isUltraMode())
        // The dimmed brightness replaces the 200 set in devicePowered.
        assertEquals(20, setting(System.SCREEN_BRIGHTNESS))
        assertFalse(bluetooth.isEnabled || ContentResolver.getMasterSyncAutomatically())
        // republished at 9 minutes a percent
        assertEquals("4 h 30 m", run.text(R.id.remaining))
        assertFeaturesScreen(main)
        // Index 1 is the battery tab's badge, which goes once the battery has been boosted.
        assertEquals(View.GONE, main.badges()[1])
    }

    /**
     * Extreme runs in its own process fragment, then turns off rotation, Bluetooth and sync. It
     * then hands over to a separate save-mode holder instead of the features screen, and once
     * extreme mode is saved the button goes straight to that holder.
     */
    @Test
    fun extremeModeTurnsEverythingOffAndOpensTheSaveModeScreen() {
        devicePowered()
        val main = startMain()
        tap(main, R.id.btn_extra)
        // The run screen is shown at once after the tap, before any time has passed.
        assertTrue(main.shown(R.id.fl_feature) is BatteryProcessExtraFragment)
        idle(10_000)
        assertTrue(prefs.isBatteryBoosted() && prefs.isExtremeMode())
        assertEquals(0, setting(System.ACCELEROMETER_ROTATION))
        assertFalse(bluetooth.isEnabled || ContentResolver.getMasterSyncAutomatically())
        // The feature frame is GONE, so only the save-mode holder covers the tabs.
        val saver = main.shown(R.id.battery_save_mode_holder) as BatterySaverFragment
        assertEquals(View.VISIBLE, main.shows(R.id.battery_save_mode_holder))
        assertEquals(View.GONE, main.shows(R.id.fl_feature))

        // With extreme mode on, the button goes straight to the save mode screen
        tap(main, R.id.btn_extra)
        // A second tap puts a fresh saver fragment in the holder rather than reusing the first
        // one.
        assertNotSame(saver, main.shown(R.id.battery_save_mode_holder) as BatterySaverFragment)
        assertEquals(View.GONE, main.shows(R.id.fl_feature))
        assertEquals(View.VISIBLE, main.shows(R.id.tl_tabs))
    }
}
