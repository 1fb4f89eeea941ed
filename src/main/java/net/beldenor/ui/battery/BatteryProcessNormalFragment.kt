/*
 * Runs the "normal" battery routine. It has no onActivityResult or onViewCreated, so onResume
 * checks write-settings access until the run has started. When access is present, it turns on
 * auto-rotation and master sync and starts; otherwise it opens the grant screen, but only once per
 * fragment instance. The run hides the tabs, shows the remaining time from the battery repository,
 * animates for about 3 s, records normal mode, kills processes and shows the result. Two seconds
 * later it shows an interstitial, shows the tabs again and sets the feature state to the battery
 * features title.
 */
package net.beldenor.ui.battery

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import kotlinx.android.synthetic.main.fragment_battery_normal.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.beldenor.R
import net.beldenor.ui.MainActivity
import net.beldenor.utils.BatteryReceiver
import net.beldenor.utils.PrefsHelper
import net.beldenor.utils.ProcessUtils
import net.beldenor.utils.SystemUtils
import net.beldenor.utils.showToast
import net.beldenor.utils.ads.AdsManager
import net.beldenor.utils.view.setVisible

private const val CODE_WRITE_SETTINGS_PERMISSION = 1

class BatteryProcessNormalFragment : Fragment() {
    /** Set once the run starts, and once the settings screen is opened, so that later resumes repeat neither. */
    private var started = false
    private var requested = false

    /**
     * requested is set first. If the user comes back without granting, later resumes of this
     * instance do nothing more.
     */
    private fun requestWriteSettings() {
        requested = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:" + requireContext().packageName)
            startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION)
        } else {
            // Requested through the activity, so the result goes to the activity's callback. This
            // fragment picks up a grant on its next resume check.
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.WRITE_SETTINGS), CODE_WRITE_SETTINGS_PERMISSION
            )
        }
        showToast(getString(R.string.allow_write_settings))
    }

    private fun startProcess() {
        // Set before any work, so a resume during the animation does not start a second run.
        started = true
        // Hidden for the run and shown again at its end.
        MainActivity.setTabsVisible(false)
        BatteryHub.getRepository().levelData.observe(this, Observer {
            it?.let {
                remaining.text = "${it.hours} h ${it.minutes} m"
            }
        })

        lifecycleScope.launch {

            val totalTime = 3000L
            val maxFrames = 300
            // 10 ms per step over 301 frames, so about 3.01 s. Frame i shows i / 3, for example
            // 150 shows 50.
            val delayStep = totalTime / maxFrames

            for (i in 0..maxFrames) {
                animation_view.frame = i
                percents.text = (i / 3).toString()
                kotlinx.coroutines.delay(delayStep)
            }

            // Unlike the extra run, markBatteryBoosted is not called here.
            PrefsHelper.instance.setNormalMode()

            // The extra run passes 10 here.
            ProcessUtils.killProcesses(100, requireContext())
            BatteryReceiver.instance.refresh()
            rv_actions.setVisible(false)
            battery_cons.setVisible(true)
            process_success_image.setVisible(true)
            delay(2000)
            // The cast throws ClassCastException if the host activity is not MainActivity.
            AdsManager.showInterstitial(requireActivity() as MainActivity)
            MainActivity.setTabsVisible(true)
            MainActivity.setFeatureState(R.string.battery_features_title)
        }
    }

    private fun checkWriteSettings(activity: Activity) {
        val canWrite: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(activity)
        } else {
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_SETTINGS
            ) == PackageManager.PERMISSION_GRANTED
        }

        // Rotation and sync are switched on here, where the extra run switches them off.
        if (canWrite) {
            enableMasterSync()
            startProcess()
        }
        else if (!requested) requestWriteSettings()
    }

    /**
     * Turns on auto-rotation as well as master sync. It is only reached after the access check
     * passes.
     */
    private fun enableMasterSync() {
        SystemUtils.setAutoRotation(requireContext(),true)
        ContentResolver.setMasterSyncAutomatically(true)
    }

    /**
     * There is no onActivityResult here. Coming back from the settings screen resumes the
     * fragment, and this check starts the process once access is granted. It runs on every resume
     * until the process starts.
     */
    override fun onResume() {
        super.onResume()
        if (!started) checkWriteSettings(requireActivity())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Done in onCreate, before the first onResume check can start the run.
        AdsManager.loadInterstitial(requireContext())
        AdsManager.resetPendingShow()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The run starts from onResume, which comes after this view exists, so startProcess can
        // find the synthetic views.
        return inflater.inflate(R.layout.fragment_battery_normal, container, false)
    }
}
