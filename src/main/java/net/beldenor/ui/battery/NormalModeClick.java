/*
 * Shared click handler for the normal-mode button: each tap hides MainActivity's tabs and queues a
 * new BatteryProcessNormalFragment, without checking any saved mode.
 */
package net.beldenor.ui.battery;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.beldenor.ui.MainActivity;

final class NormalModeClick implements android.view.View.OnClickListener {
   public static final NormalModeClick INSTANCE;

   public final void onClick(View it) {
      MainActivity.Companion.setTabsVisible(false);
      MainActivity.Companion.setPendingFragment((Fragment)(new BatteryProcessNormalFragment()));
   }

   static {
      NormalModeClick listener = new NormalModeClick();
      INSTANCE = listener;
   }
}
