package net.beldenor.ui.files

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.beldenor.R
import net.beldenor.ui.MainActivity
import net.beldenor.utils.PrefsHelper
import net.beldenor.utils.ads.AdsManager
import java.io.File

/**
 * Animates the pending file names away one by one, shows an ad, then deletes the files, records
 * them as deleted and restores the main screen.
 */
class FilesDeletingFragment : Fragment() {

    private fun cleanUpFiles() {
        // Deletes the pending files and empties the list, records the deletion, then brings back
        // the tabs hidden in onViewCreated.
        PendingDeleteFiles.pendingFiles.forEach { it.delete() }
        PendingDeleteFiles.pendingFiles.clear()
        PrefsHelper.instance.markFilesDeleted()
        MainActivity.setTabsVisible(true)
        MainActivity.setFeatureState(R.string.files_features_title)
    }

    private fun setupFileList() {
        val files = PendingDeleteFiles.pendingFiles
        val pendingFileNames = files.map { it.name }

        val adapter = JunkFilesAdapter(pendingFileNames)
        val layoutManager = LinearLayoutManager(requireContext())

        requireView().findViewById<RecyclerView>(R.id.rv_files).apply {
            this.adapter = adapter
            this.layoutManager = layoutManager
        }

        startAnimation(pendingFileNames, files, adapter)
    }

    private fun startAnimation(
        pendingFileNames: List<String>,
        files: ArrayList<File>,
        adapter: JunkFilesAdapter
    ) {
        lifecycleScope.launch {
            // One step per name, 500 ms apart: 10 files take 5 s before the 2 s pause.
            for (i in pendingFileNames.indices) {
                delay(500)
                // Called exactly once per pending name, so the adapter's steps match the list
                // size.
                adapter.deleteNextFile()
            }

            // Show an ad after a short pause
            delay(2000)
            AdsManager.showInterstitial(requireActivity() as MainActivity)

            // Finish and restore the main screen
            startDeleting()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load an ad
        AdsManager.loadInterstitial(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_files_deleting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden until cleanUpFiles runs after the animation and the ad.
        MainActivity.setTabsVisible(false)
        setupFileList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A run cut short before cleanUpFiles still brings the tabs back
        MainActivity.setTabsVisible(true)
    }

    fun startDeleting() {
        cleanUpFiles()
    }
}
