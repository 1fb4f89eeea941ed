/*
 * RecyclerView adapter that lists apps in item_app_cooling rows, each showing the app's icon and
 * its name followed by two dots. Unlike AppsAdapter it keeps the list it is given rather than a
 * copy, so changes the caller makes to that list are shared with the adapter.
 */
package net.beldenor.ui.cooling;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.beldenor.R;
import net.beldenor.model.AppModel;

public final class CoolingAppsAdapter extends RecyclerView.Adapter<CoolingAppsAdapter.CoolingAppViewHolder> {
    private final ArrayList<AppModel> apps;

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    @Override
    public void onBindViewHolder(CoolingAppViewHolder holder, int position) {
        AppModel item = (AppModel) apps.get(position);
        holder.bind(item);
    }

    @Override
    public CoolingAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_cooling, parent, false);
        // The holder is an inner class, so it is created through this adapter instance; the only
        // state it keeps is its row view.
        return this.new CoolingAppViewHolder(view);
    }

    public CoolingAppsAdapter(ArrayList<AppModel> apps) {
        super();
        this.apps = apps;
    }

    public final class CoolingAppViewHolder extends RecyclerView.ViewHolder {
        public CoolingAppViewHolder(View view) {
            super(view);
        }

        public final void bind(AppModel app) {
            ImageView imageView = (ImageView) this.itemView.findViewById(R.id.iv_icon);
            imageView.setImageDrawable(app.getAppIcon());
            TextView textView = (TextView) this.itemView.findViewById(R.id.tv_app_name);
            // A name of "Chrome" is shown as "Chrome..".
            textView.setText(app.getAppName() + "..");
        }
    }
}
