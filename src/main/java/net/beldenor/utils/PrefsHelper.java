/*
 * Wraps one private preferences file of boolean flags behind a singleton. In this class the
 * completion flags only ever go from false to true: set writes true, and nothing here writes
 * false. The two saver-mode flags are written together by setMode, and the file is looked up again
 * on each call through the current App.
 */
package net.beldenor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import net.beldenor.App;

/**
 * Persisted flags of the app. The preferences are taken from the current App on every call.
 */
public final class PrefsHelper {
    public static final PrefsHelper instance = new PrefsHelper();

    private static final String BOOSTED = "boosted";
    private static final String COOLED = "cooled";
    private static final String CLEANED = "cleaned";
    private static final String BATTERY_BOOSTED = "battery_boosted";
    private static final String FILES_DELETED = "files_deleted";
    private static final String ULTRA_MODE = "ultra_mode";
    private static final String EXTREME_MODE = "extreme_mode";

    private PrefsHelper() {
    }

    public SharedPreferences getPreferences() {
        // App.onCreate must have run, since the App instance is read here.
        return App.getInstance().getSharedPreferences("beldenor_prefs", Context.MODE_PRIVATE);
    }

    private boolean get(String key) {
        // A flag that was never written reads as false.
        return getPreferences().getBoolean(key, false);
    }

    private void set(String key) {
        // apply writes to disk in the background, but later reads in the same process already see
        // true.
        getPreferences().edit().putBoolean(key, true).apply();
    }

    public boolean isBoosted() {
        return get(BOOSTED);
    }

    public void setBoosted() {
        set(BOOSTED);
    }

    public boolean isCooled() {
        return get(COOLED);
    }

    public void markCooled() {
        set(COOLED);
    }

    public boolean isCleaned() {
        return get(CLEANED);
    }

    public void setCleaned() {
        set(CLEANED);
    }

    public boolean isBatteryBoosted() {
        return get(BATTERY_BOOSTED);
    }

    public void markBatteryBoosted() {
        set(BATTERY_BOOSTED);
    }

    public boolean isFilesDeleted() {
        return get(FILES_DELETED);
    }

    public void markFilesDeleted() {
        set(FILES_DELETED);
    }

    public boolean isUltraMode() {
        return get(ULTRA_MODE);
    }

    public boolean isExtremeMode() {
        return get(EXTREME_MODE);
    }

    // One saver mode at a time: selecting one clears the other, normal clears both.
    public void setUltraMode() {
        setMode(true, false);
    }

    public void setExtremeMode() {
        setMode(false, true);
    }

    public void setNormalMode() {
        setMode(false, false);
    }

    /**
     * One edit changes both keys together; for example, setUltraMode writes ultra as true and
     * extreme as false, so at most one mode is ever on.
     */
    private void setMode(boolean ultra, boolean extreme) {
        getPreferences().edit().putBoolean(ULTRA_MODE, ultra).putBoolean(EXTREME_MODE, extreme).apply();
    }
}
