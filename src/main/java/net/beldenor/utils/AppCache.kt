/*
 * Memoizes the installed user apps as AppModels in one process-wide list; the first getApps call
 * builds it, and later calls return that same list, even for another Context.
 */
package net.beldenor.utils

import android.content.Context
import net.beldenor.model.AppModel

/**
 * Installed user apps, loaded on the first call and kept.
 */
object AppCache {
    private var apps: ArrayList<AppModel>? = null

    fun getApps(context: Context): ArrayList<AppModel> {
        return apps ?: SystemUtils.getInstalledUserApps(context)
            .mapTo(ArrayList()) { SystemUtils.createAppInfo(it, context.packageManager) }
            .also { apps = it }
    }
}
