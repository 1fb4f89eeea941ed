/*
 * Feeds a RecyclerView with JunkFile rows, each showing a name, a size, an icon and a delete
 * checkbox. allFiles holds the full set and filteredFiles holds the rows on screen. The filter
 * methods rebuild filteredFiles from allFiles by extension, resetFilter points it back at
 * allFiles, and the sort methods reorder or replace it; each of them ends with
 * notifyDataSetChanged. Tapping a row flips the JunkFile's isForDelete flag and recolours the
 * card. Tapping the icon passes a File for the row's path to the onFileSelected callback.
 */
package net.beldenor.ui.files;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.beldenor.R;
import net.beldenor.utils.view.ViewVisibilityKt;

public final class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    /**
     * The full list, set through setAllFiles. The filters read it but never change it.
     */
    private List<JunkFile> allFiles;
    /**
     * The rows on screen. After resetFilter this is the same list object as allFiles, so sortFiles
     * then reorders allFiles in place too.
     */
    private List<JunkFile> filteredFiles;
    private final Function1<File, Unit> onFileSelected;
    
    public final class FileViewHolder extends RecyclerView.ViewHolder {
        /**
         * Keeps the checkbox, the card tint and the checkbox opacity in step. Checked gives the
         * first card colour and full opacity; unchecked gives the second colour and 0.4 opacity.
         */
        private final void updateCheckBox(boolean z) {
            View view = this.itemView;
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_delete);
            checkBox.setChecked(z);
            if (z) {
                ((CardView) view.findViewById(R.id.card_view)).setCardBackgroundColor(Color.parseColor("#1A0561E2"));
                checkBox.setAlpha(1.0f);
                return;
            }
            ((CardView) view.findViewById(R.id.card_view)).setCardBackgroundColor(Color.parseColor("#1AB9B4B4"));
            checkBox.setAlpha(0.4f);
        }

        public final void bind(final JunkFile junkFile, int i) {
            Intrinsics.checkNotNullParameter(junkFile, "currentFile");
            View view = this.itemView;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_delete);
                    CheckBox checkBox2 = (CheckBox) FileViewHolder.this.itemView.findViewById(R.id.check_box_delete);
                    checkBox.setChecked(!checkBox2.isChecked());
                }
            });
            TextView textView = (TextView) view.findViewById(R.id.txt_file_name);
            textView.setText(junkFile.getFileName());
            // Long names are shortened: the extension is shown separately after dots
            if (junkFile.getFileName().length() > 25) {
                TextView textView2 = (TextView) view.findViewById(R.id.dots);
                ViewVisibilityKt.setVisible(textView2, true);
                try {
                    TextView textView3 = (TextView) view.findViewById(R.id.format_display);
                    StringBuilder sb = new StringBuilder();
                    sb.append(".");
                    // Example: "very_long_holiday_photo_name.jpg" has 32 characters and splits
                    // into parts ending in "jpg", so format_display shows ".jpg". A name with no
                    // dot splits into one part, so the view shows "." followed by the whole name.
                    sb.append(CollectionsKt.last(StringsKt.split(junkFile.getFileName(), new String[]{"."}, false, 0)));
                    textView3.setText(sb.toString());
                    ViewVisibilityKt.setVisible(textView3, true);
                } catch (Exception ignored) {
                }
                try {
                    // A limit of -1 means no limit, so the name is rejoined with dots minus its
                    // last part: "very_long_holiday_photo_name.jpg" becomes
                    // "very_long_holiday_photo_name". With no dot, dropLast leaves an empty list
                    // and the name text becomes empty.
                    textView.setText(CollectionsKt.joinToString(CollectionsKt.dropLast(StringsKt.split(junkFile.getFileName(), new String[]{"."}, false, 0), 1), ".", "", "", -1, "...", null));
                } catch (Exception ignored) {
                }
            } else {
                // Short names hide the dots and extension views. A recycled holder may still show
                // them from a long name bound earlier.
                TextView textView6 = (TextView) view.findViewById(R.id.dots);
                ViewVisibilityKt.setVisible(textView6, false);
                TextView textView7 = (TextView) view.findViewById(R.id.format_display);
                ViewVisibilityKt.setVisible(textView7, false);
            }
            TextView textView8 = (TextView) view.findViewById(R.id.txt_file_size);
            textView8.setText(junkFile.getFileSizeText());
            ((ImageView) view.findViewById(R.id.img_file_icon)).setImageResource(R.drawable.ic_unkhown_file);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_delete);
            checkBox.setChecked(junkFile.isForDelete());
            ((ImageView) view.findViewById(R.id.img_file_icon)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Log.e("!!!", "Clicked file = " + junkFile.getFilePath());
                    FileListAdapter.this.onFileSelected.invoke(new File(junkFile.getFilePath()));
                }
            });
            // endsWith is called with ignoreCase false, so a name ending in ".JPG" keeps the
            // generic icon.
            if (StringsKt.endsWith(junkFile.getFileName(), ".jpg", false) || StringsKt.endsWith(junkFile.getFileName(), ".png", false)) {
                RequestCreator request = Picasso.get().load(new File(junkFile.getFilePath()));
                // fit() sizes the image to the ImageView's measured size, and centerCrop fills the
                // view and crops the overflow.
                request.fit();
                request.centerCrop();
                request.into((ImageView) view.findViewById(R.id.img_file_icon));
            }
            // A View keeps only one OnClickListener, so this replaces the one set at the start of
            // bind. The flag is toggled on the JunkFile so it survives rebinding, and
            // updateCheckBox then mirrors it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    junkFile.setForDelete(!junkFile.isForDelete());
                    FileViewHolder.this.updateCheckBox(junkFile.isForDelete());
                }
            });
            // Applies the stored flag so the tint and opacity match the data each time a holder is
            // reused.
            boolean isForDelete = junkFile.isForDelete();
            if (isForDelete) {
                updateCheckBox(true);
            } else if (!isForDelete) {
                updateCheckBox(false);
            }
        }

        public FileViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_file, viewGroup, false);
        return new FileViewHolder(inflate);
    }

    /**
     * Does not notify the RecyclerView. The caller must call notifyDataSetChanged, resetFilter or
     * a filter afterwards for the list to refresh.
     */
    public final void setFilteredFiles(List<JunkFile> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.filteredFiles = list;
    }

    public final void setAllFiles(List<JunkFile> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.allFiles = list;
    }

    /**
     * Shares the allFiles list object rather than copying it, so a later in-place sort affects
     * both.
     */
    public final void resetFilter() {
        this.filteredFiles = this.allFiles;
        notifyDataSetChanged();
    }

    /**
     * Always builds from allFiles, so filters replace each other instead of stacking. Names
     * without a dot are skipped before getFileExtension is called. The match uses String.equals on
     * whatever getFileExtension returns, leading dot included.
     */
    public final void filterDocuments() {
        List arrayList = new ArrayList();
        for (JunkFile junkFile : this.allFiles) {
            if (StringsKt.contains(junkFile.getFileName(), '.', false)) {
                String fileExtension = PendingDeleteFiles.INSTANCE.getFileExtension(junkFile.getFileName());
                // Matches .doc, .pdf and .txt
                if (fileExtension.equals(".doc") || fileExtension.equals(".pdf") || fileExtension.equals(".txt")) {
                    arrayList.add(junkFile);
                }
            }
        }
        this.filteredFiles = arrayList;
        notifyDataSetChanged();
    }

    /**
     * Uses the same scheme as filterDocuments with the image extensions.
     */
    public final void filterImages() {
        List arrayList = new ArrayList();
        for (JunkFile junkFile : this.allFiles) {
            if (StringsKt.contains(junkFile.getFileName(), '.', false)) {
                String fileExtension = PendingDeleteFiles.INSTANCE.getFileExtension(junkFile.getFileName());
                // Matches .bmp, .jpg and .png
                if (fileExtension.equals(".bmp") || fileExtension.equals(".jpg") || fileExtension.equals(".png")) {
                    arrayList.add(junkFile);
                }
            }
        }
        this.filteredFiles = arrayList;
        notifyDataSetChanged();
    }

    /**
     * Uses the same scheme as filterDocuments with the audio extensions.
     */
    public final void filterAudio() {
        List arrayList = new ArrayList();
        for (JunkFile junkFile : this.allFiles) {
            if (StringsKt.contains(junkFile.getFileName(), '.', false)) {
                String fileExtension = PendingDeleteFiles.INSTANCE.getFileExtension(junkFile.getFileName());
                // Matches .mp3 and .wav
                if (fileExtension.equals(".mp3") || fileExtension.equals(".wav")) {
                    arrayList.add(junkFile);
                }
            }
        }
        this.filteredFiles = arrayList;
        notifyDataSetChanged();
    }

    /**
     * Uses the same scheme as filterDocuments with the video extensions.
     */
    public final void filterVideos() {
        List arrayList = new ArrayList();
        for (JunkFile junkFile : this.allFiles) {
            if (StringsKt.contains(junkFile.getFileName(), '.', false)) {
                String fileExtension = PendingDeleteFiles.INSTANCE.getFileExtension(junkFile.getFileName());
                // Matches .avi and .mp4
                if (fileExtension.equals(".avi") || fileExtension.equals(".mp4")) {
                    arrayList.add(junkFile);
                }
            }
        }
        this.filteredFiles = arrayList;
        notifyDataSetChanged();
    }

    public final void sortFiles() {
        // Sorts the current list object in place with ExtensionComparator, unlike the size sorts,
        // which build a new list.
        Collections.sort(this.filteredFiles, ExtensionComparator.INSTANCE);
        notifyDataSetChanged();
    }

    public final void sortBySizeDescending() {
        // Builds a new sorted mutable list, so allFiles keeps its order even when filteredFiles
        // pointed to it. sortedWith is stable, so files of equal size keep their relative order.
        this.filteredFiles = CollectionsKt.toMutableList(CollectionsKt.sortedWith(this.filteredFiles, new FileSizeDescending<>()));
        notifyDataSetChanged();
    }

    public final void sortBySizeAscending() {
        this.filteredFiles = CollectionsKt.toMutableList(CollectionsKt.sortedWith(this.filteredFiles, new FileSizeAscending<>()));
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.filteredFiles.size();
    }

    public final List<JunkFile> getFilteredFiles() {
        return this.filteredFiles;
    }

    public final List<JunkFile> getAllFiles() {
        return this.allFiles;
    }

    @Override
    public void onBindViewHolder(FileViewHolder fileViewHolder, int i) {
        Intrinsics.checkNotNullParameter(fileViewHolder, "holder");
        // The position indexes filteredFiles, not allFiles.
        fileViewHolder.bind(this.filteredFiles.get(i), i);
    }

    /**
     * Both lists start empty, so nothing shows until setAllFiles is followed by resetFilter or a
     * filter.
     */
    public FileListAdapter(Function1<? super Boolean, Unit> hasChecked, Function1<? super File, Unit> fileSelected) {
        Intrinsics.checkNotNullParameter(hasChecked, "hasChecked");
        Intrinsics.checkNotNullParameter(fileSelected, "fileSelected");
        this.onFileSelected = (Function1<File, Unit>) fileSelected;
        this.allFiles = new ArrayList();
        this.filteredFiles = new ArrayList();
    }
}
