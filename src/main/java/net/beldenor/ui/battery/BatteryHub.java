/*
 * Holds the single BatteryReceiver instance that BatteryFragment registers, unregisters and
 * observes.
 */
package net.beldenor.ui.battery;

import net.beldenor.utils.BatteryReceiver;

public final class BatteryHub {
   private static final BatteryReceiver repository = BatteryReceiver.Companion.getInstance();

   public static final BatteryReceiver getRepository() {
      return repository;
   }
}
