/*
 * Shows one suggested feature on a card and routes its button to the matching screen. The
 * suggestion is picked at random from the features that PrefsHelper reports as not yet done.
 * setupScreen sets the title, fills the features list, picks selectedFeature and calls
 * bindSelectedFeature, which loads the icon, the texts and the click listener from that
 * FeatureType. A click either stores a fragment class in MainActivity.Companion through
 * openMainFeature or starts an activity through openFeatureScreen, and both clear MainActivity's
 * feature state through showMainScreen. onActivityCreated loads the banner ad and makes a tap on
 * the title clear that state too.
 */
package net.beldenor.ui.features;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;

import java.util.ArrayList;
import java.util.HashMap;

import net.beldenor.R;
import net.beldenor.ui.MainActivity;
import net.beldenor.ui.battery.BatteryFragment;
import net.beldenor.ui.booster.BoosterFragment;
import net.beldenor.ui.cooling.CpuCoolerFragment;
import net.beldenor.ui.junk.TrashCleanerFragment;
import net.beldenor.utils.PrefsHelper;
import net.beldenor.utils.ads.AdsManager;

/**
 * The banner, title and feature card all come from R.layout.activity_features. Views are looked up
 * through getCachedView, and that cache is emptied in onDestroyView.
 */
public final class FeaturesFragment extends Fragment {
    /**
     * Maps a boxed view id to the View found under getView(). getCachedView creates it lazily and
     * clearViewCache empties it.
     */
    private HashMap viewCache;
    /**
     * Filled by addMissingFeatures. Each call appends and nothing here clears the list, so calling
     * setupScreen again on one instance adds the same entries again.
     */
    private ArrayList<FeatureType> features = new ArrayList<>();
    /**
     * Null until setupScreen picks a feature. It stays null when no feature is left and files were
     * already deleted.
     */
    private FeatureType selectedFeature;

    /**
     * Adds a feature only when its PrefsHelper flag is false, in the order booster, cooler, trash,
     * battery. FilesFeatures is never added here; setupScreen uses it only as the fallback.
     */
    private final void addMissingFeatures() {
        if (!PrefsHelper.instance.isBoosted())
            features.add(FeatureType.BoosterFeatures);
        if (!PrefsHelper.instance.isCooled())
            features.add(FeatureType.CoolerFeatures);
        if (!PrefsHelper.instance.isCleaned())
            features.add(FeatureType.TrashFeatures);
        if (!PrefsHelper.instance.isBatteryBoosted())
            features.add(FeatureType.BatteryFeatures);
    }

    /**
     * Sets MainActivity.Companion's feature state to null. Every navigation path in this class and
     * the title tap end with this call.
     */
    private final void showMainScreen() {
        MainActivity.Companion.setFeatureState(null);
    }

    /**
     * Starts cls as an activity with an explicit Intent built from requireContext(), so the
     * fragment must be attached or the call throws. It then clears the feature state.
     */
    private final void openFeatureScreen(Class<?> cls) {
        Log.e("!!!", "Open feature = " + cls);
        startActivity(new Intent(requireContext(), cls));
        showMainScreen();
    }

    /**
     * Starts nothing itself. It records cls as MainActivity's selected fragment class and then
     * clears the feature state.
     */
    private final void openMainFeature(Class<?> cls) {
        Log.e("!!!", "Open main feature = " + cls);
        MainActivity.Companion.setSelectedFragmentClass(cls);
        showMainScreen();
    }

    /**
     * openMainFeature always runs first. TrashCleanerFragment is additionally passed to
     * openFeatureScreen only when the permission is granted.
     */
    private final void openFilesFeature() {
        openMainFeature(TrashCleanerFragment.class);
        if (ContextCompat.checkSelfPermission(requireContext(), "android.permission-group.STORAGE") == PackageManager.PERMISSION_GRANTED) {
            openFeatureScreen(TrashCleanerFragment.class);
        }
    }

    /**
     * Does nothing if the cache was never created. onDestroyView calls it so views from a
     * destroyed view hierarchy are not handed out later.
     */
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * A cache hit is only a non-null value, so a null lookup is searched again on every call. When
     * getView() is null, nothing is cached and null is returned.
     */
    public View getCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View rootView = getView();
        if (rootView == null) {
            return null;
        }
        View findViewById = rootView.findViewById(i);
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    /**
     * i is a string resource id for the title. This must run after the view exists: before that
     * getCachedView returns null, and setText on the result would throw.
     */
    public final void setupScreen(int i) {
        TextView textView = (TextView) getCachedView(R.id.tv_title);
        textView.setText(getString(i));
        addMissingFeatures();
        // Pick a random unused feature; fall back to files cleaning when none is left
        this.selectedFeature = CollectionsKt.randomOrNull(this.features, Random.Default);
        // Example: isBoosted and isBatteryBoosted are true and the other two flags are false, so
        // features is [CoolerFeatures, TrashFeatures] and either one is bound. When all four flags
        // are true the list is empty and randomOrNull gives null. The card then gets
        // FilesFeatures, unless isFilesDeleted is true, in which case the feature state is cleared
        // and nothing is bound.
        if (this.selectedFeature != null) {
            bindSelectedFeature();
        } else if (PrefsHelper.instance.isFilesDeleted()) {
            showMainScreen();
        } else {
            this.selectedFeature = FeatureType.FilesFeatures;
            bindSelectedFeature();
        }
    }

    /**
     * Expects selectedFeature to be non-null; setupScreen only calls this after setting it. The
     * icon, title, subtitle and button text all come from the same FeatureType, so a new constant
     * needs all four resources.
     */
    private final void bindSelectedFeature() {
        FeatureType featureType = this.selectedFeature;
        ((ImageView) getCachedView(R.id.iv_icon)).setImageResource(featureType.getIconRes());
        TextView textView = (TextView) getCachedView(R.id.tv_feature);
        textView.setText(getString(featureType.getTitleRes()));
        TextView textView2 = (TextView) getCachedView(R.id.tv_sub);
        textView2.setText(getString(featureType.getSubtitleRes()));
        Button button = (Button) getCachedView(R.id.btn_feature);
        button.setText(getString(featureType.getButtonRes()));
        ((Button) getCachedView(R.id.btn_feature)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeatureType featureType1 = FeaturesFragment.this.selectedFeature;
                // Each FeatureType constant has a case here. A new constant with no case would
                // make the click do nothing.
                switch (featureType1) {
                    case BoosterFeatures:
                        FeaturesFragment.this.openMainFeature(BoosterFragment.class);
                        return;
                    case CoolerFeatures:
                        FeaturesFragment.this.openMainFeature(CpuCoolerFragment.class);
                        return;
                    // FilesFeatures opens FilesFragment, while TrashFeatures goes through
                    // openFilesFeature and TrashCleanerFragment.
                    case FilesFeatures:
                        FeaturesFragment.this.openMainFeature(net.beldenor.ui.files.FilesFragment.class);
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
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // onActivityCreated runs after the fragment's view is created, so the cached lookups here
        // find the banner and title views.
        AdsManager.INSTANCE.loadBanner((AdView) getCachedView(R.id.ad_container_large));
        ((TextView) getCachedView(R.id.tv_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeaturesFragment.this.showMainScreen();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Passing the layout id to the Fragment constructor makes the base class inflate
     * R.layout.activity_features as this fragment's view, so no onCreateView override is needed.
     */
    public FeaturesFragment() {
        super(R.layout.activity_features);
    }
}
