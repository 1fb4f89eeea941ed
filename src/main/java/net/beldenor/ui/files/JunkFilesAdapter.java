/*
 * Shows a list of file names, one FileRow per name, and steps through it once per deleteNextFile
 * call. A row's marked flag picks either a done icon or a plain dot. Long names are shortened,
 * with the extension shown after dots. The first deleteNextFile call marks the head. Each later
 * call marks the second row and removes the head, so the marked row stays on top while the list
 * drains.
 */
package net.beldenor.ui.files;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import net.beldenor.R;
import net.beldenor.utils.view.ViewVisibilityKt;

public final class JunkFilesAdapter extends RecyclerView.Adapter<JunkFilesAdapter.JunkFileViewHolder> {
    /**
     * Stays false until the first deleteNextFile call, which only marks and removes nothing.
     */
    private boolean started;
    /**
     * The constructor replaces this list. Rows are removed only from the front, by deleteNextFile.
     */
    private ArrayList<FileRow> files = new ArrayList<>();

    /**
     * equals and hashCode cover both name and marked, so changing marked changes equality. Two
     * rows with the same name are equal only when their flags match too.
     */
    public static final class FileRow {
        private final String fileName;
        private boolean marked;

        public FileRow(String str, boolean z) {
            Intrinsics.checkNotNullParameter(str, "name");
            this.fileName = str;
            this.marked = z;
        }

        public final String getFileName() {
            return this.fileName;
        }

        public final boolean isMarked() {
            return this.marked;
        }

        public final void setMarked(boolean z) {
            this.marked = z;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof FileRow) {
                    FileRow fileRow = (FileRow) obj;
                    if (Intrinsics.areEqual(this.fileName, fileRow.fileName)) {
                        if (this.marked == fileRow.marked) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            String str = this.fileName;
            // Example: a marked row whose name hashes to h gives 31*h + 1; int overflow wraps
            // around.
            int hashCode = (str != null ? str.hashCode() : 0) * 31;
            return hashCode + (this.marked ? 1 : 0);
        }

        @Override
        public String toString() {
            return "FileRow(name=" + this.fileName + ", isMarked=" + this.marked + ")";
        }
    }

    public static final class JunkFileViewHolder extends RecyclerView.ViewHolder {
        public JunkFileViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
        }

        public final void bind(FileRow junkFile) {
            Intrinsics.checkNotNullParameter(junkFile, "junkFile");
            View view = this.itemView;
            TextView textView = (TextView) view.findViewById(R.id.tv_file_name);
            textView.setText(junkFile.getFileName());
            // Only a marked row gets the done icon; an unmarked row gets the layout's plain dot.
            if (junkFile.isMarked()) {
                ((ImageView) view.findViewById(R.id.iv_marked)).setImageResource(R.drawable.ic_done_blue);
            } else {
                ((ImageView) view.findViewById(R.id.iv_marked)).setImageResource(R.drawable.dot_disabled);
            }
            // Long names are shortened: the extension is shown separately after dots
            if (junkFile.getFileName().length() > 27) {
                TextView textView2 = (TextView) view.findViewById(R.id.dots_file);
                ViewVisibilityKt.setVisible(textView2, true);
                try {
                    TextView textView3 = (TextView) view.findViewById(R.id.format_display_file);
                    StringBuilder sb = new StringBuilder();
                    sb.append(".");
                    // A name with no dot splits into one part, so the extension view shows "."
                    // followed by the whole name.
                    sb.append(CollectionsKt.last(StringsKt.split(junkFile.getFileName(), new String[]{"."}, false, 0)));
                    textView3.setText(sb.toString());
                    ViewVisibilityKt.setVisible(textView3, true);
                } catch (Exception ignored) {
                }
                try {
                    // Drops the last dot part and rejoins the rest, so "a.b.c" becomes "a.b". A
                    // name with no dot becomes empty.
                    textView.setText(CollectionsKt.joinToString(CollectionsKt.dropLast(StringsKt.split(junkFile.getFileName(), new String[]{"."}, false, 0), 1), ".", "", "", -1, "...", null));
                } catch (Exception ignored) {
                }
            } else {
                // Hiding both views matters because a recycled holder may still show them from a
                // longer name.
                TextView textView6 = (TextView) view.findViewById(R.id.dots_file);
                ViewVisibilityKt.setVisible(textView6, false);
                TextView textView7 = (TextView) view.findViewById(R.id.format_display_file);
                ViewVisibilityKt.setVisible(textView7, false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.files.size();
    }

    @Override
    public void onBindViewHolder(JunkFileViewHolder junkFileViewHolder, int i) {
        Intrinsics.checkNotNullParameter(junkFileViewHolder, "holder");
        junkFileViewHolder.bind(this.files.get(i));
    }

    @Override
    public JunkFileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_deleting_file, viewGroup, false);
        return new JunkFileViewHolder(inflate);
    }

    // The first call marks the first file; later calls remove the head and mark the next one
    public final void deleteNextFile() {
        // On the first call files must not be empty, since get(0) would throw.
        if (!this.started) {
            this.started = true;
            this.files.get(0).setMarked(true);
            // This first step rebinds every row. Later steps use item-level notifications so
            // RecyclerView can animate the change and the removal.
            notifyDataSetChanged();
            return;
        }
        // Example: rows [a*, b, c] with a marked: b is marked and index 1 is notified, then a is
        // removed at index 0, leaving [b*, c]. With one row left only the removal happens. A call
        // on an empty list throws at remove(0).
        if (this.files.size() > 1) {
            this.files.get(1).setMarked(true);
            notifyItemChanged(1);
        }
        this.files.remove(0);
        notifyItemRemoved(0);
    }

    public JunkFilesAdapter(List<String> list) {
        Intrinsics.checkNotNullParameter(list, "filesList");
        // Each name becomes an unmarked FileRow in the same order. The ArrayList is presized to
        // the list's size.
        ArrayList<FileRow> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (String fileName : list) {
            arrayList.add(new FileRow(fileName, false));
        }
        this.files = arrayList;
    }
}
