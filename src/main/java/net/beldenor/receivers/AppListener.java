/*
 * Receives a broadcast and reads the encoded scheme-specific part of its data URI, without storing
 * the value.
 */
package net.beldenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class AppListener extends BroadcastReceiver {
   public void onReceive(Context context, Intent intent) {
      Uri data = intent.getData();
      data.getEncodedSchemeSpecificPart();
   }
}
