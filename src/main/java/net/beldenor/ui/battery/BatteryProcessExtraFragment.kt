/*
 * Runs the "extra" battery routine. When the view is ready, it fills the action list and checks
 * whether the app may write system settings; it either starts right away or sends the user to
 * grant that access. A grant comes back through onRequestPermissionsResult below API 23 or
 * onActivityResult from API 23 on, and each turns off auto-rotation and master sync before
 * starting. startProcess shows the remaining time from the battery repository and plays a roughly
 * 3 s animation that also advances the list. It then records extreme mode, kills processes, turns
 * off rotation, sync and Bluetooth, and shows the result. Two seconds later it shows an
 * interstitial and queues BatterySaverFragment, and returnState lets onResume queue that fragment
 * again.
 */
package net.beldenor.ui.battery

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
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

class BatteryProcessExtraFragment : Fragment() {

    /**
     * Null until initRecyclerView runs, which is why startProcess reaches it with a safe call.
     */
    private var adapter: BatteryListAdapter? = null
    /**
     * 0 until the run finishes, then 1, and it is never reset.
     */
    private var returnState = 0

    /**
     * Runs before checkWriteSettings so that the adapter exists when startProcess advances it.
     */
    private fun initRecyclerView() {
        val list = resources.getStringArray(R.array.battery_performance_extra).toList()
        val items = list as ArrayList<String>
        adapter = BatteryListAdapter(items)

        rv_actions.layoutManager = LinearLayoutManager(requireContext())
        rv_actions.adapter = adapter
    }

    /**
     * From API 23 on, WRITE_SETTINGS can only be granted on the system settings screen for this
     * package, and the answer comes to onActivityResult. Older versions use a runtime request,
     * which is answered in onRequestPermissionsResult.
     */
    private fun requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:" + requireContext().packageName)
            startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION)
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_SETTINGS), CODE_WRITE_SETTINGS_PERMISSION
            )
        }
        showToast(getString(R.string.allow_write_settings))
    }


    /**
     * Writes to the layout's synthetic views, so it needs a created view. The observer and the
     * coroutine are bound to this fragment's lifecycle.
     */
    private fun startProcess() {
        BatteryHub.getRepository().levelData.observe(this, Observer {
            it?.let {
                remaining.text = "${it.hours} h ${it.minutes} m"
            }
        })

        lifecycleScope.launch {

            val totalTime = 3000L
            val maxFrames = 300
            // 3000 / 300 gives 10 ms per step. The loop covers 0..300 inclusive, 301 steps, so
            // about 3.01 s.
            val delayStep = totalTime / maxFrames

            for (i in 0..maxFrames) {
                animation_view.frame = i
                // Integer division maps frames to 0–100: frame 150 shows 50, frame 299 shows 99
                // and frame 300 shows 100.
                percents.text = (i / 3).toString()

                // step the action list forward every 50 frames
                if (i % 50 == 0 && i != 0) {
                    // Fires at frames 50, 100, 150, 200, 250 and 300, six advances in all. Frame 0
                    // is excluded.
                    adapter?.advance()
                }

                kotlinx.coroutines.delay(delayStep)
            }
            PrefsHelper.instance.markBatteryBoosted()

            PrefsHelper.instance.setExtremeMode()

            // The normal fragment passes 100 here.
            ProcessUtils.killProcesses(10, requireContext())
            SystemUtils.setAutoRotation(requireContext(), false)
            ContentResolver.setMasterSyncAutomatically(false)
            SystemUtils.turnOffBluetoothAndSync()
            BatteryReceiver.instance.refresh()
            rv_actions.setVisible(false)
            battery_cons.setVisible(true)
            process_success_image.setVisible(true)
            delay(2000)
            // Set before the interstitial, so any later resume of this fragment queues
            // BatterySaverFragment again.
            returnState = 1
            // The cast throws ClassCastException if the host activity is not MainActivity.
            AdsManager.showInterstitial(requireActivity() as MainActivity)
            MainActivity.setTabsVisible(true)
            MainActivity.setPendingFragment(BatterySaverFragment())
        }
    }


    /**
     * Uses Settings.System.canWrite from API 23 on and the manifest permission check below it.
     */
    private fun checkWriteSettings(activity: Activity) {
        val canWrite: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(activity)
        } else {
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_SETTINGS
            ) == PackageManager.PERMISSION_GRANTED
        }

        if (canWrite) startProcess()
        else requestWriteSettings()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read. An empty array, as from a cancelled request, starts
        // nothing.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SystemUtils.setAutoRotation(requireContext(), false)
            ContentResolver.setMasterSyncAutomatically(false)
            startProcess()
        }
    }

    override fun onResume() {
        super.onResume()
        if (returnState == 1) {
            MainActivity.setPendingFragment(BatterySaverFragment())
        }
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not used. Access is read again directly with canWrite, which needs API 23,
        // and that is why NewApi is suppressed.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && Settings.System.canWrite(
                requireContext()
            )
        ) {
            Log.d("TAG", "CODE_WRITE_SETTINGS_PERMISSION success")
            SystemUtils.setAutoRotation(requireContext(), false)
            ContentResolver.setMasterSyncAutomatically(false)
            startProcess()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loaded at creation so the interstitial has the whole run to be ready.
        AdsManager.loadInterstitial(requireContext())
        AdsManager.resetPendingShow()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_battery_normal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        // Runs on each view creation, so a recreated view checks again and, if access is granted,
        // starts another run.
        checkWriteSettings(requireActivity())
    }
}
