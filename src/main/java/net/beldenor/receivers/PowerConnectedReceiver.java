/*
 * Starts MainActivity in a new task each time a broadcast arrives. The intent's action and extras
 * are never read, so every delivered broadcast has the same effect.
 */
package net.beldenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.beldenor.ui.MainActivity;

public final class PowerConnectedReceiver extends BroadcastReceiver {
   public void onReceive(Context context, Intent intent) {
      Intent newIntent = new Intent(context, MainActivity.class);
      // Needed when starting an activity from a receiver.
      newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(newIntent);
   }
}
