/*
 * Screen that shows the battery temperature as either a cooled or an overheated state, chosen by
 * PrefsHelper's cooled flag. onViewCreated draws the first state, and onResume redraws only when
 * the flag differs from the static lastActive. A battery broadcast receiver is registered on the
 * activity in onActivityCreated and unregistered in onDestroy. It stores each reading in a static
 * temperature shared by all instances and writes it to the label. Both states go through
 * updateState, which looks up views through an id cache that onDestroyView clears. Only the
 * overheated state fills the apps list.
 */
package net.beldenor.ui.cooling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import net.beldenor.R;
import net.beldenor.model.AppModel;
import net.beldenor.utils.AppCache;
import net.beldenor.utils.PrefsHelper;
import net.beldenor.utils.TitledItem;
import net.beldenor.utils.ToastUtilsKt;
import net.beldenor.utils.view.ViewVisibilityKt;

public final class CpuCoolerFragment extends Fragment implements TitledItem {
    /**
     * Shared by every instance through TemperatureHolder; it stays at 25 until the first battery
     * broadcast arrives.
     */
    private static float temperature = 25.0F;
    public static final TemperatureHolder temperatureHolder = new TemperatureHolder();
    /**
     * Last state rendered by onResume, which compares it with isActive() to decide whether to redraw.
     */
    private static boolean lastActive = PrefsHelper.instance.isBoosted();
    /**
     * Null until an overheated state first fills the list. It is reset to null when the list is
     * detached or the view is destroyed, so setupAppsList builds it again with fresh data.
     */
    private AppsAdapter appsAdapter;
    /**
     * Maps view ids to views of the current hierarchy; getCachedView creates it lazily.
     */
    private HashMap viewCache;
    private BroadcastReceiver temperatureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // the battery reports its temperature in tenths of a degree
            CpuCoolerFragment.temperatureHolder
                    .setTemperature(intent.getIntExtra("temperature", 250) != 0 ? (float) intent.getIntExtra("temperature", 250) / 10 : 25F);
            // An extra of 372 stores 37.2, a missing extra defaults to 250, which stores 25.0, and
            // a reading of 0 also stores 25. With no view, getCachedView returns null and setText
            // throws; the empty catch drops that, so a late broadcast only stores the reading.
            try {
                if (isActive()) {
                    TextView textView = (TextView) CpuCoolerFragment.this.getCachedView(R.id.tv_percents);
                    textView.setText(String.valueOf(CpuCoolerFragment.temperatureHolder.getTemperature()));
                } else {
                    TextView textView2 = (TextView) CpuCoolerFragment.this.getCachedView(R.id.tv_percents);
                    // When not cooled the label adds 8, so 30.0 shows as 38.0, the same offset
                    // that showOverheatedState uses.
                    textView2.setText(String.valueOf(CpuCoolerFragment.temperatureHolder.getTemperature() + 8));
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Returns a drawable selector resource id, not a number.
     */
    @Override
    public int getLevel() {
        return R.drawable.menu_temperature_selector;
    }

    @Override
    public int getTitle() {
        return R.string.cpu_cooler_title;
    }

    /**
     * Active means cooled as read from PrefsHelper; the receiver and onResume both depend on it.
     */
    @Override
    public boolean isActive() {
        return PrefsHelper.instance.isCooled();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy. Clearing the cache makes the next
        // lookups use the new view, and dropping the adapter lets the new list get one.
        this.clearViewCache();
        this.appsAdapter = null;
    }

    /**
     * Passing the layout id lets Fragment inflate fragment_cpu_cooler itself, with no onCreateView
     * override.
     */
    public CpuCoolerFragment() {
        super(R.layout.fragment_cpu_cooler);
    }

    /**
     * These static accessors back TemperatureHolder, so every instance reads and writes the same
     * value.
     */
    public static final float getTemperature() {
        return temperature;
    }

    public static final void setTemperature(float temperature) {
        CpuCoolerFragment.temperature = temperature;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The receiver was registered on the activity, so it must be removed there. The catch
            // covers a receiver that was never registered, or a fragment that is no longer
            // attached.
            this.requireActivity().unregisterReceiver(this.temperatureReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, if the cooled flag turns true while another screen is showing, the next
        // resume switches to the cooled look; otherwise no redraw happens.
        if (lastActive != this.isActive()) {
            lastActive = this.isActive();
            if (PrefsHelper.instance.isCooled()) {
                this.showCooledState();
            } else {
                this.showOverheatedState();
            }
        }
        // The label is sized from the animation: a 600 px tall animation gives 100 px text. Before
        // the first layout the height is 0, so the sizing runs once the pending layout is done.
        final TextView textView = (TextView) this.getCachedView(R.id.tv_percents);
        final LottieAnimationView lottieAnimationView = (LottieAnimationView) this.getCachedView(R.id.animation);
        final TextView celsius = (TextView) this.getCachedView(R.id.c);
        lottieAnimationView.post(() -> {
            // unit 0 is pixels
            textView.setTextSize(0, (float) lottieAnimationView.getHeight() / 6.0F);
            // The unit label gets one seventh of the number's pixel size, so 100 px gives about
            // 14.3, which this overload reads in sp.
            celsius.setTextSize(textView.getTextSize() / 7);
        });
    }

    /**
     * Leaves the map in place for reuse, only dropping its entries.
     */
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Finds a view by id once and then reuses it. With no fragment view it returns null and caches
     * nothing. A null result from findViewById is cached too, but get returns null for it, so the
     * next call searches again.
     */
    public View getCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View result = (View) this.viewCache.get(i);
        if (result == null) {
            View v = this.getView();
            if (v == null) {
                return null;
            }
            result = v.findViewById(i);
            this.viewCache.put(i, result);
        }
        return result;
    }

    /**
     * Overheated look: the label shows the stored temperature plus 8, the button runs
     * CoolDownClickListener, the no-apps card is hidden, and the apps list is filled.
     */
    private final void showOverheatedState() {
        ((Button) getCachedView(R.id.btn_cool)).setOnClickListener(CoolDownClickListener.INSTANCE);
        ((ImageView) getCachedView(R.id.img_button_shadow)).setImageResource(R.drawable.hbutton_red_shadow);
        updateState(
                String.valueOf(temperature + 8),
                R.drawable.hbutton_red,
                R.string.cool_down,
                R.color.colorRed,
                R.string.overheated,
                R.string.need_to_cool_down,
                R.raw.boost_problem_crop,
                false,
                true,
                R.color.colorAccent
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The initial look comes from preferences; onResume keeps it in step afterwards.
        if (PrefsHelper.instance.isCooled()) {
            this.showCooledState();
        } else {
            this.showOverheatedState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registration needs the activity, which requireActivity returns here or throws if it is
        // missing.
        super.onActivityCreated(savedInstanceState);
        Context context = this.requireActivity();
        BroadcastReceiver broadcastReceiver = this.temperatureReceiver;
        // Battery changed is a sticky broadcast, so the receiver gets the current reading as soon
        // as it registers. Registration goes through the activity, and onDestroy removes it there.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Applies one full visual state: label text and colour, button background and text, state and
     * hint texts, the animation, the no-apps card, and whether the list is shown. All parameters
     * are resource ids except the temperature text and the two flags.
     */
    private final void updateState(
            String temperature,
            int background,
            int text,
            int colorStateText,
            int cooled,
            int think,
            int animation,
            boolean notifications,
            boolean multiple,
            int colorText
    ) {
        TextView textView = (TextView) this.getCachedView(R.id.tv_percents);
        textView.setText(temperature);
        Resources resources = textView.getResources();
        textView.setTextColor(ResourcesCompat.getColor(resources, colorText, null));
        Button button = (Button) this.getCachedView(R.id.btn_cool);
        Resources buttonResources = button.getResources();
        Drawable drawable = ResourcesCompat.getDrawable(buttonResources, background, null);
        button.setBackground(drawable);
        String textButton = this
                .getString(text);
        button.setText(textButton);
        TextView textView2 = (TextView) this.getCachedView(R.id.tv_state);
        Resources stateResources = textView2.getResources();
        textView2.setTextColor(ResourcesCompat.getColor(stateResources, colorStateText, null));
        textButton = this.getString(cooled);
        textView2.setText(textButton);
        TextView textView3 = (TextView) this.getCachedView(R.id.tv_need);
        textButton = this.getString(think);
        textView3.setText(textButton);
        LottieAnimationView lottieAnimationView = (LottieAnimationView) this.getCachedView(R.id.animation);
        lottieAnimationView.setAnimation(animation);
        ((LottieAnimationView) this.getCachedView(R.id.animation)).playAnimation();
        CardView cardView = (CardView) this.getCachedView(R.id.tv_no_apps);
        ViewVisibilityKt.setVisible(cardView, notifications);
        // When true, the list is filled while any existing adapter is kept; when false, the
        // adapter is detached and dropped so the next fill rebuilds it.
        if (multiple) {
            this.setupAppsList();
        } else {
            RecyclerView r = (RecyclerView) this.getCachedView(R.id.rv_apps);
            r.setAdapter(null);
            this.appsAdapter = null;
        }
    }

    private final void setupAppsList() {
        // Builds the adapter only once while it exists; getContext being null makes requireNonNull
        // throw before the adapter is built.
        if (this.appsAdapter == null) {
            AppCache appCache = AppCache.INSTANCE;
            Context rContext = this.requireContext();
            List<AppModel> list = appCache.getApps(rContext);
            Context appContext = this.getContext();
            Objects.requireNonNull(appContext);
            this.appsAdapter = new AppsAdapter(list, appContext);
            RecyclerView recyclerView = (RecyclerView) this.getCachedView(R.id.rv_apps);
            recyclerView.setAdapter(this.appsAdapter);
        }
    }

    /**
     * Cooled look: the label shows the stored temperature unchanged, the state text is green, the
     * button only shows a toast, the no-apps card is visible, and no apps list is shown.
     */
    private final void showCooledState() {
        ((Button) this.getCachedView(R.id.btn_cool)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ToastUtilsKt.showToast(CpuCoolerFragment.this.getString(R.string.cpu_temperature_is_already_normal));
            }
        });
        ((ImageView) this.getCachedView(R.id.img_button_shadow)).setImageResource(R.drawable.hbutton_inactive);
        this.updateState(String.valueOf(temperature), R.drawable.hbutton, R.string.cooled, R.color.colorGreen, R.string.normal, R.string.temperature_good, R.raw.boost_ok_crop, true, false, R.color.colorAccent);
    }

    /**
     * A static accessor for the shared temperature; the private constructor leaves the fragment's
     * field as its only instance.
     */
    public static final class TemperatureHolder {
        public final float getTemperature() {
            return CpuCoolerFragment.getTemperature();
        }

        public final void setTemperature(float temperature) {
            CpuCoolerFragment.setTemperature(temperature);
        }

        private TemperatureHolder() {
        }
    }
}
