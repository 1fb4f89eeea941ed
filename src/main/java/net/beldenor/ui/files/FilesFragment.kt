/*
 * Scans shared storage for writable files, lists them largest first, and lets the user open them,
 * sort and filter them by type, and mark them for deletion. The scan in findFiles runs on the IO
 * dispatcher, and readFile then fills both of the adapter's lists on the main thread. The adapter
 * holds two lists, all files and the filtered view; sorting, filtering, select-all and delete work
 * on the filtered view. Deletion here only queues files in PendingDeleteFiles and hands a
 * FilesDeletingFragment to MainActivity. A storage-permission panel replaces the list until
 * permission is granted, and a grant starts a new scan.
 */
package net.beldenor.ui.files

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.beldenor.R
import net.beldenor.ui.MainActivity
import net.beldenor.ui.preview.PreviewActivity
import net.beldenor.utils.SystemUtils
import net.beldenor.utils.TitledItem
import java.io.File
import java.util.LinkedList
import kotlin.math.ln
import kotlin.math.pow

class FilesFragment : Fragment(R.layout.fragment_files), TitledItem {
    /**
     * Select-all toggle state. Each tap flips it and applies the new value to every item of the
     * current filtered list.
     */
    private var allSelected = false
    /**
     * Count of checked items, which drives the delete button's background. It is changed only
     * through the adapter's first callback: plus one when an item is checked and minus one when
     * unchecked. A null value falls back to 1 or -1.
     */
    private val checkedCount = MutableLiveData(0)
    /**
     * Built on first access. The click lambda calls requireActivity only when an item is tapped,
     * not when the adapter is built.
     */
    private val adapter by lazy {
        FileListAdapter(
            {
                if (it) {
                    checkedCount.value = checkedCount.value?.plus(1) ?: 1
                } else {
                    checkedCount.value = checkedCount.value?.minus(1) ?: -1
                }
            },
            {
                // Media files open in PreviewActivity. Every other file is passed to
                // SystemUtils.openFile with the activity.
                if (SystemUtils.isMediaFile(it)) {
                    Log.e("!!!", "Go to preview")
                    startActivity(PreviewActivity.createIntent(requireActivity(), it))
                } else {
                    SystemUtils.openFile(requireActivity(), it)
                }
            }
        )
    }

    /**
     * Orders by byte size, ascending. findFiles reverses the sorted list to get largest first, so
     * equal sizes also come out in reverse order.
     */
    private class FileSizeComparator : Comparator<JunkFile> {
        override fun compare(o1: JunkFile, o2: JunkFile): Int {
            return compareValues(o1.fileSizeLong, o2.fileSizeLong)
        }
    }

    /**
     * Runs a breadth-first walk over shared storage and returns writable regular files, sorted by
     * size with the largest first and with readable size text. The result is empty when no storage
     * root is found.
     */
    private fun findFiles(): List<JunkFile> {
        // Walks up from the app's external files directory to the storage root
        val rootDir = requireActivity().getExternalFilesDir(null)?.parentFile?.parentFile?.parentFile?.parentFile

        val filesList = mutableListOf<JunkFile>()

        // Each parentFile step can yield null, just as getExternalFilesDir can, so a null root
        // ends the scan with an empty list.
        if (rootDir == null || !rootDir.isDirectory)
            return filesList

        if (!rootDir.exists())
            return emptyList()

        if (!rootDir.isDirectory)
            return emptyList()

        // Used as a FIFO queue: directories are taken from the front and added at the back, so the
        // tree is read level by level.
        val directoriesToExplore = LinkedList<File>()
        directoriesToExplore.add(rootDir)

        while (directoriesToExplore.isNotEmpty()) {
            val currentDir = directoriesToExplore.removeAt(0)
            if (!currentDir.exists()) continue
            // This is a substring test, so any path that contains "/Android" is skipped, including
            // its subtree, because its children are never queued.
            if (currentDir.path.contains("/Android")) continue
            val files = currentDir.listFiles()
            Log.e("!!!", currentDir.toString())
            Log.e("!!!", files.toString())
            Log.e("!!!", (files == null || files.isEmpty()).toString())
            // listFiles returns null for unreadable directories; those and empty ones are skipped.
            if (files == null || files.isEmpty()) continue

            for (file in files) {
                try {

                    // Only regular files the app can write to are listed. fileSizeText starts as
                    // the raw byte count and is replaced after sorting.
                    if (!file.isDirectory && file.canWrite()) {
                        filesList.add(
                            JunkFile(
                                file,
                                file.absolutePath,
                                file.name,
                                SystemUtils.getFolderSize(file).toString(),
                                SystemUtils.getFolderSize(file),
                                false
                            )
                        )
                    }
                    // Subdirectories are queued whether or not they are writable.
                    if (file.isDirectory) {
                        directoriesToExplore.add(file)
                    }
                } catch (e: Exception) {
                }
            }
        }

        // Sorts ascending by fileSizeLong, then reverses, so the largest file comes first.
        val list = filesList.sortedWith(FileSizeComparator()).reversed().toMutableList();

        for (file in list) {
            file.apply {
                fileSizeText = formatSize(fileSizeLong, true)
            }
        }

        return list.toList();
    }


