/*
 * Stateless device helpers for an Android app: finding media files by MIME type and opening files
 * in other apps, measuring folder and memory sizes, listing and filtering installed apps, killing
 * background processes, and switching off rotation, Bluetooth and sync. The object keeps no state,
 * so calls can come in any order. Several helpers get their context from App.getInstance() instead
 * of a parameter, so that instance must exist before they run.
 */
package net.beldenor.utils

import android.app.Activity
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import net.beldenor.App
import net.beldenor.model.AppModel
import java.io.File
import java.io.RandomAccessFile
import java.util.LinkedList
import java.util.regex.Pattern

object SystemUtils {

    /**
     * A MIME type found from the extension counts if it contains "image" or "video", so "a.jpg"
     * gives "image/jpeg" and true; an unknown extension gives null and false.
     */
    fun isMediaFile(file: File): Boolean {
        val ext = file.extension
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        return mimeType != null && (mimeType.contains("image") || mimeType.contains("video"))
    }

    fun createAppInfo(it: ApplicationInfo, packageManager: PackageManager): AppModel {
        val icon = it.loadIcon(packageManager)
        val name = it.loadLabel(packageManager)
        val sizeBytes = File(it.publicSourceDir).length().toInt()
        return AppModel(name.toString(), icon, sizeBytes)
    }

    /**
     * Walks the tree breadth-first with a queue instead of recursion, adding the length of every
     * entry, directories included. A null or missing path gives 0, and a plain file gives its own
     * length.
     */
    fun getFolderSize(folder: File?): Long {
        if (folder == null || !folder.exists()) return 0

        if (!folder.isDirectory) return folder.length()

        var totalSize: Long = 0
        val queue: LinkedList<File> = LinkedList()
        queue.add(folder)

        while (queue.isNotEmpty()) {
            val file = queue.removeAt(0)
            if (!file.exists()) continue

            // listFiles returns null for an unreadable directory, so that directory adds nothing.
            val files = file.listFiles()
            if (files != null && files.isNotEmpty()) {
                files.forEach {
                    totalSize += it.length()
                    if (it.isDirectory) queue.add(it)
                }
            }
        }

        return totalSize
    }

    fun getUsedMemoryMb(): Long {
        return try {
            val mi = ActivityManager.MemoryInfo()
            val activityManager = App.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(mi)
            val usedMem = mi.totalMem - mi.availMem
            // 0x100000 is 1,048,576 bytes, so 3,221,225,472 used bytes gives 3072 MB; any
            // exception above returns 200 instead.
            usedMem / 0x100000L
        } catch (e: Exception) {
            e.printStackTrace()
            200
        }
    }

    fun getInstalledUserApps(context: Context): List<ApplicationInfo> {
        return context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter { it.packageName != App.getInstance().packageName && isNonSystemApp(it) }
    }

    fun getTotalMemory(): Double {
        val pattern = "(\\d+)"
        // Only the first line is read, and the last run of digits on it is kept, so "MemTotal:
        // 3891234 kB" gives 3891234.0 in that line's own unit. A line with no digits gives 0.0.
        val reader = RandomAccessFile("/proc/meminfo", "r")
        val load = reader.readLine()
        val p = Pattern.compile(pattern)
        val m = p.matcher(load)
        var value = ""
        while (m.find()) {
            value = m.group(1)
        }
        reader.close()

        return value.toDoubleOrNull() ?: 0.0
    }

    fun isNonSystemApp(ai: ApplicationInfo): Boolean {
        // Neither a system app nor an updated system app
        return (ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
    }

    fun killBackgroundApps() {
        var apps = App.getInstance().packageManager.getInstalledApplications(0)
        var manager = App.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var myself = App.getInstance().packageName

        for (app in apps) {
            // FLAG_SYSTEM has the bit value 1, so the masked flags equal 1 only for system apps.
            // Those apps and this app are skipped, but updated-system apps are not, unlike in
            // isNonSystemApp.
            if (app.flags and ApplicationInfo.FLAG_SYSTEM != 1 && app.packageName != myself) {
                manager.killBackgroundProcesses(app.packageName)
            }
        }
    }

    fun openFile(activity: Activity, file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        var ext = file.extension
        var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        // getUriForFile throws unless a FileProvider with this authority and a matching path is
        // declared.
        var uri = FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", file)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // An unknown extension leaves the type null, so only the URI guides the chooser.
        intent.setDataAndType(uri, mimeType)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No handler for this type of file.", Toast.LENGTH_LONG).show()
        }
    }

    fun setAutoRotation(context: Context, enabled: Boolean) {
        // Writing Settings.System needs the WRITE_SETTINGS permission to have been granted.
        Settings.System.putInt(
                context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                if (enabled) 1 else 0
        )
    }

    fun turnOffBluetoothAndSync() {
        var adapter = BluetoothAdapter.getDefaultAdapter()

        // Sync is switched off only on devices that have a Bluetooth adapter.
        if (adapter != null) {
            // Turn off BT.
            if (adapter.isEnabled) adapter.disable()
            // Turn off syncing.
            ContentResolver.setMasterSyncAutomatically(false)
        }
    }
}
