/*
 * Orders JunkFile items by getFileSizeLong, smallest first; a non-JunkFile item makes compare
 * throw ClassCastException.
 */
package net.beldenor.ui.files;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileSizeAscending<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(((JunkFile) first).getFileSizeLong(), ((JunkFile) second).getFileSizeLong());
    }
}
