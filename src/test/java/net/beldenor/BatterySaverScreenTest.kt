/*
 * Drives the save mode screen through MainActivity. The behaviour of each button is read from the
 * intent that tap returns. Assigned slots hold an app code in the preference keys button1 to
 * button4, and the key button records which slot the chooser is filling. The tests cover the clock
 * and battery text, the fixed buttons, the launch for each code, the contact and camera flows with
 * their results, leaving through back, and the chooser refusing an app that is already assigned.
 */
package net.beldenor

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.AlarmClock
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.TextView
import net.beldenor.ui.MainActivity
import net.beldenor.ui.battery.BatteryProcessNormalFragment
import net.beldenor.ui.battery.BatterySaverFragment
import net.beldenor.ui.battery.PickAppsFragment
import net.beldenor.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The battery save mode screen of extreme mode and its app chooser. */
class BatterySaverScreenTest : AppTest() {
    /**
     * The raw preferences behind PrefsHelper; the slot keys hold strings, not flags.
     */
    private val prefs get() = PrefsHelper.instance.preferences

    /** Extreme mode is on, so its button opens the save mode screen. */
    private fun openSaver(main: MainActivity): View {
        PrefsHelper.instance.setExtremeMode()
        batteryTab(main).findViewById<View>(R.id.btn_extra).performClick()
        idle()
        return (main.shown(R.id.battery_save_mode_holder) as BatterySaverFragment).requireView()
    }

