package net.beldenor.utils.view;

import android.view.View;

public final class ViewVisibilityKt {

    public static final void setVisible(View view, boolean visible) {
        // Hidden views are GONE, so they free their layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
