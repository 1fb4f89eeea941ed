/*
 * Orders JunkFile items by getFileSizeLong, largest first, by swapping the arguments to
 * compareValues rather than negating the result.
 */
package net.beldenor.ui.files;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileSizeDescending<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(((JunkFile) second).getFileSizeLong(), ((JunkFile) first).getFileSizeLong());
    }
}