    /**
     * Returns the activity the click started, or null when it started none, as with a slot that
     * opens the chooser inside the app.
     */
    private fun MainActivity.tap(screen: View, id: Int): Intent? {
        screen.findViewById<View>(id).performClick()
        idle()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun showsClockBatteryAndShortcuts() {
        battery(23)
        val main = startMain()
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
        val before = clock.format(Date())
        val saver = openSaver(main)
        // The clock is read before and after opening, so a change of minute in between does not
        // fail the test.
        assertTrue(saver.text(R.id.tv_current_time) in setOf(before, clock.format(Date())))
        // The remaining time comes from 23 times 12, which is 276 minutes: 276 / 60 is 4 and 276 %
        // 60 is 36.
        assertEquals("23", saver.text(R.id.tv_percents))
        // 23 % at 12 minutes a percent in extreme mode
        assertEquals("4 h 36 m", saver.text(R.id.tv_remainig_time))
        assertEquals(Color.parseColor("#EA595B"), saver.findViewById<TextView>(R.id.tv_remainig_time).currentTextColor)

        // Phone, internet, settings and messages are fixed buttons that start their intents
        // directly.
        assertEquals(Intent.ACTION_DIAL, main.tap(saver, R.id.phone)!!.action)
        val web = main.tap(saver, R.id.internet)!!
        assertEquals(Intent.ACTION_VIEW to "http://www.google.com", web.action to web.dataString)
        assertEquals(Settings.ACTION_SETTINGS, main.tap(saver, R.id.settings)!!.action)
        assertTrue(main.tap(saver, R.id.messages)!!.hasCategory(Intent.CATEGORY_APP_MESSAGING))

        // An empty slot opens the app chooser for that slot
        assertNull(main.tap(saver, R.id.contacts))
        assertTrue(main.shown(R.id.fl_feature) is PickAppsFragment)
        assertEquals(View.VISIBLE, main.shows(R.id.fl_feature))
        // The chooser learns which slot it fills from the key button, here 4 for the contacts
        // slot.
        assertEquals("4", prefs.getString("button", null))
    }

    @Test
    fun assignedSlotsLaunchTheirApps() {
        val calc = "com.example.calculator"
        val launcher = ComponentName(calc, "$calc.Main")
        install(calc)
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // commit writes at once, so the codes are in place before the screen reads them; the slots
        // behind alarm, calculator, playstore and contacts read button1 to button4.
        prefs.edit().putString("button1", "1").putString("button2", "2").putString("button3", "3")
            .putString("button4", "4").commit()
        val main = startMain()
        val saver = openSaver(main)

        assertEquals("market://", main.tap(saver, R.id.alarm)!!.dataString)
        assertEquals(launcher, main.tap(saver, R.id.calculator)!!.component)
        assertEquals(AlarmClock.ACTION_SET_ALARM, main.tap(saver, R.id.playstore)!!.action)
        // The contact picker, then the picked number is dialled
        saver.findViewById<View>(R.id.contacts).performClick()
        // Code 4 in the contacts slot starts a phone picker for a result, not a plain activity.
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK to Phone.CONTENT_TYPE, pick.action to pick.type)
        val contact = Uri.parse("content://com.android.contacts/data/7")
        // The shadowed resolver answers a query on the picked data row with one row holding a
        // number and a name; the result's data points at that row.
        shadowOf(main.contentResolver).setCursor(contact, RoboCursor().apply {
            setColumnNames(listOf(Phone.NUMBER, Phone.DISPLAY_NAME))
            setResults(arrayOf(arrayOf<Any>("5550123", "Ann")))
        })
        // Delivering the picker's result makes the screen read the number and dial it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(contact))
        idle()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:5550123", dial.action to dial.dataString)

        // Code 5 opens a maps activity with the fixed destination checked below, and code 6 opens
        // the camera, which needs a permission.
        prefs.edit().putString("button1", "5").putString("button2", "6").commit()
        val maps = main.tap(saver, R.id.alarm)!!
        assertEquals("com.google.android.maps.MapsActivity", maps.component!!.className)
        assertEquals("http://maps.google.com/maps?&daddr=12.000000,2.000000 ()", maps.dataString)
        // The camera asks for its permission first
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, main.tap(saver, R.id.calculator)!!.action)
        // The request is answered by hand: the permission is granted on the app's shadow, then the
        // grant results go to the activity, which then starts the capture.
        val ask = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivity.action)

        // Back leaves the save mode screen through normal mode
        saver.findViewById<View>(R.id.b_back).performClick()
        idle()
        assertEquals(View.GONE, main.shows(R.id.battery_save_mode_holder))
        // The save mode fragment is removed, and the feature container shows the normal-mode
        // process screen instead.
        assertNull(main.supportFragmentManager.findFragmentByTag("BATTERY_TAG"))
        assertTrue(main.shown(R.id.fl_feature) is BatteryProcessNormalFragment)
    }

    @Test
    fun chooserFillsTheSlotOnceAnAppIsFree() {
        val main = startMain()
        val saver = openSaver(main)
        // The slot behind playstore is empty in this test, so the tap opens the chooser for key
        // button3.
        main.tap(saver, R.id.playstore)
        (main.shown(R.id.fl_feature) as PickAppsFragment).requireView().findViewById<View>(R.id.addcalculator).performClick()
        idle()
        // Adding the calculator stores its code, 2, in the slot being filled.
        assertEquals("2", prefs.getString("button3", null))
        val back = main.shown(R.id.battery_save_mode_holder) as BatterySaverFragment
        // The save mode screen comes back as a new view, so later taps use back.requireView().
        assertNotSame(saver, back.requireView())
        assertEquals(View.GONE, main.shows(R.id.fl_feature))

        // The calculator already has a slot: the chooser says so and stays
        main.tap(back.requireView(), R.id.alarm)
        val chooser = main.shown(R.id.fl_feature) as PickAppsFragment
        chooser.requireView().findViewById<View>(R.id.addcalculator).performClick()
        idle()
        // The toast's layout holds its text in textView1.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.textView1)
        assertEquals(main.getString(R.string.this_app_is_already_added), toast.text.toString())
        assertSame(chooser, main.shown(R.id.fl_feature))
        // Nothing was written for the slot behind alarm.
        assertNull(prefs.getString("button1", null))
    }
}
