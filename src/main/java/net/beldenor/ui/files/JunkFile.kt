package net.beldenor.ui.files

import java.io.File

/**
 * One file of the Files tab; isForDelete is the user's choice to delete it.
 */
data class JunkFile(
    val file: File,
    val filePath: String,
    val fileName: String,
    var fileSizeText: String,
    val fileSizeLong: Long,
    var isForDelete: Boolean
)
