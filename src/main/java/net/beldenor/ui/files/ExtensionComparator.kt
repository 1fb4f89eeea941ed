/*
 * Orders JunkFile entries by each name's extension. The extension is the lowercased text from the
 * first dot onward, so "a.TAR.gz" sorts by ".tar.gz".
 */
package net.beldenor.ui.files

import java.util.Comparator
import java.util.Locale

object ExtensionComparator : Comparator<JunkFile> {
    override fun compare(first: JunkFile?, second: JunkFile?): Int {
        // compareValues puts null before false before true. Null entries come first, then names
        // without a dot, which tie with each other, then names with one.
        if (first == null || second == null || !first.fileName.contains('.') || !second.fileName.contains('.')) return compareValues(first?.fileName?.contains('.'), second?.fileName?.contains('.'))
        val firstExt = first.fileName.lowercase(Locale.getDefault())
            .substring(first.fileName.indexOf('.'))
        val secondExt = second.fileName.lowercase(Locale.getDefault())
            .substring(second.fileName.indexOf('.'))
        return firstExt.compareTo(secondExt)
    }
}
