/*
 * Sets the cleaned flag that the Trash tab's badge reads.
 */
package net.beldenor.utils

object CleaningTracker {

    // The trash counts as cleaned from the start of the cleaning, as cooling does.
    fun onCleaningStarted() {
        PrefsHelper.instance.setCleaned()
    }
}
