/*
 * Lists the feature cards the features screen can offer. Each constant carries four Android
 * resource ids: a title string, a subtitle string, an icon drawable and a button label string. The
 * getters only return these ids, and callers resolve them with getString or setImageResource.
 */
package net.beldenor.ui.features;

import net.beldenor.R;

public enum FeatureType {
    BoosterFeatures(R.string.booster_features, R.string.booster_features_sub, R.drawable.boost_features_main, R.string.boost_feature_button),
    BatteryFeatures(R.string.battery_features, R.string.battery_features_sub, R.drawable.battery_feature_icon, R.string.battery_feature_button),
    CoolerFeatures(R.string.cooler_features, R.string.cooler_features_sub, R.drawable.cooler_feature_main, R.string.cool_feature_button),
    FilesFeatures(R.string.files_features, R.string.files_features_sub, R.drawable.ic_clean_main, R.string.clean_feature_button),
    TrashFeatures(R.string.trash_features, R.string.trash_features_sub, R.drawable.trash_cleaner, R.string.trash_feature_button);

    private final int titleRes;
    private final int subtitleRes;
    private final int iconRes;
    private final int buttonRes;

    /**
     * The arguments come in the order title, subtitle, icon, button, and every constant above
     * follows that order. Swapping two of them would show the wrong text or image without any
     * error.
     */
    FeatureType(int titleRes, int subtitleRes, int iconRes, int buttonRes) {
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.iconRes = iconRes;
        this.buttonRes = buttonRes;
    }

    public final int getButtonRes() {
        return this.buttonRes;
    }

    public final int getTitleRes() {
        return this.titleRes;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final int getSubtitleRes() {
        return this.subtitleRes;
    }
}
