/*
 * Keeps a process-wide list of files queued for deletion, which FilesDeletingFragment deletes and
 * then clears.
 */
package net.beldenor.ui.files

import java.io.File
import java.util.Locale

object PendingDeleteFiles {
    val pendingFiles = ArrayList<File>()

    fun getFileExtension(fileName: String): String {
        return fileName.lowercase(Locale.getDefault()).substring(fileName.indexOf('.'))
    }

    fun addPendingFiles(listFileDelete: List<File>) {
        pendingFiles.addAll(listFileDelete)
    }
}
