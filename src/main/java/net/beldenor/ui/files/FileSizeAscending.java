package net.beldenor.ui.files;

import java.util.Comparator;

/**
 * The arguments are passed as (first, second), the reverse of FileSizeDescending, so smaller files
 * sort first.
 */
public final class FileSizeAscending<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return g.t.a.a(((JunkFile) first).getFileSizeLong(), ((JunkFile) second).getFileSizeLong());
    }
}
