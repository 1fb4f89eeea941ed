package net.beldenor.utils.view;

import android.view.View;

public final class ViewVisibilityKt {

    public static final void setVisible(View view, boolean visible) {
        // 0 is VISIBLE and 8 is GONE, so hidden views free their layout space.
        view.setVisibility(visible ? 0 : 8);
    }
}
