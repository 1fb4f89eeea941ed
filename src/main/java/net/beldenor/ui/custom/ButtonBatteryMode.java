/*
 * Compound button for a battery mode. It inflates view_button_battery into this LinearLayout and
 * fills the mode and time labels from the BatteryButton XML attributes. showActiveState and
 * showInactiveState toggle the same pair of overlapping images so that exactly one is visible, and
 * they also change the mode text colour. Child views are found through an id cache that is created
 * lazily.
 */
package net.beldenor.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import net.beldenor.R;

public final class ButtonBatteryMode extends LinearLayout {
    private HashMap viewCache;

    public final void showInactiveState() {
        TextView textView = (TextView) this.getCachedView(R.id.tv_mode);
        Context context = this.getContext();
        Resources resources = context.getResources();
        textView.setTextColor(resources.getColor(R.color.colorBlack));
        ImageView imageView = (ImageView) this.getCachedView(R.id.active);
        // INVISIBLE keeps the hidden image's layout space, so switching states does not resize the
        // button.
        imageView.setVisibility(View.INVISIBLE);
        imageView = (ImageView) this.getCachedView(R.id.inactive);
        imageView.setVisibility(View.VISIBLE);
    }

    public final void showActiveState() {
        TextView textView = (TextView) this.getCachedView(R.id.tv_mode);
        Context context = this.getContext();
        Resources resources = context.getResources();
        textView.setTextColor(resources.getColor(android.R.color.white));
        ImageView imageView = (ImageView) this.getCachedView(R.id.active);
        imageView.setVisibility(View.VISIBLE);
        imageView = (ImageView) this.getCachedView(R.id.inactive);
        imageView.setVisibility(View.INVISIBLE);
    }

    public ButtonBatteryMode(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Inflating into this view with attachment must come first, so the label lookups below
        // find the children.
        LayoutInflater.from(context).inflate(R.layout.view_button_battery, this);
        TypedArray arr = null;
        if (context != null) {
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                arr = theme.obtainStyledAttributes(attributeSet, R.styleable.BatteryButton, 0, 0);
            }
        }
        try {
            TextView textView = (TextView) this.getCachedView(R.id.tv_mode);
            // Indices 0 and 1 follow the order of the attributes in the BatteryButton styleable; a
            // missing attribute gives null text.
            textView.setText(arr.getString(0));
            TextView textView2 = (TextView) this.getCachedView(R.id.tv_time);
            textView2.setText(arr.getString(1));
        } finally {
            // The TypedArray is recycled even if setting a label throws.
            arr.recycle();
        }
    }

    /**
     * Each id is looked up once and reused; a missing view caches null, which the next call treats
     * as not cached.
     */
    public View getCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View ret = (View) this.viewCache.get(i);
        if (ret == null) {
            ret = this.findViewById(i);
            this.viewCache.put(i, ret);
        }
        return ret;
    }
}
