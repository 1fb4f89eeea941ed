/*
 * Tests the Files tab against real files under Robolectric's external storage. The tab asks for
 * storage permission, scans in the background, and then lists the files, which the user can sort,
 * filter, open and delete. The helpers create files, poll until a panel shows, and read names and
 * rows from the FileListAdapter. The last test drives the adapter alone to pin its extension
 * rules.
 */
package net.beldenor

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import net.beldenor.ui.MainActivity
import net.beldenor.ui.features.FeaturesFragment
import net.beldenor.ui.files.FileListAdapter
import net.beldenor.ui.files.FilesDeletingFragment
import net.beldenor.ui.files.FilesFragment
import net.beldenor.ui.files.JunkFile
import net.beldenor.ui.files.PendingDeleteFiles
import net.beldenor.ui.preview.PreviewActivity
import net.beldenor.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The Files tab: permission, scan, sort, filter, open and delete; the adapter's rules. */
class FilesTest : AppTest() {
    /**
     * Looked up on each use, so every test uses the storage root that Robolectric currently gives.
     */
    private val storage get() = Environment.getExternalStorageDirectory()

    /**
     * Writes size zero bytes, so only the length on disk matters to the list and its size text.
     */
    private fun file(path: String, size: Int) =
        File(storage, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    /**
     * Writes a real 3×2 PNG, so the preview can decode it and report its width.
     */
    private fun picture(path: String) = File(storage, path).apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Idles the main looper and then sleeps 20 ms, up to 250 times (about 5 s), so the scan has
     * time to finish. It stops as soon as the panel is VISIBLE and fails the test if it never is.
     */
    private fun FilesFragment.await(panel: Int) {
        repeat(250) {
            idle()
            if (requireView().findViewById<View>(panel).visibility == View.VISIBLE) return
            Thread.sleep(20)
        }
        throw AssertionError("the scan did not end")
    }

    private fun FilesFragment.adapter() =
        requireView().findViewById<RecyclerView>(R.id.recycler_file).adapter as FileListAdapter

    /**
     * Returns the names after the current sort and filter, which is the order the list shows.
     */
    private fun FilesFragment.names() = adapter().filteredFiles.map { it.fileName }

    private fun FilesFragment.row(name: String): View {
        val list = requireView().findViewById<RecyclerView>(R.id.recycler_file)
        // Works only for rows that are laid out; a row off screen gives a null holder and the !!
        // throws.
        return list.findViewHolderForAdapterPosition(names().indexOf(name))!!.itemView
    }

    private fun FilesFragment.select(spinner: Int, position: Int) {
        // Changing the selection fires the spinner's listener; the idle lets the resulting sort or
        // filter land.
        requireView().findViewById<Spinner>(spinner).setSelection(position)
        idle()
    }

    /**
     * Opens the main screen, moves to the Files tab, and returns both the activity and the
     * fragment.
     */
    private fun openFiles(): Pair<MainActivity, FilesFragment> = startMain().let { it to it.openTab(FilesFragment::class.java) }

    /**
     * Files under Android/data are left out of the scan, so four of the five files are listed.
     */
    @Test
    fun filesAskForStorageThenListSortAndFilterTheScan() {
        file("Movies/movie.mp4", 1536 * 1024)
        file("Music/song.mp3", 2048)
        file("notes.txt", 1536)
        file("README", 10)
        file("Android/data/com.example/cache.txt", 4096)
        val (main, files) = openFiles()
        // Without storage permission the tab shows its permission panel first.
        files.await(R.id.constraint_permission)
        files.requireView().findViewById<View>(R.id.btn_permission).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // 0 is PERMISSION_GRANTED for both permissions; the activity passes the result on to the
        // tab, which starts the scan.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        files.await(R.id.constraint_main)
        // The default order is by size, largest first.
        assertEquals(listOf("movie.mp4", "song.mp3", "notes.txt", "README"), files.names())
        // Sizes use 1024 steps: 1536 × 1024 bytes is 1.5 MB, 2048 is 2.0 kB, 1536 is 1.5 kB, and
        // 10 stays in bytes.
        assertEquals(listOf("1.5 MB", "2.0 kB", "1.5 kB", "10 B"), files.adapter().filteredFiles.map { it.fileSizeText })
        idle()
        assertEquals("1.5 MB", files.row("movie.mp4").findViewById<TextView>(R.id.txt_file_size).text.toString())

        // Position 1 sorts by size, smallest first.
        files.select(R.id.spinner, 1)
        assertEquals(listOf("README", "notes.txt", "song.mp3", "movie.mp4"), files.names())
        // Position 2 sorts by extension: README has none, so it comes first, then mp3, mp4 and
        // txt.
        files.select(R.id.spinner, 2)
        assertEquals(listOf("README", "song.mp3", "movie.mp4", "notes.txt"), files.names())
        files.select(R.id.spinner, 0)
        assertEquals(listOf("movie.mp4", "song.mp3", "notes.txt", "README"), files.names())

        // Positions 1 to 4 are images, audio, documents and videos. There are no images here, and
        // README, which has no extension, falls in no group.
        val filters = listOf(listOf(), listOf("song.mp3"), listOf("notes.txt"), listOf("movie.mp4"))
        filters.forEachIndexed { i, expected ->
            files.select(R.id.spinner_selection, i + 1)
            assertEquals(expected, files.names())
        }
        // Position 0 clears the filter and brings back all four files.
        files.select(R.id.spinner_selection, 0)
        assertEquals(4, files.names().size)
    }

    /**
     * A picture opens in the app's own preview, other files open through ACTION_VIEW with a
     * content URI, and Delete removes only the selected files after a deleting screen.
     */
    @Test
    fun filesOpenPicturesAndOtherFilesAndDeleteTheSelection() {
        Robolectric.setupContentProvider(PicassoProvider::class.java) // the .png row loads through Picasso
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val pic = picture("DCIM/pic.png")
        val doc = file("doc.pdf", 3000)
        val keep = file("keep.txt", 2000)
        val (main, files) = openFiles()
        files.await(R.id.constraint_main)
        idle()
        val delete = files.requireView().findViewById<View>(R.id.btn_delete)
        // Delete with nothing selected only shows a toast and queues no files.
        delete.performClick()
        idle()
        assertEquals(app.getString(R.string.select_file_for_delete), ShadowToast.getTextOfLatestToast())
        assertTrue(PendingDeleteFiles.pendingFiles.isEmpty())

        files.row("pic.png").findViewById<View>(R.id.img_file_icon).performClick()
        val toPreview = shadowOf(main).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, toPreview.component!!.className)
        // Starting PreviewActivity with the captured intent shows that the intent carries enough
        // to load the picture.
        val preview = start(PreviewActivity::class.java, toPreview).findViewById<ImageView>(R.id.iv_preview)
        assertEquals(3, (preview.drawable as BitmapDrawable).bitmap.width)
        files.row("doc.pdf").findViewById<View>(R.id.img_file_icon).performClick()
        val toViewer = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, toViewer.action)
        // Other files go out as content URIs under the app's provider authority, not as file
        // paths.
        assertTrue(toViewer.data.toString().startsWith("content://net.beldenor.provider/"))