    /**
     * Picks the power of 1024 from the logarithm and prints one decimal. For example, 1536 gives
     * exp = 1, prefix 'k' and "1.5 kB", and 3145728 gives exp = 2 and "3.0 MB". Sizes under 1024
     * print as "500 B". String.format uses the default locale, so the decimal separator can vary.
     */
    private fun formatSize(size: Long, si: Boolean): String {
        val unit = 1024.0
        val prefix = if (si) "kMGTPE" else "KMGTPE"

        if (size < unit) return "$size B"

        // exp is floor(log base 1024 of size) and is at least 1 here, so prefix[exp - 1] starts at
        // the first letter.
        val exp = (ln(size.toDouble()) / ln(unit)).toInt()
        val pre = prefix[exp - 1]
        return String.format("%.1f %sB", size / unit.pow(exp.toDouble()), pre)
    }

    /**
     * Starts a scan and then swaps the visible panel. The permission panel shows without
     * WRITE_EXTERNAL_STORAGE, and the file list shows otherwise.
     */
    private fun readFile() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The scan runs off the main thread. Views are touched only inside the nested Main
            // context, and the scan ends with the view: the next view starts its own.
            withContext(Dispatchers.IO) {
                val files = findFiles()

                withContext(Dispatchers.Main) {
                    // The permission is checked only after the scan has finished, so the scan runs
                    // in both cases.
                    if (ContextCompat.checkSelfPermission(
                            requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requireView().findViewById<ConstraintLayout>(R.id.constraint_permission).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.constraint_load).visibility =
                            View.INVISIBLE
                        MainActivity.setTabsVisible(true)
                    } else {
                        // Both lists get their own copy of the scan result, so removing from one
                        // does not change the other.
                        adapter.setFilteredFiles(files.toMutableList())
                        adapter.setAllFiles(files.toMutableList())
                        adapter.notifyDataSetChanged()

                        requireView().findViewById<ConstraintLayout>(R.id.constraint_permission).visibility =
                            View.INVISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.constraint_load).visibility =
                            View.INVISIBLE
                        MainActivity.setTabsVisible(true)
                        requireView().findViewById<ConstraintLayout>(R.id.constraint_main).visibility =
                            View.VISIBLE
                    }
                }
            }

        }
    }

    /**
     * Handles the request made by btn_permission. On a grant it hides the tabs and the permission
     * panel, shows the loading panel and rescans.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            // Only the first result is checked.
            // requestCode is not compared. An empty grantResults, as on a cancelled request,
            // throws, and the handler swallows it.
            if (grantResults[0] != PackageManager.PERMISSION_DENIED) {
                MainActivity.setTabsVisible(false)
                requireView().findViewById<ConstraintLayout>(R.id.constraint_permission).visibility =
                    View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.constraint_load).visibility =
                    View.VISIBLE
                readFile()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Redraws the list on return, so isForDelete changes made elsewhere show up. Any exception is
     * ignored.
     */
    override fun onResume() {
        super.onResume()

        try {
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {

        }
    }

    /**
     * Always reports active.
     */
    override val isActive : Boolean get() {
        return true
    }

    /**
     * Wires every control, then starts the first scan. The adapter is attached to the RecyclerView
     * before readFile, so its later notifyDataSetChanged reaches the list.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        checkedCount.observe(viewLifecycleOwner) { count ->
            Log.e("!!!", "Checked = $count")

            // A count above zero selects button_inactive, and zero or less selects hbutton.
            requireView().findViewById<Button>(R.id.btn_delete).background = ResourcesCompat.getDrawable(
                resources, if (count > 0) R.drawable.button_inactive else R.drawable.hbutton, null
            )
        }

        ArrayAdapter.createFromResource(
            requireContext(), R.array.sort_file, R.layout.item_spinner
        ).also { adapter ->
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_width_item)
            requireView().findViewById<Spinner>(R.id.spinner).adapter = adapter
        }

        ArrayAdapter.createFromResource(
            requireContext(), R.array.sort_file_type, R.layout.item_spinner_file_type
        ).also { adapter ->
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_width_item_file_type)
            requireView().findViewById<Spinner>(R.id.spinner_selection).adapter = adapter
        }

        requireView().findViewById<ImageView>(R.id.img_select_all).setOnClickListener {
            allSelected = !allSelected

            // Only the filtered list is marked. Items hidden by the current filter keep their
            // flag.
            adapter.getFilteredFiles().forEach {
                it.isForDelete = allSelected
            }

            adapter.notifyDataSetChanged()

            if (allSelected) it.setBackgroundResource(R.drawable.ic_select_all_active)
            else it.setBackgroundResource(R.drawable.ic_select_all_inactive)
        }

        requireView().findViewById<Spinner>(R.id.spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {

                    // Position 0 sorts by size descending and restores the plain background.
                    // Positions 1 and 2 sort and set the active background. Any other position
                    // returns with nothing changed.
                    if (position != 0) {
                        when (position) {
                            1 -> adapter.sortBySizeAscending()
                            2 -> adapter.sortFiles()
                            else -> return
                        }
                        requireView().findViewById<ConstraintLayout>(R.id.constraint_spinner_sort).setBackgroundResource(R.drawable.background_spinner_active)
                    } else {
                        adapter.sortBySizeDescending()
                        requireView().findViewById<ConstraintLayout>(R.id.constraint_spinner_sort).setBackgroundResource(R.drawable.background_spinner)
                    }

                }

                override fun onNothingSelected(parentView: AdapterView<*>) {}
            }

        requireView().findViewById<Spinner>(R.id.spinner_selection).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    // Positions 1 to 4 apply a type filter and the active background. Position 0
                    // resets the filter. Other positions return with nothing changed.
                    if (position != 0) {
                        when (position) {
                            1 -> adapter.filterImages()
                            2 -> adapter.filterAudio()
                            3 -> adapter.filterDocuments()
                            4 -> adapter.filterVideos()
                            else -> return
                        }
                        requireView().findViewById<ConstraintLayout>(R.id.constraint_spinner_selection)
                            .setBackgroundResource(R.drawable.background_spinner_active)
                    } else {
                        adapter.resetFilter()
                        requireView().findViewById<ConstraintLayout>(R.id.constraint_spinner_selection)
                            .setBackgroundResource(R.drawable.background_spinner)
                    }
                }

                override fun onNothingSelected(parentView: AdapterView<*>) {
                }
            }

        // The surrounding layouts forward taps to their spinners, so the whole area opens the
        // dropdown.
        requireView().findViewById<ConstraintLayout>(R.id.constraint_spinner_sort).setOnClickListener {
            requireView().findViewById<Spinner>(R.id.spinner).performClick()
        }

        requireView().findViewById<ConstraintLayout>(R.id.constraint_spinner_selection).setOnClickListener {
            requireView().findViewById<Spinner>(R.id.spinner_selection).performClick()
        }

        val layoutManager = LinearLayoutManager(requireContext())

        requireView().findViewById<RecyclerView>(R.id.recycler_file).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_file).adapter = adapter

        readFile()

        // Only items in the current filtered list are checked. Marked items are dropped from both
        // lists, and the copy becomes the new filtered list.
        requireView().findViewById<Button>(R.id.btn_delete).setOnClickListener {
            val itemsToRemove = mutableListOf<File>()

            // Iterating over a copy lets the iterator remove items while getAllFiles is changed
            // separately.
            val remainingFiles = adapter.getFilteredFiles().toMutableList()
            val iterator = remainingFiles.iterator()

            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.isForDelete) {
                    itemsToRemove.add(File(item.filePath))
                    adapter.getAllFiles().remove(item)
                    iterator.remove()
                }
            }

            adapter.setFilteredFiles(remainingFiles)
            adapter.notifyDataSetChanged()

            // Files are not deleted here. They are queued in PendingDeleteFiles, and MainActivity
            // is given a FilesDeletingFragment. With nothing marked, a toast asks the user to
            // select files.
            if (itemsToRemove.isNotEmpty()) {
                PendingDeleteFiles.addPendingFiles(itemsToRemove)
                MainActivity.setPendingFragment(FilesDeletingFragment())
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.select_file_for_delete), Toast.LENGTH_SHORT
                ).show()
            }

        }


        // Asks for both storage permissions with request code 1. The answer arrives in
        // onRequestPermissionsResult.
        requireView().findViewById<Button>(R.id.btn_permission).setOnClickListener {
            requestPermissions(arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), 1)
        }

    }

    /**
     * Returns a drawable resource id, not a number.
     */
    override val level: Int get() {
        return R.drawable.menu_files_selector
    }

    /**
     * Returns a string resource id for the tab title.
     */
    override val title: Int get() {
        return R.string.files_title
    }

}
