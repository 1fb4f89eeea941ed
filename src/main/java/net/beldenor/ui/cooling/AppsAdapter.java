/*
 * RecyclerView adapter that shows one item_app row per app, with the app's icon and its size in
 * megabytes. It keeps its own copy of the list it is given and passes its context to every view
 * holder, because bind needs that context to load the format string for the size.
 */
package net.beldenor.ui.cooling;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.beldenor.R;
import net.beldenor.model.AppModel;

public final class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
    /**
     * A private copy of the caller's list, so later changes to that list never reach the adapter.
     */
    private List<AppModel> apps;
    private final Context context;

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind((AppModel) this.apps.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view, this.context);
    }

    /**
     * Passing a null list makes the ArrayList copy throw at once.
     */
    public AppsAdapter(List<AppModel> apps, Context context) {
        super();
        this.context = context;
        this.apps = new ArrayList<>(apps);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;

        public ViewHolder(View view, Context context) {
            super(view);
            this.context = context;
        }

        public final void bind(AppModel app) {
            ImageView imageView = (ImageView) this.itemView.findViewById(R.id.iv_app);
            imageView.setImageDrawable(app.getAppIcon());
            Integer size = app.getAppSize();
            // size in bytes shown as whole megabytes
            Integer mb = size != null ? Integer.valueOf(size.intValue() / 1000000) : null;
            // Integer division truncates, so 52,428,800 bytes shows as 52 and anything under
            // 1,000,000 shows as 0. A null size becomes the text "null", because String.valueOf
            // gets a null object.
            String mbString = String.valueOf(mb);
            TextView textView = (TextView) this.itemView.findViewById(R.id.app_size);
            Context context = this.context;
            String viewText = context.getResources().getString(R.string.mb);
            // The mb resource is a format pattern that takes the megabyte text as its one
            // argument.
            viewText = String.format(viewText, mbString);
            textView.setText(viewText);
        }
    }
}
