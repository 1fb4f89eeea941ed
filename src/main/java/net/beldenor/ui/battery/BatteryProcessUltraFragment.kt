/*
 * Runs a one-time ultra battery-saving sequence, but only once the app may change system settings.
 * Each resume before the run starts checks that access. With access, the run starts; without it,
 * the grant screen or request is opened once. The run animates progress for about three seconds
 * while stepping the action list, then applies the saving changes and swaps the list for a result
 * view. After two more seconds it shows the interstitial that onCreate began loading. The started
 * and requested flags are the only state shared across these callbacks.
 */
package net.beldenor.ui.battery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.beldenor.R
import net.beldenor.model.BatteryInfoModel
import net.beldenor.ui.MainActivity
import net.beldenor.utils.BatteryReceiver
import net.beldenor.utils.PrefsHelper
import net.beldenor.utils.ProcessUtils
import net.beldenor.utils.SystemUtils
import net.beldenor.utils.ads.AdsManager
import net.beldenor.utils.showToast
import net.beldenor.utils.view.setVisible

class BatteryProcessUltraFragment : Fragment() {
    private var adapter: BatteryListAdapter? = null
    /** Set once the run starts, and once the settings screen is opened, so that later resumes repeat neither. */
    private var started = false
    private var requested = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_battery_normal, container, false)
    }
    private fun setupActionList() {
        // The list is built fresh from the ultra-mode string array each time the view is created,
        // so its step position is not restored after recreation.
        val items = resources.getStringArray(R.array.battery_performance_ultra).toMutableList() as ArrayList<String>
        adapter = BatteryListAdapter(items)
        requireView().findViewById<RecyclerView>(R.id.rv_actions).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@BatteryProcessUltraFragment.adapter
        }
    }
    private fun requestWriteSettings() {
        requested = true
        // From API 23, write-settings access cannot be granted through a runtime permission
        // dialog, so the user is sent to the system screen for this package instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:${requireContext().packageName}")
            // Request code 1 matches the check in onRequestPermissionsResult, which only the
            // pre-23 branch reaches.
            startActivityForResult(intent, 1)
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_SETTINGS),
                1
            )
        }
        showToast(getString(R.string.allow_write_settings))
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request delivers empty grantResults, so nothing starts and the flags
        // leave the screen idle.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SystemUtils.setAutoRotation(requireContext(), false)
            startBatteryProcess()
        }
    }
    override fun onResume() {
        super.onResume()
        // Runs on every resume until the run starts, including the return from the system
        // write-settings screen, so a grant made there is picked up here rather than through an
        // activity result.
        if (!started) checkWriteSettings(requireActivity())
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupActionList()
    }
    private fun startBatteryProcess() {
        started = true
        // Each emission rewrites the remaining-time label, and null values are skipped.
        BatteryHub.getRepository().levelData.observe(this, Observer<BatteryInfoModel> { state ->
            state?.let { remaining ->
                requireView().findViewById<TextView>(R.id.remaining).text = "${remaining.hours} h ${remaining.minutes} m"
            }
        })
        lifecycleScope.launch {
            // 300 animation frames spread over 3 seconds
            for (i in 0..300) {
                requireView().findViewById<LottieAnimationView>(R.id.animation_view).frame = i
                // Integer division maps the frame to a percentage, so frame 150 shows 50 and frame
                // 300 shows 100.
                requireView().findViewById<TextView>(R.id.percents).text = (i / 3).toString()
                // Advances the list at frames 75, 150, 225 and 300, which is four steps, and frame
                // 0 is excluded.
                if (i % 75 == 0 && i != 0) adapter?.advance()
                // Each frame waits 10 ms.
                delay((3000L) / 300)
            }
            PrefsHelper.instance.markBatteryBoosted()
            PrefsHelper.instance.setUltraMode()
            // The value 20 is passed to ProcessUtils unchanged, together with a context that must
            // still be attached.
            ProcessUtils.setBrightness(20, requireContext())
            SystemUtils.turnOffBluetoothAndSync()
            BatteryReceiver.instance.refresh()
            // The action list is hidden only after the saving changes have been applied, and then
            // the consumption and success views are shown in its place.
            requireView().findViewById<RecyclerView>(R.id.rv_actions).setVisible(false)
            requireView().findViewById<LinearLayout>(R.id.battery_cons).setVisible(true)
            requireView().findViewById<ImageView>(R.id.process_success_image).setVisible(true)
            delay(2000)
            // The cast requires the host activity to be MainActivity, and the two-second pause
            // before it keeps the result view on screen.
            AdsManager.showInterstitial(requireActivity() as MainActivity)
            MainActivity.setTabsVisible(true)
            MainActivity.setFeatureState(R.string.battery_features_title)
        }
    }
    /**
     * When access is missing, the request is made at most once per fragment instance, so declining
     * leaves later resumes doing nothing.
     */
    private fun checkWriteSettings(activity: Activity) {
        val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Settings.System.canWrite(activity)
        else
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED
        if (allowed) {
            SystemUtils.setAutoRotation(activity, false)
            startBatteryProcess()
        } else if (!requested) {
            requestWriteSettings()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading starts here, well before the end of the run shows the ad.
        AdsManager.loadInterstitial(requireContext())
        AdsManager.resetPendingShow()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
