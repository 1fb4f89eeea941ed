/*
 * Runs a timed cooling pass over the cached app list once the view is created. setupAppList fills
 * the apps field and the touch-blocked list, and must run first because startCooling derives its
 * tick interval from that field. startCooling hides the tabs and records the pass in prefs. A
 * CountDownTimer then marks rows done while a coroutine in the view's lifecycle scope waits the
 * same 5 seconds, kills background apps, shows the cooled state, pauses, shows the interstitial
 * loaded in onCreate and restores the title and tabs. onDestroyView stops the timer if the view
 * goes early.
 */
package net.beldenor.ui.cooling

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.beldenor.R
import net.beldenor.model.AppModel
import net.beldenor.ui.MainActivity
import net.beldenor.utils.AppCache
import net.beldenor.utils.PrefsHelper
import net.beldenor.utils.SystemUtils
import net.beldenor.utils.view.setVisible
import net.beldenor.utils.ads.AdsManager

class CpuCoolingFragment : Fragment() {

    private lateinit var apps:List<AppModel>
    private lateinit var adapter: CoolingAppsAdapter
    /**
     * Held so onDestroyView can cancel ticks that would otherwise keep touching a destroyed list.
     */
    private var timer: CountDownTimer? = null

    private fun setupAppList() {
        apps = AppCache.getApps(requireContext())

        adapter = CoolingAppsAdapter(apps as ArrayList<AppModel>)

        val recycler: RecyclerView = requireView().findViewById(R.id.recycler_cpu_apps)
        recycler.layoutManager = LinearLayoutManager(requireContext())

        recycler.adapter = adapter
        recycler.itemAnimator?.addDuration = 200

        // Disable scrolling by touching the list
        recycler.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Claiming every touch sends it to the empty onTouchEvent, so the user can neither
            // scroll nor tap the rows while the pass drives them.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = true
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    private fun startCooling() {
        MainActivity.setTabsVisible(false)
        // Integer division, where the +1 keeps the divisor above zero for an empty list; with 9
        // apps, 5000/10 gives 500 ms, so the ticks across 5 s roughly cover each row once.
        val interval = 5000/(apps.size + 1) // 5000ms total cooling time
        // Tied to the view lifecycle, so the coroutine is cancelled with the view instead of
        // touching it after destruction.
        viewLifecycleOwner.lifecycleScope.launch {
            PrefsHelper.instance.markCooled()

            var count = 0
            val recycler: RecyclerView = requireView().findViewById(R.id.recycler_cpu_apps)
            // When the app list completed, show 'cooled'
            timer = object : CountDownTimer(5000, interval.toLong()) {
                override fun onTick(millisUntilFinished: Long) {
                    // Keep the current item in view for long lists
                    if(count > 2) recycler.scrollToPosition(count+1)

                    // Mark the current app as done
                    val holder: RecyclerView.ViewHolder? = recycler.findViewHolderForAdapterPosition(count)
                    // Rows not laid out yet give a null holder, so that tick marks nothing.
                    holder?.itemView?.findViewById<ImageView>(R.id.iv_done)?.setImageResource(R.drawable.dot_enabled)
                    count++
                }

                override fun onFinish() {}
            }.start()

            // Matches the timer length; the empty onFinish leaves the following steps to this
            // wait.
            delay(5000)

            // Kill background apps when the timer finish
            SystemUtils.killBackgroundApps()

            requireView().findViewById<ImageView>(R.id.image_cooled).setVisible(true)
            val cpuTempDisplay: TextView = requireView().findViewById(R.id.cpu_temp_display)
            cpuTempDisplay.text = getString(R.string.cooled)
            cpuTempDisplay.setVisible(true)

            delay(2000)

            // Show an ad
            AdsManager.showInterstitial(requireActivity() as MainActivity)

            // Restore the title and tabs
            MainActivity.setFeatureState(R.string.cooler_features_title)
            MainActivity.setTabsVisible(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load an ad
        AdsManager.loadInterstitial(requireContext())
        AdsManager.resetPendingShow()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cpu_cooling, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupAppList()
        startCooling()
    }

    // A pass cut short with its view stops, and the tabs come back
    override fun onDestroyView() {
        timer?.cancel()
        MainActivity.setTabsVisible(true)
        super.onDestroyView()
    }
}
