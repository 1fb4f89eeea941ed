/*
 * A shared, stateless click handler that hides the main activity's tabs and sets a new
 * CpuCoolingFragment as its pending fragment, through static companion setters.
 */
package net.beldenor.ui.cooling;

import android.view.View;

import net.beldenor.ui.MainActivity;

final class CoolDownClickListener implements View.OnClickListener {
    public static final CoolDownClickListener INSTANCE = new CoolDownClickListener();

    @Override
    public final void onClick(View it) {
        MainActivity.Companion.setTabsVisible(false);
        MainActivity.Companion.setPendingFragment(new CpuCoolingFragment());
    }
}
