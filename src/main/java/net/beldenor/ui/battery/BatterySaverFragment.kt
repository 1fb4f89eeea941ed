/*
 * Shows a battery-saver screen with the current clock time, the battery level and remaining time,
 * an animation, and a grid of shortcut cards. Battery data arrives through the shared
 * BatteryReceiver, which is registered in onCreate, and its levelData LiveData, observed in
 * onViewCreated to update text, color and animation. The clock is drawn once on view creation and
 * then redrawn by timeReceiver on every minute tick or time change. Four configurable cards read
 * the codes "button1" to "button4" from PrefsHelper: "0" opens a PickAppsFragment, "1" to "6"
 * launch a fixed action, and refreshButtonIcons maps the same codes to icons on view creation and
 * on each resume. The camera and contact flows finish later in onRequestPermissionsResult and
 * onActivityResult, matched by request code, and both receivers are unregistered in onDestroy.
 */
package net.beldenor.ui.battery

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import net.beldenor.R
import net.beldenor.model.BatteryInfoModel
import net.beldenor.ui.MainActivity
import net.beldenor.utils.BatteryReceiver
import net.beldenor.utils.PrefsHelper
import net.beldenor.utils.showToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Expects to be added to the activity's fragment manager under the tag "BATTERY_TAG" and shown
 * inside battery_save_mode_holder, because dismissBatterySaveMode looks both up by those names and
 * fails if the fragment is missing.
 */
