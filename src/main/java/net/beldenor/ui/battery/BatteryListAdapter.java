/*
 * RecyclerView adapter that shows a fixed list of step labels and marks them as reached each time
 * advance is called. One progress index, starting at -1, tracks this. Every row at or below the
 * index is bound as reached, and the rest as pending.
 */
package net.beldenor.ui.battery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.beldenor.R;

public final class BatteryListAdapter extends RecyclerView.Adapter<BatteryListAdapter.ItemViewHolder> {
   private final List<String> items;
   private int position;

   public int getItemCount() {
      return this.items.size();
   }

   /**
    * Moves progress forward by one row and rebinds all rows; calling it past the end leaves every
    * row reached.
    */
   public final void advance() {
      ++this.position;
      this.notifyDataSetChanged();
   }

   public void onBindViewHolder(ItemViewHolder holder, int position) {
      String text = (String)this.items.get(position);
      // this.position is the progress field, not the index of the row being bound. Example: after
      // two advance calls the field is 1, so rows 0 and 1 show as reached and row 2 as pending.
      boolean isAdvanced = this.position >= position;
      holder.bind(text, isAdvanced);
   }

   public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_battery, parent, false);
      return new BatteryListAdapter.ItemViewHolder(itemView);
   }

   public BatteryListAdapter(List<String> items) {
      super();
      this.items = items;
      this.position = -1;
   }

   /**
    * Both branches set the alpha and the dot explicitly because recycled holders keep whatever
    * state their previous bind left.
    */
   public static final class ItemViewHolder extends RecyclerView.ViewHolder {
      public final void bind(String text, boolean isAdvanced) {
         View root;
         TextView actionView;
         // Reached rows get full text opacity and the enabled dot, the others the layout's faded
         // text and disabled dot. The label text is set for every row either way.
         if (isAdvanced) {
            root = this.itemView;
            actionView = (TextView)root.findViewById(R.id.tv_action);
            actionView.setAlpha(1.0F);
            root = this.itemView;
            ((ImageView)root.findViewById(R.id.iv_dot)).setImageResource(R.drawable.dot_enabled);
         } else {
            ((TextView)this.itemView.findViewById(R.id.tv_action)).setAlpha(0.4F);
            ((ImageView)this.itemView.findViewById(R.id.iv_dot)).setImageResource(R.drawable.dot_disabled);
         }

         root = this.itemView;
         actionView = (TextView)root.findViewById(R.id.tv_action);
         actionView.setText((CharSequence)text);
      }

      public ItemViewHolder(View itemView) {
         super(itemView);
      }
   }
}
