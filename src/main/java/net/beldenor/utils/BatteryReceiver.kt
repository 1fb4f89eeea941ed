/*
 * Turns battery broadcasts into BatteryInfoModel values on a LiveData. onReceive stores the level
 * as a percent, and refresh rebuilds the model from it, so a saver-mode change can publish again
 * without a new broadcast. One shared instance lives in the companion.
 */
package net.beldenor.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import net.beldenor.model.BatteryInfoModel

/**
 * Receives ACTION_BATTERY_CHANGED and publishes the level with a remaining time estimated from
 * it and the saver mode.
 */
class BatteryReceiver : BroadcastReceiver() {
    private val data = MutableLiveData<BatteryInfoModel>()
    val levelData: LiveData<BatteryInfoModel> get() = data

    // Percent of the last broadcast, -1 before the first.
    private var lastLevel = -1

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BATTERY_CHANGED) return
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Missing extras and a zero scale are ignored, which also keeps the division below from
        // dividing by zero.
        if (level < 0 || scale <= 0) return
        // For example, level 150 on scale 200 gives 75; integer division rounds down.
        lastLevel = level * 100 / scale
        refresh()
    }

    /**
     * Publishes again from the last level, e.g. after the saver mode changed.
     */
    fun refresh() {
        if (lastLevel < 0) return
        // For example 50 percent in normal mode gives 300 minutes, shown as 5 h 0 m.
        val minutes = lastLevel * minutesPerPercent()
        // Setting the LiveData value needs the main thread, so refresh must be called there too.
        data.value = BatteryInfoModel(lastLevel, minutes / 60, minutes % 60)
    }

    /**
     * Extreme wins if both flags are set, although setMode in PrefsHelper never writes both as
     * true.
     */
    private fun minutesPerPercent(): Int = when {
        PrefsHelper.instance.isExtremeMode() -> 12
        PrefsHelper.instance.isUltraMode() -> 9
        else -> 6
    }

    companion object {
        val instance = BatteryReceiver()
    }
}
