/*
 * Frame layout for a tab icon: it inflates view_tab_icon, sets the selector image to the given
 * resource, and shows the alert image only when asked. It has no XML constructor, so it can only
 * be created in code. Child views are found through an id cache.
 */
package net.beldenor.ui.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;

import net.beldenor.R;
import net.beldenor.utils.view.ViewVisibilityKt;

public final class TabIconView extends FrameLayout {
    private HashMap viewCache;

    public TabIconView(Context context, int iconRes, boolean showAlert) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_tab_icon, this);
        ImageView imageView = (ImageView) this.getCachedView(R.id.iv_alert);
        ViewVisibilityKt.setVisible(imageView, showAlert);
        imageView = (ImageView) this.getCachedView(R.id.iv_selector);
        imageView.setImageResource(iconRes);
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
