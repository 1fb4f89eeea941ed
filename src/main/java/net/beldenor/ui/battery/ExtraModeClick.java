/*
 * Shared click handler for the extreme-mode button. If extreme mode is already saved, it queues
 * BatterySaverFragment and leaves the tabs as they are. Otherwise it hides the tabs and queues
 * BatteryProcessExtraFragment.
 */
package net.beldenor.ui.battery;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.beldenor.ui.MainActivity;
import net.beldenor.utils.PrefsHelper;

final class ExtraModeClick implements android.view.View.OnClickListener {
   public static final ExtraModeClick INSTANCE;

   public final void onClick(View it) {
      if (PrefsHelper.instance.isExtremeMode()) {
         MainActivity.Companion.setPendingFragment((Fragment)(new BatterySaverFragment()));
      } else {
         MainActivity.Companion.setTabsVisible(false);
         MainActivity.Companion.setPendingFragment((Fragment)(new BatteryProcessExtraFragment()));
      }

   }

   static {
      ExtraModeClick listener = new ExtraModeClick();
      INSTANCE = listener;
   }
}
