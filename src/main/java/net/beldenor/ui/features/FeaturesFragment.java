package net.beldenor.ui.features;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;

import g.x.c.h_2;

import java.util.ArrayList;
import java.util.HashMap;

import net.beldenor.R;
import net.beldenor.ViewIds;
import net.beldenor.ui.MainActivity;
import net.beldenor.ui.battery.BatteryFragment;
import net.beldenor.ui.booster.BoosterFragment;
import net.beldenor.ui.cooling.CpuCoolerFragment;
import net.beldenor.ui.junk.TrashCleanerFragment;
import net.beldenor.utils.PrefsHelper;
import net.beldenor.utils.ads.AdsManager;

/**
 * The banner, title and feature card all come from R.layout.activity_features. Views are looked up
 * through getCachedView, and that cache is emptied in q0.
 */
public final class FeaturesFragment extends Fragment {
    private HashMap viewCache;
    private ArrayList<FeatureType> features = new ArrayList<>();
    private FeatureType selectedFeature;

    /**
     * This only appends, in a fixed order: booster, cooler, trash, battery. A feature is added
     * only while its prefs flag is false. FilesFeatures is never added here; it is only a fallback
     * in setupScreen.
     */
    private final void addMissingFeatures() {
        if (!PrefsHelper.Companion.isBoosted())
            features.add(FeatureType.BoosterFeatures);
        if (!PrefsHelper.Companion.isCooled())
            features.add(FeatureType.CoolerFeatures);
        if (!PrefsHelper.Companion.isCleaned())
            features.add(FeatureType.TrashFeatures);
        if (!PrefsHelper.Companion.isBatteryBoosted())
            features.add(FeatureType.BatteryFeatures);
    }

    private final void showMainScreen() {
        MainActivity.Companion.replaceScreen(null);
    }

    /**
     * The class is started through an Intent, and then the main screen is restored. That order
     * means the feature screen opens before MainActivity replaces this fragment.
     */
    private final void openFeatureScreen(Class<?> cls) {
        Log.e("!!!", "Open feature = " + cls);
        A1(new Intent(i1(), cls));
        showMainScreen();
    }

    private final void openMainFeature(Class<?> cls) {
        Log.e("!!!", "Open main feature = " + cls);
        MainActivity.Companion.openFeature(cls);
        showMainScreen();
    }

    /**
     * openMainFeature always runs first. TrashCleanerFragment is additionally passed to
     * openFeatureScreen only when the check returns 0.
     */
    private final void openFilesFeature() {
        openMainFeature(TrashCleanerFragment.class);
        if (androidx.core.content.a.a(i1(), "android.permission-group.STORAGE") == 0) {
            openFeatureScreen(TrashCleanerFragment.class);
        }
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * A cache hit is only a non-null value, so a null lookup is searched again on every call. When
     * R() is null, nothing is cached and null is returned.
     */
    public View getCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View rootView = R();
        if (rootView == null) {
            return null;
        }
        View findViewById = rootView.findViewById(i);
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    public final void setupScreen(int i) {
        TextView textView = (TextView) getCachedView(ViewIds.tv_title);
        h_2.c(textView, "tv_title");
        textView.setText(O(i));
        addMissingFeatures();
        // Pick a random unused feature; fall back to files cleaning when none is left
        this.selectedFeature = (FeatureType) g.s.h_2.y(this.features, g.z.c_2.b);
        // There are three outcomes. A feature was picked, so show it. Nothing was picked and files
        // were already deleted, so leave for the main screen without binding. Otherwise offer
        // FilesFeatures.
        if (this.selectedFeature != null) {
            bindSelectedFeature();
        } else if (PrefsHelper.Companion.isFilesDeleted()) {
            showMainScreen();
        } else {
            this.selectedFeature = FeatureType.FilesFeatures;
            bindSelectedFeature();
        }
    }

    /**
     * The caller must set selectedFeature before calling this. Every text and the icon come from
     * that one FeatureType.
     */
    private final void bindSelectedFeature() {
        FeatureType featureType = this.selectedFeature;
        h_2.b(featureType);
        ((ImageView) getCachedView(ViewIds.iv_icon)).setImageResource(featureType.getIconRes());
        TextView textView = (TextView) getCachedView(ViewIds.tv_feature);
        h_2.c(textView, "tv_feature");
        textView.setText(O(featureType.getTitleRes()));
        TextView textView2 = (TextView) getCachedView(ViewIds.tv_sub);
        h_2.c(textView2, "tv_sub");
        textView2.setText(O(featureType.getSubtitleRes()));
        Button button = (Button) getCachedView(ViewIds.btn_feature);
        h_2.c(button, "btn_feature");
        button.setText(O(featureType.getButtonRes()));
        ((Button) getCachedView(ViewIds.btn_feature)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // selectedFeature is read when the button is tapped, not when the card is bound,
                // so a later setupScreen changes what this button opens.
                FeatureType featureType1 = FeaturesFragment.this.selectedFeature;
                h_2.b(featureType1);
                switch (featureType1) {
                    case BoosterFeatures:
                        FeaturesFragment.this.openMainFeature(BoosterFragment.class);
                        return;
                    case CoolerFeatures:
                        FeaturesFragment.this.openMainFeature(CpuCoolerFragment.class);
                        return;
                    // FilesFeatures opens FilesCleanerFragment, while TrashFeatures goes through
                    // openFilesFeature and TrashCleanerFragment.
                    case FilesFeatures:
                        FeaturesFragment.this.openMainFeature(net.beldenor.ui.files.FilesCleanerFragment.class);
                        return;
                    case BatteryFeatures:
                        FeaturesFragment.this.openMainFeature(BatteryFragment.class);
                        return;
                    case TrashFeatures:
                        FeaturesFragment.this.openFilesFeature();
                        return;
                }
            }
        });
    }

    @Override
    public void d0(Bundle bundle) {
        super.d0(bundle);
        AdsManager adsManager = AdsManager.INSTANCE;
        AdView adView = (AdView) getCachedView(ViewIds.ad_container_large);
        h_2.c(adView, "ad_container_large");
        adsManager.loadBannerAd(adView);
        ((TextView) getCachedView(ViewIds.tv_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeaturesFragment.this.showMainScreen();
            }
        });
    }

    @Override
    public void q0() {
        super.q0();
        // After this, lookups search the current root view again instead of returning views cached
        // from an earlier one.
        clearViewCache();
    }

    public FeaturesFragment() {
        super(R.layout.activity_features);
    }
}