        // Selecting all and then clicking the keep.txt row clears that one file, so two files
        // remain selected.
        files.requireView().findViewById<View>(R.id.img_select_all).performClick()
        idle()
        files.row("keep.txt").performClick()
        delete.performClick()
        idle()
        assertTrue(main.shown(R.id.fl_feature) is FilesDeletingFragment)
        // The deleted names leave the list at once, while the files go from disk during the timed
        // steps that follow.
        assertEquals(listOf("keep.txt"), files.names())
        idle(4000) // the two names leave 500 ms apart, then a 2 s pause
        assertFalse(pic.exists() || doc.exists())
        assertTrue(keep.exists())
        // The pending queue is empty again once the deletion has ended.
        assertTrue(PendingDeleteFiles.pendingFiles.isEmpty())
        assertTrue(PrefsHelper.instance.isFilesDeleted)
        val features = (main.shown(R.id.fl_feature) as FeaturesFragment).requireView()
        assertEquals(app.getString(R.string.files_features_title), features.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    /**
     * Neither cutting a scan short nor removing the deleting screen may leave the tab stuck.
     */
    @Test
    fun scanOrDeletionCutShortLeavesTheTabUsable() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        file("notes.txt", 10)
        val (main, files) = openFiles()
        files.await(R.id.constraint_main)
        // A new scan, and the tab's view goes before it ends: the next view scans again
        files.onRequestPermissionsResult(1, arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), intArrayOf(0, 0))
        // Detaching destroys the tab's view while the new scan may still be running.
        main.supportFragmentManager.beginTransaction().detach(files).commitNow()
        // About half a second of idling and sleeping lets the cut-off scan end without a view to
        // show its result.
        repeat(25) { idle(); Thread.sleep(20) }
        // The rebuilt view must reach the main panel and the same list again.
        main.supportFragmentManager.beginTransaction().attach(files).commitNow()
        files.await(R.id.constraint_main)
        assertEquals(listOf("notes.txt"), files.names())

        // The deleting screen goes before its end: the tabs come back all the same
        files.requireView().findViewById<View>(R.id.img_select_all).performClick()
        files.requireView().findViewById<View>(R.id.btn_delete).performClick()
        idle()
        // Removing the deleting screen right after the tap must still bring the tab strip back.
        main.supportFragmentManager.beginTransaction().remove(main.shown(R.id.fl_feature)!!).commitNow()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tl_tabs).visibility)
    }

    /**
     * Filters match the extension case-insensitively, and a name without a dot has no extension.
     * Sorting orders by extension case-insensitively and keeps the input order for equal
     * extensions.
     */
    @Test
    fun adapterFiltersAndSortsByExtension() {
        // Both callbacks do nothing, since only the adapter's lists are checked here.
        val adapter = FileListAdapter({}, {})
        // The bare name mp3 has no dot, so it is not audio, while b.MP3 is, whatever its case.
        val names = listOf("a.txt", "mp3", "b.MP3", "c.png", "e.pdf", "f.mp4", "g.jpg", "h.txt")
        adapter.setAllFiles(names.map { JunkFile(File(it), it, it, "", 0, false) }.toMutableList())
        val filtered = listOf(
            adapter::filterImages to listOf("c.png", "g.jpg"), adapter::filterAudio to listOf("b.MP3"),
            adapter::filterDocuments to listOf("a.txt", "e.pdf", "h.txt"), adapter::filterVideos to listOf("f.mp4"))
        for ((filter, expected) in filtered) {
            filter()
            assertEquals(expected, adapter.filteredFiles.map { it.fileName })
        }
        adapter.resetFilter()
        adapter.sortFiles()
        // mp3 sorts first because it has no extension; b.MP3 comes between jpg and mp4; a.txt
        // stays ahead of h.txt as in the input.
        val byExtension = listOf("mp3", "g.jpg", "b.MP3", "f.mp4", "e.pdf", "c.png", "a.txt", "h.txt")
        assertEquals(byExtension, adapter.filteredFiles.map { it.fileName })
    }
}
