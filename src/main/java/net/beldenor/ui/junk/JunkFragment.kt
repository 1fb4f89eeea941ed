/*
 * Lists the source paths of up to fifty installed apps and then plays a timed cleaning sequence
 * over them. onCreate loads an interstitial and resets its pending show. onViewCreated then fills
 * the list and launches a coroutine. The coroutine removes one entry every 200 ms through the
 * adapter, shows the cleaned banner, hides the list, shows the interstitial and turns the tabs
 * back on.
 */
package net.beldenor.ui.junk

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_junk_cleaning.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.beldenor.R
import net.beldenor.ui.MainActivity
import net.beldenor.ui.files.JunkFilesAdapter
import net.beldenor.utils.CleaningTracker
import net.beldenor.utils.ads.AdsManager
import net.beldenor.utils.view.setVisible

class JunkFragment(@Suppress("UNUSED_PARAMETER") position: Int = 0) : Fragment() {
    private var apps: List<ApplicationInfo> = listOf<ApplicationInfo>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_junk_cleaning, container, false)

    private fun setupList() {
        apps = requireContext().packageManager.getInstalledApplications(0)
        // With the cap at fifty, the removals take at most 10 s (50 × 200 ms), plus 3 s of fixed
        // pauses afterwards.
        if (apps.size > 50) apps = apps.subList(0, 50)
        val paths = apps.map { it.sourceDir }
        // The adapter gets the paths list and is later driven only through deleteNextFile.
        val listAdapter = JunkFilesAdapter(paths)
        val layoutManager = LinearLayoutManager(requireContext())

        rv_junk.adapter = listAdapter
        rv_junk.layoutManager = layoutManager
        rv_junk.addOnItemTouchListener(TouchListener())
        startAnimation(paths, listAdapter)
    }

    private fun startAnimation(paths: List<String>, adapter: JunkFilesAdapter) {
        // This job belongs to the view lifecycle. It is cancelled in onDestroyView, before the
        // synthetic views rv_junk, image_cleaned and mb_files_display would be touched on a dead
        // view.
        viewLifecycleOwner.lifecycleScope.launch {
            CleaningTracker.onCleaningStarted()
            // There is one deleteNextFile call per path, so the number of removals equals the list
            // size.
            for (i in 0 until paths.size) {
                delay(200)
                adapter.deleteNextFile()
            }
            delay(1000)
            image_cleaned.setVisible(true)
            mb_files_display.apply {
                text = getString(R.string.cleaned)
                setVisible(true)
            }

            rv_junk.setVisible(false)
            delay(2000)
            // The cast requires the host to be MainActivity; any other host throws
            // ClassCastException here.
            AdsManager.showInterstitial(
                requireActivity() as MainActivity
            )
            MainActivity.setTabsVisible(true)
            MainActivity.setFeatureState(R.string.trash_features_title)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The interstitial starts loading here, before the view exists, and showInterstitial runs
        // only after the whole sequence.
        AdsManager.loadInterstitial(requireContext())
        AdsManager.resetPendingShow()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A cleaning cut short with its view stops, and the tabs come back
        MainActivity.setTabsVisible(true)
    }

    // Intercepts every touch so the list can't be scrolled while it is being cleaned.
    private class TouchListener : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            return true
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }
    }
}
