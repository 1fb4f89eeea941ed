/*
 * Shared click handler for the ultra-mode button: each tap hides MainActivity's tabs and queues a
 * new BatteryProcessUltraFragment, without checking any saved mode.
 */
package net.beldenor.ui.battery;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.beldenor.ui.MainActivity;

final class UltraModeClick implements android.view.View.OnClickListener {
   public static final UltraModeClick INSTANCE;

   public final void onClick(View it) {
      MainActivity.Companion.setTabsVisible(false);
      MainActivity.Companion.setPendingFragment((Fragment)(new BatteryProcessUltraFragment()));
   }

   static {
      UltraModeClick listener = new UltraModeClick();
      INSTANCE = listener;
   }
}
