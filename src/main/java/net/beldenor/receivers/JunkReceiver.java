/*
 * Broadcast receiver whose onReceive does nothing with the context or intent it gets.
 */
package net.beldenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class JunkReceiver extends BroadcastReceiver {
   public void onReceive(Context context, Intent intent) {
   }
}