class BatterySaverFragment : Fragment() {
    /**
     * Broadcast receiver that keeps the current time display up to date on clock ticks and time changes.
     */
    private val timeReceiver = object : BroadcastReceiver() {
        // updateTime goes through requireView, so this handler relies on the fragment still having
        // a view whenever a broadcast arrives.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // TIME_TICK arrives once a minute; the other two actions cover a manual clock or
                // zone change, which would otherwise leave a wrong time shown until the next tick.
                Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED -> {
                    // Update the current time display immediately.
                    updateTime()
                }
            }
        }
    }
    /**
     * Sends ACTION_SET_ALARM with no extras, so the handling clock app opens its set-alarm screen
     * empty for the user to fill in.
     */
    private fun openAlarmApp() {
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
        startActivity(intent)
    }
    /**
     * Finds a calculator by package name alone. Every installed package whose lowercased name
     * contains "calc" is collected in scan order, and only the first match is launched. For
     * example, "com.example.Calculator" lowercases to "com.example.calculator" and matches.
     */
    private fun openCalculatorApp() {
        val appInfo = ArrayList<HashMap<String, Any?>>()
        val mObjActivity = requireActivity()
        val pm: PackageManager = mObjActivity.packageManager
        // Flag 0 requests only basic package info, which is enough to read names and labels.
        val packages: List<PackageInfo> = pm.getInstalledPackages(0)

        for (packageInfo in packages) {
            // Locale.ROOT keeps lowercasing free of language-specific case rules, so the substring
            // test gives the same result on every device locale.
            if (packageInfo.packageName.lowercase(Locale.ROOT).contains("calc")) {
                val map: HashMap<String, Any?> = HashMap()
                map["appName"] = packageInfo.applicationInfo.loadLabel(pm)
                map["packageName"] = packageInfo.packageName
                appInfo.add(map)
            }
        }

        // Any number of matches above zero takes the first entry. Which entry comes first depends
        // on the order PackageManager returns.
        if (appInfo.size >= 1) {
            val package_name = appInfo[0]["packageName"] as String?
            val launch_intent = pm.getLaunchIntentForPackage(package_name!!)
            // getLaunchIntentForPackage returns null for a package without a launcher activity; in
            // that case nothing opens and no toast is shown.
            if (launch_intent != null) {
                startActivity(launch_intent)
            }
        } else {
            showToast("No app found")
        }
    }
    /**
     * From API 23 on, the camera opens only once the permission is held. If it is missing, the
     * request goes out with code 1, and onRequestPermissionsResult opens the camera after the user
     * grants it.
     */
    private fun openCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on the camera permission is requested at runtime

            if (requireActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 must stay in step with the check in onRequestPermissionsResult,
                // or a grant would never open the camera.
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA), 1
                )
            } else {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Result code 0 is not handled in onActivityResult, so the captured photo is not
                // processed by this fragment.
                startActivityForResult(intent, 0)
            }
        } else {
            // Below API 23 the permission is granted at install time
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            startActivityForResult(intent, 0)
        }
    }
    // Icons only get the fixed size when an app is assigned to the button.
    private fun refreshButtonIcons(){
        // Each of the four slots is handled the same way: read its code, then pick a drawable (1
        // gp, 2 calc, 3 clock, 4 contacts, 5 map, 6 camera), matching the actions the click
        // handlers launch. For example, "button2" = "3" puts the clock drawable on calculator_img
        // at _25sdp. The image ids name the cards (alarm, calculator, playstore, contacts), not
        // the apps assigned to them.
        var iconSet = true
        if (PrefsHelper.instance.preferences.getString("button1", "0") == "0") {
            iconSet = false
        }
        else if (PrefsHelper.instance.preferences.getString("button1", "0") == "1"){
            requireView().findViewById<ImageView>(R.id.alarm_img).setImageResource(R.drawable.gp)
        }
        else if (PrefsHelper.instance.preferences.getString("button1", "0") == "2"){
            requireView().findViewById<ImageView>(R.id.alarm_img).setImageResource(R.drawable.calc)
        }
        else if (PrefsHelper.instance.preferences.getString("button1", "0") == "3"){
            requireView().findViewById<ImageView>(R.id.alarm_img).setImageResource(R.drawable.clock)
        }
        else if (PrefsHelper.instance.preferences.getString("button1", "0") == "4"){
            requireView().findViewById<ImageView>(R.id.alarm_img).setImageResource(R.drawable.contacts)
        }
        else if (PrefsHelper.instance.preferences.getString("button1", "0") == "5"){
            requireView().findViewById<ImageView>(R.id.alarm_img).setImageResource(R.drawable.map)
        }
        else if (PrefsHelper.instance.preferences.getString("button1", "0") == "6"){
            requireView().findViewById<ImageView>(R.id.alarm_img).setImageResource(R.drawable.camera)
        }
        else {
            iconSet = false
        }
        // The existing layout params object is changed in place, with width and height set to the
        // same _25sdp dimension. A code of "0" or an unknown code leaves the layout's own size and
        // image.
        if (iconSet) {
            val layoutParam = requireView().findViewById<ImageView>(R.id.alarm_img).layoutParams
            layoutParam.width = resources.getDimensionPixelSize(R.dimen._25sdp)
            layoutParam.height = resources.getDimensionPixelSize(R.dimen._25sdp)
        }
        // The flag is reset before each slot, so one slot's result never carries into the next.
        iconSet = true
        if (PrefsHelper.instance.preferences.getString("button2", "0") == "0") {
            iconSet = false
        }
        else if (PrefsHelper.instance.preferences.getString("button2", "0") == "1"){
            requireView().findViewById<ImageView>(R.id.calculator_img).setImageResource(R.drawable.gp)
        }
        else if (PrefsHelper.instance.preferences.getString("button2", "0") == "2"){
            requireView().findViewById<ImageView>(R.id.calculator_img).setImageResource(R.drawable.calc)
        }
        else if (PrefsHelper.instance.preferences.getString("button2", "0") == "3"){
            requireView().findViewById<ImageView>(R.id.calculator_img).setImageResource(R.drawable.clock)
        }
        else if (PrefsHelper.instance.preferences.getString("button2", "0") == "4"){
            requireView().findViewById<ImageView>(R.id.calculator_img).setImageResource(R.drawable.contacts)
        }
        else if (PrefsHelper.instance.preferences.getString("button2", "0") == "5"){
            requireView().findViewById<ImageView>(R.id.calculator_img).setImageResource(R.drawable.map)
        }
        else if (PrefsHelper.instance.preferences.getString("button2", "0") == "6"){
            requireView().findViewById<ImageView>(R.id.calculator_img).setImageResource(R.drawable.camera)
        }
        else {
            iconSet = false
        }
        if (iconSet) {
            val layoutParam2 = requireView().findViewById<ImageView>(R.id.calculator_img).layoutParams
            layoutParam2.width = resources.getDimensionPixelSize(R.dimen._25sdp)
            layoutParam2.height = resources.getDimensionPixelSize(R.dimen._25sdp)
        }
        iconSet = true
        if (PrefsHelper.instance.preferences.getString("button3", "0") == "0") {
            iconSet = false
        }
        else if (PrefsHelper.instance.preferences.getString("button3", "0") == "1"){
            requireView().findViewById<ImageView>(R.id.playstore_img).setImageResource(R.drawable.gp)
        }
        else if (PrefsHelper.instance.preferences.getString("button3", "0") == "2"){
            requireView().findViewById<ImageView>(R.id.playstore_img).setImageResource(R.drawable.calc)
        }
        else if (PrefsHelper.instance.preferences.getString("button3", "0") == "3"){
            requireView().findViewById<ImageView>(R.id.playstore_img).setImageResource(R.drawable.clock)
        }
        else if (PrefsHelper.instance.preferences.getString("button3", "0") == "4"){
            requireView().findViewById<ImageView>(R.id.playstore_img).setImageResource(R.drawable.contacts)
        }
        else if (PrefsHelper.instance.preferences.getString("button3", "0") == "5"){
            requireView().findViewById<ImageView>(R.id.playstore_img).setImageResource(R.drawable.map)
        }
        else if (PrefsHelper.instance.preferences.getString("button3", "0") == "6"){
            requireView().findViewById<ImageView>(R.id.playstore_img).setImageResource(R.drawable.camera)
        }
        else {
            iconSet = false
        }
        if (iconSet) {
            val layoutParam3 = requireView().findViewById<ImageView>(R.id.playstore_img).layoutParams
            layoutParam3.width = resources.getDimensionPixelSize(R.dimen._25sdp)
            layoutParam3.height = resources.getDimensionPixelSize(R.dimen._25sdp)
        }
        iconSet = true
        if (PrefsHelper.instance.preferences.getString("button4", "0") == "0") {
            iconSet = false
        }
        else if (PrefsHelper.instance.preferences.getString("button4", "0") == "1"){
            requireView().findViewById<ImageView>(R.id.contacts_img).setImageResource(R.drawable.gp)
        }
        else if (PrefsHelper.instance.preferences.getString("button4", "0") == "2"){
            requireView().findViewById<ImageView>(R.id.contacts_img).setImageResource(R.drawable.calc)
        }
        else if (PrefsHelper.instance.preferences.getString("button4", "0") == "3"){
            requireView().findViewById<ImageView>(R.id.contacts_img).setImageResource(R.drawable.clock)
        }
        else if (PrefsHelper.instance.preferences.getString("button4", "0") == "4"){
            requireView().findViewById<ImageView>(R.id.contacts_img).setImageResource(R.drawable.contacts)
        }
        else if (PrefsHelper.instance.preferences.getString("button4", "0") == "5"){
            requireView().findViewById<ImageView>(R.id.contacts_img).setImageResource(R.drawable.map)
        }
        else if (PrefsHelper.instance.preferences.getString("button4", "0") == "6"){
            requireView().findViewById<ImageView>(R.id.contacts_img).setImageResource(R.drawable.camera)
        }
        else {
            iconSet = false
        }
        if (iconSet) {
            val layoutParam4 = requireView().findViewById<ImageView>(R.id.contacts_img).layoutParams
            layoutParam4.width = resources.getDimensionPixelSize(R.dimen._25sdp)
            layoutParam4.height = resources.getDimensionPixelSize(R.dimen._25sdp)
        }
    }

    /**
     * Lets the user pick a phone number. The result comes back with request code 1, and
     * onActivityResult then opens the dialer with that number.
     */
    private fun openContactPicker() {
        val uri = Uri.parse("content://contacts")
        val intent = Intent(Intent.ACTION_PICK, uri)
        // setType clears the data URI passed to the constructor, so the picker is resolved from
        // the phone content type alone.
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(intent, 1)
    }

    /**
     * Builds a directions URL from fixed coordinates and an empty label, then tries three steps in
     * order: the explicitly named maps activity, any ACTION_VIEW handler for the URL, and finally
     * a toast.
     */
    private fun openMaps() {
        val latitude = 12.0f
        val longitude = 2.0f
        val label = ""
        // Locale.ENGLISH forces a dot as the decimal separator, so %f turns 12.0f into "12.000000"
        // even on locales that would write a comma and break the coordinate pair.
        val uriBegin = String.format(Locale.ENGLISH, "http://maps.google.com/maps?&daddr=%f,%f (%s)", latitude, longitude, label)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriBegin))
        intent.setClassName(
            "com.google.android.apps.maps",
            "com.google.android.maps.MapsActivity"
        )
        // The explicit class name throws ActivityNotFoundException when that activity is absent,
        // and the inner try then retries without a target.
        try {
            startActivity(intent)
        } catch (innerEx: ActivityNotFoundException) {
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(uriBegin))
                startActivity(i)
            } catch (outerEx: ActivityNotFoundException) {
                Toast.makeText(
                    requireContext(),
                    "Please install a maps application",
                    Toast.LENGTH_LONG
                ).show()
            }

        }
    }

    /**
     * Leaves the saver screen by hiding its holder, removing this fragment by tag and queuing
     * BatteryProcessNormalFragment through MainActivity.setPendingFragment.
     */
    private fun dismissBatterySaveMode() {
        val mObjActivity:FragmentActivity = requireActivity()
        //hide the battery save mode holder
        val frameLayoutBatterySaveModeHolder = mObjActivity.findViewById<FrameLayout>(R.id.battery_save_mode_holder)
        frameLayoutBatterySaveModeHolder.visibility = View.GONE
        //remove current fragment
        val temp = requireActivity().supportFragmentManager.findFragmentByTag("BATTERY_TAG")
        val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        // The !! means a fragment must be registered under "BATTERY_TAG". commit is asynchronous,
        // so the removal happens after this method returns.
        transaction.remove(temp!!)
        transaction.commit()
        MainActivity.setPendingFragment(BatteryProcessNormalFragment())
    }
    /**
     * Tries the store's own URI scheme first and, when no app handles it, opens the web address
     * instead. The second attempt has no catch of its own.
     */
    private fun openPlayStore() {
        val context = requireContext()
        val appPackageName = context.packageName
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/")
                )
            )
        }
    }

    /**
     * A shared singleton instance: this fragment registers it in onCreate, observes its levelData
     * and unregisters it in onDestroy.
     */
    private val batteryReceiver = BatteryReceiver.instance

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_battery_saver_extra, container, false)
    }
    /**
     * Sets up the view in order: it draws the time before registering the tick receiver so the
     * clock is not blank until the first minute passes, then sets the icons, the battery observer
     * and the card listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.b_back).setOnClickListener {
            dismissBatterySaveMode()
        }

        updateTime()
        refreshButtonIcons()
        registerTimeReceiver()
        // The fragment is the lifecycle owner here, so updates stop once the fragment is
        // destroyed. Every emission rewrites the remaining time, its color, the percent text and
        // the animation.
        batteryReceiver.levelData.observe(this, Observer(function = fun(batteryInfo: BatteryInfoModel) {
            // For example, hours 3 and minutes 5 render as "3 h 5 m".
            requireView().findViewById<TextView>(R.id.tv_remainig_time).text ="${batteryInfo.hours} h ${batteryInfo.minutes} m"
            val remainingTimeColor = batteryInfo.level
            val color: Int
            // The level picks one of three bands: 0–33, 34–66, or anything else, which includes
            // values above 66 and any negative level. For example, level 50 takes the second
            // color.
            if (remainingTimeColor in 0..33) {
                color = Color.parseColor("#EA595B")
            } else if (remainingTimeColor in 34..66){
                color = Color.parseColor("#F3A34C")
            } else {
                color = Color.parseColor("#70D36A")
            }
            requireView().findViewById<TextView>(R.id.tv_remainig_time).setTextColor(color)
            requireView().findViewById<TextView>(R.id.tv_percents).text = remainingTimeColor.toString()
            // Uses the same bands as the color. For example, level 50 loads the second animation
            // capped at frame 212, while level 80 loads the third, capped at frame 300.
            if (remainingTimeColor in 0..33) {
                requireView().findViewById<LottieAnimationView>(R.id.animation).setAnimation(R.raw.battery_saver_2_crop)
                requireView().findViewById<LottieAnimationView>(R.id.animation).setMaxFrame(212)
            } else if (remainingTimeColor in 34..66){
                requireView().findViewById<LottieAnimationView>(R.id.animation).setAnimation(R.raw.battery_saver_yellow_2_crop)
                requireView().findViewById<LottieAnimationView>(R.id.animation).setMaxFrame(212)
            } else {
                requireView().findViewById<LottieAnimationView>(R.id.animation).setAnimation(R.raw.battery_saver_green_2_crop)
                requireView().findViewById<LottieAnimationView>(R.id.animation).setMaxFrame(300)
            }
            // The animation restarts on every emission because setAnimation replaces the
            // composition before each play.
            requireView().findViewById<LottieAnimationView>(R.id.animation).playAnimation()
        }))


        // Stores the tapped slot number under "button" before acting, then dispatches on the
        // slot's code. "0" queues the app picker, "1" to "6" launch the matching action, and any
        // other value does nothing.
        requireView().findViewById<CardView?>(R.id.alarm)!!.setOnClickListener(View.OnClickListener {
            PrefsHelper.instance.preferences.edit().putString("button", "1").apply()
            if (PrefsHelper.instance.preferences.getString("button1", "0") == "0") {
                MainActivity.setPendingFragment(PickAppsFragment())
            }
            else if (PrefsHelper.instance.preferences.getString("button1", "0") == "1") {
                openPlayStore()
            }
            else if (PrefsHelper.instance.preferences.getString("button1", "0") == "2") {
                openCalculatorApp()
            }
            else if (PrefsHelper.instance.preferences.getString("button1", "0") == "3") {
                openAlarmApp()
            }
            else if (PrefsHelper.instance.preferences.getString("button1", "0") == "4") {
                openContactPicker()
            }
            else if (PrefsHelper.instance.preferences.getString("button1", "0") == "5") {
                openMaps()
            }
            else if (PrefsHelper.instance.preferences.getString("button1", "0") == "6") {
                openCamera()
            }
        })
        // Same dispatch as the first card, but stores "2" and reads "button2".
        requireView().findViewById<CardView?>(R.id.calculator)!!.setOnClickListener {
            PrefsHelper.instance.preferences.edit().putString("button", "2").apply()
            if (PrefsHelper.instance.preferences.getString("button2", "0") == "0") {
                MainActivity.setPendingFragment(PickAppsFragment())
            }
            else if (PrefsHelper.instance.preferences.getString("button2", "0") == "1") {
                openPlayStore()
            }
            else if (PrefsHelper.instance.preferences.getString("button2", "0") == "2") {
                openCalculatorApp()
            }
            else if (PrefsHelper.instance.preferences.getString("button2", "0") == "3") {
                openAlarmApp()
            }
            else if (PrefsHelper.instance.preferences.getString("button2", "0") == "4") {
                openContactPicker()
            }
            else if (PrefsHelper.instance.preferences.getString("button2", "0") == "5") {
                openMaps()
            }
            else if (PrefsHelper.instance.preferences.getString("button2", "0") == "6") {
                openCamera()
            }
        }
        // ACTION_DIAL with no data opens the dialer with an empty number; it does not place a
        // call, so no call permission is needed.
        requireView().findViewById<CardView?>(R.id.phone)!!.setOnClickListener {
            val phoneIntent = Intent(Intent.ACTION_DIAL);
            startActivity(phoneIntent);
        }
        // Targets one named browser package first. If that package is absent, it clears the
        // package and retries with any handler for the URL, and this second attempt is not caught.
        requireView().findViewById<CardView?>(R.id.internet)!!.setOnClickListener { //launch chrome
            val intent = Intent(Intent.ACTION_VIEW,  Uri.parse("http://www.google.com"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setPackage("com.android.chrome")

            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                intent.setPackage(null)
                startActivity(intent)
            }
        }
        // Request code 0 falls outside the code onActivityResult acts on, so returning from
        // settings triggers nothing here.
        requireView().findViewById<CardView?>(R.id.settings)!!.setOnClickListener {
            //open system settings
            startActivityForResult(
                Intent(Settings.ACTION_SETTINGS),
                0
            )
        }
        // ACTION_MAIN with CATEGORY_APP_MESSAGING resolves to the device's messaging app. Any
        // failure is swallowed, so a tap with no such app gives no feedback.
        requireView().findViewById<CardView?>(R.id.messages)!!.setOnClickListener {
            //open message activity
            try {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_APP_MESSAGING)
                startActivity(intent)
            } catch (ignored: Exception) {

            }
        }

        // Same dispatch as the first card, but stores "3" and reads "button3".
        requireView().findViewById<CardView?>(R.id.playstore)!!.setOnClickListener {
            PrefsHelper.instance.preferences.edit().putString("button", "3").apply()
            if (PrefsHelper.instance.preferences.getString("button3", "0") == "0") {
                MainActivity.setPendingFragment(PickAppsFragment())
            }
            else if (PrefsHelper.instance.preferences.getString("button3", "0") == "1") {
                openPlayStore()
            }
            else if (PrefsHelper.instance.preferences.getString("button3", "0") == "2") {
                openCalculatorApp()
            }
            else if (PrefsHelper.instance.preferences.getString("button3", "0") == "3") {
                openAlarmApp()
            }
            else if (PrefsHelper.instance.preferences.getString("button3", "0") == "4") {
                openContactPicker()
            }
            else if (PrefsHelper.instance.preferences.getString("button3", "0") == "5") {
                openMaps()
            }
            else if (PrefsHelper.instance.preferences.getString("button3", "0") == "6") {
                openCamera()
            }
        }
        // Same dispatch as the first card, but stores "4" and reads "button4".
        requireView().findViewById<CardView?>(R.id.contacts)!!.setOnClickListener {
            PrefsHelper.instance.preferences.edit().putString("button", "4").apply()
            if (PrefsHelper.instance.preferences.getString("button4", "0") == "0") {
                MainActivity.setPendingFragment(PickAppsFragment())
            }
            else if (PrefsHelper.instance.preferences.getString("button4", "0") == "1") {
                openPlayStore()
            }
            else if (PrefsHelper.instance.preferences.getString("button4", "0") == "2") {
                openCalculatorApp()
            }
            else if (PrefsHelper.instance.preferences.getString("button4", "0") == "3") {
                openAlarmApp()
            }
            else if (PrefsHelper.instance.preferences.getString("button4", "0") == "4") {
                openContactPicker()
            }
            else if (PrefsHelper.instance.preferences.getString("button4", "0") == "5") {
                openMaps()
            }
            else if (PrefsHelper.instance.preferences.getString("button4", "0") == "6") {
                openCamera()
            }
        }
    }
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery state
     * right away, before the view and its observer exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().registerReceiver(
            batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }
    /**
     * Only request code 1, the camera request, is handled. An empty grantResults array, as when
     * the request is cancelled, counts as a denial and shows the toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray

    ) {
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(intent, 0)
            }
            else {
                Toast.makeText(
                    requireContext(),
                    "Allow Permission To Use Camera App.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    override fun onResume() {
        super.onResume()
        MainActivity.setAdVisible(false)
        refreshButtonIcons()
    }

    /**
     * Finishes the contact pick: it reads the picked row's number and display name, then opens the
     * dialer with a tel: URI so the user still confirms the call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val contactData = data?.data
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            )

            // Both !! operators require the result Intent to carry a URI and the query to return a
            // cursor. moveToFirst then positions the cursor on the single picked row.
            val c = requireActivity().contentResolver.query(contactData!!, projection, null, null, null)!!
            c.moveToFirst()
            val numberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val number = c.getString(numberIndex)
            val nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val name = c.getString(nameIndex)
            c.close()
            Log.d(ContentValues.TAG, "ZZZ number : $number , name : $name")
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$number")
            startActivity(intent)
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, for example when timeReceiver
     * was never registered because no view was created. Each call is therefore wrapped separately,
     * so one failure does not skip the other.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            requireActivity().unregisterReceiver(batteryReceiver)
        } catch (e: Exception) {
        }

        try {
            requireActivity().unregisterReceiver(timeReceiver)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Updates the current time text in the layout.
     */
    private fun updateTime() {
        // A new formatter is built on each call from the device's default locale. For example,
        // 9:05 in the evening renders as "21:05".
        val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault()) // 24-hour format (HH). Use "hh a" for 12-hour.
        val currentTime = dateFormat.format(Date())
        requireView().findViewById<TextView>(R.id.tv_current_time).text = currentTime

    }

    /**
     * Registers a broadcast receiver to listen for time ticks and time and timezone changes.
     */
    private fun registerTimeReceiver() {
        // TIME_TICK can be received only by a receiver registered at runtime, not one declared in
        // the manifest, so this registration is how the clock stays current.
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)    // Ticks every minute
            addAction(Intent.ACTION_TIMEZONE_CHANGED) // Timezone changed
            addAction(Intent.ACTION_TIME_CHANGED)     // Time set
        }
        // Registered on the fragment's context and undone with unregisterReceiver in onDestroy.
        requireContext().registerReceiver(timeReceiver, intentFilter)
    }
}
