/*
 * Device actions: killing the background processes of installed user apps, and writing the system
 * screen brightness.
 */
package net.beldenor.utils

import android.app.ActivityManager
import android.content.Context
import android.provider.Settings

object ProcessUtils {

    // Kills the background processes of at most `limit` installed user apps (never this one).
    fun killProcesses(limit: Int, context: Context) {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Takes the first apps in the order getInstalledUserApps returns them; for example, a
        // limit of 3 with 10 apps kills 3, a limit above the count kills all, and a negative limit
        // makes take throw.
        SystemUtils.getInstalledUserApps(context).take(limit).forEach {
            manager.killBackgroundProcesses(it.packageName)
        }
    }

    // Needs WRITE_SETTINGS; the value runs from 0 to 255.
    fun setBrightness(value: Int, context: Context) {
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, value)
    }
}
